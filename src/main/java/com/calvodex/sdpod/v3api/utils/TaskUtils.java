/*
 * Collects task helpers around a lazily created singleton that maps entity names to module names.
 * validateTaskinputs fills a missing task description with an empty string, and setEstimatedEffort
 * folds the days, hours and minutes columns of a row into one total in milliseconds.
 * getTaskNavigationInfo turns a task id into a URL path under its parent entity and resolves it to
 * a NavigationInfo. getModifiedNavInfoForTask uses that result to give a task navigation without a
 * grandparent its full parent chain.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class TaskUtils {
	
	
	private static final Logger LOGGER = Logger.getLogger(TaskUtils.class.getName());

	
	/**
	 * Keys are entity names as passed to getModuleName; a name that is not listed gives null.
	 */
	private Map<String, String> entityVsModuleName = new HashMap<>();
	
	private static TaskUtils instance = null;
	
	private TaskUtils() {
		
		entityVsModuleName.put("request", "Request");
		
		entityVsModuleName.put("problem","Problem");
		
		entityVsModuleName.put("change","Change");
		
		entityVsModuleName.put("project","Project");
		
		entityVsModuleName.put("milestone","Milestone");
		
		entityVsModuleName.put("request_template", "RequestTemplate");
		
		entityVsModuleName.put("project_template", "ProjectTemplate");
		
		entityVsModuleName.put("milestone_template", "milestoneTemplate");
		
	}
	
	/**
	 * Synchronized so that concurrent first callers share one instance instead of each building
	 * its own map.
	 */
	public static synchronized TaskUtils getInstance() {
		
		if (instance != null) {
			
			return instance;
		}
		
		instance = new TaskUtils();
		
		return instance;
		
	}
	public static String getModuleName(String entityName) {

		TaskUtils instance = getInstance();
		
		return instance.entityVsModuleName.get(entityName);
		
	}
	
	public DataObject validateTaskinputs(DataObject dobj, String module, Long parentId)
	{
		
		// Any failure while setting the description is logged at INFO and swallowed, so the same
		// DataObject is still returned.
		try {
			this.setEmptyForNullDescription(dobj);
		}catch (Exception ex) {
			
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
			
		}
			
		return dobj;
	}

	private void setEmptyForNullDescription(DataObject dobj) throws Exception {
		
		if(dobj.containsTable("TaskDescription") && dobj.getFirstValue("TaskDescription", "DESCRIPTION") == null) {
			
			
			dobj.set("TaskDescription", "DESCRIPTION", "");
		}
	}

	public void setEstimatedEffort(Row row) {
		
		Long estEffDays = (Long)row.get("ESTIMATEDEFFORTDAYS");
		Long estEffHours = (Long)row.get("ESTIMATEDEFFORTHOURS");
		Long estEffMinutes  = (Long)row.get("ESTIMATEDEFFORTMINUTES");
		
		Long estEffort = null;
		
		
		// When all three columns are null, ESTIMATEDEFFORT is set to null rather than zero;
		// otherwise any missing part counts as zero.
		if(estEffDays != null || estEffHours != null || estEffMinutes !=null) {
			
			if(estEffDays == null) {
				
				estEffDays = 0L;
			}
			
			if(estEffHours == null) {
				
				estEffHours = 0L;
			}
			
			if(estEffMinutes == null) {
			
				estEffMinutes = 0L;
			}
			
			// Example: 1 day, 2 hours and 30 minutes gives (86400 + 7200 + 1800) * 1000 =
			// 95,400,000 ms.
			estEffort = ((estEffDays.intValue() * 24 * 60 * 60) + (estEffHours.intValue() *  60 * 60) + (estEffMinutes.intValue() *  60)) * 1000L;
		}
		
		row.set("ESTIMATEDEFFORT", estEffort);
			
	}
	
public static NavigationInfo getTaskNavigationInfo(Long taskId) throws Exception {
		
		String taskLink = "";
		
		try {
			
			Map<Long, Pair<Entity, Long>> assocEntityId = APIFrameworkUtil.getAssociatedEntityIds(Entity.getByName("task"), new Long[] {taskId} );
		
			// When no associated parent is found, the path is only "/tasks/<taskId>".
			if(!assocEntityId.isEmpty()) {
				
				String parentModuleName = assocEntityId.get(taskId).getLeft().getName();
				
				Long parentID = assocEntityId.get(taskId).getRight();
				
				
				if(parentModuleName.equalsIgnoreCase("request")) {
					
					taskLink = "/requests/"+parentID;
				}
				
				else if(parentModuleName.equalsIgnoreCase("problem")) {

					taskLink = "/problems/"+parentID;
				}
				
				else if(parentModuleName.equalsIgnoreCase("change")) {

					taskLink = "/changes/"+parentID;
				}
				
				else if(parentModuleName.equalsIgnoreCase("project")) {

					taskLink = "/projects/"+parentID;
				}
				
				else if(parentModuleName.equalsIgnoreCase("milestone")) {

					taskLink = "/milestones/"+parentID;
					
					// Looks up the milestone's own parent so the path nests under it; for example,
					// task 7 of milestone 5 in project 3 becomes
					// "/projects/3/milestones/5/tasks/7".
					Map<Long, Pair<Entity, Long>> projectIDMap = APIFrameworkUtil.getAssociatedEntityIds(Entity.getByName("milestone"), new Long[] {parentID} );
					
					if(!projectIDMap.isEmpty()) {
					
						taskLink = "/projects/"+ projectIDMap.get(parentID).getRight() + taskLink;
					}
					
				}
				
				else if(parentModuleName.equalsIgnoreCase("project_template")) {

					taskLink = "/project_templates/"+parentID;
				}
				
				else if(parentModuleName.equalsIgnoreCase("milestone_template")) {

					taskLink = "/milestone_templates/"+parentID;
					
					Map<Long, Pair<Entity, Long>> projectTemplateIDMap = APIFrameworkUtil.getAssociatedEntityIds(Entity.getByName("milestone_template"), new Long[] {parentID} );
					
					if(!projectTemplateIDMap.isEmpty()) {
					
						taskLink = "/project_templates/"+ projectTemplateIDMap.get(parentID).getRight() + taskLink;
					}
				}
			}
			
			taskLink = taskLink + "/tasks/"+taskId;
			
			return APIFrameworkUtil.getNavigationInfo(taskLink);
					
		} catch (Exception ex) {			

			// Errors are logged, and the method then returns null instead of throwing.
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
		}
		
		return null;
		
	}
	public NavigationInfo getModifiedNavInfoForTask(String refFieldName, Long entityId, NavigationInfo info) throws Exception {
		
		LOGGER.info("getting navigation Info for entityId" + entityId);
		
		// Only a navigation whose parent is a task and which has no grandparent is rebuilt; any
		// other info is returned unchanged.
		if (info.getParentEntity().getName().equals("task") && info.getGrandParentInfo() == null) {

			
			Long taskId = null;
			
			taskId = info.getParentId();
			
			Entity taskEntity = Entity.getByName("task");
	
			Field refField = EntityFields.getFieldByName(taskEntity, refFieldName);
						
			// The task's own full navigation from getTaskNavigationInfo becomes the grandparent,
			// and it is null if that lookup failed.
			return new NavigationInfo(taskEntity, taskId, refField,TaskUtils.getTaskNavigationInfo(taskId));
			
		}
		
		return info;		
		
	}
	
}
