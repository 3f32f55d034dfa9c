/*
 * Names the "Rule_WOStates" table and its fifteen columns, pairing each name string with an int
 * _IDX that gives the column's 1-based position in declaration order. RULEWOSID comes first at 1
 * and RULEID at 2. The thirteen id columns after them fill positions 3 to 15 without gaps.
 */
package com.adventnet.helpdesk;

public final class RULE_WOSTATES {
    /**
     * The private constructor stops this constants-only class from being instantiated from
     * outside.
     */
    private RULE_WOSTATES() {
    }

    public static final String TABLE = "Rule_WOStates";

    public static final String RULEWOSID = "RULEWOSID";

    public static final int RULEWOSID_IDX = 1;

    public static final String RULEID = "RULEID";

    public static final int RULEID_IDX = 2;

    /**
     * Positions step by one from here, so TECHNICIANID at 3 plus twelve steps puts TEMPLATEID at
     * 15. Inserting a column here would shift every later _IDX by one.
     */
    public static final String TECHNICIANID = "TECHNICIANID";

    public static final int TECHNICIANID_IDX = 3;

    public static final String QUEUEID = "QUEUEID";

    public static final int QUEUEID_IDX = 4;

    public static final String STATUSID = "STATUSID";

    public static final int STATUSID_IDX = 5;

    public static final String CATEGORYID = "CATEGORYID";

    public static final int CATEGORYID_IDX = 6;

    public static final String PRIORITYID = "PRIORITYID";

    public static final int PRIORITYID_IDX = 7;

    public static final String LEVELID = "LEVELID";

    public static final int LEVELID_IDX = 8;

    public static final String SUBCATEGORYID = "SUBCATEGORYID";

    public static final int SUBCATEGORYID_IDX = 9;

    public static final String ITEMID = "ITEMID";

    public static final int ITEMID_IDX = 10;

    public static final String IMPACTID = "IMPACTID";

    public static final int IMPACTID_IDX = 11;

    public static final String URGENCYID = "URGENCYID";

    public static final int URGENCYID_IDX = 12;

    public static final String REQUESTTYPEID = "REQUESTTYPEID";

    public static final int REQUESTTYPEID_IDX = 13;

    public static final String SERVICEID = "SERVICEID";

    public static final int SERVICEID_IDX = 14;

    public static final String TEMPLATEID = "TEMPLATEID";

    public static final int TEMPLATEID_IDX = 15;

}
