package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The mobile app's calls through /api/v3: its devices (MobileDeviceHandler, MobileDeviceListener) and the signed-in
 * user's push notifications (PushNotificationHandler, PushNotificationTransformer).
 */
class MobileAPITest extends APIServletTestBase {

    private static long count(String sql, String value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement select = connection.prepareStatement(sql)) {
            select.setString(1, value);
            try (ResultSet row = select.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void aDeviceRegisteredAgainKeepsItsOneRow() throws Exception {
        String device = "device-" + System.nanoTime();
        Response first = call("POST", "/mobile_devices", "{\"mobile_device\":{\"device_id\":\"" + device + "\",\"os\":\"android\"}}");
        assertEquals(201, first.code, first.body);
        Response again = call("POST", "/mobile_devices", "{\"mobile_device\":{\"device_id\":\"" + device + "\",\"os\":\"android\",\"os_version\":\"14\"}}");
        assertEquals(201, again.code, again.body);
        assertEquals(1, count("SELECT COUNT(*) FROM MobileNotifications WHERE DEVICEID = ?", device));
        assertEquals(1, count("SELECT COUNT(*) FROM MobileNotifications WHERE DEVICEID = ? AND OSVERSION = '14'", device));
    }

    @Test
    void theUsersNotificationIsListedAndMarkedRead() throws Exception {
        String type = "req-test-" + System.nanoTime();
        long notificationId;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement attribute = connection.prepareStatement("INSERT INTO NotificationAttributes (NOTIFY_TYPE, MESSAGE_KEY) VALUES (?, 'Request {0} was updated')")) {
                attribute.setString(1, type);
                attribute.executeUpdate();
            }
            try (PreparedStatement notification = connection.prepareStatement(
                    "INSERT INTO DynamicNotifications (MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME) VALUES ('Request', 42, ?, ?) RETURNING DYNAMICNOTIFICATIONID")) {
                notification.setString(1, type);
                notification.setLong(2, System.currentTimeMillis());
                try (ResultSet row = notification.executeQuery()) {
                    row.next();
                    notificationId = row.getLong(1);
                }
            }
            try (PreparedStatement user = connection.prepareStatement("INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID, ISREAD) VALUES (?, ?, false)")) {
                user.setLong(1, notificationId);
                user.setLong(2, administrator);
                user.executeUpdate();
            }
        }
        Response listed = call("GET", "/push_notifications", "{\"list_info\":{\"row_count\":100}}");
        assertEquals(200, listed.code, listed.body);
        JSONObject notification = null;
        JSONArray notifications = listed.json().getJSONArray("push_notifications");
        for (int i = 0; i < notifications.length(); i++) {
            if (notifications.getJSONObject(i).getString("id").equals(String.valueOf(notificationId))) {
                notification = notifications.getJSONObject(i);
            }
        }
        assertEquals("Request ##RE-42## was updated", notification.getString("description"), listed.body);
        assertEquals(false, notification.getBoolean("is_read"));
        Response read = call("PUT", "/push_notifications/" + notificationId, "{\"push_notification\":{\"is_read\":true}}");
        assertEquals(200, read.code, read.body);
        assertEquals(1, count("SELECT COUNT(*) FROM UserNotifications WHERE ISREAD AND DYNAMICNOTIFICATIONID = CAST(? AS BIGINT)", String.valueOf(notificationId)));
    }
}
