/*
 * Serves the chat module of the v2 API. performOperation turns the first entity input into a
 * request wrapper and hands control to invokeServerLogic, which branches first on the operation
 * name (GET, GET_ALL, add, update) and then on a sub-action or include type. Each branch checks
 * chat settings and the caller's user type or permissions through ChatUtil and ServiceDeskUtil,
 * calls a ChatUtil helper, wraps its JSON under a key such as chats or chat, and records the
 * outcome on the shared SDPAPIForm with addOutput and addOperationStatus. The remaining overrides
 * report the required input fields per operation, the attribute types, empty default and search
 * fields, and the singular name chat.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.chat;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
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
 * Executor for chat API calls. All state it works on lives in the inherited apiForm and in the
 * static helper singletons. Results are never returned; they are written onto the form.
 */
public class SDPAPIChatModelExecutor extends SDPAPIV2ModuleExecutor {

    /**
     * Shared by all instances. It logs the operation name of every call at INFO level.
     */
    private static Logger logger = Logger.getLogger(SDPAPIChatModelExecutor.class.getName());
    /**
     * Singleton that builds the status message forms passed to addOperationStatus. Each form pairs
     * a result such as success or error with a message key.
     */
    private static MessageUtil messageUtil = MessageUtil.getInstance();
    /**
     * Singleton that every chat query and mutation below goes through. It also answers whether
     * chat is enabled at all.
     */
    private static ChatUtil chatUtil = ChatUtil.getInstance();

    /**
     * Keeps the form in the base class. Every later method reads the operation name, input and
     * list info from that form.
     */
    public SDPAPIChatModelExecutor(SDPAPIForm apiForm){
        super(apiForm);
    }

