/*
 * Extends the base backup-approver logic with service desk sources. It adds SR approvers and CAB
 * members to the approver list, returns the full approver list only under one restriction type,
 * and re-sends pending approvals so they reach the right approver. Callers use the shared instance
 * from getInstance. The move operation pages through pending approvals from the parent class and
 * handles each by its associated entity. While it runs it overrides helpdesk, user-validation and
 * org-role thread-local state, and restores that state in a finally block.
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
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDBackupApproverUtil extends BackupApproverUtil {
	/**
	 * Shared instance returned by getInstance; it is created on the first call and reused
	 * afterwards.
	 */
	private static SDBackupApproverUtil backupApprUtil = null;
	private static final Logger LOGGER = Logger.getLogger(SDBackupApproverUtil.class.getName());

	static {
		// Adds the tables that the approver lists below read to the inherited cache table set,
		// once when the class loads.
		TABLES_FOR_APPROVER_CACHE.add("GlobalConfig");
		TABLES_FOR_APPROVER_CACHE.add("SRApproverDetails");
		TABLES_FOR_APPROVER_CACHE.add("CABMembers");

	}
	public static SDBackupApproverUtil getInstance() throws Exception{
		if(backupApprUtil == null) {
			backupApprUtil = new SDBackupApproverUtil();
		}
		return backupApprUtil;
	}
	
	/**
	 * Returns null unless the ApprovalRestriction global config RestrictionType is exactly
	 * srapprovers; only then is the parent's full list used.
	 */
	@Override
	public ArrayList getAllApproversList() throws Exception {
		String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
		if(!"srapprovers".equals(restrictionType)) {
			return null;
		}
		return super.getAllApproversList();
	}
	
	/**
	 * Extends the parent's list in place: first the APPROVER of each SRApproverDetails row whose
	 * SDUser STATUS is ACTIVE, then each CAB member's USERID. Ids already present are skipped, so
	 * each id appears once. The duplicate check is a linear contains, so its cost grows with the
	 * list.
	 */
	@Override
	public ArrayList getApproversList() throws Exception {
		ArrayList approversList = super.getApproversList();
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
		Join joinSDUser = new Join("SRApproverDetails", "SDUser",new String[]{"APPROVER"}, new String[]{"USERID"}, 2);
        sql.addJoin(joinSDUser);
		sql.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
		
		Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		sql.setCriteria(activerUserCri);
		
		DataObject requestApproversDO = ResourcesUtil.getInstance().get(sql);
		Iterator reqApprIter = requestApproversDO.getRows("SRApproverDetails");	
		while(reqApprIter.hasNext()) {
			Row row = (Row) reqApprIter.next();
			Long userId = (Long) row.get("APPROVER");
			if(!approversList.contains(userId)) {
				approversList.add(userId);
			}
		}
		
		DataObject membersOfCAB = CMQueryUtil.getInstance().getAllCABDO();
		Iterator iterForCABMembers = membersOfCAB.getRows("CABMembers");	
		while(iterForCABMembers.hasNext()) {
			Row row = (Row) iterForCABMembers.next();
			Long userId = (Long) row.get("USERID");
			if(!approversList.contains(userId)) {
				approversList.add(userId);
			}
		}
		
		return approversList;
	}

	@Override
	public void movePendingApprovalsToAppropriateApprover(Long apprId, Long cancelApprId) throws Exception {
		// The caller's helpdesk id and skip-validation flag are saved so the finally block can put
		// them back after the per-approval overrides.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		Boolean hasSkipUserValidation = MDHThreadLocal.skipUserValidation();
		try {
			// Paging starts at 1 and advances by 100 only while the response reports more rows.
			// For example, it reads starting indexes 1, 101 and 201, and stops after the page
			// whose has_more_rows is false.
			Long startIdx = 1L;
			boolean hasMoreRows=false;
			// Set for the whole run; the finally block resets it to FALSE, not to any earlier
			// value.
			MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.TRUE);
			do {
				JSONObject json = super.getPendingApprovalsForBackupConfig(apprId, cancelApprId, startIdx);
				JSONArray allPendingApprovals = json.optJSONArray("approvals");
				hasMoreRows = json.getJSONObject("list_info").getBoolean("has_more_rows");
				if(hasMoreRows) {
					startIdx = startIdx + 100;
				}
				for (int i = 0; i < allPendingApprovals.length(); i++) {
					JSONObject pendingApproval = allPendingApprovals.getJSONObject(i);
					String assoEntity = pendingApproval.getString("associated_entity");
					JSONObject approvalLevel = pendingApproval.getJSONObject("approval_level");
					
					LOGGER.log(Level.FINE, "Sending {0} approval..{1}", new Object[]{assoEntity,pendingApproval.getLong("id")});
					
					// Each approval runs with user validation skipped. The request and module
					// branches also run under the portal id taken from the approval itself.
					MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
					if(assoEntity.equals("request")) {
						MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
						JSONObject requestInfo = approvalLevel.getJSONObject("request");
						// Request approvals go through the request approval helper as the system
						// user. A null result or a failed first response_status entry is only
						// logged, so the loop goes on to the next approval.
						APIRequest notifyResult=RequestMLAUtil.getInstance().sendApprovalNotification(requestInfo.getLong("id"), approvalLevel.getLong("id"), new Long[] {pendingApproval.getLong("id")},true,true,ServiceDeskUtil.getInstance().getSystemUser(),null);
						JSONObject responseObj = notifyResult == null ? null : notifyResult.result.er.getResultJSON(EntityOperation.UPDATE).getJSONArray("response_status").getJSONObject(0);
						if(notifyResult != null && responseObj.optString("status").equals("failed")) {
							LOGGER.log(Level.SEVERE, "Error sending request approval of id::{0} error msg::{1}", new Object[]{pendingApproval.getLong("id"),((EntityMessages) notifyResult.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")});
						}else if(notifyResult == null){
							LOGGER.log(Level.SEVERE, "Sending request approval notification of id::{0} failed!", pendingApproval.getLong("id"));//No i18N
						}
					}
					else if(assoEntity.equals("change") || assoEntity.equals("release")
							|| SDModuleUtil.getModuleDetails(assoEntity).isCustomModule()) {
						// Change, release and custom-module approvals go through the API. Custom
						// modules take their plural name from cm_api_plural_name, and the others
						// from the entity. With plural name P, entity id 7 and level 3, the path
						// is /P/7/approval_levels/3/approvals.
						MDHThreadLocal.setHelpdeskId(pendingApproval.getLong("portal_id"));
						JSONObject entityInfo = approvalLevel.getJSONObject(assoEntity);
						String entity_pluralName= SDModuleUtil.getModuleDetails(assoEntity).isCustomModule() ? entityInfo.getString("cm_api_plural_name") : Entity.getByName(assoEntity).getPluralName();
						String baseUrl="/"+entity_pluralName+"/"+entityInfo.getLong("id")+"/";
						
						String getNotificationUrl=baseUrl+"approval_levels/"+approvalLevel.getLong("id")+"/approvals";
						NavigationInfo getNotificationNavInfo = SDPAPIUtil.getNavigationInfo(getNotificationUrl);
						// Fetches the notification content first, because the send call below uses
						// it as the approval body together with the single approval id.
						APIRequest getNotificationApiRequest=SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(assoEntity), null, EntityOperation.GET, null, getNotificationNavInfo,
								"get_notification_content",false,ServiceDeskUtil.getInstance().getSystemUser(),false,null);
						JSONObject notificationJSON = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);
						JSONObject inputJson = new JSONObject();
						inputJson.put("approval", notificationJSON);
						inputJson.put("ids", pendingApproval.getLong("id"));
						String url=baseUrl+"approval_levels/"+approvalLevel.getLong("id")+"/approvals";
						NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
						APIRequest notifyResult=SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(assoEntity), pendingApproval.getLong("id")
								, EntityOperation.UPDATE, inputJson, navInfo, "send_notification",true,ServiceDeskUtil.getInstance().getSystemUser(),false,null);
						// Here response_status is read as an object, while the request branch
						// reads an array. Failures are logged and the loop continues.
						JSONObject responseObj = notifyResult == null ? null : notifyResult.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
						if(notifyResult != null && responseObj.optString("status").equals("failed")) {
							LOGGER.log(Level.SEVERE, "Error sending {0} approval of id::{1} error msg::{2}", new Object[]{assoEntity,pendingApproval.getLong("id"),((EntityMessages) notifyResult.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages")});
						}else if(notifyResult == null){
							LOGGER.log(Level.SEVERE, "Sending {0} approval notification of id::{1} failed!", new Object[]{assoEntity,pendingApproval.getLong("id")});//No i18N
						}
					}
					else if(assoEntity.equals("purchase_request") || assoEntity.equals("purchase_order")) {
						// Purchase request and order approvals are handed to the parent with the
						// new approver id. Any other entity that matches no branch is passed over.
						super.movePurchaseApprovalsToAppropriateApprover(pendingApproval, apprId);
						
					}
				}
			}while(hasMoreRows);
		}finally {
			// Runs even when a page or a notification throws, so the thread does not keep the
			// overridden portal or validation state.
			MDHThreadLocal.setAdditionalInfo("SKIP_RESOLVE_ORG_ROLES", Boolean.FALSE);
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
			MDHThreadLocal.setUserSkipValidation(hasSkipUserValidation);
		}
	}
	
	}
