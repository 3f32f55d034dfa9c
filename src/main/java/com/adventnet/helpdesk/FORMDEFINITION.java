package com.adventnet.helpdesk;

/**
 * The Form Definition table represents the different types of forms (templates) 
 * which need to be defined.
 *
 * 
 */
public final class FORMDEFINITION
{
    /**
     * No instances are made. The indexes run 1 to 5 in column order. FORMNAME here has no
     * underscore, while Form_Customizer uses FORM_NAME at index 2. The two names are different
     * strings and cannot be used for each other's table.
     */
    private FORMDEFINITION() 
    { 
        
    }
    /**
     * The table name.
     */
    public static final String TABLE = "FormDefinition";
    /**
     * The column name, which holds the id column of the form.
     */
    public static final String FORMID = "FORMID";
    /**
     * The column index, which holds the id column of the form.
     */
    public static final int FORMID_IDX = 1;

    /**
     * The column name, which holds the name of the form.
     */
    public static final String FORMNAME = "FORMNAME";
    /**
     * The column index, which holds the name of the form.
     */
    public static final int FORMNAME_IDX = 2;

    /**
     * The column name, which holds the submit url of the form.
     */
    public static final String SUBMIT_URL = "SUBMIT_URL";
    /**
     * The column index, which holds the submit url of the form.
     */
    public static final int SUBMIT_URL_IDX = 3;

    /**
     * The column name, which holds the access url of the form.
     */
    public static final String ACCESS_URL = "ACCESS_URL";
    /**
     * The column index, which holds the access url of the form
     */
    public static final int ACCESS_URL_IDX = 4;

    /**
     * The column name, which holds the method of submitting the form. 
     */
    public static final String FORM_METHOD = "FORM_METHOD";
    /**
     * The column index, which holds the method of submitting the form. 
     */
    public static final int FORM_METHOD_IDX = 5;

}
