/*
 * Names a three-column table with QUESID, TRANSLATIONID and QUESTEXT at positions 1 to 3; QUESTEXT
 * is at position 2 in SURVEY_QUESTION instead.
 */
package com.adventnet.helpdesk;

public final class SURVEY_QUESTION_I18N_MAIN
{
    private SURVEY_QUESTION_I18N_MAIN()
    {
    }

    public static final String TABLE = "Survey_Question_i18n_Main";

    // fields
    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 1;

    public static final String TRANSLATIONID = "TRANSLATIONID";
    public static final int TRANSLATIONID_IDX = 2;

    public static final String QUESTEXT = "QUESTEXT";
    public static final int QUESTEXT_IDX = 3;
}
