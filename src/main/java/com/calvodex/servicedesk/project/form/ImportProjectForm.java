/*
 * Holds the state of one project-schedule import: the target project id, the parsed ProjectFile
 * and its name, a map from task unique ids to stored task ids, and per-task dependency arrays.
 * getFormAsJsonObject turns this state into output JSON. A set history array is returned as it is.
 * Otherwise a file name yields import details, or a sample-download request yields a relative
 * sample path.
 */
package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.mpxj.ProjectFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ImportProjectForm extends SDPBaseForm{
    
    private Long projectid = null;
    public Long getProjectID() {
    	return projectid;
    }
    /**
     * Accepts a String or a Long. Null, empty, "0", a zero Long and any other type leave the
     * current id unchanged. A non-numeric string throws NumberFormatException from new Long.
     */
    public void setProjectID(Object projectid) {
    	if(projectid != null && projectid instanceof String && !"".equals(projectid) && !"0".equals(projectid)){
    		this.projectid = new Long((String) projectid);
    	}
    	else if(projectid != null && projectid instanceof Long && !"0".equals(projectid.toString())) {
    		this.projectid = (Long) projectid;
    	}
    }
    
    private Map taskidMap = new LinkedHashMap();
    /**
     * Applies the same filtering as setProjectID to the task id. The key must be an Integer or the
     * cast throws ClassCastException. A repeated key overwrites its value, and the LinkedHashMap
     * keeps the order in which keys were first put.
     */
    public void putIntoTaskIDMap(Object taskUniqueId, Object taskId) {
    	if(taskId != null && taskId instanceof String && !"".equals(taskId) && !"0".equals(taskId)){
    		this.taskidMap.put((Integer) taskUniqueId, new Long((String) taskId));
    	}
    	else if(taskId != null && taskId instanceof Long && !"0".equals(taskId.toString())) {
    		this.taskidMap.put((Integer) taskUniqueId, (Long) taskId);
    	}
    }
    
    /**
     * Returns null for an unknown key, or for one that was skipped because its id was empty or
     * zero.
     */
    public Long getFromTaskIDMap(Object taskUniqueId) {
    	return (Long) this.taskidMap.get((Integer) taskUniqueId);
    }
    
    private ProjectFile mppFile = null;
    public void setProjectFile(ProjectFile mppFile) {
    	this.mppFile = mppFile;
    }
    
    public ProjectFile getProjectFile() {
    	return this.mppFile;
    }
    
    private String fileName = null;
    public void setProjectFileName(String fileName) {
    	this.fileName = fileName;
    }
    public String getProjectFileName() {
    	return this.fileName;
    }
    
    
    /**
     * The user id and timestamp are computed at each call, not stored.
     */
    public Long getImportedBy() throws Exception {
    	return ServiceDeskUtil.getInstance().getUserId();
    }
    
    public Long getImportedTime() {
    	return System.currentTimeMillis();
    }
    
    private Boolean downloadSample = false;
    public void setDownloadSample(Boolean isSample) {
    	downloadSample = isSample;
    }
    public Boolean getDownloadSample() {
    	return downloadSample;
    }
    
    private JSONArray historyArray = null;
    public void setHistory(JSONArray historyArray) {
    	this.historyArray = historyArray;
    }
    
    /**
     * Returns either a JSONArray or a JSONObject, hence the Object return type. With no file name
     * and no sample request, the object is empty. The project key is left out when no id was set.
     */
    public Object getFormAsJsonObject() throws Exception {
    	JSONObject outputJson = null;
    	if(historyArray != null) {
    		return historyArray;
    	}
    	else {
    		outputJson = new JSONObject();
    		if(this.getProjectFileName() != null) {
    			outputJson.put("file_name", getProjectFileName());
    			if(this.getProjectID() != null) {
    				outputJson.put("project", getProjectID());
    			}
    			outputJson.put("imported_by", getImportedBy());
    			outputJson.put("imported_time", getImportedTime());
    		}
    		else if(downloadSample) {
    			// On Unix-like systems this builds "../importmpp/sampleProjectMpp.mpp".
    			outputJson.put("filePath", new StringBuffer().append("..").append(File.separator).append("importmpp").append(File.separator).append("sampleProjectMpp").append(".mpp").toString());
    			outputJson.put("fileName", "sampleProjectMpp.mpp");
    		}
    	}
		return outputJson;
    }
    
    private Map dependencyMap = new LinkedHashMap();
    /**
     * A later call for the same task id replaces its array.
     */
    public void setDependencyMap(Integer taskId,JSONArray depObj){
    	dependencyMap.put(taskId,depObj);
    }
    public Map getDependencyMap(){
    	return dependencyMap;
    }
    
}
