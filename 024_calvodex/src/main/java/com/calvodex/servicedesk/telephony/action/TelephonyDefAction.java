/*
 * Handles admin and agent requests for the telephony feature by dispatching on the "action"
 * request parameter, and writes most replies as small JSON bodies straight to the response.
 * Configuration actions (toggling, saving, removing and listing integrations, and choosing the
 * default service) switch the thread-local helpdesk to the default helpdesk and restore the
 * caller's helpdesk in a finally block. Service changes go through the three registerService
 * overloads. The ID-based overload rebuilds connection settings from stored integration variables,
 * the two-argument one adds changePwd=false, and the three-argument one registers or deregisters
 * with TelephonyUtil and turns any failure into false. Call actions (polling, closing the popup,
 * dialling, answering and hanging up) go to the listener and server singletons for the current
 * user.
 */
package com.calvodex.servicedesk.telephony.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.telephony.CallerDetails;
import com.calvodex.servicedesk.telephony.TelephonyListenerImpl;
import com.calvodex.servicedesk.telephony.TelephonyServer;
import com.calvodex.servicedesk.telephony.util.AvayaCallServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.telephony.util.ZohoTelephonyUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps no per-request fields, so every branch works only on locals, the request, the response and
 * the thread-local helpdesk.
 */
public class TelephonyDefAction
{
    private static Logger logger = Logger.getLogger(TelephonyDefAction.class.getName());
    
