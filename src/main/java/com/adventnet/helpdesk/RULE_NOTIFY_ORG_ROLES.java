package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Rule_Notify_Org_Roles</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Rule_Notify_Org_Roles</code>
 * table are represented by the public static final variables.
 *<br><br>
 * The Primary Key Column is represented by the public static final variable having
 * the column name.
 *<br><br>
 * The Table is represented by the public static final variable <code>TABLE</code> .
 *<br><br>
 * The Object of this class cannot be created.
 *
 */
public final class RULE_NOTIFY_ORG_ROLES
{
    /**
     * Blocks instantiation of this constants-only class.
     */
    private RULE_NOTIFY_ORG_ROLES(){

    }

    /**
     * Same layout as Rule_Notify_PlaceHolders and Rule_Notify_Users: RULENOTIFYID, ACTIONID and
     * NOTIFICATIONCONTENTID at 1 to 3, and TYPE at 5. Only index 4 differs, and here it is
     * ORG_ROLEID. Keep the three classes in step if a shared column moves.
     */
    public static final String TABLE = "Rule_Notify_Org_Roles";

    /**
    * RULENOTIFYID column.
    */
    public static final String RULENOTIFYID = "RULENOTIFYID";

    /**
    * RULENOTIFYID column index.
    */
    public static final int RULENOTIFYID_IDX = 1;

    /**
    * ACTIONID column.
    */
    public static final String ACTIONID = "ACTIONID";

    /**
    * ACTIONID column index.
    */
    public static final int ACTIONID_IDX = 2;

    /**
    * NOTIFICATIONCONTENTID column.
    */
    public static final String NOTIFICATIONCONTENTID = "NOTIFICATIONCONTENTID";

    /**
    * NOTIFICATIONCONTENTID column index.
    */
    public static final int NOTIFICATIONCONTENTID_IDX = 3;

    /**
    * ORG_ROLEID column.
    */
    public static final String ORG_ROLEID = "ORG_ROLEID";

    /**
    * ORG_ROLEID column index.
    */
    public static final int ORG_ROLEID_IDX = 4;

    /**
    * TYPE column.
    */
    public static final String TYPE = "TYPE";

    /**
    * TYPE column index.
    */
    public static final int TYPE_IDX = 5;

}
