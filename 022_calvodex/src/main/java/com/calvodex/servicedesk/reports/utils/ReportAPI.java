/*
 * Manages the stored metadata behind custom report modules: module rows, their sub-modules (table,
 * alias, criteria and join type), the mapping row that holds each module's base sub-module,
 * per-column details, and links from modules to report types. Reads go through DataAccessUtil and
 * most writes through ResourcesUtil. Name-based overloads resolve names to IDs through readModule
 * or readReportSubmodule and then delegate to the ID-based versions. Report types and data types
 * are looked up by name in DataObjects cached by CacheUtil, with 0 returned for an unknown name.
 * Errors reach callers as ServiceDeskException with an error code; in most methods other
 * exceptions are printed and replaced by code 21000.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Apart from the shared instance and constant keys, the class keeps no state; every method reads
 * or writes the database directly.
 */
public class ReportAPI {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static ReportAPI reportAPI = null;
    /**
     * Cache keys under which getALLReportType and getAllDataTypes keep the full CustomReportTypes
     * and RDTDefinition tables.
     */
    private static final String REPORT_TYPE = "REPORT_TYPE";
    private static final String REPORT_DATA_TYPE = "REPORT_DATA_TYPE";
    public static final String TABULAR_REPORTS = "Tabular Reports";
    public static final String LEFT_JOIN = "LEFT";
    public static final String NIL="NIL";

    private ReportAPI() {
    }

    public static ReportAPI getInstance() {
        if (reportAPI == null) {
            reportAPI = new ReportAPI();
        }
        return reportAPI;
    }

    /**
     * Creates a module together with its first sub-module and a mapping row, then links the module
     * to the named report type; returns the new MODULE_ID. An unknown report type raises 60016,
     * and a module name that is already used raises 60013.
     */
    public Long addReportModule(String moduleName, Long parentId, String subModuleName, String tableName,String tableAlias, String criteria, String joinType, String reportType) throws ServiceDeskException {
        // This read is outside the try block, so a failure here reaches the caller with
        // readModule's code 21000.
        DataObject dObj = readModule(moduleName);
        Long moduleId = null;
        try {
            // getReportType returns 0 for a name with no CustomReportTypes row;
            // handleReportModuleException always throws, so nothing below runs in that case.
            long reportTypeid = getReportType(reportType);
            if (reportTypeid == 0) {
                handleReportModuleException("Given Report Type Not Exists", 60016);
            }
            // A result without a Report_Modules table means no module of this name exists yet.
            if (!dObj.containsTable("Report_Modules")) {
                //Parent Module
                Row reportModule = new Row("Report_Modules");
                reportModule.set("MODULE_NAME", moduleName);
                reportModule.set("PARENT_ID", parentId);
                //SubModule
                Row reportSubModule = new Row("ReportSubModules");
                // The MODULE_ID here and the BASE_SMID below are copied from rows that are not yet
                // saved; all three rows are added in one call, which is what makes this first
                // sub-module the module's base sub-module.
                reportSubModule.set("MODULE_ID", reportModule.get("MODULE_ID"));
                reportSubModule.set("SUBMODULE_NAME", subModuleName);
                reportSubModule.set("TABLE_NAME", tableName);
                reportSubModule.set("TABLE_ALIAS",tableAlias);
                reportSubModule.set("CRITERIA",criteria);
                reportSubModule.set("JOIN_TYPE",joinType);
                //Mapping
                Row repSubModuleRow = new Row("ReportSubModule_Mapping");
                repSubModuleRow.set("MODULE_ID",reportModule.get("MODULE_ID"));
                repSubModuleRow.set("BASE_SMID",reportSubModule.get("SUBMODULE_ID"));
                DataObject daob = ResourcesUtil.getInstance().constructDataObject();
                daob.addRow(repSubModuleRow);
                daob.addRow(reportSubModule);
                daob.addRow(reportModule);
                // The stored MODULE_ID is taken from the DataObject returned by add, not from the
                // row built above.
                daob = ResourcesUtil.getInstance().add(daob);
                Row reportModuleMapping=daob.getRow("Report_Modules");
                moduleId = (Long) reportModuleMapping.get("MODULE_ID");
                // The report type link is written by a separate add, after the module rows have
                // been stored.
                addReportModuleMapping(reportTypeid, moduleId);
            } else {
                handleReportModuleException("Module Already Exists", 60013);
            }
        } catch (ServiceDeskException sdeException) {

            // Rethrown unchanged so codes such as 60013 and 60016 survive; the next catch would
            // otherwise turn them into 21000.
            throw sdeException;
        } catch (Exception expun) {
            expun.printStackTrace();
            handleReportModuleException("Exception in adding report module data", 21000);
        }
        return moduleId;
    }

