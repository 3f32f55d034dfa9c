/*
 * Adjusts checklist imports in two places. A checklist item template reference is resolved by
 * searching item_detail records for a non-deleted entry with the given name, while other
 * references use the inherited lookup. After the inherited preprocessing, each entry of
 * checklist_items is wrapped together with its position.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChecklistsImportAgent extends DefaultImportAgent{
	
	public ChecklistsImportAgent(String module) {
		super(module);
	}

	/**
	 * Returns false instead of passing on any exception from the inherited wizard check.
	 */
	public boolean isAllowedToViewImportWizard(String module, String parentEntity, Long parentEntityId) throws Exception {
		try {
			return super.isAuthorizedToViewImportWizard(parentEntity, parentEntityId);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	@Override
	public Long getRefEntityId(Entity referEntity, Field field, String reqPath, JSONObject referEntityJSON)
			throws Exception {
		Long refEntityId = null;
		if("checklist_item_template".equalsIgnoreCase(referEntity.getName())) {
			try {
				// The criteria pair the referenced name with deleted set to false, joined by AND,
				// and the record returned by searchAndGet supplies the id.
				JSONObject search = RuleParser.getCriteriaObject("name", referEntityJSON.getString("name"), 0);
				RuleParser.combine(search, RuleParser.getCriteriaObject("deleted", false, 0), " AND ".trim());
				Rule rule = new Rule.Builder().withExpression(RuleParser.fromJSONObject(search)).build();
				
				APIHandler handler = Entity.getByName("item_detail").getHandlerInstance();
				// A handler of another type, no match, or any exception (including a missing name
				// key) leaves the result null.
				if(handler instanceof DefaultEntityHandler) {
					DefaultEntityHandler defaultHandler = (DefaultEntityHandler)handler;
					EntityBeanObject eob = defaultHandler.searchAndGet(rule);
					if(eob!=null) {
						refEntityId = eob.getLong("id");
					}
				}
			}catch(Exception e) {
				//Do nothing
			}
		}else {
			refEntityId = super.getRefEntityId(referEntity, field, reqPath, referEntityJSON);
		}		
		return refEntityId;
	}
	
	@Override
	public JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID,
			Properties entityDefaultValueMappings) throws Exception {
		JSONObject tempInputData = super.preProcessDataBeforeImport(entityName, inputData, operation, entityID, entityDefaultValueMappings);
		// A null result, or one without checklist_items, is returned unchanged.
		if(tempInputData !=null && tempInputData.has("checklist_items")) {
			JSONArray itemsArray = tempInputData.getJSONArray("checklist_items");
			
			JSONArray modifiedItemsArray = new JSONArray();
			
			// Example: items [A, B] become [{item: A, order: 1}, {item: B, order: 2}].
			for(int i=0;i<itemsArray.length();i++) {
				JSONObject modifiedItemObject = new JSONObject();
				modifiedItemObject.put("item", itemsArray.getJSONObject(i));
				modifiedItemObject.put("order", i+1); //order follows the item's position
				modifiedItemsArray.put(modifiedItemObject);
			}
			
			tempInputData.put("checklist_items", modifiedItemsArray);
		}
		return tempInputData;
	}
}
