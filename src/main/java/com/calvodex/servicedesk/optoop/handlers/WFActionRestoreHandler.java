/*
 * Adjusts workflow action and request rule action JSON during import. sub_rules, as one object or
 * an array, is rebuilt through the wfactionsubrule restore logic with the current action as its
 * parent. For field-update actions, each numeric value is treated as a source id of the entity
 * named by that entry, and it is replaced with the matching target id when one is known.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFActionRestoreHandler extends ImportInstanceAPIHandler {
	
	@Override
	protected boolean modifyEntityJSONFieldValue(
														String fieldName,
														InstanceEntity instanceEntity,
														InstanceEntity parentInstanceEntity,
														JSONObject entityJSON, String apiURLPath) {
		
		Entity entityObj = instanceEntity.getAPIEntityObj();
		
		if ( "wfaction".equalsIgnoreCase(entityObj.getName()) || "request_rule_action".equalsIgnoreCase(entityObj.getName()) ) {
			
			// true is returned once sub_rules is seen, even when its value is neither an object
			// nor an array and nothing was rebuilt.
			if (fieldName.equalsIgnoreCase("sub_rules")) {
				
				Entity subRuleEntity = Entity.getByName("wfactionsubrule");
				
				if ( entityJSON.get(fieldName) instanceof JSONObject ) {
					
					reconstructRestoreJSON(InstanceEntity.getEntity(subRuleEntity.getName()), instanceEntity, entityJSON.getJSONObject(fieldName), apiURLPath);
					
				}
				else if ( entityJSON.get(fieldName) instanceof JSONArray ) {
					
					reconstructJSONArray(InstanceEntity.getEntity(subRuleEntity.getName()), instanceEntity, entityJSON.getJSONArray(fieldName), apiURLPath);
					
				}
				
				return true;
				
			}
			else if ("type".equalsIgnoreCase(fieldName)) {
				
				if ( entityJSON.get(fieldName) != null && "field_update".equalsIgnoreCase(entityJSON.getString(fieldName)) && entityJSON.keySet().contains("field_update") ) {
					
					JSONArray fieldUpdateArray = entityJSON.getJSONArray("field_update");
					
					for ( int i = 0;i < fieldUpdateArray.length(); i++ ) {
						
						JSONObject fieldUpdateJSON = fieldUpdateArray.getJSONObject(i);
						
						String fieldUpdateEntityName = fieldUpdateJSON.getString("name");
						
						// Only numeric values are remapped. For example, name "site" with value 42
						// becomes that entity's target id for source id 42. If no mapping exists,
						// 42 stays, and text values are never touched.
						if ( fieldUpdateJSON.get("value") instanceof Number ) {
							
							Long oldID = fieldUpdateJSON.getLong("value");
							
							Long newID = getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity(fieldUpdateEntityName), oldID);
							
							if ( newID != null ) {
								
								fieldUpdateJSON.put("value", newID);
								
							}
							
						}
						
					}
					
					// true is returned only for the field_update case. Any other type value falls
					// through to false.
					return true;
				}
				
			}
			
		}
		
		return false;
	}
	
}
