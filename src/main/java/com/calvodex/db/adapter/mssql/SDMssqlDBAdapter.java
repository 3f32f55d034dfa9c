/*
 * Adds version and compatibility checks for Microsoft SQL Server on top of the base adapter's own
 * validation. validateVersion first runs the base check. For a non-Azure server it then requires
 * major version 13 or above. For any server, the current database's compatibility level must also
 * pass. Every failure or exception yields false.
 */
package com.calvodex.db.adapter.mssql;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDMssqlDBAdapter extends MssqlDBAdapter {
		private static Logger logger = Logger.getLogger(SDMssqlDBAdapter.class.getName());
	
	@Override
	public boolean validateVersion(Connection c) {
		logger.log(Level.INFO," Inside sql version validate method ####");
		boolean valResult = super.validateVersion(c);
		boolean isAzureSQL =false;
		try{
			// A failed Azure check is only logged, so the server is treated as non-Azure and still
			// goes through the version test.
			isAzureSQL =	ConnectionUtil.checkAzureSQL(c);
		}catch(Exception e){
			logger.log(Level.INFO," Exception occurs while checking Azure SQL {0}", e);
		}
		if(valResult){
			if(!isAzureSQL){
				DatabaseMetaData metaData = null;
				boolean versionLsr2008 = true;
				int version = 0;
				try {
					metaData = c.getMetaData();
					version = metaData.getDatabaseMajorVersion();
					// Major version 13 is SQL Server 2016, so a value such as 12 makes this true
					// and the server is rejected.
					versionLsr2008 = (version < 13);
				} catch (SQLException sqle) {
					logger.log(Level.INFO, "Exception occurs while getting major version of SQL server {0}", sqle);
					return false;
				}
				if(versionLsr2008)	{
					logger.log(Level.SEVERE," SQL version lesser than 2016 is not supported.");
					return false;
				}
			}		
			boolean compatibilityLevelValid = false;
			try {
				// Checked against the connection's current catalog, so it applies to the database
				// the connection is using.
				compatibilityLevelValid = ConnectionUtil.checkMssqlCompatibilityLevel(c, c.getCatalog());
				if(compatibilityLevelValid){
					return true;
				}else{
					ConsoleOut.println("ERROR ::: Database compatibility level is not supported. Please set the compatibility level to 130 or above.");
					return false;
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE," Exception occurs while checking compatibility level {0}", e);
				return false;
			}
			
			
		}
		// Reached only when the base validation fails, in which case the later checks are skipped.
		return false;
	}
	
}
