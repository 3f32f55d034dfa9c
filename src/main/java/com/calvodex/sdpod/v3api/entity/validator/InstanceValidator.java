/*
 * Adds layout-driven checks for records of a dynamic entity. After the default field validation
 * passes, it loads the parent module bean by the entity's sub-module id. For each field in that
 * module's first layout, it applies the nullable check when the field is mandatory and a
 * uniqueness check when it is unique. A failed uniqueness check raises SDPAPIException 4008 naming
 * the field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Map;

public class InstanceValidator extends DefaultEntityValidator {

	public InstanceValidator(Entity entity) {
		super(entity);		
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		boolean isValid = super.doFieldValidation(diff, apiRequest, currentBean);

		if(isValid) {
			Long moduleId = ((DynamicEntity)entity).getSubModuleId();
			EntityBeanObject moduleBean = SDPAPIUtil.getEntityBeanObject("module", moduleId); //No I18N
			// Mandatory and unique flags come from the first layout of the parent custom module, when
			// it has one.
			boolean hasLayout = moduleBean.optJSONArray("layouts") != null && moduleBean.getJSONArray("layouts").length() > 0;
			Layout layout = hasLayout ? Layout.parse(moduleBean.getJSONArray("layouts").getJSONObject(0)) : null;

			// Without a layout the loop runs over an empty list, so only the parent validation
			// applies.
			for(LayoutField layoutField : hasLayout ? layout.getFields() : new java.util.ArrayList<LayoutField>()) {
				Field field = EntityFields.getFieldByName(entity, layoutField.getName());
				// When a diff is given, fields the request does not change are skipped; a null
				// diff validates every layout field.
				if(diff != null && !diff.containsKey(field.getName())) {
					continue;
				}
				if (layoutField.isMandatory()) {
					doNullableCheck(field, apiRequest.operation, currentBean);
				}

				if(layoutField.isUnique()) {
					// The current bean's id and the diff are passed to the shared unique check
					// along with the field.
					if(!EntityBeanUtil.doIndividualUniqueCheck(entity, currentBean.getId(), field, currentBean, diff)) {
						throw new SDPAPIException(4008, field.getName());
					}
				}
			}			
		}
		return isValid;
	}	
}