    /**
     * Marks a module as an API module by copying an entity's API_NAME into
     * Report_Modules.ENTITY_NAME and setting IS_API. Exceptions are not wrapped and reach the
     * caller as thrown.
     */
    public void configureAPIReportEntity(Long moduleId) throws Exception{
        // moduleId is matched against EntityReportModule.REPORT_ID, and only the first matching
        // row is used.
        Criteria criteria=new Criteria(Column.getColumn("EntityReportModule","REPORT_ID"),moduleId,0);
        DataObject entityReportModuleDObj=DataAccessUtil.getInstance().get("EntityReportModule",criteria);
        if(entityReportModuleDObj.containsTable("EntityReportModule")){
            Row row=entityReportModuleDObj.getFirstRow("EntityReportModule");
            Long entityId=row.getLong("ENTITY_ID");
            Criteria entityCriteria=new Criteria(Column.getColumn("EntityDefinition","ENTITY_ID"),entityId,0);
            DataObject entityDefinitionDObj=DataAccessUtil.getInstance().get("EntityDefinition",entityCriteria);
            // If either lookup finds no row, the method returns without changing anything.
            if(entityDefinitionDObj.containsTable("EntityDefinition")){
                Row entityDefinitionRow=entityDefinitionDObj.getFirstRow("EntityDefinition");
                String entityName=entityDefinitionRow.getString("API_NAME");
                UpdateQuery reportModuleUpdateQuery=new UpdateQueryImpl("Report_Modules");
                reportModuleUpdateQuery.setCriteria(new Criteria(Column.getColumn("Report_Modules","MODULE_ID"),moduleId,0));
                reportModuleUpdateQuery.setUpdateColumn("ENTITY_NAME",entityName);
                reportModuleUpdateQuery.setUpdateColumn("IS_API",Boolean.TRUE);
                ResourcesUtil.getInstance().update(reportModuleUpdateQuery);
            }
        }
    }
    /**
     * Unknown module IDs are ignored without error; otherwise MODULE_NAME is changed on the row
     * read by readModule and written back.
     */
    public void updateReportModuleName(Long moduleId, String moduleName) throws Exception {
        DataObject dobj = readModule(moduleId);
        if (dobj.containsTable("Report_Modules")) {
            dobj.set("Report_Modules", "MODULE_NAME", moduleName);
            ResourcesUtil.getInstance().update(dobj);
        }
    }

