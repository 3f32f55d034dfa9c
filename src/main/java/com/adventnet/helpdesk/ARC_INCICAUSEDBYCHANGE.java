package com.adventnet.helpdesk;

/**
 * This table has the same two columns, WORKORDERID then CHANGEID, as ARC_INCITOCHANGEMAPPING, but
 * it records incidents caused by a change.
 */
public final class ARC_INCICAUSEDBYCHANGE
{
    private ARC_INCICAUSEDBYCHANGE()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the incidents which have been caused by a change. </p>
     * 
     **/
    public static final String TABLE = "Arc_InciCausedByChange";
    /**
     * <p> Table Attribute.
     * <br> Description : WORK ORDER ID </p>
     * 
     **/
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE CHANGE ID </p>
     * 
     **/
    public static final String CHANGEID = "CHANGEID";

    public static final int CHANGEID_IDX = 2;
}
