package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Lifecycle_Transition_Map</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Lifecycle_Transition_Map</code>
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
public final class LIFECYCLE_TRANSITION_MAP
{
    /**
     * Blocks instantiation; only static constants are declared here.
     */
    private LIFECYCLE_TRANSITION_MAP(){

    }

    /**
     * Two columns: LIFECYCLEID at 1 and TRANSITIONID at 2. LIFECYCLEID is index 2 in
     * Lifecycle_Node_Map, so take the index from the class of the table being read.
     */
    public static final String TABLE = "Lifecycle_Transition_Map";

    /**
    * LIFECYCLEID column.
    */
    public static final String LIFECYCLEID = "LIFECYCLEID";

    /**
    * LIFECYCLEID column index.
    */
    public static final int LIFECYCLEID_IDX = 1;

    /**
    * TRANSITIONID column.
    */
    public static final String TRANSITIONID = "TRANSITIONID";

    /**
    * TRANSITIONID column index.
    */
    public static final int TRANSITIONID_IDX = 2;

}