    /**
     * Checks the CTI license first, then rejects retired or license-expired helpdesks, then runs
     * the single branch named by action. Branches that return findForward(null) or null stop
     * there. The others fall through to findForward("success") at the end, even when they have
     * already written a JSON body. A null action matches the empty branch, writes nothing and also
     * reaches the success forward. That null test must come before the action.equals calls.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        logger.log(Level.INFO, "Inside Telephony DefAction ......... ");
        // Without the CTI license no action runs at all and the caller is sent to the AuthError
        // forward.
        if(!ServiceDeskUtil.getInstance().isCTIEnabled())
        {   
             logger.log(Level.WARNING, "User does not have license to use CTI feature");
             return mapping.findForward("AuthError");
        }
        // These three values are read once, before any branch switches the thread-local helpdesk,
        // so each finally block can put currentportal back after work done under defaultHelpdesk.
        Boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup();
		Long defaultHelpdesk = MDHSettings.getInstance().getDefaultHelpdeskId();
		Long currentportal = MDHThreadLocal.getHelpdesk();
        String forward = "success";
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        request.setAttribute("task", "telephony");
        
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        String action = request.getParameter("action");
        // Defaults for the JSON reply. A branch that neither succeeds nor fails explicitly replies
        // with status 200 and {"status":"failure"}, for example a toggle whose registration
        // returns false.
        int statusCode = 200;
        String statusMessage = "failure";

        // Checks the caller's current helpdesk, not the default one, and answers 400 with
        // {"status":"failure"} before any action is looked at.
        if(MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk()))
        {
        	statusCode = 400;
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();  
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
            return mapping.findForward(null);   
        } 
        if("toggleService".equals(action)) 
        {
            // Boolean.valueOf is true only for "true" in any letter case, so a missing or
            // misspelled enabled parameter turns the request into a disable. A missing or
            // non-numeric serviceID makes parseLong throw here, outside the try, so the exception
            // leaves execute.
            Boolean enabled = Boolean.valueOf(request.getParameter("enabled"));
            Long serviceID = Long.parseLong(request.getParameter("serviceID"));
            try 
            {
                // Integration data is read and saved under the default helpdesk, and the finally
                // below restores currentportal whether or not anything fails.
                if(isMDHSetup)
                {
                	MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
                }
                // The stored enabled flag is saved only after the telephony layer accepts the
                // registration or deregistration. When registration returns false, nothing is
                // saved and the reply keeps status 200 with "failure".
                if(serviceID != null && registerService(serviceID, enabled)){
                    try 
                    {
                        IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled", enabled).put("id", serviceID), serviceID);
                        statusMessage = "success";
                        if(enabled){
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is enabled.", " ", 2, 2);
                            // If the current default is the service named here, that service is
                            // switched off before the default is overwritten with this
                            // integration's name.
                            if ("ZohoTelephony".equals(IntegrationUtil.getInstance().getDefaultTelephonyServiceName())){
                                ZohoTelephonyUtil.getInstance().toggleZohoTelephony(false);
                            }
							// The new default is the "value" of the stored "name" variable. For
							// example, {"name":{"value":"Custom"}} makes "Custom" the default
							// TELEPHONY service.
							String servicename = IntegrationUtil.getInstance().getIntegrationVariables(serviceID).getJSONObject("name").getString(
							                "value");
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", servicename);
                        }else{
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is disabled.", " ", 2, 2);
                            // Disabling stores the literal text "null", not a Java null. The
                            // removeIntegration branch uses the same text, and updateService can
                            // store it too.
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", "null");
                        }
                    } 
                    catch (Exception e) 
                    {
                        // Only the status code changes here. statusMessage keeps its last value,
                        // so a failure after saveServiceDetails has run replies 400 with
                        // "success".
                        statusCode = 400;
                    }
                }
            } 
            catch (Exception e) 
            {
                // Failures from registerService itself (for example a missing stored variable) are
                // only printed. The reply below still goes out with the current code and message.
                e.printStackTrace();
            }
	    	finally
	    	{
	    		if(isMDHSetup)
	    		{
	    			MDHThreadLocal.setHelpdeskId(currentportal);
	    		}
	    	}
            
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();  
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
        }
        else if("getTLinkArray".equals(action))
        {
            String server = request.getParameter("server");
            String port = request.getParameter("port");
            // Joins host and port as "host:port", for example "aes-host" and "450" give
            // "aes-host:450". A missing parameter becomes the text "null" in that string.
            String serverStr = server+":"+port;
            logger.log(Level.FINE, "serverStr to connect AES {0}", serverStr);
            String[] services = AvayaCallServer.getInstance().getServices(serverStr);
            PrintWriter out = response.getWriter();
            // Each service string the call server returns becomes one element of a JSON array.
            // This reply sets no content type or status.
            JSONArray ja = new JSONArray( Arrays.asList(services) );
            out.println(ja.toString());
            out.close();
            return mapping.findForward(null);
        }
        else if("saveIntegration".equals(action))
        {
            // Demo builds refuse to save settings and answer 400 with a fixed status text.
            if(SDDataManager.getInstance().isDemoBuild())
            {
                response.setStatus(400);
                PrintWriter out = response.getWriter();  
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                out.println(new JSONObject().put("status", "Feature is not available for Online Demo.").toString());
                out.close();
                return mapping.findForward(null);
            }
            // input_data must be a JSON object string. A parse failure throws here, outside the
            // try, so it leaves execute instead of producing a 400 reply.
            JSONObject inputData = new JSONObject(request.getParameter("input_data"));
            JSONObject data = new JSONObject();
            data.put("createRequest", inputData.optBoolean("createRequest", false));
            data.put("hostName", inputData.optString("server", null));
            // A port that is missing or not a number is stored as -1.
            data.put("port", inputData.optInt("port", -1));
            // The tLink key carries the first value present among tLink, scriptFile and sipType,
            // else null. For example, input holding only scriptFile "run.sh" sends tLink "run.sh",
            // which is how a Custom integration's script path reaches registration.
            data.put("tLink", inputData.optString("tLink", inputData.optString("scriptFile", inputData.optString("sipType", null))));
            data.put("userName", inputData.optString("username", null));
            // The password arrives RSA-encrypted and is decrypted inside the try below. When it is
            // absent, the password key is left out of data entirely.
            String password = inputData.optString("password", null);
            // Setting enable to true makes the three-argument registerService take the register
            // path rather than the deregister path.
            data.put("enable", true);
            try 
            {
                if(isMDHSetup)
                {
                	MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
                }
                
                if(password != null) 
                {
                    data.put("password", SecurityUtil.getInstance().decryptDataWithRSA(password));
                }
                // A missing "name" throws a JSONException, which the catch below turns into 400
                // with "failure".
                String name = inputData.getString("name");
                Boolean isAvayaJarPresent = false;
                try 
                {
                    // Probes the classpath for the provider class. Any exception while loading it
                    // leaves the flag false.
                    Class.forName("com.avaya.jtapi.tsapi.TSProvider");
                    isAvayaJarPresent = true;
                }catch(Exception e) 
                {
                    isAvayaJarPresent = false;
                }  
                // Only this integration name needs the provider class. Every other name skips the
                // check.
                if("Avaya".equals(name) && !isAvayaJarPresent) 
                {
                    statusCode = 400;
                    statusMessage = "Avaya Jar not present";
                }else
                {
                    /* Custom integrations must point to a valid executor script file */
                    if("Custom".equals(name)){
                        // optString returns "" for a missing key, so trim cannot fail. An invalid
                        // executor file ends the request with the default 200 status, "failure"
                        // and a localized message, and returns a null forward without registering.
                        String script_file = inputData.optString("scriptFile").trim();
                        if(!CommonUtil.getInstance().isValidExecutorFile(script_file)){
                            PrintWriter out = response.getWriter();  
                            response.setContentType("application/json");
                            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                            JSONObject returnObj = new JSONObject();
                            returnObj.put("status", statusMessage);
                            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
                            returnObj.put("message", bnd.getString("api.customschedules.invalid.executor_file"));
                            out.println(returnObj.toString());
                            out.close();
                            return null;
                        }
                    }
                    // The default service and the system log change only when registration
                    // succeeds. A false result leaves status 200 with "failure".
                    if(registerService(name, data)){
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", name);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is updated.", " ", 2, 2);
                        statusCode = 200;
                        statusMessage = "success";
                    }
                }
                response.setStatus(statusCode);
                PrintWriter out = response.getWriter();  
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                out.println(new JSONObject().put("status", statusMessage).toString());
                out.close();
            } 
            catch (Exception e) 
            {
                // Any exception in this branch replies 400 with the current statusMessage. The
                // finally block still restores the helpdesk even though this path returns.
                e.printStackTrace();
                response.setStatus(400);
                PrintWriter out = response.getWriter();  
                response.setContentType("application/json");
                response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                out.println(new JSONObject().put("status", statusMessage).toString());
                out.close();
                return mapping.findForward(null);
            }
	    		finally
	    		{
	    			if(isMDHSetup)
	    			{
	    				MDHThreadLocal.setHelpdeskId(currentportal);
	    			}
	    		}
        }
        else if("removeIntegration".equals(action))
        {
            JSONObject data = new JSONObject();
            // A missing or non-numeric serviceID throws here, before the helpdesk is switched.
            Long serviceID = new Long(request.getParameter("serviceID"));
            // With enable false, the three-argument registerService reads only "enable" and calls
            // deRegisterService, so none of these other values reach TelephonyUtil.
            data.put("port", 0);
            data.put("hostName", "null");
            data.put("tLink", "null");
            data.put("userName", "null");
            data.put("password", "null");
            data.put("enable", false);
            try 
            {
                if(isMDHSetup)
                {
                	MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
                }
                // The stored service is deleted and the default cleared only after deregistration
                // succeeds. A failed deregistration replies 400 with "failure" and changes nothing
                // stored.
                if(registerService(null, data)){
                    try 
                    {
                        IntegrationUtil.getInstance().deleteService(serviceID);
                        GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", "null");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is removed.", " ", 2, 3);
                        statusCode = 200;
                        statusMessage = "success";
                    } 
                    catch (Exception e) 
                    {
                        statusCode = 400;
                    }finally
                    {
                        // Writing the reply in finally sends one body whether the delete steps
                        // succeed (200 "success") or throw (400 with the message reached so far).
                        response.setStatus(statusCode);
                        PrintWriter out = response.getWriter();  
                        response.setContentType("application/json");
                        response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                        out.println(new JSONObject().put("status", statusMessage).toString());
                        out.close();
                    }
                }
                else
                {
                    response.setStatus(400);
                    PrintWriter out = response.getWriter();  
                    response.setContentType("application/json");
                    response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                    out.println(new JSONObject().put("status", statusMessage).toString());
                    out.close();
                    return mapping.findForward(null);
                }
            } 
            catch (Exception e) 
            {
                // Exceptions here, including those from writing the reply, are only printed, and
                // control continues to the success forward.
                e.printStackTrace();
            }
	    	finally
	    	{
	    		if(isMDHSetup)
	    		{
	    			MDHThreadLocal.setHelpdeskId(currentportal);
	    		}
	    	}
        }
        else if(action == null)
        {
        }
        else if(action.equals("fetchActiveCall"))
        {
            
            // The listener keeps call details per user. A reply message is built only when details
            // exist and their popup flag is true; otherwise the body is {}.
            CallerDetails callerDetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
            String responseString = "";
            
            if(callerDetails != null && callerDetails.getPopupClosed()){
                String callType = "new-call";
                // The same details are labelled "ongoing-call" while the listener still reports
                // their event as in progress, and "new-call" otherwise.
                if(TelephonyListenerImpl.getInstance().isCallInProgress(callerDetails.getEventId())){
                    callType = "ongoing-call";
                }
                JSONObject callerObj = callerDetails.getCallerJSON(userID); 
                // Wraps the caller JSON in a Message so the poll reply has the format of
                // Message.getMessageJSON for this user's ID.
                Message callerMesg = new Message(callerObj.toString(), 5000L, "", "TelephonyNotifications", callType, "");
                responseString = callerMesg.getMessageJSON(userID.toString()).toString();
            }else{
                responseString = new JSONObject().toString();
            }
            PrintWriter out = response.getWriter();
            out.println(responseString);
            out.close();
            response.setStatus(200);
            return mapping.findForward(null);
        }
        else if(action.equals("removeCall"))
        {
            Long callID =  new Long(request.getParameter("callID"));
            CallerDetails callerdetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
            // Setting the flag to false makes this user's next fetchActiveCall reply {}. No body
            // is written for this action.
            if(callerdetails!=null){
                callerdetails.setPopupClosed(false);                
            }
            response.setStatus(200);
            return mapping.findForward(null);
        }
        else if(action.equals("makeCall"))
        {
            String requesterMobile =  request.getParameter("requesterMobile");
            // A user without telephony enabled gets 400 and "disabled". Otherwise the status stays
            // 200 and the string returned by makeCall becomes the status text.
            if(!TelephonyUtil.getInstance().isTelephonyEnabled(userID)){
                statusCode = 400;
                statusMessage = "disabled";
            }
            else{
                statusMessage = TelephonyServer.getInstance().makeCall(userID,requesterMobile);
            }
            response.setStatus(statusCode);
            PrintWriter out = response.getWriter();  
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            out.println(new JSONObject().put("status", statusMessage).toString());
            out.close();
            return mapping.findForward(null);
        }
        else if(action.equals("pickUpCall"))
        {
            // A missing or non-numeric callID throws here, outside the try. Only failures inside
            // pickUpCall are turned into the AuthError forward; success falls through to the
            // success forward with no body.
            Long callID =  new Long(request.getParameter("callID"));
            try 
            {
              TelephonyListenerImpl.getInstance().pickUpCall(callID);
            } 
            catch (Exception e) 
            {
              return mapping.findForward("AuthError");  
            }
        }
        
        else if(action.equals("hangUpCall"))
        {
            // Works like pickUpCall: a bad callID throws out of execute, a hang-up failure gives
            // AuthError, and success writes no body.
            Long callID =  new Long(request.getParameter("callID"));
            try 
            {
              TelephonyListenerImpl.getInstance().hangUpCall(callID);
            } 
            catch (Exception e) 
            {
              return mapping.findForward("AuthError");  
            }
        }
        else if(action.equals("updatePBTokens"))
        {
            // Only technicians or holders of the SDOrgAdmin role may store tokens. Anyone else
            // falls through to the success forward with nothing changed.
            if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(MDHThreadLocal.getUserId())) || ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
                String accessToken =  request.getParameter("accessToken");
                String accessExpiry = request.getParameter("accessExpiry");
                String serviceName = request.getParameter("serviceName");
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TELEPHONY_TOKENS"));
                sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "ID"));
                sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "TOKEN"));
                sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "EXPIRY"));
                sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "USERID"));
                sql.addSelectColumn(Column.getColumn("TELEPHONY_TOKENS", "SERVICE"));
                // Existing rows are looked up by the current user and a fixed service name, while
                // a newly inserted row takes its SERVICE value from the serviceName parameter.
                Criteria crit = new Criteria(new Column("TELEPHONY_TOKENS", "USERID"), userID, 0);
                crit = crit.and(new Criteria(new Column("TELEPHONY_TOKENS", "SERVICE"), "ZohoTelephony", 0));
                sql.setCriteria(crit);
                DataObject existing = ResourcesUtil.getInstance().get(sql);
                // When a matching row exists, only its TOKEN and EXPIRY are overwritten, on the
                // first row getRow returns. Otherwise a new row is added for this user.
                if(existing.containsTable("TELEPHONY_TOKENS") && !existing.isEmpty()){
                    Row row = existing.getRow("TELEPHONY_TOKENS");
                    row.set("TOKEN", accessToken);
                    row.set("EXPIRY", accessExpiry);
                    existing.updateRow(row);
                    ResourcesUtil.getInstance().update(existing);
                }else{
                    DataObject dObj=DataAccessUtil.getInstance().constructDataObject();
                    Row row = new Row("TELEPHONY_TOKENS");
                    row.set("TOKEN", accessToken);
                    row.set("EXPIRY", accessExpiry);
                    row.set("SERVICE", serviceName);
                    row.set("USERID", userID);
                    dObj.addRow(row);
                    ResourcesUtil.getInstance().add(dObj);      

                }    
            }
        }
        else if(action.equals("searchUser"))
        {
            String phonenumber = null;
            Long current_portal = MDHThreadLocal.getHelpdesk();
            try {
                // The user lookup runs under the default helpdesk. The finally below restores the
                // helpdesk captured just before the switch.
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
                JSONObject result = null;
                // Requesters get no body and fall through to the success forward.
                if(!"Requester".equals(sdutil.getUserType(sdutil.getUserId()))){
                    phonenumber = request.getParameter("phone");
                    // String.valueOf turns a missing phone parameter into the text "null" rather
                    // than passing null to the lookup.
                    Long searchUserID = TelephonyUtil.getInstance().getUserIDForPhoneNumber(String.valueOf(phonenumber));
                    SDResourceBundle bnd = new SDResourceBundle(MDHThreadLocal.getUserId());
                    JSONObject detailsJSON = new JSONObject();
                    // When no user matches the number, result stays null and the reply body is the
                    // text "null" with status 200.
                    if(searchUserID != null){
                        Boolean isAssets = sdutil.isModuleEnabled("Assets") && sdutil.isUserContainsRole("ViewInventoryWS");
                        // Each link is the scheme, "://", the web URL and a fixed path, with the
                        // found user ID as the last query value.
                        String userURI = sdutil.getScheme() + "://" + sdutil.getSDWebUrl() + "/setup/UsersPopup.jsp?isUser=true&viewType=mydetails&apiEntity=requester&userId="+searchUserID;
                        String requestURI = sdutil.getScheme() + "://" + sdutil.getSDWebUrl() + "/ListRequests.do?id="+searchUserID+"&popUserDetails=true&mode=edit&filterBy=All_Pending";
                        String assetURI = sdutil.getScheme() + "://" + sdutil.getSDWebUrl() + "/asset/AssetPopup.jsp?forwardTo=list&module=asset_attachments&from=view_user_assets&externalframe=true&userId="+searchUserID;
                        String userEmail = sdutil.getUserEMailID(searchUserID);         
                        detailsJSON.put("name", sdutil.getUserName(searchUserID)).put("uri", userURI).put("additional_details", "SDPOnPremise");
                        JSONArray additional_info = new JSONArray();
                        // Treats both an empty and a null email as missing and shows "-". The
                        // department, phone and title entries below map only "" to "-".
                        String mail = ("".equals(userEmail) || userEmail == null) ? "-" : userEmail;
                        additional_info.put(new JSONObject().put("display_key", bnd.getString("sdp.admin.survey.userDetails.email")).put("display_value", mail).put("field_value", mail).put("field_type", "email"));
                        String dept = sdutil.getUserDeptName(searchUserID);
                        additional_info.put(new JSONObject().put("display_key", bnd.getString("sdp.requests.common.dept")).put("display_value", ("".equals(dept) ? "-" : dept)));
                        String phone = sdutil.getUserContactNumber(searchUserID);
                        additional_info.put(new JSONObject().put("display_key", bnd.getString("ae.cmdb.source.phone")).put("display_value", ("".equals(phone) ? "-" : phone)));
                        String title = sdutil.getUserJobTitle(searchUserID);
                        additional_info.put(new JSONObject().put("display_key", bnd.getString("common.job.title")).put("display_value", ("".equals(title) ? "-" : title)));
                        // The requests entry and the optional assets entry are links (field_type
                        // "uri"); the other entries are plain display values. The assets entry
                        // appears only when the Assets module is enabled and the user holds
                        // ViewInventoryWS.
                        additional_info.put(new JSONObject().put("display_key", bnd.getString("sdp.requests.common.requests")).put("display_value", bnd.getString("com.me.common.telephony.customer.viewreq")).put("field_value", requestURI).put("field_type", "uri"));
                        if(isAssets){
                            additional_info.put(new JSONObject().put("display_key", bnd.getString("sdp.header.resources")).put("display_value", bnd.getString("sdp.inventory.breadcrumb.viewAssets")).put("field_value", assetURI).put("field_type", "uri"));
                        }
                        detailsJSON.put("additional_info", additional_info);
                        result = new JSONObject().put("details", detailsJSON);
                    }
                    response.setStatus(statusCode);
                    response.setHeader("Content-disposition", "attachment; filename=response.json"); 
                    response.setContentType("application/json; charset=UTF-8");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();  
                    out.println(result);
                    out.close();
                    return null;
                }
            } catch (Exception e) {
                // Exceptions are only printed. Control then goes to the success forward without a
                // body.
                e.printStackTrace();
            }
			finally{
				MDHThreadLocal.setHelpdeskId(current_portal);
			}
        }
        else if(action.equals("getIntegrations"))
        {
                ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
                JSONObject result = null;
                try 
                {
                    // This branch switches the helpdesk even when isMDHSetup is false, and its
                    // finally restores currentportal in either case.
                    MDHThreadLocal.setHelpdeskId(defaultHelpdesk);
                    // Users without either admin role get result null, so the body written below
                    // is the text "null".
                    if(sdutil.isUserContainsRole("SDOrgAdmin") || sdutil.isUserContainsRole("SDAdmin"))
                    {
                        JSONArray integ = new JSONArray();
                        IntegrationUtil integUtil = IntegrationUtil.getInstance();
                        // Both fixed service names are checked in this order. Names without a
                        // stored service ID are skipped, so the list holds zero, one or two
                        // integrations.
                        ArrayList<String> telephonyServices = new ArrayList<>(Arrays.asList("Telephony","ZohoTelephony"));
                        for(String serviceName : telephonyServices){
                            Long serviceID = integUtil.getServiceID(serviceName);              
                            if(serviceID != null) {
                                JSONObject serviceData = integUtil.getFullServiceData(serviceID, true);
                                JSONObject serviceVars = integUtil.getIntegrationVariables(serviceID);
                                JSONArray vars = new JSONArray();
                                // Turns the variables object into an array, adding each key as
                                // "name". Entries that are not JSON objects are skipped, because
                                // optJSONObject returns null for them.
                                for(String key : serviceVars.keySet()) {
                                    JSONObject var = serviceVars.optJSONObject(key);
                                    if(var instanceof JSONObject) 
                                    {
                                        // Removes "value" from encrypted variables so that stored
                                        // secrets are not included in the reply.
                                        if(var.has("is_encrypted") && var.getBoolean("is_encrypted")) 
                                        {
                                            var.remove("value");
                                        }
                                        var.put("name", key);
                                        vars.put(var);
                                    }
                                }
                                serviceData.put("variables", vars);
                                if(("ZohoTelephony").equals(serviceName)){
                                    // The liveness flag is added only for the service name
                                    // compared here.
                                    serviceData.put("isDMSAlive",ZohoTelephonyUtil.getInstance().isDMSAlive());
                                }
                                integ.put(serviceData);
                            }
                        }
                        // The integrations array is wrapped in a list response whose count is the
                        // array length, then rendered as a GET result.
                        EntityOrRelationshipResponse resp = new ListResponse("integrations", integ, new ListInfo(), new EntityMessages(), integ.length(), false);
                        result = new APIResult(resp).getResultJSON(EntityOperation.GET);
                    }
                } 
                catch (Exception e) 
                {
                    e.printStackTrace();
                }
                finally
                {
                    MDHThreadLocal.setHelpdeskId(currentportal);
                }	
                PrintWriter out = response.getWriter();  
                response.setHeader("Content-disposition", "attachment; filename=response.json"); 
                response.setContentType("application/json");
                out.println(result);
                out.close();
        }
        else if(action.equals("updateService"))
        {
            // String.valueOf turns a missing serviceName into the text "null", which is then
            // stored as the default, the same text other branches use when no service is set.
            String serviceName = String.valueOf(request.getParameter("serviceName"));
            JSONObject result = new JSONObject().put("status","success");
            try {
                    // The previous default is read before it is overwritten, so that moving away
                    // from the service named on the next comparison switches that service off.
                    String existing_service = GlobalConfigUtil.getInstance().getGlobalConfigValue("defaultService", "TELEPHONY");
                    GlobalConfigUtil.getInstance().updateGlobalConfigValue("defaultService", "TELEPHONY", serviceName);
                    if("ZohoTelephony".equals(existing_service)){
                        ZohoTelephonyUtil.getInstance().toggleZohoTelephony(false);
                    }
                    // Switching to this service disables any stored "Telephony" integration (an
                    // empty JSON object means none) and saves its isEnabled as false, then turns
                    // this service on. A failure here reports "failed to update", but the new
                    // default has already been stored.
                    if("ZohoTelephony".equals(serviceName)){
                        Long currrentPortal = MDHThreadLocal.getHelpdesk();
                        try {
                            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                            JSONObject other_service = IntegrationUtil.getInstance().getIntegrationService("Telephony");
                            if(!other_service.isEmpty()){
                                long serv_id = other_service.getLong("id");
                                IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled", false).put("id", serv_id), serv_id);
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is disabled.", " ", 2, 2);
                            }
                            ZohoTelephonyUtil.getInstance().toggleZohoTelephony(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            result.put("status", "failed to update");
                        }
                        finally{
                            MDHThreadLocal.setHelpdeskId(currrentPortal);
                        }
                    }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("status", "failed to update");
            }
            PrintWriter out = response.getWriter();  
            response.setHeader("Content-disposition", "attachment; filename=response.json"); 
            response.setContentType("application/json");
            out.println(result);
            out.close();
        }
        // Reached by every branch that did not return early, including branches that have already
        // written and closed a JSON body.
        return mapping.findForward(forward);
    }
    
	/**
	 * Rebuilds connection settings from the integration's stored variables, reading each one's
	 * "value". For example, {"url":{"value":"h"},"port":{"value":"5060"}} gives hostName "h" and
	 * port "5060" as a string. For Custom the result is only whether a scriptFile variable is
	 * stored, and TelephonyUtil is not called for either enable value. A missing required variable
	 * throws a JSONException to the caller.
	 */
	private boolean registerService(Long serviceID, Boolean enable) throws Exception 
	{
        JSONObject variablesObject = IntegrationUtil.getInstance().getIntegrationVariables(serviceID);
        JSONObject data = new JSONObject();
        String serviceName = variablesObject.getJSONObject("name").getString("value");
        if("Custom".equals(serviceName)) 
        {
            return variablesObject.has("scriptFile");
        }
        // This check uses IntegrationUtil's jar test, not the classpath probe in the
        // saveIntegration branch. When it fails, the method returns false without contacting
        // TelephonyUtil.
        if(("Avaya").equals(serviceName) && !IntegrationUtil.getInstance().isAvayaJarPresent()) 
        {
            return false;
        }
        data.put("hostName", variablesObject.getJSONObject("url").getString("value"));
        data.put("port", variablesObject.getJSONObject("port").getString("value"));
        // Uses tLink when that variable is stored and sipType otherwise. If neither exists,
        // getJSONObject throws.
        data.put("tLink", variablesObject.has("tLink") ? variablesObject.getJSONObject("tLink").getString("value") : variablesObject.getJSONObject("sipType").getString("value"));
        data.put("userName", variablesObject.getJSONObject("username").getString("value"));
        data.put("password", variablesObject.getJSONObject("password").getString("value"));
        data.put("enable", enable);
        data.put("createRequest", variablesObject.getJSONObject("createRequest").getString("value"));
        return registerService(serviceName, data);
    }
	
	/**
	 * Registers without a password change by passing changePwd=false.
	 */
	private boolean registerService(String server, JSONObject data) throws Exception 
	{
		return registerService(server,data,false);
	}
	
    /**
     * When "enable" is true, adds changePwd to the caller's data object and registers it with the
     * listener singleton. When it is false, deregisters and ignores server and the rest of data.
     * Any exception, including a missing "enable" key, is logged at INFO and returned as false
     * instead of being thrown.
     */
    private boolean registerService(String server, JSONObject data, boolean changePwd) throws Exception 
    {
        boolean success = true;
        try {
            if(data.getBoolean("enable")) 
            {
            	data.put("changePwd", changePwd);
                TelephonyUtil.getInstance().registerService(server, data , TelephonyListenerImpl.getInstance(),true);
            } 
            else 
            {
                TelephonyUtil.getInstance().deRegisterService();
            }
        }
        catch (Exception ex) 
        {
            success = false;
            logger.log(Level.INFO, "Error occurred while handling service registration registerService(String teleService, String tLink, String hostName, String userName, String password, int port, boolean enable)", ex);
        }
        return success;
    }
}
