/*
 * Tracks task limits for one Deluge execution. A static table of limits by task type seeds one
 * Limitation per type at construction, getLimitation adds missing types lazily, and
 * manipulateTaskLimit counts each task use against its limit. Types 0, 7 and 12 have their maximum
 * raised once usage nears 90 percent. The time-limit type instead stores milliseconds elapsed
 * since construction. The executed-task maps, the executed-task JSON and the start-time getter all
 * return null.
 */
package com.calvodex.deluge.onpremise.execute;

import com.adventnet.persistence.DataAccessException;
import com.zoho.deluge.limitation.Limitation;
import com.zoho.deluge.limitation.TaskDetails;
import com.zoho.deluge.limitation.UserExecutionDetails;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremiseUserExecutionDetails extends UserExecutionDetails {
    private static final Logger LOGGER = Logger.getLogger( OnPremiseUserExecutionDetails.class.getName() );

    /**
     * Static and shared by all instances. Keys are task type IDs and values are maximum counts,
     * with -1 for type 21.
     */
    private static Map<Integer, Integer> taskvslimit = new HashMap<>();

    static {
        taskvslimit.put(0, 10000);
        taskvslimit.put(12, 50000);
        taskvslimit.put(7, 50000);
        taskvslimit.put(1, 1000);
        taskvslimit.put(24, 500);
        taskvslimit.put(21, -1);
        taskvslimit.put(22, 15000000);
    }

    /**
     * Set in the constructor and read only by the time-limit branch of manipulateTaskLimit.
     * getExecutionStartTime does not return it.
     */
    private Long executionStartTime = null;

    public OnPremiseUserExecutionDetails() {
        executionStartTime = System.currentTimeMillis();
        for (Map.Entry<Integer, Integer> entry : taskvslimit.entrySet()) {
            // Fills the inherited limitation map with one entry per table row, each built with its
            // two trailing arguments at 0.
            limitation.put(entry.getKey(), new Limitation(entry.getKey(), entry.getValue(), 0, 0));
        }
    }

    public Integer getTaskLimitation(int taskType) {
        // Returns null for task types that are not in the table.
        return taskvslimit.get(taskType);
    }

    @Override
    public Long getExecutionStartTime() {
        return null;
    }

    @Override
    public Limitation getLimitation(int taskType)
    {
        Limitation taskLimitation = (Limitation) limitation.get(taskType);

        if (taskLimitation == null)
        {
            // Cached on first request, so later calls return the same object and its counts
            // accumulate.
            taskLimitation = new Limitation(taskType, getTaskLimitation(taskType), 0, 0);
            limitation.put(taskType, taskLimitation);
        }
        return taskLimitation;
    }

    @Override
    public Map<Integer, Integer> getExecutedTasks() {
        return null;
    }

    @Override
    public Map<String, Integer> getExecutedTasksNameVsCount() {
        return null;
    }

    @Override
    public void manipulateTaskLimit(int taskType) throws DataAccessException {
        Limitation limitfield = getLimitation(taskType);

        // Only positive maximums are checked, so type 21 with -1 is never warned about or raised.
        if (limitfield.getMax() > 0 && limitfield.getTotalExecutionCount() >= (limitfield.getCountBasedOnPercentage(90))) {
            LOGGER.log(Level.SEVERE, "DRE Logs :: User is going to reach his maximum limits for task id ::{0}", new Object[]{limitfield.getTaskType()});
            // these task types get their limit raised automatically instead of failing
            if (taskType == 12 || taskType == 7 || taskType == 0) {
                // The new maximum is the larger of max and total, plus
                // getCountBasedOnPercentage(20). For example, if that returns 2000 for a max of
                // 10000, a total of 9000 gives 12000.
                Integer maxCount = Math.max(limitfield.getMax(), limitfield.getTotalExecutionCount()) + limitfield.getCountBasedOnPercentage(20);
                LOGGER.log(Level.SEVERE, "DRE Logs :: Task Type ::{0}::auto increase limit::{1}", new Object[]{limitfield.getTaskType(), maxCount});
                limitfield.setMax(maxCount);
            }
        }
        // The time-limit task records the elapsed milliseconds as its current value, narrowed to
        // int. Every other type increments its count instead.
        if (taskType == TaskDetails.TASK_EXEC_LIMIT_TIME.getID()) {
            limitfield.setCurrent(Long.valueOf(System.currentTimeMillis() - this.executionStartTime).intValue());
        } else {
            limitfield.incrementCurrent(taskType);
        }
    }

    @Override
    public JSONObject getExecutedTasksJSON() {
        return null;
    }
}
