package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The backup approvers (ApprovalNotificationJobExecutor's BackUp_Approver_Config jobs): a user's
 * pending approvals move to the backup approver of his BackUp_Approver_Config row, the original
 * approver kept in ApprovalDetails.OBO_APPROVERID, and come back when the backup is cancelled.
 */
public class BackupApproverUtil
{
	private static BackupApproverUtil backupApproverUtil = null;
	private static final Logger LOGGER = Logger.getLogger(BackupApproverUtil.class.getName());

	public static BackupApproverUtil getInstance() throws Exception
	{
		if (backupApproverUtil == null)
		{
			backupApproverUtil = new BackupApproverUtil();
		}
		return backupApproverUtil;
	}

	/**
	 * Moves the user's pending approvals to the backup approver of the config once the backup
	 * has begun: from, its start in milliseconds, is not after now.
	 */
	public void movePendingIfRequired(Long configId, Long userId, Long from) throws Exception
	{
		if (from != null && from > System.currentTimeMillis())
		{
			return;
		}
		DataObject config = ResourcesUtil.getInstance().get("BackUp_Approver_Config", new Criteria(Column.getColumn("BackUp_Approver_Config", "CONFIGID"), configId, QueryConstants.EQUAL));
		if (!config.containsTable("BackUp_Approver_Config"))
		{
			LOGGER.log(Level.INFO, "No backup approver config {0}", configId);
			return;
		}
		Long backupUserId = (Long) config.getFirstValue("BackUp_Approver_Config", "BACKUP_APPROVER");
		movePending(userId, null, backupUserId, userId);
	}

	/** Gives the approvals that the backup approver holds for the user back to the user. */
	public void movePendingApprovalsToAppropriateApprover(Long backupUserId, Long userId) throws Exception
	{
		movePending(backupUserId, userId, userId, null);
	}

	private void movePending(Long approverId, Long originalApproverId, Long newApproverId, Long newOriginalApproverId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), MultiLevelApprovalUtil.getApprStatusId("Pending Approval"), QueryConstants.EQUAL));
		if (originalApproverId != null)
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), originalApproverId, QueryConstants.EQUAL));
		}
		else
		{
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), null, QueryConstants.EQUAL));
		}
		UpdateQueryImpl query = new UpdateQueryImpl("ApprovalDetails");
		query.setCriteria(criteria);
		query.setUpdateColumn("APPROVERID", newApproverId);
		query.setUpdateColumn("OBO_APPROVERID", newOriginalApproverId);
		LOGGER.log(Level.INFO, "Moved {0} pending approvals of {1} to {2}", new Object[] { ResourcesUtil.getInstance().update(query), approverId, newApproverId });
	}
}
