/*
 * Runs the default transformation of a project member. Then, when additional attributes are
 * supplied, it hands the member's nested user object and those attributes to MemberUtil to adjust
 * the user details.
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

public class ProjectMemberTransformer extends EntityTransformer {

	public ProjectMemberTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalAttributes, navInfo);
		// Without additional attributes, the member keeps the default output unchanged.
		if (additionalAttributes == null) {
			return;
		}
		JSONObject userObj = entityJSON.getJSONObject("user");
		MemberUtil.getInstance().modifyUserInfo(userObj, additionalAttributes);
	}

}
