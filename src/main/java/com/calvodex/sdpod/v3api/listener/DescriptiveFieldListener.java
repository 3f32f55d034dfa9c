/*
 * After a descriptive field changes, runs the release's custom-trigger post-DB workflows on an
 * old/new pair. The new bean is a fresh load of the release details. The old bean is a clone of
 * it, with the field's internal_name key set to a writable copy of the field's old values.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

public class DescriptiveFieldListener implements EntityListener {
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        // Runs the interface's default after-event behaviour first.
        EntityListener.super.afterDBEvent(event);
        EntityBeanObject newBean = ReleaseUtil.getInstance().getReleaseDetails(event.new_beanobj.optJSONObject("release").optLong("id"), false);
        EntityBeanObject oldBean = (EntityBeanObject) newBean.clone();
        EntityBeanObject descFieldObj = (EntityBeanObject) event.old_ro_beanobj.clone();
        // The cloned old values are marked writable before they are placed inside oldBean.
        descFieldObj.markreadonly(false);
        oldBean.putOpt(event.old_ro_beanobj.optString("internal_name"), descFieldObj);
        WorkFlowRuleUtil.getInstance("release").get()
                .invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newBean, oldBean, EntityOperation.UPDATE, null);
    }
}
