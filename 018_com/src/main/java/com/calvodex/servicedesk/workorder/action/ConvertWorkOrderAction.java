/*
 * Converts an existing work order into a service catalog request built from a chosen template and
 * service, as a Struts action that redirects to the work order view when done. `execute` loads the
 * work order's rows into one DataObject and, if asked, clears and reapplies the template's field
 * values. It then sets the catalog template, service, time and assignment columns, adds empty UDF
 * rows, and applies business rules, SLA and overdue flags. Template resources are added, the
 * DataObject is saved and template tasks are copied if asked. Only after that save do the history,
 * time-spent, CMDB count, approval, problem and notification steps run. The old status, owner,
 * service, queue and CI ids are captured before any change so those later steps can compare old
 * with new.
 */
package com.calvodex.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.HdCMDBUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;
import com.calvodex.servicedesk.utils.WorkOrderToCIUtil;
import com.calvodex.servicedesk.workorder.form.ConvertWorkOrderForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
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

public class ConvertWorkOrderAction extends Action
{

    private Logger logger = Logger.getLogger(ConvertWorkOrderAction.class.getName());

    /**
     * Returns the AuthError forward for users lacking ModifyRequests. Otherwise it always returns
     * a redirect to the view page, even when the work order lacks its WorkOrder or WorkOrderStates
     * rows and nothing is converted.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        // The permission check runs before the form is read, so an unauthorised call never parses
        // ids or loads the work order.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests"))
        {
            return mapping.findForward("AuthError");
        }

        ConvertWorkOrderForm convertForm = (ConvertWorkOrderForm) form;
        // `Long.parseLong` and `Long.valueOf` throw NumberFormatException on a null or non-numeric
        // id, which ends the action before anything is loaded or changed.
        Long woID = Long.parseLong(convertForm.getWorkOrderId());
        String newTemplateId = convertForm.getNewTemplateId();
        Long newTemplateIdLong = Long.valueOf(newTemplateId);
        String newServiceId = convertForm.getNewServiceId();
        Long newServiceIdLong = Long.valueOf(newServiceId);
        String isFieldsOverwrite = convertForm.getIsFieldsOverwrite();
        String isTasksOverwrite = convertForm.getIsTasksOverwrite();
        logger.log(Level.INFO, "Converting Workorder :: woID: {0} - newTemplateId: {1} - newServiceId: {2} - isFieldsOverwrite {3} isTasksOverwrite {4} ", new Object[]
        {
            woID, newTemplateId, newServiceId, isFieldsOverwrite, isTasksOverwrite
        });
        DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(woID);
        logger.log(Level.FINE, "Wo Personality DO:: " + woDO);
        ArrayList newTemplateFields = null;
        Iterator fdIter;
        FieldDetail fd;
        String fieldName;
        // Stays true unless the work order is already on a catalog template. When false, the
        // template, service, timing and assignment block is skipped and no empty UDF rows are
        // added.
        boolean isWoToSC = true;
        // Both rows are needed because the conversion reads and writes WorkOrder and
        // WorkOrderStates throughout; if either is missing, the whole conversion is skipped.
        if (woDO.containsTable("WorkOrder") && woDO.containsTable("WorkOrderStates"))
        {
            Row woRow = woDO.getFirstRow("WorkOrder");
            Row wosRow = woDO.getFirstRow("WorkOrderStates");

            Long templateID = (Long) woRow.get("TEMPLATEID");
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            // The CI ids, service, status and owner are read here, before any row is touched,
            // because `addCmdbEntries`, `addTimeSpentEntries`, `checkOverdueFlagSetting` and the
            // notifications compare them with the values after conversion.
            Long oldCIs[] = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            Long oldServiceId = (Long) woRow.get("SERVICEID");
            Long oldStatus = (Long) wosRow.get("STATUSID");
            Long oldOwnerID = (Long) wosRow.get("OWNERID");
            // Stays null unless field overwrite is on, the template carries a GROUPID and the work
            // order already has a queue row. A null value makes the group notification at the end
            // send the new-queue notice rather than the edit notice.
            Long oldQueueID = null;
            DataObject udfAliases = null;
            logger.log(Level.INFO, "Editing a Service Request :{0}", isCatalogTemplate);

            if (isCatalogTemplate)
            {
                isWoToSC = false;
            }

            // Get the UDF aliases of the new template
            udfAliases = getTemplateUDFAliasesDO(newTemplateIdLong);
            logger.log(Level.FINE, "udfAliases: {0}", udfAliases);
            // Accepts "on" from an HTML checkbox or "true", in any case; any other value,
            // including null, leaves the request's fields as they are.
            if (("on".equalsIgnoreCase(isFieldsOverwrite)) || ("true".equalsIgnoreCase(isFieldsOverwrite)))
            {
                newTemplateFields = ServiceTemplateUtil.getInstance().getTemplateFieldDetails(newTemplateId, "Technician");
                logger.log(Level.FINE, "newTemplateFields : {0}", newTemplateFields);
                // Clears the classification fields first, so any of them the template does not
                // supply end up null rather than keeping the old incident's values.
                setRequestFieldDetailsAsEmpty(woRow, wosRow);
                for (fdIter = newTemplateFields.iterator(); fdIter.hasNext();)
                {
                    fd = (FieldDetail) fdIter.next();
                    fieldName = fd.getName();
                    logger.log(Level.FINE, "fieldName : {0} fieldposition : {1}", new Object[]
                    {
                        fieldName, fd.getPosition()
                    });
                    // Only fields with a position of zero or more are applied; a position of -1
                    // leaves that field as it was after clearing.
                    if (fd.getPosition() > -1)
                    {
                        // The template's group goes into the separate WorkOrder_Queue row rather
                        // than WorkOrderStates. A null group value falls through to the next
                        // branch, which does not handle GROUPID.
                        if (fd.getName().equalsIgnoreCase("GROUPID") && (fd.getValue() != null))
                        {
                            if (woDO.containsTable("WorkOrder_Queue"))
                            {
                                Row woqRow = woDO.getFirstRow("WorkOrder_Queue");
                                oldQueueID = (Long) woqRow.get("QUEUEID");
                                logger.log(Level.FINE, "QUEUEID oldQueueID : {0} fd.getValue() : {1}", new Object[]
                                {
                                    oldQueueID, fd.getValue()
                                });

                                Long IDinNewTemplate = (Long) fd.getValue();
                                // The queue row is marked updated even when the id is unchanged,
                                // and `oldQueueID` keeps the pre-conversion value for the
                                // notification choice at the end.
                                if (!oldQueueID.equals(IDinNewTemplate))
                                {
                                    woqRow.set("QUEUEID", IDinNewTemplate);
                                }
                                woDO.updateRow(woqRow);
                            }
                            else
                            {
                                // With no queue row yet, a new one is added with the work order id
                                // and a creation time of now, and `oldQueueID` stays null.
                                Long workorderID = (Long) woRow.get("WORKORDERID");
                                Long IDinNewTemplate = (Long) fd.getValue();
                                Row woqRow = new Row("WorkOrder_Queue");
                                woqRow.set("WORKORDERID", workorderID);
                                woqRow.set("QUEUEID", IDinNewTemplate);
                                woqRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
                                logger.log(Level.FINE, "QUEUEID new row added ::" + woqRow);
                                woDO.addRow(woqRow);
                            }
                        }
                        else if (fd.getName().toLowerCase().indexOf("udf_") < 0)
                        {
                            setTemplateFieldDetails(woRow, wosRow, fd);
                        }
                    }
                }
            }

            /**
             * Trigger all the necessary functions as in Add
             */
            boolean assignTechAfterApproval = false;
            boolean istechAssignedByTAA = false;

