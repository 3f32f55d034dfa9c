/*
 * Handles incoming HTTP calls for the outlookOffice integration service. handleRequest routes
 * POSTs on an enabled service to handlePostRequest. handlePostRequest switches to the default
 * helpdesk, checks the appKey parameter and has MSUtil validate the request. It then maps the
 * caller's object ID to a user. Unknown users receive a sign-in card. Known users can add a note,
 * resolve, pick up, approve or reject a request. Thread-local helpdesk, user and skip-validation
 * values are saved and restored in finally blocks.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.MSUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OutLookOfficeHandler implements AppIntegrationHandler {

	private static OutLookOfficeHandler outLookHandler = null;
	/**
	 * The static collaborators are assigned by the private constructor, so they are set only after
	 * the first getInstance call.
	 */
	private static IntegrationUtil integrationUtil;
	private static MSUtil msUtil;
	private static Logger logger;
	private static String serviceName;
	
	public static OutLookOfficeHandler getInstance() throws Exception  {
		if(outLookHandler == null) {
			outLookHandler = new OutLookOfficeHandler();
		}
		return outLookHandler;
	}

	private OutLookOfficeHandler() throws Exception {
		integrationUtil = IntegrationUtil.getInstance();
		msUtil = MSUtil.getInstance();
		logger = Logger.getLogger(OutLookOfficeHandler.class.getName());
		serviceName = "outlookOffice";
		
	}
	
	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
		JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);

		// A missing or disabled service gets status 400. An enabled service with a type other than
		// post returns null instead.
		if (serviceObject != null && serviceObject.getBoolean("isEnabled")) {
			if(type.equalsIgnoreCase("post")) {
				return handlePostRequest(request, body);
			}
		} else {
			logger.info("Incoming Request, But service " + serviceName + " is disabled");
			return new JSONObject().put("status", 400);
		}
		return null;
	}

	

	private JSONObject handlePostRequest(HttpServletRequest request, String body) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		
		try {
			// The default helpdesk is set before the service lookups. The finally block restores
			// the previous value, including on the early appKey return.
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());

			Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
			
			JSONObject serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
			String appKey = serviceConfigObject.getString("appKey");

			// A missing appKey parameter never equals the stored key, so it also gets this 400.
			// This branch uses "content", while other failures use "display_message".
			if(!appKey.equals(request.getParameter("appKey"))) {
				responseObject =  new JSONObject().put("status", 400);
				responseObject.put("content", "Invalid Request");
				return responseObject;
			}
			
			JSONObject incomingObj = msUtil.validateIncomingRequest(serviceName, request);
			boolean isValidRequest = incomingObj.getBoolean("is_valid_request");
			if(isValidRequest) {
				String objectID = incomingObj.getString("userid");
				responseObject = peformIncomingRequestAction(request, objectID, body);
				// Only the sign-in response carries the userEmail from the validation result.
				if(responseObject.has("signin_url")) {
					responseObject.put("userEmail", incomingObj.getString("userEmail"));
				}
			} else {
				responseObject =  new JSONObject().put("status", 400);
				responseObject.put("display_message", "Invalid Request");
			}
		} catch(Exception e){
			e.printStackTrace();
			responseObject =  new JSONObject().put("status", 400);
			responseObject.put("display_message", "Invalid Request");
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}
		return responseObject;
	}

	private JSONObject peformIncomingRequestAction(HttpServletRequest request, String objectID, String body) throws Exception {
		JSONObject responseObject = null;
		try {
			// The integration user record is looked up by the caller's object ID. Its moduleID is
			// used as the user ID for every action.
			JSONObject userObject = integrationUtil.getFieldsData(serviceName, "user", "objectID", objectID);
			Long userID = null;
			if(userObject == null) {
				logger.info("Unknown Outlook  Office User. Sending Sign-in card");
				JSONObject signInCardObj = msUtil.getSignInCardObject(serviceName, objectID, new JSONObject());
				responseObject =  new JSONObject().put("status", 400);
				responseObject.put("signin_url", signInCardObj);
				return responseObject;
			} else {
				userID = userObject.getLong("moduleID");
				String method = request.getParameter("method");

				// If method is not post, module is not request, or mode matches no case,
				// responseObject stays null. The has call in handlePostRequest then throws
				// NullPointerException, which becomes the 400 Invalid Request.
				if ("post".equals(method)) {
					String mode = request.getParameter("mode");
					String module = request.getParameter("module");
					String module_id = request.getParameter("module_id");

					if ("request".equals(module)) {
						logger.info("UserId:: " + userID + " performing " + mode + " Operation from Outlook for the requestId " + module_id);
						// A null mode makes the switch throw NullPointerException; the catch below
						// rethrows it.
						switch (mode) {
						case "add_note":
							responseObject = MSUtil.getInstance().performAddNoteOperation(userID, module_id, body, mode);
							break;
						case "mark_as_resolved":
							responseObject = MSUtil.getInstance().performResolveRequestAction(userID, module_id, body, mode);
							break;
						case "pick_up":
							responseObject = MSUtil.getInstance().performPickUpAction(userID, module_id, mode);
							break;
						case "approve":
							// Approve and reject share one method and differ only in the isApprove
							// flag. The body is passed as the comments.
							responseObject = performApprovalAction(userID, module_id, body, true, request);
							break;
						case "reject":
							responseObject = performApprovalAction(userID, module_id, body, false, request);
							break;
						default:
						}
						logger.info("UserId:: " + userID + " performed " + mode + " Operation from Outlook for the requestId " + module_id + " and the response is " + responseObject);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return responseObject;
	}
	
	private JSONObject performApprovalAction(Long userId, String entityId, String comments, boolean isApprove, HttpServletRequest request)
			throws Exception {

		// The thread's user, helpdesk and skip-validation flag are saved so the finally block can
		// restore them.
		Long previousUserId = MDHThreadLocal.getUserId();
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		JSONObject returnObj = new JSONObject();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			MDHThreadLocal.setUserSkipValidation(true);
			String module = request.getParameter("module");
			// The helpdesk is looked up from the numeric entity ID. A non-numeric module_id throws
			// NumberFormatException before any thread-local change.
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(entityId));
			MSUtil.getInstance().setMDHThreadLocal(userId, rangePortalId);
			if ("request".equals(module)) {
				StringUtil strUtil = new StringUtil();
				String level_number = request.getParameter("level_number");
				String approval_id = request.getParameter("approval_id");
				// The pattern is the two-character sequence backslash followed by n, as written in
				// the literal. Each match is replaced with a space.
				comments = strUtil.replaceSomeString(comments, "\\n", " ");
				// Missing or non-numeric level_number or approval_id throws NumberFormatException.
				// It is printed and rethrown.
				returnObj = ApprovalUtil.getInstance().requestApprovalAction(isApprove, comments,
						new Long(entityId), new Long(level_number), new Long(approval_id), userId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Restores the user and helpdesk first, then the skip-validation flag, whether the
			// action succeeded or threw.
			MSUtil.getInstance().reSetMDHThreadLocal(previousUserId, previousPortalID);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		return returnObj;
	}
}
