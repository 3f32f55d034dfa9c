// Stand-in for the script engine's task types (com.zoho.deluge.limitation.TaskDetails).
package com.zoho.deluge.limitation;

public enum TaskDetails {
    TASK_EXEC_LIMIT_TIME(21);

    private final int id;

    TaskDetails(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }
}
