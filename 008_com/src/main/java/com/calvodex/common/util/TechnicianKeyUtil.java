/*
 * Issues, stores and looks up per-technician API keys held in the TechnicianKeyDefinition table. A
 * key is generated as an upper-case random UUID and hashed with a fixed salt through AuthUtil, and
 * addTechnicianKeyInfo writes only the hashed form, so a lookup by key must be given an
 * already-hashed value. Reads go through getTechKeyInfoFromCache, which loads
 * TechnicianKeyDefinition joined with AaaLogin and keeps the whole result under one cache entry.
 * The lookups by login ID, hashed key and login name then filter that cached object. Two
 * permission checks combine a cached global setting with the current user's type.
 */
package com.calvodex.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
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
	
	private static Logger logger =Logger.getLogger(TechnicianKeyUtil.class.getName());

	/**
	 * Fixed salt mixed into every key hash; changing it makes stored TECHNICIANKEY values stop
	 * matching newly hashed input.
	 */
	private static final String APIKEY_DBSTORE_SALT = "API_KEY_SALT_PLACEHOLDER";
	
	/**
	 * Cache key under which the joined key-definition and login rows are kept.
	 */
	private static final String SDPAPI_TECHKEYINFO = "SDPAPI_TECHKEYINFO";
	
	/**
	 * Serves both as a cache key and as the GlobalConfig CATEGORY value of the technician
	 * self-service key setting.
	 */
	private static final String GENERATE_OWN_APIKEY_BY_TECH = "GENERATE_OWN_APIKEY_BY_TECH";
	
	private static TechnicianKeyUtil techKeyUtil = null;
	
	private TechnicianKeyUtil(){
		
	}
	
	/**
	 * Creates the single shared instance on first use; synchronized so concurrent first calls
	 * cannot create two.
	 */
	public static synchronized TechnicianKeyUtil getInstance(){
		if(techKeyUtil == null){
			techKeyUtil = new TechnicianKeyUtil();
		}
		return techKeyUtil;
	}
	
	/**
	 * The login and domain arguments are not used; each call returns a fresh random UUID string,
	 * 36 characters with hyphens, upper-cased.
	 */
	public String generateTechAPIKey(String loginName,String domainName){
		return UUID.randomUUID().toString().toUpperCase();
	}
	
	/**
	 * Deterministic for a given key because the salt is fixed, which is what lets
	 * getTechnicianKeyLoginInfo find a row by comparing hashes.
	 */
	public String getEncryptedTechKey(String key){
		return AuthUtil.getEncryptedPassword(key,APIKEY_DBSTORE_SALT);
	}
	
	/**
	 * Returns only the TechnicianKeyDefinition row for the login, without its AaaLogin columns, or
	 * null when the login has no key or any error occurs; errors are logged, not thrown.
	 */
	public DataObject getTechnicianKeyInfo(Long loginID){
		DataObject techKeyDefDO = null;
		try{
			DataObject totalDO = getTechKeyInfoFromCache();
			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
			Criteria techCrit = new Criteria(Column.getColumn("TechnicianKeyDefinition", "LOGIN_ID"),loginID,0);
			Row techKeyRow = totalDO.getRow("TechnicianKeyDefinition",techCrit);
			if(techKeyRow != null ) {
				techKeyDefDO = totalDO.getDataObject(tableNames, techKeyRow);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception when fetching key information for technician with login id "+loginID,e);
		}
		return techKeyDefDO;
	}
	
	/**
	 * Returns the shared cached result, loading it from the database on a miss. On a miss each key
	 * definition is joined to its AaaLogin row on LOGIN_ID with all columns of both, so later
	 * filters can match on login name as well as on key fields. The result is cached only when
	 * non-null. Errors are logged and rethrown.
	 */
	private DataObject getTechKeyInfoFromCache() throws Exception {
		DataObject returnDO = null;
		try
		{
			SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
			returnDO = (DataObject)cacheRepository.getFromCache(SDPAPI_TECHKEYINFO);
			if(returnDO == null){
				SelectQuery sql = new SelectQueryImpl(Table.getTable("TechnicianKeyDefinition"));
				String[] joinCol1 = {"LOGIN_ID"};
				String[] joinCol2={"LOGIN_ID"};
				Join sqlJoin=new Join("TechnicianKeyDefinition","AaaLogin",joinCol1,joinCol2,1);
				sql.addJoin(sqlJoin);
				sql.addSelectColumn(Column.getColumn("TechnicianKeyDefinition", "*"));
				sql.addSelectColumn(Column.getColumn("AaaLogin", "*"));
				returnDO=PersistenceUtil.getPurePersistenceLite().get(sql);
				if(returnDO != null)
				{
					ArrayList<String> tableNames = new ArrayList<String>(2);
					tableNames.add("TechnicianKeyDefinition");
					tableNames.add("AaaLogin");
					// The table list stored with the entry names both TechnicianKeyDefinition and
					// AaaLogin.
					cacheRepository.addToCache(SDPAPI_TECHKEYINFO, returnDO, tableNames);
				} 
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception when populating technician info cache.",e);
			throw e;
		}
		return returnDO;
	}
	
	
	/**
	 * Expects the already-hashed key (see getEncryptedTechKey); returns the matching key row
	 * together with its AaaLogin row, or null when nothing matches. Unlike getTechnicianKeyInfo,
	 * failures are rethrown.
	 */
	public DataObject getTechnicianKeyLoginInfo(String techEncryptedKey) throws Exception{
		DataObject infoDO = null;
		try{
			DataObject techKeyDefDO = getTechKeyInfoFromCache();
			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
			tableNames.add("AaaLogin");
			Criteria crit = new Criteria(Column.getColumn("TechnicianKeyDefinition","TECHNICIANKEY"),techEncryptedKey,0);
			Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
			if(inputRow != null){
				infoDO = techKeyDefDO.getDataObject(tableNames, inputRow);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception when getting technician info for Key",e);
			throw e;
		}
		return infoDO;
	}
	
	/**
	 * The row is changed on a clone of techKeyDO rather than on the argument itself. Each
	 * updateHash entry is treated as column name to new value and written onto the
	 * TechnicianKeyDefinition row before the whole object is saved. Values are stored as given, so
	 * a new key must be hashed by the caller first.
	 */
	public void updateTechnicianKeyInfo(Hashtable updateHash, DataObject techKeyDO) throws Exception{
		Long loginID=null;
		try{
			techKeyDO = (DataObject) techKeyDO.clone();
			Row techKeyDefRow = techKeyDO.getRow("TechnicianKeyDefinition");
			loginID = (Long) techKeyDefRow.get("LOGIN_ID");
			Enumeration updateEnum = updateHash.keys();
			while(updateEnum.hasMoreElements()){
				String key = (String)updateEnum.nextElement();
				techKeyDefRow.set(key, updateHash.get(key));
			}
			techKeyDO.updateRow(techKeyDefRow);
			PersistenceUtil.getPersistence().update(techKeyDO);
			logger.log(Level.INFO,"API key for technician updated for tech "+loginID);
		}catch(Exception e){
			logger.log(Level.SEVERE,"updateTechKeyInfo - Exception when updating key info in DB for technician",e);
			throw e;
		}
	}
	
	/**
	 * Same as the four-argument form with status "active".
	 */
	public DataObject addTechnicianKeyInfo(String techAPIKey, String apiExpiryTime,Long loginID)throws Exception{
		return addTechnicianKeyInfo(techAPIKey, apiExpiryTime, loginID, "active");
	}
	
	/**
	 * Inserts one TechnicianKeyDefinition row holding the hashed key, the creation time in
	 * milliseconds, the status and, when an expiry is given, VALIDITY. apiExpiryTime is epoch
	 * milliseconds as text: null or empty leaves VALIDITY unset, zero or negative stores -1, and a
	 * non-numeric value throws NumberFormatException. Returns the object handed back by the add
	 * call.
	 */
	public DataObject addTechnicianKeyInfo(String techAPIKey, String apiExpiryTime,Long loginID,String status)throws Exception{
		DataObject techKeyDO = null;
		try{
			techKeyDO = PersistenceUtil.getPersistence().constructDataObject();
			Row techKeyDefRow = new Row("TechnicianKeyDefinition");
			techKeyDefRow.set("LOGIN_ID", loginID);
			techKeyDefRow.set("TECHNICIANKEY", getEncryptedTechKey(techAPIKey));
			techKeyDefRow.set("CREATEDTIME", System.currentTimeMillis());
			if (!((apiExpiryTime == null) || (apiExpiryTime.equals("")))) { 
				if (Long.parseLong(apiExpiryTime) > 0) {
				    // key stays valid until the end of the given day
				    Calendar cal = Calendar.getInstance();
				    // The day boundary uses the JVM's default time zone: an input at 10:15 on some
				    // day becomes 23:59:59.000 of that same day.
				    cal.setTimeInMillis(Long.parseLong(apiExpiryTime));
				    cal.set(Calendar.HOUR_OF_DAY, 23);
				    cal.set(Calendar.MINUTE, 59);
				    cal.set(Calendar.SECOND, 59);
				    cal.set(Calendar.MILLISECOND, 0);
					techKeyDefRow.set("VALIDITY", cal.getTimeInMillis());
				    // If the end of that day has already passed, the exception is thrown before
				    // the row is added, so nothing is inserted.
				    if (System.currentTimeMillis() > cal.getTimeInMillis()) {
					throw new Exception("Invalid expiry date provided.");
				    }
				} else {
					techKeyDefRow.set("VALIDITY", -1L);
				}
			}
			techKeyDefRow.set("STATUS", status);
			techKeyDO.addRow(techKeyDefRow);
			techKeyDO = PersistenceUtil.getPersistence().add(techKeyDO);
		}catch(Exception e){
			logger.log(Level.SEVERE,"addTechKeyInfo - Exception when adding key info in DB for technician with login id "+loginID,e);
			throw e;
		}
		return techKeyDO;
	}
	
	/**
	 * Maps a user ID to a login ID through AaaLogin; returns null when the user has no login row,
	 * and the first value when there are several.
	 */
	public Long getLoginID(Long userID) throws Exception{
		Long loginID=null;
		SelectQuery query=new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin","USER_ID"),userID,0));
		DataObject dObj=PersistenceUtil.getPurePersistenceLite().get(query);		 
		if(dObj.containsTable("AaaLogin")){
			loginID = (Long)dObj.getFirstValue("AaaLogin", "LOGIN_ID");
		}		
		return loginID;
	}
	
	/**
	 * Matches on AaaLogin.NAME inside the cached join, so only logins that already have a key can
	 * be found; returns the key row with its login row, or null.
	 */
	public DataObject getTechnicianKeyLoginInfoFromUserName(String userName) throws Exception{
		DataObject infoDO = null;
		try{
			DataObject techKeyDefDO = getTechKeyInfoFromCache();
			ArrayList<String> tableNames = new ArrayList<String>(2);
			tableNames.add("TechnicianKeyDefinition");
			tableNames.add("AaaLogin");
			Criteria crit = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName,0);
			Row inputRow = techKeyDefDO.getRow("TechnicianKeyDefinition", crit);
			if(inputRow != null){
				infoDO = techKeyDefDO.getDataObject(tableNames, inputRow);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception when getting technician info for Key",e);
			throw e;
		}
		return infoDO;
	}
	
	/**
	 * Reads the cache first, and on a miss the first GlobalConfig row of that category, caching
	 * any non-null PARAMVALUE. Returns true only for "True" in any letter case. Asset builds, a
	 * missing setting and any error all give false, and errors are logged rather than thrown.
	 */
	public boolean apiKeyGenGlobalConfig() throws Exception{
		boolean apiKeyGen = false;
		try {		
			if(!(MDHSettings.getInstance().isAssetBuild())){
				String technician_access = null;
				List<String> tables = new ArrayList<String>();
				tables.add("GlobalConfig");
				SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl)CacheManager.getCacheRepository();
				technician_access = (String)cacheRepository.getFromCache(GENERATE_OWN_APIKEY_BY_TECH, tables, true);
				if(technician_access == null){
					DataObject dObj =  PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", 
							new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), GENERATE_OWN_APIKEY_BY_TECH, 0));
					if(dObj != null && dObj.containsTable("GlobalConfig")) {
						technician_access = (String)(dObj.getFirstRow("GlobalConfig").get("PARAMVALUE"));
						if(technician_access!=null){
							cacheRepository.addToCache(GENERATE_OWN_APIKEY_BY_TECH, technician_access, tables);
						}
					} 
				}			
				if("True".equalsIgnoreCase(technician_access)){
					apiKeyGen = true;
				}		
			}
			
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception when trying to get value of GENERATE_OWN_APIKEY_BY_TECH from GLOBALCONFIG table",e);
		}
		return apiKeyGen;
	}
	
	/**
	 * Allowed only outside asset builds, and then either for a Technician user whose global
	 * setting permits it or for an organization admin. Because && binds before ||, an org admin is
	 * allowed whatever the setting says. Errors are logged and give false.
	 */
	public boolean isApiKeyGenAllowed() throws Exception{
		boolean allowed = false;
		try{
			if(!(MDHSettings.getInstance().isAssetBuild())){
					Boolean isOrgAdmin = MDHSettings.getInstance().isOrganizationAdmin();
					if(("Technician".equalsIgnoreCase(MDHUsers.getInstance().getUserType()) && apiKeyGenGlobalConfig()) || isOrgAdmin){
					allowed  = true;
				}
			}						
		}catch(Exception e){
			logger.log(Level.SEVERE,"Exception when trying to check if user can generate api key",e);			
		}
		return allowed;
	}
}
