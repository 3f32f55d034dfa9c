/*
 * Names a table and its eleven columns as string constants, each paired with an int position from
 * 1 to 11.
 */
package com.adventnet.helpdesk;

public final class SURVEY_MAIL
{
    /**
     * The private constructor means the class holds constants only and cannot be instantiated from
     * outside.
     */
    private SURVEY_MAIL()
    {
    }

    public static final String TABLE = "Survey_Mail";

    // fields
    public static final String CONFIGID = "CONFIGID";
    public static final int CONFIGID_IDX = 1;

    public static final String LANGUAGEID = "LANGUAGEID";
    public static final int LANGUAGEID_IDX = 2;

    public static final String TYPEID = "TYPEID";
    public static final int TYPEID_IDX = 3;

    public static final String STATUSID = "STATUSID";
    public static final int STATUSID_IDX = 4;

    public static final String CREATEDBY = "CREATEDBY";
    public static final int CREATEDBY_IDX = 5;

    public static final String MESSAGE = "MESSAGE";
    public static final int MESSAGE_IDX = 6;

    public static final String SENDER = "SENDER";
    public static final int SENDER_IDX = 7;

    /**
     * THANKSMESSAGE at 8 precedes SUCCESSMESSAGE and FAILUREMESSAGE at 9 and 10, unlike
     * SURVEYCONFIGVALUE, where the THANKYOUMESSAGE column comes after them at 9.
     */
    public static final String THANKSMESSAGE = "THANKSMESSAGE";
    public static final int THANKSMESSAGE_IDX = 8;

    public static final String SUCCESSMESSAGE = "SUCCESSMESSAGE";
    public static final int SUCCESSMESSAGE_IDX = 9;

    public static final String FAILUREMESSAGE = "FAILUREMESSAGE";
    public static final int FAILUREMESSAGE_IDX = 10;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 11;
}
