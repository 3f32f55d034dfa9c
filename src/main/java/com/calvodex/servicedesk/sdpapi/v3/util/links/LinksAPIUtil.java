/*
 * Builds the "_links" arrays that tell a v3 API client which actions it may offer on a request, a
 * notification or conversation, a note, a worklog timer, or a linked purchase request or order.
 * Each builder reads the entity's details or DataObject and the caller's roles, then appends
 * name/method pairs through addEntryForJSONObject. addIdInOutPut wraps an array together with the
 * entity id. getRequestJSON is the widest path: it fetches the request through an internal v3 GET
 * call, then adds request links, custom menus and previous/next navigation taken from the session.
 * getInstance hands out one shared instance and refreshes the static msgUtil that the builders use
 * for error messages, so callers are expected to obtain the object through it.
 */
package com.calvodex.servicedesk.sdpapi.v3.util.links;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.ConvertWorkOrderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.DOManager;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRequestRepository;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.conversation.ConversationAPIUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.timer.TimerAPIUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;
import com.calvodex.servicedesk.utils.WorkOrderToPurchaseOrderUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state: every builder makes a fresh JSONArray, so one shared instance can serve
 * concurrent requests. Its only static fields are the singleton and msgUtil.
 */
public class LinksAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(LinksAPIUtil.class.getName());
    /**
     * Set once by getInstance, either to the subclass that ServiceDeskUtil resolves or to a plain
     * LinksAPIUtil.
     */
    private static LinksAPIUtil linksAPIUtil = null;
    /**
     * Reassigned on every getInstance call and read only when a builder records a failed operation
     * status on the SDPAPIForm.
     */
    private static MessageUtil msgUtil = null;
    /**
     * These keys and link names are shared with callers that read the produced JSON. LINKS_KEY is
     * the response key that holds the addIdInOutPut output, and LINKS matches the key written
     * inside it.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String METHOD = "method";
    public static final String REPLY = "reply";
    public static final String FORWARD = "forward";
    public static final String RESEND = "resend";
    public static final String SPLIT = "split_request";
    public static final String ATTACHMENTS = "attachments";
    public static final String NOTIFICATIONS = "notifications";
    public static final String NOTES = "notes";
    public static final String WORKLOG_TIMERS = "worklog_timers";
    public static final String WORKLOG_TIMER = "worklog_timer";
    public static final String REQUESTS = "requests";
    public static final String LINKS_KEY = "_links";
    public static final String LINKS = "links";
    public static final String CUSTOM_MENU = "custom_menus";
    public static final String NAVIGATION = "navigation";


    /**
     * The constructor is protected so that a subclass can extend this class, while other callers
     * go through getInstance.
     */
    protected LinksAPIUtil() {

    }

    /**
     * Synchronized so that the lazy lookup and the fallback construction run at most once across
     * threads. msgUtil is refreshed before the null check, so it is set even when the instance
     * already exists.
     */
    public static synchronized LinksAPIUtil getInstance() {
        msgUtil = MessageUtil.getInstance();
        if (linksAPIUtil == null) {
            // The edition's class named LINKS_API_UTIL, else this one.
            try {
                // If the lookup throws, or the cast of its result to LinksAPIUtil fails, the error
                // is logged and the check below falls back to the base class. The instance is
                // therefore never null on return.
                linksAPIUtil = (LinksAPIUtil) ServiceDeskUtil.getUtilClassInstance("LINKS_API_UTIL", null);
            } catch (Exception e) {
                Logger.getLogger(LinksAPIUtil.class.getName()).log(Level.SEVERE, "The edition's links could not be made", e);
            }
            if (linksAPIUtil == null) {
                linksAPIUtil = new LinksAPIUtil();
            }
        }
        return linksAPIUtil;
    }

    /**
     * Returns {"notifications": details, "_links": {"id": woId, "links": [...]}}. The technician
     * flag comes from isTechnician() for the current context, not from userId. When type is
     * "conversation" the conversation loader is used; any other type is passed on to the
     * notification loader. Example: a technician viewing a notification whose type is
     * "request_approval" gets notifications get, attachments get and forward post/get, but no
     * resend links.
     */
    public JSONObject getNotificationJSON(Long woId, Long subModuleIdL, String type, Long userId) throws Exception {
        JSONObject detailsWithMeta = new JSONObject();
        boolean isTech = HdServiceDeskUtil.getInstance().isTechnician();
        JSONObject detailsJSON = null;

        if ("conversation".equals(type)) {
            detailsJSON = ConversationAPIUtil.getInstance().getConversationDetails(woId, subModuleIdL, isTech);
        } else {
            detailsJSON = ConversationAPIUtil.getInstance().getNotificationDetails(woId, subModuleIdL, isTech, type);
        }
        detailsWithMeta.put(NOTIFICATIONS, detailsJSON);
        JSONArray links = new JSONArray();

        // An empty details object means nothing was found or nothing is visible. The links array
        // then stays empty, but the wrapper with the id is still returned.
        if (detailsJSON.length() > 0) {
            addEntryForJSONObject(NOTIFICATIONS, "get", links);
            addEntryForJSONObject(ATTACHMENTS, "get", links);
            if (isTech) {
                addEntryForJSONObject(FORWARD, "post", links);
                addEntryForJSONObject(FORWARD, "get", links);
                if ("conversation".equals(type)) {
                    addEntryForJSONObject(REPLY, "post", links);
                    addEntryForJSONObject(REPLY, "get", links);
                    // The split entry uses "_" as its method instead of an HTTP verb, so clients
                    // must not read this field as a verb.
                    addEntryForJSONObject(SPLIT, "_", links);
                    addEntryForJSONObject(NOTIFICATIONS, "delete", links);
                } else {
                    // getString throws a JSONException if the details lack a "type" key, so
                    // notification details must always carry one.
                    String notificationType = detailsJSON.getString("type");
                    if (!"request_approval".equals(notificationType)) {
                        addEntryForJSONObject(RESEND, "post", links);
                        addEntryForJSONObject(RESEND, "get", links);
                    }

                }

            } else {
                // Requesters get reply links only, and only when checkReplyAction allows replies
                // on the request.
                Boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(woId);
                if (replyAllowed) {
                    addEntryForJSONObject(REPLY, "post", links);
                    addEntryForJSONObject(REPLY, "get", links);

                }

            }
        }
        detailsWithMeta.put(LINKS_KEY, addIdInOutPut(woId, links));

        return detailsWithMeta;

    }

    /**
     * Returns just the links array for one note. notes get and post are added whenever the note
     * exists. Delete and put also require a technician with the right role for the note's
     * authorship. Example: user 5 editing a note with performed_by 5 needs EditDeleteOwnNotes, and
     * the same user editing a note by user 7 needs DeletingOthersNotes. userID must be non-null,
     * because equals is called on it.
     */
    public JSONArray getNotesLinksDetails(Long woId, Long id, SDPAPIForm apiForm, boolean isTech, Long userID) throws Exception {
        JSONArray links = new JSONArray();

        JSONObject notesDetails = ConversationAPIUtil.getInstance().getDetails(woId, id, apiForm, isTech, "note");
        if (notesDetails.length() > 0) {
            addEntryForJSONObject(NOTES, "get", links);
            addEntryForJSONObject(NOTES, "post", links);
            // getLong throws if "performed_by" is missing, so an existing note with no author
            // fails the whole call rather than yielding partial links.
            Long notesUserID = notesDetails.getLong("performed_by");
            List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userID);
            if (isTech && ((userID.equals(notesUserID) && userRoles.contains("EditDeleteOwnNotes")) || (!userID.equals(notesUserID) && userRoles.contains("DeletingOthersNotes")))) {
                addEntryForJSONObject(NOTES, "delete", links);
                addEntryForJSONObject(NOTES, "put", links);
            }


        }

        return links;
    }

    /**
     * Applies the same link rules as getNotificationJSON, but the technician flag comes from the
     * caller and only the bare array is returned. moduleId is the request id that getDetails and
     * checkReplyAction both receive.
     */
    public JSONArray getNotificationLinksDetails(Long moduleId, Long entityID, SDPAPIForm apiForm, boolean isTech, String type) throws Exception {

        JSONArray links = new JSONArray();
        JSONObject notificationDetails = ConversationAPIUtil.getInstance().getDetails(moduleId, entityID, apiForm, isTech,
                type);
        if (notificationDetails.length() > 0) {

            addEntryForJSONObject(NOTIFICATIONS, "get", links);
            addEntryForJSONObject(ATTACHMENTS, "get", links);

            if (isTech) {
                addEntryForJSONObject(FORWARD, "post", links);
                addEntryForJSONObject(FORWARD, "get", links);
                if ("conversation".equals(type)) {
                    addEntryForJSONObject(REPLY, "post", links);
                    addEntryForJSONObject(REPLY, "get", links);
                    addEntryForJSONObject(SPLIT, "_", links);
                    addEntryForJSONObject(NOTIFICATIONS, "delete", links);
                } else {
                    String notificationType = notificationDetails.getString("type");
                    if (!"request_approval".equals(notificationType)) {
                        addEntryForJSONObject(RESEND, "post", links);
                        addEntryForJSONObject(RESEND, "get", links);
                    }

                }

            } else {
                Boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(moduleId);
                if (replyAllowed) {
                    addEntryForJSONObject(REPLY, "post", links);
                    addEntryForJSONObject(REPLY, "get", links);

                }

            }
        }
        return links;
    }

    /**
     * Looks up the status of purchase request entityID as associated with service request
     * moduleId. If no status row comes back, it records a failure on apiForm and returns null
     * instead of an empty array, so callers must tell null apart from "no links". Role checks use
     * isUserContainsRole, not the userId argument.
     */
    public JSONArray getPRLinksDetails(Long moduleId, Long entityID, SDPAPIForm apiForm, boolean isTech, Long userId) throws Exception {

        JSONArray prLInks = new JSONArray();
        QueryGenerator queryObj = new QueryGenerator("serviceRequest");
        queryObj.addFields(new String[]{"prStatusName"});

        Compare compareObj = new Compare("service_request_id", moduleId, 0);
        compareObj = compareObj.and(new Compare("pr_requestId", entityID, 0));
        queryObj.addCriteria(compareObj);
        // The DataObject gains a purchaseRequestStatus table only when the association exists,
        // which is why containsTable serves as the existence test below.
        DataObject dObj = new DOManager().getDataObject(queryObj);
        LOGGER.log(Level.INFO, "Associated PO and PR status DO " + dObj);
        if (dObj.containsTable("purchaseRequestStatus")) {
            Row rowObj = dObj.getRow("purchaseRequestStatus");
            String prStatus = (String) rowObj.get("STATUSNAME");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")) {
                addEntryForJSONObject("purchaserequests", "get", prLInks);
            }

            // No delete link once the PR is closed
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") && ServiceDeskUtil.getInstance().isUserContainsRole(
                    "ModifyRequests") && !"Closed".equals(prStatus)) {

                addEntryForJSONObject("purchaserequests", "delete", prLInks);
            }
        } else {
            apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "sdp.requests.viewrequest.noconversations")); // NO i18N
            return null;
        }

        return prLInks;

    }

    /**
     * Mirrors getPRLinksDetails for purchase orders: it filters by po_id, reads
     * purchaseOrderStatus, and returns null after recording a failure when no row is found. The
     * entries it emits are named "purchaserequests", as in the purchase request builder.
     */
    public JSONArray getPOLinksDetails(Long moduleId, Long entityID, SDPAPIForm apiForm, boolean isTech, Long userId) throws Exception {

        JSONArray poLInks = new JSONArray();
        QueryGenerator queryObj = new QueryGenerator("serviceRequest");
        queryObj.addFields(new String[]{"po_statusName"});

        Compare compareObj = new Compare("service_request_id", moduleId, 0);
        compareObj = compareObj.and(new Compare("po_id", entityID, 0));
        queryObj.addCriteria(compareObj);
        DataObject dObj = new DOManager().getDataObject(queryObj);
        LOGGER.log(Level.INFO, "Associated PO and PR status DO " + dObj);
        if (dObj.containsTable("purchaseOrderStatus")) {
            Row rowObj = dObj.getRow("purchaseOrderStatus");
            String prStatus = (String) rowObj.get("STATUSNAME");
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) {
                addEntryForJSONObject("purchaserequests", "get", poLInks);
            }

            // No delete link once the PO is canceled
            if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPurchaseOrder") && ServiceDeskUtil.getInstance().isUserContainsRole(
                    "ModifyRequests") && !"Canceled".equals(prStatus)) {

                addEntryForJSONObject("purchaserequests", "delete", poLInks);
            }
        } else {
            apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "sdp.requests.viewrequest.noconversations")); // NO i18N
            return null;
        }

        return poLInks;

    }

    /**
     * Produces {"id": id, "links": linksArray}, the shape every "_links" value in these responses
     * takes.
     */
    public JSONObject addIdInOutPut(Long id, JSONArray linksArray) throws Exception {
        JSONObject linksJSON = new JSONObject();
        linksJSON.put(ID, id);
        linksJSON.put("links", linksArray);
        return linksJSON;
    }

    /**
     * Response shape: {"request": ..., "_links": ..., "custom_menus": ..., "navigation": {"next",
     * "previous"}}. The request body comes from an internal v3 GET, and the links and menus are
     * built from one work order DataObject. The technician flag is derived from userId here,
     * unlike getNotificationJSON.
     */
    public JSONObject getRequestJSON(HttpServletRequest request, Long woId, Long userId) throws Exception {
        JSONObject reqHeaderJSON = new JSONObject();

        HashMap inputMap = new HashMap();
        inputMap.put("entity", REQUESTS);
        inputMap.put(ID, woId);
        // The internal call takes a list of path segments; this list holds a single segment naming
        // the requests entity and its id.
        LinkedList inputLinkedList = new LinkedList();
        inputLinkedList.add(inputMap);

        JSONObject requestInfo = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET", inputLinkedList, null);
        // getJSONObject throws if the internal response has no "request" key, so a failed lookup
        // ends the whole call with an exception.
        requestInfo = requestInfo.getJSONObject("request");
        reqHeaderJSON.put("request", requestInfo);
        // The DataObject is loaded once here and shared by the links and menu builders, so both
        // see the same snapshot of the work order.
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
        boolean isTech = HdServiceDeskUtil.getInstance().isTechnicianCheck(userId);
        JSONArray _links = getRequestLinksDetails(woId, isTech, userId, woDO);
        reqHeaderJSON.put(LINKS_KEY, addIdInOutPut(woId, _links));
        JSONArray menus = getRequestMenuDetails(woId, isTech, userId, woDO);
        reqHeaderJSON.put(CUSTOM_MENU, addIdInOutPut(woId, menus));

        // Previous and next request ids from the request list kept in the session
        ArrayList woId_list = (ArrayList) request.getSession().getAttribute("WOID_LIST");

        Long prev = null;
        Long next = null;


        // Finds woId in the session's list of request ids, comparing string forms, and takes its
        // neighbours. Example: for a list [10, 20, 30], woId 20 gives previous 10 and next 30,
        // while woId 10 gives previous null and next 20. If the list is absent or does not contain
        // woId, both stay null. HttpServletRequest.getSession() creates a session if none exists.
        if (woId_list != null) {
            for (int i = 0; i < woId_list.size(); i++) {
                Long curId = (Long) woId_list.get(i);
                if (woId.toString().equals(curId.toString())) {
                    if (i > 0) {
                        prev = (Long) woId_list.get(i - 1);
                    }
                    if (i < woId_list.size() - 1) {
                        next = (Long) woId_list.get(i + 1);
                    }
                    // Stops at the first match, so a duplicated id takes its neighbours from its
                    // first position.
                    break;
                }
            }

        }

        JSONObject navigation = new JSONObject();
        // JSONObject.NULL keeps both keys present with a JSON null. In org.json, putting a Java
        // null removes the key instead.
        navigation.put("next", next != null ? next : JSONObject.NULL);
        navigation.put("previous", prev != null ? prev : JSONObject.NULL);
        reqHeaderJSON.put(NAVIGATION, navigation);


        return reqHeaderJSON;
    }

    /**
     * When WorkOrder.ISPARENT is false, only the trash restore and delete links are produced.
     * Otherwise it adds the edit and assign links, sorts the status into Open (hold or unhold),
     * Resolved or Closed, and then fills either the technician set or the requester set. It then
     * adds links common to both and, when those modules are enabled, project and change links.
     * Link order in the array follows the order of the calls.
     */
    public JSONArray getRequestLinksDetails(Long woId, boolean isTech, Long userId, DataObject woDO) throws Exception {

        List userRoles = ServiceDeskUtil.getInstance().getRolesForUser(userId);

        DataObject workorderDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woId);
        // canEditRequest comes from isEditableIfClosed on the passed DataObject and gates most of
        // the write links below.
        boolean canEditRequest = WorkOrderUtil.getInstance().isEditableIfClosed(woDO);
        JSONArray requestLinks = new JSONArray();
        Row wosRow = woDO.getRow("WorkOrderStates");
        Row woRow = woDO.getFirstRow("WorkOrder");
        String userType = ServiceDeskUtil.getInstance().getUserType(userId);
        // ISPARENT is unboxed to boolean, so the WorkOrder row must carry a non-null value.
        Boolean isActiveRequest = (Boolean) woRow.get("ISPARENT");

        if (isActiveRequest) {
            Long returnValue = HdServiceDeskUtil.getInstance().allowedToModifyRequest(woId, userType, woDO);
            Criteria OwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "EDITORID"), userId, QueryConstants.EQUAL);
            Criteria svgNullStatusCriteria = new Criteria(Column.getColumn("WorkOrderStates", "EDITING_STATUS"), 1, QueryConstants.EQUAL);
            Integer one = new Integer(1);
            // Edit is offered when allowedToModifyRequest returns 1 and the request is editable,
            // or when this user is the recorded EDITORID with EDITING_STATUS 1. Example: user 42
            // with EDITORID 42 and EDITING_STATUS 1 gets edit even if allowedToModifyRequest
            // returns 0.
            if ((returnValue.equals(1L) && canEditRequest) || (userId.equals((Long) woDO.getFirstValue("WorkOrderStates", "EDITORID")) && one.equals((Integer) woDO.getFirstValue("WorkOrderStates", "EDITING_STATUS")))) {
                addEntryForJSONObject("edit", "put", requestLinks);
            }

            // Assign and pickup share one role, AssigningTechnician, and are always added
            // together.
            if (userRoles.contains("AssigningTechnician") && canEditRequest) {
                addEntryForJSONObject("assign", "put", requestLinks);
                addEntryForJSONObject("pickup", "put", requestLinks);
            }


            Long statusID = (Long) wosRow.get("STATUSID");
            Long requesterID = (Long) woRow.get("REQUESTERID");
            Long oboUserID = (Long) woRow.get("OBOID");
            Boolean isServiceRequest = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            String reqStatus = null;
            String reqHold = null;
            HdServiceDeskUtil sdUtil = HdServiceDeskUtil.getInstance();
            // Pending statuses map to "Open", with reqHold set to "hold" when the status stops the
            // clock and "unhold" otherwise. Non-pending statuses map to "Resolved" when the
            // internal name matches case-insensitively, else to "Closed". reqHold therefore stays
            // null for every non-pending request, and the purchase request check below relies on
            // that.
            boolean isPending = sdUtil.getIsPending(statusID);
            if (isPending) {
                reqStatus = "Open";
                if (sdUtil.getStatusStopClock(statusID)) {
                    reqHold = "hold";
                } else {
                    reqHold = "unhold";
                }
            } else {
                if ("Resolved".equalsIgnoreCase(SDUtil.getStatusInternalName(statusID, null))) {
                    reqStatus = "Resolved";
                } else {
                    reqStatus = "Closed";
                }
            }

            if (isTech) {


                // Close needs ClosingRequest and any status other than Closed, so Resolved
                // requests still get it.
                if (userRoles.contains("ClosingRequest") && !"Closed".equalsIgnoreCase(reqStatus)) {
                    addEntryForJSONObject("close", "put", requestLinks);
                }


                // stop_timer needs an open request whose clock is running, the DisablingStopTimer
                // role, and checkOperationalTime to accept the current time in milliseconds.
                if ("Open".equals(reqStatus) && "unhold".equals(reqHold) && userRoles.contains("DisablingStopTimer") && WorkOrderUtil.getInstance().checkOperationalTime(System.currentTimeMillis(), null) && userRoles.contains("DisablingStopTimer")) {
                    addEntryForJSONObject("stop_timer", "put", requestLinks);
                }
                // start_timer is offered only while the status stops the clock, so a request gets
                // at most one of stop_timer and start_timer.
                if ("hold".equals(reqHold) && userRoles.contains("ModifyRequests")) {
                    addEntryForJSONObject("start_timer", "put", requestLinks);
                }
                // A new link can be posted only while WorkOrderStates has no LINKEDWORKORDERID.
                // Viewing and removing links depend on the separate HASLINKEDREQUEST flag.
                if (((Long) wosRow.get("LINKEDWORKORDERID")) == null && userRoles.contains("ModifyRequests")) {
                    addEntryForJSONObject("link_requests", "post", requestLinks);
                }
                if (((Boolean) wosRow.get("HASLINKEDREQUEST")) == true) {

                    if (userRoles.contains("ViewRequests")) {

                        addEntryForJSONObject("link_requests", "get", requestLinks);
                    }
                    if (userRoles.contains("ModifyRequests")) {

                        addEntryForJSONObject("link_requests", "delete", requestLinks);
                    }


                }
                if (userRoles.contains("MergingRequests")) {
                    addEntryForJSONObject("merge_requests", "post", requestLinks);
                }
                // Catalog requests can be duplicated only while the ServiceCatalog module is
                // enabled; other requests need no module check.
                if (userRoles.contains("CreateRequests") && canEditRequest) {
                    if (isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                        addEntryForJSONObject("duplicate_request", "post", requestLinks);
                    } else if (!isServiceRequest) {
                        addEntryForJSONObject("duplicate_request", "post", requestLinks);
                    }
                }
                // Install and run script Access Management for MSP
                Boolean isMSPLicense = ServiceDeskUtil.isMSPLicense();
                // Only for service requests, and only when the named product integration is
                // active. Each of install and run script needs its own role, the template's
                // matching flag, and a non-MSP license.
                if (ApplicationsUtil.getInstance().isProductIntegrated("DesktopCentral")) {
                    if (isServiceRequest) {
                        Long templateID = (Long) woRow.get("TEMPLATEID");
                        if (userRoles.contains("InstallAndUnInstall")) {
                            Boolean enableInstall = WOTemplateUtil.getInstance().isSwInstallEnabled(templateID);
                            if (enableInstall && !isMSPLicense) {
                                addEntryForJSONObject("install_software", "put", requestLinks);
                            }
                        }
                        if (userRoles.contains("RunScript")) {
                            Boolean runScript = WOTemplateUtil.getInstance().isRunScriptEnabled(templateID);
                            if (runScript && !isMSPLicense) {
                                addEntryForJSONObject("run_script", "put", requestLinks);
                            }
                        }
                    }
                }
                // SURVEY

                String surveyStatus = woRow.get("SURVEYSTATUS").toString();
                // Survey view is keyed on SURVEYSTATUS "2", and posting a survey needs "0"
                // together with a Closed request, ModifyRequests and surveys enabled.
                if ("2".equals(surveyStatus)) {
                    addEntryForJSONObject("survey", "get", requestLinks);
                }
                boolean isSurveyEnabled = WorkOrderUtil.getInstance().isSurveryEnabled();
                if (("Closed".equals(reqStatus)) && isTech && userRoles.contains("ModifyRequests") && "0".equals(surveyStatus) && isSurveyEnabled) {
                    addEntryForJSONObject("survey", "post", requestLinks);

                }


                if (userRoles.contains("DeleteRequests")) {
                    addEntryForJSONObject("move_to_trash", "delete", requestLinks);
                }

                // Creating a service request from this one and converting it to a service request
                // are offered only for requests that are not catalog requests.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && userRoles.contains("CreateRequests") && !isServiceRequest && canEditRequest) {
                    addEntryForJSONObject("create_service_request", "post", requestLinks);
                    addEntryForJSONObject("convert_incident_to_service", "put", requestLinks);
                }


                // checkConvertableRequest decides whether a service request can go back to an
                // incident, so this link needs no catalog-flag test here.
                if (userRoles.contains("ModifyRequests") && ConvertWorkOrderUtil.getInstance().checkConvertableRequest(woId, woDO)) {
                    addEntryForJSONObject("convert_service_to_incident", "put", requestLinks);
                }


                if (userRoles.contains("ModifyRequests") && userRoles.contains("ModifyResolution") && canEditRequest) {
                    addEntryForJSONObject("resolution", "post", requestLinks);
                }



                if (userRoles.contains("ModifyRequests")) {
                    addEntryForJSONObject("worklog", "post", requestLinks);
                }

                // Closure codes can be set on a Closed request by ClosingRequest holders, or on a
                // Resolved request by ResolvingRequest holders when aging is enabled.
                if ((userRoles.contains("ClosingRequest") && "Closed".equalsIgnoreCase(reqStatus)) || (userRoles.contains("ResolvingRequest") && WorkOrderUtil.getInstance().isAgingEnabled() && "Resolved".equalsIgnoreCase(reqStatus))) {
                    addEntryForJSONObject("add_closure_code", "put", requestLinks);
                }

                if ((userRoles.contains("AddingRequestTasks")) && canEditRequest) {
                    addEntryForJSONObject("tasks_from_template", "post", requestLinks);
                    addEntryForJSONObject("tasks", "post", requestLinks);

                }

                // Timers apply only to pending requests. A technician who already has a
                // TECHNICIANMARKING row on this request is not offered a new timer, so links never
                // invite a second running timer.
                if (isPending && userRoles.contains("ViewRequests")) {
                    addEntryForJSONObject(WORKLOG_TIMERS, "get", requestLinks);
                    DataObject timerDataObject = TimerAPIUtil.getInstance().getTimerDOOfTech(userId, woId);
                    if (!timerDataObject.containsTable("TECHNICIANMARKING")) {
                        addEntryForJSONObject(WORKLOG_TIMER, "post", requestLinks);
                    }


                }

                // Task listing and reminder listing are unconditional in the technician branch;
                // only reminder creation depends on canEditRequest.
                addEntryForJSONObject("tasks", "get", requestLinks);

                if (canEditRequest) {
                    addEntryForJSONObject("reminders", "post", requestLinks);
                }
                addEntryForJSONObject("reminders", "get", requestLinks);

                if (userRoles.contains("ModifyRequests") && canEditRequest) {
                    addEntryForJSONObject("dependency_request", "post", requestLinks);
                    addEntryForJSONObject("submit_approval", "post", requestLinks);
                }


                // Solution search is hidden once the request is Resolved or Closed.
                if (userRoles.contains("ViewSolutions")) {
                    if ((reqStatus == null) || (!reqStatus.equals("Resolved") && !reqStatus.equals("Closed"))) {
                        addEntryForJSONObject("search_solution", "get", requestLinks);
                    }
                }

                // A solution can be posted only when the DataObject already holds both a
                // RequestResolution and a RequestResolver row.
                if (woDO.containsTable("RequestResolution") && woDO.containsTable("RequestResolver")) {

                    if (userRoles.contains("CreateSolutions") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyResolution") && canEditRequest) {

                        addEntryForJSONObject("solution", "post", requestLinks);
                    }
                }

                addEntryForJSONObject("requester_details", "get", requestLinks);
                addEntryForJSONObject("request_for_requester", "get", requestLinks);
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    addEntryForJSONObject("assets_for_requester", "get", requestLinks);
                }
                // First-call-resolution toggles apply only to non-pending requests. The current
                // ISFCR value picks which single toggle is shown.
                if (!isPending && (userRoles.contains("ClosingRequest") || userRoles.contains("EditClosedRequest") || userRoles.contains("ResolvingRequest"))) {
                    Boolean isFCR = (Boolean) wosRow.get("ISFCR");
                    if (isFCR) {
                        addEntryForJSONObject("unmark_fcr", "put", requestLinks);
                    } else {
                        addEntryForJSONObject("mark_fcr", "put", requestLinks);
                    }

                }

                // Share request

                addEntryForJSONObject("share_request", "get", requestLinks);
                if (userRoles.contains("ShareRequest")) {
                    addEntryForJSONObject("share_request", "put", requestLinks);
                }

                //Technician
                addEntryForJSONObject(REPLY, "get", requestLinks);
                addEntryForJSONObject(REPLY, "post", requestLinks);
                addEntryForJSONObject(FORWARD, "get", requestLinks);
                addEntryForJSONObject(FORWARD, "post", requestLinks);
                // Technician email and SMS links need an assigned technician, that is, a non-null
                // OWNERID.
                if (((Long) wosRow.get("OWNERID")) != null) {
                    addEntryForJSONObject("email_technician", "get", requestLinks);
                    addEntryForJSONObject("email_technician", "post", requestLinks);
                    addEntryForJSONObject("sms_technician", "get", requestLinks);
                    addEntryForJSONObject("sms_technician", "post", requestLinks);
                }


                // Requires the ServiceCatalog, Purchase and Assets modules and a catalog request.
                // remove takes "purchaseStatus" out of the returned map before counting, so only
                // real PO entries count. Example: {purchaseStatus, 101} leaves size 1 and adds the
                // get link.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") && isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    if (userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPurchaseOrder")) {
                        addEntryForJSONObject("purchase_order", "post", requestLinks);
                        Map<String, String> associatedPOs = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPOs(woId, false);
                        boolean hasAssociatedPO = false;
                        String purchaseStatus = null;
                        if (associatedPOs != null) {
                            purchaseStatus = associatedPOs.remove("purchaseStatus");
                            hasAssociatedPO = associatedPOs.size() > 0;
                        }
                        if (hasAssociatedPO) {
                            addEntryForJSONObject("purchase_order", "get", requestLinks);
                        }
                    }
                }
                // Checking for Associated Purchase requests


                int associatedPRCount = WorkOrderToPurchaseOrderUtil.getInstance().getAssociatedPRCount(woId, false);
                // canAssociateSRToPR takes an array of request ids; here it checks just this one.
                Long[] woIdArr = new Long[]{woId};

                // The outer gate needs ViewPR, a pending request (reqHold non-null), at least one
                // of ModifyRequests, ModifyPR or an existing associated PR, and canAssociateSRToPR
                // to agree. Inside, a new PR needs CreatePR, ModifyRequests and ModifyPR,
                // associating needs ModifyPR, and viewing needs at least one associated PR.
                if (userRoles.contains("ViewPR") && reqHold != null && (((userRoles.contains("CreatePR") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPR")) || (userRoles.contains("ModifyRequests") || userRoles.contains("ModifyPR") || (associatedPRCount > 0))) && new PurchaseRequestRepository().canAssociateSRToPR(woIdArr))) {
                    if (userRoles.contains("CreatePR") && userRoles.contains("ModifyRequests") && userRoles.contains("ModifyPR") && "reqHold" != null) {
                        addEntryForJSONObject("purchase_request_new", "post", requestLinks);
                    }
                    if (userRoles.contains("ModifyPR") && "reqHold" != null) {
                        addEntryForJSONObject("purchase_request", "post", requestLinks);
                    }
                    if (associatedPRCount > 0) {
                        addEntryForJSONObject("purchase_request", "get", requestLinks);
                    }
                }

                //Problem Association
                if (!isServiceRequest && ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && userRoles.contains("ViewProblems")) {
                    // A null HASPROBLEM counts as no linked problem. With a problem, the links are
                    // view and, given ModifyProblems, detach. Without one, they are search and
                    // associate with ModifyProblems, and create with CreateProblems on an editable
                    // request.
                    Boolean hasProblem = (Boolean) woRow.get("HASPROBLEM");
                    if (hasProblem == null)
                        hasProblem = Boolean.FALSE;
                    if (hasProblem) {
                        addEntryForJSONObject("problem", "get", requestLinks);
                        if (userRoles.contains("ModifyProblems")) {
                            addEntryForJSONObject("problem", "delete", requestLinks);
                        }
                    } else {
                        if (userRoles.contains("ModifyProblems")) {
                            addEntryForJSONObject("problem", "post", requestLinks);
                            addEntryForJSONObject("search_problem", "get", requestLinks);
                        }
                        if (userRoles.contains("CreateProblems") && canEditRequest) {
                            addEntryForJSONObject("problem_new", "post", requestLinks);
                        }
                    }


                }
            } else {
                // Requesters can reopen Resolved requests, or Closed ones when the reopen setting
                // is "true" and they are the requester or the on-behalf user. Example: user 9 who
                // is the OBOID on a Closed request gets reopen when the setting allows it.
                if ("Resolved".equalsIgnoreCase(reqStatus) || "OnHold".equalsIgnoreCase(reqStatus) || (("Closed".equalsIgnoreCase(reqStatus) && (ServiceDeskUtil.getInstance().getReqReOpenOption().equalsIgnoreCase("true")) && (requesterID.equals(userId) || userId.equals(oboUserID))))) {
                    addEntryForJSONObject("reopen", "put", requestLinks);
                }

                // Requester close is limited to Resolved requests, the close setting "true", and
                // the requester or on-behalf user.
                if ("Resolved".equalsIgnoreCase(reqStatus) && (ServiceDeskUtil.getInstance().getReqCloseOption().equalsIgnoreCase("true")) && (requesterID.equals(userId) || userId.equals(oboUserID))) {
                    addEntryForJSONObject("close", "put", requestLinks);
                }

                // conversations

                Boolean replyAllowed = WorkOrderUtil.getInstance().checkReplyAction(woId);
                JSONObject forwardJSON = new JSONObject();

                // As with notifications, requesters get reply links only when checkReplyAction
                // allows them.
                if (replyAllowed) {
                    addEntryForJSONObject(REPLY, "get", requestLinks);
                    addEntryForJSONObject(REPLY, "post", requestLinks);

                }
            }
            // These links are added for technicians and requesters alike on any non-trashed
            // request.
            addEntryForJSONObject("print_preview", "get", requestLinks);
            addEntryForJSONObject("conversations", "get", requestLinks);
            addEntryForJSONObject(NOTES, "post", requestLinks);
            if (canEditRequest) {
                addEntryForJSONObject(ATTACHMENTS, "post", requestLinks);
            }
            boolean showProjAssoc = ServiceDeskUtil.getInstance().showProjAssociationtoRequester();
            // Project links need the Projects module, ViewRequests, permission to see the projects
            // tab, an editable request, and either a technician or a requester when
            // showProjAssociationtoRequester is on.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && userRoles.contains("ViewRequests") && ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab() && ((isTech) || (!isTech && showProjAssoc)) && (canEditRequest)) {
                Boolean hasProject = (Boolean) woRow.get("HASPROJECT");
                if (hasProject == null)
                    hasProject = Boolean.FALSE;
                if (hasProject) {
                    addEntryForJSONObject("project", "get", requestLinks);
                    // && binds tighter than || here, so this reads (isTech && ViewRequests) ||
                    // (requester allowed && canEditRequest). Given the enclosing check, in
                    // practice detach appears whenever view does.
                    if (((isTech) && (userRoles.contains("ViewRequests"))) || (((!isTech) && (showProjAssoc))) && (canEditRequest)) {
                        addEntryForJSONObject("project", "delete", requestLinks);
                    }
                } else {
                    if ((isTech) || ((!isTech) && (showProjAssoc))) {
                        addEntryForJSONObject("search_project", "get", requestLinks);
                        addEntryForJSONObject("project", "post", requestLinks);
                    }
                    // Creating a new project also needs the AddProject permission from
                    // ProjectPermissionUtil.
                    if ((canEditRequest) && (isTech || ((!isTech) && (showProjAssoc))) && (ProjectPermissionUtil.getInstance().isUserPermittedTo("AddProject", null, null, null)) && (woId != null)) {
                        addEntryForJSONObject("project_new", "post", requestLinks);
                    }
                }


            }

            // Handles two independent associations, the change this request initiated and the
            // change that caused it, each with a null flag treated as false. View links need the
            // matching *_VIEWPERM entry that getChangeModulePerm writes into woHash, set to true.
            // Associate, detach and search need ModifyChanges and ModifyRequests. Only the
            // initiated change can be created new, which needs CreateChanges and ModifyRequests.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {

                Boolean hasChange = (Boolean) woRow.get("HASCHANGE");
                Boolean hasCausedByChange = (Boolean) woRow.get("HASCAUSEDBYCHANGE");

                if (hasChange == null) {
                    hasChange = Boolean.FALSE;
                }

                if (hasCausedByChange == null) {
                    hasCausedByChange = Boolean.FALSE;
                }

                Hashtable woHash = new Hashtable();
                // woHash is filled by this call; the view-permission keys read below exist only
                // after it runs.
                WorkOrderUtil.getInstance().getChangeModulePerm(woHash, woId, hasChange, hasCausedByChange, false);

                boolean isAssociateChange = userRoles.contains("ModifyChanges") && userRoles.contains("ModifyRequests");
                boolean isCreateChange = userRoles.contains("CreateChanges") && userRoles.contains("ModifyRequests");

                if (hasChange) {
                    if (woHash.containsKey("HASCHANGE_VIEWPERM") && (Boolean) woHash.get("HASCHANGE_VIEWPERM")) {
                        addEntryForJSONObject("request_initiated_change", "get", requestLinks);
                    }
                    if (isAssociateChange) {
                        addEntryForJSONObject("request_initiated_change", "delete", requestLinks);
                    }
                } else {
                    if (isAssociateChange) {
                        addEntryForJSONObject("search_request_initiated_change", "get", requestLinks);
                        addEntryForJSONObject("request_initiated_change", "post", requestLinks);
                    }
                    if (isCreateChange) {
                        addEntryForJSONObject("request_initiated_change_new", "post", requestLinks);
                    }

                }
                if (hasCausedByChange) {
                    if (woHash.containsKey("HASCAUSEDBYCHANGE_VIEWPERM") && (Boolean) woHash.get("HASCAUSEDBYCHANGE_VIEWPERM")) {
                        addEntryForJSONObject("request_caused_change", "get", requestLinks);
                    }
                    if (isAssociateChange) {
                        addEntryForJSONObject("request_caused_change", "delete", requestLinks);
                    }
                } else {
                    if (isAssociateChange) {
                        addEntryForJSONObject("search_request_caused_change", "get", requestLinks);
                        addEntryForJSONObject("request_caused_change", "post", requestLinks);
                    }
                }
            }


        } else {
            // Trashed requests get only restore and permanent delete, each behind its own role.
            if (userRoles.contains("ModifyRequests")) {
                addEntryForJSONObject("restore_from_trash", "put", requestLinks);
            }
            if (userRoles.contains("DeleteRequests")) {
                addEntryForJSONObject("delete_from_trash", "put", requestLinks);
            }
        }
        return requestLinks;
    }


    /**
     * Looks up timer entityID on request moduleId. Its owner gets delete, plus worklog post when
     * they hold SDAdmin or ModifyRequests; any other technician gets view only. An unknown timer
     * or a non-technician caller records an error on apiForm but returns an empty array, unlike
     * the PR and PO builders, which return null.
     */
    public JSONArray getTimerLinksDetails(Long moduleId, Long entityID, SDPAPIForm apiForm, boolean isTech, Long userId) throws Exception {
        JSONArray timerLinks = new JSONArray();
        if (isTech) {
            Criteria timerIDCrit = new Criteria(Column.getColumn("TECHNICIANMARKING", "MARKINGID"), entityID, QueryConstants.EQUAL);
            timerIDCrit = timerIDCrit.and(new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), moduleId, QueryConstants.EQUAL));
            // Filtering on both MARKINGID and WORKORDERID means a timer id paired with the wrong
            // request counts as not found.
            DataObject timerDataObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", timerIDCrit);
            if (timerDataObject.containsTable("TECHNICIANMARKING")) {
                Row timerRow = timerDataObject.getFirstRow("TECHNICIANMARKING");
                Long woID = (Long) timerRow.get("WORKORDERID");

                Long techID = (Long) timerRow.get("OWNERID");

                // techID is the timer's OWNERID; the equality test throws if that column is null.
                if (techID.equals(userId)) {
                    addEntryForJSONObject(WORKLOG_TIMERS, "delete", timerLinks);
                    if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        addEntryForJSONObject("worklog", "post", timerLinks);
                    } else if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
                        addEntryForJSONObject("worklog", "post", timerLinks);
                    }
                } else {
                    addEntryForJSONObject(WORKLOG_TIMERS, "get", timerLinks);
                }
            } else {
                apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.requests.timer.invalid"));
            }
        } else {
            LOGGER.log(Level.INFO, "You are not allowed to perform this operation");
            apiForm.addOperationStatus("0", msgUtil.constructMSGForm("error", "api.validation.unauthorised"));
        }
        return timerLinks;
    }

    /**
     * For technicians, converts each allowed "Request" menu for the request's template into {id,
     * name, description, html_load, is_file_exist, url}. Requesters get an empty array. When
     * HTML_LOAD is present but HTML_FOUND is absent, is_file_exist is omitted rather than set to
     * null. getString throws if a menu lacks MENUID, NAME or DESCRIPTION.
     */
    public JSONArray getRequestMenuDetails(Long moduleId, boolean isTech, Long userId, DataObject woDO) throws Exception {
        JSONArray customMenuArr = new JSONArray();
        if (isTech) {
            // getRow returns the first WorkOrder row, the same row that getRequestLinksDetails
            // reads with getFirstRow.
            Row woRow = woDO.getRow("WorkOrder");
            Long templateID = (Long) woRow.get("TEMPLATEID");
            HashMap<String, Long> additionalProp = new HashMap();
            additionalProp.put("TEMPLATEID", templateID);
            JSONObject menusJSON = ActionExecutionUtil.getInstance().getAllowedMenus("Request", additionalProp);
            // Menus appear in the order of the JSONObject's keys, which is not guaranteed to
            // follow the order of the source menus.
            Iterator menu = menusJSON.keys();
            while (menu.hasNext()) {
                String menuId = (String) menu.next();
                JSONObject customMenu = new JSONObject();
                JSONObject curMenu = menusJSON.getJSONObject(menuId);

                customMenu.put(ID, curMenu.getString("MENUID"));
                customMenu.put(NAME, curMenu.getString("NAME"));
                customMenu.put("description", curMenu.getString("DESCRIPTION"));
                if (curMenu.has("HTML_LOAD")) {
                    customMenu.put("html_load", curMenu.getString("HTML_LOAD"));
                    if (curMenu.has("HTML_FOUND")) {
                        customMenu.put("is_file_exist", curMenu.getBoolean("HTML_FOUND"));
                    }
                } else {
                    customMenu.put("html_load", JSONObject.NULL);
                    customMenu.put("is_file_exist", JSONObject.NULL);
                }
                if (curMenu.has("URL")) {
                    String url = curMenu.getString("URL");
                    customMenu.put("url", curMenu.getString("URL"));
                } else {
                    customMenu.put("url", JSONObject.NULL);
                }
                customMenuArr.put(customMenu);
            }
        }
        return customMenuArr;
    }

    /**
     * Appends {"name": name, "method": method} to the given array. Duplicates are not filtered,
     * and the array order is the order of the calls. Method values are lowercase HTTP verbs, or
     * "_" for the split entry.
     */
    public void addEntryForJSONObject(String name, String method, JSONArray requestLinks) {
        JSONObject apiLinkJSON = new JSONObject();
        apiLinkJSON.put(NAME, name);
        apiLinkJSON.put(METHOD, method);
        requestLinks.put(apiLinkJSON);
    }

}
