// Stand-in for the framework's subquery table (com.adventnet.ds.query.DerivedTable): a select or union
// query used in FROM under an alias.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    private final Query subQuery;

    public DerivedTable(String tableAlias, Query subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
