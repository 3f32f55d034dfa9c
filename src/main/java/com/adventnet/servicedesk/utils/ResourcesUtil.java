package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.workengine.WorkEngine;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

/**
 * The resources every part of the product reaches through one handle: the persistence beans and
 * the transaction manager, the scheduler, the user's locale, time zone and date format, and the
 * product's resource bundle.
 *
 * The bundle is lib/resources/ApplicationResources[_language[_COUNTRY]].properties under the server
 * home; a portal's own translations stand in ApplicationResources_language_COUNTRY_common[_portal]
 * (I18NUtil writes them) and come before the language's file, which comes before the English base
 * file. Bundles are cached by ResourceBundle, so I18NUtil's ResourceBundle.clearCache() shows
 * changed translations.
 */
public class ResourcesUtil
{
	private static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());
	private static ResourcesUtil instance = null;
	public static final String BUNDLE_NAME = "ApplicationResources";
	private static final ResourceBundle.Control BUNDLE_CONTROL = new FileBundleControl();
	private Properties taskTemplates = null;
	private ArrayList escapeColumns = null;

	public static synchronized ResourcesUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ResourcesUtil();
		}
		return instance;
	}

	/**
	 * Reads the bundle files from lib/resources under the server home, and falls back from the
	 * asked locale to its language and then to the base (English) file, never to the JVM's
	 * default locale.
	 */
	private static class FileBundleControl extends ResourceBundle.Control
	{
		@Override
		public List<String> getFormats(String baseName)
		{
			return ResourceBundle.Control.FORMAT_PROPERTIES;
		}

		@Override
		public Locale getFallbackLocale(String baseName, Locale locale)
		{
			return null;
		}

		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException
		{
			File file = new File(getResourcesDir(), toBundleName(baseName, locale) + ".properties");
			if (!file.isFile())
			{
				return null;
			}
			try (InputStream in = new FileInputStream(file))
			{
				return new PropertyResourceBundle(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
			}
		}
	}

	static File getResourcesDir()
	{
		return new File(ServiceDeskUtil.getServerHome(), "lib" + File.separator + "resources");
	}

	/* ---------------- resource bundle ---------------- */

	/**
	 * The bundle of the locale, with the current portal's own translations first.
	 */
	public ResourceBundle getResourceBundle(Locale locale)
	{
		if (locale == null)
		{
			locale = getDefaultLocale();
		}
		Long portalId = MDHThreadLocal.getHelpdesk();
		String variant = "common" + (portalId != null && portalId > 0 ? "_" + portalId : "");
		Locale customLocale = new Locale(locale.getLanguage(), locale.getCountry(), variant);
		return ResourceBundle.getBundle(BUNDLE_NAME, customLocale, ResourcesUtil.class.getClassLoader(), BUNDLE_CONTROL);
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		return getResourceBundle(getLocale(request));
	}

	/**
	 * The bundle of the logged-in user's locale.
	 */
	public ResourceBundle getResourceBundle() throws Exception
	{
		return getResourceBundle(getLocale(ServiceDeskUtil.getInstance().getUserId()));
	}

	/**
	 * The server's locale, used where no user is known.
	 */
	public Locale getDefaultLocale()
	{
		return Locale.getDefault();
	}

	/**
	 * The user's locale as the login gave it in the user's credential; for another user, or
	 * without one, the server's locale.
	 */
	public Locale getLocale(Long userId)
	{
		Credential credential = AuthUtil.getUserCredential();
		if (userId != null && credential != null && userId.longValue() == credential.getUserId() && credential.getUserLocale() != null)
		{
			return credential.getUserLocale();
		}
		return getDefaultLocale();
	}

	/**
	 * The logged-in user's locale; before login, the browser's.
	 */
	public Locale getLocale(HttpServletRequest request)
	{
		Credential credential = AuthUtil.getUserCredential();
		if (credential != null && credential.getUserLocale() != null)
		{
			return credential.getUserLocale();
		}
		return request != null && request.getLocale() != null ? request.getLocale() : getDefaultLocale();
	}

	/**
	 * The user's locale as "language_COUNTRY" (en_US).
	 */
	public String getUserLocale(Long userId)
	{
		Locale locale = getLocale(userId);
		return locale.getLanguage() + "_" + (locale.getCountry().isEmpty() ? "US" : locale.getCountry());
	}

	/**
	 * The text of the key in the user's language; the key itself when the bundle has none.
	 */
	public String getLocalisedValue(Long userId, String key)
	{
		return new SDResourceBundle(getLocale(userId)).getString(key);
	}

	public String getString(ResourceBundle bundle, String key, Object[] params)
	{
		return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(params);
	}

	/**
	 * A log line with {0}-style parameters filled in.
	 */
	public static String formatLogMsg(String message, Object[] params)
	{
		return params == null ? message : MessageFormat.format(message, params);
	}

	/**
	 * Other languages than English are a licensed feature: true only when the installed licence
	 * holds the multi-language module.
	 */
	public boolean isLocalizationSupported()
	{
		try
		{
			return com.adventnet.tools.prevalent.Wield.getInstance().isModulePresent("MultiLanguage");
		}
		catch (Exception e)
		{
			logger.log(Level.FINE, "Licence not read", e);
			return false;
		}
	}

	public SelectQuery getLanguageDetailsQuery()
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LanguageDetails"));
		sq.addSelectColumn(Column.getColumn("LanguageDetails", "*"));
		return sq;
	}

	/**
	 * The languages a user can pick (LanguageDetails, by name): locale as id, name as shown.
	 */
	public ArrayList setLanguages(HttpServletRequest request) throws Exception
	{
		SelectQuery sq = getLanguageDetailsQuery();
		sq.addSortColumn(new com.adventnet.ds.query.SortColumn("LanguageDetails", "LANGUAGE", true));
		DataObject languages = get(sq);
		ArrayList list = new ArrayList();
		Iterator rows = languages.getRows("LanguageDetails");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			CommonListForm form = new CommonListForm();
			form.setId((String) row.get("LOCALE"));
			form.setName((String) row.get("LANGUAGE"));
			list.add(form);
		}
		request.setAttribute("languages", list);
		return list;
	}

	/* ---------------- the user's profile ---------------- */

	/**
	 * The user's SDUserProfile row (time zone, date and time formats, signature, picture), or
	 * null when the user has none.
	 */
	public Row getSDUserProfileRow(Long userId) throws Exception
	{
		if (userId == null)
		{
			return null;
		}
		DataObject profile = get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, QueryConstants.EQUAL));
		return profile.isEmpty() ? null : profile.getFirstRow("SDUserProfile");
	}

	/**
	 * The id of the user's time zone (Asia/Kolkata); the server's when the user has chosen none.
	 */
	public String getUserTimeZone(Long userId) throws Exception
	{
		Row profile = getSDUserProfileRow(userId);
		Object timeZoneId = profile == null ? null : profile.get("TIMEZONEID");
		if (timeZoneId != null)
		{
			DataObject zone = get("TimeZoneDefinition", new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), timeZoneId, QueryConstants.EQUAL));
			if (!zone.isEmpty())
			{
				return (String) zone.getFirstValue("TimeZoneDefinition", "TIMEZONECODE");
			}
		}
		return TimeZone.getDefault().getID();
	}

	/**
	 * The user's date-and-time pattern, the product's when the user has chosen none (the callers make their
	 * formats of it).
	 */
	public String getUserDateFormat(Long userId) throws Exception
	{
		Row profile = getSDUserProfileRow(userId);
		String format = profile == null ? null : (String) profile.get("DATE_FORMAT");
		return format == null ? ServiceDeskUtil.getDefaultTimeFormat() : format;
	}

	/**
	 * "TimeZone" gives the user's time zone id, "TimeFormat" the user's time pattern, any other
	 * the user's date pattern; each with the product's default where the user has none.
	 */
	public String getUserTimeZoneOrDateFormat(Long userId, String type) throws Exception
	{
		if ("TimeZone".equalsIgnoreCase(type))
		{
			return getUserTimeZone(userId);
		}
		Row profile = getSDUserProfileRow(userId);
		if ("TimeFormat".equalsIgnoreCase(type))
		{
			String format = profile == null ? null : (String) profile.get("TIME_FORMAT");
			return format == null ? ServiceDeskUtil.getDefaultTimeFormat() : format;
		}
		return ServiceDeskUtil.getDateFormatForUser(userId);
	}

	/* ---------------- persistence ---------------- */

	public Persistence getPersistenceRemote()
	{
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION;
	}

	public Persistence getPersistenceLite()
	{
		return SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION;
	}

	/**
	 * Writes that skip the portal's row filters and the listeners.
	 */
	public Persistence getPurePersistenceRemote() throws Exception
	{
		return (Persistence) BeanUtil.lookup("PurePersistenceLite");
	}

	public TransactionManager getUserTransaction() throws Exception
	{
		return DataAccess.getTransactionManager();
	}

	public CustomViewManager getCustomViewManager() throws Exception
	{
		return (CustomViewManager) BeanUtil.lookup("TableViewManager");
	}

	public DataObject constructDataObject() throws Exception
	{
		return getPersistenceRemote().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception
	{
		return getPersistenceRemote().get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		return getPersistenceRemote().get(tableName, criteria);
	}

	/**
	 * The rows of the tables (joined as their keys join them) that meet the criteria.
	 */
	public DataObject get(List tableNames, Criteria criteria) throws Exception
	{
		return getPersistenceRemote().get(tableNames, criteria);
	}

	/**
	 * The rows of the personality (a table with the tables that hang on it) that meet the criteria.
	 */
	public DataObject getForPersonality(String personalityName, Criteria criteria) throws Exception
	{
		return get(QueryConstructor.getForPersonality(personalityName, criteria));
	}

	/**
	 * The personality of the row's record, found by the row's primary key.
	 */
	public DataObject getForPersonality(String personalityName, Row row) throws Exception
	{
		Criteria criteria = null;
		List pkColumns = row.getPKColumns();
		for (int i = 0; i < pkColumns.size(); i++)
		{
			String column = (String) pkColumns.get(i);
			Criteria pk = new Criteria(Column.getColumn(row.getTableName(), column), row.get(column), QueryConstants.EQUAL);
			criteria = criteria == null ? pk : criteria.and(pk);
		}
		return getForPersonality(personalityName, criteria);
	}

	/**
	 * Script is removed from the rich-text columns before the rows are written; use the returned
	 * object, which holds the generated ids.
	 */
	public DataObject add(DataObject dataObject) throws Exception
	{
		dataObject = removeCrossSiteScripting(dataObject);
		handleBackSlashInAdditionalFields(dataObject);
		return getPersistenceRemote().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws Exception
	{
		dataObject = removeCrossSiteScripting(dataObject);
		handleBackSlashInAdditionalFields(dataObject);
		return getPersistenceRemote().update(dataObject);
	}

	/**
	 * The same, leaving as given the rich-text columns listed ("Table.COLUMN": a template's own
	 * HTML).
	 */
	public DataObject add(DataObject dataObject, List keptColumns) throws Exception
	{
		dataObject = removeCrossSiteScripting(dataObject, keptColumns);
		handleBackSlashInAdditionalFields(dataObject);
		return getPersistenceRemote().add(dataObject);
	}

	public DataObject update(DataObject dataObject, List keptColumns) throws Exception
	{
		dataObject = removeCrossSiteScripting(dataObject, keptColumns);
		handleBackSlashInAdditionalFields(dataObject);
		return getPersistenceRemote().update(dataObject);
	}

	public int update(UpdateQuery updateQuery) throws Exception
	{
		return getPersistenceRemote().update(updateQuery);
	}

	public int delete(Criteria criteria) throws Exception
	{
		return getPersistenceRemote().delete(criteria);
	}

	public void delete(Row row) throws Exception
	{
		getPersistenceRemote().delete(row);
	}

	/**
	 * The rich-text columns ("Table.COLUMN") whose values are HTML, listed in
	 * conf/escape-columns.properties under the server home.
	 */
	public synchronized ArrayList getEscapeColumns()
	{
		if (escapeColumns == null)
		{
			escapeColumns = new ArrayList();
			Properties props = readConf("escape-columns.properties");
			for (String column : props.getProperty("columns", "").split(","))
			{
				if (!column.trim().isEmpty())
				{
					escapeColumns.add(column.trim());
				}
			}
		}
		return escapeColumns;
	}

	/**
	 * Cleans the HTML of the rich-text columns of every row about to be written (script,
	 * event handlers), so that no stored text runs when shown.
	 */
	public DataObject removeCrossSiteScripting(DataObject dataObject) throws Exception
	{
		return removeCrossSiteScripting(dataObject, null);
	}

	private DataObject removeCrossSiteScripting(DataObject dataObject, List keptColumns) throws Exception
	{
		if (dataObject == null)
		{
			return null;
		}
		List columns = new ArrayList(getEscapeColumns());
		if (keptColumns != null)
		{
			columns.removeAll(keptColumns);
		}
		List tables = dataObject.getTableNames();
		for (int i = 0; tables != null && i < tables.size(); i++)
		{
			String tableName = (String) tables.get(i);
			Iterator rows = dataObject.getRows(tableName);
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				for (Object columnObj : row.getColumns())
				{
					String column = (String) columnObj;
					Object value = row.get(column);
					if (value instanceof String && columns.contains(tableName + "." + column))
					{
						row.set(column, StringUtil.getInstance().getCleanHTML((String) value));
					}
				}
			}
		}
		return dataObject;
	}

	/**
	 * Additional fields (UDF_ columns) are matched with LIKE criteria. On MySQL a backslash in a
	 * LIKE pattern escapes, so the values are stored with it doubled; on other databases they are
	 * stored as given.
	 */
	public void handleBackSlashInAdditionalFields(DataObject dataObject) throws Exception
	{
		if (dataObject == null || !isMySQL())
		{
			return;
		}
		List tables = dataObject.getTableNames();
		for (int i = 0; tables != null && i < tables.size(); i++)
		{
			Iterator rows = dataObject.getRows((String) tables.get(i));
			while (rows.hasNext())
			{
				Row row = (Row) rows.next();
				for (Object columnObj : row.getColumns())
				{
					String column = (String) columnObj;
					Object value = row.get(column);
					if (column.startsWith("UDF_") && value instanceof String && ((String) value).contains("\\") && !isStoredValue(row, column, value))
					{
						row.set(column, ((String) value).replace("\\", "\\\\"));
					}
				}
			}
		}
	}

	/**
	 * True when the row's record is already in the database with this value in the column, that
	 * is, the value was read back as stored.
	 */
	private boolean isStoredValue(Row row, String column, Object value) throws Exception
	{
		Criteria criteria = null;
		List pkColumns = row.getPKColumns();
		for (int i = 0; pkColumns != null && i < pkColumns.size(); i++)
		{
			String pkColumn = (String) pkColumns.get(i);
			Object pkValue = row.get(pkColumn);
			if (!(pkValue instanceof Number || pkValue instanceof String))
			{
				return false;
			}
			Criteria pk = new Criteria(Column.getColumn(row.getTableName(), pkColumn), pkValue, QueryConstants.EQUAL);
			criteria = criteria == null ? pk : criteria.and(pk);
		}
		if (criteria == null)
		{
			return false;
		}
		DataObject stored = get(row.getTableName(), criteria);
		return !stored.isEmpty() && value.equals(stored.getFirstValue(row.getTableName(), column));
	}

	private static Boolean mySQL = null;

	private static synchronized boolean isMySQL() throws Exception
	{
		if (mySQL == null)
		{
			try (java.sql.Connection connection = RelationalAPI.getInstance().getConnection())
			{
				mySQL = connection.getMetaData().getDatabaseProductName().toLowerCase().contains("mysql");
			}
		}
		return mySQL;
	}

	/* ---------------- scheduler ---------------- */

	public Scheduler getTaskEngine() throws Exception
	{
		return (Scheduler) BeanUtil.lookup("Scheduler");
	}

	/**
	 * The scheduler of a thread pool: every pool is served by the one scheduler, which is handed the
	 * pool's name with each task.
	 */
	public Scheduler getTaskEngine(String poolName) throws Exception
	{
		return getTaskEngine();
	}

	public WorkEngine getWorkEngine(String poolName) throws Exception
	{
		return (WorkEngine) BeanUtil.lookup("WorkEngine");
	}

	/**
	 * The Task class that a task template runs, from conf/task-templates.properties under the
	 * server home; null for a template that is not listed there.
	 */
	public synchronized String getTaskClassName(String templateName)
	{
		if (taskTemplates == null)
		{
			taskTemplates = readConf("task-templates.properties");
		}
		return taskTemplates.getProperty(templateName);
	}

	/* ---------------- the server ---------------- */

	/**
	 * The folder the server runs from: the bin folder of the server home (where the stored
	 * relative paths "../fileAttachments/…" start), else the working folder.
	 */
	public static String getUserDir()
	{
		String home = System.getProperty("server.home");
		return home != null ? new java.io.File(home, "bin").getAbsolutePath() : System.getProperty("user.dir");
	}

	/**
	 * The port of the first connector of conf/server.xml.
	 */
	public static String getWebServerPort() throws Exception
	{
		return getServerConnector().getAttribute("port");
	}

	/**
	 * The first connector of conf/server.xml under the server home.
	 */
	static org.w3c.dom.Element getServerConnector() throws Exception
	{
		File serverXml = new File(ServiceDeskUtil.getServerHome(), "conf" + File.separator + "server.xml");
		org.w3c.dom.NodeList connectors = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml).getElementsByTagName("Connector");
		return (org.w3c.dom.Element) connectors.item(0);
	}

	/**
	 * Sets "<app>LoginUrl" (opmLoginUrl, admLoginUrl, dcLoginUrl, adsspLoginUrl) to the page to open
	 * for another of the maker's applications: its login page when the application is associated
	 * (Associated_Applications has its server), else its marketing page.
	 */
	public void setMarketingPage(String productName, HttpServletRequest request) throws Exception
	{
		String[][] prefixes = {{"OpManager", "opm"}, {"ADManager", "adm"}, {"DesktopCentral", "dc"}, {"ADSelfService", "adssp"}};
		String prefix = productName;
		for (String[] entry : prefixes)
		{
			if (entry[0].equals(productName))
			{
				prefix = entry[1];
			}
		}
		DataObject apps = get("Associated_Applications", new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), "*" + productName + "*", com.adventnet.ds.query.QueryConstants.LIKE));
		String url = null;
		if (!apps.isEmpty())
		{
			Row app = apps.getFirstRow("Associated_Applications");
			if (app.get("SERVER") != null)
			{
				String page = app.get("DEFAULTPAGE") == null ? "" : (String) app.get("DEFAULTPAGE");
				url = (app.get("PROTOCOL") == null ? "http" : app.get("PROTOCOL")) + "://" + app.get("SERVER") + (app.get("PORT") == null ? "" : ":" + app.get("PORT")) + (page.startsWith("/") ? page : "/" + page);
			}
			else
			{
				url = (String) app.get("MARKETINGPAGE");
			}
		}
		request.setAttribute(prefix + "LoginUrl", url);
	}

	private Properties readConf(String fileName)
	{
		Properties props = new Properties();
		File file = new File(ServiceDeskUtil.getServerHome(), "conf" + File.separator + fileName);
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
}
