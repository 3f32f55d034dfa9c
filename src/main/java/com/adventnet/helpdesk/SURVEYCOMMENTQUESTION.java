/*
 * Names a two-column table as string constants, giving SURVEYID position 1 and COMMENTQUESTEXT
 * position 2.
 */
package com.adventnet.helpdesk;

public final class SURVEYCOMMENTQUESTION
{
    private SURVEYCOMMENTQUESTION()
    {
    }

    public static final String TABLE = "SurveyCommentQuestion";

    // fields
    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 1;

    public static final String COMMENTQUESTEXT = "COMMENTQUESTEXT";
    public static final int COMMENTQUESTEXT_IDX = 2;
}
