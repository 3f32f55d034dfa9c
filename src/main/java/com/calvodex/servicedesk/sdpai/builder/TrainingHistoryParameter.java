/*
 * Carries one training history entry: module, job, record count, first and last record, user and
 * operation. Every setter returns this for chaining.
 */
package com.calvodex.servicedesk.sdpai.builder;

public class TrainingHistoryParameter {

    /**
     * Every field is a boxed Long or a String, so any value never set reads back as null.
     */
    Long  moduleId;
    Long  jobId;
    Long  recordCount;
    /**
     * firstRecord and lastRecord are nullable Long here, unlike the primitive long fields in
     * TrainingParameter, so an unset range reads as null rather than 0.
     */
    Long  firstRecord;
    Long  lastRecord;
    Long  userId;
    String  operation;

    public Long getModuleId() {
        return moduleId;
    }

    public TrainingHistoryParameter setModuleId(Long moduleId) {
        this.moduleId = moduleId;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public TrainingHistoryParameter setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getRecordCount() {
        return recordCount;
    }

    public TrainingHistoryParameter setRecordCount(Long recordCount) {
        this.recordCount = recordCount;
        return this;
    }

    public Long getFirstRecord() {
        return firstRecord;
    }

    public TrainingHistoryParameter setFirstRecord(Long firstRecord) {
        this.firstRecord = firstRecord;
        return this;
    }

    public Long getLastRecord() {
        return lastRecord;
    }

    public TrainingHistoryParameter setLastRecord(Long lastRecord) {
        this.lastRecord = lastRecord;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public TrainingHistoryParameter setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    public String getOperation() {
        return operation;
    }

    public TrainingHistoryParameter setOperation(String operation) {
        this.operation = operation;
        return this;
    }
}
