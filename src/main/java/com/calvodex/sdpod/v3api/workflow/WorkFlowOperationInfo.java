package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operations a workflow run applies, each as a stack from the workflow down to the action
 * (rule group, rule, action); the stack of the one going on; the API operation and internal
 * event that set the run off. It passes to scheduled jobs as JSON.
 */
public class WorkFlowOperationInfo {

	private final List<Stack<OperationDetail>> appliedWorkFlowOperations = new ArrayList<>();
	private final Stack<OperationDetail> onGoingWorkFlowOperationStack = new Stack<>();
	private String apiConvenienceOperationName;
	private Optional<EntityInternalEvent> entityInternalEvent = Optional.empty();
	private JSONObject workFlowAdditionalInfo = new JSONObject();

	public WorkFlowOperationInfo() {
	}

	/**
	 * The info as toJSON wrote it.
	 */
	public WorkFlowOperationInfo(JSONObject json) {
		this.apiConvenienceOperationName = json.optString("api_convenience_operation", null);
		JSONObject event = json.optJSONObject("entity_internal_event");
		if (event != null) {
			entityInternalEvent = Optional.of(EntityInternalEvent.getEntityInternalEventObject(event.optString("event", null), event.optString("i18n_key", null), event.optString("params", null)));
		}
		JSONObject additional = json.has("additional_info") ? json.optJSONObject("additional_info") : json.optJSONObject("workFlowAdditionalInfo");
		if (additional != null) {
			workFlowAdditionalInfo = additional;
		}
		JSONArray onGoing = json.optJSONArray("onGoingWorkFlowOperationStack");
		if (onGoing != null) {
			for (int i = 0; i < onGoing.length(); i++) {
				onGoingWorkFlowOperationStack.push(OperationDetail.fromJSON(onGoing.getJSONObject(i)));
			}
		}
		JSONArray applied = json.optJSONArray("applied_operations");
		if (applied != null) {
			for (int i = 0; i < applied.length(); i++) {
				Stack<OperationDetail> stack = new Stack<>();
				JSONArray details = applied.getJSONArray(i);
				for (int j = 0; j < details.length(); j++) {
					stack.push(OperationDetail.fromJSON(details.getJSONObject(j)));
				}
				appliedWorkFlowOperations.add(stack);
			}
		}
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.putOpt("api_convenience_operation", apiConvenienceOperationName);
		entityInternalEvent.ifPresent(event -> json.put("entity_internal_event",
				new JSONObject().put("event", event.getEntityInternalEventAsString()).putOpt("i18n_key", event.getI18NKeyForOperationDescription()).putOpt("params", event.getParamsForOperationDescription())));
		json.put("additional_info", workFlowAdditionalInfo);
		JSONArray applied = new JSONArray();
		for (Stack<OperationDetail> stack : appliedWorkFlowOperations) {
			JSONArray details = new JSONArray();
			for (OperationDetail detail : stack) {
				details.put(detail.toJSON());
			}
			applied.put(details);
		}
		json.put("applied_operations", applied);
		JSONArray onGoing = new JSONArray();
		for (OperationDetail detail : onGoingWorkFlowOperationStack) {
			onGoing.put(detail.toJSON());
		}
		json.put("onGoingWorkFlowOperationStack", onGoing);
		return json;
	}

	public String getAPIConvenienceOperationName() {
		return apiConvenienceOperationName;
	}

	public void setAPIConvenienceOperationName(String apiConvenienceOperationName) {
		this.apiConvenienceOperationName = apiConvenienceOperationName;
	}

	public Optional<EntityInternalEvent> getEntityInternalEvent() {
		return entityInternalEvent;
	}

	public void setEntityInternalEvent(EntityInternalEvent event) {
		this.entityInternalEvent = Optional.ofNullable(event);
	}

	public JSONObject getWorkFlowAdditionalInfo() {
		return workFlowAdditionalInfo;
	}

	public Stack<OperationDetail> getOnGoingWorkFlowOperationStack() {
		return onGoingWorkFlowOperationStack;
	}

	/**
	 * Begins an operation (within the one going on).
	 */
	public void pushOperation(OperationDetail detail) {
		onGoingWorkFlowOperationStack.push(detail);
	}

	/**
	 * Ends the innermost operation going on; an action's stack is kept as applied.
	 */
	public void popOperation(boolean applied) {
		if (applied) {
			Stack<OperationDetail> copy = new Stack<>();
			copy.addAll(onGoingWorkFlowOperationStack);
			appliedWorkFlowOperations.add(copy);
		}
		if (!onGoingWorkFlowOperationStack.isEmpty()) {
			onGoingWorkFlowOperationStack.pop();
		}
	}

	public Iterator<Stack<OperationDetail>> getAppliedWorkFlowOperationsIterator() {
		return appliedWorkFlowOperations.iterator();
	}

	/**
	 * One operation of a run: its workflow type, kind (the action type's name, or RULE and
	 * RULE_LIST), name, identifier and result.
	 */
	public static class OperationDetail {

		private final WorkFlowConfig.WorkFlowType workFlowType;
		private final String operationType;
		private final String operationName;
		private final Long operationIdentifier;
		private ActionResult operationResult;

		public OperationDetail(WorkFlowConfig.WorkFlowType workFlowType, String operationType, String operationName, Long operationIdentifier) {
			this.workFlowType = workFlowType;
			this.operationType = operationType;
			this.operationName = operationName;
			this.operationIdentifier = operationIdentifier;
		}

		static OperationDetail fromJSON(JSONObject json) {
			String type = json.optString("workflow_type", null);
			OperationDetail detail = new OperationDetail(type == null ? null : WorkFlowConfig.WorkFlowType.valueOf(type), json.optString("operation_type", null),
					json.optString("operation_name", null), json.has("operation_identifier") ? json.getLong("operation_identifier") : null);
			JSONObject result = json.optJSONObject("operation_result");
			if (result != null) {
				detail.operationResult = new ActionResult(result.optBoolean("failed"), result.optString("message", null));
			}
			return detail;
		}

		JSONObject toJSON() {
			return new JSONObject().putOpt("workflow_type", workFlowType == null ? null : workFlowType.name()).putOpt("operation_type", operationType)
					.putOpt("operation_name", operationName).putOpt("operation_identifier", operationIdentifier)
					.putOpt("operation_result", operationResult == null ? null : new JSONObject().put("failed", operationResult.isActionFailed).putOpt("message", operationResult.actionResultMessage));
		}

		public WorkFlowConfig.WorkFlowType getWorkFlowType() {
			return workFlowType;
		}

		public String getOperationType() {
			return operationType;
		}

		public String getOperationName() {
			return operationName;
		}

		public Long getOperationIdentifier() {
			return operationIdentifier;
		}

		/**
		 * What the operation did; an operation not yet run (a rule, a group) reads as done.
		 */
		public ActionResult getOperationResult() {
			if (operationResult == null) {
				operationResult = new ActionResult();
			}
			return operationResult;
		}

		public void setOperationResult(ActionResult operationResult) {
			this.operationResult = operationResult;
		}
	}
}
