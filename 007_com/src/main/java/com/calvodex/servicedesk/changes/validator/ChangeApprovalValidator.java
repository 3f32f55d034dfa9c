/*
 * Validates approval levels for changes on top of the shared multi-level approval checks in
 * MLAModuleValidator. validateApprovalLevel rejects a new level for a stage the change has already
 * passed, unless the change is being copied, and limits numeric rule values to 33, 50, 75 or 100.
 * validateResetApprovalLevels allows a reset only when isStageVisited finds, in the change's
 * status history ordered by COMMENTEDON, that the lowest requested stage was entered again after
 * its first visit. A single instance is created lazily through getInstance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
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
	
	protected ChangeApprovalValidator(){
		super();
	}
	
	public static ChangeApprovalValidator getInstance() {
		if(changeApprovalValidator == null) {
			changeApprovalValidator = new  ChangeApprovalValidator();
		}
		return changeApprovalValidator;
	}

	public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
	}
	@Override
	public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The parent checks run first; the change-specific checks below run only if those pass.
		super.validateApprovalLevel(diff, currentBean, apiRequest);
		if (EntityOperation.ADD.equals(apiRequest.operation)) {
			// The stage id, change id and copy flag come from the request's transient values; the
			// stage id is mapped to its name because hasStageCrossed takes the name.
			Long stageId = (Long)apiRequest.getTransientValue("stageid");
			String stageName = (String) CMQueryUtil.getInstance().getAllStageIDWithName().get(stageId);
			Long changeId = Long.parseLong(apiRequest.getTransientValue("approval_module_id").toString()); //No I18N
			if (apiRequest.getTransientValue("COPY_CHANGE") == null && ChangeODAPIUtil.getInstance().hasStageCrossed(changeId, stageName)) {
				throw new SDPAPIException("api.mla.change.stageid.not.valid",4201,"approval");
			}
		}
		String rule = currentBean.getJSONObject("rule").getString("value"); // No I18N
		// Non-numeric rule values skip this check; a numeric value such as "60" is rejected.
		if(StringUtil.isNumeric(rule) && !("33".equals(rule) || "50".equals(rule) || "75".equals(rule) || "100".equals(rule)) ){
			throw new SDPAPIException("api.mla.change.incorrect.rule",4201,"approval"); //No I18N
		}
	}
	
	public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception{
		// Here stageid is a JSONArray of stage ids, unlike the single Long read on add.
		Long changeId = (Long)apiRequest.getTransientValue("approval_module_id");
		JSONArray stageId = (JSONArray)apiRequest.getTransientValue("stageid");
		boolean isValid = isStageVisited(changeId, stageId);
		if(!isValid){
			throw new SDPAPIException("api.mla.change.stage.not.revisited",4201,"approval_level");
		}
	}
	
	public boolean validateStageId(Long stageId) throws Exception {
		// True only when the id is one of the stage ids known to ChangeAdminUtil.
		ReadOnlyMap<Long, String> stageMap = ChangeAdminUtil.getInstance().getAllStageIDWithName();
		return stageMap.containsKey(stageId);
	}
	
	public boolean isStageVisited(Long changeId, JSONArray stageIds) throws Exception {
		boolean isValid = true;
		// Finds the smallest id in the array; an empty array already fails at getLong(0) with a
		// JSONException.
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
		// After the lowest stage was reached, it counts as revisited when it is entered again or the change ends up in another stage
		while (iter.hasNext()) {
			Row row = iter.next();
			Long currentStageId = (Long) row.get("WFSTAGEID");
			
			// This check runs before the row is marked visited, so the first row at the stage
			// never counts as a revisit.
			if (isVisitedOnce) {
				// Examples with stage 2: rows 1,2,3 count, because the last row is stage 3; rows
				// 2,3,2 count at the second 2, since the row before it is stage 3; rows 1,2,2 do
				// not count, because the repeat follows a row at stage 2 and the last row is stage
				// 2.
				if ((currentStageId.equals(stageId) && !previousStage.equals(stageId)) || (!iter.hasNext() && !currentStageId.equals(stageId))) {
					isVisitingAgain = true; 
					break;
				}
			}
			if (currentStageId.equals(stageId)) {
				isVisitedOnce = true;
			}
			previousStage = currentStageId;
		}
		if (!isVisitingAgain) {
			isValid = false;
		}
			
		return isValid;
	}
	
	private DataObject getChangeStatusDObj(Long changeId) throws Exception {
		// Loads every ChangeStatusComments row of the change in ascending COMMENTEDON order, so
		// that isStageVisited walks the history in time order.
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeStatusComments"));
		sql.addSelectColumn(new Column("ChangeStatusComments","*"));
		sql.setCriteria(new Criteria(new Column("ChangeStatusComments","CHANGEID"),changeId,0));
		sql.addSortColumn(new SortColumn(Column.getColumn("ChangeStatusComments","COMMENTEDON"), true));
		return DataAccessUtil.getInstance().get(sql);
	}
	
}
