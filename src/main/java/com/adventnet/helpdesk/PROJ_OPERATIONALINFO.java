/*
 * Names the Proj_OperationalInfo table and its five columns, each with a 1-based position in
 * declaration order.
 */
package com.adventnet.helpdesk;

public final class PROJ_OPERATIONALINFO
{
    private PROJ_OPERATIONALINFO(){}
    public static final String TABLE = "Proj_OperationalInfo";
    
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 1;
    
    public static final String STARTTIME = "STARTTIME";
    public static final int    STARTTIME_IDX = 2;
    
    public static final String ENDTIME = "ENDTIME";
    public static final int    ENDTIME_IDX = 3;
    
    /**
     * IS24X7 is at 4 and EMP_HOURSPERDAY is last at 5, after the STARTTIME and ENDTIME columns at
     * 2 and 3.
     */
    public static final String IS24X7 = "IS24X7";
    public static final int    IS24X7_IDX = 4;
    
    public static final String EMP_HOURSPERDAY = "EMP_HOURSPERDAY";
    public static final int    EMP_HOURSPERDAY_IDX = 5;
    
}
