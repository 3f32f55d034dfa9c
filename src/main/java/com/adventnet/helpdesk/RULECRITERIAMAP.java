/*
 * Names the "RuleCriteriaMap" table and its five columns, pairing each name with its 1-based
 * position: RULECRITERIAID at 1, RULEID at 2 and FIELDID at 3, then CONDITION_STRING at 4 and
 * OPERATOR_STRING at 5.
 */
package com.adventnet.helpdesk;

public final class RULECRITERIAMAP {
    private RULECRITERIAMAP() {
    }

    public static final String TABLE = "RuleCriteriaMap";

    public static final String RULECRITERIAID = "RULECRITERIAID";

    public static final int RULECRITERIAID_IDX = 1;

    public static final String RULEID = "RULEID";

    public static final int RULEID_IDX = 2;

    public static final String FIELDID = "FIELDID";

    public static final int FIELDID_IDX = 3;

    public static final String CONDITION_STRING = "CONDITION_STRING";

    public static final int CONDITION_STRING_IDX = 4;

    public static final String OPERATOR_STRING = "OPERATOR_STRING";

    public static final int OPERATOR_STRING_IDX = 5;

}
