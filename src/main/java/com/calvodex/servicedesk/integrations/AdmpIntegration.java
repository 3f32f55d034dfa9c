/*
 * Action-plugin handler that runs a user-directory operation named by the "action" key of the
 * request's HTML data JSON. It reads the user and an optional work order from the executor's
 * additional properties and checks that the user has a configured domain. It then fetches an auth
 * ticket for the associated application and dispatches to the matching AdmpIntegUtil call,
 * returning the result in a JSONObject. Setup failures come back as an "sdp_status" of
 * domain_not_configured, auth_failed or server_down; other exceptions are logged and rethrown.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.sdpapi.v2.executor.admin.SDPAPIAssociatedApplicationsUtil;
import com.calvodex.servicedesk.utils.AdmpIntegUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdmpIntegration extends DefaultActionInterface 
{

	private static Logger logger = Logger.getLogger(AdmpIntegration.class.getName());

	@Override
	public JSONObject execute (ExecutorData data) throws Exception   
	{
		JSONObject resultJson = new JSONObject() , dataJson = null ;
		try 
		{
			HashMap additionalProps = data.getAdditionalProps();
			
			// The value must be a Long; any other type throws ClassCastException, which the catch
			// below logs and rethrows.
			Long userId = (Long) additionalProps.get("USERID");
			
			String woId = null;
			// WORKORDERID is optional; when it is absent, woId stays null and is passed as null to
			// getAllowedDomains.
			if (additionalProps.get("WORKORDERID") != null)
				woId = additionalProps.get("WORKORDERID").toString();

			dataJson = data.getHtmlDataJson();

			// A missing "action" key throws and ends in the catch below, which logs and
			// rethrows.
			String action = dataJson.getString("action");

			logger.log(Level.INFO, "Inside AdmpIntegration, action: " + action);

			String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
			// Both an empty string and "-" mean no domain is configured, and the method returns
			// before requesting any auth ticket.
			if (domainName.equals("") || domainName.equals("-")) 
			{
				resultJson.put("sdp_status", "domain_not_configured");				
				return resultJson;

			}
			
			AdmpIntegUtil admpUtil = AdmpIntegUtil.getInstance();

			JSONObject authObject = SDPAPIAssociatedApplicationsUtil.getInstance().getAuthToken(userId, "ADManager Plus");;

			String authToken = null;

			// A missing AuthTicket ends the call. If STATUS_MESSAGE is present, the result is
			// auth_failed with the whole auth object under "message". Otherwise, including a null
			// object, the result is server_down. When the ticket is present, it is used by every
			// action below.
			if (authObject == null || !authObject.has("AuthTicket")) 
			{
				if (authObject != null && authObject.has("STATUS_MESSAGE")) 
				{
					resultJson.put("sdp_status", "auth_failed");
					resultJson.put("message", authObject);
					return resultJson;

				} 
				else 
				{
					resultJson.put("sdp_status", "server_down");
					return resultJson;

				}

			} 
			else 
			{
				authToken = authObject.getString("AuthTicket");
			}			

			String admpaction = null;
			// Optional; it stays null when absent and is used only to filter the allowed domains.
			if(dataJson.has("admp_action")) 
			{
				admpaction = dataJson.getString("admp_action");
			} 

			if (action.equals("getCreateUserConfigurations")) 
			{
				// This branch passes true here while the bulk-action branch passes false; a null
				// result is reported as server_down.
				JSONObject authInfoObject = admpUtil.getAuthInfo(authToken, data, userId, true);

				if (authInfoObject == null)
				{
					resultJson.put("sdp_status", "server_down");
					return resultJson;
				}

				// AdmpAuthObject holds a JSON string, which is parsed into the auth info that
				// supplies both the domains and the templates.
				String authObjectString = authInfoObject.getString("AdmpAuthObject");
				JSONObject authInfo = new JSONObject(authObjectString);
				JSONArray allowedDomains = admpUtil.getAllowedDomains(authInfo, admpaction, woId);
				
				JSONObject fieldConfigurations = admpUtil.getCreateUserFields();

				resultJson.put("domains", allowedDomains);
				resultJson.put("fields", fieldConfigurations);
				// A missing USER_CREATION_TEMPLATES throws, and the exception reaches the caller.
				resultJson.put("templates",authInfo.getJSONObject("USER_CREATION_TEMPLATES"));

				return resultJson;

			} 
			else if (action.equals("getBulkActionConfigurations")) 
			{
				JSONObject authInfoObject = admpUtil.getAuthInfo(authToken, data, userId, false);

				if (authInfoObject != null) 
				{
					String authObjectString = authInfoObject.getString("AdmpAuthObject");
					JSONObject authInfo = new JSONObject(authObjectString);
					JSONArray allowedDomains = admpUtil.getAllowedDomains(authInfo, admpaction, woId);

					resultJson.put("domains", allowedDomains);

					return resultJson;

				} 
				else 
				{
					resultJson.put("sdp_status", "server_down");
					return resultJson;
				}

			} 
			else if (action.equals("getUserList")) 
			{
				String domain = dataJson.getString("domain");
				String searchText = dataJson.getString("searchText");
				String startIndex = dataJson.getString("startIndex");

				// The util's result replaces resultJson entirely; "50" and "false" are fixed
				// string arguments passed alongside the client's start index and search text.
				resultJson = admpUtil.getADUsersList(authToken, domain, "50", "false", startIndex, searchText);
				return resultJson;
			} 
			else if (action.equals("unlockAdUsers")) 
			{
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");

				JSONArray response = admpUtil.unlockADUser(authToken, usersList, domain);

				resultJson.put("users", response);

				return resultJson;
			} 
			else if (action.equals("deleteAdUsers")) 
			{
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");

				JSONArray response = admpUtil.deleteADUser(authToken, usersList, domain);

				resultJson.put("users", response);
				return resultJson;
			} 
			else if (action.equals("resetAdUserPassword")) 
			{
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");
				String password = dataJson.getString("password");
				String mustChangePassword = dataJson.getString("mustChangePassword");

				JSONArray response = admpUtil.resetADUserPassword(authToken, usersList, password, mustChangePassword, domain);
				resultJson.put("users", response);
				return resultJson;
			} 
			else if (action.equals("createUser")) 
			{
				String domain = dataJson.getString("domain");
				JSONObject userData = dataJson.getJSONObject("userDetail");
				JSONArray response = admpUtil.createADUser(authToken, userData, domain);

				resultJson.put("user_data", response);

				return resultJson;
			} 
			else if (action.equals("enableAdUsers")) 
			{
				// This branch does not return on its own; it falls through to the final return
				// with "users" set.
				String isEnable = dataJson.getString("isEnable");
				String domain = dataJson.getString("domain");
				JSONArray usersList = dataJson.getJSONArray("users");
				JSONArray response = admpUtil.enableDisableADUser(authToken, usersList, isEnable, domain);

				resultJson.put("users", response);
			} 

		} 
		catch (Exception e) 
		{
			// The exception is passed as the {0} parameter and then rethrown unchanged, so the
			// caller sees the original failure.
			logger.log(Level.SEVERE, "Exception caught::::{0}", e);
			e.printStackTrace();
			throw e;
		}
		// An unrecognized action ends here with an empty object.
		return resultJson;
	}

}
