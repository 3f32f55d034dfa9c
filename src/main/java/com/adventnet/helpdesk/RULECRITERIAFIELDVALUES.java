/*
 * Names the "RuleCriteriaFieldValues" table and its three columns with their 1-based positions:
 * the row id at 1, RULECRITERIAID at 2 and FIELDVALUE at 3. All of them are held as compile-time
 * constants.
 */
package com.adventnet.helpdesk;

public final class RULECRITERIAFIELDVALUES {
    private RULECRITERIAFIELDVALUES() {
    }

    public static final String TABLE = "RuleCriteriaFieldValues";

    public static final String RULECRITERIAFIELDVALUESID = "RULECRITERIAFIELDVALUESID";

    public static final int RULECRITERIAFIELDVALUESID_IDX = 1;

    public static final String RULECRITERIAID = "RULECRITERIAID";

    public static final int RULECRITERIAID_IDX = 2;

    public static final String FIELDVALUE = "FIELDVALUE";

    public static final int FIELDVALUE_IDX = 3;

}
