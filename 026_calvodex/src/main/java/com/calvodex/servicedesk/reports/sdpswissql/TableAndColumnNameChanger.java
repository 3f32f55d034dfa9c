/*
 * Rewrites a parsed SQL select so that the HelpDeskCrew table is replaced by PortalTechnicians and
 * its TechnicianId column becomes UserId. The two transformQuery overrides handle FROM entries and
 * column references, and both look names up in the static rename list that renameList builds once.
 * Renaming a table sets the inherited isReplacementNeeded flag, which replaceDeletedTables reads
 * right after construction.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class TableAndColumnNameChanger extends QueryTransformer {

    //table list
    private static final String HELP_DESK_CREW = "HelpDeskCrew";
    private static final String PORTAL_TECHNICIANS = "PortalTechnicians";
    // column list
    private static final String TECHNICIAN_ID = "TechnicianId";
    private static final String USER_ID = "UserId";
    /**
     * Built once when the class loads; each entry pairs a "table" map with a "column" map, both
     * case-insensitive.
     */
    private static final ArrayList<HashMap<String, TreeMap<String, String>>> OLD_AND_NEW_LIST = renameList();

    /**
     * Constructor to call queryTransformer constructor
     *
     * @param statement - SelectQueryStatement
     */
    public TableAndColumnNameChanger(Object statement) {
        super((SelectQueryStatement) statement);
    }

    /**
     * Call this method to replace deleted tables
     *
     * @param statement - SelectQueryStatement
     *
     * @return Boolean value (whether replacement is needed or not)
     */
    public static boolean replaceDeletedTables(SelectQueryStatement statement) {
        // The instance is discarded: construction is the only step before the inherited flag is
        // read, so it must carry out the rewrite.
        new TableAndColumnNameChanger(statement);
        return isReplacementNeeded;
    }

    @Override
    public void transformQuery(TableColumn tableColumn) {
        if (tableColumn != null) {
            String tableName = tableColumn.getTableName();
            String columnName = removeQuotes(tableColumn.getColumnName());
            OLD_AND_NEW_LIST.forEach(item -> {
                TreeMap<String, String> tableMap = item.get("table");
                TreeMap<String, String> columnMap = item.get("column");
                // A column is renamed only when it has no qualifier, or when its unquoted
                // qualifier resolves through aliasMap to a table in the rename map. For example,
                // hdc.TechnicianId with hdc mapped to HelpDeskCrew becomes hdc.UserId, while an
                // alias missing from aliasMap leaves the column unchanged.
                if ((tableName == null || (aliasMap.get(removeQuotes(tableName)) != null && tableMap.containsKey(aliasMap.get(removeQuotes(tableName))))) && columnMap.containsKey(columnName)) {
                    tableColumn.setColumnName(columnMap.get(columnName));
                }
            });
        }
    }

    @Override
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null) {
            Object tableNameObject = fromTable.getTableName();
            if (tableNameObject instanceof String) {
                // Quotes are stripped so that a quoted name still matches its key.
                String tableName = removeQuotes((String)tableNameObject);
                OLD_AND_NEW_LIST.forEach(l -> {
                    TreeMap<String, String> tableMap = l.get("table");
                    String newTableName = tableMap.get(tableName);
                    if (newTableName != null) {
                        isReplacementNeeded = true;
                        fromTable.setTableName(newTableName);
                    }
                });
            } else {
                // Names that are not strings go to the general overload, so nested queries are
                // rewritten too.
                transformQuery(tableNameObject);
            }
            // Join conditions can hold column references, so they are visited after the table
            // name.
            transformQuery(fromTable.getJoinExpression());
        }
    }

    static ArrayList<HashMap<String, TreeMap<String, String>>> renameList() {
        ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();
        // The case-insensitive order lets helpdeskcrew or HELPDESKCREW match the same key.
        TreeMap<String, String> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tableMap.put(HELP_DESK_CREW, PORTAL_TECHNICIANS);
        TreeMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columnMap.put(TECHNICIAN_ID, USER_ID);
        HashMap<String, TreeMap<String, String>> map = new HashMap<>();
        map.put("table", tableMap);
        map.put("column", columnMap);
        list.add(map);
        return list;
    }
}
