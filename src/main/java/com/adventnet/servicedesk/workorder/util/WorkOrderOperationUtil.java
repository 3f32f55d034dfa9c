/*
 * Creates, closes and annotates help-desk requests, and holds helpers for spreadsheet import,
 * template defaults, external tasks and lookup values. Request creation runs in three steps on one
 * instance: addRequest reads the servlet request and calls constructRequestDO, which builds an
 * unsaved DataObject of request rows from the form. It then calls addDOForRequest, which runs
 * business rules, assignment and SLA logic, persists the rows, writes history, sends notifications
 * and may close, resolve or complete the new request. Two pieces of state are shared: the woUtil
 * field, which constructRequestDO sets and addDOForRequest reads, and the per-thread TEMPLATE_SITE
 * value, which addRequest sets around constructRequestDO. Callers get the shared instance through
 * getInstance.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ResultObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.robo.form.RoboPasswdResetForm;
import com.adventnet.servicedesk.helpdesk.robo.util.RoboUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.HdAttachmentUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.robo.RoboException;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.AddNotesForm;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.RequestWorkFlowHandler;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;
import com.calvodex.servicedesk.stats.TemplateUsageCounter;
import com.calvodex.servicedesk.util.XLSParser;
import com.calvodex.servicedesk.utils.ChatUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

/**
 * Callers obtain one shared instance through getInstance, and that instance may be a registered
 * subclass. Because of this, the instance field woUtil is shared by every caller that uses the
 * singleton.
 */
public class WorkOrderOperationUtil {

