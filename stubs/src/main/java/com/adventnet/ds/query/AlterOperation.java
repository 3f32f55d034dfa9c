// Stand-in for the framework's table alteration (com.adventnet.ds.query.AlterOperation): one change of
// an AlterTableQuery and what it changes (a ColumnDefinition, a column name, a foreign key, an index).
package com.adventnet.ds.query;

import java.io.Serializable;

public class AlterOperation implements Serializable {
    public static final int ADD_COLUMN = 1;
    public static final int DELETE_COLUMN = 3;
    public static final int MODIFY_COLUMN = 2;
    public static final int RENAME_COLUMN = 4;
    public static final int ADD_FOREIGN_KEY = 5;
    public static final int DELETE_FOREIGN_KEY = 6;
    public static final int ADD_INDEX = 7;

    private final int operationType;
    private final Object alterObject;

    public AlterOperation(int operationType, Object alterObject) {
        this.operationType = operationType;
        this.alterObject = alterObject;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getAlterObject() {
        return alterObject;
    }
}
