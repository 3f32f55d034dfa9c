/*
 * Names a three-column table as constants: MAPID at position 1, TEMPLATEID at 2 and QUESID at 3,
 * each column string equal to its identifier.
 */
package com.adventnet.helpdesk;

public final class SURVEYTEMPLATETOQUESTIONMAP
{
    private SURVEYTEMPLATETOQUESTIONMAP()
    {
    }

    public static final String TABLE = "SurveyTemplateToQuestionMap";

    // fields
    public static final String MAPID = "MAPID";
    public static final int MAPID_IDX = 1;

    public static final String TEMPLATEID = "TEMPLATEID";
    public static final int TEMPLATEID_IDX = 2;

    public static final String QUESID = "QUESID";
    public static final int QUESID_IDX = 3;
}
