/*
 * Names the ProjectStatus table and its seven columns, each paired with a 1-based position in
 * declaration order.
 */
package com.adventnet.helpdesk;

public final class PROJECTSTATUS
{
    private PROJECTSTATUS(){}
    public static final String TABLE = "ProjectStatus";
    
    /**
     * STATUSID is the same name string that PROJECTDETAILS declares at position 8, so the name
     * fits both tables but the index does not.
     */
    public static final String STATUSID = "STATUSID";
    public static final int    STATUSID_IDX = 1;
    
    public static final String STATUSNAME = "STATUSNAME";
    public static final int    STATUSNAME_IDX = 2;
    
    public static final String STATUSDESCRIPTION = "STATUSDESCRIPTION";
    public static final int    STATUSDESCRIPTION_IDX = 3;
    
    /**
     * ISDELETED and ISCOMPLETED sit at 4 and 5, followed by INTERNALNAME at 6 and STATUSCOLOR last
     * at 7.
     */
    public static final String ISDELETED = "ISDELETED";
    public static final int    ISDELETED_IDX = 4;
    
    public static final String ISCOMPLETED = "ISCOMPLETED";
    public static final int    ISCOMPLETED_IDX = 5;
    
    public static final String INTERNALNAME = "INTERNALNAME";
    public static final int    INTERNALNAME_IDX = 6;
    
    public static final String STATUSCOLOR = "STATUSCOLOR";
    public static final int    STATUSCOLOR_IDX = 7;
    
}
