/*
 * Names a table of three columns, SURVEYID, WORKORDERID and URLENCRYPTIONID, each with a position
 * from 1 to 3.
 */
package com.adventnet.helpdesk;

public final class SURVEYPERREQUEST
{
    private SURVEYPERREQUEST()
    {
    }

    public static final String TABLE = "SurveyPerRequest";

    // fields
    public static final String SURVEYID = "SURVEYID";
    public static final int SURVEYID_IDX = 1;

    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 2;

    public static final String URLENCRYPTIONID = "URLENCRYPTIONID";
    public static final int URLENCRYPTIONID_IDX = 3;
}
