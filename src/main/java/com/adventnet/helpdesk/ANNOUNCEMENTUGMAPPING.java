package com.adventnet.helpdesk;

/**
 * Holds only the AnnouncementUGMapping table name and its column names; each _IDX is the column's
 * 1-based position, running 1 to 3.
 */
public final class ANNOUNCEMENTUGMAPPING
{
    /**
     * Private so no instance is ever made; only the static fields are used.
     */
    private ANNOUNCEMENTUGMAPPING()
    {
    }
    /**
     * <p> The name of the Table </p>
     * 
     **/
    public static final String TABLE = "AnnouncementUGMapping";
    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE TABLE ANNOUNCEMENTUGMAPPING. </p>
     * 
     **/
    public static final String MAPPINGID = "MAPPINGID";

    public static final int MAPPINGID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE USERGROUP </p>
     * 
     **/
    public static final String USERGROUPID = "USERGROUPID";

    public static final int USERGROUPID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE ANNOUNCEMENT </p>
     * 
     **/
    public static final String ANNOUNCEID = "ANNOUNCEID";

    public static final int ANNOUNCEID_IDX = 3;
}
