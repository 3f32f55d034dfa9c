package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.handlerimpl.CreatorDashboardHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The requester home pages (/api/v3/creator_dashboards, CreatorDashboardHandler): a page is not duplicated past their limit, and a preview's texts stay with its render. */
class CreatorDashboardAPITest extends APIServletTestBase {

    @Test
    void refusesADuplicateOnceThePagesReachTheirLimit() throws Exception {
        List<String> added = new ArrayList<>();
        try {
            // The registry's tuple_properties limit of 25 pages, which _duplicate counts (checkTupleLimit)
            while (pages() < 25) {
                Response page = call("POST", "/creator_dashboards", "{\"creator_dashboard\":{\"name\":\"Home " + System.nanoTime() + "\",\"structure\":\"<page/>\"}}");
                assertEquals(201, page.code, page.body);
                added.add(page.json().getJSONObject("creator_dashboard").getString("id"));
            }
            String source = added.isEmpty() ? null : added.get(0);
            if (source == null) {
                try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement sql = connection.createStatement();
                     ResultSet first = sql.executeQuery("SELECT MIN(ID) FROM CreatorDashboard")) {
                    first.next();
                    source = first.getString(1);
                }
            }
            Response refused = call("POST", "/creator_dashboards/" + source + "/_duplicate", null);
            assertEquals(4016, firstMessage(refused).getInt("status_code"), refused.body);
        } finally {
            for (String id : added) {
                call("DELETE", "/creator_dashboards/" + id, null);
            }
        }
    }

    @Test
    void aPreviewLeavesNoTextForAnotherRender() throws Exception {
        String locale = ResourcesUtil.getInstance().getLocale((HttpServletRequest) null).toString();
        String keys = new JSONObject().put("greeting", new JSONArray().put(new JSONObject().put("selectedField", locale).put("value", "Preview text"))).toString();
        Response page = call("POST", "/creator_dashboards", new JSONObject().put("creator_dashboard", new JSONObject().put("name", "Preview " + System.nanoTime())
                .put("structure", "<page/>").put("translation_keys", keys)).toString());
        assertEquals(201, page.code, page.body);
        String id = page.json().getJSONObject("creator_dashboard").getString("id");
        try {
            Response preview = call("PUT", "/creator_dashboards/" + id + "/_preview", null);
            assertEquals(200, preview.code, preview.body);
            assertEquals("Welcome", CreatorDashboardHandler.getTranslatedText("greeting", "Welcome"), "no page renders on this thread");
        } finally {
            call("DELETE", "/creator_dashboards/" + id, null);
        }
    }

    private static long pages() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement sql = connection.createStatement();
             ResultSet count = sql.executeQuery("SELECT COUNT(*) FROM CreatorDashboard")) {
            count.next();
            return count.getLong(1);
        }
    }
}
