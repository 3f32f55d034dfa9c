/*
 * Names the RequestTemplateTask table and its three columns at positions 1 to 3. TASKINDEX is the
 * name of the third column, and its position is held separately in TASKINDEX_IDX, which is 3.
 */
package com.adventnet.helpdesk;

public final class REQUESTTEMPLATETASK
{
    private REQUESTTEMPLATETASK(){}
    public static final String TABLE = "RequestTemplateTask";
    
    public static final String REQTEMPLATEID = "REQTEMPLATEID";
    public static final int    REQTEMPLATEID_IDX = 1;
    
    public static final String TASKID = "TASKID";
    public static final int    TASKID_IDX = 2;
    
    public static final String TASKINDEX = "TASKINDEX";
    public static final int    TASKINDEX_IDX = 3;
    
}
