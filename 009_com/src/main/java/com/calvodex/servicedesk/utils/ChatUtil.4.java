package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private Map<Long, HashMap> activeChats;

	private ArrayList chatDisabledTechList = null;
	private boolean isAutoReqCreate = false;

	/**
	 * The name comes from allUsersObj when it holds the id; otherwise it is looked up.
	 */
	private JSONObject getChatUserObject(Long id, JSONObject allUsersObj, boolean is_tech_chat) throws Exception {
		JSONObject userObj = new JSONObject();
		userObj.put("id", id);
		if (allUsersObj != null && allUsersObj.has(id.toString())) {
			userObj.put("name", allUsersObj.getString(id.toString()));
		} else {
			userObj.put("name", sdUtil.getUserName(id));
		}
		String status = "offline";
		// In a technician chat, a user counts as online only when marked online as a technician
		// and also logged in. Otherwise, being logged in is enough.
		if (is_tech_chat && techUtil.isTechnicianOnline(id, "Technician") && notifUtil.isUserLoggedIn(id.toString())) {
			status = "online";
		} else if (!is_tech_chat && notifUtil.isUserLoggedIn(id.toString())) {
			status = "online";
		}
		userObj.put("status", status);
		return userObj;
	}

	private void addChatMapInfo(Long chatId) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			Join joinChatUser = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
					2);
			sql.addJoin(joinChatUser);

			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "IS_TECH_CHAT"));

			sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "TIME"));

			sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));

			Criteria chatCrit = new Criteria(new Column("Chat", "ID"), chatId, 0);
			chatCrit = chatCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 2));
			sql.setCriteria(chatCrit);

			DataObject chatObj = DataAccess.get(sql);

			// No Chat row means nothing is cached, and isChatExists then reports the chat as
			// missing.
			if (chatObj.containsTable("Chat")) {
				HashMap chatMap = new HashMap();
				Row chatRow = chatObj.getRow("Chat");
				Long stautsId = (Long) chatRow.get("STATUS");
				// The cache keeps the status name rather than its id, which is what getChatStatus
				// compares against.
				chatMap.put("status", getChatStatusName(stautsId));
				chatMap.put("is_tech_chat", (Boolean) chatRow.get("IS_TECH_CHAT"));

				ArrayList usersList = new ArrayList();
				// Rows are sorted by TIME ascending, so the earliest active participant is taken
				// as the requester.
				Row firstRow = chatObj.getFirstRow("ChatUsers"); // returns the first row to know requester
				if (firstRow != null) {
					Long requesterId = (Long) firstRow.get("USERID");
					usersList.add(requesterId.toString());
				}
				// This walks to the final row, the most recently joined active participant, who is
				// taken as the user currently handling the chat.
				Iterator chatUsersItr = chatObj.getRows("ChatUsers");
				Row lastRow = null;
				while (chatUsersItr.hasNext()) {
					lastRow = (Row) chatUsersItr.next();
				} // returns the last row to know current user in chat
				if (lastRow != null) {
					Long userId = (Long) lastRow.get("USERID");
					// With a single active participant the first and last rows match, so the list
					// holds one id. It never holds more than two, and ids are stored as strings.
					if (!usersList.contains(userId.toString())) {
						usersList.add(userId.toString());
					}
				}
				chatMap.put("users", usersList);
				activeChats.put(chatId, chatMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cache is checked first, and the database is queried only on a miss.
	 */
	public boolean isChatExists(Long chatId) {
		if (activeChats.containsKey(chatId)) {
			return true;
		}
		addChatMapInfo(chatId); // load the chat from the database when it is not cached
		if (activeChats.containsKey(chatId)) {
			return true;
		}
		return false;
	}

	/**
	 * The result stays "error" unless a branch succeeds. An unrecognised action leaves
	 * operation_message null.
	 */
	public JSONObject performChatOperation(String action, JSONObject inputObj, Long userId, Long chatId,
			SDPAPIForm apiForm) throws Exception {
		JSONObject returnObj = new JSONObject();
		String result = "error";
		String operationMesg = null;
		if ("pickup".equals(action)) { // Accept chat
			if (checkIsUserPermitted(chatId, userId, action)) {
				boolean isAccepted = acceptChat(userId, chatId, apiForm);
				if (isAccepted) {
					result = "success";
					operationMesg = "api.chat.accept.chat.success";
				}
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		} else if ("new_message".equals(action)) { // add new message / note / notify
			// Most actions check the chat status before the user's permission. create_request and
			// close_create_request check permission first.
			String chat_status = getChatStatus(chatId);
			if (!"Completed".equals(chat_status) && !"Dropped".equals(chat_status)) {
				if (checkIsUserPermitted(chatId, userId, action)) {
					String mesgType = inputObj.getString("type");
					// The message is trimmed, so whitespace-only input is rejected as empty. The
					// 2000-character limit applies to the trimmed text.
					String message = inputObj.getString("message").trim();
					int len = message.length();
					if (len > 0) {
						String chat_requesterId = getChatRequesterID(chatId);
						if (len <= 2000) {
							// The chat requester cannot add notes. This only works when the
							// requester id is known.
							if ("note".equals(mesgType) && chat_requesterId != null
									&& (chat_requesterId.equals(userId.toString()))) {
								operationMesg = "api.chat.add.note.warning.message";
							} else {
								// The same timestamp is sent back to the client and passed to
								// addNewMessage, so both sides agree on the message time.
								Long server_current_time = new Long(System.currentTimeMillis());
								returnObj.put("server_current_time", server_current_time);
								Long chatInfoId = addNewMessage(inputObj, userId, chatId, apiForm, server_current_time);
								if (chatInfoId != null) {
									result = "success";
									operationMesg = "api.chat.send.message.success";
								}
							}
						} else {
							operationMesg = "api.chat.send.message.length.warning.message";
						}
					} else {
						operationMesg = "chat.msg.empty.error";
					}
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.send.message.warning";
			}
		} else if ("update_title".equals(action)) { // update title
			String chat_status = getChatStatus(chatId);
			if (!"Completed".equals(chat_status) && !"Dropped".equals(chat_status)) {
				// Titles cannot be changed in technician chats. The title is stored before the
				// update is sent to participants.
				if (checkIsUserPermitted(chatId, userId, action) && !isTechChat(chatId)) {
					setChatTitle(chatId, inputObj.getString("title"));
					intimateUpdateTitle(chatId, userId, apiForm, inputObj.getString("title"));
					operationMesg = "api.chat.title.update.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.title.warning";
			}
		} else if ("drop".equals(action)) { // drop chat
			String chat_status = getChatStatus(chatId);
			// Only chats still in the New state can be dropped.
			if ("New".equals(chat_status)) {
				if (checkIsUserPermitted(chatId, userId, action)) {
					dropNewChat(chatId, userId);
					operationMesg = "api.chat.drop.chat.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else if (!"New".equals(chat_status)) {
				operationMesg = "api.chat.drop.chat.warning";
			}
		} else if ("transfer".equals(action)) { // transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				// A transfer offer still held in memory for this chat blocks a second transfer
				// until it is answered.
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				if (msg != null) {
					operationMesg = "api.chat.tranfer.chat.warning.message";
				} else if (checkIsUserPermitted(chatId, userId, action)) {
					Long toUserId = inputObj.getLong("technician");
					// Transfer is refused to technicians listed in chatDisabledTechList, even when
					// they are online.
					if (!chatDisabledTechList.contains(toUserId)) {
						// The target must be a technician who is logged in and also marked online.
						if ("Technician".equals(sdUtil.getUserType(toUserId)) && notifUtil.isUserLoggedIn(toUserId.toString())
								&& techUtil.isTechnicianOnline(toUserId, "Technician")) { // target must be a logged-in, online technician
							transferChat(chatId, userId, toUserId);
							operationMesg = "api.chat.transfer.chat.success";
							result = "success";
						} else {
							operationMesg = "api.chat.user.transfer.warning.message";
						}
					} else {
						operationMesg = "api.chat.user.chat.disabled.message";
					}
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("accept_transfer".equals(action)) { // accept transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				// Accepting, rejecting and dropping a transfer all use the same
				// checkTransferChatAccept check.
				boolean canAccept = checkTransferChatAccept(userId, chatId);
				if (canAccept) {
					acceptTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.transfer.chat.accept.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("reject_transfer".equals(action)) { // reject transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				boolean canReject = checkTransferChatAccept(userId, chatId);
				if (canReject) {
					rejectTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.reject.transfer.chat.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("drop_transfer".equals(action)) { // drop transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				boolean canDrop = checkTransferChatAccept(userId, chatId);
				if (canDrop) {
					dropTransferChat(chatId, userId);
					operationMesg = "api.chat.drop.transfer.chat.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("close".equals(action)) { // close chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				if (checkIsUserPermitted(chatId, userId, action)) {
					operationMesg = "api.chat.close.chat.success";
					// A request is created on close only when auto creation is on, the closer is a
					// technician, and no request is linked yet.
					if (isAutoReqCreate && "Technician".equals(sdUtil.getUserType(userId))) {
						Long reqId = getChatRequestID(chatId);
						if (reqId == null) {
							logger.log(Level.INFO,
									"auto request creation enabled, so creating a new request for the chat:::: "
											+ chatId);
							Long workorderId = null;
							// If creation throws, closeChat below is never reached and the chat
							// stays Running.
							try {
								workorderId = createNewChatRequest(chatId, userId);
							} catch (ServiceDeskException sde) {
								// For these two error codes the REASON text is HTML-encoded and
								// rebuilt into the error message form before it is rethrown.
								if (sde.getErrorCode() == 80000 || sde.getErrorCode() == 80003) {
									String negateReason = (String) sde.getResultObj().getAttribute("REASON");
									negateReason = XSSEncoder.getInstance().encodeHTML(negateReason);
									sde.getResultObj().setAttribute("REASON", negateReason);
									sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error",
											"sdp.request.apiv2.operation.denied", Arrays.asList(
													new String[] { negateReason })));
								}
								throw sde;
							}
							returnObj.put("request_id", workorderId);
							// This replaces the plain close success message set above, so the
							// reply tells the caller a request was made.
							operationMesg = "api.chat.close.chat.create.request.success";
						}
					}
					closeChat(chatId, userId, apiForm);
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.close.chat.warning";
			}
		} else if ("create_request".equals(action)) {
			if (checkIsUserPermitted(chatId, userId, action)) {
				String chat_status = getChatStatus(chatId);
				// A request can be created only for a finished chat, and only once per chat.
				if ("Completed".equals(chat_status) || "Dropped".equals(chat_status)) {
					Long reqId = getChatRequestID(chatId);
					if (reqId != null) {
						operationMesg = "api.chat.create.request.already.exists";
					} else {
						Long workorderId = createNewChatRequest(chatId, userId);
						returnObj.put("request_id", workorderId);
						result = "success";
						operationMesg = "api.chat.create.request.success";
					}
				} else {
					operationMesg = "api.chat.create.request.warning";
				}
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		} else if ("close_create_request".equals(action)) {
			if (checkIsUserPermitted(chatId, userId, action)) {
				String chat_status = getChatStatus(chatId);
				// This branch only closes the chat. Unlike "close", it never creates a request.
				if ("Running".equals(chat_status) && !isTechChat(chatId)) {
					closeChat(chatId, userId, apiForm);
					result = "success";
					operationMesg = "api.chat.close.chat.success";
				} else {
					operationMesg = "api.chat.close.chat.warning";
				}
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		} else if ("remove_chat".equals(action)) {
			// Removal applies only to technician chats and only to active participants.
			if (isActiveChatUser(chatId, userId) && isTechChat(chatId)) {
				HttpSession session = apiForm.getHttpWrapper().getSession();
				ArrayList techList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
				if (techList != null && techList.contains(chatId)) {
					techList.remove(chatId);
					// The updated list is stored back on the session after the chat id is removed.
					session.setAttribute("USER_TECH_CHATS", techList);
				}
				intimateRemoveChat(chatId, userId);
				result = "success";
				operationMesg = "api.chat.close.chat.success";
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		}

		returnObj.put("result", result);
		returnObj.put("operation_message", operationMesg);
		return returnObj;
	}

	/**
	 * Loads the chat into the cache when it is absent. An unknown chat returns false.
	 */
	private boolean isActiveChatUser(Long chatId, Long userId) throws Exception {
		HashMap chatMap = activeChats.get(chatId);
		if (chatMap == null) {
			addChatMapInfo(chatId);
		}
		chatMap = activeChats.get(chatId);
		if (chatMap == null) {
			return false;
		} else {

			ArrayList activeUsers = (ArrayList) chatMap.get("users");
			String chatStatus = getChatStatus(chatId);
			// An SD admin may view a dropped chat even without being one of its participants.
			if ("Dropped".equals(chatStatus) && HdServiceDeskUtil.getInstance().isSDAdmin()) {
				return true; // SD Admin can view dropped status so return true here.
			}
			// Ids in the users list are strings, so the user id is compared in string form.
			return activeUsers.contains(userId.toString());
		}
	}

	/**
	 * This reads only the cache. The chat must already be loaded by isChatExists or
	 * isActiveChatUser, or chatMap is null here.
	 */
	public String getChatStatus(Long chatId) {
		HashMap chatMap = activeChats.get(chatId);
		return (String) chatMap.get("status");
	}

	private void removeFromActiveChats(Long chatId) {
		activeChats.remove(chatId);
	}

	private JSONArray getMesgTransJSON(Long chatId) throws Exception {
		JSONArray messagesArray = new JSONArray();
		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		selectQuery.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"), chatId, 0));
		// Entries are returned in ascending time order, so the transcript reads in conversation
		// order.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		DataObject chatObj = DataAccess.get(selectQuery);
		Iterator iter = chatObj.getRows("Chat_Info");
		String mesg = null;
		String type = null;
		String attlink = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		Long chatInfoId = null;
		Long chatUserId = null;
		Long time = null;
		while (iter.hasNext()) {
			chatInfoRow = (Row) iter.next();
			type = (String) chatInfoRow.get("TYPE");
			chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			chatUserId = (Long) chatInfoRow.get("FROMUSER");
			time = (Long) chatInfoRow.get("TIME");

			if ("text".equals(type)) {
				crit = new Criteria(new Column("ChatMessages", "CHAT_INFOID"), chatInfoId, 0);
				chatMsgRow = chatObj.getRow("ChatMessages", crit);
				mesg = (String) chatMsgRow.get("MESSAGE");
			} else if ("note".equals(type)) {
				crit = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, 0);
				chatNotesRow = chatObj.getRow("ChatNotes", crit);
				mesg = (String) chatNotesRow.get("NOTE");
			} else if ("attachment".equals(type)) {
				crit = new Criteria(new Column("ChatAttachments", "CHAT_INFOID"), chatInfoId, 0);
				attachmentRow = chatObj.getRow("ChatAttachments", crit);
				Long attid = (Long) attachmentRow.get("ATTACHMENTID");
				// For example, attachment id 42 gives "/api/v3/attachment/42?format=json".
				attlink = "/api/v3/attachment/" + attid + "?format=json";
				attachCrit = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attid, 0);
				attachmentRow = chatObj.getRow("SDeskAttachment", attachCrit);
				mesg = (String) attachmentRow.get("ATTACHMENTNAME");
			}
			JSONObject ob = new JSONObject().put("content", mesg).put("from", chatUserId).put("type", type).put("time",
					time);
			if ("attachment".equals(type)) {
				ob.put("content_url", attlink);
			}
			messagesArray.put(ob);
		}
		return messagesArray;
	}

	private void addChatTranScriptEntries(Long chatId, JSONArray mesgArray) throws Exception {
		DataObject obj = DataAccess.constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccess.add(obj);
	}

	/**
	 * Failures are logged and not rethrown, so a transcript that was already stored stays in
	 * place.
	 */
	private void deleteChatInfoRows(Long chatId) throws Exception {
		try {
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"), chatId, 0);
			chatCrit = chatCrit
					.and(new Criteria(new Column("Chat_Info", "TYPE"), "attachment", 1));
			ResourcesUtil.getInstance().delete(chatCrit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on deleting chat_info rows", e);
		}
	}

	/**
	 * Messages are read before any rows are deleted, because the transcript and the request
	 * notification are built from them.
	 */
	private void moveChatDetails(Long chatId, Long userId) throws Exception {
		JSONArray messages = getMesgTransJSON(chatId);
		Long reqId = getChatRequestID(chatId);
		if (reqId != null) {
			Long requesterId = null;
			String requesterIdStr = getChatRequesterID(chatId);
			if (requesterIdStr != null) {
				// If no requester is found, the notification is populated with a null requester.
				requesterId = new Long(requesterIdStr);
			}
			Long notifId = NotificationFactory.getInstance().populateNotificationTable(null, requesterId,
					"Chat Conversation", getWODescriptionContent(messages, false, userId), "CHAT_CONVERSATION", "", null,
					null, null, null, "Request");
			HdServiceDeskUtil.getInstance().populateNotifyWO(notifId, reqId, "chatNotify", false);

			DataObject woObj = DataAccess.constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", reqId);
			// The history entry is recorded as performed by the System user, not by the closing
			// user.
			historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserID("System", true));
			historyRow.set("OPERATION", "CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccess.add(woObj);

			addChatAttachmentsToRequest(chatId, notifId, userId, "Notifications");
		}
		// The transcript is written whether or not a request is linked, and it is written before
		// the Chat_Info rows are deleted.
		addChatTranScriptEntries(chatId, messages);
		deleteChatInfoRows(chatId);
	}
}
