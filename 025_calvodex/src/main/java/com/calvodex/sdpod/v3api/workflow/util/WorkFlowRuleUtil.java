package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowModuleUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The base of each module's workflow rule util (RequestWorkFlowRuleUtil, ProblemWorkFlowRuleUtil, ...):
 * finds the util of a module, and keeps the workflow's transient objects of an API request.
 * The module's util is named in the entity registry under "workflow_rule_utils".
 */
public class WorkFlowRuleUtil {

	private static final Logger LOGGER = Logger.getLogger(WorkFlowRuleUtil.class.getName());

	/** Transient value key of the request's WorkFlowTransientObject. */
	public static final String WORKFLOW_TRANSIENT_OBJECT = "WORKFLOW_TRANSIENT_OBJECT";
	/** Transient value key of the request's WFRuleTransientObject. */
	public static final String WFRULE_TRANSIENT_OBJECT = "WFRULE_TRANSIENT_OBJECT";
	/** Transient value key of the request's WFActionTransientObject. */
	public static final String WFACTION_TRANSIENT_OBJECT = "WFACTION_TRANSIENT_OBJECT";
	/** Transient value key of the request's WorkFlowMetaDetails. */
	public static final String WORKFLOW_META_DETAILS = "WORKFLOW_META_DETAILS";

	private static final Map<String, WorkFlowRuleUtil> INSTANCES = new ConcurrentHashMap<>();

	/**
	 * The kinds of the workflow's scheduled jobs (the job input's job_type).
	 */
	public enum JOB_TYPES {
		FLOW_BUILDER, SIGNAL, BATCHED_ACTION, AFTER_STAGE_REMOVAL;

		/**
		 * The type of this name, in any case; null for none.
		 */
		public static JOB_TYPES getValueForString(String name) {
			if (name == null) {
				return null;
			}
			for (JOB_TYPES type : values()) {
				if (type.name().equalsIgnoreCase(name.trim())) {
					return type;
				}
			}
			return null;
		}
	}

	protected WorkFlowRuleUtil() {
	}

	/**
	 * The workflow rule util of a module, made once; empty when the registry names none for it.
	 */
	public static Optional<WorkFlowRuleUtil> getInstance(String module) {
		if (module == null) {
			return Optional.empty();
		}
		WorkFlowRuleUtil util = INSTANCES.get(module);
		if (util == null) {
			JSONObject utils = Entity.getRegistrySettings().optJSONObject("workflow_rule_utils");
			String className = utils == null ? null : utils.optString(module, null);
			if (className == null) {
				return Optional.empty();
			}
			try {
				Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
				constructor.setAccessible(true);
				util = (WorkFlowRuleUtil) constructor.newInstance();
				INSTANCES.putIfAbsent(module, util);
				util = INSTANCES.get(module);
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Workflow rule util " + className + " of " + module + " could not be made", e);
				return Optional.empty();
			}
		}
		return Optional.of(util);
	}

	/**
	 * The id of the module (its SDPOD_Entity row); null when there is none.
	 */
	public static Long getModuleId(String moduleName) {
		return WorkflowModuleUtil.getModuleId(moduleName);
	}

	/**
	 * The request's workflow transient object, made and kept in the request when it holds none;
	 * null without a request.
	 */
	public static WorkFlowTransientObject getWorkFlowTransientObjFromAPIRequest(APIRequest apiRequest) {
		return getOrCreate(apiRequest, WORKFLOW_TRANSIENT_OBJECT, WorkFlowTransientObject.class);
	}

	/**
	 * The request's workflow rule transient object, made and kept when it holds none.
	 */
	public static WFRuleTransientObject getWFRuleTransientObjFromAPIRequest(APIRequest apiRequest) {
		return getOrCreate(apiRequest, WFRULE_TRANSIENT_OBJECT, WFRuleTransientObject.class);
	}

	/**
	 * The request's workflow action transient object, made and kept when it holds none.
	 */
	public static WFActionTransientObject getWFActionTransientObjFromAPIRequest(APIRequest apiRequest) {
		return getOrCreate(apiRequest, WFACTION_TRANSIENT_OBJECT, WFActionTransientObject.class);
	}

	/**
	 * The workflow details shared by the steps of one request, made and kept when it holds none.
	 */
	public static WorkFlowMetaDetails getWorkFlowMetaDetailsObject(APIRequest apiRequest) {
		return getOrCreate(apiRequest, WORKFLOW_META_DETAILS, WorkFlowMetaDetails.class);
	}

