package com.adventnet.helpdesk;

/**
 * The External Task Details table holds the parameters of an external task.
 *
 *
 */
public final class EXTERNALTASKDETAILS 
{
    /**
     * No instances are made. Each row holds one parameter: PARAMID first, then TASKID at 2.
     * TASKID_IDX here therefore cannot stand in for ExternalTask's TASKID_IDX, which is 1. The
     * indexes run 1 to 4 in column order.
     */
    private EXTERNALTASKDETAILS() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "ExternalTaskDetails";
    /**
     * The column name, which holds the paramid of that external task detail.
     */
    public static final String PARAMID = "PARAMID";
    /**
     * The column index, which holds the paramid of that external task detail.
     */
    public static final int PARAMID_IDX = 1;

    /**
     * The column name, which holds the taskid details of the external task.
     */
    public static final String TASKID = "TASKID";
    /**
     * The column index, which holds the taskid details of the external task.
     */
    public static final int TASKID_IDX = 2;

    /**
     * The column name, which holds the name of the external task param.
     */
    public static final String PARAMNAME = "PARAMNAME";
    /**
     * The column index, which holds the name of the external task param.
     */
    public static final int PARAMNAME_IDX = 3;

    /**
     * The column name, which holds the details of the external task param value.
     */
    public static final String PARAMVALUE = "PARAMVALUE";
    /**
     * The column index, which holds the details of the external task param value.
     */
    public static final int PARAMVALUE_IDX = 4;

}
