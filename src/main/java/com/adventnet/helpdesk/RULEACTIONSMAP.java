/*
 * Names the "RuleActionsMap" table and its three columns with their 1-based positions:
 * RULEACTIONID at 1, then RULEID at 2 and RULEACTIONTYPEID at 3.
 */
package com.adventnet.helpdesk;

public final class RULEACTIONSMAP {
    private RULEACTIONSMAP() {
    }

    public static final String TABLE = "RuleActionsMap";

    public static final String RULEACTIONID = "RULEACTIONID";

    public static final int RULEACTIONID_IDX = 1;

    public static final String RULEID = "RULEID";

    public static final int RULEID_IDX = 2;

    public static final String RULEACTIONTYPEID = "RULEACTIONTYPEID";

    public static final int RULEACTIONTYPEID_IDX = 3;

}
