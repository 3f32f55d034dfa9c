// Stand-in for the framework's PostgreSQL adapter (com.adventnet.db.adapter.postgres.PostgresDBAdapter):
// the database's name and tables from the server; the server is the local one, not bundled; its preparation creates the
// pgcrypto extension of the encrypted columns.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.ResultSetAdapter;
import com.zoho.mickey.exception.DataBaseException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresDBAdapter implements DBAdapter {
    private Properties dbProps = new Properties();

    @Override
    public void initialize(Properties props) {
        dbProps = props;
    }

    @Override
    public Properties getDBProps() {
        return dbProps;
    }

    @Override
    public boolean isBundledDB() {
        return false;
    }

    @Override
    public String getDBName(Connection conn) throws SQLException {
        return conn.getCatalog();
    }

    @Override
    public List<String> getTables(Connection conn) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), conn.getSchema(), "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        }
        return tables;
    }

    @Override
    public ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException {
        return new ResultSetAdapter(statement.executeQuery(sql));
    }

    /** The PostgreSQL of this setup is not started by the program: nothing to start. */
    @Override
    public void setUpDB(String url, String username, String password) {
        Logger.getLogger(PostgresDBAdapter.class.getName()).log(Level.INFO, "The database at {0} is not started by the program", url);
    }

    /** Nor stopped by it. */
    @Override
    public void shutDownDB(String url, String username, String password) {
        Logger.getLogger(PostgresDBAdapter.class.getName()).log(Level.INFO, "The database at {0} is left running", url);
    }

    @Override
    public BackupHandler getBackupHandler() {
        return new PostgresBackupHandler();
    }

    @Override
    public void prepareDatabase(Connection conn) throws DataBaseException {
        checkAndCreatePostgresExtensions(conn);
    }

    /** The extension the encrypted (SCHAR) columns are read and written with (pgcrypto), created when missing. */
    public void checkAndCreatePostgresExtensions(Connection conn) throws DataBaseException {
        try (Statement statement = conn.createStatement()) {
            executeAndcheck(statement, "CREATE EXTENSION IF NOT EXISTS \"pgcrypto\"");
        } catch (SQLException e) {
            throw new DataBaseException(1013, e);
        }
    }

    /** Runs the statement; a failure is the preparation's. */
    public void executeAndcheck(Statement statement, String sql) throws DataBaseException {
        try {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new DataBaseException(1013, e);
        }
    }
}
