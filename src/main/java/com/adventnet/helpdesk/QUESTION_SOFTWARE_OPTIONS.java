/*
 * Names the Question_Software_Options table and its three columns at positions 1 to 3. UID and
 * QUESTIONID come first, as in Question_Options, and SOFTWAREID is third.
 */
package com.adventnet.helpdesk;

public final class QUESTION_SOFTWARE_OPTIONS
{
    private QUESTION_SOFTWARE_OPTIONS(){}
    public static final String TABLE = "Question_Software_Options";
    
    public static final String UID = "UID";
    public static final int    UID_IDX = 1;
    
    public static final String QUESTIONID = "QUESTIONID";
    public static final int    QUESTIONID_IDX = 2;
    
    public static final String SOFTWAREID = "SOFTWAREID";
    public static final int    SOFTWAREID_IDX = 3;
    
}
