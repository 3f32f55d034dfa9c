package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The product's common services: who the user is and what the user may do, the installed
 * licence and edition, the GlobalConfig settings, sites, messages shown to the user, the system
 * log, formatting of times, and the util classes that each edition plugs in (conf/util-classes.
 * properties under the server home). HdServiceDeskUtil builds on it for the help desk.
 */
public class ServiceDeskUtil
{
	private static Logger logger = Logger.getLogger(ServiceDeskUtil.class.getName());
	private static ServiceDeskUtil serviceDeskUtil = null;

	public static final String RELEASE_MODULE = "Release";

	/** The ServiceDesk build runs inside IT360 (domain\\user logins). Off for this product. */
	public static boolean isIT360 = false;
	public static final boolean IS_TIMESHEET_ENABLED = FeatureFlags.isEnabled("IS_TIMESHEET_ENABLED");
	public static final boolean IS_SREQ_PMTASK_ENABLED = FeatureFlags.isEnabled("IS_SREQ_PMTASK_ENABLED");
	public static final boolean IS_SCRIBBLEPAD_ENABLED = FeatureFlags.isEnabled("IS_SCRIBBLEPAD_ENABLED");
	public static final boolean IS_HEALTHMETER_ENABLED = FeatureFlags.isEnabled("IS_HEALTHMETER_ENABLED");
	public static final boolean IS_CUSTOM_TRIGGER_ENHAN_ENABLED = FeatureFlags.isEnabled("IS_CUSTOM_TRIGGER_ENHAN_ENABLED");

	/** The web application's folder on disk, set by the first session that starts. */
	public static String webContenPath = null;
	/** Set once the server has started all its services. */
	public static boolean iS_SERVICE_STARTED = false;
	/** Set when conf/serverparameters.conf was changed from the UI and needs a restart. */
	public static boolean isPropModified = false;
	/** The requester's home page made with the app creator, when one is configured. */
	public static String zcRequesterHompage = null;
	/** The tabs of each user (user id to the tab list), filled at login. */
	public static HashMap userTabMap = new HashMap();

	private ConcurrentHashMap licenseProperties = null;
	private Properties utilClasses = null;
	private HashMap utilInstances = new HashMap();

	public static synchronized ServiceDeskUtil getInstance() throws Exception
	{
		if (serviceDeskUtil == null)
		{
			serviceDeskUtil = new ServiceDeskUtil();
		}
		return serviceDeskUtil;
	}

	/* ================= the server ================= */

	/**
	 * The server home: the server.home property, else the parent of the folder the server runs
	 * from (its bin folder).
	 */
	static String getServerHome()
	{
		String home = System.getProperty("server.home");
		return home != null ? home : System.getProperty("user.dir") + File.separator + "..";
	}

	public String getServerHomeDir()
	{
		return getServerHome();
	}

	/**
	 * The product's name as its build info gives it.
	 */
	public String getProductName()
	{
		return SDDataManager.getInstance().getProductName();
	}

