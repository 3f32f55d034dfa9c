// Stand-in for the framework's database reset tool (com.adventnet.mfw.ReinitializeDB): empties the database
// named in conf/database_params.conf, keeping the pg_trgm extension; the next start creates the schema.
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

public class ReinitializeDB {
    public static void main(String[] args) throws Exception {
        Starter.openDatabase(new File(System.getProperty("server.home", ".")));
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement()) {
            st.execute("DROP SCHEMA public CASCADE");
            st.execute("CREATE SCHEMA public");
            st.execute("CREATE EXTENSION IF NOT EXISTS pg_trgm");
        }
        ConsoleOut.println("Database reinitialized");
    }
}
