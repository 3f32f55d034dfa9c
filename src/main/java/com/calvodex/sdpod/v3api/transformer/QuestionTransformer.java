/*
 * Transforms question entities. A product_type value of -1 is turned into a partial product_type
 * object with id -1. Each question bean also gets its field key set and the count of resources
 * associated with it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.QuestionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.Map;

public class QuestionTransformer extends DefaultEntityTransformer {
	
	public QuestionTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public Object getTransformedValue(Field field, Object value, ListInfo listInfo) throws Exception {
		// The -1 value is answered with a partial bean with id -1 rather than the default
		// conversion. Any other field or value takes the superclass path.
		if ("product_type".equals(field.getName()) && "-1".equals(String.valueOf(value))) {
			EntityBeanObject productType = EntityBeanObject.getNewBeanObject(Entity.getByName("product_type"));
			productType.setPartialObject(true);
			productType.setId(-1L);
			return productType;
		}
		return super.getTransformedValue(field, value, listInfo);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalAttributes,
			NavigationInfo navInfo) throws Exception {
		// The bean must be a QuestionBean. The default transformation is not run here; only the
		// field key and the resource count, stored as text, are set.
		QuestionBean questionBean = (QuestionBean) entityJSON;
		questionBean.setFieldKey();
		questionBean.setAssociatedResCount(ResourceQuestionUtil.getInstance().getResourceQuestionCount(questionBean.getId()).toString());
	}
}
