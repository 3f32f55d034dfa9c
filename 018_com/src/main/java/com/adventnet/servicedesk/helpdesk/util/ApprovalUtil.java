/*
 * Manages approvals of work orders and other modules. Approval stages are numbered, and each stage
 * holds one or more approvers who receive an emailed link that carries a random key.
 * submitForApproval checks which stage is wanted and hands off to addApproval. addApproval writes
 * the ApprovalStage, ApprovalStageMapping, CurrentApprovalStage and ApprovalDetails rows and mails
 * each approver. updateApprovalDetails records an approve or deny decision found by APPROVALID or
 * key. It then recomputes the stage status and the overall status through the two
 * getApprovalStatus methods, and it may assign a technician, trigger tasks and advance
 * CurrentApprovalStage to the next stage. Status names are turned into ids through a cached
 * ApprovalStatusDefinition map, so the approval tables are the only shared state.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no approval state of its own; every stage, approver and status lives in the approval
 * tables, so methods can be called in any order as long as each reads what earlier calls saved.
 */
public class ApprovalUtil {

    /**
     * The single instance handed out by getInstance, created on the first call and reused
     * afterwards.
     */
    private static ApprovalUtil apprUtil = null;
    /**
     * Shared random source used only by getApprovalKey to produce the keys embedded in approval
     * links.
     */
    private static final SecureRandom KEY_RANDOM = new SecureRandom();
    private Logger logger = Logger.getLogger(ApprovalUtil.class.getName());

    /**
     * Private so that callers obtain the object through getInstance.
     */
    private ApprovalUtil() throws Exception {
    }

    /**
     * Returns the same object on every call after the first, so callers share the logger and the
     * random source.
     */
    public static ApprovalUtil getInstance() throws Exception {
        if (apprUtil == null) {
            apprUtil = new ApprovalUtil();
        }

        return apprUtil;
    }

    /**
     * Copies the approval form parameters into a map and delegates, so the map-based overload can
     * also be used without a servlet request.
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
        // ITEMID must parse as a Long, otherwise the constructor throws NumberFormatException
        // before anything is stored; the value read is the work order's EDITING_STATUS as text.
        String editingStatus = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "EDITING_STATUS", new Long(request.getParameter("ITEMID")), "WORKORDERID").toString();
        // Mail goes out unless the editing status is "1"; for example, "0" yields SENDNOTIFICATION
        // "true" and "1" yields "false".
        boolean sendNotification = (!editingStatus.equals("1"));
        details.put("SENDNOTIFICATION", Boolean.toString(sendNotification));
        submitForApproval(details, module);
    }

    /**
     * Expects the keys TO, USER_IDS, SUBJECT, DESCRIPTION, ITEMID, contentType, userID, STAGEID
     * and SENDNOTIFICATION, as filled in by the request overload, and validates the target stage
     * before addApproval writes anything.
     */
    public void submitForApproval(HashMap request, String module) throws Exception {
        logger.log(Level.INFO, "In function submitForApproval()");
        String toAddress = (String) request.get("TO");
        String ids = (String) request.get("USER_IDS");
        String subject = (String) request.get("SUBJECT");
        String description = (String) request.get("DESCRIPTION");
        String woID = (String) request.get("ITEMID");
        String editType = (String) request.get("contentType");
        // userID may be any object whose text form parses as a long, since it goes through
        // toString before Long.valueOf.
        Long userID = Long.valueOf(request.get("userID").toString());
        String stageIdStr = (String) request.get("STAGEID");
        Long stageId = null;
        // The current stage is 0 when the work order has no CurrentApprovalStage row yet, and the
        // overall status is null when it has no approval rows.
        Long currentStage = this.getCurrentStage(new Long(woID));
        Long currentStatus = this.getApprovalStatus(new Long(woID));
        // A missing or blank STAGEID means the approvers join whatever stage is current.
        if (stageIdStr == null || stageIdStr.trim().equals("")) {
            stageId = currentStage;
        } else {
            stageId = new Long(stageIdStr);
            // An explicit stage must lie between the current stage and one past the highest
            // configured STAGEID. For example, with current stage 2 and highest STAGEID 3, stages
            // 2 to 4 are accepted and 5 throws.
            if (stageId < currentStage || stageId > (getConfiguredStageCountForWorkOrder(Long.valueOf(woID)) + 1)) {
                throw new Exception("You are trying to add approval for an invalid stage");
            }
        }
        // A first approval on a work order arrives with current stage 0, so it is placed in stage
        // 1.
        if (stageId == null || stageId == 0) {
            stageId = 1L;
        }

        // Once the overall status is Denied, no later stage may be opened, but approvers can still
        // be added to the current or an earlier stage.
        if (currentStatus != null && currentStatus.equals(getApprStatusId("Denied"))
                && stageId > currentStage) {
            throw new Exception("You are trying to add approval stage for a denied request");
        }

        String autosend = (String) request.get("SENDNOTIFICATION");
        boolean sendNotification = false;
        // Only a case-insensitive "true" enables mailing; null or any other text leaves the
        // approvers in the To Be Sent state.
        if ("true".equalsIgnoreCase(autosend)) {
            sendNotification = true;
        } else {
            sendNotification = false;
        }

        this.addApproval(toAddress, ids, subject, description, module, woID, editType, userID, stageId, sendNotification);
    }

