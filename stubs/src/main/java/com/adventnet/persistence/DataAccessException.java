// Stand-in for the framework's persistence exception (com.adventnet.persistence.DataAccessException): a
// failed read or write, with the SQL error code when the database gave one.
package com.adventnet.persistence;

import java.sql.SQLException;

public class DataAccessException extends Exception {
    private int errorCode;

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        errorCode = codeOf(cause);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        errorCode = codeOf(cause);
    }

    private static int codeOf(Throwable cause) {
        if (cause instanceof SQLException) {
            return ((SQLException) cause).getErrorCode();
        }
        return cause instanceof DataAccessException ? ((DataAccessException) cause).getErrorCode() : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
