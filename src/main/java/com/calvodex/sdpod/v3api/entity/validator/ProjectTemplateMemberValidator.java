/*
 * Guards and fills in a project template member's role before save. preProcess refuses an update
 * that clears the role. When no diff is given and the caller supplied no role, assignDefaultRole
 * puts the user's default project role on the bean, and fails when the user has none.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class ProjectTemplateMemberValidator extends DefaultEntityValidator {
	
	public ProjectTemplateMemberValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		String role = "role";
		// On update, diff is read without a null check, so it must be present. A role entry with a
		// null new value clears the role and is refused with 4001.
		if (APIContext.getAPIRequest().operation.equals(EntityOperation.UPDATE) && !diff.isEmpty()
				&& diff.get(role) != null && diff.get(role).getNewValue() == null) {
			throw new SDPAPIException(4001, role);
		}
		if(diff == null && !currentBean.isUserGivenField(role)) {
			assignDefaultRole(currentBean.getJSONObject("user").getLong("id"), currentBean);
		}
	}
	
	private void assignDefaultRole(Long userId, EntityBeanObject inputJson) throws Exception {
		JSONObject roleObj = EntityBeanObject.getNewBeanObject(Entity.getByName("project_role"));
		Long projectRoleId = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
		// There is no "Team Member" fallback here; a user without a default role fails with 4012
		// on role.
		if (projectRoleId == null) {
			throw new SDPAPIException(4012, "role");
		}
		roleObj.put("id", projectRoleId);
		inputJson.put("role", roleObj);
	}
	
}
