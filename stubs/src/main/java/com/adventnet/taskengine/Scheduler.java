// Stand-in for the framework's task scheduler (com.adventnet.taskengine.Scheduler): runs the project's
// Task classes (named by template in conf/task-templates.properties) on the schedules named in
// conf/scheduler.conf and on those the code creates, in memory; a new schedule's rows (Schedule with its Calendar,
// Periodic or Composite rows) are kept in the database, and the tasks bound to schedules are noted in
// the Schedule and Task_Input tables, where the program reads whether a schedule's task is enabled, when it
// next runs and when its last run started and finished. Each run is in a transaction of its own, committed
// after it and rolled back when it fails, and in the help desk of the code that bound the task (none for the
// tasks bound at the start, which go through the help desks themselves).
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * conf/task-templates.properties names the Task class of each template (TEMPLATE = class);
 * conf/scheduler.conf names the periodic schedules (schedule.NAME = period in seconds) and the tasks
 * bound when the scheduler starts (start.SCHEDULE = TEMPLATE). The code adds schedules from Schedule
 * rows with Periodic, Calendar or Composite rows, and binds templates to schedules by name;
 * ADMIN_STATUS 3 runs a task, 4 stops it. A task bound at the start gets a Task_Input row of its own; a
 * Task_Input's EXECUTION_FINISH_TIME is the end of its last scheduled run. In the database a task's
 * Task_Input row holds its next run (SCHEDULE_TIME) and the start and end of its last scheduled run
 * (EXECUTION_START_TIME, EXECUTION_FINISH_TIME).
 */
public class Scheduler {
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final int ENABLED = 3;
    private static final int DISABLED = 4;
    private static final Scheduler INSTANCE = new Scheduler();

