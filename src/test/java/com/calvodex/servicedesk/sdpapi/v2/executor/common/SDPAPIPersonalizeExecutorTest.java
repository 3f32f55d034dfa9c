package com.calvodex.servicedesk.sdpapi.v2.executor.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.servlet.RequesterSelfServiceTest;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * /api/v2/personalize (SDPAPIPersonalizeExecutor over PersonalizationUtil): a key added and viewed back, and a user-based one;
 * a requester does not overwrite the administrator's key.
 */
class SDPAPIPersonalizeExecutorTest {

    private static JSONObject call(Webapp.Session admin, String method, String input) throws Exception {
        String encoded = URLEncoder.encode(input, StandardCharsets.UTF_8);
        String answer = "POST".equals(method) ? admin.send(method, "/api/v2/personalize", "sdpcsrfparam=t0k3n&input_data=" + encoded)
                : admin.send(method, "/api/v2/personalize?input_data=" + encoded, null);
        assertTrue(answer.startsWith("200 "), answer);
        return new JSONObject(answer.substring(4));
    }

    @Test
    void aKeyAddedIsViewedBackAndAUserBasedOneUnderTheUsersKey() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String key = "pers_test_" + System.nanoTime();
        try {
            JSONObject added = call(admin, "POST", "{\"personalize\":{\"key\":\"" + key + "\",\"data\":{\"theme\":\"dark\"}}}");
            assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
            JSONObject viewed = call(admin, "GET", "{\"personalize\":{\"key\":\"" + key + "\"}}");
            assertEquals("success", viewed.getJSONObject("response_status").getString("status"), viewed.toString());
            JSONObject shown = viewed.getJSONObject("personalize");
            assertEquals(key, shown.getString("key"), viewed.toString());
            assertEquals("dark", new JSONObject(shown.getString("data")).getString("theme"));
            long adminId = shown.getLong("created_by");

            added = call(admin, "POST", "{\"personalize\":{\"key\":\"" + key + "\",\"data\":{\"theme\":\"light\"},\"is_userbased\":true}}");
            assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
            shown = call(admin, "GET", "{\"personalize\":{\"key\":\"" + key + "\"}}").getJSONObject("personalize");
            assertEquals(key + "_" + adminId, shown.getString("key"), shown.toString());
            assertEquals("light", new JSONObject(shown.getString("data")).getString("theme"));
            assertEquals(2, DataAccess.get("UserPersonalize", new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key + "*", QueryConstants.LIKE)).size("UserPersonalize"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key + "*", QueryConstants.LIKE));
        }
    }

    @Test
    void aRequesterDoesNotOverwriteTheAdministratorsKey() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String key = "pers_test_" + System.nanoTime();
        String login = "req" + System.nanoTime();
        try {
            JSONObject added = call(admin, "POST", "{\"personalize\":{\"key\":\"" + key + "\",\"data\":{\"theme\":\"dark\"}}}");
            assertEquals("success", added.getJSONObject("response_status").getString("status"), added.toString());
            String answer = RequesterSelfServiceTest.signedInRequester(login, "secret12").send("POST", "/api/v2/personalize", "sdpcsrfparam=" + login
                    + "&input_data=" + URLEncoder.encode("{\"personalize\":{\"key\":\"" + key + "\",\"data\":{\"theme\":\"light\"}}}", StandardCharsets.UTF_8));
            assertTrue(answer.contains("\"status\":\"failed\""), answer);
            JSONObject shown = call(admin, "GET", "{\"personalize\":{\"key\":\"" + key + "\"}}").getJSONObject("personalize");
            assertEquals("dark", new JSONObject(shown.getString("data")).getString("theme"), shown.toString());
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("UserPersonalize", "PERSONALIZEKEY"), key + "*", QueryConstants.LIKE));
            Webapp.Session api = new Webapp.Session(null);
            api.send("GET", "/Login.jsp", null);
            String deleted = api.send("GET", "/servlet/RequesterOperationServlet?username=administrator&password=administrator&operation=DeleteRequester&loginName=" + login, null);
            assertTrue(deleted.contains("<operationstatus>Success</operationstatus>"), deleted);
        }
    }
}
