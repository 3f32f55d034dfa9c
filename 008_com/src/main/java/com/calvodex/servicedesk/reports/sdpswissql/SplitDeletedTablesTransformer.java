/*
 * Rewrites a parsed SELECT so that references to the Requester and Technician tables follow the
 * split of their data into UserAdditionalFields and PortalUsers. transformQuery(TableColumn)
 * renames column references. A column found in the altered-column map is moved onto a new alias,
 * made of the old alias plus UserAdditionalFields. CiId is only flagged as moved. The two flags
 * this sets are the only thing that lets transformQuery(FromClause) act, and only on the same
 * instance. That method renames each matching FROM table to PortalUsers and inserts a join to
 * UserAdditionalFields directly after it. All lookup maps are static, case-insensitive and built
 * once when the class loads.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;
import java.util.Vector;

public class SplitDeletedTablesTransformer extends QueryTransformer {

    /**
     * Set when a column was renamed through the altered-column map. Together with
     * containsMovedColumn it gates every table rewrite in transformQuery(FromClause), and neither
     * flag is reset afterwards.
     */
    private boolean containsAlteredColumn = false;
    private boolean containsMovedColumn = false;

    private static final String
        REQUESTER = "Requester",
        TECHNICIAN = "Technician",
        USER_ADDITIONAL_FIELDS = "UserAdditionalFields",
        PORTAL_USERS = "PortalUsers",
        USER_ID = "UserId",
        CI_ID = "CiId",
        INSTANCE_ID = "Instance_Id",
        ALTERED_COLUMN = "altered_column",
        MOVED_COLUMN = "moved_column",
        JOIN_TABLE = "join_table",
        JOIN_COLUMN = "join_column";

    /**
     * Must stay declared before the five maps below, because static initializers run in textual
     * order and those maps read from it.
     */
    private static final TreeMap<String, TreeMap<String, String>> SPLIT_TABLE_MAP = splitTableList();
    private static final TreeMap<String, String> TABLE_MAP = SPLIT_TABLE_MAP.get("table");
    private static final TreeMap<String, String> ALTERED_COLUMN_MAP = SPLIT_TABLE_MAP.get(ALTERED_COLUMN);
    private static final TreeMap<String, String> MOVED_COLUMN_MAP = SPLIT_TABLE_MAP.get(MOVED_COLUMN);
    private static final TreeMap<String, String> JOIN_TABLE_MAP = SPLIT_TABLE_MAP.get(JOIN_TABLE);
    private static final TreeMap<String, String> JOIN_COLUMN_MAP = SPLIT_TABLE_MAP.get(JOIN_COLUMN);

    public SplitDeletedTablesTransformer(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    /**
     * Returns true when at least one column reference matched the altered or moved map; the
     * matched column objects are changed through their setters.
     */
    public static boolean transformSplitTables(SelectQueryStatement selectQueryStatement) {
        // The constructor is relied on to run the transforms. The result is read from the
        // transformer's isReplacementNeeded flag.
        SplitDeletedTablesTransformer transformer = new SplitDeletedTablesTransformer(selectQueryStatement);
        return transformer.isReplacementNeeded;
    }

    /**
     * Try to transform query for split tables when alteration is done in the old table
     */
    @Override
    public void transformQuery(TableColumn tableColumn) {
        if (tableColumn != null) {
            // The column name is unquoted so the case-insensitive map lookups match both CiId and
            // "CiId".
            final String columnName = removeQuotes(tableColumn.getColumnName());
            String aliasName = tableColumn.getTableName();

            if (aliasName != null) {
                boolean isDoubleQuotesPresent = containsDoubleQuotes(aliasName);
                if (isDoubleQuotesPresent) {
                    aliasName = removeQuotes(aliasName);
                }

                String tableName = aliasMap.get(aliasName);
                if (tableName != null) {
                    // Only Requester and Technician, in any case, map to a split table, so columns
                    // of every other table are left alone.
                    String newTableName = TABLE_MAP.get(tableName);
                    if (newTableName != null) {
                        // The altered map is checked first, so a name present in both maps is
                        // treated as altered, not moved.
                        String newAlteredColumnName = ALTERED_COLUMN_MAP.get(columnName);
                        if (newAlteredColumnName != null) {
                            isReplacementNeeded = true;
                            containsAlteredColumn = true;

                            // Example: Requester aliased r with an altered column X mapped to Y
                            // becomes rUserAdditionalFields.Y, or "rUserAdditionalFields" when the
                            // alias was quoted; this is the same alias transformQuery(FromClause)
                            // builds for the inserted join.
                            aliasName += newTableName;
                            if (isDoubleQuotesPresent) {
                                aliasName = addDoubleQuotes(aliasName);
                            }
                            tableColumn.setTableName(aliasName);
                            tableColumn.setColumnName(newAlteredColumnName);
                        } else {
                            // CiId maps to itself, so only the flag changes; the reference keeps
                            // alias r, which will name PortalUsers once the FROM pass renames that
                            // table.
                            String newMovedColumn = MOVED_COLUMN_MAP.get(columnName);
                            if (newMovedColumn != null) {
                                containsMovedColumn = true;
                                isReplacementNeeded = true;
                                tableColumn.setColumnName(newMovedColumn);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void transformQuery(FromClause fromClause) {
        if (fromClause != null) {
            Vector fromItemList = fromClause.getFromItemList();
            String oldAlias, oldTable, table, column, alias;
            // The size is re-read on every pass because join items are inserted into this vector
            // while it is being walked.
            for (int i = 0; i < fromItemList.size(); i++) {

                Object obj = fromItemList.get(i);
                if (obj instanceof FromTable) {
                    FromTable fromTable = (FromTable) obj;
                    Object tableObj = fromTable.getTableName();
                    if (tableObj instanceof String) {
                        if (containsMovedColumn || containsAlteredColumn) {
                            alias = fromTable.getAliasName();
                            // Tables without an alias are skipped, since the new join alias is
                            // derived from the existing one.
                            if (alias != null) {
                                boolean isDoubleQuotesPresent = containsDoubleQuotes(alias);
                                if (isDoubleQuotesPresent) {
                                    alias = removeQuotes(alias);
                                }

                                table = removeQuotes((String) tableObj);

                                // table now holds the split table name, UserAdditionalFields for
                                // both Requester and Technician, or null for any other table.
                                table = TABLE_MAP.get(table);
                                if (table != null) {
                                    oldAlias = alias;
                                    oldTable = table;
                                    // The existing entry is renamed to the join table,
                                    // PortalUsers, and keeps its alias, so column references that
                                    // stayed on that alias now point at PortalUsers.
                                    table = JOIN_TABLE_MAP.get(table);
                                    fromTable.setTableName(table);

                                    if (table != null) {
                                        // Example: alias r gives rUserAdditionalFields, quoted
                                        // again if the original alias was quoted.
                                        table = alias + oldTable;
                                        if (isDoubleQuotesPresent) {
                                            table = addDoubleQuotes(table);
                                        }
                                        // JOIN_COLUMN_MAP holds a single entry, so firstKey is
                                        // Instance_Id and column is UserId.
                                        alias = JOIN_COLUMN_MAP.firstKey();
                                        column = JOIN_COLUMN_MAP.get(alias);
                                        // The new join is inserted directly after the current
                                        // item, and ++i moves past it so the loop does not process
                                        // it again.
                                        fromItemList.add(++i, createNewJoinTable(oldTable, table, table, oldAlias, alias, column));
                                    }
                                }
                            }
                        }
                    } else {
                        // A non-String table object is passed back to transformQuery for its own
                        // handling.
                        transformQuery(tableObj);
                    }

                    // Join conditions are transformed as well, whether or not this entry was
                    // rewritten.
                    transformQuery(fromTable.getJoinExpression());
                }
            }
        }
    }

    /**
     * Builds five maps keyed table, altered_column, moved_column, join_table and join_column, and
     * the outer map uses case-insensitive keys too. The altered-column map is whatever
     * readFromUDFFile returns, read once here at class load.
     */
    static TreeMap<String, TreeMap<String, String>> splitTableList() {
        TreeMap<String, TreeMap<String, String>> splitTableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        TreeMap<String, String> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        tableMap.put(REQUESTER, USER_ADDITIONAL_FIELDS);
        tableMap.put(TECHNICIAN, USER_ADDITIONAL_FIELDS);

        TreeMap<String, String> joinTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        joinTable.put(USER_ADDITIONAL_FIELDS, PORTAL_USERS);

        TreeMap<String, String> joinColumn = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        joinColumn.put(INSTANCE_ID, USER_ID);

        TreeMap<String, String> movedColumn = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        movedColumn.put(CI_ID, CI_ID);

        splitTableMap.put("table", tableMap);
        splitTableMap.put(ALTERED_COLUMN, readFromUDFFile());
        splitTableMap.put(MOVED_COLUMN, movedColumn);
        splitTableMap.put(JOIN_TABLE, joinTable);
        splitTableMap.put(JOIN_COLUMN, joinColumn);
        return splitTableMap;
    }

}
