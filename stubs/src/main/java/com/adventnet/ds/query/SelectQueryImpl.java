// Stand-in for the framework's select query (com.adventnet.ds.query.SelectQueryImpl): a base table (or
// derived table), joins, select columns, criteria, group by, sort columns and a range; RelationalAPI
// and DataAccess turn it into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private Table baseTable;
    private ArrayList<Column> selectColumns = new ArrayList<>();
    private ArrayList<Join> joins = new ArrayList<>();
    private ArrayList<SortColumn> sortColumns = new ArrayList<>();
    private ArrayList<Column> groupByColumns = new ArrayList<>();
    private Criteria criteria;
    private Criteria havingCriteria;
    private Range range;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(index, column);
    }

    @Override
    public void addSelectColumns(List<?> columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    @Override
    public boolean removeSelectColumn(Column column) {
        return selectColumns.remove(column);
    }

    @Override
    public void removeSelectColumn(int index) {
        selectColumns.remove(index);
    }

    /** The select columns, as a list of their own (callers replace select columns while they walk it). */
    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(index, sortColumn);
    }

    @Override
    public void addSortColumns(List<?> columns) {
        for (Object c : columns) {
            sortColumns.add((SortColumn) c);
        }
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    /** The sort columns, as a list of their own (callers remove sort columns while they walk it). */
    @Override
    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        groupByColumns = new ArrayList<>();
        havingCriteria = null;
        if (groupByClause != null) {
            groupByColumns.addAll(groupByClause.getGroupByColumns());
            havingCriteria = groupByClause.getCriteria();
        }
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByColumns.isEmpty() ? null : new GroupByClause(groupByColumns, havingCriteria);
    }

    @Override
    public void addGroupByColumn(Column column) {
        groupByColumns.add(column);
    }

    @Override
    public void addGroupByColumn(Column column, int index) {
        groupByColumns.add(index, column);
    }

    @Override
    public void addGroupByColumns(List<?> columns) {
        for (Object c : columns) {
            groupByColumns.add(c instanceof GroupByColumn ? ((GroupByColumn) c).getGroupByColumn() : (Column) c);
        }
    }

    @Override
    public List getGroupByColumns() {
        return groupByColumns;
    }

    Criteria getHavingCriteria() {
        return havingCriteria;
    }

    @Override
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    /** The base table first, then each joined table in the order of the joins. */
    @Override
    public List<Table> getTableList() {
        List<Table> tables = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        tables.add(baseTable);
        aliases.add(baseTable.getTableAlias());
        for (Join j : joins) {
            for (Table t : new Table[] {j.getBaseTable(), j.getReferencedTable()}) {
                if (!aliases.contains(t.getTableAlias())) {
                    aliases.add(t.getTableAlias());
                    tables.add(t);
                }
            }
        }
        return tables;
    }

    @Override
    public String getTableNameForTableAlias(String tableAlias) {
        for (Table t : getTableList()) {
            if (t.getTableAlias().equals(tableAlias)) {
                return t.getTableName();
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.selectColumns = (ArrayList<Column>) selectColumns.clone();
            q.joins = (ArrayList<Join>) joins.clone();
            q.sortColumns = (ArrayList<SortColumn>) sortColumns.clone();
            q.groupByColumns = (ArrayList<Column>) groupByColumns.clone();
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectQueryImpl && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        try {
            return SQLGenerator.literal().select(this);
        } catch (QueryConstructionException e) { // Object's toString would ask hashCode, which asks this
            return getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(this));
        }
    }
}
