/*
 * Opens a jTDS JDBC connection to a SQL Server database from a positional string array and hands
 * it out until it is closed. The constructor runs init, which maps array slots to fields, converts
 * the password, defaults the port, and connects only when server, database, user and password are
 * all non-null. Otherwise no connection is made and getConnection returns null.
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
	private Connection conn = null;
	private static Logger logger = Logger.getLogger(DBConnector.class.getName());

	/* Sets the database constants */
	DBConnector(String[] args) throws Exception {
		init(args);
	}

	/**
	 * Initialization of database connection
	 * 
	 * @throws ClassNotFoundException,
	 *             SQLException
	 */
	private void init(String[] arg) throws ClassNotFoundException, SQLException {
		// Slots are positional: 0 domain, 1 port, 2 database, 3 server, 4 user, 5 password; an
		// array shorter than six throws ArrayIndexOutOfBoundsException.
		this.dbServerName = arg[3];
		this.dbName = arg[2];
		this.dbDomainName = arg[0];
		this.dbUserName = arg[4];
		this.dbPassword = arg[5];
		if (dbPassword != null) {
			try {
				// If conversion throws, only a warning is logged and the unconverted value is
				// kept.
				this.dbPassword = Encoder.convertFromBase(this.dbPassword);
			} catch (Exception e) {
				logger.log(Level.WARNING,"DataBase DBPassword cannot decode");
			}
		}
		this.dbPort = arg[1];
		// A null or empty port falls back to 1433, so an empty args[1] yields "server:1433".
		if (dbPort == null || dbPort.equals("")) {
			dbPort = "1433";
		}
		// The domain is not checked here because setConnection turns a null domain into "".
		if (dbServerName != null && dbName != null && dbUserName != null && dbPassword != null) {
			/* Connection */
			setConnection();
		} else {
			logger.log(Level.WARNING,"DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
		}
	}

	/**
	 * Set database Connection
	 * 
	 * @throws ClassNotFoundException,
	 *             SQLException
	 */
	private void setConnection() throws ClassNotFoundException, SQLException {
		String url = null;
		if (dbDomainName == null) {
			dbDomainName = "";
		}

		// Database URL : will contain hostname, portNumber, database name, domain and credentials for the sql server.
		url = "jdbc:jtds:sqlserver://" + dbServerName + ":" + dbPort + ";DatabaseName=" + dbName + ";domain="
				+ dbDomainName + ";user=" + dbUserName + ";password=" + dbPassword;
		
		//Loading the jTDS driver
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		// A failed connect throws SQLException out through init to the constructor.
		conn = DriverManager.getConnection(url);
		logger.log(Level.INFO, "DataBase connected successfully");
	}

	/**
	 * Get database Connection
	 */
	public Connection getConnection() throws ClassNotFoundException, Exception {
		return conn;
	}

	/**
	 * Close database Connection
	 */
	public void closeConnection() {
		try {
			if (conn != null) {
				// conn is not reset to null, so getConnection still returns the closed object.
				conn.close();
			}
		} catch (SQLException e) {
			// A failure on close is only printed and is not rethrown.
			e.printStackTrace();
		}
	}
}
