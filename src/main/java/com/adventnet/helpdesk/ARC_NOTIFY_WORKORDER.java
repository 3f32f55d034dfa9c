package com.adventnet.helpdesk;

/**
 * This table links notifications to work orders. NOTIFICATIONID comes first at 1 and WORKORDERID
 * second at 2.
 */
public final class ARC_NOTIFY_WORKORDER
{
    private ARC_NOTIFY_WORKORDER()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Mapping between notification and work order. </p>
     * 
     **/
    public static final String TABLE = "Arc_Notify_WorkOrder";
    /**
     * <p> Table Attribute.
     * <br> Description : THE NOTIFICATION ID </p>
     * 
     **/
    public static final String NOTIFICATIONID = "NOTIFICATIONID";

    public static final int NOTIFICATIONID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE WORKORDER ID </p>
     * 
     **/
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;
}
