/*
 * Runs custom menu actions against a request and decides which custom menus a user may see for a
 * given request template. performMenuAction loads the request bean and builds a workflow execution
 * context for a post-DB custom-menu run. It configures a script or class action together with
 * every return operation the workflow supports, then fires a reflectively built dispatcher and
 * returns the JSON result of the most recently applied operation. getAllowedMenus walks every menu
 * definition and annotates it with application name, enabled state and whether its HTML page
 * exists. It then keeps only the menus that pass role, template or catalog-scope and
 * service-action checks. The remaining overrides are empty hooks or return null.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action executor for request entities, defaulting its module to "Request".
 */
public class WorkorderActionExecutor extends ActionExecutor {

    private static Logger logger = Logger.getLogger(WorkorderActionExecutor.class.getName());

    /**
     * Default Constructor
     */
    public WorkorderActionExecutor() {
        // The no-argument form fixes the module to "Request"; the other constructor lets a caller
        // pass any module name.
        super("Request");
    }

    public WorkorderActionExecutor(String module) throws Exception {
        super(module);
    }

    @Override
    public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
        // Always returns null, so no entity JSON is produced by this executor.
        return null;
    }

    @Override
    public JSONObject performMenuAction(Long entityId, HashMap additionalProps) throws Exception {
        // Records whether this call pushed an API request, so the finally block removes only a
        // request it created itself and never one already set by the caller.
        boolean isAPIRequestCreated = false;
        JSONObject resultJSON = new JSONObject();
        try {
            // Without an executorClass entry there is nothing to run, so the empty JSON is
            // returned before any bean or workflow lookup.
            if(!additionalProps.containsKey("executorClass")){
				return resultJSON;
			}

            WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(entityId);

            Entity requestEntity = Entity.getByName("request");

            RequestDOHolder bindings = new RequestDOHolder(requestEntity, null, bean);

            // Optional.get() throws NoSuchElementException when no custom-menu workflow config
            // exists for requests; the exception propagates, and the finally block skips removal
            // because nothing was pushed yet.
            WorkFlowConfig workFlowConfig = WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.CUSTOM_MENU).get();

            WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, workFlowConfig);
            wfExecutionIO.setWorkFlowHistory(new RequestWorkFlowHistory());
            wfExecutionIO.persistHistory = true;
            // The user taken from the API context is recorded as the workflow invoker, and history
            // persistence is switched on for this run.
            wfExecutionIO.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

            // Only the exact string "class" selects EXECUTE_CLASS; any other value, including a
            // missing EXECUTORTYPE, falls back to SCRIPT.
            WorkFlowConfig.ActionType actionType = "class".equals(additionalProps.get("EXECUTORTYPE")) ? WorkFlowConfig.ActionType.EXECUTE_CLASS :WorkFlowConfig.ActionType.SCRIPT;
            ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail("request", actionType, RequestExternalActionDispatcher.class);
            // The executorClass value is passed unchanged as the task names to whichever
            // action-detail setter matches the action type.
            String actualTaskNames = (String) additionalProps.get("executorClass");

            if (actionType == WorkFlowConfig.ActionType.SCRIPT) {
                // MENUID must be stored as a Long, or this cast throws ClassCastException; the
                // same holds for the class branch below.
                actionDetail.setScriptActionDetail((Long) additionalProps.get("MENUID"), (String) additionalProps.get("MENUNAME"), "custom_menu", actualTaskNames);
            } else if (actionType == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
                actionDetail.setJavaClassActionDetail((Long) additionalProps.get("MENUID"), (String) additionalProps.get("MENUNAME"), "custom_menu", actualTaskNames);
            }



            // Each return operation supported for post-DB invocation is registered under its name
            // and, when it has one, also under its alias. Both keys map to the same dispatcher
            // class name, so a returned operation can refer to either.
            for (WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : workFlowConfig.getSupportedExternalReturnOperations(WorkFlowConfig.WorkFlowInvocationType.POST_DB)) {
                actionDetail.addReturnOperationDetail(returnOperationType.name(), workFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowConfig.WorkFlowInvocationType.POST_DB).getName());
                if (returnOperationType.hasAlias()) {
                    actionDetail.addReturnOperationDetail(returnOperationType.getAlias(), workFlowConfig.getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowConfig.WorkFlowInvocationType.POST_DB).getName());
                }
            }
            WorkFlowRuleUtil workFlowRuleUtil = WorkFlowRuleUtil.getInstance("request").get();
            // Returns true only when a new API request was pushed onto APIContext, which the
            // finally block relies on to pop it again.
            isAPIRequestCreated = workFlowRuleUtil.createAndPushNewAPIRequestToAPIContext(requestEntity, bean);
            ExternalActionExecutorData executorData = RequestWorkFlowRuleUtil.getInstance().getExecutorData(Optional.of(wfExecutionIO), bindings, actionDetail, additionalProps);
            // The dispatcher class must expose a public constructor taking (WorkFlowExecutionIO,
            // ExternalActionExecutorData). Any reflection failure propagates to the caller.
            ActionDispatcher actionDispatcher = actionDetail.getActionDispatcherClass().getConstructor(WorkFlowExecutionIO.class, ExternalActionExecutorData.class).newInstance(wfExecutionIO, executorData);
            actionDispatcher.fire(bindings);
            // When the fired action recorded no operation info, the still-empty result JSON is
            // returned.
            if(!wfExecutionIO.getWorkFlowOperationInfo().isPresent()){
               return resultJSON;
            }

            WorkFlowOperationInfo wfOperationInfo = wfExecutionIO.getWorkFlowOperationInfo().get();
            // Only the result of the most recently applied operation is returned; results from
            // earlier operations in the same run are not included.
            ActionResult result = wfOperationInfo.getRecentAppliedWorkFlowOperation().getOperationResult();
            resultJSON = result.actionResultJSON;
            return resultJSON;
        } finally {
            // Runs on both the normal and the exception path, so a pushed API request never
            // outlives this call.
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }

    }

    /**
     * Intentionally empty hook; no pre-invoke handling is done for requests here.
     */
    @Override
    public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {

    }

    /**
     * Intentionally empty; returned operations are handled through the return-operation
     * dispatchers registered in performMenuAction.
     */
    @Override
    public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {

    }

    @Override
    protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj, String requestId) {
        // Always returns null; no old-data snapshot is built by this executor.
        return null;
    }

    @Override
    protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) {
        // Always returns null; no diff is computed.
        return null;
    }

    /* 
	 * Overriding getAllowedMenus function of ActionExecutor class.
	 * Returns the menus allowed for the request template given in additionalProps.
	 */
	@Override
	public JSONObject getAllowedMenus(HashMap additionalProps) {
		// Maps each allowed menu's MENUID string to its annotated menu object. Any exception is
		// caught below, so a failure part-way through the loop returns only the menus collected up
		// to that point.
		JSONObject allowedMenus = new JSONObject();
		try {
			// When the automation module is disabled, no menus are offered.
			if(!ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
                return allowedMenus;
            }

			JSONObject menusObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails(); //Fetch all Menu Details
			JSONArray menusArray = menusObj.getJSONArray("MENUS"); // Fetch the Menu table info.
			Long templateId = (Long) additionalProps.get("TEMPLATEID"); // Template Id used to check if this particular template has association with any menus.
			Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
			// The four associated application ids are looked up once, before the loop, and
			// compared against each menu's APP_ID.
			Long dcAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("DesktopCentral");
			Long admpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("ADManager Plus");
			Long mdmpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Mobile Device Manager Plus");
			Long pmpAppId = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Password Manager Pro");
			// The current user's roles are compared as strings against the role values stored on
			// each menu.
			List roleList = AuthUtil.getUserCredential().getRoles();
			for (int i = 0; i < menusArray.length(); i++) {
				// Starts false and is set true only inside the ISENABLED branch, so a disabled
				// menu is never added to the result.
				Boolean isMenuAllowed = false;
				JSONObject menuDetObj = menusArray.getJSONObject(i);
				JSONObject allowedTemplates = new JSONObject();
				// Consulted only when the menu has no explicit template association: 1 means all
				// templates, 2 means non-catalog templates only, and 3 means catalog templates
				// only.
				int forTemp = menuDetObj.getInt("FOR_TEMPLATES"); //FOR_TEMPLATES is 1, 2 or 3
                if(menuDetObj.has("APP_ID")){
                    Long applicationId = menuDetObj.getLong("APP_ID");
                	// For the first application id, ISENABLED is overwritten from the live
                	// integration status, whatever value was stored. The other three ids only
                	// receive an APP_NAME.
                	if(applicationId.equals(dcAppId)){    //checking for DesktopCentral Integration application base line
						boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
						if (isDCIntegrated == false){
							menuDetObj.put("ISENABLED", false);  //Overriding the Enable/Disable state of the Menu based on not Installed integration application
						}
						else{
                            menuDetObj.put("ISENABLED", true);
						}
                        menuDetObj.put("APP_NAME", "DesktopCentral");
                	}
					else if(applicationId.equals(admpAppId)){    //checking for ADMP Integration application base line
                        menuDetObj.put("APP_NAME", "ADManager Plus");
					}
					else if(applicationId.equals(mdmpAppId)){    //checking for MDMP Integration application base line
                        menuDetObj.put("APP_NAME", "Mobile Device Manager Plus");
                	}
					else if(applicationId.equals(pmpAppId)){    //checking for PMP Integration application base line
                        menuDetObj.put("APP_NAME", "Password Manager Pro");
                	}
                }
				// getBoolean throws when ISENABLED is absent; that exception ends the whole loop
				// through the outer catch.
				if (menuDetObj.getBoolean("ISENABLED") == true) { //Role and template checks are only done for enabled menus.
					if(menuDetObj.has("TEMPLATES")){
						allowedTemplates = menuDetObj.getJSONObject("TEMPLATES"); //Fetching the template details of this Menu
					}
					JSONObject allowedRoles = new JSONObject();
					if(menuDetObj.has("ROLES")){
						allowedRoles = menuDetObj.getJSONObject("ROLES"); //Fetching the role details of this Menu
					}
			        if(menuDetObj.has("HTML_LOAD")){
						// The default path is <user.dir>/../integration/resources/<HTML_LOAD>. The
						// branches below insert an application subfolder, e.g. the admp id with
						// HTML_LOAD "x.html" gives
						// <user.dir>/../integration/resources/admp/x.html.
						String htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + menuDetObj.get("HTML_LOAD").toString();
						if(menuDetObj.has("APP_ID")){
							Long appId = menuDetObj.getLong("APP_ID");
							if (appId.equals(admpAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "admp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							}
							else if (appId.equals(dcAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "dc" + File.separator + menuDetObj.get("HTML_LOAD").toString();
								// The per-user cache entry, keyed by prefix, separator and user
								// id, is removed each time such a menu is evaluated.
								CacheManager.getCacheRepository().removeCachedData("DESKTOPCENTRAL_API" + SDCacheUtil.SEPARATOR + ServiceDeskUtil.getInstance().getUserId());
							}
							else if(appId.equals(pmpAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "pmp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							} 
							else if (appId.equals(mdmpAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "mdmp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							}
						}
						// Service-based paths are checked after the application-based ones, so
						// when a menu has both, the service subfolder wins.
						if(menuDetObj.has("SERVICEID")) {
							JSONObject serviceObj = IntegrationUtil.getInstance().getServiceDetails(menuDetObj.getLong("SERVICEID"));
							if(serviceObj.get("name").toString().equalsIgnoreCase("Site24x7 Integration")) {
							htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "site24x7" + File.separator + menuDetObj.get("HTML_LOAD").toString();
							} 
							else if(serviceObj.getString("name").equalsIgnoreCase("Key Manager Plus")) {
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "kmp" + File.separator + menuDetObj.getString("HTML_LOAD");
							}
						}
                        // HTML_FOUND reflects only whether the resolved path exists on disk; a
                        // DC_TOOLS entry processed later overwrites the same key.
                        File file = new File(htmlFilePath);
                        if(!file.exists()){
							menuDetObj.put("HTML_FOUND", false); // Mark that the custom menu html page is not found.
					    }
						else{
                            menuDetObj.put("HTML_FOUND", true);
                        }
					}
					// Uses the same path scheme as HTML_LOAD, but only the first application id
					// gets its "dc" subfolder; every other menu resolves under the resources root.
					if(menuDetObj.has("DC_TOOLS")){
						String htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + menuDetObj.get("DC_TOOLS").toString();
						if(menuDetObj.has("APP_ID")){
							Long appId = menuDetObj.getLong("APP_ID");
							if(appId.equals(dcAppId)){
								htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" + File.separator + "resources" + File.separator + "dc" + File.separator + menuDetObj.get("DC_TOOLS").toString();
								CacheManager.getCacheRepository().removeCachedData("DESKTOPCENTRAL_API" + SDCacheUtil.SEPARATOR + ServiceDeskUtil.getInstance().getUserId());
							}
						}
						File file = new File(htmlFilePath);
						if(!file.exists()){
							menuDetObj.put("HTML_FOUND", false);
						}
						else{
                            menuDetObj.put("HTML_FOUND", true);
						}
					}
					// Any single match is enough: the role values, not the keys, are checked
					// against the user's role list. A menu with no roles is open to every user.
					if (allowedRoles.length() != 0) { //If Role is assigned for the Menu, then check if User has that role.
						Iterator rolesIter = allowedRoles.keys();
						while (rolesIter.hasNext()) {
							if (roleList.contains(allowedRoles.get((String) rolesIter.next()).toString())) { 
								isMenuAllowed = true;
								break;
							}
						}
					} else { //If there is no Role mapped to the Menu Item, by-default set it true
						isMenuAllowed = true;
					}
					//Role is checked. Now we'll check if this particular template association is enabled.
					if (allowedTemplates.length() == 0 && isMenuAllowed == true) { //If the template association is not enabled for this Menu
						//Allowed for all templates (1), for non-catalog templates (2) or for catalog templates (3).
						if (forTemp == 1 || (forTemp == 2 && isCatalogTemplate == false) || (forTemp == 3 && isCatalogTemplate == true)) {
							// No template association, so scope decides. For example,
							// FOR_TEMPLATES 2 with a catalog template gives false, while 3 with
							// the same template gives true.
							isMenuAllowed = true;
						} else {
							isMenuAllowed = false;
						}
					} else if (allowedTemplates.length() > 0 && isMenuAllowed == true) { //If the template association is enabled for this Menu
						// With an explicit association, the template keys are parsed as Long ids
						// and the menu is allowed only if one equals templateId. For example, keys
						// "5" and "9" with templateId 9 allow it; a non-numeric key throws and
						// ends the loop.
						isMenuAllowed = false;
						Iterator tempIter = allowedTemplates.keys();
						while (tempIter.hasNext()) {
							if (templateId.equals(new Long(tempIter.next().toString()))) {
								isMenuAllowed = true;
								break;
							}
						}
					}
				}
				// Runs only for menus that already passed the role and template checks. For the
				// service matched by name below, the menu is kept only when a "Basic" action id
				// exists for that service; menus for other services are unchanged.
				if ((isMenuAllowed) && menuDetObj.has("SERVICEID")) {
					Long serviceId = menuDetObj.getLong("SERVICEID");
					JSONObject serviceObj = IntegrationUtil.getInstance().getServiceDetails(serviceId);
					if (serviceObj.getString("name").equalsIgnoreCase("Key Manager Plus")) {
						Long basicActionId = IntegrationUtil.getInstance().getActionID("Basic", serviceId);
						if (basicActionId != null) {
							isMenuAllowed = true;
						} else {
							isMenuAllowed = false;
						}
					}
				}
				// Add the Menu if it is allowed for this particular Template.
				if (isMenuAllowed) {
					// Keys are MENUID strings, so a repeated MENUID replaces the earlier entry.
					allowedMenus.put(menuDetObj.get("MENUID").toString(), menuDetObj);
				}
			}
			// Logged at FINE, so the result appears only when fine-level logging is enabled for
			// this class.
			logger.log(Level.FINE, "Allowed Menus for the Request Template ::: {0}", allowedMenus);
		} catch (Exception ex) {
          // The exception is printed and swallowed, so callers always receive a JSON object,
          // possibly empty or partial.
          ex.printStackTrace();
		}
		return allowedMenus;
	}
}
