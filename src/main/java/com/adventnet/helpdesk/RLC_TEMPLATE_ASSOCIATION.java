package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>RLC_Template_Association</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>RLC_Template_Association</code>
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
public final class RLC_TEMPLATE_ASSOCIATION
{
    /**
     * Private and empty; the class only carries constants.
     */
    private RLC_TEMPLATE_ASSOCIATION(){

    }

    /**
     * Four columns, indexed 1 to 4, holding both LIFECYCLEID at 2 and TEMPLATEID at 3. TEMPLATEID
     * is index 1 in RequestTemplate_List, so take the index from this class when reading this
     * table.
     */
    public static final String TABLE = "RLC_Template_Association";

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
    * TEMPLATEID column.
    */
    public static final String TEMPLATEID = "TEMPLATEID";

    /**
    * TEMPLATEID column index.
    */
    public static final int TEMPLATEID_IDX = 3;

    /**
    * ISDRAFT column.
    */
    public static final String ISDRAFT = "ISDRAFT";

    /**
    * ISDRAFT column index.
    */
    public static final int ISDRAFT_IDX = 4;

}
