package com.calvodex.servicedesk.ziabot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.servicedesk.testutil.Webapp;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The Zia bot's chat (ZiaBotServlet at /api/v3/zia_skills/ of web.xml), as the web client talks to it: a signed-in
 * user's message at the start node, the search of the solutions, is answered with the solutions that match.
 */
class ZiaBotServletTest {

    private String session;
    private boolean referer = true;

    private static void sql(String statement) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate(statement);
        }
        ZiaBotUtil.clearBotAndBotType();
    }

    private JSONObject send(String method, String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(Webapp.url(path + (path.contains("?") ? "&" : "?") + "sdpcsrfparam=zia")).openConnection();
        http.setRequestMethod(method);
        http.setInstanceFollowRedirects(false);
        if (referer) {
            http.setRequestProperty("Referer", Webapp.url("/app/itdesk/ui/requests"));
        }
        http.setRequestProperty("Cookie", "sdpcsrfcookie=zia" + (session == null ? "" : "; " + session));
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = http.getResponseCode();
        for (String cookie : http.getHeaderFields().getOrDefault("Set-Cookie", java.util.List.of())) {
            if (cookie.startsWith("JSESSIONID=")) {
                session = cookie.substring(0, cookie.indexOf(';'));
            }
        }
        if (code / 100 == 3) {
            return null;
        }
        assertEquals(200, code / 100 * 100, code < 400 ? path : new String(http.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        try (InputStream in = http.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return answer.startsWith("{") ? new JSONObject(answer) : null;
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        sql("DELETE FROM ChatMessages WHERE CHAT_INFOID IN (SELECT i.CHAT_INFOID FROM Chat_Info i JOIN Chat c ON c.ID = i.CHATID WHERE c.CHAT_ENTITY = 6)");
        sql("DELETE FROM Chat_Info WHERE CHATID IN (SELECT ID FROM Chat WHERE CHAT_ENTITY = 6)");
        sql("DELETE FROM ChatUsers WHERE CHATID IN (SELECT ID FROM Chat WHERE CHAT_ENTITY = 6)");
        sql("DELETE FROM Chat WHERE CHAT_ENTITY = 6");
        sql("UPDATE ZiaBot_Details SET IS_ENABLED = false");
    }

    /**
     * A client that sends no Referer (an API client, a strict referrer policy) is answered as the web client is.
     */
    @Test
    void aMessageWithoutARefererIsAnswered() throws Exception {
        send("GET", "/Login.jsp", null);
        send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        referer = false;
        JSONObject disabled = send("POST", "/api/v3/zia_skills/sessions/1/transcript", "{\"transcript\":{\"message\":\"Hello\"}}");
        assertEquals("exit_bot", disabled.getJSONObject("transcript").getJSONObject("reply").getJSONObject("data").getJSONObject("data")
                .getJSONArray("messages").getJSONObject(0).getString("message_type"), disabled.toString());
    }

    @Test
    void aMessageIsAnsweredWithTheSolutionsThatMatch() throws Exception {
        String word = "Toner" + System.nanoTime();
        send("GET", "/Login.jsp", null);
        send("POST", "/j_security_check", "j_username=administrator&j_password=administrator");
        JSONObject disabled = send("POST", "/api/v3/zia_skills/sessions/1/transcript", "{\"transcript\":{\"message\":\"" + word + "\"}}");
        assertEquals("exit_bot", disabled.getJSONObject("transcript").getJSONObject("reply").getJSONObject("data").getJSONObject("data")
                .getJSONArray("messages").getJSONObject(0).getString("message_type"), disabled.toString());

        sql("UPDATE ZiaBot_Details SET IS_ENABLED = true");
        String topic = send("POST", "/api/v3/topics?input_data=" + URLEncoder.encode("{\"topic\":{\"name\":\"" + word + "\"}}", "UTF-8"), null).getJSONObject("topic").getString("id");
        JSONObject solution = send("POST", "/api/v3/solutions?input_data=" + URLEncoder.encode("{\"solution\":{\"title\":\"" + word
                + " jams\",\"description\":\"Open the tray\",\"topic\":{\"id\":" + topic + "}}}", "UTF-8"), null).getJSONObject("solution");
        try {
            String user = send("POST", "/api/v3/zia_skills/sessions", null).getJSONObject("sessions").getString("id");
            JSONObject opened = send("GET", "/api/v3/zia_skills/transcript?offset=0", null);
            assertEquals(1, opened.getJSONArray("transcript").length(), opened.toString());

            JSONObject answer = send("POST", "/api/v3/zia_skills/sessions/" + user + "/transcript", "{\"transcript\":{\"message\":\"" + word + "\"}}");
            JSONObject found = answer.getJSONObject("transcript").getJSONObject("reply").getJSONObject("data").getJSONObject("data")
                    .getJSONArray("messages").getJSONObject(0).getJSONObject("message_details");
            assertEquals(solution.get("id").toString(), found.getJSONArray("data").getJSONObject(0).getString("id"), answer.toString());
            assertTrue(found.getJSONArray("data").getJSONObject(0).getString("title").startsWith(word), answer.toString());
            // The chat opened again shows its messages so far: the user's message and the answer.
            JSONObject reopened = send("GET", "/api/v3/zia_skills/transcript?offset=0", null);
            assertEquals(2, reopened.getJSONArray("transcript").length(), reopened.toString());
        } finally {
            send("DELETE", "/api/v3/solutions/" + solution.get("id"), null);
            send("DELETE", "/api/v3/topics/" + topic, null);
        }
    }
}
