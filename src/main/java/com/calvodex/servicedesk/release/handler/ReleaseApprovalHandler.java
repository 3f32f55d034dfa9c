/*
 * Supplies the release-specific hooks for the shared multi-level approval flow: authorization,
 * notification content, history entries, the current stage and the approvals-list criteria. Each
 * authorization entry point except approval history and the "other convenience operations" path
 * goes through isApprovalAuthorized. That method resolves the parent release and applies its
 * checks in a fixed order, so an earlier refusal or grant wins over a later one. The handler is a
 * lazily created singleton, and its utility helpers and stageColumn are static, so every caller
 * shares them.
 */
package com.calvodex.servicedesk.release.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseApprovalHandler extends MLAModuleHandler {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static ReleaseApprovalHandler releaseApprovalHandler = null;
	/**
	 * Assigned only by the constructor, so it stays null until an instance has been built through
	 * getInstance.
	 */
	protected static ReleaseUtil releaseUtil = null;
	private static ReleaseAuthUtil releaseAuthUtil = null;

	protected ReleaseApprovalHandler() {
		releaseUtil = ReleaseUtil.getInstance();
		releaseAuthUtil = ReleaseAuthUtil.getInstance();
	}

	public static ReleaseApprovalHandler getInstance() {
		if (releaseApprovalHandler == null) {
			releaseApprovalHandler = new ReleaseApprovalHandler();
		}
		return releaseApprovalHandler;
	}

	@Override
	public String getModuleMappingTable() {
		// The same table is joined as the link between ApprovalLevel and ReleaseDetails in
		// getModuleCriteriaForAllApprovals.
		return "ReleaseApprovalLevel";
	}

	/**
	 * Static, so a value set through any instance is seen by every caller.
	 */
	private static String stageColumn;

	public String getStageColumn() {
		return stageColumn;
	}

	public void setStageColumn(String stageColumn) {
		ReleaseApprovalHandler.stageColumn = stageColumn;
	}

	public boolean approvalAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject,
			APIRequest apiRequest) throws Exception {
		// On UPDATE the bean as it was before the change is checked; for any other operation the
		// incoming bean is checked.
		EntityBeanObject entityBeanToCheck = authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean : beanObject;
		return isApprovalAuthorized(apiRequest, entityBeanToCheck);
	}

	public boolean approvalLevelAuthorization(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject beanObject,
			APIRequest apiRequest) throws Exception {
		EntityBeanObject entityBeanToCheck = authInfo.originalEntityOperation == EntityOperation.UPDATE ? authInfo.oldBean : beanObject;
		return isApprovalAuthorized(apiRequest, entityBeanToCheck);
	}

	public boolean authorizeSendForRecommendation(APIRequest apiRequest) throws Exception {
		if (!HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
			// Error code 4002 is raised before any permission check, so a mail-server problem is
			// reported even to users who lack permission.
			throw new SDPAPIException("sdp.common.mail.serverErr", 4002);
		}
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeApprovalActions(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeApprovalLevelActions(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeApprovalSummary(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeResetApprovalLevels(APIRequest apiRequest) throws Exception {
		return isApprovalAuthorized(apiRequest, null);
	}

	public boolean authorizeApprovalHistory(APIRequest apiRequest) throws Exception {
		// Relies on an earlier step having stored the release id as the "approval_module_id"
		// transient value; history only needs view permission.
		Long releaseID = (Long) apiRequest.getTransientValue("approval_module_id");
		return releaseAuthUtil.canView(releaseID, apiRequest.userId);
	}

	/**
	 * eobToCheck is read only in the approval_level DELETE branch, so callers that pass null must
	 * not reach that branch.
	 */
	private boolean isApprovalAuthorized(APIRequest apiRequest, EntityBeanObject eobToCheck) throws Exception {
		EntityBeanObject release = releaseUtil.getParentReleaseObject(apiRequest);
		String convenienceOperation = apiRequest.convenienceOperationName;
		Long userId = apiRequest.userId;
		// Stays 0 for reset_levels, because that path never reads the "stageid" transient value.
		long stageId = 0l;
		boolean isApproveReject = "approve".equals(convenienceOperation) || "reject".equals(convenienceOperation);
		if (release == null) {
			return false;
		}

		// The system user passes every later check, but a missing release is refused first.
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
			return true;
		}

		if (EntityOperation.GET.equals(apiRequest.operation)) {
			return releaseAuthUtil.canView(release, userId);
		}

		// Approval levels on a release driven by a workflow cannot be added by hand.
		if (!release.isNull("workflow") && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level")) && EntityOperation.ADD.equals(apiRequest.operation)) {
			return false;
		}

		if (releaseUtil.isTrashed(release) || releaseUtil.isClosed_Completed(release)) {
			return false;
		}
		if (!"reset_levels".equals(convenienceOperation)) {
			// Every operation except reset_levels needs the "stageid" transient value to be set,
			// or this line fails.
			stageId = Long.parseLong(apiRequest.getTransientValue("stageid").toString());
			// Deletion is still allowed on a stage the release has already passed.
			if (!EntityOperation.DELETE.equals(apiRequest.operation) && releaseUtil.isStageCrossed(release, stageId)) {
				return false;
			}
		}

		// Approve/reject on a single approval and reset_levels are granted only after the trashed,
		// closed and stage-crossed checks have passed.
		if ((isApproveReject && apiRequest.entity.isDescendantOf(Entity.getByName("approval"))) || "reset_levels".equals(convenienceOperation)) {
			return true;
		}

		boolean hasEditPermission = releaseAuthUtil.canEditStage(release, stageId, userId);
		boolean hasApprovePermission = releaseAuthUtil.canApprove(release, userId, stageId);
		// With AllowUserAsApprover enabled, stage edit permission also counts as approve
		// permission.
		if (canUserApprove()) {
			hasApprovePermission = hasEditPermission || hasApprovePermission;
		}
		if (EntityOperation.ADD.equals(apiRequest.operation) || "send_notification".equals(convenienceOperation)) {
			return hasEditPermission || hasApprovePermission;
		} else if (isApproveReject && apiRequest.entity.isDescendantOf(Entity.getByName("approval_level"))) {
			return hasApprovePermission;
		} else if (EntityOperation.UPDATE.equals(apiRequest.operation) && "approval_level".equals(apiRequest.getEntityOrRelationshipName())) {
			if (!hasEditPermission && !hasApprovePermission) {
				return false;
			}
			boolean isCurrentLevel = MultiLevelApprovalUtil.getInstance().isCurrentLevel(apiRequest, release.getId(), apiRequest.entityId, "release", false);
			// On a level that is not current, edit permission is enough. Once the level is
			// current, approve permission is needed; for example, an editor without approve rights
			// on the current level gets false.
			return !isCurrentLevel || hasApprovePermission;
		} else if (EntityOperation.UPDATE.equals(apiRequest.operation) && "approval".equals(apiRequest.getEntityOrRelationshipName())) {
			JSONObject approval = apiRequest.inputData.getBeanObjectInInput().getJSONObject("approval");
			// Changes that include status or comments are allowed for any user who reached this
			// point; other field changes need edit permission.
			if (approval.has("status") || approval.has("comments")) {
				return true;
			}
			return hasEditPermission;
		} else if (EntityOperation.DELETE.equals(apiRequest.operation) && "approval_level".equals(apiRequest.getEntityOrRelationshipName())) {
			if (!hasEditPermission && !hasApprovePermission) {
				return false;
			} else if (eobToCheck.getBoolean("deleted")) {
				return false;
			}
			Long status = eobToCheck.getJSONObject("status").getLong("id");
			// A level that has not been sent yet can be deleted with edit permission alone; a
			// level in any other status needs approve permission.
			return MultiLevelApprovalUtil.to_be_sent.equals(status) || hasApprovePermission;
		} else if (EntityOperation.DELETE.equals(apiRequest.operation) && "approval".equals(apiRequest.getEntityOrRelationshipName())) {
			if (!hasEditPermission && !hasApprovePermission) {
				return false;
			}
			// Loads the approval by its own id under the parent level so its deleted flag and
			// status can be checked, mirroring the level branch above.
			JSONObject approval = MultiLevelApprovalUtil.getInstance().getApproval(release.getId(), "release", apiRequest.navigationInfo.getParentId(), apiRequest, apiRequest.entityId);
			if (approval.getBoolean("deleted")) {
				return false;
			}
			Long status = approval.getJSONObject("status").getLong("id");
			return MultiLevelApprovalUtil.to_be_sent.equals(status) || hasApprovePermission;
		}
		// Any other operation falls back to approve permission.
		return hasApprovePermission;
	}

	public boolean canUserApprove() {
		// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
		// other value disables the option.
		return Boolean.parseBoolean(ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "AllowUserAsApprover"));
	}

	public boolean authorizeDeleteOnActionTakens(APIRequest apiRequest) throws Exception {
		return true;
	}

	public boolean authorizeOtherConvenienceOperations(AuthInfo authInfo, EntityBeanObject beanObject,
			APIRequest apiRequest) throws Exception {
		EntityBeanObject release = releaseUtil.getParentReleaseObject(apiRequest, authInfo);
		EntityOperation operation = authInfo.originalEntityOperation;
		String entityName = authInfo.originalEntity.getName();
		// The stage is taken from the stored bean when the original operation was UPDATE, so a
		// change to the level cannot alter which stage is checked.
		EntityBeanObject entityBeanToCheck = operation == EntityOperation.UPDATE ? authInfo.oldBean : beanObject;
		if (EntityOperation.GET.equals(operation)) {
			return releaseAuthUtil.canView(release, apiRequest.userId);
		} else if (releaseUtil.isTrashed(release) || releaseUtil.isClosed_Completed(release)) {
			return false;
		}

		if (!release.isNull("workflow") && entityName.equals("release_approval_level") && EntityOperation.ADD.equals(operation)) {
			return false;
		}
		Long stageId = null;
		if (entityName.equals("release_approval_level")) {
			if (entityBeanToCheck != null) {
				stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(entityBeanToCheck.getId());
			} else {
				// -1 marks that no level exists yet, as on ADD, and it skips the stage-crossed
				// check below.
				stageId = -1L;
			}
		} else {
			// For child entities, the stage comes from the approval level found in the request
			// path.
			Long levelId = authInfo.parentInfo.getEntityIdInPath("release_approval_level");
			stageId = MultiLevelApprovalUtil.getInstance().getStageIdFromDB(levelId);
		}
		if (!stageId.equals(-1L) && !EntityOperation.DELETE.equals(operation) && releaseUtil.isStageCrossed(release, stageId)) {
			return false;
		}
		boolean hasEditPermission = releaseAuthUtil.canEditStage(release, stageId, apiRequest.userId);
		boolean hasApprovePermission = releaseAuthUtil.canApprove(release, apiRequest.userId, stageId);
		if (canUserApprove()) {
			hasApprovePermission = hasEditPermission || hasApprovePermission;
		}
		boolean isApproveReject = "approve".equals(authInfo.operationName) || "reject".equals(authInfo.operationName);
		if (isApproveReject && entityName.equals("release_approval_level")) {
			return hasApprovePermission;
		} else if (isApproveReject && entityName.equals("release_approval")) {
			// Only the approver assigned to that approval, read from the stored record, may
			// approve or reject it.
			Long approverId = SDPAPIUtil.getEntityBeanObject("release_approval", entityBeanToCheck.getId()).getEntityBeanObject("approver").getId();
			return apiRequest.userId.equals(approverId);
		}
		return hasEditPermission || hasApprovePermission;
	}

	public Long getSiteIdForEntity(Long entityId) {
		try {
			// Any failure while loading the release, such as an unknown id, gives null rather than
			// an exception.
			return releaseUtil.getReleaseBeanWithReqFields(entityId, Collections.singletonList("site")).getEntityBeanObject("site").getId();
		} catch (Exception e) {
			return null;
		}
	}

	public String[] replaceApprovalLink(String content, Long entityId, String key, Long userId, JSONObject levelJSON,
			Long approvalId) throws Exception {
		StringBuilder link = new StringBuilder(ServiceDeskUtil.getInstance().getScheme()).append("://").append(HdServiceDeskUtil.getInstance().getSDWebUrl());
		String[] contents = new String[2];
		// Computed from the content before any replacement; it is returned as contents[1] with the
		// approval_link anchors made non-clickable.
		String dbContent = HtmlParser.getInstance().disableClickableActionForAnchorTag(content,"approval_link");
		link.append("/ui/releases?entity_id=").append(entityId).append("&mode=detail");//ui/releases?entity_id=46126&mode=detail
		// Rewrites the opening tag of every anchor whose markup mentions approval_link (first
		// letters in either case) to point at the release detail page. The next line then replaces
		// ${approval_link} placeholders with the bare URL.
		content = content.replaceAll("<a((?!</a>).)*?[Aa]pproval_[Ll]ink.*?>", "<a href ='" + link.toString() + "'>");
		content = content.replaceAll("\\$\\{[Aa]pproval_[Ll]ink}", link.toString());
		contents[0] = content;
		contents[1] = dbContent;

		return contents;
	}

	public JSONObject getNotificationJSON(Long entityId, Long userId) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject notificationMap;
		// Workflow approvals pass their own parent bean, subject and description in a transient
		// map; otherwise the "Approval_Release" template for the release is used.
		if (apiRequest.getTransientValue("workflowApproval")!=null) {
			Map wfApprovalNotifContent = (Map) apiRequest.getTransientValue("workflowApproval");
			notificationMap = releaseUtil.getReleaseNotificationContent((EntityBeanObject) wfApprovalNotifContent.get("PARENT_BEAN"), (String)wfApprovalNotifContent.get("SUBJECT"), (String)wfApprovalNotifContent.get("DESCRIPTION"));
		} else {
			notificationMap = releaseUtil.getReleaseNotificationContent(entityId, "Approval_Release");
		}
		String subject = (String) notificationMap.get("subject");
		String description = (String) notificationMap.get("description");
		JSONObject notificationContent = new JSONObject();
		notificationContent.put("title", subject);
		notificationContent.put("description", description);
		// The object handed to replaceApprovalVariables is the one returned, with title and
		// description already set.
		MultiLevelApprovalUtil.getInstance().replaceApprovalVariables(apiRequest, notificationContent, entityId);		
		return notificationContent;
	}

	public void addHistoryForApprovalOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<String> diffFields = Arrays.asList("approver", "approval_level", "stage");
		// Works on a clone, so the level name and stage added for history do not change newBean.
		EntityBeanObject historyData = (EntityBeanObject)newBean.clone();
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", info.getParentId(), "=");
		// Looks up the level by the parent id in the navigation path, under the release from the
		// grandparent, and assumes at least one match at index 0.
		JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", info.getGrandParentInfo().getParentId(), (Long)apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);
		historyData.put("approval_level", levelArray.getJSONObject(0).get("name"));
		historyData.put("stage", levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));
		// When the parent request came from a workflow, the history entry is described as made by
		// the workflow instead of by desc.
		if(apiRequest.isSubRequest() &&  Boolean.TRUE.equals(((APIRequest.SubApiRequest) apiRequest).getParentRequest().getTransientValue("fromWorkflow"))){
			desc = "history.byworkflow";
		}

		releaseUtil.addReleaseHistoryForChildOperation(newdo, info.getGrandParentInfo().getParentId(),Entity.getByName("release_approval"),"release_approval_add", historyData, diffFields, desc);
	}


	public void addHistoryForApprovalDeletion(APIRequest apiRequest) throws Exception {			
		// Sub-requests add no deletion history; only a direct request records one.
		if(apiRequest instanceof APIRequest.SubApiRequest){
			return;
		}
		List<String> diffFields = Arrays.asList("approver", "approval_level", "stage");
		NavigationInfo info = apiRequest.navigationInfo;			
		EntityBeanObject historyData = (EntityBeanObject)apiRequest.authInfo.oldBean.clone();
		JSONObject searchCriteria = MultiLevelApprovalUtil.getInstance().getSearchCriteria("id", info.getParentId(), "=");
		JSONArray levelArray = MultiLevelApprovalUtil.getInstance().getApprovalLevels("release", info.getGrandParentInfo().getParentId(), (Long)apiRequest.getTransientValue("stageid"), searchCriteria, null, apiRequest, null);
		historyData.put("approval_level", levelArray.getJSONObject(0).get("name"));
		historyData.put("stage", levelArray.getJSONObject(0).getJSONObject("stage").getLong("id"));	
		if(apiRequest.authInfo!=null){
			releaseUtil.addReleaseHistoryForChildOperation(apiRequest.navigationInfo.getGrandParentInfo().getParentId(), Entity.getByName("release_approval"),"release_approval_delete", historyData, diffFields, null);
		}
	}

	public Long getCurrentStageId(Long entityId) throws Exception {
		if (APIContext.getAPIRequest() != null) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// Workflow-driven requests supply the stage themselves; otherwise the release's stored
			// stage is read.
			if (apiRequest.getTransientValue("fromWorkflow") != null) {
				return (Long) apiRequest.getTransientValue("stageid");
			}
		}
		return releaseUtil.getReleaseBeanWithReqFields(entityId, Collections.singletonList("stage")).getEntityBeanObject("stage").getId();
	}

	@Override
	public boolean autoApproveLevelCriteria(APIRequest apiRequest, String operation, Long levelId, Long userId, Long moduleId, String module, Long statusId, JSONObject approvalLevel, String configuredRule) throws Exception {
		// Only numeric rules are passed to the shared evaluation; any other rule never
		// auto-approves a level.
		if(StringUtil.isNumeric(configuredRule)){
			return super.autoApproveLevelCriteria(apiRequest, operation, levelId, userId, moduleId, module, statusId, approvalLevel, configuredRule);
		}
		return false;

	}

	@Override
	public boolean allowRemovalOfInProgressOrCompletedApprovalLevel(APIRequest apiRequest) throws Exception {
		// The system user may remove in-progress or completed levels only when
		// DeleteWorkflowApprovalLevels is exactly "true"; otherwise the shared rule decides.
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && ReleaseUtil.getInstance().getReleaseConfig("ReleaseApprovals", "DeleteWorkflowApprovalLevels").equals("true")){
			return true;
		}
		return super.allowRemovalOfInProgressOrCompletedApprovalLevel(apiRequest);
	}

	@Override
	public JSONObject transformHistoryDiffJson(JSONObject histDiff){
		JSONObject modifiedHistDiff = super.transformHistoryDiffJson(histDiff);
		String fieldName=modifiedHistDiff.getJSONObject("field").getString("name");
		// Adds a display name for the stage field when the shared transform did not supply one.
		if("stage".equals(fieldName) && !modifiedHistDiff.getJSONObject("field").has("display_name")){
			modifiedHistDiff.getJSONObject("field").put("display_name", SDPAPIUtil.getI18NString("sdp.admin.change.stage"));
		}
		return modifiedHistDiff;
	}

	public String getBaseTableName() {
		return "ReleaseDetails";
	}

	public String getBaseColumnName() {
		return "RELEASEID";
	}

	public boolean approvalClarificationAuthorization(AuthInfo authInfo, JSONArray jsonArray,
			EntityBeanObject beanObject, APIRequest apiRequest) throws Exception {
		// Clarification requests are refused for every release approval.
		return false;
	}

	/**
	 * Builds a subquery of approval level ids whose release is not deleted. For
	 * "my_pending_approvals", levels must be on the release's current stage; for other filters, on
	 * the current or an earlier stage. The result is an IN criterion on
	 * ApprovalDetails.approval_level_id, and baseCriteria must be non-null.
	 */
	public Criteria getModuleCriteriaForAllApprovals(Criteria baseCriteria, String filterName) throws Exception {
		SelectQueryImpl releaseQuery = new SelectQueryImpl (Table.getTable("ApprovalLevel"));
		releaseQuery.addJoin(new Join("ApprovalLevel","ReleaseApprovalLevel",new String[]{"id"},new String[]{"LevelID"},Join.INNER_JOIN));
		releaseQuery.addJoin(new Join("ReleaseApprovalLevel","ReleaseDetails",new String[]{"EntityID"},new String[]{"RELEASEID"},Join.LEFT_JOIN));
		releaseQuery.addSelectColumn(Column.getColumn("ApprovalLevel","id"));
		Criteria isDeletedCrit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"),null,QueryConstants.EQUAL);
		baseCriteria=baseCriteria.and(isDeletedCrit);
		if ("my_pending_approvals".equals(filterName)) {
			Criteria currentSatge = new Criteria (Column.getColumn("ReleaseApprovalLevel","StageID"),Column.getColumn("ReleaseDetails", "STAGEID"), QueryConstants.EQUAL);
			baseCriteria = baseCriteria.and(currentSatge);
		} else {
			Criteria isStageCrossed = new Criteria(Column.getColumn("ReleaseApprovalLevel", "StageID"), Column.getColumn("ReleaseDetails", "STAGEID"), QueryConstants.LESS_EQUAL);
			baseCriteria = baseCriteria.and(isStageCrossed);
		}
		if(!ApprovalUtil.getInstance().showAllPendingApproval()) {
			// Unless every pending approval is to be shown, releases in a Success, Failed or
			// Cancelled status of the Close stage are excluded by status id.
			Long compSgId = ReleaseAdminUtil.getInstance().getStageId("Close");
			JSONObject statusCrit=RuleParser.getCriteriaObject("status_type", new String[]{"Success","Failed","Cancelled"}, 0);
			ArrayList<Long> statusIds=new ArrayList<Long>();
			JSONArray statusList = ReleaseAdminUtil.getInstance().getReleaseStatuses(compSgId,statusCrit);
			for(int i=0;i<statusList.length();i++){
				statusIds.add(statusList.getJSONObject(i).getLong("id"));
			}
			baseCriteria = baseCriteria.and(new Criteria(Column.getColumn("ReleaseDetails", "STATUSID"),statusIds.toArray(),QueryConstants.NOT_IN));
		}
		releaseQuery.setCriteria(baseCriteria);		
		DerivedColumn column = new DerivedColumn("approval_level_id",releaseQuery);
		Criteria releaseCrit = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"),column,QueryConstants.IN);
		return releaseCrit;
	}
}
