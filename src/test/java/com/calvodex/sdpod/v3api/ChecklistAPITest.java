package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The administrator's checklists (ChecklistHandler, ChecklistValidator) and their items
 * (ChecklistItemHandler, ChecklistItemValidator): items are checklist fields, each once, in orders
 * 1 to n that an added, moved or deleted item keeps gap-free. Three checklist fields of its own.
 * A request template's checklists (request_template_checklist_association) stay numbered 1 to n as one is taken off.
 */
class ChecklistAPITest extends APIServletTestBase {

    private final long[] fields = new long[3];
    private Long checklist;

    @BeforeEach
    void checklistFields() throws Exception {
        for (int i = 0; i < fields.length; i++) {
            try (Connection connection = RelationalAPI.getInstance().getConnection();
                 PreparedStatement insert = connection.prepareStatement("INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, ALIASNAME, FIELD_TYPE) VALUES ('Checklist_Fields', ?, ?, 'Single Line') RETURNING COLUMNALIASESID")) {
                insert.setString(1, "UDF_CHAR" + (9901 + i));
                insert.setString(2, "Check " + i + " " + System.nanoTime());
                try (ResultSet rs = insert.executeQuery()) {
                    rs.next();
                    fields[i] = rs.getLong(1);
                }
            }
        }
    }

