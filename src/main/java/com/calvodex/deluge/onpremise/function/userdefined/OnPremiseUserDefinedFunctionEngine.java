/*
 * Turns stored custom functions, fetched as JSON by name or by id, into function details that the
 * script engine can resolve. The details are registered in three inherited lookups: identifier to
 * details, id to details, and the list of full names. Both loadFunction and getFunctionDetailsById
 * go through buildFunctionDetails, which validates the stored script with
 * OnPremiseDelugeUtil.validate and keeps the regenerated script as the content. Engine ids are the
 * stored id plus 10000, and the by-id lookup subtracts the same amount before fetching.
 */
package com.calvodex.deluge.onpremise.function.userdefined;

import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.v2.core.datatype.DatatypeFactory;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionDetail;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.core.engine.function.FunctionTreeInteractor;
import com.zoho.deluge.v2.function.DelugeFunctionEngine;
import com.zoho.deluge.v2.function.DelugeFunctionParam;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremiseUserDefinedFunctionEngine extends DelugeFunctionEngine {

    private static final Logger LOGGER = Logger.getLogger(OnPremiseUserDefinedFunctionEngine.class.getName());

    public OnPremiseUserDefinedFunctionEngine(ConnectionInterface connectionInterface) {
        super(connectionInterface);
    }

    /**
     * Fetches the stored function by name, then builds and registers its details. Any failure,
     * including a failed validation, is only logged and leaves the lookups unchanged.
     */
    public void loadFunction(String packageName, String functionName) {
        try {
            JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByName(functionName);
            DelugeFunctionEngine.DelugeFunctionDetails delugeFunctionDetails = buildFunctionDetails(customFunctionJSON);
            if (delugeFunctionDetails != null) {
                FunctionIdentifier functionIdentifier = delugeFunctionDetails.getFunctionIdenttifier();
                functionIdentifierVsDetails.put(functionIdentifier, delugeFunctionDetails);
                functionIdVsDetails.put(delugeFunctionDetails.getId(), delugeFunctionDetails);
                function_names.add(functionIdentifier.getFullName());
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[OnPremiseUserDefinedFunctionEngine][loadFunctionDetails][FAILURE]",e);
        }
    }


    /**
     * An empty JSON object yields null rather than an exception. Otherwise the stored script must
     * pass validation, or an Exception carrying the validator's error message is thrown.
     */
    public DelugeFunctionEngine.DelugeFunctionDetails buildFunctionDetails(JSONObject customFunctionJSON) throws Exception {
        if (customFunctionJSON.length() > 0) {
        	String script = customFunctionJSON.getString("function_content");
        	JSONObject validationResult = OnPremiseDelugeUtil.validate(script);
	    	
	    	if(!"success".equals(validationResult.getString("result"))) {
		    	LOGGER.log(Level.INFO,"DRE validation failed in nested functions");
	    		throw new Exception(validationResult.getString("errorMessage"));
	    	}
	        ArrayList<String> paramOrderList = new ArrayList<>();
            DelugeFunctionParam[] userDefinedParam = null;
            if (!customFunctionJSON.isNull("param_details")) {
                JSONObject paramJSON = customFunctionJSON.getJSONObject("param_details");
                if (paramJSON.length() > 0) {
                    int paramIndex = 0;
                    // The array is sized by the number of entries in param_details. It is filled
                    // in the script's parameter order, and only for parameters that param_details
                    // describes.
                    userDefinedParam = new DelugeFunctionParam[paramJSON.length()];
                    // Parameters are read from the text between the first "(" and the first ")".
                    // For "f(string name, int count)" the pieces are "string name" and "int
                    // count", and their second words, name and count, are looked up in
                    // param_details. An empty list "f()" gives one empty piece, which the loop
                    // condition skips.
                    String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
                    for (int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++) {
                           String key = scriptParams[i].trim().split(" ")[1];
                           if (paramJSON.has(key)) {
                               String value = paramJSON.getJSONObject(key).getString("dataType");
                               userDefinedParam[paramIndex] = new DelugeFunctionParam(key, BuiltInFunctions.getDelugeArgType(value));
                               paramIndex++;
                           }
                    }
                }
            }
            // The engine id is offset from the stored id, so stored id 42 becomes 10042.
            DelugeFunctionEngine.DelugeFunctionDetails delugeFunctionDetails = new DelugeFunctionDetails(this, 10000+customFunctionJSON.getLong("id"), customFunctionJSON.getString("function_name"), null, userDefinedParam, BuiltInFunctions.getDelugeReturnType(customFunctionJSON.getString("return_type")));
		    // The stored content is the validator's regenerated script, not the raw
		    // function_content.
		    delugeFunctionDetails.setScriptContent(validationResult.getString("output"));
		    return delugeFunctionDetails;
        }
        return null;
    }

    /**
     * Answers from the id lookup when the id is present. On a miss it subtracts 10000 to recover
     * the stored id (10042 fetches 42), then builds and registers the details. On failure it logs
     * the error, and the final lookup returns null because nothing was registered.
     */
    public FunctionDetail getFunctionDetailsById(Long functionId) {
    	if (!functionIdVsDetails.containsKey(functionId)) {
            try {
				JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(functionId-10000);
				DelugeFunctionEngine.DelugeFunctionDetails delugeFunctionDetails = buildFunctionDetails(customFunctionJSON);
				if(delugeFunctionDetails != null) {
					FunctionIdentifier functionIdentifier = delugeFunctionDetails.getFunctionIdenttifier();
		            functionIdentifierVsDetails.put(functionIdentifier, delugeFunctionDetails);
		            functionIdVsDetails.put(delugeFunctionDetails.getId(), delugeFunctionDetails);
		            function_names.add(functionIdentifier.getFullName());
				}
				return delugeFunctionDetails;
			}catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[OnPremiseUserDefinedFunctionEngine][getFunctionDetailsById][FAILURE]",e);
			}
    	}
    	return functionIdVsDetails.get(functionId);
    }

	@Override
	public FunctionEngine getEngine(int engineType) {
		// Only engine type 1 maps to this engine; every other type gets null.
		if(engineType == 1) {
			return this;
		}
		return null;
	}

	@Override
	public FunctionEngine getEngine(FunctionTreeInteractor functionTreeInteractor , boolean defaultEngine) {
		return this;
	}

	@Override
	public String getEngineName() {
		return "user-defined";
	}

	@Override
	public boolean isExecutionEnabled() {
		return false;
	}

	@Override
	public Object executeFunction(FunctionTreeInteractor<ExecutionReferencer> baseFuncExecItr, DatatypeFactory datatypeFactory) throws Exception {
		return null;
	}

}
