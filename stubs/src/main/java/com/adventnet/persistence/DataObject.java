// Stand-in for the framework's data object (com.adventnet.persistence.DataObject): rows grouped by table
// (or by the alias a query read them under), with the inserts, updates and deletes pending on them. See
// WritableDataObject.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject extends Serializable, Cloneable {
    boolean containsTable(String tableName);

    boolean isEmpty();

    int size(String tableName);

    List<String> getTableNames();

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void updateBlindly(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRowIgnoreFK(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRows(String tableName, Row condition) throws DataAccessException;

    void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getRow(String tableName, Row condition, Join join) throws DataAccessException;

    /** Relates two of the object's tables, as a query's join does. */
    void addJoin(Join join) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName, Row condition) throws DataAccessException;

    Row getLastRow(String tableName) throws DataAccessException;

    Row findRow(Row row) throws DataAccessException;

    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Row condition) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Iterator<Row> getDeletedRows(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getFirstValue(String tableName, int columnIndex) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, int columnIndex, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition, Join join) throws DataAccessException;

    /** The column's values in all the table's rows. */
    @SuppressWarnings("rawtypes")
    Iterator get(String tableName, String columnName) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void set(String tableName, int columnIndex, Object value) throws DataAccessException;

    void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(List<String> tableNames, Row condition) throws DataAccessException;

    void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    DataObject diff(DataObject newer) throws DataAccessException;

    List<ActionInfo> getOperations();

    Object clone();
}
