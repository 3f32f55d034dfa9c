package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * An attachment as the API shows it: its size in bytes with its display ("12.5 KB").
 */
public class AttachmentTransformer extends EntityTransformer
{
	public AttachmentTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if (entityJSON.has("size") && entityJSON.opt("size") instanceof Number) {
			long bytes = ((Number) entityJSON.get("size")).longValue();
			String display = bytes < 1024L ? bytes + " B" : bytes < 1048576L ? String.format("%.1f KB", bytes / 1024D) : String.format("%.1f MB", bytes / 1048576D);//No I18N
			entityJSON.put("size", new JSONObject().put("value", bytes).put("display_value", display));
		}
	}
}
