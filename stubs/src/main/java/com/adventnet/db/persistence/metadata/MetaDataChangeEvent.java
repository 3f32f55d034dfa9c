package com.adventnet.db.persistence.metadata;

/** Stand-in for the persistence framework's event of a table changed: 1 created (its name), 2 altered (the alter query), 3 dropped (its definition). */
public class MetaDataChangeEvent {
    private final int operationType;
    private final Object object;

    public MetaDataChangeEvent(int operationType, Object object) {
        this.operationType = operationType;
        this.object = object;
    }

    public int getOperationType() {
        return operationType;
    }

    public Object getObject() {
        return object;
    }
}
