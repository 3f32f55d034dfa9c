/*
 * Answers HTTP calls to custom callback functions with a JSON object holding "status" and
 * "content". handleRequest needs PORTALID, auth_token and api_name, and
 * CustomFunctionUtil.validateCallbackFunction turns them into a function id. It then builds the
 * arguments and runs the function with the caller's address and user agent. Every failure gives
 * status 400 with the same "Invalid callback function url" text.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackFunctionsHandler extends DefaultIntegrationHandler {
	  private static Logger logger=Logger.getLogger(CallbackFunctionsHandler.class.getName());
	  /**
	   * Built lazily on the first getInstance call; the private constructor logs each creation.
	   */
	  private static CallbackFunctionsHandler callbackFunctionsHandler;
	  public static CallbackFunctionsHandler getInstance() throws Exception {
		    if(callbackFunctionsHandler==null) {
		      callbackFunctionsHandler=new CallbackFunctionsHandler();
		    }
		    return callbackFunctionsHandler;
		  }
	  private CallbackFunctionsHandler() {
		  logger.log(Level.INFO,"CallbackFunctionsHandler instantiated");
	  }
	  
	  @Override
	  public JSONObject handleRequest(HttpServletRequest request,String body,String type) throws Exception {
		  // A non-numeric PORTALID is treated as missing and gives a 400.
		  Long helpdeskID = null;
		  try {
			  helpdeskID= (request.getParameter("PORTALID")!=null)?Long.valueOf(request.getParameter("PORTALID")): null;
		  } catch(NumberFormatException e) {
			  helpdeskID = null;
		  }
		  String authToken=request.getParameter("auth_token");
		  String api_name=request.getParameter("api_name");
		  String argumentsStr = request.getParameter("arguments");
		  // The request must be a SecurityRequestWrapper, or this cast throws; the body is read
		  // before any of the parameters are checked.
		  String rawData = ((SecurityRequestWrapper)request).getParamOrStreamContent();
		  JSONObject responseObject = null;
		  if(helpdeskID!=null && authToken!=null && api_name!= null) {
			  Long functionID  = CustomFunctionUtil.validateCallbackFunction(helpdeskID,authToken,api_name);
			  // A null id means the portal, token and API name did not validate, which ends in the
			  // 400 response at the bottom.
			  if(functionID!=null) {
				  JSONObject arguments = null;
				  // Arguments come from the "arguments" parameter first, then the raw body, else
				  // an empty object. Malformed JSON in either gives the 400 response below.
				  try {
					  if(argumentsStr != null) {
						  arguments = new JSONObject(argumentsStr);
					  } else if(rawData!=null) {
						  arguments = new JSONObject(rawData);
					  } else {
						  arguments = new JSONObject();
					  }
				  } catch(JSONException e) {
					  responseObject = new JSONObject().put("status", 400);
					  responseObject.put("content", "Invalid callback function url"); //No I18N
					  return responseObject;
				  }
				  JSONObject result = CustomFunctionUtil.executeCallbackFunction(functionID,arguments,helpdeskID,request.getRemoteAddr(),request.getHeader("USER-AGENT")); //NO I18N
				  // On success, content holds whatever the function returned, under status 200.
				  responseObject = new JSONObject().put("status", 200); //NO I18N
				  responseObject.put("content", result); //NO I18N
				  return responseObject;
			  }
		  }
		  // Reached when a parameter is missing or the function does not validate.
		  responseObject = new JSONObject().put("status", 400);
		  responseObject.put("content", "Invalid callback function url"); //No I18N
		  return responseObject;
	  }

}
