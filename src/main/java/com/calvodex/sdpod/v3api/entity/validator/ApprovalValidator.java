package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The validator of the approvals (approval and the modules' approvals that extend it); an approval given for an org
 * role is the role's holder's.
 */
public class ApprovalValidator extends DefaultEntityValidator {

	public ApprovalValidator(Entity entity) {
		super(entity);
	}

	/**
	 * The org roles of those given that resolve for the record: to the user who holds the role, else to the support
	 * group that holds it (role to user or group, as the module's listener found them).
	 */
	public Map<Long, Long> getUserIdforOrgRole(List<Long> orgRoleIds, Map<Long, Long> roleUsers, Map<Long, Long> roleQueues) {
		Map<Long, Long> resolved = new HashMap<Long, Long>();
		for (Long orgRoleId : orgRoleIds) {
			Long holder = roleUsers != null && roleUsers.get(orgRoleId) != null ? roleUsers.get(orgRoleId) : (roleQueues == null ? null : roleQueues.get(orgRoleId));
			if (holder != null) {
				resolved.put(orgRoleId, holder);
			}
		}
		return resolved;
	}
}
