/*
 * Names a two-column table, RESPONSEID at position 1 and COMMENTTEXT at position 2, as string and
 * int constants.
 */
package com.adventnet.helpdesk;

public final class SURVEY_RESPONSE_COMMENT
{
    private SURVEY_RESPONSE_COMMENT()
    {
    }

    public static final String TABLE = "Survey_Response_Comment";

    // fields
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 1;

    public static final String COMMENTTEXT = "COMMENTTEXT";
    public static final int COMMENTTEXT_IDX = 2;
}
