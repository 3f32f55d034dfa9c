package com.adventnet.asset;

/**
 * Column names and positions for the RdsSummary table, numbered 1 to 9. USERID, STARTTIME and
 * ENDTIME are at 5, 6 and 7 here. In ResourceOwnerHistory the same three names sit at 8, 4 and 5,
 * so these positions cannot be reused for that table. COMMENTS is at 9.
 */
public final class RDSSUMMARY
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private RDSSUMMARY()
    {
    }

    /**
     * Table name in mixed case, with only the first letter of each word capitalised; the column
     * names are upper case.
     */
    public static final String TABLE = "RdsSummary";

    /*
    * The column name for the column SUMMARYID
    */
    public static final String SUMMARYID = "SUMMARYID";

    /**
              * <p> Representing  column index of the column SUMMARYID </p>
              */
    public static final int SUMMARYID_IDX = 1 ;

    /*
    * The column name for the column RDSID
    */
    public static final String RDSID = "RDSID";

    /**
              * <p> Representing  column index of the column RDSID </p>
              */
    public static final int RDSID_IDX = 2 ;

    /*
    * The column name for the column WORKSTATIONID
    */
    public static final String WORKSTATIONID = "WORKSTATIONID";

    /**
              * <p> Representing  column index of the column WORKSTATIONID </p>
              */
    public static final int WORKSTATIONID_IDX = 3 ;

    /*
    * The column name for the column REMOTEFROM
    */
    public static final String REMOTEFROM = "REMOTEFROM";

    /**
              * <p> Representing  column index of the column REMOTEFROM </p>
              */
    public static final int REMOTEFROM_IDX = 4 ;

    /*
    * The column name for the column USERID
    */
    public static final String USERID = "USERID";

    /**
              * <p> Representing  column index of the column USERID </p>
              */
    public static final int USERID_IDX = 5 ;

    /*
    * The column name for the column STARTTIME
    */
    public static final String STARTTIME = "STARTTIME";

    /**
              * <p> Representing  column index of the column STARTTIME </p>
              */
    public static final int STARTTIME_IDX = 6 ;

    /*
    * The column name for the column ENDTIME
    */
    public static final String ENDTIME = "ENDTIME";

    /**
              * <p> Representing  column index of the column ENDTIME </p>
              */
    public static final int ENDTIME_IDX = 7 ;

    /*
    * The column name for the column ISSUCCESS
    */
    public static final String ISSUCCESS = "ISSUCCESS";

    /**
              * <p> Representing  column index of the column ISSUCCESS </p>
              */
    public static final int ISSUCCESS_IDX = 8 ;

    /*
    * The column name for the column COMMENTS
    */
    public static final String COMMENTS = "COMMENTS";

    /**
              * <p> Representing  column index of the column COMMENTS </p>
              */
    public static final int COMMENTS_IDX = 9 ;

}
