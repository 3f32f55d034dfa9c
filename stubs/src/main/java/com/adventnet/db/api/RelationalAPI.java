// Stand-in for the framework's relational API (com.adventnet.db.api.RelationalAPI): hands out JDBC
// connections to the database that the framework start opened from database_params.conf.
package com.adventnet.db.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private String url;
    private String username;
    private String password;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    /** Called by the framework start once database_params.conf is read. */
    public void initialize(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        if (url == null) {
            throw new SQLException("the database is not opened: the framework start has not run");
        }
        return DriverManager.getConnection(url, username, password);
    }
}
