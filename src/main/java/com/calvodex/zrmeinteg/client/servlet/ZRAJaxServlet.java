/*
 * Answers AJAX POST requests from the integration admin pages by branching on the trimmed "action"
 * parameter. It can upload now, save the upload schedule or the retention month, check whether a
 * database exists, delete a stored auth token, fetch an accounts URL from a server, or hide a
 * banner; the "module" parameter drives a menu toggle. Each request first refreshes the shared
 * singletons and makes sure a user id is loaded. Most branches print a localized message from the
 * request's bundle and close the writer, and several also record a system error on failure.
 */
package com.calvodex.zrmeinteg.client.servlet;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.Utilities;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;

public class ZRAJaxServlet extends HttpServlet {

	/**
	 * The static fields are reassigned on every doPost, so they are shared by all requests and all
	 * instances of this servlet.
	 */
	private static ConfigurationInterface zrConfigurator = null;
	private static SyncOperations dataSync = null;
	private Utilities uitility = null;
	
	public void doPost(HttpServletRequest request,HttpServletResponse response) {
		try {
			// If any of these lookups throws, the exception is only logged and processing
			// continues with whatever references are already set.
			zrConfigurator = ConfigurationInterface.getInstance();
			uitility = Utilities.getInstance();
			dataSync =  SyncOperations.getInstance();
		} catch (Exception e1) {
			ZRLogger.log(Level.INFO, "Exception initializing references ", e1);
		}
		
		ZRLogger.log(Level.INFO, " ZRAJaxServlet's doPost called ... ");
		try {
			String action = request.getParameter("action");
			String module = request.getParameter("module");
			// A user id of -1 means no user is loaded yet; credentials are reloaded from the
			// request, and if that fails the session is invalidated and no response body is
			// written.
			if(uitility.getUserId()== -1){
				if(!uitility.reloadCredentials(request)) {
					ZRLogger.log(Level.SEVERE,"AjaxFilter - unable to reload user credential - NOT proceeding further");
					request.getSession().invalidate();
					return;
				}
			}
			ZRLogger.log(Level.FINE,"ZRAjaxServlet - post reload - loggeduserid is "+uitility.getUserId());
			
			// The encoding is set before getWriter so that the writer uses UTF-8.
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8"); 
		    PrintWriter out = response.getWriter();
			String message = null;
			if(action != null && action.trim().equals("zrUploadNow")){
				// Starts true and is cleared only when the try block completes, so each caught
				// exception below also records a system error after its message is chosen.
				boolean syncError = true;
				try{	
					ZRLogger.log(Level.INFO, "ZRAjaxServlet >> zrUploadNow");
				    // The upload starts only when the current status is not "Running"
				    // (case-insensitive). The success or limit message is prefixed with "Running",
				    // while the already-running message has no prefix.
				    if(!dataSync.getUploadStatus().equalsIgnoreCase("Running")){
				    	message = invokeInstantSyncRegularUpload(request);
				    	message = "Running"+message ;
				    }
				    else{
						   message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.already.running"); 
					}
				    syncError = false;
				   	   
				}catch(ServerException se){
					   message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.invalid.credentials"); 
					   String errorMessage = "Exception in conneting analytics.zoho.com, may invalid zoho Analytics credentials are configured, please check the root user email , Auth Token key and proxy details";
					   ZRLogger.log(Level.INFO, errorMessage, se);
				   }catch(UnknownHostException uhe){
					   message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.network.connection.error"); 
					   String errorMessage = "There is a problem with your internet connection, please try again later.";
					   ZRLogger.log(Level.INFO, errorMessage, uhe);
				   }catch(IntegrationException integEx){
					   String keyForMessage = integEx.getErrorMessage();
					   message = uitility.getRequestSDBundle(request, keyForMessage);
					   String errorMessage = uitility.getUSResourceBuldleString(keyForMessage);
					   ZRLogger.log(Level.INFO, errorMessage, integEx);
				   }catch(Exception e){
					   message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.error.tool.invocation");  
					   ZRLogger.log(Level.INFO, "Exception while invoking zoho reports upload tool", e);
				   }
			   if(syncError)
				   uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in invoking regular sync");
			   out.print(message);
			   out.close(); 
			   return ;
		   }
		   else if( action!=null && action.trim().equals("zrSaveScheduleInfo")) {
			   try{
				   ZRLogger.log(Level.INFO, "ZRAjaxServlet >> zrSaveScheduleInfo");
				   String type = request.getParameter("everyDayType");
				   String time = request.getParameter("everyDayTime");
				   String hour =  request.getParameter("everyDayHour");
				   // Normalizes the schedule. "At" keeps everyDayTime, or null if it is "None".
				   // "Repeat" replaces the time with everyDayHour, or null if that is "None"; for
				   // example, Repeat with hour "6" gives time "6". Any other type passes the time
				   // through unchanged.
				   if("At".equalsIgnoreCase(type)) {
					  if("None".equalsIgnoreCase(time))
						  time = null;
				   }
				   else if("Repeat".equalsIgnoreCase(type)){
					  if("None".equalsIgnoreCase(hour))
						  time = null;
					  else
						 time = hour;
					 
				   }
				   ZRLogger.log(Level.INFO, "Storing ZR schedule info in Zoho reports configuraiton Table");
				   // The schedule is stored before it is applied, so if scheduleTheUpload throws,
				   // the stored values stay updated and the not-saved message is returned.
				   zrConfigurator.saveSchedule(type, time);
				   dataSync.scheduleTheUpload(type,time);
				   // Reports success only for At or Repeat with a non-null time; every other
				   // combination reports that the schedule is disabled.
				   if(("Repeat".equalsIgnoreCase(type) || "At".equalsIgnoreCase(type)) && time != null)
					   out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success"));       
				   else
					   out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.disabled.success.messsage"));    
				   out.close();
				   return ;
			   }catch(Exception e){
				   ZRLogger.log(Level.INFO, "Exception in saving scheudle info ", e);
				   message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");                    
				   uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in saving scheudle info");
				   out.print(message);
				   out.close(); 
				   return ;
			   	}
			 }
			 else if(action!=null && action.trim().equals("zrSaveRetentionPolicy")){
					   try{
						   ZRLogger.log(Level.INFO, "ZRAjaxServlet >> zrSaveRetentionScheduleInfo");
						   // The month parameter is passed on as raw text, and the response reuses
						   // the schedule-saved success key.
						   zrConfigurator.scheduleTheRetentionPolicy(request.getParameter("month"));
						   out.print(uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.saved.success"));       
						   out.close();
						   return ;
					   }catch(Exception e){
						   ZRLogger.log(Level.INFO, "Exception in saving retention policy  ", e);
						   message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");                    
						   uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in saving retention policy");
						   out.print(message);
						   out.close(); 
						   return ;
					   	}
					 }
			 else if(action != null &&  action.trim().equals("isDBExists")){
				 try {
					 ZRLogger.log(Level.INFO, "ZRAjaxServlet >> isDBExists");
					 String emailID = request.getParameter("emailID");
					 String atKey = request.getParameter("atKey"); 
					 String zrDatabaseName = request.getParameter("zrDBName");
					 String isKeyChange = request.getParameter("isKeyChange");
					 String isZROP = request.getParameter("isZROP");
					
					 String URL = "";
					 String accountsUrl = null;
					 // When isKeyChange is missing or "false", the stored ATKey from the
					 // configuration replaces the key sent in the request.
					 if(("false".equalsIgnoreCase(isKeyChange) || isKeyChange == null))
					 {
						 atKey = ConfigurationInterface.getConfigDetails("ATKey"); 
					 }
					 // Only the exact, case-sensitive "false" selects a client grid. clientGrid is
					 // a 1-based index, so a value of 2 reads array element 1; a missing or
					 // non-numeric value throws and ends in the error message. Any other isZROP
					 // value, including null, uses zropURL and leaves accountsUrl null.
					 if("false".equals(isZROP) )
					 {
						 JSONArray clientGrids = zrConfigurator.getClientGrids();
						 Integer gridIndex = Integer.parseInt(request.getParameter("clientGrid"));
						 URL = clientGrids.getJSONObject(gridIndex-1).getString("serverUrl");
						 accountsUrl = clientGrids.getJSONObject(gridIndex-1).getString("accountsUrl");
					 }
					 else
					 {
						 URL = request.getParameter("zropURL");
					 }
					 
					 boolean isExists = zrConfigurator.isZRDatabaseExists(emailID, atKey, isZROP, URL, accountsUrl, zrDatabaseName);
					 // The response body is the text "true" or "false".
					 out.print(Boolean.toString(isExists));
					 out.close();
					 return ;
					}
					 catch(Exception e){
					 message = uitility.getRequestSDBundle(request, "sdp.admin.zreports.schedule.notsaved.exception");                    
					 uitility.populateSystemError("ZAnalytics","ZAnalytics_Integ","Exception in checking the database name is already exists or not ");
					 ZRLogger.log(Level.INFO, "Exception in checking the database name is already exists or not ::: ", e);
					 out.print(message);
					 out.close(); 
					 return ;
					} 
			 }
			 else if(action != null &&  action.trim().equals("deleteZROPAtKey")){
				 // Deletes the token for the given URL and writes no response body.
				 String URL = request.getParameter("zropURL");
				 ZRConfigurator.getInstance().deleteAuthToken(URL);
				 return;
			 }
			 else if(action != null &&  action.trim().equals("getZROPUrl")){
				  String zropServerURL = request.getParameter("zropURL");
				  // When zropURL is absent, nothing is written and the branch ends.
				  if(zropServerURL != null)
				  {
					  String customerId = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getMETrackerID();
					  // A missing tracker ID is sent as "0".
					  if(customerId == null)
					  {
						  customerId = "0";
					  }
					 String urlParam = null;
					 if(urlParam == null)
	                  {
	                    	urlParam = "/ZROPUtility?ZROP_ACTION=getIAMURL&SDP_CUSTOMER_ID=";  
	                  }
					 // The host and port are parsed from zropURL and the customer ID is appended
					 // to the request path; the returned "message" property is echoed back as the
					 // accounts URL.
					 Properties props = IntegCommonUtil.getInstance().requestFromServer(
							 IntegCommonUtil.getInstance().getHostNameFromURL(zropServerURL),
							 IntegCommonUtil.getInstance().getPortFromURL(zropServerURL), urlParam+customerId);
					 String accountsUrl = props.getProperty("message");
					 out.print(accountsUrl);
					 out.close();
				 }
				  return;
			 }
             else if(module != null &&  module.equals("advAnalyticPlus"))
			 {
			  String category = "ADVANCEDANALYTICPLUS";
			  String parameter = "ADVANCED_ANALYTICS_MENU_TECH";
			  String ismenuEnabled = "false";
			  // Only enableMenu and disableMenu write the setting, while any other action just
			  // reads it.
			  if(action.equals("enableMenu")){
				  GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "true");
				  ismenuEnabled = "true";
			  }
			  if(action.equals("disableMenu")){
				  GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(parameter, category, "false");
			  }
			  // The value is read back from the store, so the JSON reflects what was saved rather
			  // than the local flag.
			  ismenuEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
			  org.json.JSONObject respDetails = new org.json.JSONObject();
			  respDetails.put("adv_analytics_menu", ismenuEnabled);
			  response.setContentType("application/json");
			  out.print(respDetails);
			  out.close();
			  return;
			 }
			 else if(action!=null && action.trim().equals("disableOauthAABanner")){
				 // Updates the stored banner flag and writes no response body.
				 ZRConfigurator.getInstance().updateZReportsConfigurationDetails("Banner", "showOauthAABanner", "false");
				 return;
			 }
		}
		catch(Exception e){
			e.printStackTrace();
			ZRLogger.log(Level.INFO, "Exception in handling zrajaxservert ss::: ", e);
	    }
	}
	
	/**
	 * When isInstantSyncCountLimitReached returns true, the sync runs and the success message key
	 * is returned. Otherwise the limit-reached key is returned without syncing. Exceptions
	 * propagate to the zrUploadNow handlers.
	 */
	String invokeInstantSyncRegularUpload( HttpServletRequest request) throws Exception {
		boolean isReached = dataSync.isInstantSyncCountLimitReached();
		if(isReached){
			dataSync.doInstantSync();
			return uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.success");
		}
		else 
			return uitility.getRequestSDBundle(request, "sdp.admin.zreports.uploadnow.limit.reached");
	}
}
