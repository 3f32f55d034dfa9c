package com.adventnet.me.servicedesk.start;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

class AEStarterTest {

    @Test
    void startsAgainstLocalPostgresAndAnswersHttp() throws Exception {
        assertFalse(AEStarter.isBundledPG());
        AEStarter.main(new String[0]);

        try (Connection conn = RelationalAPI.getInstance().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("select extname from pg_extension where extname = 'pg_trgm'")) {
            assertTrue(rs.next());
        }
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        assertTrue(http.getResponseCode() >= 200);
    }
}
