/*
 * Names the WO_TO_MESSAGEID table, whose name string is all upper case unlike the others, and its
 * two columns: MESSAGEID at position 1 and WORKORDERID at 2.
 */
package com.adventnet.helpdesk;

public final class WO_TO_MESSAGEID
{
    private WO_TO_MESSAGEID()
    {
    }

    public static final String TABLE = "WO_TO_MESSAGEID";

/**
              *MESSAGEID 
              */
    public static final String MESSAGEID = "MESSAGEID";

    public static final int MESSAGEID_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

}
