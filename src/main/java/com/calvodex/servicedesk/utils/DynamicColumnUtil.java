/*
 * Manages request additional fields, which are user-defined columns. It picks a free column name
 * of the form UDF_<type><n>, alters the backing tables, and writes the ColumnAliases, pick-list,
 * form and list-view rows that describe the field. It also removes fields and reports counts and
 * type groupings. addUDFColumn drives the add path: getUDFColumnName reads the request parameters,
 * checkForAddNewColumn chooses the name, addColumn or addMultiSelectColumn alter the tables, and
 * the metadata rows are then written in a user transaction. deleteUDFColumn reverses this starting
 * from a ColumnAliases id. The shared instance keeps the last issued name in previousColumnRef,
 * mirrored in an external cache, so the next call does not issue the same name.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.externalcache.ExternalCacheRepositoryImpl;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callers share one previousColumnRef when they go through getInstance; that reference is the only
 * instance state the class keeps.
 */
public class DynamicColumnUtil {
	
	/**
	 * Key under which the last column name issued by checkForAddNewColumn is kept in the external
	 * cache, so the value is visible beyond this instance's previousColumnRef.
	 */
	private static final String DYNAMIC_PREVIOUS_COLUMN = "DYNAMIC_PREVIOUS_COLUMN";

        private static Logger logger = Logger.getLogger(DynamicColumnUtil.class.getName());

        /**
         * Created lazily in getInstance. The method is synchronized, so concurrent first calls
         * still create only one instance.
         */
        private static DynamicColumnUtil dynamicColumnUtil = null;

        /**
         * Maps a module name from the request to its base table name. The keys ending in "Multi"
         * give the tables that hold MultiSelect and CheckBox fields. An unknown module key yields
         * null.
         */
        private static final Map<String, String> MODNAMEVSTABLES;

        /**
         * Last column name issued by checkForAddNewColumn. It is overwritten from the external
         * cache when that cache holds a value, and set again for every name issued.
         * deleteUDFColumn clears it only when it equals the column being dropped.
         */
        AtomicReference<String> previousColumnRef = new AtomicReference<>(null);

        /**
         * Field-type text that addUDFColumn compares with equals to choose the pick-list path.
         */
        private static final String PICK_LIST = "Pick List";

        static{

                // Built in a temporary map and then wrapped as unmodifiable, so MODNAMEVSTABLES
                // cannot change after class initialisation.
                Map<String, String> tempModNameVsTables = new HashMap<String, String>();

                tempModNameVsTables.put("Product", "Product_Fields");
                tempModNameVsTables.put("sales", "Sales_Fields");
                tempModNameVsTables.put("requests", "WorkOrder_Fields");
                tempModNameVsTables.put("srequests", "SWorkOrder_Fields");
                tempModNameVsTables.put("arcrequests", "Arc_WorkOrder_Fields");
                tempModNameVsTables.put("requestsMulti", "WorkOrder_Multi_Fields");
                tempModNameVsTables.put("srequestsMulti", "SWorkOrder_Multi_Fields");
                tempModNameVsTables.put("arcrequestsMulti", "Arc_WorkOrder_Multi_Fields");

                MODNAMEVSTABLES = Collections.unmodifiableMap(tempModNameVsTables);
        }


        /**
         * Lazy singleton: the method lock makes the null check and the creation a single step.
         */
        public static synchronized DynamicColumnUtil getInstance() throws Exception {

                if (dynamicColumnUtil == null) {
                        dynamicColumnUtil = new DynamicColumnUtil();
                }

                return dynamicColumnUtil;

        }

    
        /**
         * Reads module, dataType, type and encryptField from the request, resolves the target
         * table and asks checkForAddNewColumn for a name. Returns the new column name, the text
         * CanNotBeAdded when no name is free, or null when any step throws. Physical columns are
         * created only for the requests module; for any other module the name is reserved but no
         * table is altered.
         */
        public String getUDFColumnName(HttpServletRequest request) throws Exception {

                String columnName = null;

                try {

						String module = request.getParameter("module");
						
						// A module missing from MODNAMEVSTABLES gives a null table name here.
						String tableName = MODNAMEVSTABLES.get(module);
						
                        String dataType = request.getParameter("dataType");

                        String fieldType = request.getParameter("type");

                        String encryptField = request.getParameter("encryptField");

                        // MultiSelect and CheckBox fields always go to the request multi-value
                        // table, whatever the module. A missing type parameter throws here, and
                        // the catch block then makes the result null.
                        if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")) {

									tableName = MODNAMEVSTABLES.get("requestsMulti");
                        }
						
						// The mapped name is translated here. addColumn and addMultiSelectColumn
						// pass the name they receive through getDynamicTableName again.
						tableName = MDHSettings.getInstance().getDynamicTableName(tableName);

                        // The name is built from the caller's dataType before that type is mapped
                        // below. A LONG field therefore gets a name such as UDF_LONG3, while its
                        // database type becomes BIGINT.
                        HashMap addNewColumnMap = checkForAddNewColumn(module,tableName, dataType, fieldType);

						logger.log(Level.INFO, "addNewColumnMap :::::::: {0}", addNewColumnMap);
						
                        // Holds either New, in which case columnName is also set, or
                        // CanNotBeAdded, which the else branch hands back as the result.
                        String columnType = (String) addNewColumnMap.get("columnType");

                        if ("New".equals(columnType)) {

                                addNewColumnMap.put("dataType", dataType);
                                addNewColumnMap.put("tableName", tableName);

                                columnName = (String) addNewColumnMap.get("columnName");

                                //default precision
                                int maxSize = 0;

                                // set custom precision to charater data type
                                if(dataType.equalsIgnoreCase("CHAR")){

                                        maxSize = 3500;
                                } 
                                //the below types use precision 19
                                else if(dataType.equalsIgnoreCase("LONG") || dataType.equalsIgnoreCase("DATE") || dataType.equalsIgnoreCase("DOUBLE")){

                                        maxSize = 19;
                                }

                                // The size is fixed from the caller's type before this mapping.
                                // For example, DATE gets size 19 and then becomes BIGINT, while
                                // DOUBLE gets 19 and keeps its name.
                                dataType = getMickeyDataType(dataType);

                                // Encryption overrides the mapped type, so an encrypted CHAR field
                                // is created as SCHAR with size 3500. A missing encryptField
                                // parameter throws, and the result is null.
                                if (encryptField.equalsIgnoreCase("true")) {

                                        dataType = "SCHAR";
                                }

                                // The same column is added to the live, service and archive
                                // request tables so that the three share their UDF columns. If any
                                // alter throws, the catch below returns null.
                                if ("requests".equals(module) && columnName != null) {

                                        if (!fieldType.equals("MultiSelect") && !fieldType.equals("CheckBox")) {

													addColumn(tableName, columnName, dataType, maxSize);

                                                    addColumn(MDHSettings.getInstance().getDynamicTableName(MODNAMEVSTABLES.get("srequests")), columnName, dataType, maxSize);

                                                    addColumn(MDHSettings.getInstance().getDynamicTableName(MODNAMEVSTABLES.get("arcrequests")), columnName, dataType, maxSize);
                                        } else {
												
													// Multi-value columns go to the three multi tables
													// instead and take no size from the caller.
													addMultiSelectColumn(tableName, columnName, dataType);
						
													addMultiSelectColumn(MDHSettings.getInstance().getDynamicTableName(MODNAMEVSTABLES.get("srequestsMulti")), columnName, dataType);
						
													addMultiSelectColumn(MDHSettings.getInstance().getDynamicTableName(MODNAMEVSTABLES.get("arcrequestsMulti")), columnName, dataType);
                                        }
                                }
                        } else {

                                // Any value other than New is CanNotBeAdded, which addUDFColumn
                                // tests for.
                                columnName = columnType;
                        }
                } catch (Exception e) {

                        // Any failure, including a column that could not be altered, reaches the
                        // caller only as a null name.
                        logger.log(Level.SEVERE, "Exception while adding custom field  : {0}", e);
                        e.printStackTrace();
                        columnName = null;
                }

