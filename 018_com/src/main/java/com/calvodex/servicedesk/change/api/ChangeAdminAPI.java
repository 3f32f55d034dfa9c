/*
 * Exposes change SLA administration as JSON operations over request maps, and turns ids into
 * id/name pairs. Each SLA method pulls its arguments from the input map by key ("id", "changeSLA"
 * or "changeSLA_order"). It passes them to the shared AccessTheChangeAdmin instance, which checks
 * the caller's role before delegating, and puts the result under the "changeSLA" key. Name lookup
 * picks the utility that matches a field name.
 */
package com.calvodex.servicedesk.change.api;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.admin.ChangeSLAUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChangeAdmin;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ChangeAdminAPI
{

	/**
	 * Converts a list of maps, each holding a numeric "id", into Longs in list order. A null or
	 * non-map element, or an id that is missing or neither Long nor Integer, raises
	 * ServiceDeskException with listName appended to the message.
	 */
	private ArrayList<Long> getIdsFromInput(ArrayList list,String listName)
			throws ServiceDeskException
	{
		ArrayList<Long> ret =new ArrayList<Long>();
		for(int i=0;i<list.size();i++){
			if(list.get(i)==null || !(list.get(i) instanceof HashMap))
			{
				throw new ServiceDeskException("Bad input"+listName);
			}else{
				Object id=(((HashMap) list.get(i)).get("id"));
				if(id==null||!(id instanceof Long||id instanceof Integer)){
					throw new ServiceDeskException("Bad input. id should be a number"+listName);
				}else{
					// The Long cast fails for an Integer id and the catch widens it instead, so an
					// element {"id": 5} given as an Integer yields 5L.
					try{
						id=(Long)id;
					}catch(ClassCastException e){
						id=((Integer)id).longValue();
					}
					ret.add((Long)id);
				}
			}
		}
		return ret;
	}
	
	public JSONObject getSLA(HashMap inp) throws Exception
	{
		JSONObject returnJson=new JSONObject();
		ArrayList slaList=null;
		ArrayList ids=(ArrayList)inp.get("id");
		// Without an "id" key every SLA is fetched: no site restriction is passed and deleted SLAs
		// are not excluded.
		if(ids==null){
			slaList=AccessTheChangeAdmin.getInstance().getListOfSLA(null,false);
			returnJson.put("changeSLA",slaList);
		}else{
			slaList=AccessTheChangeAdmin.getInstance().getGivenListOfSLA(ids);
			// A single result is returned as a bare object rather than a one-element list, so
			// callers must handle both shapes of "changeSLA".
			if(slaList.size()==1)
			{
				returnJson.put("changeSLA",slaList.get(0));
			}
			else
			{
				returnJson.put("changeSLA",slaList);
			}
		}
		
		return returnJson;
	}

	public JSONObject updateSLA(HashMap inp) throws Exception
	{
		JSONObject returnJson=new JSONObject();
		ArrayList slaList=null;
		HashMap<String,Object> slaMap=(HashMap<String,Object>)inp.get("changeSLA");
		ArrayList ids=(ArrayList)inp.get("id");
		slaList=AccessTheChangeAdmin.getInstance().updateSLA(slaMap,ids);
		if(slaList.size()==1)
		{
			returnJson.put("changeSLA",slaList.get(0));
		}
		else
		{
			returnJson.put("changeSLA",slaList);
		}
		return returnJson;
	}

	public JSONObject addSLA(HashMap inp) throws Exception
	{
		JSONObject returnJson=new JSONObject();
		HashMap<String,Object> slaMap=(HashMap<String,Object>)inp.get("changeSLA");
		// The single SLA map is wrapped in a list because the add call takes a batch, and only the
		// first returned entry is reported.
		ArrayList slaToBeAdded=new ArrayList();
		slaToBeAdded.add(slaMap);
		ArrayList slaList=AccessTheChangeAdmin.getInstance().addSLA(slaToBeAdded);	
		returnJson.put("changeSLA",slaList.get(0));
		return returnJson;
	}

	public void reorderSLA(HashMap inp) throws Exception
	{
		JSONObject returnJson=new JSONObject();
		ArrayList slaOrder=(ArrayList)inp.get("changeSLA_order");
		AccessTheChangeAdmin.getInstance().reorderSLA(slaOrder);
	}

	public JSONObject deleteSLA(HashMap inp) throws Exception
	{
		JSONObject returnJson=new JSONObject();
		ArrayList ids=(ArrayList)inp.get("id");
		HashMap<String,ArrayList<Long>> slaList=AccessTheChangeAdmin.getInstance().deleteGivenListOfSLA(ids);
		returnJson.put("changeSLA",slaList);
		return returnJson;
	}

	/**
	 * Builds one {id, name} map per element, in array order, and each element must be a Long. An
	 * empty array returns null rather than an empty list, because the list is only created at
	 * index zero.
	 */
	public ArrayList constructIdAsObj(Object value[],String fieldName) throws Exception 
	{
		ArrayList ret=null;
		for(int i=0;i<value.length;i++)
		{
			if(i==0)
			{
				ret=new ArrayList();
			}
			Long id=(Long)value[i];
			String name=getNameOfAField(fieldName,id);
			HashMap<String,Object> val=new HashMap();
			val.put("id",id);
			val.put("name", name);
			ret.add(val);
		}
		return ret;
	}

	/**
	 * Resolves the display name of id for the given kind of field. An unrecognised fieldName
	 * returns null, and a null fieldName throws on the first comparison.
	 */
	public String getNameOfAField(String fieldName,Long id) throws Exception
	{
		if(fieldName.equals("type"))
		{
			return (String)ChangeAdminUtil.getInstance().getAllChangeTypeDefinition().get(id);
		}
		else if(fieldName.equals("impact"))
		{
			return SDUtil.getImpactName(id, null);
		}
		else if(fieldName.equals("category"))
		{
			return SDUtil.getCategoryName(id, null);
		}
		else if(fieldName.equals("services"))
		{
			return (String) SDUtil.serviceDefinition(id, true).get(id);
		}
		else if(fieldName.equals("risk"))
		{
			return (String) SDUtil.riskDefinition((id)).get(id);
		}
		else if(fieldName.equals("change_roles"))
		{
			return ChangeAdminUtil.getInstance().getRoleDisplayName(id);
		}
		else if(fieldName.equals("changeSLA"))
		{
			return ChangeSLAUtil.getInstance().getName(id);
		}
		else if(fieldName.equals("user"))
		{
			return SDUtil.getUserName(id, null);
		}
		return null;
	}
}
