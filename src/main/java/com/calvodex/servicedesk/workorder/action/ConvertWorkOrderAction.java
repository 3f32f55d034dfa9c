/*
 * Converts an existing request in one of two directions: an incident becomes a service catalog
 * request, or a catalog request becomes an incident. execute reads the target template and service
 * from the form and loads the request's DataObject. For a catalog request it builds a
 * WorkOrderForm and passes the work to ConvertWorkOrderUtil. For an incident it edits the
 * WorkOrder and WorkOrderStates rows in place, then runs workflows, SLA, technician assignment,
 * history, resources and tasks, and saves them in one update. After that save, the private helpers
 * issue their own database writes for time spent, CMDB counts and approvals. A workflow denial,
 * signalled by ServiceDeskException code 80000, ends in a JSON failure body instead of the
 * redirect.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ConvertWorkOrderUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderOperationUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.workflow.entitydata.RequestEntityData;
import com.calvodex.servicedesk.setup.workflow.handler.RequestWorkFlowHandler;
import com.calvodex.servicedesk.setup.workflow.handler.WorkFlowChain;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.form.ConvertWorkOrderForm;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One conversion happens per execute call. The helper methods read the two utility fields below,
 * so they only work after execute has assigned them.
 */
public class ConvertWorkOrderAction extends Action {

    private Logger logger = Logger.getLogger(ConvertWorkOrderAction.class.getName());
    /**
     * Both fields are reassigned at the start of every execute call. addCmdbEntries,
     * addTimeSpentEntries and checkOverdueFlagSetting depend on sdUtil being set here.
     */
    private ConvertWorkOrderUtil convertWOUtil = null;
    private HdServiceDeskUtil sdUtil = null;

