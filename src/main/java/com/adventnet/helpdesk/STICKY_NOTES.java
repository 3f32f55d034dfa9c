/*
 * Names a table and its seven columns as string constants, each paired with a position from 1 to 7
 * in declaration order.
 */
package com.adventnet.helpdesk;

public final class STICKY_NOTES
{
    private STICKY_NOTES()
    {
    }

    public static final String TABLE = "Sticky_Notes";

    // fields
    public static final String STICKYID = "STICKYID";
    /**
     * Each column string equals its own identifier, and the _IDX values run from 1 to 7 without
     * gaps; a column added mid-list needs every later index renumbered to keep that sequence.
     */
    public static final int STICKYID_IDX = 1;

    public static final String TITLE = "TITLE";
    public static final int TITLE_IDX = 2;

    public static final String CONTENT = "CONTENT";
    public static final int CONTENT_IDX = 3;

    public static final String CREATEDBY = "CREATEDBY";
    public static final int CREATEDBY_IDX = 4;

    public static final String CREATEDTIME = "CREATEDTIME";
    public static final int CREATEDTIME_IDX = 5;

    public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";
    public static final int LASTUPDATEDTIME_IDX = 6;

    public static final String PROPERTIES = "PROPERTIES";
    public static final int PROPERTIES_IDX = 7;
}
