package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The change module of the multi-level approvals (MultiLevelApprovalUtil loads it by name): a
 * change's levels are mapped to it in Change_ApprovalLevel, each for a stage of the change
 * (Change_StageDefinition's WFSTAGEID), and what a user may do with them follows his permissions
 * in that stage (view, edit, approve).
 */
public class ChangeApprovalHandler extends MLAModuleHandler {

	private static ChangeApprovalHandler changeApprovalHandler = null;

	private static String stageColumn;

	private ChangeApprovalHandler() {

	}

	public static ChangeApprovalHandler getInstance() {
		if (changeApprovalHandler == null) {
			changeApprovalHandler = new ChangeApprovalHandler();
		}
		return changeApprovalHandler;
	}

	public String getModuleMappingTable() {
		return "Change_ApprovalLevel";
	}

	public String getStageColumn() {
		return stageColumn;
	}

	public void setStageColumn(String stageColumn) {
		ChangeApprovalHandler.stageColumn = stageColumn;
	}

	public String getBaseTableName() {
		return "ChangeDetails";
	}

	public String getBaseColumnName() {
		return "CHANGEID";
	}

	/**
	 * The change's current stage (its WFSTAGEID).
	 */
	public Long getCurrentStageId(Long changeId) throws Exception {
		return (Long) DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, QueryConstants.EQUAL)).getFirstValue("ChangeDetails", "WFSTAGEID");
	}

	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray approvalArr, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest);
	}

	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray approvalArr, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest);
	}

	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray approvalArr, EntityBeanObject beanObj, APIRequest apiRequest) throws Exception {
		return false;
	}

	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		return HdServiceDeskUtil.getInstance().isOutgoingMailConfigured() && isApprovalAuthorized(apiRequest);
	}

	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest);
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest);
	}

	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		return true;
	}

	/**
	 * The system user may do all. Others by their permissions in the stage of the levels (the
	 * change's current stage where the request names none): view to read, approve to approve or
	 * reject, edit or approve for the rest.
	 */
	private boolean isApprovalAuthorized(APIRequest apiRequest) throws Exception {
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)) {
			return true;
		}
		Long changeId = Long.valueOf(apiRequest.getTransientValue("approval_module_id").toString());
		Object stage = apiRequest.getTransientValue("stageid");
		Long stageId = stage instanceof Long ? (Long) stage : getCurrentStageId(changeId);
		JSONObject permissions = ChangeODAPIUtil.getInstance().getUIPermissionsForAllStages(changeId, apiRequest.userId).optJSONObject(String.valueOf(stageId));
		if (permissions == null) {
			return false;
		}
		if (EntityOperation.GET.equals(apiRequest.operation)) {
			return permissions.optBoolean("view");
		}
		String operation = apiRequest.convenienceOperationName;
		if ("approve".equals(operation) || "reject".equals(operation)) {
			return permissions.optBoolean("approve");
		}
		return permissions.optBoolean("edit") || permissions.optBoolean("approve");
	}

	public Long getSiteIdForEntity(Long changeId) {
		return ChangeManagementUtil.getInstance().getSIteIdForChange(changeId);
	}

	/**
	 * The approval link of the notification leads to the change's details; the stored copy keeps
	 * the link unclickable.
	 */
	public String[] replaceApprovalLink(String content, Long changeId, String key, Long userId, JSONObject levelJSON, Long approvalId) throws Exception {
		String link = ServiceDeskUtil.getInstance().getScheme() + "://" + HdServiceDeskUtil.getInstance().getSDWebUrl() + "/ui/changes?entity_id=" + changeId + "&mode=detail";
		String[] contents = new String[2];
		contents[1] = content.replaceAll("\\$\\{[Aa]pproval_[Ll]ink}", "");
		content = content.replaceAll("<a((?!</a>).)*?[Aa]pproval_[Ll]ink.*?>", "<a href ='" + link + "'>");
		contents[0] = content.replaceAll("\\$\\{[Aa]pproval_[Ll]ink}", link);
		return contents;
	}

	/**
	 * The change approval notification (Approval_Change) with the change's values in its subject
	 * and content.
	 */
	public JSONObject getNotificationJSON(Long changeId, Long userId) throws Exception {
		NotificationUtil notificationUtil = NotificationUtil.getInstance();
		Row content = notificationUtil.getNotificationDetails("Approval_Change").getRow("NotificationContent");
		DataObject changeDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId.toString());
		ArrayList columns = notificationUtil.getReplaceListForChangeApproval();
		JSONObject notificationContent = new JSONObject();
		notificationContent.put("title", notificationUtil.getReplacedString((String) content.get("SUBJECT"), changeDO, columns));
		notificationContent.put("description", ChangeManagementUtil.getInstance().getReplacedString((String) content.get("CONTENT"), changeDO, columns, null));
		return notificationContent;
	}

	/**
	 * The approvals of levels of changes not in the trash: under my_pending_approvals those of the
	 * change's current stage, else those of the stages it has reached.
	 */
	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception {
		SelectQueryImpl changeQuery = new SelectQueryImpl(Table.getTable("ApprovalLevel"));
		changeQuery.addJoin(new Join("ApprovalLevel", "Change_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, Join.INNER_JOIN));
		changeQuery.addJoin(new Join("Change_ApprovalLevel", "ChangeDetails", new String[] { "EntityID" }, new String[] { "CHANGEID" }, Join.INNER_JOIN));
		changeQuery.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
		Criteria criteria = baseCriteria.and(new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), null, QueryConstants.EQUAL));
		int stageComparison = "my_pending_approvals".equals(filterName) ? QueryConstants.EQUAL : QueryConstants.LESS_EQUAL;
		criteria = criteria.and(new Criteria(Column.getColumn("Change_ApprovalLevel", "StageID"), Column.getColumn("ChangeDetails", "WFSTAGEID"), stageComparison));
		changeQuery.setCriteria(criteria);
		return new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), new DerivedColumn("approval_level_id", changeQuery), QueryConstants.IN);
	}
}
