/*
 * Names a table and its seven columns as string constants, each with an int position from 1 to 7.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RATING_OPTION
{
    private SURVEY_RATING_OPTION()
    {
    }

    public static final String TABLE = "Survey_Rating_Option";

    // fields
    public static final String RATINGID = "RATINGID";
    public static final int RATINGID_IDX = 1;

    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 2;

    public static final String LEAST_LABEL = "LEAST_LABEL";
    public static final int LEAST_LABEL_IDX = 3;

    public static final String MAX_LABEL = "MAX_LABEL";
    public static final int MAX_LABEL_IDX = 4;

    /**
     * The three label columns take positions 3 to 5 in the order least, max, mid.
     */
    public static final String MID_LABEL = "MID_LABEL";
    public static final int MID_LABEL_IDX = 5;

    /**
     * LEAST_VAL and MAX_VAL at 6 and 7 have no counterpart in SURVEY_RATING_I18N_OPTION, which
     * ends at MID_LABEL.
     */
    public static final String LEAST_VAL = "LEAST_VAL";
    public static final int LEAST_VAL_IDX = 6;

    public static final String MAX_VAL = "MAX_VAL";
    public static final int MAX_VAL_IDX = 7;
}
