// Stand-in for the framework's task context (com.adventnet.taskengine.TaskContext): what the scheduler
// hands a running task: its schedule, its template, its Task_Input data and the caller's object.
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

public class TaskContext {
    private final Long scheduleID;
    private final Long taskID;
    private final DataObject taskInputDO;
    private final Object userObject;

    TaskContext(Long scheduleID, Long taskID, DataObject taskInputDO, Object userObject) {
        this.scheduleID = scheduleID;
        this.taskID = taskID;
        this.taskInputDO = taskInputDO;
        this.userObject = userObject;
    }

    public Long getScheduleID() {
        return scheduleID;
    }

    public Long getTaskID() {
        return taskID;
    }

    public DataObject getTaskInputDO() {
        return taskInputDO;
    }

    public Object getUserObject() {
        return userObject;
    }
}
