/*
 * Extends the backup-approver utility with service-desk approver sources and re-sends pending
 * approvals after a backup approver change. getApproversList merges the inherited approver IDs
 * with active SR approvers and CAB members. movePendingApprovalsToAppropriateApprover pages
 * through pending approvals from the superclass and re-sends each one by associated entity type.
 * It runs under temporary thread-local settings that the finally block resets.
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
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDBackupApproverUtil extends BackupApproverUtil
{
	/**
	 * Shared instance made lazily by getInstance on its first call; later calls return the same
	 * object.
	 */
	private static SDBackupApproverUtil backupApprUtil = null;
	private static final Logger LOGGER = Logger.getLogger(SDBackupApproverUtil.class.getName());

	/**
	 * Runs once at class initialization and appends these three table names to the inherited
	 * TABLES_FOR_APPROVER_CACHE collection.
	 */
	static
	{
		TABLES_FOR_APPROVER_CACHE.add("GlobalConfig");
		TABLES_FOR_APPROVER_CACHE.add("SRApproverDetails");
		TABLES_FOR_APPROVER_CACHE.add("CABMembers");
	}

	public static SDBackupApproverUtil getInstance() throws Exception
	{
		if (backupApprUtil == null)
		{
			backupApprUtil = new SDBackupApproverUtil();
		}
		return backupApprUtil;
	}

	@Override
	public ArrayList getAllApproversList() throws Exception
	{
		// Returns null rather than an empty list when the ApprovalRestriction setting is anything
		// other than "srapprovers", including when it is absent, so callers must handle null.
		String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
		if (!"srapprovers".equals(restrictionType))
		{
			return null;
		}
		return super.getAllApproversList();
	}

	@Override
	public ArrayList getApproversList() throws Exception
	{
		// Starts from the inherited list and appends to it in place; an ID already present is
		// never added twice, so order is inherited entries first, then SR approvers, then CAB
		// members.
		ArrayList approversList = super.getApproversList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
		Join joinSDUser = new Join("SRApproverDetails", "SDUser", new String[]
		{ "APPROVER" }, new String[]
		{ "USERID" }, 2);
		sql.addJoin(joinSDUser);
		sql.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
		// Only SR approvers whose joined SDUser row has STATUS "ACTIVE" are selected; the CAB
		// member loop below applies no such status filter.
		Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		sql.setCriteria(activerUserCri);
		DataObject requestApproversDO = ResourcesUtil.getInstance().get(sql);
		java.util.Iterator reqApprIter = requestApproversDO.getRows("SRApproverDetails");
		while (reqApprIter.hasNext())
		{
			Row row = (Row) reqApprIter.next();
			Long userId = (Long) row.get("APPROVER");
			// contains scans the whole list, so each added ID costs a linear check; for example, a
			// user who is both an SR approver and a CAB member appears once.
			if (!approversList.contains(userId))
			{
				approversList.add(userId);
			}
		}

		DataObject membersOfCAB = CMQueryUtil.getInstance().getAllCABDO();
		java.util.Iterator iterForCABMembers = membersOfCAB.getRows("CABMembers");
		while (iterForCABMembers.hasNext())
		{
			Row row = (Row) iterForCABMembers.next();
			Long userId = (Long) row.get("USERID");
			if (!approversList.contains(userId))
			{
				approversList.add(userId);
			}
		}
		return approversList;
	}

	@Override
	public void movePendingApprovalsToAppropriateApprover(Long apprId, Long cancelApprId) throws Exception
	{
		// The current helpdesk ID and skip-validation flag are captured first, because the loop
		// overwrites both per approval and the finally block puts these saved values back.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean hasSkipUserValidation = MDHThreadLocal.skipUserValidation();
		try
		{
			// Pages start at index 1 and advance by 100 while the response reports has_more_rows,
			// e.g. 1, 101, 201; the loop stops after the first page whose has_more_rows is false.
			Long startIdx = 1L;
			boolean hasMoreRows = false;
			MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.TRUE);
			do
			{
				JSONObject json = super.getPendingApprovalsForBackupConfig(apprId, cancelApprId, startIdx);
				JSONArray allPendingApprovals = json.optJSONArray("approvals");
				hasMoreRows = json.getJSONObject("list_info").getBoolean("has_more_rows");
				if (hasMoreRows)
				{
					// The index is advanced before the current page is processed; this is harmless
					// because the page has already been fetched into json.
					startIdx += 100;
				}
				for (int i = 0; i < allPendingApprovals.length(); i++)
				{
					JSONObject pendingApproval = allPendingApprovals.getJSONObject(i);
					String assoEntity = pendingApproval.getString("associated_entity");
					JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");

					LOGGER.log(Level.FINE, "Sending {0} approval..{1}", new Object[]
					{ assoEntity, pendingApproval.getLong("id") });
					// Set per approval, not just once, so validation stays skipped through every
					// notification call even if a call changes the flag.
					MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
					if (assoEntity.equals("request"))
					{
						// Each approval may belong to a different portal, so the helpdesk context
						// is switched to its portal_id before sending.
						MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
						JSONObject requestInfo = approvalLevel.getJSONObject("request");
						APIRequest notifyResult = RequestMLAUtil.getInstance().sendApprovalNotification(requestInfo.getLong("id"), approvalLevel.getLong("id"), new Long[]
						{ pendingApproval.getLong("id") }, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
						// The request path reads response_status as an array and inspects only its
						// first element; a status of "failed" logs the first error message, and a
						// null result is logged separately.
						JSONObject responseObj = notifyResult == null ? null : notifyResult.result.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status").getJSONObject(0);
						if (notifyResult != null && responseObj.optString("status").equals("failed"))
						{
							LOGGER.log(Level.SEVERE, "Error sending request approval of id::{0} error msg::{1}", new Object[]
							{ pendingApproval.getLong("id"), ((EntityMessages) notifyResult.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") });
						}
						else if (notifyResult == null)
						{
							LOGGER.log(Level.SEVERE, "Sending request approval notification of id::{0} failed!", pendingApproval.getLong("id"));
						}
					}
					else if (assoEntity.equals("change") || assoEntity.equals("release"))
					{
						MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
						JSONObject entityInfo = approvalLevel.getJSONObject(assoEntity);
						// Builds the entity path such as "/<plural name>/42/" for entity ID 42,
						// reused by both API calls below.
						String baseUrl = "/" + Entity.getByName(assoEntity).getPluralName() + "/" + entityInfo.getLong("id") + "/";
						String getNotificationUrl = baseUrl + "approval_levels/" + approvalLevel.getLong("id") + "/approvals";
						NavigationInfo getNotificationNavInfo = SDPAPIUtil.getNavigationInfo(getNotificationUrl);
						// First GET fetches the notification content for this approval level; it
						// is then wrapped as "approval" together with the approval ID in "ids" as
						// input for the send call.
						APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(assoEntity), null, EntityOperation.GET, null, getNotificationNavInfo, "get_notification_content", false, ServiceDeskUtil.getInstance().getSystemUser(), false,null);
						JSONObject notificationJSON = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);

						JSONObject inputJson = new JSONObject();
						inputJson.put("approval", notificationJSON);
						inputJson.put("ids", pendingApproval.getLong("id"));
						String url = baseUrl + "approval_levels/" + approvalLevel.getLong("id") + "/approvals";
						NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
						APIRequest notifyResult = SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(assoEntity), pendingApproval.getLong("id"), EntityOperation.UPDATE, inputJson, navInfo, "send_notification", true, ServiceDeskUtil.getInstance().getSystemUser(), false,null);
						JSONObject resultJson = notifyResult == null ? null : notifyResult.result.er.getResultJSON(EntityOperation.UPDATE);
						// response_status may come back as a single object or as an array; the
						// object form is tried first, and the array form falls back to its first
						// element.
						JSONObject responseObj = resultJson == null ? null : resultJson.optJSONObject("response_status");
						if (responseObj == null && resultJson != null && resultJson.optJSONArray("response_status") != null)
						{
							responseObj = resultJson.getJSONArray("response_status").optJSONObject(0);
						}
						if (notifyResult != null && responseObj != null && responseObj.optString("status").equals("failed"))
						{
							LOGGER.log(Level.SEVERE, "Error sending {0} approval of id::{1} error msg::{2}", new Object[]
							{ assoEntity, pendingApproval.getLong("id"), ((EntityMessages) notifyResult.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages") });
						}
						else if (notifyResult == null)
						{
							LOGGER.log(Level.SEVERE, "Sending {0} approval notification of id::{1} failed!", new Object[]
							{ assoEntity, pendingApproval.getLong("id") });
						}
					}
					else if (assoEntity.equals("purchase_request") || assoEntity.equals("purchase_order"))
					{
						// Purchase request and purchase order approvals are handed to the
						// superclass with the new approver ID; any other associated entity type is
						// skipped without logging.
						super.movePurchaseApprovalsToAppropriateApprover(pendingApproval, apprId);
					}
				}
			} while (hasMoreRows);
		}
		finally
		{
			// SKIP_RESOLVE_ORG_ROLES is set to FALSE here rather than restored to its earlier
			// value, while the helpdesk ID and skip-validation flag return to what they were on
			// entry, even when an exception escapes the loop.
			MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.FALSE);
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
			MDHThreadLocal.setUserSkipValidation(hasSkipUserValidation);
		}
	}
}
