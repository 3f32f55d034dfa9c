/*
 * Serves telephony admin and agent requests, choosing a branch from the "action" request
 * parameter. It first requires the CTI licence and a helpdesk that is not retired or
 * license-expired. It then toggles, saves or removes the telephony integration through the
 * registerService overloads, which connect or disconnect via TelephonyUtil before the stored
 * service record is changed. It also lists Avaya TLink services and drives per-user calls on the
 * TelephonyListenerImpl singleton. Several branches write a small JSON status body and return a
 * null forward, while others, toggleService and saveIntegration among them, write their JSON and
 * still reach the final "success" forward.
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

public class TelephonyDefAction extends Action
{
	private static Logger logger = Logger.getLogger(TelephonyDefAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO, "Inside Telephony DefAction ......... ");

		// Without the CTI licence no action runs, and the request goes to the AuthError forward
		// before any parameter is read.
		if(!ServiceDeskUtil.getInstance().isCTIEnabled())
		{
			logger.log(Level.WARNING, "User does not have license to use CTI feature");
			return mapping.findForward("AuthError");
		}
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		request.setAttribute("task", "telephony");
		// The current user's id drives per-user call lookups and the locale of error messages.
		Long userID = ServiceDeskUtil.getInstance().getUserId();

		String action = request.getParameter("action");
		// These defaults mean a branch reports success only by setting statusMessage itself, so a
		// registration that fails without an exception still answers HTTP 200 with "failure".
		int statusCode = 200;
		String statusMessage = "failure";

		// This check runs before dispatch, so every action, including a null one, gets 400 and a
		// "failure" body on a retired or license-expired helpdesk.
		if (MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(MDHThreadLocal.getHelpdesk()))
		{
			statusCode = 400;
			response.setStatus(statusCode);
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			out.println(new JSONObject().put("status", statusMessage).toString());
			out.close();
			return mapping.findForward(null);
		}

		if("toggleService".equals(action)) {
			// Boolean.valueOf gives true only for "true" in any case, so a missing or misspelled
			// enabled parameter disables the service.
			Boolean enabled = Boolean.valueOf(request.getParameter("enabled"));
			Long serviceID = Long.parseLong(request.getParameter("serviceID"));

			if(serviceID != null) {
				// The live connection is changed first, and isEnabled is persisted only if that
				// worked; if the save throws, the code becomes 400 and the message stays
				// "failure".
				if (registerService(serviceID, enabled)) {
					try {
						IntegrationUtil.getInstance().saveServiceDetails(new JSONObject().put("isEnabled", enabled), serviceID);
						statusMessage = "success";
						if (enabled) {
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is enabled.", " ", 2, 2);
						} else {
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is disabled.", " ", 2, 2);
						}
					} catch (Exception e) {
						statusCode = 400;
					}
				}
			}
			response.setStatus(statusCode);
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			out.println(new JSONObject().put("status", statusMessage).toString());
			out.close();
		}
		else if("getTLinkArray".equals(action)){
			String server = request.getParameter("server");
			String port = request.getParameter("port");
			// The AES address is passed as "host:port", for example server "aes1" and port "4721"
			// give "aes1:4721".
			String serverStr = server + ":" + port;
			logger.log(Level.FINE,"serverStr to connect AES "+serverStr);
			String[] services = AvayaCallServer.getInstance().getServices(serverStr);
			PrintWriter out = response.getWriter();
			JSONArray ja = new JSONArray(Arrays.asList(services));
			out.println(ja.toString());
			out.close();
			return mapping.findForward(null);
		}
		else if("saveIntegration".equals(action)){
			JSONObject inputData = new JSONObject(request.getParameter("input_data"));

			String server = inputData.optString("server", null);
			int port = inputData.optInt("port", -1);
			// Falls back from tLink to scriptFile to sipType to null, so a Custom integration
			// carries its script file name in the tLink slot.
			String tlink = inputData.optString("tLink", inputData.optString("scriptFile", inputData.optString("sipType", null)));
			String username = inputData.optString("username", null);
			String password = inputData.optString("password", null);
			// The client sends the password RSA-encrypted; a null password is passed on unchanged,
			// and TelephonyServer then uses the stored password instead.
			if (password != null) {
				password = SecurityUtil.getInstance().decryptDataWithRSA(password);
			}
			String name = inputData.getString("name");
			if("Custom".equals(name)){
				// For Custom, an invalid executor file stops the request before any registration,
				// answering with a message from the user's locale bundle and a null forward.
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
			// Registration always runs with enable true here; a false result leaves the response
			// at 200 with "failure".
			if (registerService(name, tlink, server, username, password, port, true)) {
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is updated.", " ", 2, 2);
				statusCode = 200;
				statusMessage = "success";
			}
			response.setStatus(statusCode);
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			out.println(new JSONObject().put("status", statusMessage).toString());
			out.close();
		}
		else if("removeIntegration".equals(action))
		{
			Long serviceID = new Long(request.getParameter("serviceID"));
			// Only the false enable flag matters on this call, since the disable path ignores the
			// other arguments; the stored service is deleted only after deregistration succeeds.
			if(registerService(null, null, null, null, null, 0, false))
			{
				try
				{
					IntegrationUtil.getInstance().deleteService(serviceID);
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", "Telephony integration is removed.", " ", 2, 3);
					statusCode = 200;
					statusMessage = "success";
				}
				catch (Exception e)
				{
					statusCode = 400;
				}
				finally
				{
					// The finally block writes the body for both outcomes: 200 "success" after
					// deletion, or 400 "failure" if deletion threw.
					response.setStatus(statusCode);
					PrintWriter out = response.getWriter();
					response.setContentType("application/json");
					out.println(new JSONObject().put("status", statusMessage).toString());
					out.close();
				}
			}
			else
			{
				// Deregistration failed, so the stored service is kept and the client gets 400.
				response.setStatus(400);
				PrintWriter out = response.getWriter();
				response.setContentType("application/json");
				out.println(new JSONObject().put("status", statusMessage).toString());
				out.close();
				return mapping.findForward(null);
			}
		}
		else if(action == null)
		{
		}
		else if(action.equals("fetchActiveCall"))
		{
			// Looks up the call tracked for this user; "ongoing-call" is used when its event is
			// still in progress, otherwise "new-call", and the caller JSON is wrapped as a
			// TelephonyNotifications message with 5000L; no tracked call yields "{}".
			CallerDetails callerDetails = TelephonyListenerImpl.getInstance().getCallDetails(userID);
			String responseString = null;
			if(callerDetails != null)
			{
				String callType = "new-call";
				if(TelephonyListenerImpl.getInstance().isCallInProgress(callerDetails.getEventId()))
				{
					callType = "ongoing-call";
				}
				JSONObject callerObj = callerDetails.getCallerJSON(userID);
                Message callerMesg  =   new Message(callerObj.toString(), 5000L, "", "TelephonyNotifications", callType, "");
                responseString = callerMesg.getMessageJSON(userID.toString()).toString();
			}
			else
			{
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
			// Drops the tracked call and answers with an empty body.
			Long callID = new Long(request.getParameter("callID"));
			TelephonyListenerImpl.getInstance().removeCallDetails(callID);
			response.setStatus(200);
			return mapping.findForward(null);
		}
		else if(action.equals("makeCall"))
		{
			String requesterMobile = request.getParameter("requesterMobile");
			// A user without telephony enabled gets 400 "disabled"; otherwise the status is
			// whatever TelephonyServer returns ("waiting", "success" or "failure") with HTTP 200.
			if(!TelephonyUtil.getInstance().isTelephonyEnabled(userID)){
				statusCode = 400;
				statusMessage = "disabled";
			}
			else {
				statusMessage =TelephonyServer.getInstance().makeCall(userID,requesterMobile);
			}
			response.setStatus(statusCode);
			PrintWriter out = response.getWriter();
			response.setContentType("application/json");
			out.println(new JSONObject().put("status", statusMessage).toString());
			out.close();
			return mapping.findForward(null);
		}
		else if(action.equals("pickUpCall"))
		{
			// Any exception while picking up or hanging up sends the request to AuthError;
			// otherwise it reaches the "success" forward.
			Long callID = new Long(request.getParameter("callID"));
			try
			{
				TelephonyListenerImpl.getInstance().pickUpCall(callID);
			}
			catch(Exception e)
			{
				return mapping.findForward("AuthError");
			}
		}
		else if(action.equals("hangUpCall"))
		{
			Long callID = new Long(request.getParameter("callID"));
			try
			{
				TelephonyListenerImpl.getInstance().hangUpCall(callID);
			}
			catch(Exception e)
			{
				return mapping.findForward("AuthError");
			}
		}
		return mapping.findForward("success");
	}

	/**
	 * Rebuilds the connection arguments from the stored service record. A Custom service only
	 * needs a scriptFile key and returns without calling TelephonyUtil. Other services read host,
	 * port and tLink from request_params, falling back to the configuration's sipType, and read
	 * credentials from auth_details. A missing key throws out to execute instead of returning
	 * false.
	 */
	private boolean registerService(Long serviceID, Boolean enable) throws Exception {
		JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(serviceID);
		JSONObject configObject = serviceObject.getJSONObject("configuration");
		String serviceName = configObject.getString("name");
		if("Custom".equals(serviceName)){
			return configObject.has("scriptFile");
		}
		JSONObject reqConfig = serviceObject.getJSONArray("actions").getJSONObject(0).getJSONObject("request_configs");
		JSONObject reqParams = reqConfig.getJSONObject("request_params");
		String hostName = reqParams.getString("url");
		int port = reqParams.getInt("port");
		String tLink = reqParams.optString("tLink",configObject.optString("sipType"));
		String password = reqConfig.getJSONObject("auth_details").getString("password");
		String username = reqConfig.getJSONObject("auth_details").getString("username");
		return registerService(serviceName,tLink , hostName, username, password, port, enable.booleanValue());
	}

	/**
	 * Delegates with changePwd false.
	 */
	private boolean registerService(String teleService, String tLink, String hostName, String userName, String password, int port, boolean enable) throws Exception
	{
		return registerService( teleService,  tLink,  hostName,  userName,  password, port, enable, false);
	}

	/**
	 * Exceptions from TelephonyUtil are logged and turned into false, so callers branch on the
	 * return value instead of catching.
	 */
	private boolean registerService(String teleService, String tLink, String hostName, String userName, String password, int port, boolean enable, boolean changePwd) throws Exception
	{
		boolean success = true;
		try
		{
			if(enable)
			{
				TelephonyUtil.getInstance().registerService(teleService, tLink, hostName, userName, password, port, TelephonyListenerImpl.getInstance(), true, changePwd);
			}
			else
			{
				TelephonyUtil.getInstance().deRegisterService();
			}
		}
		catch(Exception ex)
		{
			success = false;
			logger.log(Level.INFO, "Error occurred while handling service registration registerService(String teleService, String tLink, String hostName, String userName, String password, int port, boolean enable)", ex);
		}
		return success;
	}
}
