/*
 * Validator for dynamic entities whose field validation is the inherited one, with no rules of its
 * own added.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class DynamicEntityValidator extends DefaultEntityValidator {

    /**
     * Constructor for creating DynamicEntityValidator of given Entity.
     *
     * @param entity for which validator is created.
     */
    public DynamicEntityValidator(Entity entity) {
        super(entity);
    }

    /**
     * Passes the diff, request and bean straight to the superclass and returns its result
     * unchanged.
     */
    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {

        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

}
