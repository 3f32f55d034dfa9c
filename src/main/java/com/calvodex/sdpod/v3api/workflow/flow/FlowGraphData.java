package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.bean.TransitionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A flow as it is stored: its statements (Flow_Statement rows, their kind, key, name and other
 * attributes in Flow_Statement_Attribute) and its connectors (Flow_Statement_Connector rows, each
 * a Transition between the keys of two statements in Transition_Node_Map, with the fields to fill
 * during it in Transition_Mandatefields and its criteria before it in the WFRule of
 * Transition_BeforeRule). It is read, written and shown as the API gives it here.
 */
public class FlowGraphData {

	private static final String[] STATEMENT_KEYS = {"type", "key", "name"};

	private final Long workFlowId;
	private final Map<Long, WFStatement> statements = new LinkedHashMap<>();
	private final Map<String, WFStatement> statementsByKey = new HashMap<>();
	private final List<WFStatement.Connector> connectors = new ArrayList<>();

	private FlowGraphData(Long workFlowId) {
		this.workFlowId = workFlowId;
	}

	/**
	 * The flow of that id as it is stored (its statements not deleted).
	 */
	public static FlowGraphData getFlowGraphData(Long workFlowId) throws Exception {
		FlowGraphData graph = new FlowGraphData(workFlowId);
		DataAccessUtil access = DataAccessUtil.getInstance();
		DataObject statementDO = access.get("Flow_Statement", new Criteria(Column.getColumn("Flow_Statement", "WORKFLOWID"), workFlowId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("Flow_Statement", "ISDELETED"), Boolean.TRUE, QueryConstants.NOT_EQUAL)));
		List<Long> statementIds = new ArrayList<>();
		Iterator<Row> rows = statementDO.containsTable("Flow_Statement") ? statementDO.getRows("Flow_Statement") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			statementIds.add(rows.next().getLong("STATEMENTID"));
		}
		Map<Long, JSONObject> attributes = new LinkedHashMap<>();
		statementIds.forEach(id -> attributes.put(id, new JSONObject()));
		if (!statementIds.isEmpty()) {
			DataObject attributeDO = access.get("Flow_Statement_Attribute", new Criteria(Column.getColumn("Flow_Statement_Attribute", "STATEMENTID"), statementIds.toArray(new Long[0]), QueryConstants.IN));
			Iterator<Row> attributeRows = attributeDO.containsTable("Flow_Statement_Attribute") ? attributeDO.getRows("Flow_Statement_Attribute") : java.util.Collections.emptyIterator();
			while (attributeRows.hasNext()) {
				Row row = attributeRows.next();
				attributes.get(row.getLong("STATEMENTID")).put(row.getString("ATTRIBUTE_KEY"), toValue(row.getString("ATTRIBUTE_VALUE")));
			}
		}
		attributes.forEach((id, attributeJSON) -> graph.addStatement(WFStatement.of(id, attributeJSON)));

		DataObject connectorDO = access.get("Flow_Statement_Connector", new Criteria(Column.getColumn("Flow_Statement_Connector", "WORKFLOWID"), workFlowId, QueryConstants.EQUAL));
		List<Long> transitionIds = new ArrayList<>();
		Iterator<Row> connectorRows = connectorDO.containsTable("Flow_Statement_Connector") ? connectorDO.getRows("Flow_Statement_Connector") : java.util.Collections.emptyIterator();
		while (connectorRows.hasNext()) {
			transitionIds.add(connectorRows.next().getLong("TRANSITIONID"));
		}
		if (!transitionIds.isEmpty()) {
			Long[] ids = transitionIds.toArray(new Long[0]);
			Map<String, DataObject> transitionDOs = new HashMap<>();
			for (String table : new String[]{"Transition", "Transition_Node_Map", "Transition_Mandatefields", "Transition_BeforeRule"}) {
				transitionDOs.put(table, access.get(table, new Criteria(Column.getColumn(table, "TRANSITIONID"), ids, QueryConstants.IN)));
			}
			for (Long transitionId : transitionIds) {
				graph.addConnector(transitionId, transitionDOs);
			}
		}
		return graph;
	}

	private static Object toValue(String text) {
		if (text != null && (text.startsWith("{") || text.startsWith("["))) {
			return text.startsWith("{") ? new JSONObject(text) : new JSONArray(text);
		}
		return text == null ? JSONObject.NULL : text;
	}

	private void addStatement(WFStatement statement) {
		statements.put(statement.getId(), statement);
		statementsByKey.put(statement.getKey(), statement);
	}

	private static Row rowOf(Map<String, DataObject> transitionDOs, String table, Long transitionId) throws Exception {
		DataObject dobj = transitionDOs.get(table);
		return dobj.containsTable(table) ? dobj.getRow(table, new Criteria(Column.getColumn(table, "TRANSITIONID"), transitionId, QueryConstants.EQUAL)) : null;
	}

	private void addConnector(Long transitionId, Map<String, DataObject> transitionDOs) throws Exception {
		Row nodes = rowOf(transitionDOs, "Transition_Node_Map", transitionId);
		Row transitionRow = rowOf(transitionDOs, "Transition", transitionId);
		if (nodes == null || transitionRow == null) {
			return;
		}
		WFStatement source = statementsByKey.get(nodes.getString("SOURCE_NODE"));
		WFStatement target = statementsByKey.get(nodes.getString("TARGET_NODE"));
		if (source == null || target == null) {
			return;
		}
		TransitionBean transition = new TransitionBean();
		transition.put("id", String.valueOf(transitionId));
		transition.put("name", transitionRow.get("NAME") == null ? JSONObject.NULL : transitionRow.get("NAME"));
		transition.putOpt("description", transitionRow.get("DESCRIPTION"));
		Row mandatory = rowOf(transitionDOs, "Transition_Mandatefields", transitionId);
		if (mandatory != null && mandatory.get("MANDATORY_FIELDS") != null) {
			transition.put("during", new JSONObject().put("mandatory_fields", new JSONArray(mandatory.getString("MANDATORY_FIELDS"))));
		}
		Row beforeRule = rowOf(transitionDOs, "Transition_BeforeRule", transitionId);
		if (beforeRule != null) {
			DataObject rule = DataAccessUtil.getInstance().get("WFRule", new Criteria(Column.getColumn("WFRule", "RULEID"), beforeRule.get("RULEID"), QueryConstants.EQUAL));
			Object criteria = rule.containsTable("WFRule") ? rule.getFirstValue("WFRule", "CRITERIAJSON") : null;
			if (criteria != null) {
				transition.put("before", new JSONObject().put("criteria", new JSONArray(criteria.toString())));
			}
		}
		connectors.add(new WFStatement.Connector(transitionId, source, target, transition));
	}

	public Long getWorkFlowId() {
		return workFlowId;
	}

	public List<WFStatement> getStatements() {
		return new ArrayList<>(statements.values());
	}

	public WFStatement getStatement(Long statementId) {
		return statements.get(statementId);
	}

	public WFStatement getStatementByKey(String key) {
		return statementsByKey.get(key);
	}

	/**
	 * The flow's start.
	 */
	public WFStatement.State getStartStatement() {
		return (WFStatement.State) statements.values().stream().filter(statement -> statement.getStatementType() == WFStatement.STATEMENT_TYPES.START).findFirst()
				.orElse(null);
	}

	/**
	 * The state that stands for the state field's value (such as a status id).
	 */
	public Optional<WFStatement.State> getStateStatementForRefEntityValue(Long refEntityValue) {
		if (refEntityValue == null) {
			return Optional.empty();
		}
		return statements.values().stream().filter(statement -> statement.getStatementType() == WFStatement.STATEMENT_TYPES.STATE)
				.map(statement -> (WFStatement.State) statement).filter(state -> refEntityValue.equals(state.getRefEntityValue())).findFirst();
	}

	/**
	 * The connector the flow draws from one statement to the other.
	 */
	public Optional<WFStatement.Connector> getConnectorBetweenStatements(WFStatement source, WFStatement target) {
		if (source == null || target == null) {
			return Optional.empty();
		}
		return connectors.stream().filter(connector -> connector.getSource().equals(source) && connector.getTarget().equals(target)).findFirst();
	}

	/**
	 * The connectors that leave the statement.
	 */
	public List<WFStatement.Connector> getOutgoingConnectors(WFStatement source) {
		return connectors.stream().filter(connector -> connector.getSource().equals(source)).collect(Collectors.toList());
	}

	/**
	 * The flow's statements as the API shows them: each with its attributes.
	 */
	public JSONArray getStatementsJSON() {
		JSONArray array = new JSONArray();
		for (WFStatement statement : statements.values()) {
			JSONObject json = new JSONObject(statement.attributes.toString());
			json.put("id", String.valueOf(statement.getId()));
			json.put("type", statement.getStatementType() == null ? null : statement.getStatementType().name().toLowerCase());
			array.put(json);
		}
		return array;
	}

	/**
	 * The flow's connectors as the API shows them: the keys of their statements and their
	 * transitions.
	 */
	public JSONArray getConnectorsJSON() {
		JSONArray array = new JSONArray();
		for (WFStatement.Connector connector : connectors) {
			array.put(new JSONObject().put("id", String.valueOf(connector.getId())).put("source", new JSONObject().put("key", connector.getSource().getKey()))
					.put("target", new JSONObject().put("key", connector.getTarget().getKey())).put("transition", new JSONObject(connector.getTransition().toString())));
		}
		return array;
	}

	/**
	 * Writes a flow's statements and connectors as the API gives them: a statement whose key the
	 * flow keeps keeps its id (the entities resting at it stay), one the flow no longer has is
	 * marked deleted, and the connectors are written anew.
	 */
	public static void saveFlow(Long workFlowId, String module, JSONArray statementsJSON, JSONArray connectorsJSON) throws Exception {
		DataAccessUtil access = DataAccessUtil.getInstance();
		FlowGraphData current = getFlowGraphData(workFlowId);
		if (statementsJSON != null) {
			List<String> keys = new ArrayList<>();
			for (int i = 0; i < statementsJSON.length(); i++) {
				JSONObject statementJSON = statementsJSON.getJSONObject(i);
				String key = statementJSON.getString("key");
				keys.add(key);
				WFStatement existing = current.getStatementByKey(key);
				Long statementId;
				if (existing != null) {
					statementId = existing.getId();
					access.delete(new Criteria(Column.getColumn("Flow_Statement_Attribute", "STATEMENTID"), statementId, QueryConstants.EQUAL));
				} else {
					DataObject statementDO = access.constructDataObject();
					Row statementRow = new Row("Flow_Statement");
					statementRow.set("WORKFLOWID", workFlowId);
					statementRow.set("ISDELETED", Boolean.FALSE);
					statementDO.addRow(statementRow);
					access.add(statementDO);
					statementId = statementRow.getLong("STATEMENTID");
				}
				DataObject attributeDO = access.constructDataObject();
				for (String attributeKey : statementJSON.keySet()) {
					Object value = statementJSON.get(attributeKey);
					if ("id".equals(attributeKey) || JSONObject.NULL.equals(value)) {
						continue;
					}
					if (value instanceof JSONObject && ((JSONObject) value).has("id")) {
						value = new JSONObject(value.toString()).put("id", ((JSONObject) value).get("id").toString());
					}
					Row attributeRow = new Row("Flow_Statement_Attribute");
					attributeRow.set("STATEMENTID", statementId);
					attributeRow.set("ATTRIBUTE_KEY", attributeKey);
					attributeRow.set("ATTRIBUTE_VALUE", "type".equals(attributeKey) ? value.toString().toLowerCase() : value.toString());
					attributeDO.addRow(attributeRow);
				}
				access.add(attributeDO);
			}
			for (WFStatement statement : current.getStatements()) {
				if (!keys.contains(statement.getKey())) {
					DataObject statementDO = access.get("Flow_Statement", new Criteria(Column.getColumn("Flow_Statement", "STATEMENTID"), statement.getId(), QueryConstants.EQUAL));
					Row row = statementDO.getFirstRow("Flow_Statement");
					row.set("ISDELETED", Boolean.TRUE);
					statementDO.updateRow(row);
					access.update(statementDO);
				}
			}
		}
		if (connectorsJSON != null) {
			deleteConnectors(workFlowId, current);
			for (int i = 0; i < connectorsJSON.length(); i++) {
				saveConnector(workFlowId, module, connectorsJSON.getJSONObject(i));
			}
		}
	}

	private static void saveConnector(Long workFlowId, String module, JSONObject connectorJSON) throws Exception {
		DataAccessUtil access = DataAccessUtil.getInstance();
		JSONObject transitionJSON = connectorJSON.optJSONObject("transition") == null ? new JSONObject() : connectorJSON.getJSONObject("transition");
		DataObject transitionDO = access.constructDataObject();
		Row transition = new Row("Transition");
		transition.set("NAME", transitionJSON.optString("name", null));
		transition.set("DESCRIPTION", transitionJSON.optString("description", null));
		transitionDO.addRow(transition);
		access.add(transitionDO);
		Long transitionId = transition.getLong("TRANSITIONID");

		DataObject detailsDO = access.constructDataObject();
		Row connector = new Row("Flow_Statement_Connector");
		connector.set("TRANSITIONID", transitionId);
		connector.set("WORKFLOWID", workFlowId);
		detailsDO.addRow(connector);
		Row nodes = new Row("Transition_Node_Map");
		nodes.set("TRANSITIONID", transitionId);
		nodes.set("SOURCE_NODE", connectorJSON.getJSONObject("source").getString("key"));
		nodes.set("TARGET_NODE", connectorJSON.getJSONObject("target").getString("key"));
		detailsDO.addRow(nodes);
		JSONObject during = transitionJSON.optJSONObject("during");
		if (during != null && during.optJSONArray("mandatory_fields") != null) {
			Row mandatory = new Row("Transition_Mandatefields");
			mandatory.set("TRANSITIONID", transitionId);
			mandatory.set("MANDATORY_FIELDS", during.getJSONArray("mandatory_fields").toString());
			detailsDO.addRow(mandatory);
		}
		JSONObject before = transitionJSON.optJSONObject("before");
		if (before != null && before.optJSONArray("criteria") != null && !before.getJSONArray("criteria").isEmpty()) {
			DataObject ruleDO = access.constructDataObject();
			Row rule = new Row("WFRule");
			rule.set("NAME", transitionJSON.optString("name", "transition"));
			rule.set("MODULE", module);
			rule.set("RULE_TYPE", "transition_before");
			rule.set("CRITERIAJSON", before.getJSONArray("criteria").toString());
			rule.set("IS_ENABLED", Boolean.TRUE);
			ruleDO.addRow(rule);
			access.add(ruleDO);
			Row beforeRule = new Row("Transition_BeforeRule");
			beforeRule.set("TRANSITIONID", transitionId);
			beforeRule.set("RULEID", rule.getLong("RULEID"));
			detailsDO.addRow(beforeRule);
		}
		access.add(detailsDO);
	}

	private static void deleteConnectors(Long workFlowId, FlowGraphData current) throws Exception {
		DataAccessUtil access = DataAccessUtil.getInstance();
		DataObject connectorDO = access.get("Flow_Statement_Connector", new Criteria(Column.getColumn("Flow_Statement_Connector", "WORKFLOWID"), workFlowId, QueryConstants.EQUAL));
		List<Long> transitionIds = new ArrayList<>();
		Iterator<Row> connectorRows = connectorDO.containsTable("Flow_Statement_Connector") ? connectorDO.getRows("Flow_Statement_Connector") : java.util.Collections.emptyIterator();
		while (connectorRows.hasNext()) {
			transitionIds.add(connectorRows.next().getLong("TRANSITIONID"));
		}
		access.delete(new Criteria(Column.getColumn("Flow_Statement_Connector", "WORKFLOWID"), workFlowId, QueryConstants.EQUAL));
		if (transitionIds.isEmpty()) {
			return;
		}
		Long[] ids = transitionIds.toArray(new Long[0]);
		DataObject beforeRules = access.get("Transition_BeforeRule", new Criteria(Column.getColumn("Transition_BeforeRule", "TRANSITIONID"), ids, QueryConstants.IN));
		List<Object> ruleIds = new ArrayList<>();
		Iterator<Row> rows = beforeRules.containsTable("Transition_BeforeRule") ? beforeRules.getRows("Transition_BeforeRule") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			ruleIds.add(rows.next().get("RULEID"));
		}
		for (String table : new String[]{"Transition_BeforeRule", "Transition_Mandatefields", "Transition_Node_Map", "Transition"}) {
			access.delete(new Criteria(Column.getColumn(table, "TRANSITIONID"), ids, QueryConstants.IN));
		}
		if (!ruleIds.isEmpty()) {
			access.delete(new Criteria(Column.getColumn("WFRule", "RULEID"), ruleIds.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * Removes a flow's statements and connectors (with the flow).
	 */
	public static void deleteFlow(Long workFlowId) throws Exception {
		DataAccessUtil access = DataAccessUtil.getInstance();
		deleteConnectors(workFlowId, getFlowGraphData(workFlowId));
		DataObject statementDO = access.get("Flow_Statement", new Criteria(Column.getColumn("Flow_Statement", "WORKFLOWID"), workFlowId, QueryConstants.EQUAL));
		List<Object> statementIds = new ArrayList<>();
		Iterator<Row> rows = statementDO.containsTable("Flow_Statement") ? statementDO.getRows("Flow_Statement") : java.util.Collections.emptyIterator();
		while (rows.hasNext()) {
			statementIds.add(rows.next().get("STATEMENTID"));
		}
		if (!statementIds.isEmpty()) {
			access.delete(new Criteria(Column.getColumn("Flow_Statement_Attribute", "STATEMENTID"), statementIds.toArray(), QueryConstants.IN));
		}
		access.delete(new Criteria(Column.getColumn("Flow_Statement", "WORKFLOWID"), workFlowId, QueryConstants.EQUAL));
	}
}
