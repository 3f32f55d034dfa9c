/*
 * Deletes aged housekeeping data from the service desk database in one pass started by
 * executeCleanupAction. That pass runs only when the cached GlobalConfig conversation-migration
 * flag is not "false". It suspends the calling thread's transaction, then runs each purge step in
 * its own try block, so a failing step is logged and the later steps still run. The recent-items,
 * session, audit, error-log and task-reminder steps first read MIN, MAX and COUNT of the table's
 * key, then delete in ID windows of 100, each window in its own user transaction. Other steps
 * purge by fixed ages. When a stability setting is "true", a final step deletes system-sent
 * notifications of closed requests in batches of 100 and removes archived notification HTML files.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Status;
import javax.transaction.Transaction;

public class CleanupUtil {

    private static Logger logger = Logger.getLogger(CleanupUtil.class
            .getName());

    /**
     * Shared instance created lazily by getInstance; the class has no instance fields, so every
     * caller shares this one stateless object.
     */
    private static CleanupUtil cleanupUtil = null;

    // Recent items Variables

    public static final String RI_MAXIMUM_ID = "RI_MAXIMUM_ID";
    /**
     * Map keys and column aliases for the single aggregate row built by
     * getRecentItemsDataStatistics; getScheduleDataStatistics reuses the same three keys for
     * Schedule IDs.
     */
    public static final String RI_MINIMUN_ID = "RI_MINIMUN_ID";
    public static final String RI_COUNT = "RI_COUNT";
    /**
     * Width of each ID window deleted per transaction by the batch loops; with 100, IDs 1005 to
     * 1250 are processed in windows starting at 1005, 1105 and 1205.
     */
    public static final int RI_DELETE_RANGE = 100;
    public static final int SCHEDULE_DELETE_RANGE = 100;
    /**
     * Caps in days that getCleanUpLimitFromDB applies to a stored retention value. A stored
     * recent-items limit of 90 becomes 60, and a session or error-log limit of 500 becomes 365.
     */
    public static final int RI_MAX_CLEANUP_RANGE = 60;
    public static final int ACCSESSION_MAX_CLEANUP_RANGE = 365;
    public static final int ERRORLOG_MAX_CLEANUP_RANGE = 365;
    /**
     * Floor in days for a positive session retention: a stored 3 is raised to 7, while 0 and
     * negative values pass through unchanged.
     */
    public static final int ACCSESSION_MIN_CLEANUP_RANGE = 7;
    /**
     * Window widths for the audit-record, session and error-log batch loops.
     */
    public static final int AUDITRECORDS_DELETE_RANGE = 100;
    public static final int ACCSESSION_DELETE_RANGE = 100;
    public static final int ERRORLOG_DELETE_RANGE = 100;

    public static final String YEAR = "YEAR";
    public static final String MONTH = "MONTH";
    public static final String DATE = "DATE";

    /**
     * Action names passed to getCleanUpLimitFromDB; each selects which GlobalConfig parameter is
     * read and which cap applies.
     */
    public static final String STRING_RECENTITEMS = "RECENTITEMS";
    public static final String STRING_ACCSESSION = "ACCSESSION";
    public static final String STRING_AUDITRECORD = "AUDITRECORD";
    public static final String STRING_ERRORLOG = "ERRORLOG";

    public static final String STRING_ACCSESSION_STATUS_CLOSED = "CLOSED";

    /**
     * Keys and aliases for the MIN, MAX and COUNT of AuditRecord.AUDITID returned by
     * getAuditRecordDataStatistics.
     */
    public static final String AUDIT_MINIMUN_ID = "AUDIT_MINIMUN_ID";
    public static final String AUDIT_MAXIMUM_ID = "AUDIT_MAXIMUM_ID";
    public static final String AUDIT_COUNT = "AUDIT_COUNT";

    /**
     * Keys and aliases for the MIN, MAX and COUNT of AaaAccSession.SESSION_ID returned by
     * getAccSessionDataStatistics.
     */
    public static final String SESSION_MINIMUN_ID = "SESSION_MINIMUN_ID";
    public static final String SESSION_MAXIMUM_ID = "SESSION_MAXIMUM_ID";
    public static final String SESSION_COUNT = "SESSION_COUNT";

    /**
     * Keys and aliases for the MIN, MAX and COUNT of ErrorLog.ERRORLOGID returned by
     * getErrorLogDataStatistics.
     */
    public static final String ERRORLOG_MAXIMUM_ID = "ERRORLOG_MAXIMUM_ID";
    public static final String ERRORLOG_MINIMUN_ID = "ERRORLOG_MINIMUN_ID";
    public static final String ERRORLOG_COUNT = "ERRORLOG_COUNT";

    /**
     * Batch size for deleteNotifications; notification IDs are deleted through IN lists of at most
     * this many per transaction.
     */
    public static final int SYSTEM_NOTIFICATION_DELETE_RANGE = 100;
    public static final int SYSTEM_NOTIFICATION_DELETE_MAX = 100000;

    /**
     * Lazy singleton; the method is synchronized so that concurrent first calls still create only
     * one instance.
     */
    public static synchronized CleanupUtil getInstance() throws Exception {
        if (cleanupUtil == null) {
            cleanupUtil = new CleanupUtil();
        }
        return cleanupUtil;
    }

    /**
     * Determines whether the clean up activity can proceed or not based on the conversation migration parameter.
     *
     * @return false if the conversation migration is recorded as not completed, true otherwise
     */
    public boolean canCleanUpProceed() {
        // Starts as true, so cleanup runs when the config row is missing, when its value is null,
        // or when the lookup throws.
        boolean canProceed = true;
        try {

            // Reads the cached GlobalConfig data object instead of querying the table.
            DataObject dObj = ServiceDeskUtil.getInstance().getGlobalConfigCache();

            // Both conditions use LIKE with literal text and no wildcards, matching the category
            // and parameter names; they are ANDed before the row lookup.
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CONVERSATION_MIGRATION",
                    QueryConstants.LIKE, false);
            Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_CONVERSATION_MIGRATION_COMPLETED",
                    QueryConstants.LIKE, false);

            c1     = c1.and(c2);

            logger.log(Level.INFO, "Criteria is : {0}", c1);

            Row row = dObj.getRow("GlobalConfig", c1);

            logger.log(Level.INFO, "Row is : {0}", row);

            // Only the text "false", in any letter case, blocks cleanup; any other value, such as
            // "no" or "0", lets it proceed.
            if(row != null){

                String value = (String) row.get("PARAMVALUE");

                if(value != null && value.equalsIgnoreCase("false")){

                    canProceed = false;
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception while trying to check conversation migration completion.", e);

        }
        return canProceed;
    }

    public void executeCleanupAction() {
        // This check gates the whole run; when it fails, no step runs and the current transaction
        // is never suspended.
        if(!canCleanUpProceed()){

            logger.log(Level.INFO, "Conversation migration is not completed. "
                    + " Hence NOT going to proceed with clean up activity.");
            return;
        }else{
            logger.log(Level.INFO, "Conversation migration is completed. "
                    + " Hence going to proceed with clean up activity.");
        }
        Transaction txn = null;
        try {

            // Suspends the transaction bound to this thread so that each step can begin and commit
            // its own short user transactions. The returned handle is kept so the finally block
            // can resume it.
            txn = ResourcesUtil.getInstance().getUserTransaction().suspend();

            logger.log(Level.INFO, "WorkEngine's Default Transaction suspended.");

            // Each step has its own try block. A failure is printed and recorded in the system
            // log, and the next step still runs.
            try {
                cleanRecentItems();
            } catch (Exception ex) {
                ex.printStackTrace();

                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                            "Exception occured while cleaning recent items data.", "", 2, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            // This catch only writes a system-log entry. The method also records its own entry
            // before rethrowing, so a failure here yields two entries.
            try {
				cleaningCompletedTaskRemindarSchedule();

			} catch (Exception ex) {
				try {
                    ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                            "Exception accured while cleaning task remindar completed schedule", "", 2, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}

            // Session cleanup is skipped inside the method when its configured limit is negative.
            try {
                cleanAaaAccSsssion();
            } catch (Exception ex) {
                ex.printStackTrace();

                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                            "Exception occured while cleaning aaaaccsession data.", "", 2, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Audit cleanup is skipped inside the method unless its boolean flag is set.
            try {
                cleanAuditRecords();
            } catch (Exception ex) {
                ex.printStackTrace();

                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                            "Exception occured while cleaning audit records data.", "", 2, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                cleanErrorLogs();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                            "Exception occured while cleaning error logs data.", "", 2, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Dynamic notifications are purged on every run, with no config check.
            try {
                cleanDynamicNotifications();
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                            "Exception occured while cleaning dynamic notifications data.", "", 2,
                            1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // cleanTrash catches all exceptions itself, so this catch only sees errors that are
            // not Exceptions.
            try {
            	cleanTrash();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The step runs only when the ISENABLED value for CleanClosedWOSystemNotification
                // is exactly "true", compared case-sensitively.
                String isCleanWoSysNotificationEnabled = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED","CleanClosedWOSystemNotification");
                
			    if(isCleanWoSysNotificationEnabled != null && "true".equals(isCleanWoSysNotificationEnabled)) {
			    	cleanClosedWOSystemNotification();
			    }
			    
            } catch (Exception ex) {
                // The system-log call in this catch is not wrapped in its own try. If it throws,
                // the outer catch handles it and the logger line below is skipped.
                ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                        "Exception occured while removing system generated closed notification of Active / archive request.","", 2, 1);
                logger.log(Level.INFO,
                        "Exception occured while removing system generated closed notification of Active / archive request :  {0}",
                        ex);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Resuming is attempted whether or not any step failed; a resume failure is only
                // printed.
                ResourcesUtil.getInstance().getUserTransaction().resume(txn);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            logger.log(Level.INFO, "WorkEngine's Default Transaction resumes.");
        }

    }
    
    public void cleaningCompletedTaskRemindarSchedule() throws Exception {
		Connection conn = null;
    	Statement stmt = null;
		try {
			// Uses a raw JDBC connection and statement because the delete is a literal SQL string
			// with a subquery and a join. Both are released in the finally block.
			conn = DBUtilities.getInstance().getConnection("Clean task reminder completed schedule");
			stmt = conn.createStatement();
			logger.log(Level.INFO, "Going to Clean completed task reminder schedule");
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                    "CleanUp is started for the completed task reminder schedule.", "", 2, 4);
            
            int riCount = 0;
            long riMinId = 0l;
            long riMaxId = 0l;
            
            Criteria scheduleCriteria = getCriteriaForSchedule();

            // The statistics come from Schedule inner-joined to Task_Input and TaskDetailsReminder
            // under the null SCHEDULE_TIME condition; the count is read but only the minimum and
            // maximum drive the loop.
            HashMap riDataMap = getScheduleDataStatistics(scheduleCriteria);
            
            if (riDataMap.containsKey(RI_COUNT)) {
                riCount = ((Integer) riDataMap.get(RI_COUNT)).intValue();
            }
            if (riDataMap.containsKey(RI_MINIMUN_ID)) {
            	// SQL MIN over no rows is null, so a null minimum means nothing matched and the
            	// method returns without deleting or writing the success log.
            	if(riDataMap.get(RI_MINIMUN_ID) == null){
            		logger.log(Level.INFO, "Neither the task reminder schedule is completed , So returning");
            		return;
            	}
                riMinId = ((Long) riDataMap.get(RI_MINIMUN_ID)).longValue();
            }
            if (riDataMap.containsKey(RI_MAXIMUM_ID)) {
                riMaxId = ((Long) riDataMap.get(RI_MAXIMUM_ID)).longValue();
            }
            
            
            // The loop counter i only counts passes; riMinId, advanced at the end of each pass,
            // gives each window its lower bound. With a minimum of 10 and a maximum of 250,
            // windows start at 10, 110 and 210.
            for (long i = riMinId; i <= riMaxId; i += SCHEDULE_DELETE_RANGE) {
               
            	// The window bounds are long values concatenated into the SQL text. The subquery
            	// picks schedule IDs of Task_Input rows in the window whose schedule_time is null,
            	// left-joined to taskdetailsreminder.
            	String strQuery =  "delete from schedule where schedule_id in (select ti.schedule_id from task_input ti left join taskdetailsreminder tds on tds.instance_id=ti.instance_id where ti.schedule_time is null and (ti.schedule_id>="
            	                   +riMinId+" and ti.schedule_id<="+(riMinId+SCHEDULE_DELETE_RANGE)+"))" ;
            	try {
                    // Each window is its own transaction; a failing window is printed and rolled
                    // back, and the loop continues with the next window.
                    ResourcesUtil.getInstance().getUserTransaction().begin();
                    stmt.execute(strQuery);
                    ResourcesUtil.getInstance().getUserTransaction().commit();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Rollback is attempted only when a transaction is still associated with the
                    // thread, because UserTransaction.rollback throws when there is none.
                    if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                        ResourcesUtil.getInstance().getUserTransaction().rollback();
                    }
                }
                riMinId += SCHEDULE_DELETE_RANGE;
            }	
		} catch (Exception e) {
			// A failure outside the per-window handling, such as getting the connection or the
			// statistics, is recorded in the system log and rethrown to executeCleanupAction after
			// the finally block closes the resources.
			try{
                ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                        "Exception occured while cleaning completed task reminder schedule.", "", 2, 1);
            }catch(Exception ex){
                ex.printStackTrace();
            }
			throw e;
		}finally {
			// The statement is closed before the connection is returned. The success messages
			// after the finally block are reached only when nothing was thrown.
			if(stmt != null){
				stmt.close();	
            }
            DBUtilities.getInstance().closeConnection(conn);
		}
		logger.log(Level.INFO, "Task reminder cleaing schedule is completed successfully");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                "Task reminder completed schedule information is cleaned successfully.", "", 2, 4);

	}

    /**
     * Runs one aggregate query over the RecentItems rows matching dateCriteria and returns MAX,
     * MIN and COUNT of ITEMID under the RI_* keys. An empty map is returned when the table model
     * is null.
     */
    public HashMap getRecentItemsDataStatistics(Criteria dateCriteria) throws Exception {
        HashMap riDataMap = new HashMap();

        SelectQuery riQuery = new SelectQueryImpl(Table.getTable("RecentItems"));

        // Aliases set here are the same strings used as map keys, so the query columns and the map
        // entries line up by name.
        Column maxRIColumn = Column.getColumn("RecentItems", "ITEMID").maximum();
        maxRIColumn.setColumnAlias(RI_MAXIMUM_ID);
        Column minRIColumn = Column.getColumn("RecentItems", "ITEMID").minimum();
        minRIColumn.setColumnAlias(RI_MINIMUN_ID);
        Column riCountColumn = Column.getColumn("RecentItems", "ITEMID").count();
        riCountColumn.setColumnAlias(RI_COUNT);

        riQuery.addSelectColumn(maxRIColumn);
        riQuery.addSelectColumn(minRIColumn);
        riQuery.addSelectColumn(riCountColumn);
        riQuery.setCriteria(dateCriteria);

        CVTableModelImpl riCVModel = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(riQuery);

        // The aggregate gives a single row whose columns follow the select order: 0 is the
        // maximum, 1 the minimum and 2 the count. A read or cast failure is printed, and the map
        // keeps only the entries put before it.
        if (riCVModel != null) {
            try {
                riDataMap.put(RI_MAXIMUM_ID, (Long) riCVModel.getValueAt(0, 0));
                riDataMap.put(RI_MINIMUN_ID, (Long) riCVModel.getValueAt(0, 1));
                riDataMap.put(RI_COUNT, (Integer) riCVModel.getValueAt(0, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return riDataMap;
    }

    /**
     * Matches recent items whose DATE is before midnight of the day that lies the configured
     * number of days back.
     */
    public Criteria getDateCriteriaForRI() throws Exception {
        Long timeInMillis = getCleanupDateInLong(getCleanUpLimitFromDB(STRING_RECENTITEMS));
        Criteria returnCrit = new Criteria(Column.getColumn("RecentItems", "DATE"), timeInMillis, QueryConstants.LESS_THAN);
        return returnCrit;
    }

    /**
     * Returns local midnight of the day cleanUpLimit days before today as epoch milliseconds.
     */
    public Long getCleanupDateInLong(final int cleanUpLimit) throws Exception {
        GregorianCalendar gCal = new GregorianCalendar();
        int year = gCal.get(GregorianCalendar.YEAR);
        int month = gCal.get(GregorianCalendar.MONTH);
        int date = gCal.get(GregorianCalendar.DAY_OF_MONTH);

        // Only the day of month is reduced. GregorianCalendar is lenient by default, so an
        // out-of-range day rolls back into earlier months: on 5 March with a limit of 30, the day
        // becomes -25, which normalises to 3 February in a non-leap year.
        date -= cleanUpLimit;

        // Building the calendar from year, month and day alone leaves the time at 00:00, so the
        // cut-off is the start of that day rather than the current time.
        gCal = new GregorianCalendar(year, month, date);
        Long timeInMillis = gCal.getTimeInMillis();

        return timeInMillis;
    }

    /**
     * Returns the retention in days for action, read from the cached GlobalConfig row with
     * CATEGORY CLEANUP_TASK and the action's PARAMETER. It returns -1 when the cache is empty or
     * no row matches, and callers treat a negative result as disabled.
     */
    public int getCleanUpLimitFromDB(String action) throws Exception {
        int timeLimit = -1;
        DataObject globalConfigCacheDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria catergoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CLEANUP_TASK", QueryConstants.EQUAL);
        Criteria parameterCriteria = null;
        if (action.equals(STRING_RECENTITEMS)) {
            parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP_RI_LIMIT", QueryConstants.EQUAL);
        } else if (action.equals(STRING_ACCSESSION)) {
            parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP_ACC_SESSION_LIMIT", QueryConstants.EQUAL);
        } else if (action.equals(STRING_ERRORLOG)) {
            parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP_ERROR_LOG_LIMIT", QueryConstants.EQUAL);
        }

        // An empty cache skips the lookup entirely and leaves the result at -1.
        if (!globalConfigCacheDO.isEmpty()) {
            Criteria globalConfigCriteria = catergoryCriteria.and(parameterCriteria);
            Row gcRow = globalConfigCacheDO.getRow("GlobalConfig", globalConfigCriteria);
            if (gcRow != null) {
                // PARAMVALUE is stored as text. A non-numeric value makes Integer.parseInt throw
                // NumberFormatException, which propagates to the cleanup step that asked for the
                // limit.
                timeLimit = Integer.parseInt((String) gcRow.get("PARAMVALUE"));
            }
        }

        // Caps apply per action after the lookup, so a stored 90 for RECENTITEMS returns 60; the
        // -1 default is never raised by these caps.
        if (action.equals(STRING_RECENTITEMS) && (timeLimit > RI_MAX_CLEANUP_RANGE)) {
            timeLimit = RI_MAX_CLEANUP_RANGE;
        }

        if (action.equals(STRING_ACCSESSION) && (timeLimit > ACCSESSION_MAX_CLEANUP_RANGE)) {
            timeLimit = ACCSESSION_MAX_CLEANUP_RANGE;
        }

        if (action.equals(STRING_ERRORLOG) && (timeLimit > ERRORLOG_MAX_CLEANUP_RANGE)) {
            timeLimit = ERRORLOG_MAX_CLEANUP_RANGE;
        }

        // Enforce a minimum retention period for session records.
        if (action.equals(STRING_ACCSESSION) && timeLimit > 0 && timeLimit < ACCSESSION_MIN_CLEANUP_RANGE) {
            timeLimit = ACCSESSION_MIN_CLEANUP_RANGE;
        }



        return timeLimit;
    }

    /**
     * Deletes AaaAccSession rows opened before the retention cut-off in SESSION_ID windows of 100,
     * each in its own transaction. It returns early when the limit is negative or when no rows are
     * older than the cut-off.
     */
    public void cleanAaaAccSsssion() throws Exception {

        // The limit is read here and again inside getCriteriaForAccSession; both reads come from
        // the same cached config.
        if (getCleanUpLimitFromDB(STRING_ACCSESSION) < 0) {
            logger.log(Level.INFO, "AaaAccSession tables Cleaning schedule is disabled");
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                    "AaaAccSession tables Cleaning schedule is disabled.", "", 2, 4);
            return;
        }

        int sessionCount = 0;
        long sessionMinId = 0l;
        long sessionMaxId = 0l;
        logger.log(Level.INFO, "Going to Clean AaaAccSession tables data");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Process for cleaning AaaAccSession tables data is started.",
                "", 2, 4);
        // The OPENTIME cut-off is built once and reused for the statistics query and, ANDed with
        // each window, for the deletes, so only old rows inside a window are removed.
        Criteria accSessionCriteria = getCriteriaForAccSession();
        logger.log(Level.INFO, "Criteria for cleaning aaaaccsession table is  " + accSessionCriteria);

        // Minimum and maximum are taken only over rows older than the cut-off, so the loop spans
        // just the IDs of old sessions.
        HashMap sessionDataMap = getAccSessionDataStatistics(accSessionCriteria);

        if (sessionDataMap.containsKey(SESSION_COUNT)) {
            sessionCount = ((Integer) sessionDataMap.get(SESSION_COUNT)).intValue();
        }
        if (sessionDataMap.containsKey(SESSION_MINIMUN_ID)) {
            // A null minimum means no session is old enough; the method returns without writing
            // the success log.
            if (sessionDataMap.get(SESSION_MINIMUN_ID) == null) {
                return;
            }
            sessionMinId = ((Long) sessionDataMap.get(SESSION_MINIMUN_ID)).longValue();
        }
        if (sessionDataMap.containsKey(SESSION_MAXIMUM_ID)) {
            sessionMaxId = ((Long) sessionDataMap.get(SESSION_MAXIMUM_ID)).longValue();
        }


        // sessionMinId advances with i, giving each window its lower bound. With a minimum of 2001
        // and a maximum of 2150, the windows are [2001, 2101) and [2101, 2201).
        for (long i = sessionMinId; i <= sessionMaxId; i += ACCSESSION_DELETE_RANGE) {
            Criteria sessionMinRangeCriteria = new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionMinId,
                    QueryConstants.GREATER_EQUAL);
            Criteria sessionMaxRangeCriteria = new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionMinId + AUDITRECORDS_DELETE_RANGE,
                    QueryConstants.LESS_THAN);

            Criteria sessionRange = sessionMinRangeCriteria.and(sessionMaxRangeCriteria);

            Criteria sessionCriteria = accSessionCriteria.and(sessionRange);

            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // The criteria combine the age cut-off with the ID window, so newer sessions whose
                // IDs fall inside the window stay.
                ResourcesUtil.getInstance().delete(sessionCriteria);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            sessionMinId += ACCSESSION_DELETE_RANGE;
        }
        logger.log(Level.INFO, "AaaAccSession tables data cleaned successfully");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "AaaAccSession tables data is cleaned successfully.", "",
                2, 4);
    }

    /**
     * Sessions whose OPENTIME is before local midnight of the day that many days back; with the
     * floor of 7, only sessions opened before the start of the day a week ago match.
     */
    public Criteria getCriteriaForAccSession() throws Exception {
        Long timeInMillis = getCleanupDateInLong(getCleanUpLimitFromDB(STRING_ACCSESSION));
        Criteria openTimeCriteria = new Criteria(Column.getColumn("AaaAccSession", "OPENTIME"), timeInMillis, QueryConstants.LESS_THAN);

        return openTimeCriteria;
    }

    /**
     * Same aggregate as the other statistics methods, over AaaAccSession rows matching
     * sessionCriteria, with MAX, MIN and COUNT of SESSION_ID under the SESSION_* keys.
     */
    public HashMap getAccSessionDataStatistics(Criteria sessionCriteria) throws Exception {
        HashMap sessionDataMap = new HashMap();

        SelectQuery sessionQuery = new SelectQueryImpl(Table.getTable("AaaAccSession"));

        Column maxSessionIdColumn = Column.getColumn("AaaAccSession", "SESSION_ID").maximum();
        maxSessionIdColumn.setColumnAlias(SESSION_MAXIMUM_ID);
        Column minSessionIdColumn = Column.getColumn("AaaAccSession", "SESSION_ID").minimum();
        minSessionIdColumn.setColumnAlias(SESSION_MINIMUN_ID);
        Column sessionRecordCountColumn = Column.getColumn("AaaAccSession", "SESSION_ID").count();
        sessionRecordCountColumn.setColumnAlias(SESSION_COUNT);

        sessionQuery.addSelectColumn(maxSessionIdColumn);
        sessionQuery.addSelectColumn(minSessionIdColumn);
        sessionQuery.addSelectColumn(sessionRecordCountColumn);
        sessionQuery.setCriteria(sessionCriteria);

        CVTableModelImpl sessionCVModel = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(sessionQuery);

        if (sessionCVModel != null) {
            try {
                sessionDataMap.put(SESSION_MAXIMUM_ID, (Long) sessionCVModel.getValueAt(0, 0));
                sessionDataMap.put(SESSION_MINIMUN_ID, (Long) sessionCVModel.getValueAt(0, 1));
                sessionDataMap.put(SESSION_COUNT, (Integer) sessionCVModel.getValueAt(0, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sessionDataMap;
    }

    /**
     * Deletes AuditRecord rows in AUDITID windows of 100, each in its own transaction. Unlike the
     * other windowed steps, it is gated by the boolean flag CAN_CLEANUP_AUDIT_RECORD rather than
     * by a day limit.
     */
    public void cleanAuditRecords() throws Exception {

        // The flag is off unless the cached config holds "true" for it, so by default this step
        // only logs that it is disabled.
        if (!isAuditRecordCleanupEnabled()) {
            logger.log(Level.INFO, "Audit Record tables Cleaning schedule is disabled");
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                    "Audit Record tables Cleaning schedule is disabled.", "", 2, 4);
            return;
        }

        int auditCount = 0;
        long auditMinId = 0l;
        long auditMaxId = 0l;
        logger.log(Level.INFO, "Going to Clean Audit Record tables data");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Process for cleaning Audit Record tables data is started.",
                "", 2, 4);

        // The statistics query sets no criteria, so the ID span covers every row in AuditRecord.
        HashMap auditDataMap = getAuditRecordDataStatistics();

        if (auditDataMap.containsKey(AUDIT_COUNT)) {
            auditCount = ((Integer) auditDataMap.get(AUDIT_COUNT)).intValue();
        }
        if (auditDataMap.containsKey(AUDIT_MINIMUN_ID)) {
            if (auditDataMap.get(AUDIT_MINIMUN_ID) == null) {
                return;
            }
            auditMinId = ((Long) auditDataMap.get(AUDIT_MINIMUN_ID)).longValue();
        }
        if (auditDataMap.containsKey(AUDIT_MAXIMUM_ID)) {
            auditMaxId = ((Long) auditDataMap.get(AUDIT_MAXIMUM_ID)).longValue();
        }



        // auditMinId advances with i. Each pass deletes [auditMinId, auditMinId + 100), using only
        // the AUDITID range as criteria.
        for (long i = auditMinId; i <= auditMaxId; i += AUDITRECORDS_DELETE_RANGE) {
            Criteria auditMinRangeCriteria = new Criteria(Column.getColumn("AuditRecord", "AUDITID"), auditMinId,
                    QueryConstants.GREATER_EQUAL);
            Criteria auditMaxRangeCriteria = new Criteria(Column.getColumn("AuditRecord", "AUDITID"), auditMinId + AUDITRECORDS_DELETE_RANGE,
                    QueryConstants.LESS_THAN);


            Criteria auditRange = auditMinRangeCriteria.and(auditMaxRangeCriteria);

            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // The delete goes through DataAccessUtil, while the session, error-log and
                // recent-items deletes go through ResourcesUtil.
                DataAccessUtil.getInstance().delete(auditRange);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            auditMinId += AUDITRECORDS_DELETE_RANGE;
        }
        logger.log(Level.INFO, "Audit Record tables cleaned successfully");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Audit Record tables data is cleaned successfully.", "",
                2, 4);
    }

    /**
     * Aggregates MAX, MIN and COUNT of AUDITID over the whole AuditRecord table, since no criteria
     * are set, and stores them under the AUDIT_* keys.
     */
    public HashMap getAuditRecordDataStatistics() throws Exception {
        HashMap auditDataMap = new HashMap();

        SelectQuery auditQuery = new SelectQueryImpl(Table.getTable("AuditRecord"));

        Column maxAuditIdColumn = Column.getColumn("AuditRecord", "AUDITID").maximum();
        maxAuditIdColumn.setColumnAlias(AUDIT_MAXIMUM_ID);
        Column minAuditIdColumn = Column.getColumn("AuditRecord", "AUDITID").minimum();
        minAuditIdColumn.setColumnAlias(AUDIT_MINIMUN_ID);
        Column auditRecordCountColumn = Column.getColumn("AuditRecord", "AUDITID").count();
        auditRecordCountColumn.setColumnAlias(AUDIT_COUNT);

        auditQuery.addSelectColumn(maxAuditIdColumn);
        auditQuery.addSelectColumn(minAuditIdColumn);
        auditQuery.addSelectColumn(auditRecordCountColumn);

        CVTableModelImpl auditCVModel = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(auditQuery);

        if (auditCVModel != null) {
            try {
                auditDataMap.put(AUDIT_MAXIMUM_ID, (Long) auditCVModel.getValueAt(0, 0));
                auditDataMap.put(AUDIT_MINIMUN_ID, (Long) auditCVModel.getValueAt(0, 1));
                auditDataMap.put(AUDIT_COUNT, (Integer) auditCVModel.getValueAt(0, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return auditDataMap;
    }

    /**
     * Reads CAN_CLEANUP_AUDIT_RECORD under CLEANUP_TASK from the cached GlobalConfig. An empty
     * cache or a missing row leaves the result false.
     */
    public boolean isAuditRecordCleanupEnabled() throws Exception {
        boolean isEnabled = false;

        DataObject globalConfigCacheDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria catergoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "CLEANUP_TASK", QueryConstants.EQUAL);
        Criteria parameterCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CAN_CLEANUP_AUDIT_RECORD",
                QueryConstants.EQUAL);

        if (!globalConfigCacheDO.isEmpty()) {
            Criteria globalConfigCriteria = catergoryCriteria.and(parameterCriteria);
            Row gcRow = globalConfigCacheDO.getRow("GlobalConfig", globalConfigCriteria);
            if (gcRow != null) {
                // Boolean.parseBoolean returns true only for "true" in any case, so "yes", "1" or
                // null keep the cleanup off.
                isEnabled = Boolean.parseBoolean((String) gcRow.get("PARAMVALUE"));
            }
        }
        return isEnabled;
    }

    /**
     * Deletes ErrorLog rows older than the retention cut-off and not of TYPE "Error", together
     * with their attachments, in ERRORLOGID windows of 100. It returns early when the limit is
     * negative or when nothing matches.
     */
    public void cleanErrorLogs() throws Exception {

        if (getCleanUpLimitFromDB(STRING_ERRORLOG) < 0) {
            logger.log(Level.INFO, "ErrorLog tables Cleaning schedule is disabled");
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                    "ErrorLog tables Cleaning schedule is disabled.", "", 2, 4);
            return;
        }

        int errorCount = 0;
        long errorMinId = 0l;
        long errorMaxId = 0l;
        logger.log(Level.INFO, "Going to Clean ErrorLog table data");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Process for cleaning ErrorLog table data is started.", "",
                2, 4);
        // The criteria pair the OCCURREDTIME cut-off with TYPE not equal to "Error", so entries of
        // type Error are kept whatever their age.
        Criteria errorLogCriteria = getCriteriaForErrorLog();
        logger.log(Level.INFO, "Criteria for cleaning errorlog table is " + errorLogCriteria);

        HashMap errorDataMap = getErrorLogDataStatistics(errorLogCriteria);

        if (errorDataMap.containsKey(ERRORLOG_COUNT)) {
            errorCount = ((Integer) errorDataMap.get(ERRORLOG_COUNT)).intValue();
        }
        if (errorDataMap.containsKey(ERRORLOG_MINIMUN_ID)) {
            if (errorDataMap.get(ERRORLOG_MINIMUN_ID) == null) {
                return;
            }
            errorMinId = ((Long) errorDataMap.get(ERRORLOG_MINIMUN_ID)).longValue();
        }
        if (errorDataMap.containsKey(ERRORLOG_MAXIMUM_ID)) {
            errorMaxId = ((Long) errorDataMap.get(ERRORLOG_MAXIMUM_ID)).longValue();
        }


        for (long i = errorMinId; i <= errorMaxId; i += ERRORLOG_DELETE_RANGE) {
            Criteria errorMinRangeCriteria = new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), errorMinId,
                    QueryConstants.GREATER_EQUAL);
            Criteria errorMaxRangeCriteria = new Criteria(Column.getColumn("ErrorLog", "ERRORLOGID"), errorMinId + ERRORLOG_DELETE_RANGE,
                    QueryConstants.LESS_THAN);

            Criteria errorLogRange = errorMinRangeCriteria.and(errorMaxRangeCriteria);

            Criteria errorCriteria = errorLogCriteria.and(errorLogRange);

            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Attachments are deleted first with the same criteria, while their log rows still
                // exist. Both calls share one transaction, so a failure rolls back the database
                // part of the window.
                ErrorLogUtil.getInstance().deleteErrorLogAttachments(errorCriteria);
                ResourcesUtil.getInstance().delete(errorCriteria);
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            errorMinId += ERRORLOG_DELETE_RANGE;
        }
        logger.log(Level.INFO, "ErrorLog tables data cleaned successfully");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "ErrorLog tables data is cleaned successfully.", "", 2,
                4);
    }

    /**
     * Deletes DynamicNotifications whose NOTIFY_TIME is older than seven days, as one delete in a
     * single transaction rather than in ID windows.
     */
    public void cleanDynamicNotifications() throws Exception {
        logger.log(Level.INFO, "Going to Clean DynamicNotification table data");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Process for cleaning DynamicNotification table data is started.", "",
                2, 4);

        // 7*24*60*60*1000 = 604,800,000 ms fits in an int, so the product does not overflow before
        // it is subtracted from the long clock value.
        Long timeToDelete = System.currentTimeMillis() - (7*24*60*60*1000);
        Criteria notifCriteria = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"),
                timeToDelete, QueryConstants.LESS_THAN);
        logger.log(Level.INFO, "Criteria for cleaning DynamicNotifications table is " + notifCriteria);

        try {
            ResourcesUtil.getInstance().getUserTransaction().begin();
            DataAccessUtil.getInstance().delete(notifCriteria);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        } catch (Exception ex) {
            // A failure is printed and rolled back but not rethrown, so the success messages below
            // are written either way.
            ex.printStackTrace();
            if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                ResourcesUtil.getInstance().getUserTransaction().rollback();
            }
        }

        logger.log(Level.INFO, "DynamicNotification tables data cleaned successfully");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                "DynamicNotification tables data is cleaned successfully.", "", 2, 4);
    }

    /**
     * Combines the retention cut-off on OCCURREDTIME with the exclusion of TYPE "Error". The same
     * criteria drive both the statistics and each windowed delete.
     */
    public Criteria getCriteriaForErrorLog() throws Exception {
        Long timeInMillis = getCleanupDateInLong(getCleanUpLimitFromDB(STRING_ERRORLOG));
        Criteria occuredTimeCriteria = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), timeInMillis,
                QueryConstants.LESS_THAN);
        Criteria typeCriteria = new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.NOT_EQUAL);

        return occuredTimeCriteria.and(typeCriteria);
    }

    /**
     * Aggregates MAX, MIN and COUNT of ERRORLOGID over ErrorLog rows matching errorCriteria and
     * stores them under the ERRORLOG_* keys.
     */
    public HashMap getErrorLogDataStatistics(Criteria errorCriteria) throws Exception {
        HashMap errorDataMap = new HashMap();

        SelectQuery errorLogQuery = new SelectQueryImpl(Table.getTable("ErrorLog"));

        Column maxErrorIdColumn = Column.getColumn("ErrorLog", "ERRORLOGID").maximum();
        maxErrorIdColumn.setColumnAlias(ERRORLOG_MAXIMUM_ID);
        Column minErrorIdColumn = Column.getColumn("ErrorLog", "ERRORLOGID").minimum();
        minErrorIdColumn.setColumnAlias(ERRORLOG_MINIMUN_ID);
        Column errorCountColumn = Column.getColumn("ErrorLog", "ERRORLOGID").count();
        errorCountColumn.setColumnAlias(ERRORLOG_COUNT);

        errorLogQuery.addSelectColumn(maxErrorIdColumn);
        errorLogQuery.addSelectColumn(minErrorIdColumn);
        errorLogQuery.addSelectColumn(errorCountColumn);
        errorLogQuery.setCriteria(errorCriteria);

        CVTableModelImpl errorLogCVModel = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(errorLogQuery);

        if (errorLogCVModel != null) {
            try {
                errorDataMap.put(ERRORLOG_MAXIMUM_ID, (Long) errorLogCVModel.getValueAt(0, 0));
                errorDataMap.put(ERRORLOG_MINIMUN_ID, (Long) errorLogCVModel.getValueAt(0, 1));
                errorDataMap.put(ERRORLOG_COUNT, (Integer) errorLogCVModel.getValueAt(0, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return errorDataMap;
    }

    /**
     * Deletes RecentItems rows older than the retention cut-off, capped at 60 days, in ITEMID
     * windows of 100. It returns early when disabled or when nothing matches.
     */
    public void cleanRecentItems() throws Exception {

        // The limit is read here for the disabled check and again inside getDateCriteriaForRI to
        // build the cut-off.
        if (getCleanUpLimitFromDB(STRING_RECENTITEMS) < 0) {
            logger.log(Level.INFO, "Recent Items Cleaning schedule is disabled");
            ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "",
                    "Recent Items Cleaning schedule is disabled.", "", 2, 4);
            return;
        }
        logger.log(Level.INFO, "Going to Clean Recent Items data");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Process for cleaning recent items data is started.", "",
                2, 4);
        int riCount = 0;
        long riMinId = 0l;
        long riMaxId = 0l;


        // The DATE criteria are built once and reused for the statistics and, ANDed with each
        // window, for every delete.
        Criteria dateCriteria = getDateCriteriaForRI();
        logger.log(Level.INFO, "Criteria for RecenItems cleanup schedule is " + dateCriteria);

        HashMap riDataMap = getRecentItemsDataStatistics(dateCriteria);
        if (riDataMap.containsKey(RI_COUNT)) {
            riCount = ((Integer) riDataMap.get(RI_COUNT)).intValue();
        }
        if (riDataMap.containsKey(RI_MINIMUN_ID)) {
            if (riDataMap.get(RI_MINIMUN_ID) == null) {
                return;
            }
            riMinId = ((Long) riDataMap.get(RI_MINIMUN_ID)).longValue();
        }
        if (riDataMap.containsKey(RI_MAXIMUM_ID)) {
            riMaxId = ((Long) riDataMap.get(RI_MAXIMUM_ID)).longValue();
        }



        // riMinId advances with i. With a minimum of 40 and a maximum of 260, the windows are [40,
        // 140), [140, 240) and [240, 340).
        for (long i = riMinId; i <= riMaxId; i += RI_DELETE_RANGE) {
            Criteria itemMinRangeCriteria = new Criteria(Column.getColumn("RecentItems", "ITEMID"), riMinId, QueryConstants.GREATER_EQUAL);

            Criteria itemMaxRangeCriteria = new Criteria(Column.getColumn("RecentItems", "ITEMID"), riMinId + RI_DELETE_RANGE,
                    QueryConstants.LESS_THAN);

            Criteria riRange = itemMinRangeCriteria.and(itemMaxRangeCriteria);

            try {
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // Only rows that are both inside the window and older than the cut-off are
                // deleted; newer items with IDs in the window remain.
                ResourcesUtil.getInstance().delete(dateCriteria.and(riRange));
                ResourcesUtil.getInstance().getUserTransaction().commit();
            } catch (Exception ex) {
                ex.printStackTrace();
                if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION) {
                    ResourcesUtil.getInstance().getUserTransaction().rollback();
                }
            }
            riMinId += RI_DELETE_RANGE;
        }
        logger.log(Level.INFO, "Recent Items data cleaned successfully");
        ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Recent items data is cleaned successfully.", "", 2, 4);
    }
    
    /**
     * Same aggregate shape as the other statistics methods, but over Schedule inner-joined to
     * Task_Input on SCHEDULE_ID and Task_Input to TaskDetailsReminder on INSTANCE_ID, so only
     * schedules linked to a reminder task input are counted.
     */
    private HashMap getScheduleDataStatistics(Criteria scheduleCriteria) throws Exception {
        HashMap riDataMap = new HashMap();

        SelectQuery riQuery = new SelectQueryImpl(Table.getTable("Schedule"));
        
        // Both joins are inner joins, so schedules without a matching Task_Input and
        // TaskDetailsReminder row are left out of the minimum, maximum and count.
        Join join1 = new Join("Task_Input", "TaskDetailsReminder",new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"},Join.INNER_JOIN);
        Join join2 = new Join("Schedule", "Task_Input",new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"},Join.INNER_JOIN);
        // The join from the base table Schedule is added before the join that starts from
        // Task_Input.
        riQuery.addJoin(join2);
        riQuery.addJoin(join1);
        
        Column maxRIColumn = Column.getColumn("Schedule", "SCHEDULE_ID").maximum();
        maxRIColumn.setColumnAlias(RI_MAXIMUM_ID);
        Column minRIColumn = Column.getColumn("Schedule", "SCHEDULE_ID").minimum();
        minRIColumn.setColumnAlias(RI_MINIMUN_ID);
        Column riCountColumn = Column.getColumn("Schedule", "SCHEDULE_ID").count();
        riCountColumn.setColumnAlias(RI_COUNT);

        riQuery.addSelectColumn(maxRIColumn);
        riQuery.addSelectColumn(minRIColumn);
        riQuery.addSelectColumn(riCountColumn);
        riQuery.setCriteria(scheduleCriteria);

        CVTableModelImpl riCVModel = (CVTableModelImpl) HdSelectQueryUtil.getInstance().getTableModel(riQuery);

        if (riCVModel != null) {
            try {
                riDataMap.put(RI_MAXIMUM_ID, (Long) riCVModel.getValueAt(0, 0));
                riDataMap.put(RI_MINIMUN_ID, (Long) riCVModel.getValueAt(0, 1));
                riDataMap.put(RI_COUNT, (Integer) riCVModel.getValueAt(0, 2));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return riDataMap;
    }
    
    /**
     * Selects task inputs whose SCHEDULE_TIME equals null, matching the "schedule_time is null"
     * condition in the raw delete SQL.
     */
    private Criteria getCriteriaForSchedule() throws Exception {
        Criteria returnCrit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), null, QueryConstants.EQUAL);
                                
        return returnCrit;
    }

	/**
	 * Permanently deletes work orders whose WORKORDERDELETEHISTORY entry has a DELETEDDATE at or
	 * before 24 hours ago. Every exception is printed and swallowed, so nothing propagates to
	 * executeCleanupAction.
	 */
	public void cleanTrash()
	{
	    List woIDs = new ArrayList();
		
		Calendar date = Calendar.getInstance();
   		date.setTimeInMillis(System.currentTimeMillis());
   		
		date.add(Calendar.HOUR, -24); // purge requests that were deleted more than 24 hours ago

		// LESS_EQUAL includes entries deleted exactly 24 hours ago.
		Criteria trashCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY","DELETEDDATE"), date.getTimeInMillis(), QueryConstants.LESS_EQUAL);

		try{
	    	// Loads every matching history row in one fetch; the work order IDs are then collected
	    	// in row order.
	    	DataObject trashObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY",trashCriteria);
     		if ( trashObject != null )
     		{
				for (Iterator trashRows = trashObject.getRows("WORKORDERDELETEHISTORY"); trashRows.hasNext();) 
				{
					Row row = (Row) trashRows.next();
				    if(row != null)
				    {
				        // WORKORDERID is turned into text and parsed, so any stored value whose
				        // text is a whole number becomes a Long.
				        woIDs.add( Long.parseLong( (row.get("WORKORDERID")).toString() ) );
				    }
                }
				
				// The IDs are copied into a Long[] for deleteWorkOrders; when no rows matched, an
				// empty array is passed.
				Long[] woIDList = new Long[woIDs.size()];
				woIDs.toArray(woIDList);
				if(woIDList != null)
				{
				    WorkOrderUtil.getInstance().deleteWorkOrders(woIDList);
				}
        	}
	    }catch(RemoteException e) {
            e.printStackTrace();
	    }catch( DataAccessException e) {
            e.printStackTrace();
	    }catch(Exception e) {
            e.printStackTrace();
	    }
	}

    /**
     * To delete system generated closed notification from active / archive request table.
     *
     * @throws Exception
     */
    public  void cleanClosedWOSystemNotification()  throws Exception
    {   
		// Cut-off is now minus MonthCriteria months of 30 days each.
		long sysTime = System.currentTimeMillis();
		// A value of 3 gives 3*30*24*60*60*1000 = 7,776,000,000 ms; the Long from Long.valueOf
		// makes the whole product long arithmetic. A missing or non-numeric setting makes
		// Long.valueOf throw NumberFormatException.
		long criteriaTime = sysTime - (Long.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MonthCriteria","CleanClosedWOSystemNotification")) * 30 * 24 * 60 * 60 * 1000);
		
		// Active and archived notifications use the same cut-off. An exception in the active pass
		// skips the archive pass and propagates to executeCleanupAction.
		cleanActiveRequestSysNotifications(criteriaTime);
		cleanArchiveRequestSysNotifications(criteriaTime);
		
		ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Process for cleaning System notification for closed request are completed .", "", 2, 3);		
    }
    
    /**
     * Finds up to 100,000 notifications sent by the system user for work orders whose state is
     * Closed and whose COMPLETEDTIME is before criteriaTime, then deletes them in batches through
     * deleteNotifications.
     */
    public void cleanActiveRequestSysNotifications(Long criteriaTime) throws Exception{
    
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Notification"));
		sq.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));

		String[] notificationId_Col = {"NOTIFICATIONID"};    
    	// The joins are LEFT joins, but the criteria compare columns of WorkOrder and
    	// WorkOrderStates. A comparison with null is never true, so notifications without a linked
    	// work order never match.
    	Join notify_wo_join = new Join("Notification", "Notify_WorkOrder",notificationId_Col, notificationId_Col, Join.LEFT_JOIN);
    	sq.addJoin(notify_wo_join);
    	
    	Join workorder_join = new Join("Notify_WorkOrder","WorkOrder",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
    	sq.addJoin(workorder_join);
    	
    	Join workorderStates_join = new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
    	sq.addJoin(workorderStates_join);
    	
    	// Range(1, 100000) bounds how many rows one run loads; further matches stay until a later
    	// run.
    	Range range = new Range(1,100000);
       	sq.setRange(range);
               	                
       	// The closed status ID and the system user ID are looked up on each call and used as
       	// equality values in the criteria.
       	Long closedId = HdServiceDeskUtil.getInstance().getStatusID("Closed");  
       	Long systemId = HdServiceDeskUtil.getInstance().getSystemUser();
       	
    	Criteria crit =new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"),closedId,QueryConstants.EQUAL);
    	crit = crit.and(new Criteria(Column.getColumn("Notification", "SENDERID"),systemId,QueryConstants.EQUAL));
    	crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"),criteriaTime,QueryConstants.LESS_THAN));
    	
    	sq.setCriteria(crit);
    	
    	logger.log(Level.INFO, " select query for removing closed active request :... {0} " , RelationalAPI.getInstance().getSelectSQL(sq));
   		DataObject dataObject= DataAccessUtil.getInstance().get(sq);
   		if(dataObject != null && !dataObject.isEmpty()){           
   	    	deleteNotifications(dataObject, "Notification", "NOTIFICATIONID");   		
      	}
    }
    
    /**
     * Archive counterpart of cleanActiveRequestSysNotifications: it reads Arc_Notification rows
     * for closed, system-sent, archived work orders completed before criteriaTime, and its deletes
     * also remove the description files.
     */
    public void cleanArchiveRequestSysNotifications(Long criteriaTime) throws Exception{

        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_Notification"));
		sq.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));
		
		String[] notificationId_Col = {"NOTIFICATIONID"};
    	Join notify_wo_join = new Join("Arc_Notification", "Arc_Notify_WorkOrder",notificationId_Col, notificationId_Col, Join.LEFT_JOIN);
    	sq.addJoin(notify_wo_join);
    	
    	Join workorder_join = new Join("Arc_Notify_WorkOrder","Arc_WorkOrder",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);
    	sq.addJoin(workorder_join);

    	Range range = new Range(1,100000);
       	sq.setRange(range);
           	                
       	Long closedId = HdServiceDeskUtil.getInstance().getStatusID("Closed");
       	// Archived work orders are matched on STATUSNAME text, so the closed status ID is first
       	// turned into its name by SDUtil.getStatusName, with "Closed" passed as the second
       	// argument.
       	String closedStatusName = SDUtil.getStatusName(closedId, "Closed");
       	Long systemId = HdServiceDeskUtil.getInstance().getSystemUser();
       	
    	// As in the active query, the conditions on Arc_WorkOrder columns drop notifications whose
    	// LEFT joins found no archived work order.
    	Criteria crit = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"),closedStatusName,QueryConstants.EQUAL);
    	crit = crit.and(new Criteria(Column.getColumn("Arc_Notification", "SENDERID"),systemId,QueryConstants.EQUAL));
    	crit = crit.and(new Criteria(Column.getColumn("Arc_WorkOrder", "COMPLETEDTIME"),criteriaTime,QueryConstants.LESS_THAN));
    	
    	sq.setCriteria(crit);
    	
    	logger.log(Level.INFO, " select query for removing closed archive request :... {0} " , RelationalAPI.getInstance().getSelectSQL(sq));
   		DataObject dataObject = DataAccessUtil.getInstance().get(sq);
   		if(dataObject != null && !dataObject.isEmpty()){           	    	
   	    	deleteNotifications(dataObject, "Arc_Notification", "NOTIFICATIONID");    		
      	}
    }
    
    /**
     * Collects the IDs in columnName from the rows of tableName in notifDo and deletes them in
     * IN-list batches of 100, each in its own transaction. Any exception escaping the batch loop
     * is logged at INFO and swallowed.
     */
    public void deleteNotifications(DataObject notifDo,String tableName,String columnName){
    try{
    Iterator iter = notifDo.getRows(tableName);
        // Each value is cast to Long, so the ID column must hold Long values; a different type
        // throws ClassCastException into the outer catch.
        ArrayList<Long> idList = new ArrayList();
            while(iter.hasNext()){
                Row row = (Row) iter.next();
                Long notifId = (Long) row.get(columnName);
                idList.add(notifId);
            }    	            
	            logger.log(Level.INFO, "notification ids to be deleted: {0} removed" , new Object[]{idList});
        // range is the exclusive end of the current batch. It starts at the smaller of 100 and the
        // ID count.
        int range = SYSTEM_NOTIFICATION_DELETE_RANGE;
        int end = idList.size();
        // With 250 IDs, range starts at 100; with 40 IDs it starts at 40, so the first and only
        // batch is [0, 40).
        range = range <= end ? range : end;
                         
             // start moves forward by 100 while range trails as the batch end. With 250 IDs the
             // batches are [0, 100), [100, 200) and [200, 250).
             for(int start=0;start < end ;start = start + SYSTEM_NOTIFICATION_DELETE_RANGE){
                 // subList returns a view of idList, so it is copied into a new list before being
                 // turned into criteria and passed on.
                 ArrayList<Long> notificationIdsToDelete = new ArrayList(idList.subList(start, range));
                 
                 // The batch becomes an Object array for the IN condition on the given table and
                 // column.
                 Criteria crit = new Criteria(Column.getColumn(tableName,columnName),notificationIdsToDelete.toArray(),QueryConstants.IN);
                 
                 try{
    		        ResourcesUtil.getInstance().getUserTransaction().begin();
                    ResourcesUtil.getInstance().delete(crit);
                    ResourcesUtil.getInstance().getUserTransaction().commit();
                    // Description files are removed only after the commit succeeds, and only for
                    // archived notifications.
                    if(tableName.equals("Arc_Notification")){
                        clearArchiveNotificationDescFile(notificationIdsToDelete);
                    }
    	         }catch(Exception ex){
    		           // A failed batch is written to the system log with the exception and its
    		           // criteria, then rolled back if a transaction is still active; the loop
    		           // continues with the next batch.
    		           ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", "", "Error on cleaning System notification for closed request : "+ex+" \n  Criteria to Delete System notifications : "+ crit, "", 1, 3);
    		           if(ResourcesUtil.getInstance().getUserTransaction().getStatus() != Status.STATUS_NO_TRANSACTION){
    		               ResourcesUtil.getInstance().getUserTransaction().rollback();
    		           }
    	         }
                 // range moves 100 further, capped at the ID count. With 250 IDs it goes 100, 200,
                 // 250 and stays at 250 after the last batch.
                 range = range + SYSTEM_NOTIFICATION_DELETE_RANGE <= end ? range + SYSTEM_NOTIFICATION_DELETE_RANGE : end; 
    
             }
             
        // After the loop, range equals the number of IDs collected, including any in batches that
        // failed, so this logs the count attempted.
        logger.log(Level.INFO, "No of ids deleted: {0}", range);
         
    }catch (Exception ex) {
        // Exceptions from reading rows or building batches end the method with a log line and are
        // not rethrown to the caller.
        logger.log(Level.INFO, "Exception occurs while deleting system genrated notifications ... {0}" , ex);
    }
    }


    /**
     * Deletes the HTML description file of each archived notification ID under the arcNotification
     * folder. The subfolder for each ID comes from SDArchiveUtil.getDescFolder.
     */
    public void clearArchiveNotificationDescFile(ArrayList<Long> notifIds){
    // The root directory is joined to "archive" without a separator, so the value returned by
    // getRootDir must end with one for this path to point inside it.
    String rootDir = SDDataManager.getInstance().getRootDir()+"archive" + File.separator + "arcNotification";

        for(int i = 0; i < notifIds.size(); i++) {
            
           try{
              // Each ID is handled in its own try block, so a failing folder lookup or file delete
              // is logged and the next ID is still processed.
              String subDir = SDArchiveUtil.getInstance().getDescFolder(notifIds.get(i));
              File fileObject = new File(rootDir + File.separator + subDir + File.separator +
                                                     notifIds.get(i) +".html");
	           // Missing files are skipped, and the boolean result of File.delete is not checked.
	           if(fileObject.exists()){
               	fileObject.delete();   
                }
           }catch(Exception e){
              logger.log(Level.INFO, "Exception occuered while deleting system generated notificaiton description html file :  Id - {0} .....{1}" , new Object[]{ notifIds.get(i) , e});
           }
         }
     }
}
