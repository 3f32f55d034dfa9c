package com.adventnet.helpdesk;

/**
 * This class has only two join columns: ATTACHMENTID first and CONVERSATIONID second. Mind that
 * order when reading by index.
 */
public final class ARC_CONV_ATTACHMENT
{
    private ARC_CONV_ATTACHMENT()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : to store the mapping between conversation and attachments </p>
     * 
     **/
    public static final String TABLE = "Arc_Conv_Attachment";
    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE ATTACHMENT TABLE. </p>
     * 
     **/
    public static final String ATTACHMENTID = "ATTACHMENTID";

    public static final int ATTACHMENTID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE CONVERSATION TABLE. </p>
     * 
     **/
    public static final String CONVERSATIONID = "CONVERSATIONID";

    public static final int CONVERSATIONID_IDX = 2;
}
