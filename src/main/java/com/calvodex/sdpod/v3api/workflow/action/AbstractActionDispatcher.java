package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

/**
 * The base of a workflow action's dispatcher: it knows the run (its workflow type, module,
 * operation and events), runs the action (fireAction) on the entity's data, gathers its result and
 * hands it to the run's history. A failing action is recorded and does not stop the run, except a
 * refusal (SDPAPIException) or a stop of the workflow (WorkFlowException).
 */
public abstract class AbstractActionDispatcher implements ActionDispatcher {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(AbstractActionDispatcher.class.getSimpleName());

	protected Optional<WorkFlowExecutionIO> workFlowExecutionIO = Optional.empty();
	protected ActionDetail actionDetail;
	protected WorkFlowConfig.WorkFlowType workFlowType;
	protected String module;
	protected EntityOperation entityOperation;
	protected Optional<List<WorkFlowEvent>> workFlowEvents = Optional.empty();
	protected Optional<WorkFlowOperationInfo.OperationDetail> operationDetail = Optional.empty();
	protected EntityDOHolder entityDOHolder;
	protected final ActionResult actionResult = new ActionResult();

	protected AbstractActionDispatcher() {
	}

	public AbstractActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		this.workFlowExecutionIO = Optional.ofNullable(workFlowExecutionIO);
		this.actionDetail = actionDetail;
		if (actionDetail instanceof AbstractActionDetail) {
			this.module = ((AbstractActionDetail) actionDetail).getModule();
		}
		if (workFlowExecutionIO != null) {
			if (this.module == null) {
				this.module = workFlowExecutionIO.baseEntityName;
			}
			this.workFlowType = workFlowExecutionIO.workFlowType;
			this.entityOperation = workFlowExecutionIO.entityOperation;
			this.workFlowEvents = workFlowExecutionIO.getCurrentWorkFlowEvents();
			this.operationDetail = workFlowExecutionIO.getWorkFlowOperationInfo().filter(info -> !info.getOnGoingWorkFlowOperationStack().isEmpty())
					.map(info -> info.getOnGoingWorkFlowOperationStack().peek());
		}
	}

	@Override
	public void fire(EntityDOHolder bindings) throws Exception {
		this.entityDOHolder = bindings;
		try {
			fireAction(bindings);
		} catch (SDPAPIException | WorkFlowException e) {
			throw e;
		} catch (Exception e) {
			WF_LOGGER.logSevere("Action " + actionDetail + " of " + module + " failed", e);
			addActionFailure(e.getMessage() == null ? e.toString() : e.getMessage());
		} finally {
			operationDetail.ifPresent(detail -> detail.setOperationResult(actionResult));
			handleActionHistory(bindings, operationDetail);
		}
	}

	/**
	 * What the action does to the entity.
	 */
	protected abstract void fireAction(EntityDOHolder bindings) throws Exception;

	/**
	 * Marks the action failed; its messages are joined.
	 */
	protected void addActionFailure(String message) {
		actionResult.isActionFailed = true;
		if (message != null) {
			actionResult.actionResultMessage = actionResult.actionResultMessage == null ? message : actionResult.actionResultMessage + "\n" + message;
		}
		WF_LOGGER.log(Level.INFO, "Action of {0} failed: {1}", new Object[]{module, message});
	}

	public ActionResult getActionResult() {
		return actionResult;
	}

	/**
	 * Hands the action's result to the run's history.
	 */
	protected void handleActionHistory(EntityDOHolder bindings, Optional<WorkFlowOperationInfo.OperationDetail> operationDetail) {
		if (!workFlowExecutionIO.isPresent() || !workFlowExecutionIO.get().getWorkFlowHistory().isPresent()) {
			return;
		}
		WorkFlowExecutionIO io = workFlowExecutionIO.get();
		Long entityID = io.baseEntityID;
		if (entityID == null && bindings != null && bindings.getNewEntityObject() != null) {
			EntityBeanObject bean = bindings.getNewEntityObject();
			entityID = bean.getId();
		}
		io.getWorkFlowHistory().get().handleHistoryForAction(entityID, actionDetail, io.persistHistory, actionResult, workFlowExecutionIO, operationDetail);
	}
}
