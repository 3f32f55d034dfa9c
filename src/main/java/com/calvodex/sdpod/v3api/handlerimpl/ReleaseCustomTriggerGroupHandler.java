/*
 * Serves the API for groups of custom triggers in the release module on top of the workflow group
 * handler. Both authorization and the "organize" convenience operation also require the caller to
 * be able to open the release tab; every other operation goes straight to the base handler.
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

public class ReleaseCustomTriggerGroupHandler extends WFGroupHandler {

	public ReleaseCustomTriggerGroupHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// The base check runs first and its result is kept. Without release tab access the answer
		// is false whatever the base check returned.
		Boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
		if (!ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
			return false;
		}
		return isAuthorized;
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		// Only the "organize" convenience operation, case-insensitive, gets this extra check. It
		// fails with error code 4002 instead of returning a result; a null operation name falls
		// through to the base handler.
		if (apiRequest.convenienceOperationName != null && "organize".equalsIgnoreCase(apiRequest.convenienceOperationName) && !ReleaseAuthUtil.getInstance().canAccessReleaseTab()) {
			throw new SDPAPIException(4002);
		}
		return super.handleOperation(apiRequest);
	}
}
