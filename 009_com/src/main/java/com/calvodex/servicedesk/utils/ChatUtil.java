/*
 * Runs the help-desk chat feature for requesters and technicians: it loads and saves chat settings
 * and exclusion lists; starts, picks up, transfers, closes and drops chats; stores messages, notes
 * and attachments; and builds the JSON the API layer returns. One shared instance keeps the
 * settings in fields and holds an LRU map of active chats (status, participant IDs, tech-chat
 * flag), which most operations read before they touch the database. Each state change is written
 * to the Chat, ChatUsers and Chat_Info tables and then pushed to the users involved through
 * NotificationServlet. Pending pickups and transfers are held as in-memory Message objects whose
 * expiry triggers automatic drops. When a chat ends, its messages are copied into a JSON
 * transcript and may be attached to a linked request, and the live message rows are deleted.
 */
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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.util.List;
import javax.servlet.http.HttpSession;
import com.adventnet.ds.query.Range;
import com.adventnet.servicedesk.ServiceDeskException;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.Arrays;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import java.util.Locale;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import java.util.Set;
import java.util.TreeMap;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.DateTime;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import java.util.Properties;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import java.util.Enumeration;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.notification.util.TechnicianSpaceUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Singleton obtained through getInstance, so every field below is shared by all callers and
 * threads. Only getInstance and startNewChat are synchronized; other methods rely on the
 * synchronized wrapper around activeChats and on the helpers they call.
 */
public class ChatUtil {

    /**
     * Pushes chat notifications and tracks them: login checks, lists of logged-in technicians, and
     * the in-memory pending messages (new_chat_request, new_transfer_chat) that
     * checkIsUserPermitted, checkTransferChatAccept and removeExpiredChatMemoryMessages read.
     */
    private NotificationUtil notifUtil =null;

    /**
     * Database helper used for the settings tables: plain reads, criteria deletes, inserts and
     * updates of whole DataObjects.
     */
    private ResourcesUtil resutil = null;

    /**
     * Supplies user names, user types, sites, technicians, the current user and time formatting
     * for almost every JSON builder in this class.
     */
    private ServiceDeskUtil sdUtil = null;

    /**
     * Answers whether a technician is online. It is combined with notifUtil's login check before a
     * technician is offered a chat or shown as online in a tech chat.
     */
    private TechnicianAvailabilityUtil techUtil = null;

    private static ChatUtil instance=null;

    private static Logger logger = Logger.getLogger(ChatUtil.class.getName());

    /**
     * Maps each Chat_Settings PARAMETER value to the JSON key used in the settings object. It is
     * filled once in the constructor and read by getChatSettingsObj; getChatInputObj holds the
     * reverse mapping in code, so both places must change together.
     */
    private JSONObject displayObj = new JSONObject();

    /**
     * Chat ID to a HashMap with three keys: status (a stored ChatStates name such as New, Running,
     * Completed or Dropped), users (an ArrayList of user IDs as strings, requester first) and
     * is_tech_chat. Entries are made by addChatMap, addTechChatMap or addChatMapInfo. The LRU
     * limit of 1000 evicts the least recently used chat, which isChatExists and isActiveChatUser
     * reload from the database.
     */
    private Map<Long, HashMap> activeChats;

    /**
     * Current on/off state of chat. The initial true is overwritten the first time
     * getIsSDPChatEnabled loads the stored settings, and addChatSettings updates it on every save.
     */
    private boolean isSDPChatEnabled = true;

    /**
     * Null until getIsSDPChatEnabled has run setChatSettingsValues once, then the string "true".
     * It only marks that loading is done and is never reset.
     */
    private String is_sdp_chat_set = null;

    /**
     * Milliseconds that an unpicked chat or a pending transfer waits before it expires. The stored
     * setting is in seconds and is multiplied by 1000 when copied here, so 120 becomes 120000. The
     * value is used as the Message expiry and for the unpicked time window.
     */
    private Long chatWaitTime = null;

    /**
     * Text pushed to the requester right after a chat starts, and returned as welcome_message by
     * startNewChat.
     */
    private String chatWelcomeMessage = null;

    /**
     * Text pushed to the requester when an unpicked chat is dropped.
     */
    private String dropChatMessage = null;

    /**
     * Text pushed to the requester when a technician starts a transfer.
     */
    private String transferChatMessage = null;

    /**
     * Technician IDs (as Long) excluded from chat. The list is loaded by isChatEnabledForTheUser
     * or setChatSettingsValues and replaced by addChatSettings. getTechListAfterExcluding,
     * getLoggedInTechinicans and the transfer check read the field directly, so it must be loaded
     * before they run.
     */
    private ArrayList chatDisabledTechList = null;

    /**
     * When true, a technician closing a chat that has no linked request gets one created
     * automatically (see the close branch of performChatOperation).
     */
    private boolean isAutoReqCreate = false;

    private boolean isNewReqChatEnabled = false;

    private boolean isExtChatEnabled = false;

