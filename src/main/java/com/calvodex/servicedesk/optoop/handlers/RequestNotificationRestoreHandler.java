/*
 * Before each notification is re-added on the target, attaches a notification transient object to
 * the add call. It suppresses sending, visibility-mode setting, module history and base notify
 * validation, and records the current thread user as sender.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestNotificationRestoreHandler extends ImportInstanceAPIHandler {

    @Override
    protected void preInvokeForAPIAdd(com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.CRUDAPICallBuilder addAPICallBuilder, Long sourceInstanceEntityId, JSONObject restoreJSON, String apiURL) throws Exception {
        com.calvodex.sdpod.v3api.notification.NotificationTransientObject notifyTrans = new com.calvodex.sdpod.v3api.notification.NotificationTransientObject();
        notifyTrans.setSkipSendNotification(Boolean.TRUE);
        notifyTrans.setSkipSetVisibilityMode(Boolean.TRUE);
        notifyTrans.setIsModuleHistoryNeeded(Boolean.FALSE);
        notifyTrans.setCanSkipNotifyBaseValidation(Boolean.TRUE);
        notifyTrans.setFromUserId(MDHThreadLocal.getUserId());
        HashMap<Object, Object> conversationTransientMap = new HashMap<>();
        // The transient object is placed under this key in a fresh map, replacing any transient
        // map set earlier on the builder.
        conversationTransientMap.put("notification_transient_object", notifyTrans);
        addAPICallBuilder.setTransientObj(conversationTransientMap);
    }
}
