/*
 * Extends the base chat utility with per-account rules. The chosen account ids are stored in
 * Chat_Exclude_Accounts, sent to the client with their names inside the chat_settings object, and
 * read back from that object to decide whether a requester's account may chat. Saving settings
 * first forces off the values of disabled features and then hands them to the base class, while
 * the saved account list keeps only ids of existing accounts. Chat requests also gain the
 * requester's site and account, and the technician list for a chat is taken from that chat's site.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChatUtil extends ChatUtil {

    private static Logger logger = Logger.getLogger(MSPChatUtil.class.getName());

    protected MSPChatUtil() {
        super();
    }

    /**
     * Holder idiom: the static block runs when getInstance first touches this class, and the JVM
     * runs class initialisation once per class. A configured subclass is preferred and a plain
     * MSPChatUtil is the fallback. If the lookup or cast throws, the error is logged, instance
     * stays null and getInstance returns null.
     */
    private static class ObjectHolder {
        public static MSPChatUtil instance;
        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPChatUtil) ServiceDeskUtil.getUtilClassInstance("SDP_API_CHAT_UTIL", null);
                if(instance == null) {
                    instance = new MSPChatUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPChatUtil:",e);
            }
        }
    }

    public static MSPChatUtil getInstance() {
        return ObjectHolder.instance;
    }

    /**
     * Add table "Chat_Exclude_Accounts"
     */
    @Override
    protected ArrayList getTablesList() {
        // The table list from the superclass is extended in place, so the account table is handled
        // together with the base chat tables.
        ArrayList tablesList = super.getTablesList();
        tablesList.add("Chat_Exclude_Accounts");
        return tablesList;
    }

    /**
     * Account details is added to the chat settings object
     */
    @Override
    protected JSONObject buildChatSettingsObj() {
        JSONObject chatSettingsObj = super.buildChatSettingsObj();

        try {
            // The account array is attached to the "chat_settings" object built by the superclass.
            // Any exception, including a missing "chat_settings" key, is printed and the
            // superclass object is returned without the array.
            JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
            JSONArray accountArray = new JSONArray();

            //Query to get the excluded-included accounts
            SelectQueryImpl sql_accounts = new SelectQueryImpl(Table.getTable("Chat_Exclude_Accounts"));
            sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts","ACCOUNTID"));
            sql_accounts.addSelectColumn(Column.getColumn("Chat_Exclude_Accounts","ID"));
            DataObject accountObject = ResourcesUtil.getInstance().get(sql_accounts);
            // With no stored rows the array stays empty, so the client always receives
            // "exclude_include_accounts", even when it holds no entries.
            if(accountObject.containsTable("Chat_Exclude_Accounts")) {

                //Get all the account details
                Map accountTable = AccountUtil.getInstance().getAllAccounts_ReadOnly();

                //Get all the accounts details and build JSONArray to pass it for the client
                Iterator accounts_iter = accountObject.getRows("Chat_Exclude_Accounts");
                while(accounts_iter.hasNext()) {
                    Row row = (Row)accounts_iter.next();
                    Long accountId = (Long)row.get("ACCOUNTID");

                    JSONObject accountObj = new JSONObject();
                    accountObj.put("id", accountId);
                    // Only ids are stored, so names come from the account map. For an id missing
                    // from the map the value is null, and org.json's put then drops the key,
                    // giving {"id":7} with no "name".
                    accountObj.put("name", accountTable.get(accountId));

                    accountArray.put(accountObj);
                }
            }
            chatObj.put("exclude_include_accounts", accountArray);
            chatSettingsObj.put("chat_settings", chatObj);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return chatSettingsObj;
    }

    protected HashMap getAllQueueMap() throws Exception{
        return new HashMap(MSPDeskUtil.getInstance().getQueueListForAccounts(null));
    }

    /**
     * Get all the sites account list
     * 
     * @return
     * @throws Exception
     */
    protected Map getAllSiteMap() throws Exception {
        return AccountUtil.getInstance().getSiteAccountList(null, true, null, null, true);
    }

    /**
     * Save the added excluded-included details of accounts
     */
    @Override
    protected void addExcludedDetails(JSONObject chatSettingsObj, DataObject dataObject) throws Exception {

        // Base user-group and other excluded details are saved first. The account list below is
        // touched only when the client sent "exclude_include_accounts", so leaving the key out
        // keeps the stored rows.
        super.addExcludedDetails(chatSettingsObj, dataObject);

        //Adding the selected excluded-included accounts details
        if(chatSettingsObj.has("exclude_include_accounts")) {

            //Delete old rows
            deleteTableRows("Chat_Exclude_Accounts", "ACCOUNTID");

            //Add new rows
            JSONArray accountArray = chatSettingsObj.getJSONArray("exclude_include_accounts");
            int size = accountArray.length();

            ArrayList exclude_account_list = new ArrayList();
            if(size > 0) {
                Map allAccounts = AccountUtil.getInstance().getAllAccounts_ReadOnly();
                //To check the account ids sent from the client against the existing accounts
                JSONArray newAccountArray = new JSONArray();  //Temp : JSONArray to store the accountId's

                for(int i=0; i<size; i++) {

                    JSONObject obj = accountArray.getJSONObject(i);
                    // Ids arrive as strings and are parsed with new Long, so a non-numeric id
                    // throws NumberFormatException and stops the save.
                    String id = obj.getString("id");

                    // Ids that are not existing accounts are dropped. For example,
                    // [{"id":"5"},{"id":"99"}] with only account 5 existing leaves newAccountArray
                    // as [5] and size as 1.
                    if(allAccounts.containsKey(new Long(id))) {
                        newAccountArray.put(new Long(id));
                        exclude_account_list.add(new Long(id));
                    }
                }

                // size is reset to the count of accepted ids, so when no id matches, addTableRows
                // is not called at all.
                size = newAccountArray.length();
                if(size > 0) {   //Add the selected(available) accountId's data to Chat_Exclude_Accounts
                    addTableRows("Chat_Exclude_Accounts", "ACCOUNTID", newAccountArray, size);
                }
            }

        }
    }

    /*Override methods for MSP users include-exclude accounts && sites starts from here*/

    @Override
    public synchronized boolean isChatEnabled(Long userId, String userType) throws Exception {

        boolean isChatEnabled = super.isChatEnabled(userId, userType);

        // The account check can only narrow a result the base class has already allowed, and only
        // for users of type "Requester".
        if(isChatEnabled && "Requester".equals(userType)) {
            Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
            // Requesters with no account (null or -1) keep the base result.
            if(accountId != null && accountId != -1) {
                isChatEnabled = isChatEnabledForTheAccount(accountId);
            }
        }
        return isChatEnabled;
    }

    /**
     * To check whether the chat is enabled for the requesters account
     * 
     * @param accountId
     * @return
     * @throws Exception
     */
    public synchronized boolean isChatEnabledForTheAccount(Long accountId) throws Exception {

        // The criteria string chooses how list membership is read. For a list [5], "INCLUDE" gives
        // true for account 5 and false for account 7. Any other value, such as "EXCLUDE", inverts
        // this: false for 5 and true for 7.
        boolean inList = false;
        if(accountId != null) {
            ArrayList exclude_accountslist = getExcludeAccountsList();//To get the excluded accounts list
            String crit = getChatCriteria();//To get the include-exclude criteria
            if(exclude_accountslist.contains(accountId)) {
                inList = true;
            }

            if("INCLUDE".equals(crit)) {
                return inList;
            }

            return !inList;
        }

        // A null account is never restricted.
        return true;
    }

    /**
     * Get the excluded included account list
     * 
     * @return
     * @throws Exception
     */
    private ArrayList getExcludeAccountsList() throws Exception {
        ArrayList accountsList = new ArrayList();
        // The list is read from the settings JSON, not from the table, so it holds the same ids
        // that buildChatSettingsObj wrote under "id". getLong boxes them as Long, which is what
        // lets contains match the Long accountId.
        JSONObject chatSettingsObj = getChatSettingsObj();
        JSONObject chatObj = chatSettingsObj.getJSONObject("chat_settings");
        if(chatObj.has("exclude_include_accounts")){

            JSONArray accountsArray = chatObj.getJSONArray("exclude_include_accounts");

            int len = accountsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject accountObj = accountsArray.getJSONObject(i);
                accountsList.add(accountObj.getLong("id"));
            }
        }

        return accountsList;
    }

    /*Override methods for MSP users include-exclude accounts && sites ends here*/

    /**
     * Adds Account Id and Site Id in the bean according to the SDP or MSP environment
     * 
     * @return
     * @throws Exception
     */
    @Override
    protected WorkOrder getPropertiesForCreateRequest(Long chatId, Long userId) throws Exception {
        MSPWorkOrder woProps = null;
        // The superclass result is cast to MSPWorkOrder, so it must be an MSPWorkOrder or this
        // throws ClassCastException.
        woProps = (MSPWorkOrder) super.getPropertiesForCreateRequest(chatId, userId);
        String chat_requesterId = getChatRequesterID(chatId);
        // Without a chat requester, the bean is returned with no account or site set.
        if (chat_requesterId != null) {
            Long accountId = null;
            // With sites enabled, the account is derived from the requester's site, and the site
            // is also set on the bean. Otherwise the account comes straight from the requester.
            if (ServiceDeskUtil.getInstance().isSiteEnabled()) {
                Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(new Long(chat_requesterId));
                accountId = AccountUtil.getInstance().getAccountForSite(siteId);
                woProps.setSiteID(siteId);
            } else {
                accountId = AccountUtil.getInstance().getRequesterAccount(new Long(chat_requesterId));
            }
            woProps.setAccountID(accountId);
        }
        return woProps;
    }
    
    public WorkOrder getWOBean() throws Exception {
        WorkOrder woBean = null;
        woBean = new MSPWorkOrder();
        return woBean;
    }
    

    /**
     *adding chat settings
     */
    @Override
    protected JSONObject getChatInputObj(JSONObject chatSettingsObj) throws Exception {
        JSONObject chatObj = super.getChatInputObj(chatSettingsObj);
        // When external chat is off, the flag is overwritten with the string "false", whatever the
        // base class put.
        if(!FeatureConfigurator.IS_EXTERNAL_CHAT_ENABLED) {
            chatObj.put("IS_EXT_CHAT_ENABLED",false+"");
        }
        return chatObj;
    }

    public ArrayList getModifiedTechList(Long chatID) throws Exception {
        // Reads the SITEID column of the Chat row whose ID equals chatID, then asks for the
        // logged-in technicians of that site.
        Long siteId = (Long) DBUtilities.getInstance().getResultObject("Chat",new Criteria(Column.getColumn("Chat","ID"), chatID, QueryConstants.EQUAL),"SITEID");
        return NotificationUtil.getInstance().getLogginedInSiteTechs(siteId);
    }

    @Override
    public JSONObject addChatSettings(JSONArray inputData, Long userId) throws Exception{
        // Only the first element of inputData is adjusted. Features that are switched off get
        // fixed values: criteria "EXCLUDE", no user groups and external chat "false".
        JSONObject chatSettingsObj = inputData.getJSONObject(0);

        if(!FeatureConfigurator.IS_INCLUDE_CRITERIA_ENABLED_IN_CHAT) {
            chatSettingsObj.put("include_exclude_criteria","EXCLUDE");
        }

        if(!FeatureConfigurator.IS_USER_GROUPS_ENABLED_IN_CHAT) {
            chatSettingsObj.put("exclude_include_user_groups",new JSONArray());
        }

        if(!FeatureConfigurator.IS_EXTERNAL_CHAT_ENABLED) {
            chatSettingsObj.put("is_ext_chat_enabled",false+"");
        }
        inputData.put(0,chatSettingsObj);
        return super.addChatSettings(inputData,userId);
    }
}
