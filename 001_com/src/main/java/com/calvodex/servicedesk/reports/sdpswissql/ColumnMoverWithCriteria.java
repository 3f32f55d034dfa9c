/*
 * Rewrites a parsed SQL select so that references to relocated or renamed columns point at their
 * new column and table, and adds the joins those new locations need. preProcess builds a fixed
 * table of moved columns and two sets of join chains for each source table: a default chain and a
 * custom one. Each TableColumn visited is checked against the moved-column table, then renamed,
 * re-aliased when its table changes, and recorded under its table and alias. When the from list is
 * walked, each from table that owns a recorded moved column gets join tables inserted into the
 * vector next to it. postProcess strips the comment clauses set while columns were rewritten.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.zoho.mickey.ds.Index;
import com.zoho.mickey.ds.Indexes;
import com.zoho.mickey.ds.RecordStore;
import com.zoho.mickey.ds.RecordStores;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The top-level lookup maps are created with case-insensitive ordering, so a query naming
 * "resources" still matches the "Resources" entries.
 */
public class ColumnMoverWithCriteria extends QueryTransformer{


    private static final Logger LOGGER = Logger.getLogger(ColumnMoverWithCriteria.class.getName());

    /**
     * Set once any column has been rewritten. While it is false, processFromTable inserts no
     * joins, which also keeps it from reading isColumnMoved before that map exists.
     */
    private boolean movedColumnPresent;
    /**
     * Maps source table to source column to a list of [new column name, new table name];
     * transformQuery reads these by index 0 and 1.
     */
    private TreeMap<String,TreeMap<String,ArrayList<String>>> movedColumns;
    /**
     * Default joins, keyed as source table, then moved column, then join table name, then join
     * conditions. The keys are in case-insensitive order, and that order decides the insertion
     * order.
     */
    private TreeMap<String,TreeMap<String,TreeMap<String,QueryJoinCriteria>>> joinForMovedColumns;
    /**
     * Custom joins, with the same shape as joinForMovedColumns, filled as a side effect of
     * initJoinFromTables. They are used only when the from table already has a join clause whose
     * expression holds a rewritten column.
     */
    private TreeMap<String,TreeMap<String,TreeMap<String,QueryJoinCriteria>>> customJoinsForMovedColumns;
    /**
     * Maps source table to alias to the original names of the columns rewritten under that alias,
     * and stays null until the first rewrite. Table and alias keys ignore case, but column names
     * do not.
     */
    private TreeMap<String,TreeMap<String,TreeSet<String>>> isColumnMoved;

    protected ColumnMoverWithCriteria(SelectQueryStatement statement) {
        super(statement);
    }



    /**
     * Builds a rewriter for the statement and reports its isReplacementNeeded flag as it stands
     * once the constructor returns. The instance is then dropped, so any change to statement has
     * to happen during construction.
     */
    public static boolean moveColumns(SelectQueryStatement statement) {
        ColumnMoverWithCriteria columnMover = new ColumnMoverWithCriteria(statement);
        return columnMover.isReplacementNeeded;
    }

