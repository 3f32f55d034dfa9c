package com.calvodex.servicedesk.notification.util;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.CacheUtil;

import java.sql.Connection;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The service of conf/services.conf that listens to the persistence layer's writes (topic/PersistenceTopic): a
 * notification written to a user has his cached unread count dropped, to be read again.
 */
class NotificationsHandleInterceptorTest {

    @Test
    void aNotificationWrittenToAUserIsCounted() throws Exception {
        TestDatabase.open();
        Service service = new NotificationsHandleInterceptor();
        service.create(null);
        service.start();
        long user = 987_650_001L;
        HashMap<Object, Object> counts = new HashMap<>();
        counts.put(user, new JSONObject().put("notifCount", 0));
        CacheUtil.addToCache(CacheUtil.USER_NOTIFICATION_COUNT, counts, null);
        try {
            WritableDataObject notification = new WritableDataObject();
            Row dynamic = new Row("DynamicNotifications");
            dynamic.set("MODULE", "Request");
            dynamic.set("MODULEID", 1L);
            dynamic.set("NOTIFY_TIME", System.currentTimeMillis());
            dynamic.set("NOTIFY_TYPE", "probe");
            notification.addRow(dynamic);
            Row toUser = new Row("UserNotifications");
            toUser.set("DYNAMICNOTIFICATIONID", dynamic.get("DYNAMICNOTIFICATIONID"));
            toUser.set("USERID", user);
            toUser.set("ISREAD", false);
            notification.addRow(toUser);
            DataAccess.add(notification);

            // no longer the cached 0: the count is read from the database when next asked for
            assertFalse(((HashMap<?, ?>) CacheUtil.getFromCache(CacheUtil.USER_NOTIFICATION_COUNT)).containsKey(user));
        } finally {
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                c.createStatement().executeUpdate("DELETE FROM DynamicNotifications WHERE DYNAMICNOTIFICATIONID IN"
                        + " (SELECT DYNAMICNOTIFICATIONID FROM UserNotifications WHERE USERID = " + user + ")");
                c.createStatement().executeUpdate("DELETE FROM UserNotifications WHERE USERID = " + user);
            }
        }
    }
}
