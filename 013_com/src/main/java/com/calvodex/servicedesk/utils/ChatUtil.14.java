package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil
{
	private ServiceDeskUtil sdUtil= null;

	/**
	 * Drops the chat's requester and technician from usersList when isUserConverted reports them
	 * converted for this chat. Entries must be String ids, because remove matches with equals
	 * against the String ids read here. The list is changed in place and returned. Any failure is
	 * only printed, so the list may come back partly filtered.
	 */
	private ArrayList filterReqTechChatConvertedUsers (Long chatId, ArrayList usersList) throws Exception
	{	
		try {
			String chat_requesterId = getChatRequesterID(chatId);
			if (chat_requesterId != null) {
				boolean chat_requester_converted = isUserConverted(new Long(chat_requesterId), chatId);
				if (chat_requester_converted) {
					usersList.remove(chat_requesterId);
				}
			}
			String chat_techId = getChatTechnicianID(chatId);
			if (chat_techId != null) {
				boolean chat_tech_converted = isUserConverted(new Long(chat_techId), chatId);
				if (chat_tech_converted) {
					usersList.remove(chat_techId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return usersList;
	}

    /**
     * Returns an empty object when the chat has no helpdesk id or the template lookup fails.
     */
    public JSONObject getRequestTemplates(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception
    {
        JSONObject templateObj = new JSONObject();
        Long helpdeskId = getChatPortalId(chatId);

        if(helpdeskId != null) {
            try{
                // The helpdesk context is loaded only for this lookup. The finally block clears it
                // even on failure, so it does not stay on the thread for later work.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                templateObj = ServiceCatalogUtil.getInstance().getUserTemplatesJSON(apiForm.getHttpRequest(), userId);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                MDHThreadLocal.remove();
            }
        }
        return templateObj;
    }

    /**
     * Returns null when no Chat row matches chatId or the query throws. Callers treat null as "no
     * portal" and skip their work.
     */
    private Long getChatPortalId(Long chatId) throws Exception {
        Long portalId = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "HELPDESKID"));
            Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            if(chatObj.containsTable("Chat")) {
                Row chatRow = chatObj.getFirstRow("Chat");
                portalId = (Long) chatRow.get("HELPDESKID");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return portalId;
    }

    /**
     * Returns false when the chat has no helpdesk id or the role check throws.
     */
    public boolean checkRoleExistsForUserInPortal(Long chatId, Long userId, String role) throws Exception
    {
        boolean is_role_exists = false;
        Long helpdeskId = getChatPortalId(chatId);

        if(helpdeskId != null) {
            try {
                is_role_exists = sdUtil.isUserContainsRole(role, userId);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally{
                MDHThreadLocal.remove();
            }
        }
        return is_role_exists;
    }

	private String getExternalChatSnippet() throws Exception 
	{		
		// The loader URL is built from the server's own scheme and web URL. The snippet inserts a
		// deferred script before the first script element on the host page.
		String sdp_source = ServiceDeskUtil.getInstance ().getScheme()+"://"+ ServiceDeskUtil.getInstance().getSDWebUrl() + "/scripts/initialize-external-sdpchat.js";		
		String str = "<script type='text/javascript'> \n var d=document;s=d.createElement('script');s.type='text/javascript';\n";
		str += "s.defer=true;s.src='"+ sdp_source +"';\n";	
		str += "t=d.getElementsByTagName('script')[0];t.parentNode.insertBefore(s,t);\n</script>";
		return str;
	}

public JSONArray getUserUnreadChats (Long userId) throws Exception
{
	return getUserChatHistory(userId,null,false,true);
}

public JSONArray getUserCommonChats (Long userId, JSONObject listInfoJson) throws Exception
{
		JSONArray chatAray = new JSONArray();
		// org.json get throws when the key is absent, so listInfoJson must hold "search_fields",
		// even as an empty string. The empty string means no filter.
		Object search_field_str = listInfoJson.get("search_fields");
		Long otherTechId = null;
		if (!"".equals(search_field_str))
		{
			JSONObject search_field_obj = listInfoJson.getJSONObject("search_fields");
			if (search_field_obj.has("technician"))
			{
				JSONObject tech_type = search_field_obj.getJSONObject("technician");
				if (tech_type.has("id"))
				{
					otherTechId = tech_type.getLong("id");
				}
			}
		}
		// Without a technician id in the search fields, the result is always an empty array.
		if (otherTechId != null)
		{
			JSONObject rangeObj = getRangeObject(listInfoJson);	
			SelectQuery query = new SelectQueryImpl(Table.getTable("ChatUsers"));
			query.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			query.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
			Join join = new Join("ChatUsers", "Chat",
                      new String[]{"CHATID"}, new String[]{"ID"}, 2);
			query.addJoin(join);
			query.addSelectColumn(Column.getColumn("Chat", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("Chat","LAST_MESG_TIME"),false));
			// Asks for one row beyond the page size. For example, rowCount 10 requests 11 rows
			// starting at start.
			Range limit = new Range(rangeObj.getInt("start"),rangeObj.getInt("rowCount")+1);
			query.setRange(limit);

			// Chats in which the other technician is an active member
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ChatUsers"));
			subQuery.addSelectColumn(Column.getColumn("ChatUsers","CHATID"));
			Criteria userCrit = new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",2);
			userCrit = userCrit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),otherTechId,0));
			subQuery.setCriteria(userCrit);
			
			DerivedColumn valueColumn = new DerivedColumn("ChatUsers",subQuery);
			Criteria crit = new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0);
			crit = crit.and(new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",2));
			crit = crit.and(new Criteria(Column.getColumn("ChatUsers","CHATID"),valueColumn,8));
			
			crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, 1));
			query.setCriteria(crit);

			DataObject chatObj = ResourcesUtil.getInstance().get(query);
			// Passing otherTechId makes the formatter use that technician as the other user for
			// every tech chat, so no ChatUsers lookup is needed.
			chatAray = getFormattedOutPutJSON(chatObj,null,userId,otherTechId);
		}
		return chatAray;
}

/**
 * Dispatches on the session's user type. It returns null, not an empty array, for any other user
 * type or when the chosen branch throws.
 */
public JSONArray getUserChatHistory (Long userId, JSONObject listInfoJson, boolean is_from_recent_chats, boolean from_unread_chats) throws Exception
{
	String sdp_user_type = sdUtil.getUserType();
		try 
			{
				if ("Requester".equals(sdp_user_type))
				{
					return getRequesterChatHistory(userId,listInfoJson,from_unread_chats);
				}
				else if ("Technician".equals(sdp_user_type))
				{
					
					return getTechnicianChatHistory(userId,listInfoJson,is_from_recent_chats,from_unread_chats);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				return null;
			}
			return null;
}

private JSONArray getRequesterChatHistory (Long userId, JSONObject listInfoJson, boolean from_unread_chats) throws Exception
{
		JSONArray chatAray = new JSONArray();
		JSONObject rangeObj = getRangeObject(listInfoJson);
		try 
		{
			Table chatTable  = new Table("Chat") ;
			SelectQuery selectQuery  = new SelectQueryImpl (chatTable) ;

			Join chatWOJoin = new Join("Chat","ChatRequestMap",new String[]{"ID"},new String[]{"CHATID"},1);
   			Join chatUsersJoin = new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},1);
    		selectQuery.addJoin(chatWOJoin);
    		selectQuery.addJoin(chatUsersJoin);
    		Criteria crit = null;
    		// Unread mode ignores the user filter and restricts the query to the chat ids from the
    		// notification count. With none, it returns an empty array before querying.
    		if(from_unread_chats){
    			JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
    			JSONArray chatArray = (JSONArray) chatCountObj.get("chat_array");
    			int len = chatArray.length();
    			if(len == 0) return chatAray;
    			ArrayList chatList = new ArrayList();
    			for(int i=0;i<len;i++) {
    				chatList.add(chatArray.get(i));
    			}
    			crit = new Criteria(Column.getColumn ("Chat", "ID"),chatList.toArray(),8);
    		}
    		else{
    			// Matches chats the user started, or tech_req_chat chats where the user is a
    			// member.
    			Criteria userCrit = new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0);
    			crit = new Criteria(Column.getColumn("Chat","SENDERID"),userId,0);
    			crit = crit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), 0).and(userCrit));
    		}
    		crit= crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, 1));
    		crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), 1));
    		selectQuery.setCriteria(crit);
    		selectQuery.addSelectColumn(new Column("Chat","*"));
    		selectQuery.addSelectColumn(new Column("ChatUsers","*"));
    		selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));
    		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat","LAST_MESG_TIME"),false));
    		Range limit = new Range(rangeObj.getInt("start"),rangeObj.getInt("rowCount")+1);
    		selectQuery.setRange(limit);
   			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery); 
   			if (!chatObj.isEmpty())
   			{
   				// The title is the requester's own name, fetched once and reused for every row.
   				String title = sdUtil.getUserName(userId);  
    			Iterator iter = chatObj.getRows("Chat");	
    			while (iter.hasNext())
    			{
    				Row chatRow = (Row)iter.next();
    				Long chat_Id = (Long)chatRow.get("ID");
    				JSONObject chat_Obj = new JSONObject();
    				chat_Obj.put("id",chat_Id);
    				Long star_tTime = (Long)chatRow.get("START");
    				String last_mesg_json = (String)chatRow.get("LAST_MESG_INFO");
    				Long last_mesg_time = (Long)chatRow.get("LAST_MESG_TIME");
    				Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
    				String chat_entity_str = getChatEntityString(chat_entity);
    				if(last_mesg_time !=null) {
						JSONObject timeObj = getTimeObject(last_mesg_time,userId);
						chat_Obj.put("last_mesg_time", timeObj);
					}
    				String last_chat_mesg = "-";	
    				if(star_tTime !=null) {
						JSONObject timeObj = getTimeObject(star_tTime,userId);
						chat_Obj.put("start_time",timeObj);
					}
    				Criteria wo_crit = new Criteria(Column.getColumn ("ChatRequestMap", "CHATID"),chat_Id, 0);
    				Row wo_row = chatObj.getRow("ChatRequestMap",wo_crit);
	
    				if( wo_row != null)
    				{
    					chat_Obj.put("request_id",(Long)wo_row.get("REQUESTID"));
    				}		
    				Long statusId = (Long)chatRow.get("STATUS");
					String status_name = getChatStatusName(statusId);
					status_name = getChatStatusName(status_name);
					chat_Obj.put("status",status_name);
					chat_Obj.put("title",title);	
					chat_Obj.put("chat_entity",chat_entity_str);
					if ("requester_chat".equals(chat_entity_str)) {
						chat_Obj.put("is_tech_chat","false");
					}	
					if(last_mesg_json !=null) {
							last_chat_mesg = getLastMesgString(last_mesg_json,userId, chat_entity_str);
						}
					chat_Obj.put("last_chat_mesg",last_chat_mesg);
					JSONObject requesterObj = getChatUserObject(userId, null, false);
					chat_Obj.put("requester",requesterObj);	
					chatAray.put(chat_Obj);	
					Long otherUserId = null;			
					// For a requester_chat, the other user is the member row of this chat whose
					// user id is not the current user. For a tech_req_chat, it is the chat's
					// sender.
					if ("requester_chat".equals(chat_entity_str)) {
						Criteria ChatUserCrit = new Criteria(new Column("ChatUsers", "CHATID"), chat_Id, 0);
						ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, 1));
						Row chatUserRow = chatObj.getRow("ChatUsers", ChatUserCrit);
						if (chatUserRow != null) {
							otherUserId = (Long) chatUserRow.get("USERID");
						}
					}
					else if ("tech_req_chat".equals(chat_entity_str)) {
						otherUserId = (Long)chatRow.get("SENDERID");
					}
					if (otherUserId != null) {
						chat_Obj.put("other_user", getChatUserObject(otherUserId, null, false));
					}
    			}
   			}
   		}
 		catch(Exception e)
 		{
			e.printStackTrace();
 		}
 		return chatAray;
}

