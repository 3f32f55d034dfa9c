/*
 * Names one table with nine columns, RESPONSEID through TYPENAME, as string constants each
 * followed by an int index; the indices count from 1 in declaration order and end at 9.
 */
package com.adventnet.helpdesk;

public final class ARC_SURVEY_RESPONSE_MAIN
{
    /**
     * Private, so the class cannot be instantiated.
     */
    private ARC_SURVEY_RESPONSE_MAIN() {
    }
    
    public static final String TABLE = "Arc_Survey_Response_Main";
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 1;
    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 2;
    public static final String USERID = "USERID";
    public static final int USERID_IDX = 3;
    public static final String TYPEID = "TYPEID";
    public static final int TYPEID_IDX = 4;
    public static final String RESPONSETIME = "RESPONSETIME";
    public static final int RESPONSETIME_IDX = 5;
    public static final String SENDTIME = "SENDTIME";
    public static final int SENDTIME_IDX = 6;
    public static final String RESULT = "RESULT";
    public static final int RESULT_IDX = 7;
    public static final String RESPONSETYPE = "RESPONSETYPE";
    public static final int RESPONSETYPE_IDX = 8;
    /**
     * TYPENAME is the last declared column, so its index 9 equals the column count.
     */
    public static final String TYPENAME = "TYPENAME";
    public static final int TYPENAME_IDX = 9;
}
