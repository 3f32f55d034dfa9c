package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.servicedesk.testutil.Webapp;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * An import from a file uploaded for it (/api/v3/<entities>/_upload?for=import, then _import): each row goes
 * through the agent that conf/import_config.json names for the module.
 */
class ImportAgentTest {

    @Test
    void requestsAreAddedThroughTheRequestsAgentAndARefusedRowIsCountedAsFailed() throws Exception {
        String subject = "Imported " + System.nanoTime();
        JSONObject result = importFile("requests", "request", new JSONObject(), "Subject,Requester,Description,Status\n"
                + subject + ",administrator,\"Printer down\nagain\",Cancelled\n" + subject + " 2,,Scanner,Open\n",
                new JSONObject().put("subject", "Subject").put("requester", "Requester").put("description", "Description").put("status", "Status"));

        // the second row has no requester: the add refuses it, and it is counted as failed
        assertEquals("partial_success", result.getString("status"), result.toString());
        assertEquals("1", result.getJSONObject("message").getString("added"));
        assertEquals("1", result.getJSONObject("message").getString("failed"));
        // the requests' agent: a description's line breaks kept as <br>, a cancelled request imported as open
        String[] added = select("SELECT d.FULLDESCRIPTION, s.STATUSNAME FROM WorkOrder w JOIN WorkOrderToDescription d ON d.WORKORDERID = w.WORKORDERID"
                + " JOIN WorkOrderStates x ON x.WORKORDERID = w.WORKORDERID JOIN StatusDefinition s ON s.STATUSID = x.STATUSID WHERE w.TITLE = ?", subject);
        assertTrue(added[0].contains("Printer down") && added[0].contains("<br>"), added[0]);
        assertEquals("Open", added[1]);
    }

    @Test
    void solutionsTakeTheTrimmedCellsAndTheDefaultTopicOfTheSolutionsAgent() throws Exception {
        TestDatabase.open();
        String title = "Reset the VPN " + System.nanoTime();
        WritableDataObject topic = new WritableDataObject();
        Row row = new Row("KB_Topics");
        row.set("TOPICNAME", "Network " + title);
        topic.addRow(row);
        DataAccess.add(topic);
        JSONObject defaults = new JSONObject().put("topic", row.get("TOPICID").toString()).put("is_public", "true")
                .put("created_time", "1700000000000").put("last_updated_time", "1700000000000");
        JSONObject result = importFile("solutions", "solution", defaults, "Title,Description\n  " + title + "  ,Reconnect\n",
                new JSONObject().put("title", "Title").put("description", "Description"));

        assertEquals("1", result.getJSONObject("message").getString("added"), result.toString());
        assertEquals(row.get("TOPICID").toString(), select("SELECT TOPICID FROM Solution WHERE TITLE = ?", title)[0]);
    }

    @Test
    void aRowOfNoRecordIsAddedByAnAddOrUpdate() throws Exception {
        String name = "Imported user " + System.nanoTime();
        // no record matches the row (it has no id, and id 0 is none), so "add or update" adds it
        JSONObject result = importFile("users", "user", new JSONObject(), "Name,Title\n" + name + ",Clerk\n",
                new JSONObject().put("name", "Name").put("job_title", "Title"), 3);

        assertEquals("1", result.getJSONObject("message").getString("added"), result.toString());
        assertEquals("Clerk", select("SELECT s.JOBTITLE FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID WHERE u.FIRST_NAME = ?", name)[0]);
    }

    @Test
    void aUsersMailAddressIsImportedIntoHisContactDetails() throws Exception {
        String name = "Mailed user " + System.nanoTime();
        JSONObject result = importFile("users", "user", new JSONObject(), "Name,Email\n" + name + ",mailed@example.com\n",
                new JSONObject().put("name", "Name").put("email_id", "Email"));

        assertEquals("1", result.getJSONObject("message").getString("added"), result.toString());
        assertEquals("mailed@example.com", select("SELECT c.EMAILID FROM AaaUser u JOIN AaaUserContactInfo l ON l.USER_ID = u.USER_ID"
                + " JOIN AaaContactInfo c ON c.CONTACTINFO_ID = l.CONTACTINFO_ID WHERE u.FIRST_NAME = ?", name)[0]);
    }

    @Test
    void twoFilesOfOneNameUploadedForImportsKeepTheirOwnContent() throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=imp");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String first = admin.uploadAs("/api/v3/users/_upload?for=import", "input_file", "rows.csv", "Name\nFirst\n", "sdpcsrfparam", "imp");
        admin.uploadAs("/api/v3/users/_upload?for=import", "input_file", "rows.csv", "Name\nSecond\n", "sdpcsrfparam", "imp");

        long id = Long.parseLong(new JSONObject(first.substring(4)).getJSONArray("attachments").getJSONObject(0).getString("id"));
        assertEquals("Name\nFirst\n", new String(Files.readAllBytes(AttachmentAPIUtil.getInstance().getUploadedTmpFile(id, null).toPath()), "UTF-8"));
    }

    private static JSONObject importFile(String entities, String entity, JSONObject defaults, String csv, JSONObject mappings) throws Exception {
        return importFile(entities, entity, defaults, csv, mappings, 1);
    }

    /** The import's answer: its status and counts. */
    private static JSONObject importFile(String entities, String entity, JSONObject defaults, String csv, JSONObject mappings, int action) throws Exception {
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=imp");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String uploaded = admin.uploadAs("/api/v3/" + entities + "/_upload?for=import", "input_file", "rows.csv", csv, "sdpcsrfparam", "imp");
        String attachment = new JSONObject(uploaded.substring(4)).getJSONArray("attachments").getJSONObject(0).getString("id");
        JSONObject input = new JSONObject().put("attachment_id", attachment).put("file_format", "CSV").put("import_action", action).put("addReferEntityIfNotExists", false)
                .put("mappings", new JSONObject().put(entity, mappings).put(entity + "_default_values", defaults).put("date_format", "dd/MM/yyyy").put("time_format", "HH:mm"));
        String answer = admin.send("POST", "/api/v3/" + entities + "/_import", "sdpcsrfparam=imp&input_data=" + URLEncoder.encode(input.toString(), "UTF-8"));
        return new JSONObject(answer.substring(4)).getJSONObject(entity);
    }

    private static String[] select(String sql, String value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement query = connection.prepareStatement(sql)) {
            query.setString(1, value);
            try (ResultSet row = query.executeQuery()) {
                assertTrue(row.next(), value);
                String[] values = new String[row.getMetaData().getColumnCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.getString(i + 1);
                }
                return values;
            }
        }
    }
}