    /**
     * Resolves the column's alias to its table through aliasMap, then checks movedColumns. For
     * example, r.CIID with r mapped to Resources becomes CIID under the alias returned for table
     * CI, while n.ISDHCP on NetworkInfo only becomes n.IS_DHCP because its target table is the
     * same.
     */
    @Override
    public void transformQuery(TableColumn tableColumn) {

        if(tableColumn == null) return;

        String columnName = removeQuotes(tableColumn.getColumnName()); //native db column name

        String aliasName = tableColumn.getTableName();
        // Unqualified columns are looked up under the empty alias, unless isMultipleAliasMissing
        // is set.
        if(aliasName == null && !isMultipleAliasMissing) aliasName = "";

        boolean isDoubleQuotes = containsDoubleQuotes(aliasName);
        aliasName = removeQuotes(aliasName); //tablename/alias

        // A column whose alias maps to no known table is left unchanged.
        String tableName = aliasMap.get(aliasName);//finding the table name associated with aliasName
        if(tableName == null) return;

        tableName = removeQuotes(tableName);
        if(this.movedColumns.containsKey(tableName)){
            TreeMap<String,ArrayList<String>> movedColumnMap = movedColumns.get(tableName);
            if(movedColumnMap.containsKey(columnName)){// we have made a record of the table that has moved column
                ArrayList<String> movedColumnDetails = movedColumnMap.get(columnName);
                String newColumnName = movedColumnDetails.get(0);
                String newTableName = movedColumnDetails.get(1);
                if(newColumnName == null || newTableName == null) return;

                // keep track of the moved columns so that joins are added for their from table
                updateMovedColumnTracking(tableName,aliasName,columnName);


                String newAliasName = null;
                // Table names are compared ignoring case, so a rename within the same table keeps
                // the original alias and its quoting.
                if (!newTableName.equalsIgnoreCase(tableName)) { // no need to change alias if table name is same
                    newAliasName = getNewTableAlias(aliasName, newTableName);
                }
                if(newAliasName != null) { // the alias changes only when the column moved to another table
                    if (isDoubleQuotes) newAliasName = addDoubleQuotes(newAliasName);
                    tableColumn.setTableName(newAliasName);
                }

                // Every rewritten column gets a comment clause; postProcess removes these again
                // through removeCommentClause.
                setCommentClause(tableColumn);

                tableColumn.setColumnName(newColumnName);
                this.isReplacementNeeded = true;
                movedColumnPresent = true;
            }
        }
    }

    /**
     * Creates the nested maps on first use, then adds the original column name under its table and
     * alias. A column seen again under the same alias is stored once, because the set ignores
     * duplicates.
     */
    private void updateMovedColumnTracking(String tableName,String aliasName,String columnName){
        if (isColumnMoved == null) isColumnMoved = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String,TreeSet<String>> columnMap = isColumnMoved.computeIfAbsent(tableName, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        TreeSet<String> movedColumns = columnMap.computeIfAbsent(aliasName, k -> new TreeSet<>());
        movedColumns.add(columnName);
    }

    /**
     * customJoinsForMovedColumns has to exist before initJoinFromTables runs, because that method
     * puts the custom chains into it while returning only the default ones.
     */
    @Override
    protected void preProcess() {
        customJoinsForMovedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        movedColumns = initMovedColumns();
        joinForMovedColumns = initJoinFromTables();
    }

    /**
     * Walks the vector by index because processFromTable may insert join tables into it. The loop
     * resumes one past whatever index processFromTable returns, and every other item goes to the
     * general transformQuery(Object) overload.
     */
    @Override
    public void transformQuery(Vector vector) {
        if(vector == null || vector.isEmpty()) return;
        for (int index = 0; index < vector.size(); index++) {
            Object itemObject = vector.get(index);
            if (itemObject instanceof FromTable) {
                FromTable fromTable = (FromTable) itemObject;
                index = processFromTable(vector, fromTable, index);
            } else {
                transformQuery(itemObject);
            }
        }
    }

    /**
     * Returns the index at which the walk continues. The superclass handles the from table when
     * its name is not a String, its alias is null, or no column has been rewritten yet. Otherwise
     * the quotes are stripped and the work passes to appendJoinsForMovedColumns.
     */
    private int processFromTable(Vector vector, FromTable fromTable, int index) {
        Object tableNameObject = fromTable.getTableName();
        String aliasName = fromTable.getAliasName();
        if(aliasName == null && !isMultipleAliasMissing) aliasName = "";

        if (!(tableNameObject instanceof String) || aliasName == null || !movedColumnPresent) {
            super.transformQuery(fromTable);
            return index;
         }

        String tableName = removeQuotes((String) tableNameObject);
        boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);
        if (containsDoubleQuotes) aliasName = removeQuotes(aliasName);

        // Tables with no default join chain, such as NetworkInfo and SystemInfo whose columns are
        // only renamed in place, get the normal handling, as do tables with no rewritten column.
        // On the join path below, super.transformQuery is not called for this from table.
        if (!joinForMovedColumns.containsKey(tableName) || !isColumnMoved.containsKey(tableName)) {
            super.transformQuery(fromTable);
            return index;
        }

        return appendJoinsForMovedColumns(vector, fromTable, tableName, aliasName, index);
    }

