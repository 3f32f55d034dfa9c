// Stand-in for the framework's delete request (com.adventnet.persistence.interceptor.DeletePersistenceRequest):
// a criteria or a delete query, with what interceptors note about it.
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeletePersistenceRequest extends PersistenceRequest {
    private final Criteria criteria;
    private final DeleteQuery query;
    private final Map<Criteria, Object> contextInfo = new HashMap<>();

    public DeletePersistenceRequest(Criteria criteria, DeleteQuery query, List<String> tableList) {
        super(DELETE, tableList);
        this.criteria = criteria;
        this.query = query;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public DeleteQuery getQuery() {
        return query;
    }

    public Object getContextInfo(Criteria key) {
        return contextInfo.get(key);
    }

    public void setContextInfo(Criteria key, Object info) {
        contextInfo.put(key, info);
    }

    @Override
    public String toString() {
        return "delete " + getTableList() + " where " + (criteria != null ? criteria : query);
    }
}
