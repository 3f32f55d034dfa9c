/*
 * Rewrites a parsed SQL select so that each reference to SystemInfo.ISSERVER becomes a CASE
 * expression that classifies the row's Resources entity as server or workstation, and adds a JOIN
 * to Resources so that expression can resolve. transformQuery walks expression vectors, swaps each
 * matching TableColumn for the prepared replacement, and records the table, alias and column in
 * transformedTableColumn. When the walk reaches a FromTable, handleFromTable inserts the joins
 * that joinMap lists for those recorded columns right after it. preProcess must fill the three
 * maps before any walk. Joins are added only once isColumnModified is set, so column references
 * must be visited before the FROM items.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class for modifying the columns in the SQL query.
 */
public class ColumnModifier extends QueryTransformer {

	private static final Logger LOGGER = Logger.getLogger(ColumnModifier.class.getName());
	/**
	 * Set when at least one column reference has been replaced; handleFromTable adds no joins
	 * while it is false, and modifyColumns returns it.
	 */
	private boolean isColumnModified;
	/**
	 * Maps table name to column name to replacement expression, case-insensitive at both levels;
	 * the same replacement object is set for every matching reference.
	 */
	private TreeMap<String, TreeMap<String, Object>> modifiedColumns;
	/**
	 * Maps table name to column name to the joins that a replaced column needs, case-insensitive.
	 */
	private TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>> joinMap; 
	/**
	 * Maps table name to alias to replaced column names; it is filled during the walk so that
	 * handleFromTable adds joins only for aliases whose columns were actually replaced.
	 */
	private TreeMap<String, TreeMap<String, TreeSet<String>>> transformedTableColumn; 
	
	protected ColumnModifier(SelectQueryStatement selectQueryStatement) {
		super(selectQueryStatement);
	}

