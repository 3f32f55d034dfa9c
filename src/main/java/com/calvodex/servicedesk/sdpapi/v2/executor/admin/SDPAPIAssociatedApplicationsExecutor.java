/*
 * Serves the admin API for associated applications, which are records with server, port, protocol,
 * API key and plugin flags. performOperation turns the first entity input into a request wrapper
 * and hands off to invokeServerLogic. That method checks the SDAdmin role and then dispatches on
 * the operation name to GET, GET_ALL, update or delete. Each branch calls the
 * SDPAPIAssociatedApplicationsUtil singleton and writes its results into apiForm as output and
 * operation status. Nothing is returned directly.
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

/**
 * Executor for associated_applications. Every operation requires the SDAdmin role, which is
 * checked once before dispatch.
 */
public class SDPAPIAssociatedApplicationsExecutor extends SDPAPIV2ModuleExecutor {

	private static Logger logger = Logger.getLogger(SDPAPIAssociatedApplicationsExecutor.class.getName());


	public SDPAPIAssociatedApplicationsExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	/**
	 * Returns true unconditionally, with no dependence on the form or the caller.
	 */
	public boolean skipModuleIDCheck() throws Exception {
		return true;
	}

	/**
	 * Always returns null, so callers must read the outcome from apiForm. Only the entity input at
	 * index 0 is converted into the request wrapper.
	 */
	public Object performOperation() throws SDPAPIException, Exception {
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		invokeServerLogic(apiForm,sdRequest);
		return null;
	}
	
	@Override
	public String getSingularModuleName() throws Exception {
		return "associated_applications";
	}