    @AfterEach
    void cleanUp() throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            if (checklist != null) {
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM Checklist WHERE CHECKLISTID = ?")) {
                    delete.setLong(1, checklist);
                    delete.executeUpdate();
                }
            }
            for (long field : fields) {
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM ColumnAliases WHERE COLUMNALIASESID = ?")) {
                    delete.setLong(1, field);
                    delete.executeUpdate();
                }
            }
        }
    }

    private List<Long> fieldsInOrder() throws Exception {
        List<Long> inOrder = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement("SELECT COLUMNALIASESID FROM ChecklistItem WHERE CHECKLISTID = ? ORDER BY CHECKLISTITEMORDER")) {
            read.setLong(1, checklist);
            try (ResultSet rs = read.executeQuery()) {
                while (rs.next()) {
                    inOrder.add(rs.getLong(1));
                }
            }
        }
        return inOrder;
    }

    private static String item(long field, int order) {
        return "{\"udf_field\":{\"id\":\"" + field + "\"},\"order\":" + order + "}";
    }

    @Test
    void itemsKeepTheirOrderGapFreeAsTheyAreAddedMovedAndDeleted() throws Exception {
        Response added = call("POST", "/checklists", "{\"checklist\":{\"title\":\"Laptop " + System.nanoTime() + "\",\"checklist_items\":[" + item(fields[0], 2) + "," + item(fields[1], 1) + "]}}");
        assertEquals(201, added.code, added.body);
        checklist = Long.parseLong(added.json().getJSONObject("checklist").getString("id"));
        assertEquals(List.of(fields[1], fields[0]), fieldsInOrder());

        Response third = call("POST", "/checklists/" + checklist + "/checklist_items", "{\"checklist_item\":" + item(fields[2], 1) + "}");
        assertEquals(201, third.code, third.body);
        assertEquals(List.of(fields[2], fields[1], fields[0]), fieldsInOrder(), "the items from its order on move down");
        String thirdId = third.json().getJSONObject("checklist_item").getString("id");

        Response moved = call("PUT", "/checklists/" + checklist + "/checklist_items/" + thirdId, "{\"checklist_item\":{\"order\":3}}");
        assertEquals(200, moved.code, moved.body);
        assertEquals(List.of(fields[1], fields[0], fields[2]), fieldsInOrder(), "the items it passes move up");

        assertEquals(200, call("DELETE", "/checklists/" + checklist + "/checklist_items/" + thirdId, null).code);
        assertEquals(List.of(fields[1], fields[0]), fieldsInOrder());

        JSONObject read = call("GET", "/checklists/" + checklist, null).json().getJSONObject("checklist");
        assertEquals(2, read.getJSONArray("checklist_items").length(), read.toString());
    }

    @Test
    void aFieldTwiceOrAnOrderOutOfRangeIsRefused() throws Exception {
        Response twice = call("POST", "/checklists", "{\"checklist\":{\"title\":\"Twice " + System.nanoTime() + "\",\"checklist_items\":[" + item(fields[0], 1) + "," + item(fields[0], 2) + "]}}");
        assertEquals(4008, firstMessage(twice).getInt("status_code"), twice.body);
        Response gap = call("POST", "/checklists", "{\"checklist\":{\"title\":\"Gap " + System.nanoTime() + "\",\"checklist_items\":[" + item(fields[0], 1) + "," + item(fields[1], 3) + "]}}");
        assertEquals(4001, firstMessage(gap).getInt("status_code"), gap.body);

        Response added = call("POST", "/checklists", "{\"checklist\":{\"title\":\"One " + System.nanoTime() + "\",\"checklist_items\":[" + item(fields[0], 1) + "]}}");
        checklist = Long.parseLong(added.json().getJSONObject("checklist").getString("id"));
        Response beyond = call("POST", "/checklists/" + checklist + "/checklist_items", "{\"checklist_item\":" + item(fields[1], 3) + "}");
        assertEquals(4001, firstMessage(beyond).getInt("status_code"), beyond.body);
        Response again = call("POST", "/checklists/" + checklist + "/checklist_items", "{\"checklist_item\":" + item(fields[0], 1) + "}");
        assertEquals(4008, firstMessage(again).getInt("status_code"), again.body);
    }

    @Test
    void aRequestTemplatesChecklistsAreRenumberedAsOneIsTakenOff() throws Exception {
        long template = TasksAPITest.insert("SELECT MIN(TEMPLATEID) FROM RequestTemplate_List WHERE IS_CATALOG_TEMPLATE = false AND TEMPLATEID > ?", 0);
        String[] links = new String[2];
        long first = 0;
        for (int i = 0; i < links.length; i++) {
            Response added = call("POST", "/checklists", "{\"checklist\":{\"title\":\"Onboarding " + i + " " + System.nanoTime() + "\",\"checklist_items\":[" + item(fields[i], 1) + "]}}");
            first = checklist == null ? Long.parseLong(added.json().getJSONObject("checklist").getString("id")) : first;
            checklist = Long.parseLong(added.json().getJSONObject("checklist").getString("id"));
            Response linked = call("POST", "/request_templates/" + template + "/checklists", "{\"request_template_checklist_association\":{\"checklist\":{\"id\":" + checklist + "}}}");
            assertEquals(201, linked.code, linked.body);
            links[i] = linked.json().getJSONObject("request_template_checklist_association").getString("id");
        }
        Response listed = call("GET", "/request_templates/" + template + "/checklists", null);
        assertEquals(2, listed.json().getJSONArray("request_template_checklist_associations").length(), listed.body);
        assertEquals(200, call("DELETE", "/request_templates/" + template + "/checklists/" + links[0], null).code);
        assertEquals(1L, TasksAPITest.insert("SELECT CHECKLISTORDER FROM RequestTemplate_Checklist WHERE ID = ?", Long.parseLong(links[1])));
        TasksAPITest.insert("DELETE FROM RequestTemplate_Checklist WHERE ID = ? RETURNING ID", Long.parseLong(links[1]));
        TasksAPITest.insert("DELETE FROM Checklist WHERE CHECKLISTID = ? RETURNING CHECKLISTID", first);
    }

    @Test
    void aRequestTemplatesChecklistsStayGapFreeAsTwoAreDeletedAtOnce() throws Exception {
        long template = TasksAPITest.insert("SELECT MIN(TEMPLATEID) FROM RequestTemplate_List WHERE IS_CATALOG_TEMPLATE = false AND TEMPLATEID > ?", 0);
        long others = TasksAPITest.insert("SELECT COUNT(*) FROM RequestTemplate_Checklist WHERE TEMPLATEID = ?", template);
        long[] checklists = new long[3];
        String[] links = new String[3];
        for (int i = 0; i < checklists.length; i++) {
            Response added = call("POST", "/checklists", "{\"checklist\":{\"title\":\"Offboarding " + i + " " + System.nanoTime() + "\",\"checklist_items\":[" + item(fields[i], 1) + "]}}");
            checklists[i] = Long.parseLong(added.json().getJSONObject("checklist").getString("id"));
            Response linked = call("POST", "/request_templates/" + template + "/checklists", "{\"request_template_checklist_association\":{\"checklist\":{\"id\":" + checklists[i] + "}}}");
            assertEquals(201, linked.code, linked.body);
            links[i] = linked.json().getJSONObject("request_template_checklist_association").getString("id");
        }
        checklist = checklists[2];
        try {
            Response deleted = call("DELETE", "/checklists?ids=" + checklists[0] + "," + checklists[1], null);
            assertEquals(200, deleted.code, deleted.body);
            assertEquals(others + 1, TasksAPITest.insert("SELECT CHECKLISTORDER FROM RequestTemplate_Checklist WHERE ID = ?", Long.parseLong(links[2])));
        } finally {
            TasksAPITest.insert("DELETE FROM RequestTemplate_Checklist WHERE CHECKLISTID IN (?, ?, ?) RETURNING ID", checklists[0], checklists[1], checklists[2]);
        }
    }
}
