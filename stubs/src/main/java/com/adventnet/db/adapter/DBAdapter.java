// Stand-in for the framework's database adapter (com.adventnet.db.adapter.DBAdapter): what the code asks of
// the database server beside its queries. See postgres.PostgresDBAdapter.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

public interface DBAdapter {
    void initialize(Properties props);

    Properties getDBProps();

    /** Whether the database server is one that the program starts itself. */
    boolean isBundledDB();

    String getDBName(Connection conn) throws SQLException;

    List<String> getTables(Connection conn) throws SQLException;

    ResultSetAdapter executeQuery(Statement statement, String sql) throws SQLException;

    /** Starts the database server when it is one the program starts itself. */
    void setUpDB(String url, String username, String password) throws Exception;

    /** Stops the database server when it is one the program starts itself. */
    void shutDownDB(String url, String username, String password) throws Exception;

    /** The database's backup host. */
    BackupHandler getBackupHandler();

    /** Creates in the database what the framework needs of it and it does not have yet. */
    void prepareDatabase(Connection conn) throws com.zoho.mickey.exception.DataBaseException;
}
