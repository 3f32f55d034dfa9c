/*
 * Holds the active telephony provider's name in a shared singleton and routes registration,
 * deregistration, extension listeners and outgoing calls to the Asterisk, Avaya or Custom handler
 * that name selects. registerService records the name, later calls test it through isAsterisk,
 * isAvaya and isCustom, and deRegisterService clears it. An outgoing call is built as a job-input
 * JSON that is either queued on the job scheduler or handled at once by handleOutgoingCall. When
 * that method is called with fromExecutor true, the result is pushed to the user as a websocket
 * notification instead of returned. Custom calls run the configured executor script.
 */
package com.calvodex.servicedesk.telephony;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.Message;
import com.calvodex.servicedesk.notification.realtimenotification.websocket.NotificationServlet;
import com.calvodex.servicedesk.telephony.util.AsteriskChangeListener;
import com.calvodex.servicedesk.telephony.util.AvayaCallServer;
import com.calvodex.servicedesk.telephony.util.TelephonyUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelephonyServer
{
	private static Logger logger		= Logger.getLogger(TelephonyServer.class.getName());
	private static TelephonyServer telephony = null;
	/**
	 * The provider name shared by every caller of the singleton; null when nothing is registered.
	 */
	private String serviceName = null;

	public void registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener) throws Exception
	{
		// Set before the try, so the name stays recorded even when the login below throws.
		this.serviceName = serviceName;
		try
		{
			// A Custom provider needs no connection, so only its name is recorded.
			if(!isCustom())
			{
				// A null or empty password is replaced by the one stored in the Telephony
				// integration's "connectionDetails" action.
				if(password == null || (password != null && password.isEmpty()))     // fetching stored password if not given explicitly
				{
					JSONObject reqConfig = IntegrationUtil.getInstance().getServiceActionReqConfigDetails(IntegrationUtil.getInstance().getActionID("connectionDetails" ,IntegrationUtil.getInstance().getIntegrationServiceID("Telephony")));
					password = reqConfig.getJSONObject("auth_details").getString("password");
				}
				if(isAsterisk())
				{
					AsteriskChangeListener.getInstance().registerService(hostName, userName, password, port, telephonyListener);
				}
				else
				{
					// Any provider name other than Asterisk or Custom ends up here, including
					// Avaya.
					AvayaCallServer.getInstance().login(tLink, hostName, userName, password, port, telephonyListener);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while registering service: registerService(String serviceName, String tLink, String hostName, String userName, String password, int port, TelephonyListener telephonyListener)" + this.toString());
			throw new Exception(e.getMessage(), e);
		}
	}

	public void deRegisterService() throws Exception
	{
		// For Custom or no provider, nothing is shut down and only the name is cleared.
		if(isAsterisk())
		{
			AsteriskChangeListener.getInstance().destroy();
		}
		else if(isAvaya())
		{
			AvayaCallServer.getInstance().shutdown();
		}
		serviceName = null;
	}

	public void registerExtension(String extension) throws Exception
	{
		// Extension listeners exist only for Avaya; for other providers this is a no-op.
		if(isAvaya())
		{
			AvayaCallServer.getInstance().addTerminalListener(extension);
		}
	}

	public void deRegisterExtension(String extension) throws Exception
	{
		if(isAvaya())
		{
			AvayaCallServer.getInstance().removeTerminalListener(extension);
		}
	}

	private boolean isAsterisk()
	{
		return "Asterisk".equals(this.serviceName);
	}

	public boolean isAvaya()
	{
		return "Avaya".equals(this.serviceName);
	}

	private boolean isCustom()
	{
		return "Custom".equals(this.serviceName);
	}

	public void setServiceName(String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getRegisterdServiceName()
	{
		return this.serviceName;
	}

	public static TelephonyServer getInstance()
	{
		if(telephony == null)
		{
			telephony = new TelephonyServer();
		}
		return telephony;
	}

	/**
	 * Every key put below is read back by handleOutgoingCall, so the two must change together. The
	 * call returns "waiting" when queued and the inline status otherwise, and any exception gives
	 * "failure".
	 */
	public String makeCall(String extNumber, String sipUser, String outGoingNum,Long userID)
	{
		try
		{
			logger.fine("Initiating outgoing call from " + extNumber +" to "+ outGoingNum +" through "+ this.serviceName);
			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Telephony Integration", "Outgoing call from "+ extNumber +" to "+ outGoingNum, " ", 2, 0);
			JSONObject jobInputJson = new JSONObject();
			jobInputJson.put("EXECUTORTYPE", "external_integration");
			jobInputJson.put("service", "telephony");
			jobInputJson.put("telephonyService", this.serviceName);
			jobInputJson.put("extension",extNumber);
			jobInputJson.put("sipUser",sipUser);
			jobInputJson.put("outgoingNumber", outGoingNum);
			jobInputJson.put("userID",userID);

			if(JobScheduler.isJobSchedulerRunning())
			{
				JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
				return "waiting";
			}
			else
			{
				return handleOutgoingCall(jobInputJson, false);
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Exception while initiating outgoing call through " + this.serviceName, ex);
		}
		return "failure";
	}

	public String handleOutgoingCall(JSONObject callObject, Boolean fromExecutor)
	{
		String status   =   "failure";
		try
		{
			boolean result   =   false;
			// The provider is taken from the job input rather than the field, so a queued job uses
			// the provider active when it was queued; an unknown name leaves result false.
			String telephonyService = callObject.optString("telephonyService");	// scheduler job input element

			if("Avaya".equals(telephonyService))
			{
				result = AvayaCallServer.getInstance().makeCall( callObject.optString("outgoingNumber") ,callObject.optString("extension"),"SDPCall");
			}
			else if("Asterisk".equals(telephonyService))
			{
				result = AsteriskChangeListener.getInstance().makeaCall( callObject.optString("outgoingNumber") ,callObject.optString("sipUser"),callObject.optString("extension"));
			}
			else if("Custom".equals(telephonyService))
			{
				result = TelephonyServer.getInstance().makeCustomCall(callObject.optString("extension"), callObject.optString("sipUser"), callObject.optString("outgoingNumber"));
			}
			// When fromExecutor is true, status stays "failure" and the real outcome goes to the
			// user only as a notification; otherwise, for example, an Asterisk call returning true
			// gives "success".
			if(fromExecutor)                                                //for notification
			{
				if(result)
				{
					TelephonyServer.getInstance().notifyCallSuccess(new Long(callObject.optLong("userID")));
				}
				else
				{
					TelephonyServer.getInstance().notifyCallFailure(new Long(callObject.optLong("userID")));
				}
			}
			else
			{
				if(result)
				{
					status   =   "success";
				}

			}

		}
		catch(Exception e)
		{
			// Inline callers just get "failure" on an exception; only executor runs notify the
			// user.
			if(fromExecutor)			//for notification
			{
				TelephonyServer.getInstance().notifyCallFailure(new Long(callObject.optLong("userID")));
			}
		}
		return status;
	}

	/**
	 * Sends {"status":"success"} as an "outgoing-call" TelephonyNotifications message with 5000L
	 * to the user's websocket.
	 */
	public void notifyCallSuccess( Long userID)
	{
		Message callerMesg  =   new Message(new JSONObject().put("status","success").toString(), 5000L, "", "TelephonyNotifications", "outgoing-call", "");
		NotificationServlet.sendUserMessage(userID.toString(), callerMesg);
	}

	public void notifyCallFailure( Long userID)
	{
		Message callerMesg  =   new Message(new JSONObject().put("status","failure").toString(), 5000L, "", "TelephonyNotifications", "outgoing-call", "");
		NotificationServlet.sendUserMessage(userID.toString(), callerMesg);
	}

	/**
	 * The technician's extension and SIP user come from TelephonyUtil; missing keys become null.
	 */
	public String makeCall(Long userID, String outGoingNum) throws Exception {
		HashMap<String, String> telephonyDetails = TelephonyUtil.getInstance().getTelephonyDetailsForTechId(userID);
		return makeCall(telephonyDetails.getOrDefault("extNumber", null), telephonyDetails.getOrDefault("sipUser", null), outGoingNum, userID);
	}

	/**
	 * Reads scriptFile from the Telephony configuration, empty if absent. A missing executor file
	 * raises an integration alert and returns false. Otherwise the script runs with arguments in
	 * the order extension, SIP user, outgoing number.
	 */
	public boolean makeCustomCall(String extNumber, String sipUser, String outGoingNum) throws Exception {
		JSONObject config = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("Telephony");
		String scriptFile = config.optString("scriptFile", "");

		if (!CommonUtil.getInstance().isExecutorFileExist(scriptFile))
		{
			IntegrationUtil.getInstance().addAlert("Telephony",scriptFile + " Not available in sdp_home/integration/custom_scripts/executor_files directory");
			return false;
		}
		JSONArray arguments = new JSONArray().put(extNumber).put(sipUser).put(outGoingNum);
		HashMap additionalProps  = new HashMap();
		additionalProps.put("scriptName",scriptFile);
		additionalProps.put("arguments",arguments);
		additionalProps.put("MODULE_NAME","TELEPHONY");
		ExecutorData eData = new ExecutorData(additionalProps, null, null, null);
		SDPScriptExecutor scriptExecute = new SDPScriptExecutor();
		JSONObject response = scriptExecute.execute(eData);
		String scriptResponse =response.optString("message","");

		// Success means the script's message contains the substring "success" anywhere; an absent
		// message is treated as "" and fails.
		if(scriptResponse.contains("success"))
		{
			return true;
		}
		return false;
	}
}
