/*
 * Carries one scheduled job between the table, the queue and the executor, holding its id, module,
 * executor class name, input, attached object store, error text and skip flag. All of these are
 * set through plain accessors. toJSONObject gathers every field except the skip flag for logging,
 * and toString returns that JSON, or null if building it fails.
 */
package com.calvodex.jobscheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class JobInfoObject {

	private static Logger logger = Logger.getLogger(JobInfoObject.class.getName());
	
	private Long jobId;
	private String moduleName;
	private String jobExecutorClass;
	private JobInput jobInput;
	private JobInputObjectStore jobInputObjectStore;
	private String errorInfo;
	/**
	 * Left out of toJSONObject. When it is true, JobQueue deletes the job's row instead of
	 * queueing it.
	 */
	private boolean skipThisJob;

	public void setJobId(Long jobId){
		this.jobId = jobId;
	}
	public Long getJobId(){
		return jobId;
	}
	
	public void setModuleName(String moduleName){
		this.moduleName = moduleName;
	}
	public String getModuleName(){
		return moduleName;
	}
	
	public void setJobExecutorClass(String jobExecutorClass){
		this.jobExecutorClass = jobExecutorClass;
	}
	public String getJobExecutorClass(){
		return jobExecutorClass;
	}
	
	public void setJobInput(JobInput jobInput){
		this.jobInput = jobInput;
	}
	public JobInput getJobInput(){
		return jobInput;
	}
	
	public void setJobInputObjectStore(JobInputObjectStore jobInputObjectStore){
		this.jobInputObjectStore = jobInputObjectStore;
	}
	public JobInputObjectStore getJobInputObjectStore(){
		return jobInputObjectStore;
	}
	
	public void setErrorInfo(String errorInfo){
		this.errorInfo = errorInfo;
	}
	public String getErrorInfo(){
		return errorInfo;
	}
	
	public void setSkipThisJob(boolean skipThisJob){
		this.skipThisJob = skipThisJob;
	}
	public boolean canSkipThisJob(){
		return skipThisJob;
	}
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jObj = new JSONObject();
		try {
			// append stores each value inside a JSON array, so jobId 5 serialises as "jobId":[5]
			// rather than "jobId":5.
			jObj.append("jobId",getJobId());
			jObj.append("moduleName",getModuleName());
			jObj.append("executorClass",getJobExecutorClass());
			jObj.append("jobInput",getJobInput());
			jObj.append("jobInputObjectStore",getJobInputObjectStore());
			jObj.append("errorInfo",getErrorInfo());
			return jObj;
		} catch (JSONException e) {
			logger.log(Level.SEVERE,"JSONException occured in toJSONObject(). The partially constructed JSONObject is "+jObj);
			throw e;
		} 	
	}
	
	public String toString() {
		try {
			return toJSONObject().toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after a JSONException, so callers that log this value may see the text
		// null.
		return null;
	}
}
