package com.calvodex.sdpod.v3api.workflow.flow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Optional;

/**
 * An entity's way along its flow (a Flow_Instance row): the flow, the entity, and the statement it
 * rests at; a new one rests at the flow's start until it is written. A move that the flow makes on
 * its own (not along a connector an entity's change takes) is marked as jumped.
 */
public class FlowInstanceData {

	private Long instanceId;
	private final Long workFlowId;
	private final String module;
	private Long entityId;
	private Long currentStateId;
	private boolean flowExecutionJumped;
	private FlowGraphData flowGraphData;

	public FlowInstanceData(Long workFlowId, String module, Long entityId, Long currentStateId) {
		this.workFlowId = workFlowId;
		this.module = module;
		this.entityId = entityId;
		this.currentStateId = currentStateId;
	}

	/**
	 * The way of an entity of the module along its flow; empty when it follows none yet.
	 */
	public static Optional<FlowInstanceData> getFlowInstance(String module, Long entityId) throws Exception {
		if (entityId == null) {
			return Optional.empty();
		}
		Criteria criteria = new Criteria(Column.getColumn("Flow_Instance", "MODULE"), module, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Flow_Instance", "ENTITYID"), entityId, QueryConstants.EQUAL));
		return of(DataAccessUtil.getInstance().get("Flow_Instance", criteria));
	}

	/**
	 * The way of that id; empty when there is none.
	 */
	public static Optional<FlowInstanceData> getFlowInstance(Long instanceId) throws Exception {
		return of(DataAccessUtil.getInstance().get("Flow_Instance", new Criteria(Column.getColumn("Flow_Instance", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL)));
	}

	private static Optional<FlowInstanceData> of(DataObject dobj) throws Exception {
		if (!dobj.containsTable("Flow_Instance")) {
			return Optional.empty();
		}
		Row row = dobj.getFirstRow("Flow_Instance");
		FlowInstanceData data = new FlowInstanceData(row.getLong("WORKFLOWID"), row.getString("MODULE"), row.getLong("ENTITYID"), row.getLong("CURRENT_STATEMENT_ID"));
		data.instanceId = row.getLong("INSTANCE_ID");
		return Optional.of(data);
	}

	/**
	 * Writes the way: added the first time, else its statement.
	 */
	public void save() throws Exception {
		DataAccessUtil access = DataAccessUtil.getInstance();
		if (instanceId == null) {
			DataObject dobj = access.constructDataObject();
			Row row = new Row("Flow_Instance");
			row.set("WORKFLOWID", workFlowId);
			row.set("MODULE", module);
			row.set("ENTITYID", entityId);
			row.set("CURRENT_STATEMENT_ID", currentStateId);
			row.set("UPDATEDTIME", System.currentTimeMillis());
			dobj.addRow(row);
			access.add(dobj);
			instanceId = row.getLong("INSTANCE_ID");
			return;
		}
		DataObject dobj = access.get("Flow_Instance", new Criteria(Column.getColumn("Flow_Instance", "INSTANCE_ID"), instanceId, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("Flow_Instance");
		row.set("CURRENT_STATEMENT_ID", currentStateId);
		row.set("UPDATEDTIME", System.currentTimeMillis());
		dobj.updateRow(row);
		access.update(dobj);
	}

	/**
	 * The flow as it is stored (read once).
	 */
	public FlowGraphData getFlowGraphData() throws Exception {
		if (flowGraphData == null) {
			flowGraphData = FlowGraphData.getFlowGraphData(workFlowId);
		}
		return flowGraphData;
	}

	public Long getInstanceId() {
		return instanceId;
	}

	public Long getWorkFlowId() {
		return workFlowId;
	}

	public String getModule() {
		return module;
	}

	public Long getEntityId() {
		return entityId;
	}

	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	public Long getCurrentStateId() {
		return currentStateId;
	}

	public void setCurrentStateId(Long currentStateId) {
		this.currentStateId = currentStateId;
	}

	public boolean isFlowExecutionJumped() {
		return flowExecutionJumped;
	}

	public void setFlowExecutionJumped(boolean flowExecutionJumped) {
		this.flowExecutionJumped = flowExecutionJumped;
	}
}
