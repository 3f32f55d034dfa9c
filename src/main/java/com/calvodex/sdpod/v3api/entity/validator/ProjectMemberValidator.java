/*
 * Validates and fills in a project member before it is saved. validate runs the parent validation
 * first, then returns early when the request policy skips basic validation. Otherwise it refuses
 * updates to members whose user is no longer a portal user. When a role is set on add or changed
 * on update, it checks that the role keeps the access the member needs: EditProject when the
 * requester edits their own role, ViewProject for the project owner, and ViewMileStone for anyone
 * who owns milestones in the parent project. preProcess gives a role-less bean without a diff the
 * user's default project role, or the role named "Team Member" when there is none.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.ProjectRoleHandler;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectMemberValidator extends DefaultEntityValidator {
	
	public ProjectMemberValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		super.validate(diff, currentBean, apiRequest);
		if(apiRequest.requestPolicy.skipBasicValidation){
			return true;
		}
		if (apiRequest.operation == EntityOperation.UPDATE) {
			// The user id is read from the bean's nested user object. A user who is not a portal
			// user cannot be updated, and the request fails with 4001 on the user field.
			if (!MDHUsers.getInstance().isPortalUser(currentBean.getJSONObject("user").getLong("id"))) {	
				throw new SDPAPIException("sdp.project.member.inactive.deleteduser", 4001, "user");
			}
		}
		// && binds tighter than ||, so this means: an add that carries a role, or an update whose
		// diff contains role. An update with a null diff skips every role check.
		if (apiRequest.operation == EntityOperation.ADD && !currentBean.isNull("role")
				|| apiRequest.operation == EntityOperation.UPDATE && diff != null && diff.containsKey("role")) {

			Long userId =currentBean.getJSONObject("user").getLong("id");
			Long roleId = currentBean.getJSONObject("role").getLong("id");

			// A member cannot give themselves a role lacking EditProject. For example, if
			// requester 7 edits member user 7 and picks a role outside the EditProject role list,
			// the request is refused.
			if (apiRequest.userId.equals(userId)
					&& !PermissionUtil.getInstance().getRolesWithPermission("EditProject").contains(roleId)) {
				throw new SDPAPIException("sdp.project.member.loggeduser.cannotassignrole", 4001, "role");
			}

			if (apiRequest.operation == EntityOperation.UPDATE) {
				// The parent id is the project; the same id builds the milestones path below.
				Long projectOwner = ProjectUtil.getInstance().getProjectOwner(apiRequest.navigationInfo.getParentId());
				// A null owner skips this check.
				if (projectOwner != null && projectOwner.equals(userId) && !PermissionUtil.getInstance().getRolesWithPermission("ViewProject").contains(roleId)) {
					throw new SDPAPIException("sdp.project.member.owner.cannotassignrole", 4001, "role");
				}
				
				// Lists the milestones of this project owned by the member, fetching only their
				// ids.
				JSONObject search_criteria = new JSONObject();
				search_criteria.put("field", "owner.id");
				search_criteria.put("value", userId);
				search_criteria.put("condition", "EQ");
				search_criteria.put("logical_operator", "");
				
				JSONObject listInfo = new JSONObject();
				listInfo.put("search_criteria", search_criteria);
				listInfo.put("fields_required", new JSONArray(Arrays.asList("id")));
				
				JSONArray milestones = SDPAPIUtil.getJSONArrayForEntity("milestone", listInfo, "/projects/"+apiRequest.navigationInfo.getParentId()+"/milestones", true, false);
				// Owning any milestone, even one, requires the new role to carry ViewMileStone.
				if (milestones != null && milestones.length() > 0 && !PermissionUtil.getInstance().getRolesWithPermission("ViewMileStone").contains(roleId)) {
					throw new SDPAPIException("sdp.milestone.member.owner.cannotassignrole", 4001, "role");
				}
			}
		}
		return true;
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		//Default role
		if(diff == null && currentBean.isNull("role")) {
			// The role is stored as a bare project_role bean holding only its id.
			Entity roleEntity = Entity.getByName("project_role");
			JSONObject roleObj = roleEntity.getNewBeanObject();
			Long userId = currentBean.getJSONObject("user").getLong("id");
			Long projectRoleId = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);

			if (projectRoleId == null) {
				//No default role for the user. Assign Team Member role.
				ProjectRoleHandler projRoleHandler = (ProjectRoleHandler)roleEntity.getHandlerInstance();
				// Looks up the fallback role by its name; getJSONObject(0) throws if no role has
				// that name.
				JSONObject projRoleJson = projRoleHandler.getPartialData(new String[] {"Team Member"}, "name").getJSONObject(0);
				projectRoleId = projRoleJson.getLong("id");
				
			}
			roleObj.put("id", projectRoleId);
			currentBean.put("role", roleObj);
		}
	}

}
