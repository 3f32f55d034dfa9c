/*
 * An action-plugin executor that checks the DC connection and, for actions other than a plain
 * check, forwards a request to MDMSDPUtil. execute always returns the connection-status object. It
 * adds mdmResponseJSON to that object only after a successful check.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.executor.DefaultActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.integrations.mdmp.MDMSDPUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MDMIntegration extends DefaultActionInterface {

	private static Logger logger = Logger.getLogger(MDMIntegration.class.getName());	
	private static String zohoMapAPIKey = null;
	private static String googleMapAPIKey = null;
	
	public JSONObject execute(ExecutorData data) throws Exception {
		JSONObject resultJson = new JSONObject();
		logger.log(Level.INFO, "Inside MDMIntegration");
    	JSONObject dataJson = data.getHtmlDataJson();
    	String mdmAction = dataJson.getString("mdmAction");
		if(mdmAction != null) {
			resultJson = getDCConnectionStatus();
			// A checkDCConnection action, in any letter case, returns only the status. Other
			// actions run only when dc_connection_status is true.
			if(!mdmAction.equalsIgnoreCase("checkDCConnection") && resultJson!=null && resultJson.getBoolean("dc_connection_status")) {
				JSONObject mdmResponseJSON = handleMDMRequest(dataJson);
				resultJson.put("mdmResponseJSON",mdmResponseJSON);
			}
		}
		return resultJson;
	}
	
	/**
	 * Checks run in order: API key, server reachability, build number. The first failure sets
	 * sdp_status, with an admin_ prefix for SDAdmin users. An exception is logged, and the object
	 * is returned with whatever it already holds.
	 */
	private JSONObject getDCConnectionStatus(){
		JSONObject resultJson = new JSONObject();
		try{
			// Set to false first, so every failure branch and any exception report the connection
			// as down.
			resultJson.put("dc_connection_status",false);
			boolean isAdmin = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
			boolean isServerRunning = false;
			int compatibleBuildNo = 0;
			
			isServerRunning = DCBundlingUtil.getInstance().testDCConnection();					
			compatibleBuildNo=100100;

			String isValidAPIKey = DCBundlingUtil.getInstance().requestValidateAPIKey();
			// Only the exact string "false" counts as an invalid key. A null or any other value
			// moves on to the server check.
			if(isValidAPIKey != null && isValidAPIKey.equals("false")){
				if(isAdmin){
					resultJson.put("sdp_status","admin_auth_failed");
				}else{
				    resultJson.put("sdp_status","auth_failed");	
				}					
			}
			else if(!isServerRunning){
				if(isAdmin){
					resultJson.put("sdp_status","admin_server_down");
				}else{
				    resultJson.put("sdp_status","server_down");	
				}
			}
			else if(compatibleBuildNo < 100099){
				if(isAdmin){
					resultJson.put("sdp_status","admin_incompatiable");
				}else{
					resultJson.put("sdp_status","incompatiable");
				}
			}
			else{
				resultJson.put("dc_connection_status",true);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while getting DesktopCentral Connection Status{0}",e);
		}
		return resultJson;
	}
	
	private JSONObject handleMDMRequest(JSONObject dataJSON){
		// Missing fields give defaults: an API type of -1, an identifier of "", and null
		// parameters.
		int mapAPIType = dataJSON.optInt("mdmAPIType",-1);
		String mdmIdentifier = dataJSON.optString("mdmIdentifier");
		JSONObject mdmAPIParams = dataJSON.optJSONObject("mdmAPIParams");
		MDMSDPUtil instance = MDMSDPUtil.getInstance();
		// Account handling is applied to the data before the MDM request is made.
		instance.handleAccountForRequest(dataJSON);
		JSONObject mdmResponseJSON = instance.requestMDM(mdmIdentifier,mdmAPIParams,mapAPIType);

		return mdmResponseJSON;		
	}
}
