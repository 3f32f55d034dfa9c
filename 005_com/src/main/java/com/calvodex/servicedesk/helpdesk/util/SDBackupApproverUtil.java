/*
 * Extends the inherited backup-approver logic with service-request and change data.
 * getAllApproversList defers to the parent only when the global ApprovalRestriction setting is
 * "srapprovers". getApproversList adds active SRApproverDetails approvers and CAB members to the
 * parent's list. moveApprovalToBackupUser first resends notifications for the approver's pending
 * service-request and change approvals, then runs the parent's move. A static block adds three
 * table names to the inherited tablesForApproverCache collection when the class loads.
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
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SDBackupApproverUtil extends BackupApproverUtil{
	
	/**
	 * Lazily created singleton, built on the first getInstance call and reused afterwards.
	 */
	private static SDBackupApproverUtil backupApprUtil =null;		
	
	public static SDBackupApproverUtil getInstance() throws Exception{
		if(backupApprUtil == null) {
			backupApprUtil = new SDBackupApproverUtil();
		}
		return backupApprUtil;
	}
	
	@Override
	public ArrayList getAllApproversList() throws Exception {
		
		String restrictionType = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictionType", "ApprovalRestriction");
		// Any other value, including a missing one, returns null rather than an empty list, so
		// callers must handle null.
		if(!"srapprovers".equals(restrictionType)){
			return null;
		}
		return super.getAllApproversList();
  }
	
	@Override
	public ArrayList getApproversList() throws Exception{
		// Entries are appended to whatever list the parent returns, after the parent has filled
		// it.
		ArrayList approversList = super.getApproversList();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("SRApproverDetails"));
		// inner join with SDUser
		Join joinSDUser = new Join("SRApproverDetails", "SDUser",
	        new String[]{"APPROVER"}, new String[]{"USERID"}, 2);
		
		sql.addJoin(joinSDUser);
		sql.addSelectColumn(Column.getColumn("SRApproverDetails", "*"));
		
		// Rows are filtered on the SDUser STATUS column against ACTIVE. Because the join is inner,
		// approvers with no SDUser row are dropped as well.
		Criteria activerUserCri = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
		sql.setCriteria(activerUserCri);
		
		DataObject requestApproversDO = ResourcesUtil.getInstance().get(sql);
		for(Iterator reqApprIter = requestApproversDO.getRows("SRApproverDetails"); reqApprIter.hasNext();){
			Row row = (Row) reqApprIter.next();
			Long userId = (Long)row.get("APPROVER");
			
			// The contains check keeps each user ID once, even when the user was already in the
			// parent's list or is both an approver and a CAB member. It is a linear scan of the
			// list.
			if(!approversList.contains(userId)){
				approversList.add(userId);
			}
		}
		
		// CAB members come from a separate DataObject, and no ACTIVE filter is applied to them
		// here.
		DataObject membersOfCAB = CMQueryUtil.getInstance().getAllCABDO();
		for(Iterator iterForCABMembers = membersOfCAB.getRows("CABMembers"); iterForCABMembers.hasNext();){
			Row row = (Row) iterForCABMembers.next();
			Long userId = (Long)row.get("USERID");
			
			if(!approversList.contains(userId)){
				approversList.add(userId);
			}
		}
		return approversList;
	}

	@Override
	public void moveApprovalToBackupUser(Long apprId) throws Exception {
		
		// For each pending service-request approval of apprId, the related Request_ApprovalLevel
		// row in the same DataObject supplies the request ID. The notification is then resent as
		// the system user.
		DataObject requestApprovalsDO = ResourcesUtil.getInstance().get(ApprovalUtil.getInstance().getPendingServiceRequestSql(apprId));
		for(Iterator apprDetItr = requestApprovalsDO.getRows("ApprovalDetails"); apprDetItr.hasNext();){
			Row apprDetRow = (Row) apprDetItr.next();
			Row requestApprovalLevelRow = requestApprovalsDO.getRow("Request_ApprovalLevel", apprDetRow);
						
			Long requestId = requestApprovalLevelRow.getLong("EntityID");
			Long levelId = apprDetRow.getLong("approval_level_id");
			Long approvalId = (Long)apprDetRow.get("APPROVALID");
			
			RequestMLAUtil.getInstance().sendApprovalNotification(requestId, levelId, new Long[]{approvalId}, true, true, ServiceDeskUtil.getInstance().getSystemUser(), null);
		}
		
		DataObject changeApprovalsDO = ResourcesUtil.getInstance().get(ApprovalUtil.getInstance().getPendingChangeSql(apprId));
		// Captured before the loop so the finally block can restore the thread's original
		// helpdesk, even if an API call throws.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			for(Iterator apprItr = changeApprovalsDO.getRows("ApprovalDetails"); apprItr.hasNext();){
				Row apprRow = (Row) apprItr.next();
				Long approvalId = (Long)apprRow.get("APPROVALID");
				Long approvalLevelId = (Long)apprRow.get("approval_level_id");
				//API call to make the changes
				Criteria apprToChangeCri = new Criteria(Column.getColumn("Change_ApprovalLevel", "LevelID"), approvalLevelId, 0);
				// The level row is found by LevelID to get the change ID. For example, level 7 of
				// change 42 gives the path /changes/42/approval_levels/7/approvals.
				Row apprToChangeRow = changeApprovalsDO.getRow("Change_ApprovalLevel", apprToChangeCri);
				Long changeId = (Long)apprToChangeRow.get("EntityID");
				
				String baseUrl = "/changes/"+changeId+"/";
		        //Email Notification
				String getNotificationUrl  = baseUrl + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
		        NavigationInfo getNotificationNavInfo  = SDPAPIUtil.getNavigationInfo(getNotificationUrl);
				
				//Perform get_notification_content
		        APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, getNotificationNavInfo,  "get_notification_content", true, ServiceDeskUtil.getInstance().getSystemUser(), false, null);
		        JSONObject  notificationJSON = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);
				        
		        // Perform send_notification
		        JSONObject inputJson = new JSONObject();
		        inputJson.put("approval", notificationJSON);
		        inputJson.put("ids", approvalId);
		        	     
	        	String url = baseUrl + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
		        NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
		        // A helpdesk is set only when the thread has none. It comes from the
		        // ChangeDetails row of this approval's change, so each change uses its own
		        // HELPDESKID.
		        if(currHelpdeskId == null) {
		        	MDHThreadLocal.setHelpdeskId(changeApprovalsDO.getRow("ChangeDetails", apprToChangeRow).getLong("HELPDESKID"));
		        }
	        	// Second call: an UPDATE with send_notification for this approval ID, run as the
	        	// current user rather than the system user.
	        	SDPAPIUtil.invokeAPICall("approval", approvalId, EntityOperation.UPDATE, inputJson, navInfo,  "send_notification", true, ServiceDeskUtil.getInstance().getUserId(), false, null);
			}
	    }finally{
	    	// Restores the captured value, which may be null.
	    	MDHThreadLocal.setHelpdeskId(currHelpdeskId);
	    }
		
		// Runs only after every notification has been sent. An exception from any of them skips
		// the parent's move.
		super.moveApprovalToBackupUser(apprId);
	}
	
	static{
		tablesForApproverCache.add("GlobalConfig");
		tablesForApproverCache.add("SRApproverDetails");
		tablesForApproverCache.add("CABMembers");
	}

	
}
