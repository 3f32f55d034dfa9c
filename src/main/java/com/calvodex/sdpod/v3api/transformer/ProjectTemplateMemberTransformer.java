/*
 * Applies the default transformation to a project template member. When extra attributes are
 * given, it lets MemberUtil adjust that member's nested user object with them.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MemberUtil;

import java.util.Map;

import org.json.JSONObject;

public class ProjectTemplateMemberTransformer extends EntityTransformer {

	public ProjectTemplateMemberTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalAttributes, navInfo);
		// A null attribute map means there is nothing to apply to the user object.
		if (additionalAttributes == null) {
			return;
		}
		JSONObject userObj = entityJSON.getJSONObject("user");
		MemberUtil.getInstance().modifyUserInfo(userObj, additionalAttributes);
	}

}
