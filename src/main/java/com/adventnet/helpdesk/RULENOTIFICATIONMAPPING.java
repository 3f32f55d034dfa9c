/*
 * Names the "RuleNotificationMapping" table and its two columns with their 1-based positions,
 * RULEID at 1 and NOTIFICATIONCONTENTID at 2.
 */
package com.adventnet.helpdesk;

public final class RULENOTIFICATIONMAPPING {
    private RULENOTIFICATIONMAPPING() {
    }

    public static final String TABLE = "RuleNotificationMapping";

    public static final String RULEID = "RULEID";

    public static final int RULEID_IDX = 1;

    public static final String NOTIFICATIONCONTENTID = "NOTIFICATIONCONTENTID";

    public static final int NOTIFICATIONCONTENTID_IDX = 2;

}
