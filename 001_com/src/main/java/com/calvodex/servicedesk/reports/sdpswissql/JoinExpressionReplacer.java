/*
 * Rewrites JOIN conditions that compare UserSiteMapping.SITEID with another table's column,
 * swapping the from-item that carries such a condition for two configured LEFT JOINs on
 * SiteConfigSettings and UserSiteMapping. preProcess builds three case-insensitive lookups: the
 * columns that trigger a rewrite, a table-and-column partner whose joins are exempt, and the
 * replacement join criteria. transformQuery(FromClause) walks each from-item's join conditions and
 * asks checkForModifiedCriteria, in both operand orders, whether a condition qualifies. That check
 * resolves aliases through the inherited aliasMap and isModifiedValueColumn. replaceJoinExpression
 * reports whether any condition matched.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;

import java.util.ArrayList;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class JoinExpressionReplacer extends QueryTransformer {

	/**
	 * Set to true only in checkForModifiedCriteria, together with the inherited
	 * isReplacementNeeded, and returned by replaceJoinExpression.
	 */
	private boolean isTranformedQuery;

	/**
	 * Real table name mapped to the columns whose join conditions are rewritten; at present only
	 * UserSiteMapping with SITEID.
	 */
	private TreeMap<String, TreeSet<String>> toTransformColumns;
	/**
	 * Table, then column, mapped to a two-element list of partner table name and partner column
	 * name; a join to that partner leaves the condition untouched.
	 */
	private TreeMap<String, TreeMap<String, ArrayList<String>>> notToMatchForTableJoins;

	/**
	 * Table, then column, mapped to the joins inserted in place of the from-item; the list order
	 * is the insertion order used in transformQuery.
	 */
	private TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>> newJoinsForColumns;

	/**
	 * Protected Constructor to create transformer Object
	 * 
	 * @param selectQueryStatement object of SelectQueryStatement
	 */
	protected JoinExpressionReplacer(SelectQueryStatement selectQueryStatement) {
		super(selectQueryStatement);
	}

	/**
	 * To Process the Query. Method overridden from {@link QueryTransformer}
	 * 
	 */
	@Override
	public void preProcess() {

		// The superclass setup runs first, then both maps are built; transformQuery and
		// checkForModifiedCriteria read them without null checks.
		super.preProcess();

		initTransformedColumns();

		initTransformedColumnNewJoins();

	}

	private void initTransformedColumnNewJoins() {

		newJoinsForColumns = new TreeMap<String, TreeMap<String, ArrayList<QueryJoinCriteria>>>(String.CASE_INSENSITIVE_ORDER);
		TreeMap<String, ArrayList<QueryJoinCriteria>> columnJoinsMap = new TreeMap<String, ArrayList<QueryJoinCriteria>>(String.CASE_INSENSITIVE_ORDER);
		ArrayList<QueryJoinCriteria> joinCriteria = new ArrayList<>();

		// First replacement join: SiteConfigSettings matched on SITEID against UserSiteMapping,
		// plus a fixed CONFIGID = 7 condition.
		QueryJoinCriteria queryJoinCriteria = new QueryJoinCriteria();
		queryJoinCriteria.setJoinType("LEFT JOIN");
		queryJoinCriteria.setJoinTableName("SiteConfigSettings");
		queryJoinCriteria.addParentCondition("UserSiteMapping", "SITEID", "SiteConfigSettings", "SITEID", "=", "AND");
		queryJoinCriteria.addCondition("SiteConfigSettings", "CONFIGID", "7", "=", "AND");

		joinCriteria.add(queryJoinCriteria);

		// Second replacement join re-adds UserSiteMapping, matched against
		// SiteConfigSettings.REFER_TO_SITE_ID.
		queryJoinCriteria = new QueryJoinCriteria();
		queryJoinCriteria.setJoinType("LEFT JOIN");
		queryJoinCriteria.setJoinTableName("UserSiteMapping");
		queryJoinCriteria.addParentCondition("UserSiteMapping", "SITEID", "SiteConfigSettings", "REFER_TO_SITE_ID", "=", "AND");

		// This sibling is attached to the SITEID IS NULL condition on the next line through an OR,
		// so the two NULL tests are grouped and then ANDed with the parent condition.
		QueryJoinCondition siblingCondition = new QueryJoinCondition("SiteConfigSettings", "REFER_TO_SITE_ID", "NULL", "=", "AND", false, false);
		queryJoinCriteria.addConditionWithSibling("UserSiteMapping", "SITEID", "NULL", "=", "OR", siblingCondition, "AND");

		joinCriteria.add(queryJoinCriteria);

		columnJoinsMap.put("SITEID", joinCriteria);
		newJoinsForColumns.put("UserSiteMapping", columnJoinsMap);
	}

	private void initTransformedColumns() {
		toTransformColumns = new TreeMap<String, TreeSet<String>>(String.CASE_INSENSITIVE_ORDER);
		TreeSet<String> columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

		columns.add("SITEID");

		toTransformColumns.put("UserSiteMapping", columns);

		notToMatchForTableJoins = new TreeMap<String, TreeMap<String, ArrayList<String>>>(String.CASE_INSENSITIVE_ORDER);

		// Read by position in checkForModifiedCriteria: index 0 is the partner table name and
		// index 1 is the partner column name.
		ArrayList<String> notToTransformIfTableJoin = new ArrayList<>();
		notToTransformIfTableJoin.add("SiteConfigSettings");
		notToTransformIfTableJoin.add("SITEID");

		TreeMap<String, ArrayList<String>> columnMapping = new TreeMap<String, ArrayList<String>>(String.CASE_INSENSITIVE_ORDER);
		columnMapping.put("SITEID", notToTransformIfTableJoin);

		notToMatchForTableJoins.put("UserSiteMapping", columnMapping);
	}

	/**
	 * Modifies the WhereExpressions with the mapped table and columns
	 * 
	 * @param fromClause object of FromClause
	 * 
	 */
	@Override
	public void transformQuery(FromClause fromClause) {

		// Returns silently on a null clause; any item that is not a FromTable is cast to
		// FromClause and recursed into.
		if (fromClause != null) {
			Vector vFromItemList = fromClause.getFromItemList();

			for (int i = 0; i < vFromItemList.size(); i++) {
				if (vFromItemList.get(i) instanceof FromTable) {
					FromTable fromTable = (FromTable) vFromItemList.get(i);

					if (fromTable.getJoinClause() != null) {

						Vector vJoinExpressions = fromTable.getJoinExpression();
						if (vJoinExpressions != null) {
							for (int j = 0; j < vJoinExpressions.size(); j++) {
								Object joinExpression = vJoinExpressions.get(j);

								if (joinExpression instanceof WhereExpression) {

									WhereExpression whereExpression = (WhereExpression) joinExpression;
									Vector vWhereExpressionWhereItems = whereExpression.getWhereItems();

									for (int k = 0; k < vWhereExpressionWhereItems.size(); k++) {
										Object whereItemObj = vWhereExpressionWhereItems.get(k);

										if (whereItemObj instanceof WhereItem) {

											WhereItem whereItem = (WhereItem) whereItemObj;
											WhereColumn leftWhereColumn = whereItem.getLeftWhereExp();
											WhereColumn rightWhereColumn = whereItem.getRightWhereExp();
											String operator = whereItem.getOperator();

											// The column to rewrite may sit on either side of the
											// operator, so the check is retried with the operands
											// swapped when the first order yields nothing.
											ArrayList<TableColumn> columns = checkForModifiedCriteria(leftWhereColumn, rightWhereColumn, operator);

											if (columns == null) {
												columns = checkForModifiedCriteria(rightWhereColumn, leftWhereColumn, operator);
											}

											if (columns != null) {
												TableColumn toTranformTableColumn = columns.get(0);
												TableColumn parentJoinTableColumn = columns.get(1);

												if (toTranformTableColumn != null) {

													String tableAliasName = toTranformTableColumn.getTableName();
													// The alias is looked up as stored, without removing
													// quotes, unlike the lookups in
													// checkForModifiedCriteria.
													String tableName = aliasMap.get(tableAliasName);

													String columnName = toTranformTableColumn.getColumnName();

													TreeMap<String, ArrayList<QueryJoinCriteria>> columnJoinsMap = newJoinsForColumns.get(tableName);
													if (columnJoinsMap != null) {

														ArrayList<QueryJoinCriteria> joinCriteria = columnJoinsMap.get(columnName);

														if (joinCriteria != null) {
															for (QueryJoinCriteria queryJoinCriteria : joinCriteria) {

																// Each new join is inserted at i, which pushes the
																// current table one slot right, and then i is
																// advanced. With two criteria starting at i = 3, the
																// joins land at 3 and 4, the original table moves to
																// 5, and i ends at 5.
																vFromItemList.add(i++, constructJoinTable(fromTable, queryJoinCriteria.getJoinType(), queryJoinCriteria.getJoinTableName(), getNewTableAlias(queryJoinCriteria.getJoinTableName(), queryJoinCriteria.getJoinTableName()), queryJoinCriteria, parentJoinTableColumn));
															}
															// Removes the original table at the advanced index
															// and steps i back. In the example, index 5 is
															// removed and i becomes 4, so the outer loop's
															// increment resumes at the next original item.
															vFromItemList.remove(i--);
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				} else {
					transformQuery((FromClause) vFromItemList.get(i));
				}
			}
		}
	}

	/**
	 * Returns a two-element list [column to rewrite, column it is joined to] when the left operand
	 * is a single rewritable column. The second element is null if the right operand is not a
	 * plain column. Returns null otherwise, or when the join partner is the exempt pair.
	 */
	private ArrayList<TableColumn> checkForModifiedCriteria(WhereColumn leftWhereColumn, WhereColumn rightWhereColumn, String operator) {

		ArrayList<TableColumn> returnColumns = null;

		TableColumn toTransformColumn = null;
		TableColumn joinedToColumn = null;

		if ((leftWhereColumn != null) && (rightWhereColumn != null) && (operator != null)) {

			Vector leftWhereColumnExpression = leftWhereColumn.getColumnExpression();
			Vector rightWhereColumnExpression = rightWhereColumn.getColumnExpression();

			if (leftWhereColumnExpression != null && leftWhereColumnExpression.size() == 1) {

				Object columnObject = leftWhereColumnExpression.get(0);
				if (columnObject instanceof TableColumn) {

					TableColumn tableColumn = (TableColumn) columnObject;
					TableColumn isModifiedColumn = isModifiedValueColumn(tableColumn);

					// JOIN Condition contains a column to be transformed
					if (isModifiedColumn != null) {

						// Only the first element of the right operand is examined.
						Object joinColumnObject = rightWhereColumnExpression.get(0);
						if (joinColumnObject instanceof TableColumn) {

							joinedToColumn = (TableColumn) rightWhereColumnExpression.get(0);
							if (joinedToColumn.getTableName() != null ) {

								String joinedTableName = aliasMap.get(joinedToColumn.getTableName());
								String joinedColumnName = joinedToColumn.getColumnName();
								
								// Quotes are removed before the alias lookup so a quoted alias
								// resolves the same as an unquoted one.
								String tableName = aliasMap.get(removeQuotes(isModifiedColumn.getTableName()));
								
								ArrayList<String> notToJoinTableAndColumnName = Optional.ofNullable(notToMatchForTableJoins.get(tableName))
										.map(map -> map.get(removeQuotes(isModifiedColumn.getColumnName())))
										.orElse(null);
								
								// For usm.SITEID = scs.SITEID, where scs aliases
								// SiteConfigSettings, the partner matches [SiteConfigSettings,
								// SITEID] and null is returned. The swapped call then also returns
								// null, because scs.SITEID is not a rewritable column.
								if (notToJoinTableAndColumnName != null && 
										joinedTableName.equalsIgnoreCase(notToJoinTableAndColumnName.get(0)) && 
										joinedColumnName.equalsIgnoreCase(notToJoinTableAndColumnName.get(1))) {
									return null;
								}
							}
						}

						toTransformColumn = tableColumn;
					}
				}
			} else {
				// Left operands that are not exactly one element are handed to the inherited
				// general transformQuery overload, and nothing is returned for them here.
				transformQuery(leftWhereColumnExpression);
			}

			// Both stay null unless the left column qualified; a non-null result therefore always
			// has a non-null first element.
			if (toTransformColumn == null && joinedToColumn == null) {
				return null;
			}

			returnColumns = new ArrayList<>();
			returnColumns.add(toTransformColumn);
			returnColumns.add(joinedToColumn);

			if (returnColumns != null) {
				isReplacementNeeded = true;
				isTranformedQuery = true;
			}
		}
		return returnColumns;
	}

	/**
	 * Returns the same column when its alias maps to a table listed in toTransformColumns and its
	 * column name is in that table's set, ignoring case; otherwise null.
	 */
	private TableColumn isModifiedValueColumn(TableColumn tableColumn) {
		TableColumn isModifiedColumn = null;

		if (tableColumn != null) {
			String aliasName = tableColumn.getTableName();
			String columnName = tableColumn.getColumnName();

			aliasName = removeQuotes(aliasName);

			String tableName = aliasMap.get(aliasName);
			if (tableName != null) {
				if (toTransformColumns.keySet().stream().anyMatch(tableName::equalsIgnoreCase)) {
					TreeSet<String> columnSet = toTransformColumns.get(tableName);

					isModifiedColumn = columnSet.stream().anyMatch(columnName::equalsIgnoreCase) ? tableColumn : null;
				}
			}
		}
		return isModifiedColumn;
	}

	/**
	 * To transform the join expressions of the given SelectQueryStatement by adding the mapped joins
	 * 
	 * @param selectQueryStatement object of SelectQueryStatement from swissql api
	 * @return true if the query was transformed
	 */
	public static boolean replaceJoinExpression(SelectQueryStatement selectQueryStatement) {
		// The flag is read after construction completes; it is true only if
		// checkForModifiedCriteria ran and matched during that construction.
		return new JoinExpressionReplacer(selectQueryStatement).isTranformedQuery;
	}

}
