/*
 * Reads a workflow action's type and module and derives a task template name from them, using
 * WorkflowActionUtil for the known action types and for module-name lookup.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.utils.WorkflowActionUtil;

import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorkflowActionBean extends EntityBeanObject {

	private static final Logger LOGGER = Logger.getLogger(WorkflowActionBean.class.getName());

	public static final String NAME = "name";
	public static final String VALUE = "value";

	public WorkflowActionBean() {
		super();
	}

	public String getActionType() {
		return getActionType(this);
	}

	/**
	 * Matches type.name case-insensitively against WorkflowActionUtil.WORKFLOWACTIONS and returns
	 * the list's own spelling, so "abc" matches entry "Abc" and returns "Abc"; returns null when
	 * nothing matches.
	 */
	public String getActionType(EntityBeanObject entityJson) {
		String actionType = null;
		JSONObject typeJson = entityJson.getJSONObject("type");
		actionType = typeJson.getString("name");
		Iterator<String> actionTypes = WorkflowActionUtil.WORKFLOWACTIONS.iterator();
		while (actionTypes.hasNext()) {
			String action = actionTypes.next();
			if (actionType.equalsIgnoreCase(action)) {
				return action;
			}
		}
		return null;
	}

	public String getTaskTemplateName() throws Exception {
		return getTaskTemplateName(this);
	}

	/**
	 * Joins module name, current time in milliseconds and site id with underscores, giving for
	 * example "request_1000_3", and drops the site part when no site is set. The module name comes
	 * from module.name or from a lookup by id.
	 */
	private String getTaskTemplateName(EntityBeanObject bean) throws Exception {
		EntityBeanObject moduleEbo = getEntityBeanObject("module");
		String moduleName = null;
		if (moduleEbo.has("name") && !moduleEbo.isNull("name")) {
			moduleName = moduleEbo.getString("name");
		} else {
			moduleName = WorkflowActionUtil.getModuleNameById(moduleEbo.getId());
		}
		String ret = "";
		ret += moduleName + "_";
		ret += System.currentTimeMillis();
		if (has("site") && !isNull("site")) {
			ret += "_" + getEntityBeanObject("site").getId().toString();
		}
		return ret;
	}

	public String getModuleName() {
		Long moduleId = getEntityBeanObject("module").getId();
		return WorkflowActionUtil.getModuleNameById(moduleId);
	}
}
