package com.calvodex.sdpod.v3api.utils;

import com.calvodex.servicedesk.change.ChangeAdminUtil;

/**
 * The workflows of changes: their stages and statuses are those of change administration
 * (ChangeAdminUtil). The release module's util extends it.
 */
public class ChangeWorkflowUtil extends WorkflowUtil {

	protected ChangeWorkflowUtil(String module) {
		super(module);
	}

	private static class InstanceHolder {
		static final ChangeWorkflowUtil INSTANCE = new ChangeWorkflowUtil("change");
	}

	public static WorkflowUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public Long getStageId(String name) throws Exception {
		return ChangeAdminUtil.getInstance().getStageId(name);
	}

	@Override
	public Long getStatusId(String stageName, String statusName) throws Exception {
		return ChangeAdminUtil.getInstance().getStatusId(getStageId(stageName), statusName);
	}
}
