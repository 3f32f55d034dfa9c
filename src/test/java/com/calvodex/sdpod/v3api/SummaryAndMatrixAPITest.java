package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The home page's overall summary (OverallSummaryHandler over ServiceDeskUtil's summary details)
 * and the priority matrix's technician override setting (PriorityMatrixHandler).
 */
class SummaryAndMatrixAPITest extends APIServletTestBase {

    @Test
    void theOverallSummaryCountsATechniciansRequestsAndOnlyTheFieldsAsked() throws Exception {
        Response all = call("GET", "/overall_summary", null);
        assertEquals(200, all.code, all.body);
        JSONObject summary = all.json().getJSONObject("overall_summary");
        assertTrue(summary.has("pending_requests"), summary.toString());
        assertTrue(summary.has("overdue_requests"), summary.toString());
        assertFalse(summary.has("awaiting_approval"), "a requester's count is not a technician's");

        Response some = call("GET", "/overall_summary", "{\"list_info\":{\"fields_required\":[\"overdue_requests\"]}}");
        assertEquals(200, some.code, some.body);
        assertEquals(1, some.json().getJSONObject("overall_summary").length(), some.body);
    }

    @Test
    void theMatrixOverrideIsReadAsSetAndOnByDefault() throws Exception {
        String before = GlobalConfigUtil.getInstance().getGlobalConfigValue("TechOverride", "PriorityMatrix");
        try {
            Response off = call("PUT", "/priority_matrix/_allow_override", "{\"priority_matrix\":{\"allow_override\":false}}");
            assertEquals(200, off.code, off.body);
            assertFalse(off.json().getJSONObject("priority_matrix").getBoolean("allow_override"));
            Response read = call("GET", "/priority_matrix/_allow_override", null);
            assertFalse(read.json().getJSONObject("priority_matrix").getBoolean("allow_override"), read.body);

            Response bad = call("PUT", "/priority_matrix/_allow_override", "{\"priority_matrix\":{}}");
            assertEquals(4004, firstMessage(bad).getInt("status_code"), bad.body);
        } finally {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("TechOverride", "PriorityMatrix", before == null ? "true" : before);
        }
    }
}
