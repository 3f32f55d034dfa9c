package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class is used to modify the value of a column present in a WHERE clause of the child query,
 * when the stored values of that column have been changed.
 */
public class WhereExpressionValueReplacer extends QueryTransformer {
    
    private TreeMap<String, TreeMap<String, TreeMap<String, ArrayList<String>>>> modifiedValueDataType; //Contains the old and new Data type of a column's value
    private TreeMap<String, TreeMap<String, TreeMap<String, String>>> modifiedColumnValues; //Contains the old and modified value of the column
    private TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>> joinTableMap; //Contains a join list of the column
    private TreeMap<String, TreeMap<String, TreeMap<String, String>>> transformedColumns; //Contains the key-value map of the modified columns

    /**
     * initTransform is the entry point; it reads the flag right after construction.
     */
    protected WhereExpressionValueReplacer(SelectQueryStatement queryStatement) {
        super(queryStatement);
    }

    /**
     * Transforms the given query and returns whether replacement is needed or not.
     *
     * @param queryStatement the query to transform
     * @return true if transformation is needed, otherwise false
     */
    public static boolean initTransform(SelectQueryStatement queryStatement) {
        WhereExpressionValueReplacer whereExpressionReplacer = new WhereExpressionValueReplacer(queryStatement);
        return whereExpressionReplacer.isReplacementNeeded;
    }

    /**
     * Responsible for initializing the map values
     */
    @Override
    public void preProcess() {
        // Both value maps must be filled before any WHERE item is checked, because
        // checkForModifiedCriteria reads them without creating them.
        initWhereExpression();
        initModifiedColumnValues();
        initJoinTables();
    }

    /**
     * This method is used to modify the value present in the WHERE clause, if the particular column value is modified.
     * If the provided value in the child query is not present in the modifiedColumnValues map, then no replacement will happen.
     *
     * @param whereItem the WhereItem object which contains information of a column
     */
    @Override
    public void transformQuery(WhereItem whereItem) {
        if (whereItem != null) {
            WhereColumn leftWhereColumn = whereItem.getLeftWhereExp(); //Contains the table and column name
            WhereColumn rightWhereColumn = whereItem.getRightWhereExp(); //Contains the provided value for the column
            checkForModifiedCriteria(leftWhereColumn, rightWhereColumn, whereItem.getOperator()); //Check the value if it is present in the modifiedColumnValues map
            // Subqueries on the right side get the same value rewrite.
            newInstance(whereItem.getRightWhereSubQuery()); //If there is subquery, then check it again
        }
    }

