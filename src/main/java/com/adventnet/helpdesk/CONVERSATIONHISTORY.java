package com.adventnet.helpdesk;

 /**
 * 
 * The Conversation History table contains the details of the history of the 
 * conversation made to a work order. It specifies the details of the user 
 * involved in the conversation, time during which the conversation was made, 
 * description about the conversation made, the operation.
 *
 **/
public final class CONVERSATIONHISTORY
{
    /**
     * No instances are made. The indexes run 1 to 6 in column order. CONVERSATIONID sits at 2
     * here, after HISTORYID, while it is 1 in Conversation. DESCRIPTION at 5 is this table's own
     * column, not the one in ConversationDescription, which is at 2.
     */
    private CONVERSATIONHISTORY() 
    { 
        
    }

    /**
     * The table name.
     */
    public static final String TABLE = "ConversationHistory";
    /**
     * The column name, which holds the history id.
     */
    public static final String HISTORYID = "HISTORYID";
    /**
     * The column index, which holds the history id.
     */
    public static final int HISTORYID_IDX = 1;

    /**
     * The column name, which holds the conversation id of the history.
     */
    public static final String CONVERSATIONID = "CONVERSATIONID";
    /**
     * The column index, which holds the conversation id of the history.
     */
    public static final int CONVERSATIONID_IDX = 2;


    /**
     * The column name, which holds the operation owner id.
     */
    public static final String OPERATIONOWNERID = "OPERATIONOWNERID";
    /**
     * The column index, which holds the operation owner id.
     */
    public static final int OPERATIONOWNERID_IDX = 3;



    /**
     * The column name, which holds the time during which the operation of the 
     * conversation happened.
     */
    public static final String OPERATIONTIME = "OPERATIONTIME";
    /**
     * The column index, which holds the time during which the operation of the 
     * conversation happened.
     */
    public static final int OPERATIONTIME_IDX = 4;

    /**
     * The column name, which holds the description of the conversation whose history 
     * is stored.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * The column index, which holds the description of the conversation whose history 
     * is stored.
     */
    public static final int DESCRIPTION_IDX = 5;

    /**
     * The column name, which holds  the operation that is to be performed.
     * For example: To add, reply, forward the work order request
     */
    public static final String OPERATION = "OPERATION";
    /**
     * The column index, which holds  the operation that is to be performed.
     * For example: To add, reply, forward the work order request
     */
    public static final int OPERATION_IDX = 6;


 }
