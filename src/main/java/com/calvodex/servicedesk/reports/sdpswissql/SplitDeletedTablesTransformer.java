package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Transformer class to search for Requester, Technician & CIId columns and replace columns to the corresponding UDF tables or vice versa
 *
 */
public class SplitDeletedTablesTransformer extends QueryTransformer {

    //To indicate if any altered column is present
    private boolean containsAlteredColumn = false;

    //To indicate if any moved column present
    private boolean containsMovedColumn = false;

    private static final String REQUESTER = "Requester"; //NO I18N
    private static final String TECHNICIAN = "Technician"; //NO I18N
    private static final String USER_ADDITIONAL_FIELDS = "UserAdditionalFields"; //NO I18N
    private static final String PORTAL_USERS = "PortalUsers"; //NO I18N
    private static final String USER_ID = "UserId"; //NO I18N
    private static final String CI_ID = "CiId"; //NO I18N
    private static final String INSTANCE_ID = "Instance_Id"; //NO I18N
    private static final String ALTERED_COLUMN = "altered_column"; //NO I18N
    private static final String MOVED_COLUMN = "moved_column"; //NO I18N
    private static final String JOIN_TABLE = "join_table"; //NO I18N
    /**
     * SPLIT_TABLE_MAP must stay declared before the maps read from it. Static fields initialise in
     * textual order, so otherwise those lookups would run on a null map and class loading would
     * fail. These constants must match the keys used in splitTableList; "table" has no constant.
     */
    private static final String JOIN_COLUMN = "join_column"; //NO I18N

    /**
     * TO store all the split tables and columns for table Ex: { Requester=UserAdditionalFields, Technician=UserAdditionalFields }
     */
    private static final TreeMap<String, TreeMap<String, String>> SPLIT_TABLE_MAP = splitTableList();

    /**
     * TO store split tables list eg: {Requester=UserAdditionalFields, Technician=UserAdditionalFields}
     */
    private static final TreeMap<String, String> TABLE_MAP = SPLIT_TABLE_MAP.get("table"); //NO I18N

    /**
     * To store split columns list read from the UDF file
     */
    private static final TreeMap<String, String> ALTERED_COLUMN_MAP = SPLIT_TABLE_MAP.get(ALTERED_COLUMN);

    /**
     * TO store all moved columns eg: CIId
     */
    private static final TreeMap<String, String> MOVED_COLUMN_MAP = SPLIT_TABLE_MAP.get(MOVED_COLUMN);

    /**
     * To store new tables to be added in join
     */
    private static final TreeMap<String, String> JOIN_TABLE_MAP = SPLIT_TABLE_MAP.get(JOIN_TABLE);

    /**
     * To store the join column values that will be used in Join criteria
     */
    private static final TreeMap<String, String> JOIN_COLUMN_MAP = SPLIT_TABLE_MAP.get(JOIN_COLUMN);

