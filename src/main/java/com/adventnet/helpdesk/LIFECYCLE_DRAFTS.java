package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Lifecycle_Drafts</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Lifecycle_Drafts</code>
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
public final class LIFECYCLE_DRAFTS
{
    /**
     * Blocks instantiation; the class only holds constants.
     */
    private LIFECYCLE_DRAFTS(){

    }

    /**
     * Only two columns, at indexes 1 and 2. LIFECYCLEID is index 1 here but index 2 in
     * LifecycleHistory, so each index is valid for its own table only.
     */
    public static final String TABLE = "Lifecycle_Drafts";

    /**
    * LIFECYCLEID column.
    */
    public static final String LIFECYCLEID = "LIFECYCLEID";

    /**
    * LIFECYCLEID column index.
    */
    public static final int LIFECYCLEID_IDX = 1;

    /**
    * LIFECYCLEJSON column.
    */
    public static final String LIFECYCLEJSON = "LIFECYCLEJSON";

    /**
    * LIFECYCLEJSON column index.
    */
    public static final int LIFECYCLEJSON_IDX = 2;

}
