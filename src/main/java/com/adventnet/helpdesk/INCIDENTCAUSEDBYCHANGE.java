package com.adventnet.helpdesk;

/**
 * 
 * Incident Caused By Change table holds the work order which was caused by a change. 
 *
 *
 */
public final class INCIDENTCAUSEDBYCHANGE
{
    /**
     * No instances are made. The columns, WORKORDERID at 1 and CHANGEID at 2, are the same as in
     * IncidentToChangeMapping. Only TABLE tells the two apart.
     */
    private INCIDENTCAUSEDBYCHANGE() 
    { 
        
    }
    /**
     *	The table name.
     */
    public static final String TABLE = "IncidentCausedByChange";
    /**
     * The column name, which holds the work order id.
     */
    public static final String WORKORDERID = "WORKORDERID";
    /**
     * The column index, which holds  the work order id.
     */
    public static final int WORKORDERID_IDX = 1;

    /**
     * The column name, which holds the change id.
     */
    public static final String CHANGEID = "CHANGEID";
    /**
     * The column index, which holds the change id.
     */
    public static final int CHANGEID_IDX = 2;

}
