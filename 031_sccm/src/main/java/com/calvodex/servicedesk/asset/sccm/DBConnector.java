/*
 * Opens a jTDS SQL Server JDBC connection from a positional argument array and keeps it for
 * callers. The constructor runs init, which maps array slots to fields, decodes the password with
 * Encoder.convertFromBase and defaults the port. It also splits a "host\instance" server name,
 * then calls setConnection only when server, database, user and password are all non-null.
 */
package com.calvodex.servicedesk.asset.sccm;

import com.adventnet.servicedesk.security.Encoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector {

    private String dbServerName;
    private String dbName;
    private String dbDomainName;
    private String dbUserName;
    private String dbPassword;
    private String dbPort;

    private String instanceName = null;

    private Connection conn = null;

    private static Logger logger = Logger.getLogger(DBConnector.class.getName());

    /**
     * args needs at least six entries, or init throws ArrayIndexOutOfBoundsException.
     */
    DBConnector(String[] args) throws Exception {
        init(args);
    }

    /**
     * Slot layout is 0 domain, 1 port, 2 database, 3 server, 4 user, 5 password; if decoding
     * fails, the undecoded value is kept.
     */
    private void init(String[] arg) throws ClassNotFoundException, SQLException {
        dbServerName = arg[3];
        dbName = arg[2];
        dbDomainName = arg[0];
        dbUserName = arg[4];
        dbPassword = arg[5];
        if (dbPassword != null) {
            try {
                dbPassword = Encoder.convertFromBase(dbPassword);
            } catch (Exception e) {
                logger.log(Level.WARNING, "DataBase DBPassword cannot decode");
            }
        }
        dbPort = arg[1];
        // A null or empty port becomes 1433.
        if ((dbPort == null) || (dbPort.equals(""))) {
            dbPort = "1433";
        }

        if ((dbServerName != null) && (dbName != null) && (dbUserName != null) && (dbPassword != null)) {
            // For example, "db01\SQLEXPRESS" gives host db01 and instance SQLEXPRESS; segments
            // after a second backslash are ignored.
            if (dbServerName.contains("\\")) {
                String[] serverNameArray = dbServerName.split("\\\\");
                dbServerName = serverNameArray[0];
                instanceName = serverNameArray[1];
                logger.log(Level.WARNING, "Instance in host detected: " + instanceName);
            }
            setConnection();
        } else {
            logger.log(Level.WARNING, "DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
        }
    }

    private void setConnection() throws ClassNotFoundException, SQLException {
        String url = null;
        // A null domain is written as an empty value rather than the text "null".
        if (dbDomainName == null) {
            dbDomainName = "";
        }
        if (instanceName == null) {
            url = "jdbc:jtds:sqlserver://" + dbServerName + ":" + dbPort + ";DatabaseName=" + dbName + ";domain=" + dbDomainName + ";user=" + dbUserName + ";password=" + dbPassword;
        } else {
            url = "jdbc:jtds:sqlserver://" + dbServerName + ":" + dbPort + ";instance=" + instanceName + ";DatabaseName=" + dbName + ";domain=" + dbDomainName + ";user=" + dbUserName + ";password=" + dbPassword;
        }

        // the password is always the tail of the url; mask it in the log
        logger.log(Level.INFO, "DBConnector : url : " + url.substring(0, url.length() - dbPassword.length()) + "****");
        Class.forName("net.sourceforge.jtds.jdbc.Driver");
        // A SQLException here propagates out of the constructor.
        conn = DriverManager.getConnection(url);
        logger.log(Level.INFO, "DataBase connected successfully");
    }

    /**
     * Returns null when init skipped setConnection.
     */
    public Connection getConnection() throws ClassNotFoundException, Exception {
        return conn;
    }

    /**
     * Close failures are printed, not rethrown, and conn keeps its reference afterwards.
     */
    public void closeConnection(){
        try {
            if(conn!=null) {
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
