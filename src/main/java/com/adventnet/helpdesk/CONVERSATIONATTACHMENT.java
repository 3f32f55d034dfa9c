package com.adventnet.helpdesk;

/**
 * The Conversation Attachment table holds the conversation ID and the attachment ID corresponding to that conversation.
 */
public final class CONVERSATIONATTACHMENT
{
    /**
     * No instances are made. The attachment id comes first here, so CONVERSATIONID_IDX is 2, not 1
     * as in Conversation. The index constants of the two classes cannot stand in for each other.
     */
    private CONVERSATIONATTACHMENT() 
    { 
        
    }
    /**
     *	The table name.
     */
    public static final String TABLE = "ConversationAttachment";
    /**
     * The column name, which holds the attachment ID for the corresponding conversation.
     */
    public static final String ATTACHMENTID = "ATTACHMENTID";
    /**
     * The column index, which holds the attachment ID for the corresponding conversation.
     */
    public static final int ATTACHMENTID_IDX = 1;


    /**
     * The column name, which holds the conversation ID.
     */
    public static final String CONVERSATIONID = "CONVERSATIONID";
    /**
     * The column index, which holds the conversation ID.
     */
    public static final int CONVERSATIONID_IDX = 2;

}
