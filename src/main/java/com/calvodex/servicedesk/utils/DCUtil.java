/*
 * Connects the help desk to a remote server registered under the DesktopCentral service name. Most
 * methods build a query URL from ApplicationsUtil's servlet URL and stored API key, open it
 * through DCCommonUtil, parse the XML reply and read attributes of named elements. Deploying a
 * task first stores an ExternalTask row with detail rows, then calls invokeDCAndUpdate; its reply
 * adds Collection ID and Status rows, and a URL, I/O or DCException failure removes the task row
 * again. Announcements go the other way as JSON posted with HttpClient, and the id the server
 * returns is written back to the local Announcement row. Plugin and compatibility flags are kept
 * as global config entries under DESKTOPCENTRAL.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Instances hold no per-call state; the only fields assigned after class loading are the lazily
 * created instance and the cached OS name.
 */
public class DCUtil {

	/**
	 * Filled on the first getInstance call; the private constructor makes getInstance the only way
	 * to obtain an instance.
	 */
	private static DCUtil dcUtil = null;
	private static Logger logger = Logger.getLogger(DCUtil.class.getName());
	public static final String DC_MDM_PLUGIN_MODE = "DC_MDM_PLUGIN_MODE";
	public static final String DESKTOPCENTRAL ="DESKTOPCENTRAL";
	
	/**
	 * Threshold used by the no-argument checkDCBuildCompatability: a remote build at or above it
	 * can pass, e.g. 80237 passes and 80236 fails.
	 */
	public static final int DC_COMPATABLE_BUILD_NUMBER = 80237;
	
	public static final String DC_HOME_URL = "homePage.do?actionToCall=homePageDetails";
	public static final String DC_MDM_HOME_URL = "mdmTab.do?actionToCall=showHomePage";
	
	public static final String MDM_HOME = "mdmHome";
	public static final String DC_CODE = "DCEE";
	public static final String DC_SERVICE_NAME = "DesktopCentral"; // NO I18N
	/**
	 * These evaluate to "DesktopCentral_status" and "DesktopCentral_statusMessage", the keys that
	 * applyPluginLicense and getLicenseStatus write into the caller's Properties and that
	 * applyLicenseDependentPluginServers copies into request attributes.
	 */
	public static final String STATUS = DC_SERVICE_NAME + "_status"; // NO I18N
	public static final String STATUS_MESSAGE = DC_SERVICE_NAME + "_statusMessage"; // NO I18N


	private DCUtil() {

	}

	public static DCUtil getInstance() {
		if (dcUtil == null) {
			dcUtil = new DCUtil();
		}
		return dcUtil;
	}

