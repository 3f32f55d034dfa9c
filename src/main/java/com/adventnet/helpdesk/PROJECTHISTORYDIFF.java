/*
 * Names the ProjectHistoryDiff table and its five columns with 1-based positions. The order is its
 * own id, then the HISTORYID column also named by the ProjectHistory constants, then the column
 * name, then the previous and current values at 4 and 5.
 */
package com.adventnet.helpdesk;

public final class PROJECTHISTORYDIFF
{
    private PROJECTHISTORYDIFF(){}
    public static final String TABLE = "ProjectHistoryDiff";
    
    public static final String HISTORYDIFFID = "HISTORYDIFFID";
    public static final int    HISTORYDIFFID_IDX = 1;
    
    public static final String HISTORYID = "HISTORYID";
    public static final int    HISTORYID_IDX = 2;
    
    public static final String COLUMNNAME = "COLUMNNAME";
    public static final int    COLUMNNAME_IDX = 3;
    
    public static final String PREV_VALUE = "PREV_VALUE";
    public static final int    PREV_VALUE_IDX = 4;
    
    public static final String CURRENT_VALUE = "CURRENT_VALUE";
    public static final int    CURRENT_VALUE_IDX = 5;
    
}
