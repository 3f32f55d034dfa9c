/*
 * Renames the HelpDeskCrew table to PortalTechnicians and its TechnicianId column to UserId in a
 * parsed SELECT. Both overrides walk OLD_AND_NEW_LIST, whose single entry pairs a case-insensitive
 * table map with a column map. FROM entries are renamed in place and keep their aliases, so column
 * references still resolve through the same alias. Only the FROM rename sets isReplacementNeeded.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class TableAndColumnNameChanger extends QueryTransformer {

    private static final String
        HELP_DESK_CREW = "HelpDeskCrew",
        PORTAL_TECHNICIANS = "PortalTechnicians",
        TECHNICIAN_ID = "TechnicianId",
        USER_ID = "UserId";

    /**
     * Built once at class load; adding entries to this list extends both passes without other
     * changes.
     */
    private static final ArrayList<HashMap<String, TreeMap<String, String>>> OLD_AND_NEW_LIST = renameList();

    public TableAndColumnNameChanger(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    /**
     * Returns true only when at least one FROM table was renamed; column renames alone leave it
     * false.
     */
    public static boolean replaceDeletedTables(SelectQueryStatement selectQueryStatement) {
        TableAndColumnNameChanger changer = new TableAndColumnNameChanger(selectQueryStatement);
        return changer.isReplacementNeeded;
    }

    @Override
    public void transformQuery(TableColumn tableColumn) {
        if (tableColumn != null) {
            String tableName = tableColumn.getTableName();
            String columnName = removeQuotes(tableColumn.getColumnName());
            OLD_AND_NEW_LIST.forEach(item -> {
                TreeMap<String, String> tableMap = item.get("table");
                TreeMap<String, String> columnMap = item.get("column");
                // A column without a table qualifier matches any table, so a bare TechnicianId
                // becomes UserId wherever it comes from. A qualified one is renamed only when its
                // alias resolves to HelpDeskCrew.
                if (
                    (
                        tableName == null || tableMap.containsKey(aliasMap.get(removeQuotes(tableName)))
                    ) &&
                    columnMap.containsKey(columnName)
                ) {
                    // Only the column name changes; the qualifier is kept because the table keeps
                    // its alias.
                    tableColumn.setColumnName(columnMap.get(columnName));
                }
            });
        }
    }

    @Override
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null) {
            Object tableObj = fromTable.getTableName();
            if (tableObj instanceof String) {
                String tableName = removeQuotes((String) tableObj);
                OLD_AND_NEW_LIST.forEach(l -> {
                    TreeMap<String, String> tableMap = l.get("table");
                    // The lookup is case-insensitive, so helpdeskcrew matches too; the new name is
                    // written without quotes.
                    String newTableName = tableMap.get(tableName);
                    if (newTableName != null) {
                        isReplacementNeeded = true;
                        fromTable.setTableName(newTableName);
                    }
                });
            } else {
                // A non-String table object is passed back to transformQuery, and the join
                // condition below is transformed in either case.
                transformQuery(tableObj);
            }

            transformQuery(fromTable.getJoinExpression());
        }
    }

    /**
     * Each entry must use the keys table and column, because both overrides look them up by those
     * exact strings.
     */
    static ArrayList<HashMap<String, TreeMap<String, String>>> renameList() {
        ArrayList<HashMap<String, TreeMap<String, String>>> oldAndNew = new ArrayList<>();

        TreeMap<String, String> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tableMap.put(HELP_DESK_CREW, PORTAL_TECHNICIANS);

        TreeMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        columnMap.put(TECHNICIAN_ID, USER_ID);
        HashMap<String, TreeMap<String, String>> map = new HashMap<>();
        map.put("table", tableMap);
        map.put("column", columnMap);

        oldAndNew.add(map);
        return oldAndNew;
    }
}
