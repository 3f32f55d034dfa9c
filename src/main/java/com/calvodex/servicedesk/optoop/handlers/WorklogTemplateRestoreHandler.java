/*
 * Prepares worklog templates for restore on the target. beforeEntityRestore first clears the
 * default flag on existing base_worklog templates, and then preInvokeForEntityJSON renames each
 * template's udf_ fields in place. The renaming reads the old-to-new API name map from the shared
 * special-handling object, so that map decides every new name.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import java.util.Map;

import org.json.JSONObject;

public class WorklogTemplateRestoreHandler extends ImportInstanceAPIHandler {
	
	@Override
	protected void beforeEntityRestore() throws Exception {
		
		// Before templates are restored, clears IS_DEFAULT on every template currently marked
		// default whose entity has API name base_worklog.
		UpdateQuery updateQuery = new UpdateQueryImpl("TemplateDefinition");
		
		updateQuery.setUpdateColumn("IS_DEFAULT", false);
		
		Criteria criteria = new Criteria(Column.getColumn("TemplateDefinition", "ENTITY_ID"), Column.getColumn("EntityDefinition", "ENTITY_ID"), QueryConstants.EQUAL);
		
		criteria = criteria.and(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "base_worklog", QueryConstants.EQUAL));
		
		// The entity filter sits in the join condition, so only templates joined to a base_worklog
		// entity are updated, and the criteria below narrows them to rows now marked default.
		Join join = new Join("TemplateDefinition", "EntityDefinition", criteria, Join.INNER_JOIN);
		updateQuery.addJoin(join);
		
		updateQuery.setCriteria(new Criteria(Column.getColumn("TemplateDefinition", "IS_DEFAULT"), true, QueryConstants.EQUAL));
		
		ResourcesUtil.getInstance().update(updateQuery);
		
	}
	
	@Override
	protected boolean preInvokeForEntityJSON(InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		
		// A template without layouts is passed on unchanged.
		if( !backupEntityJSON.keySet().contains("layouts") ) {
			return false;
		}
		
		for ( Object layoutObject : backupEntityJSON.getJSONArray("layouts") ) {
			
			JSONObject layoutJSON = (JSONObject) layoutObject;
			
			// Each layout must hold a sections array and each section a fields array, since
			// getJSONArray throws a JSONException when the key is missing.
			for ( Object sectionObject : layoutJSON.getJSONArray("sections") ) {
				
				JSONObject sectionJSON = (JSONObject) sectionObject;
				
				for ( Object udfFieldObject : sectionJSON.getJSONArray("fields") ) {
					
					JSONObject udfJSON = (JSONObject) udfFieldObject;
					
					String oldUdfApiName = udfJSON.getString("name");
					
					// Only names starting with udf_ are renamed, using the old-to-new API name
					// map. System fields keep their names.
					if (oldUdfApiName.startsWith("udf_")) {
						
						// With no map, or no entry for the old name, this is null. org.json's put
						// with a null value removes the key, so a field such as udf_x with no
						// mapping loses its name.
						String newUdfApiName = this.getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? ((Map<String, String>) this.getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(oldUdfApiName) : null;
						
						udfJSON.put("name", newUdfApiName);
						
					}
					
				}
				
			}
			
		}
		
		return false;
		
	}
	
}
