/*
 * Builds the cloud-format JSON for one approval. getData loads the approval DataObject by the
 * stage key in the inherited entityDetails, then maps its columns to API field names through
 * OPtoODMigrationUtil. It adds an approval_level block, wraps the result under the inherited
 * entityName, and passes it to getTransformedEntityData. That method reads approvalId and
 * orgRolesFromOD, which only getData sets, so getData must run first on the same instance. Level
 * creator and status are cached in entityDetails' transient map, so consecutive approvals at the
 * same stage reuse them.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.ApprovalReminderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is used to migrate the API data of the Approval Module from
 * OnPremise to Cloud.
 * 
 */
public class ApprovalMigrationHandler extends DefaultEntityMigrationHandler {

	/**
	 * Static, so a single logger serves every handler instance.
	 */
	private static Logger logger = Logger.getLogger(ApprovalMigrationHandler.class.getName());
	/**
	 * Set in getData; used in the error log and for the reminder count in the transform.
	 */
	private Long approvalId;
	private Long requestId;
	/**
	 * Read from the parent form's transient map; the parent must have stored it whenever an
	 * approval carries an org_role, because the transform calls isNull on it.
	 */
	private JSONObject orgRolesFromOD;

	public ApprovalMigrationHandler() {
		logger.log(Level.INFO, "ApprovalMigrationHandler instantiated");
	}

	/**
	 * This method is used to get the Approval response JSON in OP
	 * format(for the API V3) of the corresponding Approval.
	 * 
	 * @param parentEntityDetails
	 * @return transformed entity data
	 * @throws Exception
	 */

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		logger.log(Level.FINE, "Get Approval JSON in OP Format");
		JSONObject resultJSON = new JSONObject();
		JSONObject approvalJSON = null;

