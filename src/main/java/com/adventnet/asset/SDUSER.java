package com.adventnet.asset;

/**
 * Column names and positions for the SDUser table. There are 14 columns, numbered 1 to 14 in
 * declaration order, ending with ISVIPUSER at 14. USERID is at 1 here and in SDUserProfile, but at
 * 5 in RdsSummary and 8 in ResourceOwnerHistory. CIID is at 10 here and 13 in Resources.
 * DOMAIN_ID, LDAP_ID and USER_DN keep their underscores as part of the column name.
 */
public final class SDUSER
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private SDUSER()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "SDUser";

    /*
    * The column name for the column USERID
    */
    public static final String USERID = "USERID";

    /**
              * <p> Representing  column index of the column USERID </p>
              */
    public static final int USERID_IDX = 1 ;

    /*
    * The column name for the column EMPLOYEEID
    */
    public static final String EMPLOYEEID = "EMPLOYEEID";

    /**
              * <p> Representing  column index of the column EMPLOYEEID </p>
              */
    public static final int EMPLOYEEID_IDX = 2 ;

    /*
    * The column name for the column JOBTITLE
    */
    public static final String JOBTITLE = "JOBTITLE";

    /**
              * <p> Representing  column index of the column JOBTITLE </p>
              */
    public static final int JOBTITLE_IDX = 3 ;

    /*
    * The column name for the column STATUS
    */
    public static final String STATUS = "STATUS";

    /**
              * <p> Representing  column index of the column STATUS </p>
              */
    public static final int STATUS_IDX = 4 ;

    /*
    * The column name for the column SMSMAILID
    */
    public static final String SMSMAILID = "SMSMAILID";

    /**
              * <p> Representing  column index of the column SMSMAILID </p>
              */
    public static final int SMSMAILID_IDX = 5 ;

    /*
    * The column name for the column DOMAIN_ID
    */
    public static final String DOMAIN_ID = "DOMAIN_ID";

    /**
              * <p> Representing  column index of the column DOMAIN_ID </p>
              */
    public static final int DOMAIN_ID_IDX = 6 ;

    /*
    * The column name for the column SECONDEMAILID
    */
    public static final String SECONDEMAILID = "SECONDEMAILID";

    /**
              * <p> Representing  column index of the column SECONDEMAILID </p>
              */
    public static final int SECONDEMAILID_IDX = 7 ;

    /*
    * The column name for the column LDAP_ID
    */
    public static final String LDAP_ID = "LDAP_ID";

    /**
              * <p> Representing  column index of the column LDAP_ID </p>
              */
    public static final int LDAP_ID_IDX = 8 ;

    /*
    * The column name for the column USER_DN
    */
    public static final String USER_DN = "USER_DN";

    /**
              * <p> Representing  column index of the column USER_DN </p>
              */
    public static final int USER_DN_IDX = 9 ;

    /*
    * The column name for the column CIID
    */
    public static final String CIID = "CIID";

    /**
              * <p> Representing  column index of the column CIID </p>
              */
    public static final int CIID_IDX = 10 ;

    /*
    * The column name for the column COSTPERHOUR
    */
    public static final String COSTPERHOUR = "COSTPERHOUR";

    /**
              * <p> Representing  column index of the column COSTPERHOUR </p>
              */
    public static final int COSTPERHOUR_IDX = 11 ;

    /*
    * The column name for the column ALLOWEDTOVIEWCOST
    */
    public static final String ALLOWEDTOVIEWCOST = "ALLOWEDTOVIEWCOST";

    /**
              * <p> Representing  column index of the column ALLOWEDTOVIEWCOST </p>
              */
    public static final int ALLOWEDTOVIEWCOST_IDX = 12 ;

    /*
    * The column name for the column REPORTINGTO
    */
    public static final String REPORTINGTO = "REPORTINGTO";

    /**
              * <p> Representing  column index of the column REPORTINGTO </p>
              */
    public static final int REPORTINGTO_IDX = 13 ;

    /*
    * The column name for the column ISVIPUSER
    */
    public static final String ISVIPUSER = "ISVIPUSER";

    /**
              * <p> Representing  column index of the column ISVIPUSER </p>
              */
    public static final int ISVIPUSER_IDX = 14 ;

}
