package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Rule_Notify_Users</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Rule_Notify_Users</code>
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
public final class RULE_NOTIFY_USERS
{
    /**
     * Blocks instantiation; only static constants are declared.
     */
    private RULE_NOTIFY_USERS(){

    }

    /**
     * Index 4 is USERID here, where the sibling Rule_Notify classes hold ORG_ROLEID or
     * PLACEHOLDERID. Indexes 1 to 3 and TYPE at 5 match theirs. USERID is index 3 in Notes, so a
     * shared name does not mean a shared index.
     */
    public static final String TABLE = "Rule_Notify_Users";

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
    * USERID column.
    */
    public static final String USERID = "USERID";

    /**
    * USERID column index.
    */
    public static final int USERID_IDX = 4;

    /**
    * TYPE column.
    */
    public static final String TYPE = "TYPE";

    /**
    * TYPE column index.
    */
    public static final int TYPE_IDX = 5;

}
