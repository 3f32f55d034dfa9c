package com.adventnet.asset;

/**
 * Column names and positions for the QueueDefinition table, numbered 1 to 7. CIID is at 7 here, 13
 * in Resources and 10 in SDUser. Likewise SITEID is 4 here and 14 in Resources.
 */
public final class QUEUEDEFINITION
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private QUEUEDEFINITION()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "QueueDefinition";

    /*
    * The column name for the column QUEUEID
    */
    public static final String QUEUEID = "QUEUEID";

    /**
              * <p> Representing  column index of the column QUEUEID </p>
              */
    public static final int QUEUEID_IDX = 1 ;

    /*
    * The column name for the column QUEUENAME
    */
    public static final String QUEUENAME = "QUEUENAME";

    /**
              * <p> Representing  column index of the column QUEUENAME </p>
              */
    public static final int QUEUENAME_IDX = 2 ;

    /*
    * The column name for the column QUEUEDESCRIPTION
    */
    public static final String QUEUEDESCRIPTION = "QUEUEDESCRIPTION";

    /**
              * <p> Representing  column index of the column QUEUEDESCRIPTION </p>
              */
    public static final int QUEUEDESCRIPTION_IDX = 3 ;

    /*
    * The column name for the column SITEID
    */
    public static final String SITEID = "SITEID";

    /**
              * <p> Representing  column index of the column SITEID </p>
              */
    public static final int SITEID_IDX = 4 ;

    /*
    * The column name for the column SENDERNAME
    */
    public static final String SENDERNAME = "SENDERNAME";

    /**
              * <p> Representing  column index of the column SENDERNAME </p>
              */
    public static final int SENDERNAME_IDX = 5 ;

    /*
    * The column name for the column REPLYADDRESS
    */
    public static final String REPLYADDRESS = "REPLYADDRESS";

    /**
              * <p> Representing  column index of the column REPLYADDRESS </p>
              */
    public static final int REPLYADDRESS_IDX = 6 ;

    /*
    * The column name for the column CIID
    */
    public static final String CIID = "CIID";

    /**
              * <p> Representing  column index of the column CIID </p>
              */
    public static final int CIID_IDX = 7 ;

}