    /**
     * There are four outcomes. The AuthError forward comes back when the gate at the top fails, or
     * when a catalog request may not become an incident. Null comes back after a JSON denial has
     * been written. A redirect to the request view comes back otherwise, even when the loaded
     * object lacks the WorkOrder or WorkOrderStates table and nothing was converted.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        convertWOUtil = ConvertWorkOrderUtil.getInstance();
        sdUtil = HdServiceDeskUtil.getInstance();
        ConvertWorkOrderForm f = (ConvertWorkOrderForm)form;
        String woIdStr = f.getWorkOrderId();
        // A null or non-numeric work order id throws NumberFormatException here, before any
        // lookup. Long.valueOf on the template and service ids below fails the same way.
        Long woID = Long.parseLong(woIdStr);
        String newTemplateId = f.getNewTemplateId();
        Long newTemplateIdLong = Long.valueOf(newTemplateId);
        String newServiceId = f.getNewServiceId();
        Long newServiceIdLong = Long.valueOf(newServiceId);
        // Both flags count as set only when they equal "on" or "true", ignoring case. Null or any
        // other value means existing values are kept.
        String isFieldsOverwrite = f.getIsFieldsOverwrite();
        String isTasksOverwrite = f.getIsTasksOverwrite();
        logger.log(Level.INFO,"Converting Workorder :: woID: {0} - newTemplateId: {1} - newServiceId: {2} - isFieldsOverwrite {3} isTasksOverwrite {4} ", new Object[]{woID, newTemplateId, newServiceId, isFieldsOverwrite, isTasksOverwrite});

        // All later edits on the incident path are made to this DataObject and its rows. They are
        // persisted together by WorkOrderUtil.update further down.
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        logger.log(Level.FINE,"Wo Personality DO:: "+woDO);
        ArrayList newTemplateFields = null;
        // Stays true unless the stored request already uses a catalog template. The denial handler
        // also reads it to word its system log message.
        boolean isWoToSC = true;
        Long[] oldCIs;
        // The request is rejected only when both hold: the catalog module is disabled and the
        // request is not a service request. Either one alone lets the conversion continue.
        if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && !sdUtil.isServiceRequest(woID)) {
            request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString("api.permission.failure"));
            request.setAttribute("url", "/WOListView.do");
            return mapping.findForward("AuthError");
        }
        if(woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates")) {
            Row woRow = woDO.getFirstRow("WorkOrder");
            Row wosRow = woDO.getFirstRow("WorkOrderStates");
            // Both directions use the new template's field details, as seen from the "Technician"
            // view. Entries with a position of -1 or lower are treated as not placed on the
            // template.
            newTemplateFields = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(newTemplateId, "Technician");
            
            Long templateID = (Long)woRow.get("TEMPLATEID");
            Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            Long oldServiceId = (Long)woRow.get("SERVICEID");
            // A catalog-template request goes down the incident path. The Boolean is unboxed here,
            // so the column must hold a value.
            if(isCatalogTemplate) {//Service Request to Incident conversion.
                isWoToSC = false;
                boolean convertableRequest = convertWOUtil.checkConvertableRequest(woID);
                // A catalog request converts only if the utility reports it convertible and the
                // target is not itself a catalog template. Unlike the gate above, this forward
                // sets no ErrorMsg or url attributes.
                if(!convertableRequest || ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateIdLong)) {
                    return mapping.findForward("AuthError");
                }
            }
            try {
                if(isWoToSC) {
                    // The CIs, status, owner, site and queue are captured before any edit. Later
                    // steps compare them with the new values for CMDB counts, time entries,
                    // notifications and queue mails.
                    oldCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
                    Long oldStatus = (Long)wosRow.get("STATUSID");
                    Long oldOwnerID = (Long)wosRow.get("OWNERID");
                    Long oldSiteId = (Long)woRow.get("SITEID");
                    // When the request has no queue row this stays null. Any queue present after
                    // the update then counts as newly associated.
                    Long oldQueueID = woDO.containsTable("WorkOrder_Queue") ? (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID") : null;
                    DataObject udfAliases = null;
                    
                    logger.log(Level.INFO,"Editing a Service Request :{0}",isCatalogTemplate);
                    // handleUDF uses these aliases to find the name of the service's own UDF
                    // table.
                    udfAliases = getTemplateUDFAliasesDO(newTemplateIdLong);
                    logger.log(Level.FINE,"udfAliases : {0}",udfAliases);
                    if("on".equalsIgnoreCase(isFieldsOverwrite) || "true".equalsIgnoreCase(isFieldsOverwrite)) {
                        logger.log(Level.FINE,"newTemplateFields : {0}",newTemplateFields);
                        //Code to load catalog fields values to request fields starts here--
                        String fieldName;
                        FieldDetail fd;
                        // Nine WorkOrderStates fields and MODEID are cleared first. A
                        // classification field missing from the template therefore ends up null
                        // instead of keeping its incident value. STATUSID is not cleared, so the
                        // status only changes when the template supplies one.
                        setRequestFieldDetailsAsEmpty(woRow, wosRow);
                        for(Iterator fdIter = newTemplateFields.iterator(); fdIter.hasNext();) {
                            fd = (FieldDetail)fdIter.next();
                            fieldName = fd.getName();
                            logger.log(Level.FINE,"fieldName : {0} fieldposition : {1}",new Object[]{fieldName,fd.getPosition()});
                            if(fd.getPosition() > -1) {
                                if((fd.getName().toLowerCase().indexOf("udf_") < 0 || !fd.getName().equalsIgnoreCase("EMAILCC") || !fd.getName().equalsIgnoreCase("SITEID") || !fd.getName().equalsIgnoreCase("TECHNICIANID") || !fd.getName().equalsIgnoreCase("GROUPID"))) {//Need to set UDF separately
                                    // setTemplateFieldDetails only changes the eleven standard
                                    // columns it matches by name. Any other name, UDFs included,
                                    // leaves both rows as they are.
                                    setTemplateFieldDetails(woRow, wosRow, fd);
                                }
                            }
                        }
                    }
                    // EMAIL_CC is cleared whenever the new template has no EMAILCC field, whether
                    // or not fields are overwritten.
                    if(WOTemplateUtil.getInstance().getFieldPosition(newTemplateFields, "EMAILCC") < 0) {
                        wosRow.set("EMAIL_CC", null);
                    }

                    boolean assignTechAfterApproval = false;
                    boolean istechAssignedByTAA = false;
                    // Owner, requester and status are read after the template fields were applied.
                    // With overwrite on, newStatusID therefore holds a status the template set.
                    Long ownerID = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
                    Long reqID = (Long)woDO.getFirstValue("WorkOrder","REQUESTERID");
                    Long newStatusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
                    // The request is marked as a catalog request bound to the new template and
                    // service before workflows, SLA lookup and handleUDF read them from woDO.
                    woRow.set("TEMPLATEID", newTemplateIdLong);
                    woRow.set("IS_CATALOG_TEMPLATE", Boolean.valueOf(true));
                    woRow.set("SERVICEID", newServiceIdLong);
                    wosRow.set("LAST_TECH_UPDATE", new Long(System.currentTimeMillis()));
                    // For a status that getIsPending reports as pending, both completion times
                    // become 0. checkOverdueFlagSetting then judges the request against the
                    // current time rather than against an old completion time.
                    if(sdUtil.getIsPending(newStatusID)) {
                        woRow.set("COMPLETEDTIME", new Long(0));
                        woRow.set("RESOLVEDTIME", new Long(0));
                    }
                    
                    // For Resolved or Closed the accumulated TIMESPENTONREQ is kept, and any other
                    // status resets it to 0. addTimeSpentEntries recalculates it later, but only
                    // for a Resolved or Closed status.
                    if(newStatusID.equals(sdUtil.getStatusID("Resolved")) || newStatusID.equals(sdUtil.getStatusID("Closed")));
                    else {
                        woRow.set("TIMESPENTONREQ", new Long(0));
                    }
                    
                    // updateRow only records the change in the DataObject. Nothing is written
                    // until WorkOrderUtil.update runs after the resources are tagged.
                    woDO.updateRow(woRow);
                    woDO.updateRow(wosRow);
                    // Catalog and service UDF rows are added first. handleCommonUDF then sets or
                    // clears the WorkOrder_Fields and WorkOrder_Multi_Fields columns on the same
                    // object.
                    handleUDF(woDO, udfAliases, isWoToSC, newTemplateFields);
                    handleCommonUDF(woDO, newTemplateFields,isFieldsOverwrite);
                    /*********** To trigger workflows ***********/
                    RequestEntityData inputData = new RequestEntityData(woDO);
                    // Business rules run as for a newly added request. The pre workflow can change
                    // the owner, so ownerID is read again between the pre and post runs.
                    WorkFlowChain requestWorkFlow = new RequestWorkFlowHandler(inputData, "add");
                    requestWorkFlow.initWorkFlowPlan("BUSINESS_RULE_WORKFLOW");
                    requestWorkFlow.executePreWorkFlow("BUSINESS_RULE_WORKFLOW");
                    ownerID = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
                    requestWorkFlow.executePostWorkFlow("BUSINESS_RULE_WORKFLOW");
                    /*********** The end of workflow ***********/
                    assignTechAfterApproval = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(new Long(newTemplateId),reqID);
                    // When the template assigns a technician only after approval, the current
                    // owner is passed to markTechnician with "Add" and then removed from the row.
                    // With ownerID set to null, the backup-technician step and both owner
                    // notifications are skipped.
                    if(assignTechAfterApproval && ownerID != null) {
                        WorkOrderOperationUtil.getInstance().markTechnician(ownerID, woDO, "Add");
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", null);
                        ownerID=null;
                    }
                    // getSLAID returns the object used from here on. The SLA has to be applied
                    // before checkOverdueFlagSetting, which reads DUEBYTIME from it.
                    woDO = WorkOrderUtil.getInstance().getSLAID(woDO);
                    checkOverdueFlagSetting(woDO);
                    Row woRowNew = woDO.getFirstRow("WorkOrder");
                    Row wosRowNew = woDO.getFirstRow("WorkOrderStates");
                    Long duebytime = (Long)woRowNew.get("DUEBYTIME");
                    if(ownerID != null) {
                        // The returned id replaces the owner. The notifications further down go to
                        // whoever this step gives back.
                        ownerID = WorkOrderUtil.getInstance().assignBackUpTech(woDO, ownerID);
                    }
                    // Auto-assignment is considered only when no approval-gated assignment is
                    // pending. The service-request variant can replace the owner and flags the
                    // change for history. Otherwise, for an existing owner under the "Round Robin"
                    // model, only checkAndUpdateLAT is called.
                    if(!assignTechAfterApproval) {//if no tech assign after approval, hence apply round robin
                        if(TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests()) {
                            logger.log(Level.FINE,"isTAAEnabledForServiceRequests is true and going to apply TAA");
                            if(WorkOrderUtil.getInstance().applyTechAutoAssign(woDO, "ADD")) {
                                istechAssignedByTAA = true;
                                ownerID = (Long)woDO.getFirstValue("WorkOrderStates","OWNERID");
                                logger.log(Level.FINE,"ownerid changed by TAA to :: "+ownerID);
                            }
                        }
                        else {
                            if(ownerID != null) {
                                boolean isTAAEnabled = TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled();
                                String taaModel = TechAutoAssignUtil.getInstance().getTAAModel();
                                if(isTAAEnabled && taaModel.equals("Round Robin")) {
                                    TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                                }
                            }
                        }
                    }
                    /*Data base updates starts*/
                    DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                    Row historyRow = new Row("WorkOrderHistory");
                    historyRow.set("WORKORDERID", woID);
                    historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
                    historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    historyRow.set("OPERATION", "UPDATE");
                    historyRow.set("DESCRIPTION", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.convertrequest.incidenttoservice1"));
                    historyDO.addRow(historyRow);
                    WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO);
                    // The auto-assign marker has to be added before HISTORYID is copied on the
                    // next step. Otherwise it would not be linked to the history row.
                    if(istechAssignedByTAA) {
                        Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                        woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                        woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                        historyDO.addRow(woHistoryDiffRow);
                    }
                    // Copies the history row's HISTORYID into every WorkOrderHistoryDiff row in
                    // historyDO. This ties each diff to this one history entry.
                    historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                    /*Tag the srResource to the SR - start*/
                    JSONObject catResJson = ServiceCatalogUtil.getInstance().getServiceResources(newTemplateIdLong);
                    // Resource and question rows go into woDO before the update, so they are saved
                    // in the same call as the converted request.
                    woDO = addResourcesToSRFromJSON(woID, woDO, catResJson);
                    WorkOrderUtil.getInstance().update(woDO);
                    // Template tasks are copied only when task overwrite is on and the template
                    // has at least one task. A failed dependency creation only produces a session
                    // warning, and only for technician users.
                    if("on".equalsIgnoreCase(isTasksOverwrite) || "true".equalsIgnoreCase(isTasksOverwrite)) {
                        logger.log(Level.FINE,"isTasksOverwrite is on ");
                        String[] taskIds = TemplateTaskReqUtils.getInstance().getTemplateTasksAsString(newTemplateId);
                        if (taskIds != null && taskIds.length > 0) {
                            ArrayList tasksList = new ArrayList(Arrays.asList(taskIds));
                            logger.log(Level.FINE,"tasksList :: "+tasksList);
                            String tasksCreationResult = TemplateTaskReqUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, newTemplateIdLong);
                            if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()) && "dependencyCreationFailed".equals(tasksCreationResult)) {
                                HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                            }
                        }
                    }
                    // The history object is saved only after the request and its tasks are in
                    // place. The returned object replaces the local reference.
                    historyDO =  ResourcesUtil.getInstance().add(historyDO);
                    // These four steps write directly to the database after the main update. Each
                    // compares old values captured at the start, or the saved request, with the
                    // new state. Existing approval data is removed before setServiceApproval adds
                    // the service approval and stops the timer.
                    addTimeSpentEntries(woDO, oldStatus);
                    addCmdbEntries(woDO, oldStatus, oldServiceId, oldCIs);
                    deleteIncidentApproval(woID);
                    setServiceApproval(woDO);
                    // A request marked HASPROBLEM is dissociated from its problem. The Boolean is
                    // unboxed, so the column must hold a value.
                    Boolean hasProblem = (Boolean)woDO.getFirstValue("WorkOrder", "HASPROBLEM");
                    if(hasProblem){
                        logger.log(Level.FINE,"Going to do problem dissociation.");
                        problemDissociation(woID);
                    }
                    // The technician is notified only when there is an owner, assignment is not
                    // waiting on approval, and the status is not Closed.
                    if(ownerID != null && !assignTechAfterApproval && !newStatusID.equals(sdUtil.getStatusID("Closed"))){
                        logger.log(Level.FINE,"Notification:: woID"+woID+" ownerID:"+ownerID);//No I18N
                        WorkOrderUtil.getInstance().notifyOnRequest(woID, ownerID,"Technician", woDO);//No I18N
                    }
                    // The requester is told about the assignment only when the owner differs from
                    // the one captured before conversion. A null owner sends nothing.
                    if(ownerID != null && !ownerID.equals(oldOwnerID)){
                        WorkOrderUtil.getInstance().notifyOnRequest( woID, reqID,"RequestAssignReqrNotify",woDO );//No I18N
                    }
                    
                    // A queue that is new to the request triggers the new-queue notification, and
                    // an unchanged queue triggers the edit notification. Failures here are logged
                    // and written to the error log, but they do not stop the conversion.
                    if(( woDO != null )&& woDO.containsTable("WorkOrder_Queue") && !newStatusID.equals(sdUtil.getStatusID("Closed"))){
                        try{
                            Row woqRow = woDO.getFirstRow("WorkOrder_Queue");
                            Long newQueueID = (Long) woqRow.get("QUEUEID");
                            if(!newQueueID.equals(oldQueueID)){//queue newly associated with the request
                                QueueUtil.getInstance().checkAndSendQNotification(woID);
                            }
                            else{//queue exists, it might be edited. if so Runs a delta and send notification to group members
                                QueueUtil.getInstance().checkAndSendQEditNotification(woID);
                            }
                        }
                        catch(Exception ex){
                            String msg = "";
                            if(request!=null){
                                msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.systemerrorlog.notifiaction.failed.exception");
                            }		    		   
                            logger.log(Level.SEVERE,msg, ex);
                            try{
                                sdUtil.populateErrorLog("Helpdesk", msg, "");
                            }
                            catch(Exception se){
                                logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to send notification to group members, when a request is converted to SC and added to the group.", se);
                            }
                        }
                    }
                    
                    logger.log(Level.INFO,"Workorder {0}  converted successfully.",new Object[]{woID});
                }
                else {
                    // Incident path. The form is filled and handed to convertToIncident together
                    // with the old service and template ids.
                    try {
                        /* Creating dos and setting values based on preferences */
                        WorkOrderForm woForm = new WorkOrderForm();
                        woForm.setWorkOrderID(woIdStr);
                        woForm.setIncidentService(newServiceId);
                        woForm.setReqTemplate(newTemplateId);
                        logger.log(Level.FINE,"newTemplateFields Incident: {0}", newTemplateFields);
                        // Without field overwrite, UDF values are retained, the status is forced
                        // to Open and spot edit is enabled. With overwrite, template values fill
                        // the form first, and the existing description is still kept unless it is
                        // empty HTML.
                        if(!"on".equalsIgnoreCase(isFieldsOverwrite) && !"true".equalsIgnoreCase(isFieldsOverwrite)) {//No I18N
                            convertWOUtil.setUDFInFormAndRetainValues(woForm, newTemplateFields, woDO, false);
                            woForm.setStatus(sdUtil.getStatusID("Open").toString());
                            woForm.setSpotEdit(true);
                        }
                        else {
                            WOTemplateUtil.getInstance().setWorkorderFormValues(woForm, newTemplateFields);
                            convertWOUtil.setUDFInFormAndRetainValues(woForm, newTemplateFields, woDO, true);
                            String woDesc = (String)woDO.getFirstValue("WorkOrderToDescription", "FULLDESCRIPTION");
                            if(woDesc != null && !StringUtil.getInstance().isHtmlAreaEmpty(woDesc)) {
                                woForm.setDescription(woDesc);
                            }
                        }
                        convertWOUtil.convertToIncident(request, woForm, woID, oldServiceId, templateID, newTemplateId, isTasksOverwrite);
                        logger.log(Level.INFO,"Workorder {0}  converted successfully.",new Object[]{woID});
                    }
                    catch(Exception ex) {
                        // A denial with code 80000 is rethrown unchanged so the outer catch can
                        // answer with JSON. Any other error is logged to both logs and rethrown to
                        // the caller.
                        if(ex instanceof ServiceDeskException) {
                            if(((ServiceDeskException)ex).getErrorCode() == 80000) {
                                throw (ServiceDeskException) ex;
                            }
                        }
                        String msg = "";
                        if(request!=null){
                            msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.convertrequest.servicetoincident.error");
                        }		    		   
                        logger.log(Level.SEVERE,msg, ex);
                        try{
                            sdUtil.populateErrorLog("Helpdesk", msg, "");
                        }
                        catch(Exception se){
                            logger.log(Level.SEVERE,"Exception while trying to log error, that occured when trying to convert Service Request to Incident Ticket.", se);
                        }
                        throw ex;
                    }
                }
                // Runs on both paths with operation "Add". The executor receives a clone, not woDO
                // itself.
                DataObject clonedWODO = (DataObject) woDO.clone();
                WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO, null, woID, "Add", null);
            }
            catch(ServiceDeskException sde) {//for negation condition
                // Only code 80000 is handled here. The reason text is HTML-encoded and placed in
                // the localized denial message, written as JSON with STATUS Failure. Null is
                // returned because the response body is already written. Any other code is
                // rethrown.
                if(sde.getErrorCode() == 80000) {
                    String negateComments = (String) sde.getResultObj().getAttribute("REASON");
                    String failureReason = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"), XSSEncoder.getInstance().encodeHTML(negateComments));
                    try {
                        response.setContentType("application/json");
                        PrintWriter out = response.getWriter();
                        JSONObject responseJSON = new JSONObject();                                                          
                        responseJSON.put("STATUS", "Failure");  //No I18N
                        responseJSON.put("MESSAGE", failureReason); //No I18N
                        out.print(responseJSON);

                        String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO");//No I18N
                        String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                        String msg = "Negate action : ";//No I18N
                        // The direction taken decides the wording of the system log entry.
                        if(isWoToSC) {
                            msg+="Conversion of Incident to Service Request";
                        }
                        else {
                            msg += "Conversion of Service to Incident Request";//No I18N
                        }
                        msg+=" for WorkOrderID : "+woID+" by User : "+loggedInUserName+" is denied by System. Reason : "+negateComments;
                        logger.log(Level.INFO,msg);
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "", msg, actionDetails, 1,1);
                    }
                    catch(Exception e) {
                        logger.log(Level.INFO,"Exception while handling ajax response");//No I18N
                        e.printStackTrace();
                    }

                    return null;

                }
                else {
                    throw sde;
                }
            }
        }	       
        // Also reached when the loaded object lacks WorkOrder or WorkOrderStates, in which case
        // nothing was converted.
        ActionForward af=new ActionForward();
        af.setPath("/WorkOrder.do?woMode=viewWO&woID="+woID.toString());
        af.setRedirect(true);
        return af;
    }

    /**
     * Adds the service approval for the request as it stands in woDO, then stops the request's
     * timer by id.
     */
    private void setServiceApproval(DataObject woDO) throws Exception {
        logger.log(Level.FINE,"setServiceApproval starts - woDO:: {0}", woDO);
        ApprovalUtil.getInstance().addServiceApproval(woDO, null);
        Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        logger.log(Level.FINE,"setServiceApproval making status to onhold - woID:: {0}", woID);
        WorkOrderUtil.getInstance().stopTimer(woID);
    }
    
    /**
     * Reads a single PROBLEMID from ProblemToIncidentMapping for this request. Only this one
     * request is dissociated from that problem, under the current user's id.
     */
    private void problemDissociation(Long woID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), woID, QueryConstants.EQUAL);
        Long problemID = (Long) DBUtilities.getInstance().getResultObject("ProblemToIncidentMapping", c, "PROBLEMID");
        logger.log(Level.FINE,"problemDissociation - problemID::"+problemID);
        ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(problemID.toString() , new String[]{ woID.toString() }, ServiceDeskUtil.getInstance().getUserId());
    }
    
   /**
    * Each branch writes the template value only when it differs from the stored one, and null
    * against non-null counts as different. For example, a stored CATEGORYID of 5 with a template
    * null becomes null, while null against null writes nothing. MODEID goes into the WorkOrder row
    * and the other ten into WorkOrderStates.
    */
   private void setTemplateFieldDetails(Row woRow, Row wosRow, FieldDetail fd) throws Exception {
        if(fd.getName().equalsIgnoreCase("CATEGORYID")) {
            Long IDinDB = (Long)wosRow.get("CATEGORYID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("CATEGORYID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("SUBCATEGORYID")) {
            Long IDinDB = (Long)wosRow.get("SUBCATEGORYID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("SUBCATEGORYID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("ITEMID")) {
            Long IDinDB = (Long)wosRow.get("ITEMID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("ITEMID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("STATUSID")) {
            Long IDinDB = (Long)wosRow.get("STATUSID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("STATUSID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("PRIORITYID")) {
            Long IDinDB = (Long)wosRow.get("PRIORITYID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("PRIORITYID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("LEVELID")) {
            Long IDinDB = (Long)wosRow.get("LEVELID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("LEVELID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("IMPACTID")) {
            Long IDinDB = (Long)wosRow.get("IMPACTID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("IMPACTID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("IMPACTDETAILS")) {
            String IDinDB = (String)wosRow.get("IMPACTDETAILS");
            String IDinNewTemplate = (String)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("IMPACTDETAILS", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("URGENCYID")) {
            Long IDinDB = (Long)wosRow.get("URGENCYID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("URGENCYID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("REQUESTTYPEID")) {
            Long IDinDB = (Long)wosRow.get("REQUESTTYPEID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                wosRow.set("REQUESTTYPEID", IDinNewTemplate);
            }
        }
        else if(fd.getName().equalsIgnoreCase("MODEID")) {
            Long IDinDB = (Long)woRow.get("MODEID");
            Long IDinNewTemplate = (Long)fd.getValue();
            if((IDinDB == null && IDinNewTemplate != null) || (IDinDB != null && !IDinDB.equals(IDinNewTemplate))) {
                woRow.set("MODEID", IDinNewTemplate);
            }
        }
    }
       
    /**
     * The service UDF table name comes from the first alias whose TABLENAME is not
     * ServiceCatalog_Fields. If there is none, it is looked up from the SERVICEID already set on
     * the request. Rows are added only when converting to a catalog request and the request has no
     * ServiceCatalog_Fields row yet.
     */
    private void handleUDF(DataObject woDO, DataObject udfAliases, boolean isWoToSC, ArrayList newTemplateFields) throws Exception{
        Row woRow = woDO.getFirstRow("WorkOrder");
        Long workorderID = (Long) woRow.get("WORKORDERID");
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", QueryConstants.NOT_EQUAL);
        String serviceCattable = (String) udfAliases.getValue("ColumnAliases", "TABLENAME", crit);
        logger.log(Level.FINE,"serviceCattable:: "+serviceCattable);
        if(serviceCattable == null){
            Long serviceId = (Long) woDO.getFirstValue("WorkOrder", "SERVICEID");
            serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);// in case of Incident->Service, Userdefined values are preserved, hence the recaught of serviceCattable from serviceID
            logger.log(Level.FINE,"serviceCattable recaught:: "+serviceCattable);
        }
        if(isWoToSC && !woDO.containsTable("ServiceCatalog_Fields")) { 
            Row scfRow = new Row("ServiceCatalog_Fields");
            scfRow.set("WORKORDERID", workorderID);
            Row serviceRow = new Row(serviceCattable);
            serviceRow.set("WORKORDERID", workorderID );
            logger.log(Level.FINE,"To add a row for both SERVICECATALOG_FIELDS.TABLE and Servicereq_ table with default values");
            // Only placed UDF fields are copied, using their default values. A name containing
            // "gudf_" goes to the catalog row under the part from that prefix on, so
            // "X_GUDF_CHAR1" becomes column "GUDF_CHAR1". Service UDFs go to the service row under
            // the part from "udf_" on.
            for(Iterator fdIter = newTemplateFields.iterator();fdIter.hasNext();) {
                FieldDetail fd = (FieldDetail)fdIter.next();
                String fieldName = fd.getName();
                if(fd.getPosition() > -1 && fd.getIsUDF()) {
                    int index = fieldName.toLowerCase().indexOf("gudf_");
                    if(index > -1) {
                        scfRow.set(fieldName.substring(index), fd.getDefaultValue());//Catalog
                    }
                    else {
                        if(fd.getIsServiceUDF()) {
                            serviceRow.set(fieldName.substring(fieldName.toLowerCase().indexOf("udf_")), fd.getDefaultValue());
                        }
                    }
                }
            }
            // Exactly one row is added per table, keyed by the work order id.
            woDO.addRow(scfRow);	   
            woDO.addRow(serviceRow);
        }                             	
    }
       
    /**
     * Loads the column aliases of the template's UDF tables: the catalog and service tables for a
     * catalog template, or the work order field tables otherwise. A failed query is logged and rethrown.
     */
    private DataObject getTemplateUDFAliasesDO(Long templateId) throws Exception{
        // Stays null only if the query throws, and then the exception is rethrown.
        DataObject daob = null;
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO();
        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
        boolean isCatalog = false;
        // Whether the template is a catalog template is read from the cached template list. An
        // unknown template id leaves isCatalog false and selects the work order field tables.
        if(servDO!=null) {
            Row r = servDO.getRow("RequestTemplate_List", sercrit);
            if(r!=null) {
                isCatalog = (Boolean) r.get("IS_CATALOG_TEMPLATE");
            }
        }
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria c = null;
            if(isCatalog) {
                // Catalog templates take their service table from the template's PARENT_SERVICE.
                // The filter then matches aliases of ServiceCatalog_Fields or of that table.
                Long serviceId = (Long) servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
                String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", QueryConstants.LIKE);
                c = c.or((new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceCattable, QueryConstants.LIKE)));
            }
            else{
                c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.LIKE);
                c = c.or((new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Multi_Fields", QueryConstants.EQUAL)));
            }
            sql.setCriteria(c);
            daob = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE,"TemplateUDFAliasesDO : {0}",daob);
        }
        catch (Exception daobExp) {
            logger.log(Level.SEVERE,"---->>>>> exception in initializing daob Data object",daobExp);                                
            throw daobExp;
        }
        return daob;
    }
    
    /**
     * Expects a "resources" array whose entries have a string "id" and a "questions" array, and
     * org.json throws JSONException when a key is missing. Each resource becomes one requested
     * WO_Resources row. Each of its questions becomes a ResourcesQAMapping row pointing at that
     * row's UID.
     */
    private DataObject addResourcesToSRFromJSON(Long woID, DataObject woDO, JSONObject serviceResources) throws Exception {
        logger.log(Level.FINE,"addResourcesToSRFromJSON starts");
        JSONArray resList = serviceResources.getJSONArray("resources");
        logger.log(Level.FINE,"addResourcesToSRFromJSON resList::"+resList);
        if(resList.length() > 0){//checking request resources
            for(int i=0;i<resList.length();i++) {
                JSONObject resourceJSON = resList.getJSONObject(i);
                logger.log(Level.FINE,"addResourcesToSRFromJSON resourceJSON::"+resourceJSON);
                Long resId = Long.parseLong(resourceJSON.getString("id"));
                logger.log(Level.FINE,"addResourcesToSRFromJSON resId::"+resId);
                Row woResRow = new Row("WO_Resources");
                woResRow.set("WOID", woID);
                woResRow.set("RESOURCEID", resId);
                woResRow.set("REQUESTED", true);
                woDO.addRow(woResRow);
                logger.log(Level.FINE,"addResourcesToSRFromJSON woResRow::"+woResRow);
                
                JSONArray quesList = resourceJSON.getJSONArray("questions");
                logger.log(Level.FINE,"addResourcesToSRFromJSON quesList::"+quesList);
                ArrayList questionIds = new ArrayList();
                if(quesList.length() > 0){//checking request question res
                    for(int j=0;j<quesList.length();j++) {
                        JSONObject questionJson = quesList.getJSONObject(j);
                        String qid = questionJson.getString("qid");
                        String ansType = questionJson.getString("answerType");
                        logger.log(Level.FINE,"addResourcesToSRFromJSON questionJson::"+questionJson);
                        logger.log(Level.FINE,"addResourcesToSRFromJSON qid::"+qid);
                        Row resQARow = new Row("ResourcesQAMapping");
                        resQARow.set("MAPPINGID", woResRow.get("UID"));
                        resQARow.set("QUESTIONID", questionJson.getString("qid"));
                        // Simple and select questions get the literal string "null" as their
                        // answer, and text questions get an empty string. Any other answer type
                        // adds no mapping row.
                        if(questionJson.getString("answerType").equalsIgnoreCase("simple") || questionJson.getString("answerType").equalsIgnoreCase("select")) {
                            resQARow.set("ANSWER", "null");
                            logger.log(Level.FINE,"addResourcesToSRFromJSON answer is null resQARow::"+resQARow);
                            woDO.addRow(resQARow);
                        }
                        else if(questionJson.getString("answerType").equalsIgnoreCase("text")){
                            resQARow.set("ANSWER", "");
                            logger.log(Level.FINE,"addResourcesToSRFromJSON resQARow::"+resQARow);
                            woDO.addRow(resQARow);
                        }
                    }
                }
            }   
        }
        logger.log(Level.FINE,"addResourcesToSRFromJSON woDO::"+woDO);
        return woDO;
    }
    /**
     * Keeps per-service and per-CI request counts matched to pending status. Pending to not
     * pending removes the old counts, and not pending to pending adds the new ones. Pending to
     * pending moves a count only for a service or CI set that changed. Neither pending changes
     * nothing.
     */
    private void addCmdbEntries(DataObject woDO, Long oldStatus, Long oldServiceId, Long[] oldCIs) throws Exception {
        if(sdUtil.isCMDBEnabled()) {
            // New CIs and status are read after the main update, so they reflect the converted
            // request and compare with values captured before any edit.
            Long[] newCIs = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            Long statusId = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");
            Long serviceId = (Long)woDO.getFirstValue("WorkOrder", "SERVICEID");
            Boolean isNewStatusPending = sdUtil.getIsPending(statusId);
            Boolean isOldStatusPending = sdUtil.getIsPending(oldStatus);
            Boolean isServiceChanged = WorkOrderUtil.getInstance().isFieldChanged(oldServiceId, serviceId);
            Boolean isCIAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
            if(isOldStatusPending && !isNewStatusPending){
                if(oldServiceId != null){
                    HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                }
                if(oldCIs != null){
                    HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                }
            }
            else if(isOldStatusPending && isNewStatusPending){
                if(isServiceChanged) {
                    if(oldServiceId != null){
                        HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                    }
                    if(serviceId != null){
                        HdCMDBUtil.getInstance().incrementCount(serviceId, "Request", "service");
                    }
                }
                if(isCIAssociationChanged) {
                    if(oldCIs != null){
                        HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                    }
                    if(newCIs != null){
                        HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    }   
                }
            }
            else if(!isOldStatusPending && isNewStatusPending){
                if(newCIs != null){
                    HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                }
                if(serviceId != null){
                    HdCMDBUtil.getInstance().incrementCount(serviceId, "Request", "service");
                }
            }
       }
    }
    /**
     * For a new Resolved or Closed status, time spent is recalculated unless the old status was
     * already Resolved or Closed. RESOLVEDTIME is stamped when the old status was pending, and
     * COMPLETEDTIME too for Closed. For example, Open to Closed sets all three, with both times
     * equal to now.
     */
    private void addTimeSpentEntries(DataObject woDO, Long oldStatus) throws Exception {
        logger.log(Level.FINE,"addTimeSpentEntries starts ");
        Long woID = (Long)woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long siteId = (Long)woDO.getFirstValue("WorkOrder", "SITEID");
        Long slaId = (Long)woDO.getFirstValue("WorkOrder", "SLAID");
        Long statusId = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");
        long createdTime = (Long)woDO.getFirstValue("WorkOrder", "CREATEDTIME");
        long currentTime = new Long(System.currentTimeMillis());
        long dueByT = (Long)woDO.getFirstValue("WorkOrder", "DUEBYTIME");
        
        //In case of status becomes resolved/closed, put values in TIMESPENTONREQ and RESOLVEDTIME
        if(statusId != null && (statusId.equals(sdUtil.getStatusID("Resolved")) || statusId.equals(sdUtil.getStatusID("Closed")) ) )  {
            logger.log(Level.FINE,"timeSpent calc starts ");
            boolean updateDB = false;
            long timeSpent = 0l;
            // A single UpdateQuery on this work order collects the columns. It runs only if at
            // least one column was set.
            UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL);
            uq.setCriteria(c);
            if(oldStatus.equals(sdUtil.getStatusID("Resolved"))||oldStatus.equals(sdUtil.getStatusID("Closed")));
            else {
                timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, currentTime, woID, siteId, slaId);
               uq.setUpdateColumn("TIMESPENTONREQ", timeSpent); //No I18N
               updateDB = true;
            }
            if(sdUtil.getIsPending(oldStatus)) {
                uq.setUpdateColumn("RESOLVEDTIME", currentTime); //No I18N
                updateDB = true;
                if(statusId.equals(sdUtil.getStatusID("Closed"))) {
                    uq.setUpdateColumn("COMPLETEDTIME", currentTime);
                }
            }
            if(updateDB){
                ResourcesUtil.getInstance().update(uq);
                logger.log(Level.FINE,"timeSpent calc ends timeSpent:: "+timeSpent);
            }
        }	   
        
        // A stop-clock status with an SLA is handed to the SLA hold handling. Without one, moving
        // into it starts a RequestOnHold row now. A due-by time of 0 or less marks it as after overdue.
        if(sdUtil.getStatusStopClock(statusId)){//if status becomes onhold
            if(slaId!=null){
                WorkOrderUtil.getInstance().handleOnHoldTimeForSlaChange(woID,(dueByT<=0));
            }
            else if(!sdUtil.getStatusStopClock(oldStatus)){
                logger.log(Level.FINE,"reqHoldDO starts ");
                Row reqHoldRow = new Row("RequestOnHold");
                reqHoldRow.set("WORKORDERID", woID);
                reqHoldRow.set("STARTTIME", Long.valueOf(currentTime));
                if(dueByT <= 0l) {
                    reqHoldRow.set("ISAFTEROVERDUE", true);
                }
                DataObject reqHoldDO =  ResourcesUtil.getInstance().constructDataObject();
                reqHoldDO.addRow(reqHoldRow);
                ResourcesUtil.getInstance().add(reqHoldDO);
                logger.log(Level.FINE,"reqHoldDO ends :: reqHoldDO::"+reqHoldDO);
            }
        }
        
        // Moving from a stop-clock status to one that is not hands the request to the "unhold"
        // operation with the new status id.
        if(sdUtil.getStatusStopClock(oldStatus) && !sdUtil.getStatusStopClock(statusId)) {
            WorkOrderUtil.getInstance().requestHoldOperation(woDO,"unhold",null,statusId.toString());
        }
        
    }
    /**
     * For an unfinished request (completed time null or 0), a due time in the past that is above 0
     * sets overdue. Otherwise both overdue and escalated are cleared. For a finished request, a
     * due time after completion clears overdue, a due time above 0 at or before completion sets
     * it, and a due time of 0 or less leaves it. A pending status clears ISFCR.
     */
    private void checkOverdueFlagSetting(DataObject woDO) throws Exception {
        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long dueByTime = (Long)woDO.getFirstValue("WorkOrder", "DUEBYTIME");
        Long statusId = (Long)woDO.getFirstValue("WorkOrderStates","STATUSID");
        Long completedTime = (Long)woDO.getFirstValue("WorkOrder", "COMPLETEDTIME");
        
        // For example, DUEBYTIME 0 with no completion falls to the else branch, which clears
        // ISOVERDUE and ISESCALATED.
        if(completedTime == null || completedTime == 0l) {
            if(dueByTime <= System.currentTimeMillis() && dueByTime > 0l) {
                if(dueByTime > 0l) {
                    logger.log(Level.FINE,"ISOVERDUE is greater than 0");
                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                }
            }
            else {
                logger.log(Level.FINE,"dueByTime is greater than current time");
                wosRow.set("ISOVERDUE", Boolean.FALSE);
                wosRow.set("ISESCALATED", Boolean.FALSE);
            }
        }
        else {
            if(dueByTime > completedTime) {
                wosRow.set("ISOVERDUE", Boolean.FALSE);
            }
            else if(dueByTime > 0l) {
                wosRow.set("ISOVERDUE", Boolean.TRUE);
            }
        }
        if(sdUtil.getIsPending(statusId)) {
            wosRow.set("ISFCR", Boolean.valueOf(false));
        }
    }
    
    
    /**
     * Removes the approval notifications, approval flow, approval history and approval status of the request.
     */
    private void deleteIncidentApproval(Long woID) throws Exception {

        //to delete Workorder approval notification from notification table
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), woID, QueryConstants.EQUAL));
        sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
        // The subquery selects this request's notification ids, so the delete below can target
        // them with IN.
        DerivedColumn dc=new DerivedColumn("NOTIFICATIONID", sqImpl);

        // Only notifications of type REQ_APPROVAL or APPR_NOT are removed. Other notifications of
        // the request remain.
        Criteria delCri = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), dc, QueryConstants.IN);
            Criteria req_Approval_CRIT = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQ_APPROVAL", QueryConstants.EQUAL);
            req_Approval_CRIT = req_Approval_CRIT.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "APPR_NOT", QueryConstants.EQUAL));
            delCri = delCri.and(req_Approval_CRIT);
            
            ResourcesUtil.getInstance().delete(delCri);		 

        //To delete Approval Flow of Worrkorder from ApprovalStage
        	SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        	sqImpl1.setCriteria(new Criteria(Column.getColumn("ApprovalStageMapping","WORKORDERID"), woID, QueryConstants.EQUAL));
        	sqImpl1.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        	DerivedColumn dc1=new DerivedColumn("APPROVAL_STAGEID", sqImpl1);

        	// Removes every approval stage mapped to this work order through ApprovalStageMapping.
        	Criteria delCri1 = new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), dc1, QueryConstants.IN);
	    
        	ResourcesUtil.getInstance().delete(delCri1);

        	// History entries for approval operations (REQAPPROVAL, Approve, Reject) are deleted.
        	// Other history, including the UPDATE entry written during conversion, remains.
        	Criteria delWOHCri1 = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, QueryConstants.EQUAL);
        	delWOHCri1 = delWOHCri1.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"),new Object[]{"REQAPPROVAL", "Approve", "Reject"}, QueryConstants.IN));
        	ResourcesUtil.getInstance().delete(delWOHCri1);

        //To delete Approval Status od Workorder from WorkOrderStates
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
        uq.setCriteria(c);
        uq.setUpdateColumn("APPR_STATUSID",  null);
        ResourcesUtil.getInstance().update(uq);
    }
    
    /**
     * Clears ten classification columns but not STATUSID, so the current status survives unless
     * the template sets one.
     */
    private void setRequestFieldDetailsAsEmpty(Row woRow, Row wosRow) throws Exception {
        wosRow.set("CATEGORYID", null);
        wosRow.set("SUBCATEGORYID", null);
        wosRow.set("ITEMID", null);
        wosRow.set("PRIORITYID", null);
        wosRow.set("LEVELID", null);
        wosRow.set("IMPACTID", null);
        wosRow.set("IMPACTDETAILS", null);
        wosRow.set("URGENCYID", null);
        wosRow.set("REQUESTTYPEID", null);
        woRow.set("MODEID", null);
    }
    
	/**
	 * Walks every alias of WorkOrder_Fields and WorkOrder_Multi_Fields. The template field name is
	 * the table plus "_" plus the column, e.g. "WorkOrder_Fields_UDF_CHAR1". A field that is
	 * common and on the template keeps its value unless overwrite is on, and then only a non-blank
	 * template value replaces it. Every other field is set to null.
	 */
	private void handleCommonUDF(DataObject woDO, ArrayList newTemplateFields, String isFieldsOverwrite) throws Exception {
		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(null);
		String tableNames[] = { "WorkOrder_Fields", "WorkOrder_Multi_Fields" };
		for (Iterator udfIter = udfDO.getRows("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableNames, QueryConstants.IN)); udfIter.hasNext();) {
			Row columnAliasRow = (Row) udfIter.next();
			String tableName = (String) columnAliasRow.get("TABLENAME");
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			Boolean isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
			String templateFieldName = tableName + "_" + columnName;
			if (isCommon && WOTemplateUtil.getInstance().getFieldPosition(newTemplateFields, templateFieldName) >= 0) {
				if (!"on".equalsIgnoreCase(isFieldsOverwrite) && !"true".equalsIgnoreCase(isFieldsOverwrite)) {
					continue;
				}
				String fieldValue = WOTemplateUtil.getInstance().getFieldValue(newTemplateFields, templateFieldName);
				// A blank template value leaves the existing value in place even with overwrite
				// on.
				if (fieldValue != null && !fieldValue.trim().equals("")) {
					woDO.set(tableName, columnName, fieldValue);
				}
			} else {
				// Fields that are not common, or not on the new template, are cleared whatever the
				// overwrite flag says.
				woDO.set(tableName, columnName, null);
			}
		}
	}
}
