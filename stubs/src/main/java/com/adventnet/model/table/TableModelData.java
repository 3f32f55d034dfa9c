// Stand-in for the custom view table model data (com.adventnet.model.table.TableModelData): one page of rows, their keys
// and column types, and where the page stands in the whole result.
package com.adventnet.model.table;

import java.util.List;
import java.util.Vector;

public class TableModelData {

    private final Vector tableData;
    private Vector keys;
    private List keyColumns;
    private int[] keyColumnIndices;
    private Class[] columnClasses;
    private int[] columnSQLTypes;
    private String[] colSQLTypes;
    private long startIndex;
    private long endIndex;
    private long total;

    public TableModelData(Vector tableData) {
        this.tableData = tableData == null ? new Vector() : tableData;
    }

    public Vector getTableData() {
        return tableData;
    }

    public Vector getKeys() {
        return keys;
    }

    public void setKeys(Vector keys) {
        this.keys = keys;
    }

    public List getKeyColumns() {
        return keyColumns;
    }

    public void setKeyColumns(List keyColumns) {
        this.keyColumns = keyColumns;
    }

    public int[] getKeyColumnIndices() {
        return keyColumnIndices;
    }

    public void setKeyColumnIndices(int[] keyColumnIndices) {
        this.keyColumnIndices = keyColumnIndices;
    }

    public Class[] getColumnClasses() {
        return columnClasses;
    }

    public void setColumnClasses(Class[] columnClasses) {
        this.columnClasses = columnClasses;
    }

    public int[] getColumnSQLTypes() {
        return columnSQLTypes;
    }

    public void setColumnSQLTypes(int[] columnSQLTypes) {
        this.columnSQLTypes = columnSQLTypes;
    }

    public String[] getColSQLTypes() {
        return colSQLTypes;
    }

    public void setColSQLTypes(String[] colSQLTypes) {
        this.colSQLTypes = colSQLTypes;
    }

    public long getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(long startIndex) {
        this.startIndex = startIndex;
    }

    public long getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(long endIndex) {
        this.endIndex = endIndex;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
