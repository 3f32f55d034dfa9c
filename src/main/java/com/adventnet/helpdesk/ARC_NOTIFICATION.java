package com.adventnet.helpdesk;

/**
 * Arc_Notification has eight columns at positions 1 to 8.
 */
public final class ARC_NOTIFICATION
{
    private ARC_NOTIFICATION()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Holds info related to Notifications. </p>
     * 
     **/
    public static final String TABLE = "Arc_Notification";
    /**
     * <p> Table Attribute.
     * <br> Description : THE PRIMARY KEY. </p>
     * 
     **/
    public static final String NOTIFICATIONID = "NOTIFICATIONID";

    public static final int NOTIFICATIONID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE TITLE OF THE NOTIFICATION. </p>
     * 
     **/
    public static final String NOTIFICATIONTITLE = "NOTIFICATIONTITLE";

    public static final int NOTIFICATIONTITLE_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE DATE TIME STAMP OF NOTIFICATION IN LONG </p>
     * 
     **/
    public static final String NOTIFICATIONDATE = "NOTIFICATIONDATE";

    /**
     * NOTIFICATIONDATE is described as a timestamp held as a long, not as a date string.
     */
    public static final int NOTIFICATIONDATE_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE SENDER. </p>
     * 
     **/
    public static final String SENDERID = "SENDERID";

    public static final int SENDERID_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE RECIPIENT </p>
     * 
     **/
    public static final String RECIPIENTID = "RECIPIENTID";

    public static final int RECIPIENTID_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE MESSAGE. </p>
     * 
     **/
    public static final String MESSAGEID = "MESSAGEID";

    /**
     * MESSAGEID at 6 is distinct from NOTIFICATIONID at 1, which is the table's primary key.
     */
    public static final int MESSAGEID_IDX = 6;

    /**
     * <p> Table Attribute.
     * <br> Description : THE TYPE OF THE NOTIFICATION </p>
     * 
     **/
    public static final String NOTIFICATIONTYPE = "NOTIFICATIONTYPE";

    public static final int NOTIFICATIONTYPE_IDX = 7;

    /**
     * <p> Table Attribute.
     * <br> Description : States the notification is public to requester or not. </p>
     * 
     **/
    public static final String ISPUBLIC = "ISPUBLIC";

    /**
     * ISPUBLIC shares its name with the ARC_CONVERSATION column, but there it sits at position 7,
     * not 8.
     */
    public static final int ISPUBLIC_IDX = 8;
}
