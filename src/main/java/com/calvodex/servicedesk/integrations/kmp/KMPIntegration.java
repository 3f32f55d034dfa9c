/*
 * Sends service desk actions to a remote certificate management server and turns its JSON replies
 * into results for the caller. execute takes one of two paths: with no HTML form data it builds a
 * vulnerability scan request from the "common name" line of the request description; with form
 * data that carries an "action" it decrypts any password fields and forwards the form. Both paths
 * wrap their details with getKMPInputJson and post them as an INPUT_DATA parameter through
 * getKMPResponse and sendRequest. getSendRequestJson then replaces a null result with a localized
 * failure whose shape matches the path taken.
 */
package com.calvodex.servicedesk.integrations.kmp;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class KMPIntegration extends DefaultActionInterface {

    private static Logger logger = Logger.getLogger(KMPIntegration.class.getName());

    /**
     * If form data is present but has no "action", resultJson stays an empty object, which is not
     * null, so it is returned empty rather than as a failure.
     */
    @Override
    public JSONObject execute(ExecutorData data) throws Exception {
        JSONObject resultJson = new JSONObject();
        JSONObject dataJson = data.getHtmlDataJson();

        try {
            if (dataJson == null) {
                String urlPath = "/api/pki/restapi/appAction";
                JSONObject requestDataJson = data.getDataJSON();
                // Going through get(...).toString() accepts either a numeric or a string id; a
                // missing id throws, and the catch below turns that into the communication
                // failure.
                String requestId = requestDataJson.get("id").toString();
                String shortDesc = requestDataJson.getString("description");
                JSONObject details = new JSONObject();
                // When no description line holds a common name this is null, so trim() throws and
                // the scan ends as the communication failure.
                String commonName = getCommonName(shortDesc);
                details.put("common_name", commonName.trim());
                details.put("requestId", requestId);
                details.put("action", "scanVulnerability");
                JSONObject rootJson = getKMPInputJson(details);
                String param = "INPUT_DATA=" + rootJson.toString();
                JSONObject resultObj = getKMPResponse(urlPath, "POST", param);
                if (resultObj != null && resultObj.opt("result") instanceof String) {
                    // A flat reply, such as the permission failure, already has the scan shape.
                    resultJson = resultObj;
                } else if (resultObj != null) {
                    // A nested reply carries status and message inside "result"; the status is
                    // lowercased, so "Success" becomes "success".
                    JSONObject jobj = resultObj.getJSONObject("result");
                    resultJson.put("result", jobj.getString("status").toLowerCase());
                    resultJson.put("message", jobj.getString("message"));
                } else {
                    // Null here means the integration is not configured or the call failed, and
                    // getSendRequestJson fills in the failure.
                    resultJson = null;
                }

            } else if (dataJson.has("action")) {
                String action = dataJson.getString("action");
                logger.log(Level.FINE, "KMP Integration - Action ::: {0}", action);
                String urlPath = "/api/pki/restapi/appAction";
                dataJson.remove("MENUID");
                // Empty values are skipped because there is nothing to decrypt; non-empty ones
                // arrive RSA-encrypted and are replaced in place with plain text before being sent
                // on.
                if (dataJson.has("storePassword") && !dataJson.getString("storePassword").equals("")) {
                    String storePassword = SecurityUtil.getInstance().decryptDataWithRSA(dataJson.getString("storePassword"));
                    dataJson.put("storePassword", storePassword);
                }
                if (dataJson.has("pwd") && !dataJson.getString("pwd").equals("")) {
                    String pwd = SecurityUtil.getInstance().decryptDataWithRSA(dataJson.getString("pwd"));
                    dataJson.put("pwd", pwd);
                }
                JSONObject rootJson = getKMPInputJson(dataJson);
                String param = "INPUT_DATA=" + rootJson.toString();
                // The reply is returned unchanged, including the flat permission failure from
                // getKMPResponse.
                resultJson = getKMPResponse(urlPath, "POST", param);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception caught", ex);
            resultJson = null;
        }
        // dataJson is passed on so that a failure takes the scan shape when it is null and the
        // action shape otherwise.
        return getSendRequestJson(resultJson, dataJson);
    }

    /**
     * Uses the key and URL given by the caller instead of the stored integration variables, sends
     * an empty body, and returns null on any error.
     */
    public static JSONObject checkKMPServer(String apiKey, String url) throws Exception {
        try {
            url = removeLastCharFromUrl(url);
            String urlPath = "/api/pki/restapi/pingKMPServer";
            return sendRequest(apiKey, url+urlPath, "POST", "");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in checkKMPServer", ex);
            return null;
        }
    }

    private static JSONObject getKMPResponse(String urlPath, String requestType, String param) throws Exception {
        // Non-technicians get a flat failure without the server being contacted.
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            try {
                Long serviceID = IntegrationUtil.getInstance().getServiceID("Key Manager Plus");
                // A null service id means the integration is not set up, so there is nothing to
                // call.
                if(serviceID == null) {
                    return null;
                }
                JSONObject variables = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
                String url = variables.getJSONObject("url").getString("value");
                url = removeLastCharFromUrl(url);
                String apiKey = variables.getJSONObject("accesstoken").getString("value");
                return sendRequest(apiKey, url+urlPath, requestType, param);
            } catch (Exception ex) {
                // Any error, including a reply that does not parse as JSON, is logged and becomes
                // null.
                logger.log(Level.SEVERE, "KMP integration API Key check connection returns not a JSON\n", ex);
                return null;
            }
        } else {
            JSONObject failureResponse = new JSONObject();
            failureResponse.put("result", "failed");
            failureResponse.put("message", "User doesn't have enough permission");
            return failureResponse;
        }
    }

    /**
     * The token goes in the AUTHTOKEN header and param is the request body; a reply that is not
     * JSON makes the JSONObject constructor throw to the caller.
     */
    private static JSONObject sendRequest(String apiKey, String apiUrl, String requestType, String param) throws Exception {
        JSONObject headerObj = new JSONObject();
        headerObj.put("AUTHTOKEN", apiKey);
        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", apiUrl);
        connectionDetails.put("requestType", requestType);
        connectionDetails.put("headers", headerObj);
        connectionDetails.put("content", param);
        HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
        JSONObject response = null;
        response = new JSONObject(responseData);
        return response;
    }

    /**
     * A non-null result is returned as it is. For null, the scan path gets
     * {"result":"Failure","message":...} and the action path gets
     * {"result":{"status":"Failure","message":...}}, with the message taken from the current
     * user's resource bundle.
     */
    public JSONObject getSendRequestJson(JSONObject resultJson, JSONObject dataJson) throws Exception {
        if (resultJson == null) {
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            resultJson = new JSONObject();
            if (dataJson == null) {
                resultJson.put("result", "Failure");
                resultJson.put("message", bnd.getString("kmp.communication.failed"));
            } else {
                JSONObject result = new JSONObject();
                result.put("status", "Failure");
                result.put("message", bnd.getString("kmp.communication.failed"));
                resultJson.put("result", result);
            }
        }
        return resultJson;
    }

    /**
     * For example, {"a":1} becomes {"operation":{"Details":{"a":1}}}.
     */
    public JSONObject getKMPInputJson(JSONObject inputdata) throws Exception {

        JSONObject operation = new JSONObject();
        operation.put("Details", inputdata);
        JSONObject rootJson = new JSONObject();
        rootJson.put("operation", operation);

        return rootJson;
    }

    /**
     * Splits on <br>, <br/> or <br /> and keeps everything after the first colon of the last
     * segment that contains "common name" in any case. For example, "Common Name: host" gives "
     * host", which the caller trims. A segment with no colon is kept whole, since indexOf gives
     * -1. A null description is caught and gives null.
     */
    private String getCommonName(String description) throws Exception {
        String commonName = null;
        try {
            String[] desc = description.split("<br\\s*/?>");
            for (String cname : desc) {
                if (cname.toLowerCase().contains("common name")) {
                    commonName = cname.substring(cname.indexOf(":") + 1, cname.length());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getCommonName :", ex);
        }
        return commonName;
    }

    /**
     * Removes only one trailing slash, so "a//" becomes "a/"; a null or empty value is returned
     * unchanged.
     */
    public static String removeLastCharFromUrl(String url) {
        if (url != null && url.length() > 0 && url.charAt(url.length() - 1) == '/') {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
