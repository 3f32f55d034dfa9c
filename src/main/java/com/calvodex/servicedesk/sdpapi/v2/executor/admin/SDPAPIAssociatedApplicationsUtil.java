/*
 * Manages the external applications linked to the service desk. It reads their rows from
 * ApplicationsUtil's cached product DataObject into JSON for the API, and lists, sorts and filters
 * them. It saves new connection settings only after a live connection test, clears them on
 * removal, and switches their menu rows on or off. updateApplicationDetails merges the request
 * with the stored JSON from getApplicationDetails, calls testConnection, writes the row, calls
 * updateMenusForAssociatedApp and then applies the plugin menu flags. Per-user tokens are kept as
 * JSON text in ASSOCIATED_APP_USERDATA; getAuthToken reads them, expires them, refetches through
 * updateApplicationAuthDetailsForUser and decrypts them.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAPIAssociatedApplicationsUtil
{
	private static Logger logger = Logger.getLogger(SDPAPIAssociatedApplicationsUtil.class.getName());
	/**
	 * Created on the first getInstance call; the synchronized getter stops two concurrent first
	 * calls from each building an instance.
	 */
	private static SDPAPIAssociatedApplicationsUtil sdpApiAssociatedApplicationsUtil = null;
	public static synchronized SDPAPIAssociatedApplicationsUtil getInstance(){
		if(sdpApiAssociatedApplicationsUtil == null){
			sdpApiAssociatedApplicationsUtil = new SDPAPIAssociatedApplicationsUtil();
		}
		return sdpApiAssociatedApplicationsUtil;
	}
	
	/**
	 * Maps each API attribute that can be sorted or searched on to its table and column pair. A
	 * new map is built per call, and keys absent here are rejected by getAllApplicationDetails.
	 */
	public Map getAPIAttributeToDBAttributeMap(){
		Map<String,String[]> apiToDbAttr = new HashMap();
		apiToDbAttr.put("name", new String[]{"Associated_Applications","APPNAME"});
		apiToDbAttr.put("id", new String[]{"Associated_Applications","APP_ID"});
		return apiToDbAttr;
	}
	
	/**
	 * Looks up the application in the cached product DataObject, not by a fresh query; a failure
	 * is logged and an empty object is returned.
	 */
	public JSONObject getApplicationDetails(Long appID){
		JSONObject appDetails = new JSONObject();
		try{
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			appDetails = getApplicationJsonFromDO(appDO,appID);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while fetching application details for " + appID, e);
		}
		return appDetails;
	}
	
	/**
	 * Builds the API view of one row: name, id as a string, the five connection fields and
	 * api_key, with plugin flags added for some applications. JSONObject.NULL stands in for absent
	 * columns because put with a Java null would drop the key. An empty object is returned when
	 * the row's application is gated on the Assets module and that module is off; if an exception
	 * occurs, whatever was built so far is returned.
	 */
	public JSONObject getApplicationJsonFromDO(DataObject appDO, Long appID){
		JSONObject appJson  = new JSONObject();
		try{
			Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appID,QueryConstants.EQUAL));
			String applicationName = (String)appRow.get("APPNAME");
			// An empty JSON result is the signal getAllApplicationDetails uses to leave this
			// application out of listings.
			if(applicationName.contains("DesktopCentral") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets"))
			{
				return appJson;
			}
			appJson.put("name", appRow.get("APPNAME"));
			appJson.put("id",appID.toString());
			
			String default_page = (String)appRow.get("DEFAULTPAGE");
			if(default_page == null)
			{
				appJson.put("default_page",JSONObject.NULL);
			}
			else
			{
				appJson.put("default_page", default_page);
			}
			
			String marketing_page = (String)appRow.get("MARKETINGPAGE");
			if(marketing_page == null)
			{
				appJson.put("marketing_page",JSONObject.NULL);
			}
			else
			{
				appJson.put("marketing_page", marketing_page);
			}
			
			String port = (String)appRow.get("PORT");
			if(port == null)
			{
				appJson.put("port",JSONObject.NULL);
			}
			else
			{
				appJson.put("port", port);
			}
			
			String server = (String)appRow.get("SERVER");
			if(server == null)
			{
				appJson.put("server",JSONObject.NULL);
			}
			else
			{
				appJson.put("server",server);
			}
			
			String protocol = (String)appRow.get("PROTOCOL");
			if(protocol == null)
			{
				appJson.put("protocol",JSONObject.NULL);
			}
			else
			{
				appJson.put("protocol",protocol);
			}

			String api_key = (String)appRow.get("API_KEY");
			if(api_key == null)
			{
				appJson.put("api_key",JSONObject.NULL);
			}
			else
			{
				appJson.put("api_key", api_key);
			}
			
			// Flags are added only for the matching application, by substring match on the name;
			// updateApplicationDetails reads the same keys back with getBoolean.
			if(applicationName.contains("ADSelfService"))
			{
				boolean isShowADSSP_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_TECH");
				boolean isShowADSSP_REQMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ");
				appJson.put("adssp_tech_plugin", isShowADSSP_TECHMenu);
				appJson.put("adssp_req_plugin", isShowADSSP_REQMenu);
			}
			if(applicationName.contains("DesktopCentral"))
			{
				boolean isShowDCMenu = ApplicationsUtil.getInstance().isAssAppEnabled("DESKTOPCENTRAL", "dc_plugin_MODE");
				boolean isShowDCMDMMenu = ApplicationsUtil.getInstance().isAssAppEnabled("DESKTOPCENTRAL", "DC_mdm_plugin_MODE");
				appJson.put("dc_plugin", isShowDCMenu);
				appJson.put("mdm_plugin", isShowDCMDMMenu);
			}
			if(applicationName.contains("ADManager"))
			{
				boolean isShowADMP_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADMANAGERPLUS", "ADMP_MENU_TECH");
				appJson.put("admp_tech_menu", isShowADMP_TECHMenu);
			}
			
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while building application details for " + appID, e);
		}
		return appJson;
	}
	
	/**
	 * True only when the cache holds a row for the id; a null row or any lookup failure gives
	 * false.
	 */
	public boolean checkIfApplicationExist(Long appID)
	{
		boolean isExist = false;
		try{
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appID,QueryConstants.EQUAL));
			if(appRow != null){
				isExist = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return isExist;
	}
	
	/**
	 * Lists applications for the API. criteria may hold list_info (sort_order, sort_field,
	 * search_fields) and fields_required, and every sort or search key must be in
	 * getAPIAttributeToDBAttributeMap or an SD exception is thrown. Example: sort_field id with
	 * sort_order D sorts by APP_ID descending, and search_fields {"name":"Desk"} keeps rows whose
	 * APPNAME contains Desk. The list_info returned is the object passed in, possibly with
	 * sort_field filled in.
	 */
	public JSONObject getAllApplicationDetails(JSONObject criteria) throws Exception
	{
		JSONObject appsJson = new JSONObject();
		try{
			JSONObject listInfo = new JSONObject();
			if(criteria.has("list_info"))
				listInfo = criteria.getJSONObject("list_info");
			List requiredFieldList = new ArrayList();
			if(criteria.has("fields_required")){
				JSONArray requiredFields = criteria.getJSONArray("fields_required");
				for(int i=0; i<requiredFields.length(); i++){
					requiredFieldList.add(requiredFields.getString(i));
				}
			}
			String sortColumnTable = "Associated_Applications";
			String sortColumn = "APPNAME";
			Boolean sortAscOrder = true;
			Map<String,String[]> apiToDbAttrMap = getAPIAttributeToDBAttributeMap();
			if(listInfo.has("sort_order")){
				String sortOrder = listInfo.getString("sort_order");
				// Only the exact value D switches to descending; any other value keeps ascending
				// order.
				if(sortOrder.equals("D")){
					sortAscOrder = false;
				}
			}
			
			if(listInfo.has("sort_field"))
			{
				String sortField = listInfo.getString("sort_field");
				// An empty sort_field defaults to name and is written back, so the echoed
				// list_info shows the field actually used.
				if("".equals(sortField)){
					sortField = "name";
					listInfo.put("sort_field", sortField);
				}
				String[] sortFieldDBDetails = apiToDbAttrMap.get(sortField);
				if(sortFieldDBDetails == null){
					throw MessageUtil.getInstance().constructSDException("sdp.api.validation.invalid", Arrays.asList("sort_field"));
				}
				sortColumnTable = sortFieldDBDetails[0];
				sortColumn = sortFieldDBDetails[1];
			}
			JSONArray appArr = new JSONArray();
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			// The cached DataObject is sorted before its rows are iterated, so the iterator below
			// returns them in the requested order.
			appDO.sortRows(sortColumnTable, new SortColumn[]{new SortColumn(new Column(sortColumnTable,sortColumn),sortAscOrder)});
			Criteria searchFieldCriteria = null;
			// An empty-string search_fields is treated as absent; any other value must be a JSON
			// object.
			if(listInfo.has("search_fields") && ! "".equals(listInfo.get("search_fields"))){
				JSONObject searchFields = listInfo.getJSONObject("search_fields");
				Iterator itr = searchFields.keys();
				while(itr.hasNext()){
					String key = (String)itr.next();
					String value = searchFields.getString(key);
					String[] searchFieldDBDetails = apiToDbAttrMap.get(key);
					if(searchFieldDBDetails == null){
						throw MessageUtil.getInstance().constructSDException("sdp.api.validation.invalid", Arrays.asList(key));
					}
					if(searchFieldCriteria == null){
						searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]),value,QueryConstants.CONTAINS);
					}else{
						// Each further field is ANDed with the earlier ones, so with both name and
						// id given, a row must contain both values.
						searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]),value,QueryConstants.CONTAINS).and(searchFieldCriteria);
					}
				}
			}
			// With no search criteria, every row of the table is returned.
			Iterator appsItr = appDO.getRows("Associated_Applications",searchFieldCriteria);
			while(appsItr.hasNext()){
				Row appRow = (Row)appsItr.next();
				Long appID = (Long)appRow.get("APP_ID");
				JSONObject appJson = getApplicationJsonFromDO(appDO,appID);
				// Rows whose JSON came back empty, because they are hidden or failed to build, are
				// skipped.
				if(appJson.length() != 0)
				{if(requiredFieldList.isEmpty()){
					appArr.put(appJson);
				}
				else{
					// With fields_required, only the listed keys are kept; a requested key that
					// the application JSON lacks is simply absent.
					JSONObject filteredAppDetails = new JSONObject();
					Iterator itr = appJson.keys();
					while(itr.hasNext()){
						String key = (String)itr.next();
						if(requiredFieldList.contains(key)){
							filteredAppDetails.put(key, appJson.get(key));
						}
					}
					appArr.put(filteredAppDetails);
				}
				}
			}

			appsJson.put("associated_applications", appArr);
			appsJson.put("list_info", listInfo);
		}
		catch(Exception e){
			e.printStackTrace();
			// Rethrown so that validation errors such as an invalid sort_field reach the caller.
			throw e;
		}
		return appsJson;
	}
	
	/**
	 * Merges the request with stored values, tests the connection, and writes the row only when
	 * the test returns success. It returns the test result (success, failure, Failure-HTTPS or
	 * invalid_apikey), or null if an error occurs before the test runs. Menu flags are applied in
	 * a second step whatever the test outcome, as long as the id was read.
	 */
	public String updateApplicationDetails(JSONObject applicationDetails){
		String server_check = null;
		Long app_id = null;
		try{
			app_id = applicationDetails.getLong("id");
			JSONObject oldAppDetails = getApplicationDetails(app_id);
  			// Fields not sent in the request keep their stored values
  			Iterator iterator = oldAppDetails.keys();
  			while(iterator.hasNext()){
  				String key = (String)iterator.next();
  				if(!applicationDetails.has(key)){
  					applicationDetails.put(key, oldAppDetails.get(key));
  				}
  			}
			String host = applicationDetails.getString("server");
  			String port = applicationDetails.getString("port");
  			String protocol = applicationDetails.getString("protocol");
  			String productName = applicationDetails.getString("name");
  			String defaultURL = applicationDetails.getString("default_page");
  			applicationDetails.getString("marketing_page");
  			String apiKey = null;
  			if(applicationDetails.has("api_key")){
  				apiKey = applicationDetails.getString("api_key");
  			}
  			try{
  				//Checking if the server is running or not. If not running then no point in storing the details
  				server_check = testConnection(productName ,host, port, protocol,apiKey);
  			}
  			catch(Exception e){
  				logger.log(Level.SEVERE, "Exception occured while checking the server connection\n"+e.toString());
  				e.printStackTrace();
  				// Certificate-path, handshake and plain-HTTP-on-TLS errors become Failure-HTTPS,
  				// so the caller can tell a TLS problem from an unreachable server.
  				if(String.valueOf(e.getMessage()).indexOf("PKIX") < 0 && !e.getClass().getCanonicalName().endsWith("SSLHandshakeException") && String.valueOf(e.getMessage()).indexOf("Unrecognized SSL message") < 0)
  				{
  					server_check = "failure";
  				} else {
  					server_check = "Failure-HTTPS";
  				}
  			}
  			if(server_check.equals("success")){
  				// The row is read through DataAccessUtil rather than from the cache, and that
  				// DataObject is the one saved by ResourcesUtil.update below.
  				Criteria c = new Criteria(Column.getColumn("Associated_Applications", "APP_ID"), app_id, QueryConstants.EQUAL, false);
  				DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications", c);
  				Row appRow = appDO.getRow("Associated_Applications");
  				String prodHost = (String)appRow.get("SERVER");
  				String prodPort = (String)appRow.get("PORT");
  				String prodProtocol = (String)appRow.get("PROTOCOL");
  				String prodHomePage = (String)appRow.get("DEFAULTPAGE");
  				String appAPIKey = (String)appRow.get("API_KEY");
  				if(prodHost == null || !prodHost.equals(host))
  					appRow.set("SERVER",host);
  				if(prodPort == null || !prodPort.equals(port))
  					appRow.set("PORT",port);
  				if(prodProtocol == null || !prodProtocol.equals(protocol))
  					appRow.set("PROTOCOL",protocol);
  				// A null default page never overwrites the stored one.
  				if(defaultURL != null && (prodHomePage == null || !prodHomePage.equals(defaultURL)))
  					appRow.set("DEFAULTPAGE",defaultURL);
  				// The key is written when none is stored or when a different non-null key is sent;
  				// a null key never replaces a stored one.
  				if((appAPIKey == null || ((apiKey != null) && !appAPIKey.equals(apiKey)))){
  					appRow.set("API_KEY",apiKey);
  				}
  				appDO.updateRow(appRow);
  				ResourcesUtil.getInstance().update(appDO);
  				// Enables every MenuAction row of the application before the per-plugin flags in
  				// the second step override single menus.
  				updateMenusForAssociatedApp(app_id,true);
  				ServiceDeskUtil.getInstance().populateSystemLog("Admin","OtherMEApplications",productName+" configured for server running at "+protocol+"://"+host+":"+port," ",2,2);
  			}
		}
		catch(Exception e){
            logger.log(Level.SEVERE, "Exception in checkAndSetProductSettings() {0} ", e.getMessage());
		}
		try{
			if(app_id != null){
				String appName = null;
				String applicationName = getAssociatedAppName(app_id);
				// Exact name matches, unlike the substring checks in getApplicationJsonFromDO. A
				// flag missing from both the request and the stored JSON makes getBoolean throw,
				// which the catch logs.
				if("ADSelfService Plus".equals(applicationName)){
					appName = "ADSELFSERVICE";
					Boolean isEnabledTech = applicationDetails.getBoolean("adssp_tech_plugin");
					Boolean isEnabledReq = applicationDetails.getBoolean("adssp_req_plugin");
					ApplicationsUtil.getInstance().showHideMenu(appName,"ADSSP_PLUGIN_TECH",isEnabledTech.toString());
					ApplicationsUtil.getInstance().showHideMenu(appName,"ADSSP_PLUGIN_REQ",isEnabledReq.toString());
				}else if("DesktopCentral".equals(applicationName)){
					appName = "DESKTOPCENTRAL";
					Boolean isDcPluginEnabled = applicationDetails.getBoolean("dc_plugin");
					Boolean isMdmPluginEnabled = applicationDetails.getBoolean("mdm_plugin");
					ApplicationsUtil.getInstance().showHideMenu(appName,"DC_PLUGIN_MODE",isDcPluginEnabled.toString());
					ApplicationsUtil.getInstance().showHideMenu(appName,"DC_MDM_PLUGIN_MODE",isMdmPluginEnabled.toString());	
				}else if("ADManager Plus".equals(applicationName)){
					appName = "ADMANAGERPLUS";
					Boolean isEnabledTech = applicationDetails.getBoolean("admp_tech_menu");
					ApplicationsUtil.getInstance().showHideMenu(appName,"ADMP_MENU_TECH",isEnabledTech.toString());
				}
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception while updating menus for associated application " + app_id, e);
		}
		return server_check;
	}
	
	/**
	 * Blanks the connection columns instead of deleting the row, so the application stays listed
	 * and can be set up again. It also disables its menus and writes a system log entry. Returns
	 * false when no row matched or any step failed.
	 */
	public boolean removeApplicationDetails(Long appId){
		boolean isRemoved = false;
		try{
			String productName = null;
			Criteria c = new Criteria(Column.getColumn("Associated_Applications", "APP_ID"), appId, QueryConstants.EQUAL, false);
			DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications", c);
			if(appDO.containsTable("Associated_Applications")){
				Row appRow = appDO.getRow("Associated_Applications");
				productName = (String)appRow.get("APPNAME");
				appRow.set("SERVER", null);
				appRow.set("PORT", null);
				appRow.set("PROTOCOL", null);
				appRow.set("DEFAULTPAGE", null);
				appRow.set("API_KEY", null);
				appDO.updateRow(appRow);
				ResourcesUtil.getInstance().update(appDO);
				updateMenusForAssociatedApp(appId,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin","OtherMEApplications",productName +" integration removed.", " ",2,3);
				isRemoved = true;
			}
		}catch(Exception ex){
            logger.log(Level.SEVERE, "Exception in removeProductInfo() : {0} ", ex.getMessage());
		}
		return isRemoved;
	}
	
	/**
	 * Probes an application and returns success, failure or invalid_apikey. Two name-matched
	 * applications are checked through their own key-validation or JSON API calls and return
	 * early, and apiKey must be non-null for the first of them because it is trimmed. The others
	 * get a GET to a fixed servlet path and pass when the body contains one of the success
	 * phrases. A name matching no branch leaves invokeServlet empty and gives failure.
	 */
	public String testConnection(String appName ,String appServerName,  String appServerPort, String appProtocol, String apiKey) throws Exception
    {
		
  		boolean isServerRunning = false;
  		// The service desk's own scheme, port and host are read so the servlet URL on the generic
  		// path can tell the remote application where to reach this server.
  		String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
  		String trayIconFilePath = rootDir+File.separator+"conf"+File.separator+"TrayIconInfo.xml";  
  		TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
  		Properties sysProp = trayIconInfoParser.getSystemInfo();
  		String sdpProtocol = (String)sysProp.get("RequestScheme");
  		String sdpPort = (String)sysProp.get("WebPort");
  		String sdpHost= InetAddress.getLocalHost().getHostName();
  		String invokeServlet = "";
  		
  		if(appName.equalsIgnoreCase("DesktopCentral")){ 
  			String appUrl = appProtocol + "://" + appServerName + ":" + appServerPort;
  			String isAPIValid = DCUtil.getInstance().requestValidateAPIKey(appUrl +"/DCRequestServlet?action=validateAPIkey&apiKey="+apiKey.trim());
  			// Only an explicit false from the validation call means a bad key; a null reply falls
  			// through to the status check.
  			if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
  				return String.valueOf("invalid_apikey");
  			}
  			String servletUrl = ApplicationsUtil.getInstance().getServletURL("DesktopCentral", appUrl);
  			String url = servletUrl +"?action=isServerRunning&apiKey="+apiKey.trim();
  			boolean isDCServerRunning = false;

  	        URL conn_url = new URL(url);
  	        String contentType = "text/xml; charset=\"UTF-8\"";

  	        java.net.URLConnection urlConn = DCCommonUtil.getInstance().createSDPURLConnection(conn_url,contentType,true,true,true);
  	        org.w3c.dom.Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
  	        org.w3c.dom.Element root = doc.getDocumentElement();
  	        org.w3c.dom.NodeList list = root.getElementsByTagName("ServerStatus");
  	        // Any ServerStatus element with status running is enough for success.
  	        for(int i=0; i<list.getLength(); i++)
  	        {
  	            org.w3c.dom.Node node = list.item(i);
  	            org.w3c.dom.NamedNodeMap map = node.getAttributes();
  	            org.w3c.dom.Node statusNode = map.getNamedItem("status");
  	            String statusValue = statusNode.getNodeValue();
  	            if (statusValue != null && statusValue.equals("running")) {
  	            	isDCServerRunning = true;
  	            }
  	        }
  	        if (isDCServerRunning) {
  	            return "success";
  	        }
  	        else {
  				return "failure";
  			}

  		}
  		else if(appName.equalsIgnoreCase("Password Manager Pro")){ 
  			
  			String appUrl = appProtocol + "://" + appServerName + ":" + appServerPort + "/api/json/request?APP_AUTHTOKEN=" +apiKey;
  			appUrl += "&APP_USERNAME=" + ServiceDeskUtil.getInstance().getLoginName();
  			appUrl += "&OPERATION_NAME=GET_RESOURCES";
  			// The JSON input is URL-encoded because it travels as a query parameter; the user name
  			// sent is the current login.
  			appUrl += "&INPUT_DATA="+URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"50\",\"VIEWTYPE\":\"FAVOURITEPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8");

  			HashMap connectionDetails = new HashMap();
			connectionDetails.put("url", appUrl);
			connectionDetails.put("requestType", "GET");
			HttpURLConnection connection  = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
			String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
			connection.getResponseMessage();
			connection.getResponseCode();
			
			JSONObject response = null;
			try
			{
				response = new JSONObject(responseData);
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE, "PMP integration API Key check connection returns not a JSON\n"+ex);
			}
			// A JSON reply carrying operation.result.status other than success means the key was
			// refused. A reply without that path, or one that is not JSON, gives failure.
			if(response != null && response.has("operation") && 
					response.getJSONObject("operation").has("result") && 
					response.getJSONObject("operation").getJSONObject("result").has("status")){
				String status = response.getJSONObject("operation").getJSONObject("result").getString("status");
				if(status.equalsIgnoreCase("success")){
					return "success";
				}
				return "invalid_apikey";
			}
			return "failure";
  		}

  		// Reached only by the generic path, since both earlier branches have already returned.
  		if(appServerName.equals("localhost")){
      		appServerName = InetAddress.getLocalHost().getHostName();
  		}

		if(appName.equalsIgnoreCase("ADManager Plus") || appName.equalsIgnoreCase("ADSelfService Plus")){
			String testedFor = "CalvoDex%20ADManager%20Plus";
			if(appName.equalsIgnoreCase("ADSelfService Plus"))
				testedFor = "CalvoDex%20ADSelfService%20Plus";
			
			invokeServlet= appProtocol +"://"+appServerName+":"+appServerPort+"/servlet/ProductConfig?appName="+testedFor+"&host="+sdpHost+"&port="+sdpPort+"&protocol="+sdpProtocol+"&product=CalvoDex%20ServiceDesk%20Plus" ;
			logger.log(Level.FINE, "invoking servlet : "+invokeServlet);
		}
		if(appName.equalsIgnoreCase("OpManager")){
			invokeServlet= appProtocol +"://"+appServerName+":"+appServerPort+"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
			logger.log(Level.FINE, "invoking servlet for opmanager : "+invokeServlet);
		}
		if(!"".equals(invokeServlet))
		{
			org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
			org.apache.commons.httpclient.HttpMethod method = new org.apache.commons.httpclient.methods.GetMethod(invokeServlet);
			try
			  { 
				// With redirects off, a redirect reply is judged on its own body against the
				// success phrases.
				method.setFollowRedirects(false);
		  		httpClient.executeMethod(method);
				String outStr = method.getResponseBodyAsString();
				logger.log(Level.FINE, "output string from other ME servers ::"+outStr);
		      	
				if(outStr.contains("Successfully Configured.") || outStr.contains("Successfully connected to the server !!") || outStr.contains("Successfully connected to the OpManagerCentral server !!")){
					isServerRunning = true;
				}
					
			  }
			  catch(javax.net.ssl.SSLHandshakeException hex)
			  {
				 hex.printStackTrace();
				 isServerRunning = false;
				 // Rethrown as a plain Exception that keeps only the message, so the caller's
				 // class-name check does not match and its message checks decide Failure-HTTPS.
				 throw new Exception(hex.getMessage());
			  }
			  catch(java.net.MalformedURLException malEx){
				  isServerRunning = false;
			  }
			  catch(java.net.ConnectException conEx){
				  isServerRunning = false;
			  }catch(java.io.FileNotFoundException fnfEx){
				  isServerRunning = false;
			  }
			  catch(Exception ex)
			  {
				 ex.printStackTrace();
				 isServerRunning = false;
			  }
			  finally 
			  {
			     // Runs in every case, so the connection is released even after a thrown handshake
			     // error.
			     method.releaseConnection();
			  }
			}
		
		if(isServerRunning){
			return "success";
		}else{
			return "failure";
		}
	
	
}
	
	/**
	 * Sets ISENABLED on every MenuAction row carrying this APP_ID and saves them in one update;
	 * failures are only printed.
	 */
	public void updateMenusForAssociatedApp(Long appId,Boolean status){
		try{
			Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "APP_ID"), appId, QueryConstants.EQUAL);
			DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction",app_crit);
			Iterator rowItr = appMenuDO.getRows("MenuAction");
			while(rowItr.hasNext()){
				Row menuRow = (Row)rowItr.next();
				menuRow.set("ISENABLED",status);
				appMenuDO.updateRow(menuRow);
			}
			ResourcesUtil.getInstance().update(appMenuDO);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Exact APPNAME match against the cache; returns null when the cache is empty, the name is
	 * unknown, or the lookup fails.
	 */
	public Long getAssociatedAppId(String appName)
	{
		Long appId = null;
		try{
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			if(!appDO.isEmpty())
			{
				Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APPNAME"),appName,QueryConstants.EQUAL));
				if(appRow != null){
					appId = (Long)appRow.get("APP_ID");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return appId;
	}

	public String getAppUrl(String appName)
	{
		String appUrl = null;
		try{
			Criteria appCriteria = new Criteria(Column.getColumn("Associated_Applications", "APPNAME"),appName,QueryConstants.EQUAL);
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			Row appRow = appDO.getRow("Associated_Applications",appCriteria);
			String appProtocol = (String)appRow.get("PROTOCOL");
			String appServerName = (String)appRow.get("SERVER");
			String appServerPort = (String)appRow.get("PORT");
			appUrl = appProtocol+"://"+appServerName+":"+appServerPort;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return appUrl;
	}
	
	/**
	 * Returns the user's token JSON with AuthTicket decrypted, or null. The stored AUTHOBJECT is
	 * dropped if it lacks AuthTicket or its ValidDate, in epoch milliseconds, has passed; for
	 * example, ValidDate 1000 at current time 2000 is expired. For one application only, a new
	 * ticket is then fetched, encrypted and saved. If the fetch gives STATUS_MESSAGE instead, that
	 * message is saved and returned without a ticket.
	 */
	public JSONObject getAuthToken(Long userId,String appName){
		JSONObject authObject = null;
		try{
			Long appId = getAssociatedAppId(appName);
			Criteria userAppDetCriteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "USERID"),userId,QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "APP_ID"),appId,QueryConstants.EQUAL));
			DataObject authDetailsDO = DataAccessUtil.getInstance().get("ASSOCIATED_APP_USERDATA",userAppDetCriteria);
			if(!authDetailsDO.isEmpty())
			{
				Row authRow = authDetailsDO.getFirstRow("ASSOCIATED_APP_USERDATA");
				String authToken = (String) authRow.get("AUTHOBJECT");
				authObject = new JSONObject(authToken);
				if(!authObject.has("AuthTicket"))
				{
					authObject = null;
				}else if(authObject.has("ValidDate")){
					Long expiryDateTime = authObject.getLong("ValidDate");
					if(expiryDateTime < System.currentTimeMillis())
						authObject = null;
				}
			}
			if(authObject == null && appName.equals("ADManager Plus")){
				String  domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
				JSONObject  authDetails = AdmpIntegUtil.getInstance().getADAuthToken(userId, domainName);
				if(authDetails.has("AuthTicket"))
				{
					String authToken = authDetails.getString("AuthTicket");
					// Stored encrypted; the decrypt step below reverses this, so the caller gets
					// the plain ticket either way.
					authToken = AuthUtil.encryptString(authToken);
					authObject = new JSONObject();
					authObject.put("AuthTicket", authToken);
					authObject.put("ValidDate", authDetails.getLong("ValidDate"));
					updateApplicationAuthDetailsForUser(userId,appId,authObject);
				}
				else if(authDetails.has("STATUS_MESSAGE"))
				{
					authObject = new JSONObject();
					authObject.put("STATUS_MESSAGE", authDetails.getString("STATUS_MESSAGE"));
					// A message-only object has no AuthTicket, so later calls discard it and try
					// the fetch again.
					updateApplicationAuthDetailsForUser(userId,appId,authObject);
				}
			}
			if(authObject != null && authObject.has("AuthTicket"))
			{
				String authToken = authObject.getString("AuthTicket");
				authToken = AuthUtil.decryptString(authToken);
				authObject.put("AuthTicket", authToken);
			}
			

			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return authObject;
	}
	
	/**
	 * Inserts a row for the user and application pair when none exists, otherwise overwrites the
	 * first row's AUTHOBJECT. The JSON is stored as text and parsed back by getAuthToken.
	 */
	public void updateApplicationAuthDetailsForUser(Long userId,Long appId,JSONObject authObject)
	{
		try{
			Criteria userAppDetCriteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "USERID"),userId,QueryConstants.EQUAL)
			.and(new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "APP_ID"),appId,QueryConstants.EQUAL));
			DataObject authDetailsDO = DataAccessUtil.getInstance().get("ASSOCIATED_APP_USERDATA",userAppDetCriteria);
			if(authDetailsDO.isEmpty())
			{
				Row authRow = new Row("ASSOCIATED_APP_USERDATA");
	   			authRow.set("USERID",userId);
	   			authRow.set("APP_ID",appId);
	   			authRow.set("AUTHOBJECT",authObject.toString());
	   			authDetailsDO.addRow(authRow);
			}
			else
			{
				Row authRow = authDetailsDO.getFirstRow("ASSOCIATED_APP_USERDATA");
	   			authRow.set("AUTHOBJECT",authObject.toString());
	   			authDetailsDO.updateRow(authRow);
			}
			ResourcesUtil.getInstance().update(authDetailsDO);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reverse of getAssociatedAppId; returns null when the cache is empty, the id is unknown, or
	 * the lookup fails.
	 */
	public String getAssociatedAppName(Long appID){
		String appName = null;
		try{
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			if(!appDO.isEmpty())
			{
				Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appID,QueryConstants.EQUAL));
				if(appRow != null){
					appName = (String)appRow.get("APPNAME");
				}
			}}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return appName;
	}
	
	/**
	 * Returns null for a null id. For an unknown id the name key is left out, because put with a
	 * null value drops the key.
	 */
	public JSONObject getAssociatedAppDetailsAsJSON(Long appID) throws Exception
	{
		JSONObject appDetails = null;
		if(appID != null)
		{
			appDetails = new JSONObject();
			String name = getAssociatedAppName(appID);
			appDetails.put("id", appID.toString());
			appDetails.put("name", name);
		}
		return appDetails;
	}
}
