/*
 * Serves a request's assign dialog in three modes chosen by request parameters. "pickup" assigns
 * the request to the logged-in user. "update" saves the form's technician and group after checking
 * the template's mandatory fields. Otherwise the request's current owner and group plus the
 * selectable queues and technicians are loaded, and the assign form is shown. Every mode needs
 * ModifyRequests; pickup and a technician change also need AssigningTechnician. Results go to
 * session messages before a redirect, or, in update mode with srcFrom WOListView, into an inline
 * script written to the response.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.action.CommonAction;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.form.AssignRequestForm;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AssignRequestAction extends CommonAction {

    private Logger logger = Logger.getLogger(AssignRequestAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyRequests")) {
            return mapping.findForward("AuthError");
        }
        // Exceptions from the superclass are printed and ignored, so processing continues even
        // when that step fails.
        try {
            super.execute(mapping, form, request, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SDResourceBundle bundle = new SDResourceBundle(request);
        logger.log(Level.INFO, "Form passed is {0}", form);
        request.setAttribute("tabName", bundle.getString("sdp.header.requests"));
        AssignRequestForm f = (AssignRequestForm) form;
        String tech = f.getTechnician();
        String group = f.getGroup();
        String woid = request.getParameter("woID");
        String update = request.getParameter("update");
        String pickedUp = request.getParameter("pickup");
        String srcFrom = request.getParameter("srcFrom");
        Long uID = HdServiceDeskUtil.getInstance().getLoggedInUserID(request);
        // The template fields decide which assign fields exist. With no template map both flags
        // stay false, and update mode then rejects every save with the mandatory message.
        HashMap woFields = RequestOperationUtil.getInstance().getTemplateFields(woid);
        Boolean isTechFieldEnabled = false;
        Boolean isGroupFieldEnabled = false;
        if (woFields != null) {
            isTechFieldEnabled = woFields.containsKey("OWNERID");
            isGroupFieldEnabled = woFields.containsKey("QUEUEID");
        }
        // Pickup ignores the form's technician and group and assigns the request to the logged-in
        // user's id.
        if (pickedUp != null) {
            logger.log(Level.INFO, "---->>>>> Pickup operation {0}", pickedUp);
            if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician")) {
                return mapping.findForward("AuthError");
            }
            String status = "assign_Failure";
            String msg1 = null;
            WorkOrderForm wof = new WorkOrderForm();
            wof.setWorkOrderID(woid);
            wof.setTechnician(uID.toString());
            wof.setSpotEdit(true);
            try {
                // The returned status picks the message. assign_OnCreatedTime and
                // assign_OnDueByTime give warnings, assign_Failure and tech_NotInSite give
                // failures, and any other value counts as success.
                status = WorkOrderUtil.getInstance().assignOwnerForRequest(wof, request,"pickUp");
                if (status.equalsIgnoreCase("assign_OnCreatedTime")) {
                    msg1 = bundle.getString("sdp.request.leave.pickup.infomsg.created");
                    HdServiceDeskUtil.addWarningMessageToSession(request, msg1);
                } else if (status.equalsIgnoreCase("assign_OnDueByTime")) {
                    msg1 = bundle.getString("sdp.request.leave.pickup.infomsg");
                    HdServiceDeskUtil.addWarningMessageToSession(request, msg1);
                } else if (status.equalsIgnoreCase("assign_Failure")) {
                    msg1 = bundle.getString("sdp.request.assign.failure");
                    HdServiceDeskUtil.addFailureMessageToSession(request, msg1, Boolean.FALSE);
				} else if (status.equalsIgnoreCase("tech_NotInSite")) {
					msg1 = bundle.getString("sdp.requests.listaction.pickupfailureforrestrictedtech",new Object[]{woid});
					HdServiceDeskUtil.addFailureMessageToSession(request, msg1, Boolean.FALSE);
                }
                else {
                    msg1 = bundle.getString("sdp.requests.viewrequest.pickupsuccessmsg");
                    HdServiceDeskUtil.addSuccessMessageToSession(request, msg1);
                }
            } catch (ServiceDeskException sde) {
                    // Error code 80000 carries a result object. Its REASON is shown HTML-encoded
                    // to the user, and its ACTION_INFO goes into the system log together with a
                    // composed message. Any other code shows the generic assign failure.
                    if (sde.getErrorCode() == 80000) {
                    String negateReason = (String) sde.getResultObj().getAttribute("REASON");
                    msg1 = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"), XSSEncoder.getInstance().encodeHTML(negateReason));
                    HdServiceDeskUtil.addFailureMessageToSession(request, msg1, false);
                    String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO");
                    String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                    String sysMessage = "Negate action : PickUp Operation by " + loggedInUserName + " for WorkOrderID : " + woid + " is Denied by System. Reason : " + negateReason;
                    logger.log(Level.INFO, sysMessage);
                    ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, actionDetails, 1, 2);
                } else {
                    msg1 = bundle.getString("sdp.request.assign.failure");
                    HdServiceDeskUtil.addFailureMessageToSession(request, msg1, Boolean.FALSE);
                }
            }
            // Pickup redirects back to the request view whatever the outcome.
            String path = "/WorkOrder.do?woMode=viewWO&woID=" + woid;
            ActionForward af = new ActionForward(path, true);
           return af;
        } else if (update != null) {
            logger.log(Level.INFO, "---->>>>> update operation {0}", update);
            // The stored owner is read so that keeping the same technician, or clearing it with
            // "0" or null, needs no AssigningTechnician permission. E.g. with stored owner 5, a
            // form tech of "5" skips the check while "7" requires it.
            Object techIDOld = DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woid, QueryConstants.EQUAL), "OWNERID");
            if (tech != null && !tech.equals("0") && !tech.equals(String.valueOf(techIDOld)) && !ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "AssigningTechnician")) {
                return mapping.findForward("AuthError");
            }
            String status = "assign_Failure";
            String msg2 = null;
            ArrayList<String> mandate = new ArrayList<String>();
            // A field is checked only when it is on the template and flagged mandatory. A null
            // value or "0" counts as empty.
            if (isGroupFieldEnabled) {
                FieldDetail fd = (FieldDetail) woFields.get("QUEUEID");
                if (fd.getMandatory()) {
                    if (group == null || group.equals("0")) {
                        mandate.add(bundle.getString("sdp.requests.common.queue"));
                    }
                }
            }
            if (isTechFieldEnabled) {
                FieldDetail fd = (FieldDetail) woFields.get("OWNERID");
                if (fd.getMandatory()) {
                    if (tech == null || tech.equals("0")) {
                        mandate.add(bundle.getString("sdp.requests.common.technician"));
                    }
                }
            }
            // Saving is refused when neither field is on the template or when any mandatory field
            // is empty. In the first case the message is formatted with an empty field list.
            if ((isGroupFieldEnabled == false && isTechFieldEnabled == false) || mandate.isEmpty() == false) {
                String mandateFields = "";
                if (mandate.isEmpty() == false) {
                    // Labels are joined with spaces, trimmed, and each space is turned into a
                    // comma; e.g. "Group" and "Technician" become "Group,Technician".
                    StringBuilder sb = new StringBuilder();
                    for (String str : mandate) {
                        sb.append(str).append(" ");
                    }
                    mandateFields = sb.toString();
                    mandateFields = mandateFields.trim();
                    mandateFields = mandateFields.replaceAll(" ", ",");
                }
                msg2 = bundle.getString("sdp.admin.srequest.mandatory.message", new Object[]{mandateFields});
                if (srcFrom != null && srcFrom.equals("WOListView")) {
                    response.setContentType("text/html");
                    response.setCharacterEncoding("UTF-8");
                    // The html, head and script tags opened here stay open until the
                    // refreshSubView write after the branch closes them, so the two writes must
                    // happen in this order. The same holds for every list-view write in update
                    // mode.
                    response.getWriter().write("<html><head><script>parent.showFailureMessageAndClose('" + msg2 + "',1000);");
                } else {
                    HdServiceDeskUtil.addFailureMessageToSession(request, msg2, false);
                }
            } else {
                String techName = null;
                String groupName = null;
                WorkOrderForm wof = new WorkOrderForm();
                wof.setWorkOrderID(woid);
                wof.setTechnician(tech);
                wof.setGroup(group);
                wof.setSpotEdit(true);
                try {
                    // Same status values as pickup, but each is mapped to a "status" request
                    // attribute: warningforcreated, warning, failed or success.
                    status = WorkOrderUtil.getInstance().assignOwnerForRequest(wof, request,"AssignTech");
                    if (status.equalsIgnoreCase("assign_OnCreatedTime")) {
                        request.setAttribute("status", "warningforcreated");
                    } else if (status.equalsIgnoreCase("assign_OnDueByTime")) {
                        request.setAttribute("status", "warning");
                    } else if (status.equalsIgnoreCase("tech_NotInSite") || status.equalsIgnoreCase("assign_Failure")) {
                        request.setAttribute("status", "failed");
                        msg2 = bundle.getString("sdp.request.assign.grptech.failed");
                        if (srcFrom != null && srcFrom.equals("WOListView")) {
                            response.setContentType("text/html");
                            response.setCharacterEncoding("UTF-8");
                            response.getWriter().write("<html><head><script>parent.showFailureMessageAndClose('" + msg2 + "',1000);");
                        } else {
                            HdServiceDeskUtil.addFailureMessageToSession(request, msg2, false);
                        }
                    } else {
                        request.setAttribute("status", "success");
                        msg2 = bundle.getString("sdp.common.assign.success");
                        if (srcFrom != null && srcFrom.equals("WOListView")) {
                            response.setContentType("text/html");
                            response.setCharacterEncoding("UTF-8");
                            response.getWriter().write("<html><head><script>parent.showSuccessMessageAndClose(null,'" + msg2 + "',1000);");
                        } else {
                            HdServiceDeskUtil.addSuccessMessageToSession(request, msg2);
                        }
                    }
                } catch (ServiceDeskException sde) {
                    // Any ServiceDeskException marks the status failed. Code 80000 reports the
                    // denial reason through showalert in the list view and also writes a system
                    // log entry.
                    request.setAttribute("status", "failed");
                    if (sde.getErrorCode() == 80000) {
                        String negateReason = (String) sde.getResultObj().getAttribute("REASON");
                        msg2 = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.operation.denied"), XSSEncoder.getInstance().encodeHTML(negateReason));
                        if (srcFrom != null && srcFrom.equals("WOListView")) {
                            response.setContentType("text/html");
                            response.setCharacterEncoding("UTF-8");
                            response.getWriter().write("<html><head><script>parent.showalert(\"failure\",\"" + msg2 + "\",'isAutoHide=false');");
                        } else {
                            HdServiceDeskUtil.addFailureMessageToSession(request, msg2, false);
                        }
                        String actionDetails = (String) sde.getResultObj().getAttribute("ACTION_INFO");
                        String loggedInUserName = ServiceDeskUtil.getInstance().getUserName(ServiceDeskUtil.getInstance().getUserId());
                        String sysMessage = "Negate action : Assign technician operation by " + loggedInUserName + " for WorkOrderID : " + woid + " is Denied by System. Reason : " + negateReason;
                        logger.log(Level.INFO, sysMessage);
                        ServiceDeskUtil.getInstance().populateSystemLog("Request", "", sysMessage, actionDetails, 1, 2);
                    } else {
                        msg2 = bundle.getString("sdp.request.assign.grptech.failed");
                        if (srcFrom != null && srcFrom.equals("WOListView")) {
                            response.setContentType("text/html");
                            response.setCharacterEncoding("UTF-8");
                            response.getWriter().write("<html><head><script>parent.showFailureMessageAndClose('" + msg2 + "',1000);");
                        } else {
                            HdServiceDeskUtil.addFailureMessageToSession(request, msg2, false);
                        }
                    }
                }
                // Display names are resolved from the submitted ids even after a failed
                // assignment. A null or "0" id falls back to the not-assigned label, and the group
                // name comes from QueueDefinition by QUEUEID.
                if (tech != null && !tech.equals("0")) {
                    techName = HdServiceDeskUtil.getInstance().getUserName(new Long(tech));
                } else {
                    techName = bundle.getString("sdp.common.notassigned");
                }
                if (group != null && !group.equals("0")) {
                    groupName = (String) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), group, QueryConstants.EQUAL), "QUEUENAME");
                } else {
                    groupName = bundle.getString("sdp.common.notassigned");
                }
                request.setAttribute("TECHID", tech);
                request.setAttribute("GROUPID", group);
                request.setAttribute("TECHNAME", techName);
                request.setAttribute("GROUPNAME", groupName);
            }
            // Closes the script opened by whichever message write ran above and refreshes the
            // list. Returning null makes Struts forward nowhere, since the response is already
            // written.
            if (srcFrom != null && srcFrom.equals("WOListView")) {
                response.getWriter().write("parent.refreshSubView('RequestsView');</script></head></html>");
                return null;
            }

            // Outside the list view, a user who can no longer access the request is sent to the
            // request list instead of its view.
            boolean canAccess = WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woid));
            if (!canAccess) {
                return new ActionForward("/WOListView.do", true);
            }
            String path = "/WorkOrder.do?woMode=viewWO&woID=" + woid;
            ActionForward af = new ActionForward(path, true);
            return af;
        } else {
            // Prefills the form from the stored request only when woID is given; without it the
            // form is shown as submitted, with no lists set.
            if (woid != null) {
                f.setWoID(woid);
                Criteria c = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long(woid), QueryConstants.EQUAL);
                DataObject setupDO = ResourcesUtil.getInstance().getForPersonality("WorkOrder", c);
                Row woStateRow = setupDO.getFirstRow("WorkOrderStates");
                Long techID = (Long) woStateRow.get("OWNERID");
                // An owner of null or 0 leaves the form's technician as it was.
                if (techID != null && !techID.toString().equals("0")) {
                    f.setTechnician(techID.toString());

                }
                Long groupID = null;
                // The group is prefilled only when the request has a queue row.
                if (setupDO.containsTable("WorkOrder_Queue")) {
                    Row woQRow = setupDO.getFirstRow("WorkOrder_Queue");
                    groupID = (Long) woQRow.get("QUEUEID");
                    f.setGroup(groupID.toString());
                }
                Hashtable techHash = new Hashtable();
                Hashtable groupHash = new Hashtable();

                // siteId is swapped for the site returned by getReferedSiteID, while
                // originalSiteId keeps the request's own site. Under MSP licensing the queues
                // still come from the referred site, but the siteID attribute uses the original.
                Long siteId = (Long) setupDO.getFirstValue("WorkOrder", "SITEID");
                Long originalSiteId = siteId;
                if (siteId != null) {
                    siteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, new Integer(4));
                }
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    groupHash.putAll(MSPFactory.getMSPDeskUtil().getQueuesForSite(siteId));
                } else {
                    groupHash = QueueUtil.getInstance().getAllQueues(siteId);
                }
                // Technicians are limited to the group's members only when a non-zero, active
                // group is set; otherwise every technician of the site is offered.
                if (groupID != null && groupID.toString().equals("0") == false && QueueUtil.getInstance().isActiveGroup(groupID.longValue())) {
                    techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupID.toString());
                } else {
                    if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                        // MSP looks technicians up by the request's own site, not the referred one
                        techHash = HdServiceDeskUtil.getInstance().getAllTechnician(originalSiteId);
                    } else {
                        techHash = HdServiceDeskUtil.getInstance().getAllTechnician(siteId);
                    }
                }

                logger.log(Level.INFO, "---->>>>> setting techArrayList and groupArrayList");
                // Both tables are handed over with the request under the names techArrayList and
                // groupArrayList for the form to use.
                HdServiceDeskUtil.getAsArrayList(techHash, request, "techArrayList");
                HdServiceDeskUtil.getAsArrayList(groupHash, request, "groupArrayList");
                if (ServiceDeskUtil.getInstance().isMSPLicense()) {
                    request.setAttribute("siteID", originalSiteId);
                } else {
                    request.setAttribute("siteID", siteId);
                }
                request.setAttribute("isTechFieldEnabled", isTechFieldEnabled);
                request.setAttribute("isGroupFieldEnabled", isGroupFieldEnabled);
                // autoApproval is flagged only for a catalog template with assign-if-approved
                // enabled for its requester, no owner yet, and a set approval status other than 2.
                // Any failure here is logged and the form is still shown.
                Long reqTmplId=0L;
                Boolean reqCat = false;
                try{
                    if(setupDO != null && !setupDO.isEmpty()){
                        reqTmplId=(Long) setupDO.getFirstValue("WorkOrder","TEMPLATEID"); 
                        reqCat= (Boolean) setupDO.getFirstValue("WorkOrder","IS_CATALOG_TEMPLATE");
                        if (reqCat && ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(reqTmplId,(Long) setupDO.getFirstValue("WorkOrder","REQUESTERID")) && setupDO.getFirstValue("WorkOrderStates","OWNERID") == null && 
                            setupDO.getFirstValue("WorkOrderStates","APPR_STATUSID") != null && (Long)setupDO.getFirstValue("WorkOrderStates","APPR_STATUSID") != 2) {                            
                            request.setAttribute("autoApproval","yes");
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    logger.log(Level.INFO, "Error occured while fetching autoApproval status for woid ->"+woid);
                }
                
            }
            return mapping.findForward("showAssignForm");
        }
    }

}
