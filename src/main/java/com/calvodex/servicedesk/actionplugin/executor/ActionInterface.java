package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * An action that a custom trigger, a notification or the action executor servlet invokes by class
 * name. It gets the entity's data and answers a JSON result (null when there is nothing to hand
 * back).
 */
public interface ActionInterface
{
	public JSONObject execute(ExecutorData executorData) throws Exception;
}
