package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The release roles at /api/v3/release_roles (release_role over ReleaseRoles, ReleaseAdminEntityTransformer's xpath). */
class ReleaseRoleAPITest extends APIServletTestBase {

    @Test
    void listsTheReleasesRolesAndAddsOne() throws Exception {
        String name = "Release auditor " + System.nanoTime();
        Response added = call("POST", "/release_roles", "{\"release_role\":{\"name\":\"" + name + "\",\"internal_name\":\"auditor\"}}");
        assertEquals(201, added.code, added.body);
        long id = added.json().getJSONObject("release_role").getLong("id");

        Response list = call("GET", "/release_roles", "{\"list_info\":{\"row_count\":100}}");
        assertEquals(200, list.code, list.body);
        JSONObject xpaths = new JSONObject();
        JSONArray roles = list.json().getJSONArray("release_roles");
        for (int i = 0; i < roles.length(); i++) {
            xpaths.put(roles.getJSONObject(i).getString("name"), roles.getJSONObject(i).optString("xpath"));
        }
        // A role every release has is its own field of the release; another is found among the release's roles.
        assertEquals("release.release_manager", xpaths.optString("Release Manager"), list.body);
        assertEquals("release.roles[?(@.role.id==" + id + ")].user", xpaths.optString(name), list.body);
        // A role's delete also takes its field out of the release templates' layouts (TemplateUtil), which stops there: by SQL.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement delete = connection.prepareStatement("DELETE FROM ReleaseRoles WHERE ID = ?")) {
            delete.setLong(1, id);
            delete.executeUpdate();
        }
    }
}
