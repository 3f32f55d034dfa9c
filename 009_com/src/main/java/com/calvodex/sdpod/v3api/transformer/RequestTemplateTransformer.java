/*
 * Post-processes each request-template record after the base transform. It drops the sort index
 * when catalog reordering is off. It also rewrites the image field into a full icon path, or
 * supplies a default icon chosen by template kind when none is stored.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

public class RequestTemplateTransformer extends EntityTransformer {

	public RequestTemplateTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

		//Hide sort index unless reordering is enabled
		if(!ServiceCatalogUtil.getInstance().isReorderEnabled()){
			entityJson.remove("sort_index");
		}

		//Set request_template icon with path
		String image = entityJson.optString("image");
		boolean isServiceTemplate = entityJson.optBoolean("is_service_template");
		// optString returns "" for a missing image, so absent and blank images both take the
		// default branch. A stored "vpn.png" becomes "/custom/templateicons/vpn.png".
		if(!"".equals(image)){
			entityJson.put("image", "/custom/templateicons/"+entityJson.get("image"));
		}else{
			// A template without a true is_service_template flag, including one where the flag is
			// absent, gets the incident default icon.
			if(isServiceTemplate){
				entityJson.put("image", "/custom/templateicons/service-default.png");
			}else{
				entityJson.put("image", "/custom/templateicons/incident-default.png");
			}
		}
	}
}
