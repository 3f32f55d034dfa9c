package com.adventnet.helpdesk;

/**
 * The globalviews table contains the global views data that can be defined 
 * for users.
 *
 *
 */
public final class GLOBALVIEWS
{
    /**
     * No instances are made. The indexes run 1 to 4 in column order, with URL at 3 and DISPLAY_KEY
     * at 4. The values are compile-time constants, so callers keep copies and must be rebuilt when
     * one changes.
     */
    private GLOBALVIEWS() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "GlobalViews";
    /**
     * The column name, which holds the view id.
     */
    public static final String VIEWID = "VIEWID";
    /**
     * The column index, which holds the view id.
     */
    public static final int VIEWID_IDX = 1;

    /**
     * The column name, which holds the name of the view.
     */
    public static final String VIEWNAME = "VIEWNAME";
    /**
     * The column index, which holds the name of the view.
     */
    public static final int VIEWNAME_IDX = 2;

    /**
     * The column name, which holds the  url from where the view is invoked.
     */
    public static final String URL = "URL";
    /**
     * The column index, which holds the  url from where the view is invoked.
     */
    public static final int URL_IDX = 3;

    /**
     * The column name, which holds the display key of the view, if any.
     */
    public static final String DISPLAY_KEY = "DISPLAY_KEY";
    /**
     * The column index, which holds the display key of the view, if any.
     */
    public static final int DISPLAY_KEY_IDX = 4;

}
