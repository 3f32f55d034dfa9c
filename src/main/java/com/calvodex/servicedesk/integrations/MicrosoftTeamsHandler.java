/*
 * Receives Microsoft Teams bot activities posted to the service desk, checks that they are
 * genuine, and answers by sending Bot Framework activities back into the user's conversation.
 * handleRequest gates on the integration being enabled. handlePostRequest then checks the appKey
 * parameter and the signed bearer token, maps the sender's aadObjectId to a stored user record,
 * loads that user's credential and portal into MDHThreadLocal, and dispatches on the activity
 * type, the card submit action or the typed command. Each reply is a JSON object whose action
 * field names the integration service action that executeTeamsAction runs. Sign-in runs through
 * getSignInCardObject, validateIDToken and mapSDPUser, which share pending nonces in nonceMap, and
 * the construct helpers assemble the Adaptive Card JSON that the replies carry.
 */
package com.calvodex.servicedesk.integrations;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDPBotUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolver;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton obtained through getInstance. The key caches and nonceMap are instance fields of that
 * one object, while the helper singletons, logger and service name are static fields that the
 * private constructor fills.
 */
public class MicrosoftTeamsHandler implements AppIntegrationHandler {

    /**
     * Created lazily by getInstance and never reset, so every caller shares the same caches and
     * pending sign-ins.
     */
    private static MicrosoftTeamsHandler msTeamsHandler;
    /**
     * Bot Framework signing keys keyed by kid. getPublicKeys fills it only with keys endorsed for
     * msteams, and entries are added but never removed. It is a concurrent map, so the key
     * resolver can read it while getPublicKeys adds entries without any outside lock.
     */
    private Map<String,PublicKey> publicKeys = new ConcurrentHashMap();
    /**
     * Signing keys from the tenant's OpenID configuration keyed by kid, used only by
     * validateIDToken to check sign-in ID tokens. getTenantPublicKeys fills it lazily and adds to
     * it again whenever a token names an unknown kid.
     */
    private Map<String,PublicKey> tenantPublicKeys = new ConcurrentHashMap();
    /**
     * Pending sign-ins keyed by aadObjectId. Each entry holds the nonce and the conversation
     * object, and setSignInCardID later adds signInCardID. A new sign-in card for the same user
     * replaces the entry, and mapSDPUser removes it once the sign-in has been handled.
     */
    private Map<String,JSONObject> nonceMap = new ConcurrentHashMap();
    private static IntegrationUtil integrationUtil;
    private static SDPBotUtil sdpBotUtil;
    private static Logger logger;
    private static String serviceName;
    /**
     * Shared across all requests and reloaded from sdpBotUtil on every plain message in
     * handlePostRequest, so the dispatch always uses the commands configured at that moment.
     */
    private static HashMap<String,JSONObject> commandMap;

    /**
     * Synchronized, so concurrent first calls still build only one instance. If the constructor
     * throws, the field stays null and the next call tries again.
     */
    public static synchronized MicrosoftTeamsHandler getInstance() throws Exception{
        if(msTeamsHandler==null){
            msTeamsHandler = new MicrosoftTeamsHandler();
        }
        return msTeamsHandler;
    }

    /**
     * Private so that instances come only from getInstance. serviceName is the key under which
     * every IntegrationUtil and SDPBotUtil lookup in this class finds the Teams service.
     */
    private MicrosoftTeamsHandler() throws Exception{
        integrationUtil = IntegrationUtil.getInstance();
        sdpBotUtil = SDPBotUtil.getInstance();
        logger = Logger.getLogger(MicrosoftTeamsHandler.class.getName());
        serviceName = "msTeams";
    }

    @Override
    public JSONObject handleRequest(HttpServletRequest request, String body, String type) throws Exception {
        JSONObject serviceObject = IntegrationUtil.getInstance().getIntegrationService(serviceName);
        if(! serviceObject.getBoolean("isEnabled")){
            logger.info("Incoming Request, But service "+serviceName+" is disabled");
            return new JSONObject().put("status",400);
        }

        if(type.equalsIgnoreCase("post") && !body.isEmpty()){
            return handlePostRequest(request,new JSONObject(body));
        }
        return new JSONObject().put("status",400);
    }

    /**
     * Returns the sender's aadObjectId from the raw body that was stored in MDHThreadLocal under
     * requestBody, so that throttling can be keyed per Teams user. The result is "" when no body
     * is stored or the from object has no aadObjectId. A body without a from object makes
     * getJSONObject throw.
     */
    public String getDynamicThrottleKey() {
        Object requestBody = MDHThreadLocal.getAdditionalInfo("requestBody");
        if(requestBody!= null){
            JSONObject bodyObject = new JSONObject(requestBody.toString());
            JSONObject fromUser = bodyObject.getJSONObject("from");
            return fromUser.optString("aadObjectId","");
        }
        return "";
    }

