/*
 * Fetches and reshapes sub-entities of a parent record (reminders, notes, drafts, worklog timers)
 * for migration. Each method branches on the inherited entityName. getData picks one of two
 * utility fetch calls, passing this entity's key and the parent's name and key. It then runs the
 * response through getTransformedEntityData, which adjusts entity-specific fields around the base
 * transformation. The plural name, the listed string fields and the attribute renames are likewise
 * chosen by entity name.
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

    public RequestSubEntityHandler () {
        logger.log(Level.INFO,"RequestSubEntityHandler instantiated");
    }

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		// Reminders go through getResponseJSONViaOD with a false flag; every other entity uses
		// getResponseJSON with this entity's API framework.
		if(entityName.equals("reminder")){
			JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, false);
			return getTransformedEntityData(entityData);
			}
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(),null,null,entityDetails.getApiFramework());
		return getTransformedEntityData(entityData);
	}

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		// Before the base transformation runs, the object returned under "note" is moved to the
		// "request_note" key; if the "note" key is missing, get throws.
		if(entityName.equals("request_note")){
			JSONObject entityJSON = (JSONObject) entityData.get("note");
			entityData.remove("note");
			entityData.put(entityName, entityJSON);
		}
        // Drafts and reminders are adjusted between this base pass and a second base pass at the
        // return.
        entityData = super.getTransformedEntityData(entityData);
        if(entityName.equals("reminder")) {
        	JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        	entityJSON.put("is_trashed", false);
        	
        }
        if(entityName.equals("draft")) {
        	JSONObject entityJSON = (JSONObject) entityData.get(entityName);
        	// Each recipient list is filtered through removeinvalidmailaddress only when its key
        	// exists and holds at least one entry.
        	if(entityJSON.has("to") && entityJSON.optJSONArray("to").length() > 0 ) {
        		entityJSON.put("to", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("to")));
        	}
        	if(entityJSON.has("cc") && entityJSON.optJSONArray("cc").length() > 0 ) {
        		entityJSON.put("cc", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("cc")));
        	}
        }
        return super.getTransformedEntityData(entityData);
    }

    @Override
    public String getPluralName() throws Exception {
    	// request_note maps to "notes", and the next three names just gain an "s", so
    	// "worklog_timer" becomes "worklog_timers"; any other name yields null.
    	if(entityName.equals("request_note")){
			return "notes";
		}
    	else if(entityName.equals("draft") || entityName.equals("worklog_timer") || entityName.equals("reminder")){
    		return entityName+"s";
    	}
        return null;
    }
    
    @Override
    public ArrayList<String> getODSDPSafeStrFields () throws Exception{
        // Entities not named below, such as request_note, get an empty list.
        ArrayList<String> list = new ArrayList<>();
        if(entityName.equals("worklog_timer")){
            list.add("comment");
        }
        else if(entityName.equals("reminder")){
            list.add("summary");
            list.add("status");
        }
        else if(entityName.equals("draft")){
            list.add("subject");
        }
        return list;
    }
    
    @Override
        public Map<String, String> getOPtoODAtrributeMap() throws Exception{
		// Only request notes get their own map; other entities fall back to the base class
		// mapping.
		if(entityName.equals("request_note")){
            Map<String, String> renamedAttributes =
                    new HashMap<>();
            renamedAttributes.put("added_by", "created_by");
            renamedAttributes.put("added_time", "created_time");
            return renamedAttributes;
		}
        return super.getOPtoODAtrributeMap();
    }
}
