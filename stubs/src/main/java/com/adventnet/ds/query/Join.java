// Stand-in for the framework's join (com.adventnet.ds.query.Join): joins a referenced table to a base
// table already in the query, on pairs of columns or on a criteria, as an inner or a left join.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class Join implements Serializable, Cloneable {
    public static final int INNER_JOIN = 2;
    public static final int LEFT_JOIN = 1;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, baseTable, referencedTable, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseTableColumns,
                referencedTableColumns, null, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(baseTable, baseTable, referencedTable, referencedTable, criteria, joinType);
    }

    /** A join on a criteria, each table given with its alias (as its one caller gives them). */
    public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias,
            Criteria criteria, int joinType) {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), null, null, criteria,
                joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            int joinType) {
        this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, null, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, null, null, criteria, joinType);
    }

    private Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public int getNumberOfColumns() {
        return baseTableColumns == null ? 0 : baseTableColumns.length;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable) && joinType == j.joinType
                && Arrays.equals(baseTableColumns, j.baseTableColumns)
                && Arrays.equals(referencedTableColumns, j.referencedTableColumns) && Objects.equals(criteria, j.criteria);
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseTable, referencedTable, joinType);
    }

    @Override
    public String toString() {
        return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + referencedTable + " to " + baseTable;
    }
}
