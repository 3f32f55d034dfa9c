package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The schedules that follow a finished training: the daily accuracy check (AIAccuracyTask) and the
 * models' update from the requests since (AIUpdateTask), per prediction kind.
 */
public class TrainingScheduler {

    private static final Logger LOGGER = Logger.getLogger(TrainingScheduler.class.getName());

    public static void addAIAccuracySchedule() throws Exception {
        addSchedule("AIAccuracySchedule", "AIAccuracyTemplate");
    }

    /**
     * The update of the approval and reopen predictions, which learn from closed requests.
     */
    public static void addAIUpdateSchedule() throws Exception {
        addSchedule("AIUpdateSchedule", "AIUpdateTemplate");
    }

    /**
     * The daily update of the category and template predictions.
     */
    public static void addAIDailyUpdateSchedule() throws Exception {
        addSchedule("AIDailyUpdateSchedule", "AIUpdateTemplate");
    }

    private static void addSchedule(String scheduleName, String templateName) throws Exception {
        LOGGER.log(Level.INFO, "Scheduling {0} on {1}", new Object[]{templateName, scheduleName});
        CalendarScheduler.scheduleTask(scheduleName, templateName);
    }

    /**
     * The accuracy check run once, now, as asked from the Zia settings page.
     */
    public static void handleAccuracyScheduling() throws Exception {
        Date now = new Date();
        Properties prop = new Properties();
        prop.put("workflowName", "AIAccuracyTemplate");
        prop.put("scheduleType", "Once");
        prop.put("scheduleName", "AIAccuracyUpdateSchedule");
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(now.getHours(), now.getMinutes()));
        String date = new SimpleDateFormat("dd-MM-yyyy").format(now);
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        new CalendarScheduler().addSchedule(prop);
    }

    /**
     * A training job run every "time_period" hours from now (AITrainingTemplate), its task bound
     * to the job in AI_Task_Input.
     */
    public static void handlePeriodicScheduling(Long jobID, JSONObject scheduler) throws Exception {
        String scheduleName = "AITrainingSchedule_" + jobID;
        DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
        Row sRow = new Row("Schedule");
        sRow.set("SCHEDULE_NAME", scheduleName);
        dObject.addRow(sRow);
        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
        periodicRow.set("TIME_PERIOD", scheduler.getLong("time_period"));
        periodicRow.set("UNIT_OF_TIME", "Hours");
        dObject.addRow(periodicRow);
        ResourcesUtil.getInstance().add(dObject);
        DataObject taskInput = CalendarScheduler.enableTaskInputForSchedule(scheduleName, "AITrainingTemplate", "CommonActivities");
        addTaskInput(taskInput, jobID);
    }

    /**
     * A training job run on the calendar schedule the JSON gives ("type" Once or Daily, "date"
     * dd-MM-yyyy, "hour", "minutes"), under scheduleName followed by the job's id, its task bound
     * to the job in AI_Task_Input.
     */
    public static void handleCalendarScheduling(Long jobID, JSONObject scheduler, String scheduleName) throws Exception {
        Properties prop = new Properties();
        prop.put("workflowName", "AITrainingTemplate");
        prop.put("scheduleType", scheduler.getString("type"));
        prop.put("scheduleName", scheduleName + "_" + jobID);
        prop.put("timeOfDay", CalendarScheduler.getConvertedTime(scheduler.getInt("hour"), scheduler.getInt("minutes")));
        String date = scheduler.optString("date", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        prop.put("dateOfMonth", CalendarScheduler.getDayOfDate(date));
        prop.put("monthOfYear", CalendarScheduler.getMonthOfDate(date));
        prop.put("yearOfDecade", CalendarScheduler.getYearOfDate(date));
        addTaskInput(new CalendarScheduler().addSchedule(prop), jobID);
    }

    private static void addTaskInput(DataObject taskInput, Long jobID) throws Exception {
        if (taskInput == null || !taskInput.containsTable("Task_Input")) {
            LOGGER.log(Level.WARNING, "No task was bound for training job {0}", jobID);
            return;
        }
        Row row = new Row("AI_Task_Input");
        row.set("INSTANCE_ID", taskInput.getFirstValue("Task_Input", "INSTANCE_ID"));
        row.set("JOBID", jobID);
        row.set("USERID", ServiceDeskUtil.getInstance().getUserId());
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }
}
