package com.adventnet.helpdesk;

/**
 * The Hold Period Group table holds the details of how long an SLA has been on hold. 
 * The details regarding the time span to be excluded from the SLA.
 *
 */
public final class HOLD_PERIOD_GROUP
{
    /**
     * No instances are made. The column names and their indexes, 1 to 5, are the same as in
     * Hold_Period_Tech; only TABLE differs. The same index values read either table, and the TABLE
     * value decides which one is meant. HOLD_TIME and HOLD_OFF_TIME are separate columns at 3 and
     * 4, and HOLD_PERIOD follows them at 5.
     */
    private HOLD_PERIOD_GROUP() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "Hold_Period_Group";
    /**
     * The column name, which holds the unique id of the hold period.
     */
    public static final String HOLD_PERIOD_ID = "HOLD_PERIOD_ID";
    /**
     * The column index, which holds the unique id of the hold period.
     */
    public static final int HOLD_PERIOD_ID_IDX = 1;


    /**
     * The column name, which holds the assessment id.
     */
    public static final String ASSESSMENTID = "ASSESSMENTID";
    /**
     * The column index, which holds the assessment id.
     */
    public static final int ASSESSMENTID_IDX = 2;

    /**
     * The column name, which indicates the time when the SLA on a workorder was
     *  put on hold.
     */
    public static final String HOLD_TIME = "HOLD_TIME";
    /**
     * The column index, which indicates the time when the SLA on a workorder was
     * 	put on hold.
     */
    public static final int HOLD_TIME_IDX = 3;

    /**
     * The column name, which indicates the time when the hold was ended.
     */
    public static final String HOLD_OFF_TIME = "HOLD_OFF_TIME";
    /**
     * The column index, which indicates the time when the hold was ended.
     */
    public static final int HOLD_OFF_TIME_IDX = 4;

    /**
     * The column name, which indicates the total time for which the SLA was put on hold.
     */
    public static final String HOLD_PERIOD = "HOLD_PERIOD";
    /**
     * The column index, which indicates the total time for which the SLA was put on hold.
     */
    public static final int HOLD_PERIOD_IDX = 5;

}
