// Stand-in for the framework's column metadata (com.adventnet.db.persistence.metadata.ColumnDefinition):
// a column's name, data dictionary type (BIGINT, INTEGER, CHAR, BOOLEAN, DOUBLE, DECIMAL, TIMESTAMP...),
// length, nullability, default and generated values.
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class ColumnDefinition implements Serializable, Cloneable {
    private String tableName;
    private String columnName;
    private String displayName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;
    private boolean key;
    private UniqueValueGeneration uniqueValueGeneration;
    private ColumnDefinition parentColumn;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDisplayName() {
        return displayName == null ? columnName : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** Whether the column is (part of) the primary key. */
    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    /** The name of the sequence that generates the column's values; null when none does. */
    public String UVGName() {
        return uniqueValueGeneration == null ? null : uniqueValueGeneration.getGeneratorName();
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration) {
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    /** The column that this one refers to by a foreign key; null when none. */
    public ColumnDefinition getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(ColumnDefinition parentColumn) {
        this.parentColumn = parentColumn;
    }

    @Override
    public String toString() {
        return tableName + "." + columnName + " " + dataType;
    }
}
