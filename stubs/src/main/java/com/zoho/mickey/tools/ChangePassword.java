// Stand-in for the framework's database password tool (com.zoho.mickey.tools.ChangePassword): changes a PostgreSQL user's password.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class ChangePassword {
    /**
     * The statement is built by the server's format(), so user and password go in as parameters.
     */
    public static void changePassword(DBAdapter dbAdapter, String userName, String oldPassword, String newPassword)
            throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT format('ALTER USER %I WITH PASSWORD %L', ?, ?)")) {
            ps.setString(1, userName);
            ps.setString(2, newPassword);
            try (ResultSet rs = ps.executeQuery(); Statement st = conn.createStatement()) {
                rs.next();
                st.execute(rs.getString(1));
            }
        }
    }
}
