/*
 * Walks a SwisSQL SelectQueryStatement tree and gives subclasses hooks to rewrite its nodes, with
 * static builders for the join tables, conditions and column references those rewrites insert. All
 * the work runs inside the constructor: it collects an alias map, resets transformedAliasMap,
 * calls preProcess, visits each FROM table's join conditions, walks the whole statement through
 * the overloaded transformQuery methods, and ends with postProcess. The Object overload routes
 * each child node to its typed overload by runtime type, and nested SELECTs go to newInstance,
 * which builds a fresh transformer of the same class and ORs its isReplacementNeeded into the
 * parent's. Nodes added by a rewrite can be tagged with TRANSFORMATION_FLAG as a comment, so
 * isTransformedColumn, isTransformedColumnPresent and getJoinColumn can find them, and
 * removeCommentClause strips the tags again. A shared, lazily loaded map from a JSON file is
 * available through readFromUDFFile.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.CommentClass;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.HavingStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderItem;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueryTransformer {
    /**
     * Comment text that marks a TableColumn or FromTable as produced by a transformation; it is
     * this class's fully qualified name followed by _Transformed, so it is the same for every
     * subclass.
     */
    protected static final String TRANSFORMATION_FLAG = QueryTransformer.class.getName() + "_Transformed";
    /**
     * Read as alias name to table name: getNewTableAlias counts table names among the values and
     * checks candidate aliases against the keys. Filled in the constructor from an
     * AliasMapCollector, except when this object is itself an AliasMapCollector.
     */
    public TreeMap<String, String> aliasMap;
    public final SelectQueryStatement statement;
    /**
     * Built once when the class loads, by appending the file name straight to the log directory
     * from SDDataManager with no separator added.
     */
    private final static String UDF_FILE_PATH = SDDataManager.getInstance().getLogDir() + "UserAdditionalFields.json";
    /**
     * Cache shared by all instances; null until the first readFromUDFFile call, and never rebuilt
     * after that.
     */
    private static TreeMap<String, String> udf = null;
    protected static final String TABLE = "table";
    protected static final String COLUMN = "column";
    /**
     * Set by subclasses; newInstance ORs each child transformer's value into the parent's, so a
     * true found in any sub-query reaches the outer transformer.
     */
    protected boolean isReplacementNeeded = false;
    protected boolean isMultipleAliasMissing = false;
    /**
     * Case-insensitive on the outer key; getNewTableAlias returns cached entries from it and also
     * avoids every alias stored in the inner maps.
     */
    public TreeMap<String, TreeMap<String, String>> transformedAliasMap; //outerKey specifies aliasName, inner key : tableName, value:newTableName (deletedObj_alias_1)
    /**
     * SQL keywords and operators kept as text for building or matching query nodes;
     * createNewJoinTable uses LEFT_JOIN and EQUAL.
     */
    protected static final String JOIN = "JOIN";
    protected static final String LEFT_JOIN = "LEFT JOIN";
    protected static final String NULL = "NULL";
    protected static final String IS = "IS";
    protected static final String EQUAL = "=";
    protected static final String AND = "AND";
    protected static final String OR = "OR";
    protected static final String CASE = "CASE";
    protected static final String ELSE = "ELSE";
    protected static final String END = "END";
    protected static final String WHEN = "WHEN";
    protected static final String THEN = "THEN";
    protected static final String IN = "IN";
    protected static final String ON = "ON";

    /**
     * Transforms a nested SELECT with a new instance of the runtime class, found by reflection
     * through a public constructor taking one SelectQueryStatement; since the constructor does all
     * the work, creating the child is the whole transformation. If the lookup or construction
     * throws, the exception is dropped and the sub-query is left as it was. A null statement does
     * nothing.
     */
    protected void newInstance(SelectQueryStatement statement) {
        if (statement != null) {
            try {
                boolean replacementNeededFlag = this.isReplacementNeeded;
                // sub queries are transformed by a fresh instance of the same transformer class
                QueryTransformer child = this.getClass().getConstructor(SelectQueryStatement.class).newInstance(statement);
                // Boolean OR, so the parent's flag can only turn on here, never off.
                this.isReplacementNeeded = replacementNeededFlag | child.isReplacementNeeded;
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ignored){
            }
        }
    }

    /**
     * Runs the whole transformation, so a subclass's overrides are called before that subclass's
     * own field initializers and constructor body have run; hooks must not depend on subclass
     * fields. AliasMapCollector objects skip initAliasMap, because that method constructs an
     * AliasMapCollector. Join expressions are walked by initJoinExpressions and again when
     * transformQuery reaches the FROM clause, so overrides must cope with seeing join conditions
     * twice.
     */
    protected QueryTransformer(SelectQueryStatement statement) {
        this.statement = statement;
        if(!(this instanceof AliasMapCollector)){
            initAliasMap();
        }
        // Set here and reset again by the default preProcess, so a subclass that overrides
        // preProcess still starts with an empty map.
        transformedAliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        preProcess();
        initJoinExpressions();
        transformQuery(statement);
        postProcess();

    }

    /**
     * Visits the clauses in this order: select list, WHERE, ORDER BY, GROUP BY, FROM, set
     * operator, HAVING; each overload ignores null, so absent clauses are skipped.
     */
    public void transformQuery(SelectQueryStatement statement) {
        if (statement != null) {
            transformQuery(statement.getSelectStatement());
            transformQuery(statement.getWhereExpression());
            transformQuery(statement.getOrderByStatement());
            transformQuery(statement.getGroupByStatement());
            transformQuery(statement.getFromClause());
            transformQuery(statement.getSetOperatorClause());
            transformQuery(statement.getHavingStatement());
        }
    }

    public void transformQuery(SelectStatement statement) {
        if(statement != null) {
            transformQuery(statement.getSelectItemList());
        }
    }

    public void transformQuery(SelectColumn selectColumn) {
        if(selectColumn != null) {
            transformQuery(selectColumn.getColumnExpression());
        }
    }

    /**
     * Leaf hook with no default work; subclasses override it to rewrite column references, which
     * reach it through the Object dispatcher from select lists, conditions, function arguments and
     * other expression vectors.
     */
    public void transformQuery(TableColumn tableColumn) {
    }

    /**
     * Visits the WHEN branches, the ELSE value, the CASE operand and any attached function call,
     * in that order.
     */
    public void transformQuery(CaseStatement caseStatement) {
        if(caseStatement != null) {
            transformQuery(caseStatement.getWhenClauseList());
            transformQuery(caseStatement.getElseStatement());
            transformQuery(caseStatement.getCaseCondition());
            transformQuery(caseStatement.getFunctionCall());
        }
    }

    public void transformQuery(WhenStatement whenStatement) {
        if(whenStatement != null) {
            transformQuery(whenStatement.getThenStatement());
            transformQuery(whenStatement.getWhenCondition());
        }
    }

    public void transformQuery(FromClause fromClause) {
        if (fromClause != null) {
            transformQuery(fromClause.getFromItemList());
        }
    }

    /**
     * The table name goes through the Object dispatcher: a plain name string matches no branch and
     * is ignored, while a derived table held as a SelectQueryStatement is transformed by a new
     * instance.
     */
    public void transformQuery(FromTable fromTable) {
        if (fromTable != null) {
            transformQuery((Object) fromTable.getTableName());
            transformQuery(fromTable.getJoinExpression());
        }
    }

    public void transformQuery(WhereExpression expression) {
        if(expression != null) {
            transformQuery(expression.getWhereItems());
        }
    }

    /**
     * Both sides are walked by this instance, but a right-side sub-query is handed to newInstance,
     * so it is transformed with its own alias map.
     */
    public void transformQuery(WhereItem whereItem) {
        if(whereItem != null){
            transformQuery(whereItem.getLeftWhereExp());
            transformQuery(whereItem.getRightWhereExp());
            newInstance(whereItem.getRightWhereSubQuery());
        }

    }

    public void transformQuery(WhereColumn whereColumn) {
        if(whereColumn != null) {
            transformQuery(whereColumn.getColumnExpression());
        }
    }

    public void transformQuery(OrderByStatement orderByStatement) {
        if(orderByStatement != null) {
            transformQuery(orderByStatement.getOrderItemList());
        }
    }

    public void transformQuery(GroupByStatement groupByStatement) {
        if(groupByStatement != null) {
            transformQuery(groupByStatement.getGroupByItemList());
        }
    }

    public void transformQuery(FunctionCalls functionCalls) {
        if(functionCalls != null) {
            transformQuery(functionCalls.getFunctionArguments());
        }
    }

    /**
     * Only the query after the set operator is reached here; it is transformed by a new instance
     * with its own alias map.
     */
    public void transformQuery(SetOperatorClause operatorClause) {
        if(operatorClause != null) {
            newInstance(operatorClause.getSelectQueryStatement());
        }
    }

    public void transformQuery(HavingStatement havingStatement) {
        if(havingStatement != null) {
            transformQuery(havingStatement.getHavingItems());
        }
    }

    public void transformQuery(OrderItem orderStatement) {
        if(orderStatement != null) {
            transformQuery(orderStatement.getOrderSpecifier());
        }
    }

    /**
     * The method reference resolves to the Object overload, so each element is dispatched by its
     * runtime type and elements such as operator strings are ignored.
     */
    public void transformQuery(Vector<?> vector) {
        if (vector != null) {
            vector.forEach(this::transformQuery);
        }
    }

    /**
     * Checks run in order and the first match wins; types not listed, including String, are
     * ignored. Being package-private and final, it is extended by overriding the typed overloads
     * rather than this dispatcher. A SelectQueryStatement found anywhere in the tree goes to
     * newInstance.
     */
    final void transformQuery(Object object) {
        if (object instanceof FromTable) transformQuery((FromTable) object);
        else if (object instanceof FromClause) transformQuery((FromClause) object);
        else if (object instanceof SelectQueryStatement) newInstance((SelectQueryStatement) object);
        else if (object instanceof FunctionCalls) transformQuery((FunctionCalls) object);
        else if (object instanceof CaseStatement) transformQuery((CaseStatement) object);
        else if (object instanceof WhenStatement) transformQuery((WhenStatement) object);
        else if (object instanceof SelectColumn) transformQuery((SelectColumn) object);
        else if (object instanceof TableColumn) transformQuery((TableColumn) object);
        else if (object instanceof WhereExpression) transformQuery((WhereExpression) object);
        else if (object instanceof WhereItem) transformQuery((WhereItem) object);
        else if (object instanceof WhereColumn) transformQuery((WhereColumn) object);
        else if (object instanceof Vector) transformQuery((Vector<?>) object);
        else if(object instanceof HavingStatement) transformQuery((HavingStatement)object);
        else if(object instanceof OrderItem) transformQuery((OrderItem)object);
        //todo add support for other classes
    }

    /**
     * Hook run after the alias map is built and before any walking; the default empties
     * transformedAliasMap.
     */
    protected void preProcess() {
        transformedAliasMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Hook run after the full walk, which includes every sub-query already transformed by a child
     * instance.
     */
    protected void postProcess() {
    }

    /**
     * Runs before the main walk, so FROM join conditions are visited ahead of the select list and
     * WHERE clause; only FromTable items are looked at.
     */
    private void initJoinExpressions(){
        FromClause fromClause = this.statement.getFromClause();
        if(fromClause != null){
            for (Object o : fromClause.getFromItemList()) {
                if (o instanceof FromTable) {
                    transformQuery(((FromTable) o).getJoinExpression());
                }
            }
        }
    }

    /**
     * Merges the collector's map into an existing aliasMap, where a collector entry replaces one
     * with the same key, or else adopts the collector's map object itself.
     */
    protected TreeMap<String, String> initAliasMap(){
        AliasMapCollector aliasMapCollector = new AliasMapCollector(this.statement);
        if(this.aliasMap != null){
            this.aliasMap.putAll(aliasMapCollector.aliasMap);
        } else {
            this.aliasMap = aliasMapCollector.aliasMap;
        }
        return this.aliasMap;
    }

    /**
     * Strips every double quote, not only outer ones: "a"."b" becomes a.b; null stays null.
     */
    static String removeQuotes(String string) {
        return string != null ? string.replace("\"","") : null;
    }

    static String removeSingleQuotes(String string) {
        return string != null ? StringUtils.replace(string,"'","") : null;
    }

    /**
     * Two nulls count as equal and one null as unequal; otherwise double quotes are removed and
     * case is ignored, so "Orders" and orders match.
     */
    static boolean equalsIgnoreQuotes(String str1, String str2) {
        return (str1 == null && str2 == null) || (str1 != null && str2 != null && removeQuotes(str1).equalsIgnoreCase(removeQuotes(str2)));
    }

    /**
     * Builds LEFT JOIN tableName aliasName ON leftTable.leftColumn = rightTable.rightColumn; the
     * join expression is a one-element vector holding a WhereExpression with a single WhereItem.
     */
    static FromTable createNewJoinTable(String tableName, String aliasName, String leftTable, String rightTable, String leftColumn, String rightColumn) {
        FromTable newJoinTable = new FromTable();
        newJoinTable.setTableName(tableName);
        newJoinTable.setAliasName(aliasName);
        newJoinTable.setJoinClause(LEFT_JOIN);
        Vector<WhereExpression> newWhereExpressionList = new Vector<>();
        WhereExpression newWhereExpression = new WhereExpression();
        Vector<WhereItem> newWhereItems = new Vector<>();
        WhereItem newWhereItem = new WhereItem();
        WhereColumn newRightWhereColumn = new WhereColumn();
        WhereColumn newLeftWhereColumn = new WhereColumn();
        Vector<TableColumn> newRightColumnExpression = new Vector<>();
        Vector<TableColumn> newLeftColumnExpression = new Vector<>();
        TableColumn newRightTableColumn = new TableColumn();
        TableColumn newLeftTableColumn = new TableColumn();
        newLeftTableColumn.setTableName(leftTable);
        newLeftTableColumn.setColumnName(leftColumn);
        newRightTableColumn.setTableName(rightTable);
        newRightTableColumn.setColumnName(rightColumn);
        newRightColumnExpression.add(newRightTableColumn);
        newLeftColumnExpression.add(newLeftTableColumn);
        newRightWhereColumn.setColumnExpression(newRightColumnExpression);
        newLeftWhereColumn.setColumnExpression(newLeftColumnExpression);
        newWhereItem.setRightWhereExp(newRightWhereColumn);
        newWhereItem.setLeftWhereExp(newLeftWhereColumn);
        newWhereItem.setOperator(EQUAL);
        newWhereItems.add(newWhereItem);
        newWhereExpression.setWhereItem(newWhereItems);
        newWhereExpressionList.add(newWhereExpression);
        newJoinTable.setJoinExpression(newWhereExpressionList);
        newJoinTable.setOnOrUsingJoin("ON");
        return newJoinTable;
    }

    /**
     * Synchronized so only the first caller loads the file and every later call returns the same
     * map. The map is assigned before reading, so a missing file yields an empty map and an error
     * leaves whatever entries were added before it; neither case is retried. Keys are compared
     * case-insensitively.
     */
    static synchronized TreeMap<String, String> readFromUDFFile () {
        if(udf == null) {
            udf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            try{
                File file = new File(UDF_FILE_PATH);
                if(file.exists()){
                    JSONObject udfJson = new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
                    for (Iterator<?> it = udfJson.keys(); it.hasNext(); ) {
                        String key = (String)it.next();
                        udf.put(key, udfJson.getString(key));
                    }
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        return udf;
    }

    /**
     * True only when the text both starts and ends with a double quote; quotes inside the text do
     * not count.
     */
    static boolean containsDoubleQuotes(String input) {
        return input != null && input.startsWith("\"") && input.endsWith("\"");
    }

    /**
     * Wraps in double quotes unless already wrapped, so Orders becomes "Orders" and "Orders" stays
     * as is; null is rejected.
     */
    static String addDoubleQuotes(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Input string cannot be null.");
        }
        return containsDoubleQuotes(value) ? value : "\"" + value + "\"";
    }

    /**
     * tableName may be null, giving an unqualified column; the column name is required.
     */
    static TableColumn constructTableColumn(String tableName, String columnName) {
        if (columnName == null || columnName.isEmpty()) {
            throw new IllegalArgumentException("Column name cannot be null or empty.");
        }

        final TableColumn newTableColumn = new TableColumn();
        newTableColumn.setTableName(tableName);
        newTableColumn.setColumnName(columnName);
        return newTableColumn;
    }

    /**
     * Returns a cached replacement when aliasName and tableName are both in transformedAliasMap;
     * otherwise derives tableName_alias_N, where N starts at the count of aliasMap values equal to
     * tableName ignoring case and rises until it clashes with no alias key and no stored
     * replacement. With {o1=Orders, o2=Orders}, Orders gives Orders_alias_2; an absent table
     * starts at _alias_0. Nothing is stored here, so repeated calls with a null aliasName give one
     * table the same name while the maps stay unchanged. aliasMap must be non-null.
     */
    protected String getNewTableAlias(String aliasName, String tableName){
        // Check if aliasName exists as a key and tableName exists as inner key
        final String ALIAS_SUFFIX = "_alias_";
        if (aliasName != null && transformedAliasMap.containsKey(aliasName)) {
            if (transformedAliasMap.get(aliasName).containsKey(tableName)) {
                return transformedAliasMap.get(aliasName).get(tableName);
            }
        }

        // Generate a new alias name in the format: tableName_alias_x
        final Collection<String> fromTableList = aliasMap.values();
        int tableOccurrence = (int) fromTableList.stream().filter(tableName::equalsIgnoreCase).count();
        String finalTableAlias = tableName + ALIAS_SUFFIX + tableOccurrence;

        // Ensure the alias name is unique across all levels of the map
        while (aliasMap.keySet().stream().anyMatch(finalTableAlias::equalsIgnoreCase)) {
            tableOccurrence++;
            finalTableAlias = tableName + ALIAS_SUFFIX + tableOccurrence;
        }

        while (transformedAliasMap.values().stream()
                .flatMap(innerMap -> innerMap.values().stream())
                .anyMatch(finalTableAlias::equalsIgnoreCase)
                || aliasMap.keySet().stream().anyMatch(finalTableAlias::equalsIgnoreCase)) {
            tableOccurrence++;
            finalTableAlias = tableName + ALIAS_SUFFIX + tableOccurrence;
        }

        return finalTableAlias;
    }

    /**
     * Wraps an expression vector, usually from getExpressionVector, into a WhereColumn; a null
     * vector is rejected.
     */
    static WhereColumn constructWhereColumn(Vector whereExpression) {
        if (whereExpression == null) {
            throw new IllegalArgumentException("whereExpression cannot be null.");
        }
        final WhereColumn newWhereColumn = new WhereColumn();
        newWhereColumn.setColumnExpression(whereExpression);
        return newWhereColumn;
    }

    /**
     * Wraps one non-null object in a new one-element Vector; the array overload copies each
     * element in order and accepts null elements.
     */
    static Vector getExpressionVector(Object object) {
        Vector expressionVector;
        if (object == null) {
            throw new IllegalArgumentException("Input object cannot be null.");
        }
        expressionVector = getExpressionVector(new Object[]{object});
        return expressionVector;
    }
    static Vector getExpressionVector(Object[] objects) {
        Vector expressionVector= new Vector<>();
        for (Object object : objects) {
            expressionVector.add(object);
        }
        return expressionVector;
    }

    /**
     * Either side may be null; only the operator is required.
     */
    static WhereItem constructWhereItem(WhereColumn leftWhereExpression, WhereColumn rightWhereExpression, String operator) {
        if (operator == null || operator.isEmpty()) {
            throw new IllegalArgumentException("Operator cannot be null or empty.");
        }

        final WhereItem newWhereItem = new WhereItem();
        newWhereItem.setLeftWhereExp(leftWhereExpression);
        newWhereItem.setRightWhereExp(rightWhereExpression);
        newWhereItem.setOperator(operator);
        return newWhereItem;
    }

    /**
     * Builds a FromTable joining joinTableName to parentTable from joinCriteria and may rewrite
     * parentTable itself. When the criteria mark the main table deleted, parentTable is renamed to
     * the join table with the given alias, which may be null, and null is returned, so callers
     * must expect no join table. Otherwise each condition becomes one ON item, literal right
     * values are kept as objects, and a main-expression replacer overwrites parentTable's own join
     * expression. parentTable must have a table name, since its string form is read first.
     */
    protected FromTable constructJoinTable(FromTable parentTable, String joinType, String joinTableName, String joinTableAliasName, QueryJoinCriteria joinCriteria, TableColumn joinColumn) {
        // Captured before the loop can rename parentTable, so the replacer step below compares
        // against the parent's original name and alias with quotes removed.
        final String parenTableName = removeQuotes(parentTable.getTableName().toString());
        final String parentAliasName = removeQuotes(parentTable.getAliasName());
        final FromTable joinTable = new FromTable();
        joinTable.setTableName(joinTableName);
        // Without a given alias one is derived from the maps; since getNewTableAlias stores
        // nothing, later calls here for the same table name return this same alias.
        final String joinAliasName = joinTableAliasName != null ? joinTableAliasName : getNewTableAlias(null,joinTableName);
        joinTable.setAliasName(joinAliasName);
        joinTable.setJoinClause(joinType);

        final WhereExpression joinWhereExpression = new WhereExpression();
        final Vector joinWhereExpressionItems = new Vector();

        // Checked before any condition is built: the join table takes the parent's place instead
        // of being joined, using joinTableAliasName rather than the derived alias.
        if (joinCriteria.isMainTableDeleted()) {
            parentTable.setTableName(joinTableName);
            parentTable.setAliasName(joinTableAliasName);
            return null;
        }

        for (final QueryJoinCondition condition : joinCriteria.getConditions()) {
            // condition.leftTableAlias is read as a table name: the join table maps to its alias,
            // any other table to the alias getNewTableAlias derives for it.
            String leftTableAlias = condition.leftTableAlias.equalsIgnoreCase(joinTableName) ? joinAliasName : getNewTableAlias(null, condition.leftTableAlias);
            // A condition can also mark the parent as replaced; the parent then takes the
            // condition's left table and the alias just chosen, which the check below picks up
            // again.
            if (condition.isMainTableDeleted) {
                parentTable.setTableName(condition.leftTableAlias);
                parentTable.setAliasName(leftTableAlias);
            }
            // Only a parent whose table name is a String is compared; a parent whose name is any
            // other object keeps the derived alias.
            if ((parentTable.getTableName() instanceof String)) {
                if (condition.leftTableAlias.equalsIgnoreCase(parentTable.getTableName().toString())) {
                    leftTableAlias = parentTable.getAliasName();
                }
            }

            final TableColumn leftTableColumn;
            // A join to the main table uses joinColumn itself when given, so that same TableColumn
            // object appears in the new condition; otherwise the parent's alias, or its table name
            // when the alias is null or empty, qualifies condition.leftColumn.
            if (condition.isJoinToMainTable) {
                if (joinColumn != null) {
                    leftTableColumn = joinColumn;
                } else {
                    final String aliasOrTableName = (parentTable.getAliasName() != null &&
                            !parentTable.getAliasName().isEmpty()) ? parentTable.getAliasName()
                            : parentTable.getTableName().toString();
                    leftTableColumn = constructTableColumn(aliasOrTableName, condition.leftColumn);
                }
            } else {
                leftTableColumn = constructTableColumn(leftTableAlias, condition.leftColumn);
            }
            // A literal right value is placed as is; otherwise the column is qualified by the join
            // alias when the right table equals joinTableName with exact case, or by a derived
            // alias for any other name, including a differently cased one.
            Object rightTableColumn = condition.isRightValue ? condition.rightValue : constructTableColumn(joinTableName.equals(condition.rightTableAlias) ? joinAliasName : getNewTableAlias(null, condition.rightTableAlias), condition.rightColumn);

            final WhereColumn leftWhereColumn = constructWhereColumn(getExpressionVector(leftTableColumn));
            final WhereColumn rightWhereColumn = constructWhereColumn(getExpressionVector(rightTableColumn));

            // The connector goes before every condition but the first, so conditions A, B, C with
            // connectors x, y, z give A y B z C and the first connector is never used.
            if (!joinWhereExpressionItems.isEmpty()) {
                joinWhereExpression.addOperator(condition.logicalConnector);
            }

            // A sibling condition turns this entry into a braced pair, this condition then
            // siblingLogicalConnector then the sibling; only the sibling's own fields are read, so
            // nesting goes one level deep.
            if (condition.siblingCondition != null) {
                // Handle parenthesized sub-expression
                Vector whereItems = new Vector<>();
                whereItems.add(constructWhereItem(leftWhereColumn, rightWhereColumn, condition.condition));
                whereItems.add(constructWhereItemWithQueryCondition(condition.siblingCondition, joinTableName, joinAliasName, joinColumn, parentTable));
                WhereExpression subExpression = constructWhereExpression(whereItems, getExpressionVector(condition.siblingLogicalConnector));
                joinWhereExpressionItems.add(subExpression);
            } else {
                joinWhereExpressionItems.add(constructWhereItem(leftWhereColumn, rightWhereColumn, condition.condition));
            }
        }

        // The whole ON clause is one WhereExpression, without braces, wrapped in a one-element
        // vector.
        joinWhereExpression.setWhereItem(joinWhereExpressionItems);
        joinTable.setJoinExpression(getExpressionVector(joinWhereExpression));
        joinTable.setOnOrUsingJoin("ON");

        // The replacer rewrites the parent's join condition rather than adding to the new one: its
        // left column resolves to the join alias, the parent's original alias, or a derived alias,
        // and its right column is always on the join alias. The result replaces parentTable's
        // existing join expression with a single braced item and an empty connector list.
        if (joinCriteria.getMainExpressionReplacer() != null) {
            final QueryJoinCondition queryCondition = joinCriteria.getMainExpressionReplacer();

            // Determine the aliases for left and right tables
            final String leftTableAlias = queryCondition.leftTableAlias.equalsIgnoreCase(joinTableName) ? joinAliasName : queryCondition.leftTableAlias.equalsIgnoreCase(parenTableName) ? parentAliasName : getNewTableAlias(null, queryCondition.leftTableAlias);

            // Construct TableColumn objects for the left and right sides of the condition
            final TableColumn leftTableColumn = constructTableColumn(leftTableAlias, queryCondition.leftColumn);
            final TableColumn rightTableColumn = constructTableColumn(joinAliasName, queryCondition.rightColumn);

            // Create WhereColumn objects using the constructed TableColumn objects
            final WhereColumn leftWhereColumn = constructWhereColumn(getExpressionVector(leftTableColumn));
            final WhereColumn rightWhereColumn = constructWhereColumn(getExpressionVector(rightTableColumn));

            // Construct the WhereExpression using the WhereItem
            final Vector expressionVector = getExpressionVector(constructWhereItem(leftWhereColumn, rightWhereColumn, queryCondition.condition));
            parentTable.setJoinExpression(getExpressionVector(constructWhereExpression(expressionVector, new Vector())));
        }

        return joinTable;
    }

    /**
     * Wraps items in parentheses with the given connectors between them; used for sibling pairs
     * and for the replacer's single item, where the connector vector is empty.
     */
    static WhereExpression constructWhereExpression(Vector whereItems, Vector logicalConnectors) {
        final WhereExpression whereExpression = new WhereExpression();
        whereExpression.setOpenBrace("(");
        whereExpression.setWhereItem(whereItems);
        whereExpression.setOperator(logicalConnectors);
        whereExpression.setCloseBrace(")");
        return whereExpression;
    }

    /**
     * Builds one WhereItem for a sibling condition with the same alias and column rules as the
     * loop in constructJoinTable, and can likewise rename parentTable; it compares against the
     * string form of any parent table name and never looks at a further sibling.
     */
    private WhereItem constructWhereItemWithQueryCondition(QueryJoinCondition condition, String joinTableName, String joinAliasName, TableColumn joinColumn, FromTable parentTable) {
        String leftTableAlias = condition.leftTableAlias.equalsIgnoreCase(joinTableName) ? joinAliasName : getNewTableAlias(null, condition.leftTableAlias);
        if (condition.isMainTableDeleted) {
            parentTable.setTableName(condition.leftTableAlias);
            parentTable.setAliasName(leftTableAlias);
        }
        if (condition.leftTableAlias.equalsIgnoreCase(parentTable.getTableName().toString())) {
            leftTableAlias = parentTable.getAliasName();
        }

        TableColumn leftTableColumn;
        if (condition.isJoinToMainTable) {
            if (joinColumn != null) {
                leftTableColumn = joinColumn;
            } else {
                final String aliasOrTableName = (parentTable.getAliasName() != null && !parentTable.getAliasName().isEmpty()) ? parentTable.getAliasName() : parentTable.getTableName().toString();
                leftTableColumn = constructTableColumn(aliasOrTableName, condition.leftColumn);
            }
        } else {
            leftTableColumn = constructTableColumn(leftTableAlias, condition.leftColumn);
        }

        final Object rightTableColumn = condition.isRightValue ? condition.rightValue : constructTableColumn(joinTableName.equals(condition.rightTableAlias) ? joinAliasName : getNewTableAlias(null, condition.rightTableAlias), condition.rightColumn);

        final WhereColumn leftWhereColumn = constructWhereColumn(getExpressionVector(leftTableColumn));
        final WhereColumn rightWhereColumn = constructWhereColumn(getExpressionVector(rightTableColumn));
        return constructWhereItem(leftWhereColumn, rightWhereColumn, condition.condition);
    }

    /**
     * Builds the token sequence for an IN list, each value wrapped in its own WhereColumn: values
     * 1, 2, 3 give "(", col(1), ",", col(2), ",", col(3), ")". Null or empty input is rejected,
     * since an empty IN list would have no values.
     */
    protected static Vector constructInList(List<?> values) {
        if (values == null || values.isEmpty()) {
            throw new IllegalArgumentException("The values list must not be null or empty.");
        }
        Vector vector = new Vector();
        vector.add("(");
        for (Object value : values) {
            if (!vector.get(vector.size() - 1).equals("(")) {
                vector.add(",");
            }
            WhereColumn whereColumn = new WhereColumn();
            whereColumn.setColumnExpression(getExpressionVector(value));
            vector.add(whereColumn);
        }
        vector.add(")");
        return vector;
    }

    /**
     * null gives the empty literal '' rather than the keyword NULL; any other text is wrapped in
     * single quotes.
     */
    static String addSingleQuotes(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value + "'";
    }

    /**
     * Tags a TableColumn or FromTable with a CommentClass holding TRANSFORMATION_FLAG so later
     * passes can tell it was produced by a transformation; a comment already set on the node is
     * replaced. A TableColumn that already carries the flag returns early. Null and other types
     * are left alone.
     */
    static void setCommentClause(Object object) {
        if (object == null) {
            return;
        }

        CommentClass commentClass = null;

        if (object instanceof TableColumn) {
            TableColumn tableColumn = (TableColumn) object;
            commentClass = tableColumn.getCommentClass();
        } else if (object instanceof FromTable) {
            FromTable fromTable = new FromTable();
            commentClass = fromTable.getCommentClass();
        }
        if (commentClass != null && TRANSFORMATION_FLAG.equals(commentClass.toString())) {
            return;
        }
        commentClass = new CommentClass();
        commentClass.setComment(TRANSFORMATION_FLAG);

        if (object instanceof TableColumn) {
            TableColumn tableColumn = (TableColumn) object;
            tableColumn.setCommentClass(commentClass);
        } else if (object instanceof FromTable) {
            FromTable fromTable = (FromTable) object;
            fromTable.setCommentClass(commentClass);
        }
    }

    /**
     * Clears the flag from every tagged TableColumn and FromTable in the statement and its
     * sub-queries. The work happens while the anonymous subclass is constructed, which also builds
     * an alias map as any transformer does.
     */
    static void removeCommentClause(SelectQueryStatement statement) {
        if (statement == null) {
            return;
        }
        new QueryTransformer(statement) {
            @Override
            protected void newInstance(SelectQueryStatement statement) {
                if (statement != null) {
                    transformQuery(statement);
                }
            }

            @Override
            public void transformQuery(TableColumn tableColumn) {
                super.transformQuery(tableColumn);
                if (isTransformedColumn(tableColumn)) {
                    tableColumn.setCommentClass(null);
                }
            }

            @Override
            public void transformQuery(FromTable fromTable) {
                super.transformQuery(fromTable);
                if (isTransformedColumn(fromTable)) {
                    fromTable.setCommentClass(null);
                }
            }
        };
    }

    /**
     * True only for a TableColumn or FromTable whose comment, in string form, equals
     * TRANSFORMATION_FLAG; any other object, a missing comment or a different comment gives false.
     */
    static boolean isTransformedColumn(Object object) {
        if (object == null) {
            return false;
        }

        CommentClass commentClass = null;

        if (object instanceof TableColumn) {
            TableColumn tableColumn = (TableColumn) object;
            commentClass = tableColumn.getCommentClass();
        } else if (object instanceof FromTable) {
            FromTable fromTable = (FromTable) object;
            commentClass = fromTable.getCommentClass();
        }

        if (commentClass != null) {
            String comment = commentClass.toString();
            return comment != null && !comment.isEmpty() && comment.equals(TRANSFORMATION_FLAG);
        }

        return false;
    }

    /**
     * Depth-first search through TableColumn, WhereColumn, WhereExpression and WhereItem nodes
     * that stops at the first flagged column; other element types are skipped, so flagged columns
     * inside them are not found. Example: a vector holding a WhereExpression for a = f.b, with f.b
     * flagged, returns true via the WhereItem, its merged sides, then the TableColumn.
     */
    boolean isTransformedColumnPresent(Vector objects) {
        if (objects != null) {
            for (Object object : objects) {
                if (object instanceof TableColumn) {
                    TableColumn column = (TableColumn) object;
                    if (isTransformedColumn(column)) {
                        return true;
                    }
                } else if (object instanceof WhereColumn) {
                    WhereColumn whereColumn = (WhereColumn) object;
                    Vector columnExpressions = whereColumn.getColumnExpression();
                    if (isTransformedColumnPresent(columnExpressions)) {
                        return true;
                    }
                } else if (object instanceof WhereExpression) {
                    WhereExpression whereExpression = (WhereExpression) object;
                    Vector whereItems = whereExpression.getWhereItems();
                    if (isTransformedColumnPresent(whereItems)) {
                        return true;
                    }
                } else if (object instanceof WhereItem) {
                    WhereItem whereItem = (WhereItem) object;
                    // Recursively process left and right expressions
                    WhereColumn leftWhereColumn = whereItem.getLeftWhereExp();
                    WhereColumn rightWhereColumn = whereItem.getRightWhereExp();
                    // Both sides are merged into one vector so a single recursive call covers
                    // them; a null side adds nothing.
                    Vector combinedExpressions = new Vector<>();
                    if (leftWhereColumn != null) {
                        combinedExpressions.addAll(leftWhereColumn.getColumnExpression());
                    }
                    if (rightWhereColumn != null) {
                        combinedExpressions.addAll(rightWhereColumn.getColumnExpression());
                    }
                    if (isTransformedColumnPresent(combinedExpressions)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Returns the partner of the first flagged column found in a single-column comparison, or
     * null. An item counts only when each side holds exactly one expression; for t.id = x.id with
     * x.id flagged, t.id is returned, and the left side is tested first. Nested WhereExpressions
     * are searched in order. Every WhereItem met must have both sides non-null.
     */
    TableColumn getJoinColumn(Vector joinExpression) {
        for (Object object : joinExpression) {
            if (object instanceof WhereItem) {
                WhereItem whereItem = (WhereItem) object;
                WhereColumn leftWhereColumn = whereItem.getLeftWhereExp();
                WhereColumn rightWhereColumn = whereItem.getRightWhereExp();

                Vector leftWhereColumnExpression = leftWhereColumn.getColumnExpression();
                Vector rightWhereColumnExpression = rightWhereColumn.getColumnExpression();

                // Only consider items with exactly one expression on each side
                if (leftWhereColumnExpression != null && leftWhereColumnExpression.size() == 1 &&
                        rightWhereColumnExpression != null && rightWhereColumnExpression.size() == 1) {
                    Object leftObject = leftWhereColumnExpression.get(0);
                    if (leftObject instanceof TableColumn && isTransformedColumn((TableColumn) leftObject)) {
                        Object rightObject = rightWhereColumnExpression.get(0);
                        if (rightObject instanceof TableColumn) {
                            return (TableColumn) rightObject;
                        }
                    }
                    Object rightObject = rightWhereColumnExpression.get(0);
                    if (rightObject instanceof TableColumn && isTransformedColumn((TableColumn) rightObject)) {
                        if ((leftWhereColumnExpression.get(0) instanceof TableColumn)) {
                            return (TableColumn) leftWhereColumnExpression.get(0);
                        }
                    }
                }
            }
            // Recursively check for nested expressions if present
            if (object instanceof WhereExpression) {
                WhereExpression nestedExpression = (WhereExpression) object;
                TableColumn nestedResult = getJoinColumn(nestedExpression.getWhereItems());
                if (nestedResult != null) {
                    return nestedResult;
                }
            }
        }
        return null;
    }
    /**
     * Returns a one-entry, case-insensitive map from the old column name to a list of new column
     * then new table: ("ID", "NEW_ID", "T2") gives {ID=[NEW_ID, T2]}, and looking up "id" finds
     * it.
     */
    protected static TreeMap<String, ArrayList<String>> createColumnMapping(String oldColumnName, String newColumnName, String newTableName) {
        TreeMap<String, ArrayList<String>> columnMap = new TreeMap<String, ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
        ArrayList<String> newColumnDetails = new ArrayList<>();
        newColumnDetails.add(newColumnName);
        newColumnDetails.add(newTableName);
        columnMap.put(oldColumnName, newColumnDetails);
        return columnMap;
    }
}
