package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class holds the API for manipulating the Associated_Applications table
 * 
 */
public class ApplicationsUtil {
	private static ApplicationsUtil sdpAppUtil = null;
	private static Logger logger = Logger.getLogger(ApplicationsUtil.class.getName());
	
	private ApplicationsUtil()
	{}

public static ApplicationsUtil getInstance()
{
	if(sdpAppUtil == null)
	{
		sdpAppUtil = new ApplicationsUtil();
	}
	return sdpAppUtil;
}

/**
 * Inserts a row for productName when none matches, otherwise updates the matching row in place.
 */
public void updateProductInfo(String host, String port, String protocol,String productName, String defaultURL, String mktPage,String apiKey) {
	try 
	{
		// fetch product details from the table

		Criteria criteria = new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), productName, QueryConstants.EQUAL, false);
		DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications", criteria);
		if (!appDO.containsTable("Associated_Applications")) 
		{

			// no row yet for this product: insert a new one
			appDO = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("Associated_Applications");
			row.set("APPNAME", productName);
			row.set("SERVER", host);
			row.set("PORT", port);
			row.set("PROTOCOL", protocol);
			row.set("DEFAULTPAGE", defaultURL);
			row.set("MARKETINGPAGE", mktPage);
			row.set("API_KEY",apiKey);
			appDO.addRow(row);
			ResourcesUtil.getInstance().add(appDO);
		} 
		else 
		{

			// update the existing row where values have changed

			Row appRow = appDO.getRow("Associated_Applications");
			String prodHost = (String) appRow.get("SERVER");
			String prodPort = (String) appRow.get("PORT");
			String prodProtocol = (String) appRow.get("PROTOCOL");
			String prodHomePage = (String) appRow.get("DEFAULTPAGE");
			String appAPIKey = (String) appRow.get("API_KEY");

			// A null host, port, protocol or default page does clear the stored value, because
			// equals(null) is false. MARKETINGPAGE is written only on insert and never changed
			// here.
			if (prodHost == null || !prodHost.equals(host)) {
				appRow.set("SERVER", host);
			}
			if (prodPort == null || !prodPort.equals(port)) {
				appRow.set("PORT", port);
			}
			if (prodProtocol == null || !prodProtocol.equals(protocol)) {
				appRow.set("PROTOCOL", protocol);
			}
			if (prodHomePage == null || !prodHomePage.equals(defaultURL)) {
				appRow.set("DEFAULTPAGE", defaultURL);
			}
			// Unlike the other columns, a null apiKey never clears a stored key. The key is
			// replaced only when none is stored, or when a different non-null key is given.
			if (appAPIKey == null ||(apiKey != null && !appAPIKey.equals(apiKey))) {
				appRow.set("API_KEY", apiKey);
			}

			// The row is updated even when no column changed.
			appDO.updateRow(appRow);
			ResourcesUtil.getInstance().update(appDO);
		}
	} catch (Exception e) {
		// Failures are logged and swallowed, so the caller cannot tell whether the write happened.
		logger.log(Level.SEVERE, "Exception in checkAndSetProductSettings() : " + e.getMessage(), e);
	} 
}

public void removeProductInfo(String productName)
{
	try{
		Criteria criteria = new Criteria(Column.getColumn("Associated_Applications","APPNAME"),productName,QueryConstants.EQUAL,false);
		DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications",criteria);
		if(appDO.containsTable("Associated_Applications")){
			Row appRow  = appDO.getRow("Associated_Applications");
			// The row is kept with its APPNAME and MARKETINGPAGE, and only the connection fields
			// and key are cleared. isProductIntegrated then returns false for this product.
			appRow.set("SERVER",null);
			appRow.set("PORT",null);
			appRow.set("PROTOCOL",null);
			appRow.set("DEFAULTPAGE",null);
			appRow.set("API_KEY",null);
			appDO.updateRow(appRow);
			ResourcesUtil.getInstance().update(appDO);
		}
	}
	catch(Exception e){
		logger.log(Level.SEVERE,"Exception in removeProductInfo() : "+ e.getMessage(),e);
	}	
}