    /**
     * Resolves the module name to its ID, raising 60014 when no such module exists, then delegates
     * to the ID-based overload.
     */
    public long addSubModule(String moduleName, String subModuleName, String tableName,String tableAlias,String criteria,String joinType) throws ServiceDeskException,Exception {
        Long moduleId = getModuleID(moduleName);
        if(moduleId== null){
            handleReportModuleException("Given module does not exist", 60014);
        }
        return addSubModule(moduleId, subModuleName, tableName, tableAlias, criteria, joinType);
    }
    /**
     * Adds one ReportSubModules row under an existing module and returns its SUBMODULE_ID. A
     * sub-module name already present for the module raises 60014.
     */
    public long addSubModule(Long moduleId, String subModuleName, String tableName,String tableAlias,String criteria,String joinType) throws ServiceDeskException,Exception {
        Long submoduleid = null;
        try {
            // Duplicate check by name within this module only, so the same sub-module name may
            // exist under other modules.
            submoduleid = getSubModuleID(moduleId,subModuleName);
            if (submoduleid == null) {
                Row reportSubModule = new Row("ReportSubModules");
                reportSubModule.set("MODULE_ID", moduleId);
                reportSubModule.set("SUBMODULE_NAME", subModuleName);
                reportSubModule.set("TABLE_NAME", tableName);
                reportSubModule.set("TABLE_ALIAS",tableAlias);
                reportSubModule.set("CRITERIA",criteria);
                reportSubModule.set("JOIN_TYPE",joinType);
                DataObject daob = ResourcesUtil.getInstance().constructDataObject();
                daob.addRow(reportSubModule);
                ResourcesUtil.getInstance().add(daob);
                // SUBMODULE_ID is read back from daob after add, not from the object add returns.
                submoduleid = (Long) daob.getRow("ReportSubModules").get("SUBMODULE_ID");
            } else {
                handleReportModuleException("submodule for the given module exists", 60014);
            }
        } catch (ServiceDeskException sdeException) {

            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in adding report sub module", 21000);
        }
        return submoduleid;
    }

    /**
     * Returns the SUBMODULE_ID of the first ReportSubModules row found for the module and name, or
     * null when none matches.
     */
    public Long getSubModuleID(Long moduleId,String subModuleName) throws  Exception {
        Long subModuleId = null;
        Criteria crit = new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"),moduleId,0);
        List<String> tableList=new ArrayList<>();
        tableList.add("ReportSubModules");
        // With no name, ReportSubModule_Mapping is fetched as well under the same module filter,
        // and the first sub-module row of the result is taken.
        if(subModuleName == null){
            crit = crit.and(new Criteria(Column.getColumn("ReportSubModule_Mapping","MODULE_ID"),moduleId,0));
            tableList.add("ReportSubModule_Mapping");
        }
        else
            crit = crit.and(new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_NAME"),subModuleName,2));
        DataObject dob = DataAccessUtil.getInstance().get(tableList,crit);
        if(dob.containsTable("ReportSubModules")){
            subModuleId = (Long) dob.getFirstValue("ReportSubModules", "SUBMODULE_ID");
        }
        return subModuleId;
    }

    /**
     * Resolves the sub-module through readReportSubmodule, so a null sub-module name selects the
     * module's base sub-module (its BASE_SMID), then delegates.
     */
    public void addReportColumnDetails(String moduleName, String submoduleName, String columnName, String columnAlias, String displayName, String apiName, Boolean apiStatus, Boolean displayStatus, Long map2submodule, String dataType, Long orderid, Boolean pickStatus, Long hrefid) throws ServiceDeskException,Exception {
        Long subModuleId = getSubModuleID(moduleName,submoduleName);
        addReportColumnDetails(subModuleId,columnName,columnAlias,displayName,apiName,apiStatus,displayStatus,map2submodule,dataType,orderid,pickStatus,hrefid);
    }
    /**
     * Stores one ReportColumnDetails row for a sub-module. The data type is given by name and
     * stored as its TYPE_ID; an unknown name raises 60015 with the name in the message.
     */
    public void addReportColumnDetails(Long subModuleId, String columnName, String columnAlias, String displayName, String apiName, Boolean apiStatus, Boolean displayStatus, Long map2submodule, String dataType, Long orderid, Boolean pickStatus, Long hrefid) throws Exception {
        try {
            long longdataType = getDataType(dataType);
            if (longdataType == 0) {
                handleReportModuleException("Given data type " + dataType + " does not exists", 60015);
            }
            Row reportColumnDetails = new Row("ReportColumnDetails");
            reportColumnDetails.set("SUBMODULE_ID", subModuleId);
            reportColumnDetails.set("COLUMN_NAME", columnName);
            //aliasName.columnName
            reportColumnDetails.set("COLUMN_ALIAS",columnAlias);
            reportColumnDetails.set("DISPLAY_NAME", displayName);
            reportColumnDetails.set("APIDISPLAY_NAME", apiName);
            reportColumnDetails.set("APIDISPLAY_STATUS", apiStatus);
            reportColumnDetails.set("DISPLAY_STATUS", displayStatus);
            reportColumnDetails.set("MAP2SUBMODULE", map2submodule);
            reportColumnDetails.set("DATA_TYPE", longdataType);
            reportColumnDetails.set("ORDERID", orderid);
            reportColumnDetails.set("PICKSTATUS", pickStatus);
            // HREFID is only set when a value is given.
            if(hrefid!=null){
                reportColumnDetails.set("HREFID",hrefid);
            }
            DataObject daob = ResourcesUtil.getInstance().constructDataObject();
            daob.addRow(reportColumnDetails);
            ResourcesUtil.getInstance().add(daob);
        } catch (ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in adding report column details data", 21000);
        }

    }

    /**
     * Writes one ReportModuleMapping row linking a report type to a module; no duplicate check is
     * made, and exceptions pass through unwrapped.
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
     * Deletes a module after removing the schedule tasks of its custom reports. Every exception,
     * including ServiceDeskException, is replaced here by code 21000.
     */
    public void deleteReportModule(Long moduleId) throws Exception {
        try {
            Column column1 = Column.getColumn("Report_Modules", "MODULE_ID");
            Criteria cri = new Criteria(column1, moduleId, 0);
            Criteria crit1 = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, 0);
            // The report IDs are read from CustomReport_Details before the module row is deleted,
            // and each one's schedule tasks are handled first.
            Vector<Long> reportIds = DBUtilities.getInstance().getResultVector("CustomReport_Details", crit1, "REPORTID");
            for (Long reportId : reportIds) {
                deleteScheduledTasks(reportId);
            }
            // Deletes by the Report_Modules criteria built above.
            ResourcesUtil.getInstance().delete(cri);
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in deleting report module data", 21000);
        }
    }

