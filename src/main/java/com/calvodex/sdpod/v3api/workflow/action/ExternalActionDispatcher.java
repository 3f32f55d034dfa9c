package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.CustomFunctionScriptExecutor;
import com.calvodex.servicedesk.actionplugin.SDPScriptExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs an external action of a workflow: a script (the command of its file under the executor
 * files), a custom function or a class, given the entity's data as the module's rule util builds
 * it. What the action returns ({"result", "message", "operation": [{"OPERATIONNAME", "INPUT_DATA"},
 * ...]}) is its result; each operation it asks for is run by the dispatcher its name is mapped to
 * in the module's workflow settings ("return_operations"), and their results are kept under
 * RETURN_OPERATION_RESULTS.
 */
public class ExternalActionDispatcher extends AbstractActionDispatcher {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(ExternalActionDispatcher.class.getSimpleName());

	protected ExternalActionExecutorData executorData;

	public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	/**
	 * An action run with the data given (by a custom menu or an action page).
	 */
	public ExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData) {
		super(workFlowExecutionIO, null);
		this.executorData = executorData;
		if (executorData != null && executorData.module != null) {
			this.module = executorData.module;
		}
	}

	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		ExternalActionDetail detail = actionDetail instanceof ExternalActionDetail ? (ExternalActionDetail) actionDetail : null;
		if (executorData == null) {
			if (detail == null) {
				addActionFailure("No external action to run");
				return;
			}
			WorkFlowRuleUtil util = WorkFlowRuleUtil.getInstance(module).orElseThrow(() -> new WorkFlowException("No workflow rule util for " + module));
			executorData = util.getExecutorData(workFlowExecutionIO, bindings, detail, new HashMap());
		}
		WorkFlowConfig.ActionType type = detail != null ? detail.getActionType() : WorkFlowConfig.ActionType.getValueForString(executorData.externalActionType);
		ActionInterface executor;
		if (type == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
			executor = new CustomFunctionScriptExecutor();
		} else if (type == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
			executor = (ActionInterface) Class.forName(executorData.executorClass).getDeclaredConstructor().newInstance();
		} else if (type == WorkFlowConfig.ActionType.WEBHOOK) {
			addActionFailure("Webhooks are sent by the web hook jobs, not by this action");
			return;
		} else {
			executor = new SDPScriptExecutor();
		}
		JSONObject returnJSON = executor.execute(executorData);
		actionResult.actionResultJSON = returnJSON;
		if (returnJSON == null) {
			return;
		}
		JSONObject output = returnJSON.optJSONObject("output") != null ? returnJSON.getJSONObject("output") : returnJSON;
		if ("failure".equalsIgnoreCase(output.optString("result"))) {
			addActionFailure(output.optString("message", null));
		} else if (output.has("message")) {
			actionResult.actionResultMessage = output.optString("message");
		}
		JSONArray operations = output.optJSONArray("operation");
		List<Pair<String, ActionResult>> results = new ArrayList<>();
		for (int i = 0; operations != null && i < operations.length(); i++) {
			JSONObject operation = operations.optJSONObject(i);
			if (operation == null || !operation.has("OPERATIONNAME")) {
				continue;
			}
			String name = operation.getString("OPERATIONNAME");
			ActionResult result;
			try {
				ActionDispatcher dispatcher = executeReturnOperation(bindings, detail == null ? new ExternalActionDetail(module, type, getClass()) : detail, executorData, returnJSON, operation, name);
				result = dispatcher instanceof AbstractActionDispatcher ? ((AbstractActionDispatcher) dispatcher).getActionResult()
						: new ActionResult(dispatcher == null, dispatcher == null ? "Operation " + name + " is not supported" : null);
			} catch (Exception e) {
				WF_LOGGER.logSevere("Return operation " + name + " of " + module + " failed", e);
				result = new ActionResult(true, e.getMessage());
				result.additionalInfo.put("RETURN_OPERATION_EXCEPTION", e);
			}
			results.add(Pair.of(name, result));
		}
		actionResult.additionalInfo.put("RETURN_OPERATION_RESULTS", results);
	}

	/**
	 * Runs one operation the action returned, by the dispatcher mapped to its name (a class with a
	 * (run, module, operation) constructor); null when no dispatcher is mapped to it.
	 */
	protected ActionDispatcher executeReturnOperation(EntityDOHolder bindings, ExternalActionDetail externalActionDetail, ExternalActionExecutorData executorData, JSONObject returnJSON,
			JSONObject inputOperationJSON, String returnOperationName) throws Exception {
		String className = externalActionDetail.returnOperationToActionDispatcherClassJSON.optString(returnOperationName.toLowerCase(), null);
		if (className == null) {
			WF_LOGGER.log(Level.INFO, "No dispatcher for the return operation {0} of {1}", new Object[]{returnOperationName, module});
			return null;
		}
		ActionDispatcher dispatcher = (ActionDispatcher) Class.forName(className).getConstructor(WorkFlowExecutionIO.class, String.class, JSONObject.class)
				.newInstance(workFlowExecutionIO.orElse(null), module, inputOperationJSON);
		dispatcher.fire(bindings);
		return dispatcher;
	}

	/**
	 * An external action: its kind (SCRIPT, CUSTOM_FUNCTION, EXECUTE_CLASS, WEBHOOK), what it runs
	 * (the script file, the custom function, the class), and the dispatchers of the operations it
	 * may return (by their names in lower case).
	 */
	public static class ExternalActionDetail extends AbstractActionDetail<ExternalActionDetail> {

		public String scriptName;
		public Long customFunctionID;
		public String executorClass;
		public Long webhookID;
		public Long externalActionID;
		public JSONObject returnOperationToActionDispatcherClassJSON = new JSONObject();

		public ExternalActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
			super(module, actionType, actionDispatcherClass);
		}

		@Override
		public ExternalActionDetail markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}
	}
}
