/*
 * Names the ReplyTemplate table and its six columns, each paired with a 1-based position from
 * TEMPLATEID at 1 to INACTIVE at 6.
 */
package com.adventnet.helpdesk;

public final class REPLYTEMPLATE
{
    private REPLYTEMPLATE(){}
    public static final String TABLE = "ReplyTemplate";
    
    public static final String TEMPLATEID = "TEMPLATEID";
    public static final int    TEMPLATEID_IDX = 1;
    
    public static final String TEMPLATENAME = "TEMPLATENAME";
    public static final int    TEMPLATENAME_IDX = 2;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 3;
    
    public static final String CREATEDBY = "CREATEDBY";
    public static final int    CREATEDBY_IDX = 4;
    
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int    CREATEDTIME_IDX = 5;
    
    /**
     * INACTIVE is the last column, at 6. Unlike the ISDELETED columns of several other tables
     * here, its name has no IS prefix.
     */
    public static final String INACTIVE = "INACTIVE";
    public static final int    INACTIVE_IDX = 6;
    
}
