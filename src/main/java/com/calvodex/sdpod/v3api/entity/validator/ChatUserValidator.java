/*
 * Validates adding a member to the chat whose id is the request's parent id. Completed or Dropped
 * chats are rejected, and so are non-channel chats when technician chat is disabled. The member
 * must be a technician with a login for non-channel chats, or have a login name for channel chats.
 * For technician, collaborator and fluid group chats the caller must be an active member, the new
 * member must not be a requester or already present, and chat must be enabled. The member is
 * marked "active" before the base validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChatUserValidator extends DefaultEntityValidator
{
	public ChatUserValidator(Entity entity) {
		super(entity);
	}
	
	private ServiceDeskUtil sdUtil = null;

	private NotificationUtil notifUtil = null;
	
	private TechnicianAvailabilityUtil techUtil = null;
	
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest req) throws Exception
	{
		
		Long userId = req.userId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		sdUtil = ServiceDeskUtil.getInstance();
		notifUtil = NotificationUtil.getInstance();
		techUtil = TechnicianAvailabilityUtil.getInstance();
		Long chatId = req.navigationInfo.getParentId();
		String chatStatus = chatUtil.getChatStatus(chatId);
		String chat_entity = chatUtil.getChatEntityType(chatId);
		if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)){
			throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
		}else{
			if(!(chatUtil.isTechnicianChatEnabled()|| "channel".equals(chat_entity)))
			{
				throw new SDPAPIException("api.tech.chat.disabled.message", 4020);
			}
			JSONObject new_member = new JSONObject();
			new_member = currentBean.getJSONObject("member");
			long memberId = new_member.getLong("id");
			// The technicians map is looked up with the member id boxed to Long.
			if(!"channel".equals(chat_entity)){
				LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
				if(!usersMap.containsKey(memberId))
				{
					throw new SDPAPIException(4001);
				}
			}else if(sdUtil.getLoginNameFor(memberId) == null){
				throw new SDPAPIException(4001);
			}
			// Unless the caller is an active member of a technician, collaborators or fluid group
			// chat, only channel chats go on; every other case gives 4020.
			if(chatUtil.isActiveChatUser(chatId, userId) && ("technician_chat".equals(chat_entity) || ("collaborators_chat".equals(chat_entity) || ("fluid_group_chat".equals(chat_entity) )))){
				if("requester".equals(sdUtil.getUserType(memberId)) || !chatUtil.getIsSDPChatEnabled() || !chatUtil.isTechnicianChatEnabled())
				{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
				else
				{
					ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
					// The user list holds ids as strings, so the member id is converted before the
					// duplicate check.
					if(chatUsersList.contains(Long.toString(memberId)))
					{
						throw new SDPAPIException("api.chat.new.member.add.warning.mesg", 4020);
					}
				}
			}else{
				if(!"channel".equals(chat_entity)){
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
			}
			
			currentBean.put("status", "active");
		}
		return super.validate(diff, currentBean, req);
	}
}
