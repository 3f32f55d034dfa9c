package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtil {

    private NotificationUtil notifUtil = null;
    private ResourcesUtil resutil = null;
    private ServiceDeskUtil sdUtil = null;
    private TechnicianAvailabilityUtil techUtil = null;
    private static ChatUtil instance = null;
    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());
    // Maps stored chat setting parameters to the keys used in the settings object
    private JSONObject displayObj = new JSONObject();
    private Map<Long, HashMap> activeChats;

    /**
     * Function to construct ChatUtil object
     *
     */
    protected ChatUtil() {

        try {

            // Tracked chats are capped at 1000 entries, with the least recently used evicted
            // first. The wrapper serializes access from concurrent threads.
            activeChats = Collections.synchronizedMap(new LRUMap(1000));
            resutil = ResourcesUtil.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            notifUtil = NotificationUtil.getInstance();
            techUtil = TechnicianAvailabilityUtil.getInstance();
            displayObj.put("IS_CHAT_ENABLED", "is_enabled");
            displayObj.put("WELCOME_CHAT_MESSAGE", "welcome_message");
            displayObj.put("MISSED_CHAT_MESSAGE", "missed_message");
            displayObj.put("CHAT_WAIT_TIME", "wait_time");
            displayObj.put("TRANSFER_CHAT_MESSAGE", "transfer_message");
            displayObj.put("AUTO_REQUEST_CREATION", "auto_req_creation");
            displayObj.put("NEW_REQ_CHAT_ENABLED", "new_req_chat_enabled");
            displayObj.put("IS_EXT_CHAT_ENABLED", "is_ext_chat_enabled");
            displayObj.put("CHAT_INC_EXC_CRIT", "include_exclude_criteria");
            displayObj.put("IS_REQUESTER_CHAT_ENABLED", "is_requester_chat_enabled");
            displayObj.put("ALLOW_NEW_REQ_CHAT", "allow_new_req_chat");
            displayObj.put("AUTO_TECH_ASSIGN", "auto_tech_assign");
            displayObj.put("MANDATE_SUPPORT_GROUP", "mandate_support_group");
            displayObj.put("IS_TECH_CHAT_ENABLED", "is_tech_chat_enabled");
            displayObj.put("IS_COLLABORATORS_CHAT_ENABLED", "is_collaborators_chat_enabled");

        } catch (Exception e) {
        }
    }

    /**
     * Function to return instance of ChatUtil
     *
     * @return Instant object of ChatUtil class.
     *
     */
    public static ChatUtil getInstance() {

        if (instance == null) {

            try {
                // ServiceDeskUtil is initialized before it is asked for a registered ChatUtil
                // subclass.
                ServiceDeskUtil.getInstance();
                // A subclass registered under SDP_API_CHAT_UTIL takes precedence. If lookup fails
                // or yields null, the plain ChatUtil below is used.
                instance = (ChatUtil)ServiceDeskUtil.getUtilClassInstance("SDP_API_CHAT_UTIL",null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (instance == null) {
                instance = new ChatUtil();
            }
        }

        return instance;
    }

    /**
     * Function to get table list to remove cache
     *
     * @return tableList
     *
     */
    protected ArrayList getTablesList() {
        // These tables are registered with the cache entry, so a change to any of them drops the
        // cached settings object.
        ArrayList list = new ArrayList();
        list.add("Chat_Settings");
        list.add("Chat_Exclude_Groups");
        list.add("Chat_Exclude_Sites");
        list.add("Chat_Exclude_Techs");
        list.add("Chat_Exclude_UserGroups");

        return list;
    }

    /**
     * Function to get saved chat settings
     *
     * @return chat settings object
     *
     */
    public JSONObject getChatSettingsObj() throws Exception {

        JSONObject chatSettingsObj = (JSONObject) CacheUtil.getFromCache("CHATSETTINGS_OBJECT");

        try {
            if (chatSettingsObj == null) {
                chatSettingsObj = buildChatSettingsObj();
                ArrayList list = getTablesList();
                CacheUtil.addToCache("CHATSETTINGS_OBJECT", chatSettingsObj, list);
            }
            // The external chat snippet is recomputed on every read and written into the cached
            // object, so it never goes stale with the cached settings.
            if (chatSettingsObj.has("chat_settings")) {
                JSONObject newChatObj = chatSettingsObj.getJSONObject("chat_settings");
                newChatObj.put("external_chat", getExternalChatSnippet());
                chatSettingsObj.put("chat_settings", newChatObj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatSettingsObj;
    }

    /**
     * Function to build chat settings object
     *
     * @return chat settings object
     *
     */
    protected JSONObject buildChatSettingsObj() {

        JSONObject chatSettingsObj = new JSONObject();

        try {

            JSONObject chatObj = new JSONObject();

            boolean is_default_site_added = false;

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
            sql.addSelectColumn(Column.getColumn("Chat_Settings", "*"));

            DataObject dataObject = resutil.get(sql);


            Iterator iter = dataObject.getRows("Chat_Settings");

            while (iter.hasNext()) {

                Row row = (Row) iter.next();

                String parameter = (String)row.get("PARAMETER");
                String value = (String)row.get("VALUE");

                // The default-site flag is kept out of the settings map. It appears only as the -1
                // pseudo site added to the sites array further down.
                if ("IS_DEFAULT_SITE_ADDED".equals(parameter)) {
                    is_default_site_added = Boolean.parseBoolean(value);
                } else {
                    // Every stored PARAMETER other than IS_DEFAULT_SITE_ADDED must have an entry
                    // in displayObj. getString throws for an unknown key, and the outer catch then
                    // returns an object without "chat_settings".
                    chatObj.put(displayObj.getString(parameter), value);
                }

            }

            // When no criteria has been saved, the lists are treated as exclusions.
            if (!chatObj.has("include_exclude_criteria")) {
                chatObj.put("include_exclude_criteria","EXCLUDE");
            }

            chatObj = addMissedParameters(chatObj);

            JSONArray groupArray = new JSONArray();

            SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
            sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups", "QUEUEID"));

            DataObject groupObject = resutil.get(sql_group);
            DataObject allQueuesDObj= ServiceDeskUtil.getInstance().getAllQueuesDOFromCache();

            if (groupObject.containsTable("Chat_Exclude_Groups")) {

                HashMap hash = getAllQueueMap();
                Iterator group_iter = groupObject.getRows("Chat_Exclude_Groups");

                while (group_iter.hasNext()) {

                    Row row = (Row) group_iter.next();
                    Long queueId = (Long) row.get("QUEUEID");
                    JSONObject groupObj = new JSONObject();
                    Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, 0);
                    Row groupRow = allQueuesDObj.getRow("QueueDefinition", groupCrit);
                    Long siteId  = (Long)groupRow.get("SITEID");

                    // Queues without a site get -1, so the front end can group them under the "no
                    // site" entry.
                    if(siteId==null){
                        siteId=-1l;
                    }

                    groupObj.put("id", queueId);
                    groupObj.put("siteid",siteId);
                    // A name missing from the map is null, and org.json drops a key put with null,
                    // so such entries carry no "name".
                    groupObj.put("name", hash.get(queueId));

                    groupArray.put(groupObj);
                }
            }

            chatObj.put("exclude_include_groups", groupArray);

            JSONArray sitesArray = new JSONArray();

            SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
            sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "SITEID"));
            sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites", "ID"));

            DataObject siteObject = resutil.get(sql_sites);

            if (siteObject.containsTable("Chat_Exclude_Sites")) {

                Map allSitesMap=getAllSiteMap();
                Iterator sites_iter = siteObject.getRows("Chat_Exclude_Sites");

                while (sites_iter.hasNext()) {

                    Row row = (Row) sites_iter.next();
                    Long siteId = (Long) row.get("SITEID");
                    JSONObject siteObj = new JSONObject();
                    siteObj.put("id", siteId);
                    siteObj.put("name", allSitesMap.get(siteId));

                    sitesArray.put(siteObj);
                }
            }

            if(is_default_site_added) {
                JSONObject siteObj = new JSONObject();
                // The id -1 stands for "no site". It matches the -1 used for queues without a site
                // and the -1 check in addExcludedDetails.
                siteObj.put("id",-1l);
                // The name is localized for the user who triggers the build. Because the result is
                // cached, later readers see that same text until the cache is rebuilt.
                Locale locale=ResourcesUtil.getInstance().getLocale(sdUtil.getUserId());
                SDResourceBundle bnd=new SDResourceBundle(locale);
                siteObj.put("name", bnd.getString("sdp.admin.technician.addtechnician.nosite"));
                sitesArray.put(siteObj);
            }

            chatObj.put("exclude_include_sites", sitesArray);

            JSONArray techArray = new JSONArray();

            SelectQueryImpl sql_techs = new SelectQueryImpl(Table.getTable("Chat_Exclude_Techs"));
            sql_techs.addSelectColumn(Column.getColumn("Chat_Exclude_Techs", "*"));

            DataObject techObject = resutil.get(sql_techs);

            if (techObject.containsTable("Chat_Exclude_Techs")) {

                Hashtable techTable = sdUtil.getAllTechnician();
                Iterator techs_iter = techObject.getRows("Chat_Exclude_Techs");

                while (techs_iter.hasNext()) {

                    Row row = (Row) techs_iter.next();

                    Long userId = (Long) row.get("TECHNICIANID");
                    JSONObject techObj = new JSONObject();
                    techObj.put("id", userId);
                    techObj.put("name", techTable.get(userId));

                    techArray.put(techObj);
                }
            }

            chatObj.put("exclude_include_technicians", techArray);
            chatObj.put("external_chat", getExternalChatSnippet());

            JSONArray userGroupArray = new JSONArray();

            SelectQueryImpl sql_user_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_UserGroups"));
            sql_user_group.addSelectColumn(Column.getColumn("Chat_Exclude_UserGroups", "*"));

            DataObject userGroupObject = resutil.get(sql_user_group);

            if (userGroupObject.containsTable("Chat_Exclude_UserGroups")) {

                Iterator user_group_iter = userGroupObject.getRows("Chat_Exclude_UserGroups");

                while (user_group_iter.hasNext()) {

                    Row row = (Row) user_group_iter.next();

                    Long userGroupid = (Long) row.get("USER_GROUPID");
                    JSONObject userGroupObj = new JSONObject();
                    userGroupObj.put("id", userGroupid);
                    userGroupObj.put("name", UserGroupUtil.getInstance().getUserGroupName(userGroupid));

                    userGroupArray.put(userGroupObj);
                }
            }

            chatObj.put("exclude_include_user_groups", userGroupArray);

            chatSettingsObj.put("chat_settings", chatObj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatSettingsObj;
    }

    protected HashMap getAllQueueMap() throws Exception {

        return QueueUtil.getInstance().getAllQueuesWithSite();
    }

    protected Map getAllSiteMap() throws Exception{
        return sdUtil.getAllSite(false);
    }

    /**
     * Function to add chat settings in db
     *
     * @return chat settings object
     *
     */
    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception {

        logger.log(Level.INFO, "updating chat settings............");

        // Only the first element of inputData is used. An empty array throws here, before the try,
        // and the exception reaches the caller.
        JSONObject chatSettingsObj = inputData.getJSONObject(0);

        try {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
            sql.addSelectColumn(Column.getColumn("Chat_Settings", "*"));

            DataObject dataObject = resutil.get(sql);

            JSONObject chatInputObj = getChatInputObj(chatSettingsObj);

            // Parameters are written only when Chat_Settings already holds rows. On an empty
            // table, chatInputObj is not saved, but the exclusion lists below still are.
            if (dataObject.containsTable("Chat_Settings")) {

                dataObject.getRows("Chat_Settings");

                Iterator<String> keys = chatInputObj.keys();

                while (keys.hasNext()) {

                    String key = keys.next();
                    // Every value is stored as its string form, for example true becomes "true".
                    String val = chatInputObj.get(key).toString();
                    Criteria crit = new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), key, 0);

                    Row chatRow = dataObject.getRow("Chat_Settings", crit);

                    // An existing parameter is updated in place. Only parameters not yet stored
                    // get a new row with a description.
                    if (chatRow != null) {
                        chatRow.set("VALUE", val);
                        dataObject.updateRow(chatRow);
                        continue;
                    }

                    Row row = new Row("Chat_Settings");
                    row.set("PARAMETER", key);
                    row.set("VALUE", val);

                    // This text is the default for any key not matched below, not just for auto
                    // request creation.
                    String description = "Allowed auto request creation or not";

                    if ("ALLOW_NEW_REQ_CHAT".equals(key)) {
                        description = "Whether new request chat is enabled or not";
                    } else if ("IS_EXT_CHAT_ENABLED".equals(key)) {
                        description = "Whether to load SDP chat as an external widget or not";
                    } else if ("CHAT_INC_EXC_CRIT".equals(key)) {
                        description = "Whether to include or exclude chat";
                    }
                    if ("IS_REQUESTER_CHAT_ENABLED".equals(key)) {
                        description = "Whether requester chat is enabled or not";
                    }
                    if ("AUTO_TECH_ASSIGN".equals(key)) {
                        description = "Allowed auto tech assign or not";
                    }
                    if ("MANDATE_SUPPORT_GROUP".equals(key)) {
                        description = "Mandate support group while intiating a new chat";
                    }
                    if ("IS_TECH_CHAT_ENABLED".equals(key)) {
                        description = "Whether technician chat is enabled or not";
                    }
                    if ("IS_COLLABORATORS_CHAT_ENABLED".equals(key)) {
                        description = "Whether collaborators chat is enabled or not";
                    }
                    row.set("DESCRIPTION", description);

                    dataObject.addRow(row);
                }

                resutil.update(dataObject);
            }

            // This receives the same dataObject, so the default-site flag row can be found and
            // removed or re-added in it.
            addExcludedDetails(chatSettingsObj, dataObject);

            sdUtil.populateSystemLog("Chat", "Chat Settings", "Chat Settings Updated", "", 2, 2, userId);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The response is read back through getChatSettingsObj, not echoed from the input, so the
        // caller sees what is stored.
        return getChatSettingsObj();
    }

    /**
     * Function to replace the excluded/included groups, technicians, sites and user groups
     * @param chatSettingsObj
     * @param dataObject
     * @return void
     *
     */
    protected void addExcludedDetails(JSONObject chatSettingsObj, DataObject dataObject) throws Exception {

        // Each list is touched only when its key is present. An absent key leaves the stored list
        // unchanged, and an empty array clears it.
        if (chatSettingsObj.has("exclude_include_groups")) {

            // Existing rows are removed first, so the submitted array replaces the stored list
            // instead of merging with it.
            deleteTableRows("Chat_Exclude_Groups", "QUEUEID");

            JSONArray groupArray = chatSettingsObj.getJSONArray("exclude_include_groups");
            int size = groupArray.length();

            if (size > 0) {

                // Submitted group ids are checked against the defined groups, and only known ids
                // are stored.
                Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                JSONArray newGroupArray = new JSONArray();

                for (int i = 0; i < size; i++) {
                    JSONObject obj = groupArray.getJSONObject(i);
                    Long groupId = obj.getLong("id");
                    // Ids not found among the defined groups are dropped silently. If none remain,
                    // the table stays empty.
                    if (groupTable.containsKey(groupId)) {
                        newGroupArray.put(groupId);
                    }
                }

                size = newGroupArray.length();

                if (size > 0) {
                    addTableRows("Chat_Exclude_Groups", "QUEUEID", newGroupArray, size);
                }
            }
        }

        if (chatSettingsObj.has("exclude_include_technicians")) {

            deleteTableRows("Chat_Exclude_Techs", "TECHNICIANID");

            JSONArray techArray = chatSettingsObj.getJSONArray("exclude_include_technicians");
            int size = techArray.length();

            ArrayList exclude_include_tech_list = new ArrayList();

            if (size > 0) {

                // Only ids of existing technicians are stored. Unknown ids are skipped.
                Hashtable allTechTable = sdUtil.getAllTechnician();
                JSONArray newTechArray = new JSONArray();

                for (int i = 0; i < size; i++) {
                    JSONObject obj = techArray.getJSONObject(i);
                    Long techId = obj.getLong("id");
                    if (allTechTable.containsKey(techId)) {
                        newTechArray.put(techId);
                        exclude_include_tech_list.add(techId);
                    }
                }

                size = newTechArray.length();

                if (size > 0) {
                    addTableRows("Chat_Exclude_Techs", "TECHNICIANID", newTechArray, size);
                }
            }
        }

        if (chatSettingsObj.has("exclude_include_sites")) {

            deleteTableRows("Chat_Exclude_Sites", "SITEID");

            // The default-site flag is removed on every site update and re-added only when -1 is
            // submitted again. This keeps it in step with the current selection.
            Criteria crit = new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), "IS_DEFAULT_SITE_ADDED", 0);

            Row defaultSiteRow = dataObject.getRow("Chat_Settings", crit);

            if (defaultSiteRow != null) {
                dataObject.deleteRow(defaultSiteRow);
                resutil.update(dataObject);
            }

            JSONArray siteArray = chatSettingsObj.getJSONArray("exclude_include_sites");
            int size = siteArray.length();

            if (size > 0) {

                JSONArray newSiteArray = new JSONArray();

                Map allSitesMap=sdUtil.getAllSite(false);

                for (int i = 0; i < size; i++) {

                    JSONObject obj = siteArray.getJSONObject(i);
                    Long siteId = obj.getLong("id");

                    // -1 is the "no site" entry. It is recorded as the IS_DEFAULT_SITE_ADDED flag,
                    // never as a row in Chat_Exclude_Sites.
                    if (siteId == -1) {

                        Row row = new Row("Chat_Settings");
                        row.set("PARAMETER", "IS_DEFAULT_SITE_ADDED");
                        row.set("VALUE", "true");
                        row.set("DESCRIPTION", "Whether default site is selected or not");

                        dataObject.addRow(row);
                        resutil.update(dataObject);
                    } else if (allSitesMap.containsKey(siteId)) {
                        newSiteArray.put(siteId);
                    }
                }

                size = newSiteArray.length();

                if (size > 0) {
                    addTableRows("Chat_Exclude_Sites", "SITEID", newSiteArray, size);
                }
            }
        }

        if (chatSettingsObj.has("exclude_include_user_groups")) {

            deleteTableRows("Chat_Exclude_UserGroups", "USER_GROUPID");

            JSONArray userGroupArray = chatSettingsObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();

            if (size > 0) {

                ArrayList userGroupList = UserGroupUtil.getInstance().getUserGroupList();
                JSONArray newUserGroupArray = new JSONArray();

                for (int i = 0; i < size; i++) {
                    JSONObject obj = userGroupArray.getJSONObject(i);
                    Long userGroupId = obj.getLong("id");
                    // Only user group ids present in the current user group list are kept.
                    if (userGroupList.contains(userGroupId)) {
                        newUserGroupArray.put(userGroupId);
                    }
                }

                size = newUserGroupArray.length();

                if (size > 0) {
                    addTableRows("Chat_Exclude_UserGroups", "USER_GROUPID", newUserGroupArray, size);
                }
            }
        }
    }

    /**
     * Function to delete rows in db
     * @param tableName
     * @param columnName
     * @return void
     *
     */
    protected void deleteTableRows(String tableName, String columnName) throws Exception {

        try {

            // A failure here is only printed. The caller still goes on to add the new rows.
            Criteria del_crit = new Criteria(Column.getColumn(tableName, columnName), null, 1);
            resutil.delete(del_crit);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function to add rows in db
     * @param tableName
     * @param columnName
     * @param array
     * @param size
     * @return void
     *
     */
    protected void addTableRows(String tableName, String columnName, JSONArray array, int size) throws Exception {

        // All rows are collected into one data object and added in a single call. size must not
        // exceed array.length().
        DataObject exclude_obj = DataAccessUtil.getInstance().constructDataObject();

        for (int i = 0; i < size; i++) {

            // getLong is outside the try, so a non-numeric element throws and none of the rows are
            // added. Duplicate ids are not collapsed, and each occurrence becomes its own row.
            Long id = array.getLong(i);
            try {
                Row row = new Row(tableName);
                row.set(columnName, id);
                exclude_obj.addRow(row);
            } catch (Exception ex) {

            }
        }
        resutil.add(exclude_obj);
    }
}
