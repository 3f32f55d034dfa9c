/*
 * Reads the helpdesk's mail settings from configuration tables, tests incoming mail connections
 * and keeps a cache of sent message IDs. For JavaMail, tryFolderConnection turns stored host, port
 * and protocol rows into session properties and a POP3 or IMAP store, then returns the opened
 * folder in a map keyed by "connresult" and other names; tryIncomingEWSServer does the same with
 * an ExchangeService and a one-item inbox search. The JavaMail path uses negative result codes and
 * the EWS path uses 301 to 305 and 400, and getMailErrorMessage turns both kinds into resource
 * bundle text. Most table reads go through CacheUtil keys registered with their table names, and a
 * message-ID LRU cache seeded from the Notification table lets isNotificationMail recognise IDs
 * already recorded there. Callers that keep a connection open must later hand the returned folder
 * and store to closeResources.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

/**
 * <p>
 * Provides utility functions to fetch IncomingMailServer details, set SMTPAuthentication, etc
 * </p>
 *
 */
public class MailUtilities {
    
    /**
     * Single shared instance, created on the first call to getInstance and reused after that.
     */
    private static MailUtilities mailutilities = null;
    private Logger logger = Logger.getLogger(MailUtilities.class.getName());
    
    /** Creates a new instance of MailUtilities */
    private MailUtilities() {
    }
    
    public static MailUtilities getInstance() {
        if (mailutilities == null) {
            mailutilities = new MailUtilities();
        }
        return mailutilities;
    }
    
    /**
     * <p>
     * Connects to the configured incoming mail store and opens the mailbox folder, closing the resources if told to.
     * </p>
     *
     * <pre>
     * MailUtilities.getInstance().tryFolderConnection(false);
     * the returned HashMap will contain the ReturnCode (int) for the key "connresult".
     * If connresult = 1, it means that the Folder was successfully opened from the Store.
     * If it is any other value, some error has occurred.
     * MailUtilities.getInstance().closeResources(folderObj,storeObj);
     * </pre>
     *
     * @param closeResource (whether or not to close resources when connection is successful)
     */
    
