/*
 * Keeps the records of outside applications linked to the service desk in the
 * Associated_Applications table. It turns them into JSON, lists them with sorting, search and
 * field filtering, saves or clears their server settings, tests that their servers can be reached,
 * and turns their menu rows on or off. Reads mostly go through ApplicationsUtil's product cache.
 * Writes fetch fresh rows through DataAccessUtil and save them with ResourcesUtil.
 * updateApplicationDetails merges the incoming values over the stored ones, calls testConnection,
 * and writes the row only when that returns "success"; after that it applies the per-application
 * menu flags. getAuthToken reads per-user tokens, fetches a new one through AdmpIntegUtil for one
 * application, and stores it with updateApplicationAuthDetailsForUser.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.thread.DCBundlingThread;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state besides the logger and the singleton reference, so the one shared instance can
 * serve every caller.
 */
public class SDPAPIAssociatedApplicationsUtil {

	/**
	 * Exact APPNAME text that the update and connection paths compare against; the JSON reader
	 * uses a substring test on the same text instead.
	 */
	private static final String DESKTOPCENTRAL = "DesktopCentral";
	private static Logger logger = Logger.getLogger(SDPAPIAssociatedApplicationsUtil.class.getName());
	/**
	 * Created on the first getInstance call and never reset.
	 */
	private static SDPAPIAssociatedApplicationsUtil sdpApiAssociatedApplicationsUtil = null;
	
	/**
	 * Synchronized so that two threads calling this for the first time at once still create only
	 * one instance.
	 */
	public static synchronized SDPAPIAssociatedApplicationsUtil getInstance()
		{
			if(sdpApiAssociatedApplicationsUtil == null)
			{
				sdpApiAssociatedApplicationsUtil = new SDPAPIAssociatedApplicationsUtil();
			}
			return sdpApiAssociatedApplicationsUtil;
		}
	
	/**
	 * Maps API field names to a {table, column} pair for sorting and searching. Only "name" and
	 * "id" are mapped, so any other sort or search key looks up null here, and
	 * getAllApplicationDetails then fails on the array access and returns an empty result.
	 */
	public Map getAPIAttributeToDBAttributeMap()
	{
		Map<String,String []> apiToDbAttr = new HashMap<String, String []>();
		apiToDbAttr.put("name",new String[]{"Associated_Applications","APPNAME"});
		apiToDbAttr.put("id",new String[]{"Associated_Applications","APP_ID"});
		return apiToDbAttr;
	}
	
	/**
	 * Reads from the shared product cache. An exception while getting the cache leaves the empty
	 * object; getApplicationJsonFromDO catches its own errors.
	 */
	public JSONObject getApplicationDetails(Long appID)
	{
		JSONObject appDetails=new JSONObject();
		try{
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			appDetails = getApplicationJsonFromDO(appDO,appID);
			}
		catch(Exception e){
			
		}
		return appDetails;
		}
	
