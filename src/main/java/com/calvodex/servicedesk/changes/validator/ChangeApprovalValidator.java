/*
 * Validates approval levels for changes and checks requests that reset them. validateApprovalLevel
 * adds change-specific stage and rule checks after the parent class's check.
 * validateResetApprovalLevels asks isStageVisited whether the earliest requested stage was entered
 * and then left or re-entered, using the change's ChangeStatusComments rows ordered by COMMENTID.
 * Callers use one lazily created instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class ChangeApprovalValidator extends MLAModuleValidator {

	private static ChangeApprovalValidator changeApprovalValidator = null;

	protected ChangeApprovalValidator() {

	}

	public static ChangeApprovalValidator getInstance() {
		if (changeApprovalValidator == null) {
			changeApprovalValidator = new ChangeApprovalValidator();
		}
		return changeApprovalValidator;
	}

	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {}

	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		super.validateApprovalLevel(diff, currentBean, apiRequest);
		// On add, the stage id is mapped to a name, and the change must not already have crossed
		// that stage.
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			Long stageId = (Long) apiRequest.getTransientValue("stageid");
			String stageName = CMQueryUtil.getInstance().getAllStageIDWithName().get(stageId);
			Long changeId = Long.parseLong(apiRequest.getTransientValue("approval_module_id").toString());
			if (ChangeODAPIUtil.getInstance().hasStageCrossed(changeId, stageName)) {
				throw new SDPAPIException("api.mla.change.stageid.not.valid", 4201, "approval");
			}
		}

		String rule = currentBean.getJSONObject("rule").getString("value");
		boolean incorrectRule = false;
		// With a workflow configured, only the three named rules are accepted; without one, only
		// the strings "33", "50", "75" and "100" are, so "60" is rejected.
		if (ChangeODAPIUtil.getInstance().hasWorkFlowConfigured(apiRequest)) {
			if (!"anyone_approves".equals(rule) && !"everyone_approves".equals(rule) && !"first_response_action".equals(rule)) {
				incorrectRule = true;
			}
		} else if (!"33".equals(rule) && !"50".equals(rule) && !"75".equals(rule) && !"100".equals(rule)) {
			incorrectRule = true;
		}

		if (incorrectRule) {
			throw new SDPAPIException("api.mla.change.incorrect.rule", 4201, "approval");
		}
	}

	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
		Long changeId = (Long) apiRequest.getTransientValue("approval_module_id");
		// Here the stageid transient value is read as an array of stage ids.
		JSONArray stageId = (JSONArray) apiRequest.getTransientValue("stageid");
		boolean isValid = isStageVisited(changeId, stageId);
		if (!isValid) {
			throw new SDPAPIException("api.mla.change.stage.not.revisited", 4201, "approval_level");
		}
	}

	/**
	 * Accepts only ids present in the map of all stage ids and names.
	 */
	public boolean validateStageId(Long stageId) throws Exception {
		ReadOnlyMap<Long, String> stageMap = ChangeAdminUtil.getInstance().getAllStageIDWithName();
		return stageMap.containsKey(stageId);
	}

	public boolean isStageVisited(Long changeId, JSONArray stageIds) throws Exception {
		boolean isValid = true;
		// The smallest id in the array is the one tested; for [5,3,7] that is 3. An empty array
		// makes getLong(0) throw.
		Long stageId = stageIds.getLong(0);
		for (int i = 0; i < stageIds.length(); i++) {
			Long currstageId = stageIds.getLong(i);
			if (stageId > currstageId) {
				stageId = currstageId;
			}
		}
		boolean isVisitedOnce = false;
		boolean isVisitingAgain = false;
		DataObject changeStatusDObj = getChangeStatusDObj(changeId);
		Long previousStage = 0L;
		Iterator<Row> iter = changeStatusDObj.getRows("ChangeStatusComments");
		// Walk the status history in order: the lowest stage must have been entered once and then re-entered or left
		while (iter.hasNext()) {
			Row row = iter.next();
			Long currentStageId = (Long) row.get("WFSTAGEID");
			// For stage 3, the history 3,4,3 succeeds on the third row because the previous row is
			// 4, and 3,4 succeeds because the last row is another stage. The history 2,3,3 fails
			// because its last row is still 3.
			if (isVisitedOnce && (currentStageId.equals(stageId) && !previousStage.equals(stageId) || (!iter.hasNext() && !currentStageId.equals(stageId)))) {
				isVisitingAgain = true;
				break;
			}
			if (currentStageId.equals(stageId)) {
				isVisitedOnce = true;
			}
			previousStage = currentStageId;
		}
		// An empty history, or one that never reaches the stage, also returns false.
		if (!isVisitingAgain) {
			isValid = false;
		}
		return isValid;
	}

	private DataObject getChangeStatusDObj(Long changeId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeStatusComments"));
		sql.addSelectColumn(new Column("ChangeStatusComments", "*"));
		sql.setCriteria(new Criteria(new Column("ChangeStatusComments", "CHANGEID"), changeId, QueryConstants.EQUAL));
		// The walk in isStageVisited depends on this COMMENTID ordering.
		sql.addSortColumn(new SortColumn(Column.getColumn("ChangeStatusComments", "COMMENTID"), true));
		return DataAccessUtil.getInstance().get(sql);
	}

}
