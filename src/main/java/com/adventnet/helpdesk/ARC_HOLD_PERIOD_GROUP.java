package com.adventnet.helpdesk;

/**
 * The five column names and positions here are the same as in ARC_HOLD_PERIOD_TECH; only the table
 * name differs. Keep the two classes in step when editing.
 */
public final class ARC_HOLD_PERIOD_GROUP
{
    private ARC_HOLD_PERIOD_GROUP()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the hold periods of the groups. </p>
     * 
     **/
    public static final String TABLE = "Arc_Hold_Period_Group";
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
     * HOLD_PERIOD at 5 is a column separate from HOLD_TIME and HOLD_OFF_TIME; nothing in this
     * class derives it from them.
     */
    public static final int HOLD_PERIOD_IDX = 5;
}
