// Stand-in for the framework's subquery column (com.adventnet.ds.query.DerivedColumn): a select query
// used as a value, as in "col IN (SELECT ...)".
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final Query subQuery;

    public DerivedColumn(String columnAlias, Query subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
