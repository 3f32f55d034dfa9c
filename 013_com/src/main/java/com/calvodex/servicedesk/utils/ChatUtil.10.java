package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.ModeUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

	/**
	 * Both helpers start null and must be assigned before any method that uses them is called.
	 */
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

	// <chat_id, hashmap of chat details (status, chat_entity, chat_entityid, users)>

	private Map<Long, HashMap> activeChats;

	//to fetch all the active chats from chat server

	public JSONArray getUserMemoryChats(Long userId) throws Exception {

		// Any exception, such as a message body that is not a JSON object, ends the loop. The
		// entries built so far are still returned.
		JSONArray chatAray = new JSONArray();
		try {
			List<Message> chatMessageList = notifUtil.getUserChatMemoryMessages(userId.toString());
			
			for (Message chat_mesg : chatMessageList)
			{	

				JSONObject chatObj = new JSONObject();
				String chat_type = chat_mesg.getType();
				
				chatObj.put("id", chat_mesg.getId());
				chatObj.put("expiry_time", chat_mesg.getExpiry());
				chatObj.put("chat_type", chat_type);
				chatObj.put("from", chat_mesg.getFrom());

				Long server_current_time = new Long(System.currentTimeMillis());
				chatObj.put("server_current_time", server_current_time);

				String message = chat_mesg.getMessage();
				JSONObject obj = new JSONObject(message);
				chatObj.put("message", obj);
				
				Long start_time = chat_mesg.getCreationTime();
				JSONObject timeObj = getTimeObject(start_time, userId);
				chatObj.put("start_time", timeObj);

				chatAray.put(chatObj);
			}

		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return chatAray;
		
	}

	/**
	 * Builds the request bean for a chat without saving it. The subject reads "Chat #42 from "
	 * plus the requester name, and the name stays empty when the chat has no requester.
	 */
	protected WorkOrder getPropertiesForCreateRequest(Long chatId,	Long userId) throws Exception {

		JSONArray messages = new JSONArray();
		String chatStatus = getChatStatus(chatId);
		boolean is_closed_chat = false;
		Long created_time = null;
		
		// Closed chats are read from stored history, where a message time is nested as time.value.
		// Ongoing chats come from the transcript, where time is a flat long. Either list must hold
		// at least one message, or getJSONObject(0) throws.
		if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) {
			JSONObject chatObj = this.getChatInformation(0, 0, chatId.toString(), "A", null, null);
			messages = chatObj.getJSONArray("messages");
			is_closed_chat = true;
			created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
		} else {
			messages = this.getMesgTransJSON(chatId);
			created_time = messages.getJSONObject(0).getLong("time");
		}
		
		String chat_requesterId = getChatRequesterID(chatId);
		
		String woDesc = getWODescriptionContent(messages,is_closed_chat,userId);
		
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));

		String userName = "";
        if(chat_requesterId != null) {
            woBean.setRequesterID(Long.parseLong(chat_requesterId));
            userName = sdUtil.getUserName(new Long(chat_requesterId));
        }
		
		woBean.setSubject("Chat #" + chatId + " from " + userName);
		woBean.setDescription(woDesc);
		Hashtable ht = WorkOrderUtil.getInstance().modeDefinition();
		Set keys = ht.keySet();
		keys.iterator();
		Long modeId = ModeUtil.getInstance().getModeId("Chat", null);
		
		if(modeId != null) {
			woBean.setModeID(modeId);
		}
		
		// Chat type 1 marks a dropped chat. Every other status, ongoing or completed, gives 2.
		int chat_status = 2;
		if("Dropped".equals(chatStatus)) {
			chat_status = 1;
		}
		woBean.setChatType(chat_status);

		// With auto assign on, the caller becomes the technician.
		if(this.isAutoTechAssign()) {
			woBean.setTechnicianID(userId);
		}
		
		// The request's created time is the first chat message's time, not the time the request is
		// saved.
		if(created_time != null) {
			woBean.setCreatedTime(created_time);
		}
		
		return woBean;
	}
	
	private Long createNewChatRequest(Long chatId, Long userId) throws Exception{
		
		WorkOrder woBean = getPropertiesForCreateRequest(chatId, userId);

		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request", null,EntityOperation.ADD, woBean, null, true, null);
		
		Long workorderId = null;
		
		// Only a 201 status counts as created. Any other status returns null before attachments
		// are copied or a ChatRequestMap row is written.
		if(apiRequest.result.getFinalHttpStatusCode(EntityOperation.ADD) != 201) {
			return workorderId;
		}

		JSONObject requestObj = apiRequest.result.getResultJSON(EntityOperation.ADD).getJSONObject("request");
		if(requestObj != null) {
			
			// Attachments and the chat-to-request map are written only after the request exists,
			// since both need its id.
			workorderId = requestObj.getLong("id");
			
			//attachments
			addChatAttachmentsToRequest(chatId, workorderId, userId, "Request");	
			
			// Chat Request Map
			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
			Row map = new Row("ChatRequestMap");
			map.set("CHATID",chatId);
			map.set("REQUESTID",workorderId);
			
			chatObj.addRow(map);
			DataAccessUtil.getInstance().add(chatObj);
			
		}
		return workorderId;
	} 
	
	
	/**
	 * Copies the chat's attachments to the record origID of the given module. "Request",
	 * "RequestNotification" and "Notifications" also get their HASATTACHMENT flag set.
	 */
	public void addChatAttachmentsToRequest(Long chatId, Long origID,Long userId,String module) throws Exception {
		 
		Hashtable attDetails = AttachmentUtil.getInstance().getAttachments("Chat", chatId);
		Enumeration attIds = attDetails.keys();
		String attachments = "";
		String attSize = "";
		ArrayList attachList = new ArrayList();
		Map<String,Long>authenticationIDs=new HashMap();
		long createdTime = System.currentTimeMillis();
		
		// Each attachment list holds the name at index 0, the size (Long) at 1 and the
		// authentication id at 4. Names and sizes are joined with a leading comma, so a.txt (10)
		// and b.png (20) give ",a.txt,b.png" and ",10,20". If a name repeats, the later id
		// replaces the earlier one in authenticationIDs.
		for (int j = 0; j < attDetails.size(); j++) {
			Long attID = (Long) attIds.nextElement();
			ArrayList list = (ArrayList) attDetails.get(attID);
			attachList.add(list);
			String attachName = (String) list.get(0);
			attachments = attachments + "," + attachName;
			logger.log(Level.FINE, " attachments >> {0} attachName {1}", new Object[]{attachments,attachName});
			Long attachSize = (Long) list.get(1);
			attSize = attSize + "," + attachSize.toString();
			
			authenticationIDs.put(attachName,(Long)list.get(4));
			
		}
		
		DataObject attachmentDO = null;
		
		try {
			
			// The flag is set only around addAttachments and is removed in the finally block as
			// well, so it cannot stay on this thread when addAttachments throws.
			MDHThreadLocal.setAdditionalInfo("from_req_chat",true);		// No I18N
			
			attachmentDO = AttachmentUtil.getInstance().addAttachments(attachments, attSize, module , userId, origID, new Long(createdTime).longValue(), null, authenticationIDs);
			
			MDHThreadLocal.removeAdditionalInfo("from_req_chat");		// No I18N
			
	    }catch(Exception e) {
	    	e.printStackTrace();
	    }
		
		finally {
			MDHThreadLocal.removeAdditionalInfo("from_req_chat");		// No I18N
		}

		// The copy and the flag update run only when the chat had attachments. A failure here is
		// logged at FINE only and does not stop the method.
		if (attachList.size() > 0) {
			try {
				
				AttachmentUtil.getInstance().copyAttachments(attachList, createdTime, module, origID);
				
				if ("Request".equals(module)) {
					UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
					updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), origID,QueryConstants.EQUAL));
					updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
					DataAccessUtil.getInstance().update(updtQueryImpl);
				}
				else if ("RequestNotification".equals(module)) {
					UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("RequestNotification");
					updtQueryImpl.setCriteria(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), origID,QueryConstants.EQUAL));
					updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
					DataAccessUtil.getInstance().update(updtQueryImpl);
				}
				else if ("Notifications".equals(module)) {
					UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notification");
					updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), origID,QueryConstants.EQUAL));
					updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
					DataAccessUtil.getInstance().update(updtQueryImpl);
				}
			} catch (Exception e) {
				logger.log(Level.FINE, "Exception while copying files" + e);
			}

		}

		AttachmentUtil.getInstance().updateAttachmentContentType(attachmentDO);
	}
	
	
	//to fetch all the chats held in memory
	
	public JSONArray getCacheChats() throws Exception {
		
		JSONArray chatArray = new JSONArray();
		
		Object[] memoryChats = getMemoryChats();
		
		// Every id from getMemoryChats is expected to be a key in activeChats, with a "users" list
		// of user ids held as strings.
		for (Object c : memoryChats) {
			
			Long chatId = (Long) c;
			
			HashMap chatMap = activeChats.get(chatId);
			String chatStatus = (String) chatMap.get("status");
      
			String chat_entity = (String) chatMap.get("chat_entity");
			// Stays null when the chat has no entity id, and is put into the JSON as such.
			Long chat_entityid = null;
			if(chatMap.containsKey("chat_entityid")) {
				chat_entityid = (Long) chatMap.get("chat_entityid");
			}
			
			boolean is_tech_chat = this.isChatForTechnicians(chatId);
			
			JSONObject chatObj = new JSONObject();
			JSONObject userObj = new JSONObject();
			
			chatObj.put("chaId", chatId);
			chatObj.put("status", chatStatus);
			chatObj.put("is_tech_chat", is_tech_chat);
			chatObj.put("chat_entity", chat_entity);
			chatObj.put("chat_entityid", chat_entityid);
			
			ArrayList activeUsers = (ArrayList) chatMap.get("users");
			
			int size = activeUsers.size();

			for (int i = 0; i < size; i++) {
				
				String userId = (String) activeUsers.get(i);
				userObj.put(userId, sdUtil.getUserName(new Long(userId)));
			}
			
			chatObj.put("users", userObj);

			chatArray.put(chatObj);
		}
		
		return chatArray;
	}
	
	/**
	 * A null service name means the chat does not come from an external application.
	 */
	public JSONObject startRequesterChat(Long userId, JSONObject inputData, String sessionId, SDPAPIForm apiForm) throws  Exception
	{
		return startRequesterChat(userId, inputData, sessionId, apiForm, null);
	}
	
	public JSONObject startRequesterChat(Long userId, JSONObject inputData, String sessionId, SDPAPIForm apiForm,String serviceName) throws Exception
	{
		JSONObject returnObj = new JSONObject();
		String result = "error";
		String operationMesg = null;
		
		Long workorderId = null;
		
		// The request id is optional. Without it, new-request chats must be enabled.
		if(inputData.has("request")) {
			workorderId = inputData.getLong("request");
		}
		
		boolean is_new_req_chat_enabled = getIsNewReqChatEnabled();
		
        if(!is_new_req_chat_enabled && workorderId == null) {
        	returnObj.put("result", result);
    		returnObj.put("operationMesg", "api.new.request.chat.disabled.message");
    		return returnObj;
        }
        
		//check if chat is already there for this request and user
		if(workorderId != null) {
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
	        selectQuery.addSelectColumn(Column.getColumn("Chat", "*"));
	        selectQuery.addJoin(new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN));
	        selectQuery.addJoin(new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN));
	        selectQuery.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
	        selectQuery.addSelectColumn(Column.getColumn("ChatUsers", "*"));
	        Criteria cri = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
	        cri = cri.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"),"active",QueryConstants
		              .EQUAL));
	        cri = cri.and(new Criteria(Column.getColumn("ChatRequestMap", "REQUESTID"), workorderId, QueryConstants.EQUAL));
	        cri = cri.and(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL));
	        selectQuery.setCriteria(cri);	
	        DataObject dObject = ResourcesUtil.getInstance().get(selectQuery);
	        
	        if(dObject.containsTable("Chat")) {
	        	JSONObject output = new JSONObject();
	        	JSONObject chat = new JSONObject();
				chat.put("id", dObject.getFirstValue("Chat", "ID"));
				chat.put("request_id", workorderId);
				output.put("chat", chat);
				
				JSONObject gUserObj = new JSONObject();
				
				returnObj.put("output_obj", output);
				returnObj.put("result", "success");
				returnObj.put("operationMesg", "api.chat.add.success");
	    		return returnObj;
	        }
		}
		
		Long siteId = sdUtil.getRequesterSite(userId);
        
        boolean is_chat_enabled_for_site = isChatEnabledForTheSite(siteId);
        
        if(is_chat_enabled_for_site) {
        	
        	boolean is_user_allowed_in_group = true;
        	Long groupId = null;
        	
        	if(inputData.has("group")) {
        		groupId = inputData.getLong("group");
				is_user_allowed_in_group = isRequesterAllowedInGroup(siteId, groupId);
			}
        	
        	
        	// The support group is mandatory only for chats not tied to a request.
        	if(workorderId == null) {
        		boolean is_supportgroup_mandate = isSupportGroupMandate();
        		
        		if(is_supportgroup_mandate && groupId == null) {
        			returnObj.put("result", result);
        			returnObj.put("operationMesg", "api.chat.support.group.mandate");
        			return returnObj;
        		}
        	}
			
        	// Checks run in order: site, group membership, group enabled, requester chat limit,
        	// then request permission. The first that fails sets the message key and result stays
        	// "error".
        	if(is_user_allowed_in_group) {
	        			// groupId is null here when no group was given.
	        			boolean is_chat_enabled_for_group =  isChatEnabledForTheGroup(groupId);
			        	if(is_chat_enabled_for_group) {
				        	boolean isRequesterAllowedToInitChat = isRequesterAllowedToInitChat(userId, serviceName);
				        	if(isRequesterAllowedToInitChat) {
				        		
				        		boolean is_user_wo_permitted = true;
				        		
				        		if(workorderId != null) {
				        			is_user_wo_permitted = isUserAllowedForWorkOrder(userId, workorderId);
				        		}
				        		
				        		if(is_user_wo_permitted) {
				        			logger.log(Level.INFO,"input data for intiating new chat::::"+inputData);
									JSONObject chat_json = startNewChat(inputData,siteId, userId, sessionId, apiForm,IntegrationUtil.getInstance().getServiceID(serviceName));
						        	
						        	Long chatId_long = chat_json.getLong("id");
						        	String chat_Id = chatId_long.toString();

						        	if(chat_Id != null) {
										
										JSONObject output = new JSONObject();
										output.put("chat", chat_json);

										result = "success";
										returnObj.put("output_obj", output);
										operationMesg = "api.chat.add.success";
									}
				        		}
				        		else {
				        			operationMesg = "api.chat.user.workorder.warning.message";
				        		}
				        		
				        	}
				        	else {
				        		
				        		// For an external service, the warning is also sent to that
				        		// application in the user's language.
				        		if(serviceName != null ){
				        			SDResourceBundle bnd = new SDResourceBundle(userId);
				        			SDPBotUtil.getInstance().sendMessageToExtApplication(userId,bnd.getString("api.chat.maximum.count.warning.message"),null,null);
				        		}
				        		operationMesg = "api.chat.maximum.count.warning.message";		
				        	}
						}
						
				        else {
				        	operationMesg = "api.chat.group.disabled.message";
				        }
        	}
        	else {
        		operationMesg = "api.chat.group.warning.message";
        	}	
        }
        else {
        	operationMesg = "api.chat.site.disabled.message";
        }
        
		returnObj.put("result", result);
		returnObj.put("operationMesg", operationMesg);
		

		return returnObj;
	}
	
	private DataObject addNewRequesterChatByTech(Long userId, Long workOrderId) throws Exception {
		try {
			long currentTime = new Long(System.currentTimeMillis());
			Long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workOrderId);
			DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
			Row chatRow = new Row("Chat");
			
			chatRow.set("START", currentTime);
			chatRow.set("STATUS", getChatStatusID("ongoing"));
			chatRow.set("SENDERID",userId);
			chatRow.set("LAST_MESG_TIME",currentTime);
			chatRow.set("CHAT_ENTITY",getChatEntityNumber("tech_req_chat"));
			
			chatObj.addRow(chatRow);
						
			Row techUserStatus = new Row("ChatUsers");
			techUserStatus.set("USERID", userId);
			techUserStatus.set("STATUS", "active");
			// The ChatUsers and ChatRequestMap rows take the Chat row's ID as it stands before the
			// add. All four rows go in one DataObject and one add call.
			techUserStatus.set("CHATID",chatRow.get("ID"));
			techUserStatus.set("TIME",currentTime);
			chatObj.addRow(techUserStatus);
			
			Row requesterUserStatus = new Row("ChatUsers");
			requesterUserStatus.set("USERID",requesterId);
			requesterUserStatus.set("STATUS", "active");
			requesterUserStatus.set("CHATID",chatRow.get("ID"));
			requesterUserStatus.set("TIME",currentTime);
			chatObj.addRow(requesterUserStatus);

			Row map = new Row("ChatRequestMap");
			map.set("CHATID",chatRow.get("ID"));
			map.set("REQUESTID",workOrderId);
			chatObj.addRow(map);
			
			DataAccessUtil.getInstance().add(chatObj);
			

			//add the chat map for both the technician and the requester

			Long chatid = (Long) chatRow.get("ID");
			Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");

			this.addChatMap(userId, chatid, getChatEntityString(chat_entity),null);

			// The technician gets a new chat map entry, while the requester's entry is updated to
			// "Running".
			this.updateChatMap(chatid, requesterId, "Running",getChatEntityString(chat_entity));
				
			return chatObj;
			
		} catch (Exception e) {
			// Any failure, including one after the rows were added, is logged and the method
			// returns null.
			logger.log(Level.SEVERE,"", e);
		}
		
		return null;
	}
}
