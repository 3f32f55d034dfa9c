package com.adventnet.asset;

/**
 * Column names and positions for the OutgoingMailServer table: four columns, numbered 1 to 4 in
 * declaration order.
 */
public final class OUTGOINGMAILSERVER
{
    /**
     * Private, so the class is never instantiated.
     */
    private OUTGOINGMAILSERVER()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "OutgoingMailServer";

    /*
    * The column name for the column SERVERID
    */
    public static final String SERVERID = "SERVERID";

    /**
              * <p> Representing  column index of the column SERVERID </p>
              */
    public static final int SERVERID_IDX = 1 ;

    /*
    * The column name for the column HOSTNAME
    */
    public static final String HOSTNAME = "HOSTNAME";

    /**
              * <p> Representing  column index of the column HOSTNAME </p>
              */
    public static final int HOSTNAME_IDX = 2 ;

    /*
    * The column name for the column ALTERNATEHOSTNAME
    */
    public static final String ALTERNATEHOSTNAME = "ALTERNATEHOSTNAME";

    /**
              * <p> Representing  column index of the column ALTERNATEHOSTNAME </p>
              */
    public static final int ALTERNATEHOSTNAME_IDX = 3 ;

    /*
    * The column name for the column PORTID
    */
    public static final String PORTID = "PORTID";

    /**
              * <p> Representing  column index of the column PORTID </p>
              */
    public static final int PORTID_IDX = 4 ;

}
