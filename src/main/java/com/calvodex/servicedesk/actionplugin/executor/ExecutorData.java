/*
 * Holds the JSON inputs handed to an action-plugin executor: the data, its diff, HTML data, an
 * optional old copy and extra properties in a raw map. Only oldJSON can change after construction.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

public class ExecutorData {

    private JSONObject dataJSON;
    private JSONObject diffJSON;
    private JSONObject oldJSON;
    private JSONObject htmlDataJson;
    private HashMap additionalProps;

    /**
     * This form leaves oldJSON null until setOldJSON is called.
     */
    public ExecutorData(HashMap additionalProps,JSONObject dataJSON, JSONObject diffJSON, JSONObject htmlDataJson) {
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.htmlDataJson = htmlDataJson;
    }

    public ExecutorData(HashMap additionalProps,JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON, JSONObject htmlDataJson) {
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.oldJSON = oldJSON;
        this.htmlDataJson = htmlDataJson;
    }

    public JSONObject getDataJSON() {
        return dataJSON;
    }

    public JSONObject getDiffJSON() {
        return diffJSON;
    }

    /**
     * The map is raw, so callers must cast the values they read.
     */
    public HashMap getAdditionalProps() {
        return additionalProps;
    }

    public JSONObject getHtmlDataJson() {
        return htmlDataJson;
    }

    public JSONObject getOldJSON() {
        return oldJSON;
    }

    public void setOldJSON(JSONObject oldJSON) {
        this.oldJSON = oldJSON;
    }
}