/**
 * A failure at any step is only printed; the array built so far is returned.
 */
private JSONArray getTechnicianChatHistory (Long userId, JSONObject listInfoJson, boolean is_from_recent_chats, boolean from_unread_chats) throws Exception
{
	JSONArray chatAray = new JSONArray();
	JSONObject rangeObj = getRangeObject(listInfoJson);  
	try 
	  {
	   		SelectQuery selectQuery = getChatUsersSelectQuery();
	   		Criteria crit = null;
	   		if(from_unread_chats){
	    		JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
	    		JSONArray chatArray = (JSONArray) chatCountObj.get("chat_array");
	    		int len = chatArray.length();
	    		if(len == 0) return chatAray;
	    		ArrayList chatList = new ArrayList();
	    		for(int i=0;i<len;i++) {
	    			chatList.add(chatArray.get(i));
	    		}
	    		crit = new Criteria(Column.getColumn ("Chat", "ID"),chatList.toArray(),8);
	    	}else{
	    		crit=new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",2);
	 			crit=crit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),userId,0));
	    	}
	 		crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, 1));	
	 		if(is_from_recent_chats)
	 		{
	 			// Recent chats are limited to the ongoing status.
	 			Criteria statusCrit = new Criteria(Column.getColumn("Chat","STATUS"),getChatStatusID("ongoing"),0);
	   		 	crit = crit.and(statusCrit);
	 		}
	 		// Unread mode sets no range, so every unread chat is returned, newest message first.
	 		if(!from_unread_chats){
	 			Range limit = new Range(rangeObj.getInt("start"),rangeObj.getInt("rowCount")+1);
	 			selectQuery.setRange(limit);
	 		}
	 		crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), 1));
	 		selectQuery.setCriteria(crit);
	 		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat","LAST_MESG_TIME"),false));
	 		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
	 		ArrayList techChatList = new ArrayList();
	 		if (!chatObj.isEmpty())
	 		{  
				DataObject chatUsersObj = null;
				if(from_unread_chats){
					// For unread chats, the formatter reads member rows from a copy of the main
					// result instead of running a second query.
					chatUsersObj = (DataObject) chatObj.clone();
				}
				else{
					Iterator iter = chatObj.getRows("Chat");		
					while (iter.hasNext())
					{
						Row chatRow = (Row)iter.next() ;
						Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
						String chat_entity_str = getChatEntityString(chat_entity);
						// Only technician_chat and tech_req_chat rows are collected. Those are the
						// only entities for which the formatter reads chatUsersObj. So leaving
						// chatUsersObj null when this list is empty is never dereferenced.
						if ("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)) {
							techChatList.add(chatRow.get("ID"));
						}
					}
					int len = techChatList.size();
					if (len > 0)
					{
						Table chatUsersTable  = new Table("ChatUsers") ;
						SelectQuery sq1  = new SelectQueryImpl (chatUsersTable) ;
						Criteria crit1 = new Criteria(Column.getColumn ("ChatUsers", "CHATID") ,techChatList.toArray(),8);
						sq1.addSelectColumn(new Column("ChatUsers","*"));
						// Member rows are ordered by TIME ascending before the formatter picks the
						// other member of each chat.
						sq1.addSortColumn(new SortColumn(Column.getColumn("ChatUsers","TIME"),true));
						sq1.setCriteria(crit1);
						chatUsersObj = DataAccessUtil.getInstance().get(sq1);
					}
				}
					chatAray = getFormattedOutPutJSON(chatObj,chatUsersObj,userId,null);
	     }
	 }
	 catch(Exception e)
	 {
		e.printStackTrace();
	 }
	 return chatAray;
}

