package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * <p>
 * TableAndColumnNameChanger class is responsible to rename the tables and the corresponding columns listed in renameList().
 * For example, a query is modified as like below,
 * before transformation - SELECT TechnicianId FROM HelpDeskCrew;
 * after transformation - SELECT UserId FROM PortalTechnicians;
 * <p>
 */
public class TableAndColumnNameChanger extends QueryTransformer {
    private static final String HELP_DESK_CREW = "HelpDeskCrew";
    private static final String PORTAL_TECHNICIANS = "PortalTechnicians";
    private static final String TECHNICIAN_ID = "TechnicianId";
    private static final String USER_ID = "UserId";
    private ArrayList<HashMap<String, TreeMap<String, String>>> old_and_new_list; //Contains the old and new names of the renamed tables and columns.

    /**
     * The argument is cast directly, so anything other than a SelectQueryStatement fails with
     * ClassCastException.
     */
    public TableAndColumnNameChanger(Object query) {
        super((SelectQueryStatement) query);
    }

    /**
     * Transforms the given query and returns whether replacement is needed or not.
     *
     * @param queryStatement the query to transform
     * @return true if transformation is needed, otherwise false
     */
    public static boolean replaceDeletedTables(SelectQueryStatement queryStatement) {
        TableAndColumnNameChanger transformer = new TableAndColumnNameChanger(queryStatement);
        return transformer.isReplacementNeeded;
    }

    @Override
    protected void newInstance(SelectQueryStatement queryStatement) {
        // Nested queries are rewritten by this same instance, so a rename inside a subquery also
        // sets this instance's isReplacementNeeded. A null query is ignored.
        if (queryStatement != null) {
            transformQuery(queryStatement);
        }
    }

    /**
     * This method is responsible to change the table and column name of a renamed column.
     *
     * @param tableColumn the TableColumn object whose names have to be changed.
     */
    @Override
    public void transformQuery(TableColumn tableColumn) {
        if (tableColumn != null) {
            final String tableName = tableColumn.getTableName(); //Contains the table name present in the TableColumn
            final String columnName = removeQuotes(tableColumn.getColumnName()); //Contains the column name present in the TableColumn
            // renameList builds fresh maps on every call, so each column costs one full rebuild of
            // the list.
            old_and_new_list = renameList(); //The list which contains the old and new name of the table and column.

            // columnName is captured once, so every entry is compared with the original name, not
            // with one already renamed by an earlier entry.
            old_and_new_list.forEach(changeList -> {
                TreeMap<String, String> tableNameChangeList = changeList.get("table"); //Contains the mapping between the old and new table name.
                TreeMap<String, String> columnNameChangeList = changeList.get("column"); //Contains the mapping between the old and new column name.
                // && binds tighter than ||. An unqualified column is renamed whenever its name is
                // in the column map, while a qualified one is renamed only when its alias resolves
                // to a listed table. Through an alias only the column changes, since the alias
                // stays valid; for example, h.TechnicianId with h on HelpDeskCrew becomes
                // h.UserId.
                if ((tableName == null || aliasMap.get(removeQuotes(tableName)) != null && tableNameChangeList.containsKey(aliasMap.get(removeQuotes(tableName)))) && columnNameChangeList.containsKey(columnName)) { //If the table name and column name is present in the Map
                    isReplacementNeeded = true; //The value is present in the Map, so replacement is needed.
                    tableColumn.setColumnName(columnNameChangeList.get(columnName));
                } else if (tableName != null && aliasMap.get(removeQuotes(tableName)) == null && tableNameChangeList.containsKey(removeQuotes(tableName))) { //If the table name is not an alias name, then change the table name.
                    String newTableName = tableNameChangeList.get(removeQuotes(tableName));
                    if (!"InstanceRelationship".equalsIgnoreCase(newTableName)) { //If the table name is not equal to InstanceRelationship, then change it.
                        isReplacementNeeded = true; //The value is present in the Map, so replacement is needed.
                        tableColumn.setTableName(newTableName);
                    }
                    //If the column name is present in the Map, then change the column name.
                    if (columnNameChangeList.containsKey(columnName)) {
                        isReplacementNeeded = true; //The value is present in the Map, so replacement is needed.
                        tableColumn.setColumnName(columnNameChangeList.get(columnName));
                    } else if (columnName.equalsIgnoreCase("CIID")) {
                        isReplacementNeeded = true; //The value is present in the Map, so replacement is needed.
                        tableColumn.setColumnName("CIID");
                    }
                }
            });
        }
    }

