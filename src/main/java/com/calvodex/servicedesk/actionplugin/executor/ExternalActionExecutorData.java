/*
 * Carries the inputs of one external action run on top of the entity JSONs (data, diff, old, HTML)
 * kept by ExecutorData. An instance is built in one of two ways. The copy constructor reads the
 * values from the parent's additional-props map by fixed keys. getExecutorDataFromJSON copies, by
 * reflection, each JSON key that matches a field declared here. For the EXECUTE_CLASS type it then
 * writes some of those fields back into the props map. toJSONObject and toString turn the instance
 * back into JSON through JSONUtil.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import com.calvodex.servicedesk.utils.JSONUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalActionExecutorData extends ExecutorData {
    public String actionName;
    public String scriptName;
    public String executorClass;
    public String module;
    public Long customFunctionID;
    public Long webhookID;
    public String completeJSONFilePath;
    public String loginName;
    public String loggedInUserName;
    public String menuName;
    public Long menuID;
    public JSONObject entityJSON;
    public String handShakeKey;
    public Long externalActionID;
    /**
     * Stays false unless the props map holds USE_SCRIPT_TIMEOUT; a present key whose value is null
     * sets it to null.
     */
    public Boolean useScriptTimeout = false;
    public String externalActionType;
    public String externalActionEntityName;
    public String entityOperationType;
    public String loginID;
    public Integer currentStage;
    public Integer approvedStage;
    public String loggedInUserType;
    /**
     * Starts as an empty object rather than null; a JSON key of the same name replaces it in
     * getExecutorDataFromJSON.
     */
    public JSONObject returnOperationToActionDispatcherClassJSON = new JSONObject();

    public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldJSON,JSONObject htmlDataJson) {
        // A null map is swapped for an empty HashMap, so getAdditionalProps never returns null and
        // the puts in getExecutorDataFromJSON can rely on it.
        super(additionalProps == null ? new HashMap() : additionalProps, dataJSON, diffJSON, oldJSON,htmlDataJson);
    }

    public ExternalActionExecutorData(ExecutorData executorData) {
        super(executorData.getAdditionalProps() == null ? new HashMap() : executorData.getAdditionalProps(), executorData.getDataJSON(), executorData.getDiffJSON(), executorData.getOldJSON(),executorData.getHtmlDataJson());
        HashMap additionalProps = executorData.getAdditionalProps() == null ? new HashMap() : executorData.getAdditionalProps();
        this.actionName= (String) additionalProps.get("actionName");
        this.scriptName=(String) additionalProps.get("scriptName");
        this.module=(String) additionalProps.get("EXECUTOR_MODULE");
        // Direct casts: each value must already be a Long or a String, or a ClassCastException is
        // thrown.
        this.customFunctionID=(Long) additionalProps.get("custom_function_id");
        this.webhookID=(Long) additionalProps.get("webhook_id");
        if(additionalProps.containsKey("USE_SCRIPT_TIMEOUT")) {
            this.useScriptTimeout = (Boolean) additionalProps.get("USE_SCRIPT_TIMEOUT");
        }
        this.completeJSONFilePath = (String) additionalProps.get("COMPLETE_JSON_FILE_PATH");
        this.loginName = (String) additionalProps.get("LOGIN_NAME");
        this.loggedInUserName = (String) additionalProps.get("LOGGEDIN_USER_NAME");
        this.menuName = (String) additionalProps.get("MENUNAME");
        this.entityJSON = (JSONObject) additionalProps.get("ENTITY_JSON");
        if(additionalProps.containsKey("MENUID")){
            // Goes through toString, so an Integer 12 or the string "12" both become 12L.
            this.menuID = new Long(additionalProps.get("MENUID").toString());
        }
        this.handShakeKey = (String) additionalProps.get("HANDSHAKE_KEY");
    }

    /**
     * The dataJSON, diffJSON, oldJSON and htmlDataJson keys feed the parent constructor; every
     * other key fills the field of the same name.
     */
    public static ExternalActionExecutorData getExecutorDataFromJSON(JSONObject executorDataJSON) throws Exception {
        JSONObject entityJSONObject = executorDataJSON.optJSONObject("dataJSON");
        JSONObject diffJSONObject = executorDataJSON.optJSONObject("diffJSON");
        JSONObject oldEntityJSONObject = executorDataJSON.optJSONObject("oldJSON");
        JSONObject htmlDataJSONObject = executorDataJSON.optJSONObject("htmlDataJson");
        ExternalActionExecutorData executorDataTempObj = new ExternalActionExecutorData(new HashMap<>(), entityJSONObject, diffJSONObject, oldEntityJSONObject, htmlDataJSONObject);
        // getDeclaredFields gives only the fields of this class, so keys naming ExecutorData's
        // fields are not copied here.
        Field[] allFields = ExternalActionExecutorData.class.getDeclaredFields();
        for(Field field : allFields) {
            if(!executorDataJSON.has(field.getName()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            Object value = executorDataJSON.get(field.getName());
            // Absent keys and JSON null leave the field at its initial value, so a null
            // useScriptTimeout keeps false.
            if(value != null && !value.equals(JSONObject.NULL)) {
                Class fieldClass=field.getType();
                if(fieldClass.equals(JSONArray.class)){
                    field.set(executorDataTempObj, new JSONArray(executorDataJSON.get(field.getName())));
                } else if(fieldClass.equals(JSONObject.class)){
                    // Parsing the value's text gives a new object and also accepts a string
                    // holding JSON.
                    field.set(executorDataTempObj, new JSONObject(executorDataJSON.get(field.getName()).toString()));
                } else if(fieldClass.equals(java.lang.Long.class)){
                    // org.json keeps small numbers as Integer, which Field.set cannot store in a
                    // Long field; e.g. 42 becomes "42" and then 42L.
                    field.set(executorDataTempObj, new java.lang.Long(executorDataJSON.get(field.getName()).toString()));
                }else{
                    // Stored as is, so the value's runtime type must fit the field; for example,
                    // currentStage needs an Integer and useScriptTimeout needs a Boolean.
                    field.set(executorDataTempObj, executorDataJSON.get(field.getName()));
                }

            }
        }
        // Matched ignoring case. The copied keys are the ones the copy constructor reads, and
        // EXECUTORTYPE is set to CLASS.
        if(executorDataTempObj.externalActionType!= null && executorDataTempObj.externalActionType.equalsIgnoreCase("EXECUTE_CLASS")) {
            HashMap additionalProps = executorDataTempObj.getAdditionalProps();
            if(executorDataTempObj.actionName!= null){
                additionalProps.put("actionName", executorDataTempObj.actionName);
            }
            if(executorDataTempObj.loginName!= null) {
                additionalProps.put("LOGIN_NAME", executorDataTempObj.loginName);
            }
            if(executorDataTempObj.loggedInUserName!= null) {
                additionalProps.put("LOGGEDIN_USER_NAME", executorDataTempObj.loggedInUserName);
            }
            if(executorDataTempObj.module!= null) {
                additionalProps.put("EXECUTOR_MODULE", executorDataTempObj.module);
            }
            additionalProps.put("EXECUTORTYPE","CLASS");
        }
        return executorDataTempObj;
    }

    /**
     * Serialises the instance through JSONUtil; toString returns the text of that JSON.
     */
    public JSONObject toJSONObject() {
        return JSONUtil.getInstance().toJSONObject(this);
    }

    @Override
    public String toString() {
        return this.toJSONObject().toString();
    }
}
