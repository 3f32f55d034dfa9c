/*
 * Dispatches external actions for requests, adding two request-specific steps to the parent flow.
 * For custom-menu workflows, firing first records action history and switches the invoking user to
 * the system user before the parent runs. When a script returns an operation, a request-specific
 * dispatcher class is looked up by the lowercased operation name and built reflectively; anything
 * not handled there falls back to the parent's handling.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;

import org.json.JSONObject;

public class RequestExternalActionDispatcher extends ExternalActionDispatcher
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestExternalActionDispatcher.class.getSimpleName());
	public RequestExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) 
	{
		super(workFlowExecutionIO, actionDetail);
	}
	
	public RequestExternalActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData executorData) {
		super(workFlowExecutionIO, executorData);
	}
	
	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception 
	{
		if (WorkFlowConfig.WorkFlowType.CUSTOM_MENU.equals(workFlowType)) {
			handleActionHistory(bindings, operationDetail);
			// Set before super.fireAction so later steps that read workFlowInvokerUserID from the
			// shared IO object, such as the note dispatcher's API call, run as the system user.
			this.workFlowExecutionIO.get().workFlowInvokerUserID = ServiceDeskUtil.getInstance().getSystemUser();
		}
		super.fireAction(bindings);
	}
	
	@Override
	protected ActionDispatcher executeReturnOperation(EntityDOHolder bindings, ExternalActionDetail externalActionDetail, ExternalActionExecutorData executorData, JSONObject returnJSON,JSONObject inputOperationJSON, String returnOperationName) throws Exception {
		try {
			// Mapping keys are looked up in lowercase, so the operation name matches whatever case
			// the script used.
			if (externalActionDetail.returnOperationToActionDispatcherClassJSON
					.has(returnOperationName.toLowerCase())) {

				Class<ActionDispatcher> actionDispatcherClass = (Class<ActionDispatcher>) Class
						.forName(externalActionDetail.returnOperationToActionDispatcherClassJSON
								.getString(returnOperationName.toLowerCase()));
				// These return operations might also include normal 
				// field update operations that don't have request specific return operations
				if (inputOperationJSON.has("INPUT_DATA") && RequestWorkFlowRuleUtil.getInstance().isRequestSpecificReturnActions(returnOperationName)) {
					// The mapped class must offer a (WorkFlowExecutionIO, String, JSONObject,
					// ExternalActionExecutorData) constructor; otherwise NoSuchMethodException is
					// logged and null is returned, with no fallback to the parent.
					ActionDispatcher action = actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class,
							String.class, JSONObject.class, ExternalActionExecutorData.class).newInstance(
									this.workFlowExecutionIO.get(), this.module, inputOperationJSON, executorData);
					action.fire(bindings);
					return action;
				}
			}
		} catch (NoSuchMethodException nmse) {
			WF_LOGGER.logSevere("NoSuchMethodException occured while handling script operation for JSON : "
					+ inputOperationJSON + ". Action detail : " + actionDetail, nmse);
			return null;
		}
		// Reached when no mapping exists, INPUT_DATA is missing or the operation is not
		// request-specific.
		return super.executeReturnOperation(bindings, externalActionDetail, executorData, returnJSON, inputOperationJSON, returnOperationName);
	}
}
