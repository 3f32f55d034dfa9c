/*
 * Adjusts instance restore for request templates. The prepopulated-entity query is extended to
 * left-join form customizer rows and to keep only non-catalog templates. As each target row is
 * built, RequestTemplate_List, Form_Customizer and Template_Customization rows are rewritten:
 * deleted and inactive template ids are collected and UDF names are renamed through the shared
 * special-handling map. Technician foreign keys in RequestTemplate_Fields are remapped through the
 * target PortalTechnicians table.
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

public class IncidentTemplateRestoreHandler extends ImportInstanceAPIHandler {

	@Override
	protected void modifyQueryForPrePopulatedEntities(SelectQuery selectQuery) {
		// The join compares Form_Customizer.FORM_NAME with the literal "WorkOrder_" and with the
		// template's TEMPLATENAME, each with the operator code given. Because it is a left join,
		// templates without form rows still appear.
		Criteria criteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_", 20);	
		criteria = criteria.and(new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), 21));
		Join join = new Join("RequestTemplate_List", "Form_Customizer", criteria, Join.LEFT_JOIN);
		selectQuery.addJoin(join);
		selectQuery.addSelectColumn(Column.getColumn("Form_Customizer", "*"));

		selectQuery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL));

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void preInvokeForConstructTargetRow(String tableName, Row targetInstanceRowObj, Row sourceInstanceRowObj) {
		// The ids below go into lists in the shared special-handling map, created on the first hit
		// and appended after that, so deleted templates 5 and 9 leave delete_request_template_ids
		// as [5, 9].
		if ("RequestTemplate_List".equalsIgnoreCase(tableName)) {
			// Deleted and inactive templates are restored as usable; their ids are kept for later handling
			if (sourceInstanceRowObj.getBoolean("ISDELETED")) {
				targetInstanceRowObj.set("ISDELETED", Boolean.FALSE);
				if (!getSpecialHandlingObject().containsKey("delete_request_template_ids")) {
					List<Long> deletedTemplateIds = new ArrayList<>();
					deletedTemplateIds.add(sourceInstanceRowObj.getLong("TEMPLATEID"));
					getSpecialHandlingObject().put("delete_request_template_ids", deletedTemplateIds);
				} else {
					((List<Long>) getSpecialHandlingObject().get("delete_request_template_ids")).add(sourceInstanceRowObj.getLong("TEMPLATEID"));
				}
			}
			if ("INACTIVE".equalsIgnoreCase(sourceInstanceRowObj.getString("STATUS"))) {
				targetInstanceRowObj.set("STATUS", "ACTIVE");
				if (!getSpecialHandlingObject().containsKey("inactive_request_template_ids")) {
					List<Long> inactiveTemplateIds = new ArrayList<>();
					inactiveTemplateIds.add(sourceInstanceRowObj.getLong("TEMPLATEID"));
					getSpecialHandlingObject().put("inactive_request_template_ids", inactiveTemplateIds);
				} else {
					((List<Long>) getSpecialHandlingObject().get("inactive_request_template_ids")).add(sourceInstanceRowObj.getLong("TEMPLATEID"));
				}
			}
			// Set on every template row, whatever its deleted or status flags.
			targetInstanceRowObj.set("ASSIGNTECHIFAPPROVED", Boolean.FALSE);
		}else if("Form_Customizer".equalsIgnoreCase(tableName)) {
			final String fieldName = sourceInstanceRowObj.getString("FIELD_NAME");
			if(fieldName.startsWith("udf_")) {
				// Without a UDF_FIELDS_OLD_VS_NEW_API_NAME map the name has no mapping.
				final String newUdfApiName = getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? ((Map<String, String>) getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(fieldName) : null;
				// The mapped name is written even when it is null, so an unmapped UDF ends up with
				// no FIELD_NAME.
				targetInstanceRowObj.set("FIELD_NAME", newUdfApiName);
				// udf_pick and udf_multiselect defaults are cleared whether or not a name was
				// mapped.
				if (fieldName.startsWith("udf_pick") || fieldName.startsWith("udf_multiselect")) {
					targetInstanceRowObj.set("DEFAULT_VALUE", null);
				}
			} else if (sourceInstanceRowObj.getString("DEFAULT_VALUE") != null && sourceInstanceRowObj.getString("DEFAULT_VALUE").matches("-?\\d+")) {
				// Numeric default values are entity ids and must be mapped to the target instance
				final Long targetSetupId = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity(fieldName), Long.valueOf(sourceInstanceRowObj.getString("DEFAULT_VALUE")));
				targetInstanceRowObj.set("DEFAULT_VALUE", targetSetupId);
			}
		}else if("Template_Customization".equalsIgnoreCase(tableName)) {
			// CUSTOM_JSON must parse as a JSON array; it is rewritten in place and then serialized
			// back.
			final JSONArray customJSONArray = new JSONArray(sourceInstanceRowObj.getString("CUSTOM_JSON"));
			replaceUDFeildAPIName(customJSONArray);
			targetInstanceRowObj.set("CUSTOM_JSON", customJSONArray.toString());
		}
	}
	
	/**
	 * Recurses through arrays and objects. An object holding "fields" has each udf_ entry renamed
	 * or removed, and its other keys are not searched; any other object has its values searched.
	 * With udf_a mapped to udf_b, [{"fields":[{"name":"udf_a"},{"name":"subject"}]}] becomes udf_b
	 * plus subject.
	 */
	@SuppressWarnings("unchecked")
	private void replaceUDFeildAPIName (Object objValue) {
		if(objValue instanceof JSONArray) {
			Iterator<Object> iterator = ((JSONArray) objValue).iterator();
			while(iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof JSONObject) {
					replaceUDFeildAPIName((JSONObject) obj);
				} else if (obj instanceof JSONArray) {
					replaceUDFeildAPIName((JSONArray) obj);
				}
			}
		}else if (objValue instanceof JSONObject) {
			final JSONObject customJSON = (JSONObject) objValue;
			if(customJSON.has("fields")) {
				final JSONArray fieldsArray = customJSON.getJSONArray("fields");
				Iterator<Object> feildsIterator = fieldsArray.iterator();
				while(feildsIterator.hasNext()) {
					// Each "fields" element must be a JSON object with a string "name", otherwise
					// the cast or getString throws.
					JSONObject fieldJSON = (JSONObject) feildsIterator.next();
					if(fieldJSON.getString("name").startsWith("udf_")) {
						final String newUdfApiName = getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? ((Map<String, String>) getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(fieldJSON.getString("name")) : null;
						if(newUdfApiName != null) {
							fieldJSON.put("name", newUdfApiName);
						}else {
							// Drop fields whose UDF has no counterpart in the target instance
							feildsIterator.remove();
						}
					}
				}
			}else {
				for (String key : customJSON.keySet()) {
					Object obj = customJSON.get(key);
					if (obj instanceof JSONObject) {
						replaceUDFeildAPIName((JSONObject) obj);
					} else if (obj instanceof JSONArray) {
						replaceUDFeildAPIName((JSONArray) obj);
					}
				}
			}
		}
	}

	/**
	 * Returning true reports the column as handled. PORTALTECHID_AUTOID is always handled. For the
	 * RequestTemplate_Fields-to-PortalTechnicians key, the mapped technician's USERID goes into
	 * this column and the mapped id into PORTALTECHID_AUTOID. If no target technician row exists,
	 * false is returned and the row is unchanged.
	 */
	@Override
	protected boolean specialHandlingFKColumns(String tableName, String columnName, ForeignKeyDefinition foreignKeyDefinition, Row sourceInstanceRow) throws Exception {
		if ("PORTALTECHID_AUTOID".equalsIgnoreCase(columnName)) {
			return Boolean.TRUE;
		} else if ("RequestTemplate_Fields".equalsIgnoreCase(foreignKeyDefinition.getSlaveTableName())
				&& "PortalTechnicians".equalsIgnoreCase(foreignKeyDefinition.getMasterTableName())) {
			// The source id is read here, before it is overwritten below.
			final Long newTechID = getTargetEntityIdForSourceEntityId(InstanceBREntityMetaDataHolder.InstanceEntity.getEntity("technician"), sourceInstanceRow.getLong("PORTALTECHID_AUTOID"));
			final Criteria techCriteria = new Criteria(Column.getColumn("PortalTechnicians", "ID"), newTechID, QueryConstants.EQUAL);
			final DataObject techDO = DataAccessUtil.getInstance().get(QueryConstructor.get("PortalTechnicians", techCriteria));
			if (techDO.containsTable("PortalTechnicians")) {
				final Row techRow = techDO.getFirstRow("PortalTechnicians");
				final Long sdUserID = techRow.getLong("USERID");
				sourceInstanceRow.set(columnName, sdUserID);
				sourceInstanceRow.set("PORTALTECHID_AUTOID", newTechID);
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