	/**
	 * Builds a new empty array on each call, so no default fields are declared for this module.
	 */
	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{};
		return defaultFields;
	}

	@Override
	public Map getFieldTypeMap() throws Exception {
		// Maps each attribute to its type: id is typed as OBJECT, the five plugin and menu flags
		// as Boolean, and all others as String. A fresh map is built per call, so callers cannot
		// affect one another through it.
		Map attributeToType = new HashMap();
		attributeToType.put("name", "String");
		attributeToType.put("id", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("port", "String");
		attributeToType.put("server", "String");
		attributeToType.put("protocol", "String");
		attributeToType.put("api_key", "String");
		attributeToType.put("marketing_page", "String");
		attributeToType.put("default_page", "String");
		attributeToType.put("adssp_tech_plugin", "Boolean");
		attributeToType.put("adssp_req_plugin", "Boolean");
		attributeToType.put("mdm_plugin", "Boolean");
		attributeToType.put("dc_plugin", "Boolean");
		attributeToType.put("admp_tech_menu", "Boolean");
		return attributeToType;
	}
	
	/**
	 * Logging, the label lookup and the util lookup all run before the role check, so non-admin
	 * calls also reach the resource bundle. Each branch reports its outcome through
	 * apiForm.addOperationStatus with "0" as the first argument.
	 */
	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
		
		logger.log(Level.FINE, "Inside SDPAPIAssociatedApplicationsExecutor");

		String operation = apiForm.getOperationName();
		JSONArray inputData = apiForm.getEntityInputArray();
		logger.log(Level.FINE, "operation:::::::::::::::::::: {0}", operation);
		// Mask API keys before the input is logged
		JSONArray loggedInput = new JSONArray(inputData.toString());
		// The loop works on a copy parsed from inputData's string form. Only the logged copy is
		// masked, and the update branch still reads the real api_key from inputData. Entries that
		// are not JSON objects come back null from optJSONObject and are skipped.
		for(int i = 0; i < loggedInput.length(); i++){
			JSONObject entry = loggedInput.optJSONObject(i);
			if(entry != null && entry.has("api_key")){
				entry.put("api_key", "******");
			}
		}
		logger.log(Level.FINE, "inputData:::::::::::::::::::: {0}", loggedInput.toString());
		Long userID = ServiceDeskUtil.getInstance().getLoginId();
		SDResourceBundle bnd = new SDResourceBundle(userID);
		// The entity label is resolved in the logged-in user's locale and used as the message
		// parameter.
		String meIntegrationsEntity = bnd.getString("admin.me.integrations");
		// The single label is the parameter for the success, entityId and generic failure
		// messages. The API-key, HTTPS and permission messages are built without parameters.
		List paramsList = new LinkedList();
		paramsList.add(meIntegrationsEntity);
		SDPAPIAssociatedApplicationsUtil associatedAppUtil = SDPAPIAssociatedApplicationsUtil.getInstance();
		
		// A caller without SDAdmin gets only api.permission.failure, with no output, whatever
		// operation was requested.
		if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			// Operation names are compared case-sensitively: "GET" and "GET_ALL" in upper case,
			// "update" and "delete" in lower case. Any other name, for example "DELETE", matches
			// no branch and leaves apiForm without output or status.
			if ("GET".equals(apiForm.getOperationName())) {
				Long appId = apiForm.getEntityID();

				// An unknown id produces api.entityId.failure and no output.
				if (associatedAppUtil.checkIfApplicationExist(appId)) {
					JSONObject appJson = associatedAppUtil.getApplicationDetails(appId);

					apiForm.addOutput(new JSONObject().put("associated_applications", appJson));
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
				} else {
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}else if ("GET_ALL".equals(apiForm.getOperationName())) {
				JSONObject searchCriteria = new JSONObject();
				JSONObject listInfoJson = apiForm.getListInfoJson();
				List requiredFields = apiForm.getFieldsRequired();
				if(requiredFields.isEmpty()){
					requiredFields = new ArrayList();
				}
				// The util result must contain a list_info object, because getJSONObject throws
				// otherwise. That object replaces the form's list info before the whole result is
				// added as output.
				searchCriteria.put("list_info", listInfoJson);
				searchCriteria.put("fields_required", requiredFields);

				JSONObject appListObj = associatedAppUtil.getAllApplicationDetails(searchCriteria);
				apiForm.setListInfoJson(appListObj.getJSONObject("list_info"));
				apiForm.addOutput(appListObj);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
			}else if ("update".equals(apiForm.getOperationName())) {
				Long appId = apiForm.getEntityID();
				// Only the first input entry is used; getJSONObject(0) throws when the array is
				// empty.
				JSONObject appJson = inputData.getJSONObject(0);
				// The util receives its own copy of the entry. The has("server") and name checks
				// below therefore read the request as it was sent.
				JSONObject inputJson = new JSONObject(appJson.toString());
				if (associatedAppUtil.checkIfApplicationExist(appId)) {
					// The path id is written into the copy and overrides any id sent in the body.
					inputJson.put("id", appId);
					String server_status = associatedAppUtil.updateApplicationDetails(inputJson);
						// Status-specific handling applies only when the input contains "server".
						// Without it, or with an unrecognized status, the update is reported as
						// success along with the re-read details.
						if(appJson.has("server") && server_status.equals("success")){
							JSONObject appDetails = associatedAppUtil.getApplicationDetails(appId);
							apiForm.addOutput(new JSONObject().put("associated_applications", appDetails));
							apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
						}
						else if(appJson.has("server") && server_status.equals("invalid_apikey")){
							// An invalid API key is reported without the entity label and without
							// output.
							apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.associated_applications.update.apikey.failure"));

						}
						else if(appJson.has("server") && server_status.equals("Failure-HTTPS")){

							// The HTTPS failure message is chosen by application name, and unknown
							// names get the generic failure. getString throws if the input has no
							// name.
							if(appJson.getString("name").equals("DesktopCentral")){
								apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.admin.dcconfig.connection.error.message.https"));
							}
							else if(appJson.getString("name").equals("Password Manager Pro"))
							{
								apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "pmp.security.error"));
							}
							else{
								apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
							}
						}
						else if(appJson.has("server") && server_status.equals("failure")){
							// A plain "failure" status yields the generic update failure with no
							// re-read details.
							apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
						}
						else{
							JSONObject appDetails = associatedAppUtil.getApplicationDetails(appId);
							apiForm.addOutput(new JSONObject().put("associated_applications", appDetails));
							apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
						}
						
				} else {
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}
			else if ("delete".equals(apiForm.getOperationName())) {
				Long appId = apiForm.getEntityID();
				
				associatedAppUtil.getAssociatedAppDetailsAsJSON(appId);
				// The existence check comes before removal, so an unknown id produces
				// api.entityId.failure and removeApplicationDetails is not called for it.
				if (associatedAppUtil.checkIfApplicationExist(appId)) {
					// A false result is reported as a delete failure. A missing id never reaches
					// removal.
					boolean result = associatedAppUtil.removeApplicationDetails(appId);
					
					if(result){
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
					}else{
						apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.deleted.failure", paramsList));
					}
				}
				else{
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.entityId.failure", paramsList));
				}
			}
		}else{
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.permission.failure"));
		}
	}
}
