package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * The projects' roles through /api/v3 (ProjectRoleHandler with ProjectRoleValidator and conf/project_role_config.json):
 * a role picks one view scope among its permissions and always views the project's tasks.
 */
class ProjectRoleAPITest extends APIServletTestBase {

    private static String permission(String name) throws Exception {
        JSONArray permissions = call("GET", "/project_permissions", "{\"list_info\":{\"row_count\":100}}").json().getJSONArray("project_permissions");
        for (int i = 0; i < permissions.length(); i++) {
            if (name.equals(permissions.getJSONObject(i).getString("name"))) {
                return "{\"id\":" + permissions.getJSONObject(i).getString("id") + "}";
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void aRoleTakesOneViewScopeAndViewsTheTasks() throws Exception {
        Response added = call("POST", "/project_roles", "{\"project_role\":{\"name\":\"Reviewer " + System.nanoTime() + "\",\"permissions\":["
                + permission("ViewAssociatedMilestones") + "," + permission("EditMileStone") + "]}}");
        assertEquals(201, added.code, added.body);
        JSONArray permissions = added.json().getJSONObject("project_role").getJSONArray("permissions");
        boolean viewsTasks = false;
        for (int i = 0; i < permissions.length(); i++) {
            viewsTasks |= "ViewProjectTask".equals(permissions.getJSONObject(i).optString("name"));
        }
        assertTrue(viewsTasks, added.body);

        Response twoScopes = call("POST", "/project_roles", "{\"project_role\":{\"name\":\"Lead " + System.nanoTime() + "\",\"permissions\":["
                + permission("ViewProject") + "," + permission("ViewAssociatedTasks") + "]}}");
        assertEquals(400, twoScopes.code, twoScopes.body);
        assertEquals(6001, firstMessage(twoScopes).getInt("status_code"));
    }
}
