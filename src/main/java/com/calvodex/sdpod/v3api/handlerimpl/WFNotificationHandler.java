/*
 * Keeps a workflow notification action's recipients split into TO and CC lists while storing them
 * as one combined list for each kind of recipient. On create and edit, the TO and CC arrays of
 * users, org roles and placeholders are joined into the bean's combined arrays before the
 * superclass builds or updates the DataObject. Afterwards, each row of WF_Notify_Users,
 * WF_Notify_PlaceHolders and WF_Notify_Org_Roles gets its TYPE column set to "to" or "cc". On
 * read, the combined arrays are split back into TO and CC arrays using those TYPE values.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFNotificationHandler extends DefaultEntityHandler
{
    public  WFNotificationHandler(Entity entity)
    {
        super(entity);
    }

	private static Logger logger = Logger.getLogger(WFNotificationHandler.class.getName());
	@Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        // The combined arrays are written into the request's bean before super.convertToDO runs,
        // so the superclass sees them. When both TO and CC are empty for a kind, that kind's
        // combined array is left as it was.
        WFNotificationBean inputJSON = (WFNotificationBean)apiRequest.inputData.getCurrentBeanObject();
        JSONArray userArray = getAllValuesAsArr(inputJSON.getTOUsers(),inputJSON.getCCUsers());
        if(userArray.length()>0)
        {
        	inputJSON.setAllUsers(userArray);
        }

        JSONArray orgRolesArray = getAllValuesAsArr(inputJSON.getTOOrgRoles(),inputJSON.getCCOrgRoles());
        if(orgRolesArray.length()>0)
        {
        	inputJSON.setAllOrgRoles(orgRolesArray);
        }
        JSONArray placeHoldersArray = getAllValuesAsArr(inputJSON.getTOPlaceholders(),inputJSON.getCCPlaceholders());
        if(placeHoldersArray.length()>0)
        {
        	inputJSON.setAllPlaceholders(placeHoldersArray);
        }
		DataObject actionobj =  super.convertToDO(apiRequest);
		// TYPE can only be filled in once the DataObject exists. A null result, or one without the
		// WFNotificationAction table, is returned as is.
		if(actionobj != null &&  actionobj.containsTable("WFNotificationAction"))
		{
			setUserNotifyTypeInDO(actionobj,inputJSON);
			setPlaceHolderNotifyTypeInDO(actionobj,inputJSON);
			setOrgRoleNotifyTypeInDO(actionobj,inputJSON);
		}
		return actionobj;

    }

	/**
	 * Marks each row of tableName as "to" or "cc" by looking up its compareColumnName id in the
	 * two lists, removing each id once it has matched. An id in both lists is marked "to" on its
	 * first row; a second row with the same id then misses toIds and can be marked "cc". Rows
	 * whose id is in neither list keep their current value but are still passed to updateRow.
	 */
	public void setNotifyFieldTypeInDO(DataObject doObj,String tableName,String columnName,String compareColumnName,ArrayList<Long> toIds,ArrayList<Long> ccIds) throws Exception
	{
		if(doObj != null && doObj.containsTable(tableName))
		{
			Iterator userItr = doObj.getRows(tableName);
			while(userItr.hasNext())
			{
				Row typeRow = ((Row)userItr.next());
				Long userId = (Long)typeRow.get(compareColumnName);
				if(toIds.contains(userId))
				{
					typeRow.set(columnName, "to");
					// userId is declared Long, so this resolves to List.remove(Object) and removes
					// the value, not the element at that index.
					toIds.remove(userId);


				}
				else if(ccIds.contains(userId))
				{
					typeRow.set(columnName, "cc");
					ccIds.remove(userId);
				}

				doObj.updateRow(typeRow);
			}
		}
	}

	public void setUserNotifyTypeInDO(DataObject doObj,WFNotificationBean notifyAction) throws Exception
	{
		HashMap<Long,JSONObject> toUsers = notifyAction.getNotifyArrAsMap(notifyAction.getTOUsers());
		HashMap<Long,JSONObject> ccUsers = notifyAction.getNotifyArrAsMap(notifyAction.getCCUsers());
		// The key sets are copied into new lists because setNotifyFieldTypeInDO removes ids from
		// them as it matches rows, and the maps must stay untouched.
		setNotifyFieldTypeInDO(doObj,"WF_Notify_Users", "TYPE","USERID", new ArrayList<Long>(toUsers.keySet()), new ArrayList<Long>(ccUsers.keySet()) );
	}

	public void setPlaceHolderNotifyTypeInDO(DataObject doObj,WFNotificationBean notifyAction) throws Exception
	{
		HashMap<Long,JSONObject> toPlaceHolders = notifyAction.getNotifyArrAsMap(notifyAction.getTOPlaceholders());
		HashMap<Long,JSONObject> ccPlaceHolders = notifyAction.getNotifyArrAsMap(notifyAction.getCCPlaceholders());
		setNotifyFieldTypeInDO(doObj,"WF_Notify_PlaceHolders","TYPE","PLACEHOLDERID", new ArrayList<Long>(toPlaceHolders.keySet()), new ArrayList<Long>(ccPlaceHolders.keySet()) );
	}
	public void setOrgRoleNotifyTypeInDO(DataObject doObj,WFNotificationBean notifyAction) throws Exception
	{
		HashMap<Long,JSONObject> toOrgRoles = notifyAction.getNotifyArrAsMap(notifyAction.getTOOrgRoles());
		HashMap<Long,JSONObject> ccOrgRoles = notifyAction.getNotifyArrAsMap(notifyAction.getCCOrgRoles());
		setNotifyFieldTypeInDO(doObj,"WF_Notify_Org_Roles","TYPE","ORG_ROLEID", new ArrayList<Long>(toOrgRoles.keySet()), new ArrayList<Long>(ccOrgRoles.keySet()) );
	}
    @Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest,DataObject dobj) throws Exception
	{
		// The superclass bean's combined arrays are split into TO and CC arrays from the TYPE rows
		// in dobj before the raw keys below are removed from the response.
		WFNotificationBean notifyBean = (WFNotificationBean)super.convertToJSON(apiRequest,dobj);
		setNotifyUserInBean(dobj,notifyBean);
		setNotifyPlaceHoldersInBean(dobj,notifyBean);
		setNotifyOrgRolesInBean(dobj,notifyBean);

		notifyBean.remove("notify_users");
		notifyBean.remove("notify_org_roles");
		notifyBean.remove("notify_placeholders");
		notifyBean.remove("action_id");
		return notifyBean;
	}

	/**
	 * Returns null for a null dobj; otherwise the map always has both "to" and "cc" keys. For each
	 * type, the rows whose columnName equals that type are read, their compareColoumn id is looked
	 * up in objMap, and matches are collected in row order. Ids that are not in objMap are
	 * skipped, and a missing table leaves both arrays empty. Example: rows (USERID 3, to), (8,
	 * cc), (9, to), with objMap holding 3 and 8, give to=[obj3] and cc=[obj8].
	 */
	public HashMap<String,JSONArray> getTOAndCCArrayFromDO(DataObject dobj,String tablename,String columnName,String compareColoumn,HashMap<Long,JSONObject> objMap) throws Exception
	{
		if(dobj != null)
		{
			HashMap<String,JSONArray> toAndCcMap = new HashMap<String,JSONArray>();
			toAndCcMap.put("to",new JSONArray());
			toAndCcMap.put("cc",new JSONArray());
			HashSet<String> typeSet = new HashSet<String>(toAndCcMap.keySet());
			for(String type : typeSet)
			{
				if(dobj.containsTable(tablename))
				{
					JSONArray objArr = new JSONArray();
					Criteria toCrit = new Criteria(Column.getColumn(tablename,columnName),type,QueryConstants.EQUAL,false);
					Iterator toItr =  dobj.getRows(tablename, toCrit);
					while(toItr.hasNext())
					{
						Row toRow = (Row)toItr.next();
						Long id = (Long)toRow.get(compareColoumn);
						if(objMap.containsKey(id))
						{
							objArr.put(objMap.get(id));
						}
					}
					toAndCcMap.put(type,objArr);
				}
			}
			return toAndCcMap;
		}
		return null;
	}

	/**
	 * Nothing is done when the combined array is null or empty. A side with no matching rows keeps
	 * whatever the bean already holds for it.
	 */
	public void setNotifyUserInBean(DataObject dobj,WFNotificationBean notifyBean) throws Exception
	{
		if(notifyBean.getAllUsers() != null && notifyBean.getAllUsers().length()>0)
		{
			HashMap<Long,JSONObject> userMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllUsers());
			HashMap<String,JSONArray> userTOAndCCMap =  getTOAndCCArrayFromDO(dobj,"WF_Notify_Users","TYPE","USERID",userMap);
			if(userTOAndCCMap != null)
			{
				if(userTOAndCCMap.get("to").length()>0)
				{
					notifyBean.setTOUsers(userTOAndCCMap.get("to"));
				}
				if(userTOAndCCMap.get("cc").length()>0)
				{
					notifyBean.setCCUsers(userTOAndCCMap.get("cc"));
				}
			}
		}
	}

	/**
	 * Same split as setNotifyUserInBean, over WF_Notify_Org_Roles matched on ORG_ROLEID.
	 */
	public void setNotifyOrgRolesInBean(DataObject dobj,WFNotificationBean notifyBean) throws Exception
	{
		if(notifyBean.getAllOrgRoles() != null && notifyBean.getAllOrgRoles().length()>0)
		{
			HashMap<Long,JSONObject> orgRoleMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllOrgRoles());
			HashMap<String,JSONArray> orgTOAndCCMap =  getTOAndCCArrayFromDO(dobj,"WF_Notify_Org_Roles","TYPE","ORG_ROLEID",orgRoleMap);
			if(orgTOAndCCMap != null)
			{
				if(orgTOAndCCMap.get("to").length()>0)
				{
					notifyBean.setTOOrgRoles(orgTOAndCCMap.get("to"));
				}
				if(orgTOAndCCMap.get("cc").length()>0)
				{
					notifyBean.setCCOrgRoles(orgTOAndCCMap.get("cc"));
				}
			}
		}
	}

	/**
	 * Same split as setNotifyUserInBean, over WF_Notify_PlaceHolders matched on PLACEHOLDERID.
	 */
	public void setNotifyPlaceHoldersInBean(DataObject dobj,WFNotificationBean notifyBean) throws Exception
	{
		if(notifyBean.getAllPlaceholders() != null && notifyBean.getAllPlaceholders().length()>0)
		{
			HashMap<Long,JSONObject> placeHolderMap = notifyBean.getNotifyArrAsMap(notifyBean.getAllPlaceholders());
			HashMap<String,JSONArray> placeHolderTOAndCCMap =  getTOAndCCArrayFromDO(dobj,"WF_Notify_PlaceHolders","TYPE","PLACEHOLDERID",placeHolderMap);
			if(placeHolderTOAndCCMap != null)
			{
				if(placeHolderTOAndCCMap.get("to").length()>0)
				{
					notifyBean.setTOPlaceholders(placeHolderTOAndCCMap.get("to"));
				}
				if(placeHolderTOAndCCMap.get("cc").length()>0)
				{
					notifyBean.setCCPlaceholders(placeHolderTOAndCCMap.get("cc"));
				}
			}
		}
	}

	/**
	 * Concatenates the TO entries first and then the CC entries; null or empty inputs add nothing,
	 * so the result is never null. Duplicates are kept. Example: to=[a,b] and cc=[c] give [a,b,c].
	 * Every element must be a JSON object, because getJSONObject throws JSONException otherwise.
	 */
	public JSONArray getAllValuesAsArr(JSONArray toArray,JSONArray ccArray) throws Exception
	{
		JSONArray valueArray = new JSONArray();
		if(toArray != null && toArray.length()>0)
		{
			for(int i=0;i<toArray.length();i++)
			{
				JSONObject arrObj = toArray.getJSONObject(i);
				valueArray.put(arrObj);
			}
		}
		if(ccArray != null && ccArray.length()>0)
		{
			for(int i=0;i<ccArray.length();i++)
			{
				JSONObject arrObj = ccArray.getJSONObject(i);
				valueArray.put(arrObj);
			}
		}
		return valueArray;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest,DataObject dobj) throws Exception{
        // Same preparation as convertToDO, except that a kind with no TO or CC entries gets an
        // empty combined array. This way the superclass update sees an empty array rather than the
        // value the bean held before.
        WFNotificationBean inputJSON = (WFNotificationBean)apiRequest.inputData.getCurrentBeanObject();
        JSONArray userArray = getAllValuesAsArr(inputJSON.getTOUsers(),inputJSON.getCCUsers());
        if(userArray.length()>0)
        {
        	inputJSON.setAllUsers(userArray);
        }
		else{
            inputJSON.setAllUsers( new JSONArray());
        }

        JSONArray orgRolesArray = getAllValuesAsArr(inputJSON.getTOOrgRoles(),inputJSON.getCCOrgRoles());
        if(orgRolesArray.length()>0)
        {
        	inputJSON.setAllOrgRoles(orgRolesArray);
        }
		else{
            inputJSON.setAllOrgRoles( new JSONArray());
        }

        JSONArray placeHoldersArray = getAllValuesAsArr(inputJSON.getTOPlaceholders(),inputJSON.getCCPlaceholders());
        if(placeHoldersArray.length()>0)
        {
        	inputJSON.setAllPlaceholders(placeHoldersArray);
        }
		else{
            inputJSON.setAllPlaceholders( new JSONArray());

        }

		// TYPE is set only after the superclass update, because it is written onto the rows of the
		// updated dobj.
		super.updateDOForEdit(apiRequest,dobj);
		if(dobj != null && dobj.containsTable("WFNotificationAction"))
		{
			setUserNotifyTypeInDO(dobj,inputJSON);
			setPlaceHolderNotifyTypeInDO(dobj,inputJSON);
			setOrgRoleNotifyTypeInDO(dobj,inputJSON);
		}
	}

	
}
