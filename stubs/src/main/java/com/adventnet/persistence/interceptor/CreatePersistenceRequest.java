// Stand-in for the framework's create request (com.adventnet.persistence.interceptor.CreatePersistenceRequest): a data
// object's add, written as a modify request's data object is.
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

import java.util.List;

public class CreatePersistenceRequest extends ModifyPersistenceRequest {

    public CreatePersistenceRequest(DataObject dataObject, List<String> tableList) {
        super(CREATE, dataObject, null, tableList);
    }
}
