/*
 * Serves the action_menus API module. performOperation wraps the first entity input as a request,
 * then invokeServerLogic picks a branch by operation name to read, list, add, update or delete
 * menus through the SDPAPIActionMenusUtil singleton. Reads (GET, GET_ALL) need the CreateRequests
 * or ModifyRequests role, while writes need SDAdmin. Each branch reports its outcome, success or
 * error, by adding output and an operation status to the shared apiForm rather than through a
 * return value. getMandatoryInputFields and getFieldTypeMap describe the input the form accepts.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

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

public class SDPAPIActionMenusExecutor extends SDPAPIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(SDPAPIActionMenusExecutor.class.getName());

	public SDPAPIActionMenusExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	/**
	 * Only the lowercase "add" operation has required fields; any other operation, including
	 * update, gets an empty list, so these fields are not enforced for it here.
	 */
	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		if("add".equals(apiForm.getOperationName())){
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
		String[] defaultFields = new String[]{};
		return defaultFields;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "action_menus";
	}

	@Override
	public Map getFieldTypeMap() throws Exception {
		// Maps each accepted attribute to its type name: id, templates and roles use the OBJECT
		// constant, is_enabled is Boolean, template_id is Double and app uses
		// ReferEntity_AppDetails.
		Map attributeToType = new HashMap();
		attributeToType.put("id", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("name", "String");
		attributeToType.put("module", "String");
		attributeToType.put("html_file", "String");
		attributeToType.put("description", "String");
		attributeToType.put("is_enabled", "Boolean");
		attributeToType.put("associated_roles", "String");
		attributeToType.put("associated_templates", "String");
		attributeToType.put("executor_type", "String");
		attributeToType.put("executor", "String");
		attributeToType.put("template_id", "Double");
		attributeToType.put("template_type", "String");
		attributeToType.put("app", "ReferEntity_AppDetails");
		attributeToType.put("templates",SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("roles", SDPAPIFieldTypeConstants.OBJECT);
		return attributeToType;
	}
	
	/**
	 * Branch names are compared case-sensitively, so GET and GET_ALL must be uppercase while
	 * update, add and delete must be lowercase; an operation matching none of them adds neither
	 * output nor status.
	 */
	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
		
		logger.log(Level.FINE, "Inside SDPAPIActionMenusExecutor");

		String operation = apiForm.getOperationName();
		JSONArray inputData = apiForm.getEntityInputArray();
		logger.log(Level.INFO, "operation:::::::::::::::::::: {0}", operation);
		logger.log(Level.INFO, "inputData:::::::::::::::::::: {0}", inputData.toString());
		Long userID = ServiceDeskUtil.getInstance().getLoginId();
		// The localized custom menu label becomes the single parameter for most status messages
		// below; the permission-failure and default-menu messages take no parameters.
		SDResourceBundle bnd = new SDResourceBundle(userID);
		String customMenuEntity = bnd.getString("common.custom.menu");
		List paramsList = new LinkedList();
		paramsList.add(customMenuEntity);
		SDPAPIActionMenusUtil actionMenuUtil = SDPAPIActionMenusUtil.getInstance();

		if ("GET".equals(apiForm.getOperationName())) {
			// Reading is allowed to anyone holding either request role; a user with neither gets
			// only a permission error status.
			if (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests") || HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
				Long menuId = apiForm.getEntityID();
				// An id with no stored menu gives an error status and no output, rather than an
				// exception.
				if (actionMenuUtil.isMenuExist(menuId)) {
					JSONObject menuJson = actionMenuUtil.getMenuDetails(menuId);
					apiForm.addOutput(new JSONObject().put("action_menus", menuJson));
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
				} else {
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
		}else if ("GET_ALL".equals(apiForm.getOperationName())) {
			if (HdServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests") || HdServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
				JSONObject listCriteria = new JSONObject();
				JSONObject listInfoJson = apiForm.getListInfoJson();
				List requiredFields = apiForm.getFieldsRequired();
				// An empty field list is swapped for a fresh ArrayList before it is put into the
				// criteria.
				if(requiredFields.isEmpty()){
					requiredFields = new ArrayList();
				}
				listCriteria.put("list_info", listInfoJson);
				listCriteria.put("fields_required", requiredFields);

				// The util returns the rows together with a list_info object; list_info is copied
				// back to the form so paging details reach the response, and the whole object is
				// added as output.
				JSONObject menuListObj = actionMenuUtil.getAllMenuDetails(listCriteria);
				apiForm.setListInfoJson(menuListObj.getJSONObject("list_info"));
				apiForm.addOutput(menuListObj);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
			}else{
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
		}else if ("update".equals(apiForm.getOperationName())) {
			if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				Long menuId = apiForm.getEntityID();
				// Only the first element of the input array is used; an empty array makes
				// getJSONObject throw.
				JSONObject menuJson = inputData.getJSONObject(0);
				String module = "Request";
				// module is written back only when the input already has it, so an absent module
				// stays absent in the JSON that is passed on.
				if(menuJson.has("module")){
					module = menuJson.getString("module");
					menuJson.put("module",module);
				}
				if (actionMenuUtil.isMenuExist(menuId)) {
					// Existence of the given id is checked first, then menuId is replaced by
					// whatever addMenuDetails returns; a null return yields an update-failure
					// status, otherwise the menu is read back by the returned id for the output.
					menuId = actionMenuUtil.addMenuDetails(menuJson);
					if(menuId!=null){
						JSONObject menuJSON = actionMenuUtil.getMenuDetails(menuId);
						apiForm.addOutput(new JSONObject().put("action_menus", menuJSON));
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
					}else{
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
					}
				}else{
					// A missing menu on update is also written to the system log before the error
					// status is added.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Menu Invocation", "No menu exist with given id ", "No menu entry found in table", 1, 2);
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
		}else if ("add".equals(apiForm.getOperationName())) {
			if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				JSONObject menuJson = inputData.getJSONObject(0);
				// Fails early when the input has no name
				menuJson.getString("name");
				String module = "Request";
				if(menuJson.has("module")){
					module = menuJson.getString("module");
					menuJson.put("module",module);
				}
				// A non-null id means the menu was stored; it is read back so the output shows the
				// saved record.
				Long menuId = actionMenuUtil.addMenuDetails(menuJson);
				if(menuId!=null){
					apiForm.addOutput(new JSONObject().put("action_menus", actionMenuUtil.getMenuDetails(menuId)));
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.added.success", paramsList));
				}else{
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.added.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
			
		}
		else if ("delete".equals(apiForm.getOperationName())) {
			if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
				Long menuId = apiForm.getEntityID();
				if (actionMenuUtil.isMenuExist(menuId)) {
					
					JSONObject result = actionMenuUtil.deleteMenuAction(menuId);
					// deleteMenuAction reports its outcome as a message string: success, failure
					// and default_menu each map to one status, and any other value adds no status
					// at all.
					String message = result.getString("message");
					if(message.equals("success")){
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
					}else if(message.equals("failure")){
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.deleted.failure", paramsList));
					}else if(message.equals("default_menu")){
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.action_menus.delete.defaultmenu"));
					}
				}
				else{
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}else{
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
			}
		}
	}

	public boolean skipModuleIDCheck() throws Exception {
		return true;
	}

	public Object performOperation() throws SDPAPIException, Exception {
		// Only entity input map 0 is turned into a request wrapper; results reach the caller
		// through apiForm, so null is returned.
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		invokeServerLogic(apiForm,sdRequest);
		return null;
	}

}
