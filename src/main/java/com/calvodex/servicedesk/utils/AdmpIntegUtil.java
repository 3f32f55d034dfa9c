/*
 * Calls a remote user-directory management application that is registered as an associated app.
 * Each remote method builds a form-encoded POST body, sends it through
 * CommonUtil.getResponseObjectFromURL to a path under the app's base URL, and parses the reply as
 * JSON. getInstance must run before these calls, because it refreshes the shared static base URL
 * that every request path is appended to. Tokens come from getADAuthToken or from getAuthInfo,
 * which renews a stale token and returns the per-domain permission data that getAllowedDomains and
 * isActionAllowedForUser filter on. Every method except getInstance catches all exceptions, logs
 * them and returns an empty or null result instead of throwing.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class AdmpIntegUtil {
    private static Logger logger = Logger.getLogger(AdmpIntegUtil.class.getName());
    /**
     * Base URL of the associated app; it is null until getInstance runs, is overwritten on each
     * getInstance call, and is read by every remote method.
     */
    private static String admpUrl = null;
    private static JSONObject admpConfigurations = null;
    /**
     * Cached singleton. The first call may receive an instance registered with ServiceDeskUtil
     * under the ADMPINTEG_UTIL key, and falls back to a plain instance when none is returned.
     */
    private static AdmpIntegUtil admpUtil = null;
    /**
     * The instance is built only once, but the URL lookup runs on every call, so a changed app URL
     * takes effect at the next getInstance.
     */
    public static AdmpIntegUtil getInstance() throws Exception{
        if (admpUtil == null) {
            ServiceDeskUtil.getInstance();
            admpUtil = (AdmpIntegUtil) ServiceDeskUtil.getUtilClassInstance("ADMPINTEG_UTIL", null);
            if (admpUtil == null) {
                admpUtil = new AdmpIntegUtil();
            }
        }
        admpUrl = SDPAPIAssociatedApplicationsUtil.getInstance().getAppUrl("ADManager Plus");
        return admpUtil;
    }

    /**
     * Asks for a token for the user's login name in the given domain and adds a fresh handshake
     * key to the body. If the request or the parse fails, the result is an empty object rather
     * than null.
     */
    public JSONObject getADAuthToken(Long userId, String domainName) {
        JSONObject authObject = new JSONObject();
        try {
            String postContent;
            String handShakeKey;
            handShakeKey = HSKeyGenerator.getInstance().getKey();
            String loginName = ServiceDeskUtil.getInstance().getLoginNameFor(userId);
            postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY=" + handShakeKey + "&loginName=" + loginName + "&domainName=" + domainName;
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/RestAPI/GetAuthToken","POST",postContent);
            authObject = new JSONObject(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting authToken for userId :{0} and domainName :{1}", new Object[]{userId, domainName});
            e.printStackTrace();
        }
        return authObject;
    }

    /**
     * Creates one user and always returns an array of result objects. The array is empty only when
     * the request itself failed.
     */
    public JSONArray createADUser(String authToken, JSONObject userDetails, String domainName) {
        JSONArray resultObject = new JSONArray();
        try {
            String postContent;
            String handShakeKey;
            handShakeKey = HSKeyGenerator.getInstance().getKey();
            JSONArray usersDetails = new JSONArray();
            usersDetails.put(userDetails);
            // The single user is sent as a one-element array in inputFormat to the bulk-create
            // endpoint.
            postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY=" + handShakeKey + "&AuthToken=" + authToken + "&domainName=" + domainName +"&templateCategoryId=5&inputFormat=" + usersDetails.toString();
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/RestAPI/CreateBulkUser","POST",postContent);
            // The reply may be an array of results or a single object. A single object is wrapped
            // so the caller always gets an array, e.g. a reply {...} becomes [{...}].
            try{
                resultObject = new JSONArray(response);
            }
            catch (JSONException e){
                JSONObject resultObject1 = new JSONObject(response);
                resultObject.put(resultObject1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in creating admp user with user info:{0} ", new Object[]{userDetails.toString()});
            e.printStackTrace();
        }
        return resultObject;
    }
    
    /**
     * Unlike the RestAPI calls, these MobileAPI calls carry only the auth token and send no
     * product name or handshake key. Paging and search values are passed through exactly as given.
     */
    public JSONObject getADUsersList(String authToken, String domainName, String range, String refresh, String fromIndex, String searchText) {
        JSONObject usersList = new JSONObject();
        try {
            String postContent;
            postContent = "AuthToken=" + authToken + "&domainName=" + domainName +"&RANGE=" + range + "&refresh=" + refresh + "&FROM_INDEX=" + fromIndex + "&searchText=" + searchText;
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/MobileAPI/ADUserList","POST",postContent);
            usersList = new JSONObject(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting admp users list, domainName: {0}, range :{1}, fromIndex: {2} and searchText: {3}", new Object[]{domainName, range, fromIndex, searchText});
            e.printStackTrace();
        }
        return usersList;
    }
    
    /**
     * Needs no token. Unlike the other fetches, it returns null rather than an empty object when
     * the request or the parse fails.
     */
    public JSONObject getDomainsList() {
        JSONObject domainList = null;
        try {
            String postContent;
            postContent = "methodToCall=domainList";
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/MobileAPI/MobileLogin","POST",postContent);
            domainList = new JSONObject(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in get admp domain list");
            e.printStackTrace();
        }
        return domainList;
    }
    
    /**
     * Deletes the users listed in userDetails; the reply must be a JSON array, otherwise the parse
     * error is caught and an empty array is returned.
     */
    public JSONArray deleteADUser(String authToken, JSONArray userDetails, String domainName) {
        JSONArray resultObject = new JSONArray();
        try {
            String postContent;
            postContent = "AuthToken=" + authToken + "&domainName=" + domainName + "&inputFormat=" + userDetails.toString();
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/MobileAPI/DeleteUser","POST",postContent);
            resultObject = new JSONArray(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Admp Delete User, userDetails :{0} and domainName: {1}", new Object[]{userDetails.toString(), domainName});
            e.printStackTrace();
        }
        return resultObject;
    }
    
    public JSONArray resetADUserPassword(String authToken, JSONArray userDetails, String password, String mustChangePassword, String domainName) {
        JSONArray resultObject = new JSONArray();
        try {
            String postContent;
            // Only the password is URL-encoded, so characters such as & or = in it do not split
            // the form body. mustChangePassword is wrapped in double quotes, e.g.
            // mustChangePassword="true".
            postContent = "AuthToken=" + authToken + "&domainName=" + domainName + "&inputFormat=" + userDetails.toString() + "&pwd="+URLEncoder.encode(password, "UTF-8")+"&mustChangePassword=\""+mustChangePassword+"\"";
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/MobileAPI/ResetPwd","POST",postContent);
            resultObject = new JSONArray(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Admp Reset User Password, userDetails :{0} and domainName: {1}", new Object[]{userDetails.toString(), domainName});
            e.printStackTrace();
        }
        return resultObject;
    }
    
    public JSONArray enableDisableADUser(String authToken, JSONArray userDetails, String isEnable, String domainName) {
        JSONArray resultObject = new JSONArray();
        try {
            String postContent, url = admpUrl;
            postContent = "AuthToken=" + authToken + "&domainName=" + domainName + "&inputFormat=" + userDetails.toString()+ "&isEnable="+isEnable;
            // The endpoint is chosen by a case-insensitive match on "true". Any other value, such
            // as "yes", goes to DisableUser, while a null isEnable throws and yields an empty
            // array. The raw value is also sent in the body.
            if(isEnable.equalsIgnoreCase("true")){
                url += "/MobileAPI/EnableUser";
            }
            else{
                url += "/MobileAPI/DisableUser";
            }
            String response = CommonUtil.getInstance().getResponseObjectFromURL(url,"POST",postContent);
            resultObject = new JSONArray(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Enable/Disable ADMP Users, userDetails :{0} and domainName: {1}", new Object[]{userDetails.toString(), domainName});
            e.printStackTrace();
        }
        return resultObject;
    }
    
    /**
     * Same request shape as deleteADUser, aimed at the unlock endpoint.
     */
    public JSONArray unlockADUser(String authToken, JSONArray userDetails, String domainName) {
        JSONArray resultObject = new JSONArray();
        try {
            String postContent;
            postContent = "AuthToken=" + authToken + "&domainName=" + domainName + "&inputFormat=" + userDetails.toString();
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/MobileAPI/UnlockUser","POST",postContent);
            resultObject = new JSONArray(response);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Unlock ADMP Users, userDetails :{0} and domainName: {1}", new Object[]{userDetails.toString(), domainName});
            e.printStackTrace();
        }
        return resultObject;
    }
    
    /**
     * Reads the create-user menu from a local XML file and returns html_fields and mapping_fields,
     * each normalised to a JSON array.
     */
    public JSONObject getCreateUserFields(){
        JSONObject fieldsJson = new JSONObject();
        try {
            String findQuery = "menus>menu#name=create_user";
            // The path is resolved against the parent of the JVM working directory:
            // user.dir/../integration/resources/admp/conf/Admp.xml.
            String xmlPath = System.getProperty("user.dir")+File.separator+".."+File.separator+"integration"+File.separator+"resources"+File.separator+"admp"+File.separator+"conf"+File.separator+"Admp.xml";
            Document admpDoc = CommonUtil.getInstance().getXmlDocument(xmlPath);
            Node node = CommonUtil.getInstance().findElement(admpDoc,findQuery);
            JSONObject configurationJson = CommonUtil.getInstance().convertXmlNodeToJsonObject(node);
            // If the matched node converts without a menu key, getJSONObject throws, and an empty
            // object is returned.
            configurationJson = configurationJson.getJSONObject("menu");
            // html_fields holds JSON text. Its field entry is an array when there are several
            // fields and a bare object when there is one. Both forms are turned into an array,
            // e.g. {"field":{...}} becomes [{...}]. An empty string or a missing field key gives
            // an empty array.
            if(configurationJson.has("html_fields")){
                String htmlFields = configurationJson.getString("html_fields");
                if(!"".equals(htmlFields)){
                    JSONObject htmlFieldsJSON = new JSONObject(htmlFields);
                    if(htmlFieldsJSON.has("field")){
                        // If field is neither an array nor an object, html_fields is left unset.
                        Object fields = htmlFieldsJSON.get("field");
                        if(fields instanceof JSONArray){
                            fieldsJson.put("html_fields", htmlFieldsJSON.getJSONArray("field"));
                        }
                        else if(fields instanceof JSONObject){
                            JSONObject field = htmlFieldsJSON.getJSONObject("field");
                            JSONArray fieldsArr = new JSONArray();
                            fieldsArr.put(field);
                            fieldsJson.put("html_fields", fieldsArr);
                        }
                    }
                    else{
                        fieldsJson.put("html_fields", new JSONArray());
                    }
                }
                else{
                    fieldsJson.put("html_fields", new JSONArray());
                }
            }
            else{
                fieldsJson.put("html_fields", new JSONArray());
            }
            
            // Follows the same rules as html_fields, except that a missing mapping_fields key
            // stores an empty JSONObject instead of an empty array. An exception here leaves
            // html_fields already filled in the returned object.
            if(configurationJson.has("mapping_fields")){
                String mappingFields = configurationJson.getString("mapping_fields");
                if(!"".equals(configurationJson.getString("mapping_fields"))){
                    JSONObject mappingFieldsJSON = new JSONObject(mappingFields);
                    if(mappingFieldsJSON.has("field")){
                        Object fields = mappingFieldsJSON.get("field");
                        if(fields instanceof JSONArray){
                            fieldsJson.put("mapping_fields", mappingFieldsJSON.getJSONArray("field"));
                        }
                        else if(fields instanceof JSONObject){
                            JSONObject field = mappingFieldsJSON.getJSONObject("field");
                            JSONArray fieldsArr = new JSONArray();
                            fieldsArr.put(field);
                            fieldsJson.put("mapping_fields", fieldsArr);
                        }
                    }
                    else{
                        fieldsJson.put("mapping_fields", new JSONArray());
                    }
                }
                else{
                    fieldsJson.put("mapping_fields", new JSONArray());
                }
            }
            else{
                fieldsJson.put("mapping_fields", new JSONObject());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in reading Admp.xml file");
            e.printStackTrace();
        }
        return fieldsJson;        
    }
    
    /**
     * Builds the request's JSON by taking its details by id, wrapping them in a "Success" response
     * string and adding its resource info, then parsing the result. It returns null on any
     * failure, including a null entityId.
     */
    public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps){
        try{
            LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(entityId.toString());
            String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails, "Success");
            entityJSONString = SDPAPIRequestUtil.getInstance().getResourceInfoInJSON(entityId.toString(), entityJSONString);
            JSONObject jsonObject = new JSONObject(entityJSONString);
            return jsonObject;
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * domainObj maps domain names to flat names. A case-insensitive match on either the key or the
     * value returns the value, e.g. {"x.y":"XY"} with "X.Y" or "xy" gives "XY". With no match, the
     * input domain is returned unchanged.
     */
    public String getDomainFlatName(JSONObject domainObj, String domain) {
        String domainFlatName = domain;
        try {
            Iterator<String> keys = domainObj.keys();
            while(keys.hasNext()){
                String value = keys.next();
                String name = domainObj.getString(value);
                if(value.equalsIgnoreCase(domain) || name.equalsIgnoreCase(domain)){
                    domainFlatName = name;
                    break;
                }
            }
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting domain flat name, domainObj: {0} and domain: {1}", new Object[]{domainObj.toString(), domain});
            e.printStackTrace();
        }
        return domainFlatName;
    }

    /**
     * Returns the parsed reply. On a stale token the result is the outcome of a retry with a new
     * one, or the reply tagged with sdp_status. It returns null only if the request fails before
     * parsing.
     */
    public JSONObject getAuthInfo(String authToken, ExecutorData data, Long userId, Boolean isTemplatesRequired) {
        JSONObject authInfo = null;
        try {
            String postContent;
            String handShakeKey;
            handShakeKey = HSKeyGenerator.getInstance().getKey();
            postContent = "AuthToken=" + authToken + "&PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY=" + handShakeKey;
            // With the flag set, the reply also includes user-creation templates.
            if(isTemplatesRequired){
                postContent += "&FILL_RESPONSE_WITH=USER_CREATION_TEMPLATES";
            }
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/RestAPI/GetAuthInfo","POST",postContent);
            authInfo = new JSONObject(response);
            if(authInfo.has("ERROR_CODE") && authInfo.getString("ERROR_CODE").equals("00000007")){
                // Stored token is no longer valid: drop it and fetch a new one
                Criteria criteria = new Criteria(Column.getColumn("ASSOCIATED_APP_USERDATA","USERID"), userId, QueryConstants.EQUAL);
                DataAccessUtil.getInstance().delete(criteria);
                JSONObject authObj = SDPAPIAssociatedApplicationsUtil.getInstance().getAuthToken(userId, "ADManager Plus");
                String authTok = null;
                if(authObj != null && authObj.has("AuthTicket")){
                    authTok = authObj.getString("AuthTicket");
                    // With a new ticket the method calls itself with the same arguments, and that
                    // call's result replaces the stale reply.
                    authInfo = getAuthInfo(authTok, data, userId, isTemplatesRequired);
                }
                else if(authObj != null && authObj.has("STATUS_MESSAGE")){
                    authInfo.put("sdp_status", "auth_failed");
                    authInfo.put("message", authObj);
                    return authInfo;
                }
                else{
                    authInfo.put("sdp_status", "server_down");
                }
                return authInfo;
            }
            
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ADMP getAuthInfo, isTemplatesRequired: {0}", new Object[]{isTemplatesRequired});
            e.printStackTrace();
        }
        return authInfo;
    }

    /**
     * Maps an action name to the numeric permission ids that allow it. The names are matched
     * case-sensitively, and any unlisted action returns false.
     */
    public boolean isActionAllowedForUser(JSONArray actionIdsList, String action) {
        boolean isActionAllowed = false;
        try {
            Set<Integer> actionIds = new HashSet<>();
            for(int i=0; i<actionIdsList.length(); i++){
                // getInt throws on a non-numeric entry, and a null action also throws. Either
                // exception is caught and the method returns false.
                actionIds.add(actionIdsList.getInt(i));
            }
            // create_user and delete_user accept the same two ids.
            if(action.equals("create_user") && (actionIds.contains(1002) || actionIds.contains(1003))){
                return true;
            }
            if(action.equals("delete_user") && (actionIds.contains(1002) || actionIds.contains(1003))){
                return true;
            }
            if(action.equals("unlock_user") && (actionIds.contains(1015))){
                return true;
            }
            // enable_user and disable_user return true without checking any id.
            if((action.equals("enable_user") || action.equals("disable_user"))){
                return true;
            }
            if(action.equals("reset_password") && (actionIds.contains(1012))){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isActionAllowed;
    }

    /**
     * Keeps each domain object from domainNameList whose action list allows the action. For
     * example, with domains D1 and D2, domainsVsActionList {"D1":"[1015]","D2":"[1012]"} and
     * action unlock_user, the result is [D1's object].
     */
    public JSONArray getAllowedDomains(JSONObject authInfo, String action, String woId) {
        JSONArray filteredDomains = new JSONArray();
        try {
            JSONArray allowedDomainsArray = authInfo.getJSONArray("domainNameList");
            JSONObject domainActionsListObj = authInfo.getJSONObject("domainsVsActionList");
            for(int i=0; i<allowedDomainsArray.length(); i++){
                JSONObject domainObj = allowedDomainsArray.getJSONObject(i);
                String domain = domainObj.getString("DOMAIN_NAME");
                // Each domain's action list is stored as JSON text, so it is parsed per domain. A
                // domain missing from domainsVsActionList throws, which ends the loop and returns
                // only the domains kept before it.
                JSONArray domainActionsList = new JSONArray(domainActionsListObj.getString(domain));
                if(isActionAllowedForUser(domainActionsList, action)){
                    filteredDomains.put(domainObj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in ADMP getAllowedDomains, authInfo: {0} and action :{1}", new Object[]{authInfo, action});
            e.printStackTrace();
        }
        return filteredDomains;
    }

}
