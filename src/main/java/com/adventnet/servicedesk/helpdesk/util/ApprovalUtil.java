/*
 * Manages the approval of service-desk requests (work orders) and, in part, of changes. Approvers
 * are added in numbered stages and mailed a link that carries a key; their approve or deny actions
 * are recorded, and the request's overall result is kept in WorkOrderStates.APPR_STATUSID. Each
 * approver gets its own ApprovalStage row and an ApprovalDetails row with the stage number
 * (STAGEID), a random APPROVAL_KEY and a status; ApprovalStageMapping ties stage rows to a work
 * order, and CurrentApprovalStage holds the stage now in force. submitForApproval and
 * addServiceApproval lead to addApproval, which writes these rows and either mails at once or
 * leaves them 'To Be Sent' until the earlier stages are approved. updateApprovalDetails records an
 * action, recomputes the status through getApprovalStatus and, once the current stage is approved,
 * moves CurrentApprovalStage on and mails the next stage's approvers; the validate methods decide
 * beforehand whether an action may be taken.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApprovalUtil {

    /**
     * The shared instance that getInstance hands out; it is built on the first call and kept for
     * the life of the class.
     */
    private static ApprovalUtil apprUtil = null;
    /**
     * One generator serves every key that getApprovalKey makes.
     */
    private static final SecureRandom KEY_RANDOM = new SecureRandom();
    private Logger logger = Logger.getLogger(ApprovalUtil.class.getName());

    /**
     * Values of the ApprovalRestriction/RestrictionType global setting that validateEmailIDs and
     * getValidSystemEmailsDO branch on. RT_NO_RESTRICTIONS skips the user lookup,
     * RT_SRAPPROVERS_ONLY adds an inner join to SRApproverDetails, and any other value,
     * RT_SYSUSERS_ONLY included, keeps only the addresses of system users.
     */
    public static final String RT_NO_RESTRICTIONS = "anyone";
    public static final String RT_SYSUSERS_ONLY = "sysusers";
    public static final String RT_SRAPPROVERS_ONLY = "srapprovers";

    /**
     * Protected so that a subclass can be created; getInstance uses whatever object is configured
     * under "APPROVALUTIL" and builds a plain instance only when there is none.
     */
    protected ApprovalUtil() throws Exception {

    }

    /**
     * Builds the shared instance lazily. It first tries the object configured under
     * "APPROVALUTIL", which the cast requires to be an ApprovalUtil or a subclass, and falls back
     * to a plain ApprovalUtil only when that lookup yields null; later calls return the same
     * object.
     */
    public static ApprovalUtil getInstance() throws Exception {
        if (apprUtil == null) {
            apprUtil = (ApprovalUtil) ServiceDeskUtil.getUtilClassInstance("APPROVALUTIL", null);
            if (apprUtil == null) {
                apprUtil = new ApprovalUtil();
            }
        }
        return apprUtil;
    }

    /**
     * Copies the approval form's parameters into the map that the HashMap overload reads, and adds
     * the id of the logged-in user as userID.
     */
    public void submitForApproval(HttpServletRequest request, String module) throws Exception {
        HashMap details = new HashMap();
        details.put("TO", request.getParameter("TO"));
        details.put("USER_IDS", request.getParameter("USER_IDS"));
        details.put("SUBJECT", request.getParameter("SUBJECT"));
        details.put("DESCRIPTION", request.getParameter("DESCRIPTION"));
        details.put("ITEMID", request.getParameter("ITEMID"));
        details.put("contentType", request.getParameter("contentType"));
        details.put("userID", HdServiceDeskUtil.getInstance().getLoggedInUserID(request));
        details.put("STAGEID", request.getParameter("STAGEID"));
        // ITEMID must parse as a number at this point. Mail goes out at once unless the work
        // order's EDITING_STATUS reads "1"; in that case SENDNOTIFICATION is "false" and
        // addApproval stores the approvals as 'To Be Sent'.
        String editingStatus = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "EDITING_STATUS", new Long(request.getParameter("ITEMID")), "WORKORDERID").toString();
        boolean sendNotification = !(editingStatus.equals("1"));
        details.put("SENDNOTIFICATION", Boolean.toString(sendNotification));
        submitForApproval(details, module);
    }

    /**
     * Works out which stage the new approvers join and whether mail goes out, then hands
     * everything to addApproval.
     */
    public void submitForApproval(HashMap request, String module) throws Exception {

        logger.log(Level.INFO, "In function submitForApproval()");
        String toAddress = (String) request.get("TO");
        String ids = (String) request.get("USER_IDS");
        String subject = (String) request.get("SUBJECT");
        String description = (String) request.get("DESCRIPTION");
        String woID = (String) request.get("ITEMID");
        String editType = (String) request.get("contentType");
        // userID must be present in the map; its text is parsed as a number.
        Long userID = Long.valueOf(request.get("userID").toString());
        String stageIdStr = (String) request.get("STAGEID");
        Long stageId = null;
        // Both values are read before the stage checks: the current stage bounds the allowed
        // range, and the overall status blocks a later stage on a denied request.
        Long currentStage = getCurrentStage(new Long(woID));
        Long currentStatus = getApprovalStatus(new Long(woID));
        // A blank STAGEID means the current stage. An explicit stage must lie between the current
        // stage and one past the highest configured stage. For example, current stage 2 with
        // stages configured up to 3 allows 2, 3 or 4, while 1 or 5 throws.
        if ((stageIdStr == null) || (stageIdStr.trim().equals(""))) {
            stageId = currentStage;
        } else {
            stageId = new Long(stageIdStr);
            if ((stageId < currentStage) || (stageId > (getConfiguredStageCountForWorkOrder(Long.valueOf(woID)) + 1))) {
                throw new Exception("You are trying to add approval for an invalid stage");
            }
        }
        // A work order with no CurrentApprovalStage row has current stage 0 (see getCurrentStage),
        // so a blank STAGEID there starts the approvals at stage 1.
        if ((stageId == null) || (stageId == 0)) {
            stageId = 1l;
        }

        // Approvers may still be added to the current or an earlier stage of a denied request, but
        // not to a later one.
        if ((currentStatus != null) && currentStatus.equals(getApprStatusId("Denied")) && (stageId > currentStage)) {
            throw new Exception("You are trying to add approval stage for a denied request");
        }

        String autosend = (String) request.get("SENDNOTIFICATION");
        boolean sendNotification = false;

        // Only the text "true", in any case, turns notification on; null or any other value leaves
        // it off.
        if ("true".equalsIgnoreCase(autosend)) {
            sendNotification = true;
        } else {
            sendNotification = false;
        }
        addApproval(toAddress, ids, subject, description, module, woID, editType, userID, stageId, sendNotification);
    }
    /*
     To delete approval request based on 2 criteria
     1.approvalIds which are passed as parameter is not null
     2.approvalId should be associated to the workorder which it is referenced
     */

    public boolean deleteApproval(Long[] approvalIds, Long userId) throws Exception {
        // With no ids, nothing is touched and false is returned. Otherwise the rows are removed or
        // flagged, the request's status is recomputed and a history entry is written, and true is
        // returned once all of that completes.
        if (approvalIds == null || approvalIds.length == 0) {
            return false;
        }

        // Loads every requested approval row; ids that match nothing are simply absent from the
        // result.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds, QueryConstants.IN);
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);
        String mailIds = null;
        ArrayList<Long> approvalStageIds = new ArrayList<Long>();
        Long toBeSent = getApprStatusId("To Be Sent");
        if (daob.containsTable("ApprovalDetails")) {
            // The loop walks a clone so that deleting rows from daob does not disturb the iterator
            // over them; all changes are made on daob and written back in one update.
            DataObject dobj = (DataObject) daob.clone();
            Iterator itr = dobj.getRows("ApprovalDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long status = (Long) row.get("STATUSID");
                // The stage ids are gathered so that the work order can be found through
                // ApprovalStageMapping further down.
                approvalStageIds.add((Long) row.get("APPROVAL_STAGEID")); //To check if approval has to be reseted
                if (mailIds == null) {
                    mailIds = row.get("EMAIL").toString();
                } else {
                    mailIds = mailIds + ", " + row.get("EMAIL").toString();
                }
                // Approvals never mailed ('To Be Sent') are removed outright. Those already sent
                // or acted on stay in the table with ISDELETED set, which the status queries
                // filter out.
                if (status.equals(toBeSent)) {
                    daob.deleteRow(row);
                } else {
                    row.set("ISDELETED", Boolean.valueOf(true));
                    daob.updateRow(row);
                }
                //To remove the approval reminders associated with the deleted approvals
                ApprovalReminderUtil.getInstance().removeApprovalReminder((Long) row.get("APPROVALID"));
            }
            daob = ResourcesUtil.getInstance().update(daob);
        }
        // The work order comes from the first mapping row found, so all the given ids are taken to
        // belong to one work order.
        Long woID = null;
        Long[] approvalStIdsArr = new Long[approvalStageIds.size()];
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        Criteria cr = new Criteria(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"), approvalStageIds.toArray(approvalStIdsArr), QueryConstants.IN);
        sq.setCriteria(cr);
        DataObject woDo = DataAccessUtil.getInstance().get(sq);
        if (woDo.containsTable("ApprovalStageMapping")) {
            Row r = woDo.getRow("ApprovalStageMapping");
            if (r != null) {
                woID = (Long) r.get("WORKORDERID");
            }
        }
        // Recomputes the overall status over the approvals that are left and stores it on the work
        // order. For example, deleting the only pending approver of a stage whose other approver
        // denied leaves that stage Denied under the default any-approver rule.
        Long finalStatus = getApprovalStatus(woID);
        UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
        Criteria cr1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
        updateSql.setCriteria(cr1);
        updateSql.setUpdateColumn("APPR_STATUSID", finalStatus);
        ResourcesUtil.getInstance().update(updateSql);
        // The history entry lists the deleted approvers' addresses, separated by commas.
        WritableDataObject hisdaob = new WritableDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(woID, userId, "DELETEAPPROVAL");
        hisRow.set("DESCRIPTION", mailIds);
        hisdaob.addRow(hisRow);
        ResourcesUtil.getInstance().add(hisdaob);
        ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
        Long resolvedID = StatusUtil.getInstance().getStatusID("Resolved", null); //No I18N
        completedStatusIds.remove(resolvedID); //If Resolved is configured as completed status then it will be considered as completed even under resolved state
        // When the recomputed status is Denied and the work order is not in a completed status,
        // setAutoCloseTimeOnDenial closes it or schedules its closure.
        Long woStatus = Long.parseLong(WorkOrderUtil.getInstance().getWorkOrderStatus(String.valueOf(woID)));
        if (getApprStatusId("Denied").equals(finalStatus) && !completedStatusIds.contains(woStatus)) { //Updating auto close time if request is denied
            setAutoCloseTimeOnDenial(woID);
        }
        return true;
    }

    /**
     * Resends to the approvers of the work order's current stage; nothing happens when the work
     * order has no current stage.
     */
    public void resendApprovalNotification(Long workorderId) throws Exception {
        resendApprovalNotification(workorderId, getCurrentStage(workorderId));
    }

    public void resendApprovalNotification(Long workorderId, Long stageId) throws Exception {
        // Stage 0 or null is what getCurrentStage gives when there is no CurrentApprovalStage row,
        // so there is nothing to resend.
        if ((stageId == null) || (stageId == 0)) {
            return;
        } else {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
            sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
            Join j = new Join(Table.getTable("ApprovalStageMapping"), Table.getTable("ApprovalDetails"), new String[]{"APPROVAL_STAGEID"}, new String[]{
                        "APPROVAL_STAGEID"}, Join.INNER_JOIN);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            Criteria cr = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            Criteria ignoreDeleted = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
            Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL);
            // Deleted approvals and approvals of other stages are left out.
            sq.setCriteria(cr.and(ignoreDeleted.and(stageCr)));
            DataObject dataObject = DataAccessUtil.getInstance().get(sq);
            ArrayList<Long> approvalIds = new ArrayList<Long>();
            ArrayList<String> mailIds = new ArrayList<String>();
            ArrayList<Long> approverIds = new ArrayList<Long>();

            if (dataObject.containsTable("ApprovalDetails")) {
                Iterator ite = dataObject.getRows("ApprovalDetails");
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    Long apprId = (Long) r.get("APPROVERID");
                    String mailId = (String) r.get("EMAIL");
                    // A row whose approver id or address has already been taken is skipped, so a
                    // person listed twice in the stage gets one mail. For example, rows (7, a@x)
                    // and (null, a@x) give one resend. A null id or address is never recorded, so
                    // rows missing both are all kept.
                    if (!approverIds.contains(apprId) && !mailIds.contains(mailId)) {
                        if (apprId != null) {
                            approverIds.add(apprId);
                        }
                        if (mailId != null) {
                            mailIds.add(mailId);
                        }
                        approvalIds.add((Long) r.get("APPROVALID"));
                    }
                }
            }
            if (approvalIds.isEmpty()) {
                return;
            } else {
                // A null user makes the array overload act as the system user.
                resendApprovalNotification(approvalIds.toArray(new Long[approvalIds.size()]), null);
            }
        }
    }

    /**
     * Mails each listed approval its keyed link and marks it Pending Approval, then updates the
     * work order's approval status and writes a history entry. Returns false only for an empty or
     * null id array.
     */
    public boolean resendApprovalNotification(Long[] approvalIds, Long userID) throws Exception {

        if (approvalIds == null || approvalIds.length == 0) {
            return false;
        }
        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getSystemUser();
        }
        boolean resent = false;
        boolean resentWithoutAutoApproval = false;
        boolean isAutoApprovalEnabled = false;
        Long woID = null;
        // The inner joins to ApprovalStage and ApprovalStageMapping drop approvals whose stage is
        // not tied to a work order, so only request approvals are resent; the module is fixed to
        // "Request" below.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalStage", "*"));
        Join j0 = new Join("ApprovalDetails", "ApprovalStage", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sql.addJoin(j0);
        Join j = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sql.addJoin(j);
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalIds, QueryConstants.IN);
        sql.setCriteria(crit);

        DataObject daob = DataAccessUtil.getInstance().get(sql);
        String module = "Request";
        String mailIds = null;

        // The mail text comes from the Approval_Request notification template, read again by its
        // content id. Its placeholders are filled from the work order before the per-approver link
        // is put in.
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails("Approval_Request");
        Row nRow = dob.getRow("NotificationContent");
        Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");

        String subject = null;
        String dbDesc = null;
        String description = null;

        SelectQuery nQeury = new SelectQueryImpl(Table.getTable("NotificationContent"));
        nQeury.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        nQeury.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
        nQeury.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
        Criteria nCr = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), approvalNotificaionId, QueryConstants.EQUAL);
        nQeury.setCriteria(nCr);
        DataObject nContent = DataAccessUtil.getInstance().get(nQeury);
        Row r = nContent.getRow("NotificationContent");
        subject = (String) r.get("SUBJECT");
        description = (String) r.get("CONTENT");
        // The work order is read from the first mapping row, so every id is treated as belonging
        // to that one work order.
        Row appStMapping = daob.getRow("ApprovalStageMapping");
        woID = (Long) appStMapping.get("WORKORDERID");
        DataObject woDo = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null);

        // The template's auto-approval setting decides below whether sending a never-sent stage
        // counts as a resend.
        Long templateID = (Long)woDo.getFirstValue("WorkOrder", "TEMPLATEID");
        isAutoApprovalEnabled = isAutoApproval(woID, templateID);

        subject = NotificationStringParser.getInstance().getNotificationString(woDo, subject);
        description = NotificationStringParser.getInstance().getNotificationString(woDo, description);


        if (daob.containsTable("ApprovalDetails")) {
            Iterator itr = daob.getRows("ApprovalDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                String key = (String) row.get("APPROVAL_KEY");
                String email = (String) row.get("EMAIL");
                if (mailIds == null) {
                    mailIds = email;
                } else {
                    mailIds = mailIds + "," + email;
                }

                Row apprStageRow = daob.getRow("ApprovalStage", row);
                // An approval counts as resent when its stage was mailed before, when the template
                // has no auto-approval, or when the notification data holds AaaEditor rows. If
                // such a stage has no SENT_DATE, resentWithoutAutoApproval is set, which turns the
                // history entry into REQAPPROVAL instead of RESENDAPPROVAL.
                if (apprStageRow != null && (apprStageRow.get("SENT_DATE") != null || !isAutoApprovalEnabled || woDo.containsTable("AaaEditor"))) {
                    resent = true;
                    if (apprStageRow.get("SENT_DATE") == null) { //If approval sent date is empty means it is not initiated earlier
                        resentWithoutAutoApproval = true;
                    }
                }
                try {
                    // The link carries the work order id twice (ITEMID and woID), the module, the
                    // approval key and the approver's address as query parameters.
                    StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
                    link.append("/approval/Approve.jsp?ITEMID=").append(woID).append("&woID=").append(woID).append("&MODULE=").append(module);

                    String val = link.toString() + "&KEY=" + key + "&USERID=" + email;
                    // Only the mailed text gets the keyed link. The copy kept through
                    // populateNotificationTable is dbDesc, the filled template after
                    // disableClickableActionForAnchorTag has handled its $ApprovalLink anchor.
                    dbDesc = description;
                    dbDesc = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbDesc, "$ApprovalLink");
                    String modifiedDesc = description.replaceAll("\\$ApprovalLink", val.toString());
                    String messageId = NotificationFactory.getInstance().sendMailNotification(email, subject, modifiedDesc, null, "text/html");

                    // A null message id means no mail went out. The stage then keeps its old
                    // SENT_DATE and no notification record is made, though the approval row below
                    // is still set to Pending Approval.
                    if (messageId != null) {

                        Row approvalStageRow = daob.getRow("ApprovalStage", row);
                        if (approvalStageRow != null) {
                            approvalStageRow.set("SENT_DATE", new Long(System.currentTimeMillis()));
                            approvalStageRow.set("STATUSID", getApprStatusId("Pending Approval"));
                            daob.updateRow(approvalStageRow);
                        }

                        Long notificationID = NotificationFactory.getInstance().
                                populateNotificationTable(null, userID, subject, dbDesc, "REQ_APPROVAL", messageId, email, null, null, null, module);
                        if ("Request".equals(module)) {
                            HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, new Long(woID.longValue()), "REQ_APPROVAL", false);
                        }
                    }
                } catch (Exception e) {
                    // A failure for one approver is logged, and the loop goes on to the next
                    // approver.
                    logger.log(Level.WARNING, e.getMessage());
                }

                // With approval reminders on, this approval's reminder time is reset using the
                // work order's site.
                if (ApprovalReminderUtil.getInstance().isApprovalReminderEnabled()) {
                    Long siteID = WorkOrderUtil.getInstance().getWorkorderSiteId(woID);
                    ApprovalReminderUtil.getInstance().updateApprovalRemindTime((Long) row.get("APPROVALID"), siteID);
                }
                row.set("STATUSID", getApprStatusId("Pending Approval"));
                daob.updateRow(row);

            }
            // One update writes both the ApprovalStage changes and the ApprovalDetails changes
            // gathered in the loop.
            ResourcesUtil.getInstance().update(daob);
        }

        if ("Request".equals(module)) {
            if (resent) { //Updating the request's approval status after resending
                Long finalStatus = getApprovalStatus(woID);
                UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
                Criteria cr = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
                updateSql.setCriteria(cr);
                updateSql.setUpdateColumn("APPR_STATUSID", finalStatus);
                ResourcesUtil.getInstance().update(updateSql);
            }
            // The first sending of a stage is recorded as REQAPPROVAL. resent is cleared only
            // after the status update above has used it.
            if (resentWithoutAutoApproval) {
                resent = false;
            }
            WritableDataObject hisdaob = new WritableDataObject();
            String operationStr = resent ? ("RESENDAPPROVAL") : ("REQAPPROVAL");
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(woID, userID, operationStr);
            hisRow.set("DESCRIPTION", mailIds);
            hisdaob.addRow(hisRow);
            ResourcesUtil.getInstance().add(hisdaob);
        }
        return true;
    }

    /**
     * True only when the work order has a template and the service catalog says that all approvers
     * must approve for this template and work order. A null id or a work order with no template
     * gives false.
     */
    private boolean getAllShouldApprove(Long woId) throws Exception {
        boolean allShouldApprove = false;

        if (woId != null) {

            Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woId.toString());
            if (templateId != null) {
                allShouldApprove = ServiceCatalogUtil.getInstance().isAllShouldApproveConfigured(templateId, woId);
            }
        }
        return allShouldApprove;
    }

    /**
     * True only when the work order has a template and the service catalog marks the first
     * response as deciding; a null id or no template gives false.
     */
    private boolean getFirstResponse(Long woId) throws Exception {
        boolean firstResponse = false;

        if (woId != null) {

            Long templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woId.toString());
            if (templateId != null) {
                firstResponse = ServiceCatalogUtil.getInstance().isFirstResponse(templateId, woId);
            }
        }
        return firstResponse;
    }

    /**
     * The approval's row with its stage and the request the stage belongs to (ApprovalStageMapping).
     */
    public DataObject getApprovalDetails(Long approvalId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        // A left join, so an approval whose stage has no mapping row still comes back, without
        // ApprovalStageMapping data; getEntityId turns that case into null.
        sql.addJoin(new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN));
        sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * The request of an approval read by getApprovalDetails; null when its stage belongs to none.
     */
    public Long getEntityId(DataObject approvalDetails) throws Exception {
        if (approvalDetails == null || !approvalDetails.containsTable("ApprovalStageMapping")) {
            return null;
        }
        return (Long) approvalDetails.getFirstValue("ApprovalStageMapping", "WORKORDERID");
    }

    //gets the final approval status for a work order (across all stages)
    public Long getApprovalStatus(Long woId) throws Exception {

        // Walks stages 1 up to the highest configured stage and returns the first stage status
        // that exists and is not Approved. If all are Approved or empty, stage one's status is
        // returned. For example, stage 1 Approved, stage 2 Pending Approval and stage 3 To Be Sent
        // give Pending Approval, while stage 1 Approved and stage 2 with no live approvals give
        // Approved. The result is null when stage one has no live approvals.
        Long stCount = getConfiguredStageCountForWorkOrder(woId);
        Long stOne = getApprovalStatus(woId, 1l);
        Long approved = getApprStatusId("Approved");

        for (int i = 1; i <= stCount; i++) {
            Long stageStatus = getApprovalStatus(woId, (new Long(i)));
            if (stageStatus != null) {
                if (!stageStatus.equals(approved)) {
                    return stageStatus;
                }
            }
        }
        return stOne;
    }
    //gets the final approval status for a work order (at the workorder's current stage)

    public Long getApprovalStatusForCurrentStage(Long woId) throws Exception {
        // Applies the single-stage rule to the stage that CurrentApprovalStage holds, or to stage
        // 0 when the work order has no such row.
        return getApprovalStatus(woId, getCurrentStage(woId));
    }
    //This function fetches the final approval status for a work order (at a given stage)

    public Long getApprovalStatus(Long woId, Long stageId) throws Exception {

        // Counts the live approvals of the stage by status, or of every stage when stageId is
        // null, and folds them into one status. The rule comes from the template:
        // all-should-approve, first-response, or the default any-approver rule. The result is
        // recomputed after each row, so it reflects all rows once the loop ends; with no rows it
        // stays null.
        boolean allShouldApprove = getAllShouldApprove(woId);
        boolean firstResponse = getFirstResponse(woId);

        // The criteria on ApprovalDetails columns drop mapping rows that have no matching live
        // approval, despite the left join.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Join join = new Join("ApprovalStageMapping", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{
                    "APPROVAL_STAGEID"}, Join.LEFT_JOIN);
        Criteria excludeDeleted = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        if (stageId != null) {
            Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL);
            c = c.and(excludeDeleted.and(stageCr));
        } else {
            c = c.and(excludeDeleted);
        }
        sq.addJoin(join);
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Iterator stageRows = dob.getRows("ApprovalDetails");

        int pending = 0, approved = 0, rejected = 0, waiting = 0;
        Long pendingApprovalId = getApprStatusId("Pending Approval");
        Long approvedId = getApprStatusId("Approved");
        Long deniedId = getApprStatusId("Denied");
        Long waitingId = getApprStatusId("To Be Sent");
        Long finalStatus = null;
        while (stageRows.hasNext()) {
            Row detail = (Row) stageRows.next();
            Long sta = (Long) detail.get("STATUSID");
            // When all must approve, a denial wins, then a pending approval, then one not yet
            // sent; otherwise the stage is Approved. For example, Approved, Approved and Pending
            // Approval give Pending Approval, and Approved with Denied gives Denied.
            if (allShouldApprove) {

                if (sta.equals(deniedId))
                {
                    rejected++;
                } else if (sta.equals(approvedId))
                {
                    approved++;
                } else if (sta.equals(pendingApprovalId))
                {
                    pending++;
                } else if (sta.equals(waitingId)) //if approval is still in 'To Be Sent' state
                {
                    waiting++;
                }

                if (rejected > 0) {
                    finalStatus = deniedId;
                } else if (pending > 0) {
                    finalStatus = pendingApprovalId;
                } else if (waiting > 0) {
                    finalStatus = waitingId;
                } else {
                    finalStatus = approvedId;
                }
            } else { //any one of the specified approvers can approve or deny a request.
                if (sta.equals(deniedId))
                {
                    rejected++;
                } else if (sta.equals(approvedId))
                {
                    approved++;
                } else if (sta.equals(pendingApprovalId))
                {
                    pending++;
                } else if (sta.equals(waitingId)) {
                    waiting++;
                }
                // First response: a denial wins, then an approval, then a pending one, then one
                // not yet sent. For example, Approved with Denied gives Denied, and Approved with
                // Pending Approval gives Approved.
                if (firstResponse) {
                    if (rejected > 0) {
                        finalStatus = deniedId;
                    } else if (approved > 0) {
                        finalStatus = approvedId;
                    } else if (pending > 0) {
                        finalStatus = pendingApprovalId;
                    } else if (waiting > 0) {
                        finalStatus = waitingId;
                    }

                } else { //Default behavior - any approval wins, denied only when nothing else remains
                    // For example, Denied with Pending Approval gives Pending Approval, Denied
                    // with Approved gives Approved, and two Denied give Denied.
                    if (approved > 0) {
                        finalStatus = approvedId;
                    } else if (pending > 0) {
                        finalStatus = pendingApprovalId;
                    } else if (waiting > 0) {
                        finalStatus = waitingId;
                    } else {
                        finalStatus = deniedId;
                    }
                }
            }
        }

        return finalStatus;
    }

    /**
     * True when the approval id names a live approval. The level and entity checks apply only when
     * both approvalLevelId and associatedEntityId are given. The entity join is added only for
     * "Request" or "Change"; any other name keeps just the level check.
     */
    public boolean isApprovalExist(Long approvalId, Long approvalLevelId, Long associatedEntityId, String associatedEntity) throws Exception {
        boolean isApprovalExist = false;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
        Criteria cr = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        if ((approvalLevelId != null) && (associatedEntityId != null)) {
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), approvalLevelId, QueryConstants.EQUAL));
            if ("Request".equals(associatedEntity)) {
                sql.addJoin(new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
                cr = cr.and(new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), associatedEntityId, QueryConstants.EQUAL));
            } else if ("Change".equals(associatedEntity)) {
                sql.addJoin(new Join("ApprovalDetails", "ApprStageToChange", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
                cr = cr.and(new Criteria(Column.getColumn("ApprStageToChange", "CHANGEID"), associatedEntityId, QueryConstants.EQUAL));
            }
        }
        sql.setCriteria(cr);
        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        if (apprDetDO.containsTable("ApprovalDetails")) {
            isApprovalExist = true;
        }
        return isApprovalExist;
    }

    /**
     * isFromAPI is false here, so the RequiresLogin rule applies.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId, Long approverId, String approvalKey) throws Exception {
        return validateRequestApproval(approvalId, associatedEntityId, approverId, approvalKey, false);
    }

    /**
     * Why the approval of the form (a request's or a change's) can't be acted on, as
     * validateRequestApproval / validateChangeApproval tell it; empty when it can.
     */
    public HashMap validateApprovalDetails(com.calvodex.servicedesk.helpdesk.form.ApprovalBean approvalForm) throws Exception {
        // Both ids come from the form as text, so an approval id that is not numeric throws
        // NumberFormatException. Module "Change", in any case, goes to the change check; anything
        // else goes to the request check.
        Long approvalId = Long.valueOf(approvalForm.getApprovalId());
        Long associatedEntityId = approvalForm.getEntityId() == null ? null : Long.valueOf(approvalForm.getEntityId());
        if ("Change".equalsIgnoreCase(approvalForm.getModule())) {
            return validateChangeApproval(approvalId, associatedEntityId, approvalForm.getApproverId(), approvalForm.getApprovalKey());
        }
        return validateRequestApproval(approvalId, associatedEntityId, approvalForm.getApproverId(), approvalForm.getApprovalKey());
    }

    /**
     * Returns an empty map when the approver may act. Otherwise the map holds an "errorcode"
     * entry, plus "status" and sometimes "associatedentity" when an action was already taken. The
     * checks run in order and the first one that fails decides: approver, notification sent,
     * login, work order state, and then the request's, the approval's and the stage's statuses.
     */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long associatedEntityId, Long approverId, String approvalKey, boolean isFromAPI) throws Exception {
        String status ="status", errorcode = "errorcode";
        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sql.addJoin(new Join("ApprovalStageMapping", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("ApprovalStageMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sql.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));

        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));

        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrderStates", "APPR_STATUSID"));

        Criteria cr = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        // The lookup is by approval id when one is given, otherwise by the key from the mail link.
        // Either way the approval must belong to the given work order; a pair that does not match
        // reads as APPR_APPROVAL_NOT_EXISTS.
        if (approvalId != null) {
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        } else {
            cr = cr.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL));
        }
        cr = cr.and(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), associatedEntityId, QueryConstants.EQUAL));
        sql.setCriteria(cr);
        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        if (apprDetDO.containsTable("ApprovalDetails")) {
            Long approvalStatusId = (Long)apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
            Long actualApprover = (Long)apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
            ArrayList actualApproversList = new ArrayList();
            String email = (String)apprDetDO.getFirstValue("ApprovalDetails", "EMAIL");
            // Approvals added by address alone have no APPROVERID. In that case every user whose
            // address matches the approval's EMAIL counts as its approver.
            if(actualApprover == null){
            	Set emailset = new HashSet();
        		emailset.add(email);
        		HashMap useridMap = ServiceDeskUtil.getInstance().getUserIDforEmailIDList(emailset);
        		if(useridMap != null && !useridMap.isEmpty()){
        			actualApproversList.addAll(useridMap.keySet());
        		}
            }else {
				actualApproversList.add(actualApprover);
			}
            // A null approverId skips this match.
            if (approverId != null && !actualApproversList.contains(approverId)) {
                validationResult.put(errorcode, ServiceDeskErrorCode.APPR_INVALID_APPROVER);
            }else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
                validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVAL_NOT_NOTIFIED);
            }else if(!isFromAPI && Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("RequiresLogin", "ApprovalAction"))){
            	Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            	if(actualApproversList.isEmpty()){
            		validationResult.put(errorcode, ServiceDeskErrorCode.APPR_AUTH_INVALID_APPROVER);
            	}else if (loggedInUserId == null || !actualApproversList.contains(loggedInUserId)) {
					validationResult.put(errorcode, ServiceDeskErrorCode.APPR_AUTH_INVALID_APPROVER);
				}
            }
            if(validationResult.isEmpty()){
                // A work order whose ISPARENT is false is reported as
                // APPR_TRASHEDREQUEST_APPROVAL.
                boolean isParent = (Boolean)apprDetDO.getFirstValue("WorkOrder", "ISPARENT");
                if(!isParent){
                    validationResult.put(errorcode, ServiceDeskErrorCode.APPR_TRASHEDREQUEST_APPROVAL);
                }else {
                	Long approveStatus = getApprStatusId("Approved");
                	Long rejectStatus = getApprStatusId("Denied");
                	Long woApprStatusId = (Long) apprDetDO.getFirstValue("WorkOrderStates", "APPR_STATUSID" );
                	boolean isCatalogTemplate = (Boolean)apprDetDO.getFirstValue("WorkOrder", "IS_CATALOG_TEMPLATE");
                	// Because of this order, a request that is already Approved or Denied overall
                	// reports that first, before the approval's own status or its stage's status.
                	// A stage already Approved gives APPR_APPROVALLEVEL_ACTIONTAKEN, while a stage
                	// already Denied gives APPR_APPROVAL_ACTIONTAKEN.
                	Long stageApprStatusId = getApprovalStatus(associatedEntityId, (Long)apprDetDO.getFirstValue("ApprovalDetails", "STAGEID"));
                	if (approveStatus.equals(woApprStatusId)) {
                		validationResult.put(errorcode, ServiceDeskErrorCode.APPR_ASSOCIATED_ENTITY_ACTIONTAKEN);
                		validationResult.put("associatedentity", "Request");
                		validationResult.put(status, "Approved");
					}else if (rejectStatus.equals(woApprStatusId)) {
						validationResult.put(errorcode, ServiceDeskErrorCode.APPR_ASSOCIATED_ENTITY_ACTIONTAKEN);
						validationResult.put("associatedentity", "Request");
						validationResult.put(status, "Rejected");
					}else if (approveStatus.equals(approvalStatusId)) {
						validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVAL_ACTIONTAKEN);
						validationResult.put(status, "Approved");
					}else if (rejectStatus.equals(approvalStatusId)) {
						validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVAL_ACTIONTAKEN);
						validationResult.put(status, "Rejected");
					}else if (approveStatus.equals(stageApprStatusId)) {
						validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVALLEVEL_ACTIONTAKEN);
						validationResult.put(status, "Approved");
					}else if (rejectStatus.equals(stageApprStatusId)) {
						validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVAL_ACTIONTAKEN);
						validationResult.put(status, "Rejected");
					}
                }
            }
        }else {
			validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVAL_NOT_EXISTS);
		}
        if (validationResult.size() > 0) {
            logger.log(Level.SEVERE, "ApprovalUtil :: validateRequestApproval ==> validationResult : " + validationResult);
        }
        return  validationResult;
    }


    /**
     * Change approvals need the exact approver id stored on the approval; there is no match by
     * address as there is for requests. Once the approver and notification checks pass, the
     * change's access rules must grant edit on the main section at the Approval stage. Returns an
     * empty map when the approver may act.
     */
    public HashMap<String, Object> validateChangeApproval(Long approvalId, Long associatedEntityId, Long approverId, String chgNonLoginKey) throws Exception {
        AccessTheChange cmAcc= AccessTheChange.getInstance();
        String errorcode = "errorcode";
        HashMap<String, Object> validationResult = new HashMap<String, Object>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        if (approvalId != null) {
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        } else{
            sql.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), chgNonLoginKey, QueryConstants.EQUAL));
        }
        DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
        Long approvalStatusId = (Long)apprDetDO.getFirstValue("ApprovalDetails", "STATUSID");
        Long actualApprover = (Long)apprDetDO.getFirstValue("ApprovalDetails", "APPROVERID");
        // A missing APPROVERID, or one that differs from approverId, fails before anything else is
        // checked.
        if (actualApprover == null || !actualApprover.equals(approverId)) {
            validationResult.put(errorcode, ServiceDeskErrorCode.APPR_INVALID_APPROVER);
        }else if (getApprStatusId("To Be Sent").equals(approvalStatusId)) {
            validationResult.put(errorcode, ServiceDeskErrorCode.APPR_APPROVAL_NOT_NOTIFIED);
        }else {
            boolean authorized = false;
            try {
                 authorized = (Boolean)cmAcc.getUIPermissionsForChange(null, chgNonLoginKey, associatedEntityId.toString(), 
                                                        cmAcc.getStageId("Approval"), approverId).get("MAIN").get("edit");
            }
            catch (Exception e) {
                // Three permission messages from getUIPermissionsForChange leave authorized false,
                // which gives APPR_CHANGE_AUTH_ERROR; any other exception propagates to the
                // caller.
                String message = e.getMessage();
                if ((e instanceof RuntimeException) && ("Key not matched with userid".equals(message) || 
                    "You don't have permission in this change".equals(message) || message.startsWith("you do not have permission"))) {
                }
                else
                    throw e;      
            }
            if(!authorized){
                validationResult.put(errorcode, ServiceDeskErrorCode.APPR_CHANGE_AUTH_ERROR);
            }
        }
        if (validationResult.size() > 0) {
            logger.log(Level.SEVERE, "ApprovalUtil :: validateChangeApproval ==> validationResult : " + validationResult);
        }
        return  validationResult;
    }


    /**
     * Reads the action from the request parameters. APPROVALID, Action, ITEMID and COMMENTS fall
     * back to request attributes, while KEY and BY come only from parameters; the action is then
     * recorded.
     */
    public boolean updateApprovalDetails(HttpServletRequest request, String module) throws Exception {


        String status = request.getParameter("Action");
        String key = request.getParameter("KEY");
        String approvalId = request.getParameter("APPROVALID");
        String itemId = request.getParameter("ITEMID");
        String comments = request.getParameter("COMMENTS");
        String by = request.getParameter("BY");

        if (approvalId == null) {
            approvalId = (String) request.getAttribute("APPROVALID");
        }
        if (status == null) {
            status = (String) request.getAttribute("Action");
        }
        if (itemId == null) {
            itemId = (String) request.getAttribute("ITEMID");
        }
        if (comments == null) {
            comments = (String) request.getAttribute("COMMENTS");
        }
        return updateApprovalDetails(status, key, approvalId, itemId, comments, by, module,request);
    }

    /**
     * Records one approver's action and carries its effects through: the approval row and its
     * ApprovalHistory entry, the stage and work order statuses, auto-close on denial, task
     * triggering on approval, moving to the next stage, reminders, mails and the request's
     * history. Returns false only when no approval matches. Otherwise it returns true, also for
     * changes, which return early after notifying the CAB.
     */
    public boolean updateApprovalDetails(String status, String key, String approvalId, String itemId, String comments, String by, String module,HttpServletRequest request) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sql.addJoin(new Join("ApprovalDetails", "AaaUser", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        Join join = new Join("ApprovalDetails", "ApprovalHistory", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);
        sql.addJoin(join);

        // The key from the mail link is used when no id is given, or when the id is the text
        // "null".
        if ((approvalId == null) || approvalId.equals("null")) {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key, QueryConstants.EQUAL);
            sql.setCriteria(crit);
        } else {

            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), new Long(approvalId), QueryConstants.EQUAL);
            sql.setCriteria(crit);
        }


        DataObject daob = DataAccessUtil.getInstance().get(sql);
        if (daob.containsTable("ApprovalDetails")) {
            Row row = daob.getRow("ApprovalDetails");
            String email = (String) row.get("EMAIL");

            boolean updated = false;
            if (row.get("ACTION_DATE") != null) {
                updated = true;
            }
            // ACTION_DATE is overwritten even when the approval was acted on before, so a second
            // action replaces the first on the row, while ApprovalHistory keeps both.
            row.set("ACTION_DATE", Long.valueOf(System.currentTimeMillis()));
            // Any Action other than "Approve" (case-sensitive) is recorded as Denied; a null
            // Action throws here.
            if (status.equals("Approve")) {
                row.set("STATUSID", getApprStatusId("Approved"));
            } else {
                row.set("STATUSID", getApprStatusId("Denied"));
            }
            row.set("COMMENTS", comments);
            // APPROVEDBY is set only when BY is present; a blank BY or the text "null" leaves the
            // column as it was.
            if ((by != null) && !by.equals("") && !by.equals("null")) {
                row.set("APPROVEDBY", new Long(by));
            }
            daob.updateRow(row);

            // Each action also adds an ApprovalHistory row that copies the row's new status,
            // comments, date and APPROVEDBY; it is written in the same update.
            Row diffRow = new Row("ApprovalHistory");
            diffRow.set("APPROVALID", row.get("APPROVALID"));
            diffRow.set("STATUSID", row.get("STATUSID"));
            diffRow.set("COMMENTS", row.get("COMMENTS"));
            diffRow.set("ACTION_DATE", row.get("ACTION_DATE"));
            diffRow.set("APPROVEDBY", row.get("APPROVEDBY"));

            daob.addRow(diffRow);
            daob = ResourcesUtil.getInstance().update(daob);

            Object stageId = row.get("APPROVAL_STAGEID");
            // The stage row (obj) is read separately. Its USERID, the user who added the approval,
            // later receives the action mail.
            Criteria stageCrit = new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), stageId, QueryConstants.EQUAL);
            DataObject obj = DataAccessUtil.getInstance().get("ApprovalStage", stageCrit);

            SelectQuery detSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            detSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStage", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            detSql.addSelectColumn(Column.getColumn("AaaUser", "*"));
            detSql.addJoin(new Join("ApprovalDetails", "AaaUser", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStage", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.INNER_JOIN));


            // For requests, the query also pulls the mapping, WorkOrderStates and WorkOrder rows.
            // These give the owner and status, and the row whose APPR_STATUSID is rewritten.
            if ("Request".equals(module)) {
                detSql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
                detSql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
                detSql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
                detSql.addJoin(new Join("ApprovalStage", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN));
                detSql.addJoin(new Join("ApprovalStageMapping", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
                detSql.addJoin(new Join("WorkOrderStates", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
            }

            Criteria newCrit = null;
            if ((approvalId == null) || approvalId.equals("null")) {
                newCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), key, QueryConstants.EQUAL);
            } else {
                newCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), new Long(approvalId), QueryConstants.EQUAL);
            }

            // The query is limited to this approval within its stage, so apprDo holds that one
            // approval, its stage row and, for requests, the rows of its work order.
            detSql.setCriteria(stageCrit.and(newCrit));
            DataObject apprDo = DataAccessUtil.getInstance().get(detSql);
            Long woStatus = null;
            Long reqTechId = null;
            if (apprDo.containsTable("WorkOrderStates")) {
                reqTechId = (Long) apprDo.getFirstValue("WorkOrderStates", "OWNERID");
                woStatus = (Long) apprDo.getFirstValue("WorkOrderStates", "STATUSID");
            }

            // The work order is found through the stage's mapping row; change approvals have none,
            // so woId stays null for them.
            SelectQueryImpl sq0 = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
            sq0.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            sq0.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            Criteria cr0 = new Criteria(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"), stageId, QueryConstants.EQUAL);
            sq0.setCriteria(cr0);
            DataObject dob0 = DataAccessUtil.getInstance().get(sq0);
            Row row0 = dob0.getRow("ApprovalStageMapping");
            Long woId = null;
            Long templateId;
            Boolean allShouldApprove = false;
            Boolean assignTechIfApproved = false;
            Boolean triggerTasksIfApproved = false;

            if (row0 != null) {
                Object woIDObj = row0.get("WORKORDERID");
                if (woIDObj != null) {
                    woId = (Long) woIDObj;
                }
            }
            // The template flags are read only for work orders with IS_CATALOG_TEMPLATE true.
            // triggerTasksIfApproved comes from the work order's template whatever its kind.
            if (woId != null) {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                sq.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                Criteria cr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Criteria cr1 = cr.and(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                sq.setCriteria(cr1);
                DataObject dob = DataAccessUtil.getInstance().get(sq);
                Row row2 = dob.getRow("WorkOrder");
                templateId = null;
                if (row2 != null) {
                    Object templateIdObj = row2.get("TEMPLATEID");
                    if (templateIdObj != null) {
                        templateId = (Long) templateIdObj;
                    }
                }
                if (templateId != null) {
                    SelectQueryImpl sq1 = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
                    sq1.addSelectColumn(Column.getColumn("RequestTemplate_List", "TEMPLATEID"));
                    sq1.addSelectColumn(Column.getColumn("RequestTemplate_List", "ALLSHOULDAPPROVE"));
                    sq1.addSelectColumn(Column.getColumn("RequestTemplate_List", "ASSIGNTECHIFAPPROVED"));
                    Criteria cr2 = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                    sq1.setCriteria(cr2);
                    DataObject dob1 = DataAccessUtil.getInstance().get(sq1);
                    Row row1 = dob1.getRow("RequestTemplate_List");
                    allShouldApprove = (Boolean) row1.get("ALLSHOULDAPPROVE");
                    assignTechIfApproved = (Boolean) row1.get("ASSIGNTECHIFAPPROVED");
                }

                Long reqTemplateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woId.toString());
                triggerTasksIfApproved = TemplateTaskReqUtils.getInstance().isTriggerTaskEnabled(reqTemplateID, "approve");
            }

            Iterator stageRows;
            Long finalStatus = 0l;
            int approved;
            // Requests take the overall status across stages from getApprovalStatus(woId). Other
            // modules count the approvals in apprDo under the all-must-approve rule: a denial
            // gives Denied, a pending approval gives Pending Approval, and anything else gives
            // Approved.
            if ("Request".equals(module)) {
                finalStatus = getApprovalStatus(new Long(woId.longValue()));
            } else {
                allShouldApprove = true;//for change
                stageRows = apprDo.getRows("ApprovalDetails", stageCrit);
                approved = 0;
                int pending = 0, rejected = 0;
                while (stageRows.hasNext()) {
                    Row detail = (Row) stageRows.next();
                    Long sta = (Long) detail.get("STATUSID");
                    if (sta.equals(getApprStatusId("Denied"))) {
                        rejected++;
                    } else if (sta.equals(getApprStatusId("Approved"))) {
                        approved++;
                    } else if (sta.equals(getApprStatusId("Pending Approval"))) {
                        pending++;
                    }
                }
                if (rejected > 0) {
                    finalStatus = getApprStatusId("Denied");
                } else if (pending > 0) {
                    finalStatus = getApprStatusId("Pending Approval");
                } else {
                    finalStatus = getApprStatusId("Approved");
                }
            }

            ArrayList completedStatusIds = StatusUtil.getInstance().getCompletedStatusIDs();
            Long resolvedID = StatusUtil.getInstance().getStatusID("Resolved", null); //No I18N
            completedStatusIds.remove(resolvedID); //If Resolved is configured as completed status then it will be considered as completed even under resolved state
            // Denying a request that is not in a completed status starts the auto-close handling.
            // Resolved is taken out of the completed list, as in deleteApproval.
            if ("Request".equals(module) && woId != null && finalStatus.equals(getApprStatusId("Denied")) && !completedStatusIds.contains(woStatus)) {
                setAutoCloseTimeOnDenial(woId);
            }
            // Tasks that the template triggers on approval run only once the overall status is
            // Approved. For example, approving stage 1 of a two-stage request whose stage 2 is
            // still To Be Sent does not trigger them.
            if("Request".equals(module) && triggerTasksIfApproved && finalStatus.equals(getApprStatusId("Approved"))){
                TaskUtils.getInstance().triggerModuleTasks(new Long(woId.longValue()), "request", new SDRequestWrapper(request), false);
            }

            // The stage row takes finalStatus now. For requests it is overwritten below, before
            // the write, with the status of the stage that was current.
            Row sRow = apprDo.getRow("ApprovalStage", stageCrit);
            sRow.set("STATUSID", finalStatus);
            apprDo.updateRow(sRow);

            // Takes the status of the ApprovalStage row with the largest APPROVAL_STAGEID in
            // apprDo. Since apprDo holds one stage row, that is finalStatus, which becomes the
            // request's APPR_STATUSID.
            Iterator stages = apprDo.getRows("ApprovalStage");
            long latestStatus = 0;
            Long changeApprStat = null;
            while (stages.hasNext()) {
                Row stage = (Row) stages.next();
                long stId = (Long) stage.get("APPROVAL_STAGEID");
                if (stId > latestStatus) {
                    latestStatus = stId;
                    if(stage.get("STATUSID") != null){
                        changeApprStat = (Long)stage.get("STATUSID");
                    }
                }
            }

            if ("Request".equals(module)) {
                Row woRow = apprDo.getRow("WorkOrderStates");
                woRow.set("APPR_STATUSID", changeApprStat);
                apprDo.updateRow(woRow);
            }

            // Stage advance: when the current stage's status is Approved and more stages are
            // configured, CurrentApprovalStage moves up by one and the next stage's approvers are
            // mailed. For example, with stages 1 and 2 and stage 1 now Approved, the current stage
            // becomes 2, stage 2's approvals are sent and set to Pending Approval, and stage 1's
            // reminders are removed.
            Long currentStage = getCurrentStage(woId);
            Long stageStatus = getApprovalStatus(woId, currentStage );
            if ("Request".equals(module) && stageStatus.equals(getApprStatusId("Approved"))) {

                Long configuredStages = getConfiguredStageCountForWorkOrder(woId);
                if (currentStage < configuredStages) {
                    currentStage = currentStage + 1;
                    setCurrentStage(woId, currentStage);
                    resendApprovalNotification(woId, currentStage);
                    // This WorkOrderStates change in apprDo is written by the update below, after
                    // resendApprovalNotification has already stored its own status, so it is the
                    // value that remains.
                    Row woRow = apprDo.getRow("WorkOrderStates");
                    woRow.set("APPR_STATUSID", getApprStatusId("Pending Approval")); //To prevent the request edit flag from turning true
                    apprDo.updateRow(woRow);
                    ApprovalReminderUtil.getInstance().removeStageApprovalReminder(woId, (currentStage - 1));
                }
            }
            if ("Request".equals(module)) { //approval status changed @ approval detail level
                // stageStatus was computed before any advance, so it is the status of the stage
                // that was current when the action came in.
                sRow.set("STATUSID", stageStatus);
                apprDo.updateRow(sRow);
            }
            // One update writes the stage status and the work order's APPR_STATUSID gathered in
            // apprDo.
            ResourcesUtil.getInstance().update(apprDo);
            //Deleting the approval reminder after an approver is approved/denied
            ApprovalReminderUtil.getInstance().removeApprovalReminder((Long) row.get("APPROVALID"));
            // The acknowledgement template is chosen by module, e.g. ApproveAction_Request; for
            // requests its text is replaced below by the configured subject and content.
            DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("ApproveAction_" + module);
            // The action mail goes to the user who added the stage and to the request's owner
            // (OWNERID), joined as "a@x,b@y". creatorEMail and technicianEMail keep the parts
            // separately for the duplicate checks below.
            String contactId = HdServiceDeskUtil.getInstance().getUserEMailID((Long) obj.getFirstValue("ApprovalStage", "USERID"));
            String creatorEMail = contactId;
            String technicianEMail = null;
            if (reqTechId != null) {
                String techEMail = HdServiceDeskUtil.getInstance().getUserEMailID(reqTechId);
                if ((contactId == null) || contactId.equals("")) {
                    if ((techEMail != null) && !techEMail.equals("")) {
                        contactId = techEMail;
                        technicianEMail = techEMail;
                    }
                } else if ((techEMail != null) && !techEMail.equals("")) {
                    contactId = contactId + "," + techEMail;
                    technicianEMail = techEMail;
                }
            }

            String subject;
            String content;
            DataObject dObject = null;
            if ("Change".equals(module)) {
                //nothing doing
            } else if ("Request".equals(module)) {
                // Requests read their notification data by ITEMID; modules other than Change and
                // Request build their own query.
                dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(new Long(itemId), null, null);
            } else {
                SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery(module, new Long(itemId));
                dObject = DataAccessUtil.getInstance().get(sqlWO);
            }

            // Changes hand the result to notifyCABAction and return here, so no request mail,
            // history entry or auto action is made for them. Modules other than Change and Request
            // send nothing and return true.
            if ("Change".equals(module)) {
                ChangeManagementUtil.getInstance().notifyCABAction(new Long(itemId), apprDo);
                return true;
            } else if ("Request".equals(module)) {
                // The subject and content read from notDO are replaced by the configured ones for
                // ApproveAction_Request. Placeholders are filled first from the work order, then
                // from apprDo using the approval replace list.
                subject = (String) notDO.getFirstValue("NotificationContent", "SUBJECT");
                content = (String) notDO.getFirstValue("NotificationContent", "CONTENT");
                subject = NotificationStringParser.getInstance().getSubjectConfiguration("ApproveAction_Request");
                subject = NotificationStringParser.getInstance().getNotificationString(dObject, subject);
                content = NotificationStringParser.getInstance().getContentConfiguration("ApproveAction_Request");
                content = NotificationStringParser.getInstance().getNotificationString(dObject, content);
                subject = NotificationUtil.getInstance().getReplacedString(subject, apprDo, NotificationUtil.getInstance().getReplaceListForRequestApproval());
                content = NotificationUtil.getInstance().getReplacedString(content, apprDo, NotificationUtil.getInstance().getReplaceListForRequestApproval());

                // A failed send is logged to the system log and does not stop the history and
                // auto-action steps.
                try {
                    if ((contactId != null) && !contactId.equals("")) {
                        sendNotification(new Long(itemId), contactId, subject, content, new Long(1), null, "APPR_NOT", module);
                    }
                } catch (Exception e) {
                    String fail = "Failed to send approval notification to " + contactId + " due to " + (e.getCause() != null ? e.getCause() : e);
                    ServiceDeskUtil.getInstance().populateSystemLog(module, "Approval", "Failed to send approval notification", fail, 1, 1);
                    logger.log(Level.SEVERE, "Failed to send approval notification", e.getCause());                }

                // Service requests also notify the editor and the requester when they are not
                // already recipients. The check is a substring test on contactId, and the
                // requester is also compared with the creator's and the technician's addresses.
                if (ServiceCatalogUtil.getInstance().isServiceRequest(woId)) {

                    Long editorId = null;
                    Long requesterId = null;

                    if (dObject.containsTable("WorkOrderStates")) {
                        Row workorderStatesRow = dObject.getFirstRow("WorkOrderStates");
                        Object editorObj = workorderStatesRow.get("EDITORID");
                        if (editorObj != null) {
                            editorId = new Long(editorObj.toString());
                        }
                    }

                    if (dObject.containsTable("WorkOrder")) {
                        Row workorderRow = dObject.getFirstRow("WorkOrder");
                        Object requesterObj = workorderRow.get("REQUESTERID");
                        if (requesterObj != null) {
                            requesterId = new Long(requesterObj.toString());
                        }
                    }

                    if (editorId != null) {
                        String editorMail = HdServiceDeskUtil.getInstance().getUserEMailID(editorId);
                        if ((editorMail != null) && !editorMail.equals("") && ((contactId != null) && !contactId.contains(editorMail))) {
                            try {
                                sendNotification(new Long(itemId), editorMail, subject, content, new Long(1), null, "APPR_NOT", module);
                            } catch (Exception e) {
                                String fail = "Failed to send approval notification to " + editorMail + " due to " + (e.getCause() != null ? e.getCause() : e);
                                ServiceDeskUtil.getInstance().populateSystemLog(module, "Approval", "Failed to send approval notification", fail, 1, 1);
                                logger.log(Level.SEVERE, "Failed to send approval notification", e.getCause());
                            }
                        }
                    }

                    if (requesterId != null) {
                        String requesterMail = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
                        if ((requesterMail != null) && !requesterMail.equals("") && !requesterMail.equals(creatorEMail) && !requesterMail.equals(technicianEMail) && ((contactId != null) && !contactId.contains(requesterMail))) {
                            try {
                                sendNotification(new Long(itemId), requesterMail, subject, content, new Long(1), null, "APPR_NOT", module);
                            } catch (Exception e) {
                                String fail = "Failed to send approval notification to " + requesterMail + " due to " + (e.getCause() != null ? e.getCause() : e);
                                ServiceDeskUtil.getInstance().populateSystemLog(module, "Approval", "Failed to send approval notification", fail, 1, 1);
                                logger.log(Level.SEVERE, "Failed to send approval notification", e.getCause());
                            }
                        }

                    }
                }
                // The history operation is the Action text itself, e.g. "Approve". Its description
                // names the logged-in user, or the approval's address when no user is logged in.
                Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(itemId), new Long(1), status);
                if(loggedInUser != null) {
                    hisRow.set("DESCRIPTION", ServiceDeskUtil.getInstance().getUserName(loggedInUser));//notify name
                }else{
                    hisRow.set("DESCRIPTION", email);//notify from mail
                }
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
                // Auto actions run on a clone of the work order data, with the Action as the
                // event.
                DataObject woDO = ConversationUtil.getInstance().getWorkOrderPersonality(new Long(itemId));
                DataObject clonedWODO = (DataObject)woDO.clone();
                WorkOrderUtil.getInstance().invokeAutoActionExecutor(clonedWODO, null, new Long(itemId), status,null);
            }
            return true;
        }
        return false;
    }

    /**
     * Highest STAGEID among the work order's approval rows, deleted ones included, with 1 as the
     * floor when any row exists. Returns 0 for a null id, for no rows or on any error. For
     * example, rows at stages 1, 1 and 3 give 3.
     */
    public Long getConfiguredStageCountForWorkOrder(Long woID) {

        if (woID == null) {
            return 0l;
        }

        try {
            SelectQueryImpl approvalDetails = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            Join approvalStageMapping = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
            approvalDetails.addJoin(approvalStageMapping);
            approvalDetails.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            approvalDetails.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
            approvalDetails.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
            approvalDetails.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            approvalDetails.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            Criteria woCr = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woID, QueryConstants.EQUAL);
            approvalDetails.setCriteria(woCr);
            RelationalAPI.getInstance().getSelectSQL(approvalDetails);
            DataObject dObject = DataAccessUtil.getInstance().get(approvalDetails);
            Long stageCount = 1l;
            if ((dObject != null) && (dObject.containsTable("ApprovalDetails"))) {
                Iterator ite = dObject.getRows("ApprovalDetails");
                while (ite.hasNext()) {
                    Row maxRow = (Row) ite.next();
                    Long tmpStageCount = (Long) maxRow.get("STAGEID");
                    if (stageCount < tmpStageCount) {
                        stageCount = tmpStageCount;
                    }
                }
                return stageCount;
            }
        } catch (Exception e) {
            return 0l;
        }
        return 0l;
    }
    /**
     * Highest STAGEID configured for a template in ServiceApproverMapping; 0 for a null id, no
     * rows or an error.
     */
    @Deprecated
    private Long getConfiguredStageCountForTemplate(Long templateId) {

        if (templateId == null) {
            return 0l;
        }

        try {
            SelectQueryImpl serviceApproverMapping = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
            serviceApproverMapping.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
            serviceApproverMapping.addSelectColumn(Column.getColumn("ServiceApproverMapping", "STAGEID"));
            Criteria templateCr = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL);
            serviceApproverMapping.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"));
            serviceApproverMapping.setCriteria(templateCr);
            DataObject dObject = DataAccessUtil.getInstance().get(serviceApproverMapping);
            Long stageCount = null;
            if ((dObject != null) && (dObject.containsTable("ServiceApproverMapping"))) {
                Iterator ite = dObject.getRows("ServiceApproverMapping");
                while (ite.hasNext()) {
                    Row maxRow = (Row) ite.next();
                    Long tmpStageCount = (Long) maxRow.get("STAGEID");
                    if (stageCount == null) {
                        stageCount = tmpStageCount;
                    } else if (stageCount < tmpStageCount) {
                        stageCount = tmpStageCount;
                    }
                }
                return stageCount;
            }
        } catch (Exception e) {
            return 0l;
        }
        return 0l;
    }

    /**
     * The same maximum, taken from ServiceApproverMapping rows already loaded in the data object.
     * Returns 0 when the table is absent or on an error. For example, mapping rows at stages 1 and
     * 2 give 2.
     */
    protected Long getConfiguredStageCountForTemplate(DataObject woDO) {
        try {
            Long stageCount = null;
            if ((woDO != null) && woDO.containsTable("ServiceApproverMapping")) {
                Iterator ite = woDO.getRows("ServiceApproverMapping");
                while (ite.hasNext()) {
                    Row maxRow = (Row) ite.next();
                    Long tmpStageCount = (Long) maxRow.get("STAGEID");
                    if (stageCount == null) {
                        stageCount = tmpStageCount;
                    } else {
                        if (stageCount < tmpStageCount) {
                            stageCount = tmpStageCount;
                        }
                    }
                }
                return stageCount;
            }
        } catch (Exception e) {
            return 0l;
        }
        return 0l;
    }

    /**
     * Mails the text and records it as a Notification, together with its description, a link row
     * to the work order (Notify_WorkOrder) or the change (Notify_Change) and TO/CC recipient rows.
     * All of these are added in one call, and the stored NOTIFICATIONID is returned. The parameter
     * named subject is the mail body, and title is its subject.
     */
    public Long sendNotification(Long itemId, String toAddress, String title, String subject, Long senderId, String ccAddress, String notType, String module) throws Exception {

        DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();
        String messageId = null;

        // The HTML notification setting chooses between an HTML mail and the plain overload.
        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
            messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject, ccAddress, "text/html");
        } else {
            messageId = NotificationFactory.getInstance().sendMailNotification(toAddress, title, subject, ccAddress);
        }

        Row notifyRow = new Row("Notification");
        notifyRow.set("NOTIFICATIONDESCRIPTION", "");
        notifyRow.set("NOTIFICATIONTITLE", title);
        notifyRow.set("NOTIFICATIONDATE", new Long(System.currentTimeMillis()));
        notifyRow.set("SENDERID", senderId);
        notifyRow.set("NOTIFICATIONTYPE", notType);
        notifyRow.set("MESSAGEID", messageId);

        notifyDO.addRow(notifyRow);

        Row descRow = new Row("NotificationToDesc");
        // NOTIFICATIONID is read from the unsaved Notification row, so the child rows carry it
        // before the single add.
        descRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));

        Boolean addDescAttachment = false;
        // For requests, a body at least as long as the configured description size is stored
        // trimmed by getUnHTMLTrimmedString, and after the add the full text is moved into an
        // attachment. Shorter bodies are stored whole with no attachment.
        if ("Request".equals(module)) {
            int descsize = (int)ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
            if (subject.length() < descsize) {
                descRow.set("DESCRIPTION", subject);
                descRow.set("ATTACHMENTID", null);
            } else {
                descRow.set("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(subject, descsize));

                addDescAttachment = true;
            }
        } else {
            descRow.set("DESCRIPTION", subject);
        }

        notifyDO.addRow(descRow);

        String tableName = "Notify_WorkOrder";
        String colName = "WORKORDERID";
        // Change notifications link through Notify_Change by CHANGEID; every other module links
        // through Notify_WorkOrder by WORKORDERID.
        if ("Change".equals(module)) {
            tableName = "Notify_Change";
            colName = "CHANGEID";
        }
        Row mappingRow = new Row(tableName);
        mappingRow.set(colName, itemId);
        mappingRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
        notifyDO.addRow(mappingRow);

        if (toAddress != null) {
            Row toRow = new Row("Notification_Recipients");
            toRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
            toRow.set("RECIPIENT_EMAIL", toAddress);
            toRow.set("TO_CC_BCC", "TO");
            notifyDO.addRow(toRow);
        }

        if (ccAddress != null) {
            Row ccRow = new Row("Notification_Recipients");
            ccRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
            ccRow.set("RECIPIENT_EMAIL", ccAddress);
            ccRow.set("TO_CC_BCC", "CC");
            notifyDO.addRow(ccRow);
        }

        // The add returns the stored object; the attachment step and the returned id read from it.
        notifyDO = ResourcesUtil.getInstance().add(notifyDO);
        if (addDescAttachment) {
            NotificationFactory.getInstance().moveNotificationDescriptionAsAttachment(subject, notifyDO);
        }

        return (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
    }

    /**
     * The name for a status id from the cached map, or defaultValue when the id is unknown or
     * null.
     */
    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
        HashMap statusMap = getApprStatusMap();
        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        }
        return defaultValue;
    }

    /**
     * Reverse lookup by exact, case-sensitive name; null when no status has that name. If several
     * ids share a name, the first one met in the map's order wins.
     */
    public static Long getApprStatusId(String apprStatusName) throws Exception {
        HashMap statusMap = getApprStatusMap();
        if (statusMap.containsValue(apprStatusName)) {
            Set keySet = statusMap.keySet();
            Iterator it = keySet.iterator();
            while (it.hasNext()) {
                Long key = (Long) it.next();
                if (statusMap.get(key).toString().equals(apprStatusName)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Reads the STATUSID-to-STATUSNAME map from the cache entry tied to ApprovalStatusDefinition.
     * When the entry is absent, it builds the map from the table and caches it; the other status
     * lookups in this class go through it.
     */
    public static HashMap getApprStatusMap() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if (statusMap == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        return statusMap;
    }

    /**
     * Formats 32 random bytes as two lowercase hex digits each, giving a 64-character key.
     * Negative bytes format as their unsigned value, e.g. -1 as "ff".
     */
    public String getApprovalKey(String seed) {
        // The key authorizes approval without login, so it must be unpredictable
        byte[] randomBytes = new byte[32];
        KEY_RANDOM.nextBytes(randomBytes);
        StringBuilder key = new StringBuilder();
        for (byte b : randomBytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    /**
     * Reads SHOW_PENDING_APPROVALS / ALL_STATUS from the cached GlobalConfig. It is true only for
     * a value that Boolean.valueOf reads as true, i.e. "true" in any case; no row, a blank value
     * or any error gives false.
     */
    public boolean showAllPendingApproval() {
        try {
            boolean showAllPendingApproval = false;
            Criteria gcCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SHOW_PENDING_APPROVALS", QueryConstants.EQUAL, false);
            Criteria gcCrit1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ALL_STATUS", QueryConstants.EQUAL, false);
            gcCrit = gcCrit.and(gcCrit1);
            DataObject dobj = HdServiceDeskUtil.getInstance().getGlobalConfigCache();
            logger.log(Level.FINE, "DATA OBJJJJJ {0}", dobj);
            Row row = dobj.getRow("GlobalConfig", gcCrit);
            logger.log(Level.FINE, " Globalconfig row >>>  " + row);
            if (row != null) {
                String parse = (String) row.get("PARAMVALUE");
                if (parse != null && !"".equals(parse.trim())) {
                    Boolean bool = Boolean.valueOf(parse);
                    showAllPendingApproval = bool;
                }
            }
            return showAllPendingApproval;
        } catch (Exception xion) {
            logger.log(Level.SEVERE, "Exception while getting showAllPendingApproval ", xion);
            return false;
        }
    }
    /*
     * Approval for service request can had have the action taken or not. So if action is taken against approval the same cannot again approved or rejected.
     * So first check whether the user is valid, also check whether the approval status is pending approval.
     */

    public ArrayList<HashMap<String, Object>> getPendingServiceRequestApprovals(Long userId) {
        // Turns the pending-approval query into one map per approval. Each map holds the
        // approval's id, key, status, approver, stage, dates and comments, the work order's id and
        // title, and the requester's id and first name. Approvals whose stage as a whole is no
        // longer pending are left out, and the method returns null rather than an empty list when
        // anything fails.
        ArrayList<HashMap<String, Object>> approvals;

        try {
            approvals = new ArrayList<HashMap<String, Object>>();
            DataObject requestApprovalsDO = DataAccessUtil.getInstance().get(getPendingServiceRequestSql(userId));
            Iterator<Row> apprDetItr = requestApprovalsDO.getRows("ApprovalDetails");
            while (apprDetItr.hasNext()) {
                Row apprDetRow = apprDetItr.next();

                Long approvalStageId = (Long) apprDetRow.get("APPROVAL_STAGEID");
                Criteria apprStageMappingCr = new Criteria(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"), approvalStageId, QueryConstants.EQUAL);
                // The related stage, work order and user rows are matched within the one result
                // set rather than queried again.
                Row apprStageMappingRow = requestApprovalsDO.getRow("ApprovalStageMapping", apprStageMappingCr);

                Long stageId = (Long) apprDetRow.get("STAGEID");
                Long woId = (Long) apprStageMappingRow.get("WORKORDERID");
                //Check the stage Approval status
                if (getApprStatusId("Pending Approval") != getApprovalStatus(woId, stageId)) {
                    continue;
                }

                Criteria apprStageCr = new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), approvalStageId, QueryConstants.EQUAL);
                Row apprStageRow = requestApprovalsDO.getRow("ApprovalStage", apprStageCr);

                Criteria woCr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
                Row woRow = requestApprovalsDO.getRow("WorkOrder", woCr);

                Criteria userCr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), woRow.get("REQUESTERID"), QueryConstants.EQUAL);
                Row userRow = requestApprovalsDO.getRow("AaaUser", userCr);

                HashMap<String, Object> approvalDetails = new HashMap<String, Object>();
                approvalDetails.put("id", apprDetRow.get("APPROVALID"));
                approvalDetails.put("key", apprDetRow.get("APPROVAL_KEY"));
                approvalDetails.put("statusId", apprDetRow.get("STATUSID"));
                approvalDetails.put("approverId", apprDetRow.get("APPROVERID"));
                approvalDetails.put("approverEmail", apprDetRow.get("EMAIL"));
                approvalDetails.put("approvalStage", stageId);
                approvalDetails.put("actionTakenOn", apprDetRow.get("ACTION_DATE"));
                approvalDetails.put("comments", apprDetRow.get("COMMENTS"));


                approvalDetails.put("sentOn", apprStageRow.get("SENT_DATE"));
                approvalDetails.put("workorderId", woRow.get("WORKORDERID"));
                approvalDetails.put("workorderTitle", woRow.get("TITLE"));
                approvalDetails.put("requesterId", woRow.get("REQUESTERID"));


                approvalDetails.put("requesterName", userRow.get("FIRST_NAME"));
                approvals.add(approvalDetails);
            }
            return approvals;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getting pending Service approvals for user " + userId, e);
            return null;
        }
    }

    /**
     * Builds the query of approvals that are in Pending Approval, not deleted, and on work orders
     * with ISPARENT true. A user id limits it to approvals that name that user by APPROVERID or by
     * the user's address, and adds the requester's AaaUser columns. Unless showAllPendingApproval
     * is on, only work orders whose status is pending (ISPENDING true, not deleted) are kept.
     */
    public SelectQuery getPendingServiceRequestSql(Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
        Join jj1 = new Join("ApprovalStageMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sq.addJoin(jj1);
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
        Join jj2 = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
        sq.addJoin(jj2);
        Join jj3 = new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, Join.LEFT_JOIN);
        sq.addJoin(jj3);
        Join j = new Join("ApprovalStageMapping", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sq.addJoin(j);
        Join js = new Join("ApprovalStageMapping", "ApprovalStage", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sq.addJoin(js);
        sq.addSelectColumn(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"));
        sq.addSelectColumn(Column.getColumn("ApprovalStage", "SENT_DATE"));

        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));

        Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
        if (userId != null) {
            Join j2 = new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL); // Approvals of the given user, by approver id or by email id
            String email = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
            if ((email != null) && !email.equals("")) {
                Criteria c0 = new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), email, QueryConstants.EQUAL, false);
                c1 = c1.or(c0);
            }
            c = c.and(c1);
        }
        Criteria c2 = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        c = c.and(c2);
        
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		if (!showAllPendingApproval()) {
			c = c.and(criteria);
		}
		
        c = c.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL));
        sq.setCriteria(c);
        logger.log(Level.FINE, "Criteria to fetch the pending request {0}", c);
        return sq;
    }

    /**
     * Runs getPendingChangeSql; returns null when the query cannot be built or run.
     */
    public DataObject getPendingChangeRequestApprovals(Long userId) {
        DataObject requestApprovalsDO;

        try {

            requestApprovalsDO = DataAccessUtil.getInstance().get(getPendingChangeSql(userId));

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getting pending change approvals for user " + userId, e);
            requestApprovalsDO = null;
        }
        return requestApprovalsDO;
    }

    /**
     * Builds the query of approvals in Pending Approval on changes. A user id limits it to that
     * APPROVERID, with no match by address, and joins the initiator's AaaUser row. Unless
     * showAllPendingApproval is on, changes that are Completed or Canceled, or that sit in the
     * Implementation, Review or Close stage, are left out.
     */
    public SelectQuery getPendingChangeSql(Long userId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprStageToChange"));
        sq.addSelectColumn(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"));
        sq.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));
        
        Join js = new Join("ApprStageToChange", "ApprovalStage", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sq.addJoin(js);
        sq.addSelectColumn(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"));
        sq.addSelectColumn(Column.getColumn("ApprovalStage", "SENT_DATE"));
        
        Join j = new Join("ApprStageToChange", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sq.addJoin(j);
        
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        
        Join j1 = new Join("ApprStageToChange", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN);
        sq.addJoin(j1);
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "DESCRIPTION"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
        sq.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
        
        sq.addSelectColumn(Column.getColumn("StageDefinition", "STAGEID"));
        Join j3 = new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, Join.LEFT_JOIN);
        sq.addJoin(j3);
        
        Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
        if (userId != null) {
            
            Join j2 = new Join("ChangeDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
            c = c.and(c1);
        }
        if (!showAllPendingApproval()) {
            Long implId = ChangeAdminUtil.getInstance().getStageId("Implementation");
            Long revId = ChangeAdminUtil.getInstance().getStageId("Review");
            Long compSgId = ChangeAdminUtil.getInstance().getStageId("Close");
            Long compStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Completed");
            Long cnclStId = ChangeAdminUtil.getInstance().getStatusId(compSgId, "Canceled");
            Criteria c2 = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), compStId, QueryConstants.NOT_EQUAL);
            c2 = c2.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), cnclStId, QueryConstants.NOT_EQUAL));
            ArrayList sgList = new ArrayList(3);
            sgList.add(implId);
            sgList.add(revId);
            sgList.add(compSgId);
            Criteria c3 = new Criteria(Column.getColumn("ChangeDetails", "WFSTAGEID"), sgList.toArray(), QueryConstants.NOT_IN);
            c = c.and(c2).and(c3);
        }
        logger.log(Level.FINE, "criteria for fetching the change {0}", c);
        sq.setCriteria(c);
        logger.log(Level.FINE, "query fetched::" + RelationalAPI.getInstance().getSelectSQL(sq));
        return sq;
    }

    /**
     * The approver approves or rejects the request's approval, with the comment, as the v3 API's
     * approve or reject of /requests/&lt;id&gt;/approval_levels/&lt;level&gt;/approvals does; answers its
     * status ("200" when done, else "400") and its first message under display_message.
     */
    public JSONObject requestApprovalAction(boolean isApproved, String comment, Long requestId, Long levelId, Long approvalId, Long userId) throws Exception {
        String action = isApproved ? "approve" : "reject";
        String url = "/requests/" + requestId + "/approval_levels/" + levelId + "/approvals/" + action;
        JSONObject input = new JSONObject().put("approval", new JSONObject().put("comments", comment));
        // Sends {"approval": {"comments": comment}} to the approve or reject path of the level, as
        // userId. Status "200" is returned only when response_status.status is "success", and
        // display_message is empty when there are no messages.
        APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("approval", approvalId, url, EntityOperation.UPDATE, input, userId, action, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE);
        JSONObject responseStatus = apiRequest.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
        JSONObject response = new JSONObject();
        response.put("status", responseStatus != null && "success".equals(responseStatus.optString("status")) ? "200" : "400");
        JSONArray messages = responseStatus == null ? null : responseStatus.optJSONArray("messages");
        response.put("display_message", messages != null && messages.length() > 0 ? messages.getJSONObject(0).optString("message") : "");
        return response;
    }

    /**
     * Updates the existing CurrentApprovalStage row only. Stages outside 1 to 5 and null ids are
     * ignored, and a work order with no row is left without one, since addApproval is what inserts
     * it. Errors are logged, not thrown.
     */
    public void setCurrentStage(Long workorderId, Long stageId) {
        if ((workorderId == null) || (stageId == null) || (stageId < 1) || (stageId > 5)) {
            return;
        }
        try {
            UpdateQueryImpl up = new UpdateQueryImpl("CurrentApprovalStage");
            Criteria forWorkOrder = new Criteria(Column.getColumn("CurrentApprovalStage", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            up.setCriteria(forWorkOrder);
            up.setUpdateColumn("STAGEID", stageId);
            ResourcesUtil.getInstance().update(up);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to update current approval stage for workorder " + workorderId + ". Please check if approval is configured for the workorder. Cause : " + e.getCause());
        }
    }

    /**
     * Returns null for a null id, and 0 when the work order has no CurrentApprovalStage row or the
     * read fails. Callers use 0 to mean no stage yet; for example, addApproval then inserts the
     * row.
     */
    public Long getCurrentStage(Long workorderId) {
        if (workorderId == null) {
            return null;
        }

        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("CurrentApprovalStage"));
            sq.addSelectColumn(Column.getColumn("CurrentApprovalStage", "*"));
            Criteria forWorkOrder = new Criteria(Column.getColumn("CurrentApprovalStage", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            sq.setCriteria(forWorkOrder);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            if (dob.containsTable("CurrentApprovalStage")) {
                Row r = dob.getRow("CurrentApprovalStage");
                return (Long) r.get("STAGEID");
            } else {
                return 0l;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to find current approval stage for workorder " + workorderId + ". Please check if approval is configured for the workorder. Cause : " + e.getCause());
            return 0l;
        }

    }

    /**
     * Writes one ApprovalStage row and one ApprovalDetails row per approver address for the given
     * stage, and mails the keyed link when sendNotification stays true. It also updates the
     * current stage, the history and the request's status. Addresses and user ids are paired by
     * position, so users[i] is taken to be the user at list[i].
     */
    public void addApproval(String toAddress, String ids, String subject, String description, String module, String workorderId, String contentType,Long userID, Long stageId, boolean sendNotification) throws Exception {

        logger.log(Level.INFO, "In function addApproval()");
        // Invalid or restricted addresses are dropped first, and removeInvalidEmailids logs them
        // in the request's history.
        toAddress = removeInvalidEmailids(toAddress,workorderId,userID);
        String[] list = toAddress.split(",");
        String users[] = null;

        if (ids != null) {
            users = ids.split(",");
        }
        Long currentStage = getCurrentStage(new Long(workorderId));
        Long currentStatus = getApprovalStatus(new Long(workorderId), currentStage);

        // Mail is held back, and the rows are stored 'To Be Sent', when the stage is not the
        // current one, a current stage exists and some earlier stage is not Approved. For example,
        // adding stage 2 while stage 1 is still pending keeps stage 2 unsent, while adding stage 2
        // after stage 1 is Approved sends it and makes stage 2 current.
        Boolean increaseStage = checkStageIncrement(stageId,new Long(workorderId));
        sendNotification = (!currentStage.equals(stageId)) && (currentStage != 0) && (!increaseStage.booleanValue()) ? false : sendNotification;

        WritableDataObject dataObject = new WritableDataObject();
        Row stageRow[] = new Row[list.length];
        StringBuilder link = null;


        // Each address gets its own ApprovalStage row, which records the user who added it. When
        // sending, the stage is Pending Approval with SENT_DATE set to now; otherwise it is To Be
        // Sent with no date, which resendApprovalNotification fills later.
        for (int i = 0; i < list.length; i++) {
            stageRow[i] = new Row("ApprovalStage");
            stageRow[i].set("USERID", HdServiceDeskUtil.getInstance().getUserId()); //user who added request approval

            if (sendNotification) {
                stageRow[i].set("STATUSID", getApprStatusId("Pending Approval"));
                stageRow[i].set("SENT_DATE", new Long(System.currentTimeMillis()));
            } else {
                stageRow[i].set("STATUSID", getApprStatusId("To Be Sent"));

            }
            dataObject.addRow(stageRow[i]);
            link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());

            if ("Request".equals(module)) {
                Row mappingRow = new Row("ApprovalStageMapping");
                mappingRow.set("WORKORDERID", new Long(workorderId));
                // The mapping row takes APPROVAL_STAGEID from the unsaved stage row; both rows go
                // into dataObject and are added together by the add below.
                mappingRow.set("APPROVAL_STAGEID", stageRow[i].get("APPROVAL_STAGEID"));

                dataObject.addRow(mappingRow);
                link.append("/approval/Approve.jsp?ITEMID=").append(workorderId).append("&woID=").append(workorderId).append("&MODULE=").append(module);

            }
        }
        Long woID = new Long(workorderId);
        DataObject woDo = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null);
        subject = NotificationStringParser.getInstance().getNotificationString(woDo, subject);
        description = NotificationStringParser.getInstance().getNotificationString(woDo, description);

        String messageId = null;
        String dbDesc = null;
        String email = "";
        if (currentStage == 0) { //no current stage yet: record the given stage as current
            Row currentStageRow = new Row("CurrentApprovalStage");
            currentStageRow.set("WORKORDERID", new Long(workorderId));
            currentStageRow.set("STAGEID", stageId);
            dataObject.addRow(currentStageRow);
        } else if (increaseStage) {
            // A later stage whose earlier stages are all Approved becomes the current stage.
            setCurrentStage(new Long(workorderId), stageId);

        }

        ResourcesUtil.getInstance().add(dataObject);
        WritableDataObject tempdataObject = new WritableDataObject();
        boolean apprRemEnabled = ApprovalReminderUtil.getInstance().isApprovalReminderEnabled();
        // The second pass creates the ApprovalDetails rows. Each points at its stage row by
        // position and carries the stage number.
        for (int i = 0; i < list.length; i++) {
            String key = (i + 1) + "" + System.currentTimeMillis();
            Row approval = new Row("ApprovalDetails");
            approval.set("APPROVAL_STAGEID", stageRow[i].get("APPROVAL_STAGEID"));
            approval.set("STAGEID", stageId);

            email = list[i];
            if (email != null) {
                email = email.trim();
            }
            key = getApprovalKey(email);
          
            // "INVALID" marks an approver without an address (addServiceApproval writes it). The
            // row then stores the user's name, taken from the paired id, in EMAIL, and is skipped
            // when there is no paired id. An empty entry is skipped with a log line.
            if ("INVALID".equals(email)) {
            	if (users == null || i >= users.length) {
                    continue;
                }
                String uName = ServiceDeskUtil.getInstance().getUserName(new Long(users[i]));                
                approval.set("EMAIL", uName);
            } else if ("".equals(email)) {
                logger.log(Level.INFO, "The approver chosen is not having any email id(s) configured");
                continue;
            } else {
                approval.set("EMAIL", email);
            }

            if (sendNotification) {
                approval.set("STATUSID", getApprStatusId("Pending Approval"));
                if (apprRemEnabled) {
                    //if the approval reminder settings are configured, set the remind time from the current time
                    //so that notification will be sent after the reminder interval configured
                    Long siteID = WorkOrderUtil.getInstance().getWorkorderSiteId(woID);
                    Row apprRemindRow = new Row("ApprovalReminder");
                    apprRemindRow.set("APPROVALID", approval.get("APPROVALID"));
                    apprRemindRow.set("APPR_REMIND_TIME", ApprovalReminderUtil.getInstance().getApprovalRemindTime(new Long(System.currentTimeMillis()), siteID));
                    tempdataObject.addRow(apprRemindRow);
                }
            } else {
                approval.set("STATUSID", getApprStatusId("To Be Sent"));

            }
            approval.set("APPROVAL_KEY", key);
            // APPROVERID is set only when a non-blank id sits at the same position.
            if ((users != null) && i < users.length && !users[i].trim().equals("")) {
                approval.set("APPROVERID", new Long(users[i]));
            }
            tempdataObject.addRow(approval);

            // The mailed link names the approver by user id when one is paired, otherwise by
            // address.
            if (sendNotification) {
                String val = link.toString() + "&KEY=" + key + "&USERID=" + list[i];
                if (users != null && i < users.length) {
                    val = link.toString() + "&KEY=" + key + "&USERID=" + users[i];
                }
                dbDesc = description;
                dbDesc = HtmlParser.getInstance().disableClickableActionForAnchorTag(dbDesc, "$ApprovalLink");
                String modifiedDesc = description.replaceAll("\\$ApprovalLink", val.toString());

                // A send failure is logged and the loop continues. messageId keeps the last id
                // that a send returned, so one success is enough for the notification record
                // below.
                try {
                    if ("text/html".equals(contentType)) {
                        messageId = NotificationFactory.getInstance().sendMailNotification(list[i], subject, modifiedDesc, null, "text/html");
                    } else {
                        messageId = NotificationFactory.getInstance().sendMailNotification(list[i], subject, modifiedDesc, null, "text/plain");
                    }
                } catch (Exception mailSendingException) {
                    logger.log(Level.SEVERE,mailSendingException.getMessage());
                }

            }
            // The reminder and approval rows gathered so far are written on each pass.
            ResourcesUtil.getInstance().update(tempdataObject);
        }
        // One notification record covers the whole address list. Its history entry lists the EMAIL
        // values of the new rows; for example, ",a@x,b@y" becomes "a@x,b@y" once the leading comma
        // is cut.
        if (messageId != null) {
            Long notificationID = NotificationFactory.getInstance().
                    populateNotificationTable(null, userID, subject, dbDesc, "REQ_APPROVAL", messageId, toAddress, null, null, null, module);
            if ("Request".equals(module)) {
                HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, new Long(workorderId), "REQ_APPROVAL", false);
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(workorderId), userID, "REQAPPROVAL");
                String sentToStr = "";
                Iterator itr = tempdataObject.get("ApprovalDetails", "EMAIL");
                while(itr.hasNext()){
                    sentToStr = sentToStr+","+itr.next();
                }
                sentToStr = sentToStr.substring(1); //To remove the , addded due to traverssing the iterator
                hisRow.set("DESCRIPTION", sentToStr);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }

        }
        if ("Request".equals(module)) { //Updating the request's approval status
            UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
            Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            updateSql.setCriteria(crit);
            updateSql.setUpdateColumn("APPR_STATUSID", getApprovalStatus(new Long(workorderId)));
            ResourcesUtil.getInstance().update(updateSql);
        }
    }

    /**
     * Query of the template's stage configuration: for each stage, its escalation list id
     * (ESCALATETOID) and its notification content id.
     */
    protected SelectQueryImpl getServiceApprovalSQ(Long workOrderId, Long templateId) throws Exception {

        SelectQueryImpl servApprSQL = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL);
        servApprSQL.setCriteria(criteria);
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "STAGEID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));
        return servApprSQL;
    }

    /**
     * Sets up the stages of a catalog request's approvals. Stage by stage it picks the approvers,
     * finds their addresses and calls addApproval, stopping at the first stage that has no
     * approvers.
     */
    public void addServiceApproval(DataObject woDO, String[] servApprovers) throws Exception {

        Long workorderId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");

        String SERVICE_APPROVAL_TYPE = "Approval_Request";

        SelectQueryImpl servApprSQL = getServiceApprovalSQ(workorderId, templateId);
        DataObject serviceApproverMappingDO = DataAccessUtil.getInstance().get(servApprSQL);
        // The notification content is the one configured on the template's first mapping row, or
        // the Approval_Request template when none is set.
        Long servNotificationContentId = getNotificationId(serviceApproverMappingDO);
        Row notifRow = getNotificationRow(servNotificationContentId, SERVICE_APPROVAL_TYPE);
        logger.log(Level.FINE, "notification row : {0}", notifRow);
        String subject = (String) notifRow.get("SUBJECT");
        String messageDesc = (String) notifRow.get("CONTENT");
        String module = (String) notifRow.get("MODULE");
        String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";
        List<Long> servApproverLst = new ArrayList<Long>();
        ArrayList<Long>servApproverDesigLst = new ArrayList();
        Long ApproveruserId = null;
        // Entries of the form "<id>_orgRoleId" name an org role; other entries are user ids, and
        // blank entries are ignored.
        if ((servApprovers != null) && (servApprovers.length != 0)) {
            for (int i = 0; i < servApprovers.length; i++) {
                String userid = servApprovers[i].trim();
                if (userid.trim().length() != 0) {
                	if(userid.contains("_orgRoleId")){
                		String[] Desigusers = userid.split("_");
                		ApproveruserId = new Long(Desigusers[0]);
                		servApproverDesigLst.add(ApproveruserId);
                	}else{
                		ApproveruserId = new Long(userid);
                		servApproverLst.add(ApproveruserId);
                	}
                	
                }
            }
        }
       	Long reqID = (Long)woDO.getFirstValue("WorkOrder", "REQUESTERID");
		Long oboID  = (Long)woDO.getFirstValue("WorkOrder", "OBOID");
		// Org roles chosen by the user resolve to users both for the requester and, when present,
		// for the OBO user, and all of those users are added.
		if(servApproverDesigLst.size() > 0){
			HashMap al = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst,reqID);
			servApproverLst.addAll(al.values());
			if(oboID != null){
				HashMap oboIDHash = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst,oboID);
				servApproverLst.addAll(oboIDHash.values());
			}
		}

        // The stage count comes from the template. A template with no stages but with user-chosen
        // approvers gets one stage.
        int configuredStages = getConfiguredStageCountForTemplate(serviceApproverMappingDO).intValue();
        if ((configuredStages == 0) && (servApproverLst.size() > 0)) { //user selected approvers available
            configuredStages = 1;
        }

        for (int stage = 1; stage <= configuredStages; stage++) {

            logger.log(Level.FINE, "Configuring STAGE {0} approval", stage);

            Long userid = null;
            boolean approvalConfigured = false;
            Integer editingStatus = (Integer) woDO.getFirstValue("WorkOrderStates", "EDITING_STATUS");
            // Auto approval (sending at once) follows the template's setting unless the work
            // order's EDITING_STATUS is 1.
            boolean autoApproval = ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(templateId, serviceApproverMappingDO) && !editingStatus.equals(1);

            // Without chosen approvers, the stage's escalation list (EscalateToN by ESCALATETOID)
            // gives users and org roles. Org roles resolve for the OBO user when there is one,
            // otherwise for the requester.
            if ((servApproverLst.size() <= 0) && (servApproverDesigLst.size() <= 0)) { //the user has not selected any service approvers during request creation

                Long escalateToId = getEscalateToId(serviceApproverMappingDO, stage);
                SelectQuery escalationSQL = new SelectQueryImpl(Table.getTable("EscalateToN"));
                Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
                escalationSQL.setCriteria(criteria);
                escalationSQL.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
                escalationSQL.addSelectColumn(Column.getColumn("EscalateToN", "ORGROLEID"));
                escalationSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
                escalationSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), Boolean.TRUE));
                DataObject esacalteToN = DataAccessUtil.getInstance().get(escalationSQL);
                Iterator ite = esacalteToN.getRows("EscalateToN");
                while (ite.hasNext()) {
                    Row r = (Row) ite.next();
                    if (r.get("USERID") != null) {
                        userid = (Long) r.get("USERID");
                        servApproverLst.add(userid);
                    } else {
                    	userid = (Long) r.get("ORGROLEID");
                    	servApproverDesigLst.add(userid);
                    }
                }
                if(servApproverDesigLst.size() > 0){
                	if(oboID != null){
    					HashMap oboIDHash = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst,oboID);
    					servApproverLst.addAll(oboIDHash.values());
    				}else{
    					HashMap al = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst,reqID);
    					servApproverLst.addAll(al.values());
    				}
                }
            } else {
                autoApproval = true; //approvers chosen by the user are sent right away
                logger.log(Level.INFO, "User selected service approvers are ::{0} desig list:{1}", new Object[]{servApproverLst,servApproverDesigLst});

            }

            // Only resolved user ids count. Org roles that resolved to nobody leave the stage
            // unconfigured and end the loop.
            if (servApproverLst.size() > 0) {
                approvalConfigured = true;
                logger.log(Level.FINE, "service approvers are {0}", servApproverLst);
            }

            String toAddress = null, servApproverIDs = null;

            if (approvalConfigured) {
                // Addresses come sorted by USER_ID, and ids and addresses are appended in the same
                // order, so position i of both lists is the same user, as addApproval expects. A
                // user with no address is passed as "INVALID".
                SelectQuery contactSQL = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
                Join joinContactInfo = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);

                contactSQL.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
                contactSQL.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
                contactSQL.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
                contactSQL.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));

                contactSQL.addSortColumn(new SortColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"), true));
                contactSQL.addJoin(joinContactInfo);

                Criteria aaaCr = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), servApproverLst.toArray(new Long[0]), QueryConstants.IN);

                contactSQL.setCriteria(aaaCr);
                logger.log(Level.FINE, "sql is {0}", RelationalAPI.getInstance().getSelectSQL(contactSQL));

                DataObject contactInfoDO = DataAccessUtil.getInstance().get(contactSQL);
                StringBuilder idsBuff = new StringBuilder();
                StringBuilder emailBuff = new StringBuilder();
                int count = 0;
                for (Iterator ucItr = contactInfoDO.getRows("AaaUserContactInfo"); ucItr.hasNext(); count++) {
                    Row ucRow = (Row) ucItr.next();
                    Long userId = (Long) ucRow.get("USER_ID");
                    String emailId = (String) contactInfoDO.getValue("AaaContactInfo", "EMAILID", ucRow, joinContactInfo);
                    emailId = emailId != null && !"".equals(emailId) ? emailId.trim() : "INVALID";
                    if (count > 0) {
                        idsBuff.append(",");
                        emailBuff.append(",");
                    }
                    idsBuff.append(userId.toString());
                    emailBuff.append(emailId);
                }

                toAddress = emailBuff.toString();
                servApproverIDs = idsBuff.toString();
                logger.log(Level.FINE, "service approvers : {0}", servApproverIDs);
                logger.log(Level.FINE, "Service Approval to be sent to: {0}", toAddress);

                try {
                    // Approvals are added as the system user. An error in one stage is logged, and
                    // the next stage still runs.
                    addApproval(toAddress, servApproverIDs, subject, messageDesc, module, workorderId.toString(), contentType, HdServiceDeskUtil.getInstance().getSystemUser(), new Long(stage), autoApproval);
                } catch (Exception exp) {
                    logger.log(Level.SEVERE, "Exception occured while adding service approval", exp);
                }

                // Because the lists are cleared after each stage, user-chosen approvers fill stage
                // 1 only and later stages come from their escalation lists. For example, a
                // two-stage template with chosen approvers puts them in stage 1 and the stage 2
                // escalation users in stage 2.
                servApproverLst.clear();
                servApproverDesigLst.clear();
            } else {

                // A stage with no approvers stops the loop, so later stages are not set up either.
                break;
            }

        }
    }

    /**
     * ESCALATETOID of the mapping row for the given stage number.
     */
    protected Long getEscalateToId(DataObject serviceApproverMappingDO, int stage) throws Exception {
        Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), stage, QueryConstants.EQUAL);
        Row row = serviceApproverMappingDO.getRow("ServiceApproverMapping", stageCr);
        return (Long) row.get("ESCALATETOID");
    }

    /**
     * NOTIFICATIONID of the first mapping row; null when the template has no mapping rows.
     */
    protected Long getNotificationId(DataObject serviceApproverMappingDO) throws Exception {
        Long servNotificationContentId = null;
        if (serviceApproverMappingDO.containsTable("ServiceApproverMapping")) {
            servNotificationContentId = (Long) serviceApproverMappingDO.getFirstValue("ServiceApproverMapping", "NOTIFICATIONID");
        }
        return servNotificationContentId;
    }

    /**
     * The auto-approval setting of the work order's template. Returns false when it cannot be
     * read, e.g. for a null id.
     */
    public boolean isAutoApproval(Long workorderId) {
        Long templateId = null;
        try {
            templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workorderId.toString());
            return isAutoApproval(workorderId, templateId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetcing AutoApproval details for templateid {0}. Cause : {1}", new Object[]{templateId, e.getCause()});
            return false;
        }

    }

    /**
     * The template's auto-approval setting; false when it cannot be read.
     */
    public boolean isAutoApproval(Long workorderId, Long templateId) {
        try {
          return ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(templateId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetcing AutoApproval details for templateid {0}. Cause : {1}", new Object[]{templateId, e.getCause()});
            return false;
        }
    }  
    
    /**
     * The template's auto-approval setting, as in the two-argument form; false when it cannot be
     * read.
     */
    public boolean isAutoApproval(Long workorderId, Long siteId, Long templateId) {
        try {
          return ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(templateId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetcing AutoApproval details for templateid {0}. Cause : {1}", new Object[]{templateId, e.getCause()});
            return false;
        }
    }    

    /**
     * Display name of a stage number from ApprovalStageDefinition; null for a null id or when no
     * name is found.
     */
    public String getStageName(Long stageId) throws Exception {
        if (stageId == null) {
            return null;
        }
        Criteria approvalStageId = new Criteria(Column.getColumn("ApprovalStageDefinition", "STAGEID"), stageId, QueryConstants.EQUAL);
        DataObject approvalStageDetails = DataAccessUtil.getInstance().get("ApprovalStageDefinition", approvalStageId);
        Object stageNameObj = approvalStageDetails.getFirstValue("ApprovalStageDefinition", "STAGENAME");
        if (stageNameObj != null) {
            return stageNameObj.toString();
        } else {
            return null;
        }
    }

    /**
     * Display name for an internal stage name from ApprovalStageDefinition; null for a null name
     * or when no name is found.
     */
    public String getStageName(String internalStageName) throws Exception {
        if (internalStageName == null) {
            return null;
        }
        Criteria approvalStageName = new Criteria(Column.getColumn("ApprovalStageDefinition", "INTERNALSTAGENAME"), internalStageName, QueryConstants.EQUAL);
        DataObject approvalStageDetails = DataAccessUtil.getInstance().get("ApprovalStageDefinition", approvalStageName);
        Object stageNameObj = approvalStageDetails.getFirstValue("ApprovalStageDefinition", "STAGENAME");
        if (stageNameObj != null) {
            return stageNameObj.toString();
        } else {
            return null;
        }
    }

    /**
     * Name of the work order's current stage. When there is none yet (0 or null), the name of the
     * "Stage One" internal stage is given.
     */
    public String getCurrentStageName(Long workorderId) throws Exception {
        if (workorderId == null) {
            return null;
        }
        Long currentStageId = getCurrentStage(workorderId);
        if (currentStageId == null || currentStageId == 0) {
            return getStageName("Stage One");
        } else {
            return getStageName(currentStageId);
        }

    }

    /**
     * Stage number of an approval; null when the id matches nothing.
     */
    public Long getStage(Long approvalId) throws Exception {
        Criteria approvalStage = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
        DataObject approvalDetails = DataAccessUtil.getInstance().get("ApprovalDetails", approvalStage);
        Row r = approvalDetails.getRow("ApprovalDetails");
        if (r != null) {
            return (Long) r.get("STAGEID");
        }

        return null;
    }

    // Resets all approvals of the work order to 'To Be Sent'
    public void revokeAllStages(Long workorderId) throws Exception {
        if (workorderId == null) {
            return;
        }
        // Every approval row mapped to the work order is reset, whatever its ISDELETED flag:
        // comments and action date are cleared and the status becomes To Be Sent. ApprovalStage
        // rows, CurrentApprovalStage and APPR_STATUSID are not changed here.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        Join j = new Join("ApprovalDetails", "ApprovalStageMapping", new String[]{"APPROVAL_STAGEID"}, new String[]{
                    "APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sq.addJoin(j);
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        Criteria approval = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
        sq.setCriteria(approval);
        DataObject approvalDetails = DataAccessUtil.getInstance().get(sq);
        Iterator it = approvalDetails.getRows("ApprovalDetails");
        while (it.hasNext()) {
            Row r = (Row) it.next();
            r.set("COMMENTS", null);
            r.set("ACTION_DATE", null);
            r.set("STATUSID", getApprStatusId("To Be Sent"));
            approvalDetails.updateRow(r);
        }
        ResourcesUtil.getInstance().update(approvalDetails);
    }

    /**
     * Looks up the content by id when one is given, otherwise by notification type; both being
     * null throws IllegalArgumentException. The first matching row is returned.
     */
    private Row getNotificationRow(Long notificationID, String notificationName) throws Exception {
        if ((notificationID == null) && (notificationName == null)) {
            throw new IllegalArgumentException("Both notificationID and notificationName cannot be null");
        }
        SelectQuery notifSQL = new SelectQueryImpl(Table.getTable("NotificationContent"));
        Criteria notifCR = null;
        if (notificationID != null) {
            notifCR = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationID, QueryConstants.EQUAL);
        } else {
            notifCR = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, QueryConstants.EQUAL);
        }
        notifSQL.setCriteria(notifCR);
        notifSQL.addSelectColumn(Column.getColumn("NotificationContent", "SUBJECT"));
        notifSQL.addSelectColumn(Column.getColumn("NotificationContent", "CONTENT"));
        notifSQL.addSelectColumn(Column.getColumn("NotificationContent", "MODULE"));
        notifSQL.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
        logger.log(Level.FINE, "notification fetch SQL : {0}", RelationalAPI.getInstance().getSelectSQL(notifSQL));
        DataObject notificationDO = DataAccessUtil.getInstance().get(notifSQL);
        Row notifRow = notificationDO.getRow("NotificationContent");
        return notifRow;
    }

    /*
     * From approval key fetches the relevant stageid
     */
    public Long getStageID(String approvalKey) {
        // Returns 0, not null, when the key matches nothing or the read fails.
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalDetails"));

            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, QueryConstants.EQUAL);
            sq.setCriteria(criteria);
            DataObject dataobject = DataAccessUtil.getInstance().get(sq);
            if (dataobject.containsTable("ApprovalDetails")) {
                Row row = dataobject.getRow("ApprovalDetails");

                return (Long) row.get("STAGEID");
            }
        } catch (Exception exception) {
            logger.log(Level.INFO, "unable to find the approval stage id for given approval key {0}", exception);
        }

        return 0l;
    }

    /**
     * Approvals of the work order from its current stage onward, each as a map, excluding deleted
     * ones. With getPendingApprovals true, only those in Pending Approval or To Be Sent are
     * included. For example, with current stage 2 it returns the stage 2 and 3 approvals but not
     * those of stage 1; with current stage 0 it returns every stage.
     */
    public ArrayList getPendingApprovals(String woId, boolean getPendingApprovals) throws RemoteException, DataAccessException, Exception {
        logger.log(Level.FINE, " in getAllApprovals ");
        SelectQuery approvalstage = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));

        approvalstage.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));

        approvalstage.setCriteria(new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woId, QueryConstants.EQUAL));

        // The work order's stage ids feed the IN criterion as a subquery.
        DerivedColumn approval_stageid = new DerivedColumn("approval_stageid", approvalstage);

        SelectQuery appdetails = new SelectQueryImpl(Table.getTable("ApprovalDetails"));

        appdetails.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));


        Criteria approvalCriteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"), approval_stageid, QueryConstants.IN);

        String stageid = getCurrentStage(new Long(woId)).toString();
        Criteria forStageID = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageid, QueryConstants.GREATER_EQUAL);
        Criteria isDeleted = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL);
        Criteria isPending_ToBeSent = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
        isPending_ToBeSent = isPending_ToBeSent.or(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("To Be Sent"), QueryConstants.EQUAL)); //No I18N

        if (getPendingApprovals) {
            approvalCriteria = approvalCriteria.and(forStageID).and(isPending_ToBeSent).and(isDeleted);
        } else {
            approvalCriteria = approvalCriteria.and(forStageID).and(isDeleted);
        }


        appdetails.setCriteria(approvalCriteria);

        DataObject daob = DataAccessUtil.getInstance().get(appdetails);

        ArrayList details = new ArrayList();

        Iterator approvalDetails = daob.getRows("ApprovalDetails");
        while (approvalDetails.hasNext()) {
            Row approvalDetailsRow = (Row) approvalDetails.next();

            HashMap temp = new HashMap();
            temp.put("id", approvalDetailsRow.get("APPROVALID"));//NO I18N
            temp.put("status", approvalDetailsRow.get("STATUSID"));//NO I18N
            temp.put("email", approvalDetailsRow.get("EMAIL"));//NO I18N
            temp.put("approved_on", approvalDetailsRow.get("ACTION_DATE"));//NO I18N
            temp.put("comments", approvalDetailsRow.get("COMMENTS"));//NO I18N
            temp.put("stage", approvalDetailsRow.get("STAGEID"));

            temp.put("approval_key", approvalDetailsRow.get("APPROVAL_KEY"));//NO I18N
            temp.put("approved_by", approvalDetailsRow.get("APPROVEDBY"));//NO I18N

            details.add(temp);

        }

        return details;
    }

    /**
     * True when each earlier stage is Approved or has no live approvals. For example, for stage 3
     * it checks stage 2 and then stage 1, and returns false at the first other status. Stage 1 has
     * nothing before it and gives true; errors give false.
     */
    public boolean checkStageIncrement(Long stageId, Long woID) {
        try {
            for (int stage = stageId.intValue() - 1; stage > 0; stage--) {
                Long stageStatus = getApprovalStatus(woID, new Long(stage));
                if ((stageStatus != null) && !stageStatus.equals(getApprStatusId("Approved"))) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * True only when the work order is active (ISPARENT), the user has access to it and it is
     * editable if closed; errors give false.
     */
    public boolean checkUserAccessForRequest(String woID)
    {
		boolean accessPermission = false;
		try {
			DataObject woDO = WorkOrderUtil.getInstance().getWorkOrderPersonality(new Long(woID));
			if(!woDO.isEmpty()){
				Boolean isActive = (Boolean)woDO.getRow("WorkOrder").get("ISPARENT");
				if(isActive){
					if (WorkOrderUtil.getInstance().checkUserAccessPersmission(new Long(woID), woDO)) {

						if(WorkOrderUtil.getInstance().isEditableIfClosed(woDO)){
							accessPermission = true;
						}
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return accessPermission;
	
	}
    
	/** 
     * returns whether anyone has approved for stageone
     */
    public boolean isAnyOneApprovedForStageOne(Long woId) throws Exception {
    	  					
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Join join = new Join("ApprovalStageMapping", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);
        Criteria excludeDeleted = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
        Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), Long.valueOf(1L), QueryConstants.EQUAL);
        c = c.and(excludeDeleted.and(stageCr));
        sq.addJoin(join);
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sq.setCriteria(c);
        DataObject approvalsDO = DataAccessUtil.getInstance().get(sq);
        boolean isAnyOneApproved = false;
        
        // Stops at the first Approved status among the live stage 1 approvals; with no such
        // approval the answer is false.
        if(!approvalsDO.isEmpty()){
        	Iterator approvalRow = approvalsDO.getRows("ApprovalDetails");
        	Long approvedStatusId = getApprStatusId("Approved");
        	while(approvalRow.hasNext()){
        		Row detail = (Row) approvalRow.next();
        		Long status = (Long) detail.get("STATUSID");
        		if (status.equals(approvedStatusId)) {
        			isAnyOneApproved  = true;
        			break;
        		}
        	}
        }
    	  
       return isAnyOneApproved;
    }
    
    /**
     * Returns the addresses that may not approve. With no restriction, and self approval not
     * allowed, these are the listed addresses belonging to restricted users (requester, OBO user,
     * logged-in user); otherwise there are none. With a restriction, addresses of matching system
     * users or SR approvers are removed and what remains is invalid. For example, "a@x,b@y" where
     * only a@x belongs to a user gives [b@y].
     */
    public ArrayList validateEmailIDs(String mailIDs, ArrayList  restrictedApprovers) throws Exception {
        ArrayList invalidEmailids = new ArrayList();
        ArrayList<String> emailList = new ArrayList<String>(Arrays.asList(mailIDs.split(",")));
        String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction"); //No i18N
        boolean isSelfApprovalRestricted = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval");
        if(RT_NO_RESTRICTIONS.equalsIgnoreCase(restrictionType)){
            if(!isSelfApprovalRestricted){
            	ArrayList restrictedEmails = getEmailForUser(restrictedApprovers);
            	if(restrictedApprovers.isEmpty()){
            		return invalidEmailids;
            	}
                emailList.retainAll(restrictedEmails);//need to remove restricted requestors secondary email id
                return emailList;
            }
            return invalidEmailids;
        }else{
        	DataObject emailDO = getValidSystemEmailsDO(emailList, restrictionType, isSelfApprovalRestricted, restrictedApprovers);
        	if(emailDO.containsTable("AaaContactInfo")){
        		Iterator userRows = emailDO.getRows("AaaContactInfo");
        		Object email = null;
        		while(userRows.hasNext()){
        			Row emailRow = (Row) userRows.next();
        			email = emailRow.get("EMAILID");
        			if(email != null){
        				emailList.remove(email.toString());
        			}
        		}
        		// Secondary addresses of matching users count as valid too.
        		userRows = emailDO.getRows("RequesterEMailIDs");
        		while(userRows.hasNext()){
        			Row emailRow = (Row) userRows.next();
        			email = emailRow.get("EMAILID");
        			emailList.remove(email.toString());
        		}
           }
        }
        return emailList;
    }

    /**
     * Finds users whose non-empty primary address or whose secondary address is in the list. With
     * RT_SRAPPROVERS_ONLY only users in SRApproverDetails qualify. When the AllowSelfApproval
     * value passed in is false, the restricted user ids are excluded.
     */
    public DataObject getValidSystemEmailsDO(ArrayList<String> emailIds, String restrictionType, boolean isSelfApprovalRestricted, ArrayList restrictedApprovers) throws Exception{
    	DataObject emailDO = DataAccessUtil.getInstance().constructDataObject();
        SelectQueryImpl sqlImpl = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        sqlImpl.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("RequesterEMailIDs", "MAILLISTID"));
        sqlImpl.addSelectColumn(Column.getColumn("RequesterEMailIDs", "EMAILID"));
        sqlImpl.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));		
        sqlImpl.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        sqlImpl.addJoin(new Join("AaaUserContactInfo", "RequesterEMailIDs", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        if(RT_SRAPPROVERS_ONLY.equals(restrictionType)){
        	sqlImpl.addJoin(new Join("AaaUserContactInfo", "SRApproverDetails", new String[]{"USER_ID"}, new String[]{"APPROVER"}, Join.INNER_JOIN));
        }
        Criteria emailCrit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, QueryConstants.NOT_EQUAL);
		emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", QueryConstants.NOT_EQUAL)); //No I18N
		emailCrit = emailCrit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailIds.toArray(), QueryConstants.IN));
		
		Criteria secEmailCrit = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), null, QueryConstants.NOT_EQUAL);
		secEmailCrit = secEmailCrit.and(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailIds.toArray(), QueryConstants.IN));
		
		Criteria overallEmailCrit = emailCrit.or(secEmailCrit);
		if(!isSelfApprovalRestricted){
			overallEmailCrit = overallEmailCrit.and(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), restrictedApprovers.toArray(), QueryConstants.NOT_IN));
		}
        sqlImpl.setCriteria(overallEmailCrit);
        emailDO = DataAccessUtil.getInstance().get(sqlImpl);
        return emailDO;
        
    }
    /**
     * Ids, as text, of the users who may not approve this request: the logged-in user, the
     * requester and the OBO user. The list is empty when AllowSelfApproval is on; an error leaves
     * whatever was collected.
     */
    public ArrayList getRestrictedApprovers(String woID){
    	ArrayList restrictedApprovers = new ArrayList();
    	try {
            //Collecting the requester, obo and loggedintech unless self approval is allowed
            if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ApprovalRestriction", "AllowSelfApproval")){
            	return restrictedApprovers;
            }
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            String loggedintech = loggedInUserId == null ? null : loggedInUserId.toString();
            if (loggedintech != null) {
            	restrictedApprovers.add(loggedintech);
			}
            
            DataObject woDO = ConversationUtil.getInstance().getWorkOrderPersonality(Long.valueOf(woID));
            if (woDO.containsTable("WorkOrder")) {
				Row woRow = woDO.getFirstRow("WorkOrder");
				if (woRow != null) {
					if (woRow.get("REQUESTERID") != null) {
						String requesterId = woRow.get("REQUESTERID").toString();
						if (requesterId != null) {
							restrictedApprovers.add(requesterId);
						}
					}
					if (woRow.get("OBOID") != null) {
						String oboID = woRow.get("OBOID").toString();
						if (oboID != null) {
							restrictedApprovers.add(oboID);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return restrictedApprovers;
    }
    /**
     * Drops the invalid addresses and rebuilds the string from List.toString with spaces and
     * brackets stripped; for example, "a@x,b@y,c@z" minus b@y becomes "a@x,c@z". The dropped
     * addresses go to a REQAPPROVALERROR history entry. On an error, the string is returned as far
     * as it had been processed.
     */
    public String removeInvalidEmailids(String toAddress, String workorderId, Long userID) {

        try {
            ArrayList<String> emailList = new ArrayList<String>(Arrays.asList(toAddress.split(",")));
            ArrayList restrictedApprovers = getRestrictedApprovers(workorderId);
            ArrayList invalidEmails = validateEmailIDs(toAddress, restrictedApprovers);
            emailList.removeAll(invalidEmails);
            toAddress = emailList.toString().replaceAll("[\\s\\[\\]]", "");
            if (invalidEmails.size() > 0) {
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(workorderId), userID, "REQAPPROVALERROR");
                String sentToStr = "";
                if (invalidEmails.size() > 0) {
                    sentToStr = invalidEmails.toString();
                }
                hisRow.set("DESCRIPTION", sentToStr);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return toAddress;
    }
    /**
     * Primary and secondary addresses of each user id, primary first. An error keeps the addresses
     * gathered so far.
     */
    public ArrayList getEmailForUser(ArrayList restrictedApprovers){
    	ArrayList restrictedEmails = new ArrayList();
    	String primaryEmail = null;
    	Vector secEmails = new Vector();
    	try {
			for (int i = 0; i < restrictedApprovers.size(); i++) {
				primaryEmail = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(restrictedApprovers.get(i).toString()));
				secEmails = UserAdminUtil.getInstance().getRequesterSecondaryEmail(Long.valueOf(restrictedApprovers.get(i).toString()));
				if (primaryEmail != null) {
					restrictedEmails.add(primaryEmail);
				}	
				if(!secEmails.isEmpty()){
					restrictedEmails.addAll(secEmails);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
    	return restrictedEmails;
    }
    
    /**
     * Change approvals require a comment.
     */
    public List<String> getMandatoryAttrsForChangeApproval(SDPAPIForm apiForm) {
    	List<String> attributes = new ArrayList<String>();
    	attributes.add("comments");
    	return attributes;
	}
    
    /**
     * Request approvals name no mandatory attributes and return null.
     */
    public List<String> getMandatoryAttrsForRequestApproval(SDPAPIForm apiForm) {
    	return null;
	}
    
    /**
     * When both delays are zero, the denied request is closed at once through handleAutoClose.
     * Otherwise its AUTOCLOSETIME is set to now plus the delay, as
     * getSLAEscalationNotificationTime counts it for the work order's site, and CLOSEDBYDENIAL is
     * set. For example, 2 days and 0 hours give the time that timer returns for two days from now.
     * Without any matching GlobalConfig row, nothing happens.
     */
    private void setAutoCloseTimeOnDenial(Long woID) throws Exception{
    	Criteria daysCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSE_DELAY_DAYS", QueryConstants.LIKE); //No I18N
        Criteria hoursCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLOSE_DELAY_HOURS", QueryConstants.LIKE); //No I18N
       	Criteria closeCrit = daysCrit.or(hoursCrit);
    	
    	DataObject dObj = DataAccessUtil.getInstance().get("GlobalConfig", closeCrit);
		if(dObj.containsTable("GlobalConfig")){
			Row daysRow = dObj.getRow("GlobalConfig", daysCrit);
			Row hoursRow = dObj.getRow("GlobalConfig", hoursCrit);
			Long now = System.currentTimeMillis();
			Long days = Long.parseLong(daysRow.get("PARAMVALUE").toString()); //No I18N
			Long hours = Long.parseLong(hoursRow.get("PARAMVALUE").toString()); //No I18N
			if(days == 0 && hours == 0){
				WorkOrderUtil.getInstance().handleAutoClose(woID, "CloseDeniedRequests"); //No I18N
			}else{
     				HashMap escalateHashMap = new HashMap();
					escalateHashMap.put("escAfterDays", days);   //No I18N
					escalateHashMap.put("escAfterHrs", hours);	 //No I18N
					escalateHashMap.put("escAfterMins", 0l);    //No  I18N
					Long siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(woID);
					Long ctime =  WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, now,siteId,false);
					UpdateQuery updateQuery = new UpdateQueryImpl("WorkOrder");
					updateQuery.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woID, QueryConstants.EQUAL)); //No I18N
					updateQuery.setUpdateColumn("AUTOCLOSETIME", ctime);//No I18N
					updateQuery.setUpdateColumn("CLOSEDBYDENIAL", true);//No I18N
					ResourcesUtil.getInstance().update(updateQuery);
			}
		}
    }
    
    /**
     * Builds {"id": the id as text, "name": the status name}; returns null for a null id.
     */
    public JSONObject getApprovalStatusAsJSON(Long approvalStatusid, Boolean selectAll) throws Exception {
    	JSONObject approvalStatus = null;
    	if(approvalStatusid != null) {
        	String name = (String)getApprStatusMap().get(approvalStatusid);
        	approvalStatus = new JSONObject().put("id",approvalStatusid.toString()).put("name",name);
    	}
    	return approvalStatus;
    } 
    
    /**
     * Key of the approval; null when the id matches nothing or the read fails.
     */
    public String getApprovalKeyForId(Long approvalId){
        try {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL); //No I18N
            DataObject dob = DataAccessUtil.getInstance().get("ApprovalDetails", crit); //No I18N
            return (String) dob.getFirstValue("ApprovalDetails", "APPROVAL_KEY"); //No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occurs while fetching Approval Key for the Given ApprovalId : {0}",e);
        }
        return null;
    }

    /**
     * The resources a service request asks for, as the approval mail shows them: one line a
     * question and its answer (ResourcesQAMapping, the question's text from Questions), with the
     * answer's cost after it when showCostDetails is true.
     */
    public String getResourcesSummaryForNotification(DataObject resourcesDO, Boolean showCostDetails) throws Exception {
        StringBuilder summary = new StringBuilder();
        if (resourcesDO == null || !resourcesDO.containsTable("ResourcesQAMapping")) {
            return summary.toString();
        }
        Iterator rows = resourcesDO.getRows("ResourcesQAMapping");
        while (rows.hasNext()) {
            Row qaRow = (Row) rows.next();
            Criteria questionCriteria = new Criteria(Column.getColumn("Questions", "QUESTIONID"), qaRow.get("QUESTIONID"), QueryConstants.EQUAL);
            // The question text comes from the Questions rows in resourcesDO when present,
            // otherwise from a query by QUESTIONID.
            Object question = resourcesDO.containsTable("Questions") ? resourcesDO.getValue("Questions", "QUESTION", questionCriteria) : null;
            if (question == null) {
                question = ResourcesUtil.getInstance().get("Questions", questionCriteria).getFirstValue("Questions", "QUESTION");
            }
            // Lines are joined with <br>, e.g. "Laptop : Yes (500)<br>Monitor : 2".
            if (summary.length() > 0) {
                summary.append("<br>");
            }
            summary.append(question).append(" : ").append(qaRow.get("ANSWER") == null ? "" : qaRow.get("ANSWER"));
            if (Boolean.TRUE.equals(showCostDetails) && qaRow.get("ANSWERCOST") != null) {
                summary.append(" (").append(qaRow.get("ANSWERCOST")).append(")");
            }
        }
        return summary.toString();
    }

    /**
     * The request's approvals of its current stage on (getPendingApprovals), by their stage.
     */
    public java.util.Map<Long, ArrayList> getPendingApprovals(Long woId, boolean getPendingApprovals) throws Exception {
        java.util.Map<Long, ArrayList> byStage = new HashMap<Long, ArrayList>();
        for (Object detail : getPendingApprovals(woId.toString(), getPendingApprovals)) {
            Object stage = ((HashMap) detail).get("stage");
            // Approvals with no stage go under the null key.
            Long stageId = stage == null ? null : Long.valueOf(stage.toString());
            byStage.computeIfAbsent(stageId, key -> new ArrayList()).add(detail);
        }
        return byStage;
    }

    /**
     * Adds the approval the details give, as submitForApproval(details, module) does; a
     * workflow's action submits it so.
     */
    public void submitForApproval(HashMap request, String module, boolean fromWorkFlow) throws Exception {
        submitForApproval(request, module);
    }

    /**
     * Deletes the approvals (of the request's stage), as the user.
     */
    public boolean deleteApproval(List approvalIds, Long stageId, Long woId, Long userId, boolean fromWorkFlow) throws Exception {
        // The ids may be any objects whose text is a number, e.g. Long or String.
        Long[] ids = new Long[approvalIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(approvalIds.get(i).toString());
        }
        return deleteApproval(ids, userId);
    }

    /**
     * The subject ("subject") and text ("desc") of the notification that acknowledges an approval
     * action (the notification's name, as its NotificationContent row holds it).
     */
    public HashMap getApprovalActionAckNotification(String notificationName) throws Exception {
        // Both values are null when the notification has no content row.
        Row notification = NotificationUtil.getInstance().getNotificationDetails(notificationName).getRow("NotificationContent");
        HashMap notificationMap = new HashMap();
        notificationMap.put("subject", notification == null ? null : notification.get("SUBJECT"));
        notificationMap.put("desc", notification == null ? null : notification.get("CONTENT"));
        return notificationMap;
    }

    /**
     * The content of an approval's HTML mail (a module's record, its level and approval, for the approver): the
     * link to the record's approvals where the content names it ($ApprovalLink).
     */
    public String getModifiedMailContent(String content, String module, String entityId, long levelId, Long approvalId, Long userId, String link, String notificationType) throws Exception {
        // Replaces every literal $ApprovalLink with the link; it is not treated as a regex, unlike
        // the replaceAll calls elsewhere. Null content gives null.
        return content == null ? null : content.replace("$ApprovalLink", link);
    }
}
