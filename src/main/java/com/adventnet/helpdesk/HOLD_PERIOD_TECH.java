package com.adventnet.helpdesk;

/**
 * The Hold Period Tech table holds the details of how long an SLA has been 
 * on hold for the corresponding technician. The details about the time span 
 * to be excluded from the SLA.
 *
 * 
 */

public final class HOLD_PERIOD_TECH
{
    /**
     * No instances are made. The column names and their indexes, 1 to 5, are the same as in
     * Hold_Period_Group; only TABLE differs. The same index values read either table, and the
     * TABLE value decides which one is meant. HOLD_TIME and HOLD_OFF_TIME are at 3 and 4, and
     * HOLD_PERIOD follows them at 5.
     */
    private HOLD_PERIOD_TECH() 
    { 
        
    }
    
    /**
     * The table name.
     */
    public static final String TABLE = "Hold_Period_Tech";
    
    /**
     * The column name, which holds the hold period id.
     */
    public static final String HOLD_PERIOD_ID = "HOLD_PERIOD_ID";
    
    /**
     * The column index, which holds the hold period id.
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
     * The column name, which represents the time of hold.
     */
    public static final String HOLD_TIME = "HOLD_TIME";
    
    /**
     * The column index, which represents the time of hold.
     */
    public static final int HOLD_TIME_IDX = 3;
    
    
    /**
     * The column name, which represents the time when the hold was ended.
     */
    public static final String HOLD_OFF_TIME = "HOLD_OFF_TIME";
    
    /**
     * The column index, which represents the time when the hold was ended.
     */
    public static final int HOLD_OFF_TIME_IDX = 4;
    
    
    /**
     * The column name, which represents the difference between those of hold and end hold.
     */
    public static final String HOLD_PERIOD = "HOLD_PERIOD";
    
    /**
     * The column index, which represents the difference between those of hold and end hold.
     */
    public static final int HOLD_PERIOD_IDX = 5;

}
