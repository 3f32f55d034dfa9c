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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * One entry point for integration callbacks, dispatched on the serviceName, action, getManifest
 * and state parameters. Branches are tried in order and the first match returns. A null return
 * means the response was written here.
 */
public class ExternalIntegrationAction {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.getQueryString();
		// A result carrying accessTokenGenerated becomes a forward. Any other result has its
		// "content" written directly as UTF-8 JSON.
		if(request.getParameter("serviceName") != null && "msCalendar".equals(request.getParameter("serviceName"))) {
			JSONObject result = CalendarIntegrationUtil.getInstance().msCalendar(request,null);
			if(result.has("accessTokenGenerated")){
				if(result.optBoolean("accessTokenGenerated")){
					return mapping.findForward("authSuccess");
				} else {
					return mapping.findForward("authFailure");	
				}
			}else if(result!=null){
				String content = result.optString("content");
				response.setCharacterEncoding("UTF-8");
				response.setContentType("application/json;charset=UTF-8");
				OutputStream output = response.getOutputStream();
				output.write(content.getBytes(StandardCharsets.UTF_8));
				output.flush();
			}
			return null;
		}else if("msTeams".equals(request.getParameter("serviceName")) && "true".equals(request.getParameter("getManifest")) ){

			// Create an in-memory byte array output stream to store the zipped manifest
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

			// The zip is built fully in memory first. That way the plain-text "not configured" and
			// "not found" answers can still be sent before any zip headers are set.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(byteStream)) {
				// Retrieve service ID for Microsoft Teams integration
				Long serviceID = IntegrationUtil.getInstance().getIntegrationServiceID("msTeams");
				if(serviceID == null) {
					// If integration not configured, return plain text error
					response.setContentType("text/plain");
					response.getWriter().write("Integration not configured");
					return null;
				}

				// Load service configuration from IntegrationUtil
				JSONObject configObject = IntegrationUtil.getInstance().getIntegrationServiceConfiguration(serviceID);

				// Extract appID and hostedDomain from the configuration
				String appID = configObject != null ? configObject.getJSONObject("appID").getString("value") : "";
				// getJSONObject throws when appID or hostedDomain is absent from the
				// configuration. The catch below then returns null with nothing written.
				String hostedDomain = configObject != null ? configObject.getJSONObject("hostedDomain").getString("value") : "";

				// If appID or hostedDomain is missing, return error
				if (appID.isEmpty() || hostedDomain.isEmpty()) {
					response.setContentType("text/plain");
					response.getWriter().write("Integration not configured");
					return null;
				}

				// Parse hostedDomain to extract the valid domain (host name)
				String validDomain = new URI(hostedDomain).getHost();
				// A hostedDomain without a scheme has no host part, so it is answered with 400
				// here.
				if(StringUtils.isEmpty(validDomain)){ // If invalid URI
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return null;
				}

				// Locate the manifest directory within the root directory
				String rootDir = SDDataManager.getInstance().getRootDir();
				String manifestDirPath = rootDir + File.separator + "integration" + File.separator +
						"conf" + File.separator + "microsoftteams";

				File manifestDirectory = new File(manifestDirPath);
				File manifestFile = new File(manifestDirectory, "manifest.json");

				// If manifest file doesn't exist, return not found message
				if (!manifestFile.exists()) {
					response.setContentType("text/plain");
					response.getWriter().write("Manifest not found");
					return null;
				}

				// Read the contents of manifest.json and replace placeholders with actual values
				String manifestContent = CommonUtil.getInstance().readFile(manifestFile.getAbsolutePath()).toString();
				// StringUtils.replace swaps every occurrence, and the placeholders must match
				// exactly, angle brackets included.
				manifestContent = StringUtils.replace(manifestContent, "<bot-id>", appID);
				manifestContent = StringUtils.replace(manifestContent, "<sdp-domain>", hostedDomain);
				manifestContent = StringUtils.replace(manifestContent, "<sdp-valid-domain>", validDomain);

				// Add manifest.json to the zip
				zipOutputStream.putNextEntry(new ZipEntry("manifest.json"));
				zipOutputStream.write(manifestContent.getBytes("UTF-8"));
				zipOutputStream.closeEntry();

				// Add all PNG files from the manifest directory to the zip archive
				File[] imageFiles = manifestDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".png"));

				// listFiles gives null when the directory cannot be read. The zip then holds only
				// manifest.json. Only top-level files ending in .png, in any case, are added.
				if (imageFiles != null) {
					for (File imageFile : imageFiles) {
						// Add each image file as an entry in the zip file
						try (FileInputStream fis = new FileInputStream(imageFile)) {
							zipOutputStream.putNextEntry(new ZipEntry(imageFile.getName()));
							byte[] buffer = new byte[1024];
							int length;
							// Write image content to zip stream
							while ((length = fis.read(buffer)) != -1) {
								zipOutputStream.write(buffer, 0, length);
							}
							zipOutputStream.closeEntry();
						}
					}
				}
			} catch (Exception e) {
				// Print any exception during zip creation
				e.printStackTrace();
				// A failure while building the zip ends the request with an empty response.
				return null;
			}

			// After writing the zip file, send it as a response
			try {
				byte[] zipBytes = byteStream.toByteArray();

				// Set response header to indicate file download
				response.setContentType("application/zip");
				response.setHeader("Content-Disposition", "attachment; filename=\"msteams-manifest.zip\"");
				// The content length is taken from the finished buffer, so it matches the bytes
				// written.
				response.setContentLength(zipBytes.length);

				// Write the zip data to the output stream
				response.getOutputStream().write(zipBytes);
				response.getOutputStream().flush();

			} catch (Exception e) {
				// Print any exception during zip file delivery
				e.printStackTrace();
			}
			// Return null as response has already been handled
			return null;

		}
		// Get the "action" parameter from the request
		String action = request.getParameter("action");

		try{
			// Check if the service name is "pluginZia" and the requested action is "serviceRequestCallback"
			if("pluginZia".equals(request.getParameter("serviceName")) && action != null && "serviceRequestCallback".equals(action)){

				// Extract the serviceObject JSON string from the request parameters
				JSONObject serviceObj = new JSONObject(request.getParameter("serviceObject"));

				// Check if "woID" (Work Order ID) is present in the service object
				String woID = serviceObj.has("woID") ? serviceObj.getString("woID") : null;

				// Check if "isCreated" is present and retrieve its boolean value, default to false if not
				Boolean isSuccess = serviceObj.has("isCreated") ? serviceObj.getBoolean("isCreated") : false;

				// Retrieve the integration/service name from request
				String serviceName = request.getParameter("service");

				// Retrieve the plugin handler JSON configuration for the specified service
				JSONObject integrationObject = PluginHandler.getInstance().getHandler(serviceName);

				// If the integration/plugin handler exists
				if(integrationObject != null){
					// Prepare the handler class name and method to invoke
					String className = integrationObject.getString("handler");
					String methodName = "callbackOperations";
					// The handler class must declare callbackOperations(String, HashMap). It is
					// invoked with "servicerequestcallback" and a map of isSuccess (false when
					// isCreated is absent) and woID (null when absent).
					Class<?>[] authParams = {String.class, HashMap.class};  // Method signature parameter types

					// Prepare parameters to be passed to the method
					HashMap params = new HashMap();
					params.put("isSuccess", isSuccess);  // Indicates whether the operation was successful
					params.put("woID", woID);            // Work Order ID

					// Dynamically invoke the method on the plugin handler class
					PluginHandler.getInstance().invokeMethodByClassName(className, methodName, authParams, "servicerequestcallback", params);

					// Return success forward
					return mapping.findForward("authSuccess");
				}
			}
		}catch (Exception e){
			// Any failure in the callback ends with authError rather than trying the later
			// branches.
			e.printStackTrace();
			// Return error forward
			return mapping.findForward("authError");
		}

		// Generic plugin login. Any exception here is printed and dispatch continues with the
		// checks below.
		try{
			// Check if service name parameter is provided in the request
			if(request.getParameter("serviceName") != null){
				// Retrieve the plugin handler details using the serviceName from the request
				JSONObject integrationObject = PluginHandler.getInstance().getHandler(request.getParameter("serviceName"));

				// If the integration object contains a "handler" field
				if(integrationObject.has("handler")){
					// Get the plugin's name from the integrationObject
					String pluginName = integrationObject.optString("name");

					// Ensure the plugin name matches the requested serviceName
					if(request.getParameter("serviceName") != null && pluginName.equals(request.getParameter("serviceName"))){

						// Get the current user ID and authenticate using plugin handler
						if(PluginHandler.getInstance().handlePluginUserAuthentication(request, ServiceDeskUtil.getInstance().getUserId(), pluginName)){
							// Reached only when the registered plugin name equals serviceName
							// exactly.
							return mapping.findForward("authSuccess");  // Authentication successful
						}
						return mapping.findForward("authFailure");  // Authentication failed
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// The user bound to the OTP number must be the current user before that user is mapped.
		// This runs only while the WhatsApp integration is enabled.
		if("whatsapp".equals(request.getParameter("serviceName"))){
			JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService("whatsapp");
			if(serviceObject != null && serviceObject.optBoolean("isEnabled", false)){
				String number = request.getParameter("number");
				Long userIDOfNumber = Long.valueOf(WhatsAppHandler.getInstance().getOTPUserID(number));
				if(!Objects.equals(ServiceDeskUtil.getInstance().getUserId(), userIDOfNumber)){
					return mapping.findForward("authFailure");
				}
				if(number != null &&  WhatsAppHandler.getInstance().mapSDPUser(ServiceDeskUtil.getInstance().getUserId(), request)){
					return mapping.findForward("authSuccess");
				}else{
					return mapping.findForward("authFailure");
				}
			}
		}

		// Serves the Outlook add-in manifest for any getManifest=true request except msTeams,
		// which was answered above as a zip.
		if(request.getParameter("getManifest") != null && "true".equals(request.getParameter("getManifest")) && !"msTeams".equals(request.getParameter("serviceName"))){
			String manifestXML = "";
			try{
				String rootDir = SDDataManager.getInstance().getRootDir();
				String filePath = rootDir + File.separator + "integration"+ File.separator + "conf" + File.separator + "outlookAddInConf.xml";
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
		}else if(request.getParameter("id_token") != null && "MSwLogin".equals(request.getParameter("state"))){
			String idToken = request.getParameter("id_token");
			// The ID token is reduced to an object ID, which is then mapped to the current user. A
			// failed validation gives null and leads to authFailure.
			String objectID = MicrosoftTeamsHandler.getInstance().validateIDToken(idToken);
			if(objectID != null && MicrosoftTeamsHandler.getInstance().mapSDPUser(objectID, ServiceDeskUtil.getInstance().getUserId())){
				return mapping.findForward("authSuccess");
			}else{
				return mapping.findForward("authFailure");
			}
		}else if(request.getParameter("action") != null && "checkReachability".equals(request.getParameter("action"))){
			try{
				String reachabilityResult = MicrosoftTeamsHandler.getInstance().checkReachability();
				response.setContentType("text/plain");
				// A null result is replaced by a failure body such as
				// {"response_status":{"status":"failure","message":...}}, so the caller always
				// receives JSON.
				String responseData = reachabilityResult != null ? reachabilityResult : new JSONObject().put("response_status", new JSONObject().put("status", "failure").put("message", "Failed to check domain reachability")).toString();
				byte[] responseBytes = responseData.getBytes("UTF-8");
				response.setContentLength(responseBytes.length);
				response.getOutputStream().write(responseBytes);
				response.getOutputStream().flush();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}else if(request.getParameter("action") != null && "testAuthToken".equals(request.getParameter("action"))){
			try{

				String validationResult = MicrosoftTeamsHandler.getInstance().testAuthToken();
				response.setContentType("text/plain");
				String responseData = validationResult != null ? validationResult : new JSONObject().put("response_status", new JSONObject().put("status", "failure").put("message", "Credential validation failed")).toString();
				byte[] responseBytes = responseData.getBytes("UTF-8");
				response.setContentLength(responseBytes.length);
				response.getOutputStream().write(responseBytes);
				response.getOutputStream().flush();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}else if(request.getParameter("id_token") != null && "OutLookLogin".equals(request.getParameter("state"))){
			String idToken = request.getParameter("id_token");
			// Same flow as the Teams login, but keyed to "outlookOffice" and with its own success
			// forward.
			String objectID = MSUtil.getInstance().validateIDToken("outlookOffice", idToken);
			if(objectID != null && MSUtil.getInstance().mapSDPUser("outlookOffice", objectID, ServiceDeskUtil.getInstance().getUserId())){
				return mapping.findForward("outlookOffice-authSuccess");
			}else{
				return mapping.findForward("authFailure");
			}
		}

		// If none of the above conditions match, return a generic authentication error forward
		return mapping.findForward("authError");
	}
	
}
