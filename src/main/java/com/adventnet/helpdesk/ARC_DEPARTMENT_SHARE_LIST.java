/*
 * Names one table and three columns, indexed 1 to 3 in declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_DEPARTMENT_SHARE_LIST
{
    private ARC_DEPARTMENT_SHARE_LIST() {
    }
    
    public static final String TABLE = "Arc_Department_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String DEPTNAME = "DEPTNAME";
    public static final int DEPTNAME_IDX = 2;
    /**
     * SITENAME takes index 3 here but index 2 in ARC_SITE_SHARE_LIST, so each index belongs to its
     * own table.
     */
    public static final String SITENAME = "SITENAME";
    public static final int SITENAME_IDX = 3;
}
