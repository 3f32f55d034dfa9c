package com.calvodex.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Chat helper that reads chat settings once and caches them in fields. It also decides who may
 * chat, and routes chat notifications to technicians.
 */
public class ChatUtil {

  private NotificationUtil notifUtil = null;
  private ServiceDeskUtil sdUtil = null;
  private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
  
  private Map<Long, HashMap> activeChats;
  
  private boolean isSDPChatEnabled = true;
  private String is_sdp_chat_set = null;
  
  private Long chatWaitTime = null;
  private String chatWelcomeMessage = null;
  private String dropChatMessage = null;
  private String transferChatMessage = null;
  private ArrayList chatDisabledTechList = null;
  
  private boolean isAutoReqCreate = false; //by default - auto request creation disabled
  private boolean isNewReqChatEnabled = false;
  private boolean isExtChatEnabled = false;  
  
  /**
   * Logs the rejection against the chat's current technician, then notifies. Errors are printed,
   * not rethrown.
   */
  private void rejectTransferChat(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception {
        logger.log(Level.INFO, "user::::"+ userId + " rejecting transfer chat with id:::: "+ chatId);
    try {
        String techId = getChatTechnicianID(chatId);
        // The technician ID is read as a string and must parse as a Long.
        addChatUsers(chatId, userId, "transfer_rejected", new Long(techId), "active");
        intimateRejectTransfer(techId, chatId, userId, apiForm);
    }
    catch (Exception e) {
      e.printStackTrace();
    }        
  }//end of rejectTransferChat
  
  /**
   * Used when a transfer target gives no answer. The chat stays active with its current
   * technician. Errors are printed, not rethrown.
   */
  public void dropTransferChat(Long chatId, Long userId) throws Exception {
        logger.log(Level.INFO, "There is no response from the user::::"+ userId + " for the transfer chat :::: "+ chatId);
    try {
      String techId = getChatTechnicianID(chatId);
        addChatUsers(chatId, userId, "transfer_dropped", new Long(techId), "active");
      intimateDropTransfer(techId, chatId, userId);
    }
    catch (Exception e) {
      e.printStackTrace();
    }        
  }//end of dropTransferChat
  
  /*This method is used to check whether the Chat is Enabled for the User or not
     If the user is Requester, then check the excluded sites; if the requester's site is in the exclude site list then return false
     if the user is Technician, then check the excluded technicians; if the technician is in that list then return false;*/
    
    
  public boolean isChatEnabled(Long userId, String userType) throws Exception {
      boolean isChatEnabled = getIsSDPChatEnabled();
    if ("Requester".equals(userType) && isChatEnabled) {
      Long siteId = sdUtil.getRequesterSite(userId);
      if ((siteId != null) && (siteId.longValue() != -1)) {
        isChatEnabled = isChatEnabledForTheSite(siteId);
      }
    }
    else if ("Technician".equals(userType) && isChatEnabled) {
      isChatEnabled = isChatEnabledForTheUser(userId);
    }
    return isChatEnabled;
  }
  
  public boolean isChatEnabledForTheSite(Long siteId) throws Exception {
    if (siteId != null) {
      ArrayList exclude_siteslist = getExcludeSitesList();
      if (exclude_siteslist.contains(siteId)) {
        return false;
      }
    }
    return true;
  }
  
  public boolean isChatEnabledForTheGroup(Long groupId) throws Exception {
    if (groupId != null) {
      ArrayList exclude_groupslist = getExcludeGroupsList();
      if (exclude_groupslist.contains(groupId)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * The excluded-technician list is loaded here only if settings have not loaded it yet.
   */
  public boolean isChatEnabledForTheUser(Long userId) throws Exception {
     if (chatDisabledTechList == null) {
      ArrayList exclude_techlist = getExcludeTechsList();
      setChatDisabledTechList(exclude_techlist);
    }
    if ((userId != null) && (chatDisabledTechList.contains(userId))) {
        return false;
    }
    return true;
  }
  
  /**
   * groupId must not be null. Groups are compared by their string form, so any Long with the same
   * value matches.
   */
  public boolean isRequesterAllowedInGroup(Long siteId, Long groupId) throws Exception {
      TreeMap siteGroupsMap = new TreeMap();
    if ((siteId != null) && (siteId.longValue() != -1)) {
        // A referred site is replaced by the site it refers to. If the refer model has no entry,
        // the site becomes null and the groups for null are used.
        Set refSites = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
        if(refSites.contains(siteId)){
          JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
          if(siteReferObj.has(siteId.toString())){
            siteId = new Long(siteReferObj.getString(siteId.toString()));
          }else{
            siteId = null;
          }
        }
      siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
    }
    else {
      siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
    }
    Set set = siteGroupsMap.keySet();
    boolean returnVal = false;
    Iterator it = set.iterator();
    while (it.hasNext()) {
        Long key = (Long)it.next();
      if (key.toString().equals(groupId.toString())) {
        returnVal = true;
        break;
      }
    }
    return returnVal;
  }
  
  /**
   * Loads every chat setting from the stored JSON. Optional keys overwrite a field only when
   * present. If chat is disabled, the wait time, messages and flags keep their previous values. On
   * any error the trace is printed and earlier values remain.
   */
  private void setChatSettingsValues() throws Exception {
    try {
      JSONObject chatSettingsObj = getChatSettingsObj();
      JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
      boolean is_chat_enabled = false;
      boolean is_auto_req_create = false;
      boolean is_new_req_chat_enabled = true;
      boolean is_ext_chat_enabled = false;
      if(chatObj.has("is_enabled")){
        String is_enabled = chatObj.getString("is_enabled");
        if("true".equalsIgnoreCase(is_enabled)){
          is_chat_enabled = true;
        }
      }
      setIsSDPChatEnabled(is_chat_enabled);
      if(is_chat_enabled){
        // Default wait is 90000 ms (90 s).
        Long chat_wait_time = new Long(90000);
          if(chatObj.has("wait_time")){
              String time = chatObj.getString("wait_time");
            // Seconds to milliseconds, e.g. "60" becomes 60000.
            chat_wait_time = new Long(time) * 1000; //multiplying with 1000 to convert seconds to milliseconds
          }
          setChatWaitTime(chat_wait_time);
          String welcome_mesg = "";
          String missed_mesg = "";
          String transfer_mesg = "";
          String auto_req_create = "";
          if(chatObj.has("welcome_message")){
            setChatWelcomeMessage(chatObj.getString("welcome_message"));
          }

          if(chatObj.has("missed_message")){
            setDropChatMessage(chatObj.getString("missed_message"));
          }
          if(chatObj.has("transfer_message")){
            setTransferChatMessage(chatObj.getString("transfer_message"));
          }
          if(chatObj.has("auto_req_creation")){
            String is_enabled = chatObj.getString("auto_req_creation");
            if("false".equalsIgnoreCase(is_enabled)){
              is_auto_req_create = false;
            }
          }
          if(chatObj.has("new_req_chat_enabled")){
            String is_enabled = chatObj.getString("new_req_chat_enabled");
            if("true".equalsIgnoreCase(is_enabled)){
              is_new_req_chat_enabled = true;
            }
          }
          if(chatObj.has("is_ext_chat_enabled")){
            String is_enabled = chatObj.getString("is_ext_chat_enabled");
            if("true".equalsIgnoreCase(is_enabled)){
              is_ext_chat_enabled = true;
            }
          }
          setIsNewReqChatEnabled(is_new_req_chat_enabled);
          setIsAutoReqCreateEnabled(is_auto_req_create);
          setIsExtChatEnabled(is_ext_chat_enabled);
      }
      // The excluded-technician list is refreshed whether or not chat is enabled.
      ArrayList exclude_techlist = getExcludeTechsList();
      setChatDisabledTechList(exclude_techlist);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }//end of setChatSettingsValues
  
  
  /**
   * Settings load once per instance. The flag is set even when loading failed inside
   * setChatSettingsValues, so a failed load is not retried.
   */
  public boolean getIsSDPChatEnabled() throws Exception{
    if(is_sdp_chat_set == null){
      //setting up the values
      setChatSettingsValues();
      is_sdp_chat_set = "true";      
    }
    return isSDPChatEnabled;
  }
  
  private void setIsSDPChatEnabled(boolean value){
    this.isSDPChatEnabled = value;
  }
  
  public boolean getIsAutoReqCreateEnabled() throws Exception{
    return this.isAutoReqCreate;
  }
  
  private void setIsAutoReqCreateEnabled(boolean value){
    this.isAutoReqCreate = value;
  }
  
  public boolean getIsNewReqChatEnabled() throws Exception{
    return true;
  }
  
  private void setIsNewReqChatEnabled(boolean value){
    this.isNewReqChatEnabled = value;
  }
  
  public boolean getIsExtChatEnabled() throws Exception{
    return this.isExtChatEnabled;
  }
  
  private void setIsExtChatEnabled(boolean value){
    this.isExtChatEnabled = value;
  }
  
  private void setChatWaitTime(Long value){
    this.chatWaitTime = value;
  }
  
  private Long getChatWaitTime() throws Exception{
    return this.chatWaitTime;
  }
  
  private String getChatWelcomeMessage() throws Exception{
    return this.chatWelcomeMessage;
  }
  
  private void setChatWelcomeMessage(String value){
    this.chatWelcomeMessage = value;
  }
  
  private String getDropChatMessage() throws Exception{
    return this.dropChatMessage;
  }
  
  private void setDropChatMessage(String value){
    this.dropChatMessage = value;
  }
  
  private String getTransferChatMessage() throws Exception{
    return this.transferChatMessage;
  }
  
  private void setTransferChatMessage(String value){
    this.transferChatMessage = value;
  }
  
  private ArrayList getChatDisabledTechList() throws Exception {
    return this.chatDisabledTechList;
  }
  
  private void setChatDisabledTechList(ArrayList list){
    this.chatDisabledTechList = list;
  }

  private int getAllowedMaxChatsForRequester(){
    return 1;
  }


   /**
    * Returns a copy of the active chat IDs, so the loop below does not iterate the live key set.
    */
   private Object[] getMemoryChats(){
   return this.activeChats.keySet().toArray();
  }
  
  /**
   * Checks in-memory chats first, then the database. With the limit of 1, one Running or New
   * non-technician chat by this requester blocks a new one. Any exception allows the chat.
   */
  public boolean isRequesterAllowedToInitChat(Long userId) throws Exception {
    try{
      int max_count = getAllowedMaxChatsForRequester();
        int count = 0;
        Object[] memoryChats = getMemoryChats();
        for (Object c : memoryChats) {
            Long chatId = (Long)c;
            if(!isTechChat(chatId)){
        String chatStatus = getChatStatus(chatId);
          if("Running".equals(chatStatus) || "New".equals(chatStatus)){
              String chat_requesterId = getChatRequesterID(chatId);
            if(chat_requesterId != null && chat_requesterId.equals(userId.toString())){
              count++;
            }
            if(max_count == count){
              return false;
            }
          }
        }
      }
      count = getRequesterChatsCount(userId);
      if(count < max_count){
        return true;
      }
      return false;
    }catch(Exception e){
      e.printStackTrace();
    }
    return true;
  }//end of isRequesterAllowedToInitChat
  
   /**
    * Counts ongoing or unpicked non-technician chats sent by this user. Returns 0 if the query
    * fails or yields no model.
    */
   private int getRequesterChatsCount(Long userId) throws Exception {
    //this method won't return the technician chats count.it will calculate only requester chat count
    int size = 0;
    try{
        SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
        // Built as (ongoing OR unpicked) AND sender AND not a technician chat.
        Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
    chatCrit = chatCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0));
    chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, 0));
    chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0));
    Column c = Column.getColumn("Chat", "STATUS").count();
    // The count column keeps the name STATUS so the model has a readable column.
    c.setColumnName("STATUS");
    sqlImpl.setCriteria(chatCrit);
    sqlImpl.addSelectColumn(c);
        CVTableModelImpl model = (CVTableModelImpl)SelectQueryUtil.getInstance().getTableModel(sqlImpl);
    if(model != null){
        Object obj = model.getValueAt(0, 0);
        size = (Integer)obj;
    }
    }catch(Exception e){
      e.printStackTrace();
    }
    return size;
  }//end of getRequesterChatsCount
  
  /**
   * Allowed if the user is the request's requester or its on-behalf-of user. A failed requester
   * lookup is treated as no match, and the on-behalf-of check still runs.
   */
  public boolean isUserAllowedForWorkOrder(Long userId, Long workorderId) throws Exception {
        Long requesterId = null;
    try{
      requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    if (requesterId != null && requesterId.toString().equals(userId.toString())) {
      return true;
    }
    else {
      Long oboId = WorkOrderUtil.getInstance().getWorkOrderOBOID(workorderId);
        if (oboId != null && oboId.toString().equals(userId.toString())) {
            return true;
        }
    }
    return false;
  }//end of isUserAllowedForWorkOrder
  
  /**
   * Marks every unpicked chat as missed at start-up, 100 at a time.
   */
  public void dropUnpickedChats() throws Exception {
    logger.log(Level.INFO,"dropping new chats during sdp start up starts............");
    ArrayList chatList = new ArrayList();
      try {
          Long systemId = null;
          SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
          sql.addSelectColumn(Column.getColumn("Chat", "ID"));
          sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
          Range range = new Range(0, 100);
          sql.setRange(range);
          Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0);
          sql.setCriteria(crit);
          DataObject chatObj = DataAccess.get(sql);
          if (!chatObj.isEmpty()) {
            // The System user is looked up only when at least one chat needs dropping.
            systemId = ServiceDeskUtil.getInstance().getUserID("System");
          }
          while ((chatObj != null) && (!chatObj.isEmpty())) {
        Long statusId = getChatStatusID("missed");
        Iterator iter = chatObj.getRows("Chat");
        while (iter.hasNext()) {
          Row row = (Row)iter.next();
          Long chatId = (Long)row.get("ID");
          // Rows are collected only for the final log line.
          chatList.add(row);
          row.set("STATUS", statusId);
          chatObj.updateRow(row);
          moveChatDetails(chatId, systemId);
        }
        DataAccess.update(chatObj);
        // The range restarts at 0 on purpose. Updated rows are now missed and no longer match, so
        // offset 0 returns the next batch. The loop ends when none are left.
        range = new Range(0, 100);
        sql.setRange(range);
            chatObj = DataAccess.get(sql);
          }
          if ((chatObj == null) || (chatObj.isEmpty())) {
            logger.log(Level.INFO,"dropping new chats during sdp start up ends");
          }
      } catch (Exception e) {
        e.printStackTrace();
      }
      logger.log(Level.INFO,"chat ids that dropped during start up is............"+chatList);
  }//end of dropUnpickedChats method
  
  /**
   * At start-up, any ongoing chat whose latest user entry is transfer_idle is handed back to the
   * previous user.
   */
  public void dropTransferedChats() throws Exception {
        logger.log(Level.INFO,"dropping transferred chats during sdp start up starts............");
        ArrayList chatList = new ArrayList();
    try{
      SelectQuery selectQuery = getChatUsersSelectQuery();
      // Ascending by time, so the last row read for a chat is its latest entry.
      selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
      Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
      selectQuery.setCriteria(statusCrit);
        DataObject chatObj = DataAccess.get(selectQuery);
        if(chatObj != null && !chatObj.isEmpty()){
            Iterator iter = chatObj.getRows("Chat");
          while(iter.hasNext()){
            Row chatRow = (Row)iter.next();
            Long chat_Id = (Long)chatRow.get("ID");
              Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chat_Id, 0);
              Iterator it1 = chatObj.getRows("ChatUsers", crit);
              Row lastRow = null;
            Row lastBeforeRow = null;
            while(it1.hasNext()){
              lastBeforeRow = lastRow;
              lastRow = (Row)it1.next();
              // With a single entry, the previous user is that same entry's user.
              if(lastBeforeRow == null){
                lastBeforeRow = lastRow;
              }
            }
            String lastRowStatus = (String)lastRow.get("STATUS");
            if("transfer_idle".equals(lastRowStatus)){
                chatList.add(chat_Id);
              Long userId = (Long)lastRow.get("USERID");
              Long activeUserId = (Long)lastBeforeRow.get("USERID");
              addChatUsers(chat_Id, userId, "transfer_dropped", activeUserId, "active");
            }
          }
        }
    }catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.INFO,"chat ids that droppring transferred chats during start up is............"+chatList);
  }//end of dropTransferedChats
  
  /**
   * Sends the new chat request to technicians, then the welcome message to the requester. Errors
   * are printed, not rethrown.
   */
  private void intimateNewChat(Long userId, Long chatId, DataObject chatObj, String sessionId, SDPAPIForm apiForm) throws Exception{
    try{
      String message = "";
      if(chatObj.containsTable("ChatMessages")){
        message = (String)chatObj.getRow("ChatMessages").get("MESSAGE");
      }
      Long groupId = (Long)chatObj.getRow("Chat").get("GROUPID");
      Long siteId = (Long)chatObj.getRow("Chat").get("SITEID");
      Long workorderId = null;
      Long ownerId = null;
      if(chatObj.containsTable("ChatRequestMap")){
        workorderId = (Long)chatObj.getRow("ChatRequestMap").get("REQUESTID");
      }
      
      JSONObject obj = new JSONObject();
      obj.put("desc", message);
      obj.put("user_name", sdUtil.getUserName(userId));
      obj.put("time", new Long(System.currentTimeMillis()));
      // A group or site ID of 0 is treated as none.
      if(groupId != null && groupId != 0){
        Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
        obj.put("group_name", groupTable.get(groupId));
        obj.put("group_id" , groupId );
      }
      if(siteId != null && siteId != 0){
        obj.put("site_name", sdUtil.getSiteName(siteId));
        obj.put("site_id" , siteId);
      }
      if(workorderId != null){
        // The request's group replaces the chat's group for routing only. The group_name already
        // put in obj stays the chat's group.
        JSONObject woObj = getOwnerAndGroupID(workorderId);
          if(woObj.has("ownerId")){
              ownerId = woObj.getLong("ownerId");
          }
          if(woObj.has("groupId")){
            groupId = woObj.getLong("groupId");
          }
        obj.put("workorder", workorderId);
      }
        ArrayList intimate_tech_list = new ArrayList();
      // Recipient fallback order: the logged-in request owner, if not group-excluded. Next,
      // logged-in group technicians. Next, logged-in site technicians. Last, every logged-in
      // technician. Each step runs only if the previous one found nobody.
      if((ownerId != null) && (notifUtil.isUserLoggedIn(ownerId.toString())) && !isUserInExcludeGroupList(ownerId)){
        intimate_tech_list.add(ownerId.toString());
      }
      
      int size = intimate_tech_list.size();
      if(groupId != null && size == 0){
        intimate_tech_list = notifUtil.getLogginedInGroupTechs(groupId);
        intimate_tech_list = filterExcludeGroupTechs(intimate_tech_list,groupId);
        intimate_tech_list = filterOfflineTechs(intimate_tech_list);
      }
      
      size = intimate_tech_list.size();
      if(siteId != null && size == 0){
        intimate_tech_list = notifUtil.getLogginedInSiteTechs(siteId);
        intimate_tech_list = filterOfflineTechs(intimate_tech_list);
      }
      
      size = intimate_tech_list.size();
      if(size == 0){
        intimate_tech_list = notifUtil.getLoggedInTechinicans();
        intimate_tech_list = filterOfflineTechs(intimate_tech_list);
      }
      
      // Chat-disabled technicians are removed at every level, including the final fallback.
      intimate_tech_list = getTechListAfterExcluding(intimate_tech_list);
        logger.log(Level.INFO,"Intimating tehcList for the chat id::::"+ chatId + " & tech list is::::::"+intimate_tech_list);
      // The wait time is passed in milliseconds from settings. It is null if chat was never
      // enabled at load.
      Message newChat = new Message(obj.toString(), getChatWaitTime(), userId.toString(), "chat", "new_chat_request", chatId.toString());
      newChat.setTechList(intimate_tech_list);
      NotificationServlet.sendUserMessage(intimate_tech_list, newChat);
      
      // The welcome message uses a fixed 5000 ms.
      Message mesg = new Message(getChatWelcomeMessage(), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
      NotificationServlet.sendUserMessage(userId.toString(), mesg);
      notifUtil.addChatMemoryMessage(newChat);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }//end of intimateNewChat method
  
  /**
   * Technician IDs are strings that must parse as Long. chatDisabledTechList must already be
   * loaded. Order is kept.
   */
  private ArrayList getTechListAfterExcluding(ArrayList intimate_tech_list) throws Exception{
      ArrayList newTechList = new ArrayList();
    int size = intimate_tech_list.size();
    for(int i=0;i<size; i++){
        String techId = (String)intimate_tech_list.get(i);
        if (!chatDisabledTechList.contains(new Long(techId))) {
            newTechList.add(techId);
        }
    }
    return newTechList;
  }
  
  
}
