// Stand-in for the framework's union query (com.adventnet.ds.query.UnionQuery): see UnionQueryImpl.
package com.adventnet.ds.query;

public interface UnionQuery extends Query {
    Query getLeftQuery();

    Query getRightQuery();

    boolean isRetainDuplicateRows();

    void addSortColumn(SortColumn sortColumn);

    java.util.List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();
}
