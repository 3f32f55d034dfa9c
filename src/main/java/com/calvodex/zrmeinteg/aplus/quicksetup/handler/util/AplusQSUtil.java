/*
 * Keeps the state of a multi-step setup (pre-checks, download, install, integration) in one JSON
 * object, aplusJson, mirrored to meaplus/quicksetupinfo.json under a home directory taken from the
 * working directory. Most values are also copied into public static fields, so every caller shares
 * one snapshot. getInstance builds the paths once, loads the file or seeds defaults, excludes
 * local hosts from the proxy, and starts a 3-second timer that polls currentAction. Pre-check
 * methods and setters record flags and localized messages through addAplusAttribute, which changes
 * only memory; saveToJsonFile must be called to persist them. Network helpers try a direct
 * connection first, then a configured or system proxy, and then retry once.
 */
package com.calvodex.zrmeinteg.aplus.quicksetup.handler.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Downloader;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.Installer;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.SyncInitiator;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in static fields, so all callers see the same JSON and paths; the single
 * instance mainly carries the synchronized methods that change aplusJson.
 */
public class AplusQSUtil implements AplusQSConstants {
	
	/**
	 * Assigned in getInstance, so getInstance must run before any static helper here is used,
	 * because they all log through this field.
	 */
	private static Logger logger = null;
	/**
	 * Created once, and only while it is null; getInstance reloads its JSON whenever the meaplus
	 * directory has disappeared.
	 */
	private static AplusQSUtil aplusQSUtil = null;
	public static SDResourceBundle bnd = null;
	/**
	 * In-memory copy of quicksetupinfo.json. Values written through addAplusAttribute are stored
	 * as strings, and nothing reaches disk until saveToJsonFile or writeToJsonFile runs.
	 */
	public static JSONObject aplusJson = null;
	
	/**
	 * Localized success text. Every stage message is compared against it: FlowScreenTask stops
	 * polling as soon as a download, install or integ message differs from it.
	 */
	public static String successMessage = "";
	public static String supportZipMsg = "";
	/**
	 * Selects the https scheme in getAPlusURL; nothing in this class changes it.
	 */
	public static boolean isSSH = true;
	public static String pluginHostName = null;
	public static String pluginIpAddress= null;
	public static String pluginHomeDir = null;
	public static String installLogFilePath = null;
	public static String issLocation = null;
	public static String osType = null;
	public static String aplusProductCode = null;
	/**
	 * Compared against freeSpace*1000 in CheckSpaceAvailabilty. It is replaced by the creator
	 * inputs or by the stored JSON, and becomes 0 when the JSON lacks the key.
	 */
	public static double spaceRequired = 50000;
	public static String testDownloadUrl = null;
	public static String version = null;
	public static String downloadBuildUrl = null;
	public static String issFileUrl = null;
	public static String issFileSize = null;
	public static String issFileName = null;
	public static String sourceFile = null;
	/**
	 * -1 marks an unknown size until setSourceFile or the stored JSON supplies one.
	 */
	public static long sourceFileTotalSize = -1;
	
	public static boolean isCreatorInputSet = false;
	public static int syncInterval = 1;
	
	public static String installType = null;
	public static String aplusAdminEmail = null;
	/**
	 * Default port; configureAplusPort keeps it only when nothing answers on it locally.
	 */
	public static String aplusPort = "8443";
	
	public static String executablePath = null;
	/**
	 * Counter raised by setDownloadChkCount and reloaded from the JSON, with 0 when the key is
	 * missing.
	 */
	public static int downloadChkCount = 0;
	
	/**
	 * Absolute path of quicksetupinfo.json, fixed once by initializeVariables; every JSON read and
	 * write goes through it.
	 */
	private static String fpathName = null;
	/**
	 * getInstance tests this directory on every call, so deleting it (removeMEAPlussDir) forces a
	 * reload and a reseed of the JSON.
	 */
	private static File meplusDir = null;
	
	/**
	 * Null means no polling is scheduled; invokeFlowScreenTask creates it and stopFlowScreenTask
	 * nulls it so that a new one can be scheduled later.
	 */
	public static Timer timer = null;

	/**
	 * Reinitializes when there is no instance yet or the meaplus directory is gone. On the first
	 * call the short-circuit skips meplusDir, which is still null until initializeVariables sets
	 * it. After that the polling timer is (re)started on every call.
	 */
	public static AplusQSUtil getInstance() throws Exception{
		if(aplusQSUtil == null || !meplusDir.exists()) {							
			logger = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getZRLogger();

			// Paths and the bundle are computed only once; later reinitializations only reload the
			// JSON.
			if(aplusQSUtil == null){
				initializeVariables();
				aplusQSUtil = new AplusQSUtil();
			}
			// The timer is stopped because its JSON is about to be replaced. loadAplusJson then
			// recreates the directory through loadJsonFromFile and createNewDir and seeds the
			// defaults.
			if(!meplusDir.exists()) {
				stopFlowScreenTask();
			}
			aplusQSUtil.loadAplusJson();
			
			logger.log(Level.INFO, "[QSutil-isInstallationComplete] going to set bypass proxy configurations");
			// Appends the stored host name and IP to the no-proxy list, so requests to the locally
			// installed server skip any JVM-wide proxy that connectURL may have set.
			System.setProperty("http.nonProxyHosts", "localhost, 127.0.0.1,"+ aplusQSUtil.getString("pluginHostName") + ","+aplusQSUtil.getString("pluginIpAddress"));
			System.setProperty("https.nonProxyHosts","localhost, 127.0.0.1,"+ aplusQSUtil.getString("pluginHostName") + ","+aplusQSUtil.getString("pluginIpAddress"));
			
		}		
		// Runs on every call; it schedules only when no timer exists and currentAction is
		// download, install or integ.
		invokeFlowScreenTask();
		return aplusQSUtil;
	}
	
	/**
	 * Must run before any path-based method: it fixes pluginHomeDir, the JSON path and the meaplus
	 * directory, all derived from user.dir.
	 */
	static void initializeVariables() throws Exception {
		bnd = SDResourceBundle.getDefaultLocaleResourceBundle();
		successMessage = bnd.getString("sdp.common.success");
		
		pluginHostName = InetAddress.getLocalHost().getHostName();
		pluginIpAddress = InetAddress.getLocalHost().getHostAddress();
		
		String binDir = System.getProperty("user.dir");
		// Cuts user.dir just after the separator that starts "bin": "/opt/sd/bin" gives index 7
		// and "/opt/sd/". If no "bin" segment exists, indexOf returns -1, which yields "" and
		// makes every path relative.
		pluginHomeDir = binDir.substring(0, binDir.indexOf(File.separator+"bin")+1);
					
		fpathName = pluginHomeDir+"meaplus"+File.separator+"quicksetupinfo.json";
		issLocation = pluginHomeDir+"meaplus"+File.separator;
		
		meplusDir = new File(pluginHomeDir+File.separator+ "meaplus");
		
		supportZipMsg = bnd.getString("qsetup.tryagain.contact.support", new Object []{"/jsp/SupportLoading.jsp","_blank"});
		
	}

	/**
	 * A missing or empty file means a first run: defaults are written to disk at once. Otherwise
	 * the file's object replaces aplusJson. In both cases the static fields are then refilled from
	 * it.
	 */
	public synchronized void loadAplusJson() throws Exception {	
		logger.log(Level.INFO,"[QSutil-loadAplusJson] called..");
		JSONObject jsonObject = loadJsonFromFile();
		if(jsonObject == null || jsonObject.length() == 0) {
			aplusJson = new JSONObject();
			installType = "";
			setDefaultProps();
		} else {
			aplusJson = jsonObject;
		}
		feedFromAplusJson();
	}
	
	/**
	 * Detects the OS, derives the install log path for it, and writes the new object straight to
	 * the file. For 32-bit or unknown OS types installLogFilePath keeps its earlier value, and a
	 * null one is stored as "".
	 */
	public void setDefaultProps() throws Exception {
		logger.log(Level.INFO,"[QSutil-setDefaultProps] called.");
		aplusJson = new JSONObject();
		findOSType();
		addAplusAttribute("osType", osType);
		
		if(osType.equals("windows")) {		
			installLogFilePath = getServiceDeskHomeDir()+"meaplus"+File.separator+"aplusInstall.log";
		}
		else if(osType.equals("linux") || osType.equals("mac")) {
			// Ends in a wildcard file name, so this is a pattern and not a single file path.
			installLogFilePath = getAplusHomeDir()+ File.separator + "_CalvoDex Analytics Plus_installation"+ File.separator+"Logs"+File.separator+"CalvoDex_Analytics*.log"; 
		}
		addAplusAttribute("pluginHostName",pluginHostName);
		addAplusAttribute("pluginIpAddress",pluginIpAddress);
		addAplusAttribute("pluginHomeDir",getServiceDeskHomeDir());
		addAplusAttribute("installLogFilePath",installLogFilePath);
		
		addAplusAttribute("issLocation",issLocation);
		// Stored as the string "false"; getBoolean still reads it because org.json accepts
		// "true"/"false" strings.
		addAplusAttribute("canCalculateDownloadPercentage",false);
		addAplusAttribute("isInstallCmdExecuted",false);
		addAplusAttribute("isIntegInitiated",false);
		
		JSONObject aplusJsonCopy = aplusJson;
		// The copy is the same object reference; the write truncates and replaces the whole file
		// without the empty pass that saveToJsonFile makes.
		writeToJsonFile(aplusJsonCopy);
		logger.log(Level.INFO,"[QSutil-setDefaultProps] done with json:::: {0}",aplusJson);
	}
	
