package com.calvodex.sdpod.v3api.workflow.util;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;

import java.util.Optional;

/**
 * The history a workflow's run writes for its entity.
 */
public interface WorkFlowHistory {

	/**
	 * Writes the history of a run: the rules it applied (its operation info) and the entries
	 * gathered during it.
	 */
	void handleHistoryForWorkFlow(WorkFlowExecutionIO workFlowExecutionIO, WorkFlowOperationInfo workFlowOperationInfo);

	/**
	 * Writes the history entries gathered during the run.
	 */
	default void persistAccumulatedHistoryEntries(WorkFlowExecutionIO workFlowExecutionIO) {
		handleHistoryForWorkFlow(workFlowExecutionIO, workFlowExecutionIO.getWorkFlowOperationInfo().orElse(new WorkFlowOperationInfo()));
	}

	/**
	 * Gathers (or, with persistHistory, writes) the history of one action of the run.
	 */
	void handleHistoryForAction(Long entityID, ActionDetail actionDetail, boolean persistHistory, ActionResult actionResult, Optional<WorkFlowExecutionIO> workFlowExecutionIO,
			Optional<WorkFlowOperationInfo.OperationDetail> workFlowOperationDetail);
}
