package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private NotificationUtil notifUtil =null;

    private ResourcesUtil resutil = null;

    private ServiceDeskUtil sdUtil = null;

    private TechnicianAvailabilityUtil techUtil = null;

    private static ChatUtil instance=null;

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    private JSONObject displayObj = new JSONObject();

    private Map<Long, HashMap> activeChats;

    private boolean isSDPChatEnabled = true;

    private String is_sdp_chat_set = null;

    private Long chatWaitTime = null;

    private String chatWelcomeMessage = null;

    private String dropChatMessage = null;

    private String transferChatMessage = null;

    private ArrayList chatDisabledTechList = null;

    private boolean isAutoReqCreate = false;

    private boolean isNewReqChatEnabled = false;

    private boolean isExtChatEnabled = false;

    /**
     * If any helper lookup throws, the later fields and the display-name mappings stay unset, and
     * the instance is still created.
     */
    private ChatUtil()
    {
        try
        {
        	// The map holds at most 1000 entries and drops the least recently used one. LRUMap
        	// itself is not synchronized, hence the wrapper.
        	activeChats = Collections.synchronizedMap(new LRUMap(1000));

            resutil = ResourcesUtil.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            notifUtil = NotificationUtil.getInstance();
            techUtil = TechnicianAvailabilityUtil.getInstance();

            // Maps the stored parameter names to the keys used in the settings JSON
            displayObj.put("IS_CHAT_ENABLED", "is_enabled");
            displayObj.put("WELCOME_CHAT_MESSAGE", "welcome_message");
            displayObj.put("MISSED_CHAT_MESSAGE", "missed_message");
            displayObj.put("CHAT_WAIT_TIME", "wait_time");
            displayObj.put("TRANSFER_CHAT_MESSAGE", "transfer_message");
            displayObj.put("AUTO_REQUEST_CREATION", "auto_req_creation");
            displayObj.put("NEW_REQ_CHAT_ENABLED", "new_req_chat_enabled");
            displayObj.put("IS_EXT_CHAT_ENABLED", "is_ext_chat_enabled");
        }
        catch(Exception e){}
    }

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static ChatUtil getInstance()
    {
            if (instance==null) {
                instance= new ChatUtil();
            }
            return instance;
    }

    public JSONObject getChatSettingsObj() throws Exception
    {
        JSONObject chatSettingsObj = (JSONObject)CacheUtil.getFromCache("CHATSETTINGS_OBJECT");

        try
        {
            if(chatSettingsObj==null)
            {
                JSONObject chatObj = new JSONObject();
                chatSettingsObj = new JSONObject();

                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
                sql.addSelectColumn(Column.getColumn("Chat_Settings","*"));

                DataObject dataObject = resutil.get(sql);
                Iterator iter = dataObject.getRows("Chat_Settings");

                while(iter.hasNext())
                {
                    Row row = (Row)iter.next();
                    String parameter = (String)row.get("PARAMETER");
                    String value = (String)row.get("VALUE");
                    // A PARAMETER with no entry in displayObj throws JSONException. The catch
                    // below then returns an object without "chat_settings" and caches nothing, so
                    // the next call queries again.
                    chatObj.put(displayObj.getString(parameter), value);
                }

                JSONArray groupArray = new JSONArray();
                SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
                sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups","QUEUEID"));

                DataObject groupObject = resutil.get(sql_group);
                if(groupObject.containsTable("Chat_Exclude_Groups"))
                {
                    HashMap hash = QueueUtil.getInstance().getAllQueuesWithSite();
                    Iterator group_iter = groupObject.getRows("Chat_Exclude_Groups");

                    while(group_iter.hasNext())
                    {
                        Row row = (Row)group_iter.next();
                        Long queueId = (Long)row.get("QUEUEID");

                        JSONObject groupObj = new JSONObject();
                        groupObj.put("id", queueId);
                        // org.json drops a key put with a null value, so a queue missing from the
                        // map gives an entry with only "id". Sites and technicians below behave
                        // the same way.
                        groupObj.put("name", hash.get(queueId));

                        groupArray.put(groupObj);
                    }
                }

                chatObj.put("exclude_groups", groupArray);

                JSONArray sitesArray = new JSONArray();
                SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
                sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites","SITEID"));

                DataObject siteObject = resutil.get(sql_sites);
                if(siteObject.containsTable("Chat_Exclude_Sites"))
                {
                    Map allSitesMap = sdUtil.getAllSite(false);
                    Iterator sites_iter = siteObject.getRows("Chat_Exclude_Sites");

                    while(sites_iter.hasNext())
                    {
                        Row row = (Row)sites_iter.next();
                        Long siteId = (Long)row.get("SITEID");

                        JSONObject siteObj = new JSONObject();
                        siteObj.put("id", siteId);
                        siteObj.put("name", allSitesMap.get(siteId));

                        sitesArray.put(siteObj);
                    }
                }

                chatObj.put("exclude_sites", sitesArray);

                JSONArray techArray = new JSONArray();
                SelectQueryImpl sql_techs = new SelectQueryImpl(Table.getTable("Chat_Exclude_Techs"));
                sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs","TECHNICIANID"));

                DataObject techObject = resutil.get(sql_techs);
                if(techObject.containsTable("Chat_Exclude_Techs"))
                {
                    Hashtable techTable = sdUtil.getAllTechnician();
                    Iterator techs_iter = techObject.getRows("Chat_Exclude_Techs");

                    while(techs_iter.hasNext())
                    {
                        Row row = (Row)techs_iter.next();
                        Long userId = (Long)row.get("TECHNICIANID");

                        JSONObject techObj = new JSONObject();
                        techObj.put("id", userId);
                        techObj.put("name", techTable.get(userId));

                        techArray.put(techObj);
                    }
                }

                chatObj.put("exclude_technicians", techArray);

                chatObj.put("external_chat", getExternalChatSnippet());
                chatSettingsObj.put("chat_settings", chatObj);

                ArrayList list = new ArrayList(4);
                list.add("Chat_Settings");
                list.add("Chat_Exclude_Groups");
                list.add("Chat_Exclude_Sites");
                list.add("Chat_Exclude_Techs");

                CacheUtil.addToCache("CHATSETTINGS_OBJECT", chatSettingsObj, list);
            }

            // The external chat snippet is fetched on every call, including cache hits, so it
            // never comes from the cached copy.
            if(chatSettingsObj.has("chat_settings")) {
                JSONObject newChatObj = chatSettingsObj.getJSONObject("chat_settings");
                newChatObj.put("external_chat", getExternalChatSnippet());
                chatSettingsObj.put("chat_settings", newChatObj);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return chatSettingsObj;
    }

    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception
    {
        logger.log(Level.INFO, "updating chat settings............");

        // Only the first element is read, and it is read outside the try block, so an empty array
        // throws to the caller instead of being logged.
        JSONObject chatSettingsObj = inputData.getJSONObject(0);

        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
            sql.addSelectColumn(Column.getColumn("Chat_Settings","*"));
            DataObject dataObject = resutil.get(sql);

            JSONObject chatInputObj = getChatInputObj(chatSettingsObj);

            // Rows are written only when Chat_Settings already holds rows. On an empty table
            // nothing is stored, but the in-memory flags below are still set.
            if(dataObject.containsTable("Chat_Settings"))
            {
                dataObject.getRows("Chat_Settings");

                Iterator<String> keys = chatInputObj.keys();
                while( keys.hasNext() )
                {
                    String key = keys.next();
                    String val = chatInputObj.getString(key);

                    Criteria crit = new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"),key, 0);
                    Row chatRow = dataObject.getRow("Chat_Settings", crit);

                    if(chatRow!=null) {
                        chatRow.set("VALUE", val);
                        dataObject.updateRow(chatRow);
                    }
                    else {
                        Row row = new Row("Chat_Settings");
                        row.set("PARAMETER", key);
                        row.set("VALUE", val);

                        // Any inserted key other than the two checked below gets this auto-request
                        // description.
                        String description = "Allowed auto request creation or not";
                        if("NEW_REQ_CHAT_ENABLED".equals(key)) {
                            description = "Whether new request chat is enabled or not";
                        }
                        else if("IS_EXT_CHAT_ENABLED".equals(key)) {
                            description = "Whether to load SDP chat as an external widget or not";
                        }

                        row.set("DESCRIPTION", description);
                        dataObject.addRow(row);
                    }
                }

                resutil.update(dataObject);
            }

            // A missing key or a non-string value throws here. The catch below then skips the wait
            // time, messages, exclusion lists and system log, although the Chat_Settings rows were
            // already written above.
            String is_chat_enabled = (String)chatInputObj.get("IS_CHAT_ENABLED");
            if("true".equalsIgnoreCase(is_chat_enabled)) {
                setIsSDPChatEnabled(true);
            }
            else {
                setIsSDPChatEnabled(false);
            }

            // Each optional flag changes only when its key is present; otherwise the previous
            // in-memory value stays.
            if(chatInputObj.has("AUTO_REQUEST_CREATION"))
            {
                String is_auto_req_create_enabled = (String)chatInputObj.get("AUTO_REQUEST_CREATION");
                if("true".equalsIgnoreCase(is_auto_req_create_enabled)) {
                    setIsAutoReqCreateEnabled(true);
                }
                else {
                    setIsAutoReqCreateEnabled(false);
                }
            }

            if(chatInputObj.has("NEW_REQ_CHAT_ENABLED"))
            {
                String is_new_req_chat_enabled = (String)chatInputObj.get("NEW_REQ_CHAT_ENABLED");
                if("true".equalsIgnoreCase(is_new_req_chat_enabled)) {
                    setIsNewReqChatEnabled(true);
                }
                else {
                    setIsNewReqChatEnabled(false);
                }
            }

            if(chatInputObj.has("IS_EXT_CHAT_ENABLED"))
            {
                String is_ext_chat_enabled = (String)chatInputObj.get("IS_EXT_CHAT_ENABLED");
                if("true".equalsIgnoreCase(is_ext_chat_enabled)) {
                    setIsExtChatEnabled(true);
                }
                else {
                    setIsExtChatEnabled(false);
                }
            }

            // The wait time may arrive as a string or any number; it is given in seconds
            Long chat_wait_time = Long.valueOf(chatInputObj.get("CHAT_WAIT_TIME").toString());
            // A missing wait time throws. For example, 90 seconds is kept as 90000 ms, and the cap
            // in getChatInputObj limits this to 300000 ms.
            setChatWaitTime(chat_wait_time*1000L);
            setChatWelcomeMessage((String)chatInputObj.get("WELCOME_CHAT_MESSAGE"));
            setDropChatMessage((String)chatInputObj.get("MISSED_CHAT_MESSAGE"));
            setTransferChatMessage((String)chatInputObj.get("TRANSFER_CHAT_MESSAGE"));

            if(chatSettingsObj.has("exclude_groups"))
            {
                // The old rows are deleted before the new ids are checked. A present but empty
                // array, or one whose ids are all unknown, leaves no exclusions, while an absent
                // key keeps the stored ones.
                deleteTableRows("Chat_Exclude_Groups","QUEUEID");

                JSONArray groupArray = chatSettingsObj.getJSONArray("exclude_groups");
                int size = groupArray.length();

                if(size>0)
                {
                    Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();

                    JSONArray newGroupArray = new JSONArray();
                    for(int i=0;i<size;i++)
                    {
                        JSONObject obj = groupArray.getJSONObject(i);
                        String id = obj.getString("id");

                        // A non-numeric id throws NumberFormatException and aborts the rest of the
                        // update. Ids not found in the group definitions are dropped without
                        // notice.
                        if(groupTable.containsKey(new Long(id))) {
                            newGroupArray.put(new Long(id));
                        }
                    }

                    size = newGroupArray.length();
                    if(size>0) {
                        addTableRows("Chat_Exclude_Groups","QUEUEID", newGroupArray, size);
                    }
                }
            }

            if(chatSettingsObj.has("exclude_technicians"))
            {
                // Deletion comes before validation here as well, so an empty or all-unknown array
                // clears every excluded technician.
                deleteTableRows("Chat_Exclude_Techs","TECHNICIANID");

                JSONArray techArray = chatSettingsObj.getJSONArray("exclude_technicians");
                int size = techArray.length();

                ArrayList exclude_tech_list = new ArrayList();

                if(size>0)
                {
                    Hashtable allTechTable = sdUtil.getAllTechnician();

                    JSONArray newTechArray = new JSONArray();
                    for(int i=0;i<size;i++)
                    {
                        JSONObject obj = techArray.getJSONObject(i);
                        String id = obj.getString("id");

                        // Only known technicians are written to the table and added to the
                        // in-memory list.
                        if(allTechTable.containsKey(new Long(id)))
                        {
                            newTechArray.put(new Long(id));
                            exclude_tech_list.add(new Long(id));
                        }
                    }

                    size = newTechArray.length();
                    if(size>0) {
                        addTableRows("Chat_Exclude_Techs","TECHNICIANID", newTechArray, size);
                    }
                }

                // The in-memory list matches the ids written above and is empty when the array was
                // empty.
                setChatDisabledTechList(exclude_tech_list);
            }

            if(chatSettingsObj.has("exclude_sites"))
            {
                // Deletion comes before validation here as well, so an empty or all-unknown array
                // clears every excluded site.
                deleteTableRows("Chat_Exclude_Sites","SITEID");

                JSONArray siteArray = chatSettingsObj.getJSONArray("exclude_sites");
                int size = siteArray.length();

                if(size>0)
                {
                    JSONArray newSiteArray = new JSONArray();
                    Map allSitesMap = sdUtil.getAllSite(false);

                    for(int i=0;i<size;i++)
                    {
                        JSONObject obj = siteArray.getJSONObject(i);
                        String id = obj.getString("id");

                        if(allSitesMap.containsKey(new Long(id))) {
                            newSiteArray.put(new Long(id));
                        }
                    }

                    size = newSiteArray.length();
                    if(size>0) {
                        addTableRows("Chat_Exclude_Sites","SITEID", newSiteArray, size);
                    }
                }
            }

            // This entry is logged only when every step above succeeded.
            sdUtil.populateSystemLog("Chat", "Chat Settings", "Chat Settings Updated", "", 2, 2, userId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return getChatSettingsObj();
    }

    private void deleteTableRows(String tableName, String columnName) throws Exception
    {
        try
        {
            // Deletes every row whose column is not null
            Criteria del_crit = new Criteria(Column.getColumn(tableName, columnName), null, 1);
            // Failures are logged and swallowed, so addTableRows still runs after a failed delete.
            resutil.delete(del_crit);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * size is the number of leading array elements to write and must not exceed the array length.
     * A row that cannot be built is skipped, and all the others go in with a single add.
     */
    private void addTableRows(String tableName, String columnName, JSONArray array, int size) throws Exception
    {
        DataObject exclude_obj = DataAccess.constructDataObject();

        for(int i=0;i<size;i++)
        {
            Long id = array.getLong(i);

            try
            {
                Row row = new Row(tableName);
                row.set(columnName, id);

                exclude_obj.addRow(row);
            }
            catch(Exception e){}
        }

        resutil.add(exclude_obj);
    }

    /**
     * Turns the display keys back into the stored parameter names, the reverse of displayObj. Keys
     * absent from the input are left out of the result.
     */
    private JSONObject getChatInputObj(JSONObject chatSettingsObj) throws Exception
    {
        JSONObject obj = new JSONObject();

        if(chatSettingsObj.has("is_enabled")) {
            obj.put("IS_CHAT_ENABLED", chatSettingsObj.get("is_enabled"));
        }
        if(chatSettingsObj.has("wait_time"))
        {
            // The value is parsed as text, so a non-numeric value throws NumberFormatException.
            // Values above 300 become 300L, and all others, including zero and negatives, pass
            // through unchanged. For example, "600" becomes 300 and "45" stays "45".
            int chat_wait_time = Integer.parseInt(chatSettingsObj.getString("wait_time"));
            if(chat_wait_time>300){
                obj.put("CHAT_WAIT_TIME", new Long(300L));
            }
            else {
                obj.put("CHAT_WAIT_TIME", chatSettingsObj.get("wait_time"));
            }
        }
        if(chatSettingsObj.has("missed_message")) {
            obj.put("MISSED_CHAT_MESSAGE",chatSettingsObj.get("missed_message"));
        }
        if(chatSettingsObj.has("transfer_message")) {
            obj.put("TRANSFER_CHAT_MESSAGE", chatSettingsObj.get("transfer_message"));
        }
        if(chatSettingsObj.has("welcome_message")) {
            obj.put("WELCOME_CHAT_MESSAGE", chatSettingsObj.get("welcome_message"));
        }
        if(chatSettingsObj.has("auto_req_creation")) {
            obj.put("AUTO_REQUEST_CREATION", chatSettingsObj.get("auto_req_creation"));
        }
        if(chatSettingsObj.has("new_req_chat_enabled")) {
            obj.put("NEW_REQ_CHAT_ENABLED", chatSettingsObj.get("new_req_chat_enabled"));
        }
        if(chatSettingsObj.has("is_ext_chat_enabled")) {
            obj.put("IS_EXT_CHAT_ENABLED", chatSettingsObj.get("is_ext_chat_enabled"));
        }

        return obj;
    }

    /**
     * Each count is stored as a string, and a failed count shows as "0".
     */
    public JSONObject getChatSummaryObj() throws Exception
    {
        JSONObject chatSummaryObj = new JSONObject();
        JSONObject chatObj = new JSONObject();

        chatObj.put("ongoing", getChatStatusSize(getChatStatusID("ongoing"), "ongoing"));
        chatObj.put("unpicked", getChatStatusSize(getChatStatusID("unpicked"), "unpicked"));
        chatObj.put("missed", getChatStatusSize(getChatStatusID("missed"), "missed"));
        chatSummaryObj.put("chat_summary", chatObj);

        return chatSummaryObj;
    }

    /**
     * Counts chats that are not technician chats and have the given status, and returns the count
     * as text. Any failure gives "0".
     */
    private String getChatStatusSize(Long statusId, String chatType) throws Exception
    {
        int size = 0;

        try
        {
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));

            Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), statusId, 0);
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0));

            Column c = Column.getColumn("Chat", "STATUS").count();
            c.setColumnName("STATUS");

            if("unpicked".equals(chatType))
            {
                // Only chats still within the wait time count as unpicked
                long time = new Long(System.currentTimeMillis()) - getChatWaitTime();
                // For example, with a wait time of 120000 ms, a chat counts as unpicked only if it
                // started within the last 120000 ms.
                chatCrit = chatCrit.and(new Criteria(new Column("Chat","START"), Long.valueOf(time), 5));
            }

            sqlImpl.setCriteria(chatCrit);
            sqlImpl.addSelectColumn(c);

            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().
                                       getTableModel(sqlImpl);

           if(model != null)
           {
               Object obj = model.getValueAt(0, 0);
               // COUNT is expected back as an Integer; any other type fails the cast and gives
               // "0".
               size = ((Integer)obj).intValue();
           }
        }
        catch (Exception e){ e.printStackTrace();}

        return Integer.toString(size);
    }

    /**
     * Maps the display name to its stored status through getChatStatusType, so an unknown name is
     * looked up as "Running". Returns null when the states table or a matching row is missing.
     */
    private Long getChatStatusID(String chatType) throws Exception
    {
        // This cached DataObject is shared with getChatStatusName(Long) under the same key.
        DataObject chatStatesObj = (DataObject)CacheUtil.getFromCache("CHATSTATES_LIST");

        if(chatStatesObj==null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
            sql.addSelectColumn(Column.getColumn("ChatStates", "*"));

            chatStatesObj = DataAccess.get(sql);

            ArrayList list = new ArrayList(1);
            list.add("ChatStates");

            CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
        }

        if(chatStatesObj!=null && chatStatesObj.containsTable("ChatStates"))
        {
            Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), getChatStatusType(chatType), 2, false);
            Row row =   chatStatesObj.getRow("ChatStates", crit);

            if(row!=null)
            {
                Long statusId = (Long)row.get("ID");
                return statusId;
            }
        }

        return null;
    }

    private String getChatStatusName(Long statusId) throws Exception
    {
        DataObject chatStatesObj = (DataObject)CacheUtil.getFromCache("CHATSTATES_LIST");

        if(chatStatesObj==null)
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
            sql.addSelectColumn(Column.getColumn("ChatStates", "*"));

            chatStatesObj = DataAccess.get(sql);

            ArrayList list = new ArrayList(1);
            list.add("ChatStates");

            CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
        }

        if(chatStatesObj!=null && chatStatesObj.containsTable("ChatStates"))
        {
            Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, 0);
            Row row =   chatStatesObj.getRow("ChatStates", crit);

            if(row!=null)
            {
                String status = (String)row.get("STATUS");
                return status;
            }
        }

        return null;
    }

    /**
     * This is the reverse of getChatStatusType, and any other input returns "Running".
     */
    private String getChatStatusName(String chatType)
    {
        if("Running".equals(chatType)) {
            return "ongoing";
        }
        else if("New".equals(chatType)) {
            return "unpicked";
        }
        else if("Dropped".equals(chatType)) {
            return "missed";
        }
        else if("Completed".equals(chatType)) {
            return "completed";
        }

        return "Running";
    }

    private String getChatStatusType(String chatType)
    {
        if("ongoing".equals(chatType)) {
            return "Running";
        }
        else if("unpicked".equals(chatType)) {
            return "New";
        }
        else if("missed".equals(chatType)) {
            return "Dropped";
        }
        else if("completed".equals(chatType)) {
            return "Completed";
        }

        return "Running";
    }

    /**
     * Returns null when the report helper gives no date range, and callers must allow for that.
     * Otherwise the first and second list elements bound the column.
     */
    private Criteria getChatTimeCriteria(String chatType, String column) throws Exception
    {
        Criteria chatTimeCrit = null;
        ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);

        if(dateList!=null)
        {
            chatTimeCrit = new Criteria(new Column("Chat",column),dateList.get(0), 4);
            chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column),dateList.get(1), 6));
        }

        return chatTimeCrit;
    }

}
