/*
 * Serves change history for color settings, global personalization or zia configurations. The
 * parent entity name picks the server-side action returned by getSubmitAction, and
 * getClientToServerParamMappings gives the id attribute the request wrapper must carry.
 * performOperation builds a request wrapper from the first entity input, rejects it when none of
 * those id attributes is present, and passes it to invokeServerLogic. invokeServerLogic copies
 * list info, the status message and the HistoryDetails array from the wrapper's attributes into
 * the form.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.history;

import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIHistoryExecutor extends SDPAPIV2ModuleExecutor {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIHistoryExecutor.class.getName());

    private static MessageUtil messageUtil = MessageUtil.getInstance();

    public SDPAPIHistoryExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        // Maps each output attribute to its type tag; projects, milestones, tasks and
        // integration_key appear here but have no route or parameter mapping in this class.
        Map attributeToType = new HashMap();
        attributeToType.put("id", "Integer");
        attributeToType.put("by", "ReferEntity_User");
        attributeToType.put("time", "DateTime");
        attributeToType.put("projects", "Entity_Project");
        attributeToType.put("milestones", "Entity_Milestone");
        attributeToType.put("tasks", "Entity_Task");
        attributeToType.put("operation", "String");
        attributeToType.put("color_settings","Entity_Color_settings");
        attributeToType.put("global_personalization","Entity_Global_Persoanlization");
        attributeToType.put("ziaconfigurations","Entity_Zia_configurations");
        attributeToType.put("integration_key","ReferEntity_Integration_key");
        return attributeToType;
    }

    @Override
    public Map getClientToServerParamMappings() {
        // Client parameter names are renamed to the server-side attribute names that
        // performOperation checks, so a color_settings id arrives as color_settingsid.
        HashMap clientToServerParamMap = new HashMap();
        clientToServerParamMap.put("color_settings","color_settingsid");
        clientToServerParamMap.put("global_personalization","personalizeid");
        clientToServerParamMap.put("ziaconfigurations","ziaid");
        return clientToServerParamMap;
    }

    @Override
    public String[] getDefaultFields() {
        // diff is a default field even though the type map gives it no type.
        String[] defaultFields = {"id", "by", "time", "diff", "operation"};
        return defaultFields;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "history";
    }

    @Override
    public String getSubmitAction() throws Exception {
        Map moduleHistoryRoutes = new HashMap(); //routing to serverside api handler
        moduleHistoryRoutes.put("color_settings","viewColorSettingsHistory");
        moduleHistoryRoutes.put("global_personalization","viewGlobalPersonalizationHistory");
        moduleHistoryRoutes.put("ziaconfigurations","viewZiaConfigurationsHistory");
        // For any parent entity other than these three keys, HashMap.get finds no entry and null
        // is returned.
        return (String) moduleHistoryRoutes.get(apiForm.getParentEntity());
    }

    @Override
    public String commonExecute(SDRequestWrapper request) throws Exception {
        request.getParameter("submitaction");
        String returnTo="";
        return returnTo;
    }

    @Override
    public Object performOperation() throws SDPAPIException, Exception {

        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        if(sdRequest.getAttribute("color_settingsid")==null && sdRequest.getAttribute("personalizeid")==null && sdRequest.getAttribute("ziaid")==null){
            apiForm.addOperationStatus("0",messageUtil.constructMSGForm("error","sdp.api.history.assocentity.notfound"));
            return null;
        }
        // The result is asked for as JSON because invokeServerLogic casts list_info to JSONObject
        // and HistoryDetails to JSONArray.
        sdRequest.setAttribute("getAsJson","true");
        invokeServerLogic(sdRequest);
        return null;
    }

    private void invokeServerLogic(SDRequestWrapper sdRequest) throws Exception{
        this.commonExecute(sdRequest);
        // list_info is optional, and the form's list info is left unchanged when the server logic
        // sets none.
        if (sdRequest.getAttribute("list_info") != null) {
            apiForm.setListInfoJson((JSONObject) sdRequest.getAttribute("list_info"));
        }
        apiForm.addOperationStatus("0", sdRequest.getAttribute("StatusMessage"));
        // The cast expects HistoryDetails to be a JSONArray or null, and a null value is still
        // added as the history output.
        JSONArray historyArr = (JSONArray) sdRequest.getAttribute("HistoryDetails");
        apiForm.addOutput("history",historyArr);
    }
}
