package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Lifecycle_Node_Map</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Lifecycle_Node_Map</code>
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
public final class LIFECYCLE_NODE_MAP
{
    /**
     * Blocks instantiation of this constants-only class.
     */
    private LIFECYCLE_NODE_MAP(){

    }

    /**
     * Three columns, indexed 1 to 3 in declaration order. NODEID and LIFECYCLEID share names with
     * columns of Node and LifecycleHistory, but the indexes differ: NODEID is 3 here and 1 in
     * Node.
     */
    public static final String TABLE = "Lifecycle_Node_Map";

    /**
    * ID column.
    */
    public static final String ID = "ID";

    /**
    * ID column index.
    */
    public static final int ID_IDX = 1;

    /**
    * LIFECYCLEID column.
    */
    public static final String LIFECYCLEID = "LIFECYCLEID";

    /**
    * LIFECYCLEID column index.
    */
    public static final int LIFECYCLEID_IDX = 2;

    /**
    * NODEID column.
    */
    public static final String NODEID = "NODEID";

    /**
    * NODEID column index.
    */
    public static final int NODEID_IDX = 3;

}
