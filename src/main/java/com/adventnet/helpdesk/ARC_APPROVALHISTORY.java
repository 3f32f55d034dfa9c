package com.adventnet.helpdesk;

/**
 * APPROVALID is at position 2 here but at 1 in ARC_APPROVALDETAILS. The same column name therefore
 * has a different index in each table.
 */
public final class ARC_APPROVALHISTORY
{
    /**
     * Private so no instance is ever made.
     */
    private ARC_APPROVALHISTORY()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Used to store approval activities or history for each work-order. </p>
     * 
     **/
    public static final String TABLE = "Arc_ApprovalHistory";
    /**
     * <p> Table Attribute.
     * <br> Description : THE APPROVAL HISTORY ID </p>
     * 
     **/
    public static final String APPROVAL_HISTORYID = "APPROVAL_HISTORYID";

    public static final int APPROVAL_HISTORYID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : PRIMARY KEY OF ApprovalDetails Table. </p>
     * 
     **/
    public static final String APPROVALID = "APPROVALID";

    public static final int APPROVALID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ACTION DATE </p>
     * 
     **/
    public static final String ACTION_DATE = "ACTION_DATE";

    public static final int ACTION_DATE_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE APPROVAL STATUS </p>
     * 
     **/
    public static final String STATUS = "STATUS";

    public static final int STATUS_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : COMMENTS </p>
     * 
     **/
    public static final String COMMENTS = "COMMENTS";

    public static final int COMMENTS_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : APPROVED BY </p>
     * 
     **/
    public static final String APPROVEDBY = "APPROVEDBY";

    /**
     * APPROVEDBY at 6 is the last column; this table has no APPROVERID.
     */
    public static final int APPROVEDBY_IDX = 6;
}