	/**
	 * Fetches the download inputs, picks the answer file by OS, stores everything and saves, then
	 * resolves the package. On failure it records one user message. The finally block always
	 * records and saves whether the inputs were obtained.
	 */
	public void setZCreatorInputs() throws Exception {
		logger.log(Level.INFO,"[QSutil-setZCreatorInputs] called.");
		try {
			// Marks screen "4" as the last loaded one and flags that the pre-check has started,
			// before any network work that could fail.
			addAplusAttribute("LastLoadedScreen","4");
			addAplusAttribute("isPreChkStarted",true);
			
			ZCreatorInputsGetter.getInstance().getInputsForAplusDownload();
			JSONObject zcreatorInputs = ZCreatorInputsGetter.getZcreatorInputsJson();
			aplusProductCode = zcreatorInputs.get("aplusProductCode").toString();
			spaceRequired = Double.parseDouble(zcreatorInputs.get("spaceRequired").toString());
			testDownloadUrl = zcreatorInputs.get("testDownloadUrl").toString();
			downloadBuildUrl = zcreatorInputs.get("downloadBuildUrl").toString();
			version = zcreatorInputs.get("version").toString();
			
			String tempFile = ""; 
			
			// ProgramFiles(x86) is set only on 64-bit Windows. Every other case, including Linux
			// and mac, gets the .properties answer file and its temp name.
			if(osType.equals("windows") && System.getenv("ProgramFiles(x86)") != null) {
				logger.log(Level.INFO, "[Aplusquickinfo] Setting 64 bit iss file...");
		    	issFileUrl = zcreatorInputs.get("windowsIssFile").toString();
		    	issFileSize = zcreatorInputs.get("windowsIssFileSize").toString();
		    	issFileName = "aPlusQuickSetup.iss";
		    	tempFile = "tempFile.iss";
		    } else {
		    	issFileUrl = zcreatorInputs.get("linuxIssFile").toString();
		    	issFileSize = zcreatorInputs.get("linuxIssFileSize").toString();
		    	issFileName = "aPlusQuickSetup.properties";
		    	tempFile = "tempFile.properties";
		    }
			
			addAplusAttribute("aplusProductCode", aplusProductCode);
			addAplusAttribute("spaceRequired", spaceRequired);
			addAplusAttribute("testDownloadUrl",testDownloadUrl);
			
			addAplusAttribute("downloadBuildUrl",downloadBuildUrl);
			addAplusAttribute("version",version);
			addAplusAttribute("issFileUrl",issFileUrl);
			addAplusAttribute("issFileSize",issFileSize);
			addAplusAttribute("issFileName",issFileName);
			addAplusAttribute("tempFile",tempFile);
			
			// Saves before setSourceFile, so the fetched inputs survive even if the package lookup
			// throws; isCreatorInputSet then stays false.
			saveToJsonFile();
			setSourceFile();
			isCreatorInputSet = true;
			
			logger.log(Level.INFO,"[QSutil-setZCreatorInputs] handled with json:: {0} ",aplusJson);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-setZCreatorInputs] in setZCreatorInputs ",e);   
			// Message precedence: a DNS failure without a proxy misconfiguration gives the
			// internet message; otherwise the unableToFindNetworkProxy flag gives the proxy
			// message; anything else gives the generic failure with the support link.
			if(!"true".equals(getString("isWrongProxyConfigured")) && (e instanceof UnknownHostException)) {
				addAplusAttribute("APLUS_GET_ZCREATOR_INPUT_MESSAGE",bnd.getString("qsetup.connect.internet.failed")+"<br>"+bnd.getString("qsetup.check.internet.setting"));
			} else if("true".equals(getString("unableToFindNetworkProxy"))) {
				addAplusAttribute("APLUS_GET_ZCREATOR_INPUT_MESSAGE",bnd.getString("qsetup.unable.tofind.network.proxy"));
			} else {
				logger.log(Level.SEVERE,"[QSetupErr] unable to setup installation.");
				addAplusAttribute("APLUS_GET_ZCREATOR_INPUT_MESSAGE",bnd.getString("qsetup.setup.failed")+".<br>"+supportZipMsg);
			}
		}
		finally {
			// Runs on success and failure alike, so the screen can tell whether the inputs were
			// obtained; the boolean is stored as "true" or "false".
			addAplusAttribute("PrechkStatus_Is_ZCreatorInputGot",isCreatorInputSet);
			saveToJsonFile();
		}
	}
	
	/**
	 * Maps the detected OS to the matching package key and its size in the creator inputs. The
	 * 32-bit Windows and Linux cases throw the localized 64-bit-only message. An unsupported OS
	 * leaves sourceFile at its previous value, and that value is still stored.
	 */
	String setSourceFile() throws Exception {
		logger.log(Level.INFO,"[QSutil-setSourceFile] called...");
		try {
			// Local copy of the static osType, read through the getter.
			String osType = getOSType();
			logger.log(Level.INFO,"[QSutil-setSourceFile] OSType:::: {0} ",osType);
			JSONObject zcreatorInputs = ZCreatorInputsGetter.getZcreatorInputsJson();
			
			if("mac".equals(osType)) {
				sourceFile = zcreatorInputs.getString("MAC_ZIP");	
				sourceFileTotalSize = Long.parseLong(zcreatorInputs.get("MAC_ZIP_SIZE").toString());
			}
			else if("windows".equals(osType)) {
				if(System.getenv("ProgramFiles(x86)") == null) {
					throw new Exception(bnd.getString("qsetup.64bit.support.only.msg"));
				}
				sourceFile = zcreatorInputs.getString("WIN64_EXE");
				sourceFileTotalSize = Long.parseLong(zcreatorInputs.get("WIN64_EXE_SIZE").toString());
			}
			else if("linux".equals(osType)) {
				if(System.getProperty("os.arch").indexOf("64") == -1) {
					throw new Exception(bnd.getString("qsetup.64bit.support.only.msg"));
				}
				sourceFile = zcreatorInputs.getString("LIN64_BIN");  
				sourceFileTotalSize = Long.parseLong(zcreatorInputs.get("LIN64_BIN_SIZE").toString());
			} else {
				logger.log(Level.INFO,"[QSutil-setSourceFile] Not Supported OS found. so quiting..");
			}
			addAplusAttribute("sourceFile", sourceFile);
			addAplusAttribute("sourceFileTotalSize", sourceFileTotalSize);
			logger.log(Level.INFO,"[QSutil-loadAplusJson] sourceFile :: {0} ", sourceFile );
			logger.log(Level.INFO,"[QSutil-loadAplusJson] sourceFileTotalSize :: {0} ", sourceFileTotalSize );
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-setSourceFile] unable to get source file::: ",e);
			throw e;
		}
		
		return sourceFile;
	}
		
	/**
	 * Refills each static field from aplusJson with a fixed default for absent keys: host
	 * "localhost", IP "", spaceRequired 0, syncInterval 1, port "8443", sourceFileTotalSize -1.
	 * Numbers are parsed from their string form because addAplusAttribute stores strings.
	 */
	static JSONObject feedFromAplusJson() throws Exception{
		logger.log(Level.INFO,"[QSutil-feedFromAplusJson] fetchAplusJson called with json::: {0} ",aplusJson);
		
		osType = aplusJson.has("osType") ? aplusJson.getString("osType") : null;
		pluginHostName = aplusJson.has("pluginHostName") ? aplusJson.getString("pluginHostName") : "localhost";
		pluginIpAddress = aplusJson.has("pluginIpAddress") ? aplusJson.getString("pluginIpAddress") : "";
		pluginHomeDir = aplusJson.has("pluginHomeDir") ? aplusJson.getString("pluginHomeDir") : null;
		installLogFilePath = aplusJson.has("installLogFilePath") ? aplusJson.getString("installLogFilePath") : null;
		issLocation = aplusJson.has("issLocation") ? aplusJson.getString("issLocation") : null;		
		aplusProductCode = aplusJson.has("aplusProductCode") ? aplusJson.get("aplusProductCode").toString() : null;
		spaceRequired = aplusJson.has("spaceRequired") ? Double.parseDouble(aplusJson.get("spaceRequired").toString()) : 0;
		testDownloadUrl = aplusJson.has("testDownloadUrl") ? aplusJson.get("testDownloadUrl").toString() : null;
		downloadBuildUrl = aplusJson.has("downloadBuildUrl") ? aplusJson.get("downloadBuildUrl").toString() : null;
		version = aplusJson.has("version") ? aplusJson.get("version").toString() : null;
		issFileUrl = aplusJson.has("issFileUrl") ? aplusJson.getString("issFileUrl") : null;
		issFileSize = aplusJson.has("issFileSize")? aplusJson.get("issFileSize").toString() : null;
		// org.json getInt also parses numeric strings, so the "3" written by setDownloadChkCount
		// reads back as 3.
		downloadChkCount = aplusJson.has("downloadChkCount") ? aplusJson.getInt("downloadChkCount") : 0;
		syncInterval = aplusJson.has("syncInterval") ? aplusJson.getInt("syncInterval"): 1;
		installType = aplusJson.has("installType") ? aplusJson.get("installType").toString() : null;
		aplusAdminEmail = aplusJson.has("aplusAdminEmail") ? aplusJson.get("aplusAdminEmail").toString() : null;
		
		aplusPort = aplusJson.has("aplusPort") ? aplusJson.get("aplusPort").toString() : "8443";
		issFileName = aplusJson.has("issFileName") ? aplusJson.getString("issFileName") : null;
		sourceFile = aplusJson.has("sourceFile") ? aplusJson.getString("sourceFile") : null;
		sourceFileTotalSize = aplusJson.has("sourceFileTotalSize") ? Long.parseLong(aplusJson.get("sourceFileTotalSize").toString()) : -1;
		executablePath = aplusJson.has("executablePath") ? aplusJson.getString("executablePath") : null;
		isCreatorInputSet = Boolean.parseBoolean(aplusJson.has("PrechkStatus_Is_ZCreatorInputGot") ? aplusJson.get("PrechkStatus_Is_ZCreatorInputGot").toString(): "false");
		
		//Incase of unknown unhandled exception happened during downloading, give proper message to the user
		if(aplusJson.has("currentAction") && "download".equals(aplusJson.getString("currentAction")) && !aplusJson.has("download_complete_status") && aplusJson.getString("APLUS_DOWNLOAD_MESSAGE") != null && aplusJson.getString("APLUS_DOWNLOAD_MESSAGE").equals(successMessage)) {
			aplusJson.put("APLUS_DOWNLOAD_MESSAGE",bnd.getString("qsetup.download.failed")+" "+ bnd.getString("qsetup.failed.unknown.excep")+" "+supportZipMsg);
		} 
		else if (aplusJson.has("currentAction") && "integ".equals(aplusJson.getString("currentAction")) && !aplusJson.has("IS_QS_SUCCESS") && aplusJson.getString("APLUS_INTEG_MESSAGE") != null && aplusJson.getString("APLUS_INTEG_MESSAGE").equals(successMessage)) {
			aplusJson.put("APLUS_INTEG_MESSAGE",bnd.getString("qsetup.integ.failed")+" "+ bnd.getString("qsetup.failed.internal.error")+"<br>"+supportZipMsg);
		}
		
		return aplusJson;
	}
	
	public static String getPluginHostName() {
		return pluginHostName ;
	}
	
	public static String getOSType() throws Exception{	
		return osType;
	}
	
	public static String getServiceDeskHomeDir() {
		return pluginHomeDir;
	}
	
	/**
	 * pluginHomeDir already ends with a separator, so "/opt/sd/" gives "/opt/sd/AnalyticsPlus".
	 * Existence checks, deletion and the answer-file install directory all use this path.
	 */
	public static String getAplusHomeDir(){
		return pluginHomeDir+"AnalyticsPlus";
	}
	
	public String getAplusAdminEmail() {
		return aplusAdminEmail;
	}
	
	public String getAPlusURL() throws JSONException, UnknownHostException {
		String aplusURL = (isSSH ? "https" : "http")+"://"+pluginHostName+":"+aplusPort;
		addAplusAttribute("aplusURL", aplusURL);
		return aplusURL;
	}
	
	/**
	 * Writes "{}" first and then the full object, both under this instance's lock; between the two
	 * writes the file holds an empty object.
	 */
	public synchronized void saveToJsonFile() throws Exception {
			deleteAplusJson();
			writeToJsonFile(aplusJson);
			logger.log(Level.INFO,"[QSutil] copied to jsonfile."); 
	}
	
	public void deleteAplusJson() throws Exception {
		JSONObject emptyObj = new JSONObject();		
		writeToJsonFile(emptyObj);
	}
	
	/**
	 * Three outcomes. If the meaplus directory is missing, it is created with an empty file. If
	 * only the file is missing, the file is created empty. Otherwise the file is parsed. The first
	 * two return an empty object, which makes loadAplusJson seed defaults. Invalid JSON throws, so
	 * getInstance fails.
	 */
	static JSONObject loadJsonFromFile() throws Exception {
		logger.log(Level.INFO,"[QSutil-loadJsonFromFile] going to retreive from quicksetupinfo.json file.");
		InputStream is = null;
		JSONObject toReturn = new JSONObject();
		try{
			if(meplusDir.exists()){
				File f = new File(fpathName);
				if(f.exists()) {
					is = new FileInputStream(fpathName);
					String jsonTxt = IOUtils.toString(is);
					toReturn = new JSONObject(jsonTxt);
					logger.log(Level.INFO,"[QSutil-loadJsonFromFile] retreived obj:: {0} ",toReturn);
				} else  {
					try {
						logger.log(Level.INFO,"[QSutil-loadJsonFromFile] going to create a new json file");
						f.createNewFile();
						JSONObject json = new JSONObject();
						writeToJsonFile(json);
					}
					catch(Exception e) {
						logger.log(Level.SEVERE,"[QSetupErr-loadJsonFromFile] Unable to create json file.. : ",e);
						throw e;
					}
				}
			}
			else {
				createNewDir();
			}
		} catch(Exception e) {
			logger.log(Level.INFO,"[QSetupErr-loadJsonFromFile] Unable to load from json file",e);
			throw e;
		}
		finally {
			if(is != null) {
				try {
					is.close();
				}
				catch(IOException e) {
					logger.log(Level.SEVERE,"[QSetupErr-loadJsonFromFile] unable to close inputstream ",e);
				}
			}
		}
		return toReturn;		
	}
	
	/**
	 * FileWriter truncates the target and uses the platform default charset. Flush and close run
	 * in finally, even when the write fails.
	 */
	static void writeToJsonFile(JSONObject json) throws Exception{
		FileWriter fileWriter = new FileWriter(fpathName);
		try {
			json.write(fileWriter);
		}
		catch(Exception e) {
			logger.log(Level.INFO,"[QSetupErr-writeToJsonFile] Unable to write to json file",e);
			throw e;
		}
		finally {
			fileWriter.flush();
			fileWriter.close();			
		}
	}

	/**
	 * mkdir creates only the last level, so pluginHomeDir itself must already exist for the empty
	 * JSON file to be created.
	 */
	static void createNewDir() throws Exception {
		logger.log(Level.INFO,"[QSutil-createNewDir] called..");
		meplusDir.mkdir();
		File f = new File(fpathName);
		try {
			f.createNewFile();
			JSONObject json = new JSONObject();
			writeToJsonFile(json);
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-createNewDir] Unable to create json file.. : ",e);
			throw e;
		}
	}
	
	/**
	 * Null keys and values become "", and every value is stored as String.valueOf: true becomes
	 * "true" and 42 becomes "42". A loaded number 3 is not equal to "3", so it is replaced by the
	 * string. JSON errors are only logged.
	 */
	public synchronized void addAplusAttribute(Object key, Object value) {
		try {
			if(key == null) {
				key = "";
			} if(value == null) {
				value = "";
			}
			String keyName = String.valueOf(key);
			String stringVal = String.valueOf(value);
			
			if(aplusJson.has(keyName)){
				if(!aplusJson.get(keyName).equals(stringVal)) {
					aplusJson.put(keyName, String.valueOf(value));
				}
			} else {
				aplusJson.put(keyName, String.valueOf(value));
			}
		} catch (JSONException e) {
			logger.log(Level.SEVERE,"[QSetupErr-addAplusAttribute] in addAplusAttribute ",e);
		}
	}
	
	public synchronized void removeAplusAttribute(String keyName){
		if(aplusJson.has(keyName)) {
			aplusJson.remove(keyName);
		}
	}
	
	/**
	 * Clears the pre-check results so the checks can run again, and sets the server-check message
	 * to success. The creator-input result and its messages are dropped only when that step had
	 * failed. The internet-availability key is removed on both paths.
	 */
	public void removePreChkAttributes() {				
		aplusQSUtil.addAplusAttribute("APLUS_SERVER_CHECK_MESSAGE",successMessage);
		
		aplusQSUtil.removeAplusAttribute("isPreChkStarted");
		aplusQSUtil.removeAplusAttribute("errMsgCount");
		
		if(!getBoolean("PrechkStatus_Is_ZCreatorInputGot")) {
			aplusQSUtil.removeAplusAttribute("PrechkStatus_Is_ZCreatorInputGot");
			aplusQSUtil.removeAplusAttribute("APLUS_GET_ZCREATOR_INPUT_MESSAGE");
			aplusQSUtil.removeAplusAttribute("isWrongProxyConfigured");
			aplusQSUtil.removeAplusAttribute("PrechkStatus_Internet_Availability"); 
		}
		aplusQSUtil.removeAplusAttribute("PrechkStatus_Internet_Availability");
		aplusQSUtil.removeAplusAttribute("PrechkStatus_Space_Availablity");
		aplusQSUtil.removeAplusAttribute("PrechkStatus_Is_Read_Write_Allowed");
		aplusQSUtil.removeAplusAttribute("PrechkStatus_Is_NoOtherInstallation_found");
		aplusQSUtil.removeAplusAttribute("PrechkStatus_Is_AllChecks_done");			
		aplusQSUtil.removeAplusAttribute("INTERNET_AVAIL_MESSAGE");
		aplusQSUtil.removeAplusAttribute("SPACE_AVAILABILITY_MESSAGE");
		aplusQSUtil.removeAplusAttribute("READ_WRITE_ALLOW_MESSAGE");
		aplusQSUtil.removeAplusAttribute("NO_INSTALLATION_FOUND_MESSAGE");
	}
	
	/**
	 * Runs the checks in a fixed order: existing install, disk space, then network and write
	 * permission. Each stores its own PrechkStatus_* flag and message. The returned status means
	 * only that the checks ran and the file was saved, not that they passed.
	 */
	public boolean checkServerDetails() {
		logger.log(Level.INFO,"[QSutil-checkServerDetails] called");
		
		boolean status = false;
		try{
			checkAplusInstallationAlreadyExist(); //to set NoExistingInstallationFound						
			CheckSpaceAvailabilty(); //to set spaceavailablity
			checkNetworkAndWritePermission(); //to set isWritePermissionAllowed, isNetAvailable
			status = true;
			addAplusAttribute("PrechkStatus_Is_AllChecks_done", status);
			
			saveToJsonFile();
			logger.log(Level.INFO,"[QSutil-checkServerDetails] *** INFO:: {0}",aplusJson);
		} catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-checkServerDetails]Unable to check pre-installation checks due to :::", e);
		}
		// After a failure, the false flag exists only in memory because the save was skipped.
		addAplusAttribute("PrechkStatus_Is_AllChecks_done", status);
		return status;
	}
	
	public JSONObject getAplusJson() throws Exception{
		return aplusJson;
	}
	
	public  boolean isDownloadCanBeCalculated() throws Exception {
		return getBoolean("canCalculateDownloadPercentage");
	}
	
	public boolean isIsIntegInitiated() throws Exception {
		return getBoolean("isIntegInitiated");
	}
	/**
	 * Returns the toString of whatever is stored, or null when the key is absent or aplusJson is
	 * null; errors are logged and also give null.
	 */
	public String getString(String key) {
		String toReturn = null;		
		try {
			if(aplusJson != null && aplusJson.has(key) && aplusJson.get(key) != null) {
				toReturn = aplusJson.get(key).toString();
			}
		}
		catch(Exception ex) {
		    logger.log(Level.SEVERE,"[QSetupErr-getString]: ",ex);
		}
	    return toReturn;
		
	}
	
	/**
	 * Gives false when the key is absent or the value is not a boolean. org.json accepts Boolean
	 * values and "true"/"false" strings, so values stored by addAplusAttribute read back
	 * correctly.
	 */
	public boolean getBoolean(String key) {
		boolean toReturn = false;		
		try {
			if(aplusJson != null && aplusJson.has(key) && aplusJson.get(key) != null) {
				toReturn = aplusJson.getBoolean(key);
			}
		}
		catch(Exception ex) {
		    logger.log(Level.SEVERE,"[QSetupErr-getBoolean] : ",ex);
		}
	    return toReturn;
	}	
	
	/**
	 * Chooses the port before rewriting the answer file, because the rewrite writes that port into
	 * the file. The failure message with the support link is the default, replaced only when every
	 * step succeeds; the message is stored either way.
	 */
	public boolean configureInputs() {
		logger.log(Level.INFO,"[QSutil-configureInputs] called");
		boolean status = false;		
		String message = bnd.getString("qsetup.config.save.failed")+"<br>"+supportZipMsg;		
		try {
			aplusAdminEmail = getAplusAdminEmail();
			aplusPort = configureAplusPort(); //to decide the port to be configured for Aplus
			addAplusAttribute("aplusPort",aplusPort); //for loading next-gen screen
			
			overwriteIssFile(); //to modify the iss/property file.
			
			status = true;
			message = successMessage;
		} catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-configureInputs]Unable to save configurations due to :::", e);
		}		
		addAplusAttribute("OVERWRITE_ISS_MESSAGE", message);
		return status;
	}	
	
	/**
	 * Keeps the configured port if nothing accepts a local connection on it. Otherwise it tries
	 * 7443, 9443, 6443 and 5443 in order, then scans 8444 to 9444 inclusive. Example: 8443 busy
	 * and 7443 free returns "7443". If every port is busy, the original port is returned.
	 */
	String configureAplusPort() {
		logger.log(Level.INFO,"[QSutil-configureAplusPort] called");
		
		int configuredPort = Integer.parseInt(aplusPort);
		if(!isPortInUse(configuredPort)) {
			logger.log(Level.INFO,"[QSutil-configureAplusPort] configuredPort:: {0}",configuredPort);
			return aplusPort;
		}
		boolean isSet = false;
		int ports[] = {7443, 9443, 6443, 5443};
		for (int port : ports) {
			boolean isInUse = isPortInUse(port);
			if(!isInUse) {
				configuredPort = port;
				isSet = true;
				logger.log(Level.INFO,"[QSutil-configuredPort] 1 aplus port:: {0} ",port);
				break;
			}	
		}
		if(!isSet) {
			for(int port=8444;port<=9444;port++) {
				boolean isInUse = isPortInUse(port);
				if(!isInUse) {
					configuredPort = port;
					logger.log(Level.INFO,"[QSutil-configuredPort] 2 aplus port:: {0} ",port);
					break;
				}				
			}
		}
		return String.valueOf(configuredPort);
	}
	
	/**
	 * A port counts as in use only when a TCP connect to the local host address succeeds. Any
	 * failure, whether refused, unreachable or unresolved, counts as free.
	 */
	boolean isPortInUse(int configuredPort) {
		boolean result;	
		try {
			logger.log(Level.SEVERE,"[QSutil-isPortUse]configuredPort :{0} ",configuredPort);
			Socket s = new Socket(InetAddress.getLocalHost(), configuredPort);
			s.close();
			result = true;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr] in isPortInUse ",e);
			result = false;
		}
		return result;
	}
	
	/**
	 * Windows reads free bytes of the install drive and divides by 1024^3; Linux and mac divide
	 * the df figure by 1024*1024. Either result is multiplied by 1000 and must strictly exceed
	 * spaceRequired. Example: 30 GiB free gives 30000, below 50000, so the check fails.
	 */
	void CheckSpaceAvailabilty() throws Exception {
		logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] called");
		boolean status = false;
		String message = "";
		try {
			double freeSpace = 0;
			if("windows".equals(osType)){
				File drive = new File(getDrive());
				freeSpace = drive.getFreeSpace();		
				logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] windows free space :: {0} ",freeSpace);
				freeSpace = freeSpace/(1024*1024*1024);
				logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] Windows free space in mb :: {0} ",freeSpace);
				logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] spaceRequired in mb :: {0} ", spaceRequired);
			} 
			else if("linux".equals(osType) || "mac".equals(osType)){
				freeSpace = getFreeSpaceOnLinux(getServiceDeskHomeDir());				
				logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] unix free space :: {0} ", freeSpace);
				freeSpace =  freeSpace / 1024 / 1024;
				logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] unix free space in mb :: {0} ",freeSpace);
				logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] spaceRequired in mb :: {0} ", spaceRequired);
				}
			else {
				// Reaches the catch below, which records the check-failed message while the status
				// stays false.
				throw new Exception("Unsupported OS found");
			}			    
			logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] is enough space found? :: {0} ",(freeSpace*1000) > spaceRequired);
			if((freeSpace*1000) > spaceRequired){
	    		status = true;
	    		message = successMessage;
	    	}
	    	else{
	    		logger.log(Level.INFO,"[QSutil-CheckSpaceAvailabilty] is not enough space found");
	    		message = bnd.getString("qsetup.space.not.enough");
	    	}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-CheckSpaceAvailabilty]Unable to perform space availablity check due to :::", e);
			message = bnd.getString("qsetup.check.space.avail.failed");
		} 
		
        addAplusAttribute("PrechkStatus_Space_Availablity", status);
        addAplusAttribute("SPACE_AVAILABILITY_MESSAGE", message);
	}	
	
	/**
	 * Keeps everything up to and including the first colon: "C:\sd\" gives "C:". A path without a
	 * colon gives "".
	 */
	String getDrive() {
		return getServiceDeskHomeDir().substring(0,getServiceDeskHomeDir().indexOf(":")+1);
	}

	/**
	 * Mac and darwin are tested first because "darwin" contains "win". 32-bit Windows and Linux
	 * get a suffixed type plus ostypeError. Any other OS keeps its lowercased os.name and also
	 * gets ostypeError.
	 */
	void findOSType() throws Exception{
		logger.log(Level.INFO,"[QSutil-findOSType] called");
		
		String ostype= System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH); 
		logger.log(Level.INFO,"[QSutil-findOSType] *** Exact OS name:::: {0} ",System.getProperty("os.name"));
		if ((ostype.indexOf("mac") >= 0) || (ostype.indexOf("darwin") >= 0)) {
			osType = "mac";
		}
		
		else if (ostype.indexOf("win") >= 0){
			if(System.getenv("ProgramFiles(x86)") != null) {
				osType = "windows";
			} else {
				osType = "windows32bit";
				addAplusAttribute("ostypeError",bnd.getString("qsetup.64bit.support.only.msg"));
			}				
		} else if (ostype.indexOf("nux") >= 0) {
			osType = "linux";
			// os.arch values without "64", such as "x86" or "i386", are treated as 32-bit.
			if(System.getProperty("os.arch").indexOf("64") == -1) {
				osType = "linux32bit";
				addAplusAttribute("ostypeError",bnd.getString("qsetup.64bit.support.only.msg"));
			}
		} else {
			addAplusAttribute("ostypeError",bnd.getString("qsetup.64bit.support.only.msg"));
			osType = ostype;
		}
		logger.log(Level.INFO,"[QSutil-findOSType] *** osType: {0}",osType);
	}

	/**
	 * On Windows, searches the registry recursively for keys matching the product code; any hit
	 * returns early with the trace-exists message. On every OS it then fails the check if the
	 * install directory already exists. On an exception the status stays true while the message
	 * becomes the check-failed text.
	 */
	void checkAplusInstallationAlreadyExist() throws Exception {
		logger.log(Level.INFO,"[QSutil-checkAplusInstallationAlreadyExist] called..");
		
		boolean status = true;
		String message = successMessage;
		try{	
			if (osType.equals("windows")) {
				Process process =  Runtime.getRuntime().exec("REG QUERY HKEY_LOCAL_MACHINE\\SOFTWARE\\ /K /F "+aplusProductCode+" /S");     
				// Reads stdout on its own thread so the command cannot block on a full pipe.
				// waitFor and join together ensure the whole output is collected before getResult.
				StreamReader reader = new StreamReader(process.getInputStream());
				reader.start();
				int waitFor = process.waitFor();
				logger.log(Level.INFO,"[QSutil-checkAplusInstallationAlreadyExist] *** regisEntry waitFor:::: {0} ",waitFor);
				reader.join();
				String output = reader.getResult();
				logger.log(Level.INFO,"[QSutil-checkAplusInstallationAlreadyExist] *** regisEntry searching output:::: {0} ",output);
				if(output != null && !"".equals(output)){
					if(output.contains(aplusProductCode)){
						status = false;
						message = bnd.getString("qsetup.pre.install.trace.exist");
						addAplusAttribute("PrechkStatus_Is_NoOtherInstallation_found",status);
						addAplusAttribute("NO_INSTALLATION_FOUND_MESSAGE", message);
						return;
					}
				}
				logger.log(Level.INFO,"[QSutil-checkAplusInstallationAlreadyExist] *** success resultProps:::: {0} ",aplusJson);
			}
			if(isAPlusExist()) {
				status = false;
				message = bnd.getString("qsetup.info.remove.old.install.dir");
			}
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-checkAplusInstallationAlreadyExist]Unable to check any preinstallation exist due to ::: ", e);
			message = bnd.getString("qsetup.chk.old.install.existence.failed");
		}
		addAplusAttribute("PrechkStatus_Is_NoOtherInstallation_found", status);
		addAplusAttribute("NO_INSTALLATION_FOUND_MESSAGE", message);
		
	}	
	
	public boolean isAPlusExist() {
		logger.log(Level.INFO,"isAplusExist called..");
		File aplus = new File(getAplusHomeDir());
		if(aplus.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes the install directory recursively; IO failures are only logged, so callers go on as
	 * if it had been removed.
	 */
	public static void deleteAPlusDir() {
		File aplusDir = new File(getAplusHomeDir());
		if(aplusDir.exists()) {
			try {
				FileUtils.deleteDirectory(aplusDir);
				logger.log(Level.SEVERE,"[QSetupErr-deleteAPlusDir] : aplus dir deletion done!!");
			} catch (IOException e) {
				logger.log(Level.SEVERE,"[QSetupErr-deleteAPlusDir] : ",e);
			}
		}
	}
	
	/**
	 * Deletes the whole meaplus directory including the JSON file, so the next getInstance
	 * rebuilds the state from defaults.
	 */
	public static void removeMEAPlussDir() {
		if(meplusDir.exists()) {
			try {
				FileUtils.deleteDirectory(meplusDir);
				logger.log(Level.SEVERE,"[QSetupErr-meplusDir] : meplusDir  deletion done!!");
			} catch (IOException e) {
				logger.log(Level.SEVERE,"[QSetupErr-meplusDir] : ",e);
			}
		}
	}
	
	/**
	 * The network check runs first, and the write check runs only if it passed. Exception types
	 * choose the message: UnknownHostException gives the internet message; FileNotFoundException,
	 * which HttpURLConnection raises for a missing resource, gives the test-download message;
	 * other errors keep the default. The write check downloads the answer file into meaplus.
	 */
	void checkNetworkAndWritePermission() {
		logger.log(Level.INFO,"[QSutil-checkNetworkAndWritePermission] called...");

		boolean isNetAvailable = false;
		boolean isAbleToWrite = false;
		
		String netAvailMsg = bnd.getString("qsetup.unable.tochk.net.connectivity"); //default
		String writeChkMsg = bnd.getString("qsetup.chk.write.permission"); //default			
		
		boolean isFileNotFound = false;
		try {
			IsNetAvailable();
			isNetAvailable = true;
			netAvailMsg = successMessage;
			// isNetAvailable is written on success and on DNS failure only; the other failure
			// paths leave any earlier value.
			addAplusAttribute("isNetAvailable", isNetAvailable);
		}
		catch(UnknownHostException e) {
			logger.log(Level.SEVERE,"[QSetupErr-checkNetworkAndWritePermission]Unable to check is net available or not due to ::: ", e);
			netAvailMsg = bnd.getString("qsetup.connect.internet.failed")+" "+bnd.getString("qsetup.check.internet.setting");
			addAplusAttribute("isNetAvailable", false);
		}
		catch(FileNotFoundException ffe) {
			logger.log(Level.SEVERE,"[QSetupErr-checkNetworkAndWritePermission]Unable to check is net available or not due to ::: ", ffe);
			netAvailMsg = bnd.getString("qsetup.testdownload.failed")+" "+bnd.getString("qsetup.failed.unknown.excep");
			isFileNotFound = true;
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-checkNetworkAndWritePermission]Unable to check is net available or not due to ::: ", e);
		}
		addAplusAttribute("PrechkStatus_Internet_Availability",isNetAvailable);
		addAplusAttribute("INTERNET_AVAIL_MESSAGE",netAvailMsg);		
		
		// Skipped when the test URL was missing or unreachable; isAbleToWrite then stays false
		// with the default permission message.
		if(!isFileNotFound && isNetAvailable) {
			try {
				String targetFile = getServiceDeskHomeDir()+"meaplus"+File.separator+issFileName;
				
				File f = new File(targetFile);
				try {
					if(f.exists()) {
						FileUtils.forceDelete(f);
					}
				} catch(Exception e1) {
					logger.log(Level.SEVERE,"[QSetupErr-checkNetworkAndWritePermission] in deleting targetFile",e1);
				}			
				
				// Creating the empty file first makes a permission problem surface here as an
				// IOException. The file is deleted just before the download writes it again.
				boolean isFileCreated = new File(targetFile).createNewFile();
		    	logger.log(Level.INFO,"[QSutil-checkNetworkAndWritePermission] *** url isFileCreated:::: {0} ",isFileCreated);
		    	
				InputStream in = null;
				try{
					logger.log(Level.INFO,"[QSutil-checkNetworkAndWritePermission]going to call downloadFileInServer: {0}",issFileUrl);
					deleteFileIfExists(new File(targetFile));
					
					// The full URL is the base download URL from ZCreatorInputsGetter followed by
					// the stored relative issFileUrl.
					downloadFileInServer(ZCreatorInputsGetter.getIssFileDownloadUrl()+issFileUrl,targetFile);
					isAbleToWrite = true;
				}catch(Exception e){
					throw e;
				}
				finally {
					if(in != null) {				
						in.close();
					}
				}
				
				if(isAbleToWrite) {
					writeChkMsg = successMessage;
				}				    		
			}catch(Exception e){
				logger.log(Level.SEVERE,"[QSetupErr-checkNetworkAndWritePermission] Unable to check write permission due to ::::", e);
				writeChkMsg = bnd.getString("qsetup.fail.insuff.permission",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"});
			}
		}
		addAplusAttribute("PrechkStatus_Is_Read_Write_Allowed",isAbleToWrite);
		addAplusAttribute("READ_WRITE_ALLOW_MESSAGE",writeChkMsg);
	}
	
	/**
	 * Needs the answer file already downloaded and the tempFile key set by setZCreatorInputs.
	 * Lines are read as UTF-8; three keys per OS are replaced, e.g. "WEBPORTSTR=8443" becomes
	 * "WEBPORTSTR=7443", and all other lines are copied with "\n" endings. The temp file is copied
	 * over the source and then deleted.
	 */
	void overwriteIssFile() throws Exception {
		logger.log(Level.INFO,"[QSutil-overwriteIssFile] called...");
		boolean isOverWritten = false;
		BufferedReader bfr = null;
		FileWriter fw = null;
		
		String srcFileName = issLocation+issFileName;
		String tempFileName = issLocation+aplusJson.getString("tempFile");
		
		File srcFile = new File(srcFileName);
		File destFile = new File(tempFileName);
		try{
			bfr = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile), "UTF-8"));
			String line = null;
			fw = new FileWriter(destFile);
			if("windows".equals(osType)) {
				while ((line = bfr.readLine()) != null) {		
		        	if(line.startsWith("szDir=")){
						line = "szDir="+getAplusHomeDir();
					}		        	
		        	else if(line.startsWith("Email Address*=")){
						line = "Email Address*="+aplusAdminEmail;
					} 
		        	else if(line.startsWith("szText="))
					{	
						line = "szText="+aplusPort;
					}
		        	fw.write(line+"\n");
		       }
			}
			else if("linux".equals(osType) || "mac".equals(osType)) {
				while ((line = bfr.readLine()) != null) {
					if(line.startsWith("USER_INSTALL_DIR="))
					{	
						line = "USER_INSTALL_DIR="+getAplusHomeDir();
					} 
					else if(line.startsWith("Email Address*=")){
						line = "Email Address*="+aplusAdminEmail;
					}  
					else if(line.startsWith("WEBPORTSTR=")){
						line = "WEBPORTSTR="+aplusPort;
					}  
		        	fw.write(line+"\n");
		       }
			}
			else {
				throw new Exception("Unsupported os type found!");
			}
			fw.flush();
			// The flush must come before the copy so that every buffered line is in the temp file;
			// the writer is closed again in finally, which has no further effect.
			FileUtils.copyFile(destFile,srcFile);
			fw.close();
			destFile.delete();
			isOverWritten = true;
		} 
		catch(Exception e){
			logger.log(Level.SEVERE,"[QSetupErr-overwriteIssFile]Unable to write to issFile type due to :::", e);
			addAplusAttribute("READ_WRITE_ALLOW_MESSAGE",bnd.getString("qsetup.chk.write.permission"));
			throw e;
		}
		finally{
			if(bfr != null) {
				bfr.close();
			}
			if(fw != null) {
				fw.close();
			}
			// Recorded on success and failure alike, so the screen can show whether the rewrite
			// happened.
			addAplusAttribute("OVERWRITE_ISS_STATUS",isOverWritten);
		}
	}
	
	/**
	 * Any value is stored and saved, but only "same" or "diff" also moves the last loaded screen
	 * to "1".
	 */
	public  void setInstallType(String instype) throws Exception {
		logger.log(Level.INFO,"[QSutil-setInstallType] called");
		if("same".equals(instype) || "diff".equals(instype)) {
			aplusQSUtil.addAplusAttribute("LastLoadedScreen","1");
		}
		installType = instype;
		addAplusAttribute("installType",installType);
		saveToJsonFile();
	}
	
	/**
	 * Keeps the static email in step with the JSON, because configureInputs and overwriteIssFile
	 * read the static field.
	 */
	public void setAdminEmail(String adminEmail) throws Exception {
		logger.log(Level.INFO,"[QSutil-setAdminEmail] called");
		
		addAplusAttribute("LastLoadedScreen","3");
		aplusAdminEmail = adminEmail;
		addAplusAttribute("aplusAdminEmail",adminEmail);		
		saveToJsonFile();
	}
	
	/**
	 * Stored in memory only; FlowScreenTask watches this path to detect that the download has
	 * started writing.
	 */
	public void setExecutablePath(String path){
		logger.log(Level.INFO,"[QSutil-setExecutablePath] path:: {0} ",path);
		executablePath = path;
		addAplusAttribute("executablePath",executablePath);
	}
	
	/**
	 * Opening the test URL may set JVM-wide proxy properties; the finally block clears them when
	 * the network proxy route was used. Exceptions are rethrown so checkNetworkAndWritePermission
	 * can classify them.
	 */
	public void IsNetAvailable() throws Exception {
		logger.log(Level.INFO,"[QSutil-IsNetAvailable] called");
		
		InputStream is = null;
		try{
			is = aplusQSUtil.connectURL(testDownloadUrl); //to verify internet connectivity
		} catch(Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr]Problem occurred while checking netavailability ",e);
			throw e;
		}
		finally{
			clearNetworkProxySettings();
			if(is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * Increments the static counter and stores the new value; persisting it is left to the caller.
	 */
	public  void setDownloadChkCount() {
		downloadChkCount++;
		addAplusAttribute("downloadChkCount",downloadChkCount);
	}


	/**
	 * True only while installType is "same" and IS_QS_SUCCESS is not true. Once success is
	 * recorded it deletes the meaplus directory, which forces the next getInstance to start fresh.
	 * "diff" and other types give false.
	 */
	public  boolean isQuickSetupInProcess() {
		boolean toReturn = false;
		try {
			logger.log(Level.INFO,"[QSutil-isQuickSetupInProcess]  called");
			if(aplusJson != null && aplusJson.length() > 0){
				if(aplusJson.has("installType")) {
					if("same".equals(aplusJson.get("installType").toString())) {
						boolean isQSSuccess = aplusQSUtil.getBoolean("IS_QS_SUCCESS");
						if(!isQSSuccess) {
							toReturn = true;
						}
						else {
							logger.log(Level.INFO,"[isQuickSetupInProcess] IS_QS_SUCCESS");
							removeMEAPlussDir();
							logger.log(Level.INFO,"[isQuickSetupInProcess] meaplus dir removed");
						}
					}
				}
			}
		}
		catch(Exception ex) {
			logger.log(Level.INFO,"[QSetupErr-isQuickSetupInProcess]  ::: ",ex);
		}
	     
		return toReturn;
	}
	
	/**
	 * Returns "" when DBID is absent or reading it fails, including a non-string value that makes
	 * the cast throw.
	 */
	public  String getDBIDZRConfigurationTable() {
		String toReturn = "";
		try {
			HashMap zrConfigData = ConfigurationInterface.getInstance().getConfiguredValues();
			Object dID = zrConfigData.get("DBID");
			if(dID != null){
				toReturn = (String) dID;
			}
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-getDBIDZRConfigurationTable] unable to get dbid from zrconfiguration table ",e);
		}
		return toReturn;
	}
	
	/**
	 * Marks the notification as started before sending, so the flag is set even when the post
	 * fails. The post carries user, email, version, product name and page URL. The status code is
	 * only logged, and the connection is released in finally.
	 */
	public  void sendDownloadDetailsToME(String fromUrl) throws Exception {
		logger.log(Level.INFO,"[QSutil-sendDownloadDetailsToME] called with fromUrl: ",fromUrl);
		addAplusAttribute("isDwdNotificationInitiated",true);
		Wield w = Wield.getInstance();
		String username = w.getUserName();
		String emailid = getAplusAdminEmail();
		String company = w.getCompanyName();
	
		HttpClient httpClient = new HttpClient();
		PostMethod postMethod = new PostMethod("https://forms.vendor.example/form.do");
	
		postMethod.addParameter("username", username);
		postMethod.addParameter("emailid", emailid);
		postMethod.addParameter("version", version);
		postMethod.addParameter("productname", bnd.getString("sdp.admin.zreports.zropreport.metrack.productname"));		
		postMethod.addParameter("company", company);
		postMethod.addParameter("subject", "Download Request From ServiceDesk Plus For Analytics Plus Quick Setup.");
		postMethod.addParameter("leadsource", "In Product");
		postMethod.addParameter("cc", bnd.getString("sdp.admin.zreports.supportemailid"));
		postMethod.addParameter("pageURL",fromUrl);
		postMethod.addParameter("pageurl",fromUrl);
		postMethod.addParameter("next-url","#");
		
		try {
			httpClient.executeMethod(postMethod);
			int responseCode = postMethod.getStatusCode();
			logger.log(Level.INFO,"[QSutil-sendDownloadDetailsToME] autoDownload form submission response code: ",responseCode);
		} finally {
			postMethod.releaseConnection();
		}
	}
	
	/**
	 * Runs "df <path>", reads all output, skips the header and splits the first data line on
	 * spaces, returning the fourth field. Example: "/dev/sda1 103081248 40000000 63081248 39% /"
	 * gives 63081248. With fewer than four fields it returns -1; with no data line it throws.
	 */
	long getFreeSpaceOnLinux(String path) throws Exception {
		logger.log(Level.INFO,"[QSutil-getFreeSpaceOnLinux] called with path: ",path);

		long bytesFree = -1;

        Process processOnLinux = Runtime.getRuntime().exec("df " + path);


        InputStream reader = new BufferedInputStream(processOnLinux.getInputStream());

        StringBuffer buffer = new StringBuffer();

	for(;;) {

            int charCount = reader.read();

            if( charCount == -1 ){

                break;
            }
            buffer.append( (char)charCount);
        }

        String outputText = buffer.toString();
        
        logger.log(Level.INFO,"[QSutil-getFreeSpaceOnLinux] ::outputText: ",outputText);
        
        reader.close();

        StringTokenizer tokenizer = new StringTokenizer(outputText,"\n");

        // With empty output this throws NoSuchElementException; CheckSpaceAvailabilty catches it
        // as a failed check.
        tokenizer.nextToken(); //header line.. no need to fetch it
        
    	if(tokenizer.hasMoreTokens()) {
            String line = tokenizer.nextToken();

            StringTokenizer tokenizerSecond = new StringTokenizer(line," ");
            
            if(tokenizerSecond.countTokens() >= 4 )
            {               
                tokenizerSecond.nextToken();//ignoring the filesystem
                tokenizerSecond.nextToken();//ignoring the size
                tokenizerSecond.nextToken();//ignoring the used space
               
                bytesFree = Long.parseLong(tokenizerSecond.nextToken());
                
                return bytesFree;
            }
            else{
            	// bytesFree is still -1 here, so both branches return -1, which the space check
            	// treats as not enough space.
            	if(bytesFree > 0){
            		return bytesFree;
            	}
            	else{
            		return bytesFree;
            	}
            }
    	}
    	else {
    		throw new Exception("Can not read the free space of "+path+" path");
    	}
    	
    }
	
	/**
	 * Hidden only when a positive DBID is configured and the machine is not 32-bit. A non-numeric
	 * DBID throws, the exception is logged, and the setup stays shown.
	 */
	public boolean showAPlusQS() {
		boolean showAplusQS = true; 
		try {
			String dbID = getDBIDZRConfigurationTable();			
			if(!"".equals(dbID)) {
				if(Long.parseLong(dbID) > 0 && !is32bit()) {
					showAplusQS = false;					
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-showAPlusQS] ",e);
		}
		return showAplusQS;
	}
	
	/**
	 * Recomputes from system properties rather than osType. Windows without ProgramFiles(x86), or
	 * Linux whose os.arch lacks "64", counts as 32-bit; mac and other systems give false.
	 */
	public boolean is32bit() {
		boolean toReturn = false;
		try {
			String ostype= System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);	
			if (ostype.indexOf("win") >= 0){
				if(System.getenv("ProgramFiles(x86)") == null) {
					toReturn = true;			
				}				
			} else if (ostype.indexOf("nux") >= 0) {		
				if(System.getProperty("os.arch").indexOf("64") == -1) {
					toReturn = true;				
				}
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"[QSetupErr-is32bit] ",e);
		}
		return toReturn;
	}	
	
	/**
	 * Stores and saves the default bundle key the first time, so later calls reuse it; the
	 * returned text is always the localized one.
	 */
	public  String getQSName() {
		String qsetupname =  getString("qsetupname");
		if(qsetupname == null) {
			qsetupname = "qsetup.setupwizard.label";
			addAplusAttribute("qsetupname",qsetupname);
			try {
				saveToJsonFile();
			}
			catch(Exception e) {
				logger.log(Level.SEVERE,"[QSetupErr-getQSName] ",e);
			}
		}
		return bnd.getString(qsetupname);
	}
	
	/**
	 * Turns on system proxy lookup only for this query, then records the type, enabled flag, host
	 * and port of each proxy for the URL. A later proxy overwrites the keys of an earlier one. A
	 * DIRECT entry has no address, so the flag is false. Results go only to aplusJson; the
	 * returned Properties is not filled.
	 */
	public Properties getProxyDetailsFromNetwork(String publicUrl) throws Exception{
		logger.log(Level.INFO,"[QSUtil- getProxyDetailsFromNetwork] called"); 
		Properties proxyInfo = new Properties();
		
		try {
			System.setProperty ("java.net.useSystemProxies", "true");
			List<Proxy> l = ProxySelector.getDefault().select(new URI(publicUrl));
			
		    for (Iterator<Proxy> iter = l.iterator(); iter.hasNext(); ) {
		        Proxy proxy = iter.next();                          
		        InetSocketAddress addr = (InetSocketAddress) proxy.address();		        		        
		        addAplusAttribute("ProxtType",proxy.type().toString());
		        logger.log(Level.INFO,"[QSUtil- getProxyDetailsFromNetwork] - proxytype:: {0}",new Object[] { proxy.type() });
		        
		        if (addr == null) {
		        	addAplusAttribute("IS_PROXY_ENABLED_IN_NETWORK",false);
		        	logger.log(Level.INFO,"[QSUtil- getProxyDetailsFromNetwork] - IS_PROXY_ENABLED_IN_NETWORK:: {0}",new Object[] { false });
		        } else {	
		        	addAplusAttribute("IS_PROXY_ENABLED_IN_NETWORK",true);
		        	addAplusAttribute("network_proxy_host",addr.getHostName());
			        addAplusAttribute("network_proxy_port",String.valueOf(addr.getPort()));
		        	logger.log(Level.INFO,"[QSUtil- getProxyDetailsFromNetwork] - IS_PROXY_ENABLED_IN_NETWORK:: {0} host::{1} port ::{2}",new Object[] { true,addr.getHostName(), String.valueOf(addr.getPort())});		        	
		        }
		    }		    
		    System.setProperty ("java.net.useSystemProxies", "false");
		}
		catch(Exception e) {	
			System.setProperty ("java.net.useSystemProxies", "false");
			// setZCreatorInputs reads this flag to show the proxy-not-found message.
			addAplusAttribute("unableToFindNetworkProxy", true);    
			logger.log(Level.SEVERE,"[QSetupErr-getProxyDetailsFromNetwork] error due to ",e);
			throw e;
		}		
		return proxyInfo;
	}		

	/**
	 * Acts only when the last route was NETWORK_PROXY, setting the four properties to "". Settings
	 * and the Authenticator from the other proxy route remain in place.
	 */
	public void clearNetworkProxySettings() {
		if(aplusJson.has("WHICH_PROXY")) {
			String whichProxy = aplusJson.getString("WHICH_PROXY");
			if(whichProxy.equals("NETWORK_PROXY")) { //if network proxy is used previously, clear it
				System.setProperty("http.proxyHost","");
	    		System.setProperty("http.proxyPort","");
				System.setProperty("https.proxyHost","");
	    		System.setProperty("https.proxyPort","");
			}
		}
	}
	/**
	 * Tries a direct connection first. A DNS failure is rethrown at once; socket or connect
	 * failures switch to the proxy from HttpClientUtil.fetchProxyDetails, or to the system network
	 * proxy when there is none, and then retry once. Other errors are rethrown. WHICH_PROXY
	 * records the route; the caller must close the stream.
	 */
	public InputStream connectURL(String urlStr) throws Exception {

		URLConnection con = null;
		InputStream in = null;
		
		try{
			logger.log(Level.INFO,"[QSutil-connectURL] going to connect without proxy");
			con = openConnection (urlStr); //no proxy connection
			in = con.getInputStream();
			addAplusAttribute("WHICH_PROXY","NO_PROXY");
		} catch(Exception e1) {
			logger.log(Level.SEVERE, "[QSetupErr-connectURL] unable to open connection 1 due to ",e1);
			// A name that cannot be resolved is not retried through a proxy.
			if(e1 instanceof UnknownHostException) {
				throw e1;
			}
			else if(e1 instanceof SocketException || e1 instanceof ConnectException){
				String pHost = "";
				String pPort = "";
				String pUname = "";
				
				logger.log(Level.INFO,"[QSutil-connectURL] going to get SDP proxy details to connect..");
				HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
				logger.log(Level.INFO,"[QSutil-connectURL] httpProxy: ",httpProxy);
				if(httpProxy != null) {
					logger.log(Level.INFO,"[QSutil-connectURL] going to get connection via proxy");
					
					String proxyHost = httpProxy.get("proxyHost");
					String proxyPort = httpProxy.get("proxyPort");
					String username = httpProxy.get("proxyUsername");
					String password = httpProxy.get("proxyPassword"); 
					
					pHost = proxyHost;
					pPort = proxyPort;
					pUname = username;
					
					try {
						logger.log(Level.INFO,"[QSutil-connectURL] sdp proxy details: {0},{1},{2}: ",new Object[] { proxyHost, proxyPort, username });
						System.setProperty("http.proxyHost",proxyHost);
				    	System.setProperty("http.proxyPort",proxyPort );	
				    	
						System.setProperty("https.proxyHost",proxyHost);
				    	System.setProperty("https.proxyPort",proxyPort );	
				    	
				    	// The Authenticator is JVM-wide and answers only proxy challenges; server
				    	// challenges get null.
				    	final String finalUsername = username,finalPassword = password;
		                Authenticator.setDefault(new Authenticator() {
		                    @Override
		                    protected PasswordAuthentication getPasswordAuthentication() {
		                        if (getRequestorType() != Authenticator.RequestorType.PROXY) {
		                            return null;
		                        }
		                        return new PasswordAuthentication(finalUsername, finalPassword.toCharArray());
		                    }
		                });	                	
		                logger.log(Level.INFO,"[QSutil-connectURL] already configured proxy info : {0}, {1}, {2}",new Object[] { proxyHost, proxyPort, username });
		                addAplusAttribute("WHICH_PROXY","SDP_PROXY"); //for clearing proxysettings
					} catch(Exception e2) {
						logger.log(Level.INFO,"[QSutil-connectURL] problem in url connection using sdp proxy",e2);
						// Records the proxy details for display and flags the proxy as wrong,
						// which setZCreatorInputs uses to pick its message.
						addAplusAttribute("proxyHost",pHost);
						addAplusAttribute("proxyPort",pPort);
						addAplusAttribute("proxyUName",pUname);
						aplusQSUtil.addAplusAttribute("isWrongProxyConfigured", "true");
						throw e2;
					}			
				}
				else { //go to network proxy
					logger.log(Level.INFO,"[QSutil-connectURL] there is no proxy configuration in sdp. so finding network proxy details..");
					try {
						// The bundle value is the public URL given to ProxySelector; a lookup
						// failure also sets unableToFindNetworkProxy before the rethrow.
						Properties networkProxyInfo = aplusQSUtil.getProxyDetailsFromNetwork(bnd.getString("qsetup.zcreator.sitename"));
						logger.log(Level.INFO,"[QSetup-zcreator] getInputsForAplusDownload - issFileDownloadUrl:: {0}",new Object[] {networkProxyInfo });
					}
					catch(Exception e) {
						throw e;
					}
					
					// When no network proxy is reported, no properties are set and the retry below
					// goes out directly again.
					if(aplusJson.getBoolean("IS_PROXY_ENABLED_IN_NETWORK")) {
						try {
							logger.log(Level.INFO,"[QSutil-connectURL] connecting using network proxy details..");
							
							String proxyHost = aplusJson.getString("network_proxy_host");
							String proxyPort = aplusJson.get("network_proxy_port").toString();
							logger.log(Level.INFO,"[QSutil-connectURL]  network proxy details - {0} : {1} ",new Object[] { proxyHost, proxyPort });
							System.setProperty("http.proxyHost",proxyHost);
					    	System.setProperty("http.proxyPort",proxyPort );	
					    	
							System.setProperty("https.proxyHost",proxyHost);
					    	System.setProperty("https.proxyPort",proxyPort );
					    	
					    	pHost = proxyHost;
							pPort = proxyPort;
							
							final String finalUsername = aplusJson.has("network_proxy_username") ? aplusJson.getString("network_proxy_username") : "";
		                    // The stored password is kept encrypted and decrypted here with the
		                    // AES-256 helper; a missing or empty value gives "".
		                    final String finalPassword = (aplusJson.has("network_proxy_password") && !"".equals(aplusJson.getString("network_proxy_password")) ? new EnDecryptAES256Impl().decrypt(aplusJson.getString("network_proxy_password")) : "");
		                    
		                    pUname = finalUsername;
		                							
		                    Authenticator.setDefault(new Authenticator() {
		                        @Override
		                        protected PasswordAuthentication getPasswordAuthentication() {
		                            if (getRequestorType() != Authenticator.RequestorType.PROXY) {
		                                return null;
		                            }
		                            return new PasswordAuthentication(finalUsername, finalPassword.toCharArray());
		                        }
		                    });
		                    addAplusAttribute("WHICH_PROXY","NETWORK_PROXY");
						}
						catch(Exception e) {
							logger.log(Level.INFO,"[QSutil-connectURL] problem in url connection using network proxy",e);
							addAplusAttribute("proxyHost",pHost);
							addAplusAttribute("proxyPort",pPort);
							addAplusAttribute("proxyUName",pUname);
							aplusQSUtil.addAplusAttribute("isWrongProxyConfigured", "true");
							throw e;
						}
					}					
				}
				logger.log(Level.INFO,"[QSutil-connectURL] going to connect the url through proxy..");
				try {					
					// Proxy settings are JVM system properties, so this second attempt picks them
					// up without passing a Proxy object.
					con = openConnection (urlStr);
					in = con.getInputStream();					
				}
				catch(Exception e11) {
					logger.log(Level.SEVERE, "[QSetupErr-connectURL]  unable to open connection 2 due to ",e11);
					throw e11;
				}	
			}
			else {
				throw e1;
			}
		}		
		return in;
	}
	
	/**
	 * Failures are only logged, so a file that could not be deleted is later overwritten or
	 * reported by the caller.
	 */
	public  void deleteFileIfExists(File file) {
		try {
			if(file.exists()) {
				FileUtils.forceDelete(file);
				logger.log(Level.INFO,"[QSutil-download] targetDirectory::: file deleted");					    				
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE," [QSetupErr-download] APlusDownloader err in deleting file due to ",e);
		}
	}
	
	/**
	 * Copies the stream in 1024-byte chunks into the target, truncating any existing file. A
	 * failure leaves a partial file. The finally block clears network proxy properties and closes
	 * both streams.
	 */
	public  void downloadFileInServer(String urlStr, String targetPath) throws Exception{
		logger.log(Level.INFO,"[QSutil-downloadFileInServer]  targetPath: {0}", new Object[] {targetPath });
		BufferedInputStream in = null;
	    FileOutputStream fout = null;
		try {
			in = new BufferedInputStream(connectURL(urlStr));
		    fout = new FileOutputStream(targetPath);
		    
		    final byte data[] = new byte[1024];
		    int count;
		    while ((count = in.read(data, 0, 1024)) != -1) {
		        fout.write(data, 0, count);
		    }
		}		    
		finally {
			aplusQSUtil.clearNetworkProxySettings();
			if (in != null) {
		       in.close();
		    }
		    if (fout != null) {
		        fout.close();
		    }
		}
	}
	
	/**
	 * Any URL containing "https" is opened as HTTPS with a 2-minute connect and 30-minute read
	 * timeout. Only the local plugin host gets the accept-all trust manager and hostname verifier;
	 * remote hosts keep the JVM defaults. Plain HTTP uses the default timeouts.
	 */
	public  HttpURLConnection openConnection(final String urlStr) throws Exception{
		logger.log(Level.INFO,"[QSutil-openConnection] urlStr: ",urlStr);
		URL urlObj = new URL (urlStr);
		
		//if url contains https, go ahead with ssl, or return connection normally.
		if(urlStr.contains("https")) {
			HttpsURLConnection connection = (HttpsURLConnection) urlObj.openConnection();
			if(isLocalPluginHost(urlObj.getHost())) { //locally installed server uses its own certificate
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustAllCerts, new SecureRandom());
				connection.setSSLSocketFactory(sc.getSocketFactory());
				connection.setHostnameVerifier(new TrustAllHostNameVerifier());
			}
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setConnectTimeout(2 * 60 * 1000); //2 mins  
			connection.setReadTimeout(30 * 60 * 1000); //30 mins
			logger.log(Level.INFO,"[QSutil-openConnection] ssl connection with connection timeout - 2 mins has been established");
			return connection;
		}
		else {
			HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection(); //proxy details already configured at initial connection establishment
			connection.setDoInput(true);
			connection.setDoOutput(true);
			logger.log(Level.INFO,"[QSutil-openConnection] unsecured connection established");
			return connection;
		}		
	}

	/**
	 * Matches loopback names, or the stored plugin host name (ignoring case) or IP, so only
	 * connections to this machine get the relaxed TLS checks.
	 */
	private static boolean isLocalPluginHost(String host) {
		if(host == null) {
			return false;
		}
		return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
				|| host.equalsIgnoreCase(pluginHostName) || host.equals(pluginIpAddress);
	}

	/**
	 * Accepts any certificate chain and reports no accepted issuers; openConnection installs it
	 * only for the local plugin host.
	 */
	TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {

	    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
	      return new X509Certificate[0];
	    }

	    public void checkClientTrusted(final X509Certificate[] certs, final String authType) {}

	    public void checkServerTrusted(final X509Certificate[] certs, final String authType) {}
	  }};

	/**
	 * Accepts every host name; paired with trustAllCerts for local plugin connections only.
	 */
	class TrustAllHostNameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session){
			return true;
		}
	}	
	
	/**
	 * An install is improper when the install directory, any of the three conf files, or
	 * aplugin.lock is missing. Any exception, including a missing instance, also returns true.
	 */
	public static  boolean isImproperInstallation() {
		try {
			boolean isAaplusDirNotExist = !aplusQSUtil.isAPlusExist();
			boolean isBuildInfoNotExist = !(new File(getAplusHomeDir()+File.separator+"conf"+File.separator+"build_info.properties").exists());
			boolean isUpdateConfNotExist = !(new File(getAplusHomeDir()+File.separator+"conf"+File.separator+"update_conf.xml").exists());
			boolean isOnPremiseConfigNotExist = !(new File(getAplusHomeDir()+File.separator+"conf"+File.separator+"onpremise_configurations.yml").exists());
			boolean isAPlusLockFileNotExist = !(new File(getAplusHomeDir()+File.separator+"aplugin.lock").exists());
			
			if(isAaplusDirNotExist || isBuildInfoNotExist || isUpdateConfNotExist || isOnPremiseConfigNotExist || isAPlusLockFileNotExist) {
				return true;
			}
			return false;
		}
		catch(Exception e) {
			logger.log(Level.INFO,"[QSutil]-isImproperInstallation due to e:",e);
		}
		return true;
	}
	
	
	/**
	 * Success means only that chmod was launched and its output read; the exit status is not
	 * checked. stdout is read to its end first, then stderr only while ready() reports data.
	 */
	public static boolean set775ChmodForUploadToolSh() {
		logger.log(Level.INFO,"[QSutil]-set775ChmodForUploadToolSh called");
		boolean isCmdExecuted = false;
		try {
			String binChmodCmd = "chmod 775 "+getServiceDeskHomeDir()+ZRMEHandlerConstant.UPLOADTOOL_SCRIPT_FILE_PATH_LINUX;		
			logger.log(Level.INFO,"[QSutil]-init  ***linux binChmodCmd cmd:: ",binChmodCmd);
	        Process bin_process_chmod = Runtime.getRuntime().exec(binChmodCmd);
	        String errOutput = "", s = "", output = "";
	        BufferedReader br = new BufferedReader(new InputStreamReader(bin_process_chmod.getInputStream()));
	        while((s = br.readLine()) != null){
	        	output = output + s + "\n";
	        }
	        br.close();
	        logger.log(Level.INFO,"[QSutil]-init linux sdp bin_process_chmod cmd response output: {0}",output);        
	        BufferedReader br2 = new BufferedReader(new InputStreamReader(bin_process_chmod.getErrorStream()));
	        while (br2.ready()){
	        	if(!((s = br2.readLine()) == null)){
	        		errOutput = errOutput + s;
	        	}
	        	else{
	        		break;
	        	}
	    	}
	        br2.close();
	        logger.log(Level.INFO,"[QSutil]-init  ***linux sdp bin_process_chmod cmd response errOutput: ",errOutput);
	        isCmdExecuted = true;
		} catch(Exception ex) {
			logger.log(Level.SEVERE,"[QSutil]-init Err: linux sdpbin chmod cmd response output: ",ex);
		}
		return isCmdExecuted;
	}

    /**
     * Drains a process stream on its own thread into a StringWriter, one byte at a time. getResult
     * is meaningful only after join.
     */
    public static class StreamReader extends Thread{
		private InputStream is;
		private StringWriter sw= new StringWriter();
		
		public StreamReader(InputStream is) {
			this.is = is;
		}
		
		public void run() {
			logger.log(Level.INFO,"[QSutil-StreamReader.run] called");
			try{
				int c;
				while ((c = is.read()) != -1)
				sw.write(c);
			}catch (IOException e) { 
				logger.log(Level.SEVERE,"[QSetupErr-StreamReader.run] ::: ",e);
			}
		}
		
		public String getResult() {
			return sw.toString();
		}
	}
    
    /**
     * Cancels the current timer and nulls it so invokeFlowScreenTask can schedule a fresh one; it
     * does nothing before the instance exists.
     */
    public static void stopFlowScreenTask() {
    	if(aplusQSUtil != null) { 		
    		logger.log(Level.INFO,"[QSutil-invokeFlowScreenTask]*****## timer stopped..");
	    	if(timer != null) {
	    		timer.cancel();
	    	}
	    	timer = null;
    	}    	
    }
    
    /**
     * Schedules at most one timer: the first run is immediate, then every 3 seconds, and only for
     * the download, install or integ actions.
     */
    public static void invokeFlowScreenTask() {
    	if(aplusQSUtil != null && timer == null) {
    		String currAction = aplusQSUtil.getString("currentAction");
    		if("download".equals(currAction) || "install".equals(currAction) || "integ".equals(currAction)) {
    			logger.log(Level.INFO,"[QSutil-invokeFlowScreenTask]*****## new timer scheduled..");
	    		timer = new Timer();
	    		timer.scheduleAtFixedRate(new FlowScreenTask(), 0, 3*1000);  //3sec			
    		}
    	}
    	else {
    		logger.log(Level.INFO,"[QSutil-invokeFlowScreenTask]*****## alreay timer is running..");
    	}
    }    
    
    /**
     * Each tick reads currentAction from the in-memory JSON. Access stops polling; integ checks
     * the integration after a delay; install runs time-based checks and cleanup; download enables
     * progress calculation once the executable exists. Any non-success stage message ends polling.
     */
    static class FlowScreenTask extends TimerTask {

		@Override
		public void run() { 
			String currentAction = aplusQSUtil.getString("currentAction");
			
			logger.log(Level.INFO,"[QSflow]** initiated for currentAction: {0}",currentAction);			
			
			if("access".equals(currentAction)) {
				logger.log(Level.INFO,"[QSflow]** access block: set timer as null");
				// Cancels this task and the timer, and nulls the timer so a later getInstance can
				// start a new one.
				cancel();
				if(timer != null) {
					timer.cancel();
				}
				timer = null;			
			}
			else if("integ".equals(currentAction)) {
				boolean IsDataSyncAPICalled =  aplusQSUtil.getBoolean("IsDataSyncAPICalled");
				long currentTime = System.currentTimeMillis();
				// A missing start time defaults to now, giving a difference of 0 and no check.
				// Example: a start of 1,000,000 and a current time of 1,061,000 give 61,000 ms,
				// over 60,000, so the check runs.
				long syncInitiatedAt = aplusQSUtil.getString("syncInitiatedAt") != null ? Long.parseLong(aplusQSUtil.getString("syncInitiatedAt")) : currentTime;
				
				logger.log(Level.INFO,"[QSflow]** integ block: IsDataSyncAPICalled? {0}",IsDataSyncAPICalled);
				try { // only after 1 min of sync initiation, invoke isIntegrationEnabled method
					if(IsDataSyncAPICalled && ((currentTime - syncInitiatedAt) > 1*60*1000)) {
						logger.log(Level.INFO,"[QSflow]]** going to chk whether integ enabled or not");
						SyncInitiator syncInitInstance = SyncInitiator.getInstance();
						syncInitInstance.isIntegrationEnabled();
					}
				}
				catch(Exception e) {
					logger.log(Level.SEVERE,"[QSflow-integ stage err] ",e);
				}
			}
			else if ("install".equals(currentAction)) {
				logger.log(Level.INFO,"##FLOW -INSTALL##");
				long currentTime = System.currentTimeMillis();
				
				// With no recorded start time the duration is 0, so none of the timeout branches
				// below fire on that tick.
				long installInitTime = aplusQSUtil.getString("installInitTime") != null ? Long.parseLong(aplusQSUtil.getString("installInitTime")) : currentTime;
				long installDuration = currentTime - installInitTime; //to calculate duration of install init.
				
				logger.log(Level.INFO,"[QSflow]** installDuration: {0}",installDuration);
								
				boolean isInstallCmdExecuted = aplusQSUtil.getBoolean("isInstallCmdExecuted");
				logger.log(Level.INFO,"[QSflow]** isInstallCmdExecuted: {0}",isInstallCmdExecuted);
				
				boolean logFileExist = false;				
				Installer installer = null;
				
				String resultCode = aplusQSUtil.getString("windowsInstallResultCode");
				
				try {
					installer = Installer.getInstance();	
		    			    	
			    	String logFilePath = aplusQSUtil.getString("installLogFilePath");
			    	
			    	// A null path makes new File throw; the exception is caught and logFileExist
			    	// stays false.
			    	File lfile = new File(logFilePath);
			    	if(lfile.exists()) {
			    		logFileExist = true;
			    	}
				}
				catch(Exception e) {
					logger.log(Level.SEVERE,"[QSflow-install logfile creation err] ",e);
				}
				try{
					// after 20 mins of install command execution, if the conf files exist, check whether installation is complete
					if(isInstallCmdExecuted && (installDuration > ((long)20*60*1000)) && aplusQSUtil.isAPlusExist() 
						 && new File(getAplusHomeDir()+File.separator+"conf"+File.separator+"build_info.properties").exists() 
						 && new File(getAplusHomeDir()+File.separator+"conf"+File.separator+"update_conf.xml").exists()
						 && new File(getAplusHomeDir()+File.separator+"conf"+File.separator+"onpremise_configurations.yml").exists()) {
						logger.log(Level.SEVERE,"[QSflow]** SEPARATE CHK aplus started check after isInstallCmdExecuted && installDuration > 20 mins.");
						// installer is null when Installer.getInstance failed above; the resulting
						// exception is caught and logged below.
						installer.isInstallationComplete();
					}
				}
				catch(Exception exe) {
					logger.log(Level.INFO,"[QSflow] SEPARATE CHK : Problem in checking AnalyticsPlus server access status after isInstallCmdExecuted && installDuration > 20 mins..::",exe);
				}

				// The branches below form one else-if chain, so at most one runs per tick.
				// Example: 31 minutes is 1,860,000 ms, over the 1,800,000 limit, so the install is
				// marked failed.
				if(installDuration > ((long)30*60*1000))
				{
					logger.log(Level.SEVERE,"[QSflow]** setting install status as FALSE as it did not complete within 1/2 hour");
					
					aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",bnd.getString("qsetup.verify.install.status.failed")+" " +
									bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+ 
									bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"}));
					
					boolean isImproperInstallation = AplusQSUtil.isImproperInstallation();
					logger.log(Level.INFO,"[QSflow]** isImproperInstallation? {0}",isImproperInstallation);
					
					boolean isAplusDirExist = aplusQSUtil.isAPlusExist();
					logger.log(Level.INFO,"[QSflow]** isAplusDirExist? {0}",isAplusDirExist);
					
					boolean isRebrandHandlerLogExists = new File(getAplusHomeDir()+File.separator+"logs"+File.separator+"RebrandHandler_log.txt").exists();
					// Saves first so the failure message is on disk, then removes the install
					// directory and log. It then flags removeAllInstallAttributes, resets the
					// loader text and saves again.
					if(isImproperInstallation || !isRebrandHandlerLogExists) {
						logger.log(Level.SEVERE,"[QSflow-INSTALLERR]**4444: isImproperInstallation found. so going to handle aplus dir deletion..but incase the installation made an entry in registry, "
								+ "the user need to manually uninstall it and then proceed..");
						try {
							aplusQSUtil.saveToJsonFile();
							deleteAPlusDir();
							aplusQSUtil.deleteFileIfExists(new File(aplusQSUtil.getString("installLogFilePath")));
							
							aplusQSUtil.addAplusAttribute("removeAllInstallAttributes",true);
							aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.init"));
							aplusQSUtil.saveToJsonFile();
						}
						catch(Exception e) {
							logger.log(Level.SEVERE,"[QSflow-install stage err] ",e);
						}
					}	
					
					// Only logs; no uninstall is started here.
					if(isAplusDirExist && !isRebrandHandlerLogExists){
						logger.log(Level.INFO,"[QSflow]** going to do UNINSTALL OF APLUS? {0}");
					}
					
				}// no execution happened
				else if(!isInstallCmdExecuted && (installDuration > 5*60*1000) && !aplusQSUtil.getBoolean("install_init_status"))
				{	
					// The command never ran within 5 minutes (300,000 ms) and init did not
					// succeed. Windows gets a message naming the host and resets
					// isInstallCmdExecuted; the same cleanup then runs.
					logger.log(Level.INFO,"[QSflow]** installDuration > 300000 & install cmd not executed still and init status also false");
					
					String message = bnd.getString("qsetup.verify.install.status.failed")+" " +
														bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+ 
														bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"});
					
					if("windows".equals(osType)) {
						logger.log(Level.SEVERE,"[QSflow]** it seems that the install command was not even executed in the windows machine due to environment issue like UAC popup..");
						message = bnd.getString("qsetup.install.failed")+". "+bnd.getString("qsetup.set.nevernotify.info",new Object[]{getPluginHostName(),bnd.getString("qsetup.prereq.link"),"_blank"});	
						aplusQSUtil.addAplusAttribute("isInstallCmdExecuted", false);
					}					
					aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",message);					
					
					try {						
						aplusQSUtil.saveToJsonFile();
						deleteAPlusDir();				
						aplusQSUtil.deleteFileIfExists(new File(aplusQSUtil.getString("installLogFilePath")));
						
						aplusQSUtil.addAplusAttribute("removeAllInstallAttributes",true);
						aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.init"));
						aplusQSUtil.saveToJsonFile();
					}
					catch(Exception e) {
						logger.log(Level.SEVERE,"[QSflow-install stage err] ",e);
					}
				}							
				else if("windows".equals(osType) && isInstallCmdExecuted && (installDuration > 5*60*1000) && !logFileExist) {
					//log file not created within 5 mins, so install status is set as false
					String errMsg = bnd.getString("qsetup.install.failed")+" "+bnd.getString("qsetup.failed.dueto.permission")+" "+
															bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+ 
															bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"});
					
					// Windows only: the command ran but produced no log file within 5 minutes, so
					// the permission-failure message is stored and the same cleanup runs.
					logger.log(Level.SEVERE,"[QSflow-INSTALLERR] 1111** setting install status as FALSE as it did not create logfile within 5 mins");
					aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
					
					try {						
						aplusQSUtil.saveToJsonFile();
						deleteAPlusDir();
						aplusQSUtil.deleteFileIfExists(new File(aplusQSUtil.getString("installLogFilePath")));
						
						aplusQSUtil.addAplusAttribute("removeAllInstallAttributes",true);
						aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.init"));
						aplusQSUtil.saveToJsonFile();
					}
					catch(Exception e) {
						logger.log(Level.SEVERE,"[QSflow-install stage err] ",e);
					}
				}
				else if("windows".equals(osType) && isInstallCmdExecuted && (installDuration > 5*60*1000) && logFileExist && resultCode!=null && 
												(resultCode.equals("-3") && AplusQSUtil.isImproperInstallation())) { //installCmdExecuted but success file not created
					// Result code "-3" together with missing install files leads to the
					// permission-failure cleanup; a "-3" with a complete install falls through to
					// later branches.
					logger.log(Level.INFO,"OS_WINDOWS.equals(osType) && isInstallCmdExecuted && installDuration > 300000 && resultCode != null && resultCode.equals(-3) &&  isImproperInstallation()");

					String errMsg = bnd.getString("qsetup.install.failed")+" "+bnd.getString("qsetup.failed.dueto.permission")+" "+
										bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+
										" "+ bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"});
					
					logger.log(Level.INFO,"[QSflow-INSTALLERR]-init 2222 *** install FAILED due to insufficient permissions/iss is not compatible with the exe");
					aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE",errMsg);
					
					try {						
						aplusQSUtil.saveToJsonFile();
						deleteAPlusDir();
						aplusQSUtil.deleteFileIfExists(new File(aplusQSUtil.getString("installLogFilePath")));
						
						aplusQSUtil.addAplusAttribute("removeAllInstallAttributes",true);
						aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.init"));
						aplusQSUtil.saveToJsonFile();
					}
					catch(Exception e) {
						logger.log(Level.SEVERE,"[QSflow-install stage err] ",e);
					}		
				}
				else if("windows".equals(osType) && isInstallCmdExecuted && (installDuration > 5*60*1000) && logFileExist && resultCode!=null && 
						(!resultCode.equals("0") && !resultCode.equals("-3"))) { //installCmdExecuted but success file not created
					// Any recorded result code other than "0" or "-3" counts as a failed install
					// once 5 minutes have passed, and the same cleanup runs.
					logger.log(Level.SEVERE,"[QSflow-INSTALLERR]** 3333 OS_WINDOWS.equals(osType) && isInstallCmdExecuted && installDuration > 300000 && logFileExist && "
							+ "resultCode!=null && !resultCode.equals(0) && !resultCode.equals(-3)");

					String errMsg = bnd.getString("qsetup.install.failed")+". "+ 
							bnd.getString("qsetup.err.msg.prereqlink",new Object[]{bnd.getString("qsetup.prereq.link"),"_blank"})+" "+ 
							bnd.getString("qsetup.err.msg.tosupp",new Object[]{"/jsp/SupportLoading.jsp","_blank"});
								
					aplusQSUtil.addAplusAttribute("APLUS_INSTALL_MESSAGE", errMsg);										
					try {						
						aplusQSUtil.saveToJsonFile();
						deleteAPlusDir();
						aplusQSUtil.deleteFileIfExists(new File(aplusQSUtil.getString("installLogFilePath")));
						
						aplusQSUtil.addAplusAttribute("removeAllInstallAttributes",true);
						aplusQSUtil.addAplusAttribute("APLUS_INSTALL_LOADER_MSG",bnd.getString("qsetup.install.init"));
						aplusQSUtil.saveToJsonFile();
					}
					catch(Exception e) {
						logger.log(Level.SEVERE,"[QSflow-install stage err] ",e);
					}		
				}
				//all conditions have to be above isInstallCmdExecuted
				else if (isInstallCmdExecuted && "windows".equals(osType) && !aplusQSUtil.getBoolean("install_progress_status") && installDuration < 100000L)
				{						
					// Within the first 100,000 ms (100 s) of the install, Windows progress is
					// polled until install_progress_status becomes true.
					logger.log(Level.INFO,"[QSflow]** isInstallCmdExecuted done.");
					logger.log(Level.SEVERE,"[QSflow]** getInstallationProgressStatus going to be called after installDuration < 100,000....");
					installer.getInstallationProgressStatus();				
				}			
				else { //checking aplug and complete status, initiating installation progress can be done simultaneously
					try{
						// Order matters. A started server is checked for completion first.
						// Otherwise a finished progress with a lock file triggers the start.
						// Otherwise, after 5 minutes without progress, progress is polled again.
						if(isInstallCmdExecuted && !aplusQSUtil.getBoolean("install_complete_status"))
						{
							logger.log(Level.INFO,"[QSflow]** install not completed.");
							if(aplusQSUtil.getBoolean("isAplusStarted"))//checking aplug and complete status alone
							{
								logger.log(Level.SEVERE,"[QSflow]** aplus started and isInstallationComplete going to be called..");
								installer.isInstallationComplete();		
							}
							else if(aplusQSUtil.getBoolean("install_progress_status") && installer.isAPlusLockFileCreated()) // if install progress completed and aplugin lock file created. so going to see conf and start aplus
							{
								logger.log(Level.SEVERE,"[QSflow]** install progress success and so checkAndStartAplus going to be called..");
								installer.checkAndStartAplus();							
							}
							else if(isInstallCmdExecuted && (installDuration > 5*60*1000) && !aplusQSUtil.getBoolean("install_progress_status"))
							{
								logger.log(Level.SEVERE,"[QSflow]** getInstallationProgressStatus going to be called....");
								installer.getInstallationProgressStatus();					
							}
							else {
								logger.log(Level.SEVERE,"[QSflow]** no method invoked!!!..");
							}
						}
					}
					catch(Exception e) {
						    logger.log(Level.INFO,"[QSflow]Err::",e);					
					}
				} 
			}			
			else if ("download".equals(currentAction)){
				String exePath = aplusQSUtil.getString("executablePath");				
				logger.log(Level.INFO,"[QSflow]** exePath: {0}",exePath);
				
				// Runs until the flag is set. Once the executable file exists after the download
				// started, percentage calculation is enabled and saved, so this block stops
				// matching.
				if(!aplusQSUtil.getBoolean("canCalculateDownloadPercentage") && aplusQSUtil.getString("startDownloadTime") != null) {
					if(exePath != null && new File(exePath).exists()) {
						try {
							Downloader.getInstance().setCanCalculateDownloadPercentage(true);
							
							try{
								aplusQSUtil.saveToJsonFile();
							}
							catch(Exception e){
								logger.log(Level.SEVERE,"[QSflow-dwd stage err] ",e);
							}
							
							logger.log(Level.INFO,"[QSflow] canCalculateDownloadPercentage set true..");
						}
						catch(Exception e) {
							logger.log(Level.SEVERE,"[QSflow]Err: unable to set canCalculateDownloadPercentage",e);
						}
					}
										
				}
			}
			else {
				logger.log(Level.INFO,"[QSflow] no action done");				
			}
			// Stops the task and the timer once any stage message is present and differs from the
			// success text. Stale success messages rewritten at load by feedFromAplusJson
			// therefore end polling after a restart.
			if((aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE") != null  && !aplusQSUtil.getString("APLUS_DOWNLOAD_MESSAGE").equals(successMessage)) ||
					(aplusQSUtil.getString("APLUS_INSTALL_MESSAGE") != null  && !aplusQSUtil.getString("APLUS_INSTALL_MESSAGE").equals(successMessage)) ||
					(aplusQSUtil.getString("APLUS_INTEG_MESSAGE") != null  && !aplusQSUtil.getString("APLUS_INTEG_MESSAGE").equals(successMessage)))
			{
				cancel();
				stopFlowScreenTask();
			}
		}
  	}
}
