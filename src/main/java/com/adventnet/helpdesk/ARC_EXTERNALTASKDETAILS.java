package com.adventnet.helpdesk;

/**
 * This table holds one name/value row per parameter of an external task. TASKID at 2 links back to
 * ARC_EXTERNALTASK, and PARAMID at 1 is the row's own id.
 */
public final class ARC_EXTERNALTASKDETAILS
{
    private ARC_EXTERNALTASKDETAILS()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the parameters of the external tasks. </p>
     * 
     **/
    public static final String TABLE = "Arc_ExternalTaskDetails";
    /**
     * <p> Table Attribute.
     * <br> Description : THE PARAM ID. </p>
     * 
     **/
    public static final String PARAMID = "PARAMID";

    public static final int PARAMID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE EXTERNAL TASK. </p>
     * 
     **/
    public static final String TASKID = "TASKID";

    public static final int TASKID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE PARAMETER NAME. </p>
     * 
     **/
    public static final String PARAMNAME = "PARAMNAME";

    public static final int PARAMNAME_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE PARAMETER VALUE. </p>
     * 
     **/
    public static final String PARAMVALUE = "PARAMVALUE";

    public static final int PARAMVALUE_IDX = 4;
}
