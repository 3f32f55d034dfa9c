/*
 * Serves chat-bot integrations, with Microsoft Teams handled specially. It runs request, solution
 * and approval queries through the v3 list and add APIs for a given user, caches each service's
 * bot command catalogue, and tracks the chat each user has open per service. A lazily created
 * singleton holds an in-memory map from service name to a map of user ID to chat ID.
 * getIntegrationChatID fills that map from the Chat table on a service's first lookup,
 * handleIntegrationChat starts or continues chats through it, and endIntegrationChat closes a chat
 * and drops its entry. Chat operations switch the thread's helpdesk to the chat's portal and
 * restore the user's selected portal in a finally block.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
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
	
	private static SDPBotUtil sdpBotUtil;
	/**
	 * Static, but assigned only in the constructor, so it is set only after getInstance has run
	 * once.
	 */
	private static IntegrationUtil integrationUtil;
	private static Logger logger;
	
	/**
	 * Service name to a synchronized LRU map of SDP user ID to chat ID. The outer map keeps the 10
	 * most recently used services and each inner map keeps 1000 users, so older entries are
	 * evicted silently.
	 */
	private Map<String, Map> activeBotChats;
	
	/**
	 * Synchronized so that concurrent first calls build a single instance. If the constructor
	 * throws, the field stays null and the next call tries again.
	 */
	public static synchronized SDPBotUtil getInstance() throws Exception {
		if(sdpBotUtil == null) {
			sdpBotUtil = new SDPBotUtil();
		}
		return sdpBotUtil;
	}
	
	private SDPBotUtil() throws Exception {
		integrationUtil = IntegrationUtil.getInstance();
		logger = Logger.getLogger(SDPBotUtil.class.getName());
		activeBotChats = Collections.synchronizedMap(new LRUMap(10));
	}
	
	/**
	 * Resolves the user's login name first, because the technician credentials are loaded under
	 * both the ID and that name.
	 */
	public void loadCredential(Long userId) throws Exception {
		String loginName=String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(userId));
		ServiceDeskUtil.getInstance().loadTechCredentials(userId, loginName);
	}
	
	/**
	 * Technicians are listed with the All_User filter and everyone else with All_Requester. The
	 * list call's response is returned as its GET result JSON.
	 */
	public JSONObject getAllRequests(Long userID) throws Exception {
		JSONObject listInfo = null;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_User'}}");
		} else {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		
		APIRequest apiRequest= SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	/**
	 * Same split as getAllRequests, using the Open_ filters instead.
	 */
	public JSONObject getOpenRequests(Long userID) throws Exception {
		JSONObject listInfo = null;
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'Open_User'}}");
		} else {
			listInfo = new JSONObject("{'filter_by':{'name': 'Open_Requester'}}");
		}
		
		APIRequest apiRequest= SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	public JSONObject searchRequests(Long userID, String searchText) throws Exception {
		JSONObject listInfo = null;
		// Technicians use All_Requests here, not All_User as in getAllRequests. The text is
		// matched against the subject with a single contains condition.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requests'}}");
		} else {
			listInfo = new JSONObject("{'filter_by':{'name': 'All_Requester'}}");
		}
		
		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(new JSONObject().put("field", "subject").put("condition", "contains").put("values", searchText));
		listInfo.put("search_criteria", searchCriteria);
		
		APIRequest apiRequest= SDPAPIUtil.invokeListAPICall("request", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}
	
	/** The solutions whose title contains the text, as the user may list them. */
	public JSONObject searchSolutions(Long userID, String searchText) throws Exception {
		// No view filter is set, so the list API's own defaults decide which solutions are
		// searched.
		JSONObject listInfo = new JSONObject();
		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(new JSONObject().put("field", "title").put("condition", "contains").put("values", searchText));
		listInfo.put("search_criteria", searchCriteria);
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("solution", listInfo, null, null, true, false);
		return apiRequest.er.getResultJSON(EntityOperation.GET);
	}

	public JSONArray getPendingApprovals(Long userID) throws Exception {
		HashMap<String, Object> approvalMap;
		JSONObject listInfo = new JSONObject("{'filter':{'name':'MyPendingApprovals'}}");
		// Marks this thread with isApprovalFromBot for the approval API. The finally removes the
		// flag even when listing throws, so later work on the same thread does not carry it.
		MDHThreadLocal.setAdditionalInfo("isApprovalFromBot", true);
		try {
			approvalMap = SDPApprovalAPI.getInstance().getListOfApprovals(listInfo, null, null, null, "approvals", userID);
		} finally {
			MDHThreadLocal.removeAdditionalInfo("isApprovalFromBot");
		}
		// The approvals are read from the OUTPUT_DATA entry of the returned map.
		return (JSONArray) approvalMap.get("OUTPUT_DATA");
	}

	public JSONObject quickCreateRequest(String subject, String description, Long userID) throws Exception {
		JSONObject inputData = new JSONObject();
		// The msTeams createRequest command's configuration acts as a set of default field values.
		// It is copied through toString so the puts below change the copy and not the cached
		// command.
		HashMap<String, JSONObject> commandMap = getBotCommands(integrationUtil.getIntegrationServiceID("msTeams"));
		if(commandMap.get("createRequest").has("configuration")) {
			JSONObject commandConfig= commandMap.get("createRequest").getJSONObject("configuration");
			if(commandConfig != null) {
				inputData = new JSONObject(commandConfig.toString());
			}
		}
		
		// The subject and requester always overwrite any configured defaults. The description
		// overwrites them only when it is non-empty, so an empty description keeps a configured
		// one.
		inputData.put("subject", subject);
		if(description != null && !description.isEmpty()) inputData.put("description", description);
		inputData.put("requester", new JSONObject("{'id':"+userID+"}"));
		
		APIRequest apiRequest= SDPAPIUtil.invokeAddAPI("request", null, inputData, userID, false, false, true, false, null, false,Boolean.FALSE);
		
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
	}

	/** A request of the user with the values given, from the template when one is named. */
	public JSONObject quickCreateRequest(JSONObject values, Long userID, Long templateID) throws Exception {
		// Copied so the caller's object is not changed by the requester and template entries added
		// below.
		JSONObject inputData = new JSONObject(values.toString());
		inputData.put("requester", new JSONObject().put("id", userID));
		if(templateID != null) inputData.put("template", new JSONObject().put("id", templateID));
		APIRequest apiRequest= SDPAPIUtil.invokeAddAPI("request", null, inputData, userID, false, false, true, false, null, false,Boolean.FALSE);
		return apiRequest.er.getResultJSON(EntityOperation.ADD);
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, JSONObject> getBotCommands(Long serviceID) throws Exception {
		HashMap<Long, HashMap> commandMap = (HashMap<Long, HashMap>) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
		ArrayList list = new ArrayList(1);
		list.add("BotCommands");
		// Registers an empty outer map against the BotCommands list when the cache has none, so
		// later stores have a map to update.
		if(commandMap == null || commandMap.size() == 0) {
			commandMap = new HashMap<Long, HashMap>();
			CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
		}
		HashMap<String, JSONObject> serviceCommandMap= commandMap.get(serviceID);
		// An empty service map counts as a miss, so a service with no enabled commands is queried
		// again on every call.
		if(serviceCommandMap == null || serviceCommandMap.size() == 0) {
			// Loads at most 100 commands sorted by id; any beyond that count are not cached.
			JSONObject listInfo = new JSONObject()
					.put("row_count", 100)
					.put("sort_field", "id")
					.put("search_fields", new JSONObject().put("service_id", serviceID));
			APIRequest apiRequest= SDPAPIUtil.invokeListAPICall("bot_command", listInfo, null, null, true, false);
			JSONObject respJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
			JSONArray botCommands= respJSON.getJSONArray("bot_commands");
			serviceCommandMap= new HashMap<String, JSONObject>();
			Iterator iter= botCommands.iterator();
			while(iter.hasNext()) {
				JSONObject row = (JSONObject) iter.next();
				String command= row.getString("name");
				String internalName= row.getString("internal_name");
				String description= row.getString("description");
				Boolean isEnabled= row.getBoolean("is_enabled");
				String config = null;
				// A missing or JSON-null configuration leaves config null, and the command is then
				// stored without one.
				if(row.has("configuration") && !row.isNull("configuration")) config = row.getString("configuration");
				if(isEnabled) {
					JSONObject obj= new JSONObject()
							.put("command", command)
							.put("description", description)
							.put("internalName", internalName);
					if(config != null && !config.isEmpty()) {
						try {
							// built-in command configurations need their backslashes escaped before parsing
							if(!internalName.contains("_custom")){
								config = config.replace("\\", "\\\\");
							}
							obj.put("configuration", new JSONObject(config));
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Keyed by internal name, so a later row with the same internal name replaces
					// an earlier one.
					serviceCommandMap.put(internalName, obj);
				}
			}
			// Re-reads the cache before storing because the outer map may have been replaced or
			// dropped during the API call. A fresh map is used if the entry is gone.
			commandMap = (HashMap<Long, HashMap>) CacheUtil.getFromCache("BOT_COMMANDS_MAP");
			if(commandMap == null) {
				commandMap = new HashMap<Long, HashMap>();
			}
			commandMap.put(serviceID, serviceCommandMap);
			CacheUtil.addToCache("BOT_COMMANDS_MAP", commandMap, list);
		}
		return serviceCommandMap;
	}
	
	/**
	 * Returns the cached commands the user may see, in HashMap iteration order rather than by id.
	 */
	public JSONArray getBotCommandsArray(Long serviceID, Long userID) throws Exception {
		HashMap commandsMap= getBotCommands(serviceID);
		Iterator iter= commandsMap.keySet().iterator();
		JSONArray commandArray= new JSONArray();
		while(iter.hasNext()) {
			String internalName= iter.next().toString();
			JSONObject commandObject= (JSONObject) commandsMap.get(internalName);
			
			// Because && binds tighter than ||, there are two separate exclusions. Technicians
			// never see chat or endChat, and users without the CreateRequests role never see
			// createRequest.
			if(ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && (internalName.equalsIgnoreCase("chat") || internalName.equalsIgnoreCase("endChat")) ||
					!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID) && internalName.equalsIgnoreCase("createRequest")) continue;
			
			commandArray.put(new JSONObject()
					.put("command", commandObject.getString("command"))
					.put("description", commandObject.getString("description"))
					.put("internalName", internalName));
		}
		
		return commandArray;
	}
	
	public void initBotCommands(Long serviceID) throws Exception {
		JSONArray commandArray = new JSONArray();
		commandArray.put(new JSONObject().put("command", "/view all requests").put("description", "shows all your requests").put("internalName", "viewAllRequests"));
		commandArray.put(new JSONObject().put("command", "/view open requests").put("description", "shows all your open requests").put("internalName", "viewOpenRequests"));
		commandArray.put(new JSONObject().put("command", "/create request").put("description", "Allows you to quick create request").put("internalName", "createRequest"));
		commandArray.put(new JSONObject().put("command", "/search requests").put("description", "shows requests with keyword in subject").put("internalName", "searchRequests"));
		commandArray.put(new JSONObject().put("command", "/pending approvals").put("description", "shows your pending approvals").put("internalName", "pendingApprovals"));
		commandArray.put(new JSONObject().put("command", "/overview").put("description", "displays an overview of requests and approvals").put("internalName", "overview"));
		commandArray.put(new JSONObject().put("command", "/help").put("description", "lists all available commands").put("internalName", "help"));
		// Outside MSP/SCP the selectInstance command is always offered. For MSP/SCP it is offered
		// only with MDH set up and more than one accessible portal; for example, two portals show
		// it and one portal hides it.
		boolean showSelectInstance = true;
		if(ServiceDeskUtil.isMSPOrSCP()){
			showSelectInstance = MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().getAccessiblePortals().size() > 1;
		}
		if(showSelectInstance) {
			commandArray.put(new JSONObject().put("command", "/select instance").put("description", "allows user to select from available portals").put("internalName", "selectInstance"));
		}
		commandArray.put(new JSONObject().put("command", "/chat").put("description", "initiates a new chat with technician (optional requestID)").put("internalName", "chat"));
		commandArray.put(new JSONObject().put("command", "/end chat").put("description", "ends ongoing chat with a technician").put("internalName", "endChat"));
		commandArray.put(new JSONObject().put("command", "/revoke").put("description", "revoke the user authorized from sdp").put("internalName", "revoke"));
		
		// With a null service ID the default list is built and then discarded, and nothing is
		// stored.
		if(serviceID != null) {
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			for (int i = 0; i < commandArray.length(); i++) {
				JSONObject command = commandArray.getJSONObject(i);
		        Row row = new Row("BOTCOMMANDS");
		        row.set("SERVICEID", serviceID);
		        row.set("COMMAND", command.getString("command"));
		        row.set("INTERNALNAME", command.getString("internalName"));
		        row.set("DESCRIPTION", command.getString("description"));
		        // None of the defaults above has a configuration, so CONFIGURATION is left unset
		        // for all of them.
		        if(command.has("configuration")) {
		        	row.set("CONFIGURATION", command.getString("configuration"));
		        }
		        dObj.addRow(row);
			}
			// A failed insert is logged and swallowed, so the caller cannot tell whether the rows
			// were stored.
			try {
				ResourcesUtil.getInstance().add(dObj);
			} catch (Exception e) {
				logger.log(Level.INFO, "Exception while adding service action field data.");
				e.printStackTrace();
			}
		}
	}
	
	public JSONObject handleIntegrationChat(Long userID, JSONObject inputData, String serviceName) throws Exception {
		// When the user has an ongoing chat, the input is sent as a text message. Otherwise a
		// requester chat is started and registered. When chat is disabled, msTeams gets a
		// localized sendActivity reply and other services get null.
		if(ChatUtil.getInstance().isChatEnabled(userID, com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserType())) {
			JSONObject chatObj;
			Long chatID = getIntegrationChatID(userID, serviceName);
			if(chatID != null) {
				inputData.put("type", "text");
				// Falls back to -1 when the user has no selected portal, so any real chat portal
				// differs from it and the switch below happens.
				Long selectedPortalID = (integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value")).optLong("selectedPortalID", -1);
				Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
				// The helpdesk is switched only when the chat lives in another portal. The finally
				// puts the selected portal back even if sending fails.
				if(!chatPortalID.equals(selectedPortalID)){
					MDHThreadLocal.setHelpdeskId(chatPortalID);
				}
				try {
					chatObj = ChatUtil.getInstance().performChatOperation("new_message", inputData, userID, chatID, null);
				} finally {
					if(!chatPortalID.equals(selectedPortalID)){
						MDHThreadLocal.setHelpdeskId(selectedPortalID);
					}
				}
			} else {
				if(inputData.has("request")) {
					// A request given for the chat must resolve through checkParentRequest. If it
					// does not, no chat is started and null is returned.
					Long requestId = WorkOrderUtil.getInstance().checkParentRequest(inputData.getLong("request"));
					if(requestId == null){
						return null;
					}
				}
				chatObj = ChatUtil.getInstance().startRequesterChat(userID, inputData, null, null, serviceName);
				// For msTeams, these two refusal messages are turned into a localized reply
				// instead of the raw chat object.
				if(chatObj.has("operationMesg") && (chatObj.getString("operationMesg").equals("api.new.request.chat.disabled.message") ||chatObj.getString("operationMesg").equals("api.chat.support.group.mandate")) && "msTeams".equals(serviceName)) {
					return new JSONObject().put("type","message").put("text",ResourcesUtil.getInstance().getLocalisedValue(userID, chatObj.getString("operationMesg"))).put("action", "sendActivity");
				}
				chatID= chatObj.getJSONObject("output_obj").getJSONObject("chat").getLong("id");
				// The chat is registered for the user only if ChatUtil still reports it as
				// existing. msTeams then gets the welcome message and other services get the chat
				// object.
				if(chatID != null && ChatUtil.getInstance().isChatExists(chatID)) {
					addBotChat(userID, chatID, serviceName);
					if("msTeams".equals(serviceName)) return new JSONObject().put("type","message").put("text",ChatUtil.getInstance().getChatWelcomeMessage()).put("action", "sendActivity");
				}
			}
			return chatObj;
		} else {
			if("msTeams".equals(serviceName)) return new JSONObject().put("type","message").put("text",ResourcesUtil.getInstance().getLocalisedValue(userID, "api.chat.disabled.message")).put("action", "sendActivity");
			else return null;
		}
	}
	
	/**
	 * Only a service missing from the map triggers a database load, which adds every ongoing chat
	 * of that service. For example, on the first msTeams lookup, chats from users 5 and 7 are
	 * added and user 9 gets null. A later lookup for user 9 does not query again unless the
	 * service entry has been evicted.
	 */
	public Long getIntegrationChatID(Long userID, String serviceName) throws Exception {
		if(activeBotChats.containsKey(serviceName)) {
			if(activeBotChats.get(serviceName).containsKey(userID)) {
				return (Long) activeBotChats.get(serviceName).get(userID);
			}
		} else {
			Long serviceID= IntegrationUtil.getInstance().getIntegrationServiceID(serviceName);
			if(serviceID != null) {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		        sql.addSelectColumn(Column.getColumn("Chat", "ID"));
		        sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
		        sql.addSelectColumn(Column.getColumn("Chat", "SENDERID"));
		        Criteria chatCrit= new Criteria(new Column("Chat", "SERVICEID"), serviceID, QueryConstants.EQUAL);
		        chatCrit= chatCrit.and(new Criteria(Column.getColumn("Chat", "STATUS"), ChatUtil.getInstance().getChatStatusID("ongoing"), QueryConstants.EQUAL));
		        sql.setCriteria(chatCrit);
		        DataObject chatObj= ResourcesUtil.getInstance().get(sql);
		        if(chatObj.containsTable("Chat")) {
		        	Iterator chatRows= chatObj.getRows("Chat");
		        	while(chatRows.hasNext()) {
		        		Row chatRow= (Row) chatRows.next();
		        		addBotChat((Long) chatRow.get("SENDERID"), (Long) chatRow.get("ID"), serviceName);
		        	}
		        }
			}
		}
		
		// Checked again after the load, since the queried rows may or may not include this user.
		if(activeBotChats.containsKey(serviceName) && activeBotChats.get(serviceName).containsKey(userID)) {
			return (Long) activeBotChats.get(serviceName).get(userID);
		}
		
		return null;
	}
	
	/**
	 * Closes the user's registered chat in the chat's own portal. Errors are printed, not thrown.
	 */
	public void endIntegrationChat(Long userID, String serviceName) {
		if(activeBotChats.containsKey(serviceName)) {
			if(activeBotChats.get(serviceName).containsKey(userID)) {
				Long chatID= (Long) activeBotChats.get(serviceName).get(userID);
				try {
					Long selectedPortalID = (integrationUtil.getFieldsData(serviceName, "user", userID.toString()).getJSONObject("value")).optLong("selectedPortalID", -1);
					Long chatPortalID = MDHSettings.getInstance().getHelpdeskId(chatID);
					if(!chatPortalID.equals(selectedPortalID)){
						MDHThreadLocal.setHelpdeskId(chatPortalID);
					}
					try {
						ChatUtil.getInstance().closeChat(chatID, userID, null);
					} finally {
						if(!chatPortalID.equals(selectedPortalID)){
							MDHThreadLocal.setHelpdeskId(selectedPortalID);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The entry is removed in finally, so a failed close still lets the user start
					// a new chat.
					removeBotChat(userID, serviceName);
				}
			}
		}
	}
	
	/**
	 * Creates the service's inner map on first use. Putting the map back refreshes the service's
	 * place in the outer LRU map.
	 */
	private void addBotChat(Long sdpUserID, Long chatID, String serviceName) {
		if(activeBotChats.containsKey(serviceName)) {
			Map serviceChatMap= activeBotChats.get(serviceName);
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
		} else {
			Map<Long, Long> serviceChatMap= Collections.synchronizedMap(new LRUMap(1000));
			serviceChatMap.put(sdpUserID, chatID);
			activeBotChats.put(serviceName, serviceChatMap);
		}
	}
	
	public void removeBotChat(Long userID, String serviceName) {
		Map<Long, Long> serviceMap= activeBotChats.get(serviceName);
		if(serviceMap != null) {
			serviceMap.remove(userID);
			// Putting the map back refreshes the service's recency. An emptied map stays in place,
			// so that service is not reloaded from the database.
			activeBotChats.put(serviceName, serviceMap);
		}
	}
	
	public void sendMessageToExtApplication(Long userID, String message, Long chatID, JSONObject chatObj) throws Exception {
		// The service name comes from ChatUtil's record of the chat. Only msTeams, and only while
		// its integration is enabled, gets the message forwarded.
		HashMap chatMap = ChatUtil.getInstance().getServiceChatMap(chatID);
		String serviceName = null;
		if(chatMap != null) {
			serviceName = (String) chatMap.get("serviceName");
		}
		JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
		if(serviceObject != null && serviceObject.optBoolean("isEnabled", false)) {
			if("msTeams".equals(serviceName)) {
				MicrosoftTeamsHandler.getInstance().sendChatMessage(userID, message, chatObj);
			}
		}
	}
	
	/**
	 * Updates ISENABLED directly in the table. This method leaves BOT_COMMANDS_MAP untouched, so
	 * getBotCommands keeps serving its cached set until that entry is dropped.
	 */
	public void toggleBotCommand(Long botCommandID, boolean isEnabled) throws Exception {
		UpdateQueryImpl updateQuery= new UpdateQueryImpl("BotCommands");
		updateQuery.setCriteria(new Criteria(new Column("BotCommands", "BOTCOMMANDID"), botCommandID, QueryConstants.EQUAL));
		updateQuery.setUpdateColumn("ISENABLED", isEnabled);
		ResourcesUtil.getInstance().update(updateQuery);
	}
}
