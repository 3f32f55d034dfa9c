/*
 * Builds the configuration snapshot returned for a GET_ALL call, covering request settings,
 * approval and purchase flags, chat, security, Zia bot and change-module access, and writes it to
 * the form under the current entity. The target module comes from the `module` search field,
 * looked up first in the caller's `list_info` and then in the form's list info. Only the `request`
 * module with one of three roles fills in request config. `request_template_udf` returns early
 * with just the template UDF config. Any other operation gets an invalid-operation error status
 * and no output.
 */
package com.calvodex.servicedesk.sdpapi.v3.executor.admin;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.ApprovalConfigUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsExecutor extends SDPAPIV2ModuleExecutor {

	/**
	 * Static and reassigned on every `performOperation` call, so all instances share the last
	 * instance fetched.
	 */
	private static MessageUtil messageUtil = null;
	
	public static final String REQUEST = "request";
    public static final String MODULE  = "module" ;
    
	public ConfigurationsExecutor(SDPAPIForm apiForm) {
		super(apiForm);
	}

	@Override
	public Object performOperation() throws SDPAPIException, Exception {
		String operationName = apiForm.getOperationName();
		messageUtil = MessageUtil.getInstance();
        // Configuration output is a single object, not a paged list, so no list info is sent back.
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();
        Iterator configIterator = null;
        Long userId = apiForm.getTechnicianID();
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
		if ("GET_ALL".equalsIgnoreCase(operationName)){
            // Defaults are applied to what the form holds. `fields_required` and the first module
            // lookup still read the caller's original `inputJson`.
            apiForm.setAPIInputData(WorkOrderAPIUtil.getInstance().defaultListInfo(inputJson));
            // Default module when neither list info names one.
            String module = REQUEST;
            JSONObject configurationsJson = new JSONObject();
            JSONArray fieldsRequired = inputJson.optJSONArray("fields_required");
            if(inputJson.has("list_info")) {
                JSONObject listInfo = inputJson.getJSONObject("list_info");
                if (listInfo.has("search_fields")) {
                    JSONObject searchFields = listInfo.getJSONObject("search_fields");
                    if (searchFields.has(MODULE)) {
                        module = searchFields.get(MODULE).toString();
                    }
                }
            }
            // A module found in the form's list info overrides one taken from the raw input,
            // because this lookup runs second.
            JSONObject listInfo = apiForm.getListInfoJson();
            // `JSONObject.NULL.equals` is true for both Java null and JSON null, so this skips
            // either kind of absent list info.
            if(!JSONObject.NULL.equals(listInfo)) {
                if (listInfo.has("search_fields")) {
                    JSONObject searchFields = listInfo.getJSONObject("search_fields");
                    if (searchFields.has(MODULE)) {
                        module = searchFields.get(MODULE).toString();
                    }
                }
            }
            // With module `request` but none of these three roles, `configurationsJson` stays
            // empty and only the generic keys below are added.
            if(REQUEST.equalsIgnoreCase(module)) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") ||
                        ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") ||
                        ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances")){
                    configurationsJson = ConfigurationsUtil.getInstance().getRequestConfigJson(fieldsRequired);
                }
            }
            // Template UDF config replaces the whole payload and ends the call here, so none of
            // the chat, security or flag keys below are added for this module.
            if("request_template_udf".equalsIgnoreCase(module)){
            	configurationsJson = ConfigurationsUtil.getInstance().getRequestUDFConfig();
                apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                return null;
            }
            // `Boolean.valueOf` on a string is true only for "true" in any case, so a missing or
            // other config value gives false.
            configurationsJson.put("enable_resolve_for_clarification_reply", Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Enable_Resolved", "Approval_Clarification")));
            JSONObject chatObj = ChatUtil.getInstance().getChatConfigJsonForMobileApp(userId, userType);
            configurationsJson.put("chat", chatObj);
            configurationsJson.put("security_props", MobileAppConfigUtil.getSecurityPropsForMobileApp());
            JSONObject ziaBotDetails = null;
            // Bot details are optional. Any failure reading them leaves `ziaBotDetails` null, and
            // the response still succeeds with a null `zia_info`.
            try{
            	boolean isZiaBotEnabled= ZiaBotUtil.isZiaBotEnabled();
        		String botType= ZiaBotUtil.getBotType();
        		ziaBotDetails=new JSONObject();
        		ziaBotDetails.put("IS_BOT_ENABLED",isZiaBotEnabled);
        		ziaBotDetails.put("BOT_TYPE", botType);
            }catch(Exception ex){
            	// zia_info is sent as null when the bot details are unavailable
            }
            configurationsJson.put("zia_info", ziaBotDetails);
            // The key is absent, not false, for MSP/SCP builds unless the feature flag is on.
            if(!(ServiceDeskUtil.isMSPOrSCP()) || FeatureConfigurator.IS_FAFR_API_FOR_MOBILE_ENABLED){
            	configurationsJson.put("ffr_mobile_enabled", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFAFRENABLED", "FAFR")));
            }
            configurationsJson.put("mandate_purchase_approval_comment", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MandatePurchaseApprovalComments", "ApprovalAction")));
            // With the change module disabled the flag is forced false without consulting change
            // permissions.
            if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")){
            	configurationsJson.put("is_change_module_accessible",AccessTheChange.getInstance().toAccessChangeModule());
            }else{
            	configurationsJson.put("is_change_module_accessible",false);
            }
            apiForm.addOutput(apiForm.getEntity(), configurationsJson);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
		}else{
			apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
		}
		return null;
	}

	@Override
	public String[] getDefaultFields() throws Exception {
		
		return new String[0];
	}

    @Override
    public Boolean isValidationNeeded() throws Exception {
        // Only an exact upper-case `GET_ALL` skips validation, while `performOperation` matches
        // the name ignoring case.
        if("GET_ALL".equals(apiForm.getOperationName())){
            return false;
        }
        return true;
    }
}
