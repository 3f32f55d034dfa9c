// Stand-in for the framework's database adapter result (com.adventnet.db.adapter.ResultSetAdapter): the
// JDBC result that a DataSet reads.
package com.adventnet.db.adapter;

import java.sql.ResultSet;

public class ResultSetAdapter {
    private final ResultSet resultSet;

    public ResultSetAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }
}
