/*
 * Cleans worklog template JSON during export. Ids are stripped from every layout, section and
 * field, and the entity key from every section. Fields whose names appear in the shared list of
 * reference-entity custom fields are removed from each section, and the same names are removed
 * from udf_fields values.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorklogTemplateBackupHandler extends ExportInstanceAPIHandler {
	
	@Override
	protected Boolean preInvokeForEntityJSON(InstanceEntity instanceBREntity, JSONObject fetchedResultantJSON) throws Exception {
		
		// layouts, each layout's sections and each section's fields must all be present, or
		// getJSONArray throws and the exception goes to the caller.
		for( Object layoutObject : fetchedResultantJSON.getJSONArray("layouts") ) {
			
			JSONObject layoutJSON = (JSONObject) layoutObject;
			
			layoutJSON.remove("id");
			
			for ( Object sectionObject : layoutJSON.getJSONArray("sections") ) {
				
				JSONObject sectionJSON = (JSONObject) sectionObject;
				
				sectionJSON.remove("id");
				sectionJSON.remove("entity");
				
				JSONArray fieldsArray = sectionJSON.getJSONArray("fields");
				
				List<String> referEntityUdfFields = (List<String>) this.getSpecialHandlingObject().get("worklog_udffields_with_reference_Entity");
				
				if( fieldsArray.length() > 0 ) {
					
					// Walks backwards so that removing an index does not shift fields still to be
					// visited. Field ids are dropped from every field.
					for ( int i = fieldsArray.length() - 1;i >= 0; i-- ) {
						
						JSONObject udfJSON = fieldsArray.getJSONObject(i);
						
						udfJSON.remove("id");
						
						// For example, fields [a, b, c] with only b listed: at i=2 c stays, at i=1
						// b is removed, at i=0 a stays, giving [a, c]. Without the list, fields
						// only lose their ids.
						if(	referEntityUdfFields != null && referEntityUdfFields.contains(udfJSON.getString("name")) ) {
							
							fieldsArray.remove(i);
							
						}
						
					}
					
				}
			}
		}
		
		return false;
	}
	
	@Override
	protected void modifyEntityJSONFieldValue(InstanceEntity instanceBREntity,
			InstanceEntity parentInstanceBREntity,String fieldName,
			JSONObject fetchedResultantJSON) throws Exception {
		
		// Unlike the worklog handler, this applies whether or not there is a parent entity. Names
		// missing from udf_fields are skipped.
		if ( "udf_fields".equalsIgnoreCase(fieldName) ) {
			
			List<String> referEntityUdfFields = (List<String>) this.getSpecialHandlingObject().get("worklog_udffields_with_reference_Entity");
			
			if ( referEntityUdfFields != null ) {
				
				for ( String referEntityUdfField : referEntityUdfFields ) {
					
					if(fetchedResultantJSON.getJSONObject(fieldName).keySet().contains(referEntityUdfField)) {
						
						fetchedResultantJSON.getJSONObject(fieldName).remove(referEntityUdfField);
						
					}
					
				}
				
			}
			
		}
		
	}
	
}
