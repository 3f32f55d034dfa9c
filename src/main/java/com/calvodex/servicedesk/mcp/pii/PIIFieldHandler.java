/*
 * Builds a function that strips PII or encrypted user-defined field values from a tool call's JSON
 * result. The function looks up the tool's operationId in a lazily loaded map from tool name to
 * entity name. That map is built from api-schema.json by resolving each tool's path to an entity.
 * For that entity it collects, per UDF holder field, the dynamic fields flagged as PII or
 * encrypted. It then walks the parsed result recursively and removes those names from every object
 * found under a holder key.
 */
package com.calvodex.servicedesk.mcp.pii;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PIIFieldHandler {

    private static final Logger LOGGER = Logger.getLogger(PIIFieldHandler.class.getName());

    /**
     * Shared cache from tool operationId to entity name. Only the synchronized
     * getToolVsEntityMapping fills it, and it counts as unloaded while empty.
     */
    static final HashMap<String, String> TOOL_VS_ENTITY_MAPPING = new HashMap<>();

    /**
     * Loads the mapping on the first call and returns the cached map after that. Returns null when
     * the schema file is missing or cannot be read as a JSON array. If no tool resolves to an
     * entity, the map stays empty and the next call reads the file again.
     */
    private static synchronized HashMap<String, String> getToolVsEntityMapping() {

        if (TOOL_VS_ENTITY_MAPPING.isEmpty()) {
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(SDDataManager.getInstance().getRootDir() + File.separator + "ZIA" + File.separator + "mcp" + File.separator + "api-schema.json");
            } catch (FileNotFoundException e) {
                LOGGER.log(Level.SEVERE, "api-schema.json file not found",e);
            }
            if (inputStream == null) {
                LOGGER.warning("api-schema.json file not found");
                return null;
            }
            try (InputStream schemaStream = inputStream) {
                JSONObject tool;
                // Joins the file's lines into one string, which must hold a top-level JSON array
                // of tool objects.
                JSONArray toolsArray = new JSONArray(new BufferedReader(new InputStreamReader(inputStream))
                        .lines()
                        .reduce("", (a, b) -> a + b));
                for (int i = 0; i < toolsArray.length(); i++) {
                    tool = toolsArray.getJSONObject(i);
                    String name = tool.optString("operationId");
                    String path = tool.optString("path");

                    // Tools without a path get no mapping, so the function returns null for their
                    // results.
                    if(!path.isEmpty()) {
                        try {
                            // Path parameters become a literal 1 so the URI parser sees a concrete
                            // path. For example, /requests/{request_id}/notes becomes
                            // /requests/1/notes.
                            if(path.contains("{")) {
                                path = path.replaceAll("\\{[^}]+\\}", "1");
                            }
                            String entity = EntityLocator.getURIParseResult(path).entity.getName();
                            TOOL_VS_ENTITY_MAPPING.put(name, entity);

                        } catch (Exception e) {
                            // A path that fails to resolve drops only that tool; the remaining
                            // tools are still mapped.
                            LOGGER.log(Level.SEVERE, "Error while getting entity for path: {0} , error: {1}", new Object[]{path, e.getMessage()});
                        }
                    }
                }
            } catch (Exception e) {
             LOGGER.severe("Error while reading api-schema.json: " + e.getMessage());
                return null;
            }
        }
        return TOOL_VS_ENTITY_MAPPING ;
    }

    /**
     * The function reads function_name and tool_call_result from its input and returns the
     * filtered result as a JSON string. It returns null when the tool is unmapped, when the entity
     * has no PII fields, or when any step throws.
     */
    public static Function<JSONObject, String> getPIIHandlingDynamicFunction() {

        Function<JSONObject, String> dynamicPIIFunction = toolCallResult -> {

            try {
                String functionName = toolCallResult.getString("function_name");

                HashMap<String, String> toolVsEntityMapping = PIIFieldHandler.getToolVsEntityMapping();

                if (toolVsEntityMapping == null || !toolVsEntityMapping.containsKey(functionName)) {
                    return null;
                }

                String entityName = toolVsEntityMapping.get(functionName);
                JSONObject toolCallResultJson;
                String toolCallResultString;

                Map<String, List<String>> udfHolderVsPIIFields = findEntityWisePIIFields(entityName);
                // The result string is parsed only when some holder has PII fields. Each holder
                // and field pair then triggers a full walk of the same parsed object, which is
                // edited in place.
                if (!udfHolderVsPIIFields.isEmpty()) {
                    toolCallResultString = toolCallResult.getString("tool_call_result");
                    toolCallResultJson = new JSONObject(toolCallResultString);
                    for (String udfHolderField : udfHolderVsPIIFields.keySet()) {
                        List<String> piiFields = udfHolderVsPIIFields.get(udfHolderField);
                        for (String piiField : piiFields) {
                            removePIIFieldFromAllUDFFields(toolCallResultJson, piiField, udfHolderField);
                        }
                    }
                    return toolCallResultJson.toString();
                }

                LOGGER.log(Level.INFO,"No PII fields found for entity: {0} , tool : {1}",new Object[]{entityName,functionName});

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Error in PII Handling Dynamic Function: ", e);
            }

            return null;

        };

        return dynamicPIIFunction;
    }


    /**
     * Maps each UDF holder field name to the names of its dynamic fields marked PII or encrypted;
     * holders with none are left out. Exceptions propagate to the function's catch, which then
     * returns null.
     */
    private static Map<String, List<String>> findEntityWisePIIFields(String entityName) throws Exception {
        Entity entity = Entity.getByName(entityName);

        List<Field> udfHolderFields = EntityFields.getUDFHolderFields(entity);
        Map<String, List<String>> udfHolderVsPIIFields = new HashMap<>();

        for (Field udfHolderField : udfHolderFields) {

            List<String> piiUDFFields = new ArrayList<>();
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolderField);

            for (String key : udfFields.keySet()) {
                Field field = udfFields.get(key);
                if (field.isPIIField() || field.isEncrypted()) {
                    piiUDFFields.add(field.getName());
                    LOGGER.log(Level.INFO, "PII Field - Entity: {0}, Field Name: {1}", new Object[]{entityName, field.getName()});
                }
                if (!piiUDFFields.isEmpty()) {
                    udfHolderVsPIIFields.put(udfHolderField.getName(), piiUDFFields);
                }
            }
        }

        return udfHolderVsPIIFields;
    }

    /**
     * Removes fieldName from the object under udfHolderField at this level and in every nested
     * object, including objects inside arrays; arrays nested directly in arrays are not entered.
     * For example, with holder udf_fields and field udf_x, {"request":{"udf_fields":{"udf_x":1}}}
     * becomes {"request":{"udf_fields":{}}} through the recursion into request.
     */
    private static void removePIIFieldFromAllUDFFields(JSONObject json, String fieldName, String udfHolderField) {
        if (json == null) return;

        // Case 1: Check the UDF holder field explicitly
        if (json.has(udfHolderField)) {
            JSONObject udfFields = json.optJSONObject(udfHolderField);
            // A holder value that is not an object, such as a string, is left untouched.
            if (udfFields != null && udfFields.has(fieldName)) {
                LOGGER.log(Level.INFO, "Removing PII field: {0}", fieldName);
                udfFields.remove(fieldName);
            }
        }

        // Case 2: Traverse all nested structures
        for (String key : json.keySet()) {
            Object value = json.get(key);

            if (value instanceof JSONObject) {
                removePIIFieldFromAllUDFFields((JSONObject) value, fieldName, udfHolderField);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    if (array.get(i) instanceof JSONObject) {
                        removePIIFieldFromAllUDFFields(array.getJSONObject(i), fieldName, udfHolderField);
                    }
                }
            }
        }
    }

}
