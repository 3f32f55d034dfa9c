/*
 * Validates an option being added to or changed on an additional field. The parent field bean
 * comes from the current request's parent info, and its flags decide whether pictures and
 * additional attributes are allowed at all. On adds it also enforces the per-field option limit.
 * The generic validation in the superclass runs after these checks, and attribute values are
 * validated against the field's attribute config last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class OptionValidator extends DefaultEntityValidator{

	public OptionValidator(Entity entity) {
		super(entity);
	}
	
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The parent bean is the field that owns this option; its category name later selects the
		// additional-field agent.
		EntityBeanObject fieldObject = apiRequest.authInfo.parentInfo.getParentBean();
		String category = fieldObject.getEntityBeanObject("category").getString("name");
		
		
		/*
		* Pictures are allowed only for fields whose options support images.
		*/
		if( !fieldObject.getBoolean("options_has_image") && 
				!newBean.isNull("pictures") && newBean.optJSONArray("pictures").length() > 0 ){
			throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_IMAGE_NOT_ALLOWED.getCode());
		}
		// Attributes are rejected as soon as the field has no attribute config, even if the value
		// given is empty.
		if( fieldObject.optJSONObject("options_additional_attribute_config") == null && !newBean.isNull("additional_attributes") 
				) {
			throw new SDPAPIException(APICodes.CodeEnum.OPTIONS_ADDITIONAL_ATTRIBUTES_NOT_ALLOWED.getCode());
		}
		
		// The agent is chosen by category name and supplies both the option limit for the field
		// type and the attribute validation.
		AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
		
		int optionsLimit =  udfAgent.getMaxOptionsAllowedLimit(fieldObject.getString("field_type"));
		int existingOptionsCount = AdditionalFieldUtil.getOptionsCountForAField(fieldObject.getId());
		// Only existing options are counted, and the check runs on adds only. With a limit of
		// 50, 49 existing options allow one more, while 50 reject any further add.
		if(oldBean == null && existingOptionsCount >= optionsLimit){
			throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTIONS_LIMIT_EXCEEDED.getCode());
		}
		
		// These rejections run before the generic validation, so a disallowed picture or attribute
		// fails first.
		super.validateAndPreProcess(oldBean, newBean);

		
		// Without a config, non-null attributes were already rejected above, so there is nothing
		// left to validate here.
		if( fieldObject.optJSONObject("options_additional_attribute_config") != null ){
			udfAgent.validateAdditionalAttributes(fieldObject.optJSONObject("options_additional_attribute_config"), newBean);
		}
		
	}

	/**
	 * Delegates the combined-unique check with the entity's own configured unique fields and a
	 * final argument of true.
	 */
	protected boolean doCombinedUniqueCheck(Map<String, FieldDiff> diff,EntityBeanObject currentBean) throws Exception {
		return EntityBeanUtil.checkCombinedUniqueFields(entity, currentBean, diff, entity.getCombinedUniqueFields(),true);
	}	
	
}
