/*
 * Names the ProjectDescription table and its two columns, with PROJECTID at position 1 and
 * DESCRIPTION at position 2.
 */
package com.adventnet.helpdesk;

public final class PROJECTDESCRIPTION
{
    private PROJECTDESCRIPTION(){}
    public static final String TABLE = "ProjectDescription";
    
    public static final String PROJECTID = "PROJECTID";
    public static final int    PROJECTID_IDX = 1;
    
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int    DESCRIPTION_IDX = 2;
    
}
