package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** SLAs through /api/v3 (SLAHandler): a service SLA counts the service templates it is associated with. */
class SLAAPITest extends APIServletTestBase {

    @Test
    void addsAServiceSlaCountedInItsTemplatesAndDeletesIt() throws Exception {
        String name = "Printers in 4 hours " + System.nanoTime();
        Response added = call("POST", "/slas", "{\"sla\":{\"name\":\"" + name + "\",\"resolution_dueby_hours\":4,\"is_service_sla\":true}}");
        assertEquals(201, added.code, added.body);
        String id = added.json().getJSONObject("sla").getString("id");
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement association = connection.prepareStatement("INSERT INTO SC_TemplateSLAAssociation (TEMPLATEID, SLAID) VALUES (1, ?), (2, ?)")) {
            association.setLong(1, Long.parseLong(id));
            association.setLong(2, Long.parseLong(id));
            association.executeUpdate();
        }
        JSONObject read = call("GET", "/slas/" + id, null).json().getJSONObject("sla");
        assertEquals("2", read.getString("associated_templates_count"));
        assertEquals(4, read.getInt("resolution_dueby_hours"));

        Response sameName = call("POST", "/slas", "{\"sla\":{\"name\":\"" + name + "\"}}");
        assertEquals(400, sameName.code, sameName.body);
        assertEquals(200, call("DELETE", "/slas/" + id, null).code);
    }
}
