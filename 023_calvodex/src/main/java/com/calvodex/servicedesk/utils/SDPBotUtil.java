package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.api.SDPApprovalAPI;
import com.calvodex.servicedesk.integrations.MicrosoftTeamsHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class SDPBotUtil {

	private static SDPBotUtil sdpBotUtil = null;
	private static IntegrationUtil integrationUtil = null;

	private static Logger logger = null;
	private Map<String, Map> activeBotChats = null;

	/**
	 * @description initializes logger, integration util instance and stores information about on going chat between sdp users and msteam bot
	 */
	private SDPBotUtil() throws Exception {
		integrationUtil = IntegrationUtil.getInstance();
		logger = Logger.getLogger(SDPBotUtil.class.getName());
		// Holds up to 10 service names, each mapped to that service's user-to-chat map. When an
		// 11th service is added, the least recently used service is evicted along with all of its
		// chats. Lookups then reload it from the database.
		activeBotChats = Collections.synchronizedMap(new LRUMap(10));
	}

	/**
	* @description singleton intance of SDPBotUtil class
	* @return instance of singleton SDPBotUtil object
	*/
	public static synchronized SDPBotUtil getInstance() throws Exception {
		if (sdpBotUtil == null) {
			sdpBotUtil = new SDPBotUtil();
		}
		return sdpBotUtil;
	}

	/**
	* @description even though the request is made thru bf, credentials must be loaded using login name for api call. so load technician credentials
	* @param userId User Id
	*/
	public void loadCredential(Long userId) throws Exception {
		// String.valueOf turns a missing login name into the text "null" rather than a null
		// reference.
		String loginName = String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
		ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
	}

	/**
	* @description get all requests based on user type(technician or requester)
	* @param userID User Id
	* @return Json containing requests details
	*/
	public JSONObject getAllRequests(Long userID) throws Exception
	{
		JSONObject listInfo;
		// Technicians and requesters are given different list views, so each sees only what their
		// view allows.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
		{
			listInfo = new JSONObject("{'filter_by':{'name': 'All_User'}}");
		}
		else
		{
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
	    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	* @description get open requests based on user type(technician or requester)
	* @param userID User Id
	* @return Json containing requests details
	*/
	public JSONObject getOpenRequests(Long userID) throws Exception
	{
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
		{
			listInfo = new JSONObject("{'filter_by':{'name': 'Open_User'}}");
		}
		else
		{
			listInfo = new JSONObject("{'filter_by':{'name': 'Open_Requester'}}");
		}
	    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	* @description search for requests based on string in request subject. results based on user type(technician or requester)
	* @param userID User Id
	* @param searchText Search String
	* @return Json containing filtered requests details
	*/
	public JSONObject searchRequests(Long userID, String searchText) throws Exception
	{
		JSONObject listInfo;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
		{
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requests'}}");
		}
		else
		{
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		JSONArray searchCriteria = new JSONArray();
		// Matches requests whose subject contains searchText.
		searchCriteria.put(new JSONObject().put("field", "subject").put("condition", "contains").put("values", searchText));
		listInfo.put("search_criteria", searchCriteria);
	    APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	* @description fetches pending approvals for the user (passed as parameter)
	* @param userID SDP User Id
	* @return JSONArray of pending approvals  
	*/
	public JSONArray getPendingApprovals(Long userID) throws Exception {
		JSONObject listInfo = new JSONObject("{'filter':{'name':'MyPendingApprovals'}}");
		// The flag marks this approval listing as coming from the bot. It is removed right after
		// the call so later work on the same thread is not treated as a bot call.
		MDHThreadLocal.setAdditionalInfo("isApprovalFromBot", true);
		HashMap<String, Object> approvalMap;
		try {
			approvalMap = SDPApprovalAPI.getInstance().getListOfApprovals(listInfo, null, null, null, "approvals", userID);
		} finally {
			MDHThreadLocal.removeAdditionalInfo("isApprovalFromBot");
		}
		return (JSONArray) approvalMap.get("OUTPUT_DATA");
	}

	/**
	* @description this method creates new request based on subject, description passed as parameter, using user ID specified by userID
	* @param subject Request Subject
	* @param description Request Description
	* @param userID User ID to be created with
	* @return JSONObject of request data
	*/
	public JSONObject quickCreateRequest(String subject, String description, Long userID) throws Exception {
		JSONObject inputData = new JSONObject();
		HashMap<String, JSONObject> commandMap = getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));
		// Stored configuration fields act as defaults. Subject, description and requester are put
		// afterwards and override keys of the same name.
		if(commandMap.get("createRequest").has("configuration"))
		{
			JSONObject commandConfig = commandMap.get("createRequest").getJSONObject("configuration");
			if(commandConfig!=null)
			{
				inputData = new JSONObject(commandConfig.toString());
			}
		}
		inputData.put("subject", subject);
		inputData.put("description", description);
		inputData.put("requester", new JSONObject("{'id':"+userID+"}"));
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, userID, true, false, false,false,null,false);
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
	}
	
	
	
	/** @description gets the available bot commands for the service passed as param
	 * @param serviceID SDP Service ID
	 * @return commands Map
	 * @throws Exception
	 */
	public HashMap<String, JSONObject> getBotCommands(Long serviceID) throws Exception {
		HashMap<String, JSONObject> commandMap = (HashMap) CacheUtil.getFromCache("BOT_COMMANDS_MAP_" + serviceID);
		// An empty map counts as a cache miss. If no command is enabled, the table is queried
		// again on every call.
		if (commandMap == null || commandMap.size() == 0) {
			commandMap = new HashMap<String, JSONObject>();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("BOTCOMMANDS"));
			Column column = new Column("BOTCOMMANDS", "*");

			selectQuery.setCriteria(new Criteria(new Column("BOTCOMMANDS", "SERVICEID"), serviceID, 0));
			selectQuery.addSelectColumn(column);
			DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
			Iterator iter = dObj.getRows("BOTCOMMANDS");
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				String command = r.getString("COMMAND");
				String internalName = r.getString("INTERNALNAME");
				String description = r.getString("DESCRIPTION");
				Boolean isEnabled = r.getBoolean("ISENABLED");
				String config = r.getString("CONFIGURATION");
				// Disabled commands are left out, so callers never see them.
				if (isEnabled == true) {
					JSONObject obj = new JSONObject().put("command", command).put("description", description);
					if(config!=null && !config.isEmpty())
					{
						try {
							// Backslashes are doubled before parsing so they stay literal
							// characters instead of starting JSON escapes. For example, a stored
							// a\b parses as a, backslash, b rather than a backspace. If parsing
							// still fails, the command is kept without a configuration.
							config = config.replace("\\", "\\\\");
							obj.put("configuration", new JSONObject(config));							
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
					}
					commandMap.put(internalName, obj);
				}
			}
			// The cache entry is registered against the BOTCOMMANDS table name.
			ArrayList list = new ArrayList(1);
			list.add("BOTCOMMANDS");
			CacheUtil.addToCache("BOT_COMMANDS_MAP_" + serviceID, commandMap, list);
		}
		return commandMap;
	}

	/** @description gets the available bot commands for the service passed as param as JSONArray
	 * @param serviceID SDP Service ID
	 * @return commands JSONArray
	 * */
	public JSONArray getBotCommandsArray(Long serviceID, Long userID) throws Exception {
		HashMap commandsMap = getBotCommands(serviceID);
		Iterator iter = commandsMap.keySet().iterator();
		JSONArray commandArray = new JSONArray();

		while (iter.hasNext()) {
			String internalName = iter.next().toString();
			JSONObject commandObject = (JSONObject) commandsMap.get(internalName);
			// Technicians are not offered chat and endChat, and users without the CreateRequests
			// role are not offered createRequest. Matching commands fall into the empty branch and
			// are skipped.
			if ((ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && (internalName.equalsIgnoreCase("chat") || internalName.equalsIgnoreCase("endChat"))) || (!(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID)) && internalName.equalsIgnoreCase("createRequest"))) {
			}
			else{
				commandArray.put(new JSONObject().put("command", commandObject.getString("command")).put("description", commandObject.getString("description")).put("internalName", internalName));
			}
		}
		return commandArray;
	}

	/** @description initializes BOTCOMMANDS table with available bot commands
	 * @param serviceID ServiceID
	 * */
	public void initBotCommands(Long serviceID) throws Exception {
		JSONArray commandArray = new JSONArray();
		commandArray.put(new JSONObject().put("command", "/view all requests").put("description", "shows all your requests").put("internalName", "viewAllRequests"));
		commandArray.put(new JSONObject().put("command", "/view open requests").put("description", "shows all your open requests").put("internalName", "viewOpenRequests"));
		commandArray.put(new JSONObject().put("command", "/create request").put("description", "Allows you to quick create request").put("internalName", "createRequest"));
		commandArray.put(new JSONObject().put("command", "/search requests").put("description", "shows requests with keyword in subject").put("internalName", "searchRequests"));
		commandArray.put(new JSONObject().put("command", "/pending approvals").put("description", "shows your pending approvals").put("internalName", "pendingApprovals"));
		commandArray.put(new JSONObject().put("command", "/overview").put("description", "displays an overview of requests and approvals").put("internalName", "overview"));
		commandArray.put(new JSONObject().put("command", "/help").put("description", "lists all available commands").put("internalName", "help"));
		commandArray.put(new JSONObject().put("command", "/select instance").put("description", "allows user to select from available portals").put("internalName", "selectInstance"));
		commandArray.put(new JSONObject().put("command", "/chat").put("description", "initiates a new chat with technician (optional requestID)").put("internalName", "chat"));
		commandArray.put(new JSONObject().put("command", "/end chat").put("description", "ends ongoing chat with a technician").put("internalName", "endChat"));
		commandArray.put(new JSONObject().put("command", "/revoke").put("description", "revoke the user authorized from sdp").put("internalName", "revoke"));
		// With a null serviceID nothing is written, and the command list is discarded.
		if (serviceID != null) {
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < commandArray.length(); i++) {
				JSONObject command = commandArray.getJSONObject(i);
				Row row = new Row("BOTCOMMANDS");
				row.set("SERVICEID", serviceID);
				row.set("COMMAND", command.getString("command"));
				row.set("INTERNALNAME", command.getString("internalName"));
				row.set("DESCRIPTION", command.getString("description"));
				// None of the built-in commands above carries a configuration, so CONFIGURATION is
				// left unset for them.
				if(command.has("configuration"))
				{
					row.set("CONFIGURATION", command.getString("configuration"));
				}
				dObj.addRow(row);
			}
			// A failed insert is logged and swallowed, so callers are not told the commands were
			// not stored.
			try {
				ResourcesUtil.getInstance().add(dObj);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while adding service action field data.");
				e.printStackTrace();
			}
		}

	}

	/** @description creates a chat if it does not exists for the user & service passed as param , additionaly sends the message to the chat if request content is message
	* @param userID SDP User ID
	* @param inputData Message details to be sent via bot
	* @param serviceName Name of the external application source
	* @return Chat API response
	*/
	public JSONObject handleIntegrationChat(Long userID, JSONObject inputData, String serviceName) throws Exception {
		if (ChatUtil.getInstance().isChatEnabled(userID, ServiceDeskUtil.getInstance().getUserType())) {
			JSONObject chatObj;
			Long chatID = getIntegrationChatID(userID, serviceName);
			if (chatID != null) {
				// adding message to chat
				inputData.put("type", "text");
				// The user's selected portal, or -1 when none is stored. If the chat lives in
				// another portal, the thread's helpdesk is switched to that portal for the message
				// and set back to the selected portal afterwards.
				Long selectedPortalID = integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value").optLong("selectedPortalID",-1);
				Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
				if (chatPortalID.equals(selectedPortalID)) {
					// chat belongs to the selected portal, no switch needed
				} else {
					// Must happen before performChatOperation so the message is written in the
					// chat's own portal.
					MDHThreadLocal.setHelpdeskId(chatPortalID);
				}

				try {
					chatObj = ChatUtil.getInstance().performChatOperation("new_message", inputData, userID, chatID, null);
				} finally {
					if (chatPortalID.equals(selectedPortalID)) {
						// chat belongs to the selected portal, nothing to restore
					} else {
						MDHThreadLocal.setHelpdeskId(selectedPortalID);
					}
				}
			} else {
				// starts the chat for the authenticated user
				if(inputData.has("request")){
					// When a request ID is given but checkParentRequest finds nothing, no chat is
					// started and null is returned.
					Object parentRequest = WorkOrderUtil.getInstance().checkParentRequest(inputData.getLong("request"));
					if(parentRequest == null){
						return null;
					}
				}
				chatObj = ChatUtil.getInstance().startRequesterChat(userID, inputData, null, null, serviceName);
				
				// For msTeams, these two refusal messages are turned into a localized text
				// activity instead of returning the raw chat response.
				if(chatObj.has("operationMesg") && (chatObj.getString("operationMesg").equals("api.new.request.chat.disabled.message") || chatObj.getString("operationMesg").equals("api.chat.support.group.mandate")) && "msTeams".equals(serviceName)){
					return new JSONObject().put("type", "message").put("text", ResourcesUtil.getInstance().getLocalisedValue(userID,chatObj.getString("operationMesg"))).put("action", "sendActivity");
				}
				
				//storing chat instance in HashMap, so that we could add messages until chat is ended.
				chatID = chatObj.getJSONObject("output_obj").getJSONObject("chat").getLong("id");
				// Only a chat that really exists is remembered. New messages then go to it until
				// it is ended.
				if (chatID != null && ChatUtil.getInstance().isChatExists(chatID)) {
					addBotChat(userID, chatID, serviceName);
					if ("msTeams".equals(serviceName)) {
						return new JSONObject().put("type", "message").put("text", ChatUtil.getInstance().getChatWelcomeMessage()).put("action", "sendActivity");
					}
				}
			}
			return chatObj;
		} else if ("msTeams".equals(serviceName)) {
			return new JSONObject().put("type", "message").put("text", ResourcesUtil.getInstance().getLocalisedValue(userID, "api.chat.disabled.message")).put("action", "sendActivity");
		}
		return null;
	}

	/**  @description gets the ongoing chat ID associated to the account passed as param (userID), based on the external application source mentioned (serviceName)
	* @param userID SDP User ID
	* @param serviceName Name of external application
	* @return ongoing chat ID
	*/
	public Long getIntegrationChatID(Long userID, String serviceName) throws Exception {
		// The database is read only when no map exists for this service at all. Once any chat is
		// cached for the service, a missing user means no ongoing chat, without a further query.
		if (activeBotChats.containsKey(serviceName)) {
			if (activeBotChats.get(serviceName).containsKey(userID)) {
				return (Long) activeBotChats.get(serviceName).get(userID);
			}
		} else {
			Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
			if (serviceID != null) {
				//fetch the ongoing chats of the service from DB and populate activeBotChats, each under its sender
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
				sql.addSelectColumn(Column.getColumn("Chat", "ID"));
				sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
				sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
				Criteria chatCrit = new Criteria(new Column("Chat", "SERVICEID"), serviceID, 0);
				chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "STATUS"), ChatUtil.getInstance().getChatStatusID("ongoing"), 0));
				sql.setCriteria(chatCrit);
				DataObject chatObj = ResourcesUtil.getInstance().get(sql);
				if (chatObj.containsTable("Chat")) {
					Iterator chatRows = chatObj.getRows("Chat");
					while (chatRows.hasNext()) {
						Row chatRow = (Row) chatRows.next();
						addBotChat((Long) chatRow.get("SENDERID"), (Long) chatRow.get("ID"), serviceName);
					}
				}
			}
		}
		if (activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID)) {
			return (Long) activeBotChats.get(serviceName).get(userID);
		}
		return null;
	}

	/** @description closes chat based on the user account & servicename passed as param
	* @param userID SDP User ID
	* @param serviceName Name of external application source
	*/
	public void endIntegrationChat(Long userID, String serviceName) {
		if (activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID)) {
			Long chatID = (Long) activeBotChats.get(serviceName).get(userID);
			try {
				// Same portal switch as in handleIntegrationChat: the chat is closed in its own
				// portal, then the thread returns to the selected portal.
				Long selectedPortalID = integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value").optLong("selectedPortalID",-1);
				Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
				if (chatPortalID.equals(selectedPortalID)) {
					// chat belongs to the selected portal, no switch needed
				} else {
					MDHThreadLocal.setHelpdeskId(chatPortalID);
				}
				try {
					ChatUtil.getInstance().closeChat(chatID, userID, null);
				} finally {
					if (chatPortalID.equals(selectedPortalID)) {
						// chat belongs to the selected portal, nothing to restore
					} else {
						MDHThreadLocal.setHelpdeskId(selectedPortalID);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even when closing fails, so the user is never left mapped to a chat the bot
				// has tried to end.
				removeBotChat(userID, serviceName);
			}
		}
	}

	/** @description stores the chat ID for the user under the service name in activeBotChats hashmap
	 * @param sdpUserID SDP User ID
	 * @param chatID Chat ID
	 * @param serviceName Name of external application source
	 */
	private void addBotChat(Long sdpUserID, Long chatID, String serviceName) {
		// The user's previous chat for this service is replaced by the new one. Each user keeps
		// one chat per service.
		if (activeBotChats.containsKey(serviceName)) {
			Map serviceChatMap = activeBotChats.get(serviceName);
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
		} else {
			// Each service keeps at most 1000 user-to-chat entries. Past that, the least recently
			// used user loses its entry, and getIntegrationChatID returns null for that user
			// because the service key is still present.
			Map<Long, Long> serviceChatMap = Collections.synchronizedMap(new LRUMap(1000));
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
		}
	}

	/** @description removes the chatID from activeBotChats hashmap based on account & service name passed as param 
	 * @param userID SDP User ID
	 * @param serviceName Name of external application source 
	 * */
	public void removeBotChat(Long userID, String serviceName) {
		// Does nothing when the service has no map. Removing a user who is not present is
		// harmless.
		Map<Long, Long> serviceMap = activeBotChats.get(serviceName);
		if (serviceMap != null) {
			serviceMap.remove(userID);
			activeBotChats.put(serviceName, serviceMap);
		}
	}
	
	/** @description send incoming message in chat to external application
	 * @param userID SDP User ID
	 * @param message Message
	 * @param chatID Chat ID
	 * @param chatObj chat data passed on to the msteams handler
	 * */
	public void sendMessageToExtApplication(Long userID, String message, Long chatID, JSONObject chatObj) throws Exception {
		HashMap chatMap = ChatUtil.getInstance().getServiceChatMap(chatID);
		String serviceName = null;
		// Without a service chat map, serviceName stays null, and the message is only forwarded if
		// a service is found and enabled.
		if(chatMap != null)
		{
			serviceName = (String) chatMap.get("serviceName");
		}	
		JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
		if(serviceObject!=null && serviceObject.optBoolean("isEnabled", false))
		{
			// Only msTeams has a handler. Messages for other enabled services are not forwarded.
			if ("msTeams".equals(serviceName)) {
				MicrosoftTeamsHandler.getInstance().sendChatMessage(userID, message, chatObj);
			}
		}
		
	}

}
