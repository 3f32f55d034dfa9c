package com.adventnet.helpdesk;

/**
 * 
 * The Conversation Description table contains the details of the description 
 * of the conversation that is made to a work order. This holds the attachment id, 
 * if there is any file attached to the Conversation.
 *
 *
 */
public final class CONVERSATIONDESCRIPTION
{
    /**
     * No instances are made. The indexes run 1 to 3 in column order. ATTACHMENTID has the same
     * name here as in ConversationAttachment, but it sits at 3 here and at 1 there. Reading it by
     * index needs the matching TABLE.
     */
    private CONVERSATIONDESCRIPTION() 
    {
    
    }
    /**
     * The table name.
     */
    public static final String TABLE = "ConversationDescription";
    /**
     * The column name, which holds the conversation id.
     */
    public static final String CONVERSATIONID = "CONVERSATIONID";
    /**
     * The column index, which holds the conversation id.
     */
    public static final int CONVERSATIONID_IDX = 1;


    /**
     * The column name, which holds the description of the conversation.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * The column index, which holds the description of the conversation.
     */
    public static final int DESCRIPTION_IDX = 2;


    /**
     * The column name, which holds the attachment just in case if a file is 
     * attached to the conversation that is made.
     */
    public static final String ATTACHMENTID = "ATTACHMENTID";
    /**
     * The column index, which holds the attachment just in case if a file is 
     * attached to the conversation that is made.
     */
    public static final int ATTACHMENTID_IDX = 3;



}
