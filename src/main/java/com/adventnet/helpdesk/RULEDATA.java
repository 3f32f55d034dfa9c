/*
 * Names the "RuleData" table and its eleven columns, pairing each name string with an int _IDX
 * that holds its 1-based position in declaration order, from RULEID at 1 to MODULE at 11.
 */
package com.adventnet.helpdesk;

public final class RULEDATA {
    /**
     * The private constructor means this constants-only class cannot be instantiated from outside.
     */
    private RULEDATA() {
    }

    public static final String TABLE = "RuleData";

    public static final String RULEID = "RULEID";

    public static final int RULEID_IDX = 1;

    public static final String RULENAME = "RULENAME";

    public static final int RULENAME_IDX = 2;

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 3;

    public static final String USERTYPE = "USERTYPE";

    public static final int USERTYPE_IDX = 4;

    public static final String ISENABLED = "ISENABLED";

    public static final int ISENABLED_IDX = 5;

    public static final String JSCODE = "JSCODE";

    public static final int JSCODE_IDX = 6;

    public static final String FORMTYPE = "FORMTYPE";

    public static final int FORMTYPE_IDX = 7;

    /**
     * RULETYPEID, FIELDID and TEMPLATEID take positions 8 to 10, so MODULE, declared last, lands
     * at 11.
     */
    public static final String RULETYPEID = "RULETYPEID";

    public static final int RULETYPEID_IDX = 8;

    public static final String FIELDID = "FIELDID";

    public static final int FIELDID_IDX = 9;

    public static final String TEMPLATEID = "TEMPLATEID";

    public static final int TEMPLATEID_IDX = 10;

    public static final String MODULE = "MODULE";

    public static final int MODULE_IDX = 11;

}
