package com.adventnet.asset;

/**
 * Column names and positions for the PurchaseOrder table. There are 34 columns, numbered 1 to 34
 * in declaration order with no gaps, so ISOVERDUENOTIFIED is last at 34 and a new column would
 * take 35. The positions do not group related columns. SALESTAX is at 10 but SALESTAXPERCENT at
 * 27, and DISCOUNT and DISCOUNTPERCENT are only at 30 and 31. Never derive one position from
 * another by a fixed offset; use the named constant. Several names also appear in other tables at
 * other positions. PURCHASEORDERID is 1 here and 2 in PurchaseOrderExt, and DATERECEIVED is 8 here
 * and 3 in PurchaseLot. VENDORID is 3 here and 11 in Resources. A position is only valid for the
 * table whose class it comes from. All of these are static final fields set from literals, so they
 * are compile-time constants. Code that uses them carries the value inside itself and keeps an old
 * value until it is recompiled. Changing a name or position here therefore means recompiling every
 * class that reads it, not just this one.
 */
public final class PURCHASEORDER
{
    /**
     * Private, so this holder of constants is never instantiated; it has no instance state.
     */
    private PURCHASEORDER()
    {
    }

    /**
     * Table name in mixed case, unlike the upper-case column names; both are compile-time
     * constants.
     */
    public static final String TABLE = "PurchaseOrder";

    /*
    * The column name for the column PURCHASEORDERID
    */
    public static final String PURCHASEORDERID = "PURCHASEORDERID";

    /**
              * <p> Representing  column index of the column PURCHASEORDERID </p>
              */
    public static final int PURCHASEORDERID_IDX = 1 ;

    /*
    * The column name for the column REQUESTERID
    */
    public static final String REQUESTERID = "REQUESTERID";

    /**
              * <p> Representing  column index of the column REQUESTERID </p>
              */
    public static final int REQUESTERID_IDX = 2 ;

    /*
    * The column name for the column VENDORID
    */
    public static final String VENDORID = "VENDORID";

    /**
              * <p> Representing  column index of the column VENDORID </p>
              */
    public static final int VENDORID_IDX = 3 ;

    /*
    * The column name for the column CATEGORYID
    */
    public static final String CATEGORYID = "CATEGORYID";

    /**
              * <p> Representing  column index of the column CATEGORYID </p>
              */
    public static final int CATEGORYID_IDX = 4 ;

    /*
    * The column name for the column STATUSID
    */
    public static final String STATUSID = "STATUSID";

    /**
              * <p> Representing  column index of the column STATUSID </p>
              */
    public static final int STATUSID_IDX = 5 ;

    /*
    * The column name for the column DATEORDERED
    */
    public static final String DATEORDERED = "DATEORDERED";

    /**
              * <p> Representing  column index of the column DATEORDERED </p>
              */
    public static final int DATEORDERED_IDX = 6 ;

    /*
    * The column name for the column DATEREQUIRED
    */
    public static final String DATEREQUIRED = "DATEREQUIRED";

    /**
              * <p> Representing  column index of the column DATEREQUIRED </p>
              */
    public static final int DATEREQUIRED_IDX = 7 ;

    /*
    * The column name for the column DATERECEIVED
    */
    public static final String DATERECEIVED = "DATERECEIVED";

    /**
              * <p> Representing  column index of the column DATERECEIVED </p>
              */
    public static final int DATERECEIVED_IDX = 8 ;

    /*
    * The column name for the column SHIPPINGPRICE
    */
    public static final String SHIPPINGPRICE = "SHIPPINGPRICE";

    /**
              * <p> Representing  column index of the column SHIPPINGPRICE </p>
              */
    public static final int SHIPPINGPRICE_IDX = 9 ;

    /*
    * The column name for the column SALESTAX
    */
    public static final String SALESTAX = "SALESTAX";

    /**
              * <p> Representing  column index of the column SALESTAX </p>
              */
    public static final int SALESTAX_IDX = 10 ;

    /*
    * The column name for the column PRICEADJUST
    */
    public static final String PRICEADJUST = "PRICEADJUST";

    /**
              * <p> Representing  column index of the column PRICEADJUST </p>
              */
    public static final int PRICEADJUST_IDX = 11 ;

    /*
    * The column name for the column TOTALPRICE
    */
    public static final String TOTALPRICE = "TOTALPRICE";

    /**
              * <p> Representing  column index of the column TOTALPRICE </p>
              */
    public static final int TOTALPRICE_IDX = 12 ;

    /*
    * The column name for the column PAYMENTTERMS
    */
    public static final String PAYMENTTERMS = "PAYMENTTERMS";

    /**
              * <p> Representing  column index of the column PAYMENTTERMS </p>
              */
    public static final int PAYMENTTERMS_IDX = 13 ;

    /*
    * The column name for the column SHIPPINGINFO
    */
    public static final String SHIPPINGINFO = "SHIPPINGINFO";

    /**
              * <p> Representing  column index of the column SHIPPINGINFO </p>
              */
    public static final int SHIPPINGINFO_IDX = 14 ;

    /*
    * The column name for the column COMMENTS
    */
    public static final String COMMENTS = "COMMENTS";

    /**
              * <p> Representing  column index of the column COMMENTS </p>
              */
    public static final int COMMENTS_IDX = 15 ;

