package com.adventnet.helpdesk;

/**
 * Arc_ExternalTask has only three columns. Task parameters are kept in ARC_EXTERNALTASKDETAILS,
 * keyed by TASKID.
 */
public final class ARC_EXTERNALTASK
{
    private ARC_EXTERNALTASK()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the external tasks. </p>
     * 
     **/
    public static final String TABLE = "Arc_ExternalTask";
    /**
     * <p> Table Attribute.
     * <br> Description : THE TASK ID. </p>
     * 
     **/
    public static final String TASKID = "TASKID";

    public static final int TASKID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE USER ID OF USER WHO HAS CREATED THE TASK. </p>
     * 
     **/
    public static final String CREATEDBY = "CREATEDBY";

    public static final int CREATEDBY_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE TIME OF THE CREATION. </p>
     * 
     **/
    public static final String CREATEDTIME = "CREATEDTIME";

    public static final int CREATEDTIME_IDX = 3;
}
