/*
 * Talks to a remote DC server over HTTP and keeps local task and announcement records in step with
 * it. Most XML calls follow one path: build a query-string URL from the servlet URL and API key
 * that ApplicationsUtil supplies, open it through DCCommonUtil.createSDPURLConnection, parse the
 * reply with DCCommonUtil.createDocument, then read attributes of named elements such as
 * ServerStatus or Collection. Deployment runs in order: addTaskAndInvokeDC stores an ExternalTask
 * row and its detail rows, then invokeDCAndUpdate sends createConfiguration and records the
 * returned collection ids, removing the task row again if that call fails. License upload streams
 * a local file to the server and turns the XML reply into status properties. Announcements go as
 * JSON form fields through commons HttpClient, and the id the server returns is saved back on the
 * Announcement row. The static state is the constants, the logger, a lazily built singleton and a
 * cached OS name.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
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
import java.io.PrintWriter;
import java.io.StringReader;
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

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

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
 * This class will encapsulate the common functionality like computer level operations and user level operations
 */
public class DCUtil {

    /**
     * Built on the first getInstance call and returned by every later call; the class has no
     * instance fields, so every call shares the same behaviour.
     */
    private static DCUtil dcUtil = null;
    private static Logger logger = Logger.getLogger(DCUtil.class.getName());
    public static final String DC_MDM_PLUGIN_MODE = "DC_MDM_PLUGIN_MODE";
    public static final String DESKTOPCENTRAL = "DESKTOPCENTRAL";
    public static final int DC_COMPATABLE_BUILD_NUMBER=80237;
    public  static final String MDM_HOME = "mdmHome";

    /**
     * Relative action paths with no base URL and no leading slash, so they mean something only
     * once joined to a server address.
     */
    public static final String DC_HOME_URL = "homePage.do?actionToCall=homePageDetails";
    public static final String DC_MDM_HOME_URL = "mdmTab.do?actionToCall=showHomePage";



    public static final String DC_CODE = "DCEE";
    public static final String DC_SERVICE_NAME = "DesktopCentral";
    /**
     * Keys written into the Properties that applyPluginLicense returns and reused as request
     * attribute names; STATUS always holds the strings "true" or "false", never a Boolean.
     */
    public static final String STATUS = "DesktopCentral_status";
    public static final String STATUS_MESSAGE = "DesktopCentral_statusMessage";


    /**
     * Constructor should not be accessed directly
     */
    private DCUtil() {

    }

    /**
     * Returns an instance of DCUtil
     * @return
     */
    public static DCUtil getInstance() {
        // The check and assignment are not synchronized; since the class holds no per-instance
        // state, a second instance made by a race behaves the same as the first.
        if (dcUtil == null) {
            dcUtil = new DCUtil();
        }

        return dcUtil;
    }

    /**
     * This method will be used to pull the softwares from DC
     * @return Hashtable that has package name and id
     * @throws Exception
     */
    public Hashtable getSoftwaresFromDC() throws Exception {

        String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
        String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        // The key is concatenated directly rather than passed through addRequestParameter, so it
        // goes into the query string without URL encoding.
        String url = servletUrl + "?action=fetchPackages&apiKey=" + appApiKey;
        URL conn_url = new URL(url);
        String contentType = "text/xml; charset=\"UTF-8\"";
        // Every DC call in this class passes this same content type and the same three flags, so
        // connection setup, including any HTTPS handling, lives in DCCommonUtil.
        URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true,true,true);

        Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
        Element root = doc.getDocumentElement();
        // Each SWPackage element must carry package_name, package_type and package_id; if one is
        // missing, getNamedItem returns null and the following getNodeValue throws
        // NullPointerException, which ends the whole fetch with nothing returned.
        NodeList list = root.getElementsByTagName("SWPackage");

        Hashtable table = new Hashtable();

        for (int i = 0; i < list.getLength(); i++) {

            Node node = list.item(i);
            NamedNodeMap map = node.getAttributes();

            Node packageNode = map.getNamedItem("package_name");
            String packageName = packageNode.getNodeValue();

            Node typeNode = map.getNamedItem("package_type");
            String type = typeNode.getNodeValue();

            Node packageIdNode = map.getNamedItem("package_id");
            String packageid = packageIdNode.getNodeValue();

            HashMap packMap  = new HashMap();
            packMap.put("package_name", packageName);
            packMap.put("package_id", packageid);
            packMap.put("package_type", type);

            // Keyed by package id, so a repeated id keeps only its last element; for example
            // package_id "12" yields table.get("12") as a map holding package_name, package_id and
            // package_type.
            table.put(packageid, packMap);
        }

