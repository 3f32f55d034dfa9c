// Stand-in for the framework's table metadata (com.adventnet.db.persistence.metadata.TableDefinition): the
// columns in their order, the primary key, foreign keys, unique keys and indexes of a table. MetaDataUtil
// fills it from the live schema; the code fills one to create a table.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Serializable, Cloneable {
    private String tableName;
    private String displayName;
    private String description;
    private Long tableID;
    private final boolean template;
    private final List<ColumnDefinition> columnList = new ArrayList<>();
    private PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeyList = new ArrayList<>();
    private final List<UniqueKeyDefinition> uniqueKeys = new ArrayList<>();
    private final List<IndexDefinition> indexes = new ArrayList<>();

    public TableDefinition() {
        this(false);
    }

    public TableDefinition(boolean template) {
        this.template = template;
    }

    public boolean isTemplate() {
        return template;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getDisplayName() {
        return displayName == null ? tableName : displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getTableID() {
        return tableID;
    }

    public void setTableID(Long tableID) {
        this.tableID = tableID;
    }

    public List<ColumnDefinition> getColumnList() {
        return columnList;
    }

    public int columnCount() {
        return columnList.size();
    }

    /** The schema is one module. */
    public String getModuleName() {
        return MetaDataUtil.MODULE;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columnList) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        if (cd.getTableName() == null) {
            cd.setTableName(tableName);
        }
        columnList.add(cd);
    }

    public void removeColumnDefinition(String columnName) {
        columnList.removeIf(cd -> cd.getColumnName().equalsIgnoreCase(columnName));
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition cd : columnList) {
            if (cd.getColumnName().equalsIgnoreCase(columnName)) {
                return cd;
            }
        }
        return null;
    }

    public boolean hasColumn(String columnName) {
        return getColumnDefinitionByName(columnName) != null;
    }

    /** The data dictionary type of a column, or null when the table has no such column. */
    public String getColumnType(String columnName) {
        ColumnDefinition cd = getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getDataType();
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeyList;
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        if (fk.getSlaveTableName() == null) {
            fk.setSlaveTableName(tableName);
        }
        foreignKeyList.add(fk);
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeyList) {
            if (fk.getName() != null && fk.getName().equalsIgnoreCase(name)) {
                return fk;
            }
        }
        return null;
    }

    public List<UniqueKeyDefinition> getUniqueKeys() {
        return uniqueKeys;
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        uniqueKeys.add(uk);
    }

    public List<IndexDefinition> getIndexes() {
        return indexes;
    }

    public void addIndex(IndexDefinition index) {
        indexes.add(index);
    }

    public IndexDefinition getIndexDefinitionByName(String name) {
        for (IndexDefinition index : indexes) {
            if (index.getName() != null && index.getName().equalsIgnoreCase(name)) {
                return index;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return tableName + getColumnNames();
    }
}
