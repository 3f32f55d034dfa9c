/*
 * Redirects references to columns that must be read from a companion table instead of the table
 * the query names. Each COLUMN_MOVE_LIST entry pairs a source table with a target table, the moved
 * columns and a join column. When a qualified column alias.col matches an entry, its qualifier
 * becomes the alias followed by the target table name, and the pair is recorded in replaceColumns.
 * A FROM table with a recorded alias is renamed to the target table under that new alias, and a
 * join built from the original table, alias and join column is inserted after it. The FROM rewrite
 * waits for movedColumnPresent, so columns must be visited first.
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
	 * Each entry maps "table" (source to target table), "column" (moved columns) and "JOIN" (join
	 * column); all inner maps are case-insensitive.
	 */
	private static final ArrayList<HashMap<String, TreeMap<String, String>>> COLUMN_MOVE_LIST = columnMoveList();
	private static final String SD_USER = "SdUser", PORTAL_USERS = "PortalUsers", 
		PORTAL_TECHNICIANS = "PortalTechnicians", CI_ID = "CiId", COST_PER_HOUR = "CostPerHour", USER_ID = "UserId", 
		ALLOWED_TO_VIEW_COST = "AllowedToViewCost", DEPARTMENT_DEFINITION = "DepartmentDefinition", 
		PORTAL_DEPARTMENTS = "PortalDepartments", DEPT_ID = "DeptId", COMPONENTTYPE = "ComponentType", 
		COMPONENTTYPEID = "COMPONENTTYPEID", MEDIAID = "MEDIAID", ENTITYDEFINITION = "EntityDefinition", ENTITY_ID = "ENTITY_ID",
		RESOURCES = "Resources", ASSETACTIVITYFIELD = "AssetActivityField", MODIFIEDBY = "ModifiedBy", MODIFIEDTIME = "ModifiedTime", 
		RESOURCEID = "RESOURCEID";
	/**
	 * Holds the alias and target-table pairs seen in moved columns; a FROM table is rewritten only
	 * when its pair is present here.
	 */
	private ArrayList<TableObject> replaceColumns = null;
	/**
	 * Set once any column is moved; the FROM walk changes nothing until then.
	 */
	private boolean movedColumnPresent = false;
	
	public ColumnMover(SelectQueryStatement sqs) {
		super(sqs);
	}
	/**
	 * Returns the inherited isReplacementNeeded flag as it stands after construction; this class
	 * sets it whenever a column is moved.
	 */
	public static boolean moveColumns(SelectQueryStatement sqs) {
		return new ColumnMover(sqs).isReplacementNeeded;
	}
	
	@Override
	public void transformQuery(TableColumn tableColumn) {
		if(tableColumn != null) {
			// Every entry is tried, and the table resolved from the alias picks which one applies;
			// e.g. CiId moves to PortalUsers for SdUser but to PortalDepartments for
			// DepartmentDefinition.
			COLUMN_MOVE_LIST.forEach(map -> {
				TreeMap<String, String> columnMap = map.get("column");
				TreeMap<String, String> tableMap = map.get("table");
				String columnName = tableColumn.getColumnName(), aliasName = tableColumn.getTableName();
				// Unqualified columns are left alone.
				if(aliasName != null) {
					boolean isDoubleQuotes = containsDoubleQuotes(aliasName);
					aliasName = removeQuotes(aliasName);
					columnName = removeQuotes(columnName);
					String tableName = aliasMap.get(aliasName);
					if(tableName != null) {
						tableName = removeQuotes(tableName);
						String newTableName = tableMap.get(tableName);
						if(columnMap.containsKey(columnName) && newTableName != null) {
							isReplacementNeeded = true;
							movedColumnPresent = true;
							replaceColumns.add(new TableObject(aliasName, newTableName));
							// E.g. u.CostPerHour with u mapped to SdUser becomes
							// uPortalUsers.CostPerHour; double quotes on the original alias are
							// put back on the new one.
							String newAliasName = aliasName + newTableName;
							if(isDoubleQuotes) {
								newAliasName = addDoubleQuotes(newAliasName);
							}
							tableColumn.setTableName(newAliasName);
						}
					}
				}
			});
			
		}
	}
	@Override
	public void transformQuery(FromClause fromClause) {
		if(fromClause != null) {
			// The FROM item list is walked once for each entry.
			COLUMN_MOVE_LIST.forEach(map -> transformQuery(fromClause.getFromItemList(), map));
		}
	}
	/**
	 * Rewrites matching FROM tables in place and inserts their join after them; the index moves
	 * past the inserted join so the same entry does not visit it.
	 */
	private void transformQuery(Vector fromTableList, HashMap<String, TreeMap<String, String>> map) {
		for(int i = 0; i < fromTableList.size(); i++) {
			Object obj = fromTableList.get(i);
			if(obj instanceof FromTable) {
				FromTable fromTable = (FromTable) obj;
				obj = fromTable.getTableName();
				String aliasName = fromTable.getAliasName();
				if (obj instanceof String) {
					if((aliasName != null) & movedColumnPresent) {
						String tableName = removeQuotes((String)obj);
						TreeMap<String, String> tableMap = map.get("table");
						String newTableName = tableMap.get(tableName);
						// Quotes are stripped only from a double-quoted alias, and they are
						// restored on the new alias.
						boolean containsDoubleQuotes = containsDoubleQuotes(aliasName);
						if(containsDoubleQuotes) {
							aliasName = removeQuotes(aliasName);
						}
						if(newTableName != null && replaceColumns.contains(new TableObject(aliasName, newTableName))) {
							TreeMap<String, String> joinMap = map.get("JOIN");
							String newAliasName = aliasName + newTableName;
							if(containsDoubleQuotes) {
								newAliasName = addDoubleQuotes(newAliasName);
							}
							// E.g. SdUser u becomes PortalUsers uPortalUsers, followed by a join
							// built from SdUser, u and UserId.
							fromTable.setTableName(newTableName);
							fromTable.setAliasName(newAliasName);
							// Each entry defines exactly one join column, so only the first key is
							// used.
							String joinColumn = joinMap.firstKey();
							fromTableList.add(++i, createNewJoinTable(tableName, aliasName, aliasName, newAliasName, joinColumn, joinMap.get(joinColumn)));
						}
					}
				} else {
					// A table name that is not a string, such as a subquery, is walked
					// recursively.
					transformQuery(obj);
				}
				// The table's join expression is passed through transformQuery as well, so columns
				// in its condition are also handled.
				transformQuery(fromTable.getJoinExpression());
			}
		}
	}
	@Override
	public void preProcess() {
		// Runs before the walk; transformQuery(TableColumn) adds to this list, so it must already
		// exist.
		replaceColumns = new ArrayList<>();
	}
	
	/**
	 * Builds four entries: SdUser CiId and CostPerHour to PortalUsers on UserId; SdUser
	 * AllowedToViewCost to PortalTechnicians on UserId; DepartmentDefinition CiId to
	 * PortalDepartments on DeptId; Resources ModifiedBy and ModifiedTime to AssetActivityField on
	 * RESOURCEID.
	 */
	private static ArrayList<HashMap<String, TreeMap<String, String>>> columnMoveList(){
		ArrayList<HashMap<String, TreeMap<String, String>>> list = new ArrayList<>();
		
		TreeMap<String, String> tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(SD_USER, PORTAL_USERS);
		TreeMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(CI_ID, CI_ID);
		columnMap.put(COST_PER_HOUR, COST_PER_HOUR);
		TreeMap<String, String> joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(USER_ID, USER_ID);
		HashMap<String, TreeMap<String, String>> hashMap = new HashMap<>();
		hashMap.put("table", tableMap);
		hashMap.put("column", columnMap);
		hashMap.put("JOIN", joinMap);
		list.add(hashMap);
		
		tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(SD_USER, PORTAL_TECHNICIANS);
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(ALLOWED_TO_VIEW_COST, ALLOWED_TO_VIEW_COST);
		joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(USER_ID, USER_ID);
		hashMap = new HashMap<>();
		hashMap.put("table", tableMap);
		hashMap.put("column", columnMap);
		hashMap.put("JOIN", joinMap);
		list.add(hashMap);
		
		tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(DEPARTMENT_DEFINITION, PORTAL_DEPARTMENTS);
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(CI_ID, CI_ID);
		joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(DEPT_ID, DEPT_ID);
		hashMap = new HashMap<>();
		hashMap.put("table", tableMap);
		hashMap.put("column", columnMap);
		hashMap.put("JOIN", joinMap);
		list.add(hashMap);
		
		tableMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		tableMap.put(RESOURCES, ASSETACTIVITYFIELD);
		columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		columnMap.put(MODIFIEDBY, MODIFIEDBY);
		columnMap.put(MODIFIEDTIME, MODIFIEDTIME);
		joinMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		joinMap.put(RESOURCEID, RESOURCEID);
		hashMap = new HashMap<>();
		hashMap.put("table", tableMap);
		hashMap.put("column", columnMap);
		hashMap.put("JOIN", joinMap);
		list.add(hashMap);
		
		return list;
	}
}
