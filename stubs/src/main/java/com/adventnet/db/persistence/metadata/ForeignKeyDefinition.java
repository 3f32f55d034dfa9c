// Stand-in for the framework's foreign key metadata (com.adventnet.db.persistence.metadata.ForeignKeyDefinition):
// the slave (child) table's columns that refer to the master (parent) table's columns, and what a delete
// of the parent does (0 restrict, 1 cascade, 2 set null, 3 set default).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Serializable {
    public static final int ON_DELETE_RESTRICT = 0;
    public static final int ON_DELETE_CASCADE = 1;
    public static final int ON_DELETE_SET_NULL = 2;
    public static final int ON_DELETE_SET_DEFAULT = 3;

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private int constraints = ON_DELETE_CASCADE;
    private final List<ForeignKeyColumnDefinition> foreignKeyColumns = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public void setMasterTableName(String masterTableName) {
        this.masterTableName = masterTableName;
    }

    public String getSlaveTableName() {
        return slaveTableName;
    }

    public void setSlaveTableName(String slaveTableName) {
        this.slaveTableName = slaveTableName;
    }

    public int getConstraints() {
        return constraints;
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        return foreignKeyColumns;
    }

    public void addForeignKeyColumns(ForeignKeyColumnDefinition column) {
        foreignKeyColumns.add(column);
    }

    /** The slave table's columns. */
    public List<String> getFkColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : foreignKeyColumns) {
            names.add(c.getLocalColumnDefinition().getColumnName());
        }
        return names;
    }

    /** The master table's columns, in the order of {@link #getFkColumns()}. */
    public List<String> getFkRefColumns() {
        List<String> names = new ArrayList<>();
        for (ForeignKeyColumnDefinition c : foreignKeyColumns) {
            names.add(c.getReferencedColumnDefinition().getColumnName());
        }
        return names;
    }

    public String parentTableName() {
        return masterTableName;
    }

    public String childTableName() {
        return slaveTableName;
    }

    public List<String> childColumnNames() {
        return getFkColumns();
    }

    public List<String> parentColumnNames() {
        return getFkRefColumns();
    }

    @Override
    public String toString() {
        return name + ": " + slaveTableName + getFkColumns() + " -> " + masterTableName + getFkRefColumns();
    }
}
