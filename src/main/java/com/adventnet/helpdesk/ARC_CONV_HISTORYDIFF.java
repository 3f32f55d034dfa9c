package com.adventnet.helpdesk;

/**
 * There is one row per changed column of a history entry. For example, a title edit gives
 * COLUMNNAME TITLE, with PREV_VALUE and CURRENT_VALUE holding the old and new text.
 */
public final class ARC_CONV_HISTORYDIFF
{
    /**
     * Private so no instance is ever made.
     */
    private ARC_CONV_HISTORYDIFF()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : to store the differences during the conversation changes for a work-order. </p>
     * 
     **/
    public static final String TABLE = "Arc_Conv_HistoryDiff";
    /**
     * <p> Table Attribute.
     * <br> Description : THE HISTORYDIFF ID </p>
     * 
     **/
    public static final String HISTORYDIFFID = "HISTORYDIFFID";

    public static final int HISTORYDIFFID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE CONVERSATION HISTORY TABLE </p>
     * 
     **/
    public static final String HISTORYID = "HISTORYID";

    public static final int HISTORYID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE COLUMN NAME </p>
     * 
     **/
    public static final String COLUMNNAME = "COLUMNNAME";

    public static final int COLUMNNAME_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : PREVIOUS VALUE OF THE COLUMN </p>
     * 
     **/
    public static final String PREV_VALUE = "PREV_VALUE";

    public static final int PREV_VALUE_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : PRESENT VALUE OF THE COLUMN </p>
     * 
     **/
    public static final String CURRENT_VALUE = "CURRENT_VALUE";

    public static final int CURRENT_VALUE_IDX = 5;
}
