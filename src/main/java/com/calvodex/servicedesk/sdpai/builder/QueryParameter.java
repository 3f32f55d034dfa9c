/*
 * Carries a model query: query string, action name, model id, algorithm and a JSON payload. Only
 * setActionName and setQueryString return this for chaining. queryData starts as an empty
 * JSONObject, so getQueryData returns null only after setQueryData(null).
 */
package com.calvodex.servicedesk.sdpai.builder;

import org.json.JSONObject;

public class QueryParameter {

    String queryString = null;
    String actionName = null;
    /**
     * Each instance gets its own empty JSONObject, and the getter returns that live object, so a
     * caller can add keys to it directly.
     */
    JSONObject queryData = new JSONObject();

    public JSONObject getQueryData() {
        return queryData;
    }

    /**
     * Replaces the object reference outright; keys already added to the previous object are not
     * carried over.
     */
    public void setQueryData(JSONObject queryData) {
        this.queryData = queryData;
    }
    String modelID = null;

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public String getActionName() {
        return actionName;
    }

    public QueryParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    public String getQueryString() {
        return queryString;
    }

    public QueryParameter setQueryString(String queryString) {
        this.queryString = queryString;
        return this;
    }
    private String algorithm = null;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }
}
