/*
 * Names the RequestClosureCode table and its four columns at positions 1 to 4. After the id, it
 * has the same NAME, DESCRIPTION and ISDELETED layout as ReasonForChangeDetails.
 */
package com.adventnet.helpdesk;

public final class REQUESTCLOSURECODE
{
    private REQUESTCLOSURECODE(){}
    public static final String TABLE = "RequestClosureCode";
    
    public static final String CLOSURECODEID = "CLOSURECODEID";
    public static final int    CLOSURECODEID_IDX = 1;
    
    public static final String NAME = "NAME";
    public static final int    NAME_IDX = 2;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 3;
    
    public static final String ISDELETED = "ISDELETED";
    public static final int    ISDELETED_IDX = 4;
    
}
