/*
 * Guards status changes: the stop_timer flag may not be changed on a default status, and
 * preprocessing hands the input to the translation utility keyed by the entity name.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.StatusUtil;
import com.calvodex.servicedesk.translation.TranslationUtil;

import java.util.Map;

public class StatusValidator extends DefaultEntityValidator {
    public StatusValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception { 
        // stop_timer cannot be changed on default statuses
        if (diff != null && diff.containsKey("stop_timer")) {
            // The cast assumes this validator is used only with status beans.
            StatusBean statusBean = (StatusBean) currentBean;
            if (StatusUtil.getInstance().isDefaultStatus(statusBean.getStatusID())) { 
                // The error carries the field name stop_timer as its message.
                throw new SDPAPIException(4001, "stop_timer");
            }
        }
        return super.validate(diff, currentBean, apiRequest);
	}
	
	@Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		// Replaces the base preprocessing rather than extending it, since super.preProcess is not
		// called.
		TranslationUtil.getInstance().preProcessInputData(currentBean, entity.getName());
    }
}
