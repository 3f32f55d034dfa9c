/*
 * Runs remote endpoint actions for a service-desk request by dispatching on the "action" field of
 * the incoming HTML data and calling the DC server with HTTP POST. Most computer actions first
 * resolve the target through getComputerAvailabeStatus. It finds the computer's domain in the
 * local SystemInfo tables and asks DC for a matching managed computer. The action then calls a DC
 * endpoint and, on success, adds a note to the work order. Other actions read local tables
 * (workstations, logins, linked CIs) to fill pickers, or deploy configuration templates and record
 * them as ExternalTask rows. The per-user DC key lives in the desktopCentralAPI field: execute
 * loads it from the per-user cache, the lookup may replace it, and the header-authenticated calls
 * read it from there.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.DCUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action-plugin executor whose entry point is execute. The helpers below build DC URLs, send the
 * POST requests and parse the JSON replies for it. Some helpers authenticate with the per-user key
 * in a header; the rest send the global plugin key as form parameters. getResponseFromDC,
 * getComputerAvailabeStatus and getAPIKeyforUser are public as well.
 */
public class DCIntegration extends DefaultActionInterface {
    private static Logger logger = Logger.getLogger(DCIntegration.class.getName());
    /**
     * Per-user DC API key, sent as the Authorization header by getResponseFromDC and by the
     * wake-on-LAN and power-action POSTs. execute sets it from the cache at the start of every
     * call, and getComputerAvailabeStatus may overwrite it during a retry. Instead of a key it may
     * hold the marker text "User is not DesktopCentral", set by getAPIKeyforUser. A null value
     * means nothing is cached for the user yet.
     */
    private String desktopCentralAPI = null;

