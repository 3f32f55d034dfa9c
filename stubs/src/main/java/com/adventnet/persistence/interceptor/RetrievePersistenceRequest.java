// Stand-in for the framework's retrieve request (com.adventnet.persistence.interceptor.RetrievePersistenceRequest).
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.SelectQuery;

import java.util.List;

public class RetrievePersistenceRequest extends PersistenceRequest {
    private final SelectQuery query;

    public RetrievePersistenceRequest(SelectQuery query, List<String> tableList) {
        super(RETRIEVE, tableList);
        this.query = query;
    }

    public SelectQuery getQuery() {
        return query;
    }
}
