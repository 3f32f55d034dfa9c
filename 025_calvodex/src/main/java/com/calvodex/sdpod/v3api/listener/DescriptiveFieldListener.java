/*
 * After a release descriptive field is updated, rebuilds an old and new view of the parent release
 * and runs release workflows on them. The new bean is the release as reloaded now. The old bean is
 * a clone of it with the field's pre-update value put back under its internal_name, so the two
 * differ only in that field. The release's last updated time is bumped, the custom-trigger
 * workflow runs post-DB with the pair, and then the workflow processor's statements run on the new
 * bean.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.workflow.builder.WorkflowProcessor;

public class DescriptiveFieldListener implements EntityListener {

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        EntityListener.super.afterDBEvent(event);

        // Only an UPDATE of the release_descriptive_field relation goes on; other entity names and
        // event types fall through after the default hook.
        if((event.new_beanobj.getEntityOrRelationName().equals("release_descriptive_field")) && (event.getType().equals(EventType.UPDATE))){
            long releaseId = event.new_beanobj.optJSONObject("release").optLong("id");
            EntityBeanObject newBean = ReleaseUtil.getInstance().getReleaseDetails(releaseId,false);
            EntityBeanObject oldBean = (EntityBeanObject) newBean.clone();
            EntityBeanObject descFieldObj = (EntityBeanObject) event.old_ro_beanobj.clone();
            // The old field bean is read-only, so its clone is made writable before it is nested
            // into oldBean.
            descFieldObj.markreadonly(false);
            oldBean.putOpt(event.old_ro_beanobj.optString("internal_name"),descFieldObj);
            ReleaseUtil.getInstance().updateReleaseLastUpdatedTime(releaseId);
            ((WorkFlowRuleUtil) WorkFlowRuleUtil.getInstance("release").get()).invokeWorkFlow(WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, WorkFlowConfig.WorkFlowInvocationType.POST_DB, newBean,
                    oldBean, EntityOperation.UPDATE, null);
            // Runs after the custom-trigger invocation, on the new bean only.
            WorkflowProcessor.getInstance().exectuteStatements(newBean, false,false,false);
        }
    }
}
