/*
 * Builds per-user menus from the MDM server and keeps a menu-name-to-URL map, so a chosen name can
 * later be turned back into a page URL. getMenusFromMDM first calls fetchMDMMenus, which asks for
 * server_details and then for sdp_menu for the login user. The reply is filtered with
 * filterMDMMenuJson and stored under the login name in the MDMP_MENU_JSON cache entry, and that
 * user's items are read back. Both filter methods walk the menu tree recursively and record each
 * named node in ACTION_URL_MAP, which getSelectedMenuURL reads, falling back to MDMP_HOME_URL.
 * Each update of a cached map reloads, modifies and writes it back inside a lock on the class.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches and filters the MDMP menus available to the logged in user and keeps
 * the menu name to MDMP URL mapping in the external cache.
 *
 */

public class MDMPMenuHandler {
	
	private static final Logger LOGGER = Logger.getLogger(MDMPMenuHandler.class.getName());
	
	/**
	 * Lazily created shared instance; the class keeps its state in static fields, not in this
	 * object.
	 */
	public static MDMPMenuHandler mdmpMenuHandler = null;
	private static final String CURRENTLICENSE = "";
	private static final String TOOLSADDON = "TOOLSADDON";
	/**
	 * Local copy of the per-login-name menu map. It is replaced whenever the cache returns a
	 * value, so it serves as the store only while the cache entry is absent.
	 */
	private static JSONObject mdmpMenuJSON = new JSONObject();
	/**
	 * Local copy of the name-to-URL map, reloaded from ACTION_URL_MAP the same way before each
	 * read or update.
	 */
	private static Map<String, String> actionURLMap = new HashMap<String, String>();

	public static MDMPMenuHandler getInstance(){
		if(mdmpMenuHandler==null){
			mdmpMenuHandler = new MDMPMenuHandler();
		}
		return mdmpMenuHandler;
	}

	/**
	 * Creates an authentication ticket for the login user and domain, then rewrites jumpUrl in
	 * place. The jumpto and integrationMode flags are appended, and the buffer's content is
	 * replaced with the ticketed URL, so the caller's buffer ends up holding the final URL.
	 */
	public void setMDMPURLParams(HttpServletRequest request,HttpServletResponse response,StringBuffer jumpUrl) throws Exception{
		String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
		Long loginID = ServiceDeskUtil.getInstance().getLoginId();
		String loginName = ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
		String domainName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
		SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
		sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, domainName);