            // Read after the template fields are applied, so a template STATUSID or TECHNICIANID
            // is already reflected in these values.
            Long ownerID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
            Long reqID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
            Long newStatusID = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");

            if (isWoToSC)
            {
                // The template id is parsed again from the string, giving the same value as
                // `newTemplateIdLong`.
                woRow.set("TEMPLATEID", new Long(newTemplateId));
                woRow.set("IS_CATALOG_TEMPLATE", Boolean.valueOf(true));
                woRow.set("SERVICEID", newServiceIdLong);
                wosRow.set("LAST_TECH_UPDATE", new Long(System.currentTimeMillis()));

                // A pending status zeroes the completed and resolved times, so a request reopened
                // by the conversion carries no stale completion.
                if (HdServiceDeskUtil.getInstance().getIsPending(newStatusID))
                {
                    woRow.set("COMPLETEDTIME", new Long(0));
                    woRow.set("RESOLVEDTIME", new Long(0));
                }
                // Time spent is zeroed unless the status is Resolved or Closed. For those two
                // statuses it is left for `addTimeSpentEntries` to compute after saving.
                if (!newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
                {
                    woRow.set("TIMESPENTONREQ", new Long(0));
                }

                // When the service assigns a technician only after approval, the owner and
                // assigned time are cleared. The local `ownerID` still holds the earlier value, so
                // the later checks on `assignTechAfterApproval` suppress the technician
                // notification.
                assignTechAfterApproval = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(new Long(newTemplateId), reqID);
                if (assignTechAfterApproval)
                {
                    wosRow.set("OWNERID", null);
                    wosRow.set("ASSIGNEDTIME", null);
                }
                else if (TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests())
                {
                    logger.log(Level.FINE, "isTAAEnabledForServiceRequests is true and going to apply TAA");
                    // Auto-assignment runs as for a new request. On success the owner is re-read,
                    // so the notifications and history use the technician it picked.
                    if (WorkOrderUtil.getInstance().applyTechAutoAssign(woDO, "ADD"))
                    {
                        istechAssignedByTAA = true;
                        ownerID = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
                        logger.log(Level.FINE, "ownerid changed by TAA to :: " + ownerID);
                    }
                }
                else if (ownerID != null)
                {
                    // With an owner kept from the request or template and round-robin
                    // auto-assignment enabled, the owner's last-assigned record is refreshed so
                    // the rotation counts this request.
                    boolean isTAAEnabled = TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled();
                    String taaModel = TechAutoAssignUtil.getInstance().getTAAModel();
                    if (isTAAEnabled && (taaModel.equals("Round Robin")))
                    {
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(ownerID);
                    }
                }

            }

            // Both rows are marked updated even when the conversion block was skipped, because the
            // field-overwrite step may already have changed them.
            woDO.updateRow(woRow);
            woDO.updateRow(wosRow);

            // Runs after SERVICEID is set above, so its fallback lookup of the service table uses
            // the new service.
            handleUDF(woDO, udfAliases, isWoToSC);

            // Business rules run on the converted DataObject before saving, and any notifications
            // they return are sent for this work order.
            Hashtable ruleNotificationList = WorkOrderUtil.getInstance().applyBusinessRule(woDO);
            WorkOrderUtil.getInstance().checkAndSendBRNotification(ruleNotificationList, woID);
            //Add entry for dueTime calculation if this request has SLA
            woDO = WorkOrderUtil.getInstance().getSLAID(woDO);
            // Must run before the save on the following lines, since it only sets ISOVERDUE and
            // ISESCALATED on the in-memory WorkOrderStates row.
            checkOverdueFlagSetting(woDO, oldStatus);
            // The history is built in its own DataObject and is added only after the work order
            // itself has been saved.
            DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID", woID);
            historyRow.set("OPERATIONOWNERID", HdServiceDeskUtil.getInstance().getUserId());
            historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
            historyRow.set("OPERATION", "UPDATE");
            historyRow.set("DESCRIPTION", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.convertrequest.incidenttoservice1"));

            historyDO.addRow(historyRow);
            WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO);
            if (istechAssignedByTAA)
            {
                Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                historyDO.addRow(woHistoryDiffRow);
            }
            // Runs after the optional TECHAUTOASSIGN diff row is added, so every
            // WorkOrderHistoryDiff row, including that one, points at the single history row.
            historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));

            // Add resources to sr
            JSONObject catResJson = ServiceCatalogUtil.getInstance().getServiceResources(new Long(newTemplateId));
            // The catalog's resource list is read for the new template and its rows are added to
            // the same DataObject, so they are written with the work order by the save below.
            woDO = addResourcesToSRFromJSON(woID, woDO, catResJson);

            // Persists every row change made above in one call; the steps after this one write
            // directly or through their own DataObjects.
            WorkOrderUtil.getInstance().update(woDO);

            if (("on".equalsIgnoreCase(isTasksOverwrite)) || ("true".equalsIgnoreCase(isTasksOverwrite)))
            {
                logger.log(Level.FINE, "isTasksOverwrite is on ");
                // Template tasks are copied only when that option is "on" or "true" and the
                // template has at least one task.
                String[] taskIds = TemplateTaskUtils.getInstance().getTemplateTasksAsString(newTemplateId);
                if ((taskIds != null) && (taskIds.length > 0))
                {
                    ArrayList tasksList = new ArrayList(Arrays.asList(taskIds));
                    logger.log(Level.FINE, "tasksList :: " + tasksList);
                    String tasksCreationResult = TemplateTaskUtils.getInstance().createReq_TempTaskToRequest(woID.toString(), tasksList, newTemplateIdLong);
                    // The dependency warning goes to the session only for technicians; other user
                    // types get no message when task dependencies could not be created.
                    if ("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
                    {
                        if ("dependencyCreationFailed".equals(tasksCreationResult))
                        {
                            HdServiceDeskUtil.addWarningMessageToSession(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.create.fromtemplate.taskdependency.cannotcreate"));
                        }
                    }
                }
            }
            historyDO = ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
            // These run after the save because they compare the stored new status, service and CIs
            // with the old values captured at the start.
            addTimeSpentEntries(woDO, oldStatus);
            addCmdbEntries(woDO, oldStatus, oldServiceId, oldCIs);
            // Approval records of the previous request are removed before the service's own
            // approvals are set up, so the two sets do not mix.
            deleteIncidentApproval(woID);
            //set service approval if template-service has approvals
            setServiceApproval(woDO);
            Boolean hasProblem = (Boolean) woDO.getFirstValue("WorkOrder", "HASPROBLEM");
            // Problem links are only removed when the work order is flagged as linked to a
            // problem.
            if (hasProblem)
            {
                logger.log(Level.FINE, "Going to do problem dissociation.");
                //remove the dependency with problem
                problemDissociation(woID);
            }

            // The technician is notified unless assignment waits for approval or the new status is
            // Closed.
            if ((ownerID != null) && !assignTechAfterApproval && !newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
            {
                logger.log(Level.FINE, "Notification:: woID" + woID + " ownerID:" + ownerID);
                WorkOrderUtil.getInstance().notifyOnRequest(woID, ownerID, "Technician", woDO);
            }
            // The requester is told of the assignment only when the owner differs from the one
            // before conversion. For example, an owner of 7 before and 9 after sends it, while 7
            // and 7 does not.
            if ((ownerID != null) && !ownerID.equals(oldOwnerID))
            {
                WorkOrderUtil.getInstance().notifyOnRequest(woID, reqID, "RequestAssignReqrNotify", woDO);
            }
            //notify the group the request belongs to
            if ((woDO != null) && woDO.containsTable("WorkOrder_Queue") && !newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
            {
                try
                {
                    Row woqRow = woDO.getFirstRow("WorkOrder_Queue");
                    Long newQueueID = (Long) woqRow.get("QUEUEID");
                    if (!newQueueID.equals(oldQueueID))
                    {
                        QueueUtil.getInstance().checkAndSendQNotification(woID);
                    }
                    else
                    {
                        QueueUtil.getInstance().checkAndSendQEditNotification(woID);
                    }
                }
                catch (Exception ex)
                {
                    String msg = "";
                    if (request != null)
                    {
                        msg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.systemerrorlog.notifiaction.failed.exception");
                    }
                    logger.log(Level.SEVERE, msg, ex);
                    try
                    {
                        HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", msg, "");
                    }
                    catch (Exception se)
                    {
                        logger.log(Level.SEVERE, "Exception while trying to log error, that occured when trying to send notification to group members, when a request is converted to SC and added to the group.", se);
                    }
                }

            }

            logger.log(Level.INFO, "Workorder {0}  converted successfully.", new Object[]
            {
                woID
            });
        }

        // A redirect, rather than a forward, sends the browser to the view page with the work
        // order id in the query string.
        ActionForward forward = new ActionForward();
        forward.setPath("/WorkOrder.do?woMode=viewWO&woID=" + woID.toString());
        forward.setRedirect(true);
        return forward;
    }

    /**
     * Handles approval of the service used for the incident/service
     */
    private void setServiceApproval(DataObject woDO) throws Exception
    {
        // Adds the service's approvals to the converted request and then calls `stopTimer` for the
        // work order. `stopTimer` runs on every call, whether or not an approval was added.
        logger.log(Level.FINE, "setServiceApproval starts - woDO:: {0}", woDO);
        ApprovalUtil.getInstance().addServiceApproval(woDO, null);
        Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        logger.log(Level.FINE, "setServiceApproval making status to onhold - woID:: {0}", woID);
        WorkOrderUtil.getInstance().stopTimer(woID);
    }

    /**
     * Clears all approval state left from the incident. It deletes approval notifications and
     * approval stages linked to the work order, deletes approve/reject history entries, and sets
     * the approval status to null.
     */
    private void deleteIncidentApproval(Long woID) throws Exception
    {

        // This subquery collects the NOTIFICATIONID values tied to the work order through
        // Notify_WorkOrder. The delete criteria below match Notification rows against it.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
        sqImpl.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), woID, 0));
        sqImpl.addSelectColumn(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"));
        DerivedColumn column = new DerivedColumn("NOTIFICATIONID", sqImpl);
        Criteria delCri = new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), column, 8);
        // Only the notification types REQ_APPROVAL and APPR_NOT are combined into the delete, so
        // other notifications of the work order are kept.
        Criteria req_Approval_CRIT = new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "REQ_APPROVAL", 0);
        req_Approval_CRIT = req_Approval_CRIT.or(new Criteria(Column.getColumn("Notification", "NOTIFICATIONTYPE"), "APPR_NOT", 0));
        delCri = delCri.and(req_Approval_CRIT);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delCri);

        // Approval stages are reached through ApprovalStageMapping by work order id, the same way
        // as the notifications above.
        SelectQueryImpl sqImpl1 = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sqImpl1.setCriteria(new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woID, 0));
        sqImpl1.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        DerivedColumn column1 = new DerivedColumn("APPROVAL_STAGEID", sqImpl1);
        Criteria delCri1 = new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), column1, 8);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delCri1);
        // History entries for the operations REQAPPROVAL, Approve and Reject of this work order
        // are removed with the approvals they describe.
        Criteria delWOHCri1 = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woID, 0);
        delWOHCri1 = delWOHCri1.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), new Object[]
        {
            "REQAPPROVAL", "Approve", "Reject"
        }, 8));
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delWOHCri1);
        // The approval status is cleared with a direct update on WorkOrderStates, since the work
        // order's DataObject was already saved.
        UpdateQuery uq = new UpdateQueryImpl("WorkOrderStates");
        Criteria c = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, 0);
        uq.setCriteria(c);
        uq.setUpdateColumn("APPR_STATUSID", null);
        DataAccessUtil.getInstance().update(uq);
    }

    /**
     * Reads the problem id linked to the work order from ProblemToIncidentMapping and dissociates
     * this one work order from it, acting as the current user.
     */
    private void problemDissociation(Long woID) throws Exception
    {
        Criteria c = new Criteria(Column.getColumn("ProblemToIncidentMapping", "WORKORDERID"), woID, 0);
        Long problemID = (Long) DBUtilities.getInstance().getResultObject("ProblemToIncidentMapping", c, "PROBLEMID");
        logger.log(Level.FINE, "problemDissociation - problemID::" + problemID);
        ProblemManagementUtil.getInstance().dissociateIncidentsFromProblem(problemID.toString(), new String[]
        {
            woID.toString()
        }, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Copies one template field onto the matching column, comparing the names without regard to
     * case. TECHNICIANID goes to OWNERID and EMAILCC to EMAIL_CC; MODEID and SITEID go to the
     * WorkOrder row and the rest to WorkOrderStates. Unlisted names are ignored.
     */
    private void setTemplateFieldDetails(Row woRow, Row wosRow, FieldDetail fd) throws Exception
    {
        if (fd.getName().equalsIgnoreCase("CATEGORYID"))
        {
            Long IDinDB = (Long) wosRow.get("CATEGORYID");
            Long IDinNewTemplate = (Long) fd.getValue();
            // Sets the column whenever the two values differ, including when the template value is
            // null. For example, a stored CATEGORYID of 5 with a template value of null becomes
            // null, and a stored null with 12 becomes 12.
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("CATEGORYID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("SUBCATEGORYID"))
        {
            Long IDinDB = (Long) wosRow.get("SUBCATEGORYID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("SUBCATEGORYID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("ITEMID"))
        {
            Long IDinDB = (Long) wosRow.get("ITEMID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("ITEMID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("TECHNICIANID"))
        {
            // The template's technician field is stored as the request owner, so it feeds the
            // `ownerID` later used for auto-assignment and notifications.
            Long IDinDB = (Long) wosRow.get("OWNERID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("OWNERID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("STATUSID"))
        {
            Long IDinDB = (Long) wosRow.get("STATUSID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("STATUSID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("PRIORITYID"))
        {
            Long IDinDB = (Long) wosRow.get("PRIORITYID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("PRIORITYID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("LEVELID"))
        {
            Long IDinDB = (Long) wosRow.get("LEVELID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("LEVELID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("IMPACTID"))
        {
            Long IDinDB = (Long) wosRow.get("IMPACTID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("IMPACTID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("IMPACTDETAILS"))
        {
            String IDinDB = (String) wosRow.get("IMPACTDETAILS");
            String IDinNewTemplate = (String) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("IMPACTDETAILS", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("URGENCYID"))
        {
            Long IDinDB = (Long) wosRow.get("URGENCYID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("URGENCYID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("REQUESTTYPEID"))
        {
            Long IDinDB = (Long) wosRow.get("REQUESTTYPEID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("REQUESTTYPEID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("EMAILCC"))
        {
            // Matched on EMAILCC but stored in EMAIL_CC. It is not cleared by
            // `setRequestFieldDetailsAsEmpty`, so the old value survives unless the template
            // supplies one.
            String IDinDB = (String) wosRow.get("EMAIL_CC");
            String IDinNewTemplate = (String) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                wosRow.set("EMAIL_CC", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("MODEID"))
        {
            // MODEID and SITEID are WorkOrder columns, unlike the other fields here, which live on
            // WorkOrderStates.
            Long IDinDB = (Long) woRow.get("MODEID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                woRow.set("MODEID", IDinNewTemplate);
            }
        }
        else if (fd.getName().equalsIgnoreCase("SITEID"))
        {
            Long IDinDB = (Long) woRow.get("SITEID");
            Long IDinNewTemplate = (Long) fd.getValue();
            if ((((IDinDB == null) && (IDinNewTemplate != null)) || ((IDinDB != null) && !IDinDB.equals(IDinNewTemplate))))
            {
                woRow.set("SITEID", IDinNewTemplate);
            }
        }
    }

    /**
     * Adds empty rows for the catalog field table and the service's own field table when
     * converting and no ServiceCatalog_Fields row exists yet. This gives the service request rows
     * for its UDF values.
     */
    private void handleUDF(DataObject woDO, DataObject udfAliases, boolean isWoToSC) throws Exception
    {
        Row woRow = woDO.getFirstRow("WorkOrder");
        Long workorderID = (Long) woRow.get("WORKORDERID");
        // The table name is taken from the template's alias rows selected by this criteria. If
        // none is found, the service table of the work order's SERVICEID, already set to the new
        // service by `execute`, is used instead.
        Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", 1);
        String serviceCattable = (String) udfAliases.getValue("ColumnAliases", "TABLENAME", crit);
        logger.log(Level.FINE, "serviceCattable:: " + serviceCattable);
        if (serviceCattable == null)
        {
            Long serviceId = (Long) woDO.getFirstValue("WorkOrder", "SERVICEID");
            serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
            logger.log(Level.FINE, "serviceCattable recaught:: " + serviceCattable);
        }

        // Skipped for a work order already on a catalog template, or one that already has catalog
        // field rows, so existing UDF values are not duplicated.
        if (isWoToSC && !woDO.containsTable("ServiceCatalog_Fields"))
        {
            logger.log(Level.FINE, "To add an empty row for both SERVICECATALOG_FIELDS.TABLE and Servicereq_ table");
            Row scfRow = new Row("ServiceCatalog_Fields");
            scfRow.set("WORKORDERID", workorderID);
            woDO.addRow(scfRow);
            Row serviceRow = new Row(serviceCattable);
            serviceRow.set("WORKORDERID", workorderID);
            woDO.addRow(serviceRow);
        }
    }

    /**
     * A catalog template yields the aliases of ServiceCatalog_Fields and its parent service's
     * table. Any other template, including one missing from the list, yields WorkOrder_Fields. It
     * logs and rethrows any exception from the query.
     */
    private DataObject getTemplateUDFAliasesDO(Long templateId) throws Exception
    {

        DataObject udfAliasesDO = null;
        List tableNames = new ArrayList();
        tableNames.add("ColumnAliases");
        // The catalog flag and parent service come from the template list that
        // `getTemplatesDO(true)` returns, looked up by template id.
        DataObject servDO = ServiceCatalogUtil.getInstance().getTemplatesDO(true);
        Criteria sercrit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
        boolean isCatalog = false;
        if (servDO != null)
        {
            Row servRow = servDO.getRow("RequestTemplate_List", sercrit);
            if (servRow != null)
            {
                isCatalog = ((Boolean) servRow.get("IS_CATALOG_TEMPLATE")).booleanValue();
            }
        }
        try
        {
            // Every column of the matching alias rows is selected, so `handleUDF` can read
            // TABLENAME from the result.
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria c = null;
            if (isCatalog)
            {
                Long serviceId = (Long) servDO.getRow("RequestTemplate_List", sercrit).get("PARENT_SERVICE");
                String serviceCattable = ServiceCatalogUtil.getInstance().getServiceTable(serviceId);
                c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "ServiceCatalog_Fields", 2);
                c = c.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), serviceCattable, 2));
            }
            else
            {
                c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 2);
            }
            sql.setCriteria(c);
            udfAliasesDO = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE, "TemplateUDFAliasesDO : {0}", udfAliasesDO);
        }
        catch (Exception daobExp)
        {
            logger.log(Level.SEVERE, "---->>>>> exception in initializing daob Data object", daobExp);
            throw daobExp;
        }
        return udfAliasesDO;
    }

    /**
     * Adds a requested WO_Resources row for each resource in the catalog JSON, plus an empty
     * answer row for each of its questions. It returns the same DataObject it was given.
     */
    private DataObject addResourcesToSRFromJSON(Long woID, DataObject woDO, JSONObject serviceResources) throws Exception
    {
        logger.log(Level.FINE, "addResourcesToSRFromJSON starts");
        // The JSON must hold a "resources" array. Each entry needs a numeric "id" string and a
        // "questions" array whose items carry "qid" and "answerType", or org.json throws
        // JSONException.
        JSONArray resList = serviceResources.getJSONArray("resources");
        logger.log(Level.FINE, "addResourcesToSRFromJSON resList::" + resList);
        if (resList.length() > 0)
        {
            for (int i = 0; i < resList.length(); i++)
            {
                JSONObject resourceJSON = resList.getJSONObject(i);
                logger.log(Level.FINE, "addResourcesToSRFromJSON resourceJSON::" + resourceJSON);
                Long resId = Long.parseLong(resourceJSON.getString("id"));
                logger.log(Level.FINE, "addResourcesToSRFromJSON resId::" + resId);

                Row woResRow = new Row("WO_Resources");
                woResRow.set("WOID", woID);
                woResRow.set("RESOURCEID", resId);
                woResRow.set("REQUESTED", Boolean.valueOf(true));
                woDO.addRow(woResRow);
                logger.log(Level.FINE, "addResourcesToSRFromJSON woResRow::" + woResRow);

                JSONArray quesList = resourceJSON.getJSONArray("questions");
                logger.log(Level.FINE, "addResourcesToSRFromJSON quesList::" + quesList);
                ArrayList mappingList = new ArrayList();
                if (quesList.length() > 0)
                {
                    for (int j = 0; j < quesList.length(); j++)
                    {
                        JSONObject questionJson = quesList.getJSONObject(j);
                        String qid = questionJson.getString("qid");
                        questionJson.getString("answerType");
                        logger.log(Level.FINE, "addResourcesToSRFromJSON questionJson::" + questionJson);
                        logger.log(Level.FINE, "addResourcesToSRFromJSON qid::" + qid);
                        Row resQARow = new Row("ResourcesQAMapping");
                        // Each answer row takes the UID of its resource row as MAPPINGID, tying
                        // the answers to that resource within this DataObject.
                        resQARow.set("MAPPINGID", woResRow.get("UID"));
                        resQARow.set("QUESTIONID", questionJson.getString("qid"));
                        // Simple and select questions get the literal four-letter string "null" as
                        // their answer and text questions get an empty string. Any other answer
                        // type adds no row.
                        if ((questionJson.getString("answerType").equalsIgnoreCase("simple")) || (questionJson.getString("answerType").equalsIgnoreCase("select")))
                        {
                            resQARow.set("ANSWER", "null");
                            logger.log(Level.FINE, "addResourcesToSRFromJSON answer is null resQARow::" + resQARow);
                            woDO.addRow(resQARow);
                        }
                        else if (questionJson.getString("answerType").equalsIgnoreCase("text"))
                        {
                            resQARow.set("ANSWER", "");
                            logger.log(Level.FINE, "addResourcesToSRFromJSON resQARow::" + resQARow);
                            woDO.addRow(resQARow);
                        }
                    }
                }
            }

        }
        logger.log(Level.FINE, "addResourcesToSRFromJSON woDO::" + woDO);
        return woDO;
    }

    /**
     * Keeps CMDB request counts on services and CIs in step with the conversion, and only when
     * CMDB is enabled. Counts change only while a request is pending, so each pending/not-pending
     * transition adds or removes this request's counts.
     */
    private void addCmdbEntries(DataObject woDO, Long oldStatus, Long oldServiceId, Long oldCIs[]) throws Exception
    {
        if (HdServiceDeskUtil.getInstance().isCMDBEnabled())
        {
            Long newCIs[] = WorkOrderToCIUtil.getInstance().getAssociatedCIIDs(woDO);
            Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            Long serviceId = (Long) woDO.getFirstValue("WorkOrder", "SERVICEID");
            Boolean isNewStatusPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
            Boolean isOldStatusPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatus);
            Boolean isServiceChanged = WorkOrderUtil.getInstance().isFieldChanged(oldServiceId, serviceId);
            Boolean isCIAssociationChanged = WorkOrderToCIUtil.getInstance().isCIAssociationChanged(oldCIs, newCIs);
            // Leaving a pending status removes the request from the old service and old CI counts.
            if (isOldStatusPending && !isNewStatusPending)
            {
                if (oldServiceId != null)
                {
                    HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                }
                if (oldCIs != null)
                {
                    HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                }
            }
            else if (isOldStatusPending && isNewStatusPending)
            {
                if (isServiceChanged)
                {
                    if (oldServiceId != null)
                    {
                        HdCMDBUtil.getInstance().decrementCount(oldServiceId, "Request", "service");
                    }
                    if (serviceId != null)
                    {
                        HdCMDBUtil.getInstance().incrementCount(serviceId, "Request", "service");
                    }
                }
                if (isCIAssociationChanged)
                {
                    if (oldCIs != null)
                    {
                        HdCMDBUtil.getInstance().decrementCount(oldCIs, "Request");
                    }
                    if (newCIs != null)
                    {
                        HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                    }
                }
            }
            else if (!isOldStatusPending && isNewStatusPending)
            {
                if (newCIs != null)
                {
                    HdCMDBUtil.getInstance().incrementCount(newCIs, "Request");
                }
                if (serviceId != null)
                {
                    HdCMDBUtil.getInstance().incrementCount(serviceId, "Request", "service");
                }
            }
        }
    }

    /**
     * Records timing effects of the status change after the work order is saved. It writes time
     * spent, resolved and completed times with a direct update, and opens or closes an on-hold
     * entry when the status enters or leaves a stop-clock state.
     */
    private void addTimeSpentEntries(DataObject woDO, Long oldStatus) throws Exception
    {
        logger.log(Level.FINE, "addTimeSpentEntries starts ");
        Long woID = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long siteId = (Long) woDO.getFirstValue("WorkOrder", "SITEID");
        Long slaId = (Long) woDO.getFirstValue("WorkOrder", "SLAID");
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        long createdTime = (Long) woDO.getFirstValue("WorkOrder", "CREATEDTIME");
        long currentTime = new Long(System.currentTimeMillis());
        long dueByT = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
        // Only a new status of Resolved or Closed leads to the time-spent and resolution update.
        if (statusId != null && (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) || statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))))
        {
            logger.log(Level.FINE, "timeSpent calc starts ");
            boolean updateDB = false;
            long timeSpent = 0;
            UpdateQuery uq = new UpdateQueryImpl("WorkOrder");
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, 0);
            uq.setCriteria(c);
            // Time spent is computed from creation to now only when the old status was neither
            // Resolved nor Closed, so converting a request that was already resolved keeps its
            // recorded time.
            if (!oldStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Resolved")) && !oldStatus.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
            {
                timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, currentTime, woID, siteId, slaId);
                uq.setUpdateColumn("TIMESPENTONREQ", timeSpent);
                updateDB = true;
            }
            // Coming from a pending status records now as the resolved time, and as the completed
            // time too when the new status is Closed.
            if (HdServiceDeskUtil.getInstance().getIsPending(oldStatus))
            {
                uq.setUpdateColumn("RESOLVEDTIME", currentTime);
                updateDB = true;
                if (statusId.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
                {
                    uq.setUpdateColumn("COMPLETEDTIME", currentTime);
                }
            }
            // The update query runs only if at least one column was set; a Closed-to-Resolved
            // change, for example, sets nothing.
            if (updateDB)
            {
                DataAccessUtil.getInstance().update(uq);
                logger.log(Level.FINE, "timeSpent calc ends timeSpent:: " + timeSpent);
            }
        }
        // Moving into a stop-clock status opens a RequestOnHold entry. A DUEBYTIME of 0 or less
        // flags it ISAFTEROVERDUE.
        if (HdServiceDeskUtil.getInstance().getStatusStopClock(statusId) && !HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatus))
        {
            logger.log(Level.FINE, "reqHoldDO starts ");
            Row reqHoldRow = new Row("RequestOnHold");
            reqHoldRow.set("WORKORDERID", woID);
            reqHoldRow.set("STARTTIME", Long.valueOf(currentTime));

            if (dueByT <= 0)
            {
                reqHoldRow.set("ISAFTEROVERDUE", Boolean.valueOf(true));
            }
            DataObject reqHoldDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            reqHoldDO.addRow(reqHoldRow);
            ResourcesUtil.getInstance().add(reqHoldDO);
            logger.log(Level.FINE, "reqHoldDO ends :: reqHoldDO::" + reqHoldDO);
        }
        // Leaving a stop-clock status ends the hold through `requestHoldOperation` with "unhold"
        // and the new status id.
        if (HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatus) && !HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))
        {
            WorkOrderUtil.getInstance().requestHoldOperation(woDO, "unhold", null, statusId.toString());
        }
    }

    /**
     * Sets ISOVERDUE, and sometimes ISESCALATED, on the in-memory WorkOrderStates row from the due
     * time. `execute` saves these values afterwards.
     */
    private void checkOverdueFlagSetting(DataObject woDO, Long oldStatus) throws Exception
    {

        Row wosRow = woDO.getFirstRow("WorkOrderStates");
        Long dueByTime = (Long) woDO.getFirstValue("WorkOrder", "DUEBYTIME");
        Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
        // When both statuses stop the clock, the flag is decided by the completed time. With
        // DUEBYTIME 1000 and COMPLETEDTIME 1500 it is overdue; with 2000 and 1500 it is not; a
        // completed time of 0 or null leaves the flag alone.
        if (HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatus) && HdServiceDeskUtil.getInstance().getStatusStopClock(statusId))
        {
            logger.log(Level.FINE, "both status timer are stopped");
            Long completedTime = (Long) woDO.getFirstValue("WorkOrder", "COMPLETEDTIME");
            if ((completedTime != null) && (completedTime != 0))
            {
                if (dueByTime > completedTime)
                {
                    wosRow.set("ISOVERDUE", Boolean.FALSE);
                }
                else
                {
                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                }
            }
        }
        else if (dueByTime > System.currentTimeMillis())
        {
            logger.log(Level.FINE, "dueByTime is greater than current time");
            wosRow.set("ISOVERDUE", Boolean.FALSE);
            wosRow.set("ISESCALATED", Boolean.FALSE);
        }
        else if (dueByTime > 0)
        {
            logger.log(Level.FINE, "ISOVERDUE is greater than 0");
            wosRow.set("ISOVERDUE", Boolean.TRUE);
        }
    }

    /**
     * Clears the classification fields before template values are applied. OWNERID, STATUSID,
     * SITEID and EMAIL_CC are not cleared here, so they keep their values unless the template
     * supplies its own.
     */
    private void setRequestFieldDetailsAsEmpty(Row woRow, Row wosRow) throws Exception
    {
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

}
