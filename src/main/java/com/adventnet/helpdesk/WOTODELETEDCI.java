/*
 * Names the WOToDeletedCI table and its three columns: WOTOCI takes position 1, WORKORDERID 2 and
 * CINAME 3, each as a String equal to its identifier.
 */
package com.adventnet.helpdesk;

public final class WOTODELETEDCI
{
    private WOTODELETEDCI()
    {
    }

    public static final String TABLE = "WOToDeletedCI";

/**
              *WOTOCI 
              */
    public static final String WOTOCI = "WOTOCI";

    public static final int WOTOCI_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

/**
              *CINAME 
              */
    public static final String CINAME = "CINAME";

    public static final int CINAME_IDX = 3;

}
