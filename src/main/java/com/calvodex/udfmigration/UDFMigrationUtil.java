/*
 * Moves one module's user-defined field values from a single shared table into per-helpdesk
 * tables, and registers those fields as entity metadata. UDFMigration drives the run. It first
 * writes the category, definition and per-helpdesk config rows, then copies each non-default
 * helpdesk's values into a table named with a "_" and helpdesk id suffix and points that
 * helpdesk's alias and option rows at it. Next, for every helpdesk, it rewrites pick-list and
 * multi-select storage, links fields to the entity, stores field counts and adds report lookups.
 * Finally it drops base-table columns that the default helpdesk does not use. The helpdesk id set
 * on the current thread is the shared state; it changes on each iteration and is restored at the
 * end.
 */
package com.calvodex.udfmigration;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every method works directly against the database through the persistence layer. The class holds
 * no instance state, so the single instance from getInstance can serve every caller.
 */
public class UDFMigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(UDFMigrationUtil.class.getName());
    /**
     * Lazily created shared instance; it stays null until the first getInstance call.
     */
    private static UDFMigrationUtil udfMigrationUtil = null;

    /**
     * Returns the shared instance, creating it on the first call.
     */
    public static UDFMigrationUtil getInstance() {
        if (udfMigrationUtil == null) {
            udfMigrationUtil = new UDFMigrationUtil();
        }

        return udfMigrationUtil;
    }

    /**
     * For a given module like incident, problem, change, asset, etc.
     * Based on the parameters given in hashmap (additionalFieldsData), rows are populated in ENTITYCATEGORIES, ENTITYDEFINITION and ENTITYCATEGORYCONFIG, linked through ENTITYCATEGORIES.CATEGORY_ID
     *
     * @param module                  eg: incident, asset, etc.
     * @param additionalFieldTable    eg: ASDETAILS for asset
     * @param identifierFieldTable    eg: AssetExtn for asset
     * @param additionalFieldTablePKColumn  eg: ASSETID for asset
     * @param idFieldTablePkColumn  eg: RESOURCEID  for asset
     * @param submoduleName           eg: Report_3 for asset
     * @param additionalFieldsData    eg: data for ENTITYCATEGORIES, ENTITYDEFINITION and ENTITYCATEGORYCONFIG,
     * @param hasMultiselect          check if multiselect columns are present in the table, then it should proceed for multiselect. eg: for asset no multiselect columns are there
     */
    public void UDFMigration(String module, String additionalFieldTable, String identifierFieldTable, String additionalFieldTablePKColumn, String idFieldTablePkColumn, String submoduleName, String additionalFieldTableAlias, HashMap<String, String> additionalFieldsData, Long reportModuleId, boolean saveOptionAsId, boolean hasMultiselect) throws Exception {
        LOGGER.log(Level.SEVERE, "UDF Migration Started " + module);
        // The helpdesk ids are read once and used twice: for the per-helpdesk config rows and for
        // the per-portal loop below.
        ArrayList<Long> ids = getHelpDeskIds();
        DataObject udfScript = UDFEntriesDataPopulation(additionalFieldsData, ids);
        // These ids come from the rows just persisted. CATEGORY_ID is later stamped on every alias
        // row, and ENTITY_ID is linked to every field.
        Long categoryID = udfScript.getRow("EntityCategories").getLong("CATEGORY_ID");
        Long entityID = udfScript.getRow("EntityDefinition").getLong("ENTITY_ID");
        // This map must be taken before migrateToPortalBased runs. That method retargets the
        // ColumnAliases rows of non-default helpdesks to their own tables, so a later lookup by
        // base table name would miss them.
        HashMap usedColsForEachPortal = this.getUsedColsForEachPortal(additionalFieldTable);
        this.migrateToPortalBased(additionalFieldTable, usedColsForEachPortal, identifierFieldTable, additionalFieldTablePKColumn, idFieldTablePkColumn);
        // Saved so the finally block can put back whatever helpdesk the calling thread had before
        // the loop changed it.
        Long originalHelpdeskId = MDHThreadLocal.getHelpdesk();

        try {
        for (Long id : ids) {
            // Each iteration's queries and updates run with this helpdesk id set on the thread.
            MDHThreadLocal.setHelpdeskId(id);
            // Helpdesk 1 keeps the base table and every other helpdesk uses a suffixed table. For
            // example, base table T and id 3 give "T_3", the table migrateToPortalBased filled and
            // retargeted.
            String portalSpecificUDFTable = id == 1L ? additionalFieldTable : additionalFieldTable + "_" + id;
            DataObject udfField = getUDFRows(portalSpecificUDFTable);
            // A portal with no alias rows for its table has nothing to convert. Only the table
            // name is logged before moving to the next id.
            if (udfField.isEmpty()) {
                LOGGER.log(Level.INFO,portalSpecificUDFTable);
                continue;
            }
            // updateUDFField runs first because it sets INACTIVE, API_NAME and CATEGORY_ID on the
            // same in-memory rows that entityFieldMapping and reportForPickList read afterwards.
            this.updateUDFField(udfField, portalSpecificUDFTable, additionalFieldTablePKColumn, categoryID, saveOptionAsId, hasMultiselect);
            this.entityFieldMapping(udfField, entityID);
            // Counts by TABLENAME, so it relies on migrateToPortalBased having already renamed
            // this portal's alias rows.
            this.entityCategoryConfigTotalCount(portalSpecificUDFTable);
            this.reportForPickList(udfField, reportModuleId, submoduleName, additionalFieldTableAlias, id);
        }

        } finally {
            MDHThreadLocal.setHelpdeskId(originalHelpdeskId);
        }
        // This second lookup happens after migration, when only rows still naming the base table
        // are found. deleteUnusedColumn reads just the default helpdesk's entry from it.
        this.deleteUnusedColumn(additionalFieldTable, this.getUsedColsForEachPortal(additionalFieldTable), additionalFieldTablePKColumn);
        LOGGER.log(Level.SEVERE, "UDF Migration Ended " + module);
    }

    /**
     * Builds one category row, one definition row and one config row per helpdesk, then persists
     * them in a single update. Values are read from the map by keys of the form "TABLE.COLUMN"; a
     * missing key stores null in that column.
     */
    public DataObject UDFEntriesDataPopulation(HashMap<String, String> data, ArrayList<Long> helpDeskIds) throws Exception {
        LOGGER.log(Level.SEVERE, "UDF Data population Started");
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row entityCategories = new Row("EntityCategories");
        entityCategories.set("NAME", data.get("ENTITYCATEGORIES.NAME"));
        entityCategories.set("BASE_TABLE", data.get("ENTITYCATEGORIES.BASE_TABLE"));
        entityCategories.set("PK_COLUMN", data.get("ENTITYCATEGORIES.PK_COLUMN"));
        entityCategories.set("TEMPLATE_ENTITY", data.get("ENTITYCATEGORIES.TEMPLATE_ENTITY"));
        entityCategories.set("MAX_COLUMNS", data.get("ENTITYCATEGORIES.MAX_COLUMNS"));
        dataObject.addRow(entityCategories);
        Row entityDefinition = new Row("EntityDefinition");
        entityDefinition.set("API_NAME", data.get("ENTITYDEFINITION.API_NAME"));
        entityDefinition.set("API_PLURAL_NAME", data.get("ENTITYDEFINITION.API_PLURAL_NAME"));
        entityDefinition.set("DISPLAY_NAME", data.get("ENTITYDEFINITION.DISPLAY_NAME"));
        entityDefinition.set("DISPLAY_PLURAL_NAME", data.get("ENTITYDEFINITION.DISPLAY_PLURAL_NAME"));
        entityDefinition.set("CREATED_BY", 1);
        entityDefinition.set("CREATED_TIME", System.currentTimeMillis());
        // The category row's CATEGORY_ID is copied into the definition row and every config row,
        // which is what links the three tables.
        entityDefinition.set("CATEGORY_ID", dataObject.getRow("EntityCategories").get("CATEGORY_ID"));
        dataObject.addRow(entityDefinition);
        Iterator i = helpDeskIds.iterator();

        while (i.hasNext()) {
            Long id = (Long) i.next();
            // Example: TABLE_NAME "T" with helpdesk ids [1, 4] gives CURRENT_TABLE values "T" and
            // "T_4", matching the per-portal table names UDFMigration uses.
            String entityCategoryConfigCurrTable = id == 1L ? data.get("ENTITYCATEGORYCONFIG.TABLE_NAME") : data.get("ENTITYCATEGORYCONFIG.TABLE_NAME") + "_" + id;
            String multiselectTableName = null;
            Row entityCategoryConfig = new Row("EntityCategoryConfig");
            entityCategoryConfig.set("CATEGORY_ID", dataObject.getRow("EntityCategories").get("CATEGORY_ID"));
            entityCategoryConfig.set("CURRENT_TABLE", entityCategoryConfigCurrTable);
            entityCategoryConfig.set("MAX_FIELDS", data.get("ENTITYCATEGORYCONFIG.MAX_FIELDS"));
            // CURRENT_MULTISELECT_TABLE is written as null for every config row.
            entityCategoryConfig.set("CURRENT_MULTISELECT_TABLE", multiselectTableName);
            entityCategoryConfig.set("HELPDESKID", id);
            dataObject.addRow(entityCategoryConfig);
        }

        // All rows are written in one update, and the same DataObject is returned so the caller
        // can read CATEGORY_ID and ENTITY_ID from it.
        DataAccess.update(dataObject);
        LOGGER.log(Level.SEVERE, "UDF Data population Completed");
        return dataObject;
    }

    /**
     * Walks every alias row of one portal table. Pick-list and multi-select columns have their
     * stored values converted, and every row gets its API name and category. Nothing is written
     * when udfField is empty.
     */
    public void updateUDFField(DataObject udfField, String udfTableName, String additionalFieldTablePKColumn, Long categoryID, boolean saveAsId, boolean hasMultiselect) throws Exception {
        LOGGER.log(Level.SEVERE, "Updating UDF ");
        if (!udfField.isEmpty()) {
            Iterator i = udfField.getRows("ColumnAliases");

            while (i.hasNext()) {
                Row udfRow = (Row) i.next();
                LOGGER.log(Level.SEVERE, udfRow.getString("FIELD_TYPE"));
                if ("Pick List".equals(udfRow.getString("FIELD_TYPE"))) {
                    this.handlePickList(udfRow, udfTableName, udfField, saveAsId);
                }
                // Multi-select conversion runs only when the caller says the table has such
                // columns, even if an alias row carries that field type.
                if (hasMultiselect && "Multi Select".equals(udfRow.getString("FIELD_TYPE"))) {
                    this.handleMultiSelect(udfRow, udfTableName, udfField, additionalFieldTablePKColumn, saveAsId);
                }
                // This applies to every alias row regardless of field type. It runs after the type
                // handlers, so any INACTIVE flag they set is kept in the row that is updated.
                udfField.updateRow(this.updateColumnAlias(udfRow, categoryID));

            }

            // One update writes the alias rows together with the option rows that handlePickList
            // merged into udfField.
            DataAccessUtil.getInstance().update(udfField);
        }
    }

    /**
     * Converts one pick-list column. Its options are tied to the alias row, and when saveAsId is
     * set the column's text values are replaced by the ids of matching option rows, under the same
     * column name. The default value is then translated to an option id.
     */
    public void handlePickList(Row udfRow, String udfTableName, DataObject udfField, boolean saveAsId) throws Exception {
        LOGGER.log(Level.SEVERE, "Updating UDF PickList");
        Long udfId = udfRow.getLong("COLUMNALIASESID");
        String columnName = udfRow.getString("COLUMNNAME");
        DataObject options = this.getOptions(udfTableName, columnName);
        // Only options not flagged IS_DELETED count here. A column whose options are all deleted
        // is marked INACTIVE and its options are neither re-linked nor merged.
        if (isOptionsEmpty(options)) {
            udfRow.set("INACTIVE", Boolean.valueOf(true));
        }
        else {
            // FIELD_ID is stamped on each option and the options are merged into udfField, so
            // updateUDFField's single update persists them.
            options = this.updateOptions(udfId, options);
            udfField.merge(options);
        }
        LOGGER.log(Level.INFO, udfTableName + "," +columnName);
        // options.isEmpty() counts deleted rows too. For example, a column with two options that
        // are both deleted is marked inactive above yet is still converted to ids here.
        if (saveAsId && !options.isEmpty()) {
            // TEMP is added as a BIGINT column with a foreign key to the option ids; it receives
            // the converted values.
            this.addDynamicRow(udfTableName, "TEMP");
            DataObject UDFValues = this.getUdfValues(udfTableName);
            Iterator j = UDFValues.getRows(udfTableName);
            // Options created during this pass are cached by value. getOptionId only searches
            // options loaded before the loop, so without the cache a value found in three rows
            // would create three options.
            Map<String, Long> newOptionIds = new HashMap<>();

            while (j.hasNext()) {
                Row row1 = (Row) j.next();
                String value = row1.getString(columnName);
                // Null or empty cells are skipped, so their TEMP stays unset.
                if (value != null && !value.isEmpty()) {
                    Long optionId = this.getOptionId(value, options);
                    if (optionId == null) {
                        optionId = newOptionIds.get(value);
                    }
                    if (optionId == null) {
                        // A value with no matching option gets a new option row, and its generated
                        // id is stored in TEMP.
                        optionId = this.addNewOption(udfTableName, columnName, value, udfId);
                        newOptionIds.put(value, optionId);
                    }
                    row1.set("TEMP", optionId);
                    UDFValues.updateRow(row1);
                }
            }
            DataAccessUtil.getInstance().update(UDFValues);
            // The original text column is dropped before TEMP is renamed to its name. Reversing
            // these two steps would leave two columns competing for the same name.
            CustomModuleUtil.removeColumn(udfTableName, columnName);
            this.renameColumn(udfTableName, columnName);
        }
        // The default value is translated against the options loaded at the start. Options created
        // during this call are not in that object, so a default matching only one of them stays as
        // text.
        udfField.updateRow(this.updateDefaultOption(udfRow, options));
    }

    /**
     * Returns true when there are no option rows or when every row has IS_DELETED true; the first
     * live row ends the scan with false.
     */
    public boolean isOptionsEmpty(DataObject options) throws Exception{
        Iterator i = options.getRows("UDF_PickListValues");

        while (i.hasNext()) {
                Row row = (Row) i.next();
                if(!row.getBoolean("IS_DELETED"))
            {
            return false;
           }
        }
        return true;
    }
        /**
         * Converts one multi-select column, where each cell holds values joined by ";". Each
         * source row becomes one row per selected value, with that value or its option id in TEMP.
         * The source rows are deleted and TEMP then takes the original column's name.
         */
        public void handleMultiSelect(Row udfRow, String udfTableName, DataObject udfField, String additionalFieldTablePKColumn, boolean saveAsId) throws Exception {
        Long udfId = udfRow.getLong("COLUMNALIASESID");
        String columnName = udfRow.getString("COLUMNNAME");
        DataObject options = this.getOptions(udfTableName, columnName);
        // With ids, TEMP is a BIGINT column with a foreign key to the options; otherwise it is a
        // CHAR column that holds the option text itself.
        if (saveAsId) {
            this.addDynamicRow(udfTableName, "TEMP");
        } else {
            CustomModuleUtil.addDynamicColumn(udfTableName, "TEMP", "CHAR", -1);
        }

        DataObject UDFValues = this.getUdfValues(udfTableName);
        Iterator j = UDFValues.getRows(udfTableName);
        Map<String, Long> newOptionIds = new HashMap<>();
        // Unlike handlePickList, emptiness here means no option rows at all, deleted ones
        // included.
        if(options.isEmpty()){
            udfRow.set("INACTIVE", Boolean.valueOf(true));
        }
        else {
            options = this.updateOptions(udfId, options);
        // The options are merged into UDFValues rather than udfField, so the update at the end of
        // this method persists them.
        UDFValues.merge(options);
        }

        while (j.hasNext()) {

            Row row = (Row) j.next();
            String value = row.getString(columnName);
            // Example: "Red;Blue" becomes ["Red", "Blue"], giving two new rows. A null cell gives
            // an empty list, so no new rows are made.
            List<String> multiSelectList = value == null ? new ArrayList<String>() : Arrays.asList(value.split(";"));
            Iterator k = multiSelectList.iterator();
            while (k.hasNext()) {
                String opt = (String) k.next();
                Row multiSelect = new Row(udfTableName);
                // Each new row copies every column of the source row except the multi-select
                // column, so TEMP and the key carry over per value.
                for (Object col : row.getColumns()) {
                    if (!columnName.equals(col)) {
                        multiSelect.set((String) col, row.get((String) col));
                    }
                }
                if (value != null && !value.isEmpty()) {
                    // The option lookup uses the single value, not the whole cell. If "Red" has
                    // PickListID 5 and "Blue" has none, "Blue" gets a newly created option and
                    // both rows store their own id.
                    Long optionId = this.getOptionId(opt, options);
                    if (optionId == null) {
                        optionId = newOptionIds.get(opt);
                    }
                    if (optionId == null) {
                        optionId = this.addNewOption(udfTableName, columnName, opt, udfId);
                        newOptionIds.put(opt, optionId);
                    }
                    if (saveAsId) {
                        multiSelect.set("TEMP", optionId);
                    } else {
                        multiSelect.set("TEMP", opt);
                    }
                    // The key column is set from the source row so that each new row points back
                    // to the same record.
                    multiSelect.set(additionalFieldTablePKColumn, row.get(additionalFieldTablePKColumn));
                    UDFValues.addRow(multiSelect);
                }
        }
            // The source row is always deleted, so a row whose value is null or empty leaves
            // nothing behind; its other columns are carried into the new rows.
            UDFValues.deleteRow(row);
        }
        // The default value is translated against the options held at this point, which after the
        // else branch are the re-linked ones.
        udfField.updateRow(this.updateDefaultOption(udfRow, options));
        // One update writes the new per-value rows, the deletion of the source rows and the merged
        // option rows together.
        DataAccessUtil.getInstance().update(UDFValues);
        // The drop must come before the rename, as in handlePickList, so TEMP can take the freed
        // column name.
        CustomModuleUtil.removeColumn(udfTableName, columnName);
        this.renameColumn(udfTableName, columnName);
    }

    /**
     * Returns the ID of every HelpDeskDetails row, in the order the query returns them. An empty
     * table gives an empty list.
     */
    public ArrayList<Long> getHelpDeskIds() throws Exception {
        SelectQuery helpdeskQuery = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        helpdeskQuery.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        DataObject helpdeskDao = DataAccessUtil.getInstance().get(helpdeskQuery);
        Iterator<Row> itrHD = helpdeskDao.getRows("HelpDeskDetails");
        ArrayList<Long> ids = new ArrayList();

        while (itrHD.hasNext()) {
            Row row = itrHD.next();
            Long helpDeskID = (Long) row.get("ID");
            ids.add(helpDeskID);
        }

        return ids;
    }

    /**
     * Replaces a text default with the matching option's id as a string. For example, "High" with
     * an option whose PickListID is 12 becomes "12". A null or empty default, or one with no
     * matching option, is left unchanged.
     */
    public Row updateDefaultOption(Row row, DataObject options) throws Exception {
        String defaultValue = row.getString("DEFAULT_VALUE");
        if (defaultValue != null && !defaultValue.equals("")) {
            Long optionId = this.getOptionId(defaultValue, options);
            if (optionId != null) {
                row.set("DEFAULT_VALUE", optionId.toString());
            }
        }

        return row;
    }

    /**
     * Builds the API name from the field type's API name and the alias id. For example, alias id
     * 301 gives "<type api name>_301". The row also gets the category id. A FIELD_TYPE unknown to
     * getFieldType reaches getApiName with whatever value that lookup returns.
     */
    public Row updateColumnAlias(Row row, Long categoryId) {
        String fieldType = row.getString("FIELD_TYPE");
        CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        Long columnAliasesId = row.getLong("COLUMNALIASESID");
        String apiName = customFieldType.getApiName();
        row.set("API_NAME", apiName + "_" + columnAliasesId);
        row.set("CATEGORY_ID", categoryId);
        return row;
    }

    /**
     * Adds one EntityFieldMapping row per alias row, linking the field id to the entity, and
     * writes them all in one update.
     */
    public void entityFieldMapping(DataObject udfField, Long entityId) throws Exception {
        LOGGER.log(Level.SEVERE, "Entry in entityFieldMapping ENTITY ID :" + entityId);
        if (!udfField.isEmpty()) {
            Iterator i = udfField.getRows("ColumnAliases");
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();

            while (i.hasNext()) {
                Row udfRow = (Row) i.next();
                Long udfId = udfRow.getLong("COLUMNALIASESID");
                Row row = new Row("EntityFieldMapping");
                row.set("ENTITY_ID", entityId);
                row.set("FIELD_ID", udfId);
                dob.addRow(row);
            }

            DataAccessUtil.getInstance().update(dob);
        }
    }

    /**
     * Counts this table's alias rows that have IS_UDF true, then writes the count to TOTAL_FIELDS
     * of every config row whose CURRENT_TABLE is this table. Config rows named differently are
     * left untouched.
     */
    public void entityCategoryConfigTotalCount(String tableName) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        long totalFields = this.executeAndGetCountFromDB(selectQuery);
        UpdateQuery updateQuery = new UpdateQueryImpl("EntityCategoryConfig");
        updateQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig", "CURRENT_TABLE"), tableName, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("TOTAL_FIELDS", totalFields);
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Counts by walking the fetched rows rather than using a SQL count, and counts only
     * ColumnAliases rows. A query on any other table returns 0.
     */
    public long executeAndGetCountFromDB(SelectQuery sql) throws Exception {
        long count = 0L;
        DataObject dob = DataAccessUtil.getInstance().get(sql);

        for (Iterator i = dob.getRows("ColumnAliases"); i.hasNext(); ++count) {
            i.next();
        }

        return count;
    }

    /*
    This function gives a mapping of the columns used by each portal.
    It takes the baseTable name as input and finds out the used columns for each portal.
     */
    public HashMap<Long, ArrayList<Row>> getUsedColsForEachPortal(String baseTable) throws Exception {
        // Uses every helpdesk id from the database.
        return getUsedColsForEachPortal(baseTable, getHelpDeskIds());
    }

    /** The columns of baseTable used by each of the given helpdesks. */
    public HashMap<Long, ArrayList<Row>> getUsedColsForEachPortal(String baseTable, List<Long> helpDeskIds) throws Exception {
        DataObject dob;
        HashMap<Long, ArrayList<Row>> helpdeskIDUDFColsMap = new HashMap();
        // Runs one query per helpdesk, and every id gets an entry. A helpdesk with no alias rows
        // for the table maps to an empty list, never to a missing key.
        for (Long helpDeskID : helpDeskIds) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
            Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), helpDeskID, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), baseTable, QueryConstants.EQUAL));
            sql.setCriteria(crit);
            dob = DataAccess.get(sql);
            ArrayList<Row> udfCols = new ArrayList();
            Iterator<Row> itr = dob.getRows("ColumnAliases");

            while (itr.hasNext()) {
                udfCols.add(itr.next());
            }
            helpdeskIDUDFColsMap.put(helpDeskID, udfCols);
        }

        return helpdeskIDUDFColsMap;
    }

    /*
    For each portal count the number of columns it uses and if it is > 0 then execute an insert select query
    from ASDetails to asDetails_{helpdeskid}. Do this for all portal.
     */
    public void migrateToPortalBased(String additionalFieldTable, HashMap<Long, ArrayList<Row>> helpdeskIDUDFColsMap,String identifierFieldTable,String additionalFieldTablePKColumn,String idFieldTablePkColumn) throws Exception {
        LOGGER.log(Level.SEVERE, "Migrating UDF values to portal based Started");

        // Each non-default helpdesk gets its suffixed table filled and its metadata retargeted.
        // The default helpdesk's rows stay in the base table.
        for (Map.Entry<Long, ArrayList<Row>> entry : helpdeskIDUDFColsMap.entrySet()) {
            Long helpDeskID = entry.getKey();
            ArrayList<Row> colsUsed = entry.getValue();
            if (helpDeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                continue;
            }

            // Columns are added even when colsUsed is empty, in which case nothing is altered. The
            // table name is the base table plus "_" and the helpdesk id.
            this.createNewColsInOtherPortalTables(helpDeskID, colsUsed, additionalFieldTable);
            if (!colsUsed.isEmpty()) {
                String newTable1 = additionalFieldTable + "_" + helpDeskID;
                String insertQry = "INSERT into " + newTable1 + " ( " + additionalFieldTablePKColumn + ",";
                String selectQry = "SELECT " + additionalFieldTable + "." + additionalFieldTablePKColumn + ",";
                int colUsedSize = colsUsed.size();
                // Builds matching column lists for the INSERT and the SELECT. For example, with
                // key K and columns A and B for helpdesk 2, this gives "INSERT into T_2 ( K,A ,B
                // )" followed by "SELECT T.K,T.A ,T.B from T ...".
                for (int iter = 0; iter < colUsedSize; ++iter) {
                    String colName = (String) colsUsed.get(iter).get("COLUMNNAME");
                    insertQry = insertQry + colName + " ";
                    selectQry = selectQry + additionalFieldTable + "." + colName + " ";
                    if (iter != colsUsed.size() - 1) {
                        insertQry = insertQry + ",";
                        selectQry = selectQry + ",";
                    }
                }
                insertQry = insertQry + " )";
                // The join limits the copy to records whose identifier row belongs to this
                // helpdesk.
                selectQry = selectQry + "from " + additionalFieldTable + " INNER JOIN " + identifierFieldTable + " on " + additionalFieldTable + "." + additionalFieldTablePKColumn + "=" + identifierFieldTable + "." + idFieldTablePkColumn + " WHERE " + identifierFieldTable + ".HELPDESKID = " + helpDeskID + " ;";
                String insertFullQuery = insertQry + selectQry;
                SDQueryExecutor.execUpdate(insertFullQuery);
            }
            if (!helpDeskID.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
                // Alias and option rows of this helpdesk are pointed at the suffixed table. After
                // this, lookups by base table name no longer find them.
                String updateFullQuery1 = "UPDATE COLUMNALIASES set tablename = '" + additionalFieldTable + "_" + helpDeskID.toString() + "' WHERE COLUMNALIASES.helpdeskid = " + helpDeskID.toString() + " and COLUMNALIASES.tablename='" + additionalFieldTable + "'";
                String updateFullQuery2 = "UPDATE UDF_PICKLISTVALUES set tablename = '" + additionalFieldTable + "_" + helpDeskID.toString() + "' where UDF_PICKLISTVALUES.helpdeskid = " + helpDeskID.toString() + " and UDF_PICKLISTVALUES.tablename='" + additionalFieldTable + "'";
                SDQueryExecutor.execUpdate(updateFullQuery1);
                SDQueryExecutor.execUpdate(updateFullQuery2);
            }
        }

        // This delete runs only after every copy. It removes base-table rows whose identifier row
        // belongs to any helpdesk other than the default one, leaving only default-helpdesk
        // records in the base table.
        DeleteQuery delQuery = new DeleteQueryImpl(additionalFieldTable);
        delQuery.addJoin(new Join(additionalFieldTable, identifierFieldTable , new String[]{additionalFieldTablePKColumn}, new String[]{idFieldTablePkColumn}, Join.INNER_JOIN));
        Criteria crit = new Criteria(Column.getColumn(identifierFieldTable, "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.NOT_EQUAL);
        delQuery.setCriteria(crit);
        DataAccess.delete(delQuery);
        LOGGER.log(Level.SEVERE, "Migrating UDF values to portal based Ended");
    }

    /*
    Once the records have been shifted to portal based table, then identify all unused column. (all columns which are
    not seen in columnaliases.)
    And delete them from additionalFieldTable
     */
    public void deleteUnusedColumn(String baseTable, HashMap<Long, ArrayList<Row>> helpdeskIDUDFColsMap, String baseTableFKColumn) throws Exception {
        // Reads the table's actual columns from metadata and compares them with the columns the
        // default helpdesk's alias rows name. Example: columns [K, A, B, C] with A in use and key
        // K drop B and C. When the default helpdesk uses no columns, nothing is dropped.
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(baseTable);
        List<String> colsInTable = tableDef.getColumnNames();
        //Get only DefaultHelpdeskId columns, since all new columns for each portal will be derived from default portal
        ArrayList<Row> columnsUsed = (ArrayList) helpdeskIDUDFColsMap.get(MDHSettings.getInstance().getDefaultHelpdeskId());
        if (!columnsUsed.isEmpty()) {
            List<String> usedCols = new ArrayList();
            for (Row row : columnsUsed) {
                usedCols.add((String) row.get("COLUMNNAME"));
            }
            //Get difference set of all cols and used cols, to get the unused cols
            colsInTable.removeAll(usedCols);
            // The key column must not be deleted, so it is kept out of the unused columns here.
            colsInTable.remove(baseTableFKColumn);

            // The drop loop walks a separate copy of the difference list, issuing one ALTER per
            // column.
            ArrayList<String> colsInTable2 = new ArrayList<>(colsInTable);
            if(!colsInTable2.isEmpty()) {
                for(String colName : colsInTable2){
                    AlterTableQuery alterTableQuery = new AlterTableQueryImpl(baseTable);
                    alterTableQuery.removeColumn(colName);
                    DataAccessUtil.getInstance().alterTable(alterTableQuery);
                }
            }
        }
        LOGGER.log(Level.SEVERE, "Migrating UDF : unused columns are deleted");
    }

    /*
    Create new columns in portal based table.
     */
    public void createNewColsInOtherPortalTables(Long helpDeskID, ArrayList<Row> colsUsed, String additionalFieldTable) throws Exception {
        // Adds each used column to the helpdesk's suffixed table, one ALTER per column. A name
        // containing "LONG" or "DATE" becomes BIGINT with length 19, and any other name becomes
        // CHAR with length 5000.
        String newTableName = additionalFieldTable + "_" + helpDeskID;
        Iterator itr = colsUsed.iterator();
        while (itr.hasNext()) {
            String columnName = (String) (((Row) itr.next()).get("COLUMNNAME"));
            String dataType = "CHAR";
            int maxSize = 5000;
            if (columnName.contains("LONG") || columnName.contains("DATE")) {
                dataType = "BIGINT";
                maxSize = 19;
            }
            ColumnDefinition columnDef = new ColumnDefinition();
            columnDef.setColumnName(columnName);
            columnDef.setDataType(dataType);
            columnDef.setDisplayName(columnName);
            columnDef.setMaxLength(maxSize);
            AlterTableQueryImpl alterTable = new AlterTableQueryImpl(newTableName);
            alterTable.addColumn(columnDef);
            DataAccessUtil.getInstance().alterTable(alterTable);
        }
    }

    /**
     * Stamps the field id on every option row in place and returns the same DataObject.
     */
    public DataObject updateOptions(Long udfId, DataObject dobj) throws DataAccessException {
        Iterator i = dobj.getRows("UDF_PickListValues");

        while (i.hasNext()) {
            Row r = (Row) i.next();
            r.set("FIELD_ID", udfId);
            dobj.updateRow(r);
        }

        return dobj;
    }

    /**
     * Renames TEMP to the given name. It expects that name to have been freed first by removing
     * the original column.
     */
    public void renameColumn(String tableName, String columnName) throws Exception {
        AlterTableQuery alterTableQuery = new AlterTableQueryImpl(tableName);
        alterTableQuery.renameColumn("TEMP", columnName);
        DataAccessUtil.getInstance().alterTable(alterTableQuery);
    }

    /**
     * Loads every column of every row of the table, which the conversions then rewrite in memory.
     */
    public DataObject getUdfValues(String tableName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        return dobj;
    }

    /**
     * Creates an option for a value found in the data but missing from the options. The option is
     * stored with IS_DELETED true and VALUE_INDEX -1, and the PickListID from the persisted row is
     * returned.
     */
    public long addNewOption(String tableName, String columName, String value, Long fieldId) throws Exception {
        Row r = new Row("UDF_PickListValues");
        r.set("TABLENAME", tableName);
        r.set("COLUMNNAME", columName);
        r.set("VALUE", value);
        r.set("IS_DELETED", true);
        r.set("FIELD_ID", fieldId);
        r.set("VALUE_INDEX", -1);
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        dobj.addRow(r);
        Row newRow = DataAccessUtil.getInstance().update(dobj).getRow("UDF_PickListValues");
        return newRow.getLong("PickListID");
    }

    /**
     * Searches only the in-memory options, not the database. It returns the id of the first row
     * whose VALUE matches, or null when there is none.
     */
    public Long getOptionId(String value, DataObject dobj) throws DataAccessException {
        Criteria c = new Criteria(new Column("UDF_PickListValues", "VALUE"), value, QueryConstants.EQUAL);
        Row r = dobj.getRow("UDF_PickListValues", c);
        return r == null ? null : r.getLong("PickListID");
    }

    /**
     * Returns every option for this table and column, deleted ones included.
     */
    public DataObject getOptions(String tableName, String columnName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
        sq.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
        Criteria c = new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
        Criteria c1 = new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL);
        sq.setCriteria(c.and(c1));
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        return dobj;
    }

    /**
     * Adds a BIGINT column with a foreign key to the option ids. Any exception is swallowed and
     * reported only as false, and the callers do not check this result.
     */
    public boolean addDynamicRow(String tableName, String columnName) {
        try {
            CustomModuleUtil.addDynamicColumn(tableName, columnName, "BIGINT", -1);
            CustomModuleUtil.addForeignKey(tableName, "UDF_PickListValues", columnName, "PickListID", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Selects alias rows by TABLENAME alone, with all their columns, for the portal table being
     * converted.
     */
    public DataObject getUDFRows(String udfTableName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        Criteria c = new Criteria(new Column("ColumnAliases", "TABLENAME"), udfTableName, QueryConstants.EQUAL);
        sq.setCriteria(c);
        DataObject dobj = DataAccessUtil.getInstance().get(sq);
        return dobj;
    }


    public void handleReportRelatedChanges(Long entityId, Long reportModuleId, String submoduleName, String tableName, Long helpdeskId) throws Exception {
        // when default helpdesk then do not create any submodules, just link the entityReportModule to the default portal
        if (helpdeskId.equals(MDHSettings.getInstance().getDefaultHelpdeskId())) {
            DataObject dob = DataAccessUtil.getInstance().constructDataObject();
            Row r1 = new Row("EntityReportModule");
            r1.set("ENTITY_ID", entityId);
            r1.set("REPORT_ID", reportModuleId);
            r1.set("HELPDESKID", null);
            dob.addRow(r1);
            DataAccess.update(dob);
            return;
        }

        // For a non-default helpdesk, the submodule named submoduleName is cloned with this
        // helpdesk's table name. It expects that submodule and at least one column detail mapped
        // to it to exist; a null first row would fail on the first get.
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        SelectQuery sq = new SelectQueryImpl(new Table("ReportSubModules"));
        sq.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
        Criteria c1 = new Criteria(new Column("ReportSubModules", "SUBMODULE_NAME"), submoduleName, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("ReportSubModules", "MODULE_ID"), reportModuleId, QueryConstants.EQUAL);
        sq.setCriteria(c1.and(c2));
        Row r2 = DataAccessUtil.getInstance().get(sq).getFirstRow("ReportSubModules");
        Row r3 = new Row("ReportSubModules");
        r3.set("MODULE_ID", reportModuleId);
        r3.set("SUBMODULE_NAME", r2.get("SUBMODULE_NAME"));
        r3.set("TABLE_NAME", tableName);
        r3.set("TABLE_ALIAS", r2.get("TABLE_ALIAS"));
        r3.set("CRITERIA", r2.get("CRITERIA"));
        r3.set("JOIN_TYPE", r2.get("JOIN_TYPE"));
        r3.set("ONE2MANYRELATION", r2.get("ONE2MANYRELATION"));
        r3.set("CUSTOM_CRITERIA", r2.get("CUSTOM_CRITERIA"));
        r3.set("ISMULTIVALUE", r2.get("ISMULTIVALUE"));
        dob.addRow(r3);
        SelectQuery sq1 = new SelectQueryImpl(new Table("ReportColumnDetails"));
        sq1.addSelectColumn(Column.getColumn("ReportColumnDetails", "*"));
        Criteria c3 = new Criteria(new Column("ReportColumnDetails", "MAP2SUBMODULE"), r2.get("SUBMODULE_ID"), QueryConstants.EQUAL);
        sq1.setCriteria(c3);
        Row r4 = DataAccessUtil.getInstance().get(sq1).getFirstRow("ReportColumnDetails");
        // The copied column detail points at the new submodule through r3's SUBMODULE_ID, and both
        // rows are written in one update.
        Row r5 = new Row("ReportColumnDetails");
        r5.set("SUBMODULE_ID", r4.get("SUBMODULE_ID"));
        r5.set("COLUMN_NAME", r4.get("COLUMN_NAME"));
        r5.set("COLUMN_ALIAS", r4.get("COLUMN_ALIAS"));
        r5.set("DISPLAY_NAME", r4.get("DISPLAY_NAME"));
        r5.set("APIDISPLAY_NAME", r4.get("APIDISPLAY_NAME"));
        r5.set("APIDISPLAY_STATUS", r4.get("APIDISPLAY_STATUS"));
        r5.set("DISPLAY_STATUS", r4.get("DISPLAY_STATUS"));
        r5.set("MAP2SUBMODULE", r3.get("SUBMODULE_ID"));
        r5.set("DATA_TYPE", r4.get("DATA_TYPE"));
        r5.set("ORDERID", r4.get("ORDERID"));
        r5.set("PICKSTATUS", r4.get("PICKSTATUS"));
        r5.set("HREFID", r4.get("HREFID"));
        dob.addRow(r5);
        DataObject reportDob = DataAccessUtil.getInstance().update(dob);
        // This helpdesk's column details under the original submodule are moved to the new
        // submodule id read back from the update result.
        UpdateQuery uq = new UpdateQueryImpl("ReportColumnDetails");
        Criteria c = new Criteria(new Column("ReportColumnDetails", "HELPDESKID"), Integer.valueOf(helpdeskId.intValue()), QueryConstants.EQUAL);
        Criteria c5 = new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), r2.getLong("SUBMODULE_ID"), QueryConstants.EQUAL);
        uq.setCriteria(c.and(c5));
        uq.setUpdateColumn("SUBMODULE_ID", reportDob.getRow("ReportSubModules").get("SUBMODULE_ID"));
        DataAccessUtil.getInstance().update(uq);
    }

    /**
     * Adds report lookups only for pick-list fields. It runs after updateUDFField, so each row's
     * INACTIVE flag is already final.
     */
    public void reportForPickList(DataObject udfField, Long reportModuleId, String additionalFieldSubModuleName, String additionalFieldTableAlias, Long helpDeskId) throws Exception {
        if (!udfField.isEmpty()) {
            Iterator i = udfField.getRows("ColumnAliases");

            while (i.hasNext()) {
                Row udfRow = (Row) i.next();
                if ("Pick List".equals(udfRow.getString("FIELD_TYPE"))) {
                    this.handleReportForPickList(reportModuleId, udfRow, additionalFieldSubModuleName, additionalFieldTableAlias, helpDeskId);
                }
            }
        }

    }

    /**
     * Adds a report submodule that left-joins the option table on the converted column. It then
     * re-points the existing report column to that submodule. For example, alias prefix "A",
     * column "COL_X", module 3 and field 301 give alias "col_x", criteria
     * "A.COL_X=col_x.PickListID" and submodule name "Report_3_301".
     */
    public void handleReportForPickList(Long reportModuleId, Row udfRow, String subModuleName, String additionalFieldTableAlias, long helpdeskId) throws Exception {
        String tableAlias = udfRow.getString("COLUMNNAME").toLowerCase(Locale.ROOT);
        String criteria = additionalFieldTableAlias + "." + udfRow.getString("COLUMNNAME") + "=" + tableAlias + ".PickListID";
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row reportSubModule = new Row("ReportSubModules");
        reportSubModule.set("MODULE_ID", reportModuleId);
        reportSubModule.set("SUBMODULE_NAME", "Report_" + reportModuleId.toString() + "_" + udfRow.getLong("COLUMNALIASESID"));
        reportSubModule.set("TABLE_NAME", "UDF_PickListValues");
        reportSubModule.set("TABLE_ALIAS", tableAlias);
        reportSubModule.set("CRITERIA", criteria);
        reportSubModule.set("JOIN_TYPE", "LEFT");
        reportSubModule.set("ONE2MANYRELATION", false);
        reportSubModule.set("ISMULTIVALUE", false);
        dataObject.addRow(reportSubModule);
        Row reportColumn = new Row("ReportColumnDetails");
        reportColumn.set("SUBMODULE_ID", reportSubModule.get("SUBMODULE_ID"));
        reportColumn.set("COLUMN_NAME", "VALUE");
        reportColumn.set("DISPLAY_NAME", udfRow.getString("ALIASNAME"));
        reportColumn.set("APIDISPLAY_STATUS", false);
        // The new column is shown only while the field is active.
        reportColumn.set("DISPLAY_STATUS", !udfRow.getBoolean("INACTIVE"));
        reportColumn.set("MAP2SUBMODULE", "-1");
        reportColumn.set("DATA_TYPE", 4);
        reportColumn.set("ORDERID", 999);
        reportColumn.set("PICKSTATUS", true);
        dataObject.addRow(reportColumn);
        DataAccessUtil.getInstance().update(dataObject);
        SelectQuery sq = new SelectQueryImpl(new Table("ReportSubModules"));
        sq.addSelectColumn(Column.getColumn("ReportSubModules", "*"));
        // Helpdesk 1's submodule is stored with a null HELPDESKID, so the lookup searches for null
        // instead of 1.
        Criteria c = new Criteria(new Column("ReportSubModules", "HELPDESKID"), helpdeskId == 1L ? null : helpdeskId, QueryConstants.EQUAL);
        Criteria c1 = new Criteria(new Column("ReportSubModules", "SUBMODULE_NAME"), subModuleName, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(new Column("ReportSubModules", "MODULE_ID"), reportModuleId, QueryConstants.EQUAL);
        sq.setCriteria(c.and(c1.and(c2)));
        Row r2 = DataAccessUtil.getInstance().get(sq).getFirstRow("ReportSubModules");
        UpdateQuery uq = new UpdateQueryImpl("ReportColumnDetails");
        Criteria c3 = new Criteria(new Column("ReportColumnDetails", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        Criteria c4 = new Criteria(new Column("ReportColumnDetails", "COLUMN_NAME"), udfRow.getString("COLUMNNAME"), QueryConstants.EQUAL);
        Criteria c5 = new Criteria(new Column("ReportColumnDetails", "SUBMODULE_ID"), r2.getLong("SUBMODULE_ID"), QueryConstants.EQUAL);
        // The existing detail row for this column in the helpdesk's submodule is hidden and mapped
        // to the new lookup submodule, with DATA_TYPE set to 2. Its id is read from
        // reportSubModule after the earlier update.
        uq.setCriteria(c3.and(c4.and(c5)));
        uq.setUpdateColumn("MAP2SUBMODULE", reportSubModule.getLong("SUBMODULE_ID"));
        uq.setUpdateColumn("DATA_TYPE", 2);
        uq.setUpdateColumn("DISPLAY_STATUS", false);
        DataAccessUtil.getInstance().update(uq);
    }
}
