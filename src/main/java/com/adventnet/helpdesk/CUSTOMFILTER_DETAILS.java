package com.adventnet.helpdesk;

/**
 * The Custom Filter_Details table contains the user defined filters to identify work order.
 *
 */
public final class CUSTOMFILTER_DETAILS
{
    /**
     * No instances are made. The indexes run 1 to 6 in column order. The public flag here is named
     * IS_PUBLIC, with an underscore, while Conversation names its flag ISPUBLIC. The two name
     * constants are different strings and cannot be used for each other's table.
     */
    private CUSTOMFILTER_DETAILS() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "CustomFilter_Details";

    /**
     * The column name, which holds the filter id.
     */
    public static final String FILTERID = "FILTERID";
    /**
     * The column index, which holds the filter id.
     */
    public static final int FILTERID_IDX = 1;

    /**
     * The column name, which holds the name of the created filter. 
     */
    public static final String FILTER_NAME = "FILTER_NAME";
    /**
     * The column index, which holds the name of the created filter. 
     */
    public static final int FILTER_NAME_IDX = 2;



    /**
     * The column name, which holds the id of the module for which the custom filter is 
     * defined.
     */
    public static final String MODULE_ID = "MODULE_ID";
    /**
     * The column index, which holds the id of the module for which the custom filter is 
     * defined.
     */
    public static final int MODULE_ID_IDX = 3;


    /**
     * The column name, which holds the value of whether the visibility of the 
     * filter is public or not.
     */
    public static final String IS_PUBLIC = "IS_PUBLIC";
    /**
     * The column index, which holds the value of whether the visibility of the 
     * filter is public or not.
     */
    public static final int IS_PUBLIC_IDX = 4;


    /**
     * The column name, which holds the details of the owner of the filter.
     */
    public static final String OWNERID = "OWNERID";
    /**
     * The column index, which holds the details of the owner of the filter.
     */
    public static final int OWNERID_IDX = 5;


    /**
     * The column name, which holds the details of whether the user has specified any advanced search.
     */
    public static final String IS_ADVANCEDSEARCH = "IS_ADVANCEDSEARCH";
    /**
     * The column index, which holds the details of whether the user has specified any advanced search.
     */
    public static final int IS_ADVANCEDSEARCH_IDX = 6;




}
