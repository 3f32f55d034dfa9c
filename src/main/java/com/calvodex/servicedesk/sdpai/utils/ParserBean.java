/*
 * Holds one prediction for an entity and sorts its predicted field values and actions into those
 * that match the entity and those that do not. setPredictedJson first rewrites the raw
 * "properties" and "operations" into id/value objects, looking values up in dataJson.
 * populateProperties then compares each predicted property with the entity's stored JSON and fills
 * propsMap with matches and propsFailureMap with the rest. Multi-select fields can be split
 * between both maps. populateActions and populateFailureActions collect action payloads per action
 * name. movePropertiesToFailure and moveActionsToFailure copy the whole prediction into failure
 * keys. setPredictedJson must run before setEntityId, populateProperties and the move methods,
 * because they all read predictedJson without a null check.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParserBean {

    String entity;
    Long entityId;
    String plainTextContent;
    JSONObject predictedJson;
    /**
     * Lookup data keyed by module name, with "internal_usage" and "keys" entries. It is used to
     * turn predicted ids into display values and UDF display names.
     */
    final JSONObject dataJson;
    long timeTakenInMS = 0L;
    /**
     * Predicted properties that matched the entity, keyed by field name, each holding the value
     * found on the entity.
     */
    HashMap<String, JSONObject> propsMap = new HashMap<>();
    /**
     * Predicted properties that did not match or could not be checked, keyed by field name, each
     * holding the predicted object.
     */
    HashMap<String, JSONObject> propsFailureMap = new HashMap<>();
    HashMap<String, JSONArray> actionsMap = new HashMap<>();
    /**
     * Unlike actionsMap, this map is a LinkedHashMap, so failed actions keep the order in which
     * each action name was first added.
     */
    HashMap<String, JSONArray> actionsFailureMap = new LinkedHashMap<>();
    ZiaMode ziaMode = ZiaMode.EMAIL;
    boolean isEntityCreateOperation = false;
    private static Logger logger = Logger.getLogger(ParserBean.class.getName());

    public ParserBean(String plainText, JSONObject dataJson) {
        this.plainTextContent = plainText;
        this.dataJson = dataJson;
    }

    public boolean isEntityCreateOperation() {
        return isEntityCreateOperation;
    }

    public void setEntityCreateOperation(boolean entityCreateOperation) {
        isEntityCreateOperation = entityCreateOperation;
    }

    public void setMode(String name) {
        ziaMode = ZiaMode.fromValue(name);
    }

    /**
     * Normalising runs right away, so getPredictedJson returns the rewritten properties and
     * operations, not the raw input.
     */
    public void setPredictedJson(JSONObject predictedJson) {
        this.predictedJson = predictedJson;
        appendValuesForProperties();
    }

    public JSONObject getPredictedJson() {
        return predictedJson;
    }

    /**
     * Also writes the id into predictedJson under "entity", so predictedJson must already be set.
     */
    public void setEntityId(Long entityId) {
        this.entityId = entityId;
        predictedJson.put("entity", entityId);
    }

    public void setTimeTaken(long timeTakenInMs) {
        this.timeTakenInMS = timeTakenInMs;
    }

    public long getTimeTaken() {
        return this.timeTakenInMS;
    }

    /**
     * A null entityJson is treated as an empty object, so every predicted property then lands in
     * propsFailureMap. Nothing happens when the prediction has no "properties".
     */
    public void populateProperties(JSONObject entityJson) {
        JSONObject propertiesJson = predictedJson.optJSONObject("properties");
        if (entityJson == null) {
            entityJson = new JSONObject();
        }
        if (propertiesJson != null) {
            // For these three fields, and for any listed in internal_usage.refer_fields, the match
            // is made on the value text even when an id is present.
            List<String> fieldsForValueComparison = Arrays.asList("category", "subcategory", "item");
            JSONObject internalUsage = this.dataJson.optJSONObject("internal_usage");
            List<String> referFields = new ArrayList<>();
            if (internalUsage != null && internalUsage.has("refer_fields")) {
                JSONArray referArray = internalUsage.optJSONArray("refer_fields");
                for (Object refer : referArray) {
                    referFields.add((String) refer);
                }
            }
            Iterator<String> iterator = propertiesJson.keys();
            while (iterator.hasNext()) {
                String predictedKey = iterator.next();
                Map<String, Object> fieldDetailsMap = ZiaParser.getInstance("request").getFieldDetails(predictedKey);
                boolean isUDF = (boolean) fieldDetailsMap.getOrDefault("isUDF", false);
                CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
                JSONObject dbJson = new JSONObject();
                // UDF values are read from entityJson.udf_fields. Other fields are read from the
                // top level. A non-UDF key absent from the entity fails straight away.
                if (entityJson.has(predictedKey) || isUDF) {
                    Object fieldJson = null;
                    if (isUDF) {
                        JSONObject udfJson = entityJson.optJSONObject("udf_fields");
                        if (udfJson != null) {
                            fieldJson = udfJson.opt(predictedKey);
                        }
                    } else {
                        fieldJson = entityJson.opt(predictedKey);
                    }
                    if (fieldType == CustomModuleConstants.CustomFieldType.DATE || fieldType == CustomModuleConstants.CustomFieldType.DATE_TIME) {
                        // A date value is taken from the object's "value" field. When it is empty,
                        // dbJson stays empty and later compares as the empty string.
                        if (fieldJson != null && fieldJson != JSONObject.NULL && !((JSONObject) fieldJson).isEmpty()) {
                            dbJson.put("value", ((JSONObject) fieldJson).optString("value"));
                        }
                    } else if (fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX || predictedKey.equals("assets")) {
                        JSONArray dbArray = new JSONArray();
                        if (fieldJson != null && fieldJson != JSONObject.NULL && !((JSONArray) fieldJson).isEmpty()) {
                            for (Object o : (JSONArray) fieldJson) {
                                dbArray.put(((JSONObject) o).optString("name"));
                            }
                        }
                        populateMultiSelectFields(dbArray, propertiesJson, predictedKey, fieldDetailsMap);
                        continue;
                    } else if (fieldJson instanceof JSONObject) {
                        JSONObject json = (JSONObject) fieldJson;
                        // Both name and id are stored as strings. For example,
                        // {"name":"High","id":5} becomes {"value":"High","id":"5"}.
                        dbJson.put("value", String.valueOf(json.opt("name")));
                        dbJson.put("id", String.valueOf(json.opt("id")));
                    } else if (fieldJson instanceof String) {
                        dbJson.put("value", fieldJson);
                    } else if (fieldJson == null || fieldJson == JSONObject.NULL) {
                        propsFailureMap.put(predictedKey, propertiesJson.optJSONObject(predictedKey));
                        continue;
                    }
                    if (isUDF) {
                        JSONObject propJson = propertiesJson.optJSONObject(predictedKey);
                        if (propJson != null && propJson.has("udf_display_name")) {
                            dbJson.put("udf_display_name", propJson.optString("udf_display_name"));
                        }
                    }
                    // Example: entity id "5" read by optLong gives 5. A predicted {"id":5} then
                    // matches and is applied, while {"id":7} fails.
                    if (dbJson.has("id") && !(fieldsForValueComparison.contains(predictedKey) || referFields.contains(predictedKey))) {
                        if (dbJson.optLong("id") == propertiesJson.optJSONObject(predictedKey).optLong("id")) {
                            propsMap.put(predictedKey, dbJson);
                        } else {
                            propsFailureMap.put(predictedKey, propertiesJson.optJSONObject(predictedKey));
                        }
                    } else {
                        // Value comparison ignores case after the predicted value is adjusted to
                        // the field's type. So "high" matches a stored "High".
                        String predictedValue = propertiesJson.optJSONObject(predictedKey).optString("value");
                        predictedValue = applyConstraintsForPredictedValue(predictedKey, predictedValue, fieldDetailsMap);
                        if ((dbJson.optString("value")).equalsIgnoreCase(predictedValue)) {
                            propsMap.put(predictedKey, dbJson);
                        } else {
                            propsFailureMap.put(predictedKey, propertiesJson.optJSONObject(predictedKey));
                        }
                    }
                } else {
                    propsFailureMap.put(predictedKey, propertiesJson.optJSONObject(predictedKey));
                }
            }
        }
    }

    /**
     * Returns the value reshaped for DECIMAL or MULTI_LINE fields and unchanged for other types.
     * If parsing fails, the exception is logged and the original value is returned.
     */
    private String applyConstraintsForPredictedValue(String udfKey, String udfValue, Map<String, Object> fieldDetailsMap) {
        try {
            Field udfFieldObj = (Field) fieldDetailsMap.get("field");
            CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
            if (fieldType == CustomModuleConstants.CustomFieldType.DECIMAL) {
                // The decimal count comes from the field definition. A non-numeric value or
                // decimal setting throws and falls back to the input.
                udfValue = CommonUtil.getDoubleAsString(Double.parseDouble(udfValue), Integer.parseInt(udfFieldObj.getDecimal()));
            } else if (fieldType == CustomModuleConstants.CustomFieldType.MULTI_LINE) {
                // Trimming comes before the cap, so surrounding whitespace does not use up the
                // limit.
                String trimmedValue = udfValue.trim();
                // Multi-line values are capped at 3500 characters
                udfValue = trimmedValue.substring(0, Math.min(3500, trimmedValue.length()));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in applyConstraintForPredictedValue", ex);
        }
        return udfValue;
    }

    /**
     * Splits a predicted list into applied and missed parts. For example, predicted ["A","B"]
     * against entity ["A","C"] puts ["A"] in propsMap and ["B"] in propsFailureMap under the same
     * key.
     */
    private void populateMultiSelectFields(JSONArray dbArray, JSONObject propertiesJson, String predictedKey, Map<String, Object> fieldDetailsMap) {
        if (dbArray != null && !dbArray.isEmpty()) {
            JSONObject propJson = propertiesJson.optJSONObject(predictedKey);
            JSONObject dbJson = new JSONObject();
            JSONObject dbJsonForFailure = new JSONObject();
            JSONArray predictedArray = propJson.optJSONArray("value");
            boolean isUDF = (boolean) fieldDetailsMap.getOrDefault("isUDF", false);
            if (isUDF) {
                dbJson.put("udf_display_name", propJson.optString("udf_display_name"));
                dbJsonForFailure.put("udf_display_name", propJson.optString("udf_display_name"));
            }
            List<Object> predictedList = predictedArray.toList();
            List<Object> dbArrayList = dbArray.toList();
            JSONArray appliedArray = new JSONArray();
            JSONArray missedArray = new JSONArray();

            for (Object o : predictedList) {
                // Membership uses List.contains, so names must match exactly, including case.
                if (dbArrayList.contains(o)) {
                    appliedArray.put(o);
                } else {
                    missedArray.put(o);
                }
            }
            if (!appliedArray.isEmpty()) {
                propsMap.put(predictedKey, dbJson.put("value", appliedArray));
            }
            if (!missedArray.isEmpty()) {
                propsFailureMap.put(predictedKey, dbJsonForFailure.put("value", missedArray));
            }
        } else {
            propsFailureMap.put(predictedKey, propertiesJson.optJSONObject(predictedKey));
        }
    }

    /**
     * Appends to the list for this action name and creates the list on first use, so repeated
     * calls for one action accumulate.
     */
    public void populateActions(String action, JSONObject actionJson) {
        JSONArray actionArray = actionsMap.containsKey(action) ? actionsMap.get(action) : new JSONArray();
        actionArray.put(actionJson);
        actionsMap.put(action, actionArray);
    }

    public void populateFailureActions(String action, JSONObject actionJson) {
        JSONArray actionArray = actionsFailureMap.containsKey(action) ? actionsFailureMap.get(action) : new JSONArray();
        actionArray.put(actionJson);
        actionsFailureMap.put(action, actionArray);
    }

    private void appendValuesForProperties() {
        // The module defaults to "request" and selects both the dataJson section and the field
        // metadata used below.
        String module = this.predictedJson.has("module") ? predictedJson.optString("module") : "request";
        if (predictedJson.has("properties")) {
            JSONObject propertiesJson = predictedJson.optJSONObject("properties");
            List<String> propertiesToRemove = new ArrayList<>();
            if (!propertiesJson.isEmpty()) {
                JSONObject newPropertiesJson = new JSONObject();
                JSONObject dataModuleJson = this.dataJson.optJSONObject(module);
                for (Iterator keysIterator = propertiesJson.keys(); keysIterator.hasNext(); ) {
                    String property = (String) keysIterator.next();
                    Map<String, Object> fieldDetailsMap = ZiaParser.getInstance(module).getFieldDetails(property);
                    boolean isUDF = (boolean) fieldDetailsMap.getOrDefault("isUDF", false);
                    CustomModuleConstants.CustomFieldType fieldType = (CustomModuleConstants.CustomFieldType) fieldDetailsMap.get("fieldType");
                    boolean isUDFMultiSelect = isUDF && (fieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || fieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX);
                    try {
                        JSONObject propertyJson = new JSONObject();
                        // When the module data knows this property, the prediction holds id(s),
                        // which are resolved to display values. Otherwise the predicted text is
                        // kept as the value.
                        if (dataModuleJson.has(property)) {
                            if (isUDFMultiSelect || "assets".equals(property)) {
                                JSONArray ids = propertiesJson.optJSONArray(property);
                                JSONArray valueArray = new JSONArray();
                                int len = ids.length();
                                for (int i = 0; i < len; i++) {
                                    // Each id is resolved separately, so "id" and "value" are
                                    // parallel arrays of the same length.
                                    valueArray.put(ZiaParser.getInstance().getValueFromDataJson(dataModuleJson, property, ids.optLong(i)));
                                }
                                propertyJson.put("id", ids);
                                propertyJson.put("value", valueArray);
                            } else {
                                Long id = propertiesJson.optLong(property);
                                // optLong gives 0 for a missing or non-numeric id. Such properties
                                // are dropped from the rebuilt properties.
                                if (id == 0L) {
                                    propertiesToRemove.add(property);
                                    continue;
                                }
                                String value = ZiaParser.getInstance().getValueFromDataJson(dataModuleJson, property, id);
                                propertyJson.put("id", id);
                                propertyJson.put("value", value);
                            }
                        } else {
                            if (isUDFMultiSelect) {
                                JSONArray values = propertiesJson.optJSONArray(property);
                                JSONArray valueArray = new JSONArray();
                                for (Object value : values) {
                                    valueArray.put((String) value);
                                }
                                propertyJson.put("value", valueArray);
                            } else {
                                propertyJson.put("value", propertiesJson.optString(property));
                            }
                        }
                        if (isUDF) {
                            JSONObject keysJson = this.dataJson.optJSONObject("keys");
                            if (keysJson != null && keysJson.has(property)) {
                                // The UDF display name is the first entry of that property's array
                                // in dataJson.keys.
                                String displayName = keysJson.optJSONArray(property).optString(0);
                                propertyJson.put("udf_display_name", displayName);
                            }
                        }
                        newPropertiesJson.put(property, propertyJson);
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in appendValues for properties", ex);
                    }
                }
                for (String removeProperty : propertiesToRemove) {
                    newPropertiesJson.remove(removeProperty);
                }
                // The original properties object is replaced wholesale by the rebuilt one.
                predictedJson.put("properties", newPropertiesJson);
            }
        }
        if (predictedJson.has("operations")) {
            JSONArray operations = predictedJson.optJSONArray("operations");
            JSONArray newOperationsArray = new JSONArray();
            if (!operations.isEmpty()) {
                for (Iterator operationIterator = operations.iterator(); operationIterator.hasNext(); ) {
                    try {
                        Object operation = operationIterator.next();
                        if ("request".equalsIgnoreCase(module)) {
                            JSONObject dataModuleJson = this.dataJson.optJSONObject(module);
                            String actionStr = operation instanceof String ? (String) operation : ((JSONObject) operation).keys().next();
                            // Operations are rewritten only for the request module. An operation
                            // for which appendValues returns null, or which throws, is dropped
                            // from the new array.
                            operation = ZiaParser.getInstance(this.entity).appendValues(operation, dataModuleJson);
                            if (operation != null) {
                                newOperationsArray.put(operation);
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception in appendValues for actions", ex);
                    }
                }
                predictedJson.put("operations", newOperationsArray);
            }
        }
    }

    /**
     * Copies every predicted property into "failure_properties" and keeps "properties" as is. It
     * needs a "properties" object to be present.
     */
    public void movePropertiesToFailure() {
        JSONObject properties = predictedJson.optJSONObject("properties");
        JSONObject propertiesJson = new JSONObject();
        for (String key : properties.keySet()) {
            propertiesJson.put(key, properties.optJSONObject(key));
        }
        predictedJson.put("failure_properties", propertiesJson);
    }

    /**
     * Groups the operations by action name, then flattens them into one object per item. For
     * example, {"assign":[x,y]} becomes [{"assign":x},{"assign":y}] under "failure_operations".
     */
    public void moveActionsToFailure() {
        JSONArray operations = predictedJson.optJSONArray("operations");
        Map<String, JSONArray> operationsList = ZiaParser.getInstance().getOperationsVsDataMap(operations);
        JSONArray failureActionsArray = new JSONArray();
        operationsList.forEach((action, array) -> {
            JSONArray unappliedActionArray = array;
            for (Object o : unappliedActionArray) {
                failureActionsArray.put(new JSONObject().put(action, o));
            }
        });
        predictedJson.put("failure_operations", failureActionsArray);
    }
}
