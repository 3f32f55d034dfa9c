package com.adventnet.helpdesk;

/**
 * This table represents the fields available for a request template. Field Characteristics indicate 
 * the name, the index, the column span and whether the field is mandatory.
 * 
 */
public final class CT_FIELDCHAR
{
    /**
     * No instances are made. FIELD_INDEX is the name of a column that holds a field's position in
     * the template. FIELD_INDEX_IDX (5) is that column's own position in this table, and the two
     * must not be mixed up. The indexes run 1 to 6 in column order. TEMPLATEID is at 2 here.
     */
    private CT_FIELDCHAR() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "CT_FieldChar";
    /**
     * The column name, which holds the fieldid column in a template.
     */
    public static final String FIELDID = "FIELDID";
    /**
     * The column index, which holds the fieldid column in a template.
     */
    public static final int FIELDID_IDX = 1;

    /**
     * The column name, which holds the request template id.
     */
    public static final String TEMPLATEID = "TEMPLATEID";
    /**
     * The column index, which holds the request template id.
     */
    public static final int TEMPLATEID_IDX = 2;


    /**
     * The column name, which holds the name of the field.
     */
    public static final String FIELD_NAME = "FIELD_NAME";
    /**
     * The column index, which holds the name of the field.
     */
    public static final int FIELD_NAME_IDX = 3;


    /**
     * The column name, which holds the details of whether the field is 
     * mandatory or not.
     */
    public static final String MANDATORY = "MANDATORY";
    /**
     * The column index, which holds the details of whether the field is 
     * mandatory or not.
     */
    public static final int MANDATORY_IDX = 4;

    
    /**
     * The column name, which indicates the field index in template.
     */
    public static final String FIELD_INDEX = "FIELD_INDEX";
    /**
     * The column index, which indicates the field index in template.
     */
    public static final int FIELD_INDEX_IDX = 5;

    
    /**
     * The column name, which holds the value of the number of columns 
     * that should be spanned for the corresponding field indicated. In other words 
     * this specifies the width of the fields.
     */
    public static final String COLSPANVAL = "COLSPANVAL";
    /**
     * The column index, which holds the value of the number of columns 
     * that should be spanned for the corresponding field indicated. In other words 
     * this specifies the width of the fields.
     */
    public static final int COLSPANVAL_IDX = 6;


}
