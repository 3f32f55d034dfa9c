package com.adventnet.asset;

/**
 * Column names and positions for the Resources table. There are 22 columns, numbered 1 to 22 in
 * declaration order with no gaps, ending with SCANSERIALNUMBER at 22. Many names here are also
 * columns of other tables at different positions. PURCHASELOTID is 10 here and 1 in PurchaseLot,
 * and RESOURCESTATEID is 12 here and 1 in ResourceState. WARRANTYEXPIRY is 4 here and 5 in
 * PurchaseLot, and DESCRIPTION is 18 here and 4 in ResourceState. A position is only meaningful
 * for the table of the class it is taken from. These are compile-time constants, so code that
 * reads them keeps the old values until it is recompiled after any change here.
 */
public final class RESOURCES
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private RESOURCES()
    {
    }

    /**
     * Table name in mixed case, unlike the upper-case column names.
     */
    public static final String TABLE = "Resources";

    /*
    * The column name for the column RESOURCEID
    */
    public static final String RESOURCEID = "RESOURCEID";

    /**
              * <p> Representing  column index of the column RESOURCEID </p>
              */
    public static final int RESOURCEID_IDX = 1 ;

    /*
    * The column name for the column RESOURCENAME
    */
    public static final String RESOURCENAME = "RESOURCENAME";

    /**
              * <p> Representing  column index of the column RESOURCENAME </p>
              */
    public static final int RESOURCENAME_IDX = 2 ;

    /*
    * The column name for the column ACQUISITIONDATE
    */
    public static final String ACQUISITIONDATE = "ACQUISITIONDATE";

    /**
              * <p> Representing  column index of the column ACQUISITIONDATE </p>
              */
    public static final int ACQUISITIONDATE_IDX = 3 ;

    /*
    * The column name for the column WARRANTYEXPIRY
    */
    public static final String WARRANTYEXPIRY = "WARRANTYEXPIRY";

    /**
              * <p> Representing  column index of the column WARRANTYEXPIRY </p>
              */
    public static final int WARRANTYEXPIRY_IDX = 4 ;

    /*
    * The column name for the column EXPIRYDATE
    */
    public static final String EXPIRYDATE = "EXPIRYDATE";

    /**
              * <p> Representing  column index of the column EXPIRYDATE </p>
              */
    public static final int EXPIRYDATE_IDX = 5 ;

    /*
    * The column name for the column COMPONENTID
    */
    public static final String COMPONENTID = "COMPONENTID";

    /**
              * <p> Representing  column index of the column COMPONENTID </p>
              */
    public static final int COMPONENTID_IDX = 6 ;

    /*
    * The column name for the column ASSETTAG
    */
    public static final String ASSETTAG = "ASSETTAG";

    /**
              * <p> Representing  column index of the column ASSETTAG </p>
              */
    public static final int ASSETTAG_IDX = 7 ;

    /*
    * The column name for the column SERIALNO
    */
    public static final String SERIALNO = "SERIALNO";

    /**
              * <p> Representing  column index of the column SERIALNO </p>
              */
    public static final int SERIALNO_IDX = 8 ;

    /*
    * The column name for the column BARCODE
    */
    public static final String BARCODE = "BARCODE";

    /**
              * <p> Representing  column index of the column BARCODE </p>
              */
    public static final int BARCODE_IDX = 9 ;

    /*
    * The column name for the column PURCHASELOTID
    */
    public static final String PURCHASELOTID = "PURCHASELOTID";

    /**
              * <p> Representing  column index of the column PURCHASELOTID </p>
              */
    public static final int PURCHASELOTID_IDX = 10 ;

    /*
    * The column name for the column VENDORID
    */
    public static final String VENDORID = "VENDORID";

    /**
              * <p> Representing  column index of the column VENDORID </p>
              */
    public static final int VENDORID_IDX = 11 ;

    /*
    * The column name for the column RESOURCESTATEID
    */
    public static final String RESOURCESTATEID = "RESOURCESTATEID";

    /**
              * <p> Representing  column index of the column RESOURCESTATEID </p>
              */
    public static final int RESOURCESTATEID_IDX = 12 ;

    /*
    * The column name for the column CIID
    */
    public static final String CIID = "CIID";

    /**
              * <p> Representing  column index of the column CIID </p>
              */
    public static final int CIID_IDX = 13 ;

    /*
    * The column name for the column SITEID
    */
    public static final String SITEID = "SITEID";

    /**
              * <p> Representing  column index of the column SITEID </p>
              */
    public static final int SITEID_IDX = 14 ;

    /*
    * The column name for the column ISDEPRECIATIONCONFIGURED
    */
    public static final String ISDEPRECIATIONCONFIGURED = "ISDEPRECIATIONCONFIGURED";

    /**
              * <p> Representing  column index of the column ISDEPRECIATIONCONFIGURED </p>
              */
    public static final int ISDEPRECIATIONCONFIGURED_IDX = 15 ;

    /*
    * The column name for the column ISDEPRECIATIONCALCULATED
    */
    public static final String ISDEPRECIATIONCALCULATED = "ISDEPRECIATIONCALCULATED";

    /**
              * <p> Representing  column index of the column ISDEPRECIATIONCALCULATED </p>
              */
    public static final int ISDEPRECIATIONCALCULATED_IDX = 16 ;

    /*
    * The column name for the column ISPERSONAL
    */
    public static final String ISPERSONAL = "ISPERSONAL";

    /**
              * <p> Representing  column index of the column ISPERSONAL </p>
              */
    public static final int ISPERSONAL_IDX = 17 ;

    /*
    * The column name for the column DESCRIPTION
    */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
              * <p> Representing  column index of the column DESCRIPTION </p>
              */
    public static final int DESCRIPTION_IDX = 18 ;

    /*
    * The column name for the column LOCATION
    */
    public static final String LOCATION = "LOCATION";

    /**
              * <p> Representing  column index of the column LOCATION </p>
              */
    public static final int LOCATION_IDX = 19 ;

    /*
    * The column name for the column UPTIME
    */
    public static final String UPTIME = "UPTIME";

    /**
              * <p> Representing  column index of the column UPTIME </p>
              */
    public static final int UPTIME_IDX = 20 ;

    /*
    * The column name for the column SYSNAME
    */
    public static final String SYSNAME = "SYSNAME";

    /**
              * <p> Representing  column index of the column SYSNAME </p>
              */
    public static final int SYSNAME_IDX = 21 ;

    /*
    * The column name for the column SCANSERIALNUMBER
    */
    public static final String SCANSERIALNUMBER = "SCANSERIALNUMBER";

    /**
              * <p> Representing  column index of the column SCANSERIALNUMBER </p>
              */
    public static final int SCANSERIALNUMBER_IDX = 22 ;

}
