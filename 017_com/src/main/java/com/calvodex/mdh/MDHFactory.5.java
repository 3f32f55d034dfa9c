package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers that collect and remove tables, rows, foreign keys and attribute columns.
 * dynamicTableList is filled only by loadAllDynamicTables and stays null until that is called.
 */
public class MDHFactory {

    private static Logger out = Logger.getLogger(MDHFactory.class.getName());

    /**
     * Iteration order follows DYNAMIC_TABLE_ID descending. For a repeated TABLENAME, the key keeps
     * the position of the higher id but holds the module of the lower id, because that row is put
     * last.
     */
    private LinkedHashMap<String, String> dynamicTableList = null; // tableName-module

    /**
     * Returns the tables in mdhTables that own an ON-DELETE-RESTRICT, non-bidirectional foreign
     * key, leaving out dynamic tables. The map is keyed by TABLE_ID so the caller can order
     * deletes by it.
     */
    private Map<Long, TableDefinition> getOnDeleteRestrictTables(List<String> mdhTables) throws Exception {
        Map<Long, TableDefinition> tableDetails = new HashMap<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
        query.addSelectColumn(Column.getColumn("TableDetails","TABLE_ID"));
        query.addSelectColumn(Column.getColumn("TableDetails","TABLE_NAME"));
        query.addSelectColumn(Column.getColumn("ConstraintDefinition","CONSTRAINT_ID"));
        query.addSelectColumn(Column.getColumn("ConstraintDefinition","TABLE_ID"));
        query.addSelectColumn(Column.getColumn("FKDefinition","FK_CONSTRAINT_ID"));
        query.addSelectColumn(Column.getColumn("FKDefinition","FK_CONSTRAINT"));
        query.addSelectColumn(Column.getColumn("FKDefinition","IS_BIDIRECTIONAL"));
        Join joinObj = new Join("TableDetails", "ConstraintDefinition", new String[]{"TABLE_ID"}, new String[]{"TABLE_ID"},1);
        query.addJoin(joinObj);
        joinObj = new Join("ConstraintDefinition", "FKDefinition", new String[]{"CONSTRAINT_ID"}, new String[]{"FK_CONSTRAINT_ID"},1);
        query.addJoin(joinObj);
        Criteria cri = new Criteria(Column.getColumn("FKDefinition","FK_CONSTRAINT"), "ON-DELETE-RESTRICT", 0);
        cri = cri.and(Column.getColumn("FKDefinition","IS_BIDIRECTIONAL"), Boolean.FALSE, 0);
        query.setCriteria(cri);
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(query);
        if(dObj.containsTable("TableDetails")){
            Row rowObj = null;
            String tableName = null;
            TableDefinition tableObj = null;
            Iterator it = dObj.getRows("TableDetails");
            while(it.hasNext()){
                rowObj = (Row)it.next();
                tableName = (String) rowObj.get("TABLE_NAME");
                // Tables outside mdhTables and dynamic tables are left out even when they hold a
                // matching key.
                if(mdhTables.contains(tableName) && !MDHSettings.getInstance().isDynamicTable(tableName)){
                    tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                    // A table with several matching keys arrives in several rows but ends up as
                    // one entry.
                    tableDetails.put(tableObj.getTableID(), tableObj);
                }
            }
        }
        return tableDetails;
    }

