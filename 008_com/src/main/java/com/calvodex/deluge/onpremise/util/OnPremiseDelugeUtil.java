/*
 * Validates and runs Deluge function scripts, returning a JSON object with "result" set to
 * "success" or "failed". validate parses a script, checks it with a symbol table, client interface
 * and the function engine from getFunctionEngine, then regenerates the script text. execute reads
 * the parameter list from the script header and builds a positional argument list from a JSON
 * parameter object. It runs the script through ExecutionBeanImpl and turns the result and user log
 * messages back into JSON. convertToMap and converToJson translate between org.json values and
 * Java maps and lists, and getProperDataTypeValue turns string values into the declared type.
 */
package com.calvodex.deluge.onpremise.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.deluge.onpremise.connection.OnPremiseConnectionInterfaceImpl;
import com.calvodex.deluge.onpremise.execute.OnPremiseExecutionClientInterface;
import com.calvodex.deluge.onpremise.execute.OnPremiseExternalInterface;
import com.calvodex.deluge.onpremise.execute.OnPremiseSymbolTableImpl;
import com.calvodex.deluge.onpremise.execute.OnPremiseSystemPropertiesImpl;
import com.calvodex.deluge.onpremise.execute.OnPremiseValidationClientInterface;
import com.zoho.deluge.DataTypes;
import com.zoho.deluge.bean.ExecutionBeanImpl;
import com.zoho.deluge.error.ExecutionException;
import com.zoho.deluge.execute.ExecutionReferencer;
import com.zoho.deluge.execute.Resultant;
import com.zoho.deluge.generator.WorkflowGenerator;
import com.zoho.deluge.livedata.RunTimeApp;
import com.zoho.deluge.util.FunctionsUtil;
import com.zoho.deluge.util.ParserUtil;
import com.zoho.deluge.v2.core.datatype.DatatypeFactoryImpl;
import com.zoho.deluge.v2.core.engine.connection.ConnectionInterface;
import com.zoho.deluge.v2.core.engine.function.FunctionEngine;
import com.zoho.deluge.v2.core.engine.function.FunctionEngineFactory;
import com.zoho.deluge.v2.core.engine.function.FunctionIdentifier;
import com.zoho.deluge.v2.function.internal.BuiltinFuncitonEngine;
import com.zoho.deluge.v2.integration.function.internal.IntegrationEngine;
import com.zoho.deluge.validate.WorkflowValidator;
import com.zoho.workengine.parser.exception.PopulateException;
import com.zoho.workengine.parser.external.ClientInterfaceImpl;
import com.zoho.workengine.parser.symbolTable.WorkFlowSymbolTable;
import com.zoho.workengine.parser.util.BuiltInFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.runtime.tree.CommonTree;
import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremiseDelugeUtil {

    private static final Logger LOGGER = Logger.getLogger(OnPremiseDelugeUtil.class.getName());

    /**
     * Validates the script.
     * @param script The string representing the function definition to be validated.
     * @return JSONObject containing the validation result. In case of success, "output" returns the regenerated script. In case of failure, "errorMessage" returns the errors.
     * @throws Exception
     */

    public static JSONObject validate(String script) throws Exception {
        JSONObject validationResult = new JSONObject();
        try {
            // Each call builds its own symbol table and client interface, and the same two
            // instances go to both the validator and the generator.
            OnPremiseSymbolTableImpl symTable = new OnPremiseSymbolTableImpl();
            ClientInterfaceImpl cliInterface = new OnPremiseValidationClientInterface();
            CommonTree functionTree = ParserUtil.parseUserDefinedWorkflow(script);
            // The WorkFlowSymbolTable returned by validation is what the generator below is given,
            // so generation has to follow a successful validate.
            WorkFlowSymbolTable workFlowSymbolTable = new WorkflowValidator(symTable, cliInterface, getFunctionEngine(), new DatatypeFactoryImpl()).validate(functionTree, false, false, false, null);
            WorkflowGenerator toGenerateScript = new WorkflowGenerator(symTable, cliInterface);
            // Only child 0 of the parsed tree is regenerated.
            String regenratedScript = toGenerateScript.generate((CommonTree) functionTree.getChild(0), workFlowSymbolTable, null,true);
            LOGGER.log(Level.FINE,":::regenerated script:::{0}",regenratedScript);
            validationResult.put("result", "success");
            validationResult.put("output", regenratedScript);
        } catch (Exception ex) {
            String errorMessage = "";
            // A PopulateException carries a line number, giving a message such as "Error at line :
            // 3, <message>". Other exceptions contribute only getMessage(), which may be null;
            // org.json's put then leaves the errorMessage key out.
            if(ex instanceof PopulateException) {
                errorMessage = "Error at line : "+((PopulateException) ex).getLineNumber() + ", " + ex.getMessage();
            }
            else {
                errorMessage = ex.getMessage();
            }
            LOGGER.log(Level.INFO,":::Validation Errors:::{0}",errorMessage);
            validationResult.put("result", "failed");
            validationResult.put("errorMessage", errorMessage);
            // Failures are reported only through the returned JSON and the log, not rethrown to
            // the caller.
            ex.printStackTrace();
        }

        return validationResult;
    }

    /**
     * Executes the script.
     * @param script The string representing the function definition.
     * @param paramDetailsJson The JSONObject containing the parameters detail.
     * @return JSONObject containing the execution result. In case of success, "output" returns the executed value. In case of failure, "errorMessage" returns the errors.
     * @throws Exception
     */

    public static JSONObject execute(String script , JSONObject paramDetailsJson) throws Exception {
        JSONObject response = new JSONObject();
        OnPremiseSystemPropertiesImpl systemProps = new OnPremiseSystemPropertiesImpl();
        OnPremiseExternalInterface externalInterface = new OnPremiseExternalInterface(systemProps);
        OnPremiseSymbolTableImpl symTable = new OnPremiseSymbolTableImpl();
        com.adventnet.workengine.message.ClientInterfaceImpl cliInterface = new OnPremiseExecutionClientInterface();
        ConnectionInterface connectionInterface = new OnPremiseConnectionInterfaceImpl();
        // The referencer is created outside the try block because the catch block reads its
        // resultant to recover user messages logged before a failure.
        ExecutionReferencer referencer = ExecutionReferencer.getInstance(symTable, (RunTimeApp) null, externalInterface, cliInterface, connectionInterface);
        ExecutionBeanImpl executionBean = new ExecutionBeanImpl();
        try {
            ArrayList argumentList = new ArrayList();

            // Parameters are taken from the text between the first "(" and the first ")" and split
            // on commas. For "void f(string name, int count)" this gives "string name" and " int
            // count". Each entry must be a type and a name separated by a single space. A missing
            // space raises an index error, which is caught and reported as a failure.
            String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
            // For "f()" the split yields one empty string, and this check skips the loop so no
            // arguments are built.
            for (int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++) {
                String key = scriptParams[i].trim().split(" ")[1];
                String dataType = scriptParams[i].trim().split(" ")[0];
                // One entry is added per declared parameter, in declared order. A parameter
                // missing from paramDetailsJson or set to JSON null gets null, so later arguments
                // keep their positions.
                if(paramDetailsJson.has(key) && !paramDetailsJson.isNull(key)) {
                    Object value = paramDetailsJson.get(key);
                    // A nested JSON object or array is passed as a Map or List built by
                    // convertToMap, without going through the declared type.
                    if(value instanceof JSONObject){
                        argumentList.add((Map)convertToMap(value));
                    }
                    else if(value instanceof JSONArray){
                        argumentList.add((List)convertToMap(value));
                    }
                    else {
                        // Scalar JSON values are turned into strings and re-parsed by
                        // getProperDataTypeValue. An unrecognised declared type, or an empty
                        // string for a number or date, gives null rather than an error.
                        argumentList.add(getProperDataTypeValue(key, value.toString(), dataType)); // To handle datatype assignment
                    }
                }
                else {
                    argumentList.add(null);
                }
            }
            LOGGER.log(Level.FINE,":::Argument List:::::::"+argumentList);
            // The whole script text and the positional arguments go to the execution bean, which
            // returns the value and any user log messages.
            Resultant resultant = executionBean.executeFunction(referencer, script, argumentList);
            LOGGER.log(Level.FINE,":::Return Value:::{0}",resultant.getResult());
            Object result = resultant.getResult();
            response.put("result", "success");
            // A null result leaves "output" out of the response. Map results are converted
            // recursively with converToJson, and any other value is put as it is.
            if(result != null) {
                if (result instanceof Map) {
                    response.put("output", (JSONObject) converToJson(result));
                } else {
                    response.put("output", resultant.getResult());
                }
            }
            // User log messages from the script are collected in the order the resultant returns
            // them.
            if(resultant.getLoggers() != null){
                JSONArray loggerInfo = new JSONArray();
                for(com.zoho.deluge.error.Logger logger : resultant.getLoggers()){
                    LOGGER.log(Level.FINE,":::User Message:::{0}",logger.getMessage());
                    loggerInfo.put(logger.getMessage());
                }
                response.put("userMessage",loggerInfo);
            }
        } catch (Exception ex) {
            String errorMessage = "";
            if(ex instanceof ExecutionException) {
                // ExecutionException supplies the script line where execution failed, so the
                // message is prefixed the same way as validation errors.
                errorMessage = "Error at line : "+((ExecutionException) ex).getLine() + ", " + ((ExecutionException) ex).getMessage();
            }
            else {
                errorMessage = ex.getMessage();
            }
            LOGGER.log(Level.INFO,":::Execution Errors:::{0}",errorMessage);
            // Messages logged before the failure are still in the referencer's resultant, so
            // userMessage can appear on failed responses too.
            Resultant resultant = referencer.getResultant();
            if(resultant.getLoggers() != null){
                JSONArray loggerInfo = new JSONArray();
                for(com.zoho.deluge.error.Logger logger : resultant.getLoggers()){
                    LOGGER.log(Level.FINE,":::User Message:::{0}",logger.getMessage());
                    loggerInfo.put(logger.getMessage());
                }
                response.put("userMessage",loggerInfo);
            }
            response.put("result", "failed");
            response.put("errorMessage",errorMessage);
            ex.printStackTrace();
        }
        return response;
    }

    /**
     * The defaults are copied into a new set, so the caller gets a set of its own.
     */
    private static Set<FunctionIdentifier> getBlackListedIntegrationTasks() {
        Set<FunctionIdentifier> defaultBlackListedFunctions = new HashSet<FunctionIdentifier>();
        defaultBlackListedFunctions.addAll(IntegrationEngine.getDefaultBlackListedFunctions());
        return defaultBlackListedFunctions;
    }

    /**
     * Each call builds a new factory holding an integration engine, restricted by the blacklisted
     * tasks, and the built-in function engine.
     */
    public static FunctionEngine getFunctionEngine() {
        FunctionEngineFactory functionEngine = new FunctionEngineFactory();
        functionEngine.addFunctionEngine(new IntegrationEngine(null, getBlackListedIntegrationTasks() ));
        functionEngine.addFunctionEngine(new BuiltinFuncitonEngine());
        return functionEngine;
    }

    /**
     * Recursively turns Maps into JSONObjects, using each key's toString(), and any Iterable into
     * a JSONArray in iteration order. Other values are returned unchanged. For example, a map
     * {a=[1, 2]} becomes {"a":[1,2]}.
     */
    public static Object converToJson(Object object) throws Exception {
        if(object instanceof Map) {
            JSONObject json = new JSONObject();
            Map map = ((Map) object);
            for(Object key : map.keySet()) {
                // A null value is stored as JSONObject.NULL so the key stays in the output;
                // putting plain null would drop it.
                if(map.get(key) == null) {
                    json.put(key.toString(), JSONObject.NULL);
                }
                else {
                    json.put(key.toString(), converToJson(map.get(key)));
                }
            }
            return json;
        }
        else if(object instanceof Iterable) {
			JSONArray array = new JSONArray();
			for(Object value : (Iterable) object) {
				array.put(converToJson(value));
			}
			return array;
		}
        else {
            return object;
        }
    }

    /**
     * Reverses converToJson. A JSONObject becomes a HashMap, which does not keep key order, and a
     * JSONArray becomes an ArrayList in index order. Leaves, including JSONObject.NULL, are
     * returned as they are rather than as Java null.
     */
    public static Object convertToMap(Object object) throws Exception {
        if (object instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject json = (JSONObject) object;
            for (Object key : json.keySet()) {
                String jsonKey = key.toString();
                map.put(jsonKey, convertToMap(json.get(jsonKey)));
            }
            return map;
        }
        else if (object instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(convertToMap(jsonArray.get(i)));
            }
            return list;
        }
        else {
            return object;
        }
    }

    /**
     * to handle datatype assignment
     */

    public static Object getProperDataTypeValue(String name , String value , String datatype) throws Exception{
        // The declared type name is first mapped through getDelugeReturnType, and all later
        // comparisons use the mapped name.
        datatype = BuiltInFunctions.getDelugeReturnType(datatype);
        if(datatype.equals("STRING")) {
            return value;
        }
        else if(datatype.equals("BIGINT")) {
            // Null or empty input skips parsing and falls through to return null rather than
            // raising a type error.
            if(value != null && !value.isEmpty()){
                Long longVal = null;
                try{
                    // "12" gives 12L, while "1.5" or "abc" raise argDataTypeMismatch naming the
                    // parameter.
                    longVal = Long.parseLong(value);
                    return longVal;
                }
                catch(Exception e){
                    throw ExecutionException.getInstance(100 ,"dataTypError" ,"argDataTypeMismatch" , new String[]{name} , 1);
                }
            }
        }
        else if(datatype.equals("DECIMAL")) {
            if(value != null && !value.isEmpty()){
                Double doubleVal = null;
                try{
                    // Anything Double.parseDouble accepts is allowed, so "1e3" gives 1000.0.
                    doubleVal = Double.parseDouble(value);
                    return doubleVal;
                }
                catch(Exception e){
                    throw ExecutionException.getInstance(100 ,"dataTypError" ,"argDataTypeMismatch" , new String[]{name} , 1);
                }
            }
        }
        else if(datatype.equals("TIMESTAMP") || datatype.equals("DATE")){
            if(value != null && !value.isEmpty()){
                try{
                    // Dates are parsed with the current user's date format, looked up through the
                    // user id.
                    return DataTypes.convertStringToDate(value, ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
                }
                catch(Exception e){
                    throw ExecutionException.getInstance(100 ,"dataTypError" ,"argDataTypeMismatch" , new String[]{name} , 1);
                }
            }
        }
        else if(datatype.equals("BOOLEAN")){
            Boolean bool = null;
            try{
                // Only "true" or "false" in any letter case are accepted. Any other text,
                // including an empty string, throws here only to reach the catch and report
                // argDataTypeMismatch.
                if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")){
                    bool = Boolean.parseBoolean(value);
                }
                else{
                    throw new Exception();
                }
                return bool;
            }
            catch(Exception e){
                throw ExecutionException.getInstance(100 ,"dataTypError" ,"argDataTypeMismatch" , new String[]{name} , 1);
            }
        }
        else if(datatype.contains("MAP")) {
            try {
                Map mapValue = FunctionsUtil.tomap(value);
                return mapValue;
            } catch (Exception e) {
                throw ExecutionException.getInstance(100, "dataTypError", "argDataTypeFormatError", new String[]{name}, 1);
            }
        }
        // Reached for unrecognised types and for empty number or date values.
        return null;
    }
}
