/*
 * Applies the default change output, then drops the assets field when the current user cannot
 * configure assets on changes and the site field when sites are disabled.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.change.auth.AccessTheChange;

import java.util.Map;

public class ChangeTransformer extends DefaultEntityTransformer{

	public ChangeTransformer(Entity entity) {
		super(entity);
	}

	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		// Removal runs after super so it takes out fields the default transformer has already
		// written; both fields are looked up on the change entity by name.
		if(!AccessTheChange.getInstance().isAssetConfigurableForUser()){
			entityJson.remove(EntityFields.getFieldByName(Entity.getByName("change"), "assets"));
        }
		if(!ServiceDeskUtil.getInstance().isSiteEnabled()){
            	entityJson.remove(EntityFields.getFieldByName(Entity.getByName("change"), "site"));
        }
	}	

}
