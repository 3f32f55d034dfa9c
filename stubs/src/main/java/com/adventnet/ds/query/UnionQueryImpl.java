// Stand-in for the framework's union query (com.adventnet.ds.query.UnionQueryImpl): two queries joined by
// UNION (or UNION ALL when duplicate rows are retained), sorted by the columns of the result and cut
// to a range.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery {
    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicateRows = retainDuplicateRows;
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public boolean isRetainDuplicateRows() {
        return retainDuplicateRows;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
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
    public String toString() {
        try {
            return SQLGenerator.literal().query(this);
        } catch (QueryConstructionException e) {
            return super.toString();
        }
    }
}
