// Stand-in for the framework's sort column (com.adventnet.ds.query.SortColumn): a column and its order.
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable, Cloneable {
    private final Column column;
    private boolean ascending;
    private final boolean caseSensitive;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true);
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
    }

    /** With where the rows without a value go (nullsFirst; null: the database's own order). */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, Boolean nullsFirst) {
        this(column, ascending, caseSensitive);
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public String getColumnAlias() {
        return column.getColumnAlias();
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortColumn && column.equals(((SortColumn) o).column) && ascending == ((SortColumn) o).ascending;
    }

    @Override
    public int hashCode() {
        return column.hashCode();
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
