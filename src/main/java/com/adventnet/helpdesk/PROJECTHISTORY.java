/*
 * Names the ProjectHistory table and its seven columns, each with a 1-based position in
 * declaration order.
 */
package com.adventnet.helpdesk;

public final class PROJECTHISTORY
{
    private PROJECTHISTORY(){}
    public static final String TABLE = "ProjectHistory";
    
    /**
     * HISTORYID is also declared as a column of ProjectHistoryDiff, where its position is 2 rather
     * than 1.
     */
    public static final String HISTORYID = "HISTORYID";
    public static final int    HISTORYID_IDX = 1;
    
    public static final String OPERATIONOWNERID = "OPERATIONOWNERID";
    public static final int    OPERATIONOWNERID_IDX = 2;
    
    public static final String OPERATIONTIME = "OPERATIONTIME";
    public static final int    OPERATIONTIME_IDX = 3;
    
    public static final String OPERATION = "OPERATION";
    public static final int    OPERATION_IDX = 4;
    
    /**
     * PROJECTID, MILESTONEID and TASKID come last, at 5 to 7, after the history id and the three
     * operation columns.
     */
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 5;
    
    public static final String MILESTONEID = "MILESTONEID";
    public static final int    MILESTONEID_IDX = 6;
    
    public static final String TASKID = "TASKID";
    public static final int    TASKID_IDX = 7;
    
}
