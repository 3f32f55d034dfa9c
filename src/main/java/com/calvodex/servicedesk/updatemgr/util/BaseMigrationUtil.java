/*
 * Runs the checks and bookkeeping for a patch upgrade before, during and after installation: build
 * numbers, license state, server status, foreign-key consistency, table views, HA mode and locked
 * files. A check that refuses returns false and reports why, either through a static error message
 * or through a prompt to the user. The constructor must run first, because it loads the installed
 * build into the static buildNumberStr that the build checks compare against. Those checks publish
 * the previous build in the sdp.prevBuildNo system property, which the failure-report methods read
 * later. Installation progress goes both to an append-only JSON status file under logs and to the
 * UpgradeHistory and PatchInstallationStatusHistory tables, with start and end times kept in
 * StateKeeper between calls.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.nms.util.XMLNode;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.servicedesk.server.utils.CommonUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.tools.prevalent.Wield;
import com.adventnet.tools.update.DeletedFilesGroup;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.BrowserControl;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.sun.jna.platform.win32.Kernel32;
import com.zoho.framework.utils.FileNameFilter;
import com.zoho.mickey.ha.DBUtil;
import com.zoho.mickey.utils.NativeFileManager;
import com.zoho.servicedesk.util.SDPHAUtil;
import com.zoho.tools.util.OSCheckUtil;
import com.zoho.update.state.StateKeeper;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class BaseMigrationUtil {

	private static Logger logger = Logger.getLogger(BaseMigrationUtil.class.getName());

	/**
	 * Holds the text of the latest refusal; checks that fail overwrite it, so it describes only
	 * the last failing check. Several checks write CommonMigrationUtil.errorMsg instead of this
	 * field.
	 */
	public static String errorMsg = "Exception occurs while validating service pack";

	/**
	 * Installed build number as text, filled by the constructor. Until an instance exists it is
	 * null, and checks that parse it then fall into their error branches.
	 */
	public static String buildNumberStr = null;

	/**
	 * Sets server.dir to the working directory and puts the data manager into stand-alone mode
	 * before asking it for the build number; setOldBuildNumberInStateKeeper repeats the same three
	 * steps.
	 */
	public BaseMigrationUtil() {
		System.setProperty("server.dir","." + File.separator);
		SDDataManager.setStandAlone(true);
		buildNumberStr = SDDataManager.getInstance().getBuildNumber();
	}

	/**
	 * Static initializers run in source order, so this field is filled before the static block
	 * below switches on it. getProductName sees a null productName here and resolves it, first
	 * from the update manager's XmlData and then from the conf directory.
	 */
	private static String productName = getProductName();
	public static boolean isSDP;
	public static boolean isMSP;
	public static boolean isSCP;
	public static boolean isMSPOrSCP;
	/**
	 * Maps a build number of one product line to the matching build of another; a number with no
	 * entry is returned unchanged by the lookups below.
	 */
	private static HashMap<Integer, Integer> mspVsSDPversionMap;
	private static HashMap<Integer, Integer> scpvsMSPversionMap;
	/**
	 * Display name and help links, chosen once in the static block by product flavour;
	 * checkBackupPassword and customizeAntiVirusWarning put these links in place of the caller's
	 * url for MSP and SCP.
	 */
	public static String productNameStr;
	public static String backupPasswordResetHelpDocLink;
	public static String systemRequirementsAVHelpDocLink;
	public static String upgradeFailureHelpdocLink;

	static {
		// A recognised name sets exactly one of isSDP, isMSP and isSCP, and isMSPOrSCP is set
		// together with either of the last two. Any other name leaves every flag false, so the
		// block below then takes the default display name and links.
		switch(productName) {
			case "AdventNet CalvoDex ServiceDesk Plus":
				isSDP = true;
				break;
			case "AdventNet CalvoDex ServiceDesk Plus - MSP":
				isMSPOrSCP = true;
				isMSP = true;
				break;
			case "AdventNet CalvoDex SupportCenter Plus":
				isMSPOrSCP = true;
				isSCP = true;
				break;
		}
		// Each pair maps the left build to the build that getRespectiveSDPVersion returns, so
		// 14620 gives 14630 and 14710 gives 14720.
		mspVsSDPversionMap = new HashMap<>();
		scpvsMSPversionMap = new HashMap<>();
		mspVsSDPversionMap.put(14610,14600);
		mspVsSDPversionMap.put(14620,14630);
		mspVsSDPversionMap.put(14710,14720);
		mspVsSDPversionMap.put(14720,14730);
		// The final else covers both the plain flavour and a product name that matched no case
		// above.
		if (isMSP) {
			productNameStr = "ServiceDesk Plus MSP";
			backupPasswordResetHelpDocLink = "https://www.vendor.example/products/msp/help/adminguide/configurations/general/back_up_scheduling.html";
			systemRequirementsAVHelpDocLink = "https://www.vendor.example/products/msp/help/adminguide/introduction/system-requirements.html#antivirus-scan-exemption";
			upgradeFailureHelpdocLink = "https://www.vendor.example/products/msp/upgradefailure.html";
		} else if (isSCP) {
			productNameStr = "SupportCenter Plus";
			backupPasswordResetHelpDocLink = "https://scp-help.example/portal/en/kb/articles/backup-scheduling";
			systemRequirementsAVHelpDocLink = "https://scp-help.example/portal/en/kb/articles/system-requirements#Antivirus_Scan_Exemption";
			upgradeFailureHelpdocLink = "https://scp-help.example/portal/en/kb/articles/rolling-back-a-failed-upgrade";
		} else {
			productNameStr = "ServiceDesk Plus";
			backupPasswordResetHelpDocLink = "https://sdp-help.example/configurations/general/back_up_scheduling.html$reset";
			systemRequirementsAVHelpDocLink = "https://sdp-help.example/introduction/system-requirements.html$anti-virus";
			upgradeFailureHelpdocLink = "http://www.vendor.example/products/sdp/upgradefailure.html";
		}
	}

	/**
	 * For SCP the build first goes through the SCP-to-MSP map and the result then goes through the
	 * MSP-to-SDP map; other flavours use only the second map. Numbers without an entry pass
	 * through, so 14710 becomes 14720 and 14500 stays 14500.
	 */
	public static int getRespectiveSDPVersion(int versionNumber) {
		if(isSCP) {
			versionNumber = getRespectiveMSPVersion(versionNumber);

		}
		Integer relversionNo = mspVsSDPversionMap.get(versionNumber);
		return relversionNo != null ? relversionNo : versionNumber;
	}

	public static int getRespectiveMSPVersion(int versionNumber) {
		Integer relversionNo = scpvsMSPversionMap.get(versionNumber);
		return relversionNo != null ? relversionNo : versionNumber;
	}

	/**
	 * Caches the name in the static field. The first call asks the update manager's XmlData, falls
	 * back to reading the name from the conf directory when that yields nothing, and logs the
	 * result; later calls return the cached value.
	 */
	public static String getProductName() {
		if (productName != null) {
			return productName;
		}
		XmlData xmlData = UpdateManagerUtil.getXmlData();
		if (xmlData != null) {
			productName = xmlData.getProductName();
		}

		if (productName == null) {
			productName = UpdateManager.getProductName("conf");
		}
		logger.log(Level.INFO,"Product name is {0}",new String[] {productName});
		return productName;
	}

	/**
	 * Shows a modal Yes/No warning with the message above a fixed instruction line. The message is
	 * wrapped in html tags, so markup inside it is rendered.
	 */
	public Boolean getConfirmationFor(String message) {
		int value = -1;
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		panel.setBounds(6, 6, 1036, 265);
		JLabel lblNewLabel = new JLabel("<html>"+message+"</html>");
		lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.LINE_START;
		panel.add(lblNewLabel,c);
		JLabel lblNewLabel_3 = new JLabel("<html><br>Click <b>Yes</b> to proceed or <b>No</b> to stop the upgrade.</html>");
		lblNewLabel_3.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel_3.setVerticalAlignment(SwingConstants.BOTTOM);
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = 3;
		c3.anchor = GridBagConstraints.LINE_START;
		c3.insets=new Insets(6, 0, 5, 0);
		panel.add(lblNewLabel_3, c3);
		value = JOptionPane.showConfirmDialog(null, panel, "Alert!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		// showConfirmDialog returns 0 for Yes, so No and closing the window (which returns another
		// value) both count as a refusal.
		if (value != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Works like getConfirmationFor but adds a clickable label between the message and the
	 * instruction; the label shows tag and opens lblNewLabelUrl in the default browser when
	 * clicked. The GridBag rows 1, 2 and 3 fix the vertical order message, link, instruction,
	 * whatever order the components are added in.
	 */
	public Boolean showConfirmationPopUp(String lblNewLabelMsg,String lblNewLabelUrl,String tag) {
		int value = -1;
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		panel.setBounds(6, 6, 1036, 265);
		final JLabel lblNewLabel = new JLabel("<html>"+lblNewLabelMsg+"</html>");
		lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.LINE_START;
		panel.add(lblNewLabel,c);
		final JLabel lblNewLabel_1 = new JLabel("<html><a href='"+lblNewLabelUrl+"'>"+tag+"</a></html>");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel_1.setVerticalAlignment(SwingConstants.BOTTOM);
		// The anonymous listener below can only capture a final local, so the URL is copied into
		// one.
		final String finalLblNewLabelUrl = lblNewLabelUrl;
		lblNewLabel_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e) {
				lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				// A malformed URL or a missing desktop browser only prints a stack trace; the
				// dialog stays open and the user can still answer.
				try	{
					Desktop.getDesktop().browse(new URI(finalLblNewLabelUrl));
				}
				catch (IOException | URISyntaxException ex) {
					ex.printStackTrace();
				}
			}
		});
		JLabel lblNewLabel_3 = new JLabel("<html><br>Click <b>Yes</b> to proceed or <b>No</b> to stop the upgrade.</html>");
		lblNewLabel_3.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel_3.setVerticalAlignment(SwingConstants.BOTTOM);
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridx = 0;
		c3.gridy = 3;
		c3.anchor = GridBagConstraints.LINE_START;
		c3.insets=new Insets(6, 0, 5, 0);
		panel.add(lblNewLabel_3, c3);
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;
		c1.gridy = 2;
		c1.anchor = GridBagConstraints.LINE_START;
		c1.insets=new Insets(6, 0, 5, 0);
		panel.add(lblNewLabel_1, c1);
		value = JOptionPane.showConfirmDialog(null, panel, "Alert!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		if (value != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Logs the database settings, the Postgres version the pending patch will install, the current
	 * and target builds and the OS. Any Exception, including a missing or malformed Patch/inf.xml,
	 * is logged and swallowed, so this logging never aborts the upgrade.
	 */
	public void printRequiredInfo(int curBuildNo) {
		try {
			Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
			String databaseName = PersistenceInitializer.getConfigurationValue("DBName");
			boolean isBundled = false;
			// Only Postgres is asked whether it is the bundled database; any other database is
			// logged as not bundled.
			if ("postgres".equals(databaseName)) {
				DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
				isBundled = dbAdapter.isBundledDB();
			}
			String dbVersion = DBUtilities.getInstance().getDbVersion();

			String serverHome = System.getProperty("server.home");
			File infXMLFile = new File(serverHome + File.separator +"Patch"+ File.separator+"inf.xml");
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded while reading the patch descriptor
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder;
			docBuilder = factory.newDocumentBuilder();
			Document document = docBuilder.parse(infXMLFile);
			Element rootElement = document.getDocumentElement();
			// Walks context, updation and preInstall, taking the first element of each. The
			// pre-install class entries are then searched for a Postgres pre-processor, whose
			// pgsql.patch.version property becomes the reported version; it stays null when
			// absent.
			Element contextElement = (Element) rootElement.getElementsByTagName("context").item(0);
			Element updationElement = (Element) contextElement.getElementsByTagName("updation").item(0);
			Element preInstallElement = (Element) updationElement.getElementsByTagName("preInstall").item(0);
			NodeList nodeList = preInstallElement.getElementsByTagName("className");
			String postgresVersion = null;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Element classElement = (Element) nodeList.item(i);
				String classNameAttribute = classElement.getAttribute("name");
				if (classNameAttribute.contains("AEPostgresPreProcessor.class") || classNameAttribute.contains("SDPostgresPreProcessor.class")) {
					logger.log(Level.INFO,"Postgres patch upgrade will happen in the following PPM");
					NodeList propertyList = classElement.getElementsByTagName("property");
					for (int j = 0; j < propertyList.getLength(); j++) {
						Element propertyElement = (Element) propertyList.item(j);
						String propertyNameAttribute = propertyElement.getAttribute("name");
						if ("pgsql.patch.version".equals(propertyNameAttribute)) {
							postgresVersion = propertyElement.getAttribute("value");
							break;
						}
					}
					// Stops at the first matching pre-processor, even when that one carries no
					// version property.
					break;
				}
			}
			logger.log(Level.INFO, "======================================================================");
			logger.log(Level.INFO, "                D A T A B A S E  I N F O R M A T I O N                ");
			logger.log(Level.INFO, "======================================================================");
			logger.log(Level.INFO, "Database Name :: "+ databaseName);
			logger.log(Level.INFO, "Database Version :: "+ dbVersion);
			logger.log(Level.INFO, "isBundled Database :: "+ isBundled);
			logger.log(Level.INFO, "Driver Name :: "+ dbProps.getProperty("drivername"));
			logger.log(Level.INFO, "Connection URL :: "+ dbProps.getProperty("url"));
			logger.log(Level.INFO, "Username :: "+ dbProps.getProperty("username"));
			logger.log(Level.INFO, "Min Size :: "+ dbProps.getProperty("minsize"));
			logger.log(Level.INFO, "Max Size :: "+ dbProps.getProperty("maxsize"));
			logger.log(Level.INFO, "Transaction Isolation :: "+ dbProps.getProperty("transaction_isolation"));
			logger.log(Level.INFO, "New Postgres database version to be upgraded in this patch :: "+ postgresVersion);
			logger.log(Level.INFO, "======================================================================");
			logger.log(Level.INFO,"Current version :: "+ buildNumberStr);
			logger.log(Level.INFO,"Upgrade To version :: "+ curBuildNo);
			logger.log(Level.INFO,"OS :: "+ (OSCheckUtil.isWindowsPlatform() ? "Windows" : (OSCheckUtil.isMacPlatform() ? "Mac" : "Linux")));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while retrieving and printing the DB Information");
			e.printStackTrace();
		}
	}

	/**
	 * Reads every ServerStatus row: a row with STATUS 6 blocks the patch with the failed-upgrade
	 * message, while other statuses and an empty table pass. A failing query returns false with a
	 * start-and-stop hint. Both messages go to CommonMigrationUtil.errorMsg.
	 */
	public boolean isCorrectInstance() throws Exception {
		try{
			logger.log(Level.INFO,"Is CorrectInstance is calling");
			int status=3;
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServerStatus"));
			sql.addSelectColumn(Column.getColumn("ServerStatus", "SERVERID"));
			sql.addSelectColumn(Column.getColumn("ServerStatus", "STATUS"));
			DataObject serverStatusDO = DataAccess.get(sql);
			if(!serverStatusDO.isEmpty()){
				Row r;
				Iterator itr= serverStatusDO.getRows("ServerStatus");
				while(itr.hasNext()) {
					r = (Row)itr.next();
					status = r.getInt("STATUS");
					logger.log(Level.INFO,"Serverstatus is calling {0}",status);
					if(status == 6) {
						CommonMigrationUtil.errorMsg = "You are trying to apply the patch over upgrade failed setup. Hence this patch cannot be applied. Please contact Support for further assistance.";
						return false;
					}
				}
			}
			return true;
		} catch(Exception ex) {
			logger.log(Level.SEVERE,"Exceptions is getting while fetching ServerStatus table {0}",ex);
			CommonMigrationUtil.errorMsg = "Please start and stop the servicedesk service once before upgrading.";
			return false;
		}
	}

	/**
	 * Compares NEW_BUILD_NO in the BuildNumber category of GlobalConfig with the installed build
	 * read by the constructor. A missing row passes; a mismatch such as database 14600 against
	 * install 14610 fails and puts both numbers in errorMsg.
	 */
	public boolean isCorrectBuildNumber() throws Exception{
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NEW_BUILD_NO",QueryConstants.EQUAL));
		DataObject dob = DataAccess.get("GlobalConfig", crit);
		Row row = dob.getRow("GlobalConfig");
		if (row != null) {
			String dbBuildNo = (String)row.get("PARAMVALUE");
			logger.log(Level.INFO,"dbBuildNo is : {0}",dbBuildNo);
			logger.log(Level.INFO,"Instalation buildno is : {0}",buildNumberStr);
			if(!dbBuildNo.equals(buildNumberStr)) {
				errorMsg = "Your Installation version "+buildNumberStr+" and database version "+dbBuildNo+" are not same. And hence patch cannot be applied." +
						"Contact support for further assistance.";
				return false;
			}
		}
		return true;
	}
	/**
	 * Turns the code from checkBuildNumberCompatibility into a result: 1 passes, -1 means the
	 * install is below the base build, -2 means it is already at or past the patch build, and -3
	 * means buildInfo.xml was missing or the check threw.
	 */
	public Boolean checkBuildCompatibility(final int baseBuild, int currentBuildNumber) throws Exception {
		int retValue = checkBuildNumberCompatibility(baseBuild,currentBuildNumber);
		logger.log(Level.INFO," retValue "+retValue);
		if(retValue >= 0){
			return true;
		}
		else if(retValue == -1){
			errorMsg = "Patch can be applied only over "+baseBuild+" build and above builds.";
		}
		else if(retValue == -2){
			errorMsg = "Latest build, hence patch need not be applied.";
		}
		else if(retValue == -3){
			errorMsg = "Error occured while trying to check the patch compatibility, with the build.";
		}
		return false;
	}

	/**
	 * Returns 1 when baseBuild <= installed < currentBuildNumber. With base 14500 and patch 14620,
	 * an install of 14610 gives 1, 14400 gives -1 and 14620 gives -2. The -2 test runs second, so
	 * it wins when both tests hold. It also records the installed build in sdp.prevBuildNo, which
	 * loadUpgradeFailureForm and createLogFile read.
	 */
	private int checkBuildNumberCompatibility(final int baseBuild, int currentBuildNumber){
		int val = 1;
		try {
			// Only the presence of conf/buildInfo.xml under the working directory is checked; the
			// build number itself comes from buildNumberStr.
			String sdutilsDataFile = "conf"+File.separator+"buildInfo.xml";
			File file = new File(sdutilsDataFile);
			logger.log(Level.INFO," buildInfo exists :::: {0}",file.exists());
			if(file.exists()){
				// A null or non-numeric buildNumberStr throws here, and the catch below reports it
				// as -3.
				int buildNumber = new Integer(buildNumberStr).intValue();
				logger.log(Level.INFO," ServerDir "+System.getProperty("server.dir"));
				System.setProperty("sdp.prevBuildNo",buildNumber+"");
				logger.log(Level.INFO," SystemProperty : sdp.prevBuildNo - {0}"+System.getProperty("sdp.prevBuildNo"));
				logger.log(Level.INFO," buildNumberStr {0}" + buildNumberStr);
				logger.log(Level.INFO," buildNumber {0}" + buildNumber);
				logger.log(Level.INFO," baseBuild {0}" + baseBuild);
				if(buildNumber < baseBuild) {
					val =  -1;
				}
				if(buildNumber >= currentBuildNumber) {
					val = -2;
				}
			} else {
				logger.log(Level.INFO,"buildInfo.xml file is missing in conf directory hence patch cannot be applied.");
				val = -3;
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while trying to checkBuildNo.");
			val = -3;
		}
		return val;
	}

	/**
	 * Points the license reader at English, the license bundle and the conf folder under
	 * server.home, then validates it, passing true for the Windows flag only when os.name contains
	 * windows. The AMS check runs only when the evaluation expiry is never and the user type is
	 * not F: missing AMS properties fail with error 1003, and zero or fewer remaining days fail
	 * with 1002. Any exception is logged and returns false without setting errorMsg.
	 */
	public boolean checkAMSExpiry() {
		try {
			logger.log(Level.INFO,"checkAMSExpiry is calling :::::");
			Wield wield = Wield.getInstance();
			wield.setLocale("en", "US");
			wield.setBundleName("license");
			String serverHome = System.getProperty("server.home");
			logger.log(Level.INFO,"serverHome is calling {0}",serverHome);
			wield.setSearchPath(serverHome+File.separator+"conf");
			String OS = System.getProperty("os.name");
			// A missing os.name is handled like a non-Windows system.
			if(OS!=null){
				OS=OS.toLowerCase();
				if (OS.indexOf("windows") > -1) {
					wield.validateInvoke("License Agreement", serverHome, true, "lib", true);
				} else {
					wield.validateInvoke("License Agreement", serverHome, false, "lib", true);
				}
			}else{
				wield.validateInvoke("License Agreement", serverHome, false, "lib", true);
			}
			String expiryDate = wield.getEvaluationExpiryDate();
			logger.log(Level.INFO,"expiryDate is calling {0}",expiryDate);
			String lType=wield.getUserType();
			logger.log(Level.INFO,"lType is calling {0}",lType);
			if("never".equals(expiryDate) && !"F".equals(lType)){
				Properties licenseProperties = wield.getModuleProperties("AMS");
				logger.log(Level.INFO,"licenseProperties is calling {0}",licenseProperties);
				if(licenseProperties != null){
					Integer amsdays = Wield.getInstance().getRemainingDaysForModule("AMS");
					if(amsdays<=0){
						logger.log(Level.INFO,"AMS is expired hence patch cannot be applied ::::");
						errorMsg = "ERRORCODE:1002: AMS License is expired.";
						return false;
					}
				} else {
					logger.log(Level.INFO,"AMS is not purchased :::::::::::");
					errorMsg = "ERRORCODE:1003: No active AMS License or AMS is in a PDF.";
					return false;
				}
			}
			return true;
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception is getting while checking the AMS expiry {0}",ex);
		}
		return false;
	}

	/**
	 * Parses buildNumberStr and stores it in sdp.prevBuildNo, as checkBuildNumberCompatibility
	 * does, but returns the number itself. It returns -1 when conf/buildInfo.xml is missing or the
	 * number cannot be parsed.
	 */
	public int getPrevBuildNumber() {
		try {
			String sdutilsDataFile = "conf"+File.separator+"buildInfo.xml";
			File file = new File(sdutilsDataFile);
			logger.log(Level.INFO," buildInfo exists :::: {0}",file.exists());
			if(file.exists()){
				int buildNumber = new Integer(buildNumberStr).intValue();
				logger.log(Level.INFO," ServerDir "+System.getProperty("server.dir"));
				System.setProperty("sdp.prevBuildNo",buildNumber+"");
				logger.log(Level.INFO," SystemProperty : sdp.prevBuildNo - {0}"+System.getProperty("sdp.prevBuildNo"));
				logger.log(Level.INFO," buildNumberStr {0}" + buildNumberStr);
				logger.log(Level.INFO," buildNumber {0}" + buildNumber);
				return buildNumber;
			}
			else {
				logger.log(Level.INFO,"buildInfo.xml file is missing in Product_HOME/conf directory hence patch cannot be applied.");
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception while trying to checkBuildNo.");
		}
		return -1;
	}
	/**
	 * On Windows, adds to the caller's processesLockingFiles every process other than this one
	 * that holds a file the patch will touch, and returns true only if the set ends up empty.
	 * Other systems return true at once and leave the set alone. The set belongs to the caller, so
	 * entries it already held also make the result false.
	 */
	public boolean checkAndReturnForLockedFiles(final XmlData xmlData, final Set<NativeFileManager.Process> processesLockingFiles, final String prodName) throws Exception{

		final boolean isWindows = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).contains("windows");
		if (isWindows == false) {
			return true;
		}
		List<File> files = getFilesToBeModified(xmlData, prodName);
		// Handles held by this process itself are left out by comparing each process against its
		// own pid.
		final int currentPid = Kernel32.INSTANCE.GetCurrentProcessId();
		logger.log(Level.INFO,"Current process ID :: {0}",currentPid);

		for (File file : files) {
			Set<NativeFileManager.Process> processes = NativeFileManager.getProcessesUsing(new File[] { file });

			if (processes.isEmpty() == false) {
				logger.log(Level.WARNING,"File {0} is locked by {1}",new Object[]{file,processes});
			}

			for(NativeFileManager.Process process : processes) {
				if (process.pid() != currentPid) {
					processesLockingFiles.add(process);
				}
			}
		}

		if (processesLockingFiles.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 *
	 * @param xmlData
	 * @param prodName
	 * @return files which are to be scanned whether they are used by any system processes
	 * @throws Exception
	 */
	protected List<File> getFilesToBeModified(final XmlData xmlData,final String prodName) throws Exception {
		// Builds the list of files under the update manager home that the patch context for
		// prodName will touch. Names from groups that carry jars are kept only if the file already
		// exists. File names from groups without jars are always kept. Files listed for deletion
		// are kept only if they exist. The context vector is walked twice, so the two kinds of
		// name are gathered separately.
		List<String> jarNamesToBeModified = new ArrayList<String>();
		List<String> filesNamesToBeCreatedOrReplaced = new ArrayList<String>();

		final UpdateData ud = (UpdateData) xmlData.getContextTable().get(prodName);
		final Vector<?> contextVector = ud.getContextVector();

		for (final Object value : contextVector) {
			final FileGroup fg = (FileGroup) value;

			if(!fg.getJarNameVector().isEmpty()){
				for (Object o : fg.getJarNameVector()) {
					filesNamesToBeCreatedOrReplaced.add(o.toString());
				}
			}
		}

		for (final Object value : contextVector){
			final FileGroup fg = (FileGroup) value;

			if(fg.getJarNameVector().isEmpty()){
				for (Object o :fg.getFileNameVector()){
					jarNamesToBeModified.add(o.toString());
				}
			}
		}
		// The names of deleted files come from a static list on DeletedFilesGroup, not from the
		// xmlData passed in.
		List<String> filesNamesToBeDeleted = DeletedFilesGroup.getDeletedFiles();
		String serverHome = UpdateManagerUtil.getHomeDirectory();

		List<File> filesToChecked = new ArrayList<>();

		for (String fileName  : jarNamesToBeModified) {
			filesToChecked.add(new File( serverHome + File.separator + fileName));
		}

		for (String fileName : filesNamesToBeCreatedOrReplaced) {
			File file = new File(serverHome + File.separator + fileName);
			if (file.exists()) {
				filesToChecked.add(file);
			}
		}

		for (String fileName : filesNamesToBeDeleted) {
			File file = new File(serverHome + File.separator + fileName);
			if (file.exists()) {
				filesToChecked.add(file);
			}
		}
		return filesToChecked;
	}

	/**
	 * Passes only when the scheduled-backup password is non-blank and differs from the product's
	 * built-in default. It reads the password id from GlobalConfig (category
	 * SCHEDULE_BACKUP_PASSWORD, parameter -), then the DOMAINPASSWORD of the PasswordInfo row with
	 * that id. On failure it shows the reset steps, as console text or as a clickable pop-up, and
	 * returns false without setting errorMsg.
	 */
	@SuppressWarnings("unlikely-arg-type")
	public boolean checkBackupPassword(String url) throws Exception {
		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
		Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SCHEDULE_BACKUP_PASSWORD", QueryConstants.EQUAL);
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "-", QueryConstants.EQUAL);
		c = c.and(c1);
		sqi.setCriteria(c);
		DataObject dob = DataAccess.get(sqi);

		String passwordIdStr = null;
		String backupPassword = null;
		// The id is read only when the DataObject reports a size other than -1; Long.parseLong
		// below needs it to be a numeric string.
		if(dob.size("GlobalConfig") != -1)
		{
			passwordIdStr = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
		}
		SelectQuery passwordSq = new SelectQueryImpl(Table.getTable("PasswordInfo"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "PASSWORDID"));
		passwordSq.addSelectColumn(Column.getColumn("PasswordInfo", "DOMAINPASSWORD"));
		Criteria passwordCr = new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"),Long.parseLong(passwordIdStr),QueryConstants.EQUAL);
		passwordSq.setCriteria(passwordCr);
		DataObject passwordDO = DataAccess.get(passwordSq);
		if(passwordDO != null) {
			Row passwordRow = passwordDO.getFirstRow("PasswordInfo");
			backupPassword = (String) passwordRow.get("DOMAINPASSWORD");
		}
		final String defaultBackupPassword = isSCP ? "SCP123!" : "SDP123!";
		// For MSP and SCP the caller's url is replaced by the product-specific help link chosen in
		// the static block.
		if(isMSPOrSCP) {
			url =  backupPasswordResetHelpDocLink;
		}
		if( backupPassword != null &&  !"".equals(backupPassword.trim()) && !backupPassword.equals(defaultBackupPassword)) {
			return true;
		}
		else {
			if(!UpdateManager.isGUI()){
				String message ="Changing the default backup password is now a prerequisite to upgrade the application. Change the password under Admin > Backup Scheduling.\n\nClick here for steps.\n"+url;
				showMessage(message,"showMessageDialog","Alert");
			}
			else {
				backupPasswordMessage(url);
			}
		}
		return false;
	}

	/**
	 * Pop-up form of the checkBackupPassword message. The <br> tags rely on the html wrapper that
	 * showPopUp adds, and the link label shows url itself.
	 */
	public void backupPasswordMessage(String url) throws Exception {
		String msg  = "Changing the default backup password is now a prerequisite to upgrade the application. Change the password under Admin > Backup Scheduling.<br><br>Click here for steps.";
		showPopUp(msg, url);
	}

	/**
	 * Finds foreign keys whose referenced table belongs to one of the named modules. For each key
	 * it counts local rows whose value has no referenced row, and any such orphan aborts the
	 * patch. A key is skipped when it references its own table, when either table is in
	 * skipTables, or when knownTables lists the local table under the referenced one. Every
	 * inconsistency is printed before returning, so the log shows all offending keys, not just the
	 * first.
	 */
	public boolean checkDataConsistency(final String[] moduleNames, final String propertiesFile,final int curBuildNo) throws Exception {
		List<Integer> moduleIDs = getModuleApplIDs(moduleNames);

		StringBuilder sb = new StringBuilder();
		sb.append("select t1.TABLE_NAME as LOCALTABLE, c1.COLUMN_NAME as LOCALCOLUMN, t2.TABLE_NAME AS REFTABLE, c2.COLUMN_NAME AS REFCOLUMN, FKColumnDefinition.FK_CONSTRAINT_ID from FKColumnDefinition ");
		sb.append("inner join ColumnDetails c1 on FKColumnDefinition.FK_LOCAL_COL_ID=c1.COLUMN_ID ");
		sb.append("inner join ColumnDetails c2 on FKColumnDefinition.FK_REF_COL_ID=c2.COLUMN_ID ");
		sb.append("inner join TableDetails as t1 on c1.TABLE_ID=t1.TABLE_ID inner join TableDetails t2 on c2.TABLE_ID=t2.TABLE_ID inner join FKDefinition on FKColumnDefinition.FK_CONSTRAINT_ID=FKDefinition.FK_CONSTRAINT_ID ");
		// Ordering by constraint id below keeps the columns of one multi-column key on consecutive
		// rows, and the grouping loop depends on that.
		sb.append(" where FKDefinition.FK_REF_TABLE_ID in (SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
		for(int index = 0; index < moduleIDs.size(); index++) {
			if(index != 0) {
				sb.append(", ");
			}
			sb.append(moduleIDs.get(index));
		}
		sb.append("))");
		sb.append(" order by FKColumnDefinition.FK_CONSTRAINT_ID");

		boolean isInConsistentData = false;

		String sql = sb.toString();
		logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);

		//These are known tables which will not be checked for data-consistency check

		ArrayList skipTables = skipTablesForValidation();

		// sdp.skiptable.val.previous.version holds a comma list of extra table names. They are
		// trimmed and lower-cased like the built-in entries before being compared.
		if(System.getProperty("sdp.skiptable.val.previous.version") != null ){
			String[] ignoreTables =  System.getProperty("sdp.skiptable.val.previous.version").split(",");
			for(String element : ignoreTables){
				skipTables.add(element.toLowerCase().trim());
			}
		}

		//getting the list of local_table : ref_table entries mapping which can have orphan entries and these entries can be ignored
		Map<String, String> knownTables = getSafeToDeleteTableHashMap(propertiesFile);
		// sdp.skiptable.val.<build> has the form parent:child1,child2;parent2:child3. Children for
		// a parent already loaded from the properties file are appended after a comma, so A:X in
		// the file plus A:Y here maps A to X,Y.
		String additionalTables = System.getProperty("sdp.skiptable.val." + curBuildNo);
		if (additionalTables != null) {
			String[] strArray = additionalTables.split(";");
			for(int i = 0;i<strArray.length;i++) {
				String parentTable =strArray[i].split(":")[0];
				String childTables =strArray[i].split(":")[1];

				if(!knownTables.containsKey(parentTable)) {
					knownTables.put(parentTable.trim(), childTables);
				}
				else {
					String defaultChildTables = knownTables.get(parentTable);
					defaultChildTables = defaultChildTables+","+childTables;
					knownTables.put(parentTable.trim(), defaultChildTables);
				}
			}
		}
		logger.log(Level.INFO," tables skipped for data inconsistency checks are {0}",skipTables);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			rs = stmt.executeQuery(sql);
			// a constraint may span several columns, so the columns of one constraint are collected together
			List<String> localColumName = new ArrayList<String>();
			List<String> refColumnName = new ArrayList<String>();

			// An empty result means no foreign key points into these modules, so there is nothing
			// to check.
			if (rs.next() == false) {
				return true;
			} else {
				String localTableName = rs.getString(1);
				localColumName.add(rs.getString(2));
				String refTableName = rs.getString(3);
				refColumnName.add(rs.getString(4));
				long constraintid = rs.getLong(5);

				// Rows are grouped by constraint id. A row with the current id adds its columns to
				// the group; a row with a new id closes the group, which is then either skipped or
				// counted, and starts the next group.
				while (rs.next()) {
					if (constraintid == rs.getLong(5)) {
						localColumName.add(rs.getString(2));
						refColumnName.add(rs.getString(4));
					} else if (localTableName.equals(refTableName) || skipTables.contains(localTableName.toLowerCase()) || skipTables.contains(refTableName.toLowerCase())) {
						localColumName = new ArrayList<String>();
						refColumnName = new ArrayList<String>();
						localTableName = rs.getString(1);
						localColumName.add(rs.getString(2));
						refTableName = rs.getString(3);
						refColumnName.add(rs.getString(4));
						constraintid = rs.getLong(5);
					} else {
						// knownTables holds each child list as one comma-joined string, so
						// contains matches any substring; a list X,OrderItems also excuses a local
						// table named Item.
						if ((knownTables.get(refTableName) == null) ||
								((knownTables.get(refTableName)).contains(localTableName) == false)) {
							Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
							// isDataConsistent returns -1 when its count query fails, and -1 is
							// nonzero, so that key is also reported as inconsistent.
							if(numberOfOrphanEntries != 0) {
								logger.log(Level.INFO, localTableName +"."+ localColumName.get(0) + " has some data which is not available in " + refTableName+"."+refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
								ConsoleOut.println("Data Inconsistency Found : "+localTableName +"."+ localColumName.get(0) + " has some data which is not available in " + refTableName+"."+refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
								isInConsistentData = true;
							}
						}
						localColumName = new ArrayList<String>();
						refColumnName = new ArrayList<String>();

						localTableName = rs.getString(1);
						localColumName.add(rs.getString(2));
						refTableName = rs.getString(3);
						refColumnName.add(rs.getString(4));
						constraintid = rs.getLong(5);
					}
				}

				// The loop checks a group only when the next constraint starts, so the final group
				// is checked here under the same rules.
				if (!localTableName.equals(refTableName) && !skipTables.contains(localTableName.toLowerCase()) && !skipTables.contains(refTableName.toLowerCase())) {
					if ((knownTables.get(refTableName) == null) ||
							((knownTables.get(refTableName)).contains(localTableName) == false)) {
						Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
						if(numberOfOrphanEntries != 0) {
							logger.log(Level.INFO, localTableName +"."+ localColumName.get(0) + " has some data which is not available in " + refTableName+"."+refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
							ConsoleOut.println("Data Inconsistency Found : "+localTableName +"."+ localColumName.get(0) + " has some data which is not available in " + refTableName+"."+refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
							isInConsistentData = true;
						}
					}
				}
			}

			if(isInConsistentData == false) {
				return true;
			} else {
				ConsoleOut.println("Upgrade is aborted as this may create some issues during data migration");
				logger.log(Level.INFO,"Migration aborted due to data inconsistency.  This may create issues during migration, so aborting now");
				// If this is erroring out, please resolve and retry
				errorMsg = "Patch cannot be applied as data inconsistency has been found.  Refer logs for more details";
				return false;
			}
		} finally {
			// Closing runs in reverse order of opening, result set first and connection last, each
			// through safeClose so one failure does not skip the others.
			safeClose(rs);
			safeClose(stmt);
			safeClose(conn);
		}

	}

	/**
	 * Looks up APPL_ID in SB_Applications for each module name. Names without a row are simply
	 * missing from the result, so it can be shorter than the input.
	 */
	private List<Integer> getModuleApplIDs(String[] moduleNames) throws Exception {
		List<Integer> appModuleIDs = new ArrayList<Integer>();
		String sql = "SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME IN ("+getModuleNamesStr(moduleNames)+")";
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			logger.log(Level.INFO, "Going to execute the SQL :: [{0}]", sql);
			rs = stmt.executeQuery(sql);

			while (rs.next()) {
				appModuleIDs.add(rs.getInt(1));
			}
		} finally {
			safeClose(rs);
			safeClose(stmt);
			safeClose(conn);

			logger.log(Level.INFO, "Exiting doBackUp() method");
		}
		return appModuleIDs;
	}

	/**
	 * Quotes each name and joins them with a comma and a space, so {Asset, CMDB} becomes 'Asset',
	 * 'CMDB'.
	 */
	private String getModuleNamesStr(String[] s) {
		StringBuilder sb = new StringBuilder();

		for(String str : s) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("'");
			sb.append(str);
			sb.append("'");
		}
		return sb.toString();
	}


	/**
	 * The names are lower-cased because checkDataConsistency compares them with lower-cased table
	 * names; the caller adds further entries to the returned list.
	 */
	public ArrayList skipTablesForValidation() {
		ArrayList tableList = new ArrayList();
		tableList.add(("MsSQLErrorCode").toLowerCase());
		tableList.add(("Expression").toLowerCase());
		tableList.add(("MySQLErrorCode").toLowerCase());
		tableList.add(("OracleErrorCode").toLowerCase());
		tableList.add(("PgSQLErrorCode").toLowerCase());
		tableList.add(("AdventNetErrorCode").toLowerCase());
		tableList.add(("ServiceMetaTable").toLowerCase());
		tableList.add(("UserDeptHistoryDetails").toLowerCase());
		tableList.add(("PortalTechnicians").toLowerCase());
		return tableList;
	}

	/**
	 * Returns a map of parent table name to the comma separated child tables whose orphan entries can be ignored.
	 * @return map of parent table name and its child table names
	 */
	private Map<String, String> getSafeToDeleteTableHashMap(String propertiesFile) throws Exception {
		// Loads Patch/tmp/<propertiesFile> relative to the working directory. The properties
		// asset.module.parent.table.keys, request.module.parent.table.keys and
		// other.module.parent.table.keys each give a comma list of parent tables, and each
		// parent's own key holds its comma list of child tables. A missing file is only logged and
		// yields an empty map, so no orphan is excused.
		Map<String, String> knownTables = new HashMap<>();

		File f = new File("Patch" + File.separator + "tmp" + File.separator + propertiesFile);
		if (f.exists()) {
			FileInputStream fis = new FileInputStream(f);
			try {
				Properties prop = new Properties();
				prop.load(fis);
				String[] assetModuleTableKeyList = prop.getProperty("asset.module.parent.table.keys").split(",");
				String[] requestModuleTableKeyList = prop.getProperty("request.module.parent.table.keys").split(",");
				String[] otherModuleTableKeyList = prop.getProperty("other.module.parent.table.keys").split(",");

				for (int i = 0; i < assetModuleTableKeyList.length; i++) {
					String parentTable = assetModuleTableKeyList[i];
					String childTables = prop.getProperty(parentTable);
					knownTables.put(parentTable, childTables);
				}

				for (int i = 0; i < requestModuleTableKeyList.length; i++) {
					String parentTable = requestModuleTableKeyList[i];
					String childTables = prop.getProperty(parentTable);
					knownTables.put(parentTable, childTables);
				}

				for (int i = 0; i < otherModuleTableKeyList.length; i++) {
					String parentTable = otherModuleTableKeyList[i];
					String childTables = prop.getProperty(parentTable);
					knownTables.put(parentTable, childTables);
				}
			} finally {
				fis.close();
			}
		} else {
			logger.log(Level.SEVERE, "File not found:" + propertiesFile + " , Proceeding without orphan entry cleaning up process");
		}
		return knownTables;
	}

	/**
	 * Counts local rows whose key has no match in the referenced table. It left-joins on all key
	 * columns and keeps rows where the first referenced column is null while the first local
	 * column is not. Any failure prints the trace and returns -1.
	 */
	private Integer isDataConsistent(String localTableName, String[] localColumnName, String refTableName,
			String[] refColumnName) {

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();

			// Only the first column of each side is tested for null, though multi-column keys are
			// still joined on every column.
			SelectQuery query = new SelectQueryImpl(Table.getTable(localTableName));
			query.addSelectColumn(Column.getColumn(localTableName, localColumnName[0]).count());

			Join join = new Join(localTableName, refTableName, localColumnName, refColumnName, Join.LEFT_JOIN);

			Criteria criteria = null;
			Criteria cr = new Criteria(Column.getColumn(refTableName, refColumnName[0]), null, QueryConstants.EQUAL);
			cr = cr.and(new Criteria(Column.getColumn(localTableName, localColumnName[0]), null, QueryConstants.NOT_EQUAL));

			query.addJoin(join);
			query.setCriteria(cr);

			String sql = RelationalAPI.getInstance().getSelectSQL(query);
			rs = stmt.executeQuery(sql);
			if (rs.next() == true) {
				return rs.getInt(1);
			}
			else {
				return -1;
			}
		}

		catch(Exception e) {
			e.printStackTrace();
			return -1;
		}

		finally {
			safeClose(rs);
			safeClose(stmt);
			safeClose(conn);
		}
	}

	/**
	 * Fails the upgrade when user views exist in a Postgres or SQL Server database; other database
	 * names, and SkipViewCheck=true, pass. On SQL Server with views present, the MSSQLDB FUNCTIONS
	 * entry is also deleted from GlobalConfig before failing. Any exception during the check is
	 * logged and treated as a pass.
	 */
	public boolean checkTableViewExistInDB() {
		logger.log(Level.INFO,"Inside checkTableViewExistInDB method ");
		try {
			String dbName = PersistenceInitializer.getConfigurationValue("DBName");
			logger.log(Level.INFO," Database name ### : {0}", dbName);
			JSONObject rs = null;
			boolean hasView = false;
			try  {
				if ("true".equals(System.getProperty("SkipViewCheck"))) {
					return true;
				}
				if ("postgres".equalsIgnoreCase(dbName)) {
					// System schemas and the pg_stat_statements views are left out of the Postgres
					// list.
					String query = "select schemaname, viewname as name from pg_catalog.pg_views where schemaname NOT IN ('pg_catalog', 'information_schema') and viewname != 'pg_stat_statements' and viewname != 'pg_stat_statements_info' order by schemaname, viewname;";

					rs = (JSONObject) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<JSONObject>() {
						@Override
						public JSONObject transform(DataSet ds) throws SQLException {
							JSONObject js = new JSONObject();
							while(ds.next()) {
								// Every row writes to the same name key, so the object ends with
								// at most one entry, the last view's name, and length() is 0 or 1.
								js.put("name",ds.getAsString("name"));
							}
							return js;
						}
					});
					hasView = rs.length() > 0;
				} else if ("mssql".equalsIgnoreCase(dbName)) {
					String query = "select name from sys.views where name not like 'sdp_DateDiff' ";
					// On Azure SQL the database_firewall_rules view is also excluded.
					if (checkForAzureSQLEnv()) {
						query += "and name not like 'database_firewall_rules'";
					}
					query += ";";
					rs = (JSONObject) SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<JSONObject>() {
						@Override
						public JSONObject transform(DataSet ds) throws SQLException {
							JSONObject js = new JSONObject();
							while(ds.next()) {
								js.put("name",ds.getAsString("name"));
							}
							return js;
						}
					});
					hasView = rs.length() > 0;
					if (hasView) {
						Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MSSQLDB", QueryConstants.EQUAL);
						cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "FUNCTIONS", QueryConstants.EQUAL);
						DataAccess.delete("GlobalConfig",cri);
						logger.log(Level.INFO," MSSQLDB functions are removed successfully from globalconfig {0}",cri);
					}
				}
				if(!hasView) {
					return true;
				}
				String viewname = "";
				// With the single-key object, this loop adds the last view's name once.
				for(int i=0; i<rs.length(); i++) {
					viewname += " , "+rs.getString("name");
				}
				logger.log(Level.INFO," Table views found in Customer DB are {0}",viewname);
				String error = "ERRORCODE:1005: \"Table Views\" present in database.";
				CommonMigrationUtil.errorMsg = error;
				logger.log(Level.INFO,error);
				return false;
			}
			catch(Exception ex) {
				logger.log(Level.INFO,"Exception occurs while checking table views ..  {0} ", ex);
			}
		}
		catch(Exception e) {
			logger.log(Level.INFO,"Exception occurs while closing DB connection ..  {0} ", e);
		}
		return true;
	}

	private boolean checkForAzureSQLEnv() {
		String query = "select SERVERPROPERTY('EngineEdition');";
		String verQuery = "select @@VERSION;";
		Connection conn = null;
		DataSet ds = null;
		DataSet verDs = null;
		try {
			conn = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query,conn);
			verDs = RelationalAPI.getInstance().executeQuery(verQuery,conn);
			return ds.next() && verDs.next() && (ds.getAsString(1).equals("5") && verDs.getAsString(1).contains("Microsoft SQL Azure"));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (ds != null) {
					ds.close();
				}
				if (verDs != null) {
					verDs.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException throwables) {
					throwables.printStackTrace();
				}
			}
		}
	}

	/**
	 * Blocks only when HA node details exist and the HAMODE row in HAConfig reads Disabled; it
	 * then tells the user to enable HA under tab and returns false. Enabled, any other value, a
	 * missing HAMODE row and a setup without HA nodes all return true. The url and tab arguments
	 * only shape the message.
	 */
	public boolean checkHAUpgrade(String url, String tab) throws Exception {
		//blocks the upgrade when HA is configured but HA mode is disabled
		String hamode="Disabled";
		DataObject fosNodeDetailsDO = DBUtil.getHADetails((Criteria)null);
		if(fosNodeDetailsDO != null && !fosNodeDetailsDO.isEmpty() && fosNodeDetailsDO.size("FOSNodeDetails")>0){
			Criteria hamodeCriteria =  new Criteria(Column.getColumn("HAConfig", "CATEGORY"), "HAMODE",QueryConstants.EQUAL);
			DataObject haconfigDO = DataAccess.get("HAConfig", hamodeCriteria);
			if(haconfigDO != null && !haconfigDO.isEmpty()) {
				Row hamodeRow = haconfigDO.getRow("HAConfig");
				hamode = (String) hamodeRow.getString("PARAMVALUE");
				if("Disabled".equals(hamode)){
					if(!UpdateManager.isGUI()){
						String message ="HA is configured in this setup.Enable HA mode under "+tab+".\n\nClick here for steps.\n"+url;
						showMessage(message,"showMessageDialog","Alert");
					}
					else {
						HAUpgradeMessage(url, tab);
					}
					return false;
				}
				else if("Enabled".equals(hamode)){
					return true;
				}
			}
		}
		return true;
	}

	private void HAUpgradeMessage(String url, String tab) throws Exception {
		String msg  = "HA is configured in this setup.Enable HA mode under "+tab+".<br><br>Click here for steps.";
		this.showPopUp(msg, url);
	}
	/**
	 * Shows an information dialog with the message and a second label whose visible text is the
	 * URL itself. The anchor's href is empty, so the link works only through the mouse listener,
	 * which opens the URL in the default browser. Both labels are wrapped in html tags, so <br> in
	 * the message becomes a line break.
	 */
	public void showPopUp(String lblNewLabelMsg,String lblNewLabelUrl) {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		panel.setBounds(6, 6, 1036, 265);
		final JLabel lblNewLabel = new JLabel("<html>"+lblNewLabelMsg+"</html>");
		lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.LINE_START;
		panel.add(lblNewLabel,c);
		final JLabel lblNewLabel_1 = new JLabel("<html><a href=''>"+lblNewLabelUrl+"</a></html>");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel_1.setVerticalAlignment(SwingConstants.BOTTOM);
		final String finalLblNewLabelUrl = lblNewLabelUrl;
		lblNewLabel_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
					lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			@Override
			public void mouseExited(MouseEvent e) {
				lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI(finalLblNewLabelUrl));
				}
				catch (IOException | URISyntaxException ex) {
					ex.printStackTrace();
				}
			}
		});

		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;
		c1.gridy = 2;
		c1.anchor = GridBagConstraints.LINE_START;
		c1.insets=new Insets(6, 0, 5, 0);
		panel.add(lblNewLabel_1, c1);
		JOptionPane.showMessageDialog(null, panel, "Alert!!!", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Closes quietly and only prints a trace on failure, so cleanup in a finally block cannot
	 * replace the exception that is already propagating.
	 */
	protected void safeClose(Connection c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void safeClose(Statement s) {
		try {
			if (s != null) {
				s.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void safeClose(ResultSet r) {
		try {
			if (r != null) {
				r.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single entry point for prompts. With SkipAlertForAutomation=true it logs and returns true
	 * without asking; otherwise GUI mode uses a Swing dialog and console mode prints to the
	 * console. messageType is showMessageDialog for a notice or showConfirmDialog for a yes/no
	 * question. Only the question's result carries meaning, since a notice returns false in a
	 * dialog and true on the console.
	 */
	public static Boolean showMessage(String message,String messageType,String title) throws Exception{
		logger.log(Level.INFO,"INFO mesaage --->"+message);
		logger.log(Level.INFO,"INFO mode --->"+UpdateManager.isGUI());
		logger.log(Level.INFO,"INFO messageType --->"+ messageType);
		Boolean userSelection=false;
		if("true".equalsIgnoreCase(System.getProperty("SkipAlertForAutomation"))){
			logger.log(Level.INFO,"{0}*******PROMPTS SKIPPED IN UpdMgr.bat*******",message);
			return true;
		}
		// isGUI is compared through its string form, so a true result picks the dialog and a false
		// result picks the console.
		if((String.valueOf(UpdateManager.isGUI())).equalsIgnoreCase("true")){
			userSelection = showMessageInDialog(message,messageType,title);
		}
		else if((String.valueOf(UpdateManager.isGUI())).equalsIgnoreCase("false")){
			userSelection =  showMessageInConsole(message,messageType,title);
		}
		return userSelection;
	}
	/**
	 * The dialog is parented to the update manager's window. Only a Yes on a confirm dialog
	 * returns true; an unknown messageType shows nothing and returns false.
	 */
	private static Boolean showMessageInDialog(String message,String messageType,String title) throws Exception {
			Boolean userSelection=false;
			if(messageType.equals("showMessageDialog")){
				JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), message,title, JOptionPane.INFORMATION_MESSAGE);
			}
			else if(messageType.equals("showConfirmDialog")){
				int j = -1;
				j = JOptionPane.showConfirmDialog(UpdateManagerUtil.getParent(), message,title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if(j==JOptionPane.YES_OPTION){
					userSelection = true;
				}
			}
			return userSelection;
	}

	/**
	 * For a question, reads lines from standard input until one of y, n, yes or no arrives,
	 * ignoring case. If input ends before any answer, userInput is null and the method falls
	 * through to true. A notice is only printed and returns true. The title SDP Backup adds a note
	 * that the step may take a while.
	 */
	private static Boolean showMessageInConsole(String message,String messageType,String title) throws Exception {
		if(messageType.equals("showConfirmDialog")){
			ConsoleOut.println("\n\n"+message);
			InputStreamReader isr = new InputStreamReader(System.in);
			BufferedReader br = new BufferedReader(isr);

			String userInput = null;
			try {
				userInput = br.readLine();
			}
			catch (IOException ioe) {
				logger.log(Level.SEVERE,"Error::::::::::",ioe);
			}
			if(userInput != null) {
				userInput = userInput.trim();
				while(userInput != null && (userInput.equalsIgnoreCase("y"))==false &&
						(userInput.equalsIgnoreCase("n")) == false &&
						(userInput.equalsIgnoreCase("yes")) == false &&
						(userInput.equalsIgnoreCase("no")) == false) {
					ConsoleOut.println("Invalid Input. Enter y/n");
					try{
						userInput = br.readLine();
					}catch (IOException ioe) {
						logger.log(Level.SEVERE,"Error::::::::::",ioe);
					}
				}
			}

			if((userInput != null) && (userInput.trim().equalsIgnoreCase("y") || userInput.trim().equalsIgnoreCase("yes"))) {
				if(("SDP Backup").equals(title)) {
					ConsoleOut.println("\n Note : This may take a while ...");
				}
				return true;
			}
			else if((userInput != null) && (userInput.trim().equalsIgnoreCase("n") || userInput.trim().equalsIgnoreCase("no"))) {
				return false;
			}
		}
		else{
			ConsoleOut.println("\n\n"+message);
		}
		return true;
	}

	/**
	 * Fails when the Earlier_Access_Build_SDP parameter in GlobalConfig is exactly true; a missing
	 * row or any other value passes.
	 */
	public boolean isEABuild() throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Earlier_Access_Build_SDP", QueryConstants.EQUAL);
		DataObject dob = DataAccess.get("GlobalConfig", crit);
		Row row = dob.getRow("GlobalConfig");
		if(row != null) {
			String eaVal = (String)row.get("PARAMVALUE");
			logger.log(Level.INFO,"Is It Early Access Build :"+eaVal);
			if((eaVal != null) && (eaVal.equals("true"))) {
				CommonMigrationUtil.errorMsg = "ServiceDeskPlus's service pack cannot be applied over early access build";
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails when OLD_BUILD_NO and NEW_BUILD_NO in the BuildNumber category are both present and
	 * equal, for example both 14600. A missing row or value on either side, or different values
	 * such as 14600 and 14610, pass. Query failures are logged and rethrown.
	 */
	public boolean checkBuildNumber()  throws Exception {
		try {
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"), "BuildNumber", QueryConstants.EQUAL);
			DataObject dob = DataAccess.get("GlobalConfig", crit);
			Row row = dob.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"OLD_BUILD_NO",QueryConstants.EQUAL));
			if(row == null) {
				return true;
			}
			String oldBuildNum = (String)row.get("PARAMVALUE");
			if(oldBuildNum == null) {
				return true;
			}
			row = dob.getRow("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"NEW_BUILD_NO",QueryConstants.EQUAL));
			if(row == null) {
				return true;
			}
			String newBuildNum = (String)row.get("PARAMVALUE");
			if(oldBuildNum.equals(newBuildNum) == false) {
				return true;
			}
			CommonMigrationUtil.errorMsg = "There are some inconsistencies in your database schema.Please contact support for further assistance.";
			return false;
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception has occured while checking the Globalconfig table new build number {0}",ex);
			throw ex;
		}
	}

	/**
	 * Requires conf/<module>/dynamic_config_files/<portalId> under the root directory for each of
	 * the four modules and every portal from getAvailablePortalIds. The first missing folder sets
	 * errorMsg and fails the check; with no portals the check passes.
	 */
	public boolean hasESMDynamicConfigFolderExists()  throws Exception
	{
		String separator = File.separator;
		ArrayList<String> moduleNames = new ArrayList<String>(Arrays.asList("Asset","CMDB","Helpdesk","ServiceDesk_Client"));
		String confFilePath = SDDataManager.getInstance().getRootDir()+separator+"conf";
		for (String moduleName : moduleNames) {
			for(Long portalId : getAvailablePortalIds()){
				if(!new File(confFilePath+separator+moduleName+separator+"dynamic_config_files"+separator+portalId).exists()){
					logger.log(Level.INFO,"Migration aborted due to dynamic configuration folders are missing. This may create issues during migration, so aborting now");
					errorMsg = "Patch cannot be applied as some dynamic configuration folders are missing."+"Contact support for further assistance.";
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns the HelpDeskDetails IDs whose type definition's SHORT_NAME is not it, joined on
	 * TYPEID; no match gives an empty list.
	 */
	public ArrayList<Long> getAvailablePortalIds() throws Exception {
		ArrayList<Long> portalIds = new ArrayList<Long>();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
		sqImpl.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
		sqImpl.addJoin(new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[] {"TYPEID"}, new String[] {"ID"} , Join.INNER_JOIN));
		sqImpl.setCriteria(new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", QueryConstants.NOT_EQUAL, false));
		DataObject dObject =  DataAccess.get(sqImpl);
		if(dObject.containsTable("HelpDeskDetails")) {
			Row rowObj = null;
			Iterator it = dObject.getRows("HelpDeskDetails");
			while(it.hasNext())	{
				rowObj = (Row)it.next();
				portalIds.add((Long) rowObj.get("ID"));
			}
		}
		return portalIds;
	}

	/**
	 * With all include and exclude lists empty, getFileListBasedOnCriteria returns every file and
	 * subdirectory under webapps/ROOT/scripts/i18n, children before their folder, and
	 * deleteUnusedFiles removes them; the i18n folder itself stays. A failure is logged and ends
	 * the method early.
	 */
	public void deleteI18nJsFiles() {
		String userdir = System.getProperty("user.dir");
		String sep = File.separator;
		logger.log(Level.INFO,"deleteI18nJsFiles in process...");
		List<String> list = new ArrayList<String>();
		try {
			ArrayList<String> includeFile = new ArrayList<String>();
			ArrayList<String> includeDir = new ArrayList<String>();
			ArrayList<String> excludeFile = new ArrayList<String>();
			ArrayList<String> excludeDir = new ArrayList<String>();
			File scriptsi18n = new File(userdir+sep+"webapps"+sep+"ROOT"+sep+"scripts"+sep+"i18n");
			list.addAll(getFileListBasedOnCriteria(scriptsi18n,includeFile,includeDir,excludeFile,excludeDir));
			deleteUnusedFiles(list);
		}
		catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"deleteI18nJsFiles Failed");
			return;
		}
		logger.log(Level.SEVERE,"deleteI18nJsFiles completed successfully");
	}

	/**
	 * Advises excluding folders from antivirus scans. The SQL Server text names only the logs
	 * folder, while any other database value also names the pgsql process and folder. GUI mode
	 * shows HTML with <br> breaks and a clickable link; console mode rebuilds the same texts with
	 * newlines and appends the link.
	 */
	public void customizeAntiVirusWarning(String prodName, String url) throws Exception {
		String dbName = getActiveDBServer();
		String message = "Any antivirus software like Symantec running on the same system as "+prodName+" can affect the performance of your application. <br>Therefore, if you have any antivirus software set up in your system, we recommend you exempt the pgsql.exe process, logs folder, and pgsql folder from the antivirus scan or be cautious about using antivirus software on the same system. <br>All other items in the "+prodName+" folder can be included in the scanning process.";
		if("mssql".equalsIgnoreCase(dbName)) {
			message = "Any antivirus software like Symantec running on the same system as "+prodName+" can affect the performance of your application. <br>Therefore, if you have any antivirus software set up in your system, we recommend you exempt the logs folder from the antivirus scan or be cautious about using antivirus software on the same system. <br>All other items in the "+prodName+" folder can be included in the scanning process.";
		}
		// MSP and SCP use their own help link from the static block in place of the caller's url.
		if(isMSPOrSCP) {
			url =  systemRequirementsAVHelpDocLink;
		}
		if(String.valueOf(UpdateManager.isGUI()).equalsIgnoreCase("true")) {
			showPopUp(message, url);
		}
		else {
			message = "Any antivirus software like Symantec running on the same system as "+prodName+"  can affect the performance of your application. \nTherefore, if you have any antivirus software set up in your system, we recommend you exempt the pgsql.exe process, logs folder, and pgsql folder from the antivirus scan or be cautious about using antivirus software on the same system. \nAll other items in the "+prodName+"  folder can be included in the scanning process.";
			if("mssql".equalsIgnoreCase(dbName)) {
				message = "Any antivirus software like Symantec running on the same system as "+prodName+"  can affect the performance of your application. \nTherefore, if you have any antivirus software set up in your system, we recommend you exempt the logs folder from the antivirus scan or be cautious about using antivirus software on the same system. \nAll other items in the "+prodName+"  folder can be included in the scanning process.";
			}
			showMessage(message+"\n "+url,"showMessageDialog","Upgrading Alert");
		}
	}

	/**
	 * Upserts a GlobalConfig row found by PARAMETER alone. An existing row keeps its category and
	 * has only PARAMVALUE changed; a missing row is inserted with the given category. Because
	 * category is not part of the match, a parameter name used in two categories updates whichever
	 * row getRow returns.
	 */
	@SuppressWarnings("rawtypes")
	public void updateBuildNumberINGC(String category, String paramName, long paramValue)  throws Exception {
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), paramName, QueryConstants.EQUAL);
		DataObject dob = DataAccess.get("GlobalConfig", crit);
		Row row = dob.getRow("GlobalConfig");

		if(row == null) {
			row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", paramName);
			row.set("PARAMVALUE", paramValue);
			dob.addRow(row);
		}else {
			row.set("PARAMVALUE", paramValue);
			dob.updateRow(row);
		}
		DataAccess.update(dob);
	}

	/**
	 * Zips the failure logs and opens the upgrade-failure help page in a browser. The zip
	 * location, the previous build from sdp.prevBuildNo and the target build are passed as URL
	 * parameters. The path text is URL-encoded as UTF-8 so separators and spaces survive in the
	 * query string.
	 */
	public void loadUpgradeFailureForm(int curBuildNo) throws Exception {
		String previousBuildNo = System.getProperty("sdp.prevBuildNo");
		String pwd = ".."+File.separator;
		// File drops the trailing separator, so for a working directory D the absolute path is
		// D/..; cutting the last two characters leaves D with a trailing separator, the root used
		// for logs below.
		pwd  = new File(pwd).getAbsolutePath();
		pwd = pwd.substring(0, pwd.length()-2);
		logger.log(Level.INFO, "CurrentBuildNo :"+curBuildNo+" PreviousBuildNo:"+previousBuildNo);
		createLogFile("upgradeManagerLog",pwd);
		String zipDir = "Zip and attach "+pwd+"logs"+ File.separator+"upgradeManagerLog.zip";
		zipDir = URLEncoder.encode(zipDir,"UTF8");
		BrowserControl.displayURL(upgradeFailureHelpdocLink+"?filepath="+zipDir+"&prebuildno="+previousBuildNo+"&curbuildno="+curBuildNo);
	}

	/**
	 * Writes rootDir/logs/<fileName>.zip containing upgradeDetails.html and the files directly
	 * inside logs/<sdp.prevBuildNo>, so rootDir must end with a separator. An IOException prints a
	 * trace and is not rethrown.
	 */
	public void createLogFile(String fileName,String rootDir) throws Exception {
		try  {
			fileName = rootDir+"logs"+File.separator+fileName+".zip";
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)));
			String logDir = rootDir+"logs"+File.separator+System.getProperty("sdp.prevBuildNo");
			File logDirFile = new File(logDir);
			ArrayList<File> filesToZip = new ArrayList<File>();
			filesToZip.add(new File(rootDir+"logs"+File.separator+"upgradeDetails.html"));
			// listFiles returns null when that folder does not exist, for example when
			// sdp.prevBuildNo was never set, and the zip then holds only the HTML file.
			if(logDirFile.listFiles() != null && logDirFile.listFiles().length != 0){
				filesToZip.addAll(Arrays.asList(logDirFile.listFiles()));
			}
			createZip(out, filesToZip);
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds each existing regular file as an entry named by its absolute path and copies its bytes
	 * into it. A file that fails prints a trace and the loop moves on; the stream stays open for
	 * the caller to close.
	 */
	public static void createZip(ZipOutputStream zipOptStream, ArrayList<File> files){
		for(File file : files){
			String filePath = file.getAbsolutePath();
			if(file.exists() && !file.isDirectory()){
				ZipEntry zipEntry = new ZipEntry(filePath);
				try{
					zipOptStream.putNextEntry(zipEntry);
					getFileContents(file.getAbsolutePath(), zipOptStream);
				}
				catch(Exception ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies the file byte by byte into optStream, buffered on the input side, and returns false
	 * if opening or reading fails. optStream is not closed here, which lets createZip keep writing
	 * further entries into the same zip.
	 */
	public static boolean getFileContents(String fileName, OutputStream optStream) throws Exception
	{
		File file = new File(fileName);
		FileInputStream fileInptStream = null;
		BufferedInputStream bufferedInptStream = null;
		try
		{
			fileInptStream = new FileInputStream(file);
			bufferedInptStream = new BufferedInputStream(fileInptStream);

			for(int i = bufferedInptStream.read() ; i != -1 ; i = bufferedInptStream.read()){
				optStream.write(i);
			}
		}
		catch (Exception e) {
			return false;
		}
		finally
		{
			if(fileInptStream != null)
			{
				fileInptStream.close();
			}
			if(bufferedInptStream != null)
			{
				bufferedInptStream.close();
			}
		}
		return true;
	}

	/**
	 * Reads user.dir/conf/customer-config.xml and returns the value attribute of the first
	 * configuration element named DBName. A missing element or any parse failure gives an empty
	 * string.
	 */
	public static String getActiveDBServer() throws Exception {
		String currentDB = "";
		try{
			String dbConfigFile = System.getProperty("user.dir")+File.separator+"conf"+File.separator+"customer-config.xml";
			logger.log(Level.INFO,"Getting Active DB Server from customer-config.xml :--->"+dbConfigFile);
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded while reading the configuration
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(dbConfigFile);
			NodeList connector =  doc.getElementsByTagName("configuration");
			for (int i = 0; i < connector.getLength(); i++) {
				Element element = (Element) connector.item(i);
				if(element.getAttribute("name").equals("DBName")){
					currentDB=element.getAttribute("value");
					return currentDB;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return currentDB;
	}

	/**
	 * Sets STATUS to 3 on every ServerStatus row, because the update has no criteria; failures are
	 * logged and rethrown.
	 */
	private void markUnDeployed() throws Exception {
		try {
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ServerStatus");
			updateQuery.setUpdateColumn("STATUS", 3);
			DataAccess.update(updateQuery);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Error while updating the application table");
			throw e;
		}
	}

	/**
	 * Writes logs/upgradeDetails.html under the working directory, with one table row per
	 * UpgradeHistory record: id, from and to builds, patch name, and UPDATED_ON shown as dd/MM/yy
	 * in the default time zone. createLogFile later puts this file into the failure zip.
	 */
	public void createUpgradeHistoryAsHtml() throws Exception{
		String pwd = ".."+File.separator;
		pwd  = new File(pwd).getAbsolutePath();
		final String rootDir = pwd.substring(0, pwd.length()-2);
		StringBuilder builder = new StringBuilder();
		File fileObj = new File(rootDir+File.separator+"logs"+File.separator+"upgradeDetails.html");
		try (FileWriter writer = new FileWriter(fileObj)) {
		builder.append("<html><body><table width='100%' cellspacing='0' cellpadding='0' border = 1px solid silver><tr><td>upgradeId</td><td>build_from</td><td>build_to</td><td>patch_name</td><td>updatedon</td>");
		SelectQuery sqImpl = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
		sqImpl.addSelectColumn(Column.getColumn("UpgradeHistory", "*"));
		DataObject dObject =  DataAccess.get(sqImpl);
		Iterator iter = dObject.getRows("UpgradeHistory");
		while(iter.hasNext()){
			Row row = (Row) iter.next();
			builder.append("<tr>");
			builder.append("<td>"+row.get("UPGRADEID")+"</td>");
			builder.append("<td>"+row.get("FROM")+"</td>");
			builder.append("<td>"+row.get("TO")+"</td>");
			builder.append("<td>"+row.get("PATCH_NAME")+"</td>");
			Long updatedOn = (Long)row.get("UPDATED_ON");
			Date date = new Date(updatedOn);
			SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yy");
			String dateText = df2.format(date);
			builder.append("<td>"+dateText+"</td>");
			builder.append("</tr>");
		}
		builder.append("</table></body></html>");
		writer.write(new String(builder));
		writer.flush();
		}
	}

	/**
	 * Returns OLD_BUILD_NO from the BuildNumber category as an Integer, or null when the row or
	 * its value is missing; a non-numeric value throws NumberFormatException.
	 */
	public Integer getOldBuildNumber() throws Exception {
		Integer oldBuildNumber = null;
		Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"OLD_BUILD_NO", QueryConstants.EQUAL));
		DataObject dob = DataAccess.get("GlobalConfig", crit);

		Row row = dob.getRow("GlobalConfig");
		if (row != null && row.get("PARAMVALUE") !=null) {
			oldBuildNumber = new Integer(row.get("PARAMVALUE").toString());
		}
		return oldBuildNumber;
	}

	/**
	 * On a 64-bit install according to getArchitecture, copies the contents of lib/64bit/native
	 * and then lib/native/64bit into lib/native. A name found in both folders ends up with the
	 * second copy, because copyFile overwrites. Errors are printed and ignored.
	 */
	public void copyDlls_x64(String xmlFileName, String nodeName) {
		try{
			String processorArchitecture = getArchitecture(xmlFileName, nodeName);
			if(processorArchitecture != null && processorArchitecture.equals("64")) {
				logger.log(Level.INFO,"Copying 64 bit Dlls");
				String srcPath1 = "lib"+File.separator+"64bit"+File.separator+"native";
				String srcPath2 = "lib"+File.separator+"native"+File.separator+"64bit";
				String destPath="lib"+File.separator+"native";
				copyDllsinDir(srcPath1,destPath);
				copyDllsinDir(srcPath2,destPath);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads conf/<xmlFileName> into a hashtable under nodeName and returns the version of its
	 * ARCHITECTURE entry, or 32 when that value is absent. A missing file returns null, which
	 * callers treat as not 64-bit.
	 */
	protected String getArchitecture(String xmlFileName, String nodeName)  throws Exception {
		String buildDataFile = "conf"+File.separator+xmlFileName;
		File architectureFile = new File(buildDataFile);
		String version = null;
		Hashtable architectureData = new Hashtable();

		if(architectureFile.exists()) {
			XMLNode root = CommonUtil.getNode("file:"+buildDataFile, nodeName);
			CommonUtil.getNodeAsHash(root, architectureData);
			version = (String)((Hashtable) architectureData.get(("ARCHITECTURE"))).get("version");
			if(version == null) {
				return "32";
			}
		}
		return version;
	}

	/**
	 * Only when HA mode is Enabled does it tell the user that migration finished on both servers;
	 * a failing prompt is logged and ignored.
	 */
	public void fosPostMigrationTask() throws Exception {
		if(SDPHAUtil.getInstance().getHAConfigValue("HAMODE").equals("Enabled")){
			try {
				showMessage("Migration in primary and secondary server completed successfully.", "showMessageDialog", "FOS Info");
			} catch(Exception err) {
				logger.log(Level.SEVERE,"Show message failed");
				err.printStackTrace();
			}
		}
	}

	/**
	 * Copies in to out through a 10240-byte buffer, replacing out. A missing source is only logged
	 * and still returns true; only an exception while opening or copying returns false. The
	 * streams are closed in the finally block, and a close failure is only logged.
	 */
	public boolean copyFile(File in, File out) {
		FileInputStream input = null;
		FileOutputStream output = null;
		BufferedInputStream binput = null;
		try	{
			int BUFFER = 10240;
			byte data[] = new byte[BUFFER];
			if(in.exists()){
				input = new FileInputStream(in);
				output = new FileOutputStream(out);
				binput = new BufferedInputStream(input, BUFFER);
				int count;
				while((count = binput.read(data, 0, BUFFER)) != -1) {
					output.write(data, 0, count);
				}
			}
			else{
				logger.log(Level.INFO,"Following file does not exists in that location {0}",in);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}finally {
			try {
				if(input != null){
					input.close();
				}
				if(output != null){
					output.close();
				}
				if(binput != null){
					binput.close();
				}
			}
			catch(Exception e){
				logger.log(Level.INFO,"Exception has occured while closing the streams :"+e);
			}
		}
		return true;
	}

	/**
	 * Copies every entry of srcDir into destDir under the same name; a missing srcDir is only
	 * logged. A subdirectory entry cannot be opened as a stream, so copyFile returns false and it
	 * is logged as not copied.
	 */
	public void copyDllsinDir(String srcDir,String destDir) {
		File srcFile = new File(srcDir);
		File destFile = new File(destDir);
		if(srcFile.exists()){
			String[] filesExists = srcFile.list();
			for (int i = 0; i < filesExists.length; i++) {
				boolean copied =copyFile(new File(srcFile, filesExists[i]), new File(destFile, filesExists[i]));
				if(!copied){
					logger.log(Level.INFO,"File not copied::"+filesExists[i]);
				}
			}
		}
		else{
			logger.log(Level.INFO,"Directory :"+srcDir+" does not exists..");
		}
	}

	/**
	 * Removes logs/WEB-INF under server.dir only when the backup folder named by the backUpDir
	 * property holds custom/logs_webinf and the live custom/logs_webinf also exists. Errors are
	 * logged and swallowed.
	 */
	public void deleteLogsWebInf() {
		try {

			String separator = File.separator;
			String serverHome = System.getProperty("server.dir");

			File backup_logs_webinf = new File(serverHome + separator + System.getProperty("backUpDir") + separator+ "custom" + separator + "logs_webinf");
			if(backup_logs_webinf.exists()) {
				logger.log(Level.INFO,"SDPostProcessorUtil: Deleting logs WEBINF folder");
				File logsWebinf = new File(serverHome + separator + "logs" + separator + "WEB-INF");
				File customWebinf = new File(serverHome + separator + "custom" + separator + "logs_webinf");

				if(logsWebinf.exists() && customWebinf.exists()) {
					FileUtils.deleteDirectory(logsWebinf);
					logger.log(Level.INFO,"SDPostProcessorUtil: Deleted logs WEBINF folder");
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"copyLogsWebInf: Error in deleting logs/WEB-INF");
			e.printStackTrace();
		}
	}

	/**
	 * When server.xml has exactly two Connector elements and one has SSLEnabled=true, adds a
	 * CONFIDENTIAL transport guarantee to the first security-constraint in
	 * webapps/ROOT/WEB-INF/web.xml that has an auth-constraint and no user-data-constraint. The
	 * new document goes to web_temp.xml first and replaces web.xml only after the old file is
	 * deleted. Any failure is logged and swallowed.
	 */
	public void redirectionFix() throws Exception {
		logger.log(Level.INFO,"Inside RedirectionFIx");
		try {
			String serverHome = System.getProperty("server.dir");
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			// Any external DTD or entity is resolved to an empty localhost.dtd created in the
			// working directory, so parsing server.xml and web.xml does not load the referenced
			// resource.
			builder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					try {
						new File("localhost.dtd").createNewFile();
						return new InputSource(new FileInputStream("localhost.dtd"));
					}catch(Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			});

			File f=new File(serverHome+File.separator+"conf"+File.separator+"server.xml");
			Document doc = builder.parse(f);
			NodeList nL = doc.getElementsByTagName("Connector");
			for(int i=0;i<nL.getLength();i++) {
				String ssl = ((Element)nL.item(i)).getAttribute("SSLEnabled");
				logger.log(Level.INFO,"RedirectionFix----------number of connectors value: {0}",nL.getLength());
				// The first SSL connector decides: the break after this block ends the scan
				// whether or not web.xml needed a change, and with any connector count other than
				// two nothing is changed.
				if(ssl.equals("true") && nL.getLength() == 2) {

					logger.log(Level.INFO,"RedirectionFix----------SSL ENABLED, its value is true AND 2 CONNECTORS PRESENT");
					String inputPath = serverHome+File.separator+"webapps"+File.separator+"ROOT"+File.separator+"WEB-INF"+File.separator;
					File source = new File(inputPath+"web.xml");
					File temp = new File(inputPath+"web_temp.xml");
					Document docu = builder.parse(source);
					NodeList nodeList = docu.getElementsByTagName("security-constraint");
					for(int j = 0; j < nodeList.getLength(); j++)
					{
						// flag adds one for each auth-constraint child and subtracts one for each
						// user-data-constraint child, so one auth-constraint and no transport rule
						// gives 1.
						int flag = 0;
						Node node = nodeList.item(j);
						NodeList children = ((Element)node).getChildNodes();
						for(int k=0;k<children.getLength();k++) {
							Node nC = children.item(k);
							if(nC.getNodeName().equals("auth-constraint")) {
								flag++;
							}
							if(nC.getNodeName().equals("user-data-constraint")) {
								flag--;
							}
						}
						logger.log(Level.INFO,"RedirectionFix----------flag value: {0}",flag);
						if(flag == 1)
						{
							logger.log(Level.INFO,"RedirectionFix----------Need to update web.xml");
							Element userDataConstraint = docu.createElement("user-data-constraint");
							Element transportGuarantee = docu.createElement("transport-guarantee");
							transportGuarantee.appendChild(docu.createTextNode("CONFIDENTIAL"));
							userDataConstraint.appendChild(transportGuarantee);
							node.appendChild(userDataConstraint);
							Writer fstream = new OutputStreamWriter(new FileOutputStream(temp),StandardCharsets.UTF_8);
							TransformerFactory transformerFactory = TransformerFactory.newInstance();
							Transformer transformer = transformerFactory.newTransformer();
							transformer.setOutputProperty(OutputKeys.INDENT, "yes");
							DOMSource domSource = new DOMSource(docu);
							StreamResult streamResult = new StreamResult(fstream);
							transformer.transform(domSource,streamResult);
							fstream.flush();
							fstream.close();
							// If the old file cannot be deleted, web.xml is left as it was and
							// web_temp.xml stays beside it.
							if(source.delete()) {
								logger.log(Level.INFO,"RedirectionFix----------deleted old xml file successfully");
								temp.renameTo(source);
								logger.log(Level.INFO,"RedirectionFix----------renamed web_temp to web.xml successfully");
							}
							logger.log(Level.INFO,"RedirectionFix----------success");
							break;
						}
					}
					break;
				}
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Failed in Redirection Fix",e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * On a 64-bit install according to conf/sdpArchitecture.xml, replaces lib/wrapper.jar with
	 * 64bit/lib/wrapper.jar when that source exists; errors are printed and ignored.
	 */
	public void copyWrapperjar_64bit()
	{
		try
		{
			String xmlFileName = "sdpArchitecture.xml";
			String nodeName = "SERVICEDESK_DATA";
			logger.log(Level.INFO,"coping the wrapper.jar 64 bit ");
			String processorArchitecture = getArchitecture(xmlFileName, nodeName);
			if(processorArchitecture != null && processorArchitecture.equals("64"))
			{
				File srcPath  = new File("64bit"+File.separator+"lib"+File.separator+"wrapper.jar");
				File destPath = new File("lib"+File.separator+"wrapper.jar");
				if( srcPath.exists() == true)
				{
					logger.log(Level.INFO,"wrapper.jar 64 bit {0}",srcPath);
					FileUtils.copyFile(srcPath, destPath);
				}
			}
		}catch(Exception e){ e.printStackTrace(); }
	}

	/**
	 * Writes ser into STATUS on every ServerStatus row through DataAccessUtil; isCorrectInstance
	 * reads this column later.
	 */
	public void setServerStatus(Integer ser)throws Exception
	{
		UpdateQuery updateQuery = new UpdateQueryImpl("ServerStatus");
		updateQuery.setUpdateColumn("STATUS", ser);
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * Creates Patch/upgradeFail.lock under server.dir. An existing file is left as it is, and a
	 * missing Patch folder makes createNewFile throw IOException.
	 */
	public void createLockFile() throws IOException {
		String path = System.getProperty("server.dir")+File.separator+"Patch"+File.separator+"upgradeFail.lock";
		File f = new File(path);
		f.createNewFile();
	}

	/**
	 * A missing lock file is fine; a failed delete is only logged.
	 */
	public void deleteLockFile() {
		String path = System.getProperty("server.dir")+File.separator+"Patch"+File.separator+"upgradeFail.lock";
		File f = new File(path);
		if(f.exists()) {
			if(!f.delete()) {
				logger.log(Level.SEVERE,"AEPatchInstallationStateTracker: upgradeFail.lock file deletion failed");
			}
		}
	}

	/**
	 * Updates every UpgradeHistory row that getCriteriaForUpgradeHistory selects for ppmBuildNo
	 * with the status id, end time, upgrade type and host name. UPGRADE_START_TIME comes from the
	 * validationStartTime value in StateKeeper, and TOTAL_TIME is written only when totalTime is
	 * given.
	 */
	public void updateUpgradeStatus(String status, int ppmBuildNo, Date date,String upgradeType, String totalTime) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("UpgradeHistory");
		Criteria cr = getCriteriaForUpgradeHistory(ppmBuildNo);
		updateQuery.setCriteria(cr);
		updateQuery.setUpdateColumn("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status));
		updateQuery.setUpdateColumn("UPDATED_ON", date.getTime());
		updateQuery.setUpdateColumn("UPGRADE_TYPE",upgradeType);
		updateQuery.setUpdateColumn("UPGRADE_END_TIME", date.getTime());
		updateQuery.setUpdateColumn("UPGRADE_START_TIME", StateKeeper.getStateValue("validationStartTime"));
		updateQuery.setUpdateColumn("HOST_NAME", InetAddress.getLocalHost().getHostName());
		if(totalTime != null) {
			updateQuery.setUpdateColumn("TOTAL_TIME",totalTime);
		}
		DataAccessUtil.getInstance().update(updateQuery);
	}

	/**
	 * A build number not divisible by 10, such as 14621, counts as a hotfix; 14620 does not.
	 */
	public boolean isHotfixPPM(long buildNo) {
		return buildNo % 10 != 0;
	}

	/**
	 * A nonzero last digit gives au.Security (14621); otherwise a nonzero tens digit gives
	 * au.ServicePack (14620); otherwise the result is au.FeaturePack (14600).
	 */
	public String findPPMTypeFromBuildNo(long buildNo) {
		return buildNo % 10 != 0 ? "au.Security" : buildNo % 100 != 0 ? "au.ServicePack" : "au.FeaturePack";
	}

	/**
	 * Selects history rows whose TO equals ppmBuildNo and whose status is either unset or none of
	 * removed-from-server, removed-from-local and latest-version. Rows for patches that were
	 * dropped are therefore neither updated nor reused.
	 */
	public Criteria getCriteriaForUpgradeHistory(long ppmBuildNo) {
		ArrayList<Object> rejected = new ArrayList<>();
		rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromServer"));
		rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.patchRemovedFromLocal"));
		rejected.add(SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.latestVersion"));
		Criteria cr = new Criteria(Column.getColumn("UpgradeHistory", "TO"), ppmBuildNo, QueryConstants.EQUAL);
		Criteria cr1 = new Criteria(Column.getColumn("UpgradeHistory", "STATUSID"), rejected.toArray(), QueryConstants.NOT_IN);
		cr1 = cr1.or(new Criteria(Column.getColumn("UpgradeHistory","STATUSID"), null, QueryConstants.EQUAL));
		cr = cr.and(cr1);
		return cr;
	}

	/**
	 * Inserts one manual UpgradeHistory row and returns the UPGRADEID assigned on insert.
	 * buildType SP gives a service pack and FP a feature pack; BASED_ON_BUILD_NUMBER derives the
	 * type from the build digits through findPPMTypeFromBuildNo, and any other value gives
	 * au.Security. A patchNumber of 0 leaves PATCH_NUMBER unset.
	 */
	public Long addUpgradeHistoryRow(long oldBuildNo,long ppmBuildNo,String ppmName,String status,Date date,int patchNumber,String buildType) throws Exception {
		Row r = new Row("UpgradeHistory");
		r.set("FROM", oldBuildNo);
		r.set("TO", ppmBuildNo);
		r.set("PATCH_NAME", ppmName);
		r.set("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status));
		r.set("UPDATED_ON", date.getTime());
		r.set("UPGRADE_TYPE", "au.manual");
		String ppmType;
		if (!buildType.equals("BASED_ON_BUILD_NUMBER")) {
			ppmType = buildType.equals("SP") ? "au.ServicePack" : (buildType.equals("FP") ? "au.FeaturePack" : "au.Security");
		} else {
			ppmType = findPPMTypeFromBuildNo(ppmBuildNo);
		}
		r.set("PPM_TYPE",ppmType);
		if(patchNumber!=0) {
			r.set("PATCH_NUMBER", patchNumber);
		}
		DataObject upgradeDO = new WritableDataObject();
		upgradeDO.addRow(r);
		upgradeDO= ResourcesUtil.getInstance().add(upgradeDO);
		return (Long) upgradeDO.getRow("UpgradeHistory").getLong("UPGRADEID");
	}

	/**
	 * On Windows, which means os.name contains Windows, shell scripts are removed from the fixed
	 * tool and bin folders; on any other system Windows binaries and scripts are removed instead.
	 */
	public void cleanupFiles() throws Exception {
		String osName = System.getProperty("os.name");
		if(osName.indexOf("Windows") >= 0) {
			cleanUpWindowsBuild();
		}
		else {
			cleanupLinuxBuild();
		}
	}

	/**
	 * Only the top level of each listed folder is touched, and folders that do not exist are
	 * skipped.
	 */
	private void cleanUpWindowsBuild() throws Exception {
		String serverHome = System.getProperty("user.dir");
		ArrayList<File> directoryList = new ArrayList<File>();

		directoryList.add(new File(serverHome+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"fos"));
		directoryList.add(new File(serverHome+File.separator+"server"));
		directoryList.add(new File(serverHome+File.separator+"server"+File.separator+"tools"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"dbmigration"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"mysql"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"postgres"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"sanitytest"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"bin"));

		for (int i = 0; i < directoryList.size(); i++) {
			File directory = directoryList.get(i);
			if (directory.exists() && directory.isDirectory()) {
				deleteFiles(directory, "sh");
			}
		}
	}

	/*
	 * Deletes the .bat, .exe, .dll and .vbs files from the product directories listed below on Linux.
	 */
	private void cleanupLinuxBuild() throws Exception {
		// Each of the four extensions is deleted, non-recursively, from each listed folder that
		// exists.
		String serverHome = System.getProperty("user.dir");
		ArrayList<File> directoryList = new ArrayList<File>();
		directoryList.add(new File(serverHome+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"bin"+File.separator+"scripts"));
		directoryList.add(new File(serverHome+File.separator+"fos"));
		directoryList.add(new File(serverHome+File.separator+"server"));
		directoryList.add(new File(serverHome+File.separator+"server"+File.separator+"tools"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"dbmigration"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"mysql"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"postgres"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"tools"+File.separator+"sanitytest"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"fos"+File.separator+"tools"));
		directoryList.add(new File(serverHome+File.separator+"lib"+File.separator+"64bit"+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"lib"+File.separator+"phantomjs"+File.separator+"winphantomjs"));
		directoryList.add(new File(serverHome+File.separator+"lib"+File.separator+"phantomjs"+File.separator+"phantomjszip"+File.separator+"phantomjs-1.9.8-windows"));
		directoryList.add(new File(serverHome+File.separator+"bin"));
		directoryList.add(new File(serverHome+File.separator+"lib"));
		directoryList.add(new File(serverHome+File.separator+"lib"+File.separator+"64bit"));
		directoryList.add(new File(serverHome+File.separator+"lib"+File.separator+"64bit"+File.separator+"native"));
		directoryList.add(new File(serverHome+File.separator+"conf"+File.separator+"scripts"));
		directoryList.add(new File(serverHome+File.separator+"conf"+File.separator+"Helpdesk"));
		directoryList.add(new File(serverHome+File.separator+"agent"));

		ArrayList<String> extensionToBeRemoved = new ArrayList<String>();
		extensionToBeRemoved.add("bat");
		extensionToBeRemoved.add("exe");
		extensionToBeRemoved.add("dll");
		extensionToBeRemoved.add("vbs");

		for (int i = 0; i < directoryList.size(); i++) {
			File directory = directoryList.get(i);
			if (directory.exists() && directory.isDirectory()) {
				for (int j = 0; j < extensionToBeRemoved.size(); j++) {
					deleteFiles(directory, extensionToBeRemoved.get(j));
				}
			}
		}

	}

	/*
	 * Method to delete specific files
	 */
	private void deleteFiles(File dir, String extension) throws Exception {
		// The filter is built from the extension alone; delete results are ignored, so a file that
		// cannot be removed stays without any error.
		if (dir.isDirectory()) {
			File[] fileList = dir.listFiles(new FileNameFilter(null, extension));
			for (File f : fileList) {
				f.delete();
			}
		}
	}

	/**
	 * Reads the UpdateManager-Version attribute from the manifest of the installer jar under
	 * server.home/lib. A missing attribute or an unreadable jar gives 0; a non-numeric value
	 * throws NumberFormatException to the caller.
	 */
	public int getUMVersion() {
		String sourceJARFile = System.getProperty("server.home")+File.separator+"lib"+File.separator+"AdventNetUpdateManagerInstaller.jar";
		try (JarFile jarFile = new JarFile(sourceJARFile)) {
			String version = jarFile.getManifest().getMainAttributes().getValue("UpdateManager-Version");
			return version!=null ? Integer.parseInt(version): 0;
		} catch (IOException e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			return 0;
		}
	}

	/**
	 * Initialize the Mickey DB
	 * @throws Exception
	 */
	public void initializeMickeyDB() throws Exception {
		// Any failure while starting the database or the persistence layer is logged with its
		// stack trace and rethrown, so the caller can stop.
		try {
			PersistenceInitializer.initializeDB(Paths.get(UpdateManagerUtil.getHomeDirectory(),"conf").toString());
			PersistenceInitializer.initializeMickey(false, false);
			}catch(Exception e) {
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Stop the Mickey DB after reset Open Connections.
	 * @throws Exception
	 */
	public void resetMickeystopDB() throws Exception {
		try {
			PersistenceInitializer.resetMickey(false);
			PersistenceInitializer.stopDB();
		}catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Returns the old build cached in StateKeeper. An empty value means it was never stored, so it
	 * is read from the installation and stored first; later calls return that same number.
	 */
	public int getOldBuildNumberInStateKeeper() {
		String buildNo = StateKeeper.getStateValue("oldBuildNo");

		int oldBuildNo;

		if (buildNo.equals("")) {
			oldBuildNo = Integer.parseInt(setOldBuildNumberInStateKeeper());
		} else {
			oldBuildNo = Integer.parseInt(buildNo);
		}

		return oldBuildNo;
	}

	/**
	 * Repeats the constructor's setup so the build number can be read without an instance, then
	 * stores it under oldBuildNo.
	 */
	public String setOldBuildNumberInStateKeeper() {
		System.setProperty("server.dir","." + File.separator);
		SDDataManager.setStandAlone(true);

		String oldBuildNo = SDDataManager.getInstance().getBuildNumber();
		StateKeeper.set("oldBuildNo", oldBuildNo);

		return oldBuildNo;
	}

	public void setTimeInStateKeeper(String key, Date date) {
		StateKeeper.set(key, String.valueOf(date.getTime()));
	}

	/**
	 * Names the status file once per upgrade. The first call builds
	 * upgradeStatus_<old>_<new>_<millis>.txt, for example upgradeStatus_14600_14620_<millis>.txt,
	 * and stores it; later calls return the stored name, so every status line lands in one file.
	 */
	public String getStatusFilePathFromStateKeeper(int ppmBuildNo) {
		String statusFilePath = StateKeeper.getStateValue("statusFilePath");

		if (statusFilePath.equals("")) {
			int oldBuildNo = getOldBuildNumberInStateKeeper();
			statusFilePath = "upgradeStatus_" + oldBuildNo + "_" + ppmBuildNo + "_" + System.currentTimeMillis() + ".txt";

			StateKeeper.set("statusFilePath", statusFilePath);
		}

		return statusFilePath;
	}

	/**
	 * Replaces everything from the first dash on in the PARAMVALUE of the GlobalConfig row named
	 * paramName, so 14600-3 with 5 becomes 14600-5, and a value without a dash such as 14600 also
	 * becomes 14600-5. A missing row changes nothing; failures are logged and rethrown.
	 */
	public void setAEBuildNoInGC(String paramName, long paramValue) throws DataAccessException {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
			sq.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
			sq.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), paramName, QueryConstants.EQUAL));
			DataObject dataObject = DataAccess.get(sq);
			if (dataObject.containsTable("GlobalConfig")) {
				Row r = dataObject.getRow("GlobalConfig");
				String oldValue = r.getString("PARAMVALUE");

				r.set("PARAMVALUE", oldValue.split("-")[0] + "-" + paramValue);
				dataObject.updateRow(r);
				DataAccess.update(dataObject);
			}
		} catch (Exception d) {
			logger.log(Level.SEVERE, d.getMessage(), d);
			throw d;
		}
	}

	/**
	 * Formats endTime - startTime as hh:mm:ss with uncapped hours: 3725000 ms gives 01:02:05 and
	 * 90000000 ms gives 25:00:00.
	 */
	public String getTotalTime(long startTime, long endTime) {
		long millis = endTime - startTime;

		return String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours(millis),
				TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
				TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1)
				);
	}

	/**
	 * Appends one JSON line per state change to logs/<oldBuild>/<status file>, records the state
	 * in the history tables through addPatchStatus, and keeps validation start, validation end and
	 * installation start in StateKeeper. On completion, or on any state whose name contains
	 * FAILED, it also writes the total validation and installation times and updates the
	 * UpgradeHistory row.
	 */
	public void writeToStatusFile(final String ppmPath, PatchInstallationState patchInstallationState,int ppmBuildNo, int patchVersion,String buildType) throws Exception {
		String statusFilePath = getStatusFilePathFromStateKeeper(ppmBuildNo);
		int oldBuildNo = getOldBuildNumberInStateKeeper();
		// When the log folder for the old build is missing, logging is reinitialised under the
		// update manager home with log.enabled set to false.
		if(!new File("logs" + File.separator + oldBuildNo).exists()) {
			System.setProperty("log.enabled", "false");
			logger.log(Level.SEVERE,"log.enabled is set to false");
			logger.log(Level.SEVERE,"initLog started");
			UpdateManager.initLog(UpdateManagerUtil.getHomeDirectory(), "conf");
			logger.log(Level.SEVERE,"initLog completed");
		}
		try (BufferedWriter out = new BufferedWriter(new FileWriter("logs"+ File.separator + oldBuildNo+ File.separator + statusFilePath, true))) {
			File ppmFile = new File(ppmPath);
			String ppmName = ppmFile.getName();
			String upgradeType;
			if(UpdateManager.isInvokedFromAutoUpgrade()) {
				upgradeType = "au.auto";
			}
			else {
				upgradeType = "au.manual";
			}
			JSONObject status = new JSONObject();
			SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			Date date = new Date();
			status.put("date", formatter.format(date));
			status.put("newVersion", ppmBuildNo);
			status.put("status", patchInstallationState);
			status.put("upgradeType", upgradeType);
			out.write(status.toString());
			out.write("\n");

			addPatchStatus(date,patchInstallationState.toString(),ppmName,ppmBuildNo,patchVersion,upgradeType,buildType);
			// Only the first PATCH_INSTALLATION_STARTED sets the installation start, so a repeated
			// start keeps the original time.
			if (patchInstallationState.equals(PatchInstallationState.PATCH_INSTALLATION_STARTED) && StateKeeper.getStateValue("installationStartTime").equals("")) {
				setTimeInStateKeeper("installationStartTime", date);
			}
			else if(patchInstallationState.equals(PatchInstallationState.PATCH_INSTALLATION_COMPLETED) || patchInstallationState.toString().contains("FAILED")) {
				String validationStartTime = StateKeeper.getStateValue("validationStartTime");
				String validationEndTime = StateKeeper.getStateValue("validationEndTime");
				if(!validationStartTime.equals("")) {
					// A failure before validation completed has no stored end time, so the current
					// time closes the validation span.
					if(validationEndTime.equals("")) {
						validationEndTime = String.valueOf(date.getTime());
					}

					String validationTime = getTotalTime(Long.parseLong(validationStartTime), Long.parseLong(validationEndTime));
					writeTotalTimeInStatusFile(out, validationTime, "Total_Validation_Time");
				}

				String installationStartTime = StateKeeper.getStateValue("installationStartTime");
				String installationTime = null;
				if(!installationStartTime.equals("")) {
					installationTime = getTotalTime(Long.parseLong(installationStartTime), date.getTime());
					writeTotalTimeInStatusFile(out, installationTime, "Total_Installation_Time");
				}
				// For a failed state the status passed on is null.
				String patchStatus = patchInstallationState.equals(PatchInstallationState.PATCH_INSTALLATION_COMPLETED) ? "au.installationCompleted" : null;
				updateUpgradeStatus(patchStatus,ppmBuildNo,date,upgradeType,installationTime);
			}
			else if(patchInstallationState.equals(PatchInstallationState.PATCH_VALIDATION_STARTED)) {
				setTimeInStateKeeper("validationStartTime", date);
			}
			else if(patchInstallationState.equals(PatchInstallationState.PATCH_VALIDATION_COMPLETED)) {
				setTimeInStateKeeper("validationEndTime", date);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Appends a JSON line holding the current date and the duration under the key totalTimeOf, for
	 * example Total_Installation_Time with 00:12:30.
	 */
	public void writeTotalTimeInStatusFile(BufferedWriter out, String timeTaken, String totalTimeOf) throws IOException {
		JSONObject status = new JSONObject();
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		status.put("date", formatter.format(new Date()));
		status.put(totalTimeOf, timeTaken);
		out.write(status.toString());
		out.write("\n");
	}

	/**
	 * Finds the UpgradeHistory row for ppmBuildNo; for a manual upgrade that has none yet
	 * (upgradeId 0), it first creates one with a null status. A history row is added only when the
	 * state is PATCH_INSTALLATION_COMPLETED or maps to a known status id; other states are
	 * skipped. Errors are logged and rethrown.
	 */
	public void addPatchStatus(Date date,String status,String ppmName,int ppmBuildNo,int patchVersion,String upgradeType,String buildType) throws Exception {
		try {
			//for adding each row in patchInstallationStatusHistory, that particular upgradeId is fetched from upgradeHistory table.
			Criteria cr = getCriteriaForUpgradeHistory(ppmBuildNo);
			long upgradeId = SDAutoUpgradeUtil.getInstance().getUpgradeIdFromDo(cr);
			if(upgradeId == 0 && upgradeType.equals("au.manual")){
				int oldBuildNo =getOldBuildNumberInStateKeeper();
				upgradeId = this.addUpgradeHistoryRow(oldBuildNo, ppmBuildNo, ppmName, null, date,patchVersion,buildType);
			}
			// An automatic upgrade with no matching history row still has upgradeId 0 at this
			// point.
			if(Objects.equals(status, "PATCH_INSTALLATION_COMPLETED") || SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status) != null){
				DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
				Row r = new Row("PatchInstallationStatusHistory");
				r.set("UPGRADEID",upgradeId);
				r.set("PATCH_VERSION", ppmBuildNo);
				r.set("UPDATEDON", date.getTime());
				//statuses other than completion are marked internal; completion is stored as au.installationCompleted.
				if(!status.equals("PATCH_INSTALLATION_COMPLETED")) {
					r.set("ISINTERNAL", true);
					r.set("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName(status));
				}
				else{
					r.set("STATUSID", SDAutoUpgradeUtil.getInstance().getStatusIdOrName("au.installationCompleted"));
				}
				dataObject.addRow(r);
				ResourcesUtil.getInstance().add(dataObject);
			}
		}catch(Exception e){
			logger.log(Level.SEVERE,e.getMessage(),e);
			throw e;
		}
	}

	protected void deleteUnusedPreFileList(List<String> list) throws Exception{
		deleteUnusedFiles(list);
	}

	/**
	 * Adds fixed leftovers to the caller's list before deleting: the permission batch files on
	 * every system, the other platform's launcher variant according to os.name, and the esapi
	 * folder. ESAPI.properties is listed before its folder because deleteUnusedFiles removes a
	 * folder only when it is empty.
	 */
	protected void deleteUnusedPostFileList(List<String> list) throws Exception{
		list.add("bin"+File.separator+"setAppPermission.bat");
		list.add("bin"+File.separator+"scripts"+File.separator+"setAppPermission_Internal.bat");
		if(System.getProperty("os.name").indexOf("Windows") == -1) {
			list.add("lib"+File.separator+"native"+File.separator+"libwrapper.so");
			list.add("bin"+File.separator+"scripts"+File.separator+"UpdMgr.bat_new");
		} else {
			list.add("bin"+File.separator+"UpdateManager.sh_new");
		}

		//Delete the esapi folder under lib
		list.add("lib"+File.separator+"esapi"+File.separator+"ESAPI.properties");
		list.add("lib"+File.separator+"esapi");
		deleteUnusedFiles(list);

	}
	/**
	 * For Patch only, adds every file and folder under it except specs.xml, inf.xml, README.html,
	 * readMeVersion.props and anything inside a logs folder, then deletes the list. Any other
	 * source name deletes only the caller's entries.
	 */
	protected void deleteUnusedPostFileList(String sourceDirectoryName, List<String> list) throws IOException {
		ArrayList<String> includeFile = new ArrayList<>();
		ArrayList<String> includeDir = new ArrayList<>();
		ArrayList<String> excludeFile = new ArrayList<>();
		ArrayList<String> excludeDir = new ArrayList<>();
		if(sourceDirectoryName.equals("Patch")) {
			File sourceDirectory = new File(sourceDirectoryName);
			try {
				if(sourceDirectory.exists() && sourceDirectory.isDirectory()) {
					// Pattern.matches must match the whole path string, hence the leading .* on
					// each pattern.
					excludeFile.add(".*"+"specs\\.xml");
					excludeDir.add(".*"+"logs");
					excludeFile.add(".*"+"inf\\.xml");
					excludeFile.add(".*"+"README\\.html");
					excludeFile.add(".*"+"readMeVersion\\.props");
					list.addAll(getFileListBasedOnCriteria(sourceDirectory,includeFile,includeDir,excludeFile,excludeDir));
				}
			}
			finally {
				includeFile = new ArrayList<>();
			}
		}
		deleteUnusedFiles(list);
		}


	/**
	 * Relative names resolve against the working directory. A folder is deleted only when empty,
	 * so callers list contents before their folder; anything else goes to forceDelete. A failure
	 * is logged and the loop goes on.
	 */
	public static void deleteUnusedFiles(List<String> list) {
		for (String fileName : list) {
			try {
				File file = new File(fileName);
				if(file.isDirectory()) {
					if( file.listFiles() == null || file.listFiles().length == 0) {
						FileUtils.forceDelete(new File(fileName));
					}
				}
				else {
					FileUtils.forceDelete(new File(fileName));
				}
			}
			catch (Exception e) {
				logger.log(Level.INFO," Unable to delete the file, please do it manually" + fileName);
			}
		}
	}

	/**
	 * Walks sourceDirectory recursively and returns absolute paths, listing a folder's contents
	 * before the folder itself, which is the order deleteUnusedFiles needs. An excluded folder is
	 * neither listed nor entered, and a null or unreadable folder gives an empty list.
	 */
	public static List<String> getFileListBasedOnCriteria(File sourceDirectory, ArrayList<String> includeFile, ArrayList<String> includeDir, ArrayList<String> excludeFile, ArrayList<String> excludeDir){
		List<String> list = new ArrayList<String>();
		if (sourceDirectory != null && sourceDirectory.listFiles()!=null) {
			for (File subFile : sourceDirectory.listFiles()) {
				if(subFile.isDirectory()) {
					if(doesDirectorySatisfyTheCriteria(subFile.toString(), includeDir, excludeDir)) {
						list.addAll(getFileListBasedOnCriteria(subFile,includeFile,includeDir,excludeFile,excludeDir));
						list.add(subFile.getAbsolutePath());
					}
				}
				else {
					if(doesFileSatisfyTheCriteria(subFile.toString(), includeFile, excludeFile)) {
						list.add(subFile.getAbsolutePath());
					}
				}
			}
		}
		return list;
	}

	/**
	 * An empty includeDir admits every name; otherwise the name must fully match one include
	 * pattern and no exclude pattern. With exclude .*logs, Patch/logs is rejected and Patch/tmp
	 * accepted. The size()==0 clause lets the loop run once in the empty case.
	 */
	private static Boolean doesDirectorySatisfyTheCriteria(String directoryName, ArrayList<String> includeDir, ArrayList<String> excludeDir){
		for (int i = 0; i < includeDir.size() || includeDir.size() == 0 ; i++) {
			if(includeDir.size() == 0 || Pattern.matches(includeDir.get(i), directoryName) ) {
				for (String patternExclude : excludeDir) {
					if(Pattern.matches(patternExclude, directoryName)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same rule as for folders, applied to file paths.
	 */
	private static Boolean doesFileSatisfyTheCriteria(String fileName, ArrayList<String> includeFile, ArrayList<String> excludeFile) {
		for (int i = 0; i < includeFile.size() || includeFile.size() == 0; i++) {
			if(includeFile.size() == 0 || Pattern.matches(includeFile.get(i), fileName) ) {
				for (String patternExclude : excludeFile) {
					if(Pattern.matches(patternExclude, fileName)) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Overwrites the Password_Policy value in the XML diff with the value currently in the
	 * database, so the existing setting is kept. The diff is handed back through setXMLDiffDO only
	 * when no exception occurs; failures are logged and not rethrown.
	 */
	public void disablePasswordPolicy(XmlChangeNotifyObject doXmlObject) throws Exception {
		logger.log(Level.INFO, "disablePasswordPolicy method invoked");
		try{
			DataObject diffDO = doXmlObject.getXMLDiffDO();
			logger.log(Level.INFO, "disablePasswordPolicy diffDO "+diffDO);
			if(diffDO != null && diffDO.containsTable("GlobalConfig")){
				Criteria pwdCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Password_Policy",QueryConstants.EQUAL);
				DataObject dobj = DataAccess.get("GlobalConfig", pwdCriteria);
				String nonloginStatus = (String) dobj.getRow("GlobalConfig").get("PARAMVALUE");
				Row appRow = diffDO.getRow("GlobalConfig", pwdCriteria);
				if(appRow != null) {
					appRow.set("PARAMVALUE", nonloginStatus);
					diffDO.updateRow(appRow);
				}
				logger.log(Level.INFO,"disable the password-policy after modified the diffDO "+diffDO);
			}
			doXmlObject.setXMLDiffDO(diffDO);
		}catch(Exception ex){
			logger.log(Level.SEVERE," Excecption occurs while retaining the password policy configuration {0}",ex.getMessage());
		}
	}

	/**
	 * Registers tableName for moduleName and helpdeskID in DynamicTables with a single insert.
	 */
	public void addDyanmicTableEntry(String moduleName, String tableName, Long helpdeskID) throws Exception {
		logger.log(Level.INFO,"Inside method of addDyanmicTableEntry --> moduleName : "+moduleName+"; tableName : "+tableName+"; helpdeskID : "+helpdeskID);
		DataObject dObject = DataAccess.constructDataObject();
		Row rowObj = new Row("DynamicTables");
		rowObj.set("TABLENAME", tableName);
		rowObj.set("MODULE", moduleName);
		rowObj.set("HELPDESKID", helpdeskID);
		dObject.addRow(rowObj);
		DataAccess.add(dObject);
	}

	/**
	 * Deletes the DynamicTables rows that match both tableName and helpdeskID.
	 */
	public void deleteDynamicTableEntry(String tableName, Long helpdeskID) throws Exception {
		logger.log(Level.INFO,"Inside method of deleteDynamicTableEntry --> tableName : "+tableName+"; helpdeskID : "+helpdeskID);
		Criteria cri = new Criteria(Column.getColumn("DynamicTables", "TABLENAME"),tableName, QueryConstants.EQUAL);
		cri = cri.and(Column.getColumn("DynamicTables", "HELPDESKID"),helpdeskID, QueryConstants.EQUAL);
		DataAccess.delete(cri);
	}
}
