/*
 * Workflow bean whose accessor returns the nested module attribute as a bean.
 */
package com.calvodex.sdpod.v3api.bean;

public class WorkflowBean extends EntityBeanObject {

	public WorkflowBean() {
		super();
	}

	public EntityBeanObject getModule() {
		return getEntityBeanObject("module");
	}

}
