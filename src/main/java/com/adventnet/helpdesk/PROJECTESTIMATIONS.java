/*
 * Names the ProjectEstimations table and its eleven columns, each paired with a 1-based position
 * from PROJECTID at 1 to TOT_TASKHOURS_COST at 11. All values are compile-time constants, so code
 * that uses them holds copies and must be recompiled after any change here.
 */
package com.adventnet.helpdesk;

public final class PROJECTESTIMATIONS
{
    private PROJECTESTIMATIONS(){}
    public static final String TABLE = "ProjectEstimations";
    
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 1;
    
    /**
     * The three INC_ columns sit together at positions 2 to 4, ahead of the hour and cost columns.
     */
    public static final String INC_EMP_COST = "INC_EMP_COST";
    public static final int    INC_EMP_COST_IDX = 2;
    
    public static final String INC_TASK_COST = "INC_TASK_COST";
    public static final int    INC_TASK_COST_IDX = 3;
    
    public static final String INC_WORKLOG_COST = "INC_WORKLOG_COST";
    public static final int    INC_WORKLOG_COST_IDX = 4;
    
    public static final String ESTIMATEDHOURS = "ESTIMATEDHOURS";
    public static final int    ESTIMATEDHOURS_IDX = 5;
    
    public static final String SCHEDULEDTASKHOURS = "SCHEDULEDTASKHOURS";
    public static final int    SCHEDULEDTASKHOURS_IDX = 6;
    
    public static final String ACTUALTASKHOURS = "ACTUALTASKHOURS";
    public static final int    ACTUALTASKHOURS_IDX = 7;
    
    /**
     * ESTIMATEDCOST and BASECOST_PERHOUR take 8 and 9, between the hour columns and the two TOT_
     * columns.
     */
    public static final String ESTIMATEDCOST = "ESTIMATEDCOST";
    public static final int    ESTIMATEDCOST_IDX = 8;
    
    public static final String BASECOST_PERHOUR = "BASECOST_PERHOUR";
    public static final int    BASECOST_PERHOUR_IDX = 9;
    
    public static final String TOT_WORKLOG_COST = "TOT_WORKLOG_COST";
    public static final int    TOT_WORKLOG_COST_IDX = 10;
    
    public static final String TOT_TASKHOURS_COST = "TOT_TASKHOURS_COST";
    public static final int    TOT_TASKHOURS_COST_IDX = 11;
    
}
