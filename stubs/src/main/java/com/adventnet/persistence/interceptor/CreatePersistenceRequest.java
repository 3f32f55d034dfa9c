// Stand-in for the framework's create request (com.adventnet.persistence.interceptor.CreatePersistenceRequest).
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

import java.util.List;

public class CreatePersistenceRequest extends PersistenceRequest {
    private final DataObject dataObject;

    public CreatePersistenceRequest(DataObject dataObject, List<String> tableList) {
        super(CREATE, tableList);
        this.dataObject = dataObject;
    }

    public DataObject getDataObject() {
        return dataObject;
    }
}
