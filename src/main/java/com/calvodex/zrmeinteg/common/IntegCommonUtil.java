/*
 * Shared helpers for the integration, held in a lazily created singleton that caches the framework
 * handler and the server root directory. They cover admin mail notices, time zone lookups, pushing
 * error rows to a remote report table, and XML, properties and file chores.
 * sendErrorLogToZohoReports builds a row with getLogMapValues and hands it to
 * logErrorInZohoReports, which gets an uncached logging client from ReportClientWrapper.
 * copyingAdvancedAnalyticsConfigFiles first resets the modules copy file to an empty root, then
 * copies the SQL query reference file into the upload tool's conf folder. The two HTTP helpers
 * build an https URL from host and port and return null on any reply other than 200.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IntegCommonUtil {

	/**
	 * Single shared instance; zrHandler and serverDir are static and are set only inside
	 * getInstance, so every instance method relies on getInstance having run first.
	 */
	private static IntegCommonUtil commonUtil = null;
	private static ZRMEFrameWorkHandler zrHandler = null;
	private static String serverDir = null;

	/**
	 * Lazy, synchronized creation; if the handler lookup or getRootDir throws, commonUtil stays
	 * null and the next call tries again.
	 */
	public static synchronized IntegCommonUtil getInstance() throws Exception {
		if (commonUtil == null) {
			zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
			serverDir = zrHandler.getRootDir();
			commonUtil = new IntegCommonUtil();
		}
		return commonUtil;
	}

	/**
	 * Wraps the description in a localized greeting, the current help desk name and a closing
	 * line, then mails it to the configured EmailID; with no EmailID nothing is sent. Any failure
	 * is logged and written to the audit log instead of being thrown.
	 */
	public void sendZRMailNotification(String title, String description) throws Exception {
		try {
			String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
			description = zrHandler.getResourceBuldleString("sdp.admin.zreports.notification.content.hi.message")
					+ "<br><br>" + description + "<br><br>Help Desk Name : "
					+ zrHandler.getHelpDeskName(zrHandler.getCurrentHelpdeskID()) + "<br><br>"
					+ zrHandler.getResourceBuldleString("sdp.admin.zreports.mail.sincerely.content");

			if (rootUserEmailId != null) {
				// Mail goes out whether or not the address passes validateEmailID; the check
				// result is only passed on as the last argument.
				if (validateEmailID(rootUserEmailId)) // validating the
														// Email-Id
				{
					// sending mail to given ZR admin-email id
					zrHandler.sendMailNotification(rootUserEmailId, title, description, true);
				} else {
					zrHandler.sendMailNotification(rootUserEmailId, title, description, false);
				}
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in sending mail to configured zoho reports admin email id ", e);
			zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ",
					"Exception in sending mail to configured zoho analytics admin email id ", 1, 4);
		}
		// Logs the wrapped text when wrapping succeeded, otherwise the caller's original
		// description.
		ZRLogger.log(Level.INFO, description);
	}

	public boolean validateEmailID(String searchText) {
		String ePattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
		Pattern p = Pattern.compile(ePattern);
		Matcher m = p.matcher(searchText);
		return m.matches();
	}

	/**
	 * Returns the current instant as epoch milliseconds, written as a decimal string.
	 */
	public String getCurrentTime() throws Exception {
		GregorianCalendar cal = new GregorianCalendar(getZRTimeStamp());
		String curTime = String.valueOf(cal.getTimeInMillis());
		return curTime;
	}
	
	/**
	 * Uses the current user's time zone ID; null or the literal text "null" falls back to the JVM
	 * default, and TimeZone.getTimeZone yields GMT for an ID it does not recognise.
	 */
	public TimeZone getZRTimeStamp() throws Exception {
		Long accountId = zrHandler.getUserId();
		String timeZoneCode = zrHandler.getUserTimeZone(accountId);
		if (timeZoneCode == null || "null".equals(timeZoneCode)) {
			TimeZone defaultTime = TimeZone.getDefault();
			timeZoneCode = defaultTime.getID();
		}
		TimeZone stamp = TimeZone.getTimeZone(timeZoneCode);
		return stamp;
	}
	
	/**
	 * Builds one log row keyed by the remote table's column names. Returns null if a config lookup
	 * throws; if a later handler call throws, the partly filled map without Remarks is returned.
	 */
	HashMap getLogMapValues(String operation, String errorInfo) 
	{
		HashMap rowValsMap = null;
		try 
		{
			String databaseID = ConfigurationInterface.getConfigDetails("DBID");
			String emailID = ConfigurationInterface.getConfigDetails("EmailID");
			rowValsMap = new HashMap();
			SimpleDateFormat dtFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			rowValsMap.put("Date", dtFmt.format(new Date()));
			rowValsMap.put("Operation", operation);
			rowValsMap.put("EmailId", emailID);
			rowValsMap.put("Logs", errorInfo);
			rowValsMap.put("Service", "SDP");
			// DATABASEID is appended to Remarks only when it is configured.
			if (databaseID != null) {
				rowValsMap.put("Remarks", "Build No : " + zrHandler.getBuildNo() + " , DB Type : " + zrHandler.getActiveDatabase() 
										 	+ " , DATABASEID :" + databaseID);
			} else {
				rowValsMap.put("Remarks", "Build No : " + zrHandler.getBuildNo() + " , DB Type : " + zrHandler.getActiveDatabase());
			}
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in generating log details for pushing into Zoho Reports", e);
		}
		return rowValsMap;
	}
	
	/**
	 * Sends the row through a fresh logging client with proxy enabled; every failure is logged and
	 * swallowed, so callers never see an error.
	 */
	public void logErrorInZohoReports(HashMap rowValues) 
	{
		try 
		{
			ReportClient errLogRc = ReportClientWrapper.getInstance().getReportClientOfLoggerDB(Boolean.TRUE);
			String uri = errLogRc.getURI("logger@mail.example", "SDP Error Logs", "ErrorTable");
			errLogRc.addRow(uri, rowValues, null);
		} catch (UnknownHostException ke) {
			ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later ", ke);
		} catch (ServerException e) {
			ZRLogger.log(Level.INFO, "Exception in connecting to Zoho Reports, due to invalid zoho reports credentials configuration. Please check the Zoho User email id, auth token key and proxy details. ", e);
		} catch (Exception e1) {
			ZRLogger.log(Level.INFO, "Exception in connecting Zoho Reports for logging error info ", e1);
		}

	}

	/**
	 * A null map means a config lookup failed, so nothing is sent.
	 */
	public void sendErrorLogToZohoReports(String action, String message) throws Exception {
		HashMap logMap = getLogMapValues(action, message);
		if(logMap != null)
		{
			logErrorInZohoReports(logMap);
		}
	}
	
	/**
	 * Parses a local file into a DOM with external general and parameter entities turned off.
	 */
	public Document getAsXMLDoc(String fileName) throws Exception
	{
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		// external entities are not resolved
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		docFactory.setIgnoringElementContentWhitespace(true);
		// References without a public ID return null, leaving resolution to the parser's default;
		// any with a public ID are replaced by a bare XML declaration so they contribute no
		// content.
		docBuilder.setEntityResolver(new EntityResolver() {
				@Override	
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
						try {
							if (publicId == null) {
								return null;
							}
							return new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()));
						} catch (Exception e) {
							ZRLogger.log(Level.INFO, "Exception in readng xml file name ", e);
							return null;
						}
					}
		});
		return docBuilder.parse(new FileInputStream(fileName));
	}

	/**
	 * Replaces the modules copy file with a document holding only an empty modules root.
	 */
	public void removingEntriesInZRMEModules_Copyfile() throws Exception
	{
		File f = null;
		try{
			String path = zrHandler.getESMDir(serverDir+File.separator+"zreports", File.separator + "reference" +File.separator+"ZRMEModulesCopy.xml");
			f = new File(path);
			// Rewrites when the delete worked or the file was already absent; if the file exists
			// but cannot be deleted, nothing is written and no error is raised.
			if(f.delete() || !f.exists()){
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				 DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				 Document doc = docBuilder.newDocument();
				 Element rootElement = doc.createElement("modules");
				 doc.appendChild(rootElement);
				 TransformerFactory transformerFactory = TransformerFactory.newInstance();
				   Transformer transformer = transformerFactory.newTransformer();
				   DOMSource source = new DOMSource(doc);
				   StreamResult result = new StreamResult( new File( path ) );
				   transformer.transform(source, result );
			}
		}catch(Exception e){
			String message="Excpetion in making emtpy file in ZRMEmodules_copy.xml";
			ZRLogger.log(Level.INFO, message, e);
			throw new Exception(message,e);
		}
		
	}
	
	/**
	 * The reset runs first; if it throws, the SQL query file is not copied.
	 */
	public void copyingAdvancedAnalyticsConfigFiles() throws Exception {
		removingEntriesInZRMEModules_Copyfile();
		// These paths start from File.separator rather than serverDir because
		// copyZRMEModulesReferenceXMlFile prepends serverDir to both.
		String source = zrHandler.getESMDir(File.separator + "zreports", File.separator + "reference" + File.separator + "database_sql_queries.xml");
		String dest = zrHandler.getESMDir(File.separator + "zreports", File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_sql_queries.xml");
		copyZRMEModulesReferenceXMlFile(source, dest);
	}
	
	/**
	 * Both arguments are appended to serverDir. A missing source is skipped silently; a copy
	 * failure is logged and rethrown carrying the message but not the original exception.
	 */
	public void copyZRMEModulesReferenceXMlFile(String source, String dest) throws Exception {
			File backupFile = new File(serverDir + source);
			if (backupFile.exists()) {
				try {
					FileUtils.copyFile(new File(serverDir + source), new File(serverDir + dest));
			}catch(Exception e){
				String message="Exception in copying the file "+source+" to "+dest;
				ZRLogger.log(Level.INFO, message, e);
				throw new Exception(message);
			}
					
			}
		}
	
	/**
	 * Writes the DOM to fileName with indentation, replacing any existing file.
	 */
	public void WriteIntoXMLFile(Document doc,String fileName) throws Exception {
		   Transformer transformer = TransformerFactory.newInstance().newTransformer();
	       transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	       StreamResult result = new StreamResult(new File(fileName));
	       DOMSource source = new DOMSource(doc);
	       transformer.transform(source, result);
	}
	
	/**
	 * Strips every square bracket and wraps the rest in parentheses, e.g. "[1, 2, 3]" becomes "(1,
	 * 2, 3)"; a null argument throws.
	 */
	public String replaceParentheses(String pks) throws Exception {
		pks = pks.replace("[", "");
		pks = pks.replace("]", "");
		pks = "(" + pks + ")";
		return pks;

	}
	
	
	public Document getXMLResposneForURL(String hostname, int port, String url) throws Exception {
		Document doc = null;
		GetMethod method = null;
		url = "https://" + zrHandler.removeURLCharacters(hostname) + ":" + port + url;
		try {
			if ((url != null) && (!url.trim().equals(""))) {
				method = new GetMethod(url);
				HttpClient httpclient = new HttpClient();
				int respCode = httpclient.executeMethod(method);
				if (respCode == 200) {
					// Parsing happens inside the try because the finally block's releaseConnection
					// ends use of the response stream.
					InputStream is = method.getResponseBodyAsStream();
					doc = parseXML(is);
				}

			}
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return doc;

	}
	
	/**
	 * Same entity settings as getAsXMLDoc; parse errors propagate unchanged to the caller.
	 */
	private static Document parseXML(InputStream stream) throws Exception {
		DocumentBuilderFactory objDocumentBuilderFactory = null;
		DocumentBuilder objDocumentBuilder = null;
		Document doc = null;
		try {
			objDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			objDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			objDocumentBuilder = objDocumentBuilderFactory
					.newDocumentBuilder();
			doc = objDocumentBuilder.parse(stream);
			return doc;
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	/**
	 * Same request flow as getXMLResposneForURL, but loads a 200 response body as key=value
	 * properties; any other status returns null.
	 */
	public Properties requestFromServer(String hostname, int port, String url) throws Exception {
		Properties toReturn = null;
		GetMethod method = null;
		url = "https://" + zrHandler.removeURLCharacters(hostname) + ":" + port + url;
		try {
			if ((url != null) && (!url.trim().equals(""))) {
				method = new GetMethod(url);
				HttpClient httpclient = new HttpClient();
				int respCode = httpclient.executeMethod(method);
				if (respCode == 200) {
					InputStream is = method.getResponseBodyAsStream();
					toReturn = new Properties();
					toReturn.load(is);
				}

			}
		} finally {
			if (method != null) {
				method.releaseConnection();
			}
		}
		return toReturn;
	}
	
	/**
	 * Formats epoch milliseconds with the given pattern in the US locale; zero or negative input,
	 * or a bad pattern (which is logged), gives null.
	 */
	public String getLongDateToString(long ld, String fmt) throws Exception {
		String dateFormat = null;
		try {
			if (ld > 0L) {
				SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
				Date theCreatedDate = new Date(ld);
				dateFormat = formatter.format(theCreatedDate);
			}
		}catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in getting long date to string ", e);
		}
		return dateFormat;
	}
	
	/**
	 * Returns 0 when the file does not exist.
	 */
	public  long getLastModifiedTime(String fileName) throws Exception {
		File file = new File(fileName);
		if (file.exists()) {
			return file.lastModified();
		}
		return 0L;
	}
	
	/**
	 * Copies the file into destfolder, creating the folder first if needed, then deletes the
	 * original; a missing source file is a no-op.
	 */
	public void moveConfigFiles(String fileName,String destfolder) throws Exception {
		File destPath=new File(destfolder);
		if(!destPath.exists()){
			destPath.mkdirs();
		}
		if(destPath.exists()){
			File backupFile = new File(fileName);
			if (backupFile.exists()) {
				try {
					FileUtils.copyFileToDirectory(new File(fileName), new File(destfolder));
					backupFile.delete();
				}catch(Exception e){
					String message="Exception in copying the file "+fileName+" to "+destfolder;
					ZRLogger.log(Level.INFO, message, e);
					throw new Exception(message);
				}
						
			}
		}else{
			// Reached only when mkdirs could not create the folder.
			ZRLogger.log(Level.INFO, "Exception in creating folder url ==>"+destPath);
			throw new Exception("Exception in creating folder");
		}
	}
	
	/**
	 * Swaps every double quote for a single quote; a null argument is logged and returned as null.
	 */
	public String replaceDoubleQuoteToSingleQuote(String content) throws Exception {
		try {
			content = content.replace("\"", "'");
		} catch (Exception e) {
			ZRLogger.log(Level.INFO, "Exception in replacing \"\" to ' ", e);
		}
		return content;
	}
	
	public String getHostNameFromURL(String url){
	   return url.substring(url.lastIndexOf("//")+2, url.lastIndexOf(":"));
	}
	
	public int getPortFromURL(String url){
	  return Integer.parseInt(url.substring(url.lastIndexOf(":")+1));
	}
}
