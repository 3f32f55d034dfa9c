/*
 * Adds an image_token to the parent's JSON rendering of each portal record, obtained from
 * InlineImageUtil for the current request's entity name, the record's id and the logged-in user.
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

public class PortalTransformer extends MDHApiTransformer {

    public PortalTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        // The parent rendering runs first, so the token is added on top of its finished output.
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        APIRequest request = APIContext.getAPIRequest();
        entityJSON.putOpt("image_token", InlineImageUtil.getInstance().getImageToken(request.entity.getName(), entityJSON.getId(), APIContext.getLoggedInUserId()));
    }
}
