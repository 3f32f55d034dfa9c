/*
 * Names the WOToPurchaseRequests table and its three columns, UID, WORKORDERID and REQUESTID, each
 * as a String equal to the column name with an int position from 1 to 3.
 */
package com.adventnet.helpdesk;

public final class WOTOPURCHASEREQUESTS
{
    private WOTOPURCHASEREQUESTS()
    {
    }

    public static final String TABLE = "WOToPurchaseRequests";

/**
              *UID 
              */
    public static final String UID = "UID";

    public static final int UID_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

/**
              *REQUESTID 
              */
    public static final String REQUESTID = "REQUESTID";

    public static final int REQUESTID_IDX = 3;

}