    /**
     * Fetches the helper singletons and fills the parameter-to-key map. Any exception is
     * swallowed, which leaves the helpers after the failing call null.
     */
    private ChatUtil()
    {
        try
        {
        	// The LRU map is wrapped so that concurrent get and put calls are synchronized.
        	// getMemoryChats copies the key set into an array, so callers walk a snapshot rather
        	// than the live map.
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
     * Lazily creates the single instance. The method is synchronized so that two first callers
     * cannot each build their own copy.
     */
    public static synchronized ChatUtil getInstance()
    {
            if (instance==null) {
                instance= new ChatUtil();
            }
            return instance;
    }

    /**
     * Returns {"chat_settings": {...}}: the parameter values as strings, three exclusion arrays of
     * {id, name}, and the embed snippet. The built object is cached under CHATSETTINGS_OBJECT, and
     * a cache hit skips every query. Exceptions are printed, and whatever was built is returned;
     * if the failure came before chat_settings was added, that is an empty object.
     */
    public JSONObject getChatSettingsObj() throws Exception
    {
        // A cache hit returns the same JSONObject instance each time, so the snippet refresh
        // further down writes into the cached object itself.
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
                    // displayObj.getString throws for any PARAMETER that has no mapping. That
                    // aborts the whole build, so nothing is cached and chat_settings is missing
                    // from the result.
                    chatObj.put(displayObj.getString(parameter), value);
                }

                JSONArray groupArray = new JSONArray();
                SelectQueryImpl sql_group = new SelectQueryImpl(Table.getTable("Chat_Exclude_Groups"));
                sql_group.addSelectColumn(Column.getColumn("Chat_Exclude_Groups","QUEUEID"));

                DataObject groupObject = resutil.get(sql_group);
                // The table is absent from the DataObject when it has no rows. An empty exclusion
                // list therefore skips the lookup map and still yields an empty array below.
                if(groupObject.containsTable("Chat_Exclude_Groups"))
                {
                    // Queue ID to name lookup. If an ID is missing from the map, put receives a
                    // null name, which org.json treats as removing the key, so that entry carries
                    // only its id.
                    HashMap hash = QueueUtil.getInstance().getAllQueuesWithSite();
                    Iterator group_iter = groupObject.getRows("Chat_Exclude_Groups");

                    while(group_iter.hasNext())
                    {
                        Row row = (Row)group_iter.next();
                        Long queueId = (Long)row.get("QUEUEID");

                        JSONObject groupObj = new JSONObject();
                        groupObj.put("id", queueId);
                        groupObj.put("name", hash.get(queueId));

                        groupArray.put(groupObj);
                    }
                }

                // The three exclusion arrays are always present in the built object, possibly
                // empty, so getExcludeSitesList and its siblings find them on a fresh build.
                chatObj.put("exclude_groups", groupArray);

                JSONArray sitesArray = new JSONArray();
                SelectQueryImpl sql_sites = new SelectQueryImpl(Table.getTable("Chat_Exclude_Sites"));
                sql_sites.addSelectColumn(Column.getColumn("Chat_Exclude_Sites","SITEID"));

                DataObject siteObject = resutil.get(sql_sites);
                if(siteObject.containsTable("Chat_Exclude_Sites"))
                {
                    // Site ID to name map, read the same way as the queue map: an unknown site
                    // gives an entry with only an id.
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
                    // Technician ID to name table. Excluded technicians who no longer exist appear
                    // with only their id.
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

                // The four source tables are registered with the cache entry along with the
                // object. The snippet is added before caching and refreshed again below.
                CacheUtil.addToCache("CHATSETTINGS_OBJECT", chatSettingsObj, list);
            }

            // This runs on every call, cached or not, so the embed snippet always uses the scheme
            // and web URL current at this call rather than those at cache time.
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

    /**
     * Saves settings from the first element of inputData, which uses the same JSON keys that
     * getChatSettingsObj returns. It updates the in-memory flags and messages, replaces each
     * exclusion list present in the input, writes a system log entry and returns the settings read
     * back. Errors are printed, not thrown, so a failure midway leaves the earlier steps applied.
     */
    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception
    {
        logger.log(Level.INFO, "updating chat settings............");

        JSONObject chatSettingsObj = inputData.getJSONObject(0);

        try
        {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat_Settings"));
            sql.addSelectColumn(Column.getColumn("Chat_Settings","*"));
            DataObject dataObject = resutil.get(sql);

            // Converts the client keys back to parameter names and caps the wait time at 300
            // seconds. A non-numeric wait_time throws here and skips the whole save.
            JSONObject chatInputObj = getChatInputObj(chatSettingsObj);

            // Parameters are written only when the table already has rows. With an empty table
            // nothing is persisted, but the in-memory values below are still set.
            if(dataObject.containsTable("Chat_Settings"))
            {
                dataObject.getRows("Chat_Settings");

                Iterator<String> keys = chatInputObj.keys();
                while( keys.hasNext() )
                {
                    String key = keys.next();
                    String val = chatInputObj.getString(key);

                    // Finds this parameter's existing row inside the DataObject already loaded, so
                    // no query runs per key.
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

                // A single update call persists both the changed rows and the newly added ones.
                resutil.update(dataObject);
            }

            // IS_CHAT_ENABLED must be present, because get throws otherwise and every later step
            // is skipped. Any value other than "true" in any letter case turns chat off.
            String is_chat_enabled = (String)chatInputObj.get("IS_CHAT_ENABLED");
            if("true".equalsIgnoreCase(is_chat_enabled)) {
                setIsSDPChatEnabled(true);
            }
            else {
                setIsSDPChatEnabled(false);
            }

            // The three optional flags change only when they are sent. Omitting one keeps its
            // current in-memory value, even though the row was not rewritten either.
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
            // For example, 120 seconds is stored as 120000 ms. Because getChatInputObj has already
            // capped the input at 300, the largest value reaching this line is 300000.
            setChatWaitTime(chat_wait_time*1000L);
            // These three reads require the messages to be present in the input. A missing one
            // throws, and the exclusion updates and system log entry are then skipped.
            setChatWelcomeMessage((String)chatInputObj.get("WELCOME_CHAT_MESSAGE"));
            setDropChatMessage((String)chatInputObj.get("MISSED_CHAT_MESSAGE"));
            setTransferChatMessage((String)chatInputObj.get("TRANSFER_CHAT_MESSAGE"));

            // An exclusion array in the input replaces the whole table: all rows are deleted
            // first, then only IDs that still name an existing group are inserted. An empty array
            // therefore clears the list, and an omitted key leaves it untouched.
            if(chatSettingsObj.has("exclude_groups"))
            {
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
                        // IDs are read with getString and parsed with new Long. A non-numeric id
                        // throws NumberFormatException after the delete above has already run, and
                        // that ends the save.
                        String id = obj.getString("id");

                        if(groupTable.containsKey(new Long(id))) {
                            newGroupArray.put(new Long(id));
                        }
                    }

                    // The count is taken again because unknown IDs were dropped. For example,
                    // three ids with one unknown insert two rows, and if all are unknown nothing
                    // is inserted.
                    size = newGroupArray.length();
                    if(size>0) {
                        addTableRows("Chat_Exclude_Groups","QUEUEID", newGroupArray, size);
                    }
                }
            }

            if(chatSettingsObj.has("exclude_technicians"))
            {
                deleteTableRows("Chat_Exclude_Techs","TECHNICIANID");

                JSONArray techArray = chatSettingsObj.getJSONArray("exclude_technicians");
                int size = techArray.length();

                // This list becomes the new in-memory disabled list even when the input array is
                // empty, so technicians are re-enabled at once without reloading the settings.
                ArrayList exclude_tech_list = new ArrayList();

                if(size>0)
                {
                    Hashtable allTechTable = sdUtil.getAllTechnician();

                    JSONArray newTechArray = new JSONArray();
                    for(int i=0;i<size;i++)
                    {
                        JSONObject obj = techArray.getJSONObject(i);
                        String id = obj.getString("id");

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

                setChatDisabledTechList(exclude_tech_list);
            }

            // Sites are checked against all sites, including inactive ones as requested by the
            // false argument, before insertion.
            if(chatSettingsObj.has("exclude_sites"))
            {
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

            sdUtil.populateSystemLog("Chat", "Chat Settings", "Chat Settings Updated", "", 2, 2, userId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        // Reads the settings again through getChatSettingsObj. The result is whatever the settings
        // cache holds at this point.
        return getChatSettingsObj();
    }

    /**
     * Clears one exclusion table with a single criteria delete. Errors are printed and swallowed,
     * so the inserts that follow still run against whatever rows remain.
     */
    private void deleteTableRows(String tableName, String columnName) throws Exception
    {
        try
        {
            // Deletes every row whose column is not null
            Criteria del_crit = new Criteria(Column.getColumn(tableName, columnName), null, 1);
            resutil.delete(del_crit);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one row per ID with a single add call; size must not exceed the array's length. A
     * row that fails to build is skipped silently while the others are still added. A failure of
     * the final add propagates to addChatSettings.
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
     * Builds the reverse of displayObj for the keys present in the input. Absent keys are left
     * out, which is why addChatSettings checks has before reading the optional flags.
     */
    private JSONObject getChatInputObj(JSONObject chatSettingsObj) throws Exception
    {
        JSONObject obj = new JSONObject();

        if(chatSettingsObj.has("is_enabled")) {
            obj.put("IS_CHAT_ENABLED", chatSettingsObj.get("is_enabled"));
        }
        if(chatSettingsObj.has("wait_time"))
        {
            // Caps the wait time: for example, "450" is replaced by 300, while "120" is kept in
            // its original form. That is why the caller converts the value through toString before
            // parsing.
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
     * Returns {"chat_summary": {ongoing, unpicked, missed}} with each count as a string. Tech
     * chats are excluded, and unpicked counts only chats still inside the wait window.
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
     * Counts Chat rows with the given status that are not tech chats. It uses a COUNT column
     * renamed to STATUS and reads cell (0,0) of the table model. The result is "0" when the model
     * is null or the query fails.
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
                // For example, with a wait of 90000 ms at a current time of 1000000, the cutoff
                // START value is 910000.
                chatCrit = chatCrit.and(new Criteria(new Column("Chat","START"), Long.valueOf(time), 5));
            }

            sqlImpl.setCriteria(chatCrit);
            sqlImpl.addSelectColumn(c);

            CVTableModelImpl model = (CVTableModelImpl) SelectQueryUtil.getInstance().
                                       getTableModel(sqlImpl);

           if(model != null)
           {
               Object obj = model.getValueAt(0, 0);
               size = ((Integer)obj).intValue();
           }
        }
        catch (Exception e){ e.printStackTrace();}

        return Integer.toString(size);
    }

    /**
     * Maps a type name to its ChatStates ID through getChatStatusType, so an unrecognized type
     * falls back to Running's ID. The whole ChatStates table is cached under CHATSTATES_LIST on
     * first use. The result is null when no state row matches.
     */
    private Long getChatStatusID(String chatType) throws Exception
    {
        // getChatStatusName(Long) reads and fills the same cache key, so the two lookups always
        // share one copy of the table.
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

    /**
     * Reverse lookup from a status ID to the stored STATUS text, such as Running or Dropped. This
     * stored text is what activeChats holds and what the Completed and Dropped checks in this
     * class compare against. Null is returned when the ID is unknown.
     */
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
     * Turns a stored status name into the name the API returns (ongoing, unpicked, missed,
     * completed). Anything unrecognized, including null, yields "Running", not "ongoing".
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

    /**
     * Turns an API name into the stored name, the inverse of the method above for its four values.
     * Other input, including a stored name such as "Running", returns "Running", which lets
     * updateChatStatus accept "Running" directly.
     */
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
     * Bounds the given Chat column by the from/to pair that the report utility returns for a
     * period key such as today or this_week. Returns null when no pair is available, and callers
     * treat null as no time filter.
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


	/**
	 * Lists chats for the user's panel. Requesters get their own non-tech chats (finished ones
	 * when is_my_chat, otherwise ongoing ones plus pending unpicked ones) and return early.
	 * Technicians with chat enabled get the non-tech chats whose current active participant is
	 * them. Any caller that is not a requester then also gets the tech-to-tech chats held in the
	 * session. Errors are printed and the list built so far is returned.
	 */
	public JSONArray getUserActiveChats(Long userId, boolean is_my_chat, SDPAPIForm apiForm) throws Exception	
	{
		JSONArray chatAray 	= new JSONArray();
		String sdp_user_type 				= sdUtil.getUserType();

		try	
		{

			// is_my_chat selects finished chats (missed or completed); otherwise only ongoing
			// chats are read.
			if("Requester".equals(sdp_user_type))
			{
				Table    			chatTable = new Table("Chat");
				SelectQuery 	selectQuery = new SelectQueryImpl(chatTable);
				Join        	chatWOJoin	= new Join("Chat", "ChatRequestMap", new String[]{"ID"}, new String[]{"CHATID"}, 1);
				selectQuery.addJoin(chatWOJoin);

				Criteria crit =  null;
				if(is_my_chat)
				{
					// The same status ID could appear in both branches of the OR only if missed
					// and completed shared an ID; each lookup goes through the cached ChatStates
					// table.
					crit       	  = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("missed"), 0);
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
							// Times are rendered for the viewing user, not for the chat sender.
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
				// Unpicked chats are not read from the table here but from the pending messages
				// kept in memory for this requester. Each message's JSON may carry the linked
				// workorder.
				if(!is_my_chat)
				{

					List<Message>  chatMessageList  = notifUtil.getRequesterChatMemoryMessages(userId.toString());
					for(Message chat_mesg : chatMessageList)
					{
						JSONObject  chat_Obj 		= new JSONObject();
						String id 					= chat_mesg.getId();	
						String chatMesg 			= chat_mesg.getMessage();	
						JSONObject chatMesgObj 		= new JSONObject(chatMesg);
						if(chatMesgObj.has("workorder"))
						{
							chat_Obj.put("request_id",chatMesgObj.get("workorder"));
						}
						// The message ID is the chat ID as a string, set by intimateNewChat, so it
						// is parsed back to a Long.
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
				// Only participant rows with status active are joined, so the last row per chat
				// after the time sort is its current active participant.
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


						// The IDs are compared as strings because both are Long objects, and ==
						// would compare references.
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
								// Passes the tech-chat flag so that online status uses the
								// technician check only for tech chats.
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
			// Chat IDs placed here by addTechChatsIntoSession and startTechChat, and removed by
			// the remove_chat action. They live only as long as this HTTP session.
			ArrayList techToTechList = (ArrayList) session.getAttribute("USER_TECH_CHATS");

			if(techToTechList != null)
			{
				int size = techToTechList.size();
				for(int i=0; i<size; i++)
				{	

					JSONObject  chat_Obj 			= new JSONObject();
					Long chatId 	= (Long)techToTechList.get(i);
					String  OtherTechId 			= null;

					// Reads participants from activeChats, so the chat must be cached. The other
					// participant is the first ID that differs from the current user; if none
					// differs, the chat is skipped.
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
	 * Lists non-tech chats of one type for the admin view. Results can be filtered by period,
	 * group, site, requester and technician, and are paged and sorted. The filter value picks the
	 * type, defaulting to ongoing. Unpicked chats also carry server time and expiry, and ongoing
	 * and completed chats carry their current technician. Errors are printed and the partial list
	 * is returned.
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


			// For example, "missed_this_week": substring(7) strips "missed_" and leaves
			// "this_week" for the period lookup, and the type becomes "missed".
			if("missed_today".equals(chatType) || "missed_this_week".equals(chatType) || "missed_this_month".equals(chatType) || "missed_this_year".equals(chatType) || "missed_last_year".equals(chatType))
			{
				String new_chat_type	= chatType.substring(7,chatType.length()) ;			
				chatTimeCrit        = getChatTimeCriteria(new_chat_type,"START");
				chatType 			= "missed";
			}
			if("completed_today".equals(chatType) || "completed_this_week".equals(chatType) || "completed_this_month".equals(chatType) || "completed_this_year".equals(chatType) || "completed_last_year".equals(chatType))
			{	
				// For example, "completed_today": substring(10) strips "completed_" and leaves
				// "today".
				String new_chat_type	= chatType.substring(10,chatType.length());
				chatTimeCrit        = getChatTimeCriteria(new_chat_type,"START");
				chatType 			= "completed";
			}
			Long statusId 		= getChatStatusID(chatType);
			// An unknown type returns an empty array before any query runs.
			if(statusId == null)
			{
				return chatAray;
			}
			// Defaults: sort "D", which keeps the flag true; first row 0; 25 rows per page.
			String sortBy			= "D";
			boolean sort_type		= true; 
			int start 				= 0;
			int rowCount 			= 25;


			JSONObject search_field_obj	= new JSONObject();
			if(listInfoJson.has("start_index"))
			{			
				start =  Integer.parseInt(listInfoJson.getString("start_index"));
			}				

			// row_count takes precedence over end_index. A value above 100 is reset to 25 rather
			// than capped, so 150 gives 25.
			if(listInfoJson != null && listInfoJson.has("row_count"))
			{	
				rowCount 					= Integer.parseInt(listInfoJson.getString("row_count"));
				if(rowCount > 100)
					rowCount = 25;
			}
			else if(listInfoJson != null && listInfoJson.has("end_index")){
				int end					    = Integer.parseInt(listInfoJson.getString("end_index"));
				// For example, start_index 10 and end_index 19 give 10 rows. This path has no
				// upper limit.
				rowCount=end-start+1;
			}
			if(listInfoJson.has("sort_order"))
			{	
				sortBy	= listInfoJson.getString("sort_order");
				// Only "A" changes the sort flag; any other value keeps the default.
				if("A".equals(sortBy))
					sort_type=false;
			}
			if(listInfoJson.has("search_fields"))
			{
				Object search_field_str = listInfoJson.get("search_fields");
				// An empty string for search_fields means no filters. Any other value must be a
				// JSON object, or getJSONObject throws and the call returns an empty list.
				if(!"".equals(search_field_str))
					search_field_obj		= listInfoJson.getJSONObject("search_fields");
			}



			Table     		chatTable = new Table("Chat");
			SelectQuery 	selectQuery = new SelectQueryImpl(chatTable);


			Long 			chatUserId	= null;
			Long 			chat_wait_time = getChatWaitTime();
			Criteria 		chatCrit 	= new Criteria(new Column("Chat", "STATUS"), statusId, 0);
			if("unpicked".equals(chatType)) {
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
			// Filtering by technician needs ChatUsers, so a separate paged query first collects
			// the IDs of matching chats in which that user took part as someone other than the
			// sender. The main query is then restricted to those IDs and is not paged again.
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
					// Leaves out the sender's own participant rows by comparing USERID with the
					// chat's SENDERID column.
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

					// Asks for one row more than rowCount; for example, start 0 with 25 rows
					// requests 26.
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
						// If that technician has no matching chat, the call ends with an empty
						// list.
						return new JSONArray();
					}


				}
			}

			selectQuery.addSelectColumn(new Column("Chat","*"));			

			// The period bound is added only now, so it applies to the main query but not to the
			// technician sub-query built above.
			if(chatTimeCrit != null)
			{	
				chatCrit = chatCrit.and(chatTimeCrit);
			}
			chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0));
			selectQuery.setCriteria(chatCrit);


			if("completed".equals(chatType)) {
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "FINISH"), sort_type));
			}
			else
			{
				selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat", "START"), sort_type));
			}
			// Paging is applied here only when the technician sub-query did not already page the
			// IDs.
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
					// A group or site ID of 0 is treated like null, and no group or site object is
					// added.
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
					// expiry_time is START plus the wait time; for example, 1000000 + 90000 =
					// 1090000. server_current_time is taken at this moment for comparison.
					if("unpicked".equals(chatType))
					{
						chat_Obj.put("server_current_time",new Long(System.currentTimeMillis()));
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
			// The current technician is attached only for ongoing and completed chats, using one
			// extra query for all listed IDs. The last active participant row by time is taken as
			// that technician.
			if(("ongoing".equals(chatType) || "completed".equals(chatType)) && chatList.size() > 0){

				SelectQuery chatUsersQuery = getChatUsersSelectQuery();
				Criteria crit 			= new Criteria(Column.getColumn("Chat", "ID"),chatList.toArray() , 8);
				crit 					= crit.and(new Criteria(Column.getColumn("ChatUsers", "STATUS"), "active", 2));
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

	/**
	 * Builds the detail view of one chat: header fields, participants and a page of messages.
	 * Messages come from live Chat_Info rows for open chats, or from the stored transcript for
	 * completed and dropped chats. For tech chats it also records the chat in the session and
	 * clears the viewer's unread marker. createNewChatRequest, getChatRequestInfo and
	 * getChatCreatedTime call it with null userId and apiForm.
	 */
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

			// Collects each participant's name once, so the message builders need no lookup per
			// message.
			JSONObject chatUsersObj = getChatUsersJSON(chatObj, requesterId);
			JSONObject allUsersObj = chatUsersObj.getJSONObject("allUsers");
			Long workorderId = null;
			if(chatObj.containsTable("ChatRequestMap")){
				Row mappingRow = chatObj.getRow("ChatRequestMap");
				workorderId = (Long)mappingRow.get("REQUESTID");
			}

			// Converts the status ID to the stored name; it is converted again to the API name
			// further down.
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

			// Maps the stored name to the API name; for example, Dropped becomes missed.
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
				// is_user_permitted tells whether this user may pick the chat up, that is, whether
				// they appear in the pending request's technician list.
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

			// For tech chats, requesterId was replaced above by the first participant other than
			// the viewer.
			obj.put("requester", getChatUserObject(requesterId, allUsersObj, is_tech_chat.booleanValue()));

			if(activeTechId != null)
			{
				obj.put("technician", getChatUserObject(activeTechId, allUsersObj, is_tech_chat.booleanValue()));
			}
			obj.put("is_user_converted", isUserConverted(is_tech_chat.booleanValue(), requesterId));
			// userId is null for internal callers, which skips the session and unread-count
			// updates.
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


	/**
	 * Reads one chat's messages from Chat_Info with their message, note and attachment rows
	 * joined. With time_crit, only matching messages are returned and no page range is applied;
	 * otherwise start and rowCount page the result. allUsersObj may be null, in which case names
	 * are looked up per author. Errors yield an empty or partial array.
	 */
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

			// Any sort value other than A or D adds no sort column.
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

	/**
	 * Parses the transcript JSON saved by moveChatDetails. Each from ID becomes {id, name}, and
	 * each time becomes the value, display and formatted trio. Errors are logged and the array
	 * parsed so far is returned; if there is no transcript row, that is an empty array.
	 */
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

			// For "D" the array is reversed, so messages 0, 1, 2 become 2, 1, 0. The loop below
			// then rewrites the entries of the reversed copy.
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
				// A sender missing from the participant map keeps only an id.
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

	/**
	 * Pages the notes of one chat. Requesters see only shared notes. Paging defaults to start 1
	 * and 25 rows, and row_count above 100 is reset to 25.
	 */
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
		// A local name cache, so each note author's name is looked up once per call.
		JSONObject chatUsersObj = new JSONObject();

		while (iter.hasNext()) {

			chatInfoRow = (Row) iter.next();
			Long chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			c = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, 0);
			chatNotesRow = chatObj.getRow("ChatNotes", c);
			// Chat_Info rows without a matching note row are skipped, so the result holds notes
			// only.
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

	/**
	 * Entry point for one chat's messages. With time_stamp it returns only the id and the messages
	 * matched by the time criterion, unpaged. Otherwise it reads the paging and sort options and
	 * delegates to getChatInformation.
	 */
	public JSONObject getChatObject(String chatId, JSONObject listInfoJson, Long userId, SDPAPIForm apiForm) throws Exception{

		int start = 1;
		int rowCount = 25;
		String sortType = "D";

		// With a time stamp only the messages after it are returned
		if(listInfoJson != null && listInfoJson.has("time_stamp"))
		{
			Long time_stamp = listInfoJson.getLong("time_stamp");

			Criteria time_crit = new Criteria(new Column("Chat_Info","TIME"), time_stamp, 4);

			// The null user map makes the message builder look up each author's name itself.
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

	/**
	 * Returns allUsers (user ID string to name, for every ChatUsers row) and activeTechnician.
	 * activeTechnician is the last non-requester row whose status is active or transfer_inactive,
	 * so with rows sorted by time the most recent such technician wins. When none qualifies, put
	 * with null drops the key, which is why callers check has.
	 */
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

	/**
	 * Base query joining each Chat row to its ChatUsers rows and selecting the Chat columns
	 * callers read. Callers add their own criteria, joins and sort.
	 */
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

	/**
	 * Loads one chat with all its participant rows and any request link. The caller adds the sort
	 * on participant time.
	 */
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

	/**
	 * Turns Chat_Info rows into {content, from, type, time} messages. Content comes from
	 * ChatMessages for text, ChatNotes for notes, and the attachment's file name for attachments,
	 * which also get a content_url. With a null chatUsersObj, names are fetched once per author
	 * into a local map.
	 */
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

                // For example, attachment 77 gives /api/v3/attachment/77?format=json.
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

	/**
	 * Builds the message query: Chat_Info joined to its text, note and attachment detail rows and
	 * to the attachment record. Callers set the criteria and sort.
	 */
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

	/**
	 * Returns {id, name, status}. The name comes from allUsersObj when it has the ID, otherwise
	 * from a lookup. In a tech chat a user is online only if logged in and marked online as a
	 * technician; in other chats being logged in is enough.
	 */
	private JSONObject getChatUserObject(Long id, JSONObject allUsersObj, boolean is_tech_chat) throws Exception {
		JSONObject userObj = new JSONObject();
		userObj.put("id", id);
		if (allUsersObj != null && allUsersObj.has(id.toString())) {
			userObj.put("name", allUsersObj.getString(id.toString()));
		} else {
			userObj.put("name", sdUtil.getUserName(id));
		}
		String status = "offline";
		if (is_tech_chat && techUtil.isTechnicianOnline(id, "Technician") && notifUtil.isUserLoggedIn(id.toString())) {
			status = "online";
		} else if (!is_tech_chat && notifUtil.isUserLoggedIn(id.toString())) {
			status = "online";
		}
		userObj.put("status", status);
		return userObj;
	}

	/**
	 * Loads one chat into activeChats from the database: its stored status name, the tech flag,
	 * and a users list holding the first active participant by time and, if different, the last.
	 * Nothing is cached when no rows match. Errors are printed.
	 */
	private void addChatMapInfo(Long chatId) {
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
			Join joinChatUser = new Join("Chat", "ChatUsers", new String[] { "ID" }, new String[] { "CHATID" },
					2);
			sql.addJoin(joinChatUser);

			sql.addSelectColumn(Column.getColumn("Chat", "ID"));
			sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
			sql.addSelectColumn(Column.getColumn("Chat", "IS_TECH_CHAT"));

			sql.addSelectColumn(Column.getColumn("ChatUsers", "ID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "CHATID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "USERID"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "STATUS"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "TIME"));

			sql.addSortColumn(new SortColumn(Column.getColumn("ChatUsers", "TIME"), true));

			Criteria chatCrit = new Criteria(new Column("Chat", "ID"), chatId, 0);
			// Only participant rows whose status matches "active" are read, so the cached users
			// reflect active participation only.
			chatCrit = chatCrit.and(new Criteria(new Column("ChatUsers", "STATUS"), "active", 2));
			sql.setCriteria(chatCrit);

			DataObject chatObj = DataAccess.get(sql);

			if (chatObj.containsTable("Chat")) {
				HashMap chatMap = new HashMap();
				Row chatRow = chatObj.getRow("Chat");
				Long stautsId = (Long) chatRow.get("STATUS");
				chatMap.put("status", getChatStatusName(stautsId));
				chatMap.put("is_tech_chat", (Boolean) chatRow.get("IS_TECH_CHAT"));

				ArrayList usersList = new ArrayList();
				Row firstRow = chatObj.getFirstRow("ChatUsers"); // returns the first row to know requester
				if (firstRow != null) {
					Long requesterId = (Long) firstRow.get("USERID");
					usersList.add(requesterId.toString());
				}
				Iterator chatUsersItr = chatObj.getRows("ChatUsers");
				Row lastRow = null;
				while (chatUsersItr.hasNext()) {
					lastRow = (Row) chatUsersItr.next();
				} // returns the last row to know current user in chat
				if (lastRow != null) {
					Long userId = (Long) lastRow.get("USERID");
					if (!usersList.contains(userId.toString())) {
						usersList.add(userId.toString());
					}
				}
				chatMap.put("users", usersList);
				activeChats.put(chatId, chatMap);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports whether the chat is in activeChats, loading it on a miss. False means the database
	 * query found no Chat row with matching participants.
	 */
	public boolean isChatExists(Long chatId) {
		if (activeChats.containsKey(chatId)) {
			return true;
		}
		addChatMapInfo(chatId); // load the chat from the database when it is not cached
		if (activeChats.containsKey(chatId)) {
			return true;
		}
		return false;
	}

	/**
	 * Runs one chat action and returns {result, operation_message}: result is success or error,
	 * and the message is a resource key. Each branch checks the chat's cached status and the
	 * caller's permission before acting. An unknown action returns error with a null message.
	 * getChatStatus reads activeChats, so the chat must already be cached.
	 */
	public JSONObject performChatOperation(String action, JSONObject inputObj, Long userId, Long chatId,
			SDPAPIForm apiForm) throws Exception {
		JSONObject returnObj = new JSONObject();
		String result = "error";
		String operationMesg = null;
		if ("pickup".equals(action)) { // Accept chat
			if (checkIsUserPermitted(chatId, userId, action)) {
				boolean isAccepted = acceptChat(userId, chatId, apiForm);
				if (isAccepted) {
					result = "success";
					operationMesg = "api.chat.accept.chat.success";
				}
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		} else if ("new_message".equals(action)) { // add new message / note / notify
			String chat_status = getChatStatus(chatId);
			if (!"Completed".equals(chat_status) && !"Dropped".equals(chat_status)) {
				if (checkIsUserPermitted(chatId, userId, action)) {
					String mesgType = inputObj.getString("type");
					// The message is trimmed before the checks; for example, "  hi " has length 2,
					// and a message of only spaces is rejected as empty.
					String message = inputObj.getString("message").trim();
					int len = message.length();
					if (len > 0) {
						String chat_requesterId = getChatRequesterID(chatId);
						// The limit is 2000 characters after trimming. Notes sent by the chat's
						// requester are refused, and only the text and note types pass.
						if (len <= 2000) {
							if ("note".equals(mesgType) && chat_requesterId != null
									&& (chat_requesterId.equals(userId.toString()))) {
								operationMesg = "api.chat.add.note.warning.message";
							} else if (!"text".equals(mesgType) && !"note".equals(mesgType)) {
								operationMesg = "api.chat.operation.not.allowed";
							} else {
								// The same server time is saved on the Chat_Info row, stamped on
								// the pushed message, and returned to the caller.
								Long server_current_time = new Long(System.currentTimeMillis());
								returnObj.put("server_current_time", server_current_time);
								Long chatInfoId = addNewMessage(inputObj, userId, chatId, apiForm, server_current_time);
								if (chatInfoId != null) {
									result = "success";
									operationMesg = "api.chat.send.message.success";
								}
							}
						} else {
							operationMesg = "api.chat.send.message.length.warning.message";
						}
					} else {
						operationMesg = "chat.msg.empty.error";
					}
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.send.message.warning";
			}
		} else if ("update_title".equals(action)) { // update title
			String chat_status = getChatStatus(chatId);
			if (!"Completed".equals(chat_status) && !"Dropped".equals(chat_status)) {
				// Tech chats have no editable title, so they fail here like an unpermitted user.
				if (checkIsUserPermitted(chatId, userId, action) && !isTechChat(chatId)) {
					setChatTitle(chatId, inputObj.getString("title"));
					intimateUpdateTitle(chatId, userId, apiForm, inputObj.getString("title"));
					operationMesg = "api.chat.title.update.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.title.warning";
			}
		} else if ("drop".equals(action)) { // drop chat
			String chat_status = getChatStatus(chatId);
			// Only an unpicked chat (stored status New) can be dropped through this action.
			if ("New".equals(chat_status)) {
				if (checkIsUserPermitted(chatId, userId, action)) {
					dropNewChat(chatId, userId);
					operationMesg = "api.chat.drop.chat.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else if (!"New".equals(chat_status)) {
				operationMesg = "api.chat.drop.chat.warning";
			}
		} else if ("transfer".equals(action)) { // transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				// A pending transfer message blocks a second transfer until it is accepted,
				// rejected, dropped or expires.
				if (msg != null) {
					operationMesg = "api.chat.tranfer.chat.warning.message";
				} else if (checkIsUserPermitted(chatId, userId, action)) {
					Long toUserId = inputObj.getLong("technician");
					// The target must not be on the disabled list. This reads the field directly,
					// so the list must already be loaded.
					if (!chatDisabledTechList.contains(toUserId)) {
						if ("Technician".equals(sdUtil.getUserType(toUserId)) && notifUtil.isUserLoggedIn(toUserId.toString())
								&& techUtil.isTechnicianOnline(toUserId, "Technician")) { // target must be a logged-in, online technician
							transferChat(chatId, userId, toUserId);
							operationMesg = "api.chat.transfer.chat.success";
							result = "success";
						} else {
							operationMesg = "api.chat.user.transfer.warning.message";
						}
					} else {
						operationMesg = "api.chat.user.chat.disabled.message";
					}
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("accept_transfer".equals(action)) { // accept transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				// Only the target named in the pending transfer message may accept, reject or drop
				// it.
				boolean canAccept = checkTransferChatAccept(userId, chatId);
				if (canAccept) {
					acceptTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.transfer.chat.accept.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("reject_transfer".equals(action)) { // reject transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				boolean canReject = checkTransferChatAccept(userId, chatId);
				if (canReject) {
					rejectTransferChat(chatId, userId, apiForm);
					operationMesg = "api.chat.reject.transfer.chat.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("drop_transfer".equals(action)) { // drop transfer chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				boolean canDrop = checkTransferChatAccept(userId, chatId);
				if (canDrop) {
					dropTransferChat(chatId, userId);
					operationMesg = "api.chat.drop.transfer.chat.success";
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.transfer.chat.warning";
			}
		} else if ("close".equals(action)) { // close chat
			String chat_status = getChatStatus(chatId);
			if ("Running".equals(chat_status) && !isTechChat(chatId)) {
				if (checkIsUserPermitted(chatId, userId, action)) {
					operationMesg = "api.chat.close.chat.success";
					// With auto creation on and a technician closing, a request is created first
					// if none is linked, and the success message then mentions the new request.
					if (isAutoReqCreate && "Technician".equals(sdUtil.getUserType(userId))) {
						Long reqId = getChatRequestID(chatId);
						if (reqId == null) {
							logger.log(Level.INFO,
									"auto request creation enabled, so creating a new request for the chat:::: "
											+ chatId);
							Long workorderId = null;
							try {
								workorderId = createNewChatRequest(chatId, userId);
							} catch (ServiceDeskException sde) {
								// For the two error codes checked, the reason is HTML-encoded and
								// a denial message form is built before rethrowing. The chat is
								// then left open.
								if (sde.getErrorCode() == 80000 || sde.getErrorCode() == 80003) {
									String negateReason = (String) sde.getResultObj().getAttribute("REASON");
									negateReason = XSSEncoder.getInstance().encodeHTML(negateReason);
									sde.getResultObj().setAttribute("REASON", negateReason);
									sde.setStatusMessageForm(MessageUtil.getInstance().constructMSGForm("error",
											"sdp.request.apiv2.operation.denied", Arrays.asList(
													new String[] { negateReason })));
								}
								throw sde;
							}
							returnObj.put("request_id", workorderId);
							operationMesg = "api.chat.close.chat.create.request.success";
						}
					}
					closeChat(chatId, userId, apiForm);
					result = "success";
				} else {
					operationMesg = "api.chat.operation.not.allowed";
				}
			} else {
				operationMesg = "api.chat.close.chat.warning";
			}
		} else if ("create_request".equals(action)) {
			// Admins may always create a request from a chat; others must be an active
			// participant, a technician and hold CreateRequests. The chat must be completed or
			// dropped and have no linked request.
			if (checkIsUserPermitted(chatId, userId, action)) {
				String chat_status = getChatStatus(chatId);
				if ("Completed".equals(chat_status) || "Dropped".equals(chat_status)) {
					Long reqId = getChatRequestID(chatId);
					if (reqId != null) {
						operationMesg = "api.chat.create.request.already.exists";
					} else {
						Long workorderId = createNewChatRequest(chatId, userId);
						returnObj.put("request_id", workorderId);
						result = "success";
						operationMesg = "api.chat.create.request.success";
					}
				} else {
					operationMesg = "api.chat.create.request.warning";
				}
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		} else if ("close_create_request".equals(action)) {
			// Closes without creating a request here; permission requires the same CreateRequests
			// check as create_request.
			if (checkIsUserPermitted(chatId, userId, action)) {
				String chat_status = getChatStatus(chatId);
				if ("Running".equals(chat_status) && !isTechChat(chatId)) {
					closeChat(chatId, userId, apiForm);
					result = "success";
					operationMesg = "api.chat.close.chat.success";
				} else {
					operationMesg = "api.chat.close.chat.warning";
				}
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		} else if ("remove_chat".equals(action)) {
			// Removes a tech chat from this session's list and tells the user's own clients to
			// close it. The chat and its rows stay unchanged.
			if (isActiveChatUser(chatId, userId) && isTechChat(chatId)) {
				HttpSession session = apiForm.getHttpWrapper().getSession();
				ArrayList techList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
				if (techList != null && techList.contains(chatId)) {
					techList.remove(chatId);
					session.setAttribute("USER_TECH_CHATS", techList);
				}
				intimateRemoveChat(chatId, userId);
				result = "success";
				operationMesg = "api.chat.close.chat.success";
			} else {
				operationMesg = "api.chat.operation.not.allowed";
			}
		}

		returnObj.put("result", result);
		returnObj.put("operation_message", operationMesg);
		return returnObj;
	}

	/**
	 * True when the user ID is in the chat's cached users list, loading the chat on a miss.
	 * Service desk admins also pass for dropped chats. After a load the list holds only the first
	 * and the current participant.
	 */
	private boolean isActiveChatUser(Long chatId, Long userId) throws Exception {
		HashMap chatMap = activeChats.get(chatId);
		if (chatMap == null) {
			addChatMapInfo(chatId);
		}
		chatMap = activeChats.get(chatId);
		if (chatMap == null) {
			return false;
		} else {

			ArrayList activeUsers = (ArrayList) chatMap.get("users");
			String chatStatus = getChatStatus(chatId);
			if ("Dropped".equals(chatStatus) && HdServiceDeskUtil.getInstance().isSDAdmin()) {
				return true; // SD Admin can view dropped status so return true here.
			}
			return activeUsers.contains(userId.toString());
		}
	}

	/**
	 * Returns the cached stored status name. The chat must already be in activeChats, or the map
	 * lookup returns null and the get fails.
	 */
	public String getChatStatus(Long chatId) {
		HashMap chatMap = activeChats.get(chatId);
		return (String) chatMap.get("status");
	}

	private void removeFromActiveChats(Long chatId) {
		activeChats.remove(chatId);
	}

	/**
	 * Reads all of a chat's messages in time order in the transcript shape: from is the bare user
	 * ID and time a plain number, unlike the {id, name} and time objects used by the API.
	 * getWODescriptionContent accepts both shapes through its is_closed_chat flag.
	 */
	private JSONArray getMesgTransJSON(Long chatId) throws Exception {
		JSONArray messagesArray = new JSONArray();
		SelectQuery selectQuery = getChatInfoMesgsSelectQuery(chatId.toString());
		selectQuery.setCriteria(new Criteria(new Column("Chat_Info", "CHATID"), chatId, 0));
		selectQuery.addSortColumn(new SortColumn(Column.getColumn("Chat_Info", "TIME"), true));
		DataObject chatObj = DataAccess.get(selectQuery);
		Iterator iter = chatObj.getRows("Chat_Info");
		String mesg = null;
		String type = null;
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
		while (iter.hasNext()) {
			chatInfoRow = (Row) iter.next();
			type = (String) chatInfoRow.get("TYPE");
			chatInfoId = (Long) chatInfoRow.get("CHAT_INFOID");
			chatUserId = (Long) chatInfoRow.get("FROMUSER");
			time = (Long) chatInfoRow.get("TIME");

			if ("text".equals(type)) {
				crit = new Criteria(new Column("ChatMessages", "CHAT_INFOID"), chatInfoId, 0);
				chatMsgRow = chatObj.getRow("ChatMessages", crit);
				mesg = (String) chatMsgRow.get("MESSAGE");
			} else if ("note".equals(type)) {
				crit = new Criteria(new Column("ChatNotes", "CHAT_INFOID"), chatInfoId, 0);
				chatNotesRow = chatObj.getRow("ChatNotes", crit);
				mesg = (String) chatNotesRow.get("NOTE");
			} else if ("attachment".equals(type)) {
				crit = new Criteria(new Column("ChatAttachments", "CHAT_INFOID"), chatInfoId, 0);
				attachmentRow = chatObj.getRow("ChatAttachments", crit);
				Long attid = (Long) attachmentRow.get("ATTACHMENTID");
				attlink = "/api/v3/attachment/" + attid + "?format=json";
				attachCrit = new Criteria(new Column("SDeskAttachment", "ATTACHMENTID"), attid, 0);
				attachmentRow = chatObj.getRow("SDeskAttachment", attachCrit);
				mesg = (String) attachmentRow.get("ATTACHMENTNAME");
			}
			JSONObject ob = new JSONObject().put("content", mesg).put("from", chatUserId).put("type", type).put("time",
					time);
			if ("attachment".equals(type)) {
				ob.put("content_url", attlink);
			}
			messagesArray.put(ob);
		}
		return messagesArray;
	}

	/**
	 * Stores the transcript as one Chat_Transcript row holding the serialized array.
	 * getChatMsgsForCompletedChats later reads it back.
	 */
	private void addChatTranScriptEntries(Long chatId, JSONArray mesgArray) throws Exception {
		DataObject obj = DataAccess.constructDataObject();
		Row chatTranscriptRow = new Row("Chat_Transcript");
		chatTranscriptRow.set("CHATID", chatId);
		chatTranscriptRow.set("CHAT_JSON", mesgArray.toString());
		obj.addRow(chatTranscriptRow);
		DataAccess.add(obj);
	}

	/**
	 * Deletes the chat's Chat_Info rows, with the TYPE criterion keeping attachment rows out of
	 * the delete. Failures are only logged, so the transcript already saved remains.
	 */
	private void deleteChatInfoRows(Long chatId) throws Exception {
		try {
			Criteria chatCrit = new Criteria(new Column("Chat_Info", "CHATID"), chatId, 0);
			chatCrit = chatCrit
					.and(new Criteria(new Column("Chat_Info", "TYPE"), "attachment", 1));
			ResourcesUtil.getInstance().delete(chatCrit);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception on deleting chat_info rows", e);
		}
	}

	/**
	 * Archives a finished chat. It reads the transcript and, if a request is linked, adds the
	 * conversation to it as a notification, writes a CHAT_CONVERSATION history row and copies the
	 * attachments. It then saves the transcript and deletes the live message rows. The chat must
	 * be cached, because getChatRequesterID reads activeChats.
	 */
	private void moveChatDetails(Long chatId, Long userId) throws Exception {
		JSONArray messages = getMesgTransJSON(chatId);
		Long reqId = getChatRequestID(chatId);
		if (reqId != null) {
			Long requesterId = null;
			String requesterIdStr = getChatRequesterID(chatId);
			if (requesterIdStr != null) {
				requesterId = new Long(requesterIdStr);
			}
			// The notification body is the HTML built from the raw transcript shape, hence the
			// false flag.
			Long notifId = NotificationFactory.getInstance().populateNotificationTable(null, requesterId,
					"Chat Conversation", getWODescriptionContent(messages, false, userId), "CHAT_CONVERSATION", "", null,
					null, null, null, "Request");
			HdServiceDeskUtil.getInstance().populateNotifyWO(notifId, reqId, "chatNotify", false);

			DataObject woObj = DataAccess.constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", reqId);
			historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserID("System", true));
			historyRow.set("OPERATION", "CHAT_CONVERSATION");
			historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
			woObj.addRow(historyRow);
			DataAccess.add(woObj);

			addChatAttachmentsToRequest(chatId, notifId, userId, "Notifications");
		}
		addChatTranScriptEntries(chatId, messages);
		deleteChatInfoRows(chatId);
	}

    /**
     * Renders messages as one HTML block in which each entry shows the sender's name and time,
     * then the content. Names, lines and attachment names are HTML-encoded. Content is split on
     * newlines; for example, "Hi\nThanks" becomes two paragraphs for text, or two lines joined by
     * br for notes. Other types add nothing.
     */
    private String getWODescriptionContent(JSONArray messages, boolean is_closed_chat, Long userId) throws Exception {
        StringBuffer strbuf = new StringBuffer("<div style='width: 100%; border: 1px solid #EEE; font-size: 13px;'>");
        int len = messages.length();
        Locale locale = ResourcesUtil.getInstance().getLocale(userId);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        Long fromUserId = null;
        Long time = null;
        String timeSent = null;
        String username = null;
        String type = null;
        for (int i = 0; i < len; i++) {
            type = messages.getJSONObject(i).getString("type");
            String message = messages.getJSONObject(i).getString("content");
            String[] msgs = message.split("\n");
            // Closed-chat messages carry time and from as objects; raw transcript messages carry
            // plain values, so the name is looked up instead.
            if (is_closed_chat) {
                time = messages.getJSONObject(i).getJSONObject("time").getLong("value");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getJSONObject("from").getLong("id");
                username = messages.getJSONObject(i).getJSONObject("from").getString("name");
            } else {
                time = messages.getJSONObject(i).getLong("time");
                timeSent = ServiceDeskUtil.getTimeAsString(userId, time, "-");
                fromUserId = messages.getJSONObject(i).getLong("from");
                username = sdUtil.getUserName(fromUserId);
            }
            if ("text".equals(type)) {
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>" + XSSEncoder.getInstance().encodeHTML(username) + "</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'>");
                int mesg_len = msgs.length;
                for (int lines = 0; lines < mesg_len; lines++) {
                    strbuf.append("<p style='margin: 0px;'>" + XSSEncoder.getInstance().encodeHTML(msgs[lines]) + "</p>");
                }
                strbuf.append("</div></div>");
            }
            if ("note".equals(type)) {
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>" + XSSEncoder.getInstance().encodeHTML(username) + "</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div><div> <img src='../images/added-notes.png' style='height: 14px; width: 14px; padding: 0 5px; vertical-align: sub'> <span style='display:inline-table;'>");
                int note_len = msgs.length;
                for (int lines = 0; lines < note_len; lines++) {
                    strbuf.append(XSSEncoder.getInstance().encodeHTML(msgs[lines]) + "<br>");
                }
                strbuf.append("</div></div>");

            }
            if ("attachment".equals(type)) {
                // attachment entries must carry a content url
                messages.getJSONObject(i).getString("content_url");
                strbuf.append("<div style='padding: 10px; border-bottom: 1px solid #EEE;'><div style='width: 49%; display: inline-table;'><p style='margin: 0px;'><b>" + XSSEncoder.getInstance().encodeHTML(username) + "</b></p></div><div style='display: inline-table; width: 49%;'><span style='color: #868686; font-size: 12px;'>" + timeSent + "</span></div><div style='display: inline-table; width: 100%; margin-top: 10px;'><p>" + bnd.getString("sdp.project.historyattribute.attachmentname") + " : " + XSSEncoder.getInstance().encodeHTML(message) + "</p>");
                strbuf.append("</div></div>");

            }

        }
        strbuf.append("</div>");
        return strbuf.toString();
    }

    /**
     * Adds to the caller's DataObject a Chat_Info row of type attachment for chat modId and a
     * ChatAttachments row that links it to the attachment in attRow1. Nothing is saved here; the
     * caller persists attDO.
     */
    public DataObject addChatAttachment(DataObject attDO, Long modId, Long userID, Row attRow1) throws Exception {

        Table chatTable = new Table("ChatAttachments");

        SelectQuery selectQuery = new SelectQueryImpl(chatTable);
        selectQuery.addSelectColumn(new Column("ChatAttachments", "*"));
        DataAccess.get(selectQuery);

        Row ChatInfoRow = new Row("Chat_Info");
        ChatInfoRow.set("CHATID", modId);
        ChatInfoRow.set("FROMUSER", userID);
        ChatInfoRow.set("TYPE", "attachment");
        ChatInfoRow.set("TIME", new Long(System.currentTimeMillis()));
        attDO.addRow(ChatInfoRow);
        Row chatAttRow = new Row("ChatAttachments");
        chatAttRow.set("CHAT_INFOID", ChatInfoRow.get("CHAT_INFOID"));
        chatAttRow.set("ATTACHMENTID", attRow1.get("ATTACHMENTID"));
        attDO.addRow(chatAttRow);
        return attDO;
    }

    /**
     * Pushes an attachment to the chat like a message, with the file name as the content and a
     * content_url built from attachmentId.
     */
    public void intimateChatAttachment(Long chatId, Long userID, String attachmentName, Long attachmentId, Long server_time) throws Exception {
        this.intimateChatMessage(userID, chatId, attachmentName, "attachment", false, null, attachmentId, server_time);
    }

    /**
     * Attachments may be added only to an existing chat that is New or Running, and only by a
     * cached participant.
     */
    public boolean isUserPermittedToAddAttachment(Long chatId, Long userId) throws Exception {

        if (this.isChatExists(chatId) == false) {
            return false;
        }
        String chatStatus = this.getChatStatus(chatId);
        if ("Completed".equals(chatStatus) || "Dropped".equals(chatStatus)) {
            return false;
        }
        if ("Running".equals(chatStatus) || "New".equals(chatStatus)) {
            boolean isActiveChatUser = this.isActiveChatUser(chatId, userId);
            if (isActiveChatUser == true) {
                return true;
            }

        }
        return false;
    }

    /**
     * Admins and current participants may view attachments. Otherwise a technician holding
     * ViewRequests may view the attachments of a completed or dropped chat that is linked to a
     * request.
     */
    public boolean isUserPermittedToViewAttachment(Long chatId, Long userId) throws Exception {
        if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
            return true;
        }
        if (this.isActiveChatUser(chatId, userId)) {
            return true;
        }
        Table chatTable = new Table("Chat");

        SelectQuery selectQuery = new SelectQueryImpl(chatTable);

        Join chatWOJoin = new Join("Chat", "ChatRequestMap",
                new String[]{"ID"}, new String[]{"CHATID"}, 1);
        selectQuery.addJoin(chatWOJoin);
        selectQuery.addSelectColumn(new Column("ChatRequestMap", "*"));
        selectQuery.addSelectColumn(new Column("Chat", "ID"));
        selectQuery.addSelectColumn(new Column("Chat", "STATUS"));

        Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
        selectQuery.setCriteria(crit);
        DataObject chatObj = DataAccess.get(selectQuery);
        if (chatObj.containsTable("Chat")) {
            Row chatRow = chatObj.getRow("Chat");
            if(this.isActiveChatUser(chatId, userId)) {
                return true;
            }
            Long statusId = (Long) chatRow.get("STATUS");
            String chatStatusName = getChatStatusName(statusId);
            String sdp_user_type = sdUtil.getUserType();
            if (("Completed".equals(chatStatusName) || "Dropped".equals(chatStatusName)) && chatObj.containsTable("ChatRequestMap") && "Technician".equals(sdp_user_type) && sdUtil.isUserContainsRole("ViewRequests",userId)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Returns the first request linked to the chat, or null when there is none or the query fails.
     */
    public Long getChatRequestID(Long chatId) {
        Long reqID = null;
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChatRequestMap"));
            sql.addSelectColumn(Column.getColumn("ChatRequestMap", "*"));
            Criteria crit = new Criteria(Column.getColumn("ChatRequestMap", "CHATID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccess.get(sql);
            if (chatObj.containsTable("ChatRequestMap")) {
                Row chatRow = chatObj.getFirstRow("ChatRequestMap");
                reqID = (Long) chatRow.get("REQUESTID");

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return reqID;
    }

    /**
     * Creates an unpicked requester chat with its first participant row, an optional first
     * message, and either a request link or a group. It then caches the chat, notifies technicians
     * and the requester, and returns {id, server_time, welcome_message[, request_id]}, or null on
     * failure. The method is synchronized, so concurrent starts run one at a time.
     */
    public synchronized JSONObject startNewChat(JSONObject obj, Long siteId, Long userId, String sessionId, SDPAPIForm apiForm) throws Exception {

        try {
            long currentTime = new Long(System.currentTimeMillis());
            DataObject chatObj = DataAccess.constructDataObject();
            Row chatRow = new Row("Chat");
            chatRow.set("START", currentTime);
            chatRow.set("STATUS", getChatStatusID("unpicked")); // No I18N
            chatRow.set("TITLE", "");
            chatRow.set("SENDERID", userId);
            // Both null and -1 mean no site, and SITEID stays unset.
            if (siteId != null && siteId != -1) {
                chatRow.set("SITEID", siteId);
            }
            chatObj.addRow(chatRow);

            Row userStatus = new Row("ChatUsers");
            userStatus.set("USERID", userId);
            userStatus.set("STATUS", "active");
            // The rows are linked by the chat row's ID inside one DataObject, and a single
            // DataAccess.add below stores them together.
            userStatus.set("CHATID", chatRow.get("ID"));
            userStatus.set("TIME", currentTime);
            chatObj.addRow(userStatus);
            if (obj.has("message")) {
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
            // A request link takes precedence; the group is set only when no request is given.
            if (obj.has("request")) {
                Row map = new Row("ChatRequestMap");
                map.set("CHATID", chatRow.get("ID"));
                map.set("REQUESTID", new Long(obj.getString("request")));
                chatObj.addRow(map);
            } else if (obj.has("group")) {
                chatRow.set("GROUPID", new Long(obj.getString("group")));
            }
            DataAccess.add(chatObj);
            Long chatid = (Long) chatRow.get("ID");
            // The chat is cached before notifying, so pickup and drop checks can find it as soon
            // as technicians see it.
            this.addChatMap(userId, chatid);
            this.intimateNewChat(userId, chatid, chatObj, sessionId, apiForm);
            JSONObject timeObj = new JSONObject();
            timeObj.put("value", new Long(System.currentTimeMillis()));
            timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, new Long(System.currentTimeMillis()), "-"));
            timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, new Long(System.currentTimeMillis())));
            JSONObject chat_json = new JSONObject().put("id", chatid.toString()).put("server_time", timeObj).put("welcome_message", this.getChatWelcomeMessage());
            if (obj.has("request")) {
                chat_json.put("request_id", new Long(obj.getString("request")));
            }
            return chat_json;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }

        return null;

    }

    /**
     * Marks the chat Running in the table, records the technician as an active participant, adds
     * them to the cached users and status, then notifies. Any exception yields false, possibly
     * after some of these steps were applied.
     */
    private boolean acceptChat(Long userId, Long chatId, SDPAPIForm apiForm) throws Exception {
        try {
            logger.log(Level.INFO, "user::::" + userId + " accepting the chat :::: " + chatId);

            updateChatStatus(chatId, "Running");

            addChatUser(userId, chatId, "active");

            updateChatMap(chatId, userId, "Running");

            //intimating others
            intimateAcceptChat(userId, chatId, apiForm);
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Sets STATUS through getChatStatusID, accepting API names or "Running", which maps to itself.
     * Only "completed" also stamps FINISH with the current time. A missing chat is ignored and
     * errors are only logged.
     */
    private void updateChatStatus(Long chatId, String status) throws Exception {

        try {
            long currentTime = new Long(System.currentTimeMillis());
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "STATUS"));
            sql.addSelectColumn(Column.getColumn("Chat", "FINISH"));
            Criteria crit = new Criteria(new Column("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatDO = DataAccess.get(sql);

            if (chatDO.isEmpty()) {
                return;
            }
            Row row = chatDO.getRow("Chat");
            row.set("STATUS", this.getChatStatusID(status));
            if (status.equals("completed")) {
                row.set("FINISH", currentTime);
            }
            chatDO.updateRow(row);
            DataAccess.update(chatDO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }

    }

    /**
     * Appends one participant row stamped with the current time. Because readers take the last row
     * by time as current, this row becomes the chat's current state.
     */
    private void addChatUser(Long userId, Long chatId, String status) throws Exception {
        Row userStatus = new Row("ChatUsers");
        userStatus.set("USERID", userId);
        userStatus.set("STATUS", status);
        userStatus.set("CHATID", chatId);

        userStatus.set("TIME", new Long(System.currentTimeMillis()));
        DataObject obj = DataAccess.constructDataObject();
        obj.addRow(userStatus);
        DataAccess.add(obj);
    }

    /**
     * Appends two participant rows in one add. The second is stamped one millisecond later so
     * that, sorted by TIME, it comes after the first; the transfer and startup code rely on the
     * last row being the chat's current state.
     */
    private void addChatUsers(Long chatId, Long firstUserId, String firstStatus, Long secondUserId, String secondStatus) throws Exception {
        DataObject obj = DataAccess.constructDataObject();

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
        userStatus1.set("TIME", new Long(System.currentTimeMillis()) + 1);
        obj.addRow(userStatus1);
        DataAccess.add(obj);
    }

    /**
     * Saves a text or note as a Chat_Info row plus its detail row, then pushes it. Notes store
     * SHARE as "1" when public is true and "0" otherwise. Returns the new CHAT_INFOID, or null on
     * error.
     */
    private Long addNewMessage(JSONObject mesgObj, Long userId, Long chatId, SDPAPIForm apiForm, Long server_current_time) throws Exception {

        try {
            boolean isPublicNote = false;
            String mesgType = mesgObj.getString("type");
            DataObject dataObj = DataAccess.constructDataObject();
            Row chatInfoRow = new Row("Chat_Info");
            chatInfoRow.set("CHATID", chatId);
            chatInfoRow.set("TIME", server_current_time);
            chatInfoRow.set("FROMUSER", userId);
            chatInfoRow.set("TYPE", mesgType);
            dataObj.addRow(chatInfoRow);

            //add details for text messages and notes into tables
            if (mesgType.equals("text")) {
                Row mess = new Row("ChatMessages");
                mess.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                mess.set("MESSAGE", mesgObj.getString("message"));
                dataObj.addRow(mess);
            } else if ("note".equals(mesgType)) {
                Row notes = new Row("ChatNotes");
                notes.set("CHAT_INFOID", chatInfoRow.get("CHAT_INFOID"));
                notes.set("NOTE", mesgObj.getString("message"));
                if (mesgObj.has("public")) {
                    isPublicNote = mesgObj.getBoolean("public");
                }
                notes.set("SHARE", !isPublicNote ? "0" : "1");//No I18N
                dataObj.addRow(notes);
            }
            DataAccess.add(dataObj);
            this.intimateChatMessage(userId, chatId, mesgObj.getString("message"), mesgObj.getString("type"), isPublicNote, apiForm, null, server_current_time);

            return (Long) chatInfoRow.get("CHAT_INFOID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decides per action. pickup needs the user in the pending request's technician list. drop
     * also accepts any cached participant. new_message and close need a cached participant.
     * update_title and transfer need a technician participant. The request actions need
     * CreateRequests, with admins passing create_request. Every other action is refused.
     */
    public boolean checkIsUserPermitted(Long chatId, Long userId, String action) throws Exception {

        if ("pickup".equals(action) || "drop".equals(action)) {
            Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
            if (msg != null) {
                ArrayList techList = (msg.getTechList());
                if (techList.contains(userId.toString())) {
                    return true;
                }
            }
            if ("drop".equals(action)) {
                return this.isActiveChatUser(chatId, userId);
            }

        }
        if ("new_message".equals(action)) {
            return this.isActiveChatUser(chatId, userId);
        }
        if ("update_title".equals(action) || "transfer".equals(action)) {
            String userType = HdServiceDeskUtil.getInstance().getUserType();
            if ("Technician".equals(userType) && this.isActiveChatUser(chatId, userId)) {
                return true;
            }
        }
        if ("close".equals(action)) {
            return this.isActiveChatUser(chatId, userId);
        }
        if ("create_request".equals(action)) {
            if (HdServiceDeskUtil.getInstance().isSDAdmin()) {
                return true;
            }
            if (this.isActiveChatUser(chatId, userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests",userId)) {
                return true;
            }
            return false;
        }
        if ("close_create_request".equals(action)) {
            if ((this.isActiveChatUser(chatId, userId) && "Technician".equals(HdServiceDeskUtil.getInstance().getUserType()) && sdUtil.isUserContainsRole("CreateRequests",userId))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Rewrites the chat's TITLE. Returns false when the chat row is missing or the update fails.
     */
    private boolean setChatTitle(Long chatId, String title) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Chat"));
            sql.addSelectColumn(Column.getColumn("Chat", "ID"));
            sql.addSelectColumn(Column.getColumn("Chat", "TITLE"));
            Criteria crit = new Criteria(Column.getColumn("Chat", "ID"), chatId, 0);
            sql.setCriteria(crit);
            DataObject chatObj = DataAccess.get(sql);

            Row chatRow = chatObj.getFirstRow("Chat");
            chatRow.set("TITLE", title);
            chatObj.updateRow(chatRow);
            DataAccess.update(chatObj);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    /**
     * Caches a newly started requester chat as New, with the requester as its only user.
     */
    private void addChatMap(Long userId, Long chatId) {
        HashMap chatMap = new HashMap();
        chatMap.put("status", "New");
        ArrayList chatUsers = new ArrayList();
        chatUsers.add(userId.toString());
        chatMap.put("users", chatUsers);
        chatMap.put("is_tech_chat", false);
        activeChats.put(chatId, chatMap);
    }

    /**
     * Adds a user to the cached users unless the user is null, and replaces the status unless it
     * is null. Adding the same ID twice leaves two entries; readers only test membership.
     */
    private void updateChatMap(Long chatId, Long userId, String status) {
        HashMap activeChatMap = activeChats.get(chatId);
        if (userId != null) {
            ArrayList activeChatUsers = (ArrayList) activeChatMap.get("users");
            activeChatUsers.add(userId.toString());
        }
        if (status != null) {
            activeChatMap.put("status", status);
        }
    }

    /**
     * Marks the chat missed in the table and Dropped in the cache, archives its messages, then
     * tells the requester and removes the pending request message. Expiry handling calls this with
     * the system user.
     */
    public void dropNewChat(Long chatId, Long userId) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " dropping the chat and id:::: " + chatId);
        try {
            this.updateChatStatus(chatId, "missed");
            this.updateChatMap(chatId, null, "Dropped");
            this.moveChatDetails(chatId, userId);
            this.intimateDropChat(chatId);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Marks the chat completed and archives it before updating the cache, so the cached users are
     * still intact when moveChatDetails reads the requester.
     */
    private void closeChat(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception {
        logger.log(Level.INFO, "user::::" + userId + " closing the chat and id:::: " + chatId);
        try {
            this.updateChatStatus(chatId, "completed");
            this.moveChatDetails(chatId, userId);
            this.updateChatMap(chatId, null, "Completed");
            this.intimateCloseChat(chatId, userId, apiForm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Records the transfer as two participant rows, the current technician transfer_inactive and
     * the target transfer_idle, then creates the pending transfer message that the accept, reject
     * and drop actions check.
     */
    private void transferChat(Long chatId, Long fromUserId, Long toUserId) throws Exception {
        logger.log(Level.INFO, "user::::" + fromUserId + " transferring chat with id:::: " + chatId + " to::::" + toUserId);
        try {
            addChatUsers(chatId, fromUserId, "transfer_inactive", toUserId, "transfer_idle");
            this.intimateTransferChat(fromUserId, chatId, toUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The old technician is the first Technician-type user in the cached list. That user is
     * removed from the list, and the new technician gets an active row and is appended.
     */
    private void acceptTransferChat(Long chatId, Long newTechId, SDPAPIForm apiForm) throws Exception {
        logger.log(Level.INFO, "user::::" + newTechId + " accepting transfer chat with id:::: " + chatId);
        try {
            String techId = this.getChatTechnicianID(chatId);
            this.removeChatUser(techId, chatId);
            this.addChatUser(newTechId, chatId, "active");
            this.updateChatMap(chatId, newTechId, null);
            this.intimateAcceptTransfer(techId, chatId, newTechId, apiForm);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
  
  /**
   * Appends a transfer_rejected row for the target and, one millisecond later, an active row for
   * the original technician, so the original technician is current again.
   */
  private void rejectTransferChat(Long chatId, Long userId, SDPAPIForm apiForm) throws Exception {
        logger.log(Level.INFO, "user::::"+ userId + " rejecting transfer chat with id:::: "+ chatId);
    try {
        String techId = getChatTechnicianID(chatId);
        addChatUsers(chatId, userId, "transfer_rejected", new Long(techId), "active");
        intimateRejectTransfer(techId, chatId, userId, apiForm);
    }
    catch (Exception e) {
      e.printStackTrace();
    }        
  }//end of rejectTransferChat
  
  /**
   * Same row pattern as a rejection, using transfer_dropped. Expiry handling calls this when the
   * target does not answer in time.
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
      // A null or -1 site skips the site check, leaving the global flag as the answer.
      if ((siteId != null) && (siteId.longValue() != -1)) {
        isChatEnabled = isChatEnabledForTheSite(siteId);
      }
    }
    else if ("Technician".equals(userType) && isChatEnabled) {
      isChatEnabled = isChatEnabledForTheUser(userId);
    }
    return isChatEnabled;
  }
  
  /**
   * A null site is always enabled. Otherwise the site must not be in the cached exclusion list.
   */
  public boolean isChatEnabledForTheSite(Long siteId) throws Exception {
    if (siteId != null) {
      ArrayList exclude_siteslist = getExcludeSitesList();
      if (exclude_siteslist.contains(siteId)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * A null group, meaning no group was chosen, is always enabled.
   */
  public boolean isChatEnabledForTheGroup(Long groupId) throws Exception {
    if (groupId != null) {
      ArrayList exclude_groupslist = getExcludeGroupsList();
      if (exclude_groupslist.contains(groupId)) {
        return false;
      }
    }
    return true;
  }
  
  public boolean isChatEnabledForTheUser(Long userId) throws Exception {
     // Loads the disabled list from the settings on first use, which also gives later direct
     // readers of the field a value.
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
   * True when groupId is one of the groups of the requester's site. A site that refers to another
   * uses that site's groups. A referring site without a mapping, like no site, uses the groups
   * returned for null. Keys are compared as strings.
   */
  public boolean isRequesterAllowedInGroup(Long siteId, Long groupId) throws Exception {
      TreeMap siteGroupsMap = new TreeMap();
    if ((siteId != null) && (siteId.longValue() != -1)) {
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
   * Copies the cached settings into the fields. When chat is off, only the enabled flag and the
   * disabled-technician list are set. The wait time defaults to 90000 ms (90 seconds) when it is
   * not stored.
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
        Long chat_wait_time = new Long(90000);
          if(chatObj.has("wait_time")){
              String time = chatObj.getString("wait_time");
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
            if("true".equalsIgnoreCase(is_enabled)){
              is_auto_req_create = true;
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
      ArrayList exclude_techlist = getExcludeTechsList();
      setChatDisabledTechList(exclude_techlist);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }//end of setChatSettingsValues
  
  
  /**
   * Loads the settings on the first call only; after that the field is returned as is, and
   * addChatSettings keeps it current.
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

  /**
   * Maximum number of New or Running chats a requester may have at once.
   */
  private int getAllowedMaxChatsForRequester(){
    return 1;
  }


   /**
    * Returns an array copy of the cached chat IDs, so callers can loop over them while the map
    * changes.
    */
   private Object[] getMemoryChats(){
   return this.activeChats.keySet().toArray();
  }
  
  /**
   * First counts the cached non-tech chats in New or Running whose requester is this user, and
   * returns false once the limit of 1 is reached. The database count of ongoing and unpicked chats
   * then decides. Errors yield true.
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
    * Counts the user's ongoing or unpicked non-tech chats with a COUNT column read from cell
    * (0,0). Returns 0 on error.
    */
   private int getRequesterChatsCount(Long userId) throws Exception {
    //this method won't return the technician chats count.it will calculate only requester chat count
    int size = 0;
    try{
        SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Chat"));
        Criteria chatCrit = new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("ongoing"), 0);
    chatCrit = chatCrit.or(new Criteria(Column.getColumn("Chat", "STATUS"), getChatStatusID("unpicked"), 0));
    chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "SENDERID"), userId, 0));
    chatCrit = chatCrit.and(new Criteria(Column.getColumn("Chat", "IS_TECH_CHAT"), Boolean.FALSE, 0));
    Column c = Column.getColumn("Chat", "STATUS").count();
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
   * True when the user is the request's requester or its OBO user. An error while reading the
   * requester falls through to the OBO check.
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
   * At startup, marks every unpicked chat as missed in batches of 100 and archives each one as the
   * System user. Each batch update changes those rows' status, so the same query then returns the
   * next batch, and the loop ends when none are left.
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
            systemId = ServiceDeskUtil.getInstance().getUserID("System");
          }
          while ((chatObj != null) && (!chatObj.isEmpty())) {
        Long statusId = getChatStatusID("missed");
        Iterator iter = chatObj.getRows("Chat");
        while (iter.hasNext()) {
          Row row = (Row)iter.next();
          Long chatId = (Long)row.get("ID");
          chatList.add(row);
          row.set("STATUS", statusId);
          chatObj.updateRow(row);
          // The chat is loaded into the cache first because moveChatDetails reads the requester
          // from it, and it is removed once archived.
          addChatMapInfo(chatId);
          moveChatDetails(chatId, systemId);
          removeFromActiveChats(chatId);
        }
        DataAccess.update(chatObj);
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
   * At startup, finds ongoing chats whose last participant row is transfer_idle, meaning a
   * transfer was never answered. For each, it records transfer_dropped for the target and active
   * again for the user in the row before it.
   */
  public void dropTransferedChats() throws Exception {
        logger.log(Level.INFO,"dropping transferred chats during sdp start up starts............");
        ArrayList chatList = new ArrayList();
    try{
      SelectQuery selectQuery = getChatUsersSelectQuery();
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
            // Keeps the last two rows; with only one row, both variables point to it.
            while(it1.hasNext()){
              lastBeforeRow = lastRow;
              lastRow = (Row)it1.next();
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
   * Notifies technicians of a new chat and the requester of the welcome message, then stores the
   * pending request message. Recipients are chosen in order: the owner of the linked request, then
   * the group's logged-in technicians, then the site's, then all logged-in technicians, moving on
   * only while the list is empty. Errors are printed.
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
        // A linked request's owner and queue override the chat's own group for the choice of
        // recipients.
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
      // The owner is used only when logged in and not in an excluded group.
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
      
      // Disabled technicians are removed last, so the list may end up empty even after the
      // fallbacks.
      intimate_tech_list = getTechListAfterExcluding(intimate_tech_list);
        logger.log(Level.INFO,"Intimating tehcList for the chat id::::"+ chatId + " & tech list is::::::"+intimate_tech_list);
      // The pending request expires after the wait time, and removeExpiredChatMemoryMessages then
      // drops the chat.
      Message newChat = new Message(obj.toString(), getChatWaitTime(), userId.toString(), "chat", "new_chat_request", chatId.toString());
      newChat.setTechList(intimate_tech_list);
      NotificationServlet.sendUserMessage(intimate_tech_list, newChat);
      
      Message mesg = new Message(getChatWelcomeMessage(), 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
      NotificationServlet.sendUserMessage(userId.toString(), mesg);
      // Stored so that checkIsUserPermitted can test pickup and drop rights against this
      // technician list.
      notifUtil.addChatMemoryMessage(newChat);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }//end of intimateNewChat method
  
  /**
   * Returns a new list without the disabled technicians. It reads the field directly, so the list
   * must be loaded.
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
	
	
	/**
	 * Reads a request's owner and queue. The keys ownerId and groupId are present only when the
	 * matching rows and values exist.
	 */
	private JSONObject getOwnerAndGroupID(Long workorderID) throws Exception {
		JSONObject obj = new JSONObject();
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrder"));
		Join join = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sqi.addJoin(join);
		Join join1 = new Join("WorkOrder","WorkOrder_Queue",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sqi.addJoin(join1);
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),workorderID,QueryConstants.EQUAL);
		sqi.setCriteria(criteria);
		sqi.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrderStates","OWNERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue","WORKORDERID"));
		sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue","QUEUEID"));
		DataObject woDO = DataAccess.get(sqi);
		if(woDO.containsTable("WorkOrderStates")) {
			Row row = woDO.getRow("WorkOrderStates");
			Long ownerId = (Long)row.get("OWNERID");
			if(ownerId != null) {
				obj.put("ownerId", ownerId);
			}
		}
		if(woDO.containsTable("WorkOrder_Queue")) {
			Row row = woDO.getRow("WorkOrder_Queue");
			Long groupId = (Long)row.get("QUEUEID");
			if(groupId != null) {
				obj.put("groupId", groupId);
			}
		}
		return obj;
	}
	
	/**
	 * Sends the pending transfer to the target with the wait time as expiry, tells the requester
	 * if they are still a requester, confirms to the sender, and stores the message for the later
	 * accept, reject, drop or expiry checks.
	 */
	private void intimateTransferChat(Long from_userId,Long chatId,Long to_userId) throws Exception {
		try {
			JSONObject obj = new JSONObject();
			String requesterId= getChatRequesterID(chatId);
			if(requesterId != null) {
				obj.put("requester",sdUtil.getUserName(new Long(requesterId)));
				obj.put("requester_id", requesterId);
				Long workorderId = getChatRequestID(chatId);
				if(workorderId != null){
					obj.put("request_id", workorderId);
				}
			}
			obj.put("from_user",sdUtil.getUserName(from_userId));
			Message transfer_chat = new Message(obj.toString(),this.getChatWaitTime(),from_userId.toString(),"chat","new_transfer_chat",chatId.toString());
			transfer_chat.setToUserId(to_userId.toString());
			NotificationServlet.sendUserMessage(to_userId.toString(), transfer_chat);
			
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) {
				Message mesg = new Message(getTransferChatMessage(),5000L,requesterId,"chat","my_chat_transfer_msg",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, mesg);
			}
			
			Message transfer_chat_mesg = new Message(obj.toString(),this.getChatWaitTime(),from_userId.toString(),"chat","my_new_transfer_chat",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), transfer_chat_mesg);
			notifUtil.addChatMemoryMessage(transfer_chat);
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the other invited technicians and the requester that the chat was picked up, confirms
	 * to the picker, and removes the pending request so no one else can pick it up.
	 */
	private void intimateAcceptChat(Long from_userId,Long chatId,SDPAPIForm apiForm) throws Exception {
		try {
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_chat_request");
			if(msg != null) {
				ArrayList techList = msg.getTechList();
				Message accept_chat_mesg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(techList,accept_chat_mesg,from_userId.toString());
				apiForm.getHttpWrapper().getSession();
				Message mesg = new Message("",5000L,from_userId.toString(),"chat","my_new_chat",chatId.toString());
				NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			}
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) {
				Message chatMsg = new Message(sdUtil.getUserName(from_userId),5000L,from_userId.toString(),"chat","chat_accepted",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Pushes a message to the chat's cached users, minus those whose account type no longer fits
	 * the chat, and always back to the sender. Errors are printed.
	 */
	private void intimateChatMessage(Long from_userId,Long chatId,String message,String type,boolean isPublicNote,SDPAPIForm apiForm, Long attachmentId, Long server_time) throws Exception {
		try {
			ArrayList chat_users = getChatUsers(chatId);
			// The list is cloned because the filters remove users, and the cached list must keep
			// them.
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();
			boolean isTechChat = this.isTechChat(chatId);
			
			if(isTechChat)
			{
				chatUsersClonse = filterConvertedUsers(isTechChat, chatUsersClonse);
			}
			else
			{
				chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
			}
			
			String sessionId = "";
			if(apiForm != null){
				HttpSession session = apiForm.getHttpWrapper().getSession();
				sessionId = session.getId();
			}
			JSONObject obj = new JSONObject();
			obj.put("message", message);
			obj.put("type", type);
			obj.put("from_user",sdUtil.getUserName(from_userId));
			obj.put("from_userid",from_userId);
			if("attachment".equals(type))
			{
				String attlink = "/api/v3/attachment/"+attachmentId+"?format=json";
				obj.put("content_url", attlink);
			}
			Message new_chat_mesg = new Message(obj.toString(),5000L,from_userId.toString(),"chat","new_chat_message",chatId.toString());			
			if(server_time != null)
			{
				new_chat_mesg.setCreationTime(server_time);
			}
			// Private notes go only to the sender.
			if("text".equals(type) || "attachment".equals(type) || ("note".equals(type) && isPublicNote))
			{
				NotificationServlet.sendUserMessage(chatUsersClonse,new_chat_mesg,from_userId.toString());
			}
			NotificationServlet.sendUserMessage(from_userId.toString(), new_chat_mesg);	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the old technician and the new one, and the requester if still a requester, that the
	 * transfer was accepted, then removes the pending transfer message.
	 */
	private void intimateAcceptTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_accepted",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			
			
			apiForm.getHttpWrapper().getSession();
			Message accept_chat_mesg = new Message(sdUtil.getUserName(new Long(old_techId)),5000L,new_techId.toString(),"chat","transfer_accepted",chatId.toString());			
			NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
			
			String requesterId = getChatRequesterID(chatId);			
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) 
			{
				Message mesg = new Message(sdUtil.getUserName(new_techId),5000L,requesterId,"chat","my_chat_transfered",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, mesg);
			}			
			
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");			
		} catch(Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the old technician and the rejecting user about the rejection, then removes the
	 * pending transfer message.
	 */
	private void intimateRejectTransfer(String old_techId,Long chatId,Long new_techId,SDPAPIForm apiForm) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_rejected",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			
			apiForm.getHttpWrapper().getSession();
			Message accept_chat_mesg = new Message(new_techId.toString(),5000L,new_techId.toString(),"chat","transfer_rejected",chatId.toString());			
			NotificationServlet.sendUserMessage(new_techId.toString(), accept_chat_mesg);
			
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the old technician that the transfer went unanswered, then removes the pending
	 * transfer message.
	 */
	private void intimateDropTransfer(String old_techId,Long chatId,Long new_techId) throws Exception {
		try {
			Message chatMsg = new Message(sdUtil.getUserName(new_techId),5000L,new_techId.toString(),"chat","transfer_chat_dropped",chatId.toString());
			NotificationServlet.sendUserMessage(old_techId, chatMsg);
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the configured drop text to the requester if still a requester, then removes the
	 * pending request message.
	 */
	private void intimateDropChat(Long chatId) throws Exception {
		try {
			String requesterId = getChatRequesterID(chatId);
			if(requesterId != null && !isUserConverted(false, new Long(requesterId))) {
				Message chatMsg = new Message(getDropChatMessage(),5000L,requesterId,"chat","chat_dropped",chatId.toString());
				NotificationServlet.sendUserMessage(requesterId, chatMsg);
			}
			notifUtil.removeChatMemoryMessage(chatId.toString(), "new_chat_request");
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Tells the other participants and the closer that the chat closed. Any pending transfer is
	 * cancelled, and its target is told.
	 */
	private void intimateCloseChat(Long chatId,Long from_userId,SDPAPIForm apiForm) throws Exception {
		try{
			ArrayList chat_users = getChatUsers(chatId);
			ArrayList chatUsersClonse = (ArrayList)chat_users.clone();
			chatUsersClonse = filterReqTechChatConvertedUsers(chatId, chatUsersClonse);
			apiForm.getHttpWrapper().getSession();
			String user_name = sdUtil.getUserName(from_userId);
			Message close_chat_mesg = new Message(user_name,5000L,from_userId.toString(),"chat","chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(chatUsersClonse,close_chat_mesg,from_userId.toString());
			
			Message mesg = new Message("You",5000L,from_userId.toString(),"chat","my_chat_closed",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
			
			// A pending transfer of this chat is cancelled and its target told
			Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
			if(msg != null) {
				String toUserId = msg.getToUserId();
				if(toUserId != null) {
					Message transfer_close_mesg = new Message(user_name,5000L,from_userId.toString(),"chat","transfer_chat_closed",chatId.toString());
					NotificationServlet.sendUserMessage(toUserId, transfer_close_mesg);
					notifUtil.removeChatMemoryMessage(chatId.toString(), "new_transfer_chat");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Echoes the new title only to the user who changed it.
	 */
	private void intimateUpdateTitle(Long chatId,Long from_userId,SDPAPIForm apiForm,String title) throws Exception {
		try {
			apiForm.getHttpWrapper().getSession();
			Message mesg = new Message(title,5000L,from_userId.toString(),"chat","update_title",chatId.toString());
			NotificationServlet.sendUserMessage(from_userId.toString(), mesg);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	 
	/**
	 * Returns the live cached users list, so changes to it change the cache. The chat must be
	 * cached.
	 */
	private ArrayList getChatUsers(Long chatId) {
		HashMap chatMap = activeChats.get(chatId);
		return (ArrayList)chatMap.get("users");
	}
	
	/**
	 * Returns the first cached user whose current type is Requester. It is null for tech chats, or
	 * when that user is now a technician.
	 */
	private String getChatRequesterID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++) {
			String userId = (String)chat_users.get(i);
			if("Requester".equals(sdUtil.getUserType(new Long(userId)))) {
				return userId;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first cached user whose current type is Technician. After a transfer this is the
	 * earliest remaining technician in the list.
	 */
	private String getChatTechnicianID(Long chatId) throws Exception {
		ArrayList chat_users = getChatUsers(chatId);
		int size = chat_users.size();
		for(int i=0;i<size;i++) {
			String userId = (String)chat_users.get(i);
			if("Technician".equals(sdUtil.getUserType(new Long(userId)))) {
				return userId;
			}
		}
		return null;
	}
	
	/**
	 * Removes the ID from the cached list only; no database row changes.
	 */
	private void removeChatUser(String techId,Long chatId) {
		ArrayList chatUsers = getChatUsers(chatId);
		if(chatUsers != null && chatUsers.contains(techId)) {
			chatUsers.remove(techId);
		}
	}
	 
	/**
	 * True only for the user named as target in the pending transfer message.
	 */
	private boolean checkTransferChatAccept(Long userId,Long chatId) throws Exception {
		Message msg = notifUtil.getChatMemoryMessage(chatId.toString(), "new_transfer_chat");
		if(msg != null) {
			String toUserId = msg.getToUserId();
			if(toUserId != null && toUserId.equals(userId.toString())) {
				return true;
			}
		}
		return false;
	}
	 
	/**
	 * Drops chats whose pending request has expired and answers expired transfers on the target's
	 * behalf, then removes all expired messages together after the loop. An expiry of 0 never
	 * expires. Returns how many messages expired; errors are printed and the count so far is
	 * returned.
	 */
	public int removeExpiredChatMemoryMessages(Long currentTime) throws Exception {
		int count = 0;
		try {
			List<Message> removed = new ArrayList<>();			
			ArrayList<Message> chatMesgList = notifUtil.getChatMemoryMessages();
			int size = chatMesgList.size();
			Long userId = sdUtil.getSystemUser();
			for(int i=0;i< size ; i++) {
				Message mesg = chatMesgList.get(i);
				if(mesg.getExpiry() != 0L && currentTime > mesg.getExpiry()) {
					String type = mesg.getType();
					String chatId = mesg.getId();
					if("new_chat_request".equals(type)) {
						dropNewChat(new Long(chatId), userId);
					} else if("new_transfer_chat".equals(type)) {
						String toUserId = mesg.getToUserId();
						if(toUserId != null) {
							dropTransferChat(new Long(chatId), new Long(toUserId));
						}
					}
					removed.add(mesg);
					count++;
				}
			}
			if(removed.size() > 0)
			{
				notifUtil.removeChatMemoryMessages(removed);
			}
		}  catch(Exception e) {
			 e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * Lists online logged-in technicians other than the caller and those disabled for chat, as
	 * {id, name}.
	 */
	public JSONArray getLoggedInTechinicans(Long userId) throws Exception {
		JSONArray techArray = new JSONArray();
		try {
			String user_id = userId.toString();
			ArrayList techList = notifUtil.getLoggedInTechinicans();
			techList = filterOfflineTechs(techList);
			int size = techList.size();
			for(int i=0; i < size ; i++) {
				String techId = (String)techList.get(i);
				if(!techId.equals(user_id) && !chatDisabledTechList.contains(new Long(techId))) {
					JSONObject techObj = new JSONObject().put("id",techId).put("name",sdUtil.getUserName(new Long(techId)));
					techArray.put(techObj);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return techArray;
    }
	
	/**
	 * Lists the requester's site groups that are not excluded from chat, as {id, name}. Without a
	 * site, the groups returned for null are used.
	 */
	public JSONArray getUserSupportGroups(Long userId) throws Exception {
		JSONArray groupArray = new JSONArray();
		try {
			Long siteId = sdUtil.getRequesterSite(userId);
			TreeMap siteGroupsMap = new TreeMap();
			if(siteId == null || siteId.longValue() == -1) {
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(null);
			} else {
				Set refSites = (Set)ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
			    if(refSites.contains(siteId))
			    {	
			    	// A referring site uses the groups of the site it refers to
			    	JSONObject siteReferObj = SiteUtil.getInstance().getSiteReferModel();
			    	if(siteReferObj.has(siteId.toString()))
			    	{					    	
			    		siteId = new Long(siteReferObj.getString(siteId.toString()));
			    	}
			    	else
			    	{
			    		siteId = null;
			    	}
			    }							
				siteGroupsMap = QueueUtil.getInstance().getSiteGroupsAsTree(siteId);
			}
			ArrayList exclude_groupslist = this.getExcludeGroupsList();
		    Set set = siteGroupsMap.entrySet();
            Iterator it = set.iterator(); 
            while(it.hasNext()) {                    
                Map.Entry me = (Map.Entry)it.next();
                Long groupId = (Long)me.getKey();
                if(!exclude_groupslist.contains(groupId)) {
                	JSONObject groupObj = new JSONObject();
                	groupObj.put("id", groupId);
                	groupObj.put("name", me.getValue());
                	groupArray.put(groupObj);
                }
            }
		} catch(Exception e) {
			e.printStackTrace();
		}
	    return groupArray;
    }
	
	/**
	 * Reads the excluded site IDs from the cached settings object. It fails if the settings lack
	 * chat_settings.
	 */
	private ArrayList getExcludeSitesList() throws Exception {
		ArrayList siteList = new ArrayList();
    	JSONObject chatSettingsObj = this.getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_sites")) {
    		JSONArray sitesArray = chatObj.getJSONArray("exclude_sites");
        	int len = sitesArray.length();
        	for(int i=0;i< len ; i++) {
        		JSONObject siteObj = sitesArray.getJSONObject(i);
        		siteList.add(siteObj.getLong("id"));
        	}
    	}
    	return siteList;
	}
	
	/**
	 * Reads the excluded group IDs from the cached settings object, the same way as the site list.
	 */
	private ArrayList getExcludeGroupsList() throws Exception {
		ArrayList groupList = new ArrayList();
    	JSONObject chatSettingsObj = this.getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_groups")) {
    		JSONArray groupsArray = chatObj.getJSONArray("exclude_groups");
    		int len = groupsArray.length();
        	for(int i=0;i< len ; i++) {
        		JSONObject groupObj = groupsArray.getJSONObject(i);
        		groupList.add(groupObj.getLong("id"));
        	}
    	}
    	return groupList;
	}
	
	/**
	 * Reads the excluded technician IDs from the cached settings object, the same way as the site
	 * list.
	 */
	private ArrayList getExcludeTechsList() throws Exception {
		ArrayList techList = new ArrayList();
    	JSONObject chatSettingsObj = this.getChatSettingsObj();
    	JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
    	if(chatObj.has("exclude_technicians")) {
    		JSONArray techsArray = chatObj.getJSONArray("exclude_technicians");
    		int len = techsArray.length();
        	for(int i=0;i< len ; i++) {
        		JSONObject techObj = techsArray.getJSONObject(i);
        		techList.add(techObj.getLong("id"));
        	}
    	}
    	return techList;
	}
	
	 /**
	  * Lists every cached chat with its stored status and its cached users' names.
	  */
	 public JSONArray getChatMemory() throws Exception {
		 Object[] memoryChats = getMemoryChats();
		 JSONArray chatArray = new JSONArray();
		 for(Object c : memoryChats) {
			 JSONObject chatObj = new JSONObject();
			 Long chatId = (Long)c;
			 ArrayList chat_users = getChatUsers(chatId);
			 JSONObject usersObj = new JSONObject();
			 int size = chat_users.size();
				for(int i=0;i<size;i++) {
					String userId = (String)chat_users.get(i);
					usersObj.put(userId,sdUtil.getUserName(new Long(userId)));
				}
				String chatStatus = getChatStatus(chatId);
				chatObj.put("chat_id",chatId);
				chatObj.put("status",chatStatus);
				chatObj.put("users",usersObj);
				chatArray.put(chatObj);
		 }
		 return chatArray;
	 }
	 
	 /**
	  * Lists the pending chat messages addressed to this user, with expiry and server time. Each
	  * message body must be JSON.
	  */
	 public JSONArray getUserMemoryChats(Long userId) throws Exception {
		 JSONArray chatAray = new JSONArray();
		 try {
			 List<Message> chatMessageList = notifUtil.getUserChatMemoryMessages(userId.toString());
			 for(Message chat_mesg : chatMessageList) {
				 JSONObject chatObj = new JSONObject();
				 String chat_type = chat_mesg.getType();
				 chatObj.put("id", chat_mesg.getId());
				 chatObj.put("expiry_time", chat_mesg.getExpiry());
				 chatObj.put("chat_type", chat_type);
				 chatObj.put("from",chat_mesg.getFrom());
				 Long server_current_time = new Long(System.currentTimeMillis());
				 chatObj.put("server_current_time", server_current_time);
				 String message = chat_mesg.getMessage();
				 JSONObject obj = new JSONObject(message);
				 chatObj.put("message", obj);
				 Long start_time = chat_mesg.getCreationTime();
				 JSONObject timeObj = new JSONObject();
				 timeObj.put("value", start_time);
				 timeObj.put("display_value", ServiceDeskUtil.getTimeAsString(userId, start_time, "-"));
				 timeObj.put("formatted_value", sdUtil.getFormattedTimeValue(userId, start_time));
				 chatObj.put("start_time",timeObj);										
				 chatAray.put(chatObj);								
			 }
		 } catch(Exception e) {
			 e.printStackTrace();
		 }
		 return chatAray;
	 }
	
	
	/**
	 * Creates a request from a chat and links it. A finished chat takes its messages from
	 * getChatInformation and an open chat from the raw transcript; the first message's time
	 * becomes the created date. A chat with no messages throws at that read. Returns the new
	 * request ID, or null when the add returns nothing.
	 */
	private Long createNewChatRequest(Long chatId, Long userId) throws Exception
	{
		
		JSONArray messages=new JSONArray();
		String chatStatus=getChatStatus(chatId);
		boolean is_closed_chat = false;
		Long created_time = null;
		
		if("Completed".equals(chatStatus) || "Dropped".equals(chatStatus))
		{
			
			JSONObject chatObj=getChatInformation(0, 0, chatId.toString(), "A", null, null);
			messages=chatObj.getJSONArray("messages");
			is_closed_chat = true;
			created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
		}
		else
		{
			messages=getMesgTransJSON(chatId);
			created_time = messages.getJSONObject(0).getLong("time");
		}
		
		String chat_requesterId = getChatRequesterID(chatId);
		
		String woDesc=getWODescriptionContent(messages, is_closed_chat, userId);
		
		String userName = "";
		if(chat_requesterId!=null)
		{
			userName = sdUtil.getUserName(new Long(chat_requesterId));
		}
		
		Properties woProps=new Properties();
		woProps.put("requester", userName);
		// For example, chat 42 from Ann gives the subject "Chat #42 from Ann".
		woProps.put("subject", "Chat #"+chatId+" from "+userName);
		woProps.put("description", woDesc);
		woProps.put("mode", "Chat");
		woProps.put("chat_type",chatStatus);
		if(created_time!=null){
			woProps.put("createddate", DateTime.longdateToString(created_time,"dd MMM yyyy, HH:mm:ss"));
		}
		Properties prop=SDPAPIRequestUtil.getInstance().addRequest(woProps,"ADD_REQUEST");
		
		Long workorderId=null;
		if(prop!=null)
		{
			workorderId=new Long((String)prop.get("WORKORDERID"));
			
			addChatAttachmentsToRequest(chatId,workorderId,userId,"Request");
			
			DataObject chatObj=DataAccess.constructDataObject();
			Row map=new Row("ChatRequestMap");
			
			map.set("CHATID", chatId);
			map.set("REQUESTID", workorderId);
			
			chatObj.addRow(map);
			DataAccess.add(chatObj);
		}
		
		return workorderId;
	}
	
	/*Attachments copied from server to appropriate directories*/

	public void addChatAttachmentsToRequest(Long chatId,Long origID,Long userId,String module) throws Exception
	{
	//chat attachments			
		Hashtable attDetails     = AttachmentUtil.getInstance().getAttachments("Chat", chatId);
		// Copies a chat's attachments to a request or notification. It builds comma-prefixed
		// lists; for example, a.txt (10) and b.png (20) give ",a.txt,b.png" and ",10,20". It
		// registers them, copies the files, and sets HASATTACHMENT on the target. Copy failures
		// are only logged.
		Enumeration enum1 = attDetails.keys();                                                           
		String attachments="";
		String attSize="";
		ArrayList attachList=new ArrayList();
		long createdTime=System.currentTimeMillis();
		for(int j=0; j<attDetails.size(); j++)                                                           
		{                                                                             
			Long attID=(Long)enum1.nextElement();
		    ArrayList list = (ArrayList)attDetails.get(attID);
		    attachList.add(list);
		    String attachName=(String)list.get(0);
		    attachments=attachments+","+attachName;
			logger.log(Level.FINE , " attachments >> {0} attachName {1}",new Object[]{attachments,attachName});
			Long attachSize=(Long)list.get(1);
			attSize=attSize+","+attachSize.toString();
			
		}
		
		// This runs even when the chat has no attachments, passing empty lists.
		AttachmentUtil.getInstance().addAttachments(attachments, attSize, module,userId, origID, new Long(createdTime).longValue());
	
		
		if(attachList.size()>0){
			try{
			AttachmentUtil.getInstance().copyAttachments(attachList,createdTime,module,origID);
			if("Request".equals(module))
			{
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("WorkOrderStates");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), origID, QueryConstants.EQUAL));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
				DataAccess.update(updtQueryImpl);	
			}
			else if("Notifications".equals(module))
			{
				UpdateQueryImpl updtQueryImpl = new UpdateQueryImpl("Notification");
				updtQueryImpl.setCriteria(new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), origID, QueryConstants.EQUAL));
				updtQueryImpl.setUpdateColumn("HASATTACHMENT", true);
				DataAccess.update(updtQueryImpl);
			}
			}catch(Exception e){logger.log(Level.FINE,"Exception while copying files"+e);}
		}
	}
	
	/**
	 * Lists each cached chat with status, tech flag and participant names; the ID key is written
	 * as chaId.
	 */
	public JSONArray getCacheChats() throws Exception
	{
		JSONArray chatArray=new JSONArray();
		
		Object[] memoryChats=getMemoryChats();
		
		for(Object c : memoryChats)
		{
			Long chatId=(Long)c;
			HashMap chatMap=activeChats.get(chatId);
			String chatStatus=(String)chatMap.get("status");
			Boolean is_tech_chat = (Boolean)chatMap.get("is_tech_chat");
			
			JSONObject chatObj=new JSONObject();
			JSONObject userObj=new JSONObject();
			
			chatObj.put("chaId", chatId);
			chatObj.put("status",chatStatus);
			chatObj.put("is_tech_chat", is_tech_chat);
			
			ArrayList activeUsers=(ArrayList)chatMap.get("users");
			int size=activeUsers.size();
			
			for(int i=0;i<size;i++)
			{
				String userId=(String)activeUsers.get(i);
				userObj.put(userId, sdUtil.getUserName(new Long(userId)));
				
			}
			
			chatObj.put("users", userObj);
			chatArray.put(chatObj);
			
		}
		
		return chatArray;
	}
		
	/**
	 * Starts a requester chat after a chain of checks, each failure setting its own message key:
	 * request chats enabled, site not excluded, group allowed for the site and not excluded, under
	 * the open chat limit, and the user linked to the given request. Unlike performChatOperation,
	 * the result key is operationMesg.
	 */
	public JSONObject startRequesterChat(Long userId, JSONObject inputData, String sessionId, SDPAPIForm apiForm) throws Exception
	{
		JSONObject returnObj = new JSONObject();
		
		String result = "error";
		String operationMesg = null;
		
		Long workorderId = null;
		
		if(inputData.has("request"))
		{
			workorderId = new Long(inputData.getString("request"));
		}
		
		boolean is_new_req_chat_enabled = getIsNewReqChatEnabled();
		
		if(!is_new_req_chat_enabled && workorderId == null)
		{
			returnObj.put("result", result);
			returnObj.put("operationMesg", "sdp.common.operation.autherror");
			return returnObj;
		}
		
		Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
		
		boolean is_chat_enabled_for_site = true;
		if(siteId!=null && siteId!=-1L)
		{
			is_chat_enabled_for_site = isChatEnabledForTheSite( siteId);
		}
		
		if(is_chat_enabled_for_site)
		{
			boolean is_user_allowed_in_group = true;
			Long groupId = null;
			if(inputData.has("group"))
			{
				groupId = new Long(inputData.getString("group"));
				is_user_allowed_in_group = isRequesterAllowedInGroup(siteId, groupId);
				
			}
			
			if(is_user_allowed_in_group)
			{
				
				boolean is_chat_enabled_for_group = isChatEnabledForTheGroup(groupId);
				
				if(is_chat_enabled_for_group)
				{
					boolean isRequesterAllowedToInitChat = isRequesterAllowedToInitChat(userId);
					
					if(isRequesterAllowedToInitChat)
					{
						boolean is_user_wo_permitted = true;
						if(workorderId!=null)
						{
							is_user_wo_permitted = isUserAllowedForWorkOrder(userId, workorderId);
						}
						
						if(is_user_wo_permitted)
						{
							logger.log(Level.INFO,"input data for intiating new chat::::"+inputData);
							JSONObject chat_json=startNewChat(inputData, siteId, userId, sessionId, apiForm);				
							String chat_Id = chat_json != null ? chat_json.getString("id") : null;
							if(chat_Id!=null)
							{
								JSONObject output = new JSONObject();
								output.put("chat", chat_json);
								result = "success";
								new JSONObject();
								returnObj.put("output_obj", output);
								operationMesg = "api.chat.add.success";
							}
						}
						else
						{
							operationMesg = "api.chat.user.workorder.warning.message";
						}
					}
					else
					{
						operationMesg = "api.chat.maximum.count.warning.message";
						
					}
				}
				else
				{
					operationMesg = "api.chat.group.disabled.message";
					
				}
			}
			else
			{
				operationMesg = "api.chat.group.warning.message";
			}
			
		}
		else
		{
			operationMesg = "api.chat.site.disabled.message";
		}
		
		returnObj.put("result", result);
		returnObj.put("operationMesg", operationMesg);
		
		return returnObj;
	}	
	
	
	
	/**
	 * Stores a new ongoing tech chat with both technicians active, the second stamped one
	 * millisecond later. Returns its ID, or null on failure.
	 */
	private Long addNewTechChat(Long userId, Long toUserId) throws Exception
	{
		logger.log(Level.INFO,"user::::"+userId+" trying to chat with user:::: "+toUserId);
		
		Long chatId = null;
		
		
		try
		{
			long currentTime=new Long(System.currentTimeMillis());
			
			DataObject chatObj=DataAccess.constructDataObject();
			Row chatRow=new Row("Chat");
			
			chatRow.set("START", currentTime);
			chatRow.set("STATUS", getChatStatusID("ongoing"));
			chatRow.set("TITLE", "");
			chatRow.set("SENDERID", userId);
			chatRow.set("IS_TECH_CHAT", true);
	
			chatObj.addRow(chatRow);
	
			Row userStatus=new Row("ChatUsers");
			userStatus.set("USERID", userId);
			userStatus.set("STATUS", "active");
			userStatus.set("CHATID", chatRow.get("ID"));
			userStatus.set("TIME", currentTime);
			chatObj.addRow(userStatus);
	
			Row userStatus2=new Row("ChatUsers");
			userStatus2.set("USERID", toUserId);
			userStatus2.set("STATUS", "active");
			userStatus2.set("CHATID", chatRow.get("ID"));
			userStatus2.set("TIME", currentTime+1);
			chatObj.addRow(userStatus2);
	
			DataAccess.add(chatObj);
			
			chatId = (Long)chatRow.get("ID");
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return chatId;
	}
	
	
	/**
	 * Opens a chat with another technician, reusing an existing tech chat that has both users; a
	 * chat with oneself is refused. The chat is then cached, added to the session and echoed to
	 * the caller.
	 */
	public JSONObject startTechChat(JSONObject inputObj, Long userId, SDPAPIForm apiForm) throws Exception{
		JSONObject returnObj = new JSONObject();
		Long technicianId = inputObj.getLong("technician");
		Long chatId = null;
		String result = "error";
		String operationMesg = null;
		
		if(!(technicianId.toString()).equals(userId.toString())){
			ArrayList techList = new ArrayList();
			techList.add(userId);
			techList.add(technicianId);
			// Any tech chat where either user took part is read, and the loop keeps the first
			// whose participants include both.
			SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("Chat"));
			Join joinChatUser= new Join("Chat", "ChatUsers", new String[]{"ID"}, new String[]{"CHATID"}, Join.INNER_JOIN);
			sql.addJoin(joinChatUser);
			sql.addSelectColumn(Column.getColumn("Chat", "*"));
			sql.addSelectColumn(Column.getColumn("ChatUsers", "*"));
			Criteria chatCrit = new Criteria(new Column("Chat","IS_TECH_CHAT"), true, QueryConstants.EQUAL);
			Criteria userCrit = new Criteria(Column.getColumn("ChatUsers", "USERID"), techList.toArray(), QueryConstants.IN);
			sql.setCriteria(chatCrit.and(userCrit));
			DataObject chatObj=DataAccess.get(sql);
			Iterator chatItr;
			boolean tech_chat_exists = false;
			if(chatObj.containsTable("Chat")){
				chatItr=chatObj.getRows("Chat");
				while (chatItr.hasNext())
				{
					Row chatRow=(Row)chatItr.next();
					chatId = (Long)chatRow.get("ID");
					Criteria crit=new Criteria(new Column("ChatUsers","CHATID"),chatId,QueryConstants.EQUAL);
					Iterator chatUsersItr=chatObj.getRows("ChatUsers",crit);
					ArrayList list = new ArrayList();
					while(chatUsersItr.hasNext()){
						Row chatUserRow = (Row)chatUsersItr.next();
						Long techId = (Long)chatUserRow.get("USERID");
						list.add(techId);
					}
					if(list.contains(userId) && list.contains(technicianId)){
						tech_chat_exists = true;
						break;
					}
				}
			}
			if(!tech_chat_exists){
				chatId =  this.addNewTechChat(userId,technicianId);
			}
		}
		else{
			operationMesg = "sdp.common.operation.autherror";
		}
		if(chatId!=null){
			result = "success";
			operationMesg ="api.chat.add.success";
			ArrayList list = new ArrayList();
			list.add(userId.toString());
			list.add(technicianId.toString());
			this.addTechChatMap(chatId,list);
			returnObj.put("id",chatId.toString());
			this.addTechChatsIntoSession(apiForm,chatId);
			Message mesg = new Message("", 5000L, userId.toString(), "chat", "my_new_chat", chatId.toString());
			NotificationServlet.sendUserMessage(userId.toString(), mesg);
		}
		returnObj.put("result", result);
		returnObj.put("operation_message", operationMesg);
		return returnObj;
		
	}
	
	
	/**
	 * Caches a tech chat as Running with both users.
	 */
	private void addTechChatMap(Long chatId,ArrayList chatUsers){
		HashMap chatMap = new HashMap();
		chatMap.put("status","Running");
		chatMap.put("users",chatUsers);
		chatMap.put("is_tech_chat",true);
		activeChats.put(chatId,chatMap);
	}
	
	/**
	 * Reads the flag from the cache; the chat must already be cached.
	 */
	public boolean isTechChat(Long chatId){
		
		HashMap chatMap=activeChats.get(chatId);
		return (Boolean)chatMap.get("is_tech_chat");		
	}
	
	/**
	 * Lists the user's tech chats, ordered by the time of their latest message and each marked
	 * with an unread count of 0 or 1. Reading stops once every unread chat has been seen and at
	 * least five chats have been listed.
	 */
	public JSONArray getUserRecentChats(Long userId) throws Exception
	{
		
		JSONArray chatAray= new JSONArray();
		
		SelectQuery selectQuery=new SelectQueryImpl(new Table("Chat"));
		Join chatUsersJoin=new Join("Chat","ChatUsers",new String[]{"ID"},new String[]{"CHATID"},Join.LEFT_JOIN);
		selectQuery.addJoin(chatUsersJoin);
		selectQuery.addSelectColumn(new Column("Chat","ID"));
		selectQuery.addSelectColumn(new Column("Chat","IS_TECH_CHAT"));
		selectQuery.addSelectColumn(new Column("ChatUsers","ID"));
        selectQuery.addSelectColumn(new Column("ChatUsers","CHATID"));
        selectQuery.addSelectColumn(new Column("ChatUsers","USERID"));
		
        Criteria crit=new Criteria(Column.getColumn("ChatUsers","USERID"),userId,QueryConstants.EQUAL);
		Criteria techCrit = new Criteria(Column.getColumn("Chat","IS_TECH_CHAT"), true, QueryConstants.EQUAL);
        selectQuery.setCriteria(crit.and(techCrit));
	
		DataObject chatObj=DataAccess.get(selectQuery);
		ArrayList chatList= new ArrayList();
		Iterator iter=chatObj.getRows("Chat");
		String chatStr="";
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			Long chatId = (Long)row.get("ID");
			if("".equals(chatStr)){
				chatStr = (chatId).toString();
			}
			else{
				chatStr = chatStr+","+chatId.toString();
			}
			chatList.add(chatId);
		}
		int len = chatList.size();
		if(len>0){
			JSONObject chatCountObj = TechnicianSpaceUtil.getInstance().getChatNotificationCount(new Long(userId));
			Integer chatCount = (Integer)chatCountObj.get("count");
			JSONArray chatArray = (JSONArray)chatCountObj.get("chat_array");	
			
			int chat_count_size =  chatArray.length();
			
			ArrayList newChatList = new ArrayList();
			// For example, chats 5 and 9 give IN (5,9). Grouping by chat with MAX(TIME), in
			// descending order, puts the most recently active chat first.
			String query = "SELECT Chat_Info.CHATID, MAX(Chat_Info.TIME) FROM Chat_Info WHERE  (Chat_Info.CHATID IN ("+chatStr+"))  GROUP BY Chat_Info.CHATID ORDER BY 2 DESC";
		    Connection conn = null;
		    Statement stmt = null;
		    ResultSet rs = null;
		    try
		    {
		        conn = RelationalAPI.getInstance().getConnection();
		        stmt=conn.createStatement();
		        rs = stmt.executeQuery(query);
		        int missed_chat_count = 0;
		        int count = 1;
		        // For example, with no unread chats the counts match from the start, so the loop
		        // stops after the fifth chat. With two unread chats it continues until both are
		        // seen.
		        while (rs.next()){
		        	 Long chatId = rs.getLong("CHATID");
		        	 if(isChatIdExists(chatId,chatArray)){
		        		 missed_chat_count++;
		        	 }
		        	 newChatList.add(chatId);
		        	 if(missed_chat_count==chat_count_size){
		        		 if(count>=5){
		        			 break;
		        		 }
		        	 }
		        	 count++;
		        }

		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace();
		    	throw e;
		    }
		    finally
		    {
		        if(conn!=null)try {conn.close();stmt.close();rs.close();} catch (Exception e) {}
		    }
		    
		    
		    int newLen = newChatList.size();
		    if(newLen>0){
		    	Table chatUsersTable = new Table ("ChatUsers" ); 
		    	SelectQuery sq1=new SelectQueryImpl(chatUsersTable);
		    	sq1.addSelectColumn(new Column("ChatUsers","ID"));
	            sq1.addSelectColumn(new Column("ChatUsers","CHATID"));
	            sq1.addSelectColumn(new Column("ChatUsers","USERID"));
	            Column.getColumn("ChatUsers","USERID");
	            
	            Criteria crit1=new Criteria(Column.getColumn("ChatUsers","CHATID"),newChatList.toArray(),QueryConstants.IN);
	        	sq1.setCriteria(crit1);
	        	DataObject chatObj1=DataAccess.get(sq1);
	        	for(int j=0;j<newLen;j++){
	        		JSONObject chat_Obj = new JSONObject();
	        		Long chatId = (Long)newChatList.get(j);
		        	Long otherTechId = null;
		        	Criteria userCrit=new Criteria(Column.getColumn("ChatUsers","CHATID"),chatId,QueryConstants.EQUAL);;
		    		Iterator userIter=chatObj1.getRows("ChatUsers",userCrit);;
		    		while(userIter.hasNext()){
		    			Row chatUserRow = (Row)userIter.next();
		    			Long techUserId = (Long)chatUserRow.get("USERID");
		    			if(!(userId.toString()).equals(techUserId.toString())){
		    				otherTechId = techUserId;
		    				break;
		    			}
		    		}
		    					    		
		    		int unreadCount = 0;
		    		
		    		if(isChatIdExists(chatId,chatArray)){
		    			unreadCount = 1;
		    		}
		    		// Assumes every listed chat has another participant; the other user's name
		    		// becomes the title.
		    		JSONObject requesterObj = getChatUserObject(new Long(otherTechId), null,true);
		    		chat_Obj.put("title",sdUtil.getUserName(new Long(otherTechId)));
		    		chat_Obj.put("requester", requesterObj);
		    		chat_Obj.put("id",chatId);
		    		chat_Obj.put("is_tech_chat",true);
		    		chat_Obj.put("unread_count",unreadCount);
		    		chatAray.put(chat_Obj);
	        		
	        	}
		    }
		}
		return chatAray;
		
	
	}
	
	/**
	 * Records an unread tech chat for a user. The cache holds user ID mapped to {count,
	 * chat_array}, and each chat is counted once. For example, two messages in chat 7 give count
	 * 1, and a later chat 8 gives count 2. Each new entry also writes a Chat_Notifications row.
	 */
	public void updateChatNotifCount(Long fromUserId, Long toUserId, Long chatId) throws Exception{

		JSONObject chatJSON = null;
		try{
			HashMap chatNotifMap = (HashMap)CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
			if(chatNotifMap!=null){
				chatJSON = (JSONObject)chatNotifMap.get(toUserId);
			}
			else{
				chatNotifMap = new HashMap();
			}
			if(chatJSON==null){
				addChatNotification(fromUserId,toUserId,chatId);
				chatJSON = new JSONObject();
				JSONArray chatArray = new JSONArray();
				chatArray.put(chatId);
				chatJSON.put("count",1);
				chatJSON.put("chat_array",chatArray);
				chatNotifMap.put(toUserId,chatJSON);
				CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT",chatNotifMap, null);
			}
			else{
				JSONArray chatArray = (JSONArray)chatJSON.get("chat_array");
				if(!isChatIdExists(chatId,chatArray)){
					addChatNotification(fromUserId,toUserId,chatId);
					Integer count = (Integer)chatJSON.get("count");
					count++;
					chatArray.put(chatId);
					chatJSON.put("count",count);
					chatJSON.put("chat_array",chatArray);
					chatNotifMap.put(toUserId,chatJSON);
					CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT",chatNotifMap, null);

				}	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares the IDs as strings so that Long instances match by value.
	 */
	private boolean isChatIdExists(Long chatId,JSONArray chatArray){
		boolean value = false;
		int len = chatArray.length();
		for(int i=0;i<len;i++){
			Long id = (Long)chatArray.get(i);
			if((chatId.toString()).equals(id.toString())){
				value = true;
				break;
			}
		}
		return value;
		
		
	}
	
	/**
	 * Stores one unread-notification row. Errors are printed only, so the cached count may change
	 * without a row.
	 */
	private void addChatNotification(Long fromUserId,Long toUserId,Long chatId) throws Exception{
		try{
			DataObject chatObj=DataAccess.constructDataObject();
			Row row=new Row("Chat_Notifications");
	
			row.set("CHATID", chatId);
			row.set("FROM_USER", fromUserId);
			row.set("TO_USER", toUserId);
	
			chatObj.addRow(row);
			DataAccess.add(chatObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		
	}

    /**
     * Clears one chat's unread marker for a user: removes it from chat_array, decrements count
     * without going below 0, and deletes the matching rows. Nothing changes if the chat was not
     * marked.
     */
    private void updateChatNotificationCount(Long userId, Long chatId) throws Exception {
        try{
            HashMap chatNotifUserMap = (HashMap) CacheUtil.getFromCache("USER_CHAT_NOTIFICATION_COUNT");
            if(chatNotifUserMap != null){
                JSONObject chatNotifJSON = (JSONObject) chatNotifUserMap.get(userId);
                if(chatNotifJSON != null && chatNotifJSON.has("count") && chatNotifJSON.has("chat_array")){
                    JSONArray chatArray = (JSONArray) chatNotifJSON.get("chat_array");
                    int len = chatArray.length();
                    for(int i=0;i<len;i++){
                        Long arrayChatId = (Long) chatArray.get(i);
                        if(chatId.toString().equals(arrayChatId.toString())){
                            chatArray.remove(i);

                            Integer chatCount  = (Integer) chatNotifJSON.get("count");
                            if(chatCount > 0){
                                chatCount = chatCount -1;
                            }
                            chatNotifJSON.put("count",chatCount);
                            chatNotifJSON.put("chat_array",chatArray);

                            chatNotifUserMap.put(userId, chatNotifJSON);
                            CacheUtil.addToCache("USER_CHAT_NOTIFICATION_COUNT",chatNotifUserMap, null);

                            deleteChatNotifRows(chatId,userId);
                            break;
                        }
                    }
                }
            }

        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception when updating user chat notification count"+userId,e);
        }
    }

    /**
     * Deletes the unread rows for this chat and recipient only.
     */
    private void deleteChatNotifRows(Long chatId,Long toUserId) throws Exception{
        try{
            Criteria del_crit = new Criteria(Column.getColumn("Chat_Notifications", "CHATID"),chatId,0);
            del_crit = del_crit.and(new Criteria(Column.getColumn("Chat_Notifications", "TO_USER"),toUserId,0));

            DataAccess.delete(del_crit);
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while deleting chatNotifications Rows");
        }
    }

    /**
     * Adds the chat ID to the session's tech chat list once, creating the list when absent.
     */
    private void addTechChatsIntoSession(SDPAPIForm apiForm,Long chatId) throws Exception{
        HttpSession session = apiForm.getHttpWrapper().getSession();
        ArrayList techList = (ArrayList) session.getAttribute("USER_TECH_CHATS");
        if(techList == null){
            techList = new ArrayList();
            techList.add(chatId);
        }
        else{
            if(!techList.contains(chatId)){
                techList.add(chatId);
            }
        }
        session.setAttribute("USER_TECH_CHATS", techList);
    }

    /***
     *
     * Consider tech chat operations only for all the chat related actions and not for chat configurations
     */
    public boolean isChatOperationEnabled(Long userId,String userType,String action) throws Exception{
        // Technicians may send messages in and remove tech chats even when general chat is off or
        // they are excluded. All other cases follow isChatEnabled.
        if("Technician".equals(userType) && ("new_message".equals(action) || "remove_chat".equals(action))){
            return true;
        }
        else{
            return isChatEnabled(userId,userType);
        }
    }

    /**
     * Returns a new list of the IDs marked online as technicians. Errors yield the IDs kept so
     * far.
     */
    private ArrayList filterOfflineTechs(ArrayList techList) throws Exception{
        ArrayList newTechList = new ArrayList();
        try{
            int len = techList.size();
            for(int j = 0;j < len;j++){
                String techId = (String) techList.get(j);
                if(techUtil.isTechnicianOnline(new Long(techId),"Technician")){
                    newTechList.add(techId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return newTechList;
    }

    /**
     * Builds request fields from a chat without creating anything: requester, subject, HTML
     * description, chat type and created date. A chat with no messages throws.
     */
    public JSONObject getChatRequestInfo(Long chatId,Long userId) throws Exception{
        JSONObject returnObj = new JSONObject();
        
        String chatStatus = getChatStatus(chatId);

        JSONObject chatObj = getChatInformation(0,0,chatId.toString(),"A",null,null);
        JSONArray messages = chatObj.getJSONArray("messages");

        Long created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");

        String chat_requesterId = getChatRequesterID(chatId);

        String woDesc = getWODescriptionContent(messages,true,userId);

        String userName = "";
        if(chat_requesterId != null){
            userName = sdUtil.getUserName(new Long(chat_requesterId));
        }

        String subject = "Chat #"+chatId+" from "+userName;

        returnObj.put("requester", userName);
        returnObj.put("requester_id", chat_requesterId);
        returnObj.put("subject", subject);
        returnObj.put("description", woDesc);
        returnObj.put("chat_type", chatStatus);
        
        if(created_time != null){
            returnObj.put("createddate", DateTime.longdateToString(created_time, "dd MMM yyyy, HH:mm:ss"));
        }
        return returnObj;
    }

    // Active chats read the time from the message transcript, closed chats from the stored chat information.
    public Long getChatCreatedTime(Long chatId) throws Exception{
        // The chat must be cached for getChatStatus, and it must have at least one message or the
        // read throws.
        Long created_time = null;
        JSONArray messages = new JSONArray();
        String chatStatus = getChatStatus(chatId);
        if(!"Completed".equals(chatStatus) && !"Dropped".equals(chatStatus)){
           messages = getMesgTransJSON(chatId);
           created_time = messages.getJSONObject(0).getLong("time");
        }
        else{
            JSONObject chatObj = getChatInformation(0,0,chatId.toString(),"A",null,null);
            messages = chatObj.getJSONArray("messages");
            created_time = messages.getJSONObject(0).getJSONObject("time").getLong("value");
        }
        return created_time;
    }

    /**
     * True when the technician belongs to any excluded group.
     */
    private boolean isUserInExcludeGroupList(Long techId)throws Exception{
        boolean value = false;
        ArrayList exclude_groupslist = getExcludeGroupsList();
        ArrayList techGroupList = ServiceDeskUtil.getInstance().getGroupsForTechnician(techId);
        int group_len = exclude_groupslist.size();
        for(int i=0;i<group_len;i++){
            Long groupId =  (Long) exclude_groupslist.get(i);
            if(techGroupList.contains(groupId)){
                value = true;
                break;
            }
        }
        return value;
    }

    /**
     * When the chosen group is excluded, removes its members from the list in place, walking
     * backwards so removals do not skip entries.
     */
    private ArrayList filterExcludeGroupTechs(ArrayList techList,Long groupId)throws Exception{
        try{
            ArrayList exclude_groupslist = getExcludeGroupsList();
            if(exclude_groupslist.contains(groupId)){
                int len = techList.size();
                for(int j = len - 1;j >= 0;j--){
                    String techId = (String) techList.get(j);
                    ArrayList techGroupList = sdUtil.getGroupsForTechnician(new Long(techId));
                    if(techGroupList.contains(groupId)){
                        techList.remove(techId);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return techList;
    }


    /**
     * Tells only this user's own clients to close the chat.
     */
    private void intimateRemoveChat(Long chatId,Long userId) throws Exception {
        try{
            Message remove_chat_mesg = new Message("", 5000L, userId.toString(), "chat", "my_chat_closed", chatId.toString());
            NotificationServlet.sendUserMessage(new String(userId.toString()), remove_chat_mesg);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True when the user has no login name, or when their current type no longer fits the chat: a
     * requester in a tech chat, or a technician in a requester chat. Errors yield false.
     */
    private boolean isUserConverted(boolean is_tech_chat,Long userId) throws Exception{
        boolean isConverted = false;
        try{
            String loginName = (String) sdUtil.getLoginNameFor(userId);
            if(loginName == null){
                isConverted = true;
            }
            else{
                String user_type = sdUtil.getUserType(userId);
                if(is_tech_chat && "Requester".equals(user_type)){
                    isConverted = true;
                }else if(!is_tech_chat && "Technician".equals(user_type)){
                    isConverted = true;
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return isConverted;
    }

    /**
     * Removes users whose type no longer fits the chat, walking backwards so that index removals
     * stay valid.
     */
    private ArrayList filterConvertedUsers(boolean is_tech_chat,ArrayList usersList) throws Exception{
        try{
            int len = usersList.size();
            for(int i=len-1;i>=0;i--){
                String userId = (String) usersList.get(i);
                boolean is_user_converted = isUserConverted(is_tech_chat,new Long(userId));
                if(is_user_converted){
                    usersList.remove(i);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return usersList;
    }

    /**
     * Removes the requester if they are now a technician and the technician if they are now a
     * requester, using the cached chat users.
     */
    private ArrayList filterReqTechChatConvertedUsers(Long chatId, ArrayList usersList) throws Exception{
        try{
            String chat_requesterId = getChatRequesterID(chatId);
            if(chat_requesterId != null){
                boolean chat_requester_converted = isUserConverted(false, new Long(chat_requesterId));
                if(chat_requester_converted){
                    usersList.remove(chat_requesterId);
                }
            }

            String chat_techId = getChatTechnicianID(chatId);
            if(chat_techId != null){
                boolean chat_tech_converted = isUserConverted(true, new Long(chat_techId));
                if(chat_tech_converted){
                    usersList.remove(chat_techId);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return usersList;
    }

    /**
     * Builds a script tag that loads the external chat script from the server's current scheme and
     * web URL, inserted before the page's first script.
     */
    private String getExternalChatSnippet() throws Exception{
        String sdp_source = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/scripts/initialize-external-sdpchat.js";
        StringBuilder snippetBuilder = new StringBuilder();
        snippetBuilder.append("<script type='text/javascript'> \n var d=document;");
        snippetBuilder.append("s=d.createElement('script');" +"s.type='text/javascript';\n");
        snippetBuilder.append("s.defer=true;" +"s.src='"+sdp_source+"';\n");
        snippetBuilder.append("t=d.getElementsByTagName('script')[0];" +"t.parentNode.insertBefore(s,t);\n</script>");
        String snippet =  snippetBuilder.toString();
        return snippet;
    }
}
