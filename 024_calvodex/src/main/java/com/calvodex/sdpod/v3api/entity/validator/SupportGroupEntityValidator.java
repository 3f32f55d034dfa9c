/*
 * Validates and prepares support-group input for the v3 API before it is saved. preProcess runs
 * first on the incoming bean. For a single-record change to technicians, it trims escalation users
 * and role associations down to the new technician set. For a multi-record edit, it merges the
 * stored technicians and escalation users and roles into the input. It then copies the
 * notification-rule ids from the stored bean and passes role associations and translations to
 * shared helpers. validate checks the site, the technician list, group e-mail uniqueness and the
 * sender name/e-mail pair, throwing SDPAPIException at the first failure.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.RoleAssociationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.translation.TranslationUtil;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;

public class SupportGroupEntityValidator extends DefaultEntityValidator {


	public SupportGroupEntityValidator (Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception {
		//Maintain old technicians if it is not part of input.
		APIRequest apiRequest = APIContext.getAPIRequest();
		// A request counts as bulk when it carries an id list of any length other than one; with
		// no id list at all it is handled as a single-record operation.
		boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		if (!isBulkOperation) {
			// Trimming happens only when technicians are part of the change, so a single edit that
			// leaves technicians alone keeps its escalation users and role associations as sent.
			if (diff != null && diff.containsKey("technicians")) {
				removeTechnicianFromOtherFields(newBean);	//To maintain techincians and technicians related data across all modules
			}
		} else {
			// In bulk mode the input lists only grow: each stored entry whose id is absent from
			// the input is appended, so a bulk edit can add entries but not drop them. For
			// example, input technicians [3] and stored [1,3] become [3,1].
			prePopulateCollectionField (newBean.getJSONArray("technicians"),oldBean.getJSONArray("technicians"));
			prePopulateCollectionField (newBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"),oldBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"));
			prePopulateCollectionField (newBean.getJSONObject("request_add_notify").getJSONArray("escalation_roles"),oldBean.getJSONObject("request_add_notify").getJSONArray("escalation_roles"));
			prePopulateCollectionField (newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"),oldBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"));
			prePopulateCollectionField (newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_roles"),oldBean.getJSONObject("request_edit_notify").getJSONArray("escalation_roles"));
			prePopulateCollectionField (newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"),oldBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"));
			prePopulateCollectionField (newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_roles"),oldBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_roles"));
		}
		// When a stored record exists, the add, edit and unpick notification objects carry over
		// its ids, so the input points at the same rule entries; with no old bean this step is
		// skipped.
		if (oldBean != null) {
			newBean.getJSONObject("request_add_notify").put("id", oldBean.getJSONObject("request_add_notify").get("id"));
			newBean.getJSONObject("request_edit_notify").put("id", oldBean.getJSONObject("request_edit_notify").get("id"));
			newBean.getJSONObject("request_unpick_notify").put("id", oldBean.getJSONObject("request_unpick_notify").get("id"));
		}
		if (diff != null && diff.containsKey("role_associations")) {
			JSONArray oldRoleAssociations = oldBean.getJSONArray("role_associations");
			JSONArray inputRoleAssociations = newBean.getJSONArray("role_associations");
			RoleAssociationUtil.getInstance().handleRoleAssociationInput(oldRoleAssociations, inputRoleAssociations, isBulkOperation, "group_role");
		}
		// Translation preprocessing runs after every field adjustment above, so it sees the final
		// input.
		TranslationUtil.getInstance().preProcessInputData(newBean, newBean.getEntityOrRelationName());
	}

	@Override
	public boolean validate (Map<String, FieldDiff> diff, EntityBeanObject newBean, APIRequest apiRequest ) throws Exception {
		// While an instance-level backup restore is in progress, every check, the parent's
		// included, is skipped and the input is accepted.
		if (MDHThreadLocal.getAdditionalInfo("IS_INSTANCE_LEVEL_BACKUP_RESTORE_IN_PROGRESS") != null) {
			return true;
		}
		super.validate(diff, newBean, apiRequest);
		boolean isBulkOperation = apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length != 1;
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		// The site is optional; with no site object siteID stays null, the site checks below are
		// skipped, and null is what the technician-site check receives.
		Long siteID = newBean.optJSONObject("site") != null ? newBean.getJSONObject("site").getLong("id") : null;
		if (siteID != null) {
			if (!SiteUtil.getInstance().isActiveSite(siteID)) {
				throw new SDPAPIException("sdp.admin.helpdesk.inactive.refer.queue.errormesg", SDResourceBundle.getI18nMsg("ae.cmdb.admin.leftnav.supportGroup"), 4001, "site");
			}
			// Besides being active, the site must resolve to itself through getReferedSiteID; a
			// site that resolves to a different one is rejected with the same message as an
			// inactive site.
			Long parentSiteID = ServiceDeskUtil.getInstance().getReferedSiteID(siteID, 4);
			if (!siteID.equals(parentSiteID)) {
				throw new SDPAPIException("sdp.admin.helpdesk.inactive.refer.queue.errormesg", SDResourceBundle.getI18nMsg("ae.cmdb.admin.leftnav.supportGroup"), 4001, "site");
			}
		}
		// A null diff means the whole bean is checked. A single-record request needs at least one
		// technician, while a bulk request may send none because preProcess has already merged in
		// the stored technicians.
		if (diff == null || diff.containsKey("technicians")) {
			if ((!newBean.has("technicians") || newBean.getJSONArray("technicians").length() == 0 ) && !isBulkOperation) {
				throw new SDPAPIException(4012, "technicians");
			}
			validateSiteTech(siteID, newBean.optJSONArray("technicians"));
		}
		// Duplicate checking runs only when addresses are supplied and either changed or the whole
		// bean is under check.
		if ((diff == null || diff.containsKey("group_email_id")) && newBean.has("group_email_id") && newBean.getJSONArray("group_email_id").length() != 0) {
			JSONArray groupEmailID = newBean.getJSONArray("group_email_id");
			int length = groupEmailID.length();
			String[] groupEmailIDArray = new String[length];
			for (int i=0; i < length; i++) {
				groupEmailIDArray[i] = groupEmailID.getString(i);
			}
			Criteria duplicateCheckCriteria = new Criteria(Column.getColumn("Queue_Email","EMAIL"), groupEmailIDArray, 8, false);
			if (newBean.has("id")) {
				// Exclude this group's own e-mail addresses
				duplicateCheckCriteria = duplicateCheckCriteria.and(new Criteria(Column.getColumn("Queue_Email","QUEUEID"), newBean.getLong("id"), 1));
			}
			DataObject dataObject = DataAccessUtil.getInstance().get("Queue_Email", duplicateCheckCriteria);
			// Any returned row is a clash, and all clashing addresses are joined with commas into
			// the error, for example "first,second".
			if (dataObject.containsTable("Queue_Email")) {
				Iterator iterator = dataObject.getRows("Queue_Email");
				StringBuilder duplicateContent = new StringBuilder();
				if (iterator.hasNext()) {
					duplicateContent.append(((Row) iterator.next()).getString("EMAIL"));
				}
				while (iterator.hasNext()) {
					duplicateContent.append(",");
					duplicateContent.append(((Row) iterator.next()).getString("EMAIL"));
				}
				throw new SDPAPIException("sdp.admin.queue.queuegroupemailexists", duplicateContent.toString(), 4008, "group_email_id");
			}
		}

		// optString gives an empty string for a missing key, so missing and empty values are
		// treated alike; the sender name and sender e-mail must be both set or both blank.
		String senderName = newBean.optString("sender_name");
		String senderEmailID = newBean.optString("sender_email_id");
		if(senderName.equals("") && !senderEmailID.equals("")) {
			throw new SDPAPIException(4012, "sender_name");
		}
		if(!senderName.equals("") && senderEmailID.equals("")) {
			throw new SDPAPIException(4012, "sender_email_id");
		}


		return true;
	}

	/**
	 * Each technician id must pass TechSiteMappingUtil for the given site, and the first failing
	 * id raises 4001 on technicians. The AI-agent flag is forced on for the duration of the loop
	 * and is reset to off afterwards only if it was off on entry.
	 */
	private void validateSiteTech(Long siteID, JSONArray technicians) throws Exception {
		Boolean isAIAgentEnabled = MDHThreadLocal.isAIAgentEnabled();
		try {
			//NOTE: We make this as true, For AI Agents If the Key has Permission in all sites we allow to access the API/Call defined method 
			MDHThreadLocal.setAIAgentEnabled(true);
			if (technicians != null) {
				Long[] technicianIDs = new Long[technicians.length()];
				int size = technicians.length();
				for (int i = 0; i < size; i++) {
					if (!TechSiteMappingUtil.getInstance().validateSiteTech(siteID, technicians.getJSONObject(i).getLong("id"))) {
						throw new SDPAPIException(4001, "technicians");
					}
				}
			}
		}finally {
			// Because this sits in finally, the flag is restored even when a technician fails the
			// check.
			if(!isAIAgentEnabled) {
				MDHThreadLocal.setAIAgentEnabled(false);
			}
		}
		
	}

	/**
	 * Collects the input technician ids, then edits the arrays in place so that each
	 * notification's escalation users and the role associations keep only entries whose user is
	 * among them. For example, technicians [1,2] and role-association users [1,5] leave [1].
	 */
	private void removeTechnicianFromOtherFields(EntityBeanObject newBean) throws Exception {
		JSONArray technicians = newBean.getJSONArray("technicians");
		ArrayList<Long> inputTechnicianIDs = new ArrayList();
		int size = technicians.length();
		for (int i=0 ; i < size ; i++) {
			inputTechnicianIDs.add(technicians.getJSONObject(i).getLong("id"));
		}
		removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_edit_notify").getJSONArray("escalation_users"), inputTechnicianIDs);
		removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_add_notify").getJSONArray("escalation_users"), inputTechnicianIDs);
		removeTechnicianFromQueueEscalation(newBean.getJSONObject("request_unpick_notify").getJSONArray("escalation_users"), inputTechnicianIDs);
		JSONArray inputRoleAssociation = newBean.getJSONArray("role_associations");
		// The index advances only when nothing was removed, because remove shifts the following
		// elements down into slot i.
		for (int i=0 ; i< inputRoleAssociation.length(); ) {
			if (!inputTechnicianIDs.contains(inputRoleAssociation.getJSONObject(i).getJSONObject("user").getLong("id"))) {
				inputRoleAssociation.remove(i);
			} else {
				i++;
			}
		}
	}

	/**
	 * Uses the same in-place filter as the role-association loop: the index stays put after a
	 * removal so the shifted element is checked next.
	 */
	private void removeTechnicianFromQueueEscalation(JSONArray inputEscalationUsers, ArrayList<Long> inputTechnicianIDs) throws Exception {
		for (int i = 0 ; i < inputEscalationUsers.length() ;) {
			if (!inputTechnicianIDs.contains(inputEscalationUsers.getJSONObject(i).getLong("id"))) {
				inputEscalationUsers.remove(i);
			} else {
				i++;
			}
		}
	}

	private void prePopulateCollectionField (JSONArray input, JSONArray oldData) throws Exception{
		prePopulateCollectionField(input, oldData,"JSONObject");
	}

	/**
	 * The "JSONObject" mode matches entries by their id field and the "String" mode by value; any
	 * other type leaves input unchanged. The two-argument overload always uses "JSONObject".
	 */
	private void prePopulateCollectionField (JSONArray input, JSONArray oldData,String type) throws Exception{
		if(type.equals("JSONObject")){
			ArrayList<Long> inputIDs = new ArrayList();
			int inputLength = input.length();
			for (int i=0 ; i < inputLength ; i++) {
				inputIDs.add(input.getJSONObject(i).getLong("id"));
			}
			int oldDataSize = oldData.length();
			for (int i=0 ; i < oldDataSize ; i++) {
				if (!inputIDs.contains(oldData.getJSONObject(i).get("id"))) {
					input.put(oldData.getJSONObject(i));
				}
			}
		} else if (type.equals("String")){
			ArrayList<String> inputStrings = new ArrayList();
			int inputLength = input.length();
			for (int i=0 ; i < inputLength ; i++) {
				inputStrings.add(input.getString(i));
			}
			int oldDataSize = oldData.length();
			for (int i=0 ; i < oldDataSize ; i++) {
				if (!inputStrings.contains(oldData.getString(i))) {
					input.put(oldData.getString(i));
				}
			}
		}
	}
}