		// Any exception is logged and rethrown, so the caller receives the error.
		try {
			approvalJSON = new JSONObject();
			// The stage key comes from this handler's own form, while the request id below comes
			// from the parent form.
			Long approvalStageId = this.entityDetails.getPrimaryKeyValue();
			DataObject approvalDetailsDO = ApprovalUtil.getInstance().getApprovalsDOForMigration(approvalStageId);
			this.requestId = parentEntityDetails.getPrimaryKeyValue();
			this.orgRolesFromOD = (JSONObject) parentEntityDetails.getTransientValue("orgRolesFromOD");
			// Captured before mapping, so the catch block can name the failing approval; a failure
			// before this point logs the previous value or null.
			this.approvalId = (Long) approvalDetailsDO.getFirstValue("ApprovalDetails", "APPROVALID");
			// Keys are API field names and values are "Table:COLUMN"; the second map gives the
			// reference entity or "datetime" type for the fields that need one.
			HashMap<String, String> columnToFieldMap = fieldToColumnMap();
			HashMap<String, String> jsonFieldsMap = jsonFieldsMap();
			JSONObject result = OPtoODMigrationUtil.getInstance().getResponseJSONFromDO(approvalDetailsDO,
					columnToFieldMap, jsonFieldsMap);
			// Needs requestId, assigned above, to build the request reference and the level
			// status.
			addApprovalLevel(result, approvalDetailsDO);
			approvalJSON.put(this.entityName, result);
			resultJSON = getTransformedEntityData(approvalJSON);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while migrating approval: {0}. Exception: {1}",
					new Object[] { this.approvalId, ex.getMessage() });
			throw ex;
		}
		return resultJSON;
	}

	/**
	 * This methods is used to transform the OP Approval response JSON to Cloud
	 * Format
	 * 
	 * @param entityData API response JSON in OP Format
	 * @return JSONObject fields transformed to OD format
	 */

	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception {
		logger.log(Level.FINE, "Transform Approval JSON to OD Format");
		// Expects the approval object under entityName with a status object holding an id;
		// org.json get throws JSONException when either is missing.
		JSONObject approvalJSON = (JSONObject) entityData.get(this.entityName);
		JSONObject statusJSON = (JSONObject) approvalJSON.get("status");
		Long statusId = statusJSON.getLong("id");
		// For an Approved or Denied approval whose comments are absent or empty, a default comment
		// is added from the resource bundle for the system user's locale.
		if ((statusId.equals(ApprovalUtil.getApprStatusId("Approved"))
				|| statusId.equals(ApprovalUtil.getApprStatusId("Denied")))
				&& (approvalJSON.optString("comments") == null || "".equals(approvalJSON.optString("comments")))) {
			Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getSystemUser());
			SDResourceBundle bnd = new SDResourceBundle(locale);
			approvalJSON.put("comments", bnd.getString("admin.optood.approval.comment"));
		}
		// optString yields an empty string for a missing key, so this branch always runs; comments
		// are cut to 1000 characters, so a 1500-character comment keeps its first 1000.
		if (approvalJSON.optString("comments") != null) {
			String approvalComments = approvalJSON.optString("comments");
			approvalComments = approvalComments.substring(0, Math.min(approvalComments.length(), 1000));
			approvalJSON.put("comments", approvalComments);
		}
		// The level from addApprovalLevel selects a notification type through
		// APPR_STAGEWISE_NOTIFTYPE_MAP. The NotificationContent id of that type becomes a
		// notification_template reference, which is skipped when the id is null.
		JSONObject approvalLevel = (JSONObject) approvalJSON.get("approval_level");
		Long level = approvalLevel.getLong("level");
		DataObject dob = NotificationUtil.getInstance()
				.getNotificationDetails(ApprovalUtil.APPR_STAGEWISE_NOTIFTYPE_MAP.get(level));
		Row nRow = dob.getRow("NotificationContent");
		Long approvalNotificaionId = (Long) nRow.get("NOTIFICATIONCONTENTID");
		if (approvalNotificaionId != null) {
			JSONObject notificationTemplateJSON = APIFrameworkUtil
					.getRefEntityPartialData(Entity.getByName("notification_template"), approvalNotificaionId);
			approvalJSON.put("notification_templates", notificationTemplateJSON);
		}
		approvalJSON.put("approval_reminder_count",
				ApprovalReminderUtil.getInstance().getApprovalReminderCount(this.approvalId));
		// The on-premise role name is mapped to the cloud name. When orgRolesFromOD has an entry
		// for it, an xpath object is built from that entry's xpath and the name. If no approver is
		// set, the user found by the "$DEPT_HEAD$" name becomes the approver.
		JSONObject orgRoleJSON = (JSONObject) approvalJSON.opt("org_role");
		JSONObject xpathJSON = null;
		if (orgRoleJSON != null) {
			String orgRoleName = OPtoODMigrationUtil.getInstance()
					.getODOrgRoleNameForOP(orgRoleJSON.getString("name"));
			// isNull is true both for an absent key and for a JSON null, and either one skips the
			// xpath.
			if (!this.orgRolesFromOD.isNull(orgRoleName)) {
				String pathName = this.orgRolesFromOD.getJSONObject(orgRoleName).get("xpath").toString();
				xpathJSON = new JSONObject();
				xpathJSON.put("path", pathName);
				xpathJSON.put("display_name", orgRoleName);

				JSONObject approverJSON = (JSONObject) approvalJSON.opt("approver");
				if (approverJSON == null) {
					Long dummyDeptHeadId = ServiceDeskUtil.getInstance().getUserID("$DEPT_HEAD$", true);
					EntityBeanObject deptHead = UserAPIUtil.getInstance().getUserPartialData(dummyDeptHeadId, "user");
					approvalJSON.put("approver", deptHead);
				}
			}
		}
		// In org.json, putting null removes the key, so xpath is absent when no role matched.
		approvalJSON.put("xpath", xpathJSON);
		// org_role is dropped because the cloud side takes the role through xpath.
		approvalJSON.remove("org_role");
		logger.log(Level.FINE, "entityData after Transforming into OD Format:: {0}", entityData);
		// The input object is changed in place and returned.
		return entityData;
	}

	/**
	 * This method is used to return the HashMap of Field names mapped to Column
	 * names
	 */
	private HashMap<String, String> fieldToColumnMap() {
		// sent_on is read from ApprovalStage; every other field comes from ApprovalDetails.
		HashMap<String, String> fieldToColumnMap = new HashMap<>();
		fieldToColumnMap.put("id", "ApprovalDetails:APPROVALID");
		fieldToColumnMap.put("email", "ApprovalDetails:EMAIL");
		fieldToColumnMap.put("status", "ApprovalDetails:STATUSID");
		fieldToColumnMap.put("sent_on", "ApprovalStage:SENT_DATE");
		fieldToColumnMap.put("action_taken_on", "ApprovalDetails:ACTION_DATE");
		fieldToColumnMap.put("approver", "ApprovalDetails:APPROVERID");
		fieldToColumnMap.put("approved_by", "ApprovalDetails:APPROVEDBY");
		fieldToColumnMap.put("comments", "ApprovalDetails:COMMENTS");
		fieldToColumnMap.put("org_role", "ApprovalDetails:ORG_ROLEID");
		fieldToColumnMap.put("original_approver", "ApprovalDetails:OBO_APPROVERID");
		return fieldToColumnMap;
	}

	/**
	 * This method is used to return the HashMap of Field names mapped to owner
	 * Entity name
	 */
	private HashMap<String, String> jsonFieldsMap() {
		// id, email and comments are not listed, so they receive no type conversion entry.
		HashMap<String, String> jsonFieldsMap = new HashMap<>();
		jsonFieldsMap.put("status", "sdp_approval_status");
		jsonFieldsMap.put("approver", "user");
		jsonFieldsMap.put("approved_by", "user");
		jsonFieldsMap.put("org_role", "org_role");
		jsonFieldsMap.put("original_approver", "user");
		jsonFieldsMap.put("sent_on", "datetime");
		jsonFieldsMap.put("action_taken_on", "datetime");

		return jsonFieldsMap;
	}

	/**
	 * This method is used to construct the approval_level JSON
	 * 
	 * @param approvalJSON      The approval response JSON to which
	 *                          approval_level has to be added
	 * @param approvalDetailsDO DO having Approval details
	 * @throws Exception
	 */
	private void addApprovalLevel(JSONObject approvalJSON, DataObject approvalDetailsDO) throws Exception {
		// Creator and level status are fetched only when STAGEID differs from the cached "level".
		// For stages 1, 1, 2, the first and third calls query and the second reuses the cache; on
		// the first call the cached value is null, so it always queries.
		JSONObject approvalLevelJSON = new JSONObject();

		Row approvalDetailsRow = approvalDetailsDO.getRow("ApprovalDetails");
		approvalDetailsDO.getRow("ApprovalStage");
		Long approvalLevel = (Long) approvalDetailsRow.get("STAGEID");

		if (!approvalLevel.equals(this.entityDetails.getTransientValue("level"))) {
			this.entityDetails.setTransientValue("level", approvalLevel);
			this.entityDetails.setTransientValue("createdBy",
					(Long) approvalDetailsDO.getFirstValue("ApprovalStage", "USERID"));
			this.entityDetails.setTransientValue("approvalLevelStatusId",
					ApprovalUtil.getInstance().getApprovalStatus(this.requestId, approvalLevel));
		}
		Long createdBy = (Long) this.entityDetails.getTransientValue("createdBy");
		JSONObject userBean = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), createdBy);
		Long approvalStatusId = (Long) this.entityDetails.getTransientValue("approvalLevelStatusId");

		JSONObject approvalLevelStatusJson = ApprovalUtil.getInstance().getApprovalStatusAsJSON(approvalStatusId,
				null);
		// Reference to the parent request, built from the requestId that getData set.
		JSONObject requestBean = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("request"), this.requestId);
		approvalLevelJSON.put("level", approvalLevel);
		approvalLevelJSON.put("status", approvalLevelStatusJson);
		approvalLevelJSON.put("associated_entity", "request");
		approvalLevelJSON.put("request", requestBean);
		approvalLevelJSON.put("created_by", userBean);
		approvalJSON.put("approval_level", approvalLevelJSON);
	}

	/**
	 * This method is used to get the Meta Data JSON object, which holds the
	 * entity name.
	 * 
	 * @param url
	 * @param entityName
	 * @return JSONObject
	 */

	@Override
	public JSONObject getMetaDataJSON(String url, String entityName) {
		// The url is ignored; the meta object carries only the entity name.
		JSONObject meta = new JSONObject();
		meta.put("entity", entityName);
		return meta;
	}
}