	/**
	 * Builds the API view of one row: fixed columns first, then flags for particular applications
	 * picked by substring tests on APPNAME. Any exception, including a failed row lookup, is
	 * logged and turns the result into an empty object, which the listing code treats as "skip
	 * this row".
	 */
	public JSONObject getApplicationJsonFromDO(DataObject appDO,Long appID)
	{
		JSONObject appJson=new JSONObject();
		try
		{
			Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appID,QueryConstants.EQUAL));
			String applicationName = (String)appRow.get("APPNAME");
			// For the mobile-device application an empty object is returned while the Assets
			// module is off, so listings leave it out and single reads get no fields.
			if(applicationName.contains("Mobile Device Manager Plus") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {//No I18N
				return appJson;
			} else {
			appJson.put("name",appRow.get("APPNAME"));
			appJson.put("id", appID.toString());

			// Each nullable column is written as JSONObject.NULL rather than left out, so the key
			// is always there. updateApplicationDetails depends on this when it calls get(...) on
			// these keys after merging.
			String default_page = (String)appRow.get("DEFAULTPAGE");
			if(default_page == null)
				appJson.put("default_page", JSONObject.NULL);//No I18N
			else
				appJson.put("default_page", default_page);//No I18N
			
			String marketing_page = (String)appRow.get("MARKETINGPAGE");
			if(marketing_page == null)
				appJson.put("marketing_page", JSONObject.NULL);//No I18N
			else
				appJson.put("marketing_page", marketing_page);//No I18N
			
			String port = (String)appRow.get("PORT");
			if(port == null)
				appJson.put("port", JSONObject.NULL);//No I18N
			else
				appJson.put("port", port);//No I18N
			
			String server = (String)appRow.get("SERVER");
			if(server==null)
				appJson.put("server", JSONObject.NULL);//No I18N
			else
				appJson.put("server", server);//No I18N
			
			String protocol = (String)appRow.get("PROTOCOL");
			if(protocol ==null)
				appJson.put("protocol", JSONObject.NULL);//No I18N
			else 
				appJson.put("protocol",protocol);//No I18N
			
			// Returned exactly as it is stored in the row; updateApplicationDetails uses this
			// stored value as its fallback key.
			String api_key = (String)appRow.get("API_KEY");
			if(api_key ==null)
				appJson.put("api_key", JSONObject.NULL);//No I18N
			else 
				appJson.put("api_key",api_key);//No I18N
			
			// These are independent if blocks on substrings, so a name that contains more than one
			// marker gets every matching set of flags.
			if(applicationName.contains("ADSelfService"))
			{
				boolean isShowADSSP_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE","ADSSP_PLUGIN_TECH");
				boolean isShowADSSP_REQMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADSELFSERVICE","ADSSP_PLUGIN_REQ");
				appJson.put("adssp_tech_plugin", isShowADSSP_TECHMenu);//No I18N
				appJson.put("adssp_req_plugin", isShowADSSP_REQMenu);//No I18N
			}
			
			if(applicationName.contains("DesktopCentral"))
			{
				boolean isShowDCMenu = ApplicationsUtil.getInstance().isAssAppEnabled("DESKTOPCENTRAL", "dc_plugin_MODE");
				appJson.put("dc_plugin", isShowDCMenu);//No I18N
				// isstandard is true only for a license type equal to "standard", ignoring case; a
				// null license type gives false.
				String licenseType = ServiceDeskUtil.getInstance().getLicenseType();
				if(licenseType != null && licenseType.equalsIgnoreCase("standard"))//No I18N
				{
					appJson.put("isstandard", true);//No I18N
				}
				else
				{
					appJson.put("isstandard", false);//No I18N
				}
			}
			
			if(applicationName.contains("Mobile Device Manager Plus")){
				// Two separate facts: whether the product is integrated at all, and whether its
				// menu is shown.
				boolean isMDMPIntegrated=ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus");
				boolean isShowMDMPMenu = ApplicationsUtil.getInstance().isAssAppEnabled("MOBILEDEVICEMANAGERPLUS", "MDMP_PLUGIN_MODE");
				appJson.put("mdmp_menu", isShowMDMPMenu); //No I18N
				appJson.put("is_mdmp_integrated", isMDMPIntegrated); //No I18N
			}
			
			if(applicationName.contains("ADManager"))
			{
				boolean isShowADMP_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("ADMANAGERPLUS","ADMP_MENU_TECH");
				appJson.put("admp_tech_menu", isShowADMP_TECHMenu);//No I18N
			}
			if(applicationName.contains("OpManager")){
				boolean isShowOPM_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("OPMANAGER","OPM_MENU_TECH");
				appJson.put("opm_tech_menu", isShowOPM_TECHMenu);//No I18N
			}
			if(applicationName.contains("Password Manager Pro"))
			{
				boolean isShowPMP_TECHMenu = ApplicationsUtil.getInstance().isAssAppEnabled("PASSWORDMANAGERPRO", "PMP_MENU_TECH");
				appJson.put("pmp_tech_menu", isShowPMP_TECHMenu); //No I18N
			}
			}
		}
		catch(Exception e){
			
			// Throws away whatever keys were already filled, so callers never see a half-built
			// object.
			logger.log(Level.SEVERE,"Exception while reading application details for "+appID,e);
			appJson = new JSONObject();
		}
		return appJson;
	}
	
	/**
	 * True only when the cache holds a row with this APP_ID; any exception is printed and the
	 * method returns false.
	 */
	public boolean checkIfApplicationExist(Long appID)
	{
		boolean isExist = false;
		try {
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appID,QueryConstants.EQUAL));
			if(appRow != null)
				isExist = true;
			} 
		catch (Exception e) {
				e.printStackTrace();
			}
		return isExist;
	}
	
	/**
	 * Expects an optional list_info object with sort_order, sort_field and search_fields, and an
	 * optional fields_required array. The result holds an associated_applications array and echoes
	 * back list_info, possibly with sort_field rewritten. Errors are printed and leave only the
	 * keys added so far.
	 */
	public JSONObject getAllApplicationDetails(JSONObject criteria)
	{
		JSONObject appsJson = new JSONObject();
		try{
				JSONObject listInfo = new JSONObject();
				if(criteria.has("list_info"))
				{
					listInfo = criteria.getJSONObject("list_info");
				}
				// An empty list means every field of each application is returned.
				List requiredFieldList = new ArrayList();
				if(criteria.has("fields_required"))
				{
					JSONArray requiredFields = (JSONArray)criteria.getJSONArray("fields_required");
					for(int i=0;i<requiredFields.length();i++)
					{
						requiredFieldList.add(requiredFields.getString(i)); //No I18N
					}
				}
					String sortColumnTable = "Associated_Applications"; //No I18N
					// When no sort_field is given, rows are sorted by APPNAME in ascending order.
					String sortColumn		= "APPNAME"; //No I18N //default column
					Boolean sortAscOrder 	= true;
					
					Map<String,String []> apiToDbAttrMap = getAPIAttributeToDBAttributeMap();
					
					if(listInfo.has("sort_order")) //No I18N
					{
						String sortOrder = listInfo.getString("sort_order"); //No I18N
						// Only the exact value "D" gives descending order; any other value keeps
						// ascending.
						if(sortOrder.equals("D")) //No I18N
							sortAscOrder = false;
					}
					if(listInfo.has("sort_field")) //No I18N
					{
						String sortField = listInfo.getString("sort_field"); //No I18N
						// An empty sort_field is replaced by "name" and written back into
						// list_info, so the response shows the field that was actually used.
						if("".equals(sortField)){
							sortField = "name"; //No I18N
							listInfo.put("sort_field", sortField);
						}
						String sortFieldDBDetails[] = apiToDbAttrMap.get(sortField);
						sortColumnTable = sortFieldDBDetails[0];
						sortColumn = sortFieldDBDetails[1];
					}
					
					JSONArray appArr = new JSONArray();
					DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
					
					// Sorting happens before the rows are read, so the iterator below returns them
					// in this order.
					appDO.sortRows(sortColumnTable, new SortColumn[] {new SortColumn(new Column(sortColumnTable, sortColumn),sortAscOrder)});
					
					Criteria searchFieldCriteria=null;
					// An empty-string search_fields is ignored. Otherwise each key becomes a
					// CONTAINS condition, and conditions are joined with AND; for example
					// {"name":"abc"} matches rows whose APPNAME contains "abc".
					if(listInfo.has("search_fields") && !"".equals(listInfo.get("search_fields")))
					{
						JSONObject searchFields = listInfo.getJSONObject("search_fields"); //No I18N
						for(Iterator itr = searchFields.keys();itr.hasNext();)
						{
							String key = (String)itr.next();
							String value = searchFields.getString(key);
							String searchFieldDBDetails[] = apiToDbAttrMap.get(key);
							if(searchFieldCriteria==null) {
								searchFieldCriteria = new Criteria(Column.getColumn(searchFieldDBDetails[0], searchFieldDBDetails[1]), value,QueryConstants.CONTAINS);
							}else {
								searchFieldCriteria=(new Criteria(Column.getColumn(searchFieldDBDetails[0],searchFieldDBDetails[1]), value, QueryConstants.CONTAINS)).and(searchFieldCriteria);
							}
						}
					}	
					// When no search was given, searchFieldCriteria is still null here.
					for (Iterator appsItr=appDO.getRows("Associated_Applications",searchFieldCriteria);appsItr.hasNext(); ) 
					{
						Row appRow = (Row) appsItr.next();
						Long appID = (Long)appRow.get("APP_ID");
						JSONObject appJson = getApplicationJsonFromDO(appDO,appID);
						// Empty objects, from a hidden application or a failed read, are left out
						// of the array.
						if(appJson.length()==0) continue;
						if(requiredFieldList.isEmpty())
							appArr.put(appJson);
						else
						{
							// Copies only the requested keys. For example fields_required ["id"]
							// turns {"name":…,"id":"5",…} into {"id":"5"}; requested keys the
							// object lacks are simply absent.
							JSONObject filteredAppDetails = new JSONObject();
							for(Iterator itr = appJson.keys();itr.hasNext();)
							{
								String key = (String)itr.next();
								if(requiredFieldList.contains(key))
									filteredAppDetails.put(key, appJson.get(key));
							}
							appArr.put(filteredAppDetails);
						}
					}
					appsJson.put("associated_applications",appArr); //No I18N
					appsJson.put("list_info", listInfo); //No I18N
			}
		catch(Exception e){
			e.printStackTrace();
		}
		return appsJson;
	}
	
	/**
	 * Returns "success", "failure", "Failure-HTTPS", "invalid_apikey" or "invalid_mdmp_apikey"
	 * from the connection check. It returns null when an exception happens before that check, for
	 * example when "id" is missing. The menu flags in the second block are applied whatever the
	 * check returned.
	 */
	public String updateApplicationDetails(JSONObject applicationDetails)
	{
		String server_check = null;
		Long app_id=null;
		try{
			app_id = applicationDetails.getLong("id");
			// Fills every key the request leaves out with the stored value, so partial updates
			// work: {"id":3,"port":"8443"} keeps the stored server, protocol and pages.
			JSONObject oldAppDetails = getApplicationDetails(app_id);
			for(Iterator iterator = oldAppDetails.keys();iterator.hasNext();)
			{
				String key = (String)iterator.next();
				if(!applicationDetails.has(key))
				{
					applicationDetails.put(key, oldAppDetails.get(key));
				}
			}

			String host = applicationDetails.getString("server");//No I18N
			// A port stored as JSONObject.NULL becomes the text "null". That text then fails new
			// Long in the connection check, which gives "failure".
			String port = applicationDetails.get("port").toString(); //No I18N
			String protocol = applicationDetails.get("protocol").toString(); //No I18N
			String productName = applicationDetails.getString("name");//No I18N
			String defaultURL = applicationDetails.get("default_page").toString();//No I18N
			applicationDetails.get("marketing_page").toString();//No I18N
			String apiKey = null; 
			// An incoming key is treated as RSA-encrypted and decrypted here. The text "null",
			// which is how JSONObject.NULL prints, counts as no key.
			if(applicationDetails.has("api_key") && !applicationDetails.get("api_key").toString().equals("null"))
				apiKey = SecurityUtil.getInstance().decryptDataWithRSA(applicationDetails.get("api_key").toString());
			// Only the three named applications that need a key fall back to the stored one when
			// none could be decrypted.
			if(apiKey == null && ( DESKTOPCENTRAL.equals(productName) || "Mobile Device Manager Plus".equals(productName) || "Password Manager Pro".equals(productName))) //fall back to the stored api key
			{
				JSONObject appDetails = SDPAPIAssociatedApplicationsUtil.getInstance().getApplicationDetails(app_id);
				apiKey = appDetails.getString("api_key");
			}
			if(DESKTOPCENTRAL.equals(productName)){
					// Override the DC server, port and api key with the values being saved.
					DCBundlingUtil.overRideDCConfigurationForUIOperation("SERVER",host);
					DCBundlingUtil.overRideDCConfigurationForUIOperation("PORT",port);
					DCBundlingUtil.overRideDCConfigurationForUIOperation("API_KEY",apiKey);
			}
			try{
		        // A port that is not numeric makes new Long throw, and the handler below
		        // classifies that exception.
		        server_check = testConnection(productName,host,new Long(port),protocol,apiKey);
			}
			catch(Exception e){
			logger.log(Level.SEVERE,"Exception occured while checking the server connection\n"+e.toString());
			e.printStackTrace();
			// String.valueOf stops a null message from throwing. A PKIX or "Unrecognized SSL
			// message" text, or a class name ending in SSLHandshakeException, gives
			// "Failure-HTTPS"; anything else gives "failure".
			if(String.valueOf(e.getMessage()).indexOf("PKIX")>=0 || e.getClass().getCanonicalName().endsWith("SSLHandshakeException") || String.valueOf(e.getMessage()).indexOf("Unrecognized SSL message")>=0){//No I18N
				server_check = "Failure-HTTPS";//No I18N				
			}else{
				server_check = "failure";//No I18N
			}
		}
				//Save the settings only when the connection check succeeded
			  if(server_check.equals("success")) {
				  
				  // Fetches a fresh row from the database rather than from the cache, because this
				  // row is about to be updated and saved.
				  Criteria criteria = new Criteria(Column.getColumn("Associated_Applications","APP_ID"),app_id,QueryConstants.EQUAL,false);//No I18N
				  DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications",criteria); //NO I18N
				  Row appRow = appDO.getRow("Associated_Applications"); //No I18N
				  
				  String prodHost = (String)appRow.get("SERVER"); //No I18N
				  String prodPort = (String)appRow.get("PORT"); //No I18N
				  String prodProtocol = (String)appRow.get("PROTOCOL"); //No I18N
				  String prodHomePage = (String)appRow.get("DEFAULTPAGE"); //No I18N
				  String appAPIKey = (String)appRow.get("API_KEY"); //No I18N
				  
				  // Sets only the columns whose value changed. A stored key that is null is always
				  // replaced; otherwise it is replaced only when the new key is non-null and
				  // differs.
				  if(prodHost == null || !prodHost.equals(host)) { appRow.set("SERVER",host); } //No I18N
				  if(prodPort == null || !prodPort.equals(port)) { appRow.set("PORT",port); } //No I18N
				  if(prodProtocol == null || !prodProtocol.equals(protocol)) { appRow.set("PROTOCOL",protocol); }//No I18N
				  if(defaultURL != null && (prodHomePage == null || !prodHomePage.equals(defaultURL))) { appRow.set("DEFAULTPAGE",defaultURL); } //No I18N
				  if(appAPIKey == null || (apiKey != null && !appAPIKey.equals(apiKey))) //No I18N
				  {
					  appRow.set("API_KEY",apiKey); 	//No I18N
				  }
				  appDO.updateRow(appRow);
				  // The row is saved before the menus are enabled and the system log is written,
				  // so both follow a successful write.
				  ResourcesUtil.getInstance().update(appDO);
				  
				  // Setting Menus visible for Associated App
				  updateMenusForAssociatedApp(app_id,true);
				  			  
				  //Log in SystemLog		
	              ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OtherMEApplications", productName + " configured for server running at "+protocol+"://"+host+":"+port," ",2,2);//No I18N
				  // These schedule calls run after every successful save, whatever the
				  // application: task input for DCSchedule is disabled first, then critical task
				  // input is enabled with DCOperationsTemplate.
				  CalendarScheduler.disableTaskInputForSchedule("DCSchedule");
				  CalendarScheduler.enableCriticalTaskInputForSchedule("DCSchedule","DCOperationsTemplate");
				  logger.log(Level.INFO,"Application Server  updated for:::"+productName);
				  // Only for the application equal, ignoring case, to DESKTOPCENTRAL and outside
				  // an MSP license: the status is marked as installed, its parameters are reset,
				  // and a bundling thread is started with argument "4".
				  if(DESKTOPCENTRAL.equalsIgnoreCase(productName) && !ServiceDeskUtil.isMSPLicense()){
					  DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
					  DCBundlingUtil.getInstance().resetDCParams();
					  DCBundlingThread agentDownloadThread = new DCBundlingThread("4"); // No I18N
					  agentDownloadThread.start();
				  }
			  }
			
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in checkAndSetProductSettings() {0} ",e.getMessage());
		}
		
		// Menu flags are saved separately, so they apply even when the connection check failed or
		// the block above threw, as long as the id was read. A flag that is neither in the request
		// nor filled by the merge makes getBoolean throw, which is only logged at INFO level.
		try{
			if(app_id != null)
			{
				String appName=null;
				String applicationName = getAssociatedAppName(app_id);
				if("ADSelfService Plus".equals(applicationName))
				{
					appName="ADSELFSERVICE";
					Boolean isEnabledTech = applicationDetails.getBoolean("adssp_tech_plugin");
					Boolean isEnabledReq = applicationDetails.getBoolean("adssp_req_plugin");
					// showHideMenu takes the flag as the text "true" or "false".
					ApplicationsUtil.getInstance().showHideMenu(appName, "ADSSP_PLUGIN_TECH", isEnabledTech.toString());
					ApplicationsUtil.getInstance().showHideMenu(appName, "ADSSP_PLUGIN_REQ", isEnabledReq.toString());
				}
				else if(DESKTOPCENTRAL.equals(applicationName))
				{
					appName="DESKTOPCENTRAL";
					Boolean isDcPluginEnabled = applicationDetails.getBoolean("dc_plugin");//No I18N
					ApplicationsUtil.getInstance().showHideMenu(appName, "DC_PLUGIN_MODE", isDcPluginEnabled.toString());
				}
				else if("Mobile Device Manager Plus".equals(applicationName))
				{
					appName="MOBILEDEVICEMANAGERPLUS";
					Boolean isMdmPluginEnabled = applicationDetails.getBoolean("mdmp_menu"); //No I18N
					ApplicationsUtil.getInstance().showHideMenu(appName, "MDMP_PLUGIN_MODE", isMdmPluginEnabled.toString());
				}
				else if("ADManager Plus".equals(applicationName))
				{
					appName = "ADMANAGERPLUS";
					Boolean isEnabledTech = applicationDetails.getBoolean("admp_tech_menu");
					ApplicationsUtil.getInstance().showHideMenu(appName, "ADMP_MENU_TECH", isEnabledTech.toString());
				}
				else if("OpManager".equals(applicationName) && FeatureConfigurator.IS_OPMANAGER_TECHNICIAN_MENU_ENABLED)
				{
					appName = "OPMANAGER";
					Boolean isOPMMenuEnabled = applicationDetails.getBoolean("opm_tech_menu");
					ApplicationsUtil.getInstance().showHideMenu(appName, "OPM_MENU_TECH", isOPMMenuEnabled.toString());
				}
				else if("Password Manager Pro".equals(applicationName) && FeatureConfigurator.IS_PASSWORDMANAGERPRO_TECHNICIAN_MENU_ENABLED)
				{
					appName = "PASSWORDMANAGERPRO";
					Boolean isPMPMenuEnabled = applicationDetails.getBoolean("pmp_tech_menu"); //No I18N
					ApplicationsUtil.getInstance().showHideMenu(appName, "PMP_MENU_TECH", isPMPMenuEnabled.toString());
				}
			}	
		}
			catch(Exception e)
			{
				logger.log(Level.INFO,"Exception while saving Integration ",e);	
			}

		return server_check;
	}
	
	/**
	 * Clears the connection columns instead of deleting the row, so the application still appears
	 * in listings without a server. Returns true only when a row existed and the update and log
	 * calls finished without throwing.
	 */
	public boolean removeApplicationDetails(Long appId)
	{
		boolean isRemoved=false;
		try
		{
			String productName = null;
			Criteria appCriteria = new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appId,QueryConstants.EQUAL,false);//No I18N
			DataObject appDO = DataAccessUtil.getInstance().get("Associated_Applications",appCriteria); //NO I18N
			if(appDO.containsTable("Associated_Applications"))
			{
				Row appRow = appDO.getRow("Associated_Applications"); //No I18N
				productName = (String)appRow.get("APPNAME");
				appRow.set("SERVER",null);
				appRow.set("PORT",null);
				appRow.set("PROTOCOL",null);
				appRow.set("DEFAULTPAGE",null);
				appRow.set("API_KEY",null);
				appDO.updateRow(appRow);
				ResourcesUtil.getInstance().update(appDO);
				
				updateMenusForAssociatedApp(appId,false);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OtherMEApplications", productName + " integration removed.", " ",2,3);//No I18N
				isRemoved = true;
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception in removeProductInfo() : {0} ",ex.getMessage());
		}
		return isRemoved;
	}
	
	/**
	 * Picks a probe by application name, ignoring case, and returns a status text. Host and
	 * protocol are passed through removeURLCharacters before any URL is built. An exception from
	 * any branch goes up to updateApplicationDetails, which maps it to "failure" or
	 * "Failure-HTTPS".
	 */
	public String testConnection(String appName,String appServerName,Long appServerPort,String appProtocol, String apiKey) throws Exception{
		boolean isServerRunning = false;
		appServerName = SecurityUtil.getInstance().removeURLCharacters(appServerName);
		appProtocol = SecurityUtil.getInstance().removeURLCharacters(appProtocol);
		String sdpProtocol = SecurityUtil.getInstance().removeURLCharacters(ServiceDeskUtil.getInstance().getScheme()); 
		Integer sdpPort = ServiceDeskUtil.getInstance().getPort();
		// The service desk's own scheme, port and host are sent as query parameters in the servlet
		// URL built for two of the applications below.
		String sdpHost = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
		String invokeServlet = "";
		if(appName.equalsIgnoreCase(DESKTOPCENTRAL))
		{
			// A null apiKey makes trim() throw here. Only an explicit "false" reply gives
			// invalid_apikey; a null or any other reply goes on to the status probe.
			String isAPIValid =	DCBundlingUtil.getInstance().requestValidateAPIKey(appProtocol,appServerName,appServerPort+"","/DCRequestServlet?action=validateAPIkey",apiKey.trim());
			if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false"))
			{
				return "invalid_apikey";
			}
			String servletUrl = ApplicationsUtil.getInstance().getDCServletURL();
			String url=servletUrl+"?action=isServerRunning";
			boolean isDCServerRunning = false;

			String contentType = "text/xml; charset=\"UTF-8\"";		
			URLConnection urlConn = null;
			try{
			  // A DCAPIException while opening the connection is also reported as an invalid key,
			  // not as an unreachable server.
			  urlConn = DCCommonUtil.getInstance().createSDPURLConnection(appProtocol, appServerName, appServerPort+"",url,contentType, true, true, true, apiKey.trim());
			}catch(DCAPIException dce){
				logger.log(Level.INFO, "Exception : "+dce.getMessage());
				return "invalid_apikey";
			}
		// The server counts as running if any ServerStatus element has status="running"; for
		// example a single <ServerStatus status="stopped"/> gives "failure". An element without a
		// status attribute makes getNamedItem return null, and the next line throws.
		Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
		Element root = doc.getDocumentElement();
		NodeList list = root.getElementsByTagName("ServerStatus");
			for (int i = 0; i < list.getLength(); i++)
			{
				Node node = list.item(i);
				NamedNodeMap map = node.getAttributes();
				Node statusNode = map.getNamedItem("status"); //No I18N
				String statusValue = statusNode.getNodeValue();
				if (statusValue != null && statusValue.equals("running"))
				{
					isDCServerRunning = true;
				}
			}

			if(isDCServerRunning)
			 return "success";//No I18N
			else
		 		return "failure";// No I18N
		}
		else if(appName.equalsIgnoreCase("Mobile Device Manager Plus"))
		{
			String appUrl=appProtocol+"://"+appServerName+":"+appServerPort;
			URL mdmpUrl = new URL(appUrl);
			boolean isMDMPServerRunning=true;
			URLConnection mdmpConnection = mdmpUrl.openConnection();
			mdmpConnection.connect();
			if(isMDMPServerRunning)
			{
				boolean isMDMPKeyValid = MDMSDPUtil.getInstance().isMDMPKeyValid(appUrl, apiKey);
				if(!isMDMPKeyValid) return "invalid_mdmp_apikey"; //No I18N
				else return "success";// No I18N
			}
			else
				return "failure";// No I18N
		}
		else if(appName.equalsIgnoreCase("Password Manager Pro")) //No I18N
		{
			// Builds a GET on the JSON request path with the login name. The key and the operation
			// go in protected_param, separate from the URL.
			String appUrl=appProtocol+"://"+appServerName+":"+appServerPort+"/api/json/request?"; //No I18N
			String userName = ServiceDeskUtil.getInstance().getLoginName();
			String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
			// "-" and "_" count as no domain. Otherwise the backslash is URL-encoded, so domain
			// "DOM" and user "user1" become "DOM%5Cuser1".
			if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) //No I18N
			{
				userName = domainName+URLEncoder.encode("\\","UTF-8") + userName; //No I18N
			}
			appUrl = appUrl+"APP_USERNAME="+userName; //No I18N
			String protectedParam = "APP_AUTHTOKEN="+apiKey; //No I18N
			protectedParam += "&OPERATION_NAME=GET_RESOURCES"; //No I18N
			// Asks for at most 50 favourite entries starting at index 0. Only the reply's status
			// is used.
			protectedParam += "&INPUT_DATA="+URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"50\",\"VIEWTYPE\":\"FAVOURITEPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8"); //No I18N

			HashMap connectionDetails = new HashMap();
			connectionDetails.put("url", appUrl); //No I18N
			connectionDetails.put("requestType", "GET"); //No I18N
			connectionDetails.put("protected_param", protectedParam); //No I18N

			HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,true);

			String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
			connection.getResponseMessage();
			connection.getResponseCode();
			// Only a response carrying operation.result.status is treated as a key check result
			JSONObject response = null;
			try
			{
				response = new JSONObject(responseData);
			}
			catch(Exception ex)
			{
				logger.log(Level.SEVERE,"PMP integration API Key check connection returns not a JSON\n"+ex); //No I18N
			}
						
			// A status of "success", ignoring case, gives "success"; any other status means the
			// server answered but refused the key, giving invalid_apikey. A reply that is not
			// JSON, or lacks the path, gives "failure".
			if(response != null && response.has("operation") && response.getJSONObject("operation").has("result") && response.getJSONObject("operation").getJSONObject("result").has("status")) //No I18N
			{
				String status = response.getJSONObject("operation").getJSONObject("result").getString("status"); //No I18N
				if(status.equalsIgnoreCase("success")) //No I18N
				{
					return "success"; //No I18N
				}
				return "invalid_apikey"; //No I18N
			}
			return "failure"; //No I18N
		}
		else
		{
			// A "localhost" value is swapped for this machine's host name before the URL is built.
			if(appServerName.equals("localhost") )		//No I18N
			{
				appServerName = InetAddress.getLocalHost().getHostName();
			}			

			if(appName.equalsIgnoreCase("ADManager Plus") || appName.equalsIgnoreCase("ADSelfService Plus")){
				// Only these two names build a configuration servlet URL; they differ only in the
				// appName parameter.
				String testedFor = "CalvoDex%20ADManager%20Plus";
				if(appName.equalsIgnoreCase("ADSelfService Plus")){
					testedFor = "CalvoDex%20ADSelfService%20Plus";
				}
				invokeServlet = appProtocol+"://"+appServerName+":"+appServerPort+"/servlet/ProductConfig?appName="+testedFor+"&host="+sdpHost+"&port="+sdpPort+"&protocol="+sdpProtocol+"&product=CalvoDex%20ServiceDesk%20Plus";
				logger.log(Level.FINE,"invoking servlet : "+invokeServlet);
			}

			if(appName.equalsIgnoreCase("OpManager"))
			{
				invokeServlet = appProtocol+"://"+appServerName+":"+appServerPort+"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet";
				logger.log(Level.FINE,"invoking servlet for opmanager : "+invokeServlet);

			}

			// For any name that matched none of the branches, invokeServlet stays empty, no
			// request is sent, and the result is "failure".
			if(!"".equals(invokeServlet))		
				{
					HttpClient httpClient = new HttpClient();
					HttpMethod method = new GetMethod(invokeServlet);
					try
					{
						// Redirects are not followed, so a redirect reply has none of the success
						// phrases and gives "failure".
						method.setFollowRedirects(false);
						httpClient.executeMethod(method);
						String outStr = method.getResponseBodyAsString();  
						logger.log(Level.FINE,"output string from other ME servers ::"+outStr);  
						// The server counts as running only when the body contains one of these
						// three exact phrases.
						if(outStr.contains("Successfully Configured.") || outStr.contains("Successfully connected to the server !!") || outStr.contains("Successfully connected to the OpManagerCentral server !!")){
							isServerRunning = true;
						}
					 }
					catch(javax.net.ssl.SSLHandshakeException hex)
					{
						hex.printStackTrace();
						isServerRunning = false;
						// Rethrown as a plain Exception with the same message. The caller's
						// class-name test therefore no longer matches, and only its message checks
						// can classify this as "Failure-HTTPS".
						throw new Exception(hex.getMessage());
					}
					catch( MalformedURLException malEx)
					{
						isServerRunning = false;
					}
					catch(ConnectException conEx)
					{
						isServerRunning = false;
					}
					catch(FileNotFoundException fnfEx)
					{
						isServerRunning = false;
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						isServerRunning = false;
					}
					finally
					{
						// The connection is released on every path, including the rethrow above.
						method.releaseConnection();
					}

				}


				if(isServerRunning)
				{
					return "success"; //No I18N
				}
				else
					return "failure"; // No I18N
		    }
		}
	
	/**
	 * Sets ISENABLED on every MenuAction row with this APP_ID and saves them all in one update.
	 * When no rows match, nothing changes; errors are only printed.
	 */
	public void updateMenusForAssociatedApp(Long appId,Boolean status)
	{
		try{
			
			Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "APP_ID"),appId,QueryConstants.EQUAL);
			DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction",app_crit);
			Iterator rowItr = appMenuDO.getRows("MenuAction");
			while(rowItr.hasNext())
			{
				Row menuRow = (Row)rowItr.next();
				menuRow.set("ISENABLED",status);
				appMenuDO.updateRow(menuRow);
			}
			ResourcesUtil.getInstance().update(appMenuDO);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
