/*
 * Rewrites a parsed SELECT so that references to the HelpDeskCrew table point to
 * PortalTechnicians, and its TechnicianId column becomes UserId. FROM entries are renamed in one
 * overload and columns in the other. Both are driven by the shared OLD_AND_NEW_LIST of table and
 * column maps, and the column overload also uses the base class's aliasMap. Only a table rename
 * sets isReplacementNeeded, which replaceDeletedTables returns.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class TableAndColumnNameChanger extends QueryTransformer {

    /*In this Class we are changing some of the table name  from old schema  to new schema. Here some of the column names ie,differents columns with the same name and alia should be done carefully */

    private static final String HELP_DESK_CREW = "HelpDeskCrew";
   
    private static final String PORTAL_TECHNICIANS = "PortalTechnicians";
  
    private static final String TECHNICIAN_ID = "TechnicianId";
  
    private static final String USER_ID = "UserId";
   
    /**
     * Built during class initialization; the String constants above are compile-time constants, so
     * renameList already sees their values.
     */
    private static final ArrayList<HashMap<String, TreeMap<String, String>>> OLD_AND_NEW_LIST = renameList();

    public TableAndColumnNameChanger(SelectQueryStatement queryStatement) {
        super(queryStatement);
    }
    

    /**
     * The result is read from the transformer's own isReplacementNeeded.
     */
    public static boolean replaceDeletedTables(SelectQueryStatement queryStatement) {
        // No transform method is called here, so the returned flag reflects whatever happened
        // while the object was constructed.
        TableAndColumnNameChanger changer = new TableAndColumnNameChanger(queryStatement);

        return changer.isReplacementNeeded;
    }
    
    
    @Override
    public void transformQuery(TableColumn column) {
        if (column != null) {
            String tableName = column.getTableName();
           // Quotes are stripped before matching, and the replacement name is written back without
           // quotes.
           String columnName = removeQuotes(column.getColumnName());
            OLD_AND_NEW_LIST.forEach((item) -> {
                TreeMap<String, String> tableMap = item.get("table");
                TreeMap<String, String> columnMap = item.get("column");
                // A column is renamed when it has no table qualifier, or when its qualifier maps
                // through aliasMap to an old table name in tableMap; for hdc.TechnicianId with hdc
                // mapped to HelpDeskCrew, the column becomes UserId. Column renames never set
                // isReplacementNeeded.
                if ((tableName == null || (aliasMap.get(removeQuotes(tableName)) != null && tableMap.containsKey(aliasMap.get(removeQuotes(tableName)))))
                        && columnMap.containsKey(columnName)) {
                    column.setColumnName(columnMap.get(columnName));
                }
            });
        }
    }

    @Override
    public void transformQuery(FromTable fromTable) {
       
        if (fromTable != null) {
            Object tableNameObject = fromTable.getTableName();
            // A plain table name is looked up ignoring case and quotes; any other table object is
            // handed to the generic overload.
            if (tableNameObject instanceof String) {
               
                String tableName = removeQuotes((String) tableNameObject);
                OLD_AND_NEW_LIST.forEach(l -> {
                    TreeMap<String, String> tableMap = l.get("table");
					String newTableName = tableMap.get(tableName);
                    if (newTableName != null) {
                        isReplacementNeeded = true;
                        fromTable.setTableName(newTableName);
                    }
                });
            } else {
                transformQuery(tableNameObject);
            }
            // The join expression is passed on as well, whether or not the table itself was
            // renamed.
            transformQuery(fromTable.getJoinExpression());
        }
    }
    
    
    static ArrayList<HashMap<String, TreeMap<String, String>>> renameList() {
        ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();

        // Case-insensitive maps let helpdeskcrew or TECHNICIANID match the same entries as their
        // mixed-case forms.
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
