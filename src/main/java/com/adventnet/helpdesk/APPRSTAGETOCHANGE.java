package com.adventnet.helpdesk;

/**
 * The ApprStageToChange key column APPROVAL_STAGEID sits at position 1 here, but at 2 in
 * APPROVALDETAILS.
 */
public final class APPRSTAGETOCHANGE
{
    private APPRSTAGETOCHANGE()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Maps the approval stages to the changes. </p>
     * 
     **/
    public static final String TABLE = "ApprStageToChange";
    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE APPROVAL STAGE. </p>
     * 
     **/
    public static final String APPROVAL_STAGEID = "APPROVAL_STAGEID";

    public static final int APPROVAL_STAGEID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE CHANGE TABLE WHICH IS UNDERGOING APPROVAL. </p>
     * 
     **/
    public static final String CHANGEID = "CHANGEID";

    public static final int CHANGEID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE HELPDESK STAGE ID, CORRESPONDING TO THE APPROVAL STAGE ID OF THE CHANGE TABLE. </p>
     * 
     **/
    public static final String STAGEID = "STAGEID";

    /**
     * STAGEID at 3 holds the helpdesk stage, which is distinct from APPROVAL_STAGEID at 1.
     */
    public static final int STAGEID_IDX = 3;
}