    /**
     * Builds a request wrapper from the entity input at index 0 and runs the dispatch in
     * invokeServerLogic. The null return is expected: callers get output and status through the
     * apiForm, which invokeServerLogic fills.
     */
    @Override
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper sdRequest = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(this.apiForm.getEntityInputMap(0), this.apiForm);
        this.invokeServerLogic(this.apiForm, sdRequest);
        return null;
    }
      /**
       * No fields are selected by default, so an empty array is returned rather than null.
       */
      @Override
    public String[] getDefaultFields() {
        String[] defaultFields = new String[0];
        return defaultFields;
    }  
     /**
      * Chooses the required input fields from the operation name and the sub-action. For add, a
      * create_request action needs nothing, and a requester needs message. A technician's
      * requirement follows the first of these keys present in the input: technician, group,
      * project, request, chat. For update, update_title needs title, transfer needs technician,
      * and new_message needs message and type. Every other combination yields an empty list.
      */
     @Override
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        if("add".equals(this.apiForm.getOperationName())) {
            String action = this.apiForm.getSophisticatedOperation();
            // The user type is looked up for the calling technician ID. Only the exact value
            // Requester changes the outcome below.
            String userType = ServiceDeskUtil.getInstance().getUserType(this.apiForm.getTechnicianID());
            if("create_request".equals(action)){
            return mandatoryFields;
            } else if("Requester".equals(userType)){
                mandatoryFields.add("message");
            } else {
                // Only the first input object is inspected. The keys are tested in a fixed order,
                // so input that holds both technician and group requires only technician.
                JSONObject inputData = this.apiForm.getEntityInputArray().getJSONObject(0);
                if(inputData.has("technician")){
                    mandatoryFields.add("technician");
            } else if (inputData.has("group")) {
                    mandatoryFields.add("group");
            } else if (inputData.has("project")) {
                    mandatoryFields.add("project");
            } else if (inputData.has("request")) {
                    // A request with neither title nor technician_list adds nothing. Such input
                    // starts a requester chat from a request rather than a collaborators chat.
                    if(inputData.has("technician_list") || inputData.has("title")){  // a collaborators chat needs both the title and the technician list
                        mandatoryFields.add("title");
                        mandatoryFields.add("technician_list");
                    }
                } else if (inputData.has("chat")) {
                    mandatoryFields.add("chat");
                }
            }
        return mandatoryFields;
        } else if("update".equals(this.apiForm.getOperationName())) {
            String action = this.apiForm.getSophisticatedOperation();
            // The update sub-actions are matched exactly. Any other action, including null, falls
            // through to the empty list returned at the end.
            if("update_title".equals(action)) {
                mandatoryFields.add("title");
                return mandatoryFields;   
            } else if("transfer".equals(action)) {
                mandatoryFields.add("technician");
                return mandatoryFields;
            } else if ("new_message".equals(action)) {
                mandatoryFields.add("message");
                mandatoryFields.add("type");
                return mandatoryFields;
            }
        }
       return mandatoryFields;
    }

	/**
	 * Maps each accepted input attribute to a type name. Reference types use the ReferEntity_
	 * prefix, nested entities use Entity_, and include and technician_list take the OBJECT
	 * constant.
	 */
	@Override
    public Map getFieldTypeMap() throws Exception {
        Map attributeToType = new HashMap();
		
		 attributeToType.put("include", SDPAPIFieldTypeConstants.OBJECT);
		 attributeToType.put("technician","ReferEntity_Technician");
         attributeToType.put("requester","ReferEntity_User");
		 attributeToType.put("message","String");
         attributeToType.put("type","String");
         attributeToType.put("public","Boolean");
         attributeToType.put("group","ReferEntity_SupportGroup");
         attributeToType.put("site","ReferEntity_Site");
         attributeToType.put("request","Entity_Request");
         attributeToType.put("title","String");
         attributeToType.put("time_stamp","DateTime");
         // The keys are case-sensitive. chatId is declared as a String, while chatid below is
         // declared as an Integer, and the add branch reads chatid.
         attributeToType.put("chatId","String");
         attributeToType.put("chat_req_template","ReferEntity_Request_Template");
         attributeToType.put("project","Entity_Project");
         attributeToType.put("chatid","Integer");
         attributeToType.put("chat_message_time","Integer");
         attributeToType.put("technician_list", SDPAPIFieldTypeConstants.OBJECT);
         // title is put a second time with the same value. The map keeps only one entry for it, so
         // the result does not change.
         attributeToType.put("title","String");
        return attributeToType;
    }
	/**
	 * No search fields are allowed, so the returned map is always empty.
	 */
	@Override
    public Map getAllowedSearchFields() throws Exception {
		Map map = new HashMap();
		return map;				
	}
	/**
	 * The singular module name is the literal chat.
	 */
	@Override
    public String getSingularModuleName() throws Exception {
        return "chat";
    }

    /**
     * Runs the whole chat API. The operation name is compared case-sensitively against GET,
     * GET_ALL, add and update; any other name leaves the form untouched. Each branch ends by
     * setting exactly one operation status, or it returns early through sendErrorMessage or a
     * direct error status.
     */
    private void invokeServerLogic(SDPAPIForm apiForm, SDRequestWrapper sdRequest) throws Exception {
        logger.log(Level.INFO,"Inside SDPAPIChatModelExecutor ");
        logger.log(Level.INFO,"apiForm.getOperationName()" + apiForm.getOperationName());
        String operation_name = apiForm.getOperationName(); 
        // The global chat switch is checked up front only for add and update. GET and GET_ALL
        // check it per branch, because some reads, such as a chat's messages, run without it.
        if((("add".equals(operation_name) || "update".equals(operation_name)) && !chatUtil.getIsSDPChatEnabled())){
            this.sendErrorMessage(apiForm, "api.chat.disabled.message");
            return;
        }
        Long userId = apiForm.getTechnicianID();
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        // The entity ID in the URL is the chat ID for GET and update. For GET_ALL and add it may
        // be absent, and it is used only inside the GET and update branches.
        Long chatId = apiForm.getEntityID();
        // Both stay null unless a technician starts a collaborators chat. In that case they carry
        // the chosen technicians and the chat title into startEntityChat.
        JSONArray selectiveTechs = null;
        String reqChatTitle = null;
        if ("GET".equals(operation_name)) { // get the particular chat messages or notes 
            // Any GET on a chat that does not exist stops here with an error status, before any
            // permission check.
            if (!chatUtil.isChatExists(chatId)) {
                this.sendErrorMessage(apiForm, "api.chat.not.exists");
                return;
            }
            String action = apiForm.getSophisticatedOperation();
            String chat_entity_str = chatUtil.getChatEntityType(chatId);
            // Access is granted when an admin views a requester_chat. Otherwise the user must pass
            // the permission check for the new_message operation on that chat. This one check
            // guards every GET sub-action below.
            boolean is_user_has_access = (HdServiceDeskUtil.getInstance().isSDAdmin() && "requester_chat".equals(chat_entity_str)) || chatUtil.checkIsUserPermitted(chatId, userId,
                "new_message");
            if (!is_user_has_access) {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                return;
            }
            JSONObject listInfoJson = apiForm.getListInfoJson();
            // With no list info in the request, a default page is used: rows 1 to 25 in descending
            // sort order.
            if(listInfoJson == null){
                listInfoJson = new JSONObject();
                listInfoJson.put("start_index", 1);
                listInfoJson.put("end_index", 25);
                listInfoJson.put("sort_order", "D");
            }
            // has_more_rows starts false and becomes true only when a helper returns one row
            // beyond the requested page.
            listInfoJson.put("has_more_rows", false);
            int row_count = 0;
            // row_count is the inclusive page size, for example start 1 and end 25 give 25 - 1 + 1
            // = 25. If either index is missing, it stays 0.
            if(listInfoJson.has("start_index") && listInfoJson.has("end_index")){
                row_count = (listInfoJson.getInt("end_index") - listInfoJson.getInt("start_index")) + 1;
            }          
            if("notes".equals(action)) {
                JSONObject notesObj = chatUtil.getChatNotes(chatId.toString(), listInfoJson);
                JSONArray notesArray = notesObj.getJSONArray("notes");
                int notesArraySize = notesArray.length();
                // Trims the look-ahead row. If 26 notes come back for a 25-row page, index 25 is
                // removed and has_more_rows becomes true. Any other length leaves the array as it
                // is.
                if (notesArraySize == row_count + 1) {
                    notesArray.remove(row_count);
                    listInfoJson.put("has_more_rows", true);
                }
                JSONObject outputObj = new JSONObject();
                outputObj.put("chats", notesObj);
                outputObj.put("list_info", listInfoJson);
                apiForm.addOutput(outputObj);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.notes.fetch.success"));
            } else if ("get_templates".equals(action)) {
                // The templates are fetched for this chat and user, and the reply reuses the
                // generic fetched message with a request-templates parameter.
                JSONObject templatesObj = chatUtil.getRequestTemplates(chatId, userId, apiForm);
                JSONObject outputObj = new JSONObject();
                outputObj.put("chats", templatesObj);
                apiForm.addOutput(outputObj);
                List paramList = new ArrayList();
                paramList.add("common.request.templates");
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "api.fetched.success", paramList));
            } else if ("check_create_req_role_exists".equals(action)) {
                // Reports whether the user holds the CreateRequests role in the portal tied to
                // this chat. The answer goes back as a boolean, even when it is false.
                boolean is_role_exists = chatUtil.checkRoleExistsForUserInPortal(chatId, userId, "CreateRequests");
                JSONObject outputObj = new JSONObject();
                JSONObject roleObj = new JSONObject();
                roleObj.put("is_role_exists", is_role_exists);    
                outputObj.put("chats", roleObj);
                apiForm.addOutput(outputObj);
                List paramList = new ArrayList();
                paramList.add("sdp.admin.role");
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "api.fetched.success", paramList));
            } else if ("members".equals(action)) {
                // Lists the chat's members under group_users. The helper name says the list splits
                // them into online and offline users.
                JSONArray chatUsersArray = chatUtil.getChatEntityOnlineOffLineUsers(chatId);
                JSONObject usersObj = new JSONObject();
                usersObj.put("group_users", chatUsersArray);
                JSONObject outputObj = new JSONObject();
                outputObj.put("chats", usersObj);
                apiForm.addOutput(outputObj);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
            } else if ("get_members_toadd".equals(action)) {
                // Adding members is refused for requester chats, with an authorization error
                // instead of a list.
                if (!"requester_chat".equals(chat_entity_str)) {
                    JSONArray chatUsersArray = chatUtil.getMembersToAdd(chatId);
                    JSONObject usersObj = new JSONObject();
                    usersObj.put("users", chatUsersArray);
                    JSONObject outputObj = new JSONObject();
                    outputObj.put("chats", usersObj);
                    apiForm.addOutput(outputObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            } else if ("get_techs_totransfer".equals(action)) {
                // Transfer targets exist only for requester chats. The nested checks need chat to
                // be enabled, the caller to be a Technician, and requester chat to be enabled for
                // that technician. Each failure clears the list info and reports its own error
                // message.
                if ("requester_chat".equals(chat_entity_str)) {
                    if (chatUtil.getIsSDPChatEnabled()) {
                        if("Technician".equals(userType)) {
                            boolean is_chat_enabled_for_user = chatUtil.isRequeterChatEnabledForTech(userId);
                            if (is_chat_enabled_for_user) {
                                JSONArray techArray = null;
                                // Under an MSP license the candidate technicians are scoped by the
                                // chat ID. Otherwise the list covers every logged-in technician
                                // visible to the user.
                                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                                    techArray = chatUtil.getLoggedInTechinicans(userId, chatId);
                                } else {
                                    techArray = chatUtil.getLoggedInTechinicans(userId);
                                }
                                JSONObject usersObj = new JSONObject();
                                // When no technician is found, users is omitted, so the client
                                // receives an empty chats object rather than an empty array.
                                if (techArray.length() > 0) {
                                    usersObj.put("users", techArray);
                                }
                                JSONObject outputObj = new JSONObject();
                                outputObj.put("chats", usersObj);
                                apiForm.addOutput(outputObj);
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.loggedin.techs.message"));
                            } else {
                                apiForm.setListInfoJson(null);
                                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message"));
                            }
                        } else {
                            apiForm.setListInfoJson(null);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                        }
                    } else {
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                    }
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            } else if ("transcript".equals(action)) {
                String chat_status = chatUtil.getChatStatus(chatId);
                // A transcript is served only for a chat whose status is Completed or Dropped. The
                // user must also be permitted for create_request on it.
                boolean is_completed_or_dropped_chat = "Completed".equals(chat_status) || "Dropped".equals(chat_status);
                if (is_completed_or_dropped_chat && chatUtil.checkIsUserPermitted(chatId, userId, "create_request")) {
                    JSONObject chatObj = chatUtil.getTranscriptObj(action, userId, chatId, apiForm);
                    JSONObject outputObj = new JSONObject();
                    outputObj.put("chats", chatObj);
                    apiForm.addOutput(outputObj);    
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
                } else {
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                }
            } else {
                // The default GET action returns the chat's messages for the page given in
                // listInfoJson.
                JSONObject chatObj = chatUtil.getChatObject(chatId.toString(), listInfoJson, userId, apiForm);
                JSONArray mesgArray = chatObj.getJSONArray("messages");
                int mesgArraySize = mesgArray.length();
                // A time_stamp in the list info turns off look-ahead trimming. Such a fetch is not
                // treated as a page, so has_more_rows stays false.
                if(!listInfoJson.has("time_stamp") && mesgArraySize == row_count + 1) {
                    mesgArray.remove(row_count);
                    listInfoJson.put("has_more_rows", true);
                }
                JSONObject outputObj = new JSONObject();
                outputObj.put("chats", chatObj);
                String chatStatus = chatUtil.getChatStatus(chatId);
                boolean isCompletedChat = "Completed".equals(chatStatus);
                // list_info is returned only for a chat that is not Completed and for paged
                // fetches without time_stamp.
                if (!isCompletedChat && !listInfoJson.has("time_stamp")) {
                    outputObj.put("list_info", listInfoJson);
                }
                apiForm.addOutput(outputObj);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
            }
        } else if ("GET_ALL".equals(operation_name)) {
            // The first input object may be empty. Only the first element of its include array is
            // used, so a second value is ignored.
            JSONObject inputObj = apiForm.getEntityInputArray().getJSONObject(0);
            String include_type = null;
            if (inputObj.has("include")) {
                include_type = inputObj.getJSONArray("include").getString(0);
            }
            // With no include value, a filter of my_chats, unread_chats, my_recent_chats or
            // common_chats in the list info acts as the include type. Any other filter leaves it
            // null.
            if(include_type == null) {
                JSONObject listInfoJson = apiForm.getListInfoJson();
                if(listInfoJson.has("filter")) {
                    String chat_type = listInfoJson.getString("filter");
                    if("my_chats".equals(chat_type) || "unread_chats".equals(chat_type) || "my_recent_chats".equals(chat_type) || "common_chats".equals(chat_type) ) {
                        include_type = chat_type;
                    }
                }
            }
            // Each include branch clears the list info with setListInfoJson(null) on success too,
            // because these lists are not paged.
            if ("active_chats".equals(include_type)){
                if (chatUtil.getIsSDPChatEnabled()) {
                    JSONObject chatSummaryObj = new JSONObject();
                    apiForm.setListInfoJson(null);
                    JSONArray chatArray = chatUtil.getUserActiveChats(userId, apiForm);
                    chatSummaryObj.put("chats", chatArray);
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.active.chats.fetch.success"));
                } else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                }
            } else if ("support_groups".equals(include_type)){
                if (chatUtil.getIsSDPChatEnabled()) {
                    // Support groups are offered only to Requesters for whom chat is enabled.
                    // Technicians get an authorization error here.
                    if("Requester".equals(userType)) {
                        boolean is_chat_enabled_for_user = chatUtil.isChatEnabled(userId, userType);
                        if (is_chat_enabled_for_user) {
                            JSONObject chatSummaryObj = new JSONObject();
                            apiForm.setListInfoJson(null);
                            JSONArray chatArray = chatUtil.getUserSupportGroups(userId);
                            chatSummaryObj.put("chats", chatArray);
                            apiForm.addOutput(chatSummaryObj);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.groups.fetch.success"));
                        } else {
                            apiForm.setListInfoJson(null);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message"));
                        }
                    } else {
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                    }
                } else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                }
            } else if ("online_techs".equals(include_type) || "all_techs".equals(include_type)) {
                if (chatUtil.getIsSDPChatEnabled()) {
                    if("Technician".equals(userType)) {
                        boolean is_chat_enabled_for_user = chatUtil.isChatEnabledForTheUser(userId);
                        if (is_chat_enabled_for_user) {
                            JSONObject techObj = new JSONObject();
                            apiForm.setListInfoJson(null);
                            JSONArray techArray = null;
                            // Under an MSP license both include types return technicians scoped by
                            // the chatId input, which arrives as a string and is parsed to a Long.
                            // Without chatId the result is an empty array.
                            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                                if(inputObj.has("chatId")){
                                    Long chatID = Long.parseLong(inputObj.getString("chatId"));
                                    techArray = chatUtil.getLoggedInTechinicans(userId, chatID);
                                } else {
                                    techArray = new JSONArray();
                                }
                            } else if ("online_techs".equals(include_type)) {
                                techArray = chatUtil.getLoggedInTechinicans(userId);
                            } else if ("all_techs".equals(include_type)) {
                                // all_techs wraps the values of the login-exists technician map in
                                // a JSON array. online_techs uses only the logged-in list.
                                techArray = new JSONArray(ServiceDeskUtil.getInstance().getLoginExistsTechnicians().values());
                            } 
                            techObj.put("chats", techArray);
                            apiForm.addOutput(techObj);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.loggedin.techs.message"));
                        } else {
                            apiForm.setListInfoJson(null);
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message"));
                        }
                    } else {
                        apiForm.setListInfoJson(null);
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                    }
                } else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                }
            }  else if ("memory_chats".equals(include_type)) {
                // Memory chats need chat enabled globally and for this user and type. Unlike
                // support_groups, the user type itself is not restricted.
                if (chatUtil.getIsSDPChatEnabled()) {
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
                        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message"));
                    }
                } else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                }
            } else if ("get_cache_chats".equals(include_type)) {
                // Only admins may read the cached chats. Other callers receive the chat-disabled
                // message rather than an authorization error.
                if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
                    JSONObject chatSummaryObj = new JSONObject();
                    apiForm.setListInfoJson(null);
                    JSONArray chatArray = chatUtil.getCacheChats();
                    chatSummaryObj.put("chats", chatArray);
                    apiForm.addOutput(chatSummaryObj);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.user.active.chats.fetch.success"));
                } else {
                    apiForm.setListInfoJson(null);
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.disabled.message"));
                }
            } else if("my_chats".equals(include_type) || "unread_chats".equals(include_type) || "my_recent_chats".equals(include_type) || "common_chats".equals(include_type)){
               JSONObject chatSummaryObj = new JSONObject();
               JSONArray chatArray = new JSONArray();
               String output_mesg = "";
               // These three lists share one paging scheme: defaults of rows 1 to 25, and the same
               // look-ahead trim as the GET branch.
               if ("my_chats".equals(include_type) || "my_recent_chats".equals(include_type) || "common_chats".equals(include_type)) {
                    JSONObject listInfoJson = apiForm.getListInfoJson();
                    int end_index = 25;
                    int start_index = 1;
                    int row_count = 0;
                     if(listInfoJson.has("start_index")){
                        start_index = listInfoJson.getInt("start_index");
                    }
                    if(listInfoJson.has("end_index")){
                        end_index = listInfoJson.getInt("end_index");
                        // An end index below 25 is raised to 25 in both the local value and the
                        // list info. For example, start 1 with end 10 becomes a 25-row page.
                        if(end_index < 25){                          
                            listInfoJson.put("end_index", "25");
                            end_index = 25;
                        }
                    }
                    row_count = (end_index - start_index) + 1;
                    // row_count and page_number are removed from the list info, so only the start
                    // and end indices drive paging downstream.
                    listInfoJson.remove("row_count");
                    listInfoJson.remove("page_number");
                    listInfoJson.put("has_more_rows", false);
                    if ("my_chats".equals(include_type)) {
                        // The two false flags are passed through to getUserChatHistory unchanged.
                        chatArray = chatUtil.getUserChatHistory(userId, listInfoJson, false, false);
                        output_mesg = "api.chat.user.all.chats.fetch.success";
                    } else if ("my_recent_chats".equals(include_type)) {
                        chatArray = chatUtil.getUserRecentChats(userId, listInfoJson);
                         output_mesg = "api.chat.user.recent.chats.fetch.success";
                    } else if ("common_chats".equals(include_type)) {
                        chatArray = chatUtil.getUserCommonChats(userId, listInfoJson);
                        output_mesg = "api.chat.user.common.chats.fetch.success";
                    }
                    int chatArraysize = chatArray.length();
                    if (chatArraysize == row_count + 1) {
                        chatArray.remove(row_count);
                        listInfoJson.put("has_more_rows", true);
                    }
                    // The adjusted list info, with any has_more_rows set to true, is written back
                    // so the response reports the real paging state.
                    apiForm.setListInfoJson(listInfoJson);
               } else if("unread_chats".equals(include_type)){
                // Unread chats are not paged, so the list info stays as the client sent it.
                chatArray = chatUtil.getUserUnreadChats(userId);
                output_mesg = "api.chat.user.missed.chats.fetch.success";
               }
               chatSummaryObj.put("chats", chatArray);
               apiForm.addOutput(chatSummaryObj);
               apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", output_mesg));
            } else if (HdServiceDeskUtil.getInstance().isSDAdmin() && !("active_chats".equals(include_type) || "online_techs".equals(include_type) || "support_groups".equals(include_type) ||
              "memory_chats".equals(include_type) || "my_chats".equals(include_type) || "get_cache_chats".equals(include_type) || "my_recent_chats".equals(include_type) || "unread_chats".equals(include_type))){
              if("summary".equals(include_type)){
                  JSONObject chatSummaryObj = chatUtil.getChatSummaryObj();
                  apiForm.addOutput(chatSummaryObj);
                  apiForm.setListInfoJson(null);
                  apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.summary.get.success"));
              } else if(include_type==null){
                  // Admin listing of chats with no include type. It uses the same 25-row minimum
                  // page and look-ahead trim, with getTypeChat filtering by the list info.
                  JSONObject listInfoJson = apiForm.getListInfoJson();
                  int end_index = 25;
                  int start_index = 1;
                  int row_count = 0;
                  if(listInfoJson.has("start_index")){
                      start_index = listInfoJson.getInt("start_index");
                  }
                  if(listInfoJson.has("end_index")){
                      end_index = listInfoJson.getInt("end_index");
                      if(end_index < 25){
                          listInfoJson.put("end_index", "25");
                          end_index = 25;
                      }
                  }
                  row_count = (end_index - start_index) + 1;
                  listInfoJson.remove("row_count");
                  listInfoJson.remove("page_number");
                  listInfoJson.put("has_more_rows", false);
                  JSONObject chatSummaryObj = new JSONObject();
                  JSONArray chatArray = chatUtil.getTypeChat(listInfoJson);
                  int chatArraysize = chatArray.length();
                  if (chatArraysize == row_count + 1) {
                      chatArray.remove(row_count);
                      listInfoJson.put("has_more_rows", true);
                  }
                  apiForm.setListInfoJson(listInfoJson);
                  chatSummaryObj.put("chats", chatArray);
                  apiForm.addOutput(chatSummaryObj);
                  apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "api.chat.msgs.fetch.success"));
              } 
            } else {
                apiForm.setListInfoJson(null);
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }
        } else if ("add".equals(operation_name)) {
            // A requester needs requester chat switched on globally and chat enabled for their
            // user group. Each failure returns early with its own message.
            if("Requester".equals(userType)) {
                boolean isRequesterChatEnabled = chatUtil.isRequesterChatEnabled();
                if(!isRequesterChatEnabled) {
                    this.sendErrorMessage(apiForm, "api.requester.chat.disabled.message");
                    return;
                }
                boolean isChatEnabledForRequester = chatUtil.isChatEnabledForUserGroup(userId);
                if(!isChatEnabledForRequester) {
                    this.sendErrorMessage(apiForm, "api.chat.user.disabled.message");
                    return;
                }
                JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
                // The HTTP session ID is handed to the chat starter. A session must exist on the
                // request wrapper for this call.
                HttpSession session = apiForm.getHttpWrapper().getSession();
                String sessionId = session.getId();
                JSONObject chatObj = chatUtil.startRequesterChat(userId, inputData, sessionId, apiForm);
                // output_obj is optional in the helper's answer. The status always uses its result
                // and operationMesg, which must both be present.
                if(chatObj.has("output_obj")) {
                    apiForm.addOutput(chatObj.getJSONObject("output_obj"));
                }
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm(chatObj.getString("result"), chatObj.getString("operationMesg")));
            } else if ("Technician".equals(userType)) {
                boolean isTechChatEnabled = chatUtil.isTechnicianChatEnabled();
                JSONObject inputData = apiForm.getEntityInputArray().getJSONObject(0);
                // Even with technician chat disabled, a technician may start a chat from a request
                // without technician_list. That path starts a requester chat rather than a
                // technician-only chat.
                boolean isTechChatAccess = isTechChatEnabled || (!inputData.has("technician_list") && inputData.has("request"));
                if(!isTechChatAccess) {
                    this.sendErrorMessage(apiForm, "api.tech.chat.disabled.message");
                } else {
                    JSONObject operationObj = new JSONObject();
                    Long technicianId = null;
                    Long entityId = null;
                    Long newUserId = null;
                    String entity = null;
                    // A technician value means a direct chat only when chatid is absent. Together
                    // with chatid it names a user to add to a fluid group chat below.
                    if(!inputData.has("chatid")) {
                        if(inputData.has("technician")) {
                            technicianId = inputData.getLong("technician");
                        }
                    }
                    // The entity checks run in order, and a later match overwrites a former one.
                    // For example, input with both group and project ends up as a
                    // project_members_chat.
                    if(inputData.has("group")) {
                        entityId = inputData.getLong("group");
                        entity = "support_group_chat";
                    }
                    if(inputData.has("project")) {
                        entityId = inputData.getLong("project");
                        entity = "project_members_chat";
                    }
                    if(inputData.has("request") && inputData.has("technician_list")) {
                        entityId = inputData.getLong("request");
                        selectiveTechs = inputData.getJSONArray("technician_list");
                        int techsLen = selectiveTechs.length();
                        // Every entry in technician_list must carry an id whose user type is
                        // Technician. One non-technician aborts the whole call with an
                        // unauthorised error.
                        for(int i = 0; i < techsLen; i++) {
                            String techUserType = ServiceDeskUtil.getInstance().getUserType(selectiveTechs.getJSONObject(i).getLong("id"));
                            if(!"Technician".equals(techUserType)) {
                                this.sendErrorMessage(apiForm, "api.validation.unauthorised");
                                return;
                            }
                        }
                        // title is read unconditionally here. getMandatoryInputFields requires it
                        // together with technician_list.
                        reqChatTitle = inputData.getString("title");
                        entity = "collaborators_chat";
                        boolean isCollaboratorsChatEnabled = chatUtil.isCollaboratorsChatEnabled();
                        if(!isCollaboratorsChatEnabled) {
                            this.sendErrorMessage(apiForm, "api.collaborators.chat.disabled.message");
                            return;
                        }
                    } else {
                        // Without technician_list, a request ID starts a requester chat from that
                        // request. The technician must hold ViewRequests and pass the access check
                        // on that work order first.
                        Long woId = null;
                        if(inputData.has("request")) {
                            woId = inputData.getLong("request");
                        } 
                        if(woId != null) {
                            boolean is_tech_has_access = HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests") && WorkOrderUtil.getInstance().checkUserAccessPersmission(woId);
                            if(!is_tech_has_access) {
                                this.sendErrorMessage(apiForm, "api.validation.unauthorised");
                                return;
                            }
                            HttpSession session = apiForm.getHttpWrapper().getSession();
                            String sessionId = session.getId();
                            operationObj = chatUtil.startRequesterChatByTech(userId, woId, sessionId, apiForm);
                        }
                    }
                    // chatid together with technician switches to a fluid group chat. The chat ID
                    // becomes the entity and the technician is passed as the new user, overriding
                    // any entity set above.
                    if(inputData.has("chatid") && inputData.has("technician")){
                        newUserId = inputData.getLong("technician");
                        entityId = inputData.getLong("chatid");
                        entity = "fluid_group_chat";
                    }
                    // A direct technician chat takes precedence over any entity chat. When neither
                    // technicianId nor entityId is set, operationObj keeps its earlier value. If
                    // it is still empty, an error status is reported below.
                    if(technicianId != null) {
                        operationObj = chatUtil.startTechChat(inputData, userId, apiForm);
                    } else if(entityId != null) {
                        // The caller must be permitted in the chosen entity, such as the group,
                        // project, request or chat, before startEntityChat runs.
                        boolean isUserPermitted = chatUtil.isUserPermittedInEntity(entity, userId, entityId);
                        if (!isUserPermitted) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
                            return;
                        } else {
                            operationObj = chatUtil.startEntityChat(entityId, entity, userId, apiForm, newUserId, selectiveTechs, reqChatTitle);
                        }      
                    }
                    if(!operationObj.has("result")) {
                        this.sendErrorMessage(apiForm, "sdp.common.operation.autherror");
                        return;
                    }
                    String result = operationObj.getString("result");
                    // Only a successful start produces output. The helper's object gets a
                    // server_time in epoch milliseconds and is returned under chat. The id key
                    // must be present or getLong fails.
                    if("success".equals(result)) {
                        Long chatId_long = operationObj.getLong("id");
                        chatId_long.toString();
                        operationObj.put("server_time", new Long(System.currentTimeMillis()));
                        JSONObject output = new JSONObject();
                        output.put("chat", operationObj);            
                        apiForm.addOutput(output);
                    }
                    // The status is built from the helper's result and operation_message, so both
                    // keys must be present even on failure.
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm(operationObj.getString("result"), operationObj.getString("operation_message")));
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.operation.autherror"));
            }        
        } else if ("update".equals(operation_name)) {
            // Updates use the chat ID from the URL and fail early with an error status if that
            // chat does not exist.
            if (!chatUtil.isChatExists(chatId)) {
                this.sendErrorMessage(apiForm, "api.chat.not.exists");
                return;
            }
            String action = apiForm.getSophisticatedOperation();
            // The permission check depends on the sub-action. A false answer is always reported as
            // chat disabled for the user, whatever the cause.
            boolean is_chat_enabled_for_user = chatUtil.isChatOperationEnabled(chatId, userId, userType, action);
            if(is_chat_enabled_for_user) {
                JSONObject inputObj = apiForm.getEntityInputArray().getJSONObject(0);
                // A null action passes the permission check but produces neither output nor
                // status.
                if(action != null) {
                    // All update sub-actions, such as title, transfer or new message, run inside
                    // performChatOperation. Its answer must carry result and operation_message.
                    JSONObject operationObj = chatUtil.performChatOperation(action, inputObj, userId, chatId, apiForm);
                    String result = operationObj.getString("result");
                    if("success".equals(result)) {
                        JSONObject timeObj = new JSONObject();
                        Long server_time = null;
                        // The helper's server_current_time is preferred, with the local clock as
                        // the fallback.
                        if(operationObj.has("server_current_time")){
                            server_time = operationObj.getLong("server_current_time");
                        } else {
                            server_time = new Long(System.currentTimeMillis());
                        }
                        timeObj.put("value", server_time);
                        // The same instant is returned three ways: raw milliseconds, a display
                        // string built with a dash argument, and a formatted value. Both strings
                        // are rendered for the user.
                        timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, server_time, "-"));
                        timeObj.put("formatted_value", ServiceDeskUtil.getInstance().getFormattedTimeValue(userId, server_time));
                        // The chat ID is returned as a string. The request ID, message time and
                        // chat info ID are copied only when the helper supplied them.
                        JSONObject chat_json = new JSONObject().put("id", chatId.toString()).put("server_time", timeObj);
                        if(operationObj.has("request_id")){
                            chat_json.put("request_id", operationObj.getLong("request_id"));
                        }
                        if(operationObj.has("chat_message_time")) {
                            chat_json.put("chat_message_time", operationObj.get("chat_message_time").toString());
                        }
                        if(operationObj.has("chat_infoid")){
                            chat_json.put("chat_infoid", operationObj.getLong("chat_infoid"));
                        }
                        JSONObject output = new JSONObject();
                        output.put("chat", chat_json);            
                        apiForm.addOutput(output);
                    }
                    apiForm.addOperationStatus("0", messageUtil.constructMSGForm(operationObj.getString("result"), operationObj.getString("operation_message")));
                }
            } else {
                apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "api.chat.user.disabled.message"));
            }      
        }
    }

    /**
     * Shared early-exit path. It clears the list info, records an error status with the given
     * message key, and turns off list info in the response, so error replies carry no paging
     * block.
     */
    private void sendErrorMessage(SDPAPIForm apiForm, String messageKey) throws Exception {
        apiForm.setListInfoJson(null);
        apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", messageKey));
        apiForm.setListInfoRequired(false);
    }
}
