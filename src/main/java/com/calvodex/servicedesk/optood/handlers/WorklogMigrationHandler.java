/*
 * Fetches one worklog under its parent entity and reshapes it: the raw value inside time_spent is
 * removed, the shared default transform runs, and worklogs under a change are moved to the
 * "change_worklog" key. getData ties these steps together. It reads the response for this entity's
 * key and the parent's name and key, then returns the transformed JSON.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger.getLogger(WorklogMigrationHandler.class.getName());
	public WorklogMigrationHandler() {
		logger.log(Level.INFO, "WorklogMigrationHandler instantiated");
	}


    @Override
    public String getPluralName() throws Exception{
        // Appends "s" to entityName, so a name of "worklog" would give "worklogs".
        return entityName+"s";
    }


    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
    	JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSON(entityName, entityDetails.getPrimaryKeyValue(), parentEntityDetails.getEntityName(), parentEntityDetails.getPrimaryKeyValue(), null, null, entityDetails.getApiFramework());
        //convert to od worklog compatible format
        return getTransformedEntityData(entityData);

    }

    @Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
    	JSONObject entityJSON = (JSONObject) entityData.get(entityName);
    	
		// Only time_spent's "value" member is removed; any other members it holds are passed on to
		// the superclass transform.
		if (entityJSON.has("time_spent")) {
			JSONObject time_spent = (JSONObject) entityJSON.get("time_spent");
			if (time_spent.has("value")) {
				time_spent.remove("value");
			}
		}
		
		entityData = super.getTransformedEntityData(entityData);
		
		// change worklogs are sent under their own key
		if("change".equals(entityDetails.getParentEntityName())){
			entityData.put("change_worklog", entityData.get(entityName));
			entityData.remove(entityName);
		}

    	return entityData;
    }
    
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception{
        Map<String, String> renamedAttributes = new HashMap<String, String>();
    	renamedAttributes.put("other_cost", "other_charge");
    	renamedAttributes.put("owner_cost", "tech_charge");
    	renamedAttributes.put("total_cost", "total_charge");
    	renamedAttributes.put("created_time", "recorded_time");
    	renamedAttributes.put("type", "worklog_type");
    	return renamedAttributes;
    }
}
