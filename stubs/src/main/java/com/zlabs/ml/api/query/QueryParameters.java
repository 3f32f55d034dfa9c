// Stand-in for the Zoho Labs ML library's query input (com.zlabs.ml.api.query.QueryParameters).
package com.zlabs.ml.api.query;

public class QueryParameters {
    private final String modelID;
    private String queryString;
    private boolean calculateProbabilities;

    public QueryParameters(String modelID) {
        this.modelID = modelID;
    }

    public QueryParameters enableCalculateProbabilities(boolean calculateProbabilities) {
        this.calculateProbabilities = calculateProbabilities;
        return this;
    }

    public QueryParameters setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }

    public String getModelID() {
        return modelID;
    }

    public String getQueryString() {
        return queryString;
    }
}
