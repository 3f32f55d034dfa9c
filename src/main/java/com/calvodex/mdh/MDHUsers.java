/*
 * Keeps per-user lookups for a setup where one database serves several helpdesks. It answers
 * whether a user is an active portal user or portal technician of a helpdesk, which role names an
 * account carries, user-to-account ids, the users the product created for itself, inactive session
 * ids and last login times. Most lookups follow the same pattern: read a cache, query the database
 * on a miss, then store the result. Helpdesk-scoped cache keys take the form "<id>_<helpdeskId>".
 * The current helpdesk, integration key and org-admin flag are read from MDHThreadLocal. Role
 * lists built by getRolesForUser feed addRolesForUser and are dropped again by
 * removeUserRolesFromLRU when role rows change.
 */
package com.calvodex.mdh;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.common.util.CommonCacheUtil;
import com.calvodex.common.util.IntegrationKeyUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections.LRUMap;
import org.json.JSONObject;

/**
 * Singleton: the constructor is private, so the only instance is the one handed out by
 * getInstance, and every instance field below is effectively shared by all callers.
 */
public class MDHUsers {

	/**
	 * The one instance, created on the first getInstance call.
	 */
	private static MDHUsers users = null;
	private static Logger out = Logger.getLogger(MDHUsers.class.getName());
	/**
	 * SSO ids marked inactive through invalidateSession. Being a plain ArrayList, the same id can
	 * appear more than once.
	 */
	private List<String> inactiveSessionIDs = new ArrayList<>();
	/**
	 * Joins an id with a helpdesk id or a status, e.g. "PortalUsers" and helpdesk 5 become
	 * "PortalUsers_5", and user 42 with SUCCESS becomes "42_SUCCESS".
	 */
	private static final String SEPARATOR = "_";
	private static final String PORTAL_REQUESTER_CACHE = "PORTAL_REQUESTER_CACHE";
	private static final String PORTAL_TECHNICIANS_CACHE = "PORTAL_TECHNICIANS_CACHE";
	private static final String ROLES_DO = "ROLES_DO";
	/**
	 * LRU cache name for role lists, handled through CommonCacheUtil and keyed by account id.
	 */
	private static final String USER_DYNAMIC_ROLE = "USER_DYNAMIC_ROLE";
	private static final String SYSTEM_USERID = "SYSTEM_USERID";
	private static final String DEPARTMENT_USERID = "DEPARTMENT_USERID";
	private static final String ZIABOT_USERID = "ZIABOT_USERID";
	private static final String CREATEREQUESTER = "CreateRequester";
	private static final String DELETEREQUESTER = "DeleteRequester";
	private static final String CREATEDEPT = "CreateDept";
	private static final String DELETEDEPT = "DeleteDept";
	private static final String VIEWREQUESTER = "ViewRequester";
	
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILED = "FAILED";

	/**
	 * Static user id to account id map, filled lazily by getAccountId. loadUserAccountDetails
	 * never overwrites an entry; only removeAccountIdCache takes one out.
	 */
	private static Map<Long, Long> userAccountIds = null;

	/**
	 * Role names implied by SDOrgAdmin, loaded once by getOrgAdminImpliedRoles; volatile so a list
	 * assigned by one thread is seen by the others.
	 */
	private volatile List<String> orgAdminImpliedRoles;
	
	/**
	 * Login times keyed "<userId>_SUCCESS" or "<userId>_FAILED", created and filled on first use
	 * by getUserLastLoggedInDetails.
	 */
	private Map<String, Long> userLastLoggedInDetails = null;

	private MDHUsers() {
	}

	/**
	 * Synchronized so that two threads making the first call cannot each build their own instance.
	 */
	public static synchronized MDHUsers getInstance() {
		if (users == null) {
			users = new MDHUsers();
		}
		return users;
	}

	/**
	 * A requester is an active portal user of the current helpdesk who is not also one of its
	 * portal technicians.
	 */
	public boolean isPortalRequester(Long userId) {
		return isPortalUser(userId, MDHThreadLocal.getHelpdesk()) && !isPortalTechnician(userId, MDHThreadLocal.getHelpdesk());
	}
	
	public boolean isPortalRequester(Long userId, Long helpdeskId) {
		return isPortalUser(userId,helpdeskId) && !isPortalTechnician(userId, helpdeskId);
	}

	public boolean isPortalUser(Long userId) {
		return isPortalUser(userId, MDHThreadLocal.getHelpdesk());
	}
	
