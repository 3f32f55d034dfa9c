/*
 * Binds a space-asset association to the space given in the request path before the default
 * validation runs.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SpaceConstants;

import java.util.Map;

public class SpaceAssetAssociationValidator extends DefaultEntityValidator {

    public SpaceAssetAssociationValidator(Entity entity) {
        super(entity);
    }

    /**
     * The space id comes from the navigation parent id and is set as a new space bean on the
     * current bean. This replaces any space value the body sent, so the default validation sees
     * the path's space.
     */
    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        Long spaceID = apiRequest.navigationInfo.getParentId();
        EntityBeanObject spaceObj = EntityBeanObject.getNewBeanObject(Entity.getByName(SpaceConstants.SpaceDefaultModules.space.name()));
        spaceObj.setId(spaceID);
        currentBean.put(SpaceConstants.SpaceDefaultModules.space.name(), spaceObj);
        return super.validate(diff, currentBean, apiRequest);
    }
}
