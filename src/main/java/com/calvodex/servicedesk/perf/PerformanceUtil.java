/*
 * Collects performance and stability facts for the service desk and sets up its periodic
 * maintenance jobs. The scheduling methods look up the Persistence and Scheduler beans and only
 * create a task when none exists yet for its template. The log scanners read files in the logs
 * directory next to the working directory and use the shared compiled patterns to find dated
 * errors within a time window. The banner methods combine ErrorLog rows with StabilityGlobalConfig
 * values to decide which warnings to show. Every method is static, and the only shared fields are
 * the patterns and the logger.
 */
package com.calvodex.servicedesk.perf;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.perf.servlet.ConfigurePerformance;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PerformanceUtil {

    /**
     * matches() must cover the whole file name, so a name such as cd0.txt is scanned, while
     * cd0.txt.1 or a name with text before "cd" is not.
     */
    static Pattern filePatternforNMC = Pattern.compile("cd.*txt");
    /**
     * A connection of its own to the database, outside the pool, so that the running queries can
     * be read while the pool is full; null when none can be opened. The caller closes it.
     */
    public static Connection getConnection() {
        try {
            return ConnectionUtil.getConnectionNewImpl();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "A connection to the database could not be opened", e);
        }
        // Callers must check for null here, because the failure has only been logged and not
        // rethrown.
        return null;
    }

    /**
     * Matches a cd-log time field with milliseconds, such as 14:05:09:123.
     */
    static Pattern timePatternforNMC = Pattern.compile("\\d{2}:\\d{2}:\\d{2}:\\d{3}");
    /**
     * Matches a cd-log date field in month-day-year order, two, two and four digits, as sdf in
     * findNMCinCD expects.
     */
    static Pattern datePatternforNMC = Pattern.compile("\\d{2}-\\d{2}-\\d{4}");
    /**
     * Matches a wrapper.log timestamp field in the yyyy/MM/dd HH:mm:ss form that findOOMinWrapper
     * parses.
     */
    static Pattern datePatternforOOM = Pattern.compile("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}");

    /**
     * The logger is named after ConfigurePerformance, so messages from this class appear under
     * that logger's name.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfigurePerformance.class.getName());

    /**
     * Moves the existing statistics schedule to the given frequency, time of day and weekday, then
     * makes sure a task is bound to its template. Both steps can run in one call.
     */
    public static void scheduleUpdateDBStatisticsTask(String frequency, Long time, int dayOfTheWeek) throws Exception {

        Persistence persistence = (Persistence) BeanUtil.lookup("Persistence");

        DataObject scheduleDO = persistence.getForPersonality("Schedule_Pers", new Criteria(new Column("Schedule", "SCHEDULE_NAME"), "UpdateDBStatisticsSchedule", QueryConstants.EQUAL));

        // A Calendar table comes back only when the named schedule exists; otherwise the update is
        // skipped and only the task check below runs.
        if (scheduleDO.containsTable("Calendar")) {

            Row calendarRow = scheduleDO.getFirstRow("Calendar");
            calendarRow.set("REPEAT_FREQUENCY", frequency);
            calendarRow.set("TIME_OF_DAY", time);
            calendarRow.set("DAY_OF_WEEK", dayOfTheWeek);
            scheduleDO.updateRow(calendarRow);

            Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
            // The task's admin status is set before updateSchedule pushes the changed calendar row
            // to the scheduler.
            scheduler.setScheduledTaskAdminStatus("UpdateDBStatisticsSchedule", "UpdateDBStatisticsTemplate", 3);
            scheduler.updateSchedule(scheduleDO);

        }

        DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("UpdateDBStatisticsTemplate");
        // The check makes repeated calls harmless: a task is created only when none exists for the
        // template, and an empty Task_Input row is added first so that scheduleTask has input to
        // store.
        if (schTaskDO.isEmpty()) {

            Row taskInputRow = new Row("Task_Input");
            schTaskDO.addRow(taskInputRow);
            Scheduler taskScheduler = (Scheduler) BeanUtil.lookup("Scheduler");
            taskScheduler.scheduleTask("UpdateDBStatisticsSchedule", "UpdateDBStatisticsTemplate", schTaskDO, 2, 100, -1);
        }

    }

    /**
     * Binds the disk-space and log-size notification template to its schedule once, using the
     * scheduler's default task options; later calls find the task and do nothing.
     */
    public static void scheduleDiskSpaceLogFileSizeNotification() throws Exception {

        DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("DiskSpaceLogFileSizeNotificationTemplate");
        if (schTaskDO.isEmpty()) {

            Row taskInputRow = new Row("Task_Input");
            schTaskDO.addRow(taskInputRow);
            Scheduler scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
            scheduler.scheduleTask("DiskSpaceLogFileSizeNotificationSchedule", "DiskSpaceLogFileSizeNotificationTemplate", schTaskDO);
        }

    }

    /**
     * Function to get the Max db connection size from db params
     *
     * @return String maxConnections
     */
    /**
     * When the schedule of that name next runs (its task input's schedule time); null when it is
     * not scheduled.
     */
    public static Date getScheduleTime(String scheduleName) throws Exception {
        // Joins Task_Input to Schedule on SCHEDULE_ID so that a schedule can be found by name and
        // its task's SCHEDULE_TIME read.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Task_Input"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addJoin(new com.adventnet.ds.query.Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        // When several task inputs share the schedule, only the first row's time is used.
        Object time = dObject.containsTable("Task_Input") ? dObject.getFirstValue("Task_Input", "SCHEDULE_TIME") : null;
        if (time instanceof Date) {
            return (Date) time;
        }
        // The column may come back as a Date or as epoch milliseconds, so both are accepted. Any
        // other type, or no row, gives null.
        return time instanceof Number ? new Date(((Number) time).longValue()) : null;
    }

    /**
     * Rebuilds the indexes of the product's database (before a scheduled backup), so that the
     * backup holds sound indexes.
     */
    public static void reindexDataBase() throws Exception {
        // current_database() is a PostgreSQL function, so this path assumes a PostgreSQL server; a
        // result with no row leaves database null and nothing is reindexed.
        String database = com.calvodex.servicedesk.utils.SDQueryExecutor.execQuery("SELECT current_database()", ds -> ds.next() ? (String) ds.getValue(1) : null);
        if (database != null) {
            // The name is written as a quoted identifier, with inner quotes doubled: my"db becomes
            // "my""db", so the name cannot end the identifier early.
            com.calvodex.servicedesk.utils.SDQueryExecutor.execUpdate("REINDEX DATABASE \"" + database.replace("\"", "\"\"") + "\"");
        }
    }

    /**
     * Reads the maxsize entry of conf/database_params.conf under the server.home system property
     * and returns it as raw text, or null when the key is absent. A missing file throws. If the
     * property is unset, the path starts with the text null.
     */
    public static String getCPMaxSize() throws Exception {
        String home = System.getProperty("server.home");
        String dbParamsPath = home + File.separator + "conf" + File.separator + "database_params.conf";
        Properties dbParamProps = new Properties();
        File dbParamFile = new File(dbParamsPath);
        try (FileInputStream in = new FileInputStream(dbParamFile)) {
            dbParamProps.load(in);
        }
        String maxConnections = dbParamProps.getProperty("maxsize");
        return maxConnections;

    }

    /**
     * Function to Find OOM error in wrapper file is less than 90 days
     *
     * @return OOM error detected or not in last 90 days
     */
    public static Boolean findOOMinWrapper() {

        // A Boolean is returned so that callers get the same boxed value on every path, and it
        // stays false when the log is missing or unreadable.
        Boolean outOfMemoryError = false;
        Scanner txtscan = null;
        try {
            Date currentDate = new Date();
            // wrapper.log is looked for in the logs directory next to the working directory, not
            // inside it.
            File file = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "logs" + File.separator + "wrapper.log");
            if (file.exists()) {
                txtscan = new Scanner(file);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                while (txtscan.hasNextLine()) {
                    String str = txtscan.nextLine();
                    if (str.indexOf("OutOfMemoryError") != -1) {
                        // Wrapper lines are split on " | " into fields. The loop skips the last
                        // field, the message text, and tests only the earlier fields for a
                        // timestamp.
                        String[] fields = str.split(" \\| ");
                        for (int i = 0; i < fields.length - 1; i++) {
                            if (datePatternforOOM.matcher(fields[i]).matches()) {
                                Date dateOfOOM = sdf.parse(fields[i]);
                                // toDays truncates, so an error 89 days and 23 hours old counts as
                                // 89 and still falls inside the 90-day window.
                                if (TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - dateOfOOM.getTime()) < 90) {
                                    outOfMemoryError = true;
                                    break;
                                }
                            }
                        }
                        // The first recent error ends the scan, so later lines are not read.
                        if (outOfMemoryError) {
                            break;
                        }
                    }

                }
            }

        } catch (Exception e) {
            // A parse or I/O failure ends the scan, and whatever was found so far is returned,
            // usually false.
            e.printStackTrace();
        } finally {
            if (txtscan != null) {
                txtscan.close();
            }
        }
        return outOfMemoryError;
    }

    /**
     * Function to Find No Managed Connection Exception in cd logs from last 60
     * days
     *
     * @return No Managed Connection error detected or not in last 60 days
     */
    public static Boolean findNMCinCD() {
        Boolean noManagedConnection = false;
        // listFiles returns null when the logs directory does not exist. The resulting exception
        // inside the try is caught, and false is returned.
        File[] files = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator + "logs" + File.separator).listFiles();
        Scanner txtscan = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            Date currentDate = new Date();
            for (int numberOfFile = 0; numberOfFile < files.length; numberOfFile++) {
                if (filePatternforNMC.matcher(files[numberOfFile].getName()).matches()) {
                    txtscan = new Scanner(files[numberOfFile]);
                    while (txtscan.hasNextLine()) {
                        String line = txtscan.nextLine();
                        // Only lines with this exact text, including its leading space, are
                        // examined for a date.
                        if (line.indexOf(" No ManagedConnections") != -1) {
                            String time, date = time = null;
                            // Fields are split on every bar and stripped of brackets, so a field
                            // like [14:05:09:123] can match the time pattern.
                            String[] fields = line.split("\\|");
                            for (int i = 0; i < fields.length - 1; i++) {
                                fields[i] = fields[i].replace("[", "").replace("]", "");
                                if (timePatternforNMC.matcher(fields[i]).matches()) {
                                    time = fields[i];
                                }
                                if (datePatternforNMC.matcher(fields[i]).matches()) {
                                    date = fields[i];
                                }
                                // A date and a time may come from different fields in either
                                // order. Once both are seen they are joined, for example into a
                                // date field followed by 14:05:09:123.
                                if (date != null && time != null) {
                                    String datetime = date + " " + time;
                                    // DateFormat.parse ignores text after the last parsed field,
                                    // so the trailing :123 milliseconds are dropped rather than
                                    // failing the parse.
                                    Date nmcDate = sdf.parse(datetime);
                                    if (TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - nmcDate.getTime()) < 60) {
                                        noManagedConnection = true;
                                        break;
                                    }
                                    // An old pair is cleared so that a later date and time field
                                    // on the same line can form a new pair.
                                    date = time = null;
                                }
                            }

                        }
                        // This stops reading the current file only; the outer loop still moves on
                        // to any remaining matching files.
                        if (noManagedConnection) {
                            break;
                        }
                    }
                    // Each scanner is closed before the next file is opened. The finally block
                    // closes the last one again, which Scanner ignores.
                    txtscan.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (txtscan != null) {
                txtscan.close();
            }
        }
        return noManagedConnection;
    }

    /**
     * Returns a pair: element 0 is the statistics command in use, or OFF for other servers or
     * settings; element 1 is the configured schedule, set only when a command is in use. If an
     * exception is thrown before element 0 is set, such as a null setting, both elements stay
     * null.
     */
    public static String[] getUpdateDBStatisticsDetails() {
        String schedule = "OFF";
        String[] scheduleOccurance = new String[2];
        try {
            String dbName = ConnectionUtil.getActiveDBServer();
            if ("postgres".equalsIgnoreCase(dbName)) {
                String params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Postgres", "UpdateDBStatistics");
                // A Postgres value of A maps to ANALYZE and VA to VACUUM ANALYZE; any other value
                // leaves OFF.
                if (params.equalsIgnoreCase("A")) {
                    schedule = "ANALYZE";
                } else if (params.equalsIgnoreCase("VA")) {
                    schedule = "VACUUM ANALYZE";
                }
            } else if ("mssql".equalsIgnoreCase(dbName)) {
                String params = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MSSQL", "UpdateDBStatistics");
                if (params.equalsIgnoreCase("on")) {
                    schedule = "sp_updatestats";
                }
            }
            scheduleOccurance[0] = schedule;
            if (!schedule.equals("OFF")) {
                String scheduleTime = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("Schedule", "UpdateDBStatistics");
                scheduleOccurance[1] = scheduleTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return scheduleOccurance;
    }

    /**
     * Function to Find whether UpdateDBStatistics errored out within the last
     * 7 days, so that the banner is shown for less than 7 days
     *
     * @return UpdateDBStatistics error found in last 7 days or not
     */
    public static Boolean getUpdateDbStatisticsError() {
        
            // Finds the newest Error entry that the UpdateDBStatistics job logged under the
            // Performance module and reports whether it is under seven whole days old.
            Boolean UpdateDBStatsError =false;

            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ErrorLog"));
            sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"));
            sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "ERRORLOGID"));
            Criteria crit = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Performance", QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "UpdateDBStatistics", QueryConstants.EQUAL));
            crit = crit.and(new Criteria(Column.getColumn("ErrorLog", "TYPE"), "Error", QueryConstants.EQUAL));
            sqImpl.setCriteria(crit);
            // The rows are sorted by OCCURREDTIME, newest first, and the range keeps one row, so
            // only the latest error is checked.
            sqImpl.addSortColumn(new SortColumn(Column.getColumn("ErrorLog", "OCCURREDTIME"), false));
            sqImpl.setRange(new Range(0, 1));
            
            try {

            DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
            
            Date currentDate = new Date();
            Iterator it = dob.getRows("ErrorLog");
            Row r;
            
            if (it.hasNext()) {
                r = (Row) it.next();
                // OCCURREDTIME is read as epoch milliseconds; an entry 6 days and 23 hours old
                // truncates to 6 days and returns true.
                Long timeInMillis = (Long) r.get("OCCURREDTIME");
                Long miliSec = currentDate.getTime() - timeInMillis;
                if(TimeUnit.MILLISECONDS.toDays(miliSec) < 7) {
                    UpdateDBStatsError = true;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return UpdateDBStatsError;
    }

    /**
     * Function to return whether to show banner or not for updateDbStatistics
     *
     * @return Boolean
     */
    public static boolean showUpdateDBStatisticsBanner() throws Exception {
        // Both config categories are fetched in one query, and the two values are then picked out
        // of the in-memory DataObject by parameter.
        boolean showBanner = false;
        String DBServer = ConnectionUtil.getActiveDBServer();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("StabilityGlobalConfig"));
        sq.addSelectColumn(Column.getColumn("StabilityGlobalConfig", "*"));
        Criteria criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "CATEGORY"), new String[]{"UpdateDBStatistics", "Banner"}, QueryConstants.IN);
        sq.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(sq);
        criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), "ShowUpdateDBStatisticsBanner", QueryConstants.EQUAL);
        String banner = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
        // The banner flag is checked first; false in any case hides the banner whatever the
        // schedule is, and a missing value throws here.
        if (banner.equalsIgnoreCase("false")) {
            return showBanner;
        }
        // The schedule setting is found by matching the parameter name against the active database
        // server name with LIKE.
        criteria = new Criteria(Column.getColumn("StabilityGlobalConfig", "PARAMETER"), DBServer, QueryConstants.LIKE, false);
        String scheduleType = (String) dataObject.getValue("StabilityGlobalConfig", "PARAMVALUE", criteria);
        // The banner is shown only when statistics are off or limited to plain ANALYZE; VA, or an
        // MSSQL value of on, hides it.
        if (scheduleType.equalsIgnoreCase("OFF") || scheduleType.equalsIgnoreCase("A")) {
            showBanner = true;
        }
        return showBanner;
    }

    /**
     * Function to return whether to show banner or not for AntiVirus
     * customization
     *
     * @return Boolean
     */
    public static boolean showAntiVirusCustomizationBanner() throws Exception {
        // The banner is shown by default and hidden only when the stored value is false in any
        // case; a missing value throws.
        boolean showBanner = true;
        String antiVirusBanner = StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ShowAntiVirusBanner", "Banner");
        if (antiVirusBanner.equalsIgnoreCase("false")) {
            showBanner = false;
        }
        return showBanner;

    }

}
