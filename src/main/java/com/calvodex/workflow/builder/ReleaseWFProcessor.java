/*
 * Supplies the release-module side of the workflow engine, built as one shared instance at class
 * load. Workflow progress is kept in one ReleaseWorkflowStatement row keyed by RELEASEID. That row
 * is created on the first read and overwritten by updates, so an update matches nothing before the
 * first read. Notifications and history go through release utilities, and the template content is
 * filled from the release bean.
 */
package com.calvodex.workflow.builder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseWFProcessor implements ModuleWFProcessor
{

	/**
	 * Built once in the static block; the private constructor keeps it the only instance.
	 */
	private static ReleaseWFProcessor releaseWfProc = null;

	static
	{
		releaseWfProc = new ReleaseWFProcessor();
	}

	public static ModuleWFProcessor getInstance()
	{
		return ReleaseWFProcessor.releaseWfProc ;
	}
	private ReleaseWFProcessor()
	{}
	@Override
	public void afterStatusUpdate(EntityBeanObject releaseBean, Long statusOfNextStage) throws Exception
	{}
	@Override
	public void handleHistoryOnFailure(Long releaseId, String message, String errorCode, String cause, String field) throws Exception {
		// Writes the failure to the release's history with the same fixed labels the change module
		// uses; errorCode, cause and field may be null.
		ReleaseUtil.getInstance().addHistoryEntryForFailure(releaseId, "WF_EXECUTION_FAILURE", message, "Error in workflow Execution", "WF_Error", errorCode, cause, field);
	}
	/**
	 * Accesses DB to get statement id and approval id of last processed statement,
	 * if statement row not found, creates one.
	 * @param releaseId Id of the release for which workflow was triggered
	 * @param statementId Unused input, overwritten with the stored value
	 * @param approvalId Unused input, overwritten with the stored value
	 * @return Hashmap containing currently processed statement id and approval id for the release id passed,
	 *         or null if no statement row existed yet
	 * @throws Exception
	 */
	@Override
	public HashMap getCurrentStatementAndApprovalIdFromDB(Long releaseId, Long statementId, Long approvalId) throws Exception
	{
		DataObject stmtDO = getCurrentStatementDO(releaseId);
		Row stmtRow = stmtDO.getRow("ReleaseWorkflowStatement");
		// Stays null when no row exists, so the first call for a release returns null and only
		// later calls return the "stmt" and "approval" pair.
		HashMap releaseWFDetails = null;
		if(stmtRow != null)
		{
			// Reassigning the parameters only fills the map; the caller's variables keep their old
			// values.
			statementId = (Long) (stmtRow.getLong("STATEMENTID"));
			approvalId = (Long) (stmtRow.getLong("APPROVALID"));
			releaseWFDetails = new HashMap();
			releaseWFDetails.put("stmt", statementId);
			releaseWFDetails.put("approval", approvalId);
		}
		else{
			//no statement row yet for this release, so create one
			addReleaseStatementRow(releaseId);
		}
		return releaseWFDetails;
		
	}
	/**
	 * Fetches current statement DO associated with the module entity ID
	 */
	private DataObject getCurrentStatementDO(Long releaseId) throws Exception
	{
		Long statementId = null;
		// Selects every column of the rows whose RELEASEID matches; with no match, getRow gives
		// null and the caller adds the row.
		SelectQueryImpl releaseStmt = new SelectQueryImpl(Table.getTable("ReleaseWorkflowStatement"));
		releaseStmt.addSelectColumn(Column.getColumn("ReleaseWorkflowStatement", "*"));
		Criteria releaseCrit = new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), releaseId, QueryConstants.EQUAL);		
		releaseStmt.setCriteria(releaseCrit);	
		DataObject stmtDO = DataAccessUtil.getInstance().get(releaseStmt);
		return stmtDO;
	}
	private void addReleaseStatementRow(Long releaseId) throws Exception
	{
		// Only RELEASEID is set; both ids are left for updateCurrentStatementAndApprovalId to
		// write.
		Row stmtRow = new Row("ReleaseWorkflowStatement");
		stmtRow.set("RELEASEID", releaseId);	
		DataObject DO = DataAccessUtil.getInstance().constructDataObject();
		DO.addRow(stmtRow);
		DataAccessUtil.getInstance().add(DO);
	}
	@Override
	public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception
	{
		// Writes both ids to this release's row; before the first read has created the row,
		// nothing matches and nothing is stored.
		UpdateQuery updateQuery = new UpdateQueryImpl("ReleaseWorkflowStatement");
		updateQuery.setUpdateColumn("STATEMENTID", statementId);
		updateQuery.setUpdateColumn("APPROVALID", approvalId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ReleaseWorkflowStatement", "RELEASEID"), entityId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(updateQuery);
	}
	@Override
	public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception 
	{
		return null;
		
	}
	@Override
	public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception
	{
		JSONObject statusObj = ReleaseAdminUtil.getInstance().getStatusDetails(statusId, false);
		// getJSONObject throws when the status details lack notification_template.
		JSONObject statusNotification = statusObj.getJSONObject("notification_template");
		return statusNotification;
	}
	@Override
	public void sendMail(EntityBeanObject releaseBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception
	{
		// Placeholder substitution is delegated for both texts together; the filled body comes
		// back under "description", not "content".
		JSONObject replacedNotifyContent = ReleaseUtil.getInstance().getReleaseNotificationContent(releaseBean, notificationContent.getString("subject"), notificationContent.getString("content"));
		String subject = replacedNotifyContent.optString("subject");
		String content = replacedNotifyContent.optString("description");
		// Status notifications use the Release_Status type, and all others take the template's
		// type.
		String notifyType = isStatusNotification ? "Release_Status" : notificationContent.getString("type");
		// Recipients are joined with commas, so an empty list gives an empty string; the mail is
		// sent as the system user over E-Mail.
		ReleaseUtil.getInstance().notify(releaseBean.getId(), String.join(",", emails), null, subject, content, ServiceDeskUtil.getInstance().getSystemUser(), notifyType, "E-Mail");	
	}
	
	@Override
	public JSONArray getCABMembers(Long entityId) throws Exception
	{
		return new JSONArray();
	}
	@Override
	public boolean sendAutomaticRecoMailOrNot() throws Exception
	{
		// True only when the stored value is "true", in any case; anything else, null included,
		// gives false.
		return Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "SendRecomailAutomatically"));
	}

	@Override
	public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception
	{
		return;
	}
}
