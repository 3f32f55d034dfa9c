/*
 * Names the WorkOrderHistoryDiff table and its seven columns as String constants equal to the
 * column names, each paired with an int position from 1 to 7 in declaration order. The PREV_ and
 * CURRENT_ column names each appear twice, once without ENCRYPTED and once with it.
 */
package com.adventnet.helpdesk;

public final class WORKORDERHISTORYDIFF
{
    private WORKORDERHISTORYDIFF()
    {
    }

    public static final String TABLE = "WorkOrderHistoryDiff";

/**
              *HISTORYDIFFID 
              */
    public static final String HISTORYDIFFID = "HISTORYDIFFID";

    public static final int HISTORYDIFFID_IDX = 1;

/**
              *HISTORYID 
              */
    public static final String HISTORYID = "HISTORYID";

    public static final int HISTORYID_IDX = 2;

/**
              *COLUMNNAME 
              */
    public static final String COLUMNNAME = "COLUMNNAME";

    public static final int COLUMNNAME_IDX = 3;

/**
              *PREV_VALUE 
              */
    public static final String PREV_VALUE = "PREV_VALUE";

    public static final int PREV_VALUE_IDX = 4;

/**
              *CURRENT_VALUE 
              */
    public static final String CURRENT_VALUE = "CURRENT_VALUE";

    public static final int CURRENT_VALUE_IDX = 5;

/**
              *PREV_ENCRYPTED_VALUE 
              */
    public static final String PREV_ENCRYPTED_VALUE = "PREV_ENCRYPTED_VALUE";

    /**
     * PREV_ENCRYPTED_VALUE follows CURRENT_VALUE, so the pair without ENCRYPTED holds positions 4
     * and 5 and the ENCRYPTED pair holds 6 and 7.
     */
    public static final int PREV_ENCRYPTED_VALUE_IDX = 6;

/**
              *CURRENT_ENCRYPTED_VALUE 
              */
    public static final String CURRENT_ENCRYPTED_VALUE = "CURRENT_ENCRYPTED_VALUE";

    public static final int CURRENT_ENCRYPTED_VALUE_IDX = 7;

}
