/*
 * Serves the action menu API. performOperation wraps the first input entity, and invokeServerLogic
 * dispatches on the operation name to GET, GET_ALL, update, add or delete. Each branch checks the
 * caller's roles, calls SDPAPIActionMenusUtil, and reports through output and a status with code
 * "0" on apiForm. Under an SCP license the AutomationBundle module must be enabled, or no branch
 * runs. Reads need a technician with request roles. Writes need SDAdmin, and add and update are
 * refused on a demo build.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * API Operations handling For Action_menus
 *
 */
public class SDPAPIActionMenusExecutor extends SDPAPIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(SDPAPIActionMenusExecutor.class.getName());
	
	public SDPAPIActionMenusExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}
	
	/**
	 * Only add requires fields; every other operation gets an empty list.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		if ("add".equals(apiForm.getOperationName())) { 										
			mandatoryFields.add("name");
			mandatoryFields.add("is_enabled");
			mandatoryFields.add("associated_roles");
			mandatoryFields.add("associated_templates");
			mandatoryFields.add("executor");
			mandatoryFields.add("executor_type");			
		}

		return mandatoryFields;
	}
		
	public String[] getDefaultFields() {
		String defaultFields[] = new String[]{};
		return defaultFields;
	}

	public String getSingularModuleName() throws Exception {
		return "action_menus";
	}
	
	/**
	 * id, templates, roles and account are declared as OBJECT, and app refers to the AppDetails
	 * entity. account is declared only under an MSP license.
	 */
	@Override
	public Map getFieldTypeMap() throws Exception {
		Map attributeToType = new HashMap();

		attributeToType.put("id", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("name", "String");
		attributeToType.put("module", "String");
		attributeToType.put("html_file","String");
		attributeToType.put("description", "String");
		attributeToType.put("is_enabled", "Boolean");
		attributeToType.put("associated_roles","String");
		attributeToType.put("associated_templates","String");
		attributeToType.put("executor_type","String");
		attributeToType.put("executor","String");
		attributeToType.put("template_id","Double");
		attributeToType.put("template_type","String");		
		attributeToType.put("app","ReferEntity_AppDetails");
		attributeToType.put("templates", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("roles", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("internal_name","String");
		attributeToType.put("serviceID","String");
		if ((ServiceDeskUtil.isMSPLicense())) {
			attributeToType.put("account", SDPAPIFieldTypeConstants.OBJECT);
		}			
		return attributeToType;
	}
	
	/**
	 * Entrypoint for server logic invocation
	 */
	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception{
		logger.log(Level.FINE, "Inside SDPAPIActionMenusExecutor");
		
		// The license gate comes before any role check, so an under-licensed SCP install returns
		// this error for every operation.
		if(ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")){
			apiForm.addOperationStatus("0",
					messageUtil.constructMSGForm("error", "Under-licensed to perfom this operation"));
			return;
		}
		
		String operation = apiForm.getOperationName();
		JSONArray inputData = apiForm.getEntityInputArray();
		logger.log(Level.INFO, "operation:::::::::::::::::::: {0}", operation);
		logger.log(Level.FINE, "inputData:::::::::::::::::::: {0}", inputData.toString());
		
		// The custom menu name is read from the resource bundle for the login user and passed as
		// the only parameter of the success and entity-failure messages.
		Long userID = ServiceDeskUtil.getInstance().getLoginId(); 
		SDResourceBundle bnd = new SDResourceBundle(userID);
		String customMenuEntity = bnd.getString("common.custom.menu");
		List paramsList = new LinkedList();
		paramsList.add(customMenuEntity);
		SDPAPIActionMenusUtil actionMenuUtil = SDPAPIActionMenusUtil.getInstance();
		
		// Handling GET single action menu
		if("GET".equals(apiForm.getOperationName())){
			
			// GET needs a Technician who holds CreateRequests or ModifyRequests. GET_ALL below
			// also accepts ServiceRequestConfig.
			if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())
					&& (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")
						|| HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests"))){
				
				Long menuId = apiForm.getEntityID();
				// An id that matches no menu gives api.entityId.failure instead of fetching the
				// menu.
				if (actionMenuUtil.isMenuExist(menuId)){
					JSONObject menuJson = actionMenuUtil.getMenuDetails(menuId);
					apiForm.addOutput(new JSONObject().put("action_menus", menuJson));
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));					
				}
				else{
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}	
				
			}else{
				apiForm.addOperationStatus("0",
						messageUtil.constructMSGForm("error", "api.permission.failure"));
			}		
			
		// Handling GET ALL action menu
		}else if("GET_ALL".equals(apiForm.getOperationName())){
			
			if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) 
				&& (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")
						|| HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")
						|| HdServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig"))){
				
				JSONObject listCriteria = new JSONObject();
				JSONObject listInfoJson = apiForm.getListInfoJson();
				List requiredFields = apiForm.getFieldsRequired();
				
				// getFieldsRequired must not return null here, because isEmpty is called on it
				// directly.
				if(requiredFields.isEmpty()){
					requiredFields = new ArrayList();
				}
				
				listCriteria.put("list_info", listInfoJson);
				listCriteria.put("fields_required", requiredFields);
				JSONObject menuListObj = actionMenuUtil.getAllMenuDetails(listCriteria);
				// The list_info returned by getAllMenuDetails replaces the one the caller sent,
				// and the whole result object becomes the output.
				apiForm.setListInfoJson(menuListObj.getJSONObject("list_info"));
				apiForm.addOutput(menuListObj);
				apiForm.addOperationStatus("0",
						messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));				
			}else{
				apiForm.addOperationStatus("0",
						messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
				
		}// Handling update operation
		else if("update".equals(apiForm.getOperationName())){
			
			// Update and add need SDAdmin and are refused on a demo build; delete checks SDAdmin
			// only.
			if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				
				if(SDDataManager.getInstance().isDemoBuild()){
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("error", "sdp.setup.orgdef.demoonline.jserror"));
					return;
				}
				
				Long menuId = apiForm.getEntityID();
				JSONObject menuJson = inputData.getJSONObject(0);
				
				// The local module defaults to "Request", but menuJson is rewritten only when it
				// already carries a module, so an absent module stays absent in the JSON passed
				// on.
				String module = "Request";
				if(menuJson.has("module")){
					module = menuJson.getString("module");
					menuJson.put("module", module);
				}
				
				// When the menu exists, the input JSON is stored through addMenuDetails. The id
				// returned by that call is used to fetch the output, and a null return gives the
				// update-failure status.
				if(actionMenuUtil.isMenuExist(menuId)){
					menuId = actionMenuUtil.addMenuDetails(menuJson);
					if(menuId != null){
						JSONObject menuJSON = actionMenuUtil.getMenuDetails(menuId);
						apiForm.addOutput(new JSONObject().put("action_menus", menuJSON));
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
					}else{
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
					}					
				}else{
					// A missing menu is also written to the system log before the error status is
					// added.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "No menu exist with given id ", "No menu entry found in table", 1, 2);
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0",
						messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
			
		}// Handling add operation
		else if("add".equals(apiForm.getOperationName())){
			
			if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				
				if(SDDataManager.getInstance().isDemoBuild()){
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("error", "sdp.setup.orgdef.demoonline.jserror"));
					return;
				}
				
				JSONObject menuJson = inputData.getJSONObject(0);
				// org.json getString throws a JSONException when name is missing, so an add
				// without a name fails before addMenuDetails runs.
				menuJson.getString("name");
				
				String module = "Request";
				if(menuJson.has("module")){
					module = menuJson.getString("module");
					menuJson.put("module", module);
				}
				
				Long menuId = actionMenuUtil.addMenuDetails(menuJson);
				if(menuId != null){
					apiForm.addOutput(new JSONObject().put("action_menus", actionMenuUtil.getMenuDetails(menuId)));
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("success", "api.added.success", paramsList));
				}else{
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("error", "api.added.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0",
						messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
			
		}// Handling delete operation
		else if("delete".equals(apiForm.getOperationName())){
			
			if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				
				Long menuId = apiForm.getEntityID();
				if(actionMenuUtil.isMenuExist(menuId)){
					// deleteMenuAction reports through its message field: success, failure or
					// default_menu, and each of these maps to its own status. Any other value adds
					// no status.
					JSONObject result = actionMenuUtil.deleteMenuAction(menuId);					
					String message = result.getString("message");
					if(message.equals("success")){
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
					}else if(message.equals("failure")){
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("error", "api.deleted.failure", paramsList));
					}else if(message.equals("default_menu")){
						apiForm.addOperationStatus("0",
								messageUtil.constructMSGForm("error", "api.action_menus.delete.defaultmenu"));
					}
				}else{
					apiForm.addOperationStatus("0",
							messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0",
						messageUtil.constructMSGForm("error", "api.permission.failure"));
			}					
		}				
	}
	
	public boolean skipModuleIDCheck() throws Exception {
		return true;
	}
	
	/**
	 * invokeServerLogic leaves all results and statuses on apiForm, so the return value is always
	 * null.
	 */
	public Object performOperation() throws SDPAPIException, Exception {
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		invokeServerLogic(apiForm, sdRequest);		
		return null;
	}
	
}
