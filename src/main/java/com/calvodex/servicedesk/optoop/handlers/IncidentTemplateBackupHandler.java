/*
 * Backs up incident templates and limits the selection to non-catalog templates. For each fetched
 * template it removes fields from the Template_Customization JSON and clears the image media ID,
 * then appends the template's Form_Customizer rows. The fields removed are UDFs named in the
 * shared special-handling list and any field named "space". The Form_Customizer rows skip the same
 * UDFs, and skip "space" only on the facility portal. A null list means no UDF field is removed.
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

public class IncidentTemplateBackupHandler extends ExportInstanceAPIHandler {

    @Override
    protected void postInvokeForEntityDO(DataObject entityDO) throws Exception {
        if (entityDO.containsTable("Template_Customization")) {
            Iterator<Row> iterator = entityDO.getRows("Template_Customization");
            while (iterator.hasNext()) {
                Row row = iterator.next();
                JSONArray customJSONArray = new JSONArray(row.getString("CUSTOM_JSON"));
                removeUDFfieldWithRefernceEntity(customJSONArray);
                row.set("CUSTOM_JSON", customJSONArray.toString());
                entityDO.updateRow(row);
            }
        }

        if (entityDO.containsTable("RequestTemplate_List")) {
            // Only the first RequestTemplate_List row is used, so the media clearing and the form
            // lookup apply to that one template.
            Row row = entityDO.getFirstRow("RequestTemplate_List");

            // Clearing the image media id if it's referred in the specific template
            if(row.getLong("IMAGE_MEDIAID") != null){
                row.set("IMAGE_MEDIAID", null);
            }

            // Backing up the Form_Customizer table from data base which belongs to specific template
            SelectQuery selectQueryObj = new SelectQueryImpl(Table.getTable("Form_Customizer"));
            selectQueryObj.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
            // The form name is "WorkOrder_" plus the template name, e.g. template "Laptop Request"
            // gives "WorkOrder_Laptop Request".
            Criteria criteria = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "WorkOrder_" + row.get("TEMPLATENAME"), QueryConstants.EQUAL);

            List<String> requestUDFFieldsWithReferenceEntityList = (List<String>) getSpecialHandlingObject().get("request_udffields_with_reference_Entity");
            if (requestUDFFieldsWithReferenceEntityList != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), requestUDFFieldsWithReferenceEntityList.toArray(), QueryConstants.NOT_IN));
            }

            if ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
                criteria = criteria.and(new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), "space", QueryConstants.NOT_EQUAL));
            }
            selectQueryObj.setCriteria(criteria);

            // fetching the Form_Customizer rows of the template
            DataObject dataObject = DataAccessUtil.getInstance().get(selectQueryObj);

            if (dataObject.containsTable("Form_Customizer")) {
                Iterator<Row> iterator = dataObject.getRows("Form_Customizer");
                while (iterator.hasNext()) {
                    // Appending these rows puts the template's form layout into the same exported
                    // data object.
                    entityDO.addRow(iterator.next());
                }
            }
        }
    }

    /**
     * Walks the JSON recursively. Arrays and objects without "fields" are searched in their nested
     * values. An object with "fields" has its entries filtered in place and is not searched
     * deeper. Each entry in "fields" must be an object with a string "name", or a cast or
     * JSONException stops the walk.
     */
    private void removeUDFfieldWithRefernceEntity(Object objValue) {
        if (objValue instanceof JSONArray) {
            Iterator<Object> iterator = ((JSONArray) objValue).iterator();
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
            // With the list ["udf_long1"], fields
            // [{"name":"udf_long1"},{"name":"space"},{"name":"subject"}] end up as just
            // [{"name":"subject"}].
            if (customJSON.has("fields")) {
                JSONArray fieldsArray = customJSON.getJSONArray("fields");
                Iterator<Object> feildsIterator = fieldsArray.iterator();
                while (feildsIterator.hasNext()) {
                    JSONObject fieldJSON = (JSONObject) feildsIterator.next();
                    if (fieldJSON.getString("name").startsWith("udf_")) {
                        // Looked up for each udf_ field; a UDF not in the list, or a null list, is
                        // kept.
                        List<String> requestUDFFieldsWithReferenceEntityList = (List<String>) getSpecialHandlingObject().get("request_udffields_with_reference_Entity");
                        if ((requestUDFFieldsWithReferenceEntityList != null) && requestUDFFieldsWithReferenceEntityList.contains(fieldJSON.getString("name"))) {
                            feildsIterator.remove();
                        }
                    } else if ("space".equalsIgnoreCase(fieldJSON.getString("name")) ) {
                        feildsIterator.remove();
                    }
                }
                
            } else {
                for (String key : customJSON.keySet()) {
                    Object obj = customJSON.get(key);
                    if (obj instanceof JSONObject) {
                        removeUDFfieldWithRefernceEntity((JSONObject) obj);
                    } else if (obj instanceof JSONArray) {
                        removeUDFfieldWithRefernceEntity((JSONArray) obj);
                    }
                }
            }
        }
    }

    @Override
    protected void alterSelectQuery(SelectQuery selectQuery) {
        // Sets the query's criteria to this single condition, so only rows with
        // IS_CATALOG_TEMPLATE false are selected.
        Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), Boolean.FALSE, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
    }
}
