package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A user's mail address stands in AaaContactInfo, tied to him by his AaaUserContactInfo row: a record that refers to
 * him shows it (the support group's technicians here, a space's supervisors whom SpaceListener mails).
 */
class UserContactAPITest extends APIServletTestBase {

    @Test
    void aUserReadThroughAReferenceCarriesHisMailAddress() throws Exception {
        String mail = "tech" + System.nanoTime() + "@example.com";
        long tech;
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement insert = connection.prepareStatement("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES ('Mail Tech') RETURNING USER_ID), "
                     + "s AS (INSERT INTO SDUser (USERID, FIRSTNAME, STATUS) SELECT USER_ID, 'Mail Tech', 'ACTIVE' FROM u), h AS (INSERT INTO HelpDeskCrew (TECHNICIANID) SELECT USER_ID FROM u), "
                     + "c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID), "
                     + "l AS (INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) SELECT USER_ID, CONTACTINFO_ID FROM u, c) SELECT USER_ID FROM u")) {
            insert.setString(1, mail);
            try (ResultSet rs = insert.executeQuery()) {
                rs.next();
                tech = rs.getLong(1);
            }
        }
        Response added = call("POST", "/support_groups", "{\"support_group\":{\"name\":\"Mail " + System.nanoTime() + "\",\"technicians\":[{\"id\":\"" + tech + "\"}]}}");
        assertEquals(201, added.code, added.body);
        JSONObject technician = added.json().getJSONObject("support_group").getJSONArray("technicians").getJSONObject(0);
        assertEquals(mail, technician.optString("email_id"), added.body);
    }
}
