// Stand-in for the framework's delete query (com.adventnet.ds.query.DeleteQueryImpl): deletes the rows of
// one table that a criteria (over that table and its joins) selects.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public DeleteQueryImpl(Table table) {
        this(table.getTableName());
    }

    @Override
    public String getTableName() {
        return tableName;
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
    public String toString() {
        try {
            return SQLGenerator.literal().delete(this);
        } catch (QueryConstructionException e) {
            return super.toString();
        }
    }
}