    /**
     * For each column rewritten under this from table's alias, inserts the join tables that the
     * column's new location needs, then returns the updated index. If no rewritten column is
     * recorded under the alias, nothing is inserted and the index comes back unchanged.
     */
    private int appendJoinsForMovedColumns(Vector vector, FromTable fromTable, String tableName, String aliasName, int index) {
        TreeMap<String, TreeMap<String, QueryJoinCriteria>> tableMap = joinForMovedColumns.get(tableName);
        TreeMap<String, TreeMap<String, QueryJoinCriteria>> customMap = customJoinsForMovedColumns.get(tableName);
        TreeMap<String, TreeSet<String>> movedColumns = isColumnMoved.get(tableName);

        if (!movedColumns.containsKey(aliasName)) {
            return index;
        }

        for (String column : movedColumns.get(aliasName)) {
            TreeMap<String, QueryJoinCriteria> joinTables = tableMap.get(column);
            TreeMap<String, QueryJoinCriteria> joinCriteriaTreeMap = customMap != null ? customMap.get(column) : null;

            boolean hasJoinClause = fromTable.getJoinClause() != null && !fromTable.getJoinClause().isEmpty();
            // This check is keyed on the table alone. initJoinFromTables puts Resources,
            // PortalUsers and SoftwareInfo into both maps, so it is true for every table that
            // reaches this point.
            boolean isCustomTableJoin = customJoinsForMovedColumns.containsKey(tableName);

            // A join column is taken only when the from table has a join clause whose join
            // expression contains a rewritten column.
            TableColumn joinColumn = hasJoinClause && isTransformedColumnPresent(fromTable.getJoinExpression())
                    ? getJoinColumn(fromTable.getJoinExpression())
                    : null;

            // On the custom path the column's custom chain goes in front of the from table.
            // add(index++) shifts the from table right and the increment keeps index on it: from
            // index 3, one inserted join lands at 3, the from table moves to 4, and index becomes
            // 4.
            if (isCustomTableJoin && hasJoinClause && joinColumn != null && joinCriteriaTreeMap != null) {
                for (Map.Entry<String, QueryJoinCriteria> entry : joinCriteriaTreeMap.entrySet()) {
                    vector.add(index++, constructJoinTable(fromTable, entry.getValue().getJoinType(), entry.getKey(), null, entry.getValue(), joinColumn));
                }
            } else {
                // Join tables are taken in descending key order, which for Resources gives
                // EntityInstanceAssociation, EntityDefinition, EntityCategories, CI. Each join
                // therefore comes after the table its conditions refer to, and inserting at
                // successive positions keeps that order.
                for (Map.Entry<String, QueryJoinCriteria> entry : joinTables.descendingMap().entrySet()) {
                    QueryJoinCriteria joinConditions = entry.getValue();
                    boolean useJoinColumn = joinColumn != null && !isCustomTableJoin;

                    // With an existing join clause the chain goes right after the from table: a
                    // from table at 2 gets joins at 3, 4, 5 and 6, and 6 is returned.
                    if (hasJoinClause) {
                        vector.add(++index, constructJoinTable(fromTable, joinConditions.getJoinType(), entry.getKey(), null, joinConditions, useJoinColumn ? joinColumn : null));
                    } else {
                        // Without a join clause, a from table at 0 keeps its place and the chain
                        // follows it at 1, 2 and onward. At any other position the chain is placed
                        // in front of the from table, as on the custom path.
                        if (index == 0) ++index;
                        vector.add(index++, constructJoinTable(fromTable, joinConditions.getJoinType(), entry.getKey(), null, joinConditions, useJoinColumn ? joinColumn : null));
                    }
                }
            }
            initAliasMap();
        }

        return index;
    }


