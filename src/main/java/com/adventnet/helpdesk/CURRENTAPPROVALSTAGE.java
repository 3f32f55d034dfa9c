package com.adventnet.helpdesk;

/**
 * The Current Approval Stage table holds the details of the current stage 
 * of the change management process.
 *
 *
 */
public final class CURRENTAPPROVALSTAGE
{
    /**
     * No instances are made. The indexes run 1 to 3 in column order: ID, then WORKORDERID, then
     * STAGEID. They are compile-time constants, so code using them holds the values and needs
     * rebuilding if one changes.
     */
    private CURRENTAPPROVALSTAGE() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "CurrentApprovalStage";
    /**
     * The column name, which holds the id column.
     */
    public static final String ID = "ID";
    /**
     * The column index, which holds the id column.
     */
    public static final int ID_IDX = 1;


    /**
     * The column name, which holds the ID of the work order associated with the current change management stage.
     */
    public static final String WORKORDERID = "WORKORDERID";
    /**
     * The column index, which holds the ID of the work order associated with the current change management stage.
     */
    public static final int WORKORDERID_IDX = 2;


    /**
     * The column name, which holds the stage id of the approval in change 
     * management.
     */
    public static final String STAGEID = "STAGEID";
    /**
     * The column index, which holds the stage id.
     */
    public static final int STAGEID_IDX = 3;




}
