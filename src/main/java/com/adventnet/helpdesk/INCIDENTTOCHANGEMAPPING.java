package com.adventnet.helpdesk;

/**
 * The Incident to Change Mapping table maps the work order to a change 
 * management process.
 *
 *
 */
public final class INCIDENTTOCHANGEMAPPING
{
    /**
     * No instances are made. The columns, WORKORDERID at 1 and CHANGEID at 2, are the same as in
     * IncidentCausedByChange. Only TABLE tells the two apart.
     */
    private INCIDENTTOCHANGEMAPPING() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "IncidentToChangeMapping";
    /**
     * The column name, which holds the work order id.
     */
    public static final String WORKORDERID = "WORKORDERID";
    /**
     * The column index, which holds the work order id.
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
