/*
 * Dispatches menu and automatic actions to per-module ActionExecutor classes, and builds JSON
 * diffs of changed records. A module name is mapped to an executor class name through a properties
 * file that is read once and cached on the singleton. The class is then built by reflection, with
 * the module name as its one constructor argument. Menu listing and manual menu calls go straight
 * to that executor. invokeAutoActionExecutor first selects auto-action rules by trigger and, for
 * requests, by the site's operational hours, then runs each enabled rule that newly matches its
 * stored query. The other helpers put old/new value pairs into JSON for roles, fields and
 * user-defined fields.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionExecutionUtil {
	private static Logger logger = Logger.getLogger(ActionExecutionUtil.class.getName());
	/**
	 * Created lazily in getInstance; that method is synchronized, so two threads cannot each build
	 * an instance.
	 */
	private static ActionExecutionUtil actionExecUtil = null;
	/**
	 * Module-to-class-name cache. It stays null until the first successful load, and after that
	 * the file is not read again.
	 */
	private Properties moduleExecutorProps = null;
	
	/**
	 * Compared with Auto_Trigger.TIMETOEXECUTE. The request path accepts "1" plus either "2" or
	 * "3", depending on whether the current time is within operational hours.
	 */
	public static String brAnyTime = "1";
	public static String brWithinOH = "2";
	public static String brOutsideOH = "3";
	
	/**
	 * Private, so getInstance is the only way to get an instance.
	 */
	private ActionExecutionUtil(){
		
	}
	
	public static synchronized ActionExecutionUtil getInstance(){
		if(actionExecUtil == null){
			actionExecUtil = new ActionExecutionUtil();
		}
		return actionExecUtil;
	}
	
	/**
	 * Loads the named class and calls its public no-argument constructor. Lookup or construction
	 * errors propagate to the caller, and the result is cast to ActionInterface.
	 */
	public ActionInterface getActionInterface(String className) throws Exception{
		Class execClass = Class.forName(className);
		Constructor classConstructor = execClass.getConstructor();
		return (ActionInterface) classConstructor.newInstance();
	}
	
	/**
	 * Resolves the class name for the module, then calls the class's public single-String
	 * constructor with the module name. Each call builds a new executor.
	 */
	public ActionExecutor getModuleActionExecutor(String moduleName) throws Exception{
		String moduleActionExecutorClass = getModuleActionExecutorClassName(moduleName);
		Class execClass = Class.forName(moduleActionExecutorClass);
		Class[] constructorArgsType = {String.class};
		Constructor classConstructor = execClass.getConstructor(constructorArgsType);
		Object[] constructorArgs = {moduleName};
		return (ActionExecutor) classConstructor.newInstance(moduleName);
	}
	
	/**
	 * Synchronized so that concurrent first calls load the file only once. If loading fails, it
	 * logs, returns an empty string and leaves the cache null, so the next call tries again. A
	 * module missing from the file gives null.
	 */
	private synchronized String getModuleActionExecutorClassName(String module){
		if(moduleExecutorProps == null){
			FileInputStream fipStream = null;
			try{
				// The path is fixed under the server root directory, in server/default/conf.
				fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir() +File.separator +"server" +File.separator +"default" +File.separator +"conf" +File.separator +"ModuleActionExecutors.properties");
				Properties props = new Properties();
				props.load(fipStream);
				moduleExecutorProps = props;
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Exception while loading module action executor properties", e);
				return "";
			}
			finally{
				// Runs on both success and failure; errors while closing are ignored.
				try{
					if(fipStream != null){
						fipStream.close();
					}
				}
				catch(Exception e){
				}
			}
		}
		return moduleExecutorProps.getProperty(module);
	}

	/**
	 * Builds the module's executor and passes the caller's map to it unchanged.
	 */
	public JSONObject getAllowedMenus(String module, HashMap additionaProps)throws Exception{
		logger.log(Level.INFO, "Inside Get External Action Menus for the module :: {0}",module);
		ActionExecutor acExec = getModuleActionExecutor(module);
		return acExec.getAllowedMenus(additionaProps);
	}
	
	/**
	 * inputJSON must hold module and itemid, and JSONObject throws if they are absent. MENUID and
	 * EXECUTORTYPE are copied under the same names, while NAME becomes MENUNAME and EXECUTOR
	 * becomes executorClass.
	 */
	public JSONObject invokeAction(JSONObject inputJSON) throws Exception{
		logger.log(Level.INFO, "Inside Invoke Action for the External Action Menu");
		String module = inputJSON.getString("module");
		ActionExecutor moduleActionExectuor = getModuleActionExecutor(module);
		HashMap additionalProps = new HashMap();
		additionalProps.put("MENUID", inputJSON.get("MENUID"));
		additionalProps.put("MENUNAME", inputJSON.get("NAME"));
		additionalProps.put("executorClass", inputJSON.get("EXECUTOR"));
		additionalProps.put("EXECUTORTYPE", inputJSON.get("EXECUTORTYPE"));
		return moduleActionExectuor.performMenuAction(inputJSON.getLong("itemid"), additionalProps);
	}


	/**
	 * Returns the outcome of the last action run. This is "success" after a class executor that
	 * did not throw, or the result string a script executor returned, or an empty string if
	 * nothing ran. A rule runs only when its query matches newDO and did not already match oldDO,
	 * so an edit that keeps a record matching does not fire the rule again.
	 */
	public String invokeAutoActionExecutor(DataObject newDO, DataObject oldDO, Long entityID, String trigger, String module, JSONObject oldJSON) throws Exception{
	// The bridge class is loaded by name and instantiated on every call.
	AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
	DataObject autoInvokeObject = sdpBridge.getActionTriggerDO(module);
	String scriptResult= new String();
	// If the module has no trigger data or no AutoActions table, no rule runs and the empty string
	// is returned.
	if(!autoInvokeObject.isEmpty() && autoInvokeObject.containsTable("AutoActions")) {	
		String[] joinCol1 = new String[]{"ACTION_ID"};
		String[] joinCol2 = new String[] {"ACTION_ID"};
		// Joins each AutoActions row to its Auto_Trigger row on ACTION_ID, so trigger and timing
		// columns can filter actions.
		Join join = new Join("AutoActions","Auto_Trigger",
				joinCol1, joinCol2,1);

		ArrayList<String> triggerIDS = new ArrayList<String> ();
		// For example, "Add" gives IDs {3, 1} and "Edit" gives {3, 2}, while any other trigger
		// keeps only 3. "Add" is compared case-sensitively, but "Edit" is not.
		triggerIDS.add("3");			//Applies to both create and edit
		if("Add".equals(trigger)){   //New ticket
			triggerIDS.add("1");		
		}   
		else if("Edit".equalsIgnoreCase(trigger)) {   //Update ticket
			triggerIDS.add("2");
		}

		// Built from the collected trigger IDs. For modules other than request, this is the whole
		// filter.
		Criteria triggerCrit = new Criteria(Column.getColumn("Auto_Trigger", "TRIGGERID"), triggerIDS.toArray(), 8);
		Criteria finalCrit   = triggerCrit;
		Criteria timeToExecCriteria= null;
		
    	Long siteId = null;
		
		Criteria anyTimeCriteria  = new Criteria(Column.getColumn("Auto_Trigger", "TIMETOEXECUTE"), brAnyTime, 0);
		// Only requests get the time-of-day filter. The site comes from the new row on Add and
		// from the stored old row on Edit.
		if(module.equalsIgnoreCase("request")){
			Row woRow = null;
			String tableForOperCheck = sdpBridge.getSDPModuleBaseTable(module);
			if ("Add".equals(trigger)) {
				woRow = newDO.getRow(tableForOperCheck);
			}
			else if ("Edit".equals(trigger)) {
				woRow = oldDO.getRow(tableForOperCheck);
			}
			siteId = (Long) woRow.get("SITEID");
			// Checks the current time against that site's operational hours. Inside hours, rules
			// set to "1" or "2" qualify; outside hours, rules set to "1" or "3" qualify.
			if(sdpBridge.checkOperationalTime(System.currentTimeMillis(), siteId, true)){
				Criteria withinOHTimeCriteria  = new Criteria(Column.getColumn("Auto_Trigger", "TIMETOEXECUTE"), brWithinOH, 0);
				timeToExecCriteria = anyTimeCriteria.or(withinOHTimeCriteria);
			}
			else{
				Criteria outsideOHTimeCriteria  = new Criteria(Column.getColumn("Auto_Trigger", "TIMETOEXECUTE"), brOutsideOH, 0);
				timeToExecCriteria = anyTimeCriteria.or(outsideOHTimeCriteria);
			}
		}
		if(timeToExecCriteria!= null){
			// Rules must pass both the timing and the trigger filters.
			finalCrit = timeToExecCriteria.and(triggerCrit);
		}
		Iterator action_It = autoInvokeObject.getRows("AutoActions", finalCrit, join);
		ActionExecutor moduleActionExectuor =null;
			// Only Request and Change get an executor here, matched without regard to case.
			if(module.equalsIgnoreCase("Request")){
				moduleActionExectuor = getModuleActionExecutor("Request");	
			}
			else if(module.equalsIgnoreCase("Change")){
				moduleActionExectuor = getModuleActionExecutor("Change");	
			}
	while(action_It.hasNext()){
				Row action_Row = (Row) action_It.next();
				Long queryID = (Long) action_Row.get("QUERYID");
				Long actionID = (Long) action_Row.get("ACTION_ID");
				Long action_ExecutorID = (Long) action_Row.get("ACTION_EXECUTORID");
				String action_Name = (String) action_Row.get("ACTION_NAME");
				// Each rule keeps its condition as a stored query, found by QUERYID; only that
				// query's criteria are evaluated.
				SelectQuery sq = QueryUtil.getSelectQuery(queryID);
				boolean cascade = (Boolean) action_Row.get("ISCASCADE");
				Boolean isEnabled = (Boolean) action_Row.get("ISENABLED");
				if(isEnabled == false) {
					continue;
				}
				Criteria queryCriteria = sq.getCriteria();
				logger.log(Level.FINE,"Action queryCriteria::::::::" +queryCriteria);
				try{
					boolean isAlreadyIntegrated = false;
					boolean isCritMatched       = false;
					// When there is no old data object, for example on create, the rule counts as
					// not yet matched.
					if(oldDO != null && queryCriteria!=null){
						isAlreadyIntegrated = sdpBridge.matchesRule(oldDO, queryCriteria);
					}
					logger.log(Level.INFO,"isAlreadyIntegrated: "+isAlreadyIntegrated);
					// A rule whose query has no criteria never matches.
					if(!isAlreadyIntegrated && queryCriteria!=null){
						isCritMatched =  sdpBridge.matchesRule(newDO, queryCriteria);
					}
					logger.log(Level.FINE,"Action Criteria matched::::::::" +isCritMatched);
					if(isCritMatched){
						
						// The executor definition comes from the ExternalActions rows in the same
						// trigger data object, keyed by the rule's ACTION_EXECUTORID.
						Row executorRow = autoInvokeObject.getRow("ExternalActions", new Criteria(Column.getColumn("ExternalActions", "EXECUTORID"), action_ExecutorID, 0));
						String executionType = (String) executorRow.get("EXECUTIONTYPE");
						String executor = (String) executorRow.get("EXECUTOR");
						HashMap additionalProps = new HashMap();
						
						additionalProps.put("EXECUTORTYPE",executionType);
						additionalProps.put("executorClass",executor);
						additionalProps.put("isFromAutoIntegration","true");	
						additionalProps.put("actionName",action_Name);
						// Request actions receive the old data object. Other modules also get a
						// module key, and change edits replace the old object with oldJSON.
						additionalProps.put("Old_Data_Object",oldDO);
					if(module != null && !module.equalsIgnoreCase("request")){
						additionalProps.put("module",module);
					}	
					
					if(module.equalsIgnoreCase("change") && oldDO != null) {	 
						additionalProps.remove("Old_Data_Object");
						additionalProps.put("old_JSON", oldJSON);
					}
					// A class executor counts as "success" only if it does not throw. A thrown
					// error is logged and sent to notifySystemError with its stack trace, and
					// scriptResult is left as it was.
					if("class".equals(executionType) && executor != null){
						try{
							moduleActionExectuor.performMenuAction(entityID,additionalProps);
							scriptResult = "success";
						}catch (Exception e) {
							logger.log(Level.INFO, " Exception while Invoking Custom class",e);
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String str = "Exception While Executing class (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+ sw.toString();
							sdpBridge.notifySystemError("Warning :While Invoking Class", str);
						}
					}else if("script".equals(executionType) && executor !=null){
						try{
							// A script executor's result string is taken as is. A "failure" result
							// that includes a message is also reported through notifySystemError.
							JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID,additionalProps);
							
							if(returnJSON.has("result")){
								scriptResult = (String) returnJSON.get("result");
								if("failure".equals(scriptResult) && returnJSON.has("message")) {
									String errorOutput = (String) returnJSON.get("message");
										String str = "Exception While Executing Script (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+ errorOutput;
										sdpBridge.notifySystemError("Warning :While Invoking Class", str);
								}
							}
						}catch(Exception e){
							logger.log(Level.INFO, " Exception while Invoking Custom Script",e);
							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));
							String str = "Exception While Executing Script (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+ sw.toString();
							sdpBridge.notifySystemError("Warning :While Invoking Class", str);
						}
					}
				// A matched rule with ISCASCADE set returns straight after running, so the
				// remaining rules are skipped.
				if(cascade){
					return scriptResult;
				}
			}
		}
		catch(Exception e){
		// An error while handling one rule is logged, and the loop moves on to the next rule.
		logger.log(Level.SEVERE, " Exception while trying to get the action rule, against the give workorder. ");
		e.printStackTrace();
	  }
	}
}
	return scriptResult;
}
	
	/**
	 * Maps the value under mainKey to a list of the subKeys values, in the order given. The diff
	 * helpers read index 0 as the value and index 1 as the name or label. A null jsonObject leaves
	 * the map unchanged.
	 */
	public void populateMapFromGivenJSON(JSONObject jsonObject, String mainKey, String[] subKeys, HashMap valueMap) throws JSONException {
		ArrayList values = new ArrayList();
		if(jsonObject !=null){
		  for(int i=0;i<subKeys.length;i++){
			  values.add(jsonObject.get(subKeys[i]));
		  }
		  valueMap.put(jsonObject.get(mainKey),values);
		}
	}


	/**
	 * Appends one entry of the form {id, name, users:{old, new}} and returns the same array. When
	 * both lists are present, the name from newList replaces the old one, and a missing side
	 * becomes JSONObject.NULL.
	 */
	public JSONArray constructDiffJSONForRoles(Long id, ArrayList newList, ArrayList oldList, JSONArray diffArray) throws JSONException{
		JSONObject roleDiff  = new JSONObject();
		roleDiff.put("id",id );
		JSONObject user1List = new JSONObject();

		if(oldList!= null){
			roleDiff.put("name",oldList.get(1));
			user1List.put("old",oldList.get(0));
		}
		else{
			user1List.put("old",JSONObject.NULL);
		}
		if(newList!= null){
			roleDiff.put("name",newList.get(1));
			user1List.put("new",newList.get(0));
		}
		else{
			user1List.put("new",JSONObject.NULL);
		}
		roleDiff.put("users",user1List);
		diffArray.put(roleDiff);
		logger.log(Level.FINE,"DiffJSON for roleid" +id +"is " +diffArray);
		
		return diffArray;
    }	

