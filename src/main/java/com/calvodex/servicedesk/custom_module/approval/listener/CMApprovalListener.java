/*
 * Listens to events on approval levels and approvals and keeps the parent CM record's
 * approval_status in step with the level status. It also writes CM history rows when approval mail
 * is sent and when an approval is approved or rejected. For a level delete, beforeDBEvent stores
 * an "isCurrentLevel" flag on the request, and the deleted-level branch of afterDBEvent reads that
 * flag back, so the before hook must run first. Every status change goes through
 * changeCMApprovalStatus. It compares the new status with the stored one and calls the update API
 * as the system user only when they differ.
 */
package com.calvodex.servicedesk.custom_module.approval.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.ApprovalLevelBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.signal.SignalProcessor;
import com.calvodex.sdpod.v3api.workflow.util.FlowBuilderUtil;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMApprovalListener extends MLAModuleListener {

	/**
	 * Created lazily by getInstance together with mlaUtil. Methods that use mlaUtil expect
	 * getInstance to have run at least once, or they fail on a null reference.
	 */
	private static CMApprovalListener cmApprovalListener = null;
	private static MultiLevelApprovalUtil mlaUtil = null;
	private static Logger logger = Logger.getLogger(CMApprovalListener.class.getName());

	private CMApprovalListener() throws Exception {
	}

	/**
	 * Synchronized so concurrent first calls create a single instance and assign mlaUtil under the
	 * same lock.
	 */
	public static synchronized CMApprovalListener getInstance() throws Exception {
		if (cmApprovalListener == null) {
			cmApprovalListener = new CMApprovalListener();
			mlaUtil = MultiLevelApprovalUtil.getInstance();
		}
		return cmApprovalListener;
	}

	public String getApprovalReplyInfo() throws Exception {
		// The key is the module name appended to a fixed prefix; for a module named M it reads
		// "APPROVAL_TEMPLATE_M".
		String param = "APPROVAL_TEMPLATE_" + mlaUtil.getModule();
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(param, "ApprovalEmailReplyAction");
	}

	/**
	 * Of its parameters, it uses only apiRequest, levelId, moduleId and module. It syncs the CM
	 * status from the level and then adds one group of history rows for each approval whose mail
	 * was sent.
	 */
	public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation, Map<String, List<String>> unresolvedRoles) {

		// Both arrays start empty, so if the update result has neither key, the loop adds nothing
		// and no write happens.
		JSONArray successIds = new JSONArray(), mailSentFailedArray = new JSONArray();
		// The mail results may sit under the plural "approvals" key or the singular "approval"
		// key; the plural one is checked first.
		if (apiRequest.er.getResultJSON(EntityOperation.UPDATE).has("approvals")) {
			successIds = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approvals").getJSONArray("mail_sent_success_approvals");
			mailSentFailedArray = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approvals").getJSONArray("mail_sent_failed_approvals");
		} else if (apiRequest.er.getResultJSON(EntityOperation.UPDATE).has("approval")) {
			successIds = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval").getJSONArray("mail_sent_success_approvals");
			mailSentFailedArray = apiRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval").getJSONArray("mail_sent_failed_approvals");
		}
		try {
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();

			// The level JSON cached on the request as "updatedLevelJSON" is reused when present;
			// otherwise the level is fetched through the API.
			JSONObject levelJSON = (apiRequest.getTransientValue("updatedLevelJSON") != null) ? (JSONObject) apiRequest.getTransientValue("updatedLevelJSON") : CMApprovalListener.mlaUtil.getApprovalLevelWithApprovalsAPI(moduleId, module, levelId, apiRequest);
			// The status sync runs before the history rows are built. Any failure here, including
			// a RuntimeException from changeCMApprovalStatus, lands in the catch below, so no
			// history is written for that call.
			changeCMApprovalStatus(((ApprovalLevelBean) levelJSON).getStatus(), apiRequest);

			// Each successful id adds three rows: a sent row, the level name and the approver id.
			// Ids not found in the level JSON are skipped.
			for (int i = 0; i < successIds.length(); i++) {
				Long approvalId = successIds.getLong(i);
				EntityBeanObject approvalJSON = (EntityBeanObject) CMApprovalListener.mlaUtil.getApprovalJSONFormLevelJSON(levelJSON, approvalId);
				if (approvalJSON != null) {
					CMApprovalListener.mlaUtil.fillHistoryRow(module, dobj, "approval_sent", null, moduleId);
					CMApprovalListener.mlaUtil.fillHistoryDiffRow(module, dobj, "approval_level", null, levelJSON.getString("name"));
					CMApprovalListener.mlaUtil.fillHistoryDiffRow(module, dobj, "approver", null, approvalJSON.getJSONObject("approver").getLong("id"));
				}
			}
			// The add is skipped when no rows were filled, for example when every id was missing
			// from the level.
			if (!dobj.isEmpty()) {
				com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dobj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while adding CM history for approval notification mail" + e);
		}
	}

	public void beforeDBEvent(EntityEvent event) throws Exception {
		// The returned instance is discarded; the call only makes sure the shared util singleton
		// exists.
		MultiLevelApprovalUtil.getInstance();
		if (MultiLevelApprovalUtil.isDescendantOfApprovalLevel(event.getEntity())) {
			// Sub-entity deletes from the CM record return early, so no flag is stored for them;
			// afterDBEvent also skips those requests.
			if (MultiLevelApprovalUtil.isFromCMSubEntityDelete(event.request)) {
				return;
			}
			if (EntityOperation.DELETE.equals(event.request.operation)) {
				String module = CMApprovalListener.mlaUtil.getModule();

				Long moduleId = CMApprovalListener.mlaUtil.getModuleId(event.getEntity().getName(), event.request.navigationInfo);
				boolean isCurrentLevel = CMApprovalListener.mlaUtil.isCurrentLevel(event.request, moduleId, event.request.entityId, module);
				// The deleted-level branch of afterDBEvent unboxes this flag, so that branch
				// depends on it being set here.
				event.request.setTransientValue("isCurrentLevel", Boolean.valueOf(isCurrentLevel));
			}
		}
	}

	/**
	 * Four checks run one after another on every event: level status updates, level deletion,
	 * approval status updates, and signal processing.
	 */
	public void afterDBEvent(EntityEvent event) throws Exception {
		Boolean isWorkflowApproval = false;
		String module = CMApprovalListener.mlaUtil.getModule();
		// Stays false unless a flow builder exists for the module and reports the record as a
		// workflow approval.
		if (FlowBuilderUtil.getInstance(module).isPresent()) {
			isWorkflowApproval = FlowBuilderUtil.getInstance(module).get().isWorkFlowApproval(CMApprovalListener.mlaUtil.getModuleId());
		}
		event.getEntity().getName();
		APIRequest apiRequest = event.request;
		if (MultiLevelApprovalUtil.isDescendantOfApprovalLevel(event.getEntity()) && EntityOperation.UPDATE.equals(event.request.operation)) {
			EntityBeanObject oldBean = event.old_ro_beanobj;
			EntityBeanObject newBean = event.new_beanobj;
			Long old_statusId = oldBean.getJSONObject("status").getLong("id");
			Long statusId = newBean.getJSONObject("status").getLong("id");
			if (!old_statusId.equals(statusId)) {
				// Workflow approvals only reset the CM status to pending for these request origins
				boolean canChangeCMStatus = !isWorkflowApproval.booleanValue();
				// For example, a workflow approval moving to pending with "from" set to
				// "RULE_UPDATE" updates the CM status. The same move with no "from" value leaves
				// it unchanged.
				if (!canChangeCMStatus && statusId.equals(MultiLevelApprovalUtil.pending)) {
					String from = (apiRequest.getTransientValue("from") != null) ? (String) apiRequest.getTransientValue("from") : null;
					ArrayList<String> allowedCases = new ArrayList<String>(Arrays.asList(new String[] { "APPROVAL_ACTION", "RULE_UPDATE", "APPROVAL_DELETE" }));
					canChangeCMStatus = (from != null && allowedCases.contains(from));
				}
				if (canChangeCMStatus) {
					try {
						changeCMApprovalStatus(statusId, event.request);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception while adding CM history for approval approved/rejected operations. " + e);
					}
				}
			}
		}
		// Only top-level, non-workflow deletes of the current level re-derive the CM status, not
		// sub-requests or CM sub-entity deletes.
		if (MultiLevelApprovalUtil.isDescendantOfApprovalLevel(event.getEntity()) && EventType.MARKED_AS_DELETED.equals(event.getType()) && !event.request.isSubRequest() && !MultiLevelApprovalUtil.isFromCMSubEntityDelete(event.request) && ((
			((Boolean) event.request.getTransientValue("isCurrentLevel"))).booleanValue()) &&
			!isWorkflowApproval.booleanValue()) {
			Long moduleId = CMApprovalListener.mlaUtil.getModuleId();

			int approvalLevelCount = CMApprovalListener.mlaUtil.getApprovalLevelCount(moduleId, null, module, apiRequest);
			// When levels remain, the CM status copies the last non-deleted level's status. With
			// no levels left, approval_status is cleared to null. Failures here are not caught, so
			// they propagate out of afterDBEvent.
			if (approvalLevelCount > 0) {

				JSONObject searchCriteria = CMApprovalListener.mlaUtil.getSearchCriteria("deleted", Boolean.valueOf(false), "=");
				JSONObject lastApprovalLevelJson = CMApprovalListener.mlaUtil.getLastApprovalLevelAPI(moduleId, module, null, apiRequest, searchCriteria);
				Long status = lastApprovalLevelJson.getJSONObject("approval_level").getJSONObject("status").getLong("id");
				changeCMApprovalStatus(status, apiRequest);
			} else {
				changeCMApprovalStatus(null, apiRequest);
			}
		}
		if (MultiLevelApprovalUtil.isDescendantOfApproval(event.getEntity()) && EntityOperation.UPDATE.equals(event.request.operation)) {
			EntityBeanObject oldBean = event.old_ro_beanobj;
			EntityBeanObject newBean = event.new_beanobj;
			Long old_statusId = oldBean.getJSONObject("status").getLong("id");
			Long statusId = newBean.getJSONObject("status").getLong("id");
			// Only a move into approved or denied writes history; other transitions, such as back
			// to pending, add nothing.
			if (!old_statusId.equals(statusId) && (statusId.equals(MultiLevelApprovalUtil.approved) || statusId.equals(MultiLevelApprovalUtil.denied))) {
				try {
					Long moduleId = CMApprovalListener.mlaUtil.getModuleId(event.getEntity().getName(), event.request.navigationInfo);
					DataObject dobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
					String operName = statusId.equals(MultiLevelApprovalUtil.approved) ? "approval_approved" : "approval_rejected";
					String cm_module = CMApprovalListener.mlaUtil.getModule();
					CMApprovalListener.mlaUtil.fillHistoryRow(cm_module, dobj, operName, newBean.getJSONObject("approver").getLong("id"), moduleId);
					CMApprovalListener.mlaUtil.fillHistoryDiffRow(cm_module, dobj, "approval_level", null, newBean.getJSONObject("approval_level").getString("name"));
					// When the request carries a "mode" value, that value is recorded instead of
					// the approver's comments.
					if (apiRequest.getTransientValue("mode") != null) {
						CMApprovalListener.mlaUtil.fillHistoryDiffRow(cm_module, dobj, "APPROVED_BY_EMAIL", null, (String) apiRequest.getTransientValue("mode"));
					} else {
						CMApprovalListener.mlaUtil.fillHistoryDiffRow(cm_module, dobj, "comments", null,newBean.getString("comments"));
					}
					com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(dobj);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception while adding CM history for approval approved/rejected operations " + e);
				}
			}
		}
		if (SignalProcessor.isSignalProcessingEnabled(event.getEntity().getName())) {
			// Workflow approvals go through full event processing; all other records only trigger
			// the internal virtual subscriptions.
			if (isWorkflowApproval.booleanValue()) {
				SignalProcessor.processEvent(event);
			} else {
				SignalProcessor.processInternalEventVirtualSubscriptions(event.getEntity(), event.new_beanobj, event);
			}
		}
	}

	@Override
	public String getNotificationType(String moduleName) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId)) {
			return "system_notification";
		}
		return "outgoing";
	}

	private void changeCMApprovalStatus(Long statusId, APIRequest apiRequest) {
		try {
			String module = CMApprovalListener.mlaUtil.getModule();
			Long moduleId = CMApprovalListener.mlaUtil.getModuleId();
			Long old_status_id = MultiLevelApprovalUtil.getInstance().getApprovalStatusId(module, moduleId);
			// The condition is true exactly when the two ids differ, with null treated as a value.
			// Old null and new 2 updates; old 2 and new null clears; both null, or both 2, does
			// nothing.
			if ((statusId != null && old_status_id != null && !old_status_id.equals(statusId)) || (old_status_id == null && statusId != null) || (old_status_id != null && statusId == null)) {
				JSONObject cmUpdateJson = new JSONObject();
				if (statusId != null) {
					cmUpdateJson.put("approval_status", new JSONObject().put("id", statusId));
				} else {
					// JSONObject.NULL is put explicitly so the update carries a null
					// approval_status instead of leaving the key out.
					cmUpdateJson.put("approval_status", JSONObject.NULL);
				}
				String module_plural_name = MultiLevelApprovalUtil.getInstance().getEntityPluralName(module);
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				// With plural name P and record id 15, this gives "/P/15".
				String url = "/" + module_plural_name + "/" + moduleId;
				APIRequest resultRequest = SDPAPIUtil.invokeUpdateAPI(module, moduleId, url, cmUpdateJson, systemUser, Boolean.valueOf(true), Boolean.valueOf(true), Boolean.valueOf(false), Boolean.valueOf(false), null, Boolean.valueOf(false), Boolean.valueOf(false));
				logger.log(Level.INFO, "INTERNAL:: Update CM approval Status {0}:", resultRequest.er.getFinalStatus());
			} else {
				logger.log(Level.INFO, "There is no change in approval status, So not going to update");
			}
		} catch (Exception e) {
			// Wrapping turns checked failures into unchecked ones. Callers either catch and log
			// them, as postDB does, or let them propagate.
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation) throws Exception {
		ArrayList<Long> approvalListForRecommendation = null;
		SDModule sdModule = SDModuleUtil.getModuleDetails(module);
		if(sdModule.isActive() && sdModule.isDraft()) {
			JSONObject levelJSON = (JSONObject) apiRequest.getTransientValue("levelJSON");
			Long module_creator = sdModule.getCreatedBy();
			HashMap<Long, JSONObject> approverToBackupApproverMap = (HashMap<Long, JSONObject>) apiRequest.getTransientValue("APPROVER_TO_BACKUP_APPROVER_MAP") ;
			HashMap<Long,Long> approvalToApproverMap = new HashMap<>();
			JSONArray approvalsArray = levelJSON.getJSONArray("approvals");
			for(int index =0 ;index < approvalsArray.length() ; index++ ) {
				JSONObject approval = (JSONObject) approvalsArray.get(index);
				Long approvalId = approval.getLong("id");
				// An empty approvalIds list means every approval in the level is considered.
				// Approvals with no approver object are skipped.
				if((approvalIds.isEmpty() || approvalIds.contains(approvalId)) && (approval.optJSONObject("approver") != null)){
					Long approverId = approval.getJSONObject("approver").getLong("id");
					// A mapped backup approver replaces the original, so the creator check below
					// applies to the backup. The map must be present on the request, or this call
					// throws.
					if (approverToBackupApproverMap.containsKey(approverId)) {
					    JSONObject backupApproverJSON = approverToBackupApproverMap.get(approverId);
					    approverId = backupApproverJSON.getLong("id");
					}
					approvalToApproverMap.put(approvalId,approverId);
				}
			}
			// Collects the user names of approvers who are not the creator; they are stored on the
			// request as "mailSentFailedArray" only when at least one exists.
			JSONArray mailSentFailedArray = new JSONArray();
			if(!approvalToApproverMap.isEmpty()) {
				approvalListForRecommendation = new ArrayList<>();
				Iterator<Map.Entry<Long, Long>> iterator = approvalToApproverMap.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<Long, Long> entry = iterator.next();
					// Only the module creator may act on a draft module's approvals
					if(entry.getValue().equals(module_creator)) {
						approvalListForRecommendation.add(entry.getKey());
					}
					else {
						mailSentFailedArray.put(ServiceDeskUtil.getInstance().getUserName(entry.getValue()));
					}
				}
				if (mailSentFailedArray.length() > 0) {
					apiRequest.setTransientValue("mailSentFailedArray", mailSentFailedArray);
				}
				
			}
		}
		return approvalListForRecommendation;
	}

}
