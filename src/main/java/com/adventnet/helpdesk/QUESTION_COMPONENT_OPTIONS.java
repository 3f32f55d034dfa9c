/*
 * Names the Question_Component_Options table and its three columns at positions 1 to 3. The layout
 * matches Question_Options except that PRODUCTID is in third place.
 */
package com.adventnet.helpdesk;

public final class QUESTION_COMPONENT_OPTIONS
{
    private QUESTION_COMPONENT_OPTIONS(){}
    public static final String TABLE = "Question_Component_Options";
    
    public static final String UID = "UID";
    public static final int    UID_IDX = 1;
    
    public static final String QUESTIONID = "QUESTIONID";
    public static final int    QUESTIONID_IDX = 2;
    
    public static final String PRODUCTID = "PRODUCTID";
    public static final int    PRODUCTID_IDX = 3;
    
}
