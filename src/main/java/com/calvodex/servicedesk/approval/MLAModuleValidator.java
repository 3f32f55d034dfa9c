/*
 * Approval validator reached through a lazily created shared instance. Every validate method
 * returns without throwing, so any input passes, and validateStageId answers false for every id.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import java.util.Map;

import org.json.JSONObject;

public class MLAModuleValidator {

    private static MLAModuleValidator mlaModuleValidator;

    /**
     * The first call creates the instance and later calls return the same one; the class has no
     * instance state, so every instance behaves alike.
     */
    public static MLAModuleValidator getInstance() {
        if (mlaModuleValidator == null) {
            mlaModuleValidator = new MLAModuleValidator();
        }
        return mlaModuleValidator;
    }

    /**
     * Unless a subclass overrides it, the diff, bean and request are not examined.
     */
    public void validateApproval(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return;
    }

    public void validateApprovalLevel(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        return;
    }

    public void validateApprovalActions(APIRequest apiRequest, JSONObject jsonObject) throws Exception {
        return;
    }

    public void validateSendForRecommendation(APIRequest apiRequest, String action, Long notificationId, Long entityId) throws Exception {
        return;
    }

    public void validateApprovalLevelActions(APIRequest apiRequest, JSONObject jsonObject) throws Exception {
        return;
    }

    public void validateResetApprovalLevels(APIRequest apiRequest) throws Exception {
        return;
    }

    /**
     * Answers false for any stage id, null included.
     */
    public boolean validateStageId(Long stageID) throws Exception {
        return false;
    }


}
