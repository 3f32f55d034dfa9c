// Stand-in for the framework's SQL Server adapter (com.adventnet.db.adapter.mssql.MssqlDBAdapter): the database's name
// and tables from the server (not bundled), and its preparation for the encrypted (SCHAR) columns: the database master
// key (masterkey.password of its settings), the certificate ZOHO_CERT and the symmetric key ZOHO_SYMM_KEY that the
// backups open; a failed step is a DataBaseException with its code.
package com.adventnet.db.adapter.mssql;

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

public class MssqlDBAdapter implements DBAdapter {
    private static final Logger LOGGER = Logger.getLogger(MssqlDBAdapter.class.getName());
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
        try (ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), "dbo", "%", new String[] {"TABLE"})) {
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

    /** A SQL Server is not started by the program. */
    @Override
    public void setUpDB(String url, String username, String password) {
        LOGGER.log(Level.INFO, "The database at {0} is not started by the program", url);
    }

    @Override
    public void shutDownDB(String url, String username, String password) {
        LOGGER.log(Level.INFO, "The database at {0} is left running", url);
    }

    /** The backups of a SQL Server are not taken by this adapter. */
    @Override
    public BackupHandler getBackupHandler() {
        return null;
    }

    /** Whether the connection's server is a SQL Server that answers for its version. */
    public boolean validateVersion(Connection c) {
        try {
            return c.getMetaData().getDatabaseProductName().contains("SQL Server") && c.getMetaData().getDatabaseMajorVersion() > 0;
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "The database server's version could not be read: {0}", e.getMessage());
            return false;
        }
    }

    /**
     * Creates what the encrypted columns need and does not have yet: the master key (encrypted by masterkey.password),
     * ZOHO_CERT and ZOHO_SYMM_KEY.
     */
    public void prepareDatabase(Connection conn) throws DataBaseException {
        Statement stmt;
        try {
            stmt = conn.createStatement();
        } catch (SQLException e) {
            throw new DataBaseException(1016, e);
        }
        try {
            if (!exists(stmt, "SELECT 1 FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##'")) {
                execute(stmt, "CREATE MASTER KEY ENCRYPTION BY PASSWORD = '" + dbProps.getProperty("masterkey.password", "").replace("'", "''") + "'", 1003);
            }
            if (!exists(stmt, "SELECT 1 FROM sys.certificates WHERE name = 'ZOHO_CERT'")) {
                execute(stmt, "CREATE CERTIFICATE ZOHO_CERT WITH SUBJECT = 'ZOHO_CERT'", 1007);
            }
            if (!exists(stmt, "SELECT 1 FROM sys.symmetric_keys WHERE name = 'ZOHO_SYMM_KEY'")) {
                execute(stmt, "CREATE SYMMETRIC KEY ZOHO_SYMM_KEY WITH ALGORITHM = AES_256 ENCRYPTION BY CERTIFICATE ZOHO_CERT", 1010);
            }
        } finally {
            try {
                stmt.close();
            } catch (SQLException e) {
                LOGGER.log(Level.FINE, "The statement could not be closed", e);
            }
        }
    }

    private static boolean exists(Statement stmt, String sql) throws DataBaseException {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            return rs.next();
        } catch (SQLException e) {
            throw new DataBaseException(1015, e);
        }
    }

    private static void execute(Statement stmt, String sql, int errorCode) throws DataBaseException {
        try {
            stmt.execute(sql);
        } catch (SQLException e) {
            throw new DataBaseException(errorCode, e);
        }
    }

    /** Runs a statement of the adapter's preparation kind. */
    public void execute(Statement stmt, String sql) throws DataBaseException {
        execute(stmt, sql, 1004);
    }
}