    public HashMap tryFolderConnection(boolean closeResource) {
        // Folder and store stay null until they are opened, so every failure branch below can call
        // closeResources, which skips null arguments.
        Folder folder = null;
        Store store = null;
        HashMap connMap = new HashMap();
        // Result codes set below: -10 settings could not be read, -31 login rejected, -30 other
        // store error, -33 certificate path error, -32 unknown host, -35 connection refused, -40
        // folder could not be opened, 1 success.
        int conRes = 0;
        boolean isIMAP = false;
        String host = null;
        String username = null;
        String password = null;
        String mailbox = null;
        String protocol = null;
        // Default used only until TLSENABLED is read; on the failure path the method returns
        // before this value is used.
        String tls = "false";
        int port = 0;
        
        try {
            // Each setting is read as a single column value through DBUtilities; no criteria are
            // passed for IncomingMailServer and CommonMailProperties.
            host = (String) DBUtilities.getInstance().getResultObject("IncomingMailServer", null, "HOSTNAME");
            username = (String) DBUtilities.getInstance().getResultObject("IncomingMailServer", null, "USERNAME");
            password = (String) DBUtilities.getInstance().getResultObject("IncomingMailServer", null, "USERPWD");
            mailbox = (String) DBUtilities.getInstance().getResultObject("CommonMailProperties", null, "MAILBOX");
            Long portid = (Long) DBUtilities.getInstance().getResultObject("IncomingMailServer", null, "PORTID");
            logger.log(Level.INFO, "portid : " + portid);
            // PORTID on the server row points to a MailPortDetails row that holds the protocol,
            // port number and TLS flag. Comparator 0 is used throughout this class to match a
            // column against a value.
            Criteria ct = new Criteria(Column.getColumn("MailPortDetails","PORTID"), portid, 0);
            protocol = (String) DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "EMAILTYPE");
            // The protocol is put in the map as soon as it is known, so a -10 result caused by a
            // later read can still carry it.
            connMap.put("protocol", protocol);
            // PORT is stored as a Long. A missing value throws NullPointerException here, which
            // the catch below turns into -10, as it does for a missing TLSENABLED value on the
            // next read.
            port = ((Long) DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "PORT")).intValue();
            logger.log(Level.INFO, "protocol : " + protocol);
            tls = DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "TLSENABLED").toString();
            logger.log(Level.INFO, " tlsenabled : " + tls);
        } catch (Exception etn) {
            logger.log(Level.INFO, "Error in getting mail fetching information.");
            etn.printStackTrace();
            conRes = -10;
            connMap.put("connresult", conRes);
            return connMap;
        }
        
        logger.log(Level.INFO, "host : " + host);
        logger.log(Level.INFO, "username : " + username);
        logger.log(Level.INFO, "mailbox : " + mailbox);
        logger.log(Level.INFO, "protocol : " + protocol);
        logger.log(Level.INFO, "port : " + port);
        
        // Only the SSL protocols get an explicit socket factory. With fallback set to false, the
        // connection fails rather than dropping to a plain socket. Plain pop3 and imap use
        // JavaMail defaults, and STARTTLS is set only for imaps.
        Properties props = new Properties();
        String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
        if (protocol.equalsIgnoreCase("pop3s")) {
            props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
            props.setProperty("mail.pop3.socketFactory.fallback", "false");
            props.setProperty("mail.pop3.socketFactory.port", new Integer(port).toString());
            props.setProperty("mail.pop3.port", new Integer(port).toString());
        } else if (protocol.equalsIgnoreCase("imaps")) {
            props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
            props.setProperty("mail.imap.socketFactory.fallback", "false");
            props.setProperty("mail.imap.socketFactory.port", new Integer(port).toString());
            props.setProperty("mail.imap.port", new Integer(port).toString());
            if (tls.equalsIgnoreCase("true")) {
                props.setProperty("mail.imap.starttls.enable", "true");
            } else {
                props.setProperty("mail.imap.starttls.enable", "false");
            }
        }
        try {
            // Additional properties are applied after the defaults above, so a configured property
            // with the same name replaces them. If loading them fails, the error is logged and the
            // connection goes ahead with the defaults.
            checkAndAddMailProperties(protocol, props);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting additional mail properties.  Hence not setting any additional mail properties.", e);
        }
        // A new session built from these properties with no Authenticator; credentials reach the
        // server through the URLName and the explicit connect call instead.
        Session session = Session.getInstance(props, null);
        try {
            Boolean isDebuggerEnabled;
            try {
                // setDebug unboxes the value, so a null MAILDEBUG throws here, is caught and
                // logged, and leaves debugging off without failing the connection attempt.
                isDebuggerEnabled = (Boolean) getCommonMailProperties().get("maildebug");
                session.setDebug(isDebuggerEnabled);
            } catch (Exception e) {
                logger.log(Level.INFO ,"Exception while fetching the maildebug value from commonmailproperties "+e.getMessage());
            }
            // An empty file part is given because the folder is chosen later by name through
            // getFolder.
            URLName url = new URLName(protocol, host, port, "", username, password);
            // The protocol name picks the store class, ignoring case. isIMAP is returned in the
            // success map so callers can tell which store type they got.
            if (protocol.equalsIgnoreCase("pop3s")) {
                store = new POP3SSLStore(session, url);
                isIMAP = false;
            } else if (protocol.equalsIgnoreCase("imaps")) {
                store = new IMAPSSLStore(session, url);
                isIMAP = true;
            } else if (protocol.equalsIgnoreCase("pop3")) {
                store = new POP3Store(session, url);
                isIMAP = false;
            } else if (protocol.equalsIgnoreCase("imap")) {
                store = new IMAPStore(session, url);
                isIMAP = true;
            }
            
            logger.log(Level.INFO, "Obtained mail store from session.");
            
            store.connect(host, port, username, password);
        } catch (AuthenticationFailedException afe) {
            logger.log(Level.INFO, "Check if the username and password are correct");
            afe.printStackTrace();
            closeResources(folder, store);
            conRes = -31;
            connMap.put("connresult", conRes);
            return connMap;
        } catch (MessagingException mexcep) {
            closeResources(folder, store);
            logger.log(Level.INFO, "Exception when connecting to store.");
            conRes = -30;
            mexcep.printStackTrace();
            // Certificate validation failures are detected from the text of the exception rather
            // than its type, and they return -33 before the cause checks below.
            if (mexcep.toString().contains("PKIX")) {
                conRes = -33;
                connMap.put("connresult", conRes);
                return connMap;
            }
            // UnknownHostException and ConnectException are unrelated types, so at most one of
            // these two checks can change the default -30.
            if (mexcep.getCause() instanceof UnknownHostException) {
                conRes = -32;
            }
            if (mexcep.getCause() instanceof ConnectException) {
                conRes = -35;
            }
            connMap.put("connresult", conRes);
            return connMap;
        }
        try {
            // The folder name comes from MAILBOX in CommonMailProperties. It is opened READ_WRITE,
            // so callers can change message flags through it.
            folder = store.getFolder(mailbox);
            folder.open(Folder.READ_WRITE);
            // The success map carries the session, store, folder, mailbox name and isIMAP flag so
            // callers can keep working on the open connection.
            conRes = 1;
            connMap.put("connresult", conRes);
            connMap.put("session", session);
            connMap.put("isIMAP", isIMAP);
            connMap.put("storeObj", store);
            connMap.put("mailbox", mailbox);
            connMap.put("folderObj", folder);
        } catch (MessagingException folderExcep) {
            logger.log(Level.INFO, "Exception when trying to open folder.");
            folderExcep.printStackTrace();
            closeResources(folder, store);
            conRes = -40;
            connMap.put("connresult", conRes);
            return connMap;
        }
        // When closeResource is true, the store and folder placed in the map are closed before
        // returning, so the map is then useful only for its result code and protocol.
        if (closeResource) {
            closeResources(folder, store);
        }
        return connMap;
    }
    
    
    /**
     * <p>
     * Adds the additional mail properties configured for the given protocol.
     * </p>
     */
    public void checkAndAddMailProperties(String protocol, Properties props) throws Exception {
        
        // The iterator of Row objects may be null when nothing is configured for the protocol.
        // Rows with a null name or value are skipped, and a later row with the same name
        // overwrites an earlier one.
        Iterator iter = ServiceDeskUtil.getInstance().getAdditionalMailProperties(protocol);
        if (iter != null) {
            while (iter.hasNext()) {
                Row tempRow = (Row) iter.next();
                String propName = (String) tempRow.get("PROPNAME");
                String propValue = (String) tempRow.get("PROPVALUE");
                if (propName != null && propValue != null) {
                    
                    logger.log(Level.INFO, "Property to be added : {0}, value : {1}", new String[]{propName, propValue});
                    props.setProperty(propName, propValue);
                    
                }
            }
        }
    }
    
    /**
     * <p>
     * Closes the folder and store if they are in use.
     * </p>
     *
     */
    public void closeResources(Folder folder, Store store) {
        // The folder is closed before its store. folder.close(false) does not expunge, so messages
        // marked deleted stay on the server. Any exception is logged and not thrown, and an
        // exception while closing the folder skips the store close.
        try {
            logger.log(Level.INFO, "Before closing folder in closeResources");
            if (folder != null && folder.isOpen()) {
                logger.log(Level.INFO, "folder is open so closing...");
                folder.close(false);
            }
            logger.log(Level.INFO, "before closing store");
            if (store != null && store.isConnected()) {
                logger.log(Level.INFO, "store is connected so closing...");
                store.close();
            }
        } catch (Exception xcep) {
            logger.log(Level.INFO, "Exception when closing folder/store");
            xcep.printStackTrace();
        }
    }
    
    /**
     * <p>
     * Returns true or false based on SMTP AUTHENTICATION
     * </p>
     *
     */
    public boolean isSMTPAuthRequired() throws Exception{
       // Checks the setting with no helpdesk filter, matching any GlobalConfig row with this
       // category and parameter.
       return isSMTPAuthRequired(null);
    }
    
    /**
     * Reads from the cached GlobalConfig DataObject rather than querying the table. A missing row
     * leaves "false", and Boolean.parseBoolean accepts only "true" in any case, so "TRUE" gives
     * true while "yes" gives false.
     */
    public boolean isSMTPAuthRequired(Long helpdeskID)  throws Exception{
        String data = "false";
        DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail", 0);
        Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REQUIRE_AUTHENTICATION", 0);
        ct1 = ct1.and(ct2);
        if(helpdeskID != null) {
            // With a helpdesk ID, only that helpdesk's row can match.
            ct1 = ct1.and(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskID, 0); 
        }
        Object obj = globalDO.getValue("GlobalConfig", "PARAMVALUE", ct1);
        if (obj != null) {
            data = obj.toString();
        }
        logger.log(Level.INFO, " Is SMTP Authentication Required : {0}", data);
        return Boolean.parseBoolean(data);
    }
    
    /**
     * <p>
     * Sets SMTP AUTHENTICATION data in the GlobalConfig Table
     * </p>
     *
     * @param isRequired
     */
    public void setSMTPAuthentication(boolean isRequired) throws Exception{
        // Queries the table directly rather than the cache. It inserts a new row when none matches
        // and otherwise changes PARAMVALUE on the first matching row. HELPDESKID is not set. Any
        // failure is logged and rethrown to the caller.
        try{
            String gconCategory = "SMTPOutgoingMail";
            String gconParameter = "REQUIRE_AUTHENTICATION";
            // Stored as the text "true" or "false", which isSMTPAuthRequired parses back.
            String data = isRequired + "";
            String table = "GlobalConfig";
            
            SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
            sq.addSelectColumn(Column.getColumn(table,"*"));
            Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), gconCategory, 0);
            Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter, 0);
            ct1 = ct1.and(ct2);
            sq.setCriteria(ct1);
            
            DataObject dObject = DataAccessUtil.getInstance().get(sq);
            if(dObject.isEmpty()){
                Row row = new Row(table);
                row.set("CATEGORY",gconCategory);
                row.set("PARAMETER",gconParameter);
                row.set("PARAMVALUE",data);
                dObject.addRow(row);
                ResourcesUtil.getInstance().add(dObject);
            }else{
                Row row = dObject.getFirstRow(table);
                row.set("PARAMVALUE",data);
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
                ResourcesUtil.getInstance().update(dObject);
            }
            
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occured while setting SMTPAuthentication");
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * <p>
     * Returns DataObject containing incoming mail details
     * </p>
     */
    public DataObject getIncomingMailServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        // The whole table is loaded on a cache miss and stored under a fixed key registered with
        // the table name, so the cached copy is tied to that table through CacheUtil.
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
        if(mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria) null);
            CacheUtil.addToCache("INCOMING_MAIL_SERVER",mailDO,tableNames);
        }
        return mailDO;
    }
    /**
     * Same cache-or-load pattern as the incoming mail server details, for the EWS server table.
     */
    public DataObject getIncomingEWSServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("IncomingEWSServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("INCOMING_EWS_SERVER");
        if(mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria) null);
            CacheUtil.addToCache("INCOMING_EWS_SERVER",mailDO,tableNames);
        }
        return mailDO;
    }
    /**
     * <p>
     * Returns DataObject of MailPortDetails
     * </p>
     *
     */
    public DataObject getMailPortDetails() throws Exception {
        
        // Same cache-or-load pattern for the port table that tryFolderConnection reads protocol,
        // port and TLS values from.
        DataObject portDO = (DataObject) CacheUtil.getFromCache("MAIL_PORT_DETAILS");
        if (portDO == null) {
            portDO = DataAccessUtil.getInstance().get("MailPortDetails", (Criteria) null);
            List tableNames = new ArrayList();
            tableNames.add("MailPortDetails");
            CacheUtil.addToCache("MAIL_PORT_DETAILS", portDO, tableNames);
        }
        return portDO;
    }
    /**
     * Same cache-or-load pattern for the outgoing mail server table.
     */
    public DataObject getOutgoingMailServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("OutgoingMailServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("OUTGOING_MAIL_SERVER");
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("OutgoingMailServer", (Criteria) null);
            CacheUtil.addToCache("OUTGOING_MAIL_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }
    /**
     * Same cache-or-load pattern for the outgoing EWS server table.
     */
    public DataObject getOutgoingEWSServerDetails() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("OutgoingEWSServer");
        DataObject mailDO = (DataObject) CacheUtil.getFromCache("OUTGOING_EWS_SERVER");
        if (mailDO == null) {
            mailDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria) null);
            CacheUtil.addToCache("OUTGOING_EWS_SERVER", mailDO, tableNames);
        }
        return mailDO;
    }
    /**
     * Same cache-or-load pattern for the outgoing alias table.
     */
    public DataObject getOutgoingMailAliases() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("OutgoingMailAliases");
        DataObject aliasDO = (DataObject) CacheUtil.getFromCache("OUTGOING_MAIL_ALIASES");
        if (aliasDO == null) {
            aliasDO = DataAccessUtil.getInstance().get("OutgoingMailAliases", (Criteria) null);
            CacheUtil.addToCache("OUTGOING_MAIL_ALIASES", aliasDO, tableNames);
        }
        return aliasDO;
    }
    
    public void addToMessageIdCache(String messageId,Long sentTime) throws Exception {
        // String literals are interned, so this locks the same object as getMessageIdCache. When
        // the cache does not exist yet, it is seeded from the Notification table first, and the
        // new ID is added after that.
        synchronized ("MESSAGE_ID_CACHE") {
            Integer cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
            if ( cacheSize == null) {
                getMessageIdCache();
            }
            CacheUtil.addToLRUCache("MESSAGE_ID_CACHE", messageId,sentTime,null);
        }
    }
    
    
    /**
     * Returns the smallest sent time in the message-ID cache. The stored minimum is recalculated
     * only when it is no longer among the cached values, for example after eviction, and the cache
     * is not empty. With cached times {500, 300, 900} and a stored minimum of 200 that has been
     * evicted, the loop finds 300 and stores it. With an empty cache, the stored value, which may
     * be null, is returned unchanged.
     */
    public Long fetchLeastTimeFromCache() throws Exception {
        LinkedHashMap cachedObject = getMessageIdCache();
        Long cachedSentTime = (Long) CacheUtil.getFromCache("MESSAGEID_LEAST_TIME");
        if((cachedObject != null) && ((!cachedObject.containsValue(cachedSentTime))) && (!cachedObject.isEmpty())) {
            cachedSentTime = null;
            Iterator iter = cachedObject.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String,Long> e = (Map.Entry)iter.next();
                Long time = (Long)e.getValue();
                if(cachedSentTime == null) {
                    cachedSentTime = time;
                }
                else {
                    if(cachedSentTime.longValue() > time.longValue()) {
                        cachedSentTime = time;
                    }
                }
            }
            // Stored with no table list, so it is not tied to a table.
            CacheUtil.addToCache("MESSAGEID_LEAST_TIME", cachedSentTime, null);
        }
        return cachedSentTime;
    }
    
    /**
     * A null messageId gives false. An ID in the LRU cache gives true at once. Otherwise the sent
     * time is compared with the oldest cached time: a newer mail is taken as not a notification,
     * an older one is looked up in the Notification table, and an equal time gives false without a
     * lookup. With an oldest time of 1000, sentTime 1500 gives false and sentTime 800 queries the
     * table.
     */
    public boolean isNotificationMail(String messageId, Long sentTime) throws Exception {
        boolean isNotificationMail = false;
        if (messageId!=null) {
            if(CacheUtil.checkLRUCacheContainsKey("MESSAGE_ID_CACHE",messageId)){
                return true;
            }
            Long cachedSentTime = fetchLeastTimeFromCache();
            if(cachedSentTime == null) {
                // With no cached times, the threshold becomes 0, so any positive sent time gives
                // false without a database query.
                cachedSentTime = 0L;
            }
            if (sentTime > cachedSentTime) {
                isNotificationMail = false;
            }
            else if(sentTime < cachedSentTime) {
                try{
                    DataObject notDO = DataAccessUtil.getInstance().get("Notification",new Criteria(Column.getColumn("Notification", "MESSAGEID"),messageId,0,false));
                    // A lookup failure is logged and counts as not a notification.
                    if(!notDO.isEmpty() && notDO.containsTable("Notification")){
                        isNotificationMail = true;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
                }
            }
        }
        return isNotificationMail;
    }
    
    
    /**
     * Seeds the LRU cache once, using a check outside the lock and again inside it, so concurrent
     * callers do not load the table twice. It then returns the cache contents mapping message ID
     * to notification date.
     */
    public LinkedHashMap getMessageIdCache() throws Exception{
        Integer cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
        if ( cacheSize == null) {
            synchronized ("MESSAGE_ID_CACHE") {
                cacheSize = CacheUtil.getLRUCacheSize("MESSAGE_ID_CACHE");
                if (cacheSize == null) {
                    int cacheCount = 1000;
                    // The 1000 above is replaced by the cache's configured maximum size, so the
                    // seed query never returns more rows than the cache can hold.
                    cacheCount = CacheUtil.getLRUCacheMaxSize("MESSAGE_ID_CACHE");
                    SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Notification"));
                    sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
                    sqlImpl.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
                    sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
                    sqlImpl.setRange(new Range(0, cacheCount));
                    // Sorting on NOTIFICATIONID in descending order, together with the range,
                    // loads the most recent notifications.
                    sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Notification","NOTIFICATIONID"),false));
                    DataObject messageDO = DataAccessUtil.getInstance().get(sqlImpl);
                    Iterator iter = messageDO.getRows("Notification");
                    while (iter.hasNext()) {
                        Row messageRow = (Row) iter.next();
                        CacheUtil.addToLRUCache("MESSAGE_ID_CACHE",(String)messageRow.get("MESSAGEID"), (Long)messageRow.get("NOTIFICATIONDATE"),null);
                    }
                }
            }
        }
        LinkedHashMap cachedObject = new LinkedHashMap();
        // Gives callers a LinkedHashMap of the LRU contents; fetchLeastTimeFromCache scans its
        // values.
        cachedObject = CacheUtil.getLRUCacheAsLinkedHashMap("MESSAGE_ID_CACHE");
        return cachedObject;
    }
    /**
     * Lock object shared by every instance for loading the incoming alias table.
     */
    private static Integer syncInt = new Integer(1);
    public  DataObject getIncomingMailAliases() throws Exception {
        ArrayList list2 = new ArrayList(1);
        list2.add("IncomingMailAliases");
        DataObject dobj = (DataObject) CacheUtil.getFromCache("INCOMING_MAIL_ALIASES");
        // Checked once without the lock and again inside it, using the overload that takes the
        // table list, so only one thread loads the table on a miss.
        if (dobj == null) {
            synchronized (syncInt) {
                dobj = (DataObject)CacheUtil.getFromCache("INCOMING_MAIL_ALIASES", list2);
                if (dobj == null) {
                    Criteria crit = null;
                    dobj = DataAccessUtil.getInstance().get("IncomingMailAliases", crit);
                    CacheUtil.addToCache("INCOMING_MAIL_ALIASES", dobj,list2);
                }
            }
        }
        return dobj;
    }
    /**
     * Loads the settings row through the cache, falling back to ResourcesUtil on a miss. The row
     * is taken with null criteria, and five of its columns are copied into a map under short
     * lower-case keys, such as "maildebug" for MAILDEBUG, which other methods here read.
     */
    public HashMap getCommonMailProperties() throws Exception{
        HashMap propsMap = new HashMap();
        ArrayList tableNames = new ArrayList();
        tableNames.add("CommonMailProperties");
        DataObject propsDO = (DataObject) CacheUtil.getFromCache("COMMONMAILPROPERTIES",tableNames,true);
        if(propsDO == null){
            propsDO = ResourcesUtil.getInstance().get("CommonMailProperties",(Criteria)null);
            CacheUtil.addToCache("COMMONMAILPROPERTIES",propsDO,tableNames);
        }
        Row row = propsDO.getRow("CommonMailProperties",(Criteria)null); 
        propsMap.put("fetchinterval", row.get("MAILFETCHINTERVAL"));
        propsMap.put("mailbox",row.get("MAILBOX"));
        propsMap.put("disablenewrequest",row.get("DISABLENEWREQUEST"));
        propsMap.put("exceptionlist",row.get("EXCEPTIONLIST"));
        propsMap.put("maildebug",row.get("MAILDEBUG"));
        return propsMap;
    }
    /**
     * Returns "javamail" when an enabled IncomingMailServer row exists and "ews" when an enabled
     * IncomingEWSServer row exists. EWS is checked second, so it wins when both are enabled, and
     * the result is null when neither is. The cache key is tied to both tables.
     */
    public String getSelectedIncomingServer() throws Exception {
        String incomingServer = null; 
        ArrayList tableNames = new ArrayList();
        tableNames.add("IncomingMailServer");
        tableNames.add("IncomingEWSServer");
        incomingServer = (String) CacheUtil.getFromCache("SELECTED_INCOMINGSERVER",tableNames,true);
        if(incomingServer == null){
            Criteria cri = new Criteria(new Column("IncomingMailServer", "ISENABLED"), true, 0);
            DataObject mailAPIDO = DataAccessUtil.getInstance().get("IncomingMailServer", cri);
            if(!mailAPIDO.isEmpty()) {
                incomingServer = "javamail";
            }
            cri = new Criteria(new Column("IncomingEWSServer", "ISENABLED"), true, 0);
            DataObject ewsAPIDO = DataAccessUtil.getInstance().get("IncomingEWSServer", cri);
            if(!ewsAPIDO.isEmpty()) {
                incomingServer = "ews";
            }
            CacheUtil.addToCache("SELECTED_INCOMINGSERVER",incomingServer,tableNames);
        }
        return incomingServer;
    }
    
    /**
     * Same selection rule as the incoming server, applied to the outgoing tables: "ews" wins when
     * both are enabled, and the result is null when neither is.
     */
    public String getSelectedOutgoingServer() throws Exception {
        String outgoingServer = null; 
        ArrayList tableNames = new ArrayList();
        tableNames.add("OutgoingMailServer");
        tableNames.add("OutgoingEWSServer");
        outgoingServer = (String) CacheUtil.getFromCache("SELECTED_OUTGOINGSERVER",tableNames,true);
        if(outgoingServer == null){
            Criteria cri = new Criteria(new Column("OutgoingMailServer","ISENABLED"), true, 0);
            DataObject mailAPIDO = DataAccessUtil.getInstance().get("OutgoingMailServer", cri);
            if(!mailAPIDO.isEmpty()) {
                outgoingServer = "javamail";
            }
            cri = new Criteria(new Column("OutgoingEWSServer","ISENABLED"), true, 0);
            DataObject ewsAPIDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", cri);
            if(!ewsAPIDO.isEmpty()) {
                outgoingServer = "ews";
            }
             CacheUtil.addToCache("SELECTED_OUTGOINGSERVER",outgoingServer,tableNames);
        }
        return outgoingServer;
    }
    /**
     * Does nothing when the table has no row. interval must parse as a Long, or
     * NumberFormatException is thrown before anything is saved. The fetch interval is written
     * separately to every helpdesk, and the cached CommonMailProperties data is removed before the
     * remaining fields are updated. Boolean.valueOf gives true only for "true" in any case, and
     * gives false for null.
     */
    public void setCommonMailProperties(String interval,String disablenewRequest,String exceptionList,String mailDebug) throws Exception{
        DataObject dobj = DataAccessUtil.getInstance().get("CommonMailProperties",(Criteria)null);
        if(!dobj.isEmpty()){
            Row propRow = dobj.getRow("CommonMailProperties",(Criteria)null);
            propRow.set("MAILDEBUG",Boolean.valueOf(mailDebug));
            updateFetchIntervalInAllPortals(Long.valueOf(interval));
            ArrayList tableNames = new ArrayList();
            tableNames.add("CommonMailProperties");
            CacheManager.getCacheRepository().removeCachedData(tableNames);
            propRow.set("DISABLENEWREQUEST",Boolean.valueOf(disablenewRequest));
            propRow.set("EXCEPTIONLIST",exceptionList);
            dobj.updateRow(propRow);
            ResourcesUtil.getInstance().update(dobj);
        }
    }
  
    /**
     * Unboxing is safe because tryIncomingEWSServer puts "connresult" in the map on both its
     * success and failure paths.
     */
    public int testIncomingEWSServer() {    
        HashMap connMap = tryIncomingEWSServer();
        return (Integer)connMap.get("connresult");
    }
  
    /**
     * Reads the EWS row with no criteria, points an ExchangeService at its URL with the stored
     * credentials, and searches the inbox. On success it returns code 1 with the live service. Any
     * exception becomes a code from getEWSErrorIdForException.
     */
    public HashMap tryIncomingEWSServer() 
    {
        HashMap connMap = new HashMap();
        int conRes = 0;
        ExchangeService service = new ExchangeService();
        try {	
            DataObject ewsDO = DataAccessUtil.getInstance().get("IncomingEWSServer",(Criteria)null);
            Row incomingRow = ewsDO.getRow("IncomingEWSServer");
            String ewsURL = (String)incomingRow.get("SERVERURL");
            String ewsUsername = (String)incomingRow.get("USERNAME");
            String ewsPassword = (String)incomingRow.get("USERPWD");
            logger.log(Level.INFO, "ewsurl::"+ewsURL);
            service.setUrl(new URI(ewsURL));
            ExchangeCredentials credentials;
            // A user name of the form DOMAIN\\user carries the domain
            final int domainIndex = ewsUsername.indexOf("\\");
            // Splits at the first backslash. For example, "SALES\agent1" gives domain "SALES" and
            // user name "agent1", and a name with no backslash is sent with no domain.
            if (domainIndex != -1){
                String domain = ewsUsername.substring(0, domainIndex);
                ewsUsername = ewsUsername.substring(domainIndex+1);
                credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
            }else{
                credentials = new WebCredentials(ewsUsername, ewsPassword);
            }
            service.setCredentials(credentials);
            Boolean isDebuggerEnabled = (Boolean) getCommonMailProperties().get("maildebug");
            // When debugging is on, every trace flag is turned on and each trace line goes to this
            // class's logger.
            if(isDebuggerEnabled) {
                service.setTraceEnabled(true);
                service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
                service.setTraceListener(new ITraceListener(){
                    public void trace(final String traceType,final String traceMessage){
                        logger.log(Level.INFO, "Type:"+ traceType + " Message:"+ traceMessage);
                    }
                });
            }
            // An ItemView of one item keeps the test request small; reaching this line without an
            // exception shows the URL and credentials were accepted.
            final FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, new ItemView(1));
            findResults.getTotalCount();
            conRes = 1 ;
            connMap.put("connresult", conRes);
            connMap.put("service", service); 
        }catch(Exception ex){
            ex.printStackTrace();
            conRes = getEWSErrorIdForException(ex);
            connMap.put("connresult", conRes);
        } 
        return connMap;
    }
    
    
    /**
     * Searches the text of the innermost cause, and the first match decides the result. An HTTP
     * 401 gives 301, a 404 gives 302, an unknown host gives 303, no route gives 304, and a
     * NullPointerException whose outer message mentions a failed request gives 305; anything else
     * gives 400. For example, a chain ending in java.net.UnknownHostException gives 303.
     */
    public Integer getEWSErrorIdForException(Exception ex) {
        int conRes = 400;
        final String rootCause = getRootException(ex).toString();
        if(rootCause.contains("(401)Unauthorized")) {
            return 301;
        }
        if(rootCause.contains("(404)Not Found")) {
            return 302;
        }
        if(rootCause.contains("java.net.UnknownHostException")) {
            return 303; 
        }
        if(rootCause.contains("java.net.NoRouteToHostException")) {
            return 304; 
        }
        if(rootCause.contains("NullPointerException") && ex.getMessage().contains("The request failed. null")) {
            return 305; 
        }
        return conRes;
    } 
    
    
    /**
     * Opens and immediately closes the JavaMail connection, returning only its result code.
     */
    public int testIncomingServer() {    
        HashMap connMap = tryFolderConnection(true);
        int connresult = (Integer)connMap.get("connresult");
        return connresult;
    }
    
    /**
     * Always sets mail.smtp.auth in props. When authentication is required, it joins
     * OutgoingMailServer to SMTPAuthLoginInfo on SERVERID and then to PasswordInfo on PASSWORDID,
     * using join type 1, and builds the authenticator from the first login name and password
     * found. When authentication is not required, it returns null.
     */
    public SMTPAuthenticator getSMTPAuthenticator(Properties props) throws Exception{
        SMTPAuthenticator authenticator = null;
        if (getInstance().isSMTPAuthRequired()) {
            props.put("mail.smtp.auth", "true");
            String tableName = "OutgoingMailServer";
            String tableName1 = "SMTPAuthLoginInfo";
            String tableName2 = "PasswordInfo";
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            sq.addSelectColumn(Column.getColumn(tableName, "SERVERID"));
            sq.addSelectColumn(Column.getColumn(tableName, "HOSTNAME"));
            sq.addSelectColumn(Column.getColumn(tableName, "ALTERNATEHOSTNAME"));
            sq.addSelectColumn(Column.getColumn(tableName, "PORTID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "SERVERID"));
            sq.addSelectColumn(Column.getColumn(tableName1, "LOGINNAME"));
            sq.addSelectColumn(Column.getColumn(tableName1, "PASSWORDID"));
            sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
            sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINPASSWORD"));
            String[] baseColumns = {"SERVERID"};
            Join j1 = new Join(tableName, tableName1,baseColumns,baseColumns,1);
            sq.addJoin(j1);
            baseColumns = new String[]{"PASSWORDID"};
            Join j2 = new Join(tableName1, tableName2,baseColumns,baseColumns,1);
            sq.addJoin(j2);
            DataObject outgoingDO = DataAccessUtil.getInstance().get(sq);
            String userName = null;
            String passWord = null;
            // If the join brings back no login or password rows, the matching value stays null and
            // the authenticator is still built with it.
            if(outgoingDO.containsTable("SMTPAuthLoginInfo")){
                userName = (String) outgoingDO.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME");
            }
            if(outgoingDO.containsTable("PasswordInfo")){
                passWord =(String)outgoingDO.getFirstValue("PasswordInfo","DOMAINPASSWORD"); 
            }    
            authenticator = new SMTPAuthenticator(userName,passWord);
        } else {
            props.put("mail.smtp.auth", "false");
        }
        return authenticator;
    }  
    
    /**
     * Counts the messages in the configured mailbox through JavaMail, or the total inbox count
     * through EWS. Any failure leaves the result null.
     */
    public Long getPendingMailCount() {
        Long pendingMailCount = null;
        String mailServer;
        try {
            mailServer = getSelectedIncomingServer();
            // Any value other than "javamail", including null when no server is enabled, goes to
            // the EWS branch.
            if ("javamail".equals(mailServer)) {
                HashMap connMap = tryFolderConnection(false);
                int conRes = (Integer) connMap.get("connresult");
                if (conRes == 1) {
                    Folder folder = (Folder) connMap.get("folderObj");
                    try {
                        int count = folder.getMessageCount();
                        pendingMailCount = new Long(count);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally  {
                        // Runs whether or not the count succeeded, because
                        // tryFolderConnection(false) left the folder and store open.
                        closeResources((Folder)connMap.get("folderObj"), (Store)connMap.get("storeObj"));
                    }
                }
            }
            else {
                try {
                    HashMap ewsMap = tryIncomingEWSServer();
                    int connRes = (Integer)ewsMap.get("connresult");
                    if(connRes == 1){
                        ExchangeService service = (ExchangeService) ewsMap.get("service");
                        int offset = 0;
                        int number_of_emails_to_fetch = 2;
                        // Only the total count of the search result is used; the view size of 2
                        // limits how many items the server sends back.
                        final ItemView view = new ItemView(number_of_emails_to_fetch, offset);
                        final FindItemsResults<Item> inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);
                        final int total_msg_count = inboxEmailResults.getTotalCount();
                        pendingMailCount = new Long(total_msg_count);
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
      return pendingMailCount;
  }
    
    /**
     * Follows getCause until it returns null and returns the last throwable in the chain; a
     * throwable with no cause is returned as is.
     */
    public static Throwable getRootException(Throwable exception){
        Throwable rootException = exception;
        while(rootException.getCause()!= null){
            rootException=rootException.getCause();
        }
        return rootException;
    }
    
    /**
     * Looks up text in the current user's resource bundle. Several EWS codes reuse the JavaMail
     * messages: 301 shares the login text of -31, 303 the unknown-host text of -32, 304 the
     * connection text of -35, and 305 the text of 302. If the lookup throws, a fixed English
     * message is returned.
     */
    public String getMailErrorMessage(int errorCode){
        try{
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            switch (errorCode) {
                case -31:
                    return bnd.getString("sdp.admin.testmail.incoming.31");
                case -40:
                    return bnd.getString("sdp.admin.testmail.incoming.40");
                case -10:
                    return bnd.getString("sdp.admin.testmail.incoming.10");
                case -33:
                    return bnd.getString("sdp.admin.testmail.incoming.33");
                case -32:
                    return bnd.getString("sdp.admin.testmail.incoming.32");
                case -35:
                    return bnd.getString("sdp.admin.testmail.incoming.35");
                case 301:
                    return bnd.getString("sdp.admin.testmail.incoming.31");
                case 302:
                    return bnd.getString("sdp.admin.testmail.incoming.302");
                case 303:
                    return bnd.getString("sdp.admin.testmail.incoming.32");
                case 304:
                    return bnd.getString("sdp.admin.testmail.incoming.35");
                case 305:
                    return bnd.getString("sdp.admin.testmail.incoming.302");
                case 400:
                    return bnd.getString("sdp.admin.testmail.incoming.30");
                default:
                    return bnd.getString("sdp.admin.testmail.error");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "Unknown Error occurred. Please refer to logs";
    }
    
    
    /**
     * The update has no criteria and is applied to every helpdesk through MDHSettings. Failures
     * are only logged, so setCommonMailProperties continues after them.
     */
    public void updateFetchIntervalInAllPortals(Long mailFetchInterval){
        UpdateQuery updateQuery = new UpdateQueryImpl("CommonMailProperties");
        updateQuery.setUpdateColumn("MAILFETCHINTERVAL", mailFetchInterval);
        try {
            MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public boolean isMailServerRunning() throws Exception {
        // EWS is checked first, and the JavaMail check runs only when EWS is not running.
        if(isMailServerRunning("ews") || isMailServerRunning("javamail")) {
            return true;
        }
        return false;
    }
    
    /**
     * Uses the cached server details and reads ISRUNNING from the enabled row. A server type other
     * than "ews" or "javamail", an empty table or no enabled row all give false.
     */
    public boolean isMailServerRunning(String mailServerType) throws Exception{
        Boolean isRunning = false;
        if("ews".equals(mailServerType)){
            DataObject mailDO = getIncomingEWSServerDetails();
            if(!mailDO.isEmpty()){
                Criteria enabledCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, 0);
                Row isRunningRow = mailDO.getRow("IncomingEWSServer",enabledCriteria);
                if(isRunningRow != null){
                    isRunning = (Boolean) isRunningRow.get("ISRUNNING");
                }
            }
        }else if ("javamail".equals(mailServerType)) {
            DataObject mailDO = getIncomingMailServerDetails();
            if(!mailDO.isEmpty()){
                Criteria enabledCriteria = new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, 0);
                Row isRunningRow = mailDO.getRow("IncomingMailServer",enabledCriteria);
                if(isRunningRow != null){
                    isRunning = (Boolean) isRunningRow.get("ISRUNNING");
                }
            }
        }
        return isRunning;
    }
    
    /**
     * Clears ISRUNNING on every row of the chosen table, since no criteria are set. An unknown
     * type leaves the query null and nothing is written, and update failures are only logged.
     */
    public void stopMailServer(String mailServerType){
        UpdateQuery updateQuery = null; 
        if("ews".equals(mailServerType)){
            updateQuery = new UpdateQueryImpl("IncomingEWSServer");
            updateQuery.setUpdateColumn("ISRUNNING", false);
        }else if("javamail".equals(mailServerType)){
            updateQuery = new UpdateQueryImpl("IncomingMailServer");
            updateQuery.setUpdateColumn("ISRUNNING",false);
        }
        try{
            if(updateQuery != null){
                ResourcesUtil.getInstance().update(updateQuery);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Whitespace counts as empty, so "  " gives true, as does null.
     */
    public static boolean isNullOrEmpty(String object) {
          if(object==null) {
              return true;
          }else {
          return "".equals(object.trim());
          }
      }
}
