/*
 * Sends approval reminder emails and keeps the reminder bookkeeping for requests, changes,
 * releases, purchase orders and purchase requests. Each pending…ApprovalDo method builds one
 * result from the approvals whose stored reminder time has come, querying once per
 * reminder-enabled help desk and applying that help desk's reminder limit. Each
 * get…PendingApprover(s) method turns a result holding those tables into a map from entity id to a
 * comma-separated approver list, plus a "Contact" key holding the distinct approver addresses.
 * sendReminderMail mails those addresses with the ApprovalReminder template, and the
 * addHistoryFor… methods record each approver list in the entity's history. The
 * update…ReminderCount methods push each reminder time forward by one day and raise its count.
 * updateApprovalRemindTime and removeApprovalReminder maintain the single ApprovalReminder row of
 * one approval.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.common.sla.SLAUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

/**
 * getApprovalRemEnabledHelpDesks is called here without a qualifier and is not declared in this
 * class, so it comes from the parent type.
 */
public class ApprovalReminderUtil extends AEApprovalReminderUtil {

    /**
     * Filled on the first getInstance call. Every later call returns this same object, so the
     * logger and any other instance state are shared by all callers.
     */
    private static ApprovalReminderUtil apprRem = null;
    /**
     * Every catch block in this class logs through this logger at INFO level and then carries on,
     * so failures show up only in the log.
     */
    private Logger logger = Logger.getLogger(ApprovalReminderUtil.class.getName());

    /**
     * The constructor does no work. It declares Exception only so that getInstance can pass it on
     * unchanged.
     */
    public ApprovalReminderUtil() throws Exception {

    }

    /**
     * Creates the instance only while the static field is still null; afterwards the stored object
     * is returned as is.
     */
    public static ApprovalReminderUtil getInstance() throws Exception {
        if (apprRem == null) {
            apprRem = new ApprovalReminderUtil();
        }
        return apprRem;
    }

    /**
     * Returns a two-element array of subject at index 0 and content at index 1. Both stay "" when
     * no ApprovalReminder notification is configured or its details come back empty.
     */
    public String[] getApprovalReminderNotification() throws Exception {
        String[] approvalDesc = {"", ""};
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalReminder");
        if (dob != null && !dob.isEmpty()) {
            Row nRow = dob.getRow("NotificationContent");
            approvalDesc[0] = (String) nRow.get("SUBJECT");
            approvalDesc[1] = (String) nRow.get("CONTENT");
        }
        return approvalDesc;
    }

    /**
     * Mails the ApprovalReminder template to each address in contactList and returns true once at
     * least one send gives back a non-null result. Each element must be a String address, such as
     * the "Contact" list built by the get…PendingApprover(s) methods. An empty list sends nothing
     * and returns false.
     */
    public boolean sendReminderMail(ArrayList contactList) throws Exception {
        String email = null;
        DataObject dob = null;
        boolean isApprovalRemMailSent = false;
        try {
            // Unlike getApprovalReminderNotification, there is no empty check here. A missing
            // template fails inside the outer try, and the method then returns false.
            dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalReminder");
            Row nRow = dob.getRow("NotificationContent");
            String subject = (String) nRow.get("SUBJECT");
            String desc = (String) nRow.get("CONTENT");

            // The link is the configured scheme, then "://", then the service desk web URL, then
            // the home page path with the my_view view type. Every recipient gets the same link.
            StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
            link.append("/HomePage.do?view_type=my_view");

            String pendingUrl = "<a href='" + link.toString() + "'>" + link.toString() + "</a>";

            // The link is put into the text once, before the loop, because it is the same for all
            // recipients. Only the per-person name placeholders are filled inside the loop.
            desc = desc.replaceAll("\\$MyPendingApprovalLink", pendingUrl);

            String contenttype = "text/html";
            // When HTML notifications are turned off, the same text, anchor tag included, is sent
            // as text/plain.
            if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                contenttype = "text/plain";
            }
            for (Object contactList1 : contactList) {
                // Each recipient starts from a fresh copy of the template. Names filled in for one
                // person therefore never carry over into the next mail.
                String tempDesc = desc;
                email = (String) contactList1;

                // The user is found by matching either a contact email or a requester email id.
                // The name getters return "" for a null row, so a placeholder for an unknown user
                // becomes empty.
                DataObject userDO = getUserDO(email);

                // Each contains check skips a lookup for placeholders the template does not use.
                // quoteReplacement makes a "$" or "\" inside a name come out literally instead of
                // being read as a group reference.
                if (tempDesc.contains("$FullName")) {
                    // $FullName is filled from the AaaUser row. $FirstName, $MiddleName and
                    // $LastName below are filled from the SDUser row.
                    tempDesc = tempDesc.replaceAll("\\$FullName", Matcher.quoteReplacement(getFullName(userDO.getRow("AaaUser"))));
                }
                if (tempDesc.contains("$FirstName")) {
                    tempDesc = tempDesc.replaceAll("\\$FirstName", Matcher.quoteReplacement(getFirstName(userDO.getRow("SDUser"))));
                }
                if (tempDesc.contains("$MiddleName")) {
                    tempDesc = tempDesc.replaceAll("\\$MiddleName", Matcher.quoteReplacement(getMiddleName(userDO.getRow("SDUser"))));
                }
                if (tempDesc.contains("$LastName")) {
                    tempDesc = tempDesc.replaceAll("\\$LastName", Matcher.quoteReplacement(getLastName(userDO.getRow("SDUser"))));
                }

                // This inner try keeps one failed address from stopping the run. The failure is
                // logged with that address, and the loop goes on to the next contact.
                try {
                    if (NotificationFactory.getInstance().sendMailNotification(email, subject, tempDesc, null, contenttype) != null) {
                        // Once the flag is true it stays true. Later failed sends do not clear it.
                        if (!isApprovalRemMailSent) {
                            isApprovalRemMailSent = true;
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.INFO, "Exception while sending approval reminder to :{0}", email);
                    ex.printStackTrace();
                }
            }

        } catch (Exception ex) {
            // This outer catch is reached by errors in reading the template or in a user lookup.
            // Those errors end the loop early, and the method returns whatever the flag held at
            // that point.
            logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :{0}", ex);
        }
        return isApprovalRemMailSent;
    }

