package com.adventnet.helpdesk;

/**
 * The Last Dependentwo table holds the last dependent request of each dependent group.
 *
 */
public final class LASTDEPENDENTWO
{
    /**
     * No instances are made. The indexes run 1 to 2: the dependent group id first, then the id of
     * that group's last dependent request.
     */
    private LASTDEPENDENTWO() 
    { 
        
    }

    /**
     * The table name.
     */
    public static final String TABLE = "LastDependentWO";
    /**
     * The column name, which holds the dependent group id.
     */
    public static final String DEPENDENTGROUPID = "DEPENDENTGROUPID";
    /**
     * The column index, which holds the dependent group id.
     */
    public static final int DEPENDENTGROUPID_IDX = 1;


    /**
     * The column name, which holds the last dependent request id.
     */
    public static final String LASTDEPENDENTREQUESTID = "LASTDEPENDENTREQUESTID";
    /**
     * The column index, which holds the last dependent request id.
     */
    public static final int LASTDEPENDENTREQUESTID_IDX = 2;
}
