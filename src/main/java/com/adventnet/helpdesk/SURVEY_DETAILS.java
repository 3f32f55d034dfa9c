/*
 * Names a two-column table, SURVEYID at position 1 and DESCRIPTION at position 2, as string and
 * int constants.
 */
package com.adventnet.helpdesk;

public final class SURVEY_DETAILS
{
    private SURVEY_DETAILS()
    {
    }

    public static final String TABLE = "Survey_Details";

    // fields
    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 1;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 2;
}
