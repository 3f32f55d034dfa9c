/*
 * Runs an Outlook integration that generates and stores RSA keys when the integration is added and
 * handles actions posted from Outlook. On ADD, preFunction puts a new RSA key pair into the input
 * "variables" array, and Callback then stores actionable-card notification rows for the new
 * service id. An incoming request goes from handleRequest to handlePostRequest, which checks
 * appKey and MSUtil validation under the default helpdesk. It then goes to
 * performIncomingRequestAction, which resolves the user and dispatches on module and mode to
 * MSUtil or performApprovalAction. The static utilities are set in the constructor, and the
 * MDHThreadLocal helpdesk, user and skip flag are switched and then restored around each step.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.MSUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class OutLookOfficeHandler extends DefaultIntegrationHandler{
	
	/**
	 * Static, yet reassigned by every constructor call, so handleRequest needs an instance to have
	 * been built first.
	 */
	private static IntegrationUtil integrationUtil;
	private static MSUtil msUtil;
	private Logger logger;
	private static final String SERVICENAME = "outlookOffice";
	
	/**
	 * Mutates the given array in place and also returns it. Failures are printed, and the array
	 * keeps any entries added before the failure.
	 */
	private JSONArray generatePublicAndPrivateKeysForOutlookOffice(JSONArray variables) throws Exception {

		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(2048);
			KeyPair keyPair = kpg.generateKeyPair();
			Key publicKey = keyPair.getPublic();
			Key privateKey = keyPair.getPrivate();
			RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;

			// Exponent
			String exponent = new String(Base64.encodeInteger(rsaPublicKey.getPublicExponent()), StandardCharsets.UTF_8);
			// Modulus
			String modulus = new String(Base64.encodeInteger(rsaPublicKey.getModulus()), StandardCharsets.UTF_8);

			// keyEncode
			String privateKeyStr = new String(Base64.encodeBase64(privateKey.getEncoded()), StandardCharsets.UTF_8);

			// Each entry is a fresh integration bean holding only a "name" and a "value" key.
			variables.put(Entity.getByName("integration").getNewBeanObject().put("name", "exponent").put("value", exponent));
			variables.put(Entity.getByName("integration").getNewBeanObject().put("name", "modulus").put("value", modulus));
			variables.put(Entity.getByName("integration").getNewBeanObject().put("name", "privateKey").put("value", privateKeyStr));
			
			// The public key is also stored as an RSAKeyValue XML built from the same strings;
			// modulus M and exponent E give
			// <RSAKeyValue><Modulus>M</Modulus><Exponent>E</Exponent></RSAKeyValue>.
			String xmlVal = "<RSAKeyValue><Modulus>";
			xmlVal+=modulus;
			xmlVal+="</Modulus><Exponent>";
			xmlVal+=exponent;
			xmlVal+="</Exponent></RSAKeyValue>";
			
			variables.put(Entity.getByName("integration").getNewBeanObject().put("name", "publicKey").put("value", xmlVal));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return variables;
	}
	
	/**
	 * Builds one ACTIONABLECARD_NOTIFICATIONS row per notify type (eight rows) for serviceID and
	 * adds them all in a single call. Errors are printed, not thrown.
	 */
	private void populateActionableCardNotifications(Long serviceID) throws Exception {

		try {
			DataObject dObj=ResourcesUtil.getInstance().constructDataObject();
			String[] notify_types={"RequesterAck_E-Mail","TechIntimation_E-Mail","Technician_E-Mail","Approval_Request","Approval_change","Approval_purchase_request","Approval_purchase_order","Approval_CM"};
			for(int count=0;count<notify_types.length;count++) 
			{
				Row row=new Row("ACTIONABLECARD_NOTIFICATIONS");
				row.set("SERVICEID",serviceID);
				row.set("NOTIFY_TYPE", notify_types[count]);
				dObj.addRow(row);
			}
			ResourcesUtil.getInstance().add(dObj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Reports success for any input, without contacting anything.
	 */
	public boolean testConnection(APIRequest req,EntityBeanObject ebo, Map<String, FieldDiff> diff) throws Exception {
		return true;
	}
	
	/**
	 * Runs only after a successful ADD, where output "id" is the new service id. Any failure is
	 * swallowed silently.
	 */
	public void Callback(APIRequest req, EntityOperation operation, JSONObject output, EntityBeanObject inp) {
		if ((EntityOperation.ADD).equals(operation) && req.er.getFinalStatus().equals(MessageType.SUCCESS)) {
			try {
				populateActionableCardNotifications(output.getLong("id"));
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Keys are generated only on ADD and only when the input has "variables". Because the array is
	 * changed in place, the generated entries become part of the saved input. Errors are
	 * swallowed.
	 */
	public void preFunction(APIRequest req, EntityOperation operation, JSONObject input) {
		if(req.operation.equals(EntityOperation.ADD)) {
			if(input.has("variables")) {
				try {
					generatePublicAndPrivateKeysForOutlookOffice(input.getJSONArray("variables"));
				} catch (Exception e) {
				}
				
			}
		}
    }
    
    public OutLookOfficeHandler() throws Exception {
        integrationUtil = IntegrationUtil.getInstance();
        msUtil = MSUtil.getInstance();
        logger = Logger.getLogger(OutLookOfficeHandler.class.getName());
    }
    
    /**
     * If the service is enabled and type is "post", the request goes to handlePostRequest. If
     * enabled with another type, the result is null. If the service is disabled, or no service
     * object is found, the result is a status-400 object.
     */
    @Override
	public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
		JSONObject serviceObject = integrationUtil.getIntegrationService(SERVICENAME);
		
		if(serviceObject != null && serviceObject.getBoolean("isEnabled")) 
		{
			if(type.equalsIgnoreCase("post")) 
			{
				return handlePostRequest(request,body);
			}
		}
		else
		{
			 logger.info("Incoming Request, But service outlookOffice is disabled");
			 return new JSONObject().put("status", 400);
		}
		return null;
	}
	
	/**
	 * Switches to the default helpdesk for the config lookup. The caller's helpdesk is always
	 * restored in finally, including on early returns. On an exception status 400 is returned.
	 */
	private JSONObject handlePostRequest(HttpServletRequest request,String body) throws Exception {
		
		JSONObject responseObject = new JSONObject();
		
		Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
		
		try 
		{
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			Long serviceID = integrationUtil.getIntegrationServiceID(SERVICENAME);
		
			// A missing appKey entry throws, and the catch below turns it into a 400 response.
			JSONObject serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
			String appKey = serviceConfigObject.getJSONObject("appKey").getString("value");
		
			// The configured key must equal the appKey query parameter; an absent parameter is
			// null and never matches.
			if(!appKey.equals(request.getParameter("appKey"))) 
			{
				responseObject = new JSONObject().put("status", 400);
				responseObject.put("content","Invalid Request");
				return responseObject;
			}
			
			// MSUtil decides validity and supplies the userEmail used for the user lookup and the
			// sign-in echo.
			JSONObject incomingObj = msUtil.validateIncomingRequest(SERVICENAME, request);
			boolean isValidRequest = incomingObj.getBoolean("is_valid_request");
			
			if(isValidRequest) 
			{
				responseObject = performIncomingRequestAction(request,incomingObj,body);
				// A null result, for example from a method other than "post", an unmatched mode or
				// a caught exception, becomes a 400 "Invalid Request".
				if(responseObject == null)
				{
					responseObject = new JSONObject().put("status", 400).put("display_message", "Invalid Request");
				}
				// When the action asks the user to sign in, their email is returned alongside the
				// URL.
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
		} catch (Exception e) {
			e.printStackTrace();
			responseObject = new JSONObject().put("status", 400).put("display_message", "Invalid Request");
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDesk);
		}
		
		return responseObject;
	}
	
	/**
	 * Returns null whenever no branch sets a response, and on any exception, which is printed.
	 * handlePostRequest maps that null to 400.
	 */
	private JSONObject performIncomingRequestAction(HttpServletRequest request, JSONObject incomingObj, String body) throws Exception {
		
		JSONObject responseObject = null;
		try 
		{
			String incomingEmail = incomingObj.getString("userEmail");
			// The email from the validated request is the only source of the acting user id.
			Long userID = ServiceDeskUtil.getInstance().getUserIdForMail(incomingEmail);
				
			if(userID == null) 
			{
				logger.info("Outlook user's mail not found in ServiceDesk Plus. Action aborted.");
				responseObject = new JSONObject().put("status", 400);
				responseObject.put("display_message", SDPAPIUtil.getI18NString("api.validation.request.association.unauthorised"));
				return responseObject;
			}
			
			// Validate URL User ID against Token User ID
			String paramUserID = request.getParameter("user_id");
			// The check runs only when user_id is present. With token user 5, user_id=7 gives a
			// 400 autherror, and user_id=abc gives a 400 "Invalid Request Parameters".
			if(paramUserID != null) {
			    try {
			        Long targetUserID = Long.parseLong(paramUserID);
			        if(!userID.equals(targetUserID)) {
			            logger.info("Authorization Failed: Authenticated User (" + userID + ") does not match Target User (" + targetUserID + ")");
			            responseObject = new JSONObject().put("status", 400);
			            responseObject.put("display_message", SDPAPIUtil.getI18NString("sdp.common.operation.autherror"));
			            return responseObject;
			        }
			    } catch (NumberFormatException e) {
			        logger.warning("Invalid user_id parameter in URL: " + paramUserID);
			        responseObject = new JSONObject().put("status", 400);
			        responseObject.put("display_message", "Invalid Request Parameters");
			        return responseObject;
			    }
			}
			
			String method = request.getParameter("method");
			if("post".equals(method)) {
				String mode = request.getParameter("mode");
				String module = request.getParameter("module");
				String module_id = request.getParameter("module_id");
				// True only for "approve" in any case. Only the purchase branch uses it, where the
				// case-sensitive switch lets just "approve" (true) and "reject" (false) through.
				Boolean isApprove = "Approve".equalsIgnoreCase(mode);
				if("request".equals(module)){
					logger.info("UserId:: "+userID+" performing "+mode+" Operation from Outlook for the requestId "+module_id);
					// A null mode makes the String switch throw NullPointerException, which the
					// outer catch turns into a null result.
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
					logger.info("UserId:: "+userID+" performed "+mode+" Operation from Outlook for the requestId "+module_id+" and the response is "+responseObject);
					// Request and change results return here. Purchase and custom-module results
					// reach the final return instead, with the same value.
					return responseObject;
				}else if("change".equals(module)){
					logger.info("UserId:: "+userID+" performing "+mode+" Operation from Outlook for the changeId "+module_id);
					switch (mode) {
						case "approve":
							responseObject = performApprovalAction(userID, module_id, body, true, request);
							break;
						case "reject":
							responseObject = performApprovalAction(userID, module_id, body, false, request);
						default:
							break;
					}
					logger.info("UserId:: "+userID+" performed "+mode+" Operation from Outlook for the changeId "+module_id+" and the response is "+responseObject);
					return responseObject;
				}else if("purchase_request".equalsIgnoreCase(module) || "purchase_order".equalsIgnoreCase(module)) {
					logger.info("UserId:: "+userID+" performing "+mode+" Operation from Outlook for the changeId "+module_id);
					switch (mode) {
						case "approve":
						case "reject":
							responseObject = performApprovalAction(userID, module_id, body, isApprove, request);
							break;
						default:
							break;
					}
					logger.info("UserId:: "+userID+" performed "+mode+" Operation from Outlook for the changeId "+module_id+" and the response is "+responseObject);
				}else{
					// The helpdesk owning module_id is set only for the module lookup and restored
					// at once. A non-numeric module_id throws in new Long and ends in a null
					// result.
					Long previousPortalID = MDHThreadLocal.getHelpdesk();
					boolean isCustomModule = false;
					
					try {
						Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(module_id));
						MDHThreadLocal.setHelpdeskId(rangePortalId);
						
						// A module unknown to SDModuleUtil counts as not custom and gets the
						// unsupported-operation response.
						isCustomModule = SDModuleUtil.getModuleDetails(module) != null && SDModuleUtil.getModuleDetails(module).isCustomModule();
					} finally {
						MDHThreadLocal.setHelpdeskId(previousPortalID);
					}
					
					if(isCustomModule) {
						logger.info("UserId:: " + userID + " performing "+mode+" Operation from Outlook for the module id " + module_id);
						switch (mode) {
							case "approve":
								responseObject = performApprovalAction(userID, module_id, body, true, request);
								break;
							case "reject":
								responseObject = performApprovalAction(userID, module_id, body, false, request);
								break;
							default:
								break;
						}
						logger.info("UserId:: " + userID + " performed "+mode+" Operation from Outlook for the module id " + module_id + " and the response is " + responseObject);
					} else {
						logger.info("Unsupported module or operation");
						responseObject = new JSONObject().put("status", 400);
						responseObject.put("display_message", SDPAPIUtil.getI18NString("mdh.unsupported.operation"));
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return responseObject;
	}
	
	/**
	 * Impersonates userId in the helpdesk that owns entityId, with user validation skipped. The
	 * finally block restores the previous user, helpdesk and skip flag. Errors are printed and
	 * thrown.
	 */
	private JSONObject performApprovalAction(Long userId, String entityId, String comments, boolean isApprove, HttpServletRequest request) throws Exception {
		
		// Captures user, helpdesk and skip flag first, so the finally block can put them back
		// after setMDHThreadLocal changes them.
		Long previousUserId = MDHThreadLocal.getUserId();
		Long previousPortalID = MDHThreadLocal.getHelpdesk();
		JSONObject returnObj = new JSONObject();
		Boolean skipUserValidation = MDHThreadLocal.skipUserValidation();
		
		try 
		{
			MDHThreadLocal.setUserSkipValidation(true);
			String module = request.getParameter("module");
			// The helpdesk is derived from the entity id, so approvals act in the helpdesk that
			// owns the entity, not the default one.
			Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(new Long(entityId));
			MSUtil.getInstance().setMDHThreadLocal(userId, rangePortalId);
			
			if ("request".equals(module)) {
				StringUtil strUtil = new StringUtil();
				String level_number = request.getParameter("level_number");
				String approval_id = request.getParameter("approval_id");
				comments = strUtil.replaceSomeString(comments,"\\n"," ");
				// Request approvals need numeric level_number and approval_id parameters. A
				// missing or non-numeric one throws.
				returnObj = ApprovalUtil.getInstance().requestApprovalAction(isApprove, comments, new Long(entityId), new Long(level_number), new Long(approval_id), userId);
			} else if("purchase_request".equalsIgnoreCase(module) || "purchase_order".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module) || SDModuleUtil.getModuleDetails(module).isCustomModule()) {
				returnObj = MSUtil.getInstance().performApprovalAction(userId, entityId, comments, isApprove, request);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Restores user and helpdesk before the skip flag, whether the call succeeds or
			// throws.
			MSUtil.getInstance().reSetMDHThreadLocal(previousUserId, previousPortalID);
			MDHThreadLocal.setUserSkipValidation(skipUserValidation);
		}
		
		return returnObj;
	}
}
