/*
 * During worklog export, removes from the top-level udf_fields object every custom field listed
 * under the shared worklog_udffields_with_reference_Entity key, which WorklogUDFFieldBackupHandler
 * fills. If that list has not been filled yet, nothing is removed.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.List;

import org.json.JSONObject;

public class WorklogBackupHandler extends ExportInstanceAPIHandler {
	
	@Override
	protected void modifyEntityJSONFieldValue(InstanceEntity instanceBREntity,
				InstanceEntity parentInstanceBREntity,String fieldName,
				JSONObject fetchedResultantJSON) throws Exception {
		
		// The parent check limits this to the worklog itself and not nested entities. An empty
		// udf_fields object is skipped.
		if( parentInstanceBREntity == null && "udf_fields".equalsIgnoreCase(fieldName) && !fetchedResultantJSON.getJSONObject(fieldName).isEmpty() ) {
			
			List<String> worklogUDFFieldsWithReferenceEntityList = (List<String>) this.getSpecialHandlingObject().get("worklog_udffields_with_reference_Entity");
			
			if( worklogUDFFieldsWithReferenceEntityList != null ) { 
				
				for ( String udfFieldName : worklogUDFFieldsWithReferenceEntityList ) {
					
					fetchedResultantJSON.getJSONObject(fieldName).remove(udfFieldName);
					
				}
				
			}
			
		}
		
	}
	
}
