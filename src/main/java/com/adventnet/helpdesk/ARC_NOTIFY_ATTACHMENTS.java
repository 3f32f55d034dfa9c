package com.adventnet.helpdesk;

/**
 * This class has the join columns ATTACHMENTID at 1 and NOTIFICATIONID at 2. It has the same shape
 * as ARC_CONV_ATTACHMENT but links to notifications.
 */
public final class ARC_NOTIFY_ATTACHMENTS
{
    private ARC_NOTIFY_ATTACHMENTS()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Used to store the attachments related to the notification. </p>
     * 
     **/
    public static final String TABLE = "Arc_Notify_Attachments";
    /**
     * <p> Table Attribute.
     * <br> Description : THE ATTACHMENT ID </p>
     * 
     **/
    public static final String ATTACHMENTID = "ATTACHMENTID";

    public static final int ATTACHMENTID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE NOTIFICATION ID </p>
     * 
     **/
    public static final String NOTIFICATIONID = "NOTIFICATIONID";

    public static final int NOTIFICATIONID_IDX = 2;
}
