package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The approvals of an approval level (approval; /<module>s/{id}/approval_levels/{level}/approvals):
 * an approver added to the level, to be sent; approve and reject, by the approver, set the
 * approval's status, comments and time, then the level's status (denied once an approval is
 * denied, approved once all its approvals are), and tell the module's listener
 * (postApprovalAction: a release's workflow goes on).
 */
public class ApprovalHandler extends DefaultEntityHandler {

	public ApprovalHandler(Entity entity) throws Exception {
		super(entity);
	}

	@Override
	public void handleAPICall(APIRequest apiRequest) throws Exception {
		ApprovalLevelHandler.serveUnderBaseName(apiRequest, () -> {
			super.handleAPICall(apiRequest);
			return null;
		});
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
			return false;
		}
		if (!apiRequest.requestPolicy.isRoleCheckNeeded()) {
			return true;
		}
		String module = ApprovalLevelHandler.setApprovalModule(apiRequest);
		MLAModuleHandler handler = (MLAModuleHandler) ApprovalLevelHandler.getModuleClass(module, "approval_handler");
		apiRequest.setTransientValue("stageid", ApprovalLevelHandler.getMLA().getStageIdFromDB(apiRequest.navigationInfo.getParentId()));
		return handler.approvalAuthorization(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected EntityBeanObject addEntity(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
		return super.addEntity(apiRequest, bean);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operation = apiRequest.convenienceOperationName;
		if (!"approve".equals(operation) && !"reject".equals(operation)) {
			return super.handleOperation(apiRequest);
		}
		if (apiRequest.entityId == null) {
			throw new SDPAPIException(4007);
		}
		String module = ApprovalLevelHandler.setApprovalModule(apiRequest);
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long levelId = apiRequest.navigationInfo.getParentId();
		apiRequest.authInfo = newAuthInfo(apiRequest, EntityOperation.UPDATE);
		EntityBeanObject approval = get(apiRequest.entityId);
		apiRequest.authInfo.oldBean = approval;
		if (!isAuthorized(apiRequest.authInfo, null, approval, apiRequest)) {
			throw new SDPAPIException(4002);
		}
		Long approver = approval.getJSONObject("approver").getLong("id");
		if (!approver.equals(apiRequest.userId) && !ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)) {
			throw new SDPAPIException(4002);
		}
		Long status = approval.getJSONObject("status").getLong("id");
		if (approval.optBoolean("deleted") || !(MultiLevelApprovalUtil.pending.equals(status) || MultiLevelApprovalUtil.to_be_sent.equals(status))) {
			throw new SDPAPIException(4001, "status");
		}
		JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON().optJSONObject("approval");
		String comments = input == null ? null : input.optString("comments", null);
		Long newStatus = "approve".equals(operation) ? MultiLevelApprovalUtil.approved : MultiLevelApprovalUtil.denied;
		UpdateQueryImpl update = new UpdateQueryImpl("ApprovalDetails");
		update.setUpdateColumn("STATUSID", newStatus);
		update.setUpdateColumn("COMMENTS", comments);
		update.setUpdateColumn("ACTION_DATE", System.currentTimeMillis());
		update.setUpdateColumn("APPROVEDBY", apiRequest.userId);
		update.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), apiRequest.entityId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(update);
		JSONObject level = updateLevelStatus(levelId);
		MLAModuleListener listener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		if (listener != null) {
			listener.postApprovalAction(apiRequest, comments, apiRequest.entityId, moduleId, apiRequest.userId, module, level, newStatus);
		}
		if (apiRequest.er.getData() == null) {
			apiRequest.er.setData(get(apiRequest.entityId));
		}
		return new APIResult(apiRequest.er);
	}

	/**
	 * The level's status from its approvals not deleted: denied once one is denied, approved once
	 * all are approved, else as it stands; the level (id, status) as it now is.
	 */
	private JSONObject updateLevelStatus(Long levelId) throws Exception {
		DataObject levelDO = ApprovalLevelHandler.getMLA().getApprovalLevelWithApprovalsReminderDO(new Long[] { levelId }, true, false);
		Long levelStatus = (Long) levelDO.getFirstValue("ApprovalLevel", "status_id");
		boolean allApproved = true, anyDenied = false;
		for (Iterator rows = levelDO.getRows("ApprovalDetails"); rows.hasNext();) {
			Object status = ((Row) rows.next()).get("STATUSID");
			allApproved &= MultiLevelApprovalUtil.approved.equals(status);
			anyDenied |= MultiLevelApprovalUtil.denied.equals(status);
		}
		Long newStatus = anyDenied ? MultiLevelApprovalUtil.denied : allApproved ? MultiLevelApprovalUtil.approved : levelStatus;
		if (newStatus != null && !newStatus.equals(levelStatus)) {
			UpdateQueryImpl update = new UpdateQueryImpl("ApprovalLevel");
			update.setUpdateColumn("status_id", newStatus);
			update.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(update);
		}
		return new JSONObject().put("id", levelId).put("status", new JSONObject().put("id", newStatus));
	}
}
