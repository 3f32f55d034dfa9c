/*
 * Runs the help desk's WhatsApp chat bot. Webhook calls enter through handleRequest, which checks
 * the body's HMAC signature. handlePostRequest then routes each message to the list-reply,
 * button-reply, media or text handlers. Other parts of the program call in through
 * sendNotification, sendSurvey, sendChatMessage and mapSDPUser. A phone number is tied to a
 * help-desk user through an integration fields-data record whose value holds the number, the
 * selected portal and a notifications flag; unmapped numbers sign in by an emailed OTP or a
 * sign-in link. Multi-step dialogs keep their state in the shared inputRequired object, keyed by
 * user ID. Each outbound message is sent through the integration's sendMessage action with the
 * MDHThreadLocal helpdesk switched to the default helpdesk and switched back afterwards, and new
 * sends must keep that save-and-restore order.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.integrations.DefaultIntegrationHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.PluginHandler;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance hands out one instance built when the class loads, so the instance fields
 * (inputRequired, otpRequired, otpObject, serviceVariables, customObject) are shared by every
 * request and every user. The static fields are assigned inside the constructor, not where they
 * are declared, so they hold values only once an instance has been built.
 */
public class WhatsAppHandler extends DefaultIntegrationHandler {

    /**
     * Integration key for every IntegrationUtil lookup, for the fields-data records and for the
     * chat mode passed to PluginHandler. The constructor sets it to "whatsapp", and it is also the
     * default "mode" in approval actions.
     */
    private static String serviceName;
    private static Logger logger;
    // Handles third-party requests and executes accordingly

