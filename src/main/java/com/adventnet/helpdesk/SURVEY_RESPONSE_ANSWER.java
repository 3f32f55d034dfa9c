/*
 * Names a table and its six columns as string constants, each paired with an int position from 1
 * to 6.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RESPONSE_ANSWER
{
    private SURVEY_RESPONSE_ANSWER()
    {
    }

    public static final String TABLE = "Survey_Response_Answer";

    // fields
    public static final String ANSWERID = "ANSWERID";
    public static final int ANSWERID_IDX = 1;

    /**
     * RESPONSEID at 2 and QUESID at 3 are names also declared in SURVEY_RESPONSE_MAIN and
     * SURVEY_QUESTION, where each is at position 1.
     */
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 2;

    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 3;

    public static final String TYPE = "TYPE";
    public static final int TYPE_IDX = 4;

    public static final String VALUE = "VALUE";
    public static final int VALUE_IDX = 5;

    public static final String ANSWER = "ANSWER";
    public static final int ANSWER_IDX = 6;
}