/**
 * The "state" key is split into separate stage and status old/new pairs; an empty old or new
 * object leaves that side out. For any other key, a missing side becomes JSONObject.NULL. The pair
 * is stored in diffJSON under the key, replacing any earlier entry.
 */
public JSONObject constructDiffJSONForFields(Object key ,JSONObject oldval, JSONObject newval, JSONObject diffJSON) throws JSONException{
	
		JSONObject diff = new JSONObject();
		JSONObject stagediff = new JSONObject();
		JSONObject statusdiff = new JSONObject();
		if(key.equals("state")){
			if(oldval.length() >0) {
				JSONObject oldObj = (JSONObject) oldval.get("state");
				stagediff.put("old",oldObj.get("stage"));
				statusdiff.put("old",oldObj.get("status"));
			}
			if(newval.length() >0) {
				JSONObject newObj = (JSONObject) newval.get("state");
				stagediff.put("new",newObj.get("stage"));
				statusdiff.put("new",newObj.get("status"));
			}
			diff.put("stage",stagediff);
			diff.put("status",statusdiff);
		}
		else{
			if(oldval.has(key.toString())) {
				diff.put("old",oldval.get(key.toString()));
			}
			else{
				diff.put("old",JSONObject.NULL);
			}
			if(newval.has(key.toString())) {
				diff.put("new",newval.get(key.toString()));
			}
			else{
				diff.put("new",JSONObject.NULL);
			}
		}
		diffJSON.put(key.toString(),diff);
		logger.log(Level.FINE,"DiffJSON for key" +key +" is " +diffJSON);
		return diffJSON;
	}
	

