package com.adventnet.helpdesk;

/**
 * This Class is used as a reference for <code>Rule_Notify_PlaceHolders</code> table.
 * <br><br>
 * The Column Name and its respective Column Index in <code>Rule_Notify_PlaceHolders</code>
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
public final class RULE_NOTIFY_PLACEHOLDERS
{
    /**
     * Private, so no instance can be created.
     */
    private RULE_NOTIFY_PLACEHOLDERS(){

    }

    /**
     * Indexes run from 1 to 5, matching Rule_Notify_Org_Roles and Rule_Notify_Users except at
     * index 4, which here is PLACEHOLDERID. That column is index 1 in PlaceHolders, so the two
     * indexes are not interchangeable.
     */
    public static final String TABLE = "Rule_Notify_PlaceHolders";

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
    * PLACEHOLDERID column.
    */
    public static final String PLACEHOLDERID = "PLACEHOLDERID";

    /**
    * PLACEHOLDERID column index.
    */
    public static final int PLACEHOLDERID_IDX = 4;

    /**
    * TYPE column.
    */
    public static final String TYPE = "TYPE";

    /**
    * TYPE column index.
    */
    public static final int TYPE_IDX = 5;

}
