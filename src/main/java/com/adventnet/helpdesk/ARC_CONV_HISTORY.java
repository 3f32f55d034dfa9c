package com.adventnet.helpdesk;

/**
 * Arc_Conv_History has six columns at positions 1 to 6.
 */
public final class ARC_CONV_HISTORY
{
    private ARC_CONV_HISTORY()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : to store the conversation changes for the work-order </p>
     * 
     **/
    public static final String TABLE = "Arc_Conv_History";
    /**
     * <p> Table Attribute.
     * <br> Description : History Table ID </p>
     * 
     **/
    public static final String HISTORYID = "HISTORYID";

    /**
     * HISTORYID at 1 is the value that ARC_CONV_HISTORYDIFF stores at its position 2 to tie field
     * changes to an operation.
     */
    public static final int HISTORYID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE CONVERSATION TABLE </p>
     * 
     **/
    public static final String CONVERSATIONID = "CONVERSATIONID";

    public static final int CONVERSATIONID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE OWNER OF THE OPERATION </p>
     * 
     **/
    public static final String OPERATIONOWNERID = "OPERATIONOWNERID";

    public static final int OPERATIONOWNERID_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE TIME OF THE OPERATION </p>
     * 
     **/
    public static final String OPERATIONTIME = "OPERATIONTIME";

    public static final int OPERATIONTIME_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : OPERATION DESCRIPTION </p>
     * 
     **/
    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : TYPE OF OPERATION </p>
     * 
     **/
    public static final String OPERATION = "OPERATION";

    /**
     * OPERATION at 6 is the type of operation and DESCRIPTION at 5 is its text. Take care not to
     * swap them when reading by index.
     */
    public static final int OPERATION_IDX = 6;
}
