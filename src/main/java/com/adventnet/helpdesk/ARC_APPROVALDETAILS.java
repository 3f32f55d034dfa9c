package com.adventnet.helpdesk;

/**
 * The first nine positions match APPROVALDETAILS, except that position 5 is named STATUS here
 * rather than STATUSID. There is no ISDELETED or STAGEID column.
 */
public final class ARC_APPROVALDETAILS
{
    /**
     * Private so no instance is ever made; only the static names are used.
     */
    private ARC_APPROVALDETAILS()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Used to store approval activity related details </p>
     * 
     **/
    public static final String TABLE = "Arc_ApprovalDetails";
    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE APPROVAL. </p>
     * 
     **/
    public static final String APPROVALID = "APPROVALID";

    public static final int APPROVALID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : Maps with the APPROVALSTAGE Table Attribute APPROVAL_STAGEID </p>
     * 
     **/
    public static final String APPROVAL_STAGEID = "APPROVAL_STAGEID";

    /**
     * APPROVAL_STAGEID at 2 holds the key that ARC_APPROVALSTAGE keeps at its position 1.
     */
    public static final int APPROVAL_STAGEID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE EMAIL OF THE APPROVER. </p>
     * 
     **/
    public static final String EMAIL = "EMAIL";

    public static final int EMAIL_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ACTION DATE </p>
     * 
     **/
    public static final String ACTION_DATE = "ACTION_DATE";

    public static final int ACTION_DATE_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : THE APPROVAL STATUS </p>
     * 
     **/
    public static final String STATUS = "STATUS";

    public static final int STATUS_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : Description about the approval decision </p>
     * 
     **/
    public static final String COMMENTS = "COMMENTS";

    public static final int COMMENTS_IDX = 6;

    /**
     * <p> Table Attribute.
     * <br> Description : THE APPROVALKEY </p>
     * 
     **/
    public static final String APPROVAL_KEY = "APPROVAL_KEY";

    public static final int APPROVAL_KEY_IDX = 7;

    /**
     * <p> Table Attribute.
     * <br> Description : THE APPROVER NAME </p>
     * 
     **/
    public static final String APPROVEDBY = "APPROVEDBY";

    public static final int APPROVEDBY_IDX = 8;

    /**
     * <p> Table Attribute.
     * <br> Description : THE APPROVERID </p>
     * 
     **/
    public static final String APPROVERID = "APPROVERID";

    public static final int APPROVERID_IDX = 9;
}
