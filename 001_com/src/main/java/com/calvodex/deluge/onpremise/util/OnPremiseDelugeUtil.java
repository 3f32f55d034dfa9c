/*
 * Validates and runs Deluge scripts through DRE and reports the outcome as JSON with "result",
 * "output", "errorMessage" and "userMessage" keys. Each call passes a new
 * OnPremiseUserDefinedFunctionEngine, so scripts can resolve custom functions. execute reads the
 * script's parameter header and converts each supplied value from its string form to the declared
 * type. It then runs the script and converts any Map result to JSON. converToJson and convertToMap
 * translate between Java maps and lists and org.json objects in either direction.
 */
package com.calvodex.deluge.onpremise.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.function.userdefined.OnPremiseUserDefinedFunctionEngine;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.logger.DebugLogger;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.onpremise.DRE;
import com.zoho.onpremise.Response;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremiseDelugeUtil {

    private static final Logger LOGGER = Logger.getLogger(OnPremiseDelugeUtil.class.getName());

    /**
     * On failure the message reads "Error at line : 5 <message>" when a line number is present.
     * Without one, it is the message with a leading space.
     */
    public static JSONObject validate(String script) throws Exception {
        JSONObject validationResult = new JSONObject();
        Response response = DRE.validate(script, new OnPremiseUserDefinedFunctionEngine());
        if (response.isSuccess()) {
            validationResult.put("result", "success");
            validationResult.put("output", response.getScript());
            validationResult.put("connectionIDs", response.getUsedConnectionIDs());
        } else {
            validationResult.put("result", "failed");
            String errorMgs = "";
            if (response.getErrorMessage().has("lineNumber")) {
                errorMgs = "Error at line : " + response.getErrorMessage().getInt("lineNumber");
            }
            errorMgs += " " + response.getErrorMessage().getString("errorMessage");
            validationResult.put("errorMessage", errorMgs);
            LOGGER.log(Level.INFO, ":::Validation Errors:::{0}", errorMgs);
        }
        return validationResult;
    }

    /**
     * Runs as a custom function, not as a callback function.
     */
    public static JSONObject execute(Long functionID, String script, JSONObject paramDetailsJson) throws Exception {
        return execute(functionID, script, paramDetailsJson, false);
    }

    /**
     * Engine failures and exceptions thrown inside the try block both become a "failed" result
     * with errorMessage instead of propagating.
     */
    public static JSONObject execute(Long functionID, String script, JSONObject paramDetailsJson, boolean isCallback) throws Exception {
        JSONObject response = new JSONObject();
        try {
            ArrayList argumentList = new ArrayList<>();
            // The header is parsed as the function engine does it: the text inside the first
            // parentheses, split on commas, each part "type name". Empty parentheses give [""] and
            // no arguments.
            String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
            for (int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++) {
                String key = scriptParams[i].trim().split(" ")[1];
                String dataType = scriptParams[i].trim().split(" ")[0];
                // Arguments are positional, so a parameter missing from paramDetailsJson still
                // adds null to keep later arguments in their slots. A present value is passed as
                // its toString() and converted to the declared type.
                if (paramDetailsJson.has(key)) {
                    Object value = paramDetailsJson.get(key);
                    argumentList.add(getProperDataTypeValue(key, value.toString(), dataType));
                } else {
                    argumentList.add(null);
                }
            }
            LOGGER.log(Level.FINE, ":::Argument List:::::::{0}", argumentList);
            Map<String, String> customHeadermap = new HashMap<>();
            // These headers tell DRE the calling client and whether the run is a callback or a
            // custom function.
            customHeadermap.put("apiclient", "sdp_deluge");
            customHeadermap.put("functionType", isCallback ? "callbackfunction" : "customfunction");

            Response response1 = DRE.execute(functionID, script, argumentList, new OnPremiseUserDefinedFunctionEngine(), customHeadermap);
            Resultant resultant = response1.getResultant();
            LOGGER.log(Level.FINE, ":::Return Value:::{0}", resultant.getResult());
            if (response1.isSuccess()) {
                response.put("result", "success");
                if (resultant.getResult() != null) {
                    Object result = resultant.getResult().getReturnValue() ;
                    if (result != null) {
                        // A Map result becomes a JSONObject so the response nests it as JSON.
                        // Other values are stored as they are, and a null return leaves out the
                        // output key.
                        if (result instanceof Map) {
                            response.put("output", converToJson(result));
                        } else {
                            response.put("output", result);
                        }
                    }
                }
                printInfoStatement(resultant.getDebugLoggers(), response);
            } else {
                JSONObject error = response1.getErrorMessage();
                // With a line number the message reads "Error at line : 5, <message>". Debug
                // messages are still collected on failure.
                String errorMessage = (error.has("lineNumber") && error.get("lineNumber") != null ? ("Error at line : " + error.get("lineNumber") + ", " + error.getString("errorMessage")) : error.getString("errorMessage"));
                printInfoStatement(resultant.getDebugLoggers(), response);
                response.put("result", "failed");
                response.put("errorMessage", errorMessage);
            }
        } catch (Exception ex) {
            String errorMessage = ex.getMessage();
            LOGGER.log(Level.INFO, ":::Execution Errors:::{0}", errorMessage);
            response.put("result", "failed");
            response.put("errorMessage", errorMessage);
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * Recurses through Maps, turning them into JSONObject keyed by key.toString(), and through
     * Iterables, turning them into JSONArray. Other values are returned unchanged. Null map values
     * are stored as JSONObject.NULL because putting null would drop the key. Example: {a=[1, 2],
     * b=null} becomes {"a":[1,2],"b":null}.
     */
    public static Object converToJson(Object object) throws Exception {
        if (object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = ((Map) object);
            for (Object key : map.keySet()) {
                if (map.get(key) == null) {
                    json.put(key.toString(), JSONObject.NULL);
                } else {
                    json.put(key.toString(), converToJson(map.get(key)));
                }
            }
            return json;
        } else if (object instanceof Iterable) {
            JSONArray array = new JSONArray();
            for (Object value : ((Iterable) object)) {
                array.put(converToJson(value));
            }
            return array;
        }

        return object;
    }

    /**
     * This reverses converToJson: a JSONObject becomes a HashMap, and a JSONArray or JSONObject[]
     * becomes an ArrayList. Each value is converted recursively, and anything else is returned
     * unchanged.
     */
    public static Object convertToMap(Object object) throws Exception {
        if (object instanceof JSONObject) {
            Map map = new HashMap<>();
            JSONObject json = ((JSONObject) object);
            for (Object key : json.keySet()) {
                String jsonKey = key.toString();
                map.put(jsonKey, convertToMap(json.get(jsonKey)));
            }
            return map;
        } else if (object instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray jsonArray = ((JSONArray) object);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(convertToMap(jsonArray.get(i)));
            }
            return list;
        } else if (object instanceof JSONObject[]) {
            List<Object> array = new ArrayList<>();
            JSONObject[] objects = (JSONObject[]) object;
            for (Object value : objects) {
                array.add(convertToMap(value));
            }
            return array;
        }
        return object;
    }

    /**
     * The declared type is first normalized through getDelugeReturnType. A value that cannot be
     * parsed throws ExecutionException naming the parameter, with argDataTypeMismatch, or
     * argDataTypeFormatError for maps.
     */
    public static Object getProperDataTypeValue(String name, String value, String datatype) throws Exception {
        datatype = BuiltInFunctions.getDelugeReturnType(datatype);
        if (datatype.equals("STRING")) {
            return value;

        } else if (datatype.equals("BIGINT")) {
            // Null or empty input yields null instead of an error. For example, "12" gives 12L
            // while "1.5" throws.
            Long longVal = null;
            if (value != null && !value.isEmpty()) {
                try {
                    longVal = Long.valueOf(value);
                } catch (Exception ex) {
                    throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch", new String[]{name}, 1);
                }
            }
            return longVal;

        } else if (datatype.equals("DECIMAL")) {
            // This follows the same rule as BIGINT: "1.5" gives 1.5, and an empty value gives
            // null.
            Double doubleVal = null;
            if (value != null && !value.isEmpty()) {
                try {
                    doubleVal = Double.valueOf(value);
                } catch (Exception ex) {
                    throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch", new String[]{name}, 1);
                }
            }
            return doubleVal;

        } else if (datatype.equals("TIMESTAMP") || datatype.equals("DATE")) {
            // Dates are parsed in the current user's date format. An empty value skips this block
            // and returns null at the end.
            if (value != null && !value.isEmpty()) {
                try {
                    return DataTypes.convertStringToDate(value, ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                } catch (Exception ex) {
                    throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch", new String[]{name}, 1);
                }
            }

        } else if (datatype.equals("BOOLEAN")) {
            Boolean bool = null;
            try {
                // Only "true" or "false", in any case, is accepted. "yes" is rejected, and a null
                // value throws NullPointerException, which is also reported as a mismatch.
                if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    bool = Boolean.valueOf(value);
                } else {
                    throw new Exception();
                }
            } catch (Exception ex) {
                throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeMismatch", new String[]{name}, 1);
            }
            return bool;

        } else if (datatype.contains("MAP")) {
            try {
                Map mapValue = FunctionsUtil.tomap(value);
                return mapValue;
            } catch (Exception ex) {
                throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeFormatError", new String[]{name}, 1);
            }

        }
        // Types not handled above yield null.
        return null;
    }

    /**
     * Adds a userMessage array of the script's debug messages in order. A null logger list leaves
     * the key out.
     */
    private static void printInfoStatement(List<DebugLogger> loggers, JSONObject response) {
        if (loggers != null) {
            JSONArray loggerInfo = new JSONArray();
            for (DebugLogger logger : loggers) {
                LOGGER.log(Level.FINE, ":::User Message:::{0}", logger.getMessage());
                loggerInfo.put(logger.getMessage());
            }
            response.put("userMessage", loggerInfo);
        }
    }
}