    /**
     * Reads FIRST_NAME from the given row, which sendReminderMail passes as the AaaUser row. A
     * null row or a null column value both give "".
     */
    public String getFullName(Row row) throws Exception {
        String fullName = "";
        if (row != null) {
            fullName = (String) row.get("FIRST_NAME");
        }
        return fullName != null ? fullName : "";
    }

    /**
     * Reads FIRSTNAME from an SDUser row. A null row or a null value gives "".
     */
    public String getFirstName(Row row) throws Exception {
        String firstName = "";
        if (row != null) {
            firstName = (String) row.get("FIRSTNAME");
        }
        return firstName != null ? firstName : "";
    }

    /**
     * Reads MIDDLENAME from an SDUser row. A null row or a null value gives "".
     */
    public String getMiddleName(Row row) throws Exception {
        String middleName = "";
        if (row != null) {
            middleName = (String) row.get("MIDDLENAME");
        }
        return middleName != null ? middleName : "";
    }

    /**
     * Reads LASTNAME from an SDUser row. A null row or a null value gives "".
     */
    public String getLastName(Row row) throws Exception {
        String lastName = "";
        if (row != null) {
            lastName = (String) row.get("LASTNAME");
        }
        return lastName != null ? lastName : "";
    }

    /**
     * Builds and runs a query that returns the AaaUser and SDUser name columns of every user whose
     * email matches emailId. The result can hold more than one user or none.
     */
    public DataObject getUserDO(String emailId) throws Exception {
        SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser","USERID"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser","FIRSTNAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser","MIDDLENAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser","LASTNAME"));

        // These joins chain AaaUser to its contact info. That lets the address be matched against
        // the AaaContactInfo table.
        Join userSQjoin = new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1);
        userSQImpl.addJoin(userSQjoin);

        Join userContactSQjoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 1);
        userSQImpl.addJoin(userContactSQjoin);

        // SDUser is joined on USER_ID to USERID, and RequesterEMailIDs hangs off SDUser. A user
        // can therefore also be found by an extra requester address.
        Join sduserJoin = new Join("AaaUser", "SDUser",new String[]{"USER_ID"},new String[]{"USERID"},1);
        userSQImpl.addJoin(sduserJoin);
        Join reqEmailSQjoin = new Join("SDUser","RequesterEMailIDs",new String[]{"USERID"},new String[]{"USERID"},1);
        userSQImpl.addJoin(reqEmailSQjoin);
        // The two email criteria are joined with or, so a match in either the contact table or the
        // requester email table is enough.
        Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, 0, false);
        emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, 0, false));
        userSQImpl.setCriteria(emailCriteria);

        DataObject userDO = DataAccessUtil.getInstance().get(userSQImpl);
        return userDO;
    }

    /**
     * Writes one change history entry for each change id in the map, recording the approver list
     * as a diff on CAB_MEMBER that goes from "" to that list. Each change's rows are added in
     * their own add call.
     */
    public void addHistoryForChange(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            //Change ID as key, pending approvers list as value
            String key = entry.getKey().toString();
            // The "Contact" entry holds the address list, not an approver string, and its key is
            // not a number. Skipping it keeps the String cast and new Long(key) from failing.
            if (!key.equals("Contact")) {
                String mailIds = (String) entry.getValue();
                DataObject stHistoryDO = ResourcesUtil.getInstance().constructDataObject();
                // Every other key must parse as a Long. A key such as "42" becomes change id 42,
                // and a non-numeric key throws out of the method.
                Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(new Long(key), new Long(1),"APPROVAL_REMINDER","Change");
                // The diff row is tied to this history row through the HISTORYID read from it. So
                // the history row must be created first.
                Object hisId = historyRow.get("HISTORYID");
                stHistoryDO.addRow(historyRow);
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", mailIds, "Change"));
                ResourcesUtil.getInstance().add(stHistoryDO);
            }
        }

    }

    /**
     * Collects one work order history row for each work order id in the map into a single object.
     * Each row carries the approver list in DESCRIPTION.
     */
    public void addHistoryForRequest(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        WritableDataObject hisdaob = new WritableDataObject();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            //Work order ID as key, pending approvers list as value
            String key = entry.getKey().toString();
            if (!key.equals("Contact")) {
                String mailIds = (String) entry.getValue();
                // Keys other than "Contact" must parse as a Long work order id.
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(new Long(key), new Long(1), "ApprovalReminder");
                hisRow.set("DESCRIPTION", mailIds);
                hisdaob.addRow(hisRow);
            }
        }
        // All rows are stored in one add call after the loop. This call also runs when the map
        // held only "Contact" or nothing at all.
        ResourcesUtil.getInstance().add(hisdaob);
    }

    /**
     * Reads the DaysToTakeAction value of APPROVAL_REMINDER and turns it into milliseconds. For
     * example, "3" gives 3 × 24 × 60 × 60 × 1000 = 259,200,000. It then lets the SLA calculation
     * place that delay from apprSentTime.
     */
    public Long getApprovalRemindTime(Long apprSentTime, Long siteId) throws Exception {
        String daysToTake = GlobalConfigUtil.getInstance().getGlobalConfigValue("DaysToTakeAction", "APPROVAL_REMINDER");
        
        // Long.parseLong throws on a null or non-numeric setting. The product uses long arithmetic
        // because the parsed value is a long.
        long dueByDelta = (Long.parseLong(daysToTake) * 24 * 60 * 60 * 1000);
        return getApprovalRemindTime(apprSentTime, siteId, dueByDelta);
    }

    /**
     * The result comes from SLAUtil.findTime, given the start time, the delta and the site. So the
     * result depends on that site's SLA time handling and need not be start plus delta.
     */
    public Long getApprovalRemindTime(Long apprSentTime, Long siteId, Long dueByDelta) throws Exception {
         return SLAUtil.getInstance().findTime(apprSentTime, dueByDelta, siteId, Boolean.TRUE, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * Returns the per-help-desk reminder limit, or null when no limit applies. The
     * pending…ApprovalDo methods add the REMINDER_COUNT filter only when this is non-null.
     */
    public Long getReminderCount(Long helpDeskId) {
        DataObject dob = null;
        Criteria crit = null;
        Long ReminderCout = null;
        try {
            // The GlobalConfig rows are read from the configuration object, and each one is picked
            // by PARAMETER and HELPDESKID.
            dob = (DataObject) AEApprovalReminderUtil.getInstance().getApprovalReminderConfig();
            crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLimitEnabled", 0);
            Criteria helpDesk = new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"), helpDeskId, 0);
            crit = crit.and(helpDesk);
            // Any failure here is caught below and leaves the result null, so the reminder count
            // is then not limited. Such failures include a missing row or a NotificationLimit that
            // is not a number.
            String reminderLimitEnabled = (String) dob.getRow("GlobalConfig", crit).get("PARAMVALUE");
            // Only the exact lowercase string "true" turns the limit on. For example,
            // NotificationLimitEnabled "true" with NotificationLimit "5" returns 5.
            if (reminderLimitEnabled != null && "true".equals(reminderLimitEnabled)) {
                Criteria countCrit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLimit", 0);
                ReminderCout = new Long((String) dob.getRow("GlobalConfig", countCrit.and(helpDesk)).get("PARAMVALUE"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception getting Reminder count from db : {0}", e);
        }
        return ReminderCout;
    }

    /**
     * Builds the approver map for purchase requests. Each REQUESTID maps to a string such as "Ann
     * [a@x], b@y", and "Contact" maps to the distinct addresses across all requests. A null or
     * empty input gives null.
     */
    public HashMap getPRPendingApprovers(DataObject dob) throws Exception {
        if (dob != null && !dob.isEmpty()) {
            Iterator poItr = dob.getRows("PurchaseRequest");
            Long prId = null;
            Criteria cc = null;
            Join join = null;
            // approverEmail gathers addresses across all purchase requests, so the "Contact" list
            // has each address once. listOfMail holds the labels of the current request only.
            Set approverEmail = new HashSet();
            Long approverid = null;
            String apprEmail = null;
            String userName = null;
            ArrayList listOfMail = new ArrayList();
            HashMap poPendingApproverMap = new HashMap();
            while (poItr.hasNext()) {
                Row poRow = (Row) poItr.next();
                prId = (Long) poRow.get("REQUESTID");
                // The approval details of this request are found by joining
                // PurchaseApprovalDetails to PRLevelInfo on LEVELINFOID and filtering on its
                // REQUESTID.
                cc = new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), (Object) prId, 0);
                join = new Join("PurchaseApprovalDetails", "PRLevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, 1);
                Iterator approverItr = dob.getRows("PurchaseApprovalDetails", cc, join);
                userName = "";
                while (approverItr.hasNext()) {
                    Row emailRow = (Row) approverItr.next();
                    approverid = (Long) emailRow.get("APPROVERID");
                    apprEmail = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                    userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                    // Only a null address is skipped here. The other builders also skip "".
                    if (apprEmail != null) {
                        // A blank or null user name leaves just the address. Otherwise the label
                        // is "name [address]", for example "Ann [a@x]".
                        userName = (userName != null && !"".equals(userName.trim())) ? (userName + " [" + apprEmail + "]") : apprEmail;
                        // Two detail rows for the same approver give the same label, so the
                        // contains check lists them only once for this request.
                        if (!listOfMail.contains(userName)) {
                            listOfMail.add((Object) userName);
                        }
                        approverEmail.add(apprEmail);
                    }
                }
                if (!listOfMail.isEmpty()) {
                    // ArrayList.toString gives "[Ann [a@x], b@y]". Cutting off the first and last
                    // character leaves "Ann [a@x], b@y", which is what the addHistoryFor… methods
                    // store.
                    String listStr = listOfMail.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    poPendingApproverMap.put(prId, listStr);
                }
                // The label list is reused for the next request, so it must be cleared. Otherwise
                // labels would pile up across requests.
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty()) {
                // Storing the list under the String key "Contact" is why every map consumer checks
                // for that key before reading ids.
                poPendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return poPendingApproverMap;
        }
        return null;
    }

    /**
     * Builds the approver map for purchase orders by going from each PURCHASEORDERID to its
     * ApprovalLevel rows through Purchase_ApprovalLevel. From there it takes each level's
     * ApprovalDetails rows. The output shape matches getPRPendingApprovers, and null is returned
     * for a null or empty input.
     */
    public HashMap getPOPendingApprovers(DataObject dob) throws Exception {
        if (dob != null && !dob.isEmpty()) {
            Iterator poItr = dob.getRows("PurchaseOrder");
            Long poId = null;
            Criteria c1 = null;
            Criteria c2 = null;
            Join doJoin = null;
            Join doJoin1 = null;
            Set approverEmail = new HashSet();
            Long levelId = null;
            Long approverid = null;
            String email = null;
            String userName = null;
            ArrayList listOfMail = new ArrayList();
            HashMap poApproverMap = new HashMap();
            while (poItr.hasNext()) {
                Row poRow = (Row) poItr.next();
                poId = (Long) poRow.get("PURCHASEORDERID");
                c1 = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), (Object) poId, 0);
                doJoin = new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                // Only levels linked to this purchase order come back. The details of each level
                // are then looked up on approval_level_id.
                Iterator levelItr = dob.getRows("ApprovalLevel", c1, doJoin);
                while (levelItr.hasNext()) {
                    Row levelRow = (Row) levelItr.next();
                    levelId = (Long) levelRow.get("id");
                    c2 = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), (Object) levelId, 0);
                    Iterator emailItr = dob.getRows("ApprovalDetails", c2);
                    // email and userName are reset once per level, not once per detail row.
                    email = "";
                    userName = "";
                    while (emailItr.hasNext()) {
                        Row emailRow = (Row) emailItr.next();
                        email = ServiceDeskUtil.getInstance().getUserEMailID((Long) emailRow.get("APPROVERID"));
                        approverid = (Long) emailRow.get("APPROVERID");
                        if (approverid != null) {
                            email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                            userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                        }
                        // Null and empty addresses are both skipped, so an approver without an
                        // address adds nothing to the label or to the "Contact" list.
                        if (email != null && !"".equals(email)) {
                            userName = ((userName != null && !"".equals(userName.trim())) ? (userName + " [" + email + "]") : email);
                            if (!listOfMail.contains(userName)) {
                                listOfMail.add((Object) userName);
                            }
                            approverEmail.add(email);
                        }
                    }
                }
                if (!listOfMail.isEmpty()) {
                    String listStr = listOfMail.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    poApproverMap.put(poId, listStr);
                }
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty()) {
                poApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return poApproverMap;
        }
        return null;
    }

    /**
     * Builds the approver map for requests. Each ApprovalDetails row is reached straight through
     * Request_ApprovalLevel for a WORKORDERID, and a row counts only while the request's approval
     * status is pending.
     */
    public HashMap getRequestPendingApprovers(DataObject dob) throws Exception {
        if (dob != null && !dob.isEmpty()) {
            Iterator woItr = dob.getRows("WorkOrder");
            Long woId = null;
            Criteria c1 = null;
            Join doJoin = null;
            Set approverEmail = new HashSet();
            Long levelId = null;
            String email = null;
            String userName = null;
            ArrayList listOfMail = new ArrayList();
            HashMap reqPendingApproverMap = new HashMap();
            while (woItr.hasNext()) {
                Row woRow = (Row) woItr.next();
                woId = (Long) woRow.get("WORKORDERID");
                c1 = new Criteria(Column.getColumn("Request_ApprovalLevel", "EntityID"), (Object) woId, 0);
                doJoin = new Join("ApprovalDetails", "Request_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, 1);
                Iterator emailItr = dob.getRows("ApprovalDetails", c1, doJoin);
                email = "";
                while (emailItr.hasNext()) {
                    Row emailRow = (Row) emailItr.next();
                    // The EMAIL column is the starting value. When the row has an APPROVERID, the
                    // user's own address and name replace it, so a row without an approver id can
                    // still add its stored EMAIL.
                    email = (String) emailRow.get("EMAIL");
                    Long approverid = (Long) emailRow.get("APPROVERID");
                    levelId = (Long) emailRow.get("approval_level_id");
                    // The status is looked up for the whole work order, once for each detail row.
                    // When it is not pending, none of the request's rows count, and the request
                    // gets no entry in the map.
                    if (MultiLevelApprovalUtil.pending.equals(RequestMLAUtil.getInstance().getRequestApprovalStatus(woId))) {
                        userName = "";
                        if (approverid != null) {
                            email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                            userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                        }
                        if (email != null && !"".equals(email)) {
                            userName = ((userName != null && !"".equals(userName.trim())) ? (userName + " [" + email + "]") : email);
                            if (!listOfMail.contains(userName)) {
                                listOfMail.add((Object) userName);
                            }
                            approverEmail.add(email);
                        }
                    }
                }
                if(!listOfMail.isEmpty()){
                   String listStr = listOfMail.toString();
                   listStr = listStr.substring(1, listStr.length() - 1);
                   reqPendingApproverMap.put(woId, listStr);
                }
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty()) {
                reqPendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return reqPendingApproverMap;
        }
        return null;
    }

    /**
     * Builds the approver map for changes, going from each CHANGEID through Change_ApprovalLevel
     * to its levels and from there to each level's ApprovalDetails. The shape matches the other
     * builders, and null is returned for a null or empty input.
     */
    public HashMap getChangePendingApprover(DataObject dob) throws Exception {
        if (dob != null && !dob.isEmpty()) {
            Iterator changeItr = dob.getRows("ChangeDetails");
            Long changeid = null;
            Criteria c1 = null;
            Criteria c2 = null;
            Join doJoin = null;
            Join doJoin1 = null;
            Set approverEmail = new HashSet();
            Long levelId = null;
            String email = null;
            String userName = null;
            ArrayList listOfMail = new ArrayList();
            HashMap changePendingApproverMap = new HashMap();
            while (changeItr.hasNext()) {
                Row changeRow = (Row) changeItr.next();
                changeid = (Long) changeRow.get("CHANGEID");
                c1 = new Criteria(Column.getColumn("Change_ApprovalLevel", "EntityID"), (Object) changeid, 0);
                doJoin = new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                Iterator levelItr = dob.getRows("ApprovalLevel", c1, doJoin);
                while (levelItr.hasNext()) {
                    Row levelRow = (Row) levelItr.next();
                    levelId = (Long) levelRow.get("id");
                    c2 = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), (Object) levelId, 0);
                    Iterator emailItr = dob.getRows("ApprovalDetails", c2);
                    email = "";
                    userName = "";
                    while (emailItr.hasNext()) {
                        Row emailRow = (Row) emailItr.next();
                        email = ServiceDeskUtil.getInstance().getUserEMailID((Long) emailRow.get("APPROVERID"));
                        Long approverid = (Long) emailRow.get("APPROVERID");
                        if (approverid != null) {
                            email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                            userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                        }
                        // As in the other level-based builders, blank addresses are skipped, and a
                        // label is added only once per change.
                        if (email != null && !"".equals(email)) {
                            userName = ((userName != null && !"".equals(userName.trim())) ? (userName + " [" + email + "]") : email);
                            if (!listOfMail.contains(userName)) {
                                listOfMail.add((Object) userName);
                            }
                            approverEmail.add(email);
                        }
                    }
                }
                if (!listOfMail.isEmpty()) {
                    String listStr = listOfMail.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    changePendingApproverMap.put(changeid, listStr);
                }
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty()) {
                changePendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return changePendingApproverMap;
        }
        return null;
    }

    /**
     * Collects pending service request approvals whose reminder is due, one query per
     * reminder-enabled help desk, merged into one result. The result is empty when no help desk
     * has reminders on, and null only if creating it fails.
     */
    public DataObject pendingReqApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = ApprovalUtil.getInstance().getPendingServiceRequestSql(null);
            // c keeps the base pending criteria plus the time filter for every help desk. Only the
            // help desk part below changes from one pass to the next.
            Criteria c = sq.getCriteria();
            Criteria cr = null;
            Column col = Column.getColumn("ApprovalReminder", "*");
            sq.addSelectColumn(col);
            // Joining ApprovalReminder on APPROVALID and selecting all its columns brings
            // APPR_REMIND_TIME, HELPDESKID and REMINDER_COUNT into the result.
            // updateReqReminderCount later edits those rows.
            Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sq.addJoin(j6);
            // APPR_REMIND_TIME is compared with the current time, read once before the loop. So
            // every help desk query uses the same moment.
            Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), 7);
            c = c.and(timeCrit);
            ArrayList helpDeskLsit = getApprovalRemEnabledHelpDesks();
            if (!helpDeskLsit.isEmpty()) {
                for (int i = 0; i < helpDeskLsit.size(); i++) {
                    Long helpDeskId = (Long) helpDeskLsit.get(i);
                    cr = new Criteria(Column.getColumn("ApprovalReminder", "HELPDESKID"), helpDeskId, 0);
                    // When the help desk has a reminder limit, REMINDER_COUNT is compared against
                    // it. When getReminderCount returns null, no count filter is added.
                    Long reminderCount = getInstance().getReminderCount(helpDeskId);
                    if (reminderCount != null) {
                        cr = cr.and(new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, 7));
                    }
                    // setCriteria replaces the previous help desk's filter on the same query
                    // object. So each pass runs the base criteria joined with only the current
                    // help desk's filter.
                    sq.setCriteria(c.and(cr));
                    DataObject dob = DataAccessUtil.getInstance().get(sq);
                    if (dob != null && !dob.isEmpty()) {
                        // Results for each help desk are merged into one object. An exception in a
                        // later pass leaves the earlier merges in the returned object.
                        pendingDob.merge(dob);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending Request DO ", e);
        }
        return pendingDob;
    }

    /**
     * Works like pendingReqApprovalDo, but starts from the pending change query and also selects
     * ApprovalDetails EMAIL.
     */
    public DataObject pendingChangeApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            // The same time, help desk and reminder-count filters as the request version are added
            // to this base query.
            SelectQuery sq = ApprovalUtil.getInstance().getPendingChangeSql(null);
            Criteria c = sq.getCriteria();
            Criteria cr = null;
            Column col = Column.getColumn("ApprovalDetails", "EMAIL");
            sq.addSelectColumn(col);
            Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sq.addJoin(j6);
            col = Column.getColumn("ApprovalReminder", "*");
            sq.addSelectColumn(col);
            Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), 7);
            c = c.and(timeCrit);
            ArrayList helpDeskLsit = getApprovalRemEnabledHelpDesks();
            if (!helpDeskLsit.isEmpty()) {
                for (int i = 0; i < helpDeskLsit.size(); i++) {
                    Long helpDeskId = (Long) helpDeskLsit.get(i);
                    cr = new Criteria(Column.getColumn("ApprovalReminder", "HELPDESKID"), helpDeskId, 0);
                    Long reminderCount = getInstance().getReminderCount(helpDeskId);
                    if (reminderCount != null) {
                        cr = cr.and(new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, 7));
                    }
                    sq.setCriteria(c.and(cr));
                    DataObject dob = DataAccessUtil.getInstance().get(sq);
                    if (dob != null && !dob.isEmpty()) {
                        pendingDob.merge(dob);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return pendingDob;
    }

    /**
     * Works like the change version, but starts from the purchase order pending query. The rows in
     * the result are meant for getPOPendingApprovers and updatePOReminderCount.
     */
    public DataObject pendingPOApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = new PurchaseRepository().pendingPOApprovalSql(null);
            Criteria c = sq.getCriteria();
            Criteria cr = null;
            Column col = Column.getColumn("ApprovalDetails", "EMAIL");
            sq.addSelectColumn(col);
            Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sq.addJoin(j6);
            col = Column.getColumn("ApprovalReminder", "*");
            sq.addSelectColumn(col);
            Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), 7);
            c = c.and(timeCrit);
            ArrayList helpDeskLsit = getApprovalRemEnabledHelpDesks();
            if (!helpDeskLsit.isEmpty()) {
                for (int i = 0; i < helpDeskLsit.size(); i++) {
                    Long helpDeskId = (Long) helpDeskLsit.get(i);
                    cr = new Criteria(Column.getColumn("ApprovalReminder", "HELPDESKID"), helpDeskId, 0);
                    Long reminderCount = getInstance().getReminderCount(helpDeskId);
                    if (reminderCount != null) {
                        cr = cr.and(new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, 7));
                    }
                    sq.setCriteria(c.and(cr));
                    DataObject dob = DataAccessUtil.getInstance().get(sq);
                    if (dob != null && !dob.isEmpty()) {
                        pendingDob.merge(dob);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return pendingDob;
    }

    /**
     * Works like the other pending…ApprovalDo methods, but purchase requests keep their reminders
     * in POApprovalReminder. That table is joined from PurchaseApprovalDetails APPROVALID to its
     * POAPPROVALID column.
     */
    public DataObject pendingPRApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = new PurchaseRepository().pendingPurchaseApprovalSql(null);
            Criteria c = sq.getCriteria();
            Criteria cr = null;
            Join j6 = new Join("PurchaseApprovalDetails", "POApprovalReminder", new String[]{"APPROVALID"}, new String[]{"POAPPROVALID"}, 1);
            sq.addJoin(j6);
            Column col = Column.getColumn("POApprovalReminder", "*");
            sq.addSelectColumn(col);
            Criteria timeCrit = new Criteria(Column.getColumn("POApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), 7);
            c = c.and(timeCrit);
            ArrayList helpDeskLsit = getApprovalRemEnabledHelpDesks();
            if (!helpDeskLsit.isEmpty()) {
                for (int i = 0; i < helpDeskLsit.size(); i++) {
                    Long helpDeskId = (Long) helpDeskLsit.get(i);
                    // Every filter here, the help desk and count filters included, uses
                    // POApprovalReminder columns, not ApprovalReminder.
                    cr = new Criteria(Column.getColumn("POApprovalReminder", "HELPDESKID"), helpDeskId, 0);
                    Long reminderCount = getInstance().getReminderCount(helpDeskId);
                    if (reminderCount != null) {
                        cr = cr.and(new Criteria(Column.getColumn("POApprovalReminder", "REMINDER_COUNT"), reminderCount, 7));
                    }
                    sq.setCriteria(c.and(cr));
                    DataObject dob = DataAccessUtil.getInstance().get(sq);
                    if (dob != null && !dob.isEmpty()) {
                        pendingDob.merge(dob);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending pooo DO ", e);
        }
        return pendingDob;
    }

    /**
     * Sets the approval's next reminder to DaysToTakeAction from now, as placed by the site's SLA
     * time. Errors are logged and not rethrown.
     */
    public void updateApprovalRemindTime(Long approvalId, Long siteID) throws Exception {
        try {
            boolean isExist = checkReminderRowExist(approvalId);
            Long approvalReminderTime = getApprovalRemindTime(new Long(System.currentTimeMillis()), siteID);
            // An existing row gets the new time, and its REMINDER_COUNT goes back to 0. So a fresh
            // approval round starts counting again.
            if (isExist) {
                //update
                UpdateQueryImpl up = new UpdateQueryImpl("ApprovalReminder");
                Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0);
                up.setCriteria(c);
                up.setUpdateColumn("APPR_REMIND_TIME", approvalReminderTime);
                up.setUpdateColumn("REMINDER_COUNT", 0L);
                ResourcesUtil.getInstance().update(up);
            } else {
                //add new
                WritableDataObject wDO = new WritableDataObject();
                Row newRow = new Row("ApprovalReminder");
                newRow.set("APPROVALID", approvalId);
                newRow.set("APPR_REMIND_TIME", approvalReminderTime);
                wDO.addRow(newRow);
                ResourcesUtil.getInstance().add(wDO);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while updating approval remind tiime ", ex);
        }
    }

    /**
     * Returns true when at least one ApprovalReminder row has this APPROVALID. The query selects
     * whole rows only to test for presence.
     */
    public boolean checkReminderRowExist(Long approvalid) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalid, 0);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return (dob != null && !dob.isEmpty());
    }

    /**
     * Removes the ApprovalReminder rows of this approval through a delete by criteria on
     * APPROVALID.
     */
    public void removeApprovalReminder(Long approvalId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0);
        ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * For each ApprovalReminder row in a pending request result, finds its work order. It then
     * moves the reminder one day past the old time, per that work order's site, raises
     * REMINDER_COUNT by one, and saves all changes in one update.
     */
    public void updateReqReminderCount(DataObject dob) {

        try {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            Long approvalId = null;
            Long oldRemindTime = null;
            Long count = null;
            while (apprItr.hasNext()) {
                Row remindRow = (Row) apprItr.next();
                approvalId = (Long) remindRow.get("APPROVALID");
                oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), (Object) approvalId, 0);
                Join doJoin = new Join("ApprovalDetails", "Request_ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"LevelID"}, 1);
                // The Request_ApprovalLevel row is found by following this APPROVALID through
                // ApprovalDetails. Reminder rows without such a row stay unchanged.
                Row r = dob.getRow("Request_ApprovalLevel", c1, doJoin);
                if (r != null) {
                    Long woID = (Long) r.get("EntityID");
                    Long siteID = WorkOrderUtil.getInstance().getWorkorderSiteId(woID);
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The value fits in an int, so
                    // this product does not overflow.
                    long dueByDelta = (24 * 60 * 60 * 1000);
                    // The next time is measured from the old remind time, not from now. For
                    // example, a reminder due at time T becomes T plus one day, as the site's SLA
                    // time places it.
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteID, dueByDelta));
                    count = (Long) remindRow.get("REMINDER_COUNT");
                    // A null REMINDER_COUNT fails to unbox here. The catch then skips the final
                    // update, so none of this result's rows are saved.
                    remindRow.set("REMINDER_COUNT", count + 1);
                    dob.updateRow(remindRow);
                }
            }
            // A single update writes back every row changed with updateRow. Any failure before
            // this line means nothing is saved.
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {

            logger.log(Level.INFO, "Exception while updating Request Reminder Count {0}", ex);
        }
    }

    /**
     * Does the change version of updateReqReminderCount. The change is reached in two steps: from
     * the approval to its ApprovalLevel row through ApprovalDetails, then from that level to
     * Change_ApprovalLevel.
     */
    public void updateChangeReminderCount(DataObject dob) throws Exception {

        try {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            Long approvalId = null;
            Long oldRemindTime = null;
            Long count = null;
            while (apprItr.hasNext()) {
                Row remindRow = (Row) apprItr.next();
                approvalId = (Long) remindRow.get("APPROVALID");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), (Object) approvalId, 0);
                Join doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                // A missing level row makes r1.get throw. The catch then ends the method before
                // the update, so earlier rows are not saved either.
                Row r1 = dob.getRow("ApprovalLevel", c1, doJoin1);
                Long approvalLevelId = (Long) r1.get("id");
                Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "id"), (Object) approvalLevelId, 0);
                Join doJoin = new Join("ApprovalLevel", "Change_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                Row r = dob.getRow("Change_ApprovalLevel", c, doJoin);
                if (r != null) {
                    Long changeid = (Long) r.get("EntityID");

                    // The change's site picks the SLA time used for the one-day step.
                    Long siteId = ChangeManagementUtil.getInstance().getSIteIdForChange(changeid);

                    oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                    long dueByDelta = (24 * 60 * 60 * 1000);
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteId, dueByDelta));
                    count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", count + 1);
                    dob.updateRow(remindRow);
                }
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {

            logger.log(Level.INFO, "Exception while updating Change Reminder Count {0}", ex);
        }
    }

    /**
     * Does the purchase order version, reaching the order through ApprovalLevel and
     * Purchase_ApprovalLevel. Only the existence of that link is checked, and no order id is read.
     */
    public void updatePOReminderCount(DataObject dob) throws Exception {

        try {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            Long approvalId = null;
            Long oldRemindTime = null;
            Long count = null;
            while (apprItr.hasNext()) {
                Row remindRow = (Row) apprItr.next();
                approvalId = (Long) remindRow.get("APPROVALID");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), (Object) approvalId, 0);
                Join doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                Row r1 = dob.getRow("ApprovalLevel", c1, doJoin1);
                Long approvalLevelId = (Long) r1.get("id");
                Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "id"), (Object) approvalLevelId, 0);
                Join doJoin = new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                Row r = dob.getRow("Purchase_ApprovalLevel", c, doJoin);
                if (r != null) {
                    oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                    long dueByDelta = (24 * 60 * 60 * 1000);
                    // A null site is passed, so the one-day step does not depend on any single
                    // purchase order's site.
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, null, dueByDelta));
                    count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", count + 1);
                    dob.updateRow(remindRow);
                }
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {

            logger.log(Level.INFO, "Exception while updating purchase order Reminder Count {0}", ex);
        }
    }

    /**
     * Advances every POApprovalReminder row in the given result by one day from its old time,
     * passing a null site. It raises each count by one with no link to any entity.
     */
    public void updatePRReminderCount(DataObject dob) throws Exception {

        try {
            Iterator rowsItr = dob.getRows("POApprovalReminder");
            Long oldRemindTime = null;
            Long count = null;
            while (rowsItr.hasNext()) {
                Row reminderRow = (Row) rowsItr.next();
                oldRemindTime = (Long) reminderRow.get("APPR_REMIND_TIME");
                long dueByDelta = (24 * 60 * 60 * 1000);
                reminderRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, null, dueByDelta));
                count = (Long) reminderRow.get("REMINDER_COUNT");
                // A null REMINDER_COUNT fails to unbox here. The catch then skips the final update
                // for every row.
                reminderRow.set("REMINDER_COUNT", count + 1);
                dob.updateRow(reminderRow);
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {

            logger.log(Level.INFO, "Exception updating Reminder count from db{0}", ex);
        }
    }

    /**
     * Returns REMINDER_COUNT of the first matching ApprovalReminder row, or 0 when the approval
     * has no reminder row. The column's value is returned as stored, null included.
     */
    public Long getApprovalReminderCount(Long approvalId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, 0);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob != null && !dob.isEmpty()) {
            return (Long) dob.getFirstValue("ApprovalReminder", "REMINDER_COUNT");
        }
        return 0l;
    }

    /**
     * Works like the change version, but starts from the pending release query. The rows in the
     * result are meant for getReleasePendingApprover and updateReleaseReminderCount.
     */
    public DataObject pendingReleaseApprovalDo() {
        DataObject pendingDob = null;
        try {
            pendingDob = ResourcesUtil.getInstance().constructDataObject();
            SelectQuery sq = ApprovalUtil.getInstance().getPendingReleaseSql(null);
            Criteria c = sq.getCriteria();
            Criteria cr = null;
            Column col = Column.getColumn("ApprovalDetails", "EMAIL");
            sq.addSelectColumn(col);
            Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, 1);
            sq.addJoin(j6);
            col = Column.getColumn("ApprovalReminder", "*");
            sq.addSelectColumn(col);
            // The same current-time filter on APPR_REMIND_TIME as the other pending queries
            // decides which release reminders are due.
            Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), System.currentTimeMillis(), 7);
            c = c.and(timeCrit);
            ArrayList helpDeskLsit = getApprovalRemEnabledHelpDesks();
            if (!helpDeskLsit.isEmpty()) {
                for (int i = 0; i < helpDeskLsit.size(); i++) {
                    Long helpDeskId = (Long) helpDeskLsit.get(i);
                    cr = new Criteria(Column.getColumn("ApprovalReminder", "HELPDESKID"), helpDeskId, 0);
                    Long reminderCount = getInstance().getReminderCount(helpDeskId);
                    if (reminderCount != null) {
                        cr = cr.and(new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, 7));
                    }
                    sq.setCriteria(c.and(cr));
                    DataObject dob = DataAccessUtil.getInstance().get(sq);
                    if (dob != null && !dob.isEmpty()) {
                        pendingDob.merge(dob);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting pending release DO ", e);
        }
        return pendingDob;
    }

    /**
     * Builds the approver map for releases, going from each RELEASEID through ReleaseApprovalLevel
     * to its levels and from there to each level's ApprovalDetails. The shape matches the other
     * builders, and null is returned for a null or empty input.
     */
    public HashMap getReleasePendingApprover(DataObject dob) throws Exception {
        if (dob != null && !dob.isEmpty()) {
            Iterator releaseItr = dob.getRows("ReleaseDetails");
            Long releaseid = null;
            Criteria c1 = null;
            Criteria c2 = null;
            Join doJoin = null;
            Join doJoin1 = null;
            Set approverEmail = new HashSet();
            Long levelId = null;
            Long approverid = null;
            String email = null;
            String userName = null;
            ArrayList listOfMail = new ArrayList();
            HashMap releasePendingApproverMap = new HashMap();
            while (releaseItr.hasNext()) {
                Row releaseRow = (Row) releaseItr.next();
                releaseid = (Long) releaseRow.get("RELEASEID");
                c1 = new Criteria(Column.getColumn("ReleaseApprovalLevel", "EntityID"), (Object) releaseid, 0);
                doJoin = new Join("ApprovalLevel", "ReleaseApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                Iterator levelItr = dob.getRows("ApprovalLevel", c1, doJoin);
                while (levelItr.hasNext()) {
                    Row levelRow = (Row) levelItr.next();
                    levelId = (Long) levelRow.get("id");
                    c2 = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), (Object) levelId, 0);
                    Iterator emailItr = dob.getRows("ApprovalDetails", c2);
                    email = "";
                    userName = "";
                    while (emailItr.hasNext()) {
                        Row emailRow = (Row) emailItr.next();
                        email = ServiceDeskUtil.getInstance().getUserEMailID((Long) emailRow.get("APPROVERID"));
                        approverid = (Long) emailRow.get("APPROVERID");
                        if (approverid != null) {
                            email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                            userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                        }
                        if (email != null && !"".equals(email)) {
                            userName = ((userName != null && !"".equals(userName.trim())) ? (userName + " [" + email + "]") : email);
                            if (!listOfMail.contains(userName)) {
                                listOfMail.add((Object) userName);
                            }
                            approverEmail.add(email);
                        }
                    }
                }
                if (!listOfMail.isEmpty()) {
                    String listStr = listOfMail.toString();
                    // The same bracket trimming as the other builders turns "[a, b]" into "a, b"
                    // before it is stored under the release id.
                    listStr = listStr.substring(1, listStr.length() - 1);
                    releasePendingApproverMap.put(releaseid, listStr);
                }
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty()) {
                releasePendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return releasePendingApproverMap;
        }
        return null;
    }

    /**
     * Does the release version of the reminder update: approval to ApprovalLevel, then
     * ReleaseApprovalLevel, then the release's site. Each found reminder moves one day forward,
     * its count rises by one, and everything is saved in one update.
     */
    public void updateReleaseReminderCount(DataObject dob) {
        try {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            Long approvalId = null;
            Long oldRemindTime = null;
            Long count = null;
            while (apprItr.hasNext()) {
                Row remindRow = (Row) apprItr.next();
                approvalId = (Long) remindRow.get("APPROVALID");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), (Object) approvalId, 0);
                Join doJoin1 = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, 1);
                // A missing level row makes r1.get throw. The catch then ends the method before
                // the update.
                Row r1 = dob.getRow("ApprovalLevel", c1, doJoin1);
                Long approvalLevelId = (Long) r1.get("id");
                Criteria c = new Criteria(Column.getColumn("ApprovalLevel", "id"), (Object) approvalLevelId, 0);
                Join doJoin = new Join("ApprovalLevel", "ReleaseApprovalLevel", new String[]{"id"}, new String[]{"LevelID"}, 1);
                Row r = dob.getRow("ReleaseApprovalLevel", c, doJoin);
                if (r != null) {
                    Long releaseid = (Long) r.get("EntityID");

                    // The release's site picks the SLA time used for the one-day step.
                    Long siteId = ReleaseUtil.getInstance().getSIteIdForRelease(releaseid);

                    oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                    long dueByDelta = (24 * 60 * 60 * 1000);
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteId, dueByDelta));
                    count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", count + 1);
                    dob.updateRow(remindRow);
                }
            }
            ResourcesUtil.getInstance().update(dob);
        } catch (Exception ex) {

            logger.log(Level.INFO, "Exception while updating Release Reminder Count {0}", ex);
        }
    }

    /**
     * Collects one release history row for each release id in the map into a single object, with
     * the approver list in DESCRIPTION. The rows are stored in one add call after the loop.
     */
    public void addHistoryForRelease(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        WritableDataObject hisdaob = new WritableDataObject();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            //Release ID as key, pending approvers list as value
            String key = entry.getKey().toString();
            // The "Contact" key is skipped, because its value is a list and its key is not a
            // number. Every other key must parse as a Long release id.
            if (!key.equals("Contact")) {
                String mailIds = (String) entry.getValue();
                Row hisRow = ReleaseUtil.getInstance().createHistoryRow(new Long(key), new Long(1), "APPROVAL_REMINDER");
                hisRow.set("DESCRIPTION", mailIds);
                hisdaob.addRow(hisRow);
            }
        }
        ResourcesUtil.getInstance().add(hisdaob);
    }

}
