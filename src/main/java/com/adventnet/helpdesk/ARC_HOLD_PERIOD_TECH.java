package com.adventnet.helpdesk;

/**
 * Apart from the table name, this class matches ARC_HOLD_PERIOD_GROUP in every column name and
 * position from 1 to 5.
 */
public final class ARC_HOLD_PERIOD_TECH
{
    private ARC_HOLD_PERIOD_TECH()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the hold periods of the technicians. </p>
     * 
     **/
    public static final String TABLE = "Arc_Hold_Period_Tech";
    /**
     * <p> Table Attribute.
     * <br> Description : HOLD PERIOD ID </p>
     * 
     **/
    public static final String HOLD_PERIOD_ID = "HOLD_PERIOD_ID";

    public static final int HOLD_PERIOD_ID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ASSESSMENT ID </p>
     * 
     **/
    public static final String ASSESSMENTID = "ASSESSMENTID";

    public static final int ASSESSMENTID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE HOLD TIME </p>
     * 
     **/
    public static final String HOLD_TIME = "HOLD_TIME";

    public static final int HOLD_TIME_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE HOLD OFF TIME </p>
     * 
     **/
    public static final String HOLD_OFF_TIME = "HOLD_OFF_TIME";

    public static final int HOLD_OFF_TIME_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : THE HOLD PERIOD </p>
     * 
     **/
    public static final String HOLD_PERIOD = "HOLD_PERIOD";

    /**
     * HOLD_PERIOD is stored as its own column; no code here computes it from HOLD_TIME and
     * HOLD_OFF_TIME.
     */
    public static final int HOLD_PERIOD_IDX = 5;
}