/**
 * Collects the "id" value of every element. Duplicate IDs collapse into one entry, and each
 * element must be a JSONObject for the cast to succeed.
 */
public Set getIDAsSet(JSONArray array, String id) throws JSONException{
	   Set valueSet = new HashSet();
	   for(int k=0 ; k<array.length() ; k++){
	    	  JSONObject temp = (JSONObject) array.get(k);
	    	  valueSet.add(temp.get("id"));
	   }
	   return valueSet;
   } 
   	
	/**
	 * The label comes from oldList, or from newList when oldList is null. The value object holds
	 * only the sides that are present.
	 */
	public void constructDiffJSONForUDF(String udfKey,ArrayList oldList, ArrayList newList, JSONArray udfArray) throws JSONException{
		JSONObject oldudf  = new JSONObject();
		oldudf.put("name",udfKey );
		ArrayList labelUDF = oldList;
		if(oldList == null) {
			labelUDF = newList;
		}
		oldudf.put("label", labelUDF.get(1));
		JSONObject values = new JSONObject();
		if(oldList != null) {
			values.put("old", oldList.get(0));
		}
		if(newList !=null) {
			values.put("new", newList.get(0));
		}
		oldudf.put("value",values );
		// For keys containing DATE, display_values adds each non-NULL millisecond value formatted
		// for the current user. A formatting error is printed, and whatever was built is still
		// added.
		if(udfKey.contains("DATE")) {
			JSONObject dispvalues = new JSONObject();
			try {
			if(oldList != null && oldList.get(0) != JSONObject.NULL) dispvalues.put("old", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long) oldList.get(0),"-" ));
			if(newList != null && newList.get(0) != JSONObject.NULL)dispvalues.put("new", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long) newList.get(0),"-" ));
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			oldudf.put("display_values",dispvalues );
		}
		udfArray.put(oldudf);	
		logger.log(Level.FINE,"Computed udf array " +udfArray);
	}
	
	/**
	 * Returns null for every module except change. For change, it calls the config class's static
	 * getInstance by reflection.
	 */
	public CustomTriggerConfig getModuleImpl(String module) throws Exception{
		CustomTriggerConfig configObj = null;
		logger.log(Level.FINE,"Creating CustomTriggerConfig instance for module" +module);
		if(module != null && module.equalsIgnoreCase("change")){
			Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ChangeCustomTriggerImpl");
		    Method methodObj = configClass.getDeclaredMethod("getInstance",null);
		    configObj = (CustomTriggerConfig) methodObj.invoke(configClass,null);
		}
		return configObj;
	}


}
