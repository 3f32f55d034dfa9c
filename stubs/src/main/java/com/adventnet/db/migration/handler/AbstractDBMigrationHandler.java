// Stand-in for the database migration's per-table hook (com.adventnet.db.migration.handler.AbstractDBMigrationHandler): the default leaves each table as it is.
package com.adventnet.db.migration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDBMigrationHandler {

    public boolean processTable(String tableName) {
        return true;
    }

    public void preInvokeForCreateTable(String tableName) throws Exception {
    }

    public void postInvokeForCreateTable(String tableName) throws Exception {
    }

    public void preInvokeForFetchdata(SelectQuery query) throws Exception {
    }

    /**
     * The names of the columns the query selects.
     */
    public List<String> getSelectColumns(SelectQuery query) throws Exception {
        List<String> names = new ArrayList<>();
        for (Object column : query.getSelectColumns()) {
            names.add(((Column) column).getColumnName());
        }
        return names;
    }

    public Row preInvokeForInsert(Row row) throws Exception {
        return row;
    }
}
