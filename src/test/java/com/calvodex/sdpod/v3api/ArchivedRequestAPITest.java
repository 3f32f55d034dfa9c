package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Archived requests (/archive_requests: ArchivedRequestHandler): one read with its description from the archive's
 * file, then deleted with that file.
 */
class ArchivedRequestAPITest extends APIServletTestBase {

    @Test
    void anArchivedRequestIsReadWithItsFiledDescriptionAndDeletedWithIt() throws Exception {
        long id;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
                PreparedStatement insert = connection.prepareStatement("INSERT INTO Arc_WorkOrder (TITLE, DESCRIPTION, REQUESTERID, STATUSNAME)"
                        + " VALUES ('Printer jam', 'short', ?, 'Closed') RETURNING WORKORDERID")) {
            insert.setLong(1, administrator);
            ResultSet rs = insert.executeQuery();
            rs.next();
            id = rs.getLong(1);
        }
        File description = new File(SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcDescription" + File.separator
                + SDArchiveUtil.getInstance().getDescFolder(id) + File.separator + id + ".html");
        description.getParentFile().mkdirs();
        Files.write(description.toPath(), "<p>The printer on floor 2 jams</p>".getBytes(StandardCharsets.UTF_8));

        Response read = call("GET", "/archive_requests/" + id, null);
        assertEquals(200, read.code, read.body);
        JSONObject request = read.json().getJSONObject("archive_request");
        assertEquals("Printer jam", request.getString("subject"));
        assertEquals("<p>The printer on floor 2 jams</p>", request.getString("description"));

        Response deleted = call("DELETE", "/archive_requests/" + id, null);
        assertEquals(200, deleted.code, deleted.body);
        assertFalse(description.exists());
        assertEquals(404, call("GET", "/archive_requests/" + id, null).code);
    }
}
