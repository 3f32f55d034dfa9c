package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * The base of the handlers of a workflow's action entities (WorkflowActionUtil.WFAction:
 * wfnotification, wffieldupdate and the others); an action is read, added and edited as any
 * entity of the registry.
 */
public class ActionEntityHandler extends DefaultEntityHandler {

	public ActionEntityHandler(Entity entity) {
		super(entity);
	}
}
