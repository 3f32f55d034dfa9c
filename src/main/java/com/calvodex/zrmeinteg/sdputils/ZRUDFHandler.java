/*
 * Keeps the reporting-side module model held by DataModeler, and the recorder configuration files,
 * in step with user-defined fields and custom configuration entities. A single shared instance
 * from getInstance handles each field add, rename or delete in one of three ways: column changes
 * on a module that already exists, join tables for choice-type fields on dynamic UDF tables, or a
 * new module definition when the module is not yet modelled. populateModuleAdditionalFields sends
 * every stored ColumnAliases row through the same paths in bulk. It reads those rows from a
 * per-helpdesk cache, which resetcolumnAliasCache clears. The XML methods edit three per-helpdesk
 * configuration files and then refresh the recorder and the entity caches.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.DataModeler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.recorder.DataRecorder;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ZRUDFHandler {

    /**
     * The one shared instance, created lazily inside the synchronized getInstance.
     */
    private static ZRUDFHandler zrudfHandler = null;
    private DataModeler tableModeler = null;
    private static ServiceDeskUtil sdUtil = null;

    private Map<Long, List> ignoreList = null;

    private static IntegCommonUtil commonUtil = null;
    /**
     * Caches ColumnAliases query results by helpdesk ID. Every read and write locks this map, and
     * resetcolumnAliasCache drops only the current helpdesk's entry.
     */
    private HashMap<Long, DataObject> columnDetails = new HashMap();


    /**
     * The constructor is private, so this is the only way to get an instance. It also fills the
     * static sdUtil and commonUtil once, and the instance methods use both, so they rely on this
     * method having run first.
     */
    public static synchronized ZRUDFHandler getInstance() throws Exception {
        if (zrudfHandler == null) {
            zrudfHandler = new ZRUDFHandler();
            sdUtil = ServiceDeskUtil.getInstance();
            commonUtil = IntegCommonUtil.getInstance();
        }
        return zrudfHandler;
    }

    /**
     * Takes the modeler reference once; every later call reuses it.
     */
    private ZRUDFHandler() throws Exception {
        this.ignoreList = new HashMap<>();
        this.tableModeler = DataModeler.getInstance();
    }

    /*
     * Method Name            :updateZRAdditionalFields
     * Params                 : Table Name, Column Name, alias Name, is common, datatype and operation
     * Methodology            : Updates the zr module when a udf field is added, renamed or removed
     * Return Type            : void
     * Modifier               : public
     * Exceptions Thrown      : Exception
     */
    public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation) throws Exception {
        // Passes a null reference name and field ID. Those two values are only read on the
        // choice-type paths, where they build join table names.
        updateZRAdditionalFields(tableName, colName, aliasName, isCommon, dataType, operation, null, null);
    }

    /*
     * Method Name            :updateZRAdditionalFields
     * Params                 : Table Name, Column Name, alias Name, is common, datatype, operation, reference name and field id
     * Methodology            : Updates the zr module when a udf field is added, renamed or removed
     * Return Type            : void
     * Modifier               : public
     * Exceptions Thrown      : Exception
     */
    public void updateZRAdditionalFields(String tableName, String colName, String aliasName, boolean isCommon, String dataType, String operation, String referenceName, Long fieldId) throws Exception {
        // A null module name means the table belongs to no reporting module; the later steps are
        // then skipped.
        String moduleName = ServiceDeskUtil.getInstance().getZRModuleName(tableName);

        String parentTable = null;
        boolean isRename = false;
        // srTableName is the key under which the table appears in the dynamic UDF table list.
        // isCommonUDF is true only for listed tables, except that the WorkLog and CI Relationship
        // cases below force it to true.
        String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
        boolean isCommonUDF = sdUtil.loadUDFDynamicTableList().containsKey(srTableName);

        // Each special case below applies only when its module is integrated, and it replaces the
        // module name found by the table lookup.
        HashMap integratedModules = DataModeler.getIntegModules();
        if (integratedModules.get("Change") != null && "Change_Fields".equalsIgnoreCase(tableName)) {
            parentTable = "ChangeDetails";
            moduleName = "Change";
        }
        if (integratedModules.get("Project") != null && "Project_Fields".equalsIgnoreCase(tableName)) {
            parentTable = "ProjectDetails";
            moduleName = "Project";
        }
        // The WorkLog field table name is looked up per helpdesk through MDHSettings instead of
        // being compared as a fixed string.
        if(integratedModules.get("WorkLog") != null && MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields").equalsIgnoreCase(tableName)){
            parentTable = "ChargesTable" ;
            isCommonUDF = true;
            moduleName = "WorkLog";
        }
        // For Software Licenses the field table name is replaced by the main table, so all later
        // column and join work targets SoftwareLicenses.
        if(integratedModules.get("Software Licenses") != null && "SoftwareLicense_Fields".equalsIgnoreCase(tableName)) {
            tableName = "SoftwareLicenses";
            moduleName = "Software Licenses";
        }
        if (integratedModules.get("CI Relationship") != null && "InstanceRelationship".equalsIgnoreCase(tableName)) {
            isCommonUDF = true;
            moduleName = "CI Relationship";
        }

        // Normalises dataType. Date, date/time, URL and email types become the reporting type from
        // getZRDataType. The four choice types keep their name only on common UDF tables. Anything
        // else becomes null, which later means a plain column. For example, "Pick List" on a
        // non-common table ends as null and is added as an ordinary column.
        if ("Date".equalsIgnoreCase(dataType) || "Date/Time Field".equalsIgnoreCase(dataType) || "Date/Time".equalsIgnoreCase(dataType) || "Url".equalsIgnoreCase(dataType) || "Email".equals(dataType)) {
            dataType = TableModeler.getInstance().getZRDataType(dataType);
        } else {
            if (!("MultiSelect".equalsIgnoreCase(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
                dataType = null;
            } else {
                if (!isCommonUDF) {
                    dataType = null;
                }
            }
        }

        // A rename is handled as a removal of the old column followed by an add of the new one, so
        // both blocks below run.
        if (moduleName != null && "rename".equalsIgnoreCase(operation)) {
            isRename = true;
        }

        if (moduleName != null && "delete".equalsIgnoreCase(operation) || isRename) {
            // Choice fields on common tables live in their own join tables named table + "_" +
            // fieldId (for example "T_42"), so those tables are dropped instead of a column.
            if (isCommonUDF && dataType != null && (dataType.equals("MultiSelect") || dataType.equals("Pick List") || dataType.equals("Radio") || dataType.equals("CheckBox"))) {
                removeTables(tableName, moduleName, referenceName, fieldId);
            } else {
                String commonAliasName = aliasName;
                // On rename, aliasName already holds the new label. The old alias is therefore
                // found in the query-builder module details by matching the physical column name.
                // If no column matches, the new alias is used as it stands.
                if (isRename) {
                    ModuleDetails moduleObj = AQBManager.getInstance().getModuleDetails(moduleName);
                    Map columns = moduleObj.tableDetails.get(tableName).columns;
                    for (Object col : columns.values()) {
                        if (col instanceof ColumnDetails columnDetails) {
                            if (columnDetails.name.equals(colName)) {
                                commonAliasName = columnDetails.alias;
                            }
                        }
                    }
                }
                tableModeler.removeColumn(moduleName, tableName, commonAliasName);
            }
        }
        // If the alias is already used anywhere in the module, the configured UDF suffix is
        // appended after a space. For a rename this check runs after the old column has been
        // removed, so a field's own old alias does not count as a clash.
        if (moduleName != null && tableModeler.isColumnExists(moduleName, aliasName)) {
            aliasName = aliasName + " " + ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
        }
        if (moduleName != null && "add".equalsIgnoreCase(operation) || isRename) {
            // When the module is already modelled, the field becomes a plain column (null type), a
            // join table (choice type on a common table) or a typed column.
            if (this.tableModeler.isModuleExists(moduleName)) {
                if (dataType == null) {
                    tableModeler.addNewColumn(moduleName, tableName, aliasName, colName);
                } else if (isCommonUDF && ("MultiSelect".equals(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
                    addNewTables(moduleName, tableName, aliasName, colName, dataType, fieldId, referenceName);
                } else {
                    tableModeler.addNewColumn(moduleName, tableName, aliasName, colName, dataType);
                }
            } else {
                // A module that does not exist yet is built around this single column, except for
                // Change, which is never created here.
                if(!"Change".equalsIgnoreCase(moduleName)) {
                    JSONObject column = new JSONObject();
                    column.put("alias", aliasName);
                    column.put("name", colName);
                    // entityName and field_id tell addNewModule to turn this column into a join
                    // table rather than keep it as a plain column.
                    if (isCommonUDF && ("MultiSelect".equalsIgnoreCase(dataType) || "Pick List".equals(dataType) || "CheckBox".equals(dataType) || "Radio".equals(dataType))) {
                        column.put("entityName", referenceName);
                        column.put("field_id", fieldId);
                    }
                    if (dataType != null) {
                        column.put("type", dataType);
                    }
                    column.put("lookup", false);
                    JSONArray columnList = new JSONArray();
                    columnList.put(column);
                    addNewModule(moduleName, tableName, columnList);
                }
            }
        }

        // Multi-select and checkbox fields on dynamic UDF tables have recorder entries keyed by
        // their join table name. This check reads the dynamic table list directly, so the WorkLog
        // and CI Relationship overrides of isCommonUDF do not count here.
        if (moduleName != null && sdUtil.loadUDFDynamicTableList().containsKey(srTableName) && ("MultiSelect".equalsIgnoreCase(dataType) || "CheckBox".equals(dataType))) {
            String tempTableName = tableName + "_" + fieldId;
            HashMap entity = null ;
            // The key column comes from the referenced entity's table when the reference is a
            // known entity, and otherwise from the dynamic table's own entry. In both cases the
            // first primary key column is taken.
            if (referenceName  != null && sdUtil.loadEntityList().containsKey(referenceName)) {
                entity = (HashMap) sdUtil.loadEntityList().get(referenceName);
            } else {
                entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(srTableName);
            }
            String columnName = (String) MetaDataUtil.getTableDefinitionByName((String) entity.get("table_name")).getPrimaryKey().getColumnList().get(0);

            // Site references use a doubled suffix, such as "T_42_42", to match the extra table
            // level that addNewTables creates for them.
            if ("site".equals(referenceName)) {
                tempTableName = tableName + "_" + fieldId + "_" + fieldId;
            }
            // Only rename and delete touch the recorder entries; an add leaves them as they are.
            if (isRename) {
                DataRecorder.getInstance().updateRenameColEntriesInPSR(tempTableName, columnName, aliasName, moduleName);
            } else if ("delete".equalsIgnoreCase(operation)) {
                DataRecorder.getInstance().removeDeleteColEntriesInPSR(tempTableName, columnName, moduleName);
            }
        }
    }

    /**
     * Drops the join table table + "_" + fieldId. For site references it also drops the
     * second-level table + "_" + fieldId + "_" + fieldId. Example: table "T" with field 42 removes
     * "T_42", plus "T_42_42" for a site field.
     */
    public void removeTables(String tableName, String moduleName, String referenceName, Long fieldId) throws Exception {
        tableModeler.removeTable(moduleName, tableName + "_" + fieldId);
        if (referenceName != null && referenceName.equals("site")) {
            tableModeler.removeTable(moduleName, tableName + "_" + fieldId + "_" + fieldId);
        }
    }

    /**
     * Adds the join table for one choice field. The joined table and its value column come from
     * the referenced entity when that name is known, and otherwise from the field table's dynamic
     * entry.
     */
    public void addNewTables(String moduleName, String tableName, String aliasName, String columnName, String type, Long fieldId, String entityName) throws Exception {
        HashMap entity = null;
        if (entityName != null && sdUtil.loadEntityList().containsKey(entityName)) {
            entity = (HashMap) sdUtil.loadEntityList().get(entityName);
            // Site needs two hops. First an empty join goes from T to the site table under alias
            // "T_42" on columnName. Then columnName becomes the site column, the entity switches
            // to the "site-sd" entry and tableName becomes "T_42", so the final join below is
            // aliased "T_42_42" off "T_42".
            if (entityName.equals("site")) {
                tableModeler.addNewTable(moduleName, entity.get("table_name").toString(), new JSONArray(), tableName, tableName + "_" + fieldId, columnName);
                columnName = entity.get("column_name").toString();
                entity = (HashMap) sdUtil.loadEntityList().get(entityName + "-sd");
                tableName = tableName + "_" + fieldId;
            }
        } else {
            entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(ServiceDeskUtil.getInstance().getTableNameInLoadUDFDynamicModulesList(tableName));
            // The WorkLog field table and InstanceRelationship always take their choice values
            // from UDF_PickListValues.VALUE, whatever the dynamic list holds.
            if (tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))) {
                entity = new HashMap<>();
                entity.put("column_name", "VALUE");
                entity.put("table_name", "UDF_PickListValues");
            } else if (tableName.equalsIgnoreCase("InstanceRelationship")) {
                entity = new HashMap<>();
                entity.put("column_name", "VALUE");
                entity.put("table_name", "UDF_PickListValues");
            }
        }
        JSONObject column = new JSONObject();
        column.put("name", entity.get("column_name").toString());
        column.put("alias", aliasName);

        // Multi-value fields join all their selected values into one comma-separated text, for
        // example STRING_AGG(CAST(T_42.VALUE AS VARCHAR),','). Pick lists and radios expose the
        // single joined value.
        if ("MultiSelect".equals(type) || "CheckBox".equals(type)) {
            column.put("formulaColumn", "STRING_AGG(CAST(" + tableName + "_" + fieldId + "." + entity.get("column_name").toString() + " AS VARCHAR),',')");
        }

        JSONArray columns = new JSONArray();
        columns.put(column);

        // Joins tableName.columnName to the entity table under alias tableName + "_" + fieldId,
        // carrying the one aliased value column.
        tableModeler.addNewTable(moduleName, entity.get("table_name").toString(), columns, tableName, tableName + "_" + fieldId, columnName);
    }

    /**
     * Turns a stored reference entity ID into the entity name that the join code looks up.
     */
    public String getEntityName(Long entityID) throws Exception {
        return SDModuleUtil.getEntityName(entityID);
    }

    /*
     * Method Name            :addNewModule
     * Params                 : Module Name, Table Name, Column List
     * Methodology            : This method is handles the addition of new udf fields in zr modules
     * Return Type            : void
     * Modifier               : public
     * Exceptions Thrown      : Exception
     */
    public void addNewModule(String moduleName, String tableName, JSONArray columnList) throws Exception {
        // Builds a full module definition only for tables in the dynamic UDF table list. For any
        // other table details stays null and the method does nothing.
        HashMap details = null;
        boolean isUDFModules = false;
        String srTableName = tableName;
        srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
        if (sdUtil.loadUDFDynamicTableList().containsKey(srTableName)) {
            HashMap tableDetails = sdUtil.loadUDFDynamicTableList();
            details = (HashMap) tableDetails.get(srTableName);
            isUDFModules = true;
        }
        if (details != null) {
            // The tables array is filled in this order: join tables for choice columns, the field
            // table itself, any parent tables, then the parent module's base table.
            JSONObject module = new JSONObject();
            module.put("name", moduleName);

            JSONArray tableArray = new JSONArray();
            module.put("tables", tableArray);

            JSONObject table = new JSONObject();
            table.put("name", tableName);
            // Table-level settings are copied from the dynamic table entry. createdTime and
            // timeBound are copied only when present.
            table.put("pkColumn", details.get("pkColumn"));
            table.put("parentModule", details.get("parentModule"));
            table.put("regularSyncCriteria", details.get("regularSyncCriteria"));
            table.put("description", details.get("description") );
            if(details.get("createdTime")!=null){
                table.put("createdTime", details.get("createdTime"));
            }
            if(details.get("timeBound")!=null){
                table.put("timeBound", details.get("timeBound"));
            }
            table.put("fullSyncCriteria", details.get("fullSyncCriteria"));

            if(isUDFModules){
                table.put("concatQuery", details.get("concatQuery"));
                table.put("isMultiSelectTable", details.get("isMultiSelectTable"));
            }

            Iterator itr = columnList.iterator();

            JSONArray newColumnList = new JSONArray();
            String orginalTableName = tableName;
            // Choice columns on UDF modules become join-table entries and are left out of the
            // field table's own column list. All other columns pass through unchanged.
            while (itr.hasNext()) {
                JSONObject column = (JSONObject) itr.next();
                String type = column.optString("type","");

                if (isUDFModules && ("MultiSelect".equalsIgnoreCase(type) || "Pick List".equals(type) || "Radio".equalsIgnoreCase(type) || "CheckBox".equalsIgnoreCase(type))) {

                    // An entity ID of 0 (the default when absent) and the text "null" (the default
                    // name) both mean no reference was supplied.
                    Long entityID = column.optLong("entity_id",0);
                    String entityName = null;
                    entityName = column.optString("entityName", "null");

                    HashMap entity = null;
                    // A referenced entity is used when an ID is present or the given name is a
                    // known entity. The name is resolved from the ID when only the ID came in:
                    // rows from populateModuleAdditionalFields carry entity_id, while
                    // updateZRAdditionalFields passes entityName.
                    if (entityID.longValue() != 0L && entityID != null || !(entityName.equals("null")) && sdUtil.loadEntityList().containsKey(entityName)) {

                        if (entityName.equals("null")) {
                            entityName = getEntityName(entityID);
                        }
                        // Site adds the first hop from T to the site table as T_<field_id>. The
                        // loop then treats T_<field_id> as the field table, with the column
                        // renamed to the site column and the "site-sd" entity, so the value join
                        // below gets alias T_<field_id>_<field_id>.
                        if (entityName.equals("site")) {
                            entity = (HashMap) sdUtil.loadEntityList().get(entityName);

                            JSONObject referTable = new JSONObject();
                            referTable.put("alias", tableName + "_" + column.get("field_id"));
                            referTable.put("name", entity.get("table_name").toString());
                            referTable.put("joinwith", column.getString("name"));
                            referTable.put("parenttable", tableName);
                            tableArray.put(referTable);

                            tableName = tableName + "_" + column.get("field_id");

                            column.put("name", entity.get("column_name").toString());
                            entity = (HashMap) sdUtil.loadEntityList().get(entityName + "-sd");
                        } else {
                            entity = (HashMap) sdUtil.loadEntityList().get(entityName);
                        }
                    } else {
                        entity = (HashMap) sdUtil.loadUDFDynamicTableList().get(srTableName);
                    }

                    String joinTableName = entity.get("table_name").toString();
                    String joinColumnName =  entity.get("column_name").toString();

                    JSONObject joinTable = new JSONObject();
                    // tableName + "_" + field_id is the same join name that removeTables and the
                    // recorder entries use for this field.
                    joinTable.put("alias", tableName + "_" + column.get("field_id"));
                    joinTable.put("name", joinTableName);
                    joinTable.put("joinwith", column.getString("name"));
                    joinTable.put("parenttable", tableName);

                    JSONObject aliasColumn = new JSONObject();

                    aliasColumn.put("name", joinColumnName);
                    aliasColumn.put("alias", column.getString("alias"));
                    if ("CheckBox".equalsIgnoreCase(column.optString("type","")) || "MultiSelect".equalsIgnoreCase(column.optString("type",""))) {
                        aliasColumn.put("formulaColumn", "STRING_AGG(CAST(" + tableName + "_" + column.get("field_id") + "." + joinColumnName + " AS VARCHAR),',')");
                    }
                    JSONArray columns = new JSONArray();
                    columns.put(aliasColumn);
                    joinTable.put("columns", columns);

                    tableArray.put(joinTable);

                    // Restores the real field table name after a site column, so the next column
                    // joins from it again.
                    tableName = orginalTableName;
                }
                else {
                    newColumnList.put(column);
                }
            }

            JSONObject pkcolumn = new JSONObject();
            // The parent module supplies the base table. If it is not found, the method returns
            // without adding anything.
            ModuleDetails moduleObj = AQBManager.getInstance().getModuleDetails((String) details.get("parentModule"));

            if (moduleObj == null) {
                return;
            }

            String baseTable = moduleObj.baseTable;
            // Ordinary tables carry the base table's first primary key column under the pkColumn
            // alias. Multi-select tables (flag stored as the text "true") put it on the base table
            // entry further down instead.
            if(!isUDFModules || !(details.get("isMultiSelectTable").equals("true"))) {
                pkcolumn.put("alias", details.get("pkColumn"));
                pkcolumn.put("name", MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0));
                newColumnList.put(pkcolumn);
            }

            table.put("columns", newColumnList);
            tableArray.put(table);

            // Each comma-separated parentTable name is added as a table whose parent is the base
            // table.
            if(isUDFModules){
                if(details.containsKey("parentTable")) {
                    String parentTable = (String) details.get("parentTable");
                    String[] parentTables = parentTable.split(",");
                    for (String parTable : parentTables) {
                        JSONObject tableJson = new JSONObject();
                        tableJson.put("name",parTable);
                        tableJson.put("parenttable",baseTable);
                        tableArray.put(tableJson);
                    }
                }
            }

            // createdTime is the key of the base table's creation column in the query-builder
            // details. Its real column name is read from there and added as a hidden date column
            // under the alias from the dynamic entry. Without it, the base table entry has no such
            // column.
            String createdTime = moduleObj.tableDetails.get(baseTable).createdTime;
            if (moduleName != null) {
                JSONArray columnArray1 = new JSONArray();
                if (createdTime != null) {
                    JSONObject column1 = new JSONObject();

                    Map columns = moduleObj.tableDetails.get(baseTable).columns;
                    ColumnDetails col = (ColumnDetails) columns.get(createdTime);
                    column1.put("alias", details.get("createdTime"));
                    column1.put("name", col.name);
                    column1.put("type", "date");
                    column1.put("hide", "yes");
                    columnArray1.put(column1);
                }

                if(isUDFModules) {
                    if(details.get("isMultiSelectTable").equals("true"))  {
                        JSONObject pkColumn = new JSONObject();
                        pkColumn.put("alias", details.get("pkColumn"));
                        pkColumn.put("name", MetaDataUtil.getTableDefinitionByName(baseTable).getPrimaryKey().getColumnList().get(0));
                        columnArray1.put(pkColumn);
                    }
                }

                JSONObject table1 = new JSONObject();
                table1.put("name", baseTable);
                // The base table hangs off the field table. At this point tableName is the
                // original name again, because the loop restored it.
                table1.put("parenttable", tableName);
                table1.put("columns", columnArray1);

                tableArray.put(table1);

                DataModeler.getInstance().addNewModule(module);
            }
        }
    }

    /**
     * Removes the whole module from DataModeler once no non-encrypted ColumnAliases rows remain
     * for this table and common flag. A module that is not modelled is left alone.
     */
    public void checkAndRemoveEmptyTableAtZRMEModules(String tableName, String moduleName, boolean isCommon) throws Exception {
        if (tableModeler.isModuleExists(moduleName)) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
            // comparator 0: equal
            Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
            c = c.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), isCommon, QueryConstants.EQUAL));
            c = c.and(new Criteria(Column.getColumn("ColumnAliases", "IS_ENCRYPTED"), false, QueryConstants.EQUAL));
            sql.setCriteria(c);
            DataObject obj = ResourcesUtil.getInstance().get(sql);
            Iterator iter = obj.getRows("ColumnAliases");
            if (!iter.hasNext()) {
                DataModeler.getInstance().removeModule(moduleName);
            }
        }
    }

    /*
     * Method Name            :populateModuleAdditionalFields
     * Params                 : Module Name
     * Methodology            : This method is responsible for populating the already present zr additional fields.
     * Return Type            : void
     * Modifier               : public
     * Exceptions Thrown      : Exception
     */
    public void populateModuleAdditionalFields(String mName) throws Exception {
        // Rebuilds the UDF columns of one module, or of every supported module when mName is
        // "AllModules".
        HashMap supportingModules = DataModeler.getIntegModules();
        HashMap moduleDetails = new HashMap();
        HashMap tableDetails = new HashMap();
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        DataObject obj = null;
        // ColumnAliases rows are queried once per helpdesk and reused until resetcolumnAliasCache
        // runs. The lock stops two threads from both filling the same entry.
        synchronized (columnDetails) {
            if (columnDetails.get(helpdeskID) == null) {
                obj = this.getColumnDetails();
                columnDetails.put(helpdeskID, obj);
            } else {
                obj = columnDetails.get(helpdeskID);
            }
        }

        Iterator iter = obj.getRows("ColumnAliases");

        String parentTable = null;

        while (iter.hasNext()) {
            Row columnAliasRow = (Row) iter.next();

            String aliasName = (String) columnAliasRow.get("ALIASNAME");
            String tableName = (String) columnAliasRow.get("TABLENAME");
            String columnName = (String) columnAliasRow.get("COLUMNNAME");
            Long fieldId = columnAliasRow.getLong("COLUMNALIASESID");
            Long referenceEntityId = columnAliasRow.getLong("REFERENCE_ENTITY_ID");
            boolean isCommonUDF = (Boolean) columnAliasRow.get("IS_COMMON");
            String type = (String) columnAliasRow.get("FIELD_TYPE");
            String srTableName = sdUtil.getTableNameInLoadUDFDynamicModulesList(tableName);
            // The stored IS_COMMON flag is replaced: a table counts as common when it is in the
            // dynamic UDF table list, the same rule updateZRAdditionalFields uses.
            isCommonUDF = sdUtil.loadUDFDynamicTableList().containsKey(srTableName);
            String moduleName = null;

            // Each branch sets moduleName only when mName selects its module or is "AllModules".
            // Rows whose table matches no selected branch keep a null module name and are skipped.
            if ("Request".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                moduleName = sdUtil.getZRModuleName(tableName);
            }
            if ("Tasks".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName))   {
                moduleName = sdUtil.getZRModuleName(tableName);
            } else if (("Assets".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) && (tableName.startsWith("AssetAdditionalFields") || tableName.startsWith("AssetMultiSelectTable"))) {
                moduleName = sdUtil.getZRModuleName(tableName);
            } else if ("WorkLog".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                if(tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields"))) {
                    parentTable = "ChargesTable" ;
                    isCommonUDF = true;
                    moduleName = "WorkLog";
                }
                if(tableName.equalsIgnoreCase(MDHSettings.getInstance().getDynamicTableName("WorklogMultiSelectFields"))) {
                    moduleName = sdUtil.getZRModuleName(tableName);
                }
            }
            if ("Change".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                if (supportingModules.get("Change") != null && tableName.equalsIgnoreCase("Change_Fields")) {
                    parentTable = "ChangeDetails";
                    moduleName = "Change";
                }
            }
            if ("CI Relationship".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)) {
                if (supportingModules.get("CI Relationship") != null && tableName.equalsIgnoreCase("InstanceRelationship")) {
                    // The INSTANCE_ID column of InstanceRelationship is not turned into a field.
                    if(!"INSTANCE_ID".equals(columnName)) {
                        isCommonUDF = true;
                        moduleName = "CI Relationship";
                    }
                }
            }
            if("Project".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)){
                if (supportingModules.get("Project") != null && tableName.equalsIgnoreCase("Project_Fields")) {
                    parentTable = "ProjectDetails";
                    moduleName = "Project";
                }
            }
            if("Software Licenses".equalsIgnoreCase(mName) || "AllModules".equalsIgnoreCase(mName)){
                if(supportingModules.get("Software Licenses") != null && tableName.equalsIgnoreCase("SoftwareLicense_Fields")){
                    parentTable = "SoftwareLicenses";
                    moduleName = "Software Licenses";
                }
            }

            if (moduleName != null) {

                // Columns are grouped as module name, then table name, then an array of column
                // JSON objects; addingModules applies them afterwards.
                if (moduleDetails.get(moduleName) == null) {
                    tableDetails = new HashMap();
                    moduleDetails.put(moduleName, tableDetails);
                } else {
                    tableDetails = (HashMap) moduleDetails.get(moduleName);
                }

                JSONArray columnArray = null;
                if (tableDetails.get(tableName) == null) {
                    columnArray = new JSONArray();
                    tableDetails.put(tableName, columnArray);
                } else {
                    columnArray = (JSONArray) tableDetails.get(tableName);
                }

                JSONObject column = new JSONObject();

                // For a module that exists, the old join tables of a choice field are dropped
                // before being re-added below, so rerunning does not duplicate them.
                if (isCommonUDF && (type.equals("MultiSelect") || type.equals("Pick List") || type.equals("Radio") || type.equals("CheckBox"))) {
                    if (DataModeler.getInstance().isModuleExists(moduleName)) {
                        removeTables(tableName, moduleName, referenceEntityId != null ? getEntityName(referenceEntityId) : null, fieldId);
                    }
                }

                // A column with this alias already in the same table is removed. It is then
                // re-added with current settings, and it does not trip the clash check below.
                if (tableModeler.isColumnExists(moduleName, tableName, aliasName)) {
                    tableModeler.removeColumn(moduleName, tableName, aliasName);
                }

                // If the alias clashes elsewhere in the module, tempName gets alias + "1" and the
                // alias gets the UDF suffix. Example: "Cost" gives tempName "Cost1" and alias
                // "Cost" plus a space and the suffix.
                if (tableModeler.isColumnExists(moduleName, aliasName)) {
                    column.put("tempName", aliasName + "1");
                    aliasName = aliasName + " " + ConfigurationInterface.getInstance().getPropertyValue("UDF_FIELD_SUFFIX");
                }

                column.put("alias", aliasName);
                column.put("name", columnName);
                column.put("lookup", false);

                if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type) || "Url".equalsIgnoreCase(type) || "Email".equals(type)) {
                    column.put("type", TableModeler.getInstance().getZRDataType(type));
                } else {
                    if (isCommonUDF && (type.equals("MultiSelect") || type.equals("Pick List") || type.equals("Radio") || type.equals("CheckBox"))) {
                        // For a module that exists, the join table is added at once and the row is
                        // not queued. The table's array may already exist, in which case it stays
                        // empty for this row. For a new module, entity_id, field_id and type are
                        // queued so addNewModule can build the joins.
                        if (DataModeler.getInstance().isModuleExists(moduleName)) {
                            addNewTables(moduleName, tableName, aliasName, columnName, type, fieldId, referenceEntityId != null ? getEntityName(referenceEntityId) : null);
                            continue;
                        }
                        column.put("entity_id", referenceEntityId);
                        column.put("field_id", fieldId);
                        column.put("type", type);
                    }
                }

                columnArray.put(column);
            }
        }

        this.addingModules(moduleDetails);
    }

    /**
     * Applies the grouped columns table by table. The WorkLog field table and Change_Fields always
     * go to addColumns. Any other table creates its module through addNewModule when the module is
     * not modelled, and otherwise adds its columns. Existence is checked again for each table, in
     * HashMap order, so a module created for one table takes the addColumns path for later tables.
     */
    private void addingModules(HashMap moduleDetails) throws Exception {
        Iterator it = moduleDetails.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            String moduleName = (String) pair.getKey();
            HashMap tableDetails = (HashMap) pair.getValue();

            Iterator table = tableDetails.entrySet().iterator();
            while (table.hasNext()) {

                Map.Entry pairTable = (Map.Entry) table.next();
                String tableName = (String) pairTable.getKey();
                JSONArray columnArray = (JSONArray) pairTable.getValue();

                if ((MDHSettings.getInstance().getDynamicTableName("WorkLog_Fields").equalsIgnoreCase(tableName)) || (moduleName.equalsIgnoreCase("Change") && tableName.equalsIgnoreCase("Change_Fields"))) {
                    DataModeler.getInstance().addColumns(moduleName, tableName, columnArray);
                } else if (!DataModeler.getInstance().isModuleExists(moduleName)) {
                    this.addNewModule(moduleName, tableName, columnArray);
                } else if (DataModeler.getInstance().isModuleExists(moduleName)) {
                    DataModeler.getInstance().addColumns(moduleName, tableName, columnArray);
                }
            }
        }
    }

    /**
     * Registers a custom configuration entity for reporting. Add mode (isUpdate false) appends
     * entries; update mode rewrites the first matching entry. Nothing happens unless the current
     * helpdesk's zreports directory exists.
     */
    public void updateCustomConfigurationEntriesInXml(String columnName, String entityName, String tableName, boolean isUpdate) throws Exception {
        if(new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()).exists()) {
            String apiXMLFile = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getESMDir(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.ZREPORTS , File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
            String dynamicModuleXMLFile =  SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml";
            String configXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";

            // The API-based record table file matches entries on their entityName attribute. In
            // update mode with no match its content is left as it was, though the file is still
            // written back.
            Document apiDoc = commonUtil.getAsXMLDoc(apiXMLFile);
            Element config = (Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
            NodeList configList = config.getChildNodes();
            if (isUpdate) {
                for (int itr = 0; itr < configList.getLength(); itr++) {
                    Object object = configList.item(itr);
                    if (object instanceof Element) {
                        Element configTable = (Element) object;
                        if(configTable.getAttributes().getNamedItem("entityName") != null) {
                            if(configTable.getAttributes().getNamedItem("entityName").getNodeValue().equals(entityName)) {
                                configTable.setAttribute("entityName", entityName);
                                configTable.setAttribute("name", tableName);
                                break;
                            }
                        }
                    }
                }
            } else {
                Element configTable = apiDoc.createElement("configTable");
                configTable.setAttribute("name", tableName);
                configTable.setAttribute("entityName", entityName);
                config.appendChild(configTable);
            }
            commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);

            // The dynamic module list keeps one entity element per reference entity under
            // reference_entities, holding name, table_name and column_name.
            Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
            Element referenceEntites = (Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
            NodeList refList = referenceEntites.getChildNodes();
            if (isUpdate) {
                for (int itr = 0; itr < refList.getLength(); itr++) {
                    Object object = refList.item(itr);
                    if (object instanceof Element) {
                        Element entity = (Element) object;
                        if(entity.getAttributes().getNamedItem("name") != null) {
                            if(entity.getAttributes().getNamedItem("name").getNodeValue().equals(entityName)) {
                                entity.setAttribute("name", entityName);
                                entity.setAttribute("table_name", tableName);
                                entity.setAttribute("column_name", columnName);
                                break;
                            }
                        }
                    }
                }
            } else {
                Element entity = dynamicDoc.createElement("entity");
                entity.setAttribute("name", entityName);
                entity.setAttribute("table_name", tableName);
                entity.setAttribute("column_name", columnName);
                referenceEntites.appendChild(entity);
            }
            commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);

            Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
            Element configTables = (Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
            // A table element is appended on add, and on update only when none with this name exists.
            boolean tableExists = false;
            if (isUpdate) {
                NodeList tableList = configTables.getChildNodes();
                for (int itr = 0; itr < tableList.getLength(); itr++) {
                    Node tableNode = tableList.item(itr);
                    if (tableNode instanceof Element && ((Element) tableNode).getAttribute("name").equals(tableName)) {
                        tableExists = true;
                        break;
                    }
                }
            }
            if (!tableExists) {
                Element table = configDoc.createElement("table");
                table.setAttribute("name", tableName);
                configTables.appendChild(table);
            }
            commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);

            // Runs only after all three files are written. It resets the recorder's configuration
            // list for this table and entity and records the entity's column and table with
            // ServiceDeskUtil.
            DataRecorder.getInstance().resetObjectOfConfigList(true, tableName, entityName, true);
            sdUtil.addEntityDetail(entityName, columnName, tableName);
        }
    }

    /**
     * Reverses the update. It removes the first element matching the entity name from the API file
     * and the dynamic module list, and the first table element matching tableName from
     * ConfigRecordTables. Then it resets the recorder and drops the entity detail. Nothing happens
     * if the helpdesk's zreports directory is missing.
     */
    public void removeCustomConfigurationEntriesInXml(String entityName, String tableName) throws Exception {
        if (new File(SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk()).exists()) {
            String apiXMLFile = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getESMDir(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.ZREPORTS , File.separator + "recorder" + File.separator + "conf" + File.separator + "APIBasedModulesRecordTable.xml");
            String dynamicModuleXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "sdp" + File.separator + "DynamicModuleList.xml";
            String configXMLFile = SDDataManager.getInstance().getRootDir() + "zreports" + File.separator + MDHThreadLocal.getHelpdesk() + File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";

            Document apiDoc = commonUtil.getAsXMLDoc(apiXMLFile);
            Element config = (Element) apiDoc.getDocumentElement().getElementsByTagName("Config").item(0);
            NodeList configList = config.getChildNodes();
            // The loop stops right after removeChild. The NodeList from getChildNodes is live, so
            // going on after a removal would skip a node; this also means at most one element per
            // file is removed.
            for (int itr = 0; itr < configList.getLength(); itr++) {
                Node configTable = configList.item(itr);
                if (configTable instanceof Element) {
                    if(configTable.getAttributes().getNamedItem("entityName") != null) {
                        if(configTable.getAttributes().getNamedItem("entityName").getNodeValue().equals(entityName)) {
                            config.removeChild(configTable);
                            break;
                        }
                    }
                }
            }
            commonUtil.WriteIntoXMLFile(apiDoc, apiXMLFile);

            Document dynamicDoc = commonUtil.getAsXMLDoc(dynamicModuleXMLFile);
            Element referenceEntites = (Element) dynamicDoc.getDocumentElement().getElementsByTagName("reference_entities").item(0);
            NodeList refList = referenceEntites.getChildNodes();
            for(int itr = 0; itr < refList.getLength(); itr++) {
                Node entity = refList.item(itr);
                if (entity instanceof Element) {
                    if(entity.getAttributes().getNamedItem("name") != null) {
                        if(entity.getAttributes().getNamedItem("name").getNodeValue().equals(entityName)) {
                            referenceEntites.removeChild(entity);
                            break;
                        }
                    }
                }
            }
            commonUtil.WriteIntoXMLFile(dynamicDoc, dynamicModuleXMLFile);

            Document configDoc = commonUtil.getAsXMLDoc(configXMLFile);
            Element configTables = (Element) configDoc.getDocumentElement().getElementsByTagName("Configuration").item(0);
            NodeList tableList = configTables.getChildNodes();
            for(int itr = 0; itr < tableList.getLength(); itr++) {
                Node table = tableList.item(itr);
                if (table instanceof Element) {
                    if(table.getAttributes().getNamedItem("name") != null) {
                        if(table.getAttributes().getNamedItem("name").getNodeValue().equals(tableName)) {
                            configTables.removeChild(table);
                            break;
                        }
                    }
                }
            }
            commonUtil.WriteIntoXMLFile(configDoc, configXMLFile);
            DataRecorder.getInstance().resetObjectOfConfigList(true, tableName, entityName, false);

            sdUtil.removeEntityDetail(entityName);
        }
    }

    /*
     * Method Name            :addDeleteRecord
     * Params                 : Module Name , Column Value
     * Return Type            : void
     * Modifier               : public
     * Exceptions Thrown      : Exception
     */
    public void addDeleteRecord(String moduleName, Long pkColumnValue) throws Exception {
        addDeleteRecord(moduleName, pkColumnValue, null);
    }

    /**
     * Deletions are recorded only while the integration is on. A given module name is cleaned of
     * unsupported characters; with no module name, the name comes from apiName instead.
     */
    public void addDeleteRecord(String moduleName, Long pkColumnValue, String apiName) throws Exception {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        if (ConfigurationInterface.getInstance().getZRIntegrationStatus()) {
            if (moduleName != null) {
                DataRecorder.getInstance().recordDeletedRecords(zrHandler.removeUnsupportedChars(moduleName), pkColumnValue, null);
            } else {
                DataRecorder.getInstance().recordDeletedRecords(zrHandler.getApiModuleName(apiName), pkColumnValue, null);
            }
        }
    }

    /**
     * Registers each published custom module of configuration type, using its primary field's
     * column and table. It calls updateCustomConfigurationEntriesInXml in add mode, which appends
     * entries on every call.
     */
    public void writeCustomConfigurations() throws Exception {
        Predicate<SDModule> predicate = m -> m.isCustomModule() &&
                m.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION) &&
                m.getStatusId().equals(CustomModuleUtil.getStatusId("published"));
        List<SDModule> moduleDetail = SDModuleUtil.getAllModuleListByPredicate(predicate);

        Iterator<SDModule> itr = moduleDetail.iterator();
        while (itr.hasNext()) {
            SDModule module = itr.next();
            Field primaryField = EntityFields.getFieldByName(Entity.getByName(module.getName()), module.getPrimaryField());
            updateCustomConfigurationEntriesInXml(primaryField.getColumnName(), module.getName(), primaryField.getTableName(), false);
        }
    }

    /**
     * Loads the rows populateModuleAdditionalFields works on. Only non-encrypted fields are kept,
     * each with a column, table and alias set, and with a field type outside
     * UNSUPPORTED_FIELD_TYPE.
     */
    private DataObject getColumnDetails() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "REFERENCE_ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "IS_COMMON"));
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
        // comparators 0: equal, 1: not equal, 9: not in
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","IS_ENCRYPTED"), false, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","COLUMNNAME"), null, QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), null, QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","ALIASNAME"), null, QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","FIELD_TYPE"), ZRMEHandlerConstant.UNSUPPORTED_FIELD_TYPE, QueryConstants.NOT_IN));
        sql.setCriteria(criteria);
        return ResourcesUtil.getInstance().get(sql);
    }

    /**
     * Drops only the current helpdesk's cached rows, so its next populateModuleAdditionalFields
     * call queries again. Other helpdesks keep their caches.
     */
    public void resetcolumnAliasCache() {
        synchronized (columnDetails) {
            columnDetails.remove(MDHThreadLocal.getHelpdesk());
        }
    }
}
