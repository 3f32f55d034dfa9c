/*
 * Checks a category's change_manager before the base admin validation. With the change module
 * disabled, an update that leaves change_manager out clears any stored one. Any remaining non-null
 * manager must hold the SDChangeManager role, with the module enabled, or a 4001 error on
 * change_manager is raised.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

import org.json.JSONObject;

public class CategoryValidator extends AdminEntityValidator {

    public CategoryValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        boolean isChangeModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        if((!isChangeModuleEnabled) && EntityOperation.UPDATE.equals(apiRequest.operation)) {
            // Clearing here matters because, with the module off, any non-null manager below would
            // fail the request even though this update did not touch it.
            if ((diff == null || !diff.containsKey("change_manager")) && currentBean.has("change_manager")) {
                currentBean.putOpt("change_manager", EntityBeanObject.NULL);
            }
        }

        if(currentBean.has("change_manager") && !currentBean.get("change_manager").equals(JSONObject.NULL)) {
            JSONObject categoryManager = (JSONObject) currentBean.get("change_manager");
            if (categoryManager != null && categoryManager.has("id")) {
                // The id is read through toString, so a numeric or a string id both parse.
                Long catManager = Long.valueOf(categoryManager.get("id").toString());
                if (!isChangeModuleEnabled || !ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager", catManager)) {
                    throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "change_manager", 4001, "change_manager");
                }
            }
        }
        return super.validate(diff,currentBean,apiRequest);
    }
}