            	return columnName;
        }


        /**
         * Finds the first name UDF_<dataType><n> that is not yet a column of tableName and differs
         * from the name issued last; n counts from 1 up to the sum of the configured field limits.
         * The method is synchronized on the shared instance, so two callers cannot both pass the
         * check before the previous name is updated. Returns a map whose columnType is New with
         * columnName set, or CanNotBeAdded.
         */
        public synchronized HashMap checkForAddNewColumn(String module, String tableName, String dataType, String fieldType) throws Exception {

                HashMap addNewColumnMap = new HashMap();

                // Reads the table's live column list, so names of columns already added are
                // skipped.
                TableDefinition tableDef = com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableName);
                List cfColList = tableDef.getColumnNames();
                
                List columnList =null;

                int columnCount = cfColList.size() - 1;

                int otherTableColCount = 0;

                boolean addable = true;

                // how many additional fields are allowed to add
                int count = 0;
                int multiCount = 0;
                int checkboxCount = 0;
                int radioCount = 0;
                
                // Each limit comes from the MAX_ALLOWED_FIELDS global config. A missing entry
                // counts as 0, and a non-numeric one throws NumberFormatException.
                String countStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS","Additional_Fields_Count");

                if( countStr != null ) 
                        count = Integer.parseInt(countStr);

                String multiCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS","Multi_Select_Additional_Field_Count");

                if( multiCountStr != null ) 
                        multiCount = Integer.parseInt(multiCountStr);

                // Check boxes share the multi-select limit, so the loop bound counts multiCount
                // twice.
                checkboxCount = multiCount;
                
                String radioCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS","Radio_Additional_Field_Count");

                if( radioCountStr != null ) 
                        radioCount = Integer.parseInt(radioCountStr);
                        

                if (!addable) {
                        
                        addNewColumnMap.put("columnType", "CanNotBeAdded");

                        logger.log(Level.INFO, "new column cannot be added ");
                }
                else {
                	
                	    // A value in the external cache takes priority over this instance's
                	    // reference. When the cache has none, the name set locally last time is
                	    // the one avoided.
                	    String previousColumnStr = (String) ExternalCacheRepositoryImpl.getInstance().getFromCache(DYNAMIC_PREVIOUS_COLUMN);
                	    
                	    if( previousColumnStr != null )
                	    {
                	    	previousColumnRef.set(previousColumnStr);
                	    }
                	    
                	    previousColumnStr = previousColumnRef.get();
                	    
                        logger.log(Level.INFO, "Going for new column ");

                        logger.log(Level.INFO, "Previous returned column {0}", previousColumnStr);

                        addNewColumnMap.put("columnType", "New");

                        // Worked example: limits of 2, 1, 1 (check box) and 0 give candidates 1 to
                        // 4. If UDF_CHAR1 and UDF_CHAR2 are already in the table and UDF_CHAR3 is
                        // the previous name, CHAR yields UDF_CHAR4. If UDF_CHAR4 also existed, the
                        // result would be CanNotBeAdded.
                        for (int iterate = 1; iterate <= (count + multiCount + checkboxCount + radioCount); iterate++) {
							
                                // columnList stays null in this method, so only cfColList, the
                                // table's real columns, rules candidates out.
                                if ((columnList == null || !(columnList.contains("UDF_"+dataType+iterate))) && !(cfColList.contains("UDF_"+dataType+iterate))){
				
									String column = "UDF_"+dataType+iterate;
										
                                    // skip the column handed out by the previous call
                                    if( previousColumnStr == null || (previousColumnStr != null && !previousColumnStr.equals(column)) )
                                    {
                                    	// The chosen name is recorded locally and in the external
                                    	// cache before returning, so the next call skips it even
                                    	// if the column has not been created yet.
                                    	previousColumnStr = column;
                                    	
                                    	previousColumnRef.set(previousColumnStr);
                                    	
                                    	ExternalCacheRepositoryImpl.getInstance().addToCache(DYNAMIC_PREVIOUS_COLUMN, previousColumnStr);
									
	                                    addNewColumnMap.put("columnName", column);
	
	                                    return addNewColumnMap;
                                    }
                                }
                        }
                }

                // Reached when no free name was found, meaning the field limit is reached, so
                // columnType becomes "CanNotBeAdded".
                if (!addNewColumnMap.containsKey("columnName")) {
                        addNewColumnMap.put("columnType", "CanNotBeAdded");
                }
                return addNewColumnMap;

        }

        /**
         * Maps the caller's type to the column type used for the alter. LONG and DATE become
         * BIGINT, CHAR in any case becomes upper-case CHAR, and any other value, such as DOUBLE,
         * is returned unchanged.
         */
        private String getMickeyDataType(String userDataType) {

                //from user perspective CHAR data type | stays CHAR
                if (userDataType.equalsIgnoreCase("CHAR")) {

                        userDataType = "CHAR";
                }
                //from user perspective LONG data type | in database -> bigint
                else if (userDataType.equalsIgnoreCase("LONG") || userDataType.equalsIgnoreCase("DATE")) {

                        userDataType = "BIGINT";
                }

                return userDataType;
        }

        /**
         * Field names are stored and looked up in lower case. If any row exists for the field, the
         * WorkOrder and CloseRequest rows are each added only when missing; otherwise both are
         * created. Errors, including a null columnName, are printed and rethrown unchecked.
         */
        public void insertFormCustomizerEntries(String columnName) {

                try {


                        Criteria reqFieldPerCrit1 = new Criteria(new Column("Form_Customizer", "FIELD_NAME"), columnName.toLowerCase(), QueryConstants.EQUAL);
                        DataObject formCustomizerDO = DataAccessUtil.getInstance().get("Form_Customizer", reqFieldPerCrit1);

                        if (!formCustomizerDO.isEmpty()) {
                                Row formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "WorkOrder", QueryConstants.EQUAL));
                                if (formFieldRow == null) {
                                        // The WorkOrder row is non-mandatory, not editable and
                                        // viewable. The CloseRequest row below sets only the form
                                        // and field names.
                                        Row field_row = new Row("Form_Customizer");
                                        field_row.set("FORM_NAME", "WorkOrder");
                                        field_row.set("FIELD_NAME", columnName.toLowerCase());
                                        field_row.set("MANDATORY", false);
                                        field_row.set("EDIT", false);
                                        field_row.set("VIEWABLE", true);
                                        formCustomizerDO.addRow(field_row);
                                }
                                formFieldRow = formCustomizerDO.getRow("Form_Customizer", new Criteria(new Column("Form_Customizer", "FORM_NAME"), "CloseRequest", QueryConstants.EQUAL));
                                if (formFieldRow == null) {
                                        Row field_row = new Row("Form_Customizer");
                                        field_row.set("FORM_NAME", "CloseRequest");
                                        field_row.set("FIELD_NAME", columnName.toLowerCase());
                                        formCustomizerDO.addRow(field_row);
                                }
                                ResourcesUtil.getInstance().update(formCustomizerDO);
                        } else {
                                Row field_row = new Row("Form_Customizer");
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
                                ResourcesUtil.getInstance().update(formCustomizerDO);
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                }
        }

        /**
         * Adds the column to the portal's requests and archive requests views, using the column
         * name as both alias and display name. Only a DATE type changes the call: the column is
         * then flagged as date-time.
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
                AdditionalFieldUtil.addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName("RequestsView"), columnName, columnName, true, isDateTime, false);
                AdditionalFieldUtil.addColumnToViewConfig(MDHSettings.getInstance().getPortalViewName("ArchiveRequestsView"), columnName, columnName, true, isDateTime, false);
        }

        /**
         * Removes the column from RequestsView and ArchiveRequestsView and from every view that
         * getRelatedViews returns for them. A failure is logged and swallowed, so deleteUDFColumn
         * goes on to the report cleanup.
         */
        private void deleteListviewCustomizerEntries(String columnName) throws Exception {

                try{
                        List viewNames = getViewNamesForRequestModule();

                        for (int i = 0; i < viewNames.size(); i++) {
                                String view = (String) viewNames.get(i);
                                List relatedViews = AdditionalFieldUtil.getRelatedViews(view);
                                logger.log(Level.INFO, "related Views : {0}", relatedViews);
                                Iterator viewsIterator = relatedViews.iterator();
                                while(viewsIterator.hasNext())
                                {
                                        String viewName = (String)viewsIterator.next();
                                        logger.log(Level.INFO, "viewName : {0}", viewName);
                                        AdditionalFieldUtil.deleteColumnInMCView(viewName, columnName);
                                }

                        }
                }
                catch(Exception ex)
                {
                        logger.log(Level.SEVERE, "Exception in deleting related list views : {0}", ex);
                }
        }

        /**
         * Deletes the report column definitions with this column name whose sub-module is backed
         * by tableName. They are found by joining ReportColumnDetails to ReportSubModules on
         * SUBMODULE_ID.
         */
        private void deleteRportColumn(String columnName,String tableName) throws Exception {

                SelectQueryImpl ReportColumnSelectQuery = new SelectQueryImpl(new Table("ReportColumnDetails"));
                ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
                ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
                ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
                ReportColumnSelectQuery.addSelectColumn(Column.getColumn("ReportSubModules", "TABLE_NAME"));
                
                String [] bs1 = new String[] {"SUBMODULE_ID"};
                Join join1 = new Join("ReportColumnDetails", "ReportSubModules", bs1, bs1, Join.INNER_JOIN);
                ReportColumnSelectQuery.addJoin(join1);

                Criteria ReportColumnCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName,QueryConstants.EQUAL);
                Criteria ReportTableCriteria = new Criteria(Column.getColumn("ReportSubModules", "TABLE_NAME"), tableName,QueryConstants.EQUAL);
                ReportColumnCriteria = ReportColumnCriteria.and(ReportTableCriteria);
                ReportColumnSelectQuery.setCriteria(ReportColumnCriteria);

                DataObject ReportDataObject = DataAccessUtil.getInstance().get(ReportColumnSelectQuery);

                List idList = new ArrayList();

                if (ReportDataObject.containsTable("ReportColumnDetails")) {
                  Iterator ReportRowIterator = ReportDataObject.getRows("ReportColumnDetails");
                  Row userRow = null;
                  while (ReportRowIterator.hasNext()) {
                    userRow = (Row) ReportRowIterator.next();
                    idList.add((Long) userRow.get("COLUMN_ID"));
                 }

                 // The delete runs only when ids were found, so an IN criterion with no values is
                 // never sent.
                 if(idList.size() > 0) {

                            Criteria ReportDeleteCriteria = new Criteria( Column.getColumn("ReportColumnDetails", "COLUMN_ID"), idList.toArray(), QueryConstants.IN);

                    ResourcesUtil.getInstance().delete(ReportDeleteCriteria);
                  }

                }

        }

        /**
         * Base view names of the request module; the caller expands each one to its related views.
         */
        private List getViewNamesForRequestModule() {

                List viewName = new ArrayList();
                viewName.add("RequestsView");
                viewName.add("ArchiveRequestsView");
                return viewName;
        }

        /**
         * Builds the label shown to admins from a generated column name. The number starts after
         * the UDF_ prefix and the type: at index 8 for the four-letter types and at index 10 for
         * DOUBLE. UDF_CHAR12 gives "Text Field 12", and UDF_DOUBLE3 gives "Decimal Field 3". Any
         * other name gives null. The count and detail methods group fields by these label
         * prefixes.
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
         * Counts fields for the Incident module, whose tables come from the request configuration.
         */
        public JSONObject getReqAdditionalFieldCount() throws Exception {

               return getReqAdditionalFieldCount("Incident");
        }

        /**
         * Counts the ColumnAliases rows of the module's tables. It returns a total, a count of
         * common fields, one count per admin label prefix, and one count each for the MultiSelect,
         * CheckBox and Radio field types. On an exception the stack trace is printed and the
         * object is returned without counts.
         */
        public JSONObject getReqAdditionalFieldCount(String field_module) throws Exception {
                int count = 0;
                int textCount = 0;
                int numericCount = 0;
                int decimalCount = 0;
                int dateCount = 0;
                int commonCount = 0;
                int multiSelectCount = 0;
                int radioCount = 0;
                int checkBoxCount = 0;

                JSONObject FieldCount = new JSONObject();

                try {



                        SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                        columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                        
                        ArrayList tableList = new ArrayList(2);

                        // Only Product and Sales add a table here. Incident gets the current request
                        // tables below; for any other module the list stays empty.
                        if( !"Incident".equalsIgnoreCase(field_module) ){

                        	if ("Product".equalsIgnoreCase(field_module)) {
                        		
                            	tableList.add(MDHSettings.getInstance().getDynamicTableName("Product_Fields"));
                            	
                        	} else if ("Sales".equalsIgnoreCase(field_module)) {
                        		
                            	tableList.add(MDHSettings.getInstance().getDynamicTableName("Sales_Fields"));
                            } 
                        }

                        if ("Incident".equalsIgnoreCase(field_module)) {
                                // Both the single-value and the multi-select request tables from
                                // the configuration are included, so Incident counts cover
                                // MultiSelect and CheckBox fields too.
                                for (String tables : new String[] {"current_tables", "current_multi_select_tables"}) {
                                        JSONArray jsonArray = (JSONArray) AdditionalFieldUtil.getConfig("request", tables);
                                        for (int index = 0; index < jsonArray.length(); index++) {
                                                tableList.add(MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index)));
                                        }
                                }
                        }

                        Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableList.toArray(), QueryConstants.IN);

                        columnAliasSelectQuery.setCriteria(columnAliasCriteria);

                        DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);
                        if (columnAliasDO != null) {
                                // A row is counted in at most one label group and separately in at
                                // most one type group. A Date/Time field counts under Date because
                                // its label starts with Date. A null IS_COMMON, ADMINLABEL or
                                // FIELD_TYPE throws and ends the loop through the catch below.
                                Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
                                while (columnAliasRowIterator.hasNext()) {
                                        Row columnAliasRow = (Row) columnAliasRowIterator.next();
                                        count++;
                                        String admin_label = (String) columnAliasRow.get("ADMINLABEL");
                                        Boolean isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
                                        String fieldType = (String)columnAliasRow.get("FIELD_TYPE");
                                        if(isCommon)
                                        {
                                            commonCount++;
                                        }
                                        if (admin_label.startsWith("Text")) {
                                                textCount++;
                                        } else if (admin_label.startsWith("Numeric")) {
                                                numericCount++;
                                        } else if (admin_label.startsWith("Decimal")) {
                                                decimalCount++;
                                        } else if (admin_label.startsWith("Date")) {
                                                dateCount++;
                                        }
                                        if (fieldType.equals("MultiSelect")) {

                                                multiSelectCount++;
                                        }
                                        if (fieldType.equals("CheckBox")) {
                                                checkBoxCount++;
                                        }
                                        if(fieldType.equals("Radio"))
                                        {
                                        	radioCount++;
                                        }
                                }

                                // Keys are added only after the whole loop completes, so callers
                                // see either every count or none.
                                FieldCount.put("Total", count);
                                FieldCount.put("Text", textCount);
                                FieldCount.put("Numeric", numericCount);
                                FieldCount.put("Decimal", decimalCount);
                                FieldCount.put("Date", dateCount);
                                FieldCount.put("Common", commonCount);
                                FieldCount.put("MultiSelect", multiSelectCount);
                                FieldCount.put("CheckBox", checkBoxCount);
                                FieldCount.put("Radio", radioCount);
                        }

                } catch (Exception ex) {
                        ex.printStackTrace();
                }

                return FieldCount;
        }

        public DataObject getColumnAliasesDO(String columnAliasesID) throws Exception {

                // The id is parsed with new Long, so a non-numeric string throws
                // NumberFormatException before any query runs.
                Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), new Long(columnAliasesID), QueryConstants.EQUAL);
                DataObject columnAliasDO = DataAccessUtil.getInstance().get("ColumnAliases", columnAliasCriteria);

                return columnAliasDO;
        }

        /**
         * Adds a column with maximum length -1 to the given multi-value table; no size from the
         * caller is used. A failure is logged at FINE and rethrown, which makes getUDFColumnName
         * return null.
         */
        public static void addMultiSelectColumn(String tableName, String columnName, String dataType) throws Exception {
            try {
					ColumnDefinition columnDef = new ColumnDefinition();
					columnDef.setColumnName(columnName);
					columnDef.setDataType(dataType);
					columnDef.setDisplayName(columnName);
					columnDef.setMaxLength(-1);
					AlterTableQueryImpl alterTable = new AlterTableQueryImpl(MDHSettings.getInstance().getDynamicTableName(tableName));
					alterTable.addColumn(columnDef);
					
					DataAccessUtil.getInstance().alterTable(alterTable);
					
            } catch (Exception e) {
                logger.log(Level.FINE, "Error occured while creating column=" + e);
                throw e;
            }
    }

    /**
     * Groups fields by ColumnAliases id rather than by API key.
     */
    public LinkedHashMap getReqAdditionalFieldDetails() throws Exception
    {
        return getReqAdditionalFieldDetails(false);
    }
    
    /**
     * Groups the request fields of the configured current tables into lists by type. Entries are
     * API keys when includeType is true and ColumnAliases ids when it is false. The two modes use
     * separate cache keys, so each grouping is built on a cache miss and then served from
     * CacheUtil. On an exception inside the build the trace is printed and the map is returned
     * uncached.
     */
    public LinkedHashMap getReqAdditionalFieldDetails(boolean includeType) throws Exception {
            // These lists are filled only on a cache miss; on a hit the cached map is returned and
            // they stay empty.
            ArrayList multiSelectfields = new ArrayList();
            ArrayList checkBoxfields = new ArrayList();
            ArrayList textUDFfields = new ArrayList();
            ArrayList onlyNumberUDFfields = new ArrayList();
            ArrayList numericUDFfields = new ArrayList();
            ArrayList decimalUDFfields = new ArrayList();
            ArrayList dateUDFfields = new ArrayList();
        ArrayList pickListFields = new ArrayList();
            HashMap lengthSetFields = new LinkedHashMap();
            String cacheKey = includeType ? "UDF_FIELDS_TYPES_JSON" : "UDF_FIELDS_JSON";
        // Read outside the lock so the common cached case takes no lock. An exception from this
        // read is not caught by the block below.
        LinkedHashMap woUDFFieldDetails = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);

            try {
                    //load into the cache once, checked again under the lock
                    if (woUDFFieldDetails == null) {
                            synchronized (this) {
                                    woUDFFieldDetails = (LinkedHashMap) CacheUtil.getFromCache(cacheKey);
                                    if (woUDFFieldDetails == null) {
                            woUDFFieldDetails = new LinkedHashMap();
                            
                                            List tableNames = new ArrayList();
                                            tableNames.add("ColumnAliases");
                            ArrayList critTableNamesArray = new ArrayList();
                            // Only the current_tables entry is queried here, while
                            // getReqAdditionalFieldCount also reads current_multi_select_tables.
                            JSONArray jsonArray = (JSONArray) AdditionalFieldUtil.getConfig("request", "current_tables");
                            for (int index = 0; index < jsonArray.length(); index++) {
                                critTableNamesArray.add(MDHSettings.getInstance().getDynamicTableName(jsonArray.getString(index)));
                            }
                            SelectQueryImpl columnAliasSelectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                            columnAliasSelectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));

                            Criteria columnAliasCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), critTableNamesArray.toArray(), QueryConstants.IN);
                            columnAliasSelectQuery.setCriteria(columnAliasCriteria);
                            DataObject columnAliasDO = DataAccessUtil.getInstance().get(columnAliasSelectQuery);
                            if (columnAliasDO != null) {
                                Iterator columnAliasRowIterator = columnAliasDO.getRows("ColumnAliases");
                                while (columnAliasRowIterator.hasNext()) {
                                    Row columnAliasRow = (Row) columnAliasRowIterator.next();
                                    String admin_label = (String) columnAliasRow.get("ADMINLABEL");
                                    Long column_aliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
                                    int fields_length = (int)columnAliasRow.get("FIXED_LENGTH");
                                    String column_fieldType = (String)columnAliasRow.get("FIELD_TYPE");
                                    Boolean isNumeric = (Boolean)columnAliasRow.get("ONLY_NUMERIC");
                                        
                                    if(includeType)
                                    {
                                        // API keys come from WOTemplateUtil and are built from the
                                        // field type and the alias id.
                                        String apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(column_fieldType, column_aliasId);
                                        if (column_fieldType.equals("MultiSelect")) {
                                            multiSelectfields.add(apiKey);
                                        } else if (column_fieldType.equals("CheckBox")) {
                                                            checkBoxfields.add(apiKey);
                                        }
                                        // In this mode a MultiSelect or CheckBox field also goes
                                        // into a value-type list, and Pick List and Radio fields
                                        // go only to picklist_fields. The Numeric label is checked
                                        // before ONLY_NUMERIC, so a Text field flagged as numeric
                                        // lands in onlynumbertext_fields instead of text_fields.
                                        if (!column_fieldType.equalsIgnoreCase("Pick List") && !column_fieldType.equalsIgnoreCase("Radio")) {
                                            if (admin_label.startsWith("Numeric")) {
                                                numericUDFfields.add(apiKey);
                                            } else if(isNumeric) {
                                                onlyNumberUDFfields.add(apiKey);
                                            } else if (admin_label.startsWith("Text")) {
                                                        textUDFfields.add(apiKey);
                                            } else if (admin_label.startsWith("Decimal")) {
                                                decimalUDFfields.add(apiKey);
                                            } else if (admin_label.startsWith("Date")) {
                                                        dateUDFfields.add(apiKey);
                                            }
                                        } else {
                                                pickListFields.add(apiKey);
                                        }
                                        // Only fields with a positive FIXED_LENGTH appear in
                                        // length_set_fields, keyed by the same value as the other
                                        // lists.
                                        if(fields_length > 0)
                                        {
                                            lengthSetFields.put(apiKey, fields_length);
                                        }
                                        
                                    }
                                    else
                                    {
                                        // Here a single chain decides. MultiSelect and CheckBox
                                        // fields get no value-type list, while a Pick List or
                                        // Radio field is placed both in its label list and, below,
                                        // in picklist_fields.
                                        if (column_fieldType.equals("MultiSelect")) {
                                            multiSelectfields.add(column_aliasId);
                                        } else if (column_fieldType.equals("CheckBox")) {
                                                            checkBoxfields.add(column_aliasId);
                                        } else if (admin_label.startsWith("Numeric")) {
                                            numericUDFfields.add(column_aliasId);
                                        } else if(isNumeric) {
                                            onlyNumberUDFfields.add(column_aliasId);
                                        } else if (admin_label.startsWith("Text")) {
                                                    textUDFfields.add(column_aliasId);
                                        } else if (admin_label.startsWith("Decimal")) {
                                            decimalUDFfields.add(column_aliasId);
                                        } else if (admin_label.startsWith("Date")) {
                                                    dateUDFfields.add(column_aliasId);
                                        }
                                        if (column_fieldType.equalsIgnoreCase("Pick List") || column_fieldType.equalsIgnoreCase("Radio")) {
                                                pickListFields.add(column_aliasId);
                                        }
                                        if(fields_length > 0)
                                        {
                                            lengthSetFields.put(column_aliasId, fields_length);
                                        }
                                    }
                                }
                                woUDFFieldDetails.put("multiselect_fields", multiSelectfields);
                                        woUDFFieldDetails.put("checkbox_fields", checkBoxfields);
                                        woUDFFieldDetails.put("text_fields", textUDFfields);
                                        woUDFFieldDetails.put("onlynumbertext_fields", onlyNumberUDFfields);
                                        woUDFFieldDetails.put("numeric_fields", numericUDFfields);
                                        woUDFFieldDetails.put("decimal_fields", decimalUDFfields);
                                        woUDFFieldDetails.put("date_fields", dateUDFfields);
                                        woUDFFieldDetails.put("length_set_fields", lengthSetFields);
                                        woUDFFieldDetails.put("picklist_fields", pickListFields);
                                }

                                // The map is cached even when the query returned null and it holds
                                // no keys. ColumnAliases is the table list given with the entry.
                                CacheUtil.addToCache(cacheKey, woUDFFieldDetails, tableNames);
                            }
                        }
                        }

                    
            } catch (Exception ex) {
                    ex.printStackTrace();
            }

            return woUDFFieldDetails;
    }

        /**
         * Passes tableName through getDynamicTableName, then alters that table to add one column
         * of the given type and maximum length. A failure is logged at FINE and rethrown
         * unchanged.
         */
        public static void addColumn(String tableName, String columnName, String dataType, int maxSize) throws Exception {
                try {
                                AlterTableQueryImpl alt = new AlterTableQueryImpl(MDHSettings.getInstance().getDynamicTableName(tableName), columnName, 1);
                                alt.setDataType(dataType);
								alt.setMaxLength(maxSize);
                                DataAccessUtil.getInstance().alterTable(alt);
                } catch (Exception e) {
                                logger.log(Level.FINE, "Error occured while creating column=" + e);
                                throw e;
                }
        }
             

        
        /**
         * Sets DISPLAYNAME on what each criteria fetches, first from ACColumnConfiguration and
         * then from ACTableColumns, and writes each object back with a separate update.
         */
        private static void updateMickyColDisplayNames(Criteria mcAccolumnCr,Criteria mcActableCr,String attName) throws Exception{
        	SelectQuery sqAcCol = new SelectQueryImpl(new Table("ACColumnConfiguration"));
        	sqAcCol.addSelectColumn(new Column("ACColumnConfiguration","*"));
        	sqAcCol.setCriteria(mcAccolumnCr);
        	DataObject acColDo = DataAccessUtil.getInstance().get(sqAcCol);
        	acColDo.set("ACColumnConfiguration","DISPLAYNAME",attName);
        	ResourcesUtil.getInstance().update(acColDo);
        	
        	SelectQuery sqAcTable = new SelectQueryImpl(new Table("ACTableColumns"));
        	sqAcTable.addSelectColumn(new Column("ACTableColumns","*"));
        	sqAcTable.setCriteria(mcActableCr);
        	DataObject acTableDo = DataAccessUtil.getInstance().get(sqAcTable);
        	acTableDo.set("ACTableColumns","DISPLAYNAME",attName);
        	ResourcesUtil.getInstance().update(acTableDo);
        }
        
        /**
         * Renames a column alias in a list view. The column configuration is found through the
         * view's id in ACColumnConfigurationList. Table columns are matched across every
         * configuration id of the view, personalized ones included, so users' own copies of the
         * view also show the new name.
         */
        public static void updateMickyColDisplayNames(String viewName,String colAliase,String displayName) throws Exception{
        	Long id = ServiceDeskUtil.getInstance().getIDFromParentTable("ACColumnConfigurationList", "NAME", "NAME_NO", viewName);
            Criteria mcAccolumnCr = new Criteria(Column.getColumn("ACColumnConfiguration", "CONFIGNAME"), id, QueryConstants.EQUAL);
            mcAccolumnCr = mcAccolumnCr.and(new Criteria(Column.getColumn("ACColumnConfiguration", "COLUMNALIAS"), colAliase,QueryConstants.EQUAL));
            
            ArrayList persViewNameIds = ServiceDeskUtil.getInstance().getAllViewConfigurationIdsIncludingPersonalized(viewName);
            Criteria mcActableCr = new Criteria(Column.getColumn("ACTableColumns", "VIEWNAME"), persViewNameIds.toArray(), QueryConstants.IN);
            mcActableCr = mcActableCr.and(new Criteria(Column.getColumn("ACTableColumns", "COLUMNALIAS"), colAliase,QueryConstants.EQUAL));           
            
            updateMickyColDisplayNames(mcAccolumnCr,mcActableCr,displayName);
        }
        

	/**
	 * Removes an additional field given its ColumnAliases id. It drops the physical column,
	 * deletes the alias and pick-list rows, drops the matching columns in the service and archive
	 * tables, and cleans up list views, reports, form entries and template rules. Nothing is
	 * deleted when the id has no alias row. Any exception is logged, printed and rethrown.
	 */
	public void deleteUDFColumn(String module, Long columnAliasID) throws Exception {
		logger.log(Level.INFO, "Inside deleteUDFColumn ");
		try {
			// When the alias row exists, the TABLENAME stored on it replaces this lookup.
			String tableName = MODNAMEVSTABLES.get(module);
			String columnName = null;
			String aliasName = null;
			Boolean isCommon = false;
			String fieldType = null;

			// An id with no row gives an empty object, columnName then stays null, and the method
			// ends without deleting anything.
			DataObject columnAliasDO = getColumnAliasesDO(columnAliasID.toString());
			if (!columnAliasDO.isEmpty()) {
				Row columnAliasRow = columnAliasDO.getRow("ColumnAliases");
				logger.log(Level.INFO, " row r :::::::; " + columnAliasRow);
				if (columnAliasRow != null) {
					columnName = (String) columnAliasRow.get("COLUMNNAME");
					aliasName = (String) columnAliasRow.get("ALIASNAME");
					isCommon = (Boolean) columnAliasRow.get("IS_COMMON");
					tableName = (String) columnAliasRow.get("TABLENAME");
					fieldType = (String) columnAliasRow.get("FIELD_TYPE");
				}
			}
			logger.log(Level.INFO, "columnName :::::::; " + columnName);
			logger.log(Level.INFO, "tableName :::::::; " + tableName);

			if ((columnName != null) && (tableName != null)) {
				Criteria columnAliasDeleteCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, Criteria.EQUAL);
				columnAliasDeleteCriteria = columnAliasDeleteCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, Criteria.EQUAL));

				Criteria UDFPickListDeleteCriteria = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, Criteria.EQUAL);
				UDFPickListDeleteCriteria = UDFPickListDeleteCriteria.and(new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, Criteria.EQUAL));

				CMDBUtil.getInstance().deleteColumn(tableName, columnName);
				// Only the in-memory name is cleared, and only when it equals the dropped column,
				// so the name can be issued again. The external cache entry is not changed here.
				previousColumnRef.compareAndSet(columnName, null);

				ResourcesUtil.getInstance().delete(columnAliasDeleteCriteria);
				ResourcesUtil.getInstance().delete(UDFPickListDeleteCriteria);

				// Only single-value request fields have list-view entries, matching
				// insertListviewCustomizerEntries. Every other case takes the else branch and
				// drops the column from the service and archive multi tables.
				if ("requests".equals(module) && (!fieldType.equals("MultiSelect")) && (!fieldType.equals("CheckBox"))) {
					CMDBUtil.getInstance().deleteColumn(MODNAMEVSTABLES.get("srequests").toString(), columnName);
					CMDBUtil.getInstance().deleteColumn(MODNAMEVSTABLES.get("arcrequests").toString(), columnName);
					deleteListviewCustomizerEntries(columnName);
					deleteRportColumn(columnName, tableName);
				}else {
					CMDBUtil.getInstance().deleteColumn(MODNAMEVSTABLES.get("srequestsMulti").toString(), columnName);
					CMDBUtil.getInstance().deleteColumn(MODNAMEVSTABLES.get("arcrequestsMulti").toString(), columnName);
					deleteRportColumn(columnName, tableName);
				}
				
				// Form entries are removed by alias name. Template rules that reference the column
				// are removed for incident templates, and also for service templates when the
				// field is shared through IS_COMMON.
				WOTemplateUtil.getInstance().deleteFormCustomizerEntries(aliasName, true, isCommon, null);
				ArrayList fieldList = new ArrayList();
				fieldList.add(columnName);
				WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("INCIDENT",null, fieldList, tableName);
				if (isCommon) {
					WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedUDFFromAllTemplates("SERVICE",null, fieldList, tableName);
				}

			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception during delete custom Field: ", e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds an additional field from start to finish. Outcomes are reported to the request as
	 * warning or failure messages and through errMsgMap, not through a return value. errMsgMap
	 * gets the name and typeOfInfo 2; typeOfInfo becomes 1, with probCause set, when the field
	 * limit is reached.
	 */
	public void addUDFColumn(String module, HashMap fieldDetails, HttpServletRequest request, HashMap<String, Object> errMsgMap) throws Exception {
		String errorType = "Success";
		StringBuffer errMsg = new StringBuffer();
		try {
			String aliasname = (String) fieldDetails.get("aliasName");
			errMsgMap.put("name", aliasname);
			errMsgMap.put("typeOfInfo", 2);

			// A blank alias name adds nothing and reports the sdp.jserror.name message.
			if ((aliasname != null) && (!"".equals(aliasname.trim()))) {

				String tableName = MODNAMEVSTABLES.get(module);
				String fieldType = (String) fieldDetails.get("fieldType");
				// This is the same table choice that getUDFColumnName makes. That method reads the
				// module and type again from request parameters, so the request and fieldDetails
				// must describe the same field.
				if (fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")) {
					tableName = MODNAMEVSTABLES.get("requestsMulti");
				}
				String dataType = (String) fieldDetails.get("dataType");
				String defaultValue = (String) fieldDetails.get("defaultValue");
				String only_numbers = (String) fieldDetails.get("only_numbers");
				String isCommon = (String) fieldDetails.get("isCommon");
				String cause = "Not Defined";
				String isPII = (String) fieldDetails.get("isPII");
				String encryptField = (String) fieldDetails.get("encryptField");
				int length = 0;
				if (fieldDetails.containsKey("length")) {
					// length must be an Integer in the map; any other type throws
					// ClassCastException, which the generic catch handles.
					length = (Integer) fieldDetails.get("length");
				}
				logger.log(Level.INFO, "fieldType :::::::  " + fieldType);
				logger.log(Level.INFO, "dataType :::::::  " + dataType);
				logger.log(Level.INFO, "defaultValue :::::::  " + defaultValue);

				// This call already alters the table, so the column exists before the transaction
				// below begins.
				String columnName = getUDFColumnName(request);
				logger.log(Level.INFO, "columnName :::::::  " + columnName);
				request.setAttribute("colName", columnName);

				// The limit text shows only Additional_Fields_Count, although the multi-select and
				// radio limits also bound the name search.
				if ((columnName != null) && ("CanNotBeAdded".equals(columnName))) {
					errMsgMap.put("typeOfInfo", 1);
					errorType = "Warning";
					int count = 0;
					ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield");
					String charCountStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_ALLOWED_FIELDS", "Additional_Fields_Count");
					if (charCountStr != null) {
						count = Integer.parseInt(charCountStr);
					}
					cause = MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.additionalfield.add.countrestrict.msg"), Integer.toString(count));
					ServiceDeskUtil.addWarningMessage(request, cause);
					errMsgMap.put("probCause", cause);
				} else {
					// Only a generated UDF_ name goes on; a null name ends in the failure message
					// below.
					if ((columnName != null) && (columnName.indexOf("UDF_") >= 0)) {
						// adminLabel is null for any type other than CHAR, LONG, DATE or DOUBLE,
						// and the trim below then throws into the generic catch.
						String adminLabel = getAdminLabel(columnName);
						
						//update in Column Aliases Table

						DataObject columnAliasesDO = ResourcesUtil.getInstance().constructDataObject();
						Row columnAliasRow = new Row("ColumnAliases");

						// tableName here is the base name from MODNAMEVSTABLES, not the translated
						// name used for the alter. deleteUDFColumn later reads it back from this
						// row.
						columnAliasRow.set("TABLENAME", tableName.trim());
						columnAliasRow.set("COLUMNNAME", columnName.trim());
						columnAliasRow.set("ALIASNAME", aliasname.trim());
						columnAliasRow.set("ADMINLABEL", adminLabel.trim());

						String desc = (String) fieldDetails.get("desc");
						if (desc != null) {
							columnAliasRow.set("COLUMNDESC", desc.trim());
						}
						columnAliasRow.set("FIELD_TYPE", fieldType);

						if (defaultValue != null) {
							columnAliasRow.set("DEFAULT_VALUE", defaultValue.trim());
						}
						if (length != 0) {
							columnAliasRow.set("FIXED_LENGTH", length);
						}
						// Boolean.valueOf maps null, or any text other than true in any case, to
						// false.
						columnAliasRow.set("ONLY_NUMERIC", Boolean.valueOf(only_numbers));
						columnAliasRow.set("IS_COMMON", Boolean.valueOf(isCommon));
						columnAliasRow.set("IS_PII", Boolean.valueOf(isPII));
						columnAliasRow.set("IS_ENCRYPTED", Boolean.valueOf(encryptField));

						// The transaction covers the pick-list values, the alias row, and the form
						// and list-view entries. The column created earlier by getUDFColumnName
						// was added before begin.
						ResourcesUtil.getInstance().getUserTransaction().begin();
						//insert pick list values
						if (fieldType.equals(PICK_LIST) || fieldType.equals("MultiSelect")) {
							Vector pickListValues = (Vector) ((List) fieldDetails.get("listValues"));
							int maxAllowedOptions4MultiSelect = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED", "Multi_Select_Additional_Field"));
							// A Pick List field stores its values whatever their count. A
							// MultiSelect field stores them only when they are present and no more
							// than MAX_OPTIONS_ALLOWED; otherwise none are stored and the add
							// continues.
							if (fieldType.equals(PICK_LIST) || ((pickListValues != null) && (pickListValues.size() <= maxAllowedOptions4MultiSelect))) {
								// A pick list sent without values stores none.
								if (!"Success".equals(insertPickListRecord(pickListValues, tableName, columnName)) && pickListValues != null) {
									throw new Exception("Pick list values could not be stored");
								}
							}
						}

						try {
							columnAliasesDO.addRow(columnAliasRow);
							logger.log(Level.INFO, "columnALiasesDO : {0}", columnAliasesDO);
							ResourcesUtil.getInstance().add(columnAliasesDO);

							logger.log(Level.INFO, "Going to insert related entries");
							// Form and list-view entries exist only for single-value request
							// fields. Multi-value fields and other modules get only the alias row.
							if (("requests".equals(module)) && (columnName != null) && (!fieldType.equals("MultiSelect")) && (!fieldType.equals("CheckBox"))) {
								insertFormCustomizerEntries(columnName);
								insertListviewCustomizerEntries(columnName, module, dataType);
							}
							ResourcesUtil.getInstance().getUserTransaction().commit();
							
							//START Adding additional field entry in system audit
							errMsg.append("field name - ").append(aliasname);
							errMsg.append("\n field type - ").append(fieldType);
							errMsg.append("\n description - ").append(desc);
							errMsg.append("\n default Value - ").append(defaultValue);
							// The audit text lists the field's settings; the PII line appears only
							// for the five field types named here.
							if (fieldType.equals("Multi Line") || fieldType.equals("Single Line") || fieldType.equals("Pick List") || fieldType.equals("Date/Time") || fieldType.equals("Numeric")) {
								errMsg.append("\n PII - " + (Boolean.valueOf(isPII).booleanValue() ? "Enabled" : "Disabled"));
							}
							errMsg.append("\n added");
							ServiceDeskUtil.getInstance().populateSystemLog("Admin", " Incident - Additional Fileds" , errMsg.toString(), cause, 2, 1);
							//END Adding additional field entry in system audit
							
						} catch (Exception ex) {
							// The failure is logged and the transaction rolled back. A failure
							// message is added to the request.
							if (ResourcesUtil.getInstance().getUserTransaction().getStatus() != javax.transaction.Status.STATUS_NO_TRANSACTION) {
								ResourcesUtil.getInstance().getUserTransaction().rollback();
							}
							logger.log(Level.WARNING, "Exception in adding UDF : {0}", ex);
							errorType = "Exception";
							ServiceDeskUtil.addFailureMessage(request,  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")), true);
						}
					} else {
						errorType = "Exception";
						ServiceDeskUtil.addFailureMessage(request, "ColumnName is null, and hence acannot be added", false);
					}
				}
			} else {
				errorType = "Exception";
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.jserror.name"), false);
			}
		} catch (DataAccessException dae) {
			// A DataAccessException is logged at INFO and adds no message to the request, unlike
			// the generic case below.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
			errorType = "Exception";
			logger.log(Level.INFO, "Exception in adding UDF column " + dae);
		} catch (Exception e) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, Add Additional Field");
			logger.log(Level.SEVERE, "Exception in adding UDF column : {0}", e);
			ServiceDeskUtil.addFailureMessage(request,  MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.add.failure.defaulterror"), ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.common.addiotnalfield")), true);
			errorType = "Exception";
		}
	}

	/**
	 * Returns "Exception" when storing the values fails, including a null list reaching
	 * Collections.sort, and "Success" otherwise. The failure is logged.
	 */
	public String insertPickListRecord(Vector pickListValues, String tableName, String columnName) {
		String errorType = "Success";
		try {
			// it should be sorted in ignore case order
			int size = 0;
			if (pickListValues != null) {
				size = pickListValues.size();
			}

			// Sorts the caller's Vector in place, ignoring case and putting nulls first, before
			// the values are cleaned, so the order follows the text as entered. Example: beta,
			// Alpha, -, a<b sorts to -, a<b, Alpha, beta, and the stored values are "a b", "Alpha"
			// and "beta".
			Collections.sort(pickListValues, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					if ((o1 == null) && (o2 == null)) {
						return 0;
					}
					if ((o1 == null) && (o2 != null)) {
						return -1;
					}
					if ((o1 != null) && (o2 == null)) {
						return 1;
					}

					return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
				}
			});

			DataObject pickListDO = ResourcesUtil.getInstance().constructDataObject();

			for (int iterator = 0; iterator < size; iterator++) {
				String value = (String) pickListValues.get(iterator);
				// Angle brackets become spaces for every table. The table name is compared
				// exactly, so the semicolon step applies only when the caller passes the literal
				// WorkOrder_Multi_Fields, as addUDFColumn does for MultiSelect and CheckBox
				// fields. A null element throws here, and the result is Exception.
				value = value.replaceAll("<", " ");
				value = value.replaceAll(">", " ");
				if (tableName.equals("WorkOrder_Multi_Fields")) {
					value = value.replaceAll(";", " ");
				}

				// A lone "-" is dropped. Every other value is stored as cleaned, and no duplicate
				// check is made here.
				if (!value.equals("-")) {
					Row pickListRow = new Row("UDF_PickListValues");
					pickListRow.set("TABLENAME", tableName);
					pickListRow.set("COLUMNNAME", columnName);
					pickListRow.set("VALUE", value);
					pickListDO.addRow(pickListRow);
				}
			}

			// All rows go in with one add call, so a failure of that call makes the result
			// Exception for the whole list.
			ResourcesUtil.getInstance().add(pickListDO);

		} catch (Exception ex) {
			logger.log(Level.SEVERE,"Exception thrown while adding pick list values : {0}" ,ex);
			errorType = "Exception";
		}
		return errorType;
	}
}
