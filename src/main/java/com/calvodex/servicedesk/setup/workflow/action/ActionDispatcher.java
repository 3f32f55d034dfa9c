package com.calvodex.servicedesk.setup.workflow.action;

import com.calvodex.servicedesk.actionplugin.ActionData;
import com.calvodex.servicedesk.setup.workflow.entitydata.EntityData;

import java.util.HashMap;

/**
 * Implementations accept only the three action names below; createAction queues actions and
 * dispatchAllActions drains that queue.
 */
public abstract interface ActionDispatcher {
	public static final String NEGATE_ACTION = "NEGATE";
	public static final String UPDATE_ACTION = "UPDATE";
	public static final String SCRIPT_ACTION = "SCRIPT";

	abstract boolean createAction(String actionName, HashMap actionProperties);

	abstract boolean createAction(ActionData actionData);

	/**
	 * Queues an action that a rule schedules (a life cycle's script or notification) to run with
	 * the queue's dispatch.
	 */
	abstract boolean createScheduleAction(String actionName, HashMap actionProperties);

	abstract boolean dispatchAction(ActionData actionData, EntityData entityData) throws Exception;

	abstract boolean dispatchAllActions(EntityData entityData) throws Exception;
}
