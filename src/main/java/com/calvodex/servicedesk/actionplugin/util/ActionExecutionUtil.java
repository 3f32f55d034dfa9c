/*
 * Provides a singleton helper that maps a module name to an ActionExecutor class named in
 * conf/ModuleActionExecutors.properties, builds an instance by reflection, and routes menu listing
 * and menu invocation to it. For automatic triggers, invokeAutoActionExecutor loads the rule
 * DataObject for the module and site and filters rules by trigger id and, for requests, by
 * operational-hours window. It checks each rule's saved query against the old and new data and
 * passes matching rules to the module executor with a property map. createJSONFile writes an
 * entity snapshot and its diff as a timestamped JSON file under
 * integration/custom_scripts/<module>, and the remaining methods build the diff fragments for
 * fields, roles and UDFs. The only shared state is the singleton and its lazily cached executor
 * properties.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.config.ProjectCustomTriggerImpl;
import com.calvodex.servicedesk.actionplugin.config.TaskCustomTriggerImpl;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.JSONUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every caller goes through getInstance, so the cached executor properties are loaded once and
 * then shared by all callers; executors themselves are not cached and are built anew on each
 * lookup.
 */
public class ActionExecutionUtil {

private static Logger logger = Logger.getLogger(ActionExecutionUtil.class.getName());
	
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static ActionExecutionUtil actionExecUtil = null;
    /**
     * Stays null until the properties file loads successfully; nothing in this class resets it, so
     * later edits to the file are not picked up by this instance.
     */
    private Properties moduleExecutorProps = null;
    /**
     * These codes match the TIMETOEXECUTE literals filtered in invokeAutoActionExecutor: "1" runs
     * at any time, "2" when checkOperationalTime reports the current time as within operational
     * hours, "3" when it is outside them.
     */
    private static final String BRANYTIME = "1";
    private static final String BRWITHINOH = "2";
    private static final String BROUTSIDEOH = "3";
	
    /**
     * Private so that instances come only from getInstance.
     */
    private ActionExecutionUtil() {
       
    }


    /**
     * Synchronized so that two threads making the first call cannot each create an instance.
     */
    public static synchronized ActionExecutionUtil getInstance() {
        if (actionExecUtil == null) {
            actionExecUtil = new ActionExecutionUtil();
        }
        return actionExecUtil;
    }
	
	/**
	 * Needs a public no-argument constructor; a missing class, a missing constructor or a class
	 * that is not an ActionInterface each surfaces as an exception thrown to the caller.
	 */
	public ActionInterface getActionInterface(String className) throws Exception {

		Class execClass = Class.forName(className);
		Constructor classConstructor = execClass.getConstructor();
		return (ActionInterface)classConstructor.newInstance();
	}

	/**
	 * Builds a new executor on every call through a public constructor that takes the module name
	 * as its single String argument, e.g. getModuleActionExecutor("Change") calls new <configured
	 * class>("Change").
	 */
	public ActionExecutor getModuleActionExecutor(String moduleName) throws Exception {
		
		// When the name is empty (the file failed to load) or null (no entry for the module),
		// Class.forName throws, so the caller gets an exception rather than a null executor.
		String moduleActionExecutorClass = getModuleActionExecutorClassName(moduleName);
		Class execClass = Class.forName(moduleActionExecutorClass);
		Class[] constructorArgsType = {String.class};
		Constructor classConstructor = execClass.getConstructor(constructorArgsType);
		Object[] constructorArgs = {moduleName};
		return (ActionExecutor)classConstructor.newInstance(moduleName);
	}

