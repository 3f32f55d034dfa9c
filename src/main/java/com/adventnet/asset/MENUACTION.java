package com.adventnet.asset;

/**
 * Column names and positions for the MenuAction table. Each name constant holds the same text as
 * its own identifier. The positions run from 1 to 7 in declaration order with no gaps, so a column
 * added here takes 8.
 */
public final class MENUACTION
{
    /**
     * Private, so this holder of constants is never instantiated.
     */
    private MENUACTION()
    {
    }

    /**
     * Table name in mixed case, while every column name below is upper case.
     */
    public static final String TABLE = "MenuAction";

    /*
    * The column name for the column MENUID
    */
    public static final String MENUID = "MENUID";

    /**
              * <p> Representing  column index of the column MENUID </p>
              */
    public static final int MENUID_IDX = 1 ;

    /*
    * The column name for the column NAME
    */
    public static final String NAME = "NAME";

    /**
              * <p> Representing  column index of the column NAME </p>
              */
    public static final int NAME_IDX = 2 ;

    /*
    * The column name for the column DESCRIPTION
    */
    public static final String DESCRIPTION = "DESCRIPTION";

    /**
              * <p> Representing  column index of the column DESCRIPTION </p>
              */
    public static final int DESCRIPTION_IDX = 3 ;

    /*
    * The column name for the column FOR_TEMPLATES
    */
    public static final String FOR_TEMPLATES = "FOR_TEMPLATES";

    /**
              * <p> Representing  column index of the column FOR_TEMPLATES </p>
              */
    public static final int FOR_TEMPLATES_IDX = 4 ;

    /*
    * The column name for the column IS_ALL_ROLES
    */
    public static final String IS_ALL_ROLES = "IS_ALL_ROLES";

    /**
              * <p> Representing  column index of the column IS_ALL_ROLES </p>
              */
    public static final int IS_ALL_ROLES_IDX = 5 ;

    /*
    * The column name for the column ISENABLED
    */
    public static final String ISENABLED = "ISENABLED";

    /**
              * <p> Representing  column index of the column ISENABLED </p>
              */
    public static final int ISENABLED_IDX = 6 ;

    /*
    * The column name for the column MODULE
    */
    public static final String MODULE = "MODULE";

    /**
              * <p> Representing  column index of the column MODULE </p>
              */
    public static final int MODULE_IDX = 7 ;

}
