package com.adventnet.asset;

/**
 * Column names and positions for the ResourceOwnerHistory table, numbered 1 to 10. RESOURCEID
 * comes first here and in Resources. Other shared names differ: STARTTIME and ENDTIME are at 4 and
 * 5 here but at 6 and 7 in RdsSummary. USERID is at 8 here, 5 in RdsSummary and 1 in SDUser.
 * COMMENTS is at 10 here and 9 in RdsSummary.
 */
public final class RESOURCEOWNERHISTORY
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private RESOURCEOWNERHISTORY()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "ResourceOwnerHistory";

    /*
    * The column name for the column RESOURCEID
    */
    public static final String RESOURCEID = "RESOURCEID";

    /**
              * <p> Representing  column index of the column RESOURCEID </p>
              */
    public static final int RESOURCEID_IDX = 1 ;

    /*
    * The column name for the column RESOURCEOWNERID
    */
    public static final String RESOURCEOWNERID = "RESOURCEOWNERID";

    /**
              * <p> Representing  column index of the column RESOURCEOWNERID </p>
              */
    public static final int RESOURCEOWNERID_IDX = 2 ;

    /*
    * The column name for the column STATEHISTORYID
    */
    public static final String STATEHISTORYID = "STATEHISTORYID";

    /**
              * <p> Representing  column index of the column STATEHISTORYID </p>
              */
    public static final int STATEHISTORYID_IDX = 3 ;

    /*
    * The column name for the column STARTTIME
    */
    public static final String STARTTIME = "STARTTIME";

    /**
              * <p> Representing  column index of the column STARTTIME </p>
              */
    public static final int STARTTIME_IDX = 4 ;

    /*
    * The column name for the column ENDTIME
    */
    public static final String ENDTIME = "ENDTIME";

    /**
              * <p> Representing  column index of the column ENDTIME </p>
              */
    public static final int ENDTIME_IDX = 5 ;

    /*
    * The column name for the column TASKUSERID
    */
    public static final String TASKUSERID = "TASKUSERID";

    /**
              * <p> Representing  column index of the column TASKUSERID </p>
              */
    public static final int TASKUSERID_IDX = 6 ;

    /*
    * The column name for the column ISLEASED
    */
    public static final String ISLEASED = "ISLEASED";

    /**
              * <p> Representing  column index of the column ISLEASED </p>
              */
    public static final int ISLEASED_IDX = 7 ;

    /*
    * The column name for the column USERID
    */
    public static final String USERID = "USERID";

    /**
              * <p> Representing  column index of the column USERID </p>
              */
    public static final int USERID_IDX = 8 ;

    /*
    * The column name for the column DEPTID
    */
    public static final String DEPTID = "DEPTID";

    /**
              * <p> Representing  column index of the column DEPTID </p>
              */
    public static final int DEPTID_IDX = 9 ;

    /*
    * The column name for the column COMMENTS
    */
    public static final String COMMENTS = "COMMENTS";

    /**
              * <p> Representing  column index of the column COMMENTS </p>
              */
    public static final int COMMENTS_IDX = 10 ;

}
