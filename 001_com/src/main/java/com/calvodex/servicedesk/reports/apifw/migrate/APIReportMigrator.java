/*
 * Migrates stored custom report definitions so that their column references, filter column names
 * and filter values use API entity field names. executeTask takes a map of helpdesk id to module
 * ids from the task context. For each helpdesk it sets that helpdesk in the thread-local and runs
 * migrateToAPIReportsFW. That method builds a column-id to "TABLE.COLUMN" map from the report
 * configuration tables and a "TABLE.COLUMN" to field-name map from entity metadata. It then turns
 * reports that use unsupported columns into query reports, rewrites each module's report tables
 * and flags the module IS_API. The instance fields moduleIds, reportColumnIdAndTableMapping and
 * updatedColumnList carry state between these steps, so the call order inside
 * migrateToAPIReportsFW matters, while the util singleton holds the running flag and caches that
 * the finally block clears.
 */
package com.calvodex.servicedesk.reports.apifw.migrate;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ColumnData;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single instance keeps updatedColumnList for its whole life, so a column row rewritten for one
 * helpdesk or module is skipped for every later helpdesk or module handled by the same instance.
 */
public class APIReportMigrator implements Task {

    private final Logger logger = Logger.getLogger(APIReportMigrator.class.getName());
    /**
     * Replaced for each helpdesk in executeTask and read as the module filter by
     * getReportModuleConfigMapping; for the default helpdesk migrateToAPIReportsFW appends module
     * ids to this same list object, so the list passed in the task's user object is changed in
     * place.
     */
    private List<Long> moduleIds = null;
    /**
     * Singleton shared with the rest of the migration: it carries the running flag, the
     * failed-report list and cached report table, unsupported column and column detail lists that
     * executeTask clears in its finally block.
     */
    private final APIReportMigratorUtil apiReportMigratorUtil = APIReportMigratorUtil.getInstance();
    public APIReportMigrator() {
        // Logs the constructing thread's name, which shows which scheduler thread created this
        // task instance.
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    /**
     * Column id to "TABLE.COLUMN" string, built by getReportModuleConfigMapping; stays null until
     * migrateToAPIReportsFW assigns it, so updateUnsupportedReports and updateCriteriaNames must
     * only run after that assignment.
     */
    HashMap<Long, String> reportColumnIdAndTableMapping = null;

    /**
     * Entries have the form "<table>_<column-id column>_<column id>" and mark column rows that
     * updateColumnName has already rewritten; nothing here clears the list, so it keeps growing
     * across modules and helpdesks.
     */
    ArrayList<String> updatedColumnList = new ArrayList<>();
    List<Object> tableSchemaChangesList = null;

    /**
     * Expects the user object to be a HashMap of helpdesk id to module id list; a wrong type
     * throws ClassCastException inside the try and is only logged. Because the whole loop shares
     * one try, an exception in one helpdesk skips every remaining helpdesk and the post-migration
     * steps, but the finally block still resets the running flag and clears the util caches.
     */
    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            logger.log(Level.INFO, "=============== API Reports Migration :: Begins ===============");
            // The running flag is set before any work and reset only in the finally block, so it
            // stays true for the full run, including post-migration operations and the revert.
            apiReportMigratorUtil.setMigrationRunningStatus(true);
            HashMap<Long, List<Long>> moduleIdsMap = (HashMap<Long, List<Long>>) taskContext.getUserObject();
            for (Map.Entry<Long, List<Long>> mapEntries : moduleIdsMap.entrySet()) {
                logger.log(Level.INFO, "=============== API Reports Migration :: Begins for HelpDesk : " + mapEntries.getKey() + " ===============");
                // Every query and util call below reads the helpdesk from MDHThreadLocal, so it
                // must be set before migrateToAPIReportsFW runs for this entry.
                MDHThreadLocal.setHelpdeskId(mapEntries.getKey());
                // Each helpdesk replaces the module list that getReportModuleConfigMapping,
                // updateUnsupportedReports and the update loop all read.
                moduleIds = mapEntries.getValue();
                migrateToAPIReportsFW();
                logger.log(Level.INFO, "=============== API Reports Migration :: Completed Successfully for HelpDesk : " + mapEntries.getKey() + " ===============");
            }
            // Post-migration operations run once for all helpdesks with no helpdesk in the
            // thread-local; the finally block removes it again for the path where an exception
            // skipped this line.
            MDHThreadLocal.removeHelpdesk();
            logger.log(Level.INFO, "=============== API Reports Migration :: Completed Successfully ===============");
            logger.log(Level.INFO, "=============== API Reports Migration :: Invoking Post Migration Operations ===============");
            apiReportMigratorUtil.postMigrationOperations();
            // The revert runs only when the util recorded failed reports during migration; an
            // exception while reverting is logged and does not stop the rest of this block.
            if(!apiReportMigratorUtil.getFailedReports().isEmpty()){
                logger.log(Level.INFO,"Reverting Corrupted Reports");
                try{
                    apiReportMigratorUtil.revertCorruptedReports();
                }catch (Exception exception){
                    logger.log(Level.SEVERE, "API Reports Migration :: Exception on Reverting Corrupted Reports", exception);
                }
                logger.log(Level.INFO,"Reverting Corrupted Reports :: Completed Successfully");
                logger.log(Level.INFO,"Continuing with API Reports Migration");
            }
            logger.log(Level.INFO, "=============== API Reports Migration :: Completed Post Migration Operations Successfully===============");
        } catch (Exception e) {
            // The message goes to INFO here, and logException then writes the SEVERE entry with
            // the stack trace and adds a system log record.
            logger.log(Level.INFO, "API Reports Migration :: Exception occurred during migration : "+e.getMessage());
            logException(e);
        }finally {
            MDHThreadLocal.removeHelpdesk();
            apiReportMigratorUtil.setMigrationRunningStatus(false);
            apiReportMigratorUtil.clearReportTableList();
            apiReportMigratorUtil.clearUnsupportedColumnsList();
            apiReportMigratorUtil.clearReportColumnDetails();
        }
    }

    /**
     * Has no body, so a stop request does not interrupt a migration already in progress.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }

    /**
     * Order of steps: extend moduleIds for the default helpdesk, read the column configuration,
     * collect entity names and their module ids, map entity fields, apply table schema changes,
     * convert unsupported reports, rewrite each module, then handle asset module reports. Each
     * later step reads maps built by the earlier ones.
     */
    public void migrateToAPIReportsFW() throws Exception{

        // Only for the default helpdesk, the all-computers module ids are appended to moduleIds
        // before the configuration query, so their columns are included in the mapping.
        if(MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
            moduleIds.addAll(apiReportMigratorUtil.getAllComputersModulesDetails().keySet());
        }
        List<Object> mapping = getReportModuleConfigMapping();
        // The returned list is positional: index 0 is column id to "TABLE.COLUMN", index 1 is
        // entity name to module id, index 2 is entity name to column ids.
        reportColumnIdAndTableMapping = (HashMap<Long, String>) mapping.get(0);// Mapping for old Module configuration
        ////////////  Changes related to the Entity level implementation ///////////////////////
        HashMap<Long, String> columnIdAndOldSchema = new HashMap<>();
        // A separate map filled with the mapping as it stands now, so changes made later to
        // reportColumnIdAndTableMapping during the per-module updates do not reach what
        // updateAssetModuleReports receives.
        columnIdAndOldSchema.putAll(reportColumnIdAndTableMapping);
        HashMap<String, Long> entityNameAndModuleIdMapping = (HashMap<String, Long>) mapping.get(1);//entityName as key, moduleId as value
        // A copy is needed because a keySet view cannot take additions, and adding to it would in
        // any case tie the set to the mapping.
        Set<String> entityNames = new HashSet<>(entityNameAndModuleIdMapping.keySet());// copy it into new HashSet
        if(MDHThreadLocal.getHelpdesk().equals(MDHSettings.getInstance().getDefaultHelpdeskId())){
            // The default helpdesk also covers every all-computers entity; if its module id lookup
            // fails, the name stays in entityNames but has no module id entry.
            for(String entity_name :apiReportMigratorUtil.getAllComputersModulesDetails().values()){
                entityNames.add(entity_name);
                try {
                    entityNameAndModuleIdMapping.put(entity_name, ReportUtil.getInstance().getModuleIdByEntityName(entity_name, MDHThreadLocal.getHelpdesk()));
                }catch (Exception e){
                    logger.log(Level.INFO, "API Reports Migration :: Exception on getting module Id for entity : " + entity_name, e);
                }
            }
        }
        // Modules from the task whose entity name is known override any earlier module id for that
        // entity, unlike the putIfAbsent used while reading the configuration.
        for (Long moduleId : moduleIds) {
            String entityName = (String) apiReportMigratorUtil.getReportEntityNames().get(moduleId);
            if (entityName != null) {
                entityNames.add(entityName);
                entityNameAndModuleIdMapping.put(entityName, moduleId);
            }
        }
        /* Asset entity names are added to the entityNames for the other operations */
        Set<String> assetEntityNames = apiReportMigratorUtil.getAssetModuleEntityNames();
        entityNames.addAll(assetEntityNames);
        // A failed module id lookup for an asset entity is logged and skipped, so that entity is
        // still mapped by getEntityMapping but has no module id entry.
        for (String assetEntityName : assetEntityNames) {
            try {
                entityNameAndModuleIdMapping.put(assetEntityName, ReportUtil.getInstance().getModuleIdByEntityName(assetEntityName, MDHThreadLocal.getHelpdesk()));
            } catch (Exception e) {
                logger.log(Level.INFO, "API Reports Migration :: Exception on getting module Id for entity : " + assetEntityName, e);

            }
        }
        // Index 0 maps "TABLE.COLUMN" to API field name and is used for the per-module rewrite;
        // the whole list, including the asset, cmdb and user field lists, goes to
        // updateAssetModuleReports.
        List<Object> entityRelatedMappings = getEntityMapping(entityNames);
        HashMap<String, String> entityTableAndFieldMapping = (HashMap<String, String>) entityRelatedMappings.get(0);
        apiReportMigratorUtil.updateTableSchemaChanges(entityNames, mapping);
        //Below is the migration for Report
        if (moduleIds.size() > 0) {
            // Reports using unsupported columns are converted to query reports before the column
            // rewrite, so those reports are already query reports when the per-module updates run.
            updateUnsupportedReports(moduleIds);
            boolean isUpdated = false;
            for (Long moduleId : moduleIds) {
                logger.log(Level.INFO, "API Reports Migration :: Migration happening for moduleId : " + moduleId);
                // updateDBValues returns false after logging any exception, and the loop then
                // moves on to the next module without flagging this one.
                isUpdated = updateDBValues(moduleId, reportColumnIdAndTableMapping, entityTableAndFieldMapping);
                // All-computers modules are never flagged IS_API here, even when their update
                // succeeded.
                if (isUpdated && !apiReportMigratorUtil.getAllComputersModulesDetails().keySet().contains(moduleId)) {
                    UpdateQueryImpl updateQuery = new UpdateQueryImpl("Report_Modules");
                    updateQuery.setUpdateColumn("IS_API", true);
                    updateQuery.setCriteria(new Criteria(Column.getColumn("Report_Modules", "MODULE_ID"), moduleId, 0));
                    ResourcesUtil.getInstance().update(updateQuery);
                }
            }
            // Runs after every module has been handled, whether or not the individual updates
            // succeeded, and uses the copy made before the rewrites.
            apiReportMigratorUtil.updateAssetModuleReports(mapping, entityRelatedMappings, columnIdAndOldSchema);
        } else {
            logger.log(Level.INFO, "API Reports Migration :: Already Migrated");
        }
    }

    /**
     * This method is used to get the column id and old table and column name mapping of the modules
     * @return a List object contains columnid and old table column name mapping, entity name and module id mapping, entity name and column ids mapping
     * @throws Exception
     */
    private List<Object> getReportModuleConfigMapping() throws Exception {

        // The two maps filled here are written from inside the query transformer below as a side
        // effect, in addition to the map the transformer returns.
        HashMap<String, Long> entityNameAndModuleIdMapping = new HashMap<>();
        HashMap<String, ArrayList<Long>> entityNameAndColumnIDs = new HashMap<String, ArrayList<Long>>();
        StringBuilder builder = new StringBuilder();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
        Join join1 = new Join("ReportColumnDetails","ReportSubModules",new String[]{"SUBMODULE_ID"},new String[]{"SUBMODULE_ID"}, 1);
        sql.addJoin(join1);
        Join join2 = new Join("ReportSubModules","Report_Modules",new String[]{"MODULE_ID"},new String[]{"MODULE_ID"}, 1);
        sql.addJoin(join2);
        sql.addSelectColumn(new Column("ReportColumnDetails", "COLUMN_ID"));
        sql.addSelectColumn(new Column("ReportSubModules","TABLE_NAME"));
        sql.addSelectColumn(new Column("ReportColumnDetails","COLUMN_NAME"));
        sql.addSelectColumn( new Column("Report_Modules", "ENTITY_NAME") );
        sql.addSelectColumn( new Column("Report_Modules", "MODULE_ID") );
        sql.addSelectColumn( new Column("Report_Modules", "MODULE_NAME") );
        sql.addSelectColumn( new Column("ReportColumnDetails", "SUBMODULE_ID") );
        sql.addSelectColumn( new Column("ReportColumnDetails", "MAP2SUBMODULE") );
        // Matches MODULE_ID against the current moduleIds array, so the mapping covers only the
        // modules being migrated, together with any all-computers modules appended for the default
        // helpdesk.
        Criteria cri = new Criteria(new Column("Report_Modules", "MODULE_ID"), moduleIds.toArray(), 8);
        sql.setCriteria(cri);
        // The builder declared above is shared by every row and is reset after each key is built,
        // so building a key must always end with setLength(0).
        HashMap<Long, String> reportColumnIdAndTableMapping = SDQueryExecutor.execQuery(sql, (SDQueryExecutor.SDDataSetTransformer<HashMap<Long, String>>) ds -> {
            HashMap<Long, String> reportMapping = new HashMap<>();
            while (ds.next()) {
                long columnId = ds.getAsLong("COLUMN_ID");
                String tableName = null;

                String columnName = ds.getAsString("COLUMN_NAME");
                long subModuleID = ds.getAsLong("SUBMODULE_ID");
                // A column named VALUE is resolved through a second lookup: the
                // ReportColumnDetails row whose MAP2SUBMODULE equals this row's submodule supplies
                // the real column name. Only when that name starts with UDF is the table taken
                // from that row's submodule; otherwise tableName stays null and the key is built
                // as "null.<name>".
                if ("VALUE".equalsIgnoreCase(columnName)) {

                    try{
                        SelectQueryImpl reportColumnDetailsQuery = new SelectQueryImpl(Table.getTable("ReportColumnDetails"));
                        reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_ID"));
                        reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "SUBMODULE_ID"));
                        reportColumnDetailsQuery.addSelectColumn(Column.getColumn("ReportColumnDetails", "COLUMN_NAME"));
                        reportColumnDetailsQuery.setCriteria(new Criteria(Column.getColumn("ReportColumnDetails","MAP2SUBMODULE"), subModuleID, 0));
                        DataObject dObj = DataAccessUtil.getInstance().get(reportColumnDetailsQuery);

                        if(dObj.containsTable("ReportColumnDetails")) {
                            Row columnDetailsRow = dObj.getRow("ReportColumnDetails");
                            columnName = columnDetailsRow.getString("COLUMN_NAME");
                            // Example: a VALUE row whose mapped column is UDF_X in a submodule
                            // with TABLE_NAME T produces the key "T.UDF_X" for this row's column
                            // id.
                            if (columnName.startsWith("UDF")) {
                                long reportsubmoduleId= columnDetailsRow.getLong("SUBMODULE_ID");
                                SelectQueryImpl reportSubmodulesQuery = new SelectQueryImpl(Table.getTable("ReportSubModules"));
                                reportSubmodulesQuery.addSelectColumn(Column.getColumn("ReportSubModules", "SUBMODULE_ID"));
                                reportSubmodulesQuery.addSelectColumn(Column.getColumn("ReportSubModules","TABLE_NAME"));
                                Criteria c1 = new Criteria(Column.getColumn("ReportSubModules", "SUBMODULE_ID"), reportsubmoduleId, 0);
                                reportSubmodulesQuery.setCriteria(c1);

                                DataObject submoduleDObj = DataAccess.get(reportSubmodulesQuery);
                                if(submoduleDObj.containsTable("ReportSubModules")){
                                    Row submoduleRow = submoduleDObj.getRow("ReportSubModules");
                                    tableName = submoduleRow.getString("TABLE_NAME");
                                }
                            }
                        }
                    }catch (Exception e){
                        logger.log(Level.INFO, "API Reports Migration :: Exception on getting Report Module Config Mapping. ", e);
                    }
                } else {
                    tableName = ds.getAsString("TABLE_NAME");
                }

                String entityname = ds.getAsString("ENTITY_NAME");
                // StringBuilder.append(null) writes "null", so a missing table name gives keys
                // such as "null.VALUE" rather than an exception.
                String tableColumnName = String.valueOf(builder.append(tableName).append(".").append(columnName));
                reportMapping.put(columnId, tableColumnName);
                builder.setLength(0);

                // Modules without ENTITY_NAME take their entity name from the all-computers module
                // map; a failure there is rethrown unchecked and ends the whole configuration
                // read.
                if(entityname == null){
                    try {
                        entityname = (String) apiReportMigratorUtil.getAllComputersModulesDetails().get(ds.getAsLong("MODULE_ID"));
                    } catch (Exception e) {
                        logger.log(Level.INFO, "API Reports Migration :: Exception on getting All computers modules entity names");
                        throw new RuntimeException(e);
                    }
                }

                // Groups column ids by entity name; a module with no resolvable entity name
                // collects its ids under the null key.
                ArrayList<Long> columnIds = entityNameAndColumnIDs.getOrDefault(entityname, new ArrayList<Long>());
                columnIds.add(columnId);
                entityNameAndColumnIDs.put(entityname, columnIds);

                // With putIfAbsent, the first module id seen for an entity wins, so later rows of
                // another module with the same entity name do not replace it.
                entityNameAndModuleIdMapping.putIfAbsent(entityname, ds.getAsLong("MODULE_ID"));
            }
            return reportMapping;
        });
        // Callers read the result by position, so the order of these three maps must not change.
        return Arrays.asList(new Object[]{reportColumnIdAndTableMapping, entityNameAndModuleIdMapping, entityNameAndColumnIDs});
    }

    /**
     * This method is used to map the table and column names of the entity fields to their field names
     * @param entityNames are the names of the entities to map
     * @return a List object contains table column name and field name mapping, entity name and field list mapping for asset, cmdb and user entities
     * @throws Exception
     */
    private List getEntityMapping(Set<String> entityNames) throws Exception {
        // The builder is shared across all fields and entities and is reset after each key, just
        // as in getReportModuleConfigMapping.
        StringBuilder builder = new StringBuilder();
        HashMap<String, String> entityTableAndFieldMapping = new HashMap<>();
        HashMap<String, Set<String>> entiytNameAndFieldListMapping = new HashMap<>();
        Set<String> fieldList = null;
        HashMap<String, String> metaInfoFields = null;

        try{

            // SAMPLE_ENTRIES is set in the thread-local only while entity metadata is read; the
            // finally block removes it even when an exception is rethrown.
            MDHThreadLocal.setAdditionalInfo("SAMPLE_ENTRIES", "true");
            for (String entityName : entityNames) {
                Entity entity = Entity.getByName(entityName);
                try{
                    // An entity with no meta info is skipped entirely, so none of its fields reach
                    // the mapping and no field list is stored for it.
                    metaInfoFields = apiReportMigratorUtil.getMetaInfo(entity.getName());
                }catch (Exception e){
                    logger.log(Level.INFO, "API Reports Migration :: Exception on getting meta-info for the entity : " + entityName, e);
                    logger.log(Level.INFO, "API Reports Migration :: No meta-info fields found for the entity : " + entityName);
                    continue;
                }
                // Names are collected for entities whose name contains "asset" anywhere, but only
                // entities whose name starts with asset, cmdb or user have their list stored
                // below.
                boolean addToFieldList = entityName.contains("asset") || entityName.startsWith("cmdb") || entityName.startsWith("user");
                List<Field> entityField = entity.getFields();
                fieldList = new HashSet<>();
                for (Field field : entityField) {
                    // UDF holder fields expand into dynamic fields keyed "holder.udf". Only names
                    // present in the meta info are kept, and the composite name itself is the
                    // mapped value. For example, holder udf_fields with field f on table T column
                    // C maps "T.C" to "udf_fields.f".
                    if (field.isUDFFieldHolder()) {
                        Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
                        for (String udfFieldName : udfFields.keySet()) {
                            Field udfField = udfFields.get(udfFieldName);
                            String name = builder.append(field.getName()).append(".").append(udfField.getName()).toString();
                            builder.setLength(0);
                            if (!metaInfoFields.containsKey(name)) {
                                continue;
                            }
                            String tableName = udfField.getTableName();
                            String columnName = udfField.getColumnName();
                            builder.append(tableName).append(".").append(columnName);
                            entityTableAndFieldMapping.put(builder.toString(), name);
                            builder.setLength(0);
                            if(addToFieldList) {
                                fieldList.add(name);
                            }
                        }
                    } else {
                        // For ordinary fields the meta info maps the entity field name to the name
                        // stored in the mapping, so the mapped value can differ from the field's
                        // own name.
                        String name = field.getName();
                        if (!metaInfoFields.containsKey(name)) {
                            continue;
                        }
                        name = metaInfoFields.get(name);
                        String tableName = field.getTableName();
                        String columnName = field.getColumnName();
                        builder.append(tableName).append(".").append(columnName);
                        // A later entity with the same "TABLE.COLUMN" replaces an earlier one, and
                        // since entityNames is a HashSet the processing order is not defined.
                        entityTableAndFieldMapping.put(builder.toString(), name);
                        builder.setLength(0);
                        if(addToFieldList) {
                            fieldList.add(name);
                        }
                    }
                }
                if(entityName.startsWith("asset") || entityName.startsWith("cmdb") || entityName.startsWith("user")) {
                    entiytNameAndFieldListMapping.put(entityName, fieldList);
                }
            }
        }catch (Exception e){
            logger.log(Level.INFO, "API Reports Migration :: Exception on getting entity mapping",e);
            throw e;
        }finally {
            MDHThreadLocal.removeAdditionalInfo("SAMPLE_ENTRIES");
        }
        // Index 0 is "TABLE.COLUMN" to field name; index 1 is entity name to field-name set, for
        // asset, cmdb and user entities only.
        return Arrays.asList(entityTableAndFieldMapping, entiytNameAndFieldListMapping);
    }

    /**
     * Keeps only the part of each key before the first dot, so "a.b" becomes "a"; keys sharing
     * that prefix collapse into one entry, and whichever HashMap iteration reaches last wins.
     */
    private HashMap<String, ColumnData> removePartialFieldID(HashMap<String, ColumnData> metainfo) {
        HashMap<String, ColumnData> metainfoOrigKey = new HashMap<String,ColumnData>();
        for(String key : metainfo.keySet()){
            metainfoOrigKey.put(key.split("\\.")[0], metainfo.get(key));
        }
        return metainfoOrigKey;
    }

    /**
     * Returns FILEID from the first ConfFile row whose URL matches fileName under the given
     * comparator, and throws when no row matches instead of returning null.
     */
    private Long getConfigFileID(String fileName) throws Exception{

        DataObject tempDO = DataAccessUtil.getInstance().get("ConfFile", new Criteria(Column.getColumn("ConfFile", "URL"), fileName, 11));
        if(tempDO.containsTable("ConfFile")){
            return  (Long)tempDO.getFirstRow("ConfFile").get("FILEID");
        }
        throw new Exception("No such a configuration file : "+fileName);
    }

    /**
     * Returns GENVALUES for the UVHValues row matching both pattern and file id, or null when
     * there is no such row.
     */
    private Long getGenValueForPattern(String pattern, Long fileID) throws Exception{

        Long genValue = null;
        Criteria crit = new Criteria(Column.getColumn("UVHValues", "PATTERN"), pattern, 0);
        crit = crit.and(new Criteria(Column.getColumn("UVHValues", "FILEID"), fileID, 0));
        DataObject dob = DataAccessUtil.getInstance().get("UVHValues", crit);
        if(dob.containsTable("UVHValues")){
            Row row = dob.getRow("UVHValues");
            genValue = (Long)row.get("GENVALUES");
        }
        return genValue;
    }

    /**
     * This method is used to update the db values for the corresponding moduleId
     * @param moduleId is the unique id for the module
     * @param reportMapping is the columndetails mapping for the report that can be used to set the filterCriteria for reports
     * @param entityMapping is the columndetails mapping for the report that can be used to set the display column for reports
     * @return true if the db values are updated, false otherwise
     */
    private boolean updateDBValues(Long moduleId, HashMap<Long, String> reportMapping, HashMap<String, String> entityMapping){
        // Any exception thrown below is caught at the end, logged through logException and turned
        // into a false result, so one failing module never stops the loop in
        // migrateToAPIReportsFW.
        try {
            logger.log(Level.INFO, "API Reports Migration :: Updating DB values");
            Set<Long> cmdbModuleIds = apiReportMigratorUtil.getCMDBModuleIds().keySet();
            // Module ids 10 through 22 inclusive take this branch. For each referenced table, the
            // report column rows for that table, column and display name are loaded and then
            // mapped to the API field path given in each call.
            if(moduleId >= 10 && moduleId <=22){
                DataObject ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("Resources","RESOURCENAME","Resource Details");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"name", "Resources", "RESOURCENAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("Resources","RESOURCENAME","Resources");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"used_by_asset.name", "Resources", "USED_BY_ASSET");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("AaaUser","FIRST_NAME","Aaa User");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping, "user.name", "AaaUser", "FIRST_NAME");

                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("ChassisTypes","NAME","Chassis Type");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"chassis_type.name", "ChassisTypes", "NAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("ComponentDefinition","COMPONENTNAME","Product Details");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"product.name", "ComponentDefinition", "COMPONENTNAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("ComponentType","COMPONENTTYPENAME","Product Type Details");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"module.display_name", "ComponentType", "COMPONENTTYPENAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("DepartmentDefinition","DEPTNAME","Department Definition");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"department.name", "DepartmentDefinition", "DEPTNAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("RegionDefinition","REGIONNAME","Region Definition");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"region.name", "RegionDefinition", "REGIONNAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("ResourceCategory","CATEGORY","Resource Category");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"asset_category.name", "ResourceCategory", "CATEGORY");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("ResourceState","DISPLAYSTATE","Resource State");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"state.name", "ResourceState", "DISPLAYSTATE");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("ResourceType","TYPE","Resource Type");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"asset_type.name", "ResourceType", "TYPE");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("VendorDefinition","NAME","Vendor Details");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"vendor.name", "VendorDefinition", "NAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("SDOrganization","NAME","Vendor Details");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"site.name", "SDOrganization", "NAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("DomainInfo","DOMAINNAME","Domain Info");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"domain.name", "DomainInfo", "DOMAINNAME");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("VMServerTypes","SERVERTYPE","VM Server Types");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"vm_platform.name", "VMServerTypes", "SERVERTYPE");
                ReportColumnDO = apiReportMigratorUtil.getReportColumnsDO("SystemInfo","MODEL","Workstation");
                apiReportMigratorUtil.handleReferEntityColumnDetails(ReportColumnDO,reportMapping,entityMapping,"product.name", "SystemInfo", "MODEL");
            } else if (cmdbModuleIds.contains(moduleId)) {
                apiReportMigratorUtil.handleDynamicReferEntity(moduleId, reportMapping, entityMapping);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"name", "Resources", "RESOURCENAME", "Resource Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"used_by_asset.name", "Resources", "RESOURCENAME", "Resources", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"user.name", "AaaUser", "FIRST_NAME", "Aaa User", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"barcode", "Barcodes", "BARCODE", "Barcode Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"site.name", "SDOrganization", "NAME", "CI Site details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"module.display_name", "CIType", "TYPENAME", "CI Type Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"product.name", "ComponentDefinition", "COMPONENTNAME", "Component Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"product.name", "SystemInfo", "MODEL", "Workstation details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"department.name", "DepartmentDefinition", "DEPTNAME", "Department Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"module.display_name", "ComponentType", "COMPONENTTYPENAME", "Product Type Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"region.name", "RegionDefinition", "REGIONNAME", "Region Definition", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"asset_category.name", "ResourceCategory", "CATEGORY", "Resource Category", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"state.name", "ResourceState", "DISPLAYSTATE", "Resource State", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"asset_type.name", "ResourceType", "TYPE", "Resource Type", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"user.name", "AaaUser", "FIRST_NAME", "User Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"site.name", "SDOrganization", "NAME", "Vendor Details", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"domain.name", "DomainInfo", "DOMAINNAME", "Domain Info", null, null);
                apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping,"vendor.name", "VendorDefinition", "NAME", "Vendor Details", null, null);
                // Module 1012 gets two more domain and department mappings that use other display
                // names.
                if(moduleId.equals(1012L)) {
                    apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping, "domain.name", "DomainInfo", "DOMAINNAME", "DomainInfo details", null, null);
                    apiReportMigratorUtil.handleReferEntityColumnDetails(reportMapping, entityMapping, "department.name", "DepartmentDefinition", "DEPTNAME", "Department details", null, null);
                }
            }
            // Each key has the form "TABLE.IDCOLUMN" and its value names the column to rewrite. A
            // key without a dot throws ArrayIndexOutOfBoundsException, which makes this method
            // return false.
            HashMap<String,String> columnDetails = apiReportMigratorUtil.getReportColumnDetails();
            for(String columnDetail : columnDetails.keySet()){
                String tableName = columnDetail.split("\\.")[0];
                String columnId = columnDetail.split("\\.")[1];
                String columnName = columnDetails.get(columnDetail);
                logger.log(Level.FINE, "MIGRATION START ==> "+tableName+" - "+columnName);
                // The array order matters to updateColumnName: report-id join column, column-id
                // column, table name, then the column to overwrite.
                updateColumnName(moduleId, reportMapping, entityMapping, new String[]{"REPORTID", columnId, tableName, columnName});
                logger.log(Level.FINE, "MIGRATION END ==> "+tableName+" - "+columnName);
            }

            logger.log(Level.FINE, "MIGRATION START ==> CUSTOMREPORTFILTERCOLUMNS - CRITERIA_NAME");
            // Filter criteria names and values are updated only after the column rewrites, and
            // failures inside updateCriteriaNames are mostly handled there without reaching the
            // catch below.
            updateCriteriaNames(moduleId);
            logger.log(Level.FINE, "MIGRATION END ==> CUSTOMREPORTFILTERCOLUMNS - CRITERIA_NAME");
            logger.log(Level.INFO, "API Reports Migration :: DB values updated Successfully");
            return true;
        }catch (Exception e){
            logException(e);
            return false;
        }
    }

    /**
     * Arrays.toString joins frames with ", ", and turning every space into a newline puts each
     * frame on its own line. Spaces inside a frame are split as well.
     */
    private void logException(Exception e) {
        try {
            String stackTrace = StringUtils.replace(Arrays.toString(e.getStackTrace()), " ", "\n");
            StringBuilder message = new StringBuilder();
            message.append("API Reports Migration :: Failed.")
                    .append("\nMessage : ").append(e.getMessage())
                    .append("\nStack Trace : ").append(stackTrace);
            logger.log(Level.SEVERE, message.toString());
            // A failure while writing the system log is logged only, so logging an exception never
            // throws to the caller.
            ServiceDeskUtil.getInstance().populateSystemLog("Reports", "API Framework", message.toString(), stackTrace, 1, 1);
        } catch (Exception e1) {
            logger.log(Level.SEVERE, "API Reports Migration :: Exception occurred while populating system log", e1);
        }
    }

    /**
     * Collects the distinct column ids used by reports of this module, of report types 1, 3 or 4,
     * whose column row has no helpdesk or the current one. Each id is then rewritten once in the
     * whole table.
     */
    private void updateColumnName(Long moduleId, HashMap<Long, String> reportMapping, HashMap<String, String> entityMapping, String[] names) throws Exception {
        String reportID = names[0];
        String columnID = names[1];
        String tableName = names[2];
        String columnName = names[3];
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        Join join = new Join(tableName, "CustomReport_Details", new String[]{reportID}, new String[]{"REPORTID"}, 1);
        sql.addJoin(join);
        Join reportColumnDetailsJoin = new Join(tableName
                , "ReportColumnDetails", new String[]{columnID}
                , new String[]{"COLUMN_ID"}
                , 1);
        sql.addJoin(reportColumnDetailsJoin);
        Join reportSubmoduleJoin = new Join("ReportColumnDetails"
                , "ReportSubModules", new String[]{"SUBMODULE_ID"}
                , new String[]{"SUBMODULE_ID"}
                , 1);
        sql.addJoin(reportSubmoduleJoin);
        Criteria moduleIdCri = new Criteria(Column.getColumn("ReportSubModules", "MODULE_ID"), moduleId, 0);
        Criteria reportTypeCri = new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), new Long[]{1L, 3L, 4L}, 8);
        // Columns with a null HELPDESKID apply to every helpdesk, so they are matched together
        // with the current helpdesk's own columns.
        Criteria helpDeskCriteria = new Criteria(Column.getColumn("ReportColumnDetails", "HELPDESKID"), null, 0);
        helpDeskCriteria = helpDeskCriteria.or(new Criteria(Column.getColumn("ReportColumnDetails", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0));
        sql.setCriteria(moduleIdCri.and(reportTypeCri).and(helpDeskCriteria));
        sql.addSelectColumn(Column.getColumn(tableName, columnID).distinct());
        Set<Long> displayCols = SDQueryExecutor.execQuery(sql, (SDQueryExecutor.SDDataSetTransformer<Set<Long>>) ds -> {
            Set<Long> displayCols1 = new HashSet<>();
            while (ds.next()) {
                long columnId = ds.getAsLong(columnID);
                // A zero column id is skipped, so zero is never looked up or rewritten.
                if(columnId==0L) continue;
                displayCols1.add(columnId);
            }
            return displayCols1;
        });
        // Each <tableName>_<columnID>_<columnId> is updated only once
        for(Long columnId : displayCols){
            // The check uses updatedColumnList, so a column id already rewritten for an earlier
            // module or helpdesk by this instance is not written again.
            if(updatedColumnList.contains(tableName+"_"+columnID+"_"+columnId)){
                continue;
            }
            // Skips ids with no "TABLE.COLUMN" entry or with no entity field for it; HashMap.get
            // returns null for an unknown id, and containsKey(null) is false unless a null key
            // exists.
            if(!entityMapping.containsKey(reportMapping.get(columnId))){
                continue;
            }
            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
            // The update matches only the column id, so every row of the table with that id is
            // changed, including rows outside this module's reports. Example: id 7 mapped to "T.C"
            // and "T.C" mapped to "subject" sets the target column to "subject" on all rows with
            // id 7.
            Criteria columnIdCri = new Criteria(Column.getColumn(tableName, columnID), columnId, 0);
            updateQuery.setCriteria(columnIdCri);
            updateQuery.setUpdateColumn(columnName, entityMapping.get(reportMapping.get(columnId)));
            ResourcesUtil.getInstance().update(updateQuery);
            updatedColumnList.add(tableName+"_"+columnID+"_"+columnId);
        }
    }

    private void updateCriteriaNames(Long moduleId) throws Exception {
        try {
            logger.log(Level.INFO,"API Reports Migration :: Updating criteria names for the module: {0}",moduleId);
            // Renames CRITERIA_NAME for each criteria id in the util's map, limited to this
            // module's reports. Any failure stops the remaining renames but is logged, so the
            // value rewrite below still runs.
            for (Map.Entry<Long, String> reportCriterias : apiReportMigratorUtil.getReportCriteriaNames().entrySet()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("CustomReportFilterColumns");
                Join join = new Join("CustomReportFilterColumns", "CustomReport_Details", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1);
                Criteria moduleIdCri = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, 0);
                updateQuery.addJoin(join);
                Criteria criId = new Criteria(Column.getColumn("CustomReportFilterColumns", "CRITERIA_ID"), reportCriterias.getKey(), 0);
                updateQuery.setCriteria(criId.and(moduleIdCri));
                updateQuery.setUpdateColumn("CRITERIA_NAME", reportCriterias.getValue());
                ResourcesUtil.getInstance().update(updateQuery);

            }
        }catch (Exception e){
            logger.log(Level.INFO,"API Reports Migration :: Exception occurred on updating the criteria name for the module : "+moduleId,e);
        }

        logger.log(Level.INFO, "API Reports Migration :: going to check and update id value pairs in filter criteria value for selectable UDF fields");
        /*
         * get All the criteria column names, module id and value from customreportfiltercolumns table,
         * update the column names and value with the correct names and ids (for selectables)
         */
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CustomReportFilterColumns"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "FILTERID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "REPORTID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "CRITERIA_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("CustomReportFilterColumns", "VALUE"));
        Join join = new Join("CustomReportFilterColumns","CustomReport_Details",new String[]{"REPORTID"},new String[]{"REPORTID"},1);
        selectQuery.addJoin(join);
        Criteria moduleIdCri = new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleId, 0);
        Criteria columnNameCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_NAME"), null, 1);
        selectQuery.setCriteria(columnNameCriteria.and(moduleIdCri));
        // Loads this module's filter rows; the COLUMN_NAME criterion is compared against null, and
        // the whole DataObject is written to the INFO log.
        DataObject dataObject = DataAccess.get(selectQuery);
        logger.log(Level.INFO,"API Reports Migration :: DataObject of CustomReportFilterColumns table for the moduleId: {0} is :\n{1}",new Object[]{moduleId,dataObject});
        if (dataObject.containsTable("CustomReportFilterColumns")) {
            // Maps "TABLE.COLUMN" of selectable UDF fields to a map of display value to id, used
            // to turn stored value text into id and name pairs.
            HashMap<String, HashMap<String, Long>> udfFieldIdValues = apiReportMigratorUtil.getUDFValuesFromColumnAliases();
            HashMap<String, Long> valueAndIdMap = null;
            String reportTableColumnName = null;
            long filterid = 0l;
            long reportid = 0l;
            long columnId = 0l;
            String columnName = null;
            String criteriaName = null;
            String value = null;
            // Loop variables are declared outside the loop, so if a row fails before they are
            // reassigned, the log in the catch shows the previous row's values.
            Iterator iterator = dataObject.getRows("CustomReportFilterColumns");
            while (iterator.hasNext()) {
                // Each filter row has its own try, so one bad row is logged and the rest are still
                // processed.
                try {
                    JSONArray filterValuesArray = new JSONArray();
                    Row row = (Row) iterator.next();
                    filterid = row.getLong("FILTERID");
                    reportid = row.getLong("REPORTID");
                    columnId = row.getLong("COLUMN_ID");
                    columnName = row.getString("COLUMN_NAME");
                    criteriaName = row.getString("CRITERIA_NAME");
                    value = row.getString("VALUE");
                    String[] values = null;
                    reportTableColumnName = reportColumnIdAndTableMapping.get(columnId);

                    UpdateQuery updateQuery = new UpdateQueryImpl("CustomReportFilterColumns");
                    Criteria filterIdCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "FILTERID"), filterid, 0);
                    updateQuery.setCriteria(filterIdCriteria);

                    // The fallback key drops everything after the last underscore, so
                    // "T.UDF_SEL_3" is also tried as "T.UDF_SEL". Without an underscore the key is
                    // used unchanged.
                    int lastUnderscore = reportTableColumnName.lastIndexOf('_');
                    String reportTableColNameSplit = reportTableColumnName;
                    if(lastUnderscore!=-1){
                        reportTableColNameSplit = reportTableColumnName.substring(0,lastUnderscore);
                    }
                    // Filters not on a known selectable UDF column are left as they are, except
                    // that a bare or quoted null value, in any case, is cleared to an empty
                    // string.
                    if (!udfFieldIdValues.containsKey(reportTableColumnName) && !udfFieldIdValues.containsKey(reportTableColNameSplit)) {
                        if ("\"null\"".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value)) {
                            updateQuery.setUpdateColumn("VALUE", "");
                            ResourcesUtil.getInstance().update(updateQuery);
                        }
                        continue;
                    }

                    valueAndIdMap = udfFieldIdValues.get(reportTableColumnName) != null ? udfFieldIdValues.get(reportTableColumnName) : udfFieldIdValues.get(reportTableColNameSplit);
                    logger.log(Level.INFO,"API Rpeorts Migration :: Going to update the CustomFilterColumns values for the report with mentioned details:\nFilterId : {0}\nReportId : {1}\nColumnId :{2}\nColumnName : {3}\nValue : {4}\nUDF Values and Id Map : {5}",new Object[]{filterid, reportid ,columnId, columnName , value,valueAndIdMap});
                    // Stored values look like "\"a\",\"b\"". Splitting on "\",\"" gives "\"a" and
                    // "b\"", and the loop below strips the leading quote from the first piece and
                    // the last character from the last one.
                    values = value.split("\",\"");
                    // Only the "is" and "is not" criteria are updated

                    if (criteriaName.equals("is")||criteriaName.equals("is not")) {

                        // Non-UDF column names keep only their first segment, so "priority.name"
                        // becomes "priority", while udf_fields.* and cm_fields.* names stay whole.
                        if(!columnName.startsWith("udf_fields.") && !columnName.startsWith("cm_fields.")){
                            columnName=columnName.split("\\.")[0];
                        }
                        int size = values.length;
                        for (int i = 0; i < size; i++) {
                            String filterValue = values[i];
                            // With a single value every quote is removed, so "\"High\"" becomes
                            // High; with several values only the outer quotes of the first and
                            // last pieces are removed.
                            if (size == 1) {
                                filterValue = filterValue != null ? filterValue.replace("\"", "") :null;
                            } else {
                                filterValue = i == 0 ? filterValue.replaceFirst("\"", "") : (i == size - 1 ? filterValue.substring(0, filterValue.length() - 1) : filterValue);
                            }

                            // The text null becomes JSON null in the array instead of a lookup in
                            // the value to id map.
                            if ("null".equalsIgnoreCase(filterValue)) {
                                filterValuesArray.put(JSONObject.NULL);
                            } else {
                                JSONObject valueJsonObject = new JSONObject();
                                String id = valueAndIdMap.get(filterValue) != null ? String.valueOf(valueAndIdMap.get(filterValue)) : null;
                                // A value with no id is dropped from the array. When it is the
                                // only value, the whole filter row is deleted by FILTERID, and the
                                // update below then targets that FILTERID.
                                if (id == null) {
                                    if (size == 1) {
                                        logger.log(Level.INFO, "API Reports Migration :: Id not found for the given value. Hence, deleting the filter. \nFilter Detials:\nFilterId : {0} \nReportId : {1}\nColumnId :{2}\nColumnName : {3}\nValue : {4}\nUDF Values and Id Map : {5}\"", new Object[]{filterid, reportid ,columnId, columnName , value,valueAndIdMap});
                                        Criteria filterCriteria = new Criteria(Column.getColumn("CustomReportFilterColumns", "FILTERID"), filterid, 0);
                                        ResourcesUtil.getInstance().delete(filterCriteria);
                                    }
                                } else {
                                    // The id is stored as a string, giving entries such as
                                    // {"id":"5","name":"High"}.
                                    valueJsonObject.put("id", String.valueOf(valueAndIdMap.get(filterValue)));
                                    valueJsonObject.put("name", String.valueOf(filterValue));
                                    filterValuesArray.put(valueJsonObject);

                                }
                            }
                        }
                        logger.log(Level.INFO, "API Reports Migration :: filterValue for the reportId {0} is : {1}", new Object[]{reportid,String.valueOf(filterValuesArray)});
                        String filterValues = String.valueOf(filterValuesArray);
                        // The surrounding brackets are removed, so [{"id":"5","name":"High"}] is
                        // stored as {"id":"5","name":"High"}, and several values stay
                        // comma-separated.
                        if (filterValues.startsWith("[") && filterValues.endsWith("]")) {
                            filterValues = filterValues.substring(1, filterValues.length() - 1);
                        }
                        // A single null value is stored as an empty string, not as the JSON text
                        // built above.
                        if (size == 1 && ("\"null\"".equalsIgnoreCase(value) || "null".equalsIgnoreCase(value))) {
                            updateQuery.setUpdateColumn("VALUE", "");
                        } else {
                            updateQuery.setUpdateColumn("VALUE", filterValues);
                        }
                        // The shortened column name from above is written in the same update as
                        // the new value.
                        updateQuery.setUpdateColumn("COLUMN_NAME", columnName);
                        ResourcesUtil.getInstance().update(updateQuery);
                        logger.log(Level.INFO, "API Reports Migration :: CustomReportFilterColumns value is updated successfully for the report : {0}", reportid);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception occurred on updating the criteria values of report with mentioned details:\nFilterId : {0}\nReportId : {1}\nColumnId :{2}\nColumnName : {3}\nValue : {4}\nUDF Values and Id Map : {5}", new Object[]{filterid, reportid ,columnId, columnName , value,valueAndIdMap});

                }
            }
        }
    }

    /**
     * Joins CustomReport_Details by REPORTID to each table that stores column references: display,
     * filter, date, grouping, sorting, totals, matrix and chart settings. It ORs a match of
     * columnIds over every referencing column, then ANDs the module and report type limits, so a
     * report matches if any one reference is unsupported.
     */
    public HashMap<Long, ArrayList<Long>> getUnsupportedReportDetailForApi(ArrayList columnIds, List<Long> moduleIds) throws Exception {

        HashMap<Long, ArrayList<Long>> reportModuleAndTypeIdsMap = new HashMap<>();
        int[] reportTypeIds = new int[]{1, 3, 4};
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CustomReport_Details"));

        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "REPORT_TITLE"));
        sql.addSelectColumn(Column.getColumn("CustomReport_Details", "MODULE_ID"));

        sql.addJoin(new Join("CustomReport_Details", "CustomReport_DisplayCols", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_DateFilter", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReportFilterColumns", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_Grouping", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_Sorting", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "CustomReport_ColsToTotal", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));


        sql.addJoin(new Join("CustomReport_Details", "MatrixReportDetails", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "AdvMatrixReportDetails", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));

        sql.addJoin(new Join("CustomReport_Details", "PieChartProperties", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "BarChartProperties", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "LineChartProperties", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "TimeChartProperties", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));
        sql.addJoin(new Join("CustomReport_Details", "AreaChartProperties", new String[]{"REPORTID"}, new String[]{"REPORTID"}, 1));


        Criteria criteria = new Criteria(Column.getColumn("CustomReport_DisplayCols", "COLUMN_ID"), columnIds.toArray(), 8);
        criteria = criteria.or(new Criteria(Column.getColumn("CustomReportFilterColumns", "COLUMN_ID"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("CustomReport_DateFilter", "COLUMN_ID"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("CustomReport_Grouping", "COLUMN_ID"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("CustomReport_Sorting", "COLUMN_ID"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("CustomReport_ColsToTotal", "COLUMN_ID"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("MatrixReportDetails", "GROUP_LEFT_COLUMN"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("MatrixReportDetails", "GROUP_TOP_COLUMN"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("MatrixReportDetails", "SUMMARY_COLUMN"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP1"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP2"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP3"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP4"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "ROW_GROUP5"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP2"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP3"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP4"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "COLUMN_GROUP5"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AdvMatrixReportDetails", "SUMMARY_COLUMN"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("PieChartProperties", "FIRST_GROUP_COLUMNID"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("PieChartProperties", "SECOND_GROUP_COLUMNID"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP1"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARXGROUP2"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("BarChartProperties", "BARYCOUNTCOULMN"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXDATE"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEXGROUP"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("LineChartProperties", "LINEYCOUNTCOULMN"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXDATE"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEXGROUP"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("TimeChartProperties", "TIMEYCOUNTCOULMN"), columnIds.toArray(), 8));

        criteria = criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXDATE"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAXGROUP"), columnIds.toArray(), 8));
        criteria = criteria.or(new Criteria(Column.getColumn("AreaChartProperties", "AREAYCOUNTCOULMN"), columnIds.toArray(), 8));

        criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "MODULE_ID"), moduleIds.toArray(), 8));
        criteria = criteria.and(new Criteria(Column.getColumn("CustomReport_Details", "REPORTTYPE_ID"), reportTypeIds, 8));
        sql.setCriteria(criteria);

        DataObject dObject = DataAccessUtil.getInstance().get(sql);
        // An empty result gives an empty map, and each report appears once because REPORTID is the
        // key.
        if (dObject.containsTable("CustomReport_Details")) {
            Iterator iterator = dObject.getRows("CustomReport_Details");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                long reportId = row.getLong("REPORTID");
                long reportTypeId = row.getLong("REPORTTYPE_ID");
                long moduleId = row.getLong("MODULE_ID");
                // The list is positional: index 0 is the module id and index 1 is the report type
                // id, as read by updateUnsupportedReports.
                reportModuleAndTypeIdsMap.put(reportId, new ArrayList<>(Arrays.asList(moduleId, reportTypeId)));
            }
        }
        return reportModuleAndTypeIdsMap;
    }

    private void updateUnsupportedReports(List<Long> moduleIds) throws Exception {
        logger.log(Level.INFO, "API Reports Migration :: Updating unsupported Reports");
        // Works on a copy so that removing module 1012 does not change the caller's list; the long
        // literal is boxed, so remove(Object) drops the value 1012 rather than an index.
        ArrayList<Long> modifiedModuleIdsList = new ArrayList<Long>(moduleIds);
        modifiedModuleIdsList.remove(1012L);
        ArrayList<String> unsupportedColumns  = apiReportMigratorUtil.getUnsupportedColumnDetails();
        ArrayList<Long> columnIds = new ArrayList<Long>();
        // Keeps every column id whose "TABLE.COLUMN" string is in the unsupported list; the
        // mapping covers only the modules read by getReportModuleConfigMapping.
        for(Long columnId : reportColumnIdAndTableMapping.keySet()){
            if(unsupportedColumns.contains(reportColumnIdAndTableMapping.get(columnId))){
                columnIds.add(columnId);
            }
        }
        logger.log(Level.INFO, "API Reports Migration :: Unsupported ColumnIds: "+columnIds);
        // With no unsupported columns, the report query is skipped entirely.
        if (!columnIds.isEmpty()) {
            HashMap<Long, ArrayList<Long>> reportDetails = getUnsupportedReportDetailForApi(columnIds, modifiedModuleIdsList);
            logger.log(Level.INFO, "API Reports Migration :: Reports with unsupported columns are : {0}", reportDetails.keySet());
            for (Map.Entry<Long, ArrayList<Long>> reportDetail: reportDetails.entrySet()) {
                logger.log(Level.INFO, "API Reports Migration :: Going to convert Report (id): " + reportDetail.getKey() + " to Query Report");
                String report_query = null;
                try {
                    // Builds SQL for the report from its module id, report id and report type
                    // using the JVM default locale, then stores it as the report's query. A
                    // failure for one report is logged and the others continue.
                    report_query = apiReportMigratorUtil.getQuery(Locale.getDefault(), reportDetail.getValue().get(0), reportDetail.getKey(), reportDetail.getValue().get(1));
                    logger.log(Level.INFO, "Query Generated for the Report: \n{0}", report_query);
                    apiReportMigratorUtil.updateQueryReportDetails(report_query, reportDetail.getKey());
                }catch (Exception e){
                    logger.log(Level.INFO,"API Reports Migration :: Exception occurred on generating SQL for the report : "+reportDetail.getKey(),e);
                }
            }
        }
        // Logged after the loop whether or not every conversion succeeded.
        logger.log(Level.INFO, "API Reports Migration :: Unsupported reports are converted as Query reports successfully");
    }
}
