// Stand-in for the framework's union query (com.adventnet.ds.query.UnionQueryImpl): two queries joined by
// UNION (or UNION ALL when duplicate rows are retained).
package com.adventnet.ds.query;

public class UnionQueryImpl implements UnionQuery {
    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicateRows;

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
    public String toString() {
        try {
            return SQLGenerator.literal().query(this);
        } catch (QueryConstructionException e) {
            return super.toString();
        }
    }
}
