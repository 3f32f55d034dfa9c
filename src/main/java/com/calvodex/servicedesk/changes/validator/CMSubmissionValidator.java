/*
 * Checks a change before it is saved: validateUserGivenData runs the template, site/group,
 * category/subcategory/item, schedule-date and change-owner checks in that order, and the first
 * failing check throws SDPAPIException. doFieldsValidation separately checks that a user-given
 * status belongs to the change's stage and that asset edits are allowed. All checks share four
 * static helper instances fetched once when the class loads, and callers reach the validator
 * through one lazily created instance.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionValidator extends CMBaseValidator {
	private static CMSubmissionValidator cMSubmission;
	private static final Logger LOGGER = Logger.getLogger(CMSubmissionValidator.class.getName());

	private static CSIUtil csiUtil;
	private static AccessTheChange cmAcc;
	private static ChangeODAPIUtil chgODUtil;
	private static ChangeAdminODAPIUtil chgAdminOD;
	static {
		try {
			csiUtil = CSIUtil.getInstance();
			cmAcc = AccessTheChange.getInstance();
			chgODUtil = ChangeODAPIUtil.getInstance();
			chgAdminOD = ChangeAdminODAPIUtil.getInstance();
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
		}

	}

	public static CMSubmissionValidator getInstance() {
		if (cMSubmission == null) {
			cMSubmission = new CMSubmissionValidator();
		}
		return cMSubmission;
	}

	private CMSubmissionValidator() {

	}

	private void validateCSI(Map<String, FieldDiff> diff, EntityBeanObject newBean) throws Exception {
		Long categoryId = null;
		Long subcategoryId = null;
		Long itemId = null;

		// Every operation other than update checks these fields, while an update checks them only
		// when category, subcategory or item appears in the diff, so unchanged values on an
		// existing change are not checked again.
		if (!APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) || diff.containsKey("category") || diff.containsKey("subcategory") || diff.containsKey("item")) {
			JSONObject categoryJSON = newBean.optJSONObject("category");
			if (categoryJSON != null) {
				// The resolved category id, or null when no category is given, feeds the
				// subcategory lookup, and both ids feed the item lookup, so each level is resolved
				// against the one above it.
				categoryId = csiUtil.validateAndGetCategoryIdForAPI(categoryJSON, null);
				if (categoryId == null) {
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "category");
				}
			}

			JSONObject subCategoryJSON = newBean.optJSONObject("subcategory");
			if (subCategoryJSON != null) {
				subcategoryId = csiUtil.validateAndGetSubCategoryIdForAPI(subCategoryJSON, categoryId, null);
				// Unlike the category, the subcategory must also resolve to the same id the
				// request sent, so a resolved id of 7 against a sent id of 8 is rejected.
				if (subcategoryId == null || !subcategoryId.equals(subCategoryJSON.getLong("id"))) {
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "subcategory");
				}
			}

			JSONObject itemJSON = newBean.optJSONObject("item");
			if (itemJSON != null) {
				itemId = csiUtil.validateAndGetItemIdForAPI(itemJSON, categoryId, subcategoryId, null);
				if (itemId == null || !itemId.equals(itemJSON.getLong("id"))) {
					throw new SDPAPIException("sdp.api.v3.validation.csi.invalid", 10004, "item");
				}
			}
		}
	}

	/**
	 * Always checks the scheduled start/end pair from the bean, whatever the diff contains.
	 */
	public void validateDateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		validateDateFields(currentBean, "scheduled_start_time", "scheduled_end_time");
	}

	/**
	 * The check runs only when both objects exist, and optLong yields 0 for a missing value; a
	 * start of 1000 with an end of 500 throws 30009, while equal times pass. The error always
	 * names the scheduled fields, even when other field names are passed in.
	 */
	public void validateDateFields(EntityBeanObject currentBean, String dateField1, String dateField2) throws SDPAPIException {
		if (currentBean.optJSONObject(dateField1) != null && currentBean.optJSONObject(dateField2) != null) {
			Long scheduleStartTime = currentBean.optJSONObject(dateField1).optLong("value");
			Long scheduleEndTime = currentBean.optJSONObject(dateField2).optLong("value");
			if (scheduleStartTime > scheduleEndTime) {
				ArrayList fields = new ArrayList();
				fields.add("scheduled_start_time");
				fields.add("scheduled_end_time");
				throw new SDPAPIException(30009, fields);
			}
		}
	}

	@Override
	public boolean validateUserGivenData(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		LOGGER.log(Level.INFO, "Validating SG, CSI, Date Fields, CO");
		// Returns true only when no check has thrown.
		validateTemplate(diff, currentBean, apiRequest);
		validateSG(currentBean);
		validateCSI(diff, currentBean);
		validateDateFields(diff, currentBean);
		validateCO(currentBean);
		return true;
	}

	private void validateTemplate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// The emergency rule applies only when the template changes and the workflow is not
		// changed in the same request.
		if ((diff == null || !diff.containsKey("template")) || diff.containsKey("workflow")) {
			return;
		}
		JSONObject templateJSON = ChangeODAPIUtil.getInstance().getTemplateTransientValue(null, apiRequest);
		// An emergency template needs an emergency workflow; otherwise error 4001 names the
		// workflow.
		if ((templateJSON.getJSONObject("change_template").getBoolean("is_emergency") && !currentBean.getJSONObject("workflow").getBoolean("is_emergency"))) {
			throw new SDPAPIException(4001, "workflow"); //No I18N
		}
	}

	private void validateSG(EntityBeanObject currentBean) throws Exception {
		JSONObject siteJSON = currentBean.optJSONObject("site");
		JSONObject groupJSON = currentBean.optJSONObject("group");

		// A site object without an id makes getLong throw, and a missing site passes null on.
		Long siteId = siteJSON != null ? siteJSON.getLong("id") : null;
		chgODUtil.validateSG(siteId, groupJSON);
	}

	private void validateCO(EntityBeanObject changeBean) throws Exception {
		// A site or group without an id becomes 0 through optLong, not null.
		Long siteID = changeBean.optJSONObject("site") != null ? changeBean.optJSONObject("site").optLong("id") : null;
		Long groupID = changeBean.optJSONObject("group") != null ? changeBean.optJSONObject("group").optLong("id") : null;
		JSONObject coUser = changeBean.optJSONObject("change_owner");
		if (coUser == null) {
			return;
		}

		// The first entry of the ChangeOwner role lookup supplies the user type and role name used
		// to check the given owner.
		JSONObject coJson = chgAdminOD.getChangeRoleFromNames(new JSONArray().put("ChangeOwner")).getJSONObject(0);
		String userType = coJson.optString("user_type");
		String coName = coJson.getString("name");
		validateUserForUserType(userType, coUser, coName, siteID, groupID, true);
	}

	@Override
	public void doFieldsValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// For a change at stage 2, a user-given status from stage 3 throws 4001.
		JSONObject statusJSON = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
		if (statusJSON != null) {
			long stageID = currentBean.getJSONObject("stage").getLong("id");
			long statusStageID = statusJSON.getJSONObject("stage").getLong("id");
			if (stageID != statusStageID) {
				throw new SDPAPIException(4001, "stage or status"); //No I18N
			}
		}

		// Any asset edit is rejected with 4020 when the current user may not configure assets.
		if (diff != null && diff.containsKey("assets") && !AccessTheChange.getInstance().isAssetConfigurableForUser()) {
			throw new SDPAPIException(4020, "assets");
		}
	}
}
