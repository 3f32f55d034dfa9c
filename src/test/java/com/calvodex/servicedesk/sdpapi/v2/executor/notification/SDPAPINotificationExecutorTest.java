package com.calvodex.servicedesk.sdpapi.v2.executor.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/notifications (SDPAPIV2Servlet, conf/SDPAPIModuleExecutors.properties): a technician's count of unread notifications. */
class SDPAPINotificationExecutorTest {

    private static String call(String method, String input) throws Exception {
        return call(method, "", input);
    }

    private static String call(String method, String path, String input) throws Exception {
        return Webapp.call(method, "/api/v2/notifications" + path + "?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), Webapp.SIGNED_IN, "1");
    }

    private static long query(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet row = statement.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void aResetCountReadsZero() throws Exception {
        String reset = call("PUT", "{\"notifications\":{\"submodule\":\"count\",\"resetcount\":true}}");
        assertTrue(reset.startsWith("200 ") && reset.contains("Reset success"), reset);
        String count = call("GET", "{\"notifications\":{\"submodule\":\"count\"}}");
        assertEquals("0", new JSONObject(count.substring(4)).getJSONObject("notification").getString("count"), count);
    }

    @Test
    void aNotificationMarkedReadByItsIdIsRead() throws Exception {
        long id = query("WITH n AS (INSERT INTO DynamicNotifications (MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME) VALUES (?, ?, ?, ?)"
                + " RETURNING DYNAMICNOTIFICATIONID) INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID, ISREAD)"
                + " SELECT DYNAMICNOTIFICATIONID, USER_ID, false FROM n, AaaUser RETURNING DYNAMICNOTIFICATIONID", "Request", 42L, "cache-server-down", 0L);
        String read = call("PUT", "/" + id, "{\"notifications\":{\"isread\":true}}");
        assertEquals(1, query("SELECT COUNT(*) FROM UserNotifications WHERE ISREAD AND DYNAMICNOTIFICATIONID = ?", id), read);
    }

    @Test
    void aDeletedNotificationIsNamedInTheMessage() throws Exception {
        TestDatabase.open();
        long id = query("WITH n AS (INSERT INTO DynamicNotifications (MODULE, MODULEID, NOTIFY_TYPE, NOTIFY_TIME) VALUES (?, ?, ?, ?)"
                + " RETURNING DYNAMICNOTIFICATIONID) INSERT INTO UserNotifications (DYNAMICNOTIFICATIONID, USERID, ISREAD)"
                + " SELECT DYNAMICNOTIFICATIONID, USER_ID, false FROM n, AaaUser RETURNING DYNAMICNOTIFICATIONID", "Request", 42L, "cache-server-down", 0L);
        String deleted = call("DELETE", "/" + id, "{\"notifications\":{}}");
        assertTrue(deleted.contains("Delete success: [" + id + "]"), deleted);
    }
}
