// Stand-in for the framework's select query (com.adventnet.ds.query.SelectQuery): see SelectQueryImpl.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List<?> columns);

    boolean removeSelectColumn(Column column);

    void removeSelectColumn(int index);

    List<Column> getSelectColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    List<Join> getJoins();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumn(SortColumn sortColumn, int index);

    void addSortColumns(List<?> sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void addGroupByColumn(Column column, int index);

    void addGroupByColumns(List<?> columns);

    List getGroupByColumns();

    void setDistinct(boolean distinct);

    boolean isDistinct();

    List<Table> getTableList();

    String getTableNameForTableAlias(String tableAlias);

    Object clone();
}
