package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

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

	private static final Logger LOGGER = Logger.getLogger(ApprovalHandler.class.getName());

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
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		return ApprovalLevelHandler.transformForModule(apiRequest, entity, super.convertToJSON(apiRequest, dobj));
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
	protected EntityEvent fireEvent(APIRequest apiRequest, EventType type, EntityBeanObject oldBean, EntityBeanObject newBean, Map<String, FieldDiff> diff,
			boolean before) throws Exception {
		return ApprovalLevelHandler.tellModuleListener(super.fireEvent(apiRequest, type, oldBean, newBean, diff, before), before);
	}

	@Override
	protected EntityBeanObject addEntity(APIRequest apiRequest, EntityBeanObject bean) throws Exception {
		bean.put("status", new JSONObject().put("id", MultiLevelApprovalUtil.to_be_sent));
		return super.addEntity(apiRequest, bean);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		String operation = apiRequest.convenienceOperationName;
		if ("get_notification_content".equals(operation) || "send_notification".equals(operation)) {
			return handleNotification(apiRequest, operation);
		}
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
		JSONObject level = updateLevelStatus(apiRequest, levelId, apiRequest.entityId, newStatus);
		ApprovalLevelHandler.tellModuleListener(new EntityEvent(apiRequest, EventType.UPDATE, entity, approval, get(apiRequest.entityId), null), false);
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
	 * The approval mail of the level's module (get_notification_content: its title and
	 * description, from the module's approval handler), and its sending (send_notification): each
	 * approval of the level still to be sent, whose approver has a mail address, gets the mail with
	 * its own approval link, becomes pending and, where approval reminders are on, is reminded in
	 * time (one that cannot be mailed stays to be sent); the ids of those mailed
	 * (mail_sent_success_approvals) go to the module listener's postDB.
	 */
	private APIResult handleNotification(APIRequest apiRequest, String operation) throws Exception {
		String module = ApprovalLevelHandler.setApprovalModule(apiRequest);
		Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
		Long levelId = apiRequest.navigationInfo.getParentId();
		apiRequest.setTransientValue("stageid", ApprovalLevelHandler.getMLA().getStageIdFromDB(levelId));
		MLAModuleHandler handler = (MLAModuleHandler) ApprovalLevelHandler.getModuleClass(module, "approval_handler");
		boolean authorized = !apiRequest.requestPolicy.isRoleCheckNeeded()
				|| ("get_notification_content".equals(operation) ? handler.authorizeGetNotificationContent(apiRequest) : handler.authorizeSendForRecommendation(apiRequest));
		if (!authorized) {
			throw new SDPAPIException(4002);
		}
		if ("get_notification_content".equals(operation)) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("notification");
			er.setData(handler.getNotificationJSON(moduleId, apiRequest.userId));
			apiRequest.er = er;
			return new APIResult(er);
		}
		JSONObject input = apiRequest.inputData == null ? null : apiRequest.inputData.getInputJSON().optJSONObject("approval");
		JSONObject notification = input == null ? null : input.optJSONObject("notification");
		if (notification == null) {
			notification = handler.getNotificationJSON(moduleId, apiRequest.userId);
		}
		DataObject levelDO = ApprovalLevelHandler.getMLA().getApprovalLevelWithApprovalsReminderDO(new Long[] { levelId }, true, true);
		List<Long> mailed = new ArrayList<Long>();
		Long remindAt = ApprovalReminderUtil.getInstance().isApprovalReminderEnabled() ? ApprovalReminderUtil.getInstance().getApprovalRemindTime(System.currentTimeMillis(), handler.getSiteIdForEntity(moduleId)) : null;
		for (Iterator rows = levelDO.getRows("ApprovalDetails"); rows.hasNext();) {
			Row approval = (Row) rows.next();
			Long approver = (Long) approval.get("APPROVERID");
			String email = approver == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(approver);
			if (!MultiLevelApprovalUtil.to_be_sent.equals(approval.get("STATUSID")) || email == null || email.trim().isEmpty()) {
				continue;
			}
			Long approvalId = (Long) approval.get("APPROVALID");
			String description = handler.replaceApprovalLink(notification.optString("description"), moduleId, module, approver, get(approvalId), approvalId)[0];
			try {
				NotificationFactory.getInstance().sendMailNotification(email, notification.optString("title"), description, null, "text/html");
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "The approval " + approvalId + " could not be mailed; it stays to be sent", e);
				continue;
			}
			UpdateQueryImpl update = new UpdateQueryImpl("ApprovalDetails");
			update.setUpdateColumn("STATUSID", MultiLevelApprovalUtil.pending);
			update.setUpdateColumn("EMAIL", email);
			update.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(update);
			if (remindAt != null) {
				ApprovalLevelHandler.getMLA().deleteReminder(approvalId);
				DataObject reminder = DataAccessUtil.getInstance().constructDataObject();
				Row reminderRow = new Row("ApprovalReminder");
				reminderRow.set("APPROVALID", approvalId);
				reminderRow.set("APPR_REMIND_TIME", remindAt);
				reminderRow.set("REMINDER_COUNT", 0L);
				reminder.addRow(reminderRow);
				DataAccessUtil.getInstance().add(reminder);
			}
			mailed.add(approvalId);
		}
		if (!mailed.isEmpty()) {
			UpdateQueryImpl level = new UpdateQueryImpl("ApprovalLevel");
			level.setUpdateColumn("status_id", MultiLevelApprovalUtil.pending);
			level.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(level);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("approval");
		er.setData(new JSONObject().put("mail_sent_success_approvals", new JSONArray(mailed)));
		apiRequest.er = er;
		MLAModuleListener listener = (MLAModuleListener) MultiLevelApprovalUtil.allInstances.get(module).get("approval_listener");
		if (listener != null && !mailed.isEmpty()) {
			listener.postDB(apiRequest, mailed, levelId, moduleId, apiRequest.userId, module, operation, null);
		}
		return new APIResult(er);
	}

	/**
	 * The level's status once the approval is acted on, by the level's rule: approved when its
	 * approvals not deleted meet the rule (anyone_approves and first_response_action: this one
	 * approves; a percentage: getApprovedPercent reaches it; else everyone approves), else denied once
	 * one is denied, else as it stands; the level (id, status) as it now is. A change of the
	 * level's status is told to the module's listener as the level's update.
	 */
	private JSONObject updateLevelStatus(APIRequest apiRequest, Long levelId, Long approvalId, Long actionStatus) throws Exception {
		DataObject levelDO = ApprovalLevelHandler.getMLA().getApprovalLevelWithApprovalsReminderDO(new Long[] { levelId }, true, false);
		Long levelStatus = (Long) levelDO.getFirstValue("ApprovalLevel", "status_id");
		String rule = (String) levelDO.getFirstValue("ApprovalLevel", "rule_value");
		JSONArray approvals = new JSONArray();
		boolean allApproved = true, anyDenied = false;
		for (Iterator rows = levelDO.getRows("ApprovalDetails"); rows.hasNext();) {
			Row row = (Row) rows.next();
			Object status = row.get("STATUSID");
			allApproved &= MultiLevelApprovalUtil.approved.equals(status);
			anyDenied |= MultiLevelApprovalUtil.denied.equals(status);
			approvals.put(new JSONObject().put("id", row.get("APPROVALID")).put("deleted", Boolean.TRUE.equals(row.get("ISDELETED")))
					.put("status", new JSONObject().put("id", status)));
		}
		boolean approved;
		if ("anyone_approves".equals(rule) || "first_response_action".equals(rule)) {
			approved = MultiLevelApprovalUtil.approved.equals(actionStatus);
		} else if (rule != null && rule.matches("\\d+")) {
			approved = ApprovalLevelHandler.getMLA().getApprovedPercent(approvals, actionStatus, approvalId) >= Float.parseFloat(rule);
		} else {
			approved = allApproved;
		}
		Long newStatus = approved ? MultiLevelApprovalUtil.approved : anyDenied ? MultiLevelApprovalUtil.denied : levelStatus;
		if (newStatus != null && !newStatus.equals(levelStatus)) {
			UpdateQueryImpl update = new UpdateQueryImpl("ApprovalLevel");
			update.setUpdateColumn("status_id", newStatus);
			update.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, QueryConstants.EQUAL));
			DataAccessUtil.getInstance().update(update);
			EntityBeanObject oldLevel = new EntityBeanObject(), newLevel = new EntityBeanObject();
			oldLevel.put("id", levelId).put("status", new JSONObject().put("id", levelStatus));
			newLevel.put("id", levelId).put("status", new JSONObject().put("id", newStatus));
			ApprovalLevelHandler.tellModuleListener(new EntityEvent(apiRequest, EventType.UPDATE, apiRequest.navigationInfo.getParentEntity(), oldLevel, newLevel, null), false);
		}
		return new JSONObject().put("id", levelId).put("status", new JSONObject().put("id", newStatus));
	}
}