		String sessionID = request.getSession().getId();
		jumpUrl.append("?jumpto=true");
		jumpUrl.append("&integrationMode=true");
		String ticketedUrl = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(jumpUrl.toString(), sessionID);
		jumpUrl.setLength(0);
		jumpUrl.append(ticketedUrl);
	}
	
	/**
	 * Recursively filters one menu node. An accepted node yields id, i18n_key, displayname and its
	 * filtered children under items. A rejected node yields an empty object, which the parent loop
	 * drops because it has no id.
	 */
	public JSONObject filterMenuJson(JSONObject menuJSON,HttpServletRequest request) {
		JSONObject filterMenuObject = new JSONObject();
	    try {
	    	 if (isValidRole(request, menuJSON.getString("role")) && (!CURRENTLICENSE.equalsIgnoreCase(TOOLSADDON) || menuJSON.get("license").toString().equalsIgnoreCase(TOOLSADDON))) {
		    	 if (menuJSON.has("MDMPMenuItems")) {
			    	 JSONArray filterItemsArray = new JSONArray();
			         JSONArray menus = menuJSON.getJSONArray("MDMPMenuItems");
			         int len = menus.length();
			         
			         for(int i=0;i<len;i++) {
			        	 JSONObject itemJson = menus.getJSONObject(i);
			        	 JSONObject filterItemJson = filterMenuJson(itemJson,request);
			        	 // Children without an id are left out, so rejected subtrees vanish
			        	 // entirely.
			        	 if (filterItemJson.has("id")) {
			        		 filterItemsArray.put(filterItemJson);
			        	 }
			        }
			        
			        filterMenuObject.put("items", filterItemsArray);
		    	 }
	        		    
        	    // Every accepted node needs url and name. If one is missing, get throws, the catch
        	    // logs it, and the node returns without an id, so its parent drops it.
        	    String actionUrl = menuJSON.get("url").toString();
        	    String actionName = menuJSON.get("name").toString();
        	    synchronized (MDMPMenuHandler.class) {
        	    
        	    // Reloading before the put keeps entries written by other calls, and the
        	    // write-back happens under the same lock.
        	    Map<String,String> actionURLMapCache = (HashMap<String,String>)ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTION_URL_MAP");
        	    if(actionURLMapCache != null){
        	    	actionURLMap = actionURLMapCache;
        	    }
        	    actionURLMap.put(actionName, actionUrl);
        	    
        	    ExternalCacheRepositoryImpl.getInstance().addToCache("ACTION_URL_MAP", actionURLMap);
        	    }
        	    
		        filterMenuObject.put("id", menuJSON.get("name").toString());
		        filterMenuObject.put("i18n_key", menuJSON.get("i18n").toString());
		        filterMenuObject.put("displayname", menuJSON.get("descriptiveName").toString());
	    	}
	        
	    } catch (Exception e) {
	    	LOGGER.log(Level.SEVERE, "Exception while filtering the MDMP menu JSON", e);
	    }
		
		return filterMenuObject;
	}
	
	/**
	 * Rejects only the role name MDMPAdmin in any letter case, for example "mdmpadmin". Every
	 * other role is accepted, and the request is not consulted.
	 */
	public boolean isValidRole(HttpServletRequest request, String role) {
		if(role.equalsIgnoreCase("MDMPAdmin")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Looks up the URL that the filter methods recorded for a menu name. An unknown name or any
	 * cache error gives MDMP_HOME_URL.
	 */
	public String getSelectedMenuURL(String selectedMenuName){
		String url = null;
		try{
			synchronized (MDMPMenuHandler.class) {
			Map<String,String> actionURLMapCache = (HashMap<String,String>)ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTION_URL_MAP");
			if(actionURLMapCache != null){
				actionURLMap = actionURLMapCache;;
			}
			
			url = actionURLMap.get(selectedMenuName);
			}
			
			if(url == null) {
				url = MDMP_HOME_URL;
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while resolving the selected MDMP menu URL", e);
			url = MDMP_HOME_URL;
		}
		return url;
	}
	
	/**
	 * Refreshes the cache through fetchMDMMenus and then adds the login user's cached items. If
	 * the fetch failed, the response carries error=commonerror, and items from an earlier
	 * successful fetch are still added.
	 */
	public JSONObject getMenusFromMDM()  {
		JSONObject responseJSON = new JSONObject();
		
		responseJSON = fetchMDMMenus(responseJSON);
		
		JSONObject fetchedMenus;
		JSONArray filteredMenuArray = new JSONArray();
	    try {
			String sdpUserName = HdServiceDeskUtil.getInstance().getLoginName();
			// Read outside the lock; only the lookup by user name below is synchronized.
			JSONObject mdmpMenuJSONCache = (JSONObject)ExternalCacheRepositoryImpl.getInstance().getFromCache("MDMP_MENU_JSON");
			
			if(mdmpMenuJSONCache != null) {
				mdmpMenuJSON = mdmpMenuJSONCache;
			}
			
			synchronized (MDMPMenuHandler.class) {
				// Keyed by login name, matching the key fetchMDMMenus writes under.
				fetchedMenus = mdmpMenuJSON.optJSONObject(sdpUserName);
			}
			
			if (fetchedMenus != null) {
				responseJSON.put("items", fetchedMenus.optJSONArray("items"));
			}
			
			   LOGGER.log(Level.FINE, "MDM menu response ready to be sent to client - {0}", responseJSON);
		       
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while handling parsed JSON from MDM", e);
		}
		
		return responseJSON;
	}
	
	/**
	 * Returns responseJSON unchanged on success or on any non-200 status; only an exception adds
	 * error=commonerror. The fetched menus go to the cache, not into the returned object.
	 */
	private JSONObject fetchMDMMenus(JSONObject responseJSON) {
		JSONObject menuResponse;
		try {
			JSONObject menuResponseJSON = MDMSDPUtil.getInstance().requestMDM("server_details", null, 0);
			// A reply with no statusCode reads as -1 and is treated like a failure, so no menu
			// request is made.
			int statusCode = menuResponseJSON.optInt("statusCode", -1);
			if(statusCode == 200){
				String mdmIdentifier = "sdp_menu";
				String sdpLoginName = HdServiceDeskUtil.getInstance().getLoginName();
				
				JSONObject apiParams = new JSONObject();
				apiParams.put("mdm_user_name",sdpLoginName);
				
				boolean isDCMDMPSame = MDMSDPUtil.getInstance().isDCMDMPSame();
				String sdpDomainName = HdServiceDeskUtil.getInstance().getDomainNameForLogin(sdpLoginName);
				
				// When isDCMDMPSame is true, mdm_domain_name is sent only for builds from 100477
				// on that fall outside 100500–100511: 100505 sends no domain, while 100520 does.
				// When it is false, the domain is always sent.
				if(isDCMDMPSame){
					String dcBuildNumberStr = menuResponseJSON.optString("dc_build_number");
					// A non-numeric dc_build_number makes parseInt throw, and the catch turns that
					// into error=commonerror.
					int dcBuildNumber = Integer.parseInt(dcBuildNumberStr);
					if(dcBuildNumber >= 100477){
						if(dcBuildNumber < 100500 || dcBuildNumber > 100511){
							apiParams.put("mdm_domain_name",sdpDomainName);
						}
					}
				}else{
					apiParams.put("mdm_domain_name",sdpDomainName);
					LOGGER.log(Level.FINE, "Fetching MDMP menus with domain name - {0}", sdpDomainName);
				}
				
				menuResponse = MDMSDPUtil.getInstance().requestMDM(mdmIdentifier,apiParams,0);
				LOGGER.log(Level.FINE, "Menu Response received from MDM - {0}", menuResponse);
				
				if(menuResponse.optInt("statusCode") == 200) {
					String menusFetchedStr = menuResponse.optString("responseBody");
					// A responseBody that is not a JSON object throws here and ends in the same
					// error reply.
					JSONObject menusFetched = new JSONObject(menusFetchedStr);
					
					if(menusFetched != null) {
						JSONObject fetchedMenus = filterMDMMenuJson(menusFetched);
						synchronized (MDMPMenuHandler.class) {
						
						// Reloaded under the lock before the put, so other users' menu entries
						// already in the cache are kept.
						JSONObject mdmpMenuJSONCache = (JSONObject)ExternalCacheRepositoryImpl.getInstance().getFromCache("MDMP_MENU_JSON");
						
						if(mdmpMenuJSONCache != null) {
							mdmpMenuJSON = mdmpMenuJSONCache;
						}
	
						mdmpMenuJSON.put(sdpLoginName, fetchedMenus);
						
						ExternalCacheRepositoryImpl.getInstance().addToCache("MDMP_MENU_JSON", mdmpMenuJSON);
						}
					}
				}
			}
		} catch (Exception e) {
			responseJSON.put("error", "commonerror");
			LOGGER.log(Level.SEVERE, "Error while getting response from MDM{0}", e);
		}
		
		return responseJSON;
	}

	 /**
	  * Recursively filters the MDM reply, whose children may sit under mdmpmenuitems, submenuitems
	  * or featureitems. Each filtered child is kept only if it has an id. When a node has several
	  * of these lists, items ends up holding the last one processed: featureitems over
	  * submenuitems over mdmpmenuitems.
	  */
	 public JSONObject filterMDMMenuJson(JSONObject menuJson) {
		JSONObject filterMenuObject = new JSONObject();
	    try {
	    	 if (menuJson.has("mdmpmenuitems")) {
		    	 JSONArray filterItemsArray = new JSONArray();
		         JSONArray menus = menuJson.getJSONArray("mdmpmenuitems");
		         int len = menus.length();
		         
		         for(int i=0;i<len;i++) {
		        	 JSONObject itemJson = menus.getJSONObject(i);
		        	 JSONObject filterItemJson = filterMDMMenuJson(itemJson);
		        	 if (filterItemJson.has("id")) {
		        		 filterItemsArray.put(filterItemJson);
		        	 }
		        }
		        filterMenuObject.put("items", filterItemsArray);
	    	 }
			if (menuJson.has("submenuitems")) {
				JSONArray filterSubItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("submenuitems");
				int len = menus.length();

				for (int i = 0; i < len; i++) {
					JSONObject itemJson = menus.getJSONObject(i);
					JSONObject filterSubItemJson = filterMDMMenuJson(itemJson);
					if (filterSubItemJson.has("id")) {
						filterSubItemsArray.put(filterSubItemJson);
					}
				}
				filterMenuObject.put("items", filterSubItemsArray);
			}
			if (menuJson.has("featureitems")) {
				JSONArray filterFeatureItemsArray = new JSONArray();
				JSONArray menus = menuJson.getJSONArray("featureitems");
				int len = menus.length();

				for (int i = 0; i < len; i++) {
					JSONObject itemJson = menus.getJSONObject(i);
					JSONObject filterFeatureItemJson = filterMDMMenuJson(itemJson);
					if (filterFeatureItemJson.has("id")) {
						filterFeatureItemsArray.put(filterFeatureItemJson);
					}
				}
				filterMenuObject.put("items", filterFeatureItemsArray);
			}
	        		    
	         // Only nodes with a name get an id. A nameless node returns just its items, which is
	         // enough at the top level but gets dropped by a parent loop.
	         if (menuJson.has("name")) {
	        	    // A named node without url throws here before id is set, so the node is
	        	    // dropped by its parent.
	        	    String actionUrl = menuJson.get("url").toString();
		        	String actionName = menuJson.get("name").toString();
		        
	        		synchronized (MDMPMenuHandler.class) {
	        		Map<String,String> actionURLMapCache = (HashMap<String,String>)ExternalCacheRepositoryImpl.getInstance().getFromCache("ACTION_URL_MAP");
	        		
	        		if(actionURLMapCache != null) {
	        			actionURLMap = actionURLMapCache;
	        		}

	        		actionURLMap.put(actionName, actionUrl);
	        		ExternalCacheRepositoryImpl.getInstance().addToCache("ACTION_URL_MAP",actionURLMap);
	        		}
	        		
	        		filterMenuObject.put("id", menuJson.get("name").toString());
	        		// displayname is XML-unescaped, so "&amp;" becomes "&".
	        		filterMenuObject.put("displayname", StringEscapeUtils.unescapeXml(menuJson.get("displayname").toString()));
			}
	    } 
	    catch (Exception e) {
	    	LOGGER.log(Level.SEVERE, "Exception while parsing the JSON from MDM", e);
	    }
			
	    return filterMenuObject;
	}
	 
	 /**
	  * Fallback page used by getSelectedMenuURL for unknown names and on errors.
	  */
	 public static final String MDMP_HOME_URL = "mdmTab.do?actionToCall=showHomePage";
	
}
