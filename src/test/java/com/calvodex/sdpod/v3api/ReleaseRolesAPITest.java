package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The users a release gives its roles (release's roles, release_to_release_role at /api/v3/releases/{id}/roles): given
 * with the release, given and taken back one by one; ReleaseListener keeps the prominent ones as the release's engineer
 * and manager.
 */
class ReleaseRolesAPITest extends APIServletTestBase {

    @Test
    void aReleasesRolesAreGivenWithItAddedAndTakenBack() throws Exception {
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"Release with roles " + System.nanoTime() + "\",\"template\":{\"id\":\"1\"},"
                + "\"roles\":[{\"role\":{\"id\":\"2\"},\"user\":{\"id\":\"" + administrator + "\"}}]}}");
        assertEquals(201, added.code, added.body);
        JSONObject release = added.json().getJSONObject("release");
        String path = "/releases/" + release.getString("id");
        assertEquals(administrator, release.getJSONObject("release_engineer").getLong("id"), added.body);

        Response given = call("POST", path + "/roles", "{\"release_to_release_role\":{\"role\":{\"id\":\"1\"},\"user\":{\"id\":\"" + administrator + "\"}}}");
        assertEquals(201, given.code, given.body);
        String roleId = given.json().getJSONObject("release_to_release_role").getString("id");
        JSONArray roles = call("GET", path + "/roles", null).json().getJSONArray("release_to_release_roles");
        assertEquals(2, roles.length(), roles.toString());
        assertEquals(administrator, call("GET", path, null).json().getJSONObject("release").getJSONObject("release_manager").getLong("id"));

        assertEquals(200, call("DELETE", path + "/roles/" + roleId, null).code);
        JSONObject taken = call("GET", path, null).json().getJSONObject("release");
        assertTrue(taken.isNull("release_manager"), taken.toString());
        assertEquals(1, taken.getJSONArray("roles").length(), taken.toString());
        assertEquals(200, call("DELETE", path, null).code);
    }
}
