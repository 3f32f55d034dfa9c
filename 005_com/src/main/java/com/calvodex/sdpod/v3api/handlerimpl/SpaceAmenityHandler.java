/*
 * Serves space amenity definitions, exposing id, name and icon_name as allowed values. Before the
 * inherited HTML handling, the bean is cloned so that SpaceUtil gets the input as it was for the
 * default icons on the SpaceAmenitiesDefinition row.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

public class SpaceAmenityHandler extends DefaultEntityHandler {
    public SpaceAmenityHandler(Entity entity){
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues()
    {
        return new String[]{"id", "name", "icon_name"};
    }

	@Override
    protected void handleHTMLContent(EntityBeanObject entityJSON,DataObject dobj, APIRequest apiRequest) throws Exception
    {
		// The clone is taken before super.handleHTMLContent runs, so the icon handling sees the
		// bean as it was before that call.
		EntityBeanObject clonedEntityJSON = (EntityBeanObject) entityJSON.clone();
		super.handleHTMLContent(entityJSON,dobj, apiRequest);

		SpaceUtil.handleSpaceDefaultIcons(clonedEntityJSON, dobj, dobj.getFirstRow("SpaceAmenitiesDefinition"),apiRequest.entity.getName());
    }
}
