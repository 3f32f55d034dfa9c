/*
 * Serves the chat entity of the v3 API on top of the default entity handler. List requests are
 * narrowed by a named filter_by value, for which getFilterCriteria builds the criteria and
 * addSelectColumnsToSelectQuery adds the ChatUsers join some of those criteria need.
 * handleOperation checks chat state, chat type and user permission, then dispatches each
 * convenience operation (pickup, transfer and its accept or reject, close, leave, join, member and
 * technician lookups, and more). add returns an already existing matching chat instead of creating
 * a second one. isAuthorized and the criteria hooks narrow access and allowed values per chat
 * type. The sdUtil, notifUtil and techUtil fields are reassigned at the start of
 * getFilterCriteria, handleOperation and add; getEntity reads notifUtil and so relies on one of
 * those having run first on the same instance.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.EntityValidatorUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.utils.ChannelUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each hook below first asks ChatUtil for the chat's status name and entity type, such as
 * requester_chat, tech_req_chat or channel, and branches on those strings.
 */
public class ChatHandler extends DefaultEntityHandler {
	
	private static Logger logger = Logger.getLogger(ChatHandler.class.getName());
	/**
	 * Shared across calls on this handler instance and refreshed from the singletons by the
	 * methods that use them, not in the constructor.
	 */
	private ServiceDeskUtil sdUtil = null;
	private NotificationUtil notifUtil = null;
	private TechnicianAvailabilityUtil techUtil = null;

