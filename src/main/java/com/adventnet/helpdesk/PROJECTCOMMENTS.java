/*
 * Names the ProjectComments table and its five columns, each paired with its 1-based position from
 * COMMENTID at 1 to COMMENT at 5. As with the other holders, the class is final and has a private
 * constructor.
 */
package com.adventnet.helpdesk;

public final class PROJECTCOMMENTS
{
    private PROJECTCOMMENTS(){}
    public static final String TABLE = "ProjectComments";
    
    public static final String COMMENTID = "COMMENTID";
    public static final int    COMMENTID_IDX = 1;
    
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 2;
    
    public static final String COMMENTOWNER = "COMMENTOWNER";
    public static final int    COMMENTOWNER_IDX = 3;
    
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int    CREATEDTIME_IDX = 4;
    
    public static final String COMMENT = "COMMENT";
    public static final int    COMMENT_IDX = 5;
    
}
