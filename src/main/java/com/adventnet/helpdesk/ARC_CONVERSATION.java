package com.adventnet.helpdesk;

/**
 * Arc_Conversation has seven columns at positions 1 to 7.
 */
public final class ARC_CONVERSATION
{
    private ARC_CONVERSATION()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : to store conversation details related to work-order </p>
     * 
     **/
    public static final String TABLE = "Arc_Conversation";
    /**
     * <p> Table Attribute.
     * <br> Description : THE CONVERSATION PRIMARY KEY </p>
     * 
     **/
    public static final String CONVERSATIONID = "CONVERSATIONID";

    public static final int CONVERSATIONID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE WORKORDER TABLE. </p>
     * 
     **/
    public static final String WORKORDERID = "WORKORDERID";

    public static final int WORKORDERID_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE SENDER/REQUESTER. </p>
     * 
     **/
    public static final String REQUESTERID = "REQUESTERID";

    public static final int REQUESTERID_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE CREATED TIME OF THE CONVERSATION </p>
     * 
     **/
    public static final String CREATEDTIME = "CREATEDTIME";

    public static final int CREATEDTIME_IDX = 4;

    /**
     * <p> Table Attribute.
     * <br> Description : THE CONVERSATION TITLE </p>
     * 
     **/
    public static final String TITLE = "TITLE";

    public static final int TITLE_IDX = 5;

    /**
     * <p> Table Attribute.
     * <br> Description : THE ID OF THE CHILD WORKORDER TABLE WHICH THE CONVERSATION FORWARDED FROM </p>
     * 
     **/
    public static final String CHILD_WOID = "CHILD_WOID";

    /**
     * CHILD_WOID at 6 names the child work order the conversation was forwarded from. WORKORDERID
     * at 2 is the work order the conversation belongs to.
     */
    public static final int CHILD_WOID_IDX = 6;

    /**
     * <p> Table Attribute.
     * <br> Description : Property that shows if the conversation is public to the requester. </p>
     * 
     **/
    public static final String ISPUBLIC = "ISPUBLIC";

    /**
     * Per its description, ISPUBLIC at 7 says whether the requester may see the conversation.
     */
    public static final int ISPUBLIC_IDX = 7;
}
