// Stand-in for the framework's database adapter result (com.adventnet.db.adapter.ResultSetAdapter): the JDBC result
// that a DataSet reads, itself a ResultSet that hands every call on to the driver's.
package com.adventnet.db.adapter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ResultSetAdapter implements ResultSet {
    private final ResultSet resultSet;

    public ResultSetAdapter(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    public void close() throws SQLException {
        resultSet.close();
    }

    public boolean wasNull() throws SQLException {
        return resultSet.wasNull();
    }

    public String getString(int columnIndex) throws SQLException {
        return resultSet.getString(columnIndex);
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        return resultSet.getBoolean(columnIndex);
    }

    public byte getByte(int columnIndex) throws SQLException {
        return resultSet.getByte(columnIndex);
    }

    public short getShort(int columnIndex) throws SQLException {
        return resultSet.getShort(columnIndex);
    }

    public int getInt(int columnIndex) throws SQLException {
        return resultSet.getInt(columnIndex);
    }

    public long getLong(int columnIndex) throws SQLException {
        return resultSet.getLong(columnIndex);
    }

    public float getFloat(int columnIndex) throws SQLException {
        return resultSet.getFloat(columnIndex);
    }

    public double getDouble(int columnIndex) throws SQLException {
        return resultSet.getDouble(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        return resultSet.getBigDecimal(columnIndex, scale);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        return resultSet.getBytes(columnIndex);
    }

    public java.sql.Date getDate(int columnIndex) throws SQLException {
        return resultSet.getDate(columnIndex);
    }

    public java.sql.Time getTime(int columnIndex) throws SQLException {
        return resultSet.getTime(columnIndex);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
        return resultSet.getTimestamp(columnIndex);
    }

    public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
        return resultSet.getAsciiStream(columnIndex);
    }

    public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException {
        return resultSet.getUnicodeStream(columnIndex);
    }

    public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException {
        return resultSet.getBinaryStream(columnIndex);
    }

    public String getString(String columnLabel) throws SQLException {
        return resultSet.getString(columnLabel);
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return resultSet.getBoolean(columnLabel);
    }

    public byte getByte(String columnLabel) throws SQLException {
        return resultSet.getByte(columnLabel);
    }

    public short getShort(String columnLabel) throws SQLException {
        return resultSet.getShort(columnLabel);
    }

    public int getInt(String columnLabel) throws SQLException {
        return resultSet.getInt(columnLabel);
    }

    public long getLong(String columnLabel) throws SQLException {
        return resultSet.getLong(columnLabel);
    }

    public float getFloat(String columnLabel) throws SQLException {
        return resultSet.getFloat(columnLabel);
    }

    public double getDouble(String columnLabel) throws SQLException {
        return resultSet.getDouble(columnLabel);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return resultSet.getBigDecimal(columnLabel, scale);
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return resultSet.getBytes(columnLabel);
    }

    public java.sql.Date getDate(String columnLabel) throws SQLException {
        return resultSet.getDate(columnLabel);
    }

    public java.sql.Time getTime(String columnLabel) throws SQLException {
        return resultSet.getTime(columnLabel);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
        return resultSet.getTimestamp(columnLabel);
    }

    public java.io.InputStream getAsciiStream(String columnLabel) throws SQLException {
        return resultSet.getAsciiStream(columnLabel);
    }

    public java.io.InputStream getUnicodeStream(String columnLabel) throws SQLException {
        return resultSet.getUnicodeStream(columnLabel);
    }

    public java.io.InputStream getBinaryStream(String columnLabel) throws SQLException {
        return resultSet.getBinaryStream(columnLabel);
    }

    public java.sql.SQLWarning getWarnings() throws SQLException {
        return resultSet.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        resultSet.clearWarnings();
    }

    public String getCursorName() throws SQLException {
        return resultSet.getCursorName();
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        return resultSet.getMetaData();
    }

    public Object getObject(int columnIndex) throws SQLException {
        return resultSet.getObject(columnIndex);
    }

    public Object getObject(String columnLabel) throws SQLException {
        return resultSet.getObject(columnLabel);
    }

    public int findColumn(String columnLabel) throws SQLException {
        return resultSet.findColumn(columnLabel);
    }

    public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
        return resultSet.getCharacterStream(columnIndex);
    }

    public java.io.Reader getCharacterStream(String columnLabel) throws SQLException {
        return resultSet.getCharacterStream(columnLabel);
    }

    public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        return resultSet.getBigDecimal(columnIndex);
    }

    public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return resultSet.getBigDecimal(columnLabel);
    }

    public boolean isBeforeFirst() throws SQLException {
        return resultSet.isBeforeFirst();
    }

    public boolean isAfterLast() throws SQLException {
        return resultSet.isAfterLast();
    }

    public boolean isFirst() throws SQLException {
        return resultSet.isFirst();
    }

    public boolean isLast() throws SQLException {
        return resultSet.isLast();
    }

    public void beforeFirst() throws SQLException {
        resultSet.beforeFirst();
    }

    public void afterLast() throws SQLException {
        resultSet.afterLast();
    }

    public boolean first() throws SQLException {
        return resultSet.first();
    }

    public boolean last() throws SQLException {
        return resultSet.last();
    }

    public int getRow() throws SQLException {
        return resultSet.getRow();
    }

    public boolean absolute(int row) throws SQLException {
        return resultSet.absolute(row);
    }

    public boolean relative(int rows) throws SQLException {
        return resultSet.relative(rows);
    }

    public boolean previous() throws SQLException {
        return resultSet.previous();
    }

    public void setFetchDirection(int direction) throws SQLException {
        resultSet.setFetchDirection(direction);
    }

    public int getFetchDirection() throws SQLException {
        return resultSet.getFetchDirection();
    }

    public void setFetchSize(int rows) throws SQLException {
        resultSet.setFetchSize(rows);
    }

    public int getFetchSize() throws SQLException {
        return resultSet.getFetchSize();
    }

    public int getType() throws SQLException {
        return resultSet.getType();
    }

    public int getConcurrency() throws SQLException {
        return resultSet.getConcurrency();
    }

    public boolean rowUpdated() throws SQLException {
        return resultSet.rowUpdated();
    }

    public boolean rowInserted() throws SQLException {
        return resultSet.rowInserted();
    }

    public boolean rowDeleted() throws SQLException {
        return resultSet.rowDeleted();
    }

    public void updateNull(int columnIndex) throws SQLException {
        resultSet.updateNull(columnIndex);
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        resultSet.updateBoolean(columnIndex, x);
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        resultSet.updateByte(columnIndex, x);
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        resultSet.updateShort(columnIndex, x);
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        resultSet.updateInt(columnIndex, x);
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        resultSet.updateLong(columnIndex, x);
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        resultSet.updateFloat(columnIndex, x);
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        resultSet.updateDouble(columnIndex, x);
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws SQLException {
        resultSet.updateBigDecimal(columnIndex, x);
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        resultSet.updateString(columnIndex, x);
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        resultSet.updateBytes(columnIndex, x);
    }

    public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
        resultSet.updateDate(columnIndex, x);
    }

    public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
        resultSet.updateTime(columnIndex, x);
    }

    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException {
        resultSet.updateTimestamp(columnIndex, x);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream inputStream, int length) throws SQLException {
        resultSet.updateAsciiStream(columnIndex, inputStream, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream inputStream, int length) throws SQLException {
        resultSet.updateBinaryStream(columnIndex, inputStream, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader reader, int length) throws SQLException {
        resultSet.updateCharacterStream(columnIndex, reader, length);
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        resultSet.updateObject(columnIndex, x, scaleOrLength);
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        resultSet.updateObject(columnIndex, x);
    }

    public void updateNull(String columnLabel) throws SQLException {
        resultSet.updateNull(columnLabel);
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        resultSet.updateBoolean(columnLabel, x);
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        resultSet.updateByte(columnLabel, x);
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        resultSet.updateShort(columnLabel, x);
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        resultSet.updateInt(columnLabel, x);
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        resultSet.updateLong(columnLabel, x);
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        resultSet.updateFloat(columnLabel, x);
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        resultSet.updateDouble(columnLabel, x);
    }

    public void updateBigDecimal(String columnLabel, java.math.BigDecimal x) throws SQLException {
        resultSet.updateBigDecimal(columnLabel, x);
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        resultSet.updateString(columnLabel, x);
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        resultSet.updateBytes(columnLabel, x);
    }

    public void updateDate(String columnLabel, java.sql.Date x) throws SQLException {
        resultSet.updateDate(columnLabel, x);
    }

    public void updateTime(String columnLabel, java.sql.Time x) throws SQLException {
        resultSet.updateTime(columnLabel, x);
    }

    public void updateTimestamp(String columnLabel, java.sql.Timestamp x) throws SQLException {
        resultSet.updateTimestamp(columnLabel, x);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream inputStream, int length) throws SQLException {
        resultSet.updateAsciiStream(columnLabel, inputStream, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream inputStream, int length) throws SQLException {
        resultSet.updateBinaryStream(columnLabel, inputStream, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length) throws SQLException {
        resultSet.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        resultSet.updateObject(columnLabel, x, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        resultSet.updateObject(columnLabel, x);
    }

    public void insertRow() throws SQLException {
        resultSet.insertRow();
    }

    public void updateRow() throws SQLException {
        resultSet.updateRow();
    }

    public void deleteRow() throws SQLException {
        resultSet.deleteRow();
    }

    public void refreshRow() throws SQLException {
        resultSet.refreshRow();
    }

    public void cancelRowUpdates() throws SQLException {
        resultSet.cancelRowUpdates();
    }

    public void moveToInsertRow() throws SQLException {
        resultSet.moveToInsertRow();
    }

    public void moveToCurrentRow() throws SQLException {
        resultSet.moveToCurrentRow();
    }

    public java.sql.Statement getStatement() throws SQLException {
        return resultSet.getStatement();
    }

    public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map) throws SQLException {
        return resultSet.getObject(columnIndex, map);
    }

    public java.sql.Ref getRef(int columnIndex) throws SQLException {
        return resultSet.getRef(columnIndex);
    }

    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        return resultSet.getBlob(columnIndex);
    }

    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        return resultSet.getClob(columnIndex);
    }

    public java.sql.Array getArray(int columnIndex) throws SQLException {
        return resultSet.getArray(columnIndex);
    }

    public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map) throws SQLException {
        return resultSet.getObject(columnLabel, map);
    }

    public java.sql.Ref getRef(String columnLabel) throws SQLException {
        return resultSet.getRef(columnLabel);
    }

    public java.sql.Blob getBlob(String columnLabel) throws SQLException {
        return resultSet.getBlob(columnLabel);
    }

    public java.sql.Clob getClob(String columnLabel) throws SQLException {
        return resultSet.getClob(columnLabel);
    }

    public java.sql.Array getArray(String columnLabel) throws SQLException {
        return resultSet.getArray(columnLabel);
    }

    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws SQLException {
        return resultSet.getDate(columnIndex, cal);
    }

    public java.sql.Date getDate(String columnLabel, java.util.Calendar cal) throws SQLException {
        return resultSet.getDate(columnLabel, cal);
    }

    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws SQLException {
        return resultSet.getTime(columnIndex, cal);
    }

    public java.sql.Time getTime(String columnLabel, java.util.Calendar cal) throws SQLException {
        return resultSet.getTime(columnLabel, cal);
    }

    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws SQLException {
        return resultSet.getTimestamp(columnIndex, cal);
    }

    public java.sql.Timestamp getTimestamp(String columnLabel, java.util.Calendar cal) throws SQLException {
        return resultSet.getTimestamp(columnLabel, cal);
    }

    public java.net.URL getURL(int columnIndex) throws SQLException {
        return resultSet.getURL(columnIndex);
    }

    public java.net.URL getURL(String columnLabel) throws SQLException {
        return resultSet.getURL(columnLabel);
    }

    public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
        resultSet.updateRef(columnIndex, x);
    }

    public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
        resultSet.updateRef(columnLabel, x);
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        resultSet.updateBlob(columnIndex, x);
    }

    public void updateBlob(String columnLabel, java.sql.Blob x) throws SQLException {
        resultSet.updateBlob(columnLabel, x);
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        resultSet.updateClob(columnIndex, x);
    }

    public void updateClob(String columnLabel, java.sql.Clob x) throws SQLException {
        resultSet.updateClob(columnLabel, x);
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        resultSet.updateArray(columnIndex, x);
    }

    public void updateArray(String columnLabel, java.sql.Array x) throws SQLException {
        resultSet.updateArray(columnLabel, x);
    }

    public java.sql.RowId getRowId(int columnIndex) throws SQLException {
        return resultSet.getRowId(columnIndex);
    }

    public java.sql.RowId getRowId(String columnLabel) throws SQLException {
        return resultSet.getRowId(columnLabel);
    }

    public void updateRowId(int columnIndex, java.sql.RowId x) throws SQLException {
        resultSet.updateRowId(columnIndex, x);
    }

    public void updateRowId(String columnLabel, java.sql.RowId x) throws SQLException {
        resultSet.updateRowId(columnLabel, x);
    }

    public int getHoldability() throws SQLException {
        return resultSet.getHoldability();
    }

    public boolean isClosed() throws SQLException {
        return resultSet.isClosed();
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
        resultSet.updateNString(columnIndex, x);
    }

    public void updateNString(String columnLabel, String x) throws SQLException {
        resultSet.updateNString(columnLabel, x);
    }

    public void updateNClob(int columnIndex, java.sql.NClob x) throws SQLException {
        resultSet.updateNClob(columnIndex, x);
    }

    public void updateNClob(String columnLabel, java.sql.NClob x) throws SQLException {
        resultSet.updateNClob(columnLabel, x);
    }

    public java.sql.NClob getNClob(int columnIndex) throws SQLException {
        return resultSet.getNClob(columnIndex);
    }

    public java.sql.NClob getNClob(String columnLabel) throws SQLException {
        return resultSet.getNClob(columnLabel);
    }

    public java.sql.SQLXML getSQLXML(int columnIndex) throws SQLException {
        return resultSet.getSQLXML(columnIndex);
    }

    public java.sql.SQLXML getSQLXML(String columnLabel) throws SQLException {
        return resultSet.getSQLXML(columnLabel);
    }

    public void updateSQLXML(int columnIndex, java.sql.SQLXML x) throws SQLException {
        resultSet.updateSQLXML(columnIndex, x);
    }

    public void updateSQLXML(String columnLabel, java.sql.SQLXML x) throws SQLException {
        resultSet.updateSQLXML(columnLabel, x);
    }

    public String getNString(int columnIndex) throws SQLException {
        return resultSet.getNString(columnIndex);
    }

    public String getNString(String columnLabel) throws SQLException {
        return resultSet.getNString(columnLabel);
    }

    public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
        return resultSet.getNCharacterStream(columnIndex);
    }

    public java.io.Reader getNCharacterStream(String columnLabel) throws SQLException {
        return resultSet.getNCharacterStream(columnLabel);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateNCharacterStream(columnIndex, reader, length);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateNCharacterStream(columnLabel, reader, length);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException {
        resultSet.updateAsciiStream(columnIndex, inputStream, length);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException {
        resultSet.updateBinaryStream(columnIndex, inputStream, length);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateCharacterStream(columnIndex, reader, length);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException {
        resultSet.updateAsciiStream(columnLabel, inputStream, length);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException {
        resultSet.updateBinaryStream(columnLabel, inputStream, length);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateCharacterStream(columnLabel, reader, length);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws SQLException {
        resultSet.updateBlob(columnIndex, inputStream, length);
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream, long length) throws SQLException {
        resultSet.updateBlob(columnLabel, inputStream, length);
    }

    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateClob(columnIndex, reader, length);
    }

    public void updateClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateClob(columnLabel, reader, length);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateNClob(columnIndex, reader, length);
    }

    public void updateNClob(String columnLabel, java.io.Reader reader, long length) throws SQLException {
        resultSet.updateNClob(columnLabel, reader, length);
    }

    public void updateNCharacterStream(int columnIndex, java.io.Reader reader) throws SQLException {
        resultSet.updateNCharacterStream(columnIndex, reader);
    }

    public void updateNCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        resultSet.updateNCharacterStream(columnLabel, reader);
    }

    public void updateAsciiStream(int columnIndex, java.io.InputStream inputStream) throws SQLException {
        resultSet.updateAsciiStream(columnIndex, inputStream);
    }

    public void updateBinaryStream(int columnIndex, java.io.InputStream inputStream) throws SQLException {
        resultSet.updateBinaryStream(columnIndex, inputStream);
    }

    public void updateCharacterStream(int columnIndex, java.io.Reader reader) throws SQLException {
        resultSet.updateCharacterStream(columnIndex, reader);
    }

    public void updateAsciiStream(String columnLabel, java.io.InputStream inputStream) throws SQLException {
        resultSet.updateAsciiStream(columnLabel, inputStream);
    }

    public void updateBinaryStream(String columnLabel, java.io.InputStream inputStream) throws SQLException {
        resultSet.updateBinaryStream(columnLabel, inputStream);
    }

    public void updateCharacterStream(String columnLabel, java.io.Reader reader) throws SQLException {
        resultSet.updateCharacterStream(columnLabel, reader);
    }

    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws SQLException {
        resultSet.updateBlob(columnIndex, inputStream);
    }

    public void updateBlob(String columnLabel, java.io.InputStream inputStream) throws SQLException {
        resultSet.updateBlob(columnLabel, inputStream);
    }

    public void updateClob(int columnIndex, java.io.Reader reader) throws SQLException {
        resultSet.updateClob(columnIndex, reader);
    }

    public void updateClob(String columnLabel, java.io.Reader reader) throws SQLException {
        resultSet.updateClob(columnLabel, reader);
    }

    public void updateNClob(int columnIndex, java.io.Reader reader) throws SQLException {
        resultSet.updateNClob(columnIndex, reader);
    }

    public void updateNClob(String columnLabel, java.io.Reader reader) throws SQLException {
        resultSet.updateNClob(columnLabel, reader);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        return resultSet.getObject(columnIndex, type);
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        return resultSet.getObject(columnLabel, type);
    }

    public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        resultSet.updateObject(columnIndex, x, targetSqlType, scaleOrLength);
    }

    public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType, int scaleOrLength) throws SQLException {
        resultSet.updateObject(columnLabel, x, targetSqlType, scaleOrLength);
    }

    public void updateObject(int columnIndex, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        resultSet.updateObject(columnIndex, x, targetSqlType);
    }

    public void updateObject(String columnLabel, Object x, java.sql.SQLType targetSqlType) throws SQLException {
        resultSet.updateObject(columnLabel, x, targetSqlType);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return resultSet.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return resultSet.isWrapperFor(iface);
    }
}
