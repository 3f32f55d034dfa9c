/*
 * Resolves custom functions for the Deluge parser on premise. A lookup by name or by parser ID
 * that misses the cache fetches the stored function through CustomFunctionUtil, validates its
 * script with OnPremiseDelugeUtil, and caches a details table. functionsList maps names to details
 * and functionIDsList maps parser IDs to names, and the two are filled together. A lookup by name
 * and namespace reads only the cache and never fetches. The user's date format and time zone come
 * from the service desk, with fixed fallbacks when that lookup throws.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.util.OnPremiseDelugeUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.zoho.deluge.DataTypes;
import com.zoho.workengine.parser.symbolTable.SymbolTableImpl;
import com.zoho.workengine.parser.util.BuiltInFunctions;
import com.zoho.workengine.parser.util.OperatorConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremiseSymbolTableImpl extends SymbolTableImpl {

    private static final Logger LOGGER = Logger.getLogger(OnPremiseSymbolTableImpl.class.getName());

    /**
     * Per-instance cache keyed by function name alone; the namespace is not part of the key.
     */
    private HashMap<String, Hashtable<String, Object>> functionsList;
    /**
     * Maps a parser ID (stored ID plus 10000) to a function name, which getFunction(Long) then
     * looks up in functionsList.
     */
    private HashMap<Long, String> functionIDsList;

    public OnPremiseSymbolTableImpl() {
        this.functionsList = new HashMap<>();
        this.functionIDsList = new HashMap<>();
    }

    public String getDateFormat(){
        try {
            // Any exception while reading the current user's format falls back to dd-MMM-yyyy.
            return ServiceDeskUtil.getInstance().getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId());
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "Exception occurred in OnPremiseSymbolTableImpl getDateFormat>>>", ex.getMessage());
            return "dd-MMM-yyyy";
        }
    }

    public String getTimeZone(){
        try {
            // Any exception while reading the user's zone falls back to GMT.
            return ResourcesUtil.getInstance().getUserTimeZone(ServiceDeskUtil.getInstance().getUserId());
        }catch (Exception ex){
            LOGGER.log(Level.INFO, "Exception occurred in OnPremiseSymbolTableImpl getTimeZone>>>", ex.getMessage());
            return "GMT";
        }
    }

    @Override
    public String getAppLinkName() {
        return "SDPOnPremise";
    }

    @Override
    public Hashtable<String, Object> populateFunctionDetails(String appOrNameSpaceOrVarName, String functionName, String nameSpace) throws Exception {
        // Only uncached names trigger a fetch. A failed fetch or validation is logged and the
        // method returns null, and the next call for that name fetches again.
        if (!functionsList.containsKey(functionName)) {
            try {
                JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByName(functionName);
                fillfunctionsList(customFunctionJSON);
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "DRE Logs :: Error while updating the functionsList in DelugeAppBean", ex);
            }
        }
        return functionsList.get(functionName);
    }

    private void fillfunctionsList(JSONObject customFunctionJSON) throws Exception {
        // An empty JSON object adds nothing to either map, so the caller's lookup yields null.
        if (customFunctionJSON.length() > 0) {
            Hashtable<String, Object> functionDetailsMap = new Hashtable<>();

            // parser function ids are offset by 10000 from the stored custom function id
            functionDetailsMap.put("functionID", (10000L + customFunctionJSON.getLong("id")));
            functionDetailsMap.put("functionName", customFunctionJSON.get("function_name"));
            functionDetailsMap.put("returnType", customFunctionJSON.get("return_type"));
            functionDetailsMap.put("appLinkName", this.getAppLinkName());
            functionDetailsMap.put("nameSpace", "");
            String script = customFunctionJSON.getString("function_content");

            // The script must validate before anything is cached. On failure the validator's error
            // message is thrown and neither map changes.
            JSONObject validationResult = OnPremiseDelugeUtil.validate(script);
            if(!"success".equals(validationResult.getString("result"))) {
                LOGGER.log(Level.INFO, "DRE validation failed in nested functions");
                throw new Exception(validationResult.getString("errorMessage"));
            }

            // Caches the validator's output, not the raw script, as the executable content.
            functionDetailsMap.put("executeContent", validationResult.getString("output"));
            Hashtable<Integer, String> argTypes = new Hashtable<>();
            List<Map<String, Object>> paramDetails = new ArrayList<>();
            if (!customFunctionJSON.isNull("param_details")) {
                JSONObject paramJSON = customFunctionJSON.getJSONObject("param_details");
                if (paramJSON.length() > 0) {
                    // Takes parameter declarations from the text between the first "(" and the
                    // first ")" of the script. For example, "void f(int a, string b)" yields "int
                    // a" and " string b".
                    String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
                    // An empty parameter list splits to [""], and the check on the first element
                    // stops the loop before any iteration.
                    for (int i = 0; !(scriptParams[0].equals("")) && (i < scriptParams.length); i++) {
                        // Each declaration must be a type and a name separated by one space. The
                        // second word is the key, so "string b" gives b.
                        String key = scriptParams[i].trim().split(" ")[1];
                        // Parameters missing from param_details are skipped, but argTypes still
                        // keys each kept one by its position i in the script.
                        if (paramJSON.has(key)) {
                            Map<String, Object> param = new HashMap<>();
                            String value = paramJSON.getJSONObject(key).getString("dataType");
                            value = BuiltInFunctions.getDelugeReturnType(value);
                            param.put("paramName", key);
                            param.put("paramType", value);
                            paramDetails.add(param);
                            // Types that OperatorConstants does not recognise fall back to NVIEW.
                            DataTypes.DelugeType delugetype = OperatorConstants.isDelugeType(value.toUpperCase()) ? DataTypes.DelugeType.fromStringType(value) : DataTypes.DelugeType.NVIEW;
                            argTypes.put(i, delugetype.getTypeAsString());
                        }
                    }
                    // params and paramDetail are set only when param_details is present and not
                    // empty.
                    functionDetailsMap.put("params", argTypes);
                    functionDetailsMap.put("paramDetail", paramDetails);
                }

            }
            // Both maps are written together, so every cached ID points to a cached name.
            functionsList.put(customFunctionJSON.getString("function_name"), functionDetailsMap);
            functionIDsList.put((Long) functionDetailsMap.get("functionID"), customFunctionJSON.getString("function_name"));
        }
    }

    @Override
    public Hashtable<String, Object> getFunction(Long functionID) {
        try {
            if (!functionIDsList.containsKey(functionID)) {
                // Subtracts the 10000 offset to get the stored ID, so 10042 fetches function 42.
                JSONObject customFunctionJSON = CustomFunctionUtil.getCustomFunctionByID(functionID - 10000L);
                fillfunctionsList(customFunctionJSON);
            }
            // Gives null when the fetch added nothing. Exceptions are logged and also end in null.
            return functionsList.get(functionIDsList.get(functionID));
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "DRE Logs :: Error while getting function in DelugeAppBean", ex);
        }
        return null;
    }

    @Override
    public Hashtable<String, Object> getFunction(String functionName, String nameSpace) {
        // Reads the cache only and ignores the namespace, so a function not yet loaded by name or
        // ID gives null.
        return functionsList.get(functionName);
    }

}