	@Override
	public void preProcess() {
		modifiedColumns = initModifiedColumns();
		joinMap = initJoinMap();
		transformedTableColumn = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public void transformQuery(Vector vector) {
		if (vector == null) {
			return;
		}
		// Index-based loop because the vector changes in place: replacements are set at the same
		// position, and handleFromTable may insert join tables after the current one.
		for (int i = 0; i < vector.size(); i++) {
			Object vectorObj = vector.get(i);
			if (vectorObj instanceof TableColumn) {
				Object obj = checkForModifiedColumns((TableColumn) vectorObj);
				if (obj != null) {
					vector.set(i, obj);
				}
			} else if (vectorObj instanceof FromTable fromTable) {
				// handleFromTable returns the index of the last table it inserted, so the loop
				// resumes after the added joins instead of walking them; e.g. a FROM table at 2
				// with one join added returns 3, and the loop continues at 4.
				i = handleFromTable(fromTable, vector, i);
			} else {
				// Anything else goes back through the generic transformQuery dispatch, so nested
				// vectors and clauses are searched too.
				transformQuery(vectorObj);
			}
		}
	}
	
	@Override
	public void transformQuery(WhereColumn whereColumn) {
		if (whereColumn != null) {
			Vector whereColumnVector = whereColumn.getColumnExpression();
			// There is no FromTable branch here, so a condition column is only replaced; its joins
			// come from the FROM walk.
			for (int i = 0; i < whereColumnVector.size(); i++) {
				Object vectorObj = whereColumnVector.get(i);
				if (vectorObj instanceof TableColumn) {
					Object obj = checkForModifiedColumns((TableColumn) vectorObj);
					if (obj != null) {
						whereColumnVector.set(i, obj);
					}
				} else {
					transformQuery(vectorObj);
				}
			}
		}
	}

	/**
	 * Construction is the only call made before isColumnModified is read, so the rewrite happens
	 * as part of the QueryTransformer constructor; an exception there is logged and reported as
	 * false.
	 */
	public static boolean modifyColumns(SelectQueryStatement selectQueryStatement) {
		ColumnModifier cm = null;
		try {
			cm = new ColumnModifier(selectQueryStatement);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.log(Level.INFO,  "ColumnModifier Failed");
			return false;
		}
		return cm.isColumnModified;
	}

	/**
	 * Returns the replacement for a column, or null when it stays; e.g. si.ISSERVER with si mapped
	 * to SystemInfo strips quotes, finds the CASE statement, sets isColumnModified and records
	 * SystemInfo/si/ISSERVER.
	 */
	private Object checkForModifiedColumns(TableColumn tableColumn) {
		if (tableColumn == null) {
			return null;
		}
		String columnName = removeQuotes(tableColumn.getColumnName());
		String aliasName = removeQuotes(tableColumn.getTableName());

		// An unqualified column is looked up under the empty alias unless isMultipleAliasMissing
		// is set, in which case the alias stays null.
		if (aliasName == null && !isMultipleAliasMissing) {
			aliasName = "";
		}

		String tableName = aliasMap.getOrDefault(aliasName, null);
		TreeMap<String, Object> columnObjMap;
		if (tableName != null && modifiedColumns.containsKey(tableName) && (columnObjMap = modifiedColumns.get(tableName)).containsKey(columnName)) {
			isColumnModified = true;
			trackTransformedColumn(tableName, aliasName, columnName);
			return columnObjMap.get(columnName);
		}
		return null;
	}
	
	/**
	 * Records which alias of a table had which columns replaced; repeats collapse in the
	 * case-insensitive set.
	 */
	private void trackTransformedColumn(String table, String alias, String column) {
		TreeMap<String, TreeSet<String>> tableMap =  transformedTableColumn.computeIfAbsent(table, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
		TreeSet<String> columnList = tableMap.computeIfAbsent(alias, k -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
		columnList.add(column);
	}
	
	/**
	 * Returns the index of the last inserted join, or the unchanged index; e.g. FROM SystemInfo si
	 * after si.ISSERVER was replaced inserts JOIN Resources on SystemInfo.WORKSTATIONID =
	 * Resources.RESOURCEID and returns index + 1.
	 */
	private int handleFromTable(FromTable fromTable, Vector vector, int index) {
		Object obj = fromTable.getTableName();
		String aliasName = fromTable.getAliasName();
		// A table without an alias falls back to the aliasMap entry for its table name, unless
		// isMultipleAliasMissing is set.
		if(aliasName == null && !isMultipleAliasMissing && obj instanceof String) {
			aliasName = aliasMap.get((String) fromTable.getTableName());
		}
		// Tables whose name is not a string, and queries in which nothing was replaced, get no
		// joins.
		if (obj instanceof String && aliasName != null && isColumnModified) {
			String tableName = (String) obj;
			tableName = removeQuotes(tableName);
			TreeMap<String, ArrayList<QueryJoinCriteria>> columnJoinMapping;
			if(joinMap.containsKey(tableName) && transformedTableColumn.containsKey(tableName) ) {
				TreeSet<String> columnToJoin = transformedTableColumn.get(tableName).get(aliasName);
				if(columnToJoin != null) {
					columnJoinMapping = joinMap.get(tableName);
					for (String columnName : columnToJoin) {
						if(columnJoinMapping.containsKey(columnName)) {
							ArrayList<QueryJoinCriteria> joinCriteriaList = columnJoinMapping.get(columnName);
							for(QueryJoinCriteria joinCriteria : joinCriteriaList) {
								// Pre-increment places each join after the previous one, so
								// several joins keep list order.
								vector.add(++index, constructJoinTable(fromTable, 
										joinCriteria.getJoinType(), 
										joinCriteria.getJoinTableName(), 
										null, joinCriteria, null));
							}
						}
					}
				}
			}
		}
		return index;
	}

	/**
	 * ISSERVER on SystemInfo is the only replacement defined; the database type decides which
	 * literals the CASE returns.
	 */
	private TreeMap<String, TreeMap<String, Object>> initModifiedColumns() {
		TreeMap<String, TreeMap<String, Object>> modifiedColumns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		TreeMap<String, Object> columnObjMap;
		Object object;
		boolean isMSSQLServer = false;
		try {
			// If the database server cannot be determined, the exception is ignored and the
			// boolean literals are used.
			isMSSQLServer = "mssql".equals(ReportUtil.getInstance().getActiveDBServer());
		} catch (Exception ignored) {
		}
		//ServerIndicator
		columnObjMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		object = constructCaseStatement(isMSSQLServer);
		columnObjMap.put("ISSERVER", object);
		modifiedColumns.put("SystemInfo", columnObjMap);
		
		return modifiedColumns;
	}	
	
	/**
	 * Server modules map to TRUE and workstation modules to FALSE, or to 1 and 0 on SQL Server,
	 * which has no boolean literals; an ID in both lists yields the server value because the first
	 * WHEN matches first.
	 */
	private CaseStatement constructCaseStatement(boolean isMSSQLServer) {
		String[] serverRTypeEntity = {"asset_server"}, workStationRTypeEntity =  {"asset_workstation"};
		List<Long> serverList = getListOfAllChildModule(serverRTypeEntity);
		List<Long> workstationList = getListOfAllChildModule(workStationRTypeEntity);
		/*
		 * CASE
			WHEN ENTITY_ID IN ( 'ENTITY ID LIST') THEN 'TRUE'
			WHEN ENTITY_ID IN ( 'ENTITY ID LIST') THEN 'FALSE' 
			ELSE null
			END
		 */
		
		Vector inVector = constructInList(serverList), inVector2 = constructInList(workstationList);
		
		CaseStatement cs = new CaseStatement();
		cs.setCaseClause("CASE");
		cs.setElseClause("ELSE");
		cs.setEndClause("END");
		
		SelectColumn elseStatement = new SelectColumn();
		elseStatement.setColumnExpression(getExpressionVector("null"));
		cs.setElseStatement(elseStatement);
		
		Vector<Object> whenStatementList = new Vector<>();
		WhenStatement when = new WhenStatement();
		when.setWhenClause("WHEN");
		when.setThenClause("THEN");
		
		WhereExpression whenCondition = new WhereExpression();
		// The column is qualified with the alias getNewTableAlias gives for Resources, the table
		// that joinMap adds for ISSERVER, so the CASE reads the joined Resources row.
		WhereColumn leftWhereColumn = constructWhereColumn(getExpressionVector(constructTableColumn(getNewTableAlias(null, 
				"Resources"), "ENTITY_ID")));
		WhereColumn rightWhereColumn = constructWhereColumn(inVector);
		WhereItem whereItem = constructWhereItem(leftWhereColumn, rightWhereColumn, "IN");
		whenCondition.setWhereItem(getExpressionVector(whereItem));
		when.setWhenCondition(whenCondition);
		
		SelectColumn thenStatement = new SelectColumn();
		// The literal is built as a column with no table so it prints unqualified.
		thenStatement.setColumnExpression(getExpressionVector(constructTableColumn(null, isMSSQLServer ? String.valueOf(1) : Boolean.TRUE.toString())));
		when.setThenStatement(thenStatement);
		
		whenStatementList.add(when);
		
		when = new WhenStatement();
		when.setWhenClause("WHEN");
		when.setThenClause("THEN");
		
		whenCondition = new WhereExpression();
		leftWhereColumn = constructWhereColumn(getExpressionVector(constructTableColumn(getNewTableAlias(null, 
				"Resources"), "ENTITY_ID")));
		rightWhereColumn = constructWhereColumn(inVector2);
		whereItem = constructWhereItem(leftWhereColumn, rightWhereColumn, "IN");
		whenCondition.setWhereItem(getExpressionVector(whereItem));
		when.setWhenCondition(whenCondition);
		
		thenStatement = new SelectColumn();
		thenStatement.setColumnExpression(getExpressionVector(constructTableColumn(null, isMSSQLServer ? String.valueOf(0) : Boolean.FALSE.toString())));
		when.setThenStatement(thenStatement);
		
		whenStatementList.add(when);
		
		cs.setWhenStatementList(whenStatementList);
		return cs;
	}
	
	/**
	 * Returns the entity's child module IDs followed by its own ID; an unknown entity gives an
	 * empty list, and a failed child lookup is logged but still keeps the entity's own ID.
	 */
	private static List<Long> getListOfAllChildModuleEntity(String entity){
		Long er_module = SDModuleUtil.getEntityID(entity);
		List<Long> returnedList = new ArrayList<>();
		if(er_module != null) {
			try {
				returnedList.addAll(SDModuleUtil.getChildModules(er_module));
			} catch (Exception e) {
				e.printStackTrace();
				LOGGER.log(Level.INFO, "Error while getting child modules for entity: "+entity);
			}
			returnedList.add(er_module);
		}
		return returnedList;
	}	
	
	/**
	 * Concatenates the lists of all entities without removing duplicates.
	 */
	private static List<Long> getListOfAllChildModule(String[] entityarray){
		List<Long> returnList = new ArrayList<>();
		for(String entity : entityarray) {
			returnList.addAll(getListOfAllChildModuleEntity(entity));
		}
		return returnList;
	}	
	
	/**
	 * ISSERVER needs Resources joined on SystemInfo.WORKSTATIONID equal to Resources.RESOURCEID,
	 * which supplies the ENTITY_ID that the CASE tests.
	 */
	private TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>> initJoinMap(){		
		TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>> joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		ArrayList<QueryJoinCriteria> serverIndicatorJoin = new ArrayList<>();
		QueryJoinCriteria jc = new QueryJoinCriteria();
		jc.setJoinType("JOIN");
		jc.setJoinTableName("Resources");
		jc.addParentCondition("SystemInfo", "WORKSTATIONID", 
				"Resources", "RESOURCEID", "=", "AND", false, true);
		serverIndicatorJoin.add(jc);
		
		TreeMap<String, ArrayList<QueryJoinCriteria>> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put("ISSERVER", serverIndicatorJoin);
		joinMap.put("SystemInfo", columnMap);
		
		return joinMap;
	}
}
