/*
 * Names a table and its six columns as string constants, with int positions from 1 to 6.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RATING_I18N_OPTION
{
    private SURVEY_RATING_I18N_OPTION()
    {
    }

    public static final String TABLE = "Survey_Rating_i18n_Option";

    // fields
    public static final String RATINGID = "RATINGID";
    public static final int RATINGID_IDX = 1;

    public static final String TRANSLATIONID = "TRANSLATIONID";
    public static final int TRANSLATIONID_IDX = 2;

    /**
     * QUESID is at position 3 after TRANSLATIONID, whereas SURVEY_RATING_OPTION has it at 2.
     */
    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 3;

    public static final String LEAST_LABEL = "LEAST_LABEL";
    public static final int LEAST_LABEL_IDX = 4;

    public static final String MAX_LABEL = "MAX_LABEL";
    public static final int MAX_LABEL_IDX = 5;

    /**
     * MID_LABEL follows MAX_LABEL at 6, so the label positions do not run least, mid, max.
     */
    public static final String MID_LABEL = "MID_LABEL";
    public static final int MID_LABEL_IDX = 6;
}
