package com.adventnet.helpdesk;

/**
 * This table holds the various leave type and its details. 
 *
 */
public final class LEAVETYPEDEFINITION
{
    /**
     * No instances are made. The indexes run 1 to 5 in column order. NAME and DESCRIPTION are
     * plain names that other tables also use at other positions. For example, DESCRIPTION is at 3
     * here and at 5 in Drafts, so an index is only meaningful with this TABLE.
     */
    private LEAVETYPEDEFINITION() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "LeaveTypeDefinition";
    /**
     * The column name, which holds the leave type id.
     */
    public static final String LEAVETYPEID = "LEAVETYPEID";
    /**
     * The column index, which holds the leave type id.
     */
    public static final int LEAVETYPEID_IDX = 1;


    /**
     * The column name, which holds the name of the leave type.
     */
    public static final String NAME = "NAME";
    /**
     * The column index, which holds the name of the leave type.
     */
    public static final int NAME_IDX = 2;


    /**
     * The column name, which holds the description of the leave type.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * The column index, which holds the description of the leave type.
     */
    public static final int DESCRIPTION_IDX = 3;


    /**
     * The column name, which holds the color code for the leave type.
     */
    public static final String COLORCODE = "COLORCODE";
    /**
     * The column index, which holds the color code for the leave type.
     */
    public static final int COLORCODE_IDX = 4;


    /**
     * The column name, which holds the value of whether the leave type is deleted.
     */
    public static final String ISDELETED = "ISDELETED";
    /**
     * The column index, which holds the value of whether the leave type is deleted.
     */
    public static final int ISDELETED_IDX = 5;


}
