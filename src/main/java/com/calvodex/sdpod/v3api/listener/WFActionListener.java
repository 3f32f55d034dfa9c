/*
 * Runs before database writes on workflow actions whose type is script, negate or notification. On
 * an update it copies the id of the stored nested action object onto the incoming nested object,
 * so the incoming object keeps the existing id. Adds and deletes of these types pass through
 * unchanged, as do entities other than wfaction.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.logging.Logger;

import org.json.JSONObject;

public class WFActionListener implements EntityListener
{

    private static Logger logger = Logger.getLogger(WFActionListener.class.getName());

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        EventType eventType = event.getType();
        Entity entity = event.request.entity;
        EntityBeanObject oldBean = event.old_ro_beanobj;
        EntityBeanObject newBean = event.new_beanobj;

        String actionType = null;
        if (event.getEntity().getName().equalsIgnoreCase("wfaction")) {

            // On an add the type comes from the incoming bean. On an update or delete it comes
            // from the stored bean, so a type changed in the request does not change which branch
            // runs here.
            if (eventType == EventType.ADD) {
                actionType = newBean.getString("type");
            } else if (eventType == EventType.UPDATE || eventType == EventType.DELETE) {
                actionType = oldBean.getString("type");
            }

        }

        // Type names match case-insensitively. For example, "Script" selects this branch.
        if (actionType != null && actionType.equalsIgnoreCase("script")) {

            if (eventType == EventType.UPDATE) {
                JSONObject oldScriptDetails = oldBean.getJSONObject("script_action");
                JSONObject newScriptDetails = newBean.getJSONObject("script_action");
                // JSONObject.get throws if the stored script_action has no id, which fails the
                // update.
                newScriptDetails.putOpt("id", oldScriptDetails.get("id"));
            }
        }else if (actionType != null && actionType.equalsIgnoreCase("negate")) {
            
            if (eventType == EventType.UPDATE) {
                JSONObject oldNegateDetails = oldBean.getJSONObject("negate_action");
                JSONObject newNegateDetails = newBean.getJSONObject("negate_action");
                // The same id carry-over as for script actions, using the negate_action object.
                newNegateDetails.putOpt("id", oldNegateDetails.get("id"));
            }
        } else if (actionType != null && actionType.equalsIgnoreCase("notification")) 
        {
            if (eventType == EventType.UPDATE) 
            {
                JSONObject oldNotificationDetails = oldBean.getJSONObject("notification_action");
                JSONObject newNotificationDetails = newBean.getJSONObject("notification_action");
                // The same id carry-over again, using the notification_action object.
                newNotificationDetails.putOpt("id", oldNotificationDetails.get("id"));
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
