/*
 * Keeps chat membership in step with channels and chat types, and announces member changes. Before
 * an ADD by an active member of a channel chat, the channel must be Running, and the new member is
 * first added as a channel user with the Member role; an API failure aborts the add. After an ADD,
 * non-channel chats go through the chat update API and their map is refreshed; single adds are
 * logged and announced, while bulk adds are logged once by bulkCompletionEvent. After a DELETE in
 * a channel chat, the chat member is removed only if deleting the channel user succeeds.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUserListener implements EntityListener
{
	/**
	 * Shared by all three handlers and fetched once per listener instance.
	 */
	ChatUtil chatUtil = ChatUtil.getInstance();

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if (event.getType().equals(EventType.ADD))
		{
			long userId = event.request.userId;
			long chatId = event.request.navigationInfo.getParentId();
			String chat_entity = chatUtil.getChatEntityType(chatId);
			// With an inactive acting user or a non-channel chat, the add proceeds without the
			// status check or channel user creation.
			if (chatUtil.isActiveChatUser(chatId, userId) && "channel".equals(chat_entity))
			{
				Long channelId = chatUtil.getChatEntityId(chatId);
				ChannelUtil channelUtil = ChannelUtil.getInstance();
				String status = channelUtil.getChannelStatus(channelId);
				if(!"Running".equals(status))
				{
					// Any status other than Running, including null, rejects the add with code
					// 4020.
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}		
				JSONObject channel_role = new JSONObject();
				JSONObject member = new JSONObject();
				JSONObject channel_user = new JSONObject();
				JSONObject newJsonObj = event.new_beanobj;
				long memberId = newJsonObj.getJSONObject("member").getLong("id");
				member.put("id",memberId);
				channel_user.put("member", member);
				channel_role.put("id", channelUtil.getChannelUserRoleId("Member"));
				channel_user.put("channel_role", channel_role);
				// The body has the form {member:{id}, channel_role:{id of the Member role}} and is
				// posted under channels/<channelId>/users.
				APIResult res = SDPAPIUtil.invokeAddAPI("channel_user", "channels/" + channelId + "/users", channel_user, null,
						Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null,
						Boolean.valueOf(false), Boolean.TRUE).result;
				if (!res.er.getFinalStatus().equals(MessageType.SUCCESS))
				{
					// The first message of response_status becomes the exception text, with code
					// 4001.
					throw new SDPAPIException(res.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status")
							.getJSONArray("messages").getJSONObject(0).getString("message"), 4001);
				}
			}	
		}
	}


	@Override
	public void afterDBEvent(EntityEvent event) throws Exception
	{
		long userId = event.request.userId;
		long chatId = event.request.navigationInfo.getParentId();
		String chat_entity = chatUtil.getChatEntityType(chatId);
		if (event.getType().equals(EventType.ADD))
		{
			JSONObject newJsonObj = event.new_beanobj;
			long memberId = newJsonObj.getJSONObject("member").getLong("id");
			if(!"channel".equals(chat_entity))
			{
				JSONObject input_data = new JSONObject();
				// Chats other than collaborators_chat are switched to the fluid_group_chat entity;
				// for collaborators_chat the update carries an empty body.
				if(!"collaborators_chat".equals(chat_entity))
				{
					input_data.put("entity",chatUtil.getChatEntityNumber("fluid_group_chat"));
				}
				APIResult apiResult = SDPAPIUtil.invokeUpdateAPI("chat", chatId, null, input_data,
						null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.FALSE).result;
				JSONObject response = (JSONObject) apiResult.er.getData();
				// The entity number is read from the update response, so the map receives the
				// chat's type as it stands after the update.
				int entityId = response.getInt("entity");
				chatUtil.updateChatMap(chatId, memberId, null, chatUtil.getChatEntityString(entityId));
			}
			// Bulk adds skip the per-member log and announcement; bulkCompletionEvent records them
			// once for the whole batch.
			if(!event.request.isBulkOperation())
			{
				chatUtil.addChatAction("chat.new.member.added.by", userId, chatId, memberId, null, null);
				chatUtil.intimateAddRemoveMember(chatId, userId, memberId ,"new_member_added");
			}
			
		}
		else if (event.getType().equals(EventType.DELETE))
		{
			// The old bean of the deleted row names the member; a DELETE on a non-channel chat
			// makes no change here.
			JSONObject oldJsonObj = (JSONObject) event.old_ro_beanobj;
			long userToDeleteId = oldJsonObj.getJSONObject("member").getLong("id");
			long channelId = chatUtil.getChatEntityId(chatId);
			if ("channel".equals(chat_entity)) 
			{
				long channelUserId = ChannelUtil.getInstance().getChannelUserId(channelId, userToDeleteId);
				APIResult res = SDPAPIUtil.invokeDeleteAPI("channel_user", channelUserId, "channels/"+channelId+"/users/"+channelUserId, userId, false, false, true, null).result;
				// The user is removed from the chat only when the channel user delete succeeds.
				// The action is recorded with the removed user's id.
				if(res.er.getFinalStatus().equals(MessageType.SUCCESS))
				{
					chatUtil.removeUserFromChat(chatId, userToDeleteId, userId);
					chatUtil.addChatAction("chat.new.member.removed.by", userId, chatId, userToDeleteId, null, null);
				}
			}
		}
	}

	/**
	 * Runs once an ADD request finishes. It reads the raw request input rather than the stored
	 * beans and collects every chat_user member into one action and one bulk_add_members message.
	 */
	@ListenerEvent(eventType = EventType.ADD, policyType = PolicyType.ALL)
	public void bulkCompletionEvent(EntityEvent event) throws Exception
	{
		APIRequest apiRequest = event.request;
		JSONObject inputJSON = apiRequest.inputData.getInputJSON();
		long userId = apiRequest.userId;
		JSONArray chatUsers = inputJSON.optJSONArray("chat_user");
		JSONArray bulkmembers = new JSONArray();
		JSONArray users = new JSONArray();
		long chatId = apiRequest.navigationInfo.getParentId();
		JSONObject msgObj = new JSONObject();
		msgObj.put("by", userId);
		
		// A missing chat_user array gives zero iterations, but the action and message are still
		// sent, with empty lists.
		int chatuserslength = (chatUsers != null) ? chatUsers.length() : 0;
		
		for (int i = 0; i < chatuserslength; i++)
		{
			JSONObject chatUser = chatUsers.optJSONObject(i);
			JSONObject member = chatUser.optJSONObject("member");
			JSONObject temp = new JSONObject();
			// Each entry must have a member object; for ids 5 and 9, users becomes
			// [{id:5,name},{id:9,name}] and bulkmembers becomes [5,9].
			Long id = member.optLong("id");
			temp.put("id", id);
			temp.put("name", ServiceDeskUtil.getInstance().getUserName(id));
			users.put(temp);
			bulkmembers.put(id);
		}
		msgObj.put("users",users);
		chatUtil.addChatAction("chat.new.member.added.by", userId, chatId, null, null, bulkmembers);
		chatUtil.intimateChannelStatus("bulk_add_members", userId, chatId, msgObj);

	}

}