    /**
     * Removes approvers. Rows never mailed are deleted outright, and mailed rows are only flagged
     * ISDELETED so their decisions stay on record. The overall status of the owning work order is
     * then recomputed and a DELETEAPPROVAL history entry listing the emails is written. Returns
     * false only for a null or empty id array.
     */
    public boolean deleteApproval(Long[] approvalIds, Long userId) throws Exception {
        if (approvalIds == null || approvalIds.length == 0) {
            return false;
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),
                approvalIds, QueryConstants.IN);
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);

        String mailIds = null;
        ArrayList<Long> approvalStageIds = new ArrayList<Long>();

        // Rows still To Be Sent were never seen by an approver, which is why only they are
        // physically deleted.
        Long toBeSent = ApprovalUtil.getApprStatusId("To Be Sent");
        if (daob.containsTable("ApprovalDetails")) {
            Iterator itr = daob.getRows("ApprovalDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();

                Long status = (Long) row.get("STATUSID");
                approvalStageIds.add((Long) row.get("APPROVAL_STAGEID"));

                if (mailIds == null) {
                    mailIds = row.get("EMAIL").toString();
                } else {
                    mailIds = mailIds + "," + row.get("EMAIL").toString();
                }

                // A row that is neither deleted nor flagged keeps counting in getApprovalStatus,
                // which filters on ISDELETED being false.
                if (status.equals(toBeSent)) {
                    daob.deleteRow(row);
                } else {
                    row.set("ISDELETED", true);
                    daob.updateRow(row);
                }

            }
            // Saved before the status is recomputed below, so getApprovalStatus no longer sees the
            // removed or flagged approvers.
            daob = ResourcesUtil.getInstance().update(daob);
        }
        Long woID = null;
        Long[] approvalStIdsArr = new Long[approvalStageIds.size()];

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        // The stage ids are collected from all affected rows, including deleted ones, because the
        // stage mapping row outlives its approval rows.
        Criteria cr = new Criteria(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"), approvalStageIds.toArray(approvalStIdsArr), QueryConstants.IN);
        sq.setCriteria(cr);

        DataObject woDo = DataAccessUtil.getInstance().get(sq);
        if (woDo.containsTable("ApprovalStageMapping")) {
            // Only the first mapping row is used, so approvals passed together are expected to
            // belong to one work order.
            Row r = woDo.getRow("ApprovalStageMapping");
            if (r != null) {
                woID = (Long) r.get("WORKORDERID");
            }
        }

        // The recomputed overall status is written straight into WorkOrderStates.APPR_STATUSID,
        // keeping the work order's cached approval status in step with the remaining approvers.
        Long finalStatus = this.getApprovalStatus(woID);
        UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
        Criteria cr1 = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),
                woID, QueryConstants.EQUAL);
        updateSql.setCriteria(cr1);
        updateSql.setUpdateColumn("APPR_STATUSID", finalStatus);

        ResourcesUtil.getInstance().getPersistenceRemote().update(updateSql);

        WritableDataObject hisdaob = new WritableDataObject();
        Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(woID, userId, "DELETEAPPROVAL");
        hisRow.set("DESCRIPTION", mailIds);
        hisdaob.addRow(hisRow);
        ResourcesUtil.getInstance().add(hisdaob);

        return true;
    }

    /**
     * Resends to the approvers of whichever stage CurrentApprovalStage points at.
     */
    public void resendApprovalNotification(Long workorderId) throws Exception {
        Long stageId = this.getCurrentStage(workorderId);
        this.resendApprovalNotification(workorderId, stageId);
    }

    /**
     * Collects the live approvers of one stage of a work order, drops repeats, and resends through
     * the id-array overload. Stage null or 0 means no approval stage has been set up, so the
     * method returns without doing anything.
     */
    public void resendApprovalNotification(Long workorderId, Long stageId) throws Exception {

        if (stageId == null || stageId == 0) {
            return;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        Join j = new Join(Table.getTable("ApprovalStageMapping"), Table.getTable("ApprovalDetails"),
                new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.INNER_JOIN);
        sq.addJoin(j);

        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));

        Criteria cr = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
        Criteria ignoreDeleted = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL);
        Criteria stageCr = new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"), stageId, QueryConstants.EQUAL);
        // Restricts the join to this work order, to rows not flagged ISDELETED, and to the given
        // stage number.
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
                // A row is skipped when its approver id or its email was already taken. For
                // example, two rows for the same address on stage 2 yield one resend. A null id or
                // email is never recorded, so it never causes a skip by itself.
                if (approverIds.contains(apprId) || mailIds.contains(mailId)) {
                    continue;
                }
                if (apprId != null) {
                    approverIds.add(apprId);
                }
                if (mailId != null) {
                    mailIds.add(mailId);
                }
                approvalIds.add((Long) r.get("APPROVALID"));
            }

        }
        // Nothing live is left on the stage, so no mail, status update or history entry is
        // produced.
        if (approvalIds.isEmpty()) {
            return;
        }

        // Passing a null user makes the callee record the system user as the sender.
        this.resendApprovalNotification(approvalIds.toArray(new Long[approvalIds.size()]), null);
    }

    /**
     * Mails the given approvers again. It loads their rows with stage and mapping, fills the
     * Approval_Request template against the work order, sends each approver a link with their key,
     * stamps SENT_DATE, records the notification and sets each row to Pending Approval. For
     * requests it then refreshes the overall status and writes history. Returns false only for a
     * null or empty id array.
     */
    public boolean resendApprovalNotification(Long[] approvalIds, Long userID) throws Exception {

        if (approvalIds == null || approvalIds.length == 0) {
            return false;
        }

        if (userID == null) {
            userID = HdServiceDeskUtil.getInstance().getSystemUser();
        }

        // resent decides between a RESENDAPPROVAL and a REQAPPROVAL history entry and whether the
        // overall status is refreshed. resentWithoutAutoApproval marks stages that are being
        // mailed for the first time.
        boolean resent = false;
        boolean resentWithoutAutoApproval = false;
        boolean isAutoApprovalEnabled = false;
        Long woID = null;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalStage", "*"));

        Join j0 = new Join("ApprovalDetails", "ApprovalStage",
                new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                Join.INNER_JOIN);
        sql.addJoin(j0);
        Join j = new Join("ApprovalDetails", "ApprovalStageMapping",
                new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                Join.INNER_JOIN);
        sql.addJoin(j);

        Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),
                approvalIds, QueryConstants.IN);
        sql.setCriteria(crit);
        DataObject daob = DataAccessUtil.getInstance().get(sql);

        // The module is fixed to Request here, so the Request-only branches below always run for
        // this method.
        String module = "Request";
        String mailIds = null;
        // Finds the id of the Approval_Request notification content, then reloads that row's
        // current SUBJECT and CONTENT by id.
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails("Approval_Request");
        Row nRow = dob.getRow("NotificationContent");
        Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");
        String subject = null;
        String description = null;

        /*
         * select the latest title and description configured
         *
         */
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

        // The work order id comes from the first mapping row, so all given approvals are expected
        // to share one work order.
        Row appStMapping = daob.getRow("ApprovalStageMapping");
        woID = (Long) appStMapping.get("WORKORDERID");
        DataObject woDo = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null);

        // Auto approval is read from the template of the work order and feeds the resent decision
        // below.
        isAutoApprovalEnabled = ServiceCatalogUtil.getInstance().isAutoApprovalEnabled((Long) woDo.getFirstValue("WorkOrder", "TEMPLATEID"));

        // Placeholders in subject and body are expanded against the work order's notification data
        // before the per-recipient link is added.
        subject = NotificationStringParser.getInstance().getNotificationString(woDo, subject);
        description = NotificationStringParser.getInstance().getNotificationString(woDo, description);

        if (daob.containsTable("ApprovalDetails")) {
            Iterator itr = daob.getRows("ApprovalDetails");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String key = (String) row.get("APPROVAL_KEY");
                String email = (String) row.get("EMAIL");

                // Builds a comma-joined recipient list for the history description.
                if (mailIds == null) {
                    mailIds = email;
                } else {
                    mailIds = mailIds + "," + email;
                }

                Row apprStageRow = daob.getRow("ApprovalStage", row);
                // Three cases decide the flags. A stage already sent counts as a resend.
                // Otherwise, with auto approval off or with AaaEditor rows present, resent and
                // resentWithoutAutoApproval are both set, so the status is refreshed but history
                // says REQAPPROVAL. With auto approval on and no editor rows, neither flag is set.
                if (apprStageRow != null && (apprStageRow.get("SENT_DATE") != null || !isAutoApprovalEnabled || woDo.containsTable("AaaEditor"))) {
                    resent = true;
                    if (apprStageRow.get("SENT_DATE") == null) {
                        resentWithoutAutoApproval = true;
                    }
                }
                // Each recipient's send runs in its own try, so one failing address does not stop
                // the others or the status update.
                try {

                    StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme());
                    link.append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());

                    link.append("/approval/Approve.jsp?ITEMID=").append(woID).append("&woID=").append(woID).append("&MODULE=").append(module);
                    // The link carries the work order id, the module, the approver's key and
                    // email. Every $ApprovalLink in the body is replaced with this anchor.
                    String val = "<a href='" + link.toString() + "&KEY=" + key + "&USERID=" + email + "'" + ">" + link.toString() + "&KEY=" + key + "</a>";
                    String modifiedDesc = description.replaceAll("\\$ApprovalLink", val.toString());
                    String messageId = NotificationFactory.getInstance().sendMailNotification(email, subject, modifiedDesc, null, "text/html");
                    // A null message id means the mail was not handed off, so SENT_DATE and the
                    // notification record are skipped for that recipient.
                    if (messageId != null) {
                        // Takes the first ApprovalStage row in the result and stamps it with the
                        // send time in epoch milliseconds.
                        Row approvalStageRow = daob.getRow("ApprovalStage");
                        if (approvalStageRow != null) {
                            approvalStageRow.set("SENT_DATE", new Long(System.currentTimeMillis()));
                            daob.updateRow(approvalStageRow);
                        }
                        // The stored notification keeps the body without the personal link, and
                        // Request notifications are also tied to the work order via
                        // populateNotifyWO.
                        Long notificationID = NotificationFactory.getInstance().populateNotificationTable(null, userID, subject, description, "REQ_APPROVAL", messageId, email, null, null, null, module);
                        if ("Request".equals(module)) {
                            HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, new Long(woID), "REQ_APPROVAL", false);
                        }
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, e.getMessage());
                }
                // The row becomes Pending Approval whether or not the mail succeeded; all rows are
                // saved together after the loop.
                row.set("STATUSID", this.getApprStatusId("Pending Approval"));
                daob.updateRow(row);
            }

            DataAccessUtil.getInstance().update(daob);

        }

        if ("Request".equals(module)) {
            if (resent) {
                // Recomputed after the save above, so the stored APPR_STATUSID reflects the rows
                // just set to Pending Approval.
                Long finalStatus = this.getApprovalStatus(woID);
                UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
                Criteria cr = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woID, QueryConstants.EQUAL);
                updateSql.setCriteria(cr);
                updateSql.setUpdateColumn("APPR_STATUSID", finalStatus);
                ResourcesUtil.getInstance().getPersistenceRemote().update(updateSql);
            }
            if (resentWithoutAutoApproval) {
                resent = false;
            }

            WritableDataObject hisdaob = new WritableDataObject();
            // The operation name recorded in history is RESENDAPPROVAL only when at least one
            // stage had already been sent; otherwise it is REQAPPROVAL.
            String operationStr = resent ? "RESENDAPPROVAL" : "REQAPPROVAL";
            Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(woID, userID, operationStr);
            hisRow.set("DESCRIPTION", mailIds);
            hisdaob.addRow(hisRow);
            ResourcesUtil.getInstance().add(hisdaob);
        }

        return true;
    }

    /**
     * Tells whether every approver of a stage must approve (true) or whether one approval suffices
     * (false). The result is false when the work order id is null or the work order has no
     * template.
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

    /*
     * Return the overall approval status across the configured stages, Approved, Rejected or Pending Approval
     */
    public Long getApprovalStatus(Long woId) throws Exception {

        // The stage count is the highest STAGEID among the work order's approval rows. It is 1
        // when rows exist at all and 0 when none exist.
        Long stCount = this.getConfiguredStageCountForWorkOrder(woId);
        // Only stages 1 to 5 are examined, which matches the 1 to 5 range accepted by
        // setCurrentStage.
        Long stOne = this.getApprovalStatus(woId, 1L);
        Long stTwo = stCount > 1 ? this.getApprovalStatus(woId, 2L) : null;
        Long stThree = stCount > 2 ? this.getApprovalStatus(woId, 3L) : null;
        Long stFour = stCount > 3 ? this.getApprovalStatus(woId, 4L) : null;
        Long stFive = stCount > 4 ? this.getApprovalStatus(woId, 5L) : null;

        // Returns the status of the first stage that is not Approved, or the status of the last
        // configured stage. For example, with stage 1 Approved, stage 2 Pending Approval and stage
        // 3 To Be Sent, the result is Pending Approval. With stage 1 alone and no rows, the result
        // is null.
        Long approved = getApprStatusId("Approved");
        if (stOne != null && stOne.equals(approved)) {
            if (stTwo != null && stTwo.equals(approved)) {
                if (stThree != null && stThree.equals(approved)) {
                    if (stFour != null && stFour.equals(approved)) {
                        if (stFive != null && stFive.equals(approved)) {
                            return stFive;
                        }
                        if (stFive != null) {
                            return stFive;
                        }
                        return stFour;
                    }
                    if (stFour != null) {
                        return stFour;
                    }
                    return stThree;
                }
                if (stThree != null) {
                    return stThree;
                }
                return stTwo;
            }

            if (stTwo != null) {
                return stTwo;
            }
            return stOne;
        }
        return stOne;
    }

    /*
     * Return the current approval stages status, Approved, Rejected or Pending Approval
     */
    public Long getApprovalStatusForCurrentStage(Long woId) throws Exception {
        // A current stage of 0 filters on STAGEID 0, so a work order without CurrentApprovalStage
        // usually yields null.
        return getApprovalStatus(woId, getCurrentStage(woId));
    }

    /*
     * Return the given approval stage's status, Approved, Rejected or Pending Approval
     */
    public Long getApprovalStatus(Long woId, Long stageId) throws Exception {
        // Selects which rule turns the approvers' statuses into one stage status: all must
        // approve, or any one approval suffices.
        Boolean allShouldApprove = this.getAllShouldApprove(woId);
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
        sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woId, QueryConstants.EQUAL);
        Join join = new Join("ApprovalStageMapping", "ApprovalDetails", new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"}, Join.LEFT_JOIN);

        Criteria excludeDeleted = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL);

        // A null stage pools every live approver of the work order across all stages.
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
        // With no matching rows the loop never runs and the result is null rather than a status
        // id.
        Iterator stageRows = dob.getRows("ApprovalDetails");
        int pending = 0;
        int approved = 0;
        int rejected = 0;
        int waiting = 0;
        Long pendingApprovalId = getApprStatusId("Pending Approval");
        Long approvedId = getApprStatusId("Approved");
        Long deniedId = getApprStatusId("Denied");
        Long waitingId = getApprStatusId("To Be Sent");
        Long finalStatus = null;
        while (stageRows.hasNext()) {
            Row detail = (Row) stageRows.next();
            Long sta = (Long) detail.get("STATUSID");
            // All-must-approve rule: one Denied makes the stage Denied; otherwise any Pending
            // Approval makes it Pending; otherwise any To Be Sent makes it To Be Sent; otherwise
            // it is Approved. For example, Approved and Pending Approval together give Pending
            // Approval. A status outside these four adds to no count.
            if (allShouldApprove) {
                if (sta.equals(deniedId)) {
                    rejected = rejected + 1;
                } else if (sta.equals(approvedId)) {
                    approved = approved + 1;
                } else if (sta.equals(pendingApprovalId)) {
                    pending = pending + 1;
                } else if (sta.equals(waitingId)) {
                    waiting = waiting + 1;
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
            } else {
                // Any-one rule: a single Approved makes the stage Approved; otherwise Pending
                // Approval, then To Be Sent; only when none of these appear is it Denied. For
                // example, Denied and Approved together give Approved, and Denied and Denied give
                // Denied.
                if (sta.equals(deniedId)) {
                    rejected = rejected + 1;
                } else if (sta.equals(approvedId)) {
                    approved = approved + 1;
                } else if (sta.equals(pendingApprovalId)) {
                    pending = pending + 1;
                } else if (sta.equals(waitingId)) {
                    waiting = waiting + 1;
                }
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

        // The counters are cumulative, so the status set on the last iteration accounts for every
        // row.
        return finalStatus;
    }

    /*
     * Approve or Reject
     */
    public boolean updateApprovalDetails(HttpServletRequest request, String module) throws Exception {

        // An Action of "Approve" approves; any other non-null value denies, and a null Action
        // throws at the comparison below.
        String status = request.getParameter("Action");
        String key = request.getParameter("KEY");
        String approvalId = request.getParameter("APPROVALID");
        String itemId = request.getParameter("ITEMID");
        String comments = request.getParameter("COMMENTS");
        request.getParameter("EMAIL");
        String by = request.getParameter("BY");

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        sql.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Join aaaUserJoin = new Join("ApprovalDetails", "AaaUser", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(aaaUserJoin);
        Join join = new Join("ApprovalDetails", "ApprovalHistory", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, Join.LEFT_JOIN);
        sql.addJoin(join);

        // An APPROVALID other than the text "null" identifies the row directly; otherwise the KEY
        // from the emailed link is used.
        if (approvalId != null && !approvalId.equals("null")) {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),
                    new Long(approvalId), QueryConstants.EQUAL);
            sql.setCriteria(crit);

        } else {
            Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"),
                    key, QueryConstants.EQUAL);
            sql.setCriteria(crit);

        }

        DataObject daob = DataAccessUtil.getInstance().get(sql);

        // When nothing matches, false is returned and nothing is written or mailed.
        if (daob.containsTable("ApprovalDetails")) {
            Row row = daob.getRow("ApprovalDetails");
            String email = (String) row.get("EMAIL");
            boolean updated = false;
            if (row.get("ACTION_DATE") != null) {
                updated = true;
            }
            // ACTION_DATE and the status are overwritten on every decision, so a second click
            // replaces the first in ApprovalDetails while ApprovalHistory keeps both.
            row.set("ACTION_DATE", System.currentTimeMillis());
            if (status.equals("Approve")) {
                row.set("STATUSID", getApprStatusId("Approved"));
            } else {
                row.set("STATUSID", getApprStatusId("Denied"));
            }
            row.set("COMMENTS", comments);
            // BY is accepted only when it is present, non-empty and not the text "null", and it
            // must then parse as a Long.
            if (by != null && !by.equals("") && !by.equals("null")) {
                row.set("APPROVEDBY", new Long(by));
            }
            daob.updateRow(row);

            // Each decision is copied into a new ApprovalHistory row with the values just set,
            // giving an audit trail per approval.
            Row diffRow = new Row("ApprovalHistory");
            diffRow.set("APPROVALID", row.get("APPROVALID"));
            diffRow.set("STATUSID", row.get("STATUSID"));
            diffRow.set("COMMENTS", row.get("COMMENTS"));
            diffRow.set("ACTION_DATE", row.get("ACTION_DATE"));
            diffRow.set("APPROVEDBY", row.get("APPROVEDBY"));

            daob.addRow(diffRow);
            // Saved before any status is recomputed, so the queries below already see the new
            // decision.
            daob = ResourcesUtil.getInstance().update(daob);
            Object stageId = row.get("APPROVAL_STAGEID");
            Criteria stageCrit =
                    new Criteria(Column.getColumn("ApprovalStage", "APPROVAL_STAGEID"), stageId, QueryConstants.EQUAL);
            // This ApprovalStage lookup is kept to find the stage creator's user id for the
            // notification later.
            DataObject obj = DataAccessUtil.getInstance().get("ApprovalStage", stageCrit);

            // Reloads the decided approval with its stage, status definition and approver user.
            // For requests it also joins the mapping, WorkOrderStates and WorkOrder, which are
            // needed to update APPR_STATUSID and to fill notification placeholders.
            SelectQuery detSql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
            detSql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStage", "*"));
            detSql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            detSql.addSelectColumn(Column.getColumn("AaaUser", "*"));

            detSql.addJoin(new Join("ApprovalDetails", "AaaUser",
                    new String[]{"APPROVERID"}, new String[]{"USER_ID"},
                    Join.LEFT_JOIN));
            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStage",
                    new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                    Join.INNER_JOIN));
            detSql.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition",
                    new String[]{"STATUSID"}, new String[]{"STATUSID"},
                    Join.INNER_JOIN));

            if ("Request".equals(module)) {
                detSql.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
                detSql.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
                detSql.addSelectColumn(Column.getColumn("WorkOrder", "*"));
                detSql.addJoin(new Join("ApprovalStage", "ApprovalStageMapping",
                        new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                        Join.INNER_JOIN));
                detSql.addJoin(new Join("ApprovalStageMapping", "WorkOrderStates",
                        new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},
                        Join.INNER_JOIN));
                detSql.addJoin(new Join("WorkOrderStates", "WorkOrder",
                        new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},
                        Join.INNER_JOIN));

            }
            Criteria newCrit;
            if (approvalId != null && !approvalId.equals("null")) {
                newCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),
                        new Long(approvalId), QueryConstants.EQUAL);
            } else {
                newCrit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"),
                        key, QueryConstants.EQUAL);
            }

            // Both the stage and the approval criteria apply, so apprDo holds the single decided
            // approval row and its stage.
            detSql.setCriteria(stageCrit.and(newCrit));
            DataObject apprDo = DataAccessUtil.getInstance().get(detSql);
            Long reqTechId = null;
            // The request's current technician (OWNERID) is remembered so they can be told about
            // the decision.
            if (apprDo.containsTable("WorkOrderStates")) {
                if (apprDo.getFirstValue("WorkOrderStates", "OWNERID") != null) {
                    reqTechId = (Long) apprDo.getFirstValue("WorkOrderStates", "OWNERID");
                }
            }

            // The work order is found through the stage mapping; when there is no mapping row,
            // woId stays null and the template-driven options below stay false.
            SelectQueryImpl sq0 = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));
            sq0.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            sq0.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));
            Criteria cr0 = new Criteria(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"), stageId, QueryConstants.EQUAL);
            sq0.setCriteria(cr0);
            DataObject dob0 = DataAccessUtil.getInstance().get(sq0);
            Row row0 = dob0.getRow("ApprovalStageMapping");
            Long templateId = null;
            Long woId = null;
            Boolean allShouldApprove = false;
            Boolean assignTechIfApproved = false;
            Boolean triggerTasksIfApproved = false;

            if (row0 != null) {
                Object woIDObj = row0.get("WORKORDERID");
                if (woIDObj != null) {
                    woId = (Long) woIDObj;
                }
            }

            if (woId != null) {

                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
                sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));
                sq.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
                Criteria cr = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL);
                // Template options are read only when the work order was raised from a catalog
                // template (IS_CATALOG_TEMPLATE true).
                Criteria cr1 = cr.and(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), true, QueryConstants.EQUAL));
                sq.setCriteria(cr1);
                DataObject dob = DataAccessUtil.getInstance().get(sq);

                Row row2 = dob.getRow("WorkOrder");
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
                // Task triggering is looked up by the work order's template for the "approve"
                // event, independent of the catalog check above.
                Long reqTemplateID = WOTemplateUtil.getInstance().getTemplateForWorkOrder(woId.toString());
                triggerTasksIfApproved = TemplateTaskUtils.getInstance().isTriggerTaskEnabled(reqTemplateID, "approve");
            }

            // Non-Request modules use the all-must-approve rule over the ApprovalDetails rows in
            // apprDo, and apprDo holds only the decided approval. Requests use the overall status
            // across stages instead.
            Long finalStatus = 0L;
            if (!"Request".equals(module)) {
                allShouldApprove = true;
                Iterator stageRows = apprDo.getRows("ApprovalDetails", stageCrit);
                int pending = 0;
                int approved = 0;
                int rejected = 0;
                while (stageRows.hasNext()) {
                    Row detail = (Row) stageRows.next();
                    Long sta = (Long) detail.get("STATUSID");
                    if (sta.equals(getApprStatusId("Denied"))) {
                        rejected = rejected + 1;
                    } else if (sta.equals(getApprStatusId("Approved"))) {
                        approved = approved + 1;
                    } else if (sta.equals(getApprStatusId("Pending Approval"))) {
                        pending = pending + 1;
                    }
                }
                if (rejected > 0) {
                    finalStatus = getApprStatusId("Denied");
                } else if (pending > 0) {
                    finalStatus = getApprStatusId("Pending Approval");
                } else {
                    finalStatus = getApprStatusId("Approved");
                }
            } else {
                finalStatus = this.getApprovalStatus(new Long(woId));
            }

            // When a catalog template asks for assignment on approval and the overall status is
            // Approved, the request gets the template's technician. If the template has none, the
            // first technician of the request's category is used.
            if ("Request".equals(module) && assignTechIfApproved && finalStatus.equals(getApprStatusId("Approved"))) {
                SelectQueryImpl sq3 = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
                sq3.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"));
                sq3.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "TECHNICIANID"));
                Criteria cr3 = new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
                sq3.setCriteria(cr3);
                DataObject dob3 = DataAccessUtil.getInstance().get(sq3);
                Row row3 = dob3.getRow("RequestTemplate_Fields");
                Long techId = (Long) row3.get("TECHNICIANID");
                SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
                Join j1 = new Join("WorkOrderStates", "WorkOrder",
                        new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},
                        Join.LEFT_JOIN);
                sqi.addJoin(j1);
                Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), new Long(woId), QueryConstants.EQUAL);
                sqi.setCriteria(criteria);
                sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
                sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
                sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "ASSIGNEDTIME"));
                sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "CATEGORYID"));
                sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                sqi.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));

                DataObject dOb = DataAccessUtil.getInstance().get(sqi);
                Row r = dOb.getRow("WorkOrderStates");
                if (techId == null) {
                    Long catId = (Long) r.get("CATEGORYID");
                    if (catId != null) {
                        DataObject catdaob = DataAccessUtil.getInstance().get("Category_Technician", new Criteria(Column.getColumn("Category_Technician", "CATEGORYID"), new Long(catId), QueryConstants.EQUAL));
                        if (!catdaob.isEmpty()) {
                            techId = (Long) catdaob.getFirstValue("Category_Technician", "TECHNICIANID");
                        }
                    }
                }
                // Owner and assignment time are set and saved together, then the technician is
                // notified of the assignment; nothing happens when no technician is found.
                if (techId != null) {
                    if (dOb.containsTable("WorkOrderStates")) {
                        r.set("OWNERID", techId);
                        r.set("ASSIGNEDTIME", new Long(System.currentTimeMillis()));
                        dOb.updateRow(r);
                    }
                    ResourcesUtil.getInstance().getPersistenceRemote().update(dOb);
                    WorkOrderUtil.getInstance().notifyOnRequest(new Long(woId), techId, "Technician", dOb);
                }
            }

            // Template tasks fire only once the whole request is Approved, with the servlet
            // request wrapped for the task engine.
            if ("Request".equals(module) && triggerTasksIfApproved && finalStatus.equals(getApprStatusId("Approved"))) {
                TaskUtils.getInstance().triggerModuleTasks(new Long(woId), "request", new SDRequestWrapper(request), false);
            }

            // The decided stage's ApprovalStage row takes finalStatus, which for requests is the
            // overall status rather than this stage's own.
            Row sRow = apprDo.getRow("ApprovalStage", stageCrit);
            sRow.set("STATUSID", finalStatus);
            apprDo.updateRow(sRow);

            // Picks the status of the ApprovalStage row with the largest APPROVAL_STAGEID in
            // apprDo; it stays null if that row has no status.
            Iterator stages = apprDo.getRows("ApprovalStage");
            long latestStatus = 0;
            Long changeApprStat = null;
            while (stages.hasNext()) {
                Row stage = (Row) stages.next();
                long stId = (Long) stage.get("APPROVAL_STAGEID");
                if (stId > latestStatus) {
                    latestStatus = stId;
                    if (stage.get("STATUSID") != null) {
                        changeApprStat = (Long) stage.get("STATUSID");
                    }
                }
            }

            // Copies that status to WorkOrderStates.APPR_STATUSID; the save happens with the
            // single update further down.
            if ("Request".equals(module)) {
                Row woRow = apprDo.getRow("WorkOrderStates");
                woRow.set("APPR_STATUSID", changeApprStat);
                apprDo.updateRow(woRow);
            }
            /*
             * Move on to the next stage once the current stage is approved
             */
            Long currentStage = getCurrentStage(woId);

            // Checks the current stage by its own rule, so a stage can be complete even while
            // later stages still hold the overall status as pending.
            Long stageStatus = this.getApprovalStatus(woId, currentStage);

            if ("Request".equals(module) && stageStatus.equals(getApprStatusId("Approved"))) {


                Long configuredStages = this.getConfiguredStageCountForWorkOrder(woId);

                // Advances only while stages remain. For example, with stage 1 of 3 Approved, the
                // current stage becomes 2. Mails for stage 2 are sent, and the request is marked
                // Pending Approval, only when the template enables auto approval.
                if (currentStage < configuredStages) {
                    currentStage = currentStage + 1;
                    setCurrentStage(woId, currentStage);
                    if (this.isAutoApproval(woId)) {
                        resendApprovalNotification(woId, currentStage);
                        Row woRow = apprDo.getRow("WorkOrderStates");
                        woRow.set("APPR_STATUSID", getApprStatusId("Pending Approval"));
                        apprDo.updateRow(woRow);
                    }
                }
            }

            // One update persists the stage status, APPR_STATUSID and any auto-approval change
            // made to apprDo above.
            ResourcesUtil.getInstance().update(apprDo);

            DataObject notDO = NotificationUtil.getInstance().getNotificationDetails("ApproveAction_" + module);

            /*
             * Notify the approval creator and the request's technician.
             */
            String contactId = HdServiceDeskUtil.getInstance().getUserEMailID((Long) obj.getFirstValue("ApprovalStage", "USERID"));
            // The creator's own address is kept apart because contactId may get the technician's
            // address appended, and the requester check below compares against both.
            String creatorEMail = contactId;

            String technicianEMail = null;
            // The recipient list becomes "creator,technician", or just the technician when the
            // creator has no email; technicianEMail is set only when the technician has a
            // non-empty email.
            if (reqTechId != null) {
                String techEMail = HdServiceDeskUtil.getInstance().getUserEMailID(reqTechId);
                if (contactId == null || contactId.equals("")) {
                    if (techEMail != null && !techEMail.equals("")) {
                        contactId = techEMail;
                        technicianEMail = techEMail;
                    }
                } else {
                    if (techEMail != null && !techEMail.equals("")) {
                        contactId = contactId + "," + techEMail;
                        technicianEMail = techEMail;
                    }
                }
            }

            DataObject dObject = null;

            // Requests use the request notification data, other non-Change modules use
            // NotificationFactory's query for the item, and Change gets no data object because it
            // is notified through notifyCABAction.
            if (!"Change".equals(module)) {
                if ("Request".equals(module)) {
                    dObject = WorkOrderUtil.getInstance().getRequestNotificationDO(new Long(itemId), null, null);
                } else {
                    SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery(module, new Long(itemId));
                    dObject = DataAccessUtil.getInstance().get(sqlWO);
                }
            }

            if ("Change".equals(module)) {
                ChangeManagementUtil.getInstance().notifyCABAction(new Long(itemId), apprDo);
            } else {
                // The subject and body come from the ApproveAction_Request configuration. Work
                // order placeholders are filled first, then approval placeholders from apprDo.
                if ("Request".equals(module) && !(contactId == null || contactId.equals(""))) {
                    String subject = (String) notDO.getFirstValue("NotificationContent", "SUBJECT");
                    String content = (String) notDO.getFirstValue("NotificationContent", "CONTENT");
                    subject = NotificationStringParser.getInstance().getSubjectConfiguration("ApproveAction_" + "Request");
                    subject = NotificationStringParser.getInstance().getNotificationString(dObject, subject);
                    content = NotificationStringParser.getInstance().getContentConfiguration("ApproveAction_" + "Request");
                    content = NotificationStringParser.getInstance().getNotificationString(dObject, content);

                    subject = NotificationUtil.getInstance().getReplacedString(subject, apprDo, NotificationUtil.getInstance().getReplaceListForRequestApproval());
                    content = NotificationUtil.getInstance().getReplacedString(content, apprDo, NotificationUtil.getInstance().getReplaceListForRequestApproval());

                    // A failure here is written to the system log and the Java log, and processing
                    // continues, so the catalog mails and the history entry still happen.
                    try {

                        this.sendNotification(new Long(itemId), contactId, subject, content, new Long(1), null, "APPR_NOT", module);
                    } catch (Exception e) {
                        String fail = "Failed to send approval notification to " + contactId + " due to " + (e.getCause() != null ? e.getCause() : e).toString();
                        ServiceDeskUtil.getInstance().populateSystemLog(module, "Approval", "Failed to send approval notification", fail, 1, 1);
                        logger.log(Level.SEVERE, "Failed to send approval notification", e.getCause());
                    }
                }
                // For catalog requests the same texts go to the editor and the requester as well.
                // Failures in these sends are not caught here and reach the caller.
                if ("Request".equals(module)) {

                    String subject = (String) notDO.getFirstValue("NotificationContent", "SUBJECT");
                    String content = (String) notDO.getFirstValue("NotificationContent", "CONTENT");
                    subject = NotificationStringParser.getInstance().getSubjectConfiguration("ApproveAction_" + "Request");
                    subject = NotificationStringParser.getInstance().getNotificationString(dObject, subject);
                    content = NotificationStringParser.getInstance().getContentConfiguration("ApproveAction_" + "Request");
                    content = NotificationStringParser.getInstance().getNotificationString(dObject, content);

                    subject = NotificationUtil.getInstance().getReplacedString(subject, apprDo, NotificationUtil.getInstance().getReplaceListForRequestApproval());
                    content = NotificationUtil.getInstance().getReplacedString(content, apprDo, NotificationUtil.getInstance().getReplaceListForRequestApproval());
                    // if request is from service catalog
                    // Send mail to editor/service manager also
                    if (ServiceCatalogUtil.getInstance().isServiceRequest(woId)) {
                        // Editor and requester ids are read from the request notification data,
                        // and each is used only when present.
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
                            if (editorMail != null && !editorMail.equals("")) {
                                this.sendNotification(new Long(itemId), editorMail, subject, content, new Long(1), null, "APPR_NOT", module);
                            }
                        }

                        // The requester is mailed only if their address differs from both the
                        // creator's and the technician's, so nobody receives the same mail twice.
                        if (requesterId != null) {
                            String requesterMail = HdServiceDeskUtil.getInstance().getUserEMailID(requesterId);
                            if (requesterMail != null && !requesterMail.equals("")) {
                                // If requester email id is not same as creator/technician
                                if (!requesterMail.equals(creatorEMail) && !requesterMail.equals(technicianEMail)) {
                                    this.sendNotification(new Long(itemId), requesterMail, subject, content, new Long(1), null, "APPR_NOT", module);
                                }
                            }
                        }
                    }
                }
            }
            // History records the Action value and the approver's email, attributed to user id 1.
            if ("Request".equals(module)) {
                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(itemId), new Long(1L), status);
                hisRow.set("DESCRIPTION", email);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }

            return true;
        }
        return false;
    }
    
    /**
     * Counts stages as the highest STAGEID among the work order's ApprovalDetails rows,
     * soft-deleted rows included. For example, STAGEID values 1, 1 and 3 give 3. Returns 0 for a
     * null id, for no rows, or when any exception occurs.
     */
    public Long getConfiguredStageCountForWorkOrder(Long woID){
    
        if(woID==null){
            return 0L;
        }
        
        try {
            
            SelectQueryImpl serviceApproverMapping = new SelectQueryImpl(Table.getTable("ApprovalDetails"));

            Join approvalStageMapping = new Join("ApprovalDetails","ApprovalStageMapping",
                                                new String[]{"APPROVAL_STAGEID"},new String[]{"APPROVAL_STAGEID"},
                                                Join.INNER_JOIN);
            serviceApproverMapping.addJoin(approvalStageMapping);
            serviceApproverMapping.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            serviceApproverMapping.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
            serviceApproverMapping.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));
            serviceApproverMapping.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            serviceApproverMapping.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));

            Criteria woCr = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woID, QueryConstants.EQUAL);
            serviceApproverMapping.setCriteria(woCr);

            RelationalAPI.getInstance().getSelectSQL(serviceApproverMapping);
            
            DataObject dObject = DataAccessUtil.getInstance().get(serviceApproverMapping);
            // Starting at 1 means a work order whose rows all carry STAGEID 0 still reports one
            // stage.
            Long stageCount = 1l;
            if (dObject != null && dObject.containsTable("ApprovalDetails")) {
                Iterator ite = dObject.getRows("ApprovalDetails");

                while (ite.hasNext()) {
                    Row maxRow = (Row) ite.next();
                    // A null STAGEID makes the comparison throw on unboxing, and the catch below
                    // turns that into 0.
                    Long tmpStageCount = (Long) maxRow.get("STAGEID");

                    if (stageCount < tmpStageCount) {
                        stageCount = tmpStageCount;
                    }
                }

                return stageCount;
            }
        } catch (Exception e) {
            return 0L;
        }
        return 0L;
    }
    
    /**
     * Returns the highest STAGEID configured for a template in ServiceApproverMapping, or 0 for a
     * null id, no rows or an error.
     */
    @Deprecated
    private Long getConfiguredStageCountForTemplate(Long templateId) {

        if (templateId == null) {
            return 0L;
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

            if (dObject != null && dObject.containsTable("ServiceApproverMapping")) {
                Iterator ite = dObject.getRows("ServiceApproverMapping");

                while (ite.hasNext()) {
                    Row maxRow = (Row) ite.next();
                    Long tmpStageCount = (Long) maxRow.get("STAGEID");

                    if (stageCount == null) {
                        stageCount = tmpStageCount;
                    }

                    if (stageCount < tmpStageCount) {
                        stageCount = tmpStageCount;
                    }
                }

                return stageCount;
            }
        } catch (Exception e) {
            return 0L;
        }
        return 0L;
    }
    
    /**
     * Takes the highest STAGEID from an already loaded ServiceApproverMapping set, so
     * addServiceApproval does not query it again. Returns 0 when the set is null, lacks the table,
     * or an error occurs.
     */
    private Long getConfiguredStageCountForTemplate(DataObject woDO) {

        try {
            Long stageCount = null;

            if (woDO != null && woDO.containsTable("ServiceApproverMapping")) {
                Iterator ite = woDO.getRows("ServiceApproverMapping");

                while (ite.hasNext()) {
                    Row maxRow = (Row) ite.next();
                    Long tmpStageCount = (Long) maxRow.get("STAGEID");

                    if (stageCount == null) {
                        stageCount = tmpStageCount;
                    }

                    if (stageCount < tmpStageCount) {
                        stageCount = tmpStageCount;
                    }
                }

                return stageCount;
            }
        } catch (Exception e) {
            return 0L;
        }
        return 0L;
    }

    /**
     * Sends one mail and records it. The parameter named title is the mail subject and the
     * parameter named subject is the body. Notification, NotificationToDesc, a work order or
     * change mapping and recipient rows are added in one data object, and the id of the saved
     * Notification is returned.
     */
    public Long sendNotification(Long itemId, String toAddress, String title, String subject,
            Long senderId, String ccAddress, String notType, String module) throws Exception {

        DataObject notifyDO = DataAccessUtil.getInstance().constructDataObject();

        String messageId = null;
        // HTML mail is used when the global notification setting enables it; otherwise the plain
        // sender is called.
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

        // Every child row takes NOTIFICATIONID from notifyRow, so the whole set is added together.
        descRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
        Boolean addDescAttachment = false;
        if ("Request".equals(module)) {
            // Long descriptions are trimmed here and stored in full as an attachment
            int descsize = (int) ServiceDeskUtil.getInstance().getConvNotifDesecriptionSize();
            // For requests, a body shorter than the configured size is stored whole. Otherwise a
            // trimmed, HTML-stripped version is stored and the full text moves to an attachment;
            // for example, with size 2000 a 2500-character body is trimmed. Other modules always
            // store the body whole.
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

        // Changes are linked through Notify_Change by CHANGEID; every other module goes through
        // Notify_WorkOrder by WORKORDERID.
        String tableName = "Notify_WorkOrder";
        String colName = "WORKORDERID";
        if ("Change".equals(module)) {
            tableName = "Notify_Change";
            colName = "CHANGEID";
        }

        Row mappingRow = new Row(tableName);
        mappingRow.set(colName, itemId);
        mappingRow.set("NOTIFICATIONID", notifyRow.get("NOTIFICATIONID"));
        notifyDO.addRow(mappingRow);

        // Each address list, TO and CC, becomes one recipient row holding the whole string.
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

        ArrayList addList = new ArrayList();
        addList.add("Notification.NOTIFICATIONDESCRIPTION");

        notifyDO = ResourcesUtil.getInstance().add(notifyDO, addList);
        // The attachment move runs after the add, because it works on the saved data object.
        if (addDescAttachment) {


            NotificationFactory.getInstance().moveNotificationDescriptionAsAttachment(subject, notifyDO);
        }

        return (Long) notifyDO.getFirstValue("Notification", "NOTIFICATIONID");
    }

    /**
     * Looks up a status id in the cached status map and falls back to the given default when the
     * id is unknown.
     */
    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {

        HashMap statusMap = ApprovalUtil.getApprStatusMap();

        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        } else {
            return defaultValue;
        }
    }

    /**
     * Reverse lookup from status name to id by scanning the cached map. Returns null when the name
     * is absent; with duplicate names, whichever matching key the HashMap iteration reaches first
     * wins.
     */
    public static Long getApprStatusId(String apprStatusName) throws Exception {

        HashMap statusMap = ApprovalUtil.getApprStatusMap();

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
     * Maps STATUSID to STATUSNAME for all approval statuses. The map is cached under
     * APPR_STATUS_NAMES_ALL and tied to the ApprovalStatusDefinition table, so the many status
     * lookups in this class normally avoid a query.
     */
    public static HashMap getApprStatusMap() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);

        // On a cache miss the whole table is read once and the map is cached for later calls.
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
     * Produces the per-approver key embedded in approval links, which updateApprovalDetails and
     * getStageID later match against APPROVAL_KEY.
     */
    public String getApprovalKey(String seed) {
        // The key authorizes approve/deny links, so it is drawn from a secure random source
        byte[] bytes = new byte[24];
        KEY_RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        // Each of the 24 bytes becomes two lowercase hex digits, so keys are 48 characters; a byte
        // of -1 is written as "ff".
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    /**
     * Reads the SHOW_PENDING_APPROVALS/ALL_STATUS entry from the cached global configuration. Only
     * a value that Boolean.valueOf reads as true returns true; a missing row, an empty value or an
     * exception gives false.
     */
    private boolean showAllPendingApproval() {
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
                    showAllPendingApproval = bool.booleanValue();
                }
            }
            return showAllPendingApproval;

        } catch (Exception xion) {
            logger.log(Level.SEVERE, "Exception while getting showAllPendingApproval ", xion);
        }
        return false;
    }

    /**
     * Lists pending approvals addressed to a user, either by approver id or by email. The approval
     * must be Pending Approval, not deleted and on a parent work order; unless all statuses are
     * shown, the request's own status must also be pending and not deleted. Returns null on an
     * exception.
     */
    public DataObject getPendingServiceRequestApprovals(Long userId) {

        try {
            String email = HdServiceDeskUtil.getInstance().getUserEMailID(userId);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalStageMapping"));

            sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"));
            sq.addSelectColumn(Column.getColumn("ApprovalStageMapping", "WORKORDERID"));

            Join jj1 = new Join("ApprovalStageMapping", "WorkOrder",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},
                    Join.LEFT_JOIN);
            sq.addJoin(jj1);
            sq.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));

            Join jj2 = new Join("WorkOrder", "WorkOrderStates",
                    new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},
                    Join.LEFT_JOIN);
            sq.addJoin(jj2);

            Join jj3 = new Join("WorkOrderStates", "StatusDefinition",
                    new String[]{"STATUSID"}, new String[]{"STATUSID"},
                    Join.LEFT_JOIN);
            sq.addJoin(jj3);

            Join j = new Join("ApprovalStageMapping", "ApprovalDetails",
                    new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                    Join.INNER_JOIN);

            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "STAGEID"));

            sq.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "REQUESTERID"));
            sq.addSelectColumn(Column.getColumn("WorkOrder", "TEMPLATEID"));

            Join j2 = new Join("WorkOrder", "AaaUser",
                    new String[]{"REQUESTERID"}, new String[]{"USER_ID"},
                    Join.LEFT_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

            Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
            // The email match is added only when the user has an address, and it is ORed with the
            // approver id before the other conditions are ANDed on.
            if (!(email == null || email.equals(""))) {
                Criteria c0 = new Criteria(Column.getColumn("ApprovalDetails", "EMAIL"), email, QueryConstants.EQUAL, Boolean.FALSE.booleanValue());
                c = c.or(c0);
            }

            Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
            c = c.and(c1);

            Criteria c2 = new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL);

            Criteria criteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("StatusDefinition", "ISDELETED"), false, QueryConstants.EQUAL));

            c = c.and(c2);
            // Without the show-all setting, requests whose status is not pending, or whose status
            // is deleted, drop out.
            if (!showAllPendingApproval()) {
                c = c.and(criteria);
            }
            c = c.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), true, QueryConstants.EQUAL));

            sq.setCriteria(c);
            logger.log(Level.FINE, "Criteria to fetch the pending request {0}", c);

            return DataAccessUtil.getInstance().get(sq);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getting pending Service approvals for user " + userId, e);
        }

        return null;
    }

    /**
     * Lists a user's pending change approvals by approver id. Unless all are shown, changes in the
     * Implementation, Review or Close stages, or with a Completed or Canceled status, are
     * excluded. Returns null on an exception.
     */
    public DataObject getPendingChangeRequestApprovals(Long userId) {
        try {

            SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprStageToChange"));

            sq.addSelectColumn(Column.getColumn("ApprStageToChange", "APPROVAL_STAGEID"));
            sq.addSelectColumn(Column.getColumn("ApprStageToChange", "CHANGEID"));

            Join j = new Join("ApprStageToChange", "ApprovalDetails",
                    new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                    Join.INNER_JOIN);

            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"));
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));

            Join j1 = new Join("ApprStageToChange", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "DESCRIPTION"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "INITIATORID"));
            sq.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));

            Join j2 = new Join("ChangeDetails", "AaaUser", new String[]{"INITIATORID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("StageDefinition", "STAGEID"));

            Join j3 = new Join("ChangeDetails", "StageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"}, Join.LEFT_JOIN);
            sq.addJoin(j3);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

            Criteria c = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), getApprStatusId("Pending Approval"), QueryConstants.EQUAL);
            c = c.and(c1);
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
                // The three stage ids are excluded with NOT IN on the change's workflow stage.
                Criteria c3 = new Criteria(Column.getColumn("ChangeDetails", "WFSTAGEID"), sgList.toArray(), QueryConstants.NOT_IN);
                c = c.and(c2).and(c3);
            }
            logger.log(Level.FINE, "criteria for fetching the change {0}", c);

            sq.setCriteria(c);
            logger.log(Level.FINE, "query fetched::" + RelationalAPI.getInstance().getSelectSQL(sq));
            return DataAccessUtil.getInstance().get(sq);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getting pending change approvals for user " + userId, e);
        }

        return null;
    }

    /**
     * Lists purchase-order approvals for a user, joined to level info, the order and the
     * requester, limited to orders whose STATUSID equals 1. Returns null on an exception.
     */
    public DataObject getPendingPOApprovals(Long userId) {

        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("POApprovalDetails"));
            sq.addSelectColumn(Column.getColumn("POApprovalDetails", "POAPPROVALID"));
            sq.addSelectColumn(Column.getColumn("POApprovalDetails", "APPROVERID"));
            sq.addSelectColumn(Column.getColumn("POApprovalDetails", "LEVELINFOID"));

            Join j2 = new Join("POApprovalDetails", "POLevelInfo",
                    new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"},
                    Join.INNER_JOIN);
            sq.addJoin(j2);
            sq.addSelectColumn(Column.getColumn("POLevelInfo", "LEVELINFOID"));
            sq.addSelectColumn(Column.getColumn("POLevelInfo", "PURCHASEORDERID"));
            sq.addSelectColumn(Column.getColumn("POLevelInfo", "APPROVALLEVEL"));

            Join j = new Join("POLevelInfo", "PurchaseOrder",
                    new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"},
                    Join.INNER_JOIN);
            sq.addJoin(j);
            sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));
            sq.addSelectColumn(Column.getColumn("PurchaseOrder", "PONAME"));
            sq.addSelectColumn(Column.getColumn("PurchaseOrder", "REQUESTERID"));

            Join j1 = new Join("PurchaseOrder", "AaaUser",
                    new String[]{"REQUESTERID"}, new String[]{"USER_ID"},
                    Join.LEFT_JOIN);
            sq.addJoin(j1);
            sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));

            Criteria c = new Criteria(Column.getColumn("POApprovalDetails", "APPROVERID"), userId, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), 1, QueryConstants.EQUAL);

            sq.setCriteria(c.and(c1));

            return DataAccessUtil.getInstance().get(sq);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception getting pending PO approvals for user " + userId, e);
        }

        return null;
    }

    /**
     * Moves the work order's current approval stage.
     */
    public void setCurrentStage(Long workorderId, Long stageId) {
        // Null ids and stages outside 1 to 5 are ignored, matching the five stages
        // getApprovalStatus examines.
        if (workorderId == null || stageId == null || stageId < 1 || stageId > 5) {
            return;
        }

        try {
            UpdateQueryImpl up = new UpdateQueryImpl("CurrentApprovalStage");
            Criteria forWorkOrder = new Criteria(Column.getColumn("CurrentApprovalStage", "WORKORDERID"), workorderId, QueryConstants.EQUAL);
            up.setCriteria(forWorkOrder);
            up.setUpdateColumn("STAGEID", stageId);
            // This only updates an existing CurrentApprovalStage row; addApproval inserts that row
            // for a first approval, and with no row the update changes nothing. Errors are logged,
            // not thrown.
            DataAccessUtil.getInstance().update(up);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to update current approval stage for workorder " + workorderId + ". Please check if approval is configured for the workorder. Cause : " + e.getCause());
        }
    }

    /**
     * Returns the stored current stage, null for a null id, and 0 when the work order has no
     * CurrentApprovalStage row or the lookup fails; callers treat 0 as "no approval yet".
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
            }
            return 0l;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unable to find current approval stage for workorder " + workorderId + ". Please check if approval is configured for the workorder. Cause : " + e.getCause());
        }

        return 0l;
    }

    public void addApproval(String toAddress, String ids, String subject, String description, String module, String workorderId, String contentType, Long userID, Long stageId, boolean sendNotification) throws Exception {
        logger.log(Level.INFO, "In function addApproval()");
        String[] list = toAddress.split(",");
        String[] users = null;
        if (ids != null) {
            users = ids.split(",");

        }
        // Both values are read before anything is saved, so they describe the work order without
        // the approvers being added.
        Long currentStage = this.getCurrentStage(new Long(workorderId));
        Long currentStatus = this.getApprovalStatus(new Long(workorderId));
        Boolean increaseStage = Boolean.FALSE;
        // Adding stage current+1 right after the overall status became Approved opens the next
        // stage. For example, with current stage 1 Approved and stageId 2, the stage advances and
        // mail goes out.
        if (currentStatus != null && currentStatus.equals(getApprStatusId("Approved"))
                && stageId == currentStage + 1) {
            increaseStage = Boolean.TRUE;
        }

        // When a current stage exists and approvers are added to a different stage that is not the
        // one being opened, they are stored as To Be Sent and no mail is sent.
        if (!currentStage.equals(stageId) && currentStage != 0 && !increaseStage) {
            sendNotification = false;
        }

        WritableDataObject dataObject = new WritableDataObject();

        // One ApprovalStage row is shared by all approvers added in this call, and its status
        // mirrors whether mail is sent now.
        Row stageRow = new Row("ApprovalStage");
        stageRow.set("USERID", HdServiceDeskUtil.getInstance().getUserId());
        if (sendNotification) {
            stageRow.set("STATUSID", getApprStatusId("Pending Approval"));
            stageRow.set("SENT_DATE", System.currentTimeMillis());
        } else {
            stageRow.set("STATUSID", getApprStatusId("To Be Sent"));
        }
        dataObject.addRow(stageRow);

        StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme());
        link.append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());

        // Only requests get a stage mapping and the Approve.jsp path; for other modules the link
        // holds just the scheme and host.
        if ("Request".equals(module)) {
            Row mappingRow = new Row("ApprovalStageMapping");
            mappingRow.set("WORKORDERID", new Long(workorderId));
            mappingRow.set("APPROVAL_STAGEID", stageRow.get("APPROVAL_STAGEID"));
            dataObject.addRow(mappingRow);
            link.append("/approval/Approve.jsp?ITEMID=").append(workorderId).append("&woID=").append(workorderId).append("&MODULE=").append(module);
        }

        Long woID = new Long(workorderId);
        DataObject woDo = WorkOrderUtil.getInstance().getRequestNotificationDO(woID, null, null);

        subject = NotificationStringParser.getInstance().getNotificationString(woDo, subject);
        description = NotificationStringParser.getInstance().getNotificationString(woDo, description);

        String messageId = null;
        String dbDesc = null;
        String email = "";
        // A first approval inserts the CurrentApprovalStage row in the same data object; an opened
        // next stage updates the existing row immediately instead.
        if (currentStage == 0) {
            Row currentStageRow = new Row("CurrentApprovalStage");
            currentStageRow.set("WORKORDERID", new Long(workorderId));
            currentStageRow.set("STAGEID", stageId);

            dataObject.addRow(currentStageRow);
        } else if (increaseStage) {
            this.setCurrentStage(new Long(workorderId), stageId);
        }

        for (int i = 0; i < list.length; i++) {
            String key = (i + 1) + "" + System.currentTimeMillis();
            Row approval = new Row("ApprovalDetails");
            approval.set("APPROVAL_STAGEID", stageRow.get("APPROVAL_STAGEID"));
            approval.set("STAGEID", stageId);
            email = list[i];
            if (email != null) {
                email = email.trim();
            }
            key = this.getApprovalKey(email);
            // "INVALID" marks an approver without an email (see addServiceApproval). The stored
            // EMAIL becomes the user's name, and the entry is skipped when there is no matching
            // user id at that index.
            if ("INVALID".equals(email)) {
                if (users == null || i >= users.length) {
                    continue;
                }
                String uName = ServiceDeskUtil.getInstance().getUserName(new Long(users[i]));
                approval.set("EMAIL", uName);
            } else {
                approval.set("EMAIL", email);
            }

            if (sendNotification) {
                approval.set("STATUSID", getApprStatusId("Pending Approval"));
            } else {
                approval.set("STATUSID", getApprStatusId("To Be Sent"));
            }
            approval.set("APPROVAL_KEY", key);
            // APPROVERID is set only when the parallel id list has a non-blank entry at this
            // index.
            if (users != null && i < users.length && !users[i].trim().equals("")) {
                approval.set("APPROVERID", new Long(users[i]));
            }
            dataObject.addRow(approval);
            if (sendNotification) {
                // The link's USERID is the email, or the user id when the ids list covers this
                // index, so the landing page knows who is acting.
                String val = "<a href='" + link.toString() + "&KEY=" + key + "&USERID=" + list[i] + "'" + ">" + link.toString() + "&KEY=" + key + "</a>";
                if (users != null && i < users.length) {
                    val = "<a href='" + link.toString() + "&KEY=" + key + "&USERID=" + users[i] + "'" + ">" + link.toString() + "&KEY=" + key + "&USERID=" + users[i] + "</a>";

                }
                // The body without any personal link is kept for the stored notification record.
                dbDesc = description;
                String modifiedDesc = description.replaceAll("\\$ApprovalLink", val.toString());

                // A failed send is logged and the loop continues. messageId keeps the result of
                // the latest send that did not throw, and that decides whether a notification
                // record is written.
                try {
                    if ("text/html".equals(contentType)) {

                        messageId = NotificationFactory.getInstance().sendMailNotification(list[i], subject, modifiedDesc, null, "text/html");
                    } else {
                        messageId = NotificationFactory.getInstance().sendMailNotification(list[i], subject, modifiedDesc, null, "text/plain");
                    }
                } catch (Exception mailSendingException) {
                    logger.log(Level.SEVERE, mailSendingException.getMessage());
                }
            }
        }
        // One notification record covers the whole address list. It exists only if a mail was
        // sent, which means at least one approval row was added first.
        if (messageId != null) {
            Long notificationID = NotificationFactory.getInstance().populateNotificationTable(null, userID, subject, dbDesc, "REQ_APPROVAL", messageId, toAddress, null, null, null, module);
            if ("Request".equals(module)) {
                HdServiceDeskUtil.getInstance().populateNotifyWO(notificationID, new Long(workorderId), "REQ_APPROVAL", false);

                WritableDataObject hisdaob = new WritableDataObject();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(workorderId), userID, "REQAPPROVAL");

                String sentToStr = "";
                // Joins the stored approver emails for history; the leading comma is cut off, so
                // ",a,b" becomes "a,b".
                Iterator itr = dataObject.get("ApprovalDetails", "EMAIL");
                while (itr.hasNext()) {
                    sentToStr = sentToStr + "," + itr.next();
                }

                sentToStr = sentToStr.substring(1);
                hisRow.set("DESCRIPTION", sentToStr);
                hisdaob.addRow(hisRow);
                ResourcesUtil.getInstance().add(hisdaob);
            }

        }

        // The approval rows are saved after mailing, and the overall status is recomputed only
        // after this save so it includes them.
        ResourcesUtil.getInstance().add(dataObject);
        if ("Request".equals(module)) {
            UpdateQueryImpl updateSql = new UpdateQueryImpl("WorkOrderStates");
            Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),
                    workorderId, QueryConstants.EQUAL);
            updateSql.setCriteria(crit);
            updateSql.setUpdateColumn("APPR_STATUSID", this.getApprovalStatus(new Long(workorderId)));
            ResourcesUtil.getInstance().getPersistenceRemote().update(updateSql);
        }
    }

    /*
     * Create new notification for service approver
     */
    public void addServiceApproval(DataObject woDO, String[] servApprovers) throws Exception {
        // Creates approvals for a catalog request. servApprovers holds user ids, or
        // "<roleId>_orgRoleId" entries resolved to users; when none are given, each stage's
        // escalation list from the template is used. Stages are configured in order from 1, and
        // the first stage that resolves to no users stops the loop.
        Long workorderId = (Long) woDO.getFirstValue("WorkOrder", "WORKORDERID");
        Long templateId = (Long) woDO.getFirstValue("WorkOrder", "TEMPLATEID");
        String SERVICE_APPROVAL_TYPE = "Approval_Request";

        Long servNotificationContentId = null;
        SelectQueryImpl servApprSQL = new SelectQueryImpl(Table.getTable("ServiceApproverMapping"));
        Criteria criteria = new Criteria(Column.getColumn("ServiceApproverMapping", "SERVICETEMPLATEID"), templateId, QueryConstants.EQUAL);
        servApprSQL.setCriteria(criteria);

        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "ESCALATETOID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "SERVICEAPPROVERID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "STAGEID"));
        servApprSQL.addSelectColumn(Column.getColumn("ServiceApproverMapping", "NOTIFICATIONID"));
        DataObject serviceApproverMappingDO = DataAccessUtil.getInstance().get(servApprSQL);
        if (serviceApproverMappingDO.containsTable("ServiceApproverMapping")) {
            servNotificationContentId = (Long) serviceApproverMappingDO.getFirstValue("ServiceApproverMapping", "NOTIFICATIONID");
        }

        // The notification comes from the template's NOTIFICATIONID when one is mapped; otherwise
        // it is looked up by type Approval_Request.
        Row notifRow = getNotificationRow(servNotificationContentId, SERVICE_APPROVAL_TYPE);
        logger.log(Level.FINE, "notification row : {0}", notifRow);

        String subject = (String) notifRow.get("SUBJECT");
        String messageDesc = (String) notifRow.get("CONTENT");
        String module = (String) notifRow.get("MODULE");
        String contentType = HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ? "text/html" : "text/plain";

        List<Long> servApproverLst = new ArrayList<Long>();
        ArrayList<Long> servApproverDesigLst = new ArrayList<Long>();

        Long ApproveruserId = null;
        if (servApprovers != null && servApprovers.length != 0) {
            for (int i = 0; i < servApprovers.length; i++) {
                String userid = servApprovers[i].trim();
                if (userid.trim().length() != 0) {
                    // The text before the first underscore is the role id; for example,
                    // "42_orgRoleId" adds role 42.
                    if (userid.contains("_orgRoleId")) {
                        String[] Desigusers = userid.split("_");
                        ApproveruserId = new Long(Desigusers[0]);
                        servApproverDesigLst.add(ApproveruserId);
                    } else {
                        ApproveruserId = new Long(userid);
                        servApproverLst.add(ApproveruserId);
                    }
                }
            }
        }
        Long reqID = (Long) woDO.getFirstValue("WorkOrder", "REQUESTERID");
        Long oboID = (Long) woDO.getFirstValue("WorkOrder", "OBOID");
        // Explicit roles are resolved against the requester and, when present, the on-behalf-of
        // user, and the users from both are added.
        if (servApproverDesigLst.size() > 0) {
            HashMap al = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst, reqID);
            servApproverLst.addAll(al.values());
            if (oboID != null) {
                HashMap oboIDHash = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst, oboID);
                servApproverLst.addAll(oboIDHash.values());
            }
        }

        // With no template stages but explicit approvers, one stage is configured.
        int configuredStages = this.getConfiguredStageCountForTemplate(serviceApproverMappingDO).intValue();
        if (configuredStages == 0 && servApproverLst.size() > 0) {
            configuredStages = 1;
        }

        for (int stage = 1; stage <= configuredStages; stage++) {
            logger.log(Level.FINE, "Configuring STAGE {0} approval", stage);
            Long userid = null;

            boolean approvalConfigured = false;
            // Mail goes out at once only if the template enables auto approval and the editing
            // status is not 1; a null editing status throws on unboxing.
            Integer editingStatus = (Integer) woDO.getFirstValue("WorkOrderStates", "EDITING_STATUS");
            boolean autoApproval = ServiceCatalogUtil.getInstance().isAutoApprovalEnabled(templateId) && (!editingStatus.equals(1));
            // No users or roles remain, which happens for stage 1 without explicit approvers and
            // for every later stage. The approvers then come from this stage's escalation list,
            // whose roles are resolved against the on-behalf-of user if present, otherwise the
            // requester.
            if (servApproverLst.size() <= 0 && servApproverDesigLst.size() <= 0) {
                Criteria stageCr = new Criteria(Column.getColumn("ServiceApproverMapping", "STAGEID"), stage, QueryConstants.EQUAL);
                Row row = serviceApproverMappingDO.getRow("ServiceApproverMapping", stageCr);
                Long escalateToId = (Long) row.get("ESCALATETOID");

                SelectQuery escalationSQL = new SelectQueryImpl(Table.getTable("EscalateToN"));
                criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
                escalationSQL.setCriteria(criteria);

                escalationSQL.addSelectColumn(Column.getColumn("EscalateToN", "USERID"));
                escalationSQL.addSelectColumn(Column.getColumn("EscalateToN", "ORGROLEID"));
                escalationSQL.addSelectColumn(Column.getColumn("EscalateToN", "ESCALATETONID"));
                escalationSQL.addSortColumn(new SortColumn(Column.getColumn("EscalateToN", "USERID"), Boolean.TRUE.booleanValue()));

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
                if (servApproverDesigLst.size() > 0) {
                    if (oboID != null) {
                        HashMap oboIDHash = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst, oboID);
                        servApproverLst.addAll(oboIDHash.values());
                    } else {
                        HashMap al = ServiceTemplateUtil.getInstance().getUserIdforOrgRole(servApproverDesigLst, reqID);
                        servApproverLst.addAll(al.values());
                    }
                }
            } else {
                // Approvers chosen explicitly are mailed immediately regardless of the template's
                // auto-approval setting.
                autoApproval = true;
                logger.log(Level.INFO, "User selected service approvers are ::{0} desig list:{1}", new Object[]{servApproverLst, servApproverDesigLst});
            }

            if (servApproverLst.size() > 0) {
                approvalConfigured = true;
                logger.log(Level.FINE, "service approvers are {0}", servApproverLst);
            }

            String toAddress = null;
            String servApproverIDs = null;

            // A stage without resolved users ends the configuration, so later stages are not
            // created either.
            if (!approvalConfigured) {
                break;
            }
            SelectQuery contactSQL = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
            Join joinContactInfo = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN);
            contactSQL.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            contactSQL.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
            contactSQL.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
            contactSQL.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            // Rows are sorted by user id and ids and emails are joined in the same order, keeping
            // the two lists index-aligned for addApproval.
            contactSQL.addSortColumn(new SortColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"), true));

            contactSQL.addJoin(joinContactInfo);
            Criteria aaaCr = new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), servApproverLst.toArray(new Long[]{}), QueryConstants.IN);
            contactSQL.setCriteria(aaaCr);

            logger.log(Level.FINE, "sql is {0}", RelationalAPI.getInstance().getSelectSQL(contactSQL));
            DataObject contactInfoDO = DataAccessUtil.getInstance().get(contactSQL);
            StringBuilder idsBuff = new StringBuilder();
            StringBuilder emailBuff = new StringBuilder();

            int count = 0;
            Iterator ucItr = contactInfoDO.getRows("AaaUserContactInfo");
            while (ucItr.hasNext()) {
                Row ucRow = (Row) ucItr.next();
                Long userId = (Long) ucRow.get("USER_ID");
                String emailId = (String) contactInfoDO.getValue("AaaContactInfo", "EMAILID", ucRow, joinContactInfo);
                // Users without an email get the INVALID placeholder, which addApproval replaces
                // with the user's name.
                emailId = (emailId == null || "".equals(emailId)) ? "INVALID" : emailId.trim();
                if (count > 0) {
                    idsBuff.append(",");
                    emailBuff.append(",");
                }
                idsBuff.append(userId.toString());
                emailBuff.append(emailId);
                count++;
            }

            toAddress = emailBuff.toString();
            servApproverIDs = idsBuff.toString();
            logger.log(Level.FINE, "service approvers : {0}", servApproverIDs);
            logger.log(Level.FINE, "Service Approval to be sent to: {0}", toAddress);

            try {
                // Each stage is added as the system user with its stage number; a failure is
                // logged so later stages are still attempted.
                this.addApproval(toAddress, servApproverIDs, subject, messageDesc, module, workorderId.toString(), contentType, HdServiceDeskUtil.getInstance().getSystemUser(), new Long(stage), autoApproval);
            } catch (Exception exp) {
                logger.log(Level.SEVERE, "Exception occured while adding service approval", exp);
            }
            // Clearing the lists makes the next stage read its own escalation list instead of
            // reusing this stage's approvers.
            servApproverLst.clear();
            servApproverDesigLst.clear();
        }

    }

    /**
     * Resolves the work order's template and asks whether it enables auto approval; a null id or
     * any error yields false.
     */
    public boolean isAutoApproval(Long workorderId) {
        Long templateId = null;
        try {
            templateId = WOTemplateUtil.getInstance().getTemplateForWorkOrder(workorderId.toString());
            return this.isAutoApproval(workorderId, templateId);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception fetcing AutoApproval details for templateid {0}. Cause : {1}", new Object[]{templateId, e.getCause()});
            return false;
        }
    }

    /**
     * Answers only from the template's auto-approval setting, with false on any error.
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
     * Returns the display name for a numeric stage from ApprovalStageDefinition, or null when the
     * id is null or has no name.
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
        }
        return null;
    }

    /**
     * Returns the display name for an internal stage name, or null when no matching row has a
     * name.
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
        }
        return null;
    }

    public String getCurrentStageName(Long workorderId) throws Exception {
        if (workorderId == null) {
            return null;
        }

        Long currentStageId = getCurrentStage(workorderId);

        // Without a current stage, the name of the first stage ("Stage One") is shown.
        if (currentStageId == null || currentStageId == 0) {
            return getStageName("Stage One");
        }

        return getStageName(currentStageId);
    }

    /**
     * Returns the stage number of one approval, or null when the approval does not exist.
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

    /**
     * Resets every approval of the work order, soft-deleted ones included, to To Be Sent and
     * clears comments and action dates. ApprovalStage, CurrentApprovalStage and APPR_STATUSID are
     * left as they are.
     */
    public void revokeAllStages(Long workorderId) throws Exception {
        if (workorderId == null) {
            return;
        }

        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        Join j = new Join("ApprovalDetails", "ApprovalStageMapping",
                new String[]{"APPROVAL_STAGEID"}, new String[]{"APPROVAL_STAGEID"},
                Join.INNER_JOIN);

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
        DataAccessUtil.getInstance().update(approvalDetails);
    }

    /**
     * Loads one notification's subject, content and module. The id takes precedence over the type
     * name, and an exception is thrown only when both are null.
     */
    private Row getNotificationRow(Long notificationID, String notificationName) throws Exception {
        if (notificationID == null && notificationName == null) {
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

    /**
     * Finds the stage number of the approval holding this link key. It returns 0, not null, when
     * no row matches or the lookup fails.
     */
    public Long getStageID(String approvalKey) {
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

}
