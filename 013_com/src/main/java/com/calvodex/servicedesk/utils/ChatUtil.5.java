package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
{
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private Map <Long, HashMap> activeChats;
	/**
	 * On a cache miss this loads the chat through addChatMapInfo and checks again. It returns
	 * false only when the chat is still absent after loading.
	 */
	public boolean isChatExists(Long chatId)
	{
		if(activeChats.containsKey( chatId ))
		{
			return true;
		}
		addChatMapInfo(chatId);
		if(activeChats.containsKey( chatId ))
		{
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @param action - chatoperation ex: pickup,new_message,close,transfer....
	 * @param inputObj
	 * @param userId - represents which tech/requester doing the op
	 * @param chatId 
	 * @throws Exception
	 */
	public JSONObject performChatOperation(String action,JSONObject inputObj ,Long userId,Long chatId, SDPAPIForm apiForm)throws Exception
	{
		
		// The response always carries "result" ("success" or "error") and "operation_message", a
		// message key. The only exception is a refused collaborator join, which returns early. An
		// unknown action leaves "error" with a null message.
		JSONObject returnObj = new JSONObject();
		String result="error";
		String operationMesg = null;
		if("pickup".equals(action))
		{
			if(checkIsUserPermitted(chatId, userId, action))
			{
				boolean isAccepted = acceptChat(userId, chatId, apiForm);
				if(isAccepted)
				{
					result = "success";
					operationMesg = "api.chat.accept.chat.success";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}
		else if("new_message".equals(action))
		{	
			// Completed and Dropped chats refuse messages before any permission check.
			String chat_status = getChatStatus(chatId);
			if(("Completed".equals(chat_status))||("Dropped".equals(chat_status)))
			{
					operationMesg = "api.chat.send.message.warning";
			}else{
				if(checkIsUserPermitted(chatId, userId, action))
				{
						String mesgType = inputObj.getString("type");
						String message = inputObj.getString("message").trim();
						String chat_message_time =null;
						if(inputObj.has("chat_message_time"))
						{
							chat_message_time = inputObj.get("chat_message_time").toString();
						}
						// Length is measured after trimming, so a message of only whitespace
						// counts as empty.
						int len = message.length();
						if(len > 0)
						{
							String chat_requesterId = getChatRequesterID(chatId);
							// Messages longer than 2000 characters are rejected, not shortened.
							if(len<=2000)
							{
								if(len>50)
								message = message.substring(0,50);
								// The chat's requester may not add notes. The requester id is
								// stored as a string, so it is compared against userId.toString().
								if(("note".equals(mesgType))&&((chat_requesterId!=null)&&chat_requesterId.equals(userId.toString())))
								{
									operationMesg = "api.chat.add.note.warning.message";
								}else{
									// This one timestamp is both returned to the caller and passed
									// to addNewMessage.
									Long server_current_time = new Long(System.currentTimeMillis());
									returnObj.put("server_current_time", server_current_time );
									Long chatInfoId = addNewMessage(inputObj,userId, chatId, apiForm, server_current_time,message,chat_message_time);
									if(chatInfoId != null)
									{
										result="success";
										operationMesg = "api.chat.send.message.success";
										// chat_message_time and chat_infoid are echoed back only
										// when the client supplied chat_message_time.
										if(chat_message_time!=null)
										{
											returnObj.put("chat_message_time", chat_message_time);
											returnObj.put("chat_infoid", chatInfoId);
										}
									}
								}
							}else
							{
								operationMesg = "api.chat.send.message.length.warning.message";
							}
						}else{
							operationMesg = "chat.msg.empty.error";
						}
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}
		}else if("update_title".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Completed".equals(chat_status))||("Dropped".equals(chat_status)))
			{
				operationMesg = "api.chat.title.warning";
			}else{
				if(checkIsUserPermitted(chatId, userId, action))
				{
					String chat_entity_str = getChatEntityType(chatId);
					// Titles are fixed for technician, support group and tech_req chats. This
					// reuses the same warning key as closed chats.
					if("technician_chat".equals(chat_entity_str)||("support_group_chat".equals(chat_entity_str)||("tech_req_chat".equals(chat_entity_str))))
					{
						operationMesg = "api.chat.title.warning";
					}else{
						// The title is stored before the other participants are notified.
						setChatTitle(chatId,inputObj.getString("title"));
						intimateUpdateTitle(chatId,userId,apiForm,inputObj.getString("title"));
						operationMesg = "api.chat.title.update.success";
						result = "success";
					}
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}
		}else if("drop".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			// Only New chats can be dropped. Any other status, including null, gets the warning.
			if("New".equals(chat_status ))
			{
				if(checkIsUserPermitted(chatId, userId, action))
				{
					dropNewChat(chatId, userId, false);
					operationMesg = "api.chat.drop.chat.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else if(!("New".equals(chat_status ))){
				operationMesg = "api.chat.drop.chat.warning";
			}
		}else if("transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			// A transfer needs a Running chat that is neither technician-only nor tech_req. A
			// pending "new_transfer_chat" memory message blocks a second transfer.
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId))&&(!"tech_req_chat".equals(getChatEntityType(chatId))))
			{
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				if(msg != null)
				{
					operationMesg = "api.chat.tranfer.chat.warning.message";
				}else{
					if(checkIsUserPermitted(chatId, userId, action))
					{
						Long toUserId = inputObj.getLong("technician");
						if(isChatEnabledForTheUser(toUserId))
						{
							// The target must have chat enabled, be of type Technician, be logged
							// in to notifications and be online.
							if(("Technician".equals(sdUtil.getUserType(toUserId)))&&(notifUtil.isUserLoggedIn(toUserId.toString()))&&(techUtil.isTechnicianOnline(toUserId, "Technician")))
							{
								transferChat(chatId,userId,toUserId);
								operationMesg = "api.chat.transfer.chat.success";
								result = "success";
							}else{
								operationMesg = "api.chat.user.transfer.warning.message";
							}
						}else{
							operationMesg = "api.chat.user.chat.disabled.message";
						}
					}else{
						operationMesg = "api.chat.operation.not.allowed";
					}
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("accept_transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				// Accept, reject and drop of a transfer all go through checkTransferChatAccept
				// rather than checkIsUserPermitted.
				boolean canAccept = checkTransferChatAccept(userId, chatId);
				if(canAccept)
				{
					acceptTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.transfer.chat.accept.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("reject_transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				boolean canReject = checkTransferChatAccept(userId, chatId);
				if(canReject)
				{
					rejectTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.reject.transfer.chat.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("drop_transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				boolean canDrop = checkTransferChatAccept(userId, chatId);
				if(canDrop)
				{
					dropTransferChat(chatId, userId);
					operationMesg = "api.chat.drop.transfer.chat.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("close".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				if(checkIsUserPermitted(chatId, userId, action))
				{
					operationMesg = "api.chat.close.chat.success";
					// A request is created automatically only for a technician closing a chat with
					// no linked request. closeChat runs whether or not that creation returns an
					// id. When it returns null, the plain close message stays.
					if(getIsAutoReqCreateEnabled()&&("Technician".equals(sdUtil.getUserType(userId))))
					{
						Long reqId = getChatRequestID(chatId);
						if(reqId == null)
						{
							logger.log( Level.INFO, "auto request creation enabled, so creating a new request for the chat:::: "+chatId );
							Long workorderId = null;
							workorderId = createNewChatRequest(chatId,userId);
							if(workorderId != null)
							{
								returnObj.put("request_id", workorderId);
								operationMesg = "api.chat.close.chat.create.request.success";
							}
						}
					}
					closeChat(chatId, userId, apiForm);
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				// A New chat that is "closed" is dropped with the flag set to true instead of
				// going through closeChat.
				if(chat_status.equals("New")&&(!isChatForTechnicians(chatId))){
					if(checkIsUserPermitted(chatId, userId, action))
					{
						operationMesg = "api.chat.close.chat.success";
						dropNewChat(chatId, userId, true);
						result = "success";
					}else{
						operationMesg = "api.chat.operation.not.allowed";
					}
				}else{
					operationMesg = "api.chat.close.chat.warning";
				}
			}
		}else if("create_request".equals(action))
		{
			if(checkIsUserPermitted(chatId, userId, action))
			{
				String chat_status = getChatStatus(chatId);
				if(("Completed".equals(chat_status))||("Dropped".equals(chat_status)))
				{
					// A chat gets at most one request. A closed chat that already has one is
					// refused.
					Long reqId = getChatRequestID(chatId);
					if(reqId != null)
					{
						operationMesg = "api.chat.create.request.already.exists";
					}else{
						Long workorderId = createNewChatRequest(chatId, userId);
						returnObj.put("request_id", workorderId);
						result = "success";
						operationMesg = "api.chat.create.request.success";
					}
				}else{
					operationMesg = "api.chat.create.request.warning";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("close_create_request".equals(action))
		{
			if(checkIsUserPermitted(chatId, userId, action))
			{
				String chat_status = getChatStatus(chatId);
				if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
				{
					closeChat(chatId, userId, apiForm);
					result = "success";
					operationMesg = "api.chat.close.chat.success";
				}else{
					operationMesg = "api.chat.close.chat.warning";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("remove_chat".equals(action))
		{
			// Only technician chats can be removed. The session list is updated and written back
			// before the other members are notified.
			if(isChatForTechnicians(chatId))
			{
				HttpSession session = apiForm.getHttpWrapper().getSession();
				ArrayList techList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
				if((techList != null)&&techList.contains(chatId))
				{
					techList.remove(chatId);
					session.setAttribute("USER_TECH_CHATS", techList);
				}
				intimateRemoveChat(chatId, userId);
				result = "success";
				operationMesg = "api.chat.close.chat.success";
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("add_member".equals(action))
		{
			String chat_entity = getChatEntityType(chatId);
			// The caller must already be an active member. Only technician, collaborators and
			// fluid group chats accept new members.
			if((isActiveChatUser(chatId,userId))&&(("technician_chat".equals(chat_entity))||"collaborators_chat".equals(chat_entity)||"fluid_group_chat".equals(chat_entity)))
			{
				ArrayList chatUsersList = getChatUsers(chatId);
				Long newMemberId = inputObj.getLong("technician");
				if(!(chatUsersList.contains(newMemberId.toString())))
				{
					result = addNewMemberToChat(chatId, newMemberId);
					operationMesg = "api.chat.new.member.add.success";
					intimateAddRemoveMember(chatId, userId, newMemberId,"new_member_added");
				}else{
					operationMesg = "api.chat.new.member.add.warning.mesg";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("leave_group".equals(action))
		{
			String chat_entity = getChatEntityType(chatId);
			if((isActiveChatUser(chatId,userId))&&(("collaborators_chat".equals(chat_entity))||("fluid_group_chat".equals(chat_entity))))
			{
				ArrayList chatUsersList = getChatUsers(chatId);
				if((chatUsersList.contains(userId.toString())))
				{
					result = leaveChatGroup(chatId, userId);
					operationMesg = "api.chat.new.member.add.success";
					intimateAddRemoveMember(chatId, userId, userId,"member_left");
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("join".equals(action))
		{
			String chat_entity = getChatEntityType(chatId);
			if("collaborators_chat".equals(chat_entity))
			{
					Long workorderId = getChatEntityId(chatId);
					Hashtable collaborators = getCollaboratorsList(workorderId);
					// The collaborators table is searched by value, with user ids as strings.
					if(!collaborators.containsValue(userId.toString()))
					{
						// only collaborators of the request may join
						returnObj.put("result", "failure");
						// The result here is "failure", not the "error" used everywhere else.
						returnObj.put("operation_message", "api.chat.new.member.add.failure");
						return returnObj;
					}else{
						ArrayList chatUsersList = getChatUsers(chatId);
						if(!(chatUsersList.contains(userId.toString())))
						{
							result = addNewMemberToChat(chatId, userId);
							operationMesg = "api.chat.new.member.add.success";
							intimateUserJoinedMessage(chatId,userId);
						}else{
							operationMesg = "api.chat.new.member.add.warning.mesg";
						}
					}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}
			returnObj.put("result", result);
			returnObj.put("operation_message", operationMesg);
		return returnObj;
	}
	/**
	 * Loads the chat into the cache on a miss and returns false if it still cannot be found. SD
	 * admins count as members of Dropped chats. User ids are held as strings in the "users" list.
	 */
	private boolean isActiveChatUser(Long chatId,Long userId)throws Exception
	{
		HashMap chatMap = activeChats.get(chatId);
		if(chatMap == null)
		{
			addChatMapInfo(chatId);
		}
		chatMap = activeChats.get(chatId);
		if(chatMap==null)
		{
			return false;
		}
		ArrayList activeUsers = (ArrayList) chatMap.get("users");	
		String chatStatus = getChatStatus(chatId);
		if("Dropped".equals(chatStatus)&&(HdServiceDeskUtil.getInstance().isSDAdmin()))
		{
			return true;
		}
		return (activeUsers.contains(userId.toString()));
	}
	/**
	 * Reads the cache only. The chat must already be loaded, for example through isChatExists,
	 * before this is called.
	 */
	public String getChatStatus(Long chatId)
	{
		HashMap chatMap = activeChats.get(chatId);
		return (String)chatMap.get("status");
	}
	/**
	 * 
	 * @param chatId
	 * @return JSONArray of Chat_Info table rows ordered by time
	 * @throws Exception
	 */
	private JSONArray getMesgTransJSON(Long chatId)throws Exception
	{
		// Builds one object per Chat_Info row in ascending TIME order, holding content, from, type
		// and time. Attachments also get content_url and attach_size. For example, attachment id
		// 42 gives "/api/v3/attachment/42?format=json".
		JSONArray messagesArray = new JSONArray();
		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		// Replaces whatever criteria the helper query set with an equality match on CHATID.
		selectQuery.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"),chatId,0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);

		Iterator iter = chatObj.getRows("Chat_Info");
		String mesg = null;
		String type  = null;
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
		Long attach_size = null;
		while(iter.hasNext())
		{
			chatInfoRow = (Row)iter.next();
			type = (String)chatInfoRow.get("TYPE");
			chatInfoId = (Long)chatInfoRow.get("CHAT_INFOID");
			chatUserId = (Long)chatInfoRow.get("FROMUSER");
			time = (Long)chatInfoRow.get("TIME");
			if("text".equals(type))
			{
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = chatObj.getRow("ChatMessages", crit);
				mesg = (String)chatMsgRow.get("MESSAGE");
				
			}else if("note".equals(type))
			{
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
				chatNotesRow = chatObj.getRow("ChatNotes", crit);
				mesg = (String)chatNotesRow.get("NOTE");
				
			}else if("attachment".equals(type))
			{
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,0);
				attachmentRow = chatObj.getRow("ChatAttachments", crit);
				Long attid = (Long)attachmentRow.get("ATTACHMENTID");
				attlink = "/api/v3/attachment/"+attid+"?format=json";
				attachCrit = new Criteria(new Column("SDeskAttachment","ATTACHMENTID"), attid, 0);
				// attachmentRow is reassigned to the SDeskAttachment row, which supplies the file
				// name and size.
				attachmentRow = chatObj.getRow("SDeskAttachment", attachCrit);
				mesg = (String)attachmentRow.get("ATTACHMENTNAME");
				attach_size = (Long)attachmentRow.get("ATTACHMENTSIZE");
			}
			org.json.JSONObject ob = new JSONObject().put("content",mesg).put("from",chatUserId).put("type",type).put("time",time);
			if("attachment".equals(type))
			{
				ob.put("content_url",attlink);
				ob.put("attach_size", attach_size);
			}
			messagesArray.put(ob);
			
		
		}
		return messagesArray;
	}
	/**
	 * add chat_transcript for chat
	 * @param chatId
	 * @param mesgArray
	 * @throws Exception
	 */
	private void addChatTranScriptEntries(Long chatId,JSONArray mesgArray)throws Exception
	{
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccessUtil.getInstance().add(obj);
	}
	/**
	 * Errors are logged and not rethrown, so a failed delete leaves the transcript already written
	 * by moveChatDetails in place.
	 */
	private void deleteChatInfoRows(Long chatId)throws Exception
	{
		try
		{
			// attachment rows are kept
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"),chatId,0);
			chatCrit = chatCrit.and(new Criteria(new Column("Chat_Info", "TYPE"),"attachment",1));
			ResourcesUtil.getInstance().delete(chatCrit);
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE, "Exception on deleting chat_info rows", e );
		}
	}
	/**
	 * Order matters here: the messages are read before deleteChatInfoRows removes them, and the
	 * transcript is stored from that same array. The conversation is copied to the request only
	 * when the chat has a LAST_MESG_INFO and a linked request.
	 */
	private void moveChatDetails(Long chatId,Long userId)throws Exception
	{
		JSONArray messages  =  getMesgTransJSON(chatId);
		Long reqId = getChatRequestID(chatId);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId,0));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Row row = chatObj.getFirstRow("Chat");
		String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
		DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
		if((lastMsgInfo != null)&&(reqId != null))
		{
			Long requesterId = null;
			String requesterIdStr = getChatRequesterID(chatId);
			if(requesterIdStr != null)
			{
				requesterId = new Long(requesterIdStr);
			}
			// The conversation is posted as a request notification from the chat's requester. The
			// id of that notification is used below to attach the chat's files.
			Long notifId = addChatToNotificationsUsingAPI(null, requesterId, "Chat Conversation", getWODescriptionContent(messages,false,userId), "request", false, reqId);
			
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",reqId);
			// The history entry is recorded under the system user, not the user closing the chat.
			historyRow.set("OPERATIONOWNERID",sdUtil.getSystemUser());
			historyRow.set("OPERATION","CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccessUtil.getInstance().add(woObj);
			addChatAttachmentsToRequest(chatId, notifId, userId,"RequestNotification");
			
		}
		// The transcript is written whether or not a request is linked.
		addChatTranScriptEntries(chatId,messages);
		deleteChatInfoRows(chatId);
		
	}
}
