package com.adventnet.servicedeskplus;

/**
 * Class to hold static fields for ARC_WORKORDER_NOTES
 */
public final class ARC_WORKORDER_NOTES
{
    /**
     * Private Constructor
     */
    private ARC_WORKORDER_NOTES() {}
        
    /**
     * Name of the table
     */
    public static final String TABLE = "Arc_WorkOrder_Notes";
        
    /**
     * Field NOTESID
     */
    public static final String NOTESID = "NOTESID";
        
    /**
     * Field NOTESID Index
     */
    public static final int NOTESID_IDX = 1;
    
    /**
     * Field WORKORDERID
     */
    public static final String WORKORDERID = "WORKORDERID";
        
    /**
     * Field WORKORDERID Index
     */
    public static final int WORKORDERID_IDX = 2;
    
    /**
     * Field CREATEDBY
     */
    public static final String CREATEDBY = "CREATEDBY";
        
    /**
     * Field CREATEDBY Index
     */
    public static final int CREATEDBY_IDX = 3;
    
    /**
     * Field CREATEDTIME
     */
    public static final String CREATEDTIME = "CREATEDTIME";
        
    /**
     * Field CREATEDTIME Index
     */
    public static final int CREATEDTIME_IDX = 4;
    
    /**
     * Field NOTESTEXT
     */
    public static final String NOTESTEXT = "NOTESTEXT";
        
    /**
     * Field NOTESTEXT Index
     */
    public static final int NOTESTEXT_IDX = 5;
    
    /**
     * Field ISPUBLIC
     */
    public static final String ISPUBLIC = "ISPUBLIC";
        
    /**
     * Field ISPUBLIC Index
     */
    public static final int ISPUBLIC_IDX = 6;
    
    /**
     * Field HASATTACHMENT
     */
    public static final String HASATTACHMENT = "HASATTACHMENT";
        
    /**
     * Field HASATTACHMENT Index
     */
    public static final int HASATTACHMENT_IDX = 7;
    
    /**
     * Field UPDATEDBY
     */
    public static final String UPDATEDBY = "UPDATEDBY";
        
    /**
     * Field UPDATEDBY Index
     */
    public static final int UPDATEDBY_IDX = 8;
    
    /**
     * Field UPDATEDTIME
     */
    public static final String UPDATEDTIME = "UPDATEDTIME";
        
    /**
     * Field UPDATEDTIME Index
     */
    public static final int UPDATEDTIME_IDX = 9;
    
    /**
     * Field HELPDESKID
     */
    public static final String HELPDESKID = "HELPDESKID";
        
    /**
     * Field HELPDESKID Index
     */
    public static final int HELPDESKID_IDX = 10;
    
}
