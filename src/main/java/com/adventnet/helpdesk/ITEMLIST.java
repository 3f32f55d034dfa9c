package com.adventnet.helpdesk;

/**
 * The Item List table consists of the item details, its name, cost and the available number of items.
 *
 *
 */
public final class ITEMLIST
{
    /**
     * No instances are made. TABLE here is all capitals, "ITEMLIST", unlike the mixed-case names
     * of the other tables. The indexes run 1 to 4 in column order, with cost at 3 and availability
     * at 4.
     */
    private ITEMLIST() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "ITEMLIST";
    /**
     * The column name, which holds the unique id of the item.
     */
    public static final String ITEMID = "ITEMID";
    /**
     * The column index, which holds the unique id of the item.
     */
    public static final int ITEMID_IDX = 1;

    /**
     * The column name, which holds the name of the item.
     */
    public static final String ITEMNAME = "ITEMNAME";
    /**
     * The column index, which holds the name of the item.
     */
    public static final int ITEMNAME_IDX = 2;

    /**
     * The column name, which holds the cost details of the item.
     */
    public static final String ITEMCOST = "ITEMCOST";
    /**
     * The column index, which holds the cost details of the item.
     */
    public static final int ITEMCOST_IDX = 3;

    /**
     * The column name, which holds the number of items that are available.
     */
    public static final String ITEMAVAILABILITY = "ITEMAVAILABILITY";
    /**
     * The column index, which indicates the number of items that are available.
     */
    public static final int ITEMAVAILABILITY_IDX = 4;

}
