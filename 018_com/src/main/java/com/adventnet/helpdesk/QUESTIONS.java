/*
 * Names the Questions table and its seven columns, each column string paired with a 1-based
 * position that follows declaration order, from QUESTIONID at 1 to REFERENCED at 7.
 */
package com.adventnet.helpdesk;

public final class QUESTIONS
{
    /**
     * The constructor is private and nothing inside creates an instance, so the class is only read
     * through its static fields.
     */
    private QUESTIONS(){}
    public static final String TABLE = "Questions";
    
    public static final String QUESTIONID = "QUESTIONID";
    public static final int    QUESTIONID_IDX = 1;
    
    public static final String QUESTION = "QUESTION";
    public static final int    QUESTION_IDX = 2;
    
    public static final String FIELDNAME = "FIELDNAME";
    public static final int    FIELDNAME_IDX = 3;
    
    public static final String TYPE = "TYPE";
    public static final int    TYPE_IDX = 4;
    
    public static final String ISDELETED = "ISDELETED";
    public static final int    ISDELETED_IDX = 5;
    
    public static final String CATEGORY = "CATEGORY";
    public static final int    CATEGORY_IDX = 6;
    
    public static final String REFERENCED = "REFERENCED";
    public static final int    REFERENCED_IDX = 7;
    
}
