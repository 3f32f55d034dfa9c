package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the ChatUsers table and the in-memory activeChats cache in step, and pushes
 * membership-change notifications. Every write path checks activeChats before touching the cache,
 * so chats that are not cached are changed only in the database.
 */
public class ChatUtil {
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private TechnicianAvailabilityUtil techUtil = null;
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	/**
	 * Cache of chats keyed by chat id. The "users" entry of each map holds member ids as Strings,
	 * so lookups and removals must use userId.toString(), not the Long.
	 */
	private Map<Long, HashMap> activeChats;
	
	/**
	 * Adds userId as an active member of every chat of type chat_entity whose entity id is in
	 * entityList. An empty list does nothing. Exceptions are printed and swallowed, so callers
	 * never see a failure.
	 */
	private void addUserToChatUsersTable(ArrayList entityList, String chat_entity, Long userId, Long loggedInUserId) throws Exception {
		logger.log(Level.INFO, "adding new user to "+chat_entity+" for the user::::::::"+userId+" for the entityList::::"+entityList);
		int len = entityList.size();
		// The guard keeps the IN criterion below from being built with an empty value list.
		if(len > 0) {
	        try {
		        
	        	Integer entityNumber = getChatEntityNumber(chat_entity);

				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
	            sql1.addSelectColumn(Column.getColumn("Chat", "*"));
	      
	            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
	            Criteria crit1 = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityList.toArray(), QueryConstants.IN);
	            sql1.setCriteria(crit.and(crit1));
	            
	            DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
	            Iterator itr = chatObj.getRows("Chat");
	            Row row = null;
	            Long chatId = null;
	            while(itr.hasNext()) {
	            	row = (Row) itr.next();
	            	chatId = (Long) row.get("ID");
	            	Row userStatus = new Row("ChatUsers");
		   			userStatus.set("USERID", userId);
		   			userStatus.set("STATUS", "active");
		   			userStatus.set("CHATID", chatId);
		   			userStatus.set("TIME", new Long(System.currentTimeMillis()));
		   			chatObj.addRow(userStatus);
		   			
		   			// Only chats already in the cache are patched. Uncached chats pick up the new
		   			// row from the database later.
		   			if(activeChats.containsKey(chatId)) {
			   			updateChatMap(chatId, userId, null, null);
		   			}
		   			
		   			intimateAddRemoveMember(chatId, loggedInUserId, userId, "new_member_added");
	            }
		
				// One update writes all the ChatUsers rows added in the loop. Notifications for
				// each chat have already been sent by this point.
				DataAccessUtil.getInstance().update(chatObj);
	        }catch(Exception e) {
	     		e.printStackTrace();
	     	}
		}
     }
    
    public void delUserFromSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception {
    	delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
    }

    public void delUserFromSupportGroupChatsInAllPortals(Long userId,Long loggedInUserId) throws Exception {
    	// The thread-local helpdesk is switched once per portal below. It is saved here so the
    	// finally block can put the thread back on its original portal, even after an error.
    	Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
        	 Map helpdesks  =MDHSettings.getInstance().getHelpdeskDetails();
        	 Iterator it = helpdesks.keySet().iterator();
        	
        	 while(it.hasNext()){
        		 // Group lookup and chat queries run against whichever helpdesk is loaded here. An
        		 // exception from getGroupsForTechnician ends the loop, and the remaining portals
        		 // are skipped.
        		 MDHThreadLocal.loadHelpdeskDetails((Long) it.next() );
                 ArrayList userGroupList = sdUtil.getGroupsForTechnician(userId);                 
                 delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
        	 	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
        }finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
    }

    public void delUsersFromSupportGroupChatsInAllPortals(String[] techIdArray,Long loggedInUserId) throws Exception {
    	try {
    		// A non-numeric id throws NumberFormatException. That stops the loop, so the ids after
    		// it are not processed, and the error is only logged.
    		for(int i=0;i<techIdArray.length;i++)
    		{
    			
    			String userIdStr=techIdArray[i];
    			Long userId=Long.parseLong(userIdStr);
    			delUserFromSupportGroupChatsInAllPortals(userId,loggedInUserId);
    			
    		}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
        } 
    }
    
    public void delUserFromFluidGroupChats(Long userId, Long loggedInUserId) throws Exception {
    	delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
    }
    
    public void delUserFromCollaboratorsChat(Long userId, Long loggedInUserId) throws Exception {
    	delUserFromChatUsersTable(null, userId, loggedInUserId, "collaborators_chat", true);
    }
    
    public void delUserFromFluidGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
    	Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
        	 Map helpdesks  =MDHSettings.getInstance().getHelpdeskDetails();
        	 Iterator it = helpdesks.keySet().iterator();
        	 while(it.hasNext()){
        		 MDHThreadLocal.loadHelpdeskDetails((Long) it.next() );
        		 delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
        	 }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
        }finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
    }

    public void delUsersFromFluidGroupChatsInAllPortals(String[] techIdArray, Long loggedInUserId) throws Exception {
    	try {
    		for(int i=0;i<techIdArray.length;i++)
    		{
    			
    			String userIdStr=techIdArray[i];
    			Long userId=Long.parseLong(userIdStr);
    			delUserFromFluidGroupChatsInAllPortals(userId,loggedInUserId);
    			
    		}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
        } 
    }

    
    /**
     * With is_for_user_del true, the entity-id filter is dropped and the user leaves every chat of
     * that type. With false, a null or empty entityList makes the call a no-op.
     */
    private void delUserFromChatUsersTable(ArrayList entityList, Long userId, Long loggedInUserId, String chat_entity, boolean is_for_user_del) throws Exception { 
    	logger.log(Level.INFO, "deleting user from the "+chat_entity+" for the user::::::::"+userId+" from the list::::"+entityList);
        int len = 0;
        if(entityList != null) {
	        len = entityList.size();
        }
        if(len > 0 || is_for_user_del) {
        	try {
        		
        		Integer entityNumber = getChatEntityNumber(chat_entity);
        		
				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
	            // The inner join fetches only chats the user belongs to. Both tables are selected
	            // so that deleting ChatUsers rows from this DataObject is persisted by update.
	            Join chatUsersJoin = new Join("Chat", "ChatUsers",new String[] {"ID"}, new String[] {"CHATID"}, Join.INNER_JOIN);
	    		sql1.addJoin(chatUsersJoin);
	    		sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
	            sql1.addSelectColumn(Column.getColumn("Chat", "*"));
	            
	            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
				if(!is_for_user_del) {
					crit = crit.and(new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityList.toArray(), QueryConstants.IN));
				}
				// This limits the ChatUsers rows loaded to this user's, so the deleteRows call
				// further down cannot remove other members.
				crit = crit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
	      
	            sql1.setCriteria(crit);
	            
	            DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
	            Iterator itr = chatObj.getRows("Chat");
	            Row row = null;
	            Long chatId = null;
	            while(itr.hasNext()) {
	            	row = (Row) itr.next();
	            	chatId = (Long) row.get("ID");
	            	if(activeChats.containsKey(chatId)) {
	            		HashMap activeChatMap = activeChats.get(chatId);
	    				ArrayList activeChatUsers = (ArrayList)activeChatMap.get("users");
	    				// remove is passed a String, which picks the remove(Object) overload. A
	    				// Long would not match the stored Strings.
	    				if(activeChatUsers.contains(userId.toString())) {
	    					activeChatUsers.remove(userId.toString());
	    				}
	            	}
	            	intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");
	            }
	            
	            Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
				chatObj.deleteRows("ChatUsers", userCrit);
				
				DataAccessUtil.getInstance().update(chatObj);
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }
    }
  
	/**
	 * Works out the difference between the two group lists. For example, old [1,2] and new [2,3]
	 * removes the user from group 1's chat and adds them to group 3's. contains uses equals, so
	 * the elements of both lists must be Long.
	 */
	public void updateUserSupportGroupChats(Long userId, Long loggedInUserId, ArrayList oldUserGroupList, ArrayList newUserGroupList) throws Exception {
		logger.log(Level.INFO, "updating user support group chats for the user::::::::"+userId);
		try {
				ArrayList delGroupList = new ArrayList();
				ArrayList addedGroupList = new ArrayList();
				Long old_groupId, new_groupId;
				int old_group_len = oldUserGroupList.size();
				for(int i=0; i<old_group_len; i++) {
					old_groupId = (Long)oldUserGroupList.get(i);
					if(!newUserGroupList.contains(old_groupId)) {
						delGroupList.add(old_groupId);
					}
				}
				int new_group_len = newUserGroupList.size();
				for(int j=0; j<new_group_len; j++) {
					new_groupId = (Long)newUserGroupList.get(j);
					if(!oldUserGroupList.contains(new_groupId)) {
						addedGroupList.add(new_groupId);
					}
				}
			
				/*Deleting old Groups user*/
				delUserFromChatUsersTable(delGroupList, userId, loggedInUserId, "support_group_chat", false);
				
				/*Adding new support group*/
				addUserToChatUsersTable(addedGroupList, "support_group_chat", userId, loggedInUserId);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works only when a support-group chat exists for groupId. The Hashtable keys are user ids as
	 * Long.
	 */
	public void updateUsersForGroupChat(Long groupId,Long loggedInUserId,Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
		logger.log(Level.INFO, "updating support group chats for the groupd::::::::"+groupId);
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			 // A left join keeps the Chat row in the result even when the chat has no members yet.
			 Join chatUsersJoin = new Join("Chat", "ChatUsers",new String[] {"ID"}, new String[] {"CHATID"}, Join.LEFT_JOIN);
	    	 sql.addJoin(chatUsersJoin);
	    	 sql.addSelectColumn(Column.getColumn("Chat", "*"));
	    	 sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
	    	 Integer entityNumber = getChatEntityNumber("support_group_chat");
	    	 Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber,QueryConstants.EQUAL);
	    	 Criteria groupCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), groupId,QueryConstants.EQUAL);
	    	 sql.setCriteria(chatTypeCrit.and(groupCrit));
	    	 DataObject chatEntityObj =DataAccessUtil.getInstance().get(sql);
	    	 if(!chatEntityObj.isEmpty() && chatEntityObj.containsTable("Chat")) {
	    		 ArrayList delUserList = new ArrayList();
				 ArrayList addedUserList = new ArrayList();
	             int old_users_size = oldUsersTable.size();
	    		 Long old_userId;
	             if(old_users_size>0) {
	                 Set<Long> delTechIds = oldUsersTable.keySet();
	     			for(Long old_userId1:delTechIds) {
	     				old_userId = new Long(old_userId1);
	     				Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), old_userId, QueryConstants.EQUAL);
	     				// Only users who currently have a ChatUsers row in this chat can be queued
	     				// for removal.
	     				Row chatUserRow = chatEntityObj.getRow("ChatUsers",userCrit);
	     				if(chatUserRow != null) {
		     				if(!newUsersTable.containsKey(old_userId)) {
		    					delUserList.add(old_userId.toString());
		    				}
	     				}	
	     			}
	             }

	             int new_users_size = newUsersTable.size();
	             if(new_users_size>0) {
	    	    	 LinkedHashMap loginExistsUsersMap = sdUtil.getLoginExistsTechnicians();
		    		 Long new_userId;
		    		 Set<Long> addedTechIds = newUsersTable.keySet();
		    		 for(Long new_userId1:addedTechIds) {
		    			 new_userId = new Long(new_userId1);
		    			 // A user is added only if new to the group and present among technicians
		    			 // with a login.
		    			 if(!oldUsersTable.containsKey(new_userId) && loginExistsUsersMap.containsKey(new_userId)) {
		    				 addedUserList.add(new_userId.toString());
		    			 }
		    		 }
	             }
	             // Takes the first Chat row. One support-group chat is expected per group.
	             Row chatRow = chatEntityObj.getRow("Chat");
	             Long chatId = (Long) chatRow.get("ID");
	    		 Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), delUserList.toArray(), QueryConstants.IN);
	    		 chatEntityObj.deleteRows("ChatUsers", userCrit);
	    		 
	    		 int len = addedUserList.size();
	    		 for(int i=0; i<len; i++) {
	    			   Row userStatus = new Row("ChatUsers");
		    		   userStatus.set("USERID", Long.parseLong((String)addedUserList.get(i)));
		    		   userStatus.set("STATUS", "active");
		    		   userStatus.set("CHATID", chatId);
		    		   userStatus.set("TIME", new Long(System.currentTimeMillis()));
		    		   chatEntityObj.addRow(userStatus);
	    		 }
	    		 
	    		 // Notifications go out only after the update, so recipients never see membership
	    		 // that was not stored.
	    		 DataAccessUtil.getInstance().update(chatEntityObj);
	    		 
	    		 if(delUserList.size() > 0) {
					intimateAddRemoveMembers(chatId, loggedInUserId, delUserList, "member_removed");
	    		 }
	    		 if(addedUserList.size() > 0) {
					intimateAddRemoveMembers(chatId, loggedInUserId, addedUserList, "new_member_added");
	    		 }
		    	// reload the cached details of an active chat
	    		if(activeChats.containsKey(chatId)) {
		    		activeChats.remove(chatId);
		    		addChatMapInfo(chatId);
	    		}
	    	 }
	    	 
		}catch(Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns one user object per member, in the order getChatUsers gives.
	 */
	public JSONArray getChatEntityUsers(Long chatId) throws Exception {
		JSONArray usersArray = new JSONArray();
		ArrayList chat_users = getChatUsers(chatId);

    	boolean is_tech_chat = isChatForTechnicians(chatId);
    	
		int len = chat_users.size();		
		for(int i=0; i<len; i++) {
			String userId = (String)chat_users.get(i);
			JSONObject userInfo = new JSONObject();
			
			usersArray.put(getChatUserObject(new Long(userId), null, is_tech_chat));
		}
		
		return usersArray;
	}
	
	/**
	 * Lists online users first, then offline users. Each part stays sorted by first name because
	 * appending keeps query order. Online requires both technician availability and a logged-in
	 * websocket user. Members without an SDUser row are left out.
	 */
	public JSONArray getChatEntityOnlineOffLineUsers(Long chatId) throws Exception {
		JSONArray online_usersArray = new JSONArray();
		JSONArray offline_usersArray = new JSONArray();
		ArrayList chat_users = getChatUsers(chatId);
		
		String joinCol1[]={"USER_ID"};
		String joinCol2[]={"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
 	    Join j = new Join("AaaUser","SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
 	    sq.addJoin(j);
 	    sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
 	    sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
 	   	Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"), chat_users.toArray(), QueryConstants.IN);
 	    sq.setCriteria(criteria);	    
 	    sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
 	    DataObject chatUsersObj = DataAccessUtil.getInstance().get(sq);
 	    Iterator iter = chatUsersObj.getRows("AaaUser");
		while(iter.hasNext()) {
			 Row row = (Row) iter.next();
			 String userName = (String) row.get("FIRST_NAME");
			 Long userId =  (Long) row.get("USER_ID");
			 JSONObject userObj = new JSONObject();
			 userObj.put("id", userId);
			 userObj.put("name", userName);
			 String status = "offline";
				if(techUtil.isTechnicianOnline(userId, "Technician") && notifUtil.isUserLoggedIn(userId.toString())) {
					status = "online";
				}
				userObj.put("status", status);
				if("online".equals(status)) {
					online_usersArray.put(userObj);
				}
				else {
					offline_usersArray.put(userObj);
				}
			}
		int offline_users_len = offline_usersArray.length();
		if(offline_users_len >0) {
			for(int i=0;i<offline_users_len;i++) {
				online_usersArray.put(offline_usersArray.getJSONObject(i));
			}
		}
		
		return online_usersArray;
	}
	
    /**
     * Any chat other than a collaborators chat becomes a fluid group chat when a member joins.
     * Failures are printed and reported as "failure" instead of thrown.
     */
    private String addNewMemberToChat(Long chatId, Long newMemberId) throws Exception{
		String result = "failure";
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		    sql.addSelectColumn(Column.getColumn("Chat", "*"));
		    Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
		    sql.setCriteria(crit);
	        DataObject chatObj = DataAccessUtil.getInstance().get(sql);
	        String chat_entity = getChatEntityType(chatId);
	        if(!"collaborators_chat".equals(chat_entity)) {
		    	Row chatRow = chatObj.getRow("Chat");
		    	chatRow.set("CHAT_ENTITY", getChatEntityNumber("fluid_group_chat"));
		    	// A technician chat's title is rebuilt as the new member's name followed by the
		    	// existing members' names, comma-separated.
		    	if("technician_chat".equals(chat_entity)) {
		    		String title = sdUtil.getUserName(newMemberId);
		    		ArrayList chatUsers = getChatUsers(chatId);
		    		Long techId;
					   
					int len = chatUsers.size();
					for(int i=0; i<len; i++) {
						techId = new Long((String)chatUsers.get(i));
						title = title + ","+sdUtil.getUserName(techId);
					}
					int chattitle_len = title.length();
					// Titles of 250 or more characters are cut to the first 248. For example, 260
					// characters become 248, while 249 characters stay as they are.
					if(chattitle_len >= 250) {
						title = title.substring(0, 248);
					}
					chatRow.set("TITLE", title);
					chatObj.updateRow(chatRow);
		    	}
		    	// The cache is updated with the new type, not the type stored before the join.
		    	chat_entity = "fluid_group_chat";
	        }
	        
			Row userStatus = new Row("ChatUsers");
			userStatus.set("USERID", newMemberId);
			userStatus.set("STATUS", "active");
			userStatus.set("CHATID", chatId);
			userStatus.set("TIME", new Long(System.currentTimeMillis()));
			chatObj.addRow(userStatus);
			DataAccessUtil.getInstance().update(chatObj);
			
			if(activeChats.containsKey(chatId)) {
	    		updateChatMap(chatId, newMemberId, null, chat_entity);
			}
			
			result = "success";
		}catch(Exception e) {
			e.printStackTrace();
		}
		
    	return result;
    }
    
    /**
     * The ChatUsers row is deleted first, so getChatUsers below counts only the members who
     * remain.
     */
    private String leaveChatGroup(Long chatId, Long leavingMemberId) throws Exception{
    	String result = "failure";
    	try {
			String chat_entity = getChatEntityType(chatId);
			Criteria chatIdCrit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
			Criteria userIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), leavingMemberId, QueryConstants.EQUAL);
			chatIdCrit = chatIdCrit.and(userIdCrit);
			DataAccessUtil.getInstance().delete(chatIdCrit);
						
			if(activeChats.containsKey(chatId)) {
				removeChatUser(leavingMemberId.toString(), chatId);
				ArrayList activeChatUsers = getChatUsers(chatId);
				// When the last member leaves a collaborators chat, the chat is ended and every
				// collaborator on the entity is told. The entity id is read before
				// deleteChatDetails runs.
				if(activeChatUsers.size() == 0 && "collaborators_chat".equals(chat_entity)) {
					Long woId = getChatEntityId(chatId);
					endCollaboratorsChat(woId);
					ArrayList userIds = new ArrayList();
					Hashtable collaborators = getCollaboratorsList(woId);
					Iterator itr = collaborators.keySet().iterator();
					while(itr.hasNext()) {
						// The values of the collaborators Hashtable, not its keys, are the ids
						// messaged.
						userIds.add(collaborators.get(itr.next()));
					}
					Message allUsersLeftMessage = new Message(woId.toString(), 5 * 1000L, "", "chat", "all_users_left", chatId.toString());
					NotificationServlet.sendUserMessage(userIds, allUsersLeftMessage);
				}
				// Any cached chat left with no members has its details deleted, whatever its type.
				if(activeChatUsers.size() == 0) {
					deleteChatDetails(chatId);
				}
			}
			result = "success";
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
    
    private void intimateRemoveChat(Long chatId, Long userId) throws Exception{
    	try {
    		Message remove_chat_mesg = new Message("", 5 * 1000L, userId.toString(), "chat", "my_chat_closed" , chatId.toString());
    		NotificationServlet.sendUserMessage(userId.toString(), remove_chat_mesg);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * A user counts as converted only in requester, technician or tech_req chats, and only when
     * they have no login name or their user type no longer fits the chat type. Other chat types,
     * and errors, give false.
     */
    private boolean isUserConverted(Long userId, Long chatId) throws Exception {
    	boolean isConverted = false;
		try {
			String chatEntity = getChatEntityType(chatId);
			if("requester_chat".equals(chatEntity) || "technician_chat".equals(chatEntity) || "tech_req_chat".equals(chatEntity)) {
				String loginName = (String) sdUtil.getLoginNameFor(userId);
		    	if(loginName == null) {
		    		isConverted = true;
		    	}
		    	else {
		    		String user_type = sdUtil.getUserType(userId);
		    		if("technician_chat".equals(chatEntity) && "Requester".equals(user_type)) {
		        		//converted chat
		        		isConverted = true;
		        	}
		        	else if("requester_chat".equals(chatEntity) && "Technician".equals(user_type)) {
		    			//converted chat
		        		isConverted = true;
		    		}
		    	}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isConverted;
    }
    

    /**
     * Keeps only unconverted users, in their original order. On an exception, the users collected
     * so far are returned.
     */
    private ArrayList filterConvertedUsers(boolean is_tech_chat, ArrayList usersList, Long chatId) throws Exception{
		ArrayList newUsersList = new ArrayList();
		try {
			int len = usersList.size();
			for(int i=0; i<len; i++) {
				String userId = (String)usersList.get(i);
				boolean is_user_converted = isUserConverted(new Long(userId), chatId);
				if(!is_user_converted) {
					newUsersList.add(userId);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return newUsersList;
	}
}
