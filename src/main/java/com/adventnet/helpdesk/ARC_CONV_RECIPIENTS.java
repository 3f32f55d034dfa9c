package com.adventnet.helpdesk;

/**
 * Arc_Conv_Recipients has four columns at positions 1 to 4.
 */
public final class ARC_CONV_RECIPIENTS
{
    private ARC_CONV_RECIPIENTS()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : to hold mapping details of the recipients of the conversation and respective conversation. </p>
     * 
     **/
    public static final String TABLE = "Arc_Conv_Recipients";
    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE CONVERSATION TABLE </p>
     * 
     **/
    public static final String CONVERSATIONID = "CONVERSATIONID";

    public static final int CONVERSATIONID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE NAME OF THE RECIPIENT </p>
     * 
     **/
    public static final String RECIPIENT_NAME = "RECIPIENT_NAME";

    public static final int RECIPIENT_NAME_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE EMAIL OF THE RECIPIENT </p>
     * 
     **/
    public static final String RECIPIENT_EMAIL = "RECIPIENT_EMAIL";

    public static final int RECIPIENT_EMAIL_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : WHETHER THE RECIPIENT IS TO, CC OR BCC </p>
     * 
     **/
    public static final String TO_CC_BCC = "TO_CC_BCC";

    /**
     * TO_CC_BCC at 4 says whether the address was in To, Cc or Bcc. Its stored encoding is not
     * defined in this class.
     */
    public static final int TO_CC_BCC_IDX = 4;
}
