/*
 * Carries the inputs for a training run: record range and count, user, operation, action name,
 * corpus and stop-word paths, positive and negative JSON, the AI module and job beans, model id,
 * algorithm and a data list. Object fields other than the strings start as fresh empty instances,
 * so their getters return null only if a setter was given null. Most setters return this for
 * chaining; setModelID, setAlgorithm and setDataList return void.
 */
package com.calvodex.servicedesk.sdpai.builder;

import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.TrainingJob;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TrainingParameter {

    /**
     * Both flags default to false; setRestoreToDefault and setInitialTraining set them, using
     * names without the "is" prefix.
     */
    boolean isRestoreToDefault = false;
    boolean isInitialTraining = false;
    /**
     * Primitive longs default to 0 and cannot be null, so an unset count or record bound reads as
     * 0.
     */
    long rowCount = 0;
    long firstRecord = 0;

    public long getRowCount() {
        return rowCount;
    }

    public TrainingParameter setRowCount(long rowCount) {
        this.rowCount = rowCount;
        return this;
    }

    public long getFirstRecord() {
        return firstRecord;
    }

    public TrainingParameter setFirstRecord(long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    public long getLastRecord() {
        return lastRecord;
    }

    public TrainingParameter setLastRecord(long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }
    /**
     * Declared after its accessors, but it still starts at 0 like the other record fields.
     */
    long lastRecord = 0;

    public Long getUserID() {
        return userID;
    }

    public TrainingParameter setUserID(Long userID) {
        this.userID = userID;
        return this;
    }
    /**
     * Boxed, but it starts at 0L rather than null, so getUserID returns 0 when no user was set.
     */
    Long userID = 0l;

    public String getOperation() {
        return operation;
    }

    public TrainingParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }
    String operation = null;
    /**
     * Each instance gets its own empty JSONObject; the getters return the live objects, so keys
     * added through them change this parameter.
     */
    JSONObject positiveJSON = new JSONObject();
    JSONObject negativeJSON = new JSONObject();
    /**
     * A fresh AIModule bean is created per instance, so getAimodule is never null unless
     * setAimodule(null) is called.
     */
    AIModule aimodule = new AIModule();

    public AIModule getAimodule() {
        return aimodule;
    }

    public TrainingParameter setAimodule(AIModule aimodule) {
        this.aimodule = aimodule;
        return this;
    }

    /**
     * Likewise a fresh TrainingJob bean per instance, replaced only through setJob.
     */
    TrainingJob job = new TrainingJob();

    public TrainingJob getJob() {
        return job;
    }

    public TrainingParameter setJob(TrainingJob job) {
        this.job = job;
        return this;
    }

    public String getCorpusPath() {
        return corpusPath;
    }

    public TrainingParameter setCorpusPath(String corpusPath) {
        this.corpusPath = corpusPath;
        return this;
    }
    String corpusPath = null;

    public String getStopWordsPath() {
        return stopWordsPath;
    }

    public TrainingParameter setStopWordsPath(String stopWordsPath) {
        this.stopWordsPath = stopWordsPath;
        return this;
    }
    String stopWordsPath = null;

    public String getActionName() {
        return actionName;
    }

    public TrainingParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }
    String actionName = null;

    public boolean isRestoreToDefault() {
        return isRestoreToDefault;
    }

    public TrainingParameter setRestoreToDefault(boolean restoreToDefault) {
        isRestoreToDefault = restoreToDefault;
        return this;
    }

    public boolean isInitialTraining() {
        return isInitialTraining;
    }

    public TrainingParameter setInitialTraining(boolean initialTraining) {
        isInitialTraining = initialTraining;
        return this;
    }

    public JSONObject getPositiveJSON() {
        return positiveJSON;
    }

    public TrainingParameter setPositiveJSON(JSONObject positiveJSON) {
        this.positiveJSON = positiveJSON;
        return this;
    }

    public JSONObject getNegativeJSON() {
        return negativeJSON;
    }

    public TrainingParameter setNegativeJSON(JSONObject negativeJSON) {
        this.negativeJSON = negativeJSON;
        return this;
    }
    String modelID = null;

    public String getModelID() {
        return modelID;
    }

    /**
     * Returns void, unlike most setters here, so it cannot be chained.
     */
    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    private String algorithm = null;
    /**
     * A raw List, so element types are not checked at compile time; it starts as an empty
     * ArrayList.
     */
    private List dataList = new ArrayList();

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public List getDataList() {
        return dataList;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list are seen through
     * getDataList.
     */
    public void setDataList(List dataList) {
        this.dataList = dataList;
    }
}
