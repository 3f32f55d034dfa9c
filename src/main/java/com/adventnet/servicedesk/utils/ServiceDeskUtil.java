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
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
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
import java.util.Locale;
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
	public static java.util.Map<String, String> zcRequesterHompage = new java.util.concurrent.ConcurrentHashMap<String, String>();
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
	 * for a key that is not listed. Under the MSP or SCP licence the edition's own classes
	 * (conf/util-classes-msp.properties, and for SCP conf/util-classes-scp.properties over those)
	 * take the place of the help desk's.
	 */
	public static String getUtilClassName(String key, String defaultClassName) throws Exception
	{
		ServiceDeskUtil util = getInstance();
		synchronized (util)
		{
			if (util.utilClasses == null)
			{
				util.utilClasses = readConf("util-classes.properties");
				if (isMSPOrSCP())
				{
					util.utilClasses.putAll(readConf("util-classes-msp.properties"));
				}
				if (isSCPLicense())
				{
					util.utilClasses.putAll(readConf("util-classes-scp.properties"));
				}
			}
		}
		return util.utilClasses.getProperty(key, defaultClassName);
	}

	/**
	 * The keys whose util class's getInstance() runs on the thread: a getInstance() that asks for
	 * its own key (WorkOrderUtil, AttachmentUtil…) is answered with a made instance.
	 */
	private static final ThreadLocal<java.util.Set<String>> UTIL_KEYS_IN_PROGRESS = ThreadLocal.withInitial(java.util.HashSet::new);

	/**
	 * The instance of the util class that serves the key: the class's getInstance() where it has
	 * one (unless that is what asks), else one instance made with its constructor and kept; null
	 * when the edition names no class for the key (the asking util then serves itself).
	 */
	public static Object getUtilClassInstance(String key, String defaultClassName) throws Exception
	{
		String className = getUtilClassName(key, defaultClassName);
		if (className == null)
		{
			return null;
		}
		Class utilClass = Class.forName(className);
		if (UTIL_KEYS_IN_PROGRESS.get().add(key))
		{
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
			finally
			{
				UTIL_KEYS_IN_PROGRESS.get().remove(key);
			}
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
	public Long getLoggedInUserID(HttpServletRequest request)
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
	 * The id of the service (AaaService "AdventNetServiceDesk", the sign-in service) that the product's roles belong to.
	 */
	public Long getAaaServiceID() throws Exception
	{
		DataObject service = ResourcesUtil.getInstance().get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetServiceDesk", QueryConstants.EQUAL));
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
	 * The technicians (id to name) who see the items of every site: those without the
	 * ViewAssociatedSiteData role, which keeps a technician to the sites associated to him. The
	 * module (SDP_REQUEST, null for requests) does not change it.
	 */
	public Map getSDAllAccessTechnicians(String module) throws Exception
	{
		Map techs = new LinkedHashMap(getAllTechnician());
		techs.keySet().removeAll(getTechsWithRole("ViewAssociatedSiteData", "userid").keySet());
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
	public boolean isModuleEnabled(String module)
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

	/**
	 * A list of fixed values (or of CommonListForm already) as CommonListForm, each value its own
	 * id and name, set in the request under arrayName and returned.
	 */
	public static ArrayList getAsArrayList(List values, HttpServletRequest request, String arrayName)
	{
		ArrayList list = new ArrayList();
		for (Object value : values)
		{
			if (value instanceof CommonListForm)
			{
				list.add(value);
				continue;
			}
			CommonListForm form = new CommonListForm();
			form.setId(value == null ? null : value.toString());
			form.setName(value == null ? null : value.toString());
			list.add(form);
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
	 * The time in the given pattern, in the user's time zone; defaultValue for a null, zero or
	 * negative time.
	 */
	public static String getTimeAsString(Long userId, Long time, String defaultValue, String dateFormat) throws Exception
	{
		if (time == null || time.longValue() <= 0)
		{
			return defaultValue;
		}
		SimpleDateFormat format = new SimpleDateFormat(dateFormat == null ? getDateFormatForUser(userId) : dateFormat, ResourcesUtil.getInstance().getLocale(userId));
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
	 * The hour and minute of the time in the user's time pattern and time zone (the date beside
	 * it shown apart); defaultValue for a null, zero or negative time.
	 */
	public static String getTimeHrsMins(Long userId, Long time, String defaultValue) throws Exception
	{
		if (time == null || time.longValue() <= 0)
		{
			return defaultValue;
		}
		String pattern = userId == null ? null : getTimeFormatForUser(userId);
		SimpleDateFormat format = new SimpleDateFormat(pattern == null || pattern.isEmpty() ? "hh:mm a" : pattern, ResourcesUtil.getInstance().getLocale(userId));
		format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
		return format.format(new Date(time.longValue()));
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

	/* ================= sites ================= */

	/**
	 * Site id to name of every site that is not deleted (SDOrganization over SiteDefinition),
	 * cached against the two tables.
	 */
	public DataObject getAllSiteDoFromCache() throws Exception
	{
		DataObject sites = (DataObject) CacheUtil.getFromCache("ALL_SITES_DO");
		if (sites == null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
			sq.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
			sites = ResourcesUtil.getInstance().get(sq);
			ArrayList tables = new ArrayList();
			tables.add("SDOrganization");
			tables.add("SiteDefinition");
			CacheUtil.addToCache("ALL_SITES_DO", sites, tables);
		}
		return sites;
	}

	/**
	 * Site id to name of the sites, in name order; deleted ones too when withDeleted.
	 */
	public Map getAllSite(boolean withDeleted) throws Exception
	{
		Map sites = new LinkedHashMap();
		DataObject sitesDO = getAllSiteDoFromCache();
		Iterator rows = sitesDO.getRows("SiteDefinition");
		while (rows.hasNext())
		{
			Row site = (Row) rows.next();
			if (withDeleted || !Boolean.TRUE.equals(site.get("ISDELETED")))
			{
				sites.put(site.get("SITEID"), getSiteName((Long) site.get("SITEID")));
			}
		}
		return sites;
	}

	public Map getAllSite() throws Exception
	{
		return getAllSite(false);
	}

	public Map getAllActiveSites() throws Exception
	{
		return getAllSite(false);
	}

	public boolean isActiveSite(Long siteId) throws Exception
	{
		return siteId != null && getAllActiveSites().containsKey(siteId);
	}

	/**
	 * Sites are on once there is a site besides the organization's own.
	 */
	public boolean isSiteEnabled() throws Exception
	{
		return !getAllActiveSites().isEmpty();
	}

	/**
	 * The site's name, or null for an unknown site.
	 */
	public String getSiteName(Long siteId) throws Exception
	{
		if (siteId == null)
		{
			return null;
		}
		Row org = getAllSiteDoFromCache().getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
		return org == null ? null : (String) org.get("NAME");
	}

	/**
	 * The id of the site of that name (case not minded), or null.
	 */
	public Long getSiteId(String siteName) throws Exception
	{
		Row org = getAllSiteDoFromCache().getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL, false));
		return org == null ? null : (Long) org.get("ORG_ID");
	}

	/**
	 * The site's SDOrganization and SiteDefinition rows.
	 */
	public DataObject getSiteDetails(Long siteId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sq.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * The site that holds the organization's own settings: the one site that is not deleted
	 * when there is only one, else none (null, the settings of the organization).
	 */
	public Long getDefaultSiteId() throws Exception
	{
		Map sites = getAllActiveSites();
		return sites.size() == 1 ? (Long) sites.keySet().iterator().next() : null;
	}

	/**
	 * Whether the site uses its own settings of the kind ("custom"), or refers to another site's
	 * or the organization's ("refer") (SiteConfigSettings).
	 */
	public String getSiteConfigSetting(Long siteId, int configId) throws Exception
	{
		Row setting = getSiteConfigRow(siteId, configId);
		return setting == null ? "custom" : (String) setting.get("SETTINGDETAIL");
	}

	private Row getSiteConfigRow(Long siteId, int configId) throws Exception
	{
		if (siteId == null)
		{
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL));
		DataObject setting = ResourcesUtil.getInstance().get("SiteConfigSettings", criteria);
		return setting.isEmpty() ? null : setting.getFirstRow("SiteConfigSettings");
	}

	/**
	 * The site whose settings of the kind (configId: 1 operational hours, 2 holidays, 3
	 * departments, 4 groups ...) the site uses: itself with its own settings, the site it refers
	 * to, or null (the organization's) when it refers to none.
	 */
	public Long getReferedSiteID(Long siteId, int configId) throws Exception
	{
		Row setting = getSiteConfigRow(siteId, configId);
		if (setting == null || !"refer".equals(setting.get("SETTINGDETAIL")))
		{
			return siteId;
		}
		return (Long) setting.get("REFER_TO_SITE_ID");
	}

	/**
	 * The sites (id to name) that use the organization's settings of the kind: they refer and
	 * name no site to refer to.
	 */
	public LinkedHashMap getPureReferedSites(int configId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), null, QueryConstants.EQUAL));
		DataObject settings = ResourcesUtil.getInstance().get("SiteConfigSettings", criteria);
		LinkedHashMap sites = new LinkedHashMap();
		Iterator rows = settings.getRows("SiteConfigSettings");
		while (rows.hasNext())
		{
			Long siteId = (Long) ((Row) rows.next()).get("SITEID");
			sites.put(siteId, getSiteName(siteId));
		}
		return sites;
	}

	/**
	 * The time zone of the site (SiteDefinition.TIMEZONEID); the server's for no site or one with
	 * none.
	 */
	public TimeZone getTimeZone(Long siteId) throws Exception
	{
		if (siteId != null)
		{
			Row site = getAllSiteDoFromCache().getRow("SiteDefinition", new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
			Object zoneId = site == null ? null : site.get("TIMEZONEID");
			if (zoneId != null)
			{
				DataObject zone = ResourcesUtil.getInstance().get("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), zoneId, QueryConstants.EQUAL));
				if (!zone.isEmpty())
				{
					return TimeZone.getTimeZone((String) zone.getFirstValue("TimeZoneDefinition", "TIMEZONECODE"));
				}
			}
		}
		return TimeZone.getDefault();
	}

	/**
	 * The operational hours of the site whose hours the site uses (SiteConfigSettings kind 1).
	 */
	public DataObject getOperationalHoursDO(Long siteId) throws Exception
	{
		return getOperationalSettingDO("HoursOfOperation", getReferedSiteID(siteId, 1));
	}

	/**
	 * The working days of the site whose hours the site uses.
	 */
	public DataObject getOperationalDaysDO(Long siteId) throws Exception
	{
		return getOperationalSettingDO("DaysOfOperation", getReferedSiteID(siteId, 1));
	}

	/**
	 * The holidays of the site whose holidays the site uses (kind 2).
	 */
	public DataObject getHolidayDO(Long siteId) throws Exception
	{
		return getSiteSettingDO("HolidayDefinition", getReferedSiteID(siteId, 2));
	}

	/**
	 * The site's operational hours definition (OperationalHoursDef) with its rows of the table.
	 */
	private DataObject getOperationalSettingDO(String tableName, Long siteId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("OperationalHoursDef"));
		query.addJoin(new Join("OperationalHoursDef", tableName, new String[] { "OPERATIONALHOURSDEFID" },
				new String[] { "OPERATIONALHOURSDEFID" }, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("OperationalHoursDef", "*"));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), siteId, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(query);
	}

	private DataObject getSiteSettingDO(String tableName, Long siteId) throws Exception
	{
		return ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, "SITEID"), siteId, QueryConstants.EQUAL));
	}

	/**
	 * The sites of the user as a list of ids, for the module: all the sites for one who may see
	 * every site, else those mapped to the user (UserSiteMapping).
	 */
	public Vector getSites(Long userId) throws Exception
	{
		return getSites(userId, "SDP_REQUEST");
	}

	/**
	 * userId null takes the logged-in user.
	 */
	public Vector getSites(Long userId, String module) throws Exception
	{
		return new Vector(getUserSites(userId == null ? getUserId() : userId, module).keySet());
	}

	/**
	 * Site id to name of the user's sites for the module.
	 */
	public Map getUserSites(Long userId) throws Exception
	{
		return getUserSites(userId, "SDP_REQUEST");
	}

	public Map getUserSites(Long userId, String module) throws Exception
	{
		if (userId == null)
		{
			return new LinkedHashMap();
		}
		if (!isRestrictedAccess(module, userId))
		{
			return getAllActiveSites();
		}
		Map sites = new LinkedHashMap();
		Map allSites = getAllActiveSites();
		for (Object siteId : getUserSiteMappingCache(userId))
		{
			if (allSites.containsKey(siteId))
			{
				sites.put(siteId, allSites.get(siteId));
			}
		}
		return sites;
	}

	/**
	 * The ids of the sites mapped to the user (UserSiteMapping).
	 */
	public Vector getUserSiteMappingCache(Long userId) throws Exception
	{
		Vector sites = new Vector();
		DataObject mapping = ResourcesUtil.getInstance().get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		Iterator rows = mapping.getRows("UserSiteMapping");
		while (rows.hasNext())
		{
			sites.add(((Row) rows.next()).get("SITEID"));
		}
		return sites;
	}

	public ArrayList getTechSiteIDs(Long techId) throws Exception
	{
		return new ArrayList(getUserSiteMappingCache(techId));
	}

	/**
	 * The user's sites for the module as SiteDefinition rows (configId: the kind of settings the
	 * caller shows; withOrgSettings keeps the sites that refer to the organization's).
	 */
	public DataObject getSitesForUser(Long userId, int configId, boolean withOrgSettings) throws Exception
	{
		Vector sites = getSites(userId);
		if (!withOrgSettings)
		{
			sites.removeAll(getPureReferedSites(configId).keySet());
		}
		if (sites.isEmpty())
		{
			return ResourcesUtil.getInstance().constructDataObject();
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		sq.addJoin(new Join("SiteDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), sites.toArray(), QueryConstants.IN));
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * Whether the logged-in user sees only some sites.
	 */
	public boolean doesUserHaveSiteRestriction() throws Exception
	{
		return isRestrictedAccess();
	}

	/**
	 * Whether the logged-in user may work in the site: any site for a user who sees every site,
	 * else the user's own sites; site null asks for items in no site.
	 */
	public boolean isUserCanAccessSite(Long siteId) throws Exception
	{
		if (!isRestrictedAccess())
		{
			return true;
		}
		return siteId == null ? isUserContainsRole("ViewRequestsNotInAnySite") : getUserSiteMappingCache(getUserId()).contains(siteId);
	}

	/**
	 * Whether the logged-in user may configure the module's items of the site (its id as text);
	 * items of no site (null, empty) belong to every site, which only a user who sees every site
	 * may change.
	 */
	public boolean isUserPermittedForSite(String siteId, String module) throws Exception
	{
		if (siteId == null || "".equals(siteId.trim()) || "null".equals(siteId))
		{
			return !isRestrictedAccess();
		}
		return isUserCanAccessSite(Long.valueOf(siteId.trim()));
	}

	/**
	 * The criteria that keeps a query of the module to the user's sites (on tableAlias.
	 * siteColumn); null for a user who sees every site.
	 */
	public Criteria getSiteCriteria(Long userId, String tableAlias, String siteColumn, String module) throws Exception
	{
		return getSiteCriteria(userId, tableAlias, siteColumn, module, false);
	}

	/**
	 * notInAnySite also keeps the items in no site.
	 */
	public Criteria getSiteCriteria(Long userId, String tableAlias, String siteColumn, String module, boolean notInAnySite) throws Exception
	{
		if (!isRestrictedAccess(module, userId))
		{
			return null;
		}
		Vector sites = getUserSiteMappingCache(userId);
		Criteria criteria = sites.isEmpty() ? null : new Criteria(Column.getColumn(tableAlias, siteColumn), sites.toArray(), QueryConstants.IN);
		if (notInAnySite || criteria == null)
		{
			Criteria noSite = new Criteria(Column.getColumn(tableAlias, siteColumn), null, QueryConstants.EQUAL);
			criteria = criteria == null ? noSite : criteria.or(noSite);
		}
		return criteria;
	}

	/**
	 * The site criteria of the module for the table's SITEID column.
	 */
	public Criteria getSiteRestrictionCriteria(Long userId, String tableName) throws Exception
	{
		return getSiteCriteria(userId, tableName, "SITEID", "SDP_REQUEST", true);
	}

	/**
	 * Adds the user's site criteria (on tableName.SITEID) to the query and its criteria.
	 */
	public void addSiteCriteria(SelectQuery query, Criteria criteria, Long userId, String tableName, boolean notInAnySite) throws Exception
	{
		Criteria siteCriteria = getSiteCriteria(userId, tableName, "SITEID", "SDP_REQUEST", notInAnySite);
		Criteria all = criteria == null ? siteCriteria : siteCriteria == null ? criteria : criteria.and(siteCriteria);
		if (all != null)
		{
			query.setCriteria(all);
		}
	}

	/**
	 * How many sites a pick list shows before it asks for a search (Site MaxListing); 50 where
	 * not set.
	 */
	public String getSiteListing() throws Exception
	{
		String listing = getGlobalConfigParamValue("Site", "MaxListing");
		return listing == null ? "50" : listing;
	}

	/**
	 * At most count of the user's sites (all the sites when allSites) whose name holds the text.
	 */
	public Map getAllMatchingSites(boolean allSites, Integer count, String searchText) throws Exception
	{
		Map sites = allSites ? getAllActiveSites() : getUserSites(getUserId());
		Map matching = new LinkedHashMap();
		Iterator entries = sites.entrySet().iterator();
		while (entries.hasNext() && (count == null || matching.size() < count))
		{
			Map.Entry entry = (Map.Entry) entries.next();
			String name = String.valueOf(entry.getValue());
			if (searchText == null || name.toLowerCase().contains(searchText.toLowerCase()))
			{
				matching.put(entry.getKey(), entry.getValue());
			}
		}
		return matching;
	}

	/**
	 * The settings that a site administrator may change for the sites (SiteAdmin PermittedSettings,
	 * comma separated).
	 */
	public java.util.HashSet getSiteAdminPermittedSettings() throws Exception
	{
		java.util.HashSet settings = new java.util.HashSet();
		String value = getGlobalConfigParamValue("SiteAdmin", "PermittedSettings");
		if (value != null)
		{
			for (String setting : value.split(","))
			{
				settings.add(setting.trim());
			}
		}
		return settings;
	}

	/* ================= users ================= */

	/**
	 * The user's site: the site of the user's department, else the user's first mapped site, else
	 * -1 (no site), which callers compare against.
	 */
	public Long getUserSite(Long userId) throws Exception
	{
		Long deptId = getUserDeptID(userId);
		if (deptId != null)
		{
			DataObject dept = ResourcesUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
			if (!dept.isEmpty() && dept.getFirstValue("DepartmentDefinition", "SITEID") != null)
			{
				return (Long) dept.getFirstValue("DepartmentDefinition", "SITEID");
			}
		}
		Vector sites = getUserSiteMappingCache(userId);
		return sites.isEmpty() || sites.get(0) == null ? Long.valueOf(-1L) : (Long) sites.get(0);
	}

	public Long getRequesterSite(Long userId) throws Exception
	{
		return getUserSite(userId);
	}

	/**
	 * The user's department (UserDepartment), or null.
	 */
	public Long getUserDeptID(Long userId) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		DataObject dept = ResourcesUtil.getInstance().get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		return dept.isEmpty() ? null : (Long) dept.getFirstValue("UserDepartment", "DEPTID");
	}

	public String getDeptName(Long deptId) throws Exception
	{
		if (deptId == null)
		{
			return null;
		}
		DataObject dept = ResourcesUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
		return dept.isEmpty() ? null : (String) dept.getFirstValue("DepartmentDefinition", "DEPTNAME");
	}

	public String getUserDeptName(Long userId) throws Exception
	{
		return getDeptName(getUserDeptID(userId));
	}

	private Object getUserValue(Long userId, String tableName, String column) throws Exception
	{
		DataObject user = getUserFromLRUCache(userId);
		return user == null || !user.containsTable(tableName) ? null : user.getFirstValue(tableName, column);
	}

	/**
	 * The user's mail address (AaaContactInfo.EMAILID), or null.
	 */
	public String getUserEMailID(Long userId) throws Exception
	{
		return (String) getUserValue(userId, "AaaContactInfo", "EMAILID");
	}

	public String getUserContactNumber(Long userId) throws Exception
	{
		return (String) getUserValue(userId, "AaaContactInfo", "LANDLINE");
	}

	public String getUserMobileNo(Long userId) throws Exception
	{
		return (String) getUserValue(userId, "AaaContactInfo", "MOBILE");
	}

	/**
	 * The user's name, mail address, phone and mobile as the data object read with the user holds
	 * them (AaaUser, AaaContactInfo); from the user's cached rows where it holds none.
	 */
	public String getUserName(Long userId, DataObject contactDO) throws Exception
	{
		return contactDO != null && contactDO.containsTable("AaaUser") ? (String) contactDO.getFirstValue("AaaUser", "FIRST_NAME") : getUserName(userId);
	}

	public String getUserEMailID(Long userId, DataObject contactDO) throws Exception
	{
		return contactDO != null && contactDO.containsTable("AaaContactInfo") ? (String) contactDO.getFirstValue("AaaContactInfo", "EMAILID") : getUserEMailID(userId);
	}

	public String getUserContactNumber(Long userId, DataObject contactDO) throws Exception
	{
		return contactDO != null && contactDO.containsTable("AaaContactInfo") ? (String) contactDO.getFirstValue("AaaContactInfo", "LANDLINE") : getUserContactNumber(userId);
	}

	public String getUserMobileNo(Long userId, DataObject contactDO) throws Exception
	{
		return contactDO != null && contactDO.containsTable("AaaContactInfo") ? (String) contactDO.getFirstValue("AaaContactInfo", "MOBILE") : getUserMobileNo(userId);
	}

	public String getUserJobTitle(Long userId) throws Exception
	{
		return (String) getUserValue(userId, "SDUser", "JOBTITLE");
	}

	/**
	 * The user's login name (AaaLogin.NAME), or null for a user without login.
	 */
	public String getLoginNameFor(Long userId) throws Exception
	{
		return (String) getUserValue(userId, "AaaLogin", "NAME");
	}

	public String getLoginNameFor(String userId) throws Exception
	{
		return getLoginNameFor(Long.valueOf(userId));
	}

	/**
	 * The domain of the user's login; null for a local login.
	 */
	public String getDomainNameForUserId(Long userId) throws Exception
	{
		return (String) getUserValue(userId, "AaaLogin", "DOMAINNAME");
	}

	public String getDomainName(Long userId) throws Exception
	{
		return getDomainNameForUserId(userId);
	}

	/**
	 * The domain of the login of that name, or null.
	 */
	public String getDomainNameForLogin(String loginName) throws Exception
	{
		DataObject login = ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
		return login.isEmpty() ? null : (String) login.getFirstValue("AaaLogin", "DOMAINNAME");
	}

	/**
	 * The user's AaaLogin row, or null for a user without login.
	 */
	public Row hasLogin(Long userId) throws Exception
	{
		DataObject login = ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		return login.isEmpty() ? null : login.getFirstRow("AaaLogin");
	}

	/**
	 * The login of that name in the domain (null for a local login) with its account and the
	 * account's status (AaaLogin, AaaAccount, AaaAccountStatus).
	 */
	public DataObject getUserLoginStatus(String domainName, String loginName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAccountStatus", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccountStatus", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null || domainName.isEmpty() ? "-" : domainName, QueryConstants.EQUAL, false));
		sq.setCriteria(criteria);
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * The id of the user of that full name (AaaUser.FIRST_NAME, case not minded), or null.
	 */
	public Long getUserID(String userName) throws Exception
	{
		return getUserID(userName, false);
	}

	/**
	 * onlyActive leaves out users whose SDUser.STATUS is not ACTIVE.
	 */
	public Long getUserID(String userName, boolean onlyActive) throws Exception
	{
		if (userName == null)
		{
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName.trim(), QueryConstants.EQUAL, false);
		if (onlyActive)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		}
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		DataObject user = ResourcesUtil.getInstance().get(sq);
		return user.isEmpty() ? null : (Long) user.getFirstValue("AaaUser", "USER_ID");
	}

	public Long getUserIdForName(String userName) throws Exception
	{
		return getUserID(userName, false);
	}

	/**
	 * The id of the user of that mail address (case not minded), or null.
	 */
	public Long getUserIdForMail(String mailId) throws Exception
	{
		if (mailId == null)
		{
			return null;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaContactInfo"));
		sq.addJoin(new Join("AaaContactInfo", "AaaUserContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), mailId.trim(), QueryConstants.EQUAL, false));
		DataObject user = ResourcesUtil.getInstance().get(sq);
		return user.isEmpty() ? null : (Long) user.getFirstValue("AaaUserContactInfo", "USER_ID");
	}

	/**
	 * Mail address to user id of those of the addresses that belong to a user.
	 */
	public HashMap getUserIDforEmailIDList(java.util.Set mailIds) throws Exception
	{
		HashMap users = new HashMap();
		for (Object mailId : mailIds)
		{
			Long userId = getUserIdForMail((String) mailId);
			if (userId != null)
			{
				users.put(mailId, userId);
			}
		}
		return users;
	}

	/**
	 * The user of the login of that name, or null.
	 */
	public Long getUserIdFromLoginName(String loginName) throws Exception
	{
		DataObject login = ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false));
		return login.isEmpty() ? null : (Long) login.getFirstValue("AaaLogin", "USER_ID");
	}

	/**
	 * The user of the login id, or null.
	 */
	public Long getUserIdForLogin(Long loginId) throws Exception
	{
		DataObject login = ResourcesUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		return login.isEmpty() ? null : (Long) login.getFirstValue("AaaLogin", "USER_ID");
	}

	/**
	 * Those of the users who are no longer active (SDUser.STATUS not ACTIVE) or gone.
	 */
	public java.util.HashSet<Long> getInactiveUsersFromGivenList(java.util.HashSet<Long> userIds) throws Exception
	{
		java.util.HashSet<Long> inactive = new java.util.HashSet<Long>(userIds);
		if (userIds.isEmpty())
		{
			return inactive;
		}
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), userIds.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		DataObject active = ResourcesUtil.getInstance().get("SDUser", criteria);
		Iterator rows = active.getRows("SDUser");
		while (rows.hasNext())
		{
			inactive.remove(((Row) rows.next()).get("USERID"));
		}
		return inactive;
	}

	/**
	 * A new password for a user that the product adds by itself (from a mail, at a single
	 * sign-on): twelve letters and digits, drawn at random.
	 */
	public String getUserPassword()
	{
		String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
		java.security.SecureRandom random = new java.security.SecureRandom();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 12; i++)
		{
			password.append(chars.charAt(random.nextInt(chars.length())));
		}
		return password.toString();
	}

	/**
	 * User id to name of the active users of the site (all sites for null), at most count whose
	 * name holds the text.
	 */
	public Hashtable getAllUser(Long siteId, Integer count, String searchText) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		if (searchText != null && !searchText.isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText + "*", QueryConstants.LIKE, false));
		}
		if (siteId != null && siteId.longValue() >= 0)
		{
			sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject users = ResourcesUtil.getInstance().get(sq);
		Hashtable all = new Hashtable();
		Iterator rows = users.getRows("AaaUser");
		while (rows.hasNext() && (count == null || all.size() < count))
		{
			Row row = (Row) rows.next();
			all.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return all;
	}

	public Hashtable getAllUser() throws Exception
	{
		return getAllUser((Long) null, (Integer) null, (String) null);
	}

	/**
	 * Technician id to name of the active technicians (HelpDeskCrew) of the site (all for null).
	 */
	public Hashtable getAllTechnician(Long siteId) throws Exception
	{
		Hashtable techs = new Hashtable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		sq.addJoin(new Join("HelpDeskCrew", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("HelpDeskCrew", "SDUser", new String[]{"TECHNICIANID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		if (siteId != null)
		{
			sq.addJoin(new Join("HelpDeskCrew", "UserSiteMapping", new String[]{"TECHNICIANID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		sq.setCriteria(criteria);
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		Iterator rows = dob.getRows("AaaUser");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			techs.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return techs;
	}

	/**
	 * The technicians (id to name, in name order, at most limit) whose names hold the search term,
	 * of the sites listed (-1 for those of no site; all sites for null), leaving out the ids
	 * excluded.
	 */
	public LinkedHashMap<Long, String> getAllTechnician(String searchTerm, List siteIds, List excludedIds, long limit) throws Exception
	{
		Map techs = new HashMap();
		if (siteIds == null)
		{
			techs.putAll(getAllTechnician());
		}
		else
		{
			for (Object siteId : siteIds)
			{
				Long site = Long.valueOf(siteId.toString());
				if (site.longValue() != -1L)
				{
					techs.putAll(getAllTechnician(site));
					continue;
				}
				java.util.Set mapped = new java.util.HashSet();
				Iterator rows = ResourcesUtil.getInstance().get("UserSiteMapping", (Criteria) null).getRows("UserSiteMapping");
				while (rows.hasNext())
				{
					mapped.add(((Row) rows.next()).get("USERID"));
				}
				Map all = getAllTechnician();
				for (Object techId : all.keySet())
				{
					if (!mapped.contains(techId))
					{
						techs.put(techId, all.get(techId));
					}
				}
			}
		}
		LinkedHashMap<Long, String> result = new LinkedHashMap<>();
		String term = searchTerm == null ? "" : searchTerm.trim().toLowerCase();
		for (Object entry : getSortedMap(techs).entrySet())
		{
			Map.Entry tech = (Map.Entry) entry;
			String name = String.valueOf(tech.getValue());
			if (result.size() < limit && name.toLowerCase().contains(term) && (excludedIds == null || !excludedIds.contains(tech.getKey())))
			{
				result.put((Long) tech.getKey(), name);
			}
		}
		return result;
	}

	public Hashtable getAllTechnician() throws Exception
	{
		return getAllTechnician((Long) null);
	}

	public Map getTechniciansForSite(Long siteId) throws Exception
	{
		return getAllTechnician(siteId);
	}

	/**
	 * The technicians (id to name) who have a login, in name order.
	 */
	public LinkedHashMap getLoginExistsTechnicians() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		sq.addJoin(new Join("HelpDeskCrew", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("HelpDeskCrew", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		LinkedHashMap techs = new LinkedHashMap();
		Iterator rows = dob.getRows("AaaUser");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			techs.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return techs;
	}

	/**
	 * The technicians (CommonListForm) the user works with in the module: those of the user's
	 * sites, all for a user who sees every site or for no user.
	 */
	public ArrayList getAllAssociatedTechnicians(Long userId, String module) throws Exception
	{
		Map techs = new TreeMap();
		if (userId == null || !isRestrictedAccess("SDP_REQUEST", userId))
		{
			techs.putAll(getAllTechnician());
		}
		else
		{
			for (Object siteId : getUserSiteMappingCache(userId))
			{
				techs.putAll(getAllTechnician((Long) siteId));
			}
		}
		return getAsArrayList(techs, null, null, true);
	}

	/**
	 * The administrators (SDAdmin) of the help desk: their user ids.
	 */
	public ArrayList getSDAdminListForITDesk() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDAdmin", QueryConstants.EQUAL));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		ArrayList admins = new ArrayList();
		Iterator rows = dob.getRows("AaaLogin");
		while (rows.hasNext())
		{
			admins.add(((Row) rows.next()).get("USER_ID"));
		}
		return admins;
	}

	/**
	 * The role id of the change manager role (SDChangeManager).
	 */
	public Long getSDCMRoleID() throws Exception
	{
		DataObject role = ResourcesUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", QueryConstants.EQUAL));
		return role.isEmpty() ? null : (Long) role.getFirstValue("AaaRole", "ROLE_ID");
	}

	/* ================= the web server ================= */

	/**
	 * "https" when the web server's connector is secure, else "http".
	 */
	public String getScheme() throws Exception
	{
		org.w3c.dom.Element connector = ResourcesUtil.getServerConnector();
		String scheme = connector.getAttribute("scheme");
		if (scheme != null && !scheme.isEmpty())
		{
			return scheme;
		}
		return "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")) ? "https" : "http";
	}

	public Integer getPort() throws Exception
	{
		return Integer.valueOf(ResourcesUtil.getWebServerPort());
	}

	/**
	 * The server's name and port as users reach it (the help desk's web address setting, else
	 * this machine's).
	 */
	public String getSDWebUrl() throws Exception
	{
		return HdServiceDeskUtil.getInstance().getSDWebUrl();
	}

	public String getSDWebUrlWithProtocol() throws Exception
	{
		return getScheme() + "://" + getSDWebUrl();
	}

	/**
	 * The host part of the web address.
	 */
	public String getSDHostName() throws Exception
	{
		String url = getSDWebUrl();
		int colon = url.indexOf(':');
		return colon < 0 ? url : url.substring(0, colon);
	}

	/**
	 * The folder above fileAttachments and inlineimages: the attachment path setting
	 * (AttachmentConfig AttachmentPath), else the server home.
	 */
	public String getAttachmentPath() throws Exception
	{
		String path = getAttachmentConfigParamValue("AttachmentPath");
		return path == null || path.trim().isEmpty() ? getServerHomeDir() : path;
	}

	/**
	 * The sub-folder of the current portal ("/" for the default one), so that each help desk's
	 * files stand apart: File.separator + "Portal" + id + File.separator.
	 */
	public String getPortalBasedPath() throws Exception
	{
		Long portalId = MDHThreadLocal.getHelpdesk();
		return portalId == null ? File.separator : File.separator + "Portal" + portalId + File.separator;
	}

	public javax.servlet.http.Cookie getCookie(HttpServletRequest request, String name)
	{
		javax.servlet.http.Cookie[] cookies = request.getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
		{
			if (cookies[i].getName().equals(name))
			{
				return cookies[i];
			}
		}
		return null;
	}

	/**
	 * A value kept for the user's session (the last query of a list view, for one).
	 */
	public Object getFromLocalCache(String key, HttpServletRequest request)
	{
		HttpSession session = request.getSession(false);
		return session == null ? null : session.getAttribute("LOCAL_CACHE_" + key);
	}

	public void setToLocalCache(String key, Object value, HttpServletRequest request)
	{
		request.getSession().setAttribute("LOCAL_CACHE_" + key, value);
	}

	/**
	 * The texts in the language of the request's user.
	 */
	public SDResourceBundle getResourceBundleObject(HttpServletRequest request)
	{
		return new SDResourceBundle(request);
	}

	/**
	 * Whether the server runs on another machine than the one that asks (for the pages that can
	 * only work on the server itself).
	 */
	public boolean isRemoteServer() throws Exception
	{
		String host = getSDHostName();
		return !("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || java.net.InetAddress.getLocalHost().getHostName().equalsIgnoreCase(host));
	}

	/**
	 * The database the server runs on (postgres, mysql, mssql).
	 */
	public String getActiveDBServer() throws Exception
	{
		try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection())
		{
			String product = connection.getMetaData().getDatabaseProductName().toLowerCase();
			return product.contains("postgres") ? "postgres" : product.contains("mysql") ? "mysql" : product.contains("microsoft") ? "mssql" : product;
		}
	}

	/**
	 * The login service the product's users belong to.
	 */
	public String getServiceName()
	{
		Credential credential = getLoggedInUserCredentials();
		return credential != null && credential.getServiceName() != null ? credential.getServiceName() : "System";
	}

	/**
	 * A value of conf/ui-configuration.properties under the server home (product.name,
	 * show.change.pwd ...).
	 */
	public String getUIConfigurationPropertyValue(String property)
	{
		return readConf("ui-configuration.properties").getProperty(property);
	}

	/* ================= settings of the help desk ================= */

	public boolean isOutgoingMailConfigured() throws Exception
	{
		return HdServiceDeskUtil.getInstance().isOutgoingMailConfigured();
	}

	/**
	 * The mail server of the default help desk is set up (for mails sent outside any portal).
	 */
	public boolean isDefaultHelpDeskOutgoingMailConfigured() throws Exception
	{
		return isOutgoingMailConfigured();
	}

	public boolean isHtmlEnabledForNotification() throws Exception
	{
		return HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
	}

	public String showLogo(String category, String parameter) throws Exception
	{
		return HdServiceDeskUtil.getInstance().showLogo(category, parameter);
	}

	public String showTask() throws Exception
	{
		return HdServiceDeskUtil.getInstance().showTask();
	}

	public String getHTMLStrippedValue(String content) throws Exception
	{
		return HdServiceDeskUtil.getInstance().getHTMLStrippedValue(content);
	}

	private String getRequesterOption(String parameter) throws Exception
	{
		String value = getGlobalConfigParamValue("RequesterFeatures", parameter);
		return value == null ? "false" : value;
	}

	/**
	 * "true" when requesters may reopen their closed requests.
	 */
	public String getReqReOpenOption() throws Exception
	{
		return getRequesterOption("ReOpenOption");
	}

	/**
	 * "true" when requesters may close their resolved requests.
	 */
	public String getReqCloseOption() throws Exception
	{
		return getRequesterOption("CloseOption");
	}

	/**
	 * "true" when a reply of the requester to a closed request reopens it.
	 */
	public String getGlobalReqReOpenOption() throws Exception
	{
		String value = getGlobalConfigParamValue("RequestFeatures", "ReOpenOnReply");
		return value == null ? "false" : value;
	}

	/**
	 * Days after closing within which a request may still be reopened ("" for no limit).
	 */
	public String getReOpenAgingConf() throws Exception
	{
		String value = getGlobalConfigParamValue("RequesterFeatures", "ReOpenDays");
		return value == null ? "" : value;
	}

	/**
	 * "true" when requesters see the details (technician, times) of their requests.
	 */
	public String getReqDetailOption() throws Exception
	{
		return getRequesterOption("ShowRequestDetails");
	}

	/**
	 * "true" when a reply of the requester takes a request off hold.
	 */
	public String getOnholdOption() throws Exception
	{
		return getRequesterOption("OnHoldToOpenOnReply");
	}

	/**
	 * "true" when requesters see the approvals they are asked for.
	 */
	public String getShowApprovalTab() throws Exception
	{
		return getRequesterOption("ShowApprovalTab");
	}

	/**
	 * "true" when the request's timer stops while it is on hold.
	 */
	public String getStopTimer() throws Exception
	{
		String value = getGlobalConfigParamValue("RequestFeatures", "StopTimerOnHold");
		return value == null ? "true" : value;
	}

	public boolean showProjAssociationtoRequester() throws Exception
	{
		return "true".equalsIgnoreCase(getRequesterOption("ShowProjects"));
	}

	/**
	 * An approver must give a comment with a decision (ApprovalAction MandateApprovalComments).
	 */
	public boolean isMandateApprovalComments() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("ApprovalAction", "MandateApprovalComments");
	}

	/**
	 * No mail to the one who made the change himself (Notification IntelligentNotification).
	 */
	public boolean isIntelligentNotificationEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("Notification", "IntelligentNotification");
	}

	/**
	 * Telephony (computer telephony integration) is set up.
	 */
	public boolean isCTIEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("TELEPHONY", "CTI_ENABLED");
	}

	/**
	 * Purchase requests before orders (Purchase PurchaseRequestEnabled), with the purchase module.
	 */
	public boolean isPurchaseRequestEnabled() throws Exception
	{
		return isModuleEnabled("Purchase") && getGlobalConfigParamValueAsBooleanLiteral("Purchase", "PurchaseRequestEnabled");
	}

	/**
	 * Users who sign on through a directory or single sign-on and are unknown are added.
	 */
	public boolean isDynamicUserAdditionEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("DynamicUser", "Addition");
	}

	/**
	 * Requesters added from mails get a login.
	 */
	public boolean isDynamicUserLoginEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("DynamicUser", "Login");
	}

	/**
	 * Users with a directory login may still sign in with the local password.
	 */
	public boolean isLocalAuthenticationEnabled() throws Exception
	{
		String value = getGlobalConfigParamValue("Authentication", "LocalAuthentication");
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * Requesters added from mails wait for a technician's approval.
	 */
	public static boolean isUnapprovedRequesterEnabled() throws Exception
	{
		return getInstance().getGlobalConfigParamValueAsBooleanLiteral("DynamicUser", "UnapprovedRequester");
	}

	/**
	 * The first day of the week, as its callers read it: 0 for Sunday, 1 for Monday ... (Calendar
	 * WeekStartDay, Sunday where not set).
	 */
	public String getWeekStartDay() throws Exception
	{
		String value = getGlobalConfigParamValue("Calendar", "WeekStartDay");
		return value == null ? "0" : value;
	}

	/**
	 * The symbol of the currency marked as the default (Currency.FREQUENTCURRENCY), "$" where none.
	 */
	public String getDefaultCurrency() throws Exception
	{
		DataObject currency = ResourcesUtil.getInstance().get("Currency", new Criteria(Column.getColumn("Currency", "FREQUENTCURRENCY"), Boolean.TRUE, QueryConstants.EQUAL));
		return currency.isEmpty() || currency.getFirstValue("Currency", "CURRENCYSYMBOL") == null ? "$" : (String) currency.getFirstValue("Currency", "CURRENCYSYMBOL");
	}

	public boolean isSignoffEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "Signoff");
	}

	/**
	 * Page scripts, a feature of the product that the automation licence may also require.
	 */
	public boolean isPageScriptEnabled()
	{
		return com.calvodex.servicedesk.utils.FeatureConfigurator.IS_PAGE_SCRIPT_ENABLED;
	}

	public boolean isJumptoSettingsEnabled() throws Exception
	{
		String value = getGlobalConfigParamValue("UI", "JumpToSettings");
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * The ITIL processes (problems, changes) are in use: the licence holds one of them.
	 */
	public boolean isITILEnabled() throws Exception
	{
		return isModuleEnabled("ProblemModule") || isModuleEnabled("ChangeModule");
	}

	/**
	 * A custom trigger of the module may run without criteria.
	 */
	public boolean isCustomTriggerEmptyCritAllowed(String module) throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("CustomTrigger", "AllowEmptyCriteria_" + module);
	}

	public boolean isCustomTriggerEmptyCritAllowed() throws Exception
	{
		return isCustomTriggerEmptyCritAllowed("request");
	}

	/**
	 * Remote assistance from requests (ZohoAssist Enabled).
	 */
	public boolean isZohoAssistEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("ZohoAssist", "Enabled");
	}

	/**
	 * Whether the web security filter's extra checks are on.
	 */
	public boolean isZohoSecurityEnabled()
	{
		try
		{
			String value = getGlobalConfigParamValue("SECURITY_SETTINGS", "SECURITY_FILTER");
			return value == null || Boolean.parseBoolean(value);
		}
		catch (Exception e)
		{
			// the security filter calls this for every request: an unreadable setting keeps the checks on
			logger.log(Level.WARNING, "Unable to read the security filter setting", e);
			return true;
		}
	}

	/**
	 * The state of single sign-on ("enabled" or "disabled"; SSO STATUS).
	 */
	public String getSSOStatus() throws Exception
	{
		String value = getGlobalConfigParamValue("SSO", "STATUS");
		return value == null ? "disabled" : value;
	}

	/**
	 * The desktop management settings are shown (DESKTOPCENTRAL DC_SETTINGS).
	 */
	public boolean isDCSettingsEnabled() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("DESKTOPCENTRAL", "DC_SETTINGS");
	}

	/**
	 * The database was made by a release before 9 (its build number, GlobalConfig
	 * System SetupBuild, is below 9000).
	 */
	public boolean isPre9Setup() throws Exception
	{
		String build = getGlobalConfigParamValue("System", "SetupBuild");
		return build != null && Integer.parseInt(build.trim()) < 9000;
	}

	/**
	 * The server runs in a cloud machine of that provider (the sdp.aws.instance setting).
	 */
	public boolean isAwsInstance()
	{
		return Boolean.getBoolean("sdp.aws.instance");
	}

	/**
	 * A salesman's account in the managed service providers' edition.
	 */
	public boolean isSalesRepSDUserType() throws Exception
	{
		return isMSPOrSCP() && isUserContainsRole("SalesRep");
	}

	/**
	 * The look of the pages (UI THEME, a JSON text); an empty object where not set.
	 */
	public JSONObject getThemeJson() throws Exception
	{
		String theme = getGlobalConfigParamValue("UI", "THEME");
		return theme == null ? new JSONObject() : new JSONObject(theme);
	}

	/**
	 * "getPath" gives the file of the company's logo (custom where one was uploaded), any other
	 * the logo's web path.
	 */
	public String getCompanyLogo(String type) throws Exception
	{
		boolean custom = !"Default".equals(showLogo("SetHeadLogo", "HeadLogo"));
		String webPath = custom ? "/custom/images/company-logo.png" : "/images/company-logo.png";
		if ("getPath".equals(type))
		{
			return getServerHomeDir() + File.separator + "webapps" + File.separator + "ROOT" + webPath.replace('/', File.separatorChar);
		}
		return webPath;
	}

	/* ================= preferences of the user ================= */

	/**
	 * The user's value of the preference (ACUserPreference), or null.
	 */
	public String getUserPreference(long accountId, String name) throws Exception
	{
		return com.adventnet.client.view.UserPersonalizationAPI.getUserPreference(name, accountId);
	}

	public String getUserPreference(HttpServletRequest request, String name) throws Exception
	{
		return getUserPreference(getAccountId().longValue(), name);
	}

	public void setUserPreference(long accountId, String name, String value) throws Exception
	{
		com.adventnet.client.view.UserPersonalizationAPI.setUserPreference(name, accountId, value);
	}

	public void setUserPreference(HttpServletRequest request, String name, Object value) throws Exception
	{
		setUserPreference(getAccountId().longValue(), name, value == null ? null : value.toString());
	}

	/* ================= groups, roles and departments ================= */

	public DataObject getQueueTechnicianCache() throws Exception
	{
		return HdServiceDeskUtil.getInstance().getQueueTechnicianCache();
	}

	/**
	 * Group (queue) id to name of the groups the technician is in, by name.
	 */
	public LinkedHashMap getUserAssociatedGroups(Long techId) throws Exception
	{
		ArrayList groupIds = getGroupsForTechnician(techId);
		TreeMap byName = new TreeMap();
		Iterator rows = getAllQueuesDOFromCache().getRows("QueueDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (groupIds.contains(row.get("QUEUEID")))
			{
				byName.put(row.get("QUEUENAME") + "\u0000" + row.get("QUEUEID"), row);
			}
		}
		LinkedHashMap groups = new LinkedHashMap();
		for (Object rowObject : byName.values())
		{
			Row row = (Row) rowObject;
			groups.put(row.get("QUEUEID"), row.get("QUEUENAME"));
		}
		return groups;
	}

	/**
	 * The lists of requests show a view of each of the technician's groups
	 * (RequestFeatures ShowGroupInView; shown unless it is set false).
	 */
	public boolean canShowGroupInView() throws Exception
	{
		String value = getGlobalConfigParamValue("RequestFeatures", "ShowGroupInView");
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * The status that stops a request's timer while it waits for approval
	 * (RequestFeatures StopTimerStatus); "Onhold" when none is set.
	 */
	public String getStopTimerStatus() throws Exception
	{
		String value = getGlobalConfigParamValue("RequestFeatures", "StopTimerStatus");
		return value == null ? "Onhold" : value;
	}

	public void setStopTimerStatus(String status) throws Exception
	{
		addOrUpdateGlobalConfig("RequestFeatures", "StopTimerStatus", status);
	}

	/**
	 * Putting a request on hold asks for the time it resumes (RequestFeatures
	 * OnholdScheduleMandatory; false unless set).
	 */
	public boolean isOnholdScheduleMandatory() throws Exception
	{
		return getGlobalConfigParamValueAsBooleanLiteral("RequestFeatures", "OnholdScheduleMandatory");
	}

	/**
	 * The department's name; null for no or an unknown department.
	 */
	public String getDepartmentName(Long deptId) throws Exception
	{
		if (deptId == null)
		{
			return null;
		}
		Row row = getDepartmentDO().getRow("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
		return row == null ? null : (String) row.get("DEPTNAME");
	}

	public String getDepartmentNameFromCache(Long deptId) throws Exception
	{
		return getDepartmentName(deptId);
	}

	/**
	 * The user who speaks for the chat bot (Zia) in chats: the user of that name, else the
	 * System user.
	 */
	public Long getZiaBotUser() throws Exception
	{
		Long ziaUser = getUserIdForName("Zia");
		return ziaUser != null ? ziaUser : getSystemUser();
	}

	/**
	 * The edition for service providers (MSP licence).
	 */
	public boolean isMSPBuild()
	{
		return isMSPLicense();
	}

	/**
	 * The time of a date written in the pattern (its words in English), read in the user's time
	 * zone (the server's for no user); null for a date that does not fit the pattern.
	 */
	public Long getDateStringAsLong(Long userId, String date, String pattern) throws Exception
	{
		if (date == null)
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
		String zone = userId == null ? null : ResourcesUtil.getInstance().getUserTimeZone(userId);
		if (zone != null)
		{
			format.setTimeZone(TimeZone.getTimeZone(zone));
		}
		try
		{
			return format.parse(date.trim()).getTime();
		}
		catch (java.text.ParseException e)
		{
			return null;
		}
	}

	/**
	 * The list view's configurations (ViewConfiguration id to name): the view itself and the
	 * copies users made of it (named the view's name, "_" and more).
	 */
	public static HashMap<Long, String> getAllViewConfigurationMapIncludingPersonalized(String viewName) throws Exception
	{
		HashMap<Long, String> views = new HashMap<Long, String>();
		Criteria criteria = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName + "_*", QueryConstants.LIKE));
		Iterator rows = ResourcesUtil.getInstance().get("ViewConfiguration", criteria).getRows("ViewConfiguration");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			views.put((Long) row.get("VIEWNAME_NO"), (String) row.get("VIEWNAME"));
		}
		return views;
	}

	/**
	 * Empties the folder of the reports made for viewing (their files and folders; the folder
	 * stays). True when all is gone.
	 */
	public boolean clearReportCache(File dir) throws Exception
	{
		if (dir == null || !dir.isDirectory())
		{
			return false;
		}
		boolean cleared = true;
		File[] files = dir.listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			if (file.isDirectory())
			{
				cleared &= clearReportCache(file) && file.delete();
			}
			else
			{
				cleared &= file.delete();
			}
		}
		return cleared;
	}

	/**
	 * The ids of the groups (queues) of the technician.
	 */
	public ArrayList getGroupsForTechnician(Long techId) throws Exception
	{
		return HdServiceDeskUtil.getInstance().getGroupsForTechnician(techId);
	}

	public String getQueuesForSitesAsJSONString() throws Exception
	{
		return HdServiceDeskUtil.getInstance().getQueuesForSitesAsJSONString();
	}

	/**
	 * The technicians who hold the role: for key "Email" mail address to {name, user id}, else
	 * user id to {name, mail address}.
	 */
	public HashMap getTechsWithRole(String role, String key) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaRole"));
		sq.addJoin(new Join("AaaRole", "AaaAuthorizedRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		HashMap techs = new HashMap();
		Iterator users = dob.getRows("AaaUser");
		while (users.hasNext())
		{
			Row user = (Row) users.next();
			Long userId = (Long) user.get("USER_ID");
			Row link = dob.getRow("AaaUserContactInfo", new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
			Row contact = link == null ? null : dob.getRow("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"), link.get("CONTACTINFO_ID"), QueryConstants.EQUAL));
			String mail = contact == null ? null : (String) contact.get("EMAILID");
			String name = (String) user.get("FIRST_NAME");
			if ("Email".equalsIgnoreCase(key))
			{
				if (mail != null)
				{
					techs.put(mail, new String[]{name, String.valueOf(userId)});
				}
			}
			else
			{
				techs.put(userId, new String[]{name, mail});
			}
		}
		return techs;
	}

	/**
	 * User id to name of the users who hold the role (by id), in name order.
	 */
	public LinkedHashMap getUsersforRole(Long roleId, HttpServletRequest request) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		LinkedHashMap users = new LinkedHashMap();
		Iterator rows = dob.getRows("AaaUser");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			users.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return users;
	}

	/**
	 * The manager role of the user for approvals: 1 when the user manages a department (its
	 * DEPTHEADID), 0 when not.
	 */
	public Integer getManagerRole(Long userId) throws Exception
	{
		DataObject heads = ResourcesUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTHEADID"), userId, QueryConstants.EQUAL));
		return heads.isEmpty() ? 0 : 1;
	}

	/**
	 * All the departments (DepartmentDefinition), cached against the table.
	 */
	public DataObject getDepartmentDO() throws Exception
	{
		DataObject depts = (DataObject) CacheUtil.getFromCache("DEPARTMENT_DO");
		if (depts == null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
			depts = ResourcesUtil.getInstance().get(sq);
			CacheUtil.addToCache("DEPARTMENT_DO", depts, Collections.singletonList("DepartmentDefinition"));
		}
		return depts;
	}

	/**
	 * Department id to name of the departments of the site (site null: those in no site).
	 */
	public Hashtable getSiteDepartments(Long siteId) throws Exception
	{
		Hashtable depts = new Hashtable();
		Iterator rows = getDepartmentDO().getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (!Boolean.TRUE.equals(row.get("ISDELETED")) && row.get("DEPTNAME") != null)
			{
				depts.put(row.get("DEPTID"), row.get("DEPTNAME"));
			}
		}
		return depts;
	}

	/**
	 * The departments of the organization (the site).
	 */
	public Hashtable getOrgDepartments(Long orgId) throws Exception
	{
		return new Hashtable(getSiteDepartments(orgId));
	}

	/**
	 * The map in the order of its values.
	 */
	public HashMap getSortedMap(Map map)
	{
		List entries = new ArrayList(map.entrySet());
		Collections.sort(entries, (a, b) -> String.valueOf(((Map.Entry) a).getValue()).compareToIgnoreCase(String.valueOf(((Map.Entry) b).getValue())));
		LinkedHashMap sorted = new LinkedHashMap();
		for (Object entry : entries)
		{
			sorted.put(((Map.Entry) entry).getKey(), ((Map.Entry) entry).getValue());
		}
		return sorted;
	}

	/**
	 * The map with keys and values swapped.
	 */
	public Map reverseMap(Map<String, String> map)
	{
		Map reversed = new LinkedHashMap();
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			reversed.put(entry.getValue(), entry.getKey());
		}
		return reversed;
	}

	/* ================= recent items ================= */

	private static final int RECENT_ITEMS_KEPT = 10;

	/**
	 * Puts the item at the top of the user's recent items (RecentItems; one row an item, the last
	 * visit in DATE).
	 */
	public DataObject updateRecentItems2Call(Object id, String module, Long userId, String url, String title, String image) throws Exception
	{
		deleteRecentItems(id, userId, module);
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("RecentItems");
		row.set("ITEMID", id);
		row.set("USERID", userId);
		row.set("MODULENAME", module);
		row.set("URL", url);
		row.set("TITLE", title);
		row.set("IMAGE", image);
		row.set("DATE", System.currentTimeMillis());
		dob.addRow(row);
		return ResourcesUtil.getInstance().add(dob);
	}

	/**
	 * The user's last recent items of the modules the criteria lets through, newest first, as
	 * RECENTITEMS_URL, RECENTITEMS_TITLE, RECENTITEMS_MODULE, RECENTITEMS_IMAGE.
	 */
	public Vector getAllRecentItems2Call(Long userId, Criteria moduleCriteria) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentItems"));
		sq.addSelectColumn(Column.getColumn("RecentItems", "*"));
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL);
		sq.setCriteria(moduleCriteria == null ? criteria : criteria.and(moduleCriteria));
		sq.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "DATE"), false));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		Vector items = new Vector();
		Iterator rows = dob.getRows("RecentItems");
		while (rows.hasNext() && items.size() < RECENT_ITEMS_KEPT)
		{
			Row row = (Row) rows.next();
			HashMap item = new HashMap();
			item.put("RECENTITEMS_URL", row.get("URL"));
			item.put("RECENTITEMS_TITLE", row.get("TITLE"));
			item.put("RECENTITEMS_MODULE", row.get("MODULENAME"));
			item.put("RECENTITEMS_IMAGE", row.get("IMAGE"));
			items.add(item);
		}
		return items;
	}

	/**
	 * Takes the item off the user's recent items.
	 */
	public void deleteRecentItems(Object id, Long userId, String module) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RecentItems", "ITEMID"), id, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "USERID"), userId, QueryConstants.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("RecentItems", "MODULENAME"), module, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().delete(criteria);
	}

	/**
	 * Run from time to time: drops each user's recent items past the last ten.
	 */
	public void pushRecentItemsToDB() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RecentItems"));
		sq.addSelectColumn(Column.getColumn("RecentItems", "*"));
		sq.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "USERID"), true));
		sq.addSortColumn(new SortColumn(Column.getColumn("RecentItems", "DATE"), false));
		DataObject dob = ResourcesUtil.getInstance().get(sq);
		HashMap counts = new HashMap();
		ArrayList stale = new ArrayList();
		Iterator rows = dob.getRows("RecentItems");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Object userId = row.get("USERID");
			int count = counts.containsKey(userId) ? (Integer) counts.get(userId) + 1 : 1;
			counts.put(userId, count);
			if (count > RECENT_ITEMS_KEPT)
			{
				stale.add(row);
			}
		}
		for (Object row : stale)
		{
			ResourcesUtil.getInstance().delete((Row) row);
		}
	}

	/* ================= additional fields (user-defined fields) ================= */

	/**
	 * The additional fields defined on the table (ColumnAliases rows with IS_UDF), all of them
	 * for null; in column order.
	 */
	public DataObject getUDFDO(String tableName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL);
		if (tableName != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL));
		}
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * The additional fields of the table as parallel vectors, empty when it has none: 0 the
	 * field ids, 1 the names shown, 2 the tables, 3 the columns, 4 the names of the fields in the
	 * pages, 5 the field types, 6 the default values, 7 column to its pick-list values, 8 the
	 * form properties that hold them (the columns).
	 */
	public Vector getUserDefinedFields(String tableName) throws Exception
	{
		Vector udf = new Vector();
		DataObject fields = getUDFDO(tableName);
		if (fields.isEmpty())
		{
			return udf;
		}
		Vector ids = new Vector(), aliases = new Vector(), tables = new Vector(), columns = new Vector();
		Vector types = new Vector(), defaults = new Vector();
		Map pickLists = new HashMap();
		Iterator rows = fields.getRows("ColumnAliases");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			ids.add(row.get("COLUMNALIASESID"));
			aliases.add(row.get("ALIASNAME"));
			tables.add(row.get("TABLENAME"));
			columns.add(row.get("COLUMNNAME"));
			types.add(row.get("FIELD_TYPE"));
			defaults.add(row.get("DEFAULT_VALUE"));
			pickLists.put(row.get("COLUMNNAME"), getPickListValues((String) row.get("TABLENAME"), (String) row.get("COLUMNNAME")));
		}
		udf.add(ids);
		udf.add(aliases);
		udf.add(tables);
		udf.add(columns);
		udf.add(new Vector(columns));
		udf.add(types);
		udf.add(defaults);
		udf.add(pickLists);
		udf.add(new Vector(columns));
		return udf;
	}

	/**
	 * The values of a pick-list field, in their order (UDF_PickListValues).
	 */
	private List getPickListValues(String tableName, String columnName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		sq.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
		sq.setCriteria(criteria);
		sq.addSortColumn(new SortColumn(Column.getColumn("UDF_PickListValues", "VALUE_INDEX"), true));
		DataObject values = ResourcesUtil.getInstance().get(sq);
		List list = new ArrayList();
		Iterator rows = values.getRows("UDF_PickListValues");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			if (!Boolean.TRUE.equals(row.get("IS_DELETED")))
			{
				list.add(row.get("VALUE"));
			}
		}
		return list;
	}

	/**
	 * The additional fields with the values of the record (id) appended as element 9.
	 */
	public Vector getUDFWithValues(String tableName, Object id) throws Exception
	{
		Vector udf = getUserDefinedFields(tableName);
		if (udf.isEmpty() || id == null)
		{
			return udf;
		}
		Vector values = new Vector();
		DataObject record = ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, getUDFColumnName(tableName)), Long.valueOf(id.toString()), QueryConstants.EQUAL));
		Row row = record.isEmpty() ? null : record.getFirstRow(tableName);
		for (Object column : (Vector) udf.get(3))
		{
			values.add(row == null ? null : row.get((String) column));
		}
		udf.add(values);
		return udf;
	}

	/**
	 * Field name shown to the field's details: column_name, alias, field_type, default_value,
	 * udf_name (the column).
	 */
	public Map getUserDefinedFieldsAsMap(String tableName) throws Exception
	{
		Map fields = new LinkedHashMap();
		Iterator rows = getUDFDO(tableName).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Map field = new HashMap();
			field.put("column_name", row.get("COLUMNNAME"));
			field.put("alias", row.get("ALIASNAME"));
			field.put("field_type", row.get("FIELD_TYPE"));
			field.put("default_value", row.get("DEFAULT_VALUE"));
			field.put("udf_name", row.get("COLUMNNAME"));
			fields.put(row.get("ALIASNAME"), field);
		}
		return fields;
	}

	/**
	 * Column to field name shown.
	 */
	public Map getUserDefinedFieldsAsRevMap(String tableName) throws Exception
	{
		Map fields = new LinkedHashMap();
		Iterator rows = getUDFDO(tableName).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			fields.put(row.get("COLUMNNAME"), row.get("ALIASNAME"));
		}
		return fields;
	}

	/**
	 * The ColumnAliases ids of the fields shared by all the services (IS_COMMON).
	 */
	public ArrayList getCommonUDF() throws Exception
	{
		ArrayList common = new ArrayList();
		Iterator rows = getUDFDO(null).getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.TRUE, QueryConstants.EQUAL));
		while (rows.hasNext())
		{
			common.add(((Row) rows.next()).get("COLUMNALIASESID"));
		}
		return common;
	}

	/**
	 * The column that ties the fields table to its record: the table's name without "_Fields"
	 * and with "ID" ("Project_Fields" → PROJECTID).
	 */
	public String getUDFColumnName(String tableName)
	{
		String base = tableName.endsWith("_Fields") ? tableName.substring(0, tableName.length() - "_Fields".length()) : tableName;
		return base.replace("_", "").toUpperCase() + "ID";
	}

	public DataObject insertUDFProps(Object form, DataObject parentDO, Object parentId, Vector udfVector, String tableName, boolean insert) throws Exception
	{
		return insertUDFProps2Call(form, parentDO, parentId, udfVector, tableName, getUDFColumnName(tableName), insert, false);
	}

	/**
	 * Puts the form's values of the additional fields into the table's row of the record (a new
	 * row when insert, else the row in parentDO or the stored one), in parentDO. On a bulk edit
	 * only the fields that were given change.
	 */
	public DataObject insertUDFProps2Call(Object form, DataObject parentDO, Object parentId, Vector udfVector, String tableName, String columnName, boolean insert, boolean bulkEdit) throws Exception
	{
		if (udfVector == null || udfVector.isEmpty())
		{
			return parentDO;
		}
		Row row = null;
		if (!insert)
		{
			row = parentDO.containsTable(tableName) ? parentDO.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName), parentId, QueryConstants.EQUAL)) : null;
			if (row == null)
			{
				DataObject stored = ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columnName), parentId, QueryConstants.EQUAL));
				if (!stored.isEmpty())
				{
					row = stored.getFirstRow(tableName);
					parentDO.merge(stored);
				}
			}
		}
		boolean newRow = row == null;
		if (newRow)
		{
			row = new Row(tableName);
			row.set(columnName, parentId);
		}
		Vector columns = (Vector) udfVector.get(3);
		Vector formNames = (Vector) udfVector.get(8);
		for (int i = 0; i < columns.size(); i++)
		{
			String column = (String) columns.get(i);
			Object value = getFormValue(form, (String) formNames.get(i));
			if (bulkEdit && (value == null || "".equals(value)))
			{
				continue;
			}
			row.set(column, toColumnValue(column, value));
		}
		if (newRow)
		{
			parentDO.addRow(row);
		}
		else
		{
			parentDO.updateRow(row);
		}
		return parentDO;
	}

	/**
	 * The form's value of the property (its get method), or null when it has none.
	 */
	private static Object getFormValue(Object form, String property)
	{
		try
		{
			return form.getClass().getMethod("get" + property).invoke(form);
		}
		catch (Exception e)
		{
			logger.log(Level.FINEST, "No value for " + property, e);
			return null;
		}
	}

	/**
	 * A field's text as the column keeps it: UDF_LONG a number, UDF_DOUBLE a decimal, UDF_DATE
	 * milliseconds (a number, or a date in the user's pattern), others the text; empty is null.
	 */
	static Object toColumnValue(String column, Object value) throws Exception
	{
		if (value == null || "".equals(value.toString().trim()))
		{
			return null;
		}
		String text = value.toString().trim();
		String type = column.replaceAll("[0-9]+$", "").replaceFirst("^G", "");
		if ("UDF_LONG".equals(type))
		{
			return Long.valueOf(text);
		}
		if ("UDF_DOUBLE".equals(type) || "UDF_COST".equals(type))
		{
			return Double.valueOf(text);
		}
		if ("UDF_DATE".equals(type))
		{
			if (text.matches("-?[0-9]+"))
			{
				return Long.valueOf(text);
			}
			SimpleDateFormat format = new SimpleDateFormat(datePart(getDateFormatForUser(getInstance().getUserId())));
			return format.parse(text).getTime();
		}
		return text;
	}

	/**
	 * Field name shown to value of the record's additional fields, in name order.
	 */
	public TreeMap getUDFColumValues(String tableName, Vector udfVector, Long id) throws Exception
	{
		return getUDFColumValues4Call(tableName, getUDFColumnName(tableName), udfVector, id);
	}

	public TreeMap getUDFColumValues4Call(String tableName, String columnName, Vector udfVector, Long id) throws Exception
	{
		TreeMap values = new TreeMap();
		if (udfVector == null || udfVector.isEmpty())
		{
			return values;
		}
		DataObject record = ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL));
		Row row = record.isEmpty() ? null : record.getFirstRow(tableName);
		Vector aliases = (Vector) udfVector.get(1);
		Vector columns = (Vector) udfVector.get(3);
		for (int i = 0; i < columns.size(); i++)
		{
			Object value = row == null ? null : row.get((String) columns.get(i));
			values.put(aliases.get(i), value == null ? "" : value);
		}
		return values;
	}

	public void setUDFColumValues(String tableName, Vector udfVector, Long id, com.adventnet.servicedesk.UDFForm form) throws Exception
	{
		setUDFColumValues2Call(tableName, getUDFColumnName(tableName), udfVector, id, form);
	}

	/**
	 * Fills the form's properties of the additional fields with the record's values, as text.
	 */
	public void setUDFColumValues2Call(String tableName, String columnName, Vector udfVector, Long id, com.adventnet.servicedesk.UDFForm form) throws Exception
	{
		if (udfVector == null || udfVector.isEmpty())
		{
			return;
		}
		DataObject record = ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, columnName), id, QueryConstants.EQUAL));
		if (record.isEmpty())
		{
			return;
		}
		Row row = record.getFirstRow(tableName);
		Vector columns = (Vector) udfVector.get(3);
		Vector formNames = (Vector) udfVector.get(8);
		for (int i = 0; i < columns.size(); i++)
		{
			Object value = row.get((String) columns.get(i));
			try
			{
				form.getClass().getMethod("set" + formNames.get(i), String.class).invoke(form, value == null ? null : value.toString());
			}
			catch (NoSuchMethodException e)
			{
				logger.log(Level.FINE, "The form has no property {0}", formNames.get(i));
			}
		}
	}

	/* ================= notifications ================= */

	public void populateNotifyWO(Long notificationId, Long workOrderId, String notifyType, boolean isEscalated) throws com.adventnet.servicedesk.ServiceDeskException
	{
		try
		{
			HdServiceDeskUtil.getInstance().populateNotifyWO(notificationId, workOrderId, notifyType, isEscalated);
		}
		catch (com.adventnet.servicedesk.ServiceDeskException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new com.adventnet.servicedesk.ServiceDeskException("The notification of the request could not be recorded", e);
		}
	}

	/**
	 * Links a sent notification to the purchase order it told of (Notify_PO).
	 */
	public void populateNotifyPO(Long notificationId, Long purchaseOrderId, boolean isEscalated) throws com.adventnet.servicedesk.ServiceDeskException
	{
		populateNotifyLink("Notify_PO", "PURCHASEORDERID", notificationId, purchaseOrderId);
	}

	/**
	 * Links a sent notification to the contract it told of (Notify_Contract).
	 */
	public void populateNotifyMC(Long notificationId, Long contractId) throws com.adventnet.servicedesk.ServiceDeskException
	{
		populateNotifyLink("Notify_Contract", "CONTRACTID", notificationId, contractId);
	}

	public void populateNotifyMC(Long notificationId, Long contractId, boolean isEscalated) throws com.adventnet.servicedesk.ServiceDeskException
	{
		populateNotifyMC(notificationId, contractId);
	}

	/**
	 * Links a sent notification to the loan of assets it told of (Notify_Loan).
	 */
	public void populateNotifyLoan(Long notificationId, Long loanId, boolean isEscalated) throws com.adventnet.servicedesk.ServiceDeskException
	{
		populateNotifyLink("Notify_Loan", "LOANID", notificationId, loanId);
	}

	private void populateNotifyLink(String tableName, String column, Long notificationId, Long id) throws com.adventnet.servicedesk.ServiceDeskException
	{
		try
		{
			DataObject dob = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row(tableName);
			row.set("NOTIFICATIONID", notificationId);
			row.set(column, id);
			dob.addRow(row);
			ResourcesUtil.getInstance().add(dob);
		}
		catch (Exception e)
		{
			com.adventnet.servicedesk.ServiceDeskException sde = new com.adventnet.servicedesk.ServiceDeskException("Problem occured while trying to populate table " + tableName + ", for the sent notification.", e);
			sde.setErrorCode(18017);
			throw sde;
		}
	}

	/**
	 * The kinds of notification (NotifyTypeDef).
	 */
	public DataObject getNotifyTypeDefDO() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NotifyTypeDef"));
		sq.addSelectColumn(Column.getColumn("NotifyTypeDef", "*"));
		return ResourcesUtil.getInstance().get(sq);
	}

	/**
	 * Whether mails of the filter's kind (NotifyFilter) go out for the request: not when the
	 * help desk turned them off (GlobalConfig HelpDeskFilter of that name is "false").
	 */
	public boolean checkHlpDskFilter(DataObject workOrderDO, String filter) throws Exception
	{
		String value = getGlobalConfigParamValue("HelpDeskFilter", filter);
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * The sender of mails of the group: one table of SENDERNAME and REPLYADDRESS, or null for an
	 * unknown group.
	 */
	public Vector getSenderDetails(Long queueId) throws Exception
	{
		if (queueId == null)
		{
			return null;
		}
		DataObject queue = ResourcesUtil.getInstance().get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
		if (queue.isEmpty())
		{
			return null;
		}
		Row row = queue.getFirstRow("QueueDefinition");
		Hashtable sender = new Hashtable();
		putIfNotNull(sender, "SENDERNAME", row.get("SENDERNAME"));
		putIfNotNull(sender, "REPLYADDRESS", row.get("REPLYADDRESS"));
		Vector details = new Vector();
		details.add(sender);
		return details;
	}

	/**
	 * The extra properties of the mail protocol (MailProperties rows: PROPNAME, PROPVALUE).
	 */
	public Iterator getAdditionalMailProperties(String protocol) throws Exception
	{
		DataObject props = ResourcesUtil.getInstance().get("MailProperties", new Criteria(Column.getColumn("MailProperties", "PROTOCOL"), protocol, QueryConstants.EQUAL, false));
		return props.getRows("MailProperties");
	}

	/**
	 * The signature the user set for mails (SDUserProfile.SIGNATURE), "" when none.
	 */
	public static String getUserSignature(String userId) throws Exception
	{
		Row profile = ResourcesUtil.getInstance().getSDUserProfileRow(Long.valueOf(userId));
		Object signature = profile == null ? null : profile.get("SIGNATURE");
		return signature == null ? "" : signature.toString();
	}

	/**
	 * Text to show in an HTML editor: line breaks become br tags.
	 */
	public String getModifiedDescForHTMLArea(String description)
	{
		return description == null ? null : description.replace("\r\n", "<br>").replace("\n", "<br>");
	}

	/* ================= groups of a technician ================= */

	/**
	 * All the groups (QueueDefinition), cached against the table.
	 */
	public DataObject getAllQueuesDOFromCache() throws Exception
	{
		DataObject queues = (DataObject) CacheUtil.getFromCache("ALL_QUEUES_DO");
		if (queues == null)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("QueueDefinition"));
			sq.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
			queues = ResourcesUtil.getInstance().get(sq);
			CacheUtil.addToCache("ALL_QUEUES_DO", queues, Collections.singletonList("QueueDefinition"));
		}
		return queues;
	}

	/**
	 * The technician's Queue_Technician rows.
	 */
	public DataObject getTechnicianQueueDO(Long techId) throws Exception
	{
		return ResourcesUtil.getInstance().get("Queue_Technician", new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), techId, QueryConstants.EQUAL));
	}

	/**
	 * The groups whose requests the technician sees: the technician's own groups.
	 */
	public List getScopedQueuesOfTech(Long techId) throws Exception
	{
		return getGroupsForTechnician(techId);
	}

	/**
	 * The names of the technician's groups, each once.
	 */
	public List getUniqueQueueNamesForTechnician(Long techId) throws Exception
	{
		java.util.LinkedHashSet names = new java.util.LinkedHashSet();
		DataObject queues = getAllQueuesDOFromCache();
		for (Object queueId : getGroupsForTechnician(techId))
		{
			Row queue = queues.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
			if (queue != null)
			{
				names.add(queue.get("QUEUENAME"));
			}
		}
		return new ArrayList(names);
	}

	/**
	 * The technician's groups in the site (all sites for a null or empty site).
	 */
	public List getAllowedQueueIdsOfTechnician(Long techId, String siteId) throws Exception
	{
		List allowed = new ArrayList();
		DataObject queues = getAllQueuesDOFromCache();
		for (Object queueId : getGroupsForTechnician(techId))
		{
			Row queue = queues.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), queueId, QueryConstants.EQUAL));
			if (queue != null && (siteId == null || siteId.isEmpty() || siteId.equals(String.valueOf(queue.get("SITEID")))))
			{
				allowed.add(queueId);
			}
		}
		return allowed;
	}

	/**
	 * The groups a technician kept to his sites may see: those of his sites and those in no site.
	 */
	public Criteria getQueueCritForSiteRestrictedTech(Long techId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, QueryConstants.EQUAL);
		Vector sites = getUserSiteMappingCache(techId);
		if (!sites.isEmpty())
		{
			criteria = criteria.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites.toArray(), QueryConstants.IN));
		}
		return criteria;
	}

	/**
	 * Requester id to name of the requesters in the sites.
	 */
	public Hashtable getRequestersForSites(Object[] siteIds) throws Exception
	{
		Hashtable requesters = new Hashtable();
		if (siteIds == null || siteIds.length == 0)
		{
			return requesters;
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, QueryConstants.IN));
		DataObject users = ResourcesUtil.getInstance().get(sq);
		Iterator rows = users.getRows("AaaUser");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			requesters.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return requesters;
	}

	/**
	 * Technician id to name of the technicians of the site who may handle purchases
	 * (ViewPurchaseOrder), whose names hold the text.
	 */
	public Hashtable getTechniciansForPurchase(long siteId, String searchText) throws Exception
	{
		Hashtable techs = new Hashtable();
		Map purchasers = getTechsWithRole("ViewPurchaseOrder", "userid");
		Map siteTechs = getAllTechnician(siteId);
		for (Object techId : siteTechs.keySet())
		{
			String name = String.valueOf(siteTechs.get(techId));
			if (purchasers.containsKey(techId) && (searchText == null || name.toLowerCase().contains(searchText.toLowerCase())))
			{
				techs.put(techId, name);
			}
		}
		return techs;
	}

	/* ================= the organization ================= */

	/**
	 * The columns of the organization's (site's or vendor's) SDOrganization row, with those of its contact (AaaContactInfo:
	 * EMAILID, ...) and postal address (AaaPostalAddress: STREET, CITY, ...), linked by SDOrgContactInfo and SDOrgPostalAddr.
	 */
	public Hashtable getOrganizationDetails(Long orgId) throws Exception
	{
		Hashtable details = new Hashtable();
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
		String[] tables = {"SDOrganization", "AaaContactInfo", "AaaPostalAddress"};
		for (String table : tables)
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, QueryConstants.EQUAL));
		DataObject org = ResourcesUtil.getInstance().get(query);
		for (String table : tables)
		{
			Row row = org.containsTable(table) ? org.getFirstRow(table) : null;
			for (Object column : row == null ? new ArrayList() : row.getColumns())
			{
				putIfNotNull(details, column, row.get((String) column));
			}
		}
		return details;
	}

	/**
	 * The organization's address, its parts joined with the separator; null when it has none.
	 */
	public String getOrgAddress(Long orgId, String separator) throws Exception
	{
		Hashtable details = getOrganizationDetails(orgId);
		StringBuilder address = new StringBuilder();
		for (String part : new String[]{"STREET", "CITY", "STATE", "POSTALCODE", "COUNTRY"})
		{
			Object value = details.get(part);
			if (value != null && !value.toString().trim().isEmpty())
			{
				address.append(address.length() > 0 ? separator : "").append(value);
			}
		}
		return address.length() == 0 ? null : address.toString();
	}

	/**
	 * The name of the country (Country).
	 */
	public String getCountryName(Long countryId) throws Exception
	{
		DataObject country = ResourcesUtil.getInstance().get("Country", new Criteria(Column.getColumn("Country", "COUNTRYID"), countryId, QueryConstants.EQUAL));
		return country.isEmpty() ? null : (String) country.getFirstValue("Country", "COUNTRYNAME");
	}

	/**
	 * The name of the state (State).
	 */
	public String getStateName(Long stateId) throws Exception
	{
		DataObject state = ResourcesUtil.getInstance().get("State", new Criteria(Column.getColumn("State", "STATEID"), stateId, QueryConstants.EQUAL));
		return state.isEmpty() ? null : (String) state.getFirstValue("State", "STATENAME");
	}

	/**
	 * The administrator's contact for security alerts (SecurityAlertContact settings):
	 * organization, email_id, phone_number, country; empty when not given.
	 */
	public HashMap getContactCollectionDetailsDO() throws Exception
	{
		HashMap contact = new HashMap();
		for (String key : new String[]{"organization", "email_id", "phone_number"})
		{
			putIfNotNull(contact, key, getGlobalConfigParamValue("SecurityAlertContact", key));
		}
		String country = getGlobalConfigParamValue("SecurityAlertContact", "country");
		if (country != null)
		{
			contact.put("country", Long.valueOf(country));
		}
		return contact;
	}

	/**
	 * The software makers (SoftwareManufacturer).
	 */
	public DataObject getSoftwareManufacturerList() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SoftwareManufacturer"));
		sq.addSelectColumn(Column.getColumn("SoftwareManufacturer", "*"));
		return ResourcesUtil.getInstance().get(sq);
	}

	/* ================= schedules ================= */

	public static DataObject enableTaskInputForSchedule(String scheduleName, String templateName) throws Exception
	{
		return enableTaskInputForSchedule(scheduleName, templateName, "Helpdesk");
	}

	/**
	 * Turns on the task of the schedule (admin status 3); schedules the template on it in the
	 * thread pool when the schedule has no task yet. Answers the task's Task_Input rows.
	 */
	public static DataObject enableTaskInputForSchedule(String scheduleName, String templateName, String threadPool) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
		sq.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("Schedule", "*"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		DataObject task = ResourcesUtil.getInstance().get(sq);
		com.adventnet.taskengine.Scheduler scheduler = ResourcesUtil.getInstance().getTaskEngine();
		if (!task.isEmpty())
		{
			Row input = task.getFirstRow("Task_Input");
			if (!Integer.valueOf(3).equals(input.get("ADMIN_STATUS")))
			{
				scheduler.setTaskInputAdminStatus((Long) input.get("INSTANCE_ID"), 3);
			}
			return task;
		}
		if (templateName == null)
		{
			return task;
		}
		DataObject taskInput = ResourcesUtil.getInstance().constructDataObject();
		taskInput.addRow(new Row("Task_Input"));
		return scheduler.scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, threadPool == null ? "Helpdesk" : threadPool);
	}

	public static void scheduleTask(String scheduleName, String templateName) throws Exception
	{
		enableTaskInputForSchedule(scheduleName, templateName, "Helpdesk");
	}

	/**
	 * As enableTaskInputForSchedule, in the pool kept for the server's own work (Critical).
	 */
	public static DataObject enableCriticalTaskInputForSchedule(String scheduleName, String templateName) throws Exception
	{
		return enableTaskInputForSchedule(scheduleName, templateName, "Critical");
	}

	public static void scheduleCriticalTask(String scheduleName, String templateName) throws Exception
	{
		enableTaskInputForSchedule(scheduleName, templateName, "Critical");
	}

	/**
	 * A periodic schedule counts its periods from now (Periodic.START_DATE).
	 */
	public void updatePeriodicSchedule(String scheduleName) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
		sq.addJoin(new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("Schedule", "*"));
		sq.addSelectColumn(Column.getColumn("Periodic", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
		DataObject schedule = ResourcesUtil.getInstance().get(sq);
		if (!schedule.isEmpty())
		{
			Row periodic = schedule.getFirstRow("Periodic");
			periodic.set("START_DATE", new java.sql.Timestamp(System.currentTimeMillis()));
			schedule.updateRow(periodic);
			ResourcesUtil.getInstance().update(schedule);
		}
	}

	/* ================= other services ================= */

	/**
	 * Shows the message that the hashtable holds for the error (by the name of its code),
	 * else its Default_Message, as a failure of the request.
	 */
	public void handleException(int errorCode, HttpServletRequest request, Hashtable messages)
	{
		String name = getAdventNetErrorString(errorCode);
		Object message = name == null ? null : messages.get(name);
		if (message == null)
		{
			message = messages.get("Default_Message");
		}
		addFailureMessage(request, String.valueOf(message), false);
	}

	/**
	 * The key of a page's search, valid once: it is dropped after use.
	 */
	public void removeAuthorizationKey(Double key, String operation)
	{
		Map keys = (Map) CacheUtil.getFromCache("AUTHORIZATION_KEYS_" + operation);
		if (keys != null)
		{
			keys.remove(key);
		}
	}

	/**
	 * Whether the logged-in user may see the item of the module (a system log entry: the
	 * administrators).
	 */
	public boolean hasPermission(String module, String id) throws Exception
	{
		if ("SystemLog".equals(module))
		{
			return isUserContainsRole("SDAdmin");
		}
		return getUserId() != null;
	}

	/**
	 * The tab the logged-in user is on (userTabMap).
	 */
	public String getUserTabMapValue() throws Exception
	{
		Object tab = userTabMap.get(getUserId());
		return tab == null ? null : tab.toString();
	}

	/**
	 * Keeps the user's current password among the ones the user may not take again
	 * (AaaPasswordHistory of the user's account).
	 */
	public void handleUpdatePasswordHistory(Long userId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
		sq.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		sq.addSelectColumn(Column.getColumn("AaaAccPassword", "*"));
		sq.addSelectColumn(Column.getColumn("AaaPassword", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		DataObject account = ResourcesUtil.getInstance().get(sq);
		if (account.isEmpty())
		{
			return;
		}
		Row password = account.getFirstRow("AaaPassword");
		DataObject history = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("AaaPasswordHistory");
		row.set("ACCOUNT_ID", account.getFirstValue("AaaAccount", "ACCOUNT_ID"));
		row.set("PASSWORD", password.get("PASSWORD"));
		row.set("SALT", password.get("SALT"));
		row.set("ALGORITHM", password.get("ALGORITHM"));
		row.set("CREATEDTIME", System.currentTimeMillis());
		history.addRow(row);
		ResourcesUtil.getInstance().add(history);
	}

	/**
	 * The rows of the data set as a JSON array of objects, column name to value.
	 */
	public static JSONArray serializeDataSetAsJSON(com.adventnet.ds.query.DataSet dataSet) throws java.sql.SQLException
	{
		JSONArray rows = new JSONArray();
		int columns = dataSet.getColumnCount();
		while (dataSet.next())
		{
			JSONObject row = new JSONObject();
			for (int i = 1; i <= columns; i++)
			{
				Object value = dataSet.getValue(i);
				row.put(dataSet.getColumnName(i), value == null ? JSONObject.NULL : value);
			}
			rows.put(row);
		}
		return rows;
	}

	/**
	 * The maximum of the column, for grouped queries.
	 */
	public Column addMaxAggregateFunction(Column column)
	{
		Column max = column.maximum();
		max.setColumnAlias(column.getColumnName());
		return max;
	}

	/**
	 * The name (NAME) of the list-view column set (ACColumnConfigurationList, by NAME_NO).
	 */
	public String getColumnConfigListName(Long listId) throws Exception
	{
		DataObject list = ResourcesUtil.getInstance().get("ACColumnConfigurationList", new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME_NO"), listId, QueryConstants.EQUAL));
		return list.isEmpty() ? null : (String) list.getFirstValue("ACColumnConfigurationList", "NAME");
	}

	/**
	 * The id (idColumn) of the parent table's row whose nameColumn has the value.
	 */
	public Long getIDFromParentTable(String tableName, String nameColumn, String idColumn, String value) throws Exception
	{
		DataObject parent = ResourcesUtil.getInstance().get(tableName, new Criteria(Column.getColumn(tableName, nameColumn), value, QueryConstants.EQUAL));
		return parent.isEmpty() ? null : (Long) parent.getFirstValue(tableName, idColumn);
	}

	/**
	 * The id of the record (idColumn) that the attachment of the table belongs to.
	 */
	public Long getModuleId(String tableName, String idColumn, String attachmentId) throws Exception
	{
		return getModuleId(tableName, idColumn, "ATTACHMENTID", attachmentId, null);
	}

	/**
	 * The idColumn of the table's row whose keyColumn has the value (and that belongs to the
	 * module, where the table has MODULE).
	 */
	public Long getModuleId(String tableName, String idColumn, String keyColumn, String value, String module) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(tableName, keyColumn), Long.valueOf(value), QueryConstants.EQUAL);
		if (module != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, "MODULE"), module, QueryConstants.EQUAL));
		}
		DataObject row = ResourcesUtil.getInstance().get(tableName, criteria);
		return row.isEmpty() ? null : (Long) row.getFirstValue(tableName, idColumn);
	}

	/**
	 * Whether the JSON array holds the text.
	 */
	public boolean isValueContainsInJSONArray(JSONArray array, String value)
	{
		for (int i = 0; array != null && i < array.length(); i++)
		{
			if (String.valueOf(array.opt(i)).equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * A mail address of the form name@domain.tld.
	 */
	public boolean validateEmailID(String mailId)
	{
		return mailId != null && mailId.trim().matches("[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	}

	/**
	 * Whether the file's extension is among the extensions (comma separated, any case).
	 */
	public boolean validateFileExtension(String fileName, String extensions)
	{
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot < 0 || extensions == null)
		{
			return false;
		}
		String extension = fileName.substring(dot + 1).trim().toLowerCase();
		for (String allowed : extensions.split(","))
		{
			if (allowed.trim().replaceFirst("^\\.", "").equalsIgnoreCase(extension))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Text made fit for an XML element name or value: what is neither a letter, a digit nor one
	 * of _ - . becomes _.
	 */
	public String replaceSPLChar(String text)
	{
		return text == null ? null : text.replaceAll("[^A-Za-z0-9_.\\- ]", "_");
	}

	/**
	 * A link to the maker's site with this installation's id (did=...) added.
	 */
	public static String appendDidVal(String url) throws Exception
	{
		return url + (url.contains("?") ? "&" : "?") + "did=" + getInstance().getMETrackerID();
	}

	/**
	 * This installation's id, made once and kept (GlobalConfig System InstallationID).
	 */
	public String getMETrackerID() throws Exception
	{
		String id = getGlobalConfigParamValue("System", "InstallationID");
		if (id == null)
		{
			id = java.util.UUID.randomUUID().toString();
			addOrUpdateGlobalConfig("System", "InstallationID", id);
		}
		return id;
	}

	/**
	 * Makes the installation's id at start, so that it is there before any page asks for it.
	 */
	public void startMETracker() throws Exception
	{
		logger.log(Level.INFO, "Installation id {0}", getMETrackerID());
	}

	/**
	 * The fixes applied to the server (the jars of lib/fixes under the server home): name, size,
	 * time.
	 */
	public JSONArray getFjarList() throws Exception
	{
		JSONArray list = new JSONArray();
		File[] jars = new File(getServerHomeDir(), "lib" + File.separator + "fixes").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null)
		{
			java.util.Arrays.sort(jars);
			for (File jar : jars)
			{
				list.put(new JSONObject().put("name", jar.getName()).put("size", jar.length()).put("time", jar.lastModified()));
			}
		}
		return list;
	}

	/**
	 * The languages the build offers, locale to the language's i18n key: the supported languages
	 * that its rebranding settings name (all when they name none).
	 */
	public HashMap<String, String> getSelectedLanguages()
	{
		LinkedHashMap<String, String> languages = I18NUtil.getInstance().getSupportedLanguages();
		ArrayList selected = SDDataManager.getInstance().getSelectedLanguages();
		if (selected != null) {
			languages.keySet().retainAll(selected);
		}
		return languages;
	}

	/**
	 * The user as a reference in the API (id, name, mail address).
	 */
	public com.calvodex.sdpod.v3api.bean.EntityBeanObject getPartialData(Long userId) throws Exception
	{
		com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler handler = (com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler) com.calvodex.sdpod.v3api.entity.Entity.getByName("user").getHandlerInstance();
		return handler.getPartialData(userId);
	}

	/* ================= more lists for the pages ================= */

	public static ArrayList getAsArrayListTM(TreeMap map)
	{
		return getAsArrayList(map);
	}

	public static ArrayList getAsArrayListTM(TreeMap map, HttpServletRequest request, String arrayName)
	{
		return getAsArrayList(map, request, arrayName, false);
	}

	/**
	 * The choices with the default one (by id) first.
	 */
	public static ArrayList getAsArrayListWithDefault(Map map, Long defaultId)
	{
		ArrayList list = getAsArrayList(map);
		for (int i = 0; i < list.size(); i++)
		{
			CommonListForm form = (CommonListForm) list.get(i);
			if (defaultId != null && defaultId.toString().equals(form.getId()))
			{
				list.remove(i);
				list.add(0, form);
				break;
			}
		}
		return list;
	}

	public static ArrayList getAsArrayListWithDefault(Map map, HttpServletRequest request, String arrayName, Long defaultId)
	{
		ArrayList list = getAsArrayListWithDefault(map, defaultId);
		request.setAttribute(arrayName, list);
		return list;
	}

	/**
	 * The tables of the services' requests (ServiceReq_&lt;service id&gt;) to the services' names.
	 */
	public HashMap getServiceNameAndTableList() throws Exception
	{
		HashMap services = new HashMap();
		Iterator rows = ResourcesUtil.getInstance().get("ServiceDefinition", (Criteria) null).getRows("ServiceDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			services.put("ServiceReq_" + row.get("SERVICEID"), row.get("NAME"));
		}
		return services;
	}

	/**
	 * The tables the program makes as it runs, by the start of their names, whose rows the
	 * reports' modules take (conf/zr-dynamic-tables.properties: prefix = key column, parent
	 * module): each as a map of its pkColumn and parentModule.
	 */
	public HashMap loadDynamicTableList() throws Exception
	{
		HashMap tables = new HashMap();
		Properties conf = readConf("zr-dynamic-tables.properties");
		for (String prefix : conf.stringPropertyNames())
		{
			String[] details = conf.getProperty(prefix).split(",");
			HashMap table = new HashMap();
			table.put("pkColumn", details[0].trim());
			table.put("parentModule", details.length > 1 ? details[1].trim() : null);
			tables.put(prefix, table);
		}
		return tables;
	}

	/**
	 * The name of the reports' module of a service's requests: the service's name, its characters
	 * other than letters, digits, blanks and underscores made underscores.
	 */
	public String makeZRModuleName(String serviceName)
	{
		return makeZRModuleName(serviceName, true);
	}

	public String makeZRModuleName(String serviceName, boolean replaceSpecialChars)
	{
		String name = serviceName == null ? "" : serviceName.trim();
		return replaceSpecialChars ? name.replaceAll("[^\\p{L}\\p{N} _]", "_") : name;
	}

	/**
	 * The table in the order of its values.
	 */
	public HashMap getSortedHash(Map map)
	{
		return getSortedMap(map);
	}

	/**
	 * Technician id to name of all the technicians, in name order.
	 */
	public TreeMap getAllTechnicianAsTree() throws Exception
	{
		Map techs = getAllTechnician();
		TreeMap tree = new TreeMap((a, b) -> {
			int byName = String.valueOf(techs.get(a)).compareToIgnoreCase(String.valueOf(techs.get(b)));
			return byName != 0 ? byName : ((Comparable) a).compareTo(b);
		});
		tree.putAll(techs);
		return tree;
	}

	/**
	 * The technicians of the sites (id to name); with the all-access ones when withAllAccess. Site 0,
	 * the organization's default of getUserSites, is no site, as CommonUtil.getTaskUserList passes it.
	 */
	public Map getTechniciansForSites(java.util.Collection siteIds, boolean withAllAccess) throws Exception
	{
		Map techs = new LinkedHashMap();
		for (Object siteId : siteIds)
		{
			Long site = Long.valueOf(siteId.toString());
			techs.putAll(getAllTechnician(site.longValue() == 0L ? null : site));
		}
		if (withAllAccess)
		{
			techs.putAll(getSDAllAccessTechnicians(null));
		}
		return getSortedMap(techs);
	}

	/**
	 * Department id to name of the departments of the site whose departments the site uses.
	 */
	public Hashtable getDepartmentsForSLA(Long siteId) throws Exception
	{
		return new Hashtable(getSiteDepartments(getReferedSiteID(siteId, 3)));
	}

	/**
	 * The additional fields for business rules: those of the table, as getUserDefinedFields.
	 */
	public Vector getUserDefinedFields4BR(String tableName) throws Exception
	{
		return getUserDefinedFields(tableName);
	}

	/**
	 * The additional fields of the requests' table, as getUserDefinedFields.
	 */
	public Vector getUserDefinedFieldsForRequest(String tableName) throws Exception
	{
		return getUserDefinedFields(tableName);
	}

	/**
	 * The query of the users who hold the role: their authorized role, account, login and user.
	 */
	public SelectQuery getUsersforRoleQuery(Long roleId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
		sq.addJoin(new Join("AaaAuthorizedRole", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "ACCOUNT_ID"));
		sq.addSelectColumn(Column.getColumn("AaaAccount", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return sq;
	}

	/**
	 * The logged-in user may configure incident templates (IncidentRequestConfig).
	 */
	public boolean isIncidentRequestConfig() throws Exception
	{
		return isUserContainsRole("SDAdmin") || isUserContainsRole("IncidentRequestConfig");
	}

	public boolean isServiceRequestConfig() throws Exception
	{
		return isUserContainsRole("SDAdmin") || isUserContainsRole("ServiceRequestConfig");
	}

	/**
	 * Whether lists of requests count their rows (UI ShowListViewCount; on where not set).
	 */
	public boolean getShowCountConfigForListView() throws Exception
	{
		String value = getGlobalConfigParamValue("UI", "ShowListViewCount");
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * The column of the placeholder (PlaceHolders: NAME, DISPLAY_NAME), or null for an unknown
	 * one.
	 */
	public String getPlaceHolderName(Long placeHolderId, String column) throws Exception
	{
		DataObject placeHolder = ResourcesUtil.getInstance().get("PlaceHolders", new Criteria(Column.getColumn("PlaceHolders", "PLACEHOLDERID"), placeHolderId, QueryConstants.EQUAL));
		return placeHolder.isEmpty() ? null : (String) placeHolder.getFirstValue("PlaceHolders", column);
	}

	/**
	 * The id of the OLA status of that name (OLAStatusDefinition.STATUS_NAME).
	 */
	public Long getOLAStatusId(String statusName) throws Exception
	{
		DataObject status = ResourcesUtil.getInstance().get("OLAStatusDefinition", new Criteria(Column.getColumn("OLAStatusDefinition", "STATUS_NAME"), statusName, QueryConstants.EQUAL));
		return status.isEmpty() ? null : (Long) status.getFirstRow("OLAStatusDefinition").getPKValues().get(0);
	}

	private static Long serverStartTime = null;

	/**
	 * Kept at start, for the pages that show since when the server runs.
	 */
	public void setServerStartTime(Long startTime)
	{
		serverStartTime = startTime;
	}

	/**
	 * Whether the database belongs to this build: its build number (GlobalConfig System
	 * BuildNumber) is the build's. A database that has none is given the build's number.
	 */
	public boolean isLatestBuild() throws Exception
	{
		String build = SDDataManager.getInstance().getBuildNumber();
		String stored = getGlobalConfigParamValue("System", "BuildNumber");
		if (stored == null)
		{
			addOrUpdateGlobalConfig("System", "BuildNumber", build);
			return true;
		}
		return stored.equals(build);
	}

	/**
	 * Counts of the logged-in technician's items for the summary, as the home page's summary
	 * (SDAjaxServlet) gives them: with viewRequests, the pending, due today and overdue requests
	 * of the user's views; with viewChanges, the changes the user approved and has yet to approve;
	 * with viewProblems, the user's pending problems and the unassigned ones.
	 */
	public JSONObject getMySummaryDetails() throws Exception
	{
		Long userId = getUserId();
		JSONObject summary = new JSONObject();
		boolean viewRequests = isUserContainsRole("ViewRequests");
		summary.put("viewRequests", viewRequests);
		if (viewRequests)
		{
			summary.put("reqOverdueCnt", WorkOrderUtil.getInstance().getCountForView("Overdue_User", userId));
			summary.put("reqDueTodayCnt", WorkOrderUtil.getInstance().getCountForView("Due_Today_User", userId));
			summary.put("pendingReqCnt", WorkOrderUtil.getInstance().getCountForView("All_Pending_User", userId));
		}
		AccessTheChange changes = AccessTheChange.getInstance();
		boolean viewChanges = isModuleEnabled("ChangeModule") && changes.isCommonOperationsAllowed();
		summary.put("viewChanges", viewChanges);
		if (viewChanges)
		{
			summary.put("approvedChangesCnt", ((CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(changes.getApprovedUnApprovedCntSQL(userId, "MY_APPROVED"))).getTotalRecordsCount());
			summary.put("unapprovedChangesCnt", ((CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(changes.getApprovedUnApprovedCntSQL(userId, "MY_UNAPPROVED"))).getTotalRecordsCount());
		}
		boolean viewProblems = isModuleEnabled("ProblemModule") && isUserContainsRole("ViewProblems");
		summary.put("viewProblems", viewProblems);
		if (viewProblems)
		{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("Problem"));
			sq.addSelectColumn(Column.getColumn("Problem", "*"));
			Criteria pending = new Criteria(Column.getColumn("Problem", "STATUSID"), HdSelectQueryUtil.getStatusByType("pending").keySet().toArray(), QueryConstants.IN);
			sq.setCriteria(new Criteria(Column.getColumn("Problem", "OWNERID"), userId, QueryConstants.EQUAL).and(pending));
			summary.put("pendingProblemsCnt", ((CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sq)).getTotalRecordsCount());
			Criteria unassigned = new Criteria(Column.getColumn("Problem", "OWNERID"), null, QueryConstants.EQUAL);
			if (!isUserContainsRole("SDAdmin") && isUserContainsRole("ViewAssociatedSiteData"))
			{
				unassigned = unassigned.and(new Criteria(Column.getColumn("Problem", "SITEID"), getUserSiteMappingCache(userId).toArray(), QueryConstants.IN));
			}
			sq.setCriteria(unassigned);
			summary.put("unassignedProblemsCnt", ((CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sq)).getTotalRecordsCount());
		}
		return summary;
	}

	/* ================= the user's login ================= */

	/**
	 * Signs the technician's credential in for this thread (an API key's technician, a mobile
	 * app's).
	 */
	public void loadTechCredentials(Long userId, String loginName) throws Exception
	{
		getSDAuthorizationUtil().loadUserCredential(loginName, getDomainNameForUserId(userId));
	}

	/**
	 * Signs the session's user in for this thread again (after the credential was dropped); false
	 * when the session has no user.
	 */
	public boolean reloadCredentials(HttpServletRequest request) throws Exception
	{
		Long userId = getLoggedInUserID(request);
		if (userId == null || userId.longValue() == -1L)
		{
			return false;
		}
		String loginName = getLoginNameFor(userId);
		if (loginName == null)
		{
			return false;
		}
		loadTechCredentials(userId, loginName);
		return AuthUtil.getUserCredential() != null;
	}

	/**
	 * The ids of the inactive sessions, to be dropped.
	 */
	public List getAllInactiveSessionIDs() throws Exception
	{
		return MDHUsers.getInstance().getAllInactiveSessionIDs();
	}

	public void removeSession(String sessionId) throws Exception
	{
		MDHUsers.getInstance().removeSession(sessionId);
	}

	/* ================= inline images, user queries, list views ================= */

	/**
	 * Copies the images uploaded into a description (those its links name) to the record's
	 * folder (inlineimages/mod/id[/subModule]) and points the description's links there.
	 */
	public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realPath, boolean deleteTempFile) throws Exception
	{
		return com.calvodex.servicedesk.common.util.CommonUtil.getInstance().updateImageURLInData(data, id == null ? null : id.toString(), mod, subModule == null ? "" : subModule);
	}

	/**
	 * The same, for the user's upload (the images named lie in the folders the links name).
	 */
	public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realPath, boolean deleteTempFile, Long userId) throws Exception
	{
		return updateImageURLInData(data, id, images, mod, subModule, realPath, deleteTempFile);
	}

	public String updateImageURLInData(String data, Object id, String[] images, String mod, String subModule, String realPath) throws Exception
	{
		return updateImageURLInData(data, id, images, mod, subModule, realPath, true);
	}

	/**
	 * The users as the user searches and lists see them: AaaUser with SDUser, department and
	 * mail address. userType 1 keeps technicians, 2 requesters, 0 both; status 0 keeps the
	 * active ones; site and department narrow them; withLoginOnly keeps those with a login;
	 * excludedIds (a collection of user ids) are left out; searchTerm is matched with the name
	 * and, as searchOptions ask, with the mail address ("email"), the employee id ("employee_id")
	 * and the login name ("login_name"); distinct asks for each user once.
	 */
	public SelectQuery getUsersQuery(String searchTerm, int userType, int status, Long siteId, Long deptId, boolean withLoginOnly, Object excludedIds, List<String> searchOptions, boolean distinct) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
		sq.addSelectColumn(Column.getColumn("SDUser", "*"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "*"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		Criteria criteria = status == 0 ? new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL) : new Criteria(Column.getColumn("SDUser", "STATUS"), null, QueryConstants.NOT_EQUAL);
		if (userType == 1 || userType == 2)
		{
			SelectQuery techs = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
			techs.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID"));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new com.adventnet.ds.query.DerivedColumn("TECHNICIANID", techs), userType == 1 ? QueryConstants.IN : QueryConstants.NOT_IN));
		}
		if (siteId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		if (deptId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, QueryConstants.EQUAL));
		}
		if (withLoginOnly)
		{
			SelectQuery logins = new SelectQueryImpl(Table.getTable("AaaLogin"));
			logins.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new com.adventnet.ds.query.DerivedColumn("USER_ID", logins), QueryConstants.IN));
		}
		if (excludedIds instanceof java.util.Collection && !((java.util.Collection) excludedIds).isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), ((java.util.Collection) excludedIds).toArray(), QueryConstants.NOT_IN));
		}
		if (searchTerm != null && !searchTerm.trim().isEmpty())
		{
			String pattern = "*" + searchTerm.trim() + "*";
			Criteria search = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), pattern, QueryConstants.LIKE, false);
			if (searchOptions != null && searchOptions.contains("email"))
			{
				search = search.or(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), pattern, QueryConstants.LIKE, false));
			}
			if (searchOptions != null && searchOptions.contains("employee_id"))
			{
				search = search.or(new Criteria(Column.getColumn("SDUser", "EMPLOYEEID"), pattern, QueryConstants.LIKE, false));
			}
			if (searchOptions != null && searchOptions.contains("login_name"))
			{
				SelectQuery logins = new SelectQueryImpl(Table.getTable("AaaLogin"));
				logins.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
				logins.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), pattern, QueryConstants.LIKE, false));
				search = search.or(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new com.adventnet.ds.query.DerivedColumn("USER_ID", logins), QueryConstants.IN));
			}
			criteria = criteria.and(search);
		}
		sq.setCriteria(criteria);
		sq.setDistinct(distinct);
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return sq;
	}

	/**
	 * The query that user groups filter with their criteria: the users with their SDUser,
	 * department, site and mail address.
	 */
	public SelectQuery getUserGroupsFilterQuery() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return sq;
	}

	/**
	 * The ids (ViewConfiguration.VIEWNAME_NO) of the view and of the users' personalized copies
	 * of it (named viewName_...).
	 */
	public static ArrayList<Long> getAllViewConfigurationIdsIncludingPersonalized(String viewName) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName, QueryConstants.EQUAL);
		criteria = criteria.or(new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewName + "_*", QueryConstants.LIKE));
		DataObject views = ResourcesUtil.getInstance().get("ViewConfiguration", criteria);
		ArrayList<Long> ids = new ArrayList<Long>();
		Iterator rows = views.getRows("ViewConfiguration");
		while (rows.hasNext())
		{
			ids.add((Long) ((Row) rows.next()).get("VIEWNAME_NO"));
		}
		return ids;
	}

	/**
	 * Fills the lists with the view's shown and hidden columns, {alias, title} each, in their
	 * order (the view's column set, ACColumnConfiguration).
	 */
	public void setColumnsListForView(String viewName, Long accountId, ArrayList showList, ArrayList hideList, HttpServletRequest request) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ACColumnConfiguration"));
		sq.addJoin(new Join("ACColumnConfiguration", "ACColumnConfigurationList", new String[]{"CONFIGNAME"}, new String[]{"NAME_NO"}, Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ACColumnConfiguration", "*"));
		sq.addSelectColumn(Column.getColumn("ACColumnConfigurationList", "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ACColumnConfigurationList", "NAME"), viewName, QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn(Column.getColumn("ACColumnConfiguration", "COLUMNINDEX"), true));
		DataObject columns = ResourcesUtil.getInstance().get(sq);
		SDResourceBundle bundle = new SDResourceBundle(request);
		Iterator rows = columns.getRows("ACColumnConfiguration");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			String[] column = {(String) row.get("COLUMNALIAS"), bundle.getString((String) row.get("DISPLAYNAME"))};
			(Boolean.FALSE.equals(row.get("VISIBLE")) ? hideList : showList).add(column);
		}
	}

	/* ================= the reports integration's tables ================= */

	private static HashMap entityList = null;

	/**
	 * The module of the reports integration that the table's data belongs to (Request,
	 * Problem, Change, Project, WorkLog), or null when the integration does not hold that module.
	 */
	public String getZRModuleName(String tableName)
	{
		if (tableName == null)
		{
			return null;
		}
		if (tableName.startsWith("WorkOrder") || tableName.startsWith("ServiceReq_") || tableName.startsWith("ServiceCatalog_Fields"))
		{
			return getIntegratedModule("Request");
		}
		for (String module : new String[]{"Problem", "Change", "Project", "WorkLog"})
		{
			if (tableName.startsWith(module))
			{
				return getIntegratedModule(module);
			}
		}
		return null;
	}

	/** The module when the reports integration holds it (its DONotificationModule rows), else null. */
	private String getIntegratedModule(String module)
	{
		try
		{
			return com.calvodex.zrmeinteg.modeler.DataModeler.getIntegModules().containsKey(module) ? module : null;
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Unable to read the reports integration's modules", e);
			return null;
		}
	}

	/**
	 * The tables of additional fields, each with the table and column that hold its choices for
	 * multiple-choice fields: table name to {table_name, column_name}.
	 */
	public HashMap loadUDFDynamicTableList() throws Exception
	{
		HashMap tables = new HashMap();
		Iterator rows = getUDFDO(null).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			String tableName = getTableNameInLoadUDFDynamicModulesList((String) ((Row) rows.next()).get("TABLENAME"));
			if (!tables.containsKey(tableName))
			{
				HashMap entity = new HashMap();
				entity.put("table_name", "UDF_PickListValues");
				entity.put("column_name", "VALUE");
				tables.put(tableName, entity);
			}
		}
		return tables;
	}

	/**
	 * The name under which the table's fields stand in that list: the services' own tables
	 * (ServiceReq_n) stand as ServiceCatalog_Fields.
	 */
	public String getTableNameInLoadUDFDynamicModulesList(String tableName)
	{
		return tableName != null && tableName.startsWith("ServiceReq_") ? "ServiceCatalog_Fields" : tableName;
	}

	/**
	 * The entities a field can refer to: name to {table_name, column_name}.
	 */
	public synchronized HashMap loadEntityList()
	{
		if (entityList == null)
		{
			entityList = new HashMap();
			addEntity("user", "AaaUser", "FIRST_NAME");
			addEntity("technician", "AaaUser", "FIRST_NAME");
			addEntity("department", "DepartmentDefinition", "DEPTNAME");
			addEntity("site", "SDOrganization", "ORG_ID");
			addEntity("site-sd", "SDOrganization", "NAME");
		}
		return entityList;
	}

	private void addEntity(String entityName, String tableName, String columnName)
	{
		HashMap entity = new HashMap();
		entity.put("table_name", tableName);
		entity.put("column_name", columnName);
		entityList.put(entityName, entity);
	}

	public synchronized void addEntityDetail(String entityName, String columnName, String tableName)
	{
		loadEntityList();
		addEntity(entityName, tableName, columnName);
	}

	public synchronized void removeEntityDetail(String entityName)
	{
		loadEntityList().remove(entityName);
	}
}
