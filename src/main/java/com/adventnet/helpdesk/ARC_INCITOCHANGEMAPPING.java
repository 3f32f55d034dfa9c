package com.adventnet.helpdesk;

/**
 * The column layout is identical to ARC_INCICAUSEDBYCHANGE; only the table name tells the two
 * relations apart.
 */
public final class ARC_INCITOCHANGEMAPPING
{
    private ARC_INCITOCHANGEMAPPING()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the mapping between workorder and change </p>
     * 
     **/
    public static final String TABLE = "Arc_InciToChangeMapping";
    /**
     * <p> Table Attribute.
     * <br> Description : THE WORKORDER ID. </p>
     * 
     **/
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE CHANGE ID. </p>
     * 
     **/
    public static final String CHANGEID = "CHANGEID";

    public static final int CHANGEID_IDX = 2;
}
