/*
 * Names the "RolesToNotify" table and its three columns with their 1-based positions: the row id
 * ROLESTONOTIFYID at 1, STATUSID at 2 and ROLEID at 3.
 */
package com.adventnet.helpdesk;

public final class ROLESTONOTIFY {
    private ROLESTONOTIFY() {
    }

    public static final String TABLE = "RolesToNotify";

    public static final String ROLESTONOTIFYID = "ROLESTONOTIFYID";

    public static final int ROLESTONOTIFYID_IDX = 1;

    public static final String STATUSID = "STATUSID";

    public static final int STATUSID_IDX = 2;

    public static final String ROLEID = "ROLEID";

    public static final int ROLEID_IDX = 3;

}
