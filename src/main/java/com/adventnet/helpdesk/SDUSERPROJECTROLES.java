/*
 * Names the "SDUserProjectRoles" table and its two columns with their 1-based positions, USERID at
 * 1 and PROJECTROLEID at 2.
 */
package com.adventnet.helpdesk;

public final class SDUSERPROJECTROLES {
    private SDUSERPROJECTROLES() {
    }

    public static final String TABLE = "SDUserProjectRoles";

    public static final String USERID = "USERID";

    public static final int USERID_IDX = 1;

    public static final String PROJECTROLEID = "PROJECTROLEID";

    public static final int PROJECTROLEID_IDX = 2;

}
