/*
 * During export, strips display_value and value from the estimated_effort object of task templates
 * and keeps its other keys; other entities and fields pass through unchanged.
 */
package com.calvodex.servicedesk.optoop.handlers;

import org.json.JSONObject;

public class TaskTemplateBackupHandler extends ExportInstanceAPIHandler {
	private static final String ESTIMATED_EFFORT = "estimated_effort";

	@Override
	protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity,String fieldName, JSONObject fetchedResultantJSON) throws Exception
    {
        final String entityName = instanceBREntity.getAPIEntityName();
        if("task_template".equalsIgnoreCase(entityName) 
        		&& ESTIMATED_EFFORT.equalsIgnoreCase(fieldName))
        {
        	// Requires estimated_effort to be an object; getJSONObject throws when it is missing
        	// or of another type.
        	JSONObject estimatedEffortJSJsonObject =  fetchedResultantJSON.getJSONObject(ESTIMATED_EFFORT);
        	estimatedEffortJSJsonObject.remove("display_value");
        	estimatedEffortJSJsonObject.remove("value");
        }
    }
}
