package com.adventnet.helpdesk;

/**
 * DateUnAvailability table holds the date of unavailable condition applied to the user.
 *
 */
public final class DATEUNAVAILABILITY
{
    /**
     * No instances are made. The indexes run 1 to 2: LEAVEID first, then LEAVEDATE. The table name
     * is "DateUnAvailability" with a capital A, unlike the class name.
     */
    private DATEUNAVAILABILITY() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "DateUnAvailability";
    /**
     * The column name, which holds the leaveid column.
     */
    public static final String LEAVEID = "LEAVEID";
    /**
     * The column index, which holds the leaveid column.
     */
    public static final int LEAVEID_IDX = 1;


    /**
     * The column name, which holds the date of the unavailable condition which is applied.
     */
    public static final String LEAVEDATE = "LEAVEDATE";
    /**
     * The column index, which holds the date of the unavailable condition which is applied.
     */
    public static final int LEAVEDATE_IDX = 2;


}
