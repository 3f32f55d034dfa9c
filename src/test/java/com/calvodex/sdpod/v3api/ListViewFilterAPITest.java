package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.TestDatabase;
import com.adventnet.persistence.DataAccess;
import com.calvodex.servicedesk.testutil.Webapp;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A list view's saved filter (list_view_filter: ListViewFilterHandler) kept from the web client (/api/v2, as its
 * pages call it), listed among the module's filters and used to filter the module's list (list_info.filter_by),
 * and deleted through /api/v3.
 */
class ListViewFilterAPITest {

    @BeforeEach
    @AfterEach
    void cleanUp() throws Exception {
        TestDatabase.open();
        DataAccess.delete(new Criteria(Column.getColumn("CustomFilterDetails", "FILTERNAME"), "lvf test", QueryConstants.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("TaskDetails", "TITLE"), new String[] {"lvf test task", "lvf other task"}, QueryConstants.IN));
    }

    private static String call(String method, String path, JSONObject input) throws Exception {
        return Webapp.call(method, path + (input == null ? "" : "?input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8)), Webapp.SIGNED_IN, "1");
    }

    @Test
    void aFilterKeptFromTheWebClientIsListedAndFiltersTheModulesList() throws Exception {
        JSONArray criteria = new JSONArray().put(new JSONObject().put("field", "title").put("condition", "is").put("value", "lvf test task"));
        String added = call("POST", "/api/v2/list_view_filters", new JSONObject().put("list_view_filter",
                new JSONObject().put("display_name", "lvf test").put("module", "task").put("criteria", criteria)));
        assertTrue(added.startsWith("201 ") || added.startsWith("200 "), added);
        long id = new JSONObject(added.substring(4)).getJSONObject("list_view_filter").getLong("id");

        String all = call("GET", "/api/v2/list_view_filters/_show_all", new JSONObject().put("show_all", new JSONObject().put("module", "task")));
        assertTrue(all.contains("\"lvf test\""), all);

        TasksAPITest.insert("INSERT INTO TaskDetails (TITLE, MODULE) VALUES (?, 'general') RETURNING TASKID", "lvf test task");
        TasksAPITest.insert("INSERT INTO TaskDetails (TITLE, MODULE) VALUES (?, 'general') RETURNING TASKID", "lvf other task");
        String statuses = call("GET", "/api/v3/tasks", new JSONObject().put("list_info", new JSONObject().put("filter_by", new JSONObject().put("id", id))));
        assertTrue(statuses.startsWith("200 "), statuses);
        JSONArray listed = new JSONObject(statuses.substring(4)).getJSONArray("tasks");
        assertEquals(1, listed.length(), statuses);
        assertEquals("lvf test task", listed.getJSONObject(0).getString("title"), statuses);

        // The v3 servlet marks a signed-in call as the web client's, as the v2 servlet does.
        String deleted = call("DELETE", "/api/v3/list_view_filters/" + id, null);
        assertTrue(deleted.startsWith("200 "), deleted);
    }
}