public boolean isProductIntegrated(String productName) throws Exception
{
	boolean isIntegrated = false;
	DataObject appDO = getProductDOCache();
	
	Criteria criteria = new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), productName,  QueryConstants.EQUAL,false);
	Row appRow = appDO.getRow("Associated_Applications", criteria);
	
	if(appRow != null){
		String host = (String) appRow.get("SERVER");
		// A product counts as integrated only when its row exists and SERVER is non-blank. A
		// whitespace-only server counts as not integrated.
		if(host != null && !host.trim().equals("")){
			isIntegrated = true;
		}
	}
	
	return isIntegrated;		
}

public DataObject getProductDOCache() throws Exception
{
	DataObject appDO = (DataObject)CacheUtil.getFromCache("APP_DETAILS");
	
	if(appDO == null)
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Associated_Applications"));
		sql.addSelectColumn(Column.getColumn("Associated_Applications", "*"));
		// Rows are sorted by APPNAME, so getProductDetails reads them in name order.
		sql.addSortColumn(new SortColumn(Column.getColumn("Associated_Applications", "APPNAME"), true));
		appDO = DataAccessUtil.getInstance().get(sql);
		ArrayList tableNames = new ArrayList();
		tableNames.add("Associated_Applications");
		// Cached under APP_DETAILS and registered against the Associated_Applications table.
		CacheUtil.addToCache("APP_DETAILS", appDO, tableNames);
	}
	
	return appDO;
}

/**
 * This method returns the product details in a hash map where the product name will be the key and the details required like server, port, protocol etc is held in a Properties 
 * @return HashMap
 */

public HashMap getProductDetails(){
	HashMap productDetailsMap = null;
	
	try{
		// The map is created before anything can throw, so the result is never null. On failure
		// callers get an empty or partial map.
		productDetailsMap = new HashMap();
		DataObject dobj = getProductDOCache();
		Iterator <Row> rowsItr = dobj.getRows("Associated_Applications");
		while(rowsItr.hasNext()){
			Row row = rowsItr.next();
			if(row != null){
				String prodName = (String) row.get("APPNAME");
				String host = (String) row.get("SERVER");
				String port = (String) row.get("PORT");
				String proto = (String) row.get("PROTOCOL");
				String defaultPage = (String) row.get("DEFAULTPAGE");
				String marketingPage = (String) row.get("MARKETINGPAGE");
				String api_key =(String) row.get("API_KEY");
				
				Properties prodProps = new Properties();
				
				// Null columns become empty strings, so every property of a listed product is
				// non-null and callers test for "" rather than null.
				if(host == null){
					prodProps.put("SERVER","");
				}
				else{
					prodProps.put("SERVER",host);
				}
				if(port == null){
					prodProps.put("PORT","");
				}
				else{
					prodProps.put("PORT",port);
				}
				if(proto == null){
					prodProps.put("PROTOCOL","");
				}
				else{
					prodProps.put("PROTOCOL",proto);
				}

				if(defaultPage  == null){

					prodProps.put("DEFAULTPAGE","");

				}else{

					prodProps.put("DEFAULTPAGE",defaultPage);
				}
				if(marketingPage == null){
					prodProps.put("MARKETINGPAGE", "");
				}else{
					prodProps.put("MARKETINGPAGE", marketingPage);
				}
				
				if(api_key == null){
					prodProps.put("APIKEY", "");
				}else{
					// The key is stored under "APIKEY", not the column name, and is trimmed here.
					prodProps.put("APIKEY", api_key.trim());
				}
				
				// Map keys are APPNAME exactly as stored, and HashMap lookups are case-sensitive.
				// Rows with the same name overwrite one another, and the last one read wins.
				productDetailsMap.put(prodName,prodProps);
			}
		}

		// only the product names are logged, the details hold API keys
		logger.log(Level.FINE,"productDetailsMap"+productDetailsMap.keySet());	
	}	
	catch(Exception initfcexp){
		logger.log(Level.SEVERE,"Exception in getProductDetails() : "+ initfcexp.getMessage());
	}
	return productDetailsMap; 
}

/**
 * This method returns the base URL to access the product (like http://server:port)
 * Reads the product details from ApplicationsUtil and returns the standard format of URL.
 * @param productName Name of the product for which the URL is needed
 * @return String String which contains the protocol, server and port, if port is available
 */
