package com.adventnet.helpdesk;

/**
 * ApprovalStageDefinition has three columns at positions 1 to 3.
 */
public final class APPROVALSTAGEDEFINITION
{
    private APPROVALSTAGEDEFINITION()
    {
    }
    /**
     * <p> The name of the Table </p>
     * 
     **/
    public static final String TABLE = "ApprovalStageDefinition";
    /**
     * <p> Table Attribute.
     * <br> Description : THE PRIMARY KEY. </p>
     * 
     **/
    public static final String STAGEID = "STAGEID";

    public static final int STAGEID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE NAME OF THE APPROVAL STAGE. </p>
     * 
     **/
    public static final String STAGENAME = "STAGENAME";

    /**
     * STAGENAME and INTERNALSTAGENAME are separate columns; per their descriptions, only the
     * second is the internal name.
     */
    public static final int STAGENAME_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE INTERNAL NAME FOR THE APPROVAL STAGE. </p>
     * 
     **/
    public static final String INTERNALSTAGENAME = "INTERNALSTAGENAME";

    public static final int INTERNALSTAGENAME_IDX = 3;
}
