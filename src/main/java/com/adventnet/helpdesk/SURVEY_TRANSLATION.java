/*
 * Names a table and its six columns as string constants, each with an int position from 1 to 6.
 */
package com.adventnet.helpdesk;

public final class SURVEY_TRANSLATION
{
    private SURVEY_TRANSLATION()
    {
    }

    public static final String TABLE = "Survey_Translation";

    // fields
    public static final String TRANSLATIONID = "TRANSLATIONID";
    public static final int TRANSLATIONID_IDX = 1;

    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 2;

    public static final String LANGUAGEID = "LANGUAGEID";
    public static final int LANGUAGEID_IDX = 3;

    public static final String OWNERID = "OWNERID";
    public static final int OWNERID_IDX = 4;

    /**
     * The column is spelled CREATETIME, not CREATEDTIME as in STICKY_NOTES, so the two constants
     * hold different strings.
     */
    public static final String CREATETIME = "CREATETIME";
    public static final int CREATETIME_IDX = 5;

    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 6;
}
