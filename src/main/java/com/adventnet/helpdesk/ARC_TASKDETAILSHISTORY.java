/*
 * Names one table with five columns, HISTORYID through OPERATION, indexed 1 to 5 in declaration
 * order.
 */
package com.adventnet.helpdesk;

public final class ARC_TASKDETAILSHISTORY
{
    private ARC_TASKDETAILSHISTORY() {
    }
    
    /**
     * The TABLE string uses the mixed-case form Arc_TaskDetailsHistory, unlike the upper-case
     * class name.
     */
    public static final String TABLE = "Arc_TaskDetailsHistory";
    public static final String HISTORYID = "HISTORYID";
    public static final int HISTORYID_IDX = 1;
    public static final String TASKID = "TASKID";
    public static final int TASKID_IDX = 2;
    public static final String OPERATIONOWNERID = "OPERATIONOWNERID";
    public static final int OPERATIONOWNERID_IDX = 3;
    public static final String OPERATIONTIME = "OPERATIONTIME";
    public static final int OPERATIONTIME_IDX = 4;
    public static final String OPERATION = "OPERATION";
    public static final int OPERATION_IDX = 5;
}