    private final Properties templates = new Properties();
    private final Map<String, Long> templateIds = new ConcurrentHashMap<>();
    private final Map<String, Schedule> schedules = new ConcurrentHashMap<>();
    private final Map<Long, TaskInput> inputs = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /** Called by the framework start: reads the settings and binds the tasks that start with it. */
    public void start(File home) throws IOException, DataAccessException {
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "task-templates.properties"))) {
            templates.load(in);
        }
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "scheduler.conf"))) {
            conf.load(in);
        }
        // The ids go on from the Task_Input rows of earlier starts, to which the code keys its tasks' data
        // (ReportScheduleTask, TaskScheduleReminder, ...), so that a task bound now takes none of theirs.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet last = connection.createStatement().executeQuery("SELECT MAX(INSTANCE_ID) FROM Task_Input")) {
            if (last.next()) {
                ids.accumulateAndGet(last.getLong(1), Math::max);
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No Task_Input rows read", e);
        }
        for (String key : conf.stringPropertyNames()) {
            String value = conf.getProperty(key).trim();
            if (key.startsWith("schedule.")) {
                String name = key.substring("schedule.".length());
                Long scheduleID = getStoredScheduleID(name);
                schedules.put(name, new Schedule(scheduleID, name, new Periodic(System.currentTimeMillis(), Long.parseLong(value) * 1000L)));
                storePeriod(scheduleID, Long.parseLong(value));
            }
        }
        for (String key : conf.stringPropertyNames()) {
            if (key.startsWith("start.")) {
                DataObject taskInput = new WritableDataObject();
                taskInput.addRow(new Row("Task_Input"));
                scheduleTask(key.substring("start.".length()), conf.getProperty(key).trim(), taskInput);
            }
        }
        LOGGER.log(Level.INFO, "Scheduler started with {0} templates and {1} schedules",
                new Object[] {templates.size(), schedules.size()});
    }

    /** Adds the schedules of the Schedule rows in scheduleDO and returns the ID of the outermost one. */
    public Long createSchedule(DataObject scheduleDO) throws DataAccessException {
        store(scheduleDO);
        Map<Object, Timing> timings = new HashMap<>();
        List<Object> parts = new ArrayList<>();
        Iterator periodic = scheduleDO.getRows("Periodic");
        while (periodic.hasNext()) {
            Row row = (Row) periodic.next();
            Object start = row.get("START_DATE");
            long startMillis = start instanceof java.util.Date ? ((java.util.Date) start).getTime()
                    : start instanceof Number ? ((Number) start).longValue() : System.currentTimeMillis();
            timings.put(row.get("SCHEDULE_ID"), new Periodic(startMillis,
                    unitMillis((String) row.get("UNIT_OF_TIME")) * ((Number) row.get("TIME_PERIOD")).longValue()));
        }
        Iterator calendar = scheduleDO.getRows("Calendar");
        while (calendar.hasNext()) {
            Row row = (Row) calendar.next();
            timings.put(row.get("SCHEDULE_ID"), new CalendarTiming(row));
        }
        Iterator composite = scheduleDO.getRows("Composite");
        while (composite.hasNext()) {
            Row row = (Row) composite.next();
            Timing first = timings.get(row.get("SUB_SCHEDULE_ID1"));
            Timing second = timings.get(row.get("SUB_SCHEDULE_ID2"));
            if (first == null || second == null || !"union".equalsIgnoreCase((String) row.get("OPERATOR"))) {
                throw new DataAccessException("Composite schedules join two earlier schedules with union");
            }
            parts.add(row.get("SUB_SCHEDULE_ID1"));
            parts.add(row.get("SUB_SCHEDULE_ID2"));
            timings.put(row.get("SCHEDULE_ID"), new Union(first, second));
        }
        Long outermost = null;
        Iterator rows = scheduleDO.getRows("Schedule");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String name = (String) row.get("SCHEDULE_NAME");
            Timing timing = timings.get(row.get("SCHEDULE_ID"));
            if (timing == null) {
                throw new DataAccessException("Schedule " + name + " has no Periodic, Calendar or Composite row");
            }
            Schedule schedule = new Schedule(getStoredScheduleID(name), name, timing);
            schedules.put(name, schedule);
            if (!parts.contains(row.get("SCHEDULE_ID"))) {
                outermost = schedule.id;
            }
            for (TaskInput input : inputs.values()) {
                if (input.schedule.name.equals(name)) {
                    input.schedule = schedule;
                    plan(input);
                }
            }
        }
        return outermost;
    }

    /** Replaces the schedules of the Schedule rows in scheduleDO; the tasks bound to them follow. */
    public void updateSchedule(DataObject scheduleDO) throws DataAccessException {
        createSchedule(scheduleDO);
    }

    public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInputDO)
            throws DataAccessException {
        return scheduleTask(scheduleName, templateName, taskInputDO, 0, 0, -1, null);
    }

    public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, int retries,
            int offsetMillis, int transactionTime) throws DataAccessException {
        return scheduleTask(scheduleName, templateName, taskInputDO, retries, offsetMillis, transactionTime, null);
    }

    /**
     * Binds the template to the named schedule and enables it. A template already bound to that
     * schedule keeps its one task input, which takes the new data. The Task_Input row of taskInputDO
     * gets the INSTANCE_ID, TASK_ID, SCHEDULE_ID and ADMIN_STATUS.
     */
    public DataObject scheduleTask(String scheduleName, String templateName, DataObject taskInputDO, int retries,
            int offsetMillis, int transactionTime, String threadPoolName) throws DataAccessException {
        Schedule schedule = schedules.get(scheduleName);
        if (schedule == null) {
            createSchedule(getStoredSchedule(scheduleName));
            schedule = schedules.get(scheduleName);
        }
        if (schedule == null) {
            throw new DataAccessException("No schedule named " + scheduleName);
        }
        String className = templates.getProperty(templateName);
        if (className == null) {
            throw new DataAccessException("No task template named " + templateName);
        }
        TaskInput input = null;
        for (TaskInput existing : getInputs(scheduleName, templateName)) {
            input = existing;
        }
        if (input == null) {
            input = new TaskInput(ids.incrementAndGet(), schedule, templateName, className);
            inputs.put(input.id, input);
        }
        input.schedule = schedule;
        input.taskInputDO = taskInputDO;
        input.helpdesk = MDHThreadLocal.getHelpdesk();
        if (taskInputDO != null && taskInputDO.containsTable("Task_Input")) {
            Row row = taskInputDO.getFirstRow("Task_Input");
            row.set("INSTANCE_ID", input.id);
            row.set("TASK_ID", getTaskID(templateName));
            row.set("SCHEDULE_ID", schedule.id);
            row.set("ADMIN_STATUS", ENABLED);
        }
        input.adminStatus = ENABLED;
        plan(input);
        record(schedule);
        return taskInputDO;
    }

    /** Runs the Task class once, after delayMillis, with userObject in its context. */
    public void executeAsynchronously(String className, long delayMillis, DataObject taskInputDO, String scheduleName,
            Integer transactionTime, Object userObject, String threadPoolName) {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        executor.schedule(() -> run(className, null, null, taskInputDO, userObject, false, helpdesk), delayMillis,
                TimeUnit.MILLISECONDS);
    }

    public void setTaskInputAdminStatus(Long instanceID, int adminStatus) {
        TaskInput input = inputs.get(instanceID);
        if (input != null) {
            setAdminStatus(input, adminStatus);
        }
    }

    public void setScheduledTaskAdminStatus(String scheduleName, String templateName, int adminStatus) {
        for (TaskInput input : getInputs(scheduleName, templateName)) {
            setAdminStatus(input, adminStatus);
        }
    }

    public void setScheduledTaskAdminStatus(Long scheduleID, Long taskID, int adminStatus) {
        for (TaskInput input : inputs.values()) {
            if (input.schedule.id.equals(scheduleID) && getTaskID(input.templateName).equals(taskID)) {
                setAdminStatus(input, adminStatus);
            }
        }
    }

    /** The ADMIN_STATUS of the template's task on the schedule, or -1 when it has none. */
    public int getScheduledTaskAdminStatus(String scheduleName, String templateName) {
        for (TaskInput input : getInputs(scheduleName, templateName)) {
            return input.adminStatus;
        }
        return -1;
    }

    /** An audited task logs each run's start and end at INFO level. */
    public void setScheduledTaskAuditStatus(String scheduleName, String templateName, Boolean audit) {
        for (TaskInput input : getInputs(scheduleName, templateName)) {
            input.audit = Boolean.TRUE.equals(audit);
        }
    }

    /** The task input data of every task of the template on the schedule. */
    public List<DataObject> getAllTaskInput(String scheduleName, String templateName) {
        List<DataObject> list = new ArrayList<>();
        for (TaskInput input : getInputs(scheduleName, templateName)) {
            list.add(input.taskInputDO);
        }
        return list;
    }

    /** The ID of the named schedule, or null when there is none. */
    public Long getScheduleID(String scheduleName) {
        Schedule schedule = schedules.get(scheduleName);
        return schedule == null ? null : schedule.id;
    }

    /** A schedule that the code added to the database itself: its Schedule row with its Periodic and Calendar rows. */
    private DataObject getStoredSchedule(String scheduleName) throws DataAccessException {
        DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        if (scheduleDO.containsTable("Schedule")) {
            Object scheduleID = scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID");
            for (String table : new String[] {"Periodic", "Calendar"}) {
                Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL)).getRows(table);
                while (rows.hasNext()) {
                    scheduleDO.addRow((Row) rows.next());
                }
            }
        }
        return scheduleDO;
    }

    /** The template's TaskEngine_Task id where the database keeps one (AdminUtil.getExistingTask reads by it), else one of its own. */
    private Long getTaskID(String templateName) {
        return templateIds.computeIfAbsent(templateName, name -> {
            try {
                Object stored = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), name,
                        QueryConstants.EQUAL)).getFirstValue("TaskEngine_Task", "TASK_ID");
                if (stored != null) {
                    return ((Number) stored).longValue();
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No stored task named " + name, e);
            }
            return ids.incrementAndGet();
        });
    }

    private List<TaskInput> getInputs(String scheduleName, String templateName) {
        List<TaskInput> list = new ArrayList<>();
        for (TaskInput input : inputs.values()) {
            if (input.schedule.name.equals(scheduleName) && input.templateName.equals(templateName)) {
                list.add(input);
            }
        }
        return list;
    }

    private void setAdminStatus(TaskInput input, int adminStatus) {
        input.adminStatus = adminStatus;
        plan(input);
        record(input.schedule);
    }

    /**
     * Notes the schedule (a Schedule row of its name) and its tasks (their Task_Input rows: instance,
     * task and ADMIN_STATUS), as the framework keeps them, in place of what was noted for it before.
     * Without a database nothing is noted.
     */
    private synchronized void record(Schedule schedule) {
        try {
            Object scheduleID = getStoredScheduleID(schedule.name);
            DataAccess.delete("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            DataObject taskInputs = DataAccess.constructDataObject();
            for (TaskInput input : inputs.values()) {
                if (input.schedule.name.equals(schedule.name)) {
                    Row row = new Row("Task_Input");
                    row.set("INSTANCE_ID", input.id);
                    row.set("SCHEDULE_ID", scheduleID);
                    row.set("TASK_ID", getTaskID(input.templateName));
                    row.set("ADMIN_STATUS", input.adminStatus);
                    row.set("SCHEDULE_TIME", input.adminStatus == ENABLED ? input.nextRun : null);
                    taskInputs.addRow(row);
                }
            }
            DataAccess.add(taskInputs);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "The schedule " + schedule.name + " is not noted in the database", e);
        }
    }

    /**
     * The SCHEDULE_ID of the schedule's Schedule row, which is added when there is none, so that a task's
     * schedule ID is the row's (the code reads Schedule rows and its own tables by it); without a database one of
     * its own.
     */
    private synchronized Long getStoredScheduleID(String name) {
        try {
            DataObject scheduleDO = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), name, QueryConstants.EQUAL));
            if (!scheduleDO.containsTable("Schedule")) {
                Row row = new Row("Schedule");
                row.set("SCHEDULE_NAME", name);
                scheduleDO.addRow(row);
                DataAccess.add(scheduleDO);
            }
            return ((Number) scheduleDO.getFirstValue("Schedule", "SCHEDULE_ID")).longValue();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "The schedule " + name + " has no Schedule row", e);
            return ids.incrementAndGet();
        }
    }

    /**
     * Keeps a schedule's period from scheduler.conf in its Periodic row, in hours or minutes where it is whole ones (the
     * units that the code reads back: SLAEscalation's window, AdminUtil's schedule).
     */
    private void storePeriod(Long scheduleID, long seconds) {
        try {
            DataAccess.delete("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL));
            DataObject periodDO = new WritableDataObject();
            Row row = new Row("Periodic");
            row.set("SCHEDULE_ID", scheduleID);
            row.set("START_DATE", new Timestamp(System.currentTimeMillis()));
            row.set("TIME_PERIOD", seconds % 3600 == 0 ? seconds / 3600 : seconds % 60 == 0 ? seconds / 60 : seconds);
            row.set("UNIT_OF_TIME", seconds % 3600 == 0 ? "Hours" : seconds % 60 == 0 ? "Minutes" : "Seconds");
            periodDO.addRow(row);
            DataAccess.add(periodDO);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "The period of schedule " + scheduleID + " is not noted in the database", e);
        }
    }

    /** Cancels the task's pending run and, while it is enabled, sets up its next one. */
    private synchronized void plan(TaskInput input) {
        if (input.next != null) {
            input.next.cancel(false);
            input.next = null;
        }
        input.nextRun = null;
        if (input.adminStatus != ENABLED) {
            return;
        }
        long now = System.currentTimeMillis();
        long at = input.schedule.timing.next(now);
        if (at < 0) {
            return;
        }
        input.nextRun = new Timestamp(at);
        note(input, "SCHEDULE_TIME", input.nextRun);
        input.next = executor.schedule(() -> {
            if (!isStored(input.schedule)) {
                inputs.remove(input.id);
                return;
            }
            note(input, "EXECUTION_START_TIME", new Timestamp(System.currentTimeMillis()));
            run(input.className, input.schedule.id, getTaskID(input.templateName), input.taskInputDO, null, input.audit,
                    input.helpdesk);
            Timestamp finished = new Timestamp(System.currentTimeMillis());
            if (input.taskInputDO != null && input.taskInputDO.containsTable("Task_Input")) {
                try {
                    input.taskInputDO.getFirstRow("Task_Input").set("EXECUTION_FINISH_TIME", finished);
                } catch (DataAccessException e) {
                    LOGGER.log(Level.WARNING, "Cannot note the run of " + input.className, e);
                }
            }
            note(input, "EXECUTION_FINISH_TIME", finished);
            plan(input);
        }, at - now, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps a new schedule's rows (Schedule with its Calendar, Periodic or Composite rows) in the database, where the
     * code reads them back (a report schedule's edit page, ReportRequestScheduler.getCalendarDO); a schedule of a name
     * already stored is left as it is. Without a database nothing is kept.
     */
    private void store(DataObject scheduleDO) {
        try {
            Iterator rows = scheduleDO.getRows("Schedule");
            while (rows.hasNext()) {
                if (DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"),
                        ((Row) rows.next()).get("SCHEDULE_NAME"), QueryConstants.EQUAL)).containsTable("Schedule")) {
                    return;
                }
            }
            DataAccess.add(scheduleDO);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "The schedule's rows are not kept in the database", e);
        }
    }

    /**
     * Whether the schedule's Schedule row is still in the database: the code deletes a schedule by its row
     * (ReportRequestScheduler's deleted schedules), and its tasks run no more. True when it cannot be read.
     */
    private boolean isStored(Schedule schedule) {
        try {
            return DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedule.name,
                    QueryConstants.EQUAL)).containsTable("Schedule");
        } catch (Exception e) {
            return true;
        }
    }

    /** Notes a time of the task in its Task_Input row; without a database nothing is noted. */
    private void note(TaskInput input, String column, Timestamp time) {
        try {
            UpdateQuery query = new UpdateQueryImpl("Task_Input");
            query.setUpdateColumn(column, time);
            query.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), input.id, QueryConstants.EQUAL));
            DataAccess.update(query);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "The " + column + " of " + input.className + " is not noted in the database", e);
        }
    }

    /** Runs the task in the help desk given and in a transaction, which ends with the run and the thread's context. */
    private void run(String className, Long scheduleID, Long taskID, DataObject taskInputDO, Object userObject,
            boolean audit, Long helpdesk) {
        Level level = audit ? Level.INFO : Level.FINE;
        LOGGER.log(level, "Running {0}", className);
        MDHThreadLocal.setHelpdeskId(helpdesk);
        Transaction transaction = null;
        boolean finished = false;
        try {
            Task task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            TransactionManager transactions = DataAccess.getTransactionManager();
            transactions.begin();
            transaction = transactions.getTransaction();
            task.executeTask(new TaskContext(scheduleID, taskID, taskInputDO, userObject));
            finished = true;
            LOGGER.log(level, "Finished {0}", className);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " failed", e);
        } finally {
            try {
                if (transaction != null && finished) {
                    transaction.commit();
                } else if (transaction != null) {
                    transaction.rollback();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "The transaction of task " + className + " did not end", e);
            }
            MDHThreadLocal.remove();
        }
    }

    private static long unitMillis(String unit) {
        if (unit == null || unit.toLowerCase().startsWith("second")) {
            return 1000L;
        } else if (unit.toLowerCase().startsWith("minute")) {
            return 60 * 1000L;
        } else if (unit.toLowerCase().startsWith("hour")) {
            return 60 * 60 * 1000L;
        } else if (unit.toLowerCase().startsWith("day")) {
            return 24 * 60 * 60 * 1000L;
        }
        throw new IllegalArgumentException("Unknown UNIT_OF_TIME " + unit);
    }

    private static int intValue(Row row, String column) {
        Object value = row.get(column);
        return value == null ? -1 : ((Number) value).intValue();
    }

    /** When a schedule runs next after a moment, or -1 when it runs no more. */
    private interface Timing {
        long next(long after);
    }

    private static final class Periodic implements Timing {
        private final long start;
        private final long period;

        Periodic(long start, long period) {
            this.start = start;
            this.period = period;
        }

        public long next(long after) {
            return after < start ? start : start + ((after - start) / period + 1) * period;
        }
    }

    /**
     * A Calendar row: TIME_OF_DAY in seconds on the days that its REPEAT_FREQUENCY (Daily, Weekly,
     * Monthly, Yearly or NONE for once), DATE_OF_MONTH (counted from the month's end when
     * USE_DATE_IN_REVERSE), zero-based MONTH_OF_YEAR, YEAR_OF_DECADE, DAY_OF_WEEK (1 is Sunday) and
     * WEEK of the month select; -1 or no value selects any.
     */
    private static final class CalendarTiming implements Timing {
        private final String frequency;
        private final long timeOfDay;
        private final int date;
        private final int month;
        private final int year;
        private final int dayOfWeek;
        private final int week;
        private final boolean reverse;

        CalendarTiming(Row row) {
            frequency = String.valueOf(row.get("REPEAT_FREQUENCY"));
            timeOfDay = ((Number) row.get("TIME_OF_DAY")).longValue() * unitMillis((String) row.get("UNIT_OF_TIME")) / 1000L;
            date = intValue(row, "DATE_OF_MONTH");
            month = intValue(row, "MONTH_OF_YEAR");
            year = intValue(row, "YEAR_OF_DECADE");
            dayOfWeek = intValue(row, "DAY_OF_WEEK");
            week = intValue(row, "WEEK");
            reverse = Boolean.TRUE.equals(row.get("USE_DATE_IN_REVERSE"));
        }

        public long next(long after) {
            ZoneId zone = ZoneId.systemDefault();
            LocalDate day = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(after), zone).toLocalDate();
            for (int i = 0; i < 5 * 366; i++, day = day.plusDays(1)) {
                long at = day.atStartOfDay(zone).plusSeconds(timeOfDay).toInstant().toEpochMilli();
                if (at > after && matches(day)) {
                    return at;
                }
            }
            return -1;
        }

        private boolean matches(LocalDate day) {
            boolean dateMatches = date <= 0
                    || day.getDayOfMonth() == (reverse ? day.lengthOfMonth() - date + 1 : date);
            boolean monthMatches = month < 0 || day.getMonthValue() - 1 == month;
            boolean yearMatches = year < 0 || day.getYear() == year;
            boolean weekdayMatches = dayOfWeek <= 0 || day.getDayOfWeek().getValue() % 7 + 1 == dayOfWeek;
            boolean weekMatches = week <= 0 || (day.getDayOfMonth() - 1) / 7 + 1 == week;
            if ("Daily".equalsIgnoreCase(frequency)) {
                LocalDate first = date > 0 && month >= 0 && year >= 0 ? LocalDate.of(year, month + 1, date) : day;
                return !day.isBefore(first);
            } else if ("Weekly".equalsIgnoreCase(frequency)) {
                return weekdayMatches;
            } else if ("Monthly".equalsIgnoreCase(frequency)) {
                return dateMatches && weekdayMatches && weekMatches;
            } else if ("Yearly".equalsIgnoreCase(frequency)) {
                return monthMatches && dateMatches && weekdayMatches && weekMatches;
            }
            return yearMatches && monthMatches && dateMatches;
        }
    }

    /** A Composite row with the union OPERATOR: the runs of both its parts. */
    private static final class Union implements Timing {
        private final Timing first;
        private final Timing second;

        Union(Timing first, Timing second) {
            this.first = first;
            this.second = second;
        }

        public long next(long after) {
            long a = first.next(after);
            long b = second.next(after);
            return a < 0 ? b : b < 0 ? a : Math.min(a, b);
        }
    }

    private static final class Schedule {
        private final Long id;
        private final String name;
        private final Timing timing;

        Schedule(Long id, String name, Timing timing) {
            this.id = id;
            this.name = name;
            this.timing = timing;
        }
    }

    /** A template bound to a schedule: the framework's Task_Input. */
    private static final class TaskInput {
        private final Long id;
        private volatile Schedule schedule;
        private final String templateName;
        private final String className;
        private volatile DataObject taskInputDO;
        private volatile Long helpdesk;
        private volatile int adminStatus = DISABLED;
        private volatile boolean audit;
        private volatile Timestamp nextRun;
        private ScheduledFuture<?> next;

        TaskInput(Long id, Schedule schedule, String templateName, String className) {
            this.id = id;
            this.schedule = schedule;
            this.templateName = templateName;
            this.className = className;
        }
    }
}