        return table;
    }

    /**
     * This method tests the connection between SDP and DesktopCentral server
     * @return true if the servers are communicating / else returns false
     * @throws Exception
     */
    public boolean testDCConnection() throws Exception {
        // Passing null for both means: use the stored servlet URL and key, and return false
        // without any network call when DC is not integrated.
        return testDCConnection(null, null);
    }

    /**
     * This method is used to perform DC Server connection, covers both HTTP and HTTPS.
     * @Param appUrl-DC Server URL
     * @Param appApiKey-API Key of DesktopCentral
     * @throws Exception
     */
    public boolean testDCConnection(String appUrl, String appApiKey) throws Exception {

        boolean isServerRunning=false;
        String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral",appUrl);
        // The stored key replaces the argument when it is null, empty or the literal text "null",
        // which is the form a missing form field often arrives in once it has been turned into a
        // string.
        if((appApiKey==null || "null".equals(appApiKey) || appApiKey.equals("")) ){
            appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        }
        String url = servletUrl + "?action=isServerRunning&apiKey=" + appApiKey;
        try {
            boolean isDCIntegrated= ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
            // The early return only happens when no explicit URL was given; with an explicit
            // appUrl the server is probed even if integration is off.
            if(((appUrl == null || "null".equals(appUrl)) && !isDCIntegrated))return isDCIntegrated;                                     //no need to perform further check, since dc is not integrated in SDP

            URL conn_url = new URL(url);
            String contentType = "text/xml; charset=\"UTF-8\"";
            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);

            Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
            Element root = doc.getDocumentElement();
            NodeList list = root.getElementsByTagName("ServerStatus");

            // The result is true if any ServerStatus element says "running"; with no such element
            // it stays false, and a missing status attribute throws NullPointerException, which
            // the general catch below turns into false.
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                NamedNodeMap map = node.getAttributes();
                Node statusNode = map.getNamedItem("status");
                String statusValue = statusNode.getNodeValue();

                if (statusValue != null && statusValue.equals("running")) {
                    isServerRunning = true;
                }
            }
        }
        catch(SSLHandshakeException hex){ //SSLHandshakeException is subclass of IOException, so this should be caught before IOException.
            hex.printStackTrace();
            isServerRunning = false;
            throw new Exception(hex.getMessage());//if the SSL handshake fails then handshake error should be thrown to configuration should fail
        }
        catch(MalformedURLException malEx){
            isServerRunning = false;
        }
        catch(ConnectException  conEx){
            isServerRunning = false;
        }
        catch(FileNotFoundException fnfEx){
            isServerRunning = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            isServerRunning = false;
        }

        return isServerRunning;
    }

    /**
     * Returns the value of the last text child of the given node
     * @param textNode
     * @return
     */
    public String getNodeValue(Node textNode) {
        // Keeps overwriting with each direct TEXT_NODE child, so it returns only the last one
        // rather than joining them; for <a>x<b/>y</a> it returns "y". CDATA sections and text
        // inside child elements are ignored, and a node with no text child gives null.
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
     * Generic method that will be used to create URLConnection object and create an HttpsURLConnection object if it is HTTPS URL
     * @param urlString
     * @param  contentType as the constant values defined in the SDP
     * @return
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     */
    public URLConnection getURLConnection(String urlString, String contentType) throws MalformedURLException, IOException {
        URL reqUrl = new URL(urlString);
        if (urlString.startsWith("https")) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) reqUrl.openConnection();
            if (contentType != null) {
                httpsConnection.setRequestProperty("Content-Type", contentType);
            }
            // Output is disabled and input enabled, so the returned connection suits a GET-style
            // read only; a caller that needs to post a body must change this.
            httpsConnection.setDoOutput(false);
            httpsConnection.setDoInput(true);
            return httpsConnection;
        }
        else {
            URLConnection httpConnection = reqUrl.openConnection();
            if (contentType != null) {
                httpConnection.setRequestProperty("Content-Type", contentType);
            }
            httpConnection.setDoOutput(false);
            httpConnection.setDoInput(true);
            return httpConnection;
        }
    }

    /**
     * This method will be responsible for adding a packageInstallTask in SDP
     * @param taskProps
     * @return
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     * @throws com.calvodex.servicedesk.utils.DCException
     * @throws java.lang.Exception
     */
    public DataObject addTaskAndInvokeDC(Properties taskProps) throws MalformedURLException, IOException, DCException, Exception {
        // The creating user is taken from ServiceDeskUtil's current-user context, not from
        // taskProps.
        Long userId = ServiceDeskUtil.getInstance().getUserId();

        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        Row externalRow = new Row("ExternalTask");
        externalRow.set("CREATEDTIME", System.currentTimeMillis());
        externalRow.set("CREATEDBY", userId);

        dataObject.addRow(externalRow);
        // The ExternalTask row is stored before any detail row is built, because every detail row
        // below is keyed by its TASKID; the returned DataObject replaces the local one and is the
        // one later updated.
        dataObject = ResourcesUtil.getInstance().add(dataObject);

        // DCOperation defaults to SWInstall; any value other than SWInstall or RunScript adds no
        // operation-specific rows and no Task Name, only the Task Type row below.
        String opType = "SWInstall";
        if (taskProps.get("DCOperation") != null) {
            opType = taskProps.getProperty("DCOperation");
        }

        // For SWInstall the Task Name is "<OperationType> <PackageName>", for example "Install
        // Foo"; a missing property is concatenated as the text "null", giving "null Foo".
        if (opType.equals("SWInstall")) {
            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Software Package", taskProps.getProperty("PackageName")));
            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type", taskProps.getProperty("OperationType")));
            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", taskProps.getProperty("OperationType") + " " + taskProps.getProperty("PackageName")));
        } else if (opType.equals("RunScript")) {
            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Script Name", taskProps.getProperty("ScriptName")));
            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Script Args", taskProps.getProperty("ScriptArgs")));
            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", opType + " " + taskProps.getProperty("ScriptName")));
        }

        dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", opType));

        // InstallFor must be present or this throws NullPointerException; only the exact,
        // case-sensitive value "User" selects UserNames, and any other value selects
        // WorkstationNames. Both must be String[] objects stored with put, since getProperty would
        // not see them.
        if (taskProps.getProperty("InstallFor").equals("User")) {
            String[] userNames = (String[]) (String[]) taskProps.get("UserNames");

            String names = "";

            for (int k = 0; k < userNames.length; k++) {
                // Names are joined with a trailing separator, so {"pc1","pc2"} becomes "pc1, pc2,
                // " and an empty array gives "".
                names = names + userNames[k] + ", ";
            }


            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", names));
        } else {
            String[] userNames = (String[]) (String[]) taskProps.get("WorkstationNames");
            String names = "";

            for (int k = 0; k < userNames.length; k++) {
                names = names + userNames[k] + ", ";
            }

            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", names));
        }

        // All detail rows are saved in one update before the remote call, so the task and its
        // details already exist under the taskId sent in the callback URL.
        dataObject = ResourcesUtil.getInstance().update(dataObject);

        // MalformedURLException is caught before IOException because it is a subclass; for these
        // three failures the ExternalTask row is deleted and the exception rethrown, while any
        // other exception propagates without that delete.
        try {
            invokeDCAndUpdate(taskProps, (Long) dataObject.getFirstValue("ExternalTask", "TASKID"));
        } catch (MalformedURLException malEx) {
            logger.log(Level.SEVERE, "Error : " + malEx.getMessage());
            ResourcesUtil.getInstance().getPersistenceRemote().delete(dataObject.getRow("ExternalTask"));
            throw malEx;
        } catch (IOException ioEx) {
            logger.log(Level.SEVERE, "Error : " + ioEx.getMessage());
            ResourcesUtil.getInstance().getPersistenceRemote().delete(dataObject.getRow("ExternalTask"));
            throw ioEx;
        } catch (DCException dcEx) {
            logger.log(Level.SEVERE, "Error : " + dcEx.getMessage());
            ResourcesUtil.getInstance().getPersistenceRemote().delete(dataObject.getRow("ExternalTask"));
            throw dcEx;
        }

        return dataObject;
    }

    /**
     * This method will be used to add some property information of External task in SDP
     * @param taskId
     * @param paramName
     * @param paramValue
     * @return
     * @throws java.lang.Exception
     */
    public Row addTaskDetails(Long taskId, String paramName, String paramValue) throws Exception {

        // Builds the row only; nothing is persisted until a caller adds it to a DataObject and
        // saves that object.
        Row details = new Row("ExternalTaskDetails");
        details.set("TASKID", taskId);
        details.set("PARAMNAME", paramName);
        details.set("PARAMVALUE", paramValue);

        return details;
    }

    /**
     * This method will be used to delete a collection in DC.
     * @param collectionId
     * @param taskId
     * @throws java.lang.Exception
     */
    public void deleteDCCollection(String collectionId, Long taskId) throws Exception {
        String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
        String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        // The URL already contains "?" and ends with "&", so addRequestParameter appends directly,
        // giving for example "servlet?action=deleteConfiguration&apiKey=K&collectionID=7&".
        String url = servletUrl + "?action=deleteConfiguration&";
        url = addRequestParameter(url, "apiKey", appApiKey);
        // Concatenating with "" turns a null id into the text "null", which addRequestParameter
        // skips, so a null id sends no collectionID parameter at all.
        url = addRequestParameter(url, "collectionID", collectionId + "");

        URL conn_url = new URL(url);
        String contentType = "text/xml; charset=\"UTF-8\"";
        URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);


        Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
        Element root = doc.getDocumentElement();
        boolean isDeleted = false;
        NodeList list = root.getElementsByTagName("Collection");

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            node.getChildNodes();
            String status = node.getAttributes().getNamedItem("status").getNodeValue();

            // The collection counts as deleted if any Collection element reports "success"; when
            // none does, the local task is kept and no error is raised. A missing status attribute
            // throws NullPointerException.
            if (status.equals("success")) {
                isDeleted = true;
            }
        }

        if (isDeleted) {
            //Delete from ExTask also;
            Criteria crit = new Criteria(Column.getColumn("ExternalTask", "TASKID"), taskId, 0);
            ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
        }
    }

    /**
     * This method will be responsible for doing the core of install part of task wherein it creates a task in desktopCentral server
     * @param taskProps
     * @param taskId
     * @throws java.net.MalformedURLException
     * @throws java.io.IOException
     * @throws com.calvodex.servicedesk.utils.DCException
     * @throws java.lang.Exception
     */
    public void invokeDCAndUpdate(Properties taskProps, Long taskId) throws MalformedURLException, IOException, DCException, Exception {
        /**
         * hint: Server Name/servlet?action=<operationId>&parameter-name1=parameter-value1&parameter-name2=parameter-value2
         */
        String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
        // trim() throws NullPointerException when no key is stored; only this call trims the key.
        String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        // The key is added first, so addRequestParameter inserts the "?" only if the servlet URL
        // lacks one, and every later parameter follows with "&".
        servletUrl = addRequestParameter(servletUrl, "apiKey", appApiKey.trim());

        String opType = "SWInstall";

        if (taskProps.get("DCOperation") != null) {
            opType = taskProps.getProperty("DCOperation");
        }

        // Parameters whose value is null or the text "null" are silently dropped, so a missing
        // Domain property sends no environmentValue instead of failing here.
        servletUrl = addRequestParameter(servletUrl, "action", "createConfiguration");
        servletUrl = addRequestParameter(servletUrl, "environmentType", "domain");
        servletUrl = addRequestParameter(servletUrl, "state", "Deploy");
        servletUrl = addRequestParameter(servletUrl, "environmentValue", taskProps.getProperty("Domain"));

        if (opType.equals("SWInstall")) {
            servletUrl = addRequestParameter(servletUrl, "configName", "WINDOWS_INSTALLER");
            servletUrl = addRequestParameter(servletUrl, "fileType", taskProps.getProperty("InstallerType"));
            servletUrl = addRequestParameter(servletUrl, "operation", taskProps.getProperty("OperationType"));
            servletUrl = addRequestParameter(servletUrl, "packageName", taskProps.getProperty("PackageName"));

            servletUrl = addRequestParameter(servletUrl, "userName", taskProps.getProperty("RunAs"));
            servletUrl = addRequestParameter(servletUrl, "password", taskProps.getProperty("Password"));
            servletUrl = addRequestParameter(servletUrl, "confirmPassword", taskProps.getProperty("Password"));
            servletUrl = addRequestParameter(servletUrl, "copyOption", taskProps.getProperty("CopyType"));

            // IsScheduled must be present or this throws NullPointerException; only the exact
            // value "On" adds scheduleTime.
            if (taskProps.getProperty("IsScheduled").equals("On")) {
                servletUrl = addRequestParameter(servletUrl, "scheduleTime", taskProps.getProperty("ScheduleTime") + "");
            }

            servletUrl = addRequestParameter(servletUrl, "swRebootOption", taskProps.getProperty("RebootPolicy"));

            servletUrl = addRequestParameter(servletUrl, "executionOption", taskProps.getProperty("InstallOption"));
            servletUrl = addRequestParameter(servletUrl, "isExcludeRebootServer", taskProps.getProperty("isExcludeRebootServer"));

        } else if (opType.equals("RunScript")) {
            servletUrl = addRequestParameter(servletUrl, "configName", "CUSTOM_SCRIPT");
            servletUrl = addRequestParameter(servletUrl, "scriptProvider", "Inventory");
            servletUrl = addRequestParameter(servletUrl, "scriptArgs", taskProps.getProperty("ScriptArgs"));
            servletUrl = addRequestParameter(servletUrl, "inventoryFile", taskProps.getProperty("ScriptName"));
        }

        // Each name becomes its own includeValue parameter, so two workstations produce
        // "includeValue=pc1&includeValue=pc2&".
        if (taskProps.getProperty("InstallFor").equals("User")) {
            servletUrl = addRequestParameter(servletUrl, "configType", "user");

            String[] userNames = (String[]) (String[]) taskProps.get("UserNames");
            for (int k = 0; k < userNames.length; k++) {
                servletUrl = addRequestParameter(servletUrl, "includeValue", userNames[k]);
            }
        } else {
            servletUrl = addRequestParameter(servletUrl, "configType", "computer");

            String[] userNames = (String[]) (String[]) taskProps.get("WorkstationNames");
            for (int k = 0; k < userNames.length; k++) {
                servletUrl = addRequestParameter(servletUrl, "includeValue", userNames[k]);
            }
        }
        // The whole value is URL-encoded, so taskId 42 travels as "DcServlet%3FtaskId%3D42".
        servletUrl = addRequestParameter(servletUrl, "CallbackURL", "DcServlet?taskId=" + taskId);

        URL conn_url = new URL(servletUrl);
        String contentType = "text/xml; charset=\"UTF-8\"";
        URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);

        Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());

        // A null document, for example when parsing fails inside DCCommonUtil, is reported as
        // DCException with code 0.
        if (doc == null) {
            throw new DCException("Unable to create a task.", 0);
        }

        Element root = doc.getDocumentElement();//root element

        // A fresh DataObject is saved for each successful Collection, so collections already
        // stored stay stored if a later element carries an error code and aborts the loop.
        DataObject dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
        NodeList list = root.getElementsByTagName("Collection");

        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);
            node.getChildNodes();

            // An element with a collectionId counts as a success and records "Collection ID" and
            // "Status" detail rows under the same task.
            if (node.getAttributes().getNamedItem("collectionId") != null) {
                String collectionId = node.getAttributes().getNamedItem("collectionId").getNodeValue();
                String status = node.getAttributes().getNamedItem("status").getNodeValue();

                Row detailsRow = addTaskDetails(taskId, "Collection ID", collectionId);
                dataObject.addRow(detailsRow);

                Row statusRow = addTaskDetails(taskId, "Status", status);
                dataObject.addRow(statusRow);

                ResourcesUtil.getInstance().getPersistenceRemote().add(dataObject);
                dataObject = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            } else {
                // An element without collectionId must carry errorcode, and a non-numeric value
                // throws NumberFormatException. For 1004 and 1005 the computer attribute is
                // attached to the DCException, for 1006 the user attribute, and any other code is
                // thrown with the code alone; "1006" therefore gives DCException(message, 1006,
                // user).
                String errorCode = node.getAttributes().getNamedItem("errorcode").getNodeValue();

                String message = "Unable to create a task";

                if (!errorCode.equals("1004") && !errorCode.equals("1005") && !errorCode.equals("1006")) {
                    throw new DCException(message, new Integer(errorCode).intValue());
                } else {
                    if (!errorCode.equals("1006")) {
                        String attrValue = node.getAttributes().getNamedItem("computer").getNodeValue();

                        throw new DCException(message, new Integer(errorCode).intValue(), attrValue);
                    } else {
                        String attrValue = node.getAttributes().getNamedItem("user").getNodeValue();

                        throw new DCException(message, new Integer(errorCode).intValue(), attrValue);
                    }
                }
            }
        }
    }

    /**
     * This method will attach the required parameters to the url and make a request call to DC
     * @param url
     * @param paramName
     * @param paramValue
     * @return
     * @throws Exception
     */
    public String addRequestParameter(String url, String paramName, String paramValue) throws Exception {
        // Appends "name=value&", adding "?" only when the URL has none; the value is encoded with
        // URLEncoder in UTF-8, so ("s", "a", "x y") gives "s?a=x+y&". The name is not encoded, and
        // a null name, a null value or the text "null" returns the URL unchanged.
        StringBuffer buffer = new StringBuffer(url);
        if (paramName != null && paramValue != null && !paramValue.equals("null")) {
            if (url.indexOf("?") < 0) {
                buffer = buffer.append("?");
            }

            buffer.append(paramName);
            buffer.append("=");
            buffer.append(URLEncoder.encode(paramValue, "UTF-8"));
            buffer.append("&");
        }
        return buffer.toString();
    }
    
     /**
      * Form-field counterpart of the URL builder, applying the same skip rule for null or "null"
      * values; nothing is returned because the field is added to the method itself.
      */
     public void addRequestParameter(PostMethod method, String paramName, String paramValue) throws Exception {
        if (paramName != null && paramValue != null && !paramValue.equals("null")) {
        	method.addParameter(paramName, paramValue);
        	}
        }

    /**
     * This method will be used for getting all scripts stored in desktop central server
     * @return
     * @throws java.lang.Exception
     */
    public Hashtable getScriptsFromDC() throws Exception {
        String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
        String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
        String url = servletUrl + "?action=fetchScripts&apiKey=" + appApiKey;
        URL conn_url = new URL(url.toString());

        String contentType = "text/xml; charset=\"UTF-8\"";
        URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);


        Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
        Element root = doc.getDocumentElement();
        // script_name is required and description is optional, defaulting to ""; keyed by script
        // name, so a repeated name keeps its last description.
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
     *  addOrUpdateDCPluginOption() method to add DC server option
     *  @param isDCPluginMode
     */

    public static void addOrUpdateDCPluginOption(String isDCPluginMode) throws Exception {

        // Written under the same category and key that getDCPluginOption reads, so a value stored
        // here is what that getter returns.
        ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_PLUGIN_MODE", isDCPluginMode);
    }

    /**
     *  getDCPluginOption() method to get DC option
     * @return isDCPluginMode
     */
    public static String getDCPluginOption() throws Exception  {
        // Reads the stored value through showLogo with that category and key and returns it
        // unchanged, without any conversion to boolean.
        String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL","DC_PLUGIN_MODE");
        return isDCPluginMode;
    }

    /**
     *  isDCSeverAndPluginEnabled() method to check wheather DC server option enabled or not
     * @return isModeEnabled
     */
    public boolean isDCSeverAndPluginEnabled() throws Exception  {
        boolean isModeEnabled = DCPluginUtil.getInstance().isDCSeverAndPluginEnabled();
        return isModeEnabled;
    }

    /**
     *  checkDCBuildCompatability() method to check DC Build Compatability
     * @return isDCCompable
     */

    public boolean checkDCBuildCompatability() throws Exception {

        // The build number to compare against comes from DCCommonUtil.getDCCompatableBuildNumber,
        // not from the constant in this class.
        return  DCCommonUtil.getInstance().checkDCBuildCompatability(DCCommonUtil.getInstance().getDCCompatableBuildNumber());
    }

    public boolean checkDCBuildCompatability(int builNumber) throws Exception {
        boolean isDCCompable = DCCommonUtil.getInstance().checkDCBuildCompatability(builNumber);
        // The outcome is logged at SEVERE whether or not the build is compatible.
        logger.log(Level.SEVERE, "DC Build Compatability status   : {0}", isDCCompable);
        return isDCCompable;
    }

    public boolean isDCUserLimitReached() throws Exception  {
        String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
        // No API key is sent with this request, unlike the other XML calls in this class.
        String url = servletUrl + "?action=isDCUserLimitReached";
        boolean isDCUserLimitReached=false;
        try {
            URL conn_url = new URL(url);
            String contentType = "text/xml; charset=\"UTF-8\"";
            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);

            Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
            Element root = doc.getDocumentElement();
            NodeList list = root.getElementsByTagName("DCUserLicense");

            // The limit counts as reached if any DCUserLicense element has isReached "true"; every
            // failure except a handshake error returns false, so false also covers "could not
            // ask".
            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                NamedNodeMap map = node.getAttributes();
                Node statusNode = map.getNamedItem("isReached");
                String isReached = statusNode.getNodeValue();

                if (isReached != null && isReached.equals("true")) {
                    isDCUserLimitReached = true;
                }
            }
        }
        catch(SSLHandshakeException hex){ //SSLHandshakeException is subclass of IOException, so this should be caught before IOException.
            isDCUserLimitReached = false;
            throw new Exception(hex.getMessage());//if the SSL handshake fails then handshake error should be thrown to configuration should fail
        }
        catch(MalformedURLException malEx){
            isDCUserLimitReached = false;
        }
        catch(ConnectException  conEx){
            isDCUserLimitReached = false;
        }
        catch(FileNotFoundException fnfEx){
            isDCUserLimitReached = false;
        }
        catch (Exception ex) {
            isDCUserLimitReached = false;
        }
        return isDCUserLimitReached;
    }




    /**
     *  getDCMDMPluginOption() method to get DC-MDM option
     * @return isDCPluginMode
     */
    public static String getDCMDMPluginOption() throws Exception  {
        String isDCPluginMode = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL","DC_MDM_PLUGIN_MODE");
        return isDCPluginMode;
    }

    /**
     * Uploads the license file named by the fileName property and reports through STATUS and
     * STATUS_MESSAGE in the same Properties object, which is returned. Nothing is thrown: every
     * failure ends with STATUS "false", sometimes after a pause.
     */
    public Properties applyPluginLicense(HttpServletRequest request, Properties prop)  {
        String fileName=prop.getProperty("fileName");
        InputStream in = null;
        try{
            try{
                boolean isDCServerRunning=testDCConnection();
                // The failure and a localized message are recorded, but the upload below still
                // runs; if a reply is later parsed, getLicenseStatus overwrites both keys.
                if(!isDCServerRunning) {
                    prop.setProperty(STATUS, "false");
                    String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.dcconfig.connection.error.message");//No I18N
                    prop.setProperty(STATUS_MESSAGE, "<li>"+message+"</li>");
                }

                String dcServerURL =ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
                String uri = "/servlets/DCOperationsServlet?operation=applyLicense&SaveLicenseFile=true";
                // The file name is sent both as a query parameter and, through the file contents,
                // as the request body; it must be a path readable on this server.
                uri =uri+ "&fileName=" + URLEncoder.encode(fileName, "UTF-8");
                String urlString = dcServerURL+uri;
                logger.log(Level.WARNING,"URL gonna get executed in DC MSP for applyLicense is "+urlString);//No I18N
                URL url = new URL(urlString);
                String contentType = "text/xml; charset=\"UTF-8\"";
                URLConnection conn = DCCommonUtil.getInstance().createSDPURLConnection(url, contentType, true,true,true);

                // With URLConnection the body has to be written before getInputStream is called,
                // so the upload comes first and the reply is read afterwards.
                OutputStream ostr = conn.getOutputStream();
                DataOutputStream writer = null;
                BufferedInputStream rd = null;
                try {
                    InputStream fis = new FileInputStream(new File(fileName));
                    rd = new BufferedInputStream(fis);

                    writer = new DataOutputStream(ostr);
                    // Copies in chunks of up to 10240 bytes; k is the count actually read, so only
                    // that many bytes are written, and the loop ends when read returns -1.
                    byte[] byteArray = new byte[10240];
                    int k = 0;
                    while ((k = rd.read(byteArray, 0, 10240)) != -1) {
                        writer.write(byteArray, 0, k);
                        writer.flush();
                    }

                } catch (Exception exc) {
                    exc.printStackTrace();

                    prop.setProperty(STATUS, "false");

                }
                finally {
                    try {
                        if(writer!=null)
                            writer.close();
                        if (rd != null) {
                            rd.close();
                        }
                    } catch (Exception exce) {
                        exce.printStackTrace();
                    }
                }

                logger.log(Level.WARNING," connection content length... " + conn.getHeaderField("Content-Length"));//No I18N
                logger.log(Level.WARNING," connection content ... " + conn.getContentType());//No I18N

                BufferedReader rd1 = null;
                String line = "";
                try {
                    // Lines are joined with no separator, for example "<a>" and "<b/>" become
                    // "<a><b/>", which still parses as XML.
                    rd1 = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String s = null;
                    while ((s = rd1.readLine()) != null) {
                        line += s;
                    }
                    rd1.close();
                } catch (Exception exec) {
                    exec.printStackTrace();
                }
                finally {
                    if (rd1 != null) {
                        rd1.close();
                    }
                }
                // An empty reply makes getXMLDoc return null, and getLicenseStatus then throws
                // NullPointerException, which the catch below turns into STATUS "false".
                prop=getLicenseStatus(line,prop);
            }
            catch(Exception e){
                logger.log(Level.WARNING," errorMsg... " + e.getMessage(),e);//No I18N
                prop.setProperty(STATUS, "false");
                // When the message mentions a refused connection, the thread sleeps for 5 seconds
                // before returning the failure.
                if (e.getMessage() != null && e.getMessage().indexOf("Connection refused") != -1) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception te) {
                        te.printStackTrace();
                    }
                }
            }
        }
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return prop;

    }

    static class HostVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String strHostName, SSLSession sslSession) {
            return true;
        }
    }

    /**
     * Only the DC entry is processed: its license is applied, STATUS and STATUS_MESSAGE are copied
     * to request attributes with defaults "true" and "Successfully upgraded", and the updated
     * Properties replaces the old value. Replacing the value of an existing key does not change
     * the key set, so the iterator stays valid.
     */
    public HashMap applyLicenseDependentPluginServers(HttpServletRequest request, HashMap map) {
        logger.log(Level.INFO,"applyLicenseDependentPluginServers() map {0} ",map);
        Iterator itr = map.keySet().iterator();
        while(itr.hasNext()) {
            String serviceName = (String) itr.next();
            if(serviceName == "DesktopCentral") {
                Properties props = (Properties) map.get(serviceName);
                props = applyPluginLicense(request, props);
                request.setAttribute(STATUS, props.getProperty(STATUS,"true"));
                request.setAttribute(STATUS_MESSAGE, props.getProperty(STATUS_MESSAGE,"Successfully upgraded"));
                map.put(serviceName, props);
            }
        }
        return map;
    }

    /**
     * Flattens the leaf elements under "operation" into a map and reads operationstatus and
     * message; only the exact, case-sensitive "Success" gives STATUS "true". A reply without a
     * message element makes setProperty throw NullPointerException, because Properties rejects
     * null values.
     */
    private Properties getLicenseStatus(String line,Properties prop) throws Exception{
        logger.log(Level.INFO,"getLicenseStatus() properties {0} ",prop);
        logger.log(Level.INFO,"getLicenseStatus() line {0} ",line);
        Document doc = getXMLDoc(line);
        NodeList nodeLst = doc.getElementsByTagName("operation");

        LinkedHashMap responseDetailsMap = new LinkedHashMap();
        getNodeList(nodeLst, responseDetailsMap, true);
        logger.log(Level.INFO,"getLicenseStatus() responseDetailsMap {0} ",responseDetailsMap);
        String statusValue = (String) responseDetailsMap.get("operationstatus");
        String statusMessageValue = (String) responseDetailsMap.get("message");

        boolean status = false;
        if(null != statusValue && statusValue.equals("Success")) {
            status = true;
        }
        if(status){
            prop.setProperty(STATUS, "true");
        }
        else {
            prop.setProperty(STATUS, "false");
        }
        prop.setProperty(STATUS_MESSAGE, statusMessageValue);
        return prop;
    }

    /**
     * Returns null without parsing for null, empty or "null" in any case; external entities and
     * external DTDs are switched off before parsing, and a parse error is logged and rethrown.
     */
    public Document getXMLDoc(String xmlStr) throws Exception{
        Document xmlDoc = null;
        try {
            if (null != xmlStr && !"".equals(xmlStr) && !"null".equalsIgnoreCase(xmlStr)) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setIgnoringElementContentWhitespace(true);
                factory.setIgnoringComments(true);
                // Do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource inputSrc = new InputSource(new StringReader(xmlStr));
                inputSrc.setEncoding("UTF-8");
                xmlDoc = builder.parse(inputSrc);
            } else {
                logger.log(Level.INFO, "No xml string data to construct xml document");
            }
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception when parsing input xml string data to construct xml document", e);
            throw e;
        }
        return xmlDoc;
    }

    /**
     * Walks the nodes recursively: a node with more than one child is descended into, while an
     * element with zero or one child is stored as name to first child's value, or "" when it has
     * none. For
     * <operation><operationstatus>Success</operationstatus><message>ok</message></operation> the
     * map becomes {operationstatus=Success, message=ok}; a repeated name keeps its last value.
     */
    private static LinkedHashMap getNodeList(NodeList nodeLst, LinkedHashMap sourceMap, boolean isFirstTime) throws Exception{
        Element fstElmnt1;
        try{
            for (int s = 0; s < nodeLst.getLength(); s++){
                Node fstNode = nodeLst.item(s);
                NodeList childNodes1 =fstNode.getChildNodes();
                String nodeName = fstNode.getNodeName();
                int len = childNodes1.getLength();
                // Whitespace text nodes count as children here, but they have no children and are
                // not elements, so they are never stored.
                if(len > 1) {
                    sourceMap=getNodeList(childNodes1,sourceMap,false);
                    Node parentNode=fstNode.getParentNode();
                    String parenNodeName=parentNode.getNodeName();
                    // After descending into a multi-child node whose parent is "operation", the
                    // method returns at once, so siblings after the first nested block under
                    // operation are not read.
                    if(parenNodeName != null && parenNodeName.equalsIgnoreCase("operation")) {
                        return sourceMap;
                    }
                }else{
                    if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
                        fstElmnt1 = (Element) fstNode;
                        NodeList lstNm  = fstElmnt1.getChildNodes();
                        String nodeValue = lstNm.item(0) != null ? lstNm.item(0).getNodeValue() : "";
                        sourceMap.put(nodeName, nodeValue);
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
        return sourceMap;
    }
    
    /**
     * UpdateSDPServerInfo Method to add SDP Server info in DC while calling from other methods
     * @param request
     * @param serverName
     * @param serverPort
     * @param serverProtocol
     */
    public static void updateSDPServerInfo(HttpServletRequest request, String serverName, String serverPort, String serverProtocol, String dcAPIKey) throws Exception{
        // Reads the default and marketing page texts from the request's resource bundle and stores
        // them with the given server name, port, protocol and API key through
        // ApplicationsUtil.updateProductInfo.
        SDResourceBundle bnd = new SDResourceBundle(request);		
        String defaultPage = bnd.getString("sdp.admin.dcserversettings.defaultpage");
        String marketingPage = bnd.getString("sdp.admin.dcserversettings.marketingpage");
        ApplicationsUtil.getInstance().updateProductInfo(serverName, serverPort, serverProtocol, "DesktopCentral", defaultPage, marketingPage, dcAPIKey);
    }

    /**
     * UpdateDCServerInfo Method to add SDP Server info in DC
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void updateDCServerInfo(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException ,Exception{
        // All three parameters are required; if any is missing no update happens and a Failure
        // result is written instead. The success path passes a null API key to
        // updateSDPServerInfo.
        String serverName=(String)request.getParameter("serverName");
        String serverPort=(String)request.getParameter("serverPort");
        String serverProtocol=(String)request.getParameter("serverProtocol");

        if(serverName!=null && serverPort!=null && serverProtocol!=null){
            updateSDPServerInfo(request,serverName,serverPort,serverProtocol,null);
            response.setContentType("text/xml");
            PrintWriter out = response.getWriter();
            out.print("<Result>Success</Result>");
            out.close();
        }
        else{
            PrintWriter out = response.getWriter();
            response.setContentType("text/xml");
            out.print("<Result>Failure</Result>");
            out.print("<Error>Required parameters not passed</Error>");
            out.close();
        }
    }

    /**
     * getServerConfigURL method is to frame url which need to pass SDP details to DC
     */
    public StringBuffer getServerConfigURL() throws Exception{
        //Calling DC request servlet to store SDP server Details
        String baseUrl=ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        // Produces base URL + "/DCRequestServlet?action=addConfig&apiKey=..." followed by
        // serverProtocol, serverName and serverPort for this server.
        String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");

        String servletUrl="DCRequestServlet?action=addConfig&apiKey="+appApiKey;
        StringBuffer url = new StringBuffer(baseUrl + "/" + servletUrl);
        url.append("&serverProtocol=");
        url.append(ServiceDeskUtil.getInstance().getScheme());      //No I18N
        url.append("&serverName=");
        String sdUrl=ServiceDeskUtil.getInstance().getSDWebUrl();
        String port="";
        // The web URL is split at its last colon, so "host:8080" gives name "host" and port
        // "8080"; without a colon the whole value is the name and the port is empty.
        if(sdUrl.lastIndexOf(":")>-1) {
            port=sdUrl.substring(sdUrl.lastIndexOf(":")+1);
            sdUrl=sdUrl.substring(0,sdUrl.lastIndexOf(":"));
        }
        url.append(sdUrl);
        url.append("&serverPort=");
        url.append(port);

        return url;
    }

    /**
     * UpdateDCServer method to save SDP server info in DC
     * @param url
     */
    public static boolean updateSDPServerConfigToDC(StringBuffer url){
         // Returns true if any ServerStatus element reports "success"; every exception, including
         // a missing status attribute, is logged and gives false.
         boolean dcConfigSaved=false;
         try{
             URL conn_url = new URL(url.toString());
             String contentType = "text/xml; charset=\"UTF-8\"";
             URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
             Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
             Element root = doc.getDocumentElement();

             NodeList list = root.getElementsByTagName("ServerStatus");

             for (int i = 0; i < list.getLength(); i++) {
                 Node node = list.item(i);
                 String status = node.getAttributes().getNamedItem("status").getNodeValue();
                 if(status.equals("success")){
                     dcConfigSaved=true;
                 }
             }
             if(!dcConfigSaved) logger.log(Level.INFO,"Unknown error while trying to save SDP details in DC");
         } catch (Exception ex) {
             ex.printStackTrace();
             logger.log(Level.INFO,"Exception while trying to save SDP details in DC "+ex.getMessage());
         }
         return dcConfigSaved;
     }

    /**
     * Read from the os.name system property on first use and cached after that.
     */
    private static String osName = null;

    public static String getOsName() {
        if (osName == null) {
            osName = System.getProperty("os.name");
        }
        return osName;
    }

    public static boolean isWindows() {
        // A case-sensitive prefix match on the cached os.name value.
        return getOsName().startsWith("Windows");
    }

    public static void resetDCMenuMap(){
        DCMenuLoader.getInstance().resetDCMenuMap();
    }
    public static void fetchDCLicenseFromDC(){
        try {
            // Nothing is fetched here: the cached DC menu map is cleared, and only when
            // DCCommonUtil reports a compatible build; errors are logged, not thrown.
            if(DCCommonUtil.getInstance().checkDCBuildCompatability()) resetDCMenuMap();
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while fetching DC license "+e);
        }

    }
    public void updateDCLicense(String license){
        try {
            // The license is stored in global config first and the menu map cleared afterwards; if
            // storing throws, the map is left as it was.
            DCCommonUtil.getInstance().updateDCLicenseToGlobalConfig(license);
            resetDCMenuMap();
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while UPDATING DC license "+e);
        }

    }
    public String requestValidateAPIKey(){
        return requestValidateAPIKey(null);
    }
    /**
     * Returns "true" or "false" from the last APIStatus element whose status is Success or Failed,
     * in any case; null means no such element, another status, or an error, and errors are only
     * logged. A null url builds the validateAPIkey request from the stored URL and key.
     */
    public String requestValidateAPIKey(String url){
        String isVaildKey =null;
        try{
			if (url == null) {
			String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral");
			String appApiKey = ApplicationsUtil.getInstance().getAppAPIKeyValue("DesktopCentral");
			url = servletUrl + "?action=validateAPIkey&apiKey=" + appApiKey;}

            URL conn_url = new URL(url);
            String contentType = "text/xml; charset=\"UTF-8\"";
            URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url, contentType, true, true, true);
            Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
            Element root = doc.getDocumentElement();

            NodeList list = root.getElementsByTagName("APIStatus");

            for (int i = 0; i < list.getLength(); i++) {
                Node node = list.item(i);
                NamedNodeMap map = node.getAttributes();
                Node statusNode = map.getNamedItem("status");
                String statusValue = statusNode.getNodeValue();

                if (statusValue != null && statusValue.equalsIgnoreCase("Success")) {
                    isVaildKey ="true";
                }else if (statusValue != null && statusValue.equalsIgnoreCase("Failed")) {
                    isVaildKey ="false";
                }

            }

        }catch(Exception ex){
            logger.log(Level.INFO,"Exception while trying validating API Key "+ex);
        }
        return isVaildKey;
    }

    /**
     * A null stream gives a new empty document rather than null; a parse error is logged and
     * returns null. External entities and external DTDs are disabled as in getXMLDoc.
     */
    public Document createDocument(InputStream ic) {
        Document doc = null;
        try {
            DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
            dbfactory.setValidating(false);
            // Do not resolve external entities or DTDs
            dbfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            builder.getDOMImplementation();
            if (ic == null) {
                doc = builder.newDocument();
            } else {
                doc = builder.parse(ic);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "createDocument() Exception : ", ex);
        }
        return doc;
    }

    /**
     * Synchronized on the shared instance, so announcement syncs run one at a time. Add and Edit
     * send {details:{MESSAGE,TITLE,START_TIME,END_TIME}, Target_Details:{Domain:[...]}}; Delete
     * uses the given criteria; any other operation does nothing, and all errors are only logged.
     */
    public synchronized void addAnnouncementToDC(String operation,Long announce_ID,Criteria criteria){
        JSONObject result = new JSONObject();
        String servlet = "/api/announcement";
        try {
            if(operation.equalsIgnoreCase("EditAnnouncement") || operation.equalsIgnoreCase("AddAnnouncement")){
                DataObject announcementDO = getAnnounceInfo(announce_ID);
                String tableName = "Announcement";
                Row announceRow = announcementDO.getRow(tableName);
                announce_ID = (Long) announceRow.get("ANNOUNCEID");
                String message = (String) announceRow.get("MESSAGE");
                String title = (String) announceRow.get("TITLE");
                Long from_date = (Long) announceRow.get("DATE_FROM");
                Long to_date = (Long) announceRow.get("DATE_TO");
                // Both flags are unboxed when passed to getTargetJSON, so a null column value
                // throws NullPointerException there.
                Boolean isPublic = (Boolean) announceRow.get("ISPUBLIC");
                Boolean hasUserGrp = (Boolean) announceRow.get("HAS_USER_GROUP");
                JSONObject resultObj = new JSONObject();
                resultObj.put("MESSAGE",message); //No I18N
                // Only &lt; and &gt; are turned back into < and > before sending. For example, "a
                // &lt;b&gt;" becomes "a <b>", and other entities such as &amp; stay as they are.
                if(title.contains("&lt;") || title.contains("&gt;")) {
                    title=title.replaceAll("&lt;","<");
                    title=title.replaceAll("&gt;",">");

                }
                resultObj.put("TITLE",title); //No I18N
                resultObj.put("START_TIME",from_date); //No I18N
                resultObj.put("END_TIME",to_date); //No I18N

                result.put("details", resultObj); //No I18N

                JSONObject tarDetail = getTargetJSON(announce_ID,isPublic, hasUserGrp);
                result.put("Target_Details", tarDetail); //No I18N
                if(operation.equalsIgnoreCase("EditAnnouncement")) {
                    Criteria editCriteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), new Long(announce_ID), 0);
                    String dc_announceID=getDCAnnouncementID(editCriteria);
                    // An edit whose announcement has no stored DC id is sent as an add, so the
                    // response handler stores the new id it receives.
                    if (!dc_announceID.equals("")) {
                        servlet = servlet + "/" + dc_announceID;
                    }
                    else{
                        operation = "AddAnnouncement";
                    }
                }
                JSONObject responseJSON=getResponseFromDC(servlet,operation,result.toString(),getDCAPIKey());
                // The reply decides what happens next: on success the returned id is saved on the
                // Announcement row, otherwise a system log entry is written.
                logResponseInSystemLog(responseJSON,announce_ID);

            } else if(operation.equalsIgnoreCase("DeleteAnnouncement")){
                deleteAnnouncementInDC(criteria);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while UPDATING Announcement to DC "+e.getMessage());
        }
    }
    public void deleteAnnouncementInDC(Criteria crit){
        try{
            String servlet = "/api/announcement";
            String dc_announceID=getDCAnnouncementID(crit);
            // Without a stored DC id nothing is sent; an empty import string means the request
            // carries no IMPORT_DATA field.
            if(dc_announceID.equals("")) return;
            servlet = servlet + "/" + dc_announceID;
            getDCAPIKey();
            getResponseFromDC(servlet,"DeleteAnnouncement","",getDCAPIKey());
        }catch (Exception e) {
            logger.log(Level.WARNING,"Exception while UPDATING Announcement to DC "+e.getMessage());
        }
    }
    /**
     * Posts OPERATION_NAME, apiKey and an optional IMPORT_DATA to the DC base URL plus the servlet
     * path, with UTF-8 content and redirects not followed. The HTTP status is not checked; the
     * body is read, the connection released, and a non-JSON body throws JSONException.
     */
    private JSONObject getResponseFromDC(String servlet,String operation,String importData,String apiKey) throws IOException, JSONException {
        String url=ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        HttpClient httpClient = new HttpClient();
        PostMethod method = new PostMethod(url + servlet);
        HttpClientParams params = new HttpClientParams();
        params.setContentCharset("UTF-8");//No I18N
        httpClient.setParams(params);
        method.setFollowRedirects(false);
        method.addParameter("OPERATION_NAME", operation);
        method.addParameter("apiKey", apiKey);
        if(!importData.equals(""))
            method.addParameter("IMPORT_DATA",importData);
        httpClient.executeMethod(method);
        String response = method.getResponseBodyAsString();
        method.releaseConnection();
        JSONObject responseJSON = new JSONObject(response);
        return responseJSON;

    }

    /**
     * Builds the recipient list: a query over AaaLogin names and domains with a DOMAINNAME
     * criterion against "-", sorted by DOMAINNAME so getJSONfromDO can group consecutive rows.
     * With user groups, the group members from getSQL are merged with this result.
     */
    private synchronized JSONObject getTargetJSON(Long announce_ID,boolean isPublic,boolean hasUserGrp) throws JSONException, Exception{
        SelectQuery sq = new SelectQueryImpl(new Table("AaaLogin")); //No I18N
        sq.addSelectColumn(new Column("AaaLogin","NAME"));            //No I18N
        sq.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));     //No I18N
        sq.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));     //No I18N
        DataObject resultDO=null;
        if(hasUserGrp){
            resultDO = getSQL(announce_ID);
        }

        // The HelpDeskCrew join is added when the announcement is not public or when it has user
        // groups; only a public announcement without groups queries AaaLogin alone.
        if(!isPublic || ((hasUserGrp && isPublic))) {
            Join j1 = new Join("AaaLogin", "HelpDeskCrew", new String[]{"USER_ID"}, new String[]{"TECHNICIANID"}, 2);//No I18N
            sq.addJoin(j1);
            sq.addSelectColumn(new Column("HelpDeskCrew", "TECHNICIANID"));//No I18N
        }

        Criteria c1 = new Criteria(new Column("AaaLogin","DOMAINNAME"), "-", 1); //No I18N
        sq.setCriteria(c1);
        SortColumn sortClm = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);//No I18N
        sq.addSortColumn(sortClm);

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);
        if(resultDO!=null) {
            resultDO.merge(dObj);
        }
        else{
            resultDO=dObj;
        }

        JSONObject tarDetail = getJSONfromDO(resultDO);
        return tarDetail;
    }
    /**
     * Loads the user groups mapped to the announcement and runs each group's stored query,
     * extended with AaaLogin columns, a join from AaaUser to AaaLogin, the same DOMAINNAME
     * criterion ANDed onto the group's own criteria, and the same sort. The results are merged,
     * and null is returned when no group is mapped.
     */
    private DataObject getSQL(Long announce_id) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("AnnouncementUGMapping"));//No I18N
        sq.addSelectColumn(new Column("AnnouncementUGMapping","ANNOUNCEID"));//No I18N
        sq.addSelectColumn(new Column("AnnouncementUGMapping","USERGROUPID"));//No I18N
        sq.addSelectColumn(new Column("AnnouncementUGMapping","MAPPINGID"));//No I18N
        sq.addSelectColumn(new Column("UserGroups","QUERYID"));//No I18N
        sq.addSelectColumn(new Column("UserGroups","ID"));//No I18N

        Join j1 = new Join("AnnouncementUGMapping", "UserGroups", new String[]{"USERGROUPID"},new String[]{"ID"},2);//No I18N
        sq.addJoin(j1);
        Criteria c1 = new Criteria(new Column("AnnouncementUGMapping", "ANNOUNCEID"), announce_id, 0);//No I18N
        sq.setCriteria(c1);

        DataObject dObj = ResourcesUtil.getInstance().getPersistenceRemote().get(sq);

        Iterator itr = dObj.getRows("UserGroups");//No I18N
        DataObject finalDO=null;
        while (itr.hasNext()) {
            Row aaaloginRow = (Row)itr.next();
            Long queryID = (Long) aaaloginRow.get("QUERYID");//No I18N

            SelectQuery ugSq= QueryUtil.getSelectQuery(queryID);
            RelationalAPI.getInstance().getSelectSQL(ugSq);

            ugSq.addSelectColumn(new Column("AaaLogin","LOGIN_ID"));//No I18N
            ugSq.addSelectColumn(new Column("AaaLogin","NAME"));//No I18N
            ugSq.addSelectColumn(new Column("AaaLogin","DOMAINNAME"));//No I18N
            Join j2 = new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);//No I18N
            ugSq.addJoin(j2);

            Criteria crit =ugSq.getCriteria();
            Criteria c2 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "-", 1); //No I18N
            if(crit!=null) {
                crit=crit.and(c2);
            } else {
                crit=c2;
            }

            ugSq.setCriteria(crit);
            SortColumn sortClm = new SortColumn(new Column("AaaLogin", "DOMAINNAME"), true);//No I18N
            ugSq.addSortColumn(sortClm);

            // The generated SQL text is used only for the FINE log entry.
            String sqlStr=RelationalAPI.getInstance().getSelectSQL(ugSq);
            logger.log(Level.FINE,"user select query is {0}", sqlStr);
            DataObject dObj1 = ResourcesUtil.getInstance().getPersistenceRemote().get(ugSq);
            if(finalDO!=null)
                finalDO.merge(dObj1);
            else
                finalDO  = dObj1;

        }
        return finalDO;

    }

    /**
     * Rows (DOM1,a), (DOM1,b), (DOM2,c) give
     * {"Domain":[{"Domain_Name":"DOM1","user":["a","b"]},{"Domain_Name":"DOM2","user":["c"]}]}. A
     * domain starts a new group whenever it differs, ignoring case, from the previous row's
     * domain, so grouping relies on rows arriving in domain order; with no rows the object has no
     * Domain key.
     */
    private JSONObject getJSONfromDO(DataObject dObj) {
        JSONObject tarDetail = new JSONObject();
        try {
            JSONObject domainJson = null;
            JSONArray userArray = null;
            String oldDomainName = "";
            JSONArray dmjson = new JSONArray();
            Iterator itr = dObj.getRows("AaaLogin");
            while (itr.hasNext()) {
                Row aaaloginRow = (Row) itr.next();
                String userName = (String) aaaloginRow.get("NAME");//No I18N
                String domainName = (String) aaaloginRow.get("DOMAINNAME");//No I18N
                if (!oldDomainName.equalsIgnoreCase(domainName) || oldDomainName.equals("")) {
                    oldDomainName = domainName;
                    domainJson = new JSONObject();
                    domainJson.put("Domain_Name", domainName); //No I18N
                    // The array is placed in domainJson before it is filled; later puts still
                    // appear because the object holds the array itself, not a copy.
                    userArray = new JSONArray();
                    domainJson.put("user", userArray);//No I18N
                    dmjson.put(domainJson);
                }
                userArray.put(userName);
                tarDetail.put("Domain", dmjson);//No I18N
            }
        } catch (JSONException ex) {
            Logger.getLogger(DCUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (DataAccessException ex) {
            Logger.getLogger(DCUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return tarDetail;
    }
    /**
     * Joins the non-null DC ids of all matching rows with commas, for example "5,9"; it returns ""
     * when none is found or when an error is logged.
     */
    private String getDCAnnouncementID(Criteria crit){
          String announce_id="";
        try{
            DataObject dataObject = DataAccessUtil.getInstance().get("Announcement",crit); //No I18n
            Iterator itr = dataObject.getRows("Announcement"); //No I18n
            while(itr.hasNext()){
                Row announceRow = (Row) itr.next();
                Object dc_announce_id = announceRow.get("DC_ANNOUNCEMENTID"); //No I18n

                if(dc_announce_id!=null)
                    announce_id +=((announce_id.length() > 0 ? ","+dc_announce_id : dc_announce_id)); //No I18n
            }
        }catch(Exception ex){
            logger.log(Level.WARNING,"Exception getting DC Announce ID Announcement to DC "+ex.getMessage());
        }
        return announce_id;
    }

    /**
     * Expects operation.result.status; a status containing "Success" leads, for Add and Edit, to
     * reading Details.COLLECTIONID as a numeric String and storing it as DC_ANNOUNCEMENTID on the
     * local row. A missing key throws JSONException to addAnnouncementToDC, and a non-Success
     * status writes the server's message to the system log.
     */
    private void logResponseInSystemLog(JSONObject responseJSON,Long sdp_announceID) throws JSONException, Exception {
        JSONObject operationResponse  = responseJSON.getJSONObject("operation"); //No I18n
        JSONObject resultofResponse = operationResponse.getJSONObject("result"); //No I18n
        String respStatus = (String) resultofResponse.get("status"); //No I18n
        if(respStatus.contains("Success")) {
            JSONObject detailResponse = operationResponse.getJSONObject("Details"); //No I18n
            if(operationResponse.get("name").equals("AddAnnouncement") || operationResponse.get("name").equals("EditAnnouncement") ){
                String dc_announce_id = (String) detailResponse.get("COLLECTIONID"); //No I18N
                Criteria crit = new Criteria(Column.getColumn("Announcement","ANNOUNCEID"),(Long)sdp_announceID.longValue(),0); //No I18N
                DataObject dataObject = DataAccessUtil.getInstance().get("Announcement",crit); //No I18N
                Row announceRow = dataObject.getRow("Announcement"); //No I18N
                announceRow.set("DC_ANNOUNCEMENTID", Long.valueOf(dc_announce_id)); //No I18N
                dataObject.updateRow(announceRow);
                ResourcesUtil.getInstance().update(dataObject);
            }
        }else{
            ServiceDeskUtil.getInstance().populateSystemLog("Announcement","",resultofResponse.getString("message"),"Error While Adding Announcement in Desktop Central", 1, 4); //No I18N
        }
    }
    /**
     * An empty result is only logged; the caller receives the empty DataObject.
     */
    private synchronized DataObject getAnnounceInfo(Long annID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Announcement","ANNOUNCEID"),annID, 0); //No I18N
        DataObject annDO = DataAccessUtil.getInstance().get("Announcement",criteria); //No I18N
        if (annDO.isEmpty()) {
            logger.log(Level.WARNING, "Data Object is empty for given anouncement_id" + annID);
        }
        return annDO;
    }
    /**
     * This key comes from DCPluginUtil's product details and falls back to "" when absent, whereas
     * the XML calls above read their key through ApplicationsUtil.getAppAPIKeyValue.
     */
    public String getDCAPIKey(){
        Properties dcProps = DCPluginUtil.getInstance().getDCProductDetails();
        String apiKey = dcProps.getProperty("APIKEY")==null?"":(String) dcProps.getProperty("APIKEY");
        return apiKey;
    }
}
