/*
 * Handles tags on a cached entity handler. Deleting a tag writes TAG_REMOVED history, with a Tags
 * diff row, to each work order that carried it. Update and delete are limited to administrators,
 * internal calls, or the tag's creator, who must still pass the parent's role check. Syslog
 * entries name the sub module Tag. Allowed-value lookups add TagUtil's criteria, and incoming tag
 * references are stamped with the referring entity's module id.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TagUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;

public class TagHandler extends CachedEntityHandler {
	
	public TagHandler(Entity entity)
    {
        super(entity);
    }

	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) {
		List<String> woIds = new ArrayList<String>();
		try{
			String tagName = (String) entityDO.getFirstValue("Tags", "TAGNAME");
			WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
			DataObject histObj = DataAccessUtil.getInstance().constructDataObject();
			// The tag's work-order links are read using the request's entity id before the parent
			// delete runs.
			DataObject obj =  DataAccessUtil.getInstance().get("WorkOrder_Tags",new Criteria(Column.getColumn("WorkOrder_Tags","TAGID"),apiRequest.entityId,QueryConstants.EQUAL));
			Iterator iter = obj.get("WorkOrder_Tags", "WORKORDERID");
			while(iter.hasNext()){
				String woId = iter.next().toString();
				woIds.add(woId);
				// Each linked work order gets a TAG_REMOVED history row. A diff row tied to that
				// row's HISTORYID records the Tags field with an empty string and the deleted
				// tag's name.
				Row historyRow = woUtil.createHistoryRow(new Long(woId), apiRequest.userId, "TAG_REMOVED");
				histObj.addRow(historyRow);
				histObj.addRow(woUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Tags", "", tagName));
			}
			// History is inserted only after the parent delete returns without error, so a failed
			// delete leaves no TAG_REMOVED rows.
			super.handleDelete(entityDO, apiRequest, entityJSON);
			// When the tag was on no work order, nothing is inserted.
			if(!histObj.isEmpty()){
				DataAccessUtil.getInstance().add(histObj);
			}
		}
		catch(Exception ex){
			// Errors are logged and rethrown unchecked, so the caller sees a failed delete.
			LOGGER.log(Level.SEVERE, "Error while deleting tags", ex);
			throw new RuntimeException(ex);
		}		
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		EntityOperation oper = authInfo.originalEntityOperation;
		// Only delete and update are restricted here; every other operation goes straight to the
		// parent check.
		if (oper.equals(EntityOperation.DELETE) || oper.equals(EntityOperation.UPDATE)) {
			if(apiRequest.isUserInRole("SDAdmin")){
				return Boolean.TRUE;
			}
			else if(apiRequest.isInternalCall()){
				return true;
			}
			// The creator is read from the stored bean when it has created_by, otherwise from the
			// request bean. A non-creator is refused at once, and the creator still faces the
			// parent authorization.
			Long createdById = (authInfo.oldBean != null && authInfo.oldBean.has("created_by"))
					? authInfo.oldBean.getJSONObject("created_by").getLong("id")
					: eob.getJSONObject("created_by").getLong("id");
			if (!(apiRequest.userId.equals(createdById))) {
				return Boolean.FALSE;
			}
		}
		return super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
	}

	@Override
	protected HashMap<String,String> getSysLogInfo(EntityBeanObject resultJSON,EntityOperation operation, Map<String, FieldDiff> fieldDiff) 
	{
		// When the parent returns null or a map without sub_module, the map is returned as is and
		// no sub_module is added.
		HashMap<String,String> sysLogInfo =   super.getSysLogInfo(resultJSON, operation, fieldDiff);
		// Report tag operations under their own sub module name
		if(sysLogInfo!=null && sysLogInfo.containsKey("sub_module"))
		{
			sysLogInfo.remove("sub_module");
		 	sysLogInfo.put("sub_module", "Tag"); 
		}
		return sysLogInfo;
	}
	
	public Boolean isUpdateOperationNeededForAddRefEntityBefore()
	{
		return false;
	}

	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData,
			Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {

		// The parent's base criteria are merged with TagUtil's tag criteria, which depend on the
		// referring entity, its id, and the request.
		crit = super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData,currentValueInDB,joins,apiRequest);
		crit = SDPAPIUtil.mergeCriteria(crit, TagUtil.getInstance().getCriteriaForTags(crit, referringEntity,
				referringEntityId, apiRequest));
		return crit;
	}

	@Override
	public JSONArray checkAllowedValuesAndGetIDs(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONArray thisEntityJSONArray, ArrayList<Long> currentValuesInDB) throws Exception
	{
		
		// Each tag object in the caller's array is modified in place to carry the module resolved
		// from the referring entity, so every tag in one call is validated against the same
		// module.
		Long moduleId = TagUtil.getInstance().getModuleIdForTags(referringEntity);
		int length = thisEntityJSONArray.length();
		 for(int i=0;i<length;i++)
		 {
			 thisEntityJSONArray.getJSONObject(i).put("module", EntityBeanUtil.getTempObject("module", moduleId));
		 }
		
		return super.checkAllowedValuesAndGetIDs(referringEntity, referringField, referringEntityId, thisEntityJSONArray, currentValuesInDB);
	}

}
