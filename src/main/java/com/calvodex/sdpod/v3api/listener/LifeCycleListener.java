/*
 * Runs after a lifecycle is added and builds its draft by calling the lifecycle_draft update API
 * with the new lifecycle as input. A transient object, flagged to skip template association, is
 * passed to that call in a map. A failed draft call does not throw. It only writes a failure
 * system log entry, so the lifecycle add itself stands. Updates and deletes are ignored.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.LifeCycleBean;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LifeCycleListener implements EntityListener
{

    private static Logger logger = Logger.getLogger(LifeCycleListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {

    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {

        if (event.request.operation == EntityOperation.ADD) {

            LifeCycleBean newBean = (LifeCycleBean) event.new_beanobj;
            // Template association is removed from the bean before the bean is sent as draft data.
            newBean.removeTemplateAssociation();

            LifeCycleTransientObject transObj = LifeCycleUtil.getLifeCycleTransientObject(event);
            // The same transient object is handed to the draft update through the map built below,
            // under the LIFECYCLE_TRANSIENT_OBJECT key.
            transObj.setSkipTemplateAssociationOperation(true);
            
            // A module-specific helper, chosen from the lifecycle's module, adjusts the draft JSON
            // before it is sent.
            LifeCycleUtil.getInstance(newBean.getLifeCycleModule()).modifyDraftJSONForNewLifeCycle(newBean);

            JSONObject ipData = new JSONObject().put("lifecycle", newBean);

            HashMap lcTransMap = new HashMap();
            lcTransMap.put("LIFECYCLE_TRANSIENT_OBJECT", transObj);

            // The draft is addressed by the new lifecycle's own id.
            APIRequest apiReq = SDPAPIUtil.invokeAPICall("lifecycle_draft", newBean.getId(), EntityOperation.UPDATE, ipData, null, true, lcTransMap);

            if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle", "New Life Cycle added. Life cycle ID : " + newBean.getLifeCycleID() + ",module : " + newBean.getLifeCycleModule(), "", 2, 1, event.request.userId);
            } else {
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "lifecycle", "Failure in adding default flow as draft. Life cycle ID : " + newBean.getLifeCycleID() + " ,module : " + newBean.getLifeCycleModule(), "", 1, 1, event.request.userId);
            }
        }
    }

    @Override
    public boolean isNotificationNeededForDeleteFailure()
    {
        return false;
    }

}
