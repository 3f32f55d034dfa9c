/*
 * Opens a jTDS JDBC connection to a SQL Server database at construction, from a positional array
 * holding domain, port, database, server, user and encoded password. The constructor runs init,
 * which reads and normalizes the arguments and, only when server, database, user and password are
 * non-null, calls setConnection to build the URL and connect. Callers then take the connection
 * from getConnection and release it with closeConnection.
 */
package com.calvodex.servicedesk.asset.sccm;

import com.adventnet.servicedesk.security.Encoder;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConnector 
{
	private String dbServerName;
	private String dbName;
	private String dbDomainName;
	private String dbUserName;
	private String dbPassword;
	private String dbPort;
	private String instanceName = null;
	
	private Connection conn = null;
	private static Logger logger = Logger.getLogger(DBConnector.class.getName());
	
	DBConnector(String [] args)throws Exception
	{
		init(args);
	}
	
	/**
	 * Needs at least six elements: 0 domain, 1 port, 2 database, 3 server, 4 user, 5 password; a
	 * shorter array throws ArrayIndexOutOfBoundsException.
	 */
	private void init(String arg[]) throws ClassNotFoundException, SQLException
	{
		dbServerName = arg[3];
		dbName = arg[2];
		dbDomainName = arg[0];
		dbUserName = arg[4];
		dbPassword = arg[5];
		
		if(dbPassword != null)
		{
			try
			{
				// If this throws, the password keeps its argument value and connecting still goes
				// ahead.
				dbPassword = Encoder.convertFromBase(dbPassword);
			}
			catch(Exception e)
			{
				logger.log(Level.WARNING ,"DataBase DBPassword cannot decode");
			}
		}
		dbPort = arg[1];
		
		if(dbPort==null || dbPort.equals(""))
	        dbPort = "1433";
	    
		if(dbServerName == null  || dbName == null || dbUserName == null || dbPassword == null)
		{
			logger.log(Level.WARNING ,"DBServerName,DBName,DBDomainName,DBUserName,DBPassword Should not be null");
		}
		else
		{
			// A server given as host\instance is split, so db01\SQLEXP connects to host db01 with
			// instance SQLEXP added to the URL.
			if(dbServerName.contains("\\"))
			{				
				String serverNameArray[] = dbServerName.split("\\\\");
				dbServerName = serverNameArray[0];				
				instanceName = serverNameArray[1];
				logger.log(Level.WARNING, "Instance in host detected: "+instanceName);				
			}			
			setConnection();
		}
	}
	
	private void setConnection() throws ClassNotFoundException, SQLException
	{
	    String url = null;		
	    // Without this, concatenation would put the text null into the domain property.
	    if(dbDomainName == null)
		{
			dbDomainName = "";
		}
	    
	    if(instanceName == null)
	    {
	    	url= "jdbc:jtds:sqlserver://"+dbServerName+":"+dbPort+";databaseName="+dbName+";domain="+dbDomainName;//No I18n
	    }
	    else
	    {
	    	url= "jdbc:jtds:sqlserver://"+dbServerName+":"+dbPort+";instance="+instanceName+";databaseName="+dbName+";domain="+dbDomainName;//NO i18n
	    }	    
		logger.log(Level.INFO ,"DBConnector : url : "+url);
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		conn = DriverManager.getConnection(url, dbUserName, dbPassword);
        logger.log(Level.INFO ,"DataBase connected successfully");
	}
	
	/**
	 * Returns null when init skipped connecting because a required argument was null.
	 */
	public Connection getConnection()throws ClassNotFoundException,Exception
	{	
		return conn; 
	}
	
	/**
	 * Close failures are printed, not thrown, and conn keeps pointing at the closed connection.
	 */
	public void closeConnection()
	{
		try
		{
			if(conn != null)
				conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
