package com.adventnet.helpdesk;

/**
 * 
 * The  Conversation Recipients table holds the details of the recipients 
 * (Requestor, technician, admin) of a particular Conversation.
 *
 *
 */
public final class CONVERSATIONRECIPIENTS
{
    /**
     * No instances are made. The indexes run 1 to 4 in column order. The values are compile-time
     * constants copied into the code that uses them, so renumbering one means rebuilding that code
     * too.
     */
    private CONVERSATIONRECIPIENTS()
    {

    }

    /**
     * The table name.
     */
    public static final String TABLE = "ConversationRecipients";
    /**
     * The column name, which holds the conversation id of the recipient.
     */
    public static final String CONVERSATIONID = "CONVERSATIONID";
    /**
     * The column index, which holds the conversation id of the recipient.
     */
    public static final int CONVERSATIONID_IDX = 1;


    /**
     * The column name, which holds the recipient name for the corresponding conversation.
     */
    public static final String RECIPIENT_NAME = "RECIPIENT_NAME";
    /**
     * The column index, which holds the recipient name for the corresponding conversation.
     */
    public static final int RECIPIENT_NAME_IDX = 2;


    /**
     * The column name, which holds the recipient email for the respective conversation.
     */
    public static final String RECIPIENT_EMAIL = "RECIPIENT_EMAIL";
    /**
     * The column index, which holds the recipient email for the respective conversation.
     */
    public static final int RECIPIENT_EMAIL_IDX = 3;


    /**
     * The column name, which holds the value of whether the work order was 
     * To or Cc or Bcc'd to the recipients during the conversation made.
     */
    public static final String TO_CC_BCC = "TO_CC_BCC";
    /**
     * The column index, which holds the value of whether the work order was 
     * To or Cc or Bcc'd to the recipients during the conversation made.
     */
    public static final int TO_CC_BCC_IDX = 4;

}
