/*
 * Names one table with two columns, RESPONSEID at index 1 and COMMENTTEXT at index 2, as string
 * and int constants.
 */
package com.adventnet.helpdesk;

public final class ARC_SURVEY_RESPONSE_COMMENT
{
    private ARC_SURVEY_RESPONSE_COMMENT() {
    }
    
    public static final String TABLE = "Arc_Survey_Response_Comment";
    public static final String RESPONSEID = "RESPONSEID";
    public static final int RESPONSEID_IDX = 1;
    public static final String COMMENTTEXT = "COMMENTTEXT";
    public static final int COMMENTTEXT_IDX = 2;
}
