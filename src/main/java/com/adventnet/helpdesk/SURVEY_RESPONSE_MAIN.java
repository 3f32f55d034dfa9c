/*
 * Names a table and its eight columns as string constants, each with an int position from 1 to 8
 * in declaration order.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RESPONSE_MAIN
{
    private SURVEY_RESPONSE_MAIN()
    {
    }

    public static final String TABLE = "Survey_Response_Main";

    // fields
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 1;

    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 2;

    public static final String USERID = "USERID";
    public static final int USERID_IDX = 3;

    public static final String TYPEID = "TYPEID";
    public static final int TYPEID_IDX = 4;

    /**
     * RESPONSETIME at 5 comes before SENDTIME at 6; both positions come from declaration order
     * alone.
     */
    public static final String RESPONSETIME = "RESPONSETIME";
    public static final int RESPONSETIME_IDX = 5;

    public static final String SENDTIME = "SENDTIME";
    public static final int SENDTIME_IDX = 6;

    public static final String RESULT = "RESULT";
    public static final int RESULT_IDX = 7;

    /**
     * RESPONSETYPE at 8 is a separate column from TYPEID at 4, so the two indexes are not
     * interchangeable.
     */
    public static final String RESPONSETYPE = "RESPONSETYPE";
    public static final int RESPONSETYPE_IDX = 8;
}
