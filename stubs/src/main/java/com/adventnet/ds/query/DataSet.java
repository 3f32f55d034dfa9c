// Stand-in for the framework's query result (com.adventnet.ds.query.DataSet): a forward-only cursor over
// the rows of a query, read by 1-based index or by column alias (case-insensitive).
package com.adventnet.ds.query;

import com.adventnet.db.adapter.ResultSetAdapter;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet implements AutoCloseable {
    private final ResultSet resultSet;
    private final Statement statement;
    private final ResultSetMetaData metaData;

    public DataSet(ResultSetAdapter adapter, Statement statement) throws SQLException {
        this(adapter.getResultSet(), statement);
    }

    public DataSet(ResultSet resultSet, Statement statement) throws SQLException {
        this.resultSet = resultSet;
        this.statement = statement;
        this.metaData = resultSet.getMetaData();
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public ResultSetMetaData getMetaData() {
        return metaData;
    }

    public int getColumnCount() throws SQLException {
        return metaData.getColumnCount();
    }

    /** The alias the column was selected under, in upper case as the code names columns. */
    public String getColumnName(int index) throws SQLException {
        return metaData.getColumnLabel(index).toUpperCase();
    }

    public int findColumn(String columnAlias) throws SQLException {
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnLabel(i).equalsIgnoreCase(columnAlias)) {
                return i;
            }
        }
        throw new SQLException("No column " + columnAlias + " in the result");
    }

    public Object getValue(int index) throws SQLException {
        Object value = resultSet.getObject(index);
        if (value instanceof java.sql.Array) {
            return ((java.sql.Array) value).getArray();
        }
        return value;
    }

    /** The value as the java.sql.Types type names it (INTEGER, BIGINT, VARCHAR, BOOLEAN...). */
    public Object getValue(int index, int sqlType) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        switch (sqlType) {
            case java.sql.Types.INTEGER:
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
            case java.sql.Types.BIGINT:
                return getAsLong(index);
            case java.sql.Types.BOOLEAN:
                return getAsBoolean(index);
            case java.sql.Types.VARCHAR:
            case java.sql.Types.CHAR:
                return v.toString();
            default:
                return v;
        }
    }

    public Object getValue(String columnAlias) throws SQLException {
        return getValue(findColumn(columnAlias));
    }

    public Object getObject(int index) throws SQLException {
        return getValue(index);
    }

    public Object getObject(String columnAlias) throws SQLException {
        return getValue(columnAlias);
    }

    public String getAsString(int index) throws SQLException {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String columnAlias) throws SQLException {
        return getAsString(findColumn(columnAlias));
    }

    public Long getAsLong(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public Long getAsLong(String columnAlias) throws SQLException {
        return getAsLong(findColumn(columnAlias));
    }

    public Boolean getAsBoolean(int index) throws SQLException {
        Object v = getValue(index);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    public Boolean getAsBoolean(String columnAlias) throws SQLException {
        return getAsBoolean(findColumn(columnAlias));
    }

    public String getString(int index) throws SQLException {
        return resultSet.getString(index);
    }

    public String getString(String columnAlias) throws SQLException {
        return resultSet.getString(findColumn(columnAlias));
    }

    public int getInt(int index) throws SQLException {
        return resultSet.getInt(index);
    }

    public int getInt(String columnAlias) throws SQLException {
        return resultSet.getInt(findColumn(columnAlias));
    }

    public long getLong(int index) throws SQLException {
        return resultSet.getLong(index);
    }

    public long getLong(String columnAlias) throws SQLException {
        return resultSet.getLong(findColumn(columnAlias));
    }

    public double getDouble(int index) throws SQLException {
        return resultSet.getDouble(index);
    }

    public double getDouble(String columnAlias) throws SQLException {
        return resultSet.getDouble(findColumn(columnAlias));
    }

    public boolean getBoolean(int index) throws SQLException {
        return resultSet.getBoolean(index);
    }

    public boolean getBoolean(String columnAlias) throws SQLException {
        return resultSet.getBoolean(findColumn(columnAlias));
    }

    /** Closes the result and its statement; the connection stays with the caller. */
    @Override
    public void close() throws SQLException {
        try {
            resultSet.close();
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }
}