	private static <T> T getOrCreate(APIRequest apiRequest, String key, Class<T> type) {
		if (apiRequest == null) {
			return null;
		}
		Object value = apiRequest.getTransientValue(key);
		if (!type.isInstance(value)) {
			try {
				value = type.getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(type.getName(), e);
			}
			apiRequest.setTransientValue(key, value);
		}
		return type.cast(value);
	}

	/**
	 * Marks the internal event (mail fetching, ...) that makes the coming API call in the transient
	 * values handed to it; the map is made when null and returned.
	 */
	public static HashMap setInternalEventInTransientObject(EntityInternalEvent event, HashMap transientValues) {
		if (transientValues == null) {
			transientValues = new HashMap();
		}
		Object holder = transientValues.get(WORKFLOW_TRANSIENT_OBJECT);
		WorkFlowTransientObject transientObject = holder instanceof WorkFlowTransientObject ? (WorkFlowTransientObject) holder : new WorkFlowTransientObject();
		transientObject.entityInternalEvent = Optional.ofNullable(event);
		transientValues.put(WORKFLOW_TRANSIENT_OBJECT, transientObject);
		return transientValues;
	}

	/**
	 * The first failure message of a finished API call ({"status_code":..,"type":"failed","message":..});
	 * empty when it has none.
	 */
	public static JSONObject getFailureMessageObjectFromAPIRequest(APIRequest apiRequest) {
		if (apiRequest != null && apiRequest.er != null) {
			for (EntityMessages entityMessages : apiRequest.er.getMessages()) {
				for (Message message : entityMessages.getMessages()) {
					if (message.getType() == MessageType.FAILED) {
						return message.getMessageJSON();
					}
				}
			}
		}
		return new JSONObject();
	}

	/**
	 * The names of a rule's events: each event is a name or an object with a "name".
	 */
	public static ArrayList<String> getEventNamesAsList(Object events) {
		ArrayList<String> names = new ArrayList<>();
		if (events instanceof String) {
			events = ((String) events).trim().startsWith("[") ? new JSONArray((String) events) : new JSONArray().put(events);
		}
		if (events instanceof JSONArray) {
			JSONArray array = (JSONArray) events;
			for (int i = 0; i < array.length(); i++) {
				Object event = array.get(i);
				if (event instanceof JSONObject) {
					String name = ((JSONObject) event).optString("name", null);
					if (name != null) {
						names.add(name);
					}
				} else if (event != null && event != JSONObject.NULL) {
					names.add(event.toString());
				}
			}
		} else if (events instanceof List) {
			for (Object event : (List<?>) events) {
				names.add(String.valueOf(event));
			}
		}
		return names;
	}

	/**
	 * The field of an entity that a rule names, the name in any of its forms ("site", "(site)",
	 * "udf_fields.udf_sline_1"); null when the entity has no such field.
	 */
	public static Field getField(String fieldName, Entity entity) {
		if (fieldName == null || entity == null) {
			return null;
		}
		String name = removeParenthesis(fieldName);
		Field field = entity.getFieldByName(name);
		if (field == null && name.contains(".")) {
			String holder = name.substring(0, name.indexOf('.'));
			Field holderField = entity.getFieldByName(holder);
			if (holderField != null && holderField.getRefEntity() != null) {
				field = holderField.getRefEntity().getFieldByName(name.substring(name.indexOf('.') + 1));
			}
		}
		return field;
	}

	/**
	 * The text without its enclosing parentheses: "(site)" gives "site".
	 */
	public static String removeParenthesis(String text) {
		if (text == null) {
			return null;
		}
		String result = text.trim();
		while (result.length() > 1 && result.startsWith("(") && result.endsWith(")")) {
			result = result.substring(1, result.length() - 1).trim();
		}
		return result;
	}

	/**
	 * A severe line in the log of a workflow class.
	 */
	public static void logSevereMessage(Object source, String message) {
		Logger.getLogger(source == null ? WorkFlowRuleUtil.class.getName() : source.getClass().getName()).log(Level.SEVERE, message);
	}

