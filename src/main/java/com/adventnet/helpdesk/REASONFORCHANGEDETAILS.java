/*
 * Names the ReasonForChangeDetails table and its four columns, ID, NAME, DESCRIPTION and
 * ISDELETED, each paired with its 1-based position from 1 to 4 in declaration order.
 */
package com.adventnet.helpdesk;

public final class REASONFORCHANGEDETAILS
{
    private REASONFORCHANGEDETAILS(){}
    public static final String TABLE = "ReasonForChangeDetails";
    
    public static final String ID = "ID";
    public static final int    ID_IDX = 1;
    
    public static final String NAME = "NAME";
    public static final int    NAME_IDX = 2;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 3;
    
    public static final String ISDELETED = "ISDELETED";
    public static final int    ISDELETED_IDX = 4;
    
}
