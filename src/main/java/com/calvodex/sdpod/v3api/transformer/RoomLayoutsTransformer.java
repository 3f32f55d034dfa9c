/*
 * Adjusts room layout JSON for space responses. After the default transform it passes the JSON to
 * SpaceUtil's image-key step. When the request targets the space room layout association, it
 * rewrites the icon's content URL to the room_layout path. It leaves out the icon_name reference
 * in space history diff list views.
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

public class RoomLayoutsTransformer extends DefaultEntityTransformer {

	public RoomLayoutsTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo,additionalInfo,navInfo);
		// Runs after the default transform so the image key is applied to the finished JSON.
		SpaceUtil.appendImgKeyInSpaceEntity(entityJSON,entity);

	}
	@Override
	public void putInJSONObject(EntityBeanObject entityJSON, Field field, Object value, ListInfo listInfo) throws Exception {
		super.putInJSONObject(entityJSON, field, value, listInfo);
		APIRequest apiRequest= APIContext.getAPIRequest();
		// The rewrite applies only to a non-null icon_name while serving the association entity;
		// other requests keep the URL as written by the parent.
		if("icon_name".equals(field.getName()) && !entityJSON.isNull("icon_name") && "space_room_layout_association".equals(apiRequest.entity.getName())){
			String content_url ;
			content_url= entityJSON.optJSONObject("icon_name").optString("content-url");
			// The contains check keeps the rewrite from being applied twice. Example:
			// "/x/room_layouts/7" becomes "/x/room_layouts/room_layout/7", and a URL that already
			// has "/room_layouts/room_layout" is left unchanged.
			if(content_url!=null && !content_url.contains("/room_layouts/room_layout")){
				content_url = content_url.replace("/room_layouts", "/room_layouts/room_layout");
			}
			entityJSON.getEntityBeanObject("icon_name").put("content-url", content_url);
		}
	}
	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity, Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		APIRequest apiRequest= APIContext.getAPIRequest();
		// Returning before the parent call means no icon_name reference object is written into
		// history diff list entries.
		if("space_historydiff".equals(apiRequest.entity.getName()) && "icon_name".equals(currentField.getName())){
			return;
		}
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
	}
}
