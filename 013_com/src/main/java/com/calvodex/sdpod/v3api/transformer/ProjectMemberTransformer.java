/*
 * Adds an "image_token" for the parent record to each project member's JSON when the request asks
 * for included data, creating the token once per request and reusing it for later members.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Map;

public class ProjectMemberTransformer extends DefaultEntityTransformer{

	public ProjectMemberTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		APIRequest req = APIContext.getAPIRequest();
		// Without an include list the default output is returned as is and no token is created.
		if (req.inputData.getInclude() == null) {
			return;
		}
		
		// The token is cached as a request-scoped transient value, so listing many members calls
		// the token utility once; it is built from the parent entity's name and id in the
		// navigation info.
		String imageToken = (String)req.getTransientValue( "image_token");
		if (imageToken == null) {
			imageToken = InlineImageUtil.getInstance().getImageToken(navInfo.getParentEntity().getName(),  navInfo.getParentId(), null);
			req.setTransientValue("image_token", imageToken);
		}
		entityJSON.put("image_token", imageToken);
	}

}
