/*
 * Handles the assign screen for one request: a technician picking the request up, saving a new
 * technician and group, or showing the assign form with its choices. Every call first needs the
 * ModifyRequests permission and then runs the parent action. The "pickup" parameter is checked
 * first, then "update", then "woID", so at most one branch runs. The update branch edits the
 * loaded request record, may run technician auto-assignment, recalculates the SLA, saves, writes a
 * history record from what changed, and sends notifications based on that history. The display
 * branch fills the form and puts technician and group lists into the request.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.helpdesk.form.AssignRequestForm;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechAutoAssignUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AssignRequestAction extends CommonAction
{
    private java.util.logging.Logger logger = Logger.getLogger(AssignRequestAction.class.getName());

    /**
     * Returns the "AuthError" forward when a permission is missing, a forward to the request view
     * after a pickup or update, and "showAssignForm" otherwise.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // This gate runs before any parameter is read, so no branch runs for a user without
        // ModifyRequests.
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests"))
        {
            return mapping.findForward("AuthError");
        }
        try
        {
            // An exception from the parent action is printed and processing continues with the
            // code below.
            super.execute(mapping, form, request, response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        SDResourceBundle bundle = new SDResourceBundle(request);
        logger.log(Level.INFO, "Form passed is {0}", form);
        request.setAttribute("tabName", bundle.getString("sdp.header.requests"));
        AssignRequestForm f = (AssignRequestForm) form;
        // Branch order follows these parameters: "pickup" wins over "update", which wins over a
        // plain "woID".
        String woid = request.getParameter("woID");
        String update = request.getParameter("update");
        String pickedUp = request.getParameter("pickup");
        logger.log(Level.FINE, "pickedUp : " + pickedUp);
        // The logged-in user becomes the owner on pickup, and on update is compared with the new
        // technician to decide whether to notify that technician.
        Long uID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
        if (pickedUp != null)
        {
            // Picking up a request also needs AssigningTechnician on top of ModifyRequests.
            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician"))
            {
                return mapping.findForward("AuthError");
            }
            // The id is passed as a one-element array; the outcome comes back only through the
            // request attributes read just below.
            WorkOrderUtil.getInstance().setOwnerForRequest(uID, new String[]
            {
                woid
            }, request, "pickUp");
            // The on-leave warning is checked before the failure for a restricted technician, and
            // success is shown only when neither attribute is set.
            if (request.getAttribute("onLeaveAssignedWOids") != null)
            {
                String msg = bundle.getString("sdp.request.leave.pickup.infomsg");
                HdServiceDeskUtil.addWarningMessageToSession(request, msg);
            }
            else if (request.getAttribute("notAssignedWOids") != null)
            {
                String msg = bundle.getString("sdp.requests.listaction.pickupfailureforrestrictedtech", new Object[]
                {
                    request.getAttribute("notAssignedWOids").toString()
                });
                HdServiceDeskUtil.addFailureMessage(request, msg, Boolean.FALSE);
            }
            else
            {
                String msg = bundle.getString("sdp.requests.viewrequest.pickupsuccessmsg");
                HdServiceDeskUtil.addSuccessMessageToSession(request, msg);
            }
            // Appends view parameters to the "pickUp" path, e.g. woID "42" gives that path plus
            // "?woMode=viewWO&woID=42".
            ActionForward af = mapping.findForward("pickUp");
            String path = af.getPath();
            path += "?woMode=viewWO&woID=" + woid.toString();
            logger.log(Level.FINE, "new path is " + path);
            ActionForward newAf = new ActionForward(path);
            return newAf;
        }
        logger.log(Level.INFO, "---->>>>> update {0}", update);
        if (update != null)
        {
            try
            {
                // woid is parsed here, so a missing or non-numeric id throws and ends in the
                // failure message below. The old owner is kept so later steps can compare it with
                // the owner after the edit.
                DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woid));
                logger.log(Level.FINE, "Existing DO : {0}", woDO);
                Row woRow = woDO.getFirstRow("WorkOrder");
                Row wosRow = woDO.getFirstRow("WorkOrderStates");
                Long techIDOld = (Long) wosRow.get("OWNERID");
                String tech = f.getTechnician();
                Long duebytime = (Long) woRow.get("DUEBYTIME");
                // A technician of null or "0" means unassign: the owner is cleared and the
                // assigned time is set to 0.
                if (tech == null || tech.equals("0"))
                {
                    logger.log(Level.INFO, "---->>>>> removing technician");
                    wosRow.set("OWNERID", null);
                    wosRow.set("ASSIGNEDTIME", new Long(0));
                    woDO.updateRow(wosRow);
                }
                else
                {
                    // The row changes only when the technician differs, and AssigningTechnician is
                    // checked only then; e.g. old owner 5 with form value "5" needs no permission
                    // and changes nothing.
                    if (techIDOld == null || ((techIDOld != null) && !techIDOld.equals(new Long(tech))))
                    {
                        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician"))
                        {
                            return mapping.findForward("AuthError");
                        }
                        logger.log(Level.INFO, "---->>>>> Changing Technician to {0}", tech);
                        wosRow.set("OWNERID", new Long(tech));
                        wosRow.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                        woDO.updateRow(wosRow);
                    }
                }
                // Three cases: an existing queue row with group null or "0" is deleted, an
                // existing row with another group gets the new queue, a fresh created time and a
                // cleared escalation flag, and no row plus a real group adds a new row.
                Long oldGroupID = null;
                String group = f.getGroup();
                if (woDO.containsTable("WorkOrder_Queue"))
                {
                    oldGroupID = (Long) woDO.getFirstValue("WorkOrder_Queue", "QUEUEID");
                    if (group == null || group.equals("0"))
                    {
                        logger.log(Level.INFO, "---->>>>> Removing group");
                        woDO.deleteRows("WorkOrder_Queue", new Criteria(Column.getColumn("WorkOrder_Queue", "WORKORDERID"), woRow.get("WORKORDERID"), 0));
                    }
                    else
                    {
                        // A non-numeric group throws NumberFormatException, which the catch below
                        // turns into the failure message.
                        if (!(oldGroupID.equals(new Long(group))))
                        {
                            logger.log(Level.INFO, "---->>>>> chaging group");
                            woDO.set("WorkOrder_Queue", "QUEUEID", new Long(group));
                            woDO.set("WorkOrder_Queue", "CREATEDTIME", new Long(System.currentTimeMillis()));
                            woDO.set("WorkOrder_Queue", "ISESCALATED", new Boolean(false));
                        }
                    }
                }
                else
                {
                    if (group != null && !group.equals("0"))
                    {
                        logger.log(Level.INFO, "---->>>>> setting new group");
                        Row qrow = new Row("WorkOrder_Queue");
                        qrow.set("QUEUEID", new Long(group));
                        qrow.set("WORKORDERID", woRow.get("WORKORDERID"));
                        qrow.set("CREATEDTIME", new Long(System.currentTimeMillis()));
                        woDO.addRow(qrow);
                    }
                }

                /**
                 * *****CHECKING WHETHER TECH ASSIGNMENT RULE PRODUCES ANY
                 * CHANGES********
                 */
                Long techIDBefTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
                // Auto-assignment is tried only when the edit left the request without an owner.
                if (techIDBefTAA == null)
                {
                    // A normal request always gets auto-assignment; a catalog request gets it only
                    // when its template allows assigning once approved, the approval status equals
                    // the "Approved" status id, and auto-assignment is enabled for service
                    // requests.
                    Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
                    if (!isCatalogTemplate)
                    {
                        WorkOrderUtil.getInstance().applyTechAutoAssign(woDO, "EDIT");
                    }
                    else
                    {
                        Long catTemplId = (Long) woRow.get("TEMPLATEID");
                        Long requesterId = (Long) woRow.get("REQUESTERID");
                        boolean assignTechIfApproved = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(catTemplId, requesterId);
                        Long finalStatus = ApprovalUtil.getInstance().getApprovalStatus(new Long(woid));
                        Long ApprovedStatus = ApprovalUtil.getApprStatusId("Approved");
                        logger.log(Level.INFO, " In Assign Action::The templateid is {0},assignTechIfApproved value is {1},finalstatus is {2}", new Object[]
                        {
                            catTemplId, assignTechIfApproved, finalStatus
                        });
                        if (assignTechIfApproved && (finalStatus != null) && finalStatus.equals(ApprovedStatus)
                                && TechAutoAssignUtil.getInstance().isTAAEnabledForServiceRequests())
                        {
                            WorkOrderUtil.getInstance().applyTechAutoAssign(woDO, "EDIT");
                        }
                    }
                }
                else
                {
                    // When the owner is set, auto-assignment is enabled and the owner changed from
                    // before the edit, checkAndUpdateLAT is called for the new owner.
                    if (TechAutoAssignUtil.getInstance().isTechAutoAssignEnabled() && (techIDBefTAA != techIDOld))
                    {
                        TechAutoAssignUtil.getInstance().checkAndUpdateLAT(techIDBefTAA);
                    }
                }
                Long techIDAftTAA = (Long) woDO.getFirstValue("WorkOrderStates", "OWNERID");
                boolean isTechAssignedByTAA = false;
                // The owner read before auto-assignment is compared with the one read after, and a
                // difference marks the assignment as made by auto-assignment.
                if (techIDBefTAA != techIDAftTAA)
                {
                    isTechAssignedByTAA = true;
                }
                /**
                 * *KILLING TWO BIRDS WITH THE SAME STONE BY MANUALY LOGGING
                 * THE TECH ASSIGNMENT THROUGH TAA AND ASSIGN ACTION*
                 */

                Long loggedUserID = HdServiceDeskUtil.getInstance().getUserId();
                // A separate history record is built with one UPDATE row for the current user;
                // getUpdatedData is given the edited record and this history record, and the later
                // steps read its WorkOrderHistoryDiff rows as the list of changes.
                DataObject historyDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");
                historyRow.set("WORKORDERID", new Long(woid));
                historyRow.set("OPERATIONOWNERID", loggedUserID);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                historyRow.set("OPERATION", "UPDATE");
                historyDO.addRow(historyRow);
                WorkOrderUtil.getInstance().getUpdatedData(woDO, historyDO);
                // An extra diff row marks that auto-assignment chose the technician, so the
                // history is saved even if that is the only difference.
                if (isTechAssignedByTAA)
                {
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                    woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                    historyDO.addRow(woHistoryDiffRow);
                }
                // The diff rows are tied to the history row by copying its HISTORYID.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                logger.log(Level.FINE, "History of Request Assignment is going to be logged : {0}", historyDO);
                // The SLA is recalculated on a copy, and the copy replaces the record only when
                // the stored SLA is set and differs; e.g. stored 3 and recalculated 7 uses the
                // copy, while a stored null keeps the original.
                DataObject dup_woDO = (DataObject) woDO.clone();
                WorkOrderUtil.getInstance().getSLAID(dup_woDO);
                Row dup_woRow = dup_woDO.getRow("WorkOrder");
                if (dup_woRow.get("SLAID") != null)
                {
                    DataObject dob2 = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woid, 0));
                    Long slaidPrev = (Long) dob2.getFirstRow("WorkOrder").get("SLAID");
                    Long slaidNew = (Long) dup_woRow.get("SLAID");
                    if (slaidPrev != null && !slaidPrev.equals(slaidNew))
                    {
                        woDO = (DataObject) dup_woDO.clone();
                    }
                }
                logger.log(Level.INFO, "---->>>>> updating DB before adding history and notifications..");
                // The record is saved before the history and the notifications, which read it
                // afterwards.
                WorkOrderUtil.getInstance().update(woDO);
                // The name used in the group notification is the "not assigned" label when no
                // technician was chosen.
                String assignTechnician = (tech == null || tech.equals("0")) ? bundle.getString("sdp.common.notassigned") : ServiceDeskUtil.getInstance().getUserName(new Long(tech));
                String operationDetail = bundle.getString("sdp.notification.request.assigntech", new Object[]
                {
                    new Long(woid), assignTechnician
                });
                QueueUtil.getInstance().checkAndSendQEditNotification(new Long(woid), operationDetail);
                // The flag is only set on the request and does not stop the save, history or
                // notifications.
                if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woid), woDO))
                {
                    request.setAttribute("Auth-Error", true);
                }
                // History is stored only when there is at least one diff row.
                if (historyDO.containsTable("WorkOrderHistoryDiff"))
                {
                    historyDO = ResourcesUtil.getInstance().getPersistenceRemote().add(historyDO);
                }
                else
                {
                    logger.log(Level.FINE, "No WORKORDERHISTORYDIFF rows. ie, no changes took place");
                }
                // When the owner diff shows a new technician, that technician is notified unless
                // it is the logged-in user, and the requester is notified in every such case; e.g.
                // previous "5", current "9" and user 9 notifies only the requester.
                if (historyDO.containsTable("WorkOrderHistoryDiff"))
                {
                    Criteria cc = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "OWNERID", 2);
                    historyRow = historyDO.getRow("WorkOrderHistoryDiff", cc);
                    if (historyRow != null)
                    {
                        String oldId = (String) historyRow.get("PREV_VALUE");
                        String techId = (String) historyRow.get("CURRENT_VALUE");
                        if (techId != null)
                        {
                            if (oldId == null || !techId.equals(oldId))
                            {
                                String loggedUser = uID.toString();
                                if (!techId.equals(loggedUser))
                                {
                                    WorkOrderUtil.getInstance().notifyOnRequest(new Long(woid), new Long(techId), "Technician");
                                }
                                WorkOrderUtil.getInstance().notifyOnRequest(new Long(woid), (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequestAssignReqrNotify");
                            }
                        }
                    }
                    // A new queue in the diff triggers the group notification; its failure is
                    // logged and does not undo the assignment.
                    cc = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "QUEUEID", 2);
                    historyRow = historyDO.getRow("WorkOrderHistoryDiff", cc);
                    if (historyRow != null)
                    {
                        String oldQId = (String) historyRow.get("PREV_VALUE");
                        String newQId = (String) historyRow.get("CURRENT_VALUE");
                        logger.log(Level.FINE, "Queue details : {0}", historyRow);
                        if (newQId != null)
                        {
                            if (oldQId == null || !newQId.equals(oldQId))
                            {
                                try
                                {
                                    QueueUtil.getInstance().checkAndSendQNotification(new Long(woid));
                                }
                                catch (Exception ee)
                                {
                                    logger.log(Level.SEVERE, "Exception while trying to notify group techs.  Hence not notifying on request assignment to Group.", ee);

                                }
                            }
                        }
                    }
                }
                // The requester update notification is sent on each successful update, whether or
                // not anything changed.
                WorkOrderUtil.getInstance().notifyOnRequest(new Long(woid), (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID"), "RequesterUpdate");
                request.removeAttribute("techArrayList");
                request.removeAttribute("groupArrayList");
                String techName = null;
                request.setAttribute("status", "success");
                // With no technician chosen, the name shown is the one auto-assignment picked, if
                // any; a chosen technician on leave before the due-by time turns the status into
                // "warning".
                if (tech == null || tech.equals("0"))
                {
                    techName = bundle.getString("sdp.common.notassigned");
                    if (isTechAssignedByTAA)
                    {
                        techName = HdServiceDeskUtil.getInstance().getUserName(techIDAftTAA);
                    }
                }
                else
                {
                    techName = HdServiceDeskUtil.getInstance().getUserName(new Long(tech));
                    if (WorkOrderUtil.getInstance().isTechOnLeave(new Long(tech), duebytime))
                    {
                        request.setAttribute("status", "warning");
                    }
                }
                String groupName = null;
                // The group name is looked up by queue id in QueueDefinition, or is the "not
                // assigned" label.
                if (group == null || group.equals("0"))
                {
                    groupName = bundle.getString("sdp.common.notassigned");
                }
                else
                {
                    groupName = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), group, 0), "QUEUENAME");
                }
                request.setAttribute("TECHNAME", techName);
                request.setAttribute("TECHID", tech);
                request.setAttribute("GROUPID", group);
                request.setAttribute("GROUPNAME", groupName);
                String msg = bundle.getString("sdp.common.assign.success");
                HdServiceDeskUtil.addSuccessMessageToSession(request, msg);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "---->>>>> Exception occured while updating", e);
                HdServiceDeskUtil.addFailureMessageToSession(request, "Assigning Group/Technician failed", false);
            }
            finally
            {
                // The list attributes are removed whether the update worked or not.
                request.removeAttribute("techArrayList");
                request.removeAttribute("groupArrayList");

            }
            // The update branch ends in a redirect to the request view, both on success and on
            // failure.
            String path = "/WorkOrder.do?woMode=viewWO&woID=" + woid.toString();
            ActionForward af = new ActionForward(path, true);
            return af;
        }
        // The form is filled from the stored request; without a woID no lists are built and the
        // form is shown as it is.
        if (woid != null)
        {
            f.setWoID(woid);
            Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woid), 0);
            DataObject setupDO = ResourcesUtil.getInstance().getPersistenceRemote().getForPersonality("WorkOrder", c);
            Row woStateRow = setupDO.getFirstRow("WorkOrderStates");
            Long techID = (Long) woStateRow.get("OWNERID");
            // An owner of "0" is not preselected.
            if (techID != null && !techID.toString().equals("0"))
            {
                f.setTechnician(techID.toString());
            }
            Long groupID = null;
            // The group is preselected only when a queue row exists, and that queue then decides
            // which technicians are listed.
            if (setupDO.containsTable("WorkOrder_Queue"))
            {
                Row woQRow = setupDO.getFirstRow("WorkOrder_Queue");
                groupID = (Long) woQRow.get("QUEUEID");
                f.setGroup(groupID.toString());
            }
            Hashtable techHash = new Hashtable();
            Hashtable groupHash = new Hashtable();

            Long siteId = (Long) setupDO.getFirstValue("WorkOrder", "SITEID");
            // The site from the record is kept, since the technician lookup below uses it and
            // compares it with the referred site.
            Long originalSiteId = siteId;
            if (siteId != null)
            {
                siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, new Integer(4));

            }

            // With an MSP license the groups come from the MSP queue lookup for the site,
            // otherwise from all queues for the site.
            if (ServiceDeskUtil.getInstance().isMSPLicense())
            {
                groupHash.putAll(MSPFactory.getMSPDeskUtil().getQueuesForSite(siteId));
            }
            else
            {
                groupHash = QueueUtil.getInstance().getAllQueues(siteId);
            }

            // Without a group, technicians come from the site; with a group, only that queue's
            // technicians are listed.
            if (groupID == null || groupID.toString().equals("0"))
            {
                if (ServiceDeskUtil.getInstance().isMSPLicense())
                {
                    ArrayList sitesList = new ArrayList();
                    sitesList.add(originalSiteId);

                    // The MSP lookup gets false when the referred site equals the record's own
                    // site and true otherwise, including when the site is null.
                    if ((siteId != null) && (siteId.longValue() == originalSiteId.longValue()))
                    {
                        techHash.putAll(MSPFactory.getMSPDeskUtil().getTechniciansForSites(sitesList, false));
                    }
                    else
                    {
                        techHash.putAll(MSPFactory.getMSPDeskUtil().getTechniciansForSites(sitesList, true));
                    }
                }
                else
                {
                    techHash = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
                }
            }
            else
            {
                techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
            }
            logger.log(Level.INFO, "---->>>>> setting techArrayList and groupArrayList");
            // The technician and group tables are put into the request as "techArrayList" and
            // "groupArrayList" for the form.
            HdServiceDeskUtil.getAsArrayList(techHash, request, "techArrayList");
            HdServiceDeskUtil.getAsArrayList(groupHash, request, "groupArrayList");
            request.setAttribute("siteID", siteId);
        }
        return mapping.findForward("showAssignForm");
    }
}