    /**
     * This method is responsible to change the name of a renamed table present in the FROM clause.
     *
     * @param fromTable the FromTable object whose table name has to be changed.
     */
    @Override
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null) {
            Object table = fromTable.getTableName();
            if (table instanceof String) {
                String tableName = removeQuotes((String) table);
                old_and_new_list = renameList(); //The list which contains the old and new name of the table and column.
                old_and_new_list.forEach(l -> {
                    TreeMap<String, String> tablenameChangeMap = l.get("table"); //Contains the mapping between the old and new table name.
                    String table_name = tablenameChangeMap.get(tableName); //Get the new name of the table name present in the child query.
                    // A table whose name actually changes is always renamed; a table mapped to
                    // itself is only rewritten when some other replacement is already needed.
                    if (table_name != null) {
                        if (!table_name.equalsIgnoreCase(tableName)) {
                            isReplacementNeeded = true; //The table is renamed, so replacement is needed.
                        }
                        if (isReplacementNeeded) {
                            fromTable.setTableName(table_name); //Set the changed table name
                        }
                    }
                });
            } else {
                // A table item that is not a plain name, such as a derived table, is rewritten
                // recursively.
                transformQuery(table); //If the table is not String type, then transform it as well.
            }
            transformQuery(fromTable.getJoinExpression());
        }
    }

    //List which contains the old and new names of the renamed tables and columns
    static ArrayList<HashMap<String, TreeMap<String, String>>> renameList() {
        ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();
        //CHANGE HelpDeskCrew NAME TO PortalTechnicians
        TreeMap<String, String> table = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        table.put(HELP_DESK_CREW, PORTAL_TECHNICIANS);

        //CHANGE TechnicianId COLUMN NAME TO UserId
        TreeMap<String, String> column = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        column.put(TECHNICIAN_ID, USER_ID);

        // Every entry must hold both the "table" and "column" keys, because transformQuery calls
        // methods on both maps without a null check.
        HashMap<String, TreeMap<String, String>> tableColumn = new HashMap<>();
        tableColumn.put("table", table);
        tableColumn.put("column", column);
        list.add(tableColumn);

        //CHANGED CITYPENAME COLUMN NAME TO COMPONENTTYPENAME IN BarcodeHistory table
        table = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Mapping a table to itself keeps its name but lets the column renames below apply when
        // the table is named directly.
        table.put("BarcodeHistory", "BarcodeHistory");

        column = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        column.put("CITYPENAME", "COMPONENTTYPENAME");

        tableColumn = new HashMap<>();
        tableColumn.put("table", table);
        tableColumn.put("column", column);
        list.add(tableColumn);

        table = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        table.put("SwitchPort", "SwitchPort");

        column = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        column.put("PORTIFINDEX", "INDEX");
        column.put("PORTIFDESCR", "DESCRIPTION");
        column.put("PORTOPERSTATE", "OPERATIONALSTATE");
        column.put("PORTADMINSTATE", "ADMINSTATE");
        column.put("PORTIFSPEED", "SPEED");
        column.put("PORTIFTYPE", "TYPE");

        tableColumn = new HashMap<>();
        tableColumn.put("table", table);
        tableColumn.put("column", column);
        list.add(tableColumn);

        table = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        table.put("CI", "CI");

        column = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        column.put("CITYPEID", "ENTITY_ID");

        tableColumn = new HashMap<>();
        tableColumn.put("table", table);
        tableColumn.put("column", column);
        list.add(tableColumn);

        table = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        table.put("MOTHERBOARDINFO", "MOTHERBOARDINFO");

        column = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        column.put("MOTHERBOARDMODEL", "MODEL");

        tableColumn = new HashMap<>();
        tableColumn.put("table", table);
        tableColumn.put("column", column);
        list.add(tableColumn);

        return list;
    }
}
