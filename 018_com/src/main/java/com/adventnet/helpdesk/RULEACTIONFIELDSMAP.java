/*
 * Names the "RuleActionFieldsMap" table and its three columns, pairing each column name with its
 * 1-based position: the row id RULEACTIONFIELDSMAPID at 1, RULEACTIONID at 2 and FIELDID at 3.
 */
package com.adventnet.helpdesk;

public final class RULEACTIONFIELDSMAP {
    private RULEACTIONFIELDSMAP() {
    }

    public static final String TABLE = "RuleActionFieldsMap";

    public static final String RULEACTIONFIELDSMAPID = "RULEACTIONFIELDSMAPID";

    public static final int RULEACTIONFIELDSMAPID_IDX = 1;

    public static final String RULEACTIONID = "RULEACTIONID";

    public static final int RULEACTIONID_IDX = 2;

    public static final String FIELDID = "FIELDID";

    public static final int FIELDID_IDX = 3;

}
