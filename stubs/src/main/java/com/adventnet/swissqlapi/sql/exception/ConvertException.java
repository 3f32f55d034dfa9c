// Stand-in for the SQL library's conversion error (com.adventnet.swissqlapi.sql.exception.ConvertException).
package com.adventnet.swissqlapi.sql.exception;

public class ConvertException extends Exception {
    public ConvertException(String message) {
        super(message);
    }
}
