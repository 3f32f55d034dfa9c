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
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	private NotificationUtil notifUtil 	= null;
	private ServiceDeskUtil sdUtil 			= null;

	/**
	 * Builds the chat list shown to the current user. Requesters get their own chats and return
	 * early. Technicians with chat enabled get chats whose latest assignee is them. Every user who
	 * reaches the end also gets the technician-to-technician chats held in the session. Any
	 * exception is printed, and the chats gathered so far are returned.
	 */
	public JSONArray getUserActiveChats(Long userId, boolean is_my_chat, SDPAPIForm apiForm) throws Exception	
	{
		JSONArray chatAray 	= new JSONArray();
		String sdp_user_type 				= sdUtil.getUserType();

		try	
		{

			// This branch returns before the session lookup, so requesters never see
			// technician-to-technician chats.
			if("Requester".equals(sdp_user_type))
			{
				Table    			chatTable = new Table("Chat");
				SelectQuery 	selectQuery = new SelectQueryImpl(chatTable);
				Join        	chatWOJoin	= new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
				selectQuery.addJoin(chatWOJoin);

				Criteria crit =  null;
				if(is_my_chat)
				{
					crit       	  = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("missed"), 0);
					// The status alternatives are combined first, so the sender and non-technician
					// conditions added next apply to both missed and completed chats.
					crit		  = crit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("completed"), 0));
				}
				else
				{
					crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
				}
				crit = crit.and(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, 0));
				crit = crit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0));
				selectQuery.setCriteria(crit);


				selectQuery.addSelectColumn(new Column("Chat","ID"));
				selectQuery.addSelectColumn(new Column("Chat","SENDERID"));	
				selectQuery.addSelectColumn(new Column("Chat","START"));
				selectQuery.addSelectColumn(new Column("Chat","STATUS"));
				selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));


				DataObject 		chatObj	= DataAccess.get(selectQuery);
				if(!chatObj.isEmpty())
				{			
					// Each chat looks up its own ChatRequestMap row in the same result. A chat
					// with no linked request simply has no request_id key.
					Iterator 	iter 	= chatObj.getRows("Chat");
					while(iter.hasNext())
					{				
						JSONObject  chat_Obj 	= new JSONObject();
						Row 		chatRow 	= (Row) iter.next();
						Long 		chat_Id		= (Long) chatRow.get("ID");
						chat_Obj.put("id",chat_Id);
						Long 		star_tTime	= (Long)chatRow.get("START");						
						Long 		user_Id	    = (Long)chatRow.get("SENDERID");	
						if(star_tTime != null)
						{	
							JSONObject timeObj 		= new JSONObject();	
							timeObj.put("value", star_tTime);
							timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, star_tTime, "-"));
							timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId, star_tTime));
							chat_Obj.put("start_time", timeObj);
						}
						Criteria wo_crit	  = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
						Row wo_row			  = chatObj.getRow("ChatRequestMap",wo_crit);	

						if(wo_row != null)
						{
							Long request_Id 	 = (Long)wo_row.get("REQUESTID");	 
							chat_Obj.put("request_id",request_Id);
						}
						if(is_my_chat)
						{
							Long statusId 		= (Long)chatRow.get("STATUS");
							String status_name 	= getChatStatusName(statusId);
							chat_Obj.put("status",getChatStatusName(status_name));
						}
						chatAray.put(chat_Obj);
					}
				}
				// The ongoing list also includes chats that are still held in memory by the
				// notification layer. These are reported as unpicked.
				if(!is_my_chat)
				{

					List<Message>  chatMessageList  = notifUtil.getRequesterChatMemoryMessages(userId.toString());
					for(Message chat_mesg : chatMessageList)
					{
						JSONObject  chat_Obj 		= new JSONObject();
						String id 					= chat_mesg.getId();	
						String chatMesg 			= chat_mesg.getMessage();	
						// The message body must be JSON text, and the workorder key is optional. A
						// non-numeric id at the next step throws, and the outer catch then returns
						// only what was already collected.
						JSONObject chatMesgObj 		= new JSONObject(chatMesg);
						if(chatMesgObj.has("workorder"))
						{
							chat_Obj.put("request_id",chatMesgObj.get("workorder"));
						}
						chat_Obj.put("id",new Long(id));
						Long created_time	  		= chat_mesg.getCreationTime();
						JSONObject timeObj			= new JSONObject();	
						timeObj.put("value", created_time);
						timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, created_time, "-"));
						timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId, created_time));
						chat_Obj.put("start_time",timeObj);
						chat_Obj.put("status","unpicked");
						chatAray.put(chat_Obj);

					}
				}
				return chatAray;
			}
			else if("Technician".equals(sdp_user_type) && isChatEnabled(userId, sdp_user_type))	
			{
				SelectQuery 	selectQuery 	= getChatUsersSelectQuery();


				Join importedWorkOrderJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" }, 1);
				selectQuery.addJoin(importedWorkOrderJoin);



				selectQuery.addSelectColumn(new Column("Chat","TITLE"));
				selectQuery.addSelectColumn(new Column("ChatRequestMap","*"));
				Criteria chatUserCrit       = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2);

				Criteria statusCrit 		= null;
				if(is_my_chat)
				{
					statusCrit       	  = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("missed"), 0);
					statusCrit			  = statusCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("completed"), 0));
				}
				else
				{
					statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
				}
				Criteria techCrit = new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0);
				selectQuery.setCriteria(chatUserCrit.and(statusCrit).and(techCrit));		

				// Ascending by ChatUsers TIME, so the last row read for a chat is its most recent
				// user.
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
				DataObject 		chatObj	= DataAccess.get(selectQuery);
				if(!chatObj.isEmpty())
				{			
					Iterator 	iter 	= chatObj.getRows("Chat");
					while(iter.hasNext())
					{				
						Row 		chatRow 	= (Row) iter.next();			 
						Long 		chat_Id		= (Long) chatRow.get("ID");


						Criteria 	ChatUserCrit= new  Criteria(new Column("ChatUsers","CHATID"),chat_Id,0);
						Iterator<Row> it1 			= chatObj.getRows("ChatUsers", ChatUserCrit);
						Row row  = null;
						// the last chat user row, sorted by time, is the current one
						while(it1.hasNext()){
							 row = it1.next();
						}
						Long 		chat_userId		= (Long) row.get("USERID");	


						// Ids are compared as strings, which compares the values rather than the
						// Long object identity.
						if(chat_userId.toString().equals(userId.toString()))								
						{
							JSONObject  chat_Obj 	= new JSONObject();							 
							chat_Obj.put("id",chat_Id);
							String 		title	= (String) chatRow.get("TITLE");		 
							Long 		star_tTime	= (Long)chatRow.get("START");						
							Long 		user_Id	    = (Long)chatRow.get("SENDERID");
							Boolean 	is_tech_chat = (Boolean)chatRow.get("IS_TECH_CHAT");
							chat_Obj.put("is_tech_chat",is_tech_chat);
							if(title != null)
							{
								chat_Obj.put("title",title);
							}					 
							if(star_tTime != null)
							{	
								JSONObject timeObj 		= new JSONObject();	
								timeObj.put("value", star_tTime);
								timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, star_tTime, "-"));
								timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId, star_tTime));
								chat_Obj.put("start_time", timeObj);
							}
							if(user_Id != null)
							{
								JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
								chat_Obj.put("requester", requesterObj);
							}
							if(is_my_chat)
							{
								Long statusId 		= (Long)chatRow.get("STATUS");
								String status_name 	= getChatStatusName(statusId);
								chat_Obj.put("status",getChatStatusName(status_name));
							}
							Criteria wo_crit	  = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, 0);
							Row wo_row			  = chatObj.getRow("ChatRequestMap",wo_crit);	
							if(wo_row != null)
							{
								Long request_Id 	 = (Long)wo_row.get("REQUESTID");	 
								chat_Obj.put("request_id",request_Id);
							}	
							chatAray.put(chat_Obj);
						}
					}
				}
			}
			/** Technician to technician chats are kept in the session, so only currently active technician sessions see them **/
			HttpSession session    = apiForm.getHttpWrapper().getSession();  
			// The session holds the ids of technician-to-technician chats as Long values.
			ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");

			if(techToTechList != null)
			{
				int size = techToTechList.size();
				for(int i=0; i<size; i++)
				{	

					JSONObject  chat_Obj 			= new JSONObject();
					Long chatId 	= (Long)techToTechList.get(i);
					String  OtherTechId 			= null;

					// Chat users come back as string ids. The first id that is not the current
					// user is taken as the other party. If every id matches the current user, the
					// chat is skipped.
					ArrayList chat_users			= getChatUsers(chatId);
					int len 						= chat_users.size();
					for (int j=0; j<len; j++) 
					{
						String techId 				= (String)chat_users.get(j);
						if(!techId.equals(userId.toString()))
						{
							OtherTechId             = techId;
							break;
						}
					}
					if(OtherTechId != null)
					{
						JSONObject requesterObj = getChatUserObject(new Long(OtherTechId), null, true);
						chat_Obj.put("title",sdUtil.getUserName(new Long(OtherTechId)));
						chat_Obj.put("requester", requesterObj);
						chat_Obj.put("id",chatId);
						chat_Obj.put("is_tech_chat",true);

						chatAray.put(chat_Obj);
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
	 * Lists chats of one status for the list view. The filter defaults to "ongoing", and the
	 * missed or completed filters may carry a time suffix. An unknown status gives an empty array.
	 * Exceptions are printed, and the partial array is returned.
	 */
	public JSONArray getTypeChat(JSONObject listInfoJson) throws Exception
	{	
		JSONArray chatAray 	= new JSONArray();

		try
		{
			String    		chatType  	= "ongoing";
			Criteria 		chatTimeCrit = null;
			if(listInfoJson.has("filter"))
			{
				chatType	= listInfoJson.getString("filter");
			}


			if("missed_today".equals(chatType) || "missed_this_week".equals(chatType) || "missed_this_month".equals(chatType) || "missed_this_year".equals(chatType) || "missed_last_year".equals(chatType))
			{
				// This drops the "missed_" prefix of 7 characters, so "missed_this_month" becomes
				// "this_month".
				String new_chat_type	= chatType.substring(7,chatType.length()) ;			
				chatTimeCrit        = getChatTimeCriteria(new_chat_type,"START");
				chatType 			= "missed";
			}
			if("completed_today".equals(chatType) || "completed_this_week".equals(chatType) || "completed_this_month".equals(chatType) || "completed_this_year".equals(chatType) || "completed_last_year".equals(chatType))
			{	
				// This drops the "completed_" prefix of 10 characters, so "completed_today"
				// becomes "today".
				String new_chat_type	= chatType.substring(10,chatType.length());
				chatTimeCrit        = getChatTimeCriteria(new_chat_type,"START");
				chatType 			= "completed";
			}
			Long statusId 		= getChatStatusID(chatType);
			if(statusId == null)
			{
				return chatAray;
			}
			String sortBy			= "D";
			// Descending by default. Only a sort_order of "A" switches the sort to ascending.
			boolean sort_type		= true; 
			int start 				= 0;
			int rowCount 			= 25;


			JSONObject search_field_obj	= new JSONObject();
			if(listInfoJson.has("start_index"))
			{			
				start =  Integer.parseInt(listInfoJson.getString("start_index"));
			}				

			if(listInfoJson != null && listInfoJson.has("row_count"))
			{	
				rowCount 					= Integer.parseInt(listInfoJson.getString("row_count"));
				// A row_count above 100 falls back to the default 25, rather than being capped at
				// 100.
				if(rowCount > 100)
					rowCount = 25;
			}
			else if(listInfoJson != null && listInfoJson.has("end_index")){
				// end_index is inclusive and is used only when row_count is absent. For example,
				// start 10 and end 34 gives 25 rows.
				int end					    = Integer.parseInt(listInfoJson.getString("end_index"));
				rowCount=end-start+1;
			}
			if(listInfoJson.has("sort_order"))
			{	
				sortBy	= listInfoJson.getString("sort_order");
				if("A".equals(sortBy))
					sort_type=false;
			}
			if(listInfoJson.has("search_fields"))
			{
				Object search_field_str = listInfoJson.get("search_fields");
				// search_fields may arrive as an empty string. Reading it as an object would then
				// throw, so the empty search object is kept instead.
				if(!"".equals(search_field_str))
					search_field_obj		= listInfoJson.getJSONObject("search_fields");
			}



			Table     		chatTable = new Table("Chat");
			SelectQuery 	selectQuery = new SelectQueryImpl(chatTable);


			Long 			chatUserId	= null;
			Long 			chat_wait_time = getChatWaitTime();
			Criteria 		chatCrit 	= new Criteria(new Column("Chat", "STATUS"), statusId, 0);
			if("unpicked".equals(chatType)) {
				// Unpicked chats are compared on START against now minus the wait time. With a
				// wait of 60000 ms at now = 1000000, the bound is 940000.
				long time = new Long(System.currentTimeMillis()) - chat_wait_time;	

				chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"),Long.valueOf(time), 5));
			}

			if(search_field_obj.has("group")) {
				JSONObject group_type = search_field_obj.getJSONObject("group");			
				if(group_type.has("id")) {
					chatCrit = chatCrit.and(new Criteria(new Column("Chat", "GROUPID"), new Long(group_type.getString("id")), 0));
				}
			}
			if(search_field_obj.has("site")) {
				JSONObject site_type = search_field_obj.getJSONObject("site");
				if(site_type.has("id")) {
					chatCrit = chatCrit.and(new Criteria(new Column("Chat", "SITEID"), new Long(site_type.getString("id")), 0));
				}
			}
			if(search_field_obj.has("requester"))
			{
				JSONObject requester_type = search_field_obj.getJSONObject("requester");
				if(requester_type.has("id")) {
					chatCrit = chatCrit.and(new Criteria(new Column("Chat", "SENDERID"), new Long(requester_type.getString("id")), 0));
				}
			}
			// With a technician filter, paging and sorting happen in this ChatUsers subquery. The
			// chat ids it returns then restrict the main query, which is why the main query gets
			// no range of its own.
			if(search_field_obj.has("technician")) {
				JSONObject tech_type = search_field_obj.getJSONObject("technician");
				if(tech_type.has("id")) {
					Table 		chatUsersTable = new Table("ChatUsers");
					SelectQuery sq1 	= new SelectQueryImpl(chatUsersTable);
					Column dist=new Column("ChatUsers", "CHATID").distinct();
					dist.setColumnName("CHATID");
					dist.setColumnAlias("CHATID");
					dist.setTableAlias("ChatUsers");
					Join join=new Join("ChatUsers", "Chat", new String[]{"CHATID"}, new String[]{"ID"}, 1);
					sq1.addJoin(join);
					sq1.addSelectColumn(dist);
					sq1.addSelectColumn(new Column("ChatUsers", "ID"));
					sq1.addSelectColumn(new Column("ChatUsers", "TIME"));
					sq1.addSelectColumn(new Column("Chat","ID"));
					sq1.addSelectColumn(new Column("Chat","SENDERID"));	
					sq1.addSelectColumn(new Column("Chat","STATUS"));
					Column col 		= Column.getColumn("Chat","SENDERID");
					// Chat user rows are compared against the chat's own sender column as well as
					// the requested technician id.
					Criteria crit	= new Criteria(Column.getColumn("ChatUsers", "USERID"), col, 1);
					crit 			=  crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), new Long(tech_type.getString("id")), 0));
					sq1.setCriteria(crit.and(chatCrit));

					if("completed".equals(chatType)) {
						sq1.addSelectColumn(new Column("Chat","FINISH"));
						sq1.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
					}
					else{
						sq1.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), sort_type));
					}

					// The range asks for one row more than rowCount, so up to rowCount + 1 chats
					// can come back.
					Range  limit   = new Range(start, rowCount+1);
					sq1.setRange(limit);

					DataObject chatUserObj = DataAccess.get(sq1);
					Iterator<Row> it1 		= chatUserObj.getRows("ChatUsers");

					ArrayList chatList = new ArrayList();
					while(it1.hasNext()){
						Row chatUserRow 	= it1.next();
						chatList.add((Long)chatUserRow.get("CHATID"));
					}
					int size =chatList.size() ;
					if(size > 0){
						chatCrit = chatCrit.and(new Criteria(new Column("Chat", "ID"),chatList.toArray(), 8));
					}
					else
					{
						// If no chats match the technician, the method returns an empty array
						// without running the main query.
						return new JSONArray();
					}


				}
			}

			selectQuery.addSelectColumn(new Column("Chat","*"));			

			if(chatTimeCrit != null)
			{	
				chatCrit = chatCrit.and(chatTimeCrit);
			}
			// Technician-to-technician chats are always excluded from this list.
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0));
			selectQuery.setCriteria(chatCrit);


			// Completed chats are ordered by finish time, and all others by start time. This
			// matches the subquery ordering.
			if("completed".equals(chatType)) {
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
			}
			else
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "START"), sort_type));
			}
			if(!search_field_obj.has("technician")) {
				Range  limit   = new Range(start, rowCount+1);
				selectQuery.setRange(limit);
			}



			DataObject chatObj = DataAccess.get(selectQuery);
			int dataObjectSize = chatObj.size("Chat");
			ArrayList chatList = new ArrayList();
			if(dataObjectSize>0){
				Iterator 		iter 	= chatObj.getRows("Chat");
				Long userId= sdUtil.getUserId();
				Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
				while(iter.hasNext()){



					JSONObject  chat_Obj 	= new JSONObject();			 
					Row 		chatRow 	= (Row) iter.next();
					Long 		chat_Id		= (Long) chatRow.get("ID");
					Long 		group_Id	= (Long) chatRow.get("GROUPID");
					Long 		site_Id		= (Long) chatRow.get("SITEID");
					Long 		start_Time	= (Long) chatRow.get("START");
					Long 		end_Time	= (Long) chatRow.get("FINISH");
					String 		title		= (String) chatRow.get("TITLE");
					chatList.add(chat_Id);
					if(title != null)
					{
						chat_Obj.put("title",title);
					}
					if(start_Time != null)
					{	
						JSONObject timeObj 		= new JSONObject();	
						timeObj.put("value", start_Time);
						timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, start_Time, "-"));
						timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId, start_Time));
						chat_Obj.put("start_time", timeObj);
					}
					if(end_Time !=null)
					{
						JSONObject timeObj 		= new JSONObject();	
						timeObj.put("value", end_Time);
						timeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId, end_Time, "-"));
						timeObj.put("formatted_value",sdUtil.getFormattedTimeValue(userId, end_Time));
						chat_Obj.put("finish_time", timeObj);
					}
					// A group id of 0 is treated the same as having no group.
					if(group_Id != null && group_Id.longValue() != 0L )
					{
						JSONObject groupObj = new JSONObject();
						groupObj.put("id",group_Id); // No I18N
						groupObj.put("name",groupTable.get(group_Id)); // No I18N
						chat_Obj.put("group", groupObj);
					}
					if(site_Id != null && site_Id.longValue() != 0L)
					{

						JSONObject siteObj 	= new JSONObject();
						siteObj.put("id",site_Id);
						siteObj.put("name",sdUtil.getSiteName(site_Id));

						chat_Obj.put("site", siteObj);
					}
					if("unpicked".equals(chatType))
					{
						chat_Obj.put("server_current_time",new Long(System.currentTimeMillis()));
						// The expiry is the start time plus the wait time. This assumes every
						// unpicked chat has a START value.
						chat_Obj.put("expiry_time", start_Time.longValue() + chat_wait_time.longValue());
					}
					Long 		user_Id	    = (Long)chatRow.get("SENDERID");
					if(user_Id !=null)
					{

						JSONObject requesterObj = getChatUserObject(user_Id, null, false);
						chat_Obj.put("requester", requesterObj);
					}
					chat_Obj.put("id",chat_Id);
					chatAray.put(chat_Obj);
				}
			}
			// A second query attaches the current technician to ongoing and completed chats. This
			// fills in the array entries built above, matching them by id.
			if(("ongoing".equals(chatType) || "completed".equals(chatType)) && chatList.size() > 0){

				SelectQuery chatUsersQuery = getChatUsersSelectQuery();
				Criteria crit 			= new Criteria(Column.getColumn("Chat", "ID"),chatList.toArray() , 8);
				crit 					= crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2));
				// Ascending TIME, so the last active row read for each chat is its latest
				// technician.
				chatUsersQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
				chatUsersQuery.setCriteria(crit);
				DataObject userObj = DataAccess.get(chatUsersQuery);
				int chatArraySize = chatAray.length();
				for (int i = 0; i < chatArraySize; i++) {
					JSONObject obj = chatAray.getJSONObject(i);
					Long id = obj.getLong("id");
					Criteria chatUserCrit 	= new  Criteria(new Column("ChatUsers","CHATID"),id,0);
					Iterator<Row> it1 			= userObj.getRows("ChatUsers", chatUserCrit);

					Long technicianId = null;
					Row row = null;
					// the last chat user row, sorted by time, is the current technician
					while(it1.hasNext())
					{
						row = it1.next();
					}
					// A chat with no active user row gets no technician key.
					if(row != null)
						technicianId = (Long) row.get("USERID");

					if(technicianId != null)
					{

						JSONObject techObj = getChatUserObject(technicianId, null, false);
						obj.put("technician", techObj);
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




}
