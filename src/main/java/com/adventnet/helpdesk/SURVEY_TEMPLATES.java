/*
 * Names a table and its five columns as string constants, with int positions from 1 to 5.
 */
package com.adventnet.helpdesk;

public final class SURVEY_TEMPLATES
{
    private SURVEY_TEMPLATES()
    {
    }

    public static final String TABLE = "Survey_Templates";

    // fields
    public static final String TEMPLATEID = "TEMPLATEID";
    public static final int TEMPLATEID_IDX = 1;

    public static final String NAME = "NAME";
    public static final int NAME_IDX = 2;

    public static final String QUERYID = "QUERYID";
    public static final int QUERYID_IDX = 3;

    /**
     * TYPEID and OWNERID are at 4 and 5 here, but SURVEY_MAIN lists OWNERID before TYPEID, at 4
     * and 6.
     */
    public static final String TYPEID = "TYPEID";
    public static final int TYPEID_IDX = 4;

    public static final String OWNERID = "OWNERID";
    public static final int OWNERID_IDX = 5;
}
