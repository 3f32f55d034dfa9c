/*
 * Handles the callback and configuration requests that external integrations send back to the
 * service desk, and picks one handler from the request parameters. Checks run in a fixed order and
 * the first match decides the response: Microsoft calendar, the pluginZia service-request
 * callback, generic plugin authentication, WhatsApp, the Outlook add-in manifest, then Microsoft
 * Teams and Outlook ID-token logins. A handler either returns a named forward ("authSuccess",
 * "authFailure", "outlookOffice-authSuccess" or "authError") or writes the body itself and returns
 * null. A request that matches nothing falls through to "authError".
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.utils.PluginHandler;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ExternalIntegrationAction {
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        request.getQueryString();
        // The Microsoft calendar branch always ends the method here, so none of the later checks
        // run for this service name.
        if (request.getParameter("serviceName")!=null && "msCalendar".equals(request.getParameter("serviceName")))
        {
            JSONObject result = CalendarIntegrationUtil.getInstance().msCalendar(request, null);
            // An "accessTokenGenerated" key means this call was an OAuth step rather than a data
            // call, so its boolean only chooses between the success and failure forwards.
            if(result.has("accessTokenGenerated")){
                if(result.optBoolean("accessTokenGenerated")){
                    return mapping.findForward("authSuccess");
                }
                return mapping.findForward("authFailure");
            }
            if(result != null) {
                // For a data call, the "content" string is sent back as a UTF-8 JSON body.
                // Returning null tells the caller that the response has already been written.
                String content = result.optString("content");
                response.setCharacterEncoding("UTF-8");
                response.setContentType("application/json;charset=UTF-8");
                OutputStream output = response.getOutputStream();
                output.write(content.getBytes(StandardCharsets.UTF_8));
                output.flush();
            }
            return null;
        }

        String action =request.getParameter("action");
        try{
            // The callback needs serviceName "pluginZia" and action "serviceRequestCallback", and
            // the handler is looked up by the separate "service" parameter. If no handler is
            // registered, control falls through to the checks below.
            if("pluginZia".equals(request.getParameter("serviceName")) &&  action != null && "serviceRequestCallback".equals(action)){
                JSONObject serviceObj = new JSONObject(request.getParameter("serviceObject"));
                // A missing "woID" gives null and a missing "isCreated" gives false, so the
                // handler always receives both keys.
                String woID = serviceObj.has("woID")?serviceObj.getString("woID"):null;
                Boolean isSuccess = serviceObj.has("isCreated")?serviceObj.getBoolean("isCreated"):false;
                String serviceName = request.getParameter("service");
                JSONObject integrationObject = PluginHandler.getInstance().getHandler(serviceName);
                if(integrationObject != null){
                    String className = integrationObject.getString("handler");
                    String methodName = "callbackOperations";
                    Class<?>[] authParams = new Class<?>[] { String.class, HashMap.class };
                    HashMap params = new HashMap();
                    params.put("isSuccess",isSuccess);
                    params.put("woID",woID);
                    // The handler class is called by reflection through callbackOperations(String,
                    // HashMap), with "servicerequestcallback" as the first argument. Any exception
                    // in this block, including bad serviceObject JSON, ends the request with
                    // "authError".
                    PluginHandler.getInstance().invokeMethodByClassName(className, methodName, authParams,"servicerequestcallback",params);
                    return mapping.findForward("authSuccess");
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            return mapping.findForward("authError");
        }
        try
        {
            // Generic plugin login applies only when a handler is registered and its "name" equals
            // serviceName exactly. Exceptions here are printed, and control then continues to the
            // WhatsApp and token checks.
            JSONObject integrationObject = PluginHandler.getInstance().getHandler(request.getParameter("serviceName"));
            if(integrationObject.has("handler")){
                String pluginName = integrationObject.optString("name");
                if (request.getParameter("serviceName")!=null && pluginName.equals(request.getParameter("serviceName"))){
                    boolean isAuthSuccess = PluginHandler.getInstance().handlePluginUserAuthentication(request, ServiceDeskUtil.getInstance().getUserId(), pluginName);
                    if(isAuthSuccess) {
                        return mapping.findForward("authSuccess");
                    }
                    else {
                        return mapping.findForward("authFailure");
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // WhatsApp requests are handled only when that integration is enabled. If it is disabled,
        // the request goes on to the manifest and token checks.
        if("whatsapp".equals(request.getParameter("serviceName"))){
            JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService("whatsapp");
            if(serviceObject != null && serviceObject.optBoolean("isEnabled",false)){
                String number = request.getParameter("number");
                // Sending a message needs three things: action "sendMessage", a WhatsApp mapping
                // for the current user, and the SDAdmin role. The response body is left empty.
                if(request.getParameter("action")!=null && request.getParameter("action").equalsIgnoreCase("sendMessage") && WhatsAppHandler.getInstance().getUserObject(ServiceDeskUtil.getInstance().getUserId()) != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
                    WhatsAppHandler.getInstance().sendMessageToUser(number, request.getParameter("message"));
                    return null;
                }
                // Linking a number is allowed only when the user tied to the number's OTP equals
                // the logged-in user. This keeps one user from mapping a number that was verified
                // by another.
                Long userIDOfNumber = Long.valueOf(WhatsAppHandler.getInstance().getOTPUserID(number));
                if(Objects.equals(ServiceDeskUtil.getInstance().getUserId(), userIDOfNumber)){
                    if(number!=null && WhatsAppHandler.getInstance().mapSDPUser(ServiceDeskUtil.getInstance().getUserId(),request))
                        return mapping.findForward("authSuccess");
                    else
                        return mapping.findForward("authFailure");
                }

                else{
                    return mapping.findForward("authFailure");
                }

            }

        }
        // The Outlook add-in manifest is read from integration/conf/outlookAddInConf.xml under the
        // server root and sent as plain text, with Content-Length set to the UTF-8 byte count. A
        // read failure is printed and still returns null, so the body is empty.
        if(request.getParameter("getManifest")!=null && "true".equals(request.getParameter("getManifest"))){
            String manifestXML = "";
            try{
                String rootDir = SDDataManager.getInstance().getRootDir();
                String filePath = rootDir + File.separator + "integration" + File.separator + "conf" + File.separator + "outlookAddInConf.xml";
                manifestXML = CommonUtil.getInstance().readFile(filePath).toString();

                response.setContentType("text/plain");
                byte[] xmlBytes = manifestXML.getBytes("UTF-8");
                response.setContentLength(xmlBytes.length);
                response.getOutputStream().write(xmlBytes);
                response.getOutputStream().flush();
            }catch(Exception e){
                e.printStackTrace();
            }
            return null;
        }
        // The Teams login validates the ID token to get an object ID, then maps that ID to the
        // current user. A failed validation or a failed mapping both give "authFailure".
        if(request.getParameter("id_token")!= null && "MSwLogin".equals(request.getParameter("state"))){
            String idToken = request.getParameter("id_token");
            String objectID = MicrosoftTeamsHandler.getInstance().validateIDToken(idToken);
            if(objectID!= null && MicrosoftTeamsHandler.getInstance().mapSDPUser(objectID,ServiceDeskUtil.getInstance().getUserId())){
                return mapping.findForward("authSuccess");
            }
            else{
                return mapping.findForward("authFailure");
            }
        }
        // Outlook follows the same token-then-map flow through MSUtil under the "outlookOffice"
        // key, but a success uses its own forward.
        if(request.getParameter("id_token")!= null && "OutLookLogin".equals(request.getParameter("state"))){
            String idToken  = request.getParameter("id_token");
            String objectID = MSUtil.getInstance().validateIDToken("outlookOffice", idToken);
            if(objectID!= null && MSUtil.getInstance().mapSDPUser("outlookOffice", objectID, ServiceDeskUtil.getInstance().getUserId())){
                return mapping.findForward("outlookOffice-authSuccess");
            }
            else{
                return mapping.findForward("authFailure");
            }
        }
        return mapping.findForward("authError");
    }
}
