// Stand-in for the framework's query column (com.adventnet.ds.query.Column): a table alias and column
// name, or an aggregate, function or arithmetic over columns, with the alias it is selected under.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.sql.Types;
import java.util.Objects;

public class Column implements Serializable, Cloneable {
    static final int NONE = 0;
    static final int DISTINCT = 1;
    static final int COUNT = 2;
    static final int MAX = 3;
    static final int MIN = 4;
    static final int SUM = 5;
    static final int AVG = 6;

    String tableAlias;
    String columnName;
    String columnAlias;
    int type = Types.OTHER;
    String dataType;
    int columnIndex = -1;
    /** The aggregate (or DISTINCT) applied to {@link #inner}. */
    int function = NONE;
    Column inner;
    /** A named SQL function over {@link #arguments} (createFunction). */
    String functionName;
    Object[] arguments;
    /** An arithmetic operation over the two {@link #arguments} (createOperation). */
    Operation.operationType operation;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias == null ? columnName : columnAlias;
    }

    public Column(String tableAlias, int columnIndex) {
        this.tableAlias = tableAlias;
        this.columnIndex = columnIndex;
        TableDefinition td = tableAlias == null ? null : MetaDataUtil.findTableDefinition(tableAlias);
        if (td != null && columnIndex >= 1 && columnIndex <= td.getColumnNames().size()) {
            this.columnName = td.getColumnNames().get(columnIndex - 1);
            this.columnAlias = columnName;
        }
    }

    Column() {
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A function call NAME(arg, ...); an argument is a Column, a value or a Function.ReservedParameter. */
    public static Column createFunction(String functionName, Object... arguments) {
        Column c = new Function();
        c.functionName = functionName;
        c.arguments = arguments;
        c.columnName = functionName;
        c.columnAlias = functionName;
        return c;
    }

    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        Column c = new Column();
        c.operation = operation;
        c.arguments = new Object[] {left, right};
        if (left instanceof Column) {
            c.tableAlias = ((Column) left).tableAlias;
            c.columnName = ((Column) left).columnName;
            c.columnAlias = ((Column) left).columnAlias;
        }
        return c;
    }

    private Column aggregate(int fn) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.inner = this;
        c.function = fn;
        c.type = fn == COUNT ? Types.BIGINT : type;
        c.dataType = fn == COUNT ? "BIGINT" : dataType;
        return c;
    }

    public Column count() {
        return aggregate(COUNT);
    }

    public Column distinct() {
        return aggregate(DISTINCT);
    }

    public Column maximum() {
        return aggregate(MAX);
    }

    public Column minimum() {
        return aggregate(MIN);
    }

    public Column summation() {
        return aggregate(SUM);
    }

    public Column average() {
        return aggregate(AVG);
    }

    /** 0 for a plain column, 1 for DISTINCT, above 1 for an aggregate. */
    public int getFunction() {
        return function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /** The java.sql.Types type; when not set, the type of the table column of the same name. */
    public int getType() {
        if (type == Types.OTHER && getDataType() != null) {
            return MetaDataUtil.getSQLType(getDataType());
        }
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /** The data dictionary type (BIGINT, INTEGER, CHAR, BOOLEAN...); looked up by the table alias when not set. */
    public String getDataType() {
        if (dataType == null && function == NONE && functionName == null && operation == null && tableAlias != null
                && columnName != null) {
            TableDefinition td = MetaDataUtil.findTableDefinition(tableAlias);
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
            return cd == null ? null : cd.getDataType();
        }
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    @Override
    public Column clone() {
        try {
            return (Column) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column)) {
            return false;
        }
        return toString().equals(o.toString()) && Objects.equals(columnAlias, ((Column) o).columnAlias);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return SQLGenerator.literal().column(this, null);
    }
}
