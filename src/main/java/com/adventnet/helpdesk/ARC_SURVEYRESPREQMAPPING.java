/*
 * Names one table with two columns, RESPONSEID indexed 1 and WORKORDERID indexed 2, each index
 * following its name.
 */
package com.adventnet.helpdesk;

public final class ARC_SURVEYRESPREQMAPPING
{
    private ARC_SURVEYRESPREQMAPPING() {
    }
    
    public static final String TABLE = "Arc_SurveyRespReqMapping";
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 1;
    public static final String WORKORDERID = "WORKORDERID";
    public static final int WORKORDERID_IDX = 2;
}