    /**
     * Main dispatcher. It authenticates the call, records the conversation's serviceUrl, and
     * builds a reply in postObj according to the activity. It then sends the reply only if postObj
     * carries an action. The returned object holds the HTTP status and content for the servlet,
     * and it is the initial empty object for activities that produce no reply.
     */
    private JSONObject handlePostRequest(HttpServletRequest request, JSONObject bodyObject) throws Exception {

        JSONObject responseObject = new JSONObject();
        // The stored configuration supplies both the appKey checked here and the serviceUrl that
        // executeTeamsAction later uses to address replies.
        Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
        JSONObject serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
        String appKey = serviceConfigObject.getString("appKey");
        // The appKey query parameter must equal the configured value exactly. getParameter returns
        // null when the parameter is absent, and equals(null) is false, so such calls are rejected
        // before any token work is done.
        if(!appKey.equals(request.getParameter("appKey"))){
            responseObject = new JSONObject().put("status",400);
            responseObject.put("content","Invalid Request");
            return responseObject;
        }
        if(validateRequest(request,bodyObject))
        {
            JSONObject postObj = new JSONObject();
            String objectID = null;
            Long userID = null;

            // The serviceUrl is saved whenever it is missing or differs from the one in the body.
            // executeTeamsAction reads it from the stored configuration, not from the request, so
            // without this step replies would go to an outdated endpoint.
            if(!serviceConfigObject.has("serviceUrl") || !serviceConfigObject.getString("serviceUrl").equals(bodyObject.getString("serviceUrl")))
            {
                serviceConfigObject.put("serviceUrl",bodyObject.getString("serviceUrl"));
                integrationUtil.updateIntegrationServiceConfiguration(serviceConfigObject,serviceID);
            }

            // conversationUpdate activities, such as the bot being added to a chat, are only
            // logged. postObj stays empty, so nothing is sent and the empty responseObject is
            // returned.
            if(bodyObject.getString("type").equals("conversationUpdate")){
                logger.fine("Microsoft Teams -> ConversationUpdateEvent");
            }else {
                // Every other activity must carry from.aadObjectId. That ID selects the stored
                // user record, and getSignInCardObject keys the pending nonce by it.
                JSONObject fromUser = bodyObject.getJSONObject("from");
                objectID = fromUser.getString("aadObjectId");
                // A null record means this Teams user has not signed in yet, and the else branch
                // below answers with a sign-in card instead of running any command.
                JSONObject userObject = getUserObject(objectID);
                if (userObject != null) {
                    logger.fine("Already Validated Microsoft Teams User.");
                    userID = userObject.getLong("moduleID");
                    // A selectedPortalID of -1 means no portal has been chosen. It is the default
                    // when the stored value lacks the key.
                    Long selectedPortalID = userObject.getJSONObject("value").optLong("selectedPortalID", -1);
                    // Re-checks the saved portal on every message against the portals that are
                    // accessible to the user and are production portals. Example: the user once
                    // picked portal 5 and has since lost access, so 5 is no longer in portalSet,
                    // the stored value is reset to -1, and the message is answered with the portal
                    // selection card.
                    Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
                    Set portalSet = portalMap.keySet();
                    portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
                    if (!portalSet.contains(selectedPortalID)) {
                        setUserPortal(userObject, -1L);
                        selectedPortalID = -1L;
                    }

                    // Everything that runs as the user happens inside this try, so the finally
                    // block below always clears the credential and the thread-local state,
                    // including after the early return for reactions.
                    try {
                        // The user ID and credential must be set before any sdpBotUtil call that
                        // acts as the user. The helpdesk is set only when a portal has been
                        // chosen, so calls made with -1 keep the thread's existing helpdesk.
                        MDHThreadLocal.setUserId(userID);
                        sdpBotUtil.loadCredential(userID);
                        if (selectedPortalID != -1) {
                            MDHThreadLocal.setHelpdeskId(selectedPortalID);
                        }

                        // Reactions to bot messages get an empty response and no reply. The
                        // finally block still runs before the method returns.
                        if (bodyObject.optString("type").equals("messageReaction")) {
                            return new JSONObject();
                        }

                        // A typing indicator is sent only when the user is not in a live
                        // technician chat, and it is sent before the possibly slow command
                        // handling below.
                        if (sdpBotUtil.getIntegrationChatID(userID, serviceName) == null) {
                            JSONObject typingObject = new JSONObject();
                            typingObject.put("type", "typing");
                            typingObject.put("action", "sendActivity");
                            executeTeamsAction("sendActivity", serviceID, userID, typingObject);
                        }

                        // The text is trimmed and each double newline is collapsed in a single
                        // pass. Example: "a\n\nb" becomes "a\nb", while four newlines become two
                        // because replaceAll does not rescan its own output.
                        String text = bodyObject.optString("text").trim();
                        text = text.replaceAll("\n\n", "\n");

                        // A click on a command in the help card arrives as a reply carrying
                        // value.command. The command becomes the text, and replyToId is removed so
                        // that the activity skips the card-interaction branch and goes through the
                        // typed-command dispatch below.
                        if (bodyObject.has("replyToId") && bodyObject.has("value")) {
                            JSONObject valueObject = bodyObject.getJSONObject("value");
                            if (valueObject.has("command")) {
                                text = valueObject.getString("command");
                                bodyObject.remove("replyToId");
                            }
                        }
                        // A replyToId marks an interaction with a card the bot sent earlier, and
                        // replyToId is that card's activity ID, which the branches below delete or
                        // reply to.
                        if (bodyObject.has("replyToId")) {
                            // A fileConsent invoke on accept is only logged. Any other answer,
                            // such as a decline, deletes the consent card by its replyToId.
                            if (bodyObject.getString("type").equals("invoke")) {
                                if (bodyObject.has("name") && bodyObject.getString("name").equals("fileConsent/invoke")) {
                                    JSONObject invokeObject = bodyObject.getJSONObject("value");
                                    if (invokeObject.getString("action").equals("accept")) {
                                        logger.fine("Accept action");
                                    } else {
                                        postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                                        postObj.put("action", "deleteActivity");
                                    }
                                } else {
                                    // Every other invoke is treated as a tap on the portal
                                    // selection list, whose value carries portalID and portalName.
                                    // The choice is stored in the user record and confirmed with a
                                    // message.
                                    JSONObject invokeObject = bodyObject.getJSONObject("value");
                                    setUserPortal(userObject, invokeObject.getLong("portalID"));
                                    postObj = new JSONObject().put("action", "sendActivity").put("type", "message");
                                    postObj.put("text", "***"+invokeObject.getString("portalName") + "*** instance has been set");
                                }
                            } else if (bodyObject.has("value")) {
                                JSONObject valueObject = bodyObject.getJSONObject("value");
                                String action = valueObject.getString("action");
                                postObj = new JSONObject();
                                switch (action) {
                                    case "createRequest":
                                        // handleCreateRequest returns the API response. Its
                                        // response_status.status_code chooses between the two
                                        // branches, and any other code leaves postObj empty, so no
                                        // reply is sent.
                                        JSONObject responseObj = handleCreateRequest(bodyObject, userID);
                                        SDResourceBundle bnd = new SDResourceBundle(userID);
                                        // On 2000 the quick-create card is deleted first, then a
                                        // message with the new request's id and a link to it in
                                        // the current helpdesk is sent.
                                        if (responseObj.getJSONObject("response_status").getLong("status_code") == 2000) {
                                            postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                                            executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                                            postObj = new JSONObject();
                                            postObj.put("type", "message");
                                            postObj.put("text", bnd.getString("msteams.createrequest.success", new Object[]{ responseObj.getJSONObject("request").getString("id") ,ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + responseObj.getJSONObject("request").getLong("id") + "&PORTALID=" + MDHThreadLocal.getHelpdesk()}));
                                            postObj.put("action", "sendActivity");
                                        } else if (responseObj.getJSONObject("response_status").getLong("status_code") == 4000) {
                                            postObj = new JSONObject().put("activityID", bodyObject.getString("replyToId"));
                                            executeTeamsAction("deleteActivity", serviceID, userID, postObj);
                                            postObj = new JSONObject();
                                            postObj.put("type", "message").put("action", "sendActivity");
                                            JSONObject statusObj =  responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                                            int statusCode = statusObj.getInt("status_code");
                                            if(statusCode == 4012){
                                                if(statusObj.has("field") && "template".equals(statusObj.getString("field"))){
                                                    postObj.put("text","***"+bnd.getString("sdp.srequest.execute.failure.disabled.template")+"***");
                                                }else {
                                                    postObj.put("text","***"+bnd.getString("api.validation.mandatory")+"***");
                                                }
                                            }else if(statusCode == 4001){
                                                if(statusObj.has("field") && "template".equals(statusObj.getString("field"))){
                                                    postObj.put("text","***"+bnd.getString("sdp.template.not.available")+"***");
                                                }else if(statusObj.has("fields")){
                                                    postObj.put("text","***"+bnd.getString("sdp.api.invalid.fields")+"***");
                                                }
                                            }
                                        }
                                        break;
                                    case "cancelRequest":
                                        // Cancel deletes the quick-create card by the reply's
                                        // activity ID. The deleteActivity action is then run by
                                        // the common send step at the end.
                                        postObj.put("activityID", bodyObject.getString("replyToId"));
                                        postObj.put("action", "deleteActivity");
                                        break;
                                    case "chatWithTechnician":
                                        // Cards from constructRequestCard carry requestID, while
                                        // the overview card's chat button carries none, so
                                        // requestID stays null and handleStartChat opens a chat
                                        // without a request.
                                        Long requestID = null;
                                        if (valueObject.has("requestID")) {
                                            requestID = valueObject.getLong("requestID");
                                        }
                                        postObj = handleStartChat(userID, requestID);
                                        break;
                                    case "approve":
                                        // Approve and Reject differ only in the isApproved flag.
                                        // replyToId lets handleApprovalAction delete the approval
                                        // card once the action succeeds.
                                        postObj = handleApprovalAction(valueObject, userID, true, bodyObject.getString("replyToId"));
                                        break;
                                    case "reject":
                                        postObj = handleApprovalAction(valueObject, userID, false, bodyObject.getString("replyToId"));
                                        break;
                                }
                            }
                        } else if (bodyObject.getString("type").equals("message")) {
                            // Matching uses contains and the branches are tried in this order, so
                            // the first command whose text occurs anywhere in the message wins. A
                            // command whose text contains an earlier command's text is therefore
                            // caught by the earlier branch.
                            commandMap = sdpBotUtil.getBotCommands(integrationUtil.getIntegrationServiceID(serviceName));
                            // Until a portal is chosen, every message except revoke is answered
                            // with the portal selection card, so a user without a portal can still
                            // revoke.
                            if (selectedPortalID == -1 && commandMap.containsKey("revoke") && !text.contains(commandMap.get("revoke").getString("command"))) {
                                postObj = getPortalSelectionObject(userID);
                            } else if (commandMap.containsKey("revoke") && text.contains(commandMap.get("revoke").getString("command"))) {
                                // Revoke deletes the stored user record in the default helpdesk
                                // and then restores the previous one. userID and objectID are
                                // cleared so that the common send step runs executeTeamsAction
                                // without a user and takes the conversation ID from postObj,
                                // because the stored record no longer exists.
                                postObj = getRevokeMessageObject(SDUtil.getUserName(userID, "User"));
                                postObj.put("conversation", bodyObject.getJSONObject("conversation"));
                                Long currentPortal = MDHThreadLocal.getHelpdesk();
                                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
                                integrationUtil.deleteFieldsData(userObject.getLong("fieldsDataID"));
                                MDHThreadLocal.setHelpdeskId(currentPortal);
                                userID = null;
                                objectID = null;
                            } else if (commandMap.containsKey("viewAllRequests") && text.contains(commandMap.get("viewAllRequests").getString("command"))) {
                                postObj = getRequestsCarouselObject(sdpBotUtil.getAllRequests(userID).getJSONArray("requests"), userID, "all");
                            } else if (commandMap.containsKey("viewOpenRequests") && text.contains(commandMap.get("viewOpenRequests").getString("command"))) {
                                postObj = getRequestsCarouselObject(sdpBotUtil.getOpenRequests(userID).getJSONArray("requests"), userID, "open");
                            } else if (commandMap.containsKey("searchRequests") && text.contains(commandMap.get("searchRequests").getString("command"))) {
                                // The search keyword is the text with the command and one
                                // following space removed. Example: with the command search,
                                // "search printer jam" becomes "printer jam". The command text is
                                // used as a regular expression by replaceAll.
                                postObj = getRequestsCarouselObject(sdpBotUtil.searchRequests(userID, text.replaceAll(commandMap.get("searchRequests").getString("command") + " ", "")).getJSONArray("requests"), userID, "search");
                            } else if (commandMap.containsKey("pendingApprovals") && text.contains(commandMap.get("pendingApprovals").getString("command"))) {
                                // The pending approvals feed a carousel of at most ten approval
                                // cards with Take Action buttons for requests and changes.
                                postObj = getApprovalsCarouselObject(sdpBotUtil.getPendingApprovals(userID));
                            } else if (commandMap.containsKey("overview") && text.contains(commandMap.get("overview").getString("command"))) {
                                // The overview combines the open requests and pending approvals
                                // for the selected portal, which the thread-local helpdesk already
                                // points to.
                                postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, selectedPortalID);
                            } else if (commandMap.containsKey("selectInstance") && text.contains(commandMap.get("selectInstance").getString("command"))) {
                                postObj = getPortalSelectionObject(userID);
                            } else if (commandMap.containsKey("createRequest") && text.contains(commandMap.get("createRequest").getString("command"))) {
                                postObj = getCreateRequestCardObject();
                            } else if (commandMap.containsKey("help") && text.contains(commandMap.get("help").getString("command"))) {
                                postObj = getAltHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID));
                            } else if (commandMap.containsKey("endChat") && text.contains(commandMap.get("endChat").getString("command"))) {
                                // When a chat is ended, handleEndChat returns an object with no
                                // action, so nothing is posted. Only the message about having no
                                // ongoing chat gets a reply.
                                postObj = handleEndChat(userID);
                            } else if (commandMap.containsKey("chat") && text.contains(commandMap.get("chat").getString("command"))) {
                                // The bare command, or the command followed by a non-breaking
                                // space, starts a chat without a request. Otherwise the rest after
                                // "command " is parsed as the request ID. Example: with the
                                // command chat, "chat 42" gives 42, and "chat abc" fails to parse
                                // and gives -1, which handleStartChat then reports as an invalid
                                // request ID.
                                Long requestID = null;
                                if (!text.equals(commandMap.get("chat").getString("command")) && !text.equals(commandMap.get("chat").getString("command") + "\u00a0")) {
                                    try {
                                        requestID = new Long(text.replaceAll(commandMap.get("chat").getString("command") + " ", ""));
                                    } catch (Exception e) {
                                        requestID = -1L;
                                    }
                                }
                                postObj = handleStartChat(userID, requestID);
                            } else if (sdpBotUtil.getIntegrationChatID(userID, serviceName) != null) {
                                if (bodyObject.has("attachments")) {
                                    JSONObject attachment = bodyObject.getJSONArray("attachments").getJSONObject(0);
                                    if (attachment.has("contentUrl")) {
                                        String attachUrl = attachment.getString("contentUrl");
                                        attachUrl = attachUrl.replace(" ", "%20");
                                        sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", attachUrl), serviceName);
                                    }
                                }
                                postObj = sdpBotUtil.handleIntegrationChat(userID, new JSONObject().put("message", text), serviceName);
                            } else {
                                postObj = getAltHelpMessageObject(sdpBotUtil.getBotCommandsArray(serviceID, userID));
                            }
                        }
                    } finally {
                        // The credential is flushed and MDHThreadLocal is cleared, so that the
                        // next request served by this thread does not inherit this user, portal or
                        // credential. The reply below is sent afterwards, and executeTeamsAction
                        // sets the default helpdesk itself.
                        Credential cred = AuthUtil.getUserCredential();
                        if (cred != null) {
                            AuthUtil.flushCredentials();
                        }
                        MDHThreadLocal.remove();
                    }
                } else {
                    logger.info("Unknown Microsoft Teams User. Sending Sign-in card");
                    // The sign-in card stores a fresh nonce in nonceMap under this objectID. Its
                    // action sendSignInCard takes the dedicated send path below.
                    postObj = getSignInCardObject(objectID, bodyObject.getJSONObject("conversation"));
                }
            }

            // Only replies with an action are sent. Empty objects, reactions and the ended-chat
            // status produce no Teams call.
            if(postObj.has("action"))
            {
                // No user record exists yet, so the card is sent with a null userID and the
                // conversation comes from postObj. The returned activity id is saved with the
                // nonce so that mapSDPUser can delete the card after sign-in.
                if(postObj.getString("action").equals("sendSignInCard")){
                    String responseString = executeTeamsAction("sendActivity",serviceID,null,postObj);
                    responseObject = new JSONObject(responseString);
                    if(responseObject.has("id")){
                        setSignInCardID(objectID,responseObject.getString("id"));
                    }
                    responseObject = new JSONObject().put("content","").put("status",200);
                }else {
                    // Other replies are addressed through the user's stored conversation. When
                    // userID was cleared by revoke, the conversation comes from postObj instead.
                    String responseString = executeTeamsAction(postObj.getString("action"), serviceID, userID, postObj);
                    if (postObj.get("action").equals("deleteActivity") && responseString.isEmpty()) {
                        responseObject = new JSONObject().put("content", "").put("status", 200);
                    } else {
                        responseObject = new JSONObject().put("content", "").put("status", 200);
                    }
                }
            }
        }
        else
        {
            // A failed channel, token or claim check gets the same 400 answer as a wrong appKey.
            responseObject = new JSONObject().put("status",400);
            responseObject.put("content","Invalid Request");
        }

        return responseObject;
    }

    /**
     * Sends one Bot Framework call through the named integration service action, for example
     * sendActivity or deleteActivity, and returns its raw response, or "" if it fails before any
     * response. postObj becomes the payload's content, and the conversation ID, optional activity
     * ID and stored serviceUrl go into request_configs.url. The caller's postObj is changed in
     * place: conversation is added or replaced, and activityID is removed.
     */
    public String executeTeamsAction(String actionName, Long serviceID, Long userID, JSONObject postObj) throws Exception {

        JSONObject payload = new JSONObject();
        JSONObject urlFields = new JSONObject();
        String response = "";
        // The caller's helpdesk is saved so that the finally block can restore it. In between, the
        // action runs in the default helpdesk, where the service configuration is read.
        Long oldHelpDesk = MDHThreadLocal.getHelpdesk();
        try{
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            // With a user ID, the stored conversation overrides any conversation in postObj, and a
            // user with no record gets no convID. Without a user ID, postObj must already carry
            // conversation.id, as it does for sign-in cards and revoke replies.
            if(userID != null)
            {
                JSONObject userObject = getUserObject(userID);
                if (userObject != null) {
                    String conversationID = userObject.getJSONObject("value").getString("conversationID");
                    postObj.put("conversation", new JSONObject().put("id", conversationID));
                    urlFields.put("convID", conversationID);
                }
            }else{
                urlFields.put("convID",postObj.getJSONObject("conversation").getString("id"));
            }
            // The activity ID goes into the URL fields and is removed from the body, so that
            // delete and update actions address the activity by URL.
            if(postObj.has("activityID")){
                urlFields.put("activityID",postObj.getString("activityID"));
                postObj.remove("activityID");
            }

            JSONObject serviceConfigObject = integrationUtil.getIntegrationServiceConfiguration(serviceID);
            urlFields.put("serviceUrl",serviceConfigObject.getString("serviceUrl"));

            payload.put("content", postObj);
            payload.put("request_configs", new JSONObject().put("url",urlFields));
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);

            if(!response.isEmpty()){
                JSONObject responseObject = new JSONObject(response);
                // A reply with this exact denial message, matched ignoring case, means the stored
                // access token was refused. A new token is fetched and stored in every action, and
                // the same payload is sent once more. There is no further retry.
                if( responseObject.has("message") && responseObject.getString("message").equalsIgnoreCase("Authorization has been denied for this request.")){
                    logger.info("Microsoft Teams AuthToken Declined..... Fetching new AuthToken");
                    response = integrationUtil.executeIntegrationServiceAction("getAuthToken",serviceID,null);
                    responseObject = new JSONObject(response);
                    // When the token fetch returns an error, an alert is raised and the token
                    // error response is what this method returns, not the Teams response.
                    if(responseObject.has("error")){
                        logger.fine("Microsoft Teams Invalid App Credentials"+responseObject.getString("error_description"));
                        integrationUtil.addAlert(serviceName,"msteams.alert.credentials");
                    }else{
                        String newAccessToken = responseObject.getString("access_token");
                        updateTeamsAccessToken(newAccessToken);
                        logger.info("Microsoft Teams Completed New Access Token fetch");
                        response = integrationUtil.executeIntegrationServiceAction(actionName, serviceID, payload);
                    }
                }
            }
        }catch(Exception e){
            // Exceptions are printed and swallowed, so callers get "" or the last response they
            // received and cannot tell a failure apart from an empty reply.
            e.printStackTrace();
        }finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDesk);
        }
        return response;
    }

    /**
     * Pushes a chat event from the technician side into the user's Teams conversation. chatObj
     * type text, public note and attachment get a heading with the technician's name, private
     * notes are dropped, and a null chatObj or any other type sends the message unchanged.
     */
    public void sendChatMessage(Long userID, String message, JSONObject chatObj) throws Exception {
        String type = null;
        Boolean isPublicNote = false;
        Long fromTechnician = null;

        if(chatObj != null){
            type = chatObj.getString("type");
            isPublicNote = chatObj.getBoolean("isPublicNote");
            fromTechnician = chatObj.getLong("from_userid");
        }

        // The public-note test comes before the plain note test. Example: type note with
        // isPublicNote false fails the first three tests and reaches the return, so nothing is
        // sent.
        if("text".equals(type)){
            message = "***"+SDUtil.getUserName(fromTechnician,"technician") + " says :***\n  " + message;
        }
        else if("note".equals(type) && isPublicNote)
        {
            message = "***"+SDUtil.getUserName(fromTechnician,"technician") + " added note :***\n  " + message;
        }
        else if("attachment".equals(type))
        {
            // For attachments, message is the file name, shown as a markdown link to content_url
            // on the service desk's scheme and web URL.
            message = "***"+SDUtil.getUserName(fromTechnician,"technician") + " sent an attachment :***\n  ["+ message+"]("+ ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() +chatObj.getString("content_url")+")";
        }
        else if("note".equals(type))
        {
            return;
        }
        Long serviceID = integrationUtil.getServiceID(serviceName);
        JSONObject postObj = new JSONObject().put("type", "message");

        postObj.put("text", message);
        executeTeamsAction("sendActivity",serviceID,userID,postObj);
    }

    /**
     * Returns true only when every check passes. When the body is given, channelId must be
     * msteams. The Authorization header must hold a Bearer token that verifies against a cached
     * Bot Framework key. The token's audience must equal the stored app ID, its issuer must be the
     * Bot Framework, and its serviceurl claim must equal the body's serviceUrl. A null body skips
     * both body checks.
     */
    public boolean validateRequest(HttpServletRequest request, JSONObject bodyObject) {

        if(bodyObject != null && ! bodyObject.getString("channelId").equals("msteams"))
        {
            logger.info("Microsoft Teams: incoming request channelID invalid");
            return false;
        }

        String AuthToken = request.getHeader("Authorization");
        // The token is the second space-separated part. Example: "Bearer abc.def.ghi" gives
        // "abc.def.ghi".
        if(AuthToken != null && AuthToken.contains("Bearer ")){
            AuthToken = AuthToken.split(" ")[1];

            // The keys are loaded lazily on the first request. If they cannot be fetched, every
            // request is rejected until a later fetch succeeds.
            if(publicKeys.isEmpty())
            {
                if(getPublicKeys() == false)
                    return false;
            }

            // Chooses the key by the token header's kid. An unknown kid triggers one refetch of
            // the key set, so that keys published after the cache was filled are still found. A
            // kid that is still unknown yields null, and the parse then fails.
            SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {
                @Override
                public Key resolveSigningKey(JwsHeader header, Claims claims) {
                    String keyId = header.getKeyId();
                    if (publicKeys.containsKey(keyId)) {
                        return publicKeys.get(keyId);
                    }
                    getPublicKeys();
                    return publicKeys.getOrDefault(keyId,null);
                }

                @Override
                public Key resolveSigningKey(JwsHeader header, String plaintext) {
                    return null;
                }
            };

            try {
                // parseClaimsJws checks the signature and the time claims with 300 seconds of
                // allowed clock skew, and throws on any failure, which the catch block below turns
                // into false.
                Claims claims = Jwts.parser()
                        .setAllowedClockSkewSeconds(300)
                        .setSigningKeyResolver(signingKeyResolver)
                        .parseClaimsJws(AuthToken).getBody();

                // The app ID is read on every call, so a changed configuration takes effect at
                // once. Without a saved app ID no token can be accepted.
                String appID = integrationUtil.getIntegrationServiceAppID(serviceName);

                if (appID == null) {
                    logger.info("Microsoft Teams: appID is not saved");
                    return false;
                }
                if (!claims.getAudience().equals(appID)) {
                    logger.info("Microsoft Teams: appID does not match");
                    return false;
                }
                if (!claims.getIssuer().equals("https://api.botframework.com")) {
                    logger.info("Microsoft Teams: issuer claim doesn't match");
                    return false;
                }
                if (bodyObject != null && !claims.get("serviceurl").toString().equals(bodyObject.getString("serviceUrl"))) {
                    logger.info("Microsoft Teams: serviceUrl doesn't match");
                    return false;
                }
                return true;

            } catch (Exception e) {
                // Any parse or claim failure, such as a bad signature, expiry or a missing
                // serviceurl claim, raises the service alert and rejects the request.
                e.printStackTrace();
                integrationUtil.addAlert(serviceName, "msteams.alert.time");
                return false;
            }
        }
        logger.info("Microsoft Teams: incoming request auth token invalid");
        return false;
    }

    /**
     * Checks the ID token that comes back from the sign-in redirect and returns the token's oid
     * claim when the audience equals the stored app ID and the nonce claim equals the nonce saved
     * for that oid. It returns null otherwise. An oid with no pending sign-in makes the nonceMap
     * lookup throw, and the catch block returns null.
     */
    public String validateIDToken(String idToken) {

        // The tenant keys are loaded on first use, like the Bot Framework keys in validateRequest,
        // and an unknown kid triggers one refetch inside the resolver.
        if (tenantPublicKeys.isEmpty()) {
            if (getTenantPublicKeys() == false)
                return null;
        }

        SigningKeyResolver signingKeyResolver = new SigningKeyResolver() {

            @Override
            public Key resolveSigningKey(JwsHeader header, Claims claims) {

                String keyId = header.getKeyId();
                if (tenantPublicKeys.containsKey(keyId)) {
                    return tenantPublicKeys.getOrDefault(keyId,null);
                }
                getTenantPublicKeys();
                return tenantPublicKeys.getOrDefault(keyId,null);

            }

            @Override
            public Key resolveSigningKey(JwsHeader header, String plaintext) {
                return null; //not implemented
            }

        };

        try {
            Claims claims = Jwts.parser()
                    .setAllowedClockSkewSeconds(300)
                    .setSigningKeyResolver(signingKeyResolver)
                    .parseClaimsJws(idToken).getBody();

            // Unlike validateRequest, a missing app ID is not tested separately. A null appID
            // simply fails the equals test.
            String appID = integrationUtil.getIntegrationServiceAppID(serviceName);
            if (!claims.getAudience().equals(appID)) {
                logger.info("Microsoft Teams: appID doesn't match in user IDToken");
                return null;
            }
            String objectId = claims.get("oid").toString();
            String nonce = nonceMap.get(objectId).optString("nonce");
            if (!claims.get("nonce").toString().equals(nonce)) {
                logger.info("Microsoft Teams: nonce string doesn't match in IDToken");
                return null;
            }
            return objectId;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the tenant's OpenID discovery document to find jwks_uri, fetches that key set, and
     * turns the first x5c entry of each key into a public key. Each x5c entry is a base64 DER
     * X.509 certificate. The keys are stored by kid. Keys added before a failure stay cached. Any
     * failure raises the outgoing alert and returns false.
     */
    private boolean getTenantPublicKeys() {
        try {
            HashMap connectionDetails = new HashMap();
            JSONObject serviceConfiguration = integrationUtil.getIntegrationServiceConfiguration(serviceName);
            // The tenant ID from the service configuration selects both the discovery document
            // here and the authorize endpoint in getSignInCardObject, so the two must match.
            String tenantID = serviceConfiguration.getString("tenantID");
            connectionDetails.put("url", "https://login.microsoftonline.com/" + tenantID + "/v2.0/.well-known/openid-configuration");
            connectionDetails.put("ishttps", true);
            connectionDetails.put("requestType", "get");
            String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            JSONObject responseObject = new JSONObject(response);
            String keysUrl = responseObject.getString("jwks_uri");

            connectionDetails = new HashMap();
            connectionDetails.put("url", keysUrl);
            connectionDetails.put("ishttps", true);
            connectionDetails.put("requestType", "get");
            response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            responseObject = new JSONObject(response);
            JSONArray keysArray = responseObject.getJSONArray("keys");

            for (int iterate=0;iterate < keysArray.length();iterate++){
                JSONObject keyObject = keysArray.getJSONObject(iterate);
                String x5c = keyObject.getJSONArray("x5c").getString(0);
                byte[] keyBytes = Base64.getDecoder().decode(x5c);
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
                PublicKey pub = cer.getPublicKey();
                String kId = keyObject.getString("kid");
                tenantPublicKeys.put(kId,pub);
            }
            return true;
        }catch (Exception e){
            logger.info("Microsoft Teams: Exception while fetching tenant public keys");
            integrationUtil.addAlert(serviceName,"msteams.alert.outgoing");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same discovery-then-keys flow as getTenantPublicKeys, but against the Bot Framework's
     * well-known configuration, and with a filter on each key's endorsements list. A key without
     * an endorsements array makes getJSONArray throw, which fails the whole fetch.
     */
    private boolean getPublicKeys() {
        try {
            HashMap connectionDetails = new HashMap();
            connectionDetails.put("url", "https://login.botframework.com/v1/.well-known/openidconfiguration");
            connectionDetails.put("ishttps", true);
            connectionDetails.put("requestType", "get");
            String response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            JSONObject responseObject = new JSONObject(response);
            String keysUrl = responseObject.getString("jwks_uri");

            connectionDetails = new HashMap();
            connectionDetails.put("url", keysUrl);
            connectionDetails.put("ishttps", true);
            connectionDetails.put("requestType", "get");
            response = (String) CommonUtil.getInstance().getResponseObject(connectionDetails);
            responseObject = new JSONObject(response);
            JSONArray keysArray = responseObject.getJSONArray("keys");

            // keep only the keys endorsed for the msteams channel
            for (int iterate=0;iterate < keysArray.length();iterate++){
                JSONObject keyObject = keysArray.getJSONObject(iterate);
                JSONArray endorsements = keyObject.getJSONArray("endorsements");
                List<String> list = new ArrayList<String>();
                for(int i = 0; i < endorsements.length(); i++){
                    list.add(endorsements.getString(i));
                }
                boolean contains = list.contains("msteams");
                if(!contains)
                {
                    // The index is decremented after the removal, so that the element that slid
                    // into this position is not skipped. Example: keys [A without msteams, B with
                    // it] removes A, iterate goes from 0 to -1 and then back to 0, and B is
                    // processed at index 0.
                    keysArray.remove(iterate--);
                }
                else
                {
                    String x5c = keyObject.getJSONArray("x5c").getString(0);
                    byte[] keyBytes = Base64.getDecoder().decode(x5c);
                    CertificateFactory fact = CertificateFactory.getInstance("X.509");
                    X509Certificate cer = (X509Certificate) fact.generateCertificate(new ByteArrayInputStream(keyBytes));
                    PublicKey pub = cer.getPublicKey();
                    String kId = keyObject.getString("kid");

                    publicKeys.put(kId,pub);
                }
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
            logger.info("Microsoft Teams: could not fetch public keys");
            integrationUtil.addAlert(serviceName,"msteams.alert.outgoing");
            return  false;
        }
    }

    /**
     * Links a Teams user to a service desk user after validateIDToken has confirmed objectID. It
     * needs the nonceMap entry, with conversation and signInCardID, that the sign-in card flow
     * left. It returns true only when a new record was saved and the welcome was sent. An
     * already-linked userID gets an explanatory message and false. Both paths delete the sign-in
     * card and drop the nonce entry.
     */
    public Boolean mapSDPUser(String objectID, Long userID) throws Exception {
        // User records are read and saved in the default helpdesk, the same one executeTeamsAction
        // uses. This method does not restore the previous helpdesk.
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        JSONObject userObject = getUserObject(userID);
        if(userObject == null){
            // The new record stores objectID and the conversation ID that came with the original
            // message, which executeTeamsAction later uses to address every reply to this user.
            JSONObject valueObject = new JSONObject().put("objectID",objectID).put("conversationID",nonceMap.get(objectID).getJSONObject("conversation").getString("id"));
            if(integrationUtil.saveFieldsData(integrationUtil.getIntegrationServiceID(serviceName), "user", userID.toString(),valueObject.toString()))
            {
                // Exceptions after the record is saved are caught here, so the record stays even
                // when the welcome fails, and the method then returns false.
                try {
                    logger.info("User authorized. Sending welcome message in Microsoft Teams");
                    Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
                    JSONObject postObj = new JSONObject();
                    postObj.put("activityID",nonceMap.get(objectID).getString("signInCardID"));
                    executeTeamsAction("deleteActivity",serviceID,userID,postObj);
                    Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
                    Set portalSet = portalMap.keySet();
                    portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());
                    Iterator portalIterator = portalSet.iterator();
                    // With more than one accessible production portal the user must pick one. With
                    // exactly one, that portal is stored and the overview card is sent right away.
                    if(portalSet.size() > 1){
                        postObj = getPortalSelectionObject(userID);
                    }
                    else{
                        Long portalID = new Long(portalIterator.next().toString());
                        // The record is read back by objectID, because setUserPortal needs the
                        // fieldsDataID that saveFieldsData assigned.
                        userObject = getUserObject(objectID);
                        if(userObject != null){
                            setUserPortal(userObject, portalID);
                            // The overview is built with the chosen portal as the thread-local
                            // helpdesk, because the request lookups and card links use it. The
                            // previous helpdesk is restored afterwards.
                            Long previousPortal = MDHThreadLocal.getHelpdesk();
                            try {
                                MDHThreadLocal.setHelpdeskId(portalID);
                                postObj = constructOverviewCardObject(sdpBotUtil.getOpenRequests(userID), sdpBotUtil.getPendingApprovals(userID), userID, portalID);
                            }
                            finally {
                                MDHThreadLocal.setHelpdeskId(previousPortal);
                            }
                        }
                    }
                    executeTeamsAction("sendActivity",serviceID,userID,postObj);
                    nonceMap.remove(objectID);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            logger.info("SDP User already mapped with another Microsoft Teams user");
            try {
                // No record exists for this Teams user, so both calls pass a null userID and take
                // the conversation from the nonce entry.
                Long serviceID = integrationUtil.getIntegrationServiceID(serviceName);
                JSONObject postObj = new JSONObject();
                postObj.put("activityID",nonceMap.get(objectID).getString("signInCardID"));
                postObj.put("conversation",nonceMap.get(objectID).getJSONObject("conversation"));
                executeTeamsAction("deleteActivity",serviceID,null,postObj);
                postObj.remove("activityID");
                postObj.put("type","message");
                postObj.put("conversation",nonceMap.get(objectID).getJSONObject("conversation"));
                postObj.put("text","Hi, Looks like that ServiceDeskPlus user is already mapped to another Microsoft account. Revoke from that account or log in to a different ServiceDeskPlus account.");
                executeTeamsAction("sendActivity",serviceID,null,postObj);
                nonceMap.remove(objectID);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Whether the hosted domain saved in the service's configuration answers over HTTP, as a
     * response_status of success, or null when it does not.
     */
    public String checkReachability() {
        // The stored hostedDomain may be a plain value or an object wrapping it under value, so
        // the object form is unwrapped first. Any HTTP response code counts as reachable and is
        // reported as status_code. Only exceptions, such as a 10 second connect or read timeout,
        // an unknown host or a null or malformed URL, lead to null.
        try {
            Object hostedDomain = integrationUtil.getIntegrationServiceConfiguration(serviceName).get("hostedDomain");
            if (hostedDomain instanceof JSONObject) {
                hostedDomain = ((JSONObject) hostedDomain).get("value");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(hostedDomain.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            connection.disconnect();
            return new JSONObject().put("response_status", new JSONObject().put("status", "success").put("status_code", code)).toString();
        } catch (Exception e) {
            logger.info("Microsoft Teams: hosted domain not reachable: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches a token with the service's saved app credentials (its getAuthToken action) and stores
     * it in the service's actions: a response_status of success, or null when no token came back.
     */
    public String testAuthToken() {
        try {
            String response = integrationUtil.executeIntegrationServiceAction("getAuthToken", integrationUtil.getIntegrationServiceID(serviceName), null);
            JSONObject responseObject = new JSONObject(response);
            // A response without access_token counts as bad app credentials, raises the same alert
            // as executeTeamsAction does, and returns null. Otherwise the token is stored in every
            // action.
            if (!responseObject.has("access_token")) {
                logger.fine("Microsoft Teams Invalid App Credentials" + responseObject.optString("error_description"));
                integrationUtil.addAlert(serviceName, "msteams.alert.credentials");
                return null;
            }
            updateTeamsAccessToken(responseObject.getString("access_token"));
            return new JSONObject().put("response_status", new JSONObject().put("status", "success")).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes accessToken into auth_details for every action of the service except getAuthToken,
     * marks that field for encryption, and saves the action's request configuration. Actions whose
     * configuration has no auth_details are left unchanged.
     */
    public void updateTeamsAccessToken(String accessToken) throws Exception
    {
        Iterator actionIDs = integrationUtil.getAllActionIDsInAService(integrationUtil.getIntegrationServiceID(serviceName)).iterator();
        while(actionIDs.hasNext()) {
            Long actionID = new Long(actionIDs.next().toString());
            if (! integrationUtil.getActionName(actionID).equals("getAuthToken")) {
                JSONObject reqConfig = integrationUtil.getServiceActionReqConfigDetails(actionID);
                if(reqConfig.has("auth_details")){
                    JSONObject authObject = reqConfig.getJSONObject("auth_details");
                    authObject.put("accessToken",accessToken);
                    reqConfig.put("auth_details",authObject);
                    reqConfig.put("encrypt_me", new JSONArray().put("auth_details.accessToken"));

                    // These four keys are removed from the configuration object before it is saved
                    // back.
                    reqConfig.remove("url_params");
                    reqConfig.remove("response_format");
                    reqConfig.remove("request_fields");
                    reqConfig.remove("request_payload");
                    integrationUtil.saveServiceActionReqConfigDetails(actionID,reqConfig);

                }
            }
        }
    }

    /**
     * Finds the record whose stored objectID matches the aadObjectId. A record holds moduleID (the
     * user ID), fieldsDataID, and value with objectID, conversationID and an optional
     * selectedPortalID.
     */
    private JSONObject getUserObject(String objectID)
    {
        return integrationUtil.getFieldsData(serviceName, "user", "objectID", objectID);
    }

    /**
     * Finds the same kind of record by the service desk user ID, which is the key it is saved
     * under in mapSDPUser.
     */
    private JSONObject getUserObject(Long userID)
    {
        return integrationUtil.getFieldsData(serviceName, "user", userID.toString());
    }

    /**
     * Changes the caller's userObject in place and writes the whole value back, so the other
     * stored fields such as objectID and conversationID are kept.
     */
    private void setUserPortal(JSONObject userObject, Long portalID) throws  Exception{
        JSONObject valueObject = userObject.getJSONObject("value");
        valueObject.put("selectedPortalID", portalID);
        integrationUtil.updateFieldsData(userObject.getLong("fieldsDataID"), valueObject.toString());
    }

    /**
     * Carries out Approve or Reject from an approval card. data holds approvalID, approvalLevel,
     * entityID, entity and the comment field from the card's input. The action runs in the portal
     * that owns entityID. On success it deletes the card and returns a confirmation. Any other
     * entity, or an unexpected response, returns an empty object, so nothing is posted.
     */
    private JSONObject handleApprovalAction(JSONObject data, Long userID, boolean isApproved, String replyToId) throws Exception{
        String comment = data.getString("comment");
        String entity = data.getString("entity");
        SDResourceBundle bnd = new SDResourceBundle(userID);
        JSONObject responseObj = new JSONObject();
        JSONObject returnObj = new JSONObject();

        // The helpdesk and the skip-validation flag are saved so that the finally block restores
        // both on every path, including the early returns.
        Long prevPortalID = MDHThreadLocal.getHelpdesk();
        Boolean prevSkipUser = MDHThreadLocal.skipUserValidation();
        try{
            Long rangePortalId = MDHSettings.getInstance().getHelpdeskId(data.getLong("entityID"));
            MDHThreadLocal.setHelpdeskId(rangePortalId);
            if("request".equals(entity)){
                // Request approvals skip user validation while ApprovalUtil runs. A comment is
                // required only when the service desk setting mandates approval comments.
                MDHThreadLocal.setUserSkipValidation(true);
                if(comment.isEmpty() && ServiceDeskUtil.getInstance().isMandateApprovalComments())
                {
                    returnObj.put("action","sendActivity").put("type","message").put("text",bnd.getString("sdp.approval.empty.comment.error"));
                    return returnObj;
                }
                responseObj = ApprovalUtil.getInstance().requestApprovalAction(isApproved,comment,data.getLong("entityID"),data.getLong("approvalLevel"),data.getLong("approvalID"),userID);
                // A status of 200 counts as success. A status of 400 shows display_message. Any
                // other status returns the empty object, and a response without status makes
                // getInt throw, which the catch block turns into the empty object.
                if(responseObj.has("status") && responseObj.getInt("status") == 200)
                {
                    executeTeamsAction("deleteActivity",integrationUtil.getIntegrationServiceID(serviceName),userID,new JSONObject().put("activityID",replyToId));
                    // The rejected text is built first and replaced when isApproved is true. The
                    // module name and entity ID fill the message's two placeholders.
                    String successMessage = bnd.getString("msteams.rejected.message", new Object[]{bnd.getString("api.module.request"), data.get("entityID").toString()});
                    if(isApproved){
                        successMessage = bnd.getString("msteams.approved.message", new Object[]{bnd.getString("api.module.request"), data.get("entityID").toString()});
                    }
                    returnObj.put("action","sendActivity").put("type","message").put("text",successMessage);
                    return returnObj;
                }
                else if(responseObj.getInt("status") == 400)
                {
                    returnObj.put("action","sendActivity").put("type","message").put("text",responseObj.getString("display_message"));
                }
                return returnObj;
            }
            else if("change".equals(entity))
            {
                // Change approvals always require a comment, whatever the request setting.
                if(comment.isEmpty()){
                    returnObj.put("action","sendActivity").put("type","message").put("text",bnd.getString("sdp.approval.empty.comment.error"));
                    return returnObj;
                }
                // The comment travels in the body, while the path names the change, level and
                // verb. Example: entityID 12, level 2, approve gives
                // /changes/12/approval_levels/2/approvals/approve.
                String url = "/changes/"+data.getLong("entityID")+"/"+"approval_levels"+"/"+data.getLong("approvalLevel")+"/"+"approvals"+"/";
                String action = "reject";
                if(isApproved){
                    action = "approve";
                }
                url = url+action;
                JSONObject inputData=new JSONObject().put("approval",new JSONObject().put("comments",comment));
                APIRequest approvalActionApiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", Long.valueOf(data.getLong("approvalID")), url, EntityOperation.UPDATE, inputData, userID, action, null, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false));
                responseObj=approvalActionApiRequest.er.getResultJSON(EntityOperation.UPDATE);

                if(responseObj.has("response_status"))
                {
                    if("success".equals(responseObj.getJSONObject("response_status").getString("status")))
                    {
                        executeTeamsAction("deleteActivity",integrationUtil.getIntegrationServiceID(serviceName),userID,new JSONObject().put("activityID",replyToId));
                        String successMessage = bnd.getString("msteams.rejected.message", new Object[]{bnd.getString("sdp.module.singularname.change"), data.get("entityID").toString()});
                        if(isApproved){
                            successMessage = bnd.getString("msteams.approved.message", new Object[]{bnd.getString("sdp.module.singularname.change"), data.get("entityID").toString()});
                        }
                        returnObj.put("action","sendActivity").put("type","message").put("text",successMessage);
                        return returnObj;
                    }
                    else
                    {
                        // A failure with messages deletes the card and shows the first message. A
                        // failure without messages returns the empty object, so the card stays.
                        if(responseObj.getJSONObject("response_status").has("messages")){
                            executeTeamsAction("deleteActivity",integrationUtil.getIntegrationServiceID(serviceName),userID,new JSONObject().put("activityID",replyToId));
                            JSONObject messageObj = responseObj.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                            returnObj.put("action","sendActivity").put("type","message").put("text",messageObj.getString("message"));
                        }
                    }
                }
                return returnObj;
            }
            return returnObj;
        }catch (Exception e){
            e.printStackTrace();
            return returnObj;
        }finally {
            MDHThreadLocal.setHelpdeskId(prevPortalID);
            MDHThreadLocal.setUserSkipValidation(prevSkipUser);
        }
    }

    /**
     * Builds a plain markdown list of commands. Example: the entry {command: help, description:
     * Shows commands} at index 0 becomes "1. ***help***" on one line and its description on the
     * next.
     */
    public JSONObject getHelpMessageObject(JSONArray commands) {
        JSONObject postObj = new JSONObject().put("type", "message").put("action", "sendActivity");

        StringBuilder text = new StringBuilder("Commands:\n\n");
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            text.append((i + 1) + ". " + "***" + command.getString("command") + "***\n" + command.getString("description") + "\n");
        }
        postObj.put("text", text.toString());
        return postObj;
    }

    /**
     * Builds the Adaptive Card form of the help text. Each command is numbered and bold and is
     * followed by its description. Clicking a command submits {command}, which handlePostRequest
     * turns back into typed text. searchRequests and revoke get no click action, so they must be
     * typed.
     */
    public JSONObject getAltHelpMessageObject(JSONArray commands){
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructRichTextBlock(new JSONArray().put(constructTextRun("Commands:", "bolder"))));

        for(int i = 0; i < commands.length(); i++)
        {
            JSONObject commandObj = commands.getJSONObject(i);
            String command = commandObj.getString("command");
            String internalName = commandObj.getString("internalName");
            JSONArray inlineArray = new JSONArray();
            inlineArray.put(constructTextRun((i+1) + ". "));

            if("searchRequests".equals(internalName) || "revoke".equals(internalName)){
                inlineArray.put(constructTextRun(command, "bolder"));
            }else{
                inlineArray.put(constructTextRun(command, "bolder", constructAction("Action.Submit", command, "default", new JSONObject().put("command", command))));
            }
            inlineArray.put(constructTextRun(" " + commandObj.getString("description")));
            itemArray.put(constructRichTextBlock(inlineArray));
        }

        JSONObject helpCard = constructAdaptiveCard(itemArray, new JSONArray());

        JSONObject temp = new JSONObject()
                .put("contentType", "application/vnd.microsoft.card.adaptive")
                .put("content", helpCard);

        JSONArray attachments = new JSONArray().put(temp);

        return new JSONObject().put("type", "message").put("attachments", attachments).put("action", "sendActivity");
    }

    /**
     * Starts a technician chat only when the user has no chat open and is not a technician, and
     * returns the reply that the chat service produced. A null from the chat service, for example
     * after an invalid request ID such as the -1 from a failed parse, becomes the invalid request
     * ID message.
     */
    public JSONObject handleStartChat(Long userID, Long requestID) throws Exception{
        JSONObject postObj = null;
        if(sdpBotUtil.getIntegrationChatID(userID,serviceName) == null)
        {
            if(! ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
            {
                JSONObject inputObj = new JSONObject().put("message","New chat from Microsoft Teams").put("request",requestID);
                postObj = sdpBotUtil.handleIntegrationChat(userID,inputObj,serviceName);
                if(postObj == null)
                    return new JSONObject().put("type","message").put("text","Make sure you entered a valid request ID").put("action","sendActivity");
            }
            else
            {
                return new JSONObject().put("type","message").put("text","Since you're a technician, you cannot initiate a chat").put("action","sendActivity");
            }
        }
        else
        {
            return new JSONObject().put("type","message").put("text","You already have an ongoing chat").put("action","sendActivity");
        }
        return postObj;
    }

    /**
     * When a chat is open, it ends it and returns a status object without an action, so
     * handlePostRequest posts nothing.
     */
    public JSONObject handleEndChat(Long userID) throws Exception {
        if(sdpBotUtil.getIntegrationChatID(userID,serviceName) != null)
        {
            sdpBotUtil.endIntegrationChat(userID,serviceName);
            return new JSONObject().put("status",200);
        }
        else
        {
            return new JSONObject().put("type","message").put("text","You don't have any ongoing chats").put("action","sendActivity");
        }
    }

    public JSONObject getRevokeMessageObject(String userName) {
        return new JSONObject().put("type","message").put("text","Hi, "+userName +". Your authorization has been revoked.").put("action","sendActivity");
    }

    /**
     * Builds the sign-in card. It first records a fresh uppercase UUID nonce and the conversation
     * under objectId, replacing any pending entry. The button opens the tenant's authorize
     * endpoint, asking for an id_token that is form-posted to the hosted domain's
     * ExternalIntegration.do with that nonce, which validateIDToken later checks. It returns null
     * if the configuration cannot be read, and the nonce entry stays in that case.
     */
    public JSONObject getSignInCardObject(String objectId, JSONObject conversation){
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("Medium", "Bolder", "Sign in to your Microsoft Account",false));
        itemArray.put(constructTextBlock("Small", "default", "You will be redirected to the SDP login page after you authorize",false));

        JSONArray actionArray = new JSONArray();
        String nonce = UUID.randomUUID().toString().toUpperCase();
        nonceMap.put(objectId,new JSONObject().put("nonce",nonce).put("conversation",conversation));
        try {
            JSONObject serviceConfiguration=integrationUtil.getIntegrationServiceConfiguration(serviceName);
            String tenantID=serviceConfiguration.getString("tenantID");
            String clientID=serviceConfiguration.getString("appID");
            String hostedDomain=serviceConfiguration.getString("hostedDomain");
            hostedDomain = URLEncoder.encode(hostedDomain, "UTF-8");

            actionArray.put(constructActionUrl("Sign in with Microsoft", "https://login.microsoftonline.com/"+tenantID+"/oauth2/authorize?client_id="+clientID+"&response_type=id_token&redirect_uri="+hostedDomain+"%2FExternalIntegration.do&response_mode=form_post&scope=https%3A%2F%2Fgraph.microsoft.com%2Fopenid&state=MSwLogin&nonce="+nonce));

            JSONObject signInCard = constructAdaptiveCard(itemArray,actionArray);

            JSONObject temp = new JSONObject()
                    .put("contentType","application/vnd.microsoft.card.adaptive")
                    .put("content",signInCard);

            JSONArray attachments = new JSONArray().put(temp);

            return new JSONObject().put("type", "message").put("attachments", attachments).put("action", "sendSignInCard").put("conversation", conversation);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Expects the entry that getSignInCardObject created for objectID and adds the sent card's
     * activity ID to it, so that mapSDPUser can delete the card later.
     */
    public void setSignInCardID(String objectID,String activityID) {
        JSONObject nonceObj = nonceMap.remove(objectID);
        nonceObj.put("signInCardID",activityID);
        nonceMap.put(objectID,nonceObj);
    }

    /**
     * Sends at most the first ten requests as a carousel of request cards. Example: fifteen
     * requests give ten cards. An empty array gives a text chosen by criteria (all, open or
     * search), and any other criteria gives an empty text.
     */
    public JSONObject getRequestsCarouselObject(JSONArray requestArray, Long userID, String criteria) throws Exception{
        if(requestArray.length() > 0) {
            JSONArray attachments = new JSONArray();
            for (int iterate = 0; iterate < requestArray.length() && iterate < 10; iterate++) {
                JSONObject requestCard = constructRequestCard(requestArray.getJSONObject(iterate), userID);
                JSONObject temp = new JSONObject()
                        .put("contentType", "application/vnd.microsoft.card.adaptive")
                        .put("content", requestCard);
                attachments.put(temp);
            }
            return new JSONObject().put("attachments", attachments).put("attachmentLayout","carousel").put("type", "message").put("action", "sendActivity");
        }
        else
        {
            String text = "";
            switch(criteria){
                case "all": text = "Sorry. Looks like you don't have any requests at the moment";
                            break;
                case "open": text = "Sorry. Looks like you don't have any open requests at the moment";
                            break;
                case "search": text = "Sorry. Looks like you don't have any requests matching the keyword";
                            break;
            }
            return new JSONObject().put("type","message").put("action","sendActivity").put("text",text);
        }
    }

    /**
     * Same ten-card limit as the request carousel. Each approval becomes a card from
     * constructApprovalCard, and an empty array gets a fixed message.
     */
    public JSONObject getApprovalsCarouselObject(JSONArray approvalArray) throws Exception{
        if(approvalArray.length() > 0)
        {
            JSONArray attachments = new JSONArray();
            for(int iterate = 0; iterate < approvalArray.length() && iterate < 10; iterate++)
            {
                JSONObject approvalObject = approvalArray.getJSONObject(iterate);
                JSONObject approvalCard = constructApprovalCard(approvalObject);
                JSONObject temp = new JSONObject()
                        .put("contentType", "application/vnd.microsoft.card.adaptive")
                        .put("content", approvalCard);
                attachments.put(temp);
            }
            return new JSONObject().put("attachments", attachments).put("attachmentLayout","carousel").put("type", "message").put("action", "sendActivity");
        }
        else
        {
            return new JSONObject().put("type","message").put("action","sendActivity").put("text","Sorry. Looks like you don't have any pending approvals at the moment");
        }
    }

    /**
     * The CreateRequests role decides between the quick-create form and the localized unauthorized
     * text. Both the role check and the text language use the user ID that ServiceDeskUtil
     * reports.
     */
    public JSONObject getCreateRequestCardObject() throws Exception{
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);
        if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",userID)){
            JSONObject temp = new JSONObject()
                    .put("contentType","application/vnd.microsoft.card.adaptive")
                    .put("content",constructCreateRequestCard());

            JSONArray attachments = new JSONArray().put(temp);
            return new JSONObject().put("type","message").put("attachments", attachments).put("action","sendActivity");
        }
        else{
            return new JSONObject().put("type","message").put("text", bnd.getString("sdp.api.unauthorized")).put("action","sendActivity");
        }
    }

    /**
     * The input ids subject and description become keys of the submitted value that
     * handleCreateRequest reads. The action values createRequest and cancelRequest pick the cases
     * in handlePostRequest. The JSON literals use single quotes, which the org.json parser
     * accepts.
     */
    public JSONObject constructCreateRequestCard()
    {
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructTextBlock("Medium","Bolder","Quick Create Request",false));
        itemArray.put(constructInputText("subject","subject","Subject",false));
        itemArray.put(constructInputText("description","description","Description",true));

        JSONArray bodyArray = new JSONArray();
        bodyArray.put(constructContainer(itemArray));

        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit","Create Request","positive",new JSONObject("{'action':'createRequest'}")));
        actionArray.put(constructAction("Action.Submit","Cancel","destructive",new JSONObject("{'action':'cancelRequest'}")));

        return constructAdaptiveCard(bodyArray,actionArray);
    }

    /**
     * Builds one request card: a linked title with id and subject, a requester row with name and
     * created time, the HTML-unescaped short description, and facts for status, technician and
     * priority, with fallbacks when either of the last two is absent. The link's PORTALID is the
     * current thread-local helpdesk.
     */
    private JSONObject constructRequestCard(JSONObject requestObj, Long userID) throws Exception{
        JSONArray items = new JSONArray().put(constructTextBlock("Medium", "Bolder", "["+ "#" + requestObj.getLong("id") + " " + requestObj.getString("subject")+"](" + ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/WorkOrder.do?woMode=viewWO&woID="+requestObj.getLong("id")+"&PORTALID="+ MDHThreadLocal.getHelpdesk() +")", false));
        JSONArray itemsArray = new JSONArray().put(constructImage("Default", "Small", ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(itemsArray, "auto"));

        itemsArray = new JSONArray().put(constructTextBlock("default", "Bolder", requestObj.getJSONObject("requester").getString("name"), true));
        itemsArray.put(constructTextBlock(requestObj.getJSONObject("created_time").getString("display_value"), true, true));

        columnArray.put(constructColumn(itemsArray, "stretch"));
        items.put(constructColumnSet(columnArray));
        JSONArray containerArray = new JSONArray().put(constructContainer(items));

        String description = StringEscapeUtils.unescapeHtml(requestObj.optString("short_description"));
        items = new JSONArray().put(constructTextBlock("default", "default", description, true));

        itemsArray = new JSONArray().put(constructFact("Status", requestObj.getJSONObject("status").getString("name")));
        JSONObject technician = requestObj.optJSONObject("technician");
        if (technician == null)
            itemsArray.put(constructFact("Technician", "Not Assigned"));
        else
            itemsArray.put(constructFact("Technician", technician.optString("name")));

        JSONObject priority = requestObj.optJSONObject("priority");
        if (priority == null)
            itemsArray.put(constructFact("Priority", "Not Specified"));
        else
            itemsArray.put(constructFact("Priority", priority.getString("name")));

        items.put(constructFactSet(itemsArray));
        containerArray.put(constructContainer(items));

        JSONArray actions = new JSONArray();

        // The chat button is shown only to non-technicians, and only for requests whose status
        // name is exactly Open. It carries the requestID into the chatWithTechnician case.
        if(! ServiceDeskUtil.getInstance().isTechnicianCheck(userID) && requestObj.getJSONObject("status").getString("name").equals("Open")){
            actions.put(constructAction("Action.Submit","Chat with Technician","Positive",new JSONObject().put("action","chatWithTechnician").put("requestID",requestObj.getLong("id"))));
        }

        return constructAdaptiveCard(containerArray,actions);
    }

    /**
     * Builds one approval card for a request, purchase request, purchase order or change. The
     * associated_entity names the nested object to read. Each kind gets its own title and deep
     * link into the matching approval page. Only requests and changes get a Take Action button
     * with the Approve and Reject form.
     */
    private JSONObject constructApprovalCard(JSONObject approvalObject) throws Exception{
        String entity = approvalObject.getJSONObject("approval_level").getString("associated_entity");
        JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
        // The subject falls back from subject to name to No Subject. Example: an entity object
        // with only name Laptop shows Laptop. Changes replace the result with their title below.
        String entitySubject = entityObject.optString("subject",entityObject.optString("name","No Subject"));
        Long entityID = entityObject.getLong("id");
        Long portalID = entityObject.getLong("portalid");
        Long approvalID = approvalObject.getLong("id");
        Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("level");
        Long requesterID = null;
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userID);

        // optLong defaults to -1, so a missing requester falls through to change_requester. For
        // changes, a first role named ChangeRequester overrides both.
        if(entityObject.optLong("requester",-1) != -1)
        {
            requesterID = entityObject.getLong("requester");
        }
        else if(entityObject.has("change_requester"))
        {
            requesterID = entityObject.getLong("change_requester");
        }

        String entityTitle = null;
        String entityLink = null;

        switch(entity){
            case "request":
                entityTitle = bnd.getString("api.module.request") + ":";
                entityLink = "["+ "#"+ entityID + " " + entitySubject +"]("+ ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() + "/approval/Approve.jsp?MODULE=Request&approval_id="+approvalID+"&woID="+entityID+"&PORTALID="+portalID+")";
                break;
            case "purchase_request":
                entityTitle = bnd.getString("sdp.purchase.request") +":";
                entityLink = "["+ "#"+entityID + " " + entitySubject+"]("+ ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() + "/PRApproval?operation=get&FROM=HOME&approval_id="+approvalID+"&id="+entityID+ "&PORTALID="+portalID+")";
                break;
            case "purchase_order":
                entityTitle = bnd.getString("sdp.header.newpo") +":";
                entityLink = "["+ "#"+entityID + " " + entitySubject+"]("+ ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() + "/POApproval?module=get&approval_id="+approvalID+"&id="+entityID+ "&PORTALID="+portalID+")";
                break;
            case "change":
                entitySubject = entityObject.getString("title");
                entityTitle = bnd.getString("sdp.report.task.module.change") +":";
                JSONObject approvalLevelObj = approvalObject.getJSONObject("approval_level");
                String approvalLevelName = URLEncoder.encode( approvalLevelObj.getString("name"),"UTF-8");
                Long stageID = approvalLevelObj.getLong("stageId");
                entityLink = "["+ "#"+entityID + " " + entitySubject+"]("+ ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl() + "/ChangeDetails.do?stageId="+stageID+"&USERID="+ServiceDeskUtil.getInstance().getUserId()+"&CHANGEID="+entityID+"&approval_level_name="+approvalLevelName+"&approval_level_id="+approvalLevel+"&approval_id="+approvalID+"&mode=takeAction&PORTALID="+portalID+")";
                if(entityObject.has("roles")){
                    JSONArray rolesArray = entityObject.getJSONArray("roles");
                    if(rolesArray.length() > 0 ){
                        JSONObject user = rolesArray.getJSONObject(0);
                        if(user.getJSONObject("role").getString("name").equals("ChangeRequester")){
                            requesterID = user.getJSONObject("user").getLong("id");
                        }
                    }
                }
                break;
        }

        JSONArray itemsArray = new JSONArray().put(constructTextBlock("Medium","Bolder",entityTitle,true));
        itemsArray.put(constructTextBlock("Large","Bolder",entityLink,true));
        String dateFormat = SDUtil.getTimeFormatForUser(requesterID);
        JSONArray items = new JSONArray().put(constructImage("Person","Small",ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/user_icon.gif"));
        JSONArray columnArray = new JSONArray().put(constructColumn(items,"auto"));
        items = new JSONArray().put(constructTextBlock("default","Bolder", SDUtil.getUserName(requesterID,"Not Specified"),true));
        items.put(constructTextBlock(DateTime.longdateToString(approvalObject.getLong("sent_on"),dateFormat),true,true));
        columnArray.put(constructColumn(items,"stretch"));
        itemsArray.put(constructColumnSet(columnArray));
        JSONArray actionArray = new JSONArray();

        // For requests the full record is fetched in the entity's own portal, and the description
        // is shown with HTML removed and trimmed to 500 characters. A failed fetch only omits the
        // description.
        if(entity.equals("request"))
        {
            items = new JSONArray();
            Long prevPortalID = MDHThreadLocal.getHelpdesk();
            JSONObject responseObj = new JSONObject();
            try {
                MDHThreadLocal.setHelpdeskId(portalID);
                responseObj = SDPAPIUtil.invokeGetAPI("request", entityID, null, null, true, false, false, null).er.getResultJSON(EntityOperation.GET);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally {
                MDHThreadLocal.setHelpdeskId(prevPortalID);
            }

            if(responseObj.has("request"))
            {
                JSONObject reqObj = responseObj.getJSONObject("request");
                String shortDescription = StringUtil.getInstance().getUnHTMLTrimmedString(reqObj.optString("description",""),500);
                if(!shortDescription.isEmpty())
                {
                    items.put(constructTextBlock("default", "default", shortDescription, true));
                    itemsArray.put(constructContainer(items));
                }
            }
            // These fields reach handleApprovalAction when a button is pressed, together with the
            // form's comment input.
            JSONObject actionData = new JSONObject().put("approvalID",approvalID).put("approvalLevel",approvalLevel).put("entityID",entityID).put("entity",entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"),"positive",constructApproveRejectCard(actionData)));
        }
        else if(entity.equals("change"))
        {
            JSONObject actionData = new JSONObject().put("approvalID",approvalID).put("approvalLevel",approvalLevel).put("entityID",entityID).put("entity",entity);
            actionArray.put(constructShowCardAction(bnd.getString("approval.list.takeaction"),"positive",constructApproveRejectCard(actionData)));
        }

        JSONArray bodyArray = new JSONArray().put(constructContainer(itemsArray));
        return constructAdaptiveCard(bodyArray,actionArray);
    }

    /**
     * Builds the welcome and overview card. It shows the portal logo and name, a greeting, pending
     * approvals grouped by kind with counts and links, the open requests with a View more link
     * when the list has more rows, and buttons for Quick Create (with the CreateRequests role) and
     * technician chat (for non-technicians).
     */
    public JSONObject constructOverviewCardObject(JSONObject requestObj, JSONArray approvalArray, Long userID, Long portalID) throws Exception {
        JSONArray bodyArray = new JSONArray();

        String portalURL = ServiceDeskUtil.getInstance().getScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/custom/customimages/integration/esm-"+MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID)+".png";
        JSONObject column = constructColumn(new JSONArray().put(constructImage("Default", "Small", portalURL)), "auto");
        JSONArray columns = new JSONArray().put(column);
        column = constructColumn(new JSONArray().put(constructTextBlock("Medium", "Bolder", MDHSettings.getInstance().getHelpdeskName(portalID), true)), "stretch");
        columns.put(column);
        bodyArray.put(constructColumnSet(columns));

        bodyArray.put(constructTextBlock("Hey " + SDUtil.getUserName(userID,"Guest") + " \uD83D\uDC4B", "ExtraLarge","Center"));

        if (approvalArray.length() > 0) {
            JSONArray itemArray = new JSONArray();
            itemArray.put(constructTextBlock("Pending Approvals", "Bolder", "Default","Center", false, true));

            JSONArray requestApprovals = new JSONArray();
            JSONArray purchaseRequestApprovals = new JSONArray();
            JSONArray purchaseOrderApprovals = new JSONArray();
            JSONArray changeApprovals = new JSONArray();

            // Approvals are grouped by kind, and kinds other than the four handled here are
            // skipped. Example: two request approvals and one change approval show "Request (2)"
            // with two links, then "Change (1)" with one.
            for (int iterate = 0; iterate < approvalArray.length(); iterate++) {
                JSONObject approvalObject = approvalArray.getJSONObject(iterate);
                String entity = approvalObject.getJSONObject("approval_level").getString("associated_entity");
                JSONObject entityObject = approvalObject.getJSONObject("approval_level").getJSONObject(entity);
                String entitySubject = entityObject.optString("subject", entityObject.optString("name", "No Subject"));
                Long entityID = entityObject.getLong("id");
                Long entityPortalID = entityObject.getLong("portalid");
                Long approvalID = approvalObject.getLong("id");
                Long approvalLevel = approvalObject.getJSONObject("approval_level").getLong("level");
                switch (entity) {
                    case "request":
                        String entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/approval/Approve.jsp?MODULE=Request&approval_id=" + approvalID + "&woID=" + entityID + "&PORTALID=" + entityPortalID + ")";
                        requestApprovals.put(entityLink);
                        break;
                    case "purchase_request":
                        entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/PRApproval?operation=get&FROM=HOME&approval_id=" + approvalID + "&id=" + entityID + "&PORTALID=" + entityPortalID + ")";
                        purchaseRequestApprovals.put(entityLink);
                        break;
                    case "purchase_order":
                        entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/POApproval?module=get&approval_id=" + approvalID + "&id=" + entityID + "&PORTALID=" + entityPortalID + ")";
                        purchaseOrderApprovals.put(entityLink);
                        break;
                    case "change":
                        entitySubject = entityObject.getString("title");
                        JSONObject approvalLevelObj = approvalObject.getJSONObject("approval_level");
                        String approvalLevelName = URLEncoder.encode(approvalLevelObj.getString("name"), "UTF-8");
                        Long stageID = approvalLevelObj.getLong("stageId");
                        entityLink = "[" + "#" + entityID + " " + entitySubject + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/ChangeDetails.do?stageId=" + stageID + "&USERID=" + ServiceDeskUtil.getInstance().getUserId() + "&CHANGEID=" + entityID + "&approval_level_name=" + approvalLevelName + "&approval_level_id=" + approvalLevel + "&approval_id=" + approvalID + "&mode=takeAction&PORTALID=" + entityPortalID + ")";
                        changeApprovals.put(entityLink);
                        break;
                }
            }

            if (requestApprovals.length() > 0){
                itemArray.put(constructTextBlock("Default", "Bolder", "Request (" + requestApprovals.length() + ")", false));

                for (int iter = 0; iter < requestApprovals.length(); iter++) {
                    itemArray.put(constructTextBlock(requestApprovals.getString(iter), "Default", "Left"));
                }
            }

            if (purchaseRequestApprovals.length() > 0){
                itemArray.put(constructTextBlock("Default", "Bolder", "Purchase Request (" + purchaseRequestApprovals.length() + ")", false));

                for (int iter = 0; iter < purchaseRequestApprovals.length(); iter++) {
                    itemArray.put(constructTextBlock(purchaseRequestApprovals.getString(iter), "Default", "Left"));
                }
            }

            if (purchaseOrderApprovals.length() > 0){
                itemArray.put(constructTextBlock("Default", "Bolder", "Purchase Order (" + purchaseOrderApprovals.length() + ")", false));

                for (int iter = 0; iter < purchaseOrderApprovals.length(); iter++) {
                    itemArray.put(constructTextBlock(purchaseOrderApprovals.getString(iter), "Default", "Left"));
                }
            }

            if (changeApprovals.length() > 0){
                itemArray.put(constructTextBlock("Default", "Bolder", "Change (" + changeApprovals.length() + ")", false));

                for (int iter = 0; iter < changeApprovals.length(); iter++) {
                    itemArray.put(constructTextBlock(changeApprovals.getString(iter), "Default", "Left"));
                }
            }

            JSONObject containerObject =  constructContainer(itemArray);
            containerObject.put("id","pendingApprovals");
            containerObject.put("separator",true);
            bodyArray.put(containerObject);
        }

        JSONArray requestArray = requestObj.getJSONArray("requests");
        if (requestArray.length() > 0) {
            if (requestObj.getJSONObject("list_info").getBoolean("has_more_rows")) {
                bodyArray.put(constructTextBlock("Open Requests:  [(View more)](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WOListView.do?viewName=Open_System&requestViewChanged=true&PORTALID=" + MDHThreadLocal.getHelpdesk() + ")", "Bolder", "Default", "Center", false, true).put("separator",true));
            } else {
                bodyArray.put(constructTextBlock("Open Requests", "Bolder", "Default", "Center", false, true).put("separator",true));
            }
            for (int iterate = 0; iterate < requestArray.length(); iterate++) {
                JSONObject requestObject = requestArray.getJSONObject(iterate);

                columns = new JSONArray();
                // The icon tells service requests apart from incidents. Every open request in
                // requestObj is listed, and the list is not cut off here.
                if (requestObject.getBoolean("is_service_request")) {
                    columns.put(constructColumn(new JSONArray().put(constructImage("default", "Small", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/custom/customimages/integration/service-default.png")), "auto"));
                }
                else {
                    columns.put(constructColumn(new JSONArray().put(constructImage("default", "Small", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/custom/customimages/integration/incident-default.png")), "auto"));
                }

                columns.put(constructColumn(new JSONArray().put(constructTextBlock("[**#" + requestObject.getLong("id") + "** " + requestObject.getString("subject") + "](" + ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "/WorkOrder.do?woMode=viewWO&woID=" + requestObject.getLong("id") + "&PORTALID=" + MDHThreadLocal.getHelpdesk() + ") ", "Default", "Left")), "stretch"));
                bodyArray.put(constructColumnSet(columns));
            }
        } else {
            bodyArray.put(constructTextBlock("Default","Bolder","You have no open requests", false).put("separator",true));
        }

        JSONObject actionSet = new JSONObject();
        actionSet.put("type", "ActionSet");
        JSONArray actionArray = new JSONArray();
        if (ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests", userID)) {
            actionArray.put(constructShowCardAction("Quick Create", "Positive", constructCreateRequestCard()));
        }
        if (! ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
            actionArray.put(constructAction("Action.Submit", "Chat with Technician", "Positive", new JSONObject("{'action':'chatWithTechnician'}")));

        actionSet.put("actions",actionArray);
        actionSet.put("separator",true);

        JSONObject overviewCard = constructAdaptiveCard(bodyArray,actionArray);

        JSONObject temp = new JSONObject().put("contentType", "application/vnd.microsoft.card.adaptive").put("content", overviewCard);
        JSONArray attachments = new JSONArray().put(temp);
        return new JSONObject().put("type", "message").put("attachments", attachments).put("action", "sendActivity");
    }

    /**
     * Builds a Teams list card with one item per portal that is both accessible to the user and a
     * production portal. Tapping an item sends an invoke whose value carries portalID and
     * portalName, which handlePostRequest stores as the user's selected portal.
     */
    public JSONObject getPortalSelectionObject(Long userID) throws Exception {

        JSONObject cardObject = new JSONObject();
        JSONObject listCard = new JSONObject();
        JSONArray items = new JSONArray();

        Map portalMap = MDHSettings.getInstance().getAccessiblePortals(userID);
        Set portalSet = portalMap.keySet();
        portalSet.retainAll(MDHSettings.getInstance().getProductionPortals().keySet());

        Iterator portalIterator = portalSet.iterator();
        while(portalIterator.hasNext()) {
            Long portalID = new Long(portalIterator.next().toString());
            String portalName = portalMap.get(portalID).toString();
            String shortName = MDHSettings.getInstance().getPortalShortNameForHelpdesk(portalID);
            String logoURL = "/custom/customimages/integration/esm-" + shortName + ".png";

            JSONObject resultItem = new JSONObject();
            resultItem.put("type", "resultItem");
            resultItem.put("icon", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + logoURL);
            resultItem.put("title", portalName);

            resultItem.put("tap", new JSONObject().put("type", "invoke").put("value", new JSONObject().put("action","setPortal").put("portalID", portalID).put("portalName",portalName)));
            items.put(resultItem);
        }
        listCard.put("title", "Select your instance").put("items", items);
        JSONObject temp = new JSONObject().put("contentType", "application/vnd.microsoft.teams.card.list").put("content", listCard);
        JSONArray attachments = new JSONArray().put(temp);
        cardObject.put("type", "message").put("attachments", attachments).put("action", "sendActivity");
        return cardObject;
    }

    public void handleAttachment(Long attID, Long attSize, String attName, String serviceName, Long userID) throws Exception {
        JSONObject fileCard = new JSONObject();

        fileCard.put("description", "Attachment from Technician");
        fileCard.put("sizeInBytes", attSize);
        fileCard.put("acceptContext", new JSONObject().put("attID", attID)).put("rejectContext", new JSONObject());

        JSONObject temp = new JSONObject()
                .put("contentType", "application/vnd.microsoft.teams.card.file.consent")
                .put("content", fileCard)
                .put("name", attName);

        JSONArray attachments = new JSONArray().put(temp);
        new JSONObject().put("type", "message").put("attachments", attachments).put("action", "sendActivity");

        integrationUtil.getServiceID(serviceName);

    }

    /**
     * The subject is required and getString throws when it is missing, while the description may
     * be absent. The returned API response is inspected by handlePostRequest through
     * response_status.status_code.
     */
    public JSONObject handleCreateRequest(JSONObject bodyObject, Long userID) throws Exception{
        String subject = bodyObject.getJSONObject("value").getString("subject");
        String description =  bodyObject.getJSONObject("value").optString("description");
        // Escaping must come before the newline replacement. Otherwise the inserted <br> would
        // itself be escaped. Example: "a<b\nc" becomes "a&lt;b\nc" and then "a&lt;b<br>c".
        description = StringEscapeUtils.escapeHtml(description);
        description = description.replace("\n", "<br>");

        JSONObject responseObj = sdpBotUtil.quickCreateRequest(subject, description, userID);

        return responseObj;
    }

    /**
     * Approve receives data itself, with action set to approve, and Reject receives a copy made
     * afterwards, with action overwritten to reject, so the two buttons submit different actions.
     * Example: {approvalID 7} becomes {approvalID 7, action approve} and {approvalID 7, action
     * reject}.
     */
    private JSONObject constructApproveRejectCard(JSONObject data)
    {
        JSONArray itemArray = new JSONArray();
        itemArray.put(constructInputText("comment","comment","Comment",true));
        JSONArray actionArray = new JSONArray();
        actionArray.put(constructAction("Action.Submit","Approve","positive",data.put("action","approve")));
        actionArray.put(constructAction("Action.Submit","Reject","destructive",new JSONObject(data.toString()).put("action","reject")));
        return constructAdaptiveCard(itemArray,actionArray);
    }

   /**
    * Every card is Adaptive Card version 1.2, and the msteams width setting makes it span the full
    * message width.
    */
   private JSONObject constructAdaptiveCard(JSONArray body , JSONArray actions)
    {
        JSONObject cardFrame = new JSONObject();
        cardFrame.put("type", "AdaptiveCard");
        cardFrame.put("body", body);
        cardFrame.put("actions", actions);
        cardFrame.put("$schema", "http://adaptivecards.io/schemas/adaptive-card.json");
        cardFrame.put("msteams", new JSONObject().put("width", "full"));
        cardFrame.put("version", "1.2");
        return cardFrame;
    }

    /**
     * Parameters arrive as size, weight, text and wrap, and are reordered into the six-argument
     * form with left alignment and without the subtle style.
     */
    private JSONObject constructTextBlock(String size,String weight,String text,Boolean wrap)
    {
        return constructTextBlock(text,weight,size,"left",wrap,false);
    }

    /**
     * Subtle text with default weight and size, used for the timestamps under requester names.
     */
    private JSONObject constructTextBlock(String text,Boolean wrap,Boolean isSubtle)
    {
        return constructTextBlock(text,"default","default","left",wrap,isSubtle);
    }

    /**
     * The three strings are text, size and alignment. Weight stays default, and the text neither
     * wraps nor is subtle.
     */
    private JSONObject constructTextBlock(String text,String size,String horizontalAlignment)
    {
        return constructTextBlock(text,"default",size,horizontalAlignment,false,false);
    }

    private JSONObject constructTextBlock(String text,String weight,String size,String horizontalAlignment,Boolean wrap,Boolean isSubtle)
    {
        JSONObject item = new JSONObject();
        item.put("type", "TextBlock");
        item.put("text", text);
        item.put("size",size);
        item.put("weight", weight);
        item.put("horizontalAlignment",horizontalAlignment);
        item.put("wrap", wrap);
        item.put("isSubtle", isSubtle);
        return item;
    }

    private JSONObject constructImage(String style, String size, String url)
    {
        JSONObject image = new JSONObject();
        image.put("type", "Image");
        image.put("style", style);
        image.put("size", size);
        image.put("url", url);
        return image;
    }

    private JSONObject constructContainer(JSONArray items)
    {
        JSONObject container = new JSONObject();
        container.put("type", "Container");
        container.put("items", items);
        return container;
    }

    private JSONObject constructColumnSet(JSONArray columns)
    {
        JSONObject columnSet = new JSONObject();
        columnSet.put("type", "ColumnSet");
        columnSet.put("columns", columns);
        return columnSet;
    }

    private JSONObject constructColumn(JSONArray items, String width)
    {
        JSONObject column = new JSONObject();
        column.put("type", "Column");
        column.put("width", width);
        column.put("items", items);
        return column;
    }

    private JSONObject constructFactSet(JSONArray facts)
    {
        JSONObject factSet = new JSONObject();
        factSet.put("type", "FactSet");
        factSet.put("facts", facts);
        return factSet;
    }

    private JSONObject constructFact(String title, String value)
    {
        JSONObject fact = new JSONObject();
        fact.put("title", title);
        fact.put("value", value);
        return fact;
    }

    private JSONObject constructAction(String type,String title, String style,JSONObject data)
    {
        JSONObject action = new JSONObject();
        action.put("type", type);
        action.put("title", title);
        action.put("style", style);
        action.put("data",data);
        return action;
    }

    private JSONObject constructShowCardAction(String title, String style, JSONObject card)
    {
        JSONObject action = new JSONObject();
        action.put("type", "Action.ShowCard");
        action.put("title", title);
        action.put("style", style);
        action.put("card", card);
        return action;
    }

    private JSONObject constructActionUrl(String title, String url)
    {
        JSONObject Action = new JSONObject();
        Action.put("type", "Action.OpenUrl");
        Action.put("title", title);
        Action.put("url", url);
        return Action;
    }

    /**
     * isMultiline is written only when true, so single-line inputs omit the key.
     */
    private JSONObject constructInputText(String id ,String title, String placeholder, Boolean isMultiline)
    {
        JSONObject item = new JSONObject();
        item.put("type", "Input.Text");
        item.put("id",id);
        item.put("title", title);
        item.put("placeholder", placeholder);
        if(isMultiline)
            item.put("isMultiline", true);
        return item;
    }

    private JSONObject constructRichTextBlock(JSONArray inlineArray){
        JSONObject richText = new JSONObject();
        richText.put("type", "RichTextBlock");
        richText.put("inlines", inlineArray);
        return richText;
    }

    private JSONObject constructTextRun(String text){
        return constructTextRun(text, null, null);
    }

    private JSONObject constructTextRun(String text, String weight){
        return constructTextRun(text, weight, null);
    }

    /**
     * weight and selectAction are left out when null, so plain runs carry only type and text.
     */
    private JSONObject constructTextRun(String text, String weight, JSONObject selectAction){
        JSONObject textRun = new JSONObject();
        textRun.put("type", "TextRun");
        textRun.put("text", text);
        if(weight != null)
            textRun.put("weight", weight);
        if(selectAction != null)
            textRun.put("selectAction", selectAction);
        return textRun;
    }
}
