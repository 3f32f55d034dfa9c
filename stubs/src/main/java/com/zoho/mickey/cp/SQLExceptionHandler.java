// Stand-in for the framework's connection pool hook (com.zoho.mickey.cp.SQLExceptionHandler): told of SQL
// failures and of failures to get a connection.
package com.zoho.mickey.cp;

import java.sql.SQLException;

public interface SQLExceptionHandler {
    void handleSQLException(SQLException exception);

    void onConnectException(SQLException exception);
}
