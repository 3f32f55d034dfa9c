/*
 * Connects the service desk to an MDM server, which is either a standalone MDMP install or the MDM
 * module of an integrated DC server. Many calls first run isDCMDMPSame, which compares the stored
 * host, port and protocol of both integrations, and that answer picks the base URL and API key
 * used by the URL and key helpers. requestMDM is the single dispatcher: it maps an integer method
 * code to a GET, POST, PUT or DELETE helper built on Commons HttpClient, and each helper returns a
 * JSONObject with the parsed body on 200 plus statusCode and statusText, or null when an exception
 * occurs. Reachability probes, key validation and build checks are built on server_details
 * requests, and a reverse-geocode lookup caches a map API key in a static field.
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIActionMenusUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONObject;

/**
 * Utility methods for the MDMP and SDP integration
 *
 */
public class MDMSDPUtil {
    private static final Logger LOGGER = Logger.getLogger(MDMSDPUtil.class.getName());
    
    /**
     * Lazily created by getInstance on first use; the class keeps no per-instance fields, so every
     * instance behaves the same.
     */
    private static MDMSDPUtil mdmSDPUtil = null;
    /**
     * Map API key shared by all instances; it is filled only when still null, so after one
     * successful lookup it stays fixed for the life of the class.
     */
    private static String zohoMapAPIKey = null;

    /**
     * Returned unchanged by getMDMPCompatibleBuildNo as a string.
     */
    private static final String MDM_COMPATABLE_BUILD_NUMBER = "92370";
    /**
     * These five internal names are the action menus that getMDMActionCompatibleParams gates on
     * the MDM build number; menus with any other internal name get no is_compatible entry.
     */
    private static final String MDM_ASSOCIATE_PROFILE_INTERNAL_NAME = "mdmp_associate_profiles";
    private static final String MDM_DISTRIBUTE_APP_INTERNAL_NAME = "mdmp_distribute_apps";
    private static final String MDM_DEPROVISION_DEVICE_INTERNAL_NAME = "mdmp_deprovision_devices";
    private static final String MDM_ASSIGN_DEVICE_INTERNAL_NAME = "mdmp_assign_devices";
    private static final String MDM_ASSIGN_GROUP_INTERNAL_NAME = "mdmp_assign_groups";
    /**
     * Minimum MDM build for the action menus; on a shared DC server a failing check instead
     * reports DC_MDM_ACTIONS_BUILD_NUMBER as the required build.
     */
    private static final int MDM_ACTIONS_BUILD_NUMBER = 92503;
    private static final int DC_MDM_ACTIONS_BUILD_NUMBER = 100381;

    /**
     * Request codes accepted by requestMDM; only SDP_GET_METHOD is answered locally, the rest go
     * to the MDM API.
     */
    public static final int SDP_GET_METHOD = -1;
    public static final int MDM_GET_METHOD = 0;
    public static final int MDM_POST_METHOD = 1;
    public static final int MDM_PUT_METHOD = 2;
    public static final int MDM_DELETE_METHOD = 3;

    /**
     * Get singleton instance of MDMSDPUtil
     * @return MDMSDPUtil
     */
    public static MDMSDPUtil getInstance() {
        if (mdmSDPUtil == null) {
            mdmSDPUtil = new MDMSDPUtil();
        }
        return mdmSDPUtil;
    }