    /**
     * This method checks whether a particular column has modified values and replaces the provided values
     * of the column with the new values, if they are present in the modifiedColumnValues map.
     *
     * @param leftWhereColumn column information of a particular table
     * @param rightWhereColumn provided value for a column
     * @param operator operator which used to compare the column with the provided value
     */
    private void checkForModifiedCriteria(WhereColumn leftWhereColumn, WhereColumn rightWhereColumn, String operator) {
        final String EQUAL = "=";
        final String IN = "IN";
        TableColumn modifiedColumn = null;
        if (leftWhereColumn != null && rightWhereColumn != null && operator != null) {
            boolean isModifiedColumn = false;
            Vector leftWhereColumnExpression = leftWhereColumn.getColumnExpression(); //column information of a particular table
            Vector rightWhereColumnExpression = rightWhereColumn.getColumnExpression(); //provided value for a column
            // Only a left side that is a single column, such as h.OPERATION, is checked for
            // modified values. Any other shape is transformed as a whole.
            if (leftWhereColumnExpression != null && leftWhereColumnExpression.size() == 1) {
                Object columnObject = leftWhereColumnExpression.get(0);
                if (columnObject instanceof TableColumn) { //used to get the TableColumn object from the columnExpression vector
                    TableColumn tableColumn = (TableColumn) columnObject;
                    isModifiedColumn = isModifiedValueColumn(tableColumn);  //checks for the column if it is present in modifiedValueDataType
                    if (isModifiedColumn) {
                        modifiedColumn = tableColumn;
                    }
                }
            } else { //if the left expression is not a single item, then transform it as a whole
                transformQuery(leftWhereColumnExpression);
            }
            if (isModifiedColumn) { 
                String columnName = modifiedColumn.getColumnName(); //getting the columnName
                String aliasName = modifiedColumn.getTableName(); //getting the table name
                aliasName = removeQuotes(aliasName); //remove the unwanted quotes
                String tableName = aliasMap.get(aliasName == null ? "" : aliasName); //using alias name to get table name
                tableName = removeQuotes(tableName); //removes unwanted quotes
                // Values are rewritten only for = and IN; comparisons with other operators keep
                // their values.
                if (operator.equalsIgnoreCase(EQUAL) || operator.equalsIgnoreCase(IN)) { //checks for the operator if it of type equals or IN
                    TreeMap<String, String> modifiedValueMap = modifiedColumnValues.get(tableName).get(columnName); //sets the old and modified value
                    // Only String items on the right side are considered; other items are skipped.
                    for (int index = 0; index < rightWhereColumnExpression.size(); index++) { //for through the provided value vector
                        Object object = rightWhereColumnExpression.get(index); //the value which is in the query
                        if (object instanceof String) {
                            String value = (String) object;
                            String oldDataType = null;
                            String newDataType = null;
                            //check for the modifiedValueDataType having the mapping for particular value
                            if (modifiedValueMap != null && modifiedValueDataType.keySet().stream().anyMatch(tableName::equalsIgnoreCase)) {
                                TreeMap<String, TreeMap<String, ArrayList<String>>> modifiedColumnDataType = modifiedValueDataType.get(tableName);
                                if (modifiedColumnDataType.keySet().stream().anyMatch(columnName::equalsIgnoreCase)) {
                                    TreeMap<String, ArrayList<String>> columnModifiedDataType = modifiedColumnDataType.get(columnName);
                                    // Value keys are matched after stripping single quotes and
                                    // ignoring case, so '1' and 1 both find the entry for 1.
                                    if (columnModifiedDataType.keySet().stream().anyMatch(removeSingleQuotes(value)::equalsIgnoreCase)) {
                                        ArrayList<String> dataTypes = columnModifiedDataType.get(removeSingleQuotes(value));
                                        oldDataType = dataTypes.get(0);
                                        newDataType = dataTypes.get(1);
                                    }
                                }
                            }
                            if (oldDataType != null && newDataType != null) { //store the new value in particular index of the rightWhereColumnExpression
                                // A former integer code becomes a quoted string, for example
                                // OPERATION = 1 becomes OPERATION = 'add'. For IN, the quoted
                                // value is wrapped in a new WhereColumn.
                                if (oldDataType.equals(Integer.class.getName())) {
                                    if (StringUtil.isNumeric(value)) {
                                        value = value.trim();
                                        if (modifiedValueMap.keySet().stream().anyMatch(value::equalsIgnoreCase)) {
                                            String newValue = modifiedValueMap.get(value);
                                            if (newDataType.equals(String.class.getName())) {
                                                if (operator.equalsIgnoreCase(IN)) {
                                                    rightWhereColumnExpression.set(index, constructWhereColumn(getExpressionVector(addSingleQuotes(newValue))));
                                                } else {
                                                    rightWhereColumnExpression.set(index, addSingleQuotes(newValue));
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A string value is trimmed and unquoted before lookup, so
                                    // 'insert' becomes 'add'. The map ignores case, so 'INSERT'
                                    // matches too.
                                    value = removeSingleQuotes(value.trim());
                                    modifiedValueMap.keySet().stream().anyMatch(value::equalsIgnoreCase);
                                    String newValue = modifiedValueMap.get(value);
                                    if (newDataType.equals(String.class.getName())) {
                                        if (operator.equalsIgnoreCase(IN)) {
                                            rightWhereColumnExpression.set(index, constructWhereColumn(getExpressionVector(addSingleQuotes(newValue))));
                                        } else {
                                            rightWhereColumnExpression.set(index, addSingleQuotes(newValue));
                                        }
                                    } else {
                                        rightWhereColumnExpression.set(index, addSingleQuotes(newValue));
                                    }
                                }
                            }
                        }
                    }
                }
                // The flag is set for any comparison on a listed column, whether or not a value
                // was rewritten.
                isReplacementNeeded = true; //true means it needs transformation because the column is present in modifiedValueDataType map.
            }
        }
    }

    /**
     * This method is responsible to check whether the columns value is modified or not. It also stores the column
     * present in child query in the transformedColumns map
     *
     * @param tableColumn the TableColumn object, which contains the column information
     * @return true if the column value is modified, otherwise false
     */
    private boolean isModifiedValueColumn(TableColumn tableColumn) {
        boolean isModifiedColumn = false;
        if (tableColumn != null) {
            String aliasName = tableColumn.getTableName();
            String columnName = tableColumn.getColumnName();
            aliasName = removeQuotes(aliasName);
            // A column without a qualifier is looked up in aliasMap under an empty alias.
            if (aliasName == null) {
                aliasName = "";
            }
            String tableName = aliasMap.get(aliasName);
            if (tableName != null && modifiedValueDataType != null && !modifiedValueDataType.isEmpty()) {
                if (modifiedValueDataType.keySet().stream().anyMatch(tableName::equalsIgnoreCase)) {
                    TreeMap<String, TreeMap<String, ArrayList<String>>> columnMap = modifiedValueDataType.get(tableName);
                    isModifiedColumn = columnMap.keySet().stream().anyMatch(columnName::equalsIgnoreCase);
                }
            }
            if (isModifiedColumn) {
                isReplacementNeeded = true;
                // transformedColumns records table, then alias, then column mapped to its alias,
                // and is created on first use. For example, h.OPERATION with h on
                // CMDBModuleHistory gives {CMDBModuleHistory: {h: {OPERATION: h}}}. A column
                // already recorded is kept as it is.
                if (transformedColumns != null) {
                    if (transformedColumns.keySet().stream().anyMatch(tableName::equalsIgnoreCase)) {
                        // This local aliasMap shadows the inherited alias map; it holds the alias
                        // entries of transformedColumns.
                        TreeMap<String, TreeMap<String, String>> aliasMap = transformedColumns.get(tableName);
                        if (aliasMap.keySet().stream().anyMatch(aliasName::equalsIgnoreCase)) {
                            TreeMap<String, String> columns = aliasMap.get(aliasName);
                            if (!columns.keySet().stream().anyMatch(columnName::equalsIgnoreCase)) {
                                columns.put(columnName, aliasName);
                            }
                        } else {
                            TreeMap<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                            columns.put(columnName, aliasName);
                            aliasMap.put(aliasName, columns);
                        }
                    } else {
                        TreeMap<String, TreeMap<String, String>> aliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        TreeMap<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                        columns.put(columnName, aliasName);
                        aliasMap.put(aliasName, columns);
                        transformedColumns.put(tableName, aliasMap);
                    }
                } else {
                    transformedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    TreeMap<String, TreeMap<String, String>> aliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    TreeMap<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    columns.put(columnName, aliasName);
                    aliasMap.put(aliasName, columns);
                    transformedColumns.put(tableName, aliasMap);
                }
            }
        }
        return isModifiedColumn;
    }

    /**
     * This method consists of the column details, which has to modify the provided value present in the query.
     */
    private void initWhereExpression() {
        //modifiedValueDataType -> tableName, columnName, value, dataType(old, new)
        modifiedValueDataType = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, TreeMap<String, ArrayList<String>>> columnTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, ArrayList<String>> valueDataTypeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Index 0 holds the old type and index 1 the new one, compared by class name such as
        // java.lang.Integer. The values "1" and "2" share this same list.
        ArrayList<String> dataType = new ArrayList<>();
        dataType.add(Integer.class.getName());
        dataType.add(String.class.getName());
        valueDataTypeMap.put("1", dataType);
        valueDataTypeMap.put("2", dataType);
        dataType = new ArrayList<>();
        dataType.add(String.class.getName());
        dataType.add(String.class.getName());
        valueDataTypeMap.put("insert", dataType);
        columnTreeMap.put("OPERATION", valueDataTypeMap);
        modifiedValueDataType.put("CMDBModuleHistory", columnTreeMap);
    }

    /**
     * This method consists of column details if the old value is modified to the new Value.
     */
    private void initModifiedColumnValues() {
        //modifiedColumnValues -> tableName, columnName, <old value, new value>
        modifiedColumnValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Maps old value to new value per table and column. A value is rewritten only when it also
        // has an entry in modifiedValueDataType.
        TreeMap<String, TreeMap<String, String>> columnValueMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, String> modifiedValue = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        modifiedValue.put("1", "add");
        modifiedValue.put("2", "edit");
        modifiedValue.put("insert", "add");
        columnValueMap.put("OPERATION", modifiedValue);
        modifiedColumnValues.put("CMDBModuleHistory", columnValueMap);
    }

    /**
     * This method consists of the QueryJoinCriteria objects needed to join a column's table with another table.
     */
    private void initJoinTables() {
        //joinTableMap -> tableName, columnName, criteriaList
        joinTableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TreeMap<String, ArrayList<QueryJoinCriteria>> columnJoinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<QueryJoinCriteria> joinCriteria = new ArrayList<>();
        // Describes a LEFT JOIN of CMDBModuleHistory on HISTORYID, stored under
        // CMDBModuleHistoryDiff and its OPERATION column.
        QueryJoinCriteria queryJoinCriteria = new QueryJoinCriteria();
        queryJoinCriteria.setJoinType("LEFT JOIN");
        queryJoinCriteria.setJoinTableName("CMDBModuleHistory");
        queryJoinCriteria.addParentCondition("CMDBModuleHistoryDiff", "HISTORYID", "CMDBModuleHistory", "HISTORYID", "=", "AND");
        joinCriteria.add(queryJoinCriteria);
        columnJoinMap.put("OPERATION", joinCriteria);
        joinTableMap.put("CMDBModuleHistoryDiff", columnJoinMap);
    }
}
