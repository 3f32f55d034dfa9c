/*
 * Handles v2 API reads and writes of chat settings. performOperation wraps the first input in a
 * request and calls invokeServerLogic, which branches on the operation name. For "add" it saves
 * the input array through ChatUtil, and for "GET_ALL" it fetches the current settings object. Both
 * branches require an SD admin; anyone else gets an auth error status and no output. Output and
 * statuses are placed on apiForm, and performOperation returns null.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.chat;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIChatSettingsModelExecutor extends SDPAPIV2ModuleExecutor {

    /**
     * Logger and utility singletons are held in static fields and shared by every instance of this
     * executor.
     */
    private static Logger logger = Logger.getLogger(SDPAPIChatSettingsModelExecutor.class.getName());
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static ChatUtil chatUtil = ChatUtil.getInstance();

    public SDPAPIChatSettingsModelExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        invokeServerLogic(apiForm, sdRequest);
        return null;
    }

    public String[] getDefaultFields() {
        // No fields are returned by default for chat settings.
        String[] defaultFields = new String[]{};
        return defaultFields;
    }

    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        // For "add" with an entity id, the per-user notification fields are mandatory; without
        // one, the global settings fields are. Every other operation has no mandatory fields.
        if("add".equals(apiForm.getOperationName())) {
            Long entityId = apiForm.getEntityID();
            if(entityId != null){
                mandatoryFields.add("direction");
                mandatoryFields.add("sound_notif");
                mandatoryFields.add("desktop_notif");
            } else {
                mandatoryFields.add("is_enabled");
                mandatoryFields.add("wait_time");
                mandatoryFields.add("transfer_message");
                mandatoryFields.add("missed_message");
                mandatoryFields.add("welcome_message");
                mandatoryFields.add("include_exclude_criteria");
            }
        }
        return mandatoryFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        // wait_time is the only Integer, the two notification flags are Boolean, the
        // exclude_include lists are String_Array, and chat_req_template refers to a request
        // template entity.
        Map attributeToType = new HashMap();
        attributeToType.put("welcome_message", "String");
        attributeToType.put("is_enabled", "String");
        attributeToType.put("exclude_include_sites", "String_Array");
        attributeToType.put("wait_time", "Integer");
        attributeToType.put("auto_req_creation", "String");
        attributeToType.put("chat_req_template", "ReferEntity_Request_Template");
        attributeToType.put("transfer_message", "String");
        attributeToType.put("missed_message", "String");
        attributeToType.put("exclude_include_technicians", "String_Array");
        attributeToType.put("exclude_include_groups", "String_Array");
        attributeToType.put("is_ext_chat_enabled", "String");
        attributeToType.put("include_exclude_criteria", "String");
        attributeToType.put("direction", "String");
        attributeToType.put("sound_notif", "Boolean");
        attributeToType.put("desktop_notif", "Boolean");
        attributeToType.put("is_requester_chat_enabled", "String");
        attributeToType.put("allow_new_req_chat", "String");
        attributeToType.put("mandate_support_group", "String");
        attributeToType.put("auto_tech_assign", "String");
        attributeToType.put("is_tech_chat_enabled", "String");
        attributeToType.put("is_collaborators_chat_enabled", "String");
        attributeToType.put("exclude_include_user_groups", "String_Array");

        return attributeToType;
    }

    /**
     * Returns true whatever the operation, telling the base executor to skip its module ID check
     * for these settings.
     */
    @Override
    public boolean skipModuleIDCheck() throws Exception {
        return true;
    }
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception{
        logger.log(Level.INFO,"Inside SDPAPIChatSettingsModelExecutor ");
        List paramsList = new LinkedList();
        // The "chat.settings" label comes from a bundle built for the calling technician and is
        // the single message parameter for both success statuses.
        SDResourceBundle bnd = new SDResourceBundle(apiForm.getTechnicianID());
        paramsList.add(bnd.getString("chat.settings"));
        String operation_name = apiForm.getOperationName();
        // Operations other than "add" and "GET_ALL" fall through both checks and record no output
        // or status.
        if("add".equals(operation_name)){
            if(HdServiceDeskUtil.getInstance().isSDAdmin()){
                JSONArray inputData = apiForm.getEntityInputArray();
                // Unlike performOperation, which reads only entry 0, the whole input array is
                // passed to addChatSettings together with the technician id.
                JSONObject chatSettingsObj = chatUtil.addChatSettings(inputData,apiForm.getTechnicianID());
                apiForm.addOutput(chatSettingsObj);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        }
        if("GET_ALL".equals(operation_name)){
            if(HdServiceDeskUtil.getInstance().isSDAdmin()){
                JSONObject chatSettingObj = chatUtil.getChatSettingsObj();
                // List info is turned off in both branches, since the response is a single
                // settings object rather than a list.
                apiForm.setListInfoRequired(false);
                apiForm.addOutput(chatSettingObj);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            } else {
                apiForm.setListInfoRequired(false);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        }
    }
}