    /**
     * Checks for MDM build compatibility
     * @return boolean
     */
    public boolean isMDMPBuildCompatible() {
        // Starts true, so a server that is not reachable counts as compatible; only a reachable
        // server can fail this check.
        boolean isMDMPBuildCompatible = true;
        try {
            if (isMDMPServerRunning()) {
                JSONObject responseJSON = requestMDM("server_details", null, MDM_GET_METHOD);
                int statusCode = responseJSON.optInt("statusCode", -1);
                // A 401 is accepted alongside 200, so a rejected API key alone does not mark the
                // build incompatible; a null response makes optInt throw, and the catch turns that
                // into false.
                if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    isMDMPBuildCompatible = false;
                }
            }
        } catch (Exception ex) {
            isMDMPBuildCompatible = false;
            LOGGER.log(Level.SEVERE, "Error while checking MDMP build compatibility{0}", ex);
        }
        return isMDMPBuildCompatible;
    }
    
    /**
     * Checks for MDM build compatibility with Action menu
     * @return JSONObject
     */
    public JSONObject getMDMActionCompatibleParams(JSONObject dataJSON) {
        JSONObject mdmCompatibleJSON = null;
        try {
            // Returns null when the MDM side (DC when shared) is not reachable, when MENUID is
            // absent, or when any step throws.
            if (isMDMServerRunning()) {

                String mdmBuildNumberStr = null;
                int mdmBuildNumber = -1;
                String dcBuildNumber = null;

                JSONObject responseJSON = requestMDM("server_details", null, MDM_GET_METHOD);
                int statusCode = responseJSON.optInt("statusCode", -1);

                // On any status other than 200 the build stays -1 and the DC build stays null,
                // which forces the incompatible branches below; a non-numeric build_number makes
                // parseInt throw and the method return null.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    mdmBuildNumberStr = responseJSON.optString("build_number");
                    mdmBuildNumber = Integer.parseInt(mdmBuildNumberStr);
                    dcBuildNumber = responseJSON.optString("dc_build_number", null);
                }
                boolean isDCMDMPSame = isDCMDMPSame();
                Long menuId = dataJSON.optLong("MENUID", -1L);

                // optLong falls back to -1 when MENUID is missing, so no result object is built
                // and null is returned.
                if (menuId != -1L) {
                    mdmCompatibleJSON = new JSONObject();
                    mdmCompatibleJSON.put("is_dc_mdm_same", isDCMDMPSame);

                    JSONObject menuJson = SDPAPIActionMenusUtil.getInstance().getMenuDetails(menuId);
                    String mdmInternalName = menuJson.getString("internal_name");

                    if (mdmInternalName.equalsIgnoreCase(MDM_ASSOCIATE_PROFILE_INTERNAL_NAME) ||
                            mdmInternalName.equalsIgnoreCase(MDM_DISTRIBUTE_APP_INTERNAL_NAME) ||
                            mdmInternalName.equalsIgnoreCase(MDM_DEPROVISION_DEVICE_INTERNAL_NAME) ||
                            mdmInternalName.equalsIgnoreCase(MDM_ASSIGN_DEVICE_INTERNAL_NAME) ||
                            mdmInternalName.equalsIgnoreCase(MDM_ASSIGN_GROUP_INTERNAL_NAME)) {

                        // Shared server example: build 92600 with a dc_build_number present gives
                        // is_compatible true; build 92400, or a missing dc_build_number, gives
                        // false with build_number 100381.
                        if (isDCMDMPSame) {
                            if (dcBuildNumber != null && mdmBuildNumber >= MDM_ACTIONS_BUILD_NUMBER) {
                                mdmCompatibleJSON.put("is_compatible", true);
                            }
                            else {
                                mdmCompatibleJSON.put("is_compatible", false);
                                mdmCompatibleJSON.put("build_number", DC_MDM_ACTIONS_BUILD_NUMBER);
                            }
                        }
                        else if (mdmBuildNumber >= MDM_ACTIONS_BUILD_NUMBER) {
                            mdmCompatibleJSON.put("is_compatible", true);
                        }
                        else {
                            mdmCompatibleJSON.put("is_compatible", false);
                            mdmCompatibleJSON.put("build_number", MDM_ACTIONS_BUILD_NUMBER);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while checking MDMP Action compatibility{0}", ex);
        }
        return mdmCompatibleJSON;
    }

    /**
     * Checks whether DC and MDM point to the same server.
     * @return boolean
     */
    public boolean isDCMDMPSame() {
        // True when both integrations exist and all three of name, port and protocol match
        // case-insensitively, or when only DC is integrated; false otherwise, including when a
        // lookup throws.
        boolean isDCMDMPSame = false;
        try {
            boolean isDCIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
            boolean isMDMPIntegrated = ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus");
            if (isDCIntegrated && isMDMPIntegrated) {
                JSONObject dcAppJSON = ApplicationsUtil.getInstance().getAssProductDetails("DesktopCentral");
                String dcServerName = dcAppJSON.getString("serverName");
                String dcServerPort = dcAppJSON.getString("serverPort");
                String dcServerProtocol = dcAppJSON.getString("serverProtocol");

                JSONObject mdmpAppJSON = ApplicationsUtil.getInstance().getAssProductDetails("Mobile Device Manager Plus");
                String mdmpServerName = mdmpAppJSON.getString("serverName");
                String mdmpServerPort = mdmpAppJSON.getString("serverPort");
                String mdmpServerProtocol = mdmpAppJSON.getString("serverProtocol");

                if (dcServerName.equalsIgnoreCase(mdmpServerName) 
                        && dcServerPort.equalsIgnoreCase(mdmpServerPort) 
                        && dcServerProtocol.equalsIgnoreCase(mdmpServerProtocol)) {
                    isDCMDMPSame = true;
                }
            }

            // With DC integrated and MDMP not, DC is treated as the MDM server, so URL and key
            // helpers use the DC details.
            if (isDCIntegrated && !isMDMPIntegrated) {
                isDCMDMPSame = true;
            }
        } catch (Exception ex) {
            Logger.getLogger(MDMSDPUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return isDCMDMPSame;
    }

    /**
     * Check for API key validity of MDM or DC MDM
     * if both MDM and DC are same call validateAPIKey method in DC integration
     * else validate key of MDM
     * @return boolean
     */
    public boolean isMDMKeyValid() {
        boolean isMDMKeyValid = false;
        // The DC path relies on the string from requestValidateAPIKey; Boolean.parseBoolean yields
        // true only for "true" in any case and false for null or anything else.
        if (isDCMDMPSame()) {
            String isDCKeyValid = DCUtil.getInstance().requestValidateAPIKey();
            isMDMKeyValid = Boolean.parseBoolean(isDCKeyValid);
        } else {
            isMDMKeyValid = isMDMPKeyValid();
        }
        return isMDMKeyValid;
    }

    /**
     * Check API key validity of MDM
     * @return boolean
     */
    public boolean isMDMPKeyValid() {
        String apiKey = getMDMPAPIKey();
        return isMDMPKeyValid(apiKey);
    }
    
    /**
     * Check API key validity of MDM with url and APIKey
     * returns false only if the running server rejects the key
     * @param String appUrl application URL of MDM
     * @param String apiKey API key of MDM
     * @return boolean
     */
    public boolean isMDMPKeyValid(String appUrl, String apiKey){
        // Starts true, so an unreachable URL is reported as a valid key; only a 401 or an
        // exception from the running server makes it false.
        boolean isMDMPKeyValid = true;
        if(isMDMPServerRunning(appUrl)) {
            isMDMPKeyValid = getKeyStatus(apiKey, appUrl);
        }
        return isMDMPKeyValid;
    }
    
    /**
     * @param  String APIKey obtained
     * @return boolean
     */
    public boolean isMDMPKeyValid(String apiKey) {
        // Probes the MDMP base URL for reachability, but getKeyStatus is passed no URL, so the
        // request itself goes to getMDMAPIURL(), which points at DC when isDCMDMPSame holds.
        boolean isMDMPKeyValid = true;
        if (isMDMPServerRunning()) {
            isMDMPKeyValid = getKeyStatus(apiKey, null);
        }
        return isMDMPKeyValid;
    }
    
    private boolean getKeyStatus(String apiKey, String appUrl) {
        boolean isMDMPKeyValid = true;
        try {
            JSONObject apiParams = new JSONObject();
            apiParams.put("APIKEY", apiKey);
            // APPURL is added only when given, because getResponseFromMDM falls back to
            // getMDMAPIURL() when that key is absent.
            if(appUrl!=null) {
                apiParams.put("APPURL", appUrl);
            }
            JSONObject responseJSON = requestMDM("server_details", apiParams, MDM_GET_METHOD);
            int statusCode = responseJSON.optInt("statusCode", -1);
            // Only 401 marks the key invalid; other error codes such as 404 or 500 leave it valid.
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                isMDMPKeyValid = false;
            }
        } catch (Exception ex) {
            isMDMPKeyValid = false;
            LOGGER.log(Level.SEVERE,"Error while validating MDMP key{0}", ex);
        }
        return isMDMPKeyValid;
    }

    /**
     * Gets MDM role of SDP technician
     * @param acctID
     * @return String
     */
    public String getMDMPRole(Long acctID) {
        String mdmpRole = null;
        try {
            // A null account id returns null without a lookup, and a failing lookup is logged and
            // also returns null.
            if (acctID != null) {
                mdmpRole = MDMPTechnicianHandler.getInstance().getMDMPRolesForUser(acctID);
            }
        } catch (Exception ex) {
            Logger.getLogger(MDMSDPUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return mdmpRole;
    }

    /**
     * Cheks MDM server status by connecting to an url with the timeout period of 750ms
     * @param mdmpUrlStr
     * @return boolean
     */
    public boolean isMDMPServerRunning(String mdmpUrlStr) {
        boolean isMDMPServerRunning = true;
        try {
            // A null or malformed URL throws here and is reported as not running.
            URL mdmpUrl = new URL(mdmpUrlStr);
            URLConnection mdmpConnection = mdmpUrl.openConnection();
            // Only the connect timeout is set; success means a connection could be opened within
            // 750 ms, and no response or status code is read.
            mdmpConnection.setConnectTimeout(750);
            mdmpConnection.connect();
            if (mdmpConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) mdmpConnection).disconnect();
            }
        } catch (Exception e) {
            isMDMPServerRunning = false;
        }
        return isMDMPServerRunning;
    }

    /**
     * Returns DC server status if DC and MDM are the same server
     * Else returns MDM server status
     * @return boolean
     */
    public boolean isMDMServerRunning(){
        boolean isMDMServerRunning = false;
        if(isDCMDMPSame()){
            isMDMServerRunning = isDCServerRunning();
        }
        else{
            isMDMServerRunning = isMDMPServerRunning();
        } 
        return isMDMServerRunning;
    }

    /**
     * Check for MDM server status
     * @return boolean
     */
    public boolean isMDMPServerRunning() {
        String mdmpUrlStr = ApplicationsUtil.getInstance().getBaseProductURL("Mobile Device Manager Plus");
        return isMDMPServerRunning(mdmpUrlStr);
    }

    /**
     * Gets MDMP SDP protocol status.
     * @param mdmpProtocol
     * @param sdpProtocol
     * @return JSONObject
     */
    public JSONObject getMDMPSDPProtocolStatus(String mdmpProtocol, String sdpProtocol){
        JSONObject protocolStatus = new JSONObject();
        boolean isMDMProtocolMismatch = false;
        // The product details are fetched but the result depends only on the two protocol strings
        // passed in.
        HashMap map = ApplicationsUtil.getInstance().getProductDetails();
        Properties prodProps = (Properties)map.get("Mobile Device Manager Plus");
        boolean isProtocolMismatch = false;
        boolean isMDMPHTTPS = false;
        boolean isSDPHTTPS = false;
        // Example: MDMP "https" with SDP "http" gives isProtocolMismatch true, isMDMPHTTPS true,
        // isSDPHTTPS false; "http" with "https" flips the last two; equal protocols, in any case,
        // give all three false.
        if((mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http")) || (mdmpProtocol.equalsIgnoreCase("http") && sdpProtocol.equalsIgnoreCase("https"))) {
            isMDMProtocolMismatch = true;
            if(mdmpProtocol.equalsIgnoreCase("https") && sdpProtocol.equalsIgnoreCase("http")){
                isMDMPHTTPS = true;
            }
            else {
                isSDPHTTPS = true;
            }
        }
        protocolStatus.put("isProtocolMismatch", isMDMProtocolMismatch);
        protocolStatus.put("isMDMPHTTPS", isMDMPHTTPS);
        protocolStatus.put("isSDPHTTPS", isSDPHTTPS);
        return protocolStatus;
    }

    /**
     * Reuses the generic URL probe, so DC reachability uses the same 750 ms connect timeout.
     */
    public boolean isDCServerRunning() {
        String dcUrlStr = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        return isMDMPServerRunning(dcUrlStr);
    }


    /**
     * Checks for MDMP status
     * returns true if MDMP is running and integrated and if build is compatible
     * @return boolean
     */
    public boolean isMDMPServerReady(){
        boolean isMDMPServerReady = false;
        try {
            // All three checks run even when an earlier one fails, so the call can take as long as
            // every probe together; if isMDMPIntegrated throws, the result stays false.
            boolean isMDMPIntegrated = isMDMPIntegrated();
            boolean isMDMPCompatible = isMDMPBuildCompatible();
            boolean isMDMPServerRunning = isMDMPServerRunning();
            isMDMPServerReady = isMDMPIntegrated && isMDMPCompatible && isMDMPServerRunning;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting MDMP server status{0}", ex);
        }
        return isMDMPServerReady;
    }

    /**
     * Returns MDMP compatible Build number
     * @return String
     */
    public String getMDMPCompatibleBuildNo(){
        return MDM_COMPATABLE_BUILD_NUMBER;
    }

    public boolean isMDMPIntegrated() throws Exception{
        return ApplicationsUtil.getInstance().isProductIntegrated("Mobile Device Manager Plus");
    }
    
    public boolean isMDMPMenuEnabled() throws Exception{
        String isMDMPMenuStr = ServiceDeskUtil.getInstance().showLogo("MOBILEDEVICEMANAGERPLUS", "MDMP_PLUGIN_MODE");
        // The setting string must equal "true" ignoring case; null or any other value means the
        // menu is off.
        return isMDMPMenuStr != null && isMDMPMenuStr.equalsIgnoreCase("true");
    }

    public boolean isDCMDMIntegrated() throws Exception{
        return ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral");
    }

    public boolean isDCMDMMenuEnabled() throws Exception{
        String isMDMPMenuStr = ServiceDeskUtil.getInstance().showLogo("DESKTOPCENTRAL", "DC_PLUGIN_MODE");
        return isMDMPMenuStr != null && isMDMPMenuStr.equalsIgnoreCase("true");
    }

    /**
     * Keys are added in order, so if a later check throws, the returned object still holds the
     * keys added before it and the error is only logged.
     */
    public JSONObject getMDMPIntegrationDetails(Long loggedUserID) {
        JSONObject integJSON = new JSONObject();
        try {
            integJSON.put("MDMP_INTEGRATED", isMDMPIntegrated());
            integJSON.put("MDMP_MENU_ENABLED", isMDMPMenuEnabled());
            integJSON.put("MDMP_COMPATIBLE", isMDMPBuildCompatible());
            integJSON.put("MDMP_KEY_VALID", isMDMPKeyValid());
            integJSON.put("MDMP_RUNNING", isMDMPServerRunning());
            String mdmpRole = getMDMPRole(loggedUserID);
            // MDMP_ROLE is present only when a role was found; MDMP_LOGIN_ENABLED always records
            // which case applied.
            if(mdmpRole!=null) {
                integJSON.put("MDMP_ROLE", mdmpRole);
                integJSON.put("MDMP_LOGIN_ENABLED", true);
            }else {
                integJSON.put("MDMP_LOGIN_ENABLED", false);
            }
            integJSON.put("DC_MDM_INTEGRATED", isDCMDMIntegrated());
            integJSON.put("DC_MDM_MENU_ENABLED", isDCMDMMenuEnabled());

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error while getting MDMP Integration detail{0}", ex);
        }
        return integJSON;
    }

    public String getMDMUrl() {
        String mdmUrl = "";
        if (isDCMDMPSame()) {
            // On a shared server this opens the MDM page inside DC by appending its path to the DC
            // base URL, rather than the MDMP base URL.
            mdmUrl = getDCMDMUrl();
        } else {
            mdmUrl = getMDMPUrl();
        }
        return mdmUrl;
    }

    private String getDCMDMUrl(){
        String DCUrl = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        String mdmPath = "/mdmTab.do?actionToCall=showHomePage";
        String mdmPageUrl = DCUrl.concat(mdmPath);
        return mdmPageUrl;
    }
    
    private String getMDMPUrl() {
        return ApplicationsUtil.getInstance().getBaseProductURL("Mobile Device Manager Plus");
    }

    public String getMDMAPIURL() {
        String mdmUrl = "";
        if (isDCMDMPSame()) {
            mdmUrl = getDCMDMAPIUrl();
        } else {
            mdmUrl = getMDMPAPIUrl();
        }
        return mdmUrl;
    }

    /**
     * Used when a caller supplies its own base URL: "<base>" becomes "<base>/api/v1/mdm/", to
     * which getResponseFromMDM appends the endpoint such as server_details.
     */
    private String getMDMAPIURL(String mdmUrl) {
        String mdmAPIPath = "/api/v1/mdm/";
        String mdmAPIUrl = mdmUrl.concat(mdmAPIPath);
        return mdmAPIUrl;
    }

    private String getMDMPAPIUrl() {
        String mdmpUrl = ApplicationsUtil.getInstance().getBaseProductURL("Mobile Device Manager Plus");
        String mdmAPIPath = "/api/v1/mdm/";
        String mdmAPIUrl = mdmpUrl.concat(mdmAPIPath);
        return mdmAPIUrl;
    }

    private String getDCMDMAPIUrl(){
        String DCUrl = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        String mdmAPIPath = "/api/v1/mdm/";
        String mdmAPIUrl = DCUrl.concat(mdmAPIPath);
        return mdmAPIUrl;
    }

    /**
     * @return String API key of MDM or DC
     */
    private String getMDMAPIKey(){
        String apiKey = "";
        if (isDCMDMPSame()) {
            apiKey = getDCMDMAPIKey();
        } else {
            apiKey = getMDMPAPIKey();
        }
        return apiKey;
    }

    private String getMDMPAPIKey(){
        Properties mdmpProps = getMDMPProductDetails();
        // A missing APIKEY property becomes an empty string, so the Authorization header is still
        // set, just empty; the product-details map is expected to hold an MDMP entry.
        String apiKey = mdmpProps.getProperty("APIKEY") == null ? "" : mdmpProps.getProperty("APIKEY");
        return apiKey;
    }

    public String getDCMDMAPIKey(){
        Properties dcProps = getDCProductDetails();
        String apiKey = dcProps.getProperty("APIKEY") == null ? "" : dcProps.getProperty("APIKEY");
        return apiKey;
    }

    private Properties getMDMPProductDetails() {
        HashMap map = ApplicationsUtil.getInstance().getProductDetails();
        Properties prodProps = (Properties) map.get("Mobile Device Manager Plus");
        return prodProps;
    }

    private Properties getDCProductDetails(){
        HashMap map = ApplicationsUtil.getInstance().getProductDetails();
        Properties prodProps = (Properties)map.get("DesktopCentral");
        return prodProps;
    }

    public JSONObject requestMDM(String apiIdentifier, JSONObject apiParams, int requestType) {
        JSONObject responseJSON = null;
        // Any code outside -1 to 3 matches no case and returns null.
        switch(requestType) {
            case SDP_GET_METHOD:
                responseJSON = getResponseFromSDP(apiIdentifier, apiParams);
                break;
            case MDM_GET_METHOD:
                responseJSON = getResponseFromMDM(apiIdentifier, apiParams);
                break;
            case MDM_POST_METHOD:
                responseJSON = postPutDataToMDM(apiIdentifier, apiParams, true);
                break;
            case MDM_PUT_METHOD:
                responseJSON = postPutDataToMDM(apiIdentifier, apiParams, false);
                break;
            case MDM_DELETE_METHOD:
                responseJSON = deleteDatafromMDM(apiIdentifier, apiParams);
                break;
        }
        return responseJSON;
    }

    private JSONObject getResponseFromMDM(String apiIdentifier, JSONObject apiParams) {
        JSONObject responseJSON = null;
        String appUrl = "";
        String apiKey = "";
        try {
            HttpClient httpClient = new HttpClient();
            GetMethod method = new GetMethod();
            // APPURL and APIKEY are removed from the caller's object, so they are not sent as
            // query parameters and the caller sees them gone afterwards.
            if (apiParams != null) {
                if(apiParams.has("APPURL")) {
                    appUrl = apiParams.optString("APPURL");
                    appUrl = getMDMAPIURL(appUrl);
                    apiParams.remove("APPURL");
                }else {
                    appUrl = getMDMAPIURL();
                }
                if(apiParams.has("APIKEY")) {
                    apiKey = apiParams.optString("APIKEY");
                    apiParams.remove("APIKEY");
                }else {
                    apiKey = getMDMAPIKey();
                }
                appUrl = appUrl.concat(apiIdentifier);
                URI appurlObj = new URI(appUrl);
                method.setURI(appurlObj);
                // Whatever keys remain become query parameters; if only APPURL or APIKEY were
                // present, the object is now empty and no query string is set.
                if (apiParams.length() != 0) {
                    String[] keys = JSONObject.getNames(apiParams);
                    NameValuePair[] params = new NameValuePair[apiParams.length()];
                    int index = 0;
                    for (String key : keys) {
                        params[index++] = new NameValuePair(key, apiParams.optString(key));
                    }
                    method.setQueryString(params);
                }
            } else {
                appUrl = getMDMAPIURL();
                apiKey = getMDMAPIKey();
                appUrl = appUrl.concat(apiIdentifier);
                URI appurlObj = new URI(appUrl);
                method.setURI(appurlObj);
            }
            // The key is sent as the raw Authorization header value with no scheme prefix.
            method.addRequestHeader("Authorization", apiKey);
            try {
                httpClient.executeMethod(method);
                String response = method.getResponseBodyAsString();
                int statusCode = method.getStatusCode();
                // Only a 200 body is parsed as JSON; any other status yields an empty object, so
                // callers must read statusCode and responseBody rather than expect data fields.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    responseJSON = new JSONObject(response);
                } else {
                    responseJSON = new JSONObject();
                }
                String statusText = method.getStatusText();
                responseJSON.put("statusCode", statusCode);
                responseJSON.put("statusText", statusText);
                responseJSON.put("responseBody", response);
            } finally {
                // Runs in finally so the connection is released even if reading the body or
                // parsing JSON throws; that exception then reaches the outer catch and the method
                // returns null.
                method.releaseConnection();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting response from MDM{0}",e);
        }
        return responseJSON;
    }

    private JSONObject postPutDataToMDM(String apiIdentifier, JSONObject apiParams, boolean isPost) {
        JSONObject responseJSON = null;
        // URL and key are resolved before the try, so an exception from these lookups is not
        // caught here and reaches the caller of requestMDM.
        String apiUrl = getMDMAPIURL();
        apiUrl = apiUrl.concat(apiIdentifier);
        String apiKey = getMDMAPIKey();
        try {
            HttpClient httpClient = new HttpClient();
            EntityEnclosingMethod requestMethod = null;
            if (isPost) {
                requestMethod = new PostMethod(apiUrl);
            } else {
                requestMethod = new PutMethod(apiUrl);
            }
            requestMethod.addRequestHeader("Authorization", apiKey);
            // Redirects are not followed, so a 3xx reply is returned to the caller as its status
            // code with an empty object.
            requestMethod.setFollowRedirects(false);
            if (apiParams != null) {
                // The whole apiParams object is sent as a UTF-8 JSON body; with null apiParams the
                // request goes out with no body.
                StringRequestEntity requestEntity = new StringRequestEntity(apiParams.toString(), "application/json", "UTF-8");
                requestMethod.setRequestEntity(requestEntity);
            }
            try {
                httpClient.executeMethod(requestMethod);
                int statusCode = requestMethod.getStatusCode();
                String response = requestMethod.getResponseBodyAsString();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    responseJSON = new JSONObject(response);
                } else {
                    responseJSON = new JSONObject();
                }
                String statusText = requestMethod.getStatusText();
                responseJSON.put("statusCode", statusCode);
                responseJSON.put("statusText", statusText);
                responseJSON.put("responseBody", response);
            } finally {
                requestMethod.releaseConnection();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in postPutDataToMDM - {0}",e);
        }
        return responseJSON;
    }

    /**
     * apiParams is accepted for the shared signature of requestMDM but not read; only the endpoint
     * path identifies what is deleted.
     */
    private JSONObject deleteDatafromMDM(String apiIdentifier, JSONObject apiParams) {

        JSONObject responseJSON = null;
        String apiUrl = getMDMAPIURL();
        apiUrl = apiUrl.concat(apiIdentifier);
        String apiKey = getMDMAPIKey();
        try {
            HttpClient httpClient = new HttpClient();
            DeleteMethod method = new DeleteMethod(apiUrl);
            method.addRequestHeader("Authorization", apiKey);
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            int statusCode = method.getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                responseJSON = new JSONObject(response);
            } else {
                responseJSON = new JSONObject();
            }
            String statusText = method.getStatusText();
            method.releaseConnection();
            // Unlike the GET and POST/PUT helpers, no responseBody key is added here.
            responseJSON.put("statusCode", statusCode);
            responseJSON.put("statusText", statusText);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception in deleteDatafromMDM - {0}",e);
        }
        return responseJSON;
    }

    private JSONObject getResponseFromSDP(String apiIdentifier, JSONObject apiParams) {
        JSONObject responseJSON = null;
        try {
            // Only the "reverseGeoCode" identifier is handled; any other identifier returns null.
            if (apiIdentifier.equalsIgnoreCase("reverseGeoCode")) {
                responseJSON = getDeviceAddress(apiParams);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting response from SDP{0}", e);
        }
        return responseJSON;
    }

    private String getZOHOMapAPIKey(){
        String zohoMapAPIKeyVal = null;
        JSONObject mdmResponseJSON = requestMDM("settings/zoho_maps_api_key", null, MDM_GET_METHOD);
        // If the MDM request fails with an exception, requestMDM returns null and optInt throws;
        // getDeviceAddress catches that and returns null.
        int statusCode = mdmResponseJSON.optInt("statusCode", -1);
        if(statusCode == HttpURLConnection.HTTP_OK){
            zohoMapAPIKeyVal = mdmResponseJSON.optString("zoho_maps_api_key");
        }
        return zohoMapAPIKeyVal;
    }
    
    public JSONObject getDeviceAddress(JSONObject apiParams) {
        String reverseGeoCodeAPI = "/v1/query/rgeocode";
        String mapBaseUrl = "https://maps.zoho.com";
        JSONObject responseJSON= null;
        try{
            // A failed key lookup leaves the field null, so the next call tries the lookup again.
            if(zohoMapAPIKey == null){
                zohoMapAPIKey = getZOHOMapAPIKey();
            }
            JSONObject paramJSON = new JSONObject();
            // Builds the params value by hand from the latitude and longitude strings, e.g.
            // latitude 12.5 and longitude 77.6 give {"lat":12.5,"lon":77.6}; the values are
            // inserted unquoted.
            String params = "{\"lat\":"+apiParams.optString("latitude")+",\"lon\":"+apiParams.optString("longitude")+"}";
            paramJSON.put("params", params);
            // When the key is still null, org.json's put removes the entry, so the request is sent
            // without an api_key parameter.
            paramJSON.put("api_key", zohoMapAPIKey);
            HttpClient httpClient = new HttpClient();
            GetMethod method = new GetMethod(mapBaseUrl + reverseGeoCodeAPI);
            if (paramJSON != null) {
                String[] keys = JSONObject.getNames(paramJSON);
                NameValuePair[] pairparams = new NameValuePair[paramJSON.length()];
                int index = 0;
                for (String key : keys) {
                    pairparams[index++] = new NameValuePair(key, paramJSON.optString(key));
                }
                method.setQueryString(pairparams);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            int statusCode = method.getStatusCode();
            // The connection is released before parsing, and only statusCode is added to the
            // result, so a non-200 reply yields an object holding just that code.
            method.releaseConnection();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                responseJSON = new JSONObject(response);
            } else {
                responseJSON = new JSONObject();
            }
            responseJSON.put("statusCode", statusCode);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception occurred while getGeoAddressFromZoho", ex);
        }
        return responseJSON;
    }
}
