/*
 * Names the ProjectTypeDefinition table and its five columns, each with its 1-based position from
 * PROJECTTYPEID at 1 to ISDELETED at 5. PROJECTTYPEID is the same name string that PROJECTDETAILS
 * declares, but there its position is 4.
 */
package com.adventnet.helpdesk;

public final class PROJECTTYPEDEFINITION
{
    private PROJECTTYPEDEFINITION(){}
    public static final String TABLE = "ProjectTypeDefinition";
    
    public static final String PROJECTTYPEID = "PROJECTTYPEID";
    public static final int    PROJECTTYPEID_IDX = 1;
    
    public static final String PROJECTTYPENAME = "PROJECTTYPENAME";
    public static final int    PROJECTTYPENAME_IDX = 2;
    
    public static final String PROJECTTYPECOLOR = "PROJECTTYPECOLOR";
    public static final int    PROJECTTYPECOLOR_IDX = 3;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 4;
    
    public static final String ISDELETED = "ISDELETED";
    public static final int    ISDELETED_IDX = 5;
    
}
