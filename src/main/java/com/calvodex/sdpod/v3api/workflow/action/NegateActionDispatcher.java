package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowException;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.logging.Level;

import org.json.JSONArray;

/**
 * Refuses the change that set the workflow off: the call fails (4002) with the action's reason,
 * which the history records.
 */
public class NegateActionDispatcher extends AbstractActionDispatcher {

	private static final WFLogger WF_LOGGER = WFLogger.getLogger(NegateActionDispatcher.class.getSimpleName());

	public NegateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
		super(workFlowExecutionIO, actionDetail);
	}

	@Override
	protected void fireAction(EntityDOHolder bindings) throws Exception {
		NegateActionDetail detail = (NegateActionDetail) actionDetail;
		String reason = detail.getNegateReasonI18NStr() == null ? "Denied by a workflow rule" : detail.getNegateReasonI18NStr();
		WF_LOGGER.log(Level.INFO, "The change of {0} is refused: {1}", new Object[]{module, reason});
		addActionFailure(reason);
		throw new SDPAPIException(reason, 4002);
	}

	/**
	 * The reason a negate action refuses with: a text or message key and its parameters.
	 */
	public static class NegateActionDetail extends AbstractActionDetail<NegateActionDetail> {

		private String negateReasonI18NStr;
		private JSONArray negateReasonParams;

		public NegateActionDetail(String module, Class actionDispatcherClass) {
			super(module, WorkFlowConfig.ActionType.NEGATE, actionDispatcherClass);
		}

		public NegateActionDetail setNegateReason(String negateReasonI18NStr, JSONArray negateReasonParams) throws WorkFlowException {
			checkAndThrowReadOnlyError();
			this.negateReasonI18NStr = negateReasonI18NStr;
			this.negateReasonParams = negateReasonParams;
			return this;
		}

		public String getNegateReasonI18NStr() {
			return negateReasonI18NStr;
		}

		public JSONArray getNegateReasonParams() {
			return negateReasonParams;
		}

		@Override
		public NegateActionDetail markAsReadOnly(boolean readOnly) {
			this.readOnly = readOnly;
			return this;
		}
	}
}