/**
 * Builds one JSON entry per Chat row. The entry is appended only after all its fields are set. An
 * exception stops the loop, and the entries finished so far are returned.
 */
private JSONArray getFormattedOutPutJSON(DataObject chatObj, DataObject chatUsersObj, Long userId, Long otherTechId) throws Exception
{
	JSONArray chatAray = new JSONArray();
	try
	{	
		Iterator iter1 = chatObj.getRows("Chat");
	    while(iter1.hasNext())
	   	{
	  	    Row chatRow = (Row)iter1.next();
	  	    Long chat_Id = (Long)chatRow.get("ID");
	  	    Long user_Id =  (Long)chatRow.get("SENDERID");
	  	    Long last_mesg_time = (Long)chatRow.get("LAST_MESG_TIME");
	  	    Long chat_entityId = (Long)chatRow.get("CHAT_ENTITYID");
	  	    String last_mesg_json = (String)chatRow.get("LAST_MESG_INFO");
	  	    Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
			String chat_entity_str = getChatEntityString(chat_entity);
			String last_chat_mesg = "-";
			Long serviceID=(Long)chatRow.get("SERVICEID");
			if(last_mesg_json !=null)
			{
				last_chat_mesg = getLastMesgString(last_mesg_json,userId, chat_entity_str);
			}
			if("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str))
			{
				if(otherTechId !=null)
				{
					user_Id = otherTechId;
				}
				else {
				// The other participant is the chat member who is not the current user
				Criteria ChatUserCrit = new Criteria(new Column("ChatUsers","CHATID"),chat_Id,0);
				ChatUserCrit= ChatUserCrit.and(new Criteria(new Column("ChatUsers","USERID"),userId,1));
					Row chatUserRow = chatUsersObj.getRow("ChatUsers",ChatUserCrit);
	
	  				user_Id = (Long)chatUserRow.get("USERID");
				}
			}
			JSONObject chat_Obj = new JSONObject();
			chat_Obj.put("id",chat_Id);
			String title = (String)chatRow.get("TITLE");
			// Support group chats get their title from getChatTitleForSupportGroupChat instead of
			// the stored TITLE.
			if ("support_group_chat".equals(chat_entity_str)) {
				title = getChatTitleForSupportGroupChat(chat_entityId, title);
			}
			chat_Obj.put("chat_entity", chat_entity_str);
			Boolean is_tech_chat = isChatForTechnicians(chat_entity);
			chat_Obj.put("is_tech_chat", is_tech_chat);
			if(title !=null)
			{
				chat_Obj.put("title",title);
			}
			if(last_mesg_time !=null) {
				JSONObject timeObj = getTimeObject(last_mesg_time,userId);
				chat_Obj.put("last_mesg_time", timeObj);
			}		
			chat_Obj.put("last_chat_mesg",last_chat_mesg);
			// The same user object is written as both "requester" and "other_user", and only for
			// one-to-one entity types.
			if(user_Id !=null && ("technician_chat".equals(chat_entity_str) || "requester_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)))
			{
				JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
				chat_Obj.put("requester",requesterObj);
				chat_Obj.put("other_user",requesterObj);
			}
			Long statusId = (Long)chatRow.get("STATUS");
			String status_name = getChatStatusName(statusId);
			chat_Obj.put("status",getChatStatusName(status_name));
			// serviceName is added only for chats tied to an integration service.
			if(serviceID!=null)
			{
				chat_Obj.put("serviceName",IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
			}
			chatAray.put(chat_Obj);
		}   
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return chatAray;
}

/**
 * Lists login technicians who are not yet members of the chat, in the map's insertion order. On
 * any failure, including a non-numeric member id, it returns an empty array.
 */
public JSONArray getMembersToAdd(Long chatId) throws Exception
{
	JSONArray membersArray = new JSONArray();
	try 
	{
		LinkedHashMap usersMap = sdUtil.getLoginExistsTechnicians();
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++)
		{
			String userId = (String)chat_users.get(i);
			// The map is keyed by Long while chat member ids come back as Strings, so each id is
			// converted before removal.
			usersMap.remove(new Long(userId));
		}
		membersArray = new JSONArray(usersMap.values());
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}
	return membersArray;
} 

}
