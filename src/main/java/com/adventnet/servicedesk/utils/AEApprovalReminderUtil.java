/*
 * Manages reminder records for pending purchase-request approvals and the settings that switch
 * reminders on. Reminder rows in POApprovalReminder are keyed by the approval ID from
 * PurchaseApprovalDetails. updatePurchaseApprovalRemindTime creates or reschedules them for one
 * request and approval level, using a remind time from a reflectively loaded bridge, and
 * removePurchaseApprovalReminder deletes those tied to a request. Enablement is read from
 * GlobalConfig, either through GlobalConfigUtil or across all help desks, and the help-desk
 * results are cached under keys registered against the GlobalConfig table. scheduleDaily registers
 * a daily calendar schedule for the reminder workflow.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AEApprovalReminderUtil {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static AEApprovalReminderUtil apprRem = null;
    private Logger logger = Logger.getLogger(AEApprovalReminderUtil.class.getName());

    public AEApprovalReminderUtil() throws Exception {

    }

    public static AEApprovalReminderUtil getInstance() throws Exception {

        if (apprRem == null) {
            apprRem = new AEApprovalReminderUtil();
        }
        return apprRem;
    }

    /**
     * Returns true only when the ISENABLED parameter of the APPROVAL_REMINDER category equals
     * "true" exactly, case included. A missing value, any other text, or an exception during the
     * lookup gives false.
     */
    public boolean isApprovalReminderEnabled() {
        boolean isEnabled = false;
        try {
            String isEnabledR = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "APPROVAL_REMINDER");
            if (isEnabledR != null && "true".equals(isEnabledR)) {
                isEnabled = true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting settings of approvalreminder from globalconfig :{0} ", new Object[]{e});
        }
        return isEnabled;
    }

    /**
     * Deletes every POApprovalReminder row linked to the given request ID through PRLevelInfo and
     * PurchaseApprovalDetails. Exceptions are logged at INFO and not rethrown.
     */
    public void removePurchaseApprovalReminder(Long poID, String module) {
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
            sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"));
            sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"));

            Join join11 = null;
            Criteria c1 = null;

            // The join and the request filter are set only for "PurchaseRequest" (any case). For a
            // null or other module, nothing is removed.
            if (module != null) {
                if ("PurchaseRequest".equalsIgnoreCase(module)) {
                    join11 = new Join("PurchaseApprovalDetails", "PRLevelInfo", new String[]{"LEVELINFOID"}, new String[]{"LEVELINFOID"}, Join.INNER_JOIN);
                    c1 = new Criteria(Column.getColumn("PRLevelInfo", "REQUESTID"), poID, QueryConstants.EQUAL);
                }
            }
            if (join11 == null) {
                return;
            }
            sq.addJoin(join11);
            sq.setCriteria(c1);
            // Selecting the reminder columns, together with the inner join below, loads the
            // reminder rows into the DataObject so they can be deleted from it.
            sq.addSelectColumn(Column.getColumn("POApprovalReminder", "*"));

            Join join12 = new Join("PurchaseApprovalDetails", "POApprovalReminder", new String[]{"APPROVALID"}, new String[]{"POAPPROVALID"}, Join.INNER_JOIN);
            sq.addJoin(join12);
            DataObject dob = DataAccessUtil.getInstance().get(sq);
            // A null criteria marks all fetched POApprovalReminder rows for deletion. The change
            // is written to storage only by the update call that follows.
            dob.deleteRows("POApprovalReminder", (Criteria) null);
            ResourcesUtil.getInstance().update(dob);
           
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while removing entries in approvalreminder table :{0} ", new Object[]{ex});
        }
    }

    /**
     * For the given request and approval level, makes sure each matching approval has a reminder
     * row. A new row gets the computed remind time, and an existing row is rescheduled with its
     * count reset to zero. The remind time is computed once from the current clock and shared by
     * all rows in the loop.
     */
    public void updatePurchaseApprovalRemindTime(Long poID, Long approvalLevel, String module) {
        try {
            String tableName = "PRLevelInfo";
            String purchaseIDColumn = "REQUESTID";
    
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PurchaseApprovalDetails"));
            sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "APPROVALID"));
            sq.addSelectColumn(Column.getColumn("PurchaseApprovalDetails", "LEVELINFOID"));

            String[] levelInfoId = {"LEVELINFOID"};
            // These are left joins, but the criteria on REQUESTID and APPROVALLEVEL below keep
            // only rows that match both values.
            Join join11 = new Join("PurchaseApprovalDetails", tableName, levelInfoId, levelInfoId, Join.LEFT_JOIN);
            sq.addJoin(join11);
            Join levelInfo = new Join(tableName, "LevelInfo", levelInfoId, levelInfoId, Join.LEFT_JOIN);
            sq.addJoin(levelInfo);

            Criteria c1 = new Criteria(Column.getColumn(tableName, purchaseIDColumn), poID, QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("LevelInfo", "APPROVALLEVEL"), approvalLevel, QueryConstants.EQUAL);
            c1 = c1.and(c2);
            sq.setCriteria(c1);
            DataObject appDo = DataAccessUtil.getInstance().get(sq);
            Long approvalRemindTime = getApprovalRemindTime(System.currentTimeMillis());
        
            Iterator itr = appDo.getRows("PurchaseApprovalDetails");
        
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long approvalId = (Long) row.get("APPROVALID");
                // One lookup query per approval decides between insert and update. Each insert is
                // committed on its own through a fresh WritableDataObject.
                if (!isApprovalIdExist(approvalId)) {
                    WritableDataObject wDO = new WritableDataObject();
                    Row newRow = new Row("POApprovalReminder");
                    newRow.set("POAPPROVALID", approvalId);
                    newRow.set("APPR_REMIND_TIME", approvalRemindTime);
                    wDO.addRow(newRow);
                    ResourcesUtil.getInstance().add(wDO);
                } else {
                    // Existing reminder: reschedule it and reset its count
                    UpdateQueryImpl up = new UpdateQueryImpl("POApprovalReminder");
                    Criteria c = new Criteria(Column.getColumn("POApprovalReminder", "POAPPROVALID"), approvalId, QueryConstants.EQUAL);
                    up.setCriteria(c);
                    up.setUpdateColumn("APPR_REMIND_TIME", approvalRemindTime);
                    up.setUpdateColumn("REMINDER_COUNT", 0L);
                    ResourcesUtil.getInstance().update(up);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating approval remind time for purchase", e);
        }
    }

    /**
     * True when at least one POApprovalReminder row has this POAPPROVALID. Exceptions from the
     * query reach the caller.
     */
    public boolean isApprovalIdExist(Long approvalid) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("POApprovalReminder"));
        sq.addSelectColumn(Column.getColumn("POApprovalReminder", "*"));
        Criteria c = new Criteria(Column.getColumn("POApprovalReminder", "POAPPROVALID"), approvalid, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (dob != null && !dob.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Passes sentTime and a null second argument to the bridge. If the class cannot be loaded or
     * the call fails, the exception is logged and null is returned.
     */
    public Long getApprovalRemindTime(Long sentTime) {
        Long approvalRemindTime = null;
        try {
            // Bridge implementation is loaded reflectively
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            approvalRemindTime = sdpBridge.getApprovalReminderTime(sentTime, null);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting Approval remind time :{0} ", new Object[]{ex});
        }
        return approvalRemindTime;
    }

    /**
     * Builds properties for a Daily schedule of the ApprovalReminderTemplate workflow, starting
     * today at the given hour and minute, and returns whatever addSchedule produces.
     */
    public DataObject scheduleDaily(String scheduleName, Integer hours, Integer minutes) throws Exception {

        // Today's date in dd-MM-yyyy form is split back into day, month and year by the
        // CalendarScheduler helpers below.
        String date = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        Properties prop = new Properties();
        prop.put("workflowName", "ApprovalReminderTemplate");
        prop.put("scheduleType", "Daily");
        prop.put("scheduleName", scheduleName);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(hours, minutes));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        prop.put("isTransactionRequired", false);
        CalendarScheduler scheduler = new CalendarScheduler();
        return scheduler.addSchedule(prop);
    }

    /**
     * Returns the IDs of help desks whose ISENABLED value is "true" and that are not retired,
     * serving the list from cache when it is present. After an exception, the method returns
     * whatever list helpDeskId held at that point.
     */
    public ArrayList getApprovalRemEnabledHelpDesks() {
        ArrayList helpDeskId = new ArrayList();
        try {
            helpDeskId = (ArrayList) CacheUtil.getFromCache("APPROVAL_REMINDER_CONFIG");
            if (helpDeskId == null) {
                helpDeskId = new ArrayList();
                DataObject dob = getApprovalReminderConfig();
                // getRows with this criteria filters the all-help-desk DataObject in memory,
                // keeping only the ISENABLED parameter rows.
                Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "ISENABLED", QueryConstants.EQUAL);
                Iterator rowItr = dob.getRows("GlobalConfig", crit);
                while (rowItr.hasNext()) {
                    Row configRow = (Row) rowItr.next();
                    if("true".equals(configRow.get("PARAMVALUE"))){
                        Long portalID = (Long) configRow.get("HELPDESKID");
                        if(!MDHSettings.getInstance().isRetiredHelpdesk(portalID)){
                            helpDeskId.add(portalID);
                        }
                    }
                }

                List tableNames = new ArrayList();
                tableNames.add("GlobalConfig");
                // The list is cached with GlobalConfig as its table name, like the DataObject it
                // was built from.
                CacheUtil.addToCache("APPROVAL_REMINDER_CONFIG", helpDeskId, tableNames);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception occurs while updating approval reminder configuration ## ", ex.getMessage());
        }
        return helpDeskId;
    }

    /**
     * Loads the APPROVAL_REMINDER GlobalConfig rows across all help desks and caches the
     * DataObject. Later calls return the cached object for as long as the cache holds it.
     * Exceptions from the load reach the caller.
     */
    public DataObject getApprovalReminderConfig() throws Exception {
        DataObject dob = (DataObject) CacheUtil.getFromCache("APPROVAL_REMINDER_CONFIG_DO");

        if (dob == null) {
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "APPROVAL_REMINDER", QueryConstants.EQUAL);
            dob = MDHSettings.getInstance().getAllHelpdeskData("GlobalConfig", cri);

            List tableNames = new ArrayList();
            tableNames.add("GlobalConfig");
            CacheUtil.addToCache("APPROVAL_REMINDER_CONFIG_DO", dob, tableNames);
        }
        return dob;
    }
}
