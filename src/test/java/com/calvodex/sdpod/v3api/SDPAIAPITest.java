package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;

import java.net.URLEncoder;
import java.sql.Connection;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Zia's operations (sdpai: SDPAIHandler over ZIAAPIUtil): its notification counts and the parser's test. */
class SDPAIAPITest extends APIServletTestBase {

    @Test
    void theTechniciansZiaNotificationsAreCounted() throws Exception {
        Response all = call("GET", "/sdpai/_all_notifications", null);
        assertEquals(200, all.code, all.body);
        JSONObject counts = all.json().getJSONObject("all_notifications");
        assertEquals(0, counts.getInt("approval_notification_count"), all.body);
        assertEquals(0, counts.getInt("reopen_notification_count"), all.body);
    }

    @Test
    void theParserTestReachesTheParserAndNeedsItsContent() throws Exception {
        // No parser data has been trained here, so the parser (ZiaParser, the factory's "parser") has no bot.
        Response noBot = call("GET", "/sdpai/_test_zia_parser?content=" + URLEncoder.encode("Please reset my password", "UTF-8"), null);
        assertEquals(4004, firstMessage(noBot).getInt("status_code"), noBot.body);
        assertEquals("Bot failure", firstMessage(noBot).getString("message"), noBot.body);

        Response noContent = call("GET", "/sdpai/_test_zia_parser", null);
        assertEquals(4004, firstMessage(noContent).getInt("status_code"), noContent.body);
        assertFalse(firstMessage(noContent).has("message"), noContent.body);
    }

    @Test
    void aPredictionIsRefusedWhileItsZiaActionIsOff() throws Exception {
        // Seeded off in each help desk (AI_Module), as the product ships them.
        Response off = call("GET", "/sdpai/_categoryprediction", "{\"categoryprediction\":{\"subject\":\"Printer jammed\"}}");
        assertEquals("Zia not enabled", off.json().getJSONArray("response_status").getJSONObject(0).getJSONArray("messages").getJSONObject(0).getString("message"), off.body);
        assertEquals(0, off.json().getJSONArray("categoryprediction").length(), off.body);
    }

    @Test
    void theParsersNotificationsAreAskedOfARequest() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.createStatement().executeUpdate("UPDATE AI_Module SET ACTION_ENABLED = true WHERE MODULENAME = 'request' AND ACTIONNAME = 'parser'");
        }
        try {
            Response noRequest = call("GET", "/sdpai/_parser_notifications", "{\"list_info\":{\"row_count\":10},\"parser_notification\":{\"entity\":\"request\"}}");
            assertEquals(4001, firstMessage(noRequest).getInt("status_code"), noRequest.body);
            assertEquals("Entity id isn't passed", firstMessage(noRequest).getString("message"), noRequest.body);
        } finally {
            try (Connection connection = RelationalAPI.getInstance().getConnection()) {
                connection.createStatement().executeUpdate("UPDATE AI_Module SET ACTION_ENABLED = false WHERE MODULENAME = 'request' AND ACTIONNAME = 'parser'");
            }
        }
    }

    @Test
    void aZiaActionWithNoModuleIsNotFound() throws Exception {
        // The help desk's modules are seeded (AI_Module), none for this action.
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            assertNull(AIModuleDAO.getInstance().getModule("request", "noprediction"));
        } finally {
            MDHThreadLocal.remove();
        }
    }
}
