/*
 * Before the default preprocessing, checks that a permission bean sets either "all" alone or all
 * four of add, view, edit and delete. It also rejects "all" when allowed_users is "Associated".
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class CustomPermissionValidator extends DefaultEntityValidator {

    public CustomPermissionValidator(Entity entity) {
        super(entity);
    }

    @Override
    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        // Setting "all" together with any single flag is rejected.
        if (!currentBean.isNull("all") && (!currentBean.isNull("add") || !currentBean.isNull("view") || !currentBean.isNull("edit") || !currentBean.isNull("delete"))) {
            throw new SDPAPIException(4001, "all");
        }
        // Without "all", a missing flag fails; with add, view and edit set but delete null, this
        // throws.
        if (currentBean.isNull("all") && (currentBean.isNull("add") || currentBean.isNull("view") || currentBean.isNull("edit") || currentBean.isNull("delete"))) {
            throw new SDPAPIException(4001, "all");
        }
        if(!currentBean.isNull("all") && currentBean.getString("allowed_users").equals("Associated")) {
        	throw new SDPAPIException(4001, "association");
        }
        super.preProcess(diff, currentBean);
    }
}
