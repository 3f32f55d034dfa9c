/*
 * Supplies the change-module side of the workflow engine through one shared instance that
 * getInstance hands out. Workflow progress for each change is kept in one ChangeWorkflowStatement
 * row keyed by CHANGEID. getCurrentStatementAndApprovalIdFromDB reads that row and adds it on
 * first access, and updateCurrentStatementAndApprovalId overwrites it, so the update matches
 * nothing until a read has created the row. sendMail fills a template's subject and content
 * against the change's data object and posts the result as an internal notifications add call. The
 * remaining methods delegate to change utilities for history, status lookup, CAB approvers,
 * approval-level deletion and attachments, and evaluateXPath widens empty role lookups to
 * support-group technicians.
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
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.change.CMSubmission;
import com.calvodex.servicedesk.change.api.ChangeOldUIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeWFProcessor implements ModuleWFProcessor
{

	/**
	 * Built once in the static block when the class loads; the private constructor keeps it the
	 * only instance.
	 */
	private static ChangeWFProcessor changeWfProc = null;
	private final Logger logger = Logger.getLogger(ChangeWFProcessor.class.getName());

	static
	{
		changeWfProc = new ChangeWFProcessor();
	}

	/**
	 * Returns the instance set at class load, so callers never see null here.
	 */
	public static ModuleWFProcessor getInstance()
	{
		return ChangeWFProcessor.changeWfProc;
	}
	private ChangeWFProcessor()
	{
	}
	@Override
	public void afterStatusUpdate(EntityBeanObject changeBean, Long statusOfNextStage) throws Exception
	{
		logger.log(Level.INFO, "afterStatusUpdate(), change id:"+changeBean.getId());
		// Runs after a workflow has moved the change's status; the closure-rule checks are
		// delegated with the status id of the next stage.
		ChangeODAPIUtil.getInstance().checkForClosureMandatoryRules(changeBean, statusOfNextStage, true);
	}
	@Override
	public void handleHistoryOnFailure(Long changeId, String message, String errorCode, String cause, String field) throws Exception {
		// Writes the failure to the change's history with fixed operation, description and type
		// labels; errorCode, cause and field are passed through as given and are null when the
		// two-argument interface default is used.
		ChangeOldUIUtil.getInstance().addHistoryEntryForFailure(changeId, "WF_EXECUTION_FAILURE", message, "Error in workflow Execution", "WF_Error", errorCode, cause, field);
	}
	/**
	 * Accesses DB to get statement id and approval id of last processed statement,
	 * if statement row not found, creates one.
	 * @param changeId Id of the change for which workflow was triggered
	 * @param statementId Unused input, overwritten with the stored value
	 * @param approvalId Unused input, overwritten with the stored value
	 * @return Hashmap containing currently processed statement id and approval id for the changeid passed,
	 *         or null if no statement row existed yet
	 * @throws Exception
	 */
	@Override
	public HashMap getCurrentStatementAndApprovalIdFromDB(Long changeId, Long statementId, Long approvalId) throws Exception
	{
		DataObject stmtDO = getCurrentStatementDO(changeId);
		Row stmtRow = stmtDO.getRow("ChangeWorkflowStatement");
		// Stays null when no row exists, so the first call for a change returns null and only
		// later calls return the "stmt" and "approval" pair.
		HashMap changeWFDetails = null;
		if(stmtRow != null)
		{
			// Reassigning the parameters only fills the map; Java passes the references by value,
			// so the caller's variables keep their old values.
			statementId = (Long) (stmtRow.getLong("STATEMENTID"));
			approvalId = (Long) (stmtRow.getLong("APPROVALID"));
			changeWFDetails = new HashMap();
			changeWFDetails.put("stmt", statementId);
			changeWFDetails.put("approval", approvalId);
		}
		else{
			//no statement row yet for this change, so create one
			addChangeStatementRow(changeId);
		}
		// Example: the first call for change 42 inserts a row carrying only CHANGEID and returns
		// null; the next call finds that row and returns its stored ids.
		return changeWFDetails;
		
	}
	/**
	 * Fetches current statement DO associated with the module entity ID
	 */
	private DataObject getCurrentStatementDO(Long changeId) throws Exception
	{
		Long statementId = null;
		// Selects every column of the rows whose CHANGEID equals changeId; when none match, the
		// caller gets a null row from getRow and treats that as no statement yet.
		SelectQueryImpl changeStmt = new SelectQueryImpl(Table.getTable("ChangeWorkflowStatement"));
		changeStmt.addSelectColumn(Column.getColumn("ChangeWorkflowStatement", "*"));
		Criteria changeCrit = new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), changeId, QueryConstants.EQUAL);		
		changeStmt.setCriteria(changeCrit);	
		DataObject stmtDO = DataAccessUtil.getInstance().get(changeStmt);
		return stmtDO;
	}
	private void addChangeStatementRow(Long changeId) throws Exception
	{
		// Only CHANGEID is set; STATEMENTID and APPROVALID are left for
		// updateCurrentStatementAndApprovalId to write later.
		Row stmtRow = new Row("ChangeWorkflowStatement");
		stmtRow.set("CHANGEID", changeId);	
		DataObject DO = DataAccessUtil.getInstance().constructDataObject();
		DO.addRow(stmtRow);
		DataAccessUtil.getInstance().add(DO);
	}
	@Override
	public void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception
	{
		logger.log(Level.INFO, "updateCurrentStatementAndApprovalId(), entityId:" + entityId + " statementId:" + statementId);
		// Writes both ids to the row for this change; if getCurrentStatementAndApprovalIdFromDB
		// has not yet created that row, no row matches and nothing is stored.
		UpdateQuery updateQuery = new UpdateQueryImpl("ChangeWorkflowStatement");
		updateQuery.setUpdateColumn("STATEMENTID", statementId);
		updateQuery.setUpdateColumn("APPROVALID", approvalId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), entityId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(updateQuery);
	}
	@Override
	public Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception 
	{
		// Takes the first entry of change_statuses found for the internal name within the stage;
		// an empty array makes getJSONObject(0) throw rather than return null.
		return ChangeAdminODAPIUtil.getInstance().getChangeStatusJsonFromInternalName(statusInternalName, stageId).getJSONArray("change_statuses").getJSONObject(0).getLong("id");
		
	}
	@Override
	public JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception
	{
		JSONObject changeStatus = ChangeAdminODAPIUtil.getInstance().getChangeStatus(statusId);
		// getJSONObject throws when the status has no notification_template key.
		return changeStatus.getJSONObject("notification_template");
	}
	@Override
	public void sendMail(EntityBeanObject changeBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception
	{
		// These reads throw at once if either key is missing; both values are replaced further
		// down by the placeholder-filled text.
		String content = notificationContent.getString("content");
		String subject = notificationContent.getString("subject");
		ArrayList replaceList = NotificationUtil.getInstance().getReplaceListForChange();
		DataObject dObject = null;
		Long changeId = changeBean.getId();
		String comments = "";
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long user = null;
		// prefer the change DO cached on the current API request, else load it
		if(apiRequest != null)
		{
			dObject = (DataObject) apiRequest.getTransientValue("CHANGE_DO");
		}
		// Also reached when a request exists but holds no CHANGE_DO value.
		if(dObject == null)
		{
			dObject = CMSubmission.getInstance().getChangeDO(changeId);
		}
		
		String notifyType = null;
		// Status notifications use the Change_Status type: a workflow-triggered one is credited to
		// the system user with the localized workflow comment, otherwise to the current thread's
		// user with the change's comment field. Other notifications take the template's type and
		// keep an empty comment and a null user.
		if(isStatusNotification)
		{
			notifyType = "Change_Status";
			if(isWfTriggeredStatusNotification)
			{
				user = ServiceDeskUtil.getInstance().getSystemUser();
				comments = SDPAPIUtil.getI18NString("sdp.changedetails.comment.byworkflow");
			}
			else
			{
				user = MDHThreadLocal.getUserId();
				comments = changeBean.optString("comment");
			}
		}
		else
		{
			notifyType = notificationContent.getString("type");
		}
		// Placeholders in the template text are filled from the change data object, the chosen
		// comment and the acting user.
		subject = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("subject"), dObject, replaceList, comments, user);
		content = ChangeManagementUtil.getInstance().getReplacedString(notificationContent.getString("content"), dObject, replaceList, comments, user);
		// The navigation path names this change by entity and id, then its notifications child, so
		// the internal add call creates a notification under the change.
		LinkedList navInfo = new LinkedList();
		HashMap parent = new HashMap();
		parent.put("entity", changeBean.getEntityOrRelationName());
		parent.put("id", changeId);
		navInfo.add(parent);
		HashMap entityDetails = new HashMap();
		entityDetails.put("entity", "notifications");
		navInfo.add(entityDetails);
		JSONObject input = new JSONObject();
		JSONObject notification = new JSONObject();
		notification.put("type", notifyType);
		notification.put("attachments", new JSONArray());
		input.put("notification", notification);
		// The sender is always the system user, whoever caused the notification.
		input.put("fromID", ServiceDeskUtil.getInstance().getSystemUser());
		JSONObject conv = null;
		String csvEmail = StringUtils.join(emails, ',');
		csvEmail = HdServiceDeskUtil.getInstance().checkForIntelligentNotification(csvEmail, notifyType, "E-Mail");
		if(csvEmail != null)
		{
			// The filtered comma list is split back into the recipient array.
			JSONArray to = new JSONArray(csvEmail.split(","));
			Hashtable replacedText = ChangeManagementUtil.getInstance().replaceLink(subject, content, ServiceDeskUtil.getInstance().getSystemUser(), changeId);
			// Links are replaced first, then both texts are URL-encoded as UTF-8, so a space is
			// sent as "+".
			subject = URLEncoder.encode((String)replacedText.get("subject"), "UTF-8");
			content = URLEncoder.encode((String)replacedText.get("content"), "UTF-8");
			notification.put("to", to);
			notification.put("description", content);
			notification.put("title", subject);
			logger.log(Level.INFO, "sendMail(),users:" + users);
			logger.log(Level.FINE, "sendMail(), entityId:"+ changeBean.getId() + " email:" + csvEmail);
			conv = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navInfo, input);
		}
		// Only a response whose status is "failed" raises; a null conv, which occurs when no
		// recipients remain, or a response without response_status ends quietly.
		if(conv != null && conv.has("response_status") && conv.getJSONObject("response_status").getString("status").equals("failed"))
		{
			throw new Exception("Notification sending failed.");
		}
	}
	
	@Override
	public JSONArray getCABMembers(Long entityId) throws Exception
	{
		// One JSON entry per ApprovalDetails row, with id from APPROVERID and email_id from EMAIL.
		// Repeated approvers are kept as they are, and no rows give an empty array.
		DataObject approvalsDO = ChangeOldUIUtil.getInstance().getApprovalsDOForEntity(entityId, "change");
		Iterator<Row> iter = approvalsDO.getRows("ApprovalDetails");
		JSONArray cabs = new JSONArray();
		while(iter.hasNext())
		{
			Row row = iter.next();
			JSONObject user = new JSONObject();
			user.put("id", row.get("APPROVERID"));
			user.put("email_id", row.get("EMAIL"));
			cabs.put(user);
		}
		logger.log(Level.FINE, "getCABMembers(), entityId:"+ entityId +" cabs:" + cabs);
		return cabs;
	}
	@Override
	public void deleteApprovalLevelsOfAStage(Long changeId, Long stageId) throws Exception
	{
		// Levels are listed as the system user, and each one is removed through the delete API.
		// Example: change 5 with level 9 is deleted at the change path followed by
		// "/5/approval_levels/9".
		JSONObject approvalLevelResult = ChangeOldUIUtil.getInstance().getApprovalsForAStage(changeId, stageId, ServiceDeskUtil.getInstance().getSystemUser());
		JSONArray apprLevels = approvalLevelResult.optJSONArray("approval_levels");
		Long approvalId;
		String url;
		for(Object tmpApprovalLevel : apprLevels)
		{
			JSONObject approval_level = (JSONObject)tmpApprovalLevel;
			approvalId = approval_level.getLong("id");
			url = Entity.getByName("change").getPath() + "/" + changeId + "/" + "approval_levels" + "/" + approvalId;
			SDPAPIUtil.invokeDeleteAPI("approval_level", approvalId, url, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
		}
	}
	@Override
	public JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception
	{
		// The plain evaluation runs first; the support-group fallback below runs only when it
		// finds nothing and the path starts with change.roles.
		JSONArray result = ModuleWFProcessor.super.evaluateXPath(moduleBean, xpath);
		if(result.isEmpty() && xpath.startsWith("change.roles"))
		{
			// no users in the role: fall back to the technicians of the role's support groups
			String groupXPath = xpath.replace("user", "group");
			JSONArray groups = XPathEvaluator.evaluate(moduleBean, groupXPath);
			Long[] groupIds = new Long[groups.length()];
			for(int i =0;i < groups.length(); i++)
			{
				JSONObject group = groups.getJSONObject(i);
				groupIds[i] = group.getLong("id");
			}
			// Builds a technician search on support_group.id over the collected group ids.
			JSONObject groupRule = RuleParser.getCriteriaObject("support_group.id", groupIds, 8);
			JSONObject listInfo = new JSONObject().put("search_criteria", groupRule).put("row_count", 100);
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
	        // Pages of 100 start at 1, 101, 201 and so on. After the page at 1001, startIndex
	        // becomes 1101 and the loop stops, so at most 11 pages, or 1100 technicians, are
	        // added.
	        int startIndex = 1;
			try
			{
				boolean hasMoreRows;
				do
				{
					listInfo.put("start_index", startIndex);
					APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("technician", new JSONObject().put("list_info", listInfo), null, null, null, systemUser, true, false, null, null, null, true);
					JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
					JSONArray technicians = resultJSON.getJSONArray(apiRequest.entity.getPluralName());
					// Technicians are appended to the same array that is returned, in page order.
					technicians.forEach(result::put);
					hasMoreRows = resultJSON.getJSONObject("list_info").getBoolean("has_more_rows");
					startIndex += 100;
				}while(hasMoreRows && startIndex <= 1001);
			}
			catch(Exception e)
			{
				// A failure on any page is logged and swallowed, so the technicians appended
				// before it are still returned.
				logger.log(Level.SEVERE, "Exception while fetching users associated to support group.", e);
			}
		}
		return result;
	}
	
	@Override
	public JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception
	{
		JSONArray attachments = null;
		// The stage name is read before the type check, so a bean without a stage throws even for
		// other notification types.
		String stage = moduleBean.getJSONObject("stage").getString("internal_name");
		// Only approval notifications in the Approval stage get a list; all other cases return
		// null, as the interface default does.
		if("approval".equals(notificationType) && stage.equals("Approval"))
		{
			attachments = new JSONArray();
			logger.log(Level.INFO, "getAttachmentsForNotification(), change id:"+moduleBean.getId());
			// The configured size is taken as megabytes: a setting of 10 gives 10485760 bytes.
			Long allowedSize = Long.valueOf(ServiceDeskUtil.getInstance().getFileAttachmentSize()) * 1024 * 1024;
			TreeMap<String, HashMap> attchList = AccessTheChange.getInstance().getAllAttachments(moduleBean.getId());
			if(attchList != null)
			{
				String  name, path, readable_size = "0";
				Long totalSize = 0L;
				for(Map.Entry<String, HashMap> attachmentMap : attchList.entrySet())
				{
					HashMap currentAttch = attachmentMap.getValue();
					name = (String) currentAttch.get("Name");
					path = (String) currentAttch.get("Path");
					readable_size = (currentAttch.get("ReadableSize")).toString();
					// The total is kept in TreeMap key order. Once adding an attachment passes the
					// limit, the ones already collected are returned and it and all later ones are
					// dropped. Example: with a 10 MB limit, sizes of 4, 5 and 3 MB keep the first
					// two.
					totalSize = totalSize + (Long)currentAttch.get("Size");
					if(totalSize > allowedSize)
					{
						logger.log(Level.INFO, "getAttachmentsForNotification(), size exceeded");
						return attachments;
					}
					Long AuthKey = null;
					if(currentAttch.containsKey("AuthKey"))
					{
						// The key is parsed from its string form; without an AuthKey entry, null
						// is passed on.
						AuthKey = Long.valueOf(currentAttch.get("AuthKey").toString());
					}
					// The copy yields a new name and path. A null path skips the attachment, but
					// its size has already been added to the total.
					String[] nameAndPath = ChangeOldUIUtil.getInstance().copyAttsForCABMail(name, path, AuthKey, ServiceDeskUtil.getInstance().getSystemUser());
					name = nameAndPath[0];
					path = nameAndPath[1];
					if(path != null)
					{
						// Each backslash is doubled, so "a\b" becomes "a\\b".
						path = path.replace("\\", "\\\\");
						JSONObject attachment = new JSONObject();
						attachment.put("name", name);
						attachment.put("path", path);
						attachments.put(attachment);
					}
				}
			}
		}
		return attachments;
	}

	@Override
	public boolean sendAutomaticRecoMailOrNot() throws Exception
	{
		// parseBoolean gives true only for "true", in any case; any other value, null included,
		// gives false.
		return Boolean.parseBoolean(ChangeManagementUtil.getInstance().getChangeConfigParamValue("ChangeApprovals", "SendRecomailAutomatically"));
	}
}
