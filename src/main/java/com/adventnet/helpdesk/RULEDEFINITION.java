/*
 * Names the "RuleDefinition" table and its thirteen columns, pairing each name with an int _IDX
 * that gives its 1-based position in declaration order. RULEID at 1 is followed by RULENAME,
 * COMMENTS, ORDERID and SITEID. A run of settings follows, from ISDEACTIVATED at 6 through
 * ISSERVICECATALOG at 13.
 */
package com.adventnet.helpdesk;

public final class RULEDEFINITION {
    /**
     * The private constructor means this constants-only class cannot be instantiated from outside.
     */
    private RULEDEFINITION() {
    }

    public static final String TABLE = "RuleDefinition";

    public static final String RULEID = "RULEID";

    public static final int RULEID_IDX = 1;

    public static final String RULENAME = "RULENAME";

    public static final int RULENAME_IDX = 2;

    public static final String COMMENTS = "COMMENTS";

    public static final int COMMENTS_IDX = 3;

    public static final String ORDERID = "ORDERID";

    public static final int ORDERID_IDX = 4;

    public static final String SITEID = "SITEID";

    public static final int SITEID_IDX = 5;

    public static final String ISDEACTIVATED = "ISDEACTIVATED";

    public static final int ISDEACTIVATED_IDX = 6;

    public static final String CONTINUETONEXTBR = "CONTINUETONEXTBR";

    public static final int CONTINUETONEXTBR_IDX = 7;

    public static final String OVERRIDEWOVALUES = "OVERRIDEWOVALUES";

    public static final int OVERRIDEWOVALUES_IDX = 8;

    public static final String WHENTOEXEC = "WHENTOEXEC";

    public static final int WHENTOEXEC_IDX = 9;

    /**
     * NOTIFYBYEMAIL and NOTIFYBYSMS sit next to each other at 10 and 11, before TIMETOEXECUTE at
     * 12.
     */
    public static final String NOTIFYBYEMAIL = "NOTIFYBYEMAIL";

    public static final int NOTIFYBYEMAIL_IDX = 10;

    public static final String NOTIFYBYSMS = "NOTIFYBYSMS";

    public static final int NOTIFYBYSMS_IDX = 11;

    public static final String TIMETOEXECUTE = "TIMETOEXECUTE";

    public static final int TIMETOEXECUTE_IDX = 12;

    public static final String ISSERVICECATALOG = "ISSERVICECATALOG";

    public static final int ISSERVICECATALOG_IDX = 13;

}
