package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.FlowBuilderBean;
import com.calvodex.sdpod.v3api.bean.FlowConnectorBean;
import com.calvodex.sdpod.v3api.bean.FlowStatementBean;
import com.calvodex.sdpod.v3api.bean.TransitionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The validator of a module's flows: the statements have keys of their own and known kinds, one
 * start and an end, each state stands for a value of the flow's state field that no other state
 * takes; the connectors join statements of the flow, none into the start, out of the end or into
 * itself, and no two alike; a wait has its criteria or signal and leads to one state. Each
 * statement and the transition of each connector leaving it is checked by the module's hooks, as
 * are the states the start leads to, the states that lead to the end and the templates the flow
 * serves (each one's, and not another flow's). Failures are 4001 naming the part of the flow.
 */
public class FlowBuilderValidator extends DefaultEntityValidator {

	public FlowBuilderValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		FlowBuilderBean flow = (FlowBuilderBean) newBean;
		if (flow.has("statements") != flow.has("connectors")) {
			throw new SDPAPIException(4012, flow.has("statements") ? "connectors" : "statements");
		}
		if (flow.has("statements")) {
			validateFlow(flow);
		}
		if (flow.has("templates")) {
			validateTemplates(flow);
		}
	}

	protected void validateFlow(FlowBuilderBean flow) throws Exception {
		List<FlowStatementBean> statements = flow.getStatementList();
		Set<String> keys = new HashSet<>();
		Set<Long> states = new HashSet<>();
		int starts = 0;
		int ends = 0;
		for (FlowStatementBean statement : statements) {
			if (statement.getKey() == null || !keys.add(statement.getKey()) || statement.getType() == null) {
				FlowBuilderUtil.throwWorkFlowError("sdp.workflow.statement.invalid", statement, null, "statements", statements, 4001);
			}
			starts += statement.isStartNode() ? 1 : 0;
			ends += statement.isEndNode() ? 1 : 0;
			if (statement.getType() == WFStatement.STATEMENT_TYPES.STATE) {
				Long stateValue = getStateValueId(statement);
				if (stateValue == null || !states.add(stateValue)) {
					FlowBuilderUtil.throwWorkFlowError("invalid.state", statement, null, FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value.toString(), statements, 4001);
				}
			}
		}
		if (starts != 1 || ends < 1) {
			throw new SDPAPIException("sdp.workflow.statement.invalid", 4001, "statements");
		}
		List<String> connectors = new ArrayList<>();
		for (FlowConnectorBean connector : flow.getConnectorList()) {
			FlowStatementBean source = connector.getSourceStatementFromList(statements);
			FlowStatementBean target = connector.getTargetStatementFromList(statements);
			if (source == null || target == null || source == target || target.isStartNode() || source.isEndNode() || connectors.contains(connector.getSourceKey() + ">" + connector.getTargetKey())) {
				FlowBuilderUtil.throwWorkFlowError("invalid.incoming.transition", target, connector, "connectors", statements, 4001);
			}
			connectors.add(connector.getSourceKey() + ">" + connector.getTargetKey());
		}
		JSONObject allowedStates = new JSONObject();
		for (Object state : getStates(null)) {
			allowedStates.put(((JSONObject) state).get("id").toString(), state);
		}
		for (FlowStatementBean statement : statements) {
			if (statement.getType() == WFStatement.STATEMENT_TYPES.STATE && !allowedStates.has(String.valueOf(getStateValueId(statement)))) {
				FlowBuilderUtil.throwWorkFlowError("invalid.state", statement, null, FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value.toString(), statements, 4001);
			}
			if (statement.getType() == WFStatement.STATEMENT_TYPES.WAIT_FOR) {
				List<FlowConnectorBean> out = statement.getAllOutgoingConnectors();
				boolean waitsFor = statement.optJSONArray("criteria") != null || statement.optJSONObject("signal") != null;
				if (!waitsFor || out.size() != 1 || out.get(0).getTargetStatementFromList(statements).getType() != WFStatement.STATEMENT_TYPES.STATE) {
					FlowBuilderUtil.throwWorkFlowError("invalid.state", statement, null, "statements", statements, 4001);
				}
			}
			validateAndPreprocessStatement(flow, statement);
			for (FlowConnectorBean connector : statement.getAllOutgoingConnectors()) {
				validateTransitions(connector, statement, statements);
				FlowStatementBean target = connector.getTargetStatementFromList(statements);
				if (statement.isStartNode() && target.getType() == WFStatement.STATEMENT_TYPES.STATE) {
					isValidStateFromStart(target, statements);
				}
				if (target.isEndNode() && statement.getType() == WFStatement.STATEMENT_TYPES.STATE) {
					isValidStateToEnd(statement, statements);
				}
			}
		}
	}

	/**
	 * The module's checks of a statement of the flow.
	 */
	public void validateAndPreprocessStatement(FlowBuilderBean workflowBean, FlowStatementBean statement) throws Exception {
	}

	/**
	 * A connector's transition: its criteria before are criteria on the module's fields, and its
	 * fields to fill during it are the module's.
	 */
	public void validateTransitions(FlowConnectorBean connector, FlowStatementBean statementBean, List<FlowStatementBean> completeStatementsList) throws Exception {
		TransitionBean transition = connector.getTransition();
		JSONArray criteria = transition.getBeforeCriteria();
		if (criteria != null && !criteria.isEmpty()) {
			try {
				RuleParser.getRule(criteria, new com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator(getModule(), transition));
			} catch (RuleParserException e) {
				FlowBuilderUtil.throwWorkFlowError("transition.before.criteria", statementBean, connector, "connectors", completeStatementsList, 4001);
			}
		}
		JSONArray mandatory = transition.getDuringMandatoryFields();
		for (int i = 0; mandatory != null && i < mandatory.length(); i++) {
			if (EntityFields.getFieldByName(getModule(), mandatory.optString(i)) == null) {
				FlowBuilderUtil.throwWorkFlowError("transition.during.mandatory", statementBean, connector, "connectors", completeStatementsList, 4001);
			}
		}
	}

	/**
	 * The module's check of a state that leads to the end.
	 */
	public void isValidStateToEnd(FlowStatementBean statementBean, List<FlowStatementBean> completeStatementsList) throws Exception {
	}

	/**
	 * The module's check of a state the start leads to.
	 */
	public void isValidStateFromStart(FlowStatementBean targetStmt, List<FlowStatementBean> completeStatementsList) throws Exception {
	}

	/**
	 * Each template the flow serves exists and serves no other flow of the module (its flow
	 * builder settings name the table that ties templates to flows, "template_association").
	 */
	protected void validateTemplates(FlowBuilderBean flowBuilderBean) throws Exception {
		JSONArray templates = flowBuilderBean.optJSONArray("templates");
		JSONObject settings = WorkFlowConfig.getEntityDefaultConf(getModule().getName()).map(config -> config.getConfigurationJSON().optJSONObject("flow_builder")).orElse(null);
		String table = settings == null ? null : settings.optString("template_association", null);
		for (int i = 0; templates != null && table != null && i < templates.length(); i++) {
			Object id = templates.getJSONObject(i).opt("id");
			Criteria criteria = new Criteria(Column.getColumn(table, "TEMPLATEID"), id == null ? null : Long.valueOf(id.toString()), QueryConstants.EQUAL);
			if (flowBuilderBean.getId() != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(table, "WORKFLOWID"), flowBuilderBean.getId(), QueryConstants.NOT_EQUAL));
			}
			DataObject other = DataAccessUtil.getInstance().get(table, criteria);
			if (other.containsTable(table)) {
				throw new SDPAPIException("sdp.workflow.template.in.use", 4001, "templates");
			}
		}
	}

	/**
	 * The module the flow moves entities of.
	 */
	protected Entity getModule() {
		String name = entity.getName();
		return Entity.getByName(name.endsWith("_workflow") ? name.substring(0, name.length() - "_workflow".length()) : name);
	}

	private JSONArray getStates(JSONArray searchCriteria) throws Exception {
		String stateField = FlowBuilderUtil.getFlowFieldName();
		return FlowBuilderUtil.getAllowedValues(Entity.getByName(stateField), null, searchCriteria, stateField);
	}

	private static Long getStateValueId(FlowStatementBean statement) {
		Object value = statement.getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES.state_value);
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		JSONObject state = value instanceof JSONObject ? (JSONObject) value : new JSONObject(value.toString());
		return state.has("id") ? Long.valueOf(state.get("id").toString()) : null;
	}
}