    /**
     * For each schedule mapping row of the report, deletes the ReportScheduleTask only if that
     * task has no other mapping.
     */
    private void deleteScheduledTasks(Long reportId) throws Exception{
        DataObject reportScheduleMappingDO = ReportUtil.getInstance().getReportScheduleMappingDO(reportId);
        Iterator itr = reportScheduleMappingDO.getRows("ReportScheduleMapping");
        while(itr.hasNext()){
            Row r= (Row)itr.next();
            Long taskId = r.getLong("TASKID");
            // Fetches every ReportScheduleMapping row that shares this TASKID from ReportUtil's
            // mapping data.
            Iterator taskItr= ReportUtil.getInstance().getReportScheduleMapping().getRows("ReportScheduleMapping", new Criteria(Column.getColumn("ReportScheduleMapping", "TASKID"), taskId, 0));
            // Skips one row, which is expected to be this report's own mapping; the lookup must
            // return at least that row. For example, task 7 mapped to reports 3 and 5 yields two
            // rows, so hasNext stays true and the task is kept; mapped only to report 3, it is
            // deleted.
            taskItr.next();
            // the task is removed only when no other report is mapped to it
            if(!taskItr.hasNext()){
                Criteria criteria = new Criteria(Column.getColumn("ReportScheduleTask", "TASKID"), taskId, 0);
                DataAccessUtil.getInstance().delete(criteria);
            }
        }
    }

