/*
 * Rewrites a parsed SELECT in place so that listed columns are read from a second table joined
 * beside the table they were qualified with. The base constructor drives the whole run. preProcess
 * creates the pair list. Each qualified column visit checks every rule, renames a matching
 * qualifier and records the pair. The FROM visit runs after the SELECT, WHERE, ORDER BY and GROUP
 * BY visits; it swaps each recorded table entry for the new table and adds the original back
 * through a LEFT JOIN. Nested queries get their own instance, and moveColumns reports whether
 * anything changed at any level.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.Vector;

public class ColumnMover extends QueryTransformer {
	
	/**
	 * This initializer runs before the named constants below are declared, which works because
	 * they are compile-time constants.
	 */
	private static final ArrayList<HashMap<String, TreeMap<String, String>>> COLUMN_MOVE_LIST = columnMoveList();
	
	private static final String SD_USER = "SdUser";
	private static final String PORTAL_USERS = "PortalUsers";
	private static final String PORTAL_TECHNICIANS = "PortalTechnicians";
	private static final String CI_ID = "CiId";
	private static final String COST_PER_HOUR = "CostPerHour";
	private static final String USER_ID = "UserId";
	private static final String ALLOWED_TO_VIEW_COST = "AllowedToViewCost";
	private static final String DEPARTMENT_DEFINITION = "DepartmentDefinition";
	private static final String PORTAL_DEPARTMENTS = "PortalDepartments";
	private static final String DEPT_ID = "DeptId";
	
	/**
	 * Preconstruction and every visit run inside the base constructor, but Java runs these
	 * initializers only after it returns. So the list is created in preProcess, and both fields
	 * are set back to null and false once construction ends. Entries are an unquoted alias with
	 * its new table, added once per matching column reference.
	 */
	private ArrayList<TableObject> replaceColumns = null;
	private boolean movedColumnPresent = false;

	public ColumnMover(SelectQueryStatement query) {
		super(query);
	}

	/**
	 * The result comes from the transformer's own flag, read right after construction. It also
	 * covers changes made in nested subqueries.
	 */
	public static boolean moveColumns(SelectQueryStatement query) {
		// The constructor performs the rewrite on the passed tree itself.
		ColumnMover mover = new ColumnMover(query);
		return mover.isReplacementNeeded;
	}

	@Override
	public void transformQuery(TableColumn tableColumn) {
		if (tableColumn == null) {
			return;
		}
		COLUMN_MOVE_LIST.forEach(itemMap -> {
			TreeMap<String, String> columnMap = itemMap.get(COLUMN);
			TreeMap<String, String> tableMap = itemMap.get(TABLE);
			String columnName = tableColumn.getColumnName();
			String aliasName = tableColumn.getTableName();
			// An unqualified column has no alias to redirect, so every rule skips it.
			if (aliasName == null) {
				return;
			}
			boolean isDoubleQuotes = containsDoubleQuotes(aliasName);
			aliasName = removeQuotes(aliasName);
			columnName = removeQuotes(columnName);
			String tableName = aliasMap.get(aliasName);
			// aliasMap holds only aliased FROM entries of this query level, so a bare table name
			// or another level's alias is not moved.
			if (tableName == null) {
				return;
			}
			tableName = removeQuotes(tableName);
			String newTableName = tableMap.get(tableName);
			// Example: u.CostPerHour with FROM SdUser u matches rule one, records (u, PortalUsers)
			// and becomes uPortalUsers.CostPerHour, or "uPortalUsers" if the qualifier was quoted.
			// Later rules read the renamed qualifier, which matches only if it is itself an alias
			// in aliasMap.
			if (columnMap.containsKey(columnName) && newTableName != null) {
				isReplacementNeeded = true;
				movedColumnPresent = true;
				replaceColumns.add(new TableObject(aliasName, newTableName));
				aliasName += newTableName;
				if (isDoubleQuotes) {
					aliasName = addDoubleQuotes(aliasName);
				}
				tableColumn.setTableName(aliasName);
			}
		});
	}

	@Override
	public void transformQuery(FromClause fromClause) {
		if (fromClause == null) {
			return;
		}
		// The FROM list is walked once per rule, so a later rule also sees entries inserted by an
		// earlier one.
		COLUMN_MOVE_LIST.forEach(map -> {
			transformQuery(fromClause.getFromItemList(), map);
		});
	}

	private void transformQuery(Vector fromTables, HashMap<String, TreeMap<String, String>> columnMap) {
		for (int i = 0; i < fromTables.size(); i++) {
			Object obj = fromTables.get(i);
			if (obj instanceof FromTable) {
				FromTable fromTable = (FromTable) obj;
				Object tableNameObject = fromTable.getTableName();
				String aliasName = fromTable.getAliasName();
				if (tableNameObject instanceof String) {
					// Nothing is rewritten unless a column at this query level was moved.
					if (aliasName != null & movedColumnPresent) {
						String tableName = removeQuotes((String) tableNameObject);
						TreeMap<String, String> tableMap = columnMap.get(TABLE);
						String newTableName = tableMap.get(tableName);
						boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);
						if(containsDoubleQuotes) {
							aliasName = removeQuotes(aliasName);
						}
						// The recorded alias is unquoted, hence the unquoting above. The matched
						// entry is renamed in place and keeps its join clause and ON condition.
						// The original table follows it under its old alias, so SdUser u becomes
						// PortalUsers uPortalUsers LEFT JOIN SdUser u ON u.UserId =
						// uPortalUsers.UserId.
						if (newTableName != null && replaceColumns.contains(new TableObject(aliasName, newTableName))) {
							TreeMap<String, String> joinMap = columnMap.get(JOIN);
							String newAliasName = aliasName + newTableName;
							if(containsDoubleQuotes) {
								newAliasName = addDoubleQuotes(newAliasName);
							}
							fromTable.setTableName(newTableName);
							fromTable.setAliasName(newAliasName);
							String joinColumn = joinMap.firstKey();
							// Pre-incrementing i makes the loop step over the inserted entry in
							// this pass.
							fromTables.add(++i, createNewJoinTable(tableName, aliasName, aliasName, newAliasName, joinColumn, joinMap.get(joinColumn)));
						}
					}
				} else {
					// A non-string table name is a derived table; the base dispatcher gives a
					// subquery its own ColumnMover.
					transformQuery(tableNameObject);
				}
				// The ON condition is visited after any rename, so columns in it move too.
				transformQuery(fromTable.getJoinExpression());
			}
		}
	}

	@Override
	public void preProcess() {
		// Runs before any column visit, because the base constructor calls it ahead of the
		// traversal.
		replaceColumns = new ArrayList<TableObject>();
	}
	
	/**
	 * Builds three rules. CiId and CostPerHour move from SdUser to PortalUsers, and
	 * AllowedToViewCost moves from SdUser to PortalTechnicians; both join on UserId. CiId also
	 * moves from DepartmentDefinition to PortalDepartments, joined on DeptId.
	 */
	private static ArrayList<HashMap<String, TreeMap<String, String>>> columnMoveList() {

		ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();

		TreeMap<String, String> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(SD_USER, PORTAL_USERS);
		TreeMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(CI_ID, CI_ID);
		columnMap.put(COST_PER_HOUR, COST_PER_HOUR);
		TreeMap<String, String> joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(USER_ID, USER_ID);
		HashMap<String, TreeMap<String, String>> hashMap = new HashMap<>();
		hashMap.put(TABLE, tableMap);
		hashMap.put(COLUMN, columnMap);
		hashMap.put(JOIN, joinMap);
		list.add(hashMap);

		tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(SD_USER, PORTAL_TECHNICIANS);
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(ALLOWED_TO_VIEW_COST, ALLOWED_TO_VIEW_COST);
		joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(USER_ID, USER_ID);
		hashMap = new HashMap<>();
		hashMap.put(TABLE, tableMap);
		hashMap.put(COLUMN, columnMap);
		hashMap.put(JOIN, joinMap);
		list.add(hashMap);

		tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(DEPARTMENT_DEFINITION, PORTAL_DEPARTMENTS);
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(CI_ID, CI_ID);
		joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(DEPT_ID, DEPT_ID);
		hashMap = new HashMap<>();
		hashMap.put(TABLE, tableMap);
		hashMap.put(COLUMN, columnMap);
		hashMap.put(JOIN, joinMap);
		list.add(hashMap);

		return list;
	}

}
