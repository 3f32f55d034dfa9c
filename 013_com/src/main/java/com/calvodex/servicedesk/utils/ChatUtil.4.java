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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil{

	private NotificationUtil notifUtil = null;
	
	private ServiceDeskUtil sdUtil = null;
	
	private TechnicianAvailabilityUtil techUtil = null;
	
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	
	private Map<Long,HashMap> activeChats;
	
	
	
		
	private JSONArray getChatMsgsForOngoingChats( int start, int rowCount, String sortType,String chatId,JSONObject allUsersObj,Criteria time_crit){
		SelectQuery selectQuery = null;
		JSONArray messages = new JSONArray();
		try{
			selectQuery = getChatInfoMesgsSelectQuery(chatId);
			String sdp_user_type = sdUtil.getUserType();
			
			Criteria crit = new Criteria(new Column("Chat_Info", "CHATID"),new Long(chatId),0);
			// Requesters see only text, attachments and notes shared with them. json entries and
			// unshared notes are filtered out in the query itself.
			if("Requester".equalsIgnoreCase(sdp_user_type)){
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info","TYPE"),"text",0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info","TYPE"),"attachment",0));
				Criteria note_crit = new Criteria(new Column("Chat_Info","TYPE"),"note",0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes", "SHARE"),Integer.valueOf(1), 0));
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(note_crit);
				
				crit = crit.and(chat_Info_Type_Crit);
			}
			if(time_crit != null){
				crit = crit.and(time_crit);
			}
			
			selectQuery.setCriteria(crit);

			if("A".equals(sortType)){
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
			}
			else if("D".equals(sortType)){
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
			}
			
			if(time_crit == null){
				// A row range is set only when there is no time criterion. It asks for rowCount+1
				// rows, e.g. start 1 and rowCount 25 fetch 26, and every fetched row ends up in
				// the returned array.
				Range limit = new Range(start,rowCount+1);
				selectQuery.setRange(limit);
			}
			
			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		
			messages = getChatInfoMesgsJSON(chatObj, allUsersObj,chatId);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return messages;
	}
	
	private JSONArray getChatMsgsForCompletedChats( int start_index,int rowCount,String sortType,String chatId,JSONObject chatUsersObj){
		JSONArray chatjson_arr = new JSONArray();
		try{
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
			
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));
			
			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"),chatId,0);
			sql.setCriteria(crit);
			
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			
			// If the chat has no transcript row, the failure lands in the catch below and an empty
			// array is returned.
			Row chatRow = chatObj.getRow("Chat_Transcript");
			String chatjson = (String)chatRow.get("CHAT_JSON");
			
			chatjson_arr = new JSONArray(chatjson) ;
			/**
			 * JSONArray is in ascending order by default
			*/
			 
			int size = chatjson_arr.length();
			if("D".equals(sortType)){
				JSONArray msgs = new JSONArray();
				for(int i=size-1;i >= 0;i--){
					msgs.put(chatjson_arr.get(i)); 
				}
				chatjson_arr = msgs;
			}
			
			Long userId = sdUtil.getUserId();
			// Each message is rewritten in place. "from" changes from an id to an {id, name}
			// object, with name only when chatUsersObj knows the id, and "time" changes from a
			// long to a time object.
			for(int i=0; i< size;i++){
				JSONObject mesgObj = chatjson_arr.getJSONObject(i);
				Long chatUserId = mesgObj.getLong("from"); 
				
				JSONObject userObj = new JSONObject();
				userObj.put("id", chatUserId);
				if(chatUsersObj.has(chatUserId.toString())){
					userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
				}
				mesgObj.put("from", userObj);
				
				Long time = mesgObj.getLong("time");
				JSONObject timeObj = getTimeObject(time, userId);
				mesgObj.put("time", timeObj);
			}
				
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while getting message content for completed chats");
		}
		return chatjson_arr;
	}
	
	
	public JSONObject getChatNotes(String chatId,JSONObject listInfoJson) throws Exception{
		
		JSONObject rangeObj = getRangeObject(listInfoJson);
		
		Table chatInfoTable = new Table("Chat_Info");
		SelectQuery selectQuery = new SelectQueryImpl(chatInfoTable);
		// Join type 2 keeps only Chat_Info rows that have a ChatNotes row, so only notes are
		// listed.
		Join chatNotesJoin = new Join("Chat_Info", "ChatNotes", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				2);
		selectQuery.addJoin(chatNotesJoin);
		
		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
		
		Criteria crit = new Criteria(new Column("Chat_Info", "CHATID"),new Long(chatId),0);
		
		String sdp_user_type = sdUtil.getUserType();
		if("Requester".equalsIgnoreCase(sdp_user_type)){
			crit = crit.and(new Criteria(new Column("ChatNotes", "SHARE"), Boolean.TRUE, 0));
		}
		selectQuery.setCriteria(crit);
		
		// The boolean sort_type picks the direction, with true sorting TIME ascending.
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), rangeObj.getBoolean("sort_type")));
		
		// One row past rowCount is fetched, e.g. rowCount 10 reads 11 rows, and all of them are
		// turned into notes.
		Range limit = new Range(rangeObj.getInt("start"),rangeObj.getInt("rowCount")+1);
		selectQuery.setRange(limit);
		
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		
		JSONArray notes = new JSONArray();	
		Row chatInfoRow = null;
		Row chatNotesRow = null;
		Criteria c = null;
		Long chatInfoId = null;
		String msg = "";
		
		Iterator iter = chatObj.getRows("Chat_Info");
		Long userId = sdUtil.getUserId();
		// Per-call cache of user id to name, so each sender's name is looked up once.
		JSONObject chatUsersObj = new JSONObject();
		while(iter.hasNext()){
		chatInfoRow = (Row)iter.next();
		chatInfoId = (Long)chatInfoRow.get("CHAT_INFOID");
		c = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
		chatNotesRow = chatObj.getRow("ChatNotes",c);
		if(chatNotesRow != null){
		msg = (String)chatNotesRow.get("NOTE");
		JSONObject userObj = new JSONObject();
		Long chatUserId = (Long)chatInfoRow.get("FROMUSER");
		userObj.put("id", chatUserId);
		if(chatUsersObj.has(chatUserId.toString())){
		    userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
		}else{
			chatUsersObj.put(chatUserId.toString(), sdUtil.getUserName(chatUserId));
			userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
		}
		
		Long time = (Long)chatInfoRow.get("TIME");
		JSONObject timeObj = getTimeObject(time, userId);
		
		JSONObject ob = new JSONObject().put("content", msg).put("from",userObj).put("time",timeObj);
		notes = notes.put(ob);
		}
		}
		JSONObject obj = new JSONObject().put("notes",notes);
		return obj;
	}
	
	/**
	 * Get chat messages of requester and technician
	 * @param chatId - chat id whose messages need to be fetched
	 * @param listInfoJson - List info json
	 * @param userId - chat participant id
	 * @param apiForm - API form
	 */
	public JSONObject getChatObject(String chatId,JSONObject listInfoJson,Long userId,SDPAPIForm apiForm) throws Exception{
		if(listInfoJson.has("time_stamp")){
			Long time_stamp = listInfoJson.getLong("time_stamp");
			
			// Operator 5 matches only Chat_Info rows strictly later than time_stamp, so a message
			// stamped exactly at time_stamp is not returned again.
			Criteria time_crit = new Criteria( new Column("Chat_Info","TIME") ,time_stamp,5);
			
			// Because time_crit is set, the start and rowCount given here are not applied and no
			// row limit is set, so every message after time_stamp comes back, newest first. The
			// null user map means the messages carry no sender names.
			JSONArray mesgsArray = getChatMsgsForOngoingChats(1, 25, "D", chatId, null, time_crit);
			
			JSONObject chatObj = new JSONObject();
			chatObj.put("id", chatId);
			chatObj.put("messages",mesgsArray);
			
			return chatObj;
		}
		
		JSONObject rangeObj = getRangeObject(listInfoJson);
		return getChatInformation(rangeObj.getInt("start"), rangeObj.getInt("rowCount"), chatId,rangeObj.getString("sortBy"),userId, apiForm);
		
	}
	
	/**
	 * get all chat participants JSON
	 * @param dob
	 * @param requesterId
	 */
	private JSONObject getChatUsersJSON(DataObject dob,Long requesterId) throws Exception{
		
		Iterator chatUsersItr = dob.getRows("ChatUsers");
		Row chatUsersRow = null;
		Long uid = null;
		JSONObject usersObj = new JSONObject();
		JSONObject chatusersList = new JSONObject();
		Long activeTechId = null;
		while(chatUsersItr.hasNext()){
			chatUsersRow = (Row)chatUsersItr.next();
			uid = (Long)chatUsersRow.get("USERID");
			
			String status = (String)chatUsersRow.get("STATUS");
			
			// The requester is never chosen as the active technician. If several other users are
			// active or transfer_inactive, the last one iterated wins, and the value is null when
			// none match.
			if(uid.longValue() != requesterId.longValue()){
				if("active".equals(status) || "transfer_inactive".equals(status)){
					activeTechId = uid;
				} 
			}
			// allUsers maps every participant id, the requester included, to its display name.
			usersObj.put(uid.toString(), sdUtil.getUserName(uid));
		}
		chatusersList.put("allUsers",usersObj);
		chatusersList.put("activeTechnician", activeTechId);
		return chatusersList;
	}
	
	private SelectQuery getChatUsersSelectQuery() throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl(chatTable);

		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
				1);
		selectQuery.addJoin(chatUsersJoin);
		
		selectQuery.addSelectColumn(new Column("Chat", "ID"));
		selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
		selectQuery.addSelectColumn(new Column("Chat", "START"));
		selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
		selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
		selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
		selectQuery.addSelectColumn(new Column("Chat", "HELPDESKID"));
		selectQuery.addSelectColumn(new Column("Chat", "LAST_MESG_TIME"));
		selectQuery.addSelectColumn(new Column("Chat", "LAST_MESG_INFO"));
		selectQuery.addSelectColumn(new Column("Chat", "TITLE"));
		selectQuery.addSelectColumn(new Column("Chat", "SERVICEID"));
		selectQuery.addSelectColumn(new Column("ChatUsers", "*"));
		return selectQuery;
	}
	private SelectQuery getChatInfoSelectQuery(String chatId) throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl(chatTable);

		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
				1);
		selectQuery.addJoin(chatUsersJoin);
		
		Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" },
				1);
		selectQuery.addJoin(chatWOJoin);
		
		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.addSelectColumn(new Column("ChatUsers", "*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
		
		Criteria crit = new Criteria(new Column("Chat", "ID"),chatId,0);
		selectQuery.setCriteria(crit);
		
		return selectQuery;
	}
	/**
	 * Builds one JSON entry per fetched Chat_Info row, in query order. The body text is taken from
	 * the child table named by TYPE.
	 */
	private JSONArray getChatInfoMesgsJSON(DataObject dob,JSONObject chatUsersObj,String chatId) throws Exception{
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		JSONObject ob = new JSONObject();
		String type = "";
		String msg = "";
		String attlink = "";
		Long attid = null;
		Long chatInfoId = null;
		Long attach_size = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		JSONArray messages = new JSONArray();
		Long chatUserId = null;
		Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
		Iterator iter = dob.getRows("Chat_Info");
		Long userId = sdUtil.getUserId();
		while(iter.hasNext()){
			chatInfoRow = (Row)iter.next();
			type = (String)chatInfoRow.get("TYPE");
			chatInfoId = (Long)chatInfoRow.get("CHAT_INFOID");
			if("text".equals(type)){
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatMessages",crit);
				msg = (String)chatMsgRow.get("MESSAGE");
			}
			else if("json".equals(type)){
				crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,0);
				chatMsgRow = dob.getRow("ChatJson",crit);
				msg = (String)chatMsgRow.get("JSON");
			}
			else if("note".equals(type)){
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,0);
				chatNotesRow = dob.getRow("ChatNotes",crit);
				msg = (String)chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type)){
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,0);
				attachmentRow = dob.getRow("ChatAttachments",crit);
				attid = (Long)attachmentRow.get("ATTACHMENTID");
				// The attachment link points at the helpdesk the chat belongs to, not the current
				// request's.
				attlink = "/api/v3/attachment/"+attid +"?format=json&PORTALID="+rangePortalId;
				
				attachCrit = new Criteria(new Column("SDeskAttachment","ATTACHMENTID"),attid,0);
				attachmentRow = dob.getRow("SDeskAttachment",attachCrit);
				msg = (String)attachmentRow.get("ATTACHMENTNAME");
				attach_size = (Long)attachmentRow.get("ATTACHMENTSIZE");
			}

			JSONObject userObj = new JSONObject();
			chatUserId = (Long)chatInfoRow.get("FROMUSER");
			userObj.put("id", chatUserId);
			// chatUsersObj works as a name cache owned by the caller. Missing ids are looked up
			// once and added to it, so the caller's object grows. When it is null, messages carry
			// no name.
			if(chatUsersObj != null && !(chatUsersObj.has(chatUserId.toString()))){
				chatUsersObj.put(chatUserId.toString(), sdUtil.getUserName(chatUserId));
			}
			if(chatUsersObj != null && chatUsersObj.has(chatUserId.toString())){
			    userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
			}
			
			Long time = (Long)chatInfoRow.get("TIME");
			JSONObject timeObj = getTimeObject(time, userId);
			
			ob = new JSONObject().put("content", msg).put("from",userObj).put("type",type).put("chat_infoid",chatInfoId).put("time",timeObj);
			// content_url and attach_size are added only to attachment entries. For other types
			// these variables may still hold values from an earlier row.
			if("attachment".equals(type)){
				ob.put("content_url",attlink);
				ob.put("attach_size",attach_size);
			}
			messages = messages.put(ob);
			
		}
		return messages;
	}
	
	private SelectQuery getChatInfoMesgsSelectQuery(String chatId) throws Exception{
		
		Table chatInfoTable = new Table("Chat_Info");
		sdUtil.getUserType();
		
		SelectQuery selectQuery = new SelectQueryImpl(chatInfoTable);
		
		// These joins must not drop rows, because each Chat_Info row has a child row in only one
		// of the joined tables, chosen by its TYPE.
		Join chatMsgsJoin = new Join("Chat_Info", "ChatMessages", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				1);
		selectQuery.addJoin(chatMsgsJoin);
		
		Join chatJsonJoin = new Join("Chat_Info", "ChatJson", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				1);
		selectQuery.addJoin(chatJsonJoin);
		
		Join chatNotesJoin = new Join("Chat_Info", "ChatNotes", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				1);
		selectQuery.addJoin(chatNotesJoin);
		
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
		selectQuery.addSelectColumn(new Column("ChatMessages", "*"));
		selectQuery.addSelectColumn(new Column("ChatJson", "*"));
		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
		selectQuery.addSelectColumn(new Column("SDeskAttachment", "*"));
		
		Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				1);
		selectQuery.addJoin(chatAttachmentsJoin);
		
		Join attachmentJoin = new Join("ChatAttachments", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" },
				1);
		selectQuery.addJoin(attachmentJoin);
		
		return selectQuery;
		
	}
	
    private JSONObject getChatUserObject(Long id,JSONObject allUsersObj,boolean is_tech_chat) throws Exception{
		JSONObject userObj = new JSONObject();
		
		userObj.put("id", id);
		if(allUsersObj != null && allUsersObj.has(id.toString())){
			userObj.put("name", allUsersObj.getString(id.toString()));
		} else {
			userObj.put("name", sdUtil.getUserName(id));
		}
		
		String userType = ServiceDeskUtil.getInstance().getUserType(id);
		
		String status = "offline";
		// A technician counts as online only when both the availability check and the login check
		// pass. A requester needs only the login check, and any other user type is always offline.
		if("Technician".equals(userType) && techUtil.isTechnicianOnline(id, userType)  && notifUtil.isUserLoggedIn(id.toString())){
			status = "online";
		}
		if("Requester".equals(userType) && notifUtil.isUserLoggedIn(id.toString())){ 
			status = "online";
		}

		userObj.put("status", status);
		
		return userObj;
	}
	
    private void addChatMapInfo(Long chatId){
    	try{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
    		
    		Join joinChatUser = new Join("Chat","ChatUsers",new String[] {"ID"}, new String[]{"CHATID"},2);
    		sql.addJoin(joinChatUser);
    		
    		sql.addSelectColumn(Column.getColumn("Chat", "ID"));
    		sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
    		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
    		sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
    		sql.addSelectColumn(Column.getColumn("Chat", "SERVICEID"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
    		sql.addSelectColumn(Column.getColumn("ChatUsers", "TIME"));
    		// Users come sorted by ChatUsers TIME ascending, so the "users" list is in joining
    		// order.
    		sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
    		
    		Criteria chatCrit = new Criteria(new Column("Chat","ID"), chatId, 0);
    		chatCrit = chatCrit.and(new Criteria(new Column("ChatUsers","STATUS"),"active",2));
    		sql.setCriteria(chatCrit);
    		
    		DataObject chatObj = DataAccessUtil.getInstance().get(sql);
    		
    		// The active-chat cache entry is written only when the chat row is found. A failure is
    		// swallowed, so activeChats may have no entry for this id.
    		if(chatObj.containsTable("Chat")){
	    		HashMap chatMap = new HashMap();
	    		Row chatRow = chatObj.getRow("Chat");
	    		
	    		Long stautsId = (Long)chatRow.get("STATUS");
	    		chatMap.put("status",getChatStatusName(stautsId));
	    		
	    		Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
	    		Long chat_entityId = (Long)chatRow.get("CHAT_ENTITYID");
	    		Long serviceID = (Long)chatRow.get("SERVICEID");
	    			    		
	    		chatMap.put("chat_entity",getChatEntityString(chat_entity));
	    		if(chat_entityId != null){
	    			chatMap.put("chat_entityid", chat_entityId);
	    		}
	    		// serviceName is set only for chats that have a SERVICEID.
	    		if(serviceID != null){
	    			String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
		    		chatMap.put("serviceName", serviceName);
	    		}
	    		ArrayList usersList = new  ArrayList();
	    		Row chatUserRow = null;
	    		Iterator chatUsersItr = chatObj.getRows("ChatUsers");
	    		while(chatUsersItr.hasNext()){
	    			chatUserRow = (Row)chatUsersItr.next();
	    			Long userId = (Long)chatUserRow.get("USERID");
	    			usersList.add(userId.toString());
	    		}
	    		chatMap.put("users",usersList);
	    		// This replaces any earlier cached entry for the same chat id.
	    		activeChats.put(chatId, chatMap);
	    	}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    
}