	public ChatHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Turns the filter_by JSON from the list request into a criteria on Chat or ChatUsers. An
	 * unknown filter name, or a user type that is neither Requester nor Technician for the
	 * my-chats filters, leaves the result null. With no filter_by at all, the list is limited to
	 * chats the user sent.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input,
			NavigationInfo navigationInfo) {
		String filterBy = input.getFilterBy();
		Criteria criteria=null;
		try{
	 	sdUtil = ServiceDeskUtil.getInstance();
		notifUtil = NotificationUtil.getInstance();
		ChatUtil chatUtil = ChatUtil.getInstance();
		long userId=APIContext.getAPIRequest().userId;
		String sdp_user_type = sdUtil.getUserType(userId);
		
		if(filterBy != null){
			JSONObject filterByJson = new JSONObject(filterBy);
			// getString throws when "name" is absent, and the outer catch then returns the
			// fallback criteria.
			String filterName = filterByJson.getString("name");
			
			// Requesters see the chats they started. Technicians see the chats ChatUtil lists for
			// them that already have a last message, so empty chats are left out. The Zia chat
			// entity is excluded for both user types.
			if("my_recent_chats".equals(filterName) ||  "my_chats".equals(filterName)){
				try{
					Criteria ziaExcludeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),ChatUtil.getInstance().getZiaChatEntity(),QueryConstants.NOT_EQUAL);
					if("Requester".equals(sdp_user_type)){
						criteria =  new Criteria(Column.getColumn("Chat", "SENDERID"), userId, QueryConstants.EQUAL);
						criteria = criteria.and(ziaExcludeCrit);
					}else{
						if("Technician".equals(sdp_user_type)){
							ArrayList<Long> chatIds = chatUtil.getChatIdsForTheUser(userId);
								// An empty chat id list still goes into the IN criteria as an
								// empty array.
								criteria =  new Criteria(Column.getColumn("Chat", "ID"),chatIds.toArray(),QueryConstants.IN);
							criteria = criteria.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, QueryConstants.NOT_EQUAL));
							criteria = criteria.and(ziaExcludeCrit);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					// On any error in this branch, the criteria becomes a comparison of Chat.ID
					// with null instead of letting the exception reach the caller.
					criteria = new Criteria(Column.getColumn("Chat", "ID"), null, QueryConstants.EQUAL);
				}		
			}else if("unread_chats".equals(filterName) ){
				// The unread ids come from the technician-space notification counter's chat_array.
				// They are copied element by element into a list so they can be passed as an IN
				// array.
				JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
				JSONArray chatArray=(JSONArray)chatCountObj.get("chat_array");
				int len = chatArray.length();
				ArrayList chatList =new ArrayList();
				for(int i=0; i<len; i++ ){
					chatList.add(chatArray.get(i));
				}
				criteria =  new Criteria(Column.getColumn("Chat", "ID"),chatList.toArray(),QueryConstants.IN);
			}else if("active_chats".equals(filterName)){
				// Uses ChatUsers columns, so it depends on the left join added in
				// addSelectColumnsToSelectQuery for this filter name. The user's own membership
				// row must be active.
				criteria = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL));
				Criteria chatStatusCriteria = new Criteria(Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("ongoing"),QueryConstants.EQUAL);
				// Requesters also see chats that are still unpicked, which lets a requester keep a
				// chat that no technician has taken yet. Technicians see only ongoing chats.
				if("Requester".equals(sdp_user_type)){
					chatStatusCriteria = chatStatusCriteria.or(new Criteria(Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("unpicked"),QueryConstants.EQUAL));
				}
				criteria = criteria.and(chatStatusCriteria);
				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),QueryConstants.EQUAL);
	 
				chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),chatUtil.getChatEntityNumber("tech_req_chat"),QueryConstants.EQUAL));
				Criteria openTechChatCrit=null;
				ArrayList openTechChatList = notifUtil.getUserOpenedTechChatList(Long.toString(userId));
				// Left null when the user has opened no technician chats, so the OR branch below
				// is skipped.
				if(openTechChatList.size()>0){
					openTechChatCrit=new Criteria(Column.getColumn("Chat", "ID"),openTechChatList.toArray(),QueryConstants.IN);
				}
				
				if(openTechChatCrit!=null){
					if("Requester".equals(sdp_user_type)){
						// For a requester, an opened chat counts only if it is a channel chat.
						openTechChatCrit=openTechChatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),chatUtil.getChatEntityNumber("channel"),QueryConstants.EQUAL));				
					}	
					// Final shape: active membership AND chat status AND (requester or
					// tech-requester chat OR one of the user's opened technician chats).
					criteria=criteria.and((chatTypeCrit).or(openTechChatCrit));
				}
				else{
					criteria=criteria.and(chatTypeCrit);
				}	
			}else if("ongoing".equals(filterName)){
				criteria = new Criteria(Column.getColumn("Chat", "STATUS"), chatUtil.getChatStatusID("ongoing"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(
						Column.getColumn("Chat", "CHAT_ENTITY"),
						chatUtil.getChatEntityNumber("requester_chat"),
						QueryConstants.EQUAL));
			}else if("unpicked".equals(filterName)){
				criteria = new Criteria(Column.getColumn("Chat", "STATUS"),chatUtil.getChatStatusID("unpicked"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),chatUtil.getChatEntityNumber("requester_chat"),QueryConstants.EQUAL));
				// Only unpicked chats started inside the wait window are listed. For example, with
				// now at 1,000,000 and a wait time of 300,000, the cutoff is 700,000, and only
				// chats whose START is later than that match.
				long time = new Long(System.currentTimeMillis()) - chatUtil.getChatWaitTime();
				criteria = criteria.and(new Criteria(new Column("Chat", "START"), time, QueryConstants.GREATER_THAN));
 
			}else if("missed_today".equals(filterName) || "missed_this_week".equals(filterName) || 
													 "missed_this_month".equals(filterName) || 
													"missed_this_year".equals(filterName) || 
													 "missed_last_year".equals(filterName)){
				criteria = new Criteria(Column.getColumn("Chat", "STATUS"), chatUtil.getChatStatusID("missed"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(
						Column.getColumn("Chat", "CHAT_ENTITY"),
						chatUtil.getChatEntityNumber("requester_chat"),
						QueryConstants.EQUAL));
				// Drops the 7-character "missed_" prefix, so "missed_this_week" gives "this_week"
				// for getChatTimeCriteria. Missed chats are dated by START.
				String duration = filterName.substring(7, filterName.length());
				criteria = criteria.and(chatUtil.getChatTimeCriteria(duration, "START"));
			}else if("completed_today".equals(filterName) || "completed_this_week".equals(filterName) || 
													 "completed_this_month".equals(filterName) || 
													"completed_this_year".equals(filterName) || 
													 "completed_last_year".equals(filterName)){
				criteria = new Criteria(Column.getColumn("Chat", "STATUS"), chatUtil.getChatStatusID("completed"), QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(
						Column.getColumn("Chat", "CHAT_ENTITY"),
						chatUtil.getChatEntityNumber("requester_chat"),
						QueryConstants.EQUAL));
				// Drops the 10-character "completed_" prefix, so "completed_today" gives "today".
				// Completed chats are dated by FINISH rather than START.
				String duration = filterName.substring(10, filterName.length());
				criteria = criteria.and(chatUtil.getChatTimeCriteria(duration, "FINISH"));
			}else if("common_chats".equals(filterName)){
				JSONObject listInfo = input.getListInfo();
				// get throws when search_criteria is missing, and that lands in the outer
				// fallback. An empty string means no other technician was given, and the criteria
				// then stays null.
				Object search_criteria_str = listInfo.get("search_criteria");
				Long otherTechId=null;
				if(!"".equals(search_criteria_str)){
					JSONObject search_crit_obj = listInfo.getJSONObject("search_criteria");
					String search_field=search_crit_obj.getString("field");
					if("members.member.id".equals(search_field)){
						otherTechId = search_crit_obj.getLong("value");
					}
				}
				if(otherTechId!=null){					
					// Subquery of the chat ids where the other technician holds an active
					// membership.
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
					subQuery.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
					// LIKE with a pattern that has no wildcards, so it compares against "active"
					// exactly as the filters above do.
					Criteria userCrit  = new Criteria(Column.getColumn("ChatUsers", "STATUS"),"active", QueryConstants.LIKE);
					userCrit = userCrit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"),otherTechId, QueryConstants.EQUAL));
					subQuery.setCriteria(userCrit);
					DerivedColumn valueColumn = new DerivedColumn("ChatUsers",subQuery);
	  
					// The current user must be active in the same chat, and the chat must have at
					// least one message. The result is the chats both technicians share.
					Criteria crit  = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"),"active", QueryConstants.LIKE));
					crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "CHATID"),valueColumn, QueryConstants.IN));
					crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, QueryConstants.NOT_EQUAL));
					criteria = crit;
				}
			}	
		}
		else{
			criteria =  new Criteria(Column.getColumn("Chat", "SENDERID"), userId, QueryConstants.EQUAL);
		}
		
		}
		catch(Exception e){
			e.printStackTrace();
			criteria = new Criteria(Column.getColumn("Chat", "ID"), null, QueryConstants.EQUAL);
		}
		return criteria;
	}

	/**
	 * The active_chats and common_chats criteria refer to ChatUsers columns, so Chat is
	 * left-joined to ChatUsers on ID = CHATID before the default columns are added. Other filters
	 * keep the plain Chat query.
	 */
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query,
			ListInfo input) throws Exception {
		String filterBy = input.getFilterBy();
		if(filterBy != null){
			JSONObject filterByJson = new JSONObject(filterBy);
			String filterName = filterByJson.getString("name");
			if("active_chats".equals(filterName) || "common_chats".equals(filterName)){
				Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] {"ID"}, new String[] {"CHATID"}, Join.LEFT_JOIN);
				query.addJoin(chatUsersJoin);
			}
		}
		super.addSelectColumnsToSelectQuery(query, input);
	}

	/**
	 * Reads the chat id from apiRequest.entityId rather than the id argument. When the chat is a
	 * technician chat, the chat is recorded in the user's opened technician chat list, which the
	 * active_chats filter reads back. Errors in that bookkeeping are printed and ignored, and the
	 * default fetch always runs.
	 */
	@Override
	public APIResult getEntity(Long id, APIRequest apiRequest) {
		Long chatId=apiRequest.entityId;
		ChatUtil chatUtil = ChatUtil.getInstance();
		try{
		if(chatUtil.isChatExists(chatId)&&entity!=null){
			long userId = apiRequest.userId;
			if(chatUtil.isChatForTechnicians(chatId)){		
				notifUtil.addUserOpenedTechChat(Long.toString(userId), chatId.toString());	
			}
		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
		return super.getEntity(id, apiRequest);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		// With chat switched off globally, only a GET by an SD admin goes on. Every other call
		// fails with 4020.
		if (!ChatUtil.getInstance().getIsSDPChatEnabled()) {
			// SD admins may still read chat details while chat is disabled
			if(!apiRequest.operation.equals(EntityOperation.GET) || !HdServiceDeskUtil.getInstance().isSDAdmin()) {
				throw new SDPAPIException("api.chat.disabled.message", 4020);	
			}
		}
		sdUtil = ServiceDeskUtil.getInstance();
		notifUtil = NotificationUtil.getInstance();
		techUtil = TechnicianAvailabilityUtil.getInstance();
		String convenienceOperationName = apiRequest.convenienceOperationName;
		ChatUtil chatUtil = ChatUtil.getInstance();
		long userId = apiRequest.userId;
		Long chatId = apiRequest.entityId; 
		// Defaults used when the request names no chat, so the status and type checks below still
		// compare against concrete strings.
		String chat_status="New";
		String chat_entity="requester_chat";
		if(chatId != null) {
			// An unknown chat id fails with 4007 before any operation runs.
			if(!chatUtil.isChatExists(chatId)) {
				throw new SDPAPIException(4007);			
			}
			chat_status=chatUtil.getChatStatus(chatId);
			chat_entity=chatUtil.getChatEntityType(chatId);
		}	
		// Non-GET calls from outside the server get a user audit entry with the module name, the
		// chat id when present, and the operation name. Internal calls and reads are not audited.
		if(!EntityOperation.GET.equals(apiRequest.operation)){
			if(!apiRequest.isInternalCall()){
				JSONObject data = new JSONObject();
				data.put("module", apiRequest.entity.getName());
				if(chatId != null){
					data.put("module_id", chatId);
				}
				data.put("action", convenienceOperationName);
				UserAuditUtil.getInstance().addUserAuditLogs(data, null);
			}
		}
		
		// Pickup adds the caller as a member and marks the chat Running in the chat map. It then
		// persists the ongoing status through edit with a fresh bean object that replaces the
		// request input. The action is logged only after edit.
		if (convenienceOperationName.equals("pickup")) {
			if(!chatUtil.checkIsUserPermitted(chatId, userId, "pickup")){
				throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
			} 
			chatUtil.addMemberToChat(chatId,userId);
			chatUtil.updateChatMap(chatId,userId,"Running",null);

			JSONObject statusObj = new JSONObject();
			statusObj.put("id", chatUtil.getChatStatusID("ongoing"));

			EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
			Obj.put( "status", statusObj.toString());
			
			apiRequest.inputData.setEntityBeanObject(Obj);
			
			edit(apiRequest);
			chatUtil.addChatAction("chat.action.picked.chat",userId,chatId,null, null, null);
			return new APIResult(apiRequest.er);
	     } else if (convenienceOperationName.equals("transfer")) {
	    	if(!chatUtil.checkIsUserPermitted(chatId, userId, convenienceOperationName)){
				throw new SDPAPIException(4002);
			}
			// Only a Running requester chat can be transferred. A pending "new_transfer_chat"
			// message in memory for this chat blocks a second transfer until the first is
			// answered.
			if(!"requester_chat".equals(chat_entity)){
				throw new SDPAPIException("api.chat.transfer.chat.warning", 4020);
			}
			if(!"Running".equals(chat_status)){
				throw new SDPAPIException("api.chat.transfer.chat.warning", 4020);
			}
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
			if(msg!= null){
				throw new SDPAPIException("api.chat.tranfer.chat.warning.message",4020);
			}
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			JSONObject chatObject = inputData.getJSONObject("chat");
			
			// The body must carry chat.group or chat.technician, and group is checked first. Any
			// other body fails with api.chat.transfer.invalid.format.
			if(chatObject.has("group")){

				long groupId = chatObject.getJSONObject("group").getLong("id");
				ArrayList group_tech_list =chatUtil.getFiltergroupList(groupId);
				// The group list holds ids as strings, so the caller is removed by string
				// comparison. For example, list ["5","7"] with caller 7 becomes ["5"].
				group_tech_list.removeIf(element -> element.equals(String.valueOf(userId)));	
				if(group_tech_list.isEmpty()){
					throw new SDPAPIException("chat.transfer.group.no.tech",4020);	
				}
				// The caller keeps membership as transfer_inactive, and each eligible group
				// technician is added as transfer_idle. Eligible means not the caller, chat
				// enabled, a Technician, logged in and online. The list of idle candidates can end
				// up empty even though the group was not.
				chatUtil.addMemberToChat(chatId,userId,"transfer_inactive");

				JSONArray transferToIdleUsers = new JSONArray();
				for(Object groupIdStr: group_tech_list){
					long techID = Long.parseLong((String)groupIdStr);
					if(techID != userId  && 
							chatUtil.isChatEnabledForTheUser(techID) && 
							"Technician".equals(sdUtil.getUserType(techID)) &&
							notifUtil.isUserLoggedIn(Long.toString(techID)) && 
							techUtil.isTechnicianOnline(techID, "Technician")) {
						transferToIdleUsers.put(techID);
					}
				}
				chatUtil.addBulkMembersToChat(chatId, transferToIdleUsers, "transfer_idle");
				chatUtil.intimateTransferChat(userId, chatId, groupId, true);
				// The response is a fresh GET of the chat, so the caller sees the membership
				// changes just made.
				APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
				return apiResult;
			}
			else if(chatObject.has("technician")){
				// The target must have chat enabled and be a logged-in, online Technician. A
				// self-transfer is refused only after those checks pass.
				long transferTo = chatObject.getJSONObject("technician").getLong("id");	
				if(!chatUtil.isChatEnabledForTheUser(transferTo)){
					throw new SDPAPIException("api.chat.user.chat.disabled.message", 4020);
				}
				if(!"Technician".equals(sdUtil.getUserType(transferTo)) || 
						!notifUtil.isUserLoggedIn(Long.toString(transferTo)) || 
						!techUtil.isTechnicianOnline(transferTo, "Technician")) {
					throw new SDPAPIException("api.chat.user.transfer.warning.message",4020);
				}			
				if (userId == transferTo) {
					throw new SDPAPIException("api.chat.transfer.chat.warning", 4020);
				} else {		
					chatUtil.addMemberToChat(chatId, userId, "transfer_inactive");
					chatUtil.addMemberToChat(chatId,transferTo,"transfer_idle");
					chatUtil.intimateTransferChat(userId, chatId, transferTo, false);
					APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
					
					return apiResult;
				}	
			}
			else{
				throw new SDPAPIException("api.chat.transfer.invalid.format", 4020);
			}
	 
	     } else if (convenienceOperationName.equals("accept_transfer")) {
	    	 	// The pending transfer message is read before the status check. Its technician
	    	 	// list tells whether this was a group transfer.
	    	 	Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");	
			if(!"Running".equals(chat_status)||!"requester_chat".equals(chat_entity)){
				throw new SDPAPIException("api.chat.transfer.chat.warning", 4020);	
			} 
			// checkTransferChatAccept decides whether this user is one of the transfer's
			// candidates; others get 4002.
			boolean canAccept = chatUtil.checkTransferChatAccept(userId, chatId);
			if(!canAccept){
				throw new SDPAPIException(4002);
			}
			
			// Swaps ownership: the acceptor becomes active, while the previous technician is made
			// inactive, removed from the chat users and replaced in the chat map.
			String techId = chatUtil.getChatTechnicianID(chatId);
			chatUtil.addMemberToChat(chatId, userId, "active");
			chatUtil.makeUserInactive(new Long(techId), chatId);
			chatUtil.removeChatUser(techId, chatId);
			chatUtil.updateChatMap(chatId, userId, null, null);
			ArrayList group_tech_list =msg.getTechList();
			// For a group transfer, the other candidates are told the chat was accepted. Each of
			// their ChatUsers rows still at transfer_idle for this chat is set to inactive, and
			// rows in any other status are left unchanged.
			if(group_tech_list!= null && !group_tech_list.isEmpty()){	
				group_tech_list.remove(String.valueOf(userId));

				Message chat_accepted_mesg = new Message(sdUtil.getUserName(userId), 5000L, String.valueOf(userId), "chat", "transfer_chat_has_accepted", chatId.toString());					
				chat_accepted_mesg.setTechList(group_tech_list);
				NotificationServlet.sendUserMessage(group_tech_list, chat_accepted_mesg);	

				int groupTechSize = group_tech_list.size();
				for(int i=0;i<groupTechSize;i++){

					Long group_userId = Long.parseLong((String) group_tech_list.get(i));

					UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ChatUsers");
					Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), group_userId, QueryConstants.EQUAL);
					crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL));
					crit= crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"),"transfer_idle", QueryConstants.EQUAL));
					updtQueryImpl.setCriteria(crit);
					updtQueryImpl.setUpdateColumn("STATUS", "inactive");
					DataAccessUtil.getInstance().update(updtQueryImpl);	
				}	
			}	
			// The action log names the previous technician as actor and the acceptor as target.
			chatUtil.intimateAcceptTransferNew(techId,chatId,userId);
			chatUtil.addChatAction("chat.transfered.to", Long.valueOf(techId),chatId, userId, null, null);
			APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
			return apiResult;
	     } else if (convenienceOperationName.equals("reject_transfer")) {
			// Rejection is only valid on a Running requester chat by a user who could have
			// accepted it. The rejecting user's membership becomes transfer_rejected.
			if("Running".equals(chat_status)&& "requester_chat".equals(chat_entity)){
				if(!chatUtil.checkTransferChatAccept(userId, chatId)){
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");	
				String techId = chatUtil.getChatTechnicianID(chatId);
				Long techID = Long.parseLong(techId);
				String transferGroupName = null;	
				chatUtil.addMemberToChat(chatId, userId, "transfer_rejected");	
				String chatMesg = msg.getMessage();
				JSONObject chatMesgObj = new JSONObject(chatMesg);
				// optString gives an empty string when the stored transfer message has no
				// groupName.
				transferGroupName = chatMesgObj.optString("groupName");
				ArrayList group_tech_list =msg.getTechList();
				// Both the owning technician and the rejecting user are removed from the candidate
				// list. When nobody is left, for example ["5","7"] with owner 5 and rejecter 7,
				// the reject flow runs. Otherwise only the owner is told of this rejection. A
				// transfer without a candidate list goes straight to the reject flow.
				if(group_tech_list!= null){	
					group_tech_list.remove(techId);
					group_tech_list.remove(String.valueOf(userId));
					msg.setTechList(group_tech_list);

					Message chatMsg = new Message(sdUtil.getUserName(userId), 5000L, String.valueOf(userId), "chat", "transfer_rejected", chatId.toString());
					NotificationServlet.sendUserMessage(String.valueOf(userId), chatMsg);

					if(group_tech_list.isEmpty()){
							chatUtil.handleRejectTransferFlow(chatId, techID, userId, techId, transferGroupName);
					}
					else{
						Message reject_mesg = new Message(sdUtil.getUserName(userId), 5000L, String.valueOf(userId), "chat", "transfer_chat_rejected", chatId.toString());
						NotificationServlet.sendUserMessage(techId, reject_mesg);
					}
				}else{
						chatUtil.handleRejectTransferFlow(chatId, techID, userId, techId, transferGroupName);
				}
				EntityMessages messages = new EntityMessages();
				messages.addLocalizedMesasge(MessageType.SUCCESS, "api.chat.reject.transfer.chat.success");
				APIResult apiResult = new APIResult(apiRequest.er);
				apiResult.er.addMessages(messages);
				return apiResult;
			}
			else{
				throw new SDPAPIException("api.chat.transfer.chat.warning", 4020);
			}
			
	     }else if (convenienceOperationName.equals("ask_chatgpt") && (("requester_chat".equals(chat_entity)) || ("tech_req_chat".equals(chat_entity))) && "Running".equals(chat_status)) {
	    	 	JSONObject inputData = new JSONObject();
	    	 	JSONObject moduleAvail = chatUtil.checkRolesAvailabilityInPortal(chatId);
	    	 	// The portal's chatgpt flag gates the call. The query text is forwarded as a
	    	 	// platform_ai GET convenience operation run as the same user, and its result is
	    	 	// returned unchanged.
	    	 	boolean ischatGPTEnabled = moduleAvail.getBoolean("is_chatgpt_active_in_portal");
	    	 	if(ischatGPTEnabled) {
	    	 		String prompt = apiRequest.inputData.getInputJSON().getString("query");
	    	 		JSONObject platformAIObject = new JSONObject().put("query", prompt);
	    	 		inputData.put("platform_ai",platformAIObject);
	    	 		
	    	 		APIRequest apiRequests = SDPAPIUtil.invokeConvenienceOperation("platform_ai", null, null, EntityOperation.GET, inputData, userId, "chat_ask_ai", null, 
	    	 														false, false, false, false, null, false);
	    	 		return apiRequests.result;
	    	 	}else {
	    	 		throw new SDPAPIException("platformai.usecase.disabled", 4020);
 
	    	 	}
	     }else if (convenienceOperationName.equals("close") || convenienceOperationName.equals("close_create_request")) {
	    	 // Channels cannot be closed. Other chats must be Running or New, must not be
	    	 // technician-only chats, and the caller must pass the permission check for the exact
	    	 // operation name.
	    	 if("channel".equals(chatUtil.getChatEntityType(chatId))){
	    		 throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
	    	 } 
			 if ("Running".equals(chat_status) || chat_status.equals("New") ) {
					if(chatUtil.isChatForTechnicians(chatId) ){
					throw new SDPAPIException("api.chat.close.chat.warning", 4020);
				}
				else{
					if(chatUtil.checkIsUserPermitted(chatId, userId, convenienceOperationName)){

						JSONObject statusObj = new JSONObject();
						statusObj.put("id", chatUtil.getChatStatusID("completed"));

						JSONObject endTimeObj = new JSONObject();
						endTimeObj.put("value", System.currentTimeMillis());

						EntityBeanObject Obj = EntityBeanObject.getNewBeanObject(entity);
						Obj.put( "status", statusObj.toString());
				        // Persists completed status with an end time of now, through edit on a
				        // fresh bean object.
				        Obj.put( "end_time", System.currentTimeMillis());

						apiRequest.inputData.setEntityBeanObject(Obj);
						
						edit(apiRequest);	 										 			 					  
						// Relies on edit having added at least one EntityMessages entry to the
						// response. The success text is appended to that entry.
						EntityMessages messages = apiRequest.er.getMessages().get(0);
						Long woID=null;
						
						if(chatUtil.IsClosedChatNotificationEnabled() && ("Technician".equals(sdUtil.getUserType(userId)))){
							chatUtil.sendChatNotification(null,chatId,"closed_chat_notification");
						}
						// Auto request creation applies only to plain "close" by a Technician with
						// the setting on, and only when the chat has no request yet. If a request
						// already existed, woID stays null and the plain close message is used.
						if(convenienceOperationName.equals("close") && chatUtil.getIsAutoReqCreateEnabled() && ("Technician".equals(sdUtil.getUserType(userId)))){
							Long reqId = chatUtil.getChatRequestID(chatId);
							if(reqId==null){
								logger.log(Level.INFO, "auto request creation enabled, so creating a new request for the chat:::: {0} ",new Object[]{chatId});
								woID=chatUtil.createNewChatRequest(chatId, userId,"closed");
							}				 
							if(woID!=null){
								messages.addLocalizedSuccessMessage("api.chat.close.chat.create.request.success");
							}
							else{
								messages.addLocalizedSuccessMessage("api.chat.close.chat.success");
							}
						}
						else{
							messages.addLocalizedSuccessMessage("api.chat.close.chat.success");
						}
						return new APIResult(apiRequest.er);
					}
					else{
						throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
					}
				}		
			}
			else{
				throw new SDPAPIException("api.chat.close.chat.warning", 4020);
			}		  	     
	     }else if (convenienceOperationName.equals("leave")) {
	    	 	// Completed and Dropped chats cannot be left. With technician chat disabled, only
	    	 	// channels can be left.
	    	 	String chatStatus=chatUtil.getChatStatus(chatId); 
				if(!("Completed".equals(chatStatus)||"Dropped".equals(chatStatus))){
					if(!chatUtil.isTechnicianChatEnabled() && !"channel".equals(chat_entity)) {
						throw new SDPAPIException("api.tech.chat.disabled.message", 4020);			
					}
					// For collaborator and fluid group chats, an active member must also appear in
					// the chat's user list. Channels are left through the channel API first, and a
					// failed result is returned before any chat membership changes. Every other
					// case, including an inactive member of a group chat, is refused.
					if(chatUtil.isActiveChatUser(chatId,userId) && ("collaborators_chat".equals(chat_entity)||"fluid_group_chat".equals(chat_entity))){
						ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
						if(!chatUsersList.contains(Long.toString(userId))){
							throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
						}
					}
					else if("channel".equals(chat_entity)){
						ChannelUtil.getInstance();
						Long channelId = chatUtil.getChatEntityId(chatId);
						String reqpath="channels/"+channelId+"/leave";
						APIResult leaveChannelResult = SDPAPIUtil.invokeConvenienceOperation("channel", channelId, reqpath, EntityOperation.UPDATE, null, userId, "leave", null,
								false, false, false, false, null, false).result;
						if(!leaveChannelResult.er.getFinalStatus().equals(MessageType.SUCCESS)){
							return leaveChannelResult;
						}
					}
					else{
						throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
					}
					chatUtil.leaveChatGroup(chatId, userId);
					chatUtil.intimateAddRemoveMember(chatId,userId,userId,"member_left");
					EntityMessages messages = new EntityMessages();
					messages.addLocalizedMesasge(MessageType.SUCCESS, "chat.left.group");
					ArrayList chatUsers = chatUtil.getChatUsers(chatId);
					// The "left group" action is logged only when members remain, so the last
					// member leaving records none.
					if(chatUsers.size() > 0){
						chatUtil.addChatAction("chat.new.member.leftgroup",userId,chatId,null, null, null);
					}
				    	APIResult apiResult = new APIResult(apiRequest.er);
					apiResult.er.addMessages(messages);
					return apiResult;
				}
				else{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				} 
			
	     }else if (convenienceOperationName.equals("join")) {
	    	 	APIResult apiResult= new APIResult(apiRequest.er);
				// For a collaborators chat, the caller must be a collaborator on the linked
				// request and not already a chat user. Channels are joined through the channel
				// API, and a failed result is returned as is. Other chat types cannot be joined.
				if("collaborators_chat".equals(chat_entity)){
					Long workorderId = chatUtil.getChatEntityId(chatId);
					Hashtable collaborators = chatUtil.getCollaboratorsList(workorderId);
					if(collaborators.containsValue(Long.toString(userId))){
						ArrayList chatUsersList = chatUtil.getChatUsers(chatId);
						if(chatUsersList.contains(Long.toString(userId))){
							throw new SDPAPIException("api.chat.new.member.add.warning.mesg", 4020);
						}
					}
					else{
						throw new SDPAPIException("api.chat.new.member.add.failure", 4020);
					}
				}
				else if("channel".equals(chat_entity)){
					ChannelUtil.getInstance();
					Long channelId = chatUtil.getChatEntityId(chatId);
					String reqpath="channels/"+channelId+"/join";
					apiResult = SDPAPIUtil.invokeConvenienceOperation("channel", channelId, reqpath, EntityOperation.UPDATE, null, userId, "join", null,
							false, false, false, false, null, false).result;
					if(!apiResult.er.getFinalStatus().equals(MessageType.SUCCESS)){
						return apiResult;
					}
				}
				else{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
				chatUtil.addMemberToChat(chatId, userId);
				// Non-channel chats update the chat map and answer with a fresh GET of the chat.
				// Channel joins keep the channel operation's result as the response.
				if(!"channel".equals(chat_entity)){
					chatUtil.updateChatMap(chatId,userId,null,chat_entity);
					apiResult = SDPAPIUtil.invokeGetAPI("chat", chatId, null, null, false, false, false, null).result;
				}
				chatUtil.intimateUserJoinedMessage(chatId,userId);
				chatUtil.addChatAction("chat.new.member.joined",userId,chatId,null, null, null);
				return apiResult;
	     }else if (convenienceOperationName.equals("update_title")) {
	    	 // Renaming is refused for finished chats and for technician, support group,
	    	 // tech-requester and channel chats. The caller must be an active member.
	    	 if(!(("Completed".equals(chat_status)||"Dropped".equals(chat_status))||("technician_chat".equals(chat_entity)||"support_group_chat".equals(chat_entity)||"tech_req_chat".equals(chat_entity)||"channel".equals(chat_entity)))){
				if(chatUtil.isActiveChatUser(chatId,userId)){
					edit(apiRequest);	
					// Reads the new title from the request body after edit has applied it, for the
					// action log.
					chatUtil.addChatAction("chat.action.rename.chat",userId,chatId,null, apiRequest.inputData.getInputJSON().getJSONObject("chat").getString("title"), null);
					return new APIResult(apiRequest.er);
				}
				else{
					throw new SDPAPIException(4002);
				}
			}
			else{
				throw new SDPAPIException("api.chat.title.warning", 4020);
			}
	     }else if (convenienceOperationName.equals("get_members_toadd")) {
			    // Non-channel chats need both global chat and technician chat enabled. Channels
			    // need only global chat, which the next check enforces.
			    if(!(chatUtil.getIsSDPChatEnabled() && chatUtil.isTechnicianChatEnabled()) && !"channel".equals(chat_entity)) {
			    	 throw new SDPAPIException("api.chat.disabled.message", 4007);			
				}
			    if(!chatUtil.getIsSDPChatEnabled() && "channel".equals(chat_entity)) {
		    	 throw new SDPAPIException("api.chat.disabled.message", 4007);			
			}
			if(chatUtil.isActiveChatUser(chatId,userId)){
				
				// Requester, tech-requester and support group chats have no addable members.
				// Channels require the channel's add_member permission and accept an optional
				// search_tag, while other chats use ChatUtil's own candidate list.
				if(!(chat_entity.equals("requester_chat")||chat_entity.equals("tech_req_chat")||chat_entity.equals("support_group_chat"))){
					JSONArray usersArray = new JSONArray();
					if(chat_entity.equals("channel")){
						ChannelUtil channelUtil = ChannelUtil.getInstance();
						Long channelId = chatUtil.getChatEntityId(chatId);
						if(!channelUtil.checkIfUserPermittedForAction(channelId, userId, "add_member")){
							throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
						}
						JSONObject inputData = apiRequest.inputData.getInputJSON();
						String search_tag="";
						if(inputData != null && inputData.has("search_tag")){
							search_tag=inputData.getString("search_tag");
						}
						usersArray=channelUtil.getMembersToAddForChannel(channelId,search_tag);
					}
					else{
						usersArray=chatUtil.getMembersToAdd(chatId);
					}
					JSONObject usersObj = new JSONObject();
					usersObj.put("users",usersArray);
					apiRequest.er.setData(usersObj);
					apiRequest.er.addMessages(new EntityMessages());
					return new APIResult(apiRequest.er);
				}
				else{
					throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
				}
			}
			else{
				throw new SDPAPIException(4002);
			}
	     }else if (convenienceOperationName.equals("get_members_for_mention")){
			    if(!(chatUtil.getIsSDPChatEnabled() && chatUtil.isTechnicianChatEnabled()) && !"channel".equals(chat_entity)) {
			    	 throw new SDPAPIException("api.chat.disabled.message", 4007);			
				}
			// Only channels get a mention list, and any other chat type is refused after the
			// enable check. The list is sorted by name and then by status descending, so status
			// decides the final order.
			if(chatUtil.isActiveChatUser(chatId,userId)){
					JSONArray usersArray = new JSONArray();
					if(chat_entity.equals("channel")){
						ChannelUtil channelUtil = ChannelUtil.getInstance();
						Long channelId = chatUtil.getChatEntityId(chatId);
						JSONObject inputData = apiRequest.inputData.getInputJSON();
						String search_tag="";
						if(inputData != null && inputData.has("search_tag")){
							search_tag=inputData.getString("search_tag");
						}
						usersArray=channelUtil.getMembersToAddForChannel(channelId,search_tag,false);
						usersArray=UserAuditUtil.getInstance().sortJsonArray(usersArray,"name");
						usersArray=UserAuditUtil.getInstance().sortJsonArray(usersArray,"status","desc");
						JSONObject usersObj = new JSONObject();
						usersObj.put("users",usersArray);
						apiRequest.er.setData(usersObj);
						apiRequest.er.addMessages(new EntityMessages());
						return new APIResult(apiRequest.er);
					}
					else{
						throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
					}
			}
			else{
				throw new SDPAPIException(4002);
			}
		 
	     }else if (convenienceOperationName.equals("get_techs_totransfer")) {
			// Only an active member of a requester chat, with global chat on and the caller a
			// Technician, gets the list of logged-in technicians to transfer to.
			if(chatUtil.isActiveChatUser(chatId,userId)){ 
				String userType = sdUtil.getUserType(userId);
				if(chat_entity.equals("requester_chat")){
					if(chatUtil.getIsSDPChatEnabled()){
						if("Technician".equals(userType)){
							JSONArray techArray = chatUtil.getLoggedInTechinicans(userId);
							JSONObject usersObj = new JSONObject();
							usersObj.put("users",techArray);
							apiRequest.er.setData(usersObj);
							apiRequest.er.addMessages(new EntityMessages());
							return new APIResult(apiRequest.er);
						}
						else{
							throw new SDPAPIException("sdp.common.operation.autherror", 4020);
						}
					}
					else{
						throw new SDPAPIException("api.chat.disabled.message", 4020);
					}
				}
				else{
					throw new SDPAPIException("sdp.common.operation.autherror", 4020);
				}
			}
			else{
				throw new SDPAPIException(4002);
			}
			
	    }else if (convenienceOperationName.equals("remove_chat")) {
					// Removes the chat from the user's opened technician chat list that getEntity
					// fills. The shown code changes no chat record, and the response reuses the
					// close-success message.
					if(chatUtil.isChatForTechnicians(chatId)){
						notifUtil.removeUserOpenedTechChat(Long.toString(userId), chatId.toString());
						EntityMessages messages = new EntityMessages();
						messages.addLocalizedMesasge(MessageType.SUCCESS, "api.chat.close.chat.success");
						APIResult apiResult = new APIResult(apiRequest.er);
						apiResult.er.addMessages(messages);
						return apiResult;
					}
					else{
						throw new SDPAPIException("api.chat.operation.not.allowed", 4020);
					}
			
	     }else if (convenienceOperationName.equals("transcript")) {
			// A transcript needs a Completed, Dropped or Running chat. Access is checked with the
			// "create_request" permission name.
			if((("Completed".equals(chat_status)||"Dropped".equals(chat_status))||"Running".equals(chat_status))&&chatUtil.checkIsUserPermitted(chatId, userId, "create_request")){
				JSONObject chatObj = chatUtil.getTranscriptObj(userId,chatId);
				apiRequest.er.setData(chatObj);
				apiRequest.er.addMessages(new EntityMessages());
				return new APIResult(apiRequest.er);
			}
			else{
				throw new SDPAPIException("sdp.common.operation.autherror", 4020);
			}	 
	     }else if (convenienceOperationName.equals("summary")) {
			if(HdServiceDeskUtil.getInstance().isSDAdmin()){
				JSONObject chatSummaryObj = chatUtil.getChatSummaryObj();
				apiRequest.er.setData(chatSummaryObj);
				apiRequest.er.addMessages(new EntityMessages());
				return new APIResult(apiRequest.er);
			}
			else{
				throw new SDPAPIException(4002);
			}
		
	     }
		
			else if (convenienceOperationName.equals("technicians_list")) {
				// Returns every technician that has a login, with no chat-specific check. Each
				// value must be a JSONObject, and its id is rewritten as a string, so 301 becomes
				// "301".
				LinkedHashMap techsMap=sdUtil.getLoginExistsTechnicians();
				JSONArray techsArray = new JSONArray(techsMap.values());
				JSONObject usersObj = new JSONObject();
				JSONArray tchs= new JSONArray();
				for(Object tch : techsArray) {
					JSONObject tech = (JSONObject)tch;
					tech.put("id", String.valueOf(tech.getLong("id")));
					tchs.put(tech);
				}
				
				usersObj.put("users",tchs);
				apiRequest.er.setData(usersObj);
				apiRequest.er.addMessages(new EntityMessages());
				return new APIResult(apiRequest.er);
			}else if (convenienceOperationName.equals("notified_chats")) {
				// Both the global switch and the user-level chat setting for the caller's user
				// type must be on before the in-memory chats are returned.
				if(chatUtil.getIsSDPChatEnabled()){
					if(chatUtil.isChatEnabled(userId,sdUtil.getUserType(userId))){
						JSONArray chatArray = chatUtil.getUserMemoryChats(userId);
						JSONObject chatSummaryObj=new JSONObject();
						chatSummaryObj.put("chats", chatArray);
						apiRequest.er.setData(chatSummaryObj);
						apiRequest.er.addMessages(new EntityMessages());
						return new APIResult(apiRequest.er);
					}
					else{
						throw new SDPAPIException("api.chat.user.disabled.message", 4020);
					}	
				}
				else{
					throw new SDPAPIException("api.chat.disabled.message", 4020);
				}	   
		  }else if (convenienceOperationName.equals("check_create_req_role_exists")) {
			  // Reports whether the caller holds the CreateRequests role in the portal the chat
			  // belongs to.
			  boolean is_role_exists = chatUtil.checkRoleExistsForUserInPortal(chatId, userId, "CreateRequests");
			  JSONObject roleObj=new JSONObject();
			  roleObj.put("is_role_exists", is_role_exists);
			  apiRequest.er.setData(roleObj);
			  apiRequest.er.addMessages(new EntityMessages());
			  return new APIResult(apiRequest.er);
		  }
			else if (convenienceOperationName.equals("get_templates")) {
				  JSONObject templatesObj = chatUtil.getRequestTemplates(chatId, userId);
				  apiRequest.er.setData(templatesObj);
				  apiRequest.er.addMessages(new EntityMessages());
				  return new APIResult(apiRequest.er);
			}else if (convenienceOperationName.equals("new_group")){
					// Seeds a new fluid group chat with the given technician plus every current
					// user of this chat. For example, users ["11","12"] and new member {"id":13}
					// give [{"id":13},{"id":"11"},{"id":"12"}]. The chat is created through the
					// add API.
					JSONObject inputData = apiRequest.inputData.getInputJSON();
					JSONObject newMemJson = inputData.getJSONObject("chat").getJSONObject("technician");
					ArrayList UsersForExistingChat = chatUtil.getChatUsers(chatId);
					JSONArray techlist = new JSONArray();
					techlist.put(newMemJson);
					int usersLength = UsersForExistingChat.size();
					for(int i=0;i<usersLength;i++){
		                String chatUserId = (String)UsersForExistingChat.get(i);
		                JSONObject techIdJson = new JSONObject();
		                techIdJson.put("id",chatUserId);
		                techlist.put(techIdJson);
					}	
					JSONObject statusObj = new JSONObject();
					statusObj.put("id", chatUtil.getChatStatusID("ongoing"));
					
					JSONObject chatnewObj = new JSONObject();
					JSONObject Obj = new JSONObject();
					Obj.put("entity", chatUtil.getChatEntityNumber("fluid_group_chat"));
					Obj.put("technician_list", techlist);
					return SDPAPIUtil.invokeAddAPI("chat", "chats", Obj, null, false, false, false, false, null, false, true).result;
	        }else if(convenienceOperationName.equals("associated_assets")){
			// True means the chat is one of the two types that may show assets. Any other type is
			// refused.
			boolean isExcludedChat = ("requester_chat".equals(chat_entity)) || ("tech_req_chat".equals(chat_entity));
			if(!isExcludedChat){
				throw new SDPAPIException("api.chat.operation.not.allowed",4020);
			}
			String requesterID=chatUtil.getChatRequesterID(chatId);
			
			// For a tech-requester chat, the id is replaced by the other participant that
			// getChatOtherUserId returns for the chat's requester id. Asset details are then read
			// for that user through the current HTTP request.
			if("tech_req_chat".equals(chat_entity)){
				requesterID=chatUtil.getChatOtherUserId(chatId,new Long(requesterID)).toString();
			}
			HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
			JSONObject assetDetails = RequestSummaryUtil.getInstance().getAssetDetails(httpServletRequest,null,new Long(requesterID));
			apiRequest.er.setData(assetDetails);
			APIResult apiResult = new APIResult(apiRequest.er);
			return apiResult;
	       } 
		else{
			// Unrecognised operation names go to the default handler.
			return super.handleOperation(apiRequest);
		}
	}
 
	/**
	 * Creates a chat unless a matching one exists, in which case that chat is returned instead.
	 * Errors are not thrown; they are added to the response as failure messages.
	 */
	@Override
	public void add(APIRequest apiRequest) {
		
		EntityMessages messages = new EntityMessages();
		try{
			sdUtil=ServiceDeskUtil.getInstance();
			notifUtil = NotificationUtil.getInstance();
			JSONObject inputData= apiRequest.inputData.getInputJSON();	
			ChatUtil chatUtil = ChatUtil.getInstance();
			long userId =apiRequest.userId;
			String userType = sdUtil.getUserType(userId);
			Long existingChatId=null;
			Long otherTechId = null;
			Long groupId=null;
			
			if(userType.equals("Technician")) {
					// The technician, group and request checks run in that order, and each match
					// overwrites existingChatId. When the body names several, the last match wins.
					// A technician id equal to the caller's is refused.
					if((inputData.getJSONObject("chat").has("technician")) && (!inputData.getJSONObject("chat").getJSONObject("technician").isNull("id"))){ 	
						otherTechId=inputData.getJSONObject("chat").getJSONObject("technician").getLong("id");
						if(otherTechId.toString().equals(Long.toString(userId))){
							throw new SDPAPIException("sdp.common.operation.autherror", 4020);
						}
						existingChatId=chatUtil.getTechChatForUsers(userId,otherTechId);		
					}
					if((inputData.getJSONObject("chat").has("group")) && (!inputData.getJSONObject("chat").getJSONObject("group").isNull("id"))){
						groupId=inputData.getJSONObject("chat").getJSONObject("group").getLong("id");
						existingChatId=chatUtil.getEntityChatId("support_group_chat",groupId);
					}
					if((inputData.getJSONObject("chat").has("request_chat_association")) && (inputData.getJSONObject("chat").getJSONObject("request_chat_association")!= null)){
						Long workorderId=null;
						workorderId=inputData.getJSONObject("chat").getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
						// With a technician_list, the request's collaborators chat is reused.
						// Otherwise the caller's chat for that request is reused, but a chat that
						// exists without the caller among its users is refused with 4001.
						if(inputData.getJSONObject("chat").has("technician_list")){
							existingChatId = chatUtil.getEntityChatId("collaborators_chat", workorderId);	
						}
						else{
							existingChatId =chatUtil.getChatIdForTheRequest(userId,workorderId);
							if(existingChatId!=null){
								ArrayList<Long> list = chatUtil.getChatUsers(existingChatId);
								if(list != null && !list.contains(Long.toString(userId))) {
									throw new SDPAPIException("chat.tech.chat.exist",4001);
								}
							}
						}
					}
					
				}
			else if(userType.equals("Requester")) {
					Long workorderId=null;
					// Requesters only reuse the chat already tied to the same request. Any other
					// body always creates a new chat.
					if((inputData.getJSONObject("chat").has("request_chat_association")) && (inputData.getJSONObject("chat").getJSONObject("request_chat_association")!= null)){
						workorderId=inputData.getJSONObject("chat").getJSONObject("request_chat_association").getJSONObject("request").getLong("id");
					}
					if(workorderId!=null){
						existingChatId=chatUtil.getChatIdForTheRequest(userId,workorderId);
					}
					
			}
			if(existingChatId==null){
				
				super.add(apiRequest);
				
			}
			else{
					// The input is still validated when no chat is created, so bad input fails the
					// same way whether or not the chat already exists.
					EntityValidatorUtil.getEntityValidatorInstance(entity).validateAndPreProcess(null,apiRequest.inputData.getBeanObjectInInput());
					APIResult apiResult = SDPAPIUtil.invokeGetAPI("chat", existingChatId, null, null, false, false, false, null).result;
					// The response becomes the existing chat's GET result, as if it had just been
					// created.
					apiRequest.er = apiResult.er;
					
					ArrayList techsList =new ArrayList();
					if(inputData.getJSONObject("chat").has("group")){
						ArrayList chatEntityTechs = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId);
			 
						Iterator iter = chatEntityTechs.iterator();
						LinkedHashMap loginExistsTechMap=sdUtil.getLoginExistsTechnicians();
						while(iter.hasNext()){
							long techId=(Long)iter.next();
							if(loginExistsTechMap.containsKey(techId)){
								techsList.add(techId);
							}					
						}	
					}
					else if(inputData.getJSONObject("chat").has("technician")){
						techsList.add(Long.toString(userId));
						techsList.add(otherTechId.toString());
					}
					chatUtil.isChatExists(existingChatId);
					// Tells the caller's open sessions about the chat and records it as an opened
					// technician chat, which makes it visible to the active_chats filter.
					Message mesg = new Message("", 5000L, Long.toString(userId), "chat", "my_new_chat", existingChatId.toString());
					NotificationServlet.sendUserMessage(Long.toString(userId),mesg);
					notifUtil.addUserOpenedTechChat(Long.toString(userId), existingChatId.toString());
		}		
	}
		catch(Exception e){

			messages.addFailure(e);
			apiRequest.er.addMessages(messages);

		}
		
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		
		// The default role check runs first. The disabled-chat rule then throws for non-admins
		// even when that check already denied access.
		boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!ChatUtil.getInstance().getIsSDPChatEnabled() && !HdServiceDeskUtil.getInstance().isSDAdmin()) {
			throw new SDPAPIException("api.chat.disabled.message", 4020);	
		} 
		
        if(isAuthorized){
        	EntityOperation operation = info.originalEntityOperation;
        	ChatUtil chatUtil = ChatUtil.getInstance();
        	
   		 long userId = apiRequest.userId;
        	Long chatId = null;
			
			// The chat id is the entity id for the chat itself. For a sub-entity, it is the parent
			// id when the parent is a chat, or else the grandparent's id. It stays null when there
			// is no navigation info.
			if( "chat".equals(apiRequest.entity.getName()) ){
				 chatId = apiRequest.entityId;
			}else{
			 	NavigationInfo navInfo = apiRequest.navigationInfo;

			 	if( navInfo != null ){
					if( navInfo.getParentEntity().getName().equals("chat") ){
						 chatId = navInfo.getParentId();
					}
					else{
						chatId =  navInfo.getGrandParentInfo().getParentId();
					}

			 	}
			}
        	
   		 	// For reads of an existing chat, non-channel chats are granted to SD admins on
   		 	// requester chats or to users with chat_access, overriding the default result. Channel
   		 	// reads need active channel membership, and chat_info is denied while the channel is
   		 	// Trashed. When the chat is missing, the default result stands.
   		 	if(operation == EntityOperation.GET) {
   		 		if((chatId != null && chatUtil.isChatExists(chatId))){
   		 			String chat_entity_str = chatUtil.getChatEntityType(chatId);
   		 			if(!"channel".equals(chat_entity_str) && ((HdServiceDeskUtil.getInstance().isSDAdmin() && "requester_chat".equals(chat_entity_str)) || chatUtil.checkIsUserPermitted(chatId, userId, "chat_access"))){ 
   		 				isAuthorized = true; 			
   		 			}else if("channel".equals(chat_entity_str)){
   		 				if(!ChannelUtil.getInstance().isActiveChannelUser(chatUtil.getChatEntityId(chatId),userId)){
   		 					isAuthorized = false;
   		 				}
   		 				else if("chat_info".equals(apiRequest.entity.getName()) && "Trashed".equals(ChannelUtil.getInstance().getChannelStatus(chatUtil.getChatEntityId(chatId)))) {
   		 					isAuthorized = false;
   		 				}
   		 			}else{
   		 				isAuthorized = false;
   		 			}  		 			
   		 		} 		 		
   		 }else{
			String convenienceOperationName = apiRequest.convenienceOperationName;
			// For writes, only uploads get an extra check: the caller needs new_message
			// permission, and a channel chat must be Running. Other writes keep the default result
			// and rely on handleOperation's own checks.
			if(convenienceOperationName != null && "upload".equals(convenienceOperationName)){
			
				if(!chatUtil.checkIsUserPermitted(chatId, userId, "new_message")){
					isAuthorized = false;
				}else{
					String chatEntityType=chatUtil.getChatEntityType(chatId);
					if("channel".equals(chatEntityType)){
					Long channelId = chatUtil.getChatEntityId(chatId);
					String channelStatus = ChannelUtil.getInstance().getChannelStatus(channelId);
					if(!"Running".equals(channelStatus)){
						isAuthorized = false;
					 }
					}
				}
			}		
   		 }
        	
        }
		return isAuthorized;
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq)
			throws Exception {
		// A technician.id search replaces the default search criteria entirely instead of being
		// ANDed to it. For example, value 42 becomes Chat.ID IN the chats ChatUtil lists for user
		// 42.
		Criteria toReturn = super.getSearchCriteria(input, sq);
		JSONObject listInfoJson = input.getListInfo();
		if(listInfoJson.has("search_criteria")){
			JSONObject serchCritJson = listInfoJson.getJSONObject("search_criteria");
			String searchFld = serchCritJson.getString("field");
			if("technician.id".equals(searchFld)) {
				long technicianId =  serchCritJson.getLong("value");								
                ChatUtil chatUtil = ChatUtil.getInstance();
                ArrayList<Long> chatIds = chatUtil.getChatIdsForTheUser(technicianId);
					toReturn = new Criteria(Column.getColumn("Chat", "ID"), chatIds.toArray(), QueryConstants.IN);                
            }
		}
		return toReturn;
	}
	/**
	 * Narrows the allowed values offered for reference fields of a chat.
	 */
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, 
			Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception{
		ChatUtil chatutil = ChatUtil.getInstance();
		ChannelUtil channelutil = ChannelUtil.getInstance();
		Criteria returnCrit = baseCrit;
		if("support_groups".equals(referringField.getName()) && apiRequest.inputData.getInputJSON()!=null && apiRequest.inputData.listInfoObj != null){
			// Called for its effect on the request; its return value is not used, and returnCrit
			// is left unchanged here.
			WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
		}
		if("group".equals(referringField.getName())){							
			long userId = apiRequest.userId;
			// Group choices are limited to the groups ChatUtil allows for the user, and only on a
			// service desk build.
			if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
				 
				 Criteria cri = ChatUtil.getInstance().getChatGroupCriteriaForUser(userId);
				 if(returnCrit == null){
					 returnCrit = cri;
				 } else{
					 returnCrit = returnCrit.and(cri);
				 }	 
			 }	 
		}else if("add_users".equals(referringField.getName()) || "add_technicians".equals(referringField.getName())){
			Long chatId = referringEntityId;
			String entity_type = chatutil.getChatEntityType(chatId);
			// Only channel chats are narrowed when adding users. The channel's own rule list, or
			// an empty one, is extended with two conditions ANDed on: login_name is not null, and
			// id is not any current channel member.
			if("channel".equals(entity_type)){
				Long channelId = chatutil.getChatEntityId(chatId);
				String channel_type = channelutil.getChannelType(channelId);
				JSONArray channel_criteria =new JSONArray();
				if(ChannelUtil.getInstance().getChannelCriteria(channelId) != null){
					channel_criteria = channelutil.getChannelCriteria(channelId);
				}

				JSONObject userlogin_crit = new JSONObject();
				userlogin_crit.put("field","login_name");
				userlogin_crit.put("value",JSONObject.NULL);
				userlogin_crit.put("condition", "is not");
        		userlogin_crit.put("logical_operator", "and");
        		channel_criteria.put(userlogin_crit);
				JSONObject existing_users = new JSONObject();
				existing_users.put("field","id");
				existing_users.put("values",channelutil.getChanneluserslist(channelId));
				existing_users.put("condition", "is not");
        		existing_users.put("logical_operator", "and");
				channel_criteria.put(existing_users);
				Rule crit_rule = RuleParser.getRule(channel_criteria, null);
				Criteria crit=null;
				String entity = "user";
				// Team channels evaluate the rule against technicians and all others against
				// users. On an MSP license, the channel adjusts the criteria on AaaUser.USER_ID
				// before it is merged into the base criteria.
				if("team".equals(channel_type)){
					entity = "technician";
				}
				AbstractEntityHandler entityHandler=(AbstractEntityHandler) Entity.getByName(entity).getHandlerInstance(); 
				crit =entityHandler.getCriteria(crit_rule,null);
				if (ServiceDeskUtil.isMSPLicense()) {
					crit = channelutil.modifyUserCriteriaForChannel(crit, channelId, Column.getColumn("AaaUser", "USER_ID"));
				}
				if(crit!=null){
					returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, crit);
				}
			}
		}
		return returnCrit;
	}

}
