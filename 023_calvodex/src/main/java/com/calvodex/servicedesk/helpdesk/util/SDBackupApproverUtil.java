/*
 * Extends the inherited backup approver handling to service request approvals and change
 * approvals. The approver list is the base list plus active users from SRApproverDetails and all
 * CAB members, each user added once. Before approvals move to a backup user, pending service
 * request approvals have their notifications resent and each pending change approval has its
 * notification content fetched through the API and sent again. The move itself is then left to the
 * base class. A static block adds this class's source tables to the inherited approver cache table
 * set.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SDBackupApproverUtil extends BackupApproverUtil
{
	/**
	 * Created lazily on the first getInstance call and reused by every later call.
	 */
	private static SDBackupApproverUtil backupApprUtil = null;
	public static SDBackupApproverUtil getInstance() throws Exception
	{
		if(backupApprUtil==null)
		{
			backupApprUtil = new SDBackupApproverUtil();
		}
		return backupApprUtil;
	}
	public ArrayList getAllApproversList()throws Exception
	{
		String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
		// Any other restriction value, including a missing setting, yields null rather than an
		// empty list.
		if(!"srapprovers".equals(restrictionType))
		{
			return null;
		}
		return super.getAllApproversList();
	}
	public ArrayList getApproversList()throws Exception
	{
		// Entries are appended to the list returned by the base class, and the contains checks
		// keep it free of duplicates: a user in both SRApproverDetails and CABMembers appears
		// once.
		ArrayList approversList = super.getApproversList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
	        
		Join joinSDUser = new Join("SRApproverDetails","SDUser",new String[]{"APPROVER"},new String[]{"USERID"},2);
		sql.addJoin(joinSDUser);
		sql.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
		// The SDUser join only filters approvers by status; the rows read back come from
		// SRApproverDetails.
		Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);	      
		sql.setCriteria(activerUserCri);

		DataObject requestApproversDO = ResourcesUtil.getInstance().get(sql);
		Iterator reqApprIter = requestApproversDO.getRows("SRApproverDetails");
		while(reqApprIter.hasNext())
		{				
			Row row = (Row) reqApprIter.next();				
			Long userId = (Long) row.get("APPROVER");					
			if(!approversList.contains(userId))
			{
				approversList.add(userId);
			}
		}
		// Unlike service request approvers, CAB members are added without any user status check.
		DataObject membersOfCAB = CMQueryUtil.getInstance().getAllCABDO();
		Iterator iterForCABMembers = membersOfCAB.getRows("CABMembers");
		while(iterForCABMembers.hasNext())
		{				
			Row row = (Row) iterForCABMembers.next();				
			Long userId = (Long) row.get("USERID");					
			if(!approversList.contains(userId))
			{
				approversList.add(userId);
			}
		}
		return approversList;
	}

	/**
	 * Resends pending service request and change approval notifications, then delegates to the super class.
	 */
	@Override
	public void moveApprovalToBackupUser(Long apprId) throws Exception {

		DataObject requestApprovalsDO = ResourcesUtil.getInstance().get(
				ApprovalUtil.getInstance().getPendingServiceRequestSql(apprId));

		Iterator apprDetItr = requestApprovalsDO.getRows("ApprovalDetails");

		while (apprDetItr.hasNext()) {

			Row apprDetRow = (Row) apprDetItr.next();
			Long approvalStageId = (Long) apprDetRow.get("APPROVAL_STAGEID");

			Criteria apprStageMappingCr = new Criteria(Column.getColumn("ApprovalStageMapping", "APPROVAL_STAGEID"),
					approvalStageId, 0);

			// The mapping row comes from the same fetched DataObject and supplies the work order
			// that owns the approval stage.
			Row apprStageMappingRow = requestApprovalsDO.getRow("ApprovalStageMapping", apprStageMappingCr);
			Long stageId = (Long) apprDetRow.get("STAGEID");
			Long woId = (Long) apprStageMappingRow.get("WORKORDERID");

			ApprovalUtil.getInstance();
			// Approvals whose stage on that work order is no longer pending are skipped, so
			// nothing is resent for them.
			if (ApprovalUtil.getApprStatusId("Pending Approval") != ApprovalUtil.getInstance().getApprovalStatus(woId,
					stageId)) {
				continue;
			}
			// The resend call takes an array, so each approval is sent on its own with the work
			// order's current stage.
			Long[] approvalId = new Long[1];
			approvalId[0] = (Long) apprDetRow.get("APPROVALID");
			ApprovalUtil.getInstance().resendApprovalNotification(approvalId, null,
					ApprovalUtil.getInstance().getCurrentStage(woId));
		}
		DataObject changeApprovalsDO = ResourcesUtil.getInstance().get(
				ApprovalUtil.getInstance().getPendingChangeSql(apprId));

		Iterator apprItr = changeApprovalsDO.getRows("ApprovalDetails");

		// The thread's helpdesk is saved so that the finally block can restore it even if an API
		// call throws.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			while (apprItr.hasNext()) {
				Row apprRow = (Row) apprItr.next();
				Long approvalId = (Long) apprRow.get("APPROVALID");
				Long approvalLevelId = (Long) apprRow.get("approval_level_id");

				Criteria apprToChangeCri = new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"),
						approvalLevelId, 0);

				Row apprToChangeRow = changeApprovalsDO.getRow("Change_ApprovalLevel", apprToChangeCri);
				Long changeId = (Long) apprToChangeRow.get("EntityID");

				String baseUrl = "/changes/" + changeId + "/";
				String getNotificationUrl = baseUrl + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
				// Each change approval takes two calls: a GET as the system user reads the
				// notification content, then an UPDATE as the current user sends it.
				NavigationInfo getNotificationNavInfo = SDPAPIUtil.getNavigationInfo(getNotificationUrl);
				APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET,
						null, getNotificationNavInfo, "get_notification_content", Boolean.valueOf(true), ServiceDeskUtil
								.getInstance().getSystemUser(), Boolean.valueOf(false), null);

				JSONObject notificationJSON = (getNotificationApiRequest.result).getResultJSON(EntityOperation.GET);
				// The fetched content goes under the approval key, with the single approval id
				// under ids.
				JSONObject inputJson = new JSONObject();
				inputJson.put("approval", notificationJSON);
				inputJson.put("ids", approvalId);

				String url = baseUrl + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
				NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
				// The helpdesk is taken from this change's ChangeDetails row only when the thread has
				// none. An existing helpdesk is kept for every change.
				if (currHelpdeskId == null) {
					Criteria changeDetailsCri = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0);
					MDHThreadLocal.setHelpdeskId(changeApprovalsDO.getRow("ChangeDetails", changeDetailsCri).getLong("HELPDESKID"));
				}
				SDPAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE, inputJson, navInfo,
						"send_notification", Boolean.valueOf(true), ServiceDeskUtil.getInstance().getUserId(),
						Boolean.valueOf(false), null);
			}
		} finally {
			// Restores the saved value, which may be null, so a helpdesk set for one change does
			// not outlive this method.
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}

		// Runs only after both notification loops finish; an exception in either loop skips the
		// base move.
		super.moveApprovalToBackupUser(apprId);
	}
		static
	{
		// Runs once when the class loads, adding these tables to the inherited set.
		tablesForApproverCache.add("GlobalConfig");
		tablesForApproverCache.add("SRApproverDetails");
		tablesForApproverCache.add("CABMembers");
	}

}
