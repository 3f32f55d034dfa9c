package com.adventnet.helpdesk;

/**
 * The Drafts table stores the draft message made to a particular email.
 *
 *
 */
public final class DRAFTS
{
    /**
     * No instances are made. The indexes run 1 to 6 in column order. DESCRIPTION is at 5 here. The
     * same column name is at 4 in ChargesTable and at 2 in ConversationDescription, so each index
     * belongs only to its own TABLE.
     */
    private DRAFTS() 
    { 
        
    }
    /**
     *	The table name.
     */
    public static final String TABLE = "Drafts";
    /**
     * The column name, which holds the draft id.
     */
    public static final String DRAFTID = "DRAFTID";
    /**
     * The column index, which holds the draft id.
     */
    public static final int DRAFTID_IDX = 1;

    /**
     * The column name, which holds the address to which the message is to be sent.
     */
    public static final String TOADDRESS = "TOADDRESS";
    /**
     * The column index, which holds the address to which the message is to be sent.
     */
    public static final int TOADDRESS_IDX = 2;

    /**
     * The column name, which holds the email-id to which the mail has to be Cc'd.
     */
    public static final String CC = "CC";
    /**
     * The column index, which holds the email-id to which the mail has to be Cc'd.
     */
    public static final int CC_IDX = 3;

    /**
     * The column name, which holds subject of the draft mail.
     */
    public static final String SUBJECT = "SUBJECT";
    /**
     * The column index, which holds subject of the draft mail.
     */
    public static final int SUBJECT_IDX = 4;

    /**
     * The column name, which holds details of the mail communication.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * The column index, which holds details of the mail communication.
     */
    public static final int DESCRIPTION_IDX = 5;

    /**
     * The column name, which holds the time the draft was last updated.
     */
    public static final String LASTUPDATEDTIME = "LASTUPDATEDTIME";
    /**
     * The column index, which holds the time the draft was last updated.
     */
    public static final int LASTUPDATEDTIME_IDX = 6;

}
