/*
 * Builds one task dependency record from a map stored in this handler's transient values. The map
 * is keyed by the task's primary key and holds a parent id followed by a child id. For template
 * parents, the ids are shifted by offsets so they line up with the template task ids. The result
 * is wrapped under change_task_dependency for a change parent and task_dependency otherwise.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskDependencyMigrationHandler extends DefaultEntityMigrationHandler {

	private static Logger logger = Logger
			.getLogger(TaskDependencyMigrationHandler.class.getName());

	public TaskDependencyMigrationHandler() {
		logger.log(Level.INFO, "TaskDependencyMigrationHandler instantiated");
	}
	public String getPluralName() throws Exception {
		return "task_dependencies";
	}
	/**
	 * The JSON name is the entityName as given, with no pluralizing or renaming.
	 */
	public String getEntityJsonName() throws Exception {
		return entityName;
	}
	
	public JSONObject getData(EntityDetailsForm parentEntityDetails)
			throws Exception {
		// The parent entity name is read from this handler's entityDetails. parentEntityDetails is
		// used only for its task template key. A missing map entry makes the list null, and the
		// get calls below then fail.
		Map<Long,List<Long>> taskDependencyMap= (Map<Long, List<Long>>) entityDetails.getTransientValue("TaskDependencyMap");
		List<Long> taskDependencyList = taskDependencyMap.get(entityDetails.getPrimaryKeyValue());
		// Both offsets start at 0, so ids pass through unchanged for parents other than the listed
		// templates.
		Long keyValue = 0l;
		Long taskDepKeyValue = 0l;
		// For example, a template key of 1000 and a list of [5, 7] give parent id 1005 and child
		// id 1007.
		if (parentEntityDetails.getTaskTempKeyValue() != null  
				&& ("project_template".equals(entityDetails.getParentEntityName()) 
						|| "milestone_template".equals(entityDetails.getParentEntityName()) 
						|| "request_template".equals(entityDetails.getParentEntityName()))){
			keyValue = parentEntityDetails.getTaskTempKeyValue();
		}
		// The dependency id offset applies to milestone and request templates only, not to
		// project_template.
		if("milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())){
			taskDepKeyValue = (Long) entityDetails.getTransientValue("TaskDependencyKeyValue");
		}
		JSONObject parentTask = new JSONObject();
		JSONObject childTask = new JSONObject();
		JSONObject dependencyJSON = new JSONObject();
		JSONObject entityData = new JSONObject();
		// Index 0 is the parent task and index 1 is the child task, so the list needs at least two
		// entries.
		parentTask.put("id",taskDependencyList.get(0)+keyValue);
		childTask.put("id",taskDependencyList.get(1)+keyValue);
		dependencyJSON.put("parent_task",parentTask);
		dependencyJSON.put("child_task",childTask);
		dependencyJSON.put("id",entityDetails.getPrimaryKeyValue() + taskDepKeyValue);
		if("change".equals(entityDetails.getParentEntityName())){
			entityData.put("change_task_dependency",dependencyJSON);
		}else {
			entityData.put("task_dependency",dependencyJSON);
		}
		return entityData;
	}
}
