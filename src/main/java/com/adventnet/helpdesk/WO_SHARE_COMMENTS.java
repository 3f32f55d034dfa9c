/*
 * Names the WO_Share_Comments table and its three columns as String constants equal to the column
 * names: WORKORDERID at position 1, then TECHNICIAN_COMMENTS at 2 and USER_COMMENTS at 3.
 */
package com.adventnet.helpdesk;

public final class WO_SHARE_COMMENTS
{
    private WO_SHARE_COMMENTS()
    {
    }

    public static final String TABLE = "WO_Share_Comments";

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 1;

/**
              *TECHNICIAN_COMMENTS 
              */
    public static final String TECHNICIAN_COMMENTS = "TECHNICIAN_COMMENTS";

    public static final int TECHNICIAN_COMMENTS_IDX = 2;

/**
              *USER_COMMENTS 
              */
    public static final String USER_COMMENTS = "USER_COMMENTS";

    public static final int USER_COMMENTS_IDX = 3;

}
