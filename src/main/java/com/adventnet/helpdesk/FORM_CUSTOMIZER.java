package com.adventnet.helpdesk;

/**
 * The Form Customizer table specifies the form to be used by the user. 
 * It specifies the customizer id, name of the form, field name which needs 
 * to be edited or viewed along with the default value for that form.
 *
 *
 */
public final class FORM_CUSTOMIZER
{
    /**
     * No instances are made. The indexes run 1 to 9 in column order. INDEX_TECH and INDEX_REQ are
     * column names whose values are field positions on the technician's and requester's forms.
     * INDEX_TECH_IDX (7) and INDEX_REQ_IDX (8) are the positions of those columns in this table,
     * and the two kinds of index must not be mixed. FIELD_NAME and MANDATORY sit at 3 and 4 here,
     * as they do in CT_FieldChar.
     */
    private FORM_CUSTOMIZER() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "Form_Customizer";
    /**
     * The column name, which holds the customizer id which identifies the customizer.
     */
    public static final String CUSTOMIZER_ID = "CUSTOMIZER_ID";
    /**
     * The column index, which holds the customizer id which identifies the customizer.
     */
    public static final int CUSTOMIZER_ID_IDX = 1;

    /**
     * The column name, which holds the name of the form.
     */
    public static final String FORM_NAME = "FORM_NAME";
    /**
     * The column index, which holds the name of the form.
     */
    public static final int FORM_NAME_IDX = 2;


    /**
     * The column name, which holds the name of the field which needs to be edited or viewed.
     */
    public static final String FIELD_NAME = "FIELD_NAME";
    /**
     * The column index, which holds the name of the field which needs to be edited or viewed.
     */
    public static final int FIELD_NAME_IDX = 3;

    /**
     * The column name, which holds whether the corresponding field is mandatory.
     */
    public static final String MANDATORY = "MANDATORY";
    /**
     * The column index, which holds whether the corresponding field is mandatory.
     */
    public static final int MANDATORY_IDX = 4;

    /**
     * The column name, which holds whether the field can be edited.
     */
    public static final String EDIT = "EDIT";
    /**
     * The column index, which holds whether the field can be edited.
     */
    public static final int EDIT_IDX = 5;

    /**
     * The column name, which holds whether the field can be viewed.
     */
    public static final String VIEWABLE = "VIEWABLE";
    /**
     * The column index, which holds whether the field can be viewed.
     */
    public static final int VIEWABLE_IDX = 6;
    /**
     * The column name, which holds the index of the field in the technician's form.
     */
    public static final String INDEX_TECH = "INDEX_TECH";
    /**
     * The column index, which holds the index of the field in the technician's form.
     */
    public static final int INDEX_TECH_IDX = 7;
    /**
     * The column name, which holds the index of the field in the requester's form.
     */
    public static final String INDEX_REQ = "INDEX_REQ";
    /**
     * The column index, which holds the index of the field in the requester's form.
     */
    public static final int INDEX_REQ_IDX = 8;
    /**
     * The column name, which holds the corresponding default value of that field.
     */
    public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
    /**
     * The column index, which holds the corresponding default value of that field.
     */
    public static final int DEFAULT_VALUE_IDX = 9;

}
