/*
 * Names a two-column table, TYPEID at position 1 and TYPENAME at position 2, as string and int
 * constants.
 */
package com.adventnet.helpdesk;

public final class SURVEY_TYPES
{
    private SURVEY_TYPES()
    {
    }

    public static final String TABLE = "Survey_Types";

    // fields
    public static final String TYPEID = "TYPEID";
    public static final int TYPEID_IDX = 1;

    public static final String TYPENAME = "TYPENAME";
    public static final int TYPENAME_IDX = 2;
}
