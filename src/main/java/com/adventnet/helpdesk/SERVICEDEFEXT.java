/*
 * Names the ServiceDefExt table and its two columns, SERVICEID at position 1 and GROUPID at
 * position 2.
 */
package com.adventnet.helpdesk;

public final class SERVICEDEFEXT {
    public static final String TABLE = "ServiceDefExt";

    public static final String SERVICEID = "SERVICEID";

    public static final int SERVICEID_IDX = 1;

    public static final String GROUPID = "GROUPID";

    public static final int GROUPID_IDX = 2;

    private SERVICEDEFEXT() {
        super();
    }
}
