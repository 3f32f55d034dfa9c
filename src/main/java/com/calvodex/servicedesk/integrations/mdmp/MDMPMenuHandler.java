/*
 * Builds menu trees for an integration page from two sources. The first is a local XML file under
 * the server home, converted to JSON and filtered by user role and license. The second is a JSON
 * menu fetched from a remote MDM service through MDMSDPUtil. Both filter passes walk their trees
 * recursively, keep only nodes that come back with an "id", and record each kept node's name and
 * url in one shared static map that getSelectedMenuURL later reads. getInstance supplies a single
 * instance whose constructor loads the XML, and lazy flags retry the XML load or the remote fetch
 * until one attempt gets through. setMDMPURLParams separately turns a jump URL into a ticketed URL
 * for the current login.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

public class MDMPMenuHandler {

    private static final Logger LOGGER = Logger.getLogger(MDMPMenuHandler.class.getName());

    /**
     * Holds the single instance that getInstance creates lazily; it is public and static, so any
     * code can read it directly, including before creation.
     */
    public static MDMPMenuHandler mdmpMenuHandler = null;
    /**
     * Relative to the server home directory; loadXMLMenudatas joins the two with the platform
     * separator.
     */
    private static final String MDMP_MENU_PATH = "conf" + File.separator + "mdmp-menus.xml";
    /**
     * Set from the license lookup on each XML load and compared case-insensitively with toolsAddon
     * in filterMenuJson.
     */
    private String currentLicense = "";
    private final String toolsAddon = "TOOLSADDON";
    /**
     * Holds {"menus": [...]} from the XML file, or an empty object when the file is missing or
     * cannot be parsed.
     */
    private static JSONObject mdmpMenuSDPJSON = new JSONObject();
    /**
     * Filtered tree from the MDM service, shaped as {"items": [...]}; it is replaced only after a
     * 200 response parses.
     */
    private static JSONObject mdmpMenuJSON = new JSONObject();
    /**
     * Maps menu name to action URL and is filled as a side effect of both filter passes; a later
     * node with the same name replaces the earlier URL.
     */
    private static Map<String, String> actionURLMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * Set once a load gets past the license and home-directory lookups, even if the file itself
     * was absent, so a missing file is not retried.
     */
    private boolean isMenuJsonsPopulated = false;
    /**
     * Stays false until a 200 response parses, so getMenusFromMDM repeats the remote call on every
     * request until then.
     */
    private boolean isMenuJsonFetch = false;
    /**
     * Returned by getSelectedMenuURL for any name that is not in actionURLMap.
     */
    public static final String MDMP_HOME_URL = "mdmTab.do?actionToCall=showHomePage";

    /**
     * Runs the XML load once at creation, so callers of getInstance normally find the menu data
     * already cached.
     */
    private MDMPMenuHandler() {
        loadXMLMenudatas();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and load the XML once.
     */
    public static synchronized MDMPMenuHandler getInstance() {
        if(mdmpMenuHandler == null) {
            mdmpMenuHandler = new MDMPMenuHandler();
        }
        return mdmpMenuHandler;
    }

    /**
     * Rewrites jumpUrl in place: a ticket is created for the current user, the two query flags are
     * appended, and the whole buffer is then replaced by the ticketed URL.
     */
    public void setMDMPURLParams(HttpServletRequest request, HttpServletResponse response, StringBuffer jumpUrl)  throws Exception{
        String sdpUserName = ServiceDeskUtil.getInstance().getLoginName();
        Long loginID = ServiceDeskUtil.getInstance().getLoginId();
        String domainNameId = ServiceDeskUtil.getInstance().getDomainNameForUserId(loginID);
        String domainName = DCPluginUtil.getInstance().getLoginUserDomainName(loginID);
        SDPAuthenticationUtil sdpAuthenticationUtil = SDPAuthenticationUtil.getInstance();
        sdpAuthenticationUtil.checkAndCreateTicket(request, response, sdpUserName, domainName);
        // getSession() creates a session when the request has none, so a session id is always
        // available here.
        String sessionID= request.getSession().getId();
        // The '?' is written unconditionally, so jumpUrl is expected to arrive without a query
        // string.
        jumpUrl.append("?jumpto=true"); //NO I18N
        jumpUrl.append("&integrationMode=true"); //NO I18N
        String ticketedUrl = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(jumpUrl.toString(),sessionID);
        // Clearing and refilling the buffer keeps the caller's object, which is how the result is
        // handed back.
        jumpUrl.setLength(0);
        jumpUrl.append(ticketedUrl);
    }

    /**
     * Returns {"items": [...]} holding each top-level XML menu that passes filterMenuJson; if the
     * XML produced no "menus" array, the exception is swallowed and an empty object without
     * "items" comes back.
     */
    public JSONObject getMDMPMenuJson(HttpServletRequest request) {
        JSONObject filterMenuJson = new JSONObject();
        // Retries the XML load when the constructor's attempt stopped before setting the flag.
        if(!isMenuJsonsPopulated) {
            loadXMLMenudatas();
        }
        JSONArray filteredMenus = new JSONArray();
        try {
            JSONArray mdmpMenusArray = mdmpMenuSDPJSON.getJSONArray("menus");
            int len = mdmpMenusArray.length();
            for (int i = 0; i < len; i++) {
                // This local name hides the static field of the same name only inside the loop;
                // the field itself is not changed here.
                JSONObject mdmpMenuSDPJSON = mdmpMenusArray.getJSONObject(i);
                JSONObject menuJSON = filterMenuJson(mdmpMenuSDPJSON, request);
                if(menuJSON.has("id")){   //NO I18N
                    filteredMenus.put(menuJSON);
                }
            }
            filterMenuJson.put("items", filteredMenus); //NO I18N
        } catch (Exception e) {
            //No need to add the code
        }
        return filterMenuJson;
    }

    /**
     * Returns a node with id, i18n_key and displayname, plus an items array of passing children
     * when MDMPMenuItems exists. Because && short-circuits, the license key is read only when the
     * current license is TOOLSADDON. For example, a current license of "ToolsAddon" with a menu
     * license of "Basic" drops the menu, while any other current license never reads it.
     */
    public JSONObject filterMenuJson(JSONObject menuJSON, HttpServletRequest request) {
        JSONObject filterMenuObject = new JSONObject();
        try {
            // A menu passes only if the role check allows it and, when the current license is
            // TOOLSADDON, the menu's own license is also TOOLSADDON. A missing role, license, url,
            // name, i18n or descriptiveName key throws and is logged, and the empty result has no
            // "id", so the caller drops it.
            if(isValidRole(request, menuJSON.getString("role")) && (!currentLicense.equalsIgnoreCase(toolsAddon) || menuJSON.getString("license").equalsIgnoreCase(toolsAddon))) { // No I18n
                // Children are filtered first, recursively; a parent whose children are all
                // rejected still passes, with an empty items array.
                if(menuJSON.has("MDMPMenuItems")) { // No I18n
                    JSONArray filterItemsArray = new JSONArray();
                    JSONArray menus = menuJSON.getJSONArray("MDMPMenuItems");   //NO I18N
                    int len = menus.length();
                    for(int i = 0; i < len; i++) {
                        JSONObject itemJson = menus.getJSONObject(i);
                        JSONObject filterItemJson = filterMenuJson(itemJson, request);
                        if(filterItemJson.has("id")){   //NO I18N
                            filterItemsArray.put(filterItemJson);
                        }
                    }
                    filterMenuObject.put("items", filterItemsArray); //NO I18N
                }
                // Child URLs are already in actionURLMap at this point, so if this node then fails
                // on a missing key, its children stay mapped even though the node itself is
                // dropped.
                String actionUrl = menuJSON.getString("url");
                String actionName = menuJSON.getString("name");
                actionURLMap.put(actionName, actionUrl);
                filterMenuObject.put("id", menuJSON.getString("name")); //NO I18N
                filterMenuObject.put("i18n_key", menuJSON.getString("i18n")); //NO I18N
                filterMenuObject.put("displayname", menuJSON.getString("descriptiveName")); //NO I18N
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while filtering the MDMP menu JSON", e);
        }
        return filterMenuObject;
    }

    /**
     * Denies only a user in role MDMPGuest asking for a menu whose role equals MDMPAdmin ignoring
     * case, so role "mdmpadmin" gives false for a guest; every other pair, including unknown role
     * strings, gives true.
     */
    public boolean isValidRole(HttpServletRequest request, String role) {
        if (request.isUserInRole("MDMPGuest") && role.equalsIgnoreCase("MDMPAdmin")) {  // No I18n
            return false;
        }
        return true;
    }

    /**
     * Only a failure of the license or home-directory lookup leaves the populated flag false,
     * because the file loader below catches its own errors and returns an empty object.
     */
    private void loadXMLMenudatas() {
        try {
            currentLicense = DCCommonUtil.getInstance().getDCLicense();
            String home = ServiceDeskUtil.getInstance().getServerHomeDir();
            String mdmpMenuXml = home + File.separator + MDMP_MENU_PATH;
            mdmpMenuSDPJSON = loadXMLMenudatas(mdmpMenuXml);
            isMenuJsonsPopulated = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses the file into a DOM, converts the root element to JSON, and keeps only the array
     * under MDMPMenus.MDMPMenuItems, wrapped as {"menus": [...]}; a missing file or any failure
     * yields an empty object.
     */
    public JSONObject loadXMLMenudatas(String xmlFile) {
        try {
            File file = new File(xmlFile);
            if (file.exists()) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities while parsing
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // setFeature throws ParserConfigurationException on a parser that does not
                // recognise a feature; that lands in the catch below and gives an empty result.
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setXIncludeAware(false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc  = builder.parse(xmlFile);
                Node mdmpMenuNode = doc.getDocumentElement();
                JSONObject mdmpMenuObject = convertXmlNodeToJsonObject(mdmpMenuNode);
                // org.json's XML conversion keys the object by the root tag, hence the MDMPMenus
                // lookup; the MDMPMenuItems children must have become a JSON array for
                // getJSONArray to succeed.
                JSONArray menus  =  mdmpMenuObject.getJSONObject("MDMPMenus").getJSONArray("MDMPMenuItems");
                return new JSONObject().put("menus", menus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Serializes the node back to XML text with a default Transformer and lets org.json convert
     * that text; any failure is printed and an empty object is returned.
     */
    public JSONObject convertXmlNodeToJsonObject(Node node){
        String xmlString = null;
        JSONObject obj = new JSONObject();
        try {
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(node);
            xformer.transform(source, result);
            xmlString = writer.toString();
            obj = XML.toJSONObject(xmlString);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return obj;
    }

    /**
     * Looks up a name recorded by either filter pass; a name that was never filtered, null
     * included, falls back to MDMP_HOME_URL.
     */
    public String getSelectedMenuURL(String selectedMenuName) {
        String url = null;
        try {
            url = actionURLMap.get(selectedMenuName);
            if(url == null) {
                url = MDMP_HOME_URL;
            }
        }catch (Exception e) {
            //No need to add the code
        }
        return url;
    }

    /**
     * Serves the cached MDM items and fetches only while no fetch has succeeded; a failed fetch
     * returns error "commonerror" with no items array, since the cache is still the initial empty
     * object.
     */
    public JSONObject getMenusFromMDM(HttpServletRequest request){
        JSONObject responseJSON = new JSONObject();
        if(!isMenuJsonFetch){
            responseJSON  = fetchMDMMenus(responseJSON);
        }
        JSONArray filteredMenus = new JSONArray();
        try {
            responseJSON.put("items", mdmpMenuJSON.optJSONArray("items"));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while handling parsed JSON from MDM", e);
        }
        return responseJSON;
    }

    /**
     * A 200 status parses responseBody and replaces the cache; any other status or an exception
     * adds error "commonerror" to responseJSON and leaves the flag false, so the next call
     * retries.
     */
    private JSONObject fetchMDMMenus(JSONObject responseJSON) {
        try {
            String mdmIdentifier = "sdp_menu";
            JSONObject menuResponse = MDMSDPUtil.getInstance().requestMDM(mdmIdentifier, null, 0);
            if(menuResponse.optInt("statusCode") == HttpServletResponse.SC_OK){
                String menusFetchedStr = menuResponse.optString("responseBody");
                // Throws if responseBody is not a JSON object; the catch below reports that as
                // commonerror.
                JSONObject menusFetched = new JSONObject(menusFetchedStr);
                if (menusFetched != null) {
                    mdmpMenuJSON = filterMDMMenuJson(menusFetched);
                    isMenuJsonFetch = true;
                }
            } else {
                responseJSON.put("error", "commonerror");
            }
        } catch (Exception e) {
            isMenuJsonFetch = false;
            responseJSON.put("error", "commonerror");
            LOGGER.log(Level.SEVERE, "Error while getting response from MDM{0}", e);
        }
        return responseJSON;
    }

    /**
     * Recursively mirrors the MDM tree with no role or license check, mapping mdmpmenuitems,
     * submenuitems and featureitems all to items. When a node has more than one of these, each
     * later block overwrites items, so featureitems wins over submenuitems, which wins over
     * mdmpmenuitems.
     */
    public JSONObject filterMDMMenuJson(JSONObject menuJson) {
        JSONObject filterMenuObject = new JSONObject();
        try {
            if(menuJson.has("mdmpmenuitems")) { // No I18n
                JSONArray filterItemsArray = new JSONArray();
                JSONArray menus = menuJson.getJSONArray("mdmpmenuitems");   //NO I18N
                int len = menus.length();
                for(int i = 0; i < len; i++) {
                    JSONObject itemJson = menus.getJSONObject(i);
                    JSONObject filterItemJson = filterMDMMenuJson(itemJson);
                    if(filterItemJson.has("id")){   //NO I18N
                        filterItemsArray.put(filterItemJson);
                    }
                }
                filterMenuObject.put("items", filterItemsArray); //NO I18N
            }
            if (menuJson.has("submenuitems")){
                JSONArray filterSubItemsArray = new JSONArray();
                JSONArray menus = menuJson.getJSONArray("submenuitems");   //NO I18N
                int len = menus.length();
                for(int i = 0; i < len; i++) {
                    JSONObject itemJson = menus.getJSONObject(i);
                    JSONObject filterSubItemJson = filterMDMMenuJson(itemJson);
                    if(filterSubItemJson.has("id")){   //NO I18N
                        filterSubItemsArray.put(filterSubItemJson);
                    }
                }
                filterMenuObject.put("items", filterSubItemsArray); //NO I18N
            }
            if(menuJson.has("featureitems")){
                JSONArray filterFeatureItemsArray = new JSONArray();
                JSONArray menus = menuJson.getJSONArray("featureitems");   //NO I18N
                int len = menus.length();
                for(int i = 0; i < len; i++) {
                    JSONObject itemJson = menus.getJSONObject(i);
                    JSONObject filterFeatureItemJson = filterMDMMenuJson(itemJson);
                    if(filterFeatureItemJson.has("id")){   //NO I18N
                        filterFeatureItemsArray.put(filterFeatureItemJson);
                    }
                }
                filterMenuObject.put("items", filterFeatureItemsArray); //NO I18N
            }
            // Any node missing url, name or displayname gets no id and is dropped by its parent.
            // The root response may lack them, because items is already set when the exception is
            // logged.
            String actionUrl = menuJson.getString("url");
            String actionName = menuJson.getString("name");
            actionURLMap.put(actionName, actionUrl);
            filterMenuObject.put("id", menuJson.getString("name")); //NO I18N
            filterMenuObject.put("displayname", menuJson.getString("displayname")); //NO I18N
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while parsing the JSON from MDM", e);
        }
        return filterMenuObject;
    }

}
