package com.calvodex.servicedesk.ziabot.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.subroutines.SDPSubRoutines;
import com.zlabs.ziabb.Bot;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The help desk's Zia bot as its settings hold it: its row in ZiaBot_Details (id and type,
 * "classic_bot" or "ask_zia"), its buttons, actions and nodes. The bot's conversations run on the
 * bot platform (the stand-in Bot), which gets its flow here: the nodes of ZiaBot_NodeDetails (the action each
 * runs, the node it goes on to) with their sections (ZiaBot_NodeSection), the memory and position of each user kept
 * in this program (InMemoryStorage, InMemoryState). A user's conversation is a Zia chat (Chat, ChatUsers, Chat_Info,
 * ChatMessages). Loading the bot here takes its type from the settings afresh.
 */
public class ZiaBotUtil {

	private static final Logger LOGGER = Logger.getLogger(ZiaBotUtil.class.getName());

	private static final Map<Long, Row> BOT_DETAILS = new ConcurrentHashMap<>();

	private static final Map<Long, Bot> BOTS = new ConcurrentHashMap<>();

	private static Row getBotDetails() throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		Long key = helpdeskId == null ? -1L : helpdeskId;
		Row row = BOT_DETAILS.get(key);
		if (row == null) {
			Criteria criteria = helpdeskId == null ? null : new Criteria(Column.getColumn("ZiaBot_Details", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("ZiaBot_Details", criteria);
			Iterator rows = dobj.getRows("ZiaBot_Details");
			if (!rows.hasNext()) {
				return null;
			}
			row = (Row) rows.next();
			BOT_DETAILS.put(key, row);
		}
		return row;
	}

	public static Long getBotId() throws Exception {
		Row row = getBotDetails();
		return row == null ? null : (Long) row.get("ID");
	}

	/**
	 * Whether the help desk's bot may answer in the chat embedded in other pages: it is set up and enabled, and its
	 * embedding is on.
	 */
	public static boolean isEmbedZiaAllowed() throws Exception {
		Row row = getBotDetails();
		return isZiaBotEnabled() && Boolean.TRUE.equals(row.get("IS_EMBED_ZIA_ENABLED"));
	}

	public static String getBotType() throws Exception {
		Row row = getBotDetails();
		return row == null ? null : (String) row.get("BOT_TYPE");
	}

	/**
	 * Forgets the bot's id and type read so far, so that the next call reads them again.
	 */
	public static void clearBotAndBotType() {
		BOT_DETAILS.clear();
		BOTS.clear();
	}

	/**
	 * Loads the help desk's bot of the given type: its settings are read again.
	 */
	public static void loadZiaBotAndNotifyUser(Long helpdeskId, boolean notifyUser, String botType) throws Exception {
		clearBotAndBotType();
		LOGGER.log(Level.INFO, "Zia bot of help desk {0} loaded as {1}", new Object[] {helpdeskId, botType});
	}

	public static void loadZiaBotAndNotifyUser(Long helpdeskId, boolean notifyUser, String botType, boolean isReload) throws Exception {
		loadZiaBotAndNotifyUser(helpdeskId, notifyUser, botType);
	}

	/**
	 * Reads the help desk's bot again: its type, and its flow, which the next conversation runs.
	 */
	public static void loadZiaBot(Long helpdeskId) throws Exception {
		loadZiaBotAndNotifyUser(helpdeskId, false, getBotType());
	}

	/**
	 * Whether the bot's flow was changed since it was last read, so that the user's chat starts again.
	 */
	public static boolean isZiaBotReloadInitiated(Long userId) {
		return !BOTS.containsKey(helpdeskKey());
	}

	public static DataObject getButtonDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", (Criteria) null);
	}

