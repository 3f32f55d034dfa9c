/*
 * Serves the chat API module: performOperation builds a request wrapper from the first entity
 * input, then invokeServerLogic branches on the operation name (GET, GET_ALL, add, update) and
 * writes results and a status message into the shared apiForm instead of returning them.
 * getMandatoryInputFields and getFieldTypeMap declare which inputs each operation and sub-action
 * requires and how each input key is typed. Access depends on several checks: the global chat
 * flag, the user type from ServiceDeskUtil, admin status, and per-user permission checks in
 * ChatUtil. Paged reads ask for one row past the page, and that extra row sets has_more_rows.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.chat;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.ChatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own beyond the static helpers; every operation reads its inputs from, and
 * writes its outputs to, the apiForm held by the superclass.
 */
public class SDPAPIChatModelExecutor extends SDPAPIV2ModuleExecutor {
    private static java.util.logging.Logger logger = Logger.getLogger(SDPAPIChatModelExecutor.class.getName());
    /**
     * Singletons shared by all instances, used to build status messages and to reach chat data and
     * permission checks.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    private static ChatUtil chatUtil = ChatUtil.getInstance();

    public SDPAPIChatModelExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Always returns null; callers read the outcome from apiForm, where invokeServerLogic has
     * added outputs and an operation status.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        invokeServerLogic(apiForm, sdRequest);
        return null;
    }

    /**
     * An empty array, so no fields are declared as defaults for this module.
     */
    public String[] getDefaultFields() {
        String[] defaultFields = new String[0];
        return defaultFields;
    }

    /**
     * Chooses required keys by operation and sub-action. For add: create_request needs nothing, a
     * Requester needs message, and any other user type needs technician. For update: update_title
     * needs title, transfer needs technician, and new_message needs message and type. Any other
     * combination returns an empty list.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if ("add".equals(apiForm.getOperationName()))
        {
            String action = (String) apiForm.getSophisticatedOperation();
            // The user type is looked up before the create_request check, so it is fetched even
            // when that early return makes it unnecessary.
            String userType = ServiceDeskUtil.getInstance().getUserType(apiForm.getTechnicianID());
            if ("create_request".equals(action))
            {
                // create_request returns before the user type is considered, so requesters and
                // technicians alike need no fields for it.
                return  mandatoryFields;
            }
            else if ("Requester".equals(userType)){
                mandatoryFields.add("message");
            }
            else
            {
                mandatoryFields.add("technician");
            }
        }
        else if ("update".equals(apiForm.getOperationName())){

            String action = (String) apiForm.getSophisticatedOperation();
            if ("update_title".equals(action))
            {
                mandatoryFields.add("title");
                return  mandatoryFields;
            }
            else if("transfer".equals(action))
            {
                mandatoryFields.add("technician");
                return  mandatoryFields;
            }

            else if("new_message".equals(action))
            {
                mandatoryFields.add("message");
                mandatoryFields.add("type");
                return  mandatoryFields;
            }

        }
        return  mandatoryFields;
    }


    @Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
        // include is typed as an object; GET_ALL reads it as an array and takes only its first
        // element.
        attributeToType.put("include", SDPAPIFieldTypeConstants.OBJECT);

        attributeToType.put("technician", "ReferEntity_User");
        attributeToType.put("requester", "ReferEntity_User");
        attributeToType.put("message", "String");
        attributeToType.put("type", "String");

        attributeToType.put("public", "Boolean");
        attributeToType.put("group", "ReferEntity_SupportGroup");
        attributeToType.put("site", "ReferEntity_Site");
        attributeToType.put("request", "Entity_Request");
        attributeToType.put("title", "String");
        attributeToType.put("time_stamp", "DateTime");
        attributeToType.put("chatId", "String");

        return attributeToType;

    }

    /**
     * Returns an empty map, so no search fields are declared for chat.
     */
    public Map getAllowedSearchFields() throws Exception {
        Map map = new HashMap();
        return map;
    }

    @Override
    public String getSingularModuleName() throws Exception {
        return "chat";
    }


