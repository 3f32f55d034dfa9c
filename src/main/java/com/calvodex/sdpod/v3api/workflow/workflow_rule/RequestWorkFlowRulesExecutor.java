/*
 * Runs request workflow rules. When a business-rule run ends with a template-changed or
 * site-changed WorkFlowException, it restarts pre-DB execution with a fresh executor over the same
 * shared workFlowExecutionIO.
 */
package com.calvodex.sdpod.v3api.workflow.workflow_rule;

import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.RequestWorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.event.WorkFlowEvent;
import com.calvodex.sdpod.v3api.workflow.rule.WorkFlowRuleList;

import java.util.List;
import java.util.Optional;

public class RequestWorkFlowRulesExecutor extends WorkFlowRulesExecutor {

	public RequestWorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO,
			WorkFlowRuleList.WorkFlowRuleListDetail workflowRulesExecutorDetail) throws Exception {
		super(workFlowExecutionIO, workflowRulesExecutorDetail);
	}

	public RequestWorkFlowRulesExecutor(WorkFlowExecutionIO workFlowExecutionIO) throws Exception {

		super(workFlowExecutionIO);
	}

	@Override
	public void executePreDBFlows() throws Exception {
		try {
		super.executePreDBFlows();
		} catch(WorkFlowException wfe) {
			// On a template change, EDITED is swapped for CREATED in the shared event list before
			// rerunning, so the new executor sees a created event.
			if (workFlowType != null && workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES && "template_changed_in_br".equals(wfe.getMessage())) {
				Optional<List<WorkFlowEvent>> workFlowEvents = workFlowExecutionIO.getCurrentWorkFlowEvents();
				if (workFlowEvents.isPresent() && workFlowEvents.get().contains(RequestWorkFlowEvent.EDITED)) {
					workFlowEvents.get().remove(RequestWorkFlowEvent.EDITED);
					workFlowEvents.get().add(RequestWorkFlowEvent.CREATED);
				}
				// The fresh executor reads the updated events from the same IO object, and it
				// applies this same recovery if its own run throws these messages.
				RequestWorkFlowRulesExecutor wfExecutor = new RequestWorkFlowRulesExecutor(workFlowExecutionIO);
				wfExecutor.executePreDBFlows();
			} else if (workFlowType != null && workFlowType == WorkFlowConfig.WorkFlowType.BUSINESS_RULES && "site_changed_in_br".equals(wfe.getMessage())) {
				RequestWorkFlowRulesExecutor wfExecutor = new RequestWorkFlowRulesExecutor(workFlowExecutionIO);
				wfExecutor.executePreDBFlows();
			} else {
				// Other workflow types and messages are rethrown unchanged.
				throw wfe;
			}
		}
	}
}
