package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Node</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Node</code>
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
public final class NODE
{
    /**
     * Blocks instantiation of this constants-only class.
     */
    private NODE(){

    }

    /**
     * Four columns, indexed 1 to 4. Each _IDX is the 1-based position of its column, so adding a
     * column in the middle means renumbering every one after it.
     */
    public static final String TABLE = "Node";

    /**
    * NODEID column.
    */
    public static final String NODEID = "NODEID";

    /**
    * NODEID column index.
    */
    public static final int NODEID_IDX = 1;

    /**
    * ENTITY column.
    */
    public static final String ENTITY = "ENTITY";

    /**
    * ENTITY column index.
    */
    public static final int ENTITY_IDX = 2;

    /**
    * ENTITYID column.
    */
    public static final String ENTITYID = "ENTITYID";

    /**
    * ENTITYID column index.
    */
    public static final int ENTITYID_IDX = 3;

    /**
    * UIATTRIBUTES column.
    */
    public static final String UIATTRIBUTES = "UIATTRIBUTES";

    /**
    * UIATTRIBUTES column index.
    */
    public static final int UIATTRIBUTES_IDX = 4;

}
