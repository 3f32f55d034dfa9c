/*
 * Names the "RiskDefinition" table and its four columns, pairing each name with its 1-based
 * position: RISKID at 1, NAME at 2, DESCRIPTION at 3 and ISDELETED at 4.
 */
package com.adventnet.helpdesk;

public final class RISKDEFINITION {
    private RISKDEFINITION() {
    }

    public static final String TABLE = "RiskDefinition";

    public static final String RISKID = "RISKID";

    public static final int RISKID_IDX = 1;

    public static final String NAME = "NAME";

    public static final int NAME_IDX = 2;

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final int DESCRIPTION_IDX = 3;

    public static final String ISDELETED = "ISDELETED";

    public static final int ISDELETED_IDX = 4;

}
