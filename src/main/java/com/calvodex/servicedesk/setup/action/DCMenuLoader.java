/*
 * Reads two menu XML files from the server home conf directory, turns each into JSON and filters
 * the menus for each request by user role and license. Filtering also records, as a side effect,
 * each kept item's URL, its descriptive name and whether it is all-customer, in static maps.
 * getSelectedMenuURL, getDescriptiveName and isAllCustomer therefore see only items recorded by an
 * earlier getDCMenuJson or getDCMDMMenuJson call. resetDCMenuMap clears the parsed menus and the
 * URL map, and the next menu request reloads the files. getDCJumpToURL separately builds a
 * ticketed jump URL.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DCMenuLoader {
        /**
         * Set once by getInstance, which is synchronized so that only one instance is built.
         */
        public static DCMenuLoader dcMenuLoader = null;
	private static JSONObject dcMenusJson = new JSONObject();
	private static JSONObject dcMDMMenusJson = new JSONObject();
        /**
         * Maps a menu name to its descriptiveName; resetDCMenuMap does not clear it.
         */
        private static Map<String,String> descMap = Collections.synchronizedMap(new HashMap<String,String>());
        /**
         * Guarded by synchronizing on the list itself, since ArrayList is not thread-safe.
         */
        private static ArrayList<String> allCustomer = new ArrayList<String>();
        /**
         * Maps a menu name to its url for every item kept by filterMenuJson.
         */
        private static Map<String, String> actionURLMap = Collections.synchronizedMap(new HashMap<String, String>());
        private static String dcmenupath = "conf"+File.separator+"dc-menus.xml";
        private static String dcmdmmenupath = "conf"+File.separator+"dc-mdm-menus.xml";
        /**
         * Read at load time; it drives both the TOOLSADDON rewrite and the license filter.
         */
        private String currentLicense ="";
        private final String toolsAddon = "TOOLSADDON";
        /**
         * Stays false if loading throws, so the next menu request retries the load.
         */
        private boolean isMenuJsonsPopulated =  Boolean.FALSE;
	private final String sdpUrl ="/DCHomePage.do?feature=";

        private DCMenuLoader() {
                loadXMLMenudatas();
        }
        
        public static synchronized DCMenuLoader getInstance(){
            if(dcMenuLoader == null) {
                dcMenuLoader = new DCMenuLoader();
            }
            return dcMenuLoader;
        }
        
        /**
         * The license is read before parsing because loadXMLMenudatas(String) consults it. A
         * missing file still yields an empty object and sets the flag, after which the menu
         * getters return an object without "items".
         */
        private void loadXMLMenudatas() {
		try {
		    currentLicense = DCCommonUtil.getInstance().getDCLicense();
		    String home = ServiceDeskUtil.getInstance().getServerHomeDir();
		    String dcMenuXml = home + File.separator + dcmenupath;
		    dcMenusJson = loadXMLMenudatas(dcMenuXml);
		    String dcMdmMenuXml = home + File.separator + dcmdmmenupath;
		    dcMDMMenusJson = loadXMLMenudatas(dcMdmMenuXml);
		    isMenuJsonsPopulated = Boolean.TRUE;
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
    
	public void resetDCMenuMap() {
		dcMenusJson = new JSONObject();
	 	dcMDMMenusJson = new JSONObject();
        	isMenuJsonsPopulated =  Boolean.FALSE;
        	actionURLMap = Collections.synchronizedMap(new HashMap<String, String>()); 
	}

        /**
         * Returns {"menus": [...]} taken from the DCMenus root. It returns an empty object when
         * the file is absent or when any step throws, for example when getJSONArray meets a single
         * item that org.json turned into an object instead of an array.
         */
        public JSONObject loadXMLMenudatas(String xmlFile) {
                try {
		    File file =  new File(xmlFile);                                        
                    if(file.exists()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are disabled, so parsing does not fetch outside content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(xmlFile);
			Node dcMenuNode = doc.getDocumentElement();
			JSONObject dcMenuObject = convertXmlNodeToJsonObject(dcMenuNode);

			JSONArray menus = dcMenuObject.getJSONObject("DCMenus").getJSONArray("DCMenuItems");

			if(currentLicense.equalsIgnoreCase("TOOLSADDON")) {
                                // for TOOLSADDON the DC_ADMIN menu lists the items of ADMIN_GS directly in place of ADMIN_GS
 				for(int i=0;i<menus.length();i++) {
                                        JSONObject menu = menus.getJSONObject(i);
					String name = menu.getString("name");
                                        if(name.equals("DC_ADMIN")) {
                                            if(menu.has("DCMenuItems")) {
				 		JSONArray menuItems = menu.getJSONArray("DCMenuItems");
				 		for(int j=0;j<menuItems.length();j++) {
							JSONObject subMenu = menuItems.getJSONObject(j);
							String menuName = subMenu.getString("name");
							if(menuName.equals("ADMIN_GS")) {
							   if(subMenu.has("DCMenuItems")) {
							        JSONArray subMenuItems = subMenu.getJSONArray("DCMenuItems");
								for(int k=0;k<subMenuItems.length();k++) {
                                                                    JSONObject subMenuItem1 = subMenuItems.getJSONObject(k);
                                                                    // The children are appended after the existing
                                                                    // items, so index j still points at ADMIN_GS when it
                                                                    // is removed: [A, ADMIN_GS{x,y}, B] becomes [A, B,
                                                                    // x, y].
                                                                    menuItems.put(subMenuItem1);
							        }
								menuItems.remove(j);
								menu.put("DCMenuItems",menuItems);
							   }
							   break;
							}
				 		}
                                                // Only the first DC_ADMIN menu is processed.
                                                break;
                                            } 
					}
				}
			}
			return  new JSONObject().put("menus",menus);
		      }
                      
		} catch (Exception e){
		    e.printStackTrace();
		}
		return  new JSONObject();
	}

	/**
	 * Keeps only the top-level items that filterMenuJson returns with an id, and returns {"items":
	 * [...]}. If the menus key is missing, it returns an empty object.
	 */
	public JSONObject getDCMenuJson(HttpServletRequest request) {
                JSONObject filterMenuJson = new JSONObject();
		if(!isMenuJsonsPopulated) {
		      loadXMLMenudatas();
		}
		JSONArray filteredMenus = new JSONArray();
		try	{
			JSONArray dcMenusArray = dcMenusJson.getJSONArray("menus");
		        int len = dcMenusArray.length();
		        for(int i=0;i<len;i++) {
			   JSONObject dcMenuJson = dcMenusArray.getJSONObject(i);
                           JSONObject menusJson  = filterMenuJson(dcMenuJson, request);
			   if(menusJson.has("id")) {
			      filteredMenus.put(menusJson);
			   }
			}
			filterMenuJson.put("items",filteredMenus);
		} catch (Exception e)	{
		} 
			return filterMenuJson;
	}

        public JSONObject getDCMDMMenuJson(HttpServletRequest request) {
                JSONObject filterMenuJson = new JSONObject();
		if(!isMenuJsonsPopulated) {
		      loadXMLMenudatas();
                }
		JSONArray filteredMenus = new JSONArray();
		try	{
			JSONArray dcMenusArray = dcMDMMenusJson.getJSONArray("menus");
		        int len = dcMenusArray.length();
		        for(int i=0;i<len;i++) {
			   JSONObject dcMDMMenuJson = dcMenusArray.getJSONObject(i);
                           JSONObject menusJson = filterMenuJson(dcMDMMenuJson, request);
			   if(menusJson.has("id")) {
			      filteredMenus.put(menusJson);
			   }
			}
			filterMenuJson.put("items",filteredMenus);
               	} catch (Exception e) {
		} 
		return filterMenuJson;
	}

	/**
	 * Each item needs role, url, name and i18n keys, plus license under TOOLSADDON. A missing key
	 * throws inside the try and drops the item, though maps filled before the failure keep their
	 * entries. Children are filtered before the parent's own entries are recorded.
	 */
	public JSONObject filterMenuJson(JSONObject menuJson, HttpServletRequest request) {
                JSONObject filterMenuObject = new JSONObject();
                try {
		  if(isValidRole(request,menuJson.getString("role"))) {
		     // The license key is read only under a TOOLSADDON license; otherwise items with any
		     // license pass.
		     if(currentLicense.equalsIgnoreCase(toolsAddon) && !menuJson.getString("license").equalsIgnoreCase(toolsAddon)) {
			return filterMenuObject;
		     }
		     if(menuJson.has("DCMenuItems")) {
		          JSONArray filterItemsArray = new JSONArray();
			  JSONArray menus = menuJson.optJSONArray("DCMenuItems");
			  // org.json yields an object instead of an array when there is a single child, so it
			  // is wrapped here.
			  if(menus == null) {
			      menus = new JSONArray().put(menuJson.getJSONObject("DCMenuItems"));
			  }
		          int len = menus.length();
		          for(int i=0;i<len;i++) {
			      JSONObject itemJson = menus.getJSONObject(i);
                              JSONObject filterItemJson = filterMenuJson(itemJson, request);
			      if(filterItemJson.has("id")) {
			         filterItemsArray.put(filterItemJson);
			      }
			  }
			  filterMenuObject.put("items",filterItemsArray);
		     }
		     String actionUrl = menuJson.getString("url");
		     String actionName = menuJson.getString("name");
                     actionURLMap.put(actionName, actionUrl);
                     if(menuJson.has("descriptiveName")) {
					descMap.put(menuJson.getString("name"), menuJson.getString("descriptiveName"));
                     }
                     // Each accepted name is recorded here only once.
                     if(menuJson.has("isAllCustomer") && Boolean.parseBoolean((menuJson.getString("isAllCustomer")))) {
				synchronized (allCustomer) {
				    if(!allCustomer.contains(menuJson.getString("name"))) {
					allCustomer.add(menuJson.getString("name"));
				    }
				}
                     }
		     filterMenuObject.put("id", menuJson.getString("name"));
		     filterMenuObject.put("i18n_key", menuJson.getString("i18n"));
		   } 
		} catch (Exception e) {}
		return filterMenuObject;
	}

	/**
	 * Only a DCGuest user is refused, and only for items whose role is DCAdmin in any letter case.
	 */
	public boolean isValidRole(HttpServletRequest request,String role) {
		if(request.isUserInRole("DCGuest") && role.equalsIgnoreCase("DCAdmin")) {
                   return false;
		}
		return true;
	}

        /**
         * A null or unrecorded name falls back to the home page path.
         */
        public String getSelectedMenuURL(String selectedMenuName) {
                String url = null;
                try {
                    url = actionURLMap.get(selectedMenuName);
                    if(url == null) {
                	   url = "homePage.do?actionToCall=homePageDetails";
                    }
		} catch (Exception e) {}
		return url;
	}


	/**
	 * Appends "?jumpto=true&integrationMode=true", so jumpUrl must not already have a query
	 * string; the caller's buffer is modified before a new buffer holding the ticketed URL is
	 * returned.
	 */
	public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl) throws Exception {
	     
             String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
	     Long loginID = ServiceDeskUtil.getInstance().getLoginId();
	     String doaminName = ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
	     doaminName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
	     SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
	     // The domain passed here is the one returned by DCPluginUtil on the line above.
	     sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, doaminName);
	     String sessionID = request.getSession().getId();
	     jumpUrl.append("?jumpto=true");
	     jumpUrl.append("&integrationMode=true");
	     String finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(jumpUrl.toString(), sessionID);
                jumpUrl = new StringBuffer(finalURL);
	     return jumpUrl; 
	}

	/**
	 * Serializes the node with an identity Transformer, then parses the text with org.json, where
	 * repeated sibling elements become arrays; returns an empty object on failure.
	 */
	public JSONObject convertXmlNodeToJsonObject (Node node) {
	      String xmlString = null;
	      JSONObject obj =  new JSONObject();
	      try {
                 StringWriter writer = new StringWriter();
		 StreamResult result = new StreamResult(writer);
		 Transformer xformer =   TransformerFactory.newInstance().newTransformer();
		 DOMSource source = new DOMSource(node);
	         xformer.transform(source, result);
		 xmlString = writer.toString();
                 obj = XML.toJSONObject(xmlString);
	     } catch(Exception ex) {
	       ex.printStackTrace();
            }
            return obj;
        }

        public boolean isAccountBasedPage(String selectedMenuName) {
		// Always false, so callers store "false" for isAccountBased.
		return false;
	}

        public String getDescriptiveName(String selectedMenuName) {
		// Returns null for a name that had no descriptiveName or has not been filtered yet.
		return descMap.get(selectedMenuName);
	}

        public boolean isAllCustomer(String selectedMenuName) {
		synchronized (allCustomer) {
		    return allCustomer.contains(selectedMenuName);
		}
	}
}
