// Stand-in for the framework's data source registry (com.adventnet.ds.DataSourceManager): one data
// source, "default", the database that the persistence stand-in opened, with its adapter.
package com.adventnet.ds;

import com.adventnet.db.api.RelationalAPI;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class DataSourceManager {

    private static final DataSource DEFAULT = new DataSource() {
        public Connection getConnection() throws SQLException {
            return RelationalAPI.getInstance().getConnection();
        }
        public Connection getConnection(String user, String password) throws SQLException {
            return getConnection();
        }
        public PrintWriter getLogWriter() {
            return null;
        }
        public void setLogWriter(PrintWriter out) {
        }
        public void setLoginTimeout(int seconds) {
        }
        public int getLoginTimeout() {
            return 0;
        }
        public Logger getParentLogger() {
            return Logger.getLogger(DataSourceManager.class.getName());
        }
        public <T> T unwrap(Class<T> type) throws SQLException {
            throw new SQLException("not a wrapper");
        }
        public boolean isWrapperFor(Class<?> type) {
            return false;
        }
    };

    public static DataSource getDataSource(String name) {
        return "default".equals(name) ? DEFAULT : null;
    }

    public static Object getDSAdapter(String name) {
        return "default".equals(name) ? RelationalAPI.getInstance().getDBAdapter() : null;
    }
}
