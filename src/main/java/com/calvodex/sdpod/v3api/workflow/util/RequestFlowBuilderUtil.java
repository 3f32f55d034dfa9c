package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.workflow.flow.FlowGraphData;
import com.calvodex.sdpod.v3api.workflow.flow.FlowInstanceData;
import com.calvodex.sdpod.v3api.workflow.flow.WFStatement;

import java.util.Optional;

import org.json.JSONObject;

/**
 * The request's flow builder util (named for "request" under the registry's "flow_builder_utils").
 */
public class RequestFlowBuilderUtil extends FlowBuilderUtil {

	protected RequestFlowBuilderUtil() {
	}

	public static RequestFlowBuilderUtil getInstance() {
		return (RequestFlowBuilderUtil) FlowBuilderUtil.getInstance("request").get();
	}

	/**
	 * Where the flow of a request (live or archived: an archived request keeps its id) has brought
	 * it: the flow, the state it rests at and when it moved there. Null when it follows no flow.
	 */
	public APIResult getWorkflowExecutionInfo(APIRequest apiRequest) throws Exception {
		Optional<FlowInstanceData> instance = FlowInstanceData.getFlowInstance(module, apiRequest.entityId);
		if (!instance.isPresent()) {
			return null;
		}
		DataObject flow = DataAccess.get("Flow_Builder", new Criteria(Column.getColumn("Flow_Builder", "ID"), instance.get().getWorkFlowId(), QueryConstants.EQUAL));
		JSONObject workflow = new JSONObject().put("id", instance.get().getWorkFlowId());
		if (!flow.isEmpty()) {
			workflow.put("name", flow.getFirstValue("Flow_Builder", "NAME"));
		}
		DataObject instanceDO = DataAccess.get("Flow_Instance", new Criteria(Column.getColumn("Flow_Instance", "INSTANCE_ID"), instance.get().getInstanceId(), QueryConstants.EQUAL));
		JSONObject info = new JSONObject().put("workflow", workflow)
				.put("current_node", new JSONObject().put("id", instance.get().getCurrentStateId()))
				.put("updated_time", instanceDO.isEmpty() ? JSONObject.NULL : instanceDO.getFirstValue("Flow_Instance", "UPDATEDTIME"));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("workflow_execution_info");
		er.setData(info);
		return new APIResult(er);
	}

	/**
	 * The status a closed request of the flow is reopened to: the first state that a connector
	 * leads to from the state of its status; null when none does.
	 */
	public Long getNextResumeNodeEntityID(Long statusId, WorkOrder woBean, Long workFlowId) throws Exception {
		FlowGraphData graph = FlowGraphData.getFlowGraphData(workFlowId);
		Optional<WFStatement.State> closed = graph.getStateStatementForRefEntityValue(statusId);
		if (closed.isPresent()) {
			for (WFStatement.Connector connector : graph.getOutgoingConnectors(closed.get())) {
				if (connector.getTarget() instanceof WFStatement.State && ((WFStatement.State) connector.getTarget()).getRefEntityValue() != null) {
					return ((WFStatement.State) connector.getTarget()).getRefEntityValue();
				}
			}
		}
		return null;
	}
}
