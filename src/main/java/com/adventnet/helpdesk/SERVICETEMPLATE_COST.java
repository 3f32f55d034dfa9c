package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>ServiceTemplate_Cost</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>ServiceTemplate_Cost</code>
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
public final class SERVICETEMPLATE_COST
{
    /**
     * Blocks instantiation.
     */
    private SERVICETEMPLATE_COST(){

    }

    /**
     * Three columns, each value a 1-based position from 1 to 3. TEMPLATEID is index 1 here, as in
     * RequestTemplate_List. ADDITIONALCOMMENTS at 3 is a separate name from COMMENTS in that
     * table.
     */
    public static final String TABLE = "ServiceTemplate_Cost";

    /**
    * TEMPLATEID column.
    */
    public static final String TEMPLATEID = "TEMPLATEID";

    /**
    * TEMPLATEID column index.
    */
    public static final int TEMPLATEID_IDX = 1;

    /**
    * TEMPLATECOST column.
    */
    public static final String TEMPLATECOST = "TEMPLATECOST";

    /**
    * TEMPLATECOST column index.
    */
    public static final int TEMPLATECOST_IDX = 2;

    /**
    * ADDITIONALCOMMENTS column.
    */
    public static final String ADDITIONALCOMMENTS = "ADDITIONALCOMMENTS";

    /**
    * ADDITIONALCOMMENTS column index.
    */
    public static final int ADDITIONALCOMMENTS_IDX = 3;

}
