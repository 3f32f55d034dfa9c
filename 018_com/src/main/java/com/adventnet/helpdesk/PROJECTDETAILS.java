/*
 * Names the ProjectDetails table and its sixteen columns as string constants, each paired with an
 * int giving the column's position, from 1 to 16 in declaration order. Every value is a
 * compile-time constant, so callers compile these values into their own code and must be rebuilt
 * whenever a name or number here changes.
 */
package com.adventnet.helpdesk;

public final class PROJECTDETAILS
{
    /**
     * The private constructor, together with the final class, keeps this a holder of constants
     * only: nothing can create or extend it.
     */
    private PROJECTDETAILS(){}
    public static final String TABLE = "ProjectDetails";
    
    /**
     * Positions start at 1, not 0, and each following column adds one, so SITEID, the last column,
     * ends at 16.
     */
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 1;
    
    public static final String PROJECTCODE = "PROJECTCODE";
    public static final int    PROJECTCODE_IDX = 2;
    
    public static final String TITLE = "TITLE";
    public static final int    TITLE_IDX = 3;
    
    public static final String PROJECTTYPEID = "PROJECTTYPEID";
    public static final int    PROJECTTYPEID_IDX = 4;
    
    public static final String OWNERID = "OWNERID";
    public static final int    OWNERID_IDX = 5;
    
    public static final String PRIORITYID = "PRIORITYID";
    public static final int    PRIORITYID_IDX = 6;
    
    public static final String DURATION = "DURATION";
    public static final int    DURATION_IDX = 7;
    
    public static final String STATUSID = "STATUSID";
    public static final int    STATUSID_IDX = 8;
    
    public static final String CREATEDBY = "CREATEDBY";
    public static final int    CREATEDBY_IDX = 9;
    
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int    CREATEDTIME_IDX = 10;

    public static final String SCHEDULEDSTARTTIME = "SCHEDULEDSTARTTIME";
    public static final int    SCHEDULEDSTARTTIME_IDX = 11;

    public static final String SCHEDULEDENDTIME= "SCHEDULEDENDTIME";
    public static final int    SCHEDULEDENDTIME_IDX = 12;

    public static final String ACTUALSTARTTIME = "ACTUALSTARTTIME";
    public static final int    ACTUALSTARTTIME_IDX = 13;

    public static final String  ACTUALENDTIME= "ACTUALENDTIME";
    public static final int     ACTUALENDTIME_IDX = 14;

    public static final String  PROJECTEDEND= "PROJECTEDEND";
    public static final int     PROJECTEDEND_IDX = 15;

    public static final String  SITEID = "SITEID";
    public static final int     SITEID_IDX = 16;

    

}
