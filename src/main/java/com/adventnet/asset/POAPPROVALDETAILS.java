package com.adventnet.asset;

/**
 * Column names and positions for the POApprovalDetails table, numbered 1 to 6. LEVELINFOID is at 2
 * here but at 1 in POLevelInfo, so the two positions cannot be swapped.
 */
public final class POAPPROVALDETAILS
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private POAPPROVALDETAILS()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "POApprovalDetails";

    /*
    * The column name for the column POAPPROVALID
    */
    public static final String POAPPROVALID = "POAPPROVALID";

    /**
              * <p> Representing  column index of the column POAPPROVALID </p>
              */
    public static final int POAPPROVALID_IDX = 1 ;

    /*
    * The column name for the column LEVELINFOID
    */
    public static final String LEVELINFOID = "LEVELINFOID";

    /**
              * <p> Representing  column index of the column LEVELINFOID </p>
              */
    public static final int LEVELINFOID_IDX = 2 ;

    /*
    * The column name for the column APPROVERID
    */
    public static final String APPROVERID = "APPROVERID";

    /**
              * <p> Representing  column index of the column APPROVERID </p>
              */
    public static final int APPROVERID_IDX = 3 ;

    /*
    * The column name for the column APPROVAL_STATUS
    */
    public static final String APPROVAL_STATUS = "APPROVAL_STATUS";

    /**
              * <p> Representing  column index of the column APPROVAL_STATUS </p>
              */
    public static final int APPROVAL_STATUS_IDX = 4 ;

    /*
    * The column name for the column APPROVAL_DATE
    */
    public static final String APPROVAL_DATE = "APPROVAL_DATE";

    /**
              * <p> Representing  column index of the column APPROVAL_DATE </p>
              */
    public static final int APPROVAL_DATE_IDX = 5 ;

    /*
    * The column name for the column DESCRIPTION
    */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
              * <p> Representing  column index of the column DESCRIPTION </p>
              */
    public static final int DESCRIPTION_IDX = 6 ;

}
