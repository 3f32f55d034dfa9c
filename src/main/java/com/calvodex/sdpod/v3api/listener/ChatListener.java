/*
 * Reacts to a stored chat. For ADD events it posts the optional opening message, adds members
 * according to the technician, technician_list and entity-number rules, notifies the acting user
 * with a my_new_chat message, records chat actions and registers the chat map. Afterwards, for any
 * event type, a named convenience operation becomes the matching ChatUtil intimation or map
 * update. All chat state goes through the ChatUtil singleton. Every member addition happens before
 * addChatMapInfo and the isChatForTechnicians check run on the chat.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs after a chat is stored: on ADD it sets up members, notifications and the chat map, then
 * dispatches any convenience operation. Every exception is printed and rethrown, so the caller sees
 * the failure; the remaining steps are skipped.
 */
public class ChatListener implements EntityListener
{
	/**
	 * Refreshed from the singleton at the start of every afterDBEvent call rather than once at
	 * construction.
	 */
	private ServiceDeskUtil sdUtil = null;
	private NotificationUtil notifyUtil = null;

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		try
		{
			ChatUtil chatUtil = ChatUtil.getInstance();
			EntityBeanObject chatNewObj = event.new_beanobj;
			
			sdUtil = ServiceDeskUtil.getInstance();
			notifyUtil = NotificationUtil.getInstance();

			long userId = event.request.userId;
			String userType = sdUtil.getUserType();
			String convenienceOperationName = event.request.convenienceOperationName;

			// Setup runs only for ADD; the convenience-operation dispatch further down runs for
			// every event type whose request names one.
			if (event.getType().equals(EventType.ADD))
			{
				JSONObject newJsonObj = (JSONObject) event.new_beanobj;
				int chatEntity = newJsonObj.getInt("entity");
				long chatId = newJsonObj.getLong("id");
				
				if (newJsonObj.has("message"))
				{
					chatUtil.sendMessageToChat(chatId, "text", newJsonObj.getString("message"));
				}

				// A single technician object adds that technician and notifies the acting user. If
				// several of the branches below also match, the same my_new_chat notice is sent
				// once per matching branch.
				if (newJsonObj.has("technician"))
				{
					chatUtil.addMemberToChat(chatId, newJsonObj.getJSONObject("technician").getLong("id"));
					Message mesg = new Message("", 5000L, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				}
				
				if (newJsonObj.has("technician_list"))
				{
					JSONArray techList = newJsonObj.getJSONArray("technician_list");
					// Each array element is turned back into text and re-parsed, so every element
					// must be a JSON object carrying a numeric id.
					for (Iterator iterator = techList.iterator(); iterator.hasNext();)
					{
						JSONObject technicianJson = new JSONObject(iterator.next().toString());
						chatUtil.addMemberToChat(chatId, technicianJson.getLong("id"));
					}
					Message mesg = new Message("", 5000L, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				}
				else if (chatEntity != chatUtil.getChatEntityNumber("support_group_chat")) 
				{
					chatUtil.addMemberToChat(chatId, userId);
				}

				if (chatEntity == chatUtil.getChatEntityNumber("tech_req_chat"))
				{
					// For technician-requester chats entity_id holds the work order id, and that
					// work order's requester is added as a member.
					Long workorderId = newJsonObj.getLong("entity_id");
					long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
					chatUtil.addMemberToChat(chatId, requesterId);
					Message mesg = new Message("", 5000L, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
				}

				if (chatEntity == chatUtil.getChatEntityNumber("support_group_chat") && newJsonObj.has("entity_id"))
				{
					long entityId = newJsonObj.getLong("entity_id");
					ArrayList chatEntityTechs = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(entityId);
					Iterator iter = chatEntityTechs.iterator();
					// Group technicians are added only if their id is a key in the login-exists
					// map; for example, group techs 11 and 12 with only 11 in the map add just 11.
					LinkedHashMap loginExistsTechMap = sdUtil.getLoginExistsTechnicians();
					while (iter.hasNext())
					{
						// The cast unboxes, so the group list must contain Long values.
						long techId = (long)iter.next();
						if (loginExistsTechMap.containsKey(techId)) {
							chatUtil.addMemberToChat(chatId, techId);
						}
					}
					Message mesg = new Message("", 5000L, Long.toString(userId), "chat", "my_new_chat", Long.toString(chatId));
					NotificationServlet.sendUserMessage(Long.toString(userId), mesg);
					
					chatUtil.addChatAction("chat.action.add.chat",userId,chatId,null,null,null);
				}
				if(chatEntity == chatUtil.getChatEntityNumber("collaborators_chat"))
				{
					chatUtil.addChatAction("chat.action.add.chat",userId,chatId,null,null,null);
				}
				
				// Only chats created by a requester send the new-chat intimation.
				if ("Requester".equals(userType))
				{
					chatUtil.intimateNewChatFromRequester(userId, chatId, newJsonObj);
				}
				
				chatUtil.addChatMapInfo(chatId);
				
				// The acting user is marked as having opened the chat only when ChatUtil reports
				// it as a technicians' chat.
				if(chatUtil.isChatForTechnicians(chatId))
				{
					notifyUtil.addUserOpenedTechChat(Long.toString(userId), Long.toString(chatId));
				}
			}

			// The id comes from the new bean; names matching none of the branches below are
			// ignored.
			if (convenienceOperationName != null)
			{
				long chatId = chatNewObj.getLong("id");
				if (convenienceOperationName.equals("pickup"))
				{
					chatUtil.intimateAcceptChat(userId, chatId);
				}
				else if (convenienceOperationName.equals("transfer"))
				{
					// The acting user id is passed both as the actor and as the transfer target.
					chatUtil.intimateTransferChat(userId, chatId, userId, false);
				}
				else if (convenienceOperationName.equals("add_member"))
				{
					int entity = chatNewObj.getInt("entity");
					chatUtil.updateChatMap(chatId, null, null, chatUtil.getChatEntityString(entity));
				}
				else if (convenienceOperationName.equals("close") || convenienceOperationName.equals("close_create_request"))
				{
					chatUtil.intimateCloseChat(chatId, userId);
					chatUtil.addChatAction("chat.closed.by",userId,chatId,null,null,null);
					chatUtil.moveChatDetails(chatId, userId);
					chatUtil.updateChatMap(chatId, null, "Completed", null);
				}
				else if (convenienceOperationName.equals("update_title")) 
				{
					String title = chatNewObj.getString("title");
					chatUtil.intimateUpdateTitle(chatId, userId, null, title);
				}	
				else if (convenienceOperationName.equals("remove_chat")) 
				{
					chatUtil.intimateRemoveChat(chatId, userId);
				}	
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}
}
