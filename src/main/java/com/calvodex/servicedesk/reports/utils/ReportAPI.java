/*
 * Manages report metadata stored in the database: modules, their submodules, the mapping row that
 * names a module's base submodule, per-column details, and the link from a report type to a
 * module. Writes go through ResourcesUtil add, update and delete, reads through DataAccessUtil
 * queries. Report-type and data-type lookups run against whole tables cached under REPORT_TYPE and
 * REPORT_DATA_TYPE, loaded on the first cache miss. A module must exist before its submodules, and
 * a submodule before its columns. Failures become a ServiceDeskException carrying a numeric code.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This is a facade for adding entry to the table different tables
 * handled for this facade are given below
 * CustomReportTypes
 * Report_Modules
 * ReportSubModules
 * ReportColumnDetails
 * ReportSubModule_Mapping
 */
public class ReportAPI {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static ReportAPI reportAPI = null;

    // cache name
    private static final String REPORT_TYPE = "REPORT_TYPE";
    /**
     * Cache keys. Each entry holds a full table and is registered with CacheUtil together with
     * that table's name.
     */
    private static final String REPORT_DATA_TYPE = "REPORT_DATA_TYPE";

    /* Constant for Report Types */
    public static final String TABULAR_REPORTS = "Tabular Reports";

    /* Join types */
    public static final String LEFT_JOIN = "LEFT";
    public static final String NIL = "NIL";


    /**
     * Handling singleton
     */
    protected ReportAPI() {
    }

    /**
     * Returns the shared instance. The protected constructor still lets a subclass create its own.
     */
    public static ReportAPI getInstance() {
        if(reportAPI == null) {
            reportAPI = new ReportAPI();
        }
        return reportAPI;
    }


    /**
     * Creates a module, its first submodule and the mapping row that marks that submodule as the
     * base, then links the module to a report type. It fails with 60016 when the type name does
     * not resolve and 60013 when a module with this name already exists. Because
     * handleReportModuleException always throws, the method either returns the new id or throws.
     */
    public Long addReportModule(String moduleName, Long parentId, String subModuleName, String tableName, String tableAlias, String criteria, String joinType, String reportType) throws ServiceDeskException {
        // This read sits outside the try, so its own 21000 error reaches the caller directly.
        DataObject dObj = readModule(moduleName);
        Long moduleId       = null;
        try {
            long reportTypeid = getReportType(reportType);

            // getReportType returns 0 when no type name matches.
            if(reportTypeid == 0L){
                handleReportModuleException("Given Report Type Not Exists", 60016);
            }
            // The query filters on MODULE_NAME, so an absent Report_Modules table means no module
            // has this name.
            if(!dObj.containsTable("Report_Modules")){
                Row reportModule = new Row("Report_Modules");
                reportModule.set("MODULE_NAME", moduleName);
                reportModule.set("PARENT_ID", parentId);

                // MODULE_ID and SUBMODULE_ID are read from the unsaved rows and copied into the
                // child rows. All three rows are then stored in one add call.
                Row reportSubModule = new Row("ReportSubModules");
                reportSubModule.set("MODULE_ID", reportModule.get("MODULE_ID"));
                reportSubModule.set("SUBMODULE_NAME", subModuleName);
                reportSubModule.set("TABLE_NAME", tableName);
                reportSubModule.set("TABLE_ALIAS", tableAlias);
                reportSubModule.set("CRITERIA", criteria);
                reportSubModule.set("JOIN_TYPE", joinType);

                Row repSubModuleRow = new Row("ReportSubModule_Mapping");
                repSubModuleRow.set("MODULE_ID", reportModule.get("MODULE_ID"));
                repSubModuleRow.set("BASE_SMID", reportSubModule.get("SUBMODULE_ID"));

                DataObject daob = ResourcesUtil.getInstance().constructDataObject();
                daob.addRow(repSubModuleRow);
                daob.addRow(reportSubModule);
                daob.addRow(reportModule);

                //Adding newly constructed DO object containing module and its sub module
                daob = ResourcesUtil.getInstance().add(daob);
                // The real module id is read back from the DataObject that add returns, not from
                // the unsaved row.
                Row reportModuleMapping = daob.getRow("Report_Modules");
                moduleId = (Long)reportModuleMapping.get("MODULE_ID");
                // Runs as a separate add, after the module rows have been stored.
                addReportModuleMapping(reportTypeid, moduleId);
            } else {
                handleReportModuleException("Module Already Exists", 60013);
            }
        } catch(ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception expun) {
            expun.printStackTrace();
            handleReportModuleException("Exception in adding report module data",21000);
        }
        return moduleId;
    }

