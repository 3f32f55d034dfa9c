package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /api/v3/custom_schedules: CustomScheduleHandler with CustomScheduleValidator (CustomScheduleUtil's limits). */
class CustomScheduleAPITest extends APIServletTestBase {

    @AfterEach
    void removeSchedules() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            c.createStatement().executeUpdate("DELETE FROM Custom_Schedule WHERE NAME LIKE 'Probe schedule%'");
        }
    }

    @Test
    void aScriptScheduleIsAddedWhileTheHelpDeskHasRoomForIt() throws Exception {
        Response added = add("Probe schedule 1", "cleanup.txt", null);
        assertEquals(201, added.code, added.body);
        assertEquals("cleanup.txt", added.json().getJSONObject("custom_schedule").getString("file_name"));

        int existing = call("GET", "/custom_schedules", "{\"list_info\":{\"row_count\":100}}").json().getJSONArray("custom_schedules").length();
        for (int i = existing; i < 10; i++) {
            assertEquals(201, add("Probe schedule x" + i, "cleanup.txt", null).code);
        }
        Response tooMany = add("Probe schedule 11", "cleanup.txt", null);
        assertEquals(4018, firstMessage(tooMany).getInt("status_code"), tooMany.body);
    }

    @Test
    void anExecutorFileOtherThanTextAndUnknownReportsAreRefused() throws Exception {
        Response script = add("Probe schedule 2", "cleanup.sh", null);
        assertEquals(4001, firstMessage(script).getInt("status_code"), script.body);
        assertEquals("file_name", firstMessage(script).getString("field"), script.body);

        Response reports = add("Probe schedule 3", "cleanup.txt", "[987654321]");
        assertEquals(4001, firstMessage(reports).getInt("status_code"), reports.body);
        assertEquals("arguments", firstMessage(reports).getString("field"), reports.body);
    }

    private static Response add(String name, String file, String arguments) throws Exception {
        return call("POST", "/custom_schedules", "{\"custom_schedule\":{\"name\":\"" + name + "\",\"execution_type\":\"script\",\"file_name\":\""
                + file + "\"" + (arguments == null ? "" : ",\"arguments\":\"" + arguments + "\"") + "}}");
    }
}
