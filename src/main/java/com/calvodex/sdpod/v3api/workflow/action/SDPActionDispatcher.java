package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runs an operation of the product as a workflow action (an SDP action): "add_<entity>" adds an
 * entity with the action's input, made by the workflow's user, with the transient values the
 * module's rule util gives it.
 */
public class SDPActionDispatcher extends AbstractActionDispatcher {

	public SDPActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		SDPInvokeActionDetail detail = (SDPInvokeActionDetail) actionDetail;
		String operation = detail.getOperationName();
		if (operation == null || !operation.startsWith("add_")) {
			addActionFailure("Operation " + operation + " is not supported");
			return;
		}
		Entity target = Entity.getByName(operation.substring("add_".length()));
		if (target == null) {
			throw new WorkFlowException("No entity for the operation " + operation);
		}
		HashMap transientMap = new HashMap();
		WorkFlowRuleUtil.getInstance(module).ifPresent(util -> util.setModuleTransient(transientMap, detail));
		InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(target, detail.getInputData())
				.setUserId(workFlowExecutionIO.map(io -> io.workFlowInvokerUserID).orElse(null)).setTransientObj(transientMap).buildAndInvoke();
		actionResult.actionResultJSON = result.getResultJSON();
		if (!result.isAPICallSuccessfull()) {
			addActionFailure(WorkFlowRuleUtil.getFailureMessageObjectFromAPIRequest(result.getApiRequest()).optString("message", "operation failed"));
		}
	}

	/**
	 * An SDP action: the operation (add_request, ...) and its input.
	 */
	public static class SDPInvokeActionDetail extends AbstractActionDetail<SDPInvokeActionDetail> {

		private String operationName;
		private JSONObject inputData = new JSONObject();

		public SDPInvokeActionDetail(String module, Class actionDispatcherClass) {
			super(module, WorkFlowConfig.ActionType.SDP_ACTION, actionDispatcherClass);
		}

		public SDPInvokeActionDetail setOperation(String operationName, JSONObject inputData) throws WorkFlowException {
			checkAndThrowReadOnlyError();
			this.operationName = operationName;
			this.inputData = inputData == null ? new JSONObject() : inputData;
			return this;
		}

		public String getOperationName() {
			return operationName;
		}

		public JSONObject getInputData() {
			return inputData;
		}

		@Override
		public SDPInvokeActionDetail markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}
	}
}
