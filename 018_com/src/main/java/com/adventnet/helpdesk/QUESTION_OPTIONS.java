/*
 * Names the Question_Options table and its three columns at positions 1 to 3. Its QUESTIONID uses
 * the same name string as the Questions constants.
 */
package com.adventnet.helpdesk;

public final class QUESTION_OPTIONS
{
    private QUESTION_OPTIONS(){}
    public static final String TABLE = "Question_Options";
    
    public static final String UID = "UID";
    public static final int    UID_IDX = 1;
    
    public static final String QUESTIONID = "QUESTIONID";
    public static final int    QUESTIONID_IDX = 2;
    
    public static final String OPTIONS = "OPTIONS";
    public static final int    OPTIONS_IDX = 3;
    
}
