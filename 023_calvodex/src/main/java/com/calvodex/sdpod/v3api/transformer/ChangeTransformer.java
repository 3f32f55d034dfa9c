/*
 * After the base transformation, removes the change's assets field when the current user cannot
 * configure assets, and its site field when sites are not enabled. Each check is independent, so
 * either field, both or neither may be dropped.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.Map;

public class ChangeTransformer extends EntityTransformer {
	public ChangeTransformer(Entity entity) {
		super(entity);
	}
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if(!AccessTheChange.getInstance().isAssetConfigurableForUser()){
			// The field is resolved by name from the change entity's field definitions. That
			// resolved field, not the plain name, is what gets removed from the JSON.
			entityJson.remove(EntityFields.getFieldByName(Entity.getByName("change"), "assets"));
		}
		if(!ServiceDeskUtil.getInstance().isSiteEnabled()){
			entityJson.remove(EntityFields.getFieldByName(Entity.getByName("change"), "site"));
		}
	}

}
