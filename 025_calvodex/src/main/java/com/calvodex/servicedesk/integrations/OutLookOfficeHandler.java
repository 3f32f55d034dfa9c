/*
 * Serves POST calls from the "outlookOffice" integration. handleRequest checks that the service is
 * enabled. handlePostRequest then checks the appKey parameter and has MSUtil validate the caller.
 * performIncomingRequestAction maps the caller's email to a user id and dispatches the requested
 * mode on a request record. The helpers live in static fields that the private constructor fills
 * when getInstance first runs. Each method that changes MDHThreadLocal state saves the previous
 * helpdesk, user and skip-validation values and restores them in finally, so the calling thread
 * keeps its original context.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OutLookOfficeHandler implements AppIntegrationHandler
{
	/**
	 * Lazily created single instance; creating it is also what fills integrationUtil and msUtil.
	 */
	private static OutLookOfficeHandler outLookHandler;
	/**
	 * Shared by every call and null until the constructor has run once through getInstance.
	 */
	private static IntegrationUtil integrationUtil;

	private static MSUtil msUtil;
	
	private Logger logger ;
	private static final String SERVICENAME = "outlookOffice";
	
	/**
	 * The first call builds the instance, and later calls return the same object.
	 */
	public static OutLookOfficeHandler getInstance() throws Exception
	{
		if(outLookHandler == null)
		{
			outLookHandler = new OutLookOfficeHandler();
		}
		return outLookHandler; 
	}
	
	private OutLookOfficeHandler() throws Exception
	{
		integrationUtil = IntegrationUtil.getInstance();		
		msUtil = MSUtil.getInstance();
		logger = Logger.getLogger(OutLookOfficeHandler.class.getName());
	}
	
	/**
	 * Returns status 400 when the service record is missing or disabled. A "post" type in any
	 * letter case goes to handlePostRequest, and any other type on an enabled service returns
	 * null.
	 */
	@Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception
	{
		JSONObject serviceObject = integrationUtil.getIntegrationService(SERVICENAME);
		
		if(serviceObject != null && serviceObject.getBoolean("isEnabled"))
		{
			if(type.equalsIgnoreCase("post"))
			{
				return handlePostRequest(request, body);
			}
		}
		else
		{
			logger.info("Incoming Request, But service "+SERVICENAME+" is disabled");
			return new JSONObject().put("status", 400);
		}
		
		return null;
	}

	private JSONObject handlePostRequest(HttpServletRequest request, String body) throws Exception 
	{
		JSONObject responseObject = new JSONObject();
		// Saved before the default helpdesk is forced for the config lookup, so the finally block
		// can put the caller's helpdesk back.
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		try
		{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			
			Long serviceID = integrationUtil.getIntegrationServiceID(SERVICENAME);
			JSONObject serviceConfigObject =  integrationUtil.getIntegrationServiceConfiguration(serviceID);
			String appKey = serviceConfigObject.getString("appKey");
			// A missing appKey parameter is null and fails equals. This early reply uses "content"
			// rather than "display_message" for its text.
			if(!appKey.equals(request.getParameter("appKey")))
			{
				responseObject = new JSONObject().put("status", 400);
				responseObject.put("content", "Invalid Request");
				return responseObject;
			}
			// Only reached once appKey matches. The result carries is_valid_request and, when the
			// request is valid, userEmail.
			JSONObject incomingObj = msUtil.validateIncomingRequest(SERVICENAME, request);
			boolean isValidRequest = incomingObj.getBoolean("is_valid_request");
			if(isValidRequest)
			{
				responseObject = performIncomingRequestAction(request, incomingObj, body);
				
				// userEmail from validation is echoed next to signin_url whenever the action reply
				// asks for a sign-in.
				if(responseObject.has("signin_url"))
				{
					responseObject.put("userEmail", incomingObj.getString("userEmail"));
				}
			}
			else
			{
				responseObject = new JSONObject().put("status", 400);
				responseObject.put("display_message", "Invalid Request");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			responseObject = new JSONObject().put("status", 400);
			responseObject.put("display_message", "Invalid Request");
		}
		finally
		{
			// Runs on every exit, including the early appKey return, so the default helpdesk never
			// stays on the thread.
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}

		return responseObject;
	}

	/**
	 * Returns null when method is not "post", module is not "request" or mode matches no case, so
	 * callers must allow a null reply.
	 */
	private JSONObject performIncomingRequestAction(HttpServletRequest request, JSONObject incomingObj, String body) throws Exception 
	{
		JSONObject responseObject = null;
		try
		{
			String incomingEmail = incomingObj.getString("userEmail");

			Long userID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingEmail);
			// An email with no matching user stops here before any parameter is read.
			if(userID == null)
			{
				logger.info("Outlook user's mail not found in ServiceDesk Plus. Action aborted.");
				responseObject = new JSONObject().put("status", 400);
				responseObject.put("display_message", SDPAPIUtil.getI18NString("api.validation.request.association.unauthorised"));
				return responseObject;
			}
			// user_id is optional. When it is given, it must parse as a long and equal the id
			// found from the email: email resolving to 5 with user_id=7 gets the autherror
			// message, and user_id=abc gets "Invalid Request Parameters".
			String paramUserID = request.getParameter("user_id");
			if(paramUserID != null)
			{
				try
				{
					Long targetUserID = Long.parseLong(paramUserID);
					if(!userID.equals(targetUserID))
					{
						logger.info("Authorization Failed: Authenticated User (" + userID + ") does not match Target User (" + targetUserID + ")");
						responseObject = new JSONObject().put("status", 400);
						responseObject.put("display_message", SDPAPIUtil.getI18NString("sdp.common.operation.autherror"));
						return responseObject;
					}
				}
				catch(NumberFormatException e)
				{
					logger.warning("Invalid user_id parameter in URL: " + paramUserID);
					responseObject = new JSONObject().put("status", 400);
					responseObject.put("display_message", "Invalid Request Parameters");
					return responseObject;
				}
			}
			String method = request.getParameter("method");
			if("post".equals(method))
			{
				String mode = request.getParameter("mode");
				String module = request.getParameter("module");
				String module_id = request.getParameter("module_id");
				
				if("request".equals(module))
				{
					logger.info("UserId:: "+userID+" performing "+mode+" Operation from Outlook for the requestId "+module_id);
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
					// approve and reject share one path and differ only in the boolean passed as
					// isApprove.
					case "approve":
						responseObject = performApprovalAction(userID, module_id, body, true, request);
						break;
					case "reject":
						responseObject = performApprovalAction(userID, module_id, body, false, request);
						break;
					case "need_clarity":
						responseObject = MSUtil.getInstance().performClarificationAction(userID, module_id, body, mode, request);
						break;
					case "add_resolution":
						responseObject = MSUtil.getInstance().performAddResolutionAction(userID, module_id, body, mode);
						break;

					default:
						break;
					}
					// The logged response may be null when mode matched no case.
					logger.info("UserId:: "+userID+" performed "+mode+" Operation from Outlook for the requestId "+module_id+" and the response is "+responseObject);
				}
			}

		}
		catch (Exception e) 
		{
			// Logged and rethrown so that handlePostRequest's catch turns it into a status 400
			// reply.
			e.printStackTrace();
			throw e;
		}
		return responseObject;
	}

	/**
	 * Runs the approval as userId inside the helpdesk that owns the request id, with user
	 * validation switched on to skip. The saved user, helpdesk and skip flag are restored in
	 * finally even when parsing or the approval throws.
	 */
	private JSONObject performApprovalAction(Long userId, String entityId, String comments, boolean isApprove, HttpServletRequest request) throws Exception 
	{
		Long previousUserId = MDHThreadLocal.getUserId();
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		JSONObject returnObj = new JSONObject(); 
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		try 
		{
			MDHThreadLocal.setUserSkipValidation(true);
			String module = request.getParameter("module");
			// entityId must parse as a long; otherwise NumberFormatException propagates after the
			// skip flag is set, and finally still restores it.
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(entityId));
			MSUtil.getInstance().setMDHThreadLocal(userId, rangePortalId);
			// A module other than "request" returns the empty object created above.
			if("request".equals(module))
			{
				StringUtil strUtil = new StringUtil();
				String level_number = request.getParameter("level_number");
				String approval_id = request.getParameter("approval_id");
				comments = strUtil.replaceSomeString(comments, "\\n"," ");
				// level_number and approval_id must be present and numeric, or new Long throws and
				// the error reaches the caller.
				returnObj = ApprovalUtil.getInstance().requestApprovalAction(isApprove, comments, new Long(entityId), new Long(level_number), new Long(approval_id), userId);
			}
		}catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			MSUtil.getInstance().reSetMDHThreadLocal(previousUserId,previousPortalID);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		
		return returnObj;
	}
}
