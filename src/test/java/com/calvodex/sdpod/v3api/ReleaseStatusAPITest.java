package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A release status added from the admin with its notification template (release_status's notification_template, added
 * before the status and typed by ReleaseAdminEntityListener), edited with and through it, and deleted with its template (behind the
 * licence, as the other release tests begin).
 */
class ReleaseStatusAPITest extends APIServletTestBase {

    @Test
    void aStatusIsAddedWithItsNotificationTemplateEditedAndDeleted() throws Exception {
        String name = "Blocked " + System.nanoTime();
        JSONObject status = new JSONObject().put("name", name).put("internal_name", "blocked_" + System.nanoTime()).put("stage", new JSONObject().put("id", "2"))
                .put("notification_template", new JSONObject().put("subject", "Release $ReleaseID blocked").put("content", "Blocked"));
        Response added = call("POST", "/release_statuses", new JSONObject().put("release_status", status).toString());
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("release_status").getString("id");
        JSONObject template = call("GET", "/release_statuses/" + id, null).json().getJSONObject("release_status").getJSONObject("notification_template");
        assertEquals("ReleaseStatus_E-Mail_planning_" + status.getString("internal_name"), template.getString("type"), template.toString());
        assertEquals("Release $ReleaseID blocked", template.getString("subject"));
        assertEquals("Release", template.getString("module"));

        // Renamed, its template is typed again (the listener's call under it keeps the template's recipients).
        String internalName = "on_vendor_" + System.nanoTime();
        Response edited = call("PUT", "/release_statuses/" + id, new JSONObject().put("release_status", new JSONObject().put("name", name + " edited").put("internal_name", internalName)).toString());
        assertEquals(200, edited.code, edited.body);
        assertEquals(name + " edited", edited.json().getJSONObject("release_status").getString("name"));
        assertEquals("ReleaseStatus_E-Mail_planning_" + internalName, edited.json().getJSONObject("release_status").getJSONObject("notification_template").getString("type"), edited.body);
        // Its template's subject edited through the status.
        Response retitled = call("PUT", "/release_statuses/" + id, new JSONObject().put("release_status", new JSONObject().put("notification_template",
                new JSONObject().put("id", template.getString("id")).put("subject", "Release $ReleaseID is blocked"))).toString());
        assertEquals(200, retitled.code, retitled.body);
        JSONObject kept = call("GET", "/user_notification_templates/" + template.getString("id"), null).json().getJSONObject("user_notification_template");
        assertEquals("Release $ReleaseID is blocked", kept.getString("subject"), kept.toString());
        assertEquals("ReleaseStatus_E-Mail_planning_" + internalName, kept.getString("type"));

        // Deleted, it takes its template with it.
        assertEquals(200, call("DELETE", "/release_statuses/" + id, null).code);
        assertEquals(404, call("GET", "/release_statuses/" + id, null).code);
        assertEquals(404, call("GET", "/user_notification_templates/" + template.getString("id"), null).code);
    }
}
