package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mail.core.EmailCommandConfig;

import java.sql.Connection;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The mail parser's settings at /api/v3/zia_parsers (zia_parser over ZIA_PARSER), found by module as ZIAAPIUtil finds them. */
class ZiaParserAPITest extends APIServletTestBase {

    @Test
    void theRequestParsersSettingsAreFoundByModuleAndSaved() throws Exception {
        long moduleId;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             ResultSet module = connection.createStatement().executeQuery("SELECT MODULEID FROM AI_Module WHERE MODULENAME = 'request' AND ACTIONNAME = 'parser' ORDER BY MODULEID")) {
            module.next();
            moduleId = module.getLong(1);
        }
        String search = new JSONObject().put("list_info", new JSONObject().put("search_criteria",
                new JSONObject().put("field", "moduleid").put("condition", "eq").put("value", moduleId))).toString();
        Response list = call("GET", "/zia_parsers", search);
        assertEquals(200, list.code, list.body);
        JSONObject parser = list.json().getJSONArray("zia_parsers").getJSONObject(0);
        assertEquals(moduleId, parser.getLong("moduleid"), list.body);
        assertFalse(parser.getBoolean("is_bot_initialised"), list.body);
        // The mail parser's settings as the mail core reads them (its module a zia_module bean, AIModule).
        MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
        try {
            assertEquals(parser.getLong("id"), EmailCommandConfig.getEmailCommandConfig().getZiaParserId(), list.body);
        } finally {
            MDHThreadLocal.setHelpdeskId(null);
        }

        String subject = "Parse " + System.nanoTime();
        Response saved = call("PUT", "/zia_parsers/" + parser.getLong("id"), "{\"zia_parser\":{\"subject\":\"" + subject + "\"}}");
        assertEquals(200, saved.code, saved.body);
        assertEquals(subject, saved.json().getJSONObject("zia_parser").getString("subject"), saved.body);
    }
}
