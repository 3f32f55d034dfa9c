/*
 * Prepares a service template DataObject for export. In the Template_Customization layout JSON it
 * strips UDF fields named in the special-handling list, plus any field called "space". For the
 * first RequestTemplate_List row it clears the image media id and appends that template's
 * Form_Customizer rows, minus the same UDF fields (and "space" on the facility portal). Both steps
 * read the list stored under "request_udffields_with_reference_Entity" in the special-handling
 * object. alterSelectQuery limits the export to catalog templates.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceTemplateBackupHandler extends ExportInstanceAPIHandler {

	@Override
	protected void postInvokeForEntityDO(DataObject entityDO) throws Exception {
		Row row;
		if(entityDO.containsTable("Template_Customization")){
			Iterator<Row> iterator = entityDO.getRows("Template_Customization");
			while(iterator.hasNext()) {
				row = iterator.next();
				// CUSTOM_JSON must hold a JSON array; org.json throws otherwise.
				JSONArray customJSONArray = new JSONArray(row.getString("CUSTOM_JSON"));
				// The array is filtered in place, written back to CUSTOM_JSON as text, and
				// updateRow records the change in the DataObject being exported.
				removeUDFfieldWithRefernceEntity(customJSONArray);
				row.set("CUSTOM_JSON", customJSONArray.toString());
				entityDO.updateRow(row);
			}
		}
		if(entityDO.containsTable("RequestTemplate_List")) {
			// Only the first template row drives the image reset and the form lookup.
			row = entityDO.getFirstRow("RequestTemplate_List");
			// The media id is cleared on the exported row only when one is set; a row without an
			// image is left as is.
			if(row.getLong("IMAGE_MEDIAID") != null) {
				row.set("IMAGE_MEDIAID",null);
			}
			SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("Form_Customizer"));
			selectQueryObj.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
			// e.g. template "Laptop" matches FORM_NAME "WorkOrder_Laptop".
			Criteria criteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_"+row.get("TEMPLATENAME"), QueryConstants.EQUAL);
			// The list is cast unchecked; its entries are compared with FIELD_NAME values, so they
			// must be field-name strings.
			List<String> requestUDFFieldsWithReferenceEntityList = (List<String>)getSpecialHandlingObject().get("request_udffields_with_reference_Entity");
			// With no special-handling list, no UDF filter is applied here.
			if(requestUDFFieldsWithReferenceEntityList != null) {
				// NOT_IN drops every Form_Customizer row whose FIELD_NAME is in the list, matching
				// the UDF fields that the layout JSON filter removes.
				criteria = criteria.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), requestUDFFieldsWithReferenceEntityList.toArray(), QueryConstants.NOT_IN));
			}
			// The "space" condition is added only for the "facility" portal, compared
			// case-insensitively.
			if("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
				criteria = criteria.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "space", QueryConstants.NOT_EQUAL));
			}
			selectQueryObj.setCriteria(criteria);
			// The query runs against the local database rather than entityDO, and any rows found
			// are added to entityDO so they are exported with the template.
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQueryObj);
			if(dataObject.containsTable("Form_Customizer")) {
				Iterator<Row> iterator = dataObject.getRows("Form_Customizer");
				while (iterator.hasNext()) {
					entityDO.addRow(iterator.next());
				}
			}
		}
	}
	
	/**
	 * Walks nested arrays and objects. An object with "fields" has only that array filtered,
	 * without descending into its other keys. Each field entry needs a string "name".
	 */
	private void removeUDFfieldWithRefernceEntity(Object objValue) {
		if (objValue instanceof JSONArray) {
			// Only nested objects and arrays are visited; strings, numbers and other scalars are
			// skipped.
			Iterator iterator = ((JSONArray) objValue).iterator();
			while (iterator.hasNext()) {
				Object obj = iterator.next();
				if (obj instanceof JSONObject) {
					removeUDFfieldWithRefernceEntity((JSONObject) obj);
				} else if (obj instanceof JSONArray) {
					removeUDFfieldWithRefernceEntity((JSONArray) obj);
				}
			}
		} else if (objValue instanceof JSONObject) {
			JSONObject customJSON = (JSONObject) objValue;
			if (customJSON.has("fields")) {
				JSONArray fieldsArray = customJSON.getJSONArray("fields");
				Iterator feildsIterator = fieldsArray.iterator();
				while (feildsIterator.hasNext()) {
					// The cast assumes every entry of "fields" is a JSON object; any other entry
					// type throws ClassCastException.
					JSONObject fieldJSON = (JSONObject) feildsIterator.next();

					// Example: with the list [udf_a], the fields udf_a, udf_b, Space and subject
					// leave udf_b and subject. A null list keeps every udf_ field. Unlike the
					// Form_Customizer query, "space" is removed here on every portal.
					if (fieldJSON.getString("name").startsWith("udf_")) {
						List<String> requestUDFFieldsWithReferenceEntityList = (List<String>)getSpecialHandlingObject().get("request_udffields_with_reference_Entity");
						if(requestUDFFieldsWithReferenceEntityList != null) {
							if(requestUDFFieldsWithReferenceEntityList.contains(fieldJSON.getString("name"))) {
								// Removing through the iterator edits fieldsArray in place, and
								// that array is still held by the enclosing object, so the
								// caller's top-level array sees the change.
								feildsIterator.remove();
							}
						}
					} else if("space".equalsIgnoreCase(fieldJSON.getString("name"))){
						feildsIterator.remove();
					}
				}
			} else {
				// Without "fields", every value of the object is searched in turn for nested
				// layouts.
				Iterator iterator = customJSON.keySet().iterator();
				while (iterator.hasNext()) {
					Object obj = customJSON.get(iterator.next().toString());
					if (obj instanceof JSONObject) {
						removeUDFfieldWithRefernceEntity((JSONObject) obj);
					} else if (obj instanceof JSONArray) {
						removeUDFfieldWithRefernceEntity(((JSONArray) obj));
					}
				}
			}
		}
	}

	@Override
	protected void alterSelectQuery(SelectQuery selectQuery) {
		// Replaces any criteria already set on the query.
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
	}
}
