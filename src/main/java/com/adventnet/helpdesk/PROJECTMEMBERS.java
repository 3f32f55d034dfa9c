/*
 * Names the ProjectMembers table and its five columns, each with its 1-based position from
 * MEMBERID at 1 to ISACTIVE at 5.
 */
package com.adventnet.helpdesk;

public final class PROJECTMEMBERS
{
    private PROJECTMEMBERS(){}
    public static final String TABLE = "ProjectMembers";
    
    public static final String MEMBERID = "MEMBERID";
    public static final int    MEMBERID_IDX = 1;
    
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 2;
    
    public static final String USERID = "USERID";
    public static final int    USERID_IDX = 3;
    
    /**
     * PROJECTROLEID is a different string from the ROLEID column declared for ProjectRoles, so the
     * two names are not interchangeable.
     */
    public static final String PROJECTROLEID = "PROJECTROLEID";
    public static final int    PROJECTROLEID_IDX = 4;
    
    public static final String ISACTIVE = "ISACTIVE";
    public static final int    ISACTIVE_IDX = 5;
    
}
