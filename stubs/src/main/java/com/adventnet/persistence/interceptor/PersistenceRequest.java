// Stand-in for the framework's persistence request (com.adventnet.persistence.interceptor.PersistenceRequest):
// its kind (600 create, 601 modify, 602 delete, 603 retrieve) and the tables it touches.
package com.adventnet.persistence.interceptor;

import java.util.List;

public class PersistenceRequest {
    public static final int CREATE = 600;
    public static final int MODIFY = 601;
    public static final int DELETE = 602;
    public static final int RETRIEVE = 603;

    private final int operationType;
    private final List<String> tableList;

    public PersistenceRequest(int operationType, List<String> tableList) {
        this.operationType = operationType;
        this.tableList = tableList;
    }

    public int getOperationType() {
        return operationType;
    }

    public List<String> getTableList() {
        return tableList;
    }
}
