package com.adventnet.helpdesk;

/**
 * The field values table stores the list of available values for each field, 
 * that can be used to create the requests. The table is used in conjunction 
 * with the field definition table.
 *
 *
 */
public final class FIELDVALUES
{
    /**
     * No instances are made. The indexes run 1 to 5 in column order. VALUEID comes first and
     * FIELDID second, so FIELDID_IDX is 2 here but 1 in FieldDefinition and CT_FieldChar.
     * FIELDVALUE at 3 and DISPLAYVALUE at 4 are separate columns, so the stored value and the text
     * shown can differ.
     */
    private FIELDVALUES() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "FieldValues";
    /**
     * The column name, which holds the value id. This contains the unique 
     * identifier for each value.
     */
    public static final String VALUEID = "VALUEID";
    /**
     * The column index, which holds the value id. This contains the unique 
     * identifier for each value.
     */
    public static final int VALUEID_IDX = 1;

    /**
     * The column name, which holds the field id. This contains the identifier 
     * of the field for which the value is defined.
     */
    public static final String FIELDID = "FIELDID";
    /**
     * The column index, which holds the field id. This contains the identifier 
     * of the field for which the value is defined.
     */
    public static final int FIELDID_IDX = 2;

    /**
     * The column name, which holds the field value. This contains the actual 
     * value associated with the field.
     */
    public static final String FIELDVALUE = "FIELDVALUE";
    /**
     * The column index, which holds the field value. This contains the actual 
     * value associated with the field
     */
    public static final int FIELDVALUE_IDX = 3;

    /**
     * The column name, which holds the display value. This contains the display 
     * name of the field value, which should be shown in the UI.
     */
    public static final String DISPLAYVALUE = "DISPLAYVALUE";
    /**
     * The column index, which holds the display value. This contains the display 
     * name of the field value, which should be shown in the UI.
     */
    public static final int DISPLAYVALUE_IDX = 4;

    /**
     * The column name, which holds the description. This provides a brief 
     * description about the value.
     */
    public static final String DESCRIPTION = "DESCRIPTION";
    /**
     * The column index, which holds the description. This provides a brief 
     * description about the value.
     */
    public static final int DESCRIPTION_IDX = 5;

}
