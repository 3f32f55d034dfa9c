/*
 * Copies each list view filter's name into internal_name before the parent's pre-processing runs,
 * so the parent's processing sees both keys set.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

public class ListViewFilterValidator extends DefaultEntityValidator {
    public ListViewFilterValidator(Entity entity) {
        super(entity);
    }

    public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        currentBean.put("internal_name", currentBean.optString("name"));
        super.preProcess(diff, currentBean);
    }

    public void migrate() throws Exception {
    }
}
