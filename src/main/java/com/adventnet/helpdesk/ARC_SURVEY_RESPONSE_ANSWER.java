/*
 * Names one table with six columns, ANSWERID through ANSWER, indexed 1 to 6 in declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_SURVEY_RESPONSE_ANSWER
{
    private ARC_SURVEY_RESPONSE_ANSWER() {
    }
    
    public static final String TABLE = "Arc_Survey_Response_Answer";
    public static final String ANSWERID = "ANSWERID";
    public static final int ANSWERID_IDX = 1;
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 2;
    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 3;
    /**
     * Each index is a literal, so inserting a column means renumbering every later index by hand.
     */
    public static final String TYPE = "TYPE";
    public static final int TYPE_IDX = 4;
    public static final String VALUE = "VALUE";
    public static final int VALUE_IDX = 5;
    public static final String ANSWER = "ANSWER";
    public static final int ANSWER_IDX = 6;
}