    /**
     * Looks up the module by ID, then removes the named sub-module.
     */
    public void deleteSubmodule(Long moduleId,String subModuleName) throws ServiceDeskException {
        DataObject moduleDo= readModule(moduleId);
        deleteSubmodule(moduleDo, subModuleName);
    }
    /**
     * Looks up the module by name, then removes the named sub-module.
     */
    public void deleteSubmodule(String moduleName,String subModuleName) throws ServiceDeskException {
        DataObject moduleDo= readModule(moduleName);
        deleteSubmodule(moduleDo, subModuleName);
    }
    /**
     * Deletes the ReportSubModules rows matching both the sub-module name and the module's ID. If
     * the module is not found, error 60014 is raised.
     */
    private void deleteSubmodule(DataObject moduleDo, String subModuleName) throws ServiceDeskException {
        try {
            if (moduleDo.containsTable("Report_Modules")) {
                Row moduleRow = moduleDo.getRow("Report_Modules");
                Long moduleId = (Long) moduleRow.get("MODULE_ID");
                Column column1 = Column.getColumn("ReportSubModules", "SUBMODULE_NAME");
                Column column2 = Column.getColumn("ReportSubModules", "MODULE_ID");
                Criteria criteria = new Criteria(column1, subModuleName, 0);
                criteria = criteria.and(new Criteria(column2, moduleId, 0));
                ResourcesUtil.getInstance().delete(criteria);

            } else {
                handleReportModuleException("submodule for the given module exists", 60014);
            }

        } catch (ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in deleting submodule module data", 21000);
        }
    }

    /**
     * Points the module's mapping row at a different base sub-module. A missing module raises
     * 60014, and a module without a mapping row is left unchanged.
     */
    public void updateBaseSmidForModule(String moduleName, Long baseSmid) throws ServiceDeskException,Exception {
        DataObject moduleDo= readModule(moduleName);
        try {
            if (moduleDo.containsTable("Report_Modules")) {
                // Builds the same module and mapping query that readModule runs, so the rows to
                // update can be changed and written back.
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
                sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
                sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
                sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
                Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
                Criteria cri = new Criteria(column1, moduleName, 0);
                sql.setCriteria(cri);
                DataObject dObject = DataAccessUtil.getInstance().get(sql);
                if (dObject.containsTable("ReportSubModule_Mapping")) {
                    Iterator it = dObject.getRows("ReportSubModule_Mapping");
                    // Only the first mapping row is changed.
                    if (it.hasNext()) {
                        Row userRow = (Row) it.next();
                        userRow.set("BASE_SMID", baseSmid);
                        dObject.updateRow(userRow);
                        ResourcesUtil.getInstance().update(dObject);
                    }
                }
            } else {
                handleReportModuleException("Given module does not exist", 60014);
            }
        } catch (ServiceDeskException sdeException) {
            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in updating base simid for module data", 21000);
        }
    }

    /**
     * Reads the Report_Modules rows with the given name, joined on MODULE_ID with
     * ReportSubModule_Mapping. If nothing matches, the result lacks those tables, which is why
     * callers test containsTable. A query failure raises 21000.
     */
    public DataObject readModule(String moduleName) throws ServiceDeskException {
        DataObject dObject = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
        Column column1 = Column.getColumn("Report_Modules", "MODULE_NAME");
        Criteria cri = new Criteria(column1, moduleName, 0);
        sql.setCriteria(cri);
        try {
            dObject = DataAccessUtil.getInstance().get(sql);
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading module entity data", 21000);
        }
        return dObject;
    }