    /*
    * The column name for the column SHIPTO
    */
    public static final String SHIPTO = "SHIPTO";

    /**
              * <p> Representing  column index of the column SHIPTO </p>
              */
    public static final int SHIPTO_IDX = 16 ;

    /*
    * The column name for the column BILLTO
    */
    public static final String BILLTO = "BILLTO";

    /**
              * <p> Representing  column index of the column BILLTO </p>
              */
    public static final int BILLTO_IDX = 17 ;

    /*
    * The column name for the column ISPURCHASE
    */
    public static final String ISPURCHASE = "ISPURCHASE";

    /**
              * <p> Representing  column index of the column ISPURCHASE </p>
              */
    public static final int ISPURCHASE_IDX = 18 ;

    /*
    * The column name for the column POCUSTOMID
    */
    public static final String POCUSTOMID = "POCUSTOMID";

    /**
              * <p> Representing  column index of the column POCUSTOMID </p>
              */
    public static final int POCUSTOMID_IDX = 19 ;

    /*
    * The column name for the column PONAME
    */
    public static final String PONAME = "PONAME";

    /**
              * <p> Representing  column index of the column PONAME </p>
              */
    public static final int PONAME_IDX = 20 ;

    /*
    * The column name for the column INCLUDESHIPPING
    */
    public static final String INCLUDESHIPPING = "INCLUDESHIPPING";

    /**
              * <p> Representing  column index of the column INCLUDESHIPPING </p>
              */
    public static final int INCLUDESHIPPING_IDX = 21 ;

    /*
    * The column name for the column TERMS
    */
    public static final String TERMS = "TERMS";

    /**
              * <p> Representing  column index of the column TERMS </p>
              */
    public static final int TERMS_IDX = 22 ;

    /*
    * The column name for the column REMARKS
    */
    public static final String REMARKS = "REMARKS";

    /**
              * <p> Representing  column index of the column REMARKS </p>
              */
    public static final int REMARKS_IDX = 23 ;

    /*
    * The column name for the column GLCODE
    */
    public static final String GLCODE = "GLCODE";

    /**
              * <p> Representing  column index of the column GLCODE </p>
              */
    public static final int GLCODE_IDX = 24 ;

    /*
    * The column name for the column COSTCENTER
    */
    public static final String COSTCENTER = "COSTCENTER";

    /**
              * <p> Representing  column index of the column COSTCENTER </p>
              */
    public static final int COSTCENTER_IDX = 25 ;

    /*
    * The column name for the column OWNERID
    */
    public static final String OWNERID = "OWNERID";

    /**
              * <p> Representing  column index of the column OWNERID </p>
              */
    public static final int OWNERID_IDX = 26 ;

    /*
    * The column name for the column SALESTAXPERCENT
    */
    public static final String SALESTAXPERCENT = "SALESTAXPERCENT";

    /**
              * <p> Representing  column index of the column SALESTAXPERCENT </p>
              */
    public static final int SALESTAXPERCENT_IDX = 27 ;

    /*
    * The column name for the column ADDITIONALTAX
    */
    public static final String ADDITIONALTAX = "ADDITIONALTAX";

    /**
              * <p> Representing  column index of the column ADDITIONALTAX </p>
              */
    public static final int ADDITIONALTAX_IDX = 28 ;

    /*
    * The column name for the column ADDITIONALTAXPERCENT
    */
    public static final String ADDITIONALTAXPERCENT = "ADDITIONALTAXPERCENT";

    /**
              * <p> Representing  column index of the column ADDITIONALTAXPERCENT </p>
              */
    public static final int ADDITIONALTAXPERCENT_IDX = 29 ;

    /*
    * The column name for the column DISCOUNT
    */
    public static final String DISCOUNT = "DISCOUNT";

    /**
              * <p> Representing  column index of the column DISCOUNT </p>
              */
    public static final int DISCOUNT_IDX = 30 ;

    /*
    * The column name for the column DISCOUNTPERCENT
    */
    public static final String DISCOUNTPERCENT = "DISCOUNTPERCENT";

    /**
              * <p> Representing  column index of the column DISCOUNTPERCENT </p>
              */
    public static final int DISCOUNTPERCENT_IDX = 31 ;

    /*
    * The column name for the column SIGNAUTHORITY
    */
    public static final String SIGNAUTHORITY = "SIGNAUTHORITY";

    /**
              * <p> Representing  column index of the column SIGNAUTHORITY </p>
              */
    public static final int SIGNAUTHORITY_IDX = 32 ;

    /*
    * The column name for the column MULTIAPPROVAL_STATUS
    */
    public static final String MULTIAPPROVAL_STATUS = "MULTIAPPROVAL_STATUS";

    /**
              * <p> Representing  column index of the column MULTIAPPROVAL_STATUS </p>
              */
    public static final int MULTIAPPROVAL_STATUS_IDX = 33 ;

    /*
    * The column name for the column ISOVERDUENOTIFIED
    */
    public static final String ISOVERDUENOTIFIED = "ISOVERDUENOTIFIED";

    /**
              * <p> Representing  column index of the column ISOVERDUENOTIFIED </p>
              */
    public static final int ISOVERDUENOTIFIED_IDX = 34 ;

}
