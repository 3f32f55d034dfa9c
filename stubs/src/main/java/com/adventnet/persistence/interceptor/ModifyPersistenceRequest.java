// Stand-in for the framework's modify request (com.adventnet.persistence.interceptor.ModifyPersistenceRequest):
// a data object's writes or an update query.
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;

import java.util.List;

public class ModifyPersistenceRequest extends PersistenceRequest {
    private final DataObject dataObject;
    private final UpdateQuery updateQuery;

    public ModifyPersistenceRequest(DataObject dataObject, UpdateQuery updateQuery, List<String> tableList) {
        this(MODIFY, dataObject, updateQuery, tableList);
    }

    protected ModifyPersistenceRequest(int operationType, DataObject dataObject, UpdateQuery updateQuery, List<String> tableList) {
        super(operationType, tableList);
        this.dataObject = dataObject;
        this.updateQuery = updateQuery;
    }

    public DataObject getDataObject() {
        return dataObject;
    }

    public UpdateQuery getUpdateQuery() {
        return updateQuery;
    }
}
