package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

public class DefaultEntityTransformer extends EntityTransformer {
	public DefaultEntityTransformer(Entity entity) {
		super(entity);
	}

	/**
	 * Method to get the attachment object to display in entity json after getting from the backend
	 *
	 * @param entityId    - Entity Id
	 * @param field       - Field instance
	 * @param fieldValue  - Value to transform
	 * @return attachments object
	 * @throws Exception -
	 */
	public Object getImageValueToDisplay(Long entityId, Field field, Object fieldValue) throws Exception {
		// Passes a null path and false, so no entity-specific URL is built; OptionTransformer
		// overrides this to supply its own path.
		return SDPAPIUtil.getImageValueToDisplay(entity,entityId,field.getName(),null,fieldValue,false);
	}
}
