/*
 * Queries, mails, records and reschedules approval reminders for service requests, changes and
 * purchase orders or purchase requests. The pending…ApprovalDo queries load approvals whose
 * reminder time has passed and whose count is still under the optional limit. The matching
 * get…PendingApprover(s) methods reduce such a DataObject to a map from record id to a
 * comma-joined approver label string, plus a "Contact" key holding the distinct approver emails.
 * That is the shape sendReminderMail (the Contact list) and the addHistoryFor methods (the other
 * entries) read. The update…ReminderCount methods then move each reminder row one operational day
 * forward and add one to its count, while updateApprovalRemindTime sets or resets the row for an
 * approval.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class ApprovalReminderUtil extends AEApprovalReminderUtil
{

    /**
     * The instance handed out by getInstance; it stays null until the first call creates it.
     */
    private static ApprovalReminderUtil apprRem = null;
    private Logger logger = Logger.getLogger(ApprovalReminderUtil.class.getName());

    /**
     * Public, so separate instances can also be built outside getInstance; the body adds nothing
     * to the superclass constructor.
     */
    public ApprovalReminderUtil() throws Exception
    {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the
     * pending…ApprovalDo methods read the reminder limit through it rather than through this.
     */
    public static ApprovalReminderUtil getInstance() throws Exception
    {
        if (apprRem == null)
        {
            apprRem = new ApprovalReminderUtil();
        }
        return apprRem;
    }

    /**
     * Returns {subject, content} of the ApprovalReminder notification template; both stay empty
     * strings when the lookup yields null or an empty DataObject, but an element becomes null when
     * its column holds null.
     */
    public String[] getApprovalReminderNotification() throws Exception
    {

        String[] approvalDesc = new String[]
        {
            "", ""
        };
        DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalReminder");
        if (dob != null && !dob.isEmpty())
        {
            Row nRow = dob.getRow("NotificationContent");
            approvalDesc[0] = (String) nRow.get("SUBJECT");
            approvalDesc[1] = (String) nRow.get("CONTENT");
        }

        return approvalDesc;
    }

    /**
     * Sends the ApprovalReminder template to each address in contactList, filling the name
     * placeholders per recipient, and returns true once any send returned a non-null result. A
     * failed single send is logged and skipped; any other exception ends the loop early and
     * returns whatever the flag held at that point instead of propagating.
     */
    public boolean sendReminderMail(ArrayList contactList) throws Exception
    {
        boolean isApprovalRemMailSent = false;
        try
        {
            DataObject dob = NotificationUtil.getInstance().getNotificationDetails("ApprovalReminder");
            Row nRow = dob.getRow("NotificationContent");
            String subject = (String) nRow.get("SUBJECT");
            String desc = (String) nRow.get("CONTENT");
            // The link is the scheme, "://", the web URL and "/HomePage.do?viewType=My"; it is the
            // same for every recipient, so it is substituted once before the loop.
            StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
            link.append("/HomePage.do?viewType=My");
            String pendingUrl = "<a href='" + link.toString() + "'>" + link.toString() + "</a>";
            // The backslash makes the pattern match a literal $, which replaceAll would otherwise
            // read as an end-of-input anchor.
            desc = desc.replaceAll("\\$MyPendingApproval", pendingUrl);
            // HTML unless HTML notifications are turned off, in which case the same text, anchor
            // tag included, goes out as plain text.
            String contenttype = "text/html";
            if (!ServiceDeskUtil.getInstance().isHtmlEnabledForNotification())
            {
                contenttype = "text/plain";
            }
            for (Object contactList1 : contactList)
            {
                // Each recipient starts again from the shared template text, so one recipient's
                // name never carries into the next mail.
                String tempDesc = desc;
                String email = (String) contactList1;
                // The name getters turn a null row into an empty string, so if getRow yields null
                // for a recipient, the placeholders become blanks rather than failing.
                DataObject userDO = getUserDO(email);
                if (tempDesc.contains("$FullName"))
                {
                    // quoteReplacement keeps a $ or \ inside a name from being read as a group
                    // reference by replaceAll; $FullName is filled from the AaaUser FIRST_NAME
                    // column, the other three placeholders from SDUser.
                    tempDesc = tempDesc.replaceAll("\\$FullName", Matcher.quoteReplacement(getFullName(userDO.getRow("AaaUser"))));
                }
                if (tempDesc.contains("$FirstName"))
                {
                    tempDesc = tempDesc.replaceAll("\\$FirstName", Matcher.quoteReplacement(getFirstName(userDO.getRow("SDUser"))));
                }
                if (tempDesc.contains("$MiddleName"))
                {
                    tempDesc = tempDesc.replaceAll("\\$MiddleName", Matcher.quoteReplacement(getMiddleName(userDO.getRow("SDUser"))));
                }
                if (tempDesc.contains("$LastName"))
                {
                    tempDesc = tempDesc.replaceAll("\\$LastName", Matcher.quoteReplacement(getLastName(userDO.getRow("SDUser"))));
                }
                try
                {
                    // The flag only ever moves from false to true, so one successful send among
                    // many recipients is enough for a true result.
                    if (NotificationFactory.getInstance().sendMailNotification(email, subject, tempDesc, null, contenttype) != null && !isApprovalRemMailSent)
                    {
                        isApprovalRemMailSent = true;
                    }
                }
                catch (Exception ex)
                {
                    // Only the address is logged and the loop goes on, so the remaining recipients
                    // still get their mail.
                    logger.log(Level.INFO, "Exception while sending approval reminder to :{0}", email);
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            // Swallowed here, so callers see the flag's current value (false unless a mail already
            // went out) instead of an exception.
            logger.log(Level.INFO, "Exception while sending approval reminder for pending approvals :{0}", ex);
        }

        return isApprovalRemMailSent;
    }

    /**
     * Returns FIRST_NAME of an AaaUser row, or "" when the row or the value is null; the three
     * SDUser getters below keep the same null handling for FIRSTNAME, MIDDLENAME and LASTNAME.
     */
    public String getFullName(Row row) throws Exception
    {
        String fullName = "";
        if (row != null)
        {
            fullName = (String) row.get("FIRST_NAME");
        }
        return fullName != null ? fullName : "";
    }

    public String getFirstName(Row row) throws Exception
    {
        String firstName = "";
        if (row != null)
        {
            firstName = (String) row.get("FIRSTNAME");
        }
        return firstName != null ? firstName : "";
    }

    public String getMiddleName(Row row) throws Exception
    {
        String middleName = "";
        if (row != null)
        {
            middleName = (String) row.get("MIDDLENAME");
        }
        return middleName != null ? middleName : "";
    }

    public String getLastName(Row row) throws Exception
    {
        String lastName = "";
        if (row != null)
        {
            lastName = (String) row.get("LASTNAME");
        }
        return lastName != null ? lastName : "";
    }

    /**
     * Loads id and name columns of users whose contact email or requester email equals emailId.
     * AaaUser reaches AaaContactInfo through AaaUserContactInfo, and SDUser reaches
     * RequesterEMailIDs. Every join is LEFT, so a user found through only one of the two email
     * tables still comes back. When several users share the address, rows of all of them are
     * returned.
     */
    public DataObject getUserDO(String emailId) throws Exception
    {
        SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
        Join userSQjoin = new Join("AaaUser", "AaaUserContactInfo", new String[]
        {
            "USER_ID"
        }, new String[]
        {
            "USER_ID"
        }, Join.LEFT_JOIN);
        userSQImpl.addJoin(userSQjoin);
        Join userContactSQjoin = new Join("AaaUserContactInfo", "AaaContactInfo", new String[]
        {
            "CONTACTINFO_ID"
        }, new String[]
        {
            "CONTACTINFO_ID"
        }, Join.LEFT_JOIN);
        userSQImpl.addJoin(userContactSQjoin);
        Join sduserJoin = new Join("AaaUser", "SDUser", new String[]
        {
            "USER_ID"
        }, new String[]
        {
            "USERID"
        }, Join.LEFT_JOIN);
        userSQImpl.addJoin(sduserJoin);
        Join reqEmailSQjoin = new Join("SDUser", "RequesterEMailIDs", new String[]
        {
            "USERID"
        }, new String[]
        {
            "USERID"
        }, Join.LEFT_JOIN);
        userSQImpl.addJoin(reqEmailSQjoin);
        // The two email criteria are OR-ed, so a match in either table is enough.
        Criteria emailCriteria = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), emailId, QueryConstants.EQUAL, false);
        emailCriteria = emailCriteria.or(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, QueryConstants.EQUAL, false));
        userSQImpl.setCriteria(emailCriteria);
        return DataAccessUtil.getInstance().get(userSQImpl);
    }

    /**
     * Writes one APPROVAL_REMINDER history entry per change, each in its own DataObject and its
     * own add call. The entry records the reminded approvers as a CAB_MEMBER diff from "" to the
     * label string. Keys are change ids turned to text and parsed back with Long.valueOf. The
     * "Contact" entry is skipped because its value is the email list, not a label string.
     */
    public void addHistoryForChange(HashMap map) throws Exception
    {

        Iterator entries = map.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!key.equals("Contact"))
            {
                String mailIds = (String) entry.getValue();
                DataObject stHistoryDO = ResourcesUtil.getInstance().constructDataObject();
                Row historyRow = ProblemAndChangeUtil.getInstance().createHistoryRow(Long.valueOf(key), 1L, "APPROVAL_REMINDER", "Change");
                // The new row's history id ties the diff row below to it.
                Object hisId = historyRow.get("HISTORYID");
                stHistoryDO.addRow(historyRow);
                stHistoryDO.addRow(ProblemAndChangeUtil.getInstance().createHistoryDiffRow(hisId, "CAB_MEMBER", "", mailIds, "Change"));
                ResourcesUtil.getInstance().add(stHistoryDO);
            }
        }

    }

    /**
     * Unlike the change variant, collects one ApprovalReminder history row per work order, with
     * the approver label string as its DESCRIPTION, and stores them all in a single add. A map
     * holding only "Contact" still leads to an add call with an empty DataObject.
     */
    public void addHistoryForRequest(HashMap map) throws Exception
    {

        Iterator entries = map.entrySet().iterator();
        WritableDataObject hisdaob = new WritableDataObject();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = entry.getKey().toString();
            if (!key.equals("Contact"))
            {
                String mailIds = (String) entry.getValue();
                Row hisRow = WorkOrderUtil.getInstance().createHistoryRow(Long.valueOf(key), 1L, "ApprovalReminder");
                hisRow.set("DESCRIPTION", mailIds);
                hisdaob.addRow(hisRow);
            }
        }
        ResourcesUtil.getInstance().add(hisdaob);

    }

    /**
     * Converts the DaysToTakeAction setting from days to milliseconds and schedules from
     * apprSentTime with it; for example "2" gives 2 × 86,400,000 = 172,800,000. A null or
     * non-numeric setting makes Long.parseLong throw NumberFormatException, which propagates.
     */
    public Long getApprovalRemindTime(Long apprSentTime, Long siteId) throws Exception
    {
        String daysToTake = GlobalConfigUtil.getInstance().getGlobalConfigValue("DaysToTakeAction", "APPROVAL_REMINDER");
        long dueByDelta = Long.parseLong(daysToTake) * 24L * 60L * 60L * 1000L;
        return getApprovalRemindTime(apprSentTime, siteId, Long.valueOf(dueByDelta));
    }

    /**
     * The end time is not plain addition. WorkOrderTimerUtil starts from the operational details
     * of apprSentTime's day in the site's time zone and applies dueByDelta from there.
     */
    public Long getApprovalRemindTime(Long apprSentTime, Long siteId, Long dueByDelta) throws Exception
    {
        TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
        HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, apprSentTime, true, siteId);
        return WorkOrderTimerUtil.getInstance().getEndTimeAfterUpdatingDelta(operationalDetails, apprSentTime.longValue(), siteId, dueByDelta.longValue(), false, false);
    }

    /**
     * Returns the configured NotificationLimit only when NotificationLimitEnabled is exactly
     * "true". Null means no limit, and the pending queries then leave out their REMINDER_COUNT
     * filter. With a limit of 3, only rows with count 0, 1 or 2 match, so a row stops matching
     * once its count reaches 3. A read or parse failure is logged and also yields null.
     */
    public Long getReminderCount()
    {
        Long ReminderCout = null;
        try
        {
            String reminderLimitEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("NotificationLimitEnabled", "APPROVAL_REMINDER");
            if (reminderLimitEnabled != null && "true".equals(reminderLimitEnabled))
            {
                ReminderCout = Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("NotificationLimit", "APPROVAL_REMINDER"));
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception getting Reminder count from db : {0}", e);
        }
        return ReminderCout;
    }

    /**
     * For each row of baseTable, builds a label string of its purchase approvers keyed by the
     * order or request id; returns null for a null or empty DataObject. "PurchaseOrder" in any
     * letter case picks POLevelInfo by PURCHASEORDERID with an inner join. Every other table name
     * picks PRLevelInfo by REQUESTID with a left join.
     */
    public HashMap getPurchasePendingApprovers(DataObject dob, String baseTable) throws Exception
    {
        if (dob != null && !dob.isEmpty())
        {
            Iterator poItr = dob.getRows(baseTable);
            Set approverEmail = new HashSet();
            ArrayList listOfMail = new ArrayList();
            HashMap poPendingApproverMap = new HashMap();
            while (poItr.hasNext())
            {
                Row poRow = (Row) poItr.next();
                Long poId = null;
                Criteria cc = null;
                Join join = null;
                if (baseTable.equalsIgnoreCase("PurchaseOrder"))
                {
                    poId = (Long) poRow.get("PURCHASEORDERID");
                    cc = new Criteria(Column.getColumn("POLevelInfo", "PURCHASEORDERID"), poId, QueryConstants.EQUAL);
                    join = new Join("PurchaseApprovalDetails", "POLevelInfo", new String[]
                    {
                        "LEVELINFOID"
                    }, new String[]
                    {
                        "LEVELINFOID"
                    }, Join.INNER_JOIN);
                }
                else
                {
                    poId = (Long) poRow.get("REQUESTID");
                    cc = new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), poId, QueryConstants.EQUAL);
                    join = new Join("PurchaseApprovalDetails", "PRLevelInfo", new String[]
                    {
                        "LEVELINFOID"
                    }, new String[]
                    {
                        "LEVELINFOID"
                    }, Join.LEFT_JOIN);
                }
                // Filters the rows held in dob, so the level-info and approval-detail rows must
                // have been loaded along with the records.
                Iterator approverItr = dob.getRows("PurchaseApprovalDetails", cc, join);
                String userName = "";
                String apprEmail;
                while (approverItr.hasNext())
                {
                    Row emailRow = (Row) approverItr.next();
                    Long approverid = (Long) emailRow.get("APPROVERID");
                    // Each approver id is resolved to its current email and name; an approver
                    // whose email resolves to null is left out of both the label string and the
                    // Contact set.
                    apprEmail = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                    userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                    if (apprEmail != null)
                    {
                        // A non-blank name becomes "Name [email]", otherwise the bare email is the
                        // label; the contains check keeps one label per approver per record.
                        userName = (userName != null && !"".equals(userName.trim())) ? userName + " [" + apprEmail + "]" : apprEmail;
                        if (!listOfMail.contains(userName))
                        {
                            listOfMail.add(userName);
                        }
                        approverEmail.add(apprEmail);
                    }
                }
                if (!listOfMail.isEmpty())
                {
                    // ArrayList.toString gives "[A, B]" and the substring drops the brackets, so
                    // two labels A and B become "A, B".
                    String listStr = listOfMail.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    poPendingApproverMap.put(poId, listStr);
                }
                // Cleared for the next record. approverEmail keeps growing across all records, so
                // "Contact" ends up holding each distinct address once.
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty())
            {
                // "Contact" is a String key beside the Long ids, so readers of the map must skip
                // it; its list order follows the HashSet and is unspecified.
                poPendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return poPendingApproverMap;
        }
        return null;
    }

    /**
     * Builds the same map shape for work orders. Approvers come from the ApprovalDetails rows
     * reached through ApprovalStageMapping for each WORKORDERID. The result is null for a null or
     * empty DataObject.
     */
    public HashMap getRequestPendingApprovers(DataObject dob) throws Exception
    {
        if (dob != null && !dob.isEmpty())
        {
            Iterator woItr = dob.getRows("WorkOrder");
            Set approverEmail = new HashSet();
            ArrayList listOfMail = new ArrayList();
            HashMap reqPendingApproverMap = new HashMap();
            while (woItr.hasNext())
            {
                Row woRow = (Row) woItr.next();
                Long woId = (Long) woRow.get("WORKORDERID");
                Criteria c1 = new Criteria(
                        Column.getColumn("ApprovalStageMapping", "WORKORDERID"), woId,
                        QueryConstants.EQUAL);
                Join doJoin = new Join("ApprovalDetails", "ApprovalStageMapping",
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        Join.LEFT_JOIN);
                Iterator emailItr = dob.getRows("ApprovalDetails", c1, doJoin);
                String email = "";
                // Looked up once per work order and compared with each row's stage status below.
                Long pendingApprovalStatusId = ApprovalUtil.getInstance().getApprStatusId("Pending Approval");
                while (emailItr.hasNext())
                {
                    Row emailRow = (Row) emailItr.next();
                    // The EMAIL column serves approvers without an approver id; when an id is
                    // present, the user's stored email replaces it.
                    email = (String) emailRow.get("EMAIL");
                    Long approverid = (Long) emailRow.get("APPROVERID");
                    Long stageId = (Long) emailRow.get("STAGEID");
                    if (pendingApprovalStatusId != ApprovalUtil.getInstance().getApprovalStatus(woId, stageId))
                    {
                        continue;
                    }
                    String userName = "";
                    if (approverid != null)
                    {
                        email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                        userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                    }
                    // Null and empty addresses are both skipped here, whereas the purchase variant
                    // checks only for null.
                    if (email != null && !"".equals(email))
                    {
                        userName = (userName != null && !"".equals(userName.trim())) ? userName + " [" + email + "]" : email;
                        if (!listOfMail.contains(userName))
                        {
                            listOfMail.add(userName);
                        }
                        approverEmail.add(email);
                    }
                }
                if (!listOfMail.isEmpty())
                {
                    String listStr = listOfMail.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    reqPendingApproverMap.put(woId, listStr);
                }
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty())
            {
                reqPendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return reqPendingApproverMap;
        }
        return null;
    }

    /**
     * Builds the same map for changes. Approvers come through ApprStageToChange for each CHANGEID,
     * with no stage-status check, and the result is null for a null or empty DataObject.
     */
    public HashMap getChangePendingApprover(DataObject dob) throws Exception
    {
        if (dob != null && !dob.isEmpty())
        {
            Iterator changeItr = dob.getRows("ChangeDetails");
            Set approverEmail = new HashSet();
            ArrayList listOfMail = new ArrayList();
            HashMap changePendingApproverMap = new HashMap();
            while (changeItr.hasNext())
            {
                Row changeRow = (Row) changeItr.next();
                Long changeid = (Long) changeRow.get("CHANGEID");
                Criteria c1 = new Criteria(
                        Column.getColumn("ApprStageToChange", "CHANGEID"), changeid,
                        QueryConstants.EQUAL);
                Join doJoin = new Join("ApprovalDetails", "ApprStageToChange",
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        Join.LEFT_JOIN);
                Iterator emailItr = dob.getRows("ApprovalDetails", c1, doJoin);
                String email = "";
                String userName = "";
                while (emailItr.hasNext())
                {
                    Row emailRow = (Row) emailItr.next();
                    email = (String) emailRow.get("EMAIL");
                    Long approverid = (Long) emailRow.get("APPROVERID");
                    // Reset per row so that a name from the previous approver never labels an
                    // address-only approver.
                    userName = "";
                    if (approverid != null)
                    {
                        email = ServiceDeskUtil.getInstance().getUserEMailID(approverid);
                        userName = ServiceDeskUtil.getInstance().getUserName(approverid);
                    }
                    if (email != null && !"".equals(email))
                    {
                        userName = (userName != null && !"".equals(userName.trim())) ? userName + " [" + email + "]" : email;
                        if (!listOfMail.contains(userName))
                        {
                            listOfMail.add(userName);
                        }
                        approverEmail.add(email);
                    }
                }
                if (!listOfMail.isEmpty())
                {
                    String listStr = listOfMail.toString();
                    listStr = listStr.substring(1, listStr.length() - 1);
                    changePendingApproverMap.put(changeid, listStr);
                }
                listOfMail.clear();
            }
            if (!approverEmail.isEmpty())
            {
                changePendingApproverMap.put("Contact", new ArrayList(approverEmail));
            }
            return changePendingApproverMap;
        }
        return null;
    }

    /**
     * Extends ApprovalUtil's pending service request query with the ApprovalReminder columns and
     * four filters: a Pending Approval stage status, a remind time earlier than now, and, when a
     * limit is set, a count below it. Any exception is logged and gives null.
     */
    public DataObject pendingReqApprovalDo()
    {
        try
        {
            SelectQuery sq = ApprovalUtil.getInstance().getPendingServiceRequestSql(null);
            Criteria c = sq.getCriteria();
            sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
            c = c.and(new Criteria(Column.getColumn("ApprovalStage", "STATUSID"), ApprovalUtil.getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
            // The join is LEFT, but the time criterion tests a reminder column, and in SQL a
            // comparison with NULL is never true, so approvals without a reminder row drop out.
            Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]
            {
                "APPROVALID"
            }, new String[]
            {
                "APPROVALID"
            }, Join.LEFT_JOIN);
            sq.addJoin(j6);
            // The current time is read once, when the query is built.
            Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), Long.valueOf(System.currentTimeMillis()), QueryConstants.LESS_THAN);
            c = c.and(timeCrit);
            Long reminderCount = ApprovalReminderUtil.getInstance().getReminderCount();
            if (reminderCount != null)
            {
                c = c.and(new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, QueryConstants.LESS_THAN));
            }
            sq.setCriteria(c);
            return DataAccessUtil.getInstance().get(sq);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting pending Request DO ", e);
        }
        return null;
    }

    /**
     * Applies the same time and limit filters for changes, but adds no stage-status criterion of
     * its own. EMAIL of ApprovalDetails is selected too because getChangePendingApprover reads it.
     */
    public DataObject pendingChangeApprovalDo()
    {
        try
        {
            SelectQuery sq = ApprovalUtil.getInstance().getPendingChangeSql(null);
            Criteria c = sq.getCriteria();
            sq.addSelectColumn(Column.getColumn("ApprovalDetails", "EMAIL"));
            Join j6 = new Join("ApprovalDetails", "ApprovalReminder", new String[]
            {
                "APPROVALID"
            }, new String[]
            {
                "APPROVALID"
            }, Join.LEFT_JOIN);
            sq.addJoin(j6);
            sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
            Criteria timeCrit = new Criteria(Column.getColumn("ApprovalReminder", "APPR_REMIND_TIME"), Long.valueOf(System.currentTimeMillis()), QueryConstants.LESS_THAN);
            c = c.and(timeCrit);
            Long reminderCount = ApprovalReminderUtil.getInstance().getReminderCount();
            if (reminderCount != null)
            {
                c = c.and(new Criteria(Column.getColumn("ApprovalReminder", "REMINDER_COUNT"), reminderCount, QueryConstants.LESS_THAN));
            }
            sq.setCriteria(c);
            return DataAccessUtil.getInstance().get(sq);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting pending change DO ", e);
        }
        return null;
    }

    /**
     * The purchase variant uses POApprovalReminder as its reminder table, joined on its
     * POAPPROVALID to the APPROVALID of PurchaseApprovalDetails, with the same time and limit
     * filters.
     */
    public DataObject pendingPoApprovalDo()
    {
        try
        {
            SelectQuery sq = new PurchaseRepository().pendingPurchaseApprovalSql(null);
            Criteria c = sq.getCriteria();
            Join j6 = new Join("PurchaseApprovalDetails", "POApprovalReminder", new String[]
            {
                "APPROVALID"
            }, new String[]
            {
                "POAPPROVALID"
            }, Join.LEFT_JOIN);
            sq.addJoin(j6);
            sq.addSelectColumn(Column.getColumn("POApprovalReminder", "*"));
            Criteria timeCrit = new Criteria(Column.getColumn("POApprovalReminder", "APPR_REMIND_TIME"), Long.valueOf(System.currentTimeMillis()), QueryConstants.LESS_THAN);
            c = c.and(timeCrit);
            Long reminderCount = ApprovalReminderUtil.getInstance().getReminderCount();
            if (reminderCount != null)
            {
                c = c.and(new Criteria(Column.getColumn("POApprovalReminder", "REMINDER_COUNT"), reminderCount, QueryConstants.LESS_THAN));
            }
            sq.setCriteria(c);
            return DataAccessUtil.getInstance().get(sq);
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while getting pending pooo DO ", e);
        }
        return null;
    }

    /**
     * Sets the reminder for an approval to now plus DaysToTakeAction days in operational time. An
     * existing row gets the new time and a count reset to 0; otherwise a row with only APPROVALID
     * and the time is inserted. Errors are logged and swallowed even though the signature declares
     * Exception.
     */
    public void updateApprovalRemindTime(Long approvalId, Long siteID) throws Exception
    {
        try
        {
            boolean isExist = checkReminderRowExist(approvalId);
            Long approvalReminderTime = getApprovalRemindTime(new Long(System.currentTimeMillis()), siteID);
            if (isExist)
            {
                UpdateQueryImpl up = new UpdateQueryImpl("ApprovalReminder");
                Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL);
                up.setCriteria(c);
                up.setUpdateColumn("APPR_REMIND_TIME", approvalReminderTime);
                up.setUpdateColumn("REMINDER_COUNT", 0L);
                ResourcesUtil.getInstance().update(up);
            }
            else
            {
                WritableDataObject wDO = new WritableDataObject();
                Row newRow = new Row("ApprovalReminder");
                newRow.set("APPROVALID", approvalId);
                newRow.set("APPR_REMIND_TIME", approvalReminderTime);
                wDO.addRow(newRow);
                ResourcesUtil.getInstance().add(wDO);
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while updating approval remind tiime ", ex);
        }
    }

    /**
     * True when at least one ApprovalReminder row has this APPROVALID; all its columns are loaded
     * only to test for emptiness.
     */
    public boolean checkReminderRowExist(Long approvalid) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalid, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        return dob != null && !dob.isEmpty();
    }

    /**
     * Deletes the ApprovalReminder rows of the approvals in one stage of one work order. Both
     * joins are INNER, so only approvals that have a reminder row and a stage mapping for the work
     * order are loaded. The null criteria removes every loaded ApprovalReminder row, and update
     * persists those deletions.
     */
    public void removeStageApprovalReminder(Long woId, Long stageId) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVAL_STAGEID"));
        Join approvalStageMapping = new Join("ApprovalDetails",
                "ApprovalStageMapping",
                new String[]
                {
                    "APPROVAL_STAGEID"
                },
                new String[]
                {
                    "APPROVAL_STAGEID"
                },
                Join.INNER_JOIN);
        Join approvalRem = new Join("ApprovalDetails", "ApprovalReminder", new String[]
        {
            "APPROVALID"
        }, new String[]
        {
            "APPROVALID"
        }, Join.INNER_JOIN);
        sq.addJoin(approvalRem);
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        sq.addJoin(approvalStageMapping);
        Criteria gcCrit = new Criteria(Column.getColumn("ApprovalStageMapping", "WORKORDERID"),
                woId, QueryConstants.EQUAL);
        gcCrit = gcCrit.and(new Criteria(Column.getColumn("ApprovalDetails", "STAGEID"),
                stageId, QueryConstants.EQUAL));
        sq.setCriteria(gcCrit);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        dob.deleteRows("ApprovalReminder", (Criteria) null);
        ResourcesUtil.getInstance().update(dob);

    }

    /**
     * The reminders sent so far for the approval; 0 when it has no reminder row.
     */
    public Long getApprovalReminderCount(Long approvalId) throws Exception
    {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        sq.setCriteria(new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob != null && !dob.isEmpty())
        {
            // The first loaded row's value is returned as stored, so a null count column gives
            // null rather than 0.
            return (Long) dob.getFirstValue("ApprovalReminder", "REMINDER_COUNT");
        }
        return 0L;
    }

    /**
     * Deletes by APPROVALID alone, without first checking that a row exists.
     */
    public void removeApprovalReminder(Long approvalId) throws Exception
    {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(criteria);

    }

    /**
     * Reschedules every ApprovalReminder row in dob, such as the one pendingReqApprovalDo returns,
     * and persists all changes with one update. Each row's work order comes from the
     * ApprovalStageMapping row linked to its ApprovalDetails row; a row with no such mapping is
     * left unchanged. Exceptions are logged, not thrown.
     */
    public void updateReqReminderCount(DataObject dob)
    {
        try
        {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            while (apprItr.hasNext())
            {
                Row remindRow = (Row) apprItr.next();
                Long approvalId = (Long) remindRow.get("APPROVALID");
                // The next time is measured from the previous scheduled time, not from now.
                Long oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                Criteria c1 = new Criteria(
                        Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId,
                        QueryConstants.EQUAL);
                Join doJoin = new Join("ApprovalDetails", "ApprovalStageMapping",
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        Join.LEFT_JOIN);
                Row r = dob.getRow("ApprovalStageMapping", c1, doJoin);
                if (r != null)
                {
                    Long woID = (Long) r.get("WORKORDERID");
                    // The work order's site picks the time zone and operational hours for the
                    // one-day step.
                    Long siteID = WorkOrderUtil.getInstance().getWorkorderSiteId(woID);

                    // next reminder one day later
                    long dueByDelta = 86400000L;
                    // For example, a count of 2 becomes 3, and with a limit of 3 this row no
                    // longer matches pendingReqApprovalDo.
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteID, Long.valueOf(dueByDelta)));
                    Long count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", count + 1);
                    dob.updateRow(remindRow);
                }

            }
            ResourcesUtil.getInstance().update(dob);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while updating Request Reminder Count {0}", ex);
        }
    }

    /**
     * Applies the same rescheduling to changes. Each change is found through ApprStageToChange and
     * its site comes from ChangeManagementUtil. Despite the throws clause, errors are logged and
     * swallowed.
     */
    public void updateChangeReminderCount(DataObject dob) throws Exception
    {
        try
        {
            Iterator apprItr = dob.getRows("ApprovalReminder");
            while (apprItr.hasNext())
            {
                Row remindRow = (Row) apprItr.next();
                Long approvalId = (Long) remindRow.get("APPROVALID");
                Criteria c1 = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL);
                Join doJoin = new Join("ApprovalDetails", "ApprStageToChange",
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        new String[]
                        {
                            "APPROVAL_STAGEID"
                        },
                        Join.LEFT_JOIN);
                Row r = dob.getRow("ApprStageToChange", c1, doJoin);
                if (r != null)
                {
                    Long changeid = (Long) r.get("CHANGEID");
                    Long siteId = ChangeManagementUtil.getInstance().getSIteIdForChange(changeid);
                    Long oldRemindTime = (Long) remindRow.get("APPR_REMIND_TIME");
                    // next reminder one day later
                    long dueByDelta = 86400000L;
                    remindRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, siteId, Long.valueOf(dueByDelta)));
                    Long count = (Long) remindRow.get("REMINDER_COUNT");
                    remindRow.set("REMINDER_COUNT", count + 1);
                    dob.updateRow(remindRow);
                }
            }
            ResourcesUtil.getInstance().update(dob);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while updating Change Reminder Count {0}", ex);
        }

    }

    /**
     * Moves every POApprovalReminder row in dob one day past its old time and adds one to its
     * count. No mapping is checked and no site is looked up: null goes to getApprovalRemindTime as
     * the site id. Errors are logged and swallowed.
     */
    public void updatePOReminderCount(DataObject dob) throws Exception
    {
        try
        {
            Iterator rowsItr = dob.getRows("POApprovalReminder");
            while (rowsItr.hasNext())
            {
                Row reminderRow = (Row) rowsItr.next();
                Long oldRemindTime = (Long) reminderRow.get("APPR_REMIND_TIME");
                long dueByDelta = 86400000L;
                reminderRow.set("APPR_REMIND_TIME", getApprovalRemindTime(oldRemindTime, null, Long.valueOf(dueByDelta)));
                Long count = (Long) reminderRow.get("REMINDER_COUNT");
                reminderRow.set("REMINDER_COUNT", count + 1);
                dob.updateRow(reminderRow);
            }
            ResourcesUtil.getInstance().update(dob);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception updating Reminder count from db{0}", ex);
        }
    }

}
