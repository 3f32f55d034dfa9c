// Stand-in for the framework's data-source utility (com.adventnet.ds.DSUtil): logs the connections that
// the database has open for this program's database (PostgreSQL's pg_stat_activity), as the pool's dump did.
package com.adventnet.ds;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DSUtil {
    private static final Logger LOGGER = Logger.getLogger(DSUtil.class.getName());

    private DSUtil() {
    }

    /** Logs each connection open on the database: its process, state, since when, and its query. */
    public static void dumpInUseConnections() {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT pid, state, query_start, query FROM pg_stat_activity WHERE datname = current_database() AND pid <> pg_backend_pid()")) {
            int count = 0;
            while (rs.next()) {
                count++;
                LOGGER.log(Level.INFO, "Connection {0}: {1} since {2}: {3}", new Object[] {rs.getInt(1), rs.getString(2), rs.getTimestamp(3), rs.getString(4)});
            }
            LOGGER.log(Level.INFO, "Connections in use: {0}", count);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "The connections in use could not be read", e);
        }
    }
}
