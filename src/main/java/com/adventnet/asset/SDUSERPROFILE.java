package com.adventnet.asset;

/**
 * Column names and positions for the SDUserProfile table: six columns numbered 1 to 6. USERID is
 * first here, as it is in SDUser. DATE_FORMAT and TIME_FORMAT keep their underscores as part of
 * the name.
 */
public final class SDUSERPROFILE
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private SDUSERPROFILE()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "SDUserProfile";

    /*
    * The column name for the column USERID
    */
    public static final String USERID = "USERID";

    /**
              * <p> Representing  column index of the column USERID </p>
              */
    public static final int USERID_IDX = 1 ;

    /*
    * The column name for the column TIMEZONEID
    */
    public static final String TIMEZONEID = "TIMEZONEID";

    /**
              * <p> Representing  column index of the column TIMEZONEID </p>
              */
    public static final int TIMEZONEID_IDX = 2 ;

    /*
    * The column name for the column DATE_FORMAT
    */
    public static final String DATE_FORMAT = "DATE_FORMAT";

    /**
              * <p> Representing  column index of the column DATE_FORMAT </p>
              */
    public static final int DATE_FORMAT_IDX = 3 ;

    /*
    * The column name for the column TIME_FORMAT
    */
    public static final String TIME_FORMAT = "TIME_FORMAT";

    /**
              * <p> Representing  column index of the column TIME_FORMAT </p>
              */
    public static final int TIME_FORMAT_IDX = 4 ;

    /*
    * The column name for the column SIGNATURE
    */
    public static final String SIGNATURE = "SIGNATURE";

    /**
              * <p> Representing  column index of the column SIGNATURE </p>
              */
    public static final int SIGNATURE_IDX = 5 ;

    /*
    * The column name for the column KBSHORTCUTS
    */
    public static final String KBSHORTCUTS = "KBSHORTCUTS";

    /**
              * <p> Representing  column index of the column KBSHORTCUTS </p>
              */
    public static final int KBSHORTCUTS_IDX = 6 ;

}
