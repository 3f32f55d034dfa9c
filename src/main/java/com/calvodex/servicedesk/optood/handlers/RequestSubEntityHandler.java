/*
 * Fetches child records of a request, scoped by the parent's entity name and primary key, then
 * transforms them. Reminders come through getResponseJSONViaOD with false as the final argument.
 * Every other entity comes through getResponseJSON with the details' API framework. The transform
 * moves a note's "note" key to the entity's own name and sets "is_trashed" false on reminders.
 * getPluralName, getODSDPSafeStrFields and getOPtoODAtrributeMap each vary their result by
 * entityName.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestSubEntityHandler extends DefaultEntityMigrationHandler {
	
	private static Logger logger = Logger.getLogger(RequestSubEntityHandler.class.getName());
	
	public RequestSubEntityHandler() {
		logger.log(Level.INFO, "RequestSubEntityHandler instantiated");
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		JSONObject entityData = null;
		
		if(entityName.equals("reminder")) {
			entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(),
					parentEntityDetails.getPrimaryKeyValue(), null, null, false);
			return getTransformedEntityData(entityData);
		}
		
		entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(),
				null, null, entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		if(entityName.equals("request_note")) {
			// The response holds the note under "note"; it is moved to "request_note" so later
			// steps find the record under the entity's own name.
			JSONObject entityJSON = (JSONObject) entityData.get("note");
			entityData.remove("note");
			entityData.put(entityName, entityJSON);
		}
		
		// The inherited transform runs here and again on its own output in the return, for every
		// entity; is_trashed is set between the two runs.
		entityData = super.getTransformedEntityData(entityData);
		
		if(entityName.equals("reminder")) {
			JSONObject entityJSON = (JSONObject) entityData.get(entityName);
			// Every migrated reminder is marked not trashed, whatever the source value.
			entityJSON.put("is_trashed", false);
		}
		
		return super.getTransformedEntityData(entityData);
	}
	
	@Override
	public String getPluralName() throws Exception {
		if(entityName.equals("request_note")) {
			// Only these three names have a plural: "notes", "worklog_timers" and "reminders"; any
			// other name gets null, not the inherited plural.
			return "notes";
		}
		else if(entityName.equals("worklog_timer") || entityName.equals("reminder")) {
			return entityName + "s";
		}
		return null;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// A new list is built on each call; names other than worklog_timer and reminder get an
		// empty list.
		ArrayList<String> list = new ArrayList<>();
		if(entityName.equals("worklog_timer")) {
			list.add("comment");
		}
		else if(entityName.equals("reminder")){
			list.add("summary");
			list.add("status");
		}
		return list;
		}
	
	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		if(entityName.equals("request_note")) {
			// Only notes rename added_by to created_by and added_time to created_time; other
			// entities use the inherited map.
			Map<String, String> renamedAttributes = new HashMap<String, String>();
			renamedAttributes.put("added_by", "created_by");
			renamedAttributes.put("added_time", "created_time");
			return renamedAttributes;
		}

		return super.getOPtoODAtrributeMap();
	}

}
