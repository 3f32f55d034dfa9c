/*
 * For request_business_rule exports, hands the actions array to the inherited
 * processFetchedResultantJSONArrayForBackup as wfaction entities, with the business rule as their
 * parent. Each action therefore goes through the wfaction backup handling, while other fields are
 * left unchanged.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import org.json.JSONObject;

public class RequestBusinessRuleBackupHandler extends ExportInstanceAPIHandler {
    
    @Override
	protected void modifyEntityJSONFieldValue(InstanceEntity instanceBREntity, InstanceEntity parentInstanceBREntity,
			String fieldName, JSONObject fetchedResultantJSON) throws Exception {
    	String entityName = instanceBREntity.getAPIEntityName();
    	
    	if ("request_business_rule".equalsIgnoreCase(entityName) && "actions".equalsIgnoreCase(fieldName)) {
    		// getJSONArray throws if actions is missing or is not an array.
    		processFetchedResultantJSONArrayForBackup(InstanceEntity.getEntity("wfaction"), instanceBREntity, fetchedResultantJSON.getJSONArray(fieldName));
    	}
    }
    
}
