// Stand-in for the Zoho Labs ML service wrapper's answer (com.zlabs.ml.wrapper.api.query.QueryResponse): one JSON
// entry per query text.
package com.zlabs.ml.wrapper.api.query;

import org.json.JSONArray;

public class QueryResponse {
    private final JSONArray results;

    public QueryResponse(JSONArray results) {
        this.results = results;
    }

    public JSONArray toJSON() {
        return results;
    }
}
