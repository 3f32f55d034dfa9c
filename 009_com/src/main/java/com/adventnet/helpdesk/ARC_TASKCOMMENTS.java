/*
 * Names one table with six columns, from COMMENTID at index 1 to PARENTID at index 6, with each
 * index placed right after its name constant.
 */
package com.adventnet.helpdesk;

public final class ARC_TASKCOMMENTS
{
    private ARC_TASKCOMMENTS() {
    }
    
    public static final String TABLE = "Arc_TaskComments";
    /**
     * These compile-time constants are inlined into callers, so changing a value requires
     * recompiling the code that uses it.
     */
    public static final String COMMENTID = "COMMENTID";
    public static final int COMMENTID_IDX = 1;
    public static final String TASKID = "TASKID";
    public static final int TASKID_IDX = 2;
    public static final String COMMENTOWNER = "COMMENTOWNER";
    public static final int COMMENTOWNER_IDX = 3;
    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int CREATEDTIME_IDX = 4;
    public static final String COMMENT = "COMMENT";
    public static final int COMMENT_IDX = 5;
    public static final String PARENTID = "PARENTID";
    public static final int PARENTID_IDX = 6;
}
