/*
 * Holds the inputs for one script action: extra properties, the entity JSON, its diff, HTML form
 * data and the module name. All of them are set once in the constructor and handed back unchanged
 * by the getters.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

public class ExecutorData {
    
    private HashMap additionalProps;
    private JSONObject dataJSON;
    private JSONObject diffJSON;
    private JSONObject htmlDataJson;
    /**
     * A null module makes SDPScriptExecutor use the request file layout and leave placeholder keys
     * in their original case.
     */
    private String module;
    
    public ExecutorData (HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject htmlDataJson, String module) {
        this.additionalProps = additionalProps;
        this.dataJSON = dataJSON;
        this.diffJSON = diffJSON;
        this.htmlDataJson = htmlDataJson;
        this.module = module;
    }

    public JSONObject getDataJSON () {
        return dataJSON;
    }
    
    public JSONObject getDiffJSON () {
        return diffJSON;
    }
    
    public HashMap getAdditionalProps () {
        return additionalProps;
    }
    
    public JSONObject getHtmlDataJson () {
        return htmlDataJson;
    }
    
    public String getModule () {
        return module;
    }
}
