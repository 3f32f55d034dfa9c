package com.adventnet.helpdesk;

/**
 * The external task table holds details of the external task that is to be created for a particular work order.
 *
 *
 */
public final class EXTERNALTASK
{
    /**
     * No instances are made. The indexes run 1 to 3 in column order. TASKID is at 1 here.
     * ExternalTaskDetails also names TASKID, but at index 2.
     */
    private EXTERNALTASK() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "ExternalTask";
    /**
     * The column name, which holds the taskid column.
     */
    public static final String TASKID = "TASKID";
    /**
     * The column index, which holds the taskid column.
     */
    public static final int TASKID_IDX = 1;

    /**
     * The column name, which holds the value of the person who has created the external task.
     */
    public static final String CREATEDBY = "CREATEDBY";
    /**
     * The column index, which holds the value of the person who has created the external task.
     */
    public static final int CREATEDBY_IDX = 2;

    /**
     * The column name, which holds the details of when the external task was created.
     */
    public static final String CREATEDTIME = "CREATEDTIME";
    /**
     * The column index, which holds the details of when the external task was created
     */
    public static final int CREATEDTIME_IDX = 3;

}
