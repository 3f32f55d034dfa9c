// Stand-in for the script engine's limit of one task type (com.zoho.deluge.limitation.Limitation): how many
// runs are allowed and how many were made.
package com.zoho.deluge.limitation;

public class Limitation {
    private final int taskType;
    private Integer max;
    private int current;

    public Limitation(int taskType, Integer max, int current, int used) {
        this.taskType = taskType;
        this.max = max;
        this.current = current;
    }

    public int getTaskType() {
        return taskType;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public void incrementCurrent(int taskType) {
        current++;
    }

    public int getTotalExecutionCount() {
        return current;
    }

    /** That percentage of the allowed runs. */
    public int getCountBasedOnPercentage(int percentage) {
        return max == null ? 0 : max * percentage / 100;
    }
}
