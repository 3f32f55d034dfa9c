package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change role added with its permissions in each stage (change_role.permissions over ChangeRolesVsStages), which
 * CMAdminEntityValidator checks (behind the licence, as the other change tests begin).
 */
class ChangeRoleAPITest extends APIServletTestBase {

    @Test
    void aRoleIsAddedWithItsPermissionInEveryStageAndOneMissingAStageIsRefused() throws Exception {
        JSONArray stages = call("GET", "/change_stages", null).json().getJSONArray("change_stages");
        JSONArray permissions = new JSONArray();
        for (int i = 0; i < stages.length(); i++) {
            permissions.put(new JSONObject().put("stage", new JSONObject().put("id", stages.getJSONObject(i).getString("id")))
                    .put("view", true).put("edit", true).put("approve", false));
        }
        JSONObject role = new JSONObject().put("name", "Reviewer " + System.nanoTime()).put("user_type", "technician").put("permissions", permissions);
        Response added = call("POST", "/change_roles", new JSONObject().put("change_role", role).toString());
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("change_role").getString("id");
        JSONArray kept = call("GET", "/change_roles/" + id, null).json().getJSONObject("change_role").getJSONArray("permissions");
        assertEquals(stages.length(), kept.length(), kept.toString());
        assertTrue(kept.getJSONObject(0).getBoolean("edit"), kept.toString());

        permissions.remove(0);
        Response partial = call("POST", "/change_roles", new JSONObject().put("change_role", role.put("name", "Partial " + System.nanoTime())).toString());
        assertEquals(30002, firstMessage(partial).getInt("status_code"), partial.body);
        assertEquals(200, call("DELETE", "/change_roles/" + id, null).code);
    }

    @Test
    void aRoleNamingAStageTwiceIsRefused() throws Exception {
        JSONArray stages = call("GET", "/change_stages", null).json().getJSONArray("change_stages");
        JSONArray permissions = new JSONArray();
        for (int i = 0; i <= stages.length(); i++) {
            permissions.put(new JSONObject().put("stage", new JSONObject().put("id", stages.getJSONObject(i % stages.length()).getString("id"))).put("view", true));
        }
        JSONObject role = new JSONObject().put("name", "Twice " + System.nanoTime()).put("user_type", "technician").put("permissions", permissions);
        Response twice = call("POST", "/change_roles", new JSONObject().put("change_role", role).toString());
        assertEquals(30002, firstMessage(twice).getInt("status_code"), twice.body);
    }
}
