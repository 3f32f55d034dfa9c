package com.adventnet.helpdesk;

/**
 * Every _IDX here counts from 1, so the eleventh and last column, STAGEID, is 11. Subtract one
 * before indexing a zero-based array.
 */
public final class APPROVALDETAILS
{
    /**
     * Private so no instance is ever made; the class only holds static names.
     */
    private APPROVALDETAILS()
    {
    }
    /**
     * <p> The name of the Table </p>
     * 
     **/
    public static final String TABLE = "ApprovalDetails";
    /**
     * <p> Table Attribute.
     * <br> Description : THE TABLE  PRIMARY KEY. </p>
     * 
     **/
    public static final String APPROVALID = "APPROVALID";

    public static final int APPROVALID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE APPROVAL STAGE TABLE. </p>
     * 
     **/
    public static final String APPROVAL_STAGEID = "APPROVAL_STAGEID";

    /**
     * APPROVAL_STAGEID at 2 and STAGEID at 11 are separate columns, so take care not to mix them
     * up when reading a row by index.
     */
    public static final int APPROVAL_STAGEID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE EMAIL OF THE APPROVER.
     **/
    public static final String EMAIL = "EMAIL";

    public static final int EMAIL_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ACTION DATES OF THE STATUS.
     **/
    public static final String ACTION_DATE = "ACTION_DATE";

    public static final int ACTION_DATE_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : THE STATUS ID.
     **/
    public static final String STATUSID = "STATUSID";

    public static final int STATUSID_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : THE COMMENTS FOR THE STATUS.
     **/
    public static final String COMMENTS = "COMMENTS";

    public static final int COMMENTS_IDX = 6;

    /**
     * <p> Table Attribute.
     * <br> Description : THE UNIQUE KEY FOR THE APPROVAL
     **/
    public static final String APPROVAL_KEY = "APPROVAL_KEY";

    public static final int APPROVAL_KEY_IDX = 7;

    /**
     * <p> Table Attribute.
     * <br> Description : THE NAME OF THE USER WHO APPROVED THE CHANGE
     **/
    public static final String APPROVEDBY = "APPROVEDBY";

    public static final int APPROVEDBY_IDX = 8;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE APPROVER
     **/
    public static final String APPROVERID = "APPROVERID";

    public static final int APPROVERID_IDX = 9;

    /**
     * <p> Table Attribute.
     * <br> Description : SHOWS WHETHER THE APPROVAL IS DELETED OR NOT. </p>
     * 
     **/
    public static final String ISDELETED = "ISDELETED";

    public static final int ISDELETED_IDX = 10;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF APPROVAL STAGE. </p>
     * 
     **/
    public static final String STAGEID = "STAGEID";

    /**
     * Positions have no gaps, so a new column added after STAGEID would take index 12.
     */
    public static final int STAGEID_IDX = 11;
}
