/*
 * Enriches a serialized chat record after the base transformer has run, with behaviour chosen by
 * the operation of the request held in APIContext. On a read it turns the numeric "entity" field
 * into a chat-kind string, and most later steps branch on that string. It then adds online status
 * for the sender and members, formatted times, a computed title, portal details and either channel
 * details or messages. The messages are added only when a single chat is fetched, that is, when
 * apiRequest.entityId is set. On an add it attaches the members with their status, a welcome
 * message for new requester chats, and the integration service name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatTransformer extends EntityTransformer {
    private static Logger logger = Logger.getLogger(ChatTransformer.class.getName());
    /**
     * Assigned only at the start of the GET branch and read later in that same branch for
     * login-name lookups and time formatting; the ADD branch never uses it.
     */
    private ServiceDeskUtil sdUtil=null;
    public ChatTransformer(Entity entity) {
        super(entity);
    }
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
        ChatUtil chatutil = ChatUtil.getInstance();
        ChannelUtil channelutil = ChannelUtil.getInstance();
        APIRequest apiRequest = APIContext.getAPIRequest();
        EntityOperation operation = APIContext.getAPIRequest().operation;
        // GET serves both list reads and single-chat reads; a non-null apiRequest.entityId marks a
        // single-chat read, and several steps below run only in that case.
        if (EntityOperation.GET.equals(operation)) {
            sdUtil = ServiceDeskUtil.getInstance();
            long userId = apiRequest.userId;
            if(apiRequest.entityId != null) {
            	chatutil.updateChatNotificationCount(userId, apiRequest.entityId);
            }
            // Later checks compare against this string, including the isTechChat flag, which picks
            // the status lookup used for the sender and members.
            int chatEntity = entityJson.getInt("entity");
            String chatEntityString=chatutil.getChatEntityString(chatEntity);
            boolean isTechChat = chatutil.isChatForTechniciansByEntity(chatEntityString);
            EntityBeanObject userEntity = entityJson.getEntityBeanObject("sender");
            userEntity.remove("profile_pic");
            userEntity.remove("is_vipuser");
            userEntity.remove("department");
            long senderId = userEntity.getLong("id");
            String SenderStatus = chatutil.getChatMemberOnlineStatus(isTechChat, senderId);
            userEntity.put("status", SenderStatus);
            entityJson.put("entity_str",chatEntityString);
            long chatId = entityJson.getLong("id");
            // Channel chats keep this empty array, so for them the member loop and the
            // member-based title below see zero members.
            JSONArray membersJson=new JSONArray();
            if(!"channel".equals(chatEntityString)) {
            	membersJson=chatutil.getChatmembers(chatId);
                entityJson.put("members", membersJson);	
            }
            if(apiRequest.entityId != null) {
            	//Fetching the chat messages if entityId is present
                JSONObject messagesResultJson = chatutil.getChatMessages(chatId);
                JSONArray messagesJson = messagesResultJson.getJSONArray("messages");
                JSONObject listInfoJson = messagesResultJson.getJSONObject("list_info");
                entityJson.put("messages", messagesJson);
                entityJson.put("messages_list_info", listInfoJson);
                if("channel".equals(chatEntityString)) {
                	Long channelId=entityJson.getLong("entity_id");
	                JSONObject exFieldsJson=new JSONObject();
	            	JSONArray excludeFields = new JSONArray();
	            	excludeFields.put("users");
	            	exFieldsJson.put("exclude_fields", excludeFields);
	            	// Calls the channels GET API internally with "users" excluded. channel_info is
	            	// set only when the final status is SUCCESS, and is otherwise left absent.
	            	APIResult apiResult = SDPAPIUtil.invokeGetAPI("channel",channelId,exFieldsJson,"/channels/"+channelId,userId,false,false,true,null).result;
					if (apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)) {
						entityJson.put("channel_info", apiResult.getResultJSON(EntityOperation.GET).getJSONObject("channel"));
					}
                }
            }
            // For the three one-to-one kinds, otherUserId starts as the sender. In technician_chat
            // and tech_req_chat, every member other than the caller overwrites it, so the last
            // such member wins. In requester_chat it stays the sender, and each member other than
            // the sender gets a status and is written as "technician", again with the last one
            // winning.
            if("requester_chat".equals(chatEntityString) ||"technician_chat".equals(chatEntityString) ||"tech_req_chat".equals(chatEntityString)) {
            	long otherUserId = entityJson.getJSONObject("sender").getLong("id");
            	int membersJsonSize = membersJson.length();
	            for (int i = 0; i < membersJsonSize; i++) {
	            	JSONObject memberJson = membersJson.getJSONObject(i);
	                JSONObject memberDetails = memberJson.getJSONObject("member");
	                long memberId = memberDetails.getLong("id");
	                if (!"requester_chat".equals(chatEntityString) && memberId != userId)
	                	otherUserId = memberId;
	                if (memberId!=senderId && "requester_chat".equals(chatEntityString)) {
	                    String status = chatutil.getChatMemberOnlineStatus(isTechChat, memberId);
	                    memberDetails.put("status", status);
	                    //Take the other member as technician only if the chat is between requester and technician
	                    entityJson.put("technician", memberDetails);
	                }
	            }
	            entityJson.put("is_user_converted", chatutil.isUserConverted(otherUserId, chatId));
	            // is_tech_login_exists is true exactly when a login name is found for otherUserId;
	            // it is set only for technician_chat.
	            if(("technician_chat".equals(chatEntityString))) {
	               	String loginName=sdUtil.getLoginNameFor(otherUserId);
	               	boolean is_tech_login_exists=false;
	               	if (loginName != null) {
	               		is_tech_login_exists=true;
	               	}
	               	entityJson.put("is_tech_login_exists", is_tech_login_exists);
	            }
            }
            // last_chat_mesg_str is always written and stays an empty string when there is no last
            // message.
            String lastChatMsgString = "";
            if (!entityJson.isNull("last_chat_mesg")) {
                String lastMsgObject = entityJson.getString("last_chat_mesg");
                lastChatMsgString = chatutil.getLastMesgString(lastMsgObject, userId, chatEntityString);
            }
            entityJson.put("last_chat_mesg_str", lastChatMsgString);
            // Each present time object keeps its raw value and gains a formatted_value computed
            // with the caller's user id.
            if (!entityJson.isNull("last_mesg_time")) {
                JSONObject timeObj = entityJson.getJSONObject("last_mesg_time");
                timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, timeObj.getLong("value"))); 
            }
            if (!entityJson.isNull("start_time")) {
            	JSONObject startTimeObj = entityJson.getJSONObject("start_time");
            	startTimeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, startTimeObj.getLong("value")));
            }
            // A missing or empty title is built from member names, except for support group chats,
            // which delegate to chatutil with entity_id and the current title. With one member the
            // title is that member's name. With several it joins the names of the members other
            // than the caller with commas, so members caller, B and C give "B,C".
            String chatTitle = entityJson.optString("title", null);
            if(!"support_group_chat".equals(chatEntityString)) {
	        	if(chatTitle == null || chatTitle.isEmpty()) {
	                chatTitle = "";
	                int len = membersJson.length();
	                for (int i = 0; i < len; i++) {
	                	JSONObject chatmember = membersJson.getJSONObject(i).getJSONObject("member");
	                	long memberId =  chatmember.getLong("id");
	                	if(len == 1) {
	                		chatTitle = chatmember.getString("name");
	                	} else {
	                		if(memberId !=userId) {
		                		if(!chatTitle.isEmpty()) {
		                    		chatTitle += ",";
		                    	}
		                    	chatTitle += chatmember.getString("name");
	                    	}
	                	}
	                }
	            }
            }else {
            	chatTitle = chatutil.getChatTitleForSupportGroupChat(entityJson.getLong("entity_id"), chatTitle);
            }
            String chatStatus = entityJson.getJSONObject("status").getString("name");
            // Only new requester chats get timing and pickup data. expiry_time is the start_time
            // value plus the configured wait time, so a start of 1000 and a wait of 500 give 1500.
            // server_current_time is sent alongside it so both come from the server clock.
            if("requester_chat".equals(chatEntityString)) {
            	if("New".equals(chatStatus)) {
            		long start_time = entityJson.getJSONObject("start_time").getLong("value");
            		entityJson.put("server_current_time", new Long(System.currentTimeMillis()));
            		entityJson.put("expiry_time", (start_time+chatutil.getChatWaitTime()));
            		entityJson.put("is_user_permitted",chatutil.checkIsUserPermitted(new Long(chatId),userId,"pickup"));
            		entityJson.put("welcome_message",chatutil.getChatWelcomeMessage(userId, chatId, null));
                }
            }
            // The portal id and its status are looked up from the chat id.
            long helpdeskId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
            String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(new Long(helpdeskId));
            entityJson.put("portalid", helpdeskId);
            entityJson.put("portal_status", portalStatus);
            // entity_str was set above, so this checks for a channel chat. Only list reads build
            // channel_info here; single reads already got it from the channels API call. The icon
            // URL is built from the channel and media ids, and is JSON null when there is no
            // media. A non-null channel name replaces the computed title.
            if (entityJson.has("entity_id") && entityJson.get("entity_id") != JSONObject.NULL && "channel".equals(entityJson.getString("entity_str"))) {
                if(apiRequest.entityId == null) {
                	Long channelId = entityJson.getLong("entity_id");
                    JSONObject channelInfoJson=new JSONObject();
                    String role=channelutil.getUserRoleInChannel(channelId,userId);
                    ArrayList channelPermissions = channelutil.getChannelPermissionsForRole(channelId,role);
                    channelInfoJson.put("allowed_channel_actions",channelPermissions);
                    channelInfoJson.put("type",channelutil.getChannelType(channelId));
                    Long mediaId=channelutil.getChannelIconMediaId(channelId);
                    String channelName=channelutil.getChannelName(channelId);
                    String channel_icon=null;
                    JSONObject iconJson=new JSONObject();
                    if(mediaId!=null) {
                    	channel_icon="/api/v3/channels/"+channelId+"/images/"+mediaId;
                    	iconJson.put("content-url",channel_icon);
		                channelInfoJson.put("icon",iconJson);
                    }else {
                    	channelInfoJson.put("icon",JSONObject.NULL);
                    }
                    if(channelName!=null) {
                                chatTitle=channelName;
                                channelInfoJson.put("name",channelName);
                    }
                    entityJson.put("channel_info",channelInfoJson);
                }
            }
            // Written last so that a channel name chosen above overrides the member-based or
            // stored title.
            entityJson.put("title", chatTitle);
            // Added only when the caller's user type is Technician and the chat involves a
            // requester.
            if(("requester_chat".equals(chatEntityString)||"tech_req_chat".equalsIgnoreCase(chatEntityString)) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType())) {
            	entityJson.put("portal_role_availability",chatutil.checkRolesAvailabilityInPortal(Long.valueOf(chatId)));
            }
        }
        else if(EntityOperation.ADD.equals(operation)){
            long chatId = entityJson.getLong("id");
            int chatEntity = entityJson.getInt("entity");
            String chatEntityString=chatutil.getChatEntityString(chatEntity);
            JSONArray membersJson = chatutil.getChatmembers(chatId);
            boolean isTechChat = chatutil.isChatForTechniciansByEntity(chatEntityString);
            int memberslen = membersJson.length();
            for(int i=0;i<memberslen;i++) {
            	JSONObject memberJson = membersJson.getJSONObject(i);
            	JSONObject memberDetails = memberJson.getJSONObject("member");
            	long memberId = memberDetails.getLong("id");
            	String status = chatutil.getChatMemberOnlineStatus(isTechChat, memberId);
	            memberJson.put("status", status);
            }
            String chatStatus = entityJson.getJSONObject("status").getString("name");
            if("requester_chat".equals(chatEntityString)) {
            	if("New".equals(chatStatus)) {
            		entityJson.put("welcome_message",chatutil.getChatWelcomeMessage(apiRequest.userId, chatId, null));
            	}
            }
            entityJson.put("members", membersJson);
            // serviceName is added only when a service id is present.
            if(!entityJson.isNull("service_id")) {
                entityJson.put("serviceName", IntegrationUtil.getInstance().getIntegrationServiceName(entityJson.getLong("service_id")));
            }
        }
    }
}
