package com.adventnet.helpdesk;

/**
 * Unlike ARC_CONV_RECIPIENTS, this table has no RECIPIENT_NAME column. RECIPIENT_EMAIL is
 * therefore at 2 and TO_CC_BCC at 3, not 3 and 4.
 */
public final class ARC_NOTIFY_RECIPIENTS
{
    private ARC_NOTIFY_RECIPIENTS()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : Holds info related to the recipients of a notification. </p>
     * 
     **/
    public static final String TABLE = "Arc_Notify_Recipients";
    /**
     * <p> Table Attribute.
     * <br> Description : THE NOTIFICATION ID </p>
     * 
     **/
    public static final String NOTIFICATIONID = "NOTIFICATIONID";

    public static final int NOTIFICATIONID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE EMAIL OF THE RECIPIENT </p>
     * 
     **/
    public static final String RECIPIENT_EMAIL = "RECIPIENT_EMAIL";

    public static final int RECIPIENT_EMAIL_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : WHETHER THE RECIPIENT IS TO, CC OR BCC </p>
     * 
     **/
    public static final String TO_CC_BCC = "TO_CC_BCC";

    public static final int TO_CC_BCC_IDX = 3;
}
