package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

/**
 * An action of a workflow with the module it runs on and the dispatcher class that runs it. Once
 * marked read-only (when its rule is cached) its setters refuse changes.
 */
public abstract class AbstractActionDetail<T extends AbstractActionDetail<T>> implements ActionDetail {

	protected final String module;
	protected final WorkFlowConfig.ActionType actionType;
	protected final Class actionDispatcherClass;
	protected boolean readOnly;

	protected AbstractActionDetail(String module, WorkFlowConfig.ActionType actionType, Class actionDispatcherClass) {
		this.module = module;
		this.actionType = actionType;
		this.actionDispatcherClass = actionDispatcherClass;
	}

	@Override
	public WorkFlowConfig.ActionType getActionType() {
		return actionType;
	}

	public String getModule() {
		return module;
	}

	public Class getActionDispatcherClass() {
		return actionDispatcherClass;
	}

	public abstract T markAsReadOnly(boolean readOnly);

	protected void checkAndThrowReadOnlyError() throws WorkFlowException {
		if (readOnly) {
			throw new WorkFlowException("Action detail of " + actionType + " is read only");
		}
	}

	/**
	 * Runs the action through its dispatcher (made with the run and this detail) on the run's
	 * entity; the dispatcher is returned for its result.
	 */
	public ActionDispatcher fire(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
		ActionDispatcher dispatcher = (ActionDispatcher) actionDispatcherClass.getConstructor(WorkFlowExecutionIO.class, ActionDetail.class).newInstance(workFlowExecutionIO, this);
		dispatcher.fire(workFlowExecutionIO.bindings);
		return dispatcher;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + module + ", " + actionType + "]";
	}
}
