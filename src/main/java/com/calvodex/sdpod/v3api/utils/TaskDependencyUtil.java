package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskDependencyUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * The task dependencies (Task_Dependencies: TASKID the parent task, CHILD_TASKID the task that
 * waits on it) as the v3 API marks and copies them, over the task dependency utility of the
 * task pages.
 */
public class TaskDependencyUtil extends TaskDependencyUtils {

	private static TaskDependencyUtil instance = null;

	public static synchronized TaskDependencyUtil getInstance() {
		if (instance == null) {
			instance = new TaskDependencyUtil();
		}
		return instance;
	}

	/**
	 * A dependency may be marked between two tasks that both exist, are not the same task, belong
	 * to the same record, and where the parent does not already wait on the child (no cycle).
	 */
	public void validateTaskDependencyMarking(TaskBean parentTask, TaskBean childTask) throws Exception {
		if (parentTask == null || childTask == null) {
			throw new SDPAPIException(4007, parentTask == null ? "parent_task" : "child_task");
		}
		if (parentTask.getId().equals(childTask.getId())) {
			throw new SDPAPIException(4001, "child_task");
		}
		String parentModule = parentTask.getAssociatedEntityName();
		Long parentEntityId = parentTask.getAssociatedEntityId();
		if ((parentModule == null ? childTask.getAssociatedEntityName() != null : !parentModule.equals(childTask.getAssociatedEntityName()))
				|| (parentEntityId == null ? childTask.getAssociatedEntityId() != null : !parentEntityId.equals(childTask.getAssociatedEntityId()))) {
			throw new SDPAPIException(4001, "child_task");
		}
		if (getDescendants(childTask.getId()).contains(parentTask.getId())) {
			throw new SDPAPIException(4001, "parent_task");
		}
	}

	/** Every task that waits, directly or through others, on the given one. */
	private Set<Long> getDescendants(Long taskId) throws Exception {
		Set<Long> descendants = new HashSet<>();
		List<Long> level = new ArrayList<>();
		level.add(taskId);
		while (!level.isEmpty()) {
			DataObject dobj = DataAccessUtil.getInstance().get("Task_Dependencies", new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), level.toArray(), QueryConstants.IN));
			level = new ArrayList<>();
			Iterator<?> rows = dobj.getRows("Task_Dependencies");
			while (rows.hasNext()) {
				Long child = (Long) ((Row) rows.next()).get("CHILD_TASKID");
				if (child != null && descendants.add(child)) {
					level.add(child);
				}
			}
		}
		return descendants;
	}

	/**
	 * A task added from a task template ("task_template" in it) is noted, template task id to
	 * task id, in the "taskMap" of the call that the task's call was made under (the record's),
	 * whose listener copies the template's dependencies to the new tasks.
	 */
	@SuppressWarnings("unchecked")
	public void addTaskToMapForDependency(EntityEvent event) {
		JSONObject template = event.new_beanobj == null ? null : event.new_beanobj.optJSONObject("task_template");
		if (template == null || !template.has("id")) {
			return;
		}
		APIRequest request = event.request;
		while (request instanceof APIRequest.SubApiRequest && ((APIRequest.SubApiRequest) request).getParentRequest() != null) {
			request = ((APIRequest.SubApiRequest) request).getParentRequest();
		}
		HashMap<Long, Long> taskMap = (HashMap<Long, Long>) request.getTransientValue("taskMap");
		if (taskMap == null) {
			taskMap = new HashMap<>();
			request.setTransientValue("taskMap", taskMap);
		}
		taskMap.put(template.getLong("id"), event.new_beanobj.getId());
	}

	/**
	 * Copies the dependencies of the template tasks (Temp_TaskDependencies) to the tasks made from
	 * them (taskMap: template task id to new id) into dependencyTable: Task_Dependencies for a
	 * record's tasks, Temp_TaskDependencies for a copied template's. False when a dependency was
	 * left out (a completed task waiting on an open one).
	 */
	public boolean replicateTaskDependencies(HashMap taskMap, String module, Long templateId, Long entityId, Long userId, String dependencyTable) throws Exception {
		if (taskMap == null || taskMap.isEmpty()) {
			return true;
		}
		String replicationModule = "Temp_TaskDependencies".equals(dependencyTable) ? "template" : module;
		return TemplateTaskDependencyUtils.getInstance().replicateTaskDependencies(new HashMap(taskMap), "Temp_TaskDependencies", dependencyTable, replicationModule);
	}
}
