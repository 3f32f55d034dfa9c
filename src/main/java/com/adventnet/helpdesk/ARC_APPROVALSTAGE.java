package com.adventnet.helpdesk;

/**
 * Arc_ApprovalStage has five columns at positions 1 to 5. APPROVAL_STAGEID at 1 is its key.
 */
public final class ARC_APPROVALSTAGE
{
    private ARC_APPROVALSTAGE()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Used to store the mapping details related to workorders for approval </p>
     * 
     **/
    public static final String TABLE = "Arc_ApprovalStage";
    /**
     * <p> Table Attribute.
     * <br> Description : THE PRIMARY KEY OF  THE TABLE </p>
     * 
     **/
    public static final String APPROVAL_STAGEID = "APPROVAL_STAGEID";

    public static final int APPROVAL_STAGEID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE WORKORDER. </p>
     * 
     **/
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE APPROVER. </p>
     * 
     **/
    public static final String USERID = "USERID";

    /**
     * USERID at 3 holds the approver's id, not the requester's, per its description.
     */
    public static final int USERID_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE SENT DATE </p>
     * 
     **/
    public static final String SENT_DATE = "SENT_DATE";

    public static final int SENT_DATE_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : THE STATUS </p>
     * 
     **/
    public static final String STATUS = "STATUS";

    public static final int STATUS_IDX = 5;
}
