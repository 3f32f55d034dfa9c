package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.workflow.flow.FlowBuilderAttributes;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A statement of a flow as the API gives it: its kind ("type"), key, name and attributes (such as
 * a state's state_value), with the connectors of its flow that leave and enter it.
 */
public class FlowStatementBean extends DynamicEntityBean {

	private List<FlowConnectorBean> connectors = new ArrayList<>();

	void setConnectors(List<FlowConnectorBean> connectors) {
		this.connectors = connectors;
	}

	public String getKey() {
		return optString("key", null);
	}

	public String getName() {
		return optString("name", null);
	}

	public WFStatement.STATEMENT_TYPES getType() {
		return WFStatement.STATEMENT_TYPES.getValueForString(optString("type"));
	}

	public Object getStatementAttributeVal(FlowBuilderAttributes.FLOW_STATEMENT_ATTRIBUTES attribute) {
		return opt(attribute.toString());
	}

	public List<FlowConnectorBean> getAllOutgoingConnectors() {
		return connectors.stream().filter(connector -> getKey() != null && getKey().equals(connector.getSourceKey())).collect(Collectors.toList());
	}

	public List<FlowConnectorBean> getAllIncomingConnectors() {
		return connectors.stream().filter(connector -> getKey() != null && getKey().equals(connector.getTargetKey())).collect(Collectors.toList());
	}

	public boolean isStartNode() {
		return getType() == WFStatement.STATEMENT_TYPES.START;
	}

	public boolean isEndNode() {
		return getType() == WFStatement.STATEMENT_TYPES.END;
	}
}
