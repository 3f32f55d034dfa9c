/*
 * Issues technician API keys, stores them encrypted in TechnicianKeyDefinition and answers key
 * lookups. A caller gets a raw key from generateTechAPIKey and passes it to addTechnicianKeyInfo,
 * which encrypts it with getEncryptedTechKey before persisting. Lookups by login id, encrypted key
 * or user name all filter one cached DataObject that holds every key row left-joined to AaaLogin.
 * Updates go through a clone of a looked-up DataObject and are written back through persistence.
 * Two checks decide whether the current user may create keys, using the build type, the user type,
 * org-admin status and a GlobalConfig flag.
 */
package com.calvodex.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechnicianKeyUtil {

    private static Logger logger = Logger.getLogger(TechnicianKeyUtil.class.getName());

    /**
     * Salt passed to AuthUtil for every key this class encrypts, both when storing a key and when
     * a caller builds a lookup value through getEncryptedTechKey.
     */
    private static final String APIKEY_DBSTORE_SALT = "<APIKEY_DBSTORE_SALT>";
    /**
     * Cache key for the joined key-and-login DataObject.
     */
    private static final String SDPAPI_TECHKEYINFO = "SDPAPI_TECHKEYINFO";

    /**
     * Used both as the GlobalConfig CATEGORY value and as the cache key for that row's PARAMVALUE.
     */
    private static final String GENERATE_OWN_APIKEY_BY_TECH = "GENERATE_OWN_APIKEY_BY_TECH";

    private static TechnicianKeyUtil techKeyUtil = null;

    private TechnicianKeyUtil() {
    }

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public synchronized static TechnicianKeyUtil getInstance() {
        if (techKeyUtil == null) {
            techKeyUtil = new TechnicianKeyUtil();
        }
        return techKeyUtil;
    }

    /**
     * Returns a random UUID in upper case: 36 characters including four hyphens. This raw value is
     * what addTechnicianKeyInfo encrypts.
     */
    public String generateTechAPIKey(String loginName, String domainName) {
        String shaToken = UUID.randomUUID().toString().toUpperCase();
        return shaToken;
    }

    public String getEncryptedTechKey(String key) {
        return AuthUtil.getEncryptedPassword(key, APIKEY_DBSTORE_SALT);
    }

    /**
     * Returns only the TechnicianKeyDefinition part for the login, or null when no key row
     * matches. Unlike the other lookups, any exception, including a failed cache load, is logged
     * and turned into null rather than rethrown.
     */
    public DataObject getTechnicianKeyInfo(Long loginID) {
        DataObject techKeyDefDO = null;
        try {
            DataObject totalDO = getTechKeyInfoFromCache();
            ArrayList<String> tableNames = new ArrayList<String>(2);
            tableNames.add("TechnicianKeyDefinition");
            Criteria techCrit = new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            Row techKeyRow = totalDO.getRow("TechnicianKeyDefinition", techCrit);
            if (techKeyRow != null) {
                techKeyDefDO = totalDO.getDataObject(tableNames, techKeyRow);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when fetching key information for technician with login id " + loginID, e);
        }
        return techKeyDefDO;
    }

    /**
     * On a cache miss, queries every TechnicianKeyDefinition row with its AaaLogin row and caches
     * the result under both table names. A null query result is not cached, so the next call
     * queries again. Exceptions are logged and rethrown.
     */
    private DataObject getTechKeyInfoFromCache() throws Exception {
        DataObject returnDO = null;
        try {
            SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
            returnDO = (DataObject) cacheRepository.getFromCache(SDPAPI_TECHKEYINFO);
            if (returnDO == null) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
                String[] joinCol1 = { "LOGIN_ID" };
                String[] joinCol2 = { "LOGIN_ID" };
                // The left join keeps key rows whose LOGIN_ID has no AaaLogin row.
                Join sqlJoin = new Join("TechnicianKeyDefinition", "AaaLogin", joinCol1, joinCol2, Join.LEFT_JOIN);
                sql.addJoin(sqlJoin);
                sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "*"));
                sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                returnDO = PersistenceUtil.getPurePersistenceLite().get(sql);
                if (returnDO != null) {
                    ArrayList<String> tableNames = new ArrayList<String>(2);
                    tableNames.add("TechnicianKeyDefinition");
                    tableNames.add("AaaLogin");
                    cacheRepository.addToCache(SDPAPI_TECHKEYINFO, returnDO, tableNames);
                }
            }
            return returnDO;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when populating technician info cache.", e);
            throw e;
        }
    }

    /**
     * Matches TECHNICIANKEY by equality, so the argument must already be in stored form, such as
     * getEncryptedTechKey of the raw key. Returns both tables for the match, null when nothing
     * matches, and rethrows failures after logging.
     */
    public DataObject getTechnicianKeyLoginInfo(String techEncryptedKey) throws Exception {
        DataObject infoDO = null;
        try {
            DataObject techKeyDefDO = getTechKeyInfoFromCache();
            ArrayList<String> tableNames = new ArrayList<String>(2);
            tableNames.add("TechnicianKeyDefinition");
            tableNames.add("AaaLogin");
            Criteria crit = new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"), techEncryptedKey, QueryConstants.EQUAL);
            Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
            if (inputRow != null) {
                infoDO = techKeyDefDO.getDataObject(tableNames, inputRow);
            }

        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting technician info for Key", e);
            throw e;
        }
        return infoDO;
    }

    /**
     * Sets each Hashtable entry on the TechnicianKeyDefinition row, using the key as column name,
     * then persists the row. Keys must be Strings naming that table's columns; any other key type
     * throws ClassCastException. The changes are made on techKeyDO.clone() rather than on the
     * argument directly.
     */
    public void updateTechnicianKeyInfo(Hashtable updateHash, DataObject techKeyDO) throws Exception {
        try {
            techKeyDO = (DataObject) techKeyDO.clone();
            Row techKeyDefRow = techKeyDO.getRow("TechnicianKeyDefinition");
            Long loginID = (Long) techKeyDefRow.get("LOGIN_ID");
            Enumeration updateEnum = updateHash.keys();
            while (updateEnum.hasMoreElements()) {
                String key = (String) updateEnum.nextElement();
                techKeyDefRow.set(key, updateHash.get(key));
            }
            techKeyDO.updateRow(techKeyDefRow);
            PersistenceUtil.getPersistence().update(techKeyDO);
            logger.log(Level.INFO, "API key for technician updated for tech " + loginID);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "updateTechKeyInfo - Exception when updating key info in DB for technician", e);
            throw e;
        }
    }

    /**
     * Stores the key with status "active".
     */
    public DataObject addTechnicianKeyInfo(String techAPIKey, String apiExpiryTime, Long loginID) throws Exception {
        return addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID, "active");
    }

    /**
     * Persists the encrypted form of techAPIKey, so the raw key stays only with the caller.
     * apiExpiryTime is epoch milliseconds as a string. Null or empty leaves VALIDITY unset, zero
     * or negative stores -1, and a positive value moves to 23:59:59.000 of that day in the default
     * time zone. A non-numeric value throws NumberFormatException, which is logged and rethrown.
     */
    public DataObject addTechnicianKeyInfo(String techAPIKey, String apiExpiryTime, Long loginID, String status) throws Exception {
        DataObject techKeyDO = null;
        try {
            
            techKeyDO = PersistenceUtil.getPersistence().constructDataObject();
            Row techKeyDefRow = new Row("TechnicianKeyDefinition");
            techKeyDefRow.set("LOGIN_ID", loginID);
            techKeyDefRow.set("TECHNICIANKEY", getEncryptedTechKey(techAPIKey));
            techKeyDefRow.set("CREATEDTIME", System.currentTimeMillis());
            if (apiExpiryTime != null && !apiExpiryTime.equals("")) {
                if (Long.parseLong(apiExpiryTime) > 0) {
                    // Key stays valid until the end of the given day
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(Long.parseLong(apiExpiryTime));
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    cal.set(Calendar.MILLISECOND, 0);
                    techKeyDefRow.set("VALIDITY", cal.getTimeInMillis());
                    // Checked after rounding, so an expiry earlier today passes while any earlier
                    // day fails. For example, yesterday 10:00 becomes yesterday 23:59:59 and is
                    // rejected. The throw comes before add, so nothing is written.
                    if (System.currentTimeMillis() > cal.getTimeInMillis()) {
                        throw new Exception("Invalid expiry date provided.");
                    }
                }
                else {
                    techKeyDefRow.set("VALIDITY", -1L);
                }
            }
            techKeyDefRow.set("STATUS", status);
            techKeyDO.addRow(techKeyDefRow);
            techKeyDO = PersistenceUtil.getPersistence().add(techKeyDO);
            return techKeyDO;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "addTechKeyInfo - Exception when adding key info in DB for technician with login id " + loginID, e);
            throw e;
        }
    }

    /**
     * Reads AaaLogin directly, not the cache, and returns the user's first LOGIN_ID, or null when
     * there is no login row.
     */
    public Long getLoginID(Long userID) throws Exception {
        Long loginID = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
        if (dObj.containsTable("AaaLogin")) {
            loginID = (Long) dObj.getFirstValue("AaaLogin", "LOGIN_ID");
        }
        return loginID;
    }

    /**
     * Same flow as getTechnicianKeyLoginInfo, but filters the cached join by AaaLogin.NAME equal
     * to userName.
     */
    public DataObject getTechnicianKeyLoginInfoFromUserName(String userName) throws Exception {
        DataObject infoDO = null;
        try {
            DataObject techKeyDefDO = getTechKeyInfoFromCache();
            ArrayList<String> tableNames = new ArrayList<String>(2);
            tableNames.add("TechnicianKeyDefinition");
            tableNames.add("AaaLogin");
            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
            Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
            if (inputRow != null) {
                infoDO = techKeyDefDO.getDataObject(tableNames, inputRow);
            }

        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting technician info for Key", e);
            throw e;
        }
        return infoDO;
    }

    /**
     * Returns false on asset builds without reading anything. Otherwise it reads the flag from
     * cache, falling back to the GlobalConfig row whose CATEGORY is GENERATE_OWN_APIKEY_BY_TECH.
     * Only a non-null PARAMVALUE is cached, so a missing row is queried on every call. The result
     * is true only for a case-insensitive "true": "TRUE" gives true, "yes" gives false. Any
     * exception is logged and gives false.
     */
    public boolean apiKeyGenGlobalConfig() throws Exception {
        boolean apiKeyGen = false;
        List<String> tables = new ArrayList<String>();
        String technician_access = null;
        try {
            if(!MDHSettings.getInstance().isAssetBuild()){
                tables.add("GlobalConfig");
                SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
                technician_access = (String) cacheRepository.getFromCache(GENERATE_OWN_APIKEY_BY_TECH, tables, true);
                if (technician_access == null) {
                    DataObject dObj = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), GENERATE_OWN_APIKEY_BY_TECH, QueryConstants.EQUAL));
                    if (dObj != null && dObj.containsTable("GlobalConfig")) {
                        technician_access = (String) dObj.getFirstRow("GlobalConfig").get("PARAMVALUE");
                        if (technician_access != null) {
                            cacheRepository.addToCache(GENERATE_OWN_APIKEY_BY_TECH, technician_access, tables);
                        }
                    }
                }
                if (("True").equalsIgnoreCase(technician_access)) {
                    apiKeyGen = true;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when trying to get value of GENERATE_OWN_APIKEY_BY_TECH from GLOBALCONFIG table", e);
        }
        return apiKeyGen;
    }

    /**
     * Asset builds always allow key generation; other builds depend on the test below. Any
     * exception gives false.
     */
    public boolean isApiKeyGenAllowed() throws Exception {
        boolean allowed = false;
        try {
            if (!MDHSettings.getInstance().isAssetBuild()) {
                Boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
                // && binds tighter than ||, so a Technician is allowed when the GlobalConfig flag
                // is on, and an organization admin is allowed regardless of user type.
                // apiKeyGenGlobalConfig runs only for technicians. If the technician test fails
                // and isOrgAdmin is null, unboxing throws and the catch leaves allowed false.
                if ("Technician".equalsIgnoreCase((MDHUsers.getInstance()).getUserType()) && apiKeyGenGlobalConfig() || isOrgAdmin) {
                    allowed = true;
                }
            }
            else if (MDHSettings.getInstance().isAssetBuild()) {
                allowed = true;
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when trying to check if user can generate api key", e);
        }
        return allowed;
    }
}
