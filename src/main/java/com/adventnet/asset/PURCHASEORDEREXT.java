package com.adventnet.asset;

/**
 * Column names and positions for the PurchaseOrderExt table, numbered 1 to 7. PURCHASEORDEREXTID
 * is the first column here but sits at 2 in PurchaseLot and 3 in PurchaseLotExt. COMPONENTID is 4
 * here and 6 in Resources.
 */
public final class PURCHASEORDEREXT
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private PURCHASEORDEREXT()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "PurchaseOrderExt";

    /*
    * The column name for the column PURCHASEORDEREXTID
    */
    public static final String PURCHASEORDEREXTID = "PURCHASEORDEREXTID";

    /**
              * <p> Representing  column index of the column PURCHASEORDEREXTID </p>
              */
    public static final int PURCHASEORDEREXTID_IDX = 1 ;

    /*
    * The column name for the column PURCHASEORDERID
    */
    public static final String PURCHASEORDERID = "PURCHASEORDERID";

    /**
              * <p> Representing  column index of the column PURCHASEORDERID </p>
              */
    public static final int PURCHASEORDERID_IDX = 2 ;

    /*
    * The column name for the column COMPONENTVENDORID
    */
    public static final String COMPONENTVENDORID = "COMPONENTVENDORID";

    /**
              * <p> Representing  column index of the column COMPONENTVENDORID </p>
              */
    public static final int COMPONENTVENDORID_IDX = 3 ;

    /*
    * The column name for the column COMPONENTID
    */
    public static final String COMPONENTID = "COMPONENTID";

    /**
              * <p> Representing  column index of the column COMPONENTID </p>
              */
    public static final int COMPONENTID_IDX = 4 ;

    /*
    * The column name for the column QUANTITYORDERED
    */
    public static final String QUANTITYORDERED = "QUANTITYORDERED";

    /**
              * <p> Representing  column index of the column QUANTITYORDERED </p>
              */
    public static final int QUANTITYORDERED_IDX = 5 ;

    /*
    * The column name for the column PRICE
    */
    public static final String PRICE = "PRICE";

    /**
              * <p> Representing  column index of the column PRICE </p>
              */
    public static final int PRICE_IDX = 6 ;

    /*
    * The column name for the column TAXRATE
    */
    public static final String TAXRATE = "TAXRATE";

    /**
              * <p> Representing  column index of the column TAXRATE </p>
              */
    public static final int TAXRATE_IDX = 7 ;

}
