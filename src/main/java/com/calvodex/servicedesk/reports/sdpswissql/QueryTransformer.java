/*
 * Base visitor that walks a parsed SELECT tree and lets subclasses rewrite it in place through
 * overridable typed hooks. The constructor works in a fixed order: it builds the alias map from
 * this level's FROM list, then runs preProcess. Next it visits the top-level join conditions,
 * walks the whole statement, and finishes with postProcess. Lists go element by element through
 * the final Object dispatcher, which routes each node to its typed hook. Nested queries get a
 * fresh instance of the concrete subclass with its own alias map, and their change flag is OR-ed
 * into this one. Static helpers handle quoting, build a LEFT JOIN entry and read a cached map from
 * a JSON file.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.GroupByStatement;
import com.adventnet.swissqlapi.sql.statement.select.OrderByStatement;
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
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueryTransformer 
{
    private static final String LEFT_JOIN = "LEFT JOIN";
    private static final String ON = "ON";
    /**
     * Computed once at class load; the file name is appended to the log directory string as it is.
     */
    private static final String UDF_FILE_PATH = SDDataManager.getInstance().getLogDir() + "UserAdditionalFields.json";
    /**
     * Shared by all transformers and filled lazily by readFromUDFFile.
     */
    private static TreeMap<String, String> udf = null;
    protected static final String UTF_8 = "UTF-8";
    /**
     * Keys of the per-rule maps a subclass builds, as ColumnMover does for its table, moved-column
     * and join-column maps.
     */
    protected static final String TABLE = "table";
    protected static final String COLUMN = "column";
    protected static final String JOIN = "join";
    /**
     * Kept by each transformer and reset by its constructor. Nested runs merge their result into
     * it through newInstance.
     */
    protected boolean isReplacementNeeded = false;
    
    public final SelectQueryStatement statement;
    /**
     * Maps each unquoted alias of this query level to its unquoted table name, case-insensitively.
     */
    public final TreeMap<String,String> aliasMap;
    
	private void newInstance(SelectQueryStatement select) {
		try {
			if (select == null)
				return;
			// The nested transformer keeps its own flag, which is OR-ed into the outer value
			// afterwards.
			boolean currentValue = isReplacementNeeded;
			// getConstructor finds only a public constructor taking a SelectQueryStatement, so
			// every subclass needs one. If that constructor is missing, the exception is dropped
			// below. If the nested run throws, the exception arrives wrapped in
			// InvocationTargetException and is also dropped. Either way, the subquery stays as it
			// was or partly rewritten, and the nested flag is not merged.
			QueryTransformer nested = getClass().getConstructor(SelectQueryStatement.class).newInstance(select);
			isReplacementNeeded = nested.isReplacementNeeded || currentValue;
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			//No-op
		}
	}
    
    protected QueryTransformer(SelectQueryStatement statement)
    {
    	isReplacementNeeded = false;
        this.statement = statement;
        aliasMap = initAliasMap(statement);
        // preProcess, both traversals and postProcess run here, before a subclass's field
        // initializers and constructor body. So state they use must be created in preProcess, and
        // subclass initializers later overwrite it.
        preProcess();
        // Join conditions are visited before any other clause. Unless a subclass overrides the
        // FROM visit, the main walk reaches them again through the FROM clause, so TableColumn
        // hooks may see the same column twice.
        initJoinExpressions();
        transformQuery(statement);
        postProcess();
    }
    
    public void transformQuery(SelectQueryStatement statement) 
    {
        if (statement != null) 
        {
            transformQuery(statement.getSelectStatement());
            transformQuery(statement.getWhereExpression());
            transformQuery(statement.getOrderByStatement());
            transformQuery(statement.getGroupByStatement());
            // FROM is visited after the SELECT, WHERE, ORDER BY and GROUP BY clauses, so a FROM
            // override can act on what column visits recorded; ColumnMover depends on this order.
            transformQuery(statement.getFromClause());
            transformQuery(statement.getSetOperatorClause());
        }
    }
    
    public void transformQuery(SelectStatement selectStatement) 
    {
        if (selectStatement != null) {
            transformQuery(selectStatement.getSelectItemList());
        }
    }
    
    public void transformQuery(SelectColumn selectColumn) 
    {
        if (selectColumn != null) {
            transformQuery(selectColumn.getColumnExpression());
        }
    }
    
    /**
     * No-op by default; this is the main hook subclasses override.
     */
    public void transformQuery(TableColumn tableColumn) 
    {
        
    }
    
    public void transformQuery(CaseStatement caseStatement) 
    {
        if (caseStatement != null) 
        {
            transformQuery(caseStatement.getWhenClauseList());
            transformQuery(caseStatement.getElseStatement());
            transformQuery(caseStatement.getCaseCondition());
            transformQuery(caseStatement.getFunctionCall());
        }
    }
    
    public void transformQuery(WhenStatement whenStatement) {
        if (whenStatement != null) {
            transformQuery(whenStatement.getThenStatement());
            transformQuery(whenStatement.getWhenCondition());
        }
    }
    
    public void transformQuery(FromClause fromClause) 
    {
        if (fromClause != null) {
            transformQuery(fromClause.getFromItemList());
        }
    }
    
    public void transformQuery(FromTable fromTable) 
    {
        if (fromTable != null) 
        {
            // A String table name is ignored by the dispatcher, while a derived-table subquery
            // gets its own nested instance.
            transformQuery(fromTable.getTableName());
            transformQuery(fromTable.getJoinExpression());
        }
    }
    
    public void transformQuery(WhereExpression whereExpression) 
    {
        if (whereExpression != null) {
            transformQuery(whereExpression.getWhereItems());
        }
    }
    
    public void transformQuery(WhereItem whereItem) 
    {
        if (whereItem != null) 
        {
            transformQuery(whereItem.getLeftWhereExp());
            transformQuery(whereItem.getRightWhereExp());
            // A WHERE subquery gets its own instance, so its columns resolve only against the
            // subquery's own FROM aliases.
            newInstance(whereItem.getRightWhereSubQuery());
        }
    }
    
    public void transformQuery(WhereColumn whereColumn) 
    {
        if (whereColumn != null) {
            transformQuery(whereColumn.getColumnExpression());
        }
    }
    
    public void transformQuery(OrderByStatement orderByStatement) 
    {
        if (orderByStatement != null) {
            transformQuery(orderByStatement.getOrderItemList());
        }
    }
    
    public void transformQuery(GroupByStatement groupByStatement) 
    {
        if (groupByStatement != null) {
            transformQuery(groupByStatement.getGroupByItemList());
        }
    }
    
    public void transformQuery(FunctionCalls functionCall) 
    {
        if (functionCall != null) {
            transformQuery(functionCall.getFunctionArguments());
        }
    }
    
    public void transformQuery(SetOperatorClause setOperatorClause) 
    {
        if (setOperatorClause != null) {
        	// The query after the set operator is handled by a nested instance with its own alias
        	// map.
        	newInstance(setOperatorClause.getSelectQueryStatement());
        }
    }
    
    public void transformQuery(Vector<?> vector) 
    {
        if (vector != null) {
            // Elements are typed only as Object, so this binds to the final dispatcher, which
            // picks the typed overload at run time.
            vector.forEach(this::transformQuery);
        }
    }
    
    /**
     * Anything not listed is ignored; this covers String literals, operators and table names. A
     * SelectQueryStatement goes to newInstance rather than transformQuery(SelectQueryStatement),
     * so each nested level gets its own alias map.
     */
    final void transformQuery(Object object) 
    {
        if (object instanceof FromTable) {
            transformQuery((FromTable)object);
        }
        else if (object instanceof FromClause) {
            transformQuery((FromClause)object);
        } else if (object instanceof SelectQueryStatement) {
            newInstance((SelectQueryStatement)object);
        }
        else if (object instanceof FunctionCalls) {
            transformQuery((FunctionCalls)object);
        }
        else if (object instanceof CaseStatement) {
            transformQuery((CaseStatement)object);
        }
        else if (object instanceof WhenStatement) {
            transformQuery((WhenStatement)object);
        }
        else if (object instanceof SelectColumn) 
        {
            transformQuery((SelectColumn)object);
        }
        else if (object instanceof TableColumn) 
        {
            transformQuery((TableColumn)object);
        }
        else if (object instanceof WhereExpression) 
        {
            transformQuery((WhereExpression)object);
        }
        else if (object instanceof WhereItem) 
        {
            transformQuery((WhereItem)object);
        }
        else if (object instanceof WhereColumn) {
            transformQuery((WhereColumn)object);
        }
        else if (object instanceof Vector) 
        {
            transformQuery((Vector)object);
        }
    }
    
    protected void preProcess() 
    {
        
    }
    
    protected void postProcess() 
    {
        
    }
    
    private void initJoinExpressions()
    {
    	FromClause fromClause = statement.getFromClause();
    	if (fromClause != null)
    	{
            Vector<?> fromItemList = fromClause.getFromItemList();    	
    		for (Object fromItem : fromItemList)
            {
                if (fromItem instanceof FromTable)
                {
                    FromTable fromTable = (FromTable) fromItem;
                    transformQuery(fromTable.getJoinExpression());
                }
            }
    	}
    }
    
    private static TreeMap<String, String> initAliasMap(SelectQueryStatement statement) 
    {
        var aliasMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        FromClause fromClause = statement.getFromClause();
        if (fromClause != null)
        {
            Vector<?> fromItemList = fromClause.getFromItemList();
            for (Object fromItem : fromItemList)
            {
                if (fromItem instanceof FromTable)
                {
                    FromTable fromTable = (FromTable) fromItem;
                    Object tableNameObj = fromTable.getTableName();
                    // Derived tables and entries without an alias are left out; an alias repeated
                    // in the list keeps the last table put.
                    if(!(tableNameObj instanceof String))
                    {
                        continue;
                    }
                    var tableName = (String) tableNameObj;
                    tableName = removeQuotes(tableName);
                    String aliasName = fromTable.getAliasName();
                    if (aliasName != null)
                    {
                        aliasMap.put(removeQuotes(aliasName), tableName);
                    }
                }
            }
        }    	
        return aliasMap;
    }
    
    /**
     * Removes every double quote anywhere in the string, not just the outer pair: "SdUser" becomes
     * SdUser.
     */
    static String removeQuotes(String string)
    {
    	return string != null ? string.replace("\"", "") : null;
    }
    	
    /**
     * True when both are null, false when only one is. Otherwise it compares case-insensitively
     * after removing quotes, so "SdUser" equals sduser.
     */
    static boolean equalsIgnoreQuotes(String string1, String string2) 
    {
        return (string1 == null && string2 == null) || (((string1 != null && string2 != null)) && removeQuotes(string1).equalsIgnoreCase(removeQuotes(string2)));
    }

    /**
     * Builds a FROM entry equal to LEFT JOIN tableName aliasName ON leftTableName.leftColumnName =
     * rightTableName.rightColumnName. Names are used as given, with no quoting added. The caller
     * must insert the entry after the table it joins to.
     */
    static FromTable createNewJoinTable(String tableName, String aliasName, String leftTableName, String rightTableName, String leftColumnName, String rightColumnName) 
    {
        var newFromTable = new FromTable();
        newFromTable.setTableName(tableName);
        newFromTable.setAliasName(aliasName);
        newFromTable.setJoinClause(LEFT_JOIN);
        var newWhereExpressions = new Vector<WhereExpression>();
        var newWhereExpression = new WhereExpression();
        var newWhereItems = new Vector<WhereItem>();
        var newWhereItem = new WhereItem();
        var newRightWhereColumn = new WhereColumn();
        var newLeftWhereColumn = new WhereColumn();
        var newRightTableColumns = new Vector<TableColumn>();
        var newLeftTableColumns = new Vector<TableColumn>();
        var newRightTableColumn = new TableColumn();
        var newLeftTableColumn = new TableColumn();

        newLeftTableColumn.setTableName(leftTableName);
        newLeftTableColumn.setColumnName(leftColumnName);
        newRightTableColumn.setTableName(rightTableName);
        newRightTableColumn.setColumnName(rightColumnName);
        newRightTableColumns.add(newRightTableColumn);
        newLeftTableColumns.add(newLeftTableColumn);
        newRightWhereColumn.setColumnExpression(newRightTableColumns);
        newLeftWhereColumn.setColumnExpression(newLeftTableColumns);
        newWhereItem.setRightWhereExp(newRightWhereColumn);
        newWhereItem.setLeftWhereExp(newLeftWhereColumn);
        newWhereItem.setOperator("=");
        newWhereItems.add(newWhereItem);
        newWhereExpression.setWhereItem(newWhereItems);
        newWhereExpressions.add(newWhereExpression);
        newFromTable.setJoinExpression(newWhereExpressions);
        newFromTable.setOnOrUsingJoin(ON);
        return newFromTable;
    }
    
    static synchronized TreeMap<String, String> readFromUDFFile() 
	{
		// The map is assigned before the file is read. A missing file, read error or parse error
		// therefore leaves it empty or partly filled, and later calls return it without reading
		// again.
		if (udf == null) {
			udf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			try {
				var udfFile = new File(UDF_FILE_PATH);
				if (udfFile.exists()) {
					var udfObj = new JSONObject(FileUtils.readFileToString(udfFile, UTF_8));
					Iterator<?> iterator = udfObj.keys();
					while (iterator.hasNext()) {
						String key = (String) iterator.next();
						// Keys are case-insensitive, so keys differing only in case collapse to
						// one entry, the last one read.
						udf.put(key, udfObj.getString(key));
					}
				}
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		return udf;
	}
    
    static boolean containsDoubleQuotes(String tableName) 
    {
        // Needs a quote at both ends; a lone quote character also counts.
        return tableName != null && tableName.startsWith("\"") && tableName.endsWith("\"");
    }
    
    static String addDoubleQuotes(String tableName) 
    {
        // Leaves an already quoted name alone, so calling it twice quotes only once.
        return !containsDoubleQuotes(tableName) ? "\"" + tableName + "\"" : tableName;
    }
}
