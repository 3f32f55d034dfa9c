/*
 * Serves the API for single custom triggers in the release module on top of the workflow rule
 * handler. Authorization and reordering rules within a group both first require access to the
 * release tab.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;

import org.json.JSONArray;

public class ReleaseCustomTriggerHandler extends WFRuleHandler {

	public ReleaseCustomTriggerHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Release tab access is checked before the base authorization, so without it the base
		// check never runs.
		if (!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	@Override
	protected APIResult organizeRulesInGroup(APIRequest apiRequest) throws Exception {
		// Reordering is checked again here and fails with error code 4002 rather than returning
		// false.
		if (!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
			throw new SDPAPIException(4002);
		}
		return super.organizeRulesInGroup(apiRequest);
	}
}
