package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ChatUtil {
	private NotificationUtil notifUtil = null;
	private ServiceDeskUtil sdUtil = null;
	private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
	private Map<Long,HashMap> activeChats;
	
	public boolean checkIsUserPermitted(Long chatId,Long userId,String action)throws Exception {
		// For pickup or drop, being listed in the pending new_chat_request message grants access;
		// a pickup by an unlisted user reaches the final return false.
		if("pickup".equals(action) || "drop".equals(action)) {			
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null) {
				ArrayList techList = msg.getTechList();
				if(techList.contains(userId.toString())){
					return true;
				}
			}
			if("drop".equals(action)){
				return isActiveChatUser(chatId,userId);
			}
		}
		if("new_message".equals(action)) {
			boolean isActviveUser = false;
			String chat_entity = getChatEntityType(chatId);
			// In these chat types, only users whose type is Technician may post, even when they
			// are active chat users.
			if("technician_chat".equals(chat_entity) || "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity)) {
				isActviveUser = isActiveChatUser(chatId,userId);
				if(!"Technician".equals(sdUtil.getUserType(userId))) {
					isActviveUser = false;
				}
			}
			else {
				isActviveUser = isActiveChatUser(chatId,userId);
			}
			return isActviveUser;
		}
		// The Technician test uses getUserType() with no userId; a non-Technician active user may
		// transfer only when the chat's entity is the Zia entity. Users who are not active fall
		// through to false.
		if("transfer".equals(action)) {
			String userType = HdServiceDeskUtil.getInstance().getUserType();
			if(isActiveChatUser(chatId, userId)) {
				if("Technician".equals(userType)) {
					return true;
				}
				Criteria cri = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
				cri = cri.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), 0));
				DataObject dobj = ResourcesUtil.getInstance().get("Chat", cri);
				if(!dobj.isEmpty()) {
					return true;
				}
				return false;
			}
		}
		if("update_title".equals(action)) {
			String userType = HdServiceDeskUtil.getInstance().getUserType();
			if("Technician".equals(userType) && isActiveChatUser(chatId,userId)) {
				return true;
			}
		}
		if("close".equals(action)){
			return isActiveChatUser(chatId,userId);
		}
		// An SD admin may create a request without being a user of the chat.
		if("create_request".equals(action)){
			if(HdServiceDeskUtil.getInstance().isSDAdmin()) {
				return true;
			}
			if(isActiveChatUser(chatId,userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && (sdUtil.isUserContainsRole("CreateRequests", userId))) {
				return true;
			}
			return false;
		}
		if("close_create_request".equals(action)){
			if(isActiveChatUser(chatId,userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests", userId)) {
				return true;
			}
			else {
				return false;
			}
		}
		// Any action not listed above is refused.
		return false;
	}
	
	/**
	 * Any failure, including a missing row, is printed and reported as false.
	 */
	private boolean setChatTitle(Long chatId, String title)throws Exception{
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));			
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));		
			sql.addSelectColumn(Column.getColumn("Chat","TITLE"));
			Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			Row chatRow = chatObj.getFirstRow("Chat");
			chatRow.set("TITLE", title);
			chatObj.updateRow(chatRow);
			DataAccessUtil.getInstance().update(chatObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	private void addChatMap(Long userId,Long chatId,String chat_entity,String serviceName){
		HashMap chatMap = new HashMap();
		chatMap.put("status", "New");
		ArrayList chatUsers =new ArrayList();
		chatUsers.add(userId.toString());
		chatMap.put("users", chatUsers);
		chatMap.put("chat_entity", chat_entity);
		chatMap.put("serviceName", serviceName);
		activeChats.put(chatId, chatMap);
	}
	
	/**
	 * A Zia chat starts as Running with both the user and the Zia user present, while addChatMap
	 * starts New with only the initiating user.
	 */
	private void addZiaChatMap(Long userId, Long chatId, String chat_entity, String serviceName, Long ziaUser) {
		HashMap chatMap = new HashMap();
		chatMap.put("status", "Running");
		ArrayList chatUsers =new ArrayList();
		chatUsers.add(userId.toString());
		chatUsers.add(ziaUser.toString());
		chatMap.put("users", chatUsers);
		chatMap.put("chat_entity", chat_entity);
		chatMap.put("serviceName", serviceName);
		activeChats.put(chatId, chatMap);
	}
	
	/**
	 * A null argument leaves that field unchanged, and a user is added only once. The chatId must
	 * already be in activeChats, or this throws NullPointerException.
	 */
	private void updateChatMap(Long chatId,Long userId,String status,String chat_entity){
		HashMap activeChatMap = activeChats.get(chatId);
		if(userId != null ) {		
			ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
			if(!activeChatUsers.contains(userId.toString())) {
				activeChatUsers.add(userId.toString());
			}
		}
		if(status != null ) {
			activeChatMap.put("status", status);
		}
		if(chat_entity != null ) {
			activeChatMap.put("chat_entity", chat_entity);
		}
	}
	
	/**
	 * The stored status becomes missed while the in-memory status becomes Dropped. Errors,
	 * including unboxing a null fromRequester, are printed and swallowed, so callers never see the
	 * declared exception.
	 */
	public void dropNewChat(Long chatId,Long userId,Boolean fromRequester) throws Exception {
		logger.log(Level.INFO, "user::::"+userId+" dropping the chat and id:::: "+ chatId);
		try{
			updateChatStatus(chatId, "missed");
			updateChatMap(chatId, null, "Dropped", null);
			moveChatDetails(chatId,userId);
			if(fromRequester) {
				intimateCloseChat(chatId,userId);
			}
			else {
				intimateDropChat(chatId);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Here moveChatDetails runs before the in-memory status changes to Completed; errors are
	 * printed and swallowed.
	 */
	public void closeChat(Long chatId,Long userId, SDPAPIForm apiForm) throws Exception {
		logger.log(Level.INFO, "user::::"+userId+" closing the chat and id:::: "+ chatId);
		try{
			updateChatStatus(chatId, "completed");
			moveChatDetails(chatId,userId);
			updateChatMap(chatId,null,"Completed",null);	
			intimateCloseChat(chatId, userId);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void transferChat(Long chatId,Long fromUserId,Long toUserId)throws Exception {
		logger.log(Level.INFO, "user::::"+fromUserId+" transferring chat with id:::: "+ chatId + " to::::"+toUserId);
		try{
			addChatUsers(chatId, fromUserId, "transfer_inactive", toUserId, "transfer_idle");
			intimateTransferChat(fromUserId,chatId,toUserId);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The previous technician is removed and marked inactive before the new one is added as
	 * active. A null technician ID makes new Long fail, and that failure is swallowed by the
	 * catch.
	 */
	private void acceptTransferChat(Long chatId,Long newTechId, SDPAPIForm apiForm) throws Exception{
		logger.log(Level.INFO, "user::::"+newTechId+" accepting transfer chat with id:::: "+ chatId);
		try{
			String techId = getChatTechnicianID(chatId);
			removeChatUser(techId, chatId);
			makeUserInactive(new Long(techId),chatId);
			addChatUser(newTechId, chatId, "active");
			updateChatMap(chatId,newTechId,null,null);
			intimateAcceptTransfer(techId,chatId,newTechId,apiForm);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The rejecting user is recorded as transfer_rejected and the original technician is restored
	 * to active.
	 */
	private void rejectTransferChat(Long chatId,Long userId,SDPAPIForm apiForm) throws Exception{
		logger.log(Level.INFO, "user::::"+userId+" rejecting transfer chat with id:::: "+ chatId);
		try{
			String techId = getChatTechnicianID(chatId);
			makeUserInactive(new Long(techId),chatId);   
			addChatUsers(chatId, userId, "transfer_rejected", new Long(techId), "active");
			intimateRejectTransfer(techId,chatId,userId,apiForm);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Called when the target user gives no answer; the original technician is restored to active,
	 * as on a rejection.
	 */
	public void dropTransferChat(Long chatId,Long userId) throws Exception  {
		logger.log(Level.INFO, "There is no response from the user::::"+userId+" for the transfer chat :::: "+ chatId);
		try{
			String techId = getChatTechnicianID(chatId);
			makeUserInactive(new Long(techId),chatId);
			addChatUsers(chatId, userId,"transfer_dropped",new Long(techId),"active");
			intimateDropTransfer(techId,chatId,userId);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * A requester needs the global flag, requester chat, their user group and their site. A
	 * technician needs the global flag plus either technician chat or requester chat for that
	 * technician. Any other user type gets the global flag alone.
	 */
	public boolean isChatEnabled(Long userId,String userType) throws Exception {	
		boolean isChatEnabled = !MDHThreadLocal.isESMDirectory() && getIsSDPChatEnabled();
		if("Requester".equals(userType) && isChatEnabled){
			boolean isRequesterChatEnabled = isRequesterChatEnabled();
			if(isRequesterChatEnabled){
				isChatEnabled = isChatEnabledForUserGroup(userId);
				if(isChatEnabled){
				    Long siteId = sdUtil.getRequesterSite(userId);
				    isChatEnabled = isChatEnabledForTheSite(siteId);
				}
				else {
				    isChatEnabled = false;
				}
			}
			else {
				isChatEnabled = false;
			}
		}
		else if("Technician".equals(userType) && isChatEnabled){
			boolean isTechChatEnabled = isTechnicianChatEnabled();
			if(isTechChatEnabled) {
				return true;
			}
			boolean isRequesterChatEnabled  = isRequesterChatEnabled();
			if(!isRequesterChatEnabled) {
				return false;
			}
			isChatEnabled = isRequeterChatEnabledForTech(userId);
		}
		return isChatEnabled;
	}	
	
	/**
	 * With EXCLUDE, listed sites are off; with INCLUDE, all sites are on when sites are disabled,
	 * otherwise only listed ones. Any other criteria value yields false.
	 */
	public boolean isChatEnabledForTheSite(Long siteId)throws Exception{
		boolean isEnabled = false;
		String crit = getChatCriteria();
		ArrayList excludeOrIncludeSitesList = getExcludeOrIncludeSitesList();
		if("EXCLUDE".equals(crit) && !excludeOrIncludeSitesList.contains(siteId)) {
			isEnabled = true;
		}else if("INCLUDE".equals(crit)){
			boolean is_site_enabled = sdUtil.isSiteEnabled();
			if(!is_site_enabled) {
				isEnabled = true;
			}else {
				if(excludeOrIncludeSitesList.contains(siteId)) {
					isEnabled = true;
				}
			}
		}
		return isEnabled;
	}
	
	/**
	 * A null group is always enabled; otherwise this follows the same EXCLUDE/INCLUDE rule as
	 * sites.
	 */
	public boolean isChatEnabledForTheGroup(Long groupId)throws Exception{
		boolean isEnabled = false;
		if(groupId != null) {
			String crit = getChatCriteria();
			ArrayList excludeOrIncludeGroupList = getExcludeOrIncludeGroupsList();
			if("EXCLUDE".equals(crit) && !excludeOrIncludeGroupList.contains(groupId)) {
				isEnabled = true;
			}else if("INCLUDE".equals(crit) && excludeOrIncludeGroupList.contains(groupId)) {
				isEnabled = true;
			}
		}
		else {
			isEnabled = true;
		}
		return isEnabled;
	}
	
	public boolean isChatEnabledForTheUser(Long userId)throws Exception{
		ArrayList exclude_include_techlist =getExcludeOrIncludeTechsList();
		boolean isEnabled = false;
		String crit = getChatCriteria();
		if("EXCLUDE".equals(crit) && !exclude_include_techlist.contains(userId)) {
			isEnabled = true;
		}else if("INCLUDE".equals(crit) && exclude_include_techlist.contains(userId)) {
			isEnabled = true;
		}
		return isEnabled;
	}
	
	/**
	 * A null or -1 siteId means no site, and its groups are looked up with null.
	 */
	public boolean isRequesterAllowedInGroup(Long siteId,Long groupId)throws Exception{ 
		TreeMap siteGroupsMap = new TreeMap();
		if(siteId !=null && siteId != -1){
			Set refSites = sdUtil.getPureReferedSites(4).keySet();
			if(refSites.contains(siteId)){	
				// a referring site uses the groups of the site it refers to
				JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
				if(siteReferObj.has(siteId.toString())){
					siteId = new Long(siteReferObj.getString(siteId.toString()));
				}
				else{
					// A referring site with no entry in the refer model falls back to the no-site
					// groups.
					siteId = null;
				}	 
			}	
			siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);     			
		}
		else{
			siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
		}
		Set set = siteGroupsMap.keySet();
		boolean returnVal = false;    
		Iterator it = set.iterator();
		while(it.hasNext()) {
		    Long key = (Long)it.next();                          
		    // Comparing by string matches Long IDs by value; a null groupId throws here.
		    if(key.toString().equals(groupId.toString())){
			returnVal = true;
			break;
		    }
		    		    
		}    
		return returnVal;
	}
	
	/**
	 * The value is parsed with Boolean, so only "true", in any letter case, enables chat; a
	 * missing key means disabled.
	 */
	public boolean getIsSDPChatEnabled()throws Exception {
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("is_enabled")) {
			String value = chatObj.getString("is_enabled");
			return new Boolean(value).booleanValue();
		}
		return false;
	}
	
	public boolean getIsAutoReqCreateEnabled()throws Exception {
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("auto_req_creation")) {
			String value = chatObj.getString("auto_req_creation");
			return new Boolean(value).booleanValue();
		}
		return false;		
	}
	
	/**
	 * Unlike the other flags, a missing key leaves new-request chat enabled.
	 */
	public boolean getIsNewReqChatEnabled()throws Exception {
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("allow_new_req_chat")) {
			return new Boolean(chatObj.getString("allow_new_req_chat")).booleanValue();
		}
		return true;
	}
	
	/**
	 * Returns null when no wait time is set; 30 becomes 30000.
	 */
	private Long getChatWaitTime()throws Exception{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("wait_time")) {
			// configured in seconds, returned in milliseconds
			return 1000*chatObj.getLong("wait_time");
		}
		return null;
	}

    	public String getChatWelcomeMessage() throws Exception{
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("welcome_message")) {
			return chatObj.getString("welcome_message");
		}
		return "";
    	}
	
	private String getDropChatMessage()throws Exception {
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("missed_message")) {
			return chatObj.getString("missed_message");
		}
		return "";
	}

	private String getTransferChatMessage()throws Exception {
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("transfer_message")) {
			return chatObj.getString("transfer_message");
		}
		return "";
	}
	
	public boolean getIsExtChatEnabled()throws Exception {
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
		if(chatObj.has("is_ext_chat_enabled")) {
			String value = chatObj.getString("is_ext_chat_enabled");
			return new Boolean(value).booleanValue();
		}
		return false;
	}
	
	/**
	 * Each requester may hold at most one live chat per service.
	 */
	private int getAllowedMaxChatsForRequester() {
		return 1;
	}
	
	/**
	 * Returns a snapshot of the keys, so the loop below does not iterate the live map.
	 */
	private Object[] getMemoryChats() {
		return activeChats.keySet().toArray();
	}
	
	
	private boolean isRequesterAllowedToInitChat(Long userId,String serviceName)throws Exception {
		try {
			int max_count = getAllowedMaxChatsForRequester();
			int count = 0;
			Object[] memoryChats = getMemoryChats();
			for(Object c: memoryChats) {
				Long chatId = (Long)c; 
				if(isChatForTechnicians(chatId)){
					continue;
				}
				String chatStatus = getChatStatus(chatId);
				String chatServiceName = null;
				HashMap serviceChatMap = getServiceChatMap(chatId);
				if(serviceChatMap != null) {
					chatServiceName = (String)serviceChatMap.get("serviceName");
				}
				// With the limit of 1, the first live chat this requester has on the same service
				// ends the scan with false; chats for technicians are skipped above.
				if(("Running".equals(chatStatus) || "New".equals(chatStatus)) && serviceName != null  && serviceName.equals(chatServiceName)) {
					String chat_requesterId = getChatRequesterID(chatId);
					if(chat_requesterId != null && chat_requesterId.equals(userId.toString())) {
						count = count+1;
					}
					if(max_count == count) {
						return false;
					}
				}
			}
			// The stored count replaces the in-memory count, so a chat seen only in memory has no
			// effect here, and one seen only in the table can still block.
			count = getRequesterChatsCount(userId,IntegrationUtil.getInstance().getServiceID(serviceName));
			if(count < max_count) {
				return true;
			}
			return false;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Counts ongoing or unpicked requester chats sent by this user; a null serviceID counts across
	 * all services. The count column is renamed STATUS and read as an Integer, and any failure
	 * yields 0.
	 */
	private int getRequesterChatsCount(Long userId,Long serviceID)throws Exception{
		int size = 0;
		try {
			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
			Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"),0);
			chatCrit = chatCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"),0));
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SENDERID"),userId,0));
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),getChatEntityNumber("requester_chat"),0));
			
			if(serviceID != null){
				chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SERVICEID"),serviceID,0));
			}
			Column c = Column.getColumn("Chat", "STATUS").count();
			c.setColumnName("STATUS");
			sqlImpl.setCriteria(chatCrit);
			sqlImpl.addSelectColumn(c);
			CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
			if (model != null) {
				Object obj = model.getValueAt(0, 0);
				size = (Integer)obj;
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return size;
	}
	
	
	/**
	 * The requester lookup failure is swallowed so that the on-behalf-of user is still checked;
	 * IDs are compared as strings.
	 */
	public boolean isUserAllowedForWorkOrder(Long userId,Long workorderId)throws Exception {
		Long requesterId = null;
		try{
			requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
		}catch(Exception e){
			e.printStackTrace();
		}		
		if(requesterId != null && requesterId.toString().equals(userId.toString())) {
			return true;
		}
		else {
			Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(workorderId);
			if(oboId != null && oboId.toString().equals(userId.toString())) {
				return true;
			}
		}
		return false;
	}
	
}
