// Stand-in for the script engine's run limits (com.zoho.deluge.limitation.UserExecutionDetails): the limits of a
// user's runs by task type, which the product sets.
package com.zoho.deluge.limitation;

import com.adventnet.persistence.DataAccessException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class UserExecutionDetails {
    protected Map<Integer, Limitation> limitation = new HashMap<>();

    public abstract Integer getTaskLimitation(int taskType);

    public abstract Long getExecutionStartTime();

    public abstract Limitation getLimitation(int taskType);

    public abstract Map<Integer, Integer> getExecutedTasks();

    public abstract Map<String, Integer> getExecutedTasksNameVsCount();

    public abstract void manipulateTaskLimit(int taskType) throws DataAccessException;

    public abstract JSONObject getExecutedTasksJSON();
}
