// Stand-in for the SQL library's parse error (com.adventnet.swissqlapi.sql.parser.ParseException).
package com.adventnet.swissqlapi.sql.parser;

public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
