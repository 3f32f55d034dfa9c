/*
 * Names a table and its eleven columns as string constants, each beside an int position running
 * from 1 to 11 in the order declared.
 */
package com.adventnet.helpdesk;

public final class SURVEYCONFIGVALUE
{
    private SURVEYCONFIGVALUE()
    {
    }

    /**
     * The table name is mixed case, while each column constant is upper case and identical to its
     * identifier.
     */
    public static final String TABLE = "SurveyConfigValue";

    // fields
    public static final String CONFIGID = "CONFIGID";
    public static final int CONFIGID_IDX = 1;

    public static final String ISSURVEYENABLED = "ISSURVEYENABLED";
    public static final int ISSURVEYENABLED_IDX = 2;

    public static final String SURVEYMODE = "SURVEYMODE";
    public static final int SURVEYMODE_IDX = 3;

    public static final String FREQUENCY = "FREQUENCY";
    public static final int FREQUENCY_IDX = 4;

    public static final String MESSAGE = "MESSAGE";
    public static final int MESSAGE_IDX = 5;

    public static final String SENDER = "SENDER";
    public static final int SENDER_IDX = 6;

    public static final String SUCCESSMESSAGE = "SUCCESSMESSAGE";
    public static final int SUCCESSMESSAGE_IDX = 7;

    /**
     * Positions are written as literals rather than computed, so moving a declaration leaves its
     * number unchanged; here SUCCESSMESSAGE, FAILUREMESSAGE and THANKYOUMESSAGE hold 7, 8 and 9.
     */
    public static final String FAILUREMESSAGE = "FAILUREMESSAGE";
    public static final int FAILUREMESSAGE_IDX = 8;

    public static final String THANKYOUMESSAGE = "THANKYOUMESSAGE";
    public static final int THANKYOUMESSAGE_IDX = 9;

    public static final String DESCRIPTION = "DESCRIPTION";
    public static final int DESCRIPTION_IDX = 10;

    public static final String EXCLUDETECHNICIAN = "EXCLUDETECHNICIAN";
    public static final int EXCLUDETECHNICIAN_IDX = 11;
}
