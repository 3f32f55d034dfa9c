/*
 * Helper object for the telephony integration. It works out which technicians may use telephony,
 * and maps extensions and SIP users to user ids through SDUser queries that are cached. It saves
 * the telephony integration settings, reads them back to connect to or disconnect from
 * TelephonyServer, and records each call as a Call_History row. Ringing, pickup and hangup events
 * update that row by its ID. Zoho Telephony call logs and call notes come in as JSON payloads. A
 * missed call can optionally raise a request for the caller.
 */
package com.calvodex.servicedesk.telephony.util;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.telephony.TelephonyListener;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyUtil {

    /**
     * Single shared instance, created the first time getInstance is called.
     */
    private static TelephonyUtil teleUtil = null;

    private static Logger logger = Logger.getLogger(TelephonyUtil.class.getName());

    public TelephonyUtil() throws Exception {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static TelephonyUtil getInstance() throws Exception {
        if (teleUtil == null) {
            teleUtil = new TelephonyUtil();
        }
        return teleUtil;
    }

    /**
     * Decides whether the current session user can use telephony. The base answer is whether the
     * user id is in the set of telephony-enabled technicians. When Zoho Telephony is integrated,
     * set as the default service and CTI is on, that answer is replaced by the Zoho Telephony rule
     * further down.
     */
    public boolean getTelephonyEnabledForTech() throws Exception {
        boolean isTeleEnabled = false;
        HashSet<Long> telephonyEnabledList = new HashSet<>();
        telephonyEnabledList = (HashSet) CacheUtil.getFromCache("telephonyTechList");
        // The id of the logged-in user; the same id is used for both the set lookup and the Zoho
        // Telephony portal check.
        Long techId = ServiceDeskUtil.getInstance().getUserId();
        telephonyEnabledList = null;
        try {
            if (telephonyEnabledList == null) {
                ArrayList tableList = new ArrayList();
                // Fills the set from UserAdminUtil and caches it under telephonyTechList, with
                // PortalTechnicians and SDUser as its table list.
                telephonyEnabledList = new HashSet<>(UserAdminUtil.getInstance().gettelephonyEnabledTech());
                tableList.add("PortalTechnicians");
                tableList.add("SDUser");
                CacheUtil.addToCache("telephonyTechList", telephonyEnabledList, tableList);
                isTeleEnabled = (telephonyEnabledList.contains(techId));
            } else {
                isTeleEnabled = telephonyEnabledList.contains(techId);
            }
        } catch (Exception ee) {
            // On failure only the message is logged and isTeleEnabled stays false, so the Zoho
            // Telephony branch below can still grant access.
            logger.log(Level.SEVERE, "Exception while getting telephony enabled technicians : ", ee.getMessage());
        }
        // Only the Zoho Telephony service, as default and with CTI on, uses this rule; other
        // services return the set membership alone.
        if (IntegrationUtil.getInstance().isZohoTelephonyIntegrated() && "ZohoTelephony".equals(IntegrationUtil.getInstance().getDefaultTelephonyServiceName()) && ServiceDeskUtil.getInstance().isCTIEnabled()) {
            Boolean isTech = ZohoTelephonyUtil.getInstance().isTechinITPortal(techId);
            Boolean check = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("TELEPHONY_ENABLED_for_ZT", "ZOHOTELEPHONY"));
            // A false or missing TELEPHONY_ENABLED_for_ZT value turns off the per-technician
            // check, because Boolean.valueOf(null) is false. With check=false the result is just
            // isTech. With check=true the user must be in the enabled set and also be a technician
            // in the IT portal.
            Boolean isEnabedforZT = !check || isTeleEnabled;
            return isEnabedforZT && isTech;
        }
        return isTeleEnabled;
    }

    /**
     * Returns a map with the keys extNumber and sipUser taken from the user's SDUser row, or null
     * when there is no such row. Either value may be null. deregisterExtension handles the null
     * map by falling back to an empty extension.
     */
    public HashMap getTelephonyDetailsForTechId(Long techId) throws Exception {

        String extn = null;
        String sipUser = null;
        HashMap extnDetails = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), techId, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "SIPUSER"));
        sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
        DataObject techDO = DataAccessUtil.getInstance().get(sqImpl);
        // The criteria match a single USERID, so only one row is read.
        if (techDO.containsTable("SDUser")) {
            extnDetails = new HashMap();
            Row aaaUserRow = techDO.getRow("SDUser");
            extn = (String) aaaUserRow.get("EXTENSION");
            sipUser = (String) aaaUserRow.get("SIPUSER");
            extnDetails.put("extNumber", extn);
            extnDetails.put("sipUser", sipUser);

        }
        return extnDetails;
    }

    /**
     * Builds a map from user id to extension, covering only SDUser rows whose EXTENSION is not
     * null. The map is cached under CTI.TECHVSEXT with SDUser as its table list. When the query
     * returns no rows, an empty map is returned but not cached, so the next call queries again. On
     * an exception the stack trace is printed and whatever was built so far, or null, is returned.
     */
    public HashMap getTechIDtoExtensionMap() {

        HashMap techvsExt = null;
        try {
            techvsExt = (HashMap) CacheUtil.getFromCache("CTI.TECHVSEXT");
            if (techvsExt == null) {
                techvsExt = new HashMap();
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, QueryConstants.NOT_EQUAL));
                DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
                if (!teleTechDO.isEmpty()) {
                    if (teleTechDO.containsTable("SDUser")) {
                        Iterator rows = teleTechDO.getRows("SDUser");
                        while (rows.hasNext()) {
                            Row teleRow = (Row) rows.next();
                            Long techID = (Long) teleRow.get("USERID");
                            String ext = (String) teleRow.get("EXTENSION");
                            // A user has a single SDUser row, so each user id appears once.
                            techvsExt.put(techID, ext);
                        }
                        ArrayList table = new ArrayList();
                        table.add("SDUser");
                        CacheUtil.addToCache("CTI.TECHVSEXT", techvsExt, table);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return techvsExt;
    }

    /**
     * Tells whether a given technician can use telephony; a null id means the current session
     * user. The user counts as mapped when SDUser has an extension or a SIP user. For Zoho
     * Telephony with TELEPHONY_ENABLED_for_ZT true, the result is the mapping. With that flag
     * false or missing, the result is only whether the user is a technician in the IT portal. For
     * any other service, the result is the mapping, and only when the Telephony integration
     * service is enabled. When CTI is off, the result is always false.
     */
    public boolean isTelephonyEnabled(Long techID) throws Exception {
        if (techID == null) {
            techID = ServiceDeskUtil.getInstance().getUserId();
        }
        Boolean isEnabled = false;
        Boolean isMapped = false;
        if (ServiceDeskUtil.getInstance().isCTIEnabled() && techID != null) {
            // The user's rows come from the LRU user cache rather than a fresh query; the first
            // SDUser row supplies the extension and SIP user.
            DataObject techDetails = ServiceDeskUtil.getInstance().getUserFromLRUCache(techID);
            Row userRow = techDetails.getFirstRow("SDUser");
            isMapped = (userRow.get("EXTENSION") != null) || (userRow.get("SIPUSER") != null);
            if ("ZohoTelephony".equals(IntegrationUtil.getInstance().getDefaultTelephonyServiceName())) {
                Boolean isTech = ZohoTelephonyUtil.getInstance().isTechinITPortal(techID);
                Boolean consider = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("TELEPHONY_ENABLED_for_ZT", "ZOHOTELEPHONY"));
                isEnabled = consider ? isMapped : isTech;
            } else {
                isEnabled = IntegrationUtil.getInstance().isServiceEnabled("Telephony") ? isMapped : false;
            }
        }
        return isEnabled;
    }

    /**
     * The reverse of getTechIDtoExtensionMap: extension to user id, cached under CTI.EXTVSTECH.
     * The query reads SIPUSER, but only EXTENSION is used as the key. When two users share an
     * extension, the row read last wins. The empty-result and exception handling match
     * getTechIDtoExtensionMap.
     */
    public HashMap getExtensiontoTechIdMap() {
        HashMap extvsTech = null;
        try {
            extvsTech = (HashMap) CacheUtil.getFromCache("CTI.EXTVSTECH");
            if (extvsTech == null) {
                extvsTech = new HashMap();
                SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SDUser"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "SIPUSER"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "EXTENSION"));
                sqImpl.addSelectColumn(Column.getColumn("SDUser", "ENABLETELEPHONY"));
                sqImpl.setCriteria(new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, QueryConstants.NOT_EQUAL));
                DataObject teleTechDO = DataAccessUtil.getInstance().get(sqImpl);
                if (!teleTechDO.isEmpty()) {
                    if (teleTechDO.containsTable("SDUser")) {
                        Iterator rows = teleTechDO.getRows("SDUser");
                        while (rows.hasNext()) {
                            Row teleRow = (Row) rows.next();
                            Long techid = (Long) teleRow.get("USERID");
                            String ext = (String) teleRow.get("EXTENSION");
                            String sip = (String) teleRow.get("SIPUSER");
                            extvsTech.put(ext, techid);
                        }
                        ArrayList table = new ArrayList();
                        table.add("SDUser");
                        CacheUtil.addToCache("CTI.EXTVSTECH", extvsTech, table);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extvsTech;
    }

    /**
     * Returns the extensions known to getExtensiontoTechIdMap. keySet is a view backed by that
     * map, which may be the cached map itself.
     */
    public Set getTechExtensionList() throws Exception {
        HashMap techExt = getExtensiontoTechIdMap();
        if (techExt == null) {
            return null;
        }
        return techExt.keySet();
    }

    /**
     * Looks up the extension for a SIP user through a cached map from SIPUSER to EXTENSION, under
     * CTI.SIPVSEXT. The map is built only from rows that have an extension. A row with no SIP user
     * is stored under the null key, which HashMap allows.
     */
    public String getExtForSIP(String sip) {
        HashMap SIPvsExt = null;
        try {
            SIPvsExt = (HashMap) CacheUtil.getFromCache("CTI.SIPVSEXT");
            if (SIPvsExt == null) {
                DataObject teleTechDO = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "EXTENSION"), null, QueryConstants.NOT_EQUAL));
                if (!teleTechDO.isEmpty()) {
                    SIPvsExt = new HashMap();
                    Iterator rows = teleTechDO.getRows("SDUser");
                    while (rows.hasNext()) {
                        Row teleRow = (Row) rows.next();
                        String ext = (String) teleRow.get("EXTENSION");
                        String sipUser = (String) teleRow.get("SIPUSER");
                        Long userID = (Long) teleRow.get("USERID");
                        SIPvsExt.put(sipUser, ext);
                    }
                    ArrayList table = new ArrayList();
                    table.add("SDUser");
                    CacheUtil.addToCache("CTI.SIPVSEXT", SIPvsExt, table);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The matched extension is turned into a String with toString.
        return SIPvsExt.get(sip).toString();
    }

    /**
     * Entry point for saving a telephony service from submitted JSON. Services other than Custom
     * and ZohoTelephony connect to the server first, reading tLink, userName, password and port
     * with getString and getInt, which throw when a key is absent. Because the connection comes
     * first, a failed connection stops the settings from being saved. With updateDB true, the
     * settings are saved and the service name is set on TelephonyServer.
     */
    public void registerService(String serviceName, JSONObject data, TelephonyListener telephonyListener, boolean updateDB) throws Exception {
        try {
            if (!(serviceName.equals("Custom") || serviceName.equals("ZohoTelephony"))) {
                registerService(serviceName, data.getString("tLink"), data.optString("hostName"), data.getString("userName"), data.getString("password"), data.getInt("port"), telephonyListener);
            }
            if (updateDB) {
                updateDB(serviceName, data);
                TelephonyServer.getInstance().setServiceName(serviceName);
            }
        } catch (Exception ex) {

            logger.log(Level.INFO, "Exception while registering registerService ");
            // The exception is logged without its details and thrown again unchanged to the
            // caller.
            throw ex;
        }
    }

    /**
     * Builds the integration payload. An existing service id and connectionDetails action id are
     * reused, so saving updates the stored records instead of adding new ones. All exceptions are
     * printed and thrown.
     */
    private void updateDB(String serviceName, JSONObject data) {
        try {
            // Without a stored service id, a new Telephony service is described by name and
            // description. With one, only its id is sent, and its existing connectionDetails
            // action id is looked up for reuse.
            JSONObject serviceObject = new JSONObject();
            JSONObject configObject = new JSONObject();
            Long actionID = null;
            Long serviceID = IntegrationUtil.getInstance().getServiceID("Telephony");
            if (serviceID != null) {
                serviceObject.put("id", serviceID);
                actionID = IntegrationUtil.getInstance().getActionID("connectionDetails", serviceID);
            } else {
                serviceObject.put("name", "Telephony");
                serviceObject.put("description", "Telephony Integration for " + serviceName + " devices");
            }
            configObject.put("name", serviceName);
            // optBoolean gives false when createRequest is absent; addHangUpCallHistory reads this
            // flag to decide whether missed calls raise requests.
            configObject.put("createRequest", data.optBoolean("createRequest"));
            if (serviceName.equals("Custom")) {
                // For Custom the tLink field holds a script file path, and no connection action is
                // stored.
                configObject.put("scriptFile", data.getString("tLink"));
            } else {
                JSONObject actionObject = new JSONObject();
                actionObject.put("name", "connectionDetails");
                actionObject.put("description", "Action to store connection info");
                if (actionID != null) {
                    actionObject.put("id", actionID);
                }
                JSONObject requestConfig = new JSONObject();
                JSONObject authDetails = new JSONObject().put("username", data.getString("userName"));
                // The password goes into the payload only when it is non-empty, so an empty
                // password field does not replace the stored one.
                if ((!(data.getString("password") == null)) && (!data.getString("password").isEmpty())) {
                    authDetails.put("password", data.getString("password"));
                }
                requestConfig.put("auth_details", authDetails);
                JSONObject requestParams = new JSONObject().put("url", data.optString("hostName")).put("port", data.getInt("port"));
                if (serviceName.equals("Avaya")) {
                    // Avaya keeps tLink in request_params, while Asterisk keeps the same field as
                    // sipType in the configuration. registerService() reads tLink back from
                    // request_params first and falls back to sipType.
                    requestParams.put("tLink", data.getString("tLink"));
                }
                if (serviceName.equals("Asterisk")) {
                    configObject.put("sipType", data.getString("tLink"));
                }
                requestConfig.put("request_params", requestParams);
                // Names the JSON path auth_details.password in encrypt_me.
                requestConfig.put("encrypt_me", new JSONArray().put("auth_details.password"));
                actionObject.put("request_configs", requestConfig);
                serviceObject.put("actions", new JSONArray().put(actionObject));
            }
            serviceObject.put("configuration", configObject);
            IntegrationUtil.getInstance().saveServiceDetails(serviceObject, serviceID);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops any current server registration before registering the new one. Any failure is logged
     * and wrapped in a new Exception with the original as its cause.
     */
    public void registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception {
        try {
            TelephonyServer.getInstance().deRegisterService();
            TelephonyServer.getInstance().registerService(serviceName, tLink, hostName, userName, password, port, telephonyListener);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while registering service registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener)", ex);
            throw new Exception("unable to register service", ex);
        }
    }

    public void deRegisterService() throws Exception {
        TelephonyServer.getInstance().deRegisterService();
    }

    /**
     * Reconnects using the stored Telephony integration. It reads back the layout that updateDB
     * writes: host, port and tLink from the first action's request_params, and credentials from
     * its auth_details. For Custom, all connection values stay null with port -1. A missing
     * integration is only logged. A failure in reading or connecting is logged and turned into an
     * integration alert, not thrown.
     */
    public void registerService() throws Exception {
        try {
            JSONObject telephonyObject = null;
            telephonyObject = IntegrationUtil.getInstance().getIntegrationService("Telephony");
            if (telephonyObject != null) {
                String serviceName = telephonyObject.getJSONObject("configuration").getString("name");
                String hostName = null;
                String tLink = null;
                String password = null;
                String userName = null;
                int port = -1;
                if (!serviceName.equals("Custom")) {
                    // Only the first element of actions is read, matching the single
                    // connectionDetails action that updateDB stores.
                    JSONObject connectionDetails = telephonyObject.getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
                    hostName = connectionDetails.getJSONObject("request_params").getString("url");
                    port = connectionDetails.getJSONObject("request_params").getInt("port");
                    // tLink comes from request_params when present, as for Avaya. Otherwise it is
                    // the configuration's sipType, as for Asterisk.
                    tLink = connectionDetails.getJSONObject("request_params").optString("tLink", telephonyObject.getJSONObject("configuration").optString("sipType"));
                    password = connectionDetails.getJSONObject("auth_details").getString("password");
                    userName = connectionDetails.getJSONObject("auth_details").getString("username");
                }
                registerService(serviceName, tLink, hostName, userName, password, port, TelephonyListenerImpl.getInstance());
            } else {
                logger.info("Telephony integration not found");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while registering Telephony::{0}", e.getMessage());
            IntegrationUtil.getInstance().addAlert("Telephony", "Telephony server connection failed at startup. Please try updating the integration again");
        }
    }

    /**
     * Loads every TelephonyService row with its TelephonyServer rows through a left join on
     * SERVICEID, so services without a server row are still included. Returns null when the query
     * throws.
     */
    public DataObject getTelephonyDO() {
        DataObject telephonyDO = null;
        try {
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TelephonyService"));
            String baseTableColumns1[] = {"SERVICEID"};
            String referencedTableColumns1[] = {"SERVICEID"};
            Join join1 = new Join("TelephonyService", "TelephonyServer", baseTableColumns1, referencedTableColumns1, Join.LEFT_JOIN);
            sqImpl.addJoin(join1);
            sqImpl.addSelectColumn(Column.getColumn("TelephonyServer", "*"));
            sqImpl.addSelectColumn(Column.getColumn("TelephonyService", "*"));
            telephonyDO = DataAccessUtil.getInstance().get(sqImpl);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while retriving dataobject", ex);
        }
        return telephonyDO;
    }

    /**
     * Map of service id to service name from TelephonyService, cached under PBX_Services with
     * TelephonyService as its table list.
     */
    public Hashtable getServices() throws Exception {
        Hashtable serviceNames = (Hashtable) CacheUtil.getFromCache("PBX_Services", null, true);
        if (serviceNames == null) {
            serviceNames = DBUtilities.getInstance().getKeyValueListAsHashtable("TelephonyService", null, "SERVICEID", "SERVICENAME");
            List tableNames = new ArrayList();
            tableNames.add("TelephonyService");
            CacheUtil.addToCache("PBX_Services", serviceNames, tableNames);
        }
        logger.log(Level.FINE, "Printing serviceNames :: {0}", serviceNames);
        return serviceNames;
    }

    public String getServiceName(long serviceId) throws Exception {
        Hashtable serviceIDtoName = getServices();
        // The long id is boxed to a Long to match the keys of the Hashtable.
        return (String) serviceIDtoName.get(serviceId);
    }

    /**
     * Resolves the id to a name, then delegates to updateService(String, boolean).
     */
    public boolean updateService(long serviceId, boolean enable) throws Exception {
        return updateService(getServiceName(serviceId), enable);
    }

    /**
     * Saves ENABLESERVICE for the named service and then connects or disconnects to match.
     * Enabling reloads the stored integration through registerService(); disabling calls
     * deRegisterService. Any exception, including a null DataObject from getTelephonyDO, gives
     * false. Once the update has been saved, a later failure still returns false.
     */
    public boolean updateService(String serviceName, boolean enable) {

        DataObject teleDO = getTelephonyDO();
        boolean result = true;
        try {
            Row teleService = teleDO.getRow("TelephonyService", new Criteria(new Column("TelephonyService", "SERVICENAME"), serviceName, QueryConstants.EQUAL));
            teleService.set("ENABLESERVICE", enable);
            teleDO.updateRow(teleService);
            ResourcesUtil.getInstance().update(teleDO);
            if (enable) {
                registerService();
            } else {
                deRegisterService();
            }
        } catch (Exception ex) {
            result = false;
            logger.log(Level.INFO, "exception occurred while enabling/disbaling service: {0}status {1} {2}", new Object[]{serviceName, enable, ex});
        }
        return result;
    }

    /**
     * Passes the extension straight to TelephonyServer after logging it.
     */
    public void registerExtension(String extension) throws Exception {
        logger.log(Level.INFO, "Came here for extension :{0}", extension);
        TelephonyServer.getInstance().registerExtension(extension);
    }

    public void deregisterExtension(Long userID) throws Exception {
        // Falls back to an empty extension when the user has no SDUser row or no extNumber key.
        HashMap details = getTelephonyDetailsForTechId(userID);
        String ext = details == null ? "" : (String) details.getOrDefault("extNumber", "");
        TelephonyServer.getInstance().deRegisterExtension(ext);
    }

    /**
     * Inserts a new Call_History row with START set to the current time and the external call id
     * stored in EXTERNAL_CALL_ID. If the insert fails, the stack trace is printed and the unsaved
     * DataObject is returned instead.
     */
    public DataObject addCallHistory(String callerNumber, String receiverNumber, String type, String status, String callID, Long callerID, Long receiverID) throws Exception {

        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        long millis = System.currentTimeMillis();
        Row row = new Row("Call_History");
        row.set("STATUS", status);
        row.set("TYPE", type);
        row.set("START", millis);
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        row.set("EXTERNAL_CALL_ID", callID);
        row.set("CALLERID", callerID);
        row.set("RECEIVERID", receiverID);
        dObj.addRow(row);
        try {
            dObj = ResourcesUtil.getInstance().add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Updates the Call_History row whose ID column equals callID, so the caller passes the
     * internal row id and not the telephony call id. START is overwritten with the pickup time. A
     * failed update is printed and the local DataObject is returned.
     */
    public DataObject addPickUpCallHistory(String callerNumber, String receiverNumber, String type, String status, String callID) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("Call_History", "ID"), callID, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
        long millis = System.currentTimeMillis();
        Row row = dObj.getRow("Call_History");
        row.set("STATUS", status);
        row.set("TYPE", type);
        row.set("START", millis);
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        dObj.updateRow(row);
        try {
            dObj = ResourcesUtil.getInstance().update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Ends the Call_History row with this ID. A row still marked ringing becomes missed, with
     * START set to the hangup time. Any other status becomes completed, with FINISH set to now.
     * For a missed call where the Telephony configuration has createRequest true, a request is
     * raised for the caller.
     */
    public DataObject addHangUpCallHistory(String callerNumber, String receiverNumber, String type, String callID) throws Exception {

        Criteria criteria = new Criteria(Column.getColumn("Call_History", "ID"), callID, QueryConstants.EQUAL);
        DataObject dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
        long millis = System.currentTimeMillis();
        Row row = dObj.getRow("Call_History");
        String check = (String) row.get("STATUS");
        row.set("TYPE", type);
        row.set("CALLERNUMBER", callerNumber);
        row.set("RECEIVERNUMBER", receiverNumber);
        if (check.equals("ringing")) {
            row.set("STATUS", "missed");
            row.set("START", millis);
            JSONObject configObj = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");
            if (configObj.optBoolean("createRequest", false)) {
                Long requesterId = -1L;
                String callerName = null;
                // The caller is found by matching callerNumber as an extension. requesterId stays
                // -1 when no AaaUser row comes back, and then no request is created.
                DataObject requesterDO = UserAdminUtil.getInstance().getUserDOForExtension(callerNumber);
                if (requesterDO.containsTable("AaaUser")) {
                    Row aaaUserRow = requesterDO.getRow("AaaUser");
                    requesterId = (Long) aaaUserRow.get("USER_ID");
                    callerName = aaaUserRow.get("FIRST_NAME").toString();
                }
                SDResourceBundle sdrBnd = new SDResourceBundle(requesterId);
                if (requesterId != -1L) {
                    if (callerName == null) {
                        callerName = sdrBnd.getString("sdp.change.initiator.unknown");
                    }
                    // The subject wraps the caller as name(number), for example "<name>(1001)" for
                    // extension 1001, in the call.received message.
                    String subject = sdrBnd.getString("com.me.common.telephony.call.received", new Object[]{callerName + "(" + callerNumber + ")"});
                    JSONObject inputData = new JSONObject();
                    inputData.put("subject", subject);
                    inputData.put("requester", new JSONObject("{'id':" + requesterId + "}"));
                    try {
                        // The request is added as the caller. Their default helpdesk and user id
                        // are set on MDHThreadLocal and their credential is loaded. The finally
                        // block flushes the credential and clears the thread-local, so this thread
                        // keeps none of the caller's context.
                        Long portalId = MDHSettings.getInstance().getUserDefaultHelpdesk(requesterId, null);
                        MDHThreadLocal.setHelpdeskId(portalId);
                        MDHThreadLocal.setUserId(requesterId);
                        SDPBotUtil.getInstance().loadCredential(requesterId);
                        if (configObj.has("template")) {
                            inputData.put("template", configObj.getJSONObject("template"));
                        }
                        APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("request", null, inputData, requesterId, false, false, true, false, null, false, false);
                        JSONObject responseObj = apiRequest.er.getResultJSON(EntityOperation.ADD);
                        // Status 4000 marks a failed add; only the first message is inspected.
                        // Code 4012 on the template field gives a disabled-template alert, 4012 on
                        // any other field a general template alert, and 4001 on the template field
                        // a template-not-available alert.
                        if (responseObj.getJSONObject("response_status").getInt("status_code") == 4000) {
                            JSONArray statusObjArray = responseObj.getJSONObject("response_status").getJSONArray("messages");
                            JSONObject statusObj = (JSONObject) statusObjArray.get(0);
                            int statusCode = statusObj.getInt("status_code");
                            if (statusCode == 4012) {
                                if (statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
                                    IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("sdp.srequest.execute.failure.disabled.template") + "***");
                                } else {
                                    IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("telephony.template.alert") + "***");
                                }
                            } else if (statusCode == 4001 && statusObj.has("field") && "template".equals(statusObj.getString("field"))) {
                                IntegrationUtil.getInstance().addAlert("Telephony", "***" + sdrBnd.getString("sdp.template.not.available") + "***");
                            }
                        }
                        // Status 2000 means the request was created; its id is stored on the call
                        // row as ENTITY request and ENTITY_ID.
                        if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
                            row.set("ENTITY", "request");
                            Long requestID = responseObj.getJSONObject("request").getLong("id");
                            row.set("ENTITY_ID", requestID);
                        }
                    } catch (Exception e) {
                        // A failed request creation is only printed, so the call row below is
                        // still updated.
                        e.printStackTrace();
                    } finally {
                        Credential cred = AuthUtil.getUserCredential();
                        if (cred != null) {
                            AuthUtil.flushCredentials();
                        }
                        MDHThreadLocal.remove();
                    }
                }
            }
        } else {
            row.set("STATUS", "completed");
            row.set("FINISH", millis);
        }
        dObj.updateRow(row);
        try {
            dObj = ResourcesUtil.getInstance().update(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dObj;
    }

    /**
     * Stores one Zoho Telephony call payload as a new Call_History row tagged with the
     * ZohoTelephony service. Users are resolved by phone number, but when email_id is present the
     * technician's side comes from that mail address. Any failure, including a start_time that is
     * missing or not a number, is printed and the call is not stored.
     */
    public void logPBCall(JSONObject message) throws Exception {

        try {
            logger.log(Level.INFO, "Logging call from ZohoTelephony");

            ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
            String start_time = message.optString("start_time");
            String callerNumber = message.optString("from");
            String receiverNumber = message.optString("to");
            String type = message.optString("type");
            String callID = message.optString("id");
            String mailID = message.optString("email_id");
            Long from_user = null;
            Long to_user = null;
            // For incoming calls the technician is the receiver, and for outgoing calls the
            // caller. Missed calls have no email mapping, so both sides are resolved by number.
            if ("incoming".equals(type)) {
                from_user = getUserIDForPhoneNumber(callerNumber);
                to_user = "".equals(mailID) ? getUserIDForPhoneNumber(receiverNumber) : sdutil.getUserIdForMail(mailID);
            } else if ("outgoing".equals(type)) {
                to_user = getUserIDForPhoneNumber(receiverNumber);
                from_user = "".equals(mailID) ? getUserIDForPhoneNumber(callerNumber) : sdutil.getUserIdForMail(mailID);
            } else if ("missed".equals(type)) {
                from_user = getUserIDForPhoneNumber(callerNumber);
                to_user = getUserIDForPhoneNumber(receiverNumber);
            }
            Long duration = message.optLong("duration");
            String module = message.optString("module");
            String record_id = message.optString("recordid");
            String callnotes = message.optString("description");
            String status;
            // Missed calls are stored as type incoming with status missed. Otherwise a positive
            // duration gives success for outgoing and completed for incoming calls, and a duration
            // of 0 gives failed.
            if ("missed".equals(type)) {
                status = "missed";
                type = "incoming";
            } else {
                String success = "outgoing".equals(type) ? "success" : "completed";
                status = duration > 0 ? success : "failed";
            }
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            long millis = Long.parseLong(start_time);
            // Duration is in seconds. For example, start 1000000 and duration 45 give FINISH
            // 1045000.
            long finish_time = millis + (duration * 1000);
            Row row = new Row("Call_History");
            row.set("STATUS", status);
            row.set("TYPE", type);
            row.set("START", millis);
            row.set("FINISH", finish_time);
            row.set("CALLERNUMBER", callerNumber);
            row.set("RECEIVERNUMBER", receiverNumber);
            row.set("EXTERNAL_CALL_ID", callID);
            row.set("CALLERID", from_user);
            row.set("RECEIVERID", to_user);
            row.set("RECORD_ID", record_id);
            row.set("ENTITY", module);
            // optString returns an empty string when description is absent, and then no notes are
            // written.
            if (!callnotes.isEmpty()) {
                row.set("CALL_NOTES", callnotes);
            }
            row.set("SERVICE", "ZohoTelephony");
            dObj.addRow(row);
            try {
                dObj = ResourcesUtil.getInstance().add(dObj);
            } catch (Exception e) {
                // A failed insert is written to the system log along with the whole payload.
                sdutil.populateSystemLog("Admin", "ZohoTelephonyIntegration", "Call logging failed for :" + message, null, 2, 1);
                e.printStackTrace();
            }
            logger.log(Level.INFO, "Call logged successfully");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the call by EXTERNAL_CALL_ID, the telephony call id, unlike the pickup and hangup
     * methods, which match the internal ID. The notes are then replaced with the payload's
     * description. When that field is absent, optString gives an empty string and the notes are
     * cleared. Exceptions are only printed.
     */
    public void updateCallNotes(JSONObject message) {
        try {
            String call_id = message.optString("id");
            String callnotes = message.optString("description");
            Criteria criteria = new Criteria(Column.getColumn("Call_History", "EXTERNAL_CALL_ID"), call_id, QueryConstants.EQUAL);
            DataObject dObj = null;
            dObj = DataAccessUtil.getInstance().get("Call_History", criteria);
            if (dObj.containsTable("Call_History") && (!dObj.isEmpty())) {
                Row row = dObj.getRow("Call_History");
                row.set("CALL_NOTES", callnotes);
                dObj.updateRow(row);
                dObj = ResourcesUtil.getInstance().update(dObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a user whose landline, mobile, extension or SIP user equals the given value, and
     * returns the first match or null. The contact tables use inner joins, so a user without a
     * contact info row is never found, even by extension. SDUser uses a left join, so users
     * without an SDUser row can still match by landline or mobile.
     */
    public Long getUserIDForPhoneNumber(String phone) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));

        Join usercontactjoin = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN);
        sql.addJoin(usercontactjoin);

        Join contactjoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
        sql.addJoin(contactjoin);

        Join sdjoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN);
        sql.addJoin(sdjoin);

        Criteria cc1 = new Criteria(Column.getColumn("AaaContactInfo", "LANDLINE"), phone, QueryConstants.EQUAL);
        Criteria cc2 = new Criteria(Column.getColumn("AaaContactInfo", "MOBILE"), phone, QueryConstants.EQUAL);
        Criteria cc3 = new Criteria(Column.getColumn("SDUser", "EXTENSION"), phone, QueryConstants.EQUAL);
        Criteria cc4 = new Criteria(Column.getColumn("SDUser", "SIPUSER"), phone, QueryConstants.EQUAL);

        sql.setCriteria(cc1.or(cc2).or(cc3).or(cc4));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

        DataObject DO = DataAccessUtil.getInstance().get(sql);

        if (DO != null && DO.containsTable("AaaUser")) {
            return DO.getFirstRow("AaaUser").getLong("USER_ID");
        }

        return null;
    }
}