public String getBaseProductURL(String productName){
	HashMap map = getProductDetails();
	// productName must be a key of the map. An unknown name leaves prodProps null, and the next
	// line then throws.
	Properties prodProps = (Properties) map.get(productName);
	
	String proto = (String)prodProps.get("PROTOCOL");
	String host = (String)prodProps.get("SERVER");
	String port = (String)prodProps.get("PORT");
	
	StringBuffer url = new StringBuffer();
	if((proto == null || host == null) || (proto.equals("") || host.equals(""))){
		return url.toString();
	}
	else{
		url = url.append(SecurityUtil.getInstance().removeURLCharacters(proto));
		url = url.append("://");
		url = url.append(SecurityUtil.getInstance().removeURLCharacters(host));
		if(port != null && !port.equals("")){
			url = url.append(":");
			url = url.append(SecurityUtil.getInstance().removeURLCharacters(port));
		}
	}
	
	return url.toString();
}

/**
 * This method checks if a product is accessed via https or not
 * Reads the product details from ApplicationsUtil and returns the check status as boolean value
 * @param productName Name of the product for which the check is needed
 * @return boolean True if protocol is https, else false
 */
public boolean isHttps(String productName){
	HashMap map = getProductDetails();
	Properties prodProps = (Properties) map.get(productName);
	
	if(prodProps == null){
		return false;
	}
	String proto = (String)prodProps.get("PROTOCOL");
	
	// The comparison ignores case, so "HTTPS" also counts.
	return "https".equalsIgnoreCase(proto);
}


/**
 * This method returns the base URL details of the product (server, port, protocol etc)
 * @param productName Name of the product for which the URL is needed
 * @return Properties The properties containing the base url properties of the product
 */
public Properties getBaseProductURLAsProperties(String productName){
	HashMap map = getProductDetails();
	return (Properties) map.get(productName);
}

/**
 * This method returns the servlet specific URL for the product, 
 * as configured in the GlobalConfig table
 * @param productName Name of the product for which the URL is needed
 * @return String Returns the URL to access the product's servlet (like http://server:port/ServletName)
 * @throws Exception This method might throw exception
 */
public String getServletURL(String productName) throws Exception{
	return getServletURL(productName,null);
}

/**
 * This method returns the servlet specific URL for the product, 
 * as configured in the GlobalConfig table
 * @param productName Name of the product for which the URL is needed
 * @param appUrl Base URL of the product; when null it is built from the product details
 * @return String Returns the URL to access the product's servlet (like http://server:port/ServletName)
 * @throws Exception This method might throw exception
 */
public String getServletURL(String productName,String appUrl)throws Exception{
	String baseUrl = appUrl;
	if(appUrl == null){
		baseUrl = getBaseProductURL(productName);
	}
	DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
	Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Application_Servlet",QueryConstants.EQUAL);
	Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),productName,QueryConstants.EQUAL));
	String servletClass = (String)globalDO.getValue("GlobalConfig","PARAMVALUE",crit1);
	if(servletClass == null || servletClass.equals("")){
		logger.log(Level.INFO,"Product Name "+productName);
		// Only DesktopCentral has a default servlet name when no GlobalConfig entry exists.
		if(productName.equals("DesktopCentral")){
			servletClass = "DCRequestServlet";
		}
		else{
			throw new Exception("No servlet configured for product " + productName);
		}

	}
	baseUrl = baseUrl + "/" + servletClass;

	return baseUrl;
}

/**
 * This method returns the servlet specific URL for the DesktopCentral application's servlet
 * @return String Returns the URL to access the servlet (like /DCRequestServlet)
 * @throws Exception This method throws exception
 */
public String getDCServletURL()throws Exception{
	
	DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
	Criteria crit = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"Application_Servlet",QueryConstants.EQUAL);
	String productName = "DesktopCentral";
	Criteria crit1 = crit.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),productName,QueryConstants.EQUAL));
	String servletClass = (String)globalDO.getValue("GlobalConfig","PARAMVALUE",crit1);
	if(servletClass == null || servletClass.equals("")){
		servletClass = "DCRequestServlet";
	}

	// Returns a path only, with no protocol or host. The default is "/DCRequestServlet".
	return "/" + servletClass;
}

