/*
 * Manages custom columns on the request field tables. It picks a free column name of the form
 * UDF_<TYPE><n>, adds the physical column, and records the matching alias, pick-list, form and
 * list-view rows. On delete it removes the column and every dependent row. Adding starts at
 * addUDFColumn, which calls getUDFColumnName (reading module and dataType from the request), which
 * in turn uses checkForAddNewColumn to reserve a name. The metadata rows are then written in one
 * user transaction, and a failure there drops the new column again. The static previousColumn is
 * shared by every caller, and for the "requests" module each column change is repeated on the
 * srequests and arcrequests tables.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DynamicColumnUtil {

    private static Logger logger = Logger.getLogger(DynamicColumnUtil.class.getName());

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static DynamicColumnUtil dynamicColumnUtil = null;

    /**
     * Maps a module parameter value to the table holding that module's custom columns; filled once
     * by the static block, and an unknown module looks up as null.
     */
    private static Properties modNameVsTables = null;

    /**
     * Last column name handed out by checkForAddNewColumn, shared by all callers; a free name
     * equal to it is skipped so two close calls don't get the same name, and deleteUDFColumn
     * clears it when that column is deleted.
     */
    private static String previousColumn = null;
    
    /**
     * fieldType value marking a pick-list field, whose values are also stored as
     * UDF_PickListValues rows.
     */
    private static final String PICK_LIST = "Pick List";
    
    public static DynamicColumnUtil getInstance() throws Exception {
        if (dynamicColumnUtil == null) {
            dynamicColumnUtil = new DynamicColumnUtil();
        }
        return dynamicColumnUtil;
    }

    static {
        // The srequests and arcrequests tables receive a copy of every column added to or deleted
        // from the requests table.
        modNameVsTables = new Properties();
        modNameVsTables.setProperty("requests","WorkOrder_Fields");
        modNameVsTables.setProperty("srequests","SWorkOrder_Fields");
        modNameVsTables.setProperty("arcrequests","Arc_WorkOrder_Fields");
    }

    /**
     * Returns the name of a newly created column, or "CanNotBeAdded" when the configured limit is
     * reached. Any exception, including the one for an unsupported data type, is logged here and
     * the method returns null, so callers must treat null as failure.
     */
    public String getUDFColumnName(HttpServletRequest request) throws Exception {
        String columnName = null;
        try {
            String module = request.getParameter("module");
            String tableName = (String) modNameVsTables.get(module);
            String dataType = request.getParameter("dataType");
            if (!isSupportedDataType(dataType)) {
                throw new IllegalArgumentException("Unsupported data type for custom field");
            }
            // Upper-casing makes the generated name the same for any input case, e.g. "char" and
            // "CHAR" both give UDF_CHAR<n>.
            dataType = dataType.toUpperCase();
            HashMap addNewColumnMap = checkForAddNewColumn(module, tableName, dataType);
            logger.log(Level.INFO, "addNewColumnMap :::::::: {0}", addNewColumnMap);
            String columnType = (String) addNewColumnMap.get("columnType");
            // checkForAddNewColumn only ever sets "New" or "CanNotBeAdded"; the latter is passed
            // back as the column name for addUDFColumn to recognise.
            if ("New".equals(columnType)) {
                addNewColumnMap.put("dataType", dataType);
                addNewColumnMap.put("tableName", tableName);
                // Can be null when none of UDF_<TYPE>1 to UDF_<TYPE>100 was free for this call.
                columnName = (String) addNewColumnMap.get("columnName");
                // Column size: 3500 for text, 19 for LONG, DATE and DOUBLE; no other type reaches
                // here because of the check above.
                int maxSize = 0;
                if (dataType.equalsIgnoreCase("CHAR")) {
                    maxSize = 3500;
                } else if (dataType.equalsIgnoreCase("LONG") || dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DOUBLE")) {
                    maxSize = 19;
                }
                // LONG and DATE become BIGINT, so date values are kept in a numeric column; CHAR
                // and DOUBLE keep their names.
                dataType = getMickeyDataType(dataType);
                CMDBUtil.addColumn(tableName, columnName, dataType, maxSize);
                // Adding the same name and type to both request copy tables keeps the three
                // tables' custom columns aligned, which deleteUDFColumn and the rollback in
                // addUDFColumn rely on.
                if ("requests".equals(module) && ( columnName != null)) {
                    CMDBUtil.getInstance().addColumn((String) modNameVsTables.get("srequests"), columnName, dataType, maxSize);
                    CMDBUtil.getInstance().addColumn((String) modNameVsTables.get("arcrequests"), columnName, dataType, maxSize);
                }
            } else {
                columnName = columnType;
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while adding custom field  : {0}", e);
            e.printStackTrace();
        }
        return columnName;

    }

    /**
     * Decides whether one more column may be added to tableName and, if so, reserves the
     * lowest-numbered free name for dataType. The result map holds columnType "CanNotBeAdded", or
     * "New" plus columnName.
     */
    public HashMap checkForAddNewColumn(String module, String tableName, String dataType) throws Exception {
        HashMap addNewColumnMap = new HashMap();

        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
        List cfColList = tableDef.getColumnNames();
        // One table column is left out of the count, e.g. a table of 11 columns gives 10.
        int columnCount = cfColList.size() - 1;
        boolean addable = true;
        
        int count = 0;
        // A missing config value leaves count at 0, which disables the limit; a non-numeric value
        // throws NumberFormatException to the caller.
        String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
        if(countStr !=null){
            count = Integer.parseInt(countStr);
        }
        
        // The limit covers all custom columns together, not one data type. Example: limit 10 and
        // 11 table columns gives columnCount 10, and 10 >= 10 blocks the add.
        if (columnCount > 0) {
            if (count > 0 && columnCount >= count) {
                addable = false;
            }
        }

        if (!addable) {
            addNewColumnMap.put("columnType", "CanNotBeAdded");
            logger.log(Level.INFO, "new column cannot be added ");
        } else {
            logger.log(Level.INFO, "Going for new column ");
            logger.log(Level.INFO, "Previous returned column " + previousColumn);
            addNewColumnMap.put("columnType", "New");
            // Numbers are tried upward from 1, so gaps left by deleted columns are filled first.
            // Example: with UDF_CHAR1 and UDF_CHAR3 present, UDF_CHAR2 is chosen.
            for (int iterate = 1; iterate <= 100; iterate++) {
                if (!(cfColList.contains("UDF_" + dataType + iterate))) {
                    String column = "UDF_" + dataType + iterate;
                    // The class lock makes the compare-and-set of previousColumn atomic across
                    // threads. Example: two calls both find UDF_LONG2 missing; the first gets it,
                    // and the second skips it as equal to previousColumn and returns UDF_LONG3.
                    synchronized (DynamicColumnUtil.class) {
                        if ((previousColumn == null) || ((previousColumn != null) && (!(previousColumn.equals(column))))) {
                            previousColumn = column;
                            addNewColumnMap.put("columnName", column);
                            return addNewColumnMap;
                        }
                    }
                }
            }
        }
        // Reached after all 100 numbers fail, leaving columnType "New" with no columnName.
        return addNewColumnMap;
    }

    /**
     * Deletes the custom field whose ColumnAliases row has the given id. Nothing is removed when
     * that row or the module's table is missing. For "requests" it also drops the copy columns and
     * the form, list-view, report and template entries. Exceptions are logged and rethrown.
     */
    public void deleteUDFColumn(String module,Long columnAliasID) throws Exception {
        logger.log(Level.INFO, "Inside deleteUDFColumn ");
        try {
            String tableName = (String) modNameVsTables.get(module);
            String columnName = null;
            String aliasName = null;
            Boolean isCommon = false;
            DataObject columnAliasDO = getColumnAliasesDO(columnAliasID.toString());
            if (!columnAliasDO.isEmpty()) {
                Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
                logger.log(Level.INFO, " row r :::::::; " + columnAliasRow);
                if (columnAliasRow != null) {
                    columnName = (String) columnAliasRow.get("COLUMNNAME");
                    aliasName = (String) columnAliasRow.get("ALIASNAME");
                    isCommon = (Boolean)columnAliasRow.get("IS_COMMON");
                }
            }
            logger.log(Level.INFO, "columnName :::::::; " + columnName);
            logger.log(Level.INFO, "tableName :::::::; " + tableName);

            if (columnName != null && tableName != null) {
                // Both criteria match on table and column name, so only this field's alias and
                // pick-list rows are removed.
                Criteria columnAliasDeleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
                columnAliasDeleteCriteria = columnAliasDeleteCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0));
                Criteria UDFPickListDeleteCriteria = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
                UDFPickListDeleteCriteria = UDFPickListDeleteCriteria.and(new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, 0));
               
                // The physical column is dropped first; clearing previousColumn lets
                // checkForAddNewColumn hand the freed name out again right away.
                CMDBUtil.getInstance().deleteColumn(tableName, columnName);
                if( previousColumn != null && previousColumn.equals(columnName) ){
                	previousColumn = null;
                }
                
                ResourcesUtil.getInstance().getPersistenceRemote().delete(columnAliasDeleteCriteria);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(UDFPickListDeleteCriteria);
                
                
                if ("requests".equals(module)) {
                    CMDBUtil.getInstance().deleteColumn((String) modNameVsTables.get("srequests"), columnName);
                    CMDBUtil.getInstance().deleteColumn((String) modNameVsTables.get("arcrequests"), columnName);
                    // Form_Customizer rows are matched by the lower-cased column name or the
                    // lower-cased alias.
                    deleteFormCustomizerEntries(columnName, aliasName);
                    deleteListviewCustomizerEntries(columnName);
                    deleteRportColumn(columnName,tableName);
                    ArrayList fieldList = new ArrayList();
                    fieldList.add(columnName);
                    // Template rule details naming this column are removed from every INCIDENT
                    // template, and from SERVICE templates too when the field is marked common.
                    WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("INCIDENT", null, fieldList);
                    if(isCommon) {
                        WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE", null, fieldList);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception during delete custom Field: ", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * A null argument gives false, since equalsIgnoreCase(null) returns false.
     */
    private static boolean isSupportedDataType(String dataType) {
        return "CHAR".equalsIgnoreCase(dataType) || "LONG".equalsIgnoreCase(dataType)
                || "DATE".equalsIgnoreCase(dataType) || "DOUBLE".equalsIgnoreCase(dataType);
    }

    /**
     * Called only with an upper-cased, supported type: LONG and DATE map to BIGINT, CHAR stays,
     * and DOUBLE falls through unchanged.
     */
    private String getMickeyDataType(String userDataType) {

        if (userDataType.equalsIgnoreCase("CHAR")) {
            userDataType = "CHAR";
        } else if (userDataType.equalsIgnoreCase("LONG") || userDataType.equalsIgnoreCase("DATE")) {
            userDataType = "BIGINT";
        }
        return userDataType;
    }

    /**
     * Form_Customizer rows are keyed by the lower-cased column name, with one row for the
     * WorkOrder form and one for the CloseRequest form. A row is added only when it is missing, so
     * a repeated call does not duplicate rows. Exceptions are printed and rethrown unchecked.
     */
    public void insertFormCustomizerEntries(String columnName) {
        try {

            // Names are stored lower-cased, which deleteFormCustomizerEntries matches when
            // removing them.
            Criteria reqFieldPerCrit1 = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), columnName.toLowerCase(), 0);
            DataObject formCustomizerDO = DataAccess.get("Form_Customizer", reqFieldPerCrit1);
            Row field_row = null;
            // Some rows exist for this field, so each form's row is added only if that form is
            // missing from the fetched set.
            if (!formCustomizerDO.isEmpty()) {
                Row formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "WorkOrder", 0));
                if (formFieldRow == null) { //to avoid duplication
                    // The WorkOrder row gets MANDATORY false, EDIT false and VIEWABLE true; the
                    // CloseRequest row sets only form and field name.
                    field_row = new Row("Form_Customizer");
                    field_row.set("FORM_NAME", "WorkOrder");
                    field_row.set("FIELD_NAME", columnName.toLowerCase());
                    field_row.set("MANDATORY", false);
                    field_row.set("EDIT", false);
                    field_row.set("VIEWABLE", true);
                    formCustomizerDO.addRow(field_row);
                }
                formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "CloseRequest", 0));
                if (formFieldRow == null) { //to avoid duplication
                    field_row = new Row("Form_Customizer");
                    field_row.set("FORM_NAME", "CloseRequest");
                    field_row.set("FIELD_NAME", columnName.toLowerCase());
                    formCustomizerDO.addRow(field_row);
                }
                // Called even when both rows already existed and nothing was added.
                ResourcesUtil.getInstance().getPersistenceRemote().update(formCustomizerDO);
            } else {
                // No row exists for this field, so both form rows are created.
                field_row = new Row("Form_Customizer");
                field_row.set("FORM_NAME", "WorkOrder");
                field_row.set("FIELD_NAME", columnName.toLowerCase());
                field_row.set("MANDATORY", false);
                field_row.set("EDIT", false);
                field_row.set("VIEWABLE", true);
                formCustomizerDO.addRow(field_row);
                field_row = new Row("Form_Customizer");
                field_row.set("FORM_NAME", "CloseRequest");
                field_row.set("FIELD_NAME", columnName.toLowerCase());
                formCustomizerDO.addRow(field_row);
                ResourcesUtil.getInstance().getPersistenceRemote().update(formCustomizerDO);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the column to six request list views, using the column name as its label too. Only the
     * exact value "DATE" marks it as a date-time column; other types, including lower-case "date",
     * do not.
     */
    public void insertListviewCustomizerEntries(String columnName, String module, String dataType) throws Exception {
        String dateFormat = null;
        boolean searchEnabled = true;
        boolean isDateTime = false;
        if ("DATE".equals(dataType)) {
            dateFormat = "MMM d, yyyy hh:mm a";
            searchEnabled = false;
            isDateTime = true;
        }
        
        // These six views must match getViewNamesForRequestModule, which
        // deleteListviewCustomizerEntries uses to remove the column again.
        CMDBUtil.getInstance().addColumnToViewConfig("RequestsView", columnName, columnName, true, isDateTime,false);
        CMDBUtil.getInstance().addColumnToViewConfig("RequesterReqView", columnName, columnName, true, isDateTime,false);
        CMDBUtil.getInstance().addColumnToViewConfig("ArchiveRequestsView", columnName, columnName, true, isDateTime,false);
        CMDBUtil.getInstance().addColumnToViewConfig("AssociatedProjectRequests", columnName, columnName, true, isDateTime,false);
        CMDBUtil.getInstance().addColumnToViewConfig("AssociatedChangeIncidents", columnName, columnName, true, isDateTime,false);
        CMDBUtil.getInstance().addColumnToViewConfig("AssociatedIncidents", columnName, columnName, true, isDateTime,false);
    }
    
    /**
     * Deletes the field's rows for every form, not only WorkOrder and CloseRequest, matching
     * either the column name or, when present, the alias.
     */
    private void deleteFormCustomizerEntries(String columnName, String aliasName) throws Exception {
        Criteria FieldDeleteCriteria = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), columnName.toLowerCase(), 0);
        if (aliasName != null) {
            FieldDeleteCriteria = FieldDeleteCriteria.or(new Criteria(new Column("Form_Customizer", "FIELD_NAME"), aliasName.toLowerCase(), 0));
        }
        logger.log(Level.INFO, "delete criteria FieldDeleteCriteria " + FieldDeleteCriteria);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(FieldDeleteCriteria);

    }

    /**
     * Removes the column from each request view and every view related to it. Exceptions are only
     * logged at INFO, so a failure here does not stop the rest of deleteUDFColumn.
     */
    private void deleteListviewCustomizerEntries(String columnName) throws Exception {
        try {
            List viewNames = getViewNamesForRequestModule();
            List relatedViews = null;
            for (int i =0;i<viewNames.size();i++){
                String view = (String)viewNames.get(i);
                // Only views related to each base view are processed here.
                relatedViews = CMDBUtil.getRelatedViews(view);
                logger.log(Level.INFO, "related Views : {0}", relatedViews);
                for (Iterator viewsIterator = relatedViews.iterator(); viewsIterator.hasNext();) {
                    String viewName = (String) viewsIterator.next();
                    logger.log(Level.INFO, "viewName : {0}",viewName);
                    CMDBUtil.getInstance().deleteColumnInMCView(viewName, columnName);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in deleting related list views : {0}", ex);
        }
    }

    /**
     * Finds ReportColumnDetails rows for this column whose submodule, joined through SUBMODULE_ID
     * to ReportSubModules, uses tableName. It then deletes them by their COLUMN_ID values in one
     * call.
     */
    private void deleteRportColumn(String columnName,String tableName) throws Exception {
        SelectQueryImpl ReportColumnSelectQuery = new SelectQueryImpl(new Table("ReportColumnDetails"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
        String[] bs1 = {"SUBMODULE_ID"};
        Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, bs1, 2);
        ReportColumnSelectQuery.addJoin(join1);
        Criteria ReportColumnCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 0);

        Criteria ReportTableCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName, 0);
        // Report submodules on the archive table are included for requests, because the archive
        // table carries the same custom columns.
        if("WorkOrder_Fields".equals(tableName)){
            ReportTableCriteria = ReportTableCriteria.or(new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), "Arc_WorkOrder_Fields", 0));
        }
        ReportColumnCriteria = ReportColumnCriteria.and(ReportTableCriteria);
        ReportColumnSelectQuery.setCriteria(ReportColumnCriteria);
        logger.log(Level.INFO, " criteria sql " + ReportColumnSelectQuery);
        DataObject ReportDataObject = DataAccess.get(ReportColumnSelectQuery);
        List idList = new ArrayList();
        if (ReportDataObject.containsTable("ReportColumnDetails")) {
            Iterator ReportRowIterator = ReportDataObject.getRows("ReportColumnDetails");
            Row userRow = null;
            while (ReportRowIterator.hasNext()) {
                userRow = (Row) ReportRowIterator.next();
                idList.add((Long) userRow.get("COLUMN_ID"));
            }
            // No delete is issued when no report row matched.
            if (idList.size() > 0) {
                Criteria ReportDeleteCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_ID"), (Object[]) idList.toArray(), 8);
                logger.log(Level.INFO, "delete report criteria ReportDeleteCriteria " + ReportDeleteCriteria);
                ResourcesUtil.getInstance().getPersistenceRemote().delete(ReportDeleteCriteria);
            }
        }
    }
    /**
     * Returns a new list on each call with the same six views that insertListviewCustomizerEntries
     * configures.
     */
    private List getViewNamesForRequestModule(){
        List viewName = new ArrayList();
        viewName.add("RequestsView");
        viewName.add("RequesterReqView");
        viewName.add("ArchiveRequestsView");
        viewName.add("AssociatedProjectRequests");
        viewName.add("AssociatedChangeIncidents");
        viewName.add("AssociatedIncidents");
        return viewName;
    }

     /**
      * Reports its outcome only through messages added to the request and the errMsgMap entries
      * name, typeOfInfo and probCause. The column is created by getUDFColumnName before the
      * transaction starts, then the alias, pick-list and customizer rows are written in one user
      * transaction. module and fieldDetails must describe the same module and data type as the
      * request parameters, which getUDFColumnName reads instead.
      */
     public void addUDFColumn(String module, HashMap fieldDetails, HttpServletRequest request,HashMap<String,Object> errMsgMap) throws Exception {
        String errorType = "Success";
        StringBuffer errMsg = new StringBuffer();
        try {
            String aliasname = (String) fieldDetails.get("aliasName");
            errMsgMap.put("name",aliasname);
            // typeOfInfo stays 2 except in the limit branch, which sets 1.
            errMsgMap.put("typeOfInfo",2);
            if (aliasname == null || "".equals(aliasname.trim())) {
                      errorType = "Exception";
                      ServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.jserror.name"), false);
            } else {
                String tableName = modNameVsTables.getProperty(module);
                String columnName = null;                
                String fieldType = (String) fieldDetails.get("fieldType");
                String dataType = (String) fieldDetails.get("dataType");
                String defaultValue = (String) fieldDetails.get("defaultValue");
                String only_numbers = (String) fieldDetails.get("only_numbers");
                String isCommon = (String) fieldDetails.get("isCommon");
                String cause = "Not Defined";
                int length=0;
                // A length entry must be an Integer, or the cast fails and the outer handler
                // reports a generic failure.
                if(fieldDetails.containsKey("length")){
                    length = (Integer)fieldDetails.get("length");
                }
                logger.log(Level.INFO, "fieldType :::::::  " + fieldType);
                logger.log(Level.INFO, "dataType :::::::  " + dataType);
                logger.log(Level.INFO, "defaultValue :::::::  " + defaultValue);
                columnName = getUDFColumnName(request);
                logger.log(Level.INFO, "columnName :::::::  " + columnName);
                // Exposes the chosen name, or "CanNotBeAdded", or null, to later request
                // processing.
                request.setAttribute("colName", columnName);
                // Limit reached: the warning states the configured maximum, e.g. a limit of 50
                // formats the message with "50".
                if ("CanNotBeAdded".equals(columnName)) {
                      errMsgMap.put("typeOfInfo",1);
                      errorType = "Warning";
                      int count = 0;
                      ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield");
                      String charCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
                      if(charCountStr !=null){
                         count = Integer.parseInt(charCountStr);
                      }
                      cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.additionalfield.add.countrestrict.msg"),Integer.toString(count));
                      ServiceDeskUtil.addWarningMessage(request,cause);
                      errMsgMap.put("probCause",cause);
                 } else {
                // Any real generated name contains "UDF_"; a null from a failed getUDFColumnName
                // goes to the failure branch below.
                if (columnName != null && columnName.indexOf("UDF_") >= 0) {
                    // For example UDF_CHAR3 gives "Text Field 3".
                    String adminLabel = getAdminLabel(columnName);
                    DataObject columnAliasesDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
                    Row columnAliasRow = new Row("ColumnAliases");
                    columnAliasRow.set("TABLENAME", tableName.trim());
                    columnAliasRow.set("COLUMNNAME", columnName.trim());
                    columnAliasRow.set("ALIASNAME", aliasname.trim());
                    columnAliasRow.set("ADMINLABEL", adminLabel.trim());
                    String desc = (String) fieldDetails.get("desc");
                    if (desc != null) {
                        columnAliasRow.set("COLUMNDESC", desc.trim());
                    }
                    columnAliasRow.set("FIELD_TYPE", fieldType);
                    
                    if (defaultValue != null){
                        columnAliasRow.set("DEFAULT_VALUE", defaultValue.trim());
                    }

                    // A length of 0 means none was given, so FIXED_LENGTH stays unset.
                    if(length != 0){
                        columnAliasRow.set("FIXED_LENGTH", length);
                    }
                    
                    // Boolean.valueOf gives true only for "true" in any case; null or any other
                    // text gives false.
                    columnAliasRow.set("ONLY_NUMERIC", Boolean.valueOf(only_numbers));
                    columnAliasRow.set("IS_COMMON", Boolean.valueOf(isCommon));

                    try {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        if (fieldType.equals(PICK_LIST)) {
                            Vector pickListValues = (Vector) (List) fieldDetails.get("listValues");
                            // insertPickListRecord returns a status instead of throwing, so a
                            // failure is turned into an exception here to reach the rollback.
                            if (!"Success".equals(insertPickListRecord(pickListValues, tableName, columnName))) {
                                throw new Exception("Pick list values could not be stored");
                            }
                        }
                        columnAliasesDO.addRow(columnAliasRow);
                        logger.log(Level.INFO, "columnALiasesDO : {0}", columnAliasesDO);
                        ResourcesUtil.getInstance().add(columnAliasesDO);
                        logger.log(Level.INFO, "Going to insert related entries");
                         if ("requests".equals(module) && (columnName != null)) {
                             insertFormCustomizerEntries(columnName);
                             insertListviewCustomizerEntries(columnName, module, dataType);
                         }
                        // The system log entry is written only after a successful commit.
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        errMsg.append("field name - ").append(aliasname);
                        errMsg.append("\n field type - ").append(fieldType);
                        errMsg.append("\n description - ").append(desc);
                        errMsg.append("\n default Value - ").append(defaultValue);
                        errMsg.append("\n added");
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", " Incident - Additional Fileds", errMsg.toString(),cause,2,1);
                    } catch (Exception ex) {
                        // After rollback, the columns created before the transaction are dropped,
                        // including the request copy tables, so no column is left without an alias
                        // row.
                        ResourcesUtil.getInstance().getUserTransaction().rollback();
                        logger.log(Level.WARNING, "Exception in adding UDF : {0}", ex);
                        errorType = "Exception";
                        CMDBUtil.getInstance().deleteColumn(tableName, columnName);
                        if ("requests".equals(module)) {
                            CMDBUtil.getInstance().deleteColumn((String) modNameVsTables.get("srequests"), columnName);
                            CMDBUtil.getInstance().deleteColumn((String) modNameVsTables.get("arcrequests"), columnName);
                        }
                        ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),
                                           ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")),true);
                    }
                } else {
                    errorType = "Exception";
                    ServiceDeskUtil.addFailureMessage(request,"ColumnName is null, and hence acannot be added", false);
                }
           }
            }
        } catch (DataAccessException dae) {
            // A DataAccessException is only logged and gets no failure message; any other
            // exception also adds the generic failure message below.
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
            errorType = "Exception";
            logger.log(Level.INFO, "Exception in adding UDF column " + dae);
        } catch (Exception e) {
            ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
            logger.log(Level.SEVERE, "Exception in adding UDF column : {0}", e);
            ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"),
                                           ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")),true);
            errorType = "Exception";
         }
    }

    /**
     * A null vector gives an empty data object. The result is "Exception" when storing the values
     * fails, and "Success" otherwise.
     */
    public String insertPickListRecord(Vector pickListValues, String tableName, String columnName) {
        // Values must be Strings; each one, duplicates included, becomes its own row, and all rows
        // are stored in one add call.
        String errorType = "Success";
        try {
            int size = 0;
            if (pickListValues != null) {
                size = pickListValues.size();

            }
            DataObject pickListDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
            for (int iterator = 0; iterator < size; iterator++) {
                String value = (String) pickListValues.get(iterator);
                Row pickListRow = new Row("UDF_PickListValues");
                pickListRow.set("TABLENAME", tableName);
                pickListRow.set("COLUMNNAME", columnName);
                pickListRow.set("VALUE", value);
                pickListDO.addRow(pickListRow);
            }
            ResourcesUtil.getInstance().add(pickListDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception thrown while adding pick list values : {0}", ex);
            errorType = "Exception";
        }
        return errorType;
    }

    /**
     * Keeps the text after a fixed-length prefix: "UDF_CHAR", "UDF_LONG" and "UDF_DATE" are 8
     * characters long and "UDF_DOUBLE" is 10. Example: UDF_DOUBLE12 gives "Decimal Field 12" and
     * UDF_LONG5 gives "Numeric Field 5". Names with none of these types give null.
     */
    private String getAdminLabel(String columnName) {
        String adminLabel = null;
        if (columnName.indexOf("CHAR") > 0) {
            adminLabel = "Text Field " + columnName.substring(8);
        } else if (columnName.indexOf("LONG") > 0) {
            adminLabel = "Numeric Field " + columnName.substring(8);
        } else if (columnName.indexOf("DATE") > 0) {
            adminLabel = "Date/Time Field " + columnName.substring(8);
        } else if (columnName.indexOf("DOUBLE") > 0) {
            adminLabel = "Decimal Field " + columnName.substring(10);
    }
        return adminLabel;
    }
    
    /**
     * Counts the WorkOrder_Fields alias rows in total, by type through the ADMINLABEL prefixes
     * that getAdminLabel writes ("Date" matches "Date/Time Field"), and by the common flag.
     * Exceptions are printed, and an empty object is returned if the failure comes before the
     * counts are stored.
     */
    public JSONObject getReqAdditionalFieldCount() throws Exception {
        int count = 0;
        int textCount = 0;
        int numericCount = 0;
        int decimalCount = 0;
        int dateCount = 0;
        int commonCount = 0;
        JSONObject FieldCount = new JSONObject();
        try {
            SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", 0);
            columnAliasSelectQuery.setCriteria(columnAliasCriteria);
            DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);
            Row columnAliasRow = null;
            Boolean isCommon = false;
            // Count keys are stored only when the query returned a data object.
            if (columnAliasDO != null) {
                Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
                while (columnAliasRowIterator.hasNext()) {
                    columnAliasRow = (Row) columnAliasRowIterator.next();
                    count++;
                    String admin_label = (String) columnAliasRow.get("ADMINLABEL");
                    isCommon =(Boolean) columnAliasRow.get("IS_COMMON");
                    if(isCommon) {
                        commonCount = commonCount + 1; 
                    }
                    if (admin_label.startsWith("Text"))
                        textCount++;
                    else if (admin_label.startsWith("Numeric"))
                        numericCount++;
                    else if (admin_label.startsWith("Decimal"))
                        decimalCount++;
                    else if (admin_label.startsWith("Date"))
                        dateCount++;
                }
                FieldCount.put("Total", count);
                FieldCount.put("Text", textCount);
                FieldCount.put("Numeric", numericCount);
                FieldCount.put("Decimal", decimalCount);
                FieldCount.put("Date", dateCount);
                FieldCount.put("Common", commonCount);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return FieldCount;
    }
    
    /**
     * The id string is parsed as a Long, so non-numeric text throws NumberFormatException; the
     * result holds the ColumnAliases rows with that id.
     */
    public DataObject getColumnAliasesDO(String columnAliasesID) throws Exception {
        Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), new Long(columnAliasesID), 0);
        DataObject columnAliasDO = DataAccessUtil.getInstance().get("ColumnAliases", columnAliasCriteria);
        return columnAliasDO;
    }
}
