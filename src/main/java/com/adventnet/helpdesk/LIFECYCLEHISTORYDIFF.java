package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>LifecycleHistoryDiff</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>LifecycleHistoryDiff</code>
 * table are represented by the public static final variables.
 *<br><br>
 * The Primary Key Column is represented by the public static final variable having
 * the column name.
 *<br><br>
 * The Table is represented by the public static final variable <code>TABLE</code> .
 *<br><br>
 * The Object of this class cannot be created.
 *
 */
public final class LIFECYCLEHISTORYDIFF
{
    /**
     * Private and empty, so no instance can be created; every member is a static constant.
     */
    private LIFECYCLEHISTORYDIFF(){

    }

    /**
     * HISTORYID sits at index 2 here but at index 1 in LifecycleHistory, so an _IDX from one class
     * must never be used against the other table. Indexes run from 1 to 5.
     */
    public static final String TABLE = "LifecycleHistoryDiff";

    /**
    * HISTORYDIFFID column.
    */
    public static final String HISTORYDIFFID = "HISTORYDIFFID";

    /**
    * HISTORYDIFFID column index.
    */
    public static final int HISTORYDIFFID_IDX = 1;

    /**
    * HISTORYID column.
    */
    public static final String HISTORYID = "HISTORYID";

    /**
    * HISTORYID column index.
    */
    public static final int HISTORYID_IDX = 2;

    /**
    * COLUMNNAME column.
    */
    public static final String COLUMNNAME = "COLUMNNAME";

    /**
    * COLUMNNAME column index.
    */
    public static final int COLUMNNAME_IDX = 3;

    /**
    * PREV_VALUE column.
    */
    public static final String PREV_VALUE = "PREV_VALUE";

    /**
    * PREV_VALUE column index.
    */
    public static final int PREV_VALUE_IDX = 4;

    /**
    * CURRENT_VALUE column.
    */
    public static final String CURRENT_VALUE = "CURRENT_VALUE";

    /**
    * CURRENT_VALUE column index.
    */
    public static final int CURRENT_VALUE_IDX = 5;

}
