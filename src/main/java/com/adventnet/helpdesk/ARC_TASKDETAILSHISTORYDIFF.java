/*
 * Names one table with five columns, from HISTORYDIFFID at index 1 to CURRENT_VALUE at index 5.
 */
package com.adventnet.helpdesk;

public final class ARC_TASKDETAILSHISTORYDIFF
{
    private ARC_TASKDETAILSHISTORYDIFF() {
    }
    
    public static final String TABLE = "Arc_TaskDetailsHistoryDiff";
    public static final String HISTORYDIFFID = "HISTORYDIFFID";
    public static final int HISTORYDIFFID_IDX = 1;
    /**
     * HISTORYID appears here at index 2 but at index 1 in ARC_TASKDETAILSHISTORY, so an index is
     * only valid with its own table's class.
     */
    public static final String HISTORYID = "HISTORYID";
    public static final int HISTORYID_IDX = 2;
    public static final String COLUMNNAME = "COLUMNNAME";
    public static final int COLUMNNAME_IDX = 3;
    public static final String PREV_VALUE = "PREV_VALUE";
    public static final int PREV_VALUE_IDX = 4;
    public static final String CURRENT_VALUE = "CURRENT_VALUE";
    public static final int CURRENT_VALUE_IDX = 5;
}
