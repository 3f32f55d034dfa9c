/*
 * Names a four-column table as constants, with OPTIONID, QUESID, TRANSLATIONID and OPTIONTEXT at
 * positions 1 to 4.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RADIO_I18N_OPTION
{
    private SURVEY_RADIO_I18N_OPTION()
    {
    }

    public static final String TABLE = "Survey_Radio_i18n_Option";

    // fields
    public static final String OPTIONID = "OPTIONID";
    public static final int OPTIONID_IDX = 1;

    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 2;

    public static final String TRANSLATIONID = "TRANSLATIONID";
    public static final int TRANSLATIONID_IDX = 3;

    /**
     * OPTIONTEXT is at position 4 here but 3 in SURVEY_RADIO_OPTION, because TRANSLATIONID comes
     * before it.
     */
    public static final String OPTIONTEXT = "OPTIONTEXT";
    public static final int OPTIONTEXT_IDX = 4;
}