    /**
     * Assigned only inside constructRequestDO and read throughout addDOForRequest.
     * constructRequestDO must therefore have run on this instance before addDOForRequest is called
     * directly.
     */
    private WorkOrderUtil woUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderOperationUtil.class.getName());
    /**
     * Lazily filled singleton. getInstance writes it under its class lock, and it stays set for
     * the life of the class.
     */
    public static WorkOrderOperationUtil wou = null;
    /**
     * Used with STRING_EMPTY and STRING_NULL as "no value" markers when constructRequestDO turns
     * form strings into ids. It is also the site id that means "no specific site".
     */
    public static final String STRING_ZERO = "0";
    public static final String STRING_EMPTY = "";
    public static final String STRING_NULL = "null";

    /**
     * Protected, so a subclass can be created by the util-class registry that getInstance
     * consults. Other callers are expected to go through getInstance.
     */
    protected WorkOrderOperationUtil() {
    }

    /**
     * Synchronized, so concurrent first calls create only one instance. It first asks
     * ServiceDeskUtil for an implementation registered under WORKORDEROPERATIONAL_UTIL and falls
     * back to this class when none is returned. ServiceDeskUtil.getInstance is called before that
     * registry lookup.
     */
    public static synchronized WorkOrderOperationUtil getInstance() throws Exception {
        if (wou == null) {
            ServiceDeskUtil.getInstance();
            wou = (WorkOrderOperationUtil)(ServiceDeskUtil.getUtilClassInstance("WORKORDEROPERATIONAL_UTIL", null));
            if (wou == null) {
                wou = new com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil();
            }
        }
        return wou;
    }

    /**
     * Form-based creation with no API flag and no explicit user. The current user is resolved
     * later inside constructRequestDO and addDOForRequest.
     */
    public DataObject addRequest(WorkOrderForm f, HttpServletRequest request) throws Exception {
        return addRequest(f, request, false);
    }

    public DataObject addRequest(WorkOrderForm f, HttpServletRequest request, boolean isForAPI) throws Exception {
        return addRequest(f, request, isForAPI, null);
    }
    /**
     * Carries the templateSite request parameter from addRequest into constructRequestDO. It is
     * set only for the length of that call and removed in a finally block, so a pooled thread
     * never carries one request's value into another. When constructRequestDO is called without
     * going through addRequest, get returns null.
     */
    private static final ThreadLocal<String> TEMPLATE_SITE = new ThreadLocal<String>();
    /**
     * Creates a request from a submitted form. It finds the catalog service and template, gathers
     * UDF parameters, builds the rows with constructRequestDO, and persists and processes them
     * with addDOForRequest. After that it handles waiting requests, catalog approvals, auto
     * actions and chat linkage. The returned DataObject holds the stored request rows. Exceptions
     * from construction or persistence propagate to the caller.
     */
    public DataObject addRequest(WorkOrderForm f, HttpServletRequest request, boolean isForAPI, Long userID) throws Exception {
       
        DataObject woDO;
        // The service id can come from the requestServiceId parameter or from the form. A nonzero
        // form value wins. For example, parameter "12" with form value 0 gives service 12, while a
        // form value of 34 gives service 34. Either case marks the request as a catalog request.
        String serviceIdStr = request.getParameter("requestServiceId");
        logger.log(Level.FINE, "serviceIdStr is " + serviceIdStr);
        Long serviceID = null;
        boolean isCatalogTemplate = false;
        if (serviceIdStr != null && !"".equals(serviceIdStr)) {
            serviceID = Long.parseLong(serviceIdStr);
            isCatalogTemplate = true;
        }
        if (f.getRequestServiceId() != null && !(f.getRequestServiceId().equals(0L))) {
            logger.log(Level.FINE, "f.getRequestServiceId() is " + f.getRequestServiceId());
            isCatalogTemplate = true;
            serviceID = f.getRequestServiceId();
        }
        String templateIdStr = request.getParameter("reqTemplate");
        
        // -1 is the sentinel for "no usable template". Long.parseLong throws on a null or
        // non-numeric parameter, and the catch keeps -1, so the usage counter is only incremented
        // for a numeric template id.
        Long templateId = -1L;
        try {
            templateId = Long.parseLong(templateIdStr);
        } catch (Exception e) {
            logger.log(Level.FINE, "not a valid template ID: " + templateIdStr + ". " + e.getMessage());
        }
        if (!templateId.equals(-1L)) {
            //increment template usage counter
            TemplateUsageCounter.getInstance().incrementCounter(templateId.toString());
            logger.log(Level.FINE, "current counter for template " + templateId + " is :" + ((HashMap) TemplateUsageCounter.getInstance().getCounter()).get(templateId.toString()));
        }

        logger.log(Level.FINE, "addRequest >> isCatalogTemplate: " + isCatalogTemplate + " service: " + serviceID);
        // Collects every UDF_ request parameter into a map and stores it on the form before any
        // rows are built.
        HashMap returnMap = getWOAttributeValuesAsHashMap(request);
        f.setWorkOrderUDFMap(returnMap);
        // check for chat access for chat request
        String is_user_permitted = null;
        // The chat permission check runs only for a nonzero chat id. Any result other than
        // "success", such as a message key, does not stop request creation. It only skips the chat
        // linkage at the end.
        Long req_chatId = f.getRequestChatId();
        if (req_chatId != null && !req_chatId.equals(0L)) {
            is_user_permitted = isUserPermittedForChatReqCreation(req_chatId, request);
        }

        //Request data object is constructed and business rules are applied
        try {
            // The template site must be visible while the rows are built, because
            // constructRequestDO compares the request site against it. The finally block clears it
            // even when construction throws.
            TEMPLATE_SITE.set(request.getParameter("templateSite"));
            woDO = constructRequestDO(f, isForAPI, userID, serviceID);
        } finally {
            TEMPLATE_SITE.remove();
        }
        // The returned object replaces woDO because addDOForRequest persists the rows and hands
        // back the stored version.
        woDO = addDOForRequest(f, request, woDO, isForAPI, userID);

        /*STATE: Work Order is applied with the rules*/
        Boolean completed = Boolean.FALSE;
        // A missing status leaves completed false, so the request is treated as still pending and
        // the waiting-state handling below runs.
        if (f.getStatus() != null) {
            completed = !HdServiceDeskUtil.getInstance().getIsPending(new Long(f.getStatus()));
        }
        // For a request that is not completed, an editor is resolved: the editor id from the form,
        // or else a lookup by editor name when the id is null, empty or "0". If the name lookup
        // fails, the error is logged, editorId stays null, and the timer stop and instant-message
        // notifications are skipped.
        if (!completed) {
            String editorName = f.getEditorName();
            String editor = f.getEditor();
            Long editorId = null;
            if (editor == null || editor.equals("") || editor.equals("0")) {
                try {
                    editorId = HdServiceDeskUtil.getInstance().getUserID(editorName);
                } catch (Exception userNameNotFound) {
                    logger.log(Level.SEVERE, "Username as editor not found " + userNameNotFound.getMessage());
                }
            } else {
                editorId = new Long(editor);
            }
            if (editorId != null) {
                // The Onhold timer is stopped before the notifications are sent. The notification
                // data object is then reloaded by request id so it reflects the stored request.
                WorkOrderUtil.getInstance().stopTimer(woDO, "Onhold");
                Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
                DataObject woDoForNotification = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null);
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorId, "Auto_IM_RequestWaiting_Editor");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester");
            }
        }
        // Catalog requests get service approvals from all "approvers" parameter values. After
        // that, the timer for the request id is stopped.
        if (isCatalogTemplate) {
            String[] servApprovers = request.getParameterValues("approvers");
            ApprovalUtil.getInstance().addServiceApproval(woDO, servApprovers);
        }
        if (isCatalogTemplate) {
            Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
            WorkOrderUtil.getInstance().stopTimer(woID);
        }

        // Runs after persistence so the auto-action executor sees the stored request id. See
        // callAutoActionTrigger for how the status the user picked is restored.
        callAutoActionTrigger(woDO, f);
        //Mark the chat as request raised and update the chat attachments to request.
        if ("success".equals(is_user_permitted)) {
            /*STATE : woDO == request dataobject*/
            Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
            logger.log(Level.INFO, "moving chat attachments for the chat id :::" + req_chatId + " to the request id::::" + woID);
            Long loggedUserID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
            //adding the chat attachments to the request
            ChatUtil.getInstance().addChatAttachmentsToRequest(req_chatId, woID, loggedUserID, "Request");
            //marking chat request-map table 
            DataObject chatObj = DataAccessUtil.getInstance().constructDataObject();
            Row map = new Row("ChatRequestMap");
            map.set("CHATID", req_chatId);
            map.set("REQUESTID", woID);
            chatObj.addRow(map);
            DataAccessUtil.getInstance().add(chatObj);
        }
        return woDO;
    }

    /**
     * Runs the "Add" auto actions on a clone, so changing the status does not touch the caller's
     * data object. addDOForRequest can leave a different STATUSID in the rows than the user chose,
     * for example when a Closed or Resolved pick is held back until the request is closed or
     * resolved. Putting the form status back on the clone lets auto actions see the chosen status.
     * A non-numeric status throws NumberFormatException.
     */
    public void callAutoActionTrigger(DataObject woDO, WorkOrderForm f) throws Exception {
        DataObject clonedWODO = (DataObject) woDO.clone();
        String firstStatus = f.getStatus();
        if (firstStatus != null) {
            Row woStatesRow = clonedWODO.getRow("WorkOrderStates");
            woStatesRow.set("STATUSID", new Long(firstStatus));
            clonedWODO.updateRow(woStatesRow);
        }
        WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO, null, (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID"), "Add", null);

    }

    /**
     * Passing a null service id makes constructRequestDO treat the request as a non-catalog one.
     */
    public DataObject constructRequestDO(WorkOrderForm f, boolean isForAPI, Long userID) throws Exception {
        return constructRequestDO(f, isForAPI, userID, null);
    }

    /**
     * Builds an unsaved DataObject holding WorkOrder, WorkOrderStates, WorkOrderToDescription and
     * WorkOrder_Threaded rows. When they apply, it adds a queue row, CI mappings, UDF rows and a
     * callback row. Form strings are validated and turned into ids, and the requester, site, group
     * and technician are reconciled with one another. Nothing is written to the database here. A
     * null form returns null, and a null userID falls back to the current user. Any exception is
     * logged and rethrown.
     */
    public DataObject constructRequestDO(WorkOrderForm f, boolean isForAPI, Long userID, Long serviceID) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderOperationUtil.constructRequestDO() ........... ");
        DataObject woDO = null;
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getUserId();
        }
        try {
            if (f == null) {
                logger.log(Level.FINE, "Inside WorkOrderOperationUtil.constructRequestDO() and form is null ........... ");
                return null;
            }
            String utype = HdServiceDeskUtil.getInstance().getUserType();
            // This assignment is what addDOForRequest later relies on through woUtil.
            woUtil = WorkOrderUtil.getInstance();
            //Getting user defined fields
            Vector udfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Fields");
            Long woID = null;
            woDO = DataAccessUtil.getInstance().constructDataObject();
            Row woRow = new Row("WorkOrder");
            Row wosRow = new Row("WorkOrderStates");
            Row woDesc = new Row("WorkOrderToDescription");
            String requestTemplate = f.getReqTemplate();
            String reqID = f.getReqID();
            String onBehalfID = f.getOboID();
            String reqName = f.getReqName();
            String requestName = f.getTitle();
            String description = f.getDescription();
            Long attachmentid = f.getAttachmentid();
            String resolution = null;
            boolean isPending = true;
            Boolean isCompletedRequest = false;
            String completedStatus = "";
            // The creation time is now, unless the form gives one as a millisecond string. The
            // same value is used for ASSIGNEDTIME and WorkOrder.CREATEDTIME below.
            long createdTime = System.currentTimeMillis();
            Integer req_chat_type = f.getReqChatType();
            if (f.getCreatedTime() != null && !"".equalsIgnoreCase(f.getCreatedTime())) {
                createdTime = (new Long(f.getCreatedTime())).longValue();
            }
            // Catalog status here depends only on a positive service id. The form's own service id
            // decides separately whether IS_CATALOG_TEMPLATE and SERVICEID are set.
            boolean isCatalogTemplate = serviceID != null && serviceID > 0;
            String siteID = f.getSiteID();

            // checkForUser resolves the requester from the id, or from the name when the id is
            // blank. Under an MSP license, the site id is passed so the lookup is limited to that
            // site.
            if (reqID != null && !"".equals(reqID)) {
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID), reqName, new Long(siteID));
                } else {
                    reqID = WorkOrderUtil.getInstance().checkForUser(new Long(reqID), reqName);
                }
            } else {
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    reqID = WorkOrderUtil.getInstance().checkForUser(null, reqName, new Long(siteID));
                } else {
                    reqID = WorkOrderUtil.getInstance().checkForUser(null, reqName);
                }
            }
            // Falls back to the creating user when no requester was resolved, or when the
            // logged-in user is a Requester. MSP users holding the SDAccountManager role keep the
            // resolved value, so they can raise requests for others. For example, a Requester on a
            // non-MSP install always ends up as the requester of their own request.
            if (reqID == null || "Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
				if (!ServiceDeskUtil.getInstance().isMSPLicense() || !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                    reqID = String.valueOf(userID);
                	}
            }
            logger.log(Level.FINE, "after checkForUser reqID ----> " + reqID);
            Long slaID = null;
            String status = null;
            String technician = null;
            Long groupID = null;
            String[] selectedCIs = null;

            /*Getting values from the form*/
            String category = f.getCategory();
            String subcategory = f.getSubCategory();
            String subcategoryitem = f.getItem();
            String urgency = f.getUrgency();
            String requestType = f.getRequestType();
            String impact = f.getImpact();
            String impactDetails = f.getImpactDetails();
            String templateIdStr = null;
            // API calls take their template from the form, or the default template. When the form
            // gives no site, the template's SITEID is used.
            if (isForAPI) {
                //Take the site of the template when no site is given
                if (requestTemplate != null) {
                    templateIdStr = requestTemplate.toString();
                } else {
                    templateIdStr = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
                }
                SelectQuery rtSQL = WOTemplateUtil.getInstance().getRequestTemplateSQL(templateIdStr);
                DataObject rtDO = DataAccessUtil.getInstance().get(rtSQL);
                Row rtfRow = rtDO.getRow("RequestTemplate_Fields");
                Long templateSiteID = (Long) rtfRow.get("SITEID");
                if (templateSiteID != null && siteID == null) {
                    siteID = templateSiteID.toString();
                }
            }
            // Site defaults: under MSP a null or empty site becomes "0", and on any license null
            // or "NOT_IN_SITE" becomes "0". "0" means no specific site, and such requests later
            // get no SITEID column.
            if (ServiceDeskUtil.getInstance().isMSPLicense() && (siteID == null || siteID.equals(""))) {
                siteID = STRING_ZERO;
            }
            //Default site setting
            if (siteID == null || "NOT_IN_SITE".equals(siteID)) {
                siteID = STRING_ZERO;
            }
            // A technician's site is replaced by getUserAssociatedSite for that user, unless it
            // already equals the site of the chosen template from TEMPLATE_SITE.
            if (utype.equals("Technician") && !siteID.equals(TEMPLATE_SITE.get())) {
                siteID = WorkOrderUtil.getInstance().getUserAssociatedSite(userID, Long.parseLong(siteID));
            }
            f.setSiteID(siteID);
            logger.log(Level.FINE, "siteID is ----> " + siteID);
            logger.log(Level.FINE, "after checkForUser reqID ----> " + reqID);
            logger.log(Level.FINE, "\n category = {0}\n subcategory = {1}\n subcategoryitem = {2}\n urgency = {3}\n requestType = {4}\n impact = {5}\nRequest Template = {6}", new Object[]{category, subcategory, subcategoryitem, urgency, requestType, impact, requestTemplate});

            String priority = f.getPriority();
            String level = f.getLevel();
            status = f.getStatus();
            String modeID = f.getModeID();
            String tech = f.getTechnician();
            String group1 = f.getGroup();
            resolution = f.getResolution();
            String emailCC = f.getEmailCC();
            String editorName = f.getEditorName();
            String editor = f.getEditor();
            // The editor is resolved by name the same way addRequest does it. On failure the
            // original editor value is kept and the error is logged.
            if (editor == null || editor.equals("") || editor.equals("0")) {
                try {
                    editor = (HdServiceDeskUtil.getInstance().getUserID(editorName)).toString();
                } catch (Exception userNameNotFound) {
                    logger.log(Level.SEVERE, "Username as editor not found " + userNameNotFound.getMessage());
                }
            }
            Long categoryID = null;
            Long subCategoryID = null;
            Long itemID = null;
            Long priorityID = null;
            Long levelID = null;
            Long urgencyID = null;
            Long requestTypeID = null;
            Long impactID = null;

            // Each lookup field counts as set only when it is not null, "0", "null" or empty. new
            // Long throws NumberFormatException on any other non-numeric text.
            if (priority != null && (!priority.equals(STRING_ZERO)) && !priority.equals(STRING_NULL) && !priority.equals(STRING_EMPTY)) {
                priorityID = new Long(priority);
            }
            // The category fields are read as a hierarchy: the subcategory only when a category is
            // set, and the item only when a subcategory is set. For example, category "5",
            // subcategory "0" and item "9" give category 5 with no subcategory and no item.
            if (category != null && (!category.equals(STRING_ZERO)) && !category.equals(STRING_NULL) && !category.equals(STRING_EMPTY)) {
                categoryID = new Long(category);
                if (subcategory != null && (!subcategory.equals(STRING_ZERO)) && !subcategory.equals(STRING_NULL) && !subcategory.equals(STRING_EMPTY)) {
                    subCategoryID = new Long(subcategory);
                    if (subcategoryitem != null && (!subcategoryitem.equals(STRING_ZERO)) && !subcategoryitem.equals(STRING_NULL) && !subcategoryitem.equals(STRING_EMPTY)) {
                        itemID = new Long(subcategoryitem);
                    }
                }
            }
            if (level != null && (!level.equals(STRING_ZERO)) && !level.equals(STRING_NULL) && !level.equals(STRING_EMPTY)) {
                levelID = new Long(level);
            }
            if (urgency != null && (!urgency.equals(STRING_ZERO)) && !urgency.equals(STRING_NULL) && !urgency.equals(STRING_EMPTY)) {
                urgencyID = new Long(urgency);
            }
            if (requestType != null && (!requestType.equals(STRING_ZERO)) && !requestType.equals(STRING_NULL) && !requestType.equals(STRING_EMPTY)) {
                requestTypeID = new Long(requestType);
            }
            if (impact != null && (!impact.equals(STRING_ZERO)) && !impact.equals(STRING_NULL) && !impact.equals(STRING_EMPTY)) {
                impactID = new Long(impact);
            }
            // A group of "0" or empty means no group. Sites are only checked when some site exists
            // at all.
            if (group1 != null && (!group1.equals(STRING_ZERO)) && (!group1.equals(STRING_EMPTY))) {
                groupID = new Long(group1);
                Map allSites = HdServiceDeskUtil.getInstance().getAllSite();

                if (!allSites.isEmpty()) {
                    Hashtable allQueues = QueueUtil.getInstance().getAllQueues(new Long(siteID));
                    // For a Requester whose group is not one of the site's queues, the group is
                    // looked up by name across all queues. A site listed by getPureReferedSites(4)
                    // keeps the group unchanged.
                    if (utype.equals("Requester") && !allQueues.containsKey(groupID)) {
                        Hashtable allSiteQueues = QueueUtil.getInstance().getAllQueues();
                        Object selectedQueueName = allSiteQueues.get(groupID);
						Set pureReferedSite=ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
						boolean isReferedSite=pureReferedSite!=null?pureReferedSite.contains(new Long(siteID)):false;

                        // Maps a queue from another site to the same-named queue of this site. For
                        // example, group 7 named "Network" with the site holding queue 12 also
                        // named "Network" becomes group 12. If several queues share the name, the
                        // last one enumerated wins.
                        if (!isReferedSite && selectedQueueName != null && allQueues.containsValue(selectedQueueName)) {
                            Enumeration queueEnum = allQueues.keys();
                            while (queueEnum.hasMoreElements()) {
                                Object queueKey = queueEnum.nextElement();
                                String tempQueueName = allQueues.get(queueKey).toString();

                                if (tempQueueName.equals(selectedQueueName.toString())) {
                                    groupID = new Long(queueKey.toString());
                                }
                            }

                        } else if (!siteID.equals(STRING_ZERO) && (!isReferedSite)) {
                            groupID = null;
                        }
                    }
                }
            } else {
                groupID = null;
            }
            //Validating the technician parameter
            if (tech != null && (!tech.equals(STRING_ZERO)) && (!tech.equals(STRING_EMPTY))) {
                technician = tech;
            } else {
                technician = null;
            }
            // For API calls and Requesters, site, group and technician are pushed into the form,
            // checkSGTCompliance adjusts them, and the adjusted values are read back. A Requester
            // with no group gets the form's group cleared. If the check throws, the stack trace is
            // printed and creation continues with the values already reached.
            if (isForAPI || utype.equals("Requester")) {
                try {
                    //Setting the below parameters for set in further business rule execution
                    f.setSiteID(siteID);
                    if (groupID != null) {
                        f.setGroup(String.valueOf(groupID));
                    } else if (utype.equals("Requester")) {
                        f.setGroup(null);
                    }
                    f.setTechnician(technician);
                    //check Group, Site and Technician Compliance
                    WorkOrderUtil.getInstance().checkSGTCompliance(f);
                    siteID = f.getSiteID();
                    if (f.getGroup() == null) {
                        groupID = null;
                    } else {
                        groupID = Long.parseLong(f.getGroup());
                    }
                    technician = f.getTechnician();
                    logger.log(Level.FINE, "Inside checkSGTCompliance and after check siteID is :{0} technician is: {1}  groupid is: {2}", new Object[]{siteID, technician, groupID});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

            logger.log(Level.FINE, "Inside wooperationutil and mode is {0}", Boolean.valueOf(modeID != null));
            // An explicit mode id is used when present. Requesters without one get the id of the
            // "Web Form" mode, and technicians without one leave MODEID unset.
            if (modeID != null && !modeID.equals("") && !modeID.equals("0")) {
                woRow.set("MODEID", new Long(modeID));
            } else if (utype.equals("Requester")) {
                woRow.set("MODEID", getModeID("Web Form"));
            }
            // The SHOWWSOFREQINSS setting decides whether a Requester's selected CIs are limited
            // to assets linked to them. The cast assumes the setting is a Boolean.
            boolean defaultConfigVal = (Boolean) (HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS"));
            // Selected CIs come as a comma-separated id list, and "-1" or empty means none. Each
            // id must parse as a Long.
            if (f.getSelectedCIs() != null && !"".equals(f.getSelectedCIs()) && !"-1".equals(f.getSelectedCIs())) {
                selectedCIs = f.getSelectedCIs().split(",");
            }
            Long[] newCIs = null;
            if (selectedCIs != null && selectedCIs.length > 0) {
                ArrayList<Long> ciList = new ArrayList<Long>();
                Long[] lciIDs = new Long[selectedCIs.length];
                for (int i = 0; i < selectedCIs.length; i++) {
                    lciIDs[i] = new Long(selectedCIs[i]);
                    ciList.add(lciIDs[i]);
                }
                logger.log(Level.FINE, "UserType = {0} defCfgVal = {1} selectedCI = {2}", new Object[]{utype, defaultConfigVal, ciList});
                LinkedHashMap<Long, String> associatedCIs = new LinkedHashMap<Long, String>();
                // Allowed CIs come from the assets of the on-behalf user or of the creator, for
                // Requesters when the setting is on, except MSP account managers. Technicians and
                // MSP account managers instead get getAllAssetListForUser for the selected ids.
                if (utype.equals("Requester") && defaultConfigVal && ((!ServiceDeskUtil.getInstance().isMSPLicense()) || (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")))) {
                    if (onBehalfID != null && !"".equals(onBehalfID)) {
                        associatedCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(new Long(onBehalfID));
                    } else {
                        associatedCIs = HdCMDBUtil.getInstance().getAssetCIsByUser(userID);
                    }
                } else if (utype.equals("Technician") || (ServiceDeskUtil.getInstance().isMSPLicense()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
                    associatedCIs = AssetUtil.getInstance().getAllAssetListForUser(userID, lciIDs);
                }
                // Filtering applies only to Requesters with the setting on, and to technicians.
                // For example, selected "3,8,11" with allowed {3,11} leaves [3,11]. Passing a Long
                // to remove selects List.remove(Object), so values are removed, not indexes.
                if ((utype.equals("Requester") && defaultConfigVal) || utype.equals("Technician")) {
                    for (int i = 0; i < lciIDs.length; i++) {
                        if (!associatedCIs.containsKey(lciIDs[i])) {
                            ciList.remove(lciIDs[i]);
                        }
                    }
                }
                logger.log(Level.FINE, "Inside req CI check and associatedCIs is {0} and selected CIs at end is {1}", new Object[]{associatedCIs, ciList});
                // The first remaining CI becomes the request's primary CIID, and the whole
                // remaining list is mapped through updateWorkOrderToCIMapping.
                if (ciList.size() > 0) {
                    newCIs = ciList.toArray(new Long[ciList.size()]);
                    woRow.set("CIID", newCIs[0]);
                    WorkOrderToCIUtil.getInstance().updateWorkOrderToCIMapping(newCIs, woRow, woDO);
                }
            } else {
                logger.log(Level.FINE, "There is no CI(s) selected for associating to request");
            }
            // A catalog service id sets both the catalog flag and SERVICEID. An incident service
            // given on the form is applied afterwards, so it overrides SERVICEID.
            if (f.getRequestServiceId() != null && !(f.getRequestServiceId().equals(0L))) {
                woRow.set("IS_CATALOG_TEMPLATE", isCatalogTemplate);
                woRow.set("SERVICEID", f.getRequestServiceId());
            }
            if (f.getIncidentService() != null && !"".equals(f.getIncidentService()) && !"0".equals(f.getIncidentService())) {
                woRow.set("SERVICEID", new Long(f.getIncidentService()));
            }
            if (f.getCheckFCR() != null) {
                wosRow.set("ISFCR", f.getCheckFCR());
            }
            wosRow.set("CATEGORYID", categoryID);
            wosRow.set("SUBCATEGORYID", subCategoryID);
            wosRow.set("ITEMID", itemID);
            wosRow.set("PRIORITYID", priorityID);
            wosRow.set("REQ_CHAT_TYPE", req_chat_type);
            // The technician is dropped when not associated with the request's site. Site "0" is
            // passed as null, meaning no specific site.
            if (technician != null) {
                Long siteIdTemp = ("0").equals(siteID) ? null : new Long(siteID);
                if (!HdServiceDeskUtil.getInstance().isTechAssociatedtoSite(new Long(technician), siteIdTemp)) {
                    technician = null;
                }
            }
            //Assigning request to technician
            //Add the request to queue
            if (groupID != null && technician != null) {
                wosRow.set("OWNERID", new Long(technician));
                wosRow.set("ASSIGNEDTIME", new Long(createdTime));
                //Update Group table
                Row qRow = new Row("WorkOrder_Queue");
                // The queue row takes its WORKORDERID from the work order row, so both rows refer
                // to the same request when stored.
                qRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                qRow.set("QUEUEID", groupID);
                qRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
                woDO.addRow(qRow);
            } else if (groupID == null && technician != null) {
				wosRow.set("OWNERID", new Long(technician));
                wosRow.set("ASSIGNEDTIME", new Long(createdTime));
            } else if (groupID != null && technician == null) {
                //Adding to queue
                Row qRow = new Row("WorkOrder_Queue");
                qRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                qRow.set("QUEUEID", groupID);
                qRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
                woDO.addRow(qRow);
            }

            if (levelID != null && !levelID.equals(0)) {
                wosRow.set("LEVELID", levelID);
            }

            if (urgencyID != null && !urgencyID.equals(0)) {
                wosRow.set("URGENCYID", urgencyID);
            }

            if (requestTypeID != null && !requestTypeID.equals(0)) {
                wosRow.set("REQUESTTYPEID", requestTypeID);
            }

            if (impactID != null && !impactID.equals(0)) {
                wosRow.set("IMPACTID", impactID);
            }
            if (impactDetails != null && !((impactDetails.trim()).equals(""))) {
                wosRow.set("IMPACTDETAILS", impactDetails);
            }
            // SITEID is written only for a real site. "0" and "-1" leave the column unset.
            if (siteID != null && !(siteID.equals(STRING_ZERO)) && !(siteID.equals("-1"))) {
                woRow.set("SITEID", new Long(siteID));
            }
            // A missing, empty or "0" template falls back to the default template id.
            if (requestTemplate == null || requestTemplate.equals("0") || requestTemplate.equals("")) {
                requestTemplate = WOTemplateUtil.getInstance().getDefaultTemplateID().toString();
            }
            woRow.set("TEMPLATEID", new Long(requestTemplate));
            //Fall back to the system user when no creator is known
            Long createdById = userID;
            if (createdById == null) {
                createdById = HdServiceDeskUtil.getInstance().getSystemUser();
            }
            woRow.set("CREATEDBYID", createdById);
            woRow.set("REQUESTERID", new Long(reqID));

            if (onBehalfID != null && !"".equals(onBehalfID)) {
                woRow.set("OBOID", new Long(onBehalfID));
            }
            woRow.set("CREATEDTIME", new Long(createdTime));
            woRow.set("TITLE", (requestName));
            String woDescription = null;
            // A null description is stored as an empty string. Without an attachment id, MS HTML
            // comments are stripped and getModifiedDescription is applied. With one, the text is
            // kept unchanged.
            if (description == null) {
                description = STRING_EMPTY;
            }
            woDesc.set("ATTACHMENTID", attachmentid);
	    if(attachmentid == null){
                woDescription = StringUtil.getInstance().removeMSHtmlComment(description);
                woDescription = ProblemAndChangeUtil.getInstance().getModifiedDescription(woDescription);
            } else {
                woDescription = description;
            }
            // The full text goes to WorkOrderToDescription. WorkOrder.DESCRIPTION gets a copy with
            // HTML removed, trimmed to 500 characters.
            woDesc.set("FULLDESCRIPTION", woDescription);
            if (woDescription != null) {
                woDescription = StringUtil.getInstance().getUnHTMLTrimmedString(woDescription, 500);
            }
            woRow.set("DESCRIPTION", woDescription);
			// The request's department is taken from the requester's department and left unset
			// when the requester has none.
			Long deptID=DBUtilities.getInstance().getDepartmentOfRequester(new Long(reqID));
			if(deptID!=null)
			{ 
				woRow.set("DEPTID", deptID);
			}
            // The work order row is added before the dependent rows, and they copy its
            // WORKORDERID.
            woDO.addRow(woRow);
            woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow(woDesc);

            wosRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            //Adding emailCC value to WorkorderStates Table 
            if (emailCC != null && !(emailCC.equals(STRING_ZERO)) && (!emailCC.equals(STRING_EMPTY))) {
                emailCC = StringUtil.getInstance().removeDuplicateString(emailCC, ",");
                logger.log(Level.FINE, "Adding the Email CC value " + emailCC + "  in WO DO.");
                wosRow.set("EMAIL_CC", emailCC);
            }

            // A status that is not pending marks the request completed. Then the editor is
            // recorded, but EDITING_STATUS 1 is set only for a request that is still pending or
            // has no status.
            if (status != null) {
                isCompletedRequest = !(HdServiceDeskUtil.getInstance().getIsPending(new Long(status)));
            }
            if (editor != null && !editor.equals("0") && !editor.equals("")) {
                wosRow.set("EDITORID", new Long(editor));
                if (!isCompletedRequest) {
                    wosRow.set("EDITING_STATUS", Integer.valueOf(1));
                }
            }
            woDO.addRow(wosRow);
            //Adding row in WorkOrder_Threaded
            Row woThdRow = new Row("WorkOrder_Threaded");
            woThdRow.set("THD_WOID", woRow.get("WORKORDERID"));
            woThdRow.set("WORKORDERID", woRow.get("WORKORDERID"));
            woDO.addRow(woThdRow);

            // Catalog requests fill four sets of UDFs, each call returning the data object used by
            // the next: the service's own table, ServiceCatalog_Fields, WorkOrder_Fields (when any
            // exist) and WorkOrder_Multi_Fields. Other requests fill only WorkOrder_Fields (when
            // any exist) and the multi fields.
            Vector multiUDFVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest("WorkOrder_Multi_Fields");
            if (isCatalogTemplate) {

                //Service specific UDFs
                String serviceTableName = ServiceCatalogUtil.getInstance().getServiceTable(serviceID);
                
                Vector sudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFieldsForRequest(serviceTableName);
                woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f, woDO, woRow.get("WORKORDERID"),
                        sudfVector, serviceTableName, "WORKORDERID", true, false);
                //Generic UDFs used by catalog services
                Vector gudfVector = HdServiceDeskUtil.getInstance().getUserDefinedFields("ServiceCatalog_Fields");

                woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f, woDO, woRow.get("WORKORDERID"),
                        gudfVector, "ServiceCatalog_Fields", "WORKORDERID", true, false);
                if (udfVector.size() > 0) {
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f, woDO, woRow.get("WORKORDERID"),
                            udfVector, "WorkOrder_Fields", "WORKORDERID", true, false);
                }
                woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f, woDO, woRow.get("WORKORDERID"),
                        multiUDFVector, "WorkOrder_Multi_Fields", "WORKORDERID", true, false);

            } else {
                logger.log(Level.FINE, "udfVector : {0}", udfVector);
                if (udfVector.size() > 0) {
                    woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f, woDO, woRow.get("WORKORDERID"), udfVector, "WorkOrder_Fields", "WORKORDERID", true, false);
                }
                woDO = ServiceDeskUtil.getInstance().insertUDFProps2Call(f, woDO, woRow.get("WORKORDERID"), multiUDFVector, "WorkOrder_Multi_Fields", "WORKORDERID", true, false);
            }

            // A callback row is added unless the URL is null, empty or the text "null" in any
            // case.
            String callbackURL = f.getCallbackURL();
            if (callbackURL != null && !callbackURL.equals("") && !callbackURL.equalsIgnoreCase("null")) {
                Row woCallback = new Row("WORKORDER_CALLBACK");
                woCallback.set("WORKORDERID", woRow.get("WORKORDERID"));
                woCallback.set("CALLBACKURL", callbackURL);
                woDO.addRow(woCallback);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding the reuqest..", e);
            throw e;
        }

        return woDO;
    }

    /**
     * Runs business rules on the unsaved rows, then persists them and performs everything that
     * follows creation. That includes time clamping, status classification, resolution, SLA, hold,
     * technician assignment and auto-assign, attachments, history, notifications, post workflow
     * and actions. Requests that must start closed, resolved or completed are then closed,
     * resolved or completed, and template tasks and password reset run last. It returns null when
     * either input is null. ServiceDeskException is rethrown unchanged, while other exceptions
     * mark the request attribute "failed" and are rethrown.
     */
    public DataObject addDOForRequest(WorkOrderForm f, HttpServletRequest request, DataObject woDO, boolean isForAPI, Long requesterId) throws ServiceDeskException, Exception {
        try {
            logger.log(Level.INFO, "Inside WorkOrderOperationUtil.applyRequestRules() ........... ");
            if (woDO == null || f == null) {
                return null;
            }
            Long woID = null;
            long createdTime = System.currentTimeMillis();
            String utype = HdServiceDeskUtil.getInstance().getUserType();
            // When no id is given, the current user is used. The value is recorded as the history
            // OPERATIONOWNERID and passed when resolving or completing the request.
            if (requesterId == null) {
                requesterId = ServiceDeskUtil.getInstance().getUserId();
            }
            Boolean toCloseRequest = false;
            Boolean isRequestResolved = false;
            Boolean notifyRequestResolved = false;
            Boolean isCompletedRequest = false;
            long completedTime = 0;
            long timeSpentOnReq = 0;
            long respondedTime = 0;
            long resolvedTime = 0;
            String completedStatus = "";
            String status = f.getStatus();
            boolean isPending = true;
            Row woRow = woDO.getRow("WorkOrder");
            Row wosRow = woDO.getRow("WorkOrderStates");

            // Completed and resolved times are clamped so they are never before creation and
            // resolved is never after completed. For example, created 1000 with completed 800
            // becomes completed 1000. Resolved 1500 with completed 1200 becomes resolved 1200.
            // Resolved 900, completed 0 and created 1000 gives resolved 1000. Without a form
            // creation time no clamping happens.
            if (f.getCompletedTime() != null && !"".equalsIgnoreCase(f.getCompletedTime())) {
                completedTime = (new Long(f.getCompletedTime())).longValue();
            }
            if (f.getResolvedTime() != null && !"".equalsIgnoreCase(f.getResolvedTime())) {
                resolvedTime = (new Long(f.getResolvedTime())).longValue();
            }
            if (f.getCreatedTime() != null && completedTime != 0 && ((new Long(f.getCreatedTime())).longValue() > completedTime)) {
                completedTime = (new Long(f.getCreatedTime())).longValue();
            }
            if (f.getCreatedTime() != null && resolvedTime != 0) {
                if (completedTime != 0 && (resolvedTime > completedTime)) {
                    resolvedTime = completedTime;
                } else if ((new Long(f.getCreatedTime())).longValue() > resolvedTime) {
                    resolvedTime = (new Long(f.getCreatedTime())).longValue();
                }
            }

            // Missing times are stored as 0, and time spent and responded time always start at 0.
            if (completedTime >= 0) {
                woRow.set("COMPLETEDTIME", new Long(completedTime));
            }
            if (resolvedTime >= 0) {
                woRow.set("RESOLVEDTIME", new Long(resolvedTime));
            }
            woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
            woRow.set("RESPONDEDTIME", new Long(respondedTime));
            woDO.updateRow(woRow);
            // A non-pending status marks the request completed. The completed status is remembered
            // for setRequestToCompletedStatus later. A failed lookup is logged and the request
            // stays pending.
            if (status != null) {
                logger.log(Level.FINE, " status is : " + status);
                try {
                    isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(status));
                    if (!isPending) {
                        completedTime = createdTime;
                        timeSpentOnReq = 0;
                        isCompletedRequest = true;
                        completedStatus = status;
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE, " Exception while trying to get isPending state for status ", e);
                }
            }
            // Closed and Resolved are not written into STATUSID now. They only set flags, and the
            // request is closed or resolved after it is stored. A completed status is also held
            // back. Any other status is written directly.
            if (status != null && !status.equals("")) {
                if (status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())) {
                    toCloseRequest = true;
                } else if (status.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())) {
                    isRequestResolved = true;
                } else {
                    if (isCompletedRequest) {
                        logger.log(Level.FINE, "Request is put in a completed state");
                    } else {
                        completedStatus = status;
                        wosRow.set("STATUSID", new Long(status));
                    }
                }
            }
            woDO.updateRow(wosRow);

            // The rows are fetched again after the update calls so the values below come from the
            // rows held by the data object.
            woRow = woDO.getRow("WorkOrder");
            wosRow = woDO.getRow("WorkOrderStates");
            Long createdById = (Long) woRow.get("CREATEDBYID");
            String reqID = String.valueOf((Long) woRow.get("REQUESTERID"));
            String oboID = null;
            if (woRow.get("OBOID") != null) {
                oboID = String.valueOf((Long) woRow.get("OBOID"));
            }
            String requestTemplate = String.valueOf((Long) woRow.get("TEMPLATEID"));
            String resolution = f.getResolution();
            String quickReq = f.getQuickReq();
            Long technician = (Long) wosRow.get("OWNERID");

            // The catalog flag is read from the WorkOrder row. Only catalog requests get the
            // form's resource information added.
            Boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
            if (isCatalogTemplate) {
                ServiceCatalogUtil.getInstance().addWorkOrderResourcesInfo(woDO, f.getResourcesInfo());
            }
            //Adding the resolution, so that the business rule can execute on resolution
            Long userID = ServiceDeskUtil.getInstance().getUserId();
            if ("Requester".equalsIgnoreCase(utype)) {
                Criteria cr = new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), Long.valueOf(Long.parseLong(requestTemplate)), QueryConstants.EQUAL);
                DataObject resDO = DataAccessUtil.getInstance().get("RequestTemplate_Fields", cr);
                if (resDO.containsTable("RequestTemplate_Fields")) {
                    resolution = (String) resDO.getFirstValue("RequestTemplate_Fields", "RESOLUTION");
                    userID = HdServiceDeskUtil.getInstance().getSystemUser();
                }
            }
            woUtil.insertResolutionInfo(woDO, wosRow, resolution, userID);
            Hashtable ruleNotificationList = null;
            // The owner and status are captured before the rules run. The status is put back below
            // when a rule moves the request to Closed, Resolved or a completed status.
            Long techByDefault = (Long) wosRow.get("OWNERID");
            Long statusIdBeforeUpdate = (Long) wosRow.get("STATUSID");

            //Run the business rule workflow on the new request
            RequestEntityData workFlowInputData = new RequestEntityData(woDO);
            // The workflow sees the form status when it is a real id. Otherwise it sees the
            // STATUSID default of the template's fields, and stops at the first such field.
            if (status != null && !status.equals("") && !status.equals("0") && !status.equals("-1")) {
                workFlowInputData.setStatusID(new Long(status));
            } else {
                ArrayList<FieldDetail> fieldDetailsList = WOTemplateUtil.getInstance().getTemplateFieldDetails(requestTemplate, utype);
                if (fieldDetailsList != null) {
                    for (FieldDetail field : fieldDetailsList) {
                        if (field.getName().equalsIgnoreCase("STATUSID")) {
                            workFlowInputData.setStatusID((Long) field.getDefaultValue());
                            break;
                        }
                    }
                }
            }

            // The business rule workflow is planned and its pre-stage runs here on the unsaved
            // rows. The post-stage runs later with executePostWorkFlow, after persistence and
            // notifications.
            WorkFlowChain requestWorkFlow = new RequestWorkFlowHandler(workFlowInputData, "add");

            requestWorkFlow.initWorkFlowPlan("BUSINESS_RULE_WORKFLOW");

            requestWorkFlow.executePreWorkFlow("BUSINESS_RULE_WORKFLOW");

            // The priority matrix runs after the rules, so rule-set urgency and impact feed it.
            woUtil.applyPriorityMatrix(woDO);

            Row woRowNew = woDO.getFirstRow("WorkOrder");

            // Template default values apply to quick requests and API calls, but only when the
            // rules left the template unchanged.
            if ((quickReq != null || isForAPI) && requestTemplate.equals(String.valueOf((Long) woRowNew.get("TEMPLATEID")))) { //Apply default values
                woUtil.applyRequestDefaultValues(woDO, requestTemplate);
            }
            // When rules set Closed, Resolved or a non-pending status, the matching flag is raised
            // and STATUSID is reverted. For example, a rule setting Resolved reverts the status,
            // and resolveRequest runs later. A Closed result from the rules replaces the earlier
            // status variable too.
            Row tempWosRow = woDO.getRow("WorkOrderStates");
            Long tempStatus = (Long) tempWosRow.get("STATUSID");
            if (tempStatus != null) {
                logger.log(Level.FINE, "Status after business rule is applied : " + tempStatus);
                status = tempStatus.toString();
                if (status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString())) {
                    toCloseRequest = true;
                    tempWosRow.set("STATUSID", statusIdBeforeUpdate);
                    woDO.updateRow(tempWosRow);
                } else if (status.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved").toString())) {
                    isRequestResolved = true;
                    notifyRequestResolved = true;
                    tempWosRow.set("STATUSID", statusIdBeforeUpdate);
                    woDO.updateRow(tempWosRow);
                } else if (!HdServiceDeskUtil.getInstance().getIsPending(tempStatus)) {
                    isCompletedRequest = true;
                    completedStatus = status;
                    tempWosRow.set("STATUSID", statusIdBeforeUpdate);
                    woDO.updateRow(tempWosRow);
                }
            }

            // The SLA is applied after the status and priority are settled.
            woUtil.getSLAID(woDO);

            // A status that stops the clock puts the request on hold at once, unless it is about
            // to be resolved.
            if ((status != null) && ((HdServiceDeskUtil.getInstance()).getStatusStopClock(new Long(status))) && (!isRequestResolved)) {
                WorkOrderUtil.getInstance().requestHoldOperation(woDO, "hold", request, status);
            }

            Row wosRowNew = woDO.getFirstRow("WorkOrderStates");

            Long ownerID = (Long) wosRowNew.get("OWNERID");
            boolean techAssigned = false; 
            if (ownerID != null)
                techAssigned = true;
            // With a category and no owner, the category's owner is assigned, but only if that
            // owner is a technician of the request's site.
            if (wosRowNew.get("CATEGORYID") != null && ownerID == null) {
                Long cat_ownerID = DBUtilities.getInstance().getOwnerForCategory((Long) wosRowNew.get("CATEGORYID"));
                HashMap siteTechMap = (HashMap) HdServiceDeskUtil.getInstance().getSiteTechnicianAsTree((Long) woRow.get("SITEID"), false);
                if (siteTechMap.containsKey(cat_ownerID)) {
                    wosRowNew.set("OWNERID", cat_ownerID);
                    wosRowNew.set("ASSIGNEDTIME", new Long(createdTime));
                    techAssigned = true;
                    ownerID = cat_ownerID;
                }
            }


            //If the assign tech after required approval is enabled and technician is assigned, then mark and unassign the tech 
            if (ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled( new Long(requestTemplate), new Long(reqID)) && techAssigned) {
                markTechnician(ownerID, woDO, "Add");
                wosRowNew.set("OWNERID",null);
            	wosRowNew.set("ASSIGNEDTIME",null);
            	ownerID = null;
            }

            Long duebytime = (Long) woRowNew.get("DUEBYTIME");

            // assignBackUpTech may swap the owner for a backup technician, and the returned id
            // replaces ownerID.
            if (ownerID != null) {
                ownerID = woUtil.assignBackUpTech(woDO, ownerID);
            }

            // First-call-resolution is cleared unless the request will be closed, resolved or
            // completed. In those cases an empty status is set to Open, so the stored row has a
            // status before the close step runs.
            if (!status.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed").toString()) && (!isCompletedRequest) && (!isRequestResolved)) {
                wosRowNew.set("ISFCR", false);
            } else if (wosRowNew.get("STATUSID") == null) {
                wosRowNew.set("STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
            }

            boolean assignTechAfterApproval = false;
            boolean isTechAssignedByTAA = false;
            // Non-catalog requests always go through technician auto-assign. Catalog requests skip
            // it when assignment waits for approval. Otherwise they use auto-assign when it is
            // enabled for service requests. Failing that, an existing owner has its last-assigned
            // time updated under the Round Robin model.
            if (!isCatalogTemplate) {
                isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
            }
            else {
                assignTechAfterApproval = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled( new Long(requestTemplate), new Long(reqID));
                if (!assignTechAfterApproval) {
                    if (TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()) {
                                        isTechAssignedByTAA = woUtil.applyTechAutoAssign(woDO, "ADD");
                    } else if (ownerID != null) {
                        //Round robin needs the last assigned time of the owner to be updated
                        boolean isTAAEnabled = TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled();
                        String taaModel = TechAutoAssignUtil.getInstance().getTAAModel();
                        logger.log(Level.FINE, "isTAAEnabled is: {0},taaModel is :{1}",new Object[]{isTAAEnabled,taaModel});
                        if (isTAAEnabled && taaModel.equals("Round Robin")) {
                            TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                        }
                    }
                }
            }
            // The owner is read again after auto-assign. It replaces ownerID only when auto-assign
            // reports that it assigned someone.
            Long newOwnerID = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
            logger.log(Level.FINE, "The new Owner ID is :: {0} and the oldownerid is:: {1}", new Object[]{newOwnerID, ownerID});
            //isTechAssignedByTAA means Technician assigned using TAA, if "true" ownerID will hold the new owner id.
            if (isTechAssignedByTAA) {
                ownerID = newOwnerID;
            }
            if (ownerID != null)
                 techAssigned = true;
	    // First persistence. The returned data object replaces woDO for all later steps.
	    woDO = ResourcesUtil.getInstance().add(woDO);
            woID = (Long) woRow.get("WORKORDERID");
            // Work that needs the servlet request runs only when one is present. That covers
            // uploaded attachments and inline images in the description.
            if (request != null) {
                logger.log(Level.FINE, "file attach " + request.getParameter("attach"));
                if (request.getParameter("attach") != null) {
                    String[] attachments = null;
                    String[] attachSize = null;
                    attachments = request.getParameterValues("attach");
                    attachSize = request.getParameterValues("attSize");
                    logger.log(Level.FINE, "attachments : " + attachments + "  " + attachments.length);
                    logger.log(Level.FINE, "attachSize : " + attachSize + "  " + attachSize.length);
                    String atts = "";
                    String sizes = "";
                    String desc = "";
                    // Attachment names and sizes are joined into comma lists, each entry followed
                    // by a comma, in matching order. The lists are added under the current user
                    // and then linked to the request.
                    for (int i = 0; i < attachments.length; i++) {
                        logger.log(Level.FINE, " " + attachments[i] + " " + attachSize[i]);
                        atts = atts + attachments[i] + ",";
                        sizes = sizes + attachSize[i] + ",";
                    }
                    logger.log(Level.FINE, "file attachments : " + atts);
                    AttachmentUtil.getInstance().addAttachments(atts, sizes, "Request", HdServiceDeskUtil.getInstance().getUserId(), woID, System.currentTimeMillis());
                    HdAttachmentUtil.getInstance().updateWOAttachments(woID);
                }

                Row descRow = woDO.getRow("WorkOrderToDescription");
                // Inline image references in the description are rewritten for this request id,
                // using the INLINEIMAGES and MOD_IND parameters and the web application's real
                // path.
                String desc = ServiceDeskUtil.getInstance().updateImageURLInData(
                        (String) descRow.get("FULLDESCRIPTION"), woID, request.getParameterValues("INLINEIMAGES"), request.getParameter("MOD_IND"), (String) null, request.getRealPath("/"));

                Long attachmentid = (Long) descRow.get("ATTACHMENTID");
                Boolean addDescAttachment = false;
                // Descriptions at or above the configured size are stored trimmed. When no
                // attachment holds the full text yet, the untrimmed text is moved into an
                // attachment. For example, with a limit of 1000 and 1500 characters, the row keeps
                // the trimmed text and the full text becomes an attachment.
                int descsize = (int) ServiceDeskUtil.getInstance().getDescriptionSize();
                if (desc.length() < descsize) {
                    descRow.set("FULLDESCRIPTION", desc);
                } else {
                    descRow.set("FULLDESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(desc, descsize));
                    if (attachmentid == null) {
                        addDescAttachment = true;
                    } else {
                        descRow.set("ATTACHMENTID", attachmentid);
                    }
                }

                woDO.updateRow(descRow);

                if (addDescAttachment) {
                    WorkOrderUtil.getInstance().moveRequestDescriptionAsAttachment(desc, woDO);
                }
            }
            //STATE 1 : Save the persistent elements
            //Updating the workorder status
            DataObject resultDO = ResourcesUtil.getInstance().update(woDO);
            //STATE 2: Take from the resultDO so that the final persistent + non-persistent object is caught for notifications
            //Add to WorkOrderHistory
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woDO.getFirstRow("WorkOrder").get("WORKORDERID"));
            historyRow.set("OPERATIONOWNERID", requesterId);
            if (f.getOldWorkOrderID() != null) {
                historyRow.set("OPERATION", "COPY");
                historyRow.set("DESCRIPTION", "Copied from Request ID " + f.getOldWorkOrderID());
            } else {
               Integer req_chat_type = (Integer)wosRow.get("REQ_CHAT_TYPE");
               if (req_chat_type.intValue() > 0) {
                   historyRow.set("OPERATION", "CHAT_CREATE");
               } else {
                   historyRow.set("OPERATION", "CREATE");
               }
            }
            historyRow.set("OPERATIONTIME", new Long(createdTime));
            historyDO.addRow(historyRow);
            //The IP address diff row needs the history id of the row above
            if (request != null) {
                String ipAddress = request.getRemoteAddr();
                String hostName = request.getRemoteHost();
                Row woHistoryDiffRowIP = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRowIP.set("COLUMNNAME", "IPADDRESS");
                if (ipAddress.equals(hostName)) {
                    woHistoryDiffRowIP.set("CURRENT_VALUE", ipAddress);
                } else {
                    woHistoryDiffRowIP.set("CURRENT_VALUE", hostName + "/" + ipAddress); //NO I18N
                }
                historyDO.addRow(woHistoryDiffRowIP);
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
            }
            // A separate ONBEHALFOF history row records the on-behalf user.
            if (oboID != null && !"".equals(oboID.trim())) {
                Row historyOBORow = woUtil.createHistoryRow((Long) (woDO.getFirstRow("WorkOrder")).get("WORKORDERID"), new Long(oboID), "ONBEHALFOF");
                historyDO.addRow(historyOBORow);
            }
            
            // A TECHAUTOASSIGN diff row records that the owner came from auto-assign.
            if (isTechAssignedByTAA) {
                Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                historyDO.addRow(woHistoryDiffRow);
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
            }

            // Assumes ISFCR holds a Boolean. When it is true, the first-call-resolution history is
            // added under the operation owner.
            boolean fcrStatus = (Boolean) wosRow.get("ISFCR");
            if (fcrStatus) {
                WorkOrderUtil.getInstance().addFCRHistoryInfo(true, woID, requesterId);
            }
            // Workflow history is tied to this request and stamped one millisecond before
            // creation, so it sorts just ahead of the creation entry. For example, creation at
            // 5000 stamps it 4999.
            DataObject workFlowHistoryDO = workFlowInputData.getHistoryDO();
            if (workFlowHistoryDO != null && !workFlowHistoryDO.isEmpty()) {
                workFlowHistoryDO.set("WorkOrderHistory", "WORKORDERID", woID);
                //Place the workflow history just before the creation entry
                workFlowHistoryDO.set("WorkOrderHistory","OPERATIONTIME", new Long(createdTime - 1));
                historyDO.append(workFlowHistoryDO);
            }
            ResourcesUtil.getInstance().add(historyDO);
            // Technician and requester assignment notices go out only when there is an owner and
            // assignment is not waiting for approval.
            if (ownerID!=null && !assignTechAfterApproval) {
                //STATE 3: Sending notification to assigned technician
                woUtil.notifyOnRequest(woID, ownerID, "Technician", resultDO);
                woUtil.notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "RequestAssignReqrNotify", resultDO);
            }
            // Failures sending the group notification are logged and written to the error log but
            // do not stop creation. Without a servlet request the message text is empty.
            if (woDO != null && woDO.containsTable("WorkOrder_Queue")) {
                try {
                    QueueUtil.getInstance().checkAndSendQNotification(woID);
                } catch (Exception ex) {
                    String msg = "";
                    if (request != null) {
                        msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.systemerrorlog.notifiaction.failed.exception");
                    }
                    logger.log(Level.SEVERE, msg, ex);
                    try {
                        HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, ""); //No I18N
                    } catch (Exception se) {
                        logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.", se);
                    }
                }
            }

            if (request != null) {
                request.setAttribute("operationState", "success");
            }
            // The requester id and name are cleared on the form once the request is stored.
            f.setReqID(null);
            f.setReqName(null);
            
            // map a contract to the request if none is mapped yet
            if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                if (MSPFactory.getMSPBillingUtil().getContractId(woID) == 0) {
                    MSPFactory.getMSPBillingUtil().addContractIdToWO(woID);
                }
            }

            logger.log(Level.INFO, " WorkOrder added successfully " + wosRow.get("WORKORDERID"));
            //Sending mail notification for the new request to the requester and the on behalf of user if assigned.
            woUtil.notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "RequesterAck", resultDO);
            if (woRow.get("OBOID") != null) {
                woUtil.notifyOnRequest(woID, (Long) woRow.get("OBOID"), "RequesterAck", resultDO);
            }

            woUtil.notifyOnRequest(woID, (Long) woRow.get("REQUESTERID"), "EmailCCUsers_NewRequest", resultDO);

            woUtil.notifyOnRequest(woID, null, "TechIntimation", resultDO);

            //STATE 4 : Post Workflow execution
            requestWorkFlow.executePostWorkFlow("BUSINESS_RULE_WORKFLOW");

            WorkOrderUtil.getInstance().invokeActionExecutor(woDO, null, "Add");

            // Only requests flagged closed, resolved or completed reach this branch.
            // checkClosability fills notFilled with the names of mandatory fields still empty.
            if (toCloseRequest == true || isRequestResolved == true || isCompletedRequest == true) {
                Boolean reqClosed = false;
                Boolean reqResolved = false;
                Boolean canClose = false;
                ArrayList notFilled = new ArrayList();
                canClose = WorkOrderUtil.getInstance().checkClosability(woID.toString(), notFilled);
                if (canClose) {
                    String protocol = ServiceDeskUtil.getInstance().getScheme();
                    if (toCloseRequest) {
                        try {
                            Hashtable<String, String> closeParams = new Hashtable<String, String>();
                            try {
                                // Close parameters are copied only when present, because Hashtable
                                // rejects null values. Without a servlet request, the first
                                // getParameter throws, the empty catch swallows it, and the close
                                // proceeds with no parameters.
                                putCloseParam(closeParams, "CLOSURECODE", request.getParameter("closureCode"));
                                putCloseParam(closeParams, "CLOSECOMMENT", request.getParameter("closeComment"));
                                putCloseParam(closeParams, "CLOSEACCEPTED", request.getParameter("closeAccepted"));
                                putCloseParam(closeParams, "CLOSURECOMMENT", request.getParameter("requestclosurecomment"));
                                putCloseParam(closeParams, "markFCR", request.getParameter("markFCR"));
                            } catch (Exception e) {

                            }

                            // The close uses the servlet request's scheme when there is one, and
                            // the configured server scheme otherwise.
                            String reqScheme = "";
                            if (request == null) {
                                reqScheme = protocol;
                            } else {
                                reqScheme = request.getScheme();
                            }
                            reqClosed = WorkOrderUtil.getInstance().closeRequest(woID.toString(), ServiceDeskUtil.getInstance().getUserId(), reqScheme, closeParams);
                            if (request != null) {
                                HdServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closesuccessmsg"));
                            }
                        } catch (Exception e) {
                            if (request != null) {
                                HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.viewrequest.closefailuremsg"), false);
                            }
                        }
                    } else if (isRequestResolved) {
                        try {
                            // Add the closure code while resolving a request
                            HashMap closureDetails = WorkOrderUtil.getInstance().getClosureCodeDetailsForResolvedStatus(request);
                            // Resolving always uses the configured server scheme and records the
                            // operation owner as resolver, with closure details taken from the
                            // servlet request.
                            reqResolved = WorkOrderUtil.getInstance().resolveRequest(woID.toString(), requesterId, protocol, null,closureDetails);
                            if (request != null) {
                                HdServiceDeskUtil.addSuccessMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.success"));
                            }
                        } catch (Exception re) {
                            if (request != null) {
                                HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.resolved.failure"), false);
                            }
                        }
                    } else if (isCompletedRequest) {
                        try {
                            WorkOrderUtil.getInstance().setRequestToCompletedStatus(woID.toString(), requesterId, new Long(completedStatus));
                        } catch (Exception re) {
                            if (request != null) {
                                HdServiceDeskUtil.addFailureMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.viewrequest.completed.failure"), false);
                            }
                        }
                    }
                } else {
                    // When the request cannot be closed, it is reopened, the in-memory status
                    // becomes Open, and the CMDB is updated as for a normal creation.
                    WorkOrderUtil.getInstance().openRequest(woID.toString());
                    if (woDO.containsTable("WorkOrderStates")) {
                        woDO.set("WorkOrderStates", "STATUSID", HdServiceDeskUtil.getInstance().getStatusID("Open"));
                    }
                    woUtil.updateCMDB("CreateRequest", woDO);
                    String message = null;
                    if (request != null) {
                        SDResourceBundle bnd = new SDResourceBundle(request);
                        if (toCloseRequest) {
                            message = bnd.getString("sdp.request.close.failuremsg");
                        } else if (isRequestResolved) {
                            message = bnd.getString("sdp.request.viewrequest.resolved.failure.message");
                        } else if (isCompletedRequest) {
                            message = bnd.getString("sdp.request.viewrequest.completed.failure.message");
                        }
                        // construct the message 
                        Object[] t = notFilled.toArray();
                        String arr = "";
                        for (int j = 0; j < t.length; j++) {
                            arr = t[j].toString();
                            if (arr.contains("'")) {
                                arr.replaceAll("'", "'");
                            }
                            if (arr.equals("mode")) {
                                arr = bnd.getString("sdp.requests.common.mode");
                            } else if (arr.equals("level")) {
                                arr = bnd.getString("sdp.requests.common.level");
                            } else if (arr.equals("technician")) {
                                arr = bnd.getString("sdp.requests.common.technician");
                            } else if (arr.equals("group")) {
                                arr = bnd.getString("sdp.requests.common.queue");
                            } else if (arr.equals("category")) {
                                arr = bnd.getString("sdp.requests.common.category");
                            } else if (arr.equals("subcategory")) {
                                arr = bnd.getString("sdp.common.subcategory");
                            } else if (arr.equals("item")) {
                                arr = bnd.getString("sdp.common.item");
                            } else if (arr.equals("priority")) {
                                arr = bnd.getString("sdp.requests.common.priority");
                            } else if (arr.equals("description")) {
                                arr = bnd.getString("sdp.requests.common.desc");
                            } else if (arr.equals("resolution")) {
                                arr = bnd.getString("sdp.requests.viewrequest.resolution");
                            } else if (arr.equals("timespent")) {
                                arr = bnd.getString("sdp.requests.viewrequest.timespent");
                            } else if (arr.equals("urgency")) {
                                arr = bnd.getString("sdp.itil.common.urgency");
                            } else if (arr.equals("impact")) {
                                arr = bnd.getString("sdp.problem.impact");
                            } else if (arr.equals("requestType")) {
                                arr = bnd.getString("sdp.requests.common.requesttype");
                            } else if (arr.equals("CloseComment")) {
                                arr = bnd.getString("sdp.problem.impact");
                            } else if (arr.equals("tasks")) {
                                arr = bnd.getString("sdp.admin.task.title");
                            } else if (arr.equals("service")) {
                                arr = bnd.getString("sdp.request.serviceaffected");
                            }
                            message = message + arr;
                            if (j < t.length - 1) {
                                message = message + ", ";
                            }
                        }

                        logger.log(Level.FINE, "message is : " + message);
                        HdServiceDeskUtil.addFailureMessageToSession(request, message, false);
                    }
                    reqClosed = false;
                }
            } else {
                woUtil.updateCMDB("CreateRequest", woDO);
            }
            //Apply template
            //check for robo execution.
            String rtmpl = f.getReqTemplate();
            logger.log(Level.FINE, " request template is : " + rtmpl);

            //A business rule may have changed the template; use the template id after the rules ran.
            Long templateIDAftrApplyingBusinessRule = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
            Boolean isTemplateIDChanged = false;
            // A non-catalog template counts as changed when the stored template differs from the
            // form's, or from the default template when the form named none. For example, form "4"
            // with stored 9 gives template "9" and a changed flag.
            if (!isCatalogTemplate &&
                    (((rtmpl != null) && (!rtmpl.toString().equals(templateIDAftrApplyingBusinessRule.toString())))
                    || ((rtmpl == null) && (!WOTemplateUtil.getInstance().getDefaultTemplateID().toString().equals(templateIDAftrApplyingBusinessRule.toString()))))) {
                rtmpl = templateIDAftrApplyingBusinessRule.toString();
                isTemplateIDChanged = true;
                logger.log(Level.FINE, " request template after applying businessRule is {0}", templateIDAftrApplyingBusinessRule);
            }
            if (rtmpl != null) {
                Long templateID = new Long(rtmpl);
                Boolean roboLicensePurchased = HdServiceDeskUtil.getInstance().checkRoboLicense();
                String taskName = HdServiceDeskUtil.getInstance().getRoboTaskName(templateID);
                Boolean isTechLogin = utype.equals("Technician");
                logger.log(Level.FINE, "roboLicensePurchased : {0}  Robo Task Name : {1}", new Object[]{roboLicensePurchased, taskName});

                // Password reset runs only for a technician login with the robo license, a
                // template whose robo task is PASSWORD_RESET, and a servlet request.
                if (isTechLogin && roboLicensePurchased && taskName != null && taskName.equals("PASSWORD_RESET") && request != null) {

                    runPasswordReset(woID.toString(), reqID, templateID, request);
                }

                //Template based tasks creation
                String[] templTasks = null;
                // A changed template takes all tasks of the new template. Otherwise the task ids
                // chosen on the form are used.
                if (isTemplateIDChanged) {

                    templTasks = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(templateIDAftrApplyingBusinessRule.toString());
                } else {
                    templTasks = f.getTmplTaskId();
                }
                // Copied requests copy the listed tasks. New requests create them, and a
                // technician using the web form is warned when task dependencies could not be
                // created.
                if (f.getOldWorkOrderID() != null) {
                    TaskUtils.getInstance().copyTasks(templTasks, woID, new Long(rtmpl));
                } else {
                    if (templTasks != null && templTasks.length > 0) {
                        ArrayList tasksList = new ArrayList();
                        for (int i = 0; i < templTasks.length; i++) {
                            tasksList.add(templTasks[i]);
                        }
                        String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, new Long(rtmpl));
                        if ((!isForAPI) && ("Technician".equals(ServiceDeskUtil.getInstance().getUserType())) && ("dependencyCreationFailed".equals(tasksCreationResult))) {
                            HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                        }
                    }
                }
            }

        } catch (ServiceDeskException ex) {
            throw ex;
        } catch (Exception e) {
            if (request != null) {
                request.setAttribute("operationState", "failed");
            }
            logger.log(Level.SEVERE, "Exception while adding the reuqest..", e);
            throw e;
        }
        return woDO;
    }

    /**
     * Delegates to WorkOrderUtil.updateRequest for the form's request id, with false as its last
     * argument.
     */
    public Boolean updateRequest(WorkOrderForm f, HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "Inside WorkOrderOperationUtil.updateRequest() ........... ");
        String woId = f.getWorkOrderID();
        return WorkOrderUtil.getInstance().updateRequest(woId, f, request, false);
    }

    /**
     * Adds a note to the request named on the form, authored by the current user. A missing
     * request id logs and returns null. A non-numeric one throws NumberFormatException.
     */
    public Long addNotes(AddNotesForm form, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "Inside Notes addition invoked.....");
	Long userID = HdServiceDeskUtil.getInstance().getUserId();
	String woIdStr = form.getWorkorderID();
        String notesText = form.getNotesText();
        String isPublic = form.getIsPublic();
        String notifyTechnician = form.getNotifyTech();
        logger.log(Level.FINE, "Workorder id : {0}, Notes text : {1}, ispublic : {2}, notifyTech : {3}, userId : {4}", new Object[]{woIdStr, notesText, isPublic, notifyTechnician, userID});
        Long woId = null;
        if (woIdStr != null) {
            woId = new Long(woIdStr);
            return (WorkOrderUtil.getInstance()).addNotes(woId, notesText, userID, isPublic, notifyTechnician);
        } else {
            logger.log(Level.SEVERE, "No workorderid was set in the notes add form.  Hence not adding the notes.");
            return null;
        }
    }

    /**
     * Closes the request named by the woID parameter for the logged-in user. closeAccepted
     * defaults to "NO" and closeComment to an empty string. Parameters that are absent are left
     * out of the close parameters.
     */
    public Boolean closeRequest(HttpServletRequest request) throws Exception {
        logger.log(Level.INFO, "Invoking closeRequest method......");
	Long loggedUserID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
        String protocol = request.getScheme();
        String closeAccepted = request.getParameter("closeAccepted");
        String closeComment = request.getParameter("closeComment");
        String closureCode = request.getParameter("closurecode");
        String closureComment = request.getParameter("requestclosurecomment");
        String markFCR = request.getParameter("checkFCR");
        Boolean done = null;
        String reqId = request.getParameter("woID");
        
        if (closeAccepted == null || closeAccepted.equals("")) {
            closeAccepted = "NO";
        }
	if (closeComment == null) {
            closeComment = "";
        }	
        String reqUserType = ServiceDeskUtil.getInstance().getUserType();
        // When close confirmation is enabled and no FCR flag was sent, the flag is sent as
        // "false".
        if(markFCR == null && (WorkOrderUtil.getInstance().isCloseConfirmationEnabled())) {
            markFCR = "false";
        }
        // Requesters never send the FCR flag. A requester or on-behalf user closing their own
        // request counts as accepting the closure.
        if (reqUserType != null && reqUserType.equals("Requester")) {
            markFCR = null;
            Row woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", new Long(reqId));
            if(woRow!=null){
            	Long requesterID = (Long) woRow.get("REQUESTERID");
		Long oboID = (Long) woRow.get("OBOID");
            	if (loggedUserID.equals(requesterID) || loggedUserID.equals(oboID)) {
            		closeAccepted = "YES";
            	}
            }
        }
        
        Hashtable closeParams=new Hashtable();
        closeParams.put("CLOSEACCEPTED",closeAccepted);
        closeParams.put("CLOSECOMMENT",closeComment);
        if(closureCode!=null){
            closeParams.put("CLOSURECODE",closureCode);
        }
        if(closureComment!=null){
            closeParams.put("CLOSURECOMMENT",closureComment);
        }
        if(markFCR!=null){
            closeParams.put("markFCR", markFCR);
        }
        done = WorkOrderUtil.getInstance().closeRequest(reqId,loggedUserID, protocol,closeParams);
        return done;
    }

    /**
     * Skips null values, because Hashtable.put throws on them.
     */
    private void putCloseParam(Hashtable<String, String> closeParams, String key, String value) {
        if (value != null) {
            closeParams.put(key, value);
        }
    }

    /**
     * Finds a mode id by exact name match. It searches the cached id-to-name table and uses a
     * database query only when the cache returns nothing. Any error is logged and null is
     * returned.
     */
    private Long getModeID(String modeName) {
        Long id = null;
        try {
            List tableNames = new ArrayList();
            tableNames.add("ModeDefinition");
            Hashtable hash = (Hashtable) (CacheManager.getCacheRepository().getFromCache("MODE_NAMES", tableNames, true)); //No I18N

            if (hash != null) {
                if (hash != null && hash.size() > 0) {
                    Enumeration modeEnum = hash.keys();
                    // The cache is scanned in full. If two modes share a name, the last one
                    // enumerated wins.
                    while (modeEnum.hasMoreElements()) {
                        Object key = modeEnum.nextElement();
                        String val = (String) hash.get(key);
                        if (val != null && val.equals(modeName)) {
                            id = (Long) key;
                        }
                    }
                }
            } else {
                id = (Long) DBUtilities.getInstance()
                                    .getResultObject("ModeDefinition",
                                    new Criteria(Column.getColumn("ModeDefinition",
                                    "MODENAME"),modeName,QueryConstants.EQUAL),
                                    "MODEID" );
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception while trying to get mode id " + modeName.toString(), e);
        }
        logger.log(Level.FINE, " ModeID " + id);
        return id;
    }

    /**
     * Password reset without adding messages to the v3 API response.
     */
    public void runPasswordReset(String workorderID, String userid, Long templateID, HttpServletRequest request) {
        runPasswordReset(workorderID, userid, templateID, request, false);

    }

    /**
     * Runs the PASSWORD_RESET robo task for the given user and request. It reports the result as
     * session messages when a servlet request exists, and as API response messages when
     * isFromV3API is set. The invoker is the logged-in user, or the current user when there is no
     * servlet request, and messages use that invoker's locale. Every exception is logged and
     * swallowed, so request creation is never aborted by it.
     */
    public void runPasswordReset(String workorderID, String userid, Long templateID, HttpServletRequest request,Boolean isFromV3API) {
        try {
            String taskName = HdServiceDeskUtil.getInstance().getRoboTaskName(templateID);
            RoboPasswdResetForm rprf = new RoboPasswdResetForm();
            rprf.setRoboTaskID(templateID.toString());
            rprf.setUserID(userid);
            rprf.setRoboTaskName(taskName);
            rprf.setWorkorderID(workorderID);
            String taskInvokerID = null;
            if (request != null) {
                taskInvokerID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request).toString();
            }else{
                taskInvokerID = HdServiceDeskUtil.getInstance().getUserId().toString();
            }
            rprf.setTaskInvokerID(taskInvokerID);
            logger.log(Level.FINE, "in runPasswordReset Before calling ROBO TASK  RTaskID:{0}  UserID:{1} RTaskName:{2} WOID:{3} TaskInvokerID:{4} ", new Object[]{templateID, userid, taskName, workorderID, taskInvokerID});
            ResultObject resultObject = null;
            String password = null;
            Boolean onSuccessStatus = null;
            Boolean onFailureStatus = null;
            SDResourceBundle bnd = (request != null ? new SDResourceBundle(request) : new SDResourceBundle(ResourcesUtil.getInstance().getLocale(new Long(taskInvokerID))));
            try {
                // A normal result is counted only when it carries PASSWORD. Otherwise password
                // stays null and no success message is built.
                resultObject = RoboUtil.getInstance().roboTaskHandler(rprf);
                if (resultObject != null && resultObject.hasKey("PASSWORD")) {
                    resultObject.printResultObject();
                    password = (String) resultObject.getAttribute("PASSWORD");
                    onSuccessStatus = (Boolean) resultObject.getAttribute("ONSUCCESS");
                } else {
                    logger.log(Level.FINE, "Null form returned from roboTaskHandler");
                }

            }
            catch (RoboException roboExp) {
                //password reset may not be successful.
                int error_code = roboExp.getErrorCode();

                logger.log(Level.SEVERE, "Robo Exception " + error_code + " : " + roboExp.getMessage(), roboExp);
                // A missing user domain is not a failure message. It stores the task, user and
                // request ids in the session with getUserDomain set, so the domain can be asked
                // for.
                if (error_code == ServiceDeskErrorCode.NO_USER_DOMAIN) {
                    logger.log(Level.FINE, "error NO_USER_DOMAIN asking getUserDomain. taskID:{0} forUser:{1} forWorkorder:{2}", new Object[]{templateID, userid, workorderID});
                    if (request != null) {
                        request.getSession().setAttribute("getUserDomain", "true");
                        request.getSession().setAttribute("taskID", templateID.toString());
                        request.getSession().setAttribute("forUser", userid);
                        request.getSession().setAttribute("forWorkorder", workorderID);
                    }
                } else {
                    // Other robo errors may still carry a password. With one, it is treated as
                    // success. Without one, a failure message is built from the error text plus an
                    // on-failure success or failure note.
                    resultObject = roboExp.getResultObj();
                    resultObject.printResultObject();
                    Object passwordObj = resultObject.getAttribute("PASSWORD");
                    if (passwordObj != null) {
                        password = passwordObj.toString();
                        onSuccessStatus = (Boolean) resultObject.getAttribute("ONSUCCESS");
                        logger.log(Level.FINE, "password rest was success. onSuccessStatus:" + onSuccessStatus);
                    } else {
                        onFailureStatus = (Boolean) resultObject.getAttribute("ONFAILURE");
                        logger.log(Level.FINE, "password reset failed. onFailureStatus:" + onFailureStatus);
                        String msg = bnd.getString("sdp.robo.messages.passwordreset.failure");
                        msg = msg + " " + roboExp.getMessage();
                        if (onFailureStatus == true) {
                            msg = msg + " " + bnd.getString("sdp.robo.onfailure.messages.success");
                        } else {
                            msg = msg + " " + bnd.getString("sdp.robo.onfailure.messages.failure");
                        }
                        if (request != null) {
                            HdServiceDeskUtil.addFailureMessageToSession(request, msg, false);
                        }
                        if (isFromV3API) {
                            WorkOrderAPIUtil.getInstance().addWarningMessageToResponse(msg);
                        }
                    }
                }
            }
            // The success message shows the new password, or a blank-password note for an empty
            // password.
            if (password != null) {
                String msg = bnd.getString("sdp.robo.messages.passwordreset.success");
                if (password.equals("")) {
                    msg = msg + bnd.getString("sdp.robo.messages.passwordreset.newpasswordblank");
                } else {
                    msg = msg + bnd.getString("sdp.robo.messages.passwordreset.newpasswordis");
                    msg = msg + " <b>" + password + "</b>  ";
                }
                // When the on-success actions succeeded, the message is informational. Otherwise
                // it becomes a warning: either the mandatory close fields that stopped closure, or
                // a generic on-success failure note.
                if (onSuccessStatus == true) {
                    msg = msg + " " + bnd.getString("sdp.robo.onsuccess.messages.success");
                    if (request != null) {
                        HdServiceDeskUtil.addSuccessMessageToSession(request, msg);
                    }
                    if (isFromV3API) {
                        WorkOrderAPIUtil.getInstance().addInfoMessageToResponse(msg);
                    }
                } else {
                    if (resultObject.hasKey("MANDATORY_CLOSE_FIELDS")) {
                        ArrayList mcFields = (ArrayList) resultObject.getAttribute("MANDATORY_CLOSE_FIELDS");
                        String fillFields = "";
                        Iterator fieldsIter = mcFields.iterator();
                        while (fieldsIter.hasNext()) {
                            Object fieldName = fieldsIter.next();
                            fillFields += fieldName.toString() + ", ";
                        }
                        // Drops the trailing ", " added by the loop. For example, ["a","b"] builds
                        // "a, b, " and becomes "a, b".
                        fillFields = fillFields.substring(0, fillFields.length() - 2);
                        msg = msg + " " + bnd.getString("sdp.request.close.rule.violation") + " ";
                        msg = msg + bnd.getString("sdp.request.close.failuremsg");

                        if (request != null) {
                            HdServiceDeskUtil.addWarningMessageToSession(request, msg + fillFields);
                        }
                        if (isFromV3API) {
                            WorkOrderAPIUtil.getInstance().addWarningMessageToResponse(msg + fillFields);
                        }
                    } else {
                        msg = msg + " " + bnd.getString("sdp.robo.onsuccess.messages.failure");
                        if (request != null) {
                            HdServiceDeskUtil.addWarningMessageToSession(request, msg);
                        }
                        if (isFromV3API) {
                            WorkOrderAPIUtil.getInstance().addWarningMessageToResponse(msg);
                        }
                    }
                }

            }
        } catch (Exception roboFail) {
            logger.log(Level.SEVERE, "Exception occurred while execution robo task PASSWORD_RESET ", roboFail);
        }

    }

    /**
     * Emails the owner of the request linked to the given external task, using the DCTaskUpdate
     * subject and content templates filled from the request. Nothing is sent when the task is not
     * linked, the request has no owner, or the owner has no email address.
     */
    public void sendDCUpdateNotification(Long dcTaskId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ExternalTaskDetails", "TASKID"),dcTaskId,QueryConstants.EQUAL);
        DataObject taskDO = DataAccessUtil.getInstance().get("ExternalTaskDetails",crit);
	Criteria woCrit = new Criteria(Column.getColumn("WorkOrderToExternalTasks", "TASKID"),dcTaskId,QueryConstants.EQUAL);
	DataObject woTaskDO = DataAccessUtil.getInstance().get("WorkOrderToExternalTasks",woCrit);
        
	if(woTaskDO.containsTable("WorkOrderToExternalTasks")){
          Long workOrderId = (Long)woTaskDO.getFirstValue("WorkOrderToExternalTasks","WORKORDERID");
          DataObject dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(workOrderId,null,null);
          String title=NotificationStringParser.getInstance().getSubjectConfiguration("DCTaskUpdate");
          title=NotificationStringParser.getInstance().getNotificationString(dObject,title);
          String content=NotificationStringParser.getInstance().getContentConfiguration("DCTaskUpdate");
          content=NotificationStringParser.getInstance().getNotificationString(dObject,content);          
          Long ownerId = (Long)dObject.getFirstValue("WorkOrderStates","OWNERID");
          if(ownerId!=null){
             String email = NotificationFactory.getInstance().getNotifyToAddress(ownerId,"E-Mail");
	         if(email!= null) {
                // Each task parameter becomes a "NAME:VALUE<br/>" line, and the whole block
                // replaces $DCProperties in the content.
                Iterator taskIter = taskDO.getRows("ExternalTaskDetails");
                StringBuffer props = new StringBuffer();
                while(taskIter.hasNext()){
                    Row propRow = (Row)taskIter.next();
                    String paramName = (String)propRow.get("PARAMNAME");
                    String paramValue = (String)propRow.get("PARAMVALUE");
                    props.append(paramName);
                    props.append(":");
                    props.append(paramValue);
                    props.append("<br/>");
                }
                content = content.replace("$DCProperties",props.toString());
                // The message is sent as text/html only when HTML notifications are enabled, and
                // as plain mail otherwise.
                if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
                    NotificationFactory.getInstance().sendMailNotification(email,title,content,null,"text/html");
                }else{
                    NotificationFactory.getInstance().sendMailNotification(email,title,content);
                }
                
            } 
          }
        }
    
    }
   
    /**
     * Returns one Hashtable per external task of the request, holding every PARAMNAME to
     * PARAMVALUE pair plus CREATED_TIME, CREATED_BY (technician name looked up by id) and TASKID.
     * Inner joins mean tasks without details or task rows are not returned.
     */
    public ArrayList getExternalTasksForWO(Long workOrderID) throws Exception {
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrderToExternalTasks"));
        sql.addSelectColumn(Column.getColumn("WorkOrderToExternalTasks", "*"));
        sql.addSelectColumn(Column.getColumn("ExternalTaskDetails","*"));
        sql.addSelectColumn(Column.getColumn("ExternalTask","*"));
        sql.addJoin(new Join("WorkOrderToExternalTasks","ExternalTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
        sql.addJoin(new Join("WorkOrderToExternalTasks","ExternalTask",new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("WorkOrderToExternalTasks","WORKORDERID"),workOrderID,QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject taskDO = DataAccessUtil.getInstance().get(sql);
        Iterator iter = taskDO.getRows("WorkOrderToExternalTasks");
        Hashtable techs =  ServiceDeskUtil.getInstance().getAllTechnician(); //Getting all technicians.
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            // Each task's detail and task rows are picked out of the single joined result by
            // TASKID, so only one query runs.
            Criteria crit1 = new Criteria(Column.getColumn("ExternalTaskDetails", "TASKID"), row.get("TASKID"), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("ExternalTask", "TASKID"), row.get("TASKID"), QueryConstants.EQUAL);
            Row taskRow = taskDO.getRow("ExternalTask", crit2);
            Iterator iter1 = taskDO.getRows("ExternalTaskDetails", crit1);
            Hashtable table = new Hashtable();
            while(iter1.hasNext()){
                Row row1 = (Row)iter1.next();
                table.put(row1.get("PARAMNAME"),row1.get("PARAMVALUE"));
            }
            table.put("CREATED_TIME",taskRow.get("CREATEDTIME"));
            table.put("CREATED_BY",techs.get(taskRow.get("CREATEDBY")));
            table.put("TASKID", row.get("TASKID"));
            list.add(table);
        }
        return list;
    }
    
    /**
     * The same as getExternalTasksForWO, but reads the archive tables, so it returns the same map
     * shape for archived requests.
     */
    public ArrayList getArcExternalTasksForWO(Long workOrderID) throws Exception {
        ArrayList list = new ArrayList();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WOToExternalTasks"));
        sql.addSelectColumn(Column.getColumn("Arc_WOToExternalTasks", "*"));
        sql.addSelectColumn(Column.getColumn("Arc_ExternalTaskDetails","*"));
        sql.addSelectColumn(Column.getColumn("Arc_ExternalTask","*"));
        sql.addJoin(new Join("Arc_WOToExternalTasks","Arc_ExternalTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
        sql.addJoin(new Join("Arc_WOToExternalTasks","Arc_ExternalTask",new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn("Arc_WOToExternalTasks","WORKORDERID"),workOrderID,QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject taskDO = DataAccessUtil.getInstance().get(sql);
        Iterator iter = taskDO.getRows("Arc_WOToExternalTasks");
        Hashtable techs =  ServiceDeskUtil.getInstance().getAllTechnician(); //Getting all technicians.
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            Criteria crit1 = new Criteria(Column.getColumn("Arc_ExternalTaskDetails", "TASKID"), row.get("TASKID"), QueryConstants.EQUAL);
            Criteria crit2 = new Criteria(Column.getColumn("Arc_ExternalTask", "TASKID"), row.get("TASKID"), QueryConstants.EQUAL);
            Row taskRow = taskDO.getRow("Arc_ExternalTask", crit2);
            Iterator iter1 = taskDO.getRows("Arc_ExternalTaskDetails", crit1);
            Hashtable table = new Hashtable();
            while(iter1.hasNext()){
                Row row1 = (Row)iter1.next();
                table.put(row1.get("PARAMNAME"),row1.get("PARAMVALUE"));
            }
            table.put("CREATED_TIME",taskRow.get("CREATEDTIME"));
            table.put("CREATED_BY",techs.get(taskRow.get("CREATEDBY")));
            table.put("TASKID", row.get("TASKID"));
            list.add(table);
        }
        return list;
    }


    /**
     * For each import field mapped to a spreadsheet column, it collects the known values and
     * appends an HTML row listing the column's values that match none of them. A mapping of "-1"
     * skips the field, and Account is checked only under an MSP license. The StringBuffer is empty
     * when every value matched.
     */
    public StringBuffer getExtraFieldsImportReq (HttpServletRequest request,Properties prop, Sheet xlsSheet, ArrayList headers) throws Exception {
        StringBuffer missedReqfield = new StringBuffer();
        Hashtable field = new Hashtable();
		SDResourceBundle bnd= new SDResourceBundle(request);
        String[] requestFields = {"Account","Site","Group","Technician","Status","Priority","Level","Mode","Urgency","Impact","RequestType","Category","SubCategory","Item"};
        for( int i=0; i<requestFields.length; i++)
    	{             String fieldHeaders=requestFields[i];
                      String xlsHeaders="";
					  String propString="";
                     // Each branch records the localized field label, the spreadsheet header
                     // mapped to the field, and the id-to-name map of known values.
                     if("status".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("status"))))	
                      {
						propString=bnd.getString("sdp.requests.common.status");
					     xlsHeaders = prop.getProperty("status");
						SDUtil.getInstance(); 
                        field.putAll(SDUtil.getAllStatusName());	           			   
                       }
                    else if("urgency".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("urgency"))))	
                      {
						propString=bnd.getString("sdp.itil.common.urgency");
					     xlsHeaders = prop.getProperty("urgency");
						  SDUtil.getInstance(); 
                        field.putAll(SDUtil.urgencyDefinition());	           			   
                       } 

                     else if("impact".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("impact"))))	
                      {
						propString=bnd.getString("ae.cmdb.source.impact");
					     xlsHeaders = prop.getProperty("impact");
						  SDUtil.getInstance(); 
                        field.putAll(SDUtil.getImpactMap());	           			   
                       } 

                    else if("requesttype".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("requesttype"))))	
                      {
						propString=bnd.getString("sdp.requests.common.requesttype");
					     xlsHeaders = prop.getProperty("requesttype");
						SDUtil.getInstance(); 
                       field.putAll(SDUtil.requestTypeDefinition());	           			   
                       } 

                     else if("priority".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("priority"))))	
                      {
						propString=bnd.getString("sdp.requests.common.priority");
					     xlsHeaders = prop.getProperty("priority");
                       field.putAll(WorkOrderUtil.getInstance().priorityDefinition());	           			   
                       } 

                     else if("level".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("level"))))	
                      {
						propString=bnd.getString("sdp.requests.common.level");
					     xlsHeaders = prop.getProperty("level");
                       field.putAll(WorkOrderUtil.getInstance().levelDefinition());	           			   
                       } 

					else  if("mode".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("mode"))))	
                      {							
						propString=bnd.getString("sdp.requests.common.mode");
					     xlsHeaders = prop.getProperty("mode");
                       field.putAll(WorkOrderUtil.getInstance().modeDefinition());	           			   
                       } 

					else  if("category".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("category"))))	
                      {
						propString=bnd.getString("sdp.requests.common.category");
					     xlsHeaders = prop.getProperty("category");
                       field.putAll(WorkOrderUtil.getInstance().categoryDefinition());	           			   
                       } 

					  else if("subcategory".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("subcategory"))))	
                      {
						propString=bnd.getString("sdp.common.subcategory");
					     xlsHeaders = prop.getProperty("subcategory");
                       field.putAll(WorkOrderUtil.getInstance().subCategoryDefinition());	           			   
                       } 

					 else	 if("item".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("item"))))	
                      {
						propString=bnd.getString("sdp.common.item");
					     xlsHeaders = prop.getProperty("item");
                       field.putAll(WorkOrderUtil.getInstance().itemDefinition());	           			   
                       } 

					else	 if("technician".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("technician"))))	
                      {
						propString=bnd.getString("sdp.requests.common.technician");
					     xlsHeaders = prop.getProperty("technician");
                        field.putAll(ServiceDeskUtil.getInstance().getAllTechnician());	           			   
                       } 
                       else if(ServiceDeskUtil.getInstance().isMSPLicense() && "account".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("account"))))	
                      {
						propString=bnd.getString("sdp.msp.common.account");
					     xlsHeaders = prop.getProperty("account");
                        field.putAll(MSPFactory.getAccountUtil().getAllAccounts());	           			   
                       } 

                     else if("site".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("site"))))	
                      {
						  propString=bnd.getString("sdp.requests.common.site");
					     xlsHeaders = prop.getProperty("site");
                        field.putAll(ServiceDeskUtil.getInstance().getAllSite());	           			   
                       } 

                     else if("group".equalsIgnoreCase(fieldHeaders)&& !("-1".equalsIgnoreCase(prop.getProperty("group"))))	
                      {
						propString=bnd.getString("sdp.requests.viewrequest.listview.queue");
					     xlsHeaders = prop.getProperty("group");
                        field.putAll(QueueUtil.getInstance().getAllQueues());	           			   
                       } 
                       
					  // Called for every field, including unmapped ones. The shared map is cleared
					  // after each field so known values never carry over.
					  getExtrafieldsImportString(propString,xlsHeaders,xlsSheet, field, missedReqfield);
						 field.clear();	
                  		             	 
         }	
		return missedReqfield;
    }
	
 /**
  * Reads the column whose header equals fieldXLS from row 1 onward, since row 0 holds the headers.
  * It lower-cases and de-duplicates the values, drops any matching a known value
  * case-insensitively, and appends the rest as an HTML-encoded table row to missedReqfield. The
  * same buffer is returned.
  */
 public StringBuffer getExtrafieldsImportString (String  requestFields,String fieldXLS,Sheet xlsSheet, Hashtable field ,StringBuffer missedReqfield) throws Exception
 {
	 
		XLSParser xlsParser = new XLSParser();
		List<String> xlsField = null;
		ArrayList headers = new ArrayList(xlsParser.getHeaders(xlsSheet));
         int rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet);
		 String[] xlsFieldArray= new String[rowCount];
		 xlsField= new ArrayList<String>();
	    for (int i=0; i<headers.size();i++){

		if ((headers.get(i)).equals(fieldXLS))
		{
		  Cell[] columnEntry = xlsSheet.getColumn(i);
          for (int k = 1; k < columnEntry.length; k++) {
                if (columnEntry[k] != null) {
                    xlsFieldArray[k] = columnEntry[k].getContents();
                }
            }
        }
    }
		for(String s : xlsFieldArray)
		{
			if( s!=null && s.length()>0 && !xlsField.contains(s.toLowerCase()))
			{
				   // For User Groups, each cell may list several comma-separated names, and each
				   // is checked on its own.
				   if("User Groups".equals(requestFields))
				  {
						String[] usergroupsid = s.toLowerCase().split(",");
						for (int k = 0;k<usergroupsid.length;k++) {
							xlsField.add(usergroupsid[k].toLowerCase());
						}
					}
					else
					{
						xlsField.add(s.toLowerCase());   
						}
       }
			 }		 
			 	List<String> DBField = new ArrayList<String>(field.values());
        
				  List<String> DBFieldCase=new ArrayList<String>();
				  for(int i =0;i<DBField.size();i++)
				  {
					DBFieldCase.add(DBField.get(i).toString().toLowerCase());
				  }
		xlsField.removeAll(DBFieldCase);
        if(xlsField!=null && !xlsField.isEmpty()){
         missedReqfield.append("<tr><td class='impfieldname'>");
         missedReqfield.append(requestFields);
         missedReqfield.append("</td><td>");
            for(String s : xlsField)
            {
              missedReqfield.append(XSSEncoder.getInstance().encodeHTML(s));
              missedReqfield.append(", ");
            }
            // Turns the final ", " into ". ", so "x, y, " ends as "x, y. ".
            missedReqfield.setCharAt(missedReqfield.length()-2, '.');
            missedReqfield.append("</td></tr>");
        }
        return missedReqfield;
    } 

    /**
     * Imports requests from one sheet, one row at a time, through SDPAPIRequestUtil.addRequest.
     * Failed rows are copied into ../importxls/failedRequestsList.xls, and each failure is written
     * with its message to failedRequestsListWithErrors.csv. Total, success and failed counts are
     * set on the servlet request and "result" is returned, even when processing threw. A missing
     * input file returns "parseXLSFile".
     */
    public String addRequestFromXls(HttpServletRequest req,String xlsfile, int sheetNo, Sheet xlsSheet, ArrayList headers, Properties importProp) throws Exception {
        SDResourceBundle bnd=new SDResourceBundle(req);
        String column = null;
        String value  =   null ;
        String forward = "parseXLSFile";
        XLSParser xlsParser = new XLSParser();
        if ( new File(xlsfile).exists()) {
             BufferedWriter failedRecordsWithError = null;
             WritableWorkbook workbook = null;
             Workbook wb = null;
             WritableWorkbook failedWorkbook = null;
            try {
 				// The failed-rows workbook is recreated with only the header row, written and
 				// closed, then reopened as a writable copy so failed rows can be appended below
 				// the header.
 				File failedRecords = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("failedRequestsList.xls").toString());
                workbook = Workbook.createWorkbook(failedRecords);
                workbook.createSheet("Failed List", 0);
                WritableSheet excelSheet = workbook.getSheet(0);
                failedRecordsWithError = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("failedRequestsListWithErrors.csv").toString())), "UTF8"));
                String row = null;
                    for(int i=0; i<headers.size();i++) {
                        Label label = new Label(i, 0, headers.get(i).toString());
                        excelSheet.addCell(label);
                    }

                workbook.write();
                workbook.close();
                workbook = null;
                long failedRecord = 0;
                long rowCount = 0;
                int iterate = 0;
                // Row 0 of the first sheet holds the headers, so reading starts at row 1. Later
                // sheets start at row 0.
                if(sheetNo > 0){
                    iterate = 0;
                } else {
                    iterate = 1;
                }
                rowCount = xlsParser.getCurrentSheetRowCount(xlsSheet) - 1; 
                ArrayList localRow = new ArrayList();
                File xls = new File(new StringBuffer().append("..").append(File.separator).append("importxls").append(File.separator).append("failedRequestsList.xls").toString());
                wb = Workbook.getWorkbook(xls);
                failedWorkbook = Workbook.createWorkbook(xls, wb);
                WritableSheet failedSheet = failedWorkbook.getSheet(0);
                int failedRows = failedSheet.getRows() - 1;
                // Starts at the row count and drops by one for each non-blank row, so it ends as
                // the number of blank rows scanned. For example, a first sheet reporting 11 rows
                // scans rows 1 to 10. With 8 non-blank rows this leaves 2, a total of 8, and one
                // failure gives 7 successes.
                long emptyRowsCount = rowCount;
                //for loop to get each localRow.
                for (int j = iterate; j <= rowCount;j++) {
                    try {
                     localRow = xlsParser.getRowFromSheet(xlsSheet, j);
                     boolean canAdd = false;
                     for(int k=0; k < localRow.size(); k++) {
                        if(!"".equals(localRow.get(k))) {
                            canAdd = true;
                            emptyRowsCount--;
                            break;
                        }
                    }
                    if(canAdd) {
                    // Each import property maps a request field to a spreadsheet header. The field
                    // gets the trimmed cell under that header, or an empty string when the header
                    // is absent.
                    Enumeration e = importProp.propertyNames();
                    Properties prop = new Properties();
                    while (e.hasMoreElements()) {
                           column = (String) e.nextElement();
                           value = (String) (importProp.get(column));
                            String reqValue="";
                          if(headers.indexOf(value)!= -1){
                            reqValue = (String) localRow.get(headers.indexOf(value));
                            }
                    prop.put(column,reqValue.trim());
                } /*while end */
                    prop.setProperty("memo", "XLS Import");//No I18N
                    // An empty subject, or under MSP an empty account or site, fails the row
                    // before any request is added.
                    if("".equals(prop.getProperty("subject"))){
                        throw new Exception("Subject cannot be empty");//No I18N
                    }
                    logger.log(Level.FINE,"<br> Time before {0}");//No I18N
                    if (ServiceDeskUtil.getInstance().isMSPLicense()){
                        if("".equals(prop.getProperty("account")) || "".equals(prop.getProperty("site"))){
                            throw new Exception("Account & Site cannot be empty");//No I18N
                        }
                        MSPFactory.getMSPDeskUtil().handleConfigurationImport(prop);
                     }

                    Properties resultProp = SDPAPIRequestUtil.getInstance().addRequest(prop, "ADD_REQUEST");
                    logger.log(Level.INFO,"<br> WorkOrder Added Successfully with ID {0}",resultProp);//No I18N

                    }
                } catch (Exception ex) {
                        // The failing row is appended to the failed sheet and joined with commas
                        // for the CSV. The CSV entry reads "N) message", then the row. For
                        // example, a second failure gives "2) Subject cannot be empty" followed by
                        // "a,b".
                        ++failedRows;
                        ++failedRecord;
						ex.printStackTrace();
						ArrayList failedRow = xlsParser.getRowFromSheet(xlsSheet, j);
                        for (int i=0; i<failedRow.size();i++){
                            Label label = new Label(i, failedRows, failedRow.get(i).toString());
                            failedSheet.addCell(label);
                            if(row != null) {
                                row = row + ","+failedRow.get(i).toString();
                            } else {
                                row = failedRow.get(i).toString();
                            }
                        }
                        if(row != null) {
                            failedRecordsWithError.write( failedRecord + ") " + ex.getMessage() + "\n"   + row + "\n");
                        }
                        row = null;
                }
            }
            localRow = null;
            failedRecordsWithError.flush();
                failedWorkbook.write();
                failedWorkbook.close();
                failedWorkbook = null;
                // For later sheets the loop also read row 0, so the count is raised by one before
                // the totals are computed.
                if(sheetNo >0) {
                    ++rowCount;
                }
                    req.setAttribute("totalRecords", (new Long(rowCount - emptyRowsCount)));//No I18N
                    req.setAttribute("successRecords", new Long((rowCount - failedRecord )- emptyRowsCount));//No I18N
                    req.setAttribute("failedRecords", (new Long(failedRecord)));//No I18N
            }
            catch (Exception e) {
                String errorMessage = bnd.getString("sdp.inventory.importAssetAction.parseFailure");
                if (e != null){
                    errorMessage = e.toString();
                }
                logger.log(Level.SEVERE,errorMessage,e);
                req.setAttribute("operation_failed", e);//No I18N
            }finally {
                // Every workbook and writer is closed even after a failure. Close errors on the
                // writable workbooks are logged so the others still close.
                try { if(workbook != null) workbook.close(); } catch(Exception we) { logger.log(Level.SEVERE, "Exception while closing workbook", we); }
                try { if(failedWorkbook != null) failedWorkbook.close(); } catch(Exception we) { logger.log(Level.SEVERE, "Exception while closing workbook", we); }
                if(wb != null) wb.close();
                if(failedRecordsWithError != null) {
                    failedRecordsWithError.close();
                }
            }
                forward = "result";
            }
            else {
                req.setAttribute("operation_failed", "File not found error");//No I18N
                forward = "parseXLSFile";
                if(req.getParameter("forwardTo")!= null){
                    req.setAttribute("forwardTo","true");//No I18N
                }
            }
            return forward ;
    }

    /**
     * Gathers every request parameter whose name contains UDF_ into a map of name to trimmed
     * value, or null. A null request gives an empty map.
     */
    public HashMap getWOAttributeValuesAsHashMap(HttpServletRequest request) throws Exception {
        HashMap returnMap = new HashMap();
        logger.log(Level.INFO, "Inside getWOAttributeValuesAsHashMap()....");
        if (request != null) {
            Enumeration params = request.getParameterNames();
            while (params.hasMoreElements()) {
                String formElementName = params.nextElement().toString();
                if (formElementName.indexOf("UDF_") != -1) {
                    String elemValue = request.getParameter(formElementName);
                    
                    // For WorkOrder_Multi_Fields parameters only the one containing "_Value" is
                    // read, stored under the name cut before "_Value". For example,
                    // WorkOrder_Multi_Fields_UDF_1_Value is stored as
                    // WorkOrder_Multi_Fields_UDF_1.
                    if (formElementName.indexOf("WorkOrder_Multi_Fields") >= 0) {
                        if (formElementName.indexOf("_Value") < 0) { // only the "_Value" parameter of a multi field is taken, stored under the name without the suffix
                            continue;
                        }
                        else {
                            elemValue = request.getParameter(formElementName);
                            formElementName = formElementName.substring(0, formElementName.indexOf("_Value"));
                        }
                    }
                    if(elemValue!= null){
                        returnMap.put(formElementName, elemValue.trim());
                    }else{
                        returnMap.put(formElementName, null);
                    }
                    
                    
                }
            }

        }
        logger.log(Level.FINE, "End getWOAttributeValuesAsHashMap()...returnMap " + returnMap);
        return returnMap;
    }

    /**
     * Copies the default values of another template into the request rows, using the template's
     * fields as a technician sees them. Fields with a position of -1 are skipped, except
     * RESOLUTION, whose default is stored as a resolution by the system user. UDF defaults are
     * applied once, after the loop. Both rows are updated in the data object but not persisted
     * here.
     */
    public void setNewTemplateDefValuesInDO(DataObject woDO, String newTemplateId) throws Exception {
        //Select all fields in newTemplate
        ArrayList newTemplateFields = WOTemplateUtil.getInstance().getTemplateFieldDetails(newTemplateId, "Technician");
        logger.log(Level.FINE, "newTemplateFields : {0}", newTemplateFields);
        Row woRow = woDO.getRow("WorkOrder");
        Row wosRow = woDO.getRow("WorkOrderStates");
        boolean hasUDFValues = false;
        for (Iterator fdIter = newTemplateFields.iterator(); fdIter.hasNext();) {
            FieldDetail fd = (FieldDetail) fdIter.next();
            String fieldName = fd.getName();
            logger.log(Level.FINE, "fieldName : {0} fieldposition : {1}", new Object[]{fieldName, fd.getPosition()});
            if (fd.getPosition() > -1) {
                // A non-null group default either retargets the existing queue row or adds a new
                // queue row for the request.
                if (fd.getName().equalsIgnoreCase("GROUPID") && fd.getValue() != null) {
                    if (woDO.containsTable("WorkOrder_Queue")) {
                        Row woqRow = woDO.getFirstRow("WorkOrder_Queue");
                        Long oldQueueID = (Long) woqRow.get("QUEUEID");
                        logger.log(Level.FINE, "QUEUEID oldQueueID : {0} fd.getValue() : {1}", new Object[]{oldQueueID, fd.getValue()});
                        Long IDinNewTemplate = (Long) fd.getValue();
                        if (!oldQueueID.equals(IDinNewTemplate)) {
                            woqRow.set("QUEUEID", (Long) fd.getValue());
                        }
                        woDO.updateRow(woqRow);
                    } else {
                        Long IDinNewTemplate = (Long) fd.getValue();
                        Row woqRow = new Row("WorkOrder_Queue");
                        woqRow.set("WORKORDERID", woRow.get("WORKORDERID"));
                        woqRow.set("QUEUEID", IDinNewTemplate);
                        woqRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
                        logger.log(Level.FINE, "QUEUEID new row added ::" + woqRow);
                        woDO.addRow(woqRow);
                    }
                } else if (fd.getName().toLowerCase().indexOf("udf_") >= 0) {
                    hasUDFValues = true;
                } else {
                    setTemplateFieldDetails(woDO, woRow, wosRow, fd);
                }
            } else if (fd.getName().equalsIgnoreCase("RESOLUTION")) {
                String defaultValue = (String) fd.getValue();
                WorkOrderUtil.getInstance().insertResolutionInfo(woDO, woRow, defaultValue, ServiceDeskUtil.getInstance().getSystemUser());
            }

        }
        if (hasUDFValues){
            setTemplateUDFFieldDetails(woDO,newTemplateId);
        }
        woDO.updateRow(woRow);
        woDO.updateRow(wosRow);
    }

    /*
     * Copies the default value of a template field into the
     * request rows.
     */
    private void setTemplateFieldDetails(DataObject woDO, Row woRow, Row wosRow, FieldDetail fd) throws Exception {
        // Names are matched case-insensitively. Null defaults overwrite the column with null, and
        // unknown names are ignored.
        if (fd.getName().equalsIgnoreCase("CATEGORYID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("CATEGORYID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("SUBCATEGORYID")) {
        Long defaultValue = (Long) fd.getValue();
            wosRow.set("SUBCATEGORYID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("ITEMID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("ITEMID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("TECHNICIANID")) {
            // A technician default sets OWNERID, and EMAILCC maps to EMAIL_CC. MODEID and SITEID
            // go to the WorkOrder row, and the rest to WorkOrderStates.
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("OWNERID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("STATUSID")) {
            Long defaultValue = (Long) fd.getValue();
            //Setting the status
            wosRow.set("STATUSID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("PRIORITYID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("PRIORITYID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("LEVELID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("LEVELID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("IMPACTID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("IMPACTID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("IMPACTDETAILS")) {
            String defaultValue = (String) fd.getValue();
            wosRow.set("IMPACTDETAILS", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("URGENCYID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("URGENCYID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("REQUESTTYPEID")) {
            Long defaultValue = (Long) fd.getValue();
            wosRow.set("REQUESTTYPEID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("EMAILCC")){
            String defaultValue = (String) fd.getValue();
            wosRow.set("EMAIL_CC", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("MODEID")) {
            Long defaultValue = (Long) fd.getValue();
            woRow.set("MODEID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("SITEID")) {
            Long defaultValue = (Long) fd.getValue();
            woRow.set("SITEID", defaultValue);
        } else if (fd.getName().equalsIgnoreCase("TITLE")){
            String defaultValue = (String) fd.getValue();
            // A blank template title never overwrites the request title.
            if(defaultValue!= null && !"".equals(defaultValue.trim())){
                woRow.set("TITLE", defaultValue);
            }
        } else if (fd.getName().equalsIgnoreCase("DESCRIPTION")) {
            String defaultValue = (String) fd.getValue();
            // A description default is applied only when it has real content. It is mirrored into
            // WorkOrderToDescription, updating the existing row or adding one.
            if(defaultValue!= null && !"".equals(defaultValue.trim()) && !StringUtil.getInstance().isHtmlAreaEmpty(defaultValue)){
                woRow.set("DESCRIPTION", defaultValue);
				if(woDO.containsTable("WorkOrderToDescription")){
					Row woDesc = woDO.getFirstRow("WorkOrderToDescription");
					woDesc.set("FULLDESCRIPTION", defaultValue);
				   	woDO.updateRow(woDesc);
				} else {
					Row woDesc = new Row("WorkOrderToDescription");
					woDesc.set("WORKORDERID", woRow.get("WORKORDERID"));
					woDesc.set("FULLDESCRIPTION", defaultValue);
					logger.log(Level.FINE, "Description new row added ::"+woDesc);
					woDO.addRow(woDesc);
				}			
            }
        }
    }
    
    /**
     * Returns the field names marked mandatory on the CloseRequest form. On a cache miss they are
     * loaded and cached with a dependency on Form_Customizer. A query failure is logged, and null
     * is returned in that case.
     */
    public ArrayList getWOCloseMandatoryFields() {
        List tableNames = new ArrayList();
        tableNames.add("Form_Customizer");

        ArrayList mcFields = (ArrayList) (CacheManager.getCacheRepository().getFromCache("WOCLOSE_MANDATORYFIELDS"));
        try {
            if (mcFields == null) {
                Criteria closeReqCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL);
                closeReqCrit = closeReqCrit.and(new Criteria(Column.getColumn("Form_Customizer", "MANDATORY"), true, QueryConstants.EQUAL));
                DataObject crDO = DataAccessUtil.getInstance().get("Form_Customizer", closeReqCrit);
                Iterator fcIter = crDO.getRows("Form_Customizer");
                String fldName = "";
                mcFields = new ArrayList();
                while (fcIter.hasNext()) {
                    fldName = (String) ((Row) fcIter.next()).get("FIELD_NAME");
                    mcFields.add(fldName);
                }
                CacheManager.getCacheRepository().addToCache("WOCLOSE_MANDATORYFIELDS", mcFields, tableNames);
                 logger.log(Level.FINE, " WOCLOSE_MANDATORYFIELDS : " + mcFields );
            }
        } catch (Exception ex) {
           logger.log(Level.SEVERE, " error while getting WOCLOSE_MANDATORYFIELDS : " + ex );
        }
        return mcFields;

    }
    

     /**
      * For each WorkOrder_Fields column alias, it looks up the lower-cased alias in the template's
      * form customizer and stores any non-blank default. UDF_CHAR columns take text, UDF_LONG and
      * UDF_DATE take a Long, and UDF_DOUBLE takes a Double. Nothing is set when the data object
      * has no WorkOrder_Fields row. A default that cannot be parsed as a number throws.
      */
     private void setTemplateUDFFieldDetails(DataObject woDO,String templateId) throws Exception{
         WOTemplateUtil util = WOTemplateUtil.getInstance(); 
         String templateName = util.getTemplateName(new Long(templateId));
         DataObject fcDO = util.getCustomizerDataForTemplate(templateName);
        DataObject colAliasDO = ServiceDeskUtil.getInstance().getUDFDO("WorkOrder_Fields");
        Row woudfRow = woDO.getRow("WorkOrder_Fields");
        Iterator caIter = colAliasDO.getRows("ColumnAliases");
        logger.log(Level.FINE,"wo udf row is >> "+woudfRow);
        while(woudfRow != null && caIter.hasNext()){
           Row caRow = (Row)caIter.next();
           String colName = (String)caRow.get("COLUMNNAME");
           String alsName = (String)caRow.get("ALIASNAME");
           String fldName = alsName.toLowerCase();
           Criteria fldCrit = new Criteria(Column.getColumn("Form_Customizer","FIELD_NAME"),fldName,QueryConstants.EQUAL);
           Object defValue = fcDO.getValue("Form_Customizer","DEFAULT_VALUE",fldCrit);
                if (defValue != null && !"".equals(defValue.toString().trim())) {
                    if(colName.startsWith("UDF_CHAR")){
                        woudfRow.set(colName, defValue.toString());
                    }
                    if (colName.startsWith("UDF_LONG") || colName.startsWith("UDF_DATE")) { // No I18N
                        if (defValue != null && !defValue.equals("")) {
                            woudfRow.set(colName, new Long(defValue.toString()));
                        }
                    }else if(colName.startsWith("UDF_DOUBLE")){ //No I18N
                         if (!defValue.equals("")) {
                            woudfRow.set(colName, new Double(defValue.toString()));
                         }
                    }
                     
                }
        }
         if (woudfRow != null) {
             logger.log(Level.FINE,"woudfRow is >> {0}",woudfRow);
                       woDO.updateRow(woudfRow);
                }
    }    

  /**
   * In "Add" mode it adds a WO_MarkTechnician row to the given, not yet stored data object. In any
   * other mode it updates the request's stored WO_MarkTechnician row, or inserts one. A null
   * technician or a data object without WorkOrder does nothing. Errors are logged and the data
   * object is returned either way.
   */
  public DataObject markTechnician(Long technicianID,DataObject woDO, String mode)
  {
      try
      {
          if(technicianID!= null && woDO.containsTable("WorkOrder"))
          {

             if(mode.equalsIgnoreCase("Add"))
             {
                 Row markTechRow = new Row("WO_MarkTechnician");
                 Row wo = woDO.getRow("WorkOrder");
                 markTechRow.set("TECHID",technicianID);
                 markTechRow.set("WORKORDERID",wo.get("WORKORDERID"));
                 woDO.addRow(markTechRow);
             }
             else
             {
				Long woID = (Long)woDO.getFirstValue("WorkOrder","WORKORDERID");
                SelectQuery sql = new SelectQueryImpl(Table.getTable("WO_MarkTechnician"));
                sql.addSelectColumn(Column.getColumn("WO_MarkTechnician", "*"));
                sql.setCriteria(new Criteria(Column.getColumn("WO_MarkTechnician","WORKORDERID"),woID,QueryConstants.EQUAL));
                DataObject markDO = DataAccessUtil.getInstance().get(sql);
                if(markDO!=null && markDO.containsTable("WO_MarkTechnician")){
                	Row markTechRow = markDO.getFirstRow("WO_MarkTechnician");
                	markTechRow.set("TECHID", technicianID);
                	markDO.updateRow(markTechRow);
                	ResourcesUtil.getInstance().update(markDO);
                }
                else {
                	markDO = DataAccessUtil.getInstance().constructDataObject();
                	Row markTechRow = new Row("WO_MarkTechnician");
                	markTechRow.set("WORKORDERID",woID);
                	markTechRow.set("TECHID",technicianID);
                	markDO.addRow(markTechRow);
                	ResourcesUtil.getInstance().add(markDO);
                }
             }
          }
      }
      catch(Exception ex)
      {
         logger.log(Level.INFO, "Exception while marking the technician for the requestid..");
         ex.printStackTrace();
      }
      return woDO;
  } 
  
  /**
   * Deletes the WO_MarkTechnician rows of the request. Errors are logged, not thrown.
   */
  public void deleteMarkedTechnicianForRequest(Long woID)
  {
      try
      {
          Criteria woCR = new Criteria(Column.getColumn("WO_MarkTechnician","WORKORDERID"),woID,QueryConstants.EQUAL);
          ResourcesUtil.getInstance().delete(woCR);
      }
      catch(Exception ex)
      {
          logger.log(Level.INFO, "Exception while deleting the marked technician for the requestid..",woID);
          ex.printStackTrace();
      }
  }

      
    
    /**
     * Looks up the request type id whose name equals name in
     * requestTypeDefinition(currentReqTypeId, false), through getKeyForValue.
     */
    public Long getRequestTypeId(String name, Long currentReqTypeId) throws Exception {
        Long requestTypeId = null;
        requestTypeId = (Long)SDUtil.getInstance().getKeyForValue(SDUtil.getInstance().requestTypeDefinition(currentReqTypeId, false), name);
       return requestTypeId;
    }
    
    /**
     * Returns {"id","name"} with the id as a string, only when the id is in the request type map.
     * Otherwise, and for a null id, it returns null.
     */
    public JSONObject getRequestTypeAsJSON(Long requestTypeid, Boolean selectAll) throws Exception {
         JSONObject requestType = null;
         if(requestTypeid != null){
            Hashtable requestTypeMap =  SDUtil.getInstance().requestTypeDefinition(null, selectAll);
                 if(requestTypeMap.containsKey(requestTypeid)){
                  requestType = new JSONObject().put("id", requestTypeid.toString()).put("name", requestTypeMap.get(requestTypeid));
                }
         }
         return requestType;
    }
    
    /**
     * Looks up the closure code id whose name equals name in
     * requestClosureCodeHash(currentClosureId, false), through getKeyForValue.
     */
    public Long getRequestClosureCodeID(String name, Long currentClosureId) throws Exception {
        return (Long)SDUtil.getInstance().getKeyForValue(WorkOrderUtil.getInstance().requestClosureCodeHash(currentClosureId, false), name);
     }
    
     /**
      * Returns {"id","name"} with the id as a string, only when the closure code is in the map.
      * Otherwise, and for a null id, it returns null.
      */
     public JSONObject getRequestClosureCodeAsJSON(Long ccID, Boolean selectAll) throws Exception {
         JSONObject closureCodeObj = null;
         if(ccID != null){
            Hashtable closureCodeHash =  WorkOrderUtil.getInstance().requestClosureCodeHash(null, selectAll);
            if(closureCodeHash.containsKey(ccID)){
              closureCodeObj = new JSONObject().put("id", ccID.toString()).put("name", closureCodeHash.get(ccID));
            }
         }
         return closureCodeObj;
    }
     
    /**
     * Returns "success" only when the logged-in user may create requests from the chat, the chat
     * exists, has no request yet, and is Completed or Dropped. Every other case returns a message
     * key: in progress, request already exists, chat does not exist, or not authorized.
     */
    public String isUserPermittedForChatReqCreation(Long req_chatId, HttpServletRequest request) throws Exception {
        String value = null;
        ChatUtil chatutil = ChatUtil.getInstance();
        Long loggedUserID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
        boolean is_permitted = chatutil.checkIsUserPermitted(req_chatId, loggedUserID, "create_request");
        if (is_permitted) {
        if (chatutil.isChatExists(req_chatId)) {
          Long chat_reqId = chatutil.getChatRequestID(req_chatId);
          if (chat_reqId == null){
           String chat_status = chatutil.getChatStatus(req_chatId);
          if ("Completed".equals(chat_status) || "Dropped".equals(chat_status)) {
                 value = "success";
            } else {
                 // the chat is still in progress
                 value = "api.chat.create.request.warning";
            }
           }
          else {
            value = "api.chat.create.request.already.exists";
         }
        } else {
            value = "api.chat.not.exists";
           }
        } else {
           value = "sdp.common.operation.autherror";
         }
        return value;
    }
    
}
