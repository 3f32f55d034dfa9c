/*
 * Names a table and its thirteen columns as string constants, each paired with an int position
 * from 1 to 13 in declaration order.
 */
package com.adventnet.helpdesk;

public final class SURVEY_MAIN
{
    /**
     * Private, and the class is final, so it cannot be instantiated from outside or extended; it
     * serves as a namespace for constants.
     */
    private SURVEY_MAIN()
    {
    }

    public static final String TABLE = "Survey_Main";

    // fields
    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 1;

    public static final String SURVEYNAME = "SURVEYNAME";
    public static final int SURVEYNAME_IDX = 2;

    public static final String QUERYID = "QUERYID";
    public static final int QUERYID_IDX = 3;

    public static final String OWNERID = "OWNERID";
    public static final int OWNERID_IDX = 4;

    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 5;

    public static final String TYPEID = "TYPEID";
    public static final int TYPEID_IDX = 6;

    public static final String STARTTIME = "STARTTIME";
    public static final int STARTTIME_IDX = 7;

    public static final String ENDTIME = "ENDTIME";
    public static final int ENDTIME_IDX = 8;

    public static final String LASTSURVEYTIME = "LASTSURVEYTIME";
    public static final int LASTSURVEYTIME_IDX = 9;

    public static final String LOOPINTERVAL = "LOOPINTERVAL";
    public static final int LOOPINTERVAL_IDX = 10;

    public static final String SURVEYMODE = "SURVEYMODE";
    public static final int SURVEYMODE_IDX = 11;

    public static final String PCTUSER = "PCTUSER";
    public static final int PCTUSER_IDX = 12;

    /**
     * VALID_RESPONSES is the one column string here with an underscore, and its index 13 is the
     * highest, so positions 1 to 13 cover every declared column.
     */
    public static final String VALID_RESPONSES = "VALID_RESPONSES";
    public static final int VALID_RESPONSES_IDX = 13;
}
