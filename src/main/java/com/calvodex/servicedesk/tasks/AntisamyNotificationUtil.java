/*
 * Sanitizes stored notification descriptions with an AntiSamy policy, one row at a time, walking
 * notification IDs downward from a cursor kept in GlobalConfig under NotificationLastIndex. clean
 * reads the cursor and repeatedly fetches the next lower notification linked to a work order. It
 * rewrites the description with the cleaned HTML and moves text longer than the configured limit
 * into an attachment. The cursor is saved through updateColumn after errors and at the end, and
 * saving 0 records completion, suspends the task and deletes the cursor entry. A run stops after
 * five hours and resumes from the saved cursor on the next call.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;

public class AntisamyNotificationUtil {

    private Logger logger = Logger.getLogger(AntisamyNotificationUtil.class.getName());

    /**
     * Lazily created single instance whose fields carry the cursor and the current DataObject
     * between clean and its helpers.
     */
    private static AntisamyNotificationUtil antisamyUtilObj = null;
    /**
     * Cursor value meaning no notifications remain, which updateColumn treats as the completion
     * signal.
     */
    private static final Long ZERO = 0L;
    private static final String NOTIFICATIONFILENAME = "NOTIFICATION_DESCRIPTION_";
    private static final String FILENAMEEXTENTION = ".html";
    Long lastNotificationID;
    int lastIndex;
    DataObject mainDO;

    private AntisamyNotificationUtil() throws Exception {
    }

    public static AntisamyNotificationUtil getInstance() throws Exception {
        if (antisamyUtilObj == null) {
            antisamyUtilObj = new AntisamyNotificationUtil();
        }
        return antisamyUtilObj;
    }

    public void clean() throws Exception {
        AntiSamy antisamyObj;
        Policy policy = null;
        Boolean isTimeOut = false;
        Boolean isNotificationCompleted = false;
        int maxNotificationLength = 0;
        try {
            // Falls back to 65535 characters when CONVNOTIFDESCSIZE is missing or not a number.
            maxNotificationLength = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CONVNOTIFDESCSIZE", "Conversation"));
        } catch (Exception e) {
            maxNotificationLength = 65535;
        }
        String policyFileLocation = SDDataManager.getInstance().getRootDir() + "conf" + File.separator + "antisamy-sdp-policy.xml";
        try {
            // If the policy cannot be read, nothing is cleaned and the saved cursor stays as it is.
            policy = Policy.getInstance(policyFileLocation);
        } catch (PolicyException pe) {
            logger.log(java.util.logging.Level.INFO, "Policy file for antisamy not found or error while reading the policy file", pe);
            return;
        }
        antisamyObj = new org.owasp.validator.html.AntiSamy();
        long startTime = System.currentTimeMillis();
        // getLastIndex returns 0 when the entry is absent or unreadable, so the first query then
        // asks for IDs below 0.
        lastNotificationID = getLastIndex();
        while (!isTimeOut && !isNotificationCompleted) {
            try {
                Criteria criteria;
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("NotificationToDesc"));
                sq.addSelectColumn(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"));
                sq.addSelectColumn(Column.getColumn("NotificationToDesc", "DESCRIPTION"));
                sq.addSelectColumn(Column.getColumn("NotificationToDesc", "ATTACHMENTID"));
                // A descending sort with a one-row range makes each pass return the highest
                // NOTIFICATIONID below the cursor. For example, cursor 500 with rows 499 and 120
                // selects 499, then 120 on the next pass.
                sq.addSortColumn(new SortColumn(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"), false));
                criteria = new Criteria(Column.getColumn("NotificationToDesc", "NOTIFICATIONID"), lastNotificationID, QueryConstants.LESS_THAN);
                sq.setCriteria(criteria);
                sq.setRange(new Range(0, 1));
                // The inner join limits the walk to notifications that have a Notify_WorkOrder
                // row.
                Join join = new Join("NotificationToDesc", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN);
                sq.addJoin(join);
                mainDO = DataAccessUtil.getInstance().get(sq);
                if (mainDO.containsTable("NotificationToDesc")) {
                    Row row = mainDO.getFirstRow("NotificationToDesc");
                    // The cursor moves before the description is processed, so a row that fails
                    // scanning or already has an attachment is passed over rather than retried.
                    lastNotificationID = Long.parseLong(row.get("NOTIFICATIONID").toString());
                    // Rows that already have an ATTACHMENTID are left unchanged.
                    if(row.get("ATTACHMENTID") == null){
                        String content = (String) row.get("DESCRIPTION");
                        CleanResults cr = null;
                        String cleanContent = null;
                        try {
                            cr = antisamyObj.scan(content, policy, org.owasp.validator.html.AntiSamy.SAX);
                        } catch (Exception e) {
                            logger.log(java.util.logging.Level.INFO, "Problem with the policy file :{0}", e);
                            // continue goes to the next row, since the cursor already points at
                            // this one and the query selects only lower IDs.
                            continue;
                        }
                        try {
                            cleanContent = cr.getCleanHTML();
                        } catch (NullPointerException ne) {
                            logger.log(java.util.logging.Level.INFO, "NullPointer exception while processing with antisamy.");
                        }
                        // Up to the limit, the cleaned text replaces the description as is. Longer
                        // text is stored trimmed through StringUtil, while the full cleaned text
                        // goes to an attachment.
                        if (cleanContent.length() <= maxNotificationLength) {
                            row.set("DESCRIPTION", cleanContent);
                            mainDO.updateRow(row);
                        } else {
                            row.set("DESCRIPTION", StringUtil.getInstance().getUnHTMLTrimmedString(cleanContent, maxNotificationLength));
                            moveNotificationDescriptionAsAttachment(cleanContent, mainDO);
                        }
                        ResourcesUtil.getInstance().update(mainDO);
                    } 
                } else {
                    // No lower notification remains, so the cursor becomes 0 and the loop ends,
                    // letting the final updateColumn trigger completion.
                    lastNotificationID = ZERO;
                    isNotificationCompleted = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Saving the cursor after an error lets a later run continue from here; this loop
                // itself keeps going until done or timed out.
                updateColumn(lastNotificationID);
            }
            long currentTime = System.currentTimeMillis();
            // Elapsed milliseconds divided by 3600000 give whole hours. For example, 18000000 ms
            // is 5 hours, which ends the loop.
            int timeTakenInHrs = (int) (currentTime - startTime) / (3600000);
            if (timeTakenInHrs >= 5) {
                isTimeOut = true;
                logger.log(Level.INFO, "Migration is timed out. will start after sleep time");
            }
        }
        // Persists where this run stopped, and a value of 0 finishes the migration.
        updateColumn(lastNotificationID);
    }

    /**
     * To move long Notification description as attachment for a particular notification.
     */
    private void moveNotificationDescriptionAsAttachment(String desc, DataObject dataObject) throws Exception {
        // Stores the full description as an HTML attachment of the notification in the
        // Notifications module, created by the user whose first name is System. It then writes the
        // new ATTACHMENTID back into the NotificationToDesc row and saves it.
        logger.log(Level.FINE, "inside adding notification Description As Attachment");
        // The length counts the characters of desc and is passed to addAttachments as a string.
        Integer attLength = desc.length();
        String attModule = "Notifications";
        Criteria creatorCriteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", Criteria.EQUAL);
        Long attCreator = (Long) DBUtilities.getInstance().getResultObject("AaaUser", creatorCriteria, "USER_ID");
        Row notifyRow = dataObject.getRow("NotificationToDesc");
        logger.log(Level.FINE, "inside adding Notification Description As Attachment and workorderRow is " + notifyRow);
        Long attModID = (Long) notifyRow.get("NOTIFICATIONID");
        // The file name carries the current time to the second, in month, day, year, hour, minute,
        // second order.
        String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss").format(new Date().getTime());
        String fileName = NOTIFICATIONFILENAME + date + FILENAMEEXTENTION;
        AttachmentUtil.getInstance().tempFileCreationForRequest(desc, fileName, attModule, attModID);
        DataObject obj = AttachmentUtil.getInstance().addAttachments(fileName, attLength.toString(), attModule, attCreator, attModID, System.currentTimeMillis(), desc, true);
        Row sdeskdetails = obj.getFirstRow("SDeskAttachment");
        notifyRow.set("ATTACHMENTID", sdeskdetails.get("ATTACHMENTID"));
        dataObject.updateRow(notifyRow);
        ResourcesUtil.getInstance().update(dataObject);
    }

    /**
     * Writes the cursor under NotificationLastIndex; only a cursor of 0 goes on to completion and
     * schedule handling. Errors are printed and not rethrown.
     */
    private void updateColumn(Long lastNotificationID) throws Exception {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("NotificationLastIndex", "Last Index Cleaned and Moved", String.valueOf(lastNotificationID));
            if (ZERO.equals(lastNotificationID)) {
                setMigrationComplete();
                disableAntisamySchedule();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(java.util.logging.Level.INFO, "Exception in updateColumn.");
        }
    }

    private void disableAntisamySchedule() {
        DataObject disDO = null;
        Row row = null;
        // Finds the Task_Input row of the schedule named AntisamyNotificationSchedule through the
        // SCHEDULE_ID join, then writes that row back.
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Task_Input"));
        sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
        String[] joinCol1 = {"SCHEDULE_ID"};
        String[] joinCol2 = {"SCHEDULE_ID"};
        Join join = new Join("Task_Input", "Schedule", joinCol1, joinCol2, Join.INNER_JOIN);
        sq.addJoin(join);
        sq.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "AntisamyNotificationSchedule", Criteria.EQUAL, false));
        try {
            disDO = DataAccessUtil.getInstance().get(sq);
            row = disDO.getFirstRow("Task_Input");
            disDO.updateRow(row);
            ResourcesUtil.getInstance().update(disDO);
        } catch (Exception ex) {
            Logger.getLogger(AntisamyUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stores the isCompleted flag, suspends the AntisamyNotificationTemplate task, then deletes
     * the cursor entry; a failure at any step skips the later ones.
     */
    private void setMigrationComplete() {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("isCompleted", "AntisamyNotificationMigration", "true");
            AdminUtil.getInstance().suspendTask("AntisamyNotificationTemplate");
            logger.log(java.util.logging.Level.INFO, "AntisamyNotificationSchedule suspended is because all columns are processed");
            deleteEntries();
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception in setMigrationComplete.");
            e.printStackTrace();
        }
    }

    /**
     * Reads the saved cursor, returning 0 when the entry is missing or not a number.
     */
    private long getLastIndex() {
        long lastIndex = 0;
        try {
            lastIndex = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("NotificationLastIndex", "Last Index Cleaned and Moved"));
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception in getting Last Index");
            e.printStackTrace();
        }
        return lastIndex;
    }

    private void deleteEntries() {
        try {
            // Removes the GlobalConfig row whose PARAMETER is NotificationLastIndex, so a later
            // getLastIndex finds no entry and returns 0.
            Criteria deleteCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NotificationLastIndex", Criteria.EQUAL, false);
            ResourcesUtil.getInstance().delete(deleteCriteria);
            logger.log(Level.FINE, "The lastIndex entry in the globalconfig is deleted processing is completed");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