    /**
     * Only CIID moves to another table: to CI for Resources and SoftwareInfo, and to
     * EntityInstanceAssociation as INSTANCE_ID for PortalUsers. The NetworkInfo and SystemInfo
     * entries rename a column within its own table, so they need no joins.
     */
    private static TreeMap<String,TreeMap<String,ArrayList<String>>> initMovedColumns(){
        //< tableName1 <columnName1 <newColumnName1,newTableName1>> >
        TreeMap<String, TreeMap<String, ArrayList<String>>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        result.put("Resources",createColumnMapping("CIID", "CIID", "CI"));
        result.put("NetworkInfo",createColumnMapping("ISDHCP","IS_DHCP","NetworkInfo"));
        result.put("SystemInfo",createColumnMapping("RAMSLOTSCOUNT","RAM_SLOTS_COUNT","SystemInfo"));

        result.put("PortalUsers",createColumnMapping("CIID","INSTANCE_ID","EntityInstanceAssociation"));
        result.put("SoftwareInfo",createColumnMapping("CIID","CIID","CI"));

        return result;
    }

    /**
     * Returns the default join chains and, as a side effect, fills customJoinsForMovedColumns, so
     * it must run after that map is created. Each chain maps a join table to its QueryJoinCriteria
     * for column CIID, and every join here is a LEFT JOIN. Lookups run here through
     * fetchPeopleEntityID, SDModuleUtil.getEntityID and, for the custom Resources chain,
     * getAssetEntityIds.
     */
    private TreeMap<String,TreeMap<String,TreeMap<String,QueryJoinCriteria>>> initJoinFromTables(){

        //< tableName <columnName <joinTableName,criteria> >
        TreeMap<String, TreeMap<String, TreeMap<String,QueryJoinCriteria>>> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        ///////Resources//////////
            TreeMap<String,TreeMap<String,QueryJoinCriteria>> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            TreeMap<String,QueryJoinCriteria> newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            QueryJoinCriteria joinCriteria;
            {
                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addParentCondition("Resources","RESOURCEID","EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID","=","AND");
                joinCriteria.addCondition("EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID","NULL","IS","OR");
                newTableJoins.put("EntityInstanceAssociation",joinCriteria);

                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addCondition("CI","CIID","EntityInstanceAssociation","INSTANCE_ID","=","AND");

                newTableJoins.put("CI",joinCriteria);

                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addCondition("EntityDefinition","ENTITY_ID","EntityInstanceAssociation","ASSOCIATED_ENTITY_ID","=","AND");
                newTableJoins.put("EntityDefinition",joinCriteria);

                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addCondition("EntityCategories", "CATEGORY_ID", "EntityDefinition", "CATEGORY_ID", "=", "AND");
                joinCriteria.addCondition("EntityCategories","NAME",addSingleQuotes("asset"),"=","AND");
                newTableJoins.put("EntityCategories", joinCriteria);


            }
        columnMap.put("CIID",newTableJoins);
        result.put("Resources", columnMap);

        ///////PortalUsers//////////
            columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

            // Fetched once and reused by both the default and custom PortalUsers chains. It is 0
            // when the lookup fails, and that 0 is then written into the ENTITY_ID conditions.
            Long peopleEntityID = fetchPeopleEntityID();
            {
                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addParentCondition("PortalUsers", "USERID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND",false,true);
                joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", String.valueOf(SDModuleUtil.getEntityID("user")), "=", "AND");
                joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID",  String.valueOf(peopleEntityID), "=", "AND");
                newTableJoins.put("EntityInstanceAssociation", joinCriteria);

            }
        columnMap.put("CIID",newTableJoins);
        result.put("PortalUsers", columnMap);


        ///////SoftwareInfo//////////
            columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            {
                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addParentCondition("SoftwareInfo","SOFTWAREINFOID","EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID","=","AND");
                joinCriteria.addCondition("EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID","NULL","IS","OR");
                newTableJoins.put("EntityInstanceAssociation",joinCriteria);

                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addCondition("CI","CIID","EntityInstanceAssociation","INSTANCE_ID","=","AND");

                newTableJoins.put("CI",joinCriteria);

                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addCondition("EntityDefinition","ENTITY_ID","EntityInstanceAssociation","ASSOCIATED_ENTITY_ID","=","AND");
                newTableJoins.put("EntityDefinition",joinCriteria);

                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addCondition("EntityCategories", "CATEGORY_ID", "EntityDefinition", "CATEGORY_ID", "=", "AND");
                joinCriteria.addCondition("EntityCategories","NAME",addSingleQuotes("software"),"=","AND");

                newTableJoins.put("EntityCategories", joinCriteria);
            }
        columnMap.put("CIID",newTableJoins);
        result.put("SoftwareInfo", columnMap);

        ///////For Moved Column replacer//////////

        ///////PortalUsers//////////

        columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Each custom chain starts from the moved column itself (CIAdditionalFields.CIID here,
        // Resources.CIID and SoftwareInfo.CIID below). Each one also adds a main-expression
        // replacer that names the source table's original key column.
        newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            {
                joinCriteria = new QueryJoinCriteria();
                joinCriteria.setJoinType("LEFT JOIN");
                joinCriteria.addParentCondition("CIAdditionalFields", "CIID", "EntityInstanceAssociation", "INSTANCE_ID", "=", "AND",false,true);
                joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID",  String.valueOf(SDModuleUtil.getEntityID("user")), "=", "AND");
                joinCriteria.addCondition("EntityInstanceAssociation", "ENTITY_ID", String.valueOf(peopleEntityID), "=", "AND");

                // for MainExp
                joinCriteria.addMainExpressionReplacer("PortalUsers", "USERID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND",false,false);
                // endMainExp
                newTableJoins.put("EntityInstanceAssociation", joinCriteria);

            }
        columnMap.put("CIID",newTableJoins);
        customJoinsForMovedColumns.put("PortalUsers", columnMap);


        /////// Resources Custom //////////

        columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        {
            joinCriteria = new QueryJoinCriteria();
            joinCriteria.setJoinType("LEFT JOIN");
            joinCriteria.addParentCondition("Resources","CIID","CI","CIID","=","AND");

            newTableJoins.put("CI",joinCriteria);

            joinCriteria = new QueryJoinCriteria();
            joinCriteria.setJoinType("LEFT JOIN");
            joinCriteria.addCondition("CI","CIID","EntityInstanceAssociation","INSTANCE_ID","=","AND");

            List<Long> entityIds = getAssetEntityIds();
            // The asset entity ids are written as a literal list compared with IN; for example,
            // ids 5 and 9 give "(5, 9)".
            joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID", "(" + entityIds.stream().map(String::valueOf).collect(Collectors.joining(", ")) + ")", "IN", "AND");

            //for MainExp
            joinCriteria.addMainExpressionReplacer("Resources", "RESOURCEID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND",false,false);
            // endmainExp

            joinCriteria.addCondition("EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID","NULL","IS","OR");
            newTableJoins.put("EntityInstanceAssociation",joinCriteria);


        }
        columnMap.put("CIID",newTableJoins);
        customJoinsForMovedColumns.put("Resources", columnMap);

        ///////SoftwareInfo custom///////////

        columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        newTableJoins = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        {
            joinCriteria = new QueryJoinCriteria();
            joinCriteria.setJoinType("LEFT JOIN");
            joinCriteria.addParentCondition("SoftwareInfo","CIID","CI","CIID","=","AND");

            newTableJoins.put("CI",joinCriteria);

            joinCriteria = new QueryJoinCriteria();
            joinCriteria.setJoinType("LEFT JOIN");
            joinCriteria.addCondition("CI","CIID","EntityInstanceAssociation","INSTANCE_ID","=","AND");

            joinCriteria.addCondition("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID",String.valueOf(SDModuleUtil.getEntityID("software")),"=","AND");

            //for MainExp
            joinCriteria.addMainExpressionReplacer("SoftwareInfo", "SOFTWAREINFOID", "EntityInstanceAssociation", "ASSOCIATED_INSTANCE_ID", "=", "AND",false,false);
            // endmainExp

            joinCriteria.addCondition("EntityInstanceAssociation","ASSOCIATED_INSTANCE_ID","NULL","IS","OR");
            newTableJoins.put("EntityInstanceAssociation",joinCriteria);


        }
        columnMap.put("CIID",newTableJoins);
        customJoinsForMovedColumns.put("SoftwareInfo", columnMap);

        return result;
    }

    /**
     * Reads the APIMAPPING row whose OLDTABLENAME matches "people" and resolves its ENTITYNAME to
     * an entity id. Any exception along the way makes it return 0.
     */
    private static Long fetchPeopleEntityID(){
        try{
            DataAccessUtil daUtil = DataAccessUtil.getInstance();
            DataObject apiMappingDo = daUtil.get("APIMAPPING", new Criteria(new Column("APIMAPPING", "OLDTABLENAME"), "people", 0));
            return SDModuleUtil.getEntityID(apiMappingDo.getRow("APIMAPPING").getString("ENTITYNAME"));
        }
        catch(Exception ignored){
            return 0L;
        }
    }

    /**
     * Removes the comment clauses that transformQuery set on rewritten columns.
     */
    @Override
    public void postProcess() {
        removeCommentClause(statement);//removing the added comment clause
    }

    /**
     * Returns the ENTITY_ID of each EntityDefinition whose category NAME is asset, using the
     * cached record store when there is one. On a cache miss it queries EntityDefinition joined to
     * EntityCategories on CATEGORY_ID and loads the rows in memory into a store indexed by
     * ENTITY_ID. It then tries to cache that store under the two table names.
     */
    private List<Long> getAssetEntityIds() {
        ArrayList<String> tableNames = new ArrayList<>();
        tableNames.add("EntityDefinition");
        tableNames.add("EntityCategories");
        String cacheName = "EntityDefinition_REPORTS_RECORDS";
        RecordStore edStore = (RecordStore) CacheUtil.getFromCache(cacheName, tableNames, true);
        if (edStore==null) {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        Join entityCategoryJoin = new Join("EntityDefinition", "EntityCategories",
                new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, 1);
        sql.addJoin(entityCategoryJoin);
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
        sql.addSelectColumn(Column.getColumn("EntityCategories", "*"));
        // NAME = 'asset'
        sql.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "asset", 0));
            edStore = RecordStores.indexedStoreBuilder()
                    .addIndex(new Index[]{Indexes.createNonUniqueIndex("ENTITY_ID")})
                    .asIndexStore();
        edStore.addAll(Records.query(sql).type(com.zoho.mickey.ds.Record.Type.IN_MEMORY)::stream);
            // A cache failure is only logged at FINER, and the freshly built store is still used
            // for this call.
            try {
                CacheUtil.addToCache(cacheName, edStore, tableNames);
            } catch (Exception e) {
                LOGGER.log(Level.FINER, "Failed to add to cache", e);
            }
        }
        // Yields one id per record in the store, with no de-duplication here.
        return edStore.stream()
                .map(record -> record.getLong("ENTITY_ID"))
                .collect(Collectors.toList());
    }

}
