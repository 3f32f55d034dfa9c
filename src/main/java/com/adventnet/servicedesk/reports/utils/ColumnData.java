package com.adventnet.servicedesk.reports.utils;

/**
 *
 *This class handles the metadata of a particular cell in a column.
 */
public class ColumnData {
    /**
     * Plain public fields with no accessors. Object fields start null and flags start false,
     * except is_db_column_available, which starts true so a column is queried unless it is
     * cleared.
     */
    public int COLUMN_INDEX;
    public String COLUMN_ID;
    public String SMID;
    public String COLUMN_NAME;
    public String DISPLAY_NAME;
    public String DISPLAY_STATUS;
    public String MAP2SUBMODULE;
    public String DATA_TYPE;
    public String URL;
    public String alignment;
    public Object lookup_entity = null;
    public String lookup_entity_attribute = null;
    public Object udf_holder = null;
    public Object group_holder = null;
    public String href_field = null;
    public String href = null;
    public boolean is_html_field = false;
    public boolean is_partial_field = false;
    public String client_meta_info_type; // This type is used to specify whether the type is client specific or not
    public boolean contains_partial_field = false;
    public String display_conversion_type = null; // This is used to specify the default convertion for each column
    public String partial_field_holder;
    public boolean is_encrypted_field = false;
    public boolean stop_parent_selection = false;
    public String entity_name = null;
    public String display_type; //Single Line or Multi Line
    public boolean is_multi_select_field = false;
    public boolean is_db_column_available = true; // when false, the value is not queried from DB
    
}
