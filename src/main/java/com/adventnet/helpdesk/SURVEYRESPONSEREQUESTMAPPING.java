/*
 * Names a two-column table holding RESPONSEID at position 1 and WORKORDERID at position 2, as
 * string and int constants.
 */
package com.adventnet.helpdesk;

public final class SURVEYRESPONSEREQUESTMAPPING
{
    private SURVEYRESPONSEREQUESTMAPPING()
    {
    }

    public static final String TABLE = "SurveyResponseRequestMapping";

    // fields
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 1;

    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 2;
}
