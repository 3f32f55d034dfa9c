package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * The projects' statuses and the tasks' types through /api/v3: the templates that used a deleted
 * one let go of it (the handlers' markAsDeleted, the delete's first step); a default status keeps
 * whether it is completed (its non-editable fields).
 */
class ProjectAdminAPITest extends APIServletTestBase {

    private static Object column(String sql, long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement select = connection.prepareStatement(sql)) {
            select.setLong(1, id);
            try (ResultSet row = select.executeQuery()) {
                row.next();
                return row.getObject(1);
            }
        }
    }

    private static long insert(String sql, long value) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement insert = connection.prepareStatement(sql)) {
            insert.setLong(1, value);
            try (ResultSet row = insert.executeQuery()) {
                row.next();
                return row.getLong(1);
            }
        }
    }

    @Test
    void theTemplatesOfADeletedProjectStatusTakeOpen() throws Exception {
        Response added = call("POST", "/project_statuses", "{\"project_status\":{\"name\":\"Piloting " + System.nanoTime() + "\"}}");
        assertEquals(201, added.code, added.body);
        long statusId = Long.parseLong(added.json().getJSONObject("project_status").getString("id"));
        long templateId = insert("INSERT INTO ProjectTemplate (STATUSID) VALUES (?) RETURNING PROJECTTEMPLATEID", statusId);

        assertEquals(200, call("DELETE", "/project_statuses/" + statusId, null).code);
        Object open = column("SELECT STATUSID FROM ProjectStatus WHERE INTERNALNAME = 'Open' AND STATUSID <> ?", statusId);
        assertEquals(open, column("SELECT STATUSID FROM ProjectTemplate WHERE PROJECTTEMPLATEID = ?", templateId));
    }

    @Test
    void refusesToChangeWhetherADefaultStatusIsCompleted() throws Exception {
        JSONArray statuses = call("GET", "/project_statuses", "{\"list_info\":{\"search_criteria\":{\"field\":\"internal_name\",\"condition\":\"is\",\"value\":\"Closed\"}}}")
                .json().getJSONArray("project_statuses");
        String closed = statuses.getJSONObject(0).getString("id");
        Response refused = call("PUT", "/project_statuses/" + closed, "{\"project_status\":{\"completed\":false}}");
        assertEquals(403, refused.code, refused.body);
        assertEquals("completed", firstMessage(refused).getString("field"));
        assertEquals(200, call("PUT", "/project_statuses/" + closed, "{\"project_status\":{\"description\":\"Done\"}}").code);
    }

    @Test
    void aDeletedTaskTypeLeavesItsTemplatesWithoutAType() throws Exception {
        Response added = call("POST", "/task_types", "{\"task_type\":{\"name\":\"Cabling " + System.nanoTime() + "\",\"color\":\"#00ff00\"}}");
        assertEquals(201, added.code, added.body);
        long typeId = Long.parseLong(added.json().getJSONObject("task_type").getString("id"));
        long templateId = insert("INSERT INTO TaskTemplateDetails (TASKTYPEID) VALUES (?) RETURNING TEMPLATEID", typeId);

        assertEquals(200, call("DELETE", "/task_types/" + typeId, null).code);
        assertEquals(null, column("SELECT TASKTYPEID FROM TaskTemplateDetails WHERE TEMPLATEID = ?", templateId));
    }
}
