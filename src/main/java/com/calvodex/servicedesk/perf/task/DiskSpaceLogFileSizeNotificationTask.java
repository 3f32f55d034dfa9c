/*
 * Checks server disk usage and the SQL Server transaction log size and raises a system-error
 * notification when either passes its configured threshold. executeTask runs the disk check and
 * then the log check, each in its own try block, so a failure in one doesn't stop the other. The
 * disk check's message gets extra hints depending on what it finds: a large PostgreSQL data folder
 * with its five biggest tables, heap dumps, or leftover .sql/.zip files. On PostgreSQL each run
 * also records the database size in the system log, and getPreviousDayDBSize reads that value back
 * on the next run to spot a large drop. diskIOCheck builds a similar alert from disk I/O timings
 * but is not called from executeTask.
 */
package com.calvodex.servicedesk.perf.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.perf.DBMonitoring;
import com.calvodex.servicedesk.perf.HeapDumper;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class DiskSpaceLogFileSizeNotificationTask implements Task {

    /**
     * The logger is named after PerformanceMonitoringTask, so these messages appear under that
     * class's log name.
     */
    private Logger logger = Logger.getLogger(PerformanceMonitoringTask.class.getName());
    /**
     * Assigned at the start of executeTask and read by every notification method, so
     * logFileSizeNotification and diskIOCheck depend on it having been set first.
     */
    SDResourceBundle bnd = null;
    /**
     * Used with matches(), so the whole file name must end in ".sql" or ".zip", case-sensitive.
     */
    private Pattern pattern = Pattern.compile(".*\\.(sql|zip)");

    @Override
    public void executeTask(TaskContext context) {
        try {
            // The resource bundle is created for the current user id, so message text follows that
            // user's locale.
            bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            diskSpaceNotification();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Sending Disk usage notification FAILED", e);
        }
        try {
            // Runs even if the disk check threw, because the two checks are in separate try
            // blocks.
            logFileSizeNotification();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "LogFile Size Threshold crossed  notification FAILED ", e);
        }

    }

    @Override
    public void stopTask() throws TaskExecutionException {
        logger.log(Level.INFO, "stop task called for diskspace and logfilesize notification");
    }

    public void diskSpaceNotification() throws Exception {
        logger.log(Level.INFO, "Going to check disk usage... ");

        File home = getCurrentDrive();
        // Unless os.name equals "windows" ignoring case, the filesystem root found by
        // getCurrentDrive is replaced by the product root directory, and free/total space is
        // measured on the partition holding that path.
        if (!System.getProperty("os.name").equalsIgnoreCase("windows")) {
            home = new File(SDDataManager.getInstance().getRootDir());
        }

        String dbname = ConnectionUtil.getDBName();
        String homeFolder = (ServiceDeskUtil.getInstance().isAssetBuild()) ? "AssetExplorer" : "ServiceDesk";
        String separator = File.separator;

        boolean isPostgres = false;
        Long dbSize = 0L;

        // The size is read only on PostgreSQL; otherwise dbSize stays 0 and the database-specific
        // hints and the size log at the end are skipped.
        if (ConnectionUtil.getActiveDBServer().equalsIgnoreCase("postgres")) {
            dbSize = DBMonitoring.getInstance().getDBSize();
            isPostgres = true;
        }

        Long freeSpace = home.getFreeSpace();
        Long totalSpace = home.getTotalSpace();
        // Worked example: total 500 GB and free 80 GB give 420 GB occupied, which is 84% and above
        // the default threshold of 80.
        Long occupiedSpace = (totalSpace - freeSpace);

        // A non-numeric setting makes Integer.valueOf throw NumberFormatException, which ends the
        // disk check and is logged by executeTask.
        int diskSpaceThreshold = Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("DiskSizeThreshold", "DiskSpaceNotification"));
        if (diskSpaceThreshold < 1 || diskSpaceThreshold > 100) {
            diskSpaceThreshold = 80;
            logger.log(Level.INFO, "Invalid Disk usage threshold setting threshold to default value");
        }

        // Integer division truncates the percentage, so 80.9% counts as 80 and does not pass a
        // threshold of 80. A totalSpace of 0 would throw ArithmeticException here.
        if (((occupiedSpace * 100) / totalSpace) > diskSpaceThreshold) {
            logger.log(Level.INFO, "Crossed Disk usage threshold going to send notification ");
            String title = bnd.getString("sdp.notification.diskspacethreshold.warning");
            StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.diskspacethreshold.content1"));

            // Database hints are added only when PostgreSQL is the active server and the
            // StartDBServer setting is true.
            if (isPostgres && Boolean.parseBoolean(PersistenceInitializer.getConfigurationValue("StartDBServer"))) {
                boolean displayDatabaseInfoContent = true;

                Long MEGA = 1024*1024l;
                // The call reads the size logged by an earlier run before this run logs its own
                // size at the end of the method.
                Long[] previousDayDBSize = getPreviousDayDBSize();

                // Each size is converted to whole MB before subtracting, and the hint fires when
                // the database has shrunk by more than 10240 MB (10 GB). For example, 30000 MB
                // before and 15000 MB now gives a difference of 15000, so it fires.
                if ((previousDayDBSize[0] != null) && ((previousDayDBSize[0]/MEGA) - (dbSize/MEGA) > 10*1024)) {
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content2"));
                    // Clearing the flag stops content2 from being added a second time by the
                    // data-folder check below.
                    displayDatabaseInfoContent = false;
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content3", new Object[]{dbname, dbSize/MEGA, new Date(previousDayDBSize[1])}));
                }

                // Resolves the pgsql/data folder one level above the working directory. If it is
                // missing, its size stays 0 and the share check below cannot pass.
                File pg_dataDirectory = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "pgsql" + File.separator + "data" + File.separator);
                Long pg_dataDirectorySize = 0l;
                if (pg_dataDirectory.exists()) {
                    pg_dataDirectorySize = (FileUtils.sizeOfDirectory(pg_dataDirectory) / MEGA);
                }
                // Despite its name, this is the occupied space in MB, so the check below measures
                // the data folder's share of used disk, not of the whole disk.
                Long totalSpaceinMB = occupiedSpace / MEGA;

                // Example: a 60000 MB data folder out of 100000 MB occupied is 60%, which is over
                // 50, so the folder size and the largest tables are added.
                if ((((pg_dataDirectorySize) * 100) / totalSpaceinMB) > 50) {
                    if (displayDatabaseInfoContent) {
                        content.append(bnd.getString("sdp.notification.diskspacethreshold.content2"));
                    }
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content4",new Object[]{homeFolder, separator, pg_dataDirectorySize}));
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content5", new Object[]{dbname}));

                    // Lists the five user tables with the largest total relation size (table plus
                    // indexes and TOAST) and returns the sizes as readable strings such as "2 GB".
                    String tableQuery = "select relname as tablename,pg_size_pretty(pg_total_relation_size(relid)) as total_size from pg_catalog.pg_statio_user_tables order by pg_total_relation_size(relid) desc limit 5;";
                    content.append(SDQueryExecutor.execQuery(tableQuery, new SDQueryExecutor.SDDataSetTransformer<String>() {
                        @Override
                        public String transform(DataSet dbDataSet) throws SQLException {
                            // Each result row is added as one HTML table row of name and size, and
                            // the table is closed after the loop.
                            StringBuilder text = new StringBuilder("<table  border=\"2\"><tr>");
                            while (dbDataSet.next()) {
                                text.append("<td>" + dbDataSet.getAsString("tablename") + "</td><td>" + dbDataSet.getValue("total_size") + "</td></tr>");
                            }
                            return text.toString() + "</table>";
                        }
                    }));
                }
            
            }
            boolean displayPossibleJunkContent = true;
            // Counts heap dump files in the working directory and, if it exists, its HeapDump
            // subfolder.
            int heapFilesCount = HeapDumper.getInstance().findHeapDumpFiles(System.getProperty("user.dir"));
            String heapDumpdirectory = System.getProperty("user.dir") + File.separator + "HeapDump" + File.separator;
            if (new File(heapDumpdirectory).exists()) {
                heapFilesCount += HeapDumper.getInstance().findHeapDumpFiles(heapDumpdirectory);
            }
            if (heapFilesCount > 0) {
                content.append(bnd.getString("sdp.notification.diskspacethreshold.content6", new Object[]{homeFolder}));
                // Clearing the flag makes the backup-file check below skip the content6 heading,
                // so it appears only once.
                displayPossibleJunkContent = false;
                content.append(bnd.getString("sdp.notification.diskspacethreshold.content7", new Object[]{homeFolder, separator}));
            }

            int failedBackUpFilesCount = 0;
            File[] files = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator).listFiles();
            // The loop stops at the first .sql or .zip name in the parent of the working
            // directory, so the count is at most 1 and only shows whether any such file exists.
            for (int numberOfFile = 0; numberOfFile < files.length; numberOfFile++) {
                if (pattern.matcher(files[numberOfFile].getName()).matches()) {
                    failedBackUpFilesCount++;
                    break;
                }
            }
            if (failedBackUpFilesCount > 0) {
                if (displayPossibleJunkContent) {
                    content.append(bnd.getString("sdp.notification.diskspacethreshold.content6", new Object[]{homeFolder}));
                }
                content.append(bnd.getString("sdp.notification.diskspacethreshold.content8", new Object[]{homeFolder}));
            }
            content.append(bnd.getString("sdp.notification.diskspacethreshold.content9", new Object[]{diskSpaceThreshold}));
            content.append(bnd.getString("sdp.notification.common.configure"));
            // The settings-location text differs depending on whether an MDH setup is detected.
            if (MDHSettings.getInstance().isMDHSetup()) {
                content.append(bnd.getString("sdp.notification.common.performancesettings.inesm", new Object[]{homeFolder}));
            } else {
                content.append(bnd.getString("sdp.notification.common.performancesettings.innonesm", new Object[]{homeFolder}));
            }
            DBMonitoring.getInstance().notifySystemError(title, content.toString());
            logger.log(Level.INFO, "Disk Space Notification email notification sent");
            // The log entry is written only when the threshold was crossed; the under-threshold
            // branch only writes to the logger.
            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DiskUsage", "Disk Usage crossed threshold." + "E-mail sent.", "Threshold crossed.", 2, 1);
        } else {
            logger.log(Level.INFO, "Disk usage under threshold ");
        }

        if (isPostgres) {
            // Logs the raw byte count as the message text under Database/DBSize.
            // getPreviousDayDBSize later parses this string back with Long.valueOf.
            ServiceDeskUtil.getInstance().populateSystemLog("Database", "DBSize", "" + dbSize + "", "Daily schedule", 2, 1);
        }
    }

    public void logFileSizeNotification() throws Exception {

        int logFileThresholdinMB = Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("LogFileSizeThreshold", "LogFileSizeNotification"));
        // Converts MB to 8 KB units (1024/8 = 128 per MB), so LOGFILE_SIZE is compared as a count
        // of 8 KB units. For example, 1024 MB gives 131072. The int product overflows for settings
        // above about 2097151 MB.
        int logFileThreshold = ((logFileThresholdinMB * 1024) / 8);
        if ("mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
            HashMap sqlDetails = DBMonitoring.getInstance().getGrowthandSize();
            // LOGFILE_SIZE is expected as a numeric String; any other value throws and is logged
            // by executeTask.
            int size = Integer.valueOf((String) sqlDetails.get("LOGFILE_SIZE"));
            if (size >= logFileThreshold) {
                logger.log(Level.INFO, "Log File Size crossed threshold going to send notification");
                String title = bnd.getString("sdp.notification.logfilethreshold.warning");
                StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.logfilethreshold.content1"));

                logger.log(Level.INFO, "Going to get RecoveryModel...");
                String recoveryModel = DBMonitoring.getInstance().getRecoveryModel();
                content.append(recoveryModel);
                // For the SIMPLE recovery model only content2 is added. For any other model, the
                // last backup time is added, or the "N/A" text if it is null or blank.
                if (recoveryModel.equalsIgnoreCase("SIMPLE")) {
                    content.append(bnd.getString("sdp.notification.logfilethreshold.content2"));
                } else {
                    String logFileBackUpTime = DBMonitoring.getInstance().getLastBackupTime();
                    if (logFileBackUpTime == null || logFileBackUpTime.trim().equals("")) {
                        logFileBackUpTime = bnd.getString("sdp.common.na");
                    }
                    content.append(bnd.getString("sdp.notification.logfilethreshold.content3", new Object[]{logFileBackUpTime}));
                    content.append(bnd.getString("sdp.notification.logfilethreshold.content4"));
                }
                logger.log(Level.INFO, "Going to send email notification...");

                String homeFolder = (ServiceDeskUtil.getInstance().isAssetBuild()) ? "AssetExplorer" : "ServiceDesk";
                // The threshold is shown in the MB the user configured, not in the converted units
                // used for the comparison.
                content.append(bnd.getString("sdp.notification.logfilethreshold.content5", new Object[]{logFileThresholdinMB}));
                content.append(bnd.getString("sdp.notification.common.configure"));
                if (MDHSettings.getInstance().isMDHSetup()) {
                    content.append(bnd.getString("sdp.notification.common.performancesettings.inesm", new Object[]{homeFolder}));
                } else {
                    content.append(bnd.getString("sdp.notification.common.performancesettings.innonesm", new Object[]{homeFolder}));
                }
                DBMonitoring.getInstance().notifySystemError(title, content.toString());
                ServiceDeskUtil.getInstance().populateSystemLog("Performance", "Database", "Log file size crossed threshold." + "E-mail sent.", "Threshold crossed.", 3, 1);
                logger.log(Level.INFO, "Log File Notification email notification sent");
            } else {
                logger.log(Level.INFO, "LogFileSizeNotification SKIPPED Didn't cross threshold");
            }
        } else {
            logger.log(Level.INFO, "checking LogFileSize SKIPPED Non SQL Server");
        }
    }

    public void diskIOCheck() throws Exception {
        // The four thresholds are read in the order Open, WriteandRead, Close, Delete, and the
        // check pairs them by position with the first four entries of fileOperations, so that list
        // must hold at least four entries in the same order.
        ArrayList<FileOperations> fileOperations = CheckDiskIO.getInstance().checkDiskIOStart();
        ArrayList<Integer> threshold = new ArrayList<Integer>(4);
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Open", "diskIO")));
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("WriteandRead", "diskIO")));
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Close", "diskIO")));
        threshold.add(Integer.valueOf(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Delete", "diskIO")));
        // An alert is built only when at least one average is strictly greater than its threshold.
        if (fileOperations.get(0).average() > threshold.get(0) || fileOperations.get(1).average() > threshold.get(1) || fileOperations.get(2).average() > threshold.get(2) || fileOperations.get(3).average() > threshold.get(3)) {
            String title = bnd.getString("sdp.notification.diskio.subject");
            StringBuilder content = new StringBuilder(bnd.getString("sdp.notification.diskio.content1"));

            content.append(bnd.getString("sdp.notification.diskio.content2"));
            content.append(bnd.getString("sdp.notification.diskio.content3"));
            content.append("<table  border=\"2\"><tr>");
            content.append("<tr><th>" + bnd.getString("sdp.notification.diskio.header1") + "</th><th>" + bnd.getString("sdp.notification.diskio.header2") + "</th><th>" + bnd.getString("sdp.notification.diskio.header3") + "</th><th>" + bnd.getString("sdp.notification.diskio.header4") + "</th></tr>");
            for (int count = 0; fileOperations.size() > count; count++) {
                // Operation labels come from keys operation1, operation2 and so on, by position. A
                // row shows status1 only when its average is below the threshold, so an average
                // equal to the threshold shows status2 even though equality alone does not trigger
                // the alert.
                content.append("<tr><td>" + bnd.getString("sdp.notification.diskio.operation" + (count + 1)) + "</td><td>" + fileOperations.get(count).average() + "</td><td>" + threshold.get(count) + "</td><td>" + (fileOperations.get(count).average() < (long) threshold.get(count) ? bnd.getString("sdp.notification.diskio.status1") : bnd.getString("sdp.notification.diskio.status2")) + "</td></tr>");
            }
            content.append("</table>");
            DBMonitoring.getInstance().notifySystemError(title, content.toString());
            ServiceDeskUtil.getInstance().populateSystemLog("Performance", "DISKIO", "Status Bad E-mail sent.", "DISKIO Status Check", 3, 1);
        }
    }

    /**
     * Starts from the absolute working directory and climbs parent links until none is left,
     * returning the filesystem root, such as C:\ on Windows or / on Unix.
     */
    public File getCurrentDrive() {
        File file = new File(".").getAbsoluteFile();
        File root = file.getParentFile();
        while (root.getParentFile() != null) {
            root = root.getParentFile();
        }
        return root;
    }
    
    /**
     * Returns a two-element array of the most recent Database/DBSize ErrorLog entry: index 0 is
     * the size parsed from MESSAGE and index 1 is OCCURREDTIME. It sorts by OCCURREDTIME
     * descending and limits the range to one row. When no entry exists, both elements are null,
     * and diskSpaceNotification checks index 0 for null before using either.
     */
    public Long[] getPreviousDayDBSize() throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "MESSAGE"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
        sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
       
        Criteria crit = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Database", QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "DBSize", QueryConstants.EQUAL));

        sqImpl.setCriteria(crit);
        sqImpl.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
        sqImpl.setRange(new Range(0, 1));
        DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dob.getRows("ErrorLog");
        Long[] previousDayDBSize = new Long[2];

        if (it.hasNext()) {
            Row r = (Row) it.next();
            previousDayDBSize[0] = Long.valueOf((String) r.get("MESSAGE"));
            previousDayDBSize[1] = (Long) r.get("OCCURREDTIME");
        }
         return previousDayDBSize;
    }
}
