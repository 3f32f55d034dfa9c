/*
 * Validates change-management admin entities after the generic checks, branching on the bean's
 * entity name. A new change status takes its internal name from its display name, and
 * doFieldValidation rejects a new status whose name already exists as an internal name in the same
 * stage. For change roles, user_type is upper-cased and locked once the role is prominent, and the
 * internal name follows the name unless the role is prominent. Role permissions are checked
 * against the full stage list, with rules tied to specific internal role names.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMAdminEntityValidator extends DefaultEntityValidator {
    
    private static Logger logger = Logger.getLogger(CMAdminEntityValidator.class.getName());

	public CMAdminEntityValidator(Entity entity) {
		super(entity);
	}

	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		super.validateAndPreProcess(oldBean, newBean);
		APIRequest apiRequest = APIContext.getAPIRequest();
		String entityName = newBean.getEntityOrRelationName();
		// Every operation other than UPDATE is treated as an add here.
		boolean isAddOperation = true;
		if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			isAddOperation = false;
		}
		if ("change_status".equals(entityName) && isAddOperation) {
			newBean.put("internal_name", newBean.get("name"));
		}
		if ("change_role".equals(entityName)) {
			validateAndPreProcessChangeRoles(oldBean, newBean, isAddOperation);
		}
	}

	private void validateAndPreProcessChangeRoles(EntityBeanObject oldBean, EntityBeanObject newBean,
			boolean isAddOperation) throws Exception {
		logger.log(Level.INFO, "Validating Change Roles");
		String internalName = null;
		// user_type is normalised to upper case before any later check reads it.
		newBean.putOpt("user_type", newBean.getString("user_type").toUpperCase());
		boolean isProminent = newBean.optBoolean("prominent");
		if (!isAddOperation) {
			// This is read before the next block may overwrite it, so on update the permission
			// rules see the internal name as sent. On add it stays null, so any approve grant on
			// the Approval stage is rejected and the cab rule never applies.
			internalName = newBean.getString("internal_name");
			Map diffMap = EntityBeanUtil.getDiff(oldBean, newBean);
			// A prominent role may not change its user type. The diff compares the stored bean
			// with the incoming one.
			if (isProminent && diffMap.containsKey("user_type")) {
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "user_type");
			}
		}

		if (!isProminent) {
			// A non-prominent role always takes its name as its internal name; a prominent role
			// keeps the internal name it has.
			newBean.put("internal_name", newBean.get("name"));
		}
		
		JSONArray permissions = newBean.getJSONArray("permissions");
		validateChangeRolePermissions(permissions, internalName, isAddOperation);
	}

	
	private void validateChangeRolePermissions(JSONArray permissions, String internalName, boolean isAddOperation) throws Exception {
		boolean isPermissionValid = false;
		// The stage list is consumed as permissions are matched, so whatever remains afterwards is
		// a stage with no permission entry.
		JSONArray allStages = ChangeAdminODAPIUtil.getInstance().getAllStages();
		for (int index = 0; index < permissions.length(); ++index) {
			JSONObject stagePermissionJson = permissions.getJSONObject(index);
			JSONObject stageJson = stagePermissionJson.getJSONObject("stage");
			Long stageId = stageJson.getLong("id");
			JSONObject stageBehavior = null;
			for (int stageIndex = 0; stageIndex < allStages.length(); ++stageIndex) {
				JSONObject currentStage = allStages.getJSONObject(stageIndex);
				if (stageId.equals(currentStage.getLong("id"))) {
					stageBehavior = currentStage;
					// Removing the matched stage means a second entry for the same stage finds no
					// match and is rejected as invalid.
					allStages.remove(stageIndex);
					break;
				}
			}
			if (stageBehavior == null) {
				throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
			}
			String stageName = stageBehavior.getString("internal_name");

			boolean viewPermission = stagePermissionJson.optBoolean("view");
			boolean editPermission = stagePermissionJson.optBoolean("edit");
			boolean approvalPermission = stagePermissionJson.optBoolean("approve");

			if (!isAddOperation) {
				if (!stagePermissionJson.has("id")) {
					throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
				}
				// Return an exception if shared role is given edit or approve permissions
				// Return an exception if change manager is given with any one of the permissions missing
				if ("SDSharedRole".equals(internalName) && (editPermission || approvalPermission)) {
					throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
				} else if ("ChangeManager".equals(internalName) && 
						(!viewPermission || !editPermission || !approvalPermission)) {
					throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
				}
			}

			// Approval permission on the Approval stage is allowed only for change manager and change approver
			if ("Approval".equals(stageName) && approvalPermission && !"ChangeManager".equals(internalName)
					&& !"ChangeApprover".equals(internalName)) {
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
			}
			if ("cab".equals(internalName)) {
				if ("Approval".equals(stageName) && !viewPermission) {
					throw new SDPAPIException(APICodes.CodeEnum.VALUE_COULD_NOT_BE_SET.getCode(), "permissions");
				}
			}

			// Set as soon as any entry grants view, edit or approve, and never reset.
			if (!isPermissionValid && (viewPermission || editPermission || approvalPermission)) {
				isPermissionValid = true;
			}

			// Edit or approve without view is rejected for every role and stage.
			if ((editPermission || approvalPermission) && !viewPermission) {
				throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
			}

		}
		// Every stage must be covered and at least one permission must be granted
		if (!(isPermissionValid && allStages.length() == 0)) {
			// For example, with stages A, B and C and entries for A and B only, C remains and this
			// throws. Entries for all three stages that grant nothing also throw.
			throw new SDPAPIException("sdp.api.errormessage.invalid.inputdata", APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), "permissions");
		}
	}
	
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean)
			throws Exception {
		if (apiRequest.entity.getName().equals("change_status") && EntityOperation.ADD == apiRequest.operation
				&& currentBean.has("name")) {
			// For a new change status, searches for existing statuses whose internal_name equals
			// the given name within the given stage; the same name in another stage is allowed.
			String dispName = currentBean.getString("name");
			Long stageId = currentBean.getJSONObject("stage").getLong("id");
			JSONArray stageIDCrit = new JSONArray().put(new JSONObject().put("field", "stage.id").put("condition", "is")
					.put("value", stageId).put("logical_operator", ChangeAPIConstants.AND));
			JSONObject searchRule = new JSONObject().put("field", "internal_name").put("condition", "is")
					.put("value", dispName).put("children", stageIDCrit);
			JSONObject listInfo = new JSONObject().put("search_criteria", searchRule);
			APIRequest statusRequest = SDPAPIUtil.invokeListAPICall("change_status", listInfo, null, null, true,
					false);
			// If the list call returns no GET result, the duplicate check is skipped. Otherwise
			// any nonzero row count raises 4008 on internal_name.
			if (statusRequest.result.getResultJSON(EntityOperation.GET) != null) {
				long row_count = statusRequest.result.getResultJSON(EntityOperation.GET).getJSONObject("list_info")
						.getLong("row_count");
				if (row_count != 0) {
					throw new SDPAPIException(4008, "internal_name");
				}
			}
		}
		// The parent field validation runs only after the duplicate check passes.
		return super.doFieldValidation(diff, apiRequest, currentBean);

	}
}
