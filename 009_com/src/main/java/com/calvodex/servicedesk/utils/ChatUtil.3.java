package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	private ServiceDeskUtil sdUtil = null;

	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

	private JSONObject getChatInformation(int start, int rowCount, String chatId, String sortType, Long userId, SDPAPIForm apiForm) throws Exception
	{
		String chat_status_name= null;
		Boolean is_tech_chat = null;
		Long requesterId = null;
		Long activeTechId = null;
		JSONObject obj = new JSONObject();
		try
		{
			JSONArray messages = new JSONArray();

			SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));

			DataObject chatObj = DataAccess.get(selectQuery);
			Row chatRow = chatObj.getRow("Chat");

			String chatTitle = (String) chatRow.get("TITLE");
			is_tech_chat = (Boolean) chatRow.get("IS_TECH_CHAT");

			if(chatTitle == null)
			{
				chatTitle = "";
			}

			requesterId = (Long)chatRow.get("SENDERID");
			Long status = (Long)chatRow.get("STATUS");

			JSONObject chatUsersObj = getChatUsersJSON(chatObj, requesterId);
			JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");
			Long workorderId = null;
			if(chatObj.containsTable("ChatRequestMap")){
				Row mappingRow = chatObj.getRow("ChatRequestMap");
				workorderId = (Long)mappingRow.get("REQUESTID");
			}

			String chatStatus = getChatStatusName(status);

			if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)){

				messages = getChatMsgsForCompletedChats(start, rowCount, sortType, chatId, allUsersObj);
			}
			else
			{
				 messages = getChatMsgsForOngoingChats(start, rowCount, sortType, chatId, allUsersObj, null);
			}

			if(chatUsersObj.has("activeTechnician")){
				activeTechId = chatUsersObj.getLong("activeTechnician");
			}

			chat_status_name = getChatStatusName(chatStatus);

			obj.put("messages", messages);
			obj.put("request_id", workorderId);
			obj.put("title", chatTitle);
			obj.put("id", chatId);
			obj.put("status", chat_status_name);
			obj.put("is_tech_chat", is_tech_chat);

			if("unpicked".equals(chat_status_name))
			{
				Long start_time = (Long) chatRow.get("START");

				obj.put("server_current_time", new Long(System.currentTimeMillis()));
				obj.put("expiry_time", (start_time.longValue() + getChatWaitTime().longValue()));
				obj.put("is_user_permitted", checkIsUserPermitted(new Long(chatId), userId, "pickup"));
			}

			// In a tech chat the first participant other than the current user is shown as the requester
			if(is_tech_chat){
				Iterator userIter = chatObj.getRows("ChatUsers");
				while (userIter.hasNext()) {
					Row chatUserRow = (Row) userIter.next();
					Long techUserId = (Long) chatUserRow.get("USERID");

					if(!userId.toString().equals(techUserId.toString())){
						requesterId = techUserId;
						break;
					}
				}
			}

			obj.put("requester", getChatUserObject(requesterId, allUsersObj, is_tech_chat.booleanValue()));

			if(activeTechId != null)
			{
				obj.put("technician", getChatUserObject(activeTechId, allUsersObj, is_tech_chat.booleanValue()));
			}
			obj.put("is_user_converted", isUserConverted(is_tech_chat.booleanValue(), requesterId));
			if(is_tech_chat && userId != null){
				addTechChatsIntoSession(apiForm, new Long(chatId));
				updateChatNotificationCount(userId, new Long(chatId));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return obj;
	}


	private JSONArray getChatMsgsForOngoingChats(int start, int rowCount, String sortType, String chatId, JSONObject allUsersObj, Criteria time_crit)
	{
		SelectQuery selectQuery = null;
		JSONArray messages = new JSONArray();
		try{

			selectQuery = getChatInfoMesgsSelectQuery(chatId);

			String sdp_user_type = sdUtil.getUserType();

			Criteria crit = new Criteria(new Column("Chat_Info", "CHATID"), new Long(chatId), 0);

			// Requesters only see texts, attachments and shared notes
			if ("Requester".equalsIgnoreCase(sdp_user_type)) {
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info", "TYPE"), "text", 0);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info", "TYPE"), "attachment", 0));
				Criteria note_crit = new Criteria(new Column("Chat_Info", "TYPE"), "note", 0);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes","SHARE"), Integer.valueOf(1), 0));
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(note_crit);
				crit = crit.and(chat_Info_Type_Crit);
			}
			if(time_crit != null)
			{
				crit = crit.and(time_crit);
			}
			selectQuery.setCriteria(crit);

			if ("A".equals(sortType)) {
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
			}
			else if ("D".equals(sortType)) {
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
			}
			if(time_crit == null)
			{
				Range limit = new Range(start, rowCount + 1);
				selectQuery.setRange(limit);
			}

			DataObject chatObj = DataAccess.get(selectQuery);

			messages = getChatInfoMesgsJSON(chatObj, allUsersObj);

			return messages;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
	}

	private JSONArray getChatMsgsForCompletedChats(int start_index, int rowCount, String sortType, String chatId, JSONObject chatUsersObj) {
		JSONArray chatjson_arr = new JSONArray();
		try {
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Chat_Transcript"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHATID"));
			sql.addSelectColumn(Column.getColumn("Chat_Transcript", "CHAT_JSON"));

			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"), chatId, 0);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccess.get(sql);
			Row chatRow = chatObj.getRow("Chat_Transcript");

			String chatjson = (String) chatRow.get("CHAT_JSON");

			chatjson_arr = new JSONArray(chatjson);

			int size = chatjson_arr.length();

			if ("D".equals(sortType)) {
				JSONArray msgs = new JSONArray();

				for (int i = size - 1; i >= 0; i--) {
					msgs.put(chatjson_arr.get(i));
				}
				chatjson_arr = msgs;
			}

			Long userId = sdUtil.getUserId();
			for (int i = 0; i < size; i++) {
				JSONObject mesgObj = chatjson_arr.getJSONObject(i);
				Long chatUserId = mesgObj.getLong("from");
				JSONObject userObj = new JSONObject();
				userObj.put("id", chatUserId);
				if (chatUsersObj.has(chatUserId.toString())) {
					userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
				}
				mesgObj.put("from", userObj);
				Long time = mesgObj.getLong("time");
				JSONObject timeObj = new JSONObject();
				timeObj.put("value", time);
				timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, time, "-"));
				timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, time));
				mesgObj.put("time", timeObj);
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.SEVERE, "Exception while getting message content for completed chats");
		}
		return chatjson_arr;
	}

	public JSONObject getChatNotes(String chatId, JSONObject listInfoJson) throws Exception{

		int start = 1;
		int rowCount = 25;
		String sortType = "D";

		if(listInfoJson != null && listInfoJson.has("start_index")){
			start = Integer.parseInt(listInfoJson.getString("start_index"));
		}
		if(listInfoJson != null && listInfoJson.has("row_count")){
			rowCount = Integer.parseInt(listInfoJson.getString("row_count"));
		}else if(listInfoJson != null && listInfoJson.has("end_index")){
			int end = Integer.parseInt(listInfoJson.getString("end_index"));
			rowCount = end - start + 1;
		}

		if(rowCount>100)
		{
			rowCount=25;
		}

		if(listInfoJson != null && listInfoJson.has("sort_order")){
			sortType = listInfoJson.getString("sort_order");
		}

		Table chatInfoTable = new Table("Chat_Info");
		SelectQuery selectQuery = new SelectQueryImpl(chatInfoTable);
		Join chatNotesJoin = new Join("Chat_Info", "ChatNotes", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, 2);
		selectQuery.addJoin(chatNotesJoin);

		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));

		Criteria crit = new Criteria(new Column("Chat_Info", "CHATID"), new Long(chatId), 0);

		String sdp_user_type = sdUtil.getUserType();
		if ("Requester".equalsIgnoreCase(sdp_user_type)) {

			crit = crit.and(new Criteria(new Column("ChatNotes","SHARE"), Boolean.TRUE, 0));
		}
		selectQuery.setCriteria(crit);
		if ("A".equals(sortType)) {
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		}
		else if ("D".equals(sortType)) {
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), false));
		}

		Range limit = new Range(start, rowCount + 1);
		selectQuery.setRange(limit);

		DataObject chatObj = DataAccess.get(selectQuery);

		JSONArray notes = new JSONArray();

		Row chatInfoRow = null;
		Row chatNotesRow = null;
		Criteria c = null;
		String msg = "";
		Iterator iter = chatObj.getRows("Chat_Info");
		Long userId = sdUtil.getUserId();
		JSONObject chatUsersObj = new JSONObject();

		while (iter.hasNext()) {

			chatInfoRow = (Row) iter.next();
			Long chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			c = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, 0);
			chatNotesRow = chatObj.getRow("ChatNotes", c);
			if (chatNotesRow != null) {
				msg = (String) chatNotesRow.get("NOTE");

				JSONObject userObj = new JSONObject();
				Long chatUserId = (Long) chatInfoRow.get("FROMUSER");
				userObj.put("id", chatUserId);

				if (chatUsersObj.has(chatUserId.toString())) {
					userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
				}
				else {
					chatUsersObj.put(chatUserId.toString(), sdUtil.getUserName(chatUserId));
					userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
				}

				JSONObject timeObj = new JSONObject();
				timeObj.put("value", chatInfoRow.get("TIME"));
				Long time = (Long) chatInfoRow.get("TIME");
				timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, time, "-"));
				timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, time));
				JSONObject ob = new JSONObject().put("content", msg).put("from", userObj).put("time", timeObj);
				notes = notes.put(ob);

			}
		}
		JSONObject obj = new JSONObject().put("notes", notes);
		return obj;
	}

	public JSONObject getChatObject(String chatId, JSONObject listInfoJson, Long userId, SDPAPIForm apiForm) throws Exception{

		int start = 1;
		int rowCount = 25;
		String sortType = "D";

		// With a time stamp only the messages after it are returned
		if(listInfoJson != null && listInfoJson.has("time_stamp"))
		{
			Long time_stamp = listInfoJson.getLong("time_stamp");

			Criteria time_crit = new Criteria(new Column("Chat_Info","TIME"), time_stamp, 4);

			JSONArray mesgsArray = getChatMsgsForOngoingChats(start, rowCount, sortType, chatId, null, time_crit);

			JSONObject chatObj = new JSONObject();
			chatObj.put("id", chatId);
			chatObj.put("messages", mesgsArray);

			return chatObj;

		}

		if(listInfoJson != null && listInfoJson.has("start_index")){
			start = Integer.parseInt(listInfoJson.getString("start_index"));
		}
		if(listInfoJson != null && listInfoJson.has("row_count")){
			rowCount = Integer.parseInt(listInfoJson.getString("row_count"));
		}else if(listInfoJson != null && listInfoJson.has("end_index")){
			int end = Integer.parseInt(listInfoJson.getString("end_index"));
			rowCount = end - start + 1;
		}

		if(rowCount>100)
		{
			rowCount=25;
		}

		if(listInfoJson != null && listInfoJson.has("sort_order")){
			sortType = listInfoJson.getString("sort_order");
		}

		return getChatInformation(start, rowCount, chatId, sortType, userId, apiForm);
	}

	private JSONObject getChatUsersJSON(DataObject dob,Long requesterId) throws Exception
	{

			Iterator chatUsersItr = dob.getRows("ChatUsers");

			Row chatUsersRow = null;
			JSONObject usersObj = new JSONObject();
			JSONObject chatusersList = new JSONObject();
			Long activeTechId = null;

			while (chatUsersItr.hasNext()) {

				chatUsersRow = (Row) chatUsersItr.next();
				Long uid = (Long) chatUsersRow.get("USERID");
				String status = (String) chatUsersRow.get("STATUS");
				if(uid.longValue() != requesterId.longValue() && ("active".equals(status) || "transfer_inactive".equals(status)))
				{
					activeTechId = uid;
				}
				usersObj.put(uid.toString(), sdUtil.getUserName(uid));
			}
			chatusersList.put("allUsers", usersObj);
			chatusersList.put("activeTechnician", activeTechId);

			return chatusersList;
	}

	private SelectQuery getChatUsersSelectQuery() throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl(chatTable);

		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" }, 1);
		selectQuery.addJoin(chatUsersJoin);

		selectQuery.addSelectColumn(new Column("Chat", "ID"));
		selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
		selectQuery.addSelectColumn(new Column("Chat", "START"));
		selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
		selectQuery.addSelectColumn(new Column("Chat", "IS_TECH_CHAT"));
		selectQuery.addSelectColumn(new Column("ChatUsers", "*"));

		return selectQuery;
	}

	private SelectQuery getChatInfoSelectQuery(String chatId) throws Exception{
		Table chatTable = new Table("Chat");
		SelectQuery selectQuery = new SelectQueryImpl(chatTable);

		Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" }, 1);
		selectQuery.addJoin(chatUsersJoin);
		
		Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" }, 1);
		selectQuery.addJoin(chatWOJoin);

		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.addSelectColumn(new Column("ChatUsers", "*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));


		Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
		selectQuery.setCriteria(crit);
		return selectQuery;
	}

	private JSONArray getChatInfoMesgsJSON(DataObject dob, JSONObject chatUsersObj) throws Exception
	{
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;

		Row attachmentRow = null;
		JSONObject new_chat_usersObj = new JSONObject();
		String msg = "";
        String attlink = "";
        Long attid = null;
		Long chatInfoId = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		JSONArray messages = new JSONArray();
		Iterator iter = dob.getRows("Chat_Info");
		Long userId = sdUtil.getUserId();

		while (iter.hasNext())
		{
			chatInfoRow = (Row) iter.next();

			String type = (String) chatInfoRow.get("TYPE");
			chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");

			if ("text".equals(type)) {
				crit = new Criteria(new Column("ChatMessages", "CHAT_INFOID"), chatInfoId, 0);
				chatMsgRow = dob.getRow("ChatMessages", crit);
				msg = (String) chatMsgRow.get("MESSAGE");
			}
			else if ("note".equals(type)) {
				crit = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, 0);
				chatNotesRow = dob.getRow("ChatNotes", crit);
				msg = (String) chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type))
            {
                crit = new Criteria(new Column("ChatAttachments", "CHAT_INFOID"), chatInfoId, 0);
                attachmentRow = dob.getRow("ChatAttachments", crit);

                attid = (Long)attachmentRow.get("ATTACHMENTID");

                attlink = "/api/v3/attachment/"+attid+"?format=json";

                attachCrit = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attid, 0);

                attachmentRow = dob.getRow("SDeskAttachment",attachCrit);

                msg = (String) attachmentRow.get("ATTACHMENTNAME");
            }

			JSONObject userObj = new JSONObject();
			Long chatUserId = (Long) chatInfoRow.get("FROMUSER");

			// Without a given user map, names are looked up and cached per user
			if(chatUsersObj == null && !new_chat_usersObj.has(chatUserId.toString()))
			{
				new_chat_usersObj.put(chatUserId.toString(), sdUtil.getUserName(chatUserId));
			}

			userObj.put("id", chatUserId);

			if (chatUsersObj == null && new_chat_usersObj.has(chatUserId.toString())) {
				userObj.put("name", new_chat_usersObj.getString(chatUserId.toString()));
			}
			else if (chatUsersObj != null && chatUsersObj.has(chatUserId.toString())) {
				userObj.put("name", chatUsersObj.getString(chatUserId.toString()));
			}

			JSONObject timeObj = new JSONObject();
			timeObj.put("value", chatInfoRow.get("TIME"));
			Long time = (Long) chatInfoRow.get("TIME");
			timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, time, "-"));
			timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, time));

			JSONObject ob = new JSONObject()
            .put("content", msg)
            .put("from", userObj)
            .put("type", type)
            .put("time", timeObj);

		    if("attachment".equals(type))
            {
                ob.put("content_url", attlink);
            }
            messages = messages.put(ob);

		}
		return messages;
	}

	private SelectQuery getChatInfoMesgsSelectQuery(String chatId) throws Exception{


			Table chatInfoTable = new Table("Chat_Info");

			sdUtil.getUserType();

			SelectQuery selectQuery = new SelectQueryImpl(chatInfoTable);

			Join chatMsgsJoin = new Join("Chat_Info", "ChatMessages", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, 1);
			selectQuery.addJoin(chatMsgsJoin);

			Join chatNotesJoin = new Join("Chat_Info", "ChatNotes", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, 1);

			selectQuery.addJoin(chatNotesJoin);

			selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
			selectQuery.addSelectColumn(new Column("ChatMessages", "*"));
			selectQuery.addSelectColumn(new Column("Chat_Info", "*"));

			selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
			selectQuery.addSelectColumn(new Column("SDeskAttachment", "*"));


            Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" }, 1);
            selectQuery.addJoin(chatAttachmentsJoin);

            Join attachmentJoin = new Join("ChatAttachments", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" }, 1);
            selectQuery.addJoin(attachmentJoin);

			return selectQuery;
	}

}
