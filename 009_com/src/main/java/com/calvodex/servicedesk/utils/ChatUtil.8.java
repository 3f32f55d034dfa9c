package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
{
	private ServiceDeskUtil sdUtil=null;
	
	private static Logger logger=Logger.getLogger(ChatUtil.class.getName());
	
	/**
	 * In-memory state of running chats, keyed by chat ID. Each value holds "status", "users" (a
	 * list of user IDs as Strings) and "is_tech_chat" (Boolean).
	 */
	private Map<Long, HashMap> activeChats;
	
	
	/**
	 * Turns a chat into a service request and links the two in ChatRequestMap. Returns null when
	 * the request could not be added, and then no attachments are copied and no link row is
	 * written.
	 */
	private Long createNewChatRequest(Long chatId, Long userId) throws Exception
	{
		
		JSONArray messages=new JSONArray();
		String chatStatus=getChatStatus(chatId);
		boolean is_closed_chat = false;
		Long created_time = null;
		
		// Closed chats read their stored transcript, where each message time is an object holding
		// "value". Running chats read the live transcript, where "time" is a plain long. Either
		// way the transcript must hold at least one message, or reading index 0 throws.
		if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus))
		{
			
			JSONObject chatObj=getChatInformation(0, 0, chatId.toString(), "A", null, null);
			messages=chatObj.getJSONArray("messages");
			is_closed_chat = true;
			created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
		}
		else
		{
			messages=getMesgTransJSON(chatId);
			created_time = messages.getJSONObject(0).getLong("time");
		}
		
		String chat_requesterId = getChatRequesterID(chatId);
		
		String woDesc=getWODescriptionContent(messages, is_closed_chat, userId);
		
		String userName = "";
		// With no requester on the chat, the request goes out with an empty requester name, and
		// the subject reads "Chat #<id> from ".
		if(chat_requesterId!=null)
		{
			userName = sdUtil.getUserName(new Long(chat_requesterId));
		}
		
		Properties woProps=new Properties();
		woProps.put("requester", userName);
		woProps.put("subject", "Chat #"+chatId+" from "+userName);
		woProps.put("description", woDesc);
		woProps.put("mode", "Chat");
		woProps.put("chat_type",chatStatus);
		if(created_time!=null){
			woProps.put("createddate", DateTime.longdateToString(created_time,"dd MMM yyyy, HH:mm:ss"));
		}
		Properties prop=SDPAPIRequestUtil.getInstance().addRequest(woProps,"ADD_REQUEST");
		
		Long workorderId=null;
		if(prop!=null)
		{
			workorderId=new Long((String)prop.get("WORKORDERID"));
			
			addChatAttachmentsToRequest(chatId,workorderId,userId,"Request");
			
			DataObject chatObj=DataAccess.constructDataObject();
			Row map=new Row("ChatRequestMap");
			
			map.set("CHATID", chatId);
			map.set("REQUESTID", workorderId);
			
			chatObj.addRow(map);
			DataAccess.add(chatObj);
		}
		
		return workorderId;
	}
	
	/*Attachments copied from server to appropriate directories*/

	public void addChatAttachmentsToRequest(Long chatId,Long origID,Long userId,String module) throws Exception
	{
	//chat attachments			
		Hashtable attDetails     = AttachmentUtil.getInstance().getAttachments("Chat", chatId);
		Enumeration enum1 = attDetails.keys();                                                           
		String attachments="";
		String attSize="";
		ArrayList attachList=new ArrayList();
		long createdTime=System.currentTimeMillis();
		// The enumeration is advanced once per entry, so it and the size must describe the same
		// table. Both lists are built with a leading comma, e.g. ",a.png,b.txt" and ",120,4096".
		for(int j=0; j<attDetails.size(); j++)                                                           
		{                                                                             
			Long attID=(Long)enum1.nextElement();
		    ArrayList list = (ArrayList)attDetails.get(attID);
		    attachList.add(list);
		    String attachName=(String)list.get(0);
		    attachments=attachments+","+attachName;
			logger.log(Level.FINE , " attachments >> {0} attachName {1}",new Object[]{attachments,attachName});
			Long attachSize=(Long)list.get(1);
			attSize=attSize+","+attachSize.toString();
			
		}
		
		// This runs even when the chat has no attachments, with both lists empty.
		AttachmentUtil.getInstance().addAttachments(attachments, attSize, module,userId, origID, new Long(createdTime).longValue());
	
		
		if(attachList.size()>0){
			// A failed copy is logged at FINE level and swallowed. HASATTACHMENT is set only after
			// the copy succeeds, and only for the "Request" and "Notifications" modules.
			try{
			AttachmentUtil.getInstance().copyAttachments(attachList,createdTime,module,origID);
			if("Request".equals(module))
			{
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), origID, QueryConstants.EQUAL));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
				DataAccess.update(updtQueryImpl);	
			}
			else if("Notifications".equals(module))
			{
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notification");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), origID, QueryConstants.EQUAL));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
				DataAccess.update(updtQueryImpl);
			}
			}catch(Exception e){logger.log(Level.FINE,"Exception while copying files"+e);}
		}
	}
	
	/**
	 * Every ID returned by getMemoryChats must have an entry in activeChats, or the status lookup
	 * throws.
	 */
	public JSONArray getCacheChats() throws Exception
	{
		JSONArray chatArray=new JSONArray();
		
		Object[] memoryChats=getMemoryChats();
		
		for(Object c : memoryChats)
		{
			Long chatId=(Long)c;
			HashMap chatMap=activeChats.get(chatId);
			String chatStatus=(String)chatMap.get("status");
			Boolean is_tech_chat = (Boolean)chatMap.get("is_tech_chat");
			
			JSONObject chatObj=new JSONObject();
			JSONObject userObj=new JSONObject();
			
			chatObj.put("chaId", chatId);
			chatObj.put("status",chatStatus);
			chatObj.put("is_tech_chat", is_tech_chat);
			
			ArrayList activeUsers=(ArrayList)chatMap.get("users");
			int size=activeUsers.size();
			
			for(int i=0;i<size;i++)
			{
				String userId=(String)activeUsers.get(i);
				userObj.put(userId, sdUtil.getUserName(new Long(userId)));
				
			}
			
			chatObj.put("users", userObj);
			chatArray.put(chatObj);
			
		}
		
		return chatArray;
	}
		
	/**
	 * The checks run in a fixed order: new-request chat setting, site, group membership, group
	 * enabled, requester chat limit, then access to the work order. The first one that fails sets
	 * the message key, and result stays "error".
	 */
	public JSONObject startRequesterChat(Long userId, JSONObject inputData, String sessionId, SDPAPIForm apiForm) throws Exception
	{
		JSONObject returnObj = new JSONObject();
		
		String result = "error";
		String operationMesg = null;
		
		Long workorderId = null;
		
		if(inputData.has("request"))
		{
			workorderId = new Long(inputData.getString("request"));
		}
		
		boolean is_new_req_chat_enabled = getIsNewReqChatEnabled();
		
		if(!is_new_req_chat_enabled && workorderId == null)
		{
			returnObj.put("result", result);
			returnObj.put("operationMesg", "sdp.common.operation.autherror");
			return returnObj;
		}
		
		Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
		
		boolean is_chat_enabled_for_site = true;
		// A missing site, or site -1, counts as chat enabled.
		if(siteId!=null && siteId!=-1L)
		{
			is_chat_enabled_for_site = isChatEnabledForTheSite( siteId);
		}
		
		if(is_chat_enabled_for_site)
		{
			boolean is_user_allowed_in_group = true;
			Long groupId = null;
			if(inputData.has("group"))
			{
				groupId = new Long(inputData.getString("group"));
				is_user_allowed_in_group = isRequesterAllowedInGroup(siteId, groupId);
				
			}
			
			if(is_user_allowed_in_group)
			{
				
				// When no group was sent, groupId is still null at this point.
				boolean is_chat_enabled_for_group = isChatEnabledForTheGroup(groupId);
				
				if(is_chat_enabled_for_group)
				{
					boolean isRequesterAllowedToInitChat = isRequesterAllowedToInitChat(userId);
					
					if(isRequesterAllowedToInitChat)
					{
						boolean is_user_wo_permitted = true;
						if(workorderId!=null)
						{
							is_user_wo_permitted = isUserAllowedForWorkOrder(userId, workorderId);
						}
						
						if(is_user_wo_permitted)
						{
							logger.log(Level.INFO,"input data for intiating new chat::::"+inputData);
							JSONObject chat_json=startNewChat(inputData, siteId, userId, sessionId, apiForm);				
							String chat_Id = chat_json.getString("id");
							if(chat_Id!=null)
							{
								JSONObject output = new JSONObject();
								output.put("chat", chat_json);
								result = "success";
								new JSONObject();
								returnObj.put("output_obj", output);
								operationMesg = "api.chat.add.success";
							}
						}
						else
						{
							operationMesg = "api.chat.user.workorder.warning.message";
						}
					}
					else
					{
						operationMesg = "api.chat.maximum.count.warning.message";
						
					}
				}
				else
				{
					operationMesg = "api.chat.group.disabled.message";
					
				}
			}
			else
			{
				operationMesg = "api.chat.group.warning.message";
			}
			
		}
		else
		{
			operationMesg = "api.chat.site.disabled.message";
		}
		
		returnObj.put("result", result);
		returnObj.put("operationMesg", operationMesg);
		
		return returnObj;
	}	
	
	
	
	/**
	 * Creates a technician-to-technician chat with both users active, all in one add call. The
	 * ChatUsers rows take the chat ID from the Chat row before it is stored. Returns null and
	 * swallows the error if the add fails.
	 */
	private Long addNewTechChat(Long userId, Long toUserId) throws Exception
	{
		logger.log(Level.INFO,"user::::"+userId+" trying to chat with user:::: "+toUserId);
		
		Long chatId = null;
		
		
		try
		{
			long currentTime=new Long(System.currentTimeMillis());
			
			DataObject chatObj=DataAccess.constructDataObject();
			Row chatRow=new Row("Chat");
			
			chatRow.set("START", currentTime);
			chatRow.set("STATUS", getChatStatusID("ongoing"));
			chatRow.set("TITLE", "");
			chatRow.set("SENDERID", userId);
			chatRow.set("IS_TECH_CHAT", true);
	
			chatObj.addRow(chatRow);
	
			Row userStatus=new Row("ChatUsers");
			userStatus.set("USERID", userId);
			userStatus.set("STATUS", "active");
			userStatus.set("CHATID", chatRow.get("ID"));
			userStatus.set("TIME", currentTime);
			chatObj.addRow(userStatus);
	
			Row userStatus2=new Row("ChatUsers");
			userStatus2.set("USERID", toUserId);
			userStatus2.set("STATUS", "active");
			userStatus2.set("CHATID", chatRow.get("ID"));
			// One millisecond later, so the two user rows never share a time and the initiator
			// comes first.
			userStatus2.set("TIME", currentTime+1);
			chatObj.addRow(userStatus2);
	
			DataAccess.add(chatObj);
			
			chatId = (Long)chatRow.get("ID");
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return chatId;
	}
	
	
	public JSONObject startTechChat(JSONObject inputObj, Long userId, SDPAPIForm apiForm) throws Exception{
		JSONObject returnObj = new JSONObject();
		Long technicianId = inputObj.getLong("technician");
		Long chatId = null;
		String result = "error";
		String operationMesg = null;
		
		// The IDs are compared as strings because == on two Long objects compares references.
		// Chatting with yourself is refused, and chatId stays null.
		if(!(technicianId.toString()).equals(userId.toString())){
			ArrayList techList = new ArrayList();
			techList.add(userId);
			techList.add(technicianId);
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Chat"));
			Join joinChatUser= new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
			sql.addJoin(joinChatUser);
			sql.addSelectColumn(Column.getColumn("Chat", "*"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
			Criteria chatCrit = new Criteria(new Column("Chat","IS_TECH_CHAT"), true, QueryConstants.EQUAL);
			// This fetches every tech chat that either user belongs to. The loop below keeps only
			// a chat that holds both users.
			Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), QueryConstants.IN);
			sql.setCriteria(chatCrit.and(userCrit));
			DataObject chatObj=DataAccess.get(sql);
			Iterator chatItr;
			boolean tech_chat_exists = false;
			if(chatObj.containsTable("Chat")){
				chatItr=chatObj.getRows("Chat");
				while (chatItr.hasNext())
				{
					Row chatRow=(Row)chatItr.next();
					chatId = (Long)chatRow.get("ID");
					Criteria crit=new Criteria(new Column("ChatUsers","CHATID"),chatId,QueryConstants.EQUAL);
					Iterator chatUsersItr=chatObj.getRows("ChatUsers",crit);
					ArrayList list = new ArrayList();
					while(chatUsersItr.hasNext()){
						Row chatUserRow = (Row)chatUsersItr.next();
						Long techId = (Long)chatUserRow.get("USERID");
						list.add(techId);
					}
					if(list.contains(userId) && list.contains(technicianId)){
						tech_chat_exists = true;
						break;
					}
				}
			}
			// When no match is found, chatId may still hold the last chat looked at, so it must be
			// replaced here.
			if(!tech_chat_exists){
				chatId =  this.addNewTechChat(userId,technicianId);
			}
		}
		else{
			operationMesg = "sdp.common.operation.autherror";
		}
		if(chatId!=null){
			result = "success";
			operationMesg ="api.chat.add.success";
			ArrayList list = new ArrayList();
			// User IDs go into the in-memory map as Strings, which is what getCacheChats casts
			// them to.
			list.add(userId.toString());
			list.add(technicianId.toString());
			this.addTechChatMap(chatId,list);
			returnObj.put("id",chatId.toString());
			this.addTechChatsIntoSession(apiForm,chatId);
			Message mesg = new Message("", 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
			NotificationServlet.sendUserMessage(userId.toString(), mesg);
		}
		returnObj.put("result", result);
		returnObj.put("operation_message", operationMesg);
		return returnObj;
		
	}
	
	
	/**
	 * Replaces any entry already kept for this chat ID.
	 */
	private void addTechChatMap(Long chatId,ArrayList chatUsers){
		HashMap chatMap = new HashMap();
		chatMap.put("status","Running");
		chatMap.put("users",chatUsers);
		chatMap.put("is_tech_chat",true);
		activeChats.put(chatId,chatMap);
	}
	
	public boolean isTechChat(Long chatId){
		
		// Throws NullPointerException for a chat that is not in activeChats.
		HashMap chatMap=activeChats.get(chatId);
		return (Boolean)chatMap.get("is_tech_chat");		
	}
	
	public JSONArray getUserRecentChats(Long userId) throws Exception
	{
		
		JSONArray chatAray= new JSONArray();
		
		SelectQuery selectQuery=new SelectQueryImpl(new Table("Chat"));
		Join chatUsersJoin=new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},Join.LEFT_JOIN);
		selectQuery.addJoin(chatUsersJoin);
		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","IS_TECH_CHAT"));
		selectQuery.addSelectColumn(new Column("ChatUsers","ID"));
        selectQuery.addSelectColumn(new Column("ChatUsers","CHATID"));
        selectQuery.addSelectColumn(new Column("ChatUsers","USERID"));
		
        Criteria crit=new Criteria(Column.getColumn("ChatUsers","USERID"),userId,QueryConstants.EQUAL);
		Criteria techCrit = new Criteria(Column.getColumn("Chat","IS_TECH_CHAT"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(crit.and(techCrit));
	
		DataObject chatObj=DataAccess.get(selectQuery);
		ArrayList chatList= new ArrayList();
		Iterator iter=chatObj.getRows("Chat");
		String chatStr="";
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			Long chatId = (Long)row.get("ID");
			// Builds a comma-separated ID list for the IN clause below, e.g. "12,15,40".
			if("".equals(chatStr)){
				chatStr = (chatId).toString();
			}
			else{
				chatStr = chatStr+","+chatId.toString();
			}
			chatList.add(chatId);
		}
		int len = chatList.size();
		if(len>0){
			JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
			Integer chatCount = (Integer)chatCountObj.get("count");
			JSONArray chatArray = (JSONArray)chatCountObj.get("chat_array");	
			
			int chat_count_size =  chatArray.length();
			
			ArrayList newChatList = new ArrayList();
			// Chats are ordered by their latest message, newest first. Chats with no Chat_Info
			// rows never show up here.
			String query = "SELECT Chat_Info.CHATID, MAX(Chat_Info.TIME) FROM Chat_Info WHERE  (Chat_Info.CHATID IN ("+chatStr+"))  GROUP BY Chat_Info.CHATID ORDER BY 2 DESC";
		    Connection conn = null;
		    Statement stmt = null;
		    ResultSet rs = null;
		    try
		    {
		        conn = RelationalAPI.getInstance().getConnection();
		        stmt=conn.createStatement();
		        rs = stmt.executeQuery(query);
		        int missed_chat_count = 0;
		        int count = 1;
		        while (rs.next()){
		        	 Long chatId = rs.getLong("CHATID");
		        	 if(isChatIdExists(chatId,chatArray)){
		        		 missed_chat_count++;
		        	 }
		        	 newChatList.add(chatId);
		        	 // Stops once every unread chat has been seen and at least 5 chats are
		        	 // collected. Example: with 2 unread chats found within the first 3 rows, 5
		        	 // chats are returned. If an unread chat sits 8th, 8 are returned. With no
		        	 // unread chats at all, the list stops at 5.
		        	 if(missed_chat_count==chat_count_size){
		        		 if(count>=5){
		        			 break;
		        		 }
		        	 }
		        	 count++;
		        }

		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    	throw e;
		    }
		    finally
		    {
		        if(conn!=null)try {conn.close();stmt.close();rs.close();} catch (Exception e) {}
		    }
		    
		    
		    int newLen = newChatList.size();
		    if(newLen>0){
		    	Table chatUsersTable = new Table ("ChatUsers" ); 
		    	SelectQuery sq1=new SelectQueryImpl(chatUsersTable);
		    	sq1.addSelectColumn(new Column("ChatUsers","ID"));
	            sq1.addSelectColumn(new Column("ChatUsers","CHATID"));
	            sq1.addSelectColumn(new Column("ChatUsers","USERID"));
	            Column.getColumn("ChatUsers","USERID");
	            
	            Criteria crit1=new Criteria(Column.getColumn("ChatUsers","CHATID"),newChatList.toArray(),QueryConstants.IN);
	        	sq1.setCriteria(crit1);
	        	DataObject chatObj1=DataAccess.get(sq1);
	        	for(int j=0;j<newLen;j++){
	        		JSONObject chat_Obj = new JSONObject();
	        		Long chatId = (Long)newChatList.get(j);
		        	Long otherTechId = null;
		        	Criteria userCrit=new Criteria(Column.getColumn("ChatUsers","CHATID"),chatId,QueryConstants.EQUAL);;
		    		Iterator userIter=chatObj1.getRows("ChatUsers",userCrit);;
		    		while(userIter.hasNext()){
		    			Row chatUserRow = (Row)userIter.next();
		    			Long techUserId = (Long)chatUserRow.get("USERID");
		    			// The first participant who is not this user is taken as the other
		    			// technician.
		    			if(!(userId.toString()).equals(techUserId.toString())){
		    				otherTechId = techUserId;
		    				break;
		    			}
		    		}
		    					    		
		    		int unreadCount = 0;
		    		
		    		// This is a flag, 1 or 0, marking a chat that has unread notifications. It is
		    		// not a count of unread messages.
		    		if(isChatIdExists(chatId,chatArray)){
		    			unreadCount = 1;
		    		}
		    		JSONObject requesterObj = getChatUserObject(new Long(otherTechId), null,true);
		    		chat_Obj.put("title",sdUtil.getUserName(new Long(otherTechId)));
		    		chat_Obj.put("requester", requesterObj);
		    		chat_Obj.put("id",chatId);
		    		chat_Obj.put("is_tech_chat",true);
		    		chat_Obj.put("unread_count",unreadCount);
		    		chatAray.put(chat_Obj);
	        		
	        	}
		    }
		}
		return chatAray;
		
	
	}
	
	/**
	 * Counts each chat at most once per recipient in the cached map, which is keyed by recipient
	 * user ID. A Chat_Notifications row is written only when a chat is first counted, so "count"
	 * always equals the length of "chat_array". Errors are printed and swallowed.
	 */
	public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception{

		JSONObject chatJSON = null;
		try{
			HashMap chatNotifMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
			if(chatNotifMap!=null){
				chatJSON = (JSONObject)chatNotifMap.get(toUserId);
			}
			else{
				chatNotifMap = new HashMap();
			}
			if(chatJSON==null){
				addChatNotification(fromUserId,toUserId,chatId);
				chatJSON = new JSONObject();
				JSONArray chatArray = new JSONArray();
				chatArray.put(chatId);
				chatJSON.put("count",1);
				chatJSON.put("chat_array",chatArray);
				chatNotifMap.put(toUserId,chatJSON);
				// The map is changed in place and then stored back under the same cache key.
				CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT",chatNotifMap, null);
			}
			else{
				JSONArray chatArray = (JSONArray)chatJSON.get("chat_array");
				if(!isChatIdExists(chatId,chatArray)){
					addChatNotification(fromUserId,toUserId,chatId);
					Integer count = (Integer)chatJSON.get("count");
					count++;
					chatArray.put(chatId);
					chatJSON.put("count",count);
					chatJSON.put("chat_array",chatArray);
					chatNotifMap.put(toUserId,chatJSON);
					CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT",chatNotifMap, null);

				}	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Every element of chatArray must be a Long, or the cast throws. IDs are compared by their
	 * string form, not by reference.
	 */
	private boolean isChatIdExists(Long chatId,JSONArray chatArray){
		boolean value = false;
		int len = chatArray.length();
		for(int i=0;i<len;i++){
			Long id = (Long)chatArray.get(i);
			if((chatId.toString()).equals(id.toString())){
				value = true;
				break;
			}
		}
		return value;
		
		
	}
	
	/**
	 * Failures are printed and swallowed, so callers go on as if the row had been written.
	 */
	private void addChatNotification(Long fromUserId,Long toUserId,Long chatId) throws Exception{
		try{
			DataObject chatObj=DataAccess.constructDataObject();
			Row row=new Row("Chat_Notifications");
	
			row.set("CHATID", chatId);
			row.set("FROM_USER", fromUserId);
			row.set("TO_USER", toUserId);
	
			chatObj.addRow(row);
			DataAccess.add(chatObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
}
