package com.adventnet.asset;

/**
 * Column names and positions for the Relationship table, numbered 1 to 9. CITYPEID1 and CITYPEID2
 * are two separate columns at 2 and 3; the trailing digit is part of each name, not a position.
 * RELATTRIBUTETABLENAME and RELATTRIBUTECOLUMNNAME, at 6 and 7, are ordinary columns like the
 * rest.
 */
public final class RELATIONSHIP
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private RELATIONSHIP()
    {
    }

    /**
     * Table name in mixed case; the column names are upper case.
     */
    public static final String TABLE = "Relationship";

    /*
    * The column name for the column RELATIONSHIPID
    */
    public static final String RELATIONSHIPID = "RELATIONSHIPID";

    /**
              * <p> Representing  column index of the column RELATIONSHIPID </p>
              */
    public static final int RELATIONSHIPID_IDX = 1 ;

    /*
    * The column name for the column CITYPEID1
    */
    public static final String CITYPEID1 = "CITYPEID1";

    /**
              * <p> Representing  column index of the column CITYPEID1 </p>
              */
    public static final int CITYPEID1_IDX = 2 ;

    /*
    * The column name for the column CITYPEID2
    */
    public static final String CITYPEID2 = "CITYPEID2";

    /**
              * <p> Representing  column index of the column CITYPEID2 </p>
              */
    public static final int CITYPEID2_IDX = 3 ;

    /*
    * The column name for the column RELATIONSHIPTYPEID
    */
    public static final String RELATIONSHIPTYPEID = "RELATIONSHIPTYPEID";

    /**
              * <p> Representing  column index of the column RELATIONSHIPTYPEID </p>
              */
    public static final int RELATIONSHIPTYPEID_IDX = 4 ;

    /*
    * The column name for the column CARDINALITY
    */
    public static final String CARDINALITY = "CARDINALITY";

    /**
              * <p> Representing  column index of the column CARDINALITY </p>
              */
    public static final int CARDINALITY_IDX = 5 ;

    /*
    * The column name for the column RELATTRIBUTETABLENAME
    */
    public static final String RELATTRIBUTETABLENAME = "RELATTRIBUTETABLENAME";

    /**
              * <p> Representing  column index of the column RELATTRIBUTETABLENAME </p>
              */
    public static final int RELATTRIBUTETABLENAME_IDX = 6 ;

    /*
    * The column name for the column RELATTRIBUTECOLUMNNAME
    */
    public static final String RELATTRIBUTECOLUMNNAME = "RELATTRIBUTECOLUMNNAME";

    /**
              * <p> Representing  column index of the column RELATTRIBUTECOLUMNNAME </p>
              */
    public static final int RELATTRIBUTECOLUMNNAME_IDX = 7 ;

    /*
    * The column name for the column VIEWNAME
    */
    public static final String VIEWNAME = "VIEWNAME";

    /**
              * <p> Representing  column index of the column VIEWNAME </p>
              */
    public static final int VIEWNAME_IDX = 8 ;

    /*
    * The column name for the column ISDEFAULT
    */
    public static final String ISDEFAULT = "ISDEFAULT";

    /**
              * <p> Representing  column index of the column ISDEFAULT </p>
              */
    public static final int ISDEFAULT_IDX = 9 ;

}
