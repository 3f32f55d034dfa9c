/*
 * Keeps per-task execution limits for on-premise Deluge runs. A static table maps task type IDs to
 * maximum counts, and the constructor copies it into the inherited limitation map. getLimitation
 * also creates and caches entries for types missing from the table. manipulateTaskLimit is called
 * for each task. It logs when usage reaches the 90 percent mark and raises the cap for task types
 * 12, 24 and 0. It then records usage, as elapsed milliseconds for the time-limit task and as a
 * count for all others.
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

public class OnPremiseUserExecutionDetails extends UserExecutionDetails{
    
    private static final Logger LOGGER = Logger.getLogger(OnPremiseUserExecutionDetails.class.getName());

    /**
     * Shared by all instances and only filled in the static block; a -1 entry has no positive
     * maximum, so the auto-raise check skips it.
     */
    private static Map<Integer, Integer> taskvslimit = new HashMap<Integer, Integer>();
    
    static {
        taskvslimit.put(0,10000);
        taskvslimit.put(1, 1000);
        taskvslimit.put(12, 50000);
        taskvslimit.put(7, 50000);
        taskvslimit.put(24, 500);
        taskvslimit.put(21,-1);
        taskvslimit.put(22, 15000000);
    }
    
    private Long executionStartTime = null;

    public OnPremiseUserExecutionDetails(){
        this.executionStartTime = System.currentTimeMillis();
        for(Map.Entry<Integer, Integer> entry : taskvslimit.entrySet() ){
            // Every instance starts from the table's maximums, with zero for the two remaining
            // constructor arguments.
            limitation.put(entry.getKey(), new Limitation(entry.getKey(), entry.getValue(), 0, 0));
        }
    }

    
    @Override
    public Integer getTaskLimitation(int taskType){
         // Returns null for task types missing from the table.
         return this.taskvslimit.get(taskType);
    }
    
    @Override
    public Long getExecutionStartTime() {
        return null;
    }

    @Override
    public Limitation getLimitation(int taskType) {
        // Lazily creates and caches entries, so later calls for the same type share one Limitation
        // and its counts.
        Limitation taskLimitation = limitation.get(taskType);
        if (taskLimitation == null) {
            taskLimitation = new Limitation(taskType, this.getTaskLimitation(taskType), 0, 0);
            this.limitation.put(taskType, taskLimitation);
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
        // Applies only to positive maximums and once the total reaches the 90 percent count from
        // getCountBasedOnPercentage.
        if(limitfield.getMax()>0 && limitfield.getTotalExecutionCount()>=limitfield.getCountBasedOnPercentage(90)){
            LOGGER.log(Level.SEVERE, "DRE Logs :: User is going to reach his maximum limits for task id ::{0}", new Object[]{ limitfield.getTaskType() } );
              // these task types get their limit raised automatically
              if(taskType == 12 || taskType == 24 || taskType == 0){
                  // Starts from the larger of the cap and the count, then adds the 20 percent
                  // amount. For example, with cap 10000 and count 9500 the base is 10000, so the
                  // new cap is 10000 plus the value getCountBasedOnPercentage(20) returns.
                  Integer maxCount = Math.max(limitfield.getMax(), limitfield.getTotalExecutionCount())+limitfield.getCountBasedOnPercentage(20);
                  LOGGER.log(Level.SEVERE, "DRE Logs :: Task Type ::{0}::auto increase limit::{1}", new Object[]{limitfield.getTaskType(), maxCount});
                  limitfield.setMax(maxCount);
              }
        }
        if(taskType == TaskDetails.TASK_EXEC_LIMIT_TIME.getID()){
            // For the time-limit task, current is set to the milliseconds since construction, not
            // incremented, and is cut to an int.
            limitfield.setCurrent(new Long(System.currentTimeMillis()-this.executionStartTime).intValue());
        }
        else{
            limitfield.incrementCurrent(taskType);
        }
    }
    
    @Override
    public JSONObject getExecutedTasksJSON() {
        return null;
    }
}
