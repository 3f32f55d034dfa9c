package com.calvodex.sdpod.v3api.workflow.flow;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

/**
 * Finds the connector a change of an entity takes along its flow: from the state it rests at to
 * the state that stands for its new value of the flow's state field. Only a connector the flow
 * draws between the two is taken; a move the flow makes on its own (jumped) is taken along a
 * virtual one. When none is found, failureMsg may tell why ({"key", "value": its params,
 * "error_code"}).
 */
public class ConnectorResolver {

	protected WorkFlowExecutionIO workFlowExecutionIO;
	protected FlowInstanceData flowInstanceData;
	protected FlowGraphData flowGraphData;

	/** Whether the connector from the start is taken without checking its transition. */
	protected boolean executeStartAutoTransition;

	/** Why no connector was found, when the resolver knows. */
	protected JSONObject failureMsg;

	public ConnectorResolver(WorkFlowExecutionIO workFlowExecutionIO, FlowInstanceData flowInstanceData) {
		this.workFlowExecutionIO = workFlowExecutionIO;
		this.flowInstanceData = flowInstanceData;
		try {
			this.flowGraphData = flowInstanceData.getFlowGraphData();
		} catch (Exception e) {
			throw new IllegalStateException("The flow " + flowInstanceData.getWorkFlowId() + " could not be read", e);
		}
	}

	/**
	 * The connector from the state the entity rests at to the state of the new value.
	 */
	public Optional<WFStatement.Connector> resolveConnector(Long newRefEntityValue) {
		WFStatement current = flowGraphData.getStatement(flowInstanceData.getCurrentStateId());
		Optional<Pair<WFStatement.State, WFStatement.Port>> source = current instanceof WFStatement.State ? Optional.of(Pair.of((WFStatement.State) current, WFStatement.Port.OUT))
				: Optional.empty();
		Optional<Pair<WFStatement.State, WFStatement.Port>> target = flowGraphData.getStateStatementForRefEntityValue(newRefEntityValue).map(state -> Pair.of(state, WFStatement.Port.IN));
		return getNextConnectorToExecute(source, target);
	}

	/**
	 * The connector between the two states: the one the flow draws, or a virtual one for a move
	 * the flow makes on its own; none when either state is missing.
	 */
	protected Optional<WFStatement.Connector> getNextConnectorToExecute(Optional<Pair<WFStatement.State, WFStatement.Port>> sourceStatePortPair,
			Optional<Pair<WFStatement.State, WFStatement.Port>> targetStatePortPair) {
		if (!targetStatePortPair.isPresent()) {
			return Optional.empty();
		}
		WFStatement target = targetStatePortPair.get().getKey();
		if (!sourceStatePortPair.isPresent()) {
			return flowInstanceData.isFlowExecutionJumped() ? Optional.of(new WFStatement.VirtualConnector(null, target)) : Optional.empty();
		}
		WFStatement source = sourceStatePortPair.get().getKey();
		if (flowInstanceData.isFlowExecutionJumped()) {
			return Optional.of(new WFStatement.VirtualConnector(source, target));
		}
		return flowGraphData.getConnectorBetweenStatements(source, target);
	}

	public boolean isExecuteStartAutoTransition() {
		return executeStartAutoTransition;
	}

	public JSONObject getFailureMsg() {
		return failureMsg;
	}
}
