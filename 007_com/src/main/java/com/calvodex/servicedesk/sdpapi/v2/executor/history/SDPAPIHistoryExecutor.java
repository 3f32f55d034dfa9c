/*
 * Serves a parent entity's history list through the API. performOperation turns the first entity
 * input into a request wrapper and goes on only if one of four parent id attributes is set.
 * invokeServerLogic then runs commonExecute, which for the request-history submit action checks
 * role, per-request access and the MSP/SCP viewing rule before calling RequestHistoryUtils. The
 * results come back as wrapper attributes (list_info, StatusMessage, HistoryDetails) and are
 * copied onto apiForm, with the history array output under "history".
 * getClientToServerParamMappings and getSubmitAction key off the same four parent entity names.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.history;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIHistoryExecutor extends SDPAPIV2ModuleExecutor {

    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(SDPAPIHistoryExecutor.class.getName());
    private static com.calvodex.servicedesk.framework.util.MessageUtil messageUtil = com.calvodex.servicedesk.framework.util.MessageUtil.getInstance();

    public SDPAPIHistoryExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public java.util.Map getFieldTypeMap() throws Exception {
        java.util.Map attributeToType = new java.util.HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("by", "ReferEntity_User");
        attributeToType.put("time", "DateTime");
        attributeToType.put("projects", "Entity_Project");
        attributeToType.put("milestones", "Entity_Milestone");
        attributeToType.put("tasks", "Entity_Task");
        attributeToType.put("operation", "String");
        attributeToType.put("requests", "Entity_ALL_Request");
        attributeToType.put("color_settings", "Entity_Color_settings");
        attributeToType.put("global_personalization", "Entity_Global_Persoanlization");
        attributeToType.put("ziaconfigurations", "Entity_Zia_configurations");
        attributeToType.put("integration_key", "ReferEntity_Integration_key");

        return attributeToType;
    }

    public java.util.Map getClientToServerParamMappings() {
        // Maps each client-side parent entity name to the server-side id parameter name. These
        // four server names are exactly the attributes performOperation tests before it runs any
        // history logic.
        HashMap clientToServerParamMap = new HashMap();

        clientToServerParamMap.put("requests", "requestid");
        clientToServerParamMap.put("color_settings", "color_settingsid");
        clientToServerParamMap.put("global_personalization", "personalizeid");
        clientToServerParamMap.put("ziaconfigurations", "ziaid");

        return clientToServerParamMap;
    }

    public String[] getDefaultFields() {
        String[] defaultFields = {"id", "by", "time", "diff",
            "operation"};
        return defaultFields;
    }

    public String getSingularModuleName() throws Exception {
        return "history";
    }

    /**
     * Maps the parent entity to the submit action that lists its history.
     */
    @Override
    public String getSubmitAction() throws Exception {
        // The map is rebuilt on every call. A parent entity outside these four keys gets null; for
        // example "tasks", which has a field type above, has no route here.
        Map moduleHistoryRoutes = new HashMap();
        moduleHistoryRoutes.put("requests", "viewRequestHistory");
        moduleHistoryRoutes.put("color_settings", "viewColorSettingsHistory");
        moduleHistoryRoutes.put("global_personalization", "viewGlobalPersonalizationHistory");
        moduleHistoryRoutes.put("ziaconfigurations", "viewZiaConfigurationsHistory");
        return (String) moduleHistoryRoutes.get(apiForm.getParentEntity());
    }

    public String commonExecute(SDRequestWrapper request) throws Exception{
        // Only viewRequestHistory is acted on. Any other submit value skips both branches and
        // returns the empty string without adding a status or output.
        String submit = request.getParameter("submitaction");
        String returnTo = "";
        if("viewRequestHistory".equals(submit)) {
            // Conditions short-circuit left to right, so requestid is parsed only once it is known
            // to be non-null. A non-numeric id makes new Long throw NumberFormatException, which
            // propagates. Outside MSP/SCP mode the last clause is true at once. In that mode the
            // user must also pass checkUserCanViewRequestHistory.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && request.getParameter("requestid")!=null
                    && WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(request.getParameter("requestid")))
                    && (!ServiceDeskUtil.isMSPOrSCP() || com.adventnet.servicedesk.utils.WorkOrderUtil.getInstance().checkUserCanViewRequestHistory())){
                // The flag sits in the thread-local context only for the length of the history
                // call and is removed right after it returns.
                APIContext.getThreadLocal().put("isFromRequestForm", true);
                returnTo = com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils.getInstance().viewRequestHistory(request);
                APIContext.getThreadLocal().remove("isFromRequestForm");
            } else {
                // On a failed check the auth error becomes the operation status and returnTo stays
                // "".
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.header.autherror"));
            }
        }
        return returnTo;
    }

    public Object performOperation() throws SDPAPIException, Exception {
        
        // Only entity input at index 0 is read, even if the form carries more.
        SDRequestWrapper sdRequest = com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0),apiForm);

        if (sdRequest.getAttribute("requestid") != null || sdRequest.getAttribute("color_settingsid") != null
                || sdRequest.getAttribute("personalizeid") != null || sdRequest.getAttribute("ziaid") != null) {
            sdRequest.setAttribute("getAsJson", "true");
            invokeServerLogic(sdRequest);
        } else {
            // None of the four parent ids is present, so an error status is recorded and no
            // history output is added.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.api.history.assocentity.notfound"));
        }
        return null;
    }

    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception {
        commonExecute(sdRequest);
        // list_info is optional and is copied onto the form only when the history logic set it.
        if (sdRequest.getAttribute("list_info") != null) {
            apiForm.setListInfoJson((JSONObject) sdRequest.getAttribute("list_info"));
        }

        // Status and history are taken as-is from wrapper attributes; HistoryDetails is cast to
        // JSONArray before it becomes the "history" output.
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        JSONArray historyArr = (JSONArray) sdRequest.getAttribute("HistoryDetails");
        apiForm.addOutput("history", historyArr);
    }

}