	public static DataObject getZiaBotActionsDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_ActionDetails", (Criteria) null);
	}

	public static DataObject getZiaBotNodeDetailsDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_NodeDetails", (Criteria) null);
	}

	private static Long helpdeskKey() {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		return helpdeskId == null ? -1L : helpdeskId;
	}

	/**
	 * The help desk's bot, its flow read from the node tables once: the start node is Ask Zia's agent node for an Ask
	 * Zia bot, else the options menu.
	 */
	public static Bot getBot() {
		return BOTS.computeIfAbsent(helpdeskKey(), key -> {
			try {
				String startNode = getNodeIdByInternalName(isAskZia() ? "ask_agent" : "default_options_menu_1");
				Bot bot = new Bot(ZiaBotConstants.BOT_ID, startNode, new InMemoryStorage(), new InMemoryState());
				bot.setSubRoutine(new SDPSubRoutines());
				bot.setDynaOptions(new DynaBotOps());
				String prefix = ZiaBotConstants.BOT_ID + ZiaBotConstants.SEPERATOR;
				DataObject nodes = getZiaBotNodeDetailsDO();
				for (Iterator it = nodes.getRows("ZiaBot_NodeDetails"); it.hasNext();) {
					Row row = (Row) it.next();
					Bot.Node node = bot.getFlow().getBotNode(prefix + row.get("ID"));
					node.setAction((String) row.get("ACTION_NAME"));
					node.setNextNode(row.get("NEXT_NODE_ID") == null ? null : prefix + row.get("NEXT_NODE_ID"));
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ZiaBot_NodeSection"));
				query.addSelectColumn(Column.getColumn("ZiaBot_NodeSection", "*"));
				query.addSortColumn(new SortColumn(Column.getColumn("ZiaBot_NodeSection", "SECTION_ORDER"), true));
				for (Iterator it = DataAccessUtil.getInstance().get(query).getRows("ZiaBot_NodeSection"); it.hasNext();) {
					Row row = (Row) it.next();
					JSONObject section = row.get("VARIABLE") != null ? new JSONObject().put("variable", row.get("VARIABLE")) : new JSONObject().put("text", row.get("TITLE"));
					bot.getFlow().getBotNode(prefix + row.get("NODE_ID")).getSections().add(section);
				}
				return bot;
			} catch (Exception e) {
				throw new IllegalStateException("The Zia bot's flow could not be read", e);
			}
		});
	}

	public static boolean isZiaBotEnabled() throws Exception {
		Row row = getBotDetails();
		return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
	}

	public static boolean isAskZia() throws Exception {
		return "ask_zia".equals(getBotType());
	}

	public static String getNodeIdByInternalName(String internalName) throws Exception {
		Object id = getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ID", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), internalName, QueryConstants.EQUAL));
		return id == null ? null : id.toString();
	}

	public static DataObject SDPBotDO() throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_NodeSection", (Criteria) null);
	}

	public static String escapeBackslash(String input) {
		return input == null ? null : input.replace("\\", "\\\\");
	}

	/**
	 * A text of the bot's flow is a key of the resource bundle or the text itself.
	 */
	public static String translate(String text, SDResourceBundle bnd) {
		return bnd.getString(text);
	}

	/**
	 * An option or node whose scope names a user type ("requester" or "technician") is shown to users of that type only.
	 */
	public static boolean isOptionAllowed(JSONObject scope) throws Exception {
		String userType = scope == null ? "" : scope.optString("user_type");
		return userType.isEmpty() || userType.equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType());
	}

	public static JSONObject getNodeScope(String nodeId) throws Exception {
		Object userType = getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "USER_SCOPE", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), Long.valueOf(nodeId), QueryConstants.EQUAL));
		return new JSONObject().put("user_type", userType == null ? "" : userType);
	}

	/**
	 * The flags that one pass through the flow leaves in the user's memory go once the user is back at the start node.
	 */
	public static void clearFlagsInMemory(String nodeId, Map memMap, Long portalId) {
		try {
			if (memMap != null && nodeId != null && nodeId.equals(getBot().getFlow().getStartNode())) {
				clearFlagsInMemory(memMap, portalId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "The bot's flags could not be cleared", e);
		}
	}

	public static void clearFlagsInMemory(Map memMap, Long portalId) {
		if (memMap == null) {
			return;
		}
		for (String flag : new String[] {"is_unauthorized_node", "bypass_node_id", "is_incident_ticket_flow", "is_incident_catalog_shown", "is_template_id_selected", "suggested_solution_ids", "is_gpt_solution_suggestion"}) {
			memMap.remove(flag);
		}
	}

	public static void loadLastReplyIntoBotMemory(String reply, String variable) throws Exception {
		getBot().getMemory().save(ServiceDeskUtil.getInstance().getUserId().toString(), variable, reply);
	}

	/**
	 * The slash commands of the bot: its buttons' names.
	 */
	public static JSONArray getBotSampleSentences() throws Exception {
		JSONArray sentences = new JSONArray();
		for (Iterator it = getButtonDO().getRows("ZiaBot_ButtonDetails"); it.hasNext();) {
			sentences.put(((Row) it.next()).get("NAME"));
		}
		return sentences;
	}

	/**
	 * The user's ongoing Zia chat, started when there is none (first_conversation).
	 */
	public static JSONObject getChatId(Long userId) throws Exception {
		JSONArray active = ChatUtil.getInstance().getUserActiveZiaChats(userId);
		if (!active.isEmpty()) {
			return active.getJSONObject(0).put("first_conversation", false);
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row chat = new Row("Chat");
		chat.set("CHAT_ENTITY", ChatUtil.getInstance().getZiaChatEntity());
		chat.set("STATUS", ChatUtil.getInstance().getChatStatusID("ongoing"));
		chat.set("START", System.currentTimeMillis());
		chat.set("LAST_MESG_TIME", System.currentTimeMillis());
		chat.set("SENDERID", userId);
		chat.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		dobj.addRow(chat);
		dobj = DataAccessUtil.getInstance().add(dobj);
		Long chatId = (Long) dobj.getFirstValue("Chat", "ID");
		ChatUtil.getInstance().addMemberToChat(chatId, userId);
		Long chatInfoId = addChatMessage(chatId, userId, "zia", null, new JSONObject().put("status", "action_completion"));
		return new JSONObject().put("chat_id", chatId).put("chat_infoid", chatInfoId).put("first_conversation", true);
	}

	private static Long addChatMessage(Long chatId, Long fromUser, String type, String message, JSONObject json) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row info = new Row("Chat_Info");
		info.set("CHATID", chatId);
		info.set("TIME", System.currentTimeMillis());
		info.set("FROMUSER", fromUser);
		info.set("TYPE", type);
		dobj.addRow(info);
		dobj = DataAccessUtil.getInstance().add(dobj);
		Long chatInfoId = (Long) dobj.getFirstValue("Chat_Info", "CHAT_INFOID");
		DataObject messages = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("ChatMessages");
		row.set("CHAT_INFOID", chatInfoId);
		row.set("MESSAGE", message);
		row.set("JSON", json.toString());
		messages.addRow(row);
		DataAccessUtil.getInstance().add(messages);
		if (chatId != null) {
			UpdateQuery chat = new UpdateQueryImpl("Chat");
			chat.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
			chat.setUpdateColumn("LAST_MESG_TIME", System.currentTimeMillis());
			DataAccessUtil.getInstance().update(chat);
		}
		return chatInfoId;
	}

	/**
	 * Keeps the user's message (messageStr, chatid, nodeid, status) in the chat; returns its id.
	 */
	public static Long addUserReply(JSONObject reply) throws Exception {
		Long chatId = reply.has("chatid") ? reply.getLong("chatid") : null;
		return addChatMessage(chatId, ServiceDeskUtil.getInstance().getUserId(), "user", reply.optString("messageStr"), reply);
	}

	/**
	 * Keeps the bot's answer (its messages, chat_id, nodeid) in the chat; returns its id.
	 */
	public static Long addZiaReply(JSONObject answer) throws Exception {
		Long chatId = answer.has("chat_id") ? answer.getLong("chat_id") : null;
		return addChatMessage(chatId, null, "zia", null, answer);
	}

	/**
	 * The chat's messages so far, oldest first: the user's text, the bot's answers as they were sent.
	 */
	public static JSONArray getUserActiveChat(long chatId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Chat_Info"));
		query.addJoin(new com.adventnet.ds.query.Join("Chat_Info", "ChatMessages", new String[] {"CHAT_INFOID"}, new String[] {"CHAT_INFOID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("Chat_Info", "*"));
		query.addSelectColumn(Column.getColumn("ChatMessages", "*"));
		query.setCriteria(new Criteria(Column.getColumn("Chat_Info", "CHATID"), chatId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "CHAT_INFOID"), true));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		JSONArray transcript = new JSONArray();
		for (Iterator it = dobj.getRows("Chat_Info"); it.hasNext();) {
			Row info = (Row) it.next();
			Row message = dobj.getRow("ChatMessages", new Criteria(Column.getColumn("ChatMessages", "CHAT_INFOID"), info.get("CHAT_INFOID"), QueryConstants.EQUAL));
			JSONObject json = new JSONObject((String) message.get("JSON"));
			if ("user".equals(info.get("TYPE"))) {
				transcript.put(new JSONObject().put("id", info.get("CHAT_INFOID")).put("sender", "user").put("message", message.get("MESSAGE")).put("time", String.valueOf(info.get("TIME"))));
			} else if (json.has("messages")) {
				transcript.put(json.put("id", info.get("CHAT_INFOID")).put("sender", "zia"));
			}
		}
		return transcript;
	}

	/**
	 * Whether the chat's message ended what the user asked for: not a step that waits for more.
	 */
	public static boolean isCompletedChat(long chatInfoId) throws Exception {
		Object json = DataAccessUtil.getInstance().get("ChatMessages", new Criteria(Column.getColumn("ChatMessages", "CHAT_INFOID"), chatInfoId, QueryConstants.EQUAL)).getFirstValue("ChatMessages", "JSON");
		if (json == null) {
			return true;
		}
		String status = new JSONObject((String) json).optString("status");
		return !"action_active".equals(status) && !"param_prompt".equals(status);
	}

	/**
	 * Notes the bot's last message time on the user's Zia chat, which the welcome back reads.
	 */
	public static void notifyZiaBotMsg(Long userId) throws Exception {
		JSONArray active = ChatUtil.getInstance().getUserActiveZiaChats(userId);
		if (!active.isEmpty()) {
			UpdateQuery users = new UpdateQueryImpl("ChatUsers");
			users.setCriteria(new Criteria(Column.getColumn("ChatUsers", "CHATID"), active.getJSONObject(0).getLong("chat_id"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL)));
			users.setUpdateColumn("LAST_MESG_TIME", System.currentTimeMillis());
			DataAccessUtil.getInstance().update(users);
		}
	}

	/**
	 * The options that the user's node lists, narrowed to those whose label holds the text searched.
	 */
	public static JSONArray getOptionSearch(JSONObject searchObj) throws Exception {
		Long userId = searchObj.getLong("user_id");
		Object variable = SDPBotDO().getValue("ZiaBot_NodeSection", "VARIABLE", new Criteria(Column.getColumn("ZiaBot_NodeSection", "NODE_ID"), Long.valueOf(searchObj.getString("node_id")), QueryConstants.EQUAL));
		JSONObject input = new JSONObject().put("user_id", userId).put("memory_map", searchObj.optJSONObject("memory_map"));
		JSONArray options;
		if ("select_servicecatalog".equals(variable) || "select_incidentcatalog".equals(variable)) {
			options = searchCatalog(input, "select_servicecatalog".equals(variable));
		} else if ("select_servicetemplate".equals(variable) || "select_incidenttemplate".equals(variable)) {
			options = searchTemplate(input, "select_servicetemplate".equals(variable));
		} else if ("select_solutiontopic".equals(variable)) {
			options = searchSolutionTopic(input);
		} else if ("site_list".equals(variable)) {
			options = listOptions("site", new JSONObject(), userId, "name");
		} else {
			options = new JSONArray();
		}
		String searched = searchObj.getString("search_str").toLowerCase();
		JSONArray found = new JSONArray();
		for (int i = 0; i < options.length(); i++) {
			if (options.getJSONObject(i).optString("label").toLowerCase().contains(searched)) {
				found.put(options.getJSONObject(i));
			}
		}
		return found;
	}

	/**
	 * An entity's records that the user may see, as the bot's options: id and label.
	 */
	private static JSONArray listOptions(String entity, JSONObject listInfo, Long userId, String labelField) throws Exception {
		if (!listInfo.has("row_count")) {
			listInfo.put("row_count", 100);
		}
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity, new JSONObject().put("list_info", listInfo), null, null, null, userId, false, false, null, null, null, false);
		JSONArray rows = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
		JSONArray options = new JSONArray();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			options.put(new JSONObject().put("id", String.valueOf(row.get("id"))).put("label", row.optString(labelField)));
		}
		return options;
	}

	public static JSONArray searchCatalog(JSONObject input, boolean isService) throws Exception {
		return listOptions(isService ? "service_category" : "category", new JSONObject(), input.getLong("user_id"), "name");
	}

	public static JSONArray searchTemplate(JSONObject input, boolean isService) throws Exception {
		return listOptions("request_template", new JSONObject().put("search_criteria", new JSONObject().put("field", "is_service_template").put("condition", "is").put("value", isService)), input.getLong("user_id"), "name");
	}

	public static JSONArray searchSolutionTopic(JSONObject input) throws Exception {
		return listOptions("topic", new JSONObject(), input.getLong("user_id"), "name");
	}

	private static JSONArray listOptions(String path, String entity, JSONObject input, String labelField) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(entity, new JSONObject().put("list_info", new JSONObject().put("row_count", 100)), SDPAPIUtil.getNavigationInfo(path), null, null, input.getLong("user_id"), false, false, null, null, null, false);
		JSONArray rows = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray(apiRequest.entity.getPluralName());
		JSONArray options = new JSONArray();
		for (int i = 0; rows != null && i < rows.length(); i++) {
			options.put(new JSONObject().put("id", String.valueOf(rows.getJSONObject(i).get("id"))).put("label", rows.getJSONObject(i).optString(labelField)));
		}
		return options;
	}

	private static String remembered(JSONObject input, String variable) {
		JSONObject memory = input.optJSONObject("memory_map");
		if (memory == null && input.has("memory_map")) {
			memory = new JSONObject((Map) input.get("memory_map"));
		}
		return memory == null ? null : memory.optString(variable, null);
	}

	/** The tasks of the request whose id the user gave under the variable. */
	public static JSONArray searchRequestTask(JSONObject input, String requestVariable) throws Exception {
		return listOptions("/requests/" + remembered(input, requestVariable) + "/tasks", "request_task", input, "title");
	}

	/** The comments of the task chosen to be updated. */
	public static JSONArray searchTaskComment(JSONObject input) throws Exception {
		return listOptions("/requests/" + remembered(input, "requestid_update_taskcomments") + "/tasks/" + remembered(input, "updatecomments_task") + "/comments", "task_comment", input, "content");
	}

	/** The notes of the request chosen to have a note updated. */
	public static JSONArray searchRequestNotes(JSONObject input) throws Exception {
		return listOptions("/requests/" + remembered(input, "updatenotes_requestid") + "/notes", "request_note", input, "description");
	}

	/** A request field's values (category, status, priority, mode, ...). */
	public static JSONArray searchRequestFields(JSONObject input, String entityName) throws Exception {
		return listOptions(entityName, new JSONObject(), input.getLong("user_id"), "name");
	}

	/** The announcement types: the announcements shown to requesters too (public) and those shown to technicians only. */
	public static JSONArray searchAnnouncementType(JSONObject input) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(input.getLong("user_id"));
		return new JSONArray().put(new JSONObject().put("id", "true").put("label", bnd.getString("common.requester")))
				.put(new JSONObject().put("id", "false").put("label", bnd.getString("common.technician")));
	}

	/** The requests (my_approval "a") or changes waiting for the user's approval. */
	public static JSONArray searchPendingApproval(JSONObject input) throws Exception {
		String module = "a".equals(remembered(input, "my_approval")) ? "request" : "change";
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONArray options = new JSONArray();
		for (Object approval : com.calvodex.servicedesk.utils.SDPBotUtil.getInstance().getPendingApprovals(userId)) {
			JSONObject entity = ((JSONObject) approval).optJSONObject(module);
			if (entity != null) {
				options.put(new JSONObject().put("id", String.valueOf(entity.get("id"))).put("label", entity.optString("request".equals(module) ? "subject" : "title")));
			}
		}
		return options;
	}

	/** The user's pending approval of the request or change. */
	public static JSONObject getApproval(Long userId, String module, Long entityId) throws Exception {
		for (Object approval : com.calvodex.servicedesk.utils.SDPBotUtil.getInstance().getPendingApprovals(userId)) {
			JSONObject entity = ((JSONObject) approval).optJSONObject(module);
			if (entity != null && entityId.equals(entity.optLong("id"))) {
				return (JSONObject) approval;
			}
		}
		throw new IllegalArgumentException("No approval of " + module + " " + entityId + " waits for user " + userId);
	}

	/** Whether the id given is one of a record the user may see. */
	public static boolean isValidInput(JSONObject input) throws Exception {
		String id = input.optString("entityid");
		if (!id.matches("\\d{1,18}")) {
			return false;
		}
		APIRequest apiRequest = SDPAPIUtil.invokeGetAPI(input.getString("entity"), Long.valueOf(id), null, ServiceDeskUtil.getInstance().getUserId(), false, false, false, null);
		return apiRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getLong("status_code") == 2000L;
	}

	private static JSONObject reply(String messageType, JSONObject details) {
		return new JSONObject().put("type", "list").put("list", new JSONArray().put(new JSONObject().put("message_type", messageType).put("message_details", details)));
	}

	/** The answer to an input that names nothing: asked again, or back to the start after a retry. */
	public static JSONObject getInvalidResponse(JSONObject input) throws Exception {
		SDResourceBundle bnd = (SDResourceBundle) input.get("bnd");
		JSONObject json = reply("invalid-input", new JSONObject().put("text", bnd.getString("zia.bot.error")).put("action_status", "param_prompt"));
		if (input.optBoolean("is_retried")) {
			json.put("forward", ZiaBotConstants.BOT_ID + ZiaBotConstants.SEPERATOR + getBot().getFlow().getStartNode());
		}
		return json.put("key", "invalid");
	}

	/** The answer when the action has nothing to list. */
	public static JSONObject getEmptyResponse(JSONObject input) throws Exception {
		SDResourceBundle bnd = (SDResourceBundle) input.get("bnd");
		JSONObject json = reply("no-data", new JSONObject().put("text", bnd.getString("sdp.common.nodata")).put("action_status", "action_completion"));
		if (input.has("forward")) {
			json.put("forward", input.getString("forward"));
		}
		return json;
	}

	/** The answer of an API call the action made: its success message (with the record's link), else its error. */
	public static JSONObject getOutputResponse(APIRequest apiRequest, JSONObject messObj) throws Exception {
		JSONObject result = apiRequest.result.getResultJSON(EntityOperation.ADD);
		Object status = result.get("response_status");
		JSONObject statusObj = status instanceof JSONArray ? ((JSONArray) status).getJSONObject(0) : (JSONObject) status;
		if ("success".equals(statusObj.optString("status"))) {
			JSONObject details = new JSONObject().put("text", messObj.getString("success_message")).put("action_status", messObj.optString("action_status", "action_completion"));
			if (messObj.optBoolean("link_required") && apiRequest.er.getData() instanceof JSONObject) {
				details.put("entity", messObj.optString("entity")).put("entity_id", ((JSONObject) apiRequest.er.getData()).opt("id"));
			}
			return reply(messObj.optString("message_type", "text"), details).put("key", messObj.optString("forward_key", "success"));
		}
		JSONArray messages = statusObj.optJSONArray("messages");
		String error = messages == null || messages.isEmpty() ? statusObj.optString("status") : messages.getJSONObject(0).optString("message");
		return getOutputResponse(error, "text", "action_completion").put("key", "failure");
	}

	public static JSONObject getOutputResponse(String text, String messageType, String actionStatus) {
		return reply(messageType, new JSONObject().put("text", text).put("action_status", actionStatus));
	}

	/** How a list of the module shows in the chat: the module whose rows it lists. */
	public static void setListViewPropertiesForModule(String module, SDResourceBundle bnd, JSONObject responseObject) {
		responseObject.put("listview_properties", new JSONObject().put("module", module));
	}

	/** Counts one more use of the action (ZiaBot_ActionDetails.HIT_COUNT). */
	public static void loadActionHitCount(String actionName) throws Exception {
		countHit("ZiaBot_ActionDetails", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ACTION_NAME"), actionName, QueryConstants.EQUAL));
	}

	/** Counts one more visit of the node (ZiaBot_NodeDetails.HIT_COUNT). */
	public static void loadNodeHitCount(Long nodeId) throws Exception {
		countHit("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), nodeId, QueryConstants.EQUAL));
	}

	private static void countHit(String table, Criteria criteria) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get(table, criteria);
		if (dobj.isEmpty()) {
			return;
		}
		for (Iterator it = dobj.getRows(table); it.hasNext();) {
			Row row = (Row) it.next();
			Long hits = (Long) row.get("HIT_COUNT");
			row.set("HIT_COUNT", hits == null ? 1L : hits + 1);
			dobj.updateRow(row);
		}
		DataAccessUtil.getInstance().update(dobj);
	}

	/** The bot's action that shows the custom function's output. */
	public static Row getActionRowByCF(Long customFunctionId) throws Exception {
		return DataAccessUtil.getInstance().get("ZiaBot_ActionDetails", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "CUSTOMFUNCTIONID"), customFunctionId, QueryConstants.EQUAL)).getFirstRow("ZiaBot_ActionDetails");
	}

	/**
	 * How the bot lists each v3 entity that a custom function's output holds (conf/ziabot/entity_properties.json under
	 * the home: plural name, list fields, sub-entities).
	 */
	public static JSONObject getEntityPropertiesJSON() throws Exception {
		java.io.File file = new java.io.File(System.getProperty("server.home", "server"), "conf/ziabot/entity_properties.json");
		return file.exists() ? new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), java.nio.charset.StandardCharsets.UTF_8)) : new JSONObject();
	}

	/** The solutions that match the text, as the bot lists them (data), with the text of each to curate (solution_chunks). */
	public static JSONObject getSolutionResponseFromVectorSearch(JSONObject input) throws Exception {
		JSONObject found = com.calvodex.servicedesk.utils.SDPBotUtil.getInstance().searchSolutions(input.getLong("user_id"), input.getString("search_str"));
		JSONArray solutions = found.optJSONArray("solutions");
		if (solutions == null || solutions.isEmpty()) {
			return null;
		}
		JSONArray data = new JSONArray();
		JSONArray chunks = new JSONArray();
		for (int i = 0; i < solutions.length(); i++) {
			JSONObject solution = solutions.getJSONObject(i);
			data.put(new JSONObject().put("id", String.valueOf(solution.get("id"))).put("title", solution.optString("title")));
			chunks.put(new JSONObject().put("id", solution.get("id") + "_chunk_0").put("content", solution.optString("title") + "\n" + solution.optString("description")));
		}
		SDResourceBundle bnd = (SDResourceBundle) input.get("bnd");
		JSONObject details = new JSONObject().put("data", data).put("solution_chunks", chunks).put("module", "solution").put("response_format", "json")
				.put("display_columns", new JSONArray().put("id").put("title")).put("action_status", "param_prompt");
		setListViewPropertiesForModule("solution", bnd, details);
		return reply("list", details);
	}

	/**
	 * Asks the AI service (use case solution_suggestion_curation) which of the solutions' chunks answer the query:
	 * {"suggestion", "ids"}; none when the call fails.
	 */
	public static String narrowDownSolutionsUsingGPT(JSONArray chunks, JSONArray alreadySuggested, String query, boolean isServiceFlow) throws Exception {
		JSONObject platformAI = new JSONObject().put("query", query).put("solution_chunks", chunks).put("excluded_ids", alreadySuggested).put("is_service_flow", isServiceFlow);
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, new JSONObject().put("platform_ai", platformAI),
				ServiceDeskUtil.getInstance().getUserId(), "solution_suggestion_curation", null, false, false, false, false, null, false);
		if (com.calvodex.sdpod.v3api.message.MessageType.FAILED.equals(apiRequest.er.getFinalStatus())) {
			return new JSONObject().put("suggestion", "").put("ids", new JSONArray()).toString();
		}
		return ((JSONObject) apiRequest.result.er.getData()).getString("query_response");
	}

	/**
	 * The template that Zia's template prediction gives the subject: -1 while the prediction is off (Zia's models are
	 * the AI service's).
	 */
	public static JSONObject ziaBotTemplatePrediction(String subject, boolean isServiceFlow) throws Exception {
		return new JSONObject().put("template", -1L).put("predictedBy", "zia");
	}

	/**
	 * The button of the bot's flow that runs the action ("" when the start node runs it), none when nothing uses it.
	 */
	public static String isActionInUse(Long actionId) throws Exception {
		Row button = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ACTIONID"), actionId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"), true, QueryConstants.EQUAL))).getFirstRow("ZiaBot_ButtonDetails");
		if (button != null) {
			return (String) button.get("NAME");
		}
		Object action = getZiaBotActionsDO().getValue("ZiaBot_ActionDetails", "ACTION_NAME", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ID"), actionId, QueryConstants.EQUAL));
		String startNode = getBot().getFlow().getStartNode();
		Object startAction = getZiaBotNodeDetailsDO().getValue("ZiaBot_NodeDetails", "ACTION_NAME", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "ID"), startNode == null ? null : Long.valueOf(startNode), QueryConstants.EQUAL));
		return action != null && action.equals(startAction) ? "" : null;
	}

	/**
	 * The enabled button under which the button stands, none when no other button leads to it.
	 */
	public static String isButtonInUse(Long buttonId) throws Exception {
		Row parent = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"),
				getButtonDO().getValue("ZiaBot_ButtonDetails", "PARENT_BUTTON_ID", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonId, QueryConstants.EQUAL)), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "IS_ENABLED"), true, QueryConstants.EQUAL))).getFirstRow("ZiaBot_ButtonDetails");
		return parent == null ? null : (String) parent.get("NAME");
	}

	private static void updateOrDelete(String table, Long id, String operation, Boolean isEnabled) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(table, "ID"), id, QueryConstants.EQUAL);
		if ("delete".equals(operation)) {
			DataAccessUtil.getInstance().delete(criteria);
		} else {
			UpdateQuery query = new UpdateQueryImpl(table);
			query.setCriteria(criteria);
			query.setUpdateColumn("IS_ENABLED", isEnabled);
			DataAccessUtil.getInstance().update(query);
		}
		BOTS.clear();
	}

	/** Enables or disables ("update") the action, or deletes it; the bot's flow is read again. */
	public static void updateOrDeleteAction(Long actionId, String operation, Boolean isEnabled) throws Exception {
		updateOrDelete("ZiaBot_ActionDetails", actionId, operation, isEnabled);
	}

	public static void updateOrDeleteButton(Long buttonId, String operation, Boolean isEnabled) throws Exception {
		updateOrDelete("ZiaBot_ButtonDetails", buttonId, operation, isEnabled);
	}

	public static JSONObject getActionDetails(Long actionId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("ZiaBot_ActionDetails", new Criteria(Column.getColumn("ZiaBot_ActionDetails", "ID"), actionId, QueryConstants.EQUAL)).getFirstRow("ZiaBot_ActionDetails");
		return new JSONObject().put("name", row.get("ACTION_NAME")).put("isDefault", Boolean.TRUE.equals(row.get("ISDEFAULT")));
	}

	public static JSONObject getButtonDetails(Long buttonId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("ZiaBot_ButtonDetails", new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "ID"), buttonId, QueryConstants.EQUAL)).getFirstRow("ZiaBot_ButtonDetails");
		return new JSONObject().put("name", row.get("NAME")).put("isDefault", Boolean.TRUE.equals(row.get("IS_DEFAULT")));
	}

	/** The bot's actions, as the designer lists them. */
	public static JSONObject getZiaActionsJSON(Long userId) throws Exception {
		JSONArray actions = new JSONArray();
		for (Iterator it = getZiaBotActionsDO().getRows("ZiaBot_ActionDetails"); it.hasNext();) {
			Row row = (Row) it.next();
			actions.put(new JSONObject().put("id", String.valueOf(row.get("ID"))).put("name", row.get("ACTION_NAME")).put("description", row.get("DESCRIPTION"))
					.put("is_default", Boolean.TRUE.equals(row.get("ISDEFAULT"))).put("is_enabled", !Boolean.FALSE.equals(row.get("IS_ENABLED"))));
		}
		return new JSONObject().put("actions", actions);
	}

	/** The bot's settings (ZiaBot_Properties), name to value. */
	public static JSONObject getZiaBotProperties() throws Exception {
		JSONObject properties = new JSONObject();
		for (Iterator it = DataAccessUtil.getInstance().get("ZiaBot_Properties", (Criteria) null).getRows("ZiaBot_Properties"); it.hasNext();) {
			Row row = (Row) it.next();
			properties.put((String) row.get("NAME"), row.get("VALUE") == null ? "" : row.get("VALUE"));
		}
		return properties;
	}

	/** Keeps the bot's look (name, picture, ...) the administrator chose, each as a setting of the bot. */
	public static void updateBotPersonalization(JSONObject personalization, Long userId) throws Exception {
		for (String name : personalization.keySet()) {
			Criteria criteria = new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), name, QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("ZiaBot_Properties", criteria);
			Row row = dobj.isEmpty() ? new Row("ZiaBot_Properties") : dobj.getFirstRow("ZiaBot_Properties");
			row.set("NAME", name);
			row.set("VALUE", String.valueOf(personalization.get(name)));
			if (dobj.isEmpty()) {
				dobj.addRow(row);
				DataAccessUtil.getInstance().add(dobj);
			} else {
				dobj.updateRow(row);
				DataAccessUtil.getInstance().update(dobj);
			}
		}
	}

	/** Whether the bot answers in the chat that other pages embed. */
	public static JSONObject getEmbedZiaDetails() throws Exception {
		return new JSONObject().put("is_embed_zia_enabled", isEmbedZiaAllowed());
	}

	public static boolean isZiaBotActionButtonEntity(com.calvodex.sdpod.v3api.entity.Entity entity) {
		return "zia_bot_action".equals(entity.getName()) || "zia_bot_button".equals(entity.getName());
	}

	/** The audit history of the entity's records (of the help desk's, when asked). */
	public static Criteria getAdditionalEntityCriteria(com.calvodex.sdpod.v3api.entity.Entity entity, boolean isHelpdeskScoped) {
		Criteria criteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), entity.getName(), QueryConstants.EQUAL);
		return isHelpdeskScoped && MDHThreadLocal.getHelpdesk() != null ? criteria.and(new Criteria(Column.getColumn("AdminAuditHistory", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)) : criteria;
	}
}