    /**
     * Same query as the name-based readModule, but filtered on MODULE_ID.
     */
    public DataObject readModule(Long moduleId) throws ServiceDeskException {
        DataObject dObject = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Report_Modules"));
        sql.addJoin(new Join("Report_Modules", "ReportSubModule_Mapping", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
        sql.addSelectColumn(Column.getColumn("Report_Modules", "*"));
        sql.addSelectColumn(Column.getColumn("ReportSubModule_Mapping", "*"));
        Column column1 = Column.getColumn("Report_Modules", "MODULE_ID");
        Criteria cri = new Criteria(column1, moduleId, 0);
        sql.setCriteria(cri);
        try {
            dObject = DataAccessUtil.getInstance().get(sql);
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading module entity data", 21000);
        }
        return dObject;
    }

    /**
     * Reads the ReportSubModules rows for a module, selected by sub-module name or, when the name
     * is null, by the module's BASE_SMID. A missing module or mapping row raises 60014.
     */
    public DataObject readReportSubmodule(String moduleName, String submoduleName) throws ServiceDeskException,Exception {
        DataObject dObject = readModule(moduleName);
        DataObject subDo=null;
        try {
            // The mapping table is required because a null sub-module name needs its BASE_SMID.
            if (dObject.containsTable("Report_Modules") && dObject.containsTable("ReportSubModule_Mapping")) {
                Row row = dObject.getRow("Report_Modules");
                Long moduleId = (Long) row.get("MODULE_ID");
                Row subRow = dObject.getRow("ReportSubModule_Mapping");

                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                sql.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
                Column column1 = Column.getColumn("ReportSubModules", "SUBMODULE_NAME");
                Column column2 = Column.getColumn("ReportSubModules", "MODULE_ID");
                Criteria crit =null;
                // without a submodule name, the module's base submodule is read
                if(submoduleName == null)
                    crit= new Criteria(Column.getColumn("ReportSubModules","SUBMODULE_ID"),subRow.get("BASE_SMID"),0);
                else
                    crit = new Criteria(column1, submoduleName, 0);
                // The module filter is added in both cases, so a sub-module name that also exists
                // under another module does not match.
                crit = crit.and(new Criteria(column2, moduleId, 0));
                sql.setCriteria(crit);
                subDo = DataAccessUtil.getInstance().get(sql);

            } else {
                handleReportModuleException("Given module does not exist", 60014);
            }
        } catch (ServiceDeskException sdeException) {

            throw sdeException;
        } catch (Exception exp) {
            exp.printStackTrace();
            handleReportModuleException("Exception in reading report sub module data", 21000);
        }
        return subDo;
    }

    /**
     * Always throws, so a call to it ends the caller's normal flow even though the method returns
     * void.
     */
    void handleReportModuleException(String message, int errorCode) throws ServiceDeskException {
        ServiceDeskException sde = new ServiceDeskException(message);
        sde.setErrorCode(errorCode);
        throw sde;
    }

    /**
     * Maps a data type name to its TYPE_ID in the cached RDTDefinition table; returns 0 when no
     * row matches, and callers treat 0 as unknown.
     */
    public long getDataType(String datatype) throws Exception {
        DataObject dObject = getAllDataTypes();
        Long typeId = (Long) dObject.getValue("RDTDefinition", "TYPE_ID", new Criteria(Column.getColumn("RDTDefinition", "TYPE_NAME"), datatype, 2));
        return typeId == null ? 0L : typeId;
    }

    /**
     * Loads the whole RDTDefinition table on a cache miss and stores it under REPORT_DATA_TYPE,
     * registered against that table name.
     */
    public DataObject getAllDataTypes() throws Exception {
        DataObject dObject = (DataObject) CacheUtil.getFromCache(REPORT_DATA_TYPE);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("RDTDefinition", (Criteria) null);
            CacheUtil.addToCache(REPORT_DATA_TYPE, dObject, Arrays.asList("RDTDefinition"));
        }
        return dObject;
    }

    /**
     * Maps a report type NAME to its TYPE_ID in the cached CustomReportTypes data; returns 0 when
     * nothing matches.
     */
    public long getReportType(String reportType) throws Exception {
        DataObject dObject = getALLReportType();
        Row row = dObject.getRow("CustomReportTypes", new Criteria(Column.getColumn("CustomReportTypes", "NAME"), reportType, 2));
        if (dObject.containsTable("CustomReportTypes") && row != null) {
            return (Long) row.get("TYPE_ID");
        } else {
            return 0L;
        }
    }

    /**
     * Loads the whole CustomReportTypes table on a cache miss and stores it under REPORT_TYPE,
     * registered against that table name.
     */
    public DataObject getALLReportType() throws Exception {
        DataObject dObject = (DataObject) CacheUtil.getFromCache(REPORT_TYPE);
        if (dObject == null) {
            dObject = DataAccessUtil.getInstance().get("CustomReportTypes", (Criteria) null);
            CacheUtil.addToCache(REPORT_TYPE, dObject, Arrays.asList("CustomReportTypes"));
        }
        return dObject;
    }
    /**
     * Returns the first MODULE_ID from readModule for this name, or null when no module has it.
     */
    public Long getModuleID(String moduleName) throws Exception{
        DataObject dob= readModule(moduleName);
        if(dob.containsTable("Report_Modules")){
            return (Long) dob.getFirstValue("Report_Modules","MODULE_ID");
        }
        return null;
    }
    /**
     * Returns the first SUBMODULE_ID from readReportSubmodule, or null; a null sub-module name
     * gives the module's base sub-module.
     */
    public Long getSubModuleID(String moduleName,String submoduleName) throws Exception{
        DataObject dob= readReportSubmodule(moduleName,submoduleName);
        if(dob.containsTable("ReportSubModules")){
            return (Long) dob.getFirstValue("ReportSubModules","SUBMODULE_ID");
        }
        return null;
    }
    /**
     * Resolves the module name to its ID, which is null for an unknown name, then delegates.
     */
    public Long getMaximumOrderIdForModule(String moduleName) throws Exception {
        Long moduleId = getModuleID(moduleName);
        return getMaximumOrderIdForModule(moduleId);
    }
    /**
     * Queries the highest ORDERID among the column details of all sub-modules of the module,
     * joining ReportColumnDetails to ReportSubModules on SUBMODULE_ID.
     */
    public Long getMaximumOrderIdForModule(Long moduleId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        Column col = Column.getColumn("ReportColumnDetails", "ORDERID").maximum();
        query.addSelectColumn(col);
        Join reportSubModuleJoin = new Join("ReportColumnDetails","ReportSubModules",new String[]{"SUBMODULE_ID"}, new String[]{"SUBMODULE_ID"},1);
        query.addJoin(reportSubModuleJoin);
        Criteria moduleCriteria = new Criteria(Column.getColumn("ReportSubModules","MODULE_ID"),moduleId,0);
        // ORDERID is also filtered against 999L, so the maximum is taken only over rows passing
        // that comparison.
        moduleCriteria = moduleCriteria.and(new Criteria(Column.getColumn("ReportColumnDetails","ORDERID"),999L,1));
        query.setCriteria(moduleCriteria);
        return DButilities.getInstance().executeAndGetCountFromDB(query,1);
    }
    /**
     * Resolves the sub-module through getSubModuleID, so a null sub-module name targets the
     * module's base sub-module.
     */
    public void deleteColumnDetails(String moduleName,String subModuleName,String columnName) throws Exception{
        Long subModuleId = getSubModuleID(moduleName,subModuleName);
        deleteColumnDetails(subModuleId,columnName);
    }
    /**
     * Deletes the ReportColumnDetails rows of one sub-module whose COLUMN_NAME matches; exceptions
     * are not wrapped.
     */
    public void deleteColumnDetails(Long subModuleId, String columnName) throws Exception{
        Criteria condition = new Criteria(Column.getColumn("ReportColumnDetails","SUBMODULE_ID"),subModuleId,0);
        condition = condition.and(new Criteria(Column.getColumn("ReportColumnDetails","COLUMN_NAME"),columnName,2));
        ResourcesUtil.getInstance().delete(condition);
    }
}
