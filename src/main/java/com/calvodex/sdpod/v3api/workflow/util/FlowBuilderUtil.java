package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.condition.MandatoryFieldsCondition;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.ConnectorResolver;
import com.calvodex.sdpod.v3api.workflow.flow.FlowGraphData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowSchedulerData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flow builder of a module: the flow (Flow_Builder row) its entities move along. A module's
 * own util is named in the entity registry under "flow_builder_utils"; other modules get this one.
 */
public class FlowBuilderUtil {

	private static final Logger LOGGER = Logger.getLogger(FlowBuilderUtil.class.getName());

	/** The field (and entity) whose values are the states a flow moves an entity through. */
	public static final String FLOW_FIELD_NAME = "status";

	private static final Map<String, FlowBuilderUtil> INSTANCES = new ConcurrentHashMap<>();

	protected String module;

	protected FlowBuilderUtil() {
	}

	/**
	 * The flow builder util of a module, made once; empty for no module.
	 */
	public static Optional<FlowBuilderUtil> getInstance(String module) {
		if (module == null) {
			return Optional.empty();
		}
		return Optional.of(INSTANCES.computeIfAbsent(module, FlowBuilderUtil::create));
	}

	private static FlowBuilderUtil create(String module) {
		FlowBuilderUtil util = null;
		JSONObject utils = Entity.getRegistrySettings().optJSONObject("flow_builder_utils");
		String className = utils == null ? null : utils.optString(module, null);
		if (className != null) {
			try {
				Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
				constructor.setAccessible(true);
				util = (FlowBuilderUtil) constructor.newInstance();
			} catch (Throwable e) {
				LOGGER.log(Level.SEVERE, "Flow builder util " + className + " of " + module + " could not be made", e);
			}
		}
		if (util == null) {
			util = new FlowBuilderUtil();
		}
		util.module = module;
		return util;
	}

	/**
	 * The name of the field whose values are a flow's states.
	 */
	public static String getFlowFieldName() {
		return FLOW_FIELD_NAME;
	}

	/**
	 * The values of a state field's entity (its list through the API) that meet the search
	 * criteria; all of them without criteria.
	 */
	public static JSONArray getAllowedValues(Entity fieldEntity, Object currentValue, JSONArray searchCriteria, String fieldName) throws Exception {
		if (fieldEntity == null) {
			return new JSONArray();
		}
		JSONObject listInfo = new JSONObject().put("row_count", 1000);
		if (searchCriteria != null && searchCriteria.length() > 0) {
			listInfo.put("search_criteria", searchCriteria);
		}
		JSONArray values = SDPAPIUtil.getJSONArrayForEntity(fieldEntity.getName(), listInfo, null, Boolean.TRUE, Boolean.FALSE);
		return values == null ? new JSONArray() : values;
	}

	/**
	 * Whether the approvals of the module (by its id) are driven by a flow: the module has one.
	 */
	public boolean isWorkFlowApproval(Long moduleId) throws Exception {
		return moduleId != null && getFlowRow(moduleId) != null;
	}

	/**
	 * The id of the flow that an entity of this module follows; null when it follows none.
	 */
	public Long getWorkFlowIdFromEntity(Long entityId) throws Exception {
		return FlowInstanceData.getFlowInstance(module, entityId).map(FlowInstanceData::getWorkFlowId).orElse(null);
	}

	private Row getFlowRow(Long moduleId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Flow_Builder", "MODULEID"), moduleId, QueryConstants.EQUAL);
		DataObject flows = DataAccess.get("Flow_Builder", criteria);
		return flows.isEmpty() ? null : flows.getFirstRow("Flow_Builder");
	}

	/** Set on the call of a change that the flow makes on its own (a wait that ended). */
	public static final String FLOW_MOVE = "FLOW_BUILDER_MOVE";

	private static final String PENDING_MOVE = "FLOW_BUILDER_PENDING_MOVE_";

