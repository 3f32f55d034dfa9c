/*
 * Names a table and its five columns as string constants, each with an int position from 1 to 5 in
 * declaration order.
 */
package com.adventnet.helpdesk;

public final class SURVEY_HISTORY
{
    private SURVEY_HISTORY()
    {
    }

    public static final String TABLE = "Survey_History";

    // fields
    public static final String HISTORYID = "HISTORYID";
    /**
     * HISTORYID comes first, so SURVEYID is at position 2 here rather than 1 as in SURVEY_MAIN.
     */
    public static final int HISTORYID_IDX = 1;

    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 2;

    public static final String USERID = "USERID";
    public static final int USERID_IDX = 3;

    public static final String ACTION = "ACTION";
    public static final int ACTION_IDX = 4;

    public static final String OPERATIONTIME = "OPERATIONTIME";
    public static final int OPERATIONTIME_IDX = 5;
}
