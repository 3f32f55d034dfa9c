/*
 * For sub-requests, runs the configuration checks of the feature named in the bean, then the
 * inherited validation, whose result is returned.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.SDFeatureEnum;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Entity feature specific validations.
 */
public class EntityFeatureValidator extends DefaultEntityValidator {
    
    private static final Logger LOGGER = Logger.getLogger(EntityFeatureValidator.class.getName());
    
    public EntityFeatureValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        
        // Top-level requests skip the feature step. The bean's feature id is mapped to a feature
        // name, upper-cased and resolved as an SDFeatureEnum constant; a name with no matching
        // constant makes valueOf throw IllegalArgumentException.
        if(apiRequest.isSubRequest()) {
            Long featureId = (currentBean.getJSONObject("feature")).getLong("id");
            String feature = SDConfigurationUtil.getFeatureNameMap().get(featureId);
            
            SDFeatureEnum.valueOf(feature.toUpperCase()).validateAndPreProcessConfiguration(apiRequest, currentBean);
        }
     
        return super.validate(diff, currentBean, apiRequest);
    }

}
