package com.adventnet.asset;

/**
 * Column names and positions for the POLevelInfo table, numbered 1 to 6. PURCHASEORDERID is at 2
 * here but at 1 in PurchaseOrder, so each position belongs to its own table only.
 */
public final class POLEVELINFO
{
    /**
     * Private, so the class is never instantiated.
     */
    private POLEVELINFO()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "POLevelInfo";

    /*
    * The column name for the column LEVELINFOID
    */
    public static final String LEVELINFOID = "LEVELINFOID";

    /**
              * <p> Representing  column index of the column LEVELINFOID </p>
              */
    public static final int LEVELINFOID_IDX = 1 ;

    /*
    * The column name for the column PURCHASEORDERID
    */
    public static final String PURCHASEORDERID = "PURCHASEORDERID";

    /**
              * <p> Representing  column index of the column PURCHASEORDERID </p>
              */
    public static final int PURCHASEORDERID_IDX = 2 ;

    /*
    * The column name for the column APPROVALLEVEL
    */
    public static final String APPROVALLEVEL = "APPROVALLEVEL";

    /**
              * <p> Representing  column index of the column APPROVALLEVEL </p>
              */
    public static final int APPROVALLEVEL_IDX = 3 ;

    /*
    * The column name for the column APPROVALCONDITION
    */
    public static final String APPROVALCONDITION = "APPROVALCONDITION";

    /**
              * <p> Representing  column index of the column APPROVALCONDITION </p>
              */
    public static final int APPROVALCONDITION_IDX = 4 ;

    /*
    * The column name for the column LASTNOTIFYDATE
    */
    public static final String LASTNOTIFYDATE = "LASTNOTIFYDATE";

    /**
              * <p> Representing  column index of the column LASTNOTIFYDATE </p>
              */
    public static final int LASTNOTIFYDATE_IDX = 5 ;

    /*
    * The column name for the column LEVELSTATUSID
    */
    public static final String LEVELSTATUSID = "LEVELSTATUSID";

    /**
              * <p> Representing  column index of the column LEVELSTATUSID </p>
              */
    public static final int LEVELSTATUSID_IDX = 6 ;

}
