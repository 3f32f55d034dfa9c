package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change status added from the admin with its notification template (change_status's notification_template, added
 * before the status and typed by CMAdminListener) and edited through it, a seeded status edited with the template it was seeded with,
 * and a status deleted (behind the licence, as the other change tests begin).
 */
class ChangeStatusAPITest extends APIServletTestBase {

    @Test
    void aStatusIsAddedWithItsNotificationTemplateEditedAndDeleted() throws Exception {
        String name = "Waiting for the vendor " + System.nanoTime();
        JSONObject status = new JSONObject().put("name", name).put("stage", new JSONObject().put("id", stage("Planning").getString("id")))
                .put("notification_template", new JSONObject().put("subject", "Change $ChangeID waits").put("content", "Waiting for the vendor"));
        Response added = call("POST", "/change_statuses", new JSONObject().put("change_status", status).toString());
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("change_status").getString("id");
        JSONObject template = call("GET", "/change_statuses/" + id, null).json().getJSONObject("change_status").getJSONObject("notification_template");
        assertEquals("ChangeStatus_E-Mail_Planning_" + name, template.getString("type"), template.toString());
        assertEquals("Change $ChangeID waits", template.getString("subject"));
        assertEquals("Change", template.getString("module"));
        // Its template's subject edited through the status.
        Response retitled = call("PUT", "/change_statuses/" + id, new JSONObject().put("change_status", new JSONObject().put("notification_template",
                new JSONObject().put("id", template.getString("id")).put("subject", "Change $ChangeID waits for the vendor"))).toString());
        assertEquals(200, retitled.code, retitled.body);
        JSONObject kept = call("GET", "/change_statuses/" + id, null).json().getJSONObject("change_status").getJSONObject("notification_template");
        assertEquals("Change $ChangeID waits for the vendor", kept.getString("subject"), kept.toString());
        assertEquals(template.getString("id"), kept.getString("id"));

        // Requested, as seeded, has its template, which the edit's listener types again.
        JSONObject requested = call("GET", "/change_statuses", "{\"list_info\":{\"search_criteria\":[{\"field\":\"internal_name\",\"condition\":\"is\",\"value\":\"Requested\"}]}}")
                .json().getJSONArray("change_statuses").getJSONObject(0);
        Response edited = call("PUT", "/change_statuses/" + requested.getString("id"), "{\"change_status\":{\"description\":\"Asked for " + System.nanoTime() + "\"}}");
        assertEquals(200, edited.code, edited.body);

        // Deleted, it leaves the workflows' statements that name it (Statement_Attribute).
        assertEquals(200, call("DELETE", "/change_statuses/" + id, null).code);
        assertEquals(404, call("GET", "/change_statuses/" + id, null).code);
        TasksAPITest.insert("DELETE FROM NotificationContent WHERE NOTIFICATIONCONTENTID = ? RETURNING NOTIFICATIONCONTENTID", template.getLong("id"));
    }

    private JSONObject stage(String internalName) throws Exception {
        return call("GET", "/change_stages", "{\"list_info\":{\"search_criteria\":{\"field\":\"internal_name\",\"condition\":\"is\",\"value\":\"" + internalName + "\"}}}")
                .json().getJSONArray("change_stages").getJSONObject(0);
    }
}
