/*
 * Cleans workflow action and request rule action JSON during export. For field-update actions, the
 * action key is removed from each entry in the field_update array. sub_rules, given as one object
 * or as an array, is handed back to the export processing as wfactionsubrule data with the current
 * entity as its parent.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionBackupHandler extends ExportInstanceAPIHandler {
	
	@Override
	protected void modifyEntityJSONFieldValue(
			InstanceEntity instanceBREntity,
			InstanceEntity parentInstanceBREntity,
			String fieldName,
			JSONObject fetchedResultantJSON) throws Exception {
		
		String entityName = instanceBREntity.getAPIEntityName();
		
		if ( "wfaction".equalsIgnoreCase(entityName) || "request_rule_action".equalsIgnoreCase(entityName) ) {
			
			if ("type".equalsIgnoreCase(fieldName)) {
				
				// Only a type of field_update that also has a field_update array is changed. Each
				// entry keeps everything except its action key.
				if ( fetchedResultantJSON.get(fieldName) != null && fetchedResultantJSON.getString(fieldName).equalsIgnoreCase("field_update") && fetchedResultantJSON.keySet().contains("field_update") ) {
					
					JSONArray fieldUpdateArray = fetchedResultantJSON.getJSONArray("field_update");
					
					for ( int i = 0;i < fieldUpdateArray.length(); i++ ) {
						
						JSONObject fieldUpdateJSON = fieldUpdateArray.getJSONObject(i);
						
						fieldUpdateJSON.remove("action");
						
					}
					
				}
				
			}
			else if ("sub_rules".equalsIgnoreCase(fieldName)) {
				
				// The instanceof check picks the single-object or the array path. sub_rules of any
				// other shape is left as it is.
				if ( fetchedResultantJSON.get(fieldName) instanceof JSONObject ) {
					
					processFetchedResultantJSONForBackup(InstanceEntity.getEntity("wfactionsubrule"), instanceBREntity, fetchedResultantJSON.getJSONObject(fieldName));
					
				}
				else if ( fetchedResultantJSON.get(fieldName) instanceof JSONArray ) {
					
					processFetchedResultantJSONArrayForBackup(InstanceEntity.getEntity("wfactionsubrule"), instanceBREntity, fetchedResultantJSON.getJSONArray(fieldName));
					
				}
				
			}
			
		}
		
	}
	
}
