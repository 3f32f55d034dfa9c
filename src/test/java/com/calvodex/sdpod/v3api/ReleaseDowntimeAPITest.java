package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** A release's downtimes at /api/v3/releases/{id}/downtimes: release_downtime over ReleaseDownTimeDetails (DowntimeHandler, ReleaseDowntimesUtil). */
class ReleaseDowntimeAPITest extends APIServletTestBase {

    @Test
    void addsAReleasesDowntimeAndListsIt() throws Exception {
        long template;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             java.sql.ResultSet rs = connection.createStatement().executeQuery("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true")) {
            rs.next();
            template = rs.getLong(1);
        }
        Response release = call("POST", "/releases", "{\"release\":{\"title\":\"Release with a downtime " + System.nanoTime() + "\",\"template\":{\"id\":\"" + template + "\"}}}");
        assertEquals(201, release.code, release.body);
        String id = release.json().getJSONObject("release").getString("id");
        try {
            long start = System.currentTimeMillis() + 86_400_000L;
            Response added = call("POST", "/releases/" + id + "/downtimes", "{\"release_downtime\":{\"description\":\"Mail down\","
                    + "\"downtime_scheduled_start\":{\"value\":\"" + start + "\"},\"downtime_scheduled_end\":{\"value\":\"" + (start + 3_600_000L) + "\"}}}");
            assertEquals(201, added.code, added.body);
            Response list = call("GET", "/releases/" + id + "/downtimes", null);
            assertEquals(200, list.code, list.body);
            JSONArray downtimes = list.json().getJSONArray("downtimes");
            assertEquals(1, downtimes.length(), list.body);
            assertEquals("Mail down", downtimes.getJSONObject(0).getString("description"), list.body);
        } finally {
            call("DELETE", "/releases/" + id, null);
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement delete = connection.prepareStatement("DELETE FROM ReleaseDownTimeDetails WHERE RELEASEID = ?")) {
                delete.setLong(1, Long.parseLong(id));
                delete.executeUpdate();
            }
        }
    }
}
