package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

public class WOTemplateUtil {

    // Comparators passed to Criteria: 0 = equal, 1 = not equal.
    public DataObject getFormCustomizerDO(String templateName, String userType, String mode) throws Exception{
        // The form name is "WorkOrder_" plus templateName. Each branch excludes rows whose chosen
        // index column is -1 and sorts ascending on that same column. Non-technicians in view mode
        // reuse the technician index and also require VIEWABLE to be true.
        SelectQuery formCustSQL = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        formCustSQL.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria templateCrit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"),
                                                new String("WorkOrder_" + templateName),
                                                0);
        
        // userType and mode must be non-null here. mode matches "view" case-sensitively, unlike in
        // getTemplateFieldsCacheName.
        if(userType.equalsIgnoreCase("Technician")){
            templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),
                                            new Long(-1), 
                                            1));
            formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
        } else {
            if(mode.equals("view"))
            {
                templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_TECH"),
                                            new Long(-1),
                                            1));
                templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "VIEWABLE"),
                                            Boolean.TRUE,
                                            0));
                formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_TECH"), true));
            }else{
                templateCrit = templateCrit.and(new Criteria(Column.getColumn("Form_Customizer", "INDEX_REQ"),
                                            new Long(-1), 
                                            1));
                formCustSQL.addSortColumn(new SortColumn(Column.getColumn("Form_Customizer", "INDEX_REQ"), true));
            }
        }
        
        formCustSQL.setCriteria(templateCrit);
        DataObject fcDO = DataAccessUtil.getInstance().get(formCustSQL);
        
        return fcDO;
    }

    /**
     * Returns the key to fetch the cached list of fields associated with the template
     */
    private String getTemplateFieldsCacheName(String userType, String mode) {
        // With the constant first, a null userType or mode falls through to the requester set key.
        if ("Technician".equalsIgnoreCase(userType)) {
            return "REQUEST_TEMPLATE_FIELDS_TECH";
        } else {
            if ("view".equalsIgnoreCase(mode)) {
                return "REQUEST_TEMPLATE_FIELDS_REQ_VIEW";
            }
            return "REQUEST_TEMPLATE_FIELDS_REQ_SET";
        }
    }

    public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception{
        // Prefixes are tested in order, and unmatched types keep the plain "udf_<id>" name; for
        // example, "Numeric" with id 7 gives "udf_long_7". "MultiSelect" never matches "Multi
        // Line" because of the space.
        String fieldName = "udf_" + columnAliasesId;
        if ( fieldType.startsWith("Single Line") )  {
            fieldName = "udf_sline_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Multi Line") ) {
            fieldName = "udf_mline_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Pick List") ) {
            fieldName = "udf_pick_" + columnAliasesId;
        }
        else if(fieldType.startsWith("MultiSelect")){
            fieldName = "udf_multiselect_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Numeric") )  {
            fieldName = "udf_long_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Date/Time") )   {
            fieldName = "udf_date_" + columnAliasesId;
        }
        else if  ( fieldType.startsWith("Decimal") )    {
            fieldName = "udf_decimal_" + columnAliasesId;
        }
        return fieldName;
    }
    public  String getResourceQuestionKey(String fieldType ,Long questionID)throws Exception{
         
        // Unmatched types return the empty string. Matching ignores case, so "Select" with 12
        // gives "qstn_select_12".
        String apiKey="";
        if(fieldType.equalsIgnoreCase("text")){
           apiKey = "qstn_text_" + questionID;     
        }
        else if(fieldType.equalsIgnoreCase("select")){
             apiKey = "qstn_select_" + questionID;                     
        }
        else if(fieldType.equalsIgnoreCase("checkbox")){
            apiKey = "qstn_check_" + questionID;           
        }
        else if(fieldType.equalsIgnoreCase("simple")){
            apiKey = "qstn_simple_" + questionID;           
        } 
        return apiKey;
    }
}
