package com.adventnet.helpdesk;

/**
 * Name constants for table Survey_Order, with ORDERID at 1 and RANK at 2.
 */
public final class SURVEY_ORDER
{
    private SURVEY_ORDER()
    {
    }

    public static final String TABLE = "Survey_Order";

    // fields
    public static final String ORDERID = "ORDERID";
    public static final int ORDERID_IDX = 1;

    public static final String RANK = "RANK";
    public static final int RANK_IDX = 2;
}
