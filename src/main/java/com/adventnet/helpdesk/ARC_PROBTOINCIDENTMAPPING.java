package com.adventnet.helpdesk;

/**
 * This is the problem-to-incident join. PROBLEMID is at 1, and WORKORDERID at 2 holds the
 * incident's work order id.
 */
public final class ARC_PROBTOINCIDENTMAPPING
{
    private ARC_PROBTOINCIDENTMAPPING()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Stores the mapping between Problems and Incidents. </p>
     * 
     **/
    public static final String TABLE = "Arc_ProbToIncidentMapping";
    /**
     * <p> Table Attribute.
     * <br> Description : THE PROBLEM ID. </p>
     * 
     **/
    public static final String PROBLEMID = "PROBLEMID";

    public static final int PROBLEMID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE WORKORDER ID. </p>
     * 
     **/
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;
}
