/*
 * Names one table and two columns, SHAREID indexed 1 and SITENAME indexed 2, each index directly
 * following its name.
 */
package com.adventnet.helpdesk;

public final class ARC_SITE_SHARE_LIST
{
    private ARC_SITE_SHARE_LIST() {
    }
    
    public static final String TABLE = "Arc_Site_Share_List";
    public static final String SHAREID = "SHAREID";
    public static final int SHAREID_IDX = 1;
    public static final String SITENAME = "SITENAME";
    public static final int SITENAME_IDX = 2;
}
