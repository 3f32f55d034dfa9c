/*
 * Runs problem custom-trigger workflows when a record under a problem changes. For requests that
 * are not sub-requests and have a parent entity, beforeDBEvent loads the parent problem through
 * its handler and keeps it on the request as oldProblemBean. afterDBEvent loads the problem again
 * and passes both copies to the post-DB workflow as an update. beforeDBEvent must run first so
 * that the old copy exists.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.ProblemWorkFlowRuleUtil;

import java.util.logging.Logger;

public class ProblemSubEntityWorkFlowListener implements EntityListener {
	private static Logger logger = Logger.getLogger(ProblemSubEntityWorkFlowListener.class.getName());

	public void beforeDBEvent(EntityEvent event) throws Exception {
		if (!event.request.isSubRequest() && event.request.navigationInfo.getParentEntity() != null) {
			PreDefaultEntityHandler parentEntityHandler = (PreDefaultEntityHandler) event.request.navigationInfo.getParentEntity().getHandlerInstance();
			EntityBeanObject oldProblemBean = parentEntityHandler.get(event.request.navigationInfo.getParentId());
			// Kept on the shared request so afterDBEvent can compare it with the problem as it
			// stands after the save.
			event.request.setTransientValue("oldProblemBean", oldProblemBean);
		}
	}

	public void afterDBEvent(EntityEvent event) throws Exception {
		if (!event.request.isSubRequest() && event.request.navigationInfo.getParentEntity() != null) {
			EntityBeanObject newProblemBean = ((PreDefaultEntityHandler) event.request.navigationInfo.getParentEntity().getHandlerInstance())
				.get(event.request.navigationInfo.getParentId());
			// Null if beforeDBEvent did not store a copy for this request.
			EntityBeanObject oldProblemBean = (EntityBeanObject) event.request.getTransientValue("oldProblemBean");
			ProblemWorkFlowRuleUtil workflowRuleUtil = ProblemWorkFlowRuleUtil.getInstance();
			EntityOperation oldEntityOperation = event.request.operation;
			try { //Run the workflow as an update of the parent problem, then restore the original operation
				// The operation on the shared request is switched for the call. The finally block
				// restores the original value even when the workflow throws, so later code sees
				// the real operation.
				event.request.operation = EntityOperation.UPDATE;
				workflowRuleUtil.invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newProblemBean,
					oldProblemBean, EntityOperation.UPDATE, null);
			} finally {
				event.request.operation = oldEntityOperation;
			}
		}
	}
}
