// Stand-in for the framework's table alteration (com.adventnet.ds.query.AlterTableQuery): see AlterTableQueryImpl.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;

import java.util.List;

public interface AlterTableQuery extends Query {
    String getTableName();

    void addColumn(ColumnDefinition column);

    void removeColumn(String columnName);

    void modifyColumn(String columnName, ColumnDefinition column);

    void renameColumn(String oldName, String newName);

    void addForeignKey(ForeignKeyDefinition foreignKey);

    void removeForeignKey(String foreignKeyName);

    void addIndex(IndexDefinition index);

    List<AlterOperation> getAlterOperations();
}