    /**
     * Every branch ends by adding an operation status to apiForm, except one case in update where
     * the action is null. GET and GET_ALL run whether or not chat is enabled globally. add and
     * update run only when chat is enabled; otherwise they fall into the final else, together with
     * any unrecognised operation name.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {

        logger.log(Level.INFO,"Inside SDPAPIChatModelExecutor ");

        logger.log(Level.INFO,"apiForm.getOperationName()"+apiForm.getOperationName());

        String operation_name = apiForm.getOperationName();
        // These casts assume the form stores the technician and entity IDs as Long. chatId is only
        // used by the GET and update branches.
        Long userId = (Long) apiForm.getTechnicianID();
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        Long chatId = (Long) apiForm.getEntityID();
        // GET reads either the messages or the notes of one chat, and the sophisticated operation
        // value picks which.
        if ("GET".equals(operation_name)) {

            // Returns early, so the permission and paging logic below never sees a chat id that
            // does not exist.
            if (!chatUtil.isChatExists(chatId)) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.not.exists"));
                return;
            }

            String action = apiForm.getSophisticatedOperation();

            boolean isTechChat = chatUtil.isTechChat(chatId);

            // An SD admin may read any chat that is not a technician chat. Anyone else, and an
            // admin reading a technician chat, must pass the per-user check made with the
            // new_message operation.
            if((HdServiceDeskUtil.getInstance().isSDAdmin() && !isTechChat) || chatUtil.checkIsUserPermitted(chatId, userId,"new_message")) {

                JSONObject listInfoJson = apiForm.getListInfoJson();
                // With no list info supplied, the request defaults to rows 1 to 25, sorted
                // descending.
                if (listInfoJson == null) {
                    listInfoJson = new JSONObject();
                    listInfoJson.put("start_index", 1);
                    listInfoJson.put("end_index", 25);
                    listInfoJson.put("sort_order","D");
                }

                // Defaults to false and is only set to true when the trimming step below finds the
                // extra row.
                listInfoJson.put("has_more_rows", false);
                int row_count = 0;

                // Page size is counted inclusive of both ends: start 1 and end 25 give 25 rows. If
                // either index is missing, row_count stays 0.
                if(listInfoJson.has("start_index") && listInfoJson.has("end_index")){
                    row_count = Integer.parseInt(listInfoJson.getString("end_index")) - Integer.parseInt(listInfoJson.getString("start_index")) + 1;
                }

                // One row beyond the page means more rows exist; it is dropped from the output.
                if ("notes".equals(action)) {
                    // The notes fetch gets the same list info, so it returns at most row_count + 1
                    // entries under the notes key.
                    JSONObject notesObj = chatUtil.getChatNotes(chatId.toString(), listInfoJson);

                    JSONArray notesArray = notesObj.getJSONArray("notes");
                    int notesArraySize = notesArray.length();

                    // For example, with row_count 25 and 26 notes returned, index 25 (the 26th
                    // note) is removed and has_more_rows becomes true. With 25 or fewer notes,
                    // nothing is removed.
                    if (notesArraySize == (row_count + 1)) {
                        notesArray.remove(row_count);
                        listInfoJson.put("has_more_rows", true);
                    }
                    JSONObject outputObj = new JSONObject();
                    outputObj.put("chats", notesObj);
                    outputObj.put("list_info", listInfoJson);
                    apiForm.addOutput(outputObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.notes.fetch.success"));
                } else {
                    // The message fetch also receives the user id and the form, unlike the notes
                    // fetch.
                    JSONObject chatObj = chatUtil.getChatObject(chatId.toString(), listInfoJson, userId,apiForm);

                    JSONArray mesgArray = chatObj.getJSONArray("messages");
                    int mesgArraySize = mesgArray.length();
                    // When a time_stamp is present in the list info, the message array is returned
                    // untrimmed and has_more_rows stays false.
                    if (!listInfoJson.has("time_stamp")) {
                        if (mesgArraySize == (row_count + 1)) {
                            mesgArray.remove(row_count);
                            listInfoJson.put("has_more_rows", true);
                        }
                    }
                    JSONObject outputObj = new JSONObject();
                    outputObj.put("chats", chatObj);

                    String chatStatus = chatUtil.getChatStatus(chatId);
                    // list_info is sent only for chats whose status is not Completed and only when
                    // no time_stamp was given; otherwise the output holds just the chat object.
                    if (!"Completed".equals(chatStatus)) {
                        if (!listInfoJson.has("time_stamp")) {
                            outputObj.put("list_info", listInfoJson);
                        }
                    }

                    apiForm.addOutput(outputObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
                }
            }
            else{
                // This is reached when the chat exists but the caller fails both the admin rule
                // and the per-user permission check.
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        } else if ("GET_ALL".equals(operation_name))
        {
            // GET_ALL reads the first entity input only, and only the first element of its include
            // array selects the listing type.
            JSONObject inputObj = apiForm.getEntityInputArray().getJSONObject(0);

            String include_type = null;
            if(inputObj.has("include")){
                // If include is absent, include_type stays null, and only the admin branch further
                // down handles that case.
                include_type = (String) inputObj.getJSONArray("include").getString(0);
            }

            if ("active_chats".equals(include_type))
            {
                if (chatUtil.getIsSDPChatEnabled())
                {
                    JSONObject chatSummaryObj = new JSONObject();
                    // Each include branch clears the form's list info, whether it succeeds or
                    // fails, because these listings are returned without paging.
                    apiForm.setListInfoJson(null);
                    // Uses the same active-chats call as my_chats, but with the boolean set to
                    // false instead of true.
                    JSONArray chatArray = chatUtil.getUserActiveChats(userId, false,apiForm);
                    chatSummaryObj.put("chats", chatArray);
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.active.chats.fetch.success"));
                }
                else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message")); //Chat is disabled for the SDP.
                }
            }

            else if ("support_groups".equals(include_type))
            {
                if(chatUtil.getIsSDPChatEnabled()) {
                    if ("Requester".equals(userType)) {
                        JSONObject chatSummaryObj = new JSONObject();
                        boolean is_chat_enabled_for_user = chatUtil.isChatEnabled(userId, userType);
                        if (is_chat_enabled_for_user) {
                            apiForm.setListInfoJson(null);
                            JSONArray chatArray = chatUtil.getUserSupportGroups(userId);
                            chatSummaryObj.put("chats", chatArray);
                            apiForm.addOutput(chatSummaryObj);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.groups.fetch.success"));
                        }
                        else{
                            apiForm.setListInfoJson(null);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message")); // disabled for the user
                        }
                    }
                    else{
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                    }
                }
                else{
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message")); //Chat is disabled for the SDP.
                }
            }

            else if ("online_techs".equals(include_type))
            {
                if(chatUtil.getIsSDPChatEnabled()) {
                    if ("Technician".equals(userType)) {
                        boolean is_chat_enabled_for_user = chatUtil.isChatEnabledForTheUser(userId);
                        if (is_chat_enabled_for_user) {
                            JSONObject techObj = new JSONObject();
                            apiForm.setListInfoJson(null);
                            JSONArray techArray = null;
                            if(ServiceDeskUtil.getInstance().isMSPLicense()){
                                if(inputObj.has("chatId")){
                                    String chatID = (String) inputObj.getString("chatId");
                                    techArray = chatUtil.getLoggedInSiteTechnicians(chatID,userId);
                                }
                                else{
                                    techArray = new JSONArray();
                                }
                            }
                            else{
                                techArray = chatUtil.getLoggedInTechinicans(userId);
                            }
                            techObj.put("chats", techArray);
                            apiForm.addOutput(techObj);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.loggedin.techs.message"));
                        }
                        else{
                            apiForm.setListInfoJson(null);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message")); // disabled for the user
                        }
                    }
                    else{
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                    }
                }
                else{
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message")); //Chat is disabled for the SDP.
                }
            }

            else if ("memory_chats".equals(include_type))
            {
                if(chatUtil.getIsSDPChatEnabled()) {

                    boolean is_chat_enabled_for_user = chatUtil.isChatEnabled(userId, userType);
                    if (is_chat_enabled_for_user) {
                            JSONObject chatSummaryObj = new JSONObject();
                            apiForm.setListInfoJson(null);
                            JSONArray chatArray = chatUtil.getUserMemoryChats(userId);
                            chatSummaryObj.put("chats", chatArray);
                            apiForm.addOutput(chatSummaryObj);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.active.chats.fetch.success"));
                    } else {
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message")); // disabled for the user
                    }
                }
                else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message")); //Chat is disabled for the SDP.
                }
            }

            else if ("get_cache_chats".equals(include_type))
            {
                if(HdServiceDeskUtil.getInstance().isSDAdmin()) {
                    JSONObject chatSummaryObj = new JSONObject();
                    apiForm.setListInfoJson(null);
                    JSONArray chatArray = chatUtil.getCacheChats();
                    chatSummaryObj.put("chats", chatArray);
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.active.chats.fetch.success"));
                }
                else{
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                }
            }

            else if ("my_recent_chats".equals(include_type))
            {
                if ("Technician".equals(userType)) {
                    JSONObject chatSummaryObj = new JSONObject();
                    apiForm.setListInfoJson(null);
                    JSONArray chatArray = chatUtil.getUserRecentChats(userId);
                    chatSummaryObj.put("chats", chatArray);
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.active.chats.fetch.success"));
                }
                else{
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            }

            else if ("my_chats".equals(include_type))
            {
                if(chatUtil.getIsSDPChatEnabled()) {
                    boolean is_chat_enabled_for_user = chatUtil.isChatEnabled(userId, userType);
                    if (is_chat_enabled_for_user) {
                        JSONObject chatSummaryObj = new JSONObject();
                        apiForm.setListInfoJson(null);
                        JSONArray chatArray = chatUtil.getUserActiveChats(userId, true,apiForm);
                        chatSummaryObj.put("chats", chatArray);
                        apiForm.addOutput(chatSummaryObj);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.my.chats.fetch.success"));
                    }
                    else{
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message")); // disabled for the user
                    }
                }
                else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message")); //Chat is disabled for the SDP.
                }
            }

            else  if (HdServiceDeskUtil.getInstance().isSDAdmin() && !"active_chats".equals(include_type) && !"online_techs".equals(include_type) && !"support_groups".equals(include_type) && !"memory_chats".equals(include_type) && !"my_chats".equals(include_type) && !"get_cache_chats".equals(include_type) && !"my_recent_chats".equals(include_type)) {
                if("summary".equals(include_type)){

                    JSONObject chatSummaryObj = chatUtil.getChatSummaryObj();
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.summary.get.success"));
                }
                else if (include_type == null) {
                    // The list info supplied by the caller is used as is here; no default object
                    // is created, unlike GET.
                    JSONObject listInfoJson = apiForm.getListInfoJson();

                    int end_index = 25;
                    int start_index = 1;
                    int row_count = 0;

                    if(listInfoJson.has("start_index")){
                        start_index = Integer.parseInt(listInfoJson.getString("start_index"));
                    }
                    // end_index cannot go below 25. Start 1 and end 10 are raised to end 25,
                    // giving row_count 25; start 26 and end 50 stay as given, also giving
                    // row_count 25.
                    if(listInfoJson.has("end_index")){
                        end_index = Integer.parseInt(listInfoJson.getString("end_index"));
                        if(end_index < 25)
                        {
                            listInfoJson.put("end_index","25");
                            end_index = 25;
                        }
                    }

                    row_count = end_index - start_index + 1;
                    // row_count and page_number are removed before the list info goes to
                    // getTypeChat and back into the response, so only the index keys and
                    // has_more_rows remain for paging.
                    listInfoJson.remove("row_count");
                    listInfoJson.remove("page_number");
                    listInfoJson.put("has_more_rows", false);

                    JSONObject chatSummaryObj = new JSONObject();
                    JSONArray chatArray = chatUtil.getTypeChat(listInfoJson);
                    int chatArraysize = chatArray.length();
                    // Same extra-row rule as GET: 26 chats returned for a row_count of 25 means
                    // the 26th is dropped and has_more_rows becomes true.
                    if (chatArraysize == (row_count + 1)){
                        chatArray.remove(row_count);
                        listInfoJson.put("has_more_rows", true);
                    }
                    // Unlike the other GET_ALL branches, this branch keeps the updated list info
                    // on the form so paging details go back with the chats.
                    apiForm.setListInfoJson(listInfoJson);
                    chatSummaryObj.put("chats", chatArray);
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
                }
            }
            else {
                apiForm.setListInfoJson(null);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }


        } else if ("add".equals(operation_name) && chatUtil.getIsSDPChatEnabled()) {
            // Requesters start a chat through a separate helper that also receives the HTTP
            // session id. Technicians go through startTechChat, and any other user type gets the
            // authorisation error.
            if ("Requester".equals(userType)) {
                JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
                HttpSession session = apiForm.getHttpWrapper().getSession();
                String sessionId = session.getId();
                JSONObject chatObj = chatUtil.startRequesterChat(userId, inputData, sessionId);
                // Output is added only when the helper returns output_obj, but the status is
                // always built from the result and operationMesg keys of the helper's reply.
                if (chatObj.has("output_obj")) {
                    apiForm.addOutput(chatObj.getJSONObject("output_obj"));
                }
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm(chatObj.getString("result"), (String) chatObj.getString("operationMesg")));
            } else if ("Technician".equals(userType)) {

                JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
                JSONObject operationObj = chatUtil.startTechChat(inputData, userId,apiForm);
                // The technician helper reports its outcome through result and operation_message,
                // a different message key from the requester path.
                String result = operationObj.getString("result");

                if("success".equals(result)) {
                    operationObj.getString("id");
                    // On success the server's current time in milliseconds is added to the
                    // returned chat object before it is wrapped under the chat key.
                    operationObj.put("server_time", new Long(System.currentTimeMillis()));
                    JSONObject output = new JSONObject();
                    output.put("chat", operationObj);
                    apiForm.addOutput(output);
                }
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm(operationObj.getString("result"), operationObj.getString("operation_message")));
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        }
        else if ("update".equals(operation_name) && chatUtil.getIsSDPChatEnabled())
        {
            // The sophisticated operation names the update action. That same value is both checked
            // against the user's permissions and passed to performChatOperation.
            String action = (String) apiForm.getSophisticatedOperation();
            boolean is_chat_enabled_for_user = chatUtil.isChatOperationEnabled(userId, userType, action);
            if (is_chat_enabled_for_user)
            {
                // Checked only after the per-user permission, so a user without permission gets
                // the disabled message even when the chat does not exist.
                if (!chatUtil.isChatExists(chatId))
                {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.not.exists"));
                    return;
                }
                else
                {
                    JSONObject inputObj = apiForm.getEntityInputArray().getJSONObject(0);
                    // With a null action no operation runs and no output or status is added.
                    if (action != null)
                    {
                        JSONObject operationObj = chatUtil.performChatOperation(action, inputObj, userId, chatId,apiForm);
                        String result = operationObj.getString("result");

                        if("success".equals(result)) {
                            JSONObject timeObj = new JSONObject();
                            Long server_time = null;
                            // Prefers the time reported by the operation and falls back to the
                            // current system time, so the response always carries a server time.
                            if(operationObj.has("server_current_time")){
                                server_time = operationObj.getLong("server_current_time");
                            }
                            else{
                                server_time = new Long(System.currentTimeMillis());
                            }
                            timeObj.put("value", server_time);
                            // The same instant is returned as the raw value, a display string, and
                            // a formatted value, each rendered for the calling user.
                            timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, server_time, "-"));
                            timeObj.put("formatted_value", ServiceDeskUtil.getInstance().getFormattedTimeValue(userId, server_time));
                            JSONObject chat_json = new JSONObject().put("id", chatId.toString()).put("server_time", timeObj);
                            // request_id is added only when the operation result contains one.
                            if(operationObj.has("request_id")){
                                chat_json.put("request_id", operationObj.getLong("request_id"));
                            }
                            JSONObject output = new JSONObject();
                            output.put("chat", chat_json);
                            apiForm.addOutput(output);
                        }
                        // The status is added even when result is not success; the chat output
                        // above is only added on success.
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm(operationObj.getString("result"), (String) operationObj.getString("operation_message")));
                    }
                }
            }
            else
            {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message")); // disabled for the user
            }
        }
        else
        {
            // This branch covers add and update while chat is disabled, and any other operation
            // name. It also turns off list info for the response.
            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message")); //Chat is disabled for the SDP.
            apiForm.setListInfoRequired(false);
        }
    }
}