    /**
     * Does nothing when no module has this id. The name is written to the single module row that
     * readModule returns.
     */
    public void updateReportModuleName(Long moduleId, String moduleName) throws Exception {
        DataObject dobj = readModule(moduleId);
        if(dobj.containsTable("Report_Modules")) {
            dobj.set("Report_Modules", "MODULE_NAME", moduleName);
            ResourcesUtil.getInstance().update(dobj);
        }
    }


    /**
     * Looks up the module by exact name; a missing module throws 60014, so the delegate call never
     * gets a null id.
     */
    public long addSubModule(String moduleName, String subModuleName, String tableName, String tableAlias, String criteria, String joinType) throws ServiceDeskException, Exception {
        Long moduleId = getModuleID(moduleName);
        if(moduleId == null) {
            handleReportModuleException("Given module does not exist",60014);
        }
        return addSubModule(moduleId, subModuleName, tableName, tableAlias, criteria, joinType);
    }

    /**
     * Adds one ReportSubModules row without touching the mapping, so the module's base submodule
     * stays the same. An existing name match throws 60014. Other failures become 21000.
     */
    public long addSubModule(Long moduleId, String subModuleName, String tableName, String tableAlias, String criteria, String joinType) throws ServiceDeskException, Exception {
        Long submoduleid = null;
        try {
            submoduleid = getSubModuleID(moduleId, subModuleName);
            if(submoduleid == null) {
                Row reportSubModule = new Row("ReportSubModules");
                reportSubModule.set("MODULE_ID", moduleId);
                reportSubModule.set("SUBMODULE_NAME", subModuleName);
                reportSubModule.set("TABLE_NAME", tableName);
                reportSubModule.set("TABLE_ALIAS", tableAlias);
                reportSubModule.set("CRITERIA", criteria);
                reportSubModule.set("JOIN_TYPE", joinType);

                DataObject daob = ResourcesUtil.getInstance().constructDataObject();
                daob.addRow(reportSubModule);

                daob = ResourcesUtil.getInstance().add(daob);
                // The generated id comes from the returned DataObject. The error paths above
                // always throw, so the unboxing on return only ever sees a value.
                submoduleid = (Long)daob.getRow("ReportSubModules").get("SUBMODULE_ID");
            } else {
                handleReportModuleException("submodule for the given module exists",60014);
            }
        } catch(ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in adding report sub module",21000);
        }
        return submoduleid;
    }


