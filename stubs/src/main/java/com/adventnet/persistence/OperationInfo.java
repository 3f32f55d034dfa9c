// Stand-in for the framework's operation record (com.adventnet.persistence.OperationInfo): what a write
// did (ActionInfo.INSERT, UPDATE, DELETE), to which tables, with the rows it wrote.
package com.adventnet.persistence;

import java.util.List;

public class OperationInfo {
    private final int operation;
    private final List<String> origTableNames;
    private final DataObject dataObject;

    public OperationInfo(int operation, List<String> origTableNames, DataObject dataObject) {
        this.operation = operation;
        this.origTableNames = origTableNames;
        this.dataObject = dataObject;
    }

    public int getOperation() {
        return operation;
    }

    public List<String> getOrigTableNames() {
        return origTableNames;
    }

    public DataObject getDataObject() {
        return dataObject;
    }
}
