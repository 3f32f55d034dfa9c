/*
 * Handles incoming callback-function calls. It reads PORTALID, auth_token and api_name from the
 * request, has CustomFunctionUtil validate them into a function ID, parses the arguments and runs
 * the function. Every outcome is a JSONObject with a status of 200 or 400 and a content field. On
 * success, content holds the function's result.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackFunctionsHandler implements AppIntegrationHandler {

	private static Logger logger = Logger.getLogger(CustomFunctionUtil.class.getName());
	private static CallbackFunctionsHandler callbackFunctionsHandler = null;
	
	public static CallbackFunctionsHandler getInstance() throws Exception {
		if(callbackFunctionsHandler == null) {
			callbackFunctionsHandler = new CallbackFunctionsHandler();
		}
		return callbackFunctionsHandler;
	}

	/**
	 * The constructor is private, so instances come only from getInstance.
	 */
	private CallbackFunctionsHandler() {
		logger.log(Level.INFO, "CallbackFunctionsHandler instantiated");
	}
	
	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body,
			String type) throws Exception {

		// A non-numeric PORTALID is treated as missing and gives the 400 response.
		Long helpdeskID = null;
		try {
			helpdeskID = (request.getParameter("PORTALID") != null) ? Long.valueOf(request.getParameter("PORTALID")) : null;
		} catch (NumberFormatException e) {
			helpdeskID = null;
		}
		String authToken = request.getParameter("auth_token");
		String api_name = request.getParameter("api_name");
		String argumentsStr = request.getParameter("arguments");
		// The cast requires the request to be a SecurityRequestWrapper, or a ClassCastException is
		// thrown. The content is read before any validation.
		String rawData = ((SecurityRequestWrapper) request).getParamOrStreamContent();
		
		JSONObject responseObject = null;
		
		// If any of the three values is missing, control falls through to the 400 response at the
		// end.
		if((helpdeskID != null) && (authToken != null) && (api_name != null)) {
			
			//Validate
			Long functionID = CustomFunctionUtil.validateCallbackFunction(helpdeskID, authToken, api_name);
			
			// A null function ID from failed validation gives the same 400 body as missing
			// parameters, so callers cannot tell the two cases apart.
			if(functionID != null) {
				
				JSONObject arguments = null;
				
				// Argument precedence: the "arguments" parameter, then the raw content, then an
				// empty object. Malformed JSON gives the 400 response.
				try {
					if(argumentsStr != null) {
						arguments = new JSONObject(argumentsStr);
					} else if(rawData != null) {
						arguments = new JSONObject(rawData);
					} else {
						arguments = new JSONObject();
					}
				} catch (JSONException e) {
					responseObject =  new JSONObject().put("status", 400);
					responseObject.put("content", "Invalid callback function url");
					return responseObject;
				}
				
				// The caller's remote address and USER-AGENT header are passed along with the
				// parsed arguments.
				JSONObject result = CustomFunctionUtil.executeCallbackFunction(functionID, arguments, helpdeskID, request.getRemoteAddr(), request.getHeader("USER-AGENT"));
				
				responseObject =  new JSONObject().put("status", 200);
				responseObject.put("content", result);
				
				return responseObject;
			}
		}
		
		responseObject =  new JSONObject().put("status", 400);
		responseObject.put("content", "Invalid callback function url");
		
		return responseObject;
	}

}
