package com.calvodex.servicedesk.notification.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The technicians' notifications through /DynamicNotification.do (DynamicNotificationAction, dispatched on action). */
class DynamicNotificationActionTest {

    @Test
    void answersTheSignedInTechniciansNotificationCountAndList() throws Exception {
        String count = Webapp.get("/DynamicNotification.do?action=getDynamicNotificationCount");
        assertTrue(count.startsWith("200 "), count);
        assertTrue(new JSONObject(count.substring(4)).has("notifCount"), count);
        String list = Webapp.get("/DynamicNotification.do?action=getDynamicNotificationList&startIndex=0");
        assertTrue(list.startsWith("200 ["), list);
    }
}
