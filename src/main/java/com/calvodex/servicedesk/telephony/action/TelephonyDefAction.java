/*
 * Struts action that serves the telephony integration admin screens and agent call handling,
 * dispatching on the "action" parameter. Every request first needs the CTI license, and a retired
 * or license-expired helpdesk gets 400 with "failure" before any action runs. The admin actions
 * change the stored integration through IntegrationUtil and register or deregister the telephony
 * service through the private registerService overloads, all of which end in TelephonyUtil. The
 * call actions work on the current user's call through TelephonyListenerImpl and TelephonyServer.
 * Most branches write a small JSON status and return a null forward, while pickUpCall, hangUpCall
 * and unknown actions fall through to the "success" forward.
 */
package com.calvodex.servicedesk.telephony.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.telephony.CallerDetails;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.AvayaCallServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyDefAction extends Action {

    private static Logger logger = Logger.getLogger(TelephonyDefAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside Telephony DefAction ......... ");
        if (!ServiceDeskUtil.getInstance().isCTIEnabled()) {
            logger.log(Level.WARNING, "User does not have license to use CTI feature");
            return mapping.findForward("AuthError");
        }
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task", "telephony");
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String action = request.getParameter("action");
        // These defaults are overwritten only on success. As a result, a failed registration in
        // toggleService or saveIntegration still answers 200 with "failure".
        int statusCode = HttpServletResponse.SC_OK;
        String statusMessage = "failure";
        if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk())) {
            statusCode = HttpServletResponse.SC_BAD_REQUEST;
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
            return mapping.findForward(null);
        }
        if ("toggleService".equals(action)) {
            Boolean enabled = Boolean.valueOf(request.getParameter("enabled"));
            Long serviceID = Long.parseLong(request.getParameter("serviceID"));
            // This overload rebuilds the connection data from the stored integration before
            // registering or deregistering. The saved isEnabled flag and the system log entry
            // follow only when that succeeds, and a save that throws gives 400.
            if (serviceID != null && registerService(serviceID, enabled)) {
                try {
                    IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled", enabled).put("id", serviceID), serviceID);
                    statusMessage = "success";
                    if (enabled) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is enabled.", " ", 2, 2);
                    } else {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is disabled.", " ", 2, 2);
                    }
                } catch (Exception e) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                }
            }
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
            return mapping.findForward(null);
        } else if ("getTLinkArray".equals(action)) {
            String server = request.getParameter("server");
            String port = request.getParameter("port");
            // Host and port are joined as "host:port"; an absent parameter becomes the text "null"
            // in the string.
            String serverStr = server + ":" + port;
            logger.log(Level.FINE, "serverStr to connect AES " + serverStr);
            String[] services = AvayaCallServer.getInstance().getServices(serverStr);
            PrintWriter out = response.getWriter();
            JSONArray ja = new JSONArray(Arrays.asList(services));
            out.println(ja.toString());
            out.close();
            return mapping.findForward(null);
        } else if ("saveIntegration".equals(action)) {
            JSONObject inputData = new JSONObject(request.getParameter("input_data"));
            JSONObject data = new JSONObject();
            data.put("createRequest", inputData.optBoolean("createRequest", false));
            data.put("hostName", inputData.optString("server", null));
            // When no port is sent, -1 is stored.
            data.put("port", inputData.optInt("port", -1));
            // tLink falls back to scriptFile and then to sipType, so this one field carries
            // whichever identifier the chosen integration type supplies.
            data.put("tLink", inputData.optString("tLink", inputData.optString("scriptFile", inputData.optString("sipType", null))));
            data.put("userName", inputData.optString("username", null));
            String password = inputData.optString("password", null);
            data.put("enable", true);
            // The password arrives RSA-encrypted and is decrypted before registration; without
            // one, the key is left out of the data.
            if (password != null) {
                data.put("password", SecurityUtil.getInstance().decryptDataWithRSA(password));
            }
            String name = inputData.getString("name");
            // A Custom integration needs a script file that passes isValidExecutorFile. Otherwise
            // a failure JSON with a localized message is written and null is returned, so nothing
            // is registered.
            if ("Custom".equals(name)) {
                String script_file = inputData.optString("scriptFile").trim();
                if (!CommonUtil.getInstance().isValidExecutorFile(script_file)) {
                    PrintWriter out = response.getWriter();
                    response.setContentType("application/json");
                    JSONObject returnObj = new JSONObject();
                    returnObj.put("status", statusMessage);
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
                    returnObj.put("message", bnd.getString("api.customschedules.invalid.executor_file"));
                    out.println(returnObj.toString());
                    out.close();
                    return null;
                }
            }
            if (registerService(name, data)) {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is updated.", " ", 2, 2);
                statusCode = HttpServletResponse.SC_OK;
                statusMessage = "success";
            }
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
            return mapping.findForward(null);
        } else if ("removeIntegration".equals(action)) {
            // Only enable=false matters in this data. It makes registerService call
            // deRegisterService, which receives none of the other fields.
            JSONObject data = new JSONObject();
            Long serviceID = new Long(request.getParameter("serviceID"));
            data.put("port", 0);
            data.put("hostName", "null");
            data.put("tLink", "null");
            data.put("userName", "null");
            data.put("password", "null");
            data.put("enable", false);
            if (registerService(null, data)) {
                try {
                    // The stored service is deleted only after deregistration succeeds. The
                    // finally block writes the response whether the deletion succeeded or threw.
                    IntegrationUtil.getInstance().deleteService(serviceID);
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is removed.", " ", 2, 3);
                    statusCode = HttpServletResponse.SC_OK;
                    statusMessage = "success";
                } catch (Exception e) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                } finally {
                    response.setStatus(statusCode);
                    PrintWriter out = response.getWriter();
                    response.setContentType("application/json");
                    out.println(new JSONObject().put("status", statusMessage).toString());
                    out.close();
                }
            } else {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                PrintWriter out = response.getWriter();
                response.setContentType("application/json");
                out.println(new JSONObject().put("status", statusMessage).toString());
                out.close();
                return mapping.findForward(null);
            }
            return mapping.findForward(null);
        } else if ("fetchActiveCall".equals(action)) {
            CallerDetails callerDetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
            String responseString = null;
            // A call is returned only when details exist and getPopupClosed() is true; otherwise
            // the body is an empty JSON object.
            if (callerDetails != null && callerDetails.getPopupClosed()) {
                String callType = "new-call";
                // The type becomes "ongoing-call" while the call's event is still in progress, and
                // "new-call" otherwise.
                if (TelephonyListenerImpl.getInstance().isCallInProgress(callerDetails.getEventId())) {
                    callType = "ongoing-call";
                }
                JSONObject callerObj = callerDetails.getCallerJSON(userID);
                // The caller JSON is wrapped in a Message on the "TelephonyNotifications" channel,
                // with the call type as its kind.
                Message callerMesg = new Message(callerObj.toString(), (long) 5000, "", "TelephonyNotifications", callType, "");
                responseString = callerMesg.getMessageJSON(userID.toString()).toString();
            } else {
                responseString = new JSONObject().toString();
            }
            PrintWriter out = response.getWriter();
            out.println(responseString);
            out.close();
            response.setStatus(HttpServletResponse.SC_OK);
            return mapping.findForward(null);
        } else if ("removeCall".equals(action)) {
            // A non-numeric callID throws here. The flag is then cleared on the user's current
            // call details, so the next fetchActiveCall returns an empty object.
            Long callID = new Long(request.getParameter("callID"));
            CallerDetails callerdetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
            if (callerdetails != null) {
                callerdetails.setPopupClosed(false);
            }
            response.setStatus(HttpServletResponse.SC_OK);
            return mapping.findForward(null);
        } else if ("makeCall".equals(action)) {
            String requesterMobile = request.getParameter("requesterMobile");
            // When telephony is disabled for the user, the answer is 400 with "disabled".
            // Otherwise the text returned by makeCall is sent as the status with 200.
            if (!TelephonyUtil.getInstance().isTelephonyEnabled(userID)) {
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
                statusMessage = "disabled";
            } else {
                statusMessage = TelephonyServer.getInstance().makeCall(userID, requesterMobile);
            }
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
            return mapping.findForward(null);
        } else if ("pickUpCall".equals(action)) {
            Long callID = new Long(request.getParameter("callID"));
            try {
                // A failure forwards to AuthError, while success falls through to the "success"
                // forward.
                TelephonyListenerImpl.getInstance().pickUpCall(callID);
            } catch (Exception e) {
                return mapping.findForward("AuthError");
            }
        } else if ("hangUpCall".equals(action)) {
            Long callID = new Long(request.getParameter("callID"));
            try {
                TelephonyListenerImpl.getInstance().hangUpCall(callID);
            } catch (Exception e) {
                return mapping.findForward("AuthError");
            }
        }
        return mapping.findForward("success");
    }

    /**
     * Connection data is rebuilt from the stored integration JSON. Host and port come from the
     * first action's request_params, the credentials from auth_details, and tLink from
     * request_params or else the configuration's sipType. A Custom service skips registration
     * entirely: the result is just whether its configuration has a scriptFile.
     */
    private boolean registerService(Long serviceID, Boolean enable) throws Exception {
        JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(serviceID);
        JSONObject configObject = serviceObject.getJSONObject("configuration");
        JSONObject data = new JSONObject();
        String serviceName = configObject.getString("name");
        if ("Custom".equals(serviceName)) {
            return configObject.has("scriptFile");
        }
        JSONObject reqConfig = serviceObject.getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        data.put("hostName", reqParams.getString("url"));
        data.put("port", reqParams.getInt("port"));
        data.put("tLink", reqParams.optString("tLink", configObject.optString("sipType")));
        data.put("userName", reqConfig.getJSONObject("auth_details").getString("username"));
        data.put("password", reqConfig.getJSONObject("auth_details").getString("password"));
        data.put("enable", enable);
        data.put("createRequest", configObject.getBoolean("createRequest"));
        return registerService(serviceName, data);
    }

    /**
     * Registers or deregisters with changePwd set to false.
     */
    private boolean registerService(String server, JSONObject data) throws Exception {
        return registerService(server, data, false);
    }

    /**
     * The result is true unless TelephonyUtil throws; exceptions are logged and not rethrown. The
     * data object is changed in place, and changePwd is added to it only on the enable path.
     */
    private boolean registerService(String server, JSONObject data, boolean changePwd) throws Exception {
        boolean success = true;
        try {
            if (data.getBoolean("enable")) {
                data.put("changePwd", changePwd);
                TelephonyUtil.getInstance().registerService(server, data, TelephonyListenerImpl.getInstance(), true);
            } else {
                TelephonyUtil.getInstance().deRegisterService();
            }
        } catch (Exception ex) {
            success = false;
            logger.log(Level.INFO, "Error occurred while handling service registration registerService(String teleService, String tLink, String hostName, String userName, String password, int port, boolean enable)", ex);
        }
        return success;
    }
}
