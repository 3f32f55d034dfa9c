/*
 * Bridges action-plugin requests to a PMP server through its JSON APIs. execute picks a branch by
 * the action field and builds an API path plus a query string whose INPUT_DATA is URL-encoded
 * JSON. Every request goes through getPmpResponse, which requires a technician, reads the
 * associated application's protocol, server, port and API key, adds the auth token and login name,
 * and parses the reply as JSON. getResourceRDPAccounts, revokePmpAPIKey and getRemoteURL use the
 * same helper and reduce the reply to a status of success or failed.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PmpIntegration extends DefaultActionInterface {

    private static PmpIntegration pmpIntegration = null;
    private static Logger logger = Logger.getLogger(PmpIntegration.class.getName());
    /**
     * Creates the shared instance on the first call. Because the method is synchronized on the
     * class, concurrent first calls still make only one object.
     */
    public static synchronized PmpIntegration getInstance() throws Exception
    {
        if(pmpIntegration == null)
        {
            pmpIntegration = new PmpIntegration();
        }
        return pmpIntegration;
    }

    public JSONObject execute(ExecutorData data) throws Exception {

        // Stays null for a missing or unknown action, an encoding failure or a non-JSON reply. The
        // check at the end turns each of these into status failed.
        JSONObject resultJson = null;
        logger.log(Level.FINE, "--------------------- Inside PMPINTEGRATION ----------------------");
        JSONObject dataJson = data.getHtmlDataJson();

        String action = "";
        if(dataJson.has("action")) {
            action = dataJson.getString("action");
            logger.log(Level.FINE, "PMP Integration - Action ::: "+action);

            try {
                if (action.equals("getAllResources")) {
                    String urlPath = "api/json/request";
                    String param = "OPERATION_NAME=GET_RESOURCES";

                    // The request JSON is fixed text. It is URL-encoded so that its braces and
                    // quotes survive in the query string.
                    param += "&INPUT_DATA=" + URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\"}}}", "UTF-8");
                    resultJson = this.getPmpResponse(urlPath, "GET", param);
                } else if (action.equals("getAccountsForResource")) {

                    String urlPath = "api/json/request";
                    String resourceId = dataJson.getString("resource_id");

                    String param = "OPERATION_NAME=GET_RESOURCEACCOUNTLIST";
                    // JSONObject.quote adds quotes and escapes, so the id becomes a JSON string
                    // value; for example, 12 becomes "12" inside Details.
                    param += "&INPUT_DATA=" + URLEncoder.encode("{\"operation\":{\"Details\":{\"RESOURCEID\":" + JSONObject.quote(resourceId) + ",\"VIEWTYPE\":\"ALLMYPASSWORD\"}}}", "UTF-8");
                    resultJson = this.getPmpResponse(urlPath, "GET", param);
                } else if (action.equals("getPasswordForAccount")) {

                    String resourceId = dataJson.getString("resource_id");
                    String accountId = dataJson.getString("account_id");
                    String ticketId = dataJson.getString("ticket_id");
                    // This action uses the REST path rather than api/json/request, so both ids are
                    // URL-encoded into the path. The reason text is fixed, and the ticket id is
                    // quoted into INPUT_DATA.
                    String urlPath = "restapi/json/v1/resources/" + URLEncoder.encode(resourceId, "UTF-8") + "/accounts/" + URLEncoder.encode(accountId, "UTF-8") + "/password";
                    String param = "INPUT_DATA=" + URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":" + JSONObject.quote(ticketId) + "}}}", "UTF-8");
                    resultJson = this.getPmpResponse(urlPath, "GET", param);
                } else if (action.equals("getRemoteURL")) {
                    String resourceId = dataJson.getString("resource_id");
                    String accountId = dataJson.getString("account_id");
                    // The reason arrives URL-encoded and is decoded here because getRemoteURL
                    // encodes it again inside INPUT_DATA. A missing reason becomes empty. A
                    // missing ticket id stays null, so no TICKETID is sent.
                    String reason = dataJson.has("reason") ? dataJson.getString("reason") : "";
                    reason = URLDecoder.decode(reason, "UTF-8");
                    String ticket = dataJson.has("ticket_id") ? dataJson.getString("ticket_id") : null;
                    resultJson = this.getRemoteURL(resourceId, accountId, reason, ticket);
                }else if(action.equals("searchResources")){
                    String searchKey = dataJson.getString("search_key");
                    String urlPath = "api/json/request";
                    String param = "OPERATION_NAME=GET_RESOURCES";
                    // This is the same request as getAllResources, with the quoted search_key
                    // matched against all columns of resources.
                    param += "&INPUT_DATA=" + URLEncoder.encode("{\"operation\":{\"Details\":{\"SEARCHCOLUMN\":\"ALL\",\"SEARCHVALUE\":"+JSONObject.quote(searchKey)+",\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\",\"SEARCHTYPE\":\"RESOURCE\"}}}", "UTF-8");
                    resultJson = this.getPmpResponse(urlPath, "GET", param);
                }
            }catch(UnsupportedEncodingException e){
                logger.log(Level.SEVERE,"Exception occurred while trying to encode the PMP API URL");
                e.printStackTrace();
            }
        }
        // An action that produced nothing still returns an object, so callers always read a
        // status.
        if(resultJson == null){
            resultJson = new JSONObject();
            resultJson.put("status","failed");
        }
        return resultJson;
    }

    /**
     * Sends one request to the PMP server configured as the associated application. It returns the
     * parsed reply with server_url added as server:port. A non-technician gets a failed object and
     * no request is sent. A reply that is not JSON is logged and gives null, which each caller
     * must cope with.
     */
    private JSONObject getPmpResponse(String urlPath, String requestType, String param) throws Exception {
        if (!ServiceDeskUtil.getInstance().isTechnician()) {
            JSONObject failureResponse = new JSONObject();
            failureResponse.put("status", "failed");
            failureResponse.put("reason", "User doesn't have enough permission");
            return failureResponse;
        }else {
            Long appID = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Password Manager Pro");
            JSONObject pmpDetails = SDPAPIAssociatedApplicationsUtil.getInstance().getApplicationDetails(appID);
            String appProtocol = pmpDetails.getString("protocol");
            String appServerName = pmpDetails.getString("server");
            String appPortNumber = pmpDetails.getString("port");
            String apiKey = pmpDetails.getString("api_key");
            String userName = ServiceDeskUtil.getInstance().getLoginName();
            String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
            // A domain of "-" or "_" means no domain. Otherwise the name becomes DOMAIN%5Cuser,
            // with the whole name URL-encoded when it is put into the query string.
            if (domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) {
                userName = domainName + "\\" + userName;
            }


            // Only the user name goes into the visible URL. The auth token and the caller's
            // parameters travel separately as protected_param, for example
            // APP_AUTHTOKEN=key&OPERATION_NAME=GET_RESOURCES.
            String url = appProtocol + "://" + appServerName + ":" + appPortNumber + "/" + urlPath + "?APP_USERNAME=" + URLEncoder.encode(userName, "UTF-8");
            String protectedParam = "APP_AUTHTOKEN=" + apiKey;

            // The REST lookups in getResourceRDPAccounts pass a null param, so only the token is
            // sent.
            if (param != null) {
                protectedParam += "&" + param;
            }

            HashMap connectionDetails = new HashMap();
            connectionDetails.put("url", url);
            connectionDetails.put("requestType", requestType);
            connectionDetails.put("protected_param", protectedParam);
            // Every caller in this class passes GET as the request type.
            HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
            String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
            JSONObject response = null;
            try {
                // server_url is added to the reply so the caller can tell which PMP host answered.
                response = new JSONObject(responseData);
                response.put("server_url", appServerName + ":" + appPortNumber);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "PMP integration API Key check connection returns not a JSON\n" + ex);
            }
            if (response != null) {
                return response;
            }
        }
        return null;
    }

    /**
     * Looks up a resource by name, then lists its accounts with a second call that uses the
     * RESOURCEID from the first reply. On success it returns the ACCOUNT LIST array, server_name
     * as server:port and the resource id. A failed PMP status copies PMP's message when there is
     * one. Any exception gives status failed, including the one thrown when getPmpResponse returns
     * null.
     */
    public JSONObject getResourceRDPAccounts(String resourceName){

        JSONObject rdpAccounts = new JSONObject();
        try {
            String urlPath = "restapi/json/v1/resources/resourcename/"+ URLEncoder.encode(resourceName,"UTF-8");
            JSONObject resourceDetails = this.getPmpResponse(urlPath,"GET",null);
            // Both operation and result must be present before the status is read; otherwise the
            // lookup counts as failed.
            if (resourceDetails.has("operation") && resourceDetails.getJSONObject("operation").has("result")) {
                if (("Success").equals(resourceDetails.getJSONObject("operation").getJSONObject("result").getString("status"))) {

                    String resourceId = resourceDetails.getJSONObject("operation").getJSONObject("Details").getString("RESOURCEID");
                    // resourceId comes from PMP's own reply and goes into the path as it is.
                    String rescUrlPath = "restapi/json/v1/resources/" + resourceId + "/accounts";
                    JSONObject accountList = this.getPmpResponse(rescUrlPath, "GET",null);
                    if (accountList.has("operation") && accountList.getJSONObject("operation").has("result")) {
                        if (("Success").equals(accountList.getJSONObject("operation").getJSONObject("result").getString("status"))) {

                            Long appID = SDPAPIAssociatedApplicationsUtil.getInstance().getAssociatedAppId("Password Manager Pro");
                            JSONObject pmpDetails = SDPAPIAssociatedApplicationsUtil.getInstance().getApplicationDetails(appID);

                            rdpAccounts.put("accounts",accountList.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST"));
                            // server_name is built the same way as server_url, from the
                            // application's configured server and port.
                            rdpAccounts.put("server_name",pmpDetails.getString("server") + ":" + pmpDetails.getString("port"));

                            rdpAccounts.put("resource_id",resourceId);
                            rdpAccounts.put("status","success");
                        } else {
                            rdpAccounts.put("status","failed");
                            if(accountList.getJSONObject("operation").getJSONObject("result").has("message")){
                                rdpAccounts.put("message",accountList.getJSONObject("operation").getJSONObject("result").getString("message"));
                            }
                        }
                    } else {
                        rdpAccounts.put("status","failed");
                    }
                }else{
                    rdpAccounts.put("status","failed");
                    if(resourceDetails.getJSONObject("operation").getJSONObject("result").has("message")){
                        rdpAccounts.put("message",resourceDetails.getJSONObject("operation").getJSONObject("result").getString("message"));
                    }
                }
            }else{
                rdpAccounts.put("status","failed");
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception occured while trying to get the PMP RDP url for the resource - "+resourceName);
            e.printStackTrace();
            rdpAccounts.put("status","failed");
        }
        return rdpAccounts;

    }

    /**
     * Only SDAdmin users may revoke the token. The DELETE_APPDETAILS reply is returned as it is,
     * with status failed added only when it lacks an operation result. A Success result is only
     * logged, and a non-success result comes back unchanged.
     */
    public JSONObject revokePmpAPIKey(){

        JSONObject responseJson = new JSONObject();
        try {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                responseJson.put("status", "failed");
                responseJson.put("reason", "User doesn't have enough permission");
                return responseJson;
            } else {
                String urlPath = "api/json/request";
                String param = "OPERATION_NAME=DELETE_APPDETAILS";
                responseJson = this.getPmpResponse(urlPath, "GET", param);
                // A null reply makes this check throw, which the catch below handles.
                if(responseJson.has("operation") && responseJson.getJSONObject("operation").has("result")) {
                    if ("Success".equals(responseJson.getJSONObject("operation").getJSONObject("result").getString("status"))) {
                        logger.log(Level.FINE, "PMP Auth Token has been revoked successfully");
                    }
                }else{
                    responseJson.put("status","failed");
                }
            }
        }catch (Exception e){
            // getPmpResponse returns null when PMP does not answer with JSON
            if (responseJson == null) {
                responseJson = new JSONObject();
            }
            responseJson.put("status","failed");
            logger.log(Level.SEVERE,"Exception occured while trying to revoke the Auth token in PMP");
            e.printStackTrace();
        }
        return responseJson;
    }

    /**
     * Requests a one-time token for a remote session on the given resource and account. The ids go
     * straight into the query. REASON and an optional TICKETID are wrapped as operation, then
     * Details, and encoded as INPUT_DATA. On success only ONETIME_REMOTE_TOKEN is returned, as
     * remote_otp. Otherwise the status is failed, with PMP's message when it gives one.
     */
    public JSONObject getRemoteURL(String resourceId,String accountId,String reason,String ticketId){
        JSONObject remoteURLResponse = new JSONObject();
        String urlPath = "api/json/request";
        String urlParam = "OPERATION_NAME=GET_OTPFORREMOTESESSION";
        try {
            urlParam += "&RESOURCEID="+URLEncoder.encode(resourceId, "UTF-8")+"&ACCOUNTID="+URLEncoder.encode(accountId, "UTF-8");
            JSONObject data = new JSONObject();
            data.put("REASON", reason);
            // TICKETID is left out entirely, rather than sent empty, when no ticket id was passed.
            if(ticketId != null){
                data.put("TICKETID",ticketId);
            }
            JSONObject details = new JSONObject();
            details.put("Details", data);
            JSONObject operation = new JSONObject();
            operation.put("operation",details);
            urlParam += "&INPUT_DATA=" + URLEncoder.encode(operation.toString(), "UTF-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
            logger.log(Level.SEVERE,"Exception occured while trying to encode the reason value ::: "+reason);
            remoteURLResponse.put("status","failed");
            return remoteURLResponse;
        }

        try {
                // A null reply from getPmpResponse makes the has call throw, and the catch turns
                // that into status failed.
                JSONObject remoteResp = this.getPmpResponse(urlPath,"GET",urlParam);

                if(remoteResp.has("operation") && remoteResp.getJSONObject("operation").has("result")) {
                    if (("Success").equals(remoteResp.getJSONObject("operation").getJSONObject("result").getString("status"))) {
                        remoteURLResponse.put("status", "success");
                        remoteURLResponse.put("remote_otp",remoteResp.getJSONObject("operation").getJSONObject("Details").getString("ONETIME_REMOTE_TOKEN"));
                    }else{
                        remoteURLResponse.put("status", "failed");
                        if(remoteResp.getJSONObject("operation").getJSONObject("result").has("message")){
                            remoteURLResponse.put("message",remoteResp.getJSONObject("operation").getJSONObject("result").getString("message"));
                        }
                    }
                }else{
                    remoteURLResponse.put("status","failed");
                }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception occured while trying to get the remote access URL from PMP");
            e.printStackTrace();
            remoteURLResponse.put("status","failed");
        }
        return remoteURLResponse;
    }
}
