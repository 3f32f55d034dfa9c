/*
 * Runs the request (work order) update in three phases. The bean phase adjusts the new WorkOrder
 * bean before persistence. The DataObject phase shapes the rows that carry the update. The post
 * phase handles history, approvals, CMDB counts and notifications once the update is done. The
 * three public invoke methods share one WorkOrderTransientObject, taken from the event or API
 * request, which holds the old bean and old DataObject and carries flags such as editor, resource
 * and resolution decisions between phases. The bean and post phases recompute the changed-field
 * flags with populateChangesFromBean, so each works on values already adjusted by earlier steps.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.purchase.core.PurchaseRequestFactory;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited WorkOrderAPIUtil helpers for transient-object lookup, business rules,
 * technician assignment, history, attachments and notifications, and codes here only the
 * update-specific steps around them.
 */
public class WorkOrderUpdateAPIUtil extends WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderUpdateAPIUtil.class.getName());

    /**
     * Lazily created singleton, built on the first getInstance call.
     */
    private static WorkOrderUpdateAPIUtil woUpdateAPIUtil = null;
    /**
     * Static helper handles read by the instance methods; they are assigned by the constructor, so
     * they are set once an instance exists through getInstance.
     */
    private static WorkOrderUtil woUtil = null;
    private static HdServiceDeskUtil hdSdUtil = null;

    /**
     * Protected so callers normally obtain the object through getInstance.
     */
    protected WorkOrderUpdateAPIUtil() throws Exception {
        super();
        // Assigns the static helpers on each construction; getInstance makes sure only one
        // construction happens.
        woUtil = WorkOrderUtil.getInstance();
        hdSdUtil = HdServiceDeskUtil.getInstance();
    }

    /**
     * Returns the singleton WorkOrderUpdateAPIUtil instance
     *
     * @return WorkOrderUpdateAPIUtil
     * @throws Exception when creation of instance fails
     */
    public static synchronized WorkOrderUpdateAPIUtil getInstance() throws Exception {
        // Because the method is synchronized, the null check and creation happen as one step, so
        // concurrent first calls still build a single instance.
        if (woUpdateAPIUtil == null) {
            woUpdateAPIUtil = new WorkOrderUpdateAPIUtil();
        }
        return woUpdateAPIUtil;
    }

    /**
     * Executes pre-constraints and DB level validation for update operation
     * before actual DB handling.
     *
     * @param event      instance of EntityEvent
     * @param woOldBean  WorkOrder bean before changes
     * @param woNewBean  WorkOrder bean after changes
     * @throws Exception when constraints get failed
     */
    public void invokePreDBHandlingForUpdate(EntityEvent event, WorkOrder woOldBean, WorkOrder woNewBean) throws Exception {
        // The transient object tied to this event is the same one the DataObject and post phases
        // fetch later, so flags set on it here are visible there.
        WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);

        //Identify the changed fields
        woTransObj.populateChangesFromBean(woOldBean, woNewBean);

        // Reset fields if template is changed
        if (woTransObj.getIsTemplateChanged()) {
            // Clears fields that only the old template defined, before any defaulting, so values
            // that belong only to the old template are not carried into the update.
            resetTemplateFieldsForUpdate(woOldBean, woNewBean, woTransObj);
            // The service-request flag follows the new template. A catalog template turns on
            // resource and editor handling in the DataObject phase, and it turns on the
            // service-category guard further down.
            woNewBean.setIsServiceRequest(ServiceCatalogUtil.getInstance().isCatalogTemplate(woNewBean.getTemplateID()));
        }

        // handle due-by time and other date time fields
        handleDateTimeFieldsUpdateOnBean(woOldBean, woNewBean, woTransObj);

        // handle is read field on technician change
        if (woTransObj.getIsTechnicianChanged() && woNewBean.getTechnicianID() == null) {
            // Unassigning the technician marks the request unread. The assigned time for this case
            // was already zeroed in handleDateTimeFieldsUpdateOnBean.
            woNewBean.setIsRead(false);
        }

        //set department of the new requester
        if (woTransObj.getIsRequesterChanged()) {
            // Department is always re-derived from the new requester and is never taken from the
            // input.
            woNewBean.setDepartmentID(DBUtilities.getInstance().getDepartmentOfRequester(woNewBean.getRequesterID()));
        }

        // set resolution submitted by and resolution submitted on
        if (woTransObj.getIsResolutionChanged() && woNewBean.getResolution() != null){
            // Only a non-null resolution records the acting user and the current epoch
            // milliseconds. When the resolution is cleared, the submitter values on the bean are
            // left as they were.
            woNewBean.setResolutionSubmittedBy(event.request.userId);
            woNewBean.setResolutionSubmittedOn(System.currentTimeMillis());
        }

        //keep the old service category of a service request when it is given in the update
        if(event.differingValues.containsKey("service_category") && woNewBean.getIsServiceRequest()) {
            // A service_category key in differingValues means the input tried to change it. For a
            // service request (using the flag as possibly reset by a template change above), the
            // old category is put back.
            woNewBean.setServiceCategoryID(woOldBean.getServiceCategoryID());
        }

        // Turns an explicitly given null for assets or resolution into an empty value before the
        // changes are recomputed.
        handleNullValuesInBean(woNewBean, woOldBean);

        //refresh WO transient object
        woTransObj.populateChangesFromBean(woOldBean, woNewBean);
    }

    /**
     * Computes the technician-view fields of the old template minus those of the new one, and
     * nulls each of them on the new bean. Example: old fields {a, b, udf1} and new fields {a} give
     * {b, udf1}; udf1 is cleared through the UDF section and b through setValue. Nothing happens
     * when either template ID is null.
     */
    private void resetTemplateFieldsForUpdate(WorkOrder woOldBean, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception {
        Long oldReqTemplate = woOldBean.getTemplateID();
        Long newReqTemplate = woNewBean.getTemplateID();

        // The template-change flag is checked again here, so a call made without a template change
        // does nothing.
        if (oldReqTemplate != null && newReqTemplate != null && woTransObj.getIsTemplateChanged()) {
            // The parent's operation type selects which template layout is read for the
            // comparison.
            String operationType = super.getOperationType();

            JSONObject oldTemplateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(oldReqTemplate, operationType, "Technician");
            JSONObject newTemplateFields = WOTemplateUtil.getInstance().getTemplateFieldsJSON(newReqTemplate, operationType, "Technician");

            // Set difference: after removeAll, only the names present in the old template and
            // absent from the new one remain.
            Set<String> fieldsToRemove = oldTemplateFields.keySet();
            fieldsToRemove.removeAll(newTemplateFields.keySet());

            // UDF names live in the bean's UDF section and are cleared with setUDFFieldValue
            // rather than with the generic setValue.
            JSONObject udfFields = woNewBean.getUDFFieldSection();
            if (udfFields != null) {
                // Iterates over a copy of the key names, so the section can be changed while
                // looping.
                ArrayList<String> udfList = new ArrayList<>(udfFields.keySet());
                for (String udfField : udfList) {
                    if (fieldsToRemove.contains(udfField)) {
                        woNewBean.setUDFFieldValue(udfField, null);
                        // Dropping a handled UDF name keeps the generic loop below from nulling it
                        // a second time through setValue.
                        fieldsToRemove.remove(udfField);
                    }
                }
            }

            // Whatever names remain are treated as top-level bean fields and set to null.
            for (String field : fieldsToRemove) {
                woNewBean.setValue(field, null);
            }
        }
    }
    /**
     * Makes sure no time field on the new bean stays null. A pending status zeroes the completion
     * timings, a technician change sets or clears the assigned time, and missing due-by values
     * become -1. Missing completed, resolved, time-spent and created values come from the old bean
     * or fall back to 0.
     */
    private void handleDateTimeFieldsUpdateOnBean(WorkOrder woOldBean, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception {
        Long newStatusID = woNewBean.getStatusID();
        if(newStatusID != null) {
            Boolean isPending = hdSdUtil.getIsPending(newStatusID);
            // A pending status means the request is not finished, so completed time, time spent
            // and resolved time are all reset to 0.
            if(isPending) {
                woNewBean.setCompletedTime(new Long(0L));
                woNewBean.setTimeSpentOnReq(new Long(0L));
                woNewBean.setResolvedTime(new Long(0L));
            }
        }

        // handle assigned time
        if(woTransObj.getIsTechnicianChanged()){
            // 0 marks no assignment; otherwise the current epoch milliseconds records when the
            // assignment happened.
            if (woNewBean.getTechnicianID() == null) {
                woNewBean.setAssignedTime(new Long(0L));
            }else{
                woNewBean.setAssignedTime(new Long(System.currentTimeMillis()));
            }
        }

        //handle due by time
        if (woNewBean.getDueByTime() == null) {
            // -1 marks no due-by time; handleSLACalculations later turns -1 back into a null date
            // string for the form.
            woNewBean.setDueByTime(new Long(-1));
        }

        // Same -1 marker for the first-response due time, which handleSLACalculations reads from
        // FR_DUETIME.
        if (woNewBean.getFRDueByTime() == null) {
            woNewBean.setFRDueByTime(new Long(-1));
        }

        // Fallback order is the new value, then the old value, then 0. A pending status has
        // already set 0 above, so this only applies to non-pending or missing statuses.
        if (woNewBean.getCompletedTime() == null){
            if (woOldBean.getCompletedTime() != null){
                woNewBean.setCompletedTime(woOldBean.getCompletedTime());
            }else{
                woNewBean.setCompletedTime(new Long(0));
            }
        }
        //set back old resolved time
        if(woNewBean.getResolvedTime() == null){
            if(woOldBean.getResolvedTime() != null) {
                woNewBean.setResolvedTime(woOldBean.getResolvedTime());
            } else {
                woNewBean.setResolvedTime(new Long(0));
            }
        }

        // Same fallback order for time spent on the request.
        if (woNewBean.getTimeSpentOnReq() == null){
            if (woOldBean.getTimeSpentOnReq() != null){
                woNewBean.setTimeSpentOnReq(woOldBean.getTimeSpentOnReq());
            }else{
                woNewBean.setTimeSpentOnReq(new Long(0));
            }
        }

        //set created time, if not available
        if(woNewBean.getCreatedTime() == null){
            // A missing created time is copied from the old bean, which may itself be null.
            woNewBean.setCreatedTime(woOldBean.getCreatedTime());
        }

        if(woNewBean.getLastUpdatedTime() == null){
            // Written with the raw key and defaulting to 0; the DataObject phase later calls
            // setLastUpdateTimeInDO for this request.
            woNewBean.put("last_updated_time", new Long(0));
        }
    }

    /**
     * Used to handle required Data objects for update operation
     *
     * @param apiRequest    APIRequest from the user
     * @param woNewBean     Bean containing details after changes
     * @param woDO          Data Object containing details after changes
     * @throws Exception when data object creation fails
     */
    public void invokeUpdateRequestDOHandling(APIRequest apiRequest,
                                              WorkOrder woNewBean,
                                              DataObject woDO) throws Exception {
        // The transient object fetched from the API request; its old bean and old DataObject drive
        // the comparisons in the steps below.
        WorkOrderTransientObject woTransObj = super.getWOTransientObjFromAPIRequest(apiRequest);
        Long woID = woNewBean.getWorkOrderID();

        // Inherited step applied before any other change to the state rows.
        updateCloseAccepted(woDO);

        // Only a list that is present updates EMAIL_CC; a null list leaves the stored CC
        // untouched.
        JSONArray emailCCJSONArr = woNewBean.getEmailIdsToNotify();
        if (emailCCJSONArr != null) {
            // Duplicates are removed and the entries joined with commas; for example, the entries
            // p, q, p give one comma-joined string holding p and q.
            String emailCC = super.removeDuplicatesAndGetString(emailCCJSONArr, ",");
            // A blank joined string is stored as null, so emptying the list clears the column.
            emailCC = emailCC != null && "".equals(emailCC.trim()) ? null : emailCC;
            woDO.set("WorkOrderStates", "EMAIL_CC", emailCC);
        }

        //Handle null values in DO
        super.handleNullValuesInDO(apiRequest, woDO);

        // Handle primary CI association
        if (woTransObj.getIsAssetChanged()) {
            // The primary CI is recomputed only when the asset list changed.
            super.setPrimaryCIForRequest(woNewBean, woDO);
        }

        handleGroupFieldUpdate(woID, woNewBean, woDO, woTransObj);

        // Handle resources and editor of service requests
        if (woNewBean.getIsServiceRequest()) {
            // Resources and editor apply only to service requests. The editor step runs here in
            // pre mode, which stores the cancel-editing and active-editor flags that the post
            // phase reads back.
            handleResourceUpdateInDO(woNewBean, woDO, woTransObj);
            // update editor
            handleEditorOperation(woNewBean, woDO, apiRequest.userId, true, woTransObj);
        }

        // Makes sure a UDF row exists before business rules run against the DataObject.
        super.addUDFRowIfNotAvail(woNewBean, woDO);

        // Business rules can rewrite DataObject columns, so every step that reads status, priority
        // or technician comes after this call.
        super.applyBusinessRule(apiRequest, woNewBean, woDO, EventType.UPDATE);

        // Handling non pending status change in BR
        Long statusFromBR = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        validateStatusChangeinBR(woID, woDO, statusFromBR, woNewBean.getStatusID());

        // Apply priority matrix
        woUtil.applyPriorityMatrix(woDO);

        // Technician assignment uses the operation name from the request and the change flags.
        super.handleTechnicianAssignment(woDO, woTransObj, apiRequest.operation);

        // SLA calculation runs after rules, priority and technician assignment have written their
        // values to the DataObject.
        handleSLACalculations(woDO, woNewBean, woTransObj);

        // Finally update Status
        Long newStatus = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        handleStatusChangeForUpdate(woID, woDO, newStatus,
                woTransObj.getOldWOBean().getStatusID(), woNewBean.getStatusChangeComments(),
                apiRequest, woTransObj);
        // ISREAD is decided once the final technician is known.
        setIsReadValueInDO(apiRequest, woDO, woTransObj);
        // Auto-assignment runs after the status handling and the is-read update.
        super.invokeTechAutoAssign(woID, woDO, woTransObj, EventType.UPDATE);

        // Resolution removal is decided against the old DataObject after all other changes.
        handleResolutionUpdate(woID, woDO, woTransObj);
        // Last-update time is stamped as a technician edit after the other DataObject changes.
        woUtil.setLastUpdateTimeInDO(woDO, WorkOrderUtil.WOAction.TECH_EDIT);
        super.handleOnHoldScheduler(woID, woDO, woTransObj.getOldDataObject(), apiRequest.userId, woTransObj, EventType.UPDATE);
        // Description content is processed last for the update event.
        super.processDescriptionContent(woDO, woTransObj, EventType.UPDATE);
    }

    /**
     * Acts only when the group flag is set. A null group deletes this request's queue rows. A
     * non-null group rewrites queue ID, creation time and escalation flag on the existing queue
     * row. When the DataObject has no WorkOrder_Queue table, no queue row is added here.
     */
    private void handleGroupFieldUpdate(Long woID, WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
        if(woTransObj.getIsGroupChanged()) {
            Long groupID = woNewBean.getGroupID();
            if(groupID == null) {
                woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woID, QueryConstants.EQUAL));
            } else {
                if (woDO.containsTable("WorkOrder_Queue")) {
                    woDO.set("WorkOrder_Queue", "QUEUEID", groupID);
                    // CREATEDTIME is reset to now and ISESCALATED to false, so the queue entry
                    // starts fresh in the new group.
                    woDO.set("WorkOrder_Queue", "CREATEDTIME", new Long(System.currentTimeMillis()));
                    woDO.set("WorkOrder_Queue", "ISESCALATED", Boolean.FALSE);
                }
            }
        }
    }

    /**
     * Runs only when business rules produced a status that differs from the user's. A pending
     * target from the rules is always kept. A non-pending one is kept only if checkClosability
     * passes and, for a request with dependencies, isDependencyReqClosed also holds; otherwise the
     * user-given status is restored.
     */
    private void validateStatusChangeinBR(Long woID, DataObject woDO, Long statusFromBR, Long userGivenStatus) throws Exception {
        // When BusinessRule executed and status become different from user given status
        if (statusFromBR != null && !statusFromBR.equals(userGivenStatus)) {
            Long newStatus = statusFromBR;
            if (!hdSdUtil.getIsPending(statusFromBR)) {
                ArrayList toFillFields = new ArrayList();
                Boolean canClose = woUtil.checkClosability(null, toFillFields, woDO);
                Boolean hasDependency = (Boolean) woDO.getFirstValue("WorkOrder", "HASDEPENDENCY");
                if (canClose && hasDependency) {
                    // Dependencies can only narrow closability; they are checked only when
                    // closability has already passed.
                    canClose = canClose && RequestDependencyUtil.getInstance().isDependencyReqClosed(woID);
                }
                if (!canClose) {
                    logInfoMessage(this, "Unable to move request to completed status with status id : " + statusFromBR + " via Business Rules.");
                    // Falls back to the status the user sent instead of the one from the rules.
                    newStatus = userGivenStatus;
                }
            }

            // A null fallback leaves STATUSID as the business rules set it.
            if (newStatus != null) {
                woDO.set("WorkOrderStates", "STATUSID", newStatus);
            }
        }
    }

    /**
     * Applies the side effects of a status move when the new status differs from statusInDB. There
     * are three branches: moving to Resolved, moving to another non-pending status such as Closed,
     * and moving to a pending status (reopening). Rows are edited in place, marked updated in the
     * DataObject, and the transient object is flagged as status changed.
     */
    private void handleStatusChangeForUpdate(Long woID, DataObject woDO, Long newStatusID,
                                                  Long statusInDB, String statusChangeComments,
                                             APIRequest apiRequest, WorkOrderTransientObject woTransObj) throws Exception {
        if ((newStatusID != null) && !newStatusID.equals(statusInDB)) {
            Row woRow = woDO.getFirstRow("WorkOrder");
            Row wosRow = woDO.getFirstRow("WorkOrderStates");
            // STATUSID is written first, so every later branch works on the new status.
            wosRow.set("STATUSID", newStatusID);
            if (!hdSdUtil.getIsPending(newStatusID)) {
                Long loggedUserID =  apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
                // Both comment columns are read before branching. CLOSE_COMMENTS is used only when
                // a requester closes; CLOSURECOMMENTS replaces the caller's comment for Resolved
                // and Closed.
                String requesterAckComments = (String) wosRow.get("CLOSE_COMMENTS");
                String closureComments = (String) wosRow.get("CLOSURECOMMENTS");
                if (newStatusID.equals(hdSdUtil.getStatusID("Resolved"))) {
                    // Moving to Resolved removes any on-hold schedule and, unless the old status
                    // already stopped the clock, puts the timer on hold.
                    woUtil.removeOnHoldSchedule(woID);
                    if (!hdSdUtil.getStatusStopClock(statusInDB)) {
                        woUtil.requestHoldOperation(woDO, "hold", null, newStatusID.toString());
                    }
                    // Resolved time is stamped now through woDO.set. The pending sub-branch below
                    // reads RESOLVEDTIME from woRow and replaces it only when it is 0 or -1.
                    woDO.set("WorkOrder", "RESOLVEDTIME", new Long(System.currentTimeMillis()));
                    // An AgingDays value that is set and not "0" schedules auto-closure. The
                    // escalation time is computed from now plus that many days, with 0 hours and 0
                    // minutes, for the request's site; for example, "3" gives escAfterDays 3.
                    String agingDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("AgingDays","RequestAgingConfiguration");
                    if ((agingDays != null) && !(agingDays.equals("0"))) {
                        Long now = System.currentTimeMillis();
                        HashMap escalateHashMap = new HashMap();
                        escalateHashMap.put("escAfterDays", new Long(agingDays));
                        escalateHashMap.put("escAfterHrs", new Long(0));
                        escalateHashMap.put("escAfterMins", new Long(0));
                        Long siteId = (Long)woDO.getFirstValue("WorkOrder", "SITEID");
                        Long ctime=WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, now, siteId, false);
                        woRow.set("AUTOCLOSETIME", ctime);
                        // CLOSEDBYDENIAL is cleared whenever an auto-close time is set.
                        woRow.set("CLOSEDBYDENIAL", false);
                    } else {
                        // With aging off, any earlier auto-close time is removed.
                        woRow.set("AUTOCLOSETIME", null);
                    }
                    // Coming from a pending status, time spent is computed from created time to
                    // resolve time for the site and SLA. -1 stands for a missing value, and a
                    // resolve time of 0 or -1 is replaced by now.
                    if (hdSdUtil.getIsPending(statusInDB)) {
                        long createdTime = (woRow.get("CREATEDTIME") == null) ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();
                        long resolveTime = (woRow.get("RESOLVEDTIME") == null) ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
                        if ((resolveTime == 0) || (resolveTime == -1)) {
                            resolveTime = System.currentTimeMillis();
                        }
                        woRow.set("RESOLVEDTIME",new Long(resolveTime));
                        Long siteId = (Long) woRow.get("SITEID");
                        Long slaID = (Long) woRow.get("SLAID");
                        long timeSpentOnReq = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, resolveTime, woID,siteId, slaID);
                        logFineMessage(this,"timeSpentOnReq : " + timeSpentOnReq);
                        woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                    }
                    // A non-blank closure comment replaces the caller's status change comment when
                    // resolving.
                    if ((closureComments != null) && !(closureComments.trim().equals(""))) {
                        statusChangeComments = closureComments;
                    }

                } else {
                    // Leaving a stop-clock status for a non-pending status other than Resolved
                    // resumes the timer.
                    if (hdSdUtil.getStatusStopClock(statusInDB)) {
                        woUtil.requestHoldOperation(woDO, "unhold", null, newStatusID.toString());
                    }
                    // From a pending or Resolved status: completion time is set to now when it is
                    // 0 or -1. Resolved time is backfilled with the completion time unless the old
                    // status was Resolved. Time spent is recomputed when it is missing or under
                    // one second. Example: RESOLVEDTIME 0 with compTime 5000 becomes 5000.
                    if (hdSdUtil.getIsPending(statusInDB) ||
                            (statusInDB.equals(hdSdUtil.getStatusID("Resolved")))) {
                        long createdTime = (woRow.get("CREATEDTIME") == null) ? -1 : ((Long) woRow.get("CREATEDTIME")).longValue();
                        long compTime = (woRow.get("COMPLETEDTIME") == null) ? -1 : ((Long) woRow.get("COMPLETEDTIME")).longValue();
                        if ((compTime == 0) || (compTime == -1)) {
                            compTime = System.currentTimeMillis();
                        }
                        woRow.set("COMPLETEDTIME", new Long(compTime));
                        Long resolvedID = hdSdUtil.getStatusID("Resolved");
                        if (!statusInDB.equals(resolvedID)) {
                            long resolveTime = (woRow.get("RESOLVEDTIME") == null) ? -1 : ((Long) woRow.get("RESOLVEDTIME")).longValue();
                            if ((resolveTime == 0) || (resolveTime == -1)) {
                                resolveTime = compTime;
                            }
                            woRow.set("RESOLVEDTIME", new Long(resolveTime));
                        }
                        Long timeSpent = (Long) woRow.get("TIMESPENTONREQ");
                        // Values below 1000 milliseconds count as not yet computed; 1000 or more
                        // is kept as it is.
                        if ((timeSpent == null) || (timeSpent == 0) || (timeSpent < 1000)) {
                            Long siteId = (Long) woRow.get("SITEID");
                            Long slaID = (Long) woRow.get("SLAID");
                            long timeSpentOnReq = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, compTime, woID,siteId,slaID);
                            logFineMessage(this,"timeSpentOnReq : " + timeSpentOnReq);
                            woRow.set("TIMESPENTONREQ", new Long(timeSpentOnReq));
                        }
                    }
                    // Comment choice when closing: a requester's non-blank CLOSE_COMMENTS first,
                    // then non-blank closure comments, then the caller's comments.
                    if (newStatusID.equals(hdSdUtil.getStatusID("Closed"))) {
                        // The user type is looked up from the request's user ID as given, without
                        // the system-user fallback.
                        String userType = hdSdUtil.getUserType(apiRequest.userId);
                        if (((userType != null) && userType.equals("Requester")) &&
                                ((requesterAckComments != null) && !(requesterAckComments.trim().isEmpty()))) {
                            statusChangeComments = requesterAckComments;
                        } else if (((closureComments != null) &&
                                !(closureComments.trim().equals("")))) {
                            statusChangeComments = closureComments;
                        }
                        if ((statusChangeComments != null) && !(statusChangeComments.trim().equals(""))) {
                            woUtil.addStatusCommentInfo(statusChangeComments);
                        }
                        // An active editing state is marked completed when the request closes.
                        Integer editingStatus = (Integer) wosRow.get("EDITING_STATUS");
                        if (editingStatus != null && editingStatus.equals(WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val())) {
                            wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
                        }
                    }
                }
            } else {
                // Pending target: entering a stop-clock status from one that was not stop-clock
                // holds the timer; leaving a stop-clock status resumes it unless the new status is
                // Closed.
                if (hdSdUtil.getStatusStopClock(newStatusID) && !hdSdUtil.getStatusStopClock(statusInDB)) {
                    woUtil.requestHoldOperation(null, woDO, "hold", null, newStatusID.toString());
                } else if (!hdSdUtil.getStatusStopClock(newStatusID) && hdSdUtil.getStatusStopClock(statusInDB) && !newStatusID.equals(hdSdUtil.getStatusID("Closed"))) {
                    woUtil.requestHoldOperation(null, woDO, "unhold", null, newStatusID.toString());
                }
                // Reopening from a non-pending status may recompute the due-by time, then clears
                // the completion, resolution and closure fields.
                if (!hdSdUtil.getIsPending(statusInDB)) {
                    DataObject oldWODO = woTransObj.getOldDataObject();
                    Long dueByTime_Old = (Long) oldWODO.getFirstValue("WorkOrder", "DUEBYTIME");
                    Long woCompletedTime_Old = (Long) oldWODO.getFirstValue("WorkOrder", "COMPLETEDTIME");
                    Long updatedDueByTime = (Long) woRow.get("DUEBYTIME");
                    // Due-by is recomputed only when the update left it equal to the old value. A
                    // positive result from getDueByTimeForReopenedRequests replaces it; zero or
                    // negative keeps the old one.
                    if (updatedDueByTime != null && updatedDueByTime.equals(dueByTime_Old)) {
                        Long slaId = (Long) woRow.get("SLAID");
                        // Recalculation needs an SLA and a non-zero old completed time.
                        if (slaId != null && !(woCompletedTime_Old == 0L)) {
                            Long tempSiteID = (Long) woRow.get("SITEID");
                            boolean isOD = ((Boolean) wosRow.get("ISOVERDUE"));
                            boolean isCatalogTemplate = (Boolean) woDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                            long newDueByTime = woUtil.getDueByTimeForReopenedRequests(tempSiteID, slaId, woCompletedTime_Old, dueByTime_Old, isOD, woID, isCatalogTemplate);
                            logFineMessage(this, "The new due by time when updating request - " + newDueByTime);
                            if (newDueByTime > 0) {
                                woRow.set("DUEBYTIME", newDueByTime);
                            }
                        } else {
                            logFineMessage(this, "Request is not overdue or no sla applied or no old DBT. New DBT not calculated");
                        }
                    }
                    // These resets match the zeros that handleDateTimeFieldsUpdateOnBean sets for
                    // a pending status.
                    woRow.set("COMPLETEDTIME", new Long(0));
                    woRow.set("TIMESPENTONREQ", new Long(0));
                    woRow.set("RESOLVEDTIME", new Long(0));
                    wosRow.set("CLOSURECODEID", null);
                    wosRow.set("CLOSURECOMMENTS", null);
                    // Close acceptance goes back to "NO" and the requester's close comment becomes
                    // an empty string.
                    wosRow.set("CLOSEACCEPTED", "NO");
                    wosRow.set("CLOSE_COMMENTS", "");
                    wosRow.set("ISFCR", Boolean.valueOf(false));
                }
                // Only a reopen from Closed, not from Resolved, sets REOPENED.
                if (statusInDB.equals(hdSdUtil.getStatusID("Closed"))) {
                    wosRow.set("REOPENED", Boolean.valueOf(true));
                }
            }
            // Both edited rows are marked as updated in the DataObject after every branch.
            woDO.updateRow(woRow);
            woDO.updateRow(wosRow);

            // When status change reasons are mandatory ("true"), a non-blank comment is recorded.
            String statusChangeCommentMand = GlobalConfigUtil.getInstance().getGlobalConfigValue("mandatory", "StatusChangeReason");
            if ("true".equals(statusChangeCommentMand) && statusChangeComments != null && !statusChangeComments.trim().equals("")) {
                woUtil.addStatusCommentInfo(statusChangeComments);
            }
            // Records the transition on the shared transient object.
            woTransObj.setIsStatusChanged(true);
        }
    }

    /**
     * Acts only when the bean carries resources that the caller gave explicitly and that differ
     * from the old bean's. The catalog utility's result sets the resources-changed flag, which the
     * post phase uses to restart approvals.
     */
    private void handleResourceUpdateInDO(WorkOrder woNewBean, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
        if (!woNewBean.has("resources")) {
            return;
        }

        WorkOrder woOldBean = woTransObj.getOldWOBean();

        if (woNewBean.isUserGivenField("resources") && super.isResourceModified(woOldBean, woNewBean)) {
            String[] resourcesInfo = super.getResourceInfo(woNewBean, false, woNewBean.getTemplateID());
            logFineMessage(this, "Resource details : " + resourcesInfo);

            boolean resourceModified = ServiceCatalogUtil.getInstance().updateWorkOrderResourcesInfo(woDO, resourcesInfo, true);
            woTransObj.setIsResourcesChanged(resourceModified);
        }
    }

    /**
     * Shared by the DataObject phase (isPreOperation true) and the post phase (false). Pre mode
     * decides cancel-editing and whether the user is the active editor, stores both on the
     * transient object, and writes EDITORID and EDITING_STATUS. Post mode reads those flags back
     * to write history and send notifications. At most one of the cases below matches, based on
     * the old and new editor IDs.
     */
    private void handleEditorOperation(WorkOrder woNewBean, DataObject woDO, Long userID, Boolean isPreOperation, WorkOrderTransientObject woTransObj) throws Exception {
        // editor operation
        WorkOrder woOldBean = woTransObj.getOldWOBean();
        Long previousEditor = woOldBean.getEditorID();
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long workorderID = woNewBean.getWorkOrderID();
        Boolean cancelEditing = false;
        Boolean isEditor = false;
        if (isPreOperation) {
            // Editing counts as cancelled when the status changed while the old editing was not
            // completed.
            cancelEditing = woTransObj.getIsStatusChanged() && !woOldBean.getIsEditingCompleted();
            woTransObj.setIsCancelEditing(cancelEditing);

            // Checked against the DataObject before this call rewrites any editor column.
            isEditor = super.isActiveEditor(woDO, userID);
            woTransObj.setIsLoggedInUserAnEditor(isEditor);

        } else {
            cancelEditing = woTransObj.getIsCancelEditing();
            isEditor = woTransObj.getIsLoggedInUserAnEditor();
        }

        // zero - send 'request updated' notification to requester and technician
        // one - editing cancelled and editor changed: notify previous editor and requester
        // two - editor changed: notify previous editor, new editor and requester
        // three - editor removed: notify previous editor and requester
        // four - editor added: notify new editor and requester
        // five - editing cancelled for the same editor: notify previous editor and requester
        boolean zero = false;
        boolean one = false;
        boolean two = false;
        boolean three = false;
        boolean four = false;
        boolean five = false;
        Long editorId = woNewBean.getEditorID();
        Boolean isPending = hdSdUtil.getIsPending(woNewBean.getStatusID());
        // Case order matters: an active editor making the update takes precedence over every
        // editor-change case.
        if (isEditor) {
            if (isPreOperation) {
                // The editor's own update completes the editing. For a pending status the request
                // timer restarts when the stop-timer setting is "false" or no approval status is
                // set.
                wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
                woDO.updateRow(wosRow);
                if (isPending) {
                    String stopTimerStatus = ServiceDeskUtil.getInstance().getStopTimer();
                    Long apprStatusID = (Long) wosRow.get("APPR_STATUSID");
                    if (stopTimerStatus.equals("false") || (apprStatusID == null)) {
                        woUtil.startRequestTimer(workorderID);
                    }
                }
            }
            // In post mode, a pending request with auto approval gets its approval notifications
            // resent.
            if (!isPreOperation && (isPending && ApprovalUtil.getInstance().isAutoApproval(workorderID))) {
                ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
            }
            zero = true;
        } else if ((previousEditor != null) && (editorId != null) && !previousEditor.equals(editorId)) {
            if (cancelEditing) {
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
                    // A new editor assigned while editing is cancelled starts in the completed
                    // state.
                    wosRow.set("EDITORID", editorId);
                    woDO.updateRow(wosRow);
                    if (isPending) {
                        woUtil.startRequestTimer(workorderID);
                    }
                }
                if (!isPreOperation && (isPending && ApprovalUtil.getInstance().isAutoApproval(workorderID))) {
                    ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
                }
                one = true;
            } else {
                if (isPreOperation) {
                    // Without cancellation the editor is swapped and the editing status is left as
                    // it is.
                    wosRow.set("EDITORID", editorId);
                    woDO.updateRow(wosRow);
                }
                two = true;
            }
            // The history text uses the current user's locale, with the previous and new editor
            // names as its two arguments.
            if (!isPreOperation) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                String[] names = {ServiceDeskUtil.getInstance().getUserName((new Long(previousEditor.longValue()))), ServiceDeskUtil.getInstance().getUserName(editorId)};
                String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed", names);
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(workorderID, userId, "EDITORCHANGED");
                hisRow.set("DESCRIPTION", histEntry);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }
        } else if ((previousEditor != null) && (editorId == null)) {
            if (isPreOperation) {
                wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
                wosRow.set("EDITORID", editorId);
                woDO.updateRow(wosRow);
                if (isPending) {
                    woUtil.startRequestTimer(workorderID);
                }
            }
            if (!isPreOperation) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                String[] names = {ServiceDeskUtil.getInstance().getUserName((new Long(previousEditor.longValue()))), bnd.getString("sdp.admin.requesterDef.none")};
                String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed", names);
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(workorderID, userId, "EDITORCHANGED");
                hisRow.set("DESCRIPTION", histEntry);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }
            if (!isPreOperation && (isPending && ApprovalUtil.getInstance().isAutoApproval(workorderID))) {
                ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
            }
            three = true;
        } else if ((previousEditor == null) && (editorId != null)) {
            if (!cancelEditing) {
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.ACTIVE.val());
                    wosRow.set("EDITORID", editorId);
                    woDO.updateRow(wosRow);
                    woUtil.stopTimer(woDO, "Onhold");
                }
                four = true;
            } else {
                if (isPreOperation) {
                    wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
                    wosRow.set("EDITORID", editorId);
                    woDO.updateRow(wosRow);
                }
            }
            if (!isPreOperation) {
                Long userId = ServiceDeskUtil.getInstance().getUserId();
                Locale locale = ResourcesUtil.getInstance().getLocale(userId);
                SDResourceBundle bnd = new SDResourceBundle(locale);
                // The none label fills the previous-editor slot in the history text.
                String[] names = {bnd.getString("sdp.admin.requesterDef.none"), ServiceDeskUtil.getInstance().getUserName(editorId)};
                String histEntry = bnd.getString("sdp.requests.newrequest.editor.changed", names);
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(workorderID, userId, "EDITORCHANGED");
                hisRow.set("DESCRIPTION", histEntry);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }
        } else if ((previousEditor != null) && (editorId != null) && cancelEditing) {
            if (isPreOperation) {
                wosRow.set("EDITING_STATUS", WorkOrderAPIUtil.EDITOR_EDITING_STATUS.COMPLETED.val());
                wosRow.set("EDITORID", editorId);
                woDO.updateRow(wosRow);
                if (isPending) {
                    woUtil.startRequestTimer(workorderID);
                }
            }
            five = true;
            if (!isPreOperation && (isPending && ApprovalUtil.getInstance().isAutoApproval(workorderID))) {
                ApprovalUtil.getInstance().resendApprovalNotification(workorderID);
            }
        }
        // Post mode only. The case flag chosen above selects the templates, and editor-targeted
        // messages pass the editor ID along with the notification DataObject.
        if (!isPreOperation) {
            DataObject woDoForNotification = woUtil.getRequestNotificationDO(workorderID, null, null);
            if (zero) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestUpdated_Requester");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestUpdated_Technician");
            } else if (one) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            } else if (two) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorId, "Auto_IM_RequestWaiting_EditorModified");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            } else if (three) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            } else if (four) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, editorId, "Auto_IM_RequestWaiting_Editor");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester");
            } else if (five) {
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, previousEditor, "Auto_IM_RequestWaiting_EditorCancelled");
                NotificationUtil.getInstance().sendIMNotification(woDoForNotification, "Auto_IM_RequestWaiting_Requester_EditorModified");
            }
        }
    }

    /**
     * Compares RESOLUTION in the old DataObject and the current one. A missing table, or a null or
     * HTML-empty resolution, counts as removal: the resolution and resolver rows are deleted, and
     * every solution is flagged for dissociation in the post phase.
     */
    private void handleResolutionUpdate(Long woID, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
        Boolean isResolutionChanged = super.compareValuesInDO(woTransObj.getOldDataObject(), woDO, "RequestResolution", "RESOLUTION");
        if (isResolutionChanged) {
            boolean removeResolution = false;
            if (!woDO.containsTable("RequestResolution")) {
                removeResolution = true;
            } else {
                String resolution = (String) woDO.getFirstValue("RequestResolution", "RESOLUTION");
                // Resolution content that isHtmlAreaEmpty reports as empty is treated like no
                // resolution.
                removeResolution = (resolution == null) || StringUtil.getInstance().isHtmlAreaEmpty(resolution);
            }
            if (removeResolution) {
                Row resolutionRow;
                // When the table is already absent, only the dissociation flag is set.
                if (woDO.containsTable("RequestResolution")) {
                    resolutionRow = woDO.getFirstRow("RequestResolution");
                    woDO.deleteRow(resolutionRow);
                    if (woDO.containsTable("RequestResolver")) {
                        Row requestResolverRow = woDO.getFirstRow("RequestResolver");
                        woDO.deleteRow(requestResolverRow);
                    }
                }
                woTransObj.setCanDissociateAllSolutions(true);
            }
        }
    }

    /**
     * Adapts the values for the shared SLA routine, which takes a WorkOrderForm. Current due-by
     * values go in as strings, or null when -1; old values go in as the changed strings, with -1
     * when missing. Example: DUEBYTIME -1 and a null old due-by give dueByDate null and
     * dueByDateChanged "-1".
     */
    private void handleSLACalculations(DataObject woDO, WorkOrder woNewBean, WorkOrderTransientObject woTransObj) throws Exception {
        WorkOrder woOldBean = woTransObj.getOldWOBean();
        Row woRow = woDO.getFirstRow("WorkOrder");
        Row wosRow = woDO.getFirstRow("WorkOrderStates");

        Long dueByTime_Old = woOldBean.getDueByTime();
        Long frDueByTime_Old = woOldBean.getFRDueByTime();

        dueByTime_Old = dueByTime_Old == null ? -1 : dueByTime_Old.longValue();
        frDueByTime_Old = frDueByTime_Old == null ? -1 : frDueByTime_Old.longValue();

        // These values are compared with -1L, so they must be non-null; the bean phase defaults
        // missing due-by values to -1.
        Long dueByTimeStr_long = (Long) woRow.get("DUEBYTIME");
        Long frDueByTimeStr_long = (Long) woRow.get("FR_DUETIME");
        String dueByTimeStr = dueByTimeStr_long.equals(-1L) ? null : dueByTimeStr_long.toString();
        String frDueByTimeStr = frDueByTimeStr_long.equals(-1L) ? null : frDueByTimeStr_long.toString();
        WorkOrderForm woForm = new WorkOrderForm();
        woForm.setDueByDate(dueByTimeStr);
        woForm.setDueByDateChanged(dueByTime_Old.toString());
        woForm.setFrDueByDate(frDueByTimeStr);
        woForm.setFrDueByDateChanged(frDueByTime_Old.toString());

        Long requestSite = (Long) woRow.get("SITEID");
        // A missing site is passed as 0.
        requestSite = requestSite == null ? 0 : requestSite;
        woUtil.handleSLACalculations(woDO, woRow, wosRow, woForm, dueByTime_Old, frDueByTime_Old, woTransObj.getIsSiteChanged(), woOldBean.getSiteID(), requestSite, false);
    }

    /**
     * ISREAD becomes true only when the acting user, or the system user when there is none, is the
     * assigned technician. With no technician the column is left unchanged. Example: user 5 with
     * technician 5 gives true.
     */
    private void setIsReadValueInDO(APIRequest apiRequest, DataObject woDO, WorkOrderTransientObject woTransObj) throws Exception {
        Long newTechID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
        if (newTechID != null) {
            Long userID = apiRequest.userId;
            userID = userID == null ? hdSdUtil.getSystemUser() : userID;
            boolean isRead = userID.equals(newTechID);
            woDO.set("WorkOrderStates", "ISREAD", Boolean.valueOf(isRead));
        }
    }

    /**
     * Executes operations that post update operation
     *
     * @param woNewBean WorkOrder bean after changes
     * @param woDO      Data Object containing details after changes
     * @param event     instance of EntityEvent
     * @throws Exception when constraints get failed
     */
    public void invokePostDBHandlingForUpdate(WorkOrder woNewBean, DataObject woDO, EntityEvent event) throws Exception {
        logInfoMessage(this, "Inside post update event");

        // Same transient object as the earlier phases; changes are recomputed from the final bean
        // before the post steps.
        WorkOrderTransientObject woTransObj = super.getWOTransientObjFromEntityEvent(event);
        WorkOrder woOldBean = woTransObj.getOldWOBean();
        // refresh changed fields
        woTransObj.populateChangesFromBean(woOldBean, woNewBean);

        Long woID = woNewBean.getWorkOrderID();

        // Editor step in post mode: writes history and sends notifications from the flags stored
        // in pre mode.
        if (woNewBean.getIsServiceRequest()) {
            // update editor
            handleEditorOperation(woNewBean, woDO, event.request.userId, false, woTransObj);
        }

        // History and attachments are processed before solution dissociation, notifications and
        // approvals.
        super.handleHistory(woTransObj);
        super.handleAttachments(woID, woDO, event, woTransObj);
        // The flag comes from handleResolutionUpdate in the DataObject phase.
        if (woTransObj.getCanDissociateAllSolutions()) {
            super.dissociateAllSolutions(woID);
        }
        if (woNewBean.getIsServiceRequest() && woTransObj.getIsSiteChanged()) {
            // A site change on a service request dissociates its purchase requests for the new
            // site.
            new PurchaseRequestFactory().dissociatePRsFromSR(woID, woNewBean.getSiteID());
        }
        super.processStatusRelatedNotifications(woDO, woNewBean, event);
        handlePostCIChanges(woID, woDO, event, woTransObj);

        // handle notifications
        sendNotificationsForUpdate(woID, woNewBean, woDO, event, woTransObj);

        // revoke approved stage and send notification again for resource modification
        if (woNewBean.getIsServiceRequest() && woTransObj.getIsResourcesChanged()) {
            ApprovalUtil.getInstance().revokeAllStages(new Long(woID));
            ApprovalUtil.getInstance().setCurrentStage(new Long(woID),1L);

            ApprovalUtil.getInstance().resendApprovalNotification(new Long(woID));
            woUtil.stopTimer(new Long(woID));
        }
        // Auto actions receive both the new and the old DataObject with the Edit action.
        woUtil.invokeAutoActionExecutor(woDO, woTransObj.getOldDataObject(), woID, "Edit", null);

        super.handleTaskOperations(woID, woNewBean, event, woTransObj);

        //For Robopwdreset support
        super.handleRoboPwdReset(event, woNewBean, woOldBean);
        //handle tech on leave
        super.handleTechOnLeave(event, woNewBean, woOldBean, woDO);

        // String.valueOf makes two nulls compare equal and a null against a value compare unequal;
        // a site change then updates group and technician scope for the request.
        if(!String.valueOf(woOldBean.getSiteID()).equals(String.valueOf(woNewBean.getSiteID()))) {
            // if site id is modified modify group
            TaskScopeUtils.getInstance().modifyGroupTechOnSiteChange(woNewBean.getSiteID(),woID, "request");
        }
    }

    /**
     * Keeps CMDB request counts in step with status; nothing happens when CMDB is off. Leaving
     * pending decrements the old service and CIs. Staying pending moves counts only for what
     * changed. Entering pending increments the new ones. Moving between non-pending statuses
     * changes nothing.
     */
    private void handlePostCIChanges(Long woID, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        if(hdSdUtil.isCMDBEnabled()) {
            DataObject oldDataObject = woTransObj.getOldDataObject();
            WorkOrder oldWOBean = woTransObj.getOldWOBean();
            Long newStatusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            Long[] newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            Long[] oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(oldDataObject);
            Long oldServiceId = oldWOBean.getServiceCategoryID();
            // The old service comes from the old bean, the new one from SERVICEID in the
            // DataObject.
            Long newServiceId = (Long) woDO.getFirstValue("WorkOrder", "SERVICEID");
            Boolean isNewStatusPending = hdSdUtil.getIsPending(newStatusID);
            Boolean isServiceChanged = woUtil.isFieldChanged(oldServiceId, newServiceId);
            Boolean isCIAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
            Boolean isOldStatusPending = hdSdUtil.getIsPending(oldWOBean.getStatusID());
            if (isOldStatusPending && !isNewStatusPending) {
                if (oldServiceId != null) {
                    HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                }
                if (oldCIs != null) {
                    HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                }
            } else if (isOldStatusPending && isNewStatusPending) {
                if (isServiceChanged) {
                    if (oldServiceId != null) {
                        HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                    }
                    if (newServiceId != null) {
                        HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                    }
                }
                if (isCIAssociationChanged) {
                    if (oldCIs != null) {
                        HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                    }
                    if (newCIs != null) {
                        HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    }
                }
            } else if (!isOldStatusPending && isNewStatusPending) {
                if (newCIs != null) {
                    HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                }
                if (newServiceId != null) {
                    HdCMDBUtil.getInstance().incrementCount(newServiceId, "Request", "service");
                }
            }
        }
    }

    /**
     * Sends group, requester and technician notifications and runs post workflows after the
     * update. Queue notification failures are logged and recorded in the error log without
     * stopping the remaining steps.
     */
    private void sendNotificationsForUpdate(Long woID, WorkOrder woNewBean, DataObject woDO, EntityEvent event, WorkOrderTransientObject woTransObj) throws Exception {
        WorkOrder oldWOBean = woTransObj.getOldWOBean();
        Row woQRow = woDO.getRow("WorkOrder_Queue");
        if (woQRow != null) {
            Long newGroupID = (Long) woQRow.get("QUEUEID");
            if (newGroupID != null) {
                // A group notification is sent only when the queue holds a group that differs from
                // the old bean's.
                if (!newGroupID.equals(oldWOBean.getGroupID())) {
                    try {
                        QueueUtil.getInstance().checkAndSendQNotification(woID);
                    } catch (Exception ex) {
                        String msg = "Exception while trying to send notification to group members, when a new request is added to the group";
                        logSevereMessage(this, msg);
                        ex.printStackTrace();
                        try {
                            hdSdUtil.populateErrorLog("Helpdesk", msg, "");
                        } catch (Exception se) {
                            logSevereMessage(this, "Exception while trying to log error, that occured when trying to send notification to group members, when a new request is added to the group.");
                            se.printStackTrace();
                        }
                    }
                }
            }
        }

        // An edit by a requester who is not the active editor notifies the assigned technician,
        // when that e-mail notification is enabled.
        Long loggedInUserID = event.request.userId;
        if (loggedInUserID != null) {
            // Added check for editor
            if (("Requester".equals(ServiceDeskUtil.getInstance().getUserType(loggedInUserID)) && !super.isActiveEditor(woDO, loggedInUserID)) && woUtil.checkNotifyEnabled("Technician_RequesterEdit", "E-Mail", woID)) {
                woUtil.notifyOnRequest(woID, (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID"), "Technician_RequesterEdit", woDO);
            }
        }
        Long status = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");

        // Without an MSP license this block always runs. Under MSP it runs only when the status is
        // non-null, not Resolved, and the RequestResolved e-mail setting is enabled.
        if (!ServiceDeskUtil.isMSPLicense() || (status != null && (!status.equals(hdSdUtil.getStatusID("Resolved")) && woUtil.checkNotifyEnabled("RequestResolved", "E-Mail", woID)))) {
            // The requester, and the OBO user when set, receive the RequesterUpdate notice.
            woUtil.notifyOnRequest(woID, (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequesterUpdate", woDO);
            Long oboID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
            if (oboID != null) {
                woUtil.notifyOnRequest(woID, oboID, "RequesterUpdate", woDO);
            }

            // The group edit notice needs an existing queue row.
            if (woQRow != null) {
                try {
                    QueueUtil.getInstance().checkAndSendQEditNotification(woID);
                } catch (Exception ex) {
                    String msg = "Exception while trying to send notification to group members, when request is updated in the group";
                    logSevereMessage(this, msg);
                    ex.printStackTrace();
                    try {
                        hdSdUtil.populateErrorLog("Helpdesk", msg, "");
                    } catch (Exception se) {
                        String semsg = "Exception while trying to log error, that occured when trying to send notification to group members, when request is updated in the group.";
                        logSevereMessage(this, semsg);
                        se.printStackTrace();
                    }
                }
            }
        }
        // Post workflows run after the requester notices and before the technician assignment
        // notices.
        woTransObj.getWorkFlow().executeAllPostWorkFlows();
        //Sending Tech Assign Notification
        Long newTechID = woNewBean.getTechnicianID();
        Long oldTechID = oldWOBean.getTechnicianID();
        // The technician notice is sent for a new non-null technician, or whenever auto-assignment
        // set the technician.
        if((newTechID != null && !newTechID.equals(oldTechID)) || woTransObj.getIsTechAssignedByTAA()) {
            logInfoMessage(this, "Going to trigger Tech assign notification :: " + newTechID);
            woUtil.notifyOnRequest(woID,newTechID, "Technician", woDO);
        }

        //Notify requester about the technician assignment
        if(newTechID != null && !newTechID.equals(oldTechID)) {
            woUtil.notifyOnRequest(woID,woNewBean.getRequesterID(), "RequestAssignReqrNotify", woDO);
        }
    }

    /**
     * Used to handle null values in the bean based on user given attributes
     *
     * @param woNewBean bean with user given attributes with default values of null
     * @param woOldBean user given bean
     * @throws Exception when handling of null value fails
     */
    public void handleNullValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
        //for assets
        if(woNewBean.has("assets")
                && woNewBean.getAssets() == null) {
            // An explicit null assets key becomes an empty array, so later steps get an empty list
            // instead of null.
            woNewBean.setAssets(new JSONArray());
        }
        if (woNewBean.has("resolution") && woNewBean.getResolution() == null) {
            // An explicit null resolution becomes empty content, which handleResolutionUpdate then
            // checks with isHtmlAreaEmpty.
            woNewBean.setResolutionContent("");
        }
    }

    /**
     * Used to identify the user intended and non-intended null attributes handled as null in bean
     * and reset them to old attribute values.
     *
     * @param woNewBean bean after null value handling
     * @param woOldBean clone of old user given bean
     * @throws Exception when user given attributes are invalid
     */
    public void resetToOldValuesInBean(WorkOrder woNewBean, WorkOrder woOldBean) throws Exception {
        // Missing status, template and requester fall back to the old values, so null input does
        // not clear them.
        if (woNewBean.getStatusID() == null) {
            woNewBean.setStatusID(woOldBean.getStatusID());
        }
        if (woNewBean.getTemplateID() == null) {
            woNewBean.setTemplateID(woOldBean.getTemplateID());
        }
        if (woNewBean.getRequesterID() == null) {
            woNewBean.setRequesterID(woOldBean.getRequesterID());
        }
        if(!hdSdUtil.isTechnicianCheck(APIContext.getLoggedInUserId())) {//Would happen only for Requester
            // String.valueOf makes a change between null and a value count as a site change, which
            // is then reverted.
            if(!String.valueOf(woNewBean.getSiteID()).equals(String.valueOf(woOldBean.getSiteID()))) {
                //Not allowing Site change by Requester
                woNewBean.setSiteID(woOldBean.getSiteID());
            }
            if(!String.valueOf(woNewBean.getRequesterID()).equals(String.valueOf(woOldBean.getRequesterID()))) {
                //Not allowing Requester change by Requester
                woNewBean.setRequesterID(woOldBean.getRequesterID());
            }
        }
    }

    /**
     * Moves the request to the status through the request API (with the other changes the bean
     * carries): operation_status SUCCESS or FAILED, and for a failure its status_code and message.
     */
    public JSONObject updateStatusForRequest(Long woID, Long userID, Long statusID, WorkOrder woBean, Boolean skipAuthorization, HashMap transientMap) throws Exception {
        // The caller's bean is modified: its ID and target status are set before the update call.
        woBean.setId(woID);
        woBean.setStatusID(statusID);
        // Runs the full update through SDPAPIUtil, so the update phases apply to this status move.
        APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("request", woID, "/requests/" + woID, woBean, userID, skipAuthorization, true, true, false, transientMap, false, false);
        JSONObject output = new JSONObject();
        // operation_status holds the name of the final status enum.
        output.put("operation_status", apiRequest.er.getFinalStatus().name());
        if (apiRequest.er.getFinalStatus() == MessageType.FAILED) {
            for (EntityMessages messages : apiRequest.er.getMessages()) {
                for (Message message : messages.getMessages()) {
                    // Only the first failed message supplies status_code and message; a missing
                    // message text becomes an empty string.
                    if (message.getType() == MessageType.FAILED && !output.has("status_code")) {
                        output.put("status_code", message.getErrorCode());
                        output.put("message", message.getMessageJSON().optString("message", ""));
                    }
                }
            }
        }
        return output;
    }
}