    /**
     * Empties every given table. For each one listed in excludeCommonTablesFromDelete, it then
     * prunes the direct child rows that no longer point at a remaining row with a null HELPDESKID.
     * An empty map does nothing.
     */
    private void deleteTableData(Map<Long, TableDefinition> tableDetails, List<String> excludeCommonTablesFromDelete, Long helpdeskID) throws Exception {
        if(tableDetails.size() > 0){
            String tableName = null;
            String columnName = null;
            Long tableID = null;
            TableDefinition tableObj = null;
            Criteria cri = null;
            List<String> childTables = null;
            List<ForeignKeyDefinition> fkObjList = null;
            SelectQuery subQuery = null;
            DerivedColumn derivedColumn = null;
            ArrayList<Long> tableIDs = new ArrayList<>(tableDetails.keySet());
            // The descending walk relies on a referencing table having a larger TABLE_ID than the
            // table it references. Otherwise an ON-DELETE-RESTRICT key would block the parent
            // delete while child rows still exist.
            Collections.sort(tableIDs);
            for(int i=tableIDs.size()-1;i>=0;i--){ //Should delete based on TABLE_ID desc
                tableID = tableIDs.get(i);
                tableObj = tableDetails.get(tableID);
                tableName = tableObj.getTableName();
                // A primary key column is never null, so the not-null criteria below matches every
                // row in the table.
                columnName = (String)tableObj.getPrimaryKey().getColumnList().get(0);
                cri = new Criteria(Column.getColumn(tableName,columnName), null, 1);
                PersistenceUtil.getPersistence().delete(cri);
                if(excludeCommonTablesFromDelete.contains(tableName)){ // if common table is not present in mdh table list, skip deletion check
                    // Direct MDH tables are not returned here, so their rows are not pruned. A
                    // child with two keys to the table is returned twice, and its deletes run
                    // again.
                    childTables = getDirectChildTables(tableName);
                    for(String childTableName : childTables){
                        fkObjList = MetaDataUtil.getForeignKeys(tableName, childTableName);
                        if(fkObjList != null && fkObjList.size() > 0){
                            for(ForeignKeyDefinition fkObj : fkObjList){
                                subQuery = new SelectQueryImpl(Table.getTable(tableName)); // select id from <tableName> where helpdesk is null;
                                // Only the first column of each key is compared, so a composite
                                // key is matched on its first column alone.
                                subQuery.addSelectColumn(Column.getColumn(tableName, (String)fkObj.parentColumnNames().get(0)));
                                subQuery.setCriteria(new Criteria(Column.getColumn(tableName,"HELPDESKID"), null, 0));
                                derivedColumn = new DerivedColumn((String)fkObj.parentColumnNames().get(0), subQuery);
                                cri = new Criteria(Column.getColumn(childTableName, (String)fkObj.childColumnNames().get(0)), derivedColumn, 9); // delete from <childTableName> where <fkCol> not in(select id from <tableName>  where helpdesk is null);
                                PersistenceUtil.getPersistence().delete(cri);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects the distinct SelectQuery ids referenced from MDH tables, in first-seen order. The
     * notify-filter id stored in GlobalConfig is added too. That lookup runs only when at least
     * one table references SelectQuery.
     */
    private ArrayList<Long> getSelectQueryIDs(List<String> mdhTables, Long helpdeskID) throws Exception {
        ArrayList<Long> queryIDs = new ArrayList<>();
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions("SelectQuery");
        if(referringTables != null && referringTables.size() >0 ){
            String tableName = null;
            String fkColumnName = null;
            DataObject dObject = null;
            Row rowObj = null;
            Long queryID = null;
            for(ForeignKeyDefinition referTable : referringTables){
                tableName = referTable.getSlaveTableName();
                if(mdhTables.contains(tableName)){
                    fkColumnName = (String) referTable.getFkColumns().get(0);
                    // With no criteria, every row of the table is read.
                    dObject = PersistenceUtil.getPurePersistenceLite().get(tableName, (Criteria)null);
                    if(dObject.containsTable(tableName)){
                        Iterator it = dObject.getRows(tableName);
                        while(it.hasNext()){
                            rowObj = (Row)it.next();
                            // A null key value is added once, like any other id.
                            queryID = (Long) rowObj.get(fkColumnName);
                            if(!queryIDs.contains(queryID)){
                                queryIDs.add(queryID);
                            }
                        }
                    }
                }
            }
            Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Helpdesk_Filter", 0);
            cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"), "NotifyFilter", 0);
            dObject = PersistenceUtil.getPurePersistenceLite().get("GlobalConfig", cri);
            if(dObject.containsTable("GlobalConfig")){
                // Only the first matching row is used, and PARAMVALUE must parse as a long or this
                // throws NumberFormatException.
                queryID = Long.valueOf((String)dObject.getFirstRow("GlobalConfig").get("PARAMVALUE"));
                if(!queryIDs.contains(queryID)){
                    queryIDs.add(queryID);
                }
            }
        }
        return queryIDs;
    }

    /**
     * Maps a table name to the columns to drop. These are the CI attribute columns starting with
     * ATTRIBUTE_ for the Department, User and Base Element types. Then the ColumnAliases columns
     * of this helpdesk are added for the tables named by the EntityCategoryConfig rows with a null
     * HELPDESKID.
     */
    private Map<String, List<String>> getDeleteAttributeColumnDetails(Long helpdeskID) throws Exception {
        String[] parents = {"Department","User","Base Element"};
        Row rowObj = null;
        String tableName = null;
        String columnName = null;
        Map<String, List<String>> attributesDetails = new HashMap<>();
        List<String> columnList = null;
        SelectQuery query = new SelectQueryImpl(Table.getTable("InternalCIType"));
        query.addSelectColumn(Column.getColumn("InternalCIType", "*"));
        query.addSelectColumn(Column.getColumn("CIType", "*"));
        query.addSelectColumn(Column.getColumn("CITypeAttribute", "*"));
        query.addSelectColumn(Column.getColumn("Attributes", "*"));
        query.addJoin(new Join("InternalCIType", "CIType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, 1));
        query.addJoin(new Join("CIType", "CITypeAttribute", new String[]{"TYPEID"}, new String[]{"CITYPEID"}, 1));
        query.addJoin(new Join("CITypeAttribute", "Attributes", new String[]{"ATTRIBUTEID"}, new String[]{"ATTRIBUTEID"}, 1));
        Criteria cri = new Criteria(Column.getColumn("InternalCIType", "TYPENAME"), parents, 8);
        cri = cri.and(Column.getColumn("Attributes","COLUMNNAME"), null, 1);
        cri = cri.and(Column.getColumn("Attributes","COLUMNNAME"), "ATTRIBUTE_", 10);
        query.setCriteria(cri);
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(query);
        // All three tables must be present, since each CIType row is resolved through
        // CITypeAttribute to Attributes.
        if(dObject.containsTable("CIType") && dObject.containsTable("CITypeAttribute") && dObject.containsTable("Attributes")){
            Iterator it = dObject.getRows("CIType");
            while(it.hasNext()){
                columnList = new ArrayList<>();
                rowObj = (Row)it.next();
                tableName = (String) rowObj.get("TABLENAME");
                cri = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), rowObj.get("TYPEID"), 0);
                Iterator it1 = dObject.getRows("CITypeAttribute", cri);
                while(it1.hasNext()){
                    rowObj = (Row)it1.next();
                    cri = new Criteria(Column.getColumn("Attributes", "ATTRIBUTEID"), rowObj.get("ATTRIBUTEID"), 0);
                    rowObj = dObject.getRow("Attributes", cri);
                    columnName = (String) rowObj.get("COLUMNNAME");
                    columnList.add(columnName);
                }
                // A second CIType with the same TABLENAME replaces the earlier list.
                attributesDetails.put(tableName, columnList);
            }
        }
        /**
         * Get column alias details of the entity category tables
         */
        SelectQuery categoryConfigQuery = new SelectQueryImpl(new Table("EntityCategoryConfig"));
        categoryConfigQuery.addSelectColumn(Column.getColumn("EntityCategoryConfig","*"));
        categoryConfigQuery.setCriteria(new Criteria(Column.getColumn("EntityCategoryConfig","HELPDESKID"), null, 0));
        // Reads across all portals; the per-helpdesk filter is applied on ColumnAliases below.
        DataObject configDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(categoryConfigQuery);
        Iterator<Row> configIterator = configDO.getRows("EntityCategoryConfig");

        while(configIterator.hasNext()){
            Row row = configIterator.next();
            String currentTable = row.getString("CURRENT_TABLE");
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), currentTable, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","HELPDESKID"), helpdeskID, 0));
            DataObject columnaliasesDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases",criteria);
            Iterator<Row> itr = columnaliasesDO.getRows("ColumnAliases");
            while(itr.hasNext()){
                rowObj = itr.next();
                columnName = rowObj.getString("COLUMNNAME");
                // Appends to any list built above, so CI attribute columns and alias columns of
                // one table end up together.
                if(attributesDetails.containsKey(currentTable)){
                    attributesDetails.get(currentTable).add(columnName);
                } else {
                    columnList=new ArrayList<>();
                    columnList.add(columnName);
                    attributesDetails.put(currentTable, columnList);
                }
            }
            String currentMultiSelectTable = row.getString("CURRENT_MULTISELECT_TABLE");
            criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), currentMultiSelectTable, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases","HELPDESKID"), helpdeskID, 0));
            columnaliasesDO = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ColumnAliases",criteria);
            Iterator<Row> itr1 = columnaliasesDO.getRows("ColumnAliases");
            while(itr1.hasNext()){
                rowObj = itr1.next();
                columnName = rowObj.getString("COLUMNNAME");
                if(attributesDetails.containsKey(currentMultiSelectTable)){
                    attributesDetails.get(currentMultiSelectTable).add(columnName);
                } else {
                    columnList=new ArrayList<>();
                    columnList.add(columnName);
                    attributesDetails.put(currentMultiSelectTable, columnList);
                }
            }
        }
        return attributesDetails;
    }

    /**
     * Foreign keys whose first column is to be dropped are removed before any column, because a
     * column still bound by a key constraint cannot be dropped. A null or empty map does nothing.
     */
    private void deleteAttributeColumns(Map<String, List<String>> deleteColumnDetails) throws Exception {
        if(deleteColumnDetails != null && deleteColumnDetails.size()>0){
            Map<String, List<String>> fkDetails = new HashMap<>();
            List<String> columnList = null, fkNameList = null;
            TableDefinition tableDefObj = null;
            List fkObjList = null;
            ForeignKeyDefinition fkDefObj = null;
            String fkColumnName = null, fkName = null;
            for(String tableName1 : deleteColumnDetails.keySet()){
                columnList = deleteColumnDetails.get(tableName1);
                tableDefObj = MetaDataUtil.getTableDefinitionByName(tableName1);
                if(tableDefObj != null){
                    fkObjList = tableDefObj.getForeignKeyList();
                    if(fkObjList != null){
                        for(Object obj : fkObjList){
                            fkDefObj = (ForeignKeyDefinition)obj;
                            fkName = fkDefObj.getName();
                            fkColumnName = (String) fkDefObj.getFkColumns().get(0);
                            // Only the first key column is checked against the drop list.
                            if(columnList.contains(fkColumnName)) {
                                if(fkDetails.containsKey(tableName1)){
                                    fkDetails.get(tableName1).add(fkName);
                                } else {
                                    fkNameList = new ArrayList<>();
                                    fkNameList.add(fkName);
                                    fkDetails.put(tableName1, fkNameList);
                                }
                            }
                        }
                    }
                }
            }

            /** fk should delete first **/
            if(fkDetails.size() > 0){
                for(String tableName1 : fkDetails.keySet()){
                    fkNameList = fkDetails.get(tableName1);
                    for(String fkName1 : fkNameList){
                        deleteFKDefinition(tableName1, fkName1);
                    }
                }
            }

            /** delete column **/
            for(String tableName1 : deleteColumnDetails.keySet()){
                columnList = deleteColumnDetails.get(tableName1);
                for(String columnName1 : columnList){
                    deleteColumn(tableName1, columnName1);
                }
            }
        }
    }

    /**
     * The key is looked up again and skipped when it is already gone. A failure is logged and
     * rethrown, which stops the remaining drops; earlier alterations are not undone here.
     */
    private void deleteFKDefinition(String tableName, String fkName) throws Exception {
        try {
            ForeignKeyDefinition fkDefObj = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyDefinitionByName(fkName);
            if(fkDefObj != null){
                AlterTableQueryImpl altForFK = new AlterTableQueryImpl(tableName, 7);
                altForFK.setConstraintName(fkName);
                PersistenceUtil.getPersistence().alterTable(altForFK);
            }
        } catch (Exception e) {
            out.log(Level.INFO,"Error occured while deleting fk definition = "+e);
            throw e;
        }
    }

    /**
     * A failure is logged and rethrown, so the columns after it are not dropped and the ones
     * before stay dropped.
     */
    private void deleteColumn(String tableName, String columnName) throws Exception {
        try {
            AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName, columnName, 3);
            PersistenceUtil.getPersistence().alterTable(alt);
        } catch (Exception e) {
            out.log(Level.INFO,"Error occured while deleting column = "+e);
            throw e;
        }
    }

    /**
     * Rebuilds the map from scratch on each call, replacing any earlier contents.
     */
    public void loadAllDynamicTables() throws Exception {
        dynamicTableList = new LinkedHashMap<>();
        Row rowObj = null;
        Iterator it = null;
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("DynamicTables"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "DYNAMIC_TABLE_ID"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "TABLENAME"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "MODULE"));
        sql.addSelectColumn(Column.getColumn("DynamicTables" , "HELPDESKID"));
        // false sorts descending, so the highest DYNAMIC_TABLE_ID is inserted first.
        sql.addSortColumn(new SortColumn(Column.getColumn("DynamicTables" , "DYNAMIC_TABLE_ID"),false));
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObject.containsTable("DynamicTables")){
            it = dObject.getRows("DynamicTables");
            while(it.hasNext()){
                rowObj = (Row)it.next();
                if(rowObj.get("HELPDESKID") != null){ // only tables with a HELPDESKID are taken
                    dynamicTableList.put((String) rowObj.get("TABLENAME"),(String) rowObj.get("MODULE"));
                }
            }
        }
    }

    /**
     * Returns the tables holding a foreign key to tableName, except direct MDH tables. The list is
     * empty when nothing refers to it.
     */
    private List<String> getDirectChildTables(String tableName) throws Exception{
        List<String> childTables = new ArrayList<>();
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        String slaveTableName = null;
        if(referringTables != null && referringTables.size() >0 ){
            for(ForeignKeyDefinition fkObj : referringTables){
                slaveTableName = fkObj.getSlaveTableName();
                if(!MDHSettings.getInstance().isDirectMDHTable(slaveTableName)){
                    childTables.add(slaveTableName);
                }
            }
        }
        return childTables;
    }

}
