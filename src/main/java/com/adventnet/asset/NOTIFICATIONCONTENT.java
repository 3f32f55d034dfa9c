package com.adventnet.asset;

/**
 * Column names and positions for the NotificationContent table, numbered 1 to 8. ISENABLED sits at
 * 5 here but at 6 in MenuAction, while MODULE is 7 in both. Always take a position from the class
 * of the table being read, never from a table with a same-named column.
 */
public final class NOTIFICATIONCONTENT
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private NOTIFICATIONCONTENT()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "NotificationContent";

    /*
    * The column name for the column NOTIFICATIONCONTENTID
    */
    public static final String NOTIFICATIONCONTENTID = "NOTIFICATIONCONTENTID";

    /**
              * <p> Representing  column index of the column NOTIFICATIONCONTENTID </p>
              */
    public static final int NOTIFICATIONCONTENTID_IDX = 1 ;

    /*
    * The column name for the column NOTIFICATIONTYPE
    */
    public static final String NOTIFICATIONTYPE = "NOTIFICATIONTYPE";

    /**
              * <p> Representing  column index of the column NOTIFICATIONTYPE </p>
              */
    public static final int NOTIFICATIONTYPE_IDX = 2 ;

    /*
    * The column name for the column SUBJECT
    */
    public static final String SUBJECT = "SUBJECT";

    /**
              * <p> Representing  column index of the column SUBJECT </p>
              */
    public static final int SUBJECT_IDX = 3 ;

    /*
    * The column name for the column CONTENT
    */
    public static final String CONTENT = "CONTENT";

    /**
              * <p> Representing  column index of the column CONTENT </p>
              */
    public static final int CONTENT_IDX = 4 ;

    /*
    * The column name for the column ISENABLED
    */
    public static final String ISENABLED = "ISENABLED";

    /**
              * <p> Representing  column index of the column ISENABLED </p>
              */
    public static final int ISENABLED_IDX = 5 ;

    /*
    * The column name for the column ESCALATETOID
    */
    public static final String ESCALATETOID = "ESCALATETOID";

    /**
              * <p> Representing  column index of the column ESCALATETOID </p>
              */
    public static final int ESCALATETOID_IDX = 6 ;

    /*
    * The column name for the column MODULE
    */
    public static final String MODULE = "MODULE";

    /**
              * <p> Representing  column index of the column MODULE </p>
              */
    public static final int MODULE_IDX = 7 ;

    /*
    * The column name for the column DISPLAYNAME
    */
    public static final String DISPLAYNAME = "DISPLAYNAME";

    /**
              * <p> Representing  column index of the column DISPLAYNAME </p>
              */
    public static final int DISPLAYNAME_IDX = 8 ;

}
