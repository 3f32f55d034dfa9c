package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Chat housekeeping run at startup and the notifications pushed to technicians and requesters when
 * a chat is raised, transferred or accepted.
 */
public class ChatUtil {
    private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

/**
 * Marks every unpicked chat as missed, in batches of up to 100. Failures are printed and
 * swallowed, so startup goes on even if some chats stay unpicked.
 */
public void dropUnpickedChats() throws Exception{
		logger.log(Level.INFO,"dropping new chats during sdp start up starts............");
		ArrayList chatList = new ArrayList();
		try{
			Long systemId = null;
				
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			// The range is always the first 100 rows. Rows marked missed no longer match the
			// unpicked criteria, so each re-query returns the next batch. The loop ends only once
			// no unpicked chat is left.
			Range range = new Range(0,100);
			sql.setRange(range);
			Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"),getChatStatusID("unpicked") , 0);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			// The system user is looked up once, and only when at least one chat has to be moved.
			if(!chatObj.isEmpty()){
				systemId = sdUtil.getSystemUser();
			}
			while(chatObj != null && !chatObj.isEmpty()){
				Long statusId = getChatStatusID("missed");
				Iterator iter = chatObj.getRows("Chat");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long chatId = (Long)row.get("ID");
					// The list holds Row objects, not ids, and is only used for the closing log
					// line.
					chatList.add(row);
					row.set("STATUS",statusId);
					chatObj.updateRow(row);
					moveChatDetails(chatId,systemId);
				}
				DataAccessUtil.getInstance().update(chatObj);
				range = new Range(0,100);
				sql.setRange(range);
				chatObj = DataAccessUtil.getInstance().get(sql);
			}
			if(chatObj == null || chatObj.isEmpty()){
				logger.log(Level.INFO,"dropping new chats during sdp start up ends");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO,"chat ids that dropped during start up is............"+chatList);
	}
	//added to drop the chats which are in transfer_idle state when the service restarts
	public void dropTransferedChats() throws Exception{
		logger.log(Level.INFO,"dropping transferred chats during sdp start up starts............");
		ArrayList chatList = new ArrayList();
		try{	
			
			// Sorting by TIME in ascending order is meant to make the last ChatUsers row of each
			// chat its most recent participant entry.
			SelectQuery selectQuery = getChatUsersSelectQuery();
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"),true));			
			Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
			Criteria chatCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getChatEntityNumber("requester_chat"), 0);
			selectQuery.setCriteria(statusCrit.and(chatCrit));
			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
			if (chatObj != null && !chatObj.isEmpty()){
				Iterator iter = chatObj.getRows("Chat");
				while(iter.hasNext()){
					Row chatRow = (Row) iter.next();
					Long chat_Id = (Long)chatRow.get("ID");				
					Criteria crit = new Criteria(new Column("ChatUsers","CHATID"), chat_Id, 0);
					Iterator it1 = chatObj.getRows("ChatUsers",crit);
					Row lastRow = null;
					Row lastBeforeRow = null;
					// Keeps the last two rows. With a single row both point to it, so the previous
					// user is that same user.
					while(it1.hasNext()){
						lastBeforeRow = lastRow;
						lastRow = (Row)it1.next();
						if(lastBeforeRow == null){
							lastBeforeRow = lastRow;
						}
					}
					String lastRowStatus = (String)lastRow.get("STATUS");
					// A last entry still in transfer_idle means the transfer target never took the
					// chat. The sender is made inactive and recorded again as active, with the
					// target marked transfer_dropped.
					if("transfer_idle".equals(lastRowStatus)){
						chatList.add(chat_Id);
						Long userId = (Long)lastRow.get("USERID");
						Long activeUserId = (Long)lastBeforeRow.get("USERID");
						makeUserInactive(activeUserId,chat_Id);
						addChatUsers(chat_Id,userId,"transfer_dropped",activeUserId,"active");					
					}
				}		
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		logger.log(Level.INFO,"chat ids that droppring transferred chats during start up is............"+chatList);
	}
	
	/**
	 * Builds the new-chat payload and picks who hears about it. Each fallback level runs only if
	 * the levels before it found nobody: the linked request's owner, then the group's techs, then
	 * the site's techs, then every logged-in tech.
	 */
	private void intimateNewChat(Long userId,Long chatId,DataObject chatObj,String sessionId,SDPAPIForm apiForm) throws Exception{
		try{			
			String message = "";
			// With no first message, desc and message go out as an empty string.
			if(chatObj.containsTable("ChatMessages")){
				message = (String) chatObj.getRow("ChatMessages").get("MESSAGE");
			}
			Long groupId = (Long)chatObj.getRow("Chat").get("GROUPID");
			Long siteId = (Long)chatObj.getRow("Chat").get("SITEID");
			Long serviceID=(Long)chatObj.getRow("Chat").get("SERVICEID");
			Long workorderId = null;
			Long ownerId = null;
			if(chatObj.containsTable("ChatRequestMap")){
				workorderId = (Long) chatObj.getRow("ChatRequestMap").get("REQUESTID");
			}
			JSONObject obj = new JSONObject();
			obj.put("desc",message);
			obj.put("user_name",sdUtil.getUserName(userId));
			obj.put("time",new Long(System.currentTimeMillis()));
			obj.put("is_tech_chat",false);
			obj.put("message",message);
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			if(serviceID!=null) {
				String serviceName=IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
				obj.put("serviceName",serviceName);
			}
			// A group or site id of 0 is left out of the payload.
			if(groupId != null && groupId.longValue() != 0L){
				Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
				obj.put("group_name", groupTable.get(groupId));
				obj.put("group_id",groupId);
			}
			if(siteId != null && siteId.longValue() != 0L){
				obj.put("site_name", sdUtil.getSiteName(siteId));
				obj.put("site_id",siteId);
			}
			// A linked request overrides the chat's group with the request's queue, and may add an
			// owner to try first.
			if(workorderId != null){
				JSONObject woObj = getOwnerAndGroupID(workorderId);
				if(woObj.has("ownerId")){
					ownerId = woObj.getLong("ownerId");
				}
				if(woObj.has("groupId")){
					groupId = woObj.getLong("groupId");
				}
				obj.put("workorder",workorderId);
			}
			ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();
			ArrayList intimate_tech_list = new ArrayList();
			ArrayList mobile_tech_list = new ArrayList();
			ArrayList web_tech_list = new ArrayList();
			// The owner is only a candidate when chat is enabled for them. They land in the web
			// list, the mobile list or both.
			if(ownerId != null && isChatEnabledForTheUser(ownerId)){
				if(notifUtil.isUserLoggedIn(ownerId.toString())){
					web_tech_list.add(ownerId.toString());
					intimate_tech_list.add(ownerId.toString());					
				}
				if(mobile_registered_techs_list.contains(ownerId.toString())){
					mobile_tech_list.add(ownerId.toString());
					if(!intimate_tech_list.contains(ownerId.toString())){
						intimate_tech_list.add(ownerId.toString());						
					}
				}
			}
			int size = intimate_tech_list.size();
			if(groupId != null && size == 0){
				// Each level replaces the web and mobile lists. Only the techs found at the level
				// that matched get the push, while intimate_tech_list collects them without
				// duplicates.
				web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);				
				web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);				
				web_tech_list = filterOfflineTechs(web_tech_list);
				web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);					
				int web_tech_list_size = web_tech_list.size();
				for(int i=0;i<web_tech_list_size;i++){
					String technicianId = (String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}				
				mobile_tech_list = getRegisteredUsersGroupTechs(groupId,mobile_registered_techs_list);
				// The group include/exclude filter only applies here. The site and global levels
				// use the general chat criteria alone.
				mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);	
				mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();				
				for(int i=0;i<mobile_users_list_size;i++){
					String technicianId = (String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}
			}
			size = intimate_tech_list.size();
			if(siteId != null && size == 0){
				web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);				
				web_tech_list = filterOfflineTechs(web_tech_list);	
				web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);	
				int web_users_list_size = web_tech_list.size();				
				for(int i=0;i<web_users_list_size;i++){
					String technicianId = (String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}
				mobile_tech_list = getRegisteredUsersSiteTechs(siteId, mobile_registered_techs_list);
				mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);				
				int mobile_users_list_size = mobile_tech_list.size();
				for(int i=0;i<mobile_users_list_size;i++){
					String technicianId = (String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}				
			}
			size = intimate_tech_list.size();
			if(size == 0){
				web_tech_list =notifUtil.getLoggedInTechinicans();	
				web_tech_list = filterOfflineTechs(web_tech_list);	
				web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
				int web_users_list_size = web_tech_list.size();			
				for(int i=0;i<web_users_list_size;i++){
					String technicianId = (String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}	
				// At the last level every mobile-registered tech is a candidate.
				mobile_tech_list = mobile_registered_techs_list;
				mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();	
				for(int i=0;i<mobile_users_list_size;i++){
					String technicianId = (String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}				
			}
			
			logger.log(Level.INFO,"Intimating tehcList for the chat id::::"+chatId + " & tech list is::::::"+intimate_tech_list);
			logger.log(Level.INFO,"Web users tehcList for the chat id::::"+chatId + " & tech list is::::::"+web_tech_list);
			logger.log(Level.INFO,"Mobile users tehcList for the chat id::::"+chatId + " & tech list is::::::"+mobile_tech_list);
			Message newChat = new Message(obj.toString(),getChatWaitTime(),userId.toString(),"chat","new_chat_request",chatId.toString());
			// The tech list saved on the message is what intimateAcceptChat later reads to tell
			// those techs the chat was taken.
			newChat.setTechList(intimate_tech_list);
			NotificationServlet.sendUserMessage(web_tech_list,newChat);
			Message mesg = new Message(getChatWelcomeMessage(),5000L,userId.toString(),"chat","my_new_chat",chatId.toString());			
			NotificationServlet.sendUserMessage(userId.toString(),mesg);
			// The same Message object is reused. The web copy goes out before the chat type is
			// set, while the mobile copy and the stored memory copy carry requester_chat.
			newChat.setChatType("requester_chat");
			NotificationServlet.sendUserMessage(mobile_tech_list,newChat,"");
			notifUtil.addChatMemoryMessage(newChat);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// keeps the techs allowed by the chat criteria: those not listed for EXCLUDE, those listed for INCLUDE
	private ArrayList getTechListAfterExcludingOrIncluding(ArrayList intimate_tech_list)throws Exception{
		// Ids come in as strings but are compared as Long, so a non-numeric id throws. With a
		// criteria value other than EXCLUDE or INCLUDE, the result is always empty.
		ArrayList newTechList = new ArrayList();
		int size = intimate_tech_list.size();
		ArrayList exclude_include_techlist = getExcludeOrIncludeTechsList();
		String crit = getChatCriteria();
		for(int i=0;i<size;i++){
			String techId = (String)intimate_tech_list.get(i);
			if(!exclude_include_techlist.contains(new Long(techId)) && crit.equals("EXCLUDE")){
				newTechList.add(techId);
			}
			else if(exclude_include_techlist.contains(new Long(techId)) && crit.equals("INCLUDE")){
				newTechList.add(techId);
			}
		}
		return newTechList;
	}
	/**
	 * The result has ownerId and groupId keys only when the request has them. It is empty when the
	 * request isn't found, and only the first row of each table is read.
	 */
	private JSONObject getOwnerAndGroupID(Long workorderID)throws Exception{
		JSONObject obj = new JSONObject();
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1); 
        sqi.addJoin(join);
        Join join1 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1); 
        sqi.addJoin(join1);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, 0); 
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		DataObject woDO = DataAccessUtil.getInstance().get(sqi);
		if(woDO.containsTable("WorkOrderStates")){
			Row row = woDO.getRow("WorkOrderStates");
			Long ownerId = (Long)row.get("OWNERID");
			if(ownerId != null){
				obj.put("ownerId",ownerId);
			}
		}
		if(woDO.containsTable("WorkOrder_Queue")){
			Row row = woDO.getRow("WorkOrder_Queue");
			Long groupId = (Long)row.get("QUEUEID");
			if(groupId != null){
				obj.put("groupId",groupId);
			}
		}
		return obj;
	}
	private void intimateTransferChat(Long from_userId,Long chatId,Long to_userId) throws Exception{
		try{			
			JSONObject obj = new JSONObject();			
			String requesterId = getChatRequesterID(chatId);
			// Requester fields, the request id, the requester notice and the external-app message
			// all need a requester. Only the target, the sender and the memory store are always
			// reached.
			if(requesterId != null){
				obj.put("requester",sdUtil.getUserName(new Long(requesterId)));
				obj.put("requester_id",requesterId);
				Long workorderId = getChatRequestID(chatId);
				if(workorderId != null){
					obj.put("request_id",workorderId);
				}
			}			
			obj.put("from_user",sdUtil.getUserName(from_userId));
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			Message transfer_chat = new Message(obj.toString(),getChatWaitTime(),from_userId.toString(),"chat","new_transfer_chat",chatId.toString());
			transfer_chat.setToUserId(to_userId.toString());
			NotificationServlet.sendUserMessage(to_userId.toString(),transfer_chat);
			// A requester who has been converted is not sent the transfer notice in the web chat.
			// The external application still gets it.
			if(requesterId != null && !isUserConverted(new Long(requesterId),chatId)){
				Message mesg = new Message(getTransferChatMessage(),5000L,requesterId,"chat","my_chat_transfer_msg",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId,mesg);
			}			
			Message transfer_chat_mesg = new Message(obj.toString(),getChatWaitTime(),from_userId.toString(),"chat","my_new_transfer_chat",chatId.toString());			
			NotificationServlet.sendUserMessage(from_userId.toString(),transfer_chat_mesg);
			if(requesterId != null){
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getTransferChatMessage(), chatId,null);	
			}
			// The message kept in memory is the one sent to the transfer target.
			notifUtil.addChatMemoryMessage(transfer_chat);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void intimateAcceptChat(Long from_userId,Long chatId,SDPAPIForm apiForm)throws Exception{
		try{			
			// The stored new_chat_request holds the techs who were told about the chat. Once it is
			// removed below, a later accept finds null and skips the broadcast to techs.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_chat_request");			
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(techList,accept_chat_mesg,from_userId.toString());
				apiForm.getHttpWrapper().getSession(); 
				Message mesg = new Message("",5000L,from_userId.toString(),"chat","my_new_req_chat",chatId.toString());				
				NotificationServlet.sendUserMessage(from_userId.toString(),mesg);			
			}		
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null && !isUserConverted(new Long(requesterId),chatId)){
				Message chatMsg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId,chatMsg);
			}
			
			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_chat_request");
			SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
			 SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), 
				bnd.getString("chat.accepted.by", new Object[]{
						SDUtil.getUserName(from_userId, "technician")
						}), chatId,null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