/**
 * Same as updateMenusForAssociatedApp, but selects the MenuAction rows by SERVICEID instead of
 * APP_ID.
 */
public void updateMenusForAssociatedAppFromServiceID(Long serviceID,Boolean status)
	{
		try{
			
			Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"),serviceID,QueryConstants.EQUAL);
			DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction",app_crit);
			Iterator rowItr = appMenuDO.getRows("MenuAction");
			while(rowItr.hasNext())
			{
				Row menuRow = (Row)rowItr.next();
				menuRow.set("ISENABLED",status);
				appMenuDO.updateRow(menuRow);
			}
			ResourcesUtil.getInstance().update(appMenuDO);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Exact-name lookup in the cache. Returns null when the cache is empty, no row matches, or an
	 * exception is printed.
	 */
	public Long getAssociatedAppId(String appName)
	{
		Long appId = null;
		try {
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			if(!appDO.isEmpty())
			{
				Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APPNAME"),appName,QueryConstants.EQUAL));
				if(appRow != null)
					appId = (Long)appRow.get("APP_ID");
			}
		} catch (Exception e) {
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
			Row appRow = appDO.getRow("Associated_Applications",appCriteria);//No I18N
			String appProtocol = (String)appRow.get("PROTOCOL");
			String appServerName = (String)appRow.get("SERVER");
			String appServerPort = (String)appRow.get("PORT");
			appUrl = appProtocol+"://"+appServerName+":"+appServerPort;
		}catch(Exception e){
			e.printStackTrace();
		}
		return appUrl;
	}
	
	/**
	 * Returns the stored auth JSON with AuthTicket decrypted, or null. A stored object counts only
	 * if it has AuthTicket and, when ValidDate is present, that value is not earlier than the
	 * current time in milliseconds. For one application name, a missing or expired token is
	 * fetched again and stored.
	 */
	public JSONObject getAuthToken(Long userId,String appName)
	{
		JSONObject authObject = null;
		try{
			Long appId = getAssociatedAppId(appName);
			// appId is null when the name is not in the cache, so nothing matches and the
			// stored-token step is skipped.
			Criteria userAppDetCriteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "USERID"),userId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "APP_ID"),appId,QueryConstants.EQUAL));
			DataObject authDetailsDO = DataAccessUtil.getInstance().get("ASSOCIATED_APP_USERDATA", userAppDetCriteria);
			if(!authDetailsDO.isEmpty())
			{
				Row authRow = authDetailsDO.getFirstRow("ASSOCIATED_APP_USERDATA");
				String authToken = (String)authRow.get("AUTHOBJECT");
				authObject = new JSONObject(authToken);
				if(!authObject.has("AuthTicket")) { authObject = null; } //No I18N
				else if(authObject.has("ValidDate")) {
					// For example, a ValidDate of 1000 is earlier than any current time, so the
					// token is thrown away and fetched again below.
					Long expiryDateTime = authObject.getLong("ValidDate");
					if(expiryDateTime < System.currentTimeMillis()) { authObject = null; }
				}
			}
			if(authObject == null && appName.equals("ADManager Plus")){
				String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
				JSONObject authDetails = AdmpIntegUtil.getInstance().getADAuthToken(userId, domainName);
				if(authDetails.has("AuthTicket")){
					String authToken = authDetails.get("AuthTicket").toString();
					// The ticket is encrypted before it is stored and decrypted at the end of this
					// method, so the table holds encrypted text and the caller gets the plain
					// ticket.
					authToken = AuthUtil.encryptString(authToken);
					authObject = new JSONObject(); //No I18N
					authObject.put("AuthTicket", authToken); //No I18N
					authObject.put("ValidDate", authDetails.getLong("ValidDate")); //No I18N
					updateApplicationAuthDetailsForUser(userId,appId,authObject);
				}
				else if(authDetails.has("STATUS_MESSAGE"))
				{
					// A status message is stored without an AuthTicket. The next call therefore
					// drops it at the AuthTicket check and asks again.
					authObject = new JSONObject();
					authObject.put("STATUS_MESSAGE",authDetails.getString("STATUS_MESSAGE"));
					updateApplicationAuthDetailsForUser(userId,appId,authObject);
				}
			}
			if(authObject != null && authObject.has("AuthTicket")) { //No I18N
				String authToken = authObject.get("AuthTicket").toString();
				authToken = AuthUtil.decryptString(authToken);
				authObject.put("AuthTicket", authToken); //No I18N
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return authObject;
	}
	
	/**
	 * Inserts a row when this user and application have none; otherwise it overwrites AUTHOBJECT
	 * on the first matching row. Errors are only printed.
	 */
	public void updateApplicationAuthDetailsForUser(Long userId,Long appId,JSONObject authObject)
	{
		try{
			Criteria userAppDetCriteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "USERID"),userId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA", "APP_ID"),appId,QueryConstants.EQUAL));
			DataObject authDetailsDO = DataAccessUtil.getInstance().get("ASSOCIATED_APP_USERDATA", userAppDetCriteria);
			if(authDetailsDO.isEmpty())
			{
				Row authRow = new Row("ASSOCIATED_APP_USERDATA");
				authRow.set("USERID", userId);
				authRow.set("APP_ID", appId);
				authRow.set("AUTHOBJECT", authObject.toString());
				authDetailsDO.addRow(authRow);
			}
			else
			{
				Row authRow = authDetailsDO.getFirstRow("ASSOCIATED_APP_USERDATA");
				authRow.set("AUTHOBJECT", authObject.toString());
				authDetailsDO.updateRow(authRow);
			}
			ResourcesUtil.getInstance().update(authDetailsDO);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the cache is empty, no row matches, or an exception is printed.
	 */
	public String getAssociatedAppName(Long appID)
	{
		String appName = null;
		try
		{
			DataObject appDO = ApplicationsUtil.getInstance().getProductDOCache();
			if(!appDO.isEmpty()){
				Row appRow = appDO.getRow("Associated_Applications",new Criteria(Column.getColumn("Associated_Applications", "APP_ID"),appID,QueryConstants.EQUAL));
				if(appRow != null)
				{
					appName = (String)appRow.get("APPNAME");
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return appName;
	}
	
	/*Returns JSONObject with {id: appID, name: appName}*/
	public JSONObject getAssociatedAppDetailsAsJSON(Long appID) throws Exception{
		JSONObject appDetails = null;
		// A null id gives null rather than an empty object. An unknown id gives a null name, which
		// org.json's put leaves out, so only "id" is present.
		if(appID!=null) {
			appDetails = new JSONObject();
			String name = getAssociatedAppName(appID);
			appDetails.put("id", appID.toString());
			appDetails.put("name", name);
		}
		return appDetails;
	}
	
}
