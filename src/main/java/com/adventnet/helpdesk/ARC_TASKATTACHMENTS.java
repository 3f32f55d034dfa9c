/*
 * Names one table with six columns, ATTACHMENTID through MODULE, and pairs each name with an index
 * from 1 to 6 in declaration order.
 */
package com.adventnet.helpdesk;

public final class ARC_TASKATTACHMENTS
{
    private ARC_TASKATTACHMENTS() {
    }
    
    public static final String TABLE = "Arc_TaskAttachments";
    public static final String ATTACHMENTID = "ATTACHMENTID";
    public static final int ATTACHMENTID_IDX = 1;
    public static final String TASKID = "TASKID";
    public static final int TASKID_IDX = 2;
    /**
     * ATTACHED_BY and ATTACHED_ON keep their underscores in the column strings, unlike the other
     * four names here.
     */
    public static final String ATTACHED_BY = "ATTACHED_BY";
    public static final int ATTACHED_BY_IDX = 3;
    public static final String ATTACHED_ON = "ATTACHED_ON";
    public static final int ATTACHED_ON_IDX = 4;
    public static final String TITLE = "TITLE";
    public static final int TITLE_IDX = 5;
    public static final String MODULE = "MODULE";
    public static final int MODULE_IDX = 6;
}
