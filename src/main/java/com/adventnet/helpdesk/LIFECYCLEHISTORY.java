package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>LifecycleHistory</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>LifecycleHistory</code>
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
public final class LIFECYCLEHISTORY
{
    /**
     * The class only holds constants, so the private constructor stops it being instantiated.
     * Being final, it also cannot be subclassed.
     */
    private LIFECYCLEHISTORY(){

    }

    /**
     * The table name is mixed case, while each column constant holds the upper-case column name.
     * Indexes run from 1 to 6 in declaration order, so inserting a column in the middle means
     * renumbering every later _IDX.
     */
    public static final String TABLE = "LifecycleHistory";

    /**
    * HISTORYID column.
    */
    public static final String HISTORYID = "HISTORYID";

    /**
    * HISTORYID column index.
    */
    public static final int HISTORYID_IDX = 1;

    /**
    * LIFECYCLEID column.
    */
    public static final String LIFECYCLEID = "LIFECYCLEID";

    /**
    * LIFECYCLEID column index.
    */
    public static final int LIFECYCLEID_IDX = 2;

    /**
    * OPERATIONOWNERID column.
    */
    public static final String OPERATIONOWNERID = "OPERATIONOWNERID";

    /**
    * OPERATIONOWNERID column index.
    */
    public static final int OPERATIONOWNERID_IDX = 3;

    /**
    * OPERATIONTIME column.
    */
    public static final String OPERATIONTIME = "OPERATIONTIME";

    /**
    * OPERATIONTIME column index.
    */
    public static final int OPERATIONTIME_IDX = 4;

    /**
    * OPERATION column.
    */
    public static final String OPERATION = "OPERATION";

    /**
    * OPERATION column index.
    */
    public static final int OPERATION_IDX = 5;

    /**
    * DETAILS column.
    */
    public static final String DETAILS = "DETAILS";

    /**
    * DETAILS column index.
    */
    public static final int DETAILS_IDX = 6;

}
