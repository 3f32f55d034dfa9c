package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Runs an action of a rule on the entity's data (a field update, a notification, a script's
 * return operation, ...).
 */
public interface ActionDispatcher {

	/**
	 * Runs the action on the entity the holder holds (its data before and after the change).
	 */
	void fire(EntityDOHolder bindings) throws Exception;
}
