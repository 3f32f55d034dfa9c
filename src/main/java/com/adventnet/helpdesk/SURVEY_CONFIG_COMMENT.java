/*
 * Names a table and its five columns as string constants, each with an int position from 1 to 5.
 */
package com.adventnet.helpdesk;

public final class SURVEY_CONFIG_COMMENT
{
    private SURVEY_CONFIG_COMMENT()
    {
    }

    /**
     * TABLE keeps a mixed-case spelling with underscores, while each column string is upper case
     * and matches its constant's identifier.
     */
    public static final String TABLE = "Survey_Config_Comment";

    // fields
    public static final String COMMENTID = "COMMENTID";
    public static final int COMMENTID_IDX = 1;

    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 2;

    public static final String USERID = "USERID";
    public static final int USERID_IDX = 3;

    public static final String COMMENTTEXT = "COMMENTTEXT";
    public static final int COMMENTTEXT_IDX = 4;

    public static final String COMMENTTIME = "COMMENTTIME";
    public static final int COMMENTTIME_IDX = 5;
}
