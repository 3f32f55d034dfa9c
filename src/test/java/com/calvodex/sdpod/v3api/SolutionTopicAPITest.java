package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** SolutionListener keeps each topic's count of solutions as solutions are filed under it, moved and deleted. */
class SolutionTopicAPITest extends APIServletTestBase {

    private static long topic(long id) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            try (PreparedStatement delete = connection.prepareStatement("DELETE FROM KB_Topics WHERE TOPICID = ?")) {
                delete.setLong(1, id);
                delete.executeUpdate();
            }
            try (PreparedStatement add = connection.prepareStatement("INSERT INTO KB_Topics (TOPICID, TOPICNAME, SOLUTION_COUNT, ISDELETED) VALUES (?, ?, 0, false)")) {
                add.setLong(1, id);
                add.setString(2, "Topic " + id);
                add.executeUpdate();
            }
        }
        return id;
    }

    private static long count(long topicId) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement read = connection.prepareStatement("SELECT SOLUTION_COUNT FROM KB_Topics WHERE TOPICID = ?")) {
            read.setLong(1, topicId);
            try (ResultSet rs = read.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    @Test
    void aTopicCountsTheSolutionsFiledUnderIt() throws Exception {
        long network = topic(9913101L);
        long printers = topic(9913102L);
        Response added = call("POST", "/solutions", "{\"solution\":{\"title\":\"Reset the router\",\"description\":\"Hold the button\",\"topic\":{\"id\":\"" + network + "\"}}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("solution").getString("id");
        assertEquals(1, count(network));

        Response moved = call("PUT", "/solutions/" + id, "{\"solution\":{\"topic\":{\"id\":\"" + printers + "\"}}}");
        assertEquals(200, moved.code, moved.body);
        assertEquals(0, count(network));
        assertEquals(1, count(printers));

        assertEquals(200, call("DELETE", "/solutions/" + id, null).code);
        assertEquals(0, count(printers));
    }
}
