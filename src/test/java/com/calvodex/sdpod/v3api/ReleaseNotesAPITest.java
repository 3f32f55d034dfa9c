package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/**
 * A release's notes through /api/v3/releases/{id}/notes (ReleaseNotesHandler): added in the
 * release's stage, listed under their release, and edited or deleted only by their author.
 */
class ReleaseNotesAPITest extends APIServletTestBase {

    private static long sql(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, id);
            try (ResultSet rs = statement.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void aNoteIsListedUnderItsReleaseAndOnlyItsAuthorChangesIt() throws Exception {
        long template = sql("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?", 0);
        long jobsBefore = sql("SELECT COALESCE(MAX(JOBID), 0) FROM JobDetails WHERE ? > 0", 1);
        Response release = call("POST", "/releases", "{\"release\":{\"title\":\"Noted release\",\"template\":{\"id\":\"" + template + "\"},\"stage\":{\"id\":\"1\"},\"status\":{\"id\":\"1\"}}}");
        assertEquals(201, release.code, release.body);
        long id = Long.parseLong(release.json().getJSONObject("release").getString("id"));
        try {
            Response added = call("POST", "/releases/" + id + "/notes", "{\"release_note\":{\"description\":\"Rollback plan agreed\",\"stage\":{\"id\":\"1\"}}}");
            assertEquals(201, added.code, added.body);
            String mine = added.json().getJSONObject("release_note").getString("id");
            long others = sql("INSERT INTO ReleaseNotes (RELEASEID, NOTESTEXT, USERID) VALUES (?, 'Not yours', " + (administrator + 1) + ") RETURNING NOTESID", id);

            Response list = call("GET", "/releases/" + id + "/notes", null);
            assertEquals(200, list.code, list.body);
            assertEquals(2, list.json().getJSONArray("release_notes").length(), list.body);

            Response edited = call("PUT", "/releases/" + id + "/notes/" + mine, "{\"release_note\":{\"description\":\"Rollback plan changed\"}}");
            assertEquals(200, edited.code, edited.body);
            assertEquals("Rollback plan changed", edited.json().getJSONObject("release_note").getString("description"));
            assertEquals(403, call("PUT", "/releases/" + id + "/notes/" + others, "{\"release_note\":{\"description\":\"Mine now\"}}").code);
            assertEquals(403, call("DELETE", "/releases/" + id + "/notes/" + others, null).code);

            assertEquals(200, call("DELETE", "/releases/" + id + "/notes/" + mine, null).code);
            assertEquals(1, call("GET", "/releases/" + id + "/notes", null).json().getJSONArray("release_notes").length());
        } finally {
            call("DELETE", "/releases/" + id, null);
            sql("WITH d AS (DELETE FROM ReleaseNotes WHERE RELEASEID = ? RETURNING 1) SELECT COUNT(*) FROM d", id);
            sql("WITH d AS (DELETE FROM ReleaseStatusComments WHERE RELEASEID = ? RETURNING 1) SELECT COUNT(*) FROM d", id);
            sql("WITH d AS (DELETE FROM JobDetails WHERE INPUTJSON LIKE '%\"addReleaseEvent\"%' AND JOBID > ? RETURNING 1) SELECT COUNT(*) FROM d", jobsBefore);
        }
    }
}