	/**
	 * Returns false for a null user, or for a null, zero or negative helpdesk, and also when any
	 * exception is caught. Otherwise it answers from PORTAL_REQUESTER_CACHE, first bulk-loading
	 * the helpdesk's active users if that cache does not exist yet. On a miss it queries for this
	 * one user. Only positive answers are cached, so a user who is not a portal user is queried on
	 * every call.
	 */
	public boolean isPortalUser(Long userId,Long helpdeskId) {
		try {
			if(userId == null || helpdeskId == null || helpdeskId <= 0){
				return false;
			}
			
			Long cacheUserId = null;
			// A null size is taken to mean the cache has not been created yet, which triggers the
			// bulk load below.
			Integer size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);
			if(size == null){
				// Double-checked: the size is read again under the lock so that only one of
				// several racing threads runs the bulk query.
				synchronized(PORTAL_REQUESTER_CACHE){
					size = CommonCacheUtil.getLRUCacheSize(PORTAL_REQUESTER_CACHE);
					if(size == null){
						int maxSize = CommonCacheUtil.getLRUCacheMaxSizeForUser();
						SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
						sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
						// Although this is a left join, the criteria on PortalUsers columns drop
						// every SDUser row without an ACTIVE PortalUsers row for this helpdesk.
						sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },new String[] { "USERID" }, Join.LEFT_JOIN));
						Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
						cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
						sqlImpl.setCriteria(cri);
						// Caps the bulk load at the capacity the LRU map is created with
						// (getLRUCacheMaxSizeForUser), so a large helpdesk loads only part of its
						// users; the rest are found by the single-user query.
						sqlImpl.setRange(new Range(0, maxSize));
						DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
						if(dObj.containsTable("SDUser")){
							Iterator<Row> itr = dObj.getRows("SDUser");
							ArrayList<Long> userList = new ArrayList<>();
							while(itr.hasNext())
							{
								Row row = itr.next();
								userList.add((Long) row.get("USERID"));
							}
							// An empty result is not cached, so the cache stays absent and the
							// next call tries the bulk load again.
							if(userList.size() > 0 && !MDHSettings.getInstance().isMigrationOperationInvoked()) {
								addToLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userList, null,false,helpdeskId);
							}
						}
					}
				}
			}
			// While a migration operation runs, the cache is neither read nor written and every
			// call reaches the database.
			if(!MDHSettings.getInstance().isMigrationOperationInvoked()){
				cacheUserId = (Long) getFromLRUCache(PORTAL_REQUESTER_CACHE, "PortalUsers", userId,false,helpdeskId);
			}
			// Reached for users left out of the bulk load, users added after it, and users who are
			// not portal users at all.
			if(cacheUserId == null)
			{
				SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },new String[] { "USERID" }, Join.LEFT_JOIN));
				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
				cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
				cri = cri.and(new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL));
				sqlImpl.setCriteria(cri);
				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
				if(dObj.containsTable("SDUser")){
					cacheUserId = userId;
					ArrayList<Long> userList = new ArrayList<>();
					userList.add(userId);
					if(!MDHSettings.getInstance().isMigrationOperationInvoked()){
						addToLRUCache(PORTAL_REQUESTER_CACHE,"PortalUsers",userList,null,false,helpdeskId); // No I18N
					}
				}
			}
			return cacheUserId != null;
		} catch (Exception e) {
	   		e.printStackTrace();
			return false;
		}
	}
	
	public boolean isPortalTechnician(Long userId) {
		return isPortalTechnician(userId, MDHThreadLocal.getHelpdesk());
	}
		
	/**
	 * Returns false for the same null and non-positive inputs as isPortalUser, and also when an
	 * exception is caught. The whole list of technician user ids for the helpdesk is read from the
	 * SDPCacheRepositoryImpl cache. On a miss it is rebuilt from the database and stored when
	 * non-empty. Membership is then a contains check on that list.
	 */
	public boolean isPortalTechnician(Long userId, Long helpdeskId) {
		try {
			if(userId == null || helpdeskId == null || helpdeskId <= 0){
				return false;
			}
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl){
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			}
			List<String> tables = new ArrayList<>(Arrays.asList("PortalTechnicians"));
			CustomList<Long> portalTechIDs = (CustomList<Long>) cacheRepository.getFromCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, tables, true, helpdeskId);
		    if (portalTechIDs == null) {
		    	SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("SDUser"));
				sqlImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
				sqlImpl.addJoin(new Join("SDUser", "PortalUsers", new String[] { "USERID" },new String[] { "USERID" }, Join.LEFT_JOIN));
				// The inner join keeps only portal users whose ID has a PortalTechnicians row; the
				// STATUS and HELPDESKID criteria narrow this to active entries of the helpdesk.
				sqlImpl.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] { "ID" },new String[] { "ID" }, Join.INNER_JOIN));
				Criteria cri = new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
				cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		        sqlImpl.setCriteria(cri);
				DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sqlImpl);
				if (dObj.containsTable("SDUser")) {
					portalTechIDs = new CustomList<Long>();
					Row rowObj = null;
					Iterator<?> it = dObj.getRows("SDUser");
					while(it.hasNext()) {
						rowObj = (Row) it.next();
						portalTechIDs.insert((Long) rowObj.get("USERID"));
					}
					// An empty list is not cached, so a helpdesk with no technicians is queried on
					// every call.
					if(portalTechIDs.size() > 0){
						cacheRepository.addToCacheForPortalTechnicians(PORTAL_TECHNICIANS_CACHE, portalTechIDs, tables, helpdeskId);
					}
				}
	        }
			if(portalTechIDs != null && portalTechIDs.size() > 0) {
				return portalTechIDs.contains(userId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Takes one or more values out of the cached list stored under id, or under "id_helpdeskId"
	 * when a helpdesk is given. It does nothing when id is null, the cache is missing or not a
	 * Map, the value is neither an ArrayList nor a Long, or no list is stored under the key.
	 */
	public void removeFromUserCache(String cacheKey, String id, Object value, Long helpdeskId) throws Exception {
		if (id != null) {
			Object cachedObject = null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			if( (cachedObject != null) && (cachedObject instanceof Map) && ((value instanceof ArrayList) || (value instanceof Long)) ) {
				ArrayList userList = null;
				if(helpdeskId == null){
					userList = (ArrayList) ((Map) cachedObject).get(id);
					Thread.dumpStack();
				}else {
					userList = (ArrayList) ((Map) cachedObject).get(id+SEPARATOR+helpdeskId.toString());
				}
				if(userList!=null) {
					if(value instanceof ArrayList){
						// Removes every element equal to any element of the given list.
						userList.removeAll((ArrayList)value);
					}
					else 
					{
						// value is typed Object, so this calls ArrayList.remove(Object): it
						// removes the first equal Long, not the element at an index.
						userList.remove(value);
					}
				}
			}
		}
	}
	
	/**
	 * Same as addToLRUCache, with the helpdesk taken from MDHThreadLocal.
	 */
	public void addToUserCache(String cacheKey, String id, Object value, List<String> tableNames, boolean isCommonData) throws Exception{
		addToLRUCache(cacheKey,id,value,tableNames,isCommonData,MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Appends value (which must be an ArrayList) to the list stored under the chosen key in the
	 * cache named cacheKey, creating the cache or the list entry when missing. The key is id when
	 * isCommonData is true or helpdeskId is null, else "id_helpdeskId". A null id is ignored. An
	 * existing cache that is not a Map, or a value that is not an ArrayList, causes an exception.
	 */
	private void addToLRUCache(String cacheKey, String id, Object value, List<String> tableNames, boolean isCommonData,Long helpdeskId) throws Exception{
		if (id != null) {
			Object cachedObject = null;
			cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			if (cachedObject == null) {
				// Locks on the cache name and checks again, so concurrent first writers build only
				// one map; a second thread then falls out without adding its own value.
				synchronized(cacheKey){
					cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
					if (cachedObject == null) {
						CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);
						if(stats == null){
							stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
						}
						// The dropped counter counts each time the cache had to be created from
						// nothing.
						stats.dropped.incrementAndGet();	
						int cacheCount = CommonCacheUtil.getLRUCacheMaxSizeForUser();
						// LRUMap evicts its least recently used key once it holds cacheCount keys.
						// synchronizedMap guards the map operations only; the lists inside are
						// locked separately.
						Map newCacheObject = Collections.synchronizedMap(new LRUMap(cacheCount));
						if(helpdeskId == null){
							newCacheObject.put(id, (ArrayList)value);
							Thread.dumpStack();
						}
						else if(isCommonData)
						{
							newCacheObject.put(id, (ArrayList)value);
						}
						else 
						{
							newCacheObject.put(id+SEPARATOR+helpdeskId.toString(), (ArrayList)value);
						}
						try{
							// If registering the new map fails, the error is printed and
							// swallowed, and the value is simply not cached.
							CacheManager.getCacheRepository().addToCache(cacheKey, newCacheObject, tableNames);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			} else if (!((cachedObject instanceof Map) && (value instanceof ArrayList))) {
				throw new Exception("Invalid key "+cacheKey+ " or value passed");
			} else {
				ArrayList userList = null;
				if(helpdeskId == null){
					userList = (ArrayList) ((Map) cachedObject).get(id);
					Thread.dumpStack();
				}else if(isCommonData) {
					userList = (ArrayList) ((Map) cachedObject).get(id);
				}	
				else
				{
					userList = (ArrayList) ((Map) cachedObject).get(id+SEPARATOR+helpdeskId.toString());
				}
				if(userList != null){
					// Locks the list because getFromLRUCache iterates it under the same monitor.
					synchronized(userList){
						// addAll does not remove duplicates: adding [7] twice gives [7, 7], and
						// lookups still find 7.
						userList.addAll((ArrayList)value);
					}
				}
				else{
					if(helpdeskId == null){
						((Map) cachedObject).put(id, (ArrayList)value);
						Thread.dumpStack();
					}
					else if(isCommonData)
					{
						((Map) cachedObject).put(id, (ArrayList)value);
					}
					else 
					{
						((Map) cachedObject).put(id+SEPARATOR+helpdeskId.toString(), (ArrayList)value);
					}
				}
			}
		}
	}

	/**
	 * Same as getFromLRUCache, with the helpdesk taken from MDHThreadLocal.
	 */
	public Object getFromUserCache(String cacheKey, Object id, Object valueObj, boolean isCommonData) throws Exception{
		return getFromLRUCache(cacheKey, id, valueObj, isCommonData, MDHThreadLocal.getHelpdesk());
	}

	/**
	 * Looks for valueObj inside the list stored under the chosen key (chosen the same way as in
	 * addToLRUCache) and returns the matching element, or null. It counts a miss when the cache is
	 * absent or nothing matches, and a hit otherwise. A null id returns null without touching the
	 * counters. A cache that is not a Map causes an exception.
	 */
	private Object getFromLRUCache(String cacheKey, Object id, Object valueObj, boolean isCommonData, Long helpdeskid) throws Exception {
		if (id != null) {
			Object cachedObject = CacheManager.getCacheRepository().getFromCache(cacheKey, null, false);
			CommonCacheUtil.LruCacheStatistics stats = CommonCacheUtil.lruCacheStatistics.get(cacheKey);
			if(stats == null){
				stats = CommonCacheUtil.initializeCacheStatisticsForUser(cacheKey);
			}
			if (cachedObject == null) {
				stats.miss.incrementAndGet();
				return null;
			} else if (!(cachedObject instanceof Map)) {
				throw new Exception("Invalid key "+cacheKey+ " passed");
			} else {
				ArrayList userList = null;
				if(helpdeskid == null){
					userList = (ArrayList) ((Map) cachedObject).get(id);
					Thread.dumpStack();
				}
				else if(isCommonData) 
				{
					userList = (ArrayList) ((Map) cachedObject).get(id);
				}
				else
				{
					userList = (ArrayList) ((Map) cachedObject).get(id+SEPARATOR+helpdeskid.toString());
				}
				Object value = null;
				if(userList != null){
					synchronized(userList){
						for (Object userid : userList) {
							// Both sides are cast to Long, so valueObj must be a Long or null; a
							// null valueObj never matches.
							if(userid != null && ((Long)userid).equals((Long)valueObj)){
								value = userid;
								break;
							}
						}
					}
				}	
				if(value == null){
					stats.miss.incrementAndGet();
				}
				else{
					stats.hit.incrementAndGet();
				}
				return value;
			}
		}
		return null;
	}

	/**
	 * Rewrites the credential's roles. Existing roles are cleared of SDOrgAdmin and the roles it
	 * implies; a credential with no roles skips that step. It then adds the integration key's
	 * roles when the thread carries a key that resolves to an IntegrationKeyDefinition row, and
	 * otherwise the roles computed by getRolesForUser for the credential's user.
	 */
	public void addRolesForUser(WritableCredential wcr) throws Exception {
		if (wcr.getRoles() != null && wcr.getRoles().size() > 0) {
			wcr.removeRoles(getOrgAdminImpliedRoles());
			wcr.removeRole("SDOrgAdmin");
		}
		String techKey = MDHThreadLocal.getIntegrationKey();
		if(techKey != null) {
			DataObject dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey);
			if (dObject != null && dObject.containsTable("IntegrationKeyDefinition")) {
				Long integrationID = (Long) dObject.getFirstRow("IntegrationKeyDefinition").getLong("ID");
				wcr.addRoles(IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationID));
			}
			else{
				wcr.addRoles(getRolesForUser(wcr.getUserId()));
			}
		}
		else {
			wcr.addRoles(getRolesForUser(wcr.getUserId()));
		}
	}
	
	/**
	 * With a resolvable integration key on the thread, returns that key's roles and nothing else.
	 * Otherwise it fetches the account's role names from the USER_DYNAMIC_ROLE cache, building
	 * them with getUserRolesArray on a miss. Helpdesk and licence rules then trim the list. A null
	 * user gives a null account and therefore an empty role list.
	 */
	public List<String> getRolesForUser(Long userID) throws Exception {
		String techKey = MDHThreadLocal.getIntegrationKey();
		if(techKey != null) {
			DataObject dObject = IntegrationKeyUtil.getInstance().getIntegrationKeyInfo(techKey);
			if (dObject != null && dObject.containsTable("IntegrationKeyDefinition")) {
				Long integrationID = (Long) dObject.getFirstRow("IntegrationKeyDefinition").getLong("ID");
				return IntegrationKeyUtil.getInstance().getIntegrationKeyRoles(integrationID);
			}
		}
		Long accountId = null;
		if(userID!=null)
		{
			accountId = getAccountId(userID);
		}	
		CustomList<String> dynamicRoles =null;
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
		if(size == null){
			synchronized(USER_DYNAMIC_ROLE){
				size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
				if(size == null){
					// While the cache is absent, only the current account's roles are built here;
					// other accounts are filled on their own misses.
					CustomList<String> roles  = getUserRolesArray(accountId);
					if(roles.size() > 0){
						// Empty role lists are never cached, so an account without roles is
						// queried on every call.
						CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, roles,null);
					}
				}
			}
		}
		dynamicRoles = (CustomList<String>)CommonCacheUtil.getFromLRUCache(USER_DYNAMIC_ROLE, accountId);
		if(dynamicRoles == null){
			dynamicRoles = getUserRolesArray(accountId);
			if(dynamicRoles.size() > 0){
				CommonCacheUtil.addToLRUCache(USER_DYNAMIC_ROLE, accountId, dynamicRoles,null);
			}
		}
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		// Inside a helpdesk, outside org-admin operations and only in an MDH setup, requester and
		// department create/delete roles are removed. CreateRequester is kept only when the
		// helpdesk's allowed roles list names it.
		if(helpdeskID != null && !MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup()){
			if(helpdeskID == null || helpdeskID < 0){
				Thread.dumpStack();
			}
			ArrayList skipRoleList = getHelpdeskAllowedRolesList();
			if(!skipRoleList.contains(CREATEREQUESTER)) {
				dynamicRoles.erase(CREATEREQUESTER);
			}
			dynamicRoles.erase(DELETEREQUESTER);
			dynamicRoles.erase(CREATEDEPT);
			dynamicRoles.erase(DELETEDEPT);
		}
		// For a retired or licence-expired helpdesk, every role in getCUDRoles is removed. The
		// cached entry is also evicted unless the user is the portal owner.
		if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskID)){
			dynamicRoles.eraseAll(MDHSettings.getInstance().getCUDRoles());
			if(!MDHSettings.getInstance().isPortalOwner(userID)) {
				removeUserRolesFromLRU(accountId, helpdeskID);
			}
		}
		return dynamicRoles;

	}

	/**
	 * Allowed role names are stored under one cache key per helpdesk. An empty list is cached too, so it is not
	 * queried again. Each row costs one extra query in getRoleName.
	 */
	private ArrayList getHelpdeskAllowedRolesList() throws Exception{
		ArrayList toReturn = null;
		List tableNames = new ArrayList<>();
		tableNames.add("HelpdeskAllowedRoles");  //NO I18N
		String cacheName = "HELPDESK_ALLOWED_ROLES" + SEPARATOR + MDHThreadLocal.getHelpdesk(); //No I18N
		toReturn = (ArrayList) CacheManager.getCacheRepository().getFromCache(cacheName,tableNames,true);
		if(toReturn == null)
		{
			toReturn = new ArrayList<>();
			// QueryConstructor.get takes one join flag per table; with a single table the flags
			// only need the right length.
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery sql = QueryConstructor.get(tableNames,isLeftJoins,null); 
			sql.setCriteria(new Criteria(Column.getColumn("HelpdeskAllowedRoles","HELPDESKID"),MDHThreadLocal.getHelpdesk(),QueryConstants.EQUAL)); //No I18N
			DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
			if(dObj != null && !dObj.isEmpty())
			{
				Iterator itr = dObj.getRows("HelpdeskAllowedRoles");
				while(itr.hasNext())
				{
					Row row = (Row)itr.next();
					// Each allowed role is stored by name, which costs one AaaRole query per row.
					toReturn.add(getRoleName(row.get("ROLE_ID").toString()));
				}
			}
			CacheManager.getCacheRepository().addToCache(cacheName, toReturn,tableNames);
		}
		return toReturn;
	}

	/**
	 * Returns the NAME of the AaaRole row with this ROLE_ID, querying the database on every call
	 * without caching.
	 */
	public String getRoleName(String roleId) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole"));  
		sql.addSelectColumn(Column.getColumn("AaaRole", "*"));  
		sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), roleId, QueryConstants.EQUAL)); 
		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		Row row = dObj.getFirstRow("AaaRole");
		return row.get("NAME").toString();
	}

	/**
	 * Builds the account's role names for the current helpdesk. It starts from roles granted in
	 * SDAuthorizedRole for this account and helpdesk. Outside an MDH setup, or during org-admin
	 * operations, it also takes roles granted in AaaAuthorizedRole. It then adds the names of
	 * roles those roles imply. A null account yields an empty list.
	 */
	private CustomList<String> getUserRolesArray(Long accountID) throws Exception {
		CustomList<String> roles = new CustomList<String>();

		if(accountID != null)
		{	
			SelectQuery sdarsubQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
			sdarsubQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
			Criteria cri = new Criteria(Column.getColumn("SDAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL);
			cri =  cri.and(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL);
			sdarsubQuery.setCriteria(cri);
			// Used with IN below, this becomes ar1.ROLE_ID IN (the ROLE_ID subquery above).
			DerivedColumn sdarderivedColumn = new DerivedColumn("ROLE_ID", sdarsubQuery);

			SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaRole","ar1")); 
			// Aliases: ar1 is a granted role, air its implication rows, and ar2 the implied role.
			// Left joins keep granted roles that imply nothing.
			sql.addJoin(new Join("AaaRole", "AaaImpliedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, "ar1", "air", Join.LEFT_JOIN));
			sql.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[]{"IMPLIEDROLE_ID"}, new String[]{"ROLE_ID"}, "air", "ar2", Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("ar1", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar1", "NAME"));
			sql.addSelectColumn(Column.getColumn("ar2", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("ar2", "NAME"));
			sql.addSelectColumn(Column.getColumn("air", "ROLE_ID"));
			sql.addSelectColumn(Column.getColumn("air", "IMPLIEDROLE_ID"));
			Criteria criteria = new Criteria(Column.getColumn("ar1","ROLE_ID"), sdarderivedColumn, QueryConstants.IN);
			if(!MDHSettings.getInstance().isMDHSetup() || MDHThreadLocal.isOrgAdminOperationEnabled()){
				SelectQuery aarsubQuery = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
				aarsubQuery.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
				aarsubQuery.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
				DerivedColumn aarderivedColumn = new DerivedColumn("ROLE_ID", aarsubQuery);
				// OR widens the match: a role qualifies if either grant table lists it for the
				// account.
				criteria = criteria.or(new Criteria(Column.getColumn("ar1","ROLE_ID"), aarderivedColumn, QueryConstants.IN));
			}
			sql.setCriteria(criteria);		
			DataObject rolesDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
			// Rows in the result DataObject are grouped under the alias names, so the tables are
			// looked up as "ar1", "air" and "ar2".
			if(rolesDO.containsTable("ar1"))
			{
				Row rowObj = null;
				Iterator it1 = rolesDO.getRows("ar1");
				while(it1.hasNext())
				{
					rowObj = (Row) it1.next();
					roles.insert((String) rowObj.get("NAME"));
				}

				if(rolesDO.containsTable("ar2"))
				{
					// Implications are followed one step: a role implied by an implied role is
					// added only if the account also holds the middle role.
					Iterator it2 = rolesDO.getRows("air");
					while(it2.hasNext())
					{
						rowObj = (Row) it2.next();
						// Matches the implication row's IMPLIEDROLE_ID against the ar2 rows of the
						// same result, so no further query is made.
						cri = new Criteria(Column.getColumn("ar2", "ROLE_ID"), (Long)rowObj.get("IMPLIEDROLE_ID"), QueryConstants.EQUAL);
						roles.insert((String) rolesDO.getValue("ar2", "NAME", cri));
					}
				}
			}

			if(roles.size() > 0)
			{
				//If the logged in user is organization admin, by default assign ViewRequester role
				if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isOrganizationAdmin()
						&& !roles.contains(VIEWREQUESTER)) {
					roles.insert(VIEWREQUESTER);
				}
				//Every user with roles also gets Common_Role
				roles.insert("Common_Role");
			}
		}
		if(roles.size() > 0 && roles.size() < 3)
		{
			Thread.dumpStack();
		}
		return roles;
	}

	/**
	 * Evicts the account's cached roles for each portal the user can access, as returned by
	 * getAccessiblePortals.
	 */
	public void removeUserRolesFromLRUForOrgAdmin(Long userId, Long accountId) throws Exception {
		Map<Long,String> accessiblePortals = MDHSettings.getInstance().getAccessiblePortals(userId);
		if(accessiblePortals.size() > 0){
			for(Long helpdeskId : accessiblePortals.keySet()){
				removeUserRolesFromLRU(accountId, helpdeskId);
			}
		}
	}

	/**
	 * Removes the account's entry from USER_DYNAMIC_ROLE, under "accountId_helpdeskId" when a
	 * helpdesk is given and under the bare account id otherwise. Nothing happens when the account
	 * is null or the cache does not exist. Errors are printed and not thrown.
	 */
	public void removeUserRolesFromLRU(Long accountId, Long helpdeskId) {
		try{
			Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
			if(accountId!=null && size != null){
				Object cachedObject = CacheManager.getCacheRepository().getFromCache(USER_DYNAMIC_ROLE);
				if(cachedObject != null  && cachedObject instanceof Map)
				{
					if(helpdeskId != null){
						((Map) cachedObject).remove(accountId+SEPARATOR+helpdeskId);
					}
					else{
						((Map) cachedObject).remove(accountId);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Evicts cached roles for each account and helpdesk pair found in the SDAuthorizedRole rows of
	 * dObj, so the next getRolesForUser rebuilds them.
	 */
	public void updateUserDynamicRoles(DataObject dObj) throws Exception
	{
		Iterator iter = dObj.getRows("SDAuthorizedRole");
		while(iter.hasNext())
		{	
			Row row = (Row)iter.next();
			String account_id = row.get("ACCOUNT_ID").toString();
			removeUserRolesFromLRU(Long.parseLong(account_id),Long.parseLong(row.get("HELPDESKID").toString()));
		}
	}

	//LoggedIn users Data
	private Credential getLoggedInUserCredentials() throws Exception {
		return AuthUtil.getUserCredential();
	}

	/**
	 * Returns the logged-in user's id, or null when there is no credential or reading it throws; a
	 * throw is logged as SEVERE.
	 */
	public Long getUserId() {
		Long userID = null;
		try {
			Credential cred = getLoggedInUserCredentials();
			if (cred != null) {
				long userId = cred.getUserId();
				userID = new Long(userId);
			}
		} catch (Exception e) {
			out.log(Level.SEVERE, "Exception while getting user credentials in getUserId. Assuming Non-Login view.");
		}
		return userID;
	}

	/**
	 * Returns the account ID of the logged on user, or 0 when the credentials are null or empty.
	 */
	public Long getAccountId() throws Exception {
		Credential cred = getLoggedInUserCredentials();

		long acctID = 0;
		if (cred != null && !cred.isEmpty()) {
			acctID = cred.getAccountId();
		}
		return new Long(acctID);
	}

	/**
	 * Returns null for a null user, for a user with no account, or when an exception is caught.
	 * The first call loads every user's account id; later misses query just that user. Unknown
	 * users are not remembered, so each lookup for one reaches the database again.
	 */
	public Long getAccountId(Long userID) throws Exception {
		try {
			if (userID == null) {
				return null;
			}
			// The map is assigned before it is filled, and the bulk load fills it in place.
			if (userAccountIds == null) {
				userAccountIds = new ConcurrentHashMap<Long, Long>();
				loadUserAccountDetails(null);
			}
			if (userAccountIds.containsKey(userID)) {
				return userAccountIds.get(userID);
			}
			// Covers users whose login was created after the bulk load.
			loadUserAccountDetails(userID);
			if (!userAccountIds.containsKey(userID)) {
				return null;
			}
			return userAccountIds.get(userID);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins AaaLogin to AaaAccount, for one user or for all when userID is null. It builds
	 * LOGIN_ID to ACCOUNT_ID and USER_ID to LOGIN_ID maps, then composes them into userAccountIds.
	 * For example, login 10 of user 3 with account 100 yields 3 -> 100. When a user has several
	 * logins, the last one read wins.
	 */
	private void loadUserAccountDetails(Long userID) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sql.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sql.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		if (userID != null) {
			sql.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
		}
		DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
		// Without any AaaAccount rows nothing is added, and getAccountId reports the user as
		// unknown.
		if (dObj.containsTable("AaaAccount")) {
			Row rowObj = null;
			Map<Long, Long> accountIdsMap = new HashMap<Long, Long>();
			Iterator it = dObj.getRows("AaaAccount");
			while(it.hasNext()) {
				rowObj = (Row) it.next();
				accountIdsMap.put((Long) rowObj.get("LOGIN_ID"), (Long) rowObj.get("ACCOUNT_ID"));
			}
			Map<Long, Long> userIdIdsMap = new HashMap<Long, Long>();
			Iterator iter = dObj.getRows("AaaLogin");
			while(iter.hasNext()) {
				rowObj = (Row) iter.next();
				userIdIdsMap.put((Long) rowObj.get("USER_ID"), (Long) rowObj.get("LOGIN_ID"));
			}
			for (Long userId : userIdIdsMap.keySet()) {
				Long accountId = accountIdsMap.get(userIdIdsMap.get(userId));
				// A null account is skipped, which ConcurrentHashMap requires since it rejects
				// null values; existing entries are left as they are.
				if (accountId != null && !userAccountIds.containsKey(userId)) {
					userAccountIds.put(userId, accountId);
				}
			}
		}
	}

	/**
	 * Checks the logged-in credential's roles; false when no one is logged in.
	 */
	public boolean isUserContainsRole(String role) throws Exception {
		Credential cred = getLoggedInUserCredentials();
		if (cred != null) {
			boolean isUserContainsRole = cred.getRoles().contains(role);
			return isUserContainsRole;
		} else {
			return false;
		}
	}

	public String getUserType() throws Exception {
		return getUserType(getUserId());
	}

	/**
	 * Any user who is not a portal technician of the current helpdesk, including a null or unknown
	 * user, is reported as "Requester".
	 */
	public String getUserType(Long userID) throws Exception {
		return isPortalTechnician(userID) ? "Technician" : "Requester";
	}

	/**
	 * Looks up the id of the AaaUser whose FIRST_NAME matches "System", cached under
	 * SYSTEM_USERID. If no row is found, null is returned and nothing is cached, so the query runs
	 * again next time.
	 */
	public Long getSystemUser() throws Exception {
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("AaaUser");
		Long userID = null;
		if (cacheRepository != null) {
			userID = (Long) cacheRepository.getFromCache(SYSTEM_USERID, tableNames, true);
		}
		if (userID == null) {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.LIKE);
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
			if (dObject.containsTable("AaaUser")) {
				userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
				if (cacheRepository != null) {
					cacheRepository.addToCache(SYSTEM_USERID, userID, tableNames);
				}
			}
		}
		out.log(Level.FINER, "getSystemUser() userid :: " + userID);
		return userID;
	}
	
	/** The users the product made for itself: the system user, the department heads' user and Zia's, those found. */
	public List<Long> getSystemGeneratedUserIds() throws Exception {
		List<Long> userIds = new ArrayList<Long>();
		// The order of the list is system, department, then the getZiaBotUser id, each skipped
		// when null.
		for (Long userId : new Long[] {getSystemUser(), getDepartmentUserID(), getZiaBotUser()}) {
			if (userId != null) {
				userIds.add(userId);
			}
		}
		return userIds;
	}

	/**
	 * Like getSystemUser but with an exact FIRST_NAME match on "$DEPT_HEAD$"; it caches only a
	 * non-null id under DEPARTMENT_USERID.
	 */
	public Long getDepartmentUserID() throws Exception {
		SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("AaaUser");
		Long departmentUserID = null;
		if (cacheRepository != null) {
			departmentUserID = (Long) cacheRepository.getFromCache(DEPARTMENT_USERID, tableNames, true);
		}
		if (departmentUserID == null) {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "$DEPT_HEAD$", QueryConstants.EQUAL);
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
			if (dObject.containsTable("AaaUser")) {
				Row rowObj = dObject.getFirstRow("AaaUser");
				if(rowObj != null) {
					departmentUserID = (Long)rowObj.get("USER_ID");
				}
				if (cacheRepository != null && departmentUserID != null) {
					cacheRepository.addToCache(DEPARTMENT_USERID, departmentUserID, tableNames);
				}
			}
		}
		out.log(Level.FINER, "getDepartmentUser() departmentUserId :: " + departmentUserID);
		return departmentUserID;
	}
	
    /**
     * Finds the user by FIRST_NAME together with a fixed CREATEDTIME value, and caches it under
     * ZIABOT_USERID. Unlike the two lookups above, this one uses the cache repository without a
     * null check.
     */
    public Long getZiaBotUser() throws Exception {
    	SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("AaaUser");
		Long userID = (Long) cacheRepository.getFromCache(ZIABOT_USERID, tableNames, true);		
		if(userID == null) {
			Criteria userCrit = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "Zia", QueryConstants.LIKE);
			userCrit = userCrit.and(new Criteria(Column.getColumn("AaaUser", "CREATEDTIME"), "1096278446000", QueryConstants.EQUAL));
			DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("AaaUser", userCrit);
			if(dObject.containsTable("AaaUser")) {
				userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
				cacheRepository.addToCache(ZIABOT_USERID, userID, tableNames);
			}
		}		
		out.log(Level.FINER, "getZiaBotUser() userid :: " + userID);
		return userID;
	}

	/**
	 * Appends under the instance lock; marking the same id twice stores it twice.
	 */
	public synchronized void invalidateSession(String ssoId) throws Exception{
		inactiveSessionIDs.add(ssoId);
	}

	/**
	 * List.remove(Object) drops only the first matching entry.
	 */
	public synchronized void removeSession(String ssoId) throws Exception{
		inactiveSessionIDs.remove(ssoId);
	}

	/**
	 * Returns the list field itself rather than a copy, so later invalidateSession and
	 * removeSession calls show through it.
	 */
	public List<String> getAllInactiveSessionIDs() throws Exception {
		return inactiveSessionIDs;
	}

	/**
	 * Resolves the account through getAccountId, which can yield null, and marks all of that
	 * account's active SSO ids inactive.
	 */
	public void removeAllActiveSessions(Long userId) throws Exception {
		Long accountId = getAccountId(userId);
		removeAllActiveSessionsForAccount(accountId);
	}

	/**
	 * Invalidates the existing sessions
	 * 
	 * @param accountId
	 * @throws Exception
	 */
	public void removeAllActiveSessionsForAccount(Long accountId) throws Exception {
		// getSSOCookies returns null rather than an empty list, hence the null check below.
		List<String> activeSSOCookies = getSSOCookies(accountId);
		//invalidating previous active sessions
		if(activeSSOCookies != null && activeSSOCookies.size() > 0) {
			for(String ssoId : activeSSOCookies) {
				invalidateSession(ssoId);
			}
		}
	}

	/**
	 * Returns all the active SSO IDs, or null when there are none
	 * 
	 * @param accountId
	 * @throws Exception
	 */
	private List<String> getSSOCookies(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccSession"));
		String[] sessionId = {"SESSION_ID"};
		// Left join from AaaAccSession to AaaAccHttpSession on SESSION_ID; only the HTTP session
		// columns are selected, since SSO_ID lives there.
		Join join = new Join("AaaAccSession", "AaaAccHttpSession", sessionId, sessionId, Join.LEFT_JOIN);
		query.addJoin(join);
		Criteria criteria = new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"),accountId, QueryConstants.EQUAL);
		criteria = criteria.and(Column.getColumn("AaaAccSession", "STATUS"),"ACTIVE",QueryConstants.EQUAL);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("AaaAccHttpSession", "*"));
		DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);

		List<String> ssoIds = null;
		if(dObject.containsTable("AaaAccHttpSession")) {
			// Sized to the row count, as each AaaAccHttpSession row adds one id.
			ssoIds = new ArrayList<>(dObject.size("AaaAccHttpSession"));
			Iterator it = dObject.getRows("AaaAccHttpSession");

			while (it.hasNext()) {
				Row row = (Row) it.next();
				ssoIds.add((String)row.get("SSO_ID"));
			}
		}
		return ssoIds;
	}

	/**
	 * Forgets one user's account id, so the next getAccountId for that user queries it again.
	 */
	public void removeAccountIdCache(Long userId){
		if(userAccountIds!=null)
		{
			userAccountIds.remove(userId);
		}	
	}
	
	/**
	 * Loads the names of the roles SDOrgAdmin implies, once. The inner subquery picks
	 * IMPLIEDROLE_ID rows whose role is named SDOrgAdmin, and the outer query fetches those roles.
	 * A DataAccessException is printed and the list is still assigned, so the result stays empty
	 * and is not retried.
	 */
	protected List<String> getOrgAdminImpliedRoles() {
		if(orgAdminImpliedRoles == null) {
			List<String> impliedRoles = new ArrayList<>();
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("AaaImpliedRole"));
			subQuery.addSelectColumn(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"));
			subQuery.addJoin(new Join("AaaImpliedRole", "AaaRole", new String[] { "ROLE_ID" },new String[] { "ROLE_ID" }, Join.INNER_JOIN));
			subQuery.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", QueryConstants.EQUAL));
			
			DerivedColumn col = new DerivedColumn("IMPLIEDROLE_ID", subQuery);
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaRole"));
			sql.addSelectColumn(Column.getColumn("AaaRole", "*"));
			sql.setCriteria(new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), col, QueryConstants.IN));
			
			try {
				DataObject dobj = PersistenceUtil.getPurePersistenceLite().get(sql);
				if(dobj.containsTable("AaaRole")) {
					Iterator it = dobj.getRows("AaaRole");
					while(it.hasNext()) {
						Row row =  (Row)it.next();
						impliedRoles.add((String)row.get("NAME"));
					}
				}
			} catch (DataAccessException e) {
				e.printStackTrace();
			}
			orgAdminImpliedRoles = impliedRoles;
		}
		return orgAdminImpliedRoles;
	}

	/**
	 * True when any of allowedRoles is implied by SDOrgAdmin; an empty allowedRoles gives false.
	 */
	public boolean containsOrgAdminImpliedRole(List<String> allowedRoles) {
		List<String> roles = getOrgAdminImpliedRoles();
		for(String role: allowedRoles) {
			if(roles.contains(role)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the whole USER_DYNAMIC_ROLE cache when it exists; the next getRolesForUser then sees
	 * a null size and rebuilds it.
	 */
	public void dropUserRolesLRUCache() throws Exception{
		Integer size = CommonCacheUtil.getLRUCacheSize(USER_DYNAMIC_ROLE);
		if(size!=null)
		{
			CacheManager.getCacheRepository().removeCachedData(USER_DYNAMIC_ROLE);
		}	
	}
	
	private void loadUserLastLoggedInDetails() throws Exception {

		// Runs only when NOTIFY_LAST_LOGIN_DETAILS in SECURITY_SETTINGS reads "true" in any letter
		// case; the default is "false". With any other value the map stays empty.
		if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NOTIFY_LAST_LOGIN_DETAILS", "SECURITY_SETTINGS", "false"))){
		
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
			Column userRow = Column.getColumn("AaaUser", "USER_ID");
			// Each aggregated column gets its table alias, name and column alias set back to the
			// plain ones, so the grouped rows can be read under the usual table and column names
			// below.
			userRow = userRow.distinct();
			userRow.setTableAlias("AaaUser"); // NO I18N
			userRow.setColumnName("USER_ID");
			userRow.setColumnAlias("USER_ID");
			query.addSelectColumn(userRow);
			Column loginRow = Column.getColumn("AaaLogin", "LOGIN_ID");
			loginRow = loginRow.maximum();
			loginRow.setTableAlias("AaaLogin"); // NO I18N
			loginRow.setColumnName("LOGIN_ID");
			loginRow.setColumnAlias("LOGIN_ID");
			query.addSelectColumn(loginRow);
			loginRow = Column.getColumn("AaaLogin", "USER_ID");
			loginRow = loginRow.maximum();
			loginRow.setTableAlias("AaaLogin"); // NO I18N
			loginRow.setColumnName("USER_ID");
			loginRow.setColumnAlias("USER_ID");
			query.addSelectColumn(loginRow);
			Column accountRow = Column.getColumn("AaaAccount", "ACCOUNT_ID");
			accountRow = accountRow.maximum();
			accountRow.setTableAlias("AaaAccount"); // NO I18N
			accountRow.setColumnName("ACCOUNT_ID");
			accountRow.setColumnAlias("ACCOUNT_ID");
			query.addSelectColumn(accountRow);
			accountRow = Column.getColumn("AaaAccount", "LOGIN_ID");
			accountRow = accountRow.maximum();
			accountRow.setTableAlias("AaaAccount"); // NO I18N
			accountRow.setColumnName("LOGIN_ID");
			accountRow.setColumnAlias("LOGIN_ID");
			query.addSelectColumn(accountRow);
			Column successLoginRow = Column.getColumn("AaaAccSession", "SESSION_ID");
			successLoginRow = successLoginRow.maximum();
			successLoginRow.setTableAlias("AaaAccSession"); // NO I18N
			successLoginRow.setColumnName("SESSION_ID");
			successLoginRow.setColumnAlias("SESSION_ID");
			query.addSelectColumn(successLoginRow);
			successLoginRow = Column.getColumn("AaaAccSession", "ACCOUNT_ID");
			successLoginRow = successLoginRow.maximum();
			successLoginRow.setTableAlias("AaaAccSession"); // NO I18N
			successLoginRow.setColumnName("ACCOUNT_ID");
			successLoginRow.setColumnAlias("ACCOUNT_ID");
			query.addSelectColumn(successLoginRow);
			successLoginRow = Column.getColumn("AaaAccSession", "OPENTIME");
			successLoginRow = successLoginRow.maximum();
			successLoginRow.setTableAlias("AaaAccSession"); // NO I18N
			successLoginRow.setColumnName("OPENTIME");
			successLoginRow.setColumnAlias("OPENTIME");
			query.addSelectColumn(successLoginRow);
			Column failedLoginRow = Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID");
			failedLoginRow = failedLoginRow.maximum();
			failedLoginRow.setTableAlias("AaaAccBadLoginStatus"); // NO I18N
			failedLoginRow.setColumnName("ACCOUNT_ID");
			failedLoginRow.setColumnAlias("ACCOUNT_ID");
			query.addSelectColumn(failedLoginRow);
			failedLoginRow = Column.getColumn("AaaAccBadLoginStatus", "HOST");
			failedLoginRow = failedLoginRow.maximum();
			failedLoginRow.setTableAlias("AaaAccBadLoginStatus"); // NO I18N
			failedLoginRow.setColumnName("HOST");
			failedLoginRow.setColumnAlias("HOST");
			query.addSelectColumn(failedLoginRow);
			failedLoginRow = Column.getColumn("AaaAccBadLoginStatus", "UPDATEDTIME");
			failedLoginRow = failedLoginRow.maximum();
			failedLoginRow.setTableAlias("AaaAccBadLoginStatus"); // NO I18N
			failedLoginRow.setColumnName("UPDATEDTIME");
			failedLoginRow.setColumnAlias("UPDATEDTIME");
			query.addSelectColumn(failedLoginRow);
			List<Column> columnList = new ArrayList<Column>();
	        columnList.add(Column.getColumn("AaaUser", "USER_ID"));
	        // Grouping by USER_ID gives one row per user, with every other column at its maximum.
	        // For example, sessions opened at 100 and 250 report OPENTIME 250. Each maximum is
	        // taken independently, so values in one row may come from different sessions.
	        GroupByClause gbc = new GroupByClause(columnList);
	        query.setGroupByClause(gbc);
			query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));						
			query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaAccount", "AaaAccSession", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaAccount", "AaaAccBadLoginStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));	
			DataObject dObject = DataAccessUtil.getInstance().get(query);
			// Nothing is filled unless the result holds both session and bad-login rows.
			if(dObject.containsTable("AaaAccBadLoginStatus") && dObject.containsTable("AaaAccSession") && dObject.containsTable("AaaAccBadLoginStatus")){
				Row rowObj = null;
				Long userID = null;
				Long loginID = null;
				Long accountID = null;
				Long loggedInTime = null;
				
				Iterator<?> it = dObject.getRows("AaaUser");
				while (it.hasNext()) {
					rowObj = (Row) it.next();
					userID = rowObj.getLong("USER_ID");
					// Walks user to login to account inside the grouped result, each step matching
					// a row by the id found in the step before.
					rowObj = dObject.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL));
					if(rowObj != null){
						loginID = rowObj.getLong("LOGIN_ID");
						rowObj = dObject.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
						if(rowObj != null){
							accountID = rowObj.getLong("ACCOUNT_ID");
							rowObj = dObject.getRow("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
							if(rowObj != null){
								loggedInTime = rowObj.getLong("OPENTIME");
								// A session's OPENTIME is stored as the success time and a
								// bad-login UPDATEDTIME as the failed time, each overwriting any
								// earlier value for the user.
								updateLastLoggedInTimeCache(userID, loggedInTime, Boolean.TRUE);
							}
							rowObj = dObject.getRow("AaaAccBadLoginStatus", new Criteria(Column.getColumn("AaaAccBadLoginStatus", "ACCOUNT_ID"), accountID, QueryConstants.EQUAL));
							if(rowObj != null){
								loggedInTime = rowObj.getLong("UPDATEDTIME");
								updateLastLoggedInTimeCache(userID, loggedInTime, Boolean.FALSE);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The field is assigned before the load runs. This matters because the load calls
	 * updateLastLoggedInTimeCache, which calls this method again; with the field already set, that
	 * inner call returns the map instead of starting another load.
	 */
	private Map<String, Long>  getUserLastLoggedInDetails() throws Exception {
		if (userLastLoggedInDetails == null) {
			userLastLoggedInDetails = new ConcurrentHashMap<String,Long>();
			loadUserLastLoggedInDetails();
		}
		return userLastLoggedInDetails;
	}
	
	public JSONObject getLastLoggedTimeInForUser(){
		return getLastLoggedTimeInForUser(getUserId());
	}
	
	/**
	 * Returns an object with SUCCESS and FAILED entries formatted by
	 * ServiceDeskUtil.getTimeAsString. A null user leaves both values null, and org.json drops a
	 * key put with a null value. Errors are printed, and the object is returned with whatever was
	 * set.
	 */
	public JSONObject getLastLoggedTimeInForUser(Long userID){
		JSONObject lastLoggedInDetails = new JSONObject();
		String successTime = null;
		String failedTime = null;
		try{
			if(userID != null) {
				successTime = ServiceDeskUtil.getTimeAsString(getUserLastLoggedInDetails().get(userID + SEPARATOR + SUCCESS),"-");
				failedTime = ServiceDeskUtil.getTimeAsString(getUserLastLoggedInDetails().get(userID + SEPARATOR + FAILED),"-");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		lastLoggedInDetails.put(SUCCESS, successTime);
		lastLoggedInDetails.put(FAILED, failedTime);
		return lastLoggedInDetails;
	}
	
	/**
	 * Stores the time under "<userId>_SUCCESS" or "<userId>_FAILED", e.g. user 42 with a success
	 * becomes "42_SUCCESS", overwriting the previous time. The first call in a process also
	 * triggers the full load.
	 */
	public void updateLastLoggedInTimeCache(Long userID,Long loggedInTime,boolean isSuccessTime) throws Exception {
		String key = userID + SEPARATOR + FAILED;
		if(isSuccessTime) {
			key = userID + SEPARATOR + SUCCESS;
		}
		getUserLastLoggedInDetails().put(key, loggedInTime);	
	}
    
	/**
	 * Returns all rows of SDRoles, AaaRole and AaaRoleToCategory, left-joined with no criteria.
	 * The result is cached under ROLES_DO together with those three table names and is built on
	 * the first miss.
	 */
	public DataObject getRoleDOFromCache() throws Exception {
		List<String> tableNames = new ArrayList<>();
		tableNames.add("SDRoles");
		tableNames.add("AaaRole");
		tableNames.add("AaaRoleToCategory");
		DataObject dObj = (DataObject)CacheManager.getCacheRepository().getFromCache(ROLES_DO,tableNames,true);
		if(dObj == null){
			boolean[] isLeftJoins = new boolean[tableNames.size()];
			Arrays.fill(isLeftJoins, true);
			SelectQuery sql = QueryConstructor.get(tableNames,isLeftJoins,(Criteria)null);
			dObj = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache(ROLES_DO, dObj,tableNames);
		}
		return dObj;
	}
}
