/*
 * Answers GET_ALL with one configuration JSON for the client. It first picks a module from
 * list_info search_fields, defaulting to "request". The form's own list info is read after
 * defaultListInfo has been applied, and its module wins over the raw input's. The
 * "request_template_udf" module returns early with only the template UDF config. Every other
 * module gets role-gated request config plus common keys: clarification resolve, chat, security
 * props, FAFR, purchase-approval comment and change-module access. Any other operation gets an
 * invalid-operation error, and isValidationNeeded turns validation off for GET_ALL.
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
import com.calvodex.servicedesk.utils.MobileAppConfigUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigurationsExecutor extends SDPAPIV2ModuleExecutor {

    /**
     * This static field is reassigned from MessageUtil.getInstance() at the start of every
     * performOperation call.
     */
    private static MessageUtil messageUtil = null;
    public static final String REQUEST = "request";
    public static final String MODULE = "module";

    public ConfigurationsExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    public Object performOperation() throws SDPAPIException, Exception {

        String operationName = apiForm.getOperationName();
        messageUtil = MessageUtil.getInstance();
        // This operation returns no list metadata.
        apiForm.setListInfoRequired(false);
        JSONObject inputJson = apiForm.getAPIInputData();
        Iterator configIterator = null;
        Long userId = apiForm.getTechnicianID();
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        if ("GET_ALL".equalsIgnoreCase(operationName)) {
            // The form's input is replaced with the defaultListInfo result. The local inputJson
            // still refers to the object read before this call, and the first module lookup below
            // reads from it.
            apiForm.setAPIInputData(WorkOrderAPIUtil.getInstance().defaultListInfo(inputJson));
            String module = REQUEST;
            JSONObject configurationsJson = new JSONObject();
            JSONObject listInfo = null;
            // fields_required is optional. optJSONArray gives null when it is absent or not an
            // array, and that null is passed on to getRequestConfigJson.
            JSONArray fieldsRequired = inputJson.optJSONArray("fields_required");
            if (inputJson.has("list_info")) {
                listInfo = inputJson.getJSONObject("list_info");
                if (listInfo.has("search_fields")) {
                    JSONObject searchFields = listInfo.getJSONObject("search_fields");
                    if (searchFields.has(MODULE)) {
                        module = searchFields.get(MODULE).toString();
                    }
                }
            }
            // The second lookup reads the form's list info. When it also names a module, it
            // overrides the value found in the raw input. JSONObject.NULL.equals returns true for
            // a plain null, so a missing list info skips this block.
            listInfo = apiForm.getListInfoJson();
            if (!JSONObject.NULL.equals(listInfo) && listInfo.has("search_fields")) {
                JSONObject searchFields = listInfo.getJSONObject("search_fields");
                if (searchFields.has(MODULE)) {
                    module = searchFields.get(MODULE).toString();
                }
            }
            
             // Request config is loaded only for module "request" (case-insensitive) and a user
             // with any of the three roles. Otherwise configurationsJson stays an empty object.
             // For example, module "problem" yields only the common keys added below.
             if(REQUEST.equalsIgnoreCase(module)&& (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")
                    || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")
                    || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances"))){
                configurationsJson = ConfigurationsUtil.getInstance().getRequestConfigJson(fieldsRequired);
            }
            // The UDF module returns before any common key is added, so its output holds the UDF
            // config alone.
            if ("request_template_udf".equalsIgnoreCase(module)) {
                configurationsJson = ConfigurationsUtil.getInstance().getRequestUDFConfig();
                apiForm.addOutput(apiForm.getEntity(), configurationsJson);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));
                return null;
            }

            // Boolean.valueOf gives true only for the text "true" in any case. Null or any other
            // value gives false. The two later config flags follow the same rule.
            configurationsJson.put("enable_resolve_for_clarification_reply", Boolean.valueOf(ApprovalConfigUtil.getInstance().getApprovalConfigValue("Enable_Resolved", "Approval_Clarification")));
            JSONObject chatObj = com.calvodex.servicedesk.utils.ChatUtil.getInstance().getChatConfigJsonForMobileApp(userId, userType);
            configurationsJson.put("chat", chatObj);

            configurationsJson.put("security_props", MobileAppConfigUtil.getSecurityPropsForMobileApp());
            // In MSP/SCP mode with the mobile FAFR flag off, the ffr_mobile_enabled key is left
            // out entirely rather than set to false.
            if (!ServiceDeskUtil.isMSPOrSCP() || com.calvodex.servicedesk.utils.FeatureConfigurator.IS_FAFR_API_FOR_MOBILE_ENABLED) {
                configurationsJson.put("ffr_mobile_enabled", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFAFRENABLED", "FAFR")));
            }
            configurationsJson.put("mandate_purchase_approval_comment", Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("MandatePurchaseApprovalComments", "ApprovalAction")));
            // When ChangeModule is disabled the key is always false; otherwise it reflects the
            // current user's change-module access.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                configurationsJson.put("is_change_module_accessible", AccessTheChange.getInstance().toAccessChangeModule());
            } else{
                configurationsJson.put("is_change_module_accessible", false);
            }
            apiForm.addOutput(apiForm.getEntity(), configurationsJson);
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.admin.api.operation.fetched"));

        } else {
            // performOperation matches GET_ALL case-insensitively. For example, "get_all" is still
            // fetched above, while any other name ends here with an error status.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.errormessage.invalid.operation"));
        }
        return null;
    }

    public String[] getDefaultFields() throws Exception {
        return new String[]{};
    }

    public Boolean isValidationNeeded() throws Exception {

        // This check is case-sensitive, so only the exact text "GET_ALL" turns validation off.
        if ("GET_ALL".equals(apiForm.getOperationName())) {
            return false;
        } else {
            return true;
        }

    }

}
