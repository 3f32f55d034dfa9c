// Stand-in for the framework's pending operation (com.adventnet.persistence.ActionInfo): a row of a
// DataObject to insert (1), update (2) or delete (3).
package com.adventnet.persistence;

import java.io.Serializable;

public class ActionInfo implements Serializable {
    public static final int INSERT = 1;
    public static final int UPDATE = 2;
    public static final int DELETE = 3;

    private final int operation;
    private final Row value;

    public ActionInfo(int operation, Row value) {
        this.operation = operation;
        this.value = value;
    }

    public int getOperation() {
        return operation;
    }

    public Row getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (operation == INSERT ? "INSERT " : operation == UPDATE ? "UPDATE " : "DELETE ") + value;
    }
}
