package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Problems, changes, groups, tasks and their worklogs, projects and project types through /api/v3, each served by the classes the registry names for it. */
class ModulesAPITest extends APIServletTestBase {

    private static JSONObject addAndReadBack(String path, String entity, String input) throws Exception {
        Response added = call("POST", path, "{\"" + entity + "\":" + input + "}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject(entity).getString("id");
        Response read = call("GET", path + "/" + id, null);
        assertEquals(200, read.code, read.body);
        return read.json().getJSONObject(entity);
    }

    @Test
    void addsAProblemAndListsIt() throws Exception {
        String title = "Mail queue stalls " + System.nanoTime();
        assertEquals(title, addAndReadBack("/problems", "problem", "{\"title\":\"" + title + "\",\"description\":\"Every night\"}").getString("title"));
        Response listed = call("GET", "/problems", "{\"list_info\":{\"search_criteria\":{\"field\":\"title\",\"condition\":\"is\",\"value\":\"" + title + "\"}}}");
        assertEquals(200, listed.code, listed.body);
        assertEquals(1, listed.json().getJSONArray("problems").length());
    }

    @Test
    void readsAChangeWhoseTransformerLeavesOutTheSiteWhileSitesAreOff() throws Exception {
        long id = TasksAPITest.insert("UPDATE ChangeDetails SET SITEID = 5 WHERE CHANGEID = ? RETURNING CHANGEID", ChangeHandlerAPITest.insertChange("Upgrade the mail server", "Submission"));
        JSONObject change = call("GET", "/changes/" + id, null).json().getJSONObject("change");
        assertEquals("Upgrade the mail server", change.getString("title"));
        assertFalse(change.has("site"), change.toString());
    }

    @Test
    void addsAGeneralTaskInAGroupWithAWorklogAndRefusesAnUnknownGroup() throws Exception {
        String groupName = "Network " + System.nanoTime();
        long groupId = Long.parseLong(addAndReadBack("/groups", "group", "{\"name\":\"" + groupName + "\"}").getString("id"));
        JSONObject task = addAndReadBack("/tasks", "task", "{\"title\":\"Replace the cable\",\"group\":{\"name\":\"" + groupName + "\"}}");
        assertEquals("general", task.getString("module"));
        long taskId = Long.parseLong(task.getString("id"));
        long ownerId;
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement group = connection.prepareStatement("SELECT GROUPID FROM TaskDetails WHERE TASKID = ?")) {
                group.setLong(1, taskId);
                try (ResultSet row = group.executeQuery()) {
                    row.next();
                    assertEquals(groupId, row.getLong(1));
                }
            }
            // The signed-in administrator's technician row, as the installation holds it, and the worklog's owner.
            try (PreparedStatement admin = connection.prepareStatement("INSERT INTO SDUser (USERID, FIRSTNAME, ALLOWEDTOVIEWCOST) SELECT 1, 'administrator', 'true' WHERE NOT EXISTS (SELECT 1 FROM SDUser WHERE USERID = 1)");
                 PreparedStatement owner = connection.prepareStatement("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID")) {
                admin.executeUpdate();
                owner.setString(1, "Cable technician " + taskId);
                try (ResultSet row = owner.executeQuery()) {
                    row.next();
                    ownerId = row.getLong(1);
                }
            }
        }
        Response worklog = call("POST", "/tasks/" + taskId + "/worklogs", "{\"worklog\":{\"description\":\"Pulled the cable\",\"time_spent\":3600000,\"owner\":{\"id\":" + ownerId + "}}}");
        assertEquals(201, worklog.code, worklog.body);
        Response worklogs = call("GET", "/tasks/" + taskId + "/worklogs", "{\"list_info\":{}}");
        assertEquals(200, worklogs.code, worklogs.body);
        JSONObject listed = worklogs.json().getJSONArray("worklogs").getJSONObject(0);
        assertEquals("Cable technician " + taskId, listed.getJSONObject("owner").getString("name"));
        assertEquals("task", listed.getString("associated_entity"));

        Response refused = call("PUT", "/tasks/" + taskId, "{\"task\":{\"group\":{\"name\":\"No such group " + groupName + "\"}}}");
        assertEquals(400, refused.code, refused.body);
        assertEquals("group", firstMessage(refused).getString("field"));
        assertEquals(4001, firstMessage(refused).getInt("status_code"));
    }


    @Test
    void refusesAProjectWhileTheLicenceLacksTheProjectsModule() throws Exception {
        Response refused = call("POST", "/projects", "{\"project\":{\"title\":\"Office move\"}}");
        assertEquals(403, refused.code, refused.body);
        assertEquals(4002, firstMessage(refused).getInt("status_code"));
    }

    @Test
    void keepsAProjectTypeInUseFlaggedAsDeletedAndRefusesItsSecondDeleteAndItsName() throws Exception {
        String name = "Rollout " + System.nanoTime();
        JSONObject type = addAndReadBack("/project_types", "project_type", "{\"name\":\"" + name + "\"}");
        assertEquals("", type.getString("description"));
        long typeId = Long.parseLong(type.getString("id"));
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement project = connection.prepareStatement("INSERT INTO ProjectDetails (TITLE, PROJECTTYPEID) VALUES (?, ?)")) {
            project.setString(1, "Project of " + name);
            project.setLong(2, typeId);
            project.executeUpdate();
        }
        assertEquals(200, call("DELETE", "/project_types/" + typeId, null).code);
        assertEquals(200, call("GET", "/project_types/" + typeId, null).code);
        Response again = call("DELETE", "/project_types/" + typeId, null);
        assertEquals(400, again.code, again.body);
        assertEquals(4001, firstMessage(again).getInt("status_code"));

        Response sameName = call("POST", "/project_types", "{\"project_type\":{\"name\":\"" + name + "\"}}");
        assertEquals(400, sameName.code, sameName.body);
        assertEquals(4009, firstMessage(sameName).getInt("status_code"));
    }
}
