/*
 * Takes the image value built by the default transformer, casts it to JSONObject and returns what
 * SpaceUtil.transformSpaceDefaultIcon makes of it for this entity's name.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import org.json.JSONObject;

public class SpaceAmenitiesTransformer extends DefaultEntityTransformer{

	public SpaceAmenitiesTransformer(Entity entity) {
        super(entity);
    }
	
	@Override
	public Object getImageValueToDisplay(Long entityId, Field field, Object value) throws Exception {
    	Object obj = super.getImageValueToDisplay( entityId, field, value);
    	return SpaceUtil.transformSpaceDefaultIcon((JSONObject) obj,entity.getName());
    }
}
