/*
 * Carries a model request's module, model, user and training ids plus its operation, action name
 * and algorithm. Every setter except setAlgorithm returns this, so calls can be chained; unset
 * fields stay null.
 */
package com.calvodex.servicedesk.sdpai.builder;

public class ModelParameter {

    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * accessors.
     */
    Long moduleId;
    String modelId;
    Long userId;
    Long trainingId;
    String operation;
    String actionName;

    public Long getModuleId() {
        return moduleId;
    }

    public ModelParameter setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public String getModelId() {
        return modelId;
    }

    public ModelParameter setModelId(String modelId) {
        this.modelId = modelId;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public ModelParameter setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public Long getTrainingId() {
        return trainingId;
    }

    public ModelParameter setTrainingId(Long trainingId) {
        this.trainingId = trainingId;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public ModelParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }

    public String getActionName() {
        return actionName;
    }

    public ModelParameter setActionName(String actionName) {
        this.actionName = actionName;
        return this;
    }

    /**
     * Declared after the other accessors, but it is an ordinary field that starts as null like the
     * others.
     */
    String algorithm;
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns void, so it must be the last call in a chain or be called on its own.
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

}
