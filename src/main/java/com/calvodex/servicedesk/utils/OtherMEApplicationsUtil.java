/*
 * Manages links between this application and other registered server applications. getInstance
 * returns a lazily created singleton. updateServerInfo and deleteAssProductDetails forward to
 * ApplicationsUtil, which stores the product rows. testConnection builds a check URL from the
 * application name, plus this server's own scheme and port read from TrayIconInfo.xml, issues a
 * GET and looks for known success phrases. getJumpToUrl reads the cached Associated_Applications
 * rows and returns JSON mapping each display name to a URL-encoded link, either built from the
 * stored protocol, host, port and page or taken from a login URL that the marketing page puts in
 * the request.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.servicedesk.setup.action.DCMenuLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONObject;

public class OtherMEApplicationsUtil {
	private static OtherMEApplicationsUtil otherAppUtil = null;
	private static Logger logger = Logger.getLogger(OtherMEApplicationsUtil.class.getName());
	private OtherMEApplicationsUtil(){
	}
	public static OtherMEApplicationsUtil getInstance(){
		if(otherAppUtil == null)
			otherAppUtil = new OtherMEApplicationsUtil();
		return otherAppUtil;
	}
	
	
	/**
	 * The marketing page is picked by substring match on the name, with the first default kept for
	 * null or unmatched names; the default page is always empty and the API key always null.
	 */
	public void updateServerInfo(String appName, String serverName, String serverPort, String serverProtocol) throws Exception{
		String defaultPage = "";
		String apiKey = null;
		String marketingPage = "opmanagerMkg";	
		if(appName!= null){
			if(appName.contains("ADManager"))
				marketingPage= "admanagerMkg";
			if(appName.contains("ADSelfService"))
				marketingPage= "adselfserviceMkg";
		}
		ApplicationsUtil.getInstance().updateProductInfo(serverName, serverPort, serverProtocol, appName, defaultPage, marketingPage,apiKey);
	}
	
	/**
	 * Returns false without any network call when the name matches none of the recognised
	 * applications.
	 */
	public boolean testConnection(String appName, String appServerName, String appServerPort, String appProtocol) throws Exception {
		boolean isServerRunning = false;
		String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
		String trayIconFilePath=rootDir+File.separator+"server"+File.separator+"default"+File.separator+"conf"+File.separator+"TrayIconInfo.xml";
		TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
		Properties sysProp=trayIconInfoParser.getSystemInfo();
		String sdpProtocol=(String)sysProp.get("RequestScheme");
		String sdpPort=(String)sysProp.get("WebPort");
		String sdpHost=InetAddress.getLocalHost().getHostName();
		String invokeServlet = "";
		// Only the exact lowercase "localhost" is swapped for the local host name.
		if (appServerName.equals("localhost")) {
			appServerName = InetAddress.getLocalHost().getHostName();
		}
		if (appName.equalsIgnoreCase("ADManager Plus") || appName.equalsIgnoreCase("ADSelfService Plus")) {
			String testedFor="CalvoDex%20ADManager%20Plus";
			if(appName.equalsIgnoreCase("ADSelfService Plus"))
				testedFor="CalvoDex%20ADSelfService%20Plus";
			// The query gives the target this server's host, web port and scheme; testedFor and
			// the product value are already percent-encoded, so they are appended as they are.
			invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/servlet/ProductConfig?"+"appName="+testedFor+"&host="+sdpHost+"&port="+sdpPort+ "&protocol="+sdpProtocol+"&product=CalvoDex%20ServiceDesk%20Plus";
			logger.log(Level.FINE, "invoking servlet : "+invokeServlet);
	
		}
		if (appName.equalsIgnoreCase("OpManager")) {
			invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
			logger.log(Level.FINE, "invoking servlet for opmanager : "+invokeServlet);
		}
		
		if (!"".equals(invokeServlet)) {
			HttpClient httpClient = new HttpClient();
			HttpMethod method = new GetMethod(invokeServlet);
			try {
				// Redirects are not followed, so a redirect response body lacks the success
				// phrases and yields false.
				method.setFollowRedirects(false);
				httpClient.executeMethod(method);
				String outStr = method.getResponseBodyAsString();
				logger.log(Level.FINE, "output string from other ME servers ::"+outStr);
				// A substring match on any one of the three phrases counts as success.
				if (outStr.contains("Successfully Configured.") || outStr.contains("Successfully connected to the server !!")|| outStr.contains("Successfully connected to the OpManagerCentral server !!")) {
					isServerRunning = true;
				}
				else 
					isServerRunning = false;
			} catch (javax.net.ssl.SSLHandshakeException hex) {
				hex.printStackTrace();
				isServerRunning = false;
				// Only handshake failures reach the caller, rethrown as a plain Exception carrying
				// the message; every other failure returns false.
				throw new Exception(hex.getMessage());
			} catch (java.net.MalformedURLException malEx ){
				isServerRunning = false;
			} catch (java.net.ConnectException conEx) {
				isServerRunning = false;
			} catch (java.io.FileNotFoundException fnfEx) {
				isServerRunning = false;
			} catch (Exception ex) {
				ex.printStackTrace();
				isServerRunning = false;
			} finally {
				// Runs on every path, including the rethrow, so the connection is always released.
				method.releaseConnection();
			}
		}
		return isServerRunning;
	}

	public void deleteAssProductDetails(String appName) throws Exception {
		ApplicationsUtil.getInstance().removeProductInfo(appName);
	}
	public JSONObject getJumpToUrl(HttpServletRequest request, HttpServletResponse response)  throws Exception {
		JSONObject urlJSON = new JSONObject();
		DataObject jumpDO = ApplicationsUtil.getInstance().getProductDOCache();
		Iterator jumpRows = jumpDO.getRows("Associated_Applications");
		while (jumpRows.hasNext()) {
			Row jRow = (Row) jumpRows.next();
			String jProtocol = (String) jRow.get("PROTOCOL");
			String host = (String)jRow.get("SERVER");			
			String port = (String) jRow.get("PORT");
			String jPage = (String) jRow.get("DEFAULTPAGE");
			String appName = (String) jRow.get("APPNAME");
			String dispName = appName;
			// Rows with this name are left out of the JSON when the isIT360 flag is set.
			if(appName.equals("OpManager") && ServiceDeskUtil.isIT360){
				continue;
			}
			// From here on, appName holds the rebranded name used for the later checks, while
			// dispName stays the JSON key.
			if(appName.equals("OpManager")){
				appName = (String)SDDataManager.getInstance().getRebrandProperties("OPMANAGER").get("name");
			}
			else if(appName.contains("ADManager")){
				appName = (String)SDDataManager.getInstance().getRebrandProperties("ADMANAGER").get("name");
				dispName = "ADManager";
			}
			else if(appName.contains("ADSelfService")){
				appName = (String)SDDataManager.getInstance().getRebrandProperties("ADSELFSERVICE").get("name");
				dispName = "ADSelfService";
			}
			
			StringBuffer jumpUrl = new StringBuffer();
			boolean isPluginJumpTo = false;
			if (jProtocol != null && !jProtocol.equals("")) {
				jumpUrl.append(jProtocol);
				jumpUrl.append("://");
				jumpUrl.append(host);
				if (port != null && !port.equals("")) {
					jumpUrl.append(":");
					jumpUrl.append(port);
				}
				if (jPage != null && !jPage.equals("")) {
					jumpUrl.append("/");
					jumpUrl.append(jPage);
				}
				// This application's link is rebuilt by DCMenuLoader and then gets the current
				// request URL appended as baseurl.
				if (appName.equals("DesktopCentral")) {
					jumpUrl = DCMenuLoader.getDCJumpToURL(request, response, jumpUrl);
					jumpUrl = jumpUrl.append("&baseurl="+request.getRequestURL());
				boolean isDCPluginMode = ApplicationsUtil.getInstance().isAssAppEnabled("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
				if(request.isUserInRole("SDAdmin") && isDCPluginMode){
							isPluginJumpTo = true;
						}
				}
			}
			else {
				//Login URL comes from the request attributes set by the marketing page
				if(appName.equals("OpManager")) {
					// setMarketingPage is expected to store the login URL in the request attribute
					// read on the next line, so the two must stay paired by application.
					ResourcesUtil.getInstance().setMarketingPage("OpManager", request);
					jumpUrl.append((String)request.getAttribute("opmLoginUrl"));
				}
				else if(appName.contains("ADManager")){
					ResourcesUtil.getInstance().setMarketingPage("ADManager", request);
					jumpUrl.append((String)request.getAttribute("admLoginUrl"));
				}
				else if(appName.equals("DesktopCentral")){
					ResourcesUtil.getInstance().setMarketingPage("DesktopCentral", request);
					jumpUrl.append((String)request.getAttribute("dcLoginUrl"));
				}
				else if(appName.contains("ADSelfService")){
					ResourcesUtil.getInstance().setMarketingPage("ADSelfService", request);
					jumpUrl.append((String)request.getAttribute("adsspLoginUrl"));
				}
			}
			String urlStr = jumpUrl.toString();
			// URLEncoder writes spaces as "+", which the next line turns into %20; "a b" becomes
			// "a+b" and then "a%20b", while a literal plus is already %2B and stays untouched.
			urlStr = java.net.URLEncoder.encode(urlStr, "UTF-8");
			urlStr = StringUtil.getInstance().replaceSomeString(urlStr, "+", "%20");

			// Rows that share a display name overwrite each other, so the last row wins.
			urlJSON.put(dispName, urlStr);
		}
		return urlJSON;
	}

}// End of Class
