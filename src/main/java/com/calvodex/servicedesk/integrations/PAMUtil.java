/*
 * Sends requests to a remote password-management server's JSON API on behalf of the logged-in user
 * and turns its replies into small status objects. Apart from testPamConnection, which builds its
 * request from connection values passed in directly, every request goes through getPamResponse.
 * That method checks the technician role, reads the stored protocol, server, port and API key for
 * the named service, and prefixes the login name with the user's domain. It sends the auth token
 * and operation parameters apart from the URL and parses the reply as JSON. getActionData maps an
 * "action" string to one of these requests, and getInstance lazily creates one shared instance.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PAMUtil extends DefaultIntegrationHandler {

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static PAMUtil pamUtil = null;
    public static PAMUtil getInstance() throws Exception{
        if(pamUtil == null){
            pamUtil = new PAMUtil();
        }
        return pamUtil;
    }

    private static final Logger LOGGER = Logger.getLogger(PAMUtil.class.getName());

    /**
     * Returns "success" when the server reports status success (any case) and "invalid_apikey" for
     * any other reported status. Returns "failure" when the reply is not JSON or lacks
     * operation.result.status. It uses the endpoint and apiKey given by the caller rather than
     * stored configuration, and it does no role check.
     */
    public String testPamConnection(String appName,String appProtocol, String appServerName, Long appServerPort, String apiKey) throws Exception {

        // Fetching the user's favourite resources with the GET_RESOURCES operation verifies both the connection and the API key

        StringBuilder appUrlBuilder = new StringBuilder();
        appUrlBuilder.append(appProtocol).append("://").append(appServerName).append(":").append(appServerPort).append("/api/json/request?");

        String userName = ServiceDeskUtil.getInstance().getLoginName();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userID);
        // No prefix when the domain is null, "-" or "_"; otherwise the domain joins the login with
        // an encoded backslash, so CORP and user1 give "CORP%5Cuser1".
        if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName)){
            userName = domainName + URLEncoder.encode("\\","UTF-8") + userName;
        }

        appUrlBuilder.append("APP_USERNAME=").append(userName);

        // The token and operation stay out of the URL and go to CommonUtil under
        // "protected_param".
        StringBuilder protectedParamBuilder = new StringBuilder();
        protectedParamBuilder.append("APP_AUTHTOKEN=").append(apiKey);
        protectedParamBuilder.append("&OPERATION_NAME=GET_RESOURCES");
        // The whole INPUT_DATA JSON is URL-encoded as one value; it asks for 50 entries of the
        // favourites view from index 0.
        protectedParamBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"50\",\"VIEWTYPE\":\"FAVOURITEPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8"));

        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", appUrlBuilder.toString());
        connectionDetails.put("requestType", "GET");
        connectionDetails.put("protected_param", protectedParamBuilder.toString());

        HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,true);
        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);

        JSONObject response = null;
        // A non-JSON body is only logged; response stays null, so the check below returns
        // "failure".
        try{
            response = new JSONObject(responseData);
        }catch (Exception ex){
            LOGGER.log(Level.SEVERE," integration API Key check connection returns not a JSON\n ,appName : {0},ex : {1}",new Object[]{appName,ex});
        }

        // Each level is tested with has before it is read, so a JSON reply of another shape gives
        // "failure" rather than an exception.
        if(response != null && response.has("operation") && response.getJSONObject("operation").has("result") && response.getJSONObject("operation").getJSONObject("result").has("status")){
            String status = response.getJSONObject("operation").getJSONObject("result").getString("status");
            if(status.equalsIgnoreCase("success"))
                return "success";
            else
                return "invalid_apikey";
        }else{
            return "failure";
        }

    }

    /**
     * A missing "action" throws, and an unknown action returns an empty object. Only
     * UnsupportedEncodingException is caught, so other errors reach the caller. The result may be
     * null when getPamResponse got a non-JSON reply.
     */
    public JSONObject getActionData(String serviceName, JSONObject dataJson) throws Exception {
        JSONObject resultJson = new JSONObject();
        String action = dataJson.getString("action");
        LOGGER.log(Level.INFO," - Action ::: ,serviceName :{0} , action :{1}",new Object[]{serviceName, action});
        try{
            StringBuilder urlPathBuilder = new StringBuilder();
            StringBuilder paramBuilder = new StringBuilder();
            if (action.equals("getAllResources")) { // To fetch List of all resources

                urlPathBuilder.append("api/json/request");
                paramBuilder.append("OPERATION_NAME=GET_RESOURCES");
                paramBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\"}}}","UTF-8"));
                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);

            } else if (action.equals("getAccountsForResource")) { // To fetch List of all Accounts

                urlPathBuilder.append("api/json/request");

                // optString gives "" for an absent key, so a missing resource_id is sent as an
                // empty RESOURCEID.
                String resourceId = dataJson.optString("resource_id");
                paramBuilder.append("OPERATION_NAME=GET_RESOURCEACCOUNTLIST");
                paramBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"RESOURCEID\":\""+resourceId+"\",\"VIEWTYPE\":\"ALLMYPASSWORD\"}}}","UTF-8"));
                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);

            } else if (action.equals("getPasswordForAccount")) { // To fetch password for the particular account

                String resourceId = dataJson.optString("resource_id");
                String accountId = dataJson.optString("account_id");
                String ticketId = dataJson.optString("ticket_id");

                // The IDs are URL-encoded as path segments, e.g. resource 12 and account 34 give
                // "restapi/json/v1/resources/12/accounts/34/password".
                urlPathBuilder.append("restapi/json/v1/resources/").append(URLEncoder.encode(resourceId,"UTF-8")).append("/accounts/").append(URLEncoder.encode(accountId,"UTF-8")).append("/password");
                paramBuilder.append("INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":\""+ticketId+"\"}}}","UTF-8"));

                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(),  serviceName);


            } else if(action.equals("getRemoteURL")){ // To fetch Remote URL for the particular resource

                String resourceId = dataJson.optString("resource_id");
                String accountId = dataJson.optString("account_id");

                // The reason arrives URL-encoded and is decoded once here, because getRemoteURL
                // encodes it again inside INPUT_DATA. A ticket stays null when absent, so TICKETID
                // is left out.
                String reason = dataJson.has("reason") ? URLDecoder.decode(dataJson.getString("reason"),"UTF-8") : "";

                String ticket = dataJson.has("ticket_id") ? dataJson.optString("ticket_id") : null;

                resultJson = getRemoteURL(resourceId,accountId,reason,ticket,serviceName);
            }
            else if(action.equals("searchResources")){ // To search the resources based on the search key
                // JSONObject.quote escapes quotes and backslashes in the search key, so it cannot
                // break the INPUT_DATA JSON; a missing key throws.
                String searchKey = dataJson.getString("search_key");

                urlPathBuilder.append("api/json/request");
                paramBuilder.append("OPERATION_NAME=GET_RESOURCES");
                paramBuilder.append("&INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"SEARCHCOLUMN\":\"ALL\",\"SEARCHVALUE\":"+JSONObject.quote(searchKey)+",\"LIMIT\":\"0\",\"VIEWTYPE\":\"ALLMYPASSWORD\",\"STARTINDEX\":\"0\",\"SEARCHTYPE\":\"RESOURCE\"}}}","UTF-8"));
                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(), serviceName);
            }
            else if(action.equals("getAccountPassword")){ //To get the associated account ID's password
                // Unlike getPasswordForAccount, these use getString, so a missing ID or ticket
                // throws a JSONException that reaches the caller.
                String resourceId = dataJson.getString("resource_id");
                String accountId = dataJson.getString("account_id");
                String ticketId = dataJson.getString("ticket_id");

                urlPathBuilder.append("restapi/json/v1/resources/").append(URLEncoder.encode(resourceId,"UTF-8")).append("/accounts/").append(URLEncoder.encode(accountId,"UTF-8")).append("/helpdeskgetpassword");
                LOGGER.log(Level.INFO,"Get password url :: {0}",new Object[]{urlPathBuilder.toString()});
                paramBuilder.append("INPUT_DATA=").append(URLEncoder.encode("{\"operation\":{\"Details\":{\"REASON\":\"Requesting for the password from SDP\",\"TICKETID\":\""+ticketId+"\"}}}","UTF-8"));
                resultJson = getPamResponse(urlPathBuilder.toString(),"GET",paramBuilder.toString(),  serviceName);
            }
            else if(action.equals("getOTP")){ // To get the one-time token for a remote session

                String resourceId = dataJson.getString("resource_id");
                String accountId = dataJson.getString("account_id");

                String reason = dataJson.has("reason") ? URLDecoder.decode(dataJson.getString("reason"),"UTF-8") : "";

                String ticket = dataJson.has("ticket_id") ? dataJson.getString("ticket_id") : null;

                String urlParam = "OPERATION_NAME=get_otpforhelpdeskremotesession";
                resultJson = getRemoteURL(resourceId,accountId,reason,ticket,urlParam);

            }

        }catch (UnsupportedEncodingException e){
            LOGGER.log(Level.SEVERE,"Exception occurred while trying to encode the serviceName API URL");
            e.printStackTrace();
        }
        return resultJson;
    }

    /**
     * @param urlPath API url path without hostname,port and protocol. For Example:api/json/request
     * @param requestType Request type of the API.
     * @param param API parameters.
     * @param serviceName PAM 360 app service name
     * @return JSONObject of PAM 360 API's response
     * */
    private JSONObject getPamResponse(String urlPath, String requestType, String param, String serviceName) throws Exception {

        // Non-technicians get a failed object without any request. Callers that look for
        // "operation" then take their failed branch.
        if(!ServiceDeskUtil.getInstance().isTechnician()){  // Adding a role check for technician
            JSONObject failureResponse = new JSONObject();
            failureResponse.put("status","failed");
            failureResponse.put("reason","User doesn't have enough permission");
            return failureResponse;
        }

        IntegrationUtil integUtil = IntegrationUtil.getInstance();

        // The stored configuration must hold protocol, server and port, or getString throws.
        JSONObject serviceDetails = integUtil.getIntegrationServiceConfiguration(serviceName); // Fetching values recorded for the service
        String appProtocol = serviceDetails.getString("protocol");
        String appServerName = serviceDetails.getString("server");
        String appPortNumber = serviceDetails.getString("port");

        // The key comes from the service ID looked up by name, never from the caller.
        String apiKey = integUtil.getApiKey(integUtil.getServiceID(serviceName));

        String userName = ServiceDeskUtil.getInstance().getLoginName();
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userID);
        if(domainName != null && !"-".equals(domainName) && !"_".equals(domainName)){
            userName = domainName + URLEncoder.encode("\\","UTF-8") + userName;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(appProtocol).append("://").append(appServerName).append(":").append(appPortNumber).append("/").append(urlPath).append("?APP_USERNAME=").append(userName);

        StringBuilder protectedParamBuilder = new StringBuilder();
        protectedParamBuilder.append("APP_AUTHTOKEN=").append(apiKey);

        // The REST resource calls pass null, so only APP_AUTHTOKEN is sent.
        if(param != null){
            protectedParamBuilder.append("&").append(param);

        }

        HashMap connectionDetails = new HashMap();
        connectionDetails.put("url", urlBuilder.toString());
        connectionDetails.put("requestType", requestType);
        connectionDetails.put("protected_param",protectedParamBuilder.toString());

        HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
        String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);

        JSONObject response = null;
        // server_url ("server:port") is added only after a successful parse; a non-JSON body makes
        // this method return null.
        try{
            response = new JSONObject(responseData);
            response.put("server_url", appServerName+":"+appPortNumber);
        }catch (Exception ex){

            LOGGER.log(Level.SEVERE," integration API Key check connection returns not a JSON\n ,serviceName : {0}, ex : {1}",new Object[]{serviceName,ex});

        }
        return response;
    }

    /**
     * Makes two requests. The first looks up the resource by name to get its RESOURCEID, and the
     * second lists that resource's accounts. Both must report status exactly "Success", which is
     * case-sensitive unlike testPamConnection. The result then holds the account array,
     * server_name and resource_id. Any exception, including a null reply, gives status failed.
     */
    public JSONObject getResourceRDPAccounts(String resourceName,String serviceName){

        JSONObject rdpAccounts = new JSONObject();

        try{
            String urlPath = "restapi/json/v1/resources/resourcename/"+ URLEncoder.encode(resourceName,"UTF-8");
            JSONObject resourceDetails = getPamResponse(urlPath,"GET",null, serviceName);

            if(resourceDetails.has("operation")&&resourceDetails.getJSONObject("operation").has("result")){
                if("Success".equals(resourceDetails.getJSONObject("operation").getJSONObject("result").getString("status"))){
                    String resourceId = resourceDetails.getJSONObject("operation").getJSONObject("Details").getString("RESOURCEID");
                    String rescUrlPath = "restapi/json/v1/resources/"+resourceId+"/accounts";
                    JSONObject accountList = getPamResponse(rescUrlPath,"GET",null, serviceName);
                    if(accountList.has("operation")&&accountList.getJSONObject("operation").has("result")){
                        if("Success".equals(accountList.getJSONObject("operation").getJSONObject("result").getString("status"))){
                            // server_name is built from the stored configuration in the same
                            // "server:port" form.
                            JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(serviceName);
                            rdpAccounts.put("accounts",accountList.getJSONObject("operation").getJSONObject("Details").getJSONArray("ACCOUNT LIST"));
                            rdpAccounts.put("server_name",serviceDetails.getString("server")+":"+serviceDetails.getString("port"));
                            rdpAccounts.put("resource_id",resourceId);
                            rdpAccounts.put("status","success");
                        }else{
                            rdpAccounts.put("status","failed");
                            // The server's message is copied only when present, so a failed result
                            // may carry just the status.
                            if(accountList.getJSONObject("operation").getJSONObject("result").has("message"))
                                rdpAccounts.put("message",accountList.getJSONObject("operation").getJSONObject("result").getString("message"));
                        }
                    }else {
                        rdpAccounts.put("status","failed");
                    }
                }else{
                    rdpAccounts.put("status","failed");
                    if(resourceDetails.getJSONObject("operation").getJSONObject("result").has("message"))
                        rdpAccounts.put("message",resourceDetails.getJSONObject("operation").getJSONObject("result").getString("message"));
                }

            }else {
                rdpAccounts.put("status","failed");
            }

        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occured while trying to get the  RDP url for the resource ");
            e.printStackTrace();
            rdpAccounts.put("status","failed");
        }

        return rdpAccounts;
    }

    /*
     *Revoke Auth Token
     */
    public JSONObject revokePamAPIKey(String serviceName){
        JSONObject responseJson = new JSONObject();
        try{
            // Only SDAdmin users may revoke; getPamResponse then also requires the technician
            // role.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                responseJson.put("status","failed");
                responseJson.put("reason","User doesn't have enough permission");
                return responseJson;
            }

            String urlPath = "api/json/request";
            String param = "OPERATION_NAME=DELETE_APPDETAILS";

            responseJson = getPamResponse(urlPath, "GET", param, serviceName);
            // A non-JSON reply gives null, so it is replaced to let the checks below run and a
            // status be added.
            if(responseJson == null){
                responseJson = new JSONObject();
            }
           // A reply holding operation.result is returned as the server sent it, with no status
           // key, whether or not it reports Success. Only a reply without operation.result gets
           // status failed added.
           if(responseJson.has("operation") && responseJson.getJSONObject("operation").has("result")){
            if("Success".equals(responseJson.getJSONObject("operation").getJSONObject("result").getString("status"))){
                LOGGER.log(Level.FINE," Auth Token has been revoked successfully, serviceName :{0} ",new Object[]{serviceName});
            }
            }else{
                responseJson.put("status","failed");
            }
        }catch (Exception e){
            responseJson.put("status","failed");
            LOGGER.log(Level.SEVERE,"Exception occured while trying to revoke the Auth token in serviceName ");
            e.printStackTrace();
        }
        return responseJson;
    }
    /**
     * Common Method To get the remote access url
     */
    public JSONObject getRemoteURL(String resourceId, String accountId, String reason, String ticketId, String serviceName){
        JSONObject remoteURLResponse = new JSONObject();
        StringBuilder urlPathBuilder = new StringBuilder("api/json/request");
        StringBuilder urlParamBuilder = new StringBuilder("OPERATION_NAME=GET_OTPFORREMOTESESSION");
        try{
            urlParamBuilder.append("&RESOURCEID=").append(URLEncoder.encode(resourceId,"UTF-8")).append("&ACCOUNTID=").append(URLEncoder.encode(accountId,"UTF-8"));
            JSONObject data = new JSONObject();
            data.put("REASON",reason);
            if(ticketId !=null){
                data.put("TICKETID",ticketId);
            }
            JSONObject details = new JSONObject();
            details.put("Details",data);
            JSONObject operation = new JSONObject();
            operation.put("operation",details);
            urlParamBuilder.append("&INPUT_DATA=").append(URLEncoder.encode(operation.toString(),"UTF-8"));
        }catch (UnsupportedEncodingException e){
            LOGGER.log(Level.SEVERE,"Exception occurred while trying to encode the reason value ");
            remoteURLResponse.put("status","failed");
            return remoteURLResponse;
        }

        try{
            // A null reply throws inside this block and is reported as failed; a failed status
            // copies the server's message when one is given.
            JSONObject remoteResp = getPamResponse(urlPathBuilder.toString(),"GET",urlParamBuilder.toString(), serviceName);
            if(remoteResp.has("operation") && remoteResp.getJSONObject("operation").has("result")){
                if("Success".equals(remoteResp.getJSONObject("operation").getJSONObject("result").getString("status"))){
                    remoteURLResponse.put("status","success");
                    remoteURLResponse.put("remote_otp",remoteResp.getJSONObject("operation").getJSONObject("Details").getString("ONETIME_REMOTE_TOKEN"));
                }else{
                    remoteURLResponse.put("status","failed");
                    if(remoteResp.getJSONObject("operation").getJSONObject("result").has("message"))
                        remoteURLResponse.put("message",remoteResp.getJSONObject("operation").getJSONObject("result").getString("message"));
                }
            }else{
                remoteURLResponse.put("status","failed");
            }
        }catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception occurred while trying to get the remote access URL from serviceName ");
            remoteURLResponse.put("status","failed");
        }

        return remoteURLResponse;
    }
}
