package com.adventnet.asset;

/**
 * Column names and positions for the ResourceState table. There are 14 columns, numbered 1 to 14
 * in declaration order with no gaps. RESOURCESTATEID is the first column here but sits at 12 in
 * Resources, so a position from one class is never valid for the other. STATEDESC at 2 and
 * DISPLAYSTATE at 3 are separate from DESCRIPTION, which is at 4 here and 18 in Resources. The
 * seven MAINTAIN columns take the last seven positions, 8 through 14, right after ISSCANENABLED at
 * 7. A column added at the end would take 15.
 */
public final class RESOURCESTATE
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private RESOURCESTATE()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "ResourceState";

    /*
    * The column name for the column RESOURCESTATEID
    */
    public static final String RESOURCESTATEID = "RESOURCESTATEID";

    /**
              * <p> Representing  column index of the column RESOURCESTATEID </p>
              */
    public static final int RESOURCESTATEID_IDX = 1 ;

    /*
    * The column name for the column STATEDESC
    */
    public static final String STATEDESC = "STATEDESC";

    /**
              * <p> Representing  column index of the column STATEDESC </p>
              */
    public static final int STATEDESC_IDX = 2 ;

    /*
    * The column name for the column DISPLAYSTATE
    */
    public static final String DISPLAYSTATE = "DISPLAYSTATE";

    /**
              * <p> Representing  column index of the column DISPLAYSTATE </p>
              */
    public static final int DISPLAYSTATE_IDX = 3 ;

    /*
    * The column name for the column DESCRIPTION
    */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
              * <p> Representing  column index of the column DESCRIPTION </p>
              */
    public static final int DESCRIPTION_IDX = 4 ;

    /*
    * The column name for the column CREATEDBY
    */
    public static final String CREATEDBY = "CREATEDBY";

    /**
              * <p> Representing  column index of the column CREATEDBY </p>
              */
    public static final int CREATEDBY_IDX = 5 ;

    /*
    * The column name for the column ISDISPOSED
    */
    public static final String ISDISPOSED = "ISDISPOSED";

    /**
              * <p> Representing  column index of the column ISDISPOSED </p>
              */
    public static final int ISDISPOSED_IDX = 6 ;

    /*
    * The column name for the column ISSCANENABLED
    */
    public static final String ISSCANENABLED = "ISSCANENABLED";

    /**
              * <p> Representing  column index of the column ISSCANENABLED </p>
              */
    public static final int ISSCANENABLED_IDX = 7 ;

    /*
    * The column name for the column MAINTAINOWNERSHIP
    */
    public static final String MAINTAINOWNERSHIP = "MAINTAINOWNERSHIP";

    /**
              * <p> Representing  column index of the column MAINTAINOWNERSHIP </p>
              */
    public static final int MAINTAINOWNERSHIP_IDX = 8 ;

    /*
    * The column name for the column MAINTAINLICENSEINFO
    */
    public static final String MAINTAINLICENSEINFO = "MAINTAINLICENSEINFO";

    /**
              * <p> Representing  column index of the column MAINTAINLICENSEINFO </p>
              */
    public static final int MAINTAINLICENSEINFO_IDX = 9 ;

    /*
    * The column name for the column MAINTAINCONTRACTINFO
    */
    public static final String MAINTAINCONTRACTINFO = "MAINTAINCONTRACTINFO";

    /**
              * <p> Representing  column index of the column MAINTAINCONTRACTINFO </p>
              */
    public static final int MAINTAINCONTRACTINFO_IDX = 10 ;

    /*
    * The column name for the column MAINTAINLEASEINFO
    */
    public static final String MAINTAINLEASEINFO = "MAINTAINLEASEINFO";

    /**
              * <p> Representing  column index of the column MAINTAINLEASEINFO </p>
              */
    public static final int MAINTAINLEASEINFO_IDX = 11 ;

    /*
    * The column name for the column MAINTAINBUSINESSSERVICES
    */
    public static final String MAINTAINBUSINESSSERVICES = "MAINTAINBUSINESSSERVICES";

    /**
              * <p> Representing  column index of the column MAINTAINBUSINESSSERVICES </p>
              */
    public static final int MAINTAINBUSINESSSERVICES_IDX = 12 ;

    /*
    * The column name for the column MAINTAINATTACHASSETS
    */
    public static final String MAINTAINATTACHASSETS = "MAINTAINATTACHASSETS";

    /**
              * <p> Representing  column index of the column MAINTAINATTACHASSETS </p>
              */
    public static final int MAINTAINATTACHASSETS_IDX = 13 ;

    /*
    * The column name for the column MAINTAINATTACHCOMPONENTS
    */
    public static final String MAINTAINATTACHCOMPONENTS = "MAINTAINATTACHCOMPONENTS";

    /**
              * <p> Representing  column index of the column MAINTAINATTACHCOMPONENTS </p>
              */
    public static final int MAINTAINATTACHCOMPONENTS_IDX = 14 ;

}
