/*
 * Names the WO_MarkTechnician table and its two columns, WORKORDERID at position 1 and TECHID at
 * position 2, as String and int constants.
 */
package com.adventnet.helpdesk;

public final class WO_MARKTECHNICIAN
{
    private WO_MARKTECHNICIAN()
    {
    }

    public static final String TABLE = "WO_MarkTechnician";

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 1;

/**
              *TECHID 
              */
    public static final String TECHID = "TECHID";

    public static final int TECHID_IDX = 2;

}
