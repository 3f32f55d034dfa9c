/*
 * Rejects a slide sent by a client as non-draft; otherwise accepts it as is.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

public class SlideEntityValidator extends DefaultEntityValidator {

    public SlideEntityValidator(Entity entity) {
        super(entity);
    }

    /**
     * There is no super call, so the default validation and pre-processing never run for slides,
     * even when the check passes.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if(!newBean.getBoolean("is_draft") && APIContext.getAPIRequest().requestPolicy.fromClient) {
            throw new SDPAPIException("api.invalid.input", 4001, "is_draft");
        }
    }
}