	/**
	 * Runs an entity's flow on its change. Before the write: the flow the entity follows (its
	 * way's, else its template's) must have a connector from the state the entity rests at to the
	 * state of its new value of the flow's state field, whose transition's criteria hold and whose
	 * fields to fill are filled; the change is refused otherwise. After the write: the entity rests
	 * at the new state, and waits for what the waits its state leads to wait for.
	 */
	public void executeFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig config, EntityEvent event) throws Exception {
		APIRequest request = event.request;
		String pendingKey = PENDING_MOVE + module;
		if (workFlowExecutionIO.invocationType == WorkFlowConfig.WorkFlowInvocationType.POST_DB) {
			@SuppressWarnings("unchecked")
			Pair<FlowInstanceData, WFStatement.Connector> move = (Pair<FlowInstanceData, WFStatement.Connector>) request.getTransientValue(pendingKey);
			if (move == null) {
				SignalProcessor.processInternalEventVirtualSubscriptions(event.getEntity(), event.new_beanobj, event);
				return;
			}
			request.setTransientValue(pendingKey, null);
			FlowInstanceData instance = move.getLeft();
			if (instance.getEntityId() == null) {
				instance.setEntityId(workFlowExecutionIO.entityID);
			}
			if (instance.getInstanceId() != null) {
				SignalProcessor.deleteSubscriptions(instance.getInstanceId());
			}
			WFStatement target = move.getRight().getTarget();
			instance.setCurrentStateId(target.getId());
			instance.save();
			for (WFStatement.Connector next : instance.getFlowGraphData().getOutgoingConnectors(target)) {
				if (next.getTarget().getStatementType() == WFStatement.STATEMENT_TYPES.WAIT_FOR) {
					SignalProcessor.subscribe(instance, next.getTarget());
				}
			}
			SignalProcessor.processInternalEventVirtualSubscriptions(event.getEntity(), event.new_beanobj, event);
			return;
		}
		if (workFlowExecutionIO.entityOperation != EntityOperation.ADD && workFlowExecutionIO.entityOperation != EntityOperation.UPDATE) {
			return;
		}
		EntityBeanObject bean = workFlowExecutionIO.bindings.getNewEntityObject();
		EntityBeanObject oldBean = workFlowExecutionIO.bindings.getOldEntityObject();
		FlowInstanceData instance = workFlowExecutionIO.entityOperation == EntityOperation.ADD ? null : FlowInstanceData.getFlowInstance(module, workFlowExecutionIO.entityID).orElse(null);
		if (instance == null) {
			Long workFlowId = getWorkFlowIdForEntity(bean, config);
			FlowGraphData graph = workFlowId == null ? null : FlowGraphData.getFlowGraphData(workFlowId);
			if (graph == null || graph.getStartStatement() == null) {
				return;
			}
			Long current = graph.getStartStatement().getId();
			if (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE) {
				current = graph.getStateStatementForRefEntityValue(getStateValue(oldBean, getStateField(workFlowId))).map(WFStatement::getId).orElse(current);
			}
			instance = new FlowInstanceData(workFlowId, module, workFlowExecutionIO.entityID, current);
		}
		String stateField = getStateField(instance.getWorkFlowId());
		Long newValue = getStateValue(bean, stateField);
		boolean flowMove = Boolean.TRUE.equals(request.getTransientValue(FLOW_MOVE));
		instance.setFlowExecutionJumped(flowMove);
		if (workFlowExecutionIO.entityOperation == EntityOperation.UPDATE && !flowMove && Objects.equals(newValue, getStateValue(oldBean, stateField))) {
			return;
		}
		Class<?> resolverClass = config.getConfiguredClass("connector_resolver");
		ConnectorResolver resolver = (ConnectorResolver) (resolverClass == null ? ConnectorResolver.class : resolverClass).getConstructor(WorkFlowExecutionIO.class, FlowInstanceData.class)
				.newInstance(workFlowExecutionIO, instance);
		Optional<WFStatement.Connector> connector = resolver.resolveConnector(newValue);
		if (!connector.isPresent()) {
			JSONObject failure = resolver.getFailureMsg();
			if (failure != null) {
				JSONArray params = failure.optJSONArray("value");
				throw new SDPAPIException(failure.getString("key"), params == null ? null : params.toList().toArray(), failure.optInt("error_code", APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode()), stateField);
			}
			WFStatement current = instance.getFlowGraphData().getStatement(instance.getCurrentStateId());
			Object newState = bean.optJSONObject(stateField) == null ? newValue : bean.getJSONObject(stateField).opt("name");
			throw new SDPAPIException("sdp.workflow.transition.not.found", new Object[]{current == null ? null : current.getName(), newState}, APICodes.CodeEnum.FLOW_BUILDER_NEGATE.getCode(), stateField);
		}
		WFStatement.Connector taken = connector.get();
		boolean fromStart = taken.getSource() != null && taken.getSource().getStatementType() == WFStatement.STATEMENT_TYPES.START;
		if (!taken.isVirtual() && !(fromStart && resolver.isExecuteStartAutoTransition())) {
			validateTransition(workFlowExecutionIO, config, taken);
		}
		request.setTransientValue(pendingKey, Pair.of(instance, taken));
	}

	/**
	 * A connector's transition may be taken when its criteria before hold for the entity's new
	 * data (else 4002) and its fields to fill during it are filled, as the module's condition
	 * ("mandatory_condition") tells (else 4012 naming them).
	 */
	protected void validateTransition(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowConfig config, WFStatement.Connector connector) throws Exception {
		if (connector.getTransition() == null) {
			return;
		}
		JSONArray criteria = connector.getTransition().getBeforeCriteria();
		if (criteria != null && !criteria.isEmpty() && !RuleParser.getRule(criteria).evaluate(workFlowExecutionIO.bindings)) {
			throw new SDPAPIException("sdp.workflow.transition.criteria.failed", new Object[]{connector.getTransition().getName()}, 4002, (String) null);
		}
		JSONArray mandatory = connector.getTransition().getDuringMandatoryFields();
		if (mandatory != null && !mandatory.isEmpty()) {
			List<String> fields = new ArrayList<>();
			mandatory.forEach(field -> fields.add(String.valueOf(field)));
			Class<?> conditionClass = config.getConfiguredClass("mandatory_condition");
			MandatoryFieldsCondition condition = (MandatoryFieldsCondition) (conditionClass == null ? MandatoryFieldsCondition.class : conditionClass).getConstructor(List.class).newInstance(fields);
			if (!condition.evaluate(workFlowExecutionIO)) {
				throw new SDPAPIException("sdp.workflow.transition.mandatory.fields", new Object[]{String.join(", ", condition.getFailedMandatoryFields())}, 4012,
						condition.getFailedMandatoryFields());
			}
		}
	}

	/**
	 * The flow of a new entity: the one its template is associated with (by the table the
	 * module's flow builder settings name, "template_association", keyed by the template field
	 * "template_field").
	 */
	protected Long getWorkFlowIdForEntity(EntityBeanObject bean, WorkFlowConfig config) throws Exception {
		JSONObject settings = config.getConfigurationJSON().optJSONObject("flow_builder");
		if (settings == null || bean == null) {
			return null;
		}
		Long templateId = getStateValue(bean, settings.optString("template_field", "template"));
		String table = settings.optString("template_association", null);
		if (templateId == null || table == null) {
			return null;
		}
		DataObject association = DataAccess.get(table, new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		return association.isEmpty() ? null : (Long) association.getFirstValue(table, "WORKFLOWID");
	}

	/**
	 * The field whose values are the flow's states (Flow_Builder.STATE_FIELD_API_KEY).
	 */
	protected String getStateField(Long workFlowId) throws Exception {
		DataObject flow = DataAccess.get("Flow_Builder", new Criteria(Column.getColumn("Flow_Builder", "ID"), workFlowId, QueryConstants.EQUAL));
		Object field = flow.isEmpty() ? null : flow.getFirstValue("Flow_Builder", "STATE_FIELD_API_KEY");
		return field == null ? getFlowFieldName() : field.toString();
	}

	/**
	 * The id of a reference field's value in the entity's data.
	 */
	private static Long getStateValue(EntityBeanObject bean, String field) {
		Object value = bean == null ? null : bean.opt(field);
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		if (value == null || JSONObject.NULL.equals(value) || value.toString().isEmpty()) {
			return null;
		}
		return Long.valueOf(value.toString());
	}

	/**
	 * Goes on along an entity's flow from a wait that ended: the entity is moved (as the system
	 * user, as the flow's own move) to the state the wait leads to.
	 */
	public static void executeFlowBuilderScheduleData(String entityName, FlowSchedulerData flowSchedulerData, Optional<WorkFlowOperationInfo> workFlowOperationInfo) throws Exception {
		Optional<FlowInstanceData> instance = FlowInstanceData.getFlowInstance(flowSchedulerData.getFlowInstanceID());
		if (!instance.isPresent()) {
			return;
		}
		FlowGraphData graph = instance.get().getFlowGraphData();
		WFStatement wait = graph.getStatement(flowSchedulerData.getStatementID());
		WFStatement current = graph.getStatement(instance.get().getCurrentStateId());
		if (wait == null || !graph.getConnectorBetweenStatements(current, wait).isPresent()) {
			LOGGER.log(Level.INFO, "The flow instance {0} no longer rests before {1}", new Object[]{instance.get().getInstanceId(), wait});
			return;
		}
		for (WFStatement.Connector next : graph.getOutgoingConnectors(wait)) {
			if (!(next.getTarget() instanceof WFStatement.State) || ((WFStatement.State) next.getTarget()).getRefEntityValue() == null) {
				continue;
			}
			String stateField = getInstance(entityName).get().getStateField(instance.get().getWorkFlowId());
			Entity entity = Entity.getByName(entityName);
			JSONObject input = new JSONObject().put(entity.getName(), new JSONObject().put(stateField, new JSONObject().put("id", String.valueOf(((WFStatement.State) next.getTarget()).getRefEntityValue()))));
			InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForUpdateAPI(entity, instance.get().getEntityId(), input)
					.setUserId(ServiceDeskUtil.getInstance().getSystemUser()).setTransientObj(Collections.singletonMap(FLOW_MOVE, Boolean.TRUE)).buildAndInvoke();
			if (result == null || !result.isAPICallSuccessfull()) {
				LOGGER.log(Level.SEVERE, "The flow of {0} {1} could not go on from {2}", new Object[]{entityName, instance.get().getEntityId(), wait});
			}
			return;
		}
	}

	/**
	 * Refuses a flow as it is given: the message, with the statement (or connector, or field) it
	 * is about in the details.
	 */
	public static void throwWorkFlowError(String errorMessage, FlowStatementBean statement, FlowConnectorBean connector, String field, List<FlowStatementBean> completeStatementsList, int errorCode)
			throws SDPAPIException {
		JSONObject details = new JSONObject();
		if (statement != null) {
			details.put("statement", new JSONObject().put("key", statement.getKey()).put("name", statement.getName()));
		}
		if (connector != null) {
			details.put("connector", new JSONObject().put("source", connector.getSourceKey()).put("target", connector.getTargetKey()));
		}
		details.putOpt("field", field);
		throw new SDPAPIException(errorMessage, errorCode, details);
	}
}
