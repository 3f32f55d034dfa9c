/*
 * Validates and runs user scripts, and converts values between org.json types and Java
 * collections. validate parses a script, checks it against the engine chain from getFunctionEngine
 * and regenerates it. execute builds a fresh execution context for each call and turns a JSON
 * object of named arguments into an ordered argument list using getProperDataTypeValue and
 * convertToMap. It then runs the script and converts a Map result back with converToJson. Both
 * report script errors in a JSON object whose "result" is "success" or "failed", instead of
 * throwing. The chain includes OnPremiseUserDefinedFunctionEngine, whose buildFunctionDetails
 * calls validate again for each stored function it loads.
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
import com.calvodex.deluge.onpremise.function.userdefined.OnPremiseUserDefinedFunctionEngine;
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
import com.zoho.deluge.v2.core.engine.webhook.WebhookEngine;
import com.zoho.deluge.v2.function.internal.BuiltinFuncitonEngine;
import com.zoho.deluge.v2.function.url.UrlFunctionEngine;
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
	 * Each call builds its own symbol table, client and connection interfaces and engine chain, so
	 * no state carries over between validations. On success the JSON holds "output", the script
	 * regenerated from the validated tree. On any Exception it holds "errorMessage" instead, and
	 * nothing is thrown.
	 */
	public static JSONObject validate(String script) throws Exception {
		JSONObject validationResult = new JSONObject();
		try {
			OnPremiseSymbolTableImpl symTable = new OnPremiseSymbolTableImpl();
			ClientInterfaceImpl cliInterface = new OnPremiseValidationClientInterface();
			ConnectionInterface connectionInterface = new OnPremiseConnectionInterfaceImpl();
			
			CommonTree functionTree = ParserUtil.parseUserDefinedWorkflow(script);
			FunctionEngine functionEngine = getFunctionEngine(connectionInterface);
			
			// Validation must run before generation, because the generator below needs the symbol
			// table x that validation returns.
			WorkFlowSymbolTable x = new WorkflowValidator(symTable, cliInterface, connectionInterface, functionEngine,new com.zoho.deluge.v2.core.engine.webhook.WebhookEngine(connectionInterface) , new DatatypeFactoryImpl()).validate(functionTree, false, false, false, null);
		
			WorkflowGenerator toGenerateScript = new WorkflowGenerator(symTable,cliInterface, functionEngine, connectionInterface);
			// Generation starts from the parse tree's first child and reuses the same symbol
			// table, client interface and engine chain as validation.
			String regenratedScript = toGenerateScript.generate((CommonTree)functionTree.getChild(0), x, null, true);
			LOGGER.log(Level.FINE,":::regenerated script:::{0}",regenratedScript);
				
			validationResult.put("result", "success");
			validationResult.put("output", regenratedScript);
		}catch(Exception ex){
			String errorMessage = "";
			// Parser errors carry a line number, giving messages that begin "Error at line : 3, "
			// followed by the parser's own message.
			if(ex instanceof PopulateException){
				errorMessage = "Error at line : "+((PopulateException)ex).getLineNumber()+", "+ex.getMessage();						
			}else{
				errorMessage = ex.getMessage();
			}
			LOGGER.log(Level.INFO,":::Validation Errors:::{0}",errorMessage);
			validationResult.put("result", "failed");
			validationResult.put("errorMessage", errorMessage);
			ex.printStackTrace();
		}
		return validationResult;
	}
	
	
	/**
	 * On success the response holds "output" only when the result is not null. It holds
	 * "userMessage" with each logged message when the run produced loggers. On failure it holds
	 * "errorMessage", and messages logged before the failure are still returned.
	 */
	public static JSONObject execute(String script , JSONObject paramDetailsJson) throws Exception {
		JSONObject response = new JSONObject();
		OnPremiseSystemPropertiesImpl systemProps = new OnPremiseSystemPropertiesImpl();
		OnPremiseExternalInterface externalInterface = new OnPremiseExternalInterface(systemProps);
		
		
		OnPremiseSymbolTableImpl symTable = new OnPremiseSymbolTableImpl();
		com.adventnet.workengine.message.ClientInterfaceImpl cliInterface = new OnPremiseExecutionClientInterface(systemProps);
        ConnectionInterface connectionInterface = new OnPremiseConnectionInterfaceImpl();
        // The external and client interfaces share one system-properties object. The referencer is
        // created before the try so that the catch block can read its resultant.
        ExecutionReferencer referencer = ExecutionReferencer.getInstance(symTable, (RunTimeApp)null, externalInterface, cliInterface, getFunctionEngine(connectionInterface), connectionInterface, new com.zoho.deluge.v2.core.engine.webhook.WebhookEngine(connectionInterface), new DatatypeFactoryImpl());
        ExecutionBeanImpl executionBean = new ExecutionBeanImpl();
		try {
			ArrayList<Object> argumentList = new ArrayList<>();
			String[] scriptParams = script.substring(script.indexOf("(") + 1, script.indexOf(")")).trim().split(",");
			// Arguments follow the order of the script's declared parameters, not the order of
			// paramDetailsJson. An absent key or a JSON null adds null so that later arguments keep
			// their positions.
			for(int i = 0; !scriptParams[0].equals("") && i < scriptParams.length; i++) {
		            // Each declared parameter has the form "type name". For example, "int count"
		            // gives the key count and the declared type int, which is passed to
		            // getProperDataTypeValue.
		            String key = scriptParams[i].trim().split(" ")[1];
		            String dataType = scriptParams[i].trim().split(" ")[0];
		            if(paramDetailsJson.has(key) && !paramDetailsJson.isNull(key)) {
		            	Object value = paramDetailsJson.get(key);
		            	if(value instanceof JSONObject) {
		            		// Nested JSON objects are passed as Maps and arrays as Lists. Every other
		            		// value goes through its string form and is converted by its declared type.
		            		argumentList.add((Map<String, Object>)convertToMap(value));
		            	} else if(value instanceof JSONArray) {
		            		argumentList.add((List<Object>)convertToMap(value));
		            	} else {
		            		// A JSON number 5 arrives here as "5"; if its type maps to BIGINT it
		            		// comes back as Long 5. A value that fails conversion throws
		            		// ExecutionException, which leads to the failure branch.
		            		argumentList.add(getProperDataTypeValue(key, value.toString() , dataType));
		            	} 
		            } else  {
		            	argumentList.add(null);
		            }
			}	
			LOGGER.log(Level.FINE,":::Argument List:::::::"+argumentList);
			Resultant resultant = executionBean.executeFunction(referencer, script, argumentList);
                    	LOGGER.log(Level.FINE, ":::Return Value:::{0}", resultant.getResult());
			Object result = resultant.getResult();
			response.put("result", "success");
                    	if(result != null) {
                    	// A Map result becomes a JSONObject, so the response nests it as JSON. Any
                    	// other non-null result, including a List, is stored as returned.
                    	if(result instanceof Map){
                    		response.put("output", (JSONObject)converToJson(result));
                    	} else {
                    		response.put("output", resultant.getResult());
                    	}
			}
			if(resultant.getLoggers() != null) {
                		JSONArray loggerInfo = new JSONArray();
	                for(com.zoho.deluge.error.Logger x : resultant.getLoggers()) {
              	LOGGER.log(Level.FINE, ":::User Message:::{0}", x.getMessage());
				loggerInfo.put(x.getMessage());
			}
				response.put("userMessage", loggerInfo);
            }
		} catch (Exception ex) {
			String errorMessage = "";
	    if(ex instanceof ExecutionException){
	    	errorMessage = "Error at line : "+((ExecutionException)ex).getLine()+", "+((ExecutionException)ex).getMessage();                          
			}else{
			errorMessage = ex.getMessage();
		    }
	      LOGGER.log(Level.INFO,":::Execution Errors:::{0}",errorMessage);
	      // The run threw before returning a resultant, so messages logged up to the failure are
	      // read from the referencer.
	      Resultant resultant = referencer.getResultant();
	      if(resultant.getLoggers() != null) {
                JSONArray loggerInfo = new JSONArray();
                    for(com.zoho.deluge.error.Logger x : resultant.getLoggers()) {
	                    LOGGER.log(Level.FINE, ":::User Message:::{0}", x.getMessage());
				loggerInfo.put(x.getMessage());
		    }
                    response.put("userMessage", loggerInfo);
			}
			response.put("result", "failed");
			response.put("errorMessage", errorMessage);
			ex.printStackTrace();
		}
		return response;
	}

	/**
	 * Copies the integration engine's default blocked functions into a new set on each call, so
	 * each IntegrationEngine receives its own set.
	 */
	private static Set<FunctionIdentifier> getBlackListedIntegrationTasks() {
		Set<FunctionIdentifier> defaultBlackListedFunctions = new HashSet<>();
		defaultBlackListedFunctions.addAll(IntegrationEngine.getDefaultBlackListedFunctions());
		return  defaultBlackListedFunctions;
	}
	
	/**
	 * Registers four engines in this order: built-in, integration with the default blocked
	 * functions, URL, and the user-defined engine for stored custom functions. The integration and
	 * user-defined engines share the given connection interface.
	 */
	public static FunctionEngine getFunctionEngine(ConnectionInterface connectionInterface) {
		FunctionEngineFactory functionEngine = new FunctionEngineFactory();
		functionEngine.addFunctionEngine(new BuiltinFuncitonEngine());
		functionEngine.addFunctionEngine(new IntegrationEngine(connectionInterface, getBlackListedIntegrationTasks()));
		functionEngine.addFunctionEngine(new UrlFunctionEngine());
		functionEngine.addFunctionEngine(new OnPremiseUserDefinedFunctionEngine(connectionInterface));
		return functionEngine;
	}

	/**
	 * Recursively turns Maps into JSONObjects, using each key's toString, and Iterables into
	 * JSONArrays. A null map value becomes JSONObject.NULL, and any other value is returned
	 * unchanged. For example, a map {a=[1, 2]} becomes {"a":[1,2]}.
	 */
	public static Object converToJson(Object object) throws Exception {
	
		if(object instanceof Map) {
			JSONObject json = new JSONObject();
			Map map = (Map)object;
			for(Object key : map.keySet()) {
				if(map.get(key) == null) {
					json.put(key.toString(), JSONObject.NULL);
				} else {
					json.put(key.toString(), converToJson(map.get(key)));
				}
			}
			return json;
		} else if(object instanceof Iterable) {
			JSONArray array = new JSONArray();
			for(Object value : (Iterable)object) {
				array.put(converToJson(value));
			}
			return array;
		}
		return object;
	}

	/**
	 * Works in the opposite direction at every depth: a JSONObject becomes a HashMap and a
	 * JSONArray becomes an ArrayList that keeps the array order. Leaf values, including
	 * JSONObject.NULL, are returned as they are.
	 */
	public static Object convertToMap(Object object) throws Exception {
	  
		if(object instanceof JSONObject) {
	    	Map<String, Object> map = new HashMap<>();
			JSONObject json = (JSONObject) object;
			for(Object key : json.keySet()) {
			    String jsonKey = key.toString();
			    map.put(jsonKey, convertToMap(json.get(jsonKey)));
			}
			return map;
	    } else if(object instanceof JSONArray) {
	    	List<Object> list = new ArrayList<>();
		    JSONArray jsonArray = (JSONArray)object;
		    for(int i = 0 ; i < jsonArray.length() ; i++) {
				list.add(convertToMap(jsonArray.get(i)));
		    }
		    return list;
	    }
	    return object;
	}
	
	public static Object getProperDataTypeValue(String name, String value, String datatype) throws Exception {
		//converts the raw argument string into a value of the declared Deluge datatype
		
		datatype = BuiltInFunctions.getDelugeReturnType(datatype); 
		
		// The branches compare against the type name after mapping by BuiltInFunctions. A type
		// that matches no branch returns null.
		if(datatype.equals("STRING")) {
			return value;
		}
		
		else if(datatype.equals("BIGINT")) {
            // For BIGINT, DECIMAL, DATE and TIMESTAMP, a null or empty value skips conversion and
            // falls through to return null. For BIGINT, "12" gives Long 12, while "12.5" or "abc"
            // throws argDataTypeMismatch naming the parameter.
            if(value != null && !value.isEmpty()) {
                       Long longVal= null;
           try {
                       longVal = Long.valueOf(value);
           }
           catch(Exception e) {
               throw ExecutionException.getInstance(100,"dataTypError","argDataTypeMismatch",new String[]{name}, 1);
           }
		         return longVal;
			        
		}
        }
                   
		else if(datatype.equals("DECIMAL")) {
          // "12.5" gives Double 12.5; text that Double.valueOf rejects throws argDataTypeMismatch.
          if(value != null && !value.isEmpty()) {
              Double doubleVal= null;
           try {
              doubleVal = Double.valueOf(value);
           }
           catch(Exception e) {
               throw ExecutionException.getInstance(100,"dataTypError","argDataTypeMismatch",new String[]{name}, 1);
           }
                         return doubleVal;
            }
		        
        }
                    
		else if(datatype.equals("TIMESTAMP") || datatype.equals("DATE")) {
	        if(value != null && !value.isEmpty()) {
               try {
            	   // Dates are parsed with the date format set for the current user, so the same
            	   // string can succeed for one user and fail for another.
            	   return DataTypes.convertStringToDate(value, ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId()));
               }
               catch(Exception e) {
                    throw ExecutionException.getInstance(100,"dataTypError","argDataTypeMismatch",new String[]{name}, 1);
                }
	        }
        }
                    
		else if(datatype.equals("BOOLEAN")){
            Boolean bool= null;
            try {
                // Only "true" or "false", in any letter case, is accepted. "yes" and an empty
                // string throw argDataTypeMismatch. A null value fails inside the try as well and
                // is reported the same way.
                if(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                    bool = Boolean.valueOf(value);
                }
                else {
                    throw new Exception();
                }
            }
            catch(Exception e) {
                throw ExecutionException.getInstance(100,"dataTypError","argDataTypeMismatch",new String[]{name}, 1);
            }
                    return bool;
            }
		
		else if(datatype.contains("MAP")){
            try {
		         return FunctionsUtil.tomap(value);
            }
            catch(Exception e) {
                throw ExecutionException.getInstance(100,"dataTypError","argDataTypeFormatError",new String[]{name}, 1);
            }
        }
		return null;
	}
	
	
}