	/**
	 * Requests action=fetchPackages and returns a Hashtable keyed by package_id, whose values are
	 * HashMaps holding package_name, package_id and package_type read from the attributes of each
	 * SWPackage element.
	 */
	public Hashtable getSoftwaresFromDC() throws Exception {
		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No I18N
		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		String url = servletUrl + "?action=fetchPackages" + "&apiKey=" + apiKey;
		URL conn_url = new URL(url);
		String contentType = "text/xml; charset=\"UTF-8\"";

		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("SWPackage");

		Hashtable table = new Hashtable();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			// Attributes are read without null checks, so an SWPackage element lacking
			// package_name, package_type or package_id raises a NullPointerException that reaches
			// the caller.
			Node packageNode = map.getNamedItem("package_name");
			String packageName = packageNode.getNodeValue();
			Node typeNode = map.getNamedItem("package_type");
			String type = typeNode.getNodeValue();
			Node packageIdNode = map.getNamedItem("package_id");
			String packageid = packageIdNode.getNodeValue();
			HashMap packMap = new HashMap();
			packMap.put("package_name", packageName);
			packMap.put("package_id", packageid);
			packMap.put("package_type", type);
			// A repeated package_id replaces the earlier entry, so the table holds one map per
			// distinct id.
			table.put(packageid, packMap);
		}
		return table;
	}

	/**
	 * Posts action=fetchPackagesToCustomers and converts the XML reply into a DataObject. The DOM
	 * is written back to text with an identity Transformer so that Xml2DoConverter can read it
	 * from an InputSource.
	 */
	public DataObject getSoftwaresToCustomerMappingsFromDC() throws Exception {

		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No I18N
		String url = servletUrl + "?action=fetchPackagesToCustomers";

		HttpClient httpClient = new HttpClient();

		PostMethod method = new PostMethod(url);
		// Redirects are not followed, so the body of a redirect reply is what gets parsed.
		method.setFollowRedirects(false);
		Document doc;
		try {
			httpClient.executeMethod(method);
			doc  = createDocument(method.getResponseBodyAsStream());
		} finally {
			// The body is fully parsed into a DOM before the connection is released in finally, so
			// nothing reads the stream afterwards.
			method.releaseConnection();
		}
		DOMSource source = new DOMSource(doc);
	    StringWriter xmlAsWriter = new StringWriter();
	    StreamResult result = new StreamResult(xmlAsWriter);
	    TransformerFactory.newInstance().newTransformer().transform(source, result);
	    StringReader xmlReader = new StringReader(xmlAsWriter.toString());
	    InputSource inputSource = new InputSource(xmlReader);
	    
	    DataObject customerMappings = Xml2DoConverter.transform(inputSource);
		return customerMappings;
	}
	
	/**
	 * Passing null for both arguments makes the overload use the configured server URL and the
	 * stored API key.
	 */
	public boolean testDCConnection() throws Exception {
		return this.testDCConnection(null, null);
	}

	/**
	 * A given appUrl overrides the configured address, and a null, empty or "null" key falls back
	 * to the stored key. The request is sent only when appUrl is given or the product is already
	 * integrated. The result is true when any ServerStatus element has status exactly "running".
	 * An SSL handshake failure is rethrown as a plain Exception carrying the message. Every other
	 * failure yields false.
	 */
	public boolean testDCConnection(String appUrl, String dcAPIKey) throws Exception {
		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral", appUrl);
		if ((dcAPIKey == null) || "null".equals(dcAPIKey) || (dcAPIKey.equals(""))) {
			dcAPIKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		}

		String url = servletUrl + "?action=isServerRunning&apiKey=" + dcAPIKey;
		boolean isServerRunning = false;

		try {
			boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");// No I18N
			// An explicit appUrl allows a test before integration is set up; without one,
			// integration must already exist for any request to go out.
			if (!((appUrl == null) || "null".equals(appUrl)) || isDCIntegrated) {
				URL conn_url = new URL(url);
				String contentType = "text/xml; charset=\"UTF-8\"";
				URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
				Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("ServerStatus");
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					NamedNodeMap map = node.getAttributes();
					Node statusNode = map.getNamedItem("status");
					String statusValue = statusNode.getNodeValue();

					if (statusValue != null) {
						if (statusValue.equals("running")) {
							isServerRunning = true;
						}
					}
				}
				return isServerRunning;
			}
			// Reached only when appUrl is absent and isDCIntegrated is false, so this always
			// returns false.
			return isDCIntegrated;
		} catch (SSLHandshakeException hex) {
			isServerRunning = false;
			throw new Exception(hex.getMessage());
		} catch (MalformedURLException malEx) {
			isServerRunning = false;
		} catch (java.net.ConnectException conEx) {
			isServerRunning = false;
		} catch (FileNotFoundException fnfEx) {
			isServerRunning = false;
		} catch (Exception ex) {
			isServerRunning = false;
		}

		return isServerRunning;
	}

	/**
	 * Returns the value of the last TEXT_NODE child, or null when there is none. Text split across
	 * several text children yields only the final piece, e.g. children "ab" then "cd" give "cd".
	 */
	public String getNodeValue(Node textNode) {
		String nodeValue = null;
		NodeList subList = textNode.getChildNodes();
		for (int k = 0; k < subList.getLength(); k++) {
			Node subNode = subList.item(k);
			if (subNode.getNodeType() == Node.TEXT_NODE) {
				nodeValue = subNode.getNodeValue();
			}
		}
		return nodeValue;
	}

	/**
	 * Opens a connection for reading only, with output disabled and input enabled. Both branches
	 * set the same properties; the https branch only types the connection as HttpsURLConnection.
	 * The prefix test is case-sensitive.
	 */
	public URLConnection getURLConnection(final String urlString, final String contentType) throws MalformedURLException, IOException {
		final URL reqUrl = new URL(urlString);
		if (urlString.startsWith("https")) {
			final HttpsURLConnection httpsConnection = (HttpsURLConnection) reqUrl.openConnection();
			if (contentType != null) {
				httpsConnection.setRequestProperty("Content-Type", contentType);
			}
			httpsConnection.setDoOutput(false);
			httpsConnection.setDoInput(true);
			return httpsConnection;
		}
		final URLConnection httpConnection = reqUrl.openConnection();
		if (contentType != null) {
			httpConnection.setRequestProperty("Content-Type", contentType);
		}
		httpConnection.setDoOutput(false);
		httpConnection.setDoInput(true);
		return httpConnection;
	}

	/**
	 * Parses the stream into a DOM with validation off; a null stream yields a new empty Document.
	 * Any configuration or parse failure is logged at WARNING and returns null instead of
	 * throwing.
	 */
	public Document createDocument(final InputStream inputStream) {
		Document doc = null;
		try {
			final DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
			dbfactory.setValidating(false);
			// Do not resolve external entities or DTDs
			dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final DocumentBuilder builder = dbfactory.newDocumentBuilder();
			builder.getDOMImplementation();
			if (inputStream == null) {
				doc = builder.newDocument();
			} else {
				doc = builder.parse(inputStream);
			}
		} catch (final Exception ex) {
			logger.log(Level.WARNING, "Unable to create a document from the response", ex);
		}
		return doc;
	}

	/**
	 * Records a deployment task locally, then asks the server to run it. The ExternalTask row is
	 * persisted before any detail row is built, and each detail row takes its TASKID from that
	 * row. Details are written in one update before invokeDCAndUpdate is called. On a
	 * MalformedURLException, IOException or DCException the ExternalTask row is deleted and the
	 * exception rethrown; other exceptions propagate without that deletion.
	 */
	public DataObject addTaskAndInvokeDC(Properties taskProps) throws MalformedURLException, IOException, DCException, Exception {
		DataObject dataObject = null;

		Long userId = ServiceDeskUtil.getInstance().getUserId();
		dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row externalRow = new Row("ExternalTask"); // No I18N
		externalRow.set("CREATEDTIME", System.currentTimeMillis()); // No I18N
		externalRow.set("CREATEDBY", userId);
		dataObject.addRow(externalRow);
		dataObject = ResourcesUtil.getInstance().add(dataObject);
		String opType = "SWInstall";
		// DCOperation defaults to SWInstall. Values other than SWInstall and RunScript add no
		// operation-specific details but still record Task Type.
		if (taskProps.get("DCOperation") != null) {
			opType = taskProps.getProperty("DCOperation");
		}
		if (opType.equals("SWInstall")) {
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Software Package", taskProps.getProperty("PackageName")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type", taskProps.getProperty("OperationType")));
			// Task Name joins OperationType and PackageName with a space, e.g. "Install" and
			// "pkg1" give "Install pkg1"; the RunScript branch gives e.g. "RunScript cleanup.bat".
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", taskProps.getProperty("OperationType")
					+ " " + taskProps.getProperty("PackageName")));
		} else if (opType.equals("RunScript")) {
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Script Name", taskProps.getProperty("ScriptName")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Script Args", taskProps.getProperty("ScriptArgs")));
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", opType + " "
					+ taskProps.getProperty("ScriptName")));
		}
		dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", opType));

		// InstallFor must be present, and any value other than "User" selects the WorkstationNames
		// branch. Names are joined with a trailing separator, e.g. {"a","b"} becomes "a, b, ".
		// Empty names are kept here, though invokeDCAndUpdate skips them.
		if (taskProps.getProperty("InstallFor").equals("User")) {
			String[] userNames = (String[]) taskProps.get("UserNames");
			String names = "";
			for (int k = 0; k < userNames.length; k++) {
				names = names + userNames[k] + ", ";
			}
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", names));
		} else {
			String[] userNames = (String[]) taskProps.get("WorkstationNames");
			String names = "";
			for (int k = 0; k < userNames.length; k++) {
				names = names + userNames[k] + ", ";
			}
			dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", names));
		}
		// All detail rows are written in a single update before the server is contacted; TASKID is
		// then read again from the updated DataObject.
		dataObject = ResourcesUtil.getInstance().update(dataObject);
		try {
			invokeDCAndUpdate(taskProps, (Long) dataObject.getFirstValue("ExternalTask", "TASKID"));
			return dataObject;
		} catch (MalformedURLException malEx) {
			logger.log(Level.SEVERE, "Error : " + malEx.getMessage());
			// Removes the local task so that no task stays recorded without a remote
			// configuration, then rethrows the original exception unchanged.
			ResourcesUtil.getInstance().delete(dataObject.getRow("ExternalTask"));
			throw malEx;
		} catch (IOException ioEx) {
			logger.log(Level.SEVERE, "Error : " + ioEx.getMessage());
			ResourcesUtil.getInstance().delete(dataObject.getRow("ExternalTask"));
			throw ioEx;
		} catch (DCException dcEx) {
			logger.log(Level.SEVERE, "Error : " + dcEx.getMessage());
			ResourcesUtil.getInstance().delete(dataObject.getRow("ExternalTask"));
			throw dcEx;
		}
	}

	/**
	 * Builds an unsaved ExternalTaskDetails row holding one name/value pair; callers add it to a
	 * DataObject and persist it themselves.
	 */
	public Row addTaskDetails(Long taskId, String paramName, String paramValue) throws Exception {
		Row details = new Row("ExternalTaskDetails"); // No I18N
		details.set("TASKID", taskId);
		details.set("PARAMNAME", paramName);
		details.set("PARAMVALUE", paramValue);

		return details;
	}

	/**
	 * Asks the server to delete the configuration with the given collection id. Local ExternalTask
	 * rows with taskId are deleted only when some Collection element reports status exactly
	 * "success". A reply without success leaves local data untouched and raises nothing.
	 */
	public void deleteDCCollection(String collectionId, Long taskId) throws Exception {
		boolean isDeleted = false;
		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No I18N
		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		// The base already ends with '&', so each pair is appended straight after it and ends with
		// '&' too, e.g. "...?action=deleteConfiguration&apiKey=K&collectionID=7&".
		String url = servletUrl + "?action=deleteConfiguration&";
		url = addRequestParameter(url, "apiKey", apiKey);
		// Appending "" turns a null id into the text "null", which addRequestParameter drops, so
		// such a request goes out without collectionID.
		url = addRequestParameter(url, "collectionID", collectionId + "");
		URL conn_url = new URL(url);
		String contentType = "text/xml; charset=\"UTF-8\"";

		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("Collection");
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			node.getChildNodes();
			String status = node.getAttributes().getNamedItem("status").getNodeValue();
			if (status.equals("success")) {
				isDeleted = true;
			}
		}

		if (isDeleted) {
			Criteria crit = new Criteria(Column.getColumn("ExternalTask", "TASKID"), taskId, QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crit);

		}
	}

	/**
	 * Builds one createConfiguration request that carries the task as query parameters, sends it,
	 * and stores each returned collection as Collection ID and Status detail rows of taskId.
	 * Parameters go through addRequestParameter, so null or "null" values are silently left out. A
	 * reply element without collectionId aborts with a DCException carrying its errorcode.
	 */
	public void invokeDCAndUpdate(Properties taskProps, Long taskId) throws MalformedURLException, IOException, DCException, Exception {
		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No I18N
		String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		appApiKey = appApiKey.trim();
		// When the servlet URL has no '?', this first call adds it; every later pair is appended
		// after the trailing '&'.
		servletUrl = addRequestParameter(servletUrl, "apiKey", appApiKey.trim());
		String opType = "SWInstall";
		if (taskProps.get("DCOperation") != null) {
			opType = taskProps.getProperty("DCOperation");
		}
		servletUrl = addRequestParameter(servletUrl, "action", "createConfiguration");
		servletUrl = addRequestParameter(servletUrl, "environmentType", "domain");
		servletUrl = addRequestParameter(servletUrl, "state", "Deploy");
		// A missing Domain property simply leaves environmentValue out of the request.
		servletUrl = addRequestParameter(servletUrl, "environmentValue", taskProps.getProperty("Domain"));	
		if (opType.equals("SWInstall")) {
			servletUrl = addRequestParameter(servletUrl, "configName", "WINDOWS_INSTALLER");
			servletUrl = addRequestParameter(servletUrl, "fileType", taskProps.getProperty("InstallerType"));
			servletUrl = addRequestParameter(servletUrl, "operation", taskProps.getProperty("OperationType"));
			servletUrl = addRequestParameter(servletUrl, "packageName", taskProps.getProperty("PackageName"));
			servletUrl = addRequestParameter(servletUrl, "userName", taskProps.getProperty("RunAs"));
			servletUrl = addRequestParameter(servletUrl, "password", taskProps.getProperty("Password"));
			// The single Password property is sent as both password and confirmPassword.
			servletUrl = addRequestParameter(servletUrl, "confirmPassword", taskProps.getProperty("Password"));
		} else if (opType.equals("RunScript")) {
			servletUrl = addRequestParameter(servletUrl, "configName", "CUSTOM_SCRIPT");
			servletUrl = addRequestParameter(servletUrl, "scriptProvider", "Inventory");
			servletUrl = addRequestParameter(servletUrl, "scriptArgs", taskProps.getProperty("ScriptArgs"));
			servletUrl = addRequestParameter(servletUrl, "inventoryFile", taskProps.getProperty("ScriptName"));
		}
		// includeValue is repeated once per non-empty name, e.g. {"u1","","u2"} adds
		// includeValue=u1&includeValue=u2&.
		if (taskProps.getProperty("InstallFor").equals("User")) {
			servletUrl = addRequestParameter(servletUrl, "configType", "user");
			String[] userNames = (String[]) taskProps.get("UserNames");
			for (int k = 0; k < userNames.length; k++) {
				if(!userNames[k].equalsIgnoreCase("")){
					servletUrl = addRequestParameter(servletUrl, "includeValue", userNames[k]);
				}
			}
		} else {
			servletUrl = addRequestParameter(servletUrl, "configType", "computer");
			String[] userNames = (String[]) taskProps.get("WorkstationNames");
			for (int k = 0; k < userNames.length; k++) {
				if(!userNames[k].equalsIgnoreCase("")){
					servletUrl = addRequestParameter(servletUrl, "includeValue", userNames[k]);
				}
			}
		}
		// The callback value is URL-encoded like any other, so "DcServlet?taskId=42" travels as
		// DcServlet%3FtaskId%3D42.
		servletUrl = addRequestParameter(servletUrl, "CallbackURL", "DcServlet?taskId=" + taskId);
		
		// For MSP licenses, pass the current account name
		ServiceDeskUtil.getInstance();
		// Under an MSP license the account id is read from MSPThreadLocal under key "1", so this
		// must run on a thread where that map has been filled.
		boolean isSDPMSP = ServiceDeskUtil.isMSPLicense();
		if (isSDPMSP){
			String accountID = MSPThreadLocal.get().get("1").toString();
			String accountName = MSPFactory.getAccountUtil().getAccountName(
					Long.parseLong(accountID));
		 	servletUrl = addRequestParameter(servletUrl, "accountName", accountName);			
		}
		URL conn_url = new URL(servletUrl);
		String contentType = "text/xml; charset=\"UTF-8\"";
		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

		// Only a null document becomes a DCException with code 0; a document without Collection
		// elements passes and stores nothing.
		if (doc == null) {
			throw new DCException("Unable to create a task.", 0);
		}

		Element root = doc.getDocumentElement();
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();

		NodeList list = root.getElementsByTagName("Collection");
		// The index is advanced at the end of the body; every early exit from the loop is a throw.
		for (int i = 0; i < list.getLength();) {
			Node node = list.item(i);
			node.getChildNodes();
			// A Collection element without collectionId is an error reply. Codes 1004 and 1005
			// pass the failing computer and 1006 the failing user to DCException as an extra
			// value; other codes carry only the number. A non-numeric errorcode makes new Integer
			// throw NumberFormatException instead.
			if (node.getAttributes().getNamedItem("collectionId") == null) {
				String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();

				String message = "Unable to create a task";

				if (errorCode.equals("1004") || errorCode.equals("1005")) {
					String attrValue = node.getAttributes().getNamedItem("computer").getNodeValue();
					throw new DCException(message, new Integer(errorCode).intValue(), attrValue);
				}
				if (errorCode.equals("1006")) {
					String attrValue = node.getAttributes().getNamedItem("user").getNodeValue();
					throw new DCException(message, new Integer(errorCode).intValue(), attrValue);
				}
				throw new DCException(message, new Integer(errorCode).intValue());
			}

			String collectionId = node.getAttributes().getNamedItem("collectionId").getNodeValue();
			String status = node.getAttributes().getNamedItem("status").getNodeValue();
			Row detailsRow = addTaskDetails(taskId, "Collection ID", collectionId);
			dataObject.addRow(detailsRow);
			Row statusRow = addTaskDetails(taskId, "Status", status);
			dataObject.addRow(statusRow);
			// Each collection is persisted on its own and a fresh DataObject is started, so rows
			// written for earlier collections remain if a later element throws.
			ResourcesUtil.getInstance().add(dataObject);
			dataObject = ResourcesUtil.getInstance().constructDataObject();
			i++;
		}
	}

	public String addRequestParameter(String url, String paramName, String paramValue) throws Exception {
		StringBuffer buffer = new StringBuffer(url);

		if ((paramName != null) && (paramValue != null) && !paramValue.equals("null")) {
			if (url.indexOf("?") < 0) {
				buffer = buffer.append("?");
			}
			buffer.append(paramName);
			buffer.append("=");
			buffer.append(URLEncoder.encode(paramValue, "UTF-8"));
			buffer.append("&"); // No I18N
		}
		return buffer.toString();
	}

	/**
	 * Applies the same null and "null" filtering to a form parameter; the value is passed to
	 * PostMethod without encoding here.
	 */
	public void addRequestParameter(PostMethod method, String paramName, String paramValue) throws Exception {
		if ((paramName != null) && (paramValue != null) && !paramValue.equals("null")) {
			method.addParameter(paramName, paramValue);
		}
	}

	/**
	 * Requests action=fetchScripts and maps each script_name to its description. A missing
	 * description becomes "", a missing script_name throws NullPointerException, and a repeated
	 * name keeps the last description.
	 */
	public Hashtable getScriptsFromDC() throws Exception {

		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No I18N
		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");

		String url = servletUrl + "?action=fetchScripts" + "&apiKey=" + apiKey;
		URL conn_url = new URL(url.toString());
		String contentType = "text/xml; charset=\"UTF-8\"";

		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("ScriptDetails");

		Hashtable scriptNames = new Hashtable();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			NamedNodeMap map = node.getAttributes();
			Node packageNode = map.getNamedItem("script_name");
			String scriptName = packageNode.getNodeValue();

			Node packageNode1 = map.getNamedItem("description");
			String desc = "";
			if (packageNode1 != null) {
				desc = packageNode1.getNodeValue();
			}
			scriptNames.put(scriptName, desc);
		}
		return scriptNames;
	}

	/**
	 * Stores the flag under global config DESKTOPCENTRAL / DC_PLUGIN_MODE, the same pair that
	 * getDCPluginOption reads back.
	 */
	public static void addOrUpdateDCPluginOption(String isDCPluginMode) throws Exception {
	  ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_PLUGIN_MODE", isDCPluginMode);
	}

	public static String getDCPluginOption() throws Exception {
		String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
		return isDCPluginMode;

	}

	public boolean isDCSeverAndPluginEnabled() throws Exception {
		boolean isModeEnabled = DCCommonUtil.getInstance().isDCSeverAndPluginEnabled();
		return isModeEnabled;
	}

	public static void resetDCMenuMap() {
		DCMenuLoader.getInstance().resetDCMenuMap();
	}

	/**
	 * The result is also stored as global config, which isDCCombatable later reads without any
	 * network call.
	 */
	public boolean checkDCBuildCompatability() throws Exception {
		return checkDCBuildCompatability(DC_COMPATABLE_BUILD_NUMBER);
	}
	/**
	 * Compatible only when the remote isMSP attribute equals this install's MSP flag as text,
	 * ignoring case ("true" or "false"), and the remote buildnumber is at least the given
	 * threshold. For example, build 80300 against a threshold of 80237 passes. Only the first
	 * VersionInfo is read. A non-numeric buildnumber throws before the result is stored, which
	 * leaves the previous stored value in place.
	 */
	public boolean checkDCBuildCompatability(int builNumber) throws Exception {

		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No i18N
		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		String url = servletUrl + "?action=getVersionDetails" + "&apiKey=" + apiKey;
		URL conn_url = new URL(url.toString());
		String contentType = "text/xml; charset=\"UTF-8\"";

		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("VersionInfo"); // No i18N
		boolean isDCCompable = false;

		// A reply without any VersionInfo leaves node null, and the next line throws
		// NullPointerException.
		Node node = list.item(0);
		NamedNodeMap map = node.getAttributes();

		Node buildNumber = map.getNamedItem("buildnumber");
		String bn = buildNumber.getNodeValue();

		Node isDCMSP = map.getNamedItem("isMSP");
		String isMSPValue = isDCMSP.getNodeValue();

		logger.log(Level.SEVERE, "DC Build Compatability build No {0}  : ", bn);
		
		if (buildNumber != null) {

			int bnValue = Integer.parseInt(bn);

			ServiceDeskUtil.getInstance();
			boolean isSDPMSP = ServiceDeskUtil.isMSPLicense();

			String isSDPMSPValue = String.valueOf(isSDPMSP);

			int dcSupportedBuildNumber =  builNumber;

			if (isMSPValue.equalsIgnoreCase(isSDPMSPValue)
					&& (bnValue >= dcSupportedBuildNumber) ) {

				isDCCompable = true;
			}

		}
		logger.log(Level.SEVERE, "DC Build Compatability status   : {0}",   isDCCompable);
		// The stored text is "true" or "false", which isDCCombatable compares ignoring case.
		ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD", String.valueOf(isDCCompable));

		return isDCCompable;
	}
	
	/**
	 * Sends the same getVersionDetails request as checkDCBuildCompatability but returns the parsed
	 * buildnumber without comparing or storing anything. The isMSP attribute is read as well, so a
	 * reply lacking it throws before the number is returned; a non-numeric buildnumber throws
	 * NumberFormatException.
	 */
	public int getDCBuildNumber() throws Exception {

		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No i18N
		String apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
		String url = servletUrl + "?action=getVersionDetails" + "&apiKey=" + apiKey;
		URL conn_url = new URL(url.toString());
		String contentType = "text/xml; charset=\"UTF-8\"";

		URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("VersionInfo"); // No i18N
		boolean isDCCompable = false;

		Node node = list.item(0);
		NamedNodeMap map = node.getAttributes();

		Node buildNumber = map.getNamedItem("buildnumber");
		String bn = buildNumber.getNodeValue();

		Node isDCMSP = map.getNamedItem("isMSP");
		String isMSPValue = isDCMSP.getNodeValue();

		logger.log(Level.SEVERE, "DC Build Compatability build No {0}  : ", bn);
		int  bnValue = 0;
		if (buildNumber != null) {
			bnValue = Integer.parseInt(bn);
		}
			

		return bnValue;
	}
	/**
	 * Reads the DC_COMPATABLE_BUILD flag written by checkDCBuildCompatability and is true only
	 * when it equals "true" ignoring case. A missing entry or any lookup exception yields false,
	 * the exception after its stack trace is printed.
	 */
	public boolean isDCCombatable(){
		
		boolean isCombatable = false;
		try {
			String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_COMPATABLE_BUILD");
			if (isDCPluginMode != null && isDCPluginMode.equalsIgnoreCase("true")){
				isCombatable = true;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCombatable;
		
	}
	/**
	 * Requests action=isDCUserLimitReached and returns true when any DCUserLicense element has
	 * isReached exactly "true". As in testDCConnection, an SSL handshake failure is rethrown with
	 * its message and every other failure gives false, so false can also mean the server was not
	 * reached.
	 */
	public boolean isDCUserLimitReached() throws Exception{

		String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No I18N
		String url = servletUrl + "?action=isDCUserLimitReached";
		boolean isDCUserLimitReached = false;
		try{
			URL conn_url = new URL(url);
			String contentType = "text/xml; charset=\"UTF-8\"";

			URLConnection urlConn =    DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
			Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
			Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("DCUserLicense");
				for (int i = 0;i<list.getLength();i++){
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("isReached");
				String isReached = statusNode.getNodeValue();

				if(isReached != null){
						if(isReached.equals("true")){
							isDCUserLimitReached = true;
						}
					}
				}

		}catch(SSLHandshakeException hex){
			isDCUserLimitReached = false;
			throw new Exception(hex.getMessage());
		}
		catch(MalformedURLException malEx){
			isDCUserLimitReached = false;
		}	catch(java.net.ConnectException conEx){
			isDCUserLimitReached = false;
		}
		catch(FileNotFoundException fnfEx){
			isDCUserLimitReached = false;
		}
		catch(Exception ex){
			isDCUserLimitReached = false;
		}

		return isDCUserLimitReached;
	
	}

	/**
	 * Reads the DESKTOPCENTRAL entry whose key matches the DC_MDM_PLUGIN_MODE constant.
	 */
	public static String getDCMDMPluginOption() throws Exception {
		String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE");
		return isDCPluginMode;

	}
	/**
	 * Uploads the license file named by prop's fileName to the server's applyLicense operation and
	 * records the outcome in prop under STATUS and STATUS_MESSAGE. The file bytes are streamed as
	 * the request body. The reply text is then read in full and passed to getLicenseStatus, which
	 * overwrites both keys. The same Properties object is returned.
	 */
	public Properties applyPluginLicense(HttpServletRequest request,Properties prop) {
		
		String urlString="";
		OutputStream ostr=null;
		String fileName = prop.getProperty("fileName");
		InputStream in=null;

		try{
			// A failed connection test records the error message but does not stop the upload; a
			// parsed reply later overwrites both keys.
			boolean isDCServerRunning = testDCConnection();

			if(!isDCServerRunning){
				prop.setProperty(STATUS,"false");
				String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.dcconfig.connection.error.message");
				prop.setProperty(STATUS_MESSAGE, "<li>" + message + "</li>");
			}
			String dcServerURL=ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
			String uri = "/servlets/DCOperationsServlet?operation=applyLicense&SaveLicenseFile=true";
			// fileName is both sent as a URL-encoded query value and opened locally below, so it
			// must be a path readable by this process; a null fileName makes URLEncoder throw.
			uri = uri + "&fileName=" + URLEncoder.encode(fileName, "UTF-8");
			urlString = dcServerURL + uri;
			
			logger.log(Level.WARNING,"URL gonna get executed in DC MSP for applyLicense is "+urlString);

			URL url = new URL(urlString);
			String contentType = "text/xml; charset=\"UTF-8\"";
			URLConnection conn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true, true, true);

			// The output stream must be taken and written before getInputStream is called, because
			// reading the reply sends the request and ends the chance to write a body.
			ostr=conn.getOutputStream();
			DataOutputStream writer = null;
			int k=0;
			byte[] input = new byte[10240];
			BufferedInputStream rd=null;
			try
			{
				InputStream fis=new FileInputStream(new File(fileName));
				rd = new BufferedInputStream (fis);
				writer = new DataOutputStream(ostr);

				// Copies in chunks of up to 10240 bytes, flushing after each, until read returns
				// -1; e.g. a 25000-byte file typically goes out as 10240, 10240 and 4520 bytes.
				while ((k=rd.read(input, 0, 10240)) != -1)
				{
					writer.write(input, 0, k);
					writer.flush();
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				prop.setProperty(STATUS,"false");
			}
			finally
			{
				try
				{
					if(writer!=null){
						writer.close();
					}
					if(rd!=null){
						rd.close();
					}
				}catch(Exception exce)
				{
					exce.printStackTrace();
				}
			}
			// get the response
			logger.log(Level.WARNING," connection content length... "+conn.getHeaderField("Content-Length"));
			logger.log(Level.WARNING," connection content ... "+conn.getContentType());

			BufferedReader rd1 = null;
			String line = "";
			try
			{
				// Lines are concatenated without separators, e.g. "<a>x" and "y</a>" become
				// "<a>xy</a>", so line breaks inside text values are lost.
				rd1 = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String s = null;
				while ((s = rd1.readLine()) != null)
				{
					line += s;
				}
				rd1.close();
			}catch (Exception exec)
			{
				exec.printStackTrace();
			}finally{
				if(rd1!=null){
					rd1.close();
				}
			}
			// The reply text is handed to getLicenseStatus, which sets STATUS and STATUS_MESSAGE
			// from it.
			prop = getLicenseStatus(line,prop);


		}catch(Exception e){
			logger.log(Level.WARNING," errorMsg... "+e.getMessage(),e);
			prop.setProperty(STATUS,"false");
			// A refused connection makes the thread pause five seconds before the method returns.
			if(e.getMessage().indexOf("Connection refused")!=-1){
				try{
					Thread.sleep(5000);
				}catch(Exception te){
					te.printStackTrace();
				}

			}
		}finally{

			try{
				if(in!=null){
					in.close();
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}

		}
		return prop;
	}
	
	/**
	 * Only the DesktopCentral entry is processed. Its Properties go through applyPluginLicense,
	 * and the status and message are copied to request attributes, defaulting to "true" and
	 * "Successfully upgraded" when absent. The updated Properties are put back under the same key;
	 * replacing the value of an existing key does not change the key set, so the iteration
	 * continues normally.
	 */
	public HashMap applyLicenseDependentPluginServers(HttpServletRequest request,HashMap map){
		Iterator itr = map.keySet().iterator();
		logger.log(Level.INFO, "applyLicenseDependentPluginServers() map {0} ", map);
		while(itr.hasNext()){
			String serviceName = (String)itr.next();
			if("DesktopCentral".equals(serviceName)){
				Properties props = (Properties)map.get(serviceName);
				props = applyPluginLicense(request, props);
				request.setAttribute(DC_SERVICE_NAME+"_status",props.getProperty(DC_SERVICE_NAME+"_status", "true"));
				request.setAttribute(DC_SERVICE_NAME+"_statusMessage",props.getProperty(DC_SERVICE_NAME+"_statusMessage","Successfully upgraded"));
				map.put(serviceName, props);
			}
		}
		return map;
	}
	

	

	/**
	 * Collects leaf elements under the operation elements into a map of tag name to text. STATUS
	 * becomes "true" only when operationstatus is exactly "Success" (case-sensitive) and "false"
	 * otherwise. STATUS_MESSAGE takes the message text; Properties rejects null values, so a reply
	 * without a message element throws NullPointerException.
	 */
	private Properties getLicenseStatus(String line,Properties prop)throws Exception {
		
		logger.log(Level.INFO, "getLicenseStatus() properties {0} ", prop);
		logger.log(Level.INFO, "getLicenseStatus() line {0} ", line);
		Document doc=getXMLDoc(line);
		NodeList nodeLst = doc.getElementsByTagName("operation");
		LinkedHashMap responseDetailsMap = new LinkedHashMap();
		getNodeList(nodeLst, responseDetailsMap, true);
		logger.log(Level.INFO, "getLicenseStatus() responseDetailsMap {0} ", responseDetailsMap);
		String statusValue = (String)responseDetailsMap.get("operationstatus"); 
		String statusMessageValue = (String)responseDetailsMap.get("message"); 
		boolean status = false;
		if(statusValue != null && statusValue.equals("Success")){
			status = true;
		}
		
		if(status){
			prop.setProperty(STATUS,"true");
		}else{
			prop.setProperty(STATUS,"false");
		}
		prop.setProperty(STATUS_MESSAGE, statusMessageValue);
		return prop;
	}
	
	
	/**
	 * Parses a string into a DOM with comments dropped. A null or empty string, or the text "null"
	 * in any case, returns null without parsing. Parse errors are logged at SEVERE and rethrown
	 * unchanged.
	 */
	public Document getXMLDoc(String xmlStr) throws Exception {

		Document xmlDoc = null;
		try {
			if (xmlStr != null && ! "".equals(xmlStr) && ! "null".equalsIgnoreCase(xmlStr)){

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringElementContentWhitespace(true);
				factory.setIgnoringComments(true);
				// Do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder builder = factory.newDocumentBuilder();

				InputSource inputSrc = new InputSource(new StringReader(xmlStr));
				// The source reads characters, so the encoding set here is only a hint and no
				// bytes are decoded.
				inputSrc.setEncoding("UTF-8");
				xmlDoc = builder.parse(inputSrc);

			} else {
				logger.log(Level.INFO, "No xml string data to construct xml document");
			}
			return xmlDoc;

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when parsing input xml string data to construct xml document", e);
			throw e;
		}
	}
	
	/**
	 * Walks nodes depth first, storing each single-child or empty element under its tag name, e.g.
	 * <operation><operationstatus>Success</operationstatus><message>ok</message></operation> gives
	 * {operationstatus=Success, message=ok}. A node with more than one child is descended into. A
	 * later tag with the same name overwrites the earlier value, and an empty element maps to "".
	 * After descending into a multi-child direct child of an operation element the call returns,
	 * skipping that child's remaining siblings. Exceptions are printed and the map built so far is
	 * returned.
	 */
	private static  LinkedHashMap  getNodeList(NodeList nodeLst,LinkedHashMap sourceMap, boolean isFirstTime) throws Exception {
		
		try {
			for (int s = 0; s < nodeLst.getLength(); s++) {
				Node fstNode = nodeLst.item(s);
				NodeList childNodes1 = fstNode.getChildNodes();
				String nodeName = fstNode.getNodeName();
				int len = childNodes1.getLength();
				if(len > 1){
					// recursive operation
					sourceMap = getNodeList(childNodes1,sourceMap, false);
					Node parentNode = fstNode.getParentNode();
					String parenNodeName = parentNode.getNodeName();
					if(parenNodeName!= null && parenNodeName.equalsIgnoreCase("operation")){
						return sourceMap;
					}
				}else{
					if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
						Element fstElmnt1 = (Element) fstNode;
						NodeList lstNm = fstElmnt1.getChildNodes();
						String nodeValue = lstNm.item(0) != null ? lstNm.item(0).getNodeValue() : "";
						sourceMap.put(nodeName, nodeValue);
					}
				}
			}
			return sourceMap;
		} catch (Exception e) {
			e.printStackTrace();
			return sourceMap;
		}	
		
	}
	public boolean getResponseStatus(HttpClient httpClient,PostMethod method) throws Exception {
		return DCCommonUtil.getInstance().getResponseStatus(httpClient, method);
	}
	public String requestValidateAPIKey(){
		return requestValidateAPIKey(null);
	}
	/**
	 * With url null, builds action=validateAPIkey from the stored servlet URL and key; a given url
	 * is used as is, so it must already carry the action and key. Returns "true" for status
	 * Success and "false" for Failed, in any case. Null means no APIStatus element, another
	 * status, or an exception, which is logged and swallowed. With several APIStatus elements the
	 * last recognised one wins.
	 */
	public String requestValidateAPIKey(String url){
		String servletUrl=null,apiKey=null;
		String isVaildKey = null;
		try
		{
			if(url==null){
				servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral"); // No i18N
				apiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
				url = servletUrl+"?action=validateAPIkey"+"&apiKey="+apiKey;
			}
			
			URL conn_url = new URL(url);
			String contentType = "text/xml; charset=\"UTF-8\"";
				
			URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
				Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
				Element root = doc.getDocumentElement();
				NodeList list = root.getElementsByTagName("APIStatus");
				for (int i = 0;i<list.getLength();i++){
					Node node = list.item(i);
					NamedNodeMap nodeMap = node.getAttributes();
					Node statusNode = nodeMap.getNamedItem("status");
					String statusValue  = statusNode.getNodeValue();
					if(statusValue != null && statusValue.equalsIgnoreCase("Success")){
						isVaildKey = "true";
					}else if(statusValue != null && statusValue.equalsIgnoreCase("Failed")){
						isVaildKey = "false";
					}
				}
		}
		catch (Exception ex) {
		logger.log(Level.INFO, "Exception while trying validating API Key "+ex);
		ex.printStackTrace();
		}
		return isVaildKey;
	}
	/**
	 * Cached after the first read of the os.name system property.
	 */
	private static String osName = null;
	public static String getOsName() {
		if (osName == null) {
			osName = System.getProperty("os.name");
		}
		return osName;
	}

	/**
	 * Case-sensitive prefix test on os.name, e.g. "Windows 10" matches and "windows" does not.
	 */
	public static boolean isWindows() {
		return getOsName().startsWith("Windows");
	}	
	/**
	 * Mirrors a local announcement to the server. AddAnnouncement and EditAnnouncement load the
	 * Announcement row, build {details:{MESSAGE, TITLE, START_TIME, END_TIME}, Target_Details} and
	 * post it to /api/announcement, adding the stored remote id for edits. logResponseInSystemLog
	 * then saves the id the server returns. DeleteAnnouncement removes the remote copy found
	 * through criteria. Any other operation name does nothing, and every exception is only logged.
	 * Calls on the shared instance run one at a time.
	 */
	public synchronized  void addAnnouncementToDC(String operation,Long announce_ID,Criteria criteria) {
		JSONObject result = new JSONObject();		
		JSONObject tarDetail = null;
		String servlet="/api/announcement";
		try {
			if(operation.equalsIgnoreCase("EditAnnouncement") || operation.equalsIgnoreCase("AddAnnouncement")){
			DataObject announcementDO =  getAnnounceInfo(announce_ID);
			String tableName = "Announcement";
			Row announceRow = announcementDO.getRow(tableName);
			// The row was fetched by this id, so reassigning announce_ID keeps the same value.
			announce_ID = (Long) announceRow.get("ANNOUNCEID");
			String message = (String) announceRow.get("MESSAGE");
			String title = (String) announceRow.get("TITLE");			
			Long from_date = (Long) announceRow.get("DATE_FROM"); 
			Long to_date = (Long) announceRow.get("DATE_TO");
			Boolean isPublic = (Boolean) announceRow.get("ISPUBLIC");
			Boolean hasUserGrp = (Boolean) announceRow.get("HAS_USER_GROUP");
			JSONObject resultObj = new JSONObject();
			resultObj.put("MESSAGE", message);
			// Stored title entities are turned back into characters before sending, e.g. "a
			// &lt;b&gt;" becomes "a <b>". The message is sent as stored.
			if (title.contains("&lt;") || title.contains("&gt;")) {
				title = title.replaceAll("&lt;", "<");
				title = title.replaceAll("&gt;", ">");
			}	
			resultObj.put("TITLE", title);
			resultObj.put("START_TIME", from_date);
			resultObj.put("END_TIME", to_date);
			result.put("details", resultObj);		
			 // isPublic and hasUserGrp are unboxed for getTargetJSON, so a null in either column
			 // throws NullPointerException, which the outer catch only logs.
			 tarDetail = getTargetJSON(announce_ID, isPublic, hasUserGrp);
			result.put("Target_Details", tarDetail);
			
			if(operation.equalsIgnoreCase("EditAnnouncement")){ // EDIT ANNOUNCEMENT
				Criteria editCriteria =  new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), new Long(announce_ID), QueryConstants.EQUAL);
				// An announcement never sent before has no stored remote id, so its edit is sent
				// as an add, and the new id gets stored afterwards.
				String dc_announceID = getDCAnnouncementID(editCriteria);
				if(!dc_announceID.equals("")){
					servlet = servlet+"/" + dc_announceID;
				}else{ //check if DC_Announce ID not found, if not found then, make as add to DC
					operation = "AddAnnouncement";
				}
			}			
			
			// The operation name travels as OPERATION_NAME; for edits the remote id is in the
			// path, e.g. /api/announcement/123.
			JSONObject responseJSON = getResponseFromDC(servlet, operation, result.toString(), getDCAPIKey());
			logResponseInSystemLog(responseJSON, announce_ID);
			}else if(operation.equalsIgnoreCase("DeleteAnnouncement")){ // DELETE ANNOUNCEMENT
				deleteAnnouncementInDC(criteria);
			}
			
			
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while UPDATING Announcement to DC " + e.getMessage());
		}
		
	}
	
	/**
	 * Deletes the announcement that the Desktop Central server keeps under that id.
	 */
	public void deleteAnnouncementInDC(Long dcAnnouncementId) {
		try {
			getResponseFromDC("/api/announcement/" + dcAnnouncementId, "DeleteAnnouncement", "", getDCAPIKey());
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while deleting Announcement in DC " + e.getMessage());
		}
	}

	/**
	 * Looks up the remote ids of matching Announcement rows and sends one DeleteAnnouncement.
	 * Several matches are joined by commas into one path segment, e.g. /api/announcement/5,9. No
	 * stored id means no request is sent. The reply is not checked, and exceptions are only
	 * logged.
	 */
	public void deleteAnnouncementInDC(Criteria crit) {
		try {
			String servlet="/api/announcement";
			String dc_announceID = getDCAnnouncementID(crit);
			if(dc_announceID.equals("")){
				return;
			}
			servlet = servlet+"/" + dc_announceID;
			getDCAPIKey();

			getResponseFromDC(servlet, "DeleteAnnouncement", "", getDCAPIKey());
		  } catch (Exception e) {
		  logger.log(Level.WARNING, "Exception while UPDATING Announcement to DC " + e.getMessage());
	      }
		
	}
	
	
	/**
	 * Posts OPERATION_NAME, apiKey and, when non-empty, IMPORT_DATA as UTF-8 form fields to the
	 * base product URL plus servlet, then parses the body as a JSON object. importData must not be
	 * null. The body is read into a String before releaseConnection runs in finally, so parsing
	 * happens after the connection is given back. A non-JSON body throws JSONException.
	 */
	private JSONObject getResponseFromDC(String servlet,String operation,String importData,String apiKey) throws IOException, JSONException {
		String url = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
		HttpClient httpClient = new HttpClient();
		PostMethod method = new PostMethod(url+servlet);
		HttpClientParams params = new HttpClientParams();
		params.setContentCharset("UTF-8");
		httpClient.setParams(params);
		method.setFollowRedirects(false);
		method.addParameter("OPERATION_NAME", operation);
		method.addParameter("apiKey", apiKey);
		if(!importData.equals("")){
		method.addParameter("IMPORT_DATA", importData);
		}
		String response;
		try {
			httpClient.executeMethod(method);
			response = method.getResponseBodyAsString();
		} finally {
			method.releaseConnection();
		}
		JSONObject responseJSON = new JSONObject(response);
		return responseJSON;
	}
	
	/**
	 * Collects the users an announcement targets. Logins with DOMAINNAME "-" are excluded, and
	 * rows are sorted by domain so that getJSONfromDO sees each domain's rows together. A
	 * non-public announcement, or one with user groups, limits logins by an inner join to
	 * HelpDeskCrew; with user groups, the group members from getSQL are merged in. A public
	 * announcement without groups sends every other login.
	 */
	private synchronized JSONObject getTargetJSON(Long announce_ID, boolean isPublic, boolean hasUserGrp) throws JSONException, Exception{
		SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin"));
		sq.addSelectColumn(new Column("AaaLogin", "NAME"));
		sq.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
		sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
		DataObject resultDO = null;
		if(hasUserGrp){
			 resultDO = getSQL(announce_ID);
		}
		if(!isPublic || (hasUserGrp && isPublic)){
			Join j1 = new Join("AaaLogin","HelpDeskCrew",new String[]{"USER_ID"},new String[]{"TECHNICIANID"},Join.INNER_JOIN);
			sq.addJoin(j1);
			sq.addSelectColumn(new Column("HelpDeskCrew", "TECHNICIANID"));
		}
		Criteria c1 = new Criteria(new Column("AaaLogin","DOMAINNAME"),"-",QueryConstants.NOT_EQUAL);
		sq.setCriteria(c1);
		SortColumn sortClm = new SortColumn(new Column("AaaLogin","DOMAINNAME"), true);
		sq.addSortColumn(sortClm);	
		DataObject dObj =  ResourcesUtil.getInstance().get(sq);
		if(resultDO!=null){
			resultDO.merge(dObj);
		}else{
			resultDO = dObj;
		}
		JSONObject tarDetail = getJSONfromDO(resultDO);
		return tarDetail;
	}
	
	/**
	 * Builds the member list of every user group mapped to the announcement. For each UserGroups
	 * row the stored query with its QUERYID is loaded and extended with AaaLogin LOGIN_ID, NAME
	 * and DOMAINNAME through an inner join from AaaUser. The DOMAINNAME "-" exclusion is ANDed
	 * with the group's own criteria, the query is sorted by domain and run, and results are merged
	 * into one DataObject. Returns null when the announcement has no group mapping.
	 */
	private DataObject getSQL(Long announce_id) throws Exception {
		SelectQuery sq = new SelectQueryImpl(new Table("AnnouncementUGMapping"));
		sq.addSelectColumn(new Column("AnnouncementUGMapping", "ANNOUNCEID"));
		sq.addSelectColumn(new Column("AnnouncementUGMapping", "USERGROUPID"));
		sq.addSelectColumn(new Column("AnnouncementUGMapping", "MAPPINGID"));
		sq.addSelectColumn(new Column("UserGroups", "QUERYID"));
		sq.addSelectColumn(new Column("UserGroups", "ID"));

		Join j1 = new Join("AnnouncementUGMapping","UserGroups",new String[]{"USERGROUPID"},new String[]{"ID"},Join.INNER_JOIN);
		sq.addJoin(j1);

		Criteria c1 = new Criteria(new Column("AnnouncementUGMapping","ANNOUNCEID"),announce_id, QueryConstants.EQUAL);
		sq.setCriteria(c1);

		DataObject dObj =  ResourcesUtil.getInstance().get(sq);
		Iterator itr = dObj.getRows("UserGroups");
		DataObject finalDO = null;
		while(itr.hasNext()){
			Row aaaloginRow = (Row) itr.next();
			Long  queryID = (Long ) aaaloginRow.get("QUERYID");
			SelectQuery ugSq = QueryUtil.getSelectQuery(queryID);
			RelationalAPI.getInstance().getSelectSQL(ugSq);
			ugSq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
			ugSq.addSelectColumn(new Column("AaaLogin", "NAME"));
			ugSq.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
			Join j2 = new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN);
			ugSq.addJoin(j2);

			Criteria crit = ugSq.getCriteria();

			Criteria c2 = new Criteria(new Column("AaaLogin","DOMAINNAME"),"-",QueryConstants.NOT_EQUAL);
			if(crit!=null){
				crit = crit.and(c2);
			} else {
				crit = c2;
			}
			ugSq.setCriteria(crit);
			SortColumn sortClm = new SortColumn(new Column("AaaLogin","DOMAINNAME"), true);
			ugSq.addSortColumn(sortClm);

			// The SQL text is generated only for FINE logging.
			String sqlStr =RelationalAPI.getInstance().getSelectSQL(ugSq);
			logger.log(Level.FINE, "user select query is {0}", sqlStr);
			DataObject dObj1 =  ResourcesUtil.getInstance().get(ugSq);
			if(finalDO!=null){
				finalDO.merge(dObj1);
			}else{
				finalDO = dObj1;
			}
		}
		return finalDO;
	}
	
	/**
	 * Turns AaaLogin rows into {Domain:[{Domain_Name, user:[names]}]}, starting a new entry
	 * whenever DOMAINNAME differs, ignoring case, from the previous row. E.g. rows (a,D1), (b,d1),
	 * (c,D2) give [{Domain_Name:D1, user:[a,b]}, {Domain_Name:D2, user:[c]}]. Only adjacent rows
	 * are compared, so a domain that reappears after another gets a second entry. With no rows the
	 * result is an empty object.
	 */
	private JSONObject getJSONfromDO(DataObject dObj){
		JSONObject tarDetail = new JSONObject();
		JSONObject domainJson = null;
		JSONArray userArray = null;
		String oldDomainName = "";
		JSONArray dmjson = new JSONArray();
		try {
			Iterator itr = dObj.getRows("AaaLogin");
			while(itr.hasNext()){
				Row aaaloginRow = (Row) itr.next();
				String userName = (String) aaaloginRow.get("NAME");
				String domainName = (String) aaaloginRow.get("DOMAINNAME");

				if(!oldDomainName.equalsIgnoreCase(domainName) || oldDomainName.equals("")){
					oldDomainName = domainName;
					domainJson = new JSONObject();
					domainJson.put("Domain_Name", domainName);
					
					userArray = new JSONArray();
					domainJson.put("user", userArray);

					dmjson.put(domainJson);
					
				}
				
				userArray.put(userName);
				// Putting the same array again on each row keeps the Domain key absent until at
				// least one row exists.
				tarDetail.put("Domain", dmjson);

				
			}
		} catch (JSONException ex) {
			Logger.getLogger(DCUtil.class.getName()).log(Level.SEVERE, null, ex);
		} catch (DataAccessException ex) {
			Logger.getLogger(DCUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
		return tarDetail;
	}
	
	/**
	 * Joins the non-null DC_ANNOUNCEMENTID values of all matching Announcement rows with commas,
	 * e.g. 5 and 9 give "5,9". No match, no stored id or a lookup error gives the empty string,
	 * which callers treat as not yet sent to the server.
	 */
	private String getDCAnnouncementID(Criteria crit){
		DataObject dataObject;
		String announce_id="";
		try {
			dataObject = DataAccessUtil.getInstance().get("Announcement", crit);
			Iterator itr = dataObject.getRows("Announcement");
			while(itr.hasNext()){
				Row announceRow = (Row) itr.next();
				Object dc_announce_id = announceRow.get("DC_ANNOUNCEMENTID");
				if(dc_announce_id!=null){
					announce_id = announce_id + (announce_id.length()>0? ",":"") + dc_announce_id;
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception getting DC Announce ID Announcement to DC " + ex.getMessage());
		}
		return announce_id;
	}
	
	
	/**
	 * Expects {operation:{name, result:{status, message}, Details:{COLLECTIONID}}}. A status
	 * containing "Success" on an add or edit stores COLLECTIONID, parsed as a Long, in the row's
	 * DC_ANNOUNCEMENTID so that later edits and deletes can address it. Any other status writes
	 * result.message to the system log. Missing keys throw JSONException to the caller.
	 */
	private void logResponseInSystemLog(JSONObject responseJSON,Long sdp_announceID) throws JSONException, Exception {
		JSONObject operationResponse = responseJSON.getJSONObject("operation");
		JSONObject resultofResponse = operationResponse.getJSONObject("result");
		String respStatus = (String)resultofResponse.get("status");
		if(respStatus.contains("Success")){
			JSONObject detailResponse = operationResponse.getJSONObject("Details");
			if(operationResponse.get("name").equals("AddAnnouncement") || operationResponse.get("name").equals("EditAnnouncement")){
				String dc_announce_id = (String) detailResponse.get("COLLECTIONID");
				Criteria crit =  new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), Long.valueOf(sdp_announceID), QueryConstants.EQUAL);
				DataObject dataObject = DataAccessUtil.getInstance().get("Announcement", crit);
				Row announceRow = dataObject.getRow("Announcement");
				announceRow.set("DC_ANNOUNCEMENTID", Long.valueOf(dc_announce_id));
				dataObject.updateRow(announceRow);
				ResourcesUtil.getInstance().update(dataObject);
			}

		}else{
			ServiceDeskUtil.getInstance().populateSystemLog("Announcement", "", resultofResponse.getString("message"), "Error While Adding Announcement in Desktop Central", 1, 4);
		}
	}
	
	/**
	 * Fetches the Announcement row by ANNOUNCEID. An unknown id only logs a warning and returns
	 * the empty DataObject, so the caller fails on the missing row.
	 */
	private synchronized DataObject getAnnounceInfo(Long annID) throws Exception
	{
		DataObject annDO = null;
		Criteria criteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), annID, QueryConstants.EQUAL);
		annDO = DataAccessUtil.getInstance().get("Announcement", criteria);
		if(annDO.isEmpty()){
			logger.log(Level.WARNING, "Data Object is empty for given anouncement_id" + annID);
		}
				
		return annDO;
		
	}
	
	/**
	 * Reads APIKEY from the plugin product details and returns "" when it is absent. This key is
	 * used for the JSON announcement calls, while the XML requests use ApplicationsUtil's stored
	 * key.
	 */
	public String getDCAPIKey() {
		Properties dcProps = DCPluginUtil.getInstance().getDCProductDetails();
		String apiKey = (dcProps.getProperty("APIKEY") == null) ? "" : dcProps.getProperty("APIKEY");
		return apiKey;
	}
}
