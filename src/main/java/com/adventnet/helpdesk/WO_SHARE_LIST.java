/*
 * Names the WO_Share_List table and its four columns as String constants with 1-based int
 * positions: SHAREID 1, WORKORDERID 2, SHARED_BY 3 and SHARED_TIME 4. Like the other constant
 * holders here, it cannot be instantiated.
 */
package com.adventnet.helpdesk;

public final class WO_SHARE_LIST
{
    private WO_SHARE_LIST()
    {
    }

    public static final String TABLE = "WO_Share_List";

/**
              *SHAREID 
              */
    public static final String SHAREID = "SHAREID";

    public static final int SHAREID_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

/**
              *SHARED_BY 
              */
    public static final String SHARED_BY = "SHARED_BY";

    public static final int SHARED_BY_IDX = 3;

/**
              *SHARED_TIME 
              */
    public static final String SHARED_TIME = "SHARED_TIME";

    public static final int SHARED_TIME_IDX = 4;

}
