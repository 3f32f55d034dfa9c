package com.adventnet.helpdesk;

/**
 * In Arc_RequestResolution, REQUESTID at 1 identifies the request, rather than WORKORDERID.
 */
public final class ARC_REQUESTRESOLUTION
{
    private ARC_REQUESTRESOLUTION()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Resolution details for the requests. </p>
     * 
     **/
    public static final String TABLE = "Arc_RequestResolution";
    /**
     * <p> Table Attribute.
     * <br> Description : THE REQUEST ID. </p>
     * 
     **/
    public static final String REQUESTID = "REQUESTID";

    public static final int REQUESTID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE TECHNICIAN ID. </p>
     * 
     **/
    public static final String TECHNICIANID = "TECHNICIANID";

    public static final int TECHNICIANID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE TECH RESOLUTION. </p>
     * 
     **/
    public static final String RESOLUTION = "RESOLUTION";

    /**
     * RESOLUTION at 3 pairs with TECHNICIANID at 2, the technician who gave it.
     */
    public static final int RESOLUTION_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE LAST UPDATED TIME. </p>
     * 
     **/
    public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";

    public static final int LASTUPDATEDTIME_IDX = 4;
}
