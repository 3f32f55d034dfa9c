/*
 * Names the WorkOrderSignoff table and its seven columns as String constants equal to the column
 * names, each paired with an int position from 1 to 7 in declaration order. The private
 * constructor keeps the class from being instantiated, so it serves only as a source of these
 * constants.
 */
package com.adventnet.helpdesk;

public final class WORKORDERSIGNOFF
{
    private WORKORDERSIGNOFF()
    {
    }

    public static final String TABLE = "WorkOrderSignoff";

/**
              *SIGNOFFID 
              */
    public static final String SIGNOFFID = "SIGNOFFID";

    public static final int SIGNOFFID_IDX = 1;

/**
              *WORKORDERID 
              */
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

/**
              *REQUESTERNAME 
              */
    public static final String REQUESTERNAME = "REQUESTERNAME";

    public static final int REQUESTERNAME_IDX = 3;

/**
              *COMMENTS 
              */
    public static final String COMMENTS = "COMMENTS";

    public static final int COMMENTS_IDX = 4;

/**
              *ATTACHMENTID 
              */
    public static final String ATTACHMENTID = "ATTACHMENTID";

    public static final int ATTACHMENTID_IDX = 5;

/**
              *SIGNOFFTIME 
              */
    public static final String SIGNOFFTIME = "SIGNOFFTIME";

    public static final int SIGNOFFTIME_IDX = 6;

/**
              *REQUESTERID 
              */
    public static final String REQUESTERID = "REQUESTERID";

    /**
     * REQUESTERID comes last at 7, while REQUESTERNAME is at 3, so the two requester columns are
     * not next to each other in the numbering.
     */
    public static final int REQUESTERID_IDX = 7;

}
