/*
 * Read-only view of a statement: its key string plus nested workflow, type and module attributes
 * returned as beans, with the workflow cast to WorkflowBean.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class StatementBean extends EntityBeanObject {

	protected static final Logger LOGGER = Logger.getLogger(StatementBean.class.getName());

	public String getKey() {
		return optString("key");
	}

	public WorkflowBean getWorkflow() {
		return (WorkflowBean) getEntityBeanObject("workflow");
	}

	public EntityBeanObject getType() {
		return getEntityBeanObject("type");
	}

	public EntityBeanObject getModule() {
		return getEntityBeanObject("module");
	}
}
