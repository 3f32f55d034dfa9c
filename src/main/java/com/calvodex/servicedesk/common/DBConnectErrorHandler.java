/*
 * Reacts to connection-pool SQL failures: when a connect failure's message mentions no managed
 * connections, it starts asynchronous performance log collection; other SQL exceptions are
 * ignored.
 */
package com.calvodex.servicedesk.common;

import com.calvodex.servicedesk.servlet.PerformanceDebug;
import com.zoho.mickey.cp.SQLExceptionHandler;

import java.sql.SQLException;

public class DBConnectErrorHandler implements SQLExceptionHandler {


	@Override
	public void handleSQLException(SQLException exception) {
	}

	@Override
	public void onConnectException(SQLException exception) {
		if(exception.getMessage().contains("No ManagedConnections")) {
			PerformanceDebug.collectPerformanceLogsAsync("No ManagedConnections", false);
		}
	}

}
