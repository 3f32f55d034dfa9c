/*
 * Finishes space amenity JSON for the API. After the default transform it passes the JSON and this
 * transformer's entity to SpaceUtil's image-key step. In list views it skips the icon_name
 * reference object when the request is for space history diffs.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;

import java.util.Map;

public class SpaceAmenitiesTransformer extends DefaultEntityTransformer {

	public SpaceAmenitiesTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,
			NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo,additionalInfo,navInfo);
		// Runs after the default transform so it sees the finished JSON.
		SpaceUtil.appendImgKeyInSpaceEntity(entityJSON,entity);
		
	}
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		APIRequest apiRequest= APIContext.getAPIRequest();
		// Returning early means the parent never writes the icon_name reference for history diff
		// entries. All other fields and entities go through the parent as usual.
		if("space_historydiff".equals(apiRequest.entity.getName()) && "icon_name".equals(currentField.getName())){
			return;
		}
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		}
}
