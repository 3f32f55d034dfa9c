/*
 * Runs each field through the base transform first. A comment value of bywfrule is then replaced
 * with the localized text for a workflow-made comment. All other fields and values are returned
 * exactly as the base transform produced them.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class ChangeReleaseCommentTransformer extends EntityTransformer {

	public ChangeReleaseCommentTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		value = super.getTransformedValue(field, value, listInfo); 
		if (field.getName().equals("comment")) {
			if("bywfrule".equals(value)) {
				return SDPAPIUtil.getI18NString("sdp.changedetails.comment.byworkflow");
			}	
		}
		return value;
	}	
}
