package com.adventnet.helpdesk;

/**
 * Archive_Exceptions has four columns at positions 1 to 4.
 */
public final class ARCHIVE_EXCEPTIONS
{
    private ARCHIVE_EXCEPTIONS()
    {
    }
    /**
     * <p> The name of the Table
     * <br> Description : This table stores the information about the exceptions of Archival rules based on which tickets should not be archived </p>
     * 
     **/
    public static final String TABLE = "Archive_Exceptions";
    /**
     * <p> Table Attribute.
     * <br> Description : THE PRIMARY KEY OF THE TABLE. </p>
     * 
     **/
    public static final String EXCEPTION_ID = "EXCEPTION_ID";

    public static final int EXCEPTION_ID_IDX = 1;

    /**
     * <p> Table Attribute.
     * <br> Description : THE INTERNAL RULE STRING FOR WHICH THE EXCEPTION HAS TO BE APPLIED </p>
     * 
     **/
    public static final String RULE_STRING = "RULE_STRING";

    /**
     * RULE_STRING, CONDITION_STRING and VALUE together describe which tickets archival must skip.
     * This class holds only the column names, not the check itself.
     */
    public static final int RULE_STRING_IDX = 2;

    /**
     * <p> Table Attribute.
     * <br> Description : THE CONDITION STRING ON WHICH THE EXCEPTION VALUE WILL BE CHECKED </p>
     * 
     **/
    public static final String CONDITION_STRING = "CONDITION_STRING";

    public static final int CONDITION_STRING_IDX = 3;

    /**
     * <p> Table Attribute.
     * <br> Description : THE VALUE FOR WHICH THE EXCEPTION RULE HAS TO BE APPLIED </p>
     * 
     **/
    public static final String VALUE = "VALUE";

    public static final int VALUE_IDX = 4;
}
