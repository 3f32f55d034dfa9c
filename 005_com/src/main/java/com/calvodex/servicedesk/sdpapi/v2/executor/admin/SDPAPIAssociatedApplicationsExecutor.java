/*
 * Serves the admin API for applications linked to the service desk. performOperation turns the
 * first input entity into a request wrapper and hands off to invokeServerLogic, which handles the
 * GET, GET_ALL, update and delete operation names for users holding the SDAdmin role, and
 * otherwise reports a permission error. Every application JSON returned as output has api_key
 * removed, and credential keys are stripped from the logged copy of the input. Updating
 * DesktopCentral can copy the same input onto the Mobile Device Manager Plus record, and deleting
 * DesktopCentral can remove that record too. Results go back only through apiForm output and
 * status entries.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIAssociatedApplicationsExecutor extends SDPAPIV2ModuleExecutor{
	
	private static Logger logger = Logger.getLogger(SDPAPIAssociatedApplicationsExecutor.class.getName());

	public SDPAPIAssociatedApplicationsExecutor(SDPAPIForm apiForm) {
		super(apiForm);		
	}
	
	public boolean skipModuleIDCheck() throws Exception {
		return true;
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		// Only the entity at index 0 becomes the request wrapper; invokeServerLogic reads its data
		// from apiForm rather than from the wrapper.
		SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
		invokeServerLogic(apiForm, sdRequest);
		// Null is returned because all results are written into apiForm through addOutput and
		// addOperationStatus.
		return null;
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "associated_applications";
	}
	
	@Override
	public String[] getDefaultFields() { 
		String[] defaultFields = new String[]{}; 
		return defaultFields;
	}

	/**
	 * Maps each accepted input attribute to its type name; port is typed Integer, and update also
	 * rejects non-numeric port values itself.
	 */
	public Map getFieldTypeMap() throws Exception{
		Map attributeToType = new HashMap();
		attributeToType.put("name", "String"); 
		attributeToType.put("id", SDPAPIFieldTypeConstants.OBJECT);
		attributeToType.put("port", "Integer");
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
		attributeToType.put("mdmp_menu", "Boolean");
		attributeToType.put("opm_tech_menu", "Boolean");
		attributeToType.put("pmp_tech_menu", "Boolean");
		attributeToType.put("data_center", "String");
		attributeToType.put("client_id", "String");
		attributeToType.put("client_secret", "String");
		attributeToType.put("grant_token", "String");
		attributeToType.put("site24x7_tech_menu", "Boolean");

		return attributeToType;
	}
	
	private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception{
		SDResourceBundle bnd;
		logger.log(Level.FINE, "Inside SDPAPIAssociatedApplicationsExecutor");
		String operation=apiForm.getOperationName();
		JSONArray inputData=apiForm.getEntityInputArray();
		logger.log(Level.FINE, "operation:::::::::::::::::::: {0}", operation);
		// Credentials are left out of the logged input
		JSONArray loggedInput = new JSONArray(inputData.toString());
		for(int i = 0; i < loggedInput.length(); i++){
			// optJSONObject yields null for entries that are not objects, and those are logged
			// unchanged.
			JSONObject entry = loggedInput.optJSONObject(i);
			if(entry != null){
				entry.remove("api_key");
				entry.remove("client_secret");
				entry.remove("grant_token");
			}
		}
		logger.log(Level.FINE, "inputData:::::::::::::::::::: {0}", loggedInput.toString());
		
		Long userID = ServiceDeskUtil.getInstance().getLoginId();
		bnd = new SDResourceBundle(userID);
		// The localized entity name is the only parameter passed into the success and failure
		// messages built below.
		String meIntegrationsEntity=bnd.getString("admin.me.integrations");																//Me Integrations
		List paramsList=new LinkedList();
		paramsList.add(meIntegrationsEntity);
		SDPAPIAssociatedApplicationsUtil associatedAppUtil=SDPAPIAssociatedApplicationsUtil.getInstance();
		// All four operations need the SDAdmin role; operation names are matched case-sensitively,
		// and any other name adds no status at all.
		if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
			if("GET".equals(apiForm.getOperationName())) {
				Long appId=apiForm.getEntityID();
				// Existence is checked before fetching, so an unknown ID gets the entityId failure
				// status rather than details.
				if(associatedAppUtil.checkIfApplicationExist(appId)){
					JSONObject appJson = associatedAppUtil.getApplicationDetails(appId);
					appJson.remove("api_key");
					apiForm.addOutput(new JSONObject().put("associated_applications", appJson));
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.fetched.success",paramsList));
				}else {
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.entityId.failure",paramsList));					
				}
			}else if("GET_ALL".equals(apiForm.getOperationName())) {
				JSONObject searchCriteria = new JSONObject();
				JSONObject listInfoJson =  apiForm.getListInfoJson();
				List requiredFields =  apiForm.getFieldsRequired();
				// isEmpty is called with no null check, so getFieldsRequired must return a
				// non-null list.
				if(requiredFields.isEmpty()){
					requiredFields = new ArrayList();
				}
				searchCriteria.put("list_info", listInfoJson);
				searchCriteria.put("fields_required", requiredFields);
				JSONObject appListObj = associatedAppUtil.getAllApplicationDetails(searchCriteria);
				JSONArray associated_applications = appListObj.getJSONArray("associated_applications");
				// Removes api_key from each application object in place; no array elements are
				// removed, so the reverse order has no effect on the result.
				for(int i = associated_applications.length()-1 ; i > -1; i-- ){
					associated_applications.getJSONObject(i).remove("api_key");
				}
				appListObj.put("associated_applications", associated_applications);
				// The list_info from the util's result is copied back to the form before the whole
				// object is added as output.
				apiForm.setListInfoJson(appListObj.getJSONObject("list_info"));
				apiForm.addOutput(appListObj);
				apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success","api.fetched.success",paramsList));
			}else if("update".equals(apiForm.getOperationName())) {
				Long appId=apiForm.getEntityID();
				// appJson keeps the raw input for the has and name checks, while inputJson is a
				// separate copy that receives the id.
				JSONObject appJson=inputData.getJSONObject(0);	
				JSONObject inputJson = new JSONObject(appJson.toString());
				// Port is validated only when present. For example, "8443" passes, but "84a3"
				// returns early with port.mandatoryerror before any existence check or update.
				if(inputJson.has("port")){
					String port=inputJson.get("port").toString();
					if(!StringUtil.isNumeric(port)){
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","port.mandatoryerror"));
						return;
					}
				}
				
				if(associatedAppUtil.checkIfApplicationExist(appId)){
					// The ID from the request path overrides any id supplied in the body.
					inputJson.put("id", appId);
					String server_status = associatedAppUtil.updateApplicationDetails(inputJson);
					// The status-specific branches apply only when the input contains server or
					// data_center. For example, input {"port":8080} with status "failure" reaches
					// the final else branch and reports success.
					if((appJson.has("server") || appJson.has("data_center")) && server_status.equals("success")){
						JSONObject appDetails =associatedAppUtil.getApplicationDetails(appId);
						appDetails.remove("api_key");
						apiForm.addOutput(new JSONObject().put("associated_applications", appDetails));
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","api.updated.success",paramsList));
					}else if((appJson.has("server") || appJson.has("data_center")) && server_status.equals("invalid_apikey")) {
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","api.associated_applications.update.apikey.failure"));
					} else if((appJson.has("server") || appJson.has("data_center")) && server_status.equals("invalid_mdmp_apikey")) {
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","mdm.api_key_invalid_error"));// Invalid API key for MDMP product
					} else if((appJson.has("server") || appJson.has("data_center")) && (server_status.equals("Failure-HTTPS"))) {
						// getString throws if name is absent, so this branch needs name in the
						// input whenever server or data_center is sent.
						if (appJson.getString("name").equals("DesktopCentral") || appJson.getString("name").equals("ADSelfService Plus") || appJson.getString("name").equals("OpManager")) {
							apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error",""));// For https not enabled
					        // The raw status string "Failure-HTTPS" is returned as the error TYPE.
					        apiForm.addOutput(new JSONObject().put("ERROR_DETAILS",new JSONObject().put("TYPE", server_status)));
						} else if (appJson.getString("name").equals("Mobile Device Manager Plus")) {
							apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","mdm.https_error_msg"));// For https not enabled
						} else if (appJson.getString("name").equals("Password Manager Pro")) {
							apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","pmp.security.error"));// For https not enabled
						} else {
							apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","api.updated.failure",paramsList));
						}
					}else if((appJson.has("server") || appJson.has("data_center")) && server_status.equals("failure")) {
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","api.updated.failure",paramsList));
					}else {
						JSONObject appDetails =associatedAppUtil.getApplicationDetails(appId);
						appDetails.remove("api_key");
						apiForm.addOutput(new JSONObject().put("associated_applications", appDetails));
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","api.updated.success",paramsList));
					}
					
					// Updating the same details to Mobile Device Manager Plus also for DesktopCentral
					if ("DesktopCentral".equals(appJson.optString("name"))) {
					    boolean isMDMPIntegrated=ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus");
					    Long mdmpAppId=associatedAppUtil.getAssociatedAppId("Mobile Device Manager Plus");
					    boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
					    // The update is copied to Mobile Device Manager Plus when that product is
					    // not integrated, or when it is the same as DesktopCentral, and only if
					    // its record exists. inputJson is reused with its id replaced, and the
					    // result of the second update is ignored.
					    if((!isMDMPIntegrated || isDCMDMPSame) && associatedAppUtil.checkIfApplicationExist(mdmpAppId)){
							inputJson.put("id", mdmpAppId);
							associatedAppUtil.updateApplicationDetails(inputJson);
					    }
					}
					
					if ("DesktopCentral".equals(appJson.optString("name"))) {
						
					} else if ("Mobile Device Manager Plus".equals(appJson.optString("name"))) {
						
					}

				}else {
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.entityId.failure",paramsList));					
				}
			}else if("delete".equals(apiForm.getOperationName())) {
				Long appId=apiForm.getEntityID();
				// Details are fetched before the existence check, and the name read at the next
				// steps relies on this object.
				JSONObject appJson= associatedAppUtil.getAssociatedAppDetailsAsJSON(appId);
				if(associatedAppUtil.checkIfApplicationExist(appId)){
					// For DesktopCentral, the Mobile Device Manager Plus record is removed first
					// when the two are the same, and the result of that removal is ignored.
					if("DesktopCentral".equals(appJson.getString("name"))) {
						Long mdmpAppId = associatedAppUtil.getAssociatedAppId("Mobile Device Manager Plus");
						boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
						if(isDCMDMPSame){
							associatedAppUtil.removeApplicationDetails(mdmpAppId);
						}
					}
					boolean result=associatedAppUtil.removeApplicationDetails(appId);
					if(result) {
						// ADManager Plus auth tokens are removed only after the application itself
						// was removed successfully.
						if("ADManager Plus".equals(appJson.getString("name"))) {
							AdmpIntegUtil.removeAssociatedAuthTokens(appId);
						}
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("success","api.deleted.success",paramsList));
					}else {
						apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","api.deleted.failure",paramsList));
					}
				}else {
					apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error","api.entityId.failure",paramsList));					
				}
			}
		}else {
			apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","api.permission.failure"));
		}
	}
}
