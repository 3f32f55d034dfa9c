package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** A release's downtimes at /api/v3/releases/{id}/downtimes: release_downtime over ReleaseDownTimeDetails (DowntimeHandler, ReleaseDowntimesUtil). */
class ReleaseDowntimeAPITest extends APIServletTestBase {

    private static long sql(String sql, long... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setLong(i + 1, values[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    @Test
    void addsAReleasesDowntimeWhoseActualTimesDeploymentsClosureRuleReads() throws Exception {
        // A template with a deployment layout, whose closure rule asks for an actual downtime (ReleaseDeploymentValidator).
        // Added through the persistence layer, which drops the templates' cache.
        Row row = new Row("ReleaseTemplateDetails");
        row.set("NAME", "Deployed " + System.nanoTime());
        row.set("ISDEFAULT", false);
        row.set("ISEMERGENCY", false);
        row.set("ISDELETED", false);
        row.set("DEFAULTVALUES", "{\"roles\": [], \"stage\": {\"id\": \"1\"}, \"status\": {\"id\": \"1\"}}");
        row.set("LAYOUTS", "[{\"stage\": {\"internal_name\": \"submission\"}, \"sections\": [{\"fields\": [{\"name\": \"title\"}]}]}, {\"stage\": {\"internal_name\": \"deployment\"}}]");
        WritableDataObject templates = new WritableDataObject();
        templates.addRow(row);
        DataAccess.add(templates);
        long template = (Long) row.get("TEMPLATEID");
        long failed = sql("INSERT INTO ReleaseStageBasedStatus (STATUSID, STAGEID, STATUSNAME, INTERNALNAME, STATUSTYPE) SELECT MAX(STATUSID) + 1, 6, 'Rolled back', 'rolled_back', 'Failed'"
                + " FROM ReleaseStageBasedStatus RETURNING STATUSID");
        Response release = call("POST", "/releases", "{\"release\":{\"title\":\"Release with a downtime\",\"template\":{\"id\":\"" + template + "\"}}}");
        assertEquals(201, release.code, release.body);
        long id = release.json().getJSONObject("release").getLong("id");
        try {
            sql("INSERT INTO ReleaseClosureRules (COLUMNNAME, DISPLAYNAME, MANDATORY, STAGEID) VALUES ('actual_downtime', 'Actual downtime', true, 6) RETURNING STAGEID");
            long start = System.currentTimeMillis() + 86_400_000L;
            Response added = call("POST", "/releases/" + id + "/downtimes", "{\"release_downtime\":{\"description\":\"Mail down\","
                    + "\"downtime_scheduled_start\":{\"value\":\"" + start + "\"},\"downtime_scheduled_end\":{\"value\":\"" + (start + 3_600_000L) + "\"}}}");
            assertEquals(201, added.code, added.body);
            Response list = call("GET", "/releases/" + id + "/downtimes", null);
            assertEquals(200, list.code, list.body);
            JSONArray downtimes = list.json().getJSONArray("downtimes");
            assertEquals(1, downtimes.length(), list.body);
            assertEquals("Mail down", downtimes.getJSONObject(0).getString("description"), list.body);

            // In deployment, a failed release is refused until its downtime has its actual times.
            sql("UPDATE ReleaseDetails SET STAGEID = 6 WHERE RELEASEID = ? RETURNING STAGEID", id);
            Response refused = call("PUT", "/releases/" + id, "{\"release\":{\"status\":{\"id\":\"" + failed + "\"}}}");
            assertEquals(4003, refused.json().getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"), refused.body);
            sql("UPDATE ReleaseDownTimeDetails SET ACTUALSTARTTIME = STARTTIME, ACTUALENDTIME = ENDTIME WHERE RELEASEID = ? RETURNING DTID", id);
            Response accepted = call("PUT", "/releases/" + id, "{\"release\":{\"status\":{\"id\":\"" + failed + "\"}}}");
            assertEquals(200, accepted.code, accepted.body);
        } finally {
            sql("DELETE FROM ReleaseClosureRules WHERE STAGEID = ? RETURNING STAGEID", 6);
            sql("UPDATE ReleaseDetails SET STAGEID = 1, STATUSID = 1 WHERE RELEASEID = ? RETURNING STATUSID", id);
            call("DELETE", "/releases/" + id, null);
            sql("DELETE FROM ReleaseDownTimeDetails WHERE RELEASEID = ? RETURNING DTID", id);
            sql("DELETE FROM ReleaseStageBasedStatus WHERE STATUSID = ? RETURNING STATUSID", failed);
            DataAccess.delete("ReleaseTemplateDetails", new Criteria(Column.getColumn("ReleaseTemplateDetails", "TEMPLATEID"), template, QueryConstants.EQUAL));
        }
    }
}
