/*
 * Names the ProjectAttachments table and its six columns, each with a 1-based position in
 * declaration order from ATTACHMENTID at 1 to MODULE at 6. PROJECTID uses the same name string as
 * the ProjectDetails constants, but its position here is 2 rather than 1.
 */
package com.adventnet.helpdesk;

public final class PROJECTATTACHMENTS
{
    private PROJECTATTACHMENTS(){}
    public static final String TABLE = "ProjectAttachments";
    
    public static final String ATTACHMENTID = "ATTACHMENTID";
    public static final int    ATTACHMENTID_IDX = 1;
    
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 2;
    
    public static final String ATTACHED_BY = "ATTACHED_BY";
    public static final int    ATTACHED_BY_IDX = 3;
    
    public static final String ATTACHED_ON = "ATTACHED_ON";
    public static final int    ATTACHED_ON_IDX = 4;
    
    public static final String TITLE = "TITLE";
    public static final int    TITLE_IDX = 5;
    
    public static final String MODULE = "MODULE";
    public static final int    MODULE_IDX = 6;
    
}
