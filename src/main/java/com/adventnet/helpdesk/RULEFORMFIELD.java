/*
 * Names the "RuleFormField" table and its three columns with their 1-based positions: FIELDID at
 * 1, FIELDNAME at 2 and LISTENER at 3.
 */
package com.adventnet.helpdesk;

public final class RULEFORMFIELD {
    private RULEFORMFIELD() {
    }

    public static final String TABLE = "RuleFormField";

    public static final String FIELDID = "FIELDID";

    public static final int FIELDID_IDX = 1;

    public static final String FIELDNAME = "FIELDNAME";

    public static final int FIELDNAME_IDX = 2;

    public static final String LISTENER = "LISTENER";

    public static final int LISTENER_IDX = 3;

}