    /**
     * Dispatches on the action name through a chain of case-insensitive if tests; each branch
     * builds resultJson and returns, and "sdp_status" carries the outcome. Lock, shutdown,
     * restart, standby and Hibernate skip the large block below and share the code at the end.
     * Every other name enters that block and ends at its closing return, so unknown actions return
     * an empty object. "chat" matches no later test, so it only adds its note and then returns an
     * empty result. Any exception is caught at the bottom and the partly filled resultJson is
     * returned.
     */
    @Override
    public JSONObject execute(ExecutorData executorData) throws Exception {
        // Returned on every path, including the catch-all at the end. Keys put before a failure
        // stay in the reply, so callers can get "sdp_status" without the data that should go with
        // it.
        JSONObject resultJson = new JSONObject();
        try {
            JSONObject dataJson = executorData.getHtmlDataJson();
            // getString throws if "action" is absent. The outer catch then returns an empty
            // object.
            String action = dataJson.getString("action");
            Long userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
            // Cached per service-desk user id under "DESKTOPCENTRAL_API". The value is null until
            // getComputersforId or a lookup retry stores one.
            desktopCentralAPI = (String) SDCacheUtil.getFromCache("DESKTOPCENTRAL_API", userIdforSDP);
            String userNameforSDP = HdServiceDeskUtil.getInstance().getUserName(userIdforSDP);
            String domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
            // Read before dispatch, so every action, list actions included, needs "requestId" in
            // its data. Several branches later pass it through Long.parseLong, and a non-numeric
            // value ends in the outer catch.
            String requestID = dataJson.getString("requestId");
            // Chat is started by the caller; here the only step is to record a private note on the
            // request. No DC call is made.
            if (action.equalsIgnoreCase("chat")) {
                String workstationNameforDC = dataJson.getString("computerName");
                String requestId = dataJson.getString("requestId");
                String notesText = action;
                // The note starts with the action text exactly as received, followed by the
                // HTML-escaped computer name in bold and a fixed suffix. For example, a computer
                // "pc<1>" appears as "pc&lt;1&gt;".
                notesText = notesText + " action has been successfully initiated for <b>" + escapeHtml(workstationNameforDC) + "</b> using Desktop Central";
                // Long.valueOf throws NumberFormatException for a non-numeric request id, which is
                // handled by the outer catch.
                WorkOrderUtil.getInstance().addNotes(Long.valueOf(requestId), notesText, userIdforSDP, "true", "no");
            }
            // Lists the users logged on to a live computer so the caller can pick one to chat
            // with. The reply maps each user name to its DC resource id.
            if (action.equalsIgnoreCase("getChatUsers")) {
                String workstationNameforDC = dataJson.getString("computerName");
                // The lookup result takes one of four shapes. Resource data means a match;
                // "sdp_status" means a DC or user-key error; "status" means not found; an empty
                // object comes from empty input or a failure. The three checks below handle these
                // in that order.
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC, desktopCentralAPI, requestID);
                String resource_id = null;
                String computerLiveStatus = null;
                // Both keys appear together only when DC returned a matching computer. Any other
                // shape falls through to the status mapping below.
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    // The live status is compared as the text "1". Any other value, including a
                    // missing one, gives "computerisnotlive".
                    if (computerLiveStatus != null && computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/1.0/userManagement/users/getUsersforComputer?resourceId=" + resource_id;
                        // getServletURL receives the relative DC path and the numeric request id.
                        // Its result is relative too: getResponseFromDC adds the base product URL
                        // in front.
                        servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestID));
                        // getResponseFromDC returns "" when the request fails. Parsing "" on the
                        // next line throws, and the outer catch returns an empty result.
                        String response = getResponseFromDC(servletURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                        JSONObject userJSON = responseJSON.getJSONObject("users");
                        // DC reports a computer with no users as a MESSAGE inside "users" rather
                        // than through the status field. Only that exact text (ignoring case)
                        // stops here. Any other message goes on to getJSONArray, which throws if
                        // the resource-id key is missing.
                        if (userJSON.has("MESSAGE")) {
                            String errorMessage = userJSON.getString("MESSAGE");
                            if (errorMessage.equalsIgnoreCase("User is not available for that computer")) {
                                resultJson.put("sdp_status", "User is not available for that computer");
                                return resultJson;
                            }
                        }
                        JSONObject resuljs = new JSONObject();
                        // The users array sits under the computer's resource id as the key. For
                        // example, resource "705" gives users["705"].
                        JSONArray userArray = userJSON.getJSONArray(resource_id);
                        if (userArray.length() > 0) {
                            try {
                                for (int i = 0; i < userArray.length(); i++) {
                                    JSONObject value = userArray.getJSONObject(i);
                                    String userId = value.getString("resourceID");
                                    String userName = value.getString("name");
                                    HashMap map = new HashMap<>();
                                    map.put("userresourceId", userId);
                                    map.put("username", userName);
                                    // Entries are keyed by user name, so two users with the same
                                    // name keep only the last one. Each value holds userresourceId
                                    // and username.
                                    resuljs.put(userName, map);
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Error while getting the chat users for particular computer from SDP" + e);
                            }
                            // Exactly one user gives "onlyoneuser"; two or more give "success". An
                            // empty array adds neither a status nor computerList, so the caller
                            // gets an empty object.
                            if (userArray.length() == 1) {
                                resultJson.put("sdp_status", "onlyoneuser");
                            } else {
                                resultJson.put("sdp_status", "success");
                            }
                            resultJson.put("computerList", resuljs);
                        }
                        return resultJson;
                    }
                    // Reached when the computer is known to DC but its live status is not "1".
                    resultJson.put("sdp_status", "computerisnotlive");
                    return resultJson;
                }
                // An "sdp_status" from the lookup (an error code or a missing DC user) is
                // translated by getSDPStatus. The result is returned as this call's status.
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    // For the customer-not-associated status, the account name for this request is
                    // added under "sdp_customer".
                    if (status.equalsIgnoreCase("Customer_ID_isnotassociated")) {
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status", status);
                    return resultJson;
                }
                // Covers an empty computer name, the lookup's "status" key for a computer DC does
                // not have, and an empty object after a lookup failure.
                resultJson.put("sdp_status", "computernotavailable");
                return resultJson;
            }
            // Starts a remote-control session on a live computer. The connect call passes the
            // resource id and the request id as sdp_ticket_id. On success it returns the
            // connection URI and the connection id.
            if (action.equalsIgnoreCase("remotecontrol")) {
                String workstationNameforDC = dataJson.getString("computerName");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC, desktopCentralAPI, requestID);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    String requestId = dataJson.getString("requestId");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/1.0/remotecontrol/computers/connect?resource_id=" + resource_id + "&sdp_ticket_id=" + requestId;
                        servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestID));
                        String response = getResponseFromDC(servletURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        // A reply without "status" throws here. Any status other than "success"
                        // copies DC's error_description into errorDesc.
                        String success = responsefromDC.getString("status");
                        if (success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject remoteControlJSON = responseJSON.getJSONObject("computers");
                            // getJSONObject throws if "computers" is absent, so a reply without it
                            // goes to the outer catch rather than returning a bare success.
                            if (remoteControlJSON != null) {
                                String url = remoteControlJSON.getString("connection_uri");
                                String connectionid = remoteControlJSON.getString("connection_id");
                                resultJson.put("sdp_status", "success");
                                resultJson.put("rds_uri", url);
                                // The connection id is the value getRemoteControlHistory filters
                                // on through its connectionid input.
                                resultJson.put("connection_id", connectionid);
                            }
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "failed");
                        // "failed" is already in resultJson. If error_description is missing,
                        // getString throws and the outer catch returns the object with only that
                        // status.
                        String errorDesc = responsefromDC.getString("error_description");
                        resultJson.put("errorDesc", errorDesc);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if (status.equalsIgnoreCase("Customer_ID_isnotassociated")) {
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status", status);
                    return resultJson;
                }
                resultJson.put("sdp_status", "computernotavailable");
                return resultJson;
            }
            // Opens the system-manager view for a live computer. On success "sdp_status" holds the
            // view URL itself rather than "success", and a note is added.
            if (action.equalsIgnoreCase("system manager")) {
                String workstationNameforDC = dataJson.getString("computerName");
                String requestId = dataJson.getString("requestId");
                JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC, desktopCentralAPI, requestID);
                String resource_id = null;
                String computerLiveStatus = null;
                if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                    resource_id = computerStatus.getString("resource_id");
                    computerLiveStatus = computerStatus.getString("computer_live_status");
                    if (computerLiveStatus.equalsIgnoreCase("1")) {
                        String servletURL = "/api/1.0/sysmanager/computers/connect?resource_id=" + resource_id;
                        servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestID));
                        String response = getResponseFromDC(servletURL);
                        JSONObject responsefromDC = new JSONObject(response);
                        String success = responsefromDC.getString("status");
                        if (success.equalsIgnoreCase("success")) {
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONObject systemManagerJSON = responseJSON.getJSONObject("computers");
                            if (systemManagerJSON != null) {
                                String url = systemManagerJSON.getString("system_manager_uri");
                                // Joined with '&' as one more query parameter. For example,
                                // ".../sysmgr?id=5" becomes ".../sysmgr?id=5&isPlugInMode=true".
                                url = url + "&isPlugInMode=true";
                                resultJson.put("sdp_status", url);
                                String notesText = action;
                                notesText = notesText + " action has been successfully initiated for <b>" + escapeHtml(workstationNameforDC) + " </b>using Desktop Central";
                                // The note is written only after the URL is read, so a reply
                                // without system_manager_uri adds no note.
                                WorkOrderUtil.getInstance().addNotes(Long.valueOf(requestId), notesText, userIdforSDP, "true", "no");
                            }
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "failed");
                        String errorDesc = responsefromDC.getString("error_description");
                        resultJson.put("errorDesc", errorDesc);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "computerisnotlive");
                    return resultJson;
                }
                if (computerStatus.has("sdp_status")) {
                    String sdpStatus = computerStatus.getString("sdp_status");
                    String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                    if (status.equalsIgnoreCase("Customer_ID_isnotassociated")) {
                        String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                        resultJson.put("sdp_customer", customerName);
                    }
                    resultJson.put("sdp_status", status);
                    return resultJson;
                }
                resultJson.put("sdp_status", "computernotavailable");
                return resultJson;
            }
            // All five power actions skip this block; names such as "lock" or "HIBERNATE" match
            // regardless of case. Every other action, chat included, runs through the tests inside
            // and leaves at the block's final return.
            if (!action.equalsIgnoreCase("lock") && !action.equalsIgnoreCase("shutdown") && !action.equalsIgnoreCase("restart") && !action.equalsIgnoreCase("standby") && !action.equalsIgnoreCase("Hibernate")) {
                if (action.equalsIgnoreCase("wakeonlan")) {
                    // The value is discarded, but getString still throws when "resourceId" is
                    // missing, so wake-on-LAN needs that field in its data.
                    dataJson.getString("resourceId");
                    String workstationNameforDC = dataJson.getString("computerName");
                    JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC, desktopCentralAPI, requestID);
                    String resource_id = null;
                    String computerLiveStatus = null;
                    if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                        resource_id = computerStatus.getString("resource_id");
                        computerLiveStatus = computerStatus.getString("computer_live_status");
                        String requestId = dataJson.getString("requestId");
                        // The JSON body comes from the request id and resource id through
                        // setDCRequestBody. It is built before the live check, even though only
                        // the live path sends it.
                        String requestBody = DCCommonUtil.getInstance().setDCRequestBody(requestID, resource_id);
                        // Wake-on-LAN is sent only when DC already reports the computer live with
                        // "1"; otherwise it returns "computerisnotlive".
                        if (computerLiveStatus.equalsIgnoreCase("1")) {
                            String servletURL = "/api/1.0/wakeonlan/computers/wake/";
                            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
                            HttpClient httpClient = new HttpClient();
                            PostMethod method = new PostMethod(URL + servletURL);
                            // JSON body with the library's default charset, because the charset
                            // argument is null. The per-user key and a fixed integration header
                            // are added next.
                            StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);
                            method.setFollowRedirects(false);
                            method.addRequestHeader("Authorization", desktopCentralAPI);
                            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
                            method.setRequestEntity(entity);
                            method.setFollowRedirects(false);
                            httpClient.executeMethod(method);
                            // The body is read before releaseConnection, because the connection is
                            // handed back to the client once released.
                            String response = method.getResponseBodyAsString();
                            method.releaseConnection();
                            // A non-JSON body throws here and ends in the outer catch.
                            JSONObject wolJSON = new JSONObject(response);
                            String status = wolJSON.getString("status");
                            if (status.equalsIgnoreCase("success")) {
                                resultJson.put("sdp_status", "success");
                                String notesText = action;
                                notesText = notesText + " action has been successfully initiated for <b>" + escapeHtml(workstationNameforDC) + "</b>  using Desktop Central";
                                // Written only when DC answers "success". The note names the
                                // computer as the caller supplied it.
                                WorkOrderUtil.getInstance().addNotes(Long.valueOf(requestId), notesText, userIdforSDP, "true", "no");
                                return resultJson;
                            }
                            resultJson.put("sdp_status", "failed");
                            String errorDesc = wolJSON.getString("error_description");
                            resultJson.put("errorDesc", errorDesc);
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "computerisnotlive");
                        return resultJson;
                    }
                    if (computerStatus.has("sdp_status")) {
                        String sdpStatus = computerStatus.getString("sdp_status");
                        String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                        if (status.equalsIgnoreCase("Customer_ID_isnotassociated")) {
                            String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                            resultJson.put("sdp_customer", customerName);
                        }
                        resultJson.put("sdp_status", status);
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "computernotavailable");
                    return resultJson;
                }
                // Lists the CIs linked to the request that suit the chosen tool. Gates run first,
                // in order: API-key validity, server reachability, DC build, and whether the user
                // has a DC account. Each failing gate returns a status, with an "admin_" prefixed
                // variant for holders of the SDAdmin role.
                if (action.equalsIgnoreCase("getComputersforId")) {
                    boolean isServerRunning = false;
                    int compatablity = 0;
                    boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                    // If either probe throws, isServerRunning stays false and compatablity stays
                    // 0. The reply is then server-down, unless the key check below fails first.
                    try {
                        isServerRunning = DCUtil.getInstance().testDCConnection();
                        compatablity = DCCommonUtil.getInstance().getDCBuildNumber();
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Exception while getting the DC server details", ex);
                    }
                    String isValidAPIKey = DCUtil.getInstance().requestValidateAPIKey();
                    // Only the exact text "false" counts as an invalid key. A null or any other
                    // value passes this gate.
                    if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_auth_failed");
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "auth_failed");
                        return resultJson;
                    }
                    if (!isServerRunning) {
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_server_down");
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "server_down");
                        return resultJson;
                    }
                    // Builds reported below 100316 are refused. gettemplate uses its own lower
                    // threshold.
                    if (compatablity < 100316) {
                        if (isAdmin) {
                            resultJson.put("sdp_status", "admin_incompatiable");
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "incompatiable");
                        return resultJson;
                    }
                    // On first use the key is fetched from DC and cached for this user. Whatever
                    // getAPIKeyforUser returns is cached, null or the no-account marker included.
                    // Otherwise the value is read from the cache again.
                    if (desktopCentralAPI == null) {
                        desktopCentralAPI = getAPIKeyforUser(requestID);
                        SDCacheUtil.addToCache("DESKTOPCENTRAL_API", userIdforSDP, desktopCentralAPI, null);
                    } else {
                        desktopCentralAPI = (String) SDCacheUtil.getFromCache("DESKTOPCENTRAL_API", userIdforSDP);
                    }
                    // The marker means DC has no account for this service-desk user. The reply
                    // carries the user name and domain, with the local domain "-" shown as "Local
                    // Authentication".
                    if (desktopCentralAPI != null && desktopCentralAPI.equalsIgnoreCase("User is not DesktopCentral")) {
                        resultJson.put("userName", userNameforSDP);
                        if (domainNameforSDP.equalsIgnoreCase("-")) {
                            domainNameforSDP = "Local Authentication";
                        }
                        resultJson.put("domainName", domainNameforSDP);
                        if (isAdmin) {
                            resultJson.put("sdp_status", "adminusernot available");
                            return resultJson;
                        }
                        resultJson.put("sdp_status", "usernot available");
                        return resultJson;
                    }
                    String requestId = dataJson.getString("requestId");
                    HashMap workstationmap = new HashMap<>();
                    JSONObject citoWorkorderID = new JSONObject();
                    JSONArray ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIsAsJSON(new Long(requestId), false);
                    JSONArray computerList = new JSONArray();
                    int size = ciList.length();
                    // Read before the size check, so toolAction is required even when no CIs are
                    // linked.
                    String toolsAction = dataJson.getString("toolAction");
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject ciJSON = ciList.getJSONObject(i);
                            String workstationId = ciJSON.getString("id");
                            String workstationName = ciJSON.getString("text");
                            // The workstation id is looked up by CI name through AssetUtil; the
                            // CI's own "id" is kept separately for the output. A null id makes
                            // getOSName's longValue throw, and the outer catch ends the action.
                            Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                            // A true result from needMspCheck removes the computer from the list.
                            Boolean mspcheck = DCCommonUtil.getInstance().needMspCheck(Long.parseLong(requestID), workstationID);
                            String osName = AssetUtil.getInstance().getOSName(workstationID.longValue());
                            // Remotecontrol accepts any OS. Wakeonlan, Chat and System Manager
                            // need "windows" in the OS name, and every other tool accepts
                            // "windows" or "mac", ignoring case. For example, "Mac OS X" is
                            // accepted for lock but rejected for Chat.
                            String os = "notaccepted";
                            if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                                os = "accepted";
                            } else if (!toolsAction.equalsIgnoreCase("Wakeonlan") && !toolsAction.equalsIgnoreCase("Chat") && !toolsAction.equalsIgnoreCase("System Manager")) {
                                if (osName != null && (osName.toLowerCase().contains("windows") || osName.toLowerCase().contains("mac"))) {
                                    os = "accepted";
                                }
                            } else if (osName != null && osName.toLowerCase().contains("windows")) {
                                os = "accepted";
                            }
                            if (os.equalsIgnoreCase("accepted") && !mspcheck) {
                                JSONObject jobj = new JSONObject();
                                jobj.put("id", workstationId);
                                jobj.put("text", workstationName);
                                computerList.put(jobj);
                            }
                        }
                    }
                    size = computerList.length();
                    // One usable computer gives "onlyone" with its CI id as workstationID. The
                    // caller can then act without asking for a choice.
                    if (size == 1) {
                        JSONObject ciJSON = computerList.getJSONObject(0);
                        String workstationId = ciJSON.getString("id");
                        String workstationName = ciJSON.getString("text");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        AssetUtil.getInstance().getOSName(workstationID.longValue());
                        workstationmap.put("workstationID", workstationId);
                        workstationmap.put("ComputerName", workstationName);
                        citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                        resultJson.put("sdp_status", "onlyone");
                    } else if (size > 1) {
                        // Two or more give "morethanone". Each entry is keyed by CI id and holds
                        // the name and the AssetUtil workstation id as resourceId.
                        for (int i = 0; i < size; i++) {
                            JSONObject ciJSON = computerList.getJSONObject(i);
                            String workstationId = ciJSON.getString("id");
                            String workstationName = ciJSON.getString("text");
                            Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                            AssetUtil.getInstance().getOSName(Long.valueOf(workstationId));
                            workstationmap.put("ComputerName", workstationName);
                            workstationmap.put("resourceId", workstationID);
                            citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                            resultJson.put("sdp_status", "morethanone");
                        }
                    }
                    // With no usable computer, workstationnames is an empty object and no
                    // "sdp_status" is set.
                    resultJson.put("workstationnames", citoWorkorderID);
                }
                // Lists every linked CI that passes the MSP check, whatever its OS. No server or
                // key gates run here. Entries are keyed by CI id and hold ComputerName and
                // resourceId.
                if (action.equalsIgnoreCase("getComputersMapped")) {
                    String requestId = dataJson.getString("requestId");
                    HashMap workstationmap = new HashMap<>();
                    JSONObject citoWorkorderID = new JSONObject();
                    JSONArray ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIsAsJSON(new Long(requestId), false);
                    int size = ciList.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject ciJSON = ciList.getJSONObject(i);
                        String workstationId = ciJSON.getString("id");
                        String workstationName = ciJSON.getString("text");
                        Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                        Boolean mspcheck = DCCommonUtil.getInstance().needMspCheck(Long.parseLong(requestID), workstationID);
                        if (!mspcheck) {
                            workstationmap.put("ComputerName", workstationName);
                            workstationmap.put("resourceId", workstationID);
                            citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                        }
                    }
                    resultJson.put("computerList", citoWorkorderID);
                }
                // Searches local inventory for workstations whose name contains the search text.
                // The OS filter follows the same tool rules as getComputersforId, and entries
                // failing the MSP check are dropped.
                if (action.equalsIgnoreCase("getComputers")) {
                    String searchString = dataJson.getString("searchString");
                    String toolsAction = dataJson.getString("toolAction");
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria osCrit = null;
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, QueryConstants.CONTAINS, Boolean.FALSE.booleanValue());
                    // Remotecontrol leaves osCrit null before it is combined with the name search,
                    // so no OS condition is built for it.
                    if (toolsAction.equalsIgnoreCase("Remotecontrol")) {
                        osCrit = null;
                    } else if (!toolsAction.equalsIgnoreCase("Wakeonlan") && !toolsAction.equalsIgnoreCase("Chat") && !toolsAction.equalsIgnoreCase("System Manager")) {
                        // Tools other than Remotecontrol, Wakeonlan, Chat and System Manager
                        // accept an OS name containing either "windows" or "mac".
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", QueryConstants.CONTAINS, false);
                        Criteria macCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "mac", QueryConstants.CONTAINS, false);
                        osCrit = osCrit.or(macCrit);
                    } else {
                        osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), "windows", QueryConstants.CONTAINS, false);
                    }
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    // Rows come back ordered by WORKSTATIONID, and the reply object is keyed by
                    // that id as text.
                    DataObject resultDO = DataAccessUtil.getInstance().get(workstationQuery);
                    LinkedHashMap map = new LinkedHashMap<>();
                    Iterator iter = resultDO.getRows("SystemInfo");
                    JSONObject resuljs = new JSONObject();
                    while (iter.hasNext()) {
                        Row softwareRow = (Row) iter.next();
                        Long workstationID = (Long) softwareRow.get("WORKSTATIONID");
                        Boolean mspcheck = DCCommonUtil.getInstance().needMspCheck(Long.parseLong(requestID), workstationID);
                        if (!mspcheck) {
                            map.put("ComputerName", (String) softwareRow.get("WORKSTATIONNAME"));
                            map.put("resourceId", (Long) softwareRow.get("WORKSTATIONID"));
                            resuljs.put(((Long) softwareRow.get("WORKSTATIONID")).toString(), map);
                        }
                    }
                    resultJson.put("computerList", resuljs);
                }
                // Fetches the history of one remote-control session by its connection id and
                // records it as a note. The note holds the computer name, start and end times,
                // duration in minutes, and a recording link when the file path allows one.
                if (action.equalsIgnoreCase("getRemoteControlHistory")) {
                    String connectionid = dataJson.getString("connectionid");
                    String servletURL = "/api/1.0/remotecontrol/history?connidfilter=" + connectionid;
                    servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestID));
                    String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
                    String response = getResponseFromDC(servletURL);
                    JSONObject responsefromDC = new JSONObject(response);
                    JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                    JSONArray historyArray = responseJSON.getJSONArray("history");
                    // Only the first history entry is used. An empty history array throws here,
                    // and no note is added.
                    JSONObject value = historyArray.getJSONObject(0);
                    // The computer name is escaped before it goes into the HTML note. The times
                    // and duration go in as formatted below.
                    String computer_name = escapeHtml(value.getString("computer_name"));
                    String endTime = value.getString("end_time");
                    String startingTime = value.getString("start_time");
                    String time_duration = value.getString("time_duration");
                    // A duration of "0" is shown as "1", so a session under a minute reads
                    // "1mins".
                    if (time_duration.equalsIgnoreCase("0")) {
                        time_duration = "1";
                    }
                    // start_time and end_time come as epoch milliseconds in text. The value from
                    // getTimeFormatForUser is used as the SimpleDateFormat pattern for both.
                    Long startTime = Long.valueOf(startingTime);
                    Long endingTime = Long.valueOf(endTime);
                    String timeZoneCode = ServiceDeskUtil.getTimeFormatForUser(ServiceDeskUtil.getInstance().getUserId());
                    startingTime = new SimpleDateFormat(timeZoneCode).format(new Date(startTime.longValue()));
                    endTime = new SimpleDateFormat(timeZoneCode).format(new Date(endingTime.longValue()));
                    String filePath = value.getString("file_path");
                    String notestext;
                    // For a path containing "server-data", everything from "\server-data" on is
                    // kept and appended to the DC base URL. For example,
                    // "D:\dc\server-data\rec\a.mp4" becomes base + "\server-data\rec\a.mp4".
                    if (filePath.contains("server-data")) {
                        String indexdata = "\\server-data";
                        int serverDataIndex = filePath.indexOf(indexdata);
                        filePath = filePath.substring(serverDataIndex);
                        filePath = URL + filePath;
                        notestext = "Remote Control Successfully Initiated using Desktop Central.</br> <table><tr><td><b>ComputerName </b></td><td>: " + computer_name + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr><tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr><tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br><tr><td>Session Video <a href=\"" + escapeHtml(filePath) + "\">click here</a> to download</td></tr></table>";
                    } else if (filePath.contains("actionToCall")) {
                        filePath = URL + "\\" + filePath;
                        notestext = "Remote Control Successfully Initiated using Desktop Central.</br> <table><tr><td><b>ComputerName </b></td><td>: " + computer_name + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr><tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr><tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></br><tr><td>Session Video <a href=\"" + escapeHtml(filePath) + "\" target=\"_blank\">click here</a> to download</td></tr></table>";
                    } else {
                        // For any other path the note has no download link.
                        notestext = "Remote Control Successfully Initiated using Desktop Central.</br>  <table><tr><td><b>ComputerName </b></td><td>: " + computer_name + "</td></tr><tr><td><b>StartingTime </b></td><td>: " + startingTime + "</td></tr><tr><td><b>EndingTime </b></td><td>: " + endTime + "</td></tr><tr><td><b>TotalTime </b></td><td>: " + time_duration + "mins</td></tr></table>";
                    }
                    String requestId = dataJson.getString("requestId");
                    WorkOrderUtil.getInstance().addNotes(Long.valueOf(requestId), notestext, userIdforSDP, "true", "no");
                }
                // Starts an if/else-if chain: getUserList, getWorkstationlist and TemplateAction
                // exclude each other. This lists logins outside the local domain "-" whose name
                // starts with the search text, keyed by LOGIN_ID.
                if (action.equalsIgnoreCase("getUserList")) {
                    String searchString = dataJson.getString("searchString");
                    SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                    userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                    Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);
                    Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchString, QueryConstants.STARTS_WITH, false);
                    domainCrit = domainCrit.and(searchCrit);
                    userQuery.setCriteria(domainCrit);
                    userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                    DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                    Iterator userIter = userDO.getRows("AaaLogin");
                    JSONObject userNameJson = new JSONObject();
                    while (userIter.hasNext()) {
                        Row userNameRow = (Row) userIter.next();
                        HashMap<String, String> usernameMap = new HashMap<>();
                        String userName = (String) userNameRow.get("NAME");
                        Long userID = (Long) userNameRow.get("LOGIN_ID");
                        usernameMap.put("userName", userName);
                        usernameMap.put("userNameid", String.valueOf(userID));
                        userNameJson.put(String.valueOf(userID), usernameMap);
                    }
                    resultJson.put("usernamelist", userNameJson);
                } else if (action.equalsIgnoreCase("getWorkstationlist")) {
                    String searchString = dataJson.getString("searchString");
                    String osType = dataJson.getString("ostype");
                    // Codes "1", "2" and "3" become "windows", "mac" and "Ubuntu". Any other
                    // ostype is used as given as the search substring. For example, "2" matches OS
                    // names containing "mac".
                    if (osType.equalsIgnoreCase("1")) {
                        osType = "windows";
                    } else if (osType.equalsIgnoreCase("2")) {
                        osType = "mac";
                    } else if (osType.equalsIgnoreCase("3")) {
                        osType = "Ubuntu";
                    }
                    SelectQueryImpl workstationQuery = new SelectQueryImpl(new Table("SystemInfo"));
                    workstationQuery.addJoin(new Join("SystemInfo", "OsInfo", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
                    workstationQuery.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    workstationQuery.addSelectColumn(Column.getColumn("OsInfo", "*"));
                    Criteria osCrit = new Criteria(Column.getColumn("OsInfo", "OSNAME"), osType, QueryConstants.CONTAINS, false);
                    Criteria searchCrit = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), searchString, QueryConstants.STARTS_WITH, false);
                    searchCrit = searchCrit.and(osCrit);
                    workstationQuery.setCriteria(searchCrit);
                    workstationQuery.addSortColumn(new SortColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"), true));
                    DataObject result = DataAccessUtil.getInstance().get(workstationQuery);
                    Iterator workstationIter = result.getRows("SystemInfo");
                    JSONObject workstationJson = new JSONObject();
                    while (workstationIter.hasNext()) {
                        Row workstationRow = (Row) workstationIter.next();
                        HashMap<String, String> workstationmap = new HashMap<>();
                        String workstationName = (String) workstationRow.get("WORKSTATIONNAME");
                        Long workstationid = (Long) workstationRow.get("WORKSTATIONID");
                        workstationmap.put("WorkstationName", workstationName);
                        workstationmap.put("Workstationid", String.valueOf(workstationid));
                        workstationJson.put(String.valueOf(workstationid), workstationmap);
                    }
                    resultJson.put("workstationlist", workstationJson);
                } else if (action.equalsIgnoreCase("TemplateAction")) {
                    String userNameforDC = dataJson.getString("userName");
                    String workstationNameforDC = dataJson.getString("workstation");
                    String templateid = dataJson.getString("templateid");
                    String template = dataJson.getString("template");
                    String isClosed = dataJson.getString("isclose");
                    String requestId = dataJson.getString("requestId");
                    String domainName = null;
                    String osname = null;
                    try {
                        String installationstatus = null;
                        // A non-empty workstation selects computer targeting. A null or empty one
                        // selects user targeting through the login's domain.
                        if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) {
                            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
                            sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                            sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
                            sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
                            sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
                            sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
                            // The LIKE match may return several rows; the loop keeps the last
                            // row's DOMAINNAME.
                            sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, QueryConstants.LIKE, false));
                            DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
                            if (domainObject != null) {
                                Iterator it = domainObject.getRows("DomainInfo");
                                while (it.hasNext()) {
                                    Row domain = (Row) it.next();
                                    domainName = (String) domain.get("DOMAINNAME");
                                }
                            }
                            // fromTemplate true makes the lookup send the global plugin key as
                            // form parameters instead of the per-user header.
                            String response = getComputerStatus(domainName, workstationNameforDC, null, true, requestID);
                            JSONObject responsefromDC = new JSONObject(response);
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONArray responseArray = responseJSON.getJSONArray("computers");
                            if (responseArray.length() > 0) {
                                JSONObject value = responseArray.getJSONObject(0);
                                installationstatus = value.getString("installation_status");
                                // DC's NetBIOS domain replaces the local one. The name is cut to
                                // the part before its first dot, so "PC1.corp.local" becomes
                                // "pc1". A leading dot (index 0) leaves it unchanged.
                                domainName = value.getString("domain_netbios_name");
                                osname = value.getString("os_name");
                                int index = workstationNameforDC.toLowerCase().indexOf(".");
                                if (index > 0) {
                                    workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
                                }
                            } else {
                                // Without a local domain, "-" is sent as the domain filter.
                                if (domainName == null) {
                                    domainName = "-";
                                }
                                // Retry the lookup with the short host name inside the domain
                                int index = workstationNameforDC.toLowerCase().indexOf(".");
                                if (index > 0) {
                                    workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
                                }
                                // Second attempt: match by domain and short host name when the
                                // full-name lookup found nothing.
                                response = getComputerStatusfromdomain(domainName, workstationNameforDC, null, true, requestID);
                                responsefromDC = new JSONObject(response);
                                responseJSON = responsefromDC.getJSONObject("message_response");
                                responseArray = responseJSON.getJSONArray("computers");
                                if (responseArray.length() <= 0) {
                                    resultJson.put("sdp_status", "computernotavailable");
                                    return resultJson;
                                }
                                JSONObject value = responseArray.getJSONObject(0);
                                domainName = value.getString("domain_netbios_name");
                                installationstatus = value.getString("installation_status");
                                osname = value.getString("os_name");
                            }
                        } else {
                            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("AaaLogin"));
                            sqlImpl.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                            // User targeting takes its domain from the matching AaaLogin rows, the
                            // last one winning. It stays null if none match.
                            sqlImpl.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), userNameforDC, QueryConstants.LIKE, false));
                            DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
                            if (domainObject != null) {
                                Iterator iter = domainObject.getRows("AaaLogin");
                                while (iter.hasNext()) {
                                    Row domainRow = (Row) iter.next();
                                    domainName = (String) domainRow.get("DOMAINNAME");
                                }
                            }
                            // For a user target, DC only needs at least one computer in that
                            // domain; the result is a made-up status, "domainexist" or
                            // "domainnotavailable".
                            String response = checkDomain(domainName, requestID);
                            JSONObject responsefromDC = new JSONObject(response);
                            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                            JSONArray responseArray = responseJSON.getJSONArray("computers");
                            if (responseArray.length() > 0) {
                                installationstatus = "domainexist";
                            } else {
                                installationstatus = "domainnotavailable";
                            }
                        }
                        // && binds tighter than ||. A computer target proceeds unless its install
                        // status is "23" or "21", and a user target proceeds only with
                        // "domainexist". For example, status "22" on a computer proceeds, while
                        // "21" returns "agentnotinstalled" below.
                        if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("") && !installationstatus.equalsIgnoreCase("23") && !installationstatus.equalsIgnoreCase("21") || userNameforDC != null && !userNameforDC.equalsIgnoreCase("") && installationstatus.equalsIgnoreCase("domainexist")) {
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                            Row externalRow = new Row("ExternalTask");
                            // The ExternalTask row is saved first through ResourcesUtil.add, and
                            // TASKID is then read from externalRow. The detail rows need that id
                            // to be set by then.
                            externalRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
                            externalRow.set("CREATEDBY", userId);
                            dataObject.addRow(externalRow);
                            dataObject = ResourcesUtil.getInstance().add(dataObject);
                            // These detail rows are only added to the DataObject in memory. They
                            // reach the database through the update further down, which runs only
                            // after DC's reply has parsed.
                            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Template Name", template));
                            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Operation Type", "Deploy Configuration"));
                            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Name", "Deploy Configuration"));
                            dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "Task Type", "Deploy Configuration"));
                            if (userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) {
                                // The details record which kind of target was used: "For Users"
                                // with the login name, or "For Workstations" with the short
                                // computer name.
                                dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Users", userNameforDC));
                            } else {
                                dataObject.addRow(addTaskDetails((Long) externalRow.get("TASKID"), "For Workstations", workstationNameforDC));
                            }
                            Row taskRow = dataObject.getRow("ExternalTask");
                            Long taskId = (Long) dataObject.getFirstValue("ExternalTask", "TASKID");
                            new JSONObject();
                            // Builds targets as [{"domains":[domain],"filter":{"type":"user" or
                            // "computer","values":[{"value":name,"domain":domain}]}}]. For
                            // example, computer pc1 in CORP gives type "computer" with value "pc1"
                            // and domain "CORP".
                            JSONObject responseJson = new JSONObject();
                            JSONArray targetJSONarray = new JSONArray();
                            JSONArray valueJSONarray = new JSONArray();
                            JSONObject filterJSONobject = new JSONObject();
                            JSONObject valuesJSONobject = new JSONObject();
                            JSONArray domainArray = new JSONArray();
                            domainArray.put(domainName);
                            responseJson.put("domains", domainArray);
                            if (userNameforDC != null && !userNameforDC.equalsIgnoreCase("")) {
                                valuesJSONobject.put("value", userNameforDC);
                                filterJSONobject.put("type", "user");
                            } else {
                                filterJSONobject.put("type", "computer");
                                valuesJSONobject.put("value", workstationNameforDC);
                            }
                            valuesJSONobject.put("domain", domainName);
                            valueJSONarray.put(valuesJSONobject);
                            filterJSONobject.put("values", valueJSONarray);
                            responseJson.put("filter", filterJSONobject);
                            targetJSONarray.put(responseJson);
                            try {
                                // deployConfig returns null on failure. Parsing null or a non-JSON
                                // body throws into the catch below, and the action reports
                                // "Exception".
                                String response = deployConfig(taskId, templateid, osname, targetJSONarray, workstationNameforDC);
                                JSONObject responseJSON = new JSONObject(response);
                                String responsefromDC = responseJSON.getString("status");
                                // DC's status is copied into "sdp_status" as it is. It is set
                                // before the remaining fields are parsed, so it survives a later
                                // failure only in the log.
                                resultJson.put("sdp_status", responsefromDC);
                                JSONObject messageResponse = responseJSON.getJSONObject("message_response");
                                JSONObject deploytemplate = messageResponse.getJSONObject("deploytemplate");
                                String collid = deploytemplate.getString("colln_id");
                                String configStatus = deploytemplate.getString("config_status");
                                Row mapper = new Row("WorkOrderToExternalTasks");
                                // Links the work order to the task. IS_CLOSE is set only when
                                // isclose is "true"; otherwise the column keeps its default.
                                mapper.set("WORKORDERID", requestId);
                                mapper.set("TASKID", taskRow.get("TASKID"));
                                if (isClosed != null && isClosed.equalsIgnoreCase("true")) {
                                    mapper.set("IS_CLOSE", Boolean.valueOf(true));
                                }
                                dataObject.addRow(mapper);
                                // Writes the mapping row together with the detail rows added to
                                // dataObject above.
                                ResourcesUtil.getInstance().update(dataObject);
                                // Collection ID and Status go into a second, fresh DataObject and
                                // are inserted with add rather than update.
                                DataObject DO = ResourcesUtil.getInstance().constructDataObject();
                                Row detailsRow = addTaskDetails((Long) externalRow.get("TASKID"), "Collection ID", collid);
                                DO.addRow(detailsRow);
                                Row statusRow = addTaskDetails((Long) externalRow.get("TASKID"), "Status", configStatus);
                                DO.addRow(statusRow);
                                ResourcesUtil.getInstance().add(DO);
                                return resultJson;
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "Error while deploying template configuration in desktop central" + ex);
                            }
                        } else {
                            // Reached only for a rejected target. Install status "23" gives
                            // computernotavailable, "21" gives agentnotinstalled, and a user
                            // domain unknown to DC gives domainnotavailable.
                            if (installationstatus.equalsIgnoreCase("23")) {
                                resultJson.put("sdp_status", "computernotavailable");
                                return resultJson;
                            }
                            if (installationstatus.equalsIgnoreCase("21")) {
                                resultJson.put("sdp_status", "agentnotinstalled");
                                return resultJson;
                            }
                            if (installationstatus.equalsIgnoreCase("domainnotavailable")) {
                                resultJson.put("sdp_status", "domainnotavailable");
                                return resultJson;
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while deploying template configuration" + ex);
                    }
                    // Reached when either catch logs an exception, so callers see "Exception"
                    // rather than an empty result.
                    resultJson.put("sdp_status", "Exception");
                    return resultJson;
                }
                // Returns DC's configuration templates for the picker, after the same gates as
                // getComputersforId but with build threshold 100139. The reply also carries the
                // template page URL, the single linked computer and the requester's non-local
                // logins.
                if (action.equalsIgnoreCase("gettemplate")) {
                    try {
                        String servlet = "/api/1.0/configuration/Template";
                        String requestId = dataJson.getString("requestId");
                        // The requester name from the request details is used below to find the
                        // requester's login entries.
                        LinkedHashMap requestDetails = SDPAPIRequestUtil.getInstance().getRequestDetails(requestId);
                        String requesterName = (String) requestDetails.get("REQUESTER");
                        boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                        boolean isServerRunning = false;
                        int compatablity = 0;
                        try {
                            isServerRunning = DCUtil.getInstance().testDCConnection();
                            compatablity = DCCommonUtil.getInstance().getDCBuildNumber();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception while getting the DC server details", e);
                        }
                        String isValidAPIKey = DCUtil.getInstance().requestValidateAPIKey();
                        if (isValidAPIKey != null && isValidAPIKey.equals("false")) {
                            if (isAdmin) {
                                resultJson.put("sdp_status", "admin_auth_failed");
                                return resultJson;
                            }
                            resultJson.put("sdp_status", "auth_failed");
                            return resultJson;
                        }
                        if (!isServerRunning) {
                            if (isAdmin) {
                                resultJson.put("sdp_status", "admin_server_down");
                                return resultJson;
                            }
                            resultJson.put("sdp_status", "server_down");
                            return resultJson;
                        }
                        if (compatablity < 100139) {
                            if (isAdmin) {
                                resultJson.put("sdp_status", "admin_incompatiable");
                                return resultJson;
                            }
                            resultJson.put("sdp_status", "incompatiable");
                            return resultJson;
                        }
                        // Uses the global plugin key. A null reply (request or parse failure) or
                        // one with error_code skips the block, and the result goes back without
                        // keys.
                        JSONObject json = getResponseFromDC(servlet, "gettemplate", getDCAPIKey());
                        if (json != null && !json.has("error_code")) {
                            JSONObject responseJson = json.getJSONObject("message_response");
                            JSONObject resultJs = responseJson.getJSONObject("template");
                            JSONObject resuljs = new JSONObject();
                            Iterator<?> keys = resultJs.keys();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                // Only object-valued entries are templates. Each is keyed by its
                                // DC key and holds Name, type, Desc and ostype.
                                if (resultJs.get(key) instanceof JSONObject) {
                                    JSONObject tempjson = resultJs.getJSONObject(key);
                                    String desc = tempjson.getString("Desc");
                                    // Apostrophes become "%27" in Desc and Name, so "Bob's"
                                    // becomes "Bob%27s".
                                    desc = desc.replaceAll("'", "%27");
                                    String type = tempjson.getString("type");
                                    String name = tempjson.getString("Name");
                                    name = name.replaceAll("'", "%27");
                                    String ostype = tempjson.getString("ostype");
                                    HashMap map = new HashMap<>();
                                    map.put("Name", name);
                                    map.put("type", type);
                                    map.put("Desc", desc);
                                    map.put("ostype", ostype);
                                    resuljs.put(key, map);
                                }
                            }
                            String url = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
                            // The URL ends with "templateID=", so the caller appends a template id
                            // to open that template.
                            url = url + "/template.do?actionToCall=showTemplate&ACTION_SOURCE=ConfigTemplateView&&templateID=";
                            JSONObject urljson = new JSONObject();
                            JSONObject citoWorkorderID = new JSONObject();
                            HashMap workstationmap = new HashMap<>();
                            JSONArray ciList = WorkOrderToCIUtil.getInstance().getAssociatedCIsAsJSON(new Long(requestId), false);
                            int size = ciList.length();
                            // The computer is filled in only when exactly one CI is linked, with
                            // its OS name. Otherwise workstationnames is empty.
                            if (size == 1) {
                                JSONObject ciJSON = ciList.getJSONObject(0);
                                String workstationId = ciJSON.getString("id");
                                String workstationName = ciJSON.getString("text");
                                Long workstationID = AssetUtil.getInstance().getWorkstationId(workstationName);
                                String osname = AssetUtil.getInstance().getOSName(workstationID.longValue());
                                workstationmap.put("workstationID", workstationId);
                                workstationmap.put("workstationName", workstationName);
                                workstationmap.put("osname", osname);
                                citoWorkorderID.put(String.valueOf(workstationId), workstationmap);
                            }
                            SelectQueryImpl userQuery = new SelectQueryImpl(new Table("AaaLogin"));
                            userQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
                            Criteria domainCrit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), "-", QueryConstants.NOT_EQUAL);
                            // Exact match on the requester name, restricted to logins outside the
                            // local domain "-".
                            Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), requesterName, QueryConstants.EQUAL, false);
                            domainCrit = domainCrit.and(searchCrit);
                            userQuery.setCriteria(domainCrit);
                            userQuery.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "DOMAINNAME"), true));
                            DataObject userDO = DataAccessUtil.getInstance().get(userQuery);
                            Iterator userIter = userDO.getRows("AaaLogin");
                            JSONObject userNameJson = new JSONObject();
                            while (userIter.hasNext()) {
                                Row userNameRow = (Row) userIter.next();
                                HashMap<String, String> usernameMap = new HashMap<>();
                                String userName = (String) userNameRow.get("NAME");
                                Long userID = (Long) userNameRow.get("LOGIN_ID");
                                usernameMap.put("userName", userName);
                                usernameMap.put("userNameid", String.valueOf(userID));
                                userNameJson.put(String.valueOf(userID), usernameMap);
                            }
                            urljson.put("url", url);
                            resultJson.put("workstationnames", citoWorkorderID);
                            resultJson.put("templates", resuljs);
                            resultJson.put("url", urljson);
                            resultJson.put("usernames", userNameJson);
                        }
                        // Returned on success and on the error_code path; on the latter resultJson
                        // is still empty.
                        return resultJson;
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error while getting template list from desktop central" + e);
                        return resultJson;
                    }
                }
                // End of every non-power action that has not returned already.
                return resultJson;
            }
            // Power actions: lock, shutdown, restart, standby and hibernate
            String workstationNameforDC = dataJson.getString("computerName");
            // Power actions share one flow: lookup, live check, then a JSON POST to the
            // remoteshutdown endpoint named after the action.
            JSONObject computerStatus = getComputerAvailabeStatus(workstationNameforDC, desktopCentralAPI, requestID);
            String resource_id = null;
            String computerLiveStatus = null;
            if (computerStatus.has("resource_id") && computerStatus.has("computer_live_status")) {
                resource_id = computerStatus.getString("resource_id");
                computerLiveStatus = computerStatus.getString("computer_live_status");
                String requestId = dataJson.getString("requestId");
                // Built before the live check, as for wake-on-LAN.
                String requestBody = DCCommonUtil.getInstance().setDCRequestBody(requestID, resource_id);
                if (computerLiveStatus.equalsIgnoreCase("1")) {
                    // Lowercased because the action name forms part of the path. "Hibernate" posts
                    // to "/api/1.0/remoteshutdown/computers/hibernate/".
                    action = action.toLowerCase();
                    String servletURL = "/api/1.0/remoteshutdown/computers/" + action + "/";
                    String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
                    HttpClient httpClient = new HttpClient();
                    PostMethod method = new PostMethod(URL + servletURL);
                    StringRequestEntity entity = new StringRequestEntity(requestBody.toString(), "application/json", null);
                    method.setFollowRedirects(false);
                    method.addRequestHeader("Authorization", desktopCentralAPI);
                    method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
                    method.setRequestEntity(entity);
                    method.setFollowRedirects(false);
                    httpClient.executeMethod(method);
                    String response = method.getResponseBodyAsString();
                    method.releaseConnection();
                    JSONObject toolsJSON = new JSONObject(response);
                    String status = toolsJSON.getString("status");
                    if (status.equalsIgnoreCase("success")) {
                        resultJson.put("sdp_status", "success");
                        // The note uses the lowercased action, so "Hibernate" is recorded as
                        // "hibernate action has been ...".
                        String notesText = action;
                        notesText = notesText + " action has been successfully initiated for <b>" + escapeHtml(workstationNameforDC) + "</b> using Desktop Central";
                        WorkOrderUtil.getInstance().addNotes(Long.valueOf(requestId), notesText, userIdforSDP, "true", "no");
                        return resultJson;
                    }
                    resultJson.put("sdp_status", "failed");
                    String errorDesc = toolsJSON.getString("error_description");
                    resultJson.put("errorDesc", errorDesc);
                    return resultJson;
                }
                resultJson.put("sdp_status", "computerisnotlive");
                return resultJson;
            }
            // Same status mapping and customer-name lookup as the other computer actions.
            if (computerStatus.has("sdp_status")) {
                String sdpStatus = computerStatus.getString("sdp_status");
                String status = DCCommonUtil.getInstance().getSDPStatus(sdpStatus);
                if (status.equalsIgnoreCase("Customer_ID_isnotassociated")) {
                    String customerName = DCCommonUtil.getInstance().getAccountName(requestID);
                    resultJson.put("sdp_customer", customerName);
                }
                resultJson.put("sdp_status", status);
                return resultJson;
            }
            resultJson.put("sdp_status", "computernotavailable");
            return resultJson;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in Deploy template configuration" + e);
            return resultJson;
        }
    }

    /**
     * Sends a form-encoded deploy request with the global plugin key, the template id, a fixed
     * configuration name and description, the serialized targets and a callback path. The os
     * parameter is sent only for a workstation target. Returns the raw body, or null if any step
     * throws.
     */
    private String deployConfig(Long taskId, String templateid, String osname, JSONArray targetJSONarray, String workstationNameforDC) {
        // The callback path carries the ExternalTask id created in execute, e.g.
        // "DcServlet?taskId=42".
        String callbackurl = "DcServlet?taskId=" + taskId;
        String DCServlet = "/api/1.0/configuration/deploytemplate/1/";
        String targerstring = targetJSONarray.toString();
        String url = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        try {
            HttpClient httpClnt = new HttpClient();
            PostMethod method = new PostMethod(url + DCServlet);
            method.setFollowRedirects(false);
            method.addParameter("OPERATION_NAME", "deploytemplate");
            method.addParameter("apiKey", getDCAPIKey());
            method.addParameter("fromSDP", "true");
            method.addParameter("templateid", templateid);
            method.addParameter("config_name", "SDP_CONFIG");
            if (workstationNameforDC != null && !workstationNameforDC.equalsIgnoreCase("")) {
                method.addParameter("os", osname);
            }
            method.addParameter("targets", targerstring);
            method.addParameter("callbackurl", callbackurl);
            method.addParameter("config_desc", "SDP Configuration template action");
            httpClnt.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
            return null;
        }
    }

    /**
     * Asks DC for computers matching a resource id, authenticated with the global plugin key as
     * form parameters. Returns the raw body, or null if any step throws.
     */
    private String getComputerStatusfromResourceId(String resourceId) {
        try {
            String servletURL = "/api/1.0/som/computers?residfilter=" + resourceId;
            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey", getDCAPIKey());
            method.addParameter("fromSDP", "true");
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
            return null;
        }
    }

    /**
     * Looks up a computer by full name together with the install-status filter 22. With
     * fromTemplate the global key goes in form parameters; without it the api argument goes in the
     * Authorization header. Returns the raw body, or null on any exception.
     */
    private String getComputerStatus(String domainName, String workstationNameforDC, String api, boolean fromTemplate, String requestID) {
        try {
            // The computer name is put into the query string exactly as given.
            String servletURL = "/api/1.0/som/computers?fqdnfilter=" + workstationNameforDC + "&installstatusfilter=22";
            servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestID));
            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            if (fromTemplate) {
                method.addParameter("apiKey", getDCAPIKey());
                method.addParameter("fromSDP", "true");
            } else {
                method.addRequestHeader("Authorization", api);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
            return null;
        }
    }

    /**
     * Same as getComputerStatus, but filters by domain and short computer name. Callers pass "-"
     * when no domain is known.
     */
    private String getComputerStatusfromdomain(String domainName, String workstationNameforDC, String api, boolean fromTemplate, String requestID) {
        try {
            String servletURL = "/api/1.0/som/computers?domainfilter=" + domainName + "&computernamefilter=" + workstationNameforDC + "&installstatusfilter=22";
            servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestID));
            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            if (fromTemplate) {
                method.addParameter("apiKey", getDCAPIKey());
                method.addParameter("fromSDP", "true");
            } else {
                method.addRequestHeader("Authorization", api);
            }
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
            return null;
        }
    }

    /**
     * Lists DC computers in a domain with the global key. TemplateAction uses it only to test
     * whether the list is empty.
     */
    private String checkDomain(String domainName, String requestId) {
        try {
            String servletURL = "/api/1.0/som/computers?domainfilter=" + domainName;
            servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestId));
            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey", getDCAPIKey());
            method.addParameter("fromSDP", "true");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            return response;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + ex);
            return null;
        }
    }

    /**
     * Posts an operation name with the given key and parses the reply as JSON. Any failure inside
     * the try is logged and gives null, so callers test for null before reading the reply.
     */
    private JSONObject getResponseFromDC(String servlet, String operation, String apiKey) throws IOException, JSONException {
        String url = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
        try {
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(url + servlet);
            method.setFollowRedirects(false);
            method.addParameter("OPERATION_NAME", operation);
            method.addParameter("apiKey", apiKey);
            method.addParameter("fromSDP", "true");
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            JSONObject responseJSON = new JSONObject(response);
            return responseJSON;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while getting response from desktop central" + e);
            return null;
        }
    }

    /**
     * Asks DC for the API key of the current service-desk user. The names are URL-encoded as
     * UTF-8, and the domain is left out for the local domains "_" and "-". The key arrives Base64
     * encoded and is decoded; a "not in DC" message returns the marker text instead. A non-success
     * status, a reply with neither field, or an exception gives null.
     */
    public String getAPIKeyforUser(String requestId) {
        String api = null;
        try {
            Long userIdforSDP = ServiceDeskUtil.getInstance().getUserId();
            String userNameforSDP = HdServiceDeskUtil.getInstance().getLoginNameFor(userIdforSDP);
            String domainNameforSDP = ServiceDeskUtil.getInstance().getDomainNameForUserId(userIdforSDP);
            String servletURL = null;
            if (domainNameforSDP != null && (domainNameforSDP.equalsIgnoreCase("_") || domainNameforSDP.equalsIgnoreCase("-"))) {
                servletURL = "/api/1.0/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userNameforSDP, "UTF-8");
            } else {
                servletURL = "/api/1.0/userManagement/users/getAPIKeyForSDPUser?user=" + URLEncoder.encode(userNameforSDP, "UTF-8") + "&domain=" + URLEncoder.encode(domainNameforSDP, "UTF-8");
            }
            servletURL = DCCommonUtil.getInstance().getServletURL(servletURL, Long.parseLong(requestId));
            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addParameter("apiKey", getDCAPIKey());
            method.addParameter("fromSDP", "true");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            String response = method.getResponseBodyAsString();
            method.releaseConnection();
            JSONObject responsefromDC = new JSONObject(response);
            String status = responsefromDC.getString("status");
            if (status.equalsIgnoreCase("success")) {
                JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
                JSONObject apiJSON = responseJSON.getJSONObject("users");
                if (apiJSON.has("APIKEY")) {
                    String apikey = apiJSON.getString("APIKEY");
                    // The decoded bytes become a String in the platform's default charset.
                    byte[] decodedBytes = Base64.decode(apikey);
                    api = new String(decodedBytes);
                }
                // Checked after APIKEY, so if a reply carries both the key and this exact message,
                // the marker wins.
                if (apiJSON.has("MESSAGE")) {
                    String errorMessage = apiJSON.getString("MESSAGE");
                    if (errorMessage.equalsIgnoreCase("Requested User is not in DesktopCentral")) {
                        api = "User is not DesktopCentral";
                    }
                }
            }
            return api;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting the api key from desktop central", e);
            return api;
        }
    }

    /**
     * Reads the global plugin key from the DC product properties. An absent property gives "",
     * which callers then send as the key.
     */
    public static String getDCAPIKey() {
        Properties dcProps = DCPluginUtil.getInstance().getDCProductDetails();
        String apiKey = dcProps.getProperty("APIKEY") == null ? "" : dcProps.getProperty("APIKEY");
        return apiKey;
    }

    /**
     * Builds an unsaved ExternalTaskDetails row holding one name/value pair for a task. The caller
     * must add it to a DataObject and persist it.
     */
    public static Row addTaskDetails(Long taskId, String paramName, String paramValue) throws Exception {
        Row details = new Row("ExternalTaskDetails");
        details.set("TASKID", taskId);
        details.set("PARAMNAME", paramName);
        details.set("PARAMVALUE", paramValue);
        return details;
    }

    /**
     * Escapes the five HTML special characters so text can go into notes and attributes. Null
     * gives null. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Posts to a DC path with the per-user key from the desktopCentralAPI field and the
     * integration header. The key must be set before this is called. Returns "" when a step
     * throws, so callers that parse the reply fail at that point.
     */
    public String getResponseFromDC(String servletURL) {
        String response = "";
        try {
            String URL = ApplicationsUtil.getInstance().getBaseProductURL("DesktopCentral");
            HttpClient httpClient = new HttpClient();
            PostMethod method = new PostMethod(URL + servletURL);
            method.setFollowRedirects(false);
            method.addRequestHeader("Authorization", desktopCentralAPI);
            method.addRequestHeader("DC-Integ-Param", "ServiceDeskPlus");
            method.setFollowRedirects(false);
            httpClient.executeMethod(method);
            response = method.getResponseBodyAsString();
            method.releaseConnection();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
        }
        return response;
    }

    /**
     * Resolves a computer name to DC's resource id and live status. It tries the full name first,
     * then the domain with the short name. An unrecognized DC error code triggers a new per-user
     * key, cached for the user, and one more lookup with it. The result holds resource_id,
     * computer_live_status and domainName on a match. It holds "sdp_status" for an error code or
     * missing user, "status" when not found, and nothing for empty input, no usable new key, or an
     * exception.
     */
    public JSONObject getComputerAvailabeStatus(String workstationNameforDC, String api, String requestID) {
        String computerLiveStatus = null;
        String resource_id = null;
        String domainName = null;
        JSONObject computerStatus = new JSONObject();
        try {
            // An empty or null name returns {} at once, and callers then report
            // "computernotavailable".
            if (workstationNameforDC == null || workstationNameforDC.equalsIgnoreCase("")) {
                return computerStatus;
            }
            SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("SystemInfo"));
            sqlImpl.addSelectColumn(Column.getColumn("SystemInfo", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("SystemInfoDomain", "*"));
            sqlImpl.addSelectColumn(Column.getColumn("DomainInfo", "*"));
            sqlImpl.addJoin(new Join("SystemInfo", "SystemInfoDomain", new String[]{"WORKSTATIONID"}, new String[]{"WORKSTATIONID"}, Join.INNER_JOIN));
            sqlImpl.addJoin(new Join("SystemInfoDomain", "DomainInfo", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.INNER_JOIN));
            // Reads the local domain by LIKE on the name; with several rows the last DOMAINNAME is
            // kept.
            sqlImpl.setCriteria(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONNAME"), workstationNameforDC, QueryConstants.LIKE, false));
            DataObject domainObject = DataAccessUtil.getInstance().get(sqlImpl);
            if (domainObject != null) {
                Iterator it = domainObject.getRows("DomainInfo");
                while (it.hasNext()) {
                    Row domain = (Row) it.next();
                    domainName = (String) domain.get("DOMAINNAME");
                }
            }
            // The api argument, not the field, goes in the header, so a retry uses the freshly
            // fetched key.
            String response = getComputerStatus(domainName, workstationNameforDC, api, false, requestID);
            JSONObject responsefromDC = new JSONObject(response);
            if (responsefromDC.has("error_code")) {
                String errorCode = (String) responsefromDC.get("error_code");
                // Error code "1010" maps to "customer_not_available", and "1006" to the
                // customer-ID text that getSDPStatus translates for callers.
                if (errorCode != null && errorCode.equalsIgnoreCase("1010")) {
                    computerStatus.put("sdp_status", "customer_not_available");
                    return computerStatus;
                }
                if (errorCode != null && errorCode.equalsIgnoreCase("1006")) {
                    computerStatus.put("sdp_status", "Customer ID value is not Associated to this user");
                    return computerStatus;
                }
                // Any other error: fetch the user's own API key and retry
                desktopCentralAPI = getAPIKeyforUser(requestID);
                boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
                if (desktopCentralAPI != null && desktopCentralAPI.equalsIgnoreCase("User is not DesktopCentral")) {
                    if (isAdmin) {
                        computerStatus.put("sdp_status", "adminusernot available");
                        return computerStatus;
                    }
                    computerStatus.put("sdp_status", "usernot available");
                    return computerStatus;
                }
                // Stops the retry when no key could be fetched or DC gives back the key that just
                // failed. For example, cached key K1 fails and the fetch returns K1 again: {} is
                // returned.
                if (desktopCentralAPI == null || desktopCentralAPI.equals(api)) {
                    return computerStatus;
                }
                // The cache is updated before the retry, so later requests from this user start
                // with the new key.
                SDCacheUtil.addToCache("DESKTOPCENTRAL_API", ServiceDeskUtil.getInstance().getUserId(), desktopCentralAPI, null);
                computerStatus = getComputerAvailabeStatus(workstationNameforDC, desktopCentralAPI, requestID);
                return computerStatus;
            }
            JSONObject responseJSON = responsefromDC.getJSONObject("message_response");
            JSONArray responseArray = responseJSON.getJSONArray("computers");
            // Only the first matching computer is used.
            if (responseArray.length() > 0) {
                JSONObject value = responseArray.getJSONObject(0);
                domainName = value.getString("domain_netbios_name");
                resource_id = value.getString("resource_id");
                computerLiveStatus = value.getString("computer_live_status");
                computerStatus.put("resource_id", resource_id);
                computerStatus.put("computer_live_status", computerLiveStatus);
                computerStatus.put("domainName", domainName);
                return computerStatus;
            }
            // Fallback for names DC does not know as given: "PC1.corp.local" is retried as "pc1"
            // within the domain, or within "-" when no local domain was found.
            if (domainName == null) {
                domainName = "-";
            }
            int index = workstationNameforDC.toLowerCase().indexOf(".");
            if (index > 0) {
                workstationNameforDC = workstationNameforDC.toLowerCase().substring(0, index);
            }
            response = getComputerStatusfromdomain(domainName, workstationNameforDC, api, false, requestID);
            responsefromDC = new JSONObject(response);
            responseJSON = responsefromDC.getJSONObject("message_response");
            responseArray = responseJSON.getJSONArray("computers");
            if (responseArray.length() > 0) {
                JSONObject value = responseArray.getJSONObject(0);
                domainName = value.getString("domain_netbios_name");
                resource_id = value.getString("resource_id");
                computerLiveStatus = value.getString("computer_live_status");
                computerStatus.put("resource_id", resource_id);
                computerStatus.put("computer_live_status", computerLiveStatus);
                computerStatus.put("domainName", domainName);
                return computerStatus;
            }
            // The "status" key (not "sdp_status") means DC has no such computer. Callers see
            // neither case they test for and answer "computernotavailable".
            String status = "computernotavailable";
            computerStatus.put("status", status);
            return computerStatus;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while validating the computer in DC", e);
            return computerStatus;
        }
    }
}