    private static final Set<String> ALLOWED_MEDIA_HOSTS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "lookaside.fbsbx.com",
            "scontent.whatsapp.net")));

    /**
     * Holds true under a user ID string once an OTP has been emailed to that user.
     * handleUserMessage then treats the next text from that number as the OTP. It is always set
     * and removed together with otpObject.
     */
    private JSONObject otpRequired = new JSONObject();

    /**
     * Holds {"OTP": code} under the same user ID string as otpRequired. Both the match path and
     * the mismatch path in handleOTPAuthentication remove the entry, so each emailed code can be
     * tried only once.
     */
    private JSONObject otpObject = new JSONObject();

    /**
     * Facade for help-desk operations (requests, approvals, notes, chat, portals) and for setting
     * the helpdesk and user on the current thread. It is assigned in the constructor and shared by
     * all calls.
     */
    private static PluginHandler pluginHandler;

    /**
     * Gives access to integration variables, configuration and fields data, and runs the
     * sendMessage and getMedia actions. The code calls it with the thread helpdesk set to the
     * default helpdesk.
     */
    private static IntegrationUtil integrationUtil;

    /**
     * Pending dialog state per user ID string. Its inputKey tells handleUserMessage what the next
     * text means: descRequired (subject), createReq (description), addNote (note text),
     * approvalAction (approval comment) or searchSolutions (search query). handlePostRequest and
     * checkAttachmentContext handle attachmentPending (waiting for a file). The same entry also
     * carries the collected data, such as requestID, subject, approvalID, action and entity. Only
     * the attachment paths lock on it.
     */
    private JSONObject inputRequired = new JSONObject();

    /**
     * Integration variables such as appSecret, botCommands, attachMedia, chat, hostedDomain,
     * accessToken, emailOTP, chosenTemplate and skipMandatoryFields. handleRequest reloads them on
     * each call. Methods reached by other routes, such as sendNotification or sendChatMessage,
     * read the values left by the last webhook call.
     */
    private JSONObject serviceVariables;

    private boolean accessTokenUpdatedNeeded;

    /**
     * Holds {"template": name} from IntegCustomise.json when that file has a whatsapp entry, and
     * null otherwise. The subject step reads it to choose the template whose fields decide whether
     * a description prompt is needed.
     */
    private JSONObject customObject;

    /**
     * The one instance that getInstance returns. It is created in the static block below.
     */
    private static final WhatsAppHandler WHATSAPP_HANDLER;

    static {
        try {
            // The constructor loads the logger, the helper singletons and the customisation file,
            // so class loading fails if any of them throws.
            WHATSAPP_HANDLER = new WhatsAppHandler();
        } catch (Exception e) {
            // The static logger field is assigned inside the constructor that just failed, so a
            // new Logger is fetched here to record the error.
            Logger.getLogger(WhatsAppHandler.class.getName()).log(Level.SEVERE, "Error initializing WhatsAppHandler", e);
            // Wrapping the error makes the class fail to initialise, so the handler is never left
            // with WHATSAPP_HANDLER unset. The JVM then reports NoClassDefFoundError on later uses
            // of the class.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Always returns the instance built at class load. The declared exception is never thrown
     * here.
     */
    public static WhatsAppHandler getInstance() throws Exception{
        return WHATSAPP_HANDLER;
    }

    /**
     * Reports a working connection without contacting the messaging service.
     */
    public boolean testConnection(APIRequest req, EntityBeanObject ebo) {
        return true;
    }

    /**
     * Each call assigns the shared static fields again and reads IntegCustomise.json through
     * startupAction. getInstance itself never calls it.
     */
    public WhatsAppHandler() throws Exception {

        logger = Logger.getLogger(WhatsAppHandler.class.getName());
        serviceName = "whatsapp";
        pluginHandler = PluginHandler.getInstance();
        integrationUtil = IntegrationUtil.getInstance();
        // startupAction also writes customObject itself, and this assignment stores its return
        // value. That value is null when the file is missing, unreadable or has no whatsapp key.
        customObject = startupAction();
    }

    @Override
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        // The variables must be loaded before validateRequest runs, because the signature check
        // reads appSecret from them. They are reloaded on every call, so changes in configuration
        // take effect at the next webhook call.
        serviceVariables = integrationUtil.getIntegrationVariables(serviceName);
        JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);

        // Subscription handshake: when hub.verify_token equals the fixed token, hub.challenge is
        // returned as content. It runs before the enabled and signature checks, so it also
        // succeeds while the service is disabled.
        if (request.getParameter("hub.verify_token") != null && request.getParameter("hub.verify_token").equals("sdpTokenVerification")) {
            return new JSONObject().put("content", request.getParameter("hub.challenge")); // Returns the challenge if the verify token matches
        }


        // A disabled service is answered with 200 and a note, and the body is not read at all.
        if (!serviceObject.getBoolean("isEnabled")) { // Checks if service is enabled
            logger.info("Incoming Request, But service " + serviceName + " is disabled");
            return new JSONObject().put("status", 200).put("content", "service is disabled");
        } else if (!validateRequest(request, body)) { // Validates if request is hashed with appSecret
            logger.info("Invalid Request");
            return new JSONObject().put("status", 400);
        } else if (type.equalsIgnoreCase("POST") && !body.isEmpty()) {
            JSONObject responseObject = handlePostRequest(request, new JSONObject(body)); // Handles received JSON post request
            // handlePostRequest returns status 200 on every return path, and the caller answers
            // 200 whether or not this branch is taken, so the outcome never changes the HTTP
            // result.
            if (!responseObject.isEmpty()) {
                return new JSONObject().put("status", 200);
            }
        }
        return new JSONObject().put("status", 200);

    }

    /**
     * Handles one webhook payload. Only the first entry, first change and first message are read,
     * so any further messages in the same payload are ignored. Every return gives status 200;
     * exceptions propagate to handleRequest's caller.
     */
    private JSONObject handlePostRequest(HttpServletRequest request, JSONObject body) throws Exception {

        // Only payloads whose value holds a contacts object are treated as user messages. Anything
        // else skips straight to the final 200 without a reply.
        if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").has("contacts")) {     // Checks if contacts object exists in request

            // Messages that carry an errors object and voice/audio messages are acknowledged and
            // dropped, without a reply or a typing indicator.
            if (body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).has("errors")        // Checks if it's an error
            || body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).has("audio")) {   // Checks if it's an audio request

                return new JSONObject().put("status", 200);
            }

            // The sender's number is the key used for every fields-data lookup and for all
            // replies.
            String userNumber = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("from");
            // userID stays null until the sender is found mapped, so the bundle here is built
            // without a user. Unmapped senders keep a null userID for the rest of this method.
            Long userID = null;
            SDResourceBundle bnd = new SDResourceBundle(userID);

            // For mapped senders this block revalidates the mapping and puts the user and portal
            // on the thread. Unmapped senders skip it and later reach handleUserMessage, which
            // starts sign-in.
            if (getUserObject(userNumber) != null) {  // If user object exists in ServiceDesk Fields Data



                // validateUser may delete a stale mapping, for example when more than one user has
                // this number. The sender is told why and nothing else happens.
                JSONObject userValidationDetails = validateUser(userNumber);

                if (userValidationDetails.optString("result").equals("false")) {
                    if (userValidationDetails.has("more_than_one_user") && userValidationDetails.optString("more_than_one_user").equals("true")) {
                        sendMessageToUser(userNumber, bnd.getString("bot.user.morethanone"));
                        return new JSONObject().put("status", 200);
                    }
                    sendMessageToUser(userNumber, bnd.getString("bot.user.notmapped"));
                    return new JSONObject().put("status", 200);
                }
                // When bot commands are switched off, every message from a mapped user gets only
                // the disabled notice.
                if (!serviceVariables.getJSONObject("botCommands").optBoolean("value")) {
                    sendMessageToUser(userNumber, bnd.getString("bot.command.disabled.all"));
                    return new JSONObject().put("status", 200);
                }

                // moduleID in the mapping is the help-desk user ID, and value.selectedPortalID is
                // the portal the user last picked. The second lookup goes by user ID rather than
                // by number.
                userID = getUserObject(userNumber).optLong("moduleID");
                Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");

                // Helpdesk and user are set on the thread before any request or approval data is
                // read. Bot credentials are loaded only when a portal has been chosen; -1 counts
                // as none.
                pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
                pluginHandler.setMDHThreadUser(userID);
                if (selectedPortalID != -1) {
                    pluginHandler.loadSDPBotCredential(userID);
                }
            }

            // The first message is read again here, because the earlier checks used the same path
            // inline.
            JSONObject messageObject = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0);

            if (messageObject == null) {
                return new JSONObject().put("status", 200);
            }
            
            // The read receipt with typing indicator goes out before any handling, also for
            // reactions and stickers. Failures in it are only logged.
            sendTypingIndicator(messageObject.optString("id"));
            
            if (messageObject.has("interactive")) { // If an interactive reply is sent
                JSONObject interactive = messageObject.optJSONObject("interactive");
                // A list reply comes from a list card: the welcome menu, open requests, pending
                // approvals or solution results.
                if (interactive != null && interactive.optString("type").equalsIgnoreCase("list_reply")) {
            		
                    String id = interactive.optJSONObject("list_reply").optString("id");
                    String title = interactive.optJSONObject("list_reply").optString("title");

                    // Both the row id and its title are passed on. The title is used when the user
                    // is in an active chat.
                    handleInteractiveMessage(id, title, interactive, body, userID);
                    return new JSONObject().put("status", 200);
                }

                else if (interactive != null && interactive.optString("type").equalsIgnoreCase("button_reply")) {
               		
                    String id = interactive.optJSONObject("button_reply").optString("id");
                    String title = interactive.optJSONObject("button_reply").optString("title");

                    handleButtonReplyMessage(id, title, interactive, body, userID);
                    return new JSONObject().put("status", 200);
                }
            }

            // Reactions and stickers are acknowledged without a reply.
            if (messageObject.optString("type").equals("reaction")) {
                return new JSONObject().put("status", 200);
            }
            
           else if (messageObject.optString("type").equals("sticker")) {
    			return new JSONObject().put("status", 200);
    		}
           
           else if (messageObject.optString("type").equals("image") || 
                    messageObject.optString("type").equals("document") || 
                    messageObject.optString("type").equals("video")) {
           	// This section handles all media types (image, document, video)
               // First, check if we're waiting for an attachment context
               JSONObject attachmentContext = checkAttachmentContext(userID);
               // checkAttachmentContext removes the pending context as it returns it, so one Add
               // Attachment click accepts only one file. Media sent without a pending context,
               // including media from unmapped senders whose userID is null, is dropped silently.
               if (attachmentContext != null) {
                   // Process immediately if in attachment context
                   handleMediaAttachment(messageObject, userID, userNumber, attachmentContext);
               }
               
               // After handling attachments, return 200 status and exit
               return new JSONObject().put("status", 200);
           }  
            

            else {
    			// Any other message type cancels a pending attachment wait, so a file sent later
    			// is not attached to the earlier request. The lock matches the one in
    			// checkAttachmentContext.
    			if (userID != null) {
    	            synchronized (inputRequired) {
    	                JSONObject attachmentContext = inputRequired.optJSONObject(String.valueOf(userID));
    	                if (attachmentContext != null 
    	                        && "attachmentPending".equals(attachmentContext.optString("inputKey")) 
    	                        && attachmentContext.has("requestID")) {
    	                    inputRequired.remove(String.valueOf(userID));
    	                }
    	            }
    	        }
               
            	// Message types that carry no text object end here without a reply.
            	JSONObject textObject = messageObject.optJSONObject("text");
            	if (textObject == null) {
            		return new JSONObject().put("status", 200);
            	}
            	String userMessage = textObject.optString("body");

                // Text drives the whole dialog: sign-in, chat relay, pending input and slash
                // commands.
                handleUserMessage(request, body, userMessage);
                return new JSONObject().put("status", 200);
            }
        }
        return new JSONObject().put("status",200);
    }

    /**
     * Resolves one approval decision. It finds the matching pending approval, builds the action
     * object for PluginHandler and sends the outcome to the user. For requests and changes,
     * approvalID is the request or change ID and is matched against approval_level.<entity>.id.
     * For custom modules, approvalID is the approval record's own id, which is why the CM buttons
     * carry both IDs.
     */
    private JSONObject handleApprovalAction(Long userID, String userNumber, JSONObject approvalObject) throws Exception {
        JSONArray pendingApprovialsArray = pluginHandler.pendingApprovalsForPlugin(userID);
        Long appLevelID=null,appID=null;
        Long requesterID = null;
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject appObject = new JSONObject();
        // The loop stops at the first match. If nothing matches, appID and appLevelID stay null,
        // the entity key is never set, and PluginHandler receives nulls.
        for (int i = 0, len = pendingApprovialsArray.length(); i < len; i++) {
            JSONObject pendingApproval = pendingApprovialsArray.getJSONObject(i);
            String associated_entity = pendingApproval.optString("associated_entity");
            if (associated_entity != null) {
                // For changes, the change's ID inside approval_level must equal approvalID.
                if("change".equals(associated_entity) && "change".equals(approvalObject.optString("entity")) && approvalObject.optString("approvalID").equals(String.valueOf(pendingApproval.getJSONObject("approval_level").getJSONObject("change").getLong("id")))) {
                    appLevelID = pendingApproval.getJSONObject("approval_level").getLong("id");
                    appID = pendingApproval.getLong("id");
                    appObject.put("entity", "change");
                    break;
                } else if ("request".equals(associated_entity) && "request".equals(approvalObject.optString("entity")) && approvalObject.optString("approvalID").equals(String.valueOf(pendingApproval.getJSONObject("approval_level").getJSONObject("request").getLong("id")))) {
                    appLevelID = pendingApproval.getJSONObject("approval_level").getLong("id");
                    appID = pendingApproval.getLong("id");
                    appObject.put("entity", "request");

                    JSONObject requestDetails = pendingApproval.optJSONObject("approval_level").optJSONObject("request");
                    if (requestDetails != null) {
                        JSONObject requesterObj = requestDetails.optJSONObject("requester");
                        if (requesterObj != null) {
                            // optLong with a default of 0 gives 0 when the id is missing or not
                            // numeric. The following check reads it again without a default in
                            // that case.
                            requesterID = requesterObj.optLong("id", 0);
                            if (requesterID != null && requesterID == 0 && !requesterObj.isNull("id")) {
                                requesterID = requesterObj.optLong("id");
                            }
                        }
                    }
                    break;
                } else {
                    // Any other entity counts only if it is a custom module. It matches on the
                    // approval record's id, and the module record's own id is kept as cmEntityID.
                    SDModule sdModule = SDModuleUtil.getModuleDetails(associated_entity);
                    if (sdModule != null && sdModule.isCustomModule()) {
                        boolean entityMatches = associated_entity.equals(approvalObject.optString("entity"));
                        boolean approvalRecordMatches = String.valueOf(pendingApproval.getLong("id")).equals(approvalObject.optString("approvalID"));
                        if (entityMatches && approvalRecordMatches) {
                            JSONObject approvalLevel = pendingApproval.optJSONObject("approval_level");
                            if (approvalLevel != null) {
                                JSONObject cmEntityObj = approvalLevel.optJSONObject(associated_entity);
                                if (cmEntityObj != null) {
                                    appLevelID = approvalLevel.optLong("id");
                                    appID = pendingApproval.getLong("id");
                                    appObject.put("entity", associated_entity);
                                    appObject.put("cmEntityID", cmEntityObj.optLong("id"));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            
        }

        // When no requester came from the pending list, approvalID is used as the request ID to
        // fetch the request. Any failure there leaves requesterID null and the action still goes
        // ahead.
        if (requesterID == null && "request".equals(appObject.optString("entity"))) {
            try {
                JSONObject requestInfo = pluginHandler.getRequestDetails(Long.valueOf(approvalObject.optString("approvalID")));
                requesterID = (requestInfo.optJSONObject("requester") != null)? Long.valueOf(requestInfo.optJSONObject("requester").optLong("id")): null;
            } catch (Exception ignore) {
            }
        }

        // For CM operations, set entityID to cmEntityID when available
        String entityIDForAction = appObject.has("cmEntityID") ? String.valueOf(appObject.optLong("cmEntityID")) : approvalObject.optString("approvalID");
        // Example: a custom-module approval with record id 12 on module record 345 gives entityID
        // "345". A request approval for request 77 gives entityID "77". mode falls back to
        // "whatsapp" when the caller set none.
        appObject.put("appID", appID)
                 .put("appLevelID", appLevelID)
                 .put("entityID", entityIDForAction)
                 .put("userID", userID)
                 .put("comment", approvalObject.optString("comment"))
                 .put("requesterID", requesterID)
                 .put("mode", approvalObject.optString("mode", serviceName));
        // "approve" maps to true and any action containing "reject" maps to false.
        // needClarification sets no action key and takes a separate call below.
        String action = approvalObject.optString("action");
        if ("approve".equals(action)) {
            appObject.put("action", true);
        } else if (action.contains("reject")) {
            appObject.put("action", false);
        }
        String message;
        try {
            // Validate comment for clarification action
            if ("needClarification".equals(action)) {
                // An empty clarification comment returns before inputRequired is cleared, so the
                // user stays in the comment step and the next text is taken as the comment again.
                if (approvalObject.optString("comment").trim().isEmpty()) {
                    sendMessageToUser(userNumber, bnd.getString("sdp.approval.empty.comment.error"));
                    return new JSONObject().put("status", 200);
                }
            }
            
            // Handle clarification action
            if ("needClarification".equals(action)) {
                // Clarification is offered only on request approvals. For any other entity the
                // generic failure text is sent.
                if(!"request".equals(appObject.optString("entity"))) {
                    message = bnd.getString("common.operation.failed");
                } else {
                    // The reply is taken from the first source that exists: success text, the
                    // first API message, display_message, then the generic failure.
                    JSONObject approvalResult = pluginHandler.handleApprovalClarification(appObject);
                    JSONObject responseStatus = approvalResult != null ? approvalResult.optJSONObject("response_status") : null;
                    if (responseStatus != null && "success".equalsIgnoreCase(responseStatus.optString("status"))) {
                        message = bnd.getString("api.approval.clarification.operation.add");
                    } else if (responseStatus != null && responseStatus.optJSONArray("messages") != null && responseStatus.getJSONArray("messages").length() > 0) {
                        message = responseStatus.getJSONArray("messages").optJSONObject(0).optString("message");
                    } else if (approvalResult != null && approvalResult.has("display_message")) {
                        message = approvalResult.optString("display_message");
                    } else {
                        message = bnd.getString("common.operation.failed");
                    }
                }
            } else {
                // Handle approve/reject actions
                JSONObject approvalResult = pluginHandler.handleApprovalAction(appObject);
                // A status containing "200" and a plain display_message both show display_message.
                // The bundle's approved or rejected text is used only for a success
                // response_status that has neither.
                if (approvalResult == null) {
                    message = bnd.getString("common.operation.failed");
                } else if (approvalResult.has("status") && approvalResult.getString("status").contains("200")) {
                    message = approvalResult.getString("display_message");
                } else if (approvalResult.has("display_message")) {
                    message = approvalResult.getString("display_message");
                } else if (approvalResult.has("response_status") && approvalResult.getJSONObject("response_status").getString("status").equals("success")) {
                    message = bnd.getString("approval.rejected");
                    if ("approve".equals(action)) {
                        message = bnd.getString("approval.approved");
                    }
                } else {
                    message = bnd.getString("common.operation.failed");
                }
            }
            // The pending entry is removed before the reply, so the user's next text goes back to
            // the command checks and the menu.
            inputRequired.remove(String.valueOf(userID));
            sendMessageToUser(userNumber, message);
            return new JSONObject().put("status", 200);
        } catch (Exception ex) {
            // A failure also clears the dialog state. The no-permission text is sent while the
            // thread helpdesk is briefly set to the default helpdesk, and the value saved here is
            // put back afterwards.
            inputRequired.remove(String.valueOf(userID));
            message = bnd.getString("sdp.api.change.get.nopermission");
            Long selectedPortalID = MDHThreadLocal.getHelpdesk();
			MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            sendMessageToUser(userNumber, message);
			MDHThreadLocal.setHelpdeskId(selectedPortalID);
            ex.printStackTrace();
            return new JSONObject().put("status", 200);
        }
    }

    /**
     * Posts a note. noteObj is the whole inputRequired object, and the entry under the user's ID
     * supplies requestID, content, userID and number. status_code 2000 counts as success.
     * Otherwise the first API message is sent, or an empty text when there is none.
     */
    private void handleAddNote(JSONObject noteObj, Long userID) throws Exception {

        SDResourceBundle bdn = new SDResourceBundle(userID);
        JSONObject responseObj = pluginHandler.handleAddNote(inputRequired.optJSONObject(String.valueOf(userID)));
        String message = "";

        if (responseObj.getJSONObject("response_status").getInt("status_code") == 2000) {
            message = bdn.getString("sdp.notification.note.added");
        } else if (responseObj.optJSONObject("response_status").has("messages")) {
            message = responseObj.optJSONObject("response_status").optJSONArray("messages").optJSONObject(0).optString("message");
        }

        sendMessageToUser(noteObj.optJSONObject(String.valueOf(userID)).optString("number"), message);

        // The entry is removed even after a failed add, so the user must click Add Notes again to
        // retry.
        inputRequired.remove(String.valueOf(userID));
    }

    /**
     * Dispatches button replies by the prefix in the button id. The ids are built by
     * handleViewApproval, handleViewRequest, sendRequestCreatedMessage, sendPortalSelection and
     * sendNotification. The checks use contains, in this order, and no earlier prefix occurs
     * inside a later one's ids: "approveChange_12" does not contain "approve_".
     */
    private void handleButtonReplyMessage(String id, String title, JSONObject interactiveObj, JSONObject body, Long userID) throws Exception { // Handles all button reply actions


        // The thread helpdesk is set to the user's selected portal before anything else, so
        // request and approval lookups run against that portal.
        pluginHandler.setMDHThreadHelpDesk(getUserObject(userID).optJSONObject("value").optLong("selectedPortalID"));
        pluginHandler.loadSDPBotCredential(userID);
        pluginHandler.setMDHThreadUser(userID);

        SDResourceBundle bnd = new SDResourceBundle(userID);
        String message;
        JSONObject userObj = getUserObject(userID);

        // A false result is treated as an active chat with a technician. The button's title is
        // then forwarded into the chat as text instead of running the button.
        if (!pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
            JSONObject replyObj = new JSONObject().put("message", title);
            pluginHandler.handlePluginIntegrationChat(userID, replyObj, serviceName);

        } else if (id.contains("viewReq_")) { // Check if View Request Option was clicked
            // The rest of the id after viewReq_ is the request ID; processViewRequestSelection may
            // switch portals before showing it.
            String requestID = StringUtil.getInstance().replaceSomeString(id, "viewReq_", "");
            processViewRequestSelection(userID, requestID);

        } else if (id.contains("addAttachment_")) {
        	// attachMedia counts as on when its value is missing. A click while it is off does
        	// nothing.
        	if (serviceVariables.getJSONObject("attachMedia").optBoolean("value", true)) {
        			String requestID = StringUtil.getInstance().replaceSomeString(id, "addAttachment_", "");
        			Long requestIdLong = Long.valueOf(requestID);
                // The user must still have access to the request. Otherwise the invalid-request
                // text is sent and no context is stored.
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(requestIdLong, null, userID)) {
    				message = bnd.getString("sdp.request.invalidrequestid.error");
    				sendMessageToUser(getUserObject(userID).optJSONObject("value").optString("number"), message);
    			}
    			else { 
    				// Check if request still exists
    				JSONObject requestDetails = pluginHandler.getRequestDetails(requestIdLong);
    				// A request that has a deleted_by field is treated as gone.
    				if (requestDetails.has("deleted_by")) {
    					message = bnd.getString("sdp.request.invalidrequestid.error");
    					sendMessageToUser(getUserObject(userID).optJSONObject("value").optString("number"), message);
    				} else {
    					// Create attachment context and wait for the actual file
    					JSONObject attachmentContext = new JSONObject();
    					// This context makes handlePostRequest send the next image, document or
    					// video to handleMediaAttachment. Any other message type removes the
    					// context again.
    					attachmentContext.put("inputKey", "attachmentPending");
    					attachmentContext.put("requestID", requestID);
    					attachmentContext.put("number", userObj.optJSONObject("value").optString("number"));
    					inputRequired.put(String.valueOf(userID), attachmentContext);
    					sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.addattachment"));
    				}
    			}
        		}
			} else if (id.contains("approve_")) {
				// The id carries the request ID, and MDHSettings.getHelpdeskId gives that
				// request's portal. If it is the selected portal nothing changes. Otherwise the
				// thread and the saved selection move to it and the user is told; this switch is
				// not reverted.
				String requestRangePortalID = StringUtil.getInstance().replaceSomeString(id, "approve_", "");
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestRangePortalID));
				if (rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
				} else {
					MDHThreadLocal.setHelpdeskId(rangePortalId);
					setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
							String.valueOf(rangePortalId), Boolean.FALSE);
					sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd
							.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
				}
				// The entry has no inputKey yet. initiateNodeObject adds "approvalAction" if a
				// comment is asked for.
				JSONObject userInputObj = new JSONObject().put("approvalID", requestRangePortalID).put("userID", userID).put("action", "approve").put("entity", "request");
				inputRequired.put(String.valueOf(userID), userInputObj);
				// A comment is asked for only when mandatory approval comments are on and
				// ActionNameForMandateComments is "all". Otherwise "-" is used as the comment and
				// the approval runs at once.
				String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
				boolean isMandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
				if (isMandateApprovalComments && actionForMandateComments.equals("all")) {
					initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"),
							"commentRequired");
				} else {
					userInputObj.put("comment", "-");
					inputRequired.put(String.valueOf(userID), userInputObj);
					handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
				}
			} else if (id.contains("clarification_")) {
				// Clarification always asks for a comment. On another portal the thread helpdesk
				// is switched only while the prompt is sent and is restored in finally, but the
				// saved portal selection stays changed.
				String requestRangePortalID = StringUtil.getInstance().replaceSomeString(id, "clarification_", "");
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestRangePortalID));
				if (rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
					JSONObject userInputObj = new JSONObject().put("approvalID", requestRangePortalID).put("userID", userID).put("action", "needClarification").put("entity", "request").put("mode", serviceName);
					inputRequired.put(String.valueOf(userID), userInputObj);
					initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
				} else {
	                Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
					try {
	                    MDHThreadLocal.setHelpdeskId(rangePortalId);
						setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),String.valueOf(rangePortalId), Boolean.FALSE);
						sendMessageToUser(userObj.optJSONObject("value").optString("number"),
								bnd.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
						JSONObject userInputObj = new JSONObject().put("approvalID", requestRangePortalID).put("userID", userID).put("action", "needClarification").put("entity", "request").put("mode", serviceName);
						inputRequired.put(String.valueOf(userID), userInputObj);
						initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
					} finally {
	                    MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
					}
					return;
				}
			} else if (id.contains("reject_")) {
				// Rejection asks for a comment when mandatory comments are on and the configured
				// action is "reject" or "all". With "approve"-only settings a rejection goes
				// through with "-".
				String requestRangePortalID = StringUtil.getInstance().replaceSomeString(id, "reject_", "");
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestRangePortalID));
				if (rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
				} else {
					MDHThreadLocal.setHelpdeskId(rangePortalId);
					setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
							String.valueOf(rangePortalId), Boolean.FALSE);
					sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd
							.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
				}
				JSONObject userInputObj = new JSONObject().put("approvalID", requestRangePortalID).put("userID", userID).put("action", "reject").put("entity", "request");
				inputRequired.put(String.valueOf(userID), userInputObj);
				String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
				boolean isMandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
				if (isMandateApprovalComments && (actionForMandateComments.equals("reject") || actionForMandateComments.equals("all"))) {
					initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"),
							"commentRequired");
				} else {
					userInputObj.put("comment", "-");
					inputRequired.put(String.valueOf(userID), userInputObj);
					handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
				}
			} else if (id.contains("approveChange_")) {
				// Change approvals use the change module's own MandateApprovalComments switch, not
				// the global approval setting used for requests.
				String changeRangePortalID = StringUtil.getInstance().replaceSomeString(id, "approveChange_", "");
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(changeRangePortalID));
				if (rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
				} else {
					MDHThreadLocal.setHelpdeskId(rangePortalId);
					setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
							String.valueOf(rangePortalId), Boolean.FALSE);
					sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd
							.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
				}
				JSONObject userInputObj = new JSONObject().put("approvalID", changeRangePortalID).put("userID", userID).put("action", "approve").put("entity", "change");
				inputRequired.put(String.valueOf(userID), userInputObj);
				boolean changeMandateComments = "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "MandateApprovalComments"));
				if (changeMandateComments) {
					initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "commentRequired");
				} else {
					userInputObj.put("comment", "-");
					inputRequired.put(String.valueOf(userID), userInputObj);
					handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
				}
			} else if (id.contains("rejectChange_")) {
				// Change rejections use the same global reject/all rule as request rejections.
				String changeRangePortalID = StringUtil.getInstance().replaceSomeString(id, "rejectChange_", "");
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(changeRangePortalID));
				if (rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
				} else {
					MDHThreadLocal.setHelpdeskId(rangePortalId);
					setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
							String.valueOf(rangePortalId), Boolean.FALSE);
					sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
				}
				JSONObject userInputObj = new JSONObject().put("approvalID", changeRangePortalID).put("userID", userID).put("action", "reject").put("entity", "change");
				inputRequired.put(String.valueOf(userID), userInputObj);
				String actionForMandateComments = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("ApprovalAction", "ActionNameForMandateComments").toString();
				boolean isMandateApprovalComments = ServiceDeskUtil.getInstance().isMandateApprovalComments();
				if (isMandateApprovalComments && (actionForMandateComments.equals("reject") || actionForMandateComments.equals("all"))) {
					initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"),
							"commentRequired");
				} else {
					userInputObj.put("comment", "-");
					inputRequired.put(String.valueOf(userID), userInputObj);
					handleApprovalAction(userID, getUserObject(userID).optJSONObject("value").optString("number"), inputRequired.optJSONObject(String.valueOf(userID)));
				}
			} else if (id.contains("approveCM_")) {

				String payload = StringUtil.getInstance().replaceSomeString(id, "approveCM_",
						"");

				// The greedy first group keeps underscores inside the module name. Example:
				// payload "asset_loan_12_345" gives entity "asset_loan", approval ID "12" and
				// record ID "345". A payload that does not match is ignored without a reply.
				Matcher m = Pattern.compile("^(.+)_(\\d+)_(\\d+)$").matcher(payload);
				if (!m.matches()) {
					return;
				}
				String cmEntity = m.group(1);
				String approvalID = m.group(2);
				String cmEntityID = m.group(3);
				// The portal is looked up from the module record ID. A null result leaves the
				// user's portal unchanged.
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(cmEntityID));
				if (rangePortalId == null || !rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
					if (rangePortalId != null) {
						MDHThreadLocal.setHelpdeskId(rangePortalId);
						setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
								String.valueOf(rangePortalId), Boolean.FALSE);
						sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd
								.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
					}
				}
				// Custom-module approvals always ask for a comment, whatever the mandatory-comment
				// settings say.
				JSONObject userInputObj = new JSONObject().put("approvalID", approvalID).put("userID", userID)
						.put("action", "approve").put("entity", cmEntity);
				inputRequired.put(String.valueOf(userID), userInputObj);
				initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"),
						"commentRequired");
			} else if (id.contains("rejectCM_")) {

				String payload = StringUtil.getInstance().replaceSomeString(id, "rejectCM_",
						"");

				Matcher m = Pattern.compile("^(.+)_(\\d+)_(\\d+)$").matcher(payload);
				if (!m.matches()) {
					return;
				}
				String cmEntity = m.group(1);
				String approvalID = m.group(2);
				String cmEntityID = m.group(3);
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(cmEntityID));
				if (rangePortalId == null || !rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
					if (rangePortalId != null) {
						MDHThreadLocal.setHelpdeskId(rangePortalId);
						setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
								String.valueOf(rangePortalId), Boolean.FALSE);
						sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd
								.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
					}
				}
				JSONObject userInputObj = new JSONObject().put("approvalID", approvalID).put("userID", userID)
						.put("action", "reject").put("entity", cmEntity);
				inputRequired.put(String.valueOf(userID), userInputObj);
				initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"),
						"commentRequired");
			} else if (id.contains("setPortal_")) {
				String portalID = StringUtil.getInstance().replaceSomeString(id, "setPortal_", "");
				// An explicit portal pick confirms the choice and then shows the command menu.
				setPortalForUser(userID, getUserObject(userID).optJSONObject("value").optString("number"), portalID, Boolean.TRUE);
				sendWelcomeMessage(getUserObject(userID).optJSONObject("value").optString("number"));
			} else if (id.contains("nextPortal_")) {
				String nextPortalbutton = StringUtil.getInstance().replaceSomeString(id, "nextPortal_", "");
				// The last portal's "next" button has the id nextPortal_null. It is mapped back to
				// "", which restarts the selection at the first portal.
				if (nextPortalbutton.equals("null")) {
					nextPortalbutton = "";
				}
				sendPortalSelection(userID, getUserObject(userID).optJSONObject("value").optString("number"), nextPortalbutton);
			} else if (id.contains("addNote_")) {
				String requestRangePortalID = StringUtil.getInstance().replaceSomeString(id, "addNote_", "");
				Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestRangePortalID));
				if (rangePortalId.equals(userObj.optJSONObject("value").optLong("selectedPortalID"))) {
				} else {
					MDHThreadLocal.setHelpdeskId(rangePortalId);
					setPortalForUser(userID, userObj.optJSONObject("value").optString("number"),
							String.valueOf(rangePortalId), Boolean.FALSE);
					sendMessageToUser(userObj.optJSONObject("value").optString("number"), bnd
							.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(rangePortalId)));
				}
				// The request is reloaded to catch deletion before the user is asked for note
				// text.
				JSONObject requestDetails = pluginHandler.getRequestDetails(Long.valueOf(requestRangePortalID));
				if (requestDetails.has("deleted_by")) {
					message = bnd.getString("sdp.request.invalidrequestid.error");
					sendMessageToUser(getUserObject(userID).optJSONObject("value").optString("number"), message);
				} else {
					// initiateNodeObject changes this noteRequired key to addNote, and
					// handleUserMessage then reads the next text as the note.
					JSONObject userInputObj = new JSONObject().put("inputKey", "noteRequired").put("requestID", requestRangePortalID);
					inputRequired.put(String.valueOf(userID), userInputObj);
					initiateNodeObject(userID, getUserObject(userID).optJSONObject("value").optString("number"), "noteRequired");
				}
			} else if (id.contains("chat_with_tech")) {
	            // The chat button id is "chat_with_tech" followed by the request ID. A missing or
	            // non-numeric suffix starts a chat without a linked request.
	            String requestIDStr = StringUtil.getInstance().replaceSomeString(id, "chat_with_tech", "");
	            Long requestID = null;
	            if (!requestIDStr.isEmpty()) {
	                try {
	                    requestID = Long.valueOf(requestIDStr);
	                } catch (NumberFormatException ignore) {
	                }
	            }
	            handleStartChat(userID, requestID);
        }
        

    }

    /**
     * Saves a new selected portal in the user's mapping. The portal must be both one the user
     * belongs to and one with a production or trial license. Example: "abc" and a portal the user
     * cannot reach both get the invalid-instance text and nothing is saved.
     */
    private void setPortalForUser(Long userID, String number, String portalID, Boolean messageNeeded) throws Exception {
        JSONObject valueObject = getUserObject(userID).optJSONObject("value");

        Map<Long, String> accessiblePortals = pluginHandler.getPluginUserPortals(userID); // Portals from which the user has been created.
		Map<Long, String> productionPortals = pluginHandler.getPluginUserProductionPortals(); // Portals which have production/trial licenses only
        SDResourceBundle bnd = new SDResourceBundle(userID);

        Long portalIDLong;
        try {
            portalIDLong = Long.parseLong(portalID);
        } catch (NumberFormatException exc) {
            sendMessageToUser(number, bnd.getString("mdh.invalid.instance.id.provided"));
            return;
        }

        if (accessiblePortals.containsKey(portalIDLong) && productionPortals.containsKey(portalIDLong)) {
            valueObject.put("selectedPortalID", portalIDLong);
            // The whole value object (number, notifications, selectedPortalID) is written back, so
            // fields added to the value elsewhere are kept.
            integrationUtil.updateFieldsData(Long.valueOf(getUserObject(userID).getLong("fieldsDataID")), valueObject.toString());

            // Implicit switches pass false because the caller sends its own change-instance text.
            if (messageNeeded) {
                sendMessageToUser(number, bnd.getString("whatsapp.instanceset"));
            }
        } else {
            sendMessageToUser(number, bnd.getString("mdh.invalid.instance.id.provided"));
        }

    }

    /**
     * Shows a request, first moving the user to the request's portal when it differs from the
     * selected one. The thread helpdesk is restored afterwards, but the saved selection keeps the
     * new portal.
     */
    private void processViewRequestSelection(Long userID, String requestID) throws Exception {
        if (requestID == null || requestID.isEmpty()) {
            return;
        }

        JSONObject userObj = getUserObject(userID);
        if (userObj == null) {
            return;
        }

        JSONObject valueObj = userObj.optJSONObject("value");
        if (valueObj == null) {
            return;
        }

        String userNumber = valueObj.optString("number");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        // A missing selectedPortalID reads as 0, which never equals a real portal, so a switch
        // happens.
        long selectedPortalId = valueObj.optLong("selectedPortalID");
        Long targetPortalId = null;
        try {
            // A non-numeric request ID leaves the target null, and the request is shown on the
            // current portal.
            targetPortalId = MDHSettings.getInstance().getHelpdeskId(Long.valueOf(requestID));
        } catch (NumberFormatException ignore) {
        }

        if (targetPortalId != null && targetPortalId.longValue() != selectedPortalId) {
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.setHelpdeskId(targetPortalId);
                setPortalForUser(userID, userNumber, String.valueOf(targetPortalId), Boolean.FALSE);
                sendMessageToUser(userNumber, bnd.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(targetPortalId)));
                handleViewRequest(requestID, userNumber);
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
            }
            return;
        }

        handleViewRequest(requestID, userNumber);
    }

    /**
     * Looks up an approval chosen from the pending-approvals list, gets its entity, subject and
     * entity ID, and shows it with action buttons. It switches portals the same way as
     * processViewRequestSelection.
     */
    private void processViewApprovalSelection(Long userID, String userNumber, String approvalID) throws Exception {
        if (approvalID == null || approvalID.isEmpty()) {
            return;
        }

        JSONObject userObj = getUserObject(userID);
        if (userObj == null) {
            return;
        }

        SDResourceBundle bnd = new SDResourceBundle(userID);

        long selectedPortalId = userObj.optJSONObject("value").optLong("selectedPortalID");

        JSONArray pendingApprovals = pluginHandler.pendingApprovalsForPlugin(userID);
        JSONObject targetApproval = null;

        for (int i = 0; i < pendingApprovals.length(); i++) {
            JSONObject approval = pendingApprovals.optJSONObject(i);
            // approvalID is the approval record's id, taken from the row id viewApproval_<id>. It
            // is compared as a string.
            if (approval != null && approvalID.equals(approval.optString("id"))) {
                targetApproval = approval;
                break;
            }
        }

        // An approval no longer in the user's pending list gets the no-pending text.
        if (targetApproval == null) {
            sendMessageToUser(userNumber, bnd.getString("bot.pendingapproval.none"));
            return;
        }

        String assocEntity = targetApproval.optString("associated_entity");
        Long entityID = null;
        String approvalSubject = "";

        // Requests use subject and changes use title. Custom modules use the module record's
        // title, and their entity ID stays null when that record is missing.
        if ("request".equals(assocEntity)) {
            approvalSubject = targetApproval.getJSONObject("approval_level").getJSONObject("request").optString("subject");
            entityID = targetApproval.getJSONObject("approval_level").getJSONObject("request").getLong("id");
        } else if ("change".equals(assocEntity)) {
            approvalSubject = targetApproval.getJSONObject("approval_level").getJSONObject(assocEntity).optString("title");
            entityID = targetApproval.getJSONObject("approval_level").getJSONObject(assocEntity).getLong("id");
        } else {
            SDModule sdModule = SDModuleUtil.getModuleDetails(assocEntity);
            if (sdModule != null && sdModule.isCustomModule()) {
                JSONObject approvalLevel = targetApproval.optJSONObject("approval_level");
                JSONObject cmEntityObj = approvalLevel != null ? approvalLevel.optJSONObject(assocEntity) : null;
                if (cmEntityObj != null) {
                    approvalSubject = cmEntityObj.optString("title");
                    entityID = cmEntityObj.optLong("id");
                }
            }
        }

        Long targetPortalId = null;
        try {
            // A null or unknown entity ID causes an error that is swallowed here, so the approval
            // is shown on the current portal.
            targetPortalId = MDHSettings.getInstance().getHelpdeskId(entityID);
        } catch (Exception ignore) {
        }

        if (targetPortalId != null && targetPortalId.longValue() != selectedPortalId) {
            Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.setHelpdeskId(targetPortalId);
                setPortalForUser(userID, userNumber, String.valueOf(targetPortalId), Boolean.FALSE);
                sendMessageToUser(userNumber, bnd.getString("whatsapp.changeinstance", MDHSettings.getInstance().getHelpdeskName(targetPortalId)));
                handleViewApproval(userID, userNumber, entityID, assocEntity, approvalSubject, approvalID);
            } finally {
                MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
            }
            return;
        }

        handleViewApproval(userID, userNumber, entityID, assocEntity, approvalSubject, approvalID);
    }

    /**
     * Sends the approval detail card. The button ids encode what handleButtonReplyMessage needs:
     * the request or change ID for approve_/reject_/approveChange_/rejectChange_, and module name,
     * approval record ID and module record ID for the CM buttons.
     */
    private void handleViewApproval(Long userID, String number, Long entityID, String assocEntity, String approvalSubject, String approvalID) throws Exception {
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        String entityType;

        // Requests and changes get fixed English labels. Custom modules use their entity display
        // key, or the raw name when no entity is found.
        if ("request".equals(assocEntity)) {
            entityType = "Request";
        } else if ("change".equals(assocEntity)) {
            entityType = "Change";
        } else {
            // For custom modules, get display key
            SDModule cmModule = SDModuleUtil.getModuleDetails(assocEntity);
            if (cmModule != null) {
                Entity cmEntity = Entity.getByName(assocEntity);
                entityType = (cmEntity != null) ? cmEntity.getDisplayKey() : assocEntity;
            } else {
                entityType = assocEntity;
            }
        }

        // Asterisks mark WhatsApp bold text, and each field sits in its own paragraph.
        String message = "*" + bnd.getString("sdp.approvals.filter.mypendingapprovals") + "*"
                + "\n\n" + "*" + bnd.getString("sdp.common.id") + "* : #" + entityID
                + "\n\n" + "*" + bnd.getString("common.type") + "* : " + entityType
                + "\n\n" + "*" + bnd.getString("sdp.common.subject") + "* : " + approvalSubject;

        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product", "whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", number);
        interactiveMessage.put("type", "interactive");

        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "button");

        JSONObject bodyText = new JSONObject();
        bodyText.put("text", message);
        interactiveBody.put("body", bodyText);

        JSONArray buttonsArray = new JSONArray();

        JSONObject approveButton = new JSONObject();
        approveButton.put("type", "reply");
        SDModule approveSDModule = SDModuleUtil.getModuleDetails(assocEntity);
        boolean isCustomModuleApproval = (approveSDModule != null && approveSDModule.isCustomModule());
        if ("change".equals(assocEntity)) {
            approveButton.put("reply", new JSONObject().put("id", "approveChange_" + entityID).put("title", bnd.getString("approval.approve")));
        } else if (isCustomModuleApproval) {
            approveButton.put("reply", new JSONObject().put("id", "approveCM_" + assocEntity + "_" + approvalID + "_" + entityID).put("title", bnd.getString("approval.approve")));
        } else {
            approveButton.put("reply", new JSONObject().put("id", "approve_" + entityID).put("title", bnd.getString("approval.approve")));
        }

        JSONObject rejectButton = new JSONObject();
        rejectButton.put("type", "reply");
        if ("change".equals(assocEntity)) {
            rejectButton.put("reply", new JSONObject().put("id", "rejectChange_" + entityID).put("title", bnd.getString("approval.reject")));
        } else if (isCustomModuleApproval) {
            rejectButton.put("reply", new JSONObject().put("id", "rejectCM_" + assocEntity + "_" + approvalID + "_" + entityID).put("title", bnd.getString("approval.reject")));
        } else {
            rejectButton.put("reply", new JSONObject().put("id", "reject_" + entityID).put("title", bnd.getString("approval.reject")));
        }

        buttonsArray.put(approveButton);
        buttonsArray.put(rejectButton);

        // Add "Need Clarification" button only for request approvals
        if ("request".equals(assocEntity)) {
            JSONObject clarificationButton = new JSONObject();
            clarificationButton.put("type", "reply");
            clarificationButton.put("reply", new JSONObject().put("id", "clarification_" + entityID).put("title", bnd.getString("sdp.approve.needclarification")));
            buttonsArray.put(clarificationButton);
        }

        JSONObject actionButtons = new JSONObject();
        actionButtons.put("buttons", buttonsArray);

        interactiveBody.put("action", actionButtons);
        interactiveMessage.put("interactive", interactiveBody);

        JSONObject payload = new JSONObject().put("content", interactiveMessage);

        try {
        	// The card is sent under the default helpdesk. The finally block restores the user's
        	// saved portal, not whatever the thread held before.
        	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

            if (new JSONObject(response).has("error") && (new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token"))) {
                logger.log(Level.INFO, "Invalid access token");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Shows one request with its action buttons. The number is looked up three times, and each
     * lookup reads the mapping again. Any failure in loading or formatting the request sends the
     * no-privilege text.
     */
    private void handleViewRequest(String requestID, String number) throws Exception {
        Long selectedPortalID = getUserObject(number).optJSONObject("value").optLong("selectedPortalID");
        JSONObject userObject = getUserObject(number);
        Long userID = getUserObject(number).optLong("moduleID");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        try {
            JSONObject requestDetails = pluginHandler.getRequestDetails(Long.valueOf(requestID));
            String message = "";

            // A deleted request gets the invalid-ID text and no card.
            if (requestDetails.has("deleted_by")) {
                message = bnd.getString("sdp.request.invalidrequestid.error");
                sendMessageToUser(number, message);
            } else {
                String technician = "";
                // A missing or null technician is shown as not assigned.
                if (requestDetails.has("technician") && requestDetails.optJSONObject("technician") != null) {
                    technician = requestDetails.optJSONObject("technician").optString("name");
                } else {
                    technician = bnd.getString("sdp.request.common.notassigned");
                }

                // Example body end:
                // "<hostedDomain>/WorkOrder.do?woMode=viewWO&woID=42&PORTALID=3", where 3 is the
                // user's saved portal. The getString calls throw if requester, subject or status
                // is missing, which leads to the no-privilege reply.
                message = "*" + bnd.getString("sdp.requests.common.requestid") + "* : #" + requestDetails.optLong("id")
                        + "\n\n" + "*" + bnd.getString("common.requester") + "* : " + requestDetails.getJSONObject("requester").getString("name")
                        + "\n\n" +"*" + bnd.getString("sdp.common.subject") + "* : " + requestDetails.getString("subject")
                        + "\n\n" +"*" + bnd.getString("sdp.requests.common.technician") + "* : " + technician
                        + "\n\n" +"*" + bnd.getString("common.status") + "* : " + requestDetails.getJSONObject("status").optString("name") + "\n"
                        + "\n" + serviceVariables.getJSONObject("hostedDomain").getString("value") + "/WorkOrder.do?woMode=viewWO&woID=" + requestDetails.optLong("id")
                        + "&PORTALID=" + getUserObject(number).optJSONObject("value").optString("selectedPortalID");

                JSONObject interractiveMessage = new JSONObject();
                interractiveMessage.put("messaging_product", "whatsapp");
                interractiveMessage.put("recipient_type", "individual");
                interractiveMessage.put("to", number);
                interractiveMessage.put("type", "interactive");


                JSONObject interactiveBody = new JSONObject();
                interactiveBody.put("type", "button");


                JSONObject bodyText = new JSONObject();
                bodyText.put("text", message);
                interactiveBody.put("body", bodyText);

                JSONArray buttonsArray = new JSONArray();

                JSONObject addNote = new JSONObject();
                addNote.put("type", "reply");
                // Add Notes is always the first button.
                addNote.put("reply", new JSONObject().put("id", "addNote_" + requestID).put("title", bnd.getString("sdp.requests.notes.addnotes.title")));

                buttonsArray.put(addNote);
                
                // Add Attachment appears only when attachMedia is on. Here a missing attachMedia
                // variable throws, unlike in sendRequestCreatedMessage.
                if (serviceVariables.getJSONObject("attachMedia").optBoolean("value")) {
                	
                	JSONObject addAttachmentButton = new JSONObject();
                	addAttachmentButton.put("type", "reply");
                	addAttachmentButton.put("reply", new JSONObject().put("id", "addAttachment_" + requestID).put("title", bnd.getString("sdp.software.license.agreement.addattachment")));
                	
                	buttonsArray.put(addAttachmentButton);
                }
                // Chat with technician is offered only to non-technicians, and only when
                // integration chat is on, support groups are not mandatory, requester chat is
                // enabled and the request has a technician.
                if (!pluginHandler.isTechnician(userObject.optLong("moduleID")) && 
                		serviceVariables.optJSONObject("chat").optBoolean("value") && 
	                		!ChatUtil.getInstance().isSupportGroupMandate() &&
	                			ChatUtil.getInstance().isChatEnabled(userObject.optLong("moduleID"), "Requester") && 
			                		requestDetails.has("technician") && requestDetails.optJSONObject("technician") != null) { 
			                     {
                	JSONObject chatWithTech = new JSONObject();
                	chatWithTech.put("type", "reply");
                	chatWithTech.put("reply", new JSONObject().put("id", "chat_with_tech" + requestID).put("title", bnd.getString("zia.bot.chat.tech")));
                	buttonsArray.put(chatWithTech);
                }
                }

                JSONObject actionButtons = new JSONObject();
                actionButtons.put("buttons", buttonsArray);

                interactiveBody.put("action", actionButtons);
                interractiveMessage.put("interactive", interactiveBody);

                JSONObject payload = new JSONObject().put("content", interractiveMessage);

                try {
                	// Sent under the default helpdesk, then the user's saved portal is restored.
                	// Send failures are only printed.
                	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

                    String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

                    if (response != null) {
                        JSONObject responseObject = new JSONObject(response);
                        JSONObject errorObject = responseObject.optJSONObject("error");

                        if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
                            logger.log(Level.INFO, "Message sending failed, possibly improper access token");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
                }
            }
        } catch (Exception exc) {
            String message = bnd.getString("sdp.common.noprivilege");
            sendMessageToUser(number, message);
        }
    }

    /**
     * Creates a request from the dialog. requestObject is the whole inputRequired map, and subject
     * and description are read from the entry under the user's ID. The entry is removed on every
     * exit, so a failed creation needs a new Create Request.
     */
    private void handleCreateRequest(JSONObject requestObject, String userNumber, Long userID) throws Exception {
        // Ident -  "createReq"
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // chosenTemplate holds a JSON string such as {"id":..,"name":..}. A missing or empty value
        // means the default template.
        String chosenTemplateStr = serviceVariables.has("chosenTemplate") 
                ? serviceVariables.getJSONObject("chosenTemplate").optString("value") 
                : null;
        JSONObject chosenTemplateObj = (chosenTemplateStr == null || chosenTemplateStr.isEmpty()) 
                ? new JSONObject() 
                : new JSONObject(chosenTemplateStr);
        
        // The chosen template is applied only on the default helpdesk. On other portals the
        // portal's default template is used.
        if (!MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk())) {
            chosenTemplateObj = new JSONObject();
        }
        
        String chosenTemplateName = chosenTemplateObj.optString("name", null);
        boolean isDefaultTemplateChosen = (chosenTemplateName == null || "Default Request".equalsIgnoreCase(chosenTemplateName));
        
        // When the default template is in use and disabled for self-service, non-technicians are
        // stopped here with the disabled text.
        if (isDefaultTemplateChosen) {
            String isDefaultTemplateDisabled = ServiceDeskUtil.getInstance().
                    getGlobalConfigParamValue("SSP", "DISABLE_DEFAULT_REQUEST_TEMPLATE");
            
            boolean isTemplateDisabledForUser = isDefaultTemplateDisabled.equals("true") && 
                    !pluginHandler.isTechnician(userID);
            
            if (isTemplateDisabledForUser) {
                sendMessageToUser(userNumber, bnd.getString("common.action.disabled", bnd.getString("common.default.template")));
                inputRequired.remove(String.valueOf(userID));
                return;
            }
        }
        
        boolean skipMandatoryFields = serviceVariables.has("skipMandatoryFields") 
                && serviceVariables.getJSONObject("skipMandatoryFields").optBoolean("value");
        
        String description = (requestObject.optJSONObject(String.valueOf(userID)).optString("description"));
        if (!skipMandatoryFields) {
            // Escaping comes before the newline replacement, so the inserted <br> tags stay
            // markup. Example: "a<b\nc" becomes "a&lt;b<br>c". With skipMandatoryFields on, the
            // text is not escaped.
            description = StringEscapeUtils.escapeHtml4(description);
        }
        description = description.replace("\n", "<br>");
        
        JSONObject reqObj = new JSONObject().put("userID", userID)
                .put("subject", requestObject.optJSONObject(String.valueOf(userID)).optString("subject"));
        
        // An empty description is left out of the payload rather than sent as "".
        if (!description.equals("")) {
            reqObj.put("description", description);
        }
        
        if (!chosenTemplateObj.isEmpty() && chosenTemplateObj.has("id")) {
            reqObj.put("template", chosenTemplateObj.optLong("id"));
        }
        JSONObject responseObj = pluginHandler.handleCreateRequest(reqObj, skipMandatoryFields);
        
        String responseStatus = responseObj.optJSONObject("response_status").optString("status_code");
        
        // Any status other than 2000 sends the first API message, mapped to friendlier text for
        // these cases: too long a description, a disabled template (4012 on field template) and an
        // unavailable template (4001, or 4000 wrapping 4001, on field template).
        if (!responseStatus.equals("2000")) {
            JSONObject firstMessage = responseObj.optJSONObject("response_status")
                    .optJSONArray("messages").optJSONObject(0);
            
            String message = firstMessage.optString("message");
            
            if (message.equals("MORE_THAN_MAX_LENGTH")) {
                message = SDPAPIUtil.getI18NString("whatsapp.descexc");
            } else if (responseStatus.equals("4012") && "template".equals(firstMessage.optString("field"))) {
                message = bnd.getString("sdp.srequest.execute.failure.disabled.template");
            } else if ("template".equals(firstMessage.optString("field")) && 
                    (responseStatus.equals("4001") || 
                    (responseStatus.equals("4000") && firstMessage.optString("status_code").equals("4001")))) {
                message = bnd.getString("sdp.template.not.available");
            }
            
            sendMessageToUser(userNumber, message);
            inputRequired.remove(String.valueOf(userID));
        } else {
            // The new request's id must come back as a string. It is used in the confirmation text
            // and in the button ids.
            String requestID = (String) responseObj.getJSONObject("request").get("id");
            sendRequestCreatedMessage(userNumber, requestID);
            inputRequired.remove(String.valueOf(userID));
        }
    }

    /**
     * Confirms a new request with buttons. Add Attachment (addAttachment_<id>) comes first when
     * enabled, then View Details (viewReq_<id>). Both are handled by handleButtonReplyMessage.
     */
    private void sendRequestCreatedMessage(String userNumber, String requestID) throws Exception { // Tells user the request was created; options - View Details and Add Attachment

        Long selectedPortalID = getUserObject(userNumber).optJSONObject("value").optLong("selectedPortalID");
        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product","whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", userNumber);
        interactiveMessage.put("type", "interactive");

        Long userID = getUserObject(userNumber).optLong("moduleID");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "button");

        JSONObject bodyText = new JSONObject();
        bodyText.put("text", bnd.getString("whatsapp.reqcreated", requestID));
        interactiveBody.put("body", bodyText);

        JSONArray buttonsArray = new JSONArray();

        JSONObject viewDetailsButton = new JSONObject();
        viewDetailsButton.put("type", "reply");
        viewDetailsButton.put("reply", new JSONObject().put("id","viewReq_" + requestID).put("title", bnd.getString("common.viewdetails")));
        // Here a missing attachMedia variable counts as enabled.
        if (!serviceVariables.has("attachMedia") || serviceVariables.getJSONObject("attachMedia").optBoolean("value", true)) {
        	JSONObject addAttachmentButton = new JSONObject();
        	addAttachmentButton.put("type", "reply");
        	addAttachmentButton.put("reply", new JSONObject().put("id", "addAttachment_" + requestID).put("title", bnd.getString("sdp.software.license.agreement.addattachment")));
        	buttonsArray.put(addAttachmentButton);
        }

        buttonsArray.put(viewDetailsButton);

        JSONObject actionButtons = new JSONObject();
        actionButtons.put("buttons", buttonsArray);

        interactiveBody.put("action", actionButtons);

        interactiveMessage.put("interactive", interactiveBody);

        JSONObject payload = new JSONObject().put("content", interactiveMessage);
        try {
        	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

            if (response !=null) {
            	JSONObject responseObject = new JSONObject(response);
            	JSONObject errorObject = responseObject.optJSONObject("error");
				
            	 if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
            		logger.log(Level.INFO, "Message sending failed, possibly improper access token");
            	 }

            }

        } catch (Exception exc) {
            exc.printStackTrace();
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Handles a text message. It resolves the sender, signs in unknown numbers, relays chat, feeds
     * the pending dialog step or runs a slash command, and otherwise shows the command menu.
     * handlePostRequest ignores the return value.
     */
    private JSONObject handleUserMessage(HttpServletRequest request, JSONObject body, String userMessage) throws Exception { // Handles input after user has clicked the respective button for an action
        // Pending input per user is kept in the inputRequired object

        String userNumber = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("from");

        // The mapping is checked again here because unmapped senders never went through the
        // earlier validation. The texts come from SDPAPIUtil because no user bundle exists yet.
        JSONObject userValidationDetails = validateUser(userNumber);
        if (userValidationDetails.optString("result").equals("false")) {
            if (userValidationDetails.has("more_than_one_user") && userValidationDetails.optString("more_than_one_user").equals("true")) {
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("bot.user.morethanone"));
                return new JSONObject().put("status",200);
            }
            sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("bot.user.notmapped"));
            return new JSONObject().put("status",200);
        }

        JSONObject userObject = getUserObject(userNumber);

        // Sign-in for an unknown number. A pending OTP means this text is the code. Otherwise
        // login must be allowed, and then either an OTP is emailed or a sign-in link is sent.
        if (userObject == null) { // If User not mapped
            if (otpRequired.has(getOTPUserID(userNumber)) && otpObject.has(getOTPUserID(userNumber))) { // If OTP for user has been generated

                handleOTPAuthentication(userNumber, userMessage);

                return null;
            }

            boolean isOTPEnabled = serviceVariables.getJSONObject("emailOTP").optBoolean("value");
            // getOTPUserID returns "" for a number with no help-desk user, and Long.valueOf then
            // throws.
            Long userID = Long.valueOf(getOTPUserID(userNumber));

            if (!pluginHandler.isLoginEnabled(userID)) { // If Password Authentication is not enabled
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("bot.login.notenabled"));
                return null;
            }
            if (isOTPEnabled) { // If Email-OTP Authentication is enabled
                handleOTPAuthentication(userNumber, null);

                return null;
            }

            sendSignInCard(request, body, userNumber);
            return null;
                
        }
        
        Long userID = userObject.optLong("moduleID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        // The thread context is set in the same order as in handlePostRequest before any data
        // call.
        pluginHandler.setMDHThreadHelpDesk(userObject.optJSONObject("value").optLong("selectedPortalID"));
        pluginHandler.setMDHThreadUser(userID);
        pluginHandler.loadSDPBotCredential(userID);
        // A false result means a chat with a technician is open: "/end chat" closes it and any
        // other text is forwarded. Text over 2000 characters is refused with a notice.
        if (!pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
            if (userMessage.equals("/end chat")) {
                pluginHandler.endPluginIntegrationChat(userID, serviceName);
                return null;
            } else {
            	JSONObject replyObj = new JSONObject().put("message", userMessage);
            	if(userMessage.length() > 2000) {
            		sendMessageToUser(userNumber, bnd.getString("whatsapp.chatexc"));
                    logger.log(Level.INFO,"Chat message limit exceeded");
            		return new JSONObject().put("status",200);
            	}
                pluginHandler.handlePluginIntegrationChat(userID, replyObj, serviceName);
                return null;
            }
        }
        // A pending entry decides what this text is. Only the inputKey values handled below
        // consume it; other keys fall through to the commands with the entry left in place.
        if (inputRequired.has(String.valueOf(userID))) { // If action requires input from user
            // "/abort" in any case clears the pending step and shows the menu.
            if (userMessage.equalsIgnoreCase("/abort")) {
                inputRequired.remove(String.valueOf(userID));
                sendWelcomeMessage(userNumber);
                return new JSONObject().put("status",200);
            }

            JSONObject userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            String inputKey = userInputObj.optString("inputKey");
            inputRequired.put(String.valueOf(userID), userInputObj);

            // The subject has arrived. The description prompt is skipped when the template has no
            // description field that this user can fill in.
            if (inputKey.equals("descRequired")) { // If subject has been entered by user
                userInputObj.put("subject", userMessage);

                ArrayList fieldsArray = new ArrayList<>();
                // The thread user ID is saved and put back in finally whatever the template lookup
                // does. If the lookup fails, the list stays empty and no description is asked for.
                Long currentUserID = MDHThreadLocal.getUserId();
                try {
                    fieldsArray = WOTemplateUtil.getInstance().getRequesterTemplateFields(null, WOTemplateUtil.getInstance().getDefaultTemplateName());
                    // A template named in IntegCustomise.json replaces the default template's
                    // fields.
                    if (customObject != null && customObject.has("template")) {
                        fieldsArray = WOTemplateUtil.getInstance().getRequesterTemplateFields(null, customObject.optString("template"));
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while getting template fields");
                } finally {
                    MDHThreadLocal.setUserId(currentUserID);
                }
                boolean descriptionFieldExists = false;
                for (int i = 0; i < fieldsArray.size(); i++) {
                    FieldDetail fieldDetail = (FieldDetail) fieldsArray.get(i);
                    // The field counts as fillable when it is editable, or always for technicians.
                    if ("description".equalsIgnoreCase(fieldDetail.getName())) {
                        if (fieldDetail.getEditable()) {
                            descriptionFieldExists = true;
                            break;
                        }
                        if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                            descriptionFieldExists = true;
                            break;
                        }
                    }
                }

                // Example: a template without an editable description field creates the request
                // now with an empty description. Otherwise initiateNodeObject changes the key to
                // createReq and asks for the description.
                if (!descriptionFieldExists) {
                    userInputObj.put("description", "");
                    inputRequired.put(String.valueOf(userID), userInputObj);
                    handleCreateRequest(inputRequired, userNumber, userID);
                } else {
                    initiateNodeObject(userID, userNumber, inputKey);
                }

                return new JSONObject().put("status",200);
            } else if (inputKey.equals("searchSolutions")) {
                // Handle solution search query
                userInputObj.put("searchQuery", userMessage);
                // The query is stored in the entry. handleSearchSolutions then clears the entry on
                // every path except a failed send.
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleSearchSolutions(userID, userNumber, userMessage);
                return new JSONObject().put("status", 200);
            } else if (inputKey.equals("createReq")) { // If description has been entered by user
                // A description already stored in the entry is kept, so the text only fills an
                // empty one.
                if (!userInputObj.has("description")) {
                    userInputObj.put("description", userMessage);
                }
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleCreateRequest(inputRequired, userNumber, userID);
                return new JSONObject().put("status",200);
            } else if (inputKey.equals("addNote")) { // If note has been entered by user
                // The note handler reads content, userID and number from this same entry.
                userInputObj.put("content", userMessage).put("userID", userID).put("number", userNumber);
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleAddNote(inputRequired, userID);
                return new JSONObject().put("status",200);
            } else if (inputKey.equals("approvalAction")) { // If comment has been entered by user
                // Any text becomes the approval comment. The entry must already hold approvalID,
                // action and entity from the button that started the step.
                userInputObj.put("comment", userMessage).put("userID", userID).put("number", userNumber);
                inputRequired.put(String.valueOf(userID), userInputObj);
                handleApprovalAction(userID, userNumber, inputRequired.optJSONObject(String.valueOf(userID)));
                return new JSONObject().put("status",200);
            }
        }

        // Revoking deletes the mapping and returns without the menu.
        if(userMessage.equals("/revoke")) { // If revoke SDP account has been selected
            handleRevokeAction(userID);
			return new JSONObject().put("status",200);
        } else if(userMessage.equals("/disable_notifications")) {
            JSONObject valueObj = getUserObject(userID).optJSONObject("value");
            valueObj.put("notifications",Boolean.FALSE);

            integrationUtil.updateFieldsData(Long.valueOf(getUserObject(userID).optLong("fieldsDataID")),valueObj.toString());

            String message = bnd.getString("common.disabled.success.msg",bnd.getString("sdp.common.notifications"));
            sendMessageToUser(userNumber,message);
            
	    } else if(userMessage.equals("/enable_notifications")) {
        	JSONObject valueObj = getUserObject(userID).optJSONObject("value");
            valueObj.put("notifications",Boolean.TRUE);
	
	        integrationUtil.updateFieldsData(Long.valueOf(getUserObject(userID).optLong("fieldsDataID")),valueObj.toString());
	
            String message = bnd.getString("common.enabled.success.msg",bnd.getString("sdp.common.notifications"));
            sendMessageToUser(userNumber,message);
        }
        
        // Any unmatched text, including a plain greeting, gets the command menu.
        sendWelcomeMessage(userNumber);
        return null;
    }

    /**
     * Deletes the number-to-user mapping. Deletion runs under the default helpdesk, where the
     * mapping is read, and the old portal is restored afterwards. Failures are logged and reported
     * to the user.
     */
    private void handleRevokeAction(Long userID) throws Exception { // Handles revoke SDP account action
        Long selectedPortalID = getUserObject(userID).getJSONObject("value").getLong("selectedPortalID");
        String number = getUserObject(userID).getJSONObject("value").optString("number");

        try {
            Long fieldsDataID = getUserObject(userID).getLong("fieldsDataID");
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId()); // Set to default helpdesk before deleting
            integrationUtil.deleteFieldsData(fieldsDataID);
            sendMessageToUser(number, SDPAPIUtil.getI18NString("bot.user.revoked"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to revoke WhatsApp user mapping for user: " + userID, e);
            sendMessageToUser(number, SDPAPIUtil.getI18NString("common.operation.failed"));
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Runs in two modes. With no pending OTP it emails a new code; this path is reached with otp
     * null. With a pending OTP it compares otp with the stored code. A match saves the mapping and
     * starts portal selection; a mismatch clears the code, so the user must start over.
     */
    private void handleOTPAuthentication(String userNumber, String otp) throws Exception {// Handles user OTP authentication, takes user input as OTP and sends OTP to user's Email

        String otpUserID = getUserDetailsByMobile(userNumber).optString("id");
        SDResourceBundle bnd = new SDResourceBundle(Long.valueOf(otpUserID));

        if (otpRequired.has(getOTPUserID(userNumber)) && otpObject.has(getOTPUserID(userNumber))) { // If OTP For user has already been generated

            String cacheOTP = otpObject.optJSONObject(String.valueOf(otpUserID)).optString("OTP");

            if (cacheOTP.equals(otp)) { // If OTP enetered and OTP in cache match
                // The new mapping starts with selectedPortalID 1 and notifications on.
                // sendPortalSelection then asks the user to pick a portal.
                JSONObject valueObject = new JSONObject().put("number", userNumber).put("selectedPortalID",1l).put("notifications",Boolean.TRUE);

                // The OTP state is cleared only when the mapping is saved. A failed save leaves
                // the code pending, so the same code can be tried again.
                if (integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", otpUserID, valueObject.toString())) {
                    sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("whatsapp.user.identity"));
                    sendPortalSelection(Long.valueOf(otpUserID), userNumber, "");
                    otpObject.remove(otpUserID);
                    otpRequired.remove(otpUserID);
                }
            } else {
                otpObject.remove(otpUserID);
                otpRequired.remove(otpUserID);
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("whatsapp.invalid.otp"));
            }

        } else if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("sdp.common.mail.serverErr"));
        } else {
            String userMail = getUserDetailsByMobile(userNumber).optString("email_id");
            if (userMail.isEmpty()) {
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("tfa.email.not.configured.info"));
            } else {
                String oneTimePassword = pluginHandler.generateOTP(Long.valueOf(otpUserID));
                String userName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(otpUserID));
                String message = bnd.getString("whatsapp.authmessage", userName);

                try {
                    // The code is recorded as pending only after the mail is sent. A failed send
                    // leaves no pending OTP, so the next message tries again.
                    pluginHandler.sendMail(userMail, SDPAPIUtil.getI18NString("bot.otpauth"), bnd.getString("whatsapp.otpmessage", userName, oneTimePassword));
                    sendMessageToUser(userNumber, message);

                    otpRequired.put(otpUserID, true);
                    JSONObject userOTPObj = new JSONObject().put("OTP", oneTimePassword);
                    otpObject.put(otpUserID, userOTPObj);
                } catch (Exception e) {
                    message = SDPAPIUtil.getI18NString("ads.login.twofactor.unable_to_send_mail");
                    sendMessageToUser(userNumber, message);

                    logger.log(Level.INFO, "Unable to send mail -> " + e.getLocalizedMessage());
                }
            }
        }

    }

    /**
     * Returns the help-desk user ID as a string, or "" when the number matches no user. The OTP
     * maps are keyed by this value.
     */
    public String getOTPUserID(String number) throws Exception {
        JSONObject userObject = getUserDetailsByMobile(number);
        return userObject.optString("id");
    }

    /**
     * Decides whether a number may use the bot, and deletes a stale mapping when it may not. It
     * returns {"result": "true"|"false"}, plus more_than_one_user when several users share the
     * number. The lookups run under the plugin's default helpdesk, and the caller's helpdesk is
     * restored in finally.
     */
    private JSONObject validateUser(String userNumber) throws Exception {
        // The saved helpdesk is also the one checked for an expired license below, so the result
        // depends on the portal the thread held before this call.
        Long selectedPortalID = pluginHandler.getMDHThreadHelpDesk();

        try {
            pluginHandler.setMDHThreadHelpDesk(pluginHandler.getPluginDefaultHelpdesk());
            JSONObject userDetails = getUserDetailsByMobile(userNumber);
            JSONObject userObject = getUserObject(userNumber);

            // A number shared by several users is refused, and any existing mapping for it is
            // deleted.
            boolean isMoreThanOneUser = userDetails.has("more_than_one_user") && userDetails.optString("more_than_one_user").equals("true");
            if (isMoreThanOneUser) {
                if (userObject != null) {
                    integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                }
                return new JSONObject().put("more_than_one_user", "true").put("result", "false");
            }

            boolean isUserDetailsNotEmpty = userDetails != null;
            boolean isUserObjectNotNull = userObject != null;
            // The mapping is stale when its moduleID differs from the user the number now resolves
            // to, for example after the number moved to another user.
            boolean isUserIdDifferent = isUserObjectNotNull && isUserDetailsNotEmpty && !(userDetails.optString("id").equals(userObject.optString("moduleID")));
            // When the mapped user in Fields Data differs from the SDP user for this number

            if (isUserDetailsNotEmpty && isUserObjectNotNull && isUserIdDifferent) {
                integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                return new JSONObject().put("result", "false");
            } else if (!isUserDetailsNotEmpty) {
                //When user is not mapped but still present in Fields Data
                if (isUserObjectNotNull) {
                    integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                }
                return new JSONObject().put("result", "false");
            } else if (MDHSettings.getInstance().isLicenseExpiredHelpdesk(selectedPortalID)) {
                //When portal's license expires
                integrationUtil.deleteFieldsData(Long.valueOf(userObject.optLong("fieldsDataID")));
                return new JSONObject().put("result", "false");
            }
            return new JSONObject().put("result", "true");
        } catch (Exception e) {
            logger.log(Level.INFO, "Invalid request from user");
            return new JSONObject().put("result", "false");
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Reads the USER_CONTACT cache first, keyed by number, and falls back to
     * IntegrationUtil.getUserDetails on a cache miss.
     */
    public JSONObject getUserDetailsByMobile(String mobileNumber) throws Exception { // Gets user details by mobile number
        JSONObject userCacheDetails = (JSONObject) CacheUtil.getFromCache("USER_CONTACT");

        if (userCacheDetails != null && userCacheDetails.has(mobileNumber)) {
            return userCacheDetails.optJSONObject(mobileNumber);
        }
        return IntegrationUtil.getInstance().getUserDetails(mobileNumber);
    }

    /**
     * Sends a link button for numbers that cannot use an OTP. The link opens
     * ExternalIntegration.do with serviceName and number, the parameter mapSDPUser reads, and no
     * reply message is sent.
     */
    private void sendSignInCard(HttpServletRequest request, JSONObject body, String userNumber) throws Exception { // If Email-OTP is not enabled, send a SignIn button for authentication

        JSONObject bodyText = new JSONObject();
        bodyText.put("text", SDPAPIUtil.getI18NString("whatsapp.signin"));

        JSONObject action = new JSONObject();
        action.put("name", "cta_url");

        JSONObject parameters = new JSONObject();
        parameters.put("display_text", "Sign In");
        parameters.put("url", serviceVariables.getJSONObject("hostedDomain").getString("value") + "/ExternalIntegration.do?serviceName="+ serviceName + "&number="+userNumber );

        action.put("parameters", parameters);

        // Construct the interactive object
        JSONObject interactive = new JSONObject();
        interactive.put("type", "cta_url");
        interactive.put("body", bodyText);
        interactive.put("action", action);

        // Construct the messageObject JSON object
        JSONObject messageObject = new JSONObject();
        messageObject.put("messaging_product", "whatsapp");
        messageObject.put("recipient_type", "individual");
        messageObject.put("to", userNumber);
        messageObject.put("type", "interactive");
        messageObject.put("interactive", interactive);

        JSONObject payload = new JSONObject().put("content", messageObject);
        // The thread helpdesk is switched to the default helpdesk here and not restored after the
        // send.
        pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
        String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

		if (response != null) {
			JSONObject responseObject = new JSONObject(response);
			JSONObject errorObject = responseObject.optJSONObject("error");

			if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
				logger.log(Level.INFO, "Message sending failed, possibly improper access token");
			}

		}

    }

    /**
     * Sends a WhatsApp CTA message containing the survey URL to the target user.
     * The message is skipped if the service is disabled, the user or URL is missing,
     * or the user has no mapped mobile number.
     */
    public void sendSurvey(JSONObject surveyDetails) throws Exception {
		// Sends a survey link to one user. The user is read from userID and the link from
		// surveyURL in surveyDetails. A null object returns at once.
		if (surveyDetails == null) {
			return;
		}

		JSONObject surveyVars;
		// The enabled check and the variables both come from the default helpdesk. The caller's
		// helpdesk is restored before anything else runs.
		Long currentPortalID = MDHThreadLocal.getHelpdesk();
		try {
			pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
			JSONObject serviceObject = integrationUtil.getIntegrationService(serviceName);
			if (serviceObject == null || !serviceObject.optBoolean("isEnabled")) {
				return;
			}
			surveyVars = integrationUtil.getIntegrationVariables(serviceName);
		} finally {
			pluginHandler.setMDHThreadHelpDesk(currentPortalID);
		}

		// sendSurvey defaults to on when its value is missing.
		if (surveyVars == null || !surveyVars.getJSONObject("sendSurvey").optBoolean("value", true)) {
			return;
		}

		// A userID of -1 or below and an empty URL both stop the send, with only a FINE log entry.
		Long userID = surveyDetails.optLong("userID", -1L);
		String surveyURL = surveyDetails.optString("surveyURL", "");
		if (userID <= 0 || surveyURL.isEmpty()) {
			logger.log(Level.FINE, "Skipping WhatsApp survey send due to missing user or URL");
			return;
		}

		// A user without a mapping or a number is skipped quietly. Surveys go only to numbers
		// linked through sign-in.
		JSONObject userObject = getUserObject(userID);
		if (userObject == null || !userObject.has("value")) {
			logger.log(Level.FINE, "Skipping WhatsApp survey send as user mapping not available: {0}", userID);
			return;
		}

		JSONObject userValue = userObject.optJSONObject("value");
		String number = (userValue != null) ? userValue.optString("number") : "";
		if (number == null || number.trim().isEmpty()) {
			logger.log(Level.FINE, "Skipping WhatsApp survey send as user has no number mapped: {0}", userID);
			return;
		}

		String surveyMessage = SDPAPIUtil.getI18NString("sdp.reports.surveyDetails.introduction");
		JSONObject bodyText = new JSONObject().put("text", surveyMessage);

		JSONObject parameters = new JSONObject();
		parameters.put("display_text", SDPAPIUtil.getI18NString("sdp.admin.survey.attend"));
		parameters.put("url", surveyURL);

		JSONObject action = new JSONObject();
		action.put("name", "cta_url");
		action.put("parameters", parameters);

		JSONObject interactive = new JSONObject();
		interactive.put("type", "cta_url");
		interactive.put("body", bodyText);
		interactive.put("action", action);

		JSONObject messageObject = new JSONObject();
		messageObject.put("messaging_product", "whatsapp");
		messageObject.put("recipient_type", "individual");
		messageObject.put("to", number);
		messageObject.put("type", "interactive");
		messageObject.put("interactive", interactive);

		JSONObject payload = new JSONObject().put("content", messageObject);
		// A thread with no helpdesk falls back to the default helpdesk, so the finally block never
		// sets null.
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		if (currentHelpdeskId == null) {
			currentHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
		try {
			pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
			String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
			if (response != null && !response.isEmpty()) {
				JSONObject responseObject = new JSONObject(response);
				if (responseObject.has("error") && responseObject.optJSONObject("error").optString("message").equals("Malformed access token")) {
					logger.log(Level.INFO, "Invalid access token");
				}
			}
		} catch (Exception ex) {
			// Send failures are logged as warnings and not thrown, so a failed survey never
			// affects the caller.
			logger.log(Level.WARNING, "Failed to send WhatsApp survey for user: " + userID, ex);
		} finally {
			pluginHandler.setMDHThreadHelpDesk(currentHelpdeskId);
		}
	}

    /**
     * Lists the user's open requests as list rows with ids viewReq_<id>. A row's title is the
     * request ID and its description the shortened subject.
     */
    public void sendOpenRequestsCard(Long userID, String number, String nextRequestButton) throws Exception { // Sends open requests as a list

        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        JSONObject openRequests = pluginHandler.openRequestsForPlugin(userID);
        JSONArray requestsArray = openRequests.optJSONArray("requests");
        if (requestsArray == null || requestsArray.length() == 0) {
            sendMessageToUser(number, bnd.getString("bot.openreq.none"));
            return;
        }

        JSONArray rows = new JSONArray();
        // At most ten rows are built; further open requests are left out of the card.
        int maxRows = Math.min(requestsArray.length(), 10);
        for (int i = 0; i < maxRows; i++) {
            JSONObject request = requestsArray.optJSONObject(i);
            if (request == null) {
                continue;
            }
            String requestID = request.optString("id");
            if (requestID == null || requestID.isEmpty()) {
                continue;
            }

            String subject = request.optString("subject");
            String description = subject.trim();
            // Subjects longer than 24 characters are cut to 21 characters plus "...". Example: a
            // 30-character subject becomes at most 24 characters, fewer if the cut ends in spaces.
            if (description.length() > 24) {
                description = description.substring(0, 21).trim() + "...";
            }
            rows.put(createRow("viewReq_" + requestID, requestID, bnd.getString("sdp.common.subject") + ": " + description));
        }

        // Rows without an id are skipped, so every request may drop out and trigger the none text.
        if (rows.length() == 0) {
            sendMessageToUser(number, bnd.getString("bot.openreq.none"));
            return;
        }

        JSONObject content = new JSONObject();
        content.put("messaging_product", "whatsapp");
        content.put("recipient_type", "individual");
        content.put("to", number);
        content.put("type", "interactive");

        JSONObject interactive = new JSONObject();
        interactive.put("type", "list");

        JSONObject header = new JSONObject();
        header.put("type", "text");
        header.put("text", bnd.getString("sdp.requests.viewrequest.myopenrequests"));
        interactive.put("header", header);

        JSONObject body = new JSONObject();
        body.put("text", bnd.getString("dre.choose.request") + " \uD83D\uDC47");
        interactive.put("body", body);

        JSONObject action = new JSONObject();
        action.put("button", bnd.getString("sdp.requests.viewrequest.openrequests"));

        JSONObject section = new JSONObject();
        section.put("title", bnd.getString("sdp.requests.viewrequest.openrequests"));
        section.put("rows", rows);

        JSONArray sections = new JSONArray();
        sections.put(section);
        action.put("sections", sections);

        interactive.put("action", action);
        content.put("interactive", interactive);

        JSONObject payload = new JSONObject().put("content", content);

        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

            if (response != null) {
                JSONObject responseObject = new JSONObject(response);
                JSONObject errorObject = responseObject.optJSONObject("error");

                if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
                    logger.log(Level.INFO, "Message sending failed, possibly improper access token");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

    /**
     * Shows one portal at a time with a Select button and a Next button. Example: portals [5, 7,
     * 9] in set order. "" shows 5 with Next id nextPortal_7. Then 7 shows with nextPortal_9, and 9
     * shows with nextPortal_null, which the button handler turns back into "". Only portals that
     * are both accessible and licensed are listed.
     */
    public void sendPortalSelection(Long userID, String userNumber, String nextPortalButton) throws Exception {
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        Map<Long, String> portalMap = pluginHandler.getPluginUserPortals(userID);
        Set<Long> portalSet = new HashSet<>(portalMap.keySet());
        // The intersection keeps portals the user belongs to that also have a production or trial
        // license. The list order is the HashSet's iteration order, not sorted.
        portalSet.retainAll(pluginHandler.getPluginUserProductionPortals().keySet());

        List<Long> portalList = new ArrayList<>(portalSet);

        int portalIndex = 0;
        // "" and the literal "-1L" both start at the first portal. Any other value is the portal
        // ID to show next.
        if (!"-1L".equals(nextPortalButton) && !"".equals(nextPortalButton)) {
            portalIndex = portalList.indexOf(Long.parseLong(nextPortalButton));
        }

        String portalID1 = null;
        String portalID2 = null;

        String portalName = "";

        // With no portals, portalID1 stays null and the Select button's id becomes setPortal_null,
        // which setPortalForUser rejects as invalid.
        if (portalIndex < portalList.size()) {
            portalID1 = String.valueOf(portalList.get(portalIndex));
            portalName = portalMap.get(portalList.get(portalIndex));
        }

        if (portalIndex + 1 < portalList.size()) {
            portalID2 = String.valueOf(portalList.get(portalIndex + 1));
        }

        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product", "whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", userNumber);
        interactiveMessage.put("type", "interactive");

        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "button");

        JSONObject bodyText = new JSONObject();
        bodyText.put("text", "*" + bnd.getString("sdp.esm.mandatory.choose.instance") + "*\n\n" + portalName);
        interactiveBody.put("body", bodyText);

        JSONArray buttonsArray = new JSONArray();

        JSONObject viewDetailsButton = new JSONObject();
        viewDetailsButton.put("type", "reply");
        viewDetailsButton.put("reply", new JSONObject().put("id", "setPortal_" + portalID1).put("title", bnd.getString("whatsapp.selpotal")));

        JSONObject nextRequestButtonObj = new JSONObject();
        nextRequestButtonObj.put("type", "reply");
        nextRequestButtonObj.put("reply", new JSONObject().put("id", "nextPortal_" + portalID2).put("title", bnd.getString("whatsapp.nextportal")));

        buttonsArray.put(viewDetailsButton);
        buttonsArray.put(nextRequestButtonObj);

        JSONObject actionButtons = new JSONObject();
        actionButtons.put("buttons", buttonsArray);

        interactiveBody.put("action", actionButtons);

        interactiveMessage.put("interactive", interactiveBody);

        JSONObject payload = new JSONObject().put("content", interactiveMessage);
        try {
        	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

            if (response != null) {
                JSONObject responseObject = new JSONObject(response);
                JSONObject errorObject = responseObject.optJSONObject("error");

                if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
                    logger.log(Level.INFO, "Message sending failed, possibly improper access token");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }

	/**
	 * Lists pending approvals with row ids viewApproval_<approval record id>, which
	 * processViewApprovalSelection resolves. The title is the shortened subject and the
	 * description the entity type and ID.
	 */
	public void sendPendingApprovalsCard(Long userID, String number, String nextApprovalButton) throws Exception { // Sends pending approvals as a list

		Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
		SDResourceBundle bnd = new SDResourceBundle(userID);

		JSONArray pendingApprovials = pluginHandler.pendingApprovalsForPlugin(userID);

		int length = pendingApprovials.length();
		// Purchase requests, purchase orders and releases are removed. Walking backwards keeps the
		// index of every item not yet visited unchanged when one is removed.
		for (int i = length-1 ; i >=0 ; i--){
			JSONObject approval = pendingApprovials.getJSONObject(i);
			String associatedEntity = approval.optString("associated_entity");
			if("purchase_request".equals(associatedEntity) || "purchase_order".equals(associatedEntity) || "release".equals(associatedEntity)){
				pendingApprovials.remove(i);
			}
		}

		if (pendingApprovials.isEmpty() || pendingApprovials.length() == 0) {
			sendMessageToUser(number, bnd.getString("bot.pendingapproval.none"));
			return;
		}

		JSONArray rows = new JSONArray();
		// Only the first ten remaining approvals become rows.
		int maxRows = Math.min(pendingApprovials.length(), 10);

		for (int i = 0; i < maxRows; i++) {
			JSONObject approval = pendingApprovials.optJSONObject(i);
			if (approval == null) {
				continue;
			}

			String approvalID = approval.optString("id");
			if (approvalID == null || approvalID.isEmpty()) {
				continue;
			}

			String assocEntity = approval.optString("associated_entity");
			Long entityID = null;
			String approvalSubject = "";
			String entityType = "";

			// Requests use subject and changes use title. Custom modules use their display key and
			// module-record title, and other entities keep an empty type and a null ID.
			if ("request".equals(assocEntity)) {
				entityType = bnd.getString("common.request");
				approvalSubject = approval.getJSONObject("approval_level").getJSONObject("request").optString("subject");
				entityID = approval.getJSONObject("approval_level").getJSONObject("request").getLong("id");
			} else if ("change".equals(assocEntity)) {
				entityType = bnd.getString("sdp.common.change");
				approvalSubject = approval.getJSONObject("approval_level").getJSONObject(assocEntity).optString("title");
				entityID = approval.getJSONObject("approval_level").getJSONObject(assocEntity).getLong("id");
			} else {
				SDModule sdModule = SDModuleUtil.getModuleDetails(assocEntity);
				if (sdModule != null && sdModule.isCustomModule()) {
					Entity cmEntity = Entity.getByName(assocEntity);
					entityType = (cmEntity != null) ? cmEntity.getDisplayKey() : assocEntity;
					JSONObject cmEntityObj = (approval.optJSONObject("approval_level") != null)
							? approval.optJSONObject("approval_level").optJSONObject(assocEntity) : null;
					if (cmEntityObj != null) {
						approvalSubject = cmEntityObj.optString("title");
						entityID = cmEntityObj.optLong("id");
					}
				}
			}

			// An empty subject is replaced by the generic subject label before shortening. The
			// "#<id>" fallback applies only when the label itself is empty.
			if (approvalSubject == null || approvalSubject.trim().isEmpty()) {
				approvalSubject = bnd.getString("sdp.common.subject");
			}

			String title = approvalSubject.trim();
			if (title.length() > 24) {
				title = title.substring(0, 21).trim() + "...";
			}
			if (title.isEmpty()) {
				title = "#" + entityID;
			}

			String description = entityType + " " + bnd.getString("sdp.common.id") + " : #" + entityID;
			// The row id carries the approval record ID, not the entity ID, so the detail lookup
			// matches on the approval itself.
			rows.put(createRow("viewApproval_" + approvalID, title, description));
		}

		if (rows.length() == 0) {
			sendMessageToUser(number, bnd.getString("bot.pendingapproval.none"));
			return;
		}

		JSONObject content = new JSONObject();
		content.put("messaging_product", "whatsapp");
		content.put("recipient_type", "individual");
		content.put("to", number);
		content.put("type", "interactive");

		JSONObject interactive = new JSONObject();
		interactive.put("type", "list");

		JSONObject header = new JSONObject();
		header.put("type", "text");
		header.put("text", bnd.getString("sdp.approvals.filter.mypendingapprovals"));
		interactive.put("header", header);

		JSONObject body = new JSONObject();
		body.put("text", bnd.getString("whatsapp.chooseapp") + " \uD83D\uDC47");
		interactive.put("body", body);

		JSONObject action = new JSONObject();
		action.put("button", bnd.getString("common.viewdetails"));

		JSONObject section = new JSONObject();
		section.put("title", bnd.getString("zia.bot.pending.approvals"));
		section.put("rows", rows);

		JSONArray sections = new JSONArray();
		sections.put(section);
		action.put("sections", sections);

		interactive.put("action", action);
		content.put("interactive", interactive);

		JSONObject payload = new JSONObject().put("content", content);

		try {
			pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

			String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

			if (new JSONObject(response).has("error")
                    && (new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token"))) {
            	logger.log(Level.INFO, "Invalid access token");
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
		}
	}

    /**
     * Finds the mapping whose number field equals this number, reading under the default helpdesk.
     * It returns null on any error and restores the thread helpdesk either way.
     */
    public JSONObject getUserObject(String userNumber) throws Exception {
        Long selectedPortalID = MDHThreadLocal.getHelpdesk();

        try {
        	MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            return integrationUtil.getFieldsData(serviceName,"user", "number", userNumber);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
        	MDHThreadLocal.setHelpdeskId(selectedPortalID);
        }
    }

    /**
     * Finds the mapping stored under this user ID, under the default helpdesk, with the same
     * null-on-error and restore rules.
     */
    public JSONObject getUserObject(Long userID) throws Exception {
        Long selectedPortalID = MDHThreadLocal.getHelpdesk();

        try {
        	MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            return integrationUtil.getFieldsData(serviceName,"user", userID.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
        	MDHThreadLocal.setHelpdeskId(selectedPortalID);
        }
    }

    /**
     * Dispatches list-row replies by id. The ids are fixed names from the welcome menu or prefixes
     * from the list cards. An active chat, where the check is false, forwards the row title as a
     * chat message instead.
     */
    private void handleInteractiveMessage(String id, String title, JSONObject interactiveObj, JSONObject body, Long userID) throws Exception { // Handles input by all reply actions except button replies
        String fromNumber = body.optJSONArray("entry").optJSONObject(0).optJSONArray("changes").optJSONObject(0).optJSONObject("value").optJSONArray("messages").optJSONObject(0).optString("from");

        pluginHandler.setMDHThreadHelpDesk(getUserObject(userID).optJSONObject("value").optLong("selectedPortalID"));
        pluginHandler.loadSDPBotCredential(userID);
        pluginHandler.setMDHThreadUser(userID);

        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject userObj = getUserObject(userID);

        if (!pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
            JSONObject replyObj = new JSONObject().put("message", title);
            pluginHandler.handlePluginIntegrationChat(userID, replyObj, serviceName);

        } else if (id.contains("viewReq_")) { // Check if View Request Option was clicked
            String requestID = StringUtil.getInstance().replaceSomeString(id, "viewReq_", "");
            processViewRequestSelection(userID, requestID);

        } else if (id.contains("viewSolution_")) { // Check if View Solution Option was clicked
            String solutionID = StringUtil.getInstance().replaceSomeString(id, "viewSolution_", "");
            handleViewSolution(solutionID, userObj.optJSONObject("value").optString("number"), userID);

        } else if (id.equalsIgnoreCase("create_request")) { // Check if Create Request Option was clicked
            // The same template gate as in handleCreateRequest runs before the subject is asked,
            // so a blocked user is stopped before typing anything.
            String chosenTemplateStr = serviceVariables.has("chosenTemplate") 
                    ? serviceVariables.getJSONObject("chosenTemplate").optString("value") 
                    : null;
            JSONObject chosenTemplateObj = (chosenTemplateStr == null || chosenTemplateStr.isEmpty()) 
                    ? new JSONObject() 
                    : new JSONObject(chosenTemplateStr);
            
            if (!MDHSettings.getInstance().getDefaultHelpdeskId().equals(MDHThreadLocal.getHelpdesk())) {
                chosenTemplateObj = new JSONObject();
            }
            
            String chosenTemplateName = chosenTemplateObj.optString("name", null);
            boolean isDefaultTemplateChosen = (chosenTemplateName == null || "Default Request".equalsIgnoreCase(chosenTemplateName));
            
            if (isDefaultTemplateChosen) {
                String isDefaultTemplateDisabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SSP", "DISABLE_DEFAULT_REQUEST_TEMPLATE");
                boolean isTemplateDisabledForUser = isDefaultTemplateDisabled.equals("true") && !pluginHandler.isTechnician(userID);
                if (isTemplateDisabledForUser) {
                    sendMessageToUser(fromNumber, bnd.getString("common.action.disabled", bnd.getString("common.default.template")));
                    return;
                }
            }
            
            // Sets the dialog to expect a subject; see initiateNodeObject.
            initiateNodeObject(userID, fromNumber, "subRequired");
        } else if (id.equalsIgnoreCase("open_requests")) { // Check if Open Requests Option was clicked
            // Open requests are fetched once here and again inside sendOpenRequestsCard.
            if(pluginHandler.openRequestsForPlugin(userID).getJSONArray("requests").isEmpty()) {
                sendMessageToUser(fromNumber, bnd.getString("bot.openreq.none"));
            } else {
                sendOpenRequestsCard(userID, fromNumber, "");
            }
        } else if (id.equalsIgnoreCase("pending_approvals")) { // Check if Pending Approvals Option was clicked
            sendPendingApprovalsCard(userID,fromNumber,"");
        } else if (id.equalsIgnoreCase("search_solutions")) { // Check if Search Solutions Option was clicked
            initiateNodeObject(userID, fromNumber, "getSolutionInput");
        } else if (id.contains("viewApproval_")) {
            String approvalID = StringUtil.getInstance().replaceSomeString(id, "viewApproval_", "");
            processViewApprovalSelection(userID, fromNumber, approvalID);
        } else if (id.equalsIgnoreCase("change_instance")) {
            sendPortalSelection(userID, fromNumber, "");
        } else if (id.equalsIgnoreCase("chat_with_tech")) {
            // The menu's chat entry starts a chat without a linked request.
            handleStartChat(userID);
        }
    }

    /**
     * Sends a prompt and advances the user's dialog step. subRequired and getSolutionInput start a
     * new entry (descRequired and searchSolutions). descRequired, noteRequired and commentRequired
     * change the existing entry's key to createReq, addNote or approvalAction, so that entry must
     * already exist.
     */
    private void initiateNodeObject(Long userID,String fromNumber, String inputKey) throws Exception {
        // The portal to restore after sending is read from the mapping of the number.
        Long selectedPortalID = getUserObject(fromNumber).optJSONObject("value").optLong("selectedPortalID");
        JSONObject userInputObj = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(userID);

        JSONObject textObject = new JSONObject();
        textObject.put("preview_url", false);
        // The subject is kept; only inputKey changes, so handleCreateRequest later finds both
        // subject and description.
        if (inputKey.equals("descRequired")) {
            textObject.put("body", bnd.getString("whatsapp.enterdesc"));
            userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            userInputObj.put("inputKey", "createReq");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("subRequired")) {
            // A new entry replaces any earlier pending step, so starting Create Request drops an
            // unfinished note or comment.
            textObject.put("body", bnd.getString("whatsapp.entersub"));
            userInputObj = new JSONObject().put("inputKey", "descRequired");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("noteRequired")) {
            textObject.put("body", bnd.getString("whatsapp.addnote"));
            userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            userInputObj.put("inputKey", "addNote");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("commentRequired")) {
            textObject.put("body", bnd.getString("whatsapp.entercom"));
            userInputObj = inputRequired.optJSONObject(String.valueOf(userID));
            userInputObj.put("inputKey", "approvalAction");
            inputRequired.put(String.valueOf(userID), userInputObj);
        } else if (inputKey.equals("getSolutionInput")) {
            textObject.put("body", bnd.getString("sdp.solutions.header.search.jserror"));
            userInputObj.put("inputKey", "searchSolutions");
            inputRequired.put(String.valueOf(userID), userInputObj);
        }
        JSONObject messageObject = new JSONObject();
        messageObject.put("messaging_product", "whatsapp");
        messageObject.put("recipient_type", "individual");
        messageObject.put("to", fromNumber);
        messageObject.put("type", "text");
        messageObject.put("text", textObject);

        JSONObject payload = new JSONObject().put("content", messageObject);
        try {
        	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

            if (response != null) {
                JSONObject responseObject = new JSONObject(response);
                JSONObject errorObject = responseObject.optJSONObject("error");

                if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
                    logger.log(Level.INFO, "Message sending failed, possibly improper access token");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }

    }
    /**
     * Starts a chat with no request linked.
     */
    private void handleStartChat(Long userID) throws Exception {
		handleStartChat(userID, null);
	}

	/**
	 * Opens a chat with a technician, optionally linked to a request, and replies with the
	 * outcome. The chat switch is read from the default helpdesk's configuration. Technicians,
	 * mandatory support groups and the chat limit each get their own text.
	 */
	private void handleStartChat(Long userID, Long requestID) throws Exception {
        String replyText = null;
        JSONObject configuration = null;
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            configuration = integrationUtil.getIntegrationServiceConfiguration("whatsapp");
        } finally {
            pluginHandler.setMDHThreadHelpDesk(currentPortalID);
        }
        SDResourceBundle bnd = new SDResourceBundle(userID);
        if (configuration.optJSONObject("chat").optBoolean("value")) {
            // True here means no chat is open, so a new one may start. False gives the
            // maximum-chat-count warning.
            if (pluginHandler.getPluginIntegrationChatID(userID, serviceName)) {
                if (ChatUtil.getInstance().isSupportGroupMandate()) {
                    replyText = bnd.getString("whatsapp.groupmandate");
                } else if (ServiceDeskUtil.getInstance().isTechnicianCheck(userID)) {
                    replyText = bnd.getString("bot.chat.user.error");
                } else {
					JSONObject inputObj = new JSONObject().put("message", "Chat from WhatsApp");
					if (requestID != null) {
						inputObj.put("request", requestID);
					}
					JSONObject responseObj = pluginHandler.handlePluginIntegrationChat(userID, inputObj, serviceName);
					// The reply is the chat's message, or the text of an action reply. When
					// neither exists, the invalid-request text is sent.
					if (responseObj != null) {
						if (responseObj.has("message")) {
							replyText = responseObj.getString("message");
						} else if (responseObj.has("action")) {
							replyText = responseObj.optString("text");
						}
					}
					if (replyText == null || replyText.isEmpty()) {
						replyText = bnd.getString("bot.chat.request.invalid");
					}
				}
            } else {
                replyText = bnd.getString("api.chat.maximum.count.warning.message");
            }
        } else {
            replyText = bnd.getString("api.channel.chat.disabled");
        }
        sendMessageToUser(getUserObject(userID).optJSONObject("value").optString("number"), replyText);
    }
    
    /**
     * Marks the incoming message as read and shows a typing indicator. An empty id sends nothing.
     * Failures are logged only, so message handling goes on.
     */
    private void sendTypingIndicator(String messageId) throws Exception {
        if (messageId == null || messageId.isEmpty()) {
            return;
        }
        JSONObject typingIndicator = new JSONObject();
        typingIndicator.put("messaging_product", "whatsapp");
        typingIndicator.put("status", "read");
        typingIndicator.put("message_id", messageId);
        typingIndicator.put("typing_indicator", new JSONObject().put("type", "text"));
        
        JSONObject payload = new JSONObject().put("content", typingIndicator);
        // A thread with no helpdesk falls back to the default helpdesk, so the restore in finally
        // never sets null.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        if (currentHelpdeskId == null) {
            currentHelpdeskId = MDHSettings.getInstance().getDefaultHelpdeskId();
        }
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (response != null && !response.isEmpty()) {
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.has("error") && responseObject.optJSONObject("error").optString("message").equals("Malformed access token")) {
                    logger.log(Level.INFO, "Invalid access token");
                }
            }
        } 
        catch (Exception exc) {
            logger.log(Level.WARNING, "Failed to send typing indicator for message id: " + messageId, exc);
        } finally {
            pluginHandler.setMDHThreadHelpDesk(currentHelpdeskId);
        }
    }

    /**
     * Sends plain text to a number. The thread helpdesk is set to the default helpdesk for the
     * send and then to the number's saved portal, or to the default helpdesk for unknown numbers.
     */
    public void sendMessageToUser(String fromNumber, String replyMessage) throws Exception {
        Long selectedPortalID = null;
        if(getUserObject(fromNumber) != null) {
			selectedPortalID = getUserObject(fromNumber).optJSONObject("value").optLong("selectedPortalID");

		} else {
			selectedPortalID = MDHSettings.getInstance().getDefaultHelpdeskId();
		}
        JSONObject textObject = new JSONObject();
        // Link previews are off, so URLs in replies appear as plain text.
        textObject.put("preview_url", false);
        textObject.put("body", replyMessage);

        JSONObject messageObject = new JSONObject();
        messageObject.put("messaging_product", "whatsapp");
        messageObject.put("recipient_type", "individual");
        messageObject.put("to", fromNumber);
        messageObject.put("type", "text");
        messageObject.put("text", textObject);

        JSONObject payload = new JSONObject().put("content", messageObject);
        try {
        	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

            if (response != null) {
                JSONObject responseObject = new JSONObject(response);
                JSONObject errorObject = responseObject.optJSONObject("error");

                if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
                    logger.log(Level.INFO, "Message sending failed, possibly improper access token");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }

    }

   /**
    * Sends the command menu as a list. Each row id is handled by handleInteractiveMessage:
    * create_request, search_solutions, open_requests, pending_approvals, change_instance and
    * chat_with_tech.
    */
   private void sendWelcomeMessage(String toNumber) throws Exception {
	   Long selectedPortalID = getUserObject(toNumber).optJSONObject("value").optLong("selectedPortalID");
	   // The user ID comes from the directory by number, while the greeting and bundle use the
	   // mapping's moduleID. Both are expected to be the same user.
	   Long userID = Long.valueOf(getOTPUserID(toNumber));
	   JSONObject userObject = getUserObject(toNumber);

	   SDResourceBundle bnd = new SDResourceBundle(Long.valueOf(userObject.optLong("moduleID")));

	   String userName = pluginHandler.getUsernameForID(userObject.optLong("moduleID"));

	   JSONObject content = new JSONObject();

	   content.put("messaging_product", "whatsapp");
	   content.put("recipient_type", "individual");
	   content.put("to", toNumber);
	   content.put("type", "interactive");

	   JSONObject interactive = new JSONObject();
	   interactive.put("type", "list");

	   JSONObject header = new JSONObject();
	   header.put("type", "text");
	   header.put("text", bnd.getString("common.hi", userName) + " \uD83D\uDC4B");
	   interactive.put("header", header);

	   JSONObject body = new JSONObject();
	   body.put("text", bnd.getString("zia.bot.start.title"));
	   interactive.put("body", body);

	   JSONObject action = new JSONObject();
	   action.put("button", "Bot Commands");

	   JSONArray sections = new JSONArray();
	   JSONObject botCommandsSection = new JSONObject();
	   botCommandsSection.put("title", "Bot Commands");

	   JSONArray rows = new JSONArray();
	   // Rows depend on roles: creating and viewing requests need the matching role. Solutions
	   // need ViewSolutions, and requesters also need solutions not hidden from them. Pending
	   // approvals and change instance are always shown.
	   if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
		   rows.put(createRow("create_request", bnd.getString("sdp.kbs.createReq"), null));
	   }
	   Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance().getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
	   if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", userID) && (ServiceDeskUtil.getInstance().isTechnicianCheck(userID) || !isHideSolutionForUser)) {
		   rows.put(createRow("search_solutions", bnd.getString("sdp.requests.viewrequest.lookresolution"), null));
	   }
	   if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
		   rows.put(createRow("open_requests", bnd.getString("sdp.requests.viewrequest.myopenrequests"), null));
	   }
	   rows.put(createRow("pending_approvals", bnd.getString("zia.bot.pending.approvals"), null));
	   rows.put(createRow("change_instance", bnd.getString("whatsapp.changeportal"), null));
	   // The chat row needs a non-technician, integration chat on, requester chat enabled, no
	   // mandatory support group and new-request chat enabled.
	   if (!pluginHandler.isTechnician(userObject.optLong("moduleID")) && serviceVariables.getJSONObject("chat").optBoolean("value") && 
			   			ChatUtil.getInstance().isChatEnabled(userID,"Requester") && !ChatUtil.getInstance().isSupportGroupMandate() && ChatUtil.getInstance().getIsNewReqChatEnabled()) {
		    rows.put(createRow("chat_with_tech", bnd.getString("zia.bot.chat.tech"), null));
	   }

	   botCommandsSection.put("rows", rows);
	   sections.put(botCommandsSection);
	   action.put("sections", sections);
	   interactive.put("action", action);
	   content.put("interactive", interactive);

	   JSONObject payload = new JSONObject().put("content", content);

	   try {
		   pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

		   String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

		   if (response != null) {
			   JSONObject responseObject = new JSONObject(response);
			   JSONObject errorObject = responseObject.optJSONObject("error");

			   if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
				   logger.log(Level.INFO, "Message sending failed, possibly improper access token");
			   }
		   }
	   } catch (Exception ex) {
		   ex.printStackTrace();
	   } finally {
		   pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
	   }

   }

    /**
     * Builds one list row. When description is null, org.json drops the key, so menu rows have
     * only id and title.
     */
    private JSONObject createRow(String id, String title, String description) {
        JSONObject row = new JSONObject();
        row.put("id", id);
        row.put("title", title);
        row.put("description", description);
        return row;
    }

    /**
     * Checks the HMAC-SHA256 of the raw body, keyed with appSecret. It is written as "sha256="
     * plus lowercase hex and compared with the header. A missing header, a missing appSecret or
     * any crypto error gives false.
     */
    private boolean validateRequest(HttpServletRequest request, String body) { // Hashes received body with appSecret; request is valid if it matches the X-Hub-Signature-256 header

        String xHubSignature = request.getHeader("X-Hub-Signature-256");

        String appSecret = serviceVariables.getJSONObject("appSecret").getString("value");

        try {
            String algorithm = "HmacSHA256";

            Mac mac = Mac.getInstance(algorithm);
            SecretKeySpec secretKey = new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), algorithm);
            mac.init(secretKey);

            byte[] signatureBytes = mac.doFinal(body.getBytes(StandardCharsets.UTF_8));
            // The digest is 32 bytes, so the text is "sha256=" followed by 64 hex characters. The
            // comparison is exact and case-sensitive.
            String calculatedSignature = "sha256=" + byteArrayToHexString(signatureBytes);

            if (!(calculatedSignature.equals(xHubSignature))) {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;

        }
        return true;
    }

    /**
     * Two lowercase hex digits per byte; negative bytes format as unsigned. Example: bytes {0x0a,
     * -1} give "0aff".
     */
    private String byteArrayToHexString(byte[] bytes) {

        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Links a signed-in user to the number parameter of the request. Nothing is saved when the
     * number or the user is already linked. On success it starts portal selection and returns
     * true. Any failure, or an existing link, returns false.
     */
    public boolean mapSDPUser(Long userID, HttpServletRequest request) { // Maps the SDP user to the WhatsApp number from the sign-in request
        try {
            JSONObject userObject = getUserObject(request.getParameter("number"));
            if (userObject == null) {
                if (getUserObject(userID) == null) {
                    // The new mapping starts with portal 1 and notifications on, the same as after
                    // OTP sign-in.
                    JSONObject valueObject = new JSONObject().put("number", request.getParameter("number")).put("selectedPortalID", 1).put("notifications",Boolean.TRUE);
                    Long currentPortal = pluginHandler.getMDHThreadHelpDesk();
                    // The save runs under the plugin's default helpdesk, and the caller's helpdesk
                    // is restored in finally.
                    pluginHandler.setMDHThreadHelpDesk(pluginHandler.getPluginDefaultHelpdesk());
                    try {
                        if (integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", userID.toString(), valueObject.toString())) {
                            sendPortalSelection(userID, request.getParameter("number"),"");
                            return true;
                        }
                    } finally {
                    	pluginHandler.setMDHThreadHelpDesk(currentPortal);
                    }
                }
            } else {
                logger.info("SDP User already mapped to the service");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }

        return false;
    }

    /**
     * Notifies a user about a request event. req-approval and req-assign get a text with a View
     * Details button (viewReq_<module_id>). Nothing is sent when the service is disabled, when
     * notifications are off in the configuration, or when the user turned them off. It returns an
     * empty object in every case except the no-access branch.
     */
    public JSONObject sendNotification(JSONObject deskObj, Long userID) throws Exception {    // Function used by ServiceDesk to send messages for notifs
        JSONObject configuration = null;//Get setting is always from default instance
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        // The enabled check and the configuration come from the default helpdesk, and the caller's
        // helpdesk is restored before the user's data is read.
        try {
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService("whatsapp");
            if (serviceObject == null || serviceObject.isEmpty() || !serviceObject.optBoolean("isEnabled", false)) {
                logger.info("notification action, but service " + serviceName + " is disabled");
                return new JSONObject();
            }
            configuration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
        } finally {
            pluginHandler.setMDHThreadHelpDesk(currentPortalID);
        }
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);

        if(configuration.optJSONObject("notifications").optBoolean("value") && getUserObject(userID).optJSONObject("value").optBoolean("notifications")) {
            String toNumber = getUserObject(userID).optJSONObject("value").optString("number");
            String notifType = deskObj.getString("type");
            String message = "";

            if(notifType.equals("req-approval")) {
                Long requestID = deskObj.getLong("module_id");
                // The portal name comes from the request's own portal, looked up by request ID.
                String portalName = MDHSettings.getInstance().getHelpdeskName(MDHSettings.getInstance().getHelpdeskId(requestID));

                message = bnd.getString("whatsapp.appnotify", portalName, String.valueOf(requestID));

                // A user without access to the request gets the text only, without the View
                // Details button, and the method returns status 200.
                if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID,null,userID)){
                    sendMessageToUser(toNumber, message);
                    return new JSONObject().put("status",200);
                }
            } else if(notifType.equals("req-assign")) {
                // For assignments the portal name is the current thread's helpdesk.
                String portalName = MDHSettings.getInstance().getHelpdeskName(MDHThreadLocal.getHelpdesk());
                Long requestID = deskObj.getLong("module_id");

                message = bnd.getString("whatsapp.reqnotify", portalName, String.valueOf(requestID));
            }

            // module_id is required for every notification type, because the button needs it.
            Long requestID = deskObj.getLong("module_id");

            JSONObject interactiveMessage = new JSONObject();
            interactiveMessage.put("messaging_product", "whatsapp");
            interactiveMessage.put("recipient_type", "individual");
            interactiveMessage.put("to", toNumber);
            interactiveMessage.put("type", "interactive");

            JSONObject interactiveBody = new JSONObject();
            interactiveBody.put("type", "button");

            JSONObject bodyText = new JSONObject();
            bodyText.put("text", message);
            interactiveBody.put("body", bodyText);

            JSONArray buttonsArray = new JSONArray();

            JSONObject viewDetailsButton = new JSONObject();
            viewDetailsButton.put("type", "reply");
            viewDetailsButton.put("reply", new JSONObject().put("id", "viewReq_" + requestID).put("title", "View Details"));

            buttonsArray.put(viewDetailsButton);

            JSONObject actionButtons = new JSONObject();
            actionButtons.put("buttons", buttonsArray);

            interactiveBody.put("action", actionButtons);
            interactiveMessage.put("interactive", interactiveBody);

            JSONObject payload = new JSONObject().put("content", interactiveMessage);
            try {
                pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
                String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);

                if (response != null) {
                    JSONObject responseObject = new JSONObject(response);
                    JSONObject errorObject = responseObject.optJSONObject("error");

                    if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
                        logger.log(Level.INFO, "Message sending failed, possibly improper access token");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The send restores the caller's helpdesk saved at the start, not the user's
                // selected portal.
                pluginHandler.setMDHThreadHelpDesk(currentPortalID);
            }
        }

        return new JSONObject();
    }
    
    /**
     * Forwards a chat event to the user's number. Without chatObj, message is sent as is. Text
     * events and shared notes are prefixed with the technician's name; private notes and
     * attachments are skipped. All failures are printed and swallowed.
     */
    public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception {
    	SDResourceBundle bnd = new SDResourceBundle(userID);
        Long currentPortalID = MDHThreadLocal.getHelpdesk();
        try {
        	integrationUtil.getIntegrationServiceConfiguration(serviceName);
        	String replyText = message;
        	String type = null;
        	Boolean isPublicNote = false;
        	if(chatObj != null) {
				chatObj.getJSONObject("user").getString("name");
        		type = chatObj.getString("type");
        		// is_shared 1 marks a note shared with the requester. A missing or null value
        		// keeps it private.
        		if(!chatObj.isNull("chat_note") && !chatObj.getJSONObject("chat_note").isNull("is_shared")) {
        			int isPublic = chatObj.getJSONObject("chat_note").getInt("is_shared");
        			if(isPublic == 1) {
        				isPublicNote = true;
        			}
        		}
        		Long fromTechnician = chatObj.getJSONObject("user").getLong("id");
				if ("text".equals(type)) {
					// Underscores are WhatsApp's italic marker, so the technician label shows in
					// italics before the colon.
					replyText = "_"+bnd.getString("bot.chat.technician.says",
							SDUtil.getUserName(fromTechnician, "technician"))+"_"+" : " + chatObj.optString("text");
				} else if ("note".equals(type) && isPublicNote) {
					replyText = "_"+bnd.getString("request.note-add",
							SDUtil.getUserName(fromTechnician, "technician"))+"_"+" : " + chatObj.optJSONObject("chat_note").optString("note");
				} else if ("note".equals(type) && !isPublicNote) {
					// Private notes are not sent to the user
					return;
				} else if ("attachment".equals(type)) {
					// Chat attachments are not sent to the user
					return;
				}
        	}
			JSONObject textObject = new JSONObject();
			textObject.put("preview_url", false);
			textObject.put("body", replyText);

			JSONObject messageObject = new JSONObject();
			messageObject.put("messaging_product", "whatsapp");
			messageObject.put("recipient_type", "individual");
			messageObject.put("to", getUserObject(userID).optJSONObject("value").optString("number"));
			messageObject.put("type", "text");
			messageObject.put("text", textObject);

			JSONObject payload = new JSONObject().put("content", messageObject);
			try {
				pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

				String response = integrationUtil.executeIntegrationServiceAction("sendMessage",
						integrationUtil.getServiceID(serviceName), payload);

				if (response != null) {
					JSONObject responseObject = new JSONObject(response);
					JSONObject errorObject = responseObject.optJSONObject("error");

					if (errorObject != null && errorObject.optString("message").equals("Malformed access token")) {
						logger.log(Level.INFO, "Message sending failed, possibly improper access token");
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				pluginHandler.setMDHThreadHelpDesk(currentPortalID);
			}
        } catch (Exception exc) {
        	exc.printStackTrace();
        } 
    }

    /**
     * Uses the sender's number from the stored request body as the throttling key, so limits apply
     * per number. It returns "" when no body was stored.
     */
    public String getDynamicThrottleKey() {
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if (requestBody != null) {
            JSONObject bodyObject = new JSONObject(requestBody.toString());
            return bodyObject.optJSONArray("entry")
                    .optJSONObject(0)
                    .optJSONArray("changes")
                    .optJSONObject(0)
                    .optJSONObject("value")
                    .optJSONArray("messages")
                    .optJSONObject(0)
                    .optString("from");
        }
        return "";
    }
    
	/**
	 * Reads <rootDir>/integration/conf/IntegCustomise.json. Example: {"whatsapp": {"template": "IT
	 * Request"}} gives {"template": "IT Request"}. A missing file, bad JSON or no whatsapp key
	 * gives null.
	 */
	private JSONObject startupAction() {
        JSONObject customisation = null;
		String filePath = SDDataManager.getInstance().getRootDir() + File.separator + "integration" + File.separator
				+ "conf" + File.separator + "IntegCustomise.json";

		try  {
			String customInteg = CommonUtil.getInstance().readFile(filePath);
			customisation = new JSONObject(customInteg);
			if (!(customisation.has(serviceName))) {
				return null;
			}
			
			customObject = new JSONObject();
			customObject.put("template", customisation.optJSONObject(serviceName).optString("template"));
			return customObject;
		} catch (Exception ex) {
			logger.log(Level.INFO, "IntegCustomise.json not available");
			return null;
		}

	}
	
	/**
	 * Sends an approved solution as text: title, topic, author, plain description and a link.
	 * Missing permission, a missing, deleted or unapproved solution, or any error gets a refusal
	 * text. The thread helpdesk is restored to the user's portal in finally.
	 */
	private void handleViewSolution(String solutionID, String number, Long userID) throws Exception { // Sends solution details to user via WhatsApp
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        
        try {
            // Check if user has permission to view solutions
            Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance()
                    .getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
            // Viewing needs the ViewSolutions role. Requesters are also refused when solutions are
            // hidden from them; technicians are not.
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", userID) || 
                    (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && isHideSolutionForUser)) {
                sendMessageToUser(number, bnd.getString("sdp.api.change.get.nopermission"));
                inputRequired.remove(String.valueOf(userID));
                return;
            }
            
            // Get solution details
            JSONObject solutionDetails = SDPAPIUtil.invokeGetAPI("solution", Long.valueOf(solutionID), 
                    null, null, false, false, false, null).er.getResultJSON(EntityOperation.GET);
            
            if (!solutionDetails.has("solution")) {
                sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
                inputRequired.remove(String.valueOf(userID));
                return;
            }
            
            // A solution with a non-null deleted_time counts as missing.
            JSONObject solution = solutionDetails.getJSONObject("solution");
            
            // Check if solution is not deleted
            if (solution.has("deleted_time") && !solution.isNull("deleted_time")) {
                sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
                inputRequired.remove(String.valueOf(userID));
                return;
            }
            
            // Check approval status
            SolutionForm solForm = SolutionUtil.getInstance().getSolutionDetails(Long.valueOf(solutionID), true);
            // Only solutions whose approval status is the Approved status are shown; drafts and
            // rejected ones get the none text.
            if (solForm != null && solForm.getApprovalStatusID().equals(SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"))) {
                // Prepare solution message
                StringBuilder messageBuilder = new StringBuilder();
                
                // Solution title
                messageBuilder.append("*").append(solution.optString("title", bnd.getString("sdp.common.subject"))).append("*\n\n");
                
                // Topic
                if (solution.has("topic") && solution.optJSONObject("topic") != null) {
                    messageBuilder.append("*").append(bnd.getString("sdp.solutions.newsolution.topic")).append("* : ")
                        .append(solution.getJSONObject("topic").optString("name", "")).append("\n\n");
                }
                
                // Created by
                if (solution.has("created_by") && solution.optJSONObject("created_by") != null) {
                    messageBuilder.append("*").append(bnd.getString("sdp.requests.requestcost.createdby")).append("* : ")
                        .append(solution.getJSONObject("created_by").optString("name", "")).append("\n\n");
                }
                
                // Solution description (plain text with HTML tags removed and trimmed to 1500 characters)
                String description = solution.optString("description", "");
                if (!description.isEmpty()) {
                    // HTML is stripped and the text trimmed to 1500 characters. Entities are then
                    // unescaped, so "&amp;" shows as "&".
                    String plainDescription = StringEscapeUtils.unescapeHtml4(StringUtil.getInstance().getUnHTMLTrimmedString(description, 1500));
                    messageBuilder.append(plainDescription).append("\n\n");
                }
                
                // Link to full solution
                String solutionUrl = serviceVariables.getJSONObject("hostedDomain").optString("value") + 
                    "/ui/solutions?entity_id=" + solutionID + "&mode=detail" + "&PORTALID=" + selectedPortalID;
                // Example: "<hostedDomain>/ui/solutions?entity_id=88&mode=detail&PORTALID=3",
                // using the user's saved portal.
                messageBuilder.append(solutionUrl);
                
                // Send the message
                JSONObject textObject = new JSONObject();
                textObject.put("preview_url", false);
                textObject.put("body", messageBuilder.toString());
                
                JSONObject messageObject = new JSONObject();
                messageObject.put("messaging_product", "whatsapp");
                messageObject.put("recipient_type", "individual");
                messageObject.put("to", number);
                messageObject.put("type", "text");
                messageObject.put("text", textObject);
                
                JSONObject payload = new JSONObject().put("content", messageObject);
                // The send uses the default helpdesk, and the finally block puts the user's portal
                // back.
                pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
                String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
                
                if (new JSONObject(response).has("error") && (new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token"))) {
                    logger.log(Level.INFO, "Invalid access token");
                }
            } else {
                sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
                inputRequired.remove(String.valueOf(userID));
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
        } finally {
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
    }
    
    /**
     * Searches solutions with the typed query and sends up to ten results as list rows with ids
     * viewSolution_<id>. Every exit clears the pending search step except a failed send, which
     * reports a failure instead.
     */
    private void handleSearchSolutions(Long userID, String number, String searchText) throws Exception { // Search solutions based on user query
        SDResourceBundle bnd = new SDResourceBundle(userID);
        
        // Check if user has permission to view solutions
        Boolean isHideSolutionForUser = Boolean.valueOf(SolutionUtil.getInstance()
                .getSolutionGlobalConfigParamValue("RequesterFeatures_HideSolutions"));
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions", userID) || 
                (!ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && isHideSolutionForUser)) {
            sendMessageToUser(number, bnd.getString("sdp.api.change.get.nopermission"));
            inputRequired.remove(String.valueOf(userID));
            return;
        }
        JSONObject solutionResponse = SDPBotUtil.getInstance().searchSolutions(userID, searchText);
        
        if (solutionResponse == null || !solutionResponse.has("solutions")) {
            sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
            inputRequired.remove(String.valueOf(userID));
            return;
        }
        
        JSONArray solutions = solutionResponse.optJSONArray("solutions");
        if (solutions == null || solutions.length() == 0) {
            sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
            inputRequired.remove(String.valueOf(userID));
            return;
        }
        
        // Create list of solutions
        JSONArray rows = new JSONArray();
        // At most ten results are listed; the rest are dropped.
        int maxRows = Math.min(solutions.length(), 10); // Limit to 10 solutions
        
        for (int i = 0; i < maxRows; i++) {
            JSONObject solution = solutions.optJSONObject(i);
            if (solution == null) continue;
            
            // optLong gives 0 for a missing or non-numeric id, and such rows are skipped.
            String solutionId = String.valueOf(solution.optLong("id"));
            if (solutionId == null || solutionId.equals("0")) continue;
            
            // An empty title falls back to the topic label before the 24-character cut.
            String title = solution.optString("title", "").trim();
            if (title.isEmpty()) title = bnd.getString("sdp.solutions.newsolution.topic");
            if (title.length() > 24) title = title.substring(0, 21).trim() + "...";
            
            String topic = "";
            JSONObject topicObj = solution.optJSONObject("topic");
            if (topicObj != null) {
                topic = topicObj.optString("name", "");
            }
            // The row description is the topic name, or the generic topic label when there is
            // none.
            String description = topic.isEmpty() ? bnd.getString("sdp.solutions.newsolution.topic") : topic;
            
            rows.put(createRow("viewSolution_" + solutionId, title, description));
        }
        
        if (rows.length() == 0) {
            sendMessageToUser(number, bnd.getString("sdp.solutions.home.popularsolutions.nosolutions"));
            inputRequired.remove(String.valueOf(userID));
            return;
        }
        
        // Create interactive message
        JSONObject interactiveMessage = new JSONObject();
        interactiveMessage.put("messaging_product", "whatsapp");
        interactiveMessage.put("recipient_type", "individual");
        interactiveMessage.put("to", number);
        interactiveMessage.put("type", "interactive");
        
        JSONObject interactiveBody = new JSONObject();
        interactiveBody.put("type", "list");
        
        JSONObject header = new JSONObject();
        header.put("type", "text");
        header.put("text", SDPAPIUtil.getI18NString("whatsapp.choosesol") + " \uD83D\uDC47");
        interactiveBody.put("header", header);
        
        JSONObject body = new JSONObject();
        body.put("text", bnd.getString("common.viewdetails"));
        interactiveBody.put("body", body);
        
        JSONObject action = new JSONObject();
        action.put("button", bnd.getString("common.solutions"));
        
        JSONObject section = new JSONObject();
        section.put("title", bnd.getString("sdp.solutions.newsolution.topic"));
        section.put("rows", rows);
        
        JSONArray sections = new JSONArray();
        sections.put(section);
        action.put("sections", sections);
        
        interactiveBody.put("action", action);
        interactiveMessage.put("interactive", interactiveBody);
        
        JSONObject payload = new JSONObject().put("content", interactiveMessage);
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        try {
        	pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());
            String response = integrationUtil.executeIntegrationServiceAction("sendMessage", integrationUtil.getServiceID(serviceName), payload);
            if (new JSONObject(response).has("error") && (new JSONObject(response).optJSONObject("error").optString("message").equals("Malformed access token"))) {
                logger.log(Level.INFO, "Invalid access token");
            }
            inputRequired.remove(String.valueOf(userID));
        } catch (Exception ex) {
            ex.printStackTrace();
            sendMessageToUser(number, bnd.getString("common.operation.failed"));
        } finally {
        	pluginHandler.setMDHThreadHelpDesk(selectedPortalID);
        }
        
    }
    
    /**
     * Handles media attachments (images, documents, videos) sent by users
     * in response to the "Add Attachment" button.
     */
    private void handleMediaAttachment(JSONObject messageObject, Long userID, String userNumber, JSONObject attachmentContext) throws Exception {
        // Only called with a context already taken from inputRequired, so on failure the user must
        // click Add Attachment again. Every failure sends the generic attachment error.
        SDResourceBundle bnd = new SDResourceBundle(userID);
        
        try {
            // A missing attachMedia variable counts as disabled here, unlike in the button
            // handlers.
            if (!serviceVariables.has("attachMedia") || !serviceVariables.getJSONObject("attachMedia").optBoolean("value", true)) {
                logger.log(Level.INFO, "Ignoring WhatsApp media attachment as attachMedia is disabled");
                sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
                return;
            }

            // Extract the media ID from the message
            String messageType = messageObject.optString("type");
            JSONObject mediaObject = null;
            String mediaId = null;
            String fileName = "attachment";            
            
            // Images are saved as image_<millis>.jpg and videos as video_<millis>.mp4. Documents
            // keep the sender's file name, or document_<millis> when it is missing.
            if ("image".equals(messageType)) {
                mediaObject = messageObject.optJSONObject("image");
                mediaId = (mediaObject != null) ? mediaObject.optString("id") : null;
                fileName = "image_" + System.currentTimeMillis() + ".jpg";
            } 
            else if ("document".equals(messageType)) {
                mediaObject = messageObject.optJSONObject("document");
                mediaId = (mediaObject != null) ? mediaObject.optString("id") : null;
                fileName = (mediaObject != null) ? mediaObject.optString("filename", "document_" + System.currentTimeMillis()) : "document";
            }
            else if ("video".equals(messageType)) {
                mediaObject = messageObject.optJSONObject("video");
                mediaId = (mediaObject != null) ? mediaObject.optString("id") : null;
                fileName = "video_" + System.currentTimeMillis() + ".mp4";
            }
            
            // A media object without an id cannot be fetched, so the error text is sent.
            if (mediaId == null || mediaId.isEmpty()) {
                sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
                return;
            }
            
            // Get request ID from attachment context
            String requestID = attachmentContext.optString("requestID");
            // The context must name a request; its ID is parsed as a number when passed on.
            if (requestID == null || requestID.isEmpty()) {
                sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
                return;
            }
            
            // Process the attachment
            handleAddAttachment(mediaId, Long.valueOf(requestID), userID, userNumber, fileName);
            
        } 
        catch (Exception exc) {
            logger.log(Level.SEVERE, "Error handling media attachment", exc);
            sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
        }
    }

    /**
     * Returns the pending attachment context and removes it under the lock, so two messages
     * arriving together cannot both use it. A null userID or any other pending step returns null
     * and leaves the entry alone.
     */
    private JSONObject checkAttachmentContext(Long userID) {
        if (userID == null) {
            return null;
        }
        
        synchronized (inputRequired) {
            String userKey = String.valueOf(userID);
            JSONObject attachmentContext = inputRequired.optJSONObject(userKey);
            
            if (attachmentContext != null && attachmentContext.has("requestID") 
                    && "attachmentPending".equals(attachmentContext.optString("inputKey"))) {
                inputRequired.remove(userKey);
                return attachmentContext;
            }
        }
        
        return null;
    }

    /**
     * Attaches one WhatsApp media item to a request. It rechecks access and deletion, looks up the
     * media URL, downloads within the size limit, validates the file type, uploads and adds a
     * history row. The temporary file is always deleted. Access, deletion, size and file-type
     * refusals clear the pending state; the other failures only report an error.
     */
    private void handleAddAttachment(String mediaId, Long requestID, Long userID, String userNumber, String fileName) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(userID);
        Long selectedPortalID = getUserObject(userID).optJSONObject("value").optLong("selectedPortalID");
        File downloadedFile = null;

        try {
            if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(requestID, null, userID)) {
                sendMessageToUser(userNumber, bnd.getString("sdp.request.invalidrequestid.error"));
                inputRequired.remove(String.valueOf(userID));
                return;
            }
            JSONObject requestDetails = pluginHandler.getRequestDetails(requestID);
            if (requestDetails.has("deleted_by")) {
                sendMessageToUser(userNumber, bnd.getString("sdp.request.invalidrequestid.error"));
                inputRequired.remove(String.valueOf(userID));
                return;
            }

            // Use the WhatsApp Cloud API URL format
            JSONObject requestParams = new JSONObject();
            // The media ID is resolved to a download URL through the integration's getMedia
            // action.
            requestParams.put("url", "https://graph.facebook.com/v19.0/" + mediaId);

            JSONObject payload = new JSONObject().put("request_params", requestParams);

            // The getMedia call runs under the default helpdesk. The user's portal is restored
            // right after the call rather than in finally.
            pluginHandler.setMDHThreadHelpDesk(MDHSettings.getInstance().getDefaultHelpdeskId());

            String response = integrationUtil.executeIntegrationServiceAction("getMedia", integrationUtil.getServiceID(serviceName), payload);
            pluginHandler.setMDHThreadHelpDesk(selectedPortalID);

            JSONObject mediaResponse = new JSONObject(response);
            // A response without url means the media could not be resolved, so nothing is
            // downloaded.
            if (!mediaResponse.has("url")) {
                logger.log(Level.WARNING, "Failed to get media URL for media ID: " + mediaId);
                sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
                return;
            }

            String mediaUrl = mediaResponse.optString("url");

            // The limit is configured in megabytes. Example: "10" gives 10 × 1024 × 1024 =
            // 10485760 bytes. A non-numeric value throws and the attachment fails.
            long maximumAttachmentSizeInBytes = Long.parseLong(HdServiceDeskUtil.getInstance().getFileAttachmentSize()) * 1024L * 1024L;
            downloadedFile = downloadFileFromUrl(mediaUrl, fileName, maximumAttachmentSizeInBytes);

            if (downloadedFile == null || !downloadedFile.exists()) {
                logger.log(Level.WARNING, "Failed to download file from URL: " + mediaUrl);
                sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
                return;
            }

            // The download loop already stops above the limit. This check on the stored file gives
            // the user the specific size message.
            if (downloadedFile.length() > maximumAttachmentSizeInBytes) {
                logger.log(Level.INFO, "Rejected WhatsApp attachment as file size exceeds configured limit: {0}", downloadedFile.getName());
                sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("sdp.security.filesize.morethan.allowedsize"));
                inputRequired.remove(String.valueOf(userID));
                return;
            }

            // A non-null upload rule means attachment settings apply. A file the rule rejects is
            // refused with the invalid-extension text and nothing is uploaded.
            UploadFileRule uploadFileRule = AttachmentAPIUtil.getInstance().getUploadFileRule(null, downloadedFile.getName(), null, false);
            logger.log(Level.INFO, "WhatsApp attachment upload rule: {0}", uploadFileRule);
            if (uploadFileRule != null) {
                try {
                    SecurityUtil.validateFileViaApi(uploadFileRule, downloadedFile, downloadedFile.getName(), ApiInterfaceUtil.getApiInterfaceImpl().getSecurityFilterContext());
                } catch (Exception securityException) {
                    logger.log(Level.INFO, "Rejected WhatsApp attachment based on attachment settings: {0}", downloadedFile.getName());
                    sendMessageToUser(userNumber, SDPAPIUtil.getI18NString("sdp.security.invalid.extension"));
                    inputRequired.remove(String.valueOf(userID));
                    return;
                }
            }

            // The upload goes through the request's attachments relation, the same path the REST
            // API uses for /requests/<id>/attachments.
            NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/requests/" + requestID + "/attachments");
            Entity requestEntity = Entity.getByName("request");
            Field attachmentField = requestEntity.getFieldByName("attachments");

            EntityOrRelationshipResponse apiResult = AttachmentAPIUtil.getInstance().
                    handleAttachments(downloadedFile, null, navigationInfo, requestEntity, requestID, attachmentField, userID, bnd.getString("whatsapp.title") + " " + bnd.getString("common.attachment"));

            if (apiResult != null) {
                try {
                    // The history entry records the file name as an ATTACHMENT change. If it
                    // fails, only a log entry is written; the attachment stays.
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(requestID, userID, "CREATE");
                    historyDO.addRow(historyRow);
                    historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "ATTACHMENT", "", downloadedFile.getName()));
                    ResourcesUtil.getInstance().add(historyDO);
                } catch (Exception historyException) {
                    logger.log(Level.SEVERE, "Error adding request history for WhatsApp attachment on request " + requestID, historyException);
                }

                // The pending state is cleared only after a successful upload. A null upload
                // result leaves it as it was.
                sendMessageToUser(userNumber, bnd.getString("common.attachment.added", bnd.getString("common.request")) + "\n" + bnd.getString("sdp.requests.common.requestid") + " : #" + requestID);
                inputRequired.remove(String.valueOf(userID));
            } 
            else {
                sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
            }
        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Error adding attachment to request " + requestID, exc);
            sendMessageToUser(userNumber, bnd.getString("sdp.common.attachment.error"));
        } finally {
            // The temporary file is deleted, and its directory too if it is then empty.
            if (downloadedFile != null && downloadedFile.exists()) {
                try {
                    downloadedFile.delete();
                    File parentDir = downloadedFile.getParentFile();
                    if (parentDir != null && parentDir.exists() && parentDir.list() != null && parentDir.list().length == 0) {
                        parentDir.delete();
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Failed to delete temporary file: " + downloadedFile.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Downloads a file from the given URL and returns a local File object.
     *
     * @param fileUrl the URL of the file to download
     * @param fileName the name to save the file as
     * @param maximumAttachmentSizeInBytes size limit for the WhatsApp attachment
     * @return the downloaded File object, or null if download failed
     * @throws Exception if download fails
     */
    private File downloadFileFromUrl(String fileUrl, String fileName, long maximumAttachmentSizeInBytes) throws Exception {
        File downloadedFile = null;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        
        try {
            // Create a temporary directory for the file
            String tempDirPath = AttachmentAPIUtil.getInstance().getUniqueAttachmentTempDirectory();
            File tempDir = new File(tempDirPath);
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }
            
            // Create the file
            fileName = com.calvodex.servicedesk.security.SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
            downloadedFile = new File(tempDir, fileName);
            
            // Only https URLs on the allowed media hosts are fetched. The host is lowercased with
            // Locale.ENGLISH before the lookup; anything else throws before a connection opens.
            URL parsedUrl = new URL(fileUrl);
            String protocol = parsedUrl.getProtocol();
            String host = parsedUrl.getHost();
            if (!"https".equalsIgnoreCase(protocol) || host == null || !ALLOWED_MEDIA_HOSTS.contains(host.toLowerCase(Locale.ENGLISH))) {
                throw new SecurityException("Disallowed media URL: " + fileUrl);
            }
            
            // Prepare request details for CommonUtil.getResponseAsConnection
            HashMap<String, Object> connectionDetails = new HashMap<>();
            connectionDetails.put("url", fileUrl);
            connectionDetails.put("requestType", "GET");
            // The media URL needs the integration's access token as a Bearer header.
            connectionDetails.put("authorization", "Bearer " + serviceVariables.optJSONObject("accessToken").optString("value"));
            
            // Get response connection
            connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, fileUrl.startsWith("https"));
            
            int responseCode = connection.getResponseCode();
            // A non-200 status returns null before the output stream opens, so no file is created.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                logger.log(Level.WARNING, "Failed to download file. HTTP response code: " + responseCode);
                return null;
            }
            
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(downloadedFile);
            
            // The running total is checked before each write, so the file never holds more than
            // the limit. Example: with a limit of 10485760, the chunk that first takes the total
            // past it throws instead of being written.
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalBytesRead = 0;
            
            // Download the file
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                totalBytesRead += bytesRead;
                if (totalBytesRead > maximumAttachmentSizeInBytes) {
                    throw new Exception("WhatsApp attachment size exceeds configured limit");
                }
                outputStream.write(buffer, 0, bytesRead);
            }
            
            logger.log(Level.INFO, "Successfully downloaded file to: " + downloadedFile.getAbsolutePath());
            return downloadedFile;
            
        } catch (Exception exc) {
            logger.log(Level.SEVERE, "Error downloading file from URL: " + fileUrl, exc);
            // A partial file is deleted before the error is rethrown, so callers never get a
            // truncated file.
            if (downloadedFile != null && downloadedFile.exists()) {
                downloadedFile.delete();
            }
            throw exc;
        } finally {
            // Close resources
            try {
                // Streams close in reverse order of opening, then the connection is released.
                // Close errors are logged, not thrown.
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
                if (connection != null) connection.disconnect();
            } catch (Exception e) {
                logger.log(Level.WARNING, "Error closing streams", e);
            }
        }
    }
}
