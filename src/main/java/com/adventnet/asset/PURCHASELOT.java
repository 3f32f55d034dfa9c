package com.adventnet.asset;

/**
 * Column names and positions for the PurchaseLot table, numbered 1 to 6. PurchaseLotExt repeats
 * three of these names one place later. For example, DATERECEIVED is 3 here and 4 there.
 */
public final class PURCHASELOT
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private PURCHASELOT()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "PurchaseLot";

    /*
    * The column name for the column PURCHASELOTID
    */
    public static final String PURCHASELOTID = "PURCHASELOTID";

    /**
              * <p> Representing  column index of the column PURCHASELOTID </p>
              */
    public static final int PURCHASELOTID_IDX = 1 ;

    /*
    * The column name for the column PURCHASEORDEREXTID
    */
    public static final String PURCHASEORDEREXTID = "PURCHASEORDEREXTID";

    /**
              * <p> Representing  column index of the column PURCHASEORDEREXTID </p>
              */
    public static final int PURCHASEORDEREXTID_IDX = 2 ;

    /*
    * The column name for the column DATERECEIVED
    */
    public static final String DATERECEIVED = "DATERECEIVED";

    /**
              * <p> Representing  column index of the column DATERECEIVED </p>
              */
    public static final int DATERECEIVED_IDX = 3 ;

    /*
    * The column name for the column QUANTITYRECEIVED
    */
    public static final String QUANTITYRECEIVED = "QUANTITYRECEIVED";

    /**
              * <p> Representing  column index of the column QUANTITYRECEIVED </p>
              */
    public static final int QUANTITYRECEIVED_IDX = 4 ;

    /*
    * The column name for the column WARRANTYEXPIRY
    */
    public static final String WARRANTYEXPIRY = "WARRANTYEXPIRY";

    /**
              * <p> Representing  column index of the column WARRANTYEXPIRY </p>
              */
    public static final int WARRANTYEXPIRY_IDX = 5 ;

    /*
    * The column name for the column LEASEEXPIRY
    */
    public static final String LEASEEXPIRY = "LEASEEXPIRY";

    /**
              * <p> Representing  column index of the column LEASEEXPIRY </p>
              */
    public static final int LEASEEXPIRY_IDX = 6 ;

}
