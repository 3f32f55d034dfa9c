/*
 * Names one table with seven columns, from MAPPINGID at index 1 through ASSOCIATEDTIME at index 7,
 * each index declared right after its name.
 */
package com.adventnet.helpdesk;

public final class ARC_SOLUTIONTOREQUEST
{
    /**
     * The private constructor and the final class keep this a holder of static constants that is
     * never instantiated or extended.
     */
    private ARC_SOLUTIONTOREQUEST() {
    }
    
    public static final String TABLE = "Arc_SolutionToRequest";
    public static final String MAPPINGID = "MAPPINGID";
    public static final int MAPPINGID_IDX = 1;
    public static final String REQUESTID = "REQUESTID";
    public static final int REQUESTID_IDX = 2;
    public static final String SOLUTIONID = "SOLUTIONID";
    public static final int SOLUTIONID_IDX = 3;
    public static final String ASSOCIATIONTYPE = "ASSOCIATIONTYPE";
    public static final int ASSOCIATIONTYPE_IDX = 4;
    public static final String COMMENTS = "COMMENTS";
    public static final int COMMENTS_IDX = 5;
    public static final String ASSOCIATEDBY = "ASSOCIATEDBY";
    public static final int ASSOCIATEDBY_IDX = 6;
    public static final String ASSOCIATEDTIME = "ASSOCIATEDTIME";
    public static final int ASSOCIATEDTIME_IDX = 7;
}
