/*
 * Blocks an update to a lifecycle draft when the lifecycle stored with the draft and the lifecycle
 * sent with the update carry different last-updated times. The check runs in beforeDBEvent, so a
 * mismatch aborts the write before anything is stored. The check only runs when both the stored
 * and the incoming draft hold a non-null lifecycle; in every other case the update goes through.
 * Nothing happens after the write.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class LifeCycleDraftListener implements EntityListener
{

    private static Logger logger = Logger.getLogger(LifeCycleDraftListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        if (event.request.operation == EntityOperation.UPDATE) {

            EntityBeanObject oldDraftBean = event.old_ro_beanobj;
            EntityBeanObject newDraftBean = event.new_beanobj;

            if (oldDraftBean != null && oldDraftBean.has("lifecycle") && !JSONObject.NULL.equals(oldDraftBean.get("lifecycle"))) {

                // The embedded lifecycle is read back as a string and merged into a fresh
                // lifecycle bean so that its last-updated time can be read through the bean.
                LifeCycleBean oldLcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
                String lcStr = String.valueOf(oldDraftBean.get("lifecycle"));
                oldLcBean.merge(new JSONObject(lcStr));
                Long oldLastUpdatedTime = oldLcBean.getLastUpdatedTime();

                // If the incoming draft omits the lifecycle or sets it to null, no comparison is
                // made and the update proceeds.
                if (newDraftBean != null && newDraftBean.has("lifecycle") && !JSONObject.NULL.equals(newDraftBean.get("lifecycle"))) {

                    LifeCycleBean newLcBean = (LifeCycleBean) EntityBeanObject.getNewBeanObject(Entity.getByName("lifecycle"));
                    String newLcStr = String.valueOf(newDraftBean.get("lifecycle"));
                    newLcBean.merge(new JSONObject(newLcStr));
                    Long newLastUpdatedTime = newLcBean.getLastUpdatedTime();

                    // For example, stored time 1000 and incoming time 900 differ, so the update
                    // fails with code 20012. Equal times let it proceed.
                    if (!oldLastUpdatedTime.equals(newLastUpdatedTime)) {
                        throw new SDPAPIException("admin.rlc.draft.reload", 20012);
                    }

                }
            }
        }
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {

    }

    @Override
    public boolean isNotificationNeededForDeleteFailure()
    {
        return false;
    }
}
