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
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.List;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpServletResponse;
import com.adventnet.ds.query.Range;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import org.apache.commons.lang3.StringEscapeUtils;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import java.util.Set;
import java.util.TreeMap;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.ModeUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import java.util.Enumeration;
import com.adventnet.servicedesk.common.DateTime;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Channel;
import com.adventnet.ds.query.DerivedColumn;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.sdpapi.notification.SDPAPIMobileDeviceUtil;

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
            displayObj.put("ALLOW_CLOSED_REQ_CHAT", "allow_closed_req_chat");
            displayObj.put("ALLOW_CHAT_DURING_OP_HOURS", "allow_chat_during_op_hours");
            displayObj.put("MISSED_CHAT_NOTIFICATION", "missed_chat_notification");
            displayObj.put("CLOSED_CHAT_NOTIFICATION", "closed_chat_notification");
            displayObj.put("AUTOCLOSE_IDLE_CHATS", "autoclose_idle_chats");
            displayObj.put("AUTOCLOSE_IDLE_CHATS_TIME", "autoclose_idle_chats_time");
            displayObj.put("MISSED_CHAT_REQUEST", "missed_chat_request");
            displayObj.put("MISSED_CHAT_REQUEST_TEMPLATE", "missed_chat_request_template");
            displayObj.put("CLOSED_CHAT_REQUEST_TEMPLATE", "closed_chat_request_template");

        } catch (Exception e) {
        }
    }

    /**
     * Function to return instance of ChatUtil
     *
     * @return Instant object of ChatUtil class.
     *
     */
    public static synchronized ChatUtil getInstance() {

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
                    Criteria groupCrit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL);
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
                    Criteria crit = new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), key, QueryConstants.EQUAL);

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
            Criteria crit = new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), "IS_DEFAULT_SITE_ADDED", QueryConstants.EQUAL);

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
            Criteria del_crit = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.NOT_EQUAL);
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
    
    	/**
    	 * Maps API setting keys to column-style keys. Only keys present in the input are copied,
    	 * so an empty input gives an empty object and absent settings stay untouched.
    	 */
    	protected JSONObject getChatInputObj(JSONObject chatSettingsObj)throws Exception{
    		JSONObject obj = new JSONObject();
    		if (chatSettingsObj.has("is_enabled")) {
    			obj.put("IS_CHAT_ENABLED", chatSettingsObj.get("is_enabled"));
    		}
    		if (chatSettingsObj.has("wait_time")) {
    			int chat_wait_time = chatSettingsObj.getInt("wait_time");
    			// Wait times above 300 are stored as 300L, and smaller values, including
    			// negatives, are copied unchanged. For example, 450 becomes 300 and 120 stays 120.
    			// getInt throws if wait_time is not numeric.
    			if (chat_wait_time > 300) {
    				// cap the wait time at 300
    				obj.put("CHAT_WAIT_TIME", new Long(300L));
    			}
    			else {
    				obj.put("CHAT_WAIT_TIME", chatSettingsObj.get("wait_time"));
    			}
    		}
    		if (chatSettingsObj.has("missed_message")) {
    			obj.put("MISSED_CHAT_MESSAGE", chatSettingsObj.get("missed_message"));
    		}
    		if (chatSettingsObj.has("transfer_message")) {
    			obj.put("TRANSFER_CHAT_MESSAGE", chatSettingsObj.get("transfer_message"));
    		}
    		if (chatSettingsObj.has("welcome_message")) {
    			obj.put("WELCOME_CHAT_MESSAGE", chatSettingsObj.get("welcome_message"));
    		}
    		if(chatSettingsObj.has("auto_req_creation")){
    			obj.put("AUTO_REQUEST_CREATION", chatSettingsObj.get("auto_req_creation"));
    		}
    		if (chatSettingsObj.has("is_requester_chat_enabled")) {
    			obj.put("IS_REQUESTER_CHAT_ENABLED", chatSettingsObj.get("is_requester_chat_enabled"));
    		}
    		if (chatSettingsObj.has("is_ext_chat_enabled")) {
    			obj.put("IS_EXT_CHAT_ENABLED", chatSettingsObj.get("is_ext_chat_enabled"));
    		}
    	
    		if(chatSettingsObj.has("include_exclude_criteria")){
    			// getString requires a string value. Anything other than "include" in any case
    			// becomes EXCLUDE; for example, "Include" gives INCLUDE and "none" gives EXCLUDE.
    			if (chatSettingsObj.getString("include_exclude_criteria").equalsIgnoreCase("INCLUDE")) {
    	    			obj.put("CHAT_INC_EXC_CRIT", "INCLUDE");
    	    		}
    	    		else {
    	    			obj.put("CHAT_INC_EXC_CRIT", "EXCLUDE");
    	    		}
    		}
    	
    		if(chatSettingsObj.has("allow_new_req_chat")){
    			obj.put("ALLOW_NEW_REQ_CHAT", chatSettingsObj.get("allow_new_req_chat"));
    		}
    		if(chatSettingsObj.has("auto_tech_assign")){
    			obj.put("AUTO_TECH_ASSIGN", chatSettingsObj.get("auto_tech_assign"));
    		}
    		if(chatSettingsObj.has("mandate_support_group")){
    			obj.put("MANDATE_SUPPORT_GROUP", chatSettingsObj.get("mandate_support_group"));
    		}
    		if (chatSettingsObj.has("is_tech_chat_enabled")) {
    			obj.put("IS_TECH_CHAT_ENABLED", chatSettingsObj.get("is_tech_chat_enabled"));
    		}
    		if (chatSettingsObj.has("is_collaborators_chat_enabled")) {
    			obj.put("IS_COLLABORATORS_CHAT_ENABLED", chatSettingsObj.get("is_collaborators_chat_enabled"));
    		}
    		return obj;
    	}
    	
    	/**
    	 * Each count is a string. A status missing from ChatStates passes a null ID into the count
    	 * query.
    	 */
    	public JSONObject getChatSummaryObj() throws Exception {
    		JSONObject chatSummaryObj = new JSONObject();
    		JSONObject chatObj = new JSONObject();
    		chatObj.put("ongoing", getChatStatusSize(getChatStatusID("ongoing"), "ongoing"));
    		chatObj.put("unpicked", getChatStatusSize(getChatStatusID("unpicked"), "unpicked"));
    		chatObj.put("missed", getChatStatusSize(getChatStatusID("missed"), "missed"));
    		chatSummaryObj.put("chat_summary", chatObj);
    		
    		return chatSummaryObj;
    	}    

    /**
     * Counts chats of one status that belong to the requester_chat entity and returns the count as
     * a string. This method never throws; errors give "0".
     */
    private String getChatStatusSize(Long statusId, String chatType) throws Exception{
    		int size = 0;
    		try {
    			SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
    					
                Criteria chatCrit =  new Criteria(Column.getColumn("Chat","STATUS"),statusId,QueryConstants.EQUAL);
                // Only requester_chat chats are counted, whatever the status.
                chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
    			
    			Column c = Column.getColumn("Chat", "STATUS").count();
    			c.setColumnName("STATUS");
    			
    			if ("unpicked".equals(chatType)) {
    				// The cutoff is the current time in milliseconds minus getChatWaitTime(), so
    				// only chats whose START meets that bound count as unpicked.
    				long time = new Long(System.currentTimeMillis()) - getChatWaitTime();
    				chatCrit =  chatCrit.and(new Criteria(new Column("Chat", "START"),Long.valueOf(time),QueryConstants.GREATER_THAN));
    			}
    			
    			sqlImpl.setCriteria(chatCrit);
    			sqlImpl.addSelectColumn(c);
    					
    			CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().getTableModel(sqlImpl);
    			if (model != null) {
    				// The count is the single cell at row 0, column 0. Any failure, including a
    				// non-Integer value, lands in the catch, and the count stays "0".
    				Object obj = model.getValueAt(0, 0);
    				size = (Integer) obj;
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		return Integer.toString(size);
    	}

    	/**
    	 * Converts an API chat type to its ChatStates ID through the cached table. It returns null
    	 * when the table or the matching row is absent, and an unknown type resolves to the
    	 * Running state.
    	 */
    	public Long getChatStatusID(String chatType) throws Exception {
    		// getChatStatusName(Long) reads and fills the same CHATSTATES_LIST entry, so both
    		// methods must load the table the same way.
    		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
    		if (chatStatesObj == null) {
    			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
    			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
    			chatStatesObj = DataAccessUtil.getInstance().get(sql);

    			ArrayList list = new ArrayList(1);
    			list.add("ChatStates");
    			// The cached object is registered with ChatStates as its only dependent table.
    			CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
    		}
    		if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
    			Criteria crit = new Criteria(new Column("ChatStates", "STATUS"), getChatStatusType(chatType), QueryConstants.LIKE, false);
    			Row row = chatStatesObj.getRow("ChatStates", crit);
    			if (row != null) {
    				Long statusId = (Long) row.get("ID");
    				return statusId;
    			}
    		}
    		return null;
    	}

        private String getChatStatusName(Long statusId) throws Exception{
    		DataObject chatStatesObj = (DataObject) CacheUtil.getFromCache("CHATSTATES_LIST");
    		if (chatStatesObj == null) {
    			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatStates"));
    			sql.addSelectColumn(Column.getColumn("ChatStates", "*"));
    			chatStatesObj = DataAccessUtil.getInstance().get(sql);

    			ArrayList list = new ArrayList(1);
    			list.add("ChatStates");
    			CacheUtil.addToCache("CHATSTATES_LIST", chatStatesObj, list);
    		}
    		if (chatStatesObj != null && chatStatesObj.containsTable("ChatStates")) {
    			Criteria crit = new Criteria(new Column("ChatStates", "ID"), statusId, QueryConstants.EQUAL);
    			Row row = chatStatesObj.getRow("ChatStates", crit);
    			if (row != null) {
    				String status = (String) row.get("STATUS");
    				return status;
    			}
    		}
    		return null;
        }

    	/**
    	 * Converts a stored status to its API name. Any other value, null included, yields
    	 * "Running", which is not an API name.
    	 */
    	private String getChatStatusName(String chatType) {
    		if ("Running".equals(chatType)) {
    			return "ongoing";
    		}
    		else if ("New".equals(chatType)) {
    			return "unpicked";
    		}
    		else if ("Dropped".equals(chatType)) {
    			return "missed";
    		}
    		else if ("Completed".equals(chatType)) {
    			return "completed";
    		}
    		else {
    			return "Running";
    		}
    	}

    	/**
    	 * Inverse of the method above; unrecognized or null types map to "Running", so they are
    	 * treated as ongoing.
    	 */
    	private String getChatStatusType(String chatType) {
    		if ("ongoing".equals(chatType)) {
    			return "Running";
    		}
    		else if ("unpicked".equals(chatType)) {
    			return "New";
    		}
    		else if ("missed".equals(chatType)) {
    			return "Dropped";
    		}
    		else if ("completed".equals(chatType)) {
    			return "Completed";
    		}
    		else {
    			return "Running";
    		}
    	}

    	/**
    	 * Returns null when ReportUtil gives no range, so callers must check before combining it.
    	 * Entries 0 and 1 bound the column from both sides.
    	 */
    	public Criteria getChatTimeCriteria(String chatType,String column) throws Exception {
    		Criteria chatTimeCrit = null;
    		ArrayList dateList = ReportUtil.getInstance().getFromToDate(chatType);
    			if (dateList != null) {
    				chatTimeCrit = new Criteria(new Column("Chat", column), dateList.get(0), QueryConstants.GREATER_EQUAL);
    				chatTimeCrit = chatTimeCrit.and(new Criteria(new Column("Chat", column), dateList.get(1), QueryConstants.LESS_EQUAL));
    		}
    		return chatTimeCrit;
    	}
    	
    	/**
    	 * Returns the first listed user whose id differs from currentUserId, or null when there is
    	 * none or on any error. With more than two users, the order from getChatUsers decides
    	 * which user is returned.
    	 */
    	public Long getChatOtherUserId(Long chatId, Long currentUserId) throws Exception {
    		Long otherUserId = null;
    		try {
    			ArrayList chat_users = getChatUsers(chatId);
    			int len = chat_users.size();
    			for (int j=0;j<len;j++) {
    				String techId = (String) chat_users.get(j);
    				if (!techId.equals(currentUserId.toString())) {
    					return new Long(techId);
    				}
    			}
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		return otherUserId;
    	}

    	/**
    	 * Lists the caller's ongoing chats as JSON, and the result depends on the session user
    	 * type; any other type gets an empty array. sdUtil and notifUtil must be set beforehand,
    	 * since sdUtil is read before the try. Any later exception is printed, and the array is
    	 * returned with whatever was added before the failure.
    	 */
    	public JSONArray getUserActiveChats(Long userId, SDPAPIForm apiForm) throws Exception{		
    		JSONArray chatAray = new JSONArray();
    		String sdp_user_type = sdUtil.getUserType();
    		try {
    			if ("Requester".equals(sdp_user_type)) {
    				Table chatTable = new Table("Chat");
    				SelectQuery selectQuery = new SelectQueryImpl(chatTable);
    				Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" },
    						Join.LEFT_JOIN);					
    				Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" }, Join.LEFT_JOIN);
    				selectQuery.addJoin(chatWOJoin);
    				selectQuery.addJoin(chatUsersJoin);
    				Criteria crit = new Criteria(Column.getColumn("ChatUsers", "STATUS"),"active",QueryConstants.LIKE);
    				crit = crit .and(new Criteria(Column.getColumn("ChatUsers","USERID"), userId, QueryConstants.EQUAL));
    				crit = crit .and(new Criteria(Column.getColumn("Chat","STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL));
    				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL);
    				chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), QueryConstants.EQUAL));
    				crit = crit.and(chatTypeCrit);
    				selectQuery.setCriteria(crit);
    				selectQuery.addSelectColumn(new Column("Chat", "ID"));
    				selectQuery.addSelectColumn(new Column("Chat", "SENDERID"));
    				selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITY"));
    				selectQuery.addSelectColumn(new Column("Chat", "CHAT_ENTITYID"));
    				selectQuery.addSelectColumn(new Column("Chat", "START"));
    				selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
    				selectQuery.addSelectColumn(new Column("Chat", "SERVICEID"));
    				selectQuery.addSelectColumn(new Column("Chat", "HELPDESKID"));
    				selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));

    				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
    				if(!chatObj.isEmpty()){
    					Iterator iter = chatObj.getRows("Chat");
    					while(iter.hasNext()){
    						Row chatRow = (Row)iter.next();
    						Long chat_Id = (Long)chatRow.get("ID");
    						JSONObject chat_Obj = new JSONObject();
    						chat_Obj.put("id", chat_Id);
    						Long statusId = (Long)chatRow.get("STATUS");
    						String status_name = getChatStatusName(statusId);
    						// Two hops are needed: stored ID to stored status such as "Running",
    						// then to the API name "ongoing". An unknown ID gives null, and null
    						// ends as "Running".
    						status_name = getChatStatusName(status_name);
    						Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
    						String chat_entity_str = getChatEntityString(chat_entity);
    						chat_Obj.put("chat_entity", chat_entity_str);							
    						if ("ongoing".equals(status_name)) {
    							Long otherUserId = getChatOtherUserId(chat_Id, userId);
    							if (otherUserId != null) {
    								chat_Obj.put("other_user", getChatUserObject(otherUserId, null, true));
    							}
    						}
    						Long star_tTime = (Long)chatRow.get("START");
    						if(star_tTime != null){
    							JSONObject timeObj = getTimeObject(star_tTime, userId);
    							chat_Obj.put("start_time", timeObj);
    						}														
    						Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, QueryConstants.EQUAL);
    						Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);
    						
    						if(wo_row != null){
    							chat_Obj.put("request_id", (Long)wo_row.get("REQUESTID"));
    						}
                                                    Long serviceID = (Long) chatRow.get("SERVICEID");
                                                    if (serviceID != null) {
                                                        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                                                        chat_Obj.put("serviceName",serviceName);
                                                    }
                                                    Long helpdeskId = (Long) chatRow.get("HELPDESKID");
                                                    String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                                                    chat_Obj.put("status", status_name);
                                                    chat_Obj.put("portalid", helpdeskId);
                                                    chat_Obj.put("portal_status", portalStatus);
                                                    chatAray.put(chat_Obj);
    					}
    				}
    				// requester chat memory table
    				List<Message> chatMessageList = notifUtil.getRequesterChatMemoryMessages(userId.toString());										
    				// In-memory requester chats have no Chat row yet. They are always reported as
    				// unpicked requester_chat entries and follow the persisted chats in the array.
    				for (Message chat_mesg : chatMessageList) {
    					JSONObject chat_Obj = new JSONObject();
    					String id = chat_mesg.getId();
    					String chatMesg = chat_mesg.getMessage();
    					// The message body must be JSON and the id must parse as a Long. Otherwise
    					// the outer catch ends the whole listing with the chats collected so far.
    					JSONObject chatMesgObj = new JSONObject(chatMesg);
    					if (chatMesgObj.has("workorder")) {
    						chat_Obj.put("request_id", chatMesgObj.get("workorder"));
    					}
    					chat_Obj.put("id", new Long(id));
    					Long created_time = chat_mesg.getCreationTime();
    					JSONObject timeObj = getTimeObject(created_time, userId);
    					chat_Obj.put("start_time", timeObj);
    					chat_Obj.put("status", "unpicked");
    					chat_Obj.put("chat_entity", "requester_chat");
                                            chat_Obj.put("serviceName", chatMesgObj.optString("serviceName"));
                                            chatAray.put(chat_Obj);
    				}								
    			}
    			else if ("Technician".equals(sdp_user_type)) {				
    				SelectQuery selectQuery = getChatUsersSelectQuery();				
    				Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" }, Join.LEFT_JOIN);
    				selectQuery.addJoin(chatWOJoin);
    				selectQuery.addSelectColumn(new Column("Chat", "TITLE"));
    				selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));								
    				Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.LIKE);
    				Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
    				Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL);
    				Criteria chatTypeCrit = new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), QueryConstants.EQUAL);
    				// When requester chat is off for this technician, crit is dropped so that only
    				// session-held technician chats can match. With no such chats the empty array
    				// is returned before any query runs.
    				if (isRequeterChatEnabledForTech(userId)) {
    					chatTypeCrit = chatTypeCrit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
    				}
    				else {
    					crit = null;
    					HttpSession session = apiForm.getHttpWrapper().getSession();
    					ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
    					int tech_len = 0;
    					if (techToTechList != null) {
    						tech_len = techToTechList.size();
    					}
    					if (tech_len == 0) {
    						return chatAray;
    					}
    				}
    				// without requester chats only the technician chats from the session are listed
    				if (crit != null) {
    					crit = crit.and(chatTypeCrit);
    				}
    				if (apiForm != null) {									
    					HttpSession session = apiForm.getHttpWrapper().getSession();
    					ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
    					if (techToTechList != null) {
    						// The session list is pruned to chats that are still Running and in
    						// which this user is still active. It is written back only when its
    						// size changed, so an unchanged list keeps the same session object.
    						ArrayList newTechToTechList = new ArrayList();
    						int length = techToTechList.size();
    						for (int i = 0; i < length; i++) {
    							Long chatId = (Long) techToTechList.get(i);
    							String chat_status = getChatStatus(chatId);
    							if (isActiveChatUser(chatId, userId) && ("Running".equals(chat_status))) {
                                                            newTechToTechList.add(techToTechList.get(i));
    							}
    						}
    						int new_length = newTechToTechList.size();
    						if (length != new_length) {
    							session.setAttribute("USER_TECH_CHATS", newTechToTechList);
    						}
    						// The remaining ids are ORed onto the status criteria, so these chats
    						// are listed even when their entity type is not in chatTypeCrit.
    						Criteria chatIdsCrit = new Criteria(Column.getColumn("Chat", "ID"), newTechToTechList.toArray(), QueryConstants.IN);
    						crit = (crit != null) ? crit.or(chatIdsCrit) : chatIdsCrit;
    					}
    				}
    				selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));																
    				// Rows are sorted by the time the user joined the chat.
    				selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
    				
    				DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);									
    				if (!chatObj.isEmpty()) {						
    					Iterator iter = chatObj.getRows("Chat");
    					while(iter.hasNext()){
    						Row chatRow = (Row)iter.next();
    						Long chat_Id = (Long)chatRow.get("ID");
    						Integer chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
    						String chat_entity_str = getChatEntityString(chat_entity);	
    						JSONObject chat_Obj = new JSONObject();
    						chat_Obj.put("id", chat_Id);
    						String title = (String)chatRow.get("TITLE");
    						Long star_tTime = (Long)chatRow.get("START");							
    						Long user_Id = (Long)chatRow.get("SENDERID");
    						Long chat_entityId = (Long)chatRow.get("CHAT_ENTITYID");
    						Long helpdeskId = (Long)chatRow.get("HELPDESKID");
    						String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
                                                    Long serviceID = (Long) chatRow.get("SERVICEID");
    						// For technician and tech-requester chats the person shown is the
    						// other participant, not the sender. That user id also drives
    						// start_time and the requester/other_user objects below.
    						if ("technician_chat".equals(chat_entity_str) || "tech_req_chat".equals(chat_entity_str)) {
    							user_Id = getChatOtherUserId(chat_Id, userId);
    						}							
    						// The chat_entity string comes from the stored integer, and
    						// is_tech_chat decides how the user object is built.
    						chat_Obj.put("chat_entity", chat_entity_str);
    						chat_Obj.put("chat_entityId", chat_entityId);
    						Boolean is_tech_chat = isChatForTechnicians(chat_entity);
    						chat_Obj.put("is_tech_chat", is_tech_chat);
    						chat_Obj.put("portalid", helpdeskId);
                                                    chat_Obj.put("portal_status", portalStatus);
    						if ("support_group_chat".equals(chat_entity_str)) {
    							title = getChatTitleForSupportGroupChat(chat_entityId, title);
    						}							
    						if (title != null) {
    							chat_Obj.put("title", title);
    						}								
    						if(star_tTime != null){
    							// start_time is built for user_Id, the sender or other
    							// participant, not for the viewing user as in the requester
    							// branch.
    							JSONObject timeObj = getTimeObject(star_tTime, user_Id);
    							chat_Obj.put("start_time", timeObj);
    						}
    						if (user_Id != null) {
                                                            // The same object is stored under both requester and
                                                            // other_user.
                                                            JSONObject requesterObj = getChatUserObject(user_Id, null, is_tech_chat);
    							chat_Obj.put("requester", requesterObj);
    							chat_Obj.put("other_user", requesterObj);
    						}
                                                    if (serviceID != null) {
                                                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                                                            chat_Obj.put("serviceName", serviceName);
                                                    }
    						Long statusId = (Long)chatRow.get("STATUS");
    						String status_name = getChatStatusName(statusId);
    						chat_Obj.put("status", getChatStatusName(status_name));
    						
    						Criteria wo_crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chat_Id, QueryConstants.EQUAL);							
    						Row wo_row = chatObj.getRow("ChatRequestMap", wo_crit);							
    						if (wo_row != null) {
    							chat_Obj.put("request_id", (Long)wo_row.get("REQUESTID"));
    						}
                                                    chatAray.put(chat_Obj);
                                                }
    					// Returns early only when rows were found; an empty result falls through
    					// to the same empty array below.
    					return chatAray;
    				}
    			}						
    		} 
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    		return chatAray;
    	}

    /**
     * Returns at most one entry, holding chat_id and chat_infoid of the user's newest ongoing Zia
     * chat in which the user is an active participant. The array is empty when nothing matches or
     * the query throws.
     */
    public JSONArray getUserActiveZiaChats(Long userId) {
    	JSONArray chatAray = new JSONArray();
    	try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Chat"));
            selectQuery.addSelectColumn(Column.getColumn("Chat","ID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info","CHAT_INFOID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat_Info","CHATID"));
            selectQuery.addSelectColumn(Column.getColumn("ChatUsers","ID"));
            selectQuery.addSelectColumn(Column.getColumn("Chat","LAST_MESG_TIME"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(chatUsersJoin);
            Join chatinfoJoin = new Join("Chat", "Chat_Info", new String[] { "ID" }, new String[] { "CHATID" }, Join.LEFT_JOIN);
            selectQuery.addJoin(chatinfoJoin);
            Criteria chatUserCrit = new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.LIKE);
            Criteria chatUserIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
        	Criteria crit = new Criteria(Column.getColumn("Chat","STATUS"),getChatStatusID("ongoing"),QueryConstants.EQUAL);
        	crit = crit.and(new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getZiaChatEntity() , QueryConstants.EQUAL));
        	selectQuery.setCriteria(chatUserCrit.and(chatUserIdCrit).and(crit));
        	selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info","CHAT_INFOID"), false)); // recent chat ack will have higher id
        	// Only the first row under the descending CHAT_INFOID sort is kept.
        	selectQuery.setRange(new Range(0, 1));
        	DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        	if(!chatObj.isEmpty()) {
        		JSONObject chat_Obj = new JSONObject();
                Row chatrow = chatObj.getFirstRow("Chat_Info");
                Long chat_id = (Long) chatrow.get("CHATID");
                Long chat_infoid = (Long) chatrow.get("CHAT_INFOID");
                chat_Obj.put("chat_id", chat_id).put("chat_infoid",chat_infoid).put("last_chat_time", chatObj.getFirstValue("Chat", "LAST_MESG_TIME"));
        		chatAray.put(chat_Obj);
        	}
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	return chatAray;
    }

    /**
     * Lists chats for one filter, which defaults to "ongoing". Filters carrying a period suffix
     * are split into a status and a START-time criterion. A filter with no known status yields an
     * empty array. Any exception is printed, and the chats built so far are returned.
     */
    public JSONArray getTypeChat(JSONObject listInfoJson) throws Exception
        {
        JSONArray chatAray = new JSONArray();
        try
            {
            String chatType = "ongoing";
            Criteria chatTimeCrit = null;
            if (listInfoJson.has("filter"))
                {
                chatType = listInfoJson.getString("filter");
                }
            if ("missed_today".equals(chatType) || "missed_this_week".equals(chatType) || "missed_this_month".equals(chatType) || "missed_this_year".equals(chatType) || "missed_last_year".equals(chatType))
                {
                // strip the "missed_" prefix to get the time period
                String new_chat_type = chatType.substring(7, chatType.length());
                // "missed_this_week" becomes "this_week", because "missed_" is 7 characters long.
                chatTimeCrit = getChatTimeCriteria(new_chat_type, "START");
                chatType = "missed";
                }
            if ("completed_today".equals(chatType) || "completed_this_week".equals(chatType) || "completed_this_month".equals(chatType) || "completed_this_year".equals(chatType) || "completed_last_year".equals(chatType))
                {
                // strip the "completed_" prefix to get the time period
                String new_chat_type = chatType.substring(10, chatType.length());
                // "completed_last_year" becomes "last_year", because "completed_" is 10 characters
                // long. The period is still matched against START, not FINISH.
                chatTimeCrit = getChatTimeCriteria(new_chat_type, "START");
                chatType = "completed";
                }
            // A null id means the filter names no known status, so an empty list is returned.
            Long statusId = getChatStatusID(chatType);
            if (statusId == null)
                {
                return chatAray;
                }
            String sortBy = "D";
            boolean sort_type = true;
            int start = 0;
            int rowCount = 25;
            JSONObject search_field_obj = new JSONObject();
            if (listInfoJson.has("start_index"))
                {
                start = listInfoJson.getInt("start_index");
                }
            if (listInfoJson != null && listInfoJson.has("row_count"))
                {
                // row_count takes precedence over end_index. A value above 100 falls back to the
                // default of 25, not to 100.
                rowCount = listInfoJson.getInt("row_count");
                if (rowCount > 100)
                    {
                    rowCount = 25;
                    }
                }
            else if (listInfoJson != null && listInfoJson.has("end_index"))
                {
                int end = listInfoJson.getInt("end_index");
                // end_index is inclusive: start 10 and end 19 give 10 rows.
                rowCount = end - start + 1;
                }
            if (listInfoJson.has("sort_order"))
                {
                sortBy = listInfoJson.getString("sort_order");
                if ("A".equals(sortBy))
                    {
                    // Any sort_order other than "A" keeps the descending default.
                    sort_type = false;
                    }
                }
            if (listInfoJson.has("search_fields"))
                {
                Object search_field_str = listInfoJson.get("search_fields");
                // search_fields may arrive as an empty string. Only a non-empty value is read as
                // an object, since getJSONObject would throw on a string.
                if (!"".equals(search_field_str))
                    {
                    search_field_obj = listInfoJson.getJSONObject("search_fields");
                    }
                }
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);
            Long chatUserId = null;
            Long chat_wait_time = getChatWaitTime();
            Criteria chatCrit = new Criteria(new Column("Chat", "STATUS"), statusId, QueryConstants.EQUAL);
            if ("unpicked".equals(chatType))
                {
                // The cutoff is the current time minus the chat wait time. The same wait value
                // sets expiry_time for these chats below.
                long time = new Long(System.currentTimeMillis()) - chat_wait_time;
                chatCrit = chatCrit.and(new Criteria(new Column("Chat", "START"), Long.valueOf(time), QueryConstants.GREATER_THAN));
                }
            if (search_field_obj.has("group"))
                {
                JSONObject group_type = search_field_obj.getJSONObject("group");
                if (group_type.has("id"))
                    {
                    chatCrit = chatCrit.and(new Criteria(new Column("Chat", "GROUPID"), Long.valueOf(group_type.getLong("id")), QueryConstants.EQUAL));
                    }
                }
            if (search_field_obj.has("site"))
                {
                JSONObject site_type = search_field_obj.getJSONObject("site");
                if (site_type.has("id"))
                    {
                    chatCrit = chatCrit.and(new Criteria(new Column("Chat", "SITEID"), Long.valueOf(site_type.getLong("id")), QueryConstants.EQUAL));
                    }
                }
            if (search_field_obj.has("requester"))
                {
                JSONObject requester_type = search_field_obj.getJSONObject("requester");
                if (requester_type.has("id"))
                    {
                    chatCrit = chatCrit.and(new Criteria(new Column("Chat", "SENDERID"), Long.valueOf(requester_type.getLong("id")), QueryConstants.EQUAL));
                    }
                }
            if (search_field_obj.has("technician"))
                {
                JSONObject tech_type = search_field_obj.getJSONObject("technician");
                if (tech_type.has("id"))
                    {
                    Table chatUsersTable = new Table("ChatUsers");
                    SelectQuery sq1 = new SelectQueryImpl(chatUsersTable);
                    // Selected as a distinct CHATID so that one chat listed several times for the
                    // technician contributes a single id.
                    Column dist = new Column("ChatUsers", "CHATID").distinct();
                    dist.setColumnName("CHATID");
                    dist.setColumnAlias("CHATID");
                    dist.setTableAlias("ChatUsers");
                    Join join = new Join("ChatUsers", "Chat", new String[] { "CHATID" }, new String[] { "ID" }, Join.LEFT_JOIN);
                    sq1.addJoin(join);
                    sq1.addSelectColumn(dist);
                    sq1.addSelectColumn(new Column("ChatUsers", "ID"));
                    sq1.addSelectColumn(new Column("ChatUsers", "TIME"));
                    sq1.addSelectColumn(new Column("Chat", "ID"));
                    sq1.addSelectColumn(new Column("Chat", "SENDERID"));
                    sq1.addSelectColumn(new Column("Chat", "STATUS"));
                    Column col = Column.getColumn("Chat", "SENDERID");
                    // Matches the participant against the chat's own SENDERID column, and also
                    // restricts it to the technician id given in the filter.
                    Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), col, QueryConstants.NOT_EQUAL);
                    crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), Long.valueOf(tech_type.getLong("id")), QueryConstants.EQUAL));
                    sq1.setCriteria(crit.and(chatCrit));
                    if ("completed".equals(chatType))
                        {
                        sq1.addSelectColumn(new Column("Chat", "FINISH"));
                        sq1.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
                        }
                    else
                        {
                        sq1.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), sort_type));
                        }
                    // This fetches one row past the requested count. For example, start 0 and
                    // rowCount 25 asks for rows 0 through 25, which is 26 rows.
                    Range limit = new Range(start, rowCount + 1);
                    sq1.setRange(limit);
                    DataObject chatUserObj = DataAccessUtil.getInstance().get(sq1);
                    Iterator it1 = chatUserObj.getRows("ChatUsers");
                    ArrayList chatList = new ArrayList();
                    while (it1.hasNext())
                        {
                        Row chatUserRow = (Row) it1.next();
                        chatList.add((Long) chatUserRow.get("CHATID"));
                        }
                    int size = chatList.size();
                    if (size > 0)
                        {
                        // The chats found for the technician become an id list on the main query.
                        // No match ends the call with an empty array.
                        chatCrit = chatCrit.and(new Criteria(new Column("Chat", "ID"), chatList.toArray(), QueryConstants.IN));
                        }
                    else
                        {
                        return new JSONArray();
                        }
                    }
                }
            selectQuery.addSelectColumn(new Column("Chat", "*"));
            if (chatTimeCrit != null)
                {
                chatCrit = chatCrit.and(chatTimeCrit);
                }
            // Only requester chats are listed, whatever the filter.
            chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("requester_chat") , QueryConstants.EQUAL));
            selectQuery.setCriteria(chatCrit);
            if ("completed".equals(chatType))
                {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
                }
            else
                {
                selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "START"), sort_type));
                }
            // With a technician filter, paging was already applied to the chat-id subquery and the
            // main query is limited to those ids. Applying start again here would offset the
            // results a second time.
            if (!(search_field_obj.has("technician")))
                {
                Range limit = new Range(start, rowCount + 1);
                selectQuery.setRange(limit);
                }
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            int dataObjectSize = chatObj.size("Chat");
            ArrayList chatList = new ArrayList();
            if (dataObjectSize > 0)
                {
                Iterator iter = chatObj.getRows("Chat");
                Long userId = this.sdUtil.getUserId();
                Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
                while (iter.hasNext())
                    {
                    JSONObject chat_Obj = new JSONObject();
                    Row chatRow = (Row) iter.next();
                    Long chat_Id = (Long) chatRow.get("ID");
                    Long group_Id = (Long) chatRow.get("GROUPID");
                    Long site_Id = (Long) chatRow.get("SITEID");
                    Long start_Time = (Long) chatRow.get("START");
                    Long end_Time = (Long) chatRow.get("FINISH");
                    String title = (String) chatRow.get("TITLE");
                    chatList.add(chat_Id);
                    if (title != null)
                        {
                        chat_Obj.put("title", title);
                        }
                    if (start_Time != null)
                        {
                        JSONObject timeObj = getTimeObject(start_Time, userId);
                        chat_Obj.put("start_time", timeObj);
                        }
                    if (end_Time != null)
                        {
                        JSONObject timeObj = getTimeObject(end_Time, userId);
                        chat_Obj.put("finish_time", timeObj);
                        }
                    // A group or site id of 0 is treated the same as having none.
                    if (group_Id != null && group_Id != 0)
                        {
                        JSONObject groupObj = new JSONObject();
                        groupObj.put("id", group_Id);
                        groupObj.put("name", groupTable.get(group_Id));
                        chat_Obj.put("group", groupObj);
                        }
                    if (site_Id != null && site_Id != 0)
                        {
                        JSONObject siteObj = new JSONObject();
                        siteObj.put("id", site_Id);
                        siteObj.put("name", this.sdUtil.getSiteName(site_Id));
                        chat_Obj.put("site", siteObj);
                        }
                    if ("unpicked".equals(chatType))
                        {
                        chat_Obj.put("server_current_time", new Long(System.currentTimeMillis()));
                        // expiry_time is START plus the wait time. The client can compare it with
                        // server_current_time.
                        chat_Obj.put("expiry_time", start_Time + chat_wait_time);
                        }
                    Long user_Id = (Long) chatRow.get("SENDERID");
                    if (user_Id != null)
                        {
                        JSONObject requesterObj = getChatUserObject(user_Id, null, false);
                        chat_Obj.put("requester", requesterObj);
                        }
                    chat_Obj.put("id", chat_Id);
                    chatAray.put(chat_Obj);
                    }
                }
            // The technician is attached only for ongoing and completed lists. One query fetches
            // active participants for every listed chat, and they are then filtered in memory per
            // chat.
            if (("ongoing".equals(chatType) || "completed".equals(chatType)) && chatList.size() > 0)
                {
                SelectQuery chatUsersQuery = getChatUsersSelectQuery();
                Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatList.toArray(), QueryConstants.IN);
                crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.LIKE));
                // The sort must stay ascending on TIME so that the last matching row for each chat
                // is the latest active participant. Reversing it would pick the earliest one.
                chatUsersQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
                chatUsersQuery.setCriteria(crit);
                DataObject userObj = DataAccessUtil.getInstance().get(chatUsersQuery);
                int chatArraySize = chatAray.length();
                for (int i = 0; i < chatArraySize; i++)
                    {
                    JSONObject obj = chatAray.getJSONObject(i);
                    Long id = obj.getLong("id");
                    Criteria chatUserCrit = new Criteria(new Column("ChatUsers", "CHATID"), id, QueryConstants.EQUAL);
                    Iterator it1 = userObj.getRows("ChatUsers", chatUserCrit);
                    Long technicianId = null;
                    Row lastRow = null;
                    // the most recently joined active user is taken as the technician
                    while (it1.hasNext())
                        {
                        lastRow = (Row) it1.next();
                        }
                    if (lastRow != null)
                        {
                        technicianId = (Long) lastRow.get("USERID");
                        }
                    if (technicianId != null)
                        {
                        JSONObject techObj = getChatUserObject(technicianId, null, false);
                        obj.put("technician", techObj);
                        }
                    }
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        return chatAray;
        }

    /**
     * Builds the detail view of one chat: messages page, title, status, entity, portal,
     * participants and notification count. chatId must be a numeric string because it is passed to
     * new Long. Any exception is printed, and the object filled so far is returned.
     */
    private JSONObject getChatInformation(int start, int rowCount, String chatId, String sortType, Long userId, SDPAPIForm apiForm) throws Exception
        {
        String chatTitle;
        Long workorderId;
        Long activeTechId = null;
        Boolean is_tech_chat = false;
        JSONObject obj = new JSONObject();
        try
            {
            JSONArray messages = new JSONArray();
            Long otherUserId = null;
            SelectQuery selectQuery = getChatInfoSelectQuery(chatId);
            // Participants are ordered by join time for getChatUsersJSON.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            Row chatRow = chatObj.getRow("Chat");
            chatTitle = (String) chatRow.get("TITLE");
            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
            Long chat_entityid = (Long) chatRow.get("CHAT_ENTITYID");
            is_tech_chat = isChatForTechnicians(chat_entity);
            Long last_mesg_time = (Long) chatRow.get("LAST_MESG_TIME");
            String last_mesg_json = (String) chatRow.get("LAST_MESG_INFO");
            Long serviceID = (Long) chatRow.get("SERVICEID");
            String last_chat_mesg = "-";
            if (chatTitle == null)
                {
                // A missing title is sent as an empty string rather than null.
                chatTitle = "";
                }
            Long requesterId = (Long) chatRow.get("SENDERID");
            Long status = (Long) chatRow.get("STATUS");
            Long helpdeskId = (Long) chatRow.get("HELPDESKID");
            String portalStatus = MDHSettings.getInstance().getHelpdeskStatus(helpdeskId);
            JSONObject chatUsersObj = getChatUsersJSON(chatObj, requesterId);
            JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");
            workorderId = null;
            if (chatObj.containsTable("ChatRequestMap"))
                {
                Row mappingRow = chatObj.getRow("ChatRequestMap");
                workorderId = (Long) mappingRow.get("REQUESTID");
                }
            String chatStatus = getChatStatusName(status);
            // Completed and dropped chats read messages through the completed-chat path, and every
            // other status through the ongoing path.
            if ("Completed".equals(chatStatus) || "Dropped".equals(chatStatus))
                {
                messages = getChatMsgsForCompletedChats(start, rowCount, sortType, chatId, allUsersObj);
                }
            else
                {
                messages = getChatMsgsForOngoingChats(start, rowCount, sortType, chatId, allUsersObj, null);
                }
            if (chatUsersObj.has("activeTechnician"))
                {
                activeTechId = chatUsersObj.getLong("activeTechnician");
                }
            String chat_status_name = getChatStatusName(chatStatus);
            String chat_entity_string = getChatEntityString(chat_entity);
            if ("support_group_chat".equals(chat_entity_string))
                {
                // Support group chats take their title from the entity id, with the stored title
                // passed along.
                chatTitle = getChatTitleForSupportGroupChat(chat_entityid, chatTitle);
                }
            obj.put("messages", messages);
            obj.put("request_id", workorderId);
            obj.put("title", chatTitle);
            obj.put("id", chatId);
            obj.put("status", chat_status_name);
            obj.put("is_tech_chat", is_tech_chat);
            obj.put("chat_entity", chat_entity_string);
            obj.put("chat_entityId", chat_entityid);
            obj.put("portalid", helpdeskId);
            obj.put("portal_status", portalStatus);
            if(serviceID!=null)
                {
                String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                obj.put("serviceName" ,serviceName );
                }
            if (last_mesg_time != null)
                {
                JSONObject timeObj = getTimeObject(last_mesg_time, userId);
                obj.put("last_mesg_time", timeObj);
                }
            if (last_mesg_json != null)
                {
                last_chat_mesg = getLastMesgString(last_mesg_json, userId, chat_entity_string);
                }
            // "-" is sent when the chat has no LAST_MESG_INFO.
            obj.put("last_chat_mesg", last_chat_mesg);
            if ("unpicked".equals(chat_status_name))
                {
                Long start_time = (Long) chatRow.get("START");
                obj.put("server_current_time", new Long(System.currentTimeMillis()));
                obj.put("expiry_time", start_time + getChatWaitTime());
                // Unpicked chats also report whether this user may pick the chat up.
                obj.put("is_user_permitted", checkIsUserPermitted(new Long(chatId), userId, "pickup"));
                }
            // Because && binds tighter than ||, a tech_req_chat takes this branch whatever
            // is_tech_chat is, while a technician_chat needs is_tech_chat to be true.
            if (is_tech_chat && "technician_chat".equals(chat_entity_string) || "tech_req_chat".equals(chat_entity_string))
                {
                // the other participant is the chat user that is not the current user
                Criteria ChatUserCrit = new Criteria(new Column("ChatUsers", "CHATID"), new Long(chatId), QueryConstants.EQUAL);
                ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.NOT_EQUAL));
                Row chatUserRow = chatObj.getRow("ChatUsers", ChatUserCrit);
                // requesterId is overwritten with the other participant, so the "requester" entry,
                // is_user_converted and the login-name check further down all describe that user
                // rather than the chat's sender.
                requesterId = (Long) chatUserRow.get("USERID");
                otherUserId = (Long) chatUserRow.get("USERID");
                }
            if (otherUserId != null)
                {
                obj.put("other_user", getChatUserObject(otherUserId, allUsersObj, is_tech_chat));
                }
            obj.put("requester", getChatUserObject(requesterId, allUsersObj, is_tech_chat));
            if (activeTechId != null)
                {
                obj.put("technician", getChatUserObject(activeTechId, allUsersObj, is_tech_chat));
                }
            obj.put("is_user_converted", isUserConverted(requesterId, new Long(chatId)));
            // The count is read only after this update, so MISSED_CHAT_COUNT already reflects this
            // chat being opened.
            updateChatNotificationCount(userId, new Long(chatId));
            JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
            Integer chatCount = chatCountObj.getInt("count");
            obj.put("MISSED_CHAT_COUNT", chatCount);
            if (is_tech_chat && userId != null)
                {
                String action = apiForm.getSophisticatedOperation();
                // Opening from history does not add the chat to the session's technician chats.
                if (is_tech_chat && !"from_history".equals(action))
                    {
                    addTechChatsIntoSession(apiForm, new Long(chatId));
                    }
                if ("technician_chat".equals(chat_entity_string))
                    {
                    String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);
                    boolean is_tech_login_exists = false;
                    if (loginName != null)
                        {
                        is_tech_login_exists = true;
                        }
                    obj.put("is_tech_login_exists", is_tech_login_exists);
                    }
                }
            if (!"technician_chat".equals(chat_entity_string) && !"requester_chat".equals(chat_entity_string))
                {
                JSONArray groupUsersArray = new JSONArray();
                Iterator userIter = chatObj.getRows("ChatUsers");
                while (userIter.hasNext())
                    {
                    Row chatUserRow = (Row) userIter.next();
                    Long groupUserId = (Long) chatUserRow.get("USERID");
                    groupUsersArray.put(getChatUserObject(groupUserId, allUsersObj, true));
                    }
                obj.put("group_users", groupUsersArray);
                }
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        return obj;
        }
	
	
	
		
	private JSONArray getChatMsgsForOngoingChats( int start, int rowCount, String sortType,String chatId,JSONObject allUsersObj,Criteria time_crit){
		SelectQuery selectQuery = null;
		JSONArray messages = new JSONArray();
		try{
			selectQuery = getChatInfoMesgsSelectQuery(chatId);
			String sdp_user_type = sdUtil.getUserType();
			
			Criteria crit = new Criteria(new Column("Chat_Info", "CHATID"),new Long(chatId),QueryConstants.EQUAL);
			// Requesters see only text, attachments and notes shared with them. json entries and
			// unshared notes are filtered out in the query itself.
			if("Requester".equalsIgnoreCase(sdp_user_type)){
				Criteria chat_Info_Type_Crit = new Criteria(new Column("Chat_Info","TYPE"),"text",QueryConstants.EQUAL);
				chat_Info_Type_Crit = chat_Info_Type_Crit.or(new Criteria(new Column("Chat_Info","TYPE"),"attachment",QueryConstants.EQUAL));
				Criteria note_crit = new Criteria(new Column("Chat_Info","TYPE"),"note",QueryConstants.EQUAL);
				note_crit = note_crit.and(new Criteria(new Column("ChatNotes", "SHARE"),Integer.valueOf(1), QueryConstants.EQUAL));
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
			
			Criteria crit = new Criteria(Column.getColumn("Chat_Transcript", "CHATID"),chatId,QueryConstants.EQUAL);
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
				Join.INNER_JOIN);
		selectQuery.addJoin(chatNotesJoin);
		
		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
		
		Criteria crit = new Criteria(new Column("Chat_Info", "CHATID"),new Long(chatId),QueryConstants.EQUAL);
		
		String sdp_user_type = sdUtil.getUserType();
		if("Requester".equalsIgnoreCase(sdp_user_type)){
			crit = crit.and(new Criteria(new Column("ChatNotes", "SHARE"), Boolean.TRUE, QueryConstants.EQUAL));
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
		c = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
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
	 * Every message of the chat, oldest first: the chat's id under "id", its messages under
	 * "messages".
	 */
	public JSONObject getChatMessages(Long chatId) throws Exception {
		JSONObject chatObj = new JSONObject();
		chatObj.put("id", chatId);
		JSONArray messages = getChatMsgsForOngoingChats(1, 0, "A", String.valueOf(chatId), null, new Criteria(new Column("Chat_Info", "TIME"), null, QueryConstants.NOT_EQUAL));
		chatObj.put("messages", messages);
		chatObj.put("list_info", new JSONObject().put("start_index", 1).put("row_count", messages.length()).put("has_more_rows", false));
		return chatObj;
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
			Criteria time_crit = new Criteria( new Column("Chat_Info","TIME") ,time_stamp,QueryConstants.GREATER_THAN);
			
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
				Join.LEFT_JOIN);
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
				Join.LEFT_JOIN);
		selectQuery.addJoin(chatUsersJoin);
		
		Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] { "ID" }, new String[] { "CHATID" },
				Join.LEFT_JOIN);
		selectQuery.addJoin(chatWOJoin);
		
		selectQuery.addSelectColumn(new Column("Chat", "*"));
		selectQuery.addSelectColumn(new Column("ChatUsers", "*"));
		selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
		
		Criteria crit = new Criteria(new Column("Chat", "ID"),chatId,QueryConstants.EQUAL);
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
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				chatMsgRow = dob.getRow("ChatMessages",crit);
				msg = (String)chatMsgRow.get("MESSAGE");
			}
			else if("json".equals(type)){
				crit = new Criteria(new Column("ChatJson","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				chatMsgRow = dob.getRow("ChatJson",crit);
				msg = (String)chatMsgRow.get("JSON");
			}
			else if("note".equals(type)){
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				chatNotesRow = dob.getRow("ChatNotes",crit);
				msg = (String)chatNotesRow.get("NOTE");
			}
			else if("attachment".equals(type)){
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				attachmentRow = dob.getRow("ChatAttachments",crit);
				attid = (Long)attachmentRow.get("ATTACHMENTID");
				// The attachment link points at the helpdesk the chat belongs to, not the current
				// request's.
				attlink = "/api/v3/attachment/"+attid +"?format=json&PORTALID="+rangePortalId;
				
				attachCrit = new Criteria(new Column("SDeskAttachment","ATTACHMENTID"),attid,QueryConstants.EQUAL);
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
				Join.LEFT_JOIN);
		selectQuery.addJoin(chatMsgsJoin);
		
		Join chatJsonJoin = new Join("Chat_Info", "ChatJson", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				Join.LEFT_JOIN);
		selectQuery.addJoin(chatJsonJoin);
		
		Join chatNotesJoin = new Join("Chat_Info", "ChatNotes", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				Join.LEFT_JOIN);
		selectQuery.addJoin(chatNotesJoin);
		
		selectQuery.addSelectColumn(new Column("ChatNotes", "*"));
		selectQuery.addSelectColumn(new Column("ChatMessages", "*"));
		selectQuery.addSelectColumn(new Column("ChatJson", "*"));
		selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
		selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
		selectQuery.addSelectColumn(new Column("SDeskAttachment", "*"));
		
		Join chatAttachmentsJoin = new Join("Chat_Info", "ChatAttachments", new String[] { "CHAT_INFOID" }, new String[] { "CHAT_INFOID" },
				Join.LEFT_JOIN);
		selectQuery.addJoin(chatAttachmentsJoin);
		
		Join attachmentJoin = new Join("ChatAttachments", "SDeskAttachment", new String[] { "ATTACHMENTID" }, new String[] { "ATTACHMENTID" },
				Join.LEFT_JOIN);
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
	
    public void addChatMapInfo(Long chatId){
    	try{
    		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
    		
    		Join joinChatUser = new Join("Chat","ChatUsers",new String[] {"ID"}, new String[]{"CHATID"},Join.INNER_JOIN);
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
    		
    		Criteria chatCrit = new Criteria(new Column("Chat","ID"), chatId, QueryConstants.EQUAL);
    		chatCrit = chatCrit.and(new Criteria(new Column("ChatUsers","STATUS"),"active",QueryConstants.LIKE));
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
	/**
	 * On a cache miss this loads the chat through addChatMapInfo and checks again. It returns
	 * false only when the chat is still absent after loading.
	 */
	public boolean isChatExists(Long chatId)
	{
		if(activeChats.containsKey( chatId ))
		{
			return true;
		}
		addChatMapInfo(chatId);
		if(activeChats.containsKey( chatId ))
		{
			return true;
		}
		return false;
	}
	/**
	 * 
	 * @param action - chatoperation ex: pickup,new_message,close,transfer....
	 * @param inputObj
	 * @param userId - represents which tech/requester doing the op
	 * @param chatId 
	 * @throws Exception
	 */
	public JSONObject performChatOperation(String action,JSONObject inputObj ,Long userId,Long chatId, SDPAPIForm apiForm)throws Exception
	{
		
		// The response always carries "result" ("success" or "error") and "operation_message", a
		// message key. The only exception is a refused collaborator join, which returns early. An
		// unknown action leaves "error" with a null message.
		JSONObject returnObj = new JSONObject();
		String result="error";
		String operationMesg = null;
		if("pickup".equals(action))
		{
			if(checkIsUserPermitted(chatId, userId, action))
			{
				boolean isAccepted = acceptChat(userId, chatId, apiForm);
				if(isAccepted)
				{
					result = "success";
					operationMesg = "api.chat.accept.chat.success";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}
		else if("new_message".equals(action))
		{	
			// Completed and Dropped chats refuse messages before any permission check.
			String chat_status = getChatStatus(chatId);
			if(("Completed".equals(chat_status))||("Dropped".equals(chat_status)))
			{
					operationMesg = "api.chat.send.message.warning";
			}else{
				if(checkIsUserPermitted(chatId, userId, action))
				{
						String mesgType = inputObj.getString("type");
						String message = inputObj.getString("message").trim();
						String chat_message_time =null;
						if(inputObj.has("chat_message_time"))
						{
							chat_message_time = inputObj.get("chat_message_time").toString();
						}
						// Length is measured after trimming, so a message of only whitespace
						// counts as empty.
						int len = message.length();
						if(len > 0)
						{
							String chat_requesterId = getChatRequesterID(chatId);
							// Messages longer than 2000 characters are rejected, not shortened.
							if(len<=2000)
							{
								if(len>50)
								message = message.substring(0,50);
								// The chat's requester may not add notes. The requester id is
								// stored as a string, so it is compared against userId.toString().
								if(("note".equals(mesgType))&&((chat_requesterId!=null)&&chat_requesterId.equals(userId.toString())))
								{
									operationMesg = "api.chat.add.note.warning.message";
								}else if(!"text".equals(mesgType) && !"json".equals(mesgType) && !"note".equals(mesgType)){
									operationMesg = "api.chat.operation.not.allowed";
								}else{
									// This one timestamp is both returned to the caller and passed
									// to addNewMessage.
									Long server_current_time = new Long(System.currentTimeMillis());
									returnObj.put("server_current_time", server_current_time );
									Long chatInfoId = addNewMessage(inputObj,userId, chatId, apiForm, server_current_time,message,chat_message_time);
									if(chatInfoId != null)
									{
										result="success";
										operationMesg = "api.chat.send.message.success";
										// chat_message_time and chat_infoid are echoed back only
										// when the client supplied chat_message_time.
										if(chat_message_time!=null)
										{
											returnObj.put("chat_message_time", chat_message_time);
											returnObj.put("chat_infoid", chatInfoId);
										}
									}
								}
							}else
							{
								operationMesg = "api.chat.send.message.length.warning.message";
							}
						}else{
							operationMesg = "chat.msg.empty.error";
						}
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}
		}else if("update_title".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Completed".equals(chat_status))||("Dropped".equals(chat_status)))
			{
				operationMesg = "api.chat.title.warning";
			}else{
				if(checkIsUserPermitted(chatId, userId, action))
				{
					String chat_entity_str = getChatEntityType(chatId);
					// Titles are fixed for technician, support group and tech_req chats. This
					// reuses the same warning key as closed chats.
					if("technician_chat".equals(chat_entity_str)||("support_group_chat".equals(chat_entity_str)||("tech_req_chat".equals(chat_entity_str))))
					{
						operationMesg = "api.chat.title.warning";
					}else{
						// The title is stored before the other participants are notified.
						setChatTitle(chatId,inputObj.getString("title"));
						intimateUpdateTitle(chatId,userId,apiForm,inputObj.getString("title"));
						operationMesg = "api.chat.title.update.success";
						result = "success";
					}
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}
		}else if("drop".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			// Only New chats can be dropped. Any other status, including null, gets the warning.
			if("New".equals(chat_status ))
			{
				if(checkIsUserPermitted(chatId, userId, action))
				{
					dropNewChat(chatId, userId, false);
					operationMesg = "api.chat.drop.chat.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else if(!("New".equals(chat_status ))){
				operationMesg = "api.chat.drop.chat.warning";
			}
		}else if("transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			// A transfer needs a Running chat that is neither technician-only nor tech_req. A
			// pending "new_transfer_chat" memory message blocks a second transfer.
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId))&&(!"tech_req_chat".equals(getChatEntityType(chatId))))
			{
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				if(msg != null)
				{
					operationMesg = "api.chat.tranfer.chat.warning.message";
				}else{
					if(checkIsUserPermitted(chatId, userId, action))
					{
						Long toUserId = inputObj.getLong("technician");
						if(isChatEnabledForTheUser(toUserId))
						{
							// The target must have chat enabled, be of type Technician, be logged
							// in to notifications and be online.
							if(("Technician".equals(sdUtil.getUserType(toUserId)))&&(notifUtil.isUserLoggedIn(toUserId.toString()))&&(techUtil.isTechnicianOnline(toUserId, "Technician")))
							{
								transferChat(chatId,userId,toUserId);
								operationMesg = "api.chat.transfer.chat.success";
								result = "success";
							}else{
								operationMesg = "api.chat.user.transfer.warning.message";
							}
						}else{
							operationMesg = "api.chat.user.chat.disabled.message";
						}
					}else{
						operationMesg = "api.chat.operation.not.allowed";
					}
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("accept_transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				// Accept, reject and drop of a transfer all go through checkTransferChatAccept
				// rather than checkIsUserPermitted.
				boolean canAccept = checkTransferChatAccept(userId, chatId);
				if(canAccept)
				{
					acceptTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.transfer.chat.accept.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("reject_transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				boolean canReject = checkTransferChatAccept(userId, chatId);
				if(canReject)
				{
					rejectTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.reject.transfer.chat.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("drop_transfer".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				boolean canDrop = checkTransferChatAccept(userId, chatId);
				if(canDrop)
				{
					dropTransferChat(chatId, userId);
					operationMesg = "api.chat.drop.transfer.chat.success";
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.transfer.chat.warning";
			}
		}else if("close".equals(action))
		{
			String chat_status = getChatStatus(chatId);
			if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
			{
				if(checkIsUserPermitted(chatId, userId, action))
				{
					operationMesg = "api.chat.close.chat.success";
					// A request is created automatically only for a technician closing a chat with
					// no linked request. closeChat runs whether or not that creation returns an
					// id. When it returns null, the plain close message stays.
					if(getIsAutoReqCreateEnabled()&&("Technician".equals(sdUtil.getUserType(userId))))
					{
						Long reqId = getChatRequestID(chatId);
						if(reqId == null)
						{
							logger.log( Level.INFO, "auto request creation enabled, so creating a new request for the chat:::: "+chatId );
							Long workorderId = null;
							workorderId = createNewChatRequest(chatId,userId);
							if(workorderId != null)
							{
								returnObj.put("request_id", workorderId);
								operationMesg = "api.chat.close.chat.create.request.success";
							}
						}
					}
					closeChat(chatId, userId, apiForm);
					result = "success";
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				// A New chat that is "closed" is dropped with the flag set to true instead of
				// going through closeChat.
				if(chat_status.equals("New")&&(!isChatForTechnicians(chatId))){
					if(checkIsUserPermitted(chatId, userId, action))
					{
						operationMesg = "api.chat.close.chat.success";
						dropNewChat(chatId, userId, true);
						result = "success";
					}else{
						operationMesg = "api.chat.operation.not.allowed";
					}
				}else{
					operationMesg = "api.chat.close.chat.warning";
				}
			}
		}else if("create_request".equals(action))
		{
			if(checkIsUserPermitted(chatId, userId, action))
			{
				String chat_status = getChatStatus(chatId);
				if(("Completed".equals(chat_status))||("Dropped".equals(chat_status)))
				{
					// A chat gets at most one request. A closed chat that already has one is
					// refused.
					Long reqId = getChatRequestID(chatId);
					if(reqId != null)
					{
						operationMesg = "api.chat.create.request.already.exists";
					}else{
						Long workorderId = createNewChatRequest(chatId, userId);
						returnObj.put("request_id", workorderId);
						result = "success";
						operationMesg = "api.chat.create.request.success";
					}
				}else{
					operationMesg = "api.chat.create.request.warning";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("close_create_request".equals(action))
		{
			if(checkIsUserPermitted(chatId, userId, action))
			{
				String chat_status = getChatStatus(chatId);
				if(("Running".equals(chat_status))&&(!isChatForTechnicians(chatId)))
				{
					closeChat(chatId, userId, apiForm);
					result = "success";
					operationMesg = "api.chat.close.chat.success";
				}else{
					operationMesg = "api.chat.close.chat.warning";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("remove_chat".equals(action))
		{
			// Only technician chats can be removed. The session list is updated and written back
			// before the other members are notified.
			if(isChatForTechnicians(chatId))
			{
				HttpSession session = apiForm.getHttpWrapper().getSession();
				ArrayList techList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
				if((techList != null)&&techList.contains(chatId))
				{
					techList.remove(chatId);
					session.setAttribute("USER_TECH_CHATS", techList);
				}
				intimateRemoveChat(chatId, userId);
				result = "success";
				operationMesg = "api.chat.close.chat.success";
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("add_member".equals(action))
		{
			String chat_entity = getChatEntityType(chatId);
			// The caller must already be an active member. Only technician, collaborators and
			// fluid group chats accept new members.
			if((isActiveChatUser(chatId,userId))&&(("technician_chat".equals(chat_entity))||"collaborators_chat".equals(chat_entity)||"fluid_group_chat".equals(chat_entity)))
			{
				ArrayList chatUsersList = getChatUsers(chatId);
				Long newMemberId = inputObj.getLong("technician");
				if(!(chatUsersList.contains(newMemberId.toString())))
				{
					result = addNewMemberToChat(chatId, newMemberId);
					operationMesg = "api.chat.new.member.add.success";
					intimateAddRemoveMember(chatId, userId, newMemberId,"new_member_added");
				}else{
					operationMesg = "api.chat.new.member.add.warning.mesg";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("leave_group".equals(action))
		{
			String chat_entity = getChatEntityType(chatId);
			if((isActiveChatUser(chatId,userId))&&(("collaborators_chat".equals(chat_entity))||("fluid_group_chat".equals(chat_entity))))
			{
				ArrayList chatUsersList = getChatUsers(chatId);
				if((chatUsersList.contains(userId.toString())))
				{
					result = leaveChatGroup(chatId, userId);
					operationMesg = "api.chat.new.member.add.success";
					intimateAddRemoveMember(chatId, userId, userId,"member_left");
				}else{
					operationMesg = "api.chat.operation.not.allowed";
				}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}else if("join".equals(action))
		{
			String chat_entity = getChatEntityType(chatId);
			if("collaborators_chat".equals(chat_entity))
			{
					Long workorderId = getChatEntityId(chatId);
					Hashtable collaborators = getCollaboratorsList(workorderId);
					// The collaborators table is searched by value, with user ids as strings.
					if(!collaborators.containsValue(userId.toString()))
					{
						// only collaborators of the request may join
						returnObj.put("result", "failure");
						// The result here is "failure", not the "error" used everywhere else.
						returnObj.put("operation_message", "api.chat.new.member.add.failure");
						return returnObj;
					}else{
						ArrayList chatUsersList = getChatUsers(chatId);
						if(!(chatUsersList.contains(userId.toString())))
						{
							result = addNewMemberToChat(chatId, userId);
							operationMesg = "api.chat.new.member.add.success";
							intimateUserJoinedMessage(chatId,userId);
						}else{
							operationMesg = "api.chat.new.member.add.warning.mesg";
						}
					}
			}else{
				operationMesg = "api.chat.operation.not.allowed";
			}
		}
			returnObj.put("result", result);
			returnObj.put("operation_message", operationMesg);
		return returnObj;
	}
	/**
	 * Loads the chat into the cache on a miss and returns false if it still cannot be found. SD
	 * admins count as members of Dropped chats. User ids are held as strings in the "users" list.
	 */
	public boolean isActiveChatUser(Long chatId,Long userId)throws Exception
	{
		HashMap chatMap = activeChats.get(chatId);
		if(chatMap == null)
		{
			addChatMapInfo(chatId);
		}
		chatMap = activeChats.get(chatId);
		if(chatMap==null)
		{
			return false;
		}
		ArrayList activeUsers = (ArrayList) chatMap.get("users");	
		String chatStatus = getChatStatus(chatId);
		if("Dropped".equals(chatStatus)&&(HdServiceDeskUtil.getInstance().isSDAdmin()))
		{
			return true;
		}
		return (activeUsers.contains(userId.toString()));
	}
	/**
	 * Reads the cache only. The chat must already be loaded, for example through isChatExists,
	 * before this is called.
	 */
	public String getChatStatus(Long chatId)
	{
		HashMap chatMap = activeChats.get(chatId);
		return (String)chatMap.get("status");
	}
	/**
	 * 
	 * @param chatId
	 * @return JSONArray of Chat_Info table rows ordered by time
	 * @throws Exception
	 */
	private JSONArray getMesgTransJSON(Long chatId)throws Exception
	{
		// Builds one object per Chat_Info row in ascending TIME order, holding content, from, type
		// and time. Attachments also get content_url and attach_size. For example, attachment id
		// 42 gives "/api/v3/attachment/42?format=json".
		JSONArray messagesArray = new JSONArray();
		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		// Replaces whatever criteria the helper query set with an equality match on CHATID.
		selectQuery.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"),chatId,QueryConstants.EQUAL));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);

		Iterator iter = chatObj.getRows("Chat_Info");
		String mesg = null;
		String type  = null;
		String attlink = null;
		Criteria crit = null;
		Criteria attachCrit = null;
		Row chatInfoRow = null;
		Row chatMsgRow = null;
		Row chatNotesRow = null;
		Row attachmentRow = null;
		Long chatInfoId = null;
		Long chatUserId = null;
		Long time = null;
		Long attach_size = null;
		while(iter.hasNext())
		{
			chatInfoRow = (Row)iter.next();
			type = (String)chatInfoRow.get("TYPE");
			chatInfoId = (Long)chatInfoRow.get("CHAT_INFOID");
			chatUserId = (Long)chatInfoRow.get("FROMUSER");
			time = (Long)chatInfoRow.get("TIME");
			if("text".equals(type))
			{
				crit = new Criteria(new Column("ChatMessages","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				chatMsgRow = chatObj.getRow("ChatMessages", crit);
				mesg = (String)chatMsgRow.get("MESSAGE");
				
			}else if("note".equals(type))
			{
				crit = new Criteria(new Column("ChatNotes","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				chatNotesRow = chatObj.getRow("ChatNotes", crit);
				mesg = (String)chatNotesRow.get("NOTE");
				
			}else if("attachment".equals(type))
			{
				crit = new Criteria(new Column("ChatAttachments","CHAT_INFOID"),chatInfoId,QueryConstants.EQUAL);
				attachmentRow = chatObj.getRow("ChatAttachments", crit);
				Long attid = (Long)attachmentRow.get("ATTACHMENTID");
				attlink = "/api/v3/attachment/"+attid+"?format=json";
				attachCrit = new Criteria(new Column("SDeskAttachment","ATTACHMENTID"), attid, QueryConstants.EQUAL);
				// attachmentRow is reassigned to the SDeskAttachment row, which supplies the file
				// name and size.
				attachmentRow = chatObj.getRow("SDeskAttachment", attachCrit);
				mesg = (String)attachmentRow.get("ATTACHMENTNAME");
				attach_size = (Long)attachmentRow.get("ATTACHMENTSIZE");
			}
			org.json.JSONObject ob = new JSONObject().put("content",mesg).put("from",chatUserId).put("type",type).put("time",time);
			if("attachment".equals(type))
			{
				ob.put("content_url",attlink);
				ob.put("attach_size", attach_size);
			}
			messagesArray.put(ob);
			
		
		}
		return messagesArray;
	}
	/**
	 * add chat_transcript for chat
	 * @param chatId
	 * @param mesgArray
	 * @throws Exception
	 */
	private void addChatTranScriptEntries(Long chatId,JSONArray mesgArray)throws Exception
	{
		DataObject obj = DataAccessUtil.getInstance().constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccessUtil.getInstance().add(obj);
	}
	/**
	 * Errors are logged and not rethrown, so a failed delete leaves the transcript already written
	 * by moveChatDetails in place.
	 */
	private void deleteChatInfoRows(Long chatId)throws Exception
	{
		try
		{
			// attachment rows are kept
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"),chatId,QueryConstants.EQUAL);
			chatCrit = chatCrit.and(new Criteria(new Column("Chat_Info", "TYPE"),"attachment",QueryConstants.NOT_EQUAL));
			ResourcesUtil.getInstance().delete(chatCrit);
		}
		catch(Exception e)
		{
			logger.log( Level.SEVERE, "Exception on deleting chat_info rows", e );
		}
	}
	/**
	 * Order matters here: the messages are read before deleteChatInfoRows removes them, and the
	 * transcript is stored from that same array. The conversation is copied to the request only
	 * when the chat has a LAST_MESG_INFO and a linked request.
	 */
	public void moveChatDetails(Long chatId,Long userId)throws Exception
	{
		JSONArray messages  =  getMesgTransJSON(chatId);
		Long reqId = getChatRequestID(chatId);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("Chat"));
		selectQuery.addSelectColumn(new Column("Chat","*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId,QueryConstants.EQUAL));
		DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
		Row row = chatObj.getFirstRow("Chat");
		String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
		DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
		if((lastMsgInfo != null)&&(reqId != null))
		{
			Long requesterId = null;
			String requesterIdStr = getChatRequesterID(chatId);
			if(requesterIdStr != null)
			{
				requesterId = new Long(requesterIdStr);
			}
			// The conversation is posted as a request notification from the chat's requester. The
			// id of that notification is used below to attach the chat's files.
			Long notifId = addChatToNotificationsUsingAPI(null, requesterId, "Chat Conversation", getWODescriptionContent(messages,false,userId), "request", false, reqId);
			
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID",reqId);
			// The history entry is recorded under the system user, not the user closing the chat.
			historyRow.set("OPERATIONOWNERID",sdUtil.getSystemUser());
			historyRow.set("OPERATION","CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME",new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccessUtil.getInstance().add(woObj);
			addChatAttachmentsToRequest(chatId, notifId, userId,"RequestNotification");
			
		}
		// The transcript is written whether or not a request is linked.
		addChatTranScriptEntries(chatId,messages);
		deleteChatInfoRows(chatId);
		
	}

    /**
     * method used to construct chat history in chat based WO.
     * This method return WO description content from chat messages
     * @param messages json array of chat messages
     */
    private String getWODescriptionContent(JSONArray messages, boolean is_closed_chat, Long userId) throws Exception{
        StringBuffer strbuf = new StringBuffer("<div style='width: 100%; border: 1px solid #EEE; font-size: 13px;'>");
        int len = messages.length();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Long fromUserId=null, time = null;
        String timeSent = null, username = null, type = null;
        for(int i=0; i<len; i++){
            type = messages.getJSONObject(i).getString("type");
            String message = messages.getJSONObject(i).getString("content");
            // Escaping runs before the link pass, so markup typed by a user shows as text, while
            // the anchors added next stay live.
            message = StringEscapeUtils.escapeHtml4(message);
            String regex = "((?:https?|ssh|ftp|file|notes|ewb|Notes|mailto)://[-a-z-A-Z0-9+&@#/%?=~_|!:,.;]*[-a-z-A-Z0-9+&@#/%=~_|])";
            message = message.replaceAll(regex,"<a  href='$1' target='_blank' class='text-wrap'>$1</a>");
            // Each newline-separated piece becomes its own paragraph or line. A message with no
            // newline gives a single element.
            String[] msgs = message.split("\n");
            // Closed chats carry nested objects ("time.value", "from.id", "from.name"). Open chats
            // carry a flat time and sender id, and the name is looked up.
            if(is_closed_chat){
                time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getJSONObject("from").getLong("id");
                username = messages.getJSONObject(i).getJSONObject("from").getString("name");
            }else{
                time = messages.getJSONObject(i).getLong("time");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getLong("from");
                username = sdUtil.getUserName(fromUserId);
            }
            if(username != null)
                username = XSSEncoder.getInstance().encodeHTML(username);
            // Only text, note and attachment entries produce markup. Any other type adds nothing,
            // and an empty array yields just the outer div.
            if("text".equals(type)){
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'>");
                int mesg_len = msgs.length;
                for(int lines = 0; lines < mesg_len;lines++){
                    strbuf.append("<p style='margin: 0px;'>"+msgs[lines]+"</p>");
                }
                strbuf.append("</div></div>");
            }
            if("note".equals(type)){
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 5px; vertical-align: sub'> <span style='display:inline-table;'>");
                int note_len = msgs.length;
                for(int lines = 0; lines < note_len; lines++){
                     strbuf.append(msgs[lines] + "<br>");
                }
                strbuf.append("</div></div>");
            }
            if("attachment".equals(type)){
                String content_url = messages.getJSONObject(i).getString("content_url");
                // For attachments the escaped content is shown after the localized attachment-name
                // label.
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>"+username+"</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>"+timeSent+"</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'><p>"+bnd.getString("sdp.project.historyattribute.attachmentname")+" : "+message+"</p>");
                strbuf.append("</div></div>");
            }
        }
        strbuf.append("</div>");
        return strbuf.toString();
    }

    /**
     * Appends a Chat_Info row of type "attachment" and its ChatAttachments link to attDO. It
     * returns that same object for the caller to persist.
     */
    public DataObject addChatAttachment(DataObject attDO, Long modId, Long userID, Row attRow1) throws Exception {
        Table chatTable = new Table("ChatAttachments");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
        DataObject chatAttDo = DataAccessUtil.getInstance().get(selectQuery);
        Long currentTime = new Long(System.currentTimeMillis());
        Row ChatInfoRow = new Row("Chat_Info");
        ChatInfoRow.set("CHATID", modId);
        ChatInfoRow.set("FROMUSER", userID);
        ChatInfoRow.set("TYPE", "attachment");
        ChatInfoRow.set("TIME",currentTime);
        attDO.addRow(ChatInfoRow);
        Row chatAttRow = new Row("ChatAttachments");
        chatAttRow.set("CHAT_INFOID", ChatInfoRow.get("CHAT_INFOID"));
        chatAttRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
        attDO.addRow(chatAttRow);
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");
        updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), modId, QueryConstants.EQUAL));
        updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", currentTime);
        updtQueryImpl.setUpdateColumn("LAST_MESG_INFO", getLastMesgInfoObject(userID, currentTime, "", "attachment").toString());
        // This update runs at once, but the Chat_Info and ChatAttachments rows are only added to
        // attDO. Chat's last-message fields change even if the caller never persists attDO.
        DataAccessUtil.getInstance().update(updtQueryImpl);
        return attDO;
    }

    /**
     * A message (of that type: "text") from the signed-in user added to the chat, kept as the
     * chat's last message and sent to its other users.
     */
    public void sendMessageToChat(Long chatId, String type, String message) throws Exception {
        Long currentTime = Long.valueOf(System.currentTimeMillis());
        addNewMessage(new JSONObject().put("type", type).put("message", message), sdUtil.getUserId(), chatId, null, currentTime,
                StringUtil.getInstance().getUnHTMLTrimmedString(message, 50), String.valueOf(currentTime));
    }

    public void intimateChatAttachment(Long chat_InfoId,Long chatId,Long userID,String attachmentName,Long attachmentId,Long attachSize,Long server_time,String chat_message_time) throws Exception{
        // Attachments reuse the message notification with type "attachment", no note flag and no
        // preview text.
        intimateChatMessage(chat_InfoId,userID,chatId,attachmentName,"attachment",false,null,attachmentId,attachSize,server_time,"",chat_message_time);
    }

    public boolean isUserPermittedToAddAttachment(Long chatId,Long userId) throws Exception{
        // Adding is allowed only in New or Running chats, and only for an active participant. An
        // unknown chat is refused.
        if(!isChatExists(chatId)) return false;
        String chatStatus = getChatStatus(chatId);
        if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) return false;
        if("Running".equals(chatStatus) || "New".equals(chatStatus)){
            if(isActiveChatUser(chatId,userId))return true;
        }
        return false;
    }

    public boolean isUserPermittedToViewAttachment(Long chatId,Long userId) throws Exception{
        //Irrespective of permission if SD Admin, he can view all the attachments.
        if(HdServiceDeskUtil.getInstance().isSDAdmin()){
            return true;
        }
        if(isActiveChatUser(chatId,userId)){
            return true;
        }
        Table chatTable = new Table("Chat");
        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        Join chatWOJoin = new Join("Chat", "ChatRequestMap", new String[] {"ID"}, new String[] {"CHATID"}, Join.LEFT_JOIN);
        selectQuery.addJoin(chatWOJoin);
        selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        selectQuery.addSelectColumn(new Column("Chat", "STATUS"));
        Criteria crit = new Criteria(new Column("Chat", "ID"),chatId,QueryConstants.EQUAL);
        selectQuery.setCriteria(crit);
        DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
        JSONObject returnObj = new JSONObject();
        if(chatObj.containsTable("Chat")){
            Row chatRow = chatObj.getRow("Chat");
            if(isActiveChatUser(chatId,userId)){
                return true;
            }
            Long statusId = (Long) chatRow.get("STATUS");
            String chatStatus = getChatStatusName(statusId);
            String sdp_user_type = sdUtil.getUserType();
            // All four conditions must hold. A chat with no request mapping is never viewable by
            // this path.
            if(("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) && chatObj.containsTable("ChatRequestMap") && "Technician".equals(sdp_user_type) && sdUtil.isUserContainsRole("ViewRequests", userId)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the chat has no request mapping or the lookup fails. Only the first
     * mapping row is used.
     */
    public Long getChatRequestID(Long chatId){
        Long reqID = null;
        try{
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
            sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chatId, QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject chatObj= DataAccessUtil.getInstance().get(sql);
            if(chatObj.containsTable("ChatRequestMap")){
                Row chatRow = chatObj.getFirstRow("ChatRequestMap");
                reqID = (Long)chatRow.get("REQUESTID");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return reqID;
    }

    public JSONObject startNewChat(JSONObject obj,Long siteId,Long userId,String sessionId,SDPAPIForm apiForm,Long serviceID) throws Exception{
        try {

            boolean isZiaBot = false;
            Long chat_statusid = getChatStatusID("unpicked");

            // Bot chats start as "ongoing", since no technician needs to pick them up. Other chats
            // start as "unpicked".
            if("zia_bot".equalsIgnoreCase(obj.optString("from"))){
              isZiaBot=true;
              chat_statusid = getChatStatusID("ongoing");
            }
            long currentTime = new Long(System.currentTimeMillis());
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row chatRow = new Row("Chat");
            chatRow.set("START",currentTime);
            chatRow.set("STATUS", chat_statusid);
            chatRow.set("TITLE", "");
            chatRow.set("SENDERID",userId);
            chatRow.set("LAST_MESG_TIME",currentTime);
            if(serviceID!=null){
                chatRow.set("SERVICEID",serviceID);
            }
            if(isZiaBot){
                chatRow.set("CHAT_ENTITY", getZiaChatEntity());
            }
            if(obj.has("message")){
                // The preview keeps the HTML-stripped message trimmed to 50 characters.
                String trimmed_str = StringUtil.getInstance().getUnHTMLTrimmedString(obj.getString("message"), 50);
                chatRow.set("LAST_MESG_INFO",getLastMesgInfoObject(userId,currentTime,trimmed_str,null).toString());
            }
            // A siteId of -1 is treated the same as no site.
            if(siteId!= null && siteId!=-1){
                chatRow.set("SITEID",siteId);
            }
            chatObj.addRow(chatRow);
            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);
            userStatus.set("STATUS", "active");
            userStatus.set("CHATID", chatRow.get("ID"));
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);
            if(obj.has("message")){
                // For the bot, the whole incoming payload is stored as JSON, and the bot user
                // joins as a second active participant.
                if(isZiaBot){
                    Row chat_Info = new Row("Chat_Info");
                    chat_Info.set("CHATID", chatRow.get("ID"));
                    chat_Info.set("FROMUSER", userId);
                    chat_Info.set("TIME", currentTime);
                    chat_Info.set("TYPE", "json");
                    chatObj.addRow(chat_Info);
                    Row chat_messages = new Row("ChatJson");
                    chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
                    chat_messages.set("JSON", obj);
                    chatObj.addRow(chat_messages);
                    userStatus = new Row("ChatUsers");
                    userStatus.set("USERID", ServiceDeskUtil.getInstance().getZiaBotUser());
                    userStatus.set("STATUS", "active");
                    userStatus.set("CHATID", chatRow.get("ID"));
                    userStatus.set("TIME", currentTime);
                    chatObj.addRow(userStatus);
                }
                else{
                    Row chat_Info = new Row("Chat_Info");
                    chat_Info.set("CHATID", chatRow.get("ID"));
                    chat_Info.set("FROMUSER", userId);
                    chat_Info.set("TIME", currentTime);
                    chat_Info.set("TYPE", "text");
                    chatObj.addRow(chat_Info);
                    Row chat_messages = new Row("ChatMessages");
                    chat_messages.set("CHAT_INFOID", chat_Info.get("CHAT_INFOID"));
                    chat_messages.set("MESSAGE", obj.getString("message"));
                    chatObj.addRow(chat_messages);
                }
            }
            // When "request" is present, any "group" in the same payload is ignored.
            if(obj.has("request")){
                Row map = new Row("ChatRequestMap");
                map.set("CHATID", chatRow.get("ID"));
                map.set("REQUESTID", obj.getLong("request"));
                chatObj.addRow(map);
            }
            else if(obj.has("group")){
                chatRow.set("GROUPID",obj.getLong("group"));
            }
            // The ID read from chatRow is taken only after this add. The rows added earlier
            // reference that same ID through chatRow.
            DataAccessUtil.getInstance().add(chatObj);
            Long chatid = (Long) chatRow.get("ID");
            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");
            // Only non-bot chats notify technicians. The bot chat is mapped with the bot user
            // instead.
            if(!isZiaBot){
                addChatMap(userId,chatid,getChatEntityString(chat_entity),IntegrationUtil.getInstance().getIntegrationServiceName(serviceID));
                intimateNewChat(userId,chatid,chatObj,sessionId,apiForm);
            }else{
              addZiaChatMap(userId,chatid,getChatEntityString(chat_entity),IntegrationUtil.getInstance().getIntegrationServiceName(serviceID),ServiceDeskUtil.getInstance().getZiaBotUser());
            }
            // server_time in the reply is a fresh timestamp taken after persistence, not the
            // chat's START value.
            Long current_time = new Long(System.currentTimeMillis());
            JSONObject timeObj = getTimeObject(current_time,userId);
            JSONObject chat_json = new JSONObject().put("id", chatid.toString()).put("server_time",timeObj).put("welcome_message",getChatWelcomeMessage());
            if(obj.has("request")){
                chat_json.put("request_id", obj.getLong("request"));
            }
            return chat_json;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return null;
    }

    /**
     * Steps run in order: status, participant, map, then notification. Any failure returns false,
     * and steps already done stay in place.
     */
    private boolean acceptChat(Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
        try {
            logger.log(Level.INFO, "user::::" + userId + " accepting the chat :::: "+chatId);
            updateChatStatus(chatId, "Running");
            addChatUser(userId, chatId, "active");
            updateChatMap(chatId, userId, "Running",null);
            intimateAcceptChat(userId, chatId, apiForm);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private void updateChatStatus(Long chatId, String status) throws Exception {
        try {
            long currentTime = new Long(System.currentTimeMillis());
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject chatDO = DataAccessUtil.getInstance().get(sql);
            // An unknown chat id is a silent no-op.
            if (chatDO.isEmpty()) {
                return;
            }
            Row row = chatDO.getRow("Chat");
            row.set("STATUS", getChatStatusID(status));
            // FINISH is stamped only when the status is exactly "completed", compared
            // case-sensitively.
            if (status.equals("completed")) {
                row.set("FINISH", new Long(currentTime));
            }
            chatDO.updateRow(row);
            DataAccessUtil.getInstance().update(chatDO);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    private void addChatUser(Long userId, Long chatId, String status) throws Exception {
        Row userStatus = new Row("ChatUsers");
        userStatus.set("USERID", userId);
        userStatus.set("STATUS", status);
        userStatus.set("CHATID", chatId);
        userStatus.set("TIME", new Long(System.currentTimeMillis()));
        DataObject obj = DataAccessUtil.getInstance().constructDataObject();
        obj.addRow(userStatus);
        DataAccessUtil.getInstance().add(obj);
    }

    public void makeUserInactive(Long userId, Long chatId) throws Exception {
        UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ChatUsers");
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL));
        // Only rows still matching "active" are changed. Calling this again for the same user and
        // chat changes nothing.
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.LIKE));
        updtQueryImpl.setCriteria(crit);
        updtQueryImpl.setUpdateColumn("STATUS", "inactive");
        ResourcesUtil.getInstance().update(updtQueryImpl);
    }

    private void addChatUsers(Long chatId, Long firstUserId, String firstStatus, Long secondUserId, String secondStatus) throws Exception {
        DataObject obj = DataAccessUtil.getInstance().constructDataObject();
        Row userStatus = new Row("ChatUsers");
        userStatus.set("USERID", firstUserId);
        userStatus.set("STATUS", firstStatus);
        userStatus.set("CHATID", chatId);
        userStatus.set("TIME", new Long(System.currentTimeMillis()));
        obj.addRow(userStatus);
        Row userStatus1 = new Row("ChatUsers");
        userStatus1.set("USERID", secondUserId);
        userStatus1.set("STATUS", secondStatus);
        userStatus1.set("CHATID", chatId);
        // The second participant is stamped one millisecond later, so ordering by TIME lists the
        // first user first. For example, if the clock reads 1000, the rows get at least 1000 and
        // 1001.
        userStatus1.set("TIME", new Long(new Long(System.currentTimeMillis()).longValue() + 1L));
        obj.addRow(userStatus1);
        DataAccessUtil.getInstance().add(obj);
    }

    private Long addNewMessage(JSONObject mesgObj, Long userId, Long chatId,SDPAPIForm apiForm,Long server_current_time,String trimmed_str,String chat_message_time) throws Exception {
        try {
            boolean isPublicNote = false;
            boolean intimateTech=true;
            String mesgType = mesgObj.getString("type");
            DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
            Row chatInfoRow = new Row("Chat_Info");
            chatInfoRow.set("CHATID", chatId);
            chatInfoRow.set("TIME", server_current_time);
            chatInfoRow.set("FROMUSER", userId);
            chatInfoRow.set("TYPE", mesgType);
            String message = mesgObj.getString("message");
            dataObj.addRow(chatInfoRow);
            if(mesgType.equals("text")){
                Row mess = new Row("ChatMessages");
                mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                mess.set("MESSAGE", message);
                dataObj.addRow(mess);
            }
            // JSON messages are stored but do not notify, because intimateTech is cleared here.
            // Types other than text, json and note get only the Chat_Info row.
            if(mesgType.equals("json")){
                Row mess = new Row("ChatJson");
                mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                JSONObject json = mesgObj.getJSONObject("json");
                mess.set("JSON", json);
                dataObj.addRow(mess);
                intimateTech = false;
            }
            else if("note".equals(mesgType)){
                Row notes = new Row("ChatNotes");
                notes.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                notes.set("NOTE", message);
                if(mesgObj.has("public")){
                    isPublicNote = mesgObj.getBoolean("public");
                }
                // SHARE is "1" only when the payload has "public" set to true. A missing flag
                // stores "0".
                notes.set("SHARE", (!isPublicNote)?"0":"1");
                dataObj.addRow(notes);
            }
            DataAccessUtil.getInstance().add(dataObj);
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Chat");
            updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
            updtQueryImpl.setUpdateColumn("LAST_MESG_TIME", server_current_time);
            // The last-message preview uses the trimmed string passed in, not the raw message.
            updtQueryImpl.setUpdateColumn("LAST_MESG_INFO", getLastMesgInfoObject(userId,server_current_time,trimmed_str,null).toString());
            DataAccessUtil.getInstance().update(updtQueryImpl);
            Long chat_infoId = (Long)chatInfoRow.get("CHAT_INFOID");
            // Notification happens only after the rows and the Chat summary are written.
            if(intimateTech){
                intimateChatMessage(chat_infoId,userId,chatId,message,mesgObj.getString("type"),isPublicNote,apiForm,null,null,server_current_time,trimmed_str,chat_message_time);
            }
            return (Long)chatInfoRow.get("CHAT_INFOID");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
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
				Criteria cri = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), QueryConstants.EQUAL));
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
		// A chat is read by its active members.
		if("chat_access".equals(action)){
			return isActiveChatUser(chatId,userId);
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
			Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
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
	public void updateChatMap(Long chatId,Long userId,String status,String chat_entity){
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
	 * Whether the site's technicians are at work now: the last minute falls in the site's operational hours.
	 */
	public boolean isChatEnabledInOperationalHours(Long siteId) throws Exception {
		long now = System.currentTimeMillis();
		Long operational = com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil.getInstance().getOperationalHours(now - 60000L, now, siteId, false, false, false);
		return operational != null && operational > 0;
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
	public Long getChatWaitTime()throws Exception{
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
			Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"),QueryConstants.EQUAL);
			chatCrit = chatCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"),QueryConstants.EQUAL));
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SENDERID"),userId,QueryConstants.EQUAL));
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"),getChatEntityNumber("requester_chat"),QueryConstants.EQUAL));
			
			if(serviceID != null){
				chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SERVICEID"),serviceID,QueryConstants.EQUAL));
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

/**
 * Marks every unpicked chat as missed, in batches of up to 100. Failures are printed and
 * swallowed, so startup goes on even if some chats stay unpicked.
 */
public void dropUnpickedChats() throws Exception{
		logger.log(Level.INFO,"dropping new chats during sdp start up starts............");
		ArrayList chatList = new ArrayList();
		try{
			Long systemId = null;
				
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			// The range is always the first 100 rows. Rows marked missed no longer match the
			// unpicked criteria, so each re-query returns the next batch. The loop ends only once
			// no unpicked chat is left.
			Range range = new Range(0,100);
			sql.setRange(range);
			Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"),getChatStatusID("unpicked") , QueryConstants.EQUAL);
			sql.setCriteria(crit);
			DataObject chatObj = DataAccessUtil.getInstance().get(sql);
			// The system user is looked up once, and only when at least one chat has to be moved.
			if(!chatObj.isEmpty()){
				systemId = sdUtil.getSystemUser();
			}
			while(chatObj != null && !chatObj.isEmpty()){
				Long statusId = getChatStatusID("missed");
				Iterator iter = chatObj.getRows("Chat");
				while(iter.hasNext()){
					Row row = (Row)iter.next();
					Long chatId = (Long)row.get("ID");
					// The list holds Row objects, not ids, and is only used for the closing log
					// line.
					chatList.add(row);
					row.set("STATUS",statusId);
					chatObj.updateRow(row);
					addChatMapInfo(chatId);
					moveChatDetails(chatId,systemId);
					activeChats.remove(chatId);
				}
				DataAccessUtil.getInstance().update(chatObj);
				range = new Range(0,100);
				sql.setRange(range);
				chatObj = DataAccessUtil.getInstance().get(sql);
			}
			if(chatObj == null || chatObj.isEmpty()){
				logger.log(Level.INFO,"dropping new chats during sdp start up ends");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		logger.log(Level.INFO,"chat ids that dropped during start up is............"+chatList);
	}
	/**
	 * With AUTOCLOSE_IDLE_CHATS on, closes each ongoing requester chat whose last message is older
	 * than AUTOCLOSE_IDLE_CHATS_TIME hours (1 when unset), as the system user.
	 */
	public void closeRequetserIdleChats() throws Exception {
		SelectQueryImpl settingsQuery = new SelectQueryImpl(Table.getTable("Chat_Settings"));
		settingsQuery.addSelectColumn(Column.getColumn("Chat_Settings", "*"));
		settingsQuery.setCriteria(new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), new String[]{"AUTOCLOSE_IDLE_CHATS", "AUTOCLOSE_IDLE_CHATS_TIME"}, QueryConstants.IN));
		DataObject settings = DataAccessUtil.getInstance().get(settingsQuery);
		Row enabled = settings.getRow("Chat_Settings", new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), "AUTOCLOSE_IDLE_CHATS", QueryConstants.EQUAL));
		if (enabled == null || !"true".equals(String.valueOf(enabled.get("VALUE")))) {
			return;
		}
		Row time = settings.getRow("Chat_Settings", new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), "AUTOCLOSE_IDLE_CHATS_TIME", QueryConstants.EQUAL));
		long hours = time == null || time.get("VALUE") == null ? 1 : Long.parseLong(String.valueOf(time.get("VALUE")));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		sql.addSelectColumn(Column.getColumn("Chat", "ID"));
		Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), true, QueryConstants.NOT_EQUAL).or(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), null, QueryConstants.EQUAL)));
		crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_TIME"), System.currentTimeMillis() - hours * 3600000L, QueryConstants.LESS_THAN));
		sql.setCriteria(crit);
		DataObject chats = DataAccessUtil.getInstance().get(sql);
		if (chats.isEmpty()) {
			return;
		}
		Long systemId = sdUtil.getSystemUser();
		Iterator iter = chats.getRows("Chat");
		while (iter.hasNext()) {
			Long chatId = (Long) ((Row) iter.next()).get("ID");
			logger.log(Level.INFO, "closing the idle requester chat {0}", chatId);
			closeChat(chatId, systemId, null);
		}
	}

	//added to drop the chats which are in transfer_idle state when the service restarts
	public void dropTransferedChats() throws Exception{
		logger.log(Level.INFO,"dropping transferred chats during sdp start up starts............");
		ArrayList chatList = new ArrayList();
		try{	
			
			// Sorting by TIME in ascending order is meant to make the last ChatUsers row of each
			// chat its most recent participant entry.
			SelectQuery selectQuery = getChatUsersSelectQuery();
			selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"),true));			
			Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), QueryConstants.EQUAL);
			Criteria chatCrit = new Criteria(Column.getColumn("Chat","CHAT_ENTITY"), getChatEntityNumber("requester_chat"), QueryConstants.EQUAL);
			selectQuery.setCriteria(statusCrit.and(chatCrit));
			DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
			if (chatObj != null && !chatObj.isEmpty()){
				Iterator iter = chatObj.getRows("Chat");
				while(iter.hasNext()){
					Row chatRow = (Row) iter.next();
					Long chat_Id = (Long)chatRow.get("ID");				
					Criteria crit = new Criteria(new Column("ChatUsers","CHATID"), chat_Id, QueryConstants.EQUAL);
					Iterator it1 = chatObj.getRows("ChatUsers",crit);
					Row lastRow = null;
					Row lastBeforeRow = null;
					// Keeps the last two rows. With a single row both point to it, so the previous
					// user is that same user.
					while(it1.hasNext()){
						lastBeforeRow = lastRow;
						lastRow = (Row)it1.next();
						if(lastBeforeRow == null){
							lastBeforeRow = lastRow;
						}
					}
					String lastRowStatus = (String)lastRow.get("STATUS");
					// A last entry still in transfer_idle means the transfer target never took the
					// chat. The sender is made inactive and recorded again as active, with the
					// target marked transfer_dropped.
					if("transfer_idle".equals(lastRowStatus)){
						chatList.add(chat_Id);
						Long userId = (Long)lastRow.get("USERID");
						Long activeUserId = (Long)lastBeforeRow.get("USERID");
						makeUserInactive(activeUserId,chat_Id);
						addChatUsers(chat_Id,userId,"transfer_dropped",activeUserId,"active");					
					}
				}		
			}
		}catch(Exception e){
			e.printStackTrace();
		}		
		logger.log(Level.INFO,"chat ids that droppring transferred chats during start up is............"+chatList);
	}
	
	/**
	 * Builds the new-chat payload and picks who hears about it. Each fallback level runs only if
	 * the levels before it found nobody: the linked request's owner, then the group's techs, then
	 * the site's techs, then every logged-in tech.
	 */
	private void intimateNewChat(Long userId,Long chatId,DataObject chatObj,String sessionId,SDPAPIForm apiForm) throws Exception{
		try{			
			String message = "";
			// With no first message, desc and message go out as an empty string.
			if(chatObj.containsTable("ChatMessages")){
				message = (String) chatObj.getRow("ChatMessages").get("MESSAGE");
			}
			Long groupId = (Long)chatObj.getRow("Chat").get("GROUPID");
			Long siteId = (Long)chatObj.getRow("Chat").get("SITEID");
			Long serviceID=(Long)chatObj.getRow("Chat").get("SERVICEID");
			Long workorderId = null;
			Long ownerId = null;
			if(chatObj.containsTable("ChatRequestMap")){
				workorderId = (Long) chatObj.getRow("ChatRequestMap").get("REQUESTID");
			}
			JSONObject obj = new JSONObject();
			obj.put("desc",message);
			obj.put("user_name",sdUtil.getUserName(userId));
			obj.put("time",new Long(System.currentTimeMillis()));
			obj.put("is_tech_chat",false);
			obj.put("message",message);
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			if(serviceID!=null) {
				String serviceName=IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
				obj.put("serviceName",serviceName);
			}
			// A group or site id of 0 is left out of the payload.
			if(groupId != null && groupId.longValue() != 0L){
				Hashtable groupTable = WorkOrderUtil.getInstance().groupDefinition();
				obj.put("group_name", groupTable.get(groupId));
				obj.put("group_id",groupId);
			}
			if(siteId != null && siteId.longValue() != 0L){
				obj.put("site_name", sdUtil.getSiteName(siteId));
				obj.put("site_id",siteId);
			}
			// A linked request overrides the chat's group with the request's queue, and may add an
			// owner to try first.
			if(workorderId != null){
				JSONObject woObj = getOwnerAndGroupID(workorderId);
				if(woObj.has("ownerId")){
					ownerId = woObj.getLong("ownerId");
				}
				if(woObj.has("groupId")){
					groupId = woObj.getLong("groupId");
				}
				obj.put("workorder",workorderId);
			}
			ArrayList mobile_registered_techs_list = getMobileRegisteredTechList();
			ArrayList intimate_tech_list = new ArrayList();
			ArrayList mobile_tech_list = new ArrayList();
			ArrayList web_tech_list = new ArrayList();
			// The owner is only a candidate when chat is enabled for them. They land in the web
			// list, the mobile list or both.
			if(ownerId != null && isChatEnabledForTheUser(ownerId)){
				if(notifUtil.isUserLoggedIn(ownerId.toString())){
					web_tech_list.add(ownerId.toString());
					intimate_tech_list.add(ownerId.toString());					
				}
				if(mobile_registered_techs_list.contains(ownerId.toString())){
					mobile_tech_list.add(ownerId.toString());
					if(!intimate_tech_list.contains(ownerId.toString())){
						intimate_tech_list.add(ownerId.toString());						
					}
				}
			}
			int size = intimate_tech_list.size();
			if(groupId != null && size == 0){
				// Each level replaces the web and mobile lists. Only the techs found at the level
				// that matched get the push, while intimate_tech_list collects them without
				// duplicates.
				web_tech_list = notifUtil.getLogginedInGroupTechs(groupId);				
				web_tech_list = filterExcludeOrIncludeGroupTechs(web_tech_list, groupId);				
				web_tech_list = filterOfflineTechs(web_tech_list);
				web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);					
				int web_tech_list_size = web_tech_list.size();
				for(int i=0;i<web_tech_list_size;i++){
					String technicianId = (String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}				
				mobile_tech_list = getRegisteredUsersGroupTechs(groupId,mobile_registered_techs_list);
				// The group include/exclude filter only applies here. The site and global levels
				// use the general chat criteria alone.
				mobile_tech_list = filterExcludeOrIncludeGroupTechs(mobile_tech_list, groupId);	
				mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();				
				for(int i=0;i<mobile_users_list_size;i++){
					String technicianId = (String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}
			}
			size = intimate_tech_list.size();
			if(siteId != null && size == 0){
				web_tech_list = notifUtil.getLogginedInSiteTechs(siteId);				
				web_tech_list = filterOfflineTechs(web_tech_list);	
				web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);	
				int web_users_list_size = web_tech_list.size();				
				for(int i=0;i<web_users_list_size;i++){
					String technicianId = (String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}
				mobile_tech_list = getRegisteredUsersSiteTechs(siteId, mobile_registered_techs_list);
				mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);				
				int mobile_users_list_size = mobile_tech_list.size();
				for(int i=0;i<mobile_users_list_size;i++){
					String technicianId = (String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}				
			}
			size = intimate_tech_list.size();
			if(size == 0){
				web_tech_list =notifUtil.getLoggedInTechinicans();	
				web_tech_list = filterOfflineTechs(web_tech_list);	
				web_tech_list = getTechListAfterExcludingOrIncluding(web_tech_list);
				int web_users_list_size = web_tech_list.size();			
				for(int i=0;i<web_users_list_size;i++){
					String technicianId = (String)web_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}	
				// At the last level every mobile-registered tech is a candidate.
				mobile_tech_list = mobile_registered_techs_list;
				mobile_tech_list = getTechListAfterExcludingOrIncluding(mobile_tech_list);
				int mobile_users_list_size = mobile_tech_list.size();	
				for(int i=0;i<mobile_users_list_size;i++){
					String technicianId = (String)mobile_tech_list.get(i);
					if(!intimate_tech_list.contains(technicianId)){
						intimate_tech_list.add(technicianId);						
					}
				}				
			}
			
			logger.log(Level.INFO,"Intimating tehcList for the chat id::::"+chatId + " & tech list is::::::"+intimate_tech_list);
			logger.log(Level.INFO,"Web users tehcList for the chat id::::"+chatId + " & tech list is::::::"+web_tech_list);
			logger.log(Level.INFO,"Mobile users tehcList for the chat id::::"+chatId + " & tech list is::::::"+mobile_tech_list);
			Message newChat = new Message(obj.toString(),getChatWaitTime(),userId.toString(),"chat","new_chat_request",chatId.toString());
			// The tech list saved on the message is what intimateAcceptChat later reads to tell
			// those techs the chat was taken.
			newChat.setTechList(intimate_tech_list);
			NotificationServlet.sendUserMessage(web_tech_list,newChat);
			Message mesg = new Message(getChatWelcomeMessage(),5000L,userId.toString(),"chat","my_new_chat",chatId.toString());			
			NotificationServlet.sendUserMessage(userId.toString(),mesg);
			// The same Message object is reused. The web copy goes out before the chat type is
			// set, while the mobile copy and the stored memory copy carry requester_chat.
			newChat.setChatType("requester_chat");
			NotificationServlet.sendUserMessage(mobile_tech_list,newChat,"");
			notifUtil.addChatMemoryMessage(newChat);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	// keeps the techs allowed by the chat criteria: those not listed for EXCLUDE, those listed for INCLUDE
	private ArrayList getTechListAfterExcludingOrIncluding(ArrayList intimate_tech_list)throws Exception{
		// Ids come in as strings but are compared as Long, so a non-numeric id throws. With a
		// criteria value other than EXCLUDE or INCLUDE, the result is always empty.
		ArrayList newTechList = new ArrayList();
		int size = intimate_tech_list.size();
		ArrayList exclude_include_techlist = getExcludeOrIncludeTechsList();
		String crit = getChatCriteria();
		for(int i=0;i<size;i++){
			String techId = (String)intimate_tech_list.get(i);
			if(!exclude_include_techlist.contains(new Long(techId)) && crit.equals("EXCLUDE")){
				newTechList.add(techId);
			}
			else if(exclude_include_techlist.contains(new Long(techId)) && crit.equals("INCLUDE")){
				newTechList.add(techId);
			}
		}
		return newTechList;
	}
	/**
	 * The result has ownerId and groupId keys only when the request has them. It is empty when the
	 * request isn't found, and only the first row of each table is read.
	 */
	private JSONObject getOwnerAndGroupID(Long workorderID)throws Exception{
		JSONObject obj = new JSONObject();
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
        Join join = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN); 
        sqi.addJoin(join);
        Join join1 = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN); 
        sqi.addJoin(join1);
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workorderID, QueryConstants.EQUAL); 
        sqi.setCriteria(criteria);
        sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
        sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		DataObject woDO = DataAccessUtil.getInstance().get(sqi);
		if(woDO.containsTable("WorkOrderStates")){
			Row row = woDO.getRow("WorkOrderStates");
			Long ownerId = (Long)row.get("OWNERID");
			if(ownerId != null){
				obj.put("ownerId",ownerId);
			}
		}
		if(woDO.containsTable("WorkOrder_Queue")){
			Row row = woDO.getRow("WorkOrder_Queue");
			Long groupId = (Long)row.get("QUEUEID");
			if(groupId != null){
				obj.put("groupId",groupId);
			}
		}
		return obj;
	}
	private void intimateTransferChat(Long from_userId,Long chatId,Long to_userId) throws Exception{
		try{			
			JSONObject obj = new JSONObject();			
			String requesterId = getChatRequesterID(chatId);
			// Requester fields, the request id, the requester notice and the external-app message
			// all need a requester. Only the target, the sender and the memory store are always
			// reached.
			if(requesterId != null){
				obj.put("requester",sdUtil.getUserName(new Long(requesterId)));
				obj.put("requester_id",requesterId);
				Long workorderId = getChatRequestID(chatId);
				if(workorderId != null){
					obj.put("request_id",workorderId);
				}
			}			
			obj.put("from_user",sdUtil.getUserName(from_userId));
			obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
			Message transfer_chat = new Message(obj.toString(),getChatWaitTime(),from_userId.toString(),"chat","new_transfer_chat",chatId.toString());
			transfer_chat.setToUserId(to_userId.toString());
			NotificationServlet.sendUserMessage(to_userId.toString(),transfer_chat);
			// A requester who has been converted is not sent the transfer notice in the web chat.
			// The external application still gets it.
			if(requesterId != null && !isUserConverted(new Long(requesterId),chatId)){
				Message mesg = new Message(getTransferChatMessage(),5000L,requesterId,"chat","my_chat_transfer_msg",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId,mesg);
			}			
			Message transfer_chat_mesg = new Message(obj.toString(),getChatWaitTime(),from_userId.toString(),"chat","my_new_transfer_chat",chatId.toString());			
			NotificationServlet.sendUserMessage(from_userId.toString(),transfer_chat_mesg);
			if(requesterId != null){
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getTransferChatMessage(), chatId,null);	
			}
			// The message kept in memory is the one sent to the transfer target.
			notifUtil.addChatMemoryMessage(transfer_chat);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private void intimateAcceptChat(Long from_userId,Long chatId,SDPAPIForm apiForm)throws Exception{
		try{			
			// The stored new_chat_request holds the techs who were told about the chat. Once it is
			// removed below, a later accept finds null and skips the broadcast to techs.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_chat_request");			
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(techList,accept_chat_mesg,from_userId.toString());
				if(apiForm != null) apiForm.getHttpWrapper().getSession(); 
				Message mesg = new Message("",5000L,from_userId.toString(),"chat","my_new_req_chat",chatId.toString());				
				NotificationServlet.sendUserMessage(from_userId.toString(),mesg);			
			}		
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null && !isUserConverted(new Long(requesterId),chatId)){
				Message chatMsg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId,chatMsg);
			}
			
			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_chat_request");
			SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
			 SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), 
				bnd.getString("chat.accepted.by", new Object[]{
						SDUtil.getUserName(from_userId, "technician")
						}), chatId,null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Every Exception is caught and printed, so callers never see a failure from this method.
	 */
	private void intimateChatMessage(Long chat_infoId,Long from_userId,Long chatId,String message,String type,boolean isPublicNote,SDPAPIForm apiForm,Long attachmentId,Long attach_size,Long server_time,String trimmed_message, String chat_message_time) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			// Filtering works on a shallow copy, so the list held in activeChats stays as it is.
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();

			// Technician chats and most other chats drop converted users. tech_req_chat recipients
			// go unfiltered.
			boolean isTechChat = isChatForTechnicians(chatId);
			if(isTechChat)
			{
				chatUsersClonse = filterConvertedUsers(isTechChat,chatUsersClonse,chatId);
			}
			else if(!"tech_req_chat".equals(getChatEntityType(chatId))){
				chatUsersClonse = filterReqTechChatConvertedUsers(chatId,chatUsersClonse);
			}
			String sessionId = "";
			if(apiForm!=null){
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId() ;
			}
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(chatId);

			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("trimmed_message", trimmed_message);
			obj.put("type", type);
			obj.put("from_user", sdUtil.getUserName(from_userId));
			obj.put("from_userid", from_userId);
			obj.put("is_tech_chat", isChatForTechnicians(chatId));
			obj.put("portalid", rangePortalId);
			obj.put("chat_type",getChatEntityType(chatId) );
			if(chat_message_time!=null){
				obj.put("chat_message_time", chat_message_time);
			}
			if("attachment".equals(type)){
				// With attachmentId 42 and portal 3 this gives
				// "/api/v3/attachment/42?format=json&PORTALID=3".
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json&PORTALID="+rangePortalId;
				obj.put("content_url", attlink);
				obj.put("attach_size", attach_size);
			}

			Message new_chat_mesg = new Message(obj.toString(),5000L,from_userId.toString(),"chat", "new_chat_message",chatId.toString());

			// The creation time is overridden only when the caller supplies a server time.
			if(server_time != null){
				new_chat_mesg.setCreationTime(server_time);
			}
			new_chat_mesg.setChatInfoId(chat_infoId);

			String chat_entity = getChatEntityType(chatId);
			new_chat_mesg.setChatType(chat_entity);

			// Other participants get only text, attachments and public notes. The sender always
			// gets a copy, so a private note reaches the sender alone.
			if("text".equals(type) || "attachment".equals(type)|| ("note".equals(type) && isPublicNote)){
				NotificationServlet.sendUserMessage(chatUsersClonse,new_chat_mesg,from_userId.toString());
			}
			NotificationServlet.sendUserMessage(from_userId.toString(),new_chat_mesg);

			String requesterId = getChatRequesterID(chatId);
			// isPublicNote is added after the socket payload was serialized, so only the external
			// application sees it. Messages sent by the requester are not echoed back to them.
			if(requesterId!=null && !requesterId.equals(from_userId.toString())){
				obj.put("isPublicNote", isPublicNote);
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), message, chatId ,obj);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * On accept, the old technician, the new technician and the requester are told. The pending
	 * transfer entry is then cleared.
	 */
	private void intimateAcceptTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception{
		try{
			Message chatMsg =  new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_accepted",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);

			if(apiForm != null) apiForm.getHttpWrapper().getSession();


			Message accept_chat_mesg = new Message(sdUtil.getUserName(new Long(old_techId)),5000L,new_techId.toString(),"chat", "transfer_accepted",chatId.toString());
			NotificationServlet.sendUserMessage(new_techId.toString(),accept_chat_mesg);
			String requesterId = getChatRequesterID(chatId);

			// A converted requester gets no socket message, but the external application is still
			// told about the transfer.
			if(requesterId!=null && !isUserConverted(new Long(requesterId),chatId)){

				Message mesg = new Message(sdUtil.getUserName(new_techId), 5000L, requesterId, "chat", "my_chat_transfered", chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, mesg);
			}

			if(requesterId!=null){
				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.transfered.to", new Object[]{sdUtil.getUserName(new_techId)}), chatId,null);
			}

			// Once removed, checkTransferChatAccept returns false for this chat and the expiry
			// sweep no longer drops it.
			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void intimateRejectTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception{
		try{

			Message chatMsg =  new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_rejected",chatId.toString());			
			NotificationServlet.sendUserMessage(old_techId, chatMsg);

			if(apiForm != null) apiForm.getHttpWrapper().getSession();


			Message accept_chat_mesg = new Message(new_techId.toString(),5000L,new_techId.toString(),"chat", "transfer_rejected",chatId.toString());
			NotificationServlet.sendUserMessage(new_techId.toString(),accept_chat_mesg);

			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}

	private void intimateDropTransfer(String old_techId,Long chatId,Long new_techId) throws Exception{
		try{
			Message chatMsg =  new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_dropped",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);

			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	private void intimateDropChat(Long chatId) throws Exception{
		try{
			String requesterId = getChatRequesterID(chatId);
			if(requesterId!=null && !isUserConverted(new Long(requesterId),chatId))
			{

				Message chatMsg =  new Message(getDropChatMessage(),5000L,requesterId,"chat","chat_dropped",chatId.toString());			
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			notifUtil.removeChatMemoryMessage(chatId.toString(),"new_chat_request");

			HashMap serviceChatMap = getServiceChatMap(chatId);
			if(requesterId!=null && serviceChatMap!=null){
				// The service chat map must hold a "serviceName" entry. Without it the exception
				// lands in the catch below.
				SDPBotUtil.getInstance().endIntegrationChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());
				SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), getDropChatMessage(), chatId ,null);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateCloseChat(Long chatId,Long from_userId) throws Exception{
		try{
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();

			chatUsersClonse = filterReqTechChatConvertedUsers(chatId,chatUsersClonse);
			String user_name = sdUtil.getUserName(from_userId);

			Message close_chat_mesg = new Message(user_name,5000L,from_userId.toString(),"chat", "chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse,close_chat_mesg,from_userId.toString());

			// The closer gets its own "my_chat_closed" event, labelled "You", not the broadcast.
			Message mesg = new Message("You",5000L,from_userId.toString(),"chat", "my_chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(),mesg);

			// A pending transfer target is told the chat closed, and the pending entry is removed.
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_transfer_chat");
			if(msg != null){
				String toUserId = msg.getToUserId();

				if(toUserId!=null){
					Message transfer_close_mesg = new Message(user_name,5000L,from_userId.toString(),"chat","transfer_chat_closed",chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(),"new_transfer_chat");}
			}

			// Technicians still offered the unanswered chat request are told it closed.
			msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_chat_request");
			if(msg != null){
				ArrayList techList = msg.getTechList();
				Message closed_chat_mesg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_closed",chatId.toString());
				NotificationServlet.sendUserMessage(techList,closed_chat_mesg,from_userId.toString());
				notifUtil.removeChatMemoryMessage(chatId.toString(),"new_chat_request");
			}
			String requesterId = getChatRequesterID(chatId);
			if(requesterId!=null)
			{
				SDResourceBundle bnd = new SDResourceBundle(new Long(requesterId));
				HashMap serviceChatMap = getServiceChatMap(chatId);
				if(serviceChatMap!=null)
				{
					SDPBotUtil.getInstance().removeBotChat(new Long(requesterId), serviceChatMap.get("serviceName").toString());
					// The closing text says "you" when the requester closed the chat, else the
					// technician's name.
					if(requesterId.equals(from_userId.toString())){
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{bnd.getString("sdp.common.you")}), chatId,null);
					}
					else{
						SDPBotUtil.getInstance().sendMessageToExtApplication(new Long(requesterId), bnd.getString("chat.closed.by", new Object[]{SDUtil.getUserName(from_userId, "technician")}), chatId,null);
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void intimateUpdateTitle(Long chatId,Long from_userId,SDPAPIForm apiForm,String title)  throws Exception{
		try{
			JSONObject titleObj = new JSONObject();
			apiForm.getHttpWrapper().getSession();


			titleObj.put("title", title);
			titleObj.put("userid", from_userId);
			titleObj.put("name", sdUtil.getUserName(from_userId));
			Message mesg = new Message(titleObj.toString(),5000L,from_userId.toString(),"chat", "update_title",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(),mesg);


			String chat_entity =getChatEntityType(chatId);
			// In requester_chat and technician_chat only the sender is updated. Other chat types
			// also broadcast to all users.
			if("requester_chat".equals(chat_entity) || "technician_chat".equals(chat_entity)){
				return;
			}
			titleObj.put("user", sdUtil.getUserName(from_userId));
			ArrayList chatUsers = getChatUsers(chatId);
			Message update_mesg = new Message(titleObj.toString(),5000L,from_userId.toString(),"chat", "update_title",chatId.toString());
			NotificationServlet.sendUserMessage(chatUsers,update_mesg,from_userId.toString());
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns null when the chat is not in activeChats. Otherwise returns the stored list itself,
	 * not a copy.
	 */
	public ArrayList getChatUsers(Long chatId){
		HashMap chatMap = activeChats.get(chatId);
		if(chatMap==null){
			return null;
		}
		return (ArrayList) chatMap.get("users");
	}
	/**
	 * For tech_req_chat the requester is read from the Chat row's SENDERID. Otherwise it is the
	 * first user whose type is "Requester", or null if none.
	 */
	public String getChatRequesterID(Long chatId) throws Exception{
		String chat_entity = getChatEntityType(chatId);
		if("tech_req_chat".equals(chat_entity)){
			// for technician-to-requester chats the requester is the chat's sender
			Long senderId = (Long) DBUtilities.getInstance().getResultObject("Chat", new Criteria(Column.getColumn("Chat", "ID"),chatId,QueryConstants.EQUAL), "SENDERID");
			return senderId.toString();
		}

		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++){
			String userId = (String) chat_users.get(i);
			if("Requester".equals(sdUtil.getUserType(new Long(userId))))
			{
				return userId;
			}
		}
		return null;
	}
	/**
	 * Returns the first participant typed "Technician", or null.
	 */
	public String getChatTechnicianID(Long chatId) throws Exception{
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++){
			String userId = (String) chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId))))
			{
				return userId;
			}
		}
		return null;
	}

	/**
	 * The list holds Strings, so techId must be the String form of the id. remove(Object) removes
	 * only the first match.
	 */
	public void removeChatUser(String techId,Long chatId){
		 ArrayList chatUsers = getChatUsers(chatId);
		 if(chatUsers!=null   && chatUsers.contains(techId)   ){
			 chatUsers.remove(techId);
		 }
	}

	/**
	 * True only when a pending transfer exists and is addressed to userId.
	 */
	public boolean checkTransferChatAccept(Long userId,Long chatId) throws Exception{
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(),"new_transfer_chat");
		if(msg != null){
			String toUserId = msg.getToUserId();
			if(toUserId!=null && toUserId.equals(userId.toString()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Entries with expiry 0 never expire. Only chats of the current thread's portal are handled.
	 * The return value counts the entries dropped.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception{
		int count = 0;
		try{
			List<Message> removed = new ArrayList<Message>();
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();

			Long threadPortalId = MDHThreadLocal.getHelpdesk();

			for(int i=0;i<size;i++){
				Message mesg = chatMesgList.get(i);

				if((mesg.getExpiry()!=0) && (currentTime > mesg.getExpiry())){
					String chatId = mesg.getId();
					Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(chatId));
					//expire only the current portal chats
					if(rangePortalId != null && rangePortalId.equals(threadPortalId)){
						String type = mesg.getType();
						if("new_chat_request".equals(type)){
							dropNewChat(new Long(chatId),userId,false);
						}
						else if("new_transfer_chat".equals(type))
						{
							String toUserId = mesg.getToUserId();
							if(toUserId!=null){
								dropTransferChat(new Long(chatId),new Long(toUserId));
							}
						}
						// Expired transfers with no target are still removed and counted.
						removed.add(mesg);
						count++;
					}
				}
			}
			// Removal is batched after the loop so the list walked by index is not changed
			// mid-loop.
			if(removed.size()>0){
				notifUtil.removeChatMemoryMessages(removed);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return count;
	}

	public JSONArray getLoggedInTechinicans(Long userId) throws Exception{
		return getLoggedInTechinicans(userId,null);
	}
	/**
	 * Returns online technicians other than userId, filtered by the chat criteria. INCLUDE keeps
	 * listed ids and EXCLUDE drops them. Any other value yields an empty array. For example,
	 * online [5,7] with INCLUDE [5] gives only 5.
	 */
	public JSONArray getLoggedInTechinicans(Long userId, Long chatID) throws Exception{
		JSONArray techArray = new JSONArray();
		try{
			String user_id = userId.toString();
			ArrayList techList = getModifiedTechList(chatID);
			techList = filterOfflineTechs(techList);
			// This removes only one occurrence. The check inside the loop skips any duplicate of
			// the caller.
			techList.remove(user_id);
			int size = techList.size();	
			
			ArrayList include_exclude_techlist = getExcludeOrIncludeTechsList();		
			String crit = getChatCriteria();

			for(int i=0;i<size;i++){
				String techId = (String) techList.get(i);
				if(!techId.equals(user_id)  ) {		
					// Online ids are Strings while the settings list holds Longs, hence the
					// conversion before contains.
					if(crit.equals("INCLUDE") && include_exclude_techlist.contains(new Long(techId)) ){
							JSONObject techObj = new JSONObject().put("id",techId).put("name",sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}
					else if(crit.equals("EXCLUDE") && !include_exclude_techlist.contains(new Long(techId)) ){
							JSONObject techObj = new JSONObject().put("id",techId).put("name",sdUtil.getUserName(new Long(techId)));
							techArray.put(techObj);
					}						
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return techArray;
	}
	private ArrayList getModifiedTechList(Long chatID) throws Exception{
		return notifUtil.getLoggedInTechinicans();
	}
	/**
	 * Returns chat-enabled support groups for the requester's site. A null or -1 site means groups
	 * with no site.
	 */
	public JSONArray getUserSupportGroups(Long userId) throws Exception{
		JSONArray groupArray = new JSONArray();
		try{

			Long siteId = sdUtil.getRequesterSite(userId);
			TreeMap siteGroupsMap = new TreeMap();
			if(siteId!=null && siteId.longValue()!=-1){
				Set refSites = sdUtil.getPureReferedSites(4).keySet();
				// A referring site is replaced by its mapped site. If the refer model has no
				// mapping, groups for no site are used.
				if(refSites.contains(siteId)){

					JSONObject siteReferObj =  SiteUtil.getInstance().getSiteReferModel();

					if(siteReferObj.has(siteId.toString())){
						siteId = new Long(siteReferObj.getString(siteId.toString()));
					}
					else{
						siteId = null;
					}
				}
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
			}
			else{
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
			}

			getExcludeOrIncludeGroupsList();



			Set set = siteGroupsMap.entrySet();
			Iterator it = set.iterator();
			while(it.hasNext())
			{
				Map.Entry me = (Map.Entry) it.next();
				Long groupId = (Long) me.getKey();					
				if(isChatEnabledForTheGroup(groupId)){
						JSONObject groupObj = new JSONObject();
						groupObj.put("id",groupId );
						groupObj.put("name",me.getValue());
						groupArray.put(groupObj);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return groupArray;
	}
	
	/**
	 * Reads the "id" of each entry as a Long. A missing list key gives an empty list. A missing
	 * "chat_settings" object makes getJSONObject throw.
	 */
	private ArrayList getExcludeOrIncludeSitesList() throws Exception{
		ArrayList siteList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");

		if(chatObj.has("exclude_include_sites")){
			JSONArray sitesArray = chatObj.getJSONArray("exclude_include_sites");
			int len = sitesArray.length();
			for(int i=0;i<len;i++){
				JSONObject siteObj = sitesArray.getJSONObject(i);
				siteList.add(new Long(siteObj.getLong("id")));
			}
		}
		return siteList;
	}
	private ArrayList getExcludeOrIncludeGroupsList() throws Exception{
		ArrayList groupList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");

		if(chatObj.has("exclude_include_groups")){
			JSONArray groupsArray = chatObj.getJSONArray("exclude_include_groups");
			int len = groupsArray.length();
			for(int i=0;i<len;i++){
				JSONObject groupObj = groupsArray.getJSONObject(i);
				groupList.add(new Long(groupObj.getLong("id")));
			}
		}
		return groupList;
	}
	private ArrayList getExcludeOrIncludeTechsList() throws Exception{
		ArrayList techList = new ArrayList();
		JSONObject chatSettingsObj = getChatSettingsObj();
		JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");

		if(chatObj.has("exclude_include_technicians")){
			JSONArray techsArray = chatObj.getJSONArray("exclude_include_technicians");
			int len = techsArray.length();
			for(int i=0;i<len;i++){
				JSONObject techObj = techsArray.getJSONObject(i);
				techList.add(new Long(techObj.getLong("id")));
			}
		}
		return techList;
	}
	
	/**
	 * For each chat held in memory, gives its id, status and a map of user id to user name.
	 */
	public JSONArray getChatMemory() throws Exception {
		Object[] memoryChats = getMemoryChats();
		
		JSONArray chatArray = new JSONArray();
		for (Object c : memoryChats) {
			JSONObject chatObj = new JSONObject();
			Long chatId = (Long) c;
			ArrayList chat_users = getChatUsers(chatId);
			JSONObject usersObj = new JSONObject();
			int size = chat_users.size();
			for(int i=0;i<size;i++){
				String userId = (String) chat_users.get(i);
				usersObj.put(userId , sdUtil.getUserName(new Long(userId)));
			}
			String chatStatus = getChatStatus(chatId);
			chatObj.put("chat_id", chatId);
			chatObj.put("status", chatStatus);
			chatObj.put("users", usersObj);
			chatArray.put(chatObj);
		}
		return chatArray;
	}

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
		if(apiRequest.result.getFinalHttpStatusCode(EntityOperation.ADD) != HttpServletResponse.SC_CREATED) {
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
						        	
						        	String chat_Id = chat_json != null ? String.valueOf(chat_json.getLong("id")) : null;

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

    /**
     * Reuses the open chat on this request in which the requester is still active, or creates one.
     * Every path returns a result and message key rather than throwing for the refusal cases.
     */
    public JSONObject startRequesterChatByTech(Long userId, Long workorderId, String sessionId, SDPAPIForm apiForm) throws Exception {
        JSONObject returnObj = new JSONObject();
        String result = "error";
        String operationMesg = null;
        Long requesterId = WorkOrderUtil.getInstance().getWorkOrderRequesterID(workorderId);
        Object userLoginName = ServiceDeskUtil.getInstance().getLoginNameFor(requesterId);
        
        // A technician who is the requester of the request cannot start a chat with themselves.
        if(userId.equals(requesterId)) {
            operationMesg = "common.chat.self.chat.error";
            returnObj.put("result", result);
            returnObj.put("operation_message", operationMesg);
        } else if(userLoginName != null) {
            // The requester's chat setting is bypassed when the requester is also a technician.
            if(isChatEnabled(requesterId, sdUtil.getUserType(requesterId)) || ServiceDeskUtil.getInstance().isTechnicianCheck(requesterId)) {
                DataObject chatEntityObj = null;
                Long chatId = null;
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN);
                Join requestJoin = new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN);
                sql.addJoin(chatUsersJoin);
                sql.addJoin(requestJoin);
                sql.addSelectColumn(Column.getColumn("Chat", "*"));
                sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));

                ArrayList chatUsers = new ArrayList();
                chatUsers.add(userId);
                chatUsers.add(requesterId);
                
                ArrayList chatStatus = new ArrayList();
                // Status ids are passed as strings, so both "ongoing" and "unpicked" chats count
                // as open and get reused.
                chatStatus.add(getChatStatusID("ongoing").toString());
                chatStatus.add(getChatStatusID("unpicked").toString());
                
                Criteria entityCrit = new Criteria(new Column("ChatRequestMap", "REQUESTID"), workorderId, QueryConstants.EQUAL);
                Criteria statusCrit = new Criteria(Column.getColumn("Chat", "STATUS"), chatStatus.toArray(), QueryConstants.IN);
                Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, QueryConstants.EQUAL);
                Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), requesterId, QueryConstants.EQUAL);
                // The requester's ChatUsers row must be "active", so a chat the requester has left
                // is not reused.
                userCrit = userCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL));
                sql.setCriteria(entityCrit.and(statusCrit).and(finishCrit).and(userCrit));
                chatEntityObj = DataAccessUtil.getInstance().get(sql);
                // A null result and a result without Chat rows are treated alike, and a new chat
                // is created.
                if(chatEntityObj == null || !chatEntityObj.containsTable("Chat")) {
                    chatEntityObj = addNewRequesterChatByTech(userId, workorderId);
                }
                Row chatRow = chatEntityObj.getRow("Chat");
                chatId = (Long)chatRow.get("ID");
                ArrayList<Long> list = getChatUsers(chatId);
                // A chat with a single participant is reported as already existing for the
                // requester and is not joined.
                if(list != null && list.size() == 1) {
                    operationMesg = "chat.requester.chat.exist";
                    returnObj.put("result", "error");
                    returnObj.put("operation_message", operationMesg);
                    return returnObj;
                } else if(list != null && !list.contains(userId.toString())) {
                    operationMesg = "chat.tech.chat.exist";
                    returnObj.put("result", "error");
                    returnObj.put("operation_message", operationMesg);
                    return returnObj;
                }
                // Only the starting technician gets the "my_new_chat" push. The requester is not
                // notified here.
                if(chatId != null) {
                    Message mesg = new Message("", 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
                    NotificationServlet.sendUserMessage(userId.toString(), mesg);
                    result = "success";
                    operationMesg = "api.chat.add.success";
                    returnObj.put("id", chatId.toString());
                    returnObj.put("result", result);
                    returnObj.put("operation_message", operationMesg);
                } 
            } else {
                operationMesg = "api.chat.user.chat.disabled.message";
                returnObj.put("result", result);
                returnObj.put("operation_message", operationMesg);
            }
        } else {
            operationMesg = "common.chat.no.login.exists";
            returnObj.put("result", result);
            returnObj.put("operation_message", operationMesg);
        }
        return returnObj;
    }

    /**
     * Creates a technician chat with both users active in one add call. Failures are only printed,
     * so the caller gets null if construction failed, or the unsaved object if the add failed.
     */
    private DataObject addNewTechChat(Long userId, Long toUserId) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " trying to chat with user:::: " + toUserId);
        DataObject chatObj = null;
        try {
            long currentTime = new Long(System.currentTimeMillis());
            chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row chatRow = new Row("Chat");
            chatRow.set("START", currentTime);
            chatRow.set("STATUS", getChatStatusID("ongoing"));
            chatRow.set("TITLE", "");
            chatRow.set("SENDERID", userId);  //senderId
            chatRow.set("LAST_MESG_TIME", currentTime);  //last message time.
            chatRow.set("CHAT_ENTITY", getChatEntityNumber("technician_chat"));  //chat entity.
            chatObj.addRow(chatRow);

            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);  //userId
            userStatus.set("STATUS", "active");
            userStatus.set("CHATID", chatRow.get("ID"));    //Long chatId
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);

            Row userStatus2 = new Row("ChatUsers");
            userStatus2.set("USERID", toUserId);  //userId
            userStatus2.set("STATUS", "active");
            userStatus2.set("CHATID", chatRow.get("ID"));    //Long chatId
            // Keeps the two join times distinct, with the initiator one millisecond earlier.
            userStatus2.set("TIME", currentTime+1);
            chatObj.addRow(userStatus2);

            chatObj = DataAccessUtil.getInstance().add(chatObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatObj;
    }
    
    //start a new chat between the tech and other tech
    public JSONObject startTechChat(JSONObject inputObj, Long userId, SDPAPIForm apiForm) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long technicianId = inputObj.getLong("technician");
        Long chatId = null;
        String result = "error";
        String operationMesg = null;
        Integer chat_entity = 0;
        if(!technicianId.toString().equals(userId.toString())) {
            boolean tech_chat_exists = false;
            ArrayList techList = new ArrayList();
            techList.add(userId);
            techList.add(technicianId);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            Join joinChatUser = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
            sql.addJoin(joinChatUser);
            sql.addSelectColumn(Column.getColumn("Chat", "*"));
            sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber("technician_chat"), QueryConstants.EQUAL);
            Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), QueryConstants.IN);
            sql.setCriteria(chatCrit.and(userCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);
            // Each chat's ChatUsers rows are filtered in memory by CHATID to rebuild its
            // participant list.
            if(chatObj.containsTable("Chat")) {
                Iterator chatItr = chatObj.getRows("Chat");
                while(chatItr.hasNext()) {
                    Row chatRow = (Row)chatItr.next();
                    chatId = (Long)chatRow.get("ID");

                    Criteria crit = new Criteria(new Column("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
                    Iterator chatUsersItr = chatObj.getRows("ChatUsers", crit);

                    ArrayList list = new ArrayList();
                    while(chatUsersItr.hasNext()) {
                        Row chatUserRow = (Row)chatUsersItr.next();
                        Long techId = (Long)chatUserRow.get("USERID");
                        list.add(techId);
                    }
                    if(list.contains(userId) && list.contains(technicianId)) {
                        tech_chat_exists = true;
                        // The existing chat's entity is kept so the cached map entry describes
                        // this chat.
                        chat_entity = (Integer)chatRow.get("CHAT_ENTITY");
                        break;
                    }
                }
            } 

            if(tech_chat_exists == false) {
                DataObject techChatObj = addNewTechChat(userId, technicianId);
                Row techChatRow = techChatObj.getRow("Chat");
                chatId = (Long)techChatRow.get("ID");
                chat_entity = (Integer)techChatRow.get("CHAT_ENTITY");
            }
        } else {
            operationMesg = "sdp.common.operation.autherror";
        }
        // On success the chat is cached in activeChats, added to the session list and pushed to
        // the starting user. This runs for both reused and new chats.
        if(chatId != null) {
            result = "success";
            operationMesg = "api.chat.add.success";
            ArrayList list = new ArrayList();
            list.add(userId.toString());
            list.add(technicianId.toString());
            addTechChatMap(chatId, list, getChatEntityString(chat_entity));
            returnObj.put("id", chatId.toString());
            addTechChatsIntoSession(apiForm, chatId);
            Message mesg = new Message("", 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
            NotificationServlet.sendUserMessage(userId.toString(), mesg);
        }
        returnObj.put("result", result);
        returnObj.put("operation_message", operationMesg);
        return returnObj;
    }

    /**
     * Replaces any earlier entry for the same chat id, always with status "Running".
     */
    private void addTechChatMap(Long chatId, ArrayList chatUsers, String chatEntity) {
        HashMap chatMap = new HashMap();
        chatMap.put("status", "Running");
        chatMap.put("users", chatUsers);
        chatMap.put("chat_entity", chatEntity);
        activeChats.put(chatId, chatMap);
    }

    public JSONArray getUserRecentChats(Long userId, JSONObject listInfoJson) throws Exception {
        return getUserChatHistory(userId, listInfoJson, false, false);
    }

    /**
     * Counts a chat once per recipient. Further messages in a chat already in chat_array neither
     * add a Chat_Notifications row nor raise the count.
     */
    public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception {
        JSONObject chatJSON = null;
        try {
            HashMap chatNotifMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
            if (chatNotifMap != null) {
                chatJSON = (JSONObject) chatNotifMap.get(toUserId);
            }
            // With no cached entry for the user, the count is computed and the cache read again. A
            // still missing entry throws, and the error is only printed.
            if (chatJSON == null) {
                TechnicianSpaceUtil.getInstance().getChatNotificationCount(toUserId);
                chatNotifMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
                chatJSON = (JSONObject) chatNotifMap.get(toUserId);
            }
            JSONArray chatArray = (JSONArray) chatJSON.get("chat_array");
            boolean chat_id_exists = isChatIdExists(chatId, chatArray);
            if (!chat_id_exists) {
                // The row is stored before the cache changes. If the store fails it is only
                // printed, and the cached count still goes up.
                addChatNotification(fromUserId, toUserId, chatId);
                Integer count = (Integer) chatJSON.get("count");
                count = count + 1;
                chatArray.put(chatId);
                chatJSON.put("count", count);
                chatJSON.put("chat_array", chatArray);
                chatNotifMap.put(toUserId, chatJSON);
                ArrayList list = new ArrayList(1);
                list.add("Chat_Notifications");
                CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifMap, list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares by string form. Every element must be a Long, or the cast throws.
     */
    private boolean isChatIdExists(Long chatId, JSONArray chatArray) throws Exception {
        boolean value = false;
        int len = chatArray.length();
        for(int i = 0; i < len; i++) {
            Long id = (Long)chatArray.get(i);
            if(chatId.toString().equals(id.toString())) {
                value = true;
                break;
            }
        }
        return value;
    }

    private void addChatNotification(Long fromUserId, Long toUserId, Long chatId) throws Exception {
        try {
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("Chat_Notifications");
            row.set("CHATID", chatId);
            row.set("FROM_USER", fromUserId);
            row.set("TO_USER", toUserId);
            chatObj.addRow(row);
            ResourcesUtil.getInstance().add(chatObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //user accessing this chat . so set the notification row as read ie. by deleting.
    public void updateChatNotificationCount(Long userId, Long chatId) throws Exception {
        try {
            HashMap chatNotifUserMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
            JSONObject chatNotifJSON = null;
            if(chatNotifUserMap != null) {
                chatNotifJSON = (JSONObject)chatNotifUserMap.get(userId);
            }
            if(chatNotifJSON == null) {
                TechnicianSpaceUtil.getInstance().getChatNotificationCount(userId);
                chatNotifUserMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
                chatNotifJSON = (JSONObject)chatNotifUserMap.get(userId);
            }
            // Nothing happens if the chat is not in the user's chat_array.
            if(chatNotifJSON != null && chatNotifJSON.has("count") && chatNotifJSON.has("chat_array")) {
                JSONArray chatArray = (JSONArray)chatNotifJSON.get("chat_array");
                int len = chatArray.length();
                for(int i=0;i<len;i++) {
                    Long arrayChatId = (Long)chatArray.get(i);
                    if(chatId.toString().equals(arrayChatId.toString())) {
                        Integer chatCount = chatNotifJSON.getInt("count");
                        if (chatCount > 0) {
                            chatCount = chatCount - 1;
                        }
                        chatNotifJSON.put("count", chatCount);
                        chatNotifJSON.put("chat_array", chatArray);
                        chatNotifUserMap.put(userId, chatNotifJSON);
                        ArrayList list = new ArrayList(1);
                        list.add("Chat_Notifications");
                        CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT", chatNotifUserMap, list);
                        deleteChatNotifRows(chatId, userId);
                        JSONObject chatObj = new JSONObject();
                        chatObj.put("chatcount", Integer.toString(chatCount));
                        chatObj.put("portalid", MDHThreadLocal.getHelpdesk());
                        // Payload example: {"chatcount":"2","portalid":...}, sent only to this
                        // user.
                        Message chatCountMesg = new Message(chatObj.toString(), 0L, "chat", "chat", "chat_notification", userId.toString());
                        NotificationServlet.sendUserMessage(userId.toString(), chatCountMesg);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception when updating user chat notification count" +userId,e);
        }
    }

    /**
     * Deletes only rows for this chat addressed to this user. Errors are logged without the
     * exception.
     */
    private void deleteChatNotifRows(Long chatId, Long toUserId) throws Exception {
        try {
            Criteria del_crit = new Criteria(Column.getColumn("Chat_Notifications", "CHATID"), chatId, QueryConstants.EQUAL);
            del_crit = del_crit.and(new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"), toUserId, QueryConstants.EQUAL));
            ResourcesUtil.getInstance().delete(del_crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while deleting chatNotifications Rows");
        }
    }

    /**
     * Session list of technician chat ids without duplicates. The attribute is set again so a
     * newly created list is stored.
     */
    private void addTechChatsIntoSession(SDPAPIForm apiForm, Long chatId) throws Exception {
        HttpSession session = apiForm.getHttpWrapper().getSession();
        ArrayList chatList = (ArrayList)session.getAttribute("USER_TECH_CHATS");
        if(chatList == null) {
            chatList = new ArrayList();
            chatList.add(chatId);
        } else if(!chatList.contains(chatId)){
            chatList.add(chatId);
        }
        session.setAttribute("USER_TECH_CHATS", chatList);
    }

    /**
     * Chats between technicians follow the technician-chat setting, but "remove_chat" is still
     * allowed when that setting is off. Requesters need both the global requester setting and
     * their user group. Technicians in a requester chat pass if their own setting allows it or the
     * chat entity is "tech_req_chat".
     */
    public boolean isChatOperationEnabled(Long chatId, Long userId, String userType, String action) throws Exception {
        boolean is_tech_chat = isChatForTechnicians(chatId);
        if(is_tech_chat) {
            boolean isTechChatEnabled = isTechnicianChatEnabled();
            if(isTechChatEnabled) {
                return true;
            } else {
                if("remove_chat".equals(action)) {
                    return true;
                }
                return false;
            }
        } else if("Requester".equals(userType)) {
            boolean isReqChatEnabled = isRequesterChatEnabled();
            if(isReqChatEnabled) {
                return isChatEnabledForUserGroup(userId);
            }
            return false;
        } else {
            boolean isTechReqChatEnabled = isRequeterChatEnabledForTech(userId);
            return isTechReqChatEnabled || "tech_req_chat".equals(getChatEntityType(chatId));
        }
    }

    /**
     * Ids must be numeric strings. On any error the scan stops and the techs found online so far
     * are returned.
     */
    private ArrayList filterOfflineTechs(ArrayList techList) throws Exception {
        ArrayList newTechList = new ArrayList();
        try {
            int len = techList.size();
            for(int j=0;j<len;j++){
                String techId = (String)techList.get(j);
                boolean isOnline = techUtil.isTechnicianOnline(new Long(techId), "Technician");
                if(isOnline) {
                    newTechList.add(techId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newTechList;
    }

    /**
     * Needs at least one message, since the first message gives the created time, and org.json
     * throws on an empty array. Example createddate: "05 Mar 2021, 14:07:09".
     */
    public JSONObject getChatRequestInfo(Long chatId, Long userId) throws Exception {
        JSONObject returnObj = new JSONObject();
        String chatStatus = getChatStatus(chatId);
        JSONObject chatObj = getChatInformation(0,0,chatId.toString(), "A",null, null);
        JSONArray messages = chatObj.getJSONArray("messages");
        Long created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        String chat_requesterId = getChatRequesterID(chatId);
        String woDesc = getWODescriptionContent(messages, true, userId);
        String userName = "";
        // Without a requester id the name stays empty, giving a subject such as "Chat #42 from ".
        if (chat_requesterId != null) {
            userName = sdUtil.getUserName(new Long(chat_requesterId));
        }
        returnObj.put("requester", userName);
        returnObj.put("requester_id", chat_requesterId);
        returnObj.put("subject", "Chat #"+chatId+" from "+userName);
        returnObj.put("description", woDesc);
        returnObj.put("chat_type", chatStatus);
        if(created_time != null) {
            returnObj.put("createddate", DateTime.longdateToString(created_time, "dd MMM yyyy, HH:mm:ss"));
        }
        return returnObj;
    }

    /**
     * Open chats read the transcript, where "time" is a plain number. Completed or Dropped chats
     * read the chat information, where "time" is an object with "value".
     */
    public Long getChatCreatedTime(Long chatId) throws Exception {
        Long created_time = null;
        String chatStatus = getChatStatus(chatId);
        JSONArray messages = new JSONArray();
        if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)) {
            messages = getMesgTransJSON(chatId);
            created_time = messages.getJSONObject(0).getLong("time");
        } else {
            JSONObject chatObj = getChatInformation(0,0,chatId.toString(), "A",null, null);
            messages = chatObj.getJSONArray("messages");
            created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        }
        return created_time;
    }

    //filter tech from exclude or include group.
    private ArrayList filterExcludeOrIncludeGroupTechs(ArrayList techList, Long groupId) throws Exception {
        try {
            ArrayList excludeOrIncludeGroupList = getExcludeOrIncludeGroupsList();
            String crit = getChatCriteria();
            if(excludeOrIncludeGroupList.contains(groupId) && crit.equals("EXCLUDE")) {
                int len = techList.size();
                // walk backwards so removals do not shift the entries still to be checked
                for(int j=len-1;j>=0;j--){
                    String techId = (String)techList.get(j);
                    ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)) {
                        techList.remove(techId);
                    }
                }
            }
            if(!excludeOrIncludeGroupList.contains(groupId) && crit.equals("INCLUDE")) {
                int len = techList.size();
                for(int j=len-1;j>=0;j--){
                    String techId = (String)techList.get(j);
                    ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)) {
                        techList.remove(techId);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techList;
    }

    /**
     * Summary of the last message. "type" is left out when null.
     */
    private JSONObject getLastMesgInfoObject(Long userId, Long currentTime, String trimmed_content, String type) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("sender", userId)
        .put("time", currentTime)
        .put("msg", trimmed_content);
        if(type != null) {
            obj.put("type", type);
        }
        return obj;
    }


    public String getLastMesgString(String last_mesg_json, Long userId, String chat_entity_str) throws Exception {
        JSONObject last_mesg_obj = new JSONObject(last_mesg_json);
        String last_chat_mesg = "";
        // The JSON must carry "sender". A "type" key marks an attachment, and otherwise "msg"
        // holds the text.
        Long lastChatUserId = last_mesg_obj.getLong("sender");
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        if (last_mesg_obj.has("type")) {
            // Ids are compared as strings so that equal values match even when the Long objects
            // are different instances.
            if (userId.toString().equals(lastChatUserId.toString())) {
                last_chat_mesg = bnd.getString("chat.attachment.added.by.me");
            } else {
                String userName = sdUtil.getUserName(lastChatUserId);
                Object[] userNameArray = {userName};
                MessageFormat mf = new MessageFormat(bnd.getString("chat.attachment.added.by.user"));
                last_chat_mesg = mf.format(userNameArray);
            }
            return last_chat_mesg;
        } else {
            last_chat_mesg = last_mesg_obj.getString("msg");
            // In requester and technician chats, a message from the other party is shown without a
            // name prefix. Every other case gets "You :text" or "<sender name> :text".
            if (("requester_chat".equals(chat_entity_str) || "technician_chat".equals(chat_entity_str)) && !userId.toString().equals(lastChatUserId.toString())) {
                return last_chat_mesg;
            } else {
                String userName = bnd.getString("sdp.common.you");
                if (!userId.toString().equals(lastChatUserId.toString())) {
                    userName = sdUtil.getUserName(lastChatUserId);
                }
                last_chat_mesg = userName + " :" + last_chat_mesg;
                return last_chat_mesg;
            }
        }
    }

    public Integer getChatEntityNumber(String entity) {
    	// Unknown entities map to -1. No entity uses 3. "ziabot_chat" alone is matched ignoring
    	// case.
    	Integer value = -1;
    	if ("requester_chat".equals(entity)) {
    		value = 0;
    	} else if ("technician_chat".equals(entity)) {
    		value = 1;
    	} else if ("support_group_chat".equals(entity)) {
    		value = 2;
    	}else if("collaborators_chat".equals(entity)) {
    		value = 4;
		}else if("fluid_group_chat".equals(entity)){
    		value = 5;
		}else if("ziabot_chat".equalsIgnoreCase(entity)){
			value = 6;
		}else if("tech_req_chat".equals(entity)){
			value = 7;
		}
    	return value;
    }

	public Integer getZiaChatEntity(){
		return getChatEntityNumber("ziabot_chat");
	}

    /**
     * Reverse of getChatEntityNumber. Unknown values, including 3 and -1, give null. A null
     * valueId throws on unboxing.
     */
    public String getChatEntityString(Integer valueId) {
    	String entity_name = null;
    	if (valueId == 0) {
    		entity_name = "requester_chat";
    	} else if (valueId == 1) {
    		entity_name = "technician_chat";
    	} else if (valueId == 2) {
    		entity_name = "support_group_chat";
    	}else if(valueId == 4) {
    		entity_name = "collaborators_chat";
    	}else if(valueId == 5){
    		entity_name = "fluid_group_chat";
		}else if(valueId ==6){
			entity_name = "ziabot_chat";
		}else if(valueId == 7){
    		entity_name = "tech_req_chat";
		}
    	return entity_name;
    }


    /*    All the chats for a particular entity
     1. Find for an ongoing chat for that entity. If there is no ongoing chat, Start a new chat
     2. For a collaborators chat, add the user to chat users if not there
     3. Start the chat and send the chatId to the client
     */
    public JSONObject startEntityChat(Long entityId, String entity, Long userId, SDPAPIForm apiForm, Long newUserId,JSONArray selectiveTechs,String reqChatTitle) throws Exception {
        JSONObject returnObj = new JSONObject();
        Long chatId = null;
        String result = "error";
        String operationMesg = null;
        try {
            DataObject chatEntityObj = null;
            ArrayList chatUsersList = new ArrayList();
            boolean is_chat_exists = true;
            boolean is_new_user_added = false;
            // A fluid group chat is never reused. chatEntityObj stays null here, so the check
            // below always creates a new chat.
            if("fluid_group_chat".equals(entity)){
                ArrayList activeChatUsers = new ArrayList();
            }else {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
                Join chatUsersJoin = new Join("Chat", "ChatUsers",
                        new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN);
                sql.addJoin(chatUsersJoin);
                sql.addSelectColumn(Column.getColumn("Chat", "*"));
                sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));

                Integer entityNumber = getChatEntityNumber(entity);
                Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
                Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, QueryConstants.EQUAL);
                Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, QueryConstants.EQUAL);

                sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));


                chatEntityObj = DataAccessUtil.getInstance().get(sql);
            }

            if (chatEntityObj == null || !chatEntityObj.containsTable("Chat")) {
                //Chat not started for this entity.
                chatEntityObj = addNewEntityChat(userId, entityId, entity, newUserId,selectiveTechs,reqChatTitle);
                is_chat_exists = false;
            }

            // If addNewEntityChat failed, this throws and the catch below swallows it. The
            // returned object then has no "result" or "operation_message", because those are put
            // only at the end.
            Row chatRow = chatEntityObj.getRow("Chat");
            chatId = (Long) chatRow.get("ID");
            Integer chat_entity = (Integer) chatRow.get("CHAT_ENTITY");

            if (chatId != null) {
                result = "success";
                operationMesg = "api.chat.add.success";

                //Getting UserId of current chat users
                Iterator chatUsersItr = chatEntityObj.getRows("ChatUsers");
                Row chatUsersRow = null;
                while (chatUsersItr.hasNext()) {
                    chatUsersRow = (Row) chatUsersItr.next();
                    Long techId = (Long) chatUsersRow.get("USERID");
                    chatUsersList.add(techId.toString());
                }

                //adding user to chat
                if("collaborators_chat".equals(entity) && !chatUsersList.contains(userId.toString())){
                    // Only collaborator chats add the requesting user. Other entity chats rely on
                    // the members set when the chat was created.
                    addChatUser(userId, chatId, "active");
                    chatUsersList.add(userId.toString());
                    is_new_user_added = true;
                }



                // Users are kept as strings, matching the toString checks used throughout.
                addChatEntityMap(chatId, chatUsersList, getChatEntityString(chat_entity), entityId);

                returnObj.put("id", chatId.toString());

                //adding chatId into technician session to track the presence
                addTechChatsIntoSession(apiForm, chatId);
				Message mesg = new Message("",5000L,userId.toString(),"chat","my_new_chat",chatId.toString());
				NotificationServlet.sendUserMessage(userId.toString(), mesg);
                if("collaborators_chat".equals(entity)){
                    ArrayList techsNotInChat = new ArrayList();
                    Hashtable allCollaborators = getCollaboratorsList(entityId);
                    // Collaborators watching the request but not yet in the chat get a separate
                    // notice from the members already in it.
                    for (Object techId : allCollaborators.keySet()) {
                        if (!chatUsersList.contains(techId.toString())) {
                            techsNotInChat.add(techId.toString());
                        }
                    }
					//Notifies the collaborators who are not in the chat
                    Message collaborators_not_in_chat_mesg = new Message(entityId.toString(),5000L,userId.toString(),"chat","collaborators_not_active_in_chat",chatId.toString());
                    NotificationServlet.sendUserMessage(techsNotInChat,collaborators_not_in_chat_mesg);
                    Message collaborators_mesg = new Message(entityId.toString(),5000L,userId.toString(),"chat","quick_chat_started",chatId.toString());
                    NotificationServlet.sendUserMessage(chatUsersList, collaborators_mesg);
                }
                // A fluid group chat is announced only when it was just created. A reused chat of
                // another type only announces the newly added user.
                if("fluid_group_chat".equals(entity) && !is_chat_exists){
                    intimateNewEntityChat(userId,chatId);
                }
                if(is_new_user_added){
                    intimateUserJoinedMessage(chatId,userId);
                }

            }
            returnObj.put("result", result);
            returnObj.put("operation_message", operationMesg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnObj;
    }

    private DataObject addNewEntityChat(Long userId, Long entityId, String entity, Long newUserId,JSONArray selectiveTechs,String reqChatTitle) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " trying to start the " + entity + " for the entity:::: " + entityId);
        DataObject chatObj = null;
        try {
            long currentTime = new Long(System.currentTimeMillis());
            Row chatRow = null;
            chatObj = DataAccessUtil.getInstance().constructDataObject();
            Hashtable chatEntityTechs = new Hashtable();
            String title = null;

            if ("support_group_chat".equals(entity)) {
                chatEntityTechs = HdServiceDeskUtil.getInstance().getQueueTechnicians(entityId.toString());
                // The queue row must exist in the cache, otherwise queueRow.get throws. The title
                // is "QueueName" or "QueueName, SiteName".
                DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
                Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), entityId, QueryConstants.EQUAL);
                Row queueRow = queueObj.getRow("QueueDefinition", crit);
                Long siteId = (Long) queueRow.get("SITEID");
                title = (String) queueRow.get("QUEUENAME");

                if (siteId != null) {
                    title = title + ", " + sdUtil.getSiteName(siteId);
                }
            }
            else if("collaborators_chat".equals(entity)){

				Hashtable collaborators = new Hashtable();
                int len = selectiveTechs.length();
                for(int i=0;i<len;i++){
                    // The Long "id" is the key, because the login check below looks technicians up
                    // by Long. selectiveTechs must not be null for collaborator chats.
                    collaborators.put(selectiveTechs.getJSONObject(i).getLong("id"),selectiveTechs.getJSONObject(i).get("id").toString());
                }

                chatEntityTechs = collaborators;
                title = reqChatTitle;
            }

            else if("fluid_group_chat".equals(entity)){
                // Hashtable rejects null keys and values, so newUserId must not be null for a
                // fluid group chat.
                chatEntityTechs.put(newUserId,newUserId);
                title = sdUtil.getUserName(newUserId);

                //Getting existing chat users of that entity
                ArrayList chatUsers = getChatUsers(entityId);
                int len = chatUsers.size();
                for(int i=0;i<len;i++){
                    Long techId = new Long((String)chatUsers.get(i));
                    title = title+ ","+sdUtil.getUserName(techId);
                    chatEntityTechs.put(techId,techId);
                }
                // Nulling entityId leaves CHAT_ENTITYID unset for a fluid group chat, so the
                // lookup by entity id never finds it and each start creates a new chat.
                // getChatUsers above still receives the original id.
                entityId = null;
            }

            //Setting the title for the chat
            int chattitle_len = title.length();
            // Titles of 250 characters or more are cut to their first 248 (a 300-character title
            // becomes 248 characters, a 249-character one is kept). A null title, e.g. for
            // technician_chat, throws here and the outer catch returns a data object with no Chat
            // row.
            if( chattitle_len >= 250){
                title = title.substring(0,248);
            }

            //Adding new chat
            chatRow = new Row("Chat");
            chatRow.set("START", currentTime);
            chatRow.set("STATUS", getChatStatusID("ongoing"));
            chatRow.set("TITLE", title);
            chatRow.set("SENDERID", userId);
            chatRow.set("LAST_MESG_TIME", currentTime);
            chatRow.set("CHAT_ENTITY", getChatEntityNumber(entity));
            if (entityId != null) {
                chatRow.set("CHAT_ENTITYID", entityId);
            }
            chatObj.addRow(chatRow);

            //Adding users into ChatUsers table  --- By default adding all the technicians of the entity
            //who have a login into the new chat

            Iterator iter = chatEntityTechs.keySet().iterator();
            LinkedHashMap loginExistsTechMap = sdUtil.getLoginExistsTechnicians();
            while (iter.hasNext()) {
                Long techId = (Long) iter.next();
                if (loginExistsTechMap.containsKey(techId)) {
                    Row userStatus = new Row("ChatUsers");
                    userStatus.set("USERID", techId);
                    userStatus.set("STATUS", "active");
                    userStatus.set("CHATID", chatRow.get("ID"));
                    userStatus.set("TIME", new Long(System.currentTimeMillis()));
                    chatObj.addRow(userStatus);
                }
            }
            // The caller reads the Chat ID and ChatUsers rows from the returned object, so it
            // replaces the local one.
            chatObj = DataAccessUtil.getInstance().add(chatObj);
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatObj;
    }


    public String getChatTitleForSupportGroupChat(Long groupId,String title) throws Exception{
        try {
            DataObject queueObj = sdUtil.getAllQueuesDOFromCache();
            Criteria crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
            Row queueRow = queueObj.getRow("QueueDefinition", crit);
            // If the queue is not found or the lookup fails, the title passed in is returned
            // unchanged.
            if(queueRow != null) {
                title = (String) queueRow.get("QUEUENAME");
                Long siteId = (Long) queueRow.get("SITEID");
                if (siteId != null) {
                    title = title + ", " + sdUtil.getSiteName(siteId);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return title;
    }




        /*adding chat details into the list of chat activities
         * DS:
         * activeChats(Long chatId-HashMap)
         *
         * HashMap(chatDetails)
         * {
         *   "status"(String)-running/closed,
         *   "users"(ArrayList)-"1","2","3"...,
         *   "chat_entity"(String),
         *   "chat_entityid"(Long)
         * }
         * */

    private void addChatEntityMap(Long chatId, ArrayList chatUsers, String chatEntity, Long entityId) {
        // Replaces any existing entry for chatId. The users list is stored by reference, so
        // removing users from the map's list edits this same list.
        HashMap chatMap = new HashMap();
        chatMap.put("status", "Running");
        chatMap.put("users", chatUsers);
        chatMap.put("chat_entity",chatEntity);
        chatMap.put("chat_entityid",entityId);
        activeChats.put(chatId, chatMap);
    }

    public String getChatEntityType(Long chatId){
        String entity_type = null;
        // chatId must be in activeChats, otherwise chatMap is null and this throws.
        HashMap chatMap = activeChats.get(chatId);
        if(chatMap.containsKey("chat_entity")){
            entity_type = (String) chatMap.get("chat_entity");
        }
        return entity_type;
    }

    public Long getChatEntityId(Long chatId){
        Long chat_entityId = null;
        HashMap chatMap = activeChats.get(chatId);
        if(chatMap.containsKey("chat_entityid")){
            chat_entityId = (Long) chatMap.get("chat_entityid");
        }
        return chat_entityId;
    }

    private boolean isChatForTechnicians(Integer chat_entity){
        // Positive values other than 6 (ziabot) and 7 (tech_req) count as technician chats.
        // Requester chats (0) and unknown entities (-1) do not.
        if(chat_entity > 0 && chat_entity != 6 && chat_entity != 7){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Reads the cached entity string, so chatId must be in activeChats, or chatMap.get throws.
     */
    public boolean isChatForTechnicians(Long chatId){
    	HashMap chatMap = activeChats.get(chatId);
		String chat_entity = (String) chatMap.get("chat_entity");
		if("technician_chat".equals(chat_entity) || "support_group_chat".equals(chat_entity)||
                "collaborators_chat".equals(chat_entity) || "fluid_group_chat".equals(chat_entity)){
			return true;
		}else{
			return false;
		}
	}

    /*returns whether user is permitted in that entity
     * @entity type of the entity
     * @userId technician/requester Id
     * @entityId ID of the entity like ticketId, userId
     * */

    public boolean isUserPermittedInEntity(String entity, Long userId, Long entityId) throws Exception {
        ArrayList userEntityList = new ArrayList();
        if ("support_group_chat".equals(entity)) {
            userEntityList = sdUtil.getGroupsForTechnician(userId);

        } else if ("collaborators_chat".equals(entity)) {
            Hashtable collaborators = getCollaboratorsList(entityId);
            int size = collaborators.size();
            // With one collaborator or none, this falls through to the empty userEntityList and
            // returns false. Any entity type not listed here also returns false.
            if (size > 1) {
                return collaborators.containsKey(userId);
            }
        } else if("fluid_group_chat".equals(entity)){
            ArrayList chatUsersList = getChatUsers(entityId);
            return chatUsersList.contains(userId.toString());
        }
        return userEntityList.contains(entityId);
    }

    public Hashtable getCollaboratorsList(Long woId) throws Exception {
        Hashtable collaborators = new Hashtable();
        // Collaborators are the listeners on the channel "request##<woId>". Each listener must be
        // a numeric string, stored as a Long key with its string form as the value.
        Channel channel = notifUtil.getChannel("request##" + woId.toString());
        if (channel != null) {
            Object[] channelListeners = channel.getUsers();
            for (Object user : channelListeners) {
                String userId = (String) user;
                collaborators.put(new Long(userId), userId);
            }
        }
        return collaborators;
    }

    private DataObject getChatEntityDataObject(String entity, Long entityId) throws Exception{
        logger.log(Level.INFO,"getting chat type dataobject for the type::: "+entity+" and entityId:::"+entityId);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
        Join chatUsersJoin = new Join("Chat", "ChatUsers",
                new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN);
        sql.addJoin(chatUsersJoin);
        sql.addSelectColumn(Column.getColumn("Chat", "*"));
        sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));

        Integer entityNumber = getChatEntityNumber(entity);
        Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
        Criteria entityCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, QueryConstants.EQUAL);
        Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, QueryConstants.EQUAL);

        sql.setCriteria(chatTypeCrit.and(entityCrit));
        // This second setCriteria replaces the first one, so only chats without a FINISH value are
        // returned.
        sql.setCriteria(chatTypeCrit.and(entityCrit).and(finishCrit));

        DataObject chatEntityObj = DataAccessUtil.getInstance().get(sql);
        return chatEntityObj;
    }

    public Long addNewUserToChatEntity(String entity, Long entityId, Long userId,Long loggedInUserId) throws Exception{
        ArrayList usersList = new ArrayList();
        usersList.add(userId);
        return addNewUsersToChatEntity(entity,entityId,usersList,loggedInUserId);
    }

    public Long addNewUsersToChatEntity(String entity, Long entityId, ArrayList usersList,Long loggedInUserId) throws Exception{
        Long chatId = null;
        try {
            logger.log(Level.INFO, "adding users to the chat type::: " + entity + "  and entity id::: " + entityId + " and users list::: " + usersList);
            DataObject chatEntityObj = getChatEntityDataObject(entity, entityId);
            // Returns null when the entity has no ongoing chat. usersList must hold Long values.
            if (chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                chatId = (Long) chatRow.get("ID");
                int len = usersList.size();
                // With no acting user given, the system user is named as the one who added the
                // members.
                if(loggedInUserId == null){
                    loggedInUserId = sdUtil.getSystemUser();
                }

                for (int i = 0; i < len; i++) {
                    Long userId = (Long) usersList.get(i);
                    Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
                    Row userRow = chatEntityObj.getRow("ChatUsers", userCrit);
                    // Users already in ChatUsers are skipped, so repeated or duplicate ids add no
                    // second row.
                    if (userRow == null) {
                        Row userStatus = new Row("ChatUsers");
                        userStatus.set("USERID", userId);
                        userStatus.set("STATUS", "active");
                        userStatus.set("CHATID", chatId);
                        userStatus.set("TIME", new Long(System.currentTimeMillis()));
                        chatEntityObj.addRow(userStatus);
                        // The in-memory map and the member-added notice apply only to chats
                        // already in activeChats. Others change only in the database, on the
                        // update below.
                        if(activeChats.containsKey(chatId)){
                            updateChatMap(chatId,userId,null,null);
                            intimateAddRemoveMember(chatId,loggedInUserId,userId,"new_member_added");
                        }
                    }

                }
                DataAccessUtil.getInstance().update(chatEntityObj);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatId;
    }

    public void delUserFromChatEntity(String entity, Long entityId, Long userId) throws Exception{
        ArrayList usersList = new ArrayList();
        usersList.add(userId);
        delUsersFromChatEntity(entity,entityId,usersList);
    }

    public void delUsersFromChatEntity(String entity, Long entityId, ArrayList usersList) throws Exception{
        try {
            logger.log(Level.INFO, "deleting users from the chat type::: " + entity + "  and entity id::: " + entityId + " and users list::: " + usersList);
            DataObject chatEntityObj = getChatEntityDataObject(entity, entityId);
            if (chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long)chatRow.get("ID");

                Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), usersList.toArray(), QueryConstants.IN);
                chatEntityObj.deleteRows("ChatUsers",userCrit);
                DataAccessUtil.getInstance().update(chatEntityObj);

                // The database rows are removed for every listed user. The cached user list is
                // updated only when the chat is in activeChats, and it holds ids as strings, hence
                // the toString.
                if(activeChats.containsKey(chatId)) {
                    HashMap activeChatMap = activeChats.get(chatId);
                    ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                    int len = usersList.size();
                    for(int i=0;i<len;i++){
                        Long userId = (Long)usersList.get(i);
                        if(activeChatUsers.contains(userId.toString())){
                            activeChatUsers.remove(userId.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*Adding the current user to all the support group chats in which he is a part of
     * @userId
     * @loggedInUserId*/
    public void addUserToSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception{
        // userGroupList lists the support groups whose ongoing chats the user is added to.
        addUserToChatUsersTable(userGroupList,"support_group_chat",userId,loggedInUserId);
    }

    public void addUserToSupportGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception{
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
            Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
            Iterator it = helpdesks.keySet().iterator();
            while(it.hasNext()){
                Long orgId = (Long)it.next();
                // Each helpdesk is loaded into the thread-local before its groups are read. The
                // finally block restores the caller's helpdesk, and an exception stops the loop
                // for the remaining helpdesks.
                MDHThreadLocal.loadHelpdeskDetails(orgId);
                ArrayList userGroupList = sdUtil.getGroupsForTechnician(userId);
                addUserToChatUsersTable(userGroupList,"support_group_chat",userId,loggedInUserId);
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error while deleting user from support group chats from all portals",e);
        }finally {
            MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
        }
    }
	
	/**
	 * Adds userId as an active member of every chat of type chat_entity whose entity id is in
	 * entityList. An empty list does nothing. Exceptions are printed and swallowed, so callers
	 * never see a failure.
	 */
	private void addUserToChatUsersTable(ArrayList entityList, String chat_entity, Long userId, Long loggedInUserId) throws Exception {
		logger.log(Level.INFO, "adding new user to "+chat_entity+" for the user::::::::"+userId+" for the entityList::::"+entityList);
		int len = entityList.size();
		// The guard keeps the IN criterion below from being built with an empty value list.
		if(len > 0) {
	        try {
		        
	        	Integer entityNumber = getChatEntityNumber(chat_entity);

				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
	            sql1.addSelectColumn(Column.getColumn("Chat", "*"));
	      
	            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
	            Criteria crit1 = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityList.toArray(), QueryConstants.IN);
	            sql1.setCriteria(crit.and(crit1));
	            
	            DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
	            Iterator itr = chatObj.getRows("Chat");
	            Row row = null;
	            Long chatId = null;
	            while(itr.hasNext()) {
	            	row = (Row) itr.next();
	            	chatId = (Long) row.get("ID");
	            	Row userStatus = new Row("ChatUsers");
		   			userStatus.set("USERID", userId);
		   			userStatus.set("STATUS", "active");
		   			userStatus.set("CHATID", chatId);
		   			userStatus.set("TIME", new Long(System.currentTimeMillis()));
		   			chatObj.addRow(userStatus);
		   			
		   			// Only chats already in the cache are patched. Uncached chats pick up the new
		   			// row from the database later.
		   			if(activeChats.containsKey(chatId)) {
			   			updateChatMap(chatId, userId, null, null);
		   			}
		   			
		   			intimateAddRemoveMember(chatId, loggedInUserId, userId, "new_member_added");
	            }
		
				// One update writes all the ChatUsers rows added in the loop. Notifications for
				// each chat have already been sent by this point.
				DataAccessUtil.getInstance().update(chatObj);
	        }catch(Exception e) {
	     		e.printStackTrace();
	     	}
		}
     }
    
    public void delUserFromSupportGroupChats(Long userId, Long loggedInUserId, ArrayList userGroupList) throws Exception {
    	delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
    }

    public void delUserFromSupportGroupChatsInAllPortals(Long userId,Long loggedInUserId) throws Exception {
    	// The thread-local helpdesk is switched once per portal below. It is saved here so the
    	// finally block can put the thread back on its original portal, even after an error.
    	Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
        	 Map helpdesks  =MDHSettings.getInstance().getHelpdeskDetails();
        	 Iterator it = helpdesks.keySet().iterator();
        	
        	 while(it.hasNext()){
        		 // Group lookup and chat queries run against whichever helpdesk is loaded here. An
        		 // exception from getGroupsForTechnician ends the loop, and the remaining portals
        		 // are skipped.
        		 MDHThreadLocal.loadHelpdeskDetails((Long) it.next() );
                 ArrayList userGroupList = sdUtil.getGroupsForTechnician(userId);                 
                 delUserFromChatUsersTable(userGroupList, userId, loggedInUserId, "support_group_chat", false);
        	 	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
        }finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
    }

    public void delUsersFromSupportGroupChatsInAllPortals(String[] techIdArray,Long loggedInUserId) throws Exception {
    	try {
    		// A non-numeric id throws NumberFormatException. That stops the loop, so the ids after
    		// it are not processed, and the error is only logged.
    		for(int i=0;i<techIdArray.length;i++)
    		{
    			
    			String userIdStr=techIdArray[i];
    			Long userId=Long.parseLong(userIdStr);
    			delUserFromSupportGroupChatsInAllPortals(userId,loggedInUserId);
    			
    		}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
        } 
    }
    
    public void delUserFromFluidGroupChats(Long userId, Long loggedInUserId) throws Exception {
    	delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
    }
    
    public void delUserFromCollaboratorsChat(Long userId, Long loggedInUserId) throws Exception {
    	delUserFromChatUsersTable(null, userId, loggedInUserId, "collaborators_chat", true);
    }
    
    public void delUserFromFluidGroupChatsInAllPortals(Long userId, Long loggedInUserId) throws Exception {
    	Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
        	 Map helpdesks  =MDHSettings.getInstance().getHelpdeskDetails();
        	 Iterator it = helpdesks.keySet().iterator();
        	 while(it.hasNext()){
        		 MDHThreadLocal.loadHelpdeskDetails((Long) it.next() );
        		 delUserFromChatUsersTable(null, userId, loggedInUserId, "fluid_group_chat", true);
        	 }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from fluid_group_chat chats from all portals", e);
        }finally {
			MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
		}
    }

    public void delUsersFromFluidGroupChatsInAllPortals(String[] techIdArray, Long loggedInUserId) throws Exception {
    	try {
    		for(int i=0;i<techIdArray.length;i++)
    		{
    			
    			String userIdStr=techIdArray[i];
    			Long userId=Long.parseLong(userIdStr);
    			delUserFromFluidGroupChatsInAllPortals(userId,loggedInUserId);
    			
    		}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting user from support group chats from all portals", e);
        } 
    }

    
    /**
     * With is_for_user_del true, the entity-id filter is dropped and the user leaves every chat of
     * that type. With false, a null or empty entityList makes the call a no-op.
     */
    private void delUserFromChatUsersTable(ArrayList entityList, Long userId, Long loggedInUserId, String chat_entity, boolean is_for_user_del) throws Exception { 
    	logger.log(Level.INFO, "deleting user from the "+chat_entity+" for the user::::::::"+userId+" from the list::::"+entityList);
        int len = 0;
        if(entityList != null) {
	        len = entityList.size();
        }
        if(len > 0 || is_for_user_del) {
        	try {
        		
        		Integer entityNumber = getChatEntityNumber(chat_entity);
        		
				SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
	            // The inner join fetches only chats the user belongs to. Both tables are selected
	            // so that deleting ChatUsers rows from this DataObject is persisted by update.
	            Join chatUsersJoin = new Join("Chat", "ChatUsers",new String[] {"ID"}, new String[] {"CHATID"}, Join.INNER_JOIN);
	    		sql1.addJoin(chatUsersJoin);
	    		sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));
	            sql1.addSelectColumn(Column.getColumn("Chat", "*"));
	            
	            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
				if(!is_for_user_del) {
					crit = crit.and(new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityList.toArray(), QueryConstants.IN));
				}
				// This limits the ChatUsers rows loaded to this user's, so the deleteRows call
				// further down cannot remove other members.
				crit = crit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
	      
	            sql1.setCriteria(crit);
	            
	            DataObject chatObj = DataAccessUtil.getInstance().get(sql1);
	            Iterator itr = chatObj.getRows("Chat");
	            Row row = null;
	            Long chatId = null;
	            while(itr.hasNext()) {
	            	row = (Row) itr.next();
	            	chatId = (Long) row.get("ID");
	            	if(activeChats.containsKey(chatId)) {
	            		HashMap activeChatMap = activeChats.get(chatId);
	    				ArrayList activeChatUsers = (ArrayList)activeChatMap.get("users");
	    				// remove is passed a String, which picks the remove(Object) overload. A
	    				// Long would not match the stored Strings.
	    				if(activeChatUsers.contains(userId.toString())) {
	    					activeChatUsers.remove(userId.toString());
	    				}
	            	}
	            	intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");
	            }
	            
	            Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
				chatObj.deleteRows("ChatUsers", userCrit);
				
				DataAccessUtil.getInstance().update(chatObj);
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
        }
    }
  
	/**
	 * Works out the difference between the two group lists. For example, old [1,2] and new [2,3]
	 * removes the user from group 1's chat and adds them to group 3's. contains uses equals, so
	 * the elements of both lists must be Long.
	 */
	public void updateUserSupportGroupChats(Long userId, Long loggedInUserId, ArrayList oldUserGroupList, ArrayList newUserGroupList) throws Exception {
		logger.log(Level.INFO, "updating user support group chats for the user::::::::"+userId);
		try {
				ArrayList delGroupList = new ArrayList();
				ArrayList addedGroupList = new ArrayList();
				Long old_groupId, new_groupId;
				int old_group_len = oldUserGroupList.size();
				for(int i=0; i<old_group_len; i++) {
					old_groupId = (Long)oldUserGroupList.get(i);
					if(!newUserGroupList.contains(old_groupId)) {
						delGroupList.add(old_groupId);
					}
				}
				int new_group_len = newUserGroupList.size();
				for(int j=0; j<new_group_len; j++) {
					new_groupId = (Long)newUserGroupList.get(j);
					if(!oldUserGroupList.contains(new_groupId)) {
						addedGroupList.add(new_groupId);
					}
				}
			
				/*Deleting old Groups user*/
				delUserFromChatUsersTable(delGroupList, userId, loggedInUserId, "support_group_chat", false);
				
				/*Adding new support group*/
				addUserToChatUsersTable(addedGroupList, "support_group_chat", userId, loggedInUserId);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Works only when a support-group chat exists for groupId. The Hashtable keys are user ids as
	 * Long.
	 */
	public void updateUsersForGroupChat(Long groupId,Long loggedInUserId,Hashtable oldUsersTable, Hashtable newUsersTable) throws Exception {
		logger.log(Level.INFO, "updating support group chats for the groupd::::::::"+groupId);
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			 // A left join keeps the Chat row in the result even when the chat has no members yet.
			 Join chatUsersJoin = new Join("Chat", "ChatUsers",new String[] {"ID"}, new String[] {"CHATID"}, Join.LEFT_JOIN);
	    	 sql.addJoin(chatUsersJoin);
	    	 sql.addSelectColumn(Column.getColumn("Chat", "*"));
	    	 sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
	    	 Integer entityNumber = getChatEntityNumber("support_group_chat");
	    	 Criteria chatTypeCrit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber,QueryConstants.EQUAL);
	    	 Criteria groupCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), groupId,QueryConstants.EQUAL);
	    	 sql.setCriteria(chatTypeCrit.and(groupCrit));
	    	 DataObject chatEntityObj =DataAccessUtil.getInstance().get(sql);
	    	 if(!chatEntityObj.isEmpty() && chatEntityObj.containsTable("Chat")) {
	    		 ArrayList delUserList = new ArrayList();
				 ArrayList addedUserList = new ArrayList();
	             int old_users_size = oldUsersTable.size();
	    		 Long old_userId;
	             if(old_users_size>0) {
	                 Set<Long> delTechIds = oldUsersTable.keySet();
	     			for(Long old_userId1:delTechIds) {
	     				old_userId = new Long(old_userId1);
	     				Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), old_userId, QueryConstants.EQUAL);
	     				// Only users who currently have a ChatUsers row in this chat can be queued
	     				// for removal.
	     				Row chatUserRow = chatEntityObj.getRow("ChatUsers",userCrit);
	     				if(chatUserRow != null) {
		     				if(!newUsersTable.containsKey(old_userId)) {
		    					delUserList.add(old_userId.toString());
		    				}
	     				}	
	     			}
	             }

	             int new_users_size = newUsersTable.size();
	             if(new_users_size>0) {
	    	    	 LinkedHashMap loginExistsUsersMap = sdUtil.getLoginExistsTechnicians();
		    		 Long new_userId;
		    		 Set<Long> addedTechIds = newUsersTable.keySet();
		    		 for(Long new_userId1:addedTechIds) {
		    			 new_userId = new Long(new_userId1);
		    			 // A user is added only if new to the group and present among technicians
		    			 // with a login.
		    			 if(!oldUsersTable.containsKey(new_userId) && loginExistsUsersMap.containsKey(new_userId)) {
		    				 addedUserList.add(new_userId.toString());
		    			 }
		    		 }
	             }
	             // Takes the first Chat row. One support-group chat is expected per group.
	             Row chatRow = chatEntityObj.getRow("Chat");
	             Long chatId = (Long) chatRow.get("ID");
	    		 Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), delUserList.toArray(), QueryConstants.IN);
	    		 chatEntityObj.deleteRows("ChatUsers", userCrit);
	    		 
	    		 int len = addedUserList.size();
	    		 for(int i=0; i<len; i++) {
	    			   Row userStatus = new Row("ChatUsers");
		    		   userStatus.set("USERID", Long.parseLong((String)addedUserList.get(i)));
		    		   userStatus.set("STATUS", "active");
		    		   userStatus.set("CHATID", chatId);
		    		   userStatus.set("TIME", new Long(System.currentTimeMillis()));
		    		   chatEntityObj.addRow(userStatus);
	    		 }
	    		 
	    		 // Notifications go out only after the update, so recipients never see membership
	    		 // that was not stored.
	    		 DataAccessUtil.getInstance().update(chatEntityObj);
	    		 
	    		 if(delUserList.size() > 0) {
					intimateAddRemoveMembers(chatId, loggedInUserId, delUserList, "member_removed");
	    		 }
	    		 if(addedUserList.size() > 0) {
					intimateAddRemoveMembers(chatId, loggedInUserId, addedUserList, "new_member_added");
	    		 }
		    	// reload the cached details of an active chat
	    		if(activeChats.containsKey(chatId)) {
		    		activeChats.remove(chatId);
		    		addChatMapInfo(chatId);
	    		}
	    	 }
	    	 
		}catch(Exception e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns one user object per member, in the order getChatUsers gives.
	 */
	public JSONArray getChatEntityUsers(Long chatId) throws Exception {
		JSONArray usersArray = new JSONArray();
		ArrayList chat_users = getChatUsers(chatId);

    	boolean is_tech_chat = isChatForTechnicians(chatId);
    	
		int len = chat_users.size();		
		for(int i=0; i<len; i++) {
			String userId = (String)chat_users.get(i);
			JSONObject userInfo = new JSONObject();
			
			usersArray.put(getChatUserObject(new Long(userId), null, is_tech_chat));
		}
		
		return usersArray;
	}
	
	/**
	 * Lists online users first, then offline users. Each part stays sorted by first name because
	 * appending keeps query order. Online requires both technician availability and a logged-in
	 * websocket user. Members without an SDUser row are left out.
	 */
	public JSONArray getChatEntityOnlineOffLineUsers(Long chatId) throws Exception {
		JSONArray online_usersArray = new JSONArray();
		JSONArray offline_usersArray = new JSONArray();
		ArrayList chat_users = getChatUsers(chatId);
		
		String joinCol1[]={"USER_ID"};
		String joinCol2[]={"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
 	    Join j = new Join("AaaUser","SDUser", joinCol1, joinCol2, Join.INNER_JOIN);
 	    sq.addJoin(j);
 	    sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
 	    sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
 	   	Criteria criteria = new Criteria(Column.getColumn("AaaUser","USER_ID"), chat_users.toArray(), QueryConstants.IN);
 	    sq.setCriteria(criteria);	    
 	    sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true));
 	    DataObject chatUsersObj = DataAccessUtil.getInstance().get(sq);
 	    Iterator iter = chatUsersObj.getRows("AaaUser");
		while(iter.hasNext()) {
			 Row row = (Row) iter.next();
			 String userName = (String) row.get("FIRST_NAME");
			 Long userId =  (Long) row.get("USER_ID");
			 JSONObject userObj = new JSONObject();
			 userObj.put("id", userId);
			 userObj.put("name", userName);
			 String status = "offline";
				if(techUtil.isTechnicianOnline(userId, "Technician") && notifUtil.isUserLoggedIn(userId.toString())) {
					status = "online";
				}
				userObj.put("status", status);
				if("online".equals(status)) {
					online_usersArray.put(userObj);
				}
				else {
					offline_usersArray.put(userObj);
				}
			}
		int offline_users_len = offline_usersArray.length();
		if(offline_users_len >0) {
			for(int i=0;i<offline_users_len;i++) {
				online_usersArray.put(offline_usersArray.getJSONObject(i));
			}
		}
		
		return online_usersArray;
	}
	
    /**
     * Any chat other than a collaborators chat becomes a fluid group chat when a member joins.
     * Failures are printed and reported as "failure" instead of thrown.
     */
    private String addNewMemberToChat(Long chatId, Long newMemberId) throws Exception{
		String result = "failure";
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
		    sql.addSelectColumn(Column.getColumn("Chat", "*"));
		    Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
		    sql.setCriteria(crit);
	        DataObject chatObj = DataAccessUtil.getInstance().get(sql);
	        String chat_entity = getChatEntityType(chatId);
	        if(!"collaborators_chat".equals(chat_entity)) {
		    	Row chatRow = chatObj.getRow("Chat");
		    	chatRow.set("CHAT_ENTITY", getChatEntityNumber("fluid_group_chat"));
		    	// A technician chat's title is rebuilt as the new member's name followed by the
		    	// existing members' names, comma-separated.
		    	if("technician_chat".equals(chat_entity)) {
		    		String title = sdUtil.getUserName(newMemberId);
		    		ArrayList chatUsers = getChatUsers(chatId);
		    		Long techId;
					   
					int len = chatUsers.size();
					for(int i=0; i<len; i++) {
						techId = new Long((String)chatUsers.get(i));
						title = title + ","+sdUtil.getUserName(techId);
					}
					int chattitle_len = title.length();
					// Titles of 250 or more characters are cut to the first 248. For example, 260
					// characters become 248, while 249 characters stay as they are.
					if(chattitle_len >= 250) {
						title = title.substring(0, 248);
					}
					chatRow.set("TITLE", title);
					chatObj.updateRow(chatRow);
		    	}
		    	// The cache is updated with the new type, not the type stored before the join.
		    	chat_entity = "fluid_group_chat";
	        }
	        
			Row userStatus = new Row("ChatUsers");
			userStatus.set("USERID", newMemberId);
			userStatus.set("STATUS", "active");
			userStatus.set("CHATID", chatId);
			userStatus.set("TIME", new Long(System.currentTimeMillis()));
			chatObj.addRow(userStatus);
			DataAccessUtil.getInstance().update(chatObj);
			
			if(activeChats.containsKey(chatId)) {
	    		updateChatMap(chatId, newMemberId, null, chat_entity);
			}
			
			result = "success";
		}catch(Exception e) {
			e.printStackTrace();
		}
		
    	return result;
    }
    
    /**
     * The ChatUsers row is deleted first, so getChatUsers below counts only the members who
     * remain.
     */
    public String leaveChatGroup(Long chatId, Long leavingMemberId) throws Exception{
    	String result = "failure";
    	try {
			String chat_entity = getChatEntityType(chatId);
			Criteria chatIdCrit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
			Criteria userIdCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), leavingMemberId, QueryConstants.EQUAL);
			chatIdCrit = chatIdCrit.and(userIdCrit);
			DataAccessUtil.getInstance().delete(chatIdCrit);
						
			if(activeChats.containsKey(chatId)) {
				removeChatUser(leavingMemberId.toString(), chatId);
				ArrayList activeChatUsers = getChatUsers(chatId);
				// When the last member leaves a collaborators chat, the chat is ended and every
				// collaborator on the entity is told. The entity id is read before
				// deleteChatDetails runs.
				if(activeChatUsers.size() == 0 && "collaborators_chat".equals(chat_entity)) {
					Long woId = getChatEntityId(chatId);
					endCollaboratorsChat(woId);
					ArrayList userIds = new ArrayList();
					Hashtable collaborators = getCollaboratorsList(woId);
					Iterator itr = collaborators.keySet().iterator();
					while(itr.hasNext()) {
						// The values of the collaborators Hashtable, not its keys, are the ids
						// messaged.
						userIds.add(collaborators.get(itr.next()));
					}
					Message allUsersLeftMessage = new Message(woId.toString(), 5 * 1000L, "", "chat", "all_users_left", chatId.toString());
					NotificationServlet.sendUserMessage(userIds, allUsersLeftMessage);
				}
				// Any cached chat left with no members has its details deleted, whatever its type.
				if(activeChatUsers.size() == 0) {
					deleteChatDetails(chatId);
				}
			}
			result = "success";
    	}catch(Exception ex) {
    		ex.printStackTrace();
    	}
    	return result;
    }
    
    public void intimateRemoveChat(Long chatId, Long userId) throws Exception{
    	try {
    		Message remove_chat_mesg = new Message("", 5 * 1000L, userId.toString(), "chat", "my_chat_closed" , chatId.toString());
    		NotificationServlet.sendUserMessage(userId.toString(), remove_chat_mesg);
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * A user counts as converted only in requester, technician or tech_req chats, and only when
     * they have no login name or their user type no longer fits the chat type. Other chat types,
     * and errors, give false.
     */
    public boolean isUserConverted(Long userId, Long chatId) throws Exception {
    	boolean isConverted = false;
		try {
			String chatEntity = getChatEntityType(chatId);
			if("requester_chat".equals(chatEntity) || "technician_chat".equals(chatEntity) || "tech_req_chat".equals(chatEntity)) {
				String loginName = sdUtil.getLoginNameFor(userId);
		    	if(loginName == null) {
		    		isConverted = true;
		    	}
		    	else {
		    		String user_type = sdUtil.getUserType(userId);
		    		if("technician_chat".equals(chatEntity) && "Requester".equals(user_type)) {
		        		//converted chat
		        		isConverted = true;
		        	}
		        	else if("requester_chat".equals(chatEntity) && "Technician".equals(user_type)) {
		    			//converted chat
		        		isConverted = true;
		    		}
		    	}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		return isConverted;
    }
    

    /**
     * Keeps only unconverted users, in their original order. On an exception, the users collected
     * so far are returned.
     */
    private ArrayList filterConvertedUsers(boolean is_tech_chat, ArrayList usersList, Long chatId) throws Exception{
		ArrayList newUsersList = new ArrayList();
		try {
			int len = usersList.size();
			for(int i=0; i<len; i++) {
				String userId = (String)usersList.get(i);
				boolean is_user_converted = isUserConverted(new Long(userId), chatId);
				if(!is_user_converted) {
					newUsersList.add(userId);
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return newUsersList;
	}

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
                // without the v2 form (the v3 chat), the request being served
                templateObj = ServiceCatalogUtil.getInstance().getUserTemplatesJSON(apiForm != null ? apiForm.getHttpRequest() : com.adventnet.iam.security.SecurityUtil.getCurrentRequest(), userId);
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
            Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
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

	public String getExternalChatSnippet() throws Exception 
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
                      new String[]{"CHATID"}, new String[]{"ID"}, Join.INNER_JOIN);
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
			Criteria userCrit = new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",QueryConstants.LIKE);
			userCrit = userCrit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),otherTechId,QueryConstants.EQUAL));
			subQuery.setCriteria(userCrit);
			
			DerivedColumn valueColumn = new DerivedColumn("ChatUsers",subQuery);
			Criteria crit = new Criteria(Column.getColumn("ChatUsers","USERID"),userId,QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",QueryConstants.LIKE));
			crit = crit.and(new Criteria(Column.getColumn("ChatUsers","CHATID"),valueColumn,QueryConstants.IN));
			
			crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, QueryConstants.NOT_EQUAL));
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

			Join chatWOJoin = new Join("Chat","ChatRequestMap",new String[]{"ID"},new String[]{"CHATID"},Join.LEFT_JOIN);
   			Join chatUsersJoin = new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},Join.LEFT_JOIN);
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
    			crit = new Criteria(Column.getColumn ("Chat", "ID"),chatList.toArray(),QueryConstants.IN);
    		}
    		else{
    			// Matches chats the user started, or tech_req_chat chats where the user is a
    			// member.
    			Criteria userCrit = new Criteria(Column.getColumn("ChatUsers","USERID"),userId,QueryConstants.EQUAL);
    			crit = new Criteria(Column.getColumn("Chat","SENDERID"),userId,QueryConstants.EQUAL);
    			crit = crit.or(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("tech_req_chat"), QueryConstants.EQUAL).and(userCrit));
    		}
    		crit= crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, QueryConstants.NOT_EQUAL));
    		crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), QueryConstants.NOT_EQUAL));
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
    				Criteria wo_crit = new Criteria(Column.getColumn ("ChatRequestMap", "CHATID"),chat_Id, QueryConstants.EQUAL);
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
						Criteria ChatUserCrit = new Criteria(new Column("ChatUsers", "CHATID"), chat_Id, QueryConstants.EQUAL);
						ChatUserCrit = ChatUserCrit.and(new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.NOT_EQUAL));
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
	    		crit = new Criteria(Column.getColumn ("Chat", "ID"),chatList.toArray(),QueryConstants.IN);
	    	}else{
	    		crit=new Criteria(Column.getColumn("ChatUsers","STATUS"),"active",QueryConstants.LIKE);
	 			crit=crit.and(new Criteria(Column.getColumn("ChatUsers","USERID"),userId,QueryConstants.EQUAL));
	    	}
	 		crit = crit.and(new Criteria(Column.getColumn("Chat", "LAST_MESG_INFO"), null, QueryConstants.NOT_EQUAL));	
	 		if(is_from_recent_chats)
	 		{
	 			// Recent chats are limited to the ongoing status.
	 			Criteria statusCrit = new Criteria(Column.getColumn("Chat","STATUS"),getChatStatusID("ongoing"),QueryConstants.EQUAL);
	   		 	crit = crit.and(statusCrit);
	 		}
	 		// Unread mode sets no range, so every unread chat is returned, newest message first.
	 		if(!from_unread_chats){
	 			Range limit = new Range(rangeObj.getInt("start"),rangeObj.getInt("rowCount")+1);
	 			selectQuery.setRange(limit);
	 		}
	 		crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getZiaChatEntity(), QueryConstants.NOT_EQUAL));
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
						Criteria crit1 = new Criteria(Column.getColumn ("ChatUsers", "CHATID") ,techChatList.toArray(),QueryConstants.IN);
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
				Criteria ChatUserCrit = new Criteria(new Column("ChatUsers","CHATID"),chat_Id,QueryConstants.EQUAL);
				ChatUserCrit= ChatUserCrit.and(new Criteria(new Column("ChatUsers","USERID"),userId,QueryConstants.NOT_EQUAL));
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

    /**
     * Intimates the other users of an active chat that a member was added, removed or left,
     * and sends the affected member a separate message (iam_removed / iam_added / i_left).
     * @param chatId
     * @param userId
     * @param newMemberId
     * @param type - new_member_added/member_removed/member_left
     * @throws Exception
     */
    public void intimateAddRemoveMember(Long chatId, Long userId, Long newMemberId, String type) throws Exception {
        // Nothing is sent unless the chat is in the active chats map.
        if (activeChats.containsKey(chatId)) {
            ArrayList chatUsers = getChatUsers(chatId);
            try {
                // The list from getChatUsers is cloned so that removing the affected member does
                // not change the original list.
                ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();
                // User ids are held as strings, so the Long id is converted before the remove.
                // Only the first matching entry is removed.
                chatUsersClonse.remove(newMemberId.toString());

                JSONObject userObj = new JSONObject();
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id", userId);
                byUserObj.put("name", sdUtil.getUserName(userId));
                JSONArray newMembersArray = new JSONArray();
                JSONObject newMemberObj = new JSONObject();
                newMemberObj.put("id", newMemberId);
                newMemberObj.put("name", sdUtil.getUserName(newMemberId));
                newMembersArray.put(newMemberObj);
                userObj.put("by_user", byUserObj);
                userObj.put("members_array", newMembersArray);

                Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());
                // The other chat users receive members_array. The affected member is then sent a
                // shorter payload without it.
                NotificationServlet.sendUserMessage(chatUsersClonse, mesg, newMemberId.toString());

                if ("member_removed".equals(type)) {
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_removed", chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg);

                } else if ("new_member_added".equals(type)) {
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg);

                } else if ("member_left".equals(type)) {
                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "i_left", chatId.toString());
                    NotificationServlet.sendUserMessage(newMemberId.toString(), remove_mesg);

                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Intimate add/remove members of group chat for members added or removed except to those who are being removed.
     * @param chatId
     * @param userId
     * @param membersList
     * @param type - new_member_added/member_removed
     * @throws Exception
     */
    private void intimateAddRemoveMembers(Long chatId, Long userId, ArrayList membersList, String type) throws Exception {
        if (activeChats.containsKey(chatId)) {
            ArrayList chatUsers = getChatUsers(chatId);
            try {
                ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();

                // Recipients are pruned only for member_removed. For new_member_added, the
                // recipient list is every current chat user.
                if ("member_removed".equals(type)) {
                    int len = membersList.size();
                    for (int i = 0; i < len; i++) {
                        chatUsersClonse.remove(membersList.get(i).toString());
                    }
                }
                JSONObject userObj = new JSONObject();
                JSONArray newMembersArray = new JSONArray();
                int len = membersList.size();
                for (int i = 0; i < len; i++) {
                    // Each entry must be a numeric string. Any other object or text throws inside
                    // the try, and then no message is sent.
                    String techId = (String) membersList.get(i);
                    JSONObject newMemberObj = new JSONObject();
                    newMemberObj.put("id", new Long(techId));
                    newMemberObj.put("name", sdUtil.getUserName(new Long(techId)));
                    newMembersArray.put(newMemberObj);
                }
                JSONObject byUserObj = new JSONObject();
                byUserObj.put("id", userId);
                byUserObj.put("name", sdUtil.getUserName(userId));
                userObj.put("by_user", byUserObj);
                userObj.put("members_array", newMembersArray);

                Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());
                NotificationServlet.sendUserMessage(chatUsersClonse, mesg);

                if ("member_removed".equals(type)) {

                    userObj.remove("members_array");
                    Message remove_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_removed", chatId.toString());
                    // Removed or added members get a payload without members_array, addressed by
                    // the list passed in.
                    NotificationServlet.sendUserMessage(membersList, remove_mesg);

                } else if ("new_member_added".equals(type)) {
                    userObj.remove("members_array");
                    Message added_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());
                    NotificationServlet.sendUserMessage(membersList, added_mesg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * when a chat is created for an entity, intimate the other chat users that they were added.
     * @param userId
     * @param chatId
     * @throws Exception
     */
    private void intimateNewEntityChat(Long userId, Long chatId) throws Exception {

        // Unlike the add/remove intimations, this does not check activeChats, and its exceptions
        // reach the caller.
        ArrayList chatUsers = getChatUsers(chatId);
        ArrayList chatUsersClonse = (ArrayList) chatUsers.clone();
        // The creator is excluded because only the other users need the iam_added message.
        chatUsersClonse.remove(userId.toString());
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id", userId);
        byUserObj.put("name", sdUtil.getUserName(userId));
        userObj.put("by_user", byUserObj);
        // chat_type tells the recipients which kind of entity chat they were added to.
        userObj.put("chat_type", getChatEntityType(chatId));
        Message added_mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "iam_added", chatId.toString());

        NotificationServlet.sendUserMessage(chatUsersClonse, added_mesg);
    }

    /**
     * Returns Time object with the keys value, display_value and formatted_value
     * @param time
     * @param userId
     * @return
     * @throws Exception
     */
    private JSONObject getTimeObject(Long time, Long userId) throws Exception {

        JSONObject timeObj = new JSONObject();
        timeObj.put("value", time);
        // display_value and formatted_value are both derived from the same time value for this
        // user.
        timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, time, "-"));
        timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, time));
        return timeObj;
    }

    /**
     * when an entity gets deleted, if a chat exists for that entity deletes the chat data and notify the currently active chat users of that chat.
     * @param entityId
     * @param entity
     * @param userId
     * @throws Exception
     */
    public void deleteChatEntity(Long entityId, String entity, Long userId) throws Exception {

        logger.log(Level.INFO, "entity deleted by the user ::" + userId + " for the entity::::::::" + entity + " and entity id:::: " + entityId + " so deleting the chat for that entity if exists");

        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITYID"));
            sql.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            Criteria chatCrit = new Criteria(new Column("Chat", "CHAT_ENTITYID"), entityId, QueryConstants.EQUAL);
            chatCrit = chatCrit.and(new Criteria(new Column("Chat", "CHAT_ENTITY"), getChatEntityNumber(entity), QueryConstants.EQUAL));
            sql.setCriteria(chatCrit);

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);

            if (chatObj.containsTable("Chat")) {
                // Only the first matching Chat row is handled, even if several chats match the
                // entity id and type.
                Row chatRow = chatObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");

                // Users are notified before the chat details are deleted and the cache entry is
                // removed, so getChatUsers still runs while both are present.
                intimateDeleteChatEntity(userId, chatId);

                deleteChatDetails(chatId);

                if (activeChats.containsKey(chatId)) {
                    activeChats.remove(chatId);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception on deleting chat for the entity", e);
        }
    }

    /**
     * when an entity gets deleted notify the currently active chat users of that chat that the entity gets deleted.
     * @param userId
     * @param chatId
     * @throws Exception
     */
    private void intimateDeleteChatEntity(Long userId, Long chatId) throws Exception {
        JSONObject userObj = new JSONObject();
        JSONObject byUserObj = new JSONObject();
        byUserObj.put("id", userId);
        byUserObj.put("name", sdUtil.getUserName(userId));
        userObj.put("by_user", byUserObj);

        ArrayList chatUsers = getChatUsers(chatId);
        Message mesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "chat_entity_deleted", chatId.toString());
        NotificationServlet.sendUserMessage(chatUsers, mesg);
    }

    /**
     * removes the chats held in memory from the active chats cache.
     * @throws Exception
     */
    public void removeChatCache() throws Exception {

        Object[] memoryChats = getMemoryChats();
        for (Object c : memoryChats) {
            // Removing a chat id that is not in the map leaves the map unchanged.
            Long chatId = (Long) c;
            activeChats.remove(chatId);
        }
    }

    /**
     * when a user gets deleted or his login gets removed, removes the user from the support group chats as well as active user map object.
     * @param userId
     * @param loggedInUserId
     * @throws Exception
     */
    public void deleteUserAssociatedChats(Long userId, Long loggedInUserId) throws Exception {

        logger.log(Level.INFO, "user tried ::::" + loggedInUserId + " to delete/login in removed for the user:::" + userId + " so deleting the user from the associated chats");
        try {

            SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("Chat"));
            Join chatUsersJoin = new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
            sql1.addJoin(chatUsersJoin);

            sql1.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql1.addSelectColumn(Column.getColumn("Chat", "CHAT_ENTITY"));
            sql1.addSelectColumn(Column.getColumn("ChatUsers", "*"));

            // Only support group chats are searched, so the user's membership in other chat types
            // is left as it is.
            Integer entityNumber = getChatEntityNumber("support_group_chat");
            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
            Criteria userCrit = new Criteria(new Column("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
            sql1.setCriteria(crit.and(userCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql1);

            Iterator itr = chatObj.getRows("Chat");
            Row row = null;
            Long chatId = null;
            while (itr.hasNext()) {
                row = (Row) itr.next();
                chatId = (Long) row.get("ID");
                // The user is dropped from the cached "users" list before the intimation.
                // Remaining members can then be notified while the removed user gets the separate
                // iam_removed message.
                if (activeChats.containsKey(chatId)) { // each active chat map holds its user ids under "users"
                    HashMap activeChatMap = activeChats.get(chatId);
                    ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
                    if (activeChatUsers.contains(userId.toString())) {
                        activeChatUsers.remove(userId.toString());
                    }
                }
                intimateAddRemoveMember(chatId, loggedInUserId, userId, "member_removed");
            }
            // The ChatUsers rows for this user are removed only after every matching chat has been
            // intimated. They are persisted in a single update.
            chatObj.deleteRows("ChatUsers", userCrit);
            DataAccessUtil.getInstance().update(chatObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finishes the collaborators chat associated with the workorder, moves the chat transcript to a request notification and deletes the related chat details from the tables
     * @param workOrderId
     * @throws Exception
     */
    public void endCollaboratorsChat(Long workOrderId) throws Exception {
        logger.log(Level.INFO, "ending collaborators chat for the workorder::::" + workOrderId);
        try {
            DataObject chatEntityObj = getChatEntityDataObject("collaborators_chat", workOrderId);
            if (chatEntityObj.containsTable("Chat")) {

                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long) chatRow.get("ID");
                String lastMsgInfo = (String) chatRow.getString("LAST_MESG_INFO");

                // FINISH and STATUS are saved before the transcript is moved, so the chat is
                // marked completed even if the move throws.
                chatRow.set("FINISH", System.currentTimeMillis());
                chatRow.set("STATUS", getChatStatusID("completed"));

                chatEntityObj.updateRow(chatRow);
                DataAccessUtil.getInstance().update(chatEntityObj);

                // The transcript is copied to a request notification only when LAST_MESG_INFO is
                // set.
                if (lastMsgInfo != null) {
                    Long systemId = sdUtil.getSystemUser();
                    moveCollaboratorsChatDetails(chatId, workOrderId, systemId);
                }

                updateChatMap(chatId, null, "Completed", null);
                ArrayList chatUsers = getChatUsers(chatId);
                // The close message carries an empty body and sender; only the chat id identifies
                // it.
                Message close_mesg = new Message("", 5000L, "", "chat", "collaborators_chat_closed", chatId.toString());
                NotificationServlet.sendUserMessage(chatUsers, close_mesg);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Long addChatToNotificationsUsingAPI(Long toUserID, Long fromUserId, String title, String description, String module, Boolean isPublic, Long moduleId) throws Exception {

        NotificationBean notifyBean = (NotificationBean) EntityBeanObject.getNewBeanObject(Entity.getByName("request_notification"));
        notifyBean.setSubject(title);
        notifyBean.setDescription(description);
        notifyBean.setNotificationType("chat_conversation");
        notifyBean.setIsPublic(isPublic);

        NotificationTransientObject notifyTrans = new NotificationTransientObject();
        notifyTrans.setIsTriggerCanBeInvoked(Boolean.FALSE);
        notifyTrans.setSkipReplaceNotificationTypes(Boolean.FALSE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        notifyTrans.setModule(module);
        notifyTrans.setModuleId(moduleId);
        if (fromUserId != null) {
            notifyTrans.setFromUserId(fromUserId);
        }
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        // The notification is stored without being sent and without adding recipient details.
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setSkipAddRecipientDetails(Boolean.TRUE);

        HashMap transientMap = new HashMap();
        transientMap.put("notification_transient_object", notifyTrans);

        InternalAPICallDetail.CRUDAPICallBuilder crudAPICallBuilder = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_notification"), notifyBean).setAPIURL("/requests" + "/" + moduleId + "/" + "notifications");
        crudAPICallBuilder = (InternalAPICallDetail.CRUDAPICallBuilder) crudAPICallBuilder.setTransientObj(transientMap);
        // The add API is always invoked as the system user, whatever fromUserId is.
        crudAPICallBuilder = crudAPICallBuilder.setUserId(ServiceDeskUtil.getInstance().getSystemUser());
        InternalAPICallDetail.InternalAPICallResult internalAPICallResult = crudAPICallBuilder.buildAndInvoke();

        if (internalAPICallResult.isAPICallSuccessfull()) {
            logger.log(Level.INFO, "Chat conversations has been added successfully to notifications");
            JSONObject resultJson = internalAPICallResult.getResultJSON();
            JSONObject reqResponseJSON = resultJson.optJSONObject("notification");
            // Null is returned when the call fails or the response has no notification id. The
            // caller passes that result on unchanged.
            if (reqResponseJSON != null && reqResponseJSON.has("id")) {
                return reqResponseJSON.optLong("id");
            }
            return null;
        } else {
            logger.log(Level.SEVERE, "Error while converting chat conversations to notification using API call");
            return null;
        }
    }

    /**
     * Chat conversations are added as a request notification and chat attachments are added to that notification
     * @param chatId
     * @param workorderId
     * @param systemID
     * @throws Exception
     */
    private void moveCollaboratorsChatDetails(Long chatId, Long workorderId, Long systemID) throws Exception {
        // Messages are read once and reused for both the notification description and the
        // transcript entries.
        JSONArray messages = getMesgTransJSON(chatId);
        Long notifId = addChatToNotificationsUsingAPI(null, null, "Chat Conversation", getWODescriptionContent(messages, false, systemID), "request", false, workorderId);

        // corresponding history needs to be added
        DataObject woObj = DataAccessUtil.getInstance().constructDataObject();
        // Each moved transcript also gets a CHAT_CONVERSATION history entry owned by the system
        // user.
        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID", workorderId);
        historyRow.set("OPERATIONOWNERID", sdUtil.getSystemUser());
        historyRow.set("OPERATION", "CHAT_CONVERSATION");
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        woObj.addRow(historyRow);
        DataAccessUtil.getInstance().add(woObj);

        addChatAttachmentsToRequest(chatId, notifId, systemID, "RequestNotification");
        addChatTranScriptEntries(chatId, messages);
        // Chat info rows are deleted last, after the description, history, attachments and
        // transcript have been written from them.
        deleteChatInfoRows(chatId);

    }

    /**
     * during start up finish all the unfinished collaborators chats, in batches of 100, by moving the chat transcript to the request
     * @throws Exception
     */
    public void finishCollaboratorsChats() throws Exception {

        logger.log(Level.INFO, "finishing collaborators chats during sdp start up starts............");
        ArrayList chatList = new ArrayList();

        try {

            Long chatId;
            Long workorderId;
            Long systemId = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "*"));

            Integer entityNumber = getChatEntityNumber("collaborators_chat");
            Range range = new Range(0, 100);
            sql.setRange(range);

            Criteria crit = new Criteria(new Column("Chat", "CHAT_ENTITY"), entityNumber, QueryConstants.EQUAL);
            Criteria finishCrit = new Criteria(new Column("Chat", "FINISH"), null, QueryConstants.EQUAL);
            sql.setCriteria(crit.and(finishCrit));

            DataObject chatObj = DataAccessUtil.getInstance().get(sql);

            if (!chatObj.isEmpty()) {
                // The system user is looked up once, and only when there is at least one chat to
                // finish. It is reused for every batch.
                systemId = sdUtil.getSystemUser();
            }
            while (chatObj != null && !chatObj.isEmpty()) {

                Iterator iter = chatObj.getRows("Chat");
                Row row = null;
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    chatId = (Long) row.get("ID");
                    workorderId = (Long) row.get("CHAT_ENTITYID");

                    // Rows are collected only for the closing log line.
                    chatList.add(row);

                    row.set("FINISH", System.currentTimeMillis());
                    row.set("STATUS", getChatStatusID("completed"));
                    chatObj.updateRow(row);

                    String lastMsgInfo = (String) row.getString("LAST_MESG_INFO");
                    if (lastMsgInfo != null) {
                        // The transcript is moved only for chats whose LAST_MESG_INFO is set.
                        // Other chats are just marked completed.
                        moveCollaboratorsChatDetails(chatId, workorderId, systemId);
                    }
                }

                // The FINISH and STATUS changes for the whole batch are saved here. If this save
                // is skipped, the same rows match again and the loop never ends.
                DataAccessUtil.getInstance().update(chatObj);
                // The range restarts at 0 on every pass because each finished chat now has FINISH
                // set and drops out of the FINISH-null criteria. The next query therefore returns
                // the following unfinished batch, and the loop ends when none are left.
                range = new Range(0, 100);
                sql.setRange(range);
                chatObj = DataAccessUtil.getInstance().get(sql);
            }
            // The end line is logged only when the loop exits without an exception.
            if (chatObj == null || chatObj.isEmpty()) {
                logger.log(Level.INFO, "finishing collaborators chats during sdp start up ends");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This is logged even after an exception, listing the chats handled up to that point.
        logger.log(Level.INFO, "chat ids that finish collaborators chat during start up is............" + chatList);
    }

    /**
     * Builds the range and sort details (start, rowCount, sortBy, sort_type) from the list info.
     * @param listInfoJson
     * @return
     * @throws Exception
     */
    private JSONObject getRangeObject(JSONObject listInfoJson) throws Exception {

        String sortBy = "D";
        boolean sort_type = false;   // sort_type - ascending/descending
        // Defaults without list info are start 0, 25 rows and sort order "D".
        int start = 0;
        int rowCount = 25;

        if (listInfoJson != null && listInfoJson.has("start_index")) {
            start = listInfoJson.getInt("start_index"); //No i18n
        }
        if (listInfoJson != null && listInfoJson.has("row_count")) {
            rowCount = listInfoJson.getInt("row_count"); //No i18n
            // A row_count above 100 falls back to the default of 25, not to 100.
            if (rowCount > 100) {
                rowCount = 25;
            }
        } else if (listInfoJson != null && listInfoJson.has("end_index")) {
            int end = listInfoJson.getInt("end_index");  //No i18n
            rowCount = end - start + 1;
        }
        if (listInfoJson != null && listInfoJson.has("sort_order")) {
            sortBy = listInfoJson.getString("sort_order"); //No i18n
            // Only "A" gives an ascending sort_type. The default "D" and any other value keep it
            // false.
            if ("A".equals(sortBy)) {
                sort_type = true;
            }
        }

        JSONObject obj = new JSONObject();
        obj.put("sort_type", sort_type); //No i18n
        obj.put("rowCount", rowCount);  //No i18n
        obj.put("start", start);  //No i18n
        obj.put("sortBy", sortBy);  //No i18n
        return obj;
    }

    /**
     * Returns the is_requester_chat_enabled chat setting, falling back to whether SDP chat is enabled
     * @return true/false
     * @throws Exception
     */
    public boolean isRequesterChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        // getJSONObject throws if chat_settings is absent, so each setting lookup needs that key.
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_requester_chat_enabled")) {
            // Settings are held as strings. Boolean.parseBoolean gives true only for "true" in any
            // case, and any other value gives false.
            return Boolean.parseBoolean(chatObj.getString("is_requester_chat_enabled"));
        }
        // An unset flag falls back to the global SDP chat setting.
        return getIsSDPChatEnabled();
    }

    /**
     * Returns the is_tech_chat_enabled chat setting, falling back to whether SDP chat is enabled
     * @return true/false
     * @throws Exception
     */
    public boolean isTechnicianChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_tech_chat_enabled")) {
            return Boolean.parseBoolean(chatObj.getString("is_tech_chat_enabled"));
        }
        return getIsSDPChatEnabled();
    }

    /**
     * Returns the is_collaborators_chat_enabled chat setting, falling back to whether SDP chat is enabled
     * @return true/false
     * @throws Exception
     */
    public boolean isCollaboratorsChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("is_collaborators_chat_enabled")) {
            return Boolean.parseBoolean(chatObj.getString("is_collaborators_chat_enabled"));
        }
        return getIsSDPChatEnabled();
    }

    /**
     * Returns the mandate_support_group chat setting, false if it is not set
     * @return true/false
     * @throws Exception
     */
    public boolean isSupportGroupMandate() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("mandate_support_group")) {
            return Boolean.parseBoolean(chatObj.getString("mandate_support_group"));
        }
        // Unlike the chat-enabled flags, an unset mandate_support_group means false.
        return false;
    }

    /**
     * Returns the auto_tech_assign chat setting, false if it is not set
     * @return true/false
     * @throws Exception
     */
    public boolean isAutoTechAssign() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("auto_tech_assign")) {
            return Boolean.parseBoolean(chatObj.getString("auto_tech_assign"));
        }
        return false;
    }

    /**
     * Returns the allow_new_req_chat chat setting, true if it is not set
     * @return true/false
     * @throws Exception
     */
    public boolean isNewRequestChatEnabled() throws Exception {
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("allow_new_req_chat")) {
            return Boolean.parseBoolean(chatObj.getString("allow_new_req_chat"));
        }
        // An unset allow_new_req_chat means enabled.
        return true;
    }

    private ArrayList getExcludeOrIncludeUserGroupList() throws Exception {
        ArrayList userGroupList = new ArrayList();
        JSONObject chatSettingsObj = this.getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if (chatObj.has("exclude_include_user_groups")) {
            JSONArray userGroupArray = chatObj.getJSONArray("exclude_include_user_groups");
            int size = userGroupArray.length();

            for(int i = 0; i < size; ++i) {
                JSONObject obj = userGroupArray.getJSONObject(i);
                Long userGroupId = obj.getLong("id");
                userGroupList.add(userGroupId);
            }
        }

        return userGroupList;
    }

    public boolean isRequeterChatEnabledForTech(Long userId) throws Exception {
        boolean isRequesterChatEnabled = this.isRequesterChatEnabled();
        if (isRequesterChatEnabled) {
            return this.isChatEnabledForTheUser(userId);
        } else {
            return false;
        }
    }

    public boolean isChatEnabledForUserGroup(Long userId) throws Exception {
        ArrayList excludeOrIncludeUserGroupList = this.getExcludeOrIncludeUserGroupList();
        String crit = this.getChatCriteria();
        // With EXCLUDE and an empty list nobody is excluded, so every user may chat without the
        // group lookup. With INCLUDE and an empty list nobody can match, and the loop below
        // returns false.
        if (excludeOrIncludeUserGroupList.size() == 0 && "EXCLUDE".equals(crit)) {
            return true;
        } else {
            ArrayList userGroupsList = UserGroupUtil.getInstance().getUserGroupsForUser(userId);
            int len = userGroupsList.size();
            // A user in no group cannot belong to an excluded group, so EXCLUDE lets them chat.
            // Under INCLUDE they fall through to false.
            if (len == 0 & "EXCLUDE".equals(crit)) {
                return true;
            } else {
                // A single qualifying group is enough. Under EXCLUDE, a user in groups 1 and 2
                // with only 1 excluded still gets true through group 2.
                for(int i = 0; i < len; ++i) {
                    Long userGroupId = (Long)userGroupsList.get(i);
                    if ("EXCLUDE".equals(crit) && !excludeOrIncludeUserGroupList.contains(userGroupId)) {
                        return true;
                    }

                    if ("INCLUDE".equals(crit) && excludeOrIncludeUserGroupList.contains(userGroupId)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Fills defaults for keys missing from stored settings, so readers can call getString without
     * checking. The three per-audience flags copy the overall "is_enabled" value. getString throws
     * if "is_enabled" itself is missing.
     */
    private JSONObject addMissedParameters(JSONObject chatObj) throws Exception {
        if (!chatObj.has("is_requester_chat_enabled")) {
            chatObj.put("is_requester_chat_enabled", chatObj.getString("is_enabled"));
        }

        if (!chatObj.has("auto_req_creation")) {
            chatObj.put("auto_req_creation", "false");
        }

        if (!chatObj.has("auto_tech_assign")) {
            chatObj.put("auto_tech_assign", "false");
        }

        if (!chatObj.has("allow_new_req_chat")) {
            chatObj.put("allow_new_req_chat", "true");
        }

        if (!chatObj.has("mandate_support_group")) {
            chatObj.put("mandate_support_group", "false");
        }

        if (!chatObj.has("is_tech_chat_enabled")) {
            chatObj.put("is_tech_chat_enabled", chatObj.getString("is_enabled"));
        }

        if (!chatObj.has("is_collaborators_chat_enabled")) {
            chatObj.put("is_collaborators_chat_enabled", chatObj.getString("is_enabled"));
        }

        return chatObj;
    }

    public void intimateUserJoinedMessage(Long chatId, Long userId) throws Exception {
        try {
            JSONObject userObj = new JSONObject();
            JSONObject byUserObj = new JSONObject();
            byUserObj.put("id", userId);
            byUserObj.put("name", this.sdUtil.getUserName(userId));
            userObj.put("by_user", byUserObj);
            ArrayList chatUsers = this.getChatUsers(chatId);
            // Works on a copy so the list from getChatUsers stays unchanged while the joining
            // user's id string is removed from the recipients.
            ArrayList chatUsersClonse = (ArrayList)chatUsers.clone();
            chatUsersClonse.remove(userId.toString());
            Message joinedMesg = new Message(userObj.toString(), 5000L, userId.toString(), "chat", "user_joined", chatId.toString());
            NotificationServlet.sendUserMessage(chatUsersClonse, joinedMesg, userId.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns an empty object when the entity has no chat or the lookup fails. Otherwise it holds
     * the chat id and the ids of every chat user.
     */
    public JSONObject getEntityChatJSON(Long entityId, String entity) throws Exception {
        JSONObject chatObj = new JSONObject();

        try {
            DataObject chatEntityObj = this.getChatEntityDataObject(entity, entityId);
            if (chatEntityObj.containsTable("Chat")) {
                Row chatRow = chatEntityObj.getRow("Chat");
                Long chatId = (Long)chatRow.get("ID");
                chatObj.put("id", chatId);
                JSONArray usersArray = new JSONArray();
                Iterator it = chatEntityObj.getRows("ChatUsers");

                while(it.hasNext()) {
                    Row chatUserRow = (Row)it.next();
                    usersArray.put((Long)chatUserRow.get("USERID"));
                }

                chatObj.put("users", usersArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatObj;
    }

    /**
     * Throws if the setting is missing. Callers compare the value against "EXCLUDE" and "INCLUDE".
     */
    public String getChatCriteria() throws Exception {
        JSONObject settings  = this.getChatSettingsObj();
        JSONObject setObj = settings.getJSONObject("chat_settings");
        return setObj.getString("include_exclude_criteria");
    }

    /**
     * A login name of "" means the user has no login. Chat membership follows the change: gaining
     * a login adds the user to chats, losing it removes them, and keeping it reconciles old
     * against new support groups. Any exception is printed and not rethrown.
     */
    public void addOrRemoveUserFromChats(JSONObject userBeanObj, APIRequest apiRequest, String entity_name) throws Exception {
        try {
            UserBean oldBean = null;
            UserBean newBean = null;
            if (userBeanObj.has("oldBean")) {
                oldBean = (UserBean)userBeanObj.get("oldBean");
            }

            if (userBeanObj.has("newBean")) {
                newBean = (UserBean)userBeanObj.get("newBean");
            }

            Long loggedInUserId = apiRequest.userId;
            boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
            ArrayList groupList = new ArrayList();
            ArrayList oldGroupList = new ArrayList();
            JSONArray new_support_group_array;
            int len;
            int i;
            // groupList holds the new support groups and oldGroupList the old ones. An absent bean
            // or an absent "support_group" key leaves the list empty.
            if (newBean != null && newBean.has("support_group")) {
                new_support_group_array = newBean.getJSONArray("support_group");
                len = new_support_group_array.length();

                for(i = 0; i < len; ++i) {
                    JSONObject new_support_group_obj = new_support_group_array.getJSONObject(i);
                    Long new_support_group_id = new_support_group_obj.getLong("id");
                    groupList.add(new_support_group_id);
                }
            }

            JSONArray old_support_group_array;
            if (oldBean != null && oldBean.has("support_group")) {
                old_support_group_array = oldBean.getJSONArray("support_group");
                len = old_support_group_array.length();

                for(i = 0; i < len; ++i) {
                    JSONObject old_support_group_obj = old_support_group_array.getJSONObject(i);
                    Long old_support_group_id = old_support_group_obj.getLong("id");
                    oldGroupList.add(old_support_group_id);
                }
            }

            if (apiRequest.operation == EntityOperation.ADD) {
                String login_name = newBean.getLoginName();
                // On add, only a technician who has a login joins chats, and only outside an MDH
                // setup.
                if (!isMDHSetup && "technician".equals(entity_name) && !"".equals(login_name)) {
                    this.addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                }
            } else if (apiRequest.operation == EntityOperation.UPDATE) {
                String old_login_name = oldBean.getLoginName();
                String new_login_name = newBean.getLoginName();
                if (!isMDHSetup && "technician".equals(entity_name)) {
                    if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user:::" + newBean.getId());
                        this.addUserToSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                    } else if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user:::" + newBean.getId());
                        this.delUserFromSupportGroupChats(newBean.getId(), loggedInUserId, groupList);
                    } else if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::" + newBean.getId());
                        this.updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                    }
                } else if (isMDHSetup && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "technician".equals(entity_name)) {
                    if (!"".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist and now also login exist there may be a chance of support group changes so doing the changes accordingly for the user:::" + newBean.getId());
                        this.updateUserSupportGroupChats(newBean.getId(), loggedInUserId, oldGroupList, groupList);
                    }
                } else if (isMDHSetup && ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && "orguser".equals(entity_name)) {
                    if (!"".equals(old_login_name) && "".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier login exist, now login removed so remove the user from the existing support group chats for the user:::" + newBean.getId());
                        this.delUserFromSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                    } else if ("".equals(old_login_name) && !"".equals(new_login_name)) {
                        logger.log(Level.INFO, "Earlier no login exist, now login provided so add the user to the existing support group chats for the user:::" + newBean.getId());
                        this.addUserToSupportGroupChatsInAllPortals(newBean.getId(), loggedInUserId);
                    }
                }
            } else if (apiRequest.operation == EntityOperation.DELETE && !isMDHSetup && "technician".equals(entity_name)) {
                this.delUserFromSupportGroupChats(oldBean.getId(), loggedInUserId, oldGroupList);
                this.delUserFromFluidGroupChats(oldBean.getId(), loggedInUserId);
                this.delUserFromCollaboratorsChat(oldBean.getId(), loggedInUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public HashMap getServiceChatMap(Long chatID) {
        HashMap chatMap = this.activeChats.get(chatID);
        // Returns null both when the chat is not active and when it has no "serviceName" entry.
        return chatMap != null && chatMap.containsKey("serviceName") ? chatMap : null;
    }

    private ArrayList getMobileRegisteredTechList() throws Exception {
        ArrayList techList = new ArrayList();

        try {
            String isProduction = GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLE_MODE", "PUSH_NOTIFICATION");
            boolean isProductionMode = Boolean.parseBoolean(isProduction);
            Map<String, ArrayList<String>> mobile_registered_users = SDPAPIMobileDeviceUtil.getInstance().mobileRegisteredUsers(isProductionMode);
            // Registered-user keys have the form userId + separator + deviceType. split takes a
            // regex, and this separator holds no regex metacharacters.
            String separator = "####----####";
            Iterator<String> userIter = mobile_registered_users.keySet().iterator();

            while(userIter.hasNext()) {
                String userIdSeparator = userIter.next();
                String userId = userIdSeparator.split(separator)[0];
                String deviceType = userIdSeparator.split(separator)[1];
                // Keeps each user once, and only if they have an Apple device and are a
                // technician. Production mode comes from config, and any value other than "true"
                // means false.
                if (!techList.contains(userId) && SDPAPIMobileDeviceUtil.DeviceType.apple.toString().equals(deviceType) && "Technician".equals(ServiceDeskUtil.getInstance().getUserType(new Long(userId)))) {
                    techList.add(userId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return techList;
    }

    public ArrayList getRegisteredUsersGroupTechs(Long groupId, ArrayList techList) throws Exception {
        ArrayList groupTechList = new ArrayList();
        DataObject techGroupDO = ServiceDeskUtil.getInstance().getQueueTechnicianCache();
        Criteria crit = new Criteria(new Column("Queue_Technician", "QUEUEID"), groupId, QueryConstants.EQUAL);
        Iterator grpIter = techGroupDO.getRows("Queue_Technician", crit);

        while(grpIter.hasNext()) {
            Row groupRow = (Row)grpIter.next();
            Long techId = (Long)groupRow.get("TECHNICIANID");
            // techList holds ids as strings, so each Long id is converted before the lookup. The
            // result is strings as well.
            if (techList.contains(techId.toString())) {
                groupTechList.add(techId.toString());
            }
        }

        return groupTechList;
    }

    public ArrayList getRegisteredUsersSiteTechs(Long siteId, ArrayList techList) throws Exception {
        ArrayList siteTechList = new ArrayList();
        Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician(siteId);
        Set<Long> keys = techTable.keySet();
        Iterator<Long> itr = keys.iterator();

        while(itr.hasNext()) {
            Long techId = itr.next();
            if (techList.contains(techId.toString())) {
                siteTechList.add(techId.toString());
            }
        }

        return siteTechList;
    }

    public JSONObject getTranscriptObj(String action, Long userId, Long chatId, SDPAPIForm apiForm) {
        JSONObject resultObj = new JSONObject();

        try {
            String chat_status = this.getChatStatus(chatId);
            resultObj.put("is_tech_auto_assign", this.isAutoTechAssign());
            resultObj.put("status", chat_status);
            // The requester is always included. The technician is added only for completed chats.
            JSONObject requester = this.getChatUserObject(Long.valueOf(this.getChatRequesterID(chatId)), null, this.isChatForTechnicians(chatId));
            resultObj.put("requester", requester);
            if ("Completed".equals(chat_status)) {
                JSONObject technician = this.getChatUserObject(Long.valueOf(this.getChatTechnicianID(chatId)), null, this.isChatForTechnicians(chatId));
                resultObj.put("technician", technician);
            }

            resultObj.put("request_id", this.getChatRequestID(chatId));
            SelectQuery selectQuery = this.getChatInfoSelectQuery(String.valueOf(chatId));
            // Sorts chat users by TIME ascending before the transcript text is built.
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
            DataObject chatObj = DataAccessUtil.getInstance().get(selectQuery);
            JSONObject userObj = this.getChatUsersJSON(chatObj, Long.valueOf(this.getChatRequesterID(chatId))).getJSONObject("allUsers");
            JSONArray messages = this.getChatMsgsForCompletedChats(0, 0, "A", String.valueOf(chatId), userObj);
            String transcript = this.getWODescriptionContent(messages, true, userId);
            resultObj.put("transcript", transcript);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultObj;
    }

    /**
     * A chat can be mapped to a request only if it exists as a requester chat, has no request
     * mapping yet, and is missed or completed. An SDAdmin may then always map it. Anyone else must
     * be a technician who is an active user of the chat. Any error gives false.
     */
    public boolean checkIsChatIdValidForReqMapping(Long chatId,Long userId) throws Exception {
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("Chat"));
            query.addSelectColumn(new Column("Chat","ID"));
            query.addSelectColumn(new Column("Chat","CHAT_ENTITY"));
            query.addSelectColumn(new Column("Chat","STATUS"));
            query.addSelectColumn(new Column("ChatRequestMap","*"));
            Criteria criteria = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
            criteria =criteria.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), this.getChatEntityNumber("requester_chat"), QueryConstants.EQUAL));
            query.setCriteria(criteria);
            query.addJoin(new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, Join.LEFT_JOIN));
            DataObject chatObj = ResourcesUtil.getInstance().get(query);
            if(!chatObj.containsTable("Chat")) {
                return false;
            }
            // Any ChatRequestMap row means the chat is already linked to a request.
            if(chatObj.containsTable("ChatRequestMap")) {
                return false;
            }
            // Filters the fetched chat row on the missed and completed status ids. A null row
            // means the status is neither.
            Criteria crit = new Criteria(Column.getColumn("Chat", "STATUS"), new Long[]{this.getChatStatusID("missed"), this.getChatStatusID("completed")}, QueryConstants.IN);
            Row chatRow = chatObj.getRow("Chat", crit);
            if (chatRow == null) {
                return false;
            }

            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
                return true;
            } else if (!"Technician".equals(this.sdUtil.getUserType(userId)) || !this.isActiveChatUser(chatId, userId)) {
                return false;
            } else {
                return true;
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns 1 for a dropped chat, 2 for a completed one, and 0 for every other status.
     */
    public int getReqChatTypeForChatId(Long chatId){
        String chat_status = this.getChatStatus(chatId);
        if("Dropped".equals(chat_status)) {
            return 1;
        }else if("Completed".equals(chat_status)) {
            return 2;
        }
        return 0;
    }


    /**
     * Which keys appear depends on userType. Technicians get tech, requester and collaborator
     * flags, and requesters get their own set. Every other type gets only IS_SDP_CHAT_ENABLED. A
     * failure part way leaves the keys filled so far.
     */
    public JSONObject getChatConfigJsonForMobileApp(Long userId, String userType) throws Exception {
        JSONObject chatObj = new JSONObject();

        try {
            chatObj.put("IS_SDP_CHAT_ENABLED", this.getIsSDPChatEnabled());
            if ("Technician".equals(userType)) {
                chatObj.put("IS_TECH_CHAT_ENABLED", this.isTechnicianChatEnabled());
                chatObj.put("IS_REQUESTER_CHAT_ENABLED_FOR_USER", this.isRequeterChatEnabledForTech(userId));
                chatObj.put("IS_COLLABORATORS_CHAT_ENABLED", this.isCollaboratorsChatEnabled());
            }

            if ("Requester".equals(userType)) {
                chatObj.put("IS_CHAT_ENABLED_FOR_USER", this.isChatEnabled(userId, userType));
                chatObj.put("IS_NEW_REQ_CHAT_ENABLED", this.getIsNewReqChatEnabled());
                chatObj.put("IS_SUPPORT_GROUP_MANDATE", this.isSupportGroupMandate());
                chatObj.put("IS_SDP_EXT_CHAT_ENABLED", this.getIsExtChatEnabled());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatObj;
    }

    public void deleteChatDetails(Long chatId) throws Exception {
        try {
            // Attachment paths are read before the chat rows are deleted, because they come from
            // joins on those rows.
            DataObject chatAttachmentsObj = this.getChatAttachmentsDataObj(chatId);
            ArrayList attachmentsList = new ArrayList();
            if (chatAttachmentsObj != null && chatAttachmentsObj.containsTable("SDeskAttachment")) {
                Iterator iter = chatAttachmentsObj.getRows("SDeskAttachment");

                while(iter.hasNext()) {
                    Row row = (Row)iter.next();
                    String attachmentPath = (String)row.get("ATTACHMENTPATH");
                    attachmentsList.add(attachmentPath);
                }
            }

            Criteria del_crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL);
            this.resutil.delete(del_crit);
            // Files are removed only after the database delete succeeds. If that delete throws,
            // the files stay.
            if (attachmentsList.size() > 0) {
                AttachmentUtil.getInstance().deleteAttachments(attachmentsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inner joins from Chat through Chat_Info and ChatAttachments to SDeskAttachment, so only
     * messages that carry attachments appear. Returns null if the query fails.
     */
    private DataObject getChatAttachmentsDataObj(Long chatId) throws Exception {
        DataObject chatObj = null;

        try {
            Table chatTable = new Table("Chat");
            SelectQuery selectQuery = new SelectQueryImpl(chatTable);
            Join join1 = new Join("Chat", "Chat_Info", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join1);
            Join join2 = new Join("Chat_Info", "ChatAttachments", new String[]{"CHAT_INFOID"}, new String[]{"CHAT_INFOID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join2);
            Join join3 = new Join("ChatAttachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN);
            selectQuery.addJoin(join3);
            selectQuery.addSelectColumn(new Column("Chat", "ID"));
            selectQuery.addSelectColumn(new Column("Chat_Info", "*"));
            selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
            selectQuery.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTID"));
            selectQuery.addSelectColumn(new Column("SDeskAttachment", "ATTACHMENTPATH"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit);
            chatObj = this.resutil.get(selectQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatObj;
    }
    /**
     * Adds the user to the chat as an active member, or makes an existing member active again.
     */
    public void addMemberToChat(Long chatId, Long userId) throws Exception {
        addMemberToChat(chatId, userId, "active");
    }

    /**
     * Stores the user's state in the chat (active, transfer_idle, transfer_inactive, transfer_rejected): the member's
     * row is updated, or added when the user has none. Only an active member is listed in the chat's users.
     */
    public void addMemberToChat(Long chatId, Long userId, String status) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL));
        if (DBUtilities.getInstance().getResultObject("ChatUsers", crit, "ID") == null) {
            addChatUser(userId, chatId, status);
        } else {
            UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("ChatUsers");
            updtQueryImpl.setCriteria(crit);
            updtQueryImpl.setUpdateColumn("STATUS", status);
            DataAccessUtil.getInstance().update(updtQueryImpl);
        }
        if (isChatExists(chatId) && "active".equals(status)) {
            updateChatMap(chatId, userId, null, null);
        }
    }

    public void addBulkMembersToChat(Long chatId, JSONArray userIds, String status) throws Exception {
        int len = userIds.length();
        for (int i = 0; i < len; i++) {
            addMemberToChat(chatId, userIds.getLong(i), status);
        }
    }

    /**
     * The member leaves the chat as leaveChatGroup takes him out; the others are told who removed him.
     */
    public void removeUserFromChat(Long chatId, Long memberId, Long removedBy) throws Exception {
        leaveChatGroup(chatId, memberId);
        intimateAddRemoveMember(chatId, removedBy, memberId, "member_removed");
    }

    /**
     * Records an action in the chat's messages (type "action"): its text key, who did it, and the member, title or
     * members it concerns, as ChatJson holds it; getActionMessage renders it for a reader.
     */
    public Long addChatAction(String action, Long userId, Long chatId, Long memberId, String title, JSONArray members) throws Exception {
        JSONObject actionObj = new JSONObject();
        actionObj.put("action", action);
        actionObj.put("by", userId);
        if (memberId != null) {
            actionObj.put("member", memberId);
        }
        if (title != null) {
            actionObj.put("title", title);
        }
        if (members != null) {
            actionObj.put("members", members);
        }
        Long time = System.currentTimeMillis();
        DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
        Row chatInfoRow = new Row("Chat_Info");
        chatInfoRow.set("CHATID", chatId);
        chatInfoRow.set("TIME", time);
        chatInfoRow.set("FROMUSER", userId);
        chatInfoRow.set("TYPE", "action");
        dataObj.addRow(chatInfoRow);
        Row json = new Row("ChatJson");
        json.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
        json.set("JSON", actionObj.toString());
        dataObj.addRow(json);
        DataAccessUtil.getInstance().add(dataObj);
        return (Long) chatInfoRow.get("CHAT_INFOID");
    }

    /**
     * The text of an action that addChatAction recorded, in the reader's language: its key with the names of who did
     * it, then of the member (or the members), or the new title.
     */
    public String getActionMessage(Long userId, JSONObject actionObj) throws Exception {
        if (actionObj.has("json")) {
            // as a message's "actions" refers to it: the ChatJson row that holds the action
            actionObj = new JSONObject(actionObj.getString("json"));
        }
        ArrayList args = new ArrayList();
        args.add(sdUtil.getUserName(actionObj.getLong("by")));
        if (actionObj.has("member")) {
            args.add(sdUtil.getUserName(actionObj.getLong("member")));
        } else if (actionObj.has("members")) {
            JSONArray members = actionObj.getJSONArray("members");
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < members.length(); i++) {
                names.append(i == 0 ? "" : ", ").append(sdUtil.getUserName(members.getLong(i)));
            }
            args.add(names.toString());
        }
        if (actionObj.has("title")) {
            args.add(actionObj.getString("title"));
        }
        return new SDResourceBundle(userId).getString(actionObj.getString("action"), args.toArray());
    }

    /**
     * The users a message mentions ("@[user:42]"), each with its id and name, in the order they come.
     */
    public JSONArray getMentionedUserDetails(String content) throws Exception {
        JSONArray mentions = new JSONArray();
        if (content == null) {
            return mentions;
        }
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("@\\[user:(\\d+)\\]").matcher(content);
        while (matcher.find()) {
            Long mentioned = Long.valueOf(matcher.group(1));
            mentions.put(new JSONObject().put("id", mentioned).put("name", sdUtil.getUserName(mentioned)));
        }
        return mentions;
    }

    public boolean isChatForTechniciansByEntity(String chatEntity) {
        return isChatForTechnicians(getChatEntityNumber(chatEntity));
    }

    /**
     * "online" or "offline" as getChatUserObject tells it for the member.
     */
    public String getChatMemberOnlineStatus(boolean isTechChat, Long userId) throws Exception {
        return getChatUserObject(userId, null, isTechChat).getString("status");
    }

    /**
     * The chat's active members in the order they joined, each as {"member": {"id", "name"}}.
     */
    public JSONArray getChatmembers(Long chatId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatUsers"));
        sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL)));
        sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        JSONArray members = new JSONArray();
        Iterator iter = dob.getRows("ChatUsers");
        while (iter.hasNext()) {
            Long memberId = (Long) ((Row) iter.next()).get("USERID");
            members.put(new JSONObject().put("member", new JSONObject().put("id", memberId).put("name", sdUtil.getUserName(memberId))));
        }
        return members;
    }

    /**
     * The ids of the chats the user is an active member of.
     */
    public ArrayList<Long> getChatIdsForTheUser(Long userId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatUsers"));
        sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "USERID"), userId, QueryConstants.EQUAL);
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", QueryConstants.EQUAL)));
        DataObject dob = DataAccessUtil.getInstance().get(sql);
        ArrayList<Long> chatIds = new ArrayList<Long>();
        Iterator iter = dob.getRows("ChatUsers");
        while (iter.hasNext()) {
            chatIds.add((Long) ((Row) iter.next()).get("CHATID"));
        }
        return chatIds;
    }

    /**
     * The technicians' chat that the two users are both active members of, or null.
     */
    public Long getTechChatForUsers(Long userId, Long otherUserId) throws Exception {
        ArrayList<Long> userChats = getChatIdsForTheUser(userId);
        userChats.retainAll(getChatIdsForTheUser(otherUserId));
        if (userChats.isEmpty()) {
            return null;
        }
        Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), userChats.toArray(), QueryConstants.IN);
        crit = crit.and(new Criteria(Column.getColumn("Chat", "CHAT_ENTITY"), getChatEntityNumber("technician_chat"), QueryConstants.EQUAL));
        return (Long) DBUtilities.getInstance().getResultObject("Chat", crit, "ID");
    }

    /**
     * The unfinished chat of the entity (a support group, a request's collaborators), or null.
     */
    public Long getEntityChatId(String entity, Long entityId) throws Exception {
        JSONObject chatObj = getEntityChatJSON(entityId, entity);
        return chatObj.has("id") ? chatObj.getLong("id") : null;
    }

    /**
     * The unfinished chat between the request's technicians and its requester, or null.
     */
    public Long getChatIdForTheRequest(Long userId, Long workorderId) throws Exception {
        return getEntityChatId("tech_req_chat", workorderId);
    }

    public String getChatWelcomeMessage(Long userId, Long chatId, String serviceName) throws Exception {
        return getChatWelcomeMessage();
    }

    public Long createNewChatRequest(Long chatId, Long userId, String from) throws Exception {
        return createNewChatRequest(chatId, userId);
    }

    public JSONObject getTranscriptObj(Long userId, Long chatId) throws Exception {
        return getTranscriptObj("transcript", userId, chatId, null);
    }

    public JSONObject getRequestTemplates(Long chatId, Long userId) throws Exception {
        return getRequestTemplates(chatId, userId, null);
    }

    /**
     * What the technician may do from the chat in its portal: create a request, and ask the AI.
     */
    public JSONObject checkRolesAvailabilityInPortal(Long chatId) throws Exception {
        JSONObject rolesObj = new JSONObject();
        rolesObj.put("is_create_request_role_exists", checkRoleExistsForUserInPortal(chatId, sdUtil.getUserId(), "CreateRequests"));
        rolesObj.put("is_chatgpt_active_in_portal", false);
        return rolesObj;
    }

    /**
     * The support groups that a technician may start a group chat with: his own groups.
     */
    public Criteria getChatGroupCriteriaForUser(Long userId) throws Exception {
        JSONArray groups = getUserSupportGroups(userId);
        ArrayList groupIds = new ArrayList();
        for (int i = 0; i < groups.length(); i++) {
            groupIds.add(groups.getJSONObject(i).getLong("id"));
        }
        groupIds.add(-1L);
        return new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupIds.toArray(), QueryConstants.IN);
    }

    /**
     * The signed-in technicians of the group that may take a chat, as the group transfer offers them.
     */
    public ArrayList getFiltergroupList(Long groupId) throws Exception {
        return filterExcludeOrIncludeGroupTechs(notifUtil.getLogginedInGroupTechs(groupId), groupId);
    }

    public boolean IsClosedChatNotificationEnabled() throws Exception {
        Object value = DBUtilities.getInstance().getResultObject("Chat_Settings",
                new Criteria(Column.getColumn("Chat_Settings", "PARAMETER"), "CLOSED_CHAT_NOTIFICATION", QueryConstants.EQUAL), "VALUE");
        return "true".equals(String.valueOf(value));
    }

    /**
     * Tells the chat's requester (or the user named) of the chat's notification of that type (a closed chat), with the
     * chat's transcript.
     */
    public void sendChatNotification(Long toUserId, Long chatId, String type) throws Exception {
        String requesterId = toUserId != null ? toUserId.toString() : getChatRequesterID(chatId);
        if (requesterId == null) {
            return;
        }
        JSONObject transcript = getTranscriptObj("transcript", new Long(requesterId), chatId, null);
        Message mesg = new Message(transcript.optString("transcript"), 5000L, sdUtil.getSystemUser().toString(), "chat", type, chatId.toString());
        NotificationServlet.sendUserMessage(requesterId, mesg);
    }

    /**
     * Tells the technicians of a new chat that a requester opened (as the chat API's start does).
     */
    public void intimateNewChatFromRequester(Long userId, Long chatId, JSONObject chatJson) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
        sql.addSelectColumn(Column.getColumn("Chat", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Chat", "ID"), chatId, QueryConstants.EQUAL));
        intimateNewChat(userId, chatId, DataAccessUtil.getInstance().get(sql), null, null);
    }

    public void intimateAcceptChat(Long fromUserId, Long chatId) throws Exception {
        intimateAcceptChat(fromUserId, chatId, null);
    }

    /**
     * A transfer to one technician, or to a support group's idle technicians (toId is then the group): they are
     * offered the chat, and the offer is kept until one accepts or all reject.
     */
    public void intimateTransferChat(Long fromUserId, Long chatId, Long toId, boolean isGroupTransfer) throws Exception {
        if (!isGroupTransfer) {
            intimateTransferChat(fromUserId, chatId, toId);
            return;
        }
        ArrayList techList = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatUsers"));
        sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
        Criteria crit = new Criteria(Column.getColumn("ChatUsers", "CHATID"), chatId, QueryConstants.EQUAL);
        sql.setCriteria(crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "transfer_idle", QueryConstants.EQUAL)));
        Iterator iter = DataAccessUtil.getInstance().get(sql).getRows("ChatUsers");
        while (iter.hasNext()) {
            techList.add(((Row) iter.next()).get("USERID").toString());
        }
        JSONObject obj = new JSONObject();
        obj.put("from_user", sdUtil.getUserName(fromUserId));
        obj.put("groupName", QueueUtil.getInstance().getQueueName(toId));
        obj.put("portalid", MDHSettings.getInstance().getHelpdeskId(chatId));
        Message transferChat = new Message(obj.toString(), getChatWaitTime(), fromUserId.toString(), "chat", "new_transfer_chat", chatId.toString());
        transferChat.setTechList(techList);
        NotificationServlet.sendUserMessage(techList, transferChat);
        notifUtil.addChatMemoryMessage(transferChat);
    }

    public void intimateAcceptTransferNew(String oldTechId, Long chatId, Long newTechId) throws Exception {
        intimateAcceptTransfer(oldTechId, chatId, newTechId, null);
    }

    /**
     * When the last technician offered a transfer rejects it, the chat stays with the technician who offered it.
     */
    public void handleRejectTransferFlow(Long chatId, Long techID, Long userId, String techId, String transferGroupName) throws Exception {
        addMemberToChat(chatId, techID, "active");
        intimateRejectTransfer(techId, chatId, userId, null);
    }

    /**
     * Tells the chat's members of a change in it (members added in bulk, …).
     */
    public void intimateChannelStatus(String type, Long userId, Long chatId, JSONObject msgObj) throws Exception {
        Message mesg = new Message(msgObj.toString(), 5000L, userId.toString(), "chat", type, chatId.toString());
        NotificationServlet.sendUserMessage(getChatUsers(chatId), mesg);
    }
    // The chat settings stored a row each in Chat_Settings, with the value and description a missing one is added with.
    private static final String[][] CHAT_SETTING_ROWS = {
        {"IS_CHAT_ENABLED", "false", "Whether chat is enabled or not"},
        {"IS_REQUESTER_CHAT_ENABLED", "false", "Whether requester chat is enabled or not"},
        {"IS_TECH_CHAT_ENABLED", "false", "Whether technician chat is enabled or not"},
        {"IS_COLLABORATORS_CHAT_ENABLED", "false", "Whether collaborators chat is enabled or not"},
        {"IS_EXT_CHAT_ENABLED", "false", "Whether to load SDP chat as an external widget or not"},
        {"WELCOME_CHAT_MESSAGE", "", "The message a requester's new chat is welcomed with"},
        {"MISSED_CHAT_MESSAGE", "", "The message a requester is told when his chat is missed"},
        {"TRANSFER_CHAT_MESSAGE", "", "The message a requester is told when his chat is transferred"},
        {"CHAT_WAIT_TIME", "60", "Seconds a new chat waits to be picked"},
        {"AUTO_REQUEST_CREATION", "false", "Allowed auto request creation or not"},
        {"AUTO_TECH_ASSIGN", "false", "Allowed auto tech assign or not"},
        {"ALLOW_NEW_REQ_CHAT", "true", "Whether new request chat is enabled or not"},
        {"ALLOW_CLOSED_REQ_CHAT", "false", "Whether closed request chat is enabled or not"},
        {"ALLOW_CHAT_DURING_OP_HOURS", "false", "To enable or disable the new chat request after schedule hours"},
        {"MANDATE_SUPPORT_GROUP", "false", "Mandate support group while intiating a new chat"},
        {"CHAT_INC_EXC_CRIT", "EXCLUDE", "Whether to include or exclude chat"},
        {"IS_DEFAULT_SITE_ADDED", "false", "Whether default site is selected or not"},
        {"MISSED_CHAT_NOTIFICATION", "false", "Whether missed chat notification has to be sent or not"},
        {"CLOSED_CHAT_NOTIFICATION", "false", "Whether closed chat notification has to be sent or not"},
        {"AUTOCLOSE_IDLE_CHATS", "false", "Whether to close the idle chats or not"},
        {"AUTOCLOSE_IDLE_CHATS_TIME", "1", "Time After which idle chat should be closed"},
        {"MISSED_CHAT_REQUEST", "false", "Whether to create a request for the missed chats."},
        {"MISSED_CHAT_REQUEST_TEMPLATE", "{\"type\":\"incident\",\"id\":\"\"}", "The template to be used when creating requests for missed chats."},
        {"CLOSED_CHAT_REQUEST_TEMPLATE", "{\"type\":\"incident\",\"id\":\"\"}", "The template to be used when creating requests for closed chats."}
    };

    /**
     * The count of the chat settings: those stored a row each, and the external chat's snippet, computed.
     */
    public int getChatSettingTotalCount() {
        return CHAT_SETTING_ROWS.length + 1;
    }

    /**
     * Adds the rows of the chat settings that the stored ones (the settings' rows as read) lack, with their defaults.
     */
    public void addChatSettingsMissingFields(JSONObject[] data) throws Exception {
        ArrayList stored = new ArrayList();
        for (JSONObject setting : data) {
            stored.add(setting.getString("parameter"));
        }
        DataObject dataObj = DataAccessUtil.getInstance().constructDataObject();
        for (String[] setting : CHAT_SETTING_ROWS) {
            if (!stored.contains(setting[0])) {
                Row row = new Row("Chat_Settings");
                row.set("PARAMETER", setting[0]);
                row.set("VALUE", setting[1]);
                row.set("DESCRIPTION", setting[2]);
                dataObj.addRow(row);
            }
        }
        if (!dataObj.isEmpty()) {
            DataAccessUtil.getInstance().add(dataObj);
        }
    }

    private JSONArray getChatSettingsList(String key) throws Exception {
        JSONObject chatObj = getChatSettingsObj().getJSONObject("chat_settings");
        return chatObj.has(key) ? chatObj.getJSONArray(key) : new JSONArray();
    }

    public JSONArray getChatSettingsGroups() throws Exception {
        return getChatSettingsList("exclude_include_groups");
    }

    public JSONArray getChatSettingsUserGroups() throws Exception {
        return getChatSettingsList("exclude_include_user_groups");
    }

    public JSONArray getChatSettingsTechs() throws Exception {
        return getChatSettingsList("exclude_include_technicians");
    }

    /**
     * The listed sites; the default site (-1) among them only when it is added.
     */
    public JSONArray getChatSettingsSites(String isDefaultSiteAdded) throws Exception {
        JSONArray sites = new JSONArray();
        JSONArray listed = getChatSettingsList("exclude_include_sites");
        for (int i = 0; i < listed.length(); i++) {
            if (listed.getJSONObject(i).getLong("id") != -1 || "true".equals(isDefaultSiteAdded)) {
                sites.put(listed.getJSONObject(i));
            }
        }
        return sites;
    }

    /**
     * The accounts listed (MSP), each by its id.
     */
    public JSONArray getChatSettingsAccounts() throws Exception {
        JSONArray accounts = new JSONArray();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Exclude_Accounts"));
        sql.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts", "*"));
        Iterator iter = DataAccessUtil.getInstance().get(sql).getRows("Chat_Exclude_Accounts");
        while (iter.hasNext()) {
            accounts.put(new JSONObject().put("id", ((Row) iter.next()).get("ACCOUNTID")));
        }
        return accounts;
    }
}