    /**
     * Reads the module-to-class mapping on first use; property keys are case-sensitive, so
     * "Request" and "request" are different entries.
     */
    private String getModuleActionExecutorClassName(String module) {
        if (moduleExecutorProps == null) {
            FileInputStream fipStream = null;
            try {
                fipStream = new FileInputStream(SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "ModuleActionExecutors.properties");
                Properties props = new Properties();
                props.load(fipStream);
                // Assigned only after load succeeds, so a failed read leaves the cache null and
                // the next call tries the file again.
                moduleExecutorProps = props;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while loading module action executor properties", e);
                // Returns an empty name rather than null so the caller's Class.forName fails with
                // a class lookup error.
                return "";
            } finally {
                // Closes the stream on both paths; errors from close are ignored because the
                // properties are already loaded or the failure has already been logged.
                if (fipStream != null) {
                    try {
                        fipStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return moduleExecutorProps.getProperty(module);
    }

	/**
	 * Obtains a fresh executor for the module and returns that executor's menu JSON unchanged;
	 * additionaProps is passed through as given.
	 */
	public JSONObject getAllowedMenus(String module, HashMap additionaProps) throws Exception{

		logger.log(Level.INFO,"Inside Get External Action Menus for the module :: {0}",module);

		ActionExecutor acExec = getModuleActionExecutor(module);
		return acExec.getAllowedMenus(additionaProps);

	}

	/**
	 * inputJSON must hold module, itemid, MENUID, NAME, EXECUTOR and EXECUTORTYPE; org.json get
	 * and getLong throw JSONException when any of them is missing.
	 */
	public JSONObject invokeAction(JSONObject inputJSON) throws Exception{

		logger.log(Level.INFO,"Inside Invoke Action for the External Action Menu");

		String module = inputJSON.getString("module");
        ActionExecutor moduleActionExectuor = getModuleActionExecutor(module);
        HashMap additionalProps = new HashMap();
        additionalProps.put("MENUID", inputJSON.get("MENUID"));
        // NAME and EXECUTOR are stored under the keys the executor reads, MENUNAME and
        // executorClass.
        additionalProps.put("MENUNAME", inputJSON.get("NAME"));
        additionalProps.put("executorClass", inputJSON.get("EXECUTOR"));
        additionalProps.put("EXECUTORTYPE", inputJSON.get("EXECUTORTYPE"));

        // Failing to resolve the user only prints the trace; the action still runs, just without
        // LOGIN_NAME or LOGGEDIN_USER_NAME.
        try {
            String login_Name = ServiceDeskUtil.getInstance().getLoginName();
            additionalProps.put("LOGIN_NAME", login_Name);

            Long technicianID = ServiceDeskUtil.getInstance().getUserId();
            // The display name is added only when a user id resolves.
            if (technicianID != null) {
                String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
                additionalProps.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // itemid is the entity id the executor acts on, and its JSON result is returned as is.
        return moduleActionExectuor.performMenuAction(inputJSON.getLong("itemid"), additionalProps);

	}
	
	/**
	 * Returns the absolute path of the written file, or an empty string when writing fails; with
	 * no EXECUTOR_MODULE the module and key names default to request and diff.
	 */
	public String createJSONFile(String woID, JSONObject entityObj, JSONObject diffObj, HashMap additionalProps) throws Exception {

		String home_dir = SDDataManager.getInstance().getRootDir();
        String jsonFilePath = "";
		String file_separator = File.separator;
        JSONObject completeObj = new JSONObject();
        String entityKey = "request";
        String diffKey = "diff";
        String module = "request";
        String loginName = "";
        JSONObject additionalInfoJSON = null;
        String operationType = "";

        // additionalProps may be null; each value is cast, so a non-String EXECUTOR_MODULE,
        // OPERATION_TYPE or LOGIN_NAME, or a non-JSONObject ADDITIONAL_INFO_JSON, throws
        // ClassCastException.
        if (additionalProps != null) {
            if (additionalProps.get("EXECUTOR_MODULE") != null) {
                module = (String) additionalProps.get("EXECUTOR_MODULE");
            }
            if (additionalProps.containsKey("OPERATION_TYPE")) {
                 operationType = (String) additionalProps.get("OPERATION_TYPE");
            }
            if (additionalProps.containsKey("ADDITIONAL_INFO_JSON")) {
                additionalInfoJSON = (JSONObject) additionalProps.get("ADDITIONAL_INFO_JSON");
            }

            // Becomes null when LOGIN_NAME is absent; only the change layout writes it.
            loginName = (String) additionalProps.get("LOGIN_NAME");
        }

        // The directory is the module name in lower case, e.g. EXECUTOR_MODULE "Change" writes
        // into .../custom_scripts/change.
        String fileDirectory = module.toLowerCase();

		// The change layout renames the keys to entity_data and entity_diff_data and adds entity
		// and login_name, e.g. module "Change" yields "entity":"change".
		if("change".equalsIgnoreCase(module)) {
            entityKey = "entity_data";
            diffKey = "entity_diff_data";
            completeObj.put("entity", module.toLowerCase());
            completeObj.put("login_name", loginName);
        }

		String base_path = home_dir + file_separator + "integration" + file_separator + "custom_scripts" + file_separator + fileDirectory;
        if(!"".equals(operationType)){
            completeObj.put("OPERATION_TYPE", operationType);   
        }

        // This merge runs before the entity and diff are put, so the entity and diff keys are
        // written after it.
        if(additionalInfoJSON != null){
            JSONUtil.getInstance().overWriteJSONObject(additionalInfoJSON, completeObj);
        }

		// mkdir creates only the last directory, so integration/custom_scripts must already exist;
		// otherwise the write below throws and an empty path is returned.
		File dirFile = new File(base_path);
		if(!dirFile.exists()) {
			logger.log(Level.INFO,"directory is not present, so creating directory");
			dirFile.mkdir();
		}

        JSONObject fileObject = new JSONObject();

        // A null entity is left out, and so is a null or empty diff, so an unchanged edit writes
        // no diff key.
        if(entityObj != null) {
            completeObj.put(entityKey,entityObj);
        }

        if(diffObj != null && diffObj.length() > 0) {
            completeObj.put(diffKey,diffObj);
        }

        // For change the whole payload is nested under INPUT_DATA, e.g.
        // {"INPUT_DATA":{"entity":"change","login_name":...,"entity_data":{...}}}; other modules
        // write completeObj at the top level.
        if("change".equalsIgnoreCase(module)) {
            fileObject.put("INPUT_DATA",completeObj);
        } else {
            fileObject = completeObj;
        }


		Long currentTime = new Long(System.currentTimeMillis());
		// The name is the id plus the current milliseconds, e.g. woID "42" at 1000 ms gives
		// 42_1000.json; a null woID with no operation type yields a name starting with "null_".
		String jsonFileName = woID + "_" + currentTime.toString()+".json";
        // With no id but an operation type, the type takes the id's place, e.g. type "X" at 1000
        // ms gives X_1000.json.
        if(woID == null && !"".equals(operationType)){
            jsonFileName = operationType + "_" + currentTime.toString() + ".json";
        }
		base_path = base_path+file_separator+jsonFileName;
		try{
			File json_File = new File(base_path);
			json_File.createNewFile();
			// FileWriter truncates and writes the file whether or not createNewFile just created
			// it.
			FileWriter fw = new FileWriter(json_File.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write(fileObject.toString());
			bw.close();
			// Set only after the writer closes without error, so any failure leaves the returned
			// path empty.
			jsonFilePath = base_path;
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE,"exception while creating file"+jsonFileName);
		}
		return jsonFilePath;
	}

    /**
     * Passes null newJSON and differingValues, so no v3 custom trigger ids are added; when both
     * DataObjects are null the site is read from oldJSON.
     */
    public String invokeAutoActionExecutor(DataObject newDO,DataObject oldDO, Long entityID, String trigger,String module, JSONObject oldJSON) throws Exception {
        return invokeAutoActionExecutor(newDO, oldDO, entityID, trigger, module, oldJSON, null, null);
    }

    /**
     * The custom triggers of a v3 entity (CustomTriggerUtil): the entity comes as its old and new
     * beans with the fields that differ, and no DataObject; its site is the bean's, the trigger
     * ids also those of CustomTriggerUtil.addTriggerIds, and a rule's saved query is matched
     * against the entity's stored row.
     */
    public String invokeAutoActionExecutor(DataObject newDO,DataObject oldDO, Long entityID, String trigger,String module, JSONObject oldJSON, JSONObject newJSON, Map differingValues) throws Exception {
        logger.log(Level.INFO, "Inside invokeAutoActionExecutor");
        Row woRow = null;
        Long siteId= null;
        DataObject autoInvokeObject;
        // The module's base table holds the row whose SITEID decides which site's rules apply.
        String tableForOperCheck= HdServiceDeskUtil.getInstance().getSDPModuleBaseTable(module);

        // The v3 path has no DataObjects, so the site comes from the "site" object of newJSON, or
        // of oldJSON when newJSON is null; a missing site or id gives a null siteId.
        if (newDO == null && oldDO == null) {
            JSONObject site = ((newJSON != null) ? newJSON : oldJSON).optJSONObject("site");
            siteId = (site != null && site.has("id")) ? site.getLong("id") : null;
        } else {
        // Add, Approve, Reject and Reply take the site from the new data, and Edit takes it from
        // the pre-edit row in oldDO.
        if ("Add".equals(trigger) || "Approve".equals(trigger) || "Reject".equals(trigger) || "Reply".equals(trigger)) {
            woRow  = newDO.getRow(tableForOperCheck);
        }else if ("Edit".equals(trigger)) {
            woRow  = oldDO.getRow(tableForOperCheck);
        }
        siteId = (Long)woRow.get("SITEID");
        }
        // Loads the module's automatic-action rules for this site; everything below filters this
        // single DataObject.
        autoInvokeObject = RequestActionExecutionUtil.getInstance().getActionTriggerDO(module,siteId);
        String moduleForProps = "Request";
        // Stays empty when no rule runs, and that empty string is what the method returns.
        String scriptResult = new String();
        if(!autoInvokeObject.isEmpty()) {
            if(autoInvokeObject.containsTable("RuleDefinition")) {
                ArrayList triggerIDS = new ArrayList();
                // Each trigger matches its own operation id plus a combined one, e.g. Edit matches
                // EDIT_OPERATION and ADD_EDIT_OPERATION; Reply matches only REPLY_OPERATION. Only
                // Edit is compared ignoring case.
                if("Add".equals(trigger)) {
                    triggerIDS.add(RequestActionExecutionUtil.ADD_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
                } else if ("Edit".equalsIgnoreCase(trigger)){
                    triggerIDS.add(RequestActionExecutionUtil.EDIT_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.ADD_EDIT_OPERATION);
                } else if ("Approve".equals(trigger)) {
                    triggerIDS.add(RequestActionExecutionUtil.APPROVE_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
                } else if ("Reject".equals(trigger)) {
                    triggerIDS.add(RequestActionExecutionUtil.REJECT_OPERATION);
                    triggerIDS.add(RequestActionExecutionUtil.APPROVE_REJECT_OPERATION);
                } else if ("Reply".equals(trigger)) {
                    triggerIDS.add(RequestActionExecutionUtil.REPLY_OPERATION);
                }
                // Only the v3 path, marked by a non-null newJSON, asks CustomTriggerUtil to append
                // custom trigger ids derived from the differing values.
                if (newJSON != null) {
                    CustomTriggerUtil.getInstance().addTriggerIds(module, trigger, triggerIDS, differingValues);
                }

                Criteria triggerCrit = new Criteria(Column.getColumn("RuleDefinition", "WHENTOEXEC"),triggerIDS.toArray(),QueryConstants.IN);
                Criteria finalCrit = triggerCrit;
                // The time window applies only to the request module; other modules ignore
                // TIMETOEXECUTE. For a request edited within operational hours, the rules kept
                // have TIMETOEXECUTE 1 or 2 and WHENTOEXEC in {EDIT, ADD_EDIT}. If the hours check
                // throws, finalCrit stays the trigger criteria alone.
                try {
                    Criteria timeToExecCriteria = null;
                    Criteria anyTimeCriteria = new Criteria(Column.getColumn("RuleDefinition", "TIMETOEXECUTE"), "1", QueryConstants.EQUAL);
                    if("request".equalsIgnoreCase(module)){
                        if(WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), siteId, true)){
                            Criteria withinOHTimeCriteria = new Criteria(Column.getColumn("RuleDefinition","TIMETOEXECUTE"),"2",QueryConstants.EQUAL);
                            timeToExecCriteria= anyTimeCriteria.or(withinOHTimeCriteria);
                        }else{
                            Criteria outsideOHTimeCriteria =new Criteria(Column.getColumn("RuleDefinition","TIMETOEXECUTE"),"3",QueryConstants.EQUAL);
                            timeToExecCriteria= anyTimeCriteria.or(outsideOHTimeCriteria);
                        }
                    }

                    if(timeToExecCriteria!= null){
                            finalCrit=timeToExecCriteria.and(triggerCrit);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // The order of these rows decides which rules run before a cascading rule ends the
                // loop.
                Iterator action_It = autoInvokeObject.getRows("RuleDefinition",finalCrit);
                ActionExecutor moduleActionExectuor = null;
                // The executor is chosen once and reused for every matching rule; for change,
                // moduleForProps also becomes Change, which createJSONFile later uses for its
                // directory and key names.
                if(module.equalsIgnoreCase("Request")) {
                    moduleActionExectuor = getModuleActionExecutor("Request");
                }else if (module.equalsIgnoreCase("Change")) {
                    moduleActionExectuor = getModuleActionExecutor("Change");
                    moduleForProps = "Change";
                }
                while(action_It.hasNext()) {
                    Row action_Row = (Row) action_It.next();
                    Long queryID = null;
                    // A rule without a Rule_SelectQuery row keeps a null query id and is treated
                    // as having no conditions.
                    if(autoInvokeObject.containsTable("Rule_SelectQuery")) {
                        queryID = (Long) autoInvokeObject.getValue("Rule_SelectQuery","QUERYID",new Criteria(Column.getColumn("Rule_SelectQuery","RULEID"), action_Row.get("RULEID"), QueryConstants.EQUAL));
                    }
                    String action_Name = (String)action_Row.get("RULENAME");
                    Criteria queryCriteria = null;
                    boolean is_empty_crit = false;
                    SelectQuery sq = null;
                    if(queryID != null) {
                        sq = QueryUtil.getSelectQuery(queryID);
                        queryCriteria = sq.getCriteria();
                    }
                    // ISCASCADE and ISDEACTIVATED are unboxed, so both columns need non-null
                    // values.
                    boolean cascade = (Boolean)action_Row.get("ISCASCADE");
                    Boolean isDeactivated= (Boolean)action_Row.get("ISDEACTIVATED");
                    if (isDeactivated) {
                    	continue;
                    }
                    logger.log(Level.FINE,"Action queryCriteria::::::::" + queryCriteria);
                    try {
                        boolean isAlreadyIntegrated = false;
                        boolean isCritMatched = false;
                        // When the old data already met the rule's conditions, the rule counts as
                        // already applied and does not run again, e.g. editing a request that
                        // already matched does nothing. On Add, oldDO is null, so the rule is
                        // always evaluated.
                        if(oldDO != null && queryCriteria != null) {
                            isAlreadyIntegrated = WorkOrderUtil.getInstance().matchesRule(oldDO,queryCriteria);
                        }
                        logger.log(Level.INFO, "isAlreadyIntegrated: " + isAlreadyIntegrated);
                        if(!isAlreadyIntegrated) {
                            // With no newDO, the saved query is narrowed to this entity's
                            // identifier column and run against the database; any returned row
                            // counts as a match, e.g. "criteria AND id = entityID".
                            if(queryCriteria != null && newDO == null) {
                                Field idField = Entity.getByName(module).getIdentifierField();
                                sq.setCriteria(queryCriteria.and(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), entityID, QueryConstants.EQUAL)));
                                isCritMatched = !DataAccessUtil.getInstance().get(sq).isEmpty();
                            } else if(queryCriteria != null) {
                                isCritMatched = WorkOrderUtil.getInstance().matchesRule(newDO,queryCriteria);
                            } else {
                                // A rule with no saved query matches every entity, and
                                // is_empty_crit tells the executor that no condition was checked.
                                isCritMatched = true;
                                is_empty_crit = true;
                            }
                        }
                        logger.log(Level.FINE,"Action Criteria matched::::::::" + isCritMatched);
                        if(isCritMatched) {
                            HashMap additionalProps = new HashMap();
                            String executionType = null;
                            String executor = null;
                            // The rule's action map row gives ACTIONTYPE (class or script) and an
                            // ACTIONID, whose Rule_ExternalAction row supplies COMMAND as the
                            // executor. With no map row both stay null and nothing runs, though a
                            // cascading rule still ends the loop.
                            if(autoInvokeObject.containsTable("Rule_ActionsMap")) {
                                Row actionRow = autoInvokeObject.getRow("Rule_ActionsMap",new Criteria(Column.getColumn("Rule_ActionsMap", "RULEID"),action_Row.get("RULEID"),QueryConstants.EQUAL));
                                if (actionRow != null) {
                                    Row extActionRow = autoInvokeObject.getRow("Rule_ExternalAction", new Criteria(Column.getColumn("Rule_ExternalAction", "ACTIONID"), actionRow.get("ACTIONID"), QueryConstants.EQUAL));

                                    executionType = (String)actionRow.get("ACTIONTYPE");
                                    executor = (String)extActionRow.get("COMMAND");
                                    additionalProps.put("EXECUTORTYPE" , executionType);
                                    additionalProps.put("executorClass", executor);
                                    additionalProps.put("isFromAutoIntegration", "true");
                                    additionalProps.put("actionName", action_Name);
                                    additionalProps.put("is_empty_crit", is_empty_crit);
                                }
                            }
                            // EXECUTOR_MODULE is either Request or Change and chooses the file
                            // layout that createJSONFile uses.
                            additionalProps.put("EXECUTOR_MODULE",moduleForProps);
                            try {
                                String login_Name = ServiceDeskUtil.getInstance().getLoginName();
                                additionalProps.put("LOGIN_NAME",login_Name);

                                Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                                if(technicianID != null) {
                                    String logged_in_sup_name = ServiceDeskUtil.getInstance().getUserName(technicianID);
                                    additionalProps.put("LOGGEDIN_USER_NAME", logged_in_sup_name);
                                }
                            }catch(Exception e) {
                                e.printStackTrace();
                            }

                            // Request executors receive the old DataObject; for change with old
                            // data it is swapped for old_JSON, so those executors see only the
                            // JSON form.
                            additionalProps.put("Old_Data_Object",oldDO);

                            if(module.equalsIgnoreCase("change") && oldDO != null) {
                                additionalProps.remove("Old_Data_Object");
                                additionalProps.put("old_JSON",oldJSON);
                            }

                            // A class action sets the result to success. On failure it logs and
                            // sends a system error notice, and scriptResult keeps the value from
                            // an earlier rule.
                            if("class".equalsIgnoreCase(executionType) && executor != null) {
                                try{
                                    moduleActionExectuor.performMenuAction(entityID,additionalProps);
                                    scriptResult = "success";
                                } catch (Exception e) {
                                    logger.log(Level.INFO," Exception while Invoking Custom class",e);
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    String str = "Exception While Executing class (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+sw.toString();
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
                                }
                            } else if("script".equalsIgnoreCase(executionType) && executor != null) {
                                try {
                                    JSONObject returnJSON = moduleActionExectuor.performMenuAction(entityID,additionalProps);
                                    if(returnJSON.has("result")) {
                                        scriptResult = (String)returnJSON.get("result");
                                        if ("failure".equals(scriptResult) && returnJSON.has("message")) {
                                            String errorOutput = (String)returnJSON.get("message");
                                            String str = "Exception While Executing Script (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+errorOutput;
                                            WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
                                        }
                                    }
                                } catch (Exception e) {
                                    logger.log(Level.INFO," Exception while Invoking Custom Script",e);
                                    StringWriter sw = new StringWriter();
                                    e.printStackTrace(new PrintWriter(sw));
                                    String str = "Exception While Executing Script (For Auto Invocation) For the requestId: "+entityID.toString()+"\n And Exception is "+sw.toString();
                                    WorkOrderUtil.getInstance().notifySystemError("Warning :While Invoking Class", str);
                                }
                            }
                            // A cascading rule that matched ends processing, so later rules are
                            // skipped and this rule's result is returned.
                            if(cascade) {
                                return scriptResult;
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE," Exception while trying to get the action rule, against the give workorder. ");
                        e.printStackTrace();
                    }
                }
            }
        }
        // Holds the result of the last class or script action run, or an empty string when none
        // ran.
        return scriptResult;
    }

    /**
     * Maps the value at mainKey to the values at subKeys in order, e.g.
     * {"id":5,"name":"a","email":"b"} with subKeys [name, email] gives 5 -> [a, b]. A null object
     * adds nothing, a missing key throws JSONException, and a repeated main value replaces the
     * earlier entry.
     */
    public void populateMapFromGivenJSON(JSONObject jsonObject, String mainKey , String[] subKeys , HashMap valueMap) throws JSONException{
        ArrayList values = new ArrayList();
        if(jsonObject != null) {
            for(int i=0; i<subKeys.length; i++) {
                values.add(jsonObject.get(subKeys[i]));
            }
            valueMap.put(jsonObject.get(mainKey), values);
        }
    }

    /**
     * Each list holds users at index 0 and the role name at index 1; the new name wins when both
     * lists are given, and a null list records JSONObject.NULL for that side. The method appends
     * one entry, e.g. {"id":3,"name":"R","users":{"old":[...],"new":[...]}}, and returns the same
     * array.
     */
    public JSONArray constructDiffJSONForRoles(Long id, ArrayList newList, ArrayList oldList, JSONArray diffArray) throws JSONException {
        JSONObject roleDiff = new JSONObject();
        roleDiff.put("id", id);
        JSONObject user1List = new JSONObject();

        if(oldList != null) {
            roleDiff.put("name", oldList.get(1));
            user1List.put("old", oldList.get(0));
        } else {
            user1List.put("old", JSONObject.NULL);
        }

        if(newList != null) {
            roleDiff.put("name", newList.get(1));
            user1List.put("new", newList.get(0));
        } else {
            user1List.put("new", JSONObject.NULL);
        }

        roleDiff.put("users", user1List);

        diffArray.put(roleDiff);
        logger.log(Level.FINE,"DiffJSON for roleid"+id+"is "+diffArray);

        return diffArray;
    }

    /**
     * For key "state", oldval and newval each hold a "state" object whose stage and status are
     * diffed separately; an empty side leaves its "old" or "new" out. Any other key records old
     * and new values, with JSONObject.NULL when absent, e.g. "priority" gives
     * {"old":"Low","new":"High"}.
     */
    public JSONObject constructDiffJSONForFields(Object key, JSONObject oldval, JSONObject newval, JSONObject diffJSON) throws JSONException{
        JSONObject diff = new JSONObject();
        JSONObject stagediff = new JSONObject();
        JSONObject statusdiff = new JSONObject();

        if(key.equals("state")){
            if(oldval.length()>0){
                JSONObject oldObj = (JSONObject) oldval.get("state");
                stagediff.put("old", oldObj.get("stage"));
                statusdiff.put("old", oldObj.get("status"));
            }
            if(newval.length()>0){
                JSONObject newObj = (JSONObject) newval.get("state");
                stagediff.put("new", newObj.get("stage"));
                statusdiff.put("new", newObj.get("status"));
            }
            diff.put("stage",stagediff);
            diff.put("status", statusdiff);
        } else {
            if(oldval.has(key.toString())) {
                diff.put("old",oldval.get(key.toString()));
            } else {
                diff.put("old",JSONObject.NULL);
            }
            if(newval.has(key.toString())) {
                diff.put("new",newval.get(key.toString()));
            } else {
                diff.put("new",JSONObject.NULL);
            }
        }
        diffJSON.put(key.toString(), diff);
        logger.log(Level.FINE,"DiffJSON for key"+key+" is "+diffJSON);
        return diffJSON;
    }

    /**
     * Collects the "id" value of each element into a set, so repeated ids collapse; every element
     * must be a JSONObject or the cast throws.
     */
    public Set getIDAsSet(JSONArray array, String id) throws JSONException{
        Set valueSet = new HashSet();
        for(int k=0; k<array.length(); k++) {
            JSONObject temp = (JSONObject) array.get(k);
            valueSet.add(temp.get("id"));
        }
        return valueSet;
    }

    /**
     * Each list holds the value at index 0 and the label at index 1; the label comes from oldList,
     * or from newList when oldList is null. Keys containing DATE also get display_values,
     * formatted for the current user from the Long millisecond values and skipping
     * JSONObject.NULL; a formatting error is printed and leaves whatever was already added.
     */
    public void constructDiffJSONForUDF(String udfKey, ArrayList oldList, ArrayList newList, JSONArray udfArray) throws JSONException{
        JSONObject oldudf = new JSONObject();
        oldudf.put("name",udfKey);
        ArrayList labelUDF = oldList;
        if(oldList == null) {
            labelUDF = newList;
        }
        oldudf.put("label",labelUDF.get(1));
        JSONObject values = new JSONObject();
        if(oldList != null)
            values.put("old",oldList.get(0));
        if(newList != null)
            values.put("new",newList.get(0));
        oldudf.put("value",values);
        if(udfKey.contains("DATE")) {
            JSONObject dispvalues = new JSONObject();
            try {
                if(oldList != null && oldList.get(0) != JSONObject.NULL) {
                    dispvalues.put("old", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) oldList.get(0),"-"));
                }
                if(newList != null && newList.get(0) != JSONObject.NULL) {
                    dispvalues.put("new", ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long) newList.get(0),"-"));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            oldudf.put("display_values", dispvalues);
        }
        udfArray.put(oldudf);
        logger.log(Level.FINE,"Computed udf array "+udfArray);
    }

    /**
     * Returns null for modules other than change, project and task. For change, it throws when the
     * change module is not enabled and otherwise loads the config singleton by reflection.
     */
    public CustomTriggerConfig getModuleImpl(String module) throws Exception{
        // Module names match ignoring case, so "Change" and "CHANGE" select the same config;
        // ChangeCustomTriggerImpl.getInstance is found by name and called as a static method, so
        // the target argument to invoke is ignored.
        CustomTriggerConfig configObj = null;
        logger.log(Level.FINE,"Creating CustomTriggerConfig instance for module"+module);
        if ("change".equalsIgnoreCase(module) && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
            Class configClass = Class.forName("com.calvodex.servicedesk.actionplugin.config.ChangeCustomTriggerImpl");
            Method methodObj = configClass.getDeclaredMethod("getInstance",null);
            configObj = (CustomTriggerConfig) methodObj.invoke(configClass,null);
        } else if ("change".equalsIgnoreCase(module)) {
            throw new Exception("License Error : Change module is not enabled");
        } else if ("project".equalsIgnoreCase(module)) {
            configObj = ProjectCustomTriggerImpl.getInstance();
        } else if ("task".equalsIgnoreCase(module)) {
            configObj = TaskCustomTriggerImpl.getInstance();
        }
        return configObj;
    }
	
}
