/*
 * Names the WorkOrderNotesToRDSSummary table and its three columns, WOTORDSID, NOTESID and
 * SUMMARYID, as String constants equal to the column names, each with an int position from 1 to 3.
 */
package com.adventnet.helpdesk;

public final class WORKORDERNOTESTORDSSUMMARY
{
    private WORKORDERNOTESTORDSSUMMARY()
    {
    }

    public static final String TABLE = "WorkOrderNotesToRDSSummary";

/**
              *WOTORDSID 
              */
    public static final String WOTORDSID = "WOTORDSID";

    public static final int WOTORDSID_IDX = 1;

/**
              *NOTESID 
              */
    public static final String NOTESID = "NOTESID";

    public static final int NOTESID_IDX = 2;

/**
              *SUMMARYID 
              */
    public static final String SUMMARYID = "SUMMARYID";

    public static final int SUMMARYID_IDX = 3;

}
