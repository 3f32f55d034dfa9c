package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.calvodex.servicedesk.change.CMSubmission;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A change through /api/v3/changes, served by 024's ChangeHandler with 013's ChangeListener: its add and edit run the
 * stage listeners and stop at the change module's licence (the auto actions' trigger, not enabled here), so nothing
 * is written; a change already there is read, listed (by the filter of all changes, searched by its title), moved to the trash (ChangeTrashDeleteUtil; its history tells so) and deleted;
 * a CAB keeps its members.
 */
class ChangeHandlerAPITest extends APIServletTestBase {

    /** A change of the default template in the given stage and that stage's first status, as one added before. */
    static long insertChange(String title, String stage) throws Exception {
        return TasksAPITest.insert("INSERT INTO ChangeDetails (TITLE, TEMPLATEID, WFSTAGEID, WFSTATUSID, CREATEDTIME)"
                + " SELECT ?, t.TEMPLATEID, s.WFSTAGEID, (SELECT MIN(WFSTATUSID) FROM Change_StatusDefinition d WHERE d.WFSTAGEID = s.WFSTAGEID), ?"
                + " FROM ChangeTemplate t, Change_StageDefinition s WHERE t.ISDEFAULT AND s.NAME = ? RETURNING CHANGEID",
                title, System.currentTimeMillis(), stage);
    }

    /** The changes titled so, whatever else the database holds, through the filter of all changes (all_changes). */
    private static JSONArray listed(String title) throws Exception {
        Response list = call("GET", "/changes", new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("name", "all_changes"))
                .put("search_criteria", new JSONObject().put("field", "title").put("condition", "is").put("value", title))).toString());
        assertEquals(200, list.code, list.body);
        return list.json().getJSONArray("changes");
    }

    @Test
    void addAndEditStopAtTheLicenceAndAChangeIsReadTrashedAndDeleted() throws Exception {
        String title = "Move the file server " + System.nanoTime();
        Response refused = call("POST", "/changes", "{\"change\":{\"title\":\"" + title + "\"}}");
        assertEquals(500, refused.code, refused.body);
        assertEquals(0, listed(title).length(), "a refused add left its change");

        String id = String.valueOf(insertChange(title, "Submission"));
        Response read = call("GET", "/changes/" + id, null);
        assertEquals(200, read.code, read.body);
        assertEquals("Submission", read.json().getJSONObject("change").getJSONObject("stage").getString("internal_name"));
        assertEquals(id, listed(title).getJSONObject(0).getString("id"));

        assertEquals(500, call("PUT", "/changes/" + id, "{\"change\":{\"title\":\"" + title + " (edited)\"}}").code);
        assertEquals(title, call("GET", "/changes/" + id, null).json().getJSONObject("change").getString("title"));

        assertEquals(400, call("DELETE", "/changes/" + id, null).code, "a change outside the trash is not deleted");
        Response trashed = call("PUT", "/changes/" + id + "/_move_to_trash", "{\"cancel_associated_projects\": false}");
        assertEquals(200, trashed.code, trashed.body);
        assertFalse(call("GET", "/changes/" + id, null).json().getJSONObject("change").isNull("deleted_time"));
        Response history = call("GET", "/changes/" + id + "/_history", null);
        assertEquals(200, history.code, history.body);
        assertEquals("move_to_trash", history.json().getJSONArray("history").getJSONObject(0).getString("operation"), history.body);
        Response deleted = call("DELETE", "/changes/" + id, null);
        assertEquals(200, deleted.code, deleted.body);
        assertEquals(404, call("GET", "/changes/" + id, null).code);
    }

    @Test
    void theMetainfoIsServedAndACabAddedIsReadByItsIdWithItsMembers() throws Exception {
        Response metainfo = call("GET", "/changes/_metainfo", null);
        assertEquals(200, metainfo.code, metainfo.body);

        String name = "CAB " + System.nanoTime();
        Response added = call("POST", "/cabs", "{\"cab\":{\"name\":\"" + name + "\",\"members\":[{\"id\":" + administrator + "}]}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("cab").get("id").toString();
        assertEquals(name, call("GET", "/cabs/" + id, null).json().getJSONObject("cab").getString("name"));
        // Its members are kept in CABMembers, which the transformer lists (and the change workflows' CAB approvers read).
        JSONArray cabs = call("GET", "/cabs", new JSONObject().put("list_info", new JSONObject().put("search_criteria",
                new JSONObject().put("field", "name").put("condition", "is").put("value", name))).toString()).json().getJSONArray("cabs");
        assertEquals(id, cabs.getJSONObject(0).getString("id"), cabs.toString());
        assertEquals("administrator", cabs.getJSONObject(0).getJSONArray("members").getJSONObject(0).getString("name"), cabs.toString());
        assertEquals(200, call("DELETE", "/cabs/" + id, null).code);
    }

    /** A change whose retrospective flag was never set (insertChange leaves it null) still gives its fields with their values. */
    @Test
    void aChangeWithoutItsRetrospectiveFlagGivesItsFields() throws Exception {
        String id = String.valueOf(insertChange("Patch the mail server " + System.nanoTime(), "Submission"));
        assertNotNull(CMSubmission.getInstance().getFieldsForGivenChange(id, null, null, null, false, administrator));
    }
}
