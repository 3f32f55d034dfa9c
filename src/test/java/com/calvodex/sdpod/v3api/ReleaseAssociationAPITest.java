package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * A release's changes and projects (release_change_association, release_project_association with
 * ReleaseAssociationListener): a change linked at /api/v3/releases/{id}/changes is listed from both sides;
 * a project's side (its releases, its requests: project_request_association) stops at the Projects licence.
 */
class ReleaseAssociationAPITest extends APIServletTestBase {

    private static long addRelease() throws Exception {
        long template = TasksAPITest.insert("SELECT MIN(TEMPLATEID) FROM ReleaseTemplateDetails WHERE ISDEFAULT = true AND TEMPLATEID > ?", 0);
        Response added = call("POST", "/releases", "{\"release\":{\"title\":\"Rack move " + System.nanoTime() + "\",\"template\":{\"id\":\"" + template + "\"}}}");
        assertEquals(201, added.code, added.body);
        return Long.parseLong(added.json().getJSONObject("release").getString("id"));
    }

    @Test
    void aChangeLinkedToAReleaseIsListedOnBothSides() throws Exception {
        long release = addRelease();
        long change = ChangeHandlerAPITest.insertChange("Move the racks " + System.nanoTime(), "Submission");

        Response linked = call("POST", "/releases/" + release + "/changes", "{\"release_change_association\":{\"change\":{\"id\":" + change + "}}}");
        assertEquals(201, linked.code, linked.body);
        JSONArray changes = call("GET", "/releases/" + release + "/changes", null).json().getJSONArray("release_change_associations");
        assertEquals(change, changes.getJSONObject(0).getJSONObject("change").getLong("id"), changes.toString());
        assertEquals(1, TasksAPITest.insert("SELECT COUNT(*) FROM ReleaseToChanges WHERE RELEASEID = ? AND INITIATED_BY = 'change'", release));
        JSONArray releases = call("GET", "/changes/" + change + "/releases", null).json().getJSONArray("release_change_associations");
        assertEquals(release, releases.getJSONObject(0).getJSONObject("release").getLong("id"), releases.toString());

        assertEquals(200, call("DELETE", "/releases/" + release + "/changes/" + change, null).code);
        assertEquals(0, call("GET", "/releases/" + release + "/changes", null).json().getJSONArray("release_change_associations").length());
        call("DELETE", "/releases/" + release, null);
    }

    @Test
    void aProjectIsLinkedFromItsReleaseWhileTheProjectsSideStopsAtTheLicence() throws Exception {
        long release = addRelease();
        long project = TasksAPITest.insert("INSERT INTO ProjectDetails (TITLE) VALUES (?) RETURNING PROJECTID", "Office move " + System.nanoTime());
        Response linked = call("POST", "/releases/" + release + "/projects", "{\"release_project_association\":{\"project\":{\"id\":" + project + "}}}");
        assertEquals(201, linked.code, linked.body);
        assertEquals("project", linked.json().getJSONObject("release_project_association").getString("initiated_by"));
        for (String path : new String[] {"/releases", "/requests"}) {
            Response refused = call("GET", "/projects/" + project + path, null);
            assertEquals(4002, firstMessage(refused).getInt("status_code"), refused.body);
        }
        assertEquals(200, call("DELETE", "/releases/" + release + "/projects/" + project, null).code);
        call("DELETE", "/releases/" + release, null);
        TasksAPITest.insert("DELETE FROM ProjectDetails WHERE PROJECTID = ? RETURNING PROJECTID", project);
    }
}