	/**
	 * Settings read from a file of conf/ under the server home; empty when it cannot be read.
	 */
	static Properties readConf(String fileName)
	{
		Properties props = new Properties();
		File file = new File(getServerHome(), "conf" + File.separator + fileName);
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			logger.log(Level.WARNING, "Settings not read from " + file, e);
		}
		return props;
	}

	/**
	 * The IS_*_ENABLED features of this class, from conf/features.properties.
	 */
	private static class FeatureFlags
	{
		private static Properties features = null;

		static synchronized boolean isEnabled(String feature)
		{
			if (features == null)
			{
				features = readConf("features.properties");
			}
			return Boolean.parseBoolean(features.getProperty(feature, "false").trim());
		}
	}

	/* ================= the util classes of the edition ================= */

	/**
	 * The class that serves the util key in this edition, from conf/util-classes.properties; null
	 * for a key that is not listed.
	 */
	public static String getUtilClassName(String key, String defaultClassName) throws Exception
	{
		ServiceDeskUtil util = getInstance();
		synchronized (util)
		{
			if (util.utilClasses == null)
			{
				util.utilClasses = readConf("util-classes.properties");
			}
		}
		return util.utilClasses.getProperty(key, defaultClassName);
	}

	/**
	 * The instance of the util class that serves the key: the class's getInstance() where it has
	 * one, else one instance made with its constructor and kept.
	 */
	public static Object getUtilClassInstance(String key, String defaultClassName) throws Exception
	{
		String className = getUtilClassName(key, defaultClassName);
		if (className == null)
		{
			throw new ClassNotFoundException("No util class is configured for " + key);
		}
		Class utilClass = Class.forName(className);
		try
		{
			Method getInstance = utilClass.getMethod("getInstance");
			if (java.lang.reflect.Modifier.isStatic(getInstance.getModifiers()) && getInstance.getParameterCount() == 0)
			{
				return getInstance.invoke(null);
			}
		}
		catch (NoSuchMethodException e)
		{
			logger.log(Level.FINEST, "{0} has no getInstance", className);
		}
		ServiceDeskUtil util = getInstance();
		synchronized (util.utilInstances)
		{
			Object instance = util.utilInstances.get(className);
			if (instance == null)
			{
				java.lang.reflect.Constructor constructor = utilClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				instance = constructor.newInstance();
				util.utilInstances.put(className, instance);
			}
			return instance;
		}
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil() throws Exception
	{
		return (SDAuthorizationUtil) getUtilClassInstance("SD_AUTHORIZATION_UTIL", "com.adventnet.servicedesk.utils.HdSDAuthorizationUtil");
	}

	/* ================= the logged-in user ================= */

	public Credential getLoggedInUserCredentials()
	{
		return AuthUtil.getUserCredential();
	}

	/**
	 * The logged-in user's id; null when no one is logged in on this thread.
	 */
	public Long getUserId()
	{
		return MDHUsers.getInstance().getUserId();
	}

	/**
	 * The user id of the request's login: the thread's credential, else the one kept in the
	 * session at login.
	 */
	public Long getLoggedInUserID(HttpServletRequest request) throws Exception
	{
		Long userId = getUserId();
		if (userId == null && request != null && request.getSession(false) != null)
		{
			Object sessionUser = request.getSession(false).getAttribute("userID");
			userId = sessionUser == null ? null : Long.valueOf(sessionUser.toString());
		}
		return userId;
	}

	public Long fetchLoggedInUserID(HttpServletRequest request) throws Exception
	{
		return getLoggedInUserID(request);
	}

	/**
	 * The logged-in user's account (AaaAccount) id; 0 when no one is logged in.
	 */
	public Long getAccountId() throws Exception
	{
		return MDHUsers.getInstance().getAccountId();
	}

	public String getLoginName()
	{
		Credential credential = getLoggedInUserCredentials();
		return credential == null ? null : credential.getLoginName();
	}

	public Long getLoginId()
	{
		Credential credential = getLoggedInUserCredentials();
		return credential == null ? null : Long.valueOf(credential.getLoginId());
	}

	/**
	 * The logged-in user's full name.
	 */
	public String getUserName() throws Exception
	{
		return getUserName(getUserId());
	}

	/**
	 * The user's full name (AaaUser.FIRST_NAME), or null for an unknown user.
	 */
	public String getUserName(Long userId) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		DataObject user = getUserFromLRUCache(userId);
		return user == null || !user.containsTable("AaaUser") ? null : (String) user.getFirstValue("AaaUser", "FIRST_NAME");
	}

	/**
	 * The user's AaaUser, SDUser, AaaLogin and contact rows, kept in the cache of the user tables.
	 * Null for an unknown user.
	 */
	public DataObject getUserFromLRUCache(Object userIdObj) throws Exception
	{
		if (userIdObj == null)
		{
			return null;
		}
		Long userId = Long.valueOf(userIdObj.toString());
		String cacheKey = "USER_DETAILS_" + userId;
		DataObject user = (DataObject) CacheUtil.getFromCache(cacheKey);
		if (user == null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
			sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
			sq.addSelectColumn(Column.getColumn("SDUser", "*"));
			sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
			user = ResourcesUtil.getInstance().get(sq);
			if (user.isEmpty())
			{
				return null;
			}
			ArrayList tables = new ArrayList();
			tables.add("AaaUser");
			tables.add("SDUser");
			tables.add("AaaLogin");
			tables.add("AaaContactInfo");
			CacheUtil.addToCache(cacheKey, user, tables);
		}
		return user;
	}

	/**
	 * "Technician" or "Requester" for the logged-in user.
	 */
	public String getUserType() throws Exception
	{
		return MDHUsers.getInstance().getUserType();
	}

	public String getUserType(Long userId) throws Exception
	{
		return MDHUsers.getInstance().getUserType(userId);
	}

	public boolean isTechnician() throws Exception
	{
		return "Technician".equals(getUserType());
	}

	public boolean isTechnicianCheck(Long userId) throws Exception
	{
		return "Technician".equals(getUserType(userId));
	}

	public boolean isLoggedInUserRequester() throws Exception
	{
		return getUserId() != null && "Requester".equals(getUserType());
	}

	/**
	 * The "System" user that acts for the server (schedules, mails, API calls without a user).
	 */
	public Long getSystemUser() throws Exception
	{
		return MDHUsers.getInstance().getSystemUser();
	}

	/* ----- the user in an API call ----- */

	/**
	 * The user the API call acts for; the logged-in user outside an API call.
	 */
	public Long getUserIdFromAPIContext() throws Exception
	{
		com.calvodex.sdpod.v3api.APIRequest apiRequest = APIContext.getAPIRequest();
		return apiRequest != null && apiRequest.userId != null ? apiRequest.userId : getUserId();
	}

	public String getUserNameFromAPIContext() throws Exception
	{
		return getUserName(getUserIdFromAPIContext());
	}

	public String getUserTypeFromAPIContext() throws Exception
	{
		return getUserType(getUserIdFromAPIContext());
	}

	public boolean isSystemUserInAPI() throws Exception
	{
		Long userId = getUserIdFromAPIContext();
		return userId != null && userId.equals(getSystemUser());
	}

	public boolean isTechnicianInAPIContext() throws Exception
	{
		return isTechnicianCheck(getUserIdFromAPIContext());
	}

	public boolean isUserContainsRoleInAPIContext(String role) throws Exception
	{
		return isUserContainsRole(role, getUserIdFromAPIContext());
	}

	/**
	 * All the roles (allRoles) or any of them.
	 */
	public boolean isUserContainsRoleInAPIContext(String[] roles, boolean allRoles) throws Exception
	{
		return isUserContainsRole(roles, getUserIdFromAPIContext(), allRoles);
	}

	/* ================= roles ================= */

	/**
	 * Whether the logged-in user holds the role (SDAdmin, ModifyRequests ...).
	 */
	public boolean isUserContainsRole(String role) throws Exception
	{
		return MDHUsers.getInstance().isUserContainsRole(role);
	}

	public boolean isUserContainsRole(String role, Long userId) throws Exception
	{
		if (userId == null)
		{
			return false;
		}
		if (userId.equals(getUserId()))
		{
			return isUserContainsRole(role);
		}
		return getRolesForUser(userId).contains(role);
	}

	public boolean isUserContainsRole(String[] roles, Long userId, boolean allRoles) throws Exception
	{
		for (String role : roles)
		{
			boolean contains = isUserContainsRole(role, userId);
			if (allRoles && !contains)
			{
				return false;
			}
			if (!allRoles && contains)
			{
				return true;
			}
		}
		return allRoles;
	}

	/**
	 * The role names of the user.
	 */
	public List getRolesForUser(Long userId) throws Exception
	{
		List roles = MDHUsers.getInstance().getRolesForUser(userId);
		return roles == null ? new ArrayList() : roles;
	}

	public List getRolesForUser() throws Exception
	{
		Credential credential = getLoggedInUserCredentials();
		return credential == null ? new ArrayList() : new ArrayList(credential.getRoles());
	}

	public List getRole() throws Exception
	{
		return getRolesForUser();
	}

	public List getUserRolesForApi(Long userId) throws Exception
	{
		return getRolesForUser(userId);
	}

	/**
	 * Role id to role name of the roles given to the user's account (AaaAuthorizedRole).
	 */
	public Hashtable getAssociatedRolesForUser(Long userId) throws Exception
	{
		Hashtable roles = new Hashtable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		Iterator rows = dob.getRows("AaaRole");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			roles.put(row.get("ROLE_ID"), row.get("NAME"));
		}
		return roles;
	}

	/**
	 * The id of the service (AaaService "System") that the product's roles belong to.
	 */
	public Long getAaaServiceID() throws Exception
	{
		DataObject service = ResourcesUtil.getInstance().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "System", QueryConstants.EQUAL));
		return service.isEmpty() ? null : (Long) service.getFirstValue("AaaService", "SERVICE_ID");
	}

	/**
	 * Whether the logged-in user may only see what is assigned to the user or the user's groups:
	 * a technician without the view-all permission of the module (SDP_REQUEST, SDP_CHANGE ...).
	 */
	public boolean isRestrictedAccess() throws Exception
	{
		return isRestrictedAccess("SDP_REQUEST");
	}

	public boolean isRestrictedAccess(String module) throws Exception
	{
		return isRestrictedAccess(module, getUserId());
	}

	public boolean isRestrictedAccess(String module, Long userId) throws Exception
	{
		if (userId == null || isUserContainsRole("SDAdmin", userId))
		{
			return false;
		}
		return !getSDAllAccessTechnicians(module).containsKey(userId);
	}

	/**
	 * The technicians who see all the items of the module (TechnicianAccessLevel.ACCESSLEVEL
	 * "All"), id to name; module null takes requests.
	 */
	public Map getSDAllAccessTechnicians(String module) throws Exception
	{
		String moduleName = module == null ? "SDP_REQUEST" : module;
		String cacheKey = "ALL_ACCESS_TECHS_" + moduleName;
		Map techs = (Map) CacheUtil.getFromCache(cacheKey);
		if (techs == null)
		{
			techs = new LinkedHashMap();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TechnicianAccessLevel"));
			sq.addJoin(new Join("TechnicianAccessLevel", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("TechnicianAccessLevel", "*"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			Criteria criteria = new Criteria(Column.getColumn("TechnicianAccessLevel", "ACCESSLEVEL"), "All", QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("TechnicianAccessLevel", "MODULE"), moduleName, QueryConstants.EQUAL));
			sq.setCriteria(criteria);
			DataObject dob = ResourcesUtil.getInstance().get(sq);
			Iterator rows = dob.getRows("AaaUser");
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				techs.put(row.get("USER_ID"), row.get("FIRST_NAME"));
			}
			ArrayList tables = new ArrayList();
			tables.add("TechnicianAccessLevel");
			CacheUtil.addToCache(cacheKey, techs, tables);
		}
		return techs;
	}

	/* ================= the licence and the edition ================= */

	/**
	 * The installed licence's properties (edition, user type, modules), read from the licence
	 * once. Empty when there is no valid licence.
	 */
	public synchronized ConcurrentHashMap getLicenseProperties()
	{
		if (licenseProperties == null)
		{
			initLicenseProps();
		}
		return licenseProperties;
	}

	public synchronized void initLicenseProps()
	{
		licenseProperties = new ConcurrentHashMap();
		try
		{
			Wield wield = Wield.getInstance();
			putIfNotNull(licenseProperties, "ProductName", wield.getProductName());
			putIfNotNull(licenseProperties, "LicenseType", wield.getLicenseTypeString());
			putIfNotNull(licenseProperties, "UserType", wield.getUserType());
			putIfNotNull(licenseProperties, "ExpiryDate", wield.getEvaluationExpiryDate());
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "The licence could not be read", e);
		}
	}

	private static void putIfNotNull(Map map, Object key, Object value)
	{
		if (value != null)
		{
			map.put(key, value);
		}
	}

	/**
	 * The edition of the licence (Standard, Professional, Enterprise); null without a licence.
	 */
	public String getLicenseType()
	{
		return (String) getLicenseProperties().get("LicenseType");
	}

	/**
	 * A trial ("T") licence.
	 */
	public boolean isTrialLicense()
	{
		return "T".equals(getLicenseProperties().get("UserType"));
	}

	/**
	 * Whether the licence holds the module (ChangeModule, ProblemModule, Assets, Projects ...).
	 * Requests are part of every licence.
	 */
	public boolean isModuleEnabled(String module) throws Exception
	{
		if (module == null)
		{
			return false;
		}
		if ("Requests".equals(module))
		{
			return getLicenseType() != null;
		}
		return checkModuleInLicense(module);
	}

	public boolean checkModuleInLicense(String module)
	{
		try
		{
			return Wield.getInstance().isModulePresent(module);
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "Licence not read for " + module, e);
			return false;
		}
	}

	public boolean isServiceCatalogModuleEnabled() throws Exception
	{
		return isModuleEnabled("ServiceCatalog");
	}

	public boolean isPOModuleEnabled() throws Exception
	{
		return isModuleEnabled("Purchase");
	}

	public boolean isCMDBEnabled(List modules) throws Exception
	{
		return isModuleEnabled("CMDBModule");
	}

	/**
	 * The managed service providers' edition.
	 */
	public static boolean isMSPLicense()
	{
		try
		{
			String product = (String) getInstance().getLicenseProperties().get("ProductName");
			return product != null && product.contains("MSP");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * The support center edition.
	 */
	public static boolean isSCPLicense()
	{
		try
		{
			String product = (String) getInstance().getLicenseProperties().get("ProductName");
			return product != null && product.contains("SupportCenter");
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean isMSPOrSCP()
	{
		return isMSPLicense() || isSCPLicense();
	}

	/**
	 * The IT help desk edition.
	 */
	public static boolean isIT()
	{
		return !isMSPOrSCP();
	}

	/**
	 * The build that has only asset management (no help desk).
	 */
	public boolean isAssetBuild()
	{
		String product = SDDataManager.getInstance().getProductName();
		return product != null && product.contains("AssetExplorer");
	}

	public boolean isServiceDeskBuild()
	{
		return !isAssetBuild();
	}

	/**
	 * The cloud (software as a service) build; this one is installed on premises.
	 */
	public boolean IsSasBuild()
	{
		return Boolean.getBoolean("sdp.sas.build");
	}

	/* ================= GlobalConfig ================= */

	/**
	 * All GlobalConfig rows, cached against the table.
	 */
	public DataObject getGlobalConfigCache() throws Exception
	{
		DataObject config = (DataObject) CacheUtil.getFromCache("GLOBAL_CONFIG_DO");
		if (config == null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
			config = ResourcesUtil.getInstance().get(sq);
			CacheUtil.addToCache("GLOBAL_CONFIG_DO", config, Collections.singletonList("GlobalConfig"));
		}
		return config;
	}

	/**
	 * The PARAMVALUE of the category's parameter, or null when it is not set.
	 */
	public String getGlobalConfigParamValue(String category, String parameter) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		Row row = getGlobalConfigCache().getRow("GlobalConfig", criteria);
		return row == null ? null : (String) row.get("PARAMVALUE");
	}

	/**
	 * True only for a value "true" (in any case).
	 */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception
	{
		return Boolean.parseBoolean(getGlobalConfigParamValue(category, parameter));
	}

	public static void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception
	{
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, value);
	}

	/**
	 * A value of the AttachmentConfig settings (FileExtensions, BlackList_Or_WhiteList, MaxSize).
	 */
	public String getAttachmentConfigParamValue(String parameter) throws Exception
	{
		return getGlobalConfigParamValue("AttachmentConfig", parameter);
	}

	/**
	 * The largest attachment in MB (AttachmentConfig MaxSize); 10 where it is not set.
	 */
	public String getFileAttachmentSize() throws Exception
	{
		String size = getAttachmentConfigParamValue("MaxSize");
		return size == null ? "10" : size;
	}

	/**
	 * Characters of a description kept in mails and lists (Notification DescriptionSize); 2000
	 * where it is not set.
	 */
	public long getDescriptionSize() throws Exception
	{
		String size = getGlobalConfigParamValue("Notification", "DescriptionSize");
		return size == null ? 2000L : Long.parseLong(size.trim());
	}

	/**
	 * Characters of a conversation kept in a notification (Notification ConvDescriptionSize);
	 * 1000 where it is not set.
	 */
	public long getConvNotifDesecriptionSize() throws Exception
	{
		String size = getGlobalConfigParamValue("Notification", "ConvDescriptionSize");
		return size == null ? 1000L : Long.parseLong(size.trim());
	}

	/* ================= messages to the user ================= */

	public static void addSuccessMessage(HttpServletRequest request, String message)
	{
		HdServiceDeskUtil.addSuccessMessage(request, message);
	}

	public static void addFailureMessage(HttpServletRequest request, String message, boolean showErrorCode)
	{
		HdServiceDeskUtil.addFailureMessage(request, message, showErrorCode);
	}

	public static void addInfoMessage(HttpServletRequest request, String message)
	{
		HdServiceDeskUtil.addInfoMessage(request, message);
	}

	public static void addWarningMessage(HttpServletRequest request, String message)
	{
		HdServiceDeskUtil.addWarningMessage(request, message);
	}

	/**
	 * The message is kept in the session and shown on the page after the redirect that follows
	 * (operation_success, operation_failed, operation_warning).
	 */
	public static void addSuccessMessageToSession(HttpServletRequest request, String message)
	{
		addMessageToSession(request, "operation_success", "sdp.success", message);
	}

	public static void addFailureMessageToSession(HttpServletRequest request, String message, boolean showErrorCode)
	{
		if (showErrorCode)
		{
			long errorCode = System.currentTimeMillis();
			message = XSSEncoder.getInstance().encodeHTML(message) + "<br><br> " + new SDResourceBundle(request).getString("sdp.error", errorCode);
			logger.log(Level.SEVERE, message);
		}
		addMessageToSession(request, "operation_failed", "sdp.failure", message);
	}

	public static void addWarningMessageToSession(HttpServletRequest request, String message)
	{
		addMessageToSession(request, "operation_warning", "sdp.warning", message);
	}

	private static void addMessageToSession(HttpServletRequest request, String attribute, String prefixKey, String message)
	{
		request.getSession().setAttribute(attribute, new SDResourceBundle(request).getString(prefixKey) + message);
	}

	/* ================= the system log ================= */

	/**
	 * Adds an entry to the system log (module, submodule, message, cause; type 1 error, 2 info, 3
	 * warning; action 1 add, 2 update, 3 delete, 4 other).
	 */
	public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action)
	{
		ErrorLogUtil.getInstance().populateSystemLog(module, submodule, message, cause, type, action);
	}

	public void populateSystemLog(String module, String submodule, String message, String cause, int type, int action, Long userId)
	{
		ErrorLogUtil.getInstance().populateSystemLog(module, submodule, message, cause, type, action, userId);
	}

	public void populateSystemLog(String module, String submodule, String message, String cause, Integer type, Integer action)
	{
		populateSystemLog(module, submodule, message, cause, type.intValue(), action.intValue());
	}

	/**
	 * An error of the module, with no cause.
	 */
	public void populateErrorLog(String module, String message, String cause)
	{
		populateSystemLog(module, "", message, cause, ErrorLogUtil.ERROR, ErrorLogUtil.UNKNOWNACTION);
	}

	/**
	 * A service that failed to start, for the administrator to see.
	 */
	public void populateStartupFailure(String message)
	{
		populateSystemLog("Startup", "", message, "", ErrorLogUtil.ERROR, ErrorLogUtil.UNKNOWNACTION);
	}

	/**
	 * Rolls back the thread's transaction after a failed operation; a failure to roll back is
	 * logged with the message given.
	 */
	public static void rollback(String message)
	{
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().rollback();
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, message, e);
		}
	}

	/**
	 * Writes the JSON to the logger as one line.
	 */
	public static void logSerializedJSON(JSONObject json, Logger toLogger)
	{
		toLogger.log(Level.INFO, json.toString());
	}

	/* ================= error codes ================= */

	/**
	 * The value of the ServiceDeskErrorCode constant of that name; -1 for an unknown name.
	 */
	public int getAdventNetErrorCode(String name)
	{
		try
		{
			return ServiceDeskErrorCode.class.getField(name).getInt(null);
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Unknown error code {0}", name);
			return -1;
		}
	}

	/**
	 * The name of the ServiceDeskErrorCode constant that has the code; null for an unknown code.
	 */
	public String getAdventNetErrorString(int code)
	{
		for (java.lang.reflect.Field field : ServiceDeskErrorCode.class.getFields())
		{
			try
			{
				if (field.getType() == int.class && field.getInt(null) == code)
				{
					return field.getName();
				}
			}
			catch (IllegalAccessException e)
			{
				logger.log(Level.FINEST, "Not readable: " + field.getName(), e);
			}
		}
		return null;
	}

	/**
	 * The text of the error code (the bundle's text of its name, in lower case with dots).
	 */
	public String getAdventNetErrorMsg(int code)
	{
		String name = getAdventNetErrorString(code);
		return name == null ? String.valueOf(code) : SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.errorcode." + name.toLowerCase());
	}

	/* ================= lists for the pages ================= */

	/**
	 * The map's entries as CommonListForm (key as id, value as name), set in the request under
	 * arrayName and returned.
	 */
	public static ArrayList getAsArrayList(Map map, HttpServletRequest request, String arrayName)
	{
		return getAsArrayList(map, request, arrayName, false);
	}

	/**
	 * With sort, ordered by name.
	 */
	public static ArrayList getAsArrayList(Map map, HttpServletRequest request, String arrayName, boolean sort)
	{
		ArrayList list = getAsArrayList(map);
		if (sort)
		{
			Collections.sort(list, (a, b) -> String.valueOf(((CommonListForm) a).getName()).compareToIgnoreCase(String.valueOf(((CommonListForm) b).getName())));
		}
		if (request != null && arrayName != null)
		{
			request.setAttribute(arrayName, list);
		}
		return list;
	}

	public static ArrayList getAsArrayList(Map map)
	{
		ArrayList list = new ArrayList();
		if (map == null)
		{
			return list;
		}
		Iterator entries = map.entrySet().iterator();
		while (entries.hasNext())
		{
			Map.Entry entry = (Map.Entry) entries.next();
			CommonListForm form = new CommonListForm();
			form.setId(entry.getKey() == null ? null : entry.getKey().toString());
			form.setName(entry.getValue() == null ? null : entry.getValue().toString());
			list.add(form);
		}
		return list;
	}

	/**
	 * Yes and No as choices ("true" and "false").
	 */
	public ArrayList getYesNoCommonListForm()
	{
		LinkedHashMap choices = new LinkedHashMap();
		SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
		choices.put("true", bundle.getString("sdp.common.yes"));
		choices.put("false", bundle.getString("sdp.common.no"));
		return getAsArrayList(choices);
	}

	public static Vector getValuesVector(Hashtable hash)
	{
		return HdServiceDeskUtil.getValuesVector(hash);
	}

	public static String getMandatoryUser()
	{
		return HdServiceDeskUtil.getMandatoryUser();
	}

	public static String getDouble2DecStr(Double value)
	{
		return HdServiceDeskUtil.getDouble2DecStr(value);
	}

	/* ================= times ================= */

	/**
	 * The product's date-and-time pattern where a user has chosen none.
	 */
	public static String getDefaultTimeFormat()
	{
		return "dd MMM yyyy, HH:mm:ss";
	}

	/**
	 * The user's date-and-time pattern (SDUserProfile.DATE_FORMAT), else the product's.
	 */
	public static String getDateFormatForUser(Long userId) throws Exception
	{
		String format = ResourcesUtil.getInstance().getUserDateFormat(userId);
		return format == null ? getDefaultTimeFormat() : format;
	}

	/**
	 * The user's time pattern (SDUserProfile.TIME_FORMAT), else the time part of the date pattern.
	 */
	public static String getTimeFormatForUser(long userId) throws Exception
	{
		return ResourcesUtil.getInstance().getUserTimeZoneOrDateFormat(userId, "TimeFormat");
	}

	/**
	 * The time in the user's pattern and time zone; defaultValue for a null, zero or negative time.
	 */
	public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		if (time == null || time.longValue() <= 0)
		{
			return defaultValue;
		}
		SimpleDateFormat format = new SimpleDateFormat(getDateFormatForUser(userId), ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time.longValue()));
	}

	/**
	 * For the logged-in user.
	 */
	public static String getTimeAsString(Long time, String defaultValue) throws Exception
	{
		return getTimeAsString(getInstance().getUserId(), time, defaultValue);
	}

	/**
	 * The date part only (the user's pattern up to its first time field).
	 */
	public static String getDateAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		return getDateAsString(userId, time, defaultValue, false);
	}

	/**
	 * withTime keeps the whole pattern.
	 */
	public static String getDateAsString(Long userId, Long time, String defaultValue, boolean withTime) throws Exception
	{
		if (time == null || time.longValue() <= 0)
		{
			return defaultValue;
		}
		String pattern = getDateFormatForUser(userId);
		if (!withTime)
		{
			pattern = datePart(pattern);
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time.longValue()));
	}

	public static String getDateAsString(Long time, String defaultValue) throws Exception
	{
		return getDateAsString(getInstance().getUserId(), time, defaultValue);
	}

	/**
	 * The time of day only, in the user's time pattern.
	 */
	public static String getTimeOnlyAsString(Long userId, Long time, String defaultValue) throws Exception
	{
		if (time == null || time.longValue() <= 0)
		{
			return defaultValue;
		}
		SimpleDateFormat format = new SimpleDateFormat(getTimeFormatForUser(userId), ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time.longValue()));
	}

	/**
	 * The part of a date-and-time pattern before its first hour field, without a trailing comma.
	 */
	static String datePart(String pattern)
	{
		int hour = -1;
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (c == 'H' || c == 'h' || c == 'k' || c == 'K')
			{
				hour = i;
				break;
			}
		}
		return hour < 0 ? pattern : pattern.substring(0, hour).replaceAll("[,\\s]+$", "");
	}

	/**
	 * The time in the user's pattern and time zone, for API output.
	 */
	public String getFormattedTimeValue(Long userId, Long time) throws Exception
	{
		return getTimeAsString(userId, time, null);
	}

	/**
	 * The time of the given zone and pattern (the user's where null).
	 */
	public static String getClientTime(Long userId, Long time, String timeZone, String pattern) throws Exception
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern != null ? pattern : getDateFormatForUser(userId));
		format.setTimeZone(TimeZone.getTimeZone(timeZone != null ? timeZone : ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time.longValue()));
	}

	/**
	 * The number with at most the allowed decimal places (getNumberOfDecimalPointsAllowed).
	 */
	public String getNumberInDecimalFormat(Double value) throws Exception
	{
		StringBuilder pattern = new StringBuilder("0");
		int places = getNumberOfDecimalPointsAllowed();
		if (places > 0)
		{
			pattern.append('.');
			for (int i = 0; i < places; i++)
			{
				pattern.append('0');
			}
		}
		return new DecimalFormat(pattern.toString()).format(value == null ? 0d : value.doubleValue());
	}

	/**
	 * Decimal places of costs and prices (Currency DecimalPoints); 2 where not set.
	 */
	public int getNumberOfDecimalPointsAllowed() throws Exception
	{
		String places = getGlobalConfigParamValue("Currency", "DecimalPoints");
		return places == null ? 2 : Integer.parseInt(places.trim());
	}
}