    public SplitDeletedTablesTransformer(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    /**
     * Method used to transform the Query columns that are moved to New tables
     *
     * @param selectQueryStatement The Original Query
     * @return status of transformation. Returns true if any transformation take place.
     */
    public static boolean transformSplitTables(SelectQueryStatement selectQueryStatement) {

        SplitDeletedTablesTransformer splitTableTransformerObj = new SplitDeletedTablesTransformer(selectQueryStatement);

        // Reads the flag straight after construction, so it reflects only work done during
        // construction.
        return splitTableTransformerObj.isReplacementNeeded;
    }

    /**
     * Method that generates the actual transformation at the UDF level
     *
     * @param column the column Object that must be transformed
     */
    @Override
    public void transformQuery(TableColumn column) {
        if (column != null) {

            String columnName = removeQuotes(column.getColumnName()); // get the column name Ex: DESCRIPTION
            String aliasName = column.getTableName(); // get table Alias name Ex: WTU

            if (aliasName != null) {
                // A quoted alias such as "WTU" is looked up unquoted, and any alias derived from
                // it is quoted again.
                boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);

                if (containsDoubleQuotes) {
                    aliasName = removeQuotes(aliasName);
                }

                //Contains Table name Ex: WorkOrderToUser
                String tableName = aliasMap.get(aliasName);

                //Checking if the alias refers to a known table
                if (tableName != null) {

                    //Returning the UDF table name if the table is a split table
                    String newTableName = TABLE_MAP.get(tableName);

                    if (newTableName != null) {

                        //Returning the columns of UDF table when the current query has columns same of UDF tables
                        String newAlteredColumnName = ALTERED_COLUMN_MAP.get(columnName);

                        //Contains UDF table References
                        if (newAlteredColumnName != null) {

                            //Sets the replacement to be true
                            isReplacementNeeded = true;
                            // Altered columns take precedence. A moved column is only checked when
                            // the name is not in ALTERED_COLUMN_MAP.
                            containsAlteredColumn = true;

                            //Adding UserAdditionalFields with the actual Alias(Ex, (WTU + UserAdditionalFields))
                            String newAliasName = aliasName + newTableName;

                            // This alias, for example WTU becoming WTUUserAdditionalFields, must
                            // equal the one the FROM rewrite gives the added join table, so both
                            // places build it the same way.
                            if (containsDoubleQuotes) {
                                newAliasName = addDoubleQuotes(newAliasName);
                            }

                            column.setTableName(newAliasName);
                            column.setColumnName(newAlteredColumnName);
                        } else {

                            //Returning the moved Columns (CIId)
                            String newMovedColumn = MOVED_COLUMN_MAP.get(columnName);

                            //Setting the moved column name
                            if (newMovedColumn != null) {
                                // A moved column keeps its table alias. With the only entry
                                // mapping CiId to itself, the visible effect is the name written
                                // in that casing plus the flags being set.
                                containsMovedColumn = true;
                                isReplacementNeeded = true;

                                column.setColumnName(newMovedColumn);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Method to parse the tables that were used in the old query and join them back with UDF table
     *
     * @param fromClause The tables Order for the Query
     */
    @Override
    public void transformQuery(FromClause fromClause) {

        //Aborting the current process is null
        if (fromClause != null) {

            //Getting all the tables available in the query
            Vector vFromItemList = fromClause.getFromItemList();

            for (int i = 0; i < vFromItemList.size(); i++) {
                Object fromObject = vFromItemList.get(i);

                //Returning only if the current object is an instance of FromTable Object
                if (fromObject instanceof FromTable) {

                    FromTable fromTable = (FromTable) fromObject;

                    Object tableNameObject = fromTable.getTableName();

                    //Entering only under when the tableName is an instance of String Object Ex: {UserInfo, WorkOrderToUser, etc.}
                    if (tableNameObject instanceof String) {

                        //Escaping if there are no column changes
                        if (containsMovedColumn || containsAlteredColumn) {

                            // Runs only after a column rewrite has set one of the flags, so
                            // columns must be visited before the FROM clause. After that, every
                            // aliased Requester or Technician table is rewritten, whether or not
                            // its own columns changed.
                            String aliasName = fromTable.getAliasName();

                            // A table without an alias is never rewritten.
                            if (aliasName != null) {
                                boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);

                                if (containsDoubleQuotes) {
                                    aliasName = removeQuotes(aliasName);
                                }

                                String tableName = removeQuotes((String) tableNameObject);

                                //Returning the UDF table name if the table is a split table
                                String newTableName = TABLE_MAP.get(tableName);

                                // The split table is renamed to its join table (PortalUsers) and
                                // keeps its original alias.
                                if (newTableName != null) {

                                    //Returning the table joined with the UDF table Ex: PortalUsers
                                    String joinTableName = JOIN_TABLE_MAP.get(newTableName);

                                    //Replacing the table with its join table
                                    fromTable.setTableName(joinTableName);

                                    //Continue only if UDF tables are referenced
                                    if (joinTableName != null) {

                                        //Adding UserAdditionalFields -> Selected Tables (Requester, Technician & UserAdditionalFields)
                                        String newAlias = aliasName + newTableName;

                                        if (containsDoubleQuotes) {
                                            newAlias = addDoubleQuotes(newAlias);
                                        }

                                        // Only the first key in case-insensitive order is used, so
                                        // any further JOIN_COLUMN_MAP entries would be ignored.
                                        String leftJoinColumn = JOIN_COLUMN_MAP.firstKey();

                                        //Adding join with the UDF table right after the current table and skipping it
                                        i++;
                                        // Inserted right after the current table, and the loop
                                        // skips it. Example: Requester R at index 0 stays at 0 as
                                        // PortalUsers R, and UserAdditionalFields aliased
                                        // RUserAdditionalFields is added at 1, joined using
                                        // Instance_Id and UserId.
                                        vFromItemList.add(i, createNewJoinTable(newTableName, newAlias, newAlias, aliasName, leftJoinColumn, JOIN_COLUMN_MAP.get(leftJoinColumn)));
                                    }
                                }
                            }

                        }
                    } else {

                        //Scanning Subqueries if any tables to be replaced accordingly
                        transformQuery(tableNameObject);
                    }

                    //Transforming the join expressions
                    transformQuery(fromTable.getJoinExpression());
                }
            }
        }
    }

    /**
     * Method used to store all the split table configuration
     *
     * @return Map object containing the all the configuration as Map. Below is how the cofiguration Map look-like
     *
     * <pre>
     * {table={Requester=UserAdditionalFields, Technician=UserAdditionalFields}, join_column={Instance_Id=UserId}, join_table={UserAdditionalFields=PortalUsers},
     * 	altered_column={...}, moved_column={CiId=CiId}}
     * </pre>
     *
     */
    static TreeMap<String, TreeMap<String, String>> splitTableList() {

        //The map that will be returned
        TreeMap<String, TreeMap<String, String>> tableConfigurationMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        //The split table and its UDF table
        TreeMap<String, String> tableNameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        /*********************************************** Table Name Map *****************************************/

        tableNameMap.put("Requester", "UserAdditionalFields");
        tableNameMap.put("Technician", "UserAdditionalFields");

        /*********************************************** Join Table Map *****************************************/

        //table name and join table
        TreeMap<String, String> joinTableNameMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        //UserAdditionalFields joined with PortalUsers
        joinTableNameMap.put("UserAdditionalFields", "PortalUsers");


        /*********************************************** Join Column Map *****************************************/

        //Table column and join column
        TreeMap<String, String> joinTableColumnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        //Instance_Id = UserId
        joinTableColumnMap.put("Instance_Id", "UserId");

        /*********************************************** Column Variation Map *****************************************/

        TreeMap<String, String> columnVariationMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        // The only moved column, mapped to the same name.
        columnVariationMap.put("CiId", "CiId");

        //Returing all the configuration as Map
        tableConfigurationMap.put("table", tableNameMap);
        // The altered columns come from readFromUDFFile; every other entry is fixed in this
        // method.
        tableConfigurationMap.put("altered_column", readFromUDFFile());
        tableConfigurationMap.put("moved_column", columnVariationMap);
        tableConfigurationMap.put("join_table", joinTableNameMap);
        tableConfigurationMap.put("join_column", joinTableColumnMap);

        return tableConfigurationMap;
    }
}
