package com.calvodex.servicedesk.sdpapi.v2.executor.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** /api/v2/notifications (SDPAPIV2Servlet, conf/SDPAPIModuleExecutors.properties): a technician's count of unread notifications. */
class SDPAPINotificationExecutorTest {

    private static String call(String method, String input) throws Exception {
        return Webapp.call(method, "/api/v2/notifications?input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8), Webapp.SIGNED_IN, "1");
    }

    @Test
    void aResetCountReadsZero() throws Exception {
        String reset = call("PUT", "{\"notifications\":{\"submodule\":\"count\",\"resetcount\":true}}");
        assertTrue(reset.startsWith("200 ") && reset.contains("Reset success"), reset);
        String count = call("GET", "{\"notifications\":{\"submodule\":\"count\"}}");
        assertEquals("0", new JSONObject(count.substring(4)).getJSONObject("notification").getString("count"), count);
    }
}
