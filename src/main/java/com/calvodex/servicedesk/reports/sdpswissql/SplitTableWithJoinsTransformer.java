package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;
import java.util.Vector;

/**
 * <p>
 * SplitTableWithJoinsTransformer class rewrites queries that use columns moved out of the "People" table.
 * A moved column is pointed at the "UserAdditionalFields" table, and the "PortalUsers" and "UserAdditionalFields"
 * tables are joined next to the "People" table in the FROM clause.
 * <p>
 */

public class SplitTableWithJoinsTransformer extends QueryTransformer {

    public SplitTableWithJoinsTransformer(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    //Indicates whether any columns are moved from the "People" table to "PortalUsers" and "UserAdditionalFields" tables,
    //if it is true, then the tables name "PortalUsers" and "UserAdditionalFields" will be added in the query.
    private boolean isMovedColumnPresent = false;

    //Maps the old column names of the "People" table to their new column names.
    private static TreeMap<String, String> udf;
    private static final String PEOPLE = "People";
    private static final String PORTAL_USERS = "PortalUsers";
    private static final String USER_ADDITIONAL_FIELDS = "UserAdditionalFields";
    private static final String CI_ID = "CiId";
    private static final String USER_ID = "UserId";
    private static final String INSTANCE_ID = "Instance_Id";

    /**
     * Transforms the given query and returns whether replacement is needed or not.
     *
     * @param queryStatement contains the child query
     * @return true if transformation is needed, otherwise false
     */
    public static boolean transformSplitTable(SelectQueryStatement queryStatement) {
        // The transformer is not used after construction, so whatever the superclass constructor
        // runs decides the returned flag.
        SplitTableWithJoinsTransformer transformer = new SplitTableWithJoinsTransformer(queryStatement);
        return transformer.isReplacementNeeded;
    }

    /**
     * This method is used to update the table and column name of a moved column of the "People" table.
     *
     * @param tableColumn the TableColumn object
     */
    @Override
    public void transformQuery(TableColumn tableColumn) {
        String aliasName = tableColumn.getTableName(); //Contains the alias name of the table extracted from the child query.
        if (aliasName != null) {
            boolean isQuoted = containsDoubleQuotes(aliasName);
            if (isQuoted) {
                aliasName = removeQuotes(aliasName);
            }
            String tableName = aliasMap.get(aliasName); //Contains the table name of the corresponding alias name
            //If the original table name is "People" table, then get the corresponding column name as per the transformation.
            if (equalsIgnoreQuotes(PEOPLE, tableName)) {
                String columnName = removeQuotes(tableColumn.getColumnName());
                // udf maps a moved People column to its new name and gives null for any other
                // column, which leaves that column untouched.
                columnName = udf.get(columnName);
                if (columnName != null) { //Whether the column name is present in the moved column names or not.
                    isMovedColumnPresent = true; //This column is moved.
                    isReplacementNeeded = true; //There is an value present in the map, so replacement is needed.
                    tableColumn.setColumnName(columnName); //Set the new column name
                    // This alias must match the one the FROM pass builds for the joined table. For
                    // example, alias p gives pUserAdditionalFields, and a quoted "p" gives
                    // "pUserAdditionalFields".
                    String ALIAS_NAME = aliasName + USER_ADDITIONAL_FIELDS; //UserAdditionalFields is the new table name where the moved values resides.
                    if (isQuoted) { //If the previous table name contains any qualifier, then the new name also has to be qualified.
                        ALIAS_NAME = addDoubleQuotes(ALIAS_NAME);
                    }
                    tableColumn.setTableName(ALIAS_NAME); //Set the new alias name to the new column name.
                }
            }
        }
    }

    /**
     * This method is used to add the tables "PortalUsers" and "UserAdditionalFields" in the FROM clause
     * after the "People" table.
     *
     * @param from the FromClause object
     */
    @Override
    public void transformQuery(FromClause from) {
        //If there is No modified columns, then no need to proceed further.
        if (isMovedColumnPresent && from != null) {
            // isMovedColumnPresent is set only by the TableColumn overload. So joins are added
            // only if this query's columns were visited before its FROM clause.
            Vector fromItemList = from.getFromItemList();
            // size() is read on every pass, so the loop also covers the items it inserts. The
            // pre-increments step past each inserted table so it is not examined again.
            for (int i = 0; i < fromItemList.size(); i++) {
                Object fromItem = fromItemList.get(i);
                if (fromItem instanceof FromTable) {
                    FromTable fromTable = (FromTable) fromItem;
                    Object tableName = fromTable.getTableName();
                    if (tableName instanceof String) {
                        String name = removeQuotes((String) tableName);
                        //If the table name is "People" table, then add the "PortalUsers" and "UserAdditionalFields" tables after it.
                        if (equalsIgnoreQuotes(PEOPLE, name)) {
                            String aliasName = fromTable.getAliasName(); //Contains the alias name present in the child query
                            // The new aliases are built from the People alias, so a People table
                            // without an alias gets no joins.
                            if (aliasName != null) {
                                boolean createAlias = containsDoubleQuotes(aliasName);
                                if (createAlias) { //If the People table name has qualifier, then the others also has the qualifier.
                                    aliasName = removeQuotes(aliasName);
                                }
                                String ALIAS_NAME = aliasName + PORTAL_USERS; //PortalUsers is the new table name while joining with the People table.
                                if (createAlias) { //If the People table name has qualifier, then the others also has the qualifier.
                                    ALIAS_NAME = addDoubleQuotes(ALIAS_NAME);
                                }
                                // PortalUsers goes straight after People and is linked to the
                                // People alias using CiId.
                                fromItem = createNewJoinTable(PORTAL_USERS, ALIAS_NAME, ALIAS_NAME, aliasName, CI_ID, CI_ID);
                                fromItemList.add(++i, fromItem); //Insert the PortalUsers table in the FROM clause

                                ALIAS_NAME = aliasName + USER_ADDITIONAL_FIELDS; //UserAdditionalFields is the new table name where the moved values resides.
                                if (createAlias) { //If the People table name has qualifier, then the others also has the qualifier.
                                    ALIAS_NAME = addDoubleQuotes(ALIAS_NAME);
                                }
                                // UserAdditionalFields is linked to the PortalUsers alias, using
                                // Instance_Id against UserId. It must come after PortalUsers
                                // because it refers to that alias.
                                fromItem = createNewJoinTable(USER_ADDITIONAL_FIELDS, ALIAS_NAME, ALIAS_NAME, aliasName + PORTAL_USERS, INSTANCE_ID, USER_ID);
                                fromItemList.add(++i, fromItem); //Insert the UserAdditionalFields table in the FROM clause
                            }
                        }
                    } else {
                        // A table item that is not a plain name, such as a derived table, is
                        // rewritten recursively.
                        transformQuery(fromItem);
                    }
                    transformQuery(fromTable.getJoinExpression());
                }
            }
        }
    }

    /**
     * Reads and stores the moved column names.
     */
    @Override
    public void preProcess() {
        // udf is static, so every instance shares the map loaded by the latest preProcess.
        udf = readFromUDFFile();
    }
}
