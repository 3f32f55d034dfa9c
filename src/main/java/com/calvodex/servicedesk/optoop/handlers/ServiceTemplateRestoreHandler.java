/*
 * Restores service templates into the target instance. The query for templates already present is
 * extended with their Form_Customizer rows and limited to catalog templates. While each target row
 * is built, deleted or inactive templates are reactivated and their source ids are recorded in the
 * special-handling object. UDF field names are remapped through the UDF_FIELDS_OLD_VS_NEW_API_NAME
 * map, and numeric defaults are mapped to target ids, both in Form_Customizer rows and in the
 * layout JSON. A foreign key from RequestTemplate_Fields to PortalTechnicians is resolved to the
 * mapped technician's user id.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceTemplateRestoreHandler extends ImportInstanceAPIHandler {
	
	@Override
	protected void modifyQueryForPrePopulatedEntities(SelectQuery selectQuery) {
		// The join uses the same form-name link as the backup side, and setCriteria replaces any
		// criteria already on the query with the catalog-template filter.
		Criteria criteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 20);
		criteria= criteria.and(new Criteria(Column.getColumn("Form_Customizer","FORM_NAME"),Column.getColumn("RequestTemplate_List","TEMPLATENAME"),21));
		Join join = new Join("RequestTemplate_List", "Form_Customizer", criteria, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
	}

	@Override
	protected void preInvokeForConstructTargetRow(String tableName, Row targetInstanceRowObj, Row sourceInstanceRowObj) {
		// Table names are compared case-insensitively. Only the three tables below are altered;
		// rows of any other table pass through this hook unchanged.
		if ("RequestTemplate_List".equalsIgnoreCase(tableName)) {
			// ISDELETED must be non-null, because getBoolean's result is unboxed here.
			if (sourceInstanceRowObj.getBoolean("ISDELETED")) {
				targetInstanceRowObj.set("ISDELETED", false);
				// The list is created on the first id and appended to after that; repeats are not
				// filtered.
				if (!getSpecialHandlingObject().containsKey("delete_request_template_ids")) {
					List<Long> inactiveTemplateIds = new ArrayList<Long>();
					inactiveTemplateIds.add(sourceInstanceRowObj.getLong("TEMPLATEID"));
					getSpecialHandlingObject().put("delete_request_template_ids",inactiveTemplateIds);
				}else {
					((List)getSpecialHandlingObject().get("delete_request_template_ids")).add(sourceInstanceRowObj.getLong("TEMPLATEID"));
				}
			}
			// Example: a source template with TEMPLATEID 5, ISDELETED true and STATUS "inactive"
			// is written as not deleted and ACTIVE, and 5 is added to both id lists.
			if ("INACTIVE".equalsIgnoreCase(sourceInstanceRowObj.getString("STATUS"))) {
				targetInstanceRowObj.set("STATUS", "ACTIVE");
				if (!getSpecialHandlingObject().containsKey("inactive_request_template_ids")) {
					List<Long> inactiveTemplateIds = new ArrayList<Long>();
					inactiveTemplateIds.add(sourceInstanceRowObj.getLong("TEMPLATEID"));
					getSpecialHandlingObject().put("inactive_request_template_ids",inactiveTemplateIds);
				}else {
					((List)getSpecialHandlingObject().get("inactive_request_template_ids")).add(sourceInstanceRowObj.getLong("TEMPLATEID"));
				}
			}
			// Reset for every restored template, whatever the source held.
			targetInstanceRowObj.set("ASSIGNTECHIFAPPROVED", false);
		} else if ("Form_Customizer".equalsIgnoreCase(tableName)) {
			// FIELD_NAME must be non-null, because startsWith is called on it directly.
			String fieldName = sourceInstanceRowObj.getString("FIELD_NAME");
			if(fieldName.startsWith("udf_")) {
				// An unmapped name, or no UDF_FIELDS_OLD_VS_NEW_API_NAME map at all, leaves
				// FIELD_NAME null, whereas the layout JSON drops such fields.
				String newUdfApiName = getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? (String) ((Map) getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(fieldName) : null;
				targetInstanceRowObj.set("FIELD_NAME", newUdfApiName);
				// Defaults of pick-list and multi-select UDFs are cleared, leaving no default on
				// the restored field.
				if(fieldName.startsWith("udf_pick") || fieldName.startsWith("udf_multiselect")) {
					targetInstanceRowObj.set("DEFAULT_VALUE",null);
				}
			} else if(sourceInstanceRowObj.getString("DEFAULT_VALUE") != null && sourceInstanceRowObj.getString("DEFAULT_VALUE").matches("-?\\d+")) {
				Long targetSetupId = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(fieldName), Long.valueOf(sourceInstanceRowObj.getString("DEFAULT_VALUE")));
				targetInstanceRowObj.set("DEFAULT_VALUE", targetSetupId);
			}
		} else if ("Template_Customization".equalsIgnoreCase(tableName)) {
			// CUSTOM_JSON must hold JSON array text; the rewritten array replaces the target's
			// value.
			JSONArray customJSONArray = new JSONArray(sourceInstanceRowObj.getString("CUSTOM_JSON"));
			replaceUDFeildAPIName(customJSONArray);
			targetInstanceRowObj.set("CUSTOM_JSON", customJSONArray.toString());
		}
	}
	
	/**
	 * Recursively renames udf_ field names in the layout JSON through the old-to-new map and
	 * removes any without a mapping; other fields are untouched.
	 */
	private void replaceUDFeildAPIName(Object objValue) {
		if (objValue instanceof JSONArray) {
			Iterator iterator = ((JSONArray) objValue).iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof JSONObject) {
					replaceUDFeildAPIName((JSONObject) obj);
				} else if (obj instanceof JSONArray) {
					replaceUDFeildAPIName((JSONArray) obj);
				}
			}
		} else if (objValue instanceof JSONObject) {
			JSONObject customJSON = (JSONObject) objValue;
			if (customJSON.has("fields")) {
				JSONArray fieldsArray = customJSON.getJSONArray("fields");
				Iterator feildsIterator = fieldsArray.iterator();
				while (feildsIterator.hasNext()) {
					JSONObject fieldJSON = (JSONObject) feildsIterator.next();

					// Example: with the map {udf_a: udf_x}, the fields udf_a, udf_c and subject
					// become udf_x and subject.
					if (fieldJSON.getString("name").startsWith("udf_")) {
						// If the special-handling object has no map at all, the lookup yields
						// null, so every udf_ field is removed.
						String newUdfApiName = getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? (String) ((Map) getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(fieldJSON.getString("name")) : null;
						if(newUdfApiName != null) {
							fieldJSON.put("name", newUdfApiName);
						} else {
							feildsIterator.remove();
						}
					}
				}
			} else {
				// Objects without "fields" are searched value by value, so layouts nested at any
				// depth are renamed.
				Iterator iterator = customJSON.keySet().iterator();
				while (iterator.hasNext()) {
					Object obj = customJSON.get(iterator.next().toString());
					if (obj instanceof JSONObject) {
						replaceUDFeildAPIName((JSONObject) obj);
					} else if (obj instanceof JSONArray) {
						replaceUDFeildAPIName(((JSONArray) obj));
					}
				}
			}
		}
	}
	
	@Override
	protected boolean specialHandlingFKColumns(String tableName,String columnName, ForeignKeyDefinition foreignKeyDefinition, Row sourceInstanceRow) throws Exception {
		// Any column named PORTALTECHID_AUTOID returns true at once, before the foreign-key check,
		// whatever the table.
		if ("PORTALTECHID_AUTOID".equalsIgnoreCase(columnName)) {
			return true;
		}
		// Only a foreign key from RequestTemplate_Fields to PortalTechnicians reaches the lookup;
		// all other foreign keys return false.
		if ("RequestTemplate_Fields".equalsIgnoreCase(foreignKeyDefinition.getSlaveTableName()) && 
			 "PortalTechnicians".equalsIgnoreCase(foreignKeyDefinition.getMasterTableName())) {
			// The source technician id is mapped to its target id, and that PortalTechnicians row
			// is read to find the user id.
			Long newTechID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("technician"), sourceInstanceRow.getLong("PORTALTECHID_AUTOID"));
			Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"),newTechID, QueryConstants.EQUAL);
			DataObject techDO = DataAccessUtil.getInstance().get(QueryConstructor.get("PortalTechnicians", techCriteria));
			// If the mapped technician is not found, the row is left unchanged and false is
			// returned.
			if (techDO.containsTable("PortalTechnicians")) {
				Row techRow = techDO.getFirstRow("PortalTechnicians");
				Long sdUserID = techRow.getLong("USERID");
				// The foreign-key column gets the technician's USERID, while PORTALTECHID_AUTOID
				// keeps the mapped technician id, so the row points to the target technician in
				// both places.
				sourceInstanceRow.set(columnName, sdUserID);
				sourceInstanceRow.set("PORTALTECHID_AUTOID", newTechID);
				return true;
			}
		}
		
		return false;
	}
}