    /**
     * Returns the first matching submodule id, or null when nothing matches. A non-null name is
     * matched with LIKE, so pattern characters in it can match several rows, and the first one is
     * taken.
     */
    public Long getSubModuleID(Long moduleId,String subModuleName) throws Exception {
        Long subModuleId = null;
        Criteria crit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, QueryConstants.EQUAL);
        List<String> tableList = new ArrayList<String>();
        tableList.add("ReportSubModules");
        // With no name, the query also fetches ReportSubModule_Mapping rows for the same module,
        // and the first fetched submodule id is returned.
        if(subModuleName == null) {
            crit = crit.and(new Criteria(Column.getColumn("ReportSubModule_Mapping", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
            tableList.add("ReportSubModule_Mapping");
        }
        else {
            crit = crit.and(new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_NAME"),subModuleName, QueryConstants.LIKE));
        }
        DataObject dob = DataAccessUtil.getInstance().get(tableList, crit);
        if(dob.containsTable("ReportSubModules")) {
            subModuleId = (Long)dob.getFirstValue("ReportSubModules","SUBMODULE_ID");
        }
        return subModuleId;
    }

    /**
     * Resolves the submodule through readReportSubmodule. A null submoduleName therefore means the
     * module's base submodule, and a missing module throws 60014.
     */
    public void addReportColumnDetails(String moduleName,String submoduleName,String columnName,String columnAlias, String displayName, String apiName, Boolean apiStatus, Boolean displayStatus,Long map2submodule, String dataType, Long orderid, Boolean pickStatus, Long hrefid) throws ServiceDeskException, Exception {
        Long subModuleId = getSubModuleID(moduleName, submoduleName);
        addReportColumnDetails(subModuleId, columnName, columnAlias, displayName, apiName, apiStatus, displayStatus, map2submodule, dataType, orderid, pickStatus, hrefid);
    }


    /**
     * The dataType name is looked up with LIKE in the cached RDTDefinition table. A result of 0
     * means no match and throws 60015. The stored DATA_TYPE is the resolved TYPE_ID, not the name.
     */
    public void addReportColumnDetails(Long subModuleId , String columnName,String columnAlias, String displayName, String apiName, Boolean apiStatus, Boolean displayStatus,Long map2submodule, String dataType, Long orderid, Boolean pickStatus, Long hrefid) throws Exception {
        try {
            long longdataType = getDataType(dataType);
            if(longdataType == 0L) {
                handleReportModuleException("Given data type "+dataType+" does not exists",60015);
            }
            Row reportColumnDetails = new Row("ReportColumnDetails");
            reportColumnDetails.set("SUBMODULE_ID", subModuleId);
            reportColumnDetails.set("COLUMN_NAME", columnName);
            reportColumnDetails.set("COLUMN_ALIAS", columnAlias);
            reportColumnDetails.set("DISPLAY_NAME", displayName);
            reportColumnDetails.set("APIDISPLAY_NAME", apiName);
            reportColumnDetails.set("APIDISPLAY_STATUS",apiStatus);
            reportColumnDetails.set("DISPLAY_STATUS",displayStatus);
            reportColumnDetails.set("MAP2SUBMODULE", map2submodule);
            reportColumnDetails.set("DATA_TYPE", longdataType);
            reportColumnDetails.set("ORDERID", orderid);
            reportColumnDetails.set("PICKSTATUS",pickStatus);
            // HREFID is set only when given; otherwise the row keeps whatever default the column
            // has.
            if(hrefid != null) {
                reportColumnDetails.set("HREFID",hrefid);
            }

            DataObject daob = ResourcesUtil.getInstance().constructDataObject();
            daob.addRow(reportColumnDetails);

            ResourcesUtil.getInstance().add(daob);

        } catch(ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in adding report column details data",21000);
        }
    }


    /**
     * Links a report type to a module with one ReportModuleMapping row. There is no catch here, so
     * failures reach the caller in their raw form.
     */
    public void addReportModuleMapping(Long typeId, Long moduleId) throws Exception {
            Row reportModuleMapping = new Row("ReportModuleMapping");
            reportModuleMapping.set("TYPE_ID", typeId);
            reportModuleMapping.set("MODULE_ID", moduleId);

            DataObject daob = ResourcesUtil.getInstance().constructDataObject();
            daob.addRow(reportModuleMapping);

            ResourcesUtil.getInstance().add(daob);
    }

    /**
     * Deletes by criteria on Report_Modules.MODULE_ID. Any failure is reported as 21000.
     */
    public void deleteReportModule(Long moduleId) throws Exception {
            try {
                Column column1 = Column.getColumn("Report_Modules", "MODULE_ID");
                Criteria cri = new Criteria(column1, moduleId, QueryConstants.EQUAL);
                ResourcesUtil.getInstance().delete(cri);
            } catch (Exception exp) {
                exp.printStackTrace();
                handleReportModuleException("Exception in deleting report module data",21000);
            }
    }

    /**
     * Reads the module by id, then deletes by name in the private overload.
     */
    public void deleteSubmodule(Long moduleId, String subModuleName) throws ServiceDeskException {
        DataObject moduleDo = readModule(moduleId);
        deleteSubmodule(moduleDo, subModuleName);
    }


    /**
     * Reads the module by name, then deletes by name in the private overload.
     */
    public void deleteSubmodule(String moduleName, String subModuleName) throws ServiceDeskException {
        DataObject moduleDo = readModule(moduleName);
        deleteSubmodule(moduleDo, subModuleName);
    }


    /**
     * Matches the submodule name exactly, and only within the module that was read. A module that
     * was not found throws 60014.
     */
    private void deleteSubmodule(DataObject moduleDo, String subModuleName) throws ServiceDeskException {
        try {
            if(moduleDo.containsTable("Report_Modules")) {
                Row moduleRow = moduleDo.getRow("Report_Modules");
                Long moduleId = (Long) moduleRow.get("MODULE_ID");

                Column column1 = Column.getColumn("ReportSubModules", "SUBMODULE_NAME");
                Column column2 = Column.getColumn("ReportSubModules", "MODULE_ID");

                Criteria criteria = new Criteria(column1, subModuleName, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(column2, moduleId, QueryConstants.EQUAL));

                ResourcesUtil.getInstance().delete(criteria);
            }
            else {
                handleReportModuleException("submodule for the given module exists", 60014);
            }
        }catch(ServiceDeskException sdeException) {
            throw sdeException;
        }catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in deleting submodule module data",21000);
        }
    }


    /**
     * Points the module's base-submodule mapping at baseSmid. Only the first mapping row is
     * changed. If the module has no mapping row, nothing is written and no error is raised. A
     * missing module throws 60014.
     */
    public void updateBaseSmidForModule(String moduleName, Long baseSmid) throws ServiceDeskException,Exception {
        DataObject moduleDo = readModule(moduleName);
        try {
            if(moduleDo.containsTable("Report_Modules")) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
                sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
                sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
                sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));

                Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
                Criteria cri = new Criteria(column1, moduleName, QueryConstants.EQUAL);

                sql.setCriteria(cri);
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if(dObject.containsTable("ReportSubModule_Mapping")) {
                    // The first mapping row is changed, marked with updateRow, and the whole
                    // DataObject is written back with ResourcesUtil.update.
                    Iterator it = dObject.getRows("ReportSubModule_Mapping");
                    if(it.hasNext()) {
                        Row userRow = (Row)it.next();
                        userRow.set("BASE_SMID", baseSmid);
                        dObject.updateRow(userRow);
                        ResourcesUtil.getInstance().update(dObject);
                    }
                }
            } else {
                handleReportModuleException("Given module does not exist",60014);
            }
        }catch(ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in updating base simid for module data",21000);
        }
    }

    /*
    * Usual read methods using criteria
    * */

    public DataObject readModule(String moduleName) throws ServiceDeskException {
        DataObject dObject = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        // The left join keeps the module row even when it has no mapping row. Callers therefore
        // check Report_Modules for whether the module exists and ReportSubModule_Mapping for
        // whether the mapping exists. The name is matched exactly.
        sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
        Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
        Criteria cri = new Criteria(column1, moduleName, QueryConstants.EQUAL);

        sql.setCriteria(cri);
        try {
            dObject = DataAccessUtil.getInstance().get(sql);
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading module entity data",21000);
        }
        // Never null: a failed read throws 21000 before this line.
        return dObject;
    }


    /**
     * Same query as the name version, filtered on MODULE_ID instead.
     */
    public DataObject readModule(Long moduleId) throws ServiceDeskException {
        DataObject dObject = null;
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
            sql.addJoin(new Join("Report_Modules","ReportSubModule_Mapping",new String[]{"MODULE_ID"},new String[]{"MODULE_ID"},Join.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
            sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
            Column column1 = Column.getColumn("Report_Modules", "MODULE_ID");
            Criteria cri   = new Criteria(column1,moduleId,QueryConstants.EQUAL);

            sql.setCriteria(cri);
        try {
            dObject = DataAccessUtil.getInstance().get(sql);
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading module entity data",21000);
        }
        return dObject;
    }

    /**
     * Needs both the module row and its mapping row, else throws 60014. A null submoduleName
     * selects the submodule whose id equals the mapping's BASE_SMID; otherwise the name must match
     * exactly. Both cases are limited to the module's id. If nothing matches, the DataObject
     * returned has no ReportSubModules table.
     */
    public DataObject readReportSubmodule(String moduleName, String submoduleName) throws ServiceDeskException, Exception {
        DataObject dObject = readModule(moduleName);
        DataObject subDo = null;
        try {
            if(dObject.containsTable("Report_Modules") && dObject.containsTable("ReportSubModule_Mapping")) {
                Row row = dObject.getRow("Report_Modules");
                Long moduleId = (Long) row.get("MODULE_ID");

                Row subRow = dObject.getRow("ReportSubModule_Mapping");

                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));

                Column column1 = Column.getColumn("ReportSubModules", "SUBMODULE_NAME");
                Column column2 = Column.getColumn("ReportSubModules", "MODULE_ID");
                Criteria crit = null;

                if(submoduleName==null) {
                    crit = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subRow.get("BASE_SMID"), QueryConstants.EQUAL);
                } else {
                    crit = new Criteria(column1, submoduleName, QueryConstants.EQUAL);
                }
                crit = crit.and(new Criteria(column2, moduleId, QueryConstants.EQUAL));
                sql.setCriteria(crit);
                subDo = DataAccessUtil.getInstance().get(sql);
            }
            else {
                handleReportModuleException("Given module does not exist",60014);
            }
        }catch(ServiceDeskException sdeException) {
            throw sdeException;
        }catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading report sub module data",21000);
        }
        return subDo;
    }

    /**
     * Always throws, with the code attached. Code after any call to it in the same branch does not
     * run.
     */
    void handleReportModuleException(String message,int errorCode) throws ServiceDeskException {
        ServiceDeskException sde = new ServiceDeskException(message);
        sde.setErrorCode(errorCode);
        throw sde;
    }

    /**
     * Matches TYPE_NAME with LIKE against the cached table and returns 0 when nothing matches;
     * callers treat 0 as "not found".
     */
    public long getDataType(String datatype) throws Exception {
        DataObject dObject = getAllDataTypes();
        Long typeId = (Long)dObject.getValue("RDTDefinition", "TYPE_ID", new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), datatype, QueryConstants.LIKE));
        return typeId != null ? typeId : 0L;
    }

    // returns all data types
    public DataObject getAllDataTypes() throws Exception {
        DataObject dObject = (DataObject) CacheUtil.getFromCache(REPORT_DATA_TYPE);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheUtil.addToCache(REPORT_DATA_TYPE, dObject, Arrays.asList("RDTDefinition"));
        }
        return dObject;
    }

    /* Get the typeId of a given reporttype*/
    public long getReportType(String reportType) throws Exception {
        // Example: "Tabular Reports" matches the CustomReportTypes row whose NAME is that text,
        // and its TYPE_ID is returned. If no row matches, the result is 0.
        DataObject dObject = getALLReportType();
        Row row = dObject.getRow("CustomReportTypes", new Criteria(Column.getColumn("CustomReportTypes", "NAME"), reportType, QueryConstants.LIKE));
        if(dObject.containsTable("CustomReportTypes") && row != null){
            // row.get returns an Object, which is cast to Long and then unboxed to long.
            return (long)row.get("TYPE_ID");
           }

        return 0L;
    }

    /**
     * Same cache-on-miss pattern as getAllDataTypes, here for the CustomReportTypes table.
     */
    public DataObject getALLReportType() throws Exception {
        DataObject dObject = (DataObject) CacheUtil.getFromCache(REPORT_TYPE);
        if(dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTypes", (Criteria) null);
            CacheUtil.addToCache(REPORT_TYPE, dObject, Arrays.asList("CustomReportTypes"));
        }
        return dObject;
    }

    /**
     * Returns null when no module has this exact name. A failed read throws 21000.
     */
    public Long getModuleID(String moduleName) throws Exception {
        DataObject dob = readModule(moduleName);
        if(dob.containsTable("Report_Modules")) {
            return (Long)dob.getFirstValue("Report_Modules", "MODULE_ID");
        }
        return null;
    }

    /**
     * Goes through readReportSubmodule, so a missing module or mapping throws 60014. A missing
     * submodule returns null. A null submodule name resolves to the base submodule.
     */
    public Long getSubModuleID(String moduleName,String submoduleName) throws Exception {
        DataObject dob = readReportSubmodule(moduleName, submoduleName);
        if(dob.containsTable("ReportSubModules")) {
            return (Long)dob.getFirstValue("ReportSubModules","SUBMODULE_ID");
        }
        return null;
    }


    /**
     * A missing module yields a null id, which is passed on as is.
     */
    public Long getMaximumOrderIdForModule(String moduleName) throws Exception {
        Long moduleId = getModuleID(moduleName);
        return getMaximumOrderIdForModule(moduleId);
    }

    /**
     * Highest ORDERID among the columns of every submodule of the module, found with an IN over a
     * subquery of the module's submodule ids. Rows with ORDERID 999 are left out. Example:
     * ORDERIDs 3, 7 and 999 give 7. The query runs through DButilities.executeAndGetCountFromDB.
     */
    public Long getMaximumOrderIdForModule(Long moduleId) throws Exception {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        subQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        Criteria crit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"),moduleId, QueryConstants.EQUAL);
        subQuery.setCriteria(crit);
        DerivedColumn dc = new DerivedColumn("SUBMODULE_ID", subQuery);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        Column col = Column.getColumn("ReportColumnDetails", "ORDERID").maximum();
        query.addSelectColumn(col);
        Criteria orderIdCrit = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"),dc,QueryConstants.IN);
        orderIdCrit = orderIdCrit.and(new Criteria(Column.getColumn("ReportColumnDetails", "ORDERID"), Long.valueOf(999L), QueryConstants.NOT_EQUAL));
        query.setCriteria(orderIdCrit);
        return DButilities.getInstance().executeAndGetCountFromDB(query,1);
    }

    /** Removes the matching columns of that submodule only. */
    public void deleteColumnDetails(Long subModuleId, String columnName) throws Exception {
        Criteria condition = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subModuleId,QueryConstants.EQUAL);
        // LIKE matching means pattern characters in columnName can remove several columns of the
        // submodule.
        condition = condition.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),columnName,QueryConstants.LIKE));
        ResourcesUtil.getInstance().delete(condition);
    }

    /**
     * The submodule is resolved by name through getSubModuleID, so a null subModuleName targets
     * the base submodule and a missing module throws 60014.
     */
    public void deleteColumnDetails(String moduleName,String subModuleName,String columnName) throws Exception {
        Long subModuleId = getSubModuleID(moduleName, subModuleName);
        Criteria condition = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subModuleId,QueryConstants.EQUAL);
        condition = condition.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),columnName,QueryConstants.LIKE));
        ResourcesUtil.getInstance().delete(condition);
    }

}
