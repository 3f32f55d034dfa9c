/*
 * Rewrites a parsed SELECT for People columns whose values now live in UserAdditionalFields,
 * reached from People through PortalUsers. transformQuery(TableColumn) looks up each column of a
 * People alias in the udf map, which preProcess loads. On a hit it renames the column and moves it
 * onto the alias plus UserAdditionalFields. Once any such column is found,
 * transformQuery(FromClause) inserts two joins after each aliased People table: PortalUsers built
 * with CiId, then UserAdditionalFields built with Instance_Id and UserId. The People entry itself
 * stays in the query.
 */
package com.calvodex.servicedesk.reports.sdpswissql;

import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;

import java.util.TreeMap;
import java.util.Vector;

public class SplitTableWithJoinsTransformer extends QueryTransformer {

    public SplitTableWithJoinsTransformer(SelectQueryStatement selectQueryStatement) {
        super(selectQueryStatement);
    }

    /**
     * Set by the column pass and never reset; without it transformQuery(FromClause) adds no joins.
     */
    private boolean isMovedColumnPresent = false;
    /**
     * Static, so it is shared by every instance, and each preProcess call replaces it. It must be
     * loaded before transformQuery(TableColumn) runs, because that method reads it without a null
     * check.
     */
    private static TreeMap<String, String> udf;

    private static final String PEOPLE = "People";
    private static final String PORTAL_USERS = "PortalUsers";
    private static final String USER_ADDITIONAL_FIELDS = "UserAdditionalFields";
    private static final String CI_ID = "CiId";
    private static final String USER_ID = "UserId";
    private static final String INSTANCE_ID = "Instance_Id";

    /**
     * Returns true when at least one People column reference was renamed.
     */
    public static boolean transformSplitTable(SelectQueryStatement selectQueryStatement) {
        SplitTableWithJoinsTransformer transformer = new SplitTableWithJoinsTransformer(selectQueryStatement);
        return transformer.isReplacementNeeded;
    }

    @Override
    public void transformQuery(TableColumn tableColumn) {
        String aliasName = tableColumn.getTableName();
        if (aliasName != null) {
            boolean isDoubleQuotesPresent = containsDoubleQuotes(aliasName);
            if (isDoubleQuotesPresent) {
                aliasName = removeQuotes(aliasName);
            }

            String tableName = aliasMap.get(aliasName);
            // Only columns whose alias resolves to the People table are considered.
            if (equalsIgnoreQuotes(PEOPLE, tableName)) {
                String columnName = removeQuotes(tableColumn.getColumnName());
                String newColumnName = udf.get(columnName);
                if (newColumnName != null) {
                    isMovedColumnPresent = true;
                    isReplacementNeeded = true;
                    tableColumn.setColumnName(newColumnName);

                    // Example: People aliased p with udf column X mapped to Y becomes
                    // pUserAdditionalFields.Y, the alias given to the second inserted join.
                    aliasName += USER_ADDITIONAL_FIELDS;
                    if (isDoubleQuotesPresent) {
                        aliasName = addDoubleQuotes(aliasName);
                    }
                    tableColumn.setTableName(aliasName);
                }
            }
        }
    }

    @Override
    public void transformQuery(FromClause fromClause) {
        if (isMovedColumnPresent && fromClause != null) {
            Vector fromItems = fromClause.getFromItemList();
            String joinColumn, joinTable, lastTableAlias, newAlias, table, alias;
            Object tableObj;
            for (int i = 0; i < fromItems.size(); i++) {

                Object fromTableObj = fromItems.get(i);
                if (fromTableObj instanceof FromTable) {
                    FromTable fromTable = (FromTable) fromTableObj;
                    tableObj = fromTable.getTableName();
                    if (tableObj instanceof String) {
                        table = removeQuotes((String) tableObj);
                        if (equalsIgnoreQuotes(PEOPLE, table)) {
                            alias = fromTable.getAliasName();

                            // Unaliased People tables get no joins, since both new aliases are
                            // built from this alias.
                            if (alias != null) {
                                boolean isDoubleQuotesPresent = containsDoubleQuotes(alias);
                                if (isDoubleQuotesPresent) {
                                    alias = removeQuotes(alias);
                                }

                                // First join, example for alias p: PortalUsers with alias
                                // pPortalUsers, linked to p and built with CiId on both sides.
                                joinTable = PORTAL_USERS;
                                lastTableAlias = alias;
                                alias += PORTAL_USERS;
                                newAlias = alias;
                                if (isDoubleQuotesPresent) {
                                    newAlias = addDoubleQuotes(newAlias);
                                }
                                joinColumn = CI_ID;

                                // Each insertion advances i, so the inserted items are skipped by
                                // the loop.
                                fromItems.add(++i, createNewJoinTable(joinTable, newAlias, newAlias, lastTableAlias, joinColumn, CI_ID));

                                // Second join: UserAdditionalFields with alias
                                // pUserAdditionalFields, linked to the unquoted pPortalUsers
                                // through Instance_Id and UserId.
                                table = lastTableAlias;
                                lastTableAlias = alias;
                                alias = table + USER_ADDITIONAL_FIELDS;
                                newAlias = alias;
                                if (isDoubleQuotesPresent) {
                                    newAlias = addDoubleQuotes(newAlias);
                                }
                                joinTable = USER_ADDITIONAL_FIELDS;
                                joinColumn = INSTANCE_ID;

                                fromItems.add(++i, createNewJoinTable(joinTable, newAlias, newAlias, lastTableAlias, joinColumn, USER_ID));
                            }
                        }
                    } else {
                        transformQuery(fromTableObj);
                    }

                    // Join conditions are transformed too, including those of People entries that
                    // just gained joins.
                    transformQuery(fromTable.getJoinExpression());
                }
            }
        }
    }

    /**
     * Reloads the UDF column map into the static field before transformation.
     */
    @Override
    public void preProcess() {
        udf = readFromUDFFile();
    }
}
