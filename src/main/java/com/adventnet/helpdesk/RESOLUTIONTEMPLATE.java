/*
 * Names the "ResolutionTemplate" table and its six columns, pairing each column name with an int
 * _IDX that holds its 1-based position, with TEMPLATEID first at 1 and INACTIVE last at 6. The
 * class holds only constants, and its private constructor stops instantiation from outside.
 */
package com.adventnet.helpdesk;

public final class RESOLUTIONTEMPLATE {
    private RESOLUTIONTEMPLATE() {
    }

    public static final String TABLE = "ResolutionTemplate";

    public static final String TEMPLATEID = "TEMPLATEID";

    public static final int TEMPLATEID_IDX = 1;

    public static final String TEMPLATENAME = "TEMPLATENAME";

    public static final int TEMPLATENAME_IDX = 2;

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 3;

    public static final String CREATEDBY = "CREATEDBY";

    public static final int CREATEDBY_IDX = 4;

    public static final String CREATEDTIME = "CREATEDTIME";

    public static final int CREATEDTIME_IDX = 5;

    public static final String INACTIVE = "INACTIVE";

    public static final int INACTIVE_IDX = 6;

}