/**
 * This method stores the menu visibility setting for an application.
 * It is put here so as to have a uniform place to access and modify the settings for the menu items
 * @param appName Name of the application for which the setting is done
 * @param menu Menu item for which the setting is done
 * @param isMenuSelected Whether or not the menu has to be shown (true/false)
 * @throws Exception
 */
public void showHideMenu(String appName,String menu,String isMenuSelected)throws Exception{
	// menu and appName go in the same order that isAssAppEnabled passes plugin and appName, so a
	// flag stored here is the one read back there.
	GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(menu,appName,isMenuSelected);
}

/**
 * This method returns the details of an associated application
 * @param applicationName Name of the application given by the user
 * @return JSONObject with details about an associated application
 */
public JSONObject getAssProductDetails(String applicationName) throws Exception{
	try {
		JSONObject appJSON = new JSONObject();
		DataObject appDO = getProductDOCache();
		Criteria criteria = new Criteria(Column.getColumn("Associated_Applications", "APPNAME"), applicationName, QueryConstants.EQUAL, false);
		// Without the table the result is an empty JSONObject.
		if (appDO.containsTable("Associated_Applications")){ 
			Row appRow = appDO.getRow("Associated_Applications", criteria);
			// org.json's put with a null value removes the key, so a null column is absent from
			// the JSON.
			appJSON.put("serverName", appRow.get("SERVER"));
			appJSON.put("serverPort", appRow.get("PORT"));
			appJSON.put("serverProtocol", appRow.get("PROTOCOL"));
			// contains is a case-sensitive substring match.
			if(applicationName.contains("ADSelfService"))
			{
				boolean isShowADSSP_TECHMenu = isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_TECH");
				boolean isShowADSSP_REQMenu = isAssAppEnabled("ADSELFSERVICE", "ADSSP_PLUGIN_REQ");
				appJSON.put("ADSSP_TECH_PLUGIN", isShowADSSP_TECHMenu);
				appJSON.put("ADSSP_REQ_PLUGIN", isShowADSSP_REQMenu);
			}
		}
		return appJSON;
	} catch (Exception e) {
		// Any failure, including no row for applicationName, is logged and gives null instead of
		// an exception.
		logger.log(Level.SEVERE, "Exception in removeProductInfo() : " + e.getMessage(), e);
	}
	return null;
}

/**
 * This method checks an application integration is enabled or not from globalconfig table 
 * such as self service plugin for request and technician ADSSP_REQ_PLUGIN and ADSSP_TECH_PLUGIN 
 * @param appName,plugInName as String 
 * @return boolean Application integration is enabled or not 
 */
public boolean isAssAppEnabled(String appName, String plugin) throws Exception {
	boolean isEnabled = false;
	String enabledVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(plugin,appName);

	// Only the exact lowercase string "true" enables. "TRUE", "yes" or a missing entry reads as
	// disabled.
	if (enabledVal!= null && enabledVal.equals("true")){
		isEnabled = true;
	}

	return isEnabled;
}

/**
 * This method returns the URL of associated application by application name
 */
public String getAssAppUrl(String appName)throws Exception{
	String appUrl = null;
	JSONObject appJSON = getAssProductDetails(appName);
	String serverName =(String) appJSON.get("serverName");
	String port = (String) appJSON.get("serverPort");
	String protocol = (String) appJSON.get("serverProtocol");
	// JSONObject.get throws JSONException for an absent key, so a null server, port or protocol
	// makes this throw. The port is always appended after a colon, unlike in getBaseProductURL.
	appUrl = protocol+"://"+serverName+":"+port;
	return appUrl;
}

/**
 * This method returns the constant APIKEY from Properties
 * based on productname from ApplicationsUtil  
 * @param applicationName Name of the product for which the APIKEY is needed
 * @return String String which contains the APIKEY
 */
public String getAppAPIKeyValue (String applicationName){
		HashMap map = ApplicationsUtil.getInstance().getProductDetails();
		Properties prodProps = (Properties) map.get(applicationName);
		String apiKey =  (String) prodProps.get("APIKEY");
		// For a known product the value is never null and is already trimmed. For an unknown name
		// prodProps is null.
		return apiKey.trim();
}

}
