/*
 * Names a table and five columns as string constants, each with an int position from 1 to 5.
 */
package com.adventnet.helpdesk;

public final class SURVEY_QUESTION
{
    private SURVEY_QUESTION()
    {
    }

    public static final String TABLE = "Survey_Question";

    // fields
    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 1;

    public static final String QUESTEXT = "QUESTEXT";
    public static final int QUESTEXT_IDX = 2;

    public static final String QUESTYPE = "QUESTYPE";
    public static final int QUESTYPE_IDX = 3;

    public static final String ISMANDATORY = "ISMANDATORY";
    public static final int ISMANDATORY_IDX = 4;

    /**
     * QUESTION_ORDER is the one column string here with an underscore, and it sits last at
     * position 5.
     */
    public static final String QUESTION_ORDER = "QUESTION_ORDER";
    public static final int QUESTION_ORDER_IDX = 5;
}
