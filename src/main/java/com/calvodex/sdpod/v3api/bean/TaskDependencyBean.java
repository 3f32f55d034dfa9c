package com.calvodex.sdpod.v3api.bean;

/**
 * A dependency between two tasks: the child task waits on the parent task.
 */
public class TaskDependencyBean extends EntityBeanObject {

	public TaskDependencyBean() {

	}

	public Long getParentTaskId() {
		return getReferEntityID("parent_task");
	}

	public Long getChildTaskId() {
		return getReferEntityID("child_task");
	}

	/**
	 * An id of 0, also what optLong returns for a missing id, is reported as null.
	 */
	private Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		long id = beanObject.optLong("id");
		return id == 0 ? null : id;
	}
}
