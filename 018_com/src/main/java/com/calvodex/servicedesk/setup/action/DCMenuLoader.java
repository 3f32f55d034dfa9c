/*
 * Loads two XML menu files from the server's extracted conf folder into nested ordered maps held
 * in static fields, and answers lookups on them. A single lazily created instance parses both
 * files when it is built, and the getters parse again while the populated flag is false: after a
 * failed load or after resetDCMenuMap. getNodeList turns each menu element into a map of its leaf
 * fields plus a sub-map of child items. getSelectedMenuMap and getSelectedMenuMapExt search that
 * tree depth first for a menu name, and getSelectedMenuURL turns the match into a URL.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DCMenuLoader { 
	 public static DCMenuLoader dcMenuLoader = null;
	 /**
	  * Top-level menus keyed by each item's name field, in file order; static, so all callers
	  * share one tree until resetDCMenuMap swaps it.
	  */
	 private static LinkedHashMap dcMenusMap =  new LinkedHashMap();
	 private static LinkedHashMap dcMDMMenusMap =  new LinkedHashMap();
	 private static String dcmenupath = "applications" + File.separator + "extracted" + File.separator + "AdventNetServiceDesk.eear"+ File.separator + "AdventNetHelpDesk.ear"+File.separator+"conf"+File.separator+"dc-menus.xml";
	 private static String dcmdmmenupath = "applications" + File.separator + "extracted" + File.separator + "AdventNetServiceDesk.eear"+ File.separator + "AdventNetHelpDesk.ear"+File.separator+"conf"+File.separator+"dc-mdm-menus.xml";
	 private String currentLicense = "";
	 private final  String toolsAddon = "TOOLSADDON";
	 private boolean isMenuMapsPolulated = false;
	 
	 private DCMenuLoader(){
		 loadXMLMenudatas(); 
	 }
	 
	 /**
	  * Synchronized so concurrent first calls build only one instance, and the parse in the
	  * constructor runs inside that lock.
	  */
	 public static synchronized DCMenuLoader getInstance(){
		if (dcMenuLoader == null) {
			dcMenuLoader = new DCMenuLoader();
		}
		return dcMenuLoader;
	 }
	 
	 private void loadXMLMenudatas(){
		 try {
			 // Read before parsing, because getNodeList compares each item's license field with
			 // it.
			 currentLicense = DCCommonUtil.getInstance().getDCLicense();
			 String home =ServiceDeskUtil.getInstance().getServerHomeDir();
			 String dcMenuXml = home+File.separator+dcmenupath;
			 loadXMLMenudatas(dcMenuXml, dcMenusMap);
			 String dcMdmMenuXml = home+File.separator+dcmdmmenupath;
			 loadXMLMenudatas(dcMdmMenuXml, dcMDMMenusMap);
			 
			 // With the tools add-on license, the children of ADMIN_GS replace the children of
			 // DC_ADMIN, lifting that group one level up. If any of those levels is absent, the
			 // lookup throws, the catch prints it, and the flag stays false so the next getter
			 // call reloads.
			 if(currentLicense.equalsIgnoreCase(toolsAddon)){
				 LinkedHashMap firstLevel = (LinkedHashMap)dcMenusMap.get("DC_ADMIN");
				 LinkedHashMap secondLevel = (LinkedHashMap)firstLevel.get("DCMenuItems");
				 LinkedHashMap thirdLevel = (LinkedHashMap)secondLevel.get("ADMIN_GS");
				 LinkedHashMap forthLevel = (LinkedHashMap)thirdLevel.get("DCMenuItems");
				 
				 if(forthLevel != null){
					 firstLevel.put("DCMenuItems",forthLevel);
				 }				 
			 } 
		
			 isMenuMapsPolulated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	 }

	 /**
	  * Only clears the maps; the next getDCMenuMap or getDCMDMMenuMap call rebuilds them.
	  * getSelectedMenuURL reads the fields directly and sees empty maps until then.
	  */
	 public synchronized void resetDCMenuMap(){
		 	dcMenusMap =  new LinkedHashMap();
		 	dcMDMMenusMap =  new LinkedHashMap();
		 	isMenuMapsPolulated = false;
		}
	 
	 /**
	  * A missing file leaves menusMap untouched. getElementsByTagName returns every DCMenuItems
	  * element, nested ones included; isFirstTime keeps nested ones off the top-level map, since
	  * recursion reaches them instead.
	  */
	 public void loadXMLMenudatas(String xmlFile, LinkedHashMap menusMap) {
		 try {
			 	File file = new File(xmlFile);
			 	if(file.exists()){
			 		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 		// do not resolve external entities while parsing the menu file
			 		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 		factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc =  builder.parse(xmlFile);
					NodeList nodeLst = doc.getElementsByTagName("DCMenuItems");
					getNodeList(nodeLst, menusMap, true);
			 	}
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	 }
	 public synchronized LinkedHashMap getDCMenuMap(){
		 if (!isMenuMapsPolulated) {
				loadXMLMenudatas();
		 }
		 return dcMenusMap;
	 }
	 
	 public synchronized LinkedHashMap getDCMDMMenuMap(){
		 	if (!isMenuMapsPolulated) {
				loadXMLMenudatas();
			}
		 	return dcMDMMenusMap;
	 }
	 /**
	  * A node with more than one child node (whitespace text counts) is an item whose children are
	  * parsed recursively into a fresh map; a one-child element is a leaf stored as name to text.
	  * Example:
	  * <DCMenus><DCMenuItems><name>A</name><DCMenuItems><name>B</name></DCMenuItems></DCMenuItems></DCMenus>
	  * gives {A={name=A, DCMenuItems={B={name=B}}}}.
	  */
	 private LinkedHashMap getNodeList(NodeList nodeLst, LinkedHashMap sourceMap, boolean isFirstTime) throws Exception{
		 LinkedHashMap dcMenuMap =  new LinkedHashMap();
		 LinkedHashMap nodeMap =  new LinkedHashMap();
		 try {
				for (int s = 0; s < nodeLst.getLength(); s++) {
					Node fstNode = nodeLst.item(s);
					NodeList childNodes = fstNode.getChildNodes();
					String nodeName = fstNode.getNodeName();
					int len = childNodes.getLength();
					if( len > 1){
						dcMenuMap =  new LinkedHashMap();
						nodeMap = getNodeList(childNodes, dcMenuMap, false);
						Node parentNode = fstNode.getParentNode();
						String parenNodeName = parentNode.getNodeName();
						// The first item with a given name wins, and empty maps are dropped.
						if(parenNodeName != null && parenNodeName.equalsIgnoreCase("DCMenus")){
							if(sourceMap.get(nodeMap.get("name")) == null && !nodeMap.isEmpty()){
								sourceMap.put(nodeMap.get("name"), nodeMap);
							}
						}else{
							// Nested items are grouped under the parent element's name, so
							// siblings share one sub-map; in the top-level call that sub-map is
							// built but never attached.
							LinkedHashMap subMenuMap = (LinkedHashMap)sourceMap.get(parenNodeName);
							if(subMenuMap == null){
								subMenuMap = new LinkedHashMap();
							}
							if(subMenuMap.get(nodeMap.get("name")) == null && !nodeMap.isEmpty()){
								subMenuMap.put(nodeMap.get("name"), nodeMap);
							}
							if(sourceMap.get(parenNodeName) == null && !isFirstTime && !subMenuMap.isEmpty()){
								sourceMap.put(parenNodeName, subMenuMap);
							}
						}					
					}
					else if (fstNode.getNodeType() == Node.ELEMENT_NODE) {
	
						Element fstElmnt = (Element) fstNode;
						NodeList lstNm = fstElmnt.getChildNodes();
						// A leaf with no children throws here; the catch prints it and the rest of
						// this node list is skipped.
						String nodeValue = lstNm.item(0).getNodeValue();
						sourceMap.put(nodeName, nodeValue);
						// Under the tools add-on license, an item licensed otherwise loses the
						// fields gathered so far; later siblings fill the new map, and an empty
						// result is dropped by the isEmpty checks above.
						if(nodeName.equalsIgnoreCase("license") && currentLicense.equalsIgnoreCase(toolsAddon) && !nodeValue.equalsIgnoreCase(toolsAddon)){
							sourceMap = new LinkedHashMap();
						}
					}
				}
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 // Returns the possibly replaced map, which is why callers use the return value.
		 return sourceMap;
	}
	
	 public boolean isValidRole(HttpServletRequest request,String role){
		 if(request.isUserInRole("DCGuest") && role.equalsIgnoreCase("DCAdmin")){
			 return false;
		 }
		 return true;
	 }
	 
	 /**
	  * Depth-first in insertion order; the first match wins. Under a DCMenuItems key it recurses
	  * directly, otherwise it searches that item's children. A value that is not a map, or any
	  * other exception, ends the search with null.
	  */
	 public LinkedHashMap getSelectedMenuMap(LinkedHashMap sourceMap, String selectedMenuName){
		 try {
			 	LinkedHashMap menuMap = null;
			
			 	if(sourceMap.containsKey(selectedMenuName)){
				 	return (LinkedHashMap) sourceMap.get(selectedMenuName);
				}
				Iterator itr = sourceMap.keySet().iterator();
				
				while(itr.hasNext()) {
					String key = (String) itr.next();
					LinkedHashMap valueMap = (LinkedHashMap) sourceMap.get(key);
					if (key.equalsIgnoreCase("DCMenuItems")) {
						menuMap = getSelectedMenuMap(valueMap, selectedMenuName);
					} else {
						menuMap = getSelectedMenuMapExt(valueMap, selectedMenuName);
					}
					if (menuMap != null) { 
						return menuMap ;
					}
				}
			
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 return null;
	 }
	 
	 private LinkedHashMap getSelectedMenuMapExt(LinkedHashMap valueMap, String selectedMenuName) throws Exception{

			LinkedHashMap DCMenuItemsMap = (LinkedHashMap) valueMap.get("DCMenuItems");

			if (DCMenuItemsMap != null) {

				if (DCMenuItemsMap.containsKey(selectedMenuName)) {
					return  (LinkedHashMap) DCMenuItemsMap.get(selectedMenuName);
				}

				Iterator itr = DCMenuItemsMap.keySet().iterator();

				while (itr.hasNext()) {
					LinkedHashMap menuMap = null;
					String key = (String) itr.next();
					LinkedHashMap selectedMenuNameMap = (LinkedHashMap) DCMenuItemsMap.get(key);
					if (key.equalsIgnoreCase("DCMenuItems")) {
						menuMap = getSelectedMenuMap(selectedMenuNameMap, selectedMenuName);
					} else {
						menuMap = getSelectedMenuMapExt(selectedMenuNameMap, selectedMenuName);
					}
					if (menuMap != null) { 
						return menuMap;
					}
				}
			}
			return null;

		}
	
	 /**
	  * Main menus are searched before MDM menus; no match gives the home page URL, while a match
	  * without a url field gives null.
	  */
	 public String getSelectedMenuURL(String selectedMenuName){
		 LinkedHashMap propertiesMap = getSelectedMenuMap(dcMenusMap, selectedMenuName);
		 if(propertiesMap == null){
			 propertiesMap = getSelectedMenuMap(dcMDMMenusMap, selectedMenuName);
		 }
		 if(propertiesMap == null){
			 return "homePage.do?actionToCall=homePageDetails";
		 }
		 
		 String url = (String)propertiesMap.get("url");
		 return url;
	 }
	 
	 /**
	  * Ensures the logged-in user has an authentication ticket, then returns a new buffer with the
	  * jump flags and the session's ticket appended. The passed buffer is also changed, and it
	  * must hold no query string yet, since ? is appended.
	  */
	 public static StringBuffer getDCJumpToURL(HttpServletRequest request, HttpServletResponse response,StringBuffer jumpUrl) throws Exception{
			String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
			Long loginID = ServiceDeskUtil.getInstance().getLoginId();
			ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
			String doaminName=DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
			SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
			sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, doaminName);
			String sessionID = request.getSession().getId();
			jumpUrl.append("?jumpto=true");
			jumpUrl.append("&integrationMode=true");
			String finalURL = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(jumpUrl.toString(),  sessionID);
			jumpUrl = new StringBuffer(finalURL);
			return jumpUrl;
		}
	
}
