package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Product tours with their slides, the requester home pages (creator dashboards) and announcements, through /api/v3. */
class AdminPagesAPITest extends APIServletTestBase {

    @Test
    void addsATourWithADraftSlideAndRefusesAnEmbedSlideWithoutItsSource() throws Exception {
        Response tour = call("POST", "/tour_details", "{\"tour_detail\":{\"name\":\"Requests tour\",\"module\":\"requests\",\"language\":\"en_US\"}}");
        assertEquals(201, tour.code, tour.body);
        String tourId = tour.json().getJSONObject("tour_detail").getString("id");

        Response slide = call("POST", "/tour_details/" + tourId + "/slide_details", "{\"slide_detail\":{\"order\":1,\"type\":\"embed\","
                + "\"link\":\"<iframe width=\\\"5\\\" src=\\\"https://video.example/intro\\\"></iframe>\"}}");
        assertEquals(201, slide.code, slide.body);
        JSONObject added = slide.json().getJSONObject("slide_detail");
        assertEquals("<iframe src=\"https://video.example/intro\"> </iframe>", added.getString("link"));
        assertEquals(1, call("GET", "/tour_details/" + tourId + "/slide_details", "{\"list_info\":{}}").json().getJSONArray("slide_details").length());

        Response refused = call("POST", "/tour_details/" + tourId + "/slide_details", "{\"slide_detail\":{\"order\":2,\"type\":\"embed\",\"link\":\"<iframe></iframe>\"}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals("link", firstMessage(refused).getString("field"));

        assertEquals(200, call("DELETE", "/tour_details/" + tourId + "/slide_details/" + added.getString("id"), null).code);
        assertEquals(200, call("DELETE", "/tour_details/" + tourId, null).code);
    }

    @Test
    void refusesAnEmbedSlideWithoutItsLink() throws Exception {
        String tourId = call("POST", "/tour_details", "{\"tour_detail\":{\"name\":\"Assets tour\",\"module\":\"assets\",\"language\":\"en_US\"}}").json().getJSONObject("tour_detail").getString("id");
        Response refused = call("POST", "/tour_details/" + tourId + "/slide_details", "{\"slide_detail\":{\"order\":1,\"type\":\"embed\"}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals("link", firstMessage(refused).getString("field"));
        assertEquals(200, call("DELETE", "/tour_details/" + tourId, null).code);
    }

    @Test
    void aToursFirstReorderRunsOnItsDrafts() throws Exception {
        String tourId = call("POST", "/tour_details", "{\"tour_detail\":{\"name\":\"Problems tour\",\"module\":\"problems\",\"language\":\"en_US\"}}").json().getJSONObject("tour_detail").getString("id");
        String[] ids = new String[2];
        for (int order = 1; order <= 2; order++) {
            Response slide = call("POST", "/tour_details/" + tourId + "/slide_details", "{\"slide_detail\":{\"order\":" + order + ",\"type\":\"embed\","
                    + "\"link\":\"<iframe src=\\\"https://video.example/" + order + "\\\"></iframe>\"}}");
            assertEquals(201, slide.code, slide.body);
            ids[order - 1] = slide.json().getJSONObject("slide_detail").getString("id");
        }
        Response reorder = call("PUT", "/tour_details/" + tourId + "/slide_details/_reorder",
                "{\"slide_details\":[{\"id\":\"" + ids[1] + "\",\"order\":1},{\"id\":\"" + ids[0] + "\",\"order\":2}]}");
        assertEquals(200, reorder.code, reorder.body);
    }

    @Test
    void aToursFirstReorderMovesEachSlidesOwnDraft() throws Exception {
        String tourId = call("POST", "/tour_details", "{\"tour_detail\":{\"name\":\"Releases tour\",\"module\":\"releases\",\"language\":\"en_US\"}}").json().getJSONObject("tour_detail").getString("id");
        String[] ids = new String[2];
        for (int order = 1; order <= 2; order++) {
            ids[order - 1] = call("POST", "/tour_details/" + tourId + "/slide_details", "{\"slide_detail\":{\"order\":" + order + ",\"type\":\"embed\","
                    + "\"link\":\"<iframe src=\\\"https://video.example/" + order + "\\\"></iframe>\"}}").json().getJSONObject("slide_detail").getString("id");
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement("UPDATE SLIDE_DETAILS SET IS_DRAFT = false WHERE TOURID = ?")) {
            s.setLong(1, Long.parseLong(tourId)); // the slides as published
            s.executeUpdate();
        }
        Response reorder = call("PUT", "/tour_details/" + tourId + "/slide_details/_reorder",
                "{\"slide_details\":[{\"id\":\"" + ids[1] + "\",\"order\":1},{\"id\":\"" + ids[0] + "\",\"order\":2}]}");
        assertEquals(200, reorder.code, reorder.body);
        for (Object draft : reorder.json().getJSONArray("slide_details")) {
            JSONObject slide = (JSONObject) draft;
            assertEquals(true, slide.getBoolean("is_draft"), reorder.body);
            assertEquals(slide.getString("link").contains("/2\"") ? 1 : 2, slide.getInt("order"), reorder.body);
        }
        assertEquals(200, call("DELETE", "/tour_details/" + tourId, null).code);
    }

    @Test
    void readsATourWithTheUsersProgress() throws Exception {
        String tourId = call("POST", "/tour_details", "{\"tour_detail\":{\"name\":\"Changes tour\",\"module\":\"changes\",\"language\":\"en_US\"}}").json().getJSONObject("tour_detail").getString("id");
        Response unseen = call("GET", "/tour_details/" + tourId, null);
        assertEquals(200, unseen.code, unseen.body);
        assertEquals(true, unseen.json().getJSONObject("tour_detail").isNull("user_progress"));

        Response progress = call("POST", "/progresses", "{\"tour_progress\":{\"tourid\":{\"id\":\"" + tourId + "\"},\"tour_state\":\"FINISHED\"}}");
        assertEquals(201, progress.code, progress.body);
        Response seen = call("GET", "/tour_details/" + tourId, null);
        assertEquals(200, seen.code, seen.body);
        assertEquals("FINISHED", seen.json().getJSONObject("tour_detail").getJSONObject("user_progress").getString("tour_state"));
        assertEquals(200, call("DELETE", "/tour_details/" + tourId, null).code);
    }

    @Test
    void addsPreviewsAndDeletesARequesterHomePageAndRefusesItsNameTwice() throws Exception {
        String name = "Welcome " + System.nanoTime();
        Response page = call("POST", "/creator_dashboards", "{\"creator_dashboard\":{\"name\":\"" + name + "\",\"structure\":\"<page/>\"}}");
        assertEquals(201, page.code, page.body);
        String id = page.json().getJSONObject("creator_dashboard").getString("id");

        Response preview = call("GET", "/creator_dashboards/" + id + "/_preview", null);
        assertEquals(200, preview.code, preview.body);
        assertEquals("<page/>", preview.json().getJSONObject("creator_dashboard").getString("structure"));

        Response again = call("POST", "/creator_dashboards", "{\"creator_dashboard\":{\"name\":\"" + name + "\"}}");
        assertEquals(400, again.code, again.body);
        assertEquals(4009, firstMessage(again).getInt("status_code"));

        assertEquals(200, call("DELETE", "/creator_dashboards/" + id, null).code);
    }

    @Test
    void addsAnAnnouncementAndRefusesOneFromANegativeDate() throws Exception {
        Response added = call("POST", "/announcements", "{\"announcement\":{\"title\":\"Mail upgrade tonight\",\"content\":\"From 10 pm\",\"from_date\":{\"value\":\"1700000000000\"}}}");
        assertEquals(201, added.code, added.body);
        assertEquals(false, added.json().getJSONObject("announcement").getBoolean("has_user_group"));
        assertEquals(200, call("DELETE", "/announcements/" + added.json().getJSONObject("announcement").getString("id"), null).code);

        Response negative = call("POST", "/announcements", "{\"announcement\":{\"title\":\"Old\",\"from_date\":{\"value\":\"-5\"}}}");
        assertEquals(400, negative.code, negative.body);
        assertEquals("from_date", firstMessage(negative).getString("field"));
    }

    @Test
    void aNonPublicAnnouncementIsKeptFromTheUserGroupsItNames() throws Exception {
        Response group = call("POST", "/user_groups", "{\"user_group\":{\"name\":\"Announced " + System.nanoTime() + "\",\"description\":\"\","
                + "\"criteria\":[{\"field\":\"jobtitle\",\"condition\":\"is\",\"values\":[\"Engineer\"],\"logical_operator\":\"AND\"}]}}");
        assertEquals(201, group.code, group.body);
        Response added = call("POST", "/announcements", "{\"announcement\":{\"title\":\"Staff only\",\"is_public\":false,\"from_date\":{\"value\":\"1700000000000\"},"
                + "\"user_groups\":[{\"id\":\"" + group.json().getJSONObject("user_group").getString("id") + "\"}]}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("announcement").getString("id");
        JSONObject read = call("GET", "/announcements/" + id, null).json().getJSONObject("announcement");
        assertEquals(0, read.optJSONArray("user_groups") == null ? 0 : read.getJSONArray("user_groups").length(), read.toString());
        assertEquals(200, call("DELETE", "/announcements/" + id, null).code);
    }
}
