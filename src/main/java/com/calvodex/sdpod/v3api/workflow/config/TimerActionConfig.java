package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;

import org.json.JSONObject;

/**
 * The timer settings of an entity's workflows, as the registry gives them under "workflow" ->
 * "actions" -> "TIMER": the table that ties the entity to its timer schedules
 * ("schedule_mapping_table") and its column of the entity ("schedule_mapping_entity_column"), the
 * class that holds the entity's data for the timers ("entity_holder") and the one that writes
 * their history ("history").
 */
public class TimerActionConfig extends WorkFlowConfig.ActionConfig {

	TimerActionConfig(JSONObject configuration) {
		super(WorkFlowConfig.ActionType.TIMER, configuration);
	}

	public String getTableForTimerScheduleMapping() {
		return configuration.optString("schedule_mapping_table", null);
	}

	public String getEntityColumnForTimerScheduleMapping() {
		return configuration.optString("schedule_mapping_entity_column", null);
	}

	@SuppressWarnings("unchecked")
	public Class<EntityDOHolder> getEntityHolderClass() {
		Class<?> holder = WorkFlowConfig.loadClass(configuration.optString("entity_holder", null));
		return holder == null ? EntityDOHolder.class : (Class<EntityDOHolder>) holder;
	}

	@SuppressWarnings("unchecked")
	public Class<WorkFlowHistory> getWorkFlowHistoryClass() {
		return (Class<WorkFlowHistory>) WorkFlowConfig.loadClass(configuration.optString("history", null));
	}
}
