/*
 * Names the ProjectPermission table and its three columns, PERMISSIONID, PERMISSIONNAME and
 * DESCRIPTION, at positions 1 to 3. PERMISSIONID matches the column name declared for
 * Proj_RoleTOPermission.
 */
package com.adventnet.helpdesk;

public final class PROJECTPERMISSION
{
    private PROJECTPERMISSION(){}
    public static final String TABLE = "ProjectPermission";
    
    public static final String PERMISSIONID = "PERMISSIONID";
    public static final int    PERMISSIONID_IDX = 1;
    
    public static final String PERMISSIONNAME = "PERMISSIONNAME";
    public static final int    PERMISSIONNAME_IDX = 2;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 3;
    
}
