/*
 * During export, removes the category object from each UDF field. When that category was named
 * task, in any case, a module object named base_task is put in its place; other categories are
 * simply dropped.
 */
package com.calvodex.servicedesk.optoop.handlers;

import org.json.JSONObject;

public class TaskUDFFieldBackupHandler extends ExportInstanceAPIHandler {
	private static final String TASK = "task";
	private static final String CATEGORY = "category";

	@Override
	protected void modifyEntityJSONFieldValue(InstanceBREntityMetaDataHolder.InstanceEntity instanceBREntity, InstanceBREntityMetaDataHolder.InstanceEntity parentInstanceBREntity,String fieldName, JSONObject fetchedResultantJSON) throws Exception
    {
        final String entityName = instanceBREntity.getAPIEntityName();
        if("udf_field".equalsIgnoreCase(entityName) 
        		&& CATEGORY.equalsIgnoreCase(fieldName))
        {
        	final JSONObject removedCatogeryField = (JSONObject) fetchedResultantJSON.remove(CATEGORY);
        	if(removedCatogeryField.getString("name").equalsIgnoreCase(TASK))
        	{
        		fetchedResultantJSON.put("module",  new JSONObject().put("name", "base_task"));	
        	}
        }
    }
	
}
