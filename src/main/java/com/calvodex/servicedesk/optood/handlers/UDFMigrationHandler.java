/*
 * Converts one custom field definition into the JSON shape the target service desk API expects.
 * getData reads the ColumnAliases row for the current primary key and gathers the field's live
 * pick-list options from UDF_PickListValues. It then passes the result to
 * getTransformedEntityData, which renames keys through getOPtoODAtrributeMap, turns fixed_length
 * into constraint objects and maps field type names by module. getData also keeps the row's
 * CONFIG_JSON in an instance field that the transform reads for purchase decimal fields, so
 * getData must run first on the same instance. getEntitySelectQuery narrows the listing query to
 * the module's table.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UDFMigrationHandler extends DefaultEntityMigrationHandler {
    /**
     * Holds the CONFIG_JSON text from the last getData call under the key config_json. When that
     * column is null, org.json's put with a null value leaves the key absent.
     */
    private JSONObject configJson = new JSONObject();
    private static Logger logger = Logger.getLogger(UDFMigrationHandler.class.getName());

    public UDFMigrationHandler() {
        logger.log(Level.INFO, "UDFMigrationHandler instantiated");
    }

    @Override
    public String getPluralName() throws Exception {
        return Entity.getByName("udf_field").getPluralName();
    }

    @Override
    public String getEntityJsonName() throws Exception {
        return "udf_field";
    }

    @Override
    public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
        JSONObject entityData = new JSONObject();

        SelectQueryImpl entityQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        entityQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        // Matches the ColumnAliases row by its primary key, taken from the inherited
        // entityDetails.
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), entityDetails.getPrimaryKeyValue(), QueryConstants.EQUAL);
        entityQuery.setCriteria(criteria);

        DataObject dob = DataAccessUtil.getInstance().get(entityQuery);

        if (dob.containsTable("ColumnAliases")) {
            JSONObject udfJson = new JSONObject();
            // Only the first row is read; since the match is on the primary key, at most one row
            // can exist.
            Row row = dob.getFirstRow("ColumnAliases");

            Long id = (Long) row.get("COLUMNALIASESID");
            udfJson.put("id", id);

            // Table and column names are not copied into the JSON; they are kept only to look up
            // the pick-list options.
            String tableName = (String) row.get("TABLENAME");
            String columnName = (String) row.get("COLUMNNAME");

            // A null column value makes org.json drop the key, so the has() checks in
            // getTransformedEntityData skip that attribute.
            udfJson.put("alias_name", (String) row.get("ALIASNAME"));
            udfJson.put("field_type", (String) row.get("FIELD_TYPE"));
            udfJson.put("description", (String) row.get("COLUMNDESC"));
            udfJson.put("default_value", (String) row.get("DEFAULT_VALUE"));
            udfJson.put("fixed_length", (Integer) row.get("FIXED_LENGTH"));
            udfJson.put("only_numeric", (Boolean) row.get("ONLY_NUMERIC"));
            udfJson.put("is_common", (Boolean) row.get("IS_COMMON"));
            udfJson.put("is_pii", (Boolean) row.get("IS_PII"));
            udfJson.put("to_delete", (Boolean) row.get("TO_DELETE"));
            udfJson.put("is_encrypted", (Boolean) row.get("IS_ENCRYPTED"));
            udfJson.put("values", getPickListValues(tableName, columnName, id));

            entityData.put("udf_field", udfJson);

            configJson.put("config_json", row.get("CONFIG_JSON") != null ? (String) row.get("CONFIG_JSON") : null);
        }
        return getTransformedEntityData(entityData);
    }

    /**
     * Returns the option texts of a field in VALUE_INDEX order, keeping only rows not flagged as
     * deleted. Rows are matched by table and column name. For the udf_field and
     * technician_udf_field entities they must also carry this field's id in FIELD_ID. No match
     * gives an empty array.
     */
    private JSONArray getPickListValues(String tableName, String columnName, Long columnAliasesID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
        Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, QueryConstants.EQUAL));
        if ("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) {
            criteria = criteria.and(new Criteria(new Column("UDF_PickListValues", "FIELD_ID"), columnAliasesID, QueryConstants.EQUAL));
        }
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
        selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));

        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        Iterator iterator = dataObject.getRows("UDF_PickListValues");
        JSONArray jsonArray = new JSONArray();
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                jsonArray.put(row.get("VALUE"));
            }
        }
        return jsonArray;
    }

    /**
     * Rewrites the udf_field object inside entityData in place and returns the same entityData.
     * Each attribute in the rename map moves to its new key, with values, fixed_length and is_pii
     * reshaped on the way. After that, field_type and default_value are adjusted by field type and
     * entity name, and udf_module is added.
     */
    @Override
    public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
        Map<String, String> optoodAttributeMap = getOPtoODAtrributeMap();

        // One constraints array and two constraint objects serve both the fixed_length step and
        // the later Date/Time step, so a Date/Time field's allowed_days entry goes into the same
        // array.
        JSONArray constraints = new JSONArray();
        JSONObject maxConstraintJSON = new JSONObject();
        JSONObject minConstraintJSON = new JSONObject();

        if (optoodAttributeMap != null) {
            JSONObject entityJSON = (JSONObject) entityData.get("udf_field");

            // Read before the loop because field_type is not in the rename map and keeps its
            // source value until the type mapping below.
            String field_type = entityJSON.getString("field_type");

            // HashMap order is unspecified, but each attribute writes a different target key, so
            // the order does not change the result.
            for (Map.Entry<String, String> entry : optoodAttributeMap.entrySet()) {
                String attributeName = entry.getKey();
                if (entityJSON.has(attributeName)) {
                    if ("values".equals(attributeName)) {
                        JSONArray allowedValues = entityJSON.getJSONArray(attributeName);
                        // Options are written when any exist, or when the type is a list type even
                        // if it has none.
                        if (allowedValues.length() > 0 || "Pick List".equals(field_type) || "Radio".equals(field_type) || "CheckBox".equals(field_type) || "MultiSelect".equals(field_type)) {
                            JSONArray valuesJsonArray = new JSONArray();
                            for (int i = 0; i < allowedValues.length(); i++) {
                                JSONObject valueObj = new JSONObject();
                                String value = removeInvalidCharsInUDFOptions(allowedValues.get(i).toString());
                                valueObj.put("display_value", value);
                                valueObj.put("value", value);
                                valuesJsonArray.put(valueObj);
                            }
                            // A list-type field with no options gets one placeholder, so a Radio
                            // field without rows yields [{display_value: dummy_entry, value:
                            // dummy_entry}].
                            if (valuesJsonArray.length() == 0) {
                                JSONObject valueObj = new JSONObject();
                                valueObj.put("display_value", "dummy_entry");
                                valueObj.put("value", "dummy_entry");
                                valuesJsonArray.put(valueObj);
                            }
                            entityJSON.put(entry.getValue(), valuesJsonArray);
                        }
                        // The source values key is dropped in every case, so a text field with no
                        // options ends up with neither key.
                        entityJSON.remove(attributeName);
                    } else if ("fixed_length".equals(attributeName)) {
                        // A FIXED_LENGTH of -1 adds no constraints key; the boxed Integer equals
                        // the autoboxed -1 only for that value.
                        if (!entityJSON.get(attributeName).equals(-1)) {
                            JSONObject udfIdJsnObj = new JSONObject().put("id", entityJSON.get("id").toString());
                            // Example: a Single Line field with fixed length 50 gives max_length
                            // "50" and min_length "0", and both point to the field id as a string.
                            if ("Single Line".equals(field_type)) {
                                maxConstraintJSON.put("constraint_value", entityJSON.get(attributeName).toString());
                                maxConstraintJSON.put("constraint_name", "max_length");
                                maxConstraintJSON.put("udf_id", udfIdJsnObj);
                                minConstraintJSON.put("constraint_value", "0");
                                minConstraintJSON.put("constraint_name", "min_length");
                                minConstraintJSON.put("udf_id", udfIdJsnObj);
                                constraints.put(maxConstraintJSON);
                                constraints.put(minConstraintJSON);
                            } else if ("Numeric".equals(field_type) || "Numeric Field".equals(field_type)) {
                                maxConstraintJSON.put("constraint_name", "num_range");
                                // Example: a fixed length of 3 gives the constraint value "0:999".
                                int OPMaxLength = (int) entityJSON.get(attributeName);
                                // Upper bound is a run of nines as long as the fixed length
                                String ODMaxLength = "";
                                for (int i = 0; i < OPMaxLength; i++) {
                                    ODMaxLength += "9";
                                }
                                maxConstraintJSON.put("constraint_value", "0:" + ODMaxLength);
                                maxConstraintJSON.put("udf_id", udfIdJsnObj);
                                constraints.put(maxConstraintJSON);
                            }
                            // Types other than Single Line and Numeric get an empty constraints
                            // array here.
                            entityJSON.put(entry.getValue(), constraints);
                        }
                        entityJSON.remove(attributeName);
                    } else if ("is_pii".equals(attributeName)) {
                        // pii is dropped for list, date and checkbox types and kept under its new
                        // name for all others.
                        if ("Pick List".equals(field_type) || "Radio".equals(field_type) || "Date/Time".equals(field_type) || "Date/Time Field".equals(field_type) || "MultiSelect".equals(field_type) || "CheckBox".equals(field_type)) {
                            entityJSON.remove(attributeName);
                        } else {
                            entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
                            entityJSON.remove(attributeName);
                        }
                    } else {
                        entityJSON.put(entry.getValue(), entityJSON.get(attributeName));
                        entityJSON.remove(attributeName);
                    }
                }
            }
            // Date/Time types are normalized to Date/Time Field, get an allowed_days constraint
            // listing all seven days, and lose any default value.
            if ("Date/Time".equals(field_type) || "Date/Time Field".equals(field_type)) {
                entityJSON.put("field_type", "Date/Time Field");
                String[] allowed_days = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
                maxConstraintJSON.put("constraint_name", "allowed_days");
                maxConstraintJSON.put("constraint_value", allowed_days);
                constraints.put(maxConstraintJSON);
                entityJSON.put("constraints", constraints);
                entityJSON.remove("default_value");
            } else if ("Numeric".equals(field_type)) {
                entityJSON.put("field_type", "Numeric Field");
            } else if ("Pick List".equals(field_type)) {
                // optString returns an empty string when no default was stored, so a missing
                // default stays absent after the check below.
                entityJSON.put("default_value", removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
                if ("".equals(entityJSON.get("default_value")))
                    entityJSON.remove("default_value");
            } else if ("Radio".equals(field_type)) {
                // Radio becomes Radio Button only for these four entities, which also get
                // encrypted set to false; elsewhere it becomes Pick List. The default is passed
                // through the same helper as the options and dropped when empty.
                if ("incident_udf_field".equals(entityName) || "service_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName)) {
                    entityJSON.put("field_type", "Radio Button");
                    entityJSON.put("encrypted", false);
                } else {
                    entityJSON.put("field_type", "Pick List");
                }
                entityJSON.put("default_value", removeInvalidCharsInUDFOptions(entityJSON.optString("default_value")));
                if ("".equals(entityJSON.get("default_value")))
                    entityJSON.remove("default_value");
            } else if ("CheckBox".equals(field_type)) {
                // CheckBox becomes Check Box for the same four entities and Multi Select
                // elsewhere.
                if ("incident_udf_field".equals(entityName) || "service_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName)) {
                    entityJSON.put("field_type", "Check Box");
                } else {
                    entityJSON.put("field_type", "Multi Select");
                }
            } else if ("MultiSelect".equals(field_type)) {
                entityJSON.put("field_type", "Multi Select");
            } else if ("Multi Line".equals(field_type) || "Single Line".equals(field_type)) {
                entityJSON.put("default_value", convertToODSDPSafeString(entityJSON.optString("default_value")));
            } else if ("Decimal".equals(field_type) || "Decimal Field".equals(field_type)) {
                // Decimal keeps a Decimal type only for these five entities and becomes Single
                // Line for the rest.
                if ("incident_udf_field".equals(entityName) || "service_udf_field".equals(entityName) || "asset_udf_field".equals(entityName) || "workstation_udf_field".equals(entityName) || "project_udf_fields".equals(entityName)) {
                    entityJSON.put("field_type", "Decimal");
                } else {
                    entityJSON.put("field_type", "Single Line");
                }
                // For purchase fields with stored CONFIG_JSON, this overrides the mapping above:
                // the type becomes ADD when that text contains ADD, and SUBSTRACT otherwise.
                if ("purchase_udf_field".equals(entityName) && configJson.get("config_json") != null) {
                    if (configJson.get("config_json").toString().contains("ADD"))
                        entityJSON.put("field_type", "ADD");
                    else
                        entityJSON.put("field_type", "SUBSTRACT");
                }
            }
            // The module comes from the inherited module map, the same map getEntitySelectQuery
            // reads.
            entityJSON.put("udf_module", (String) getUdfModuleMap().get("module"));
            if ("udf_field".equals(entityName) || "technician_udf_field".equals(entityName)) {
                if (entityJSON.has("default_value")) {
                    String defaultValue = entityJSON.get("default_value") != null ? entityJSON.get("default_value").toString() : null;
                    // For these two entities, a blank or literal "null" default is written as JSON
                    // null instead of text.
                    if (defaultValue != null && ("".equals(defaultValue.trim()) || "null".equals(defaultValue))) {
                        entityJSON.put("default_value", JSONObject.NULL);
                    }
                }
            }
        }
        return entityData;
    }

    /**
     * Keys are source attribute names and values are target names. Only these five move; other
     * keys such as description and default_value keep their names.
     */
    @Override
    public Map<String, String> getOPtoODAtrributeMap() throws Exception {
        Map<String, String> renamedAttributes = new HashMap<String, String>();
        renamedAttributes.put("alias_name", "name");
        renamedAttributes.put("is_pii", "pii");
        renamedAttributes.put("is_encrypted", "encrypted");
        renamedAttributes.put("values", "allowed_values");
        renamedAttributes.put("fixed_length", "constraints");
        return renamedAttributes;
    }

    @Override
    public void setUdfFieldsMap() throws Exception {
    }

    /**
     * Uses target key names; name is the renamed alias_name.
     */
    @Override
    public ArrayList<String> getODSDPSafeStrFields() throws Exception {
        ArrayList<String> list = new ArrayList<String>();
        list.add("name");
        list.add("description");
        return list;
    }

    /**
     * Sets the query criteria to a LIKE match of the TABLENAME column against the module's table
     * name, so the listing covers only fields of that table.
     */
    @Override
    public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {
        String tableName = (String) getUdfModuleMap().get("tablename");
        sql.setCriteria(new Criteria(Column.getColumn(entityTableName, "TABLENAME"), tableName, QueryConstants.LIKE));
        return sql;
    }
}
