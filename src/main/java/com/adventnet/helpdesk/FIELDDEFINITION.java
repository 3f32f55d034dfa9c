package com.adventnet.helpdesk;

/**
 * The Field Definition table defines the fields available in the request form.
 *
 *
 */
public final class FIELDDEFINITION
{
    /**
     * No instances are made. The indexes run 1 to 4 in column order. FIELDNAME here has no
     * underscore, while CT_FieldChar and Form_Customizer use FIELD_NAME, so the name constants are
     * not interchangeable. FIELDID is at 1 here and at 2 in FieldValues.
     */
    private FIELDDEFINITION() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "FieldDefinition";
    /**
     * The column name, which holds the unique id of the field.
     */
    public static final String FIELDID = "FIELDID";
    /**
     * The column index, which holds the unique id of the field.
     */
    public static final int FIELDID_IDX = 1;

    /**
     * The column name, which holds the name of that particular field in the form.
     */
    public static final String FIELDNAME = "FIELDNAME";
    /**
     * The column index, which holds the name of that particular field in the form.
     */
    public static final int FIELDNAME_IDX = 2;

    /**
     * The column name, which holds the type of that field.
     */
    public static final String FIELDTYPE = "FIELDTYPE";
    /**
     * The column index, which holds the type of that field.
     */
    public static final int FIELDTYPE_IDX = 3;

    /**
     * The column name, which holds the details of displayname property for a field, 
     * which indicates the name to be displayed.
     */
    public static final String DISPLAYNAME = "DISPLAYNAME";
    /**
     * The column index, which holds the details of displayname property for a field, 
     * which indicates the name to be displayed.
     */
    public static final int DISPLAYNAME_IDX = 4;

}
