package com.calvodex.sdpod.v3api.workflow.config;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Optional;

import org.json.JSONObject;

/**
 * The workflow settings of an entity, as the entity registry gives them under "workflow":
 * {"parent_entity": ..., "types": ["BUSINESS_RULES", ...], "actions": {"TIMER": {...}}}. An
 * entity without them runs no workflow.
 */
public class WorkFlowConfig {

	public enum WorkFlowType {
		BUSINESS_RULES(1), CUSTOM_TRIGGER(2), PRE_RULES(3), POST_RULES(4), FLOW_BUILDER(5), CUSTOM_MENU(6), SIMPLE_TIMERS(7), LIFE_CYCLE(8);

		private final int id;

		WorkFlowType(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public static WorkFlowType getValueForId(int id) {
			for (WorkFlowType type : values()) {
				if (type.id == id) {
					return type;
				}
			}
			return null;
		}
	}

	public enum WorkFlowInvocationType {
		PRE_DB, POST_DB
	}

	public enum ActionType {
		FIELD_UPDATE, NOTIFICATION, SCRIPT, CUSTOM_FUNCTION, NEGATE, SET_SLA, TIMER, EXECUTE_CLASS, RULE, RULE_LIST, WEBHOOK, SDP_ACTION, INTERNAL_API_CALL_ACTION;

		/**
		 * The key of the action's details in the API ("field_update", "set_sla", ...).
		 */
		public String getActionAPIName() {
			return name().toLowerCase();
		}

		/**
		 * The type of that name, in any case ("FieldUpdate" and "field_update" alike); null for
		 * other names.
		 */
		public static ActionType getValueForString(String name) {
			if (name == null) {
				return null;
			}
			String key = name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase();
			for (ActionType type : values()) {
				if (type.name().equals(key)) {
					return type;
				}
			}
			return null;
		}
	}

	public enum NotificationModeType {
		E_MAIL, SMS
	}

	public enum ExternalActionReturnOperationType {
		NOTIFICATION, FIELD_UPDATE, INTERNAL_API_CALL
	}

	private final String entityName;
	private final JSONObject configuration;

	protected WorkFlowConfig(String entityName, JSONObject configuration) {
		this.entityName = entityName;
		this.configuration = configuration;
	}

	public String getEntityName() {
		return entityName;
	}

	/**
	 * The settings as the registry gives them.
	 */
	public JSONObject getConfigurationJSON() {
		return configuration;
	}

	/**
	 * The entity the workflows of this one run under (a request's notes run the request's).
	 */
	public String getParentEntity() {
		return configuration.optString("parent_entity", null);
	}

	/**
	 * The limits the API checks for the entity's workflows ("timer_template_association_limit",
	 * ...), as the settings give them under "api_validation".
	 */
	public JSONObject getAPIValidationJSON() {
		JSONObject validation = configuration.optJSONObject("api_validation");
		return validation == null ? new JSONObject() : validation;
	}

	public boolean isWorkFlowTypeEnabled(WorkFlowType type) {
		org.json.JSONArray types = configuration.optJSONArray("types");
		return types != null && types.toList().contains(type.name());
	}

	/**
	 * A class the settings name under the key ("history", "event_factory", "rules_executor",
	 * "business_rule_factory", "custom_trigger_factory", "connector_resolver"); null when they
	 * name none or it is not in the program.
	 */
	public Class<?> getConfiguredClass(String key) {
		return loadClass(configuration.optString(key, null));
	}

	/**
	 * The class whose instance writes the history of the entity's workflows.
	 */
	public <T> Class<T> getWorkFlowHistoryClass() {
		return (Class<T>) getConfiguredClass("history");
	}

	static Class<?> loadClass(String className) {
		if (className == null) {
			return null;
		}
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			java.util.logging.Logger.getLogger(WorkFlowConfig.class.getName()).log(java.util.logging.Level.SEVERE, "Workflow class {0} is not in the program", className);
			return null;
		}
	}

	static Optional<JSONObject> getConfiguration(String entityName) {
		Entity entity = entityName == null ? null : Entity.getByName(entityName);
		JSONObject definition = entity == null ? null : Entity.getRegistrySettings().optJSONObject("entities");
		JSONObject entityDefinition = definition == null ? null : definition.optJSONObject(entityName);
		return Optional.ofNullable(entityDefinition == null ? null : entityDefinition.optJSONObject("workflow"));
	}

	/**
	 * The entity's workflow settings, when it has any.
	 */
	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName) {
		return getConfiguration(entityName).map(configuration -> new WorkFlowConfig(entityName, configuration));
	}

	/**
	 * The entity's workflow settings when the workflow type is enabled for it.
	 */
	public static Optional<WorkFlowConfig> getWorkflowConf(String entityName, WorkFlowType type) {
		return getEntityDefaultConf(entityName).filter(config -> config.isWorkFlowTypeEnabled(type));
	}

	/**
	 * The settings of one kind of action of an entity's workflows.
	 */
	public static class ActionConfig {

		private final ActionType actionType;
		protected final JSONObject configuration;

		protected ActionConfig(ActionType actionType, JSONObject configuration) {
			this.actionType = actionType;
			this.configuration = configuration;
		}

		public ActionType getActionType() {
			return actionType;
		}

		/**
		 * The action's settings as the registry gives them.
		 */
		public JSONObject getConfigurationJSON() {
			return configuration;
		}

		/**
		 * The limits the API checks for the action ("timer_template_association_limit", ...).
		 */
		public JSONObject getAPIValidationJSON() {
			JSONObject validation = configuration.optJSONObject("api_validation");
			return validation == null ? new JSONObject() : validation;
		}

		public static Optional<ActionConfig> getActionConf(String entityName, ActionType actionType) {
			return getConfiguration(entityName).map(configuration -> configuration.optJSONObject("actions")).map(actions -> actions.optJSONObject(actionType.name()))
					.map(action -> actionType == ActionType.TIMER ? new TimerActionConfig(action) : new ActionConfig(actionType, action));
		}
	}
}
