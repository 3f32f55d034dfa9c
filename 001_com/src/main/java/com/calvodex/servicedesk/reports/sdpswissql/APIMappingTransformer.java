/*
 * Rewrites a parsed SQL select statement in place so that references to columns the APIMAPPING
 * table lists as moved point to their new table and column, adding the joins the new layout needs.
 * preProcess reads the APIMAPPING rows, cached through CacheUtil, into two case-insensitive
 * lookups: movedColumns, giving the new column and table for each old column, and tableMoved,
 * giving join criteria for old tables whose data went to CIAdditionalFields tables or to a fixed
 * set of CMDB tables. Renamed column references are recorded per alias in transformedColumns. The
 * FROM pass acts only on aliases already in transformedColumns, renaming FROM items or inserting
 * join items while carrying a running index into the FROM list. The static transform entry point
 * reports whether any reference was rewritten.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class APIMappingTransformer extends QueryTransformer {

    private static final Logger LOGGER =  Logger.getLogger(APIMappingTransformer.class.getName());
    /**
     * Old table name to old column name to [new column, new table], with case-insensitive keys;
     * filled once per transformer by addMappingFromDataObject and only read afterwards.
     */
    private TreeMap<String, TreeMap<String, ArrayList<String>>> movedColumns;
    /**
     * Alias to old column to [new column, new table, alias...]. For unqualified columns the same
     * list is also keyed by table name. Written by transformQuery(TableColumn) and read by the
     * FROM pass, which also removes CIID entries from it.
     */
    private TreeMap<String, TreeMap<String, ArrayList<String>>> transformedColumns;
    /**
     * Old table name to old column to the join criteria to add when that table appears in FROM;
     * BaseElement rows store an empty list.
     */
    private TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>> tableMoved;
    /**
     * Original table names whose tableMoved joins have already been inserted, so each table's
     * joins are added at most once per transformer.
     */
    private Set<String> movedTables;
    /**
     * Java runs this initializer after the superclass constructor returns, so it copies
     * isReplacementNeeded as that constructor left it and overwrites any value assigned earlier;
     * transform returns this flag.
     */
    private boolean isTransformed = isReplacementNeeded;
    protected APIMappingTransformer(SelectQueryStatement selectStmt) {
        super(selectStmt);
    }
    @Override
    protected void newInstance(SelectQueryStatement selectStmt) {
        if (selectStmt != null) {
            this.transformQuery(selectStmt);
        }
    }
    @Override
    public void transformQuery (TableColumn tableColumn) {
         if (tableColumn == null) {
             return;
         }
        // Quotes are stripped so the case-insensitive map lookups below match quoted and unquoted
        // identifiers alike.
        String columnName = removeQuotes(tableColumn.getColumnName());
        String aliasName =  null;
        if (tableColumn.getTableName() != null) {
            aliasName = removeQuotes(tableColumn.getTableName());
        }

        if (aliasName == null  && !isMultipleAliasMissing) {
            aliasName = "";
        }
        String tableName = aliasMap.getOrDefault(aliasName, null);
        // Only a column whose alias resolves to a table and whose name is non-empty can be
        // remapped; a table missing from movedColumns yields a throwaway empty map, so the lookup
        // returns null.
        if (tableName != null && !columnName.isEmpty()) {
            ArrayList<String> mappedColumnInfo = movedColumns.getOrDefault(tableName, new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).get(columnName);

            if (mappedColumnInfo != null) {
                String newColumnName = mappedColumnInfo.get(0);
                String newTableName = mappedColumnInfo.get(1);

                // A new alias is requested only when the column moved to another table; a column
                // moved within its own table keeps its alias. Example: a.COL1, with a mapped to T
                // and movedColumns[T][COL1] = [NEWCOL, CIAdditionalFields], becomes X.NEWCOL,
                // where X is whatever getNewTableAlias returns for (a, CIAdditionalFields).
                String newAliasName = !newTableName.equalsIgnoreCase(tableName) ? getNewTableAlias(aliasName, newTableName) : aliasName;
                // The alias is appended to this alias's own copy of the mapping list, so each matching
                // column reference adds one more entry. Index 2 holds the first alias and the last index
                // holds the most recent one, which processTables uses when renaming a FROM item.
                mappedColumnInfo = transformedColumns.computeIfAbsent(aliasName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).getOrDefault(columnName, new ArrayList<>(mappedColumnInfo.subList(0, 2)));
                mappedColumnInfo.add(newAliasName);
                tableColumn.setColumnName(newColumnName);

                tableColumn.setTableName(newAliasName);
                setCommentClause(tableColumn);

                transformedAliasMap.computeIfAbsent(aliasName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(newTableName, newAliasName);
                // Storing the list under the old alias lets the FROM pass find which table and
                // alias this reference now uses.
                transformedColumns.computeIfAbsent(aliasName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(columnName, mappedColumnInfo);
                // For an unqualified column, the list is also filed under the real table name, so
                // a FROM lookup keyed by that name finds it too.
                if ("".equals(aliasName) && !isMultipleAliasMissing) {
                    transformedColumns.computeIfAbsent(tableName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(columnName, mappedColumnInfo);
                }
                // Marks the statement as changed once any reference has been rewritten.
                isReplacementNeeded = true;
                isTransformed = true;
            }
        }

    }
    @Override
    public void transformQuery (FromClause fromClause) {
        if (fromClause == null) {
            return;
        }
        var fromClauseList = fromClause.getFromItemList();
        for (int fcount = 0; fcount < fromClauseList.size(); fcount++) {
            Object fromItem = fromClauseList.get(fcount);
            if (fromItem instanceof FromTable) {
                // fcount takes the index returned by the FromTable overload. That index points at
                // the current item or the last item inserted after it, so the loop's increment
                // skips newly inserted join items instead of visiting them.
                fcount = transformQuery((FromTable)  fromItem, fromClauseList, fcount);
                // The alias map is rebuilt after each FROM table because the call may have renamed
                // the item or inserted new aliased tables.
                initAliasMap();
            }
        }

    }
    protected int transformQuery (FromTable fromTable,Vector fromItemList , int index) {
        if (fromTable == null) {
            return index;
        }
        // The item's own join condition is transformed before the table itself is considered.
        transformQuery(fromTable.getJoinExpression());
        Object tableName_obj = fromTable.getTableName();

        if (tableName_obj instanceof String) {
            String tableName = (String) tableName_obj;
            String aliasName = fromTable.getAliasName();
            if (aliasName == null) {
                // Without an explicit alias, the alias comes from aliasMap by table name. If that
                // is also null, the item is left unchanged.
                aliasName = aliasMap.get(tableName);
            }

            if (aliasName != null) {
                // Quotes are removed from both names only when the table name is double-quoted, so
                // lookups keyed on unquoted names still match.
                boolean isDoubleQuotes = containsDoubleQuotes(tableName);
                if (isDoubleQuotes) {
                    tableName = removeQuotes(tableName);
                    aliasName = removeQuotes(aliasName);
                }
                String originaltableName = tableName;
                // Nothing happens unless some column reference under this alias was remapped.
                if (transformedColumns != null && transformedColumns.containsKey(aliasName)) {
                    var transformedColumnsData = transformedColumns.get(aliasName);
                    var alreadyAddedTable = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

                    if (transformedColumnsData != null && !transformedColumnsData.isEmpty()) {
                        // A mapped CIID column is processed ahead of every other mapped column.
                        // Removing it afterwards keeps the loop below from processing it twice,
                        // and it also deletes the entry from transformedColumns for good.
                        if (transformedColumnsData.containsKey("CIID")) {
                            index = processTables(tableName, "CIID",fromTable , transformedColumnsData, alreadyAddedTable, fromItemList, index, originaltableName);
                            transformedColumnsData.remove("CIID");
                        }
                        // Each remaining mapped column gets its own processTables call.
                        // alreadyAddedTable is shared across these calls, so a new table is joined
                        // only once for this FROM item, and index carries forward so inserted
                        // items stay in order.
                        for (Map.Entry<String, ArrayList<String>> entryData : transformedColumnsData.entrySet()) {
                            index = processTables(tableName, entryData.getKey(),fromTable , transformedColumnsData, alreadyAddedTable, fromItemList, index, originaltableName);
                        }

                    }
                }
            }
        } else {
            // A FROM item whose name is not a String, such as a subquery, goes to the generic
            // overload to be transformed in place; no joins are inserted for it here.
            transformQuery((Object) fromTable.getTableName());
        }

        return index; 
    }
    /**
     * If the join targets the table the column moved to, the alias first assigned to that table
     * (element 2 of the mapping list) is reused, so the join matches the rewritten column
     * references. Any other join table, such as EntityInstanceAssociation, gets an alias from
     * getNewTableAlias with no source alias.
     */
    private String resolveAlias(ArrayList<String> transformedColumnsData , QueryJoinCriteria joinCriteria) {

        String tableName = joinCriteria.getJoinTableName();
        return tableName.equalsIgnoreCase(transformedColumnsData.get(1)) ? transformedColumnsData.get(2) : getNewTableAlias(null, tableName) ;
    }
    
    /**
     * Supplies a join column from the item's ON condition only when the table still exists in
     * metadata, the item is itself a join and its condition contains a transformed column;
     * otherwise constructJoinTable receives null.
     */
    private TableColumn resolveJoinColumn(FromTable fromTable, String tableName) {
        return ((isTableExist(tableName)) && fromTable.getJoinClause() != null && !fromTable.getJoinClause().isEmpty()) && isTransformedColumnPresent(fromTable.getJoinExpression()) ? getJoinColumn(fromTable.getJoinExpression()) : null ;
    }



    @Override
    protected void preProcess() {
        // Every lookup is rebuilt case-insensitively for each transformer, so identifiers match
        // whatever case the SQL or APIMAPPING uses.
        movedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        transformedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tableMoved = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        movedTables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        initMovedColumns();
        initTablesMoved();
    }
    @Override
    protected void postProcess() {
        super.postProcess();
        // After the base post-processing, removeCommentClause runs over the whole statement, the
        // counterpart of the setCommentClause calls made on each rewritten column and FROM item.
        removeCommentClause(statement);
    }
    private void initTablesMoved()  {
        try {
            RecordStore apiMappingReportRecordStore = getApiMappingTable();
            var ignoredAssetTables = getIgnoredAssetTablesList();
            var cmdbDeletedTable = getCMDBDeletedTables();
            // Each APIMAPPING row is handled on its own; a row matching neither branch below adds
            // nothing to tableMoved.
            apiMappingReportRecordStore.stream().forEach((dataObjectRecord -> {
                String oldTableName = dataObjectRecord.getString("OLDTABLENAME");
                String oldColumn = dataObjectRecord.getString("OLDCOLUMNNAME");
                String entityName = dataObjectRecord.getString("ENTITYNAME");
                String newTableName = dataObjectRecord.getString("NEWTABLENAME");
                String newColumn = dataObjectRecord.getString("NEWCOLUMNNAME");
                // A CIID mapping is kept only for the CIAdditionalFields table itself; a CIID row
                // pointing at any other table is dropped before either branch.
                if (!newTableName.equalsIgnoreCase("CIAdditionalFields")  && newColumn.equalsIgnoreCase("CIID")) {
                    return;
                }
                // Rows moving data into a CIAdditionalFields table, except those from the six
                // ignored asset tables, get entity-scoped joins through EntityInstanceAssociation.
                if (newTableName.toLowerCase().startsWith("ciadditionalfields") && ignoredAssetTables.stream().noneMatch( value -> value.equalsIgnoreCase(oldTableName))  ) {
                    // Without a usable entity name no entity ID can be resolved, so the row yields
                    // no joins.
                    if (entityName == null || entityName.isEmpty() || entityName.equals("-")) {
                        return ;
                    }
                    try {
                        Long entityId  = SDModuleUtil.getEntityID(entityName);
                        ArrayList<Long> childModuleList = SDModuleUtil.getChildModules(entityId);
                        // The entity's own ID is appended to a non-empty child list so the filter
                        // covers parent and children; with no children only the parent ID is used.
                        if (!childModuleList.isEmpty() && !childModuleList.contains(entityId)) {
                            childModuleList.add(entityId);
                        }
                        TreeMap<String, ArrayList<QueryJoinCriteria>> tableData = tableMoved.computeIfAbsent(oldTableName, k -> new TreeMap(String.CASE_INSENSITIVE_ORDER));
                        QueryJoinCriteria joinCriteria = null;
                        ArrayList<QueryJoinCriteria> multiJoinCriteria = new ArrayList<>();
                        // Whether the old table is still defined decides the join shape. A
                        // surviving table joins EntityInstanceAssociation by LEFT JOIN on its
                        // primary key. A dropped one uses an inner JOIN on the new table's CIID.
                        boolean tableExist = isTableExist(oldTableName);
                        // For BaseElement no criteria are built and an empty list is stored, so
                        // processTables inserts nothing for it but still marks the table as
                        // handled.
                        if (!"BaseElement".equalsIgnoreCase(oldTableName)) {
                            joinCriteria = new QueryJoinCriteria();
                            if (tableExist) {
                                joinCriteria.setJoinType("LEFT JOIN");
                            } else {
                                joinCriteria.setJoinType("JOIN");
                            }

                            joinCriteria.setJoinTableName("EntityInstanceAssociation");
                            if (tableExist) {
                                TableDefinition tableDefinition = null;
                                try {
                                    tableDefinition = MetaDataUtil.getTableDefinitionByName(oldTableName);
                                } catch (MetaDataException e) {
                                    // The unchecked rethrow is caught by the per-row handler
                                    // below, which skips this row.
                                    throw new RuntimeException(e);
                                }
                                // Only the first primary-key column is used, so a composite key
                                // joins on its leading column alone.
                                String primaryKey = ((String) tableDefinition.getPrimaryKey().getColumnList().get(0));
                                joinCriteria.addParentCondition(tableDefinition.getTableName(), primaryKey, "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND", false, true);
                            } else {
                                joinCriteria.addParentCondition(newTableName, "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND", false, true);
                            }
                            // Example: entity 5 with children [7, 8] gives ENTITY_ID IN (7, 8, 5);
                            // with no children it gives ENTITY_ID = 5.
                            joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", !childModuleList.isEmpty() ? "(" + childModuleList.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")" : entityId.toString(), !childModuleList.isEmpty() ? "IN" : "=", "AND");
                            multiJoinCriteria.add(joinCriteria);
                            // A surviving table also gets CIAdditionalFields joined, with its CIID
                            // matched to the association row's INSTANCE_ID.
                            if (tableExist) {
                                joinCriteria = new QueryJoinCriteria();
                                joinCriteria.setJoinType("LEFT JOIN");
                                joinCriteria.setJoinTableName("CIAdditionalFields");
                                joinCriteria.addParentCondition("CIAdditionalFields", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND", false, false);
                                multiJoinCriteria.add(joinCriteria);
                            }
                        }
                        // Keyed by old column, so a later row for the same table and column
                        // replaces these criteria.
                        tableData.put(oldColumn, multiJoinCriteria);
                        tableMoved.put(oldTableName, tableData);
                    } catch (Exception e) {
                       // A failure for one row, including the entity lookups, is printed and that
                       // row is skipped; the remaining rows are still processed.
                       e.printStackTrace();
                    }
                } else if (cmdbDeletedTable.stream().anyMatch(value -> value.equalsIgnoreCase(oldTableName))) {
                    // Rows from deleted CMDB tables get one criterion that only names the new
                    // table and is flagged as main-table-deleted. processTables builds a join
                    // table from it but never inserts it.
                    TreeMap<String, ArrayList<QueryJoinCriteria>> tableData = tableMoved.computeIfAbsent(oldTableName, k -> new TreeMap(String.CASE_INSENSITIVE_ORDER));
                    QueryJoinCriteria data = getMainTableDeleted(newTableName);
                    ArrayList<QueryJoinCriteria> list = new ArrayList<>();
                    list.add(data);
                    tableData.put(oldColumn,list);
                    tableMoved.put(oldTableName, tableData);
                }
            }));

        } catch (Exception e) {
            // Any failure outside the per-row handler, such as loading the mapping store, aborts
            // preProcess.
            throw  new RuntimeException("Error initializing table joins", e);
        }
    }

    /**
     * <p>
     * Method to create list of tables to be ignored in AssetModule
     * </p>
     * @return List of ignored tables in AssetModule
     */
    private static ArrayList<String> getIgnoredAssetTablesList() {
        // A fresh list is built on each call. Old tables listed here are kept out of the
        // CIAdditionalFields branch in both initialisers, and since none is a CMDB table either,
        // they get no mapping.
        var ignoredAssetTables = new ArrayList<String>();
        ignoredAssetTables.add("SystemInfo");
        ignoredAssetTables.add("OsInfo");
        ignoredAssetTables.add("Resources");
        ignoredAssetTables.add("SoftwareInfo");
        ignoredAssetTables.add("MemoryInfo");
        ignoredAssetTables.add("SWInstallationKeyInfo");
        return ignoredAssetTables;
    }



    private static ArrayList<String> getCMDBDeletedTables() {
        // Old tables matched here case-insensitively are treated as removed. Their columns are
        // renamed through movedColumns, and their FROM items get a main-table-deleted criterion
        // instead of inserted joins.
        var cmdbDeletedTable = new ArrayList<String>();
        cmdbDeletedTable.add("CIType");
        cmdbDeletedTable.add("CITypeHierarchy");
        cmdbDeletedTable.add("InternalCIType");
        cmdbDeletedTable.add("Attributes");
        cmdbDeletedTable.add("CITypeAttribute");
        cmdbDeletedTable.add("Relationship");
        cmdbDeletedTable.add("RelationshipAttributes");
        cmdbDeletedTable.add("CIRelationships");
        cmdbDeletedTable.add("CIRelAttributes");
        cmdbDeletedTable.add("RelationshipTypeHierarchy");
        cmdbDeletedTable.add("RelationshipType");
        cmdbDeletedTable.add("PicklistValues");
        cmdbDeletedTable.add("RelationshipHierarchy");
        return cmdbDeletedTable;
    }

    private static QueryJoinCriteria getMainTableDeleted(String newTableName) {
        var joinCriteria = new QueryJoinCriteria();
        joinCriteria.setJoinType("JOIN");
        joinCriteria.setJoinTableName(newTableName);
        // processTables checks this flag to keep the criterion out of the FROM list.
        joinCriteria.setMainTableDeleted(true);
        return joinCriteria;
    }

    private void initMovedColumns(){
        addMappingFromDataObject();
    }

    private void addMappingFromDataObject() {
        RecordStore apiMappingReportRecordStore = getApiMappingTable();
        try {
            var ignoredTables = getIgnoredAssetTablesList();
            var cmdbDeletedTable = getCMDBDeletedTables();
            apiMappingReportRecordStore.stream().forEach(dataObjectRecord -> {
                String oldTableName = dataObjectRecord.getString("OLDTABLENAME");
                String oldColumnName = dataObjectRecord.getString("OLDCOLUMNNAME");
                String newColumnName = dataObjectRecord.getString("NEWCOLUMNNAME");
                String newTableName = dataObjectRecord.getString("NEWTABLENAME");
                //#### TreeMap having key as old column name and value list having new column name and new table name
                TreeMap<String, ArrayList<String>> oldColumnData = movedColumns.computeIfAbsent(oldTableName, k -> new TreeMap(String.CASE_INSENSITIVE_ORDER));
                // The computeIfAbsent above creates an entry for every old table in APIMAPPING,
                // even when the row is then skipped. Such empty maps behave like missing tables in
                // transformQuery(TableColumn).
                if (newTableName.toLowerCase().startsWith("ciadditionalfields") && ignoredTables.stream().noneMatch(value -> value.equalsIgnoreCase(oldTableName)) ) {
                    //####CIID is only mapped to the default CIAdditionalFields table
                    if (!newTableName.equalsIgnoreCase("CIAdditionalFields") && newColumnName.equalsIgnoreCase("CIID")) {
                        return;
                    }
                    // transformQuery(TableColumn) reads each merged value as [new column, new
                    // table]; a repeated old column is overwritten by the later row.
                    oldColumnData.putAll(createColumnMapping(oldColumnName, newColumnName, newTableName));
                    movedColumns.put(oldTableName, oldColumnData);
                } else if (cmdbDeletedTable.stream().anyMatch(value -> value.equalsIgnoreCase(oldTableName) )) {
                    //####If old table name is one of the deleted CMDB tables, then initialize old column data
                    TreeMap<String, ArrayList<String>> olddColumnData =  movedColumns.getOrDefault(oldTableName, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
                    //####Create column mapping
                    olddColumnData.putAll(createColumnMapping(oldColumnName, newColumnName, newTableName));
                    movedColumns.put(oldTableName, olddColumnData);
                }
            });
        } catch (Exception e) {
            // A failure is logged at FINE and rethrown unchecked, aborting preProcess.
            LOGGER.log(Level.FINE, "Issue while populating entries for APIMappingTransformer", e);
            throw new RuntimeException(e);
        }
    }


    private static boolean isTableExist(String tableName) {
            try{
                // A table counts as existing when metadata returns a non-empty defined name. A
                // metadata error counts as not existing, which steers processTables toward the
                // new-table paths.
                return !MetaDataUtil.getDefinedTableName(tableName).isEmpty();
            } catch (MetaDataException e) {
                return false;
            }
    }

    private static String getPrimaryKeyColumnName(String tableName) {
        try{
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            if(tableDefinition == null){
                return  null;
            }
            PrimaryKeyDefinition pkDef = tableDefinition.getPrimaryKey();
            // Only the first primary-key column is returned. A missing definition or a metadata
            // error gives null, which processTables then passes to constructTableColumn.
            return ((String) pkDef.getColumnList().get(0));
        } catch (MetaDataException e) {
            return null;
        }
    }

    private static RecordStore getApiMappingTable() {
        String key = "CIAdditionalFields_APIMAPPING";
        ArrayList cachedTableNames = new ArrayList();
        cachedTableNames.add("APIMAPPING");
        // A cache hit returns the stored record set directly; only a miss queries the database.
        var apiMappingReportRecordStore = (RecordStore) CacheUtil.getFromCache(key, cachedTableNames, true);
        if (apiMappingReportRecordStore == null) {

            // On a miss, the five columns the initialisers read, plus APIMAPPINGID, are loaded
            // into an in-memory store with a non-unique index on APIMAPPINGID.
            SelectQueryImpl selectQuery = new  SelectQueryImpl(Table.getTable("APIMAPPING"));
            selectQuery.addSelectColumn( Column.getColumn("APIMAPPING",  "APIMAPPINGID"));
            selectQuery.addSelectColumn( Column.getColumn("APIMAPPING",  "OLDTABLENAME"));
            selectQuery.addSelectColumn( Column.getColumn("APIMAPPING",  "OLDCOLUMNNAME"));
            selectQuery.addSelectColumn( Column.getColumn("APIMAPPING",  "NEWCOLUMNNAME"));
            selectQuery.addSelectColumn( Column.getColumn("APIMAPPING",  "NEWTABLENAME"));
            selectQuery.addSelectColumn( Column.getColumn("APIMAPPING",  "ENTITYNAME"));


            apiMappingReportRecordStore = RecordStores.indexedStoreBuilder()
                    .addIndex(new Index[]{Indexes.createNonUniqueIndex("APIMAPPINGID")})
                    .asIndexStore();

            apiMappingReportRecordStore.addAll(Records.query(selectQuery).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
            try {
                // A caching failure is only printed; the freshly loaded store is still returned.
                CacheUtil.addToCache(key, apiMappingReportRecordStore, cachedTableNames);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return  apiMappingReportRecordStore;
    }

    /**
     * Builds a transformer for the statement and returns its isTransformed flag; nothing else is
     * invoked here, so any rewriting happens during construction.
     */
    static boolean  transform(SelectQueryStatement statement) {
        var  transformer = new APIMappingTransformer(statement);
        return  transformer.isTransformed;
    }
    /**
     * Applies one remapped column to a FROM item and returns the index of the item it last touched
     * or inserted; callers pass that index into the next call. transformedColumnsList is [new
     * column, new table, alias...] as built by transformQuery(TableColumn).
     */
    private int processTables(String tableName, String columnName, FromTable fromTable, TreeMap<String, ArrayList<String>> transformedColumnsData, TreeSet<String> alreadyAddedTable, Vector fromItemList , int index, String originalTableName) {
        ArrayList<String> transformedColumnsList = transformedColumnsData.get(columnName);
        // When the item's table no longer exists, isTransformedColumn holds, the item is not
        // already the new table, and that table has not been joined yet, the new table is added as
        // a separate LEFT JOIN instead of renaming the item.
        if (!isTableExist(tableName) && isTransformedColumn(fromTable) && !fromTable.getTableName().toString().equalsIgnoreCase(transformedColumnsList.get(1)) && !alreadyAddedTable.contains(transformedColumnsList.get(1))) {
            FromTable fromTableData = new FromTable();
            fromTableData.setTableName(transformedColumnsList.get(1));
            fromTableData.setAliasName(transformedColumnsList.get(2));
            fromTableData.setJoinClause("LEFT JOIN");
            fromTableData.setOnOrUsingJoin("ON");
            // The join condition matches the primary key of the new table, under its first
            // assigned alias, with the primary key of the item's table, under the item's alias.
            TableColumn tableColumn1 =  (constructTableColumn(transformedColumnsList.get(2), getPrimaryKeyColumnName(transformedColumnsList.get(1))));
            TableColumn tableColumn2 =   constructTableColumn(fromTable.getAliasName(), getPrimaryKeyColumnName(fromTable.getTableName().toString()));
            WhereColumn whereColumn1 = constructWhereColumn(getExpressionVector(tableColumn1));
            WhereColumn whereColumn2 = constructWhereColumn(getExpressionVector(tableColumn2));
            WhereItem whereItem = constructWhereItem(whereColumn1, whereColumn2, "=");
            WhereExpression whereExpression = constructWhereExpression(getExpressionVector(whereItem), new Vector<>());
            fromTableData.setJoinExpression(getExpressionVector(whereExpression));
            // The new item goes right after the current position and index then points at it: [A,
            // B] at index 1 becomes [A, B, N] with index 2.
            index = ++index;
            fromItemList.add(index, fromTableData);
            alreadyAddedTable.add(transformedColumnsList.get(1));
            // The alias map is rebuilt at once so the next call sees the inserted alias.
            initAliasMap();

        } else{
            // Otherwise, if the table is gone and isTransformedColumn does not hold, the item
            // itself is renamed to the new table and takes the most recently assigned alias, the
            // last element of the list.
            if (!isTableExist(tableName) && !isTransformedColumn(fromTable)) {
                fromTable.setTableName(transformedColumnsList.get(1));
                fromTable.setAliasName(transformedColumnsList.get(transformedColumnsList.size() - 1));
                setCommentClause(fromTable);
            }
            // Joins from tableMoved are inserted only for the first column of this table that has
            // criteria. After that, movedTables blocks the table's other columns and any later
            // FROM item for the same table.
            if (!movedTables.contains(originalTableName) && tableMoved.containsKey(originalTableName)) {
                var tableMovedColumnsData = tableMoved.get(originalTableName);
                if (tableMovedColumnsData.containsKey(columnName)) {
                    ArrayList<QueryJoinCriteria> multiColumnData = tableMovedColumnsData.get(columnName);
                    var joinTableAliasName = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
                    for (QueryJoinCriteria condition : multiColumnData) {
                        FromTable joinTable = null;
                        // Each criterion becomes a join item. Its alias comes from resolveAlias,
                        // and its join column comes from the item's own ON condition when
                        // resolveJoinColumn finds one.
                        joinTable = constructJoinTable(fromTable, condition.getJoinType(), condition.getJoinTableName(), resolveAlias(transformedColumnsList, condition), condition, resolveJoinColumn(fromTable, tableName));
                        // A null result or a main-table-deleted criterion adds nothing to the FROM
                        // list.
                        if (joinTable != null && !condition.isMainTableDeleted()) {
                            if(isTransformedColumnPresent(fromTable.getJoinExpression()) && isTableExist(tableName)){
                                TableColumn joinColumn = getJoinColumn(fromTable.getJoinExpression());
                                if(joinColumn != null && isTableExist(tableName)){
                                    // When the item's ON condition uses a transformed column and a
                                    // join column is found, the join is placed before the item:
                                    // with [A, B] at index 1, inserting J gives [A, J, B] and
                                    // index 2, still pointing at B.
                                    fromItemList.add(index++, joinTable);
                                } else {
                                    index = ++index;
                                    fromItemList.add(index, joinTable);
                                }
                            } else {
                                // Otherwise the join goes after the current position: [A, B] at
                                // index 1 becomes [A, B, J] with index 2.
                                index = ++index;
                                fromItemList.add(index, joinTable);
                            }
                            joinTableAliasName.put(condition.getJoinTableName(), resolveAlias(transformedColumnsList, condition));
                        }
                    }
                    // The inserted join tables' aliases are recorded under the item's alias, or
                    // under its table name when it has none.
                    transformedAliasMap.computeIfAbsent(fromTable.getAliasName() == null ? fromTable.getTableName().toString() : fromTable.getAliasName(), k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).putAll(joinTableAliasName);
                    movedTables.add(originalTableName);
                }
            }
        }

        return index;
    }
}
