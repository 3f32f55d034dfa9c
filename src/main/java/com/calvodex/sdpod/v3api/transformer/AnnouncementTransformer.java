package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

/**
 * An announcement as the API shows it: its content's HTML cleaned of what may not be shown.
 */
public class AnnouncementTransformer extends EntityTransformer
{
	public AnnouncementTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if (entityJSON.opt("content") instanceof String) {
			entityJSON.put("content", StringUtil.getInstance().getCleanHTML(entityJSON.getString("content")));
		}
	}
}
