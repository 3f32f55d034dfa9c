package com.adventnet.asset;

/**
 * Column names and positions for the PurchaseLotExt table, numbered 1 to 5. PURCHASELOTID takes
 * position 2, which pushes the columns shared with PurchaseLot one place later.
 */
public final class PURCHASELOTEXT
{
    /**
     * Private, so the class is never instantiated.
     */
    private PURCHASELOTEXT()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "PurchaseLotExt";

    /*
    * The column name for the column PURCHASELOTEXTID
    */
    public static final String PURCHASELOTEXTID = "PURCHASELOTEXTID";

    /**
              * <p> Representing  column index of the column PURCHASELOTEXTID </p>
              */
    public static final int PURCHASELOTEXTID_IDX = 1 ;

    /*
    * The column name for the column PURCHASELOTID
    */
    public static final String PURCHASELOTID = "PURCHASELOTID";

    /**
              * <p> Representing  column index of the column PURCHASELOTID </p>
              */
    public static final int PURCHASELOTID_IDX = 2 ;

    /*
    * The column name for the column PURCHASEORDEREXTID
    */
    public static final String PURCHASEORDEREXTID = "PURCHASEORDEREXTID";

    /**
              * <p> Representing  column index of the column PURCHASEORDEREXTID </p>
              */
    public static final int PURCHASEORDEREXTID_IDX = 3 ;

    /*
    * The column name for the column DATERECEIVED
    */
    public static final String DATERECEIVED = "DATERECEIVED";

    /**
              * <p> Representing  column index of the column DATERECEIVED </p>
              */
    public static final int DATERECEIVED_IDX = 4 ;

    /*
    * The column name for the column QUANTITYRECEIVED
    */
    public static final String QUANTITYRECEIVED = "QUANTITYRECEIVED";

    /**
              * <p> Representing  column index of the column QUANTITYRECEIVED </p>
              */
    public static final int QUANTITYRECEIVED_IDX = 5 ;

}
