package com.adventnet.helpdesk;

/**
 * The DCSoftware Info table defines the software to be added with the user 
 * for Desktop Central integration.
 *
 */
public final class DCSOFTWAREINFO
{
    /**
     * No instances are made. The indexes run 1 to 3 in column order. Each value is a compile-time
     * constant, so code reading them must be rebuilt after any renumbering.
     */
    private DCSOFTWAREINFO() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "DCSoftwareInfo";
    /**
     * The column name, which holds the column id of each software type.
     */
    public static final String SOFTWAREID = "SOFTWAREID";
    /**
     * The column index, which holds the column id of each software type.
     */
    public static final int SOFTWAREID_IDX = 1;

    /**
     * The column name, which holds the name of the software.
     */
    public static final String SOFTWARENAME = "SOFTWARENAME";
    /**
     * The column index, which holds the name of the software.
     */
    public static final int SOFTWARENAME_IDX = 2;


    /**
     * The column name, which holds the software type.
     */
    public static final String SOFTWARETYPE = "SOFTWARETYPE";
    /**
     * The column index, which holds the software type.
     */
    public static final int SOFTWARETYPE_IDX = 3;


}
