/*
 * Names a four-column table as constants: OPTIONID, QUESID, OPTIONTEXT and MULTIPLIER at positions
 * 1 to 4.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RADIO_OPTION
{
    private SURVEY_RADIO_OPTION()
    {
    }

    public static final String TABLE = "Survey_Radio_Option";

    // fields
    public static final String OPTIONID = "OPTIONID";
    public static final int OPTIONID_IDX = 1;

    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 2;

    public static final String OPTIONTEXT = "OPTIONTEXT";
    public static final int OPTIONTEXT_IDX = 3;

    /**
     * MULTIPLIER has no counterpart in SURVEY_RADIO_I18N_OPTION, which otherwise repeats this
     * table's columns.
     */
    public static final String MULTIPLIER = "MULTIPLIER";
    public static final int MULTIPLIER_IDX = 4;
}
