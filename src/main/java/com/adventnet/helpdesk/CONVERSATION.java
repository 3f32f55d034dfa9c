package com.adventnet.helpdesk;

/**
 * 
 * The Conversation table contains the details of the reply/response posted by 
 * a user to a work order. It contains the details of the requester, the created 
 * time and the title of the conversation.
 *
 **/
public final class CONVERSATION
{     
    /**
     * No instances are made. The indexes run 1 to 8 in column order. CONVERSATIONID has the same
     * name in ConversationAttachment, ConversationDescription, ConversationHistory and
     * ConversationRecipients, but its index differs. It is 1 here, in ConversationDescription and
     * in ConversationRecipients, and 2 in the other two. An index is only meaningful together with
     * its TABLE.
     */
    private CONVERSATION() 
    { 
        
    }
    /**
     *	The table name.
     */
    public static final String TABLE = "Conversation";
    /**
     * The column name, which holds the conversation id.
     */
    public static final String CONVERSATIONID = "CONVERSATIONID";
    /**
     * The column index, which holds the conversation id.
     */
    public static final int CONVERSATIONID_IDX = 1;
  
    /**
     * The column name, which holds the work order id for which the conversation is made.
     */
    public static final String WORKORDERID = "WORKORDERID";
    /**
     * The column index, which holds the work order id for which the conversation is made.
     */
    public static final int WORKORDERID_IDX = 2;

    /**
     * The column name, which holds the requester id.
     */
    public static final String REQUESTERID = "REQUESTERID";
    /**
     * The column index, which holds the requester id.
     */
    public static final int REQUESTERID_IDX = 3;


    /**
     * The column name, which holds the value of the time during which the conversation was created.
     */
    public static final String CREATEDTIME = "CREATEDTIME";
    /**
     * The column index, which holds the value of the time during which the conversation was created.
     */
    public static final int CREATEDTIME_IDX = 4;


    /**
     * The column name, which holds the title of the conversation made.
     */
    public static final String TITLE = "TITLE";
    /**
     * The column index, which holds the title of the conversation made.
     */
    public static final int TITLE_IDX = 5;


    /**
     * The column name, which holds whether the conversation has an attachment.
     */
    public static final String HASATTACHMENT = "HASATTACHMENT";
    /**
     * The column index, which holds whether the conversation has an attachment.
     */
    public static final int HASATTACHMENT_IDX = 6;

    /**
     * The column name, which holds the child work order id.
     */
    public static final String CHILD_WOID = "CHILD_WOID";
    /**
     * The column index, which holds the child work order id.
     */
    public static final int CHILD_WOID_IDX = 7;


    /**
     * The column name, which holds the value of whether the conversation is public.
     */
    public static final String ISPUBLIC = "ISPUBLIC";
    /**
     * The column index, which holds the value of whether the conversation is public.
     */
    public static final int ISPUBLIC_IDX = 8;


}
