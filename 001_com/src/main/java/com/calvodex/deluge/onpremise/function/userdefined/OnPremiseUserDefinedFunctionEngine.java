/*
 * Loads stored custom functions into the Deluge engine and caches their details in maps inherited
 * from OnPremiseUserDefinedEngine. loadFunction fetches a function by API name.
 * getFunctionDetailsById fetches one by ID only on a cache miss. Both pass the JSON to
 * buildFunctionDetails, which reads the parameter list from the script header and registers the
 * built details. Engine IDs are the stored ID plus 10000, and lookups by ID subtract the same
 * offset.
 */
package com.calvodex.deluge.onpremise.function.userdefined;

import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.function.DelugeFunctionDetails;
import com.zoho.deluge.v2.function.DelugeFunctionParam;
import com.zoho.onpremise.drewe.util.OnPremiseUserDefinedEngine;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremiseUserDefinedFunctionEngine extends OnPremiseUserDefinedEngine {

    private static final Logger LOGGER = Logger.getLogger(OnPremiseUserDefinedFunctionEngine.class.getName());

    /**
     * Apps whose name starts with "sdp" load nothing. Any failure while fetching or building is
     * logged and swallowed, so the caller gets no error.
     */
    public void loadFunction(String appName, String functionAPIName, List filterCriteriaList) {
        try {
            if (appName != null && appName.startsWith("sdp")) {
                return;
            }
            JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByName(functionAPIName);
            buildFunctionDetails(customFunctionJSON);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OnPremiseUserDefinedFunctionEngine][loadFunctionDetails][FAILURE]", e);
        }
    }

    /**
     * An empty JSON object returns null and caches nothing.
     */
    private DelugeFunctionDetails buildFunctionDetails(JSONObject customFunctionJSON) throws Exception {
        if (customFunctionJSON.length() > 0) {
            String script = customFunctionJSON.getString("function_content");
            int paramIndex = 0;
            DelugeFunctionParam[] userDefinedParam = null;
            if (!customFunctionJSON.isNull("param_details")) {
                JSONObject paramJSON = new JSONObject(customFunctionJSON.getString("param_details"));
                if (paramJSON.length() > 0) {
                    userDefinedParam = new DelugeFunctionParam[paramJSON.length()];
                    // This takes the text between the first "(" and the first ")". For "void
                    // f(string a, int b)" it gives ["string a", " int b"]. Empty parentheses give
                    // [""], which the loop condition stops on.
                    String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
                    for (int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++) {
                        // Each part is "type name", so index 1 after splitting on a space is the
                        // name. Only names found in param_details get an entry, filled in script
                        // order.
                        String key = scriptParams[i].trim().split(" ")[1];
                        if (paramJSON.has(key)) {
                            String value = paramJSON.getJSONObject(key).getString("dataType");
                            userDefinedParam[paramIndex] = new DelugeFunctionParam(key, BuiltInFunctions.getDelugeArgType(value));
                            paramIndex++;
                        }
                    }
                }
            }

            // The stored ID is offset by 10000, so stored 42 becomes engine ID 10042.
            DelugeFunctionDetails delugeFunctionDetails = new DelugeFunctionDetails(10000 + customFunctionJSON.getLong("id"), customFunctionJSON.getString("api_name"), null, userDefinedParam, BuiltInFunctions.getDelugeReturnType(customFunctionJSON.getString("return_type")), 0x3E9);
            delugeFunctionDetails.setFunctionEngine(this);
            delugeFunctionDetails.setScriptContent(script);
            FunctionIdentifier functionIdentifier = delugeFunctionDetails.getFunctionIdenttifier();
            // The function is registered under its identifier, its numeric ID and its full name,
            // so later lookups by any of these hit the cache.
            functionIdentifierVsFunctionDetails.put(functionIdentifier, delugeFunctionDetails);
            functionIdVsFunctionDetails.put(delugeFunctionDetails.getId(), delugeFunctionDetails);
            function_names.add(functionIdentifier.getFullName());
            return delugeFunctionDetails;
        }
        return null;
    }

    @Override
    public FunctionDetail getFunctionDetailsById(Long functionId) {
        // On a miss, 10042 fetches stored ID 42. If building throws, the error is logged and the
        // lookup below returns null.
        if (!functionIdVsFunctionDetails.containsKey(functionId)) {
            try {
                JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID((functionId - 10000));
                DelugeFunctionDetails delugeFunctionDetails = buildFunctionDetails(customFunctionJSON);
                return delugeFunctionDetails;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "[OnPremiseUserDefinedFunctionEngine][getFunctionDetailsById][FAILURE]", e);
            }
        }
        return functionIdVsFunctionDetails.get(functionId);
    }
}