	/**
	 * The WorkFlowExecutionIO of a batched-action job's input: base entity, entity id, operation,
	 * workflow type, users and whether to keep history.
	 */
	public static WorkFlowExecutionIO getWorkFlowExecutionIOFromJobInput(JSONObject jobInput) {
		String entityName = jobInput.optString("EXECUTOR_MODULE", jobInput.optString("entity", null));
		WorkFlowConfig.WorkFlowType workFlowType = null;
		if (jobInput.has("workflow_type")) {
			Object type = jobInput.get("workflow_type");
			workFlowType = type instanceof Number ? WorkFlowConfig.WorkFlowType.getValueForId(((Number) type).intValue()) : WorkFlowConfig.WorkFlowType.valueOf(type.toString());
		}
		WorkFlowConfig config = workFlowType == null ? null : WorkFlowConfig.getWorkflowConf(entityName, workFlowType).orElse(null);
		Entity entity = entityName == null ? null : Entity.getByName(entityName);
		WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(entityName, WorkFlowConfig.WorkFlowInvocationType.POST_DB, new EntityDOHolder(entity, null, null), config);
		workFlowExecutionIO.workFlowType = workFlowType;
		if (jobInput.has("entity_id")) {
			workFlowExecutionIO.entityID = jobInput.getLong("entity_id");
			workFlowExecutionIO.baseEntityID = jobInput.optLong("base_entity_id", workFlowExecutionIO.entityID);
		}
		if (jobInput.has("operation")) {
			workFlowExecutionIO.entityOperation = EntityOperation.valueOf(jobInput.getString("operation"));
		}
		if (jobInput.has("login_user_id")) {
			workFlowExecutionIO.loginUserID = jobInput.getLong("login_user_id");
		}
		if (jobInput.has("invoker_user_id")) {
			workFlowExecutionIO.workFlowInvokerUserID = jobInput.getLong("invoker_user_id");
		}
		workFlowExecutionIO.persistHistory = jobInput.optBoolean("persist_history", true);
		return workFlowExecutionIO;
	}

	/**
	 * Runs the workflows of a type on a change of an entity: the module's util does the work; the
	 * base runs none and says so in the log.
	 */
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation operation, EntityInternalEvent internalEvent) throws Exception {
		WorkFlowTransientObject transientObject = getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
		if (transientObject != null && transientObject.isWorkFlowSkipped(workFlowType)) {
			return;
		}
		LOGGER.log(Level.FINE, "No workflow engine for {0}: {1} {2} not run", new Object[]{getClass().getSimpleName(), workFlowType, invocationType});
	}

	/**
	 * Runs a batch of queued actions of a workflow, one after another; the base runs none.
	 */
	public void executeSequentialActionsBatch(WorkFlowExecutionIO workFlowExecutionIO, JSONArray actions, JSONArray appliedWorkFlowOperations) {
		LOGGER.log(Level.FINE, "No workflow engine for {0}: {1} actions not run", new Object[]{getClass().getSimpleName(), actions == null ? 0 : actions.length()});
	}

	/**
	 * Puts a new API request for the entity (as changed by the bean) on the API context when the
	 * thread has none, for an action run outside an API call; true when it made one (the caller
	 * removes it).
	 */
	public boolean createAndPushNewAPIRequestToAPIContext(Entity entity, EntityBeanObject bean) throws Exception {
		if (APIContext.getAPIRequest() != null) {
			return false;
		}
		InputData inputData = new InputData(bean == null ? new JSONObject() : new JSONObject().put(entity.getName(), bean), null, entity, bean == null ? null : bean.getId(), Boolean.FALSE);
		APIRequest apiRequest = APIRequest.getInstance(inputData, null, Boolean.TRUE, EntityOperation.UPDATE);
		APIContext.setAPIrequest(apiRequest);
		return true;
	}

	/**
	 * The system log line of a change of a workflow rule: its name, the operation and the fields
	 * changed, under the given kind ("Business Rule", ...).
	 */
	public void populateSystemLogForWFRule(JSONObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String ruleKind) throws Exception {
		StringBuilder changed = new StringBuilder();
		if (fieldDiff != null) {
			Iterator<String> names = fieldDiff.keySet().iterator();
			while (names.hasNext()) {
				changed.append(names.next());
				if (names.hasNext()) {
					changed.append(", ");
				}
			}
		}
		String name = resultJSON == null ? null : resultJSON.optString("name", null);
		LOGGER.log(Level.INFO, "{0} {1} {2}{3}", new Object[]{ruleKind, name, operation, changed.length() > 0 ? " (" + changed + ")" : ""});
	}
}
