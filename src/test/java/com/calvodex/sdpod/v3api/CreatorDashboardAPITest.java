package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The requester home pages (/api/v3/creator_dashboards, CreatorDashboardHandler): a page is not duplicated past their limit. */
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

    private static long pages() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement sql = connection.createStatement();
             ResultSet count = sql.executeQuery("SELECT COUNT(*) FROM CreatorDashboard")) {
            count.next();
            return count.getLong(1);
        }
    }
}
