package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;

/**
 * The change module's listener of the multi-level approvals (MultiLevelApprovalUtil loads it by
 * name); the change's notifications read the change through it.
 */
public class ChangeApprovalListener extends MLAModuleListener {

	private static ChangeApprovalListener changeApprovalListener = null;

	private ChangeApprovalListener() {

	}

	public static ChangeApprovalListener getInstance() {
		if (changeApprovalListener == null) {
			changeApprovalListener = new ChangeApprovalListener();
		}
		return changeApprovalListener;
	}

	/**
	 * The change with its site's rows; null when it cannot be read.
	 */
	public DataObject getChangeDOWithSiteRule(String changeId) {
		return ChangeManagementUtil.getInstance().getChangeDOWithSiteRule(changeId);
	}

	public String getApprovalReplyInfo() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("Approval_Change", "ApprovalEmailReplyAction");
	}
}
