/*
 * Names the Proj_RoleTOPermission table and its two columns, with ROLEID at position 1 and
 * PERMISSIONID at position 2.
 */
package com.adventnet.helpdesk;

public final class PROJ_ROLETOPERMISSION
{
    private PROJ_ROLETOPERMISSION(){}
    public static final String TABLE = "Proj_RoleTOPermission";
    
    public static final String ROLEID = "ROLEID";
    public static final int    ROLEID_IDX = 1;
    
    public static final String PERMISSIONID = "PERMISSIONID";
    public static final int    PERMISSIONID_IDX = 2;
    
}
