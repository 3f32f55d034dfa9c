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
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEventFactory;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.AbstractActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.FieldUpdateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.NegateActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.workflow_rule.WorkFlowRulesExecutor;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
	 * An external action queued as a job (EXTERNAL_ACTION_JOB with EXECUTE_USING_ACTION_DISPATCHER):
	 * the job's input holds the action's executor data under the names its fields bear, and the
	 * run's entity; the action runs through the external action dispatcher. A failure is logged.
	 */
	public void executeExternalActionJob(JSONObject jobInput, Long jobId) {
		try {
			WorkFlowExecutionIO workFlowExecutionIO = getWorkFlowExecutionIOFromJobInput(jobInput);
			ExternalActionExecutorData executorData = ExternalActionExecutorData.getExecutorDataFromJSON(jobInput);
			new ExternalActionDispatcher(workFlowExecutionIO, executorData).fire(workFlowExecutionIO.bindings);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "External action job " + jobId + " failed", e);
		}
	}

	/**
	 * Runs the workflows of a type on a change of an entity (its data before and after), as the
	 * given operation and internal event made it: the entity's events are told by the module's
	 * event factory, and its rules are run before the write (PRE_DB) or after it (POST_DB) by the
	 * module's rules executor. A type the entity's settings do not enable, or the call skips, runs
	 * nothing.
	 */
	public void invokeWorkFlow(WorkFlowConfig.WorkFlowType workFlowType, WorkFlowConfig.WorkFlowInvocationType invocationType, EntityBeanObject newBean, EntityBeanObject oldBean, EntityOperation operation, EntityInternalEvent internalEvent) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		WorkFlowTransientObject transientObject = getWorkFlowTransientObjFromAPIRequest(apiRequest);
		if (transientObject != null && transientObject.isWorkFlowSkipped(workFlowType)) {
			return;
		}
		EntityBeanObject bean = newBean != null ? newBean : oldBean;
		Entity entity = bean == null ? null : bean.getEntityObject();
		if (entity == null) {
			return;
		}
		Optional<WorkFlowConfig> config = WorkFlowConfig.getWorkflowConf(entity.getName(), workFlowType);
		if (!config.isPresent()) {
			LOGGER.log(Level.FINE, "{0} of {1} not enabled", new Object[]{workFlowType, entity.getName()});
			return;
		}
		WorkFlowExecutionIO workFlowExecutionIO = new WorkFlowExecutionIO(entity.getName(), invocationType, new EntityDOHolder(entity, oldBean, newBean), config.get());
		workFlowExecutionIO.workFlowType = workFlowType;
		workFlowExecutionIO.entityOperation = operation;
		workFlowExecutionIO.entityID = bean.getId();
		workFlowExecutionIO.baseEntityID = bean.getId();
		Long userID = apiRequest != null && apiRequest.userId != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getSystemUser();
		workFlowExecutionIO.loginUserID = userID;
		workFlowExecutionIO.workFlowInvokerUserID = userID;
		WorkFlowOperationInfo operationInfo = new WorkFlowOperationInfo();
		operationInfo.setEntityInternalEvent(internalEvent);
		operationInfo.setAPIConvenienceOperationName(apiRequest == null ? null : apiRequest.convenienceOperationName);
		workFlowExecutionIO.setWorkFlowOperationInfo(operationInfo);
		executeWorkFlow(workFlowExecutionIO, config.get(), Optional.empty());
	}

	/**
	 * Runs the rules of the run's workflow type: the events of its operation first, then the
	 * module's rules executor, before or after the write as the run is.
	 */
	public void executeWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig config, Optional<EntityEvent> entityEvent) throws Exception {
		Class<?> historyClass = config.getWorkFlowHistoryClass();
		if (historyClass != null && !workFlowExecutionIO.getWorkFlowHistory().isPresent()) {
			workFlowExecutionIO.setWorkFlowHistory((WorkFlowHistory) historyClass.getDeclaredConstructor().newInstance());
		}
		Optional<WorkFlowEventFactory> eventFactory = WorkFlowEventFactory.getInstance(config);
		if (eventFactory.isPresent() && !workFlowExecutionIO.getCurrentWorkFlowEvents().isPresent()) {
			Optional<EntityInternalEvent> internalEvent = workFlowExecutionIO.getWorkFlowOperationInfo().flatMap(WorkFlowOperationInfo::getEntityInternalEvent);
			String convenience = workFlowExecutionIO.getWorkFlowOperationInfo().map(WorkFlowOperationInfo::getAPIConvenienceOperationName).orElse(null);
			Optional<List<WorkFlowEvent>> events = eventFactory.get().getDefaultWorkFlowEventsForOperation(workFlowExecutionIO.bindings, workFlowExecutionIO.entityOperation, convenience,
					workFlowExecutionIO.workFlowType, internalEvent, entityEvent);
			workFlowExecutionIO.setCurrentWorkFlowEvents(events.map(ArrayList::new).orElse(null));
		}
		Class<?> executorClass = config.getConfiguredClass("rules_executor");
		WorkFlowRulesExecutor executor = (WorkFlowRulesExecutor) (executorClass == null ? WorkFlowRulesExecutor.class : executorClass).getConstructor(WorkFlowExecutionIO.class)
				.newInstance(workFlowExecutionIO);
		if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.PRE_DB) {
			executor.executePreDBFlows();
		} else {
			executor.executePostDBFlows();
		}
	}

	/**
	 * Runs a batch of queued actions of a workflow (each an action of the rule registry, as
	 * {"action": {...}}), one after another.
	 */
	public void executeSequentialActionsBatch(WorkFlowExecutionIO workFlowExecutionIO, JSONArray actions, JSONArray appliedWorkFlowOperations) {
		for (int i = 0; actions != null && i < actions.length(); i++) {
			JSONObject action = actions.optJSONObject(i);
			try {
				JSONObject actionJSON = action == null ? null : action.optJSONObject("action") != null ? action.getJSONObject("action") : action;
				if (actionJSON == null) {
					continue;
				}
				WFActionBean actionBean = new WFActionBean();
				for (String key : actionJSON.keySet()) {
					actionBean.put(key, actionJSON.get(key));
				}
				ActionDetail detail = getActionDetail(workFlowExecutionIO.baseEntityName, actionBean);
				if (detail instanceof AbstractActionDetail) {
					((AbstractActionDetail<?>) detail).fire(workFlowExecutionIO);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Queued action " + action + " of " + workFlowExecutionIO.baseEntityName + " failed", e);
			}
		}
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

	/**
	 * The system log line of a change of a group of workflow rules, as of a rule.
	 */
	public void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String groupKind) throws Exception {
		populateSystemLogForWFRule(resultJSON, operation, fieldDiff, groupKind + " Group");
	}

	// ------------------------------------------------------------------ actions of the rules

	/**
	 * The dispatcher of a kind of action of the module: the one its workflow settings name under
	 * "action_dispatchers", else the engine's.
	 */
	protected Class getActionDispatcherClass(String module, WorkFlowConfig.ActionType actionType) {
		JSONObject dispatchers = WorkFlowConfig.getEntityDefaultConf(module).map(config -> config.getConfigurationJSON().optJSONObject("action_dispatchers")).orElse(null);
		String className = dispatchers == null ? null : dispatchers.optString(actionType.name(), null);
		if (className != null) {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException e) {
				LOGGER.log(Level.SEVERE, "Dispatcher {0} of {1} is not in the program", new Object[]{className, module});
			}
		}
		switch (actionType) {
		case FIELD_UPDATE:
			return FieldUpdateActionDispatcher.class;
		case NOTIFICATION:
			return getDefaultNotificationActionDispatcherClass();
		case NEGATE:
			return NegateActionDispatcher.class;
		case SCRIPT:
		case CUSTOM_FUNCTION:
		case EXECUTE_CLASS:
		case WEBHOOK:
			return ExternalActionDispatcher.class;
		case SDP_ACTION:
			return SDPActionDispatcher.class;
		default:
			return null;
		}
	}

	/**
	 * The dispatcher of the module's notifications.
	 */
	protected Class getDefaultNotificationActionDispatcherClass() {
		return WorkFlowNotificationActionDispatcher.class;
	}

	/**
	 * The action of a rule as its dispatcher runs it; null for a kind the module has no
	 * dispatcher of.
	 */
	public ActionDetail getActionDetail(String module, WFActionBean action) throws Exception {
		WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(action.getActionType());
		Class dispatcher = type == null ? null : getActionDispatcherClass(module, type);
		if (dispatcher == null) {
			LOGGER.log(Level.INFO, "No dispatcher of {0} actions for {1}", new Object[]{type, module});
			return null;
		}
		Object section = action.opt(type.getActionAPIName());
		JSONObject details = section instanceof JSONObject ? (JSONObject) section : new JSONObject();
		switch (type) {
		case FIELD_UPDATE:
			return new FieldUpdateActionDispatcher.FieldUpdateActionDetail(module, dispatcher).setFieldUpdates(section instanceof JSONArray ? (JSONArray) section : new JSONArray());
		case NOTIFICATION:
			WorkFlowNotificationActionDispatcher.NotificationActionDetail notification = new WorkFlowNotificationActionDispatcher.NotificationActionDetail(module, dispatcher,
					details.optString("subject", null), details.optString("description", null));
			JSONObject template = details.optJSONObject("notification_template");
			notification.setTemplateName(template == null ? null : template.optString("name", template.optString("subject", null)));
			notification.addRecipients(details.optJSONObject("notify_to"), WorkFlowNotificationActionDispatcher.NotificationAddressType.TO);
			notification.addRecipients(details.optJSONObject("notify_cc"), WorkFlowNotificationActionDispatcher.NotificationAddressType.CC);
			if ("SMS".equalsIgnoreCase(details.optString("mode"))) {
				notification.setNotificationMode(WorkFlowConfig.NotificationModeType.SMS);
			}
			return notification;
		case NEGATE:
			return new NegateActionDispatcher.NegateActionDetail(module, dispatcher).setNegateReason(details.optString("reason", null), null);
		case SCRIPT:
		case CUSTOM_FUNCTION:
		case EXECUTE_CLASS:
		case WEBHOOK:
			ExternalActionDispatcher.ExternalActionDetail external = new ExternalActionDispatcher.ExternalActionDetail(module, type, dispatcher);
			external.externalActionID = action.getId();
			external.scriptName = details.optString("script_command", null);
			external.executorClass = details.optString("class_name", null);
			external.customFunctionID = details.has("id") ? details.getLong("id") : null;
			external.webhookID = type == WorkFlowConfig.ActionType.WEBHOOK && details.has("id") ? details.getLong("id") : null;
			JSONObject returnOperations = WorkFlowConfig.getEntityDefaultConf(module).map(config -> config.getConfigurationJSON().optJSONObject("return_operations")).orElse(null);
			if (returnOperations != null) {
				external.returnOperationToActionDispatcherClassJSON = new JSONObject(returnOperations.toString());
			}
			return external;
		case SDP_ACTION:
			return new SDPActionDispatcher.SDPInvokeActionDetail(module, dispatcher).setOperation(details.optString("operation", null), details.optJSONObject("input_data"));
		default:
			// another kind's detail is the dispatcher's own (SET_SLA: its SLA id)
			for (Class<?> nested : dispatcher.getClasses()) {
				if (AbstractActionDetail.class.isAssignableFrom(nested)) {
					Object detail = nested.getConstructor(String.class, Class.class).newInstance(module, dispatcher);
					JSONObject sla = details.optJSONObject("sla");
					if (type == WorkFlowConfig.ActionType.SET_SLA && sla != null && sla.has("id")) {
						nested.getMethod("setSLAId", Long.class).invoke(detail, sla.getLong("id"));
					}
					return (ActionDetail) detail;
				}
			}
			return null;
		}
	}

	/**
	 * The actions of the rules (WFRule_Action_Map in its order), each as the API gives it: its
	 * id, name, type, whether active, and its details under the name of its kind.
	 */
	public static Map<Long, List<WFActionBean>> getRuleActions(List<Long> ruleIds) throws Exception {
		Map<Long, List<WFActionBean>> actions = new HashMap<>();
		if (ruleIds == null || ruleIds.isEmpty()) {
			return actions;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule_Action_Map"));
		query.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
		query.addJoin(new Join("WFRule_Action_Map", "WFAction", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WFAction", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("WFRule_Action_Map", "MAPID"), true));
		DataObject mapDO = DataAccessUtil.getInstance().get(query);
		if (!mapDO.containsTable("WFRule_Action_Map")) {
			return actions;
		}
		List<Long> actionIds = new ArrayList<>();
		Iterator<Row> maps = mapDO.getRows("WFRule_Action_Map");
		while (maps.hasNext()) {
			actionIds.add((Long) maps.next().get("ACTIONID"));
		}
		Criteria ofActions = new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN);
		DataObject fieldUpdates = DataAccessUtil.getInstance().get("WFFieldUpdateAction", ofActions);
		DataObject notifications = DataAccessUtil.getInstance().get("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
		DataObject negates = DataAccessUtil.getInstance().get("WFNegateAction", new Criteria(Column.getColumn("WFNegateAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
		DataObject externals = DataAccessUtil.getInstance().get("WFExternalAction", new Criteria(Column.getColumn("WFExternalAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
		DataObject slas = DataAccessUtil.getInstance().get("RequestWFSLAUpdateAction", new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
		DataObject sdpActions = DataAccessUtil.getInstance().get("WFSDPActionDetails", new Criteria(Column.getColumn("WFSDPActionDetails", "ACTIONID"), actionIds.toArray(), QueryConstants.IN));
		maps = mapDO.getRows("WFRule_Action_Map");
		while (maps.hasNext()) {
			Row map = maps.next();
			Long actionId = (Long) map.get("ACTIONID");
			Row actionRow = mapDO.getRow("WFAction", new Criteria(Column.getColumn("WFAction", "ACTIONID"), actionId, QueryConstants.EQUAL));
			if (actionRow == null) {
				continue;
			}
			WFActionBean action = new WFActionBean();
			action.put("id", actionId.toString());
			action.put("type", actionRow.get("TYPE"));
			action.putOpt("name", actionRow.get("NAME"));
			action.put("is_active", !Boolean.FALSE.equals(actionRow.get("ISACTIVE")));
			WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString((String) actionRow.get("TYPE"));
			if (type == null) {
				continue;
			}
			String key = type.getActionAPIName();
			switch (type) {
			case FIELD_UPDATE:
				JSONArray updates = new JSONArray();
				Iterator<Row> rows = fieldUpdates.containsTable("WFFieldUpdateAction") ? fieldUpdates.getRows("WFFieldUpdateAction", new Criteria(Column.getColumn("WFFieldUpdateAction", "ACTIONID"), actionId, QueryConstants.EQUAL)) : Collections.emptyIterator();
				while (rows.hasNext()) {
					Row row = rows.next();
					String value = (String) row.get("FIELD_VALUE");
					Object parsed = value == null ? JSONObject.NULL : new JSONArray("[" + value + "]").get(0);
					updates.put(new JSONObject().put("name", row.get("FIELD_NAME")).put("value", parsed));
				}
				action.put(key, updates);
				break;
			case NOTIFICATION:
				Row notificationRow = notifications.containsTable("WFNotificationAction") ? notifications.getRow("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), actionId, QueryConstants.EQUAL)) : null;
				if (notificationRow != null) {
					action.put(key, getNotificationSection(notificationRow));
				}
				break;
			case NEGATE:
				Row negateRow = negates.containsTable("WFNegateAction") ? negates.getRow("WFNegateAction", new Criteria(Column.getColumn("WFNegateAction", "ACTIONID"), actionId, QueryConstants.EQUAL)) : null;
				action.put(key, new JSONObject().putOpt("reason", negateRow == null ? null : negateRow.get("COMMENTS")));
				break;
			case SET_SLA:
				Row slaRow = slas.containsTable("RequestWFSLAUpdateAction") ? slas.getRow("RequestWFSLAUpdateAction", new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "ACTIONID"), actionId, QueryConstants.EQUAL)) : null;
				action.put(key, new JSONObject().put("id", actionId.toString()).putOpt("sla", slaRow == null || slaRow.get("SLAID") == null ? null : new JSONObject().put("id", slaRow.get("SLAID").toString())));
				break;
			case SDP_ACTION:
				Row sdpRow = sdpActions.containsTable("WFSDPActionDetails") ? sdpActions.getRow("WFSDPActionDetails", new Criteria(Column.getColumn("WFSDPActionDetails", "ACTIONID"), actionId, QueryConstants.EQUAL)) : null;
				if (sdpRow != null) {
					String input = (String) sdpRow.get("INPUTJSON");
					action.put(key, new JSONObject().put("operation", sdpRow.get("OPERATIONNAME")).put("input_data", input == null ? new JSONObject() : new JSONObject(input)));
				}
				break;
			default:
				Row externalRow = externals.containsTable("WFExternalAction") ? externals.getRow("WFExternalAction", new Criteria(Column.getColumn("WFExternalAction", "ACTIONID"), actionId, QueryConstants.EQUAL)) : null;
				String command = externalRow == null ? null : (String) externalRow.get("COMMAND");
				if (type == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
					action.put(key, new JSONObject().putOpt("class_name", command));
				} else if (type == WorkFlowConfig.ActionType.SCRIPT) {
					action.put(key, new JSONObject().putOpt("script_command", command));
				} else {
					action.put(key, new JSONObject().putOpt("id", command));
				}
			}
			actions.computeIfAbsent((Long) map.get("RULEID"), id -> new ArrayList<>()).add(action);
		}
		return actions;
	}

	private static JSONObject getNotificationSection(Row notificationRow) throws Exception {
		Long notificationActionId = (Long) notificationRow.get("NOTIFICATIONACTIONID");
		Long templateId = (Long) notificationRow.get("NOTIFICATIONCONTENTID");
		JSONObject section = new JSONObject();
		if (templateId != null) {
			DataObject templateDO = DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL));
			JSONObject template = new JSONObject().put("id", templateId.toString());
			if (templateDO.containsTable("NotificationContent")) {
				template.putOpt("name", templateDO.getFirstValue("NotificationContent", "SUBJECT"));
				section.putOpt("subject", templateDO.getFirstValue("NotificationContent", "SUBJECT"));
				section.putOpt("description", templateDO.getFirstValue("NotificationContent", "CONTENT"));
			}
			section.put("notification_template", template);
		}
		section.putOpt("mode", notificationRow.get("NOTIFICATIONMODE"));
		String[][] recipients = {{"WF_Notify_Users", "USERID", "notify_users"}, {"WF_Notify_PlaceHolders", "PLACEHOLDERID", "notify_placeholders"},
				{"WF_Notify_Org_Roles", "ORG_ROLEID", "notify_org_roles"}};
		for (String[] recipient : recipients) {
			DataObject rows = DataAccessUtil.getInstance().get(recipient[0], new Criteria(Column.getColumn(recipient[0], "NOTIFICATIONACTIONID"), notificationActionId, QueryConstants.EQUAL));
			Iterator<Row> iterator = rows.containsTable(recipient[0]) ? rows.getRows(recipient[0]) : Collections.emptyIterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				String sectionKey = "CC".equals(row.get("TYPE")) ? "notify_cc" : "notify_to";
				JSONObject to = section.optJSONObject(sectionKey) == null ? new JSONObject() : section.getJSONObject(sectionKey);
				JSONArray ids = to.optJSONArray(recipient[2]) == null ? new JSONArray() : to.getJSONArray(recipient[2]);
				ids.put(new JSONObject().put("id", row.get(recipient[1]).toString()));
				to.put(recipient[2], ids);
				section.put(sectionKey, to);
			}
		}
		return section;
	}

	/**
	 * Writes the actions of a rule in place of those it had: each a WFAction row mapped to the rule
	 * (WFRule_Action_Map), with its details in the table of its kind (a notification's subject and
	 * description as its own template, unless it names one).
	 */
	public void saveRuleActions(Long ruleId, String module, JSONArray actions) throws Exception {
		deleteRuleActions(Arrays.asList(ruleId));
		Long moduleId = getModuleId(module);
		for (int i = 0; actions != null && i < actions.length(); i++) {
			JSONObject action = actions.getJSONObject(i);
			WorkFlowConfig.ActionType type = WorkFlowConfig.ActionType.getValueForString(action.optString("type", null));
			if (type == null) {
				throw new SDPAPIException(4001, "actions");
			}
			DataObject actionDO = DataAccessUtil.getInstance().constructDataObject();
			Row actionRow = new Row("WFAction");
			actionRow.set("NAME", action.optString("name", type.getActionAPIName()));
			actionRow.set("DESCRIPTION", action.optString("description", null));
			actionRow.set("TYPE", type.getActionAPIName());
			actionRow.set("MODULE", module);
			actionRow.set("MODULEID", moduleId);
			actionRow.set("ISACTIVE", action.optBoolean("is_active", true));
			actionRow.set("IS_SYSTEM", Boolean.FALSE);
			actionDO.addRow(actionRow);
			Row mapRow = new Row("WFRule_Action_Map");
			mapRow.set("RULEID", ruleId);
			mapRow.set("ACTIONID", actionRow.get("ACTIONID"));
			actionDO.addRow(mapRow);
			Object section = action.opt(type.getActionAPIName());
			JSONObject details = section instanceof JSONObject ? (JSONObject) section : new JSONObject();
			switch (type) {
			case FIELD_UPDATE:
				JSONArray updates = section instanceof JSONArray ? (JSONArray) section : new JSONArray();
				for (int j = 0; j < updates.length(); j++) {
					JSONObject update = updates.getJSONObject(j);
					Row row = new Row("WFFieldUpdateAction");
					row.set("ACTIONID", actionRow.get("ACTIONID"));
					row.set("FIELD_NAME", update.optString("name"));
					Object value = update.opt("value");
					row.set("FIELD_VALUE", value == null || value == JSONObject.NULL ? null : JSONObject.valueToString(value));
					actionDO.addRow(row);
				}
				break;
			case NOTIFICATION:
				Row notificationRow = new Row("WFNotificationAction");
				notificationRow.set("ACTIONID", actionRow.get("ACTIONID"));
				JSONObject template = details.optJSONObject("notification_template");
				if (template != null && template.has("id")) {
					notificationRow.set("NOTIFICATIONCONTENTID", Long.valueOf(template.get("id").toString()));
				} else {
					Row content = new Row("NotificationContent");
					content.set("SUBJECT", details.optString("subject", null));
					content.set("CONTENT", details.optString("description", null));
					content.set("MODULE", module);
					content.set("NOTIFICATIONTYPE", "workflow_notification");
					content.set("ISENABLED", Boolean.TRUE);
					actionDO.addRow(content);
					notificationRow.set("NOTIFICATIONCONTENTID", content.get("NOTIFICATIONCONTENTID"));
				}
				notificationRow.set("NOTIFICATIONMODE", "SMS".equalsIgnoreCase(details.optString("mode")) ? "SMS" : "E_MAIL");
				actionDO.addRow(notificationRow);
				addRecipientRows(actionDO, notificationRow, details.optJSONObject("notify_to"), "TO");
				addRecipientRows(actionDO, notificationRow, details.optJSONObject("notify_cc"), "CC");
				break;
			case NEGATE:
				Row negateRow = new Row("WFNegateAction");
				negateRow.set("ACTIONID", actionRow.get("ACTIONID"));
				negateRow.set("COMMENTS", details.optString("reason", null));
				actionDO.addRow(negateRow);
				break;
			case SET_SLA:
				Row slaRow = new Row("RequestWFSLAUpdateAction");
				slaRow.set("ACTIONID", actionRow.get("ACTIONID"));
				JSONObject sla = details.optJSONObject("sla");
				slaRow.set("SLAID", sla != null && sla.has("id") ? Long.valueOf(sla.get("id").toString()) : null);
				actionDO.addRow(slaRow);
				break;
			case SDP_ACTION:
				Row sdpRow = new Row("WFSDPActionDetails");
				sdpRow.set("ACTIONID", actionRow.get("ACTIONID"));
				sdpRow.set("OPERATIONNAME", details.optString("operation", null));
				sdpRow.set("INPUTJSON", details.has("input_data") ? details.get("input_data").toString() : null);
				actionDO.addRow(sdpRow);
				break;
			default:
				Row externalRow = new Row("WFExternalAction");
				externalRow.set("ACTIONID", actionRow.get("ACTIONID"));
				String command = details.optString(type == WorkFlowConfig.ActionType.EXECUTE_CLASS ? "class_name" : type == WorkFlowConfig.ActionType.SCRIPT ? "script_command" : "id", null);
				externalRow.set("COMMAND", command);
				actionDO.addRow(externalRow);
			}
			DataAccessUtil.getInstance().add(actionDO);
		}
	}

	private static void addRecipientRows(DataObject actionDO, Row notificationRow, JSONObject section, String kind) throws Exception {
		if (section == null) {
			return;
		}
		String[][] recipients = {{"WF_Notify_Users", "USERID", "notify_users"}, {"WF_Notify_PlaceHolders", "PLACEHOLDERID", "notify_placeholders"},
				{"WF_Notify_Org_Roles", "ORG_ROLEID", "notify_org_roles"}};
		for (String[] recipient : recipients) {
			JSONArray ids = section.optJSONArray(recipient[2]);
			for (int i = 0; ids != null && i < ids.length(); i++) {
				Object entry = ids.get(i);
				Object id = entry instanceof JSONObject ? ((JSONObject) entry).opt("id") : entry;
				Row row = new Row(recipient[0]);
				row.set("NOTIFICATIONACTIONID", notificationRow.get("NOTIFICATIONACTIONID"));
				row.set(recipient[1], Long.valueOf(id.toString()));
				row.set("TYPE", kind);
				actionDO.addRow(row);
			}
		}
	}

	/**
	 * Deletes the actions of the rules, with their details; what depends on them goes first
	 * (deleteDependentActions).
	 */
	public void deleteRuleActions(List<Long> ruleIds) throws Exception {
		DataObject maps = DataAccessUtil.getInstance().get("WFRule_Action_Map", new Criteria(Column.getColumn("WFRule_Action_Map", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
		if (!maps.containsTable("WFRule_Action_Map")) {
			return;
		}
		List<Long> actionIds = new ArrayList<>();
		Iterator<Row> rows = maps.getRows("WFRule_Action_Map");
		while (rows.hasNext()) {
			actionIds.add((Long) rows.next().get("ACTIONID"));
		}
		deleteDependentActions(actionIds);
		Object[] ids = actionIds.toArray();
		DataObject notifications = DataAccessUtil.getInstance().get("WFNotificationAction", new Criteria(Column.getColumn("WFNotificationAction", "ACTIONID"), ids, QueryConstants.IN));
		if (notifications.containsTable("WFNotificationAction")) {
			List<Object> notificationIds = new ArrayList<>();
			Iterator<Row> notificationRows = notifications.getRows("WFNotificationAction");
			while (notificationRows.hasNext()) {
				notificationIds.add(notificationRows.next().get("NOTIFICATIONACTIONID"));
			}
			for (String table : new String[]{"WF_Notify_Users", "WF_Notify_PlaceHolders", "WF_Notify_Org_Roles"}) {
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "NOTIFICATIONACTIONID"), notificationIds.toArray(), QueryConstants.IN));
			}
		}
		for (String table : new String[]{"WFFieldUpdateAction", "WFNotificationAction", "WFNegateAction", "WFExternalAction", "RequestWFSLAUpdateAction", "WFSDPActionDetails", "WFRule_Action_Map"}) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(table, "ACTIONID"), ids, QueryConstants.IN));
		}
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("WFAction", "ACTIONID"), ids, QueryConstants.IN));
	}

	/**
	 * Removes what depends on actions about to be deleted; nothing by default.
	 */
	public void deleteDependentActions(List<Long> actionIds) {
	}

	/**
	 * The data an external action is run with: the entity as the API shows it (under its module's
	 * name), what the change changed ({"new": .., "old": ..}), the entity before it, and what the
	 * action runs; the module adds its own.
	 */
	public ExternalActionExecutorData getExecutorData(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction,
			HashMap additionalProps) throws Exception {
		String module = externalAction.getModule();
		EntityBeanObject newBean = bindings == null ? null : bindings.getNewEntityObject();
		EntityBeanObject oldBean = bindings == null ? null : bindings.getOldEntityObject();
		JSONObject dataJSON = new JSONObject().put(module, newBean == null ? new JSONObject() : new JSONObject(newBean.toString()));
		JSONObject diffJSON = new JSONObject().put("new", new JSONObject()).put("old", new JSONObject());
		if (newBean != null && oldBean != null) {
			for (String key : newBean.keySet()) {
				Object now = newBean.get(key);
				Object before = oldBean.opt(key);
				if (before == null || !String.valueOf(before).equals(String.valueOf(now))) {
					diffJSON.getJSONObject("new").put(key, now);
					diffJSON.getJSONObject("old").put(key, before == null ? JSONObject.NULL : before);
				}
			}
		}
		modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
		HashMap props = additionalProps == null ? new HashMap() : additionalProps;
		props.put("EXECUTOR_MODULE", module);
		props.putIfAbsent("parent_module", module);
		ExternalActionExecutorData executorData = new ExternalActionExecutorData(props, dataJSON, diffJSON, oldBean == null ? null : new JSONObject(oldBean.toString()), new JSONObject());
		executorData.module = module;
		executorData.scriptName = externalAction.scriptName;
		executorData.customFunctionID = externalAction.customFunctionID;
		executorData.executorClass = externalAction.executorClass;
		executorData.webhookID = externalAction.webhookID;
		executorData.externalActionID = externalAction.externalActionID;
		executorData.externalActionType = externalAction.getActionType().name();
		executorData.externalActionEntityName = "wfexternalaction";
		executorData.returnOperationToActionDispatcherClassJSON = externalAction.returnOperationToActionDispatcherClassJSON;
		executorData.entityOperationType = workFlowExecutionIO.map(io -> io.entityOperation == null ? null : io.entityOperation.name()).orElse(null);
		Long userID = workFlowExecutionIO.map(io -> io.workFlowInvokerUserID).orElse(null);
		if (userID != null) {
			executorData.loginID = userID.toString();
			executorData.loggedInUserName = ServiceDeskUtil.getInstance().getUserName(userID);
		}
		modifyExecutorData(executorData);
		if (externalAction.getActionType() == WorkFlowConfig.ActionType.SCRIPT && workFlowExecutionIO.isPresent()) {
			modifyScriptInputJSON(workFlowExecutionIO.get(), executorData, dataJSON);
		}
		return executorData;
	}

	/**
	 * Changes what an external action is told the change changed; nothing by default.
	 */
	protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction,
			JSONObject diffJSON) throws Exception {
	}

	/**
	 * Adds the module's own data to an external action's; nothing by default.
	 */
	protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception {
	}

	/**
	 * Changes the input of a script; nothing by default.
	 */
	protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject sciptInputJSON) throws Exception {
	}

	/**
	 * The transient values an SDP action's call is made with: the workflow that runs it is not
	 * set off again by it.
	 */
	public void setModuleTransient(HashMap transientMap, SDPActionDispatcher.SDPInvokeActionDetail sdpInvokeActionDetail) {
		WorkFlowTransientObject transientObject = new WorkFlowTransientObject();
		transientObject.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.BUSINESS_RULES);
		transientObject.addToSkipWorkFlowList(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER);
		transientMap.put(WORKFLOW_TRANSIENT_OBJECT, transientObject);
	}

	// ------------------------------------------------------------------ recipients

	/**
	 * The users a placeholder of a notification stands for on the entity.
	 */
	public List<Long> getUserIdsForPlaceHolder(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
			WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		return getPlaceHoldersAddress(placeHolderID, bean, notificationActionDetail, addressType, workFlowExecutionIO);
	}

	/**
	 * The users a placeholder stands for; each module tells its own (none by default).
	 */
	protected List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,
			WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		return new ArrayList<>();
	}

	/**
	 * The placeholders a module's notifications may name.
	 */
	public Criteria getPlaceHolderCriteria() {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Entity entity = apiRequest == null || apiRequest.entity == null ? null : apiRequest.entity;
		return entity == null ? null : new Criteria(Column.getColumn("PlaceHolders", "MODULE"), entity.getName(), QueryConstants.EQUAL, false);
	}

	/**
	 * The users who hold an organisation role for the entity: its requester's department head (1)
	 * or reporting manager (2), else those who hold the role for the entity's site.
	 */
	public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		List<Long> userIds = new ArrayList<>();
		EntityBeanObject bean = entityDOHolder == null ? null : entityDOHolder.getNewEntityObject();
		if (bean == null) {
			return userIds;
		}
		EntityBeanObject requester = bean.getEntityBeanObject("requester");
		Long requesterId = requester == null ? null : requester.getId();
		if (orgRoleId == 1L || orgRoleId == 2L) {
			Long userId = requesterId == null ? null : orgRoleId == 1L ? UserAdminUtil.getInstance().getUserDepartmentHead(requesterId) : UserAdminUtil.getInstance().getReportingTo(requesterId);
			if (userId != null) {
				userIds.add(userId);
			}
			return userIds;
		}
		EntityBeanObject site = bean.getEntityBeanObject("site");
		Long siteId = site == null ? null : site.getId();
		JSONArray holders = RoleUtils.getInstance().getAssociationDetails(siteId, orgRoleId, null);
		for (int i = 0; holders != null && i < holders.length(); i++) {
			userIds.add(holders.getJSONObject(i).getJSONObject("user").getLong("id"));
		}
		return userIds;
	}

	// ------------------------------------------------------------------ rules and their fields

	/**
	 * The field a rule of a module names, of the module or else of the rule's own entity.
	 */
	public Field getField(String fieldName, Entity module, Entity ruleModule) {
		Field field = getField(fieldName, module);
		return field == null && ruleModule != null ? getField(fieldName, ruleModule) : field;
	}

	/**
	 * The rules whose criteria or field updates name the field: rule id to name.
	 */
	public HashMap<String, String> checkFieldUsageInWorkFlow(String apiName, String fieldName) throws Exception {
		HashMap<String, String> rules = new LinkedHashMap<>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("WFRule"));
		query.addSelectColumn(Column.getColumn("WFRule", "*"));
		query.setCriteria(new Criteria(Column.getColumn("WFRule", "CRITERIAJSON"), "*\"" + apiName + "\"*", QueryConstants.LIKE));
		DataObject ruleDO = DataAccessUtil.getInstance().get(query);
		Iterator<Row> rows = ruleDO.containsTable("WFRule") ? ruleDO.getRows("WFRule") : Collections.emptyIterator();
		while (rows.hasNext()) {
			Row row = rows.next();
			rules.put(row.get("RULEID").toString(), (String) row.get("NAME"));
		}
		SelectQuery updates = new SelectQueryImpl(Table.getTable("WFFieldUpdateAction"));
		updates.addSelectColumn(Column.getColumn("WFFieldUpdateAction", "*"));
		updates.addJoin(new Join("WFFieldUpdateAction", "WFRule_Action_Map", new String[]{"ACTIONID"}, new String[]{"ACTIONID"}, Join.INNER_JOIN));
		updates.addJoin(new Join("WFRule_Action_Map", "WFRule", new String[]{"RULEID"}, new String[]{"RULEID"}, Join.INNER_JOIN));
		updates.addSelectColumn(Column.getColumn("WFRule_Action_Map", "*"));
		updates.addSelectColumn(Column.getColumn("WFRule", "*"));
		updates.setCriteria(new Criteria(Column.getColumn("WFFieldUpdateAction", "FIELD_NAME"), apiName, QueryConstants.EQUAL));
		DataObject updateDO = DataAccessUtil.getInstance().get(updates);
		rows = updateDO.containsTable("WFRule") ? updateDO.getRows("WFRule") : Collections.emptyIterator();
		while (rows.hasNext()) {
			Row row = rows.next();
			rules.put(row.get("RULEID").toString(), (String) row.get("NAME"));
		}
		return rules;
	}

	/**
	 * The events a rule names must be events of its module (4001 on events).
	 */
	public void validateEvents(ArrayList<String> eventNames, WFRuleBean currentBean) throws SDPAPIException {
		String module = currentBean == null ? null : currentBean.getRuleModule();
		try {
			Optional<WorkFlowEventFactory> factory = WorkFlowEventFactory.getInstance(WorkFlowConfig.getEntityDefaultConf(module).orElse(null));
			if (!factory.isPresent()) {
				return;
			}
			for (String eventName : eventNames) {
				if (!factory.get().getWorkFlowEventForString(eventName, null).isPresent()) {
					throw new SDPAPIException(4001, "events");
				}
			}
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Events of " + module + " not checked", e);
			throw new SDPAPIException(4001, "events");
		}
	}

	/**
	 * How a rule's value of a field reads: a referred entity by its name.
	 */
	public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
		if (fieldValue instanceof JSONObject && ((JSONObject) fieldValue).has("name")) {
			return ((JSONObject) fieldValue).get("name");
		}
		return fieldValue;
	}

	/**
	 * The users (or addresses) of a value as one text.
	 */
	public Object getTransformedUserDislayValue(Field field, JSONArray users) throws Exception {
		List<String> shown = new ArrayList<>();
		for (Object user : users) {
			shown.add(user instanceof JSONObject ? ((JSONObject) user).optString("name", ((JSONObject) user).optString("email_id")) : String.valueOf(user));
		}
		return String.join(", ", shown);
	}

	/**
	 * Makes a criteria's values readable: a referred entity's id becomes its partial object.
	 */
	public void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {
		Field field = getField(removeParenthesis(fieldString), module, ruleModule);
		if (field == null || field.getRefEntity() == null || !(field.getRefEntity().getHandlerInstance() instanceof PreDefaultEntityHandler)) {
			return;
		}
		PreDefaultEntityHandler handler = (PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance();
		String key = criteria.has("values") ? "values" : "value";
		Object value = criteria.opt(key);
		if (value instanceof JSONArray) {
			JSONArray shown = new JSONArray();
			for (Object one : (JSONArray) value) {
				shown.put(toPartialObject(handler, one));
			}
			criteria.put(key, shown);
		} else if (value != null) {
			criteria.put(key, toPartialObject(handler, value));
		}
	}

	private static Object toPartialObject(PreDefaultEntityHandler handler, Object value) {
		try {
			if (value instanceof JSONObject || value == JSONObject.NULL) {
				return value;
			}
			EntityBeanObject partial = handler.getPartialData(Long.valueOf(value.toString()));
			return partial == null ? value : partial;
		} catch (Exception e) {
			return value;
		}
	}

	/**
	 * The values of the fields given by the user that refer to other entities, as their partial
	 * objects.
	 */
	protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception {
		for (String fieldName : userGivenFields) {
			Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
			Object value = entityBeanObject.opt(fieldName);
			if (field != null && field.getRefEntity() != null && field.getRefEntity().getHandlerInstance() instanceof PreDefaultEntityHandler && value != null && value != JSONObject.NULL) {
				Object id = value instanceof JSONObject ? ((JSONObject) value).opt("id") : value;
				entityBeanObject.put(fieldName, toPartialObject((PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance(), id));
			}
		}
	}

	/**
	 * Leaves the entity's internal fields out of a bean handed to a workflow.
	 */
	protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
		Entity entity = eob.getEntityObject();
		if (entity == null) {
			return;
		}
		for (Field field : entity.getFields()) {
			if (field.isInternal()) {
				eob.remove(field.getName());
			}
		}
	}

	/**
	 * The link a notification's variable of a link ($request_link, ...) stands for; none by
	 * default.
	 */
	public String getLinkToReplace(String colName, EntityBeanObject entityBeanObject) {
		return null;
	}

	/**
	 * Whether the user may change an action of a rule; the module narrows it.
	 */
	public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
		return Boolean.TRUE;
	}

	/**
	 * The roles that may change the module's actions; the module adds its own.
	 */
	public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles) {
		actionConfigRoles.add("SDAdmin");
	}

	// ------------------------------------------------------------------ variables of notifications

	/**
	 * Adds the variable of a field to the variables a notification may use ($field), when the
	 * field may be one.
	 */
	public void setDollarVarJSONForField(Field field, Field udfFieldHolder, APIRequest request, String xPath, String displayName, EntityOrRelationshipResponse response) throws Exception {
		if (!includeFieldAsDollarVariable(field, udfFieldHolder, request, xPath)) {
			return;
		}
		JSONObject variable = transformDollarVariableJSON(new JSONObject().put("name", "$" + xPath).put("display_name", displayName == null ? xPath : displayName), field, udfFieldHolder, request, xPath);
		if (variable == null) {
			return;
		}
		Object data = response.getData();
		List<JSONObject> variables = new ArrayList<>();
		if (data instanceof JSONObject[]) {
			variables.addAll(Arrays.asList((JSONObject[]) data));
		}
		variables.add(variable);
		response.setData(variables.toArray(new JSONObject[0]));
	}

	protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
		return !field.isInternal();
	}

	protected JSONObject transformDollarVariableJSON(JSONObject dollarVariable, Field field, Field holder, APIRequest apiRequest, String xPath) {
		return dollarVariable;
	}

	protected boolean includeAttachementDollarVariable(APIRequest apiRequest, JSONObject json) {
		return true;
	}

	/**
	 * Whether a field is offered as a property of the module's actions.
	 */
	public boolean includeFieldAsModuleProperty(Field field, Field holder, String xPath) {
		return !field.isInternal() && !field.isReadOnly();
	}

	/**
	 * Keeps, for the operation of an SDP action, whether each field it gives is mandatory.
	 */
	public void setAllowedFieldsForSDPActionOperation(String fieldName, Object fieldValue, Entity fieldModule, WFActionTransientObject actionTransientObject, JSONObject fieldMeta)
			throws Exception {
		actionTransientObject.getAllowedFieldsForSDPActionOperation().put(fieldName, fieldMeta != null && fieldMeta.optBoolean("mandatory"));
	}

	/**
	 * The settings of an SDP action on the module: those stored, else none.
	 */
	public JSONObject getSDPActionEntityDefaultConfig(SDModule moduleDetail, boolean isWebTabCustomModule, Long wfModuleId, JSONObject configFromDB) throws Exception {
		return configFromDB != null ? configFromDB : new JSONObject();
	}

	// ------------------------------------------------------------------ copies in sites

	/**
	 * The entities (rule groups, ...) of the same name and module type as the input in each of the
	 * sites.
	 */
	public JSONObject[] getListBasedOnModuleTypeNameAndEntityBySites(JSONObject inputObject, ArrayList copySites, String entityName) throws Exception {
		JSONArray criteria = new JSONArray();
		criteria.put(new JSONObject().put("field", "name").put("condition", "is").put("value", inputObject.optString("name")));
		if (inputObject.has("module_type")) {
			criteria.put(new JSONObject().put("field", "module_type").put("condition", "is").put("value", inputObject.optString("module_type")).put("logical_operator", "and"));
		}
		criteria.put(new JSONObject().put("field", "site").put("condition", "is").put("values", new JSONArray(copySites)).put("logical_operator", "and"));
		com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult result = com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder
				.getBuilderForGetListAPI(Entity.getByName(entityName), criteria).buildAndInvoke();
		return result.isAPICallSuccessfull() && result.getOutputData() instanceof JSONObject[] ? (JSONObject[]) result.getOutputData() : new JSONObject[0];
	}

	/**
	 * Checks a rule copied into another site; nothing by default.
	 */
	public void validateRuleInputForCopySites(EntityBeanObject ruleBean, String siteId) throws Exception {
	}

	// ------------------------------------------------------------------ timers

	/**
	 * The query of the module's timer schedules: TimerSchedule with the table that ties them to
	 * the module's entities.
	 */
	public SelectQuery getTimerScheduleBaseQuery() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("TimerSchedule"));
		query.addSelectColumn(Column.getColumn("TimerSchedule", "*"));
		String module = getModuleName();
		Optional<WorkFlowConfig.ActionConfig> config = WorkFlowConfig.ActionConfig.getActionConf(module, WorkFlowConfig.ActionType.TIMER);
		if (config.isPresent() && config.get() instanceof com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig) {
			String table = ((com.calvodex.sdpod.v3api.workflow.config.TimerActionConfig) config.get()).getTableForTimerScheduleMapping();
			query.addJoin(new Join("TimerSchedule", table, new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		return query;
	}

	/**
	 * The number of the timers the criteria select (TimerSchedule rows of the module's timers).
	 */
	public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest, Criteria crit) throws Exception {
		Criteria ofTimer = new Criteria(Column.getColumn("TimerSchedule", "TIMER_ID"), timerBean.getId(), QueryConstants.EQUAL);
		DataObject schedules = DataAccessUtil.getInstance().get("TimerSchedule", crit == null ? ofTimer : crit.and(ofTimer));
		return schedules.containsTable("TimerSchedule") ? schedules.size("TimerSchedule") : 0;
	}

	/**
	 * The module this util serves (as the registry names it).
	 */
	public String getModuleName() {
		for (Map.Entry<String, WorkFlowRuleUtil> entry : INSTANCES.entrySet()) {
			if (entry.getValue() == this) {
				return entry.getKey();
			}
		}
		return null;
	}
}
