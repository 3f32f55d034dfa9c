/*
 * Replaces the inherited preProcess with the translation utility's input preprocessing of the
 * bean, keyed by the entity's name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.util.Map;

public class AdminEntityValidator extends DefaultEntityValidator {
    
	public AdminEntityValidator(Entity entity) {
        super(entity);
    }
    
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean)throws Exception{
		// The superclass preProcess is not called, so only this step runs.
		TranslationUtil.getInstance().preProcessInputData(currentBean, entity.getName());
		
	}
		
}
