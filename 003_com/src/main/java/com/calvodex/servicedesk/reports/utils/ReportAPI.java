/*
 * Maintains report metadata: modules, their submodules, a per-module mapping row that holds the
 * base submodule id, report-type mappings and column details. Writes put new Row objects into a
 * fresh DataObject and persist them through ResourcesUtil; reads build select queries and run them
 * through DataAccessUtil. Many methods resolve a module by name through readModule, and
 * readReportSubmodule builds on it to find submodules. Data types and report types are matched by
 * name against whole-table DataObjects cached on first use, and 0 means no match. Errors become a
 * ServiceDeskException with an error code through handleReportModuleException, which always
 * throws; where a method catches errors, a ServiceDeskException is rethrown as is and any other
 * exception is printed and replaced by code 21000.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.Iterator;

public class ReportAPI {

    /**
     * Shared instance handed out by getInstance; it stays null until the first call.
     */
    private static ReportAPI reportAPI = null;

    /**
     * The constructor is protected, so code outside the class and its package gets the object
     * through getInstance.
     */
    protected ReportAPI() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ReportAPI getInstance() {
        if (reportAPI == null) {
            reportAPI = new ReportAPI();
        }
        return reportAPI;
    }

    /**
     * To add report module and corresponding submodule and its mapping table<br>
     * @param moduleName
     * @param parentId
     * @param subModuleName
     * @param tableName
     * @param tableAlias
     * @param criteria
     * @param joinType
     * @param reportType
     * @throws ServiceDeskException
     * @throws Exception
     */
    public void addReportModule(String moduleName, Long parentId, String subModuleName, String tableName, String tableAlias, String criteria, String joinType, String reportType) throws ServiceDeskException, Exception {
        // This runs outside the try, so read failures propagate directly as the
        // ServiceDeskException (code 21000) that readModule raises.
        DataObject dObj = readModule(moduleName);
        try {
            // Report type names resolve to a TYPE_ID, or to 0 when no name matches.
            // handleReportModuleException always throws, so an unknown type ends the method, and
            // the catch below passes the exception on unchanged.
            long reportTypeid = getReportType(reportType);
            if (reportTypeid == 0) {
                handleReportModuleException("Given Report Type Not Exists", 60016);
            }

            // A module name already present in Report_Modules is rejected with code 60013, so each
            // name is added once through this method.
            if (dObj.containsTable("Report_Modules") == false) {
                Row reportModule = new Row("Report_Modules");
                reportModule.set("MODULE_NAME", moduleName);
                reportModule.set("PARENT_ID", parentId);

                // The mapping row is saved together with the module, with BASE_SMID left null. It
                // must exist before addSubModule runs, because readReportSubmodule throws 60014
                // when the module has no mapping row.
                Row repSubModuleRow = new Row("ReportSubModule_Mapping"); // To add entry to ReportSubModule_Mapping table
                repSubModuleRow.set("MODULE_ID", reportModule.get("MODULE_ID"));
                repSubModuleRow.set("BASE_SMID", null);
                DataObject daob = ResourcesUtil.getInstance().constructDataObject();
                daob.addRow(repSubModuleRow);
                daob.addRow(reportModule);
                // The DataObject returned by add replaces the local one, and the stored
                // Report_Modules row is read back from it below to get MODULE_ID.
                daob = ResourcesUtil.getInstance().add(daob);
                // The submodule is looked up and attached by module name, so it relies on the
                // module rows persisted just above.
                long submoduleid = addSubModule(moduleName, subModuleName, tableName, tableAlias, criteria, joinType);
                Row reportModuleMapping = daob.getRow("Report_Modules");
                long moduleId = (Long) reportModuleMapping.get("MODULE_ID");
                // Links the module to the report type resolved at the start.
                addReportModuleMapping(reportTypeid, moduleId);
                // Records the new submodule as the module's base submodule. Later calls to
                // readReportSubmodule with a null submodule name then return this submodule.
                updateBaseSmidForModule(moduleName, submoduleid);
            }
            else {
                // This exception is a ServiceDeskException, so the catch just below rethrows it
                // rather than replacing it with code 21000.
                handleReportModuleException("Module Already Exists", 60013);
            }
        }
        catch (ServiceDeskException sdeException) {
            throw sdeException;
        }
        catch (Exception expun) {
            // Any non-ServiceDeskException failure in the steps above is printed and turned into
            // code 21000. Rows saved before the failure are not removed here.
            expun.printStackTrace();
            handleReportModuleException("Exception in adding report module data", 21000);
        }
    }

    /**
     * To add report submodule.
     * @param moduleName
     * @param subModuleName
     * @param tableName
     * @param tableAlias
     * @param criteria
     * @param joinType
     * @throws ServiceDeskException
     * @throws Exception
     */
    public long addSubModule(String moduleName, String subModuleName, String tableName, String tableAlias, String criteria, String joinType) throws ServiceDeskException, Exception {
        // The method returns 0 only if no id is assigned. Every failure path throws instead of
        // returning.
        long submoduleid = 0;

        try {
            // Throws 60014 when the module or its mapping row is missing. Otherwise it returns the
            // rows matching this submodule name within the module.
            DataObject subDo = readReportSubmodule(moduleName, subModuleName);

            if (subDo.containsTable("ReportSubModules") == false) {
                // The module is read a second time here only to get its MODULE_ID for the new row.
                DataObject moduleDo = readModule(moduleName);
                if (moduleDo.containsTable("Report_Modules")) {
                    Row moduleRow = moduleDo.getRow("Report_Modules");
                    Long moduleId = (Long) moduleRow.get("MODULE_ID");

                    Row reportSubModule = new Row("ReportSubModules");
                    reportSubModule.set("MODULE_ID", moduleId);
                    reportSubModule.set("SUBMODULE_NAME", subModuleName);
                    reportSubModule.set("TABLE_NAME", tableName);
                    reportSubModule.set("TABLE_ALIAS", tableAlias);
                    reportSubModule.set("CRITERIA", criteria);
                    reportSubModule.set("JOIN_TYPE", joinType);

                    DataObject daob = ResourcesUtil.getInstance().constructDataObject();
                    daob.addRow(reportSubModule);
                    ResourcesUtil.getInstance().add(daob);
                    // The new SUBMODULE_ID is read from the DataObject after it is added, and
                    // addReportModule stores that value as BASE_SMID.
                    submoduleid = (Long) daob.getRow("ReportSubModules").get("SUBMODULE_ID");
                }
                else {
                    handleReportModuleException("Given module does not exist", 60014);
                }
            }
            else {
                // A duplicate name within the same module is refused. Submodule names only need to
                // be unique per module, not across modules.
                handleReportModuleException("submodule for the given module exists", 60014);
            }
        }
        catch (ServiceDeskException sdeException) {
            throw sdeException;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in adding report sub module", 21000);
        }
        // The result is 0 only when no id could be read.
        return submoduleid;
    }

    /**
     * To add report column details.
     * @param moduleName
     * @param submoduleName
     * @param columnName
     * @param columnAlias
     * @param displayName
     * @param apiName
     * @param apiStatus
     * @param displayStatus
     * @param map2submodule
     * @param dataType
     * @param orderid
     * @param pickStatus
     * @param hrefid
     * @throws ServiceDeskException
     * @throws Exception
     */
    public void addReportColumnDetails(String moduleName, String submoduleName, String columnName, String columnAlias, String displayName, String apiName, Boolean apiStatus, Boolean displayStatus, Long map2submodule, String dataType, Long orderid, Boolean pickStatus, Long hrefid) throws ServiceDeskException, Exception {
        // Resolve the submodule id from the module and submodule names
        Long subModuleId = getSubModuleID(moduleName, submoduleName);
        // If the names match nothing, getSubModuleID returns null and that null is passed on as
        // the SUBMODULE_ID.
        addReportColumnDetails(subModuleId, columnName, columnAlias, displayName, apiName, apiStatus, displayStatus, map2submodule, dataType, orderid, pickStatus, hrefid);
    }

    /**
     * To add report column details.
     * @param subModuleId
     * @param columnName
     * @param columnAlias
     * @param displayName
     * @param apiName
     * @param apiStatus
     * @param displayStatus
     * @param map2submodule
     * @param dataType
     * @param orderid
     * @param pickStatus
     * @param hrefid
     * @throws Exception
     */
    public void addReportColumnDetails(Long subModuleId, String columnName, String columnAlias, String displayName, String apiName, Boolean apiStatus, Boolean displayStatus, Long map2submodule, String dataType, Long orderid, Boolean pickStatus, Long hrefid) throws Exception {
        try {
            long longdataType = getDataType(dataType);
            // An unmatched type name yields 0 and throws 60015 before any row is built, so no
            // column row is stored with an unknown type.
            if (longdataType == 0) {
                handleReportModuleException("Given data type " + dataType + " does not exists", 60015);
            }
            Row reportColumnDetails = new Row("ReportColumnDetails");
            reportColumnDetails.set("SUBMODULE_ID", subModuleId);
            reportColumnDetails.set("COLUMN_NAME", columnName);
            reportColumnDetails.set("COLUMN_ALIAS", columnAlias);
            reportColumnDetails.set("DISPLAY_NAME", displayName);
            reportColumnDetails.set("APIDISPLAY_NAME", apiName);
            reportColumnDetails.set("APIDISPLAY_STATUS", apiStatus);
            reportColumnDetails.set("DISPLAY_STATUS", displayStatus);
            reportColumnDetails.set("MAP2SUBMODULE", map2submodule);
            reportColumnDetails.set("DATA_TYPE", longdataType); // type id looked up in RDTDefinition
            reportColumnDetails.set("ORDERID", orderid);
            reportColumnDetails.set("PICKSTATUS", pickStatus);
            // HREFID is set only when a value is given; otherwise the row leaves that column
            // unset.
            if (hrefid != null) {
                reportColumnDetails.set("HREFID", hrefid);
            }
            DataObject daob = ResourcesUtil.getInstance().constructDataObject();
            daob.addRow(reportColumnDetails);
            // Each call inserts a new row and does not check for an existing column of the same
            // name.
            ResourcesUtil.getInstance().add(daob);
        }
        catch (ServiceDeskException sdeException) {
            // This passes on the 60015 error raised above without wrapping it.
            throw sdeException;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in adding report column details data", 21000);
        }
    }

    /**
     * To add report module mapping<br>
     *  @param typeId
     *  @param moduleId
     * @throws Exception
     */
    public void addReportModuleMapping(Long typeId, Long moduleId) throws Exception {
        // Inserts the type-to-module link without checking for duplicates or catching errors. Any
        // failure reaches the caller unchanged.
        Row reportModuleMapping = new Row("ReportModuleMapping");
        reportModuleMapping.set("TYPE_ID", typeId);
        reportModuleMapping.set("MODULE_ID", moduleId);

        DataObject daob = ResourcesUtil.getInstance().constructDataObject();
        daob.addRow(reportModuleMapping);
        ResourcesUtil.getInstance().add(daob);
    }

    /**
     * To delete the row from Report_Modules table<br>
     * @param moduleName
     * @throws Exception
     */
    public void deleteReportModule(String moduleName) throws Exception {
        try {
            // Removes the Report_Modules rows whose MODULE_NAME matches the given name. A name
            // that matches nothing is not reported as an error.
            Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
            Criteria cri = new Criteria(column1, moduleName, 0);
            ResourcesUtil.getInstance().delete(cri);
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in deleting report module data", 21000);
        }
    }

    /**
     * To delete the entry <br>
     * @param moduleName
     * @param subModuleName
     * @throws ServiceDeskException
     * @throws Exception
     */
    public void deleteSubmodule(String moduleName, String subModuleName) throws ServiceDeskException, Exception {
        try {
            // The module's MODULE_ID scopes the delete, so a submodule with the same name under
            // another module is left alone.
            DataObject moduleDo = readModule(moduleName); // check the module exists or not

            if (moduleDo.containsTable("Report_Modules")) {
                Row moduleRow = moduleDo.getRow("Report_Modules");
                Long moduleId = (Long) moduleRow.get("MODULE_ID");
                Column column1 = Column.getColumn("ReportSubModules", "SUBMODULE_NAME");
                Column column2 = Column.getColumn("ReportSubModules", "MODULE_ID");
                Criteria cri = new Criteria(column1, subModuleName, 0);
                // Both conditions must hold, which limits the delete to this module's submodule
                // with this name.
                cri = cri.and(new Criteria(column2, moduleId, 0));
                ResourcesUtil.getInstance().delete(cri);
            }
            else {
                handleReportModuleException("submodule for the given module exists", 60014);
            }
        }
        catch (ServiceDeskException sdeException) {
            throw sdeException;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in deleting submodule module data", 21000);
        }
    }

    /**
     * To update basesimid for module<br>
     * @param moduleName
     * @param baseSmid
     * @throws ServiceDeskException
     * @throws Exception
     */
    public void updateBaseSmidForModule(String moduleName, Long baseSmid) throws ServiceDeskException, Exception {
        // This read happens outside the try, so its own errors propagate without the "updating
        // base simid" message.
        DataObject moduleDo = readModule(moduleName);

        try {
            if (moduleDo.containsTable("Report_Modules")) {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
                sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
                // This join brings in the mapping row that holds BASE_SMID, matched on MODULE_ID.
                sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));
                sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));

                Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
                Criteria cri = new Criteria(column1, moduleName, 0);
                sql.setCriteria(cri);
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                // If the module has no mapping row, the method returns without updating anything
                // or raising an error.
                if (dObject.containsTable("ReportSubModule_Mapping")) {
                    Iterator it = dObject.getRows("ReportSubModule_Mapping");
                    // Only the first mapping row returned gets the new BASE_SMID.
                    if (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        userRow.set("BASE_SMID", baseSmid);
                        dObject.updateRow(userRow);
                        ResourcesUtil.getInstance().update(dObject);
                    }
                }
            }
            else {
                handleReportModuleException("Given module does not exist", 60014);
            }
        }
        catch (ServiceDeskException sdeException) {
            throw sdeException;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in updating base simid for module data", 21000);
        }
    }

    /**
     * To get the module value.
     * @param moduleName
     * @return
     * @throws ServiceDeskException
     * @throws Exception
     */
    public DataObject readModule(String moduleName) throws ServiceDeskException, Exception {
        DataObject dObject = null;
        // Selects the module row together with its ReportSubModule_Mapping row, joined on
        // MODULE_ID and filtered by MODULE_NAME. Callers test containsTable on the result to see
        // whether the module exists.
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[] { "MODULE_ID" }, new String[] { "MODULE_ID" }, 1));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));

        Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
        Criteria cri = new Criteria(column1, moduleName, 0);
        sql.setCriteria(cri);
        try {
            // A query failure is printed and rethrown as code 21000, so this method does not
            // return normally after a failed read.
            dObject = DataAccessUtil.getInstance().get(sql);
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading module entity data", 21000);
        }
        return dObject;
    }

    /**
     * To get the report submodule entity.
     * @param moduleName
     * @param submoduleName
     * @return
     * @throws ServiceDeskException
     * @throws Exception
     */
    public DataObject readReportSubmodule(String moduleName, String submoduleName) throws ServiceDeskException, Exception {
        // The module and its mapping row come from readModule. Both are required below, because a
        // null submoduleName is resolved through the mapping row's BASE_SMID.
        DataObject dObject = readModule(moduleName); // check the module exists or not
        DataObject subDo = null;
        try {
            // A module missing either its Report_Modules row or its mapping row is treated as
            // absent (60014).
            if (dObject.containsTable("Report_Modules") && dObject.containsTable("ReportSubModule_Mapping")) {
                Row row = dObject.getRow("Report_Modules");
                Long moduleId = (Long) row.get("MODULE_ID");
                Row subRow = dObject.getRow("ReportSubModule_Mapping");
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));

                Column column1 = Column.getColumn("ReportSubModules", "SUBMODULE_NAME");
                Column column2 = Column.getColumn("ReportSubModules", "MODULE_ID");
                Criteria crit = null;
                // With a null name, the base submodule is chosen by matching SUBMODULE_ID against
                // BASE_SMID. For example, if BASE_SMID is 42, this returns the submodule whose id
                // is 42, provided it belongs to this module.
                if (submoduleName == null) {
                    crit = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), subRow.get("BASE_SMID"), 0);
                }
                else {
                    crit = new Criteria(column1, submoduleName, 0);
                }
                // Either way, the match is limited to submodules of this module.
                crit = crit.and(new Criteria(column2, moduleId, 0));
                sql.setCriteria(crit);

                subDo = DataAccessUtil.getInstance().get(sql);
            }
            else {
                handleReportModuleException("Given module does not exist", 60014);
            }
        }
        catch (ServiceDeskException sdeException) {
            throw sdeException;
        }
        catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading report sub module data", 21000);
        }
        return subDo;
    }

    /**
     * To throw the exceptions based on report exception.
     * @param message
     * @param errorCode
     * @throws ServiceDeskException
     */
    void handleReportModuleException(String message, int errorCode) throws ServiceDeskException {
        // Always throws, so calls to this method never return to their caller.
        ServiceDeskException sde = new ServiceDeskException(message);
        sde.setErrorCode(errorCode);
        throw sde;
        
    }

    /**
     * To get the data type.
     * @param datatype
     * @return
     * @throws Exception
     */
    public long getDataType(String datatype) throws Exception {
        // The lookup runs against the cached RDTDefinition table, not a fresh query.
        DataObject dObject = getAllDataTypes();
        Row row = dObject.getRow("RDTDefinition", new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), datatype, 2));
        // Returns the matching TYPE_ID, or 0 when nothing matches. Callers treat 0 as "not found".
        if (dObject.containsTable("RDTDefinition") && row != null) {
            return (long) row.get("TYPE_ID");
        }
        return 0;
    }

    /**
     * To get all the data type.
     * @return
     * @throws Exception
     */
    public DataObject getAllDataTypes() throws Exception {
        // Reads the whole RDTDefinition table from the cache under REPORT_DATA_TYPE.
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_DATA_TYPE", new ArrayList(), true);
        if (dObject == null) {
            // On a cache miss, the whole table is loaded with no criteria and cached. Later calls
            // reuse the cached object until it is no longer in the cache.
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_DATA_TYPE", dObject, new ArrayList<String>());
        }
        return dObject;
    }

    /**
     * To get the report type.
     * @param reportType
     * @return
     * @throws Exception
     */
    public long getReportType(String reportType) throws Exception {
        // Same pattern as getDataType, but matches CustomReportTypes by NAME.
        DataObject dObject = getALLReportType();
        Row row = dObject.getRow("CustomReportTypes", new Criteria(Column.getColumn("CustomReportTypes", "NAME"), reportType, 2));
        if (dObject.containsTable("CustomReportTypes") && row != null) {
            return (long) row.get("TYPE_ID");
        }
        return 0;
    }

    /**
     * To get all the report type.
     * @return
     * @throws Exception
     */
    public DataObject getALLReportType() throws Exception {
        // Uses the same cache-then-load approach as getAllDataTypes, under the REPORT_TYPE key.
        DataObject dObject = (DataObject) CacheManager.getCacheRepository().getFromCache("REPORT_TYPE", new ArrayList(), true);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTypes", (Criteria) null);
            CacheManager.getCacheRepository().addToCache("REPORT_TYPE", dObject, new ArrayList<String>());
        }
        return dObject;
    }

    /**
     * To get the module id based on module name.
     * @param moduleName
     * @return
     * @throws Exception
     */
    private Long getModuleID(String moduleName) throws Exception {
        // Returns the module's MODULE_ID, or null when no Report_Modules row matches the name.
        DataObject dob = readModule(moduleName);
        if (dob.containsTable("Report_Modules")) {
            return (Long) dob.getFirstValue("Report_Modules", "MODULE_ID");
        }
        else {
            return null;
        }
    }

    /**
     * To get the sub module id.
     * @param moduleName
     * @param submoduleName
     * @return
     * @throws Exception
     */
    public Long getSubModuleID(String moduleName, String submoduleName) throws Exception {
        // Throws 60014 if the module or its mapping row is missing. Returns null if the module
        // exists but no submodule matches. A null submoduleName returns the base submodule's id.
        DataObject dob = readReportSubmodule(moduleName, submoduleName);
        if (dob.containsTable("ReportSubModules")) {
            return (Long) dob.getFirstValue("ReportSubModules", "SUBMODULE_ID");
        }
        else {
            return null;
        }
    }

    /**
     * To get the maximum order id for module.
     * @param moduleName
     * @return
     * @throws Exception
     */
    public Long getMaximumOrderIdForModule(String moduleName) throws Exception {
        // The subquery lists every submodule id of the module. If the module name is unknown,
        // getModuleID yields null and that null is used as the MODULE_ID value.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
        subQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
        Criteria crit = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), getModuleID(moduleName), 0);
        subQuery.setCriteria(crit);
        // Wraps the subquery so it can be used as a value inside the ReportColumnDetails criteria.
        DerivedColumn dc = new DerivedColumn("SUBMODULE_ID", subQuery);
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        // The select column is the largest ORDERID over the column details filtered below.
        Column col = Column.getColumn("ReportColumnDetails", "ORDERID").maximum();
        query.addSelectColumn(col);
        // Restricts the column details to those whose SUBMODULE_ID relates to the subquery's
        // submodule ids, so the maximum covers every submodule of the module.
        query.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), dc, 8));
        // DButilities runs the aggregate query and returns its result as a Long.
        return DButilities.getInstance().executeAndGetCountFromDB(query, 1);
    }

    /**
     * To delete the column details based on column name.
     * @param moduleName
     * @param subModuleName
     * @param columnName
     * @throws Exception
     */
    public void deleteColumnDetails(String moduleName, String subModuleName, String columnName) throws Exception {
        // This method has no catch block, so errors from the lookup or the delete reach the caller
        // unchanged.
        Long subModuleId = getSubModuleID(moduleName, subModuleName);
        Criteria condition = new Criteria(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"), subModuleId, 0);
        // Column details are matched within the resolved submodule only.
        condition = condition.and(new Criteria(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"), columnName, 2));

        ResourcesUtil.getInstance().delete(condition);
    }
}
