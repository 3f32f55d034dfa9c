// Stand-in for the database migration's sanity-test hook (com.adventnet.db.migration.test.SanityTestHandler): the product's handler is named in conf/dbmigration.conf.
package com.adventnet.db.migration.test;

import com.adventnet.ds.query.SelectQuery;

import org.json.JSONObject;

public interface SanityTestHandler {
    /**
     * Called before each query that reads a table for the comparison.
     */
    void preInvokeForSelectSQL(SelectQuery selectQuery);

    /**
     * Whether a row that differs between source and destination may be ignored.
     */
    boolean isDiffIgnorable(String tableName, JSONObject row);
}
