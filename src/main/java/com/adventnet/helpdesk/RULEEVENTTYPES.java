/*
 * Names the "RuleEventTypes" table and its two columns, with RULETYPEID at position 1 and RULETYPE
 * at position 2.
 */
package com.adventnet.helpdesk;

public final class RULEEVENTTYPES {
    private RULEEVENTTYPES() {
    }

    public static final String TABLE = "RuleEventTypes";

    public static final String RULETYPEID = "RULETYPEID";

    public static final int RULETYPEID_IDX = 1;

    public static final String RULETYPE = "RULETYPE";

    public static final int RULETYPE_IDX = 2;

}
