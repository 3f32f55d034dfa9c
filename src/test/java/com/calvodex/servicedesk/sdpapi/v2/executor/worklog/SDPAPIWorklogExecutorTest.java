package com.calvodex.servicedesk.sdpapi.v2.executor.worklog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mfw.TestDatabase;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/requests/<id>/worklogs (SDPAPIWorklogExecutor over WorkLogUtil): a request's worklog added, read and edited, answered with the executor's default fields. */
class SDPAPIWorklogExecutorTest {

    private static String call(Webapp.Session admin, String method, String path, String input) throws Exception {
        return admin.send(method, path, input == null ? null : "sdpcsrfparam=t0k3n&input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8));
    }

    @Test
    void aRequestsWorklogIsAnsweredWithItsFields() throws Exception {
        TestDatabase.open();
        Webapp.Session admin = new Webapp.Session("sdpcsrfcookie=t0k3n");
        admin.send("GET", "/Login.jsp", null);
        admin.send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        String request = call(admin, "POST", "/api/v3/requests", "{\"request\":{\"subject\":\"Printer jam " + System.nanoTime() + "\",\"requester\":{\"name\":\"administrator\"}}}");
        assertTrue(request.startsWith("201 "), request);
        JSONObject created = new JSONObject(request.substring(4)).getJSONObject("request");
        String id = created.getString("id");
        // an hour within one day (yesterday's 11:00 to 12:00): a 24x7 day's window ends at 23:59:59, so an hour across
        // midnight counts a second short
        long now = java.time.LocalDate.now().minusDays(1).atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();
        String added = call(admin, "POST", "/api/v2/requests/" + id + "/worklogs", "{\"worklog\":{\"description\":\"Cleared the tray\",\"technician\":{\"id\":\"" + created.getJSONObject("requester").getString("id") + "\"},\"start_time\":\"" + (now - 3600000) + "\",\"end_time\":\"" + now + "\"}}");
        assertTrue(added.startsWith("200 "), added);
        String wid = new JSONObject(added.substring(4)).getJSONObject("worklogs").getString("id");
        JSONObject read = new JSONObject(call(admin, "GET", "/api/v2/requests/" + id + "/worklogs/" + wid, null).substring(4)).getJSONObject("worklogs");
        assertEquals("Cleared the tray", read.getString("description"), read.toString());
        assertEquals("request", read.getString("associated_entity"));
        assertEquals("1 Hrs 0 Mins ", read.getString("total_time_spent"));
        JSONObject edited = new JSONObject(call(admin, "PUT", "/api/v2/requests/" + id + "/worklogs/" + wid, "{\"worklog\":{\"description\":\"Replaced the roller\"}}").substring(4)).getJSONObject("worklogs");
        assertEquals("Replaced the roller", edited.getString("description"), edited.toString());
    }
}
