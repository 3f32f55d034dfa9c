// Stand-in for the framework's table alteration (com.adventnet.ds.query.AlterTableQueryImpl): the changes
// to a table, in order, that RelationalAPI.alterTable makes.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {
    private final String tableName;
    private final List<AlterOperation> operations = new ArrayList<>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    /**
     * One operation (an AlterOperation type: add, delete or modify) on one column, whose type and
     * length setDataType and setMaxLength then give.
     */
    public AlterTableQueryImpl(String tableName, String columnName, int operationType) {
        this(tableName);
        ColumnDefinition column = new ColumnDefinition();
        column.setColumnName(columnName);
        operations.add(new AlterOperation(operationType, operationType == AlterOperation.DELETE_COLUMN ? columnName : column));
    }

    public void setDataType(String dataType) {
        lastColumn().setDataType(dataType);
    }

    public void setMaxLength(int maxLength) {
        lastColumn().setMaxLength(maxLength);
    }

    private ColumnDefinition lastColumn() {
        return (ColumnDefinition) operations.get(operations.size() - 1).getAlterObject();
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void addColumn(ColumnDefinition column) {
        operations.add(new AlterOperation(AlterOperation.ADD_COLUMN, column));
    }

    @Override
    public void removeColumn(String columnName) {
        operations.add(new AlterOperation(AlterOperation.DELETE_COLUMN, columnName));
    }

    @Override
    public void modifyColumn(String columnName, ColumnDefinition column) {
        if (column.getColumnName() == null) {
            column.setColumnName(columnName);
        }
        operations.add(new AlterOperation(AlterOperation.MODIFY_COLUMN, column));
    }

    @Override
    public void renameColumn(String oldName, String newName) {
        operations.add(new AlterOperation(AlterOperation.RENAME_COLUMN, new String[] {oldName, newName}));
    }

    @Override
    public void addForeignKey(ForeignKeyDefinition foreignKey) {
        operations.add(new AlterOperation(AlterOperation.ADD_FOREIGN_KEY, foreignKey));
    }

    @Override
    public void removeForeignKey(String foreignKeyName) {
        operations.add(new AlterOperation(AlterOperation.DELETE_FOREIGN_KEY, foreignKeyName));
    }

    @Override
    public void addIndex(IndexDefinition index) {
        operations.add(new AlterOperation(AlterOperation.ADD_INDEX, index));
    }

    @Override
    public List<AlterOperation> getAlterOperations() {
        return operations;
    }
}
