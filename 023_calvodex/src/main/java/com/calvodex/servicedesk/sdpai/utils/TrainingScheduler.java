package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.servicedesk.setup.util.CalendarScheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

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
}
