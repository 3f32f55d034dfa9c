/*
 * Names the ProjectRoles table and its four columns at positions 1 to 4, ending with ISDELETED.
 * ROLEID matches the column name that the Proj_RoleTOPermission constants declare at position 1.
 */
package com.adventnet.helpdesk;

public final class PROJECTROLES
{
    private PROJECTROLES(){}
    public static final String TABLE = "ProjectRoles";
    
    public static final String ROLEID = "ROLEID";
    public static final int    ROLEID_IDX = 1;
    
    public static final String ROLENAME = "ROLENAME";
    public static final int    ROLENAME_IDX = 2;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 3;
    
    public static final String ISDELETED = "ISDELETED";
    public static final int    ISDELETED_IDX = 4;
    
}
