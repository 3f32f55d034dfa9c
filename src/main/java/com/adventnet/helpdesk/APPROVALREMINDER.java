/*
 * Names one table with three columns and their indices 1 to 3, in declaration order.
 */
package com.adventnet.helpdesk;

public final class APPROVALREMINDER
{
    private APPROVALREMINDER() {
    }
    
    public static final String TABLE = "ApprovalReminder";
    public static final String APPROVALID = "APPROVALID";
    public static final int APPROVALID_IDX = 1;
    public static final String APPR_REMIND_TIME = "APPR_REMIND_TIME";
    public static final int APPR_REMIND_TIME_IDX = 2;
    /**
     * REMINDER_COUNT is the third declared column, so its index is 3.
     */
    public static final String REMINDER_COUNT = "REMINDER_COUNT";
    public static final int REMINDER_COUNT_IDX = 3;
}
